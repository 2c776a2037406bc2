// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundContainerClosePacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The client closed the screen of its open menu. */
public record ServerboundContainerClosePacket(int f_133967_) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(f_133967_);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_7951_(this);
    }
}

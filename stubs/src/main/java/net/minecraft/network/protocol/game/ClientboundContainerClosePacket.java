// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundContainerClosePacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The server closed the player's open menu: his client closes its screen. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(containerId);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7776_(this);
    }
}

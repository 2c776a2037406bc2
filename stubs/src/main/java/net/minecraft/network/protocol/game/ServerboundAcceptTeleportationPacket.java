// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundAcceptTeleportationPacket(int m_134282_) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(m_134282_);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_7376_(this);
    }
}

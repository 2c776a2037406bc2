// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundPlayerInputPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** A riding player's movement input: strafe (m_134355_), forward (m_134358_), jumping and shift held. */
public record ServerboundPlayerInputPacket(float m_134355_, float m_134358_, boolean m_134359_, boolean m_134360_)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeFloat(m_134355_);
        buf.writeFloat(m_134358_);
        buf.writeByte((m_134359_ ? 1 : 0) | (m_134360_ ? 2 : 0));
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5918_(this);
    }
}

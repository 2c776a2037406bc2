// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundGameEventPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** A game event for the client, with its parameter: here the weather's (rain starting or stopping, rain and thunder levels). */
public record ClientboundGameEventPacket(Type m_132178_, float m_132181_) implements Packet<ClientGamePacketListener> {
    public static final Type f_132154_ = new Type(1);
    public static final Type f_132155_ = new Type(2);
    public static final Type f_132160_ = new Type(7);
    public static final Type f_132161_ = new Type(8);

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(m_132178_.id);
        buf.writeFloat(m_132181_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7616_(this);
    }

    public static class Type {
        final int id;

        public Type(int id) {
            this.id = id;
        }
    }
}

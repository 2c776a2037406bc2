// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float m_133253_, int m_133254_, int m_133255_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeFloat(m_133253_);
        buf.m_130130_(m_133254_);
        buf.m_130130_(m_133255_);
    }

    /**
     * Handles nothing; the game's packet calls the listener's experience handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

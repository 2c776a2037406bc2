// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component m_178772_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130083_(m_178772_);
    }

    /**
     * Handles nothing; the game's packet calls the listener's subtitle handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

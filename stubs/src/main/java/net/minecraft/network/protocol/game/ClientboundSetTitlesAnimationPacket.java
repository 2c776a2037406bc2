// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int m_178800_, int m_178801_, int m_178802_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(m_178800_);
        buf.writeInt(m_178801_);
        buf.writeInt(m_178802_);
    }

    /**
     * Handles nothing; the game's packet calls the listener's title-timing handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

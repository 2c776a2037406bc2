// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int m_133008_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(m_133008_);
    }

    /**
     * Handles nothing; the game's packet calls the listener's carried-item handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

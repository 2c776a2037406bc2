// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundStopSoundPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public record ClientboundStopSoundPacket(ResourceLocation m_133482_, SoundSource m_133483_) implements Packet<ClientGamePacketListener> {
    /**
     * Writes and handles nothing; the game's packet writes flags, source and name.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

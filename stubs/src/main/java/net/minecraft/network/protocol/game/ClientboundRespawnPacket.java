// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundRespawnPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The player came back as a new player in that dimension: his client makes its level and player anew. */
public record ClientboundRespawnPacket(ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    /**
     * Carries only the dimension; the game's packet also carries dimension type, seed, game modes
     * and more.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130085_(dimension.m_135782_());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7992_(this);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * The canonical constructor checks no size; the game's packet throws IllegalArgumentException for
 * a payload over 1048576 bytes.
 */
public record ClientboundCustomPayloadPacket(ResourceLocation m_132042_, FriendlyByteBuf m_132045_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130085_(m_132042_);
        buf.writeBytes(m_132045_.unwrap().duplicate());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7413_(this);
    }
}

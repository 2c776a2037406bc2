// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

public record ClientboundHurtAnimationPacket(int f_263809_, float f_263744_) implements Packet<ClientGamePacketListener> {
    public ClientboundHurtAnimationPacket(LivingEntity entity) {
        this(entity.m_19879_(), entity.m_264297_());
    }

    /**
     * Writes and handles nothing; the game's packet writes the entity id and angle and calls the
     * listener.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}

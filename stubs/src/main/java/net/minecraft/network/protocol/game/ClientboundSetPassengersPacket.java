// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity's riders changed: the vehicle's id (m_133286_) and its riders' ids in order (m_133283_). */
public record ClientboundSetPassengersPacket(int m_133286_, int[] m_133283_) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.m_19879_(), vehicle.m_20197_().stream().mapToInt(Entity::m_19879_).toArray());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(m_133286_);
        buf.m_130089_(m_133283_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5729_(this);
    }
}

/*
 * Record sent to clients with an entity id, a projectile UUID and a frozen flag. encode and the
 * buffer constructor share one order, and handle gives the whole record to
 * SilenceFrozenParticles.receive.
 */
package com.example.mymod.networking;

import com.example.mymod.Silence.client.SilenceFrozenParticles;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether a projectile (entity id and UUID) is held frozen by Silence, for the client particles.
 */
public record SilenceHoldPacket(int entity, UUID projectile, boolean frozen) {
    public SilenceHoldPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.entity);
        buf.m_130077_(this.projectile);
        buf.writeBoolean(this.frozen);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The record itself is passed, so the receiver reads its components directly; the nested
        // supplier keeps the client class unloaded on a server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SilenceFrozenParticles.receive(this)));
        context.setPacketHandled(true);
    }
}

/*
 * Sends one hazard warning from server to client as nine fields. The client queues the packet onto
 * its main thread and passes it whole to ArenaHazardFx.receive, only on a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaHazardFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Telegraph of one arena hazard for the watchers: kind, spot, radius, horizontal direction, and
 * the warning and active spans in ticks.
 */
public record EmberArenaHazardPacket(int kind, double x, double y, double z, float radius,
                                     float dirX, float dirZ, int warning, int active) {
    public EmberArenaHazardPacket(FriendlyByteBuf buf) {
        // Field order here must match encode exactly. kind, warning and active use one int
        // encoding on both sides, the rest are doubles and floats, so reordering one side alone
        // shifts every later value.
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.kind);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.radius);
        buf.writeFloat(this.dirX);
        buf.writeFloat(this.dirZ);
        buf.m_130130_(this.warning);
        buf.m_130130_(this.active);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaHazardFx.receive(this)));
        context.setPacketHandled(true);
    }
}

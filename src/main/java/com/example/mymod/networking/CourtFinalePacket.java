/*
 * Carries a table position and a flags int to the client. On receipt the work is queued onto the
 * main thread and, only on a physical client, handed to CourtFinale.begin.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.court.client.CourtFinale;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts the court finale on the client around the given table; flags carries the optional
 * sections (see CourtFinaleServer).
 */
public record CourtFinalePacket(BlockPos center, int flags) {
    public CourtFinalePacket(FriendlyByteBuf buf) {
        // Reads the position, then the flags, in the same order encode writes them.
        this(buf.m_130135_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.center);
        buf.m_130130_(this.flags);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor keeps the client-only CourtFinale class from being touched on a dedicated
        // server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                CourtFinale.begin(this.center, this.flags)));
        context.setPacketHandled(true);
    }
}

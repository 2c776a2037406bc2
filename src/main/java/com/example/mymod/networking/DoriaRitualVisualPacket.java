/*
 * Tells the client whether a ritual of a given kind is running, along with its elapsed and total
 * ticks. The factory methods build start and stop messages, toBytes clamps the tick counts, and
 * handle passes the record to the client state on the main thread without further checks.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.client.DoriaClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaRitualVisualPacket(Kind kind, boolean active, int elapsedTicks, int totalTicks) {
    /**
     * Form without a kind, fixed to CONSECRATION; the kindless started and stopped use the same
     * default.
     */
    public DoriaRitualVisualPacket(boolean active, int elapsedTicks, int totalTicks) {
        this(Kind.CONSECRATION, active, elapsedTicks, totalTicks);
    }

    public DoriaRitualVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Kind.class), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(kind);
        buffer.writeBoolean(active);
        // Only the wire copy is clamped: elapsed -5 is sent as 0 and total 0 as 1, so the client
        // never receives a zero total. The sender's record keeps its raw values.
        buffer.m_130130_(Math.max(0, elapsedTicks));
        buffer.m_130130_(Math.max(1, totalTicks));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> DoriaClientState.acceptRitual(this)));
        context.setPacketHandled(true);
    }

    public static DoriaRitualVisualPacket started(int totalTicks) {
        return started(Kind.CONSECRATION, totalTicks);
    }

    public static DoriaRitualVisualPacket stopped(int totalTicks) {
        return stopped(Kind.CONSECRATION, totalTicks);
    }

    /**
     * Start and stop messages differ only in the active flag; both send elapsed 0.
     */
    public static DoriaRitualVisualPacket started(Kind kind, int totalTicks) {
        return new DoriaRitualVisualPacket(kind, true, 0, totalTicks);
    }

    public static DoriaRitualVisualPacket stopped(Kind kind, int totalTicks) {
        return new DoriaRitualVisualPacket(kind, false, 0, totalTicks);
    }

    public enum Kind {
        CONSECRATION,
        REMOTE_RECALL
    }
}

/*
 * Carries a player's yukong state: phase, elapsed and total ticks, start time, locked yaw,
 * attunement mask, step index and extra count. The compact constructor clamps fields on every
 * construction path, decoding included. The buffer constructor and toBytes mirror each other field
 * by field. handle passes the record to ClientYukongState on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.client.ClientYukongState;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YukongStatePacket(
        int entityId,
        UUID playerId,
        Phase phase,
        int elapsedTicks,
        int durationTicks,
        long stateStartedAt,
        float lockedYaw,
        int attunementMask,
        int stepIndex,
        int extraRemaining
) {
    /**
     * The phase is written as an enum through the buffer, so both sides need these constants in
     * the same order; reordering them changes what a received value means.
     */
    public enum Phase {
        CHARGING,
        CANCELLED,
        STEP_ONE,
        STEP_TWO,
        STEP_THREE,
        COLLISION_STOP,
        SEQUENCE_COMPLETE,
        READY,
        REJECTED,
        EXTRA_STEP,
        AIRBORNE,
        LANDED
    }

    /**
     * Runs for decoded packets too, so out-of-range values never reach client state. Elapsed ticks
     * floor at 0 and duration at 1. The mask keeps its low six bits (70 becomes 6), the step index
     * is held to 0..6 (9 becomes 6), and extraRemaining is held to 0..4.
     */
    public YukongStatePacket {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(phase, "phase");
        elapsedTicks = Math.max(0, elapsedTicks);
        durationTicks = Math.max(1, durationTicks);
        attunementMask = attunementMask & 63;
        stepIndex = Math.max(0, Math.min(6, stepIndex));
        extraRemaining = Math.max(0, Math.min(4, extraRemaining));
    }

    /**
     * For states without attunement, step or extra data; all three are sent as 0.
     */
    public YukongStatePacket(int entityId, UUID playerId, Phase phase, int elapsedTicks,
                             int durationTicks, long stateStartedAt, float lockedYaw) {
        this(entityId, playerId, phase, elapsedTicks, durationTicks, stateStartedAt, lockedYaw, 0, 0, 0);
    }

    /**
     * Reads in the order toBytes writes: varint id, UUID, phase, two varints, long, float, then
     * three varints.
     */
    public YukongStatePacket(FriendlyByteBuf buf) {
        this(
                buf.m_130242_(),
                buf.m_130259_(),
                buf.m_130066_(Phase.class),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readLong(),
                buf.readFloat(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_()
        );
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130077_(this.playerId);
        buf.m_130068_(this.phase);
        buf.m_130130_(this.elapsedTicks);
        buf.m_130130_(this.durationTicks);
        buf.writeLong(this.stateStartedAt);
        buf.writeFloat(this.lockedYaw);
        buf.m_130130_(this.attunementMask);
        buf.m_130130_(this.stepIndex);
        buf.m_130130_(this.extraRemaining);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the consumer only on the physical client, so on a dedicated server the
        // queued task does nothing. The nested supplier keeps the client class from being loaded
        // there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientYukongState.accept(this)));
        context.setPacketHandled(true);
    }
}

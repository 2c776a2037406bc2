/*
 * Sends a server-to-client snapshot of a player's Tianshu state to ClientTianshuState.update on
 * the client. The snapshot covers guardian values, formation flags, the cast id, sword count,
 * target, remaining time, the post-formation flag, sequence state and intent. Both the buffer
 * constructor and direct construction go through the explicit canonical constructor, which
 * replaces a null cast id and clamps the counters, so the client sees the same ranges either way.
 * The fields are written and read in declaration order.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.client.ClientTianshuState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TianshuStatePacket(
        int entityId,
        UUID playerId,
        boolean guardianActive,
        int guardianCurrent,
        int guardianMaximum,
        boolean formationActive,
        boolean formationGuarding,
        UUID castId,
        int formationSwordCount,
        int targetEntityId,
        int remainingTicks,
        boolean postFormationActive,
        int sequenceState,
        int intent,
        int intentCapacity
) {
    /**
     * Substituted for a null castId in the canonical constructor, so toBytes always has a UUID to
     * write.
     */
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);

    public TianshuStatePacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    /**
     * Every component must be assigned here, so a new component also needs its assignment plus
     * matching lines in toBytes and the buffer constructor. entityId, playerId, targetEntityId and
     * sequenceState pass through untouched, so a target of -1 stays -1.
     */
    public TianshuStatePacket(int entityId, UUID playerId, boolean guardianActive, int guardianCurrent,
                              int guardianMaximum, boolean formationActive, boolean formationGuarding, UUID castId,
                              int formationSwordCount, int targetEntityId, int remainingTicks,
                              boolean postFormationActive, int sequenceState, int intent, int intentCapacity) {
        UUID resolvedCastId = castId == null ? EMPTY_UUID : castId;
        // Counters never go below 0: a guardianCurrent of -3 becomes 0. Current and maximum are
        // clamped separately, so current may still exceed maximum.
        int resolvedGuardianCurrent = Math.max(0, guardianCurrent);
        int resolvedGuardianMaximum = Math.max(0, guardianMaximum);
        int resolvedSwordCount = Math.max(0, formationSwordCount);
        int resolvedRemainingTicks = Math.max(0, remainingTicks);
        int resolvedIntent = Math.max(0, intent);
        // A capacity of 0 or -5 becomes 1, so intentCapacity is always positive and never zero as
        // a divisor.
        int resolvedIntentCapacity = Math.max(1, intentCapacity);
        this.entityId = entityId;
        this.playerId = playerId;
        this.guardianActive = guardianActive;
        this.guardianCurrent = resolvedGuardianCurrent;
        this.guardianMaximum = resolvedGuardianMaximum;
        this.formationActive = formationActive;
        this.formationGuarding = formationGuarding;
        this.castId = resolvedCastId;
        this.formationSwordCount = resolvedSwordCount;
        this.targetEntityId = targetEntityId;
        this.remainingTicks = resolvedRemainingTicks;
        this.postFormationActive = postFormationActive;
        this.sequenceState = sequenceState;
        this.intent = resolvedIntent;
        this.intentCapacity = resolvedIntentCapacity;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Write order mirrors the buffer constructor field by field; reordering either side
        // misaligns every later value.
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        buffer.writeBoolean(guardianActive);
        buffer.m_130130_(guardianCurrent);
        buffer.m_130130_(guardianMaximum);
        buffer.writeBoolean(formationActive);
        buffer.writeBoolean(formationGuarding);
        buffer.m_130077_(castId);
        buffer.m_130130_(formationSwordCount);
        buffer.m_130130_(targetEntityId);
        buffer.m_130130_(remainingTicks);
        buffer.writeBoolean(postFormationActive);
        buffer.m_130130_(sequenceState);
        buffer.m_130130_(intent);
        buffer.m_130130_(intentCapacity);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // ClientTianshuState.update is reached only when the current dist is CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTianshuState.update(this)));
        context.setPacketHandled(true);
        return true;
    }
}

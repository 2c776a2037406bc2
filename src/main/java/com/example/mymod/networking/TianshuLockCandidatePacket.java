/*
 * Reports a lock-on candidate for a Tianshu cast from the client to the server: the cast id, the
 * target's entity id and UUID, the client tick and the view yaw and pitch. Once queued, the fields
 * go unchanged to TianshuFormationManager.submitCandidate for the sending player. toBytes writes
 * exactly the order the buffer constructor reads.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.TianshuFormationManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TianshuLockCandidatePacket(
        UUID castId,
        int entityId,
        UUID entityUuid,
        long clientTick,
        float yaw,
        float pitch
) {
    public TianshuLockCandidatePacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130258_(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(castId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        // A negative tick is sent as 0, but a packet built locally keeps its negative tick because
        // only toBytes clamps it.
        buffer.m_130103_(Math.max(0L, clientTick));
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A packet with no sending player is ignored rather than submitted.
            if (sender != null) {
                TianshuFormationManager.submitCandidate(sender, castId, entityId, entityUuid, clientTick, yaw, pitch);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}

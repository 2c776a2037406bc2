/*
 * Carries one visual step of a yukong move: entity and player ids, step index, world position,
 * locked yaw, start time, a random seed and the attunement mask. The message is decoded field by
 * field in the order toBytes writes, then handed on the client's main thread to
 * YukongVisualRenderer. Unlike the state packet, only the step index is clamped here.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.client.YukongVisualRenderer;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YukongVisualPacket(int entityId, UUID playerId, int stepIndex,
                                 double x, double y, double z, float lockedYaw,
                                 long startedAt, long seed, int attunementMask) {

    /**
     * Only playerId and stepIndex are checked. The mask and coordinates pass through as given, and
     * a step index of 8 becomes 6.
     */
    public YukongVisualPacket {
        Objects.requireNonNull(playerId, "playerId");
        stepIndex = Math.max(0, Math.min(6, stepIndex));
    }

    // 无调谐掩码时默认为0
    public YukongVisualPacket(int entityId, UUID playerId, int stepIndex,
                              double x, double y, double z, float lockedYaw,
                              long startedAt, long seed) {
        // Sends an attunement mask of 0.
        this(entityId, playerId, stepIndex, x, y, z, lockedYaw, startedAt, seed, 0);
    }

    /**
     * startedAt and seed are both longs read back to back, so swapping them on one side would pass
     * silently and exchange the values.
     */
    public YukongVisualPacket(FriendlyByteBuf buf) {
        this(
                buf.m_130242_(),
                buf.m_130259_(),
                buf.m_130242_(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readLong(),
                buf.readLong(),
                buf.m_130242_()
        );
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130077_(this.playerId);
        buf.m_130130_(this.stepIndex);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.lockedYaw);
        buf.writeLong(this.startedAt);
        buf.writeLong(this.seed);
        buf.m_130130_(this.attunementMask);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // As with the state packet, the consumer runs only on the physical client; the nested
        // supplier avoids loading client code elsewhere.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> YukongVisualRenderer.accept(this)));
        context.setPacketHandled(true);
    }
}

/*
 * Carries a batch of spectator states to the client. toBytes writes a reset flag, a list of
 * removed player UUIDs and a list of per-spectator snapshots, and the buffer constructor reads
 * them back in that same order through readRemoved and readSnapshots. On arrival, handle queues
 * ClientPacketHandler.updateWatcherSpectators on the context's work queue and marks the packet
 * handled. A decoded snapshot's equipment list is either empty or holds one stack per
 * EquipmentSlot.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record WatcherSpectatorSnapshotPacket(boolean reset, List<UUID> removed, List<SpectatorSnapshot> spectators) {
    /**
     * Limit checked when decoding both the removal count and the spectator count. toBytes writes
     * the sizes as they are, so each list must hold at most 64 entries or the receiver throws
     * while decoding.
     */
    public static final int MAX_SPECTATORS = 64;
    /**
     * Slot order shared by reader and writer; readSnapshots reads exactly one stack per entry when
     * the equipment flag is set.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();

    public WatcherSpectatorSnapshotPacket(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the flag, the removals and then
        // the snapshots are read in the order toBytes writes them.
        this(buffer.readBoolean(), readRemoved(buffer), readSnapshots(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.reset);
        buffer.m_130130_(this.removed.size());
        this.removed.forEach(buffer::m_130077_);
        int size = this.spectators.size();
        buffer.m_130130_(size);
        for (int index = 0; index < size; index++) {
            SpectatorSnapshot spectator = this.spectators.get(index);
            buffer.m_130077_(spectator.playerId());
            buffer.m_130072_(spectator.playerName(), 64);
            buffer.writeDouble(spectator.x());
            buffer.writeDouble(spectator.y());
            buffer.writeDouble(spectator.z());
            buffer.writeFloat(spectator.yRot());
            buffer.writeFloat(spectator.xRot());
            buffer.writeFloat(spectator.bodyRot());
            buffer.writeFloat(spectator.headRot());
            // The pose travels as its ordinal; readSnapshots maps an ordinal outside the range of
            // Pose.values() back to STANDING.
            buffer.m_130130_(spectator.pose().ordinal());
            buffer.writeBoolean(spectator.crouching());
            buffer.m_130130_(spectator.tickCount());
            // The flag only says whether stacks follow, and the reader then reads
            // EQUIPMENT_SLOTS.length stacks. A non-empty equipment list must therefore hold
            // exactly one stack per EquipmentSlot, or every later spectator in the packet is read
            // from the wrong position.
            buffer.writeBoolean(!spectator.equipment().isEmpty());
            for (var stack : spectator.equipment()) {
                buffer.m_130055_(stack);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateWatcherSpectators(this));
        context.setPacketHandled(true);
    }

    private static List<UUID> readRemoved(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // A negative or oversized count aborts decoding with DecoderException before any list is
        // allocated; 64 is accepted and 65 fails.
        if (size < 0 || size > MAX_SPECTATORS) {
            throw new DecoderException("Invalid watcher removal count: " + size);
        }
        List<UUID> removed = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            removed.add(buffer.m_130259_());
        }
        return List.copyOf(removed);
    }

    private static List<SpectatorSnapshot> readSnapshots(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        if (size < 0 || size > MAX_SPECTATORS) {
            throw new DecoderException("Invalid watcher spectator count: " + size);
        }
        List<SpectatorSnapshot> spectators = new ArrayList<>(size);
        Pose[] poses = Pose.values();
        for (int index = 0; index < size; index++) {
            UUID playerId = buffer.m_130259_();
            String playerName = buffer.m_130136_(64);
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float yRot = buffer.readFloat();
            float xRot = buffer.readFloat();
            float bodyRot = buffer.readFloat();
            float headRot = buffer.readFloat();
            int poseOrdinal = buffer.m_130242_();
            // An ordinal of -1, or one at or past poses.length, falls back to STANDING instead of
            // failing the packet.
            Pose pose = poseOrdinal >= 0 && poseOrdinal < poses.length ? poses[poseOrdinal] : Pose.STANDING;
            boolean crouching = buffer.readBoolean();
            int tickCount = buffer.m_130242_();
            List<ItemStack> equipment = new ArrayList<>(EQUIPMENT_SLOTS.length);
            if (buffer.readBoolean()) {
                for (EquipmentSlot ignored : EQUIPMENT_SLOTS) {
                    equipment.add(buffer.m_130267_());
                }
            }
            spectators.add(new SpectatorSnapshot(
                    playerId, playerName, x, y, z, yRot, xRot, bodyRot, headRot, pose, crouching, tickCount,
                    List.copyOf(equipment)));
        }
        return List.copyOf(spectators);
    }

    public record SpectatorSnapshot(
            UUID playerId,
            String playerName,
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            float bodyRot,
            float headRot,
            Pose pose,
            boolean crouching,
            int tickCount,
            List<ItemStack> equipment) {

        /**
         * Builds a new snapshot with every other field carried over and only equipment replaced by
         * value; this record is left unchanged.
         */
        public SpectatorSnapshot withEquipment(List<ItemStack> value) {
            return new SpectatorSnapshot(
                    this.playerId, this.playerName, this.x, this.y, this.z, this.yRot, this.xRot,
                    this.bodyRot, this.headRot, this.pose, this.crouching, this.tickCount, value);
        }
    }
}

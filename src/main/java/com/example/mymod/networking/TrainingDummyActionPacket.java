/*
 * Carries a player's training-dummy request from client to server: an action code, a dummy entity
 * id and a full TrainingConfig. The buffer constructor reads the fields back in the order toBytes
 * writes them. The config is encoded with TrainingDummySnapshotPacket's shared helpers, so both
 * packets use one config layout. handle runs on the main thread and passes START, RELEASE or
 * SAVE_CONFIG to TrainingGroundManager; any other action value is ignored.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummyActionPacket(int action, int entityId, TrainingConfig config) {
    public static final int START = 0;
    public static final int RELEASE = 1;
    public static final int SAVE_CONFIG = 2;

    public TrainingDummyActionPacket(FriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so this matches toBytes: action first, then
        // entityId, then the config, which readConfig returns already sanitized.
        this(buffer.m_130242_(), buffer.m_130242_(), TrainingDummySnapshotPacket.readConfig(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(action);
        buffer.m_130130_(entityId);
        TrainingDummySnapshotPacket.writeConfig(buffer, config);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is taken before the work is queued; it is null when the packet did not come
        // from a player, which the queued task checks.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) {
                return;
            }
            if (action == START) {
                TrainingGroundManager.start(player, entityId, config);
            } else if (action == RELEASE) {
                // RELEASE uses only values taken from the sending player; the entityId and config
                // sent with it are ignored.
                TrainingGroundManager.releasePlayer(player.m_20148_(), player.m_20194_());
            } else if (action == SAVE_CONFIG) {
                TrainingGroundManager.saveConfig(player, config);
            }
        });
        // The packet is marked handled for every action, including unknown ones and null senders.
        context.setPacketHandled(true);
    }
}

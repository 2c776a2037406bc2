package com.example.mymod.playerdata;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncPlayerDataPacket;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerDataAccess {
    private PlayerDataAccess() {}

    /**
     * Empty when no capability is attached. Callers turn that into a default value or a no-op.
     */
    public static LazyOptional<PlayerData> get(Player player) {
        return player.getCapability(PlayerDataProvider.CAPABILITY);
    }

    /**
     * The mutation is skipped when the capability is absent. Sync is sent only for a ServerPlayer,
     * so a client-side Player never sends.
     */
    public static void update(Player player, Consumer<PlayerData> mutation, boolean sync) {
        get(player).ifPresent(data -> {
            mutation.accept(data);
            if (sync && player instanceof ServerPlayer serverPlayer) {
                sync(serverPlayer);
            }
        });
    }

    /**
     * Sends serializeSyncNBT, not the full save data, to the tracking players and to the player
     * itself.
     */
    public static void sync(ServerPlayer player) {
        get(player).ifPresent(data -> ModMessages.sendToTrackingAndSelf(
                new SyncPlayerDataPacket(player.m_19879_(), player.m_20148_(),
                        data.serializeSyncNBT()), player));
    }

    /**
     * Sends the target's data to one receiver only.
     */
    public static void syncTo(ServerPlayer target, ServerPlayer receiver) {
        get(target).ifPresent(data -> ModMessages.sendToPlayer(
                new SyncPlayerDataPacket(target.m_19879_(), target.m_20148_(),
                        data.serializeSyncNBT()), receiver));
    }
}

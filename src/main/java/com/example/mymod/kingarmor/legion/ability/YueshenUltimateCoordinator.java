/*
 * Tracks which skeleton each player is running the yueshen ultimate with, and gates new starts on
 * a per-player deadline kept by PersistedCooldowns. tryBegin claims the slot and sets the
 * deadline, and finish releases the slot.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.playerdata.PersistedCooldowns;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenUltimateCoordinator {
    private static final long SHARED_COOLDOWN_TICKS = 600L;
    private static final Map<UUID, UUID> ACTIVE_COMMANDERS = new HashMap<>();

    private YueshenUltimateCoordinator() {
    }

    public static boolean isReady(ServerPlayer player) {
        long now = player.m_20194_().m_129783_().m_46467_();
        return !ACTIVE_COMMANDERS.containsKey(player.m_20148_())
                && now >= PersistedCooldowns.deadline(player, "fantasyweapons:yueshen_ultimate_ready_at");
    }

    public static boolean tryBegin(ServerPlayer player, Skeleton commander) {
        // Rechecked so a caller that skips isReady still cannot start a second cast for the same
        // player.
        if (!isReady(player)) {
            return false;
        }
        ACTIVE_COMMANDERS.put(player.m_20148_(), commander.m_20148_());
        long now = player.m_20194_().m_129783_().m_46467_();
        // The 600-tick cooldown starts with the cast: a 200-tick ward leaves 400 ticks to wait
        // after it ends.
        PersistedCooldowns.setDeadline(player, "fantasyweapons:yueshen_ultimate_ready_at",
                now + SHARED_COOLDOWN_TICKS);
        return true;
    }

    public static void finish(UUID ownerId, UUID commanderId) {
        // Removes only when the entry still maps to this commander, so a late finish cannot clear
        // another cast's slot.
        ACTIVE_COMMANDERS.remove(ownerId, commanderId);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_COMMANDERS.clear();
    }
}

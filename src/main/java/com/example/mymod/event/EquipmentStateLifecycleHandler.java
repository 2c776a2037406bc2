/*
 * Re-syncs mod-managed player state after a dimension change, a login or a respawn. Each event
 * runs reconcile immediately and again two ticks later through DelayedTaskScheduler. The delayed
 * pass looks the player up again by UUID and gives up if that player is no longer in the player
 * list. For dimension changes and logins, the delayed pass also clears a leftover no-gravity flag
 * before reconciling.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.Azure.AerialCommandEffectHandler;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EquipmentStateLifecycleHandler {
    private EquipmentStateLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, true);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, false);
        }
    }

    /**
     * recoverMotion is true for dimension changes and logins and false for respawns. If the player
     * has no server, only the immediate pass runs.
     */
    private static void reconcileTwice(ServerPlayer player, boolean recoverMotion) {
        reconcile(player);

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // Only the UUID and the server are captured, so the delayed task works on whatever
        // ServerPlayer the player list holds for that id two ticks later, not on the reference
        // held now.
        UUID playerId = player.m_20148_();
        DelayedTaskScheduler.scheduleDetached(2L, () -> {
            ServerPlayer refreshed = server.m_6846_().m_11259_(playerId);
            if (refreshed == null) {
                return;
            }
            if (recoverMotion) {
                recoverInterruptedMotion(refreshed);
            }
            reconcile(refreshed);
        });
    }

    private static void recoverInterruptedMotion(ServerPlayer player) {
        if (!player.m_20068_()
                || player.f_19794_
                || player.m_150110_().f_35935_
                || GravityHoldManager.isHeld(player)) {
            return;
        }

        // A no-gravity flag left over from an interrupted transition is cleared and the
        // player's motion is marked for resync, unless flight or a gravity hold explains it.
        player.m_20242_(false);
        player.f_19864_ = true;
    }

    /**
     * Both passes use the same sequence: four handlers in a fixed order, then m_6885_ last. Each
     * handler is therefore called twice per event, so each must tolerate being called again on
     * unchanged state.
     */
    private static void reconcile(ServerPlayer player) {
        GodformHandler.refreshGodformState(player);
        StarlightArmorHandler.refreshAttunement(player);
        StasisArmorHandler.refreshAttunement(player);
        AerialCommandEffectHandler.reconcileFlight(player);
        player.m_6885_();
    }
}

/*
 * Hooks server start, player login, player tick and logout to keep Doria state consistent for each
 * player. On start, the saved data is loaded before any repair runs. On login, a pending cooldown
 * is applied, then the return, repair, reconcile and sync steps run in order. Each tick refreshes
 * relic attributes and periodically reconciles the inventory, and logout clears the attributes.
 */
package com.example.mymod.doria;

import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server and player lifecycle hooks for Doria state. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaLifecycleHandler {
    private DoriaLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Load the saved data first, then repair the players already online.
        DoriaConsecrationSavedData.get(event.getServer());
        DoriaPersistenceService.repairOnlinePlayers(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Carry a collapse cooldown stored while the player was offline into their data.
        long pendingDrainUntil = DoriaConsecrationSavedData.get(player.f_8924_)
                .drainCollapseCooldown(player.m_20148_());
        // A value of zero or less means no cooldown was stored. Taking the maximum keeps a later
        // cooldown already in the player's data: with 500 stored and 300 pending, it stays 500.
        if (pendingDrainUntil > 0L) {
            PlayerDataAccess.update(player, data -> data.setDoriaCollapseCooldownUntil(
                    Math.max(data.getDoriaCollapseCooldownUntil(), pendingDrainUntil)), true);
        }

        DoriaReturnService.flushPending(player);
        DoriaPersistenceService.repairPlayerSummary(player);
        DoriaPersistenceService.reconcileInventory(player);
        DoriaSanctuaryService.syncState(player);
        DoriaSanctuaryVisualSync.syncNearby(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        DoriaRelicEffectService.refreshAttributes(player);
        // Reconcile the inventory once every 20 ticks.
        if (Math.floorMod(player.f_19797_, 20) == 0) {
            DoriaPersistenceService.reconcileInventory(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs for server players only, matching the tick handler that refreshes these
            // attributes.
            DoriaRelicEffectService.clearAttributes(player);
        }
    }
}

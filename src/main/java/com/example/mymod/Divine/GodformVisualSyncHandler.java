/*
 * Keeps clients' view of each player's Godform flight state current. Every server player tick
 * recomputes the state and sends a SyncGodformFlightPacket to that player and their trackers only
 * when PlayerSyncTracker.changed returns true. A player who starts tracking another receives the
 * current state once directly, since a change-only broadcast would not reach them.
 */
package com.example.mymod.Divine;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncGodformFlightPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the server's Godform flight visual state to the player and to players tracking them,
 * including players who start tracking later.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GodformVisualSyncHandler {
    private static final String FLIGHT_CHANNEL = "godform_flight";

    private GodformVisualSyncHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        syncFlight(player);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer recipient)
                || !(event.getTarget() instanceof ServerPlayer tracked)) return;
        // Sent to the new tracker only, carrying the tracked player's entity id, UUID and current
        // state.
        ModMessages.sendToPlayer(new SyncGodformFlightPacket(
                tracked.m_19879_(), tracked.m_20148_(), visualFlightState(tracked)), recipient);
    }

    private static void syncFlight(ServerPlayer player) {
        boolean flying = visualFlightState(player);
        // An unchanged state sends nothing, so this costs one comparison per tick.
        if (PlayerSyncTracker.changed(player.m_20148_(), FLIGHT_CHANNEL, flying)) {
            ModMessages.sendToTrackingAndSelf(new SyncGodformFlightPacket(
                    player.m_19879_(), player.m_20148_(), flying), player);
        }
    }

    private static boolean visualFlightState(ServerPlayer player) {
        // True only while godified and either the abilities flag f_35935_ or m_21255_ is set; a
        // player who is not godified always reads false.
        return GodformHandler.isGodified(player)
                && (player.m_150110_().f_35935_ || player.m_21255_());
    }
}

/*
 * Chooses each server player's step height every tick and applies it only when it differs from the
 * last value sent. A changed value goes to the entity and, through a SyncStepHeightPacket, to that
 * player's client. A height set through forceStepHeight wins; otherwise the worn boots decide,
 * with 0.6 as the default, and the check at 210 caps it at 0.6. Two UUID-keyed maps hold forced
 * and last-synced heights; logout drops both, respawn drops only the last-synced one.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncStepHeightPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StepHeightHandler {
    /**
     * Last height applied and sent per player, used so the packet goes out only on a change.
     */
    private static final Map<UUID, Float> lastSyncedStepHeight = new HashMap<>();
    /**
     * Overrides set by other code; they last until clearForcedStepHeight or logout and survive
     * respawn.
     */
    private static final Map<UUID, Float> forcedStepHeight = new HashMap<>();

    public static void forceStepHeight(Player player, float stepHeight) {
        forcedStepHeight.put(player.m_20148_(), stepHeight);
    }

    public static void clearForcedStepHeight(Player player) {
        forcedStepHeight.remove(player.m_20148_());
    }

    public static void clearRuntimeData(UUID playerId) {
        forcedStepHeight.remove(playerId);
        lastSyncedStepHeight.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        // The cast relies on the level test above having returned early for the other side.
        ServerPlayer serverPlayer = (ServerPlayer) event.player;
        UUID uuid = serverPlayer.m_20148_();
        float currentStepHeight;

        if (forcedStepHeight.containsKey(uuid)) {
            currentStepHeight = forcedStepHeight.get(uuid);
        } else if (serverPlayer.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get())) {
            // Divine boots give 10, or 1.0 when DivineEquipmentContext reports the boots
            // apotheosis for the worn stack.
            currentStepHeight = DivineEquipmentContext.hasBootsApotheosis(
                    serverPlayer, serverPlayer.m_6844_(EquipmentSlot.FEET)) ? 1.0f : 10.0f;
        } else if (serverPlayer.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.TRAVELER_BOOTS.get())) {
            // Traveler boots read the JourneyLayers int from the boots' tag: 6 or more layers
            // gives 1.0, fewer gives 0.6.
            currentStepHeight = serverPlayer.m_6844_(EquipmentSlot.FEET)
                    .m_41784_().m_128451_("JourneyLayers") >= 6 ? 1.0f : 0.6f;
        } else {
            currentStepHeight = 0.6f; // 默认步高
        }

        if (serverPlayer.m_6144_()) {
            // When that check holds the height is capped at the 0.6 default, e.g. divine boots' 10
            // become 0.6 while a forced 0.5 stays 0.5.
            currentStepHeight = Math.min(currentStepHeight, 0.6f);
        }

        // A missing entry reads as -1, which none of the boot or default heights equals, so the
        // first tick after login or respawn always sends a value.
        float lastStepHeight = lastSyncedStepHeight.getOrDefault(uuid, -1.0f);
        if (lastStepHeight != currentStepHeight) {
            serverPlayer.m_274367_(currentStepHeight);

            SyncStepHeightPacket packet = new SyncStepHeightPacket(currentStepHeight);
            ModMessages.sendToPlayer(packet, serverPlayer);
            // The map is updated only after the entity and client are set, so each changed value
            // is sent once.
            lastSyncedStepHeight.put(uuid, currentStepHeight);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawned player is a new entity with the default height, so the next tick must sync
        // again. A forced height is kept.
        lastSyncedStepHeight.remove(event.getEntity().m_20148_());
    }
}

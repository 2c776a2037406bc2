/*
 * Records which player should be credited for a guard entity, as a static map from the guard's
 * UUID to the player's UUID shared by every caller. track writes an entry, getResponsiblePlayer
 * resolves it to a Player through the server's m_6846_ list, and removeResponsiblePlayer reads the
 * entry and then drops it. Entries are also dropped when the entity leaves a level, and all of
 * them are cleared when the server stops.
 */
package com.example.mymod.kingarmor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardKillTracker {

    /**
     * Keyed by guard UUID, so a second track call for the same guard replaces the earlier player.
     */
    private static final Map<UUID, UUID> PROXY_KILLERS = new HashMap<>();

    private GuardKillTracker() {
    }

    public static void track(LivingEntity guard, Player player) {
        PROXY_KILLERS.put(guard.m_20148_(), player.m_20148_());
    }

    public static Player getResponsiblePlayer(LivingEntity guard) {
        if (!(guard.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        UUID playerId = PROXY_KILLERS.get(guard.m_20148_());
        // Returns null when there is no entry; otherwise returns whatever m_11259_ gives for the
        // stored player UUID.
        return playerId == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(playerId);
    }

    /**
     * Returns the originating player (nullable) and clears the entry.
     */
    public static Player removeResponsiblePlayer(LivingEntity guard) {
        // The lookup happens before the removal. On a level that is not a ServerLevel, the entry
        // is still removed but null is returned.
        Player player = getResponsiblePlayer(guard);
        PROXY_KILLERS.remove(guard.m_20148_());
        return player;
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            // Keep the entry while the King's Guard tracker still holds a different instance with this UUID.
            if (!(event.getEntity() instanceof Skeleton skeleton) || 
                KingGuardTracker.find(skeleton.m_20148_()).filter(k -> k != skeleton).isEmpty()) {
                // Any entity that is not a Skeleton has its entry removed unconditionally.
                PROXY_KILLERS.remove(event.getEntity().m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Because the map is static, clearing it here stops UUIDs from one server run from
        // carrying into the next.
        PROXY_KILLERS.clear();
    }
}

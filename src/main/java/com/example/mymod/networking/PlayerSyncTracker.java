/*
 * Keeps, for each player id, the last value seen under each key so changed() can tell whether a
 * new value differs. A player's entries are dropped on logout, and all entries are cleared when
 * the server stops.
 */
package com.example.mymod.networking;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerSyncTracker {
    private static final Map<UUID, Map<String, Object>> LAST_VALUES = new HashMap<>();

    private PlayerSyncTracker() {}

    /**
     * Stores value and returns true when it differs by equals from the previous one; a key's first
     * call returns true unless value is null, because a missing entry also reads as null.
     */
    public static boolean changed(UUID playerId, String key, Object value) {
        Map<String, Object> values = LAST_VALUES.computeIfAbsent(playerId, ignored -> new HashMap<>());
        Object previous = values.put(key, value);
        return !Objects.equals(previous, value);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_VALUES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_VALUES.clear();
    }
}

/*
 * Tracks, per helmet wearer, the last snapshot sent for each nearby spectator and sends that
 * wearer only the differences. At the end of each server player tick, a wearer who fails the
 * alive-and-helmet check loses its view and gets one clearing packet. Otherwise, every fourth
 * tick, or at once when a full resync is needed, snapshots are rebuilt and compared with the
 * stored ones. Only changed entries and removed IDs are sent. The static VIEWS map is shared by
 * all events and emptied on logout and server stop.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side tracker for clients wearing the Watcher's Helmet. The wearer receives snapshots of
 * living SPECTATOR players near them, sent only when those players move or change equipment.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WatcherSpectatorSyncHandler {
    /**
     * Syncs that are not full run only when the watcher's tick count is a multiple of 4, which at
     * 20 ticks per second is five times a second.
     */
    private static final int SYNC_INTERVAL_TICKS = 4;
    /**
     * Kept squared so it can be compared directly with the squared distance: 128 blocks.
     */
    private static final double VIEW_DISTANCE_SQR = 128.0 * 128.0;
    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    /**
     * The player and level are stored so that a replaced player object or a level change is
     * detected and forces a full resync.
     */
    private record View(ServerPlayer player, ServerLevel level, Map<UUID, WatcherSpectatorSnapshotPacket.SpectatorSnapshot> snapshots) {}

    private WatcherSpectatorSyncHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer watcher)) return;
        UUID watcherId = watcher.m_20148_();
        if (!watcher.m_6084_() || !watcher.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.WATCHER_HELMET.get())) {
            // The clearing packet goes out only when a view existed, so it is sent once and not on
            // every tick.
            if (VIEWS.remove(watcherId) != null) {
                ModMessages.sendToPlayer(new WatcherSpectatorSnapshotPacket(true, List.of(), List.of()), watcher);
            }
            return;
        }

        ServerLevel level = watcher.m_284548_();
        View old = VIEWS.get(watcherId);
        // A full sync happens on first sight, on a new player object or on a level change, and it
        // ignores the interval.
        boolean full = old == null || old.player != watcher || old.level != level;
        if (!full && (watcher.f_19797_ % SYNC_INTERVAL_TICKS) != 0) return;

        // A full sync compares against an empty map, so every spectator becomes an upsert and
        // nothing counts as removed.
        Map<UUID, WatcherSpectatorSnapshotPacket.SpectatorSnapshot> previous = full ? Map.of() : old.snapshots;
        Map<UUID, WatcherSpectatorSnapshotPacket.SpectatorSnapshot> current = new HashMap<>();
        List<WatcherSpectatorSnapshotPacket.SpectatorSnapshot> upserts = new ArrayList<>();
        for (ServerPlayer other : level.m_6907_()) {
            if (other == watcher || !other.m_6084_() || !other.m_5833_() || other.m_20280_(watcher) > VIEW_DISTANCE_SQR) continue;
            WatcherSpectatorSnapshotPacket.SpectatorSnapshot last = previous.get(other.m_20148_());
            boolean equipmentChanged = last == null || changedEquipment(other, last.equipment());
            // Unchanged equipment reuses the stored list instead of being rebuilt.
            List<ItemStack> equipment = equipmentChanged ? copyEquipment(other) : last.equipment();
            WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot = new WatcherSpectatorSnapshotPacket.SpectatorSnapshot(
                other.m_20148_(),
                other.m_36316_().getName(),
                other.m_20185_(), other.m_20186_(), other.m_20189_(),
                other.m_146908_(), other.m_146909_(), other.f_20883_, other.f_20885_,
                other.m_20089_(), other.m_6047_(), other.f_19797_,
                equipment
            );
            current.put(other.m_20148_(), snapshot);
            if (equipmentChanged || moved(last, snapshot)) {
                // Updates for movement alone carry an empty equipment list, while current keeps
                // the full list as the baseline for the next comparison.
                upserts.add(equipmentChanged ? snapshot : snapshot.withEquipment(List.of()));
            }
            // Spectators beyond the 64th are skipped, and any of them tracked earlier appear in
            // removed.
            if (current.size() >= 64) break; // Cap on spectators tracked per wearer.
        }

        List<UUID> removed = previous.keySet().stream().filter(id -> !current.containsKey(id)).toList();
        VIEWS.put(watcherId, new View(watcher, level, current));
        // A full sync with an earlier view is sent even when empty, so the client's old list is
        // replaced. A first view with no spectators sends nothing.
        if (!upserts.isEmpty() || !removed.isEmpty() || (full && old != null)) {
            ModMessages.sendToPlayer(new WatcherSpectatorSnapshotPacket(full, removed, upserts), watcher);
        }
    }

    private static boolean changedEquipment(ServerPlayer player, List<ItemStack> last) {
        for (EquipmentSlot slot : SLOTS) {
            // This relies on last being indexed by slot ordinal, the order copyEquipment uses.
            if (!ItemStack.m_41728_(player.m_6844_(slot), last.get(slot.ordinal()))) return true;
        }
        return false;
    }

    private static List<ItemStack> copyEquipment(ServerPlayer player) {
        List<ItemStack> copy = new ArrayList<>(SLOTS.length);
        for (EquipmentSlot slot : SLOTS) copy.add(player.m_6844_(slot).m_41777_());
        return List.copyOf(copy);
    }

    private static boolean moved(WatcherSpectatorSnapshotPacket.SpectatorSnapshot a,
                                 WatcherSpectatorSnapshotPacket.SpectatorSnapshot b) {
        // Comparison is exact, and the name and tick count are ignored, so those alone never cause
        // an upsert.
        return a.x() != b.x() || a.y() != b.y() || a.z() != b.z()
            || a.yRot() != b.yRot() || a.xRot() != b.xRot()
            || a.bodyRot() != b.bodyRot() || a.headRot() != b.headRot()
            || a.pose() != b.pose() || a.crouching() != b.crouching();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No packet is sent, and the entry is dropped so the map does not keep departed players.
        VIEWS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Cleared so views never carry over into a later server session.
        VIEWS.clear();
    }
}

/*
 * Sends a TianshuStatePacket describing a player's sword state to that player and to those
 * tracking them. On every fifth game-time tick, the state is gathered from TianshuInventory,
 * TianshuItemData and the guardian, formation and combat managers. It is reduced to a SnapshotKey
 * and compared with the key kept in LAST. A packet goes out only when the key changed or on the
 * forced refresh every twentieth tick. A viewer who starts tracking a player gets a full packet at
 * once, and LAST is cleared per player on logout and entirely on server stop.
 */
package com.example.mymod.tianshu;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuSyncService {
    /**
     * Last SnapshotKey computed for each player UUID, shared by all players through static event
     * handlers.
     */
    private static final Map<UUID, SnapshotKey> LAST = new HashMap<>();

    private TianshuSyncService() {}

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        long time = player.m_9236_().m_46467_();
        // Uses world game time, so a tick such as 20 passes both checks: ticks 5, 10 and 15 send
        // only on change, and tick 20 sends regardless.
        if (time % 5L != 0L) return;
        sendIfNeeded(player, time % 20L == 0L);
    }

    public static void sendIfNeeded(ServerPlayer player, boolean force) {
        // The main-hand sword is preferred, and guardianController is only the fallback search.
        ItemStack controller = TianshuInventory.mainHand(player);
        if (controller.m_41619_()) controller = TianshuInventory.guardianController(player);

        boolean guardian = TianshuInventory.hasGuardianSword(player);
        // Guardian values are read only while a guardian sword is carried; otherwise they are
        // reported as 0.
        int current = guardian ? TianshuGuardianService.current(player) : 0;
        int maximum = guardian ? TianshuGuardianService.maximum(player) : 0;
        var formation = TianshuFormationManager.snapshot(player);
        boolean post = TianshuFormationManager.isPostFormationActive(player);
        int seq = TianshuCombatManager.sequence(player).ordinal();
        int intent = controller.m_41619_() ? 0 : TianshuItemData.intent(controller);
        // Without a sword, the capacity still reflects the player's attunement through maxIntent.
        int capacity = controller.m_41619_() ? TianshuItemData.maxIntent(player) : TianshuItemData.capacity(controller);

        SnapshotKey key = new SnapshotKey(guardian, current, maximum, formation.active(), formation.guarding(), formation.castId(),
                formation.swordCount(), formation.targetEntityId(), formation.remainingTicks() / 5, post, seq, intent, capacity);
        // The key is stored before the checks below, so even a skipped send updates the baseline.
        SnapshotKey previous = LAST.put(player.m_20148_(), key);
        if (!force && key.equals(previous)) return;
        // Only the first call for an idle player, when LAST held no entry, is skipped. Later calls
        // always have a previous key, so idle state is sent on change or when forced.
        if (!guardian && !formation.active() && !post && controller.m_41619_() && previous == null) return;

        ModMessages.sendToTrackingAndSelf(new TianshuStatePacket(player.m_19879_(), player.m_20148_(), guardian, current, maximum,
                formation.active(), formation.guarding(), formation.castId(), formation.swordCount(), formation.targetEntityId(),
                formation.remainingTicks(), post, seq, intent, capacity), player);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Goes only to the new viewer and leaves LAST untouched. Guardian values are read here
        // whether or not a guardian sword is carried.
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer target)) return;
        ItemStack controller = TianshuInventory.guardianController(target);
        var formation = TianshuFormationManager.snapshot(target);
        ModMessages.sendToPlayer(new TianshuStatePacket(target.m_19879_(), target.m_20148_(), TianshuInventory.hasGuardianSword(target),
                TianshuGuardianService.current(target), TianshuGuardianService.maximum(target), formation.active(), formation.guarding(),
                formation.castId(), formation.swordCount(), formation.targetEntityId(), formation.remainingTicks(),
                TianshuFormationManager.isPostFormationActive(target), TianshuCombatManager.sequence(target).ordinal(),
                controller.m_41619_() ? 0 : TianshuItemData.intent(controller),
                controller.m_41619_() ? TianshuItemData.maxIntent(target) : TianshuItemData.capacity(controller)), viewer);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the next login count as new, so an idle player's first check
        // sends nothing.
        LAST.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST.clear();
    }

    /**
     * Record equality compares every field, and the change test in sendIfNeeded depends on this.
     */
    private record SnapshotKey(boolean guardianActive, int guardian, int guardianMaximum, boolean formation,
            boolean formationGuarding, UUID castId, int swordCount, int targetId, int remainingBucket, boolean post,
            int sequence, int intent, int capacity) {}
}

/*
 * Lets several abilities keep a player weightless at once: per player UUID it stores a predicate
 * and a start time for each hold id. hold turns the no-gravity flag on; release drops one hold,
 * turns the flag off only when none remain, and resyncs the flag now and on later checks for
 * RESYNC_TICKS. Every ORPHAN_CHECK_INTERVAL ticks, the tick handler prunes failed or overdue
 * holds, restores gravity if the flag is on with no hold, and runs pending resyncs. Death, respawn
 * and logout forget the records without touching the flag.
 */
package com.example.mymod.flight;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Shared zero-gravity holds, keyed per player and hold id. Holds live only in
 * memory and are dropped when their predicate fails or their tick limit passes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GravityHoldManager {
    /**
     * Among these ids, only BAOSHI_TRANSITION has its own LIMITS entry.
     */
    public static final String VICTORY_ULTIMATE = "victory.ultimate";
    public static final String VICTORY_SELF_CHARGE = "victory.self_charge";
    public static final String BLAZING_SUN_LEAP = "blazing_sun.leap";
    public static final String YUKONG_AIR_STEP = "yukong.air_step";
    public static final String YING_JIE_DALUO = "ying_jie.daluo";

    public static final String BAOSHI_TRANSITION = "baoshi.transition";
    /**
     * Checks need f_19797_ to be a multiple of this, so a hold may outlive its limit by up to
     * about ten ticks.
     */
    private static final int ORPHAN_CHECK_INTERVAL = 10;
    private static final Map<UUID, Map<String, Predicate<ServerPlayer>>> HOLDS = new HashMap<>();
    private static final Map<UUID, Map<String, Long>> SINCE = new HashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Age limits in ticks; for example, a BAOSHI_TRANSITION hold started at time 1000 is dropped
     * at the first check after 1200.
     */
    private static final Map<String, Integer> LIMITS = new HashMap<>(Map.of(
            BAOSHI_TRANSITION, 200,
            "gentleman_lance.court", 1000));
    private static final int DEFAULT_LIMIT = 2400;
    /**
     * Deadline in level time for repeated resyncs; each release overwrites it.
     */
    private static final  Map<UUID, Long> RESYNC_UNTIL = new HashMap<>();
    private static final int RESYNC_TICKS = 60;
    private GravityHoldManager() {}

    /**
     * Re-holding an id whose stored predicate still passes keeps that predicate and its start time
     * and ignores stillValid, so repeated calls cannot extend the limit.
     */
    public static void hold(ServerPlayer player, String id, Predicate<ServerPlayer> stillValid) {
        Map<String, Predicate<ServerPlayer>> usages = HOLDS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        if (!usages.containsKey(id) || !usages.get(id).test(player)) { // 新建，或旧的已假，重标起点
            usages.put(id, stillValid);
            SINCE.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                    .put(id, player.m_9236_().m_46467_());
        }
        if (!player.m_20068_()) {
            player.m_20242_(true);
        }
    }

    /**
     * Gravity returns only when no other hold remains, but the resync and the 60-tick window apply
     * on every release.
     */
    public static void release(ServerPlayer player, String id) {
        Map<String, Predicate<ServerPlayer>> usages = HOLDS.get(player.m_20148_());
        if (usages != null) {
            usages.remove(id);
            if (usages.isEmpty()) {
                HOLDS.remove(player.m_20148_());
            }
        }
        Map<String, Long> since = SINCE.get(player.m_20148_());
        if (since != null) {
            since.remove(id);
            if (since.isEmpty()) SINCE.remove(player.m_20148_());
        }
        if (!isHeld(player) && player.m_20068_()) {
            player.m_20242_(false);
        }
        // 双重切换，并在之后的一段时间内继续重刷
        resync(player);
        RESYNC_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + RESYNC_TICKS);
    }

    /** 来回切换一次 noGravity，强制重新同步当前值 */
    private static void resync(ServerPlayer player) {
        boolean desired = player.m_20068_();
        player.m_20242_(!desired);  // 先拨到相反
        player.m_20242_(desired);   // 再拨回期望值
    }

    /**
     * Empty maps are removed on release and during pruning, so an entry normally means at least
     * one hold.
     */
    public static boolean isHeld(ServerPlayer player) {
        Map<String, Predicate<ServerPlayer>> usages = HOLDS.get(player.m_20148_());
        return usages != null && !usages.isEmpty();
    }

    /** 某条保留当前是否存在 */
    public static boolean isHeld(ServerPlayer player, String bearerId) {
        Map<String, Predicate<ServerPlayer>> usages = HOLDS.get(player.m_20148_());
        return usages != null && usages.containsKey(bearerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 只在玩家 tick 结束时处理
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        // The resync below also runs only on these ticks, about six times in a 60-tick window.
        if (player.f_19797_ % ORPHAN_CHECK_INTERVAL != 0) return;

        Map<String, Predicate<ServerPlayer>> usages = HOLDS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        // Holds with no recorded start time are never timed out.
        Map<String, Long> since = SINCE.getOrDefault(player.m_20148_(), Map.of());

        if (usages != null) {
            // 综合“失效”和“超时”判断
            usages.entrySet().removeIf(entry -> {
                String id = entry.getKey();
                // 语义 A：失效 
                if (!entry.getValue().test(player)) return true;
                // 语义 B：超限 
                Long started = since.get(id);
                // Elapsed time must exceed the limit strictly; ids not in LIMITS use 2400.
                if (started != null && now - started > LIMITS.getOrDefault(id, DEFAULT_LIMIT)) {
                    LOGGER.warn("Gravity hold '{}' on {} outlived its limit ({} ticks); dropped",
                            id, player.m_36316_().getName(), now - started);
                    return true;
                }
                return false;
            });

            if (usages.isEmpty()) {
                HOLDS.remove(player.m_20148_());
            }
            // 清理 SINCE 中已不存在于 HOLDS 的条目
            Map<String, Long> playerSince = SINCE.get(player.m_20148_());
            if (playerSince != null) {
                // If usages was just emptied, this drops every start time for the player.
                playerSince.keySet().retainAll(usages.keySet());
                if (playerSince.isEmpty()) SINCE.remove(player.m_20148_());
            }
        }

        // 看门狗兜底：无人持有却仍无重力时恢复重力
        if (player.m_20068_() && !isHeld(player) && !player.f_19794_ && !player.m_5833_()) {
            LOGGER.warn("{} was weightless with no gravity hold; gravity restored",
                    player.m_36316_().getName());
            player.m_20242_(false);
        }

        // 延时重刷
        Long until = RESYNC_UNTIL.get(player.m_20148_());
        if (until != null) {
            // Each check tick up to and including the deadline toggles the flag again; the first
            // check after the deadline ends the window.
            if (now > until) RESYNC_UNTIL.remove(player.m_20148_());
            else resync(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The flag is not reset here; if it is still set, the watchdog restores gravity on a later
        // check.
        if (event.getEntity() instanceof ServerPlayer player) forget(player.m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // 重生后实体是新的，旧持有记录作废
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // 退出时仅清记录
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HOLDS.clear();
        SINCE.clear();
        RESYNC_UNTIL.clear();
    }

    /**
     * Drops all three records for one UUID without touching the entity.
     */
    private static void forget(UUID playerId) {
        HOLDS.remove(playerId);
        SINCE.remove(playerId);
        RESYNC_UNTIL.remove(playerId);
    }
}

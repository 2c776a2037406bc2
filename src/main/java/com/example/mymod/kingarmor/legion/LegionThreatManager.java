/*
 * Remembers, for each player, the last living attacker that hurt them while they wore the full
 * king's set or owned guards, and hands it to other code. Each hit stores the attacker's UUID with
 * an expiry 200 ticks ahead. Lookups drop records that have expired or whose attacker is gone. The
 * shared static map is also cleared on logout and on server stop.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionThreatManager {
    /**
     * 200 ticks is ten seconds at 20 ticks per second.
     */
    private static final long THREAT_MEMORY_TICKS = 200L;

    private static final Map<UUID, ThreatRecord> RECENT_THREATS = new HashMap<>();

    private LegionThreatManager() {
    }

    @SubscribeEvent
    public static void onKingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!KingsFullSetBonusHandler.isWearingFullKingsSet(player)
                && KingGuardTracker.ownedGuards(player.m_20148_()).isEmpty()) {
            return;
        }

        // Non-living sources, self-harm, the player's own guards and Ember Throne allies are not
        // recorded. A newer hit overwrites the older record.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player
                || LegionRelations.isOwnedBy(attacker, player.m_20148_())
                || EmberThroneTeamRules.areAllied(attacker, player)) {
            return;
        }

        RECENT_THREATS.put(player.m_20148_(), new ThreatRecord(
                attacker.m_20148_(), player.m_9236_().m_46467_() + THREAT_MEMORY_TICKS));
    }

    public static Optional<LivingEntity> recentThreat(ServerPlayer player) {
        ThreatRecord record = RECENT_THREATS.get(player.m_20148_());
        // Expired records are only evicted here, when they are looked up.
        if (record == null || record.expiresAt() < player.m_9236_().m_46467_()) {
            RECENT_THREATS.remove(player.m_20148_());
            return Optional.empty();
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        // The attacker is looked up in the player's current level; if it is missing or dead, the
        // record is dropped.
        Entity entity = level.m_8791_(record.targetId());
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            return Optional.of(living);
        }
        RECENT_THREATS.remove(player.m_20148_());
        return Optional.empty();
    }

    /**
     * The window counts from the hit time, which is expiresAt − 200. A hit at tick 1000 gives
     * expiresAt 1200; with a window of 60 the check is true from tick 1000 to 1060. This method
     * never evicts records.
     */
    public static boolean wasRecentlyThreatened(ServerPlayer player, long window) {
        ThreatRecord record = RECENT_THREATS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        return record != null && record.expiresAt() >= now
                && record.expiresAt() - THREAT_MEMORY_TICKS + window >= now;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RECENT_THREATS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RECENT_THREATS.clear();
    }

    private record ThreatRecord(UUID targetId, long expiresAt) {
    }
}

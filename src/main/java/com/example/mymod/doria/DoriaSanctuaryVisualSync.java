/*
 * Keeps each player's client view of sanctuaries in step with the server and plays feedback for
 * rejected actions. Every 20 player ticks syncNearby queries the index for records near the
 * player, sends upserts for newly seen ids and removals for ids that left range, and stores the
 * new set in TRACKED_BY_PLAYER. broadcastUpsert and broadcastRemove push changes at once to nearby
 * players and update the same map, so the next reconciliation does not resend them. reject plays a
 * sound and sends a visual, throttled per sanctuary and block. Logout, dimension change and server
 * stop clear the stored state.
 */
package com.example.mymod.doria;

import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mirrors nearby overworld sanctuaries to clients. Besides periodic reconciliation
 * per player, upserts and removals can be broadcast immediately, and rejected
 * actions get a throttled sound and visual.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryVisualSync {
    public static final int SYNC_INTERVAL_TICKS = 20;
    /**
     * Half-width of the square area queried around the player in syncNearby.
     */
    public static final int SYNC_RADIUS = 192;
    /**
     * Used by broadcasts, measured to the nearest point of a record's bounds rather than as a
     * square.
     */
    public static final int BROADCAST_RADIUS = 224;
    /**
     * Minimum game ticks between two shown rejections with the same sanctuary and block.
     */
    private static final int REJECT_THROTTLE_TICKS = 4;

    /**
     * Per player UUID, the record ids that player's client was last told about; no entry means
     * none.
     */
    private static final Map<UUID, Set<UUID>> TRACKED_BY_PLAYER = new HashMap<>();
    /**
     * Last game time a rejection was shown for each key; pruned only once it holds more than 512
     * entries.
     */
    private static final Map<RejectKey, Long> LAST_REJECTIONS = new HashMap<>();

    private DoriaSanctuaryVisualSync() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs in the END phase for ServerPlayers whose f_19797_ counter is a multiple of 20, such
        // as 0, 20 and 40.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && Math.floorMod(player.f_19797_, SYNC_INTERVAL_TICKS) == 0) {
            syncNearby(player);
        }
    }

    public static void syncNearby(ServerPlayer player) {
        // The Set.of() default lets the diffing below run without a null check.
        Set<UUID> tracked = TRACKED_BY_PLAYER.getOrDefault(player.m_20148_(), Set.of());
        // Outside the Level.f_46428_ dimension the client is cleared, but the clear packet is sent
        // only if something was tracked.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            if (!tracked.isEmpty()) {
                ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.clearAll(), player);
            }
            TRACKED_BY_PLAYER.remove(player.m_20148_());
            return;
        }
        int centerX = player.m_146903_();
        int centerZ = player.m_146907_();
        DoriaBounds bounds = new DoriaBounds(
                centerX - SYNC_RADIUS,
                centerX + SYNC_RADIUS,
                centerZ - SYNC_RADIUS,
                centerZ + SYNC_RADIUS);
        Set<DoriaConsecrationRecord> nearby = DoriaSanctuaryIndex.get(player.f_8924_).findIntersecting(
                Level.f_46428_.m_135782_(), bounds);
        Set<UUID> nowTracked = new HashSet<>();
        for (DoriaConsecrationRecord record : nearby) {
            nowTracked.add(record.recordId());
            // Only ids the client does not know get an upsert; records it already knows are not
            // resent here, so their changes arrive only through broadcastUpsert.
            if (!tracked.contains(record.recordId())) {
                ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.upsert(record, DoriaSanctuaryVisualPacket.Effect.NONE), player);
            }
        }
        for (UUID oldId : tracked) {
            if (!nowTracked.contains(oldId)) {
                // Removal sends the full record while it still exists in saved data, and only the
                // id once it is gone.
                DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_).find(oldId).orElse(null);
                if (record != null) {
                    ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.remove(
                            record, DoriaSanctuaryVisualPacket.Effect.NONE), player);
                } else {
                    ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.remove(oldId), player);
                }
            }
        }
        // An empty result drops the entry, which getOrDefault later reads as the same empty set.
        if (nowTracked.isEmpty()) {
            TRACKED_BY_PLAYER.remove(player.m_20148_());
        } else {
            TRACKED_BY_PLAYER.put(player.m_20148_(), nowTracked);
        }
    }

    public static void broadcastUpsert(ServerLevel level, DoriaConsecrationRecord record,
                                       DoriaSanctuaryVisualPacket.Effect effect) {
        DoriaSanctuaryVisualPacket packet = DoriaSanctuaryVisualPacket.upsert(record, effect);
        for (ServerPlayer player : level.m_6907_()) {
            if (!horizontallyNear(player, record.bounds(), BROADCAST_RADIUS)) {
                continue;
            }
            ModMessages.sendToPlayer(packet, player);
            // Recording the id makes the next syncNearby treat it as known and skip a duplicate
            // upsert; a player within 224 blocks but outside the query square gets a removal at
            // that sync.
            TRACKED_BY_PLAYER.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>())
                    .add(record.recordId());
        }
    }

    public static void broadcastRemove(ServerLevel level, DoriaConsecrationRecord record,
                                       DoriaSanctuaryVisualPacket.Effect effect) {
        DoriaSanctuaryVisualPacket packet = DoriaSanctuaryVisualPacket.remove(record, effect);
        for (ServerPlayer player : level.m_6907_()) {
            Set<UUID> tracked = TRACKED_BY_PLAYER.get(player.m_20148_());
            // Players already holding the record get the removal even if now out of range, and
            // those merely near get it too.
            boolean known = tracked != null && tracked.contains(record.recordId());
            if (known || horizontallyNear(player, record.bounds(), BROADCAST_RADIUS)) {
                ModMessages.sendToPlayer(packet, player);
            }
            if (tracked != null) {
                tracked.remove(record.recordId());
            }
        }
    }

    public static void reject(ServerLevel level, Vec3 position, Set<UUID> involved) {
        // Only the first involved id forms the key; with an empty set a fixed fallback UUID is
        // used, so such rejections share one key per block.
        UUID sanctuaryId = involved.stream().findFirst().orElse(new UUID(0L, 0L));
        BlockPos center = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
        RejectKey key = new RejectKey(sanctuaryId, center);
        long now = level.m_46467_();
        // The Long.MIN_VALUE / 2 default keeps the subtraction large and positive without overflow
        // for a first rejection; otherwise a repeat within 4 ticks is dropped, so one at 100
        // suppresses 101 to 103 and allows 104.
        if (now - LAST_REJECTIONS.getOrDefault(key, Long.MIN_VALUE / 2L) < REJECT_THROTTLE_TICKS) {
            return;
        }
        LAST_REJECTIONS.put(key, now);
        // Pruning drops entries older than 40 ticks, so the map can stay above 512 when all of its
        // entries are recent.
        if (LAST_REJECTIONS.size() > 512) {
            LAST_REJECTIONS.entrySet().removeIf(entry -> now - entry.getValue() > REJECT_THROTTLE_TICKS * 10L);
        }
        level.m_5594_(null, center, DoriaContent.SANCTUARY_REJECT.get(), SoundSource.BLOCKS, 0.65F, 1.08F);
        // The sound plays at the block, while the visual goes to players within 64 blocks of the
        // exact position in this dimension.
        ModMessages.sendToAllAround(DoriaSanctuaryVisualPacket.reject(position),
                level.m_46472_(), position.f_82479_, position.f_82480_, position.f_82481_, 64.0D);
    }

    private static boolean horizontallyNear(ServerPlayer player, DoriaBounds bounds, double radius) {
        // Clamps the player's x and z to the bounds, extended by 1 on the max side so the last
        // block's full width counts: bounds x 0 to 9 clamp to 0 to 10, so a player at 15 gives dx
        // 5.
        double nearestX = Math.max(bounds.minX(), Math.min(bounds.maxX() + 1.0D, player.m_20185_()));
        double nearestZ = Math.max(bounds.minZ(), Math.min(bounds.maxZ() + 1.0D, player.m_20189_()));
        double dx = player.m_20185_() - nearestX;
        double dz = player.m_20189_() - nearestZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TRACKED_BY_PLAYER.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change clears both the server-side set and the client at once rather
            // than waiting for the next syncNearby.
            TRACKED_BY_PLAYER.remove(player.m_20148_());
            ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.clearAll(), player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static, so they would otherwise carry state past the server's stop.
        TRACKED_BY_PLAYER.clear();
        LAST_REJECTIONS.clear();
    }

    /**
     * Throttle key pairing the first involved sanctuary id with the rejection's block.
     */
    private record RejectKey(UUID sanctuaryId, BlockPos position) {
    }
}

/*
 * Runs server-side grand judgment casts. start records a Cast under a fresh id, and at the end of
 * every server tick each cast goes through an 80-tick windup. It then flies up to 18 blocks per
 * tick along a fixed direction until it hits a block or entity, runs out of distance, outlives its
 * age limit or loses its owner. A flight step only proceeds once GrandJudgmentFlightChunks can
 * clip the path ahead, so a cast may hold in place waiting for terrain. Players near the path are
 * tracked per cast as viewers and get start, phase, land, end and forget packets. Each cast's
 * chunks are released whenever it leaves CASTS, and releaseInside lets other code end casts inside
 * a region, optionally turning them into a live ThunderTridentEntity.
 */
package com.example.mymod.trident;

import com.example.mymod.doria.DoriaGrandJudgmentLedger;
import com.example.mymod.networking.GrandJudgmentVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Age in ticks before flight starts; visualPhase counts ticks up to this value and flight
     * steps after it.
     */
    public static final int WINDUP_TICKS = 80;
    /**
     * Blocks moved per flight step; it is also the speed given to a bolt from releaseInside and
     * the lower bound for a cast's maximum distance.
     */
    public static final double FLIGHT_SPEED = 18.0D;
    /**
     * Padding used both to grow a release region and to grow the entity search box around a flight
     * segment.
     */
    private static final double COLLISION_RADIUS = 0.80D;
    /**
     * Age limit; ticks spent waiting for terrain are taken back off age, so only windup and flight
     * ticks count, and a path needing more steps than remain after windup is cancelled rather than
     * landing.
     */
    private static final int MAX_LIFETIME = 200;
    /**
     * Waiting ticks allowed on one step before clipReady is asked to use its fallback terrain
     * state.
     */
    private static final int WAIT_PER_STEP_TICKS = 4;
    /**
     * Waiting ticks summed over the whole cast after which every later step uses the fallback at
     * once.
     */
    private static final int WAIT_PER_CAST_TICKS = 60;
    /**
     * Horizontal margin around the flight path inside which players receive the visuals.
     */
    private static final double VISUAL_REACH = 1536.0D;
    /**
     * refreshViewers runs on game ticks divisible by this, so every 5 ticks.
     */
    private static final int VIEWER_REFRESH = 5;
    /**
     * LinkedHashMap keeps insertion order, so casts tick in the order they were started.
     */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentManager() {
    }

    /**
     * Replaces any cast the player already owns, then registers a new one and returns its id; the
     * distance is raised to at least FLIGHT_SPEED, so a request of 5 blocks still gets one full
     * 18-block step.
     */
    public static UUID start(
            ServerPlayer player,
            ItemStack weapon,
            Vec3 origin,
            Vec3 direction,
            Vec3 target,
            double maximumDistance
    ) {
        // Must run before the new cast is added, otherwise the owner match would cancel the cast
        // being started.
        cancelOwnedCast(player.m_20148_());
        UUID castId = UUID.randomUUID();
        Cast cast = new Cast(
                castId,
                TridentCastScope.capture(player),
                player.m_9236_().m_46472_(),
                weapon.m_41777_(),
                origin,
                normalize(direction),
                target,
                Math.max(FLIGHT_SPEED, maximumDistance),
                new GrandJudgmentFlightChunks(player.m_284548_(), castId)
        );
        // Prepares chunks along the whole path from the origin before registration; tickCast
        // repeats this each step from the current position.
        cast.chunks.prepare(cast.origin, cast.direction, cast.maxTravelDistance);
        CASTS.put(castId, cast);
        // Opens the ledger entry with the current game time; impact and cancelCast later finish it
        // with the same id.
        DoriaGrandJudgmentLedger.begin(castId, player.f_8924_.m_129783_().m_46467_());
        DoriaGrandJudgmentLedger.markCastInside(player);
        LOGGER.info(
                "Grand judgment {} started by {} in {} from {} toward {} (max {} blocks)",
                castId,
                player.m_36316_().getName(),
                cast.dimension.m_135782_(),
                cast.origin,
                cast.direction,
                cast.maxTravelDistance
        );
        // Sends the start packet to players in range at once instead of waiting for the next
        // 5-tick refresh.
        refreshViewers(player.m_284548_(), cast);
        return castId;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so each cast advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        // Iterates over a copy because tickCast and anything it calls may change CASTS;
        // containsKey skips casts already removed earlier in the same pass.
        for (Cast cast : new ArrayList<>(CASTS.values())) {
            if (CASTS.containsKey(cast.castId) && tickCast(event.getServer(), cast)) {
                // The two-argument remove only drops the entry if it still maps to this cast;
                // impact has already removed it, so for impacts only the chunk release here
                // matters.
                CASTS.remove(cast.castId, cast);
                cast.chunks.release();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // On shutdown chunk holds are released, but no ledger or visual calls are made.
        CASTS.values().forEach(cast -> cast.chunks.release());
        CASTS.clear();
    }

    public static List<ThunderTridentEntity> releaseInside(ServerLevel level, AABB region) {
        // A predicate that always returns true releases every cast in the region.
        return releaseInside(level, region, (owner, anchor) -> true);
    }

    /**
     * Ends each cast in this level whose current position lies in the region grown by
     * COLLISION_RADIUS and passes the predicate. A cast with JudgmentLook.judgment 1, or whose
     * owner is no longer active, just ends and closes its ledger entry. Otherwise a
     * ThunderTridentEntity is spawned at the cast's position flying along its direction at
     * FLIGHT_SPEED and returned, and the ledger entry is left open unless spawning fails.
     */
    public static List<ThunderTridentEntity> releaseInside(
            ServerLevel level,
            AABB region,
            BiPredicate<ServerPlayer, Vec3> allowedToReleaseTeleport
    ) {
        List<ThunderTridentEntity> released = new ArrayList<>();
        // An explicit iterator lets casts be removed while looping without
        // ConcurrentModificationException.
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (!cast.dimension.equals(level.m_46472_())) {
                continue;
            }
            Vec3 position = cast.currentPosition();
            if (!region.m_82400_(COLLISION_RADIUS).m_82390_(position)
                    || !allowedToReleaseTeleport.test(cast.scope.owner(), position)) {
                continue;
            }
            endVisual(cast, position);
            ServerPlayer owner = cast.scope.owner();
            boolean burst = JudgmentLook.judgment(cast.weaponStack) == 1;
            boolean live = cast.scope.active();
            if (burst || !live) {
                DoriaGrandJudgmentLedger.finish(cast.castId);
            }
            if (!burst && live) {
                ThunderTridentEntity bolt = createProjectile(level, owner, cast, position);
                bolt.releaseGrandAnchor(position, cast.direction.m_82490_(FLIGHT_SPEED));
                // If the level does not add the entity, the ledger entry is closed here instead.
                if (level.m_7967_(bolt)) {
                    released.add(bolt);
                } else {
                    DoriaGrandJudgmentLedger.finish(cast.castId);
                }
            }
            cast.chunks.release();
            iterator.remove();
        }
        return released;
    }

    /**
     * Advances one cast by one tick and returns true when it must leave CASTS. Per tick it checks
     * lifetime and owner, refreshes viewers, handles windup and then takes one flight step. A null
     * clip result means terrain is not ready and the cast waits without moving; a non-MISS result
     * lands it, and a MISS moves it forward by step.
     */
    private static boolean tickCast(MinecraftServer server, Cast cast) {
        ServerLevel level = server.m_129880_(cast.dimension);
        // age is compared before it is incremented, so old ages 0 to 199 pass; a level that cannot
        // be found also cancels.
        if (level == null || cast.age++ >= MAX_LIFETIME) {
            cancelCast(cast);
            return true;
        }
        ServerPlayer owner = cast.scope.owner();
        if (!cast.scope.active()) {
            cancelCast(cast);
            return true;
        }
        if (level.m_46467_() % VIEWER_REFRESH == 0) {
            refreshViewers(level, cast);
        }
        // During windup only lifetime, owner and viewers are handled.
        if (cast.age < WINDUP_TICKS) {
            return false;
        }
        // A terrain wait on the first flight step brings age back to WINDUP_TICKS on the next
        // tick; the waitedForTerrain check stops this log from repeating then.
        if (cast.age == WINDUP_TICKS && cast.waitedForTerrain == 0) {
            LOGGER.info("Grand judgment {} entered flight phase", cast.castId);
        }
        // Example: maxTravelDistance 1000 gives 55 full steps (990 blocks) and then a last step of
        // 10; on the tick after that, remaining is 0 and the cast impacts at its end point.
        double remaining = cast.maxTravelDistance - cast.travelDistance;
        if (remaining <= 0.0D) {
            impact(level, owner, cast, cast.currentPosition());
            return true;
        }
        double step = Math.min(FLIGHT_SPEED, remaining);
        Vec3 from = cast.currentPosition();
        Vec3 to = from.m_82549_(cast.direction.m_82490_(step));
        cast.chunks.prepare(from, cast.direction, remaining);
        // After 4 waiting ticks on this step, or 60 waiting ticks in total, the clip is told to
        // fall back instead of waiting longer.
        boolean terrainReady = cast.stepWait >= WAIT_PER_STEP_TICKS
                || cast.waitedForTerrain >= WAIT_PER_CAST_TICKS;
        HitResult hit = findNearestHit(level, cast, owner, from, to, terrainReady);
        if (hit == null) {
            // 前方地形尚未就绪：原地等待，这一刻不计入寿命
            if (cast.stepWait++ == 0) {
                sendFlightPhase(cast, true);
            }
            cast.waitedForTerrain++;
            cast.age--;
            return false;
        }
        // Leaving a wait tells viewers the cast is moving again and resets the per-step counter;
        // waitedForTerrain is never reset.
        if (cast.stepWait > 0) {
            sendFlightPhase(cast, false);
            cast.stepWait = 0;
        }
        // impact removes the cast from CASTS itself; onServerTick then releases its chunks.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            impact(level, owner, cast, hit.m_82450_());
            return true;
        }
        cast.travelDistance += step;
        return false;
    }

    /**
     * Broadcasts the current visual phase and whether the cast is holding for terrain.
     */
    private static void sendFlightPhase(Cast cast, boolean waiting) {
        sendVisual(cast, GrandJudgmentVisualPacket.phase(
                cast.castId, cast.visualPhase(), waiting));
    }

    /**
     * Keeps cast.viewers equal to the players in this level whose X and Z lie inside visualBounds.
     * Viewers in another level, or for which m_213877_ is true, are dropped without a packet;
     * those that moved out of range get a forget packet. New players in range get one shared start
     * packet, plus a waiting phase packet if the cast is holding.
     */
    private static void refreshViewers(ServerLevel level, Cast cast) {
        AABB region = cast.visualBounds;
        cast.viewers.removeIf(viewer -> {
            if (viewer.m_284548_() != level || viewer.m_213877_()) {
                return true;
            }
            // Y is passed as 0 because visualBounds spans -1 to 1 vertically, which makes the
            // check horizontal only.
            if (region.m_82393_(viewer.m_20185_(), 0.0D, viewer.m_20189_())) {
                return false;
            }
            ModMessages.sendToPlayer(GrandJudgmentVisualPacket.forget(cast.castId), viewer);
            return true;
        });
        GrandJudgmentVisualPacket packet = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_213877_()
                    || !region.m_82393_(player.m_20185_(), 0.0D, player.m_20189_())
                    || !cast.viewers.add(player)) {
                continue;
            }
            // Built lazily, so no packet is created when nobody new is in range.
            if (packet == null) {
                packet = GrandJudgmentVisualPacket.start(
                        cast.castId, cast.origin, cast.direction, cast.targetHint,
                        cast.maxTravelDistance,
                        JudgmentLook.judgment(cast.weaponStack),
                        cast.visualPhase());
            }
            ModMessages.sendToPlayer(packet, player);
            if (cast.stepWait > 0) {
                ModMessages.sendToPlayer(GrandJudgmentVisualPacket.phase(
                        cast.castId, cast.visualPhase(), true), player);
            }
        }
    }

    /**
     * Skips viewers that have since left the cast's dimension or report m_213877_; they stay in
     * the set until the next refreshViewers.
     */
    private static void sendVisual(Cast cast, GrandJudgmentVisualPacket packet) {
        for (ServerPlayer viewer : cast.viewers) {
            if (!viewer.m_213877_() && viewer.m_9236_().m_46472_().equals(cast.dimension)) {
                ModMessages.sendToPlayer(packet, viewer);
            }
        }
    }

    /**
     * Returns null when clipReady reports terrain not ready, which tickCast treats as a wait.
     * Otherwise it returns the nearer of the block hit and the entity hit on the segment,
     * comparing squared distances from from. A block hit wins ties, and a MISS block result is
     * returned when no entity is found.
     */
    @Nullable
    private static HitResult findNearestHit(
            ServerLevel level,
            Cast cast,
            ServerPlayer owner,
            Vec3 from,
            Vec3 to,
            boolean fallbackTerrainState
    ) {
        BlockHitResult blockHit = cast.chunks.clipReady(
                new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, owner), fallbackTerrainState);
        if (blockHit == null) {
            return null;
        }
        // The search box covers the whole segment padded by COLLISION_RADIUS.
        EntityHitResult entityHit = ProjectileUtil.m_150175_(
                level,
                owner,
                from,
                to,
                new AABB(from, to).m_82400_(COLLISION_RADIUS),
                entity -> isValidCollisionTarget(entity, owner),
                0.8F
        );
        if (entityHit == null) {
            return blockHit;
        }
        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return entityHit;
        }
        return from.m_82557_(entityHit.m_82450_()) < from.m_82557_(blockHit.m_82450_())
                ? entityHit : blockHit;
    }

    /**
     * Excludes the owner and filters on three of the entity's own state methods.
     */
    private static boolean isValidCollisionTarget(Entity entity, ServerPlayer owner) {
        return entity != owner && entity.m_6084_()
                && entity.m_6087_() && !entity.m_5833_();
    }

    /**
     * Removes the cast first, tells viewers it landed, then builds a ThunderTridentEntity that is
     * not added to the level here, only to run triggerEnhancedEffects at the impact point. The
     * finally block discards that entity and schedules the ledger finish after a delay of 12, even
     * if the effects throw.
     */
    private static void impact(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 impactPosition) {
        CASTS.remove(cast.castId, cast);
        LOGGER.info("Grand judgment {} impacted at {} after travelling {} blocks",
                cast.castId, impactPosition, cast.travelDistance);
        sendVisual(cast, GrandJudgmentVisualPacket.land(
                cast.castId, impactPosition, cast.direction));
        ThunderTridentEntity bolt = createProjectile(level, owner, cast, impactPosition);
        try {
            bolt.triggerEnhancedEffects(impactPosition, cast.direction);
        } finally {
            bolt.m_146870_();
            // Copied to a local so the scheduled task holds only the UUID, not the Cast.
            UUID castId = cast.castId;
            DelayedTaskScheduler.scheduleDetached(
                    12L, () -> DoriaGrandJudgmentLedger.finish(castId));
        }
    }

    /**
     * Cancels and drops every cast owned by the given player; start relies on this to keep one
     * cast per player.
     */
    private static void cancelOwnedCast(UUID playerId) {
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (cast.scope.owner().m_20148_().equals(playerId)) {
                cancelCast(cast);
                cast.chunks.release();
                iterator.remove();
            }
        }
    }

    /**
     * Only notifies viewers and closes the ledger entry; callers must also release the chunks and
     * remove the cast from CASTS.
     */
    private static void cancelCast(Cast cast) {
        LOGGER.debug("Grand judgment {} cancelled at {}",
                cast.castId, cast.currentPosition());
        endVisual(cast, cast.currentPosition());
        DoriaGrandJudgmentLedger.finish(cast.castId);
    }

    /**
     * Builds a ThunderTridentEntity owned by the caster at position and tags its persistent data
     * as enhanced and with the cast id.
     */
    private static ThunderTridentEntity createProjectile(
            ServerLevel level,
            ServerPlayer owner,
            Cast cast,
            Vec3 position
    ) {
        ThunderTridentEntity entity = new ThunderTridentEntity(
                level, owner, cast.weaponStack.m_41777_(), true
        );
        entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.getPersistentData().m_128379_("Enhanced", true);
        entity.getPersistentData().m_128362_(
                "fantasyweapons:doria_grand_judgment_cast", cast.castId);
        return entity;
    }

    private static void endVisual(Cast cast, Vec3 position) {
        sendVisual(cast, GrandJudgmentVisualPacket.end(
                cast.castId, position, cast.direction));
    }

    /**
     * Falls back to straight down when m_82556_ of the vector is below 1.0E-8, so a zero vector is
     * never normalised.
     */
    private static Vec3 normalize(Vec3 vector) {
        return vector.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, -1.0D, 0.0D) : vector.m_82541_();
    }

    /**
     * Mutable state of one cast; its position is never stored but always derived as origin plus
     * direction times travelDistance.
     */
    private static final class Cast {
        private final UUID castId;
        private final TridentCastScope scope;
        private final ResourceKey<Level> dimension;
        private final ItemStack weaponStack;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 targetHint;
        private final double maxTravelDistance;
        /**
         * Ticks counted toward MAX_LIFETIME; it is decremented again on terrain-wait ticks.
         */
        private int age;
        /**
         * Waiting ticks on the current step; non-zero means viewers were told the cast is holding.
         */
        private int stepWait;
        /**
         * Waiting ticks summed over the whole cast, compared against WAIT_PER_CAST_TICKS.
         */
        private int waitedForTerrain;
        private double travelDistance;
        private final GrandJudgmentFlightChunks chunks;
        private final AABB visualBounds;
        /**
         * Identity set: players are compared by reference, so a new ServerPlayer object for the
         * same player counts as a new viewer.
         */
        private final Set<ServerPlayer> viewers =
                Collections.newSetFromMap(new IdentityHashMap<>());

        private Cast(UUID castId,
                     TridentCastScope scope,
                     ResourceKey<Level> dimension,
                     ItemStack weaponStack,
                     Vec3 origin,
                     Vec3 direction,
                     Vec3 targetHint,
                     double maxTravelDistance,
                     GrandJudgmentFlightChunks chunks) {
            this.castId = castId;
            this.scope = scope;
            this.dimension = dimension;
            this.weaponStack = weaponStack;
            this.origin = origin;
            this.direction = direction;
            this.targetHint = targetHint;
            this.maxTravelDistance = maxTravelDistance;
            this.chunks = chunks;
            // visualBounds covers the path from origin to its end point together with targetHint,
            // flattened to y -1 to 1 and grown by VISUAL_REACH on X and Z; it stays fixed for the
            // cast's life.
            Vec3 end = origin.m_82549_(direction.m_82490_(maxTravelDistance));
            AABB axis = new AABB(origin, end).m_82367_(
                    new AABB(targetHint, targetHint));
            visualBounds = new AABB(
                    axis.f_82288_, -1.0D, axis.f_82290_,
                    axis.f_82291_, 1.0D, axis.f_82293_
            ).m_82377_(VISUAL_REACH, 0.0D, VISUAL_REACH);
        }

        /**
         * During windup the phase is the tick age; afterwards it is WINDUP_TICKS plus completed
         * flight steps, for example travelDistance 36 gives 82, and it does not advance while
         * waiting.
         */
        private float visualPhase() {
            return age < WINDUP_TICKS
                    ? age : (float) (WINDUP_TICKS + travelDistance / FLIGHT_SPEED);
        }

        private Vec3 currentPosition() {
            return origin.m_82549_(direction.m_82490_(travelDistance));
        }
    }
}

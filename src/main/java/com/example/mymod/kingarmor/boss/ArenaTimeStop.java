package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Time stops in the arenas.
 *
 * <p>A stop is either a knight's, lasting while the knight keeps casting, or a god's timed hold
 * around a centre. Living things and projectiles within reach are frozen; a god's hold freezes
 * either every side or only the side it names.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaTimeStop {
    /** Reach of a stop around its centre. */
    public static final double REACH = 110.0D;

    /** Side of a god's hold that freezes every side. */
    public static final int ALL = -1;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Knights currently stopping time, by UUID, with the level they stop it in. */
    private static final Map<UUID, ServerLevel> STOPPERS = new HashMap<>();

    /** A god's hold: its level, its centre, the side it freezes and the game time it ends. */
    private record Reach(ServerLevel level, Vec3 centre, int side, long until) {}
    private static final List<Reach> REACHES = new ArrayList<>();

    /** Every living thing held by the latest stop, and where it was standing. */
    private static final Map<UUID, Vec3> FROZEN = new HashMap<>();
    /**
     * Total health of the bodies in FROZEN when they were caught; it is only logged.
     */
    private static float healthAtFrost;

    /** A frozen projectile: where it was caught, its motion and whether it had gravity. */
    private record Suspended(Vec3 at, Vec3 motion, boolean noGravity) {}
    private static final Map<UUID, Suspended> FROZEN_SHOTS = new HashMap<>();

    private ArenaTimeStop() {}

    /** A knight's time stop, held for real. */
    public static boolean stopping(Entity entity) {
        return entity instanceof ArenaKnightEntity knight
                && knight.m_6084_() && knight.phase() == ArenaKnightEntity.Phase.DEPARTING
                && knight.move() == KnightMove.INVOKE;
    }

    /**
     * The caster is registered before capturing because remember() filters with frozen(), which
     * holds nothing while no stop is registered.
     */
    static void begin(ServerLevel level, ArenaKnightEntity caster) {
        STOPPERS.put(caster.m_20148_(), level);
        remember(level, caster.m_20182_());
        LOGGER.info("ARENA TIME STOP by {}: {} held, health {}",
                caster.m_19879_(), FROZEN.size(), String.format("%.1f", healthAtFrost));
    }

    /**
     * The hold ends at the end of the first server tick whose game time reaches now plus ticks.
     * For example, started at 1000 with 60 ticks, it ends at 1060. Zero or negative ticks end it
     * on the next check.
     */
    static void hold(ServerLevel level, Vec3 centre, int side, int ticks) {
        REACHES.add(new Reach(level, centre, side, level.m_46467_() + ticks));
        remember(level, centre);
        LOGGER.info("ARENA TIME STOP by a god, side {} for {} ticks: {} held",
                side, ticks, FROZEN.size());
    }

    /**
     * Replaces the record of any earlier stop, so FROZEN and healthAtFrost only ever describe the
     * latest one.
     */
    private static void remember(ServerLevel level, Vec3 centre) {
        FROZEN.clear();
        healthAtFrost = 0.0F;
        // Searches a box reaching REACH on both horizontal axes and 64 up and down. It keeps only
        // what frozen() accepts, so players are never recorded.
        for (LivingEntity body : level.m_6443_(LivingEntity.class,
                new AABB(centre, centre).m_82377_(REACH, 64.0D, REACH),
                ArenaTimeStop::frozen)) {
            FROZEN.put(body.m_20148_(), body.m_20182_());
            healthAtFrost += body.m_21223_();
        }
    }

    /** Is a knight stopping time, or a god holding every side, anywhere? */
    public static boolean any() {
        // Holds naming a single side do not count here.
        if (!STOPPERS.isEmpty()) {
            return true;
        }
        for (Reach reach : REACHES) {
            if (reach.side == ALL) {
                return true;
            }
        }
        return false;
    }

    /** Is every side held on that level? */
    public static boolean active(Level level) {
        for (ServerLevel held : STOPPERS.values()) {
            if (held == level) {
                return true;
            }
        }
        for (Reach reach : REACHES) {
            if (reach.side == ALL && reach.level == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is this side held there? Either everything on the level is held, or a god's hold names
     * that side.
     */
    public static boolean sideHeld(Level level, int side) {
        if (active(level)) {
            return true;
        }
        for (Reach reach : REACHES) {
            // Negative sides never match here; ALL holds are already covered by active().
            if (reach.level == level && reach.side == side && side >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whose side is this thing on?
     * <ul>
     *   <li>a faction entity in an encounter takes that encounter's arena side;</li>
     *   <li>otherwise the first passenger with a side gives it;</li>
     *   <li>a projectile takes its owner's side;</li>
     *   <li>everything else has no side, -2.</li>
     * </ul>
     */
    static int sideOf(Entity entity) {
        // A negative arena side falls through to the passenger and owner checks.
        if (entity instanceof BossFactionEntity faction && faction.getEncounterId() != null) {
            int side = EmberArena.sideIndex(faction.getEncounterId());
            if (side >= 0) {
                return side;
            }
        }
        for (Entity rider : entity.m_20197_()) {
            int side = sideOf(rider);
            if (side >= 0) {
                return side;
            }
        }
        // The owner must differ from the projectile itself, or the recursion would never end.
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null
                && projectile.m_19749_() != entity) {
            return sideOf(projectile.m_19749_());
        }
        // -2 differs from ALL, so a thing without a side is only held by an every-side hold.
        return -2;
    }

    /**
     * Is this entity held by any stop?
     *
     * <ul>
     *   <li><b>Players are never held.</b></li>
     *   <li><b>Knights are not held by a knight's stop.</b> Anything else within reach of a
     *       stopping knight on its level is.</li>
     *   <li>A god's hold freezes everything within reach of its centre, or only the side it
     *       names.</li>
     * </ul>
     */
    public static boolean frozen(Entity entity) {
        if (entity instanceof Player) {
            return false;
        }
        if (STOPPERS.isEmpty() && REACHES.isEmpty()) {
            return false;
        }
        if (!(entity instanceof ArenaKnightEntity)) {
            for (Map.Entry<UUID, ServerLevel> stopping : STOPPERS.entrySet()) {
                // Only stops on the entity's own level can hold it.
                if (stopping.getValue() != entity.m_9236_()) {
                    continue;
                }
                // A caster the level no longer finds holds nothing.
                Entity caster = stopping.getValue().m_8791_(stopping.getKey());
                // Squared distances avoid a root: REACH 110 gives 12100. A body exactly at REACH
                // is not held by a knight.
                if (caster != null && caster.m_20280_(entity) < REACH * REACH) {
                    return true;
                }
            }
        }
        for (Reach reach : REACHES) {
            if (reach.level != entity.m_9236_()) {
                continue;
            }
            // Here a body exactly at REACH is still held.
            if (entity.m_20182_().m_82557_(reach.centre) > REACH * REACH) {
                continue;
            }
            if (reach.side == ALL || sideOf(entity) == reach.side) {
                return true;
            }
        }
        return false;
    }

    /** Cancels the tick of every frozen living thing on the server. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !frozen(entity)) {
            return;
        }

        // A godforger still gets its motion held while its tick is cancelled.
        if (entity instanceof ArenaGodforgerEntity god) {
            god.holdMotionTick();
        }
        entity.f_19797_--;
        // At highest priority the cancel comes before handlers that skip cancelled events.
        event.setCanceled(true);
    }

    /** Ends finished stops, keeps frozen projectiles pinned and lets go of those no longer frozen. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || STOPPERS.isEmpty() && REACHES.isEmpty() && FROZEN_SHOTS.isEmpty()) {
            return;
        }
        // A caster no longer found gives null, which stopping() rejects, so its stop ends.
        STOPPERS.entrySet().removeIf(entry ->
                !stopping(entry.getValue().m_8791_(entry.getKey())));
        REACHES.removeIf(reach -> reach.level.m_46467_() >= reach.until);

        // With no stop left, give back every held shot and log how far the held bodies moved.
        if (STOPPERS.isEmpty() && REACHES.isEmpty()) {
            // Shots go back before FROZEN is logged and cleared. FROZEN is only refilled by a new
            // begin or hold.
            release();
            if (!FROZEN.isEmpty()) {
                double drift = 0.0D;
                float healthThaw = 0.0F;
                // Each held UUID is sought in every level. Bodies found nowhere add nothing to
                // drift or healthThaw.
                for (ServerLevel level : event.getServer().m_129785_()) {
                    for (Map.Entry<UUID, Vec3> body : FROZEN.entrySet()) {
                        Entity entity = level.m_8791_(body.getKey());
                        if (entity != null) {
                            drift = Math.max(drift, entity.m_20182_().m_82554_(body.getValue()));
                        }
                        if (entity instanceof LivingEntity living) {
                            healthThaw += living.m_21223_();
                        }
                    }
                }
                LOGGER.info("ARENA TIME STOP over: {} were held, the most any moved {}, health {} -> {}",
                        FROZEN.size(), String.format("%.2f", drift),
                        String.format("%.1f", healthAtFrost), String.format("%.1f", healthThaw));
                FROZEN.clear();
            }
            return;
        }

        // Every frozen projectile is put back, each tick, where it was first caught.
        List<Vec3> centres = new ArrayList<>();
        List<ServerLevel> sites = new ArrayList<>();
        for (Map.Entry<UUID, ServerLevel> stopping : STOPPERS.entrySet()) {
            Entity caster = stopping.getValue().m_8791_(stopping.getKey());
            // A caster not found adds no site, so its shots are not pinned this tick.
            if (caster == null) {
                continue;
            }
            centres.add(caster.m_20182_());
            sites.add(stopping.getValue());
        }
        for (Reach reach : REACHES) {
            centres.add(reach.centre);
            sites.add(reach.level);
        }
        for (int site = 0; site < centres.size(); site++) {
            AABB reach = new AABB(centres.get(site), centres.get(site)).m_82377_(REACH, 64.0D, REACH);
            for (Projectile shot : sites.get(site).m_6443_(Projectile.class, reach,
                    ArenaTimeStop::frozen)) {
                // The first capture wins. Later ticks see zero motion and no gravity, and must not
                // overwrite what is given back; overlapping stops reuse the same entry.
                Suspended held = FROZEN_SHOTS.computeIfAbsent(shot.m_20148_(),
                        id -> new Suspended(shot.m_20182_(), shot.m_20184_(), shot.m_20068_()));
                shot.m_146884_(held.at);
                shot.m_20256_(Vec3.f_82478_);
                shot.m_20242_(true);
                shot.f_19864_ = true;
            }
        }
        if (FROZEN_SHOTS.isEmpty()) {
            return;
        }

        for (ServerLevel level : event.getServer().m_129785_()) {
            Iterator<Map.Entry<UUID, Suspended>> pending = FROZEN_SHOTS.entrySet().iterator();
            while (pending.hasNext()) {
                Map.Entry<UUID, Suspended> entry = pending.next();
                Entity entity = level.m_8791_(entry.getKey());
                // Shots still frozen stay pinned. One not found in this level is tried in the
                // next, and one found nowhere keeps its entry.
                if (entity == null || frozen(entity)) {
                    continue;
                }
                entity.m_20256_(entry.getValue().motion);
                entity.m_20242_(entry.getValue().noGravity);
                entity.f_19864_ = true;
                pending.remove();
            }
        }
    }

    /** Gives every held projectile back its motion and gravity, then forgets them all. */
    private static void release() {
        if (FROZEN_SHOTS.isEmpty()) {
            return;
        }
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
            Iterator<Map.Entry<UUID, Suspended>> pending = FROZEN_SHOTS.entrySet().iterator();
            while (pending.hasNext()) {
                Map.Entry<UUID, Suspended> entry = pending.next();
                Entity entity = level.m_8791_(entry.getKey());
                if (entity == null) {
                    continue;
                }
                entity.m_20256_(entry.getValue().motion);
                entity.m_20242_(entry.getValue().noGravity);
                entity.f_19864_ = true;
                pending.remove();
            }
        }
        // Entries whose shot was found in no level are dropped without being restored.
        FROZEN_SHOTS.clear();
    }

    /** Drops every god's hold. */
    static void clearHolds() {
        // Stoppers and shots are untouched. If no knight is stopping, shots go back at the end of
        // the next server tick.
        REACHES.clear();
    }
}

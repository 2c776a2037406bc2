package com.example.mymod.dragontongue;

import com.example.mymod.dragontongue.remains.DragonRemains;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where things were — kept close enough, and long enough, to act on.
 *
 * <p>Players who hold the tongue (or are full of remains) and know RETURN leave a
 * trail, and so does every living thing within {@link #NEAR} of them. A point is
 * kept every {@link #EVERY} ticks for up to {@link #KEPT} ticks.
 *
 * <p>Memory is server-side: a handful of points per trail, pruned as they age, and
 * nothing once a trail has aged out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonTrails {
    private DragonTrails() {}

    /** How far back, in ticks, a trail is remembered. */
    public static final int KEPT = 200;

    /** A point every so many ticks — a coarse trail costs less and is all "where" needs. */
    public static final int EVERY = 4;

    /** How close a body must be to a player to have its trail kept. */
    public static final double NEAR = 20.0;

    /**
     * One remembered position, stamped with the level's game time.
     */
    private record Step(long tick, Vec3 at) {}

    private static final class Trail {
        final ResourceKey<Level> dimension;
        final ArrayDeque<Step> steps = new ArrayDeque<>();
        /**
         * Game time of the last step added. It keeps a body near two players in the same tick from
         * being recorded twice.
         */
        long added;

        Trail(ResourceKey<Level> dimension) { this.dimension = dimension; }
    }

    /**
     * Keyed by entity id. A trail lives here until the prune in tick() drops it.
     */
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    private static void keep(Entity who, long now) {
        Trail trail = TRAILS.get(who.m_20148_());
        // A change of dimension starts a fresh trail, so positions from two dimensions are never
        // mixed.
        if (trail == null || trail.dimension != who.m_9236_().m_46472_()) {
            trail = new Trail(who.m_9236_().m_46472_());
            TRAILS.put(who.m_20148_(), trail);
        }
        if (trail.added != now) {
            trail.added = now;
            trail.steps.addLast(new Step(now, who.m_20182_()));
            // Steps are added oldest-first, so trimming from the front drops every step older than
            // KEPT. With EVERY = 4, that leaves about 51 points.
            while (!trail.steps.isEmpty() && now - trail.steps.peekFirst().tick > KEPT) {
                trail.steps.pollFirst();
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only every fourth server tick, at the end of the tick, does any work.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % EVERY != 0) return;
        boolean any = false;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Only a player holding the tongue, or full of remains, keeps trails.
            if (!DragonCasting.holding(player) && !DragonRemains.full(player)) continue;
            if (player.m_5833_() || !player.m_6084_()) continue;
            // The word RETURN has to be known before anything is followed.
            if ((DragonSeriesWatch.known(player) & (1L << DragonWord.RETURN.ordinal())) == 0) continue;
            any = true;
            long now = player.m_9236_().m_46467_();
            keep(player, now);
            // A box grown by NEAR on each side, so a body up to 20 blocks off on every axis is
            // caught.
            List<LivingEntity> near = player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(NEAR),
                    e -> e != player && e.m_6084_() && !e.m_5833_());
            for (LivingEntity entity : near) keep(entity, now);
        }
        // With no qualifying players, pruning still runs every 100 ticks. 100 is a multiple of
        // EVERY, so those ticks also get past the first check.
        if (TRAILS.isEmpty() || (!any && event.getServer().m_129921_() % 100 != 0)) return;
        // Prune: a trail that has not been fed within KEPT ticks is dropped whole.
        long now = event.getServer().m_129783_().m_46467_();
        Iterator<Trail> it = TRAILS.values().iterator();
        while (it.hasNext()) {
            Trail trail = it.next();
            // Every trail is judged against this one level's clock. A trail stamped later than
            // that clock is dropped as well.
            if (now - trail.added > KEPT || now < trail.added) it.remove();
        }
    }

    /**
     * Where this entity was at least {@code ticks} ago. If the trail is shorter than
     * that, the oldest remembered place, as long as it is at least 20 ticks old;
     * otherwise null.
     */
    @Nullable
    public static Vec3 ago(Entity who, int ticks) {
        Trail trail = TRAILS.get(who.m_20148_());
        if (trail == null || trail.dimension != who.m_9236_().m_46472_() || trail.steps.isEmpty()) return null;
        long now = who.m_9236_().m_46467_();
        Vec3 found = null;
        // The loop walks from oldest to newest and keeps the last step old enough. Example: steps
        // 0, 4, 8, 12… ticks ago and ticks = 10 gives the step 12 ticks ago.
        for (Step step : trail.steps) {
            if (now - step.tick >= ticks) found = step.at;
            else break;
        }
        // Too short a memory settles for the oldest — but only a trail with some
        // depth, not the instant something was first seen.
        if (found != null) return found;
        // The steps are not empty here, so peekFirst() returns a step.
        Step oldest = trail.steps.peekFirst();
        return (now - oldest.tick) >= 20 ? oldest.at : null;
    }

    /** Clears the remembered steps of this entity's trail. */
    static void begin(Entity who) {
        Trail trail = TRAILS.get(who.m_20148_());
        // Only the steps go. The dimension and the added stamp stay, so nothing is recorded again
        // in the same tick.
        if (trail != null) trail.steps.clear();
    }
}

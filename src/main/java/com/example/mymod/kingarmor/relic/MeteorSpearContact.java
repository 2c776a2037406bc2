/*
 * Sweeps a moving point from start to end over duration ticks and reports the first living entity
 * it meets. Each tick call advances from the previous position to the one at the given age and
 * stops the segment at any block. It keeps the closest entity that passes the filters and both
 * DoriaSanctuaryRules checks. The sweep finishes on an entity hit, a block hit or the final age.
 * Callers pass rising ages and read target() afterwards.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MeteorSpearContact {
    private final Vec3 start;
    private final Vec3 end;
    private final int duration;
    private final boolean allowPlayers;
    private Vec3 previous;
    /**
     * Overwritten on every unfinished tick, so it is null after a sweep that met no one.
     */
    private LivingEntity hit;
    private boolean finished;

    public MeteorSpearContact(Vec3 start, Vec3 end, int duration) {
        this(start, end, duration, false);
    }

    public MeteorSpearContact(Vec3 start, Vec3 end, int duration, boolean allowPlayers) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        previous = start;
        this.allowPlayers = allowPlayers;
    }

    public void tick(ServerLevel level, LivingEntity owner, int age,
            Predicate<LivingEntity> victimFilter) {
        // An age of 0 or below does nothing, so the first sweep happens at age 1.
        if (finished || age <= 0) {
            return;
        }
        // Age 5 of 10 gives 0.5 raised to 1.25, about 0.42, so the point lags behind linear motion
        // early on.
        Vec3 current = start.m_165921_(end, flightProgress(age, duration));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                previous,
                current,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        boolean hitBlock = blockHit.m_6662_() == HitResult.Type.BLOCK;
        Vec3 segmentEnd = hitBlock ? blockHit.m_82450_() : current;
        LivingEntity nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // The 1.0e-7 inflation keeps a segment lying along an axis from giving a box with zero
        // thickness.
        AABB sweptBounds = new AABB(previous, segmentEnd).m_82400_(1.0e-7);
        for (LivingEntity candidate : level.m_6443_(
                LivingEntity.class,
                sweptBounds,
                entity -> entity != owner
                        && (allowPlayers || !(entity instanceof Player))
                        && entity.m_6084_()
                        && victimFilter.test(entity))) {
            Vec3 point = contactPoint(candidate.m_20191_(), previous, segmentEnd);
            if (point == null) {
                continue;
            }
            double distance = previous.m_82557_(point);
            // When a block was hit, candidates met at or past the block's point are dropped.
            if (hitBlock && distance >= previous.m_82557_(segmentEnd)) {
                continue;
            }
            if (distance >= nearestDistance) {
                continue;
            }
            // Sanctuary checks run last, and only for candidates closer than the best one so far.
            if (!DoriaSanctuaryRules.checkEntities(
                            DoriaSanctuaryRules.responsibleEntity(owner), owner, candidate).allowed()
                    || !DoriaSanctuaryRules.checkEntityFromPosition(
                            DoriaSanctuaryRules.responsibleEntity(owner), level, point, candidate).allowed()) {
                continue;
            }
            nearestDistance = distance;
            nearest = candidate;
        }
        hit = nearest;
        previous = current;
        finished = nearest != null || hitBlock || age >= duration;
    }

    public LivingEntity target() {
        return hit != null && hit.m_6084_() && !hit.m_213877_() ? hit : null;
    }

    public static Vec3 contactPoint(AABB target, Vec3 segmentStart, Vec3 segmentEnd) {
        return target.m_82390_(segmentStart)
                ? segmentStart
                : target.m_82371_(segmentStart, segmentEnd).orElse(null);
    }

    public static double flightProgress(double age, double duration) {
        // Math.max(0.001, duration) avoids dividing by zero; with duration 0, any positive age
        // gives progress 1.
        return Math.pow(
                Math.max(0.0, Math.min(1.0, age / Math.max(0.001, duration))),
                1.25);
    }
}

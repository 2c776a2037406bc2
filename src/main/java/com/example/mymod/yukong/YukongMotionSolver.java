/*
 * Moves an entity's bounding box along a requested movement in evenly spaced samples. Each sampled
 * box is checked against build height, world border, loaded chunks and block collisions, in that
 * order. On a block collision, skimLift is asked for a raise that clears it, and the accepted lift
 * then applies to every later sample and to the returned movement. solve returns either the whole
 * movement or the last sample that passed, plus the lift and the stop reason.
 */
package com.example.mymod.yukong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sampled sweep that stops a rush at the last safe sample before an obstacle,
 * lifting over low obstacles where possible.
 */
public final class YukongMotionSolver {
    /**
     * Taken off the high edges so a box ending exactly on a boundary, say maxX = 16.0, counts as
     * block 15 and chunk 0 rather than block 16 and chunk 1.
     */
    private static final double MAX_EDGE_EPSILON = 1.0e-7;

    private YukongMotionSolver() {}

    public static Result solve(Entity entity, Vec3 movement) {
        Level level = entity.m_9236_();
        int steps = sampleCount(movement);
        AABB bounds = entity.m_20191_();
        Vec3 safe = Vec3.f_82478_;
        double lift = 0.0;
        for (int i = 1; i <= steps; ++i) {
            Vec3 candidate = movement.m_82490_((double) i / steps);
            StopReason reason = validate(level, entity,
                    bounds.m_82383_(candidate.m_82520_(0.0, lift, 0.0)));
            // Only block collisions are retried with a lift; height, border and chunk failures
            // stop the sweep at once.
            if (reason == StopReason.BLOCK_COLLISION) {
                double skimLift = skimLift(level, entity, bounds, safe, candidate, lift);
                if (skimLift >= 0.0) {
                    lift = skimLift;
                    reason = null;
                }
            }
            if (reason != null) {
                // Backs off to the previous passing sample, so a failure on the very first sample
                // returns zero horizontal movement plus any lift.
                return new Result(safe.m_82520_(0.0, lift, 0.0), true, reason, lift);
            }
            safe = candidate;
        }
        return new Result(movement.m_82520_(0.0, lift, 0.0), false, null, lift);
    }

    /**
     * Finds a lift, raised in fixed increments up to the skim maximum, at which
     * the last safe position still fits and the candidate sample clears the
     * obstacle. Returns -1 when no such lift exists.
     */
    private static double skimLift(Level level, Entity entity, AABB bounds, Vec3 safe,
                                   Vec3 candidate, double currentLift) {
        double lift = currentLift;
        // Starting from zero lift, this allows six raises, 0.15 up to 0.90; the 1e-9 slack keeps
        // the last one despite floating-point rounding.
        while (lift + YukongTuning.SKIM_LIFT_INCREMENT <= YukongTuning.SKIM_MAX_LIFT + 1.0e-9) {
            double previous = lift;
            lift += YukongTuning.SKIM_LIFT_INCREMENT;
            // If the last safe position is itself blocked once raised, for example under a
            // ceiling, more lift cannot help.
            if (validate(level, entity, bounds.m_82383_(safe.m_82520_(0.0, lift, 0.0))) != null) {
                return -1.0;
            }
            if (validate(level, entity, bounds.m_82383_(candidate.m_82520_(0.0, lift, 0.0))) == null) {
                double greater = lift;
                double lower = previous;
                // Bisect between the last blocked and the first clear lift.
                for (int i = 0; i < SKIM_REFINE_STEPS; ++i) {
                    double candidateLift = (lower + greater) * 0.5;
                    if (validate(level, entity, bounds.m_82383_(candidate.m_82520_(0.0, candidateLift, 0.0))) == null) {
                        greater = candidateLift;
                    } else {
                        lower = candidateLift;
                    }
                }
                // After four halvings the 0.15 gap shrinks to about 0.0094; greater only ever
                // takes lifts that passed validate, so the returned value is one of them.
                return greater;
            }
        }
        return -1.0;
    }

    private static final int SKIM_REFINE_STEPS = 4;

    /**
     * A zero-length movement still yields one sample; a length of 1.85, for example, gives
     * ceil(1.85 / 0.45) = 5.
     */
    static int sampleCount(Vec3 movement) {
        return Math.max(1, (int) Math.ceil(movement.m_82553_()
                / YukongTuning.COLLISION_SAMPLE_DISTANCE));
    }

    private static StopReason validate(Level level, Entity entity, AABB target) {
        // Height is checked first, so a box that is both too high and outside the border reports
        // BUILD_HEIGHT.
        if (target.f_82289_ < level.m_141937_() || target.f_82292_ > level.m_151558_()) {
            return StopReason.BUILD_HEIGHT;
        }
        if (!insideWorldBorder(level, target)) return StopReason.WORLD_BORDER;
        if (!areaLoaded(level, target)) return StopReason.UNLOADED_CHUNK;
        if (!level.m_45756_(entity, target)) return StopReason.BLOCK_COLLISION;
        return null;
    }

    private static boolean insideWorldBorder(Level level, AABB bounds) {
        int minX = (int) Math.floor(bounds.f_82288_);
        int maxX = (int) Math.floor(bounds.f_82291_ - MAX_EDGE_EPSILON);
        int minZ = (int) Math.floor(bounds.f_82290_);
        int maxZ = (int) Math.floor(bounds.f_82293_ - MAX_EDGE_EPSILON);
        // The border is tested at the box's four corners at a single height, the floor of its
        // vertical midpoint.
        int y = (int) Math.floor((bounds.f_82289_ + bounds.f_82292_) * 0.5);
        return level.m_6857_().m_61937_(new BlockPos(minX, y, minZ))
                && level.m_6857_().m_61937_(new BlockPos(minX, y, maxZ))
                && level.m_6857_().m_61937_(new BlockPos(maxX, y, minZ))
                && level.m_6857_().m_61937_(new BlockPos(maxX, y, maxZ));
    }

    private static boolean areaLoaded(Level level, AABB bounds) {
        // Flooring before the shift keeps negative coordinates right: x = -0.5 floors to -1, and
        // -1 >> 4 is chunk -1.
        int minChunkX = (int) Math.floor(bounds.f_82288_) >> 4;
        int maxChunkX = (int) Math.floor(bounds.f_82291_ - MAX_EDGE_EPSILON) >> 4;
        int minChunkZ = (int) Math.floor(bounds.f_82290_) >> 4;
        int maxChunkZ = (int) Math.floor(bounds.f_82293_ - MAX_EDGE_EPSILON) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    public enum StopReason {
        BLOCK_COLLISION,
        WORLD_BORDER,
        UNLOADED_CHUNK,
        BUILD_HEIGHT
    }

    /**
     * safeMovement already includes lift; lift is also reported on its own.
     */
    public record Result(Vec3 safeMovement, boolean stopped, StopReason reason, double lift) {}
}

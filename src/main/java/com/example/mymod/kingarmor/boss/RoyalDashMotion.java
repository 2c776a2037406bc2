package com.example.mymod.kingarmor.boss;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Dash displacement helpers. */
public final class RoyalDashMotion {
    private RoyalDashMotion() {}
    /** Returns the smoothstep-displaced point along the dash. */
    static Vec3 position(Vec3 start, Vec3 committed, double linearProgress) {
        // smooth clamps the progress to 0..1, so the point stays on the segment from start to
        // committed.
        return start.m_165921_(committed, RoyalDuelMove.smooth(linearProgress));
    }

    /** Samples the path in 0.35-block steps; fails if any point fails the predicate or the path is over 64 blocks long. */
    public static boolean clear(Vec3 start, Vec3 destination, Predicate<Vec3> clear) {
        double distance = start.m_82554_(destination); if (!Double.isFinite(distance) || distance > 64.0) return false;
        // There is at least one step, so both ends are tested even for equal points. E.g. 1 block
        // gives ceil(2.857) = 3 steps and four samples.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.35));
        for (int i = 0; i <= steps; i++) if (!clear.test(start.m_165921_(destination, i / (double) steps))) return false;
        return true;
    }
}

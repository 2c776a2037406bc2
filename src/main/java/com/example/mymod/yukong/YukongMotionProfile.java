package com.example.mymod.yukong;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Deterministic movement model for one Yukong stride. */
public final class YukongMotionProfile {
    private YukongMotionProfile() {}

    public static Vec3 stepVelocity(int stride, int stepTick, float yaw) {
        return stepVelocity(stride, stepTick, yaw, 0);
    }

    public static Vec3 stepVelocity(int stride, int stepTick, float yaw, int attunementLevel) {
        // Each tick's velocity is the difference of two cumulative curves, so the ticks sum
        // exactly. Once the duration reaches importanceEnd, horizontal travel totals exactly
        // distance and vertical totals zero.
        int duration = YukongAttunements.duration(attunementLevel);
        // Out-of-range ticks reuse the first or last tick instead of extrapolating.
        int tick = Mth.m_14045_(stepTick, 0, duration - 1);
        double distance = YukongAttunements.distance(attunementLevel);
        double importanceEnd = distance / YukongAttunements.speed(attunementLevel);
        // Phases are capped at 1, so ticks past importanceEnd move nothing. With importanceEnd 10,
        // tick 3 covers phase 0.3 to 0.4.
        double start = Math.min(1.0, tick / importanceEnd);
        double end = Math.min(1.0, (tick + 1) / importanceEnd);
        double horizontal = distance * (travel(end) - travel(start));
        double vertical = stepHeight(end) - stepHeight(start);
        Vec3 out = forward(yaw);
        return new Vec3(out.f_82479_ * horizontal, vertical, out.f_82481_ * horizontal);
    }

    /** Normalised cumulative progress used to integrate horizontal travel. */
    public static double travel(double phase) {
        double t = Mth.m_14008_(phase, 0.0, 1.0);
        // travel(0) is 0 and travel(1) is 1; the slope falls from 1.16 to 0.84.
        return (1.0 + YukongTuning.STRIDE_SURGE) * t - YukongTuning.STRIDE_SURGE * t * t;
    }

    /**
     * Linear speed multiplier matching the slope of {@link #travel(double)}:
     * faster at departure, slower at arrival, averaging one over the stride.
     */
    public static double speedFactor(double phase) {
        double t = Mth.m_14008_(phase, 0.0, 1.0);
        // travel uses the same STRIDE_SURGE, so the slopes match. At phase 0.25 this gives 1.08.
        return 1.0 + YukongTuning.STRIDE_SURGE * (1.0 - 2.0 * t);
    }

    /** C1 arch: zero at ground, apex at {@link YukongTuning#STEP_ARC_APEX}, zero at ground. */
    public static double stepHeight(double phase) {
        double t = Mth.m_14008_(phase, 0.0, 1.0);
        double apex = YukongTuning.STEP_ARC_APEX;
        // Before the apex the sine argument runs 0 to 0.5, after it 0.5 to 1, so height peaks at
        // STEP_ARC_HEIGHT exactly at the apex. At phase 0.19 the argument is 0.25, giving about
        // 1.06.
        double localFraction = t < apex
                ? 0.5 * t / apex
                : 0.5 + 0.5 * (t - apex) / (1.0 - apex);
        return YukongTuning.STEP_ARC_HEIGHT
                * Math.sin(Math.PI * localFraction);
    }

    /** Normalised slope direction of {@link #stepHeight(double)}. */
    public static double verticalTendency(double phase) {
        double t = Mth.m_14008_(phase, 0.0, 1.0);
        double apex = YukongTuning.STEP_ARC_APEX;
        // Runs from 1 at phase 0 to 0 at the apex, then down to -1 at phase 1, continuous at the
        // apex.
        return t < apex
                ? Math.cos(Math.PI * 0.5 * t / apex)
                : -Math.sin(Math.PI * 0.5 * (t - apex) / (1.0 - apex));
    }

    public static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        // Yaw 0 points along +Z, yaw 90 along -X.
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /** Summed displacement from {@code fromStep} to the end of the stride. */
    public static Vec3 remainingDisplacement(int stride, int fromStep, float yaw,
                                             int attunementLevel) {
        Vec3 total = Vec3.f_82478_;
        // Negative starts count from zero; a start at or past the duration returns the zero
        // vector.
        int begin = Math.max(0, fromStep);
        int end = YukongAttunements.duration(attunementLevel);
        for (int step = begin; step < end; ++step) {
            total = total.m_82549_(stepVelocity(stride, step, yaw, attunementLevel));
        }
        return total;
    }

    public static double horizontalDistancePerStep() {
        double distance = 0.0;
        for (int step = 0; step < YukongTuning.STEP_TICKS; ++step) {
            Vec3 velocity = stepVelocity(0, step, 0.0F);
            distance += Math.hypot(velocity.f_82479_, velocity.f_82481_);
        }
        return distance;
    }
}

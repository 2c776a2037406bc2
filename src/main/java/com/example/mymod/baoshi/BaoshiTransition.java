/*
 * Timing constants and the rise curve for transitions. `age` turns a countdown into elapsed ticks
 * clamped to 0..60, `lift` gives the eased height, and `riseSpeed` is the per-tick height
 * difference used as vertical velocity.
 */
package com.example.mymod.baoshi;

public final class BaoshiTransition {
    public static final int TICKS = 60;
    public static final int RISE_TICKS = 30;
    public static final int BLOOM_AT = 48;
    public static final double RISE_HEIGHT = 3.2D;
    public static final int FALL_GUARD_TICKS = 200;

    private BaoshiTransition() { }

    /**
     * Example: remaining 60 gives 0, 12 gives 48, and -5 gives 60.
     */
    public static int age(int remaining) {
        return Math.max(0, Math.min(TICKS, TICKS - remaining));
    }

    // Ease-in-out height curve reaching RISE_HEIGHT after RISE_TICKS
    public static double lift(double age) {
        double t = Math.max(0D, Math.min(1D, age / RISE_TICKS));
        return RISE_HEIGHT * (t < 0.5D
                ? 2D * t * t
                : 1D - Math.pow(-2D * t + 2D, 2D) / 2D);
    }

    public static double riseSpeed(int age) {
        return lift(age + 1D) - lift(age);
    }
}

package com.example.mymod.kingarmor.relic;

/**
 * Shared animation timing for Spirit Fox's arrow ambush.
 *
 * <p>The ambush waits {@link #WAIT_TICKS} ticks before the strike and another
 * {@link #IMPACT_TICKS} ticks before the impact; these helpers map an age in
 * ticks onto that timeline.
 */
public final class SpiritFoxAmbushTiming {
    public static final int WAIT_TICKS = 6;
    public static final int IMPACT_TICKS = 6;
    public static final int DURATION_TICKS = WAIT_TICKS + IMPACT_TICKS;

    private SpiritFoxAmbushTiming() {}

    /** Smoothstep of the value clamped to [0, 1]. */
    public static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Eased progress through the waiting phase, starting at age 1.2. */
    public static double approach(double signedAge) {
        // t reaches 1 at age 6.0, the end of WAIT_TICKS. For example, age 3.6 gives t of 0.5 and a
        // result of 0.375.
        double t = Math.max(0.0, Math.min(1.0, (signedAge - 1.2) / 4.8));
        return t * t * (2.0 - t);
    }

    /** Progress after the wait, slowing down towards the end of the impact phase. */
    public static double followThrough(double signedAge) {
        double age = Math.max(0.0, Math.min(6.0, signedAge - WAIT_TICKS));
        // At the clamp, age 6 gives (6 - 1.98) / 4.8, about 0.84.
        return (age - 0.055 * age * age) / 4.8;
    }

    public static double fade(double age) {
        if (!Double.isFinite(age) || age <= 0.0 || age >= DURATION_TICKS) {
            return 0.0;
        }
        double enter = smooth(age / 1.1);
        // The fade-in is complete by age 1.1. The fade-out starts at age 7 and ends at 12, which
        // matches DURATION_TICKS.
        double leave = smooth((age - 7.0) / 5.0);
        return enter * (1.0 - leave);
    }
}

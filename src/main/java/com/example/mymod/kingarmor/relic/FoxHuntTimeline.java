package com.example.mymod.kingarmor.relic;

/**
 * Fox's Hunt timing, in ticks.
 */
public final class FoxHuntTimeline {
    private FoxHuntTimeline() {}

    public static final int VAULT = 12;
    public static final int VOLLEY = 48;
    public static final int LOCK = 42;
    public static final int VANISH = 54;
    public static final int FIRST_DASH = 59;
    public static final int HOME_LEAP = 7;
    public static final int ZANSHIN = 9;
    public static final double VAULT_HEIGHT = 2.2;

    private static final int[] GAPS = {5, 4, 4, 3, 3}; // between consecutive dashes

    /** Ticks between dash i and i+1; the index is clamped to the table. */
    public static int gap(int i) {
        // Indices past the end reuse the last gap of 3, and negative indices use the first gap of
        // 5.
        return GAPS[Math.max(0, Math.min(i, GAPS.length - 1))];
    }

    /** Dash duration: the gap minus one tick, at least two ticks. */
    public static int dashTicks(int nextIndex) {
        // A gap of 5 gives 4 ticks and a gap of 3 gives 2.
        return Math.max(2, gap(nextIndex) - 1);
    }

    /** Tick within a dash at which the given fraction of the path is passed (cube-root ease). */
    public static int passDelay(double fraction, int dashTicks) {
        // Early fractions are passed quickly. Halfway along a 4-tick dash is round(4 × (1 - ∛0.5))
        // = round(0.83) = tick 1.
        return (int) Math.round(dashTicks
                * (1.0 - Math.cbrt(1.0 - Math.max(0.0, Math.min(1.0, fraction)))));
    }

    /** Half-sine arc peaking at VAULT_HEIGHT. */
    public static double vaultHeight(double age) {
        double tri = Math.sin(Math.max(0.0, Math.min(1.0, age)) * Math.PI);
        return VAULT_HEIGHT * tri;
    }

    /** Ticks from start through the last dash, the home leap and the zanshin. */
    public static int burstTick(int locks) {
        // With 3 locks: 59 + 5 + 4 = 68, then + 3 + 1 + 7 + 9 = 88. Both 1 lock and 0 locks give
        // 80.
        int t = FIRST_DASH;
        for (int i = 0; i < locks - 1; i++) t += gap(i);
        return t + dashTicks(locks - 1) + 1 + HOME_LEAP + ZANSHIN;
    }
}

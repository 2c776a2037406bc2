/*
 * Holds tuning values for the Golden Rush weapon as constants and static functions that depend
 * only on their arguments, with no state.
 */
package com.example.mymod.GoldenRush;

public final class GoldenRushBalance {
    public static final int MISS_REFUND_TICKS = 180;
    public static final int MOVEMENT_RADIANCE = 3;
    public static final int PURSUIT_KILL_REFUND_TICKS = 20;
    public static final double HYMN_REACH = 4.5D;
    public static final double HYMN_VERTICAL_REACH = 2.0D;

    private GoldenRushBalance() {
    }

    public static float pursuitRange(boolean awakened) {
        return awakened ? 128.0F : 64.0F;
    }

    /** 10 seconds, reduced by 1 second only when both flags are set. */
    public static int pursuitCooldown(boolean awakened, boolean promoted) {
        // Returns 200 ticks, or 180 when both awakened and promoted are set.
        return 200 - ((awakened && promoted) ? PURSUIT_KILL_REFUND_TICKS : 0);
    }

    /**
     * Higher radiance gives a shorter cooldown. For example, radiance 65 gives 4, and anything
     * below 20 gives 8.
     */
    public static int hymnCooldown(int radiance) {
        if (radiance >= 80) return 3;
        if (radiance >= 60) return 4;
        if (radiance >= 40) return 6;
        if (radiance >= 20) return 7;
        return 8;
    }

    /**
     * Maps a cooldown back to a tier from 0 to 4 that matches hymnCooldown's steps, so radiance 65
     * → cooldown 4 → tier 3.
     */
    public static int hymnTier(int cooldown) {
        if (cooldown <= 3) return 4;
        if (cooldown <= 4) return 3;
        if (cooldown <= 6) return 2;
        if (cooldown <= 7) return 1;
        return 0;
    }

    /**
     * Compares squared values so callers can skip a square root. The limit is 4.5² = 20.25.
     */
    public static boolean withinHymnReach(double distanceSq) {
        return distanceSq <= HYMN_REACH * HYMN_REACH;
    }
}

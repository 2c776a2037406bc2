/*
 * Converts a lock's age in ticks into earned arrows: only ages 0 to 200 count, one arrow per scan
 * interval (10 minus the upgrade level, at least 2), capped at eight.
 */
package com.example.mymod.Superlight;

public final class SuperlightLockWindow {
    public static final int MAX_ARROWS = 8;
    private static final long MAX_AGE_TICKS = 200L;
    private static final int RELEASE_GRACE_TICKS = 2;

    private SuperlightLockWindow() {
    }

    public static int scanInterval(int upgradeLevel) {
        return Math.max(2, 10 - Math.max(0, upgradeLevel));
    }

    public static int earnedArrows(long lockAgeTicks, int upgradeLevel) {
        if (!accepts(lockAgeTicks)) {
            return 0;
        }
        int interval = scanInterval(upgradeLevel);
        // Add a small grace (less than one scan interval), then count one arrow per scan, capped.
        long effectiveAge = lockAgeTicks + Math.min(RELEASE_GRACE_TICKS, interval - 1);
        // Example: level 0 gives interval 10 and grace 2, so an age of 38 yields 40 / 10 = 4
        // arrows.
        return (int) Math.min(MAX_ARROWS, effectiveAge / interval);
    }

    public static boolean accepts(long lockAgeTicks) {
        return lockAgeTicks >= 0L && lockAgeTicks <= MAX_AGE_TICKS;
    }
}

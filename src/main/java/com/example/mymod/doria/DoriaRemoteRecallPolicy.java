/*
 * Decides whether a remote recall may begin: attacks stay locked for 60 × 20 = 1200 ticks past
 * armedUntilTick, and an armedUntilTick of zero or less means there is no lock.
 */
package com.example.mymod.doria;

public final class DoriaRemoteRecallPolicy {
    private static final long ATTACK_LOCK_TICKS = 60L * 20L;

    private DoriaRemoteRecallPolicy() { }

    public static int remainingAttackLock(long now, long armedUntilTick) {
        if (armedUntilTick <= 0L) return 0;
        long remaining = armedUntilTick + ATTACK_LOCK_TICKS - now;
        // Example: armedUntilTick 1000 at now 1500 gives 1000 + 1200 − 1500 = 700 ticks left. At
        // now 2300 the result is −100, which is clamped to 0. Large values are capped at
        // Integer.MAX_VALUE before the cast.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    public static boolean canBegin(long now, long armedUntilTick) {
        return remainingAttackLock(now, armedUntilTick) == 0;
    }
}

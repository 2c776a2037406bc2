/*
 * Pure timing and distance checks for the ritual, with every time given in game ticks.
 */
package com.example.mymod.doria;

public final class DoriaRitualPolicy {
    private DoriaRitualPolicy() { }

    public static boolean isComplete(long beginGameTime, long now) {
        // The ritual completes once 200 ticks have passed since it began, and it counts as
        // complete from exactly 200 onward.
        return now - beginGameTime >= 200L;
    }

    public static boolean movedTooFar(double lx, double ly, double lz,
                                      double x, double y, double z) {
        double dx = x - lx;
        double dy = y - ly;
        double dz = z - lz;
        // Squared distances are compared with 1.0, which means moving more than one block.
        // Example: dx = 0.8, dy = 0.8 gives 1.28 > 1, so the player moved too far.
        return dx * dx + dy * dy + dz * dz > 1.0D;
    }

    public static boolean menuExpired(long expiresAt, long now) {
        // The menu is still open at exactly expiresAt and counts as expired only after it.
        return now > expiresAt;
    }

    public static boolean coreHitReady(long lastHitTime, long now) {
        // Core hits must be at least 40 ticks apart.
        return now - lastHitTime >= 40L;
    }
}

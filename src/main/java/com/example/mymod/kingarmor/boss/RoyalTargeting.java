package com.example.mymod.kingarmor.boss;

/**
 * Scores candidate targets for the royal boss and decides when to switch.
 */
final class RoyalTargeting {
    static final int SWARM = 4;

    private RoyalTargeting() {}

    static double score(boolean player, boolean visible, double distance,
            double threat, boolean current) {
        // Proximity falls linearly from 1 at distance 0 to 0 at 80 or beyond, worth up to 5
        // points.
        double proximity = 1.0 - Math.min(80.0, Math.max(0.0, distance)) / 80.0;
        // The threat term is 0.9·√threat capped at 8, so a threat of 16 gives 3.6.
        return proximity * 5.0
                + Math.min(8.0, Math.sqrt(Math.max(0.0, threat)) * 0.9)
                + (player ? 3.0 : 0.0)
                + (visible ? 2.5 : 0.0)
                + (current ? 2.5 : 0.0);
    }

    static double swarmBonus(boolean player, double distance, int nearbyMinions) {
        if (nearbyMinions < SWARM) return 0.0;
        if (!player && distance <= 7.0) {
            // Four minions give 3, and ten or more reach the cap of 6.
            return Math.min(6.0, 3.0 + 0.5 * (nearbyMinions - SWARM));
        }
        if (player && distance > 14.0) {
            return -1.5;
        }
        return 0.0;
    }

    static boolean shouldSwitch(double currentScore, double bestScore) {
        // The 2-point margin keeps close scores from flipping the target back and forth.
        return bestScore > currentScore + 2.0;
    }
}

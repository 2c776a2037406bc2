package com.example.mymod.Divine.colossus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * When and where a colossus wanders on its own at new moon, and how it strolls while there.
 */
public final class ColossusWander {
    /** the moon phase of the new moon */
    public static final int NEW_MOON = 4;
    /** a draw below this means the colossus comes */
    public static final double CHANCE = 0.25;

    /** how long it stays, in ticks: two days */
    public static final long STAY = 24_000 * 2;

    /** points within this distance of a site count toward its score */
    public static final double SEEN_FROM = 2400;
    /** no site is chosen closer than this to any point */
    public static final double CLOSEST = 800;

    /** candidate sites lie between these distances from a point */
    public static final double RING_NEAR = 1000, RING_FAR = 1600;

    public static final double PACE = 0.42;
    public static final double DRIFT_BACK = 2000;

    /** candidate directions per point */
    private static final int ANGLES = 16;

    private ColossusWander() {
    }

    /**
     * Whether the colossus comes on this moon phase, given a random draw.
     */
    public static boolean comes(int moonPhase, double chance) {
        // With a uniform draw in [0, 1), the colossus comes on a quarter of new moons.
        return moonPhase == NEW_MOON && chance < CHANCE;
    }

    public interface Inside {
        boolean at(double x, double z);
    }

    /**
     * Picks a site on a ring around one of the given points that lies inside, keeps its distance
     * from every point and sees the most of them, with a little randomness; null if there is none.
     */
    public static double[] site(List<double[]> hall, Random random, Inside within) {
        List<double[]> candidates = new ArrayList<>();
        for (double[] pocket : hall) {
            // A random start angle per point changes the directions on each call, while keeping
            // them 22.5 degrees apart.
            double from = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < ANGLES; i++) {
                double angle = from + i * Math.PI * 2 / ANGLES;
                // Each direction gets its own distance between 1000 and 1600.
                double reach = RING_NEAR + random.nextDouble() * (RING_FAR - RING_NEAR);
                candidates.add(new double[]{
                        pocket[0] + Math.cos(angle) * reach,
                        pocket[1] + Math.sin(angle) * reach});
            }
        }
        double[] best = null;
        double score = -1;
        for (double[] candidate : candidates) {
            if (!within.at(candidate[0], candidate[1])) continue;
            int others = 0;
            boolean spaceless = false;
            for (double[] ride : hall) {
                double distance = Math.hypot(candidate[0] - ride[0], candidate[1] - ride[1]);
                // Being closer than CLOSEST to any point rules the site out, however many points
                // it sees.
                if (distance < CLOSEST) { spaceless = true; break; }
                if (distance <= SEEN_FROM) others++;
            }
            if (spaceless) continue;
            // The random bonus stays below 0.5, so it only breaks ties: a site that sees more
            // points always wins.
            double chosen = others + random.nextDouble() * 0.5;
            if (chosen > score) { score = chosen; best = candidate; }
        }
        // Null when hall is empty or no candidate passes both checks.
        return best;
    }

    /** The yaw that faces from the first point toward the second. */
    public static double yawTo(double x, double z, double toX, double toZ) {
        // Facing +z gives 0 and facing +x gives -90; e.g. from (0, 0) to (1, 0), atan2(-1, 0) is
        // -90 degrees.
        return Math.toDegrees(Math.atan2(-(toX - x), toZ - z));
    }

    /**
     * Alternates between walking on a drifting heading for 60 to 119 seconds and resting for
     * 30 to 79 seconds.
     */
    public static final class Walk {
        private final Random random;
        private double heading;
        private boolean walking;
        /**
         * MIN_VALUE makes the first tick switch at once. Since walking starts false, that first
         * phase is a walk.
         */
        private long until = Long.MIN_VALUE;

        public Walk(Random random, double heading) {
            this.random = random;
            this.heading = heading;
        }

        public void tick(long songTime) {
            // Nothing changes until the current phase's end time is reached.
            if (songTime < until) return;
            walking = !walking;
            if (walking) {
                // Each new walk turns the heading by a Gaussian amount with a 50 degree spread,
                // then wraps it.
                heading = ColossusRules.wrap(heading + random.nextGaussian() * 50);
                // At 20 ticks a second this is 1200 to 2380 ticks.
                until = songTime + 20L * (60 + random.nextInt(60));
            } else {
                // At 20 ticks a second this is 600 to 1580 ticks.
                until = songTime + 20L * (30 + random.nextInt(50));
            }
        }

        public boolean walking() {
            return walking;
        }

        public double heading() {
            return heading;
        }

        /** Points the walk at the given yaw. */
        public void aim(double yaw) {
            heading = ColossusRules.wrap(yaw);
        }
    }
}

package com.example.mymod.Divine.authority;

import java.util.List;

/** Pure combat rules used by the authority skills. */
public final class AuthorityCombatRules {
    private AuthorityCombatRules() {}
    /** Extra ignition for damage above the threshold: an at-threshold hit adds zero extra ignition. */
    public static double ignition(double threshold, double damage, boolean cap) {
        // A negative threshold counts as 0. With threshold 10 and damage 14, extra is 6; when
        // capped it becomes min(6, 1.12) = 1.12.
        double max = Math.max(0, threshold), extra = Math.max(0, damage - max) * AuthorityTuning.IGNITE_RATIO;
        return cap ? Math.min(extra, Math.max(0, damage) * AuthorityTuning.IGNITE_BOSS_CAP) : extra;
    }

    /** Tie policy: most neighbours within the radius, then nearest, then stable lowest ID. */
    public record Point(int id, double x, double y, double z) {
        public double distanceSquared(Point o) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
    public static Point densest(List<Point> entities, Point player, double radius) {
        return densest(entities, entities, player, radius);
    }
    /**
     * A candidate that is also in neighbors counts itself. Returns null when candidateCenters is
     * empty.
     */
    public static Point densest(List<Point> candidateCenters, List<Point> neighbors, Point player, double radius) {
        Point best = null; int bestSize = -1;
        for (Point candidate : candidateCenters) {
            // Squared distances are compared, so radius is squared here.
            int size = 0; for (Point other : neighbors) if (candidate.distanceSquared(other) <= radius * radius) size++;
            if (best == null || size > bestSize || size == bestSize && (candidate.distanceSquared(player) < best.distanceSquared(player)
                    || candidate.distanceSquared(player) == best.distanceSquared(player) && candidate.id < best.id)) {
                best = candidate; bestSize = size;
            }
        }
        return best;
    }
}

package com.example.mymod.legion.lane;

import com.example.mymod.legion.Point;

import java.util.List;

/**
 * One node of a lane: its zone, how it is captured, its approaches, the
 * places where each side holds and spawns, and its garrison and waves.
 */
public record LaneNode(
        String id,
        Zone zone,
        Capture capture,
        boolean counterable,
        /** The approaches to choose from; each is a list of ways. */
        List<List<LaneNode.Way>> approaches,
        List<Point> hold,
        List<Point> archerHold,
        List<Point> attackHold,
        List<Point> attackerSpawns,
        List<Point> defenderSpawns,
        int melee,
        int archers,
        /** Defender waves this node gives while no champion fights there. */
        int waves,
        List<Point> flankSpawns
) {
    public enum Capture { CONTEST, STORY }

    /** A point on an approach and its spread. */
    public record Way(Point at, double spread) {}

    /** An axis-aligned box, inclusive. */
    public record Zone(double x0, double x1, double y0, double y1, double z0, double z1) {
        public boolean contains(Point p) {
            return contains(p, 0.0);
        }

        /** The box grown by {@code walls} on x and z, and by at most 2 on y. */
        public boolean contains(Point p, double walls) {
            // The y growth is capped: walls of 5 widen x and z by 5 but y only by 2.
            return p.x() >= x0 - walls && p.x() <= x1 + walls
                    && p.y() >= y0 - Math.min(walls, 2) && p.y() <= y1 + Math.min(walls, 2)
                    && p.z() >= z0 - walls && p.z() <= z1 + walls;
        }

        /** Like {@link #contains(Point, double)}, but x grows by one block only. */
        public boolean containsAlong(Point p, double walls) {
            return p.x() >= x0 - 1 && p.x() <= x1 + 1
                    && p.y() >= y0 - Math.min(walls, 2) && p.y() <= y1 + Math.min(walls, 2)
                    && p.z() >= z0 - walls && p.z() <= z1 + walls;
        }

        public Point center() {
            return new Point((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
        }
    }

    /**
     * A standing place taken from the given slots, kept inside the zone's
     * x and z bounds.
     */
    public Point stand(List<Point> slots, int i, double walls) {
        // Indices wrap after twelve rows per slot.
        Point p = slot(slots, Math.floorMod(i, slots.size() * 12), walls);
        // In a zone narrower than 5 on x, lo exceeds hi and clamp returns lo.
        double x = clamp(p.x(), zone.x0() + 2.5, zone.x1() - 2.5);
        double z = clamp(p.z(), zone.z0() + 0.6, zone.z1() - 0.6);
        return new Point(x, p.y(), z);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Slot {@code i % n} in row {@code i / n}: rows go center, left, right,
     *  and every three rows step back by {@code 1.9 * walls}. */
    public static Point slot(List<Point> slots, int i, double walls) {
        int n = slots.size();
        int tier = i / n;
        Point base = slots.get(i % n);
        // Rows cycle center, left (-2.2 on x), right (+2.2 on x).
        int lane = tier % 3 == 1 ? -1 : tier % 3 == 2 ? 1 : 0;
        // With 4 slots, i = 13 is row 3, slot 1: centered on x and pushed back 1.9 * walls on z.
        return base.add(new Point(lane * 2.2, 0, walls * (tier / 3) * 1.9));
    }
}

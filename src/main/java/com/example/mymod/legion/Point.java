/*
 * Immutable three-axis offsets for lane plans, with vector addition, straight-line distance and
 * stepping toward a target.
 */
package com.example.mymod.legion;

/**
 * A position on a lane plan, in blocks relative to the plan's origin.
 */
public record Point(double x, double y, double z) {
    public Point add(Point other) {
        return new Point(x + other.x, y + other.y, z + other.z);
    }

    public double distance(Point other) {
        double dx = other.x - x;
        double dy = other.y - y;
        double dz = other.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The point the given distance from this one on the way to target; target itself if they meet. */
    public Point towards(Point target, double distance) {
        double length = distance(target);
        if (length <= 1.0E-9) {
            return target;
        }
        // t is not clamped: a distance past the target overshoots it, and a negative distance
        // moves away. From the origin toward (10, 0, 0), a distance of 4 gives (4, 0, 0).
        double t = distance / length;
        return new Point(x + (target.x - x) * t, y + (target.y - y) * t, z + (target.z - z) * t);
    }
}

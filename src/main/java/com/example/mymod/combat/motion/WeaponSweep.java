/*
 * Decides whether a weapon moving between two path samples touches a box grown on every side by a
 * radius, using separating-axis tests. When both samples have edge points it tests the convex hull
 * of all eight points. Otherwise it splits the surface swept by the root-to-tip line into two
 * triangles and tests each one. The radius is added to every half-extent, so the grown box keeps
 * square corners.
 */
package com.example.mymod.combat.motion;

/** Separating-axis tests of a swept weapon path against a box grown by a margin. */
public final class WeaponSweep {
    private WeaponSweep() {}

    public record Box(WeaponPath.Point min, WeaponPath.Point max) {}

    private static final WeaponPath.Point[] AXES = {
            new WeaponPath.Point(1.0, 0.0, 0.0),
            new WeaponPath.Point(0.0, 1.0, 0.0),
            new WeaponPath.Point(0.0, 0.0, 1.0)
    };

    public static boolean intersects(
            WeaponPath.Sample first,
            WeaponPath.Sample second,
            Box box,
            double radius
    ) {
        // Both samples need edge points; if either lacks them, the root-tip quad is used.
        if (first.edgeRoot() != null && second.edgeRoot() != null) {
            return hull(new WeaponPath.Point[] {
                    first.root(), first.tip(), first.edgeRoot(), first.edgeTip(),
                    second.root(), second.tip(), second.edgeRoot(), second.edgeTip()
            }, box, radius);
        }
        // Splits the quad of first root, first tip, second tip and second root along the diagonal
        // from first root to second tip.
        return triangle(first.root(), first.tip(), second.tip(), box, radius)
                || triangle(first.root(), second.tip(), second.root(), box, radius);
    }

    private static boolean hull(
            WeaponPath.Point[] points,
            Box box,
            double radius
    ) {
        // Moves the points into the box's frame, so the box sits at the origin and projects onto
        // any axis as a symmetric interval.
        WeaponPath.Point center = box.min.add(box.max).mul(0.5);
        WeaponPath.Point extents = box.max.sub(box.min)
                .mul(0.5)
                .add(new WeaponPath.Point(radius, radius, radius));
        // Overwrites the array passed in, which intersects builds fresh for each call.
        for (int i = 0; i < points.length; i++) points[i] = points[i].sub(center);
        for (WeaponPath.Point axis : AXES) {
            if (separated(points, extents, axis)) return false;
        }
        // Candidate axes are every point-pair edge crossed with the box axes, plus every triangle
        // normal among the points; eight points give 28 pairs and 56 triples. A zero-length cross
        // product never separates, because every projection and the box radius become 0.
        for (int i = 0; i < points.length; i++) {
            for (int j = i + 1; j < points.length; j++) {
                WeaponPath.Point edge = points[j].sub(points[i]);
                for (WeaponPath.Point axis : AXES) {
                    if (separated(points, extents, edge.cross(axis))) return false;
                }
                for (int k = j + 1; k < points.length; k++) {
                    WeaponPath.Point normal = edge.cross(points[k].sub(points[i]));
                    if (separated(points, extents, normal)) return false;
                }
            }
        }
        return true;
    }

    private static boolean separated(
            WeaponPath.Point[] points,
            WeaponPath.Point extents,
            WeaponPath.Point axis
    ) {
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        for (WeaponPath.Point point : points) {
            double projection = point.dot(axis);
            minimum = Math.min(minimum, projection);
            maximum = Math.max(maximum, projection);
        }
        // This is the box's projected half-length on the axis. The axis needs no normalising,
        // because the point projections scale with it equally.
        double radius = Math.abs(axis.x()) * extents.x()
                + Math.abs(axis.y()) * extents.y()
                + Math.abs(axis.z()) * extents.z();
        // The shapes are separated only if every point lies beyond one side of the box interval by
        // more than the tolerance, so touching counts as a hit.
        return minimum > radius + 1.0e-10 || maximum < -radius - 1.0e-10;
    }

    private static boolean triangle(
            WeaponPath.Point rawA,
            WeaponPath.Point rawB,
            WeaponPath.Point rawC,
            Box box,
            double radius
    ) {
        WeaponPath.Point center = box.min.add(box.max).mul(0.5);
        WeaponPath.Point extents = box.max.sub(box.min)
                .mul(0.5)
                .add(new WeaponPath.Point(radius, radius, radius));
        WeaponPath.Point a = rawA.sub(center);
        WeaponPath.Point b = rawB.sub(center);
        WeaponPath.Point c = rawC.sub(center);
        WeaponPath.Point[] edges = {b.sub(a), c.sub(b), a.sub(c)};
        // Tests thirteen axes: the three box normals, the triangle's normal and the nine
        // edge-by-axis cross products.
        for (WeaponPath.Point axis : AXES) if (separated(a, b, c, extents, axis)) return false;
        if (separated(a, b, c, extents, edges[0].cross(edges[1]))) return false;
        for (WeaponPath.Point edge : edges) {
            for (WeaponPath.Point axis : AXES) {
                if (separated(a, b, c, extents, edge.cross(axis))) return false;
            }
        }
        return true;
    }

    private static boolean separated(
            WeaponPath.Point a,
            WeaponPath.Point b,
            WeaponPath.Point c,
            WeaponPath.Point extents,
            WeaponPath.Point axis
    ) {
        double p0 = a.dot(axis);
        double p1 = b.dot(axis);
        double p2 = c.dot(axis);
        double radius = Math.abs(axis.x()) * extents.x()
                + Math.abs(axis.y()) * extents.y()
                + Math.abs(axis.z()) * extents.z();
        return Math.min(p0, Math.min(p1, p2)) > radius + 1.0e-10
                || Math.max(p0, Math.max(p1, p2)) < -radius - 1.0e-10;
    }
}

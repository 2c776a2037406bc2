/*
 * Builds the spirit-fox avatar as coloured triangles in local space and hands each one to a
 * caller-supplied Sink, with no rendering state of its own. emit reads the fade and leap values
 * for a given age from SpiritFoxAmbushTiming, then emits the body, head, ears, whiskers, legs and
 * tail, each through the quad and triangle helpers. Age drives the tail sway directly, and the
 * leap value drives the leg swing.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.relic.SpiritFoxAmbushTiming;

/**
 * Pure triangle geometry for the client-only spirit-fox avatar.
 *
 * <p>The surface is given in local space with +Y up and the head toward +X:
 * two elongated ellipsoids, a wedge head, ear and whisker triangles, two-segment
 * legs and a three-strand tail ribbon.
 */
public final class SpiritFoxAmbushGeometry {
    /**
     * Immutable. add and lerp return new points.
     */
    public record Point(double x, double y, double z) {
        Point add(double dx, double dy, double dz) {
            return new Point(x + dx, y + dy, z + dz);
        }

        /**
         * t = 0 returns this point's coordinates and t = 1 returns the other point's; t is not
         * clamped.
         */
        Point lerp(Point point, double t) {
            return new Point(x + (point.x - x) * t, y + (point.y - y) * t, z + (point.z - z) * t);
        }
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * Receives triangles in local coordinates, with colour packed as 0xRRGGBB and alpha
         * already scaled per part.
         */
        void triangle(Point a, Point b, Point c, int color, double alpha);
    }

    private SpiritFoxAmbushGeometry() {}

    public static void emit(double age, Sink sink) {
        double alpha = SpiritFoxAmbushTiming.fade(age);
        // Nothing is emitted once the fade is negligible.
        if (alpha <= 0.001) return;
        double leap = SpiritFoxAmbushTiming.approach(age);
        // Leg swing phase: sin of leap·1.6π, which changes sign as leap advances.
        double stride = Math.sin(leap * Math.PI * 1.6);

        // Body and chest ellipsoids.
        ellipsoid(sink, new Point(-0.76, -0.045, 0.00), .53, .205, .190, 0xE87657, alpha * .28);
        ellipsoid(sink, new Point(-0.30, 0.055, 0.00), .25, .160, .145, 0xFFE0AF, alpha * .48);

        // Wedge-shaped head built from three triangles.
        Point head = new Point(0.035, 0.015, 0.00), jawOuter = new Point(-0.20, -0.040, -0.115), jawInner = new Point(-0.20, -0.040, 0.115);
        Point mouth = new Point(-0.21, 0.130, 0.00);
        triangle(sink, head, jawOuter, mouth, 0xFFE7C7, alpha * .85);
        triangle(sink, head, mouth, jawInner, 0xFFD3AA, alpha * .70);
        triangle(sink, head, jawInner, jawOuter, 0xD75B4D, alpha * .45);

        // Runs for side -1 then +1, mirroring the crest, whisker and legs across the z axis.
        for (int side = -1; side <= 1; side += 2) {
            Point crestTip = new Point(-0.38, 0.460, side * .150), crestRoot = new Point(-0.20, 0.140, side * .070), crestBack = new Point(-0.48, 0.120, side * .190);
            triangle(sink, crestRoot, crestTip, crestBack, 0xFFA075, alpha * .74);
            // A smaller inner triangle, nudged toward the centre line, layered over the outer
            // crest in a lighter colour.
            triangle(sink, crestRoot.add(-.015, .040, 0), crestTip.add(.010, -.065, -side * .015), crestBack.add(.020, .040, -side * .015), 0xFFD5B3, alpha * .68);

            // Whisker wedge.
            Point whisker = new Point(-0.16, 0.09, side * .117);
            triangle(sink, whisker, whisker.add(-.065, .026, 0), whisker.add(-.045, -.013, side * .006), 0xFFF7D6, alpha);

            // Front and hind legs, two segments each, swinging with the stride.
            Point frontHip = new Point(-0.50, -0.160, side * .120), frontKnee = new Point(-0.37 + stride * .22, -0.290, side * .150), frontPaw = new Point(-0.08 + stride * .13, -0.39 + leap * .13, side * .160);
            limb(sink, frontHip, frontKnee, .065, alpha); limb(sink, frontKnee, frontPaw, .044, alpha);
            Point hindHip = new Point(-1.00, -0.130, side * .120), hindKnee = new Point(-0.86 - stride * .18, -0.290, side * .150), hindPaw = new Point(-1.27 - stride * .15, -0.36 + leap * .16, side * .170);
            limb(sink, hindHip, hindKnee, .075, alpha); limb(sink, hindKnee, hindPaw, .047, alpha);
        }

        for (int strand = 0; strand < 3; strand++) {
            for (int row = 0; row < 20; row++) {
                // Twenty rows per strand, each joining consecutive tail samples.
                double from = row / 20.0, to = (row + 1.0) / 20.0;
                Point a = tail(from, age, strand), b = tail(to, age, strand);
                // Half-width follows sin(π·t)^0.65. It is zero at both ends and peaks at 0.12
                // mid-tail for the middle strand, or 0.09 for the outer strands.
                double widthA = .120 * Math.pow(Math.sin(Math.PI * from), .65) * (strand == 1 ? 1 : .75);
                double widthB = .120 * Math.pow(Math.sin(Math.PI * to), .65) * (strand == 1 ? 1 : .75);
                // A vertical ribbon and then a lateral one, crossed like the limbs. Alpha falls
                // linearly toward the tail tip.
                quad(sink, a.add(0, widthA, 0), b.add(0, widthB, 0), b.add(0, -widthB, 0), a.add(0, -widthA, 0), strand == 1 ? 0xFFD6AA : 0xF56B59, alpha * .38 * (1 - from));
                quad(sink, a.add(0, 0, widthA), b.add(0, 0, widthB), b.add(0, 0, -widthB), a.add(0, 0, -widthA), 0xF78C69, alpha * .22 * (1 - from));
            }
        }
    }

    private static Point tail(double t, double age, int strand) {
        // x runs from -1.13 to -2.58 as t goes from 0 to 1. The vertical and sideways sways scale
        // with t, so the root stays near fixed, while the strand offset fans the tips out by ±0.3.
        return new Point(-1.13 - t * 1.45, .020 + .280 * Math.sin(t * 2.6 - age * .14) * t, (strand - 1) * .300 * t + .085 * Math.sin(t * 4.0 - age * .30 + strand) * t);
    }

    private static void limb(Sink sink, Point a, Point b, double width, double alpha) {
        // Tapers to 40% of the width at b, with one quad in the x–y plane and one in the y–z
        // plane.
        quad(sink, a.add(0, 0, width), b.add(0, 0, width * .4), b.add(0, 0, -width * .4), a.add(0, 0, -width), 0xFFD3AC, alpha * .50);
        quad(sink, a.add(width, 0, 0), b.add(width * .4, 0, 0), b.add(-width * .4, 0, 0), a.add(-width, 0, 0), 0xEF957A, alpha * .38);
    }

    private static void ellipsoid(Sink sink, Point center, double x, double y, double z, int color, double alpha) {
        // 6 elevation bands by 10 azimuth slices gives 60 quads, or 120 triangles, per ellipsoid.
        for (int lat = 0; lat < 6; lat++) for (int lon = 0; lon < 10; lon++) {
            double y0 = lat * Math.PI / 6.0, y1 = (lat + 1) * Math.PI / 6.0;
            double z0 = Math.PI * lon / 5.0, z1 = Math.PI * (lon + 1.0) / 5.0;
            quad(sink, sphere(center, x, y, z, y0, z0), sphere(center, x, y, z, y1, z0), sphere(center, x, y, z, y1, z1), sphere(center, x, y, z, y0, z1), color, alpha);
        }
    }

    /**
     * Elevation is measured from the +x axis, so the poles sit at centre ± x. For example,
     * elevation 0 gives center + (x, 0, 0).
     */
    private static Point sphere(Point center, double x, double y, double z, double elevation, double azimuth) { return center.add(x * Math.cos(elevation), y * Math.sin(elevation) * Math.cos(azimuth), z * Math.sin(elevation) * Math.sin(azimuth)); }
    /**
     * Splits the quad a-b-c-d along the a–c diagonal into two triangles.
     */
    private static void quad(Sink sink, Point a, Point b, Point c, Point d, int color, double alpha) { triangle(sink, a, b, c, color, alpha); triangle(sink, a, c, d, color, alpha); }
    private static void triangle(Sink sink, Point a, Point b, Point c, int color, double alpha) {
        // Drops near-transparent triangles, so the sink never receives alpha at or below 0.001.
        if (alpha > .001) sink.triangle(a, b, c, color, alpha);
    }
}

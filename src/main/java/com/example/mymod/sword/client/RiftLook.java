package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Drawing contract for the rift effect. {@link #of(int)} picks the implementation by id and falls
 * back to {@link RiftBoundary}.
 */
interface RiftLook {

    /** Per-frame draw context. */
    record Ctx(VictoryBrush brush, RiftPortal portal, Vec3 camera, double now) {}

    /** Cut timeline: {@code broken} is {@link Double#NaN} until the cut is broken. */
    record CutTime(double age, double broken, float orphan) {
        boolean isBroken() {
            // NaN never equals itself, so "not yet broken" can only be tested with Double.isNaN,
            // never with ==.
            return !Double.isNaN(broken);
        }
    }

    void scabbard(Ctx ctx, Vec3 pos, Vec3 axis, Vec3 side, double length, float alpha);

    void draw(Ctx ctx, Vec3 from, Vec3 to, double width, double age, boolean back, long seed);

    /** Draws the cut between {@code from} and {@code to}. */
    void cut(Ctx ctx, Vec3 from, Vec3 to, double width, CutTime time, int color, long seed, Vec3 normal);

    /** Draws the resolve beat; does nothing by default. */
    default void resolve(Ctx ctx, Vec3 orphan, double broken, double now, boolean longReach, long seed) {}

    /** Draws the burst at a broken point. */
    void burst(Ctx ctx, Vec3 pos, Vec3 inward, double intensity, double now, List<Vec3> pts, long seed);

    /** Draws a single hit. */
    void hit(Ctx ctx, Vec3 pos, int color, double age, boolean big, long seed);

    /** Draws the rift's ring. */
    void ring(Ctx ctx, Vec3 center, double radius, double open, float srgb, long seed);

    /** Draws the trail from the current and previous sample points. */
    void trail(Ctx ctx, Vec3[] now, Vec3[] prev, float[] glow, int n, boolean back, long seed);

    /** Whether {@link #burst} replaces the shared resolve effects for this look. */
    default boolean resolveYieldsToBurst() {
        return false;
    }

    /** Picks the look by id; unknown ids get the boundary look. */
    static RiftLook of(int motif) {
        // Id 0 and any id outside 1 to 5 fall through to the boundary look.
        return switch (motif) {
            case 1 -> RiftSilk.INSTANCE;
            case 2 -> RiftPrism.INSTANCE;
            case 3 -> RiftAstral.INSTANCE;
            case 4 -> RiftHeaven.INSTANCE;
            case 5 -> RiftAbyss.INSTANCE;
            default -> RiftBoundary.INSTANCE;
        };
    }

    /**
     * Cut placement: centre, across axis, flattened forward direction, chord length and the points
     * ordered along the axis.
     */
    record Sweep(Vec3 center, Vec3 axis, Vec3 forward, double length, List<Vec3> order) {
        /** One end of the chord; {@link #to()} is the other. */
        Vec3 from() {
            return center.m_82546_(axis.m_82490_(length * 0.5));
        }

        Vec3 to() {
            return center.m_82549_(axis.m_82490_(length * 0.5));
        }
    }

    /**
     * Centres on the points' centroid (or ahead of the base when there are none) and sorts the
     * points along a slightly seed-rotated across axis.
     */
    static Sweep sweep(Vec3 basePos, Vec3 dir, double reach, List<Vec3> pops, long seed) {
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // A straight up or down dir has no horizontal part, so +Z stands in and right() still gets
        // a usable forward.
        Vec3 forward = flat.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 right = VictoryBrush.right(forward);
        boolean noPops = pops.isEmpty();
        // The centroid branch divides by pops.size() only when the list is non-empty, so it never
        // divides by zero.
        Vec3 center = noPops
                ? basePos.m_82520_(0, 1.2, 0).m_82549_(forward.m_82490_(reach * 0.45))
                : pops.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0 / pops.size());
        // lo and hi start at 0, so the spread always includes the centre; with no points it stays
        // 0.
        double lo = 0, hi = 0;
        for (Vec3 p : pops) {
            double s = p.m_82546_(center).m_82526_(right);
            lo = Math.min(lo, s);
            hi = Math.max(hi, s);
        }
        // The chord is never shorter than 1.4 times reach. For example, reach 5 with a spread of 2
        // gives max(7, 8) = 8.
        double length = Math.max(reach * 1.4, hi - lo + 6);
        // The tilt is (hash - 0.5) * 0.35; a hash of 0.9 gives 0.14. The same seed always gives
        // the same tilt.
        Vec3 axis = rotate(right, forward, (hash(seed, 77) - 0.5) * 0.35);
        List<Vec3> order = new ArrayList<>(pops);
        // Points are sorted along the tilted axis rather than right, so their order follows the
        // chord from() to to().
        order.sort(Comparator.comparingDouble(p -> p.m_82546_(center).m_82526_(axis)));
        return new Sweep(center, axis, forward, length, order);
    }

    Vec3 UP = new Vec3(0, 1, 0);
    double BURST_SHOW = 32;

    static Vec3 axis(float yaw, float pitch) {
        // Yaw and pitch go straight into Math.cos and Math.sin, so they are radians, and a
        // positive pitch gives a positive y.
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.cos(yaw) * cosPitch, Math.sin(pitch), Math.sin(yaw) * cosPitch).m_82541_();
    }

    /** Unit normal of {@code axis} turned toward {@code eye}; falls back to UP, then X, when degenerate. */
    static Vec3 facing(Vec3 axis, Vec3 from, Vec3 eye) {
        Vec3 normal = axis.m_82537_(eye.m_82546_(from));
        // When the eye lies on the axis line, the first result is near zero, so the next candidate
        // is tried.
        if (normal.m_82556_() < 1e-8) normal = axis.m_82537_(UP);
        if (normal.m_82556_() < 1e-8) normal = new Vec3(1, 0, 0);
        return normal.m_82541_();
    }

    /** A unit vector perpendicular to {@code axis}, using the X axis when {@code axis} is vertical. */
    static Vec3 perpendicular(Vec3 axis) {
        Vec3 p = axis.m_82537_(UP);
        if (p.m_82556_() < 1e-6) p = axis.m_82537_(new Vec3(1, 0, 0));
        return p.m_82541_();
    }

    static float hash(long layer0, int salt) {
        return VictoryBrush.hash(layer0, salt);
    }

    static float span(double value, double from, double to) {
        return VictoryBrush.span(value, from, to);
    }

    static float easeOut(float t) {
        return VictoryBrush.easeOut(t);
    }

    static float smooth(float t) {
        return VictoryBrush.smooth(t);
    }

    static float envelope(double age, double total, double in, double out) {
        return VictoryBrush.envelope(age, total, in, out);
    }

    static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        return VictoryBrush.rotate(v, axis, angle);
    }

    /** Seeded unit direction, spread uniformly over the sphere. */
    static Vec3 scatter(long layer0, int salt) {
        double theta = hash(layer0, salt) * (float) (Math.PI * 2);
        double y = hash(layer0, salt + 31) * 2 - 1;
        // Rounding can push 1 - y*y slightly below zero when y is near ±1, and sqrt would then
        // return NaN.
        double ring = Math.sqrt(Math.max(0, 1 - y * y));
        return new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring);
    }

    static float[] fill(int n, float value) {
        float[] a = new float[n];
        Arrays.fill(a, value);
        return a;
    }

    static int[] fill(int n, int value) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }
}

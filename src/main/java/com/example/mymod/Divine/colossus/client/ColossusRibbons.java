package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;

import net.minecraft.world.phys.Vec3;

/**
 * The streamers at her neck and breast.
 *
 * <p>Each one is a long sheet of silk drawn through space.
 */
final class ColossusRibbons {
    /**
     * Indices into the first dimension of the places array given to draw; PLACES is their count.
     */
    static final int TIE = 0;
    static final int THROAT = 1;
    static final int NECK = 2;
    static final int SHOULDER = 3;
    static final int BREAST = 4;
    static final int PLACES = 5;

    /**
     * Tint order must match the rows of GLOW and the atlas thirds chosen in silk().
     */
    private static final int JADE = 0;
    private static final int GOLD = 1;
    private static final int MOON = 2;
    private static final int COLOURWAYS = 3;

    /**
     * The silk as it is set down.
     *
     * @param back along her length, toward her tail
     * @param out  away from the centre line
     * @param up   vertical lean of its course
     * @param length along its own course, in blocks
     * @param width  across it, in blocks
     * @param roll  about its own axis, in radians
     * @param tint  jade, gold, or moon
     */
    private record Silk(
            int place, double back, double out, double up, double length, double width, double roll, int tint) {
    }

    /**
     * One entry per place, each drawn once per side; seeds 11 + s·5 + side·3 give ten distinct
     * values, 11 to 34.
     */
    private static final Silk[] SILKS = {
            new Silk(TIE,      0.90,  0.30,  0.08,  70, 2.3, 0.90, MOON),
            new Silk(THROAT,   0.94,  0.30, -0.16,  88, 2.6, 1.10, JADE),
            new Silk(NECK,     0.95,  0.36, -0.20, 100, 3.0, 1.15, MOON),
            new Silk(SHOULDER, 0.96,  0.42, -0.10, 112, 3.6, 1.20, JADE),
            new Silk(BREAST,   0.94,  0.54, -0.08,  92, 2.6, 1.05, GOLD),
    };

    private ColossusRibbons() {
    }

    static void draw(ColossusPaint p, ColossusGait.Pose pose, Vec3[][] places) {
        // They hang behind her, spread to the side and tilted up or down.
        Vec3 setting = new Vec3(-pose.forward.f_82479_, 0.0, -pose.forward.f_82481_).m_82541_();

        for (int s = 0; s < SILKS.length; s++) {
            Silk silk = SILKS[s];
            for (int side = 0; side < 2; side++) {
                Vec3 from = places[silk.place][side];
                if (from == null) continue;   // no anchor on this side

                // Side 0 spreads along -left and side 1 along +left, while bend shifts both the
                // same way.
                double sideways = (side == 0 ? -1 : 1) * silk.out + pose.bend * 0.55;
                Vec3 course = setting.m_82490_(silk.back)
                        .m_82549_(pose.left.m_82490_(sideways))
                        .m_82520_(0.0, silk.up + pose.ride * 0.16, 0.0).m_82541_();
                ribbon(p, pose, from, course, silk, 11 + s * 5 + side * 3, side == 0 ? -1 : 1);
            }
        }
    }

    private static void ribbon(ColossusPaint p, ColossusGait.Pose pose, Vec3 from, Vec3 course, Silk silk,
                               int seed, int side) {
        double distance = p.distance(from);
        double length = silk.length;
        boolean close = distance < 140.0;
        // Detail by distance: under 140 blocks 30 points, under 320 blocks 16, else 10; never
        // fewer than 10, so divisions - 1 is never zero.
        int divisions = close ? 30 : (distance < 320.0 ? 16 : 10);

        // A frame across the course.
        Vec3 across = course.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // A near-vertical course has no horizontal cross product, so any perpendicular will do.
        if (across.m_82556_() < 1.0E-6) across = new Vec3(1.0, 0.0, 0.0);
        across = across.m_82541_();
        Vec3 roll = across.m_82537_(course).m_82541_();

        // The lean about its own axis, mirrored per side.
        double cosR = Math.cos(silk.roll), sinR = Math.sin(silk.roll) * side;
        // Rotates the across/roll frame by the roll angle; sinR's sign flips per side, so the pair
        // mirror each other.
        Vec3 edgeA = across.m_82490_(cosR).m_82549_(roll.m_82490_(sinR));
        Vec3 edgeB = across.m_82490_(-sinR).m_82549_(roll.m_82490_(cosR));

        double t = pose.t;
        Vec3[] spine = new Vec3[divisions];
        Vec3[] shape = new Vec3[divisions];
        for (int i = 0; i < divisions; i++) {
            double u = i / (divisions - 1.0);
            double s = t * 0.03 - u * 5.0 + seed * 1.7;
            double fine = t * 0.05 - u * 10.0 + seed;

            // It streams out along its course and waves more toward the tail.
            double fly = u * (0.5 + 0.5 * u);
            // The tip lands at 0.88 of the length and sags 6% along -roll; length 100 ends 88
            // blocks out and 6 down.
            spine[i] = from.m_82549_(course.m_82490_(length * u * (1.0 - 0.12 * u)))
                    .m_82549_(across.m_82490_((0.11 * Math.sin(s) + 0.018 * Math.sin(fine)) * length * fly))
                    .m_82549_(roll.m_82490_((0.10 * Math.sin(s * 0.71 + 1.3) + 0.015 * Math.cos(fine * 0.8)) * length * fly
                            - length * 0.06 * u * u));

            double spin = 1.0 * Math.sin(s * 0.9 + 0.6) * fly;
            // Half-width starts at 32%, is full by u = 0.14 and closes to zero at the tip; width
            // 3.0 gives 0.48, then 1.5.
            double taper = 0.5 * silk.width * (0.32 + 0.68 * Math.min(1.0, u / 0.14)) * Math.pow(1.0 - Math.pow(u, 6.0), 0.75);
            Vec3 a = edgeA.m_82490_(Math.cos(spin) * taper);
            Vec3 b = edgeB.m_82490_(Math.sin(spin) * taper);
            // shape is a half-width vector, so the two edges are spine ± shape.
            shape[i] = a.m_82549_(b);
        }

        silk(p, spine, shape, silk, seed, divisions, t);

        float night = p.night();
        if (close) dust(p, spine, shape, seed, divisions, t, night);

        // At night the ribbons glow.
        if (night > 0.02f) {
            float[] bright = new float[divisions];
            float[] glowLevel = new float[divisions];
            double[] glowA = new double[divisions];
            double[] glowB = new double[divisions];
            Vec3[] ea = new Vec3[divisions];
            Vec3[] eb = new Vec3[divisions];
            for (int i = 0; i < divisions; i++) {
                double u = i / (divisions - 1.0);
                ea[i] = spine[i].m_82549_(shape[i]);
                eb[i] = spine[i].m_82546_(shape[i]);
                // A thin warm line at each edge, fading toward the tail.
                bright[i] = (float) (0.55 * (1.0 - u)) * night;
                glowA[i] = 0.10;
                glowLevel[i] = (float) (0.12 * (1.0 - u) * (0.6 + 0.4 * Math.sin(t * 0.06 - u * 7.0))) * night;
                glowB[i] = shape[i].m_82553_() * 0.7;
            }
            // The edge lines are drawn only up close.
            if (close) {
                p.glowStrip(ea, glowA, 1.0f, 0.82f, 0.50f, bright);
                p.glowStrip(eb, glowA, 1.0f, 0.82f, 0.50f, bright);
            }
            float[] c = GLOW[silk.tint];
            p.glowStrip(spine, glowB, c[0], c[1], c[2], glowLevel);
        }
    }

    private static final float[][] GLOW = {
            {0.55f, 0.95f, 0.72f},   // jade
            {1.00f, 0.82f, 0.48f},   // gold
            {0.78f, 0.86f, 1.00f},   // moon
    };

    /** The fabric itself, one quad per segment. */
    private static void silk(ColossusPaint p, Vec3[] spine, Vec3[] shape, Silk silk, int seed,
                             int divisions, double t) {
        // The atlas third that belongs to this silk.
        float base = silk.tint / 3.0f;
        float span = 1.0f / 3.0f;
        // Insets 0.6% from each border of the third so filtering never reaches a neighbour; tint 1
        // gives about 0.3353 to 0.6647.
        float u0 = base + span * 0.006f, u1 = base + span * 0.994f;
        // And the texture runs along the length of it.
        float vBase = (float) (seed * 0.37 - t * 0.0011);
        // One texture repeat per 90 blocks; length 100 gives about 1.11 repeats.
        float vSpan = (float) (silk.length / 90.0);

        float night = p.night();
        float dim = 1.0f - 0.30f * night;
        // At full night the three channels passed to vertex drop by 30%, 22% and 8%.
        float dimR = 1.0f - 0.22f * night, dimB = 1.0f - 0.08f * night;

        for (int i = 0; i < divisions - 1; i++) {
            double u = i / (divisions - 1.0), u2 = (i + 1) / (divisions - 1.0);
            // Which way this segment of the cloth faces, against the light.
            Vec3 facing = spine[i + 1].m_82546_(spine[i]).m_82537_(shape[i]);
            double facingLen = facing.m_82553_();
            // Shade runs from 0.70 edge-on to 1.00 facing the light, both faces alike; a
            // degenerate normal takes 0.85.
            float fold = facingLen < 1.0E-6 ? 0.85f
                    : (float) (0.70 + 0.30 * Math.abs((facing.f_82479_ * p.lx + facing.f_82480_ * p.ly + facing.f_82481_ * p.lz) / facingLen));

            float v1 = vBase + (float) u * vSpan;
            float v2 = vBase + (float) u2 * vSpan;
            double a = u, b = u2;
            float ab = fold * dim, rr = fold * dimR, bb = fold * dimB;
            // Minus edge takes u0 and plus edge u1, so the texture spans the width; the winding is
            // the same for every quad.
            vertex(p, spine[i].m_82546_(shape[i]), a, ab, rr, bb, u0, v1);
            vertex(p, spine[i + 1].m_82546_(shape[i + 1]), b, ab, rr, bb, u0, v2);
            vertex(p, spine[i + 1].m_82549_(shape[i + 1]), b, ab, rr, bb, u1, v2);
            vertex(p, spine[i].m_82549_(shape[i]), a, ab, rr, bb, u1, v1);
        }
    }

    private static void vertex(ColossusPaint p, Vec3 at, double u, float fr, float fg, float fb, float sp, float tp) {
        float a = alpha(u);
        a *= 1.0f + 0.28f * p.day;   // brighter by day

        // Fade out close to the camera.
        double alone = p.distance(at);
        // Zero within 4 blocks, half at 9, full from 14.
        if (alone < 14) a *= (float) Math.max(0, (alone - 4) / 10.0);

        // Fog thins it, and nothing above the front plane is drawn.
        float mist = p.fogAt(at.f_82479_, at.f_82480_, at.f_82481_);
        float glaze = a * (1.0f - mist * 0.45f);
        // The vertex is still emitted, only transparent, so its quad stays whole.
        if (at.f_82480_ > p.front) glaze = 0;

        // Without a silk sprite, fall back to a plain soft vertex.
        if (p.silk == null) {
            p.soft(at.f_82479_, at.f_82480_, at.f_82481_, fr * 0.9f, fg * 0.9f, fb * 0.85f, glaze * 0.5f);
            return;
        }

        // Fog pulls the colour toward the fog colour.
        float toward = mist * 0.30f;
        p.spriteVertex(p.silk, at.f_82479_, at.f_82480_, at.f_82481_,
                fr + (p.fogR - fr) * toward, fg + (p.fogG - fg) * toward, fb + (p.fogB - fb) * toward, glaze, sp, tp);
    }

    /** Glinting flecks drifting along the ribbon. Up close only. */
    private static void dust(ColossusPaint p, Vec3[] spine, Vec3[] shape, int seed, int divisions, double t, float night) {
        // Only called when close, so divisions is 30 and this is always 6.
        int flecks = 3 + divisions / 10;

        float lit = 0.30f + 0.5f * night;
        for (int i = 0; i < flecks; i++) {
            // Hashed from seed and index, so each fleck keeps its own values every frame.
            double h = ColossusMesh.hash(seed, i, 501);
            double hh = ColossusMesh.hash(seed, i, 502);
            double hhh = ColossusMesh.hash(seed, i, 503);

            // Each fleck walks slowly along the ribbon, just off its edge.
            double walk = h + t * 0.0009 * (0.5 + hh);
            // The fractional part wraps a fleck back to the head once it passes the tail.
            double along = walk - Math.floor(walk);
            // Clamped so along × (divisions - 1) never indexes past the last point.
            int line = Math.min(divisions - 1, (int) (along * (divisions - 1)));
            Vec3 at = spine[line].m_82549_(shape[line].m_82490_((hh < 0.5 ? -1 : 1) * (0.55 + 0.75 * hhh)))
                    .m_82520_(0, Math.sin(t * 0.03 + i) * 0.5, 0);

            float shine = (float) ((0.5 + 0.5 * Math.sin(t * 0.11 + i * 1.7)) * (1.0 - along)) * lit;
            if (shine < 0.02f || at.f_82480_ > p.front) continue;

            p.glowDot(at.f_82479_, at.f_82480_, at.f_82481_, 0.12 + 0.20 * hhh,
                    shine, shine * 0.82f, shine * 0.46f);
        }
    }

    /** The ribbon is bright at its head and spent at its tail. */
    private static float alpha(double u) {
        // 0.36 at the head, 0.8 by u ≈ 0.07, about 0.67 at mid-length, zero at the tip.
        return (float) (0.80 * Math.min(1.0, 0.45 + u * 8.0) * (1.0 - Math.pow(u, 2.6)));
    }
}

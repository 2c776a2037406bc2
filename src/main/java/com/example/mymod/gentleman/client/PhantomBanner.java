package com.example.mymod.gentleman.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The ghostly banner: a glowing pole with a soft tip, and a flowing cloth draped from the pole top, with a
 *  gold hem around its edges. Parts closer to the camera than {@link Shape#clear()} fade out. */
public final class PhantomBanner {
    /** Banner geometry: pole from {@code inner} to {@code outer} radius and {@code pole} high, cloth trailing
     *  {@code fly} and lifting {@code rise}, emblem scale {@code rose}, {@code nu} x {@code nv} cloth nodes,
     *  and the camera clearance distance ({@code clear} <= 0 disables fading). */
    public record Shape(double inner, double outer, double pole, double fly, double rise, double rose,
                        int nu, int nv, double clear) {}

    /** The knight's banner. */
    public static final Shape KNIGHT = new Shape(2.8, 49.0, 3.8, 11.0, 8.0, 1.0, 46, 32, 0.0);

    public static final Tint GOLD = new Tint(1.00f, 0.86f, 0.55f);
    public static final Tint CORE = new Tint(1.00f, 0.97f, 0.86f);

    // The cloth's own palette: the body cloth (ivory, or ember for the ember variant), the hem gold and
    // the crimson emblem with its dark heart.
    private static final float[] IVORY = {1.00f, 0.97f, 0.90f};
    private static final float[] EMBER_CLOTH = {1.00f, 0.72f, 0.55f};
    private static final float[] HEM = {1.00f, 0.80f, 0.35f};
    private static final float[] CRIMSON = {0.72f, 0.07f, 0.13f};
    private static final float[] CRIMSON_DARK = {0.38f, 0.02f, 0.06f};

    private PhantomBanner() {}

    /** Camera view basis for camera-facing geometry: camera position plus screen-left and screen-up. */
    public record View(Vec3 camera, Vec3 left, Vec3 up) {}

    /**
     * @param glow consumer for the pole, tip and hem glow
     * @param cloth consumer for the cloth quads; nothing is drawn when it is null
     * @param yaw banner yaw (degrees)
     * @param time animation time (drives the cloth motion)
     * @param ember the ember variant: the body cloth reads ember rather than ivory and lifts higher
     * @param side direction sign the cloth trails toward
     */
    public static void draw(VertexConsumer glow, VertexConsumer cloth, Matrix4f m, View view, Shape shape,
                            double x, double baseY, double z, double yaw,
                            float brightness, float time, boolean ember, int side) {
        // A null cloth consumer skips the glow as well, not just the cloth.
        if (brightness <= 0.004f || cloth == null) return;

        double yawRad = Math.toRadians(yaw);
        double gripR = shape.inner() * 0.57;                    // mid-shaft
        double gripY = baseY + shape.pole() * 0.68;             // hand height
        double poleTopY = baseY + shape.pole();
        Vec3 grip = new Vec3(x + Math.cos(yawRad) * gripR, gripY, z + Math.sin(yawRad) * gripR);
        Vec3 poleEnd = new Vec3(x + Math.cos(yawRad) * shape.outer(), poleTopY, z + Math.sin(yawRad) * shape.outer());

        pole(glow, m, view, shape, grip, poleEnd, 0.50, GOLD, brightness * 0.22f);   // faint outer halo
        pole(glow, m, view, shape, grip, poleEnd, 0.11, CORE, brightness * 0.80f);   // bright core
        puff(glow, m, view, poleEnd.f_82479_, poleEnd.f_82480_, poleEnd.f_82481_, 1.2, CORE,
                brightness * 0.5f * near(shape, view, poleEnd.f_82479_, poleEnd.f_82480_, poleEnd.f_82481_)); // soft tip

        // The cloth: a grid of nodes hanging from the pole top, chordwise along the pole x spanwise trailing.
        final int nu = shape.nu(), nv = shape.nv();
        // Nodes are computed once and shared, so neighbouring quads meet at exactly the same
        // corners; the grid holds (nu + 1) x (nv + 1) of them.
        double[][][] node = new double[nu + 1][nv + 1][];
        for (int i = 0; i <= nu; i++) for (int j = 0; j <= nv; j++)
            node[i][j] = clothPoint(shape, x, z, poleTopY, yawRad, i / (double) nu, j / (double) nv, time, ember, side);

        // One quad per grid cell; each facet is shaded by its normal so the ribbon reads as cloth.
        double clothSpanX = shape.outer() - 1.0 - shape.outer() * 0.2;
        // Added to the normal length so a collapsed cell divides by a tiny number instead of zero;
        // its normal is then zero and the facet gets the base light 0.32.
        double degenerate = 1e-9;
        for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
            // Corners go round the cell in one direction, so every quad has the same winding.
            int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            double[] p0 = node[i][j], p1 = node[i + 1][j], p3 = node[i][j + 1];
            double e1x = p1[0] - p0[0], e1y = p1[1] - p0[1], e1z = p1[2] - p0[2];
            double e2x = p3[0] - p0[0], e2y = p3[1] - p0[1], e2z = p3[2] - p0[2];
            double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz) + degenerate;
            // Light runs from 0.32 to 1.10 and is capped at 1 per channel when the vertex is
            // written. The abs makes both faces of a facet shade alike.
            float light = (float) (0.32 + 0.78 * Math.pow(Math.abs((nx * 0.25 + ny * 0.93 + nz * 0.25) / len), 1.5));
            for (int[] c : q) {
                double cu = c[0] / (double) nu, cv = c[1] / (double) nv;
                float[] col = clothColour(shape, cu * clothSpanX, cv * shape.fly(), cu, cv, ember);
                // Chordwise edges start at 0.35 opacity and reach full at cu = 0.65 / 12, about
                // 0.054.
                float edge = (float) Math.min(1.0, Math.min(cu, 1.0 - cu) * 12.0 + 0.35);
                double[] pp = node[c[0]][c[1]];
                // Opacity thins toward the free end: at cv = 1 it is 0.28 of the root value.
                float a = brightness * 0.8f * (float) (1.0 - 0.72 * Math.pow(cv, 1.5)) * edge
                        * near(shape, view, pp[0], pp[1], pp[2]);
                cloth.m_252986_(m, (float) pp[0], (float) pp[1], (float) pp[2])
                        .m_85950_(Math.min(1f, col[0] * light), Math.min(1f, col[1] * light),
                                  Math.min(1f, col[2] * light), Mth.m_14036_(a, 0.0f, 1.0f))
                        .m_5752_();
            }
        }
        // The hem in soft gold along every cloth edge.
        for (int i = 0; i < nu; i++) {
            hemGlow(glow, m, view, shape, node[i][0], node[i + 1][0], brightness * 0.55f);   // leading edge strong
            hemGlow(glow, m, view, shape, node[i][nv], node[i + 1][nv], brightness * 0.25f); // free end soft
        }
        for (int j = 0; j < nv; j++) {                          // side hems, graded so they end clean
            // Fades from 1 at the root to 1/nv on the last segment.
            float fade = 1f - (float) j / nv;
            hemGlow(glow, m, view, shape, node[0][j], node[0][j + 1], brightness * 0.45f * fade);
            hemGlow(glow, m, view, shape, node[nu][j], node[nu][j + 1], brightness * 0.45f * fade);
        }
    }

    /** Fade factor for a point: 0 near the camera, 1 beyond the shape's clearance distance. */
    private static float near(Shape shape, View view, double x, double y, double z) {
        if (shape.clear() <= 0.0) return 1.0f;
        Vec3 cam = view.camera();
        double dist = Math.sqrt((x - cam.f_82479_) * (x - cam.f_82479_) + (y - cam.f_82480_) * (y - cam.f_82480_)
                + (z - cam.f_82481_) * (z - cam.f_82481_));
        // Fully clear within 30% of the clearance distance, fully opaque beyond it.
        return (float) smooth(shape.clear() * 0.3, shape.clear(), dist);
    }

    /** The pole rod; with a clearance set it is split into short segments so each fades on its own. */
    private static void pole(VertexConsumer vc, Matrix4f m, View view, Shape shape, Vec3 from, Vec3 to,
                             double width, Tint tint, float alpha) {
        if (shape.clear() <= 0.0) {
            rod(vc, m, view, from, to, width, tint, alpha);
            return;
        }
        // Segments are about 1.5 units long, with at least one for a zero-length pole.
        int segs = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 1.5));
        for (int i = 0; i < segs; i++) {
            Vec3 a = from.m_165921_(to, (double) i / segs);
            Vec3 b = from.m_165921_(to, (double) (i + 1) / segs);
            Vec3 mid = a.m_165921_(b, 0.5);
            rod(vc, m, view, a, b, width, tint,
                    alpha * (0.55f + 0.45f * (i + 0.5f) / segs)
                    * near(shape, view, mid.f_82479_, mid.f_82480_, mid.f_82481_));
        }
    }

    /** World position of the cloth node at chordwise {@code u} and spanwise {@code v} (both 0..1). */
    private static double[] clothPoint(Shape shape, double x, double z, double topY, double yawRad,
                                       double u, double v, float time, boolean ember, int side) {
        double rootR = shape.outer() * 0.2;
        double tipR = shape.outer() - 1.0;
        // the middle of the free end is drawn in a little
        double s = v * (1.0 - 0.3 * Math.max(0.0, 1.0 - Math.abs(u - 0.5) / 0.3) * v * v);
        // Lift is 0 at the pole top and the full rise at s = 1; the ember variant lifts 1.3 times
        // higher.
        double lift = shape.rise() * (ember ? 1.3 : 1.0) * (1.0 - Math.pow(1.0 - s, 1.7));
        double trail = shape.fly() * Math.pow(s, 1.3);
        double phase = s * 7.5 - time * 1.2 + u * 2.4;
        double sway = Math.sin(u * 3.4 - time * 0.55);
        double flutter = (0.1 + 1.6 * s) * Math.sin(phase) + 0.7 * s * sway;
        // Radius runs from 20% of outer at u = 0 to outer - 1 at u = 1, with a small ripple.
        double radius = rootR + (tipR - rootR) * u + 0.4 * s * Math.sin(phase * 0.6 + 1.3);
        double y = topY + lift + flutter * 0.5;
        // Arc length becomes an angle by dividing by the radius. The floor of 6 keeps small radii
        // from swinging the cloth too far round.
        double angle = yawRad - side * (trail + flutter) / Math.max(6.0, radius);
        return new double[]{Math.cos(angle) * radius + x, y, Math.sin(angle) * radius + z};
    }

    /** Cloth colour: body cloth with a crimson emblem (dark heart, gold ring) and gold borders. */
    private static float[] clothColour(Shape shape, double along, double across, double u, double v, boolean ember) {
        float[] base = ember ? EMBER_CLOTH : IVORY;
        // Full gold at v = 0, fading out by v = 0.05. At each chordwise edge it is full gold
        // within 0.015 and fades out by 0.05 (0.95 on the far side).
        double border = Math.max(smooth(0.05, 0.0, v), Math.max(smooth(0.05, 0.015, u), smooth(0.95, 0.985, u)));
        // Emblem centre sits at 55% of the chord span and 42% of the trailing length.
        double dx = along - (shape.outer() - 1.0 - shape.outer() * 0.2) * 0.55;
        double dy = across - shape.fly() * 0.42;
        // Measured in emblem units. Crimson is solid inside 2.6, the dark heart inside 0.9, and
        // the gold ring peaks at 3.35, just outside the crimson.
        double r = Math.sqrt(dx * dx + dy * dy) / shape.rose();
        double emblem = smooth(3.2, 2.6, r);
        double heart = smooth(1.4, 0.9, r);
        double ring = smooth(0.55, 0.2, Math.abs(r - 3.35));
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            double c = base[i];
            double c1 = c + (CRIMSON[i] - c) * emblem;
            double c2 = c1 + (CRIMSON_DARK[i] - c1) * heart;
            out[i] = (float) (c2 + (HEM[i] - c2) * Math.max(ring, border));
        }
        return out;
    }

    /** A flat ring sector just above {@code y}, from yaw {@code fromYaw} to {@code toYaw} (degrees), fading in
     *  toward {@code toYaw}. Skipped for sweeps under half a degree. */
    public static void wake(VertexConsumer vc, Matrix4f m, Shape shape, double x, double y, double z,
                            double fromYaw, double toYaw, float alpha, Tint tint) {
        // Sweeps under half a degree are skipped.
        if (Math.abs(toYaw - fromYaw) < 0.5) return;
        double wy = y + 0.04;
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.toRadians(fromYaw + (toYaw - fromYaw) * i / segs);
            double a1 = Math.toRadians(fromYaw + (toYaw - fromYaw) * (i + 1) / segs);
            // Opacity grows from 0 at fromYaw to alpha at toYaw.
            float f0 = alpha * i / segs;
            float f1 = alpha * (i + 1) / segs;
            vertex(vc, m, x + Math.cos(a0) * shape.inner(), wy, z + Math.sin(a0) * shape.inner(), tint, f0);
            vertex(vc, m, x + Math.cos(a0) * shape.outer(), wy, z + Math.sin(a0) * shape.outer(), tint, f0);
            vertex(vc, m, x + Math.cos(a1) * shape.outer(), wy, z + Math.sin(a1) * shape.outer(), tint, f1);
            vertex(vc, m, x + Math.cos(a1) * shape.inner(), wy, z + Math.sin(a1) * shape.inner(), tint, f1);
        }
    }

    /** Smoothstep of {@code x} between {@code edge0} and {@code edge1} (either order). */
    private static double smooth(double edge0, double edge1, double x) {
        // Swapped edges work because the sign of the division flips. The edges must differ.
        double t = Mth.m_14008_((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static void hemGlow(VertexConsumer vc, Matrix4f m, View view, Shape shape, double[] a, double[] b,
                                float alpha) {
        float fade = near(shape, view, (a[0] + b[0]) * 0.5, (a[1] + b[1]) * 0.5, (a[2] + b[2]) * 0.5);
        // Rods that are fully faded are not emitted.
        if (fade <= 0.004f) return;
        rod(vc, m, view, new Vec3(a[0], a[1], a[2]), new Vec3(b[0], b[1], b[2]), 0.09, GOLD, alpha * fade);
    }

    /** A camera-facing disc of the given radius, bright at the centre and clear at the rim. */
    public static void puff(VertexConsumer vc, Matrix4f m, View view, double x, double y, double z,
                            double radius, Tint tint, float alpha) {
        int segs = 10;
        Vec3 l = view.left();
        Vec3 u = view.up();
        for (int i = 0; i < segs; i++) {
            double a0 = 2.0 * Math.PI * i / segs;
            double a1 = 2.0 * Math.PI * (i + 1) / segs;
            double c0 = Math.cos(a0) * radius, s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius, s1 = Math.sin(a1) * radius;
            // Each wedge is written as a quad with the centre repeated, so a quad-based consumer
            // draws it as a triangle.
            vertex(vc, m, x, y, z, tint, alpha);
            vertex(vc, m, x + l.f_82479_ * c0 + u.f_82479_ * s0,
                    y + l.f_82480_ * c0 + u.f_82480_ * s0, z + l.f_82481_ * c0 + u.f_82481_ * s0, tint, 0.0f);
            vertex(vc, m, x + l.f_82479_ * c1 + u.f_82479_ * s1,
                    y + l.f_82480_ * c1 + u.f_82480_ * s1, z + l.f_82481_ * c1 + u.f_82481_ * s1, tint, 0.0f);
            vertex(vc, m, x, y, z, tint, alpha);
        }
    }

    /** A camera-facing glowing rod: bright along its centre line, clear at both edges {@code width} away. */
    public static void rod(VertexConsumer vc, Matrix4f m, View view, Vec3 from, Vec3 to, double width,
                           Tint tint, float alpha) {
        // One segment per 4 units, between 1 and 8.
        int segs = Math.max(1, Math.min(8, (int) (from.m_82554_(to) / 4.0)));
        for (int i = 0; i < segs; i++) {
            Vec3 a = from.m_165921_(to, (double) i / segs);
            Vec3 b = from.m_165921_(to, (double) (i + 1) / segs);
            // Perpendicular to both the segment and the line to the camera, so the strip faces the
            // viewer.
            Vec3 side = b.m_82546_(a).m_82537_(view.camera().m_82546_(a.m_165921_(b, 0.5)));
            if (side.m_82556_() < 1e-08) side = new Vec3(0.0, 1.0, 0.0);   // segment points at the camera
            Vec3 off = side.m_82541_().m_82490_(width);
            // A single segment keeps full alpha; longer rods brighten from 0.55 toward the far
            // end.
            float f = segs == 1 ? alpha : alpha * (0.55f + 0.45f * (i + 0.5f) / segs);
            // Two quads share the centre line at alpha f; their outer edges, width away on either
            // side, are clear.
            vertex(vc, m, a.f_82479_ + off.f_82479_, a.f_82480_ + off.f_82480_, a.f_82481_ + off.f_82481_, tint, 0.0f);
            vertex(vc, m, b.f_82479_ + off.f_82479_, b.f_82480_ + off.f_82480_, b.f_82481_ + off.f_82481_, tint, 0.0f);
            vertex(vc, m, b.f_82479_, b.f_82480_, b.f_82481_, tint, f);
            vertex(vc, m, a.f_82479_, a.f_82480_, a.f_82481_, tint, f);
            vertex(vc, m, a.f_82479_, a.f_82480_, a.f_82481_, tint, f);
            vertex(vc, m, b.f_82479_, b.f_82480_, b.f_82481_, tint, f);
            vertex(vc, m, b.f_82479_ - off.f_82479_, b.f_82480_ - off.f_82480_, b.f_82481_ - off.f_82481_, tint, 0.0f);
            vertex(vc, m, a.f_82479_ - off.f_82479_, a.f_82480_ - off.f_82480_, a.f_82481_ - off.f_82481_, tint, 0.0f);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, Tint tint, float alpha) {
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(tint.r(), tint.g(), tint.b(), Mth.m_14036_(alpha, 0.0f, 1.0f)).m_5752_();
    }

    public record Tint(float r, float g, float b) {}

}

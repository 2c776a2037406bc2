package com.example.mymod.prototype.client;

import com.example.mymod.prototype.ProtoChoreo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedural meshing primitives: lofted rings, tapered capped tubes, diamonds and ribbons,
 * painted through a {@link Paint} callback so every primitive supplies its own per-face normal
 * and per-face tint.
 */
public final class ProtoMesh {
    /** Sink for generated faces. {@link #lit} shades them with a key light plus rim,
     *  {@link #ghost} rim-lights them; both rely on the supplied per-face normal. */
    public interface Paint {
        void quad(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 outward, float[] rgb);
    }

    // Palette (0–1 RGB).
    public static final float[] CLOTH = {0.13f, 0.085f, 0.19f};
    public static final float[] CLOTH_DEEP = {0.07f, 0.045f, 0.11f};
    public static final float[] STEEL = {0.20f, 0.19f, 0.24f};
    public static final float[] GOLD = {0.78f, 0.60f, 0.30f};
    public static final float[] PALE = {0.86f, 0.80f, 0.92f};
    /** Fixed key light direction. */
    private static final Vec3 KEY = new Vec3(0.35, 1.0, 0.25).m_82541_();

    private ProtoMesh() {
    }

    public static Paint lit(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, float strength) {
        return (p0, p1, p2, p3, outward, rgb) -> {
            Vec3 center = p0.m_82549_(p2).m_82490_(0.5);
            // facing is the cosine between the face normal and the direction to the camera:
            // positive on faces turned toward the viewer, negative on faces turned away.
            double facing = outward.m_82526_(camera.m_82546_(center).m_82541_());
            // Back faces use the flipped normal, so both sides of a surface catch the key light.
            double key = Math.max(0.0, (facing < 0.0 ? outward.m_82490_(-1.0) : outward).m_82526_(KEY));
            // The rim peaks where the face is edge-on to the camera. Facing 0 gives 1, facing 0.5
            // gives 0.125, and a face seen head-on gives 0.
            double rim = Math.pow(1.0 - Math.abs(facing), 3.0);
            // Unlit faces keep 32% of their tint, so with key = 0 the shadow factor is 0.32 ·
            // strength.
            float shadow = (float) (0.32 + 0.68 * key) * strength;
            float r = Mth.m_14036_(rgb[0] * shadow + (float) rim * 0.32f * strength, 0f, 1f);
            float g = Mth.m_14036_(rgb[1] * shadow + (float) rim * 0.16f * strength, 0f, 1f);
            float b = Mth.m_14036_(rgb[2] * shadow + (float) rim * 0.46f * strength, 0f, 1f);
            vertex(consumer, matrix, p0, r, g, b, 1f);
            vertex(consumer, matrix, p1, r, g, b, 1f);
            vertex(consumer, matrix, p2, r, g, b, 1f);
            vertex(consumer, matrix, p3, r, g, b, 1f);
        };
    }

    public static Paint ghost(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                              float fr, float fg, float fb, float intensity) {
        return (p0, p1, p2, p3, outward, rgb) -> {
            Vec3 center = p0.m_82549_(p2).m_82490_(0.5);
            // The absolute value makes the glow two-sided. It runs from 0.35 · intensity face-on
            // up to the full intensity edge-on.
            double facing = Math.abs(outward.m_82526_(camera.m_82546_(center).m_82541_()));
            float glow = intensity * (float) (0.35 + 0.65 * (1.0 - facing));
            vertex(consumer, matrix, p0, fr * glow, fg * glow, fb * glow, 1f);
            vertex(consumer, matrix, p1, fr * glow, fg * glow, fb * glow, 1f);
            vertex(consumer, matrix, p2, fr * glow, fg * glow, fb * glow, 1f);
            vertex(consumer, matrix, p3, fr * glow, fg * glow, fb * glow, 1f);
        };
    }

    /**
     * Every channel is clamped to 0..1 here, so painters may pass sums above 1.
     */
    public static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 at, float r, float g, float b, float a) {
        consumer.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_85950_(Mth.m_14036_(r, 0f, 1f), Mth.m_14036_(g, 0f, 1f), Mth.m_14036_(b, 0f, 1f), Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }

    /**
     * Stitches a (rings × points) grid into quads with per-face normals taken from the quad's
     * diagonals. {@code colors} is either one tint or one per ring boundary (ring i→i+1 uses
     * {@code colors[i]}), clamped when shorter. Degenerate faces are skipped.
     */
    public static void loft(Paint paint, Vec3[][] rings, float[][] colors) {
        // Every ring must hold at least rings[0].length points. An empty rings array throws here,
        // and a single ring produces no faces.
        int points = rings[0].length;
        for (int i = 0; i + 1 < rings.length; i++) {
            // colors must not be empty, because an empty array would index -1. Rings past the last
            // entry reuse that entry.
            float[] rgb = colors[Math.min(i, colors.length - 1)];
            for (int s = 0; s < points; s++) {
                // The modulo closes each ring by joining the last point back to the first.
                int s1 = (s + 1) % points;
                Vec3 p0 = rings[i][s];
                Vec3 p1 = rings[i][s1];
                Vec3 p2 = rings[i + 1][s1];
                Vec3 p3 = rings[i + 1][s];
                // The normal is the cross product of the two diagonals, p2 − p0 and p1 − p3. Its
                // direction therefore follows the point order, not the ring's center.
                Vec3 outward = p2.m_82546_(p0).m_82537_(p1.m_82546_(p3));
                // Collapsed faces, such as a ring of radius 0, have a near-zero cross product and
                // cannot be normalized.
                if (outward.m_82556_() < 1.0E-12) {
                    continue;
                }
                paint.quad(p0, p1, p2, p3, outward.m_82541_(), rgb);
            }
        }
    }

    /** A ring of {@code n} points around {@code center} spanned by {@code u}/{@code v}. */
    public static Vec3[] ring(Vec3 center, Vec3 u, Vec3 v, double rx, double ry, int n) {
        Vec3[] points = new Vec3[n];
        for (int s = 0; s < n; s++) {
            // The first point lies at center + u · rx, and the points advance toward v. With n = 0
            // the ring is empty.
            double angle = Math.PI * 2.0 * s / n;
            points[s] = center.m_82549_(u.m_82490_(Math.cos(angle) * rx))
                    .m_82549_(v.m_82490_(Math.sin(angle) * ry));
        }
        return points;
    }

    /** A capped, tapered tube from {@code a} to {@code b}: radius {@code rA} → {@code rB}. */
    public static void tube(Paint paint, Vec3 a, Vec3 b, double rA, double rB, int segments, float[] rgb) {
        Vec3 axis = b.m_82546_(a);
        // An axis shorter than 1e-5 has no usable direction, so nothing is drawn.
        if (axis.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 forward = axis.m_82541_();
        Vec3 u = perpendicular(forward);
        Vec3 v = forward.m_82537_(u).m_82541_();
        // With two rings and a single tint, loft draws just the side wall.
        loft(paint, new Vec3[][]{ring(a, u, v, rA, rA, segments), ring(b, u, v, rB, rB, segments)}, new float[][]{rgb});
        Vec3[] ringA = ring(a, u, v, rA, rA, segments);
        Vec3[] ringB = ring(b, u, v, rB, rB, segments);
        // Each cap quad is a fan from the center through three consecutive rim points, so each
        // step covers two segments.
        for (int s = 0; s < segments; s += 2) {
            int s1 = (s + 1) % segments;
            int s2 = (s + 2) % segments;
            // The a-side cap reverses the point order and faces along −forward, so the two caps
            // face away from each other.
            paint.quad(a, ringA[s], ringA[s1], ringA[s2], forward.m_82490_(-1.0), rgb);
            paint.quad(b, ringB[s2], ringB[s1], ringB[s], forward, rgb);
        }
    }

    /** A hard-edged diamond gem: elongated along {@code axis}, {@code halfLen} out, {@code radius} wide. */
    public static void diamond(Paint paint, Vec3 center, Vec3 axis, double halfLen, double radius, float[] rgb) {
        // u and v are perpendicular to axis and to each other, each with length radius. The tips
        // sit halfLen · |axis| from center.
        Vec3 u = perpendicular(axis).m_82490_(radius);
        Vec3 v = axis.m_82537_(u.m_82541_()).m_82541_().m_82490_(radius);
        Vec3 tipFront = center.m_82549_(axis.m_82490_(halfLen));
        Vec3 tipBack = center.m_82546_(axis.m_82490_(halfLen));
        Vec3[] mid = {center.m_82549_(u), center.m_82549_(v), center.m_82546_(u), center.m_82546_(v)};
        for (int i = 0; i < 4; i++) {
            Vec3 p0 = mid[i];
            Vec3 p1 = mid[(i + 1) % 4];
            // Repeating the tip as the fourth point collapses each quad into a triangle. This
            // gives eight triangular facets in total.
            paint.quad(tipFront, p0, p1, tipFront, p0.m_82546_(tipFront).m_82537_(p1.m_82546_(tipFront)).m_82541_(), rgb);
            paint.quad(tipBack, p1, p0, tipBack, p1.m_82546_(tipBack).m_82537_(p0.m_82546_(tipBack)).m_82541_(), rgb);
        }
    }

    public static Vec3 perpendicular(Vec3 axis) {
        // The seed switches to +x when the axis is within about 26° of vertical, keeping the cross
        // product away from zero.
        Vec3 seed = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return axis.m_82537_(seed).m_82541_();
    }

    static void scythe(Paint paint, ProtoChoreo.Weapon w, boolean effects) {
        // Shaft with gold ferrules and a gold diamond below the butt.
        Vec3 butt = w.grip().m_82546_(w.axis().m_82490_(2.55));
        Vec3 top = w.grip().m_82549_(w.axis().m_82490_(2.55));
        // Only the shaft and its trims depend on effects; the blade is always drawn.
        if (effects) {
            tube(paint, butt, top, 0.065, 0.075, 6, STEEL);
            tube(paint, butt.m_82546_(w.axis().m_82490_(0.12)), butt.m_82549_(w.axis().m_82490_(0.18)), 0.100, 0.100, 6, GOLD);
            tube(paint, top.m_82546_(w.axis().m_82490_(0.25)), top.m_82549_(w.axis().m_82490_(0.05)), 0.110, 0.110, 6, GOLD);
            diamond(paint, butt.m_82546_(w.axis().m_82490_(0.35)), w.axis(), 0.30, 0.10, GOLD);
        }
        scytheBlade(paint, w);
    }

    /** The curved blade, built along the weapon's edge points. */
    static void scytheBlade(Paint paint, ProtoChoreo.Weapon w) {
        Vec3[] edge = ProtoChoreo.edge(0, w);
        Vec3 normal = w.normal();
        int n = edge.length;
        // Back of the blade: offset from the edge against the axis, widest at the base and
        // narrowing toward the tip.
        Vec3[] top = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The back of the blade drops 0.92 below the edge at the base and 0.02 at the tip. The
            // loop below needs n ≥ 2.
            double drop = 0.02 + 0.90 * Math.pow(1.0 - i / (double) (n - 1), 0.7);
            top[i] = edge[i].m_82546_(w.axis().m_82490_(drop));
        }
        double thickness = 0.05;
        for (int i = 0; i + 1 < n; i++) {
            Vec3 e0 = edge[i];
            Vec3 e1 = edge[i + 1];
            Vec3 t1 = top[i + 1];
            Vec3 t0 = top[i];
            // Wedge cross-section: thin at the edge, full thickness at the back, plus a dark back face.
            paint.quad(e0.m_82549_(normal.m_82490_(thickness * 0.3)), e1.m_82549_(normal.m_82490_(thickness * 0.3)),
                    t1.m_82549_(normal.m_82490_(thickness)), t0.m_82549_(normal.m_82490_(thickness)), normal, STEEL);
            // The face on the other side mirrors the front one, in reversed order and with the
            // flipped normal.
            paint.quad(t0.m_82546_(normal.m_82490_(thickness)), t1.m_82546_(normal.m_82490_(thickness)),
                    e1.m_82546_(normal.m_82490_(thickness * 0.3)), e0.m_82546_(normal.m_82490_(thickness * 0.3)),
                    normal.m_82490_(-1.0), STEEL);
            // The back face spans the full thickness between the top points. It faces away from
            // the blade along the cross product of the back direction and the normal.
            Vec3 out = t1.m_82546_(t0).m_82537_(normal).m_82541_();
            paint.quad(t0.m_82549_(normal.m_82490_(thickness)), t1.m_82549_(normal.m_82490_(thickness)),
                    t1.m_82546_(normal.m_82490_(thickness)), t0.m_82546_(normal.m_82490_(thickness)),
                    out, CLOTH_DEEP);
        }
    }

    static void sword(Paint paint, ProtoChoreo.Weapon w, boolean effects) {
        Vec3 length = w.axis();
        w.side();
        Vec3 width = w.normal();
        Vec3 across = width.m_82537_(length).m_82541_();
        // Blade: rings of four points (a diamond cross-section) between cutFrom and cutTo along the axis.
        Vec3 from = w.grip().m_82549_(length.m_82490_(w.cutFrom()));
        Vec3 to = w.grip().m_82549_(length.m_82490_(w.cutTo()));
        int rings = 6;
        Vec3 lastWa = null;
        Vec3 lastWb = null;
        Vec3 lastFa = null;
        Vec3 lastFb = null;
        for (int i = 0; i <= rings; i++) {
            double t = i / (double) rings;
            Vec3 base = from.m_165921_(to, t);
            // The two branches meet near t = 0.82 (0.2208 against 0.220). The width reaches 0 at t
            // = 1, so the last ring is a point.
            double wBlade = t < 0.82 ? 0.270 - 0.060 * t : 0.220 * (1.0 - t) / 0.18; // tapers to the tip past 82%
            // The thickness shrinks from 0.055 at cutFrom to 0.022 at the tip.
            double tBlade = 0.055 * (1.0 - 0.6 * t);
            Vec3 wa = base.m_82549_(across.m_82490_(wBlade));
            Vec3 wb = base.m_82546_(across.m_82490_(wBlade));
            Vec3 fa = base.m_82549_(width.m_82490_(tBlade));
            Vec3 fb = base.m_82546_(width.m_82490_(tBlade));
            // Faces start from the second ring, because each one joins the previous ring to the
            // current one.
            if (lastWa != null) {
                // Four flat planes with per-face normals.
                paint.quad(lastWa, wa, fa, lastFa, wa.m_82546_(lastFa).m_82537_(fa.m_82546_(lastWa)).m_82541_(), STEEL);
                paint.quad(lastFa, fa, wb, lastWb, fa.m_82546_(lastWb).m_82537_(wb.m_82546_(lastFa)).m_82541_(), STEEL);
                paint.quad(lastWb, wb, fb, lastFb, wb.m_82546_(lastFb).m_82537_(fb.m_82546_(lastWb)).m_82541_(), STEEL);
                paint.quad(lastFb, fb, wa, lastWa, fb.m_82546_(lastWa).m_82537_(wa.m_82546_(lastFb)).m_82541_(), STEEL);
            }
            lastWa = wa;
            lastWb = wb;
            lastFa = fa;
            lastFb = fb;
        }
        if (!effects) {
            return;
        }
        // Gold crossguard, dark grip and gold pommel.
        Vec3 guard = w.grip().m_82549_(length.m_82490_(0.40));
        // The crossguard is 1.04 units across, centered 0.40 along the axis.
        tube(paint, guard.m_82549_(across.m_82490_(0.52)), guard.m_82546_(across.m_82490_(0.52)), 0.070, 0.070, 6, GOLD);
        tube(paint, w.grip().m_82546_(length.m_82490_(0.45)), guard, 0.05, 0.05, 6, CLOTH_DEEP);
        diamond(paint, w.grip().m_82546_(length.m_82490_(0.55)), length, 0.13, 0.08, GOLD);
    }

    static void body(Paint paint, Pose pose, Vec3 chargeWave, double wall) {
        Vec3[][] rings = robe(pose, wall);
        // Shift the skirt rings by chargeWave, growing quadratically from the waist (zero) to the hem (full).
        for (int i = 0; i < rings.length; i++) {
            // This divides by rings.length − 1, so it needs at least two rings. With robe's five
            // rings, w² steps 0, 0.0625, 0.25, 0.5625, 1.
            double w = i / (double) (rings.length - 1);
            for (int s = 0; s < rings[i].length; s++) {
                // This modifies the caller's ring arrays in place.
                rings[i][s] = rings[i][s].m_82549_(chargeWave.m_82490_(w * w));
            }
        }
        body(paint, pose, rings, wall);
    }

    /** Skirt rings from the waist down to the hem, in pose space. */
    static Vec3[][] robe(Pose pose, double wall) {
        int n = 16;
        // Five heights need four color entries in loft, one per gap between rings.
        double[] y = {1.55, 1.10, 0.62, 0.15, -0.25};
        double[] r = {0.31, 0.50, 0.72, 0.92, 1.02};
        Vec3[][] rings = new Vec3[y.length][n];
        for (int i = 0; i < y.length; i++) {
            double flare = (1.55 - y[i]) / 1.8; // 0 at the waist, growing toward the hem
            for (int s = 0; s < n; s++) {
                double a = Math.PI * 2.0 * s / n;
                // Rolling fabric motion, scaled by flare so the waist stays still.
                double wave = Math.sin(wall * 0.13 + s * 1.7 + i) * 0.10 * flare;
                double lift = i == y.length - 1 ? (s % 2 == 0 ? -0.32 : 0.0) : 0; // jagged hem
                double rr = r[i] * (1.0 + wave);
                // Depth is scaled by 0.85, which makes the skirt oval rather than round.
                rings[i][s] = pose.at(new Vec3(Math.cos(a) * rr, y[i] + lift + wave * 0.6, Math.sin(a) * rr * 0.85));
            }
        }
        return rings;
    }

    /** Robe: skirt, torso with collar, hood, and two arms reaching for the hand positions. */
    static void body(Paint paint, Pose pose, Vec3[][] skirt, double wall) {
        int n = 16;
        // These four colors match the four gaps between the five robe rings.
        loft(paint, skirt, new float[][]{CLOTH, CLOTH, CLOTH_DEEP, CLOTH_DEEP});
        // Torso up to the shoulders, narrowing into a gold-banded collar.
        double[][] shoulder = {{1.55, 0.30}, {1.95, 0.37}, {2.32, 0.44}, {2.50, 0.20}, {2.58, 0.13}};
        Vec3[][] shoulderRings = new Vec3[shoulder.length][];
        for (int i = 0; i < shoulder.length; i++) {
            Vec3[] ring = new Vec3[n];
            for (int s = 0; s < n; s++) {
                double a = Math.PI * 2.0 * s / n;
                ring[s] = pose.at(new Vec3(Math.cos(a) * shoulder[i][1] * 1.25, shoulder[i][0], Math.sin(a) * shoulder[i][1] * 0.78));
            }
            shoulderRings[i] = ring;
        }
        // The gold entry is the third gap, which bands the collar between heights 2.32 and 2.50.
        loft(paint, shoulderRings, new float[][]{CLOTH, CLOTH, GOLD, CLOTH_DEEP});
        // Hood: rings rising and shifting backwards to a point.
        double[][] drape = {{2.50, 0.20, 0.00}, {2.68, 0.29, -0.02}, {2.95, 0.30, -0.06}, {3.18, 0.22, -0.14}, {3.36, 0.04, -0.26}};
        Vec3[][] drapeRings = new Vec3[drape.length][];
        for (int i = 0; i < drape.length; i++) {
            Vec3[] ring = new Vec3[n];
            for (int s = 0; s < n; s++) {
                double a = Math.PI * 2.0 * s / n;
                ring[s] = pose.at(new Vec3(Math.cos(a) * drape[i][1], drape[i][0], drape[i][2] + Math.sin(a) * drape[i][1] * 1.05));
            }
            drapeRings[i] = ring;
        }
        loft(paint, drapeRings, new float[][]{CLOTH_DEEP});

        // Arms: two-bone chains from each shoulder to its hand position.
        for (int side = -1; side <= 1; side += 2) {
            // The shoulders sit 0.50 to either side at height 2.36. At this height lean and roll
            // apply in full.
            Vec3 shoulderPoint = pose.at(new Vec3(side * 0.50, 2.36, 0));
            Vec3 target = side > 0 ? pose.handR : pose.handL;
            // With an upper arm of 0.66 and a forearm of 0.62, the reach is capped just under
            // 1.28.
            Vec3[] joint = Pose.reach(shoulderPoint, target, pose.down(), 0.66, 0.62, side);
            tube(paint, shoulderPoint, joint[0], 0.13, 0.12, 8, CLOTH); // upper arm
            tube(paint, joint[0], joint[1], 0.12, 0.26, 8, CLOTH); // sleeve widening toward the hand
            // The cuff is a gold band 0.08 long that ends at the wrist.
            tube(paint, joint[1].m_82546_(joint[1].m_82546_(joint[0]).m_82541_().m_82490_(0.08)), joint[1], 0.27, 0.27, 8, GOLD);
        }
    }

    /** A ribbon along {@code spine}, {@code w0} wide at the start and tapering toward the end. */
    static void ribbon(Paint paint, Vec3[] spine, Vec3 spread, double w0, float[] rgb) {
        for (int i = 0; i + 1 < spine.length; i++) {
            // The width at a point is w0 · (1 − i / length), so it never reaches 0. With 5 points
            // the widths are w0 · 1.0, 0.8, 0.6, 0.4, 0.2.
            double w1 = w0 * (1.0 - i / (double) spine.length);
            double w2 = w0 * (1.0 - (i + 1) / (double) spine.length);
            Vec3 a = spine[i].m_82549_(spread.m_82490_(w1));
            Vec3 b = spine[i].m_82546_(spread.m_82490_(w1));
            Vec3 c = spine[i + 1].m_82549_(spread.m_82490_(w2));
            Vec3 d = spine[i + 1].m_82546_(spread.m_82490_(w2));
            Vec3 out = c.m_82546_(b).m_82537_(a.m_82546_(d));
            if (out.m_82556_() < 1.0E-12) {
                continue;
            }
            paint.quad(a, c, d, b, out.m_82541_(), rgb);
        }
    }

    /** Pose-space → world: position = o + right·x + up·y + forward·z, after lean, roll and twist. */
    static final class Pose {
        final Vec3 o;
        final Vec3 f;
        final Vec3 r;
        final Vec3 u;
        final Vec3 handR;
        final Vec3 handL;
        final double lean; // radians
        final double roll;
        /**
         * twist is not final and is not set here, so it stays 0 until something assigns it.
         */
        double twist; // radians

        Pose(ProtoChoreo.Frame frame) {
            double yaw = Math.toRadians(frame.yaw());
            // At yaw 0, f is +z and r is −x.
            this.f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            this.r = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
            this.u = new Vec3(0.0, 1.0, 0.0);
            this.o = frame.body();
            this.lean = Math.toRadians(frame.lean());
            this.roll = Math.toRadians(frame.roll());
            this.handR = frame.handR();
            this.handL = frame.handL();
        }

        Vec3 at(Vec3 q) {
            // Despite their names, x holds height above the waist and y holds pose-space depth.
            double x = q.f_82480_ - 1.55; // pivot at the waist
            double y = q.f_82481_;
            // Lean and roll at full strength above the waist, half below.
            double gate = q.f_82480_ >= 1.55 ? 1.0 : 0.5;
            double la = lean * gate;
            double ra = roll * gate;
            double x1 = x * Math.cos(la) - y * Math.sin(la);
            double y1 = x * Math.sin(la) + y * Math.cos(la);
            double x2 = q.f_82479_ * Math.cos(ra) - x1 * Math.sin(ra);
            double y2 = q.f_82479_ * Math.sin(ra) + x1 * Math.cos(ra);
            // Twist weighted by height: full at the upper torso, reversed partially further down.
            double gateTwist = Math.max(-0.6, Math.min(1.0, (q.f_82480_ - 1.55 + 0.5) / 1.1));
            double ta = twist * gateTwist;
            double x3 = x2 * Math.cos(ta) + y1 * Math.sin(ta);
            double y3 = -x2 * Math.sin(ta) + y1 * Math.cos(ta);
            return o.m_82549_(r.m_82490_(x3)).m_82549_(u.m_82490_(y2 + 1.55)).m_82549_(f.m_82490_(y3));
        }

        /** The posed downward direction: from pose-space height 1 to height 0. */
        Vec3 down() {
            // Both sample heights lie below the waist, so this direction carries half the lean and
            // roll and a slightly reversed twist.
            return at(new Vec3(0, 0, 0)).m_82546_(at(new Vec3(0, 1, 0))).m_82541_();
        }

        /**
         * Two-bone reach from {@code shoulder} toward {@code hand}, clamped to the arm length.
         * The elbow bends toward {@code down} projected off the reach direction. Returns
         * {elbow, wrist}.
         */
        static Vec3[] reach(Vec3 shoulder, Vec3 hand, Vec3 down, double upper, double fore, int side) {
            Vec3 toHand = hand.m_82546_(shoulder);
            // Keeping the distance 0.001 short of full extension leaves the elbow triangle
            // defined. A hand beyond reach is not met; the wrist stops on the line toward it.
            double dist = Math.min(toHand.m_82553_(), upper + fore - 0.001);
            if (dist < 0.0001) {
                return new Vec3[]{shoulder.m_82549_(down.m_82490_(upper)), shoulder.m_82549_(down.m_82490_(upper + fore))};
            }
            Vec3 dir = toHand.m_82541_();
            Vec3 wrist = shoulder.m_82549_(dir.m_82490_(dist));
            // along is how far the elbow lies along the reach line, found by the law of cosines.
            // For upper 0.66, fore 0.62 and dist 1.0, along ≈ 0.526 and lift ≈ 0.399.
            double along = (upper * upper - fore * fore + dist * dist) / (2.0 * dist);
            double lift = Math.sqrt(Math.max(0.0, upper * upper - along * along));
            // Removing the part of down that lies along dir leaves the bend direction. When down
            // is parallel to dir, perpendicular picks one instead.
            Vec3 pole = down.m_82546_(dir.m_82490_(down.m_82526_(dir)));
            if (pole.m_82556_() < 1.0E-6) {
                pole = perpendicular(dir);
            }
            Vec3 bend = pole.m_82541_();
            Vec3 elbow = shoulder.m_82549_(dir.m_82490_(along)).m_82549_(bend.m_82490_(lift));
            return new Vec3[]{elbow, wrist};
        }
    }
}

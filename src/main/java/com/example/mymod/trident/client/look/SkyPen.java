/*
 * Gathers client-side effect geometry into three fixed render buffers and pulls far vertices back
 * to within a chosen distance of the eye. begin stores the pose matrix, the eye and the limit.
 * shade, add and solid then hand out one shared Far wrapper, pointed at the matching buffer, which
 * moves any vertex beyond the limit onto a sphere around the eye before applying the matrix
 * itself. sky restores the stored limit and ground lifts it to infinity. The static helpers emit
 * quads, discs, rings and jagged bolts through any consumer, and supply clamped easing and
 * colour-mix math to drive them.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SkyPen {
    public static final RenderType SHADE = Types.shade();
    public static final RenderType ADD = JudgmentSpear.GLOW;
    public static final RenderType SOLID = JudgmentSpear.SOLID;
    /**
     * Static, so end and flush on any instance draw the geometry queued by every instance.
     */
    private static final MultiBufferSource.BufferSource BUFFERS;
    /**
     * There is one wrapper per pen and each of shade, add and solid rebinds it, so a consumer
     * obtained earlier writes into the newly requested buffer after the next such call.
     */
    private final Far far = new Far();
    private Vec3 eye = Vec3.f_82478_;
    private double limit;
    public Matrix4f m;

    static {
        // SHADE and ADD get 1,048,576-byte builders and SOLID gets 262,144; the 256-byte builder
        // passed alongside the map serves render types not in it.
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        fixed.put(SHADE, new BufferBuilder(1_048_576));
        fixed.put(SOLID, new BufferBuilder(262_144));
        fixed.put(ADD, new BufferBuilder(1_048_576));
        BUFFERS = MultiBufferSource.m_109900_(fixed, new BufferBuilder(256));
    }

    /**
     * Must run before the buffer getters in a frame so the wrapper clamps around the current eye;
     * limit is a distance in the same space as the vertices passed in, before the matrix.
     */
    void begin(Matrix4f m, Vec3 eye, double limit) {
        this.m = m;
        this.eye = eye;
        this.limit = limit;
        far.at(eye, limit);
    }

    public void sky() {
        far.at(eye, limit);
    }

    /**
     * With an infinite limit, Far's distance test can never pass, so vertices go through unclamped
     * until sky or begin sets a finite limit again.
     */
    public void ground() {
        far.at(eye, Double.POSITIVE_INFINITY);
    }

    public VertexConsumer shade() {
        return far.into(BUFFERS.m_6299_(SHADE));
    }

    public VertexConsumer add() {
        return far.into(BUFFERS.m_6299_(ADD));
    }

    public VertexConsumer solid() {
        return far.into(BUFFERS.m_6299_(SOLID));
    }

    public void end(RenderType type) {
        BUFFERS.m_109912_(type);
    }

    /**
     * Issues the same call as end for each fixed type, in SHADE, SOLID, ADD order.
     */
    public void flush() {
        BUFFERS.m_109912_(SHADE);
        BUFFERS.m_109912_(SOLID);
        BUFFERS.m_109912_(ADD);
    }

    /**
     * Colour is unpacked from 0xRRGGBB and alpha is scaled to 0-255, rounded and clamped; a = 0.5
     * gives 128 and a = 1.2 gives 255. The matrix is passed on so that a Far consumer can clamp
     * and transform the point itself.
     */
    public static void vertex(VertexConsumer b, Matrix4f m, Vec3 v, int rgb, float a) {
        b.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Mth.m_14045_(Math.round(a * 255.0F), 0, 255))
                .m_5752_();
    }

    /**
     * Each corner has its own alpha, so a caller can fade a quad across its width.
     */
    public static void quad(VertexConsumer b, Matrix4f m, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, int rgb, float a0,
                            float a1, float a2, float a3) {
        vertex(b, m, v0, rgb, a0);
        vertex(b, m, v1, rgb, a1);
        vertex(b, m, v2, rgb, a2);
        vertex(b, m, v3, rgb, a3);
    }

    /**
     * Draws n slices as quads whose first and last corners are both the centre c, so each
     * collapses to a triangle whose alpha fades from ca at the centre to ea at the edge. u and v
     * are scaled by r and span the disc's plane, so perpendicular unit vectors give a round disc.
     * Nothing is drawn when both alphas are at most 0.003 or when n is not positive.
     */
    public static void disc(VertexConsumer b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double r, int rgb, float ca, float ea,
                            int n) {
        if (Math.max(ca, ea) <= 0.003F) return;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            quad(b, m, c, c.m_82549_(u.m_82490_(Math.cos(a0) * r)).m_82549_(v.m_82490_(Math.sin(a0) * r)),
                    c.m_82549_(u.m_82490_(Math.cos(a1) * r)).m_82549_(v.m_82490_(Math.sin(a1) * r)), c, rgb, ca, ea,
                    ea, ca);
        }
    }

    /**
     * Each slice is two quad strips: from radius r - t (floored at 0) to r the alpha rises from 0
     * to a, and from r to r + t it falls back to 0. For r = 10 and t = 2, the strips span 8-10 and
     * 10-12.
     */
    public static void band(VertexConsumer b, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double r, double t, int rgb, float a,
                            int n) {
        if (a <= 0.003F) return;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            Vec3 i0 = c.m_82549_(d0.m_82490_(Math.max(0.0, r - t)));
            Vec3 i1 = c.m_82549_(d1.m_82490_(Math.max(0.0, r - t)));
            Vec3 m0 = c.m_82549_(d0.m_82490_(r));
            Vec3 m1 = c.m_82549_(d1.m_82490_(r));
            Vec3 o0 = c.m_82549_(d0.m_82490_(r + t));
            Vec3 o1 = c.m_82549_(d1.m_82490_(r + t));
            quad(b, m, i0, m0, m1, i1, rgb, 0.0F, a, a, 0.0F);
            quad(b, m, m0, o0, o1, m1, rgb, a, 0.0F, 0.0F, a);
        }
    }

    /**
     * Splits the line from `from` to `to` into n segments and passes each one, with w, colour,
     * alpha and eye, to JudgmentSpear.ribbon. Each interior point is pushed along both axes from
     * across by (hash - 0.5) * len * jitter, within ±len * jitter / 2, so the same seed always
     * gives the same shape. The endpoints stay put because the walk starts at `from` and the
     * offset is skipped at i == n. Nothing is drawn when alpha is at most 0.005 or the whole line
     * is shorter than 1e-4.
     */
    public static void bolt(VertexConsumer b, Matrix4f m, Vec3 eye, Vec3 from, Vec3 to, long seed, float w, int rgb,
                            float a, int n, double jitter) {
        if (a <= 0.005F) return;
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        if (len < 1.0E-4) return;
        Vec3[] coords = across(d.m_82490_(1.0 / len));
        Vec3 prev = from;
        for (int i = 1; i <= n; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((float) i / n));
            if (i < n) p = p.m_82549_(coords[0].m_82490_((hash(seed * 5L + i) - 0.5) * len * jitter))
                    .m_82549_(coords[1].m_82490_((hash(seed * 7L + i) - 0.5) * len * jitter));
            JudgmentSpear.ribbon(b, m, prev, p, w, rgb, a, eye);
            prev = p;
        }
    }

    /**
     * Crosses d with world up to get a perpendicular and falls back to the x axis when d is nearly
     * vertical and that product is almost zero; both returned axes are normalized.
     */
    public static Vec3[] across(Vec3 d) {
        Vec3 u = d.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (u.m_82556_() < 1.0E-4) u = d.m_82537_(new Vec3(1.0, 0.0, 0.0));
        Vec3 a = u.m_82541_();
        return new Vec3[] {a, d.m_82537_(a).m_82541_()};
    }

    /**
     * Stirs the input with multiply and xor-shift steps and keeps 24 bits, so the result lies in
     * [0, 1) in steps of 1/16,777,216, and equal inputs always give equal outputs.
     */
    public static float hash(long x) {
        x = x * -7046029254386353131L + 7146057691288625177L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        int h = (int) ((x ^ (x >>> 29)) >>> 40);
        return h / 16777216.0F;
    }

    /**
     * Interpolates each 8-bit channel separately, with t clamped to 0-1, and drops any alpha byte;
     * mixing 0xFF0000 and 0x0000FF at 0.5 gives 0x800080.
     */
    public static int mix(int a, int b, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t) << 16
                | Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t) << 8
                | Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
    }

    /**
     * Smoothstep curve: it is flat at both ends and maps 0.5 to 0.5.
     */
    public static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Cubic ease-out that starts fast and settles; 0.5 maps to 0.875.
     */
    public static float easeOut(float t) {
        t = 1.0F - Mth.m_14036_(t, 0.0F, 1.0F);
        return 1.0F - t * t * t;
    }

    /**
     * Gives t's position between a and b, clamped to 0-1; span(5, 0, 10) is 0.5.
     */
    public static float span(float t, float a, float b) {
        return Mth.m_14036_((t - a) / (b - a), 0.0F, 1.0F);
    }

    /**
     * Forwards every call unchanged to the current target, except the matrix-taking vertex call,
     * which clamps and transforms the point first.
     */
    private static final class Far implements VertexConsumer {
        private VertexConsumer to;
        private double ex;
        private double ey;
        private double ez;
        private double limit;

        void at(Vec3 v, double limit) {
            this.ex = v.f_82479_;
            this.ey = v.f_82480_;
            this.ez = v.f_82481_;
            this.limit = limit;
        }

        VertexConsumer into(VertexConsumer b) {
            to = b;
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
            // Distance is measured in untransformed space. Beyond the limit, the point is scaled
            // back along the ray from the eye onto the sphere; with the eye at the origin, a limit
            // of 100 and x = 300, x becomes 100.
            double dx = x - ex, dy = y - ey, dz = z - ez;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > limit) {
                double k = limit / d;
                x = (float) (ex + dx * k);
                y = (float) (ey + dy * k);
                z = (float) (ez + dz * k);
            }
            // The matrix is applied here by hand and the result is sent through the three-double
            // call, so the target never sees the matrix and the clamp happens in the caller's
            // space.
            to.m_5483_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            to.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            to.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            to.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            to.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            to.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            to.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            to.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            to.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            to.m_141991_();
        }
    }

    /**
     * Extending RenderType gives shade unqualified access to the inherited state constants it
     * composes.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bytes,
                      boolean crumble, boolean sort, Runnable open, Runnable close) {
            super(name, format, mode, bytes, crumble, sort, open, close);
        }

        /**
         * Builds a named QUADS type with a 262,144-byte size and sorting enabled, composed from
         * inherited states; SkyPen still gives it a 1,048,576-byte builder of its own.
         */
        static RenderType shade() {
            return RenderType.m_173215_("judgment_look_shade", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 262_144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}

/*
 * Builds camera-facing discs, ribbons, rings and box outlines out of quad vertices, writing into
 * three static buffers that every pen shares, one per render type. A pen is made from a pose stack
 * and camera. Its constructor takes the stage matrix, the eye position and the camera's left and
 * up axes, and fetches one consumer per buffer; finish() must then be called to draw everything.
 * Each vertex is offset by the eye in double precision before narrowing to float, so far-off world
 * coordinates keep their precision. Most shapes go from full strength at their core to zero at
 * their edges.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Immediate-mode pen for the authority overlays. Three dedicated buffers (opaque, soft translucent and
 * bloom light) are flushed together in {@link #finish()}. Positions are captured relative to the eye in
 * double precision.
 */
public final class AuthorityPen {

    /**
     * The int passed to make selects opaque (0), sorted translucent (1) or bloom-light (2) state;
     * the same types are the keys into S.
     */
    private static final RenderType SOLID = Types.make("authority_solid", 0);
    private static final RenderType SOFT = Types.make("authority_soft", 1);
    private static final RenderType LIGHT = Types.make("authority_light", 2);

    /**
     * Each render type gets its own builder, the light one four times larger (1 << 19 bytes). The
     * 256-byte builder is the fallback for any type outside the map.
     */
    private static final MultiBufferSource.BufferSource S =
            MultiBufferSource.m_109900_(Map.of(
                    SOLID, new BufferBuilder(1 << 17),
                    SOFT, new BufferBuilder(1 << 17),
                    LIGHT, new BufferBuilder(1 << 19)
            ), new BufferBuilder(256));

    final Matrix4f m;
    public final Vec3 eye;
    /**
     * Camera axes, read once per pen, that facing uses to place points on the plane facing the
     * camera.
     */
    final Vector3f left;
    final Vector3f up;

    final VertexConsumer solid, soft, light;

    public AuthorityPen(PoseStack pose, Camera cam) {
        m = LevelStageMatrix.forStage(pose);
        eye = cam.m_90583_();
        left = cam.m_252775_();
        up = cam.m_253028_();
        solid = S.m_6299_(SOLID);
        soft = S.m_6299_(SOFT);
        light = S.m_6299_(LIGHT);
    }

    public void finish() {
        RenderSystem.depthMask(true);
        // Opaque geometry is drawn first so that the soft and light passes after it are
        // depth-tested against it.
        S.m_109912_(SOLID);
        S.m_109912_(SOFT);
        S.m_109912_(LIGHT);
    }

    // ---- immediate vertices (relative to the eye) ----

    public void lv(double x, double y, double z, float[] c, float a) {
        // Light vertices scale their color by a and keep alpha at 1, so brightness, not opacity,
        // carries the fade; a = 0 gives a black vertex.
        light.m_252986_(m, (float) (x - eye.f_82479_), (float) (y - eye.f_82480_), (float) (z - eye.f_82481_))
                .m_85950_(c[0] * a, c[1] * a, c[2] * a, 1f).m_5752_();
    }

    public void lv(Vec3 p, float[] c, float a) {
        lv(p.f_82479_, p.f_82480_, p.f_82481_, c, a);
    }

    public void sv(double x, double y, double z, float[] c, float a) {
        // Soft vertices keep their color and carry a in the alpha channel instead.
        soft.m_252986_(m, (float) (x - eye.f_82479_), (float) (y - eye.f_82480_), (float) (z - eye.f_82481_))
                .m_85950_(c[0], c[1], c[2], a).m_5752_();
    }

    /**
     * Opaque vertices take explicit r, g, b with alpha fixed at 1.
     */
    public void ov(double x, double y, double z, float r, float g, float b) {
        solid.m_252986_(m, (float) (x - eye.f_82479_), (float) (y - eye.f_82480_), (float) (z - eye.f_82481_))
                .m_85950_(r, g, b, 1f).m_5752_();
    }

    /** A point on the camera-facing plane at angle a, radius r around a center. */
    public Vec3 facing(Vec3 c, double a, double r) {
        // Angle 0 lands r along left and pi/2 lands r along up, so sweeping a from 0 to 2*pi
        // traces a circle facing the camera.
        double ll = Math.cos(a) * r, u = Math.sin(a) * r;
        return new Vec3(c.f_82479_ + left.x() * ll + up.x() * u,
                c.f_82480_ + left.y() * ll + up.y() * u,
                c.f_82481_ + left.z() * ll + up.z() * u);
    }

    // ---- camera-facing glow disc ----

    public void glow(Vec3 c, double r, float[] col, float a) {
        if (a <= 0f) return;
        // Each of the 16 wedges is a quad whose first and last corners are both the center, so it
        // draws as a triangle. The center is at strength a and the rim at 0, giving a radial fade.
        int n = 16;
        for (int i = 0; i < n; i++) {
            Vec3 p0 = facing(c, i * Math.PI * 2 / n, r), p1 = facing(c, (i + 1) * Math.PI * 2 / n, r);
            lv(c, col, a);
            lv(p0, col, 0f);
            lv(p1, col, 0f);
            lv(c, col, a);
        }
    }

    // ---- soft camera-facing disc ----

    public void puff(Vec3 c, double r, float[] col, float a) {
        if (a <= 0f) return;
        // Same repeated-center wedge trick as glow, with 12 wedges, written to the soft buffer
        // with alpha fading to 0 at the rim.
        int n = 12;
        for (int i = 0; i < n; i++) {
            Vec3 p0 = facing(c, i * Math.PI * 2 / n, r), p1 = facing(c, (i + 1) * Math.PI * 2 / n, r);
            sv(c.f_82479_, c.f_82480_, c.f_82481_, col, a);
            sv(p0.f_82479_, p0.f_82480_, p0.f_82481_, col, 0f);
            sv(p1.f_82479_, p1.f_82480_, p1.f_82481_, col, 0f);
            sv(c.f_82479_, c.f_82480_, c.f_82481_, col, a);
        }
    }

    // ---- camera-facing ribbon between two points at half-width ----

    public void line(Vec3 a, Vec3 b, double width, float[] col, float ca, float cb) {
        // Nothing is drawn when both ends are invisible.
        if (ca <= 0f && cb <= 0f) return;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        double mx = (a.f_82479_ + b.f_82479_) * 0.5 - eye.f_82479_;
        double my = (a.f_82480_ + b.f_82480_) * 0.5 - eye.f_82480_;
        double mz = (a.f_82481_ + b.f_82481_) * 0.5 - eye.f_82481_;
        // Crossing the segment direction with the eye-to-midpoint vector gives a side vector that
        // is perpendicular to both, so the ribbon lies flat toward the camera.
        double cx = dy * mz - dz * my, cy = dz * mx - dx * mz, cz = dx * my - dy * mx;
        double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The cross product vanishes for a zero-length segment or one pointing straight at the
        // eye; returning here avoids dividing by nearly zero.
        if (l < 1.0E-9) return;
        // k is scaled to length width, so the ribbon extends width on each side of the centerline.
        double kx = cx * (width / l), ky = cy * (width / l), kz = cz * (width / l);
        // Two quads, one on the minus side and one on the plus side. Each has the centerline at ca
        // and cb and its outer edge at 0, so the ribbon fades sideways.
        lv(a.f_82479_ - kx, a.f_82480_ - ky, a.f_82481_ - kz, col, 0f);
        lv(a.f_82479_, a.f_82480_, a.f_82481_, col, ca);
        lv(b.f_82479_, b.f_82480_, b.f_82481_, col, cb);
        lv(b.f_82479_ - kx, b.f_82480_ - ky, b.f_82481_ - kz, col, 0f);
        lv(a.f_82479_, a.f_82480_, a.f_82481_, col, ca);
        lv(a.f_82479_ + kx, a.f_82480_ + ky, a.f_82481_ + kz, col, 0f);
        lv(b.f_82479_ + kx, b.f_82480_ + ky, b.f_82481_ + kz, col, 0f);
        lv(b.f_82479_, b.f_82480_, b.f_82481_, col, cb);
    }

    public void line(Vec3 a, Vec3 b, double width, float[] col, float c) {
        line(a, b, width, col, c, c);
    }

    // ---- ring in the plane spanned by u and w ----

    public void ring(Vec3 c, Vec3 u, Vec3 w, double r, double thick, float[] col, float a) {
        if (a <= 0f || r <= 0.0) return;
        // Segment count is r*6 clamped to 24..160: r = 2 gives 12, raised to 24; r = 10 gives 60;
        // r = 40 gives 240, capped at 160.
        int segs = Math.min(Math.max(24, (int) (r * 6)), 160);
        for (int i = 0; i < segs; i++) {
            double ta = i * Math.PI * 2 / segs, tb = (i + 1) * Math.PI * 2 / segs;
            // The result is a circle only when u and w are perpendicular unit vectors; otherwise
            // it is an ellipse.
            Vec3 dA = u.m_82490_(Math.cos(ta)).m_82549_(w.m_82490_(Math.sin(ta)));
            Vec3 dB = u.m_82490_(Math.cos(tb)).m_82549_(w.m_82490_(Math.sin(tb)));
            Vec3 p0 = c.m_82549_(dA.m_82490_(r)), p1 = c.m_82549_(dB.m_82490_(r));
            // Per segment, one quad fades from radius r inward to r - thick and another from r
            // outward to r + thick, with full strength along radius r.
            lv(c.m_82549_(dA.m_82490_(r - thick)), col, 0f);
            lv(p0, col, a);
            lv(p1, col, a);
            lv(c.m_82549_(dB.m_82490_(r - thick)), col, 0f);
            lv(p0, col, a);
            lv(c.m_82549_(dA.m_82490_(r + thick)), col, 0f);
            lv(c.m_82549_(dB.m_82490_(r + thick)), col, 0f);
            lv(p1, col, a);
        }
    }

    /** Horizontal ring, regardless of the camera's pitch. */
    public void groundRing(Vec3 c, double r, double thick, float[] col, float a) {
        // The x and z unit axes span the horizontal plane, so the ring ignores camera orientation.
        ring(c, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), r, thick, col, a);
    }

    // ---- box edges as camera-facing ribbons ----

    public void box(AABB b, double width, float[] col, float a) {
        // Corners 0 to 3 go around the min-y face and 4 to 7 around the max-y face in the same
        // order.
        Vec3[] p = {
                new Vec3(b.f_82288_, b.f_82289_, b.f_82290_), new Vec3(b.f_82291_, b.f_82289_, b.f_82290_),
                new Vec3(b.f_82291_, b.f_82289_, b.f_82293_), new Vec3(b.f_82288_, b.f_82289_, b.f_82293_),
                new Vec3(b.f_82288_, b.f_82292_, b.f_82290_), new Vec3(b.f_82291_, b.f_82292_, b.f_82290_),
                new Vec3(b.f_82291_, b.f_82292_, b.f_82293_), new Vec3(b.f_82288_, b.f_82292_, b.f_82293_)
        };
        // Four bottom edges, four top edges, then four vertical edges joining corner i to i + 4.
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) line(p[e[0]], p[e[1]], width, col, a);
    }

    // ---- integer hash mapped to [0, 1] ----

    static double hash(int x, int y, int z) {
        // Multiplications overflow and wrap, which Java defines. Xor-shift rounds then mix the
        // high bits into the low ones.
        int h = (x * 668265261) ^ (y * 374761393) ^ (z * 1640531527);
        h = (h ^ (h >>> 15)) * 739982445;
        h = (h ^ (h >>> 12)) * 695872825;
        h = h ^ (h >>> 15);
        // The low 24 bits are divided by their maximum, so the result spans 0.0 to 1.0 inclusive.
        return (h & 0xFFFFFF) / (double) 0xFFFFFF;
    }

    /**
     * Subclassing RenderType gives access to its protected factory and shared state constants.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean sort, Runnable a, Runnable b) {
            super(n, f, m, s, c, sort, a, b);
        }

        /** mode 0 = opaque, 1 = translucent and sorted, 2 = light written to the bloom target. */
        static RenderType make(String name, int transparency) {
            // All three types use quads, a 1 << 16 buffer size and no crumbling, and only mode 1
            // sorts. The mode picks the transparency and write mask; mode 2 draws to
            // Bloom.output(), and the others to the default target.
            return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 16, false, transparency == 1,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(transparency == 0 ? f_110134_ : transparency == 1 ? f_110139_ : f_110136_)
                            .m_110675_(transparency == 2 ? Bloom.output() : f_110123_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(transparency == 0 ? f_110114_ : f_110115_)
                            .m_110691_(false));
        }
    }
}

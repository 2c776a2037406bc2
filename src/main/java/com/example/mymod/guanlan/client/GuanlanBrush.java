/*
 * Queues translucent geometry for the Guanlan effects into two render types, water and glow, each
 * with its own builder in one static buffer source. begin captures the pose matrix and camera
 * position. strand, sheet, annulus and disc break shapes into quads, and every vertex is moved
 * into camera-relative space before the matrix is applied. Fades are baked into per-vertex alpha,
 * so the shape methods only build geometry. Nothing is drawn until finish draws the pending
 * buffers of both types.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.client.Bloom;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class GuanlanBrush
{
    /**
     * Shared palette; each channel is a 0..1 float passed straight into the vertex colour.
     */
    static final Color DEEP = new Color(0.04f, 0.18f, 0.28f);
    static final Color SEA = new Color(0.10f, 0.40f, 0.52f);
    static final Color SHALLOW = new Color(0.42f, 0.76f, 0.80f);
    static final Color FOAM = new Color(0.93f, 0.98f, 0.99f);
    static final Color GLINT = new Color(1f, 0.93f, 0.74f);
    static final Color CYAN = new Color(0.62f, 0.92f, 0.95f);

    private static final RenderType WATER_TYPE = Types.water();
    private static final RenderType GLOW_TYPE = Types.glow();
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Built from a map that gives each of the two types its own builder (131072 and 65536 bytes),
     * with a 256-byte builder for any other type. Being static, it is shared by every brush
     * instance.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(WATER_TYPE, new BufferBuilder(1 << 17), GLOW_TYPE, new BufferBuilder(1 << 16)),
            new BufferBuilder(256));

    /**
     * Fetched from BUFFERS when the brush is created; callers pass one of these into the shape
     * methods to choose the water or glow pass.
     */
    final VertexConsumer water;
    final VertexConsumer glow;
    private final Matrix4f matrix;
    private final Vec3 camera;
    /**
     * Scratch arrays overwritten by each tapered strand call, so a tapered strand samples at most
     * 1024 points and one brush fills them for one strand at a time.
     */
    private final float[] alphaProfile = new float[1024];
    private final float[] widthProfile = new float[1024];

    private GuanlanBrush(Matrix4f matrix, Vec3 camera)
    {
        this.matrix = matrix;
        this.camera = camera;
        water = BUFFERS.m_6299_(WATER_TYPE);
        glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    static GuanlanBrush begin(Matrix4f matrix, Vec3 camera) { return new GuanlanBrush(matrix, camera); }

    /**
     * Draws and clears what is queued for each type; geometry queued after this waits for the next
     * finish.
     */
    void finish()
    {
        BUFFERS.m_109912_(WATER_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() { return camera; }

    /**
     * Samples the taper at evenly spaced t from 0 to 1 over the first min(count, 1024) points,
     * then delegates. With count 5, t runs 0, 0.25, 0.5, 0.75, 1; under BRUSH the alpha at 0.25 is
     * sin(π/4)·1.6 ≈ 1.13, clamped to 1. Points past 1024 are dropped.
     */
    void strand(VertexConsumer consumer, Vec3[] points, int count, Taper taper, double width,
            Color color, float peak)
    {
        int samples = Math.min(count, alphaProfile.length);
        for (int i = 0; i < samples; i++)
        {
            // Guards the division: a single sample gets t 0, and the delegate then rejects it as
            // too short.
            float t = samples <= 1 ? 0f : (float) i / (samples - 1);
            alphaProfile[i] = taper.alpha(t);
            widthProfile[i] = taper.width(t);
        }
        strand(consumer, points, alphaProfile, widthProfile, samples, width, color, peak);
    }

    /**
     * Draws a ribbon as two quads per segment, each running from the centre line at full alpha out
     * to an edge at zero, so the strand fades sideways. points, alphas and widths must each hold
     * at least count entries, and width is a half-width scaled per point.
     */
    void strand(VertexConsumer consumer, Vec3[] points, float[] alphas, float[] widths,
            int count, double width, Color color, float peak)
    {
        // Fewer than two points form no segment, and a near-zero peak would leave every vertex
        // invisible.
        if (count < 2 || peak <= 0.003f) return;
        Vec3 previousSide = null;
        Vec3 previous = null;
        float previousAlpha = 0f;
        double previousWidth = 0;
        for (int i = 0; i < count; i++)
        {
            Vec3 point = points[i];
            // Central difference, one-sided at the two ends, so each side vector follows the local
            // direction of the line.
            Vec3 tangent = points[Math.min(count - 1, i + 1)].m_82546_(points[Math.max(0, i - 1)]);
            Vec3 side = side(tangent, point, previousSide);
            float alpha = peak * alphas[i];
            double strandWidth = width * widths[i];
            // A segment whose two ends are both nearly transparent is skipped, but its point still
            // becomes the previous point for the next segment.
            if (previous != null && (alpha > 0.002f || previousAlpha > 0.002f))
            {
                quad(consumer,
                        previous.m_82549_(previousSide.m_82490_(previousWidth)), color, 0f,
                        point.m_82549_(side.m_82490_(strandWidth)), color, 0f,
                        point, color, alpha, previous, color, previousAlpha);
                quad(consumer,
                        previous, color, previousAlpha,
                        point, color, alpha,
                        point.m_82546_(side.m_82490_(strandWidth)), color, 0f,
                        previous.m_82546_(previousSide.m_82490_(previousWidth)), color, 0f);
            }
            previousSide = side;
            previous = point;
            previousAlpha = alpha;
            previousWidth = strandWidth;
        }
    }

    /**
     * Fills the band between two parallel polylines, one quad per segment. alpha[i] is scaled by
     * peakA on the a edge and by peakB on the b edge, so the band can fade across as well as
     * along.
     */
    void sheet(VertexConsumer consumer, Vec3[] a, Vec3[] b, float[] alpha, int count,
            Color colorA, float peakA, Color colorB, float peakB)
    {
        for (int i = 1; i < count; i++)
        {
            float low = alpha[i - 1];
            float high = alpha[i];
            if (low <= 0.002f && high <= 0.002f) continue;
            quad(consumer, a[i - 1], colorA, peakA * low, a[i], colorA, peakA * high,
                    b[i], colorB, peakB * high, b[i - 1], colorB, peakB * low);
        }
    }

    /**
     * Soft horizontal ring: each sector gets two quads that fade from zero at inner up to peak at
     * the mid radius and back to zero at outer. With inner 1 and outer 3 the peak sits at radius
     * 2.
     */
    void annulus(VertexConsumer consumer, Vec3 centre, double inner, double outer, int sides,
            Color color, float peak)
    {
        double mid = (inner + outer) * 0.5;
        for (int i = 0; i < sides; i++)
        {
            double a0 = 6.2831855F * i / sides;
            double a1 = 6.2831855F * (i + 1) / sides;
            Vec3 i0 = ring(centre, inner, a0), i1 = ring(centre, inner, a1);
            Vec3 m0 = ring(centre, mid, a0), m1 = ring(centre, mid, a1);
            Vec3 o0 = ring(centre, outer, a0), o1 = ring(centre, outer, a1);
            quad(consumer, i0, color, 0f, i1, color, 0f, m1, color, peak, m0, color, peak);
            quad(consumer, m0, color, peak, m1, color, peak, o1, color, 0f, o0, color, 0f);
        }
    }

    /**
     * Each quad repeats the centre as its first and last vertex, which makes a triangle fan from
     * peak alpha at the centre to zero at the rim.
     */
    void disc(VertexConsumer consumer, Vec3 centre, double radius, int sides, Color color, float peak)
    {
        for (int i = 0; i < sides; i++)
        {
            quad(consumer, centre, color, peak,
                    ring(centre, radius, 6.2831855F * i / sides), color, 0f,
                    ring(centre, radius, 6.2831855F * (i + 1) / sides), color, 0f,
                    centre, color, peak);
        }
    }

    void quad(VertexConsumer consumer, Vec3 p0, Color c0, float a0,
            Vec3 p1, Color c1, float a1, Vec3 p2, Color c2, float a2, Vec3 p3, Color c3, float a3)
    {
        vertex(consumer, p0, c0, a0);
        vertex(consumer, p1, c1, a1);
        vertex(consumer, p2, c2, a2);
        vertex(consumer, p3, c3, a3);
    }

    /**
     * The camera is subtracted in double precision before the values are narrowed to float, which
     * keeps precision far from the world origin. Alpha is clamped to 0..1; the colour is passed
     * unchanged.
     */
    private void vertex(VertexConsumer consumer, Vec3 point, Color color, float alpha)
    {
        consumer.m_252986_(matrix, (float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_)).m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0f, 1f)).m_5752_();
    }

    // Unit vector across the strand, facing the camera; falls back to the previous side or a fixed axis.
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 previous)
    {
        // Crossing the tangent with the direction to the camera gives a vector across the line and
        // perpendicular to the view, so the ribbon faces the viewer.
        Vec3 side = tangent.m_82537_(camera.m_82546_(point));
        double length = side.m_82553_();
        // Near zero when the tangent is zero or points along the view direction. The previous side
        // keeps the ribbon continuous; the cross with UP covers a first point, and the x axis
        // covers a vertical or zero tangent.
        if (length < 1.0e-6)
        {
            if (previous != null) return previous;
            side = tangent.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0e-6) return new Vec3(1, 0, 0);
        }
        return side.m_82490_(1 / length);
    }

    /**
     * Point on a horizontal circle at the centre's height; angle 0 lies on +x and turns toward +z.
     */
    static Vec3 ring(Vec3 centre, double radius, double angle)
    {
        return centre.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /**
     * Smoothstep on t clamped to 0..1: t 0.25 gives 0.15625 and t 0.5 gives 0.5.
     */
    static double smooth(double t) { t = Mth.m_14008_(t, 0, 1); return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out, 1 − (1 − t)³ on the clamped t: t 0.5 gives 0.875.
     */
    static double out(double t) { t = 1 - Mth.m_14008_(t, 0, 1); return 1 - t * t * t; }

    record Color(float r, float g, float b)
    {
        /**
         * Linear blend with the amount clamped to 0..1; amount 0 returns this colour's channels, 1
         * returns other's.
         */
        Color mix(Color other, float amount)
        {
            amount = Mth.m_14036_(amount, 0, 1);
            return new Color(Mth.m_14179_(amount, r, other.r), Mth.m_14179_(amount, g, other.g),
                    Mth.m_14179_(amount, b, other.b));
        }
    }

    /**
     * Maps a position t in 0..1 along a strand to width and alpha multipliers; FLAT keeps both at
     * the default 1.
     */
    interface Taper
    {
        Taper FLAT = new Taper() { };
        Taper BRUSH = new Taper()
        {
            // Width never falls below 0.30, and the 0.92t + 0.04 remap keeps the ends off the
            // sine's zeros: t 0 gives about 0.39 and t 0.5 gives 1.
            @Override public float width(float t) { return 0.30f + 0.70f * Mth.m_14031_(3.1415927F * Mth.m_14036_(t * 0.92f + 0.04f, 0, 1)); }
            // Alpha is zero at both ends and, with the 1.6 gain, reaches 1 once sin(πt) passes
            // 0.625.
            @Override public float alpha(float t) { return Mth.m_14036_(Mth.m_14031_(3.1415927F * t) * 1.6f, 0, 1); }
        };
        Taper DROP = new Taper()
        {
            // Grows from a 0.15 tail at t 0 to full width at t 1; alpha reaches 1 at t = 2/3 and
            // stays there.
            @Override public float width(float t) { return 0.15f + 0.85f * t; }
            @Override public float alpha(float t) { return Mth.m_14036_(t * 1.5f, 0, 1); }
        };

        default float width(float t) { return 1; }
        default float alpha(float t) { return 1; }
    }

    /**
     * Extends RenderType so that its protected factory and state constants are in scope; the
     * constructor is not called in this class.
     */
    private static final class Types extends RenderType
    {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                boolean affectsCrumbling, boolean sort, Runnable setup, Runnable clear)
        {
            super(name, format, mode, size, affectsCrumbling, sort, setup, clear);
        }

        static RenderType water()
        {
            // Position-and-colour quads, matching what vertex writes, with no crumbling and no
            // sorting.
            return m_173215_("guanlan_water", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 17,
                    false, false, CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType glow()
        {
            // Uses the same format, mode and most of the same state as water, but a different
            // transparency constant, and it adds the output target that Bloom.output() supplies.
            return m_173215_("guanlan_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 16,
                    false, false, CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110675_(Bloom.output()).m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}

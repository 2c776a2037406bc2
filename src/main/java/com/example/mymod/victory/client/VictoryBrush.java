/*
 * Client-side helper that turns world-space shapes into camera-relative, vertex-coloured quads for
 * three shared render layers, drawn underneath, as opaque matter, and as bloom-routed glow. A
 * caller gets a brush from begin with the current pose stack and camera position, emits shapes
 * through primitives such as sprite, line, ribbon, ring and groundStrip, then calls finish to
 * flush all three layers in a fixed order. Every primitive ends up in quad and vertex, which
 * subtract the camera position and apply the stage matrix. The static helpers (blend, ramp, the
 * easing curves, envelope, hash, rotate) supply the colours, alphas and directions those
 * primitives take.
 */
package com.example.mymod.victory.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VictoryBrush implements VictoryGreatsword.Sink {

    /**
     * Holder class, so the render types and their buffers are built only when a brush is first
     * created, not when VictoryBrush itself is loaded.
     */
    private static final class Layers {
        private static final RenderType UNDER_TYPE = Types.light("victory_under");
        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.light("victory_glow");

        /**
         * One dedicated builder per layer, sized 64K, 128K and 256K bytes, is shared by every
         * brush instance; the 256-byte builder takes any other render type passed to this source.
         */
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
                UNDER_TYPE, new BufferBuilder(64 * 1024),
                MATTER_TYPE, new BufferBuilder(128 * 1024),
                GLOW_TYPE, new BufferBuilder(256 * 1024)
        ), new BufferBuilder(256));
    }

    private final Matrix4f matrix;
    private final Vec3 camera;

    public final VertexConsumer under;
    public final VertexConsumer matter;
    public final VertexConsumer glow;

    /**
     * Fetches the three layer consumers up front, so callers write straight into the public fields
     * between begin and finish.
     */
    private VictoryBrush(PoseStack poseStack, Vec3 camera) {
        this.matrix = LevelStageMatrix.forStage(poseStack);
        this.camera = camera;
        this.under = Layers.BUFFERS.m_6299_(Layers.UNDER_TYPE);
        this.matter = Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE);
        this.glow = Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE);
    }

    public static VictoryBrush begin(PoseStack poseStack, Vec3 camera) {
        return new VictoryBrush(poseStack, camera);
    }

    /**
     * Flushes under, then matter, then glow, so within one frame the glow quads are submitted
     * after the solid geometry.
     */
    public void finish() {
        Layers.BUFFERS.m_109912_(Layers.UNDER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    public Vec3 camera() {
        return camera;
    }

    /**
     * Lets a VictoryGreatsword send its glow quads through this brush, with per-corner colour and
     * alpha.
     */
    @Override
    public void glow(Vec3 a, int ca, float la, Vec3 b, int cb, float lb, Vec3 c, int cc, float lc, Vec3 d, int cd, float ld) {
        quad(glow, a, ca, la, b, cb, lb, c, cc, lc, d, cd, ld);
    }

    public static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Returns a camera-facing orthonormal basis {x, y, z}, with z pointing from the point toward
     * the camera. If the point sits on the camera, z defaults to +Z. If z is parallel to UP, their
     * cross product vanishes and x falls back to +X, so the basis stays defined when looking
     * straight up or down.
     */
    public Vec3[] billboard(Vec3 point) {
        Vec3 toCam = camera.m_82546_(point);
        if (toCam.m_82556_() < 1.0e-8) toCam = new Vec3(0, 0, 1);
        Vec3 zAxis = toCam.m_82541_();
        Vec3 xAxis = zAxis.m_82537_(UP);
        if (xAxis.m_82556_() < 1.0e-6) xAxis = new Vec3(1, 0, 0);
        xAxis = xAxis.m_82541_();
        Vec3 yAxis = xAxis.m_82537_(zAxis).m_82541_();
        return new Vec3[]{xAxis, yAxis, zAxis};
    }

    /**
     * Draws a soft round spot as a fan of quads whose last vertex repeats the centre, giving one
     * triangle per segment. Alpha runs from full at the centre to zero at the rim. Radii above 1.5
     * get 20 segments and smaller ones 12.
     */
    public void sprite(VertexConsumer out, Vec3 center, double radius, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        Vec3[] basis = billboard(center);
        int segments = radius > 1.5 ? 20 : 12;
        for (int i = 0; i < segments; i++) {
            double angle0 = (6.2831855F * i) / segments;
            double angle1 = (6.2831855F * (i + 1)) / segments;
            Vec3 p0 = center.m_82549_(basis[0].m_82490_(Math.cos(angle0) * radius)).m_82549_(basis[1].m_82490_(Math.sin(angle0) * radius));
            Vec3 p1 = center.m_82549_(basis[0].m_82490_(Math.cos(angle1) * radius)).m_82549_(basis[1].m_82490_(Math.sin(angle1) * radius));
            quad(out, center, color, alpha, p0, color, 0.0f, p1, color, 0.0f, center, color, alpha);
        }
    }

    /**
     * Billboarded annulus from inner to outer radius over a full turn. It is skipped when both
     * alphas are negligible or when the ring would have no thickness.
     */
    public void halo(VertexConsumer out, Vec3 center, double inner, double outer, int colorIn, float aIn, int colorOut, float aOut) {
        if (aIn <= 0.003f && aOut <= 0.003f || outer <= inner) return;
        Vec3[] basis = billboard(center);
        ring(out, center, basis[0], basis[1], inner, outer, 0.0, 6.2831854820251465, colorIn, aIn, colorOut, aOut);
    }

    /**
     * Star-shaped sparkle. Each spoke is a quad with both tip vertices at the same point, so it
     * tapers from a base 14% of radius wide down to nothing. With more than four spokes the
     * odd-indexed ones are 55% long, so six spokes alternate long and short. A core sprite at 22%
     * of radius finishes it.
     */
    public void glint(VertexConsumer out, Vec3 center, double radius, int spokes, double phase, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        Vec3[] basis = billboard(center);
        double halfWidth = radius * 0.07;
        for (int i = 0; i < spokes; i++) {
            double angle = phase + (6.2831855F * i) / spokes;
            double length = ((i & 1) != 0 && spokes > 4) ? radius * 0.55 : radius;
            Vec3 dir = basis[0].m_82490_(Math.cos(angle)).m_82549_(basis[1].m_82490_(Math.sin(angle)));
            Vec3 perp = basis[0].m_82490_(-Math.sin(angle)).m_82549_(basis[1].m_82490_(Math.cos(angle)));
            Vec3 tip = center.m_82549_(dir.m_82490_(length));
            quad(out,
                    center.m_82549_(perp.m_82490_(halfWidth)), color, alpha,
                    tip, color, 0.0f,
                    tip, color, 0.0f,
                    center.m_82546_(perp.m_82490_(halfWidth)), color, alpha);
        }
        sprite(out, center, radius * 0.22, color, alpha);
    }

    public void line(VertexConsumer out, Vec3 a, Vec3 b, double width, int color, float alpha) {
        line(out, a, b, width, width, color, alpha, color, alpha);
    }

    /**
     * Draws a camera-facing strip as two quads that share the centre line. Alpha is full along a–b
     * and falls to zero at each offset edge, which feathers both sides. Segments shorter than 1e-5
     * are dropped.
     */
    public void line(VertexConsumer out, Vec3 a, Vec3 b, double widthA, double widthB,
                     int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003f && alphaB <= 0.003f) return;
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0e-10) return;
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        Vec3 across = side(axis, mid, null);
        Vec3 offA = across.m_82490_(widthA);
        Vec3 offB = across.m_82490_(widthB);
        quad(out,
                a.m_82549_(offA), colorA, 0.0f,
                b.m_82549_(offB), colorB, 0.0f,
                b, colorB, alphaB,
                a, colorA, alphaA);
        quad(out,
                a, colorA, alphaA,
                b, colorB, alphaB,
                b.m_82546_(offB), colorB, 0.0f,
                a.m_82546_(offA), colorA, 0.0f);
    }

    /**
     * Draws a polyline as feathered strip segments. The sideways direction at each point comes
     * from its neighbours, and the previous direction is passed to side as a fallback, so
     * orientation stays continuous where the path points at the camera. Index 0 only seeds
     * prevAcross. A segment is skipped only when both of its end alphas are negligible. All arrays
     * need at least count entries.
     */
    public void ribbon(VertexConsumer out, Vec3[] points, int count, float[] widths, float[] alphas, int[] colors) {
        if (count < 2) return;
        Vec3 prevAcross = null;
        for (int i = 0; i < count; i++) {
            Vec3 ahead = points[Math.min(count - 1, i + 1)];
            Vec3 behind = points[Math.max(0, i - 1)];
            Vec3 across = side(ahead.m_82546_(behind), points[i], prevAcross);
            if (i > 0 && (alphas[i] > 0.003f || alphas[i - 1] > 0.003f)) {
                Vec3 pa = points[i - 1], pb = points[i];
                Vec3 offA = prevAcross.m_82490_(widths[i - 1]);
                Vec3 offB = across.m_82490_(widths[i]);
                quad(out,
                        pa.m_82549_(offA), colors[i - 1], 0.0f,
                        pb.m_82549_(offB), colors[i], 0.0f,
                        pb, colors[i], alphas[i],
                        pa, colors[i - 1], alphas[i - 1]);
                quad(out,
                        pa, colors[i - 1], alphas[i - 1],
                        pb, colors[i], alphas[i],
                        pb.m_82546_(offB), colors[i], 0.0f,
                        pa.m_82546_(offA), colors[i - 1], 0.0f);
            }
            prevAcross = across;
        }
    }

    /**
     * Like ribbon, but the caller supplies the sideways vector per point in B, scaled by widths
     * without normalisation, instead of deriving it from the camera.
     */
    public void sheet(VertexConsumer out, Vec3[] A, Vec3[] B, int count, float[] widths, int[] colors, float[] alphas) {
        for (int i = 0; i < count - 1; i++) {
            if (alphas[i] <= 0.003f && alphas[i + 1] <= 0.003f) continue;
            int j = i + 1;
            Vec3 na = B[i].m_82490_(widths[i]);
            Vec3 nb = B[j].m_82490_(widths[j]);
            quad(out,
                    A[i].m_82549_(na), colors[i], 0.0f,
                    A[j].m_82549_(nb), colors[j], 0.0f,
                    A[j], colors[j], alphas[j],
                    A[i], colors[i], alphas[i]);
            quad(out,
                    A[i], colors[i], alphas[i],
                    A[j], colors[j], alphas[j],
                    A[j].m_82546_(nb), colors[j], 0.0f,
                    A[i].m_82546_(na), colors[i], 0.0f);
        }
    }

    /**
     * Joins two point rows, A and B, into a strip of quads. The float arrays wA and wB are used as
     * per-vertex alpha, not as widths, and a quad is skipped only when all four of its alphas are
     * negligible.
     */
    public void band(VertexConsumer out, Vec3[] A, Vec3[] B, int count,
                     int[] colA, float[] wA, int[] colB, float[] wB) {
        for (int i = 0; i < count - 1; i++) {
            if (wA[i] <= 0.003f && wA[i + 1] <= 0.003f && wB[i] <= 0.003f && wB[i + 1] <= 0.003f) continue;
            int j = i + 1;
            quad(out,
                    A[i], colA[i], wA[i],
                    A[j], colA[j], wA[j],
                    B[j], colB[j], wB[j],
                    B[i], colB[i], wB[i]);
        }
    }

    /**
     * Arc sector in the plane spanned by a and b, which should be unit and perpendicular for a
     * true circle. The segment count is ceil(|span| × max(radiusOut, 0.3) × 4), clamped to 6..96.
     * For a full turn this gives 26 at radius 1, 8 at radius 0.1 because of the 0.3 floor, and 96
     * at radius 5 because of the cap.
     */
    public void ring(VertexConsumer out, Vec3 center, Vec3 a, Vec3 b, double radiusIn, double radiusOut,
                     double angle0, double angle1, int colIn, float inA, int colOut, float outA) {
        if (inA <= 0.003f && outA <= 0.003f || radiusOut <= 0.0) return;
        int segments = Mth.m_14045_((int) Math.ceil(Math.abs(angle1 - angle0) * Math.max(radiusOut, 0.3) * 4.0), 6, 96);
        for (int i = 0; i < segments; i++) {
            double t0 = Mth.m_14139_((double) i / segments, angle0, angle1);
            double t1 = Mth.m_14139_((double) (i + 1) / segments, angle0, angle1);
            Vec3 u0 = a.m_82490_(Math.cos(t0)).m_82549_(b.m_82490_(Math.sin(t0)));
            Vec3 u1 = a.m_82490_(Math.cos(t1)).m_82549_(b.m_82490_(Math.sin(t1)));
            quad(out,
                    center.m_82549_(u0.m_82490_(radiusIn)), colIn, inA,
                    center.m_82549_(u1.m_82490_(radiusIn)), colIn, inA,
                    center.m_82549_(u1.m_82490_(radiusOut)), colOut, outA,
                    center.m_82549_(u0.m_82490_(radiusOut)), colOut, outA);
        }
    }

    /**
     * Feathered circular line made from two rings. Alpha rises from 0 at radius−width to full at
     * radius, then falls back to 0 at radius+width. The inner edge is floored at 0.
     */
    public void circle(VertexConsumer out, Vec3 center, Vec3 a, Vec3 b, double radius, double width,
                       double angle0, double angle1, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) return;
        ring(out, center, a, b, Math.max(0.0, radius - width), radius, angle0, angle1, color, 0.0f, color, alpha);
        ring(out, center, a, b, radius, radius + width, angle0, angle1, color, alpha, color, 0.0f);
    }

    public void circle(VertexConsumer out, Vec3 center, Vec3 a, Vec3 b, double radius, double width, int color, float alpha) {
        circle(out, center, a, b, radius, width, 0.0, 6.2831854820251465, color, alpha);
    }

    /**
     * With inner radius 0 every inner vertex lands on the centre, so each segment becomes a
     * triangle of a filled disc.
     */
    public void disc(VertexConsumer out, Vec3 center, Vec3 a, Vec3 b, double radius,
                     int colIn, float inA, int colOut, float outA) {
        ring(out, center, a, b, 0.0, radius, 0.0, 6.2831854820251465, colIn, inA, colOut, outA);
    }

    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    public void groundCircle(VertexConsumer out, Vec3 center, double radius, double width, int color, float alpha) {
        circle(out, center, X, Z, radius, width, color, alpha);
    }

    public void groundDisc(VertexConsumer out, Vec3 center, double radius, int color, float centerAlpha, float edgeAlpha) {
        disc(out, center, X, Z, radius, color, centerAlpha, color, edgeAlpha);
    }

    /**
     * Horizontal counterpart of line. The perpendicular (−dz, dx) is taken in the XZ plane only,
     * so the strip lies flat whatever the camera does, and the Y difference between a and b plays
     * no part in the width direction.
     */
    public void groundStrip(VertexConsumer out, Vec3 a, Vec3 b, double widthA, double widthB,
                            int colorA, float alphaA, int colorB, float alphaB) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0e-5 || alphaA <= 0.003f && alphaB <= 0.003f) return;
        double px = -dz / length, pz = dx / length;
        Vec3 offA = new Vec3(px * widthA, 0.0, pz * widthA);
        Vec3 offB = new Vec3(px * widthB, 0.0, pz * widthB);
        quad(out,
                a.m_82549_(offA), colorA, 0.0f,
                b.m_82549_(offB), colorB, 0.0f,
                b, colorB, alphaB,
                a, colorA, alphaA);
        quad(out,
                a, colorA, alphaA,
                b, colorB, alphaB,
                b.m_82546_(offB), colorB, 0.0f,
                a.m_82546_(offA), colorA, 0.0f);
    }

    /**
     * Submits four vertices in order; the render types use QUADS mode, so each call makes exactly
     * one quad.
     */
    public void quad(VertexConsumer out, Vec3 p0, int c0, float a0, Vec3 p1, int c1, float a1,
                     Vec3 p2, int c2, float a2, Vec3 p3, int c3, float a3) {
        vertex(out, p0, c0, a0);
        vertex(out, p1, c1, a1);
        vertex(out, p2, c2, a2);
        vertex(out, p3, c3, a3);
    }

    /**
     * Expressed as a quad whose last two corners coincide.
     */
    public void tri(VertexConsumer out, Vec3 p0, int c0, float a0, Vec3 p1, int c1, float a1, Vec3 p2, int c2, float a2) {
        quad(out, p0, c0, a0, p1, c1, a1, p2, c2, a2, p2, c2, a2);
    }

    /**
     * Positions are sent relative to the camera, which keeps the float values small far from the
     * origin. Colour is read as 0xRRGGBB, so any top byte is ignored, and alpha is clamped to 0..1
     * here, so callers may pass unclamped values.
     */
    private void vertex(VertexConsumer out, Vec3 position, int color, float alpha) {
        out.m_252986_(matrix, (float) (position.f_82479_ - camera.f_82479_), (float) (position.f_82480_ - camera.f_82480_), (float) (position.f_82481_ - camera.f_82481_))
                .m_85950_(((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_5752_();
    }

    // Unit vector perpendicular to the direction and the line of sight; falls back when they are parallel.
    private Vec3 side(Vec3 along, Vec3 point, Vec3 fallback) {
        // A result shorter than 1e-6 means the direction is parallel to the line of sight. In that
        // case the caller's fallback wins, then the cross product with UP, and finally +X when the
        // direction is also vertical.
        Vec3 r = along.m_82537_(camera.m_82546_(point));
        double len = r.m_82553_();
        if (len < 1.0e-6) {
            if (fallback != null) return fallback;
            r = along.m_82537_(UP);
            len = r.m_82553_();
            if (len < 1.0e-6) return X;
        }
        return r.m_82490_(1.0 / len);
    }

    /**
     * Channel-wise linear mix of two 0xRRGGBB colours, with t clamped to 0..1. For example,
     * blend(0xFF0000, 0x0000FF, 0.5f) rounds 127.5 to 128 on both ends and gives 0x800080. The
     * result carries no alpha byte.
     */
    public static int blend(int a, int b, float t) {
        float k = Mth.m_14036_(t, 0.0f, 1.0f);
        int r = Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Spreads the colours evenly over 0..1. With three colours and u = 0.75, scaled is 1.5, so
     * index is 1 and the result is blend(colors[1], colors[2], 0.5). At u = 1 the index is capped
     * to length−2, so t becomes 1 and the last colour is returned.
     */
    public static int ramp(float u, int... colors) {
        if (colors.length == 1) return colors[0];
        float scaled = Mth.m_14036_(u, 0.0f, 1.0f) * (colors.length - 1);
        int index = Math.min(colors.length - 2, (int) scaled);
        return blend(colors[index], colors[index + 1], scaled - index);
    }

    public static float clamp01(float v) {
        return Mth.m_14036_(v, 0.0f, 1.0f);
    }

    /**
     * Smoothstep: 3u² − 2u³, with zero slope at both ends.
     */
    public static float smooth(float u) {
        u = clamp01(u);
        return u * u * (3.0f - 2.0f * u);
    }

    public static float easeOut(float u) {
        u = 1.0f - clamp01(u);
        return 1.0f - u * u * u;
    }

    public static float easeIn(float u) {
        u = clamp01(u);
        return u * u * u;
    }

    /**
     * Cubic ease-in-out. Both branches give 0.5 at u = 0.5, so the curve is continuous.
     */
    public static float easeInOut(float u) {
        u = clamp01(u);
        return u < 0.5f ? 4.0f * u * u * u : 1.0f - (float) Math.pow(-2.0f * u + 2.0f, 3) / 2.0f;
    }

    /**
     * Progress 0..1 of t through the window starting at start. The 0.0001 floor on duration
     * prevents division by zero, so a zero duration acts as a step.
     */
    public static float span(double t, double start, double duration) {
        return clamp01((float) ((t - start) / Math.max(0.0001, duration)));
    }

    /**
     * Fade in over in and out over out, and 0 outside 0..total. For total 10, in 1 and out 2 at
     * time 0.5, the first factor is smooth(0.5) = 0.5 and the second stays 1 because time is
     * before 8, so the result is 0.5.
     */
    public static float envelope(double time, double total, double in, double out) {
        if (time < 0.0 || time > total) return 0.0f;
        return smooth((float) (time / Math.max(0.001, in))) *
                (1.0f - smooth((float) ((time - (total - out)) / Math.max(0.001, out))));
    }

    // Deterministic pseudo-random value in [0, 1) for a seed and index.
    public static float hash(long seed, int i) {
        // Mixes seed and index with 64-bit odd multipliers and xor-shifts. The final unsigned
        // shift by 40 keeps 24 bits, and dividing by 2^24 maps them into [0, 1).
        long h = seed * 0x9E3779B97F4A7C15L + (long) i * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) >>> 40;
        return h / (float) (1 << 24);
    }

    /**
     * Horizontal perpendicular (−z, 0, x) of forward, normalised; the Y component of forward is
     * ignored. A vertical or zero forward falls back to +X.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        return right.m_82556_() < 1.0e-8 ? X : right.m_82541_();
    }

    /**
     * Rodrigues rotation of v about axis by angle in radians; the axis is expected to be unit
     * length.
     */
    public static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return v.m_82490_(cos)
                .m_82549_(axis.m_82537_(v).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - cos)));
    }

    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Matter and light share the same format, quad mode and other states. They differ only in
         * the transparency state, and light also routes its output to Bloom.output().
         */
        static RenderType matter() {
            return m_173215_("victory_matter", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType light(String name) {
            return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110675_(Bloom.output())
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}

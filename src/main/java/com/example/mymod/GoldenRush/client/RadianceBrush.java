/*
 * Builds glowing gold effects as camera-facing quads and sends them into two render layers that
 * share one static buffer set: a translucent shade layer and a glow layer. Callers get a brush
 * with begin, draw with the primitives or with lance and filament, which are built from them, and
 * then call finish to flush both layers. Every primitive passes through quad and vertex, which
 * subtract the camera position and apply the stage matrix, so callers give positions in world
 * coordinates. The static helpers supply easing, colour blending, seeded randomness and vector
 * frames.
 */
package com.example.mymod.GoldenRush.client;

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

/**
 * Camera-facing strokes drawn into a translucent shade layer and an additive
 * glow layer.
 */
final class RadianceBrush {

    static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Packed 0xRRGGBB colours with no alpha byte; vertex unpacks each channel to 0..1, so GOLD
     * becomes about (1.0, 0.76, 0.28).
     */
    static final int CORE      = 0xFFFBEE;
    static final int PALE      = 0xFFE8A6;
    static final int GOLD      = 0xFFC247;
    static final int AMBER     = 0xF08A1E;
    static final int EMBER     = 0xB4520C;
    static final int SHADE     = 0x3A1A02;

    /**
     * Both consumers are fetched from the shared buffers at construction, so strokes from any
     * brush land in the same batches until finish flushes them.
     */
    final VertexConsumer shade;
    final VertexConsumer glow;

    private final Matrix4f matrix;
    private final Vec3     camera;

    // One buffer set shared by every brush.
    private static final class Layers {
        private static final RenderType SHADE_TYPE = Types.shade();
        private static final RenderType GLOW_TYPE = Types.glow();
        /**
         * The JVM initialises the holder class on first use, so these render types and buffers are
         * created once, when the first brush is made; the glow builder is eight times the size of
         * the shade builder.
         */
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
                Map.of(SHADE_TYPE, new BufferBuilder(32768),
                        GLOW_TYPE, new BufferBuilder(262144)),
                new BufferBuilder(256));
    }

    private RadianceBrush(PoseStack stage, Vec3 cam) {
        this.matrix = LevelStageMatrix.forStage(stage);
        this.camera = cam;
        this.shade = Layers.BUFFERS.m_6299_(Layers.SHADE_TYPE);
        this.glow = Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE);
    }

    /**
     * Each call makes a new brush with its own matrix and camera but the same buffers, so strokes
     * from several brushes made before one finish are flushed together.
     */
    static RadianceBrush begin(PoseStack stage, Vec3 camera) {
        return new RadianceBrush(stage, camera);
    }

    /** Flushes both layers. Callers invoke this once after all brush strokes. */
    void finish() {
        // Shade is ended before glow, so the shade batch is submitted first.
        Layers.BUFFERS.m_109912_(Layers.SHADE_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    Vec3 camera() {
        return camera;
    }

    /** 0 at [from] away from the camera, 1 at [to] or farther. */
    float nearFade(Vec3 point, double from, double to) {
        // Camera distance is mapped linearly onto from..to and then smoothed: with from 2 and to
        // 6, a point 4 away gives t 0.5 and returns 0.5, and a point 1 away clamps to 0. The 0.001
        // floor stops a zero-width range from dividing by zero.
        return smooth((float) ((point.m_82554_(camera) - from) / Math.max(0.001, to - from)));
    }

    // --- primitives -----------------------------------------------------------

    /** Side, up and forward axes of a plane facing the camera. */
    Vec3[] billboard(Vec3 anchor) {
        Vec3 toCam = camera.m_82546_(anchor);
        // A point at the camera has no view direction, so +Z is used as forward.
        if (toCam.m_82556_() < 1.0E-8) toCam = new Vec3(0, 0, 1);
        Vec3 forward = toCam.m_82541_();
        Vec3 across = forward.m_82537_(UP);
        // When the view is straight up or down, forward is parallel to UP and the cross product
        // vanishes, so world X becomes the side axis.
        if (across.m_82556_() < 1.0E-6) across = new Vec3(1, 0, 0);
        Vec3 side = across.m_82541_();
        // Top is rebuilt from side and forward so the three axes stay perpendicular even after a
        // fallback.
        Vec3 top = side.m_82537_(forward).m_82541_();
        return new Vec3[]{side, top, forward};
    }

    /** Camera-facing N-gon. The center has full alpha and the rim fades to zero. */
    void sprite(VertexConsumer buffer, Vec3 at, double radius, int tint, float alpha) {
        if (alpha <= 0.003f || radius <= 0) return;
        Vec3[] axes = billboard(at);
        // Larger sprites get more wedges so the rim stays round; a radius of 1 gives 12 wedges,
        // each spanning a twelfth of the turn.
        int corners = radius > 1.2 ? 20 : 12;
        for (int i = 0; i < corners; i++) {
            double a0 = 6.2831855F * i / corners;
            double a1 = 6.2831855F * (i + 1) / corners;
            Vec3 ring0 = at.m_82549_(axes[0].m_82490_(Math.cos(a0) * radius)).m_82549_(axes[1].m_82490_(Math.sin(a0) * radius));
            Vec3 ring1 = at.m_82549_(axes[0].m_82490_(Math.cos(a1) * radius)).m_82549_(axes[1].m_82490_(Math.sin(a1) * radius));
            // Each wedge is a quad whose first and last vertices are both the centre, so it
            // renders as a triangle from the full-alpha centre to the zero-alpha rim.
            quad(buffer, at, tint, alpha, ring0, tint, 0, ring1, tint, 0, at, tint, alpha);
        }
    }

    /** Camera-facing annulus between [inner] and [outer]. */
    void halo(VertexConsumer buffer, Vec3 at, double inner, double outer,
            int innerTint, float innerAlpha, int outerTint, float outerAlpha) {
        // Because && binds tighter than ||, this returns either when both alphas are negligible or
        // when the annulus has no width.
        if (innerAlpha <= 0.003f && outerAlpha <= 0.003f || outer <= inner) return;
        Vec3[] axes = billboard(at);
        ring(buffer, at, axes[0], axes[1], inner, outer, 0, 6.2831855F,
                innerTint, innerAlpha, outerTint, outerAlpha);
    }

    /** Star of [rays] spikes plus a center sprite; with more than four rays every odd one is shorter. */
    void glint(VertexConsumer buffer, Vec3 at, double length, int rays, double rotation,
            int tint, float alpha) {
        if (alpha <= 0.003f || length <= 0) return;
        Vec3[] axes = billboard(at);
        // Each ray's half-width is 7.5% of the length, so a length of 1 gives a base 0.15 wide.
        double width = length * 0.075;
        for (int i = 0; i < rays; i++) {
            double angle = rotation + 6.2831855F * i / rays;
            // With 8 rays, rays 1, 3, 5 and 7 reach half the length; with 4 or fewer rays, all
            // reach the full length.
            double reach = (rays > 4 && (i & 1) != 0) ? length * 0.5 : length;
            Vec3 dir = axes[0].m_82490_(Math.cos(angle)).m_82549_(axes[1].m_82490_(Math.sin(angle)));
            Vec3 sideways = axes[0].m_82490_(-Math.sin(angle)).m_82549_(axes[1].m_82490_(Math.cos(angle)));
            Vec3 tip = at.m_82549_(dir.m_82490_(reach));
            // The two tip vertices coincide, so each ray is a triangle from a base across the
            // centre to a zero-alpha point.
            quad(buffer, at.m_82549_(sideways.m_82490_(width)), tint, alpha,
                    tip, tint, 0, tip, tint, 0,
                    at.m_82546_(sideways.m_82490_(width)), tint, alpha);
        }
        sprite(buffer, at, length * 0.24, tint, alpha);
    }

    void line(VertexConsumer buffer, Vec3 from, Vec3 to, double width, int tint, float alpha) {
        line(buffer, from, to, width, width, tint, alpha, tint, alpha);
    }

    /** Alpha fades to zero on both edges; the width faces the camera. */
    void line(VertexConsumer buffer, Vec3 from, Vec3 to, double wFrom, double wTo,
            int tFrom, float aFrom, int tTo, float aTo) {
        if (aFrom <= 0.003f && aTo <= 0.003f) return;
        Vec3 axis = to.m_82546_(from);
        if (axis.m_82556_() < 1.0E-10) return;
        // The width direction is perpendicular to both the segment and the view toward its
        // midpoint, which makes the stroke face the camera.
        Vec3 across = side(axis, from.m_82549_(to).m_82490_(0.5), null);
        Vec3 off0 = across.m_82490_(wFrom);
        Vec3 off1 = across.m_82490_(wTo);
        // Each half runs from the centre line, which carries the given alphas, out to an edge at
        // zero alpha, so the stroke fades softly across its width.
        quad(buffer, from.m_82549_(off0), tFrom, 0, to.m_82549_(off1), tTo, 0,
                to, tTo, aTo, from, tFrom, aFrom); // upper half
        quad(buffer, from, tFrom, aFrom, to, tTo, aTo,
                to.m_82546_(off1), tTo, 0, from.m_82546_(off0), tFrom, 0);
    }

    /** Diamond from [from] to [to], widest at the fraction [bulge] along the axis. */
    void kite(VertexConsumer buffer, Vec3 from, Vec3 to, double bulge, double girth,
            int tFrom, float aFrom, int tTo, float aTo) {
        if (aFrom <= 0.003f && aTo <= 0.003f) return;
        Vec3 axis = to.m_82546_(from);
        if (axis.m_82556_() < 1.0E-10) return;
        // A bulge of 0.3 puts the widest point 30% of the way from `from` to `to`.
        Vec3 center = from.m_82549_(axis.m_82490_(bulge));
        Vec3 offset = side(axis, center, null).m_82490_(girth);
        Vec3 edge0 = center.m_82549_(offset);
        Vec3 edge1 = center.m_82546_(offset);
        // Each half goes tip, edge, tip, centre; the edge vertex takes the `to` colour and alpha,
        // while both tips and the centre take the `from` values.
        quad(buffer, from, tFrom, aFrom, edge0, tTo, aTo, to, tFrom, aFrom, center, tFrom, aFrom);
        quad(buffer, from, tFrom, aFrom, center, tFrom, aFrom, to, tFrom, aFrom, edge1, tTo, aTo);
    }

    /** Width varies by vertex, and taper is done in the caller. */
    void ribbon(VertexConsumer buffer, Vec3[] chain, int count,
            float[] widths, float[] openness, int[] tints) {
        // Chain, widths, openness and tints must each hold at least count entries; openness is the
        // alpha along the centre line, and the edges always fade to zero.
        if (count < 2) return;
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            // At the ends the neighbour index is clamped, so the first and last tangents are
            // one-sided differences.
            Vec3 prev = chain[Math.max(0, i - 1)];
            Vec3 next = chain[Math.min(count - 1, i + 1)];
            // The previous side is passed as the fallback so the frame does not jump when a
            // segment points at the camera; the first point has no previous side, so side falls
            // back to UP instead.
            Vec3 s = side(next.m_82546_(prev), chain[i], previousSide);
            // A segment is skipped only when both of its ends are nearly transparent; previousSide
            // is never null here because every earlier pass sets it.
            if (i > 0 && (openness[i] > 0.003f || openness[i - 1] > 0.003f)) {
                Vec3 a = chain[i - 1];
                Vec3 b = chain[i];
                // Segment ends use the side computed at their own point, so neighbouring segments
                // meet at the same edge positions and the strip has no gaps.
                Vec3 oa = previousSide.m_82490_(widths[i - 1]);
                Vec3 ob = s.m_82490_(widths[i]);
                quad(buffer, a.m_82549_(oa), tints[i - 1], 0, b.m_82549_(ob), tints[i], 0,
                        b, tints[i], openness[i], a, tints[i - 1], openness[i - 1]); // upper shell
                quad(buffer, a, tints[i - 1], openness[i - 1], b, tints[i], openness[i],
                        b.m_82546_(ob), tints[i], 0, a.m_82546_(oa), tints[i - 1], 0); // lower shell
            }
            previousSide = s;
        }
    }

    /** Annulus segment from [from] to [to] radians, blending from the inner to the outer edge. */
    void ring(VertexConsumer buffer, Vec3 at, Vec3 uA, Vec3 uB, double inner, double outer,
            double from, double to, int innerI, float iAlpha, int outerI, float oAlpha) {
        if (iAlpha <= 0.003f && oAlpha <= 0.003f || outer <= 0) return;
        // The step count grows with arc length: a full turn with outer 1 gives ceil(25.1) = 26
        // steps, radii below 0.3 count as 0.3, and the result is clamped to 6..72.
        int steps = Mth.m_14045_((int) Math.ceil(Math.abs(to - from) * Math.max(outer, 0.3) * 4.0), 6, 72);
        for (int i = 0; i < steps; i++) {
            double a0 = Mth.m_14139_((double) i / steps, from, to);
            double a1 = Mth.m_14139_((double) (i + 1) / steps, from, to);
            // uA and uB span the ring's plane; with unit perpendicular axes, such as those from
            // billboard, the arc is circular.
            Vec3 d0 = uA.m_82490_(Math.cos(a0)).m_82549_(uB.m_82490_(Math.sin(a0)));
            Vec3 d1 = uA.m_82490_(Math.cos(a1)).m_82549_(uB.m_82490_(Math.sin(a1)));
            // Inner vertices take innerI and iAlpha, and outer ones take outerI and oAlpha, so
            // colour and alpha blend from the inner edge to the outer.
            quad(buffer, at.m_82549_(d0.m_82490_(inner)), innerI, iAlpha, at.m_82549_(d1.m_82490_(inner)), innerI, iAlpha,
                    at.m_82549_(d1.m_82490_(outer)), outerI, oAlpha, at.m_82549_(d0.m_82490_(outer)), outerI, oAlpha);
        }
    }

    void circle(VertexConsumer buffer, Vec3 at, Vec3 uA, Vec3 uB, double radius, double thickness,
            double from, double to, int tint, float alpha) {
        if (alpha <= 0.003f || radius <= 0) return;
        // The two rings meet at the radius: the inner one fades in from zero and the outer one
        // fades out to zero, making a soft band that peaks on the radius; the inner edge is
        // clamped at zero for small radii.
        ring(buffer, at, uA, uB, Math.max(0, radius - thickness), radius, from, to,
                tint, 0, tint, alpha);
        ring(buffer, at, uA, uB, radius, radius + thickness, from, to,
                tint, alpha, tint, 0);
    }

    void circle(VertexConsumer buffer, Vec3 at, Vec3 uA, Vec3 uB, double radius,
            double thickness, int tint, float alpha) {
        circle(buffer, at, uA, uB, radius, thickness, 0, 6.2831855F, tint, alpha);
    }

    /**
     * Kite-shaped lance head on a tapered shaft, layered from a wide amber
     * glow down to a white core along the blade.
     */
    void lance(Vec3 at, Vec3 forward, double scale, double headBack, float alpha, boolean hasShade) {
        if (alpha <= 0.003f) return;
        double s = scale;
        // The head covers the last 0.62 × scale before `at`; the shaft reaches headBack farther
        // behind it, and a negative headBack counts as zero.
        double headLen = 0.62 * s;
        Vec3 headBase = at.m_82546_(forward.m_82490_(headLen));
        Vec3 shaftTailEnd = headBase.m_82546_(forward.m_82490_(Math.max(0, headBack)));

        double headHalf = 0.085 * s;
        // The shade pass, drawn only when hasShade is set, is a kite 0.05 × scale longer at both
        // ends plus a shaft line; the shaft line fades out toward the tail.
        if (hasShade) {
            kite(shade, headBase.m_82546_(forward.m_82490_(0.05 * s)), at.m_82549_(forward.m_82490_(0.05 * s)),
                    0.30, headHalf * 1.7, SHADE, alpha * 0.40f, SHADE, 0);
            line(shade, shaftTailEnd, headBase, 0.05 * s, 0.07 * s,
                    SHADE, 0, SHADE, alpha * 0.30f);
        }
        // The glow strokes go from a wide amber haze around the head, through the shaft and the
        // gold head kite, to a thin white core line that ends at the tip.
        line(glow, headBase.m_82546_(forward.m_82490_(headLen * 0.35)), at.m_82549_(forward.m_82490_(headLen * 0.12)),
                0.19 * s, 0.07 * s, AMBER, alpha * 0.28f, GOLD, alpha * 0.30f);
        line(glow, shaftTailEnd, headBase, 0.03 * s, 0.08 * s,
                AMBER, 0, AMBER, alpha * 0.25f);
        kite(glow, headBase, at, 0.30, headHalf,
                PALE, alpha, GOLD, alpha * 0.55f);
        line(glow, headBase.m_82549_(forward.m_82490_(headLen * 0.08)), at, 0.022 * s, 0.006 * s,
                CORE, alpha, CORE, alpha * 0.6f);
        line(glow, shaftTailEnd, headBase, 0.012 * s, 0.03 * s,
                GOLD, 0, PALE, alpha * 0.9f);

        // Two short crossguards angled back from the head base.
        Vec3 across = side(forward, headBase, null);
        double guard = 0.13 * s;
        Vec3 guardAt = headBase.m_82549_(forward.m_82490_(0.02 * s));
        // With scale 1, each guard reaches 0.13 sideways and 0.091 back from a point 0.02 ahead of
        // the head base.
        line(glow, guardAt, guardAt.m_82549_(across.m_82490_(guard)).m_82546_(forward.m_82490_(guard * 0.7)),
                0.02 * s, 0.006 * s, PALE, alpha * 0.85f, GOLD, alpha * 0.20f);
        line(glow, guardAt, guardAt.m_82546_(across.m_82490_(guard)).m_82546_(forward.m_82490_(guard * 0.7)),
                0.02 * s, 0.006 * s, PALE, alpha * 0.85f, GOLD, alpha * 0.20f);
    }

    /** Shaped ribbon with a shade skirt, gold body, and white core. */
    void filament(Vec3[] points, int count, float[] taper, double coreWidth,
            double riseWidth, boolean hasShade) {
        if (count < 2) return;
        // Widths stay constant along the chain and only alpha follows taper, which must hold at
        // least count entries.
        float[] body = new float[count];
        float[] core = new float[count];
        float[] bodyA = new float[count];
        int[] bodyT = new int[count];
        int[] coreT = new int[count];
        for (int i = 0; i < count; i++) {
            // The gold body's width comes from coreWidth and the white core's width from
            // riseWidth.
            body[i] = (float) coreWidth;
            core[i] = (float) riseWidth;
            bodyA[i] = taper[i] * 0.55f;
            bodyT[i] = GOLD;
            coreT[i] = CORE;
        }
        if (hasShade) {
            float[] skirtA = new float[count];
            float[] skirtW = new float[count];
            int[] skirtT = new int[count];
            for (int i = 0; i < count; i++) {
                skirtA[i] = taper[i] * 0.30f;
                // The skirt is 3.2 times riseWidth at 30% of the taper alpha, and it goes to the
                // shade layer before the glow ribbons.
                skirtW[i] = (float) (riseWidth * 3.2);
                skirtT[i] = SHADE;
            }
            ribbon(shade, points, count, skirtW, skirtA, skirtT);
        }
        // The body is drawn at 55% of the taper alpha, then the core on top at the full taper
        // alpha.
        ribbon(glow, points, count, body, bodyA, bodyT);
        ribbon(glow, points, count, core, taper, coreT);
    }

    // --- integration ----------------------------------------------------------

    void quad(VertexConsumer buffer, Vec3 a, int tA, float aA, Vec3 b, int tB, float aB,
            Vec3 c, int tC, float aC, Vec3 d, int tD, float aD) {
        // Vertices are written in the order given, and both render types use QUADS mode, so every
        // four calls form one quad; a repeated vertex makes it render as a triangle.
        vertex(buffer, a, tA, aA);
        vertex(buffer, b, tB, aB);
        vertex(buffer, c, tC, aC);
        vertex(buffer, d, tD, aD);
    }

    private void vertex(VertexConsumer buffer, Vec3 at, int tint, float alpha) {
        // Positions are made relative to the camera before the stage matrix is applied. Colour is
        // unpacked from 0xRRGGBB, and alpha is clamped to 0..1 here, so callers may pass scaled
        // alphas above 1.
        buffer.m_252986_(matrix,
                (float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_),
                (float) (at.f_82481_ - camera.f_82481_))
                .m_85950_(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f,
                        (tint & 0xFF) / 255f, Mth.m_14036_(alpha, 0f, 1f))
                .m_5752_();
    }

    Vec3 side(Vec3 axis, Vec3 at, Vec3 fallback) {
        // Crossing the axis with the direction to the camera gives a width direction that faces
        // the viewer; when the two are parallel, the fallback is used, then UP, then world X.
        Vec3 s = axis.m_82537_(camera.m_82546_(at));
        double len = s.m_82553_();
        if (len < 1.0E-6) {
            if (fallback != null) return fallback;
            s = axis.m_82537_(UP);
            len = s.m_82553_();
            if (len < 1.0E-6) return new Vec3(1, 0, 0);
        }
        return s.m_82490_(1.0 / len);
    }

    static int blend(int a, int b, float t) {
        float u = Mth.m_14036_(t, 0, 1);
        // Each channel is interpolated and rounded on its own, so blend(0xFF0000, 0x0000FF, 0.5)
        // gives 0x800080; any alpha byte in a or b is dropped.
        return (Math.round(((a >> 16) & 255) * (1 - u) + ((b >> 16) & 255) * u) << 16)
                | (Math.round(((a >> 8) & 255) * (1 - u) + ((b >> 8) & 255) * u) << 8)
                | Math.round((a & 255) * (1 - u) + (b & 255) * u);
    }

    static float clamp01(float t) {
        return Mth.m_14036_(t, 0, 1);
    }

    static float smooth(float t) {
        float u = clamp01(t);
        // Smoothstep 3u² − 2u³ has zero slope at both ends and gives 0.5 at t = 0.5.
        return u * u * (3 - 2 * u);
    }

    static float easeOut(float t) {
        float u = 1 - clamp01(t);
        // A cubic curve that starts fast and ends slow; t = 0.5 gives 0.875.
        return 1 - u * u * u;
    }

    static float span(double t, double from, double length) {
        // Returns progress through a window that starts at `from`; the 1e-4 floor keeps a zero
        // length from dividing by zero.
        return clamp01((float) ((t - from) / Math.max(1.0E-4, length)));
    }

    static float envelope(double t, double total, double attack, double release) {
        // A smooth rise over attack times a smooth fall over the final release; with total 10,
        // attack 2 and release 3, both t = 1 and t = 8.5 give 0.5.
        if (t < 0 || t > total) return 0;
        return smooth((float) (t / Math.max(1.0E-3, attack)))
                * (1 - smooth((float) ((t - (total - release)) / Math.max(1.0E-3, release))));
    }

    /** Deterministic value in [0, 1) for a seed and index. */
    static float hash(long seed, int n) {
        long x = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 31)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 29);
        // x >>> 40 keeps the top 24 bits, and dividing by 2^24 maps them into [0, 1).
        return (int) (x >>> 40) / 16777216f;
    }

    static float signedHash(long seed, int n) {
        return hash(seed, n) * 2 - 1;
    }

    static Vec3 right(Vec3 forward) {
        // Turning the horizontal part of forward a quarter turn about Y gives a level side vector;
        // a vertical forward falls back to world X.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        return side.m_82556_() < 1.0E-8 ? new Vec3(1, 0, 0) : side.m_82541_();
    }

    static Vec3 perpendicular(Vec3 v) {
        // Crosses with UP first, then with world X if v is vertical, so any non-zero v gets a unit
        // perpendicular.
        Vec3 p = v.m_82537_(UP);
        if (p.m_82556_() < 1.0E-6) p = v.m_82537_(new Vec3(1, 0, 0));
        return p.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : p.m_82541_();
    }

    static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Uses Rodrigues' rotation formula, which gives a pure rotation only when axis has unit
        // length.
        return v.m_82490_(cos).m_82549_(axis.m_82537_(v).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1 - cos)));
    }

    /** Render types for the shade and glow layers. */
    private static final class Types extends RenderType {
        /**
         * Subclassing RenderType lets the static factories below reach its protected state
         * constants and factory method.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode,
                int bytes, boolean buffered, boolean translucent, Runnable setup, Runnable clear) {
            super(name, format, mode, bytes, buffered, translucent, setup, clear);
        }

        /** Conventional alpha. */
        static RenderType shade() {
            // The buffer sizes here match the builders in Layers: 32768 for shade and 262144 for
            // glow.
            return m_173215_("golden_rush_shade", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(RenderType.f_110139_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }

        /** Additive light drawn into the bloom target. */
        static RenderType glow() {
            return m_173215_("golden_rush_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 262144, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(RenderType.f_110136_)
                            .m_110675_(Bloom.output())
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }
    }
}

/*
 * Builds camera-facing ribbons, arcs and ground discs and writes them as coloured quads into two
 * shared render batches: one for ink and one for glow, whose output target comes from Bloom. A
 * caller gets a brush from begin, which grabs both vertex consumers, then makes stroke or wash
 * calls, and must call finish to end both batches. Each stroke turns a polyline into a ribbon
 * whose edges fade to transparent, with per-point width and alpha taken from a Taper. Vertex
 * positions are stored relative to the camera, and the static helpers fill point arrays and shape
 * interpolation curves.
 */
package com.example.mymod.yukong.client;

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

/**
 * Shared ink and glow strokes for Yukong effects.
 */
final class YukongBrush {
    /**
     * RGB components in 0..1; INK colours the ink layer of every stroke, while the caller chooses
     * the glow colour.
     */
    static final Color INK = new Color(0.060F, 0.150F, 0.180F);
    static final Color INK_SOFT = new Color(0.140F, 0.270F, 0.300F);
    static final Color JADE = new Color(0.520F, 0.860F, 0.820F);
    static final Color PALE = new Color(0.840F, 0.950F, 0.920F);
    static final Color GOLD = new Color(0.960F, 0.780F, 0.440F);

    private static final RenderType INK_TYPE = Types.ink();
    private static final RenderType GLOW_TYPE = Types.glow();

    /**
     * One static buffer source shared by every brush, with a 65536-byte builder for each render
     * type and a 256-byte fallback. Because it is shared, a finish on one brush also ends whatever
     * another brush wrote.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            INK_TYPE, new BufferBuilder(65536),
            GLOW_TYPE, new BufferBuilder(65536)
    ), new BufferBuilder(256));

    final VertexConsumer ink;
    final VertexConsumer glow;

    private final Matrix4f matrix;
    private final Vec3 camera;

    private YukongBrush(Matrix4f matrix, Vec3 camera) {
        this.matrix = matrix;
        this.camera = camera;
        this.ink = BUFFERS.m_6299_(INK_TYPE);
        this.glow = BUFFERS.m_6299_(GLOW_TYPE);
    }

    static YukongBrush begin(Matrix4f matrix, Vec3 camera) {
        return new YukongBrush(matrix, camera);
    }

    /**
     * Ends the ink batch before the glow batch.
     */
    void finish() {
        BUFFERS.m_109912_(INK_TYPE);
        BUFFERS.m_109912_(GLOW_TYPE);
    }

    Vec3 camera() {
        return camera;
    }

    /**
     * Scratch arrays reused by every taper stroke on this brush; their length of 1024 caps how
     * many points such a stroke draws.
     */
    private final float[] alphaProfile = new float[1024];
    private final float[] widthProfile = new float[1024];

    void stroke(Vec3[] vecs, int count, Taper taper, double inkWidth, float inkAlpha, Color color, double glowWidth, float glowAlpha) {
        int min = Math.min(count, alphaProfile.length);
        for (int index = 0; index < min; index++) {
            // t spreads evenly from 0 at the first point to 1 at the last: with 5 points it is 0,
            // 0.25, 0.5, 0.75 and 1, and a single point gets 0.
            float t = min <= 1 ? 0.0F : (float) index / (min - 1);
            alphaProfile[index] = taper.alpha(t);
            widthProfile[index] = taper.width(t);
        }
        stroke(vecs, alphaProfile, widthProfile, min, inkWidth, inkAlpha, color, glowWidth, glowAlpha);
    }

    void stroke(Vec3[] vecs, float[] alphas, float[] widths, int count, double inkWidth, float inkAlpha, Color color, double glowWidth, float glowAlpha) {
        // A layer with alpha at or below 0.004 is skipped entirely, and a null colour skips the
        // glow layer.
        if (inkAlpha > 0.004F) {
            strand(ink, vecs, alphas, widths, count, inkWidth, INK, inkAlpha);
        }
        if (color != null && glowAlpha > 0.004F) {
            strand(glow, vecs, alphas, widths, count, glowWidth, color, glowAlpha);
        }
    }

    void strand(VertexConsumer consumer, Vec3[] vecs, float[] alphas, float[] widths, int count, double widthScale, Color color, float alpha) {
        // A ribbon needs at least two points, so a shorter line draws nothing.
        if (count < 2) {
            return;
        }
        Vec3 prevSide = null;
        Vec3 prevPoint = null;
        float prevAlpha = 0.0F;
        double prevWidth = 0.0;
        for (int index = 0; index < count; index++) {
            Vec3 point = vecs[index];
            Vec3 before = vecs[Math.max(0, index - 1)];
            // The tangent is the chord from the previous point to the next, clamped at the ends,
            // so interior points get a central difference.
            Vec3 normal = side(vecs[Math.min(count - 1, index + 1)].m_82546_(before), point, prevSide);
            float alphaHere = alpha * alphas[index];
            double widthHere = widthScale * widths[index];
            // A segment is skipped only when both of its ends are nearly transparent; the side
            // vector and width are still carried forward so the next segment joins up.
            if (prevPoint != null && (alphaHere > 0.002F || prevAlpha > 0.002F)) {
                Vec3 prevLeft = prevPoint.m_82549_(prevSide.m_82490_(prevWidth));
                Vec3 hereLeft = point.m_82549_(normal.m_82490_(widthHere));
                Vec3 prevRight = prevPoint.m_82546_(prevSide.m_82490_(prevWidth));
                Vec3 hereRight = point.m_82546_(normal.m_82490_(widthHere));
                // Each segment becomes two quads that meet on the centre line; the centre carries
                // the alpha and both outer edges carry zero, so the ribbon fades toward its
                // borders.
                quad(consumer, prevLeft, color, 0.0F, hereLeft, color, 0.0F, point, color, alphaHere, prevPoint, color, prevAlpha);
                quad(consumer, prevPoint, color, prevAlpha, point, color, alphaHere, hereRight, color, 0.0F, prevRight, color, 0.0F);
            }
            prevSide = normal;
            prevPoint = point;
            prevAlpha = alphaHere;
            prevWidth = widthHere;
        }
    }

    /**
     * Draws a flat horizontal disc as a fan of quads whose first and last corners are both the
     * centre, so each renders as a triangle, with alpha falling from the centre to zero at the
     * rim. It always writes into the ink batch, whatever colour is given.
     */
    void wash(Vec3 center, double radius, Color color, float alpha, int segments) {
        for (int segment = 0; segment < segments; segment++) {
            // 6.2831855 is two pi, so the segments split a full turn evenly.
            double angle0 = 6.2831855F * segment / segments;
            double angle1 = 6.2831855F * (segment + 1) / segments;
            Vec3 edge0 = center.m_82520_(Math.cos(angle0) * radius, 0.0, Math.sin(angle0) * radius);
            Vec3 edge1 = center.m_82520_(Math.cos(angle1) * radius, 0.0, Math.sin(angle1) * radius);
            quad(ink, center, color, alpha, edge0, color, 0.0F, edge1, color, 0.0F, center, color, alpha);
        }
    }

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Crosses the tangent with the direction to the camera so the ribbon faces the viewer. When
     * that product is nearly zero, it falls back first to the previous side for continuity, then
     * to the cross with straight up, then to the X axis.
     */
    private Vec3 side(Vec3 tangent, Vec3 point, Vec3 fallback) {
        Vec3 facing = tangent.m_82537_(camera.m_82546_(point));
        double length = facing.m_82553_();
        if (length < 0.000001) {
            if (fallback != null) {
                return fallback;
            }
            facing = tangent.m_82537_(UP);
            length = facing.m_82553_();
            if (length < 0.000001) {
                return new Vec3(1.0, 0.0, 0.0);
            }
        }
        return facing.m_82490_(1.0 / length);
    }

    private void quad(
            VertexConsumer consumer,
            Vec3 a,
            Color ac,
            float aa,
            Vec3 b,
            Color bc,
            float ba,
            Vec3 c,
            Color cc,
            float ca,
            Vec3 d,
            Color dc,
            float da
    ) {
        vertex(consumer, a, ac, aa);
        vertex(consumer, b, bc, ba);
        vertex(consumer, c, cc, ca);
        vertex(consumer, d, dc, da);
    }

    private void vertex(VertexConsumer consumer, Vec3 point, Color color, float alpha) {
        // Positions are written relative to the camera and transformed by the matrix, and alpha is
        // clamped to 0..1.
        consumer.m_252986_(
                        matrix,
                        (float) (point.f_82479_ - camera.f_82479_),
                        (float) (point.f_82480_ - camera.f_82480_),
                        (float) (point.f_82481_ - camera.f_82481_)
                )
                .m_85950_(color.r, color.g, color.b, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    /**
     * Fills vecs with segments + 1 points spread evenly from startAngle to endAngle on the circle
     * spanned by axisA and axisB, capped at the array length, and returns how many were written.
     * With 4 segments from 0 to pi, the angles are 0, pi/4, pi/2, 3pi/4 and pi.
     */
    static int arc(Vec3[] vecs, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double startAngle, double endAngle, int segments) {
        int count = Math.min(vecs.length, segments + 1);
        for (int index = 0; index < count; index++) {
            double angle = Mth.m_14139_((double) index / (count - 1), startAngle, endAngle);
            vecs[index] = center.m_82549_(axisA.m_82490_(Math.cos(angle) * radius)).m_82549_(axisB.m_82490_(Math.sin(angle) * radius));
        }
        return count;
    }

    /**
     * Maps (x, y, z) to (-z, 0, x), a vector at right angles to the input in the horizontal plane,
     * with the height dropped.
     */
    static Vec3 horizontalRight(Vec3 point) {
        return new Vec3(-point.f_82481_, 0.0, point.f_82479_);
    }

    /**
     * Smoothstep on t clamped to 0..1, that is 3t^2 - 2t^3, so 0.5 maps to 0.5 and 0.25 to
     * 0.15625.
     */
    static double smooth(double t) {
        double clamped = Mth.m_14008_(t, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Cubic ease-out, 1 - (1 - t)^3 with t clamped, so 0.5 maps to 0.875.
     */
    static double easeOut(double t) {
        double remaining = 1.0 - Mth.m_14008_(t, 0.0, 1.0);
        return 1.0 - remaining * remaining * remaining;
    }

    record Color(float r, float g, float b) {
        /**
         * Interpolates each channel with t clamped to 0..1.
         */
        Color mix(Color other, float t) {
            float clamped = Mth.m_14036_(t, 0.0F, 1.0F);
            return new Color(
                    Mth.m_14179_(clamped, r, other.r),
                    Mth.m_14179_(clamped, g, other.g),
                    Mth.m_14179_(clamped, b, other.b)
            );
        }
    }

    /**
     * Shapes a stroke along its length, with t at 0 for the first point and 1 for the last; both
     * curves default to a constant 1, which FLAT keeps.
     */
    interface Taper {
        Taper FLAT = new Taper() {
        };
        Taper BRUSH = new Taper() {
            @Override
            public float width(float t) {
                // A sine bulge over t squeezed into 0.04..0.96, so the ends stay near 0.34 while
                // the middle reaches 1.
                return 0.25F + 0.75F * Mth.m_14031_(3.1415927F * Mth.m_14036_(t * 0.92F + 0.04F, 0.0F, 1.0F));
            }

            @Override
            public float alpha(float t) {
                // The 1.6 gain saturates the sine, holding full alpha from about t = 0.22 to 0.78
                // and fading to 0 at both ends.
                return Mth.m_14036_(Mth.m_14031_(3.1415927F * t) * 1.60F, 0.0F, 1.0F);
            }
        };
        Taper COMET = new Taper() {
            @Override
            public float width(float t) {
                // Width grows linearly from 0.2 at the first point to 1 at the last.
                return 0.20F + 0.80F * t;
            }

            @Override
            public float alpha(float t) {
                // Fades in until about t = 0.71, stays full until about t = 0.89, then drops to
                // 0.35 at the last point.
                return Mth.m_14036_(t * 1.40F, 0.0F, 1.0F) * Mth.m_14036_((1.0F - t) * 6.0F + 0.35F, 0.0F, 1.0F);
            }
        };
        Taper HOOK = new Taper() {
            @Override
            public float width(float t) {
                // The 1.15 factor moves the bulge forward so it peaks near t = 0.43, and from
                // about t = 0.87 the width stays at its 0.3 base.
                return 0.30F + 0.70F * Mth.m_14031_(3.1415927F * Math.min(1.0F, t * 1.15F));
            }

            @Override
            public float alpha(float t) {
                // Reaches full alpha within the first eighth, then falls from about t = 0.94 to
                // 0.4 at the end.
                return Math.min(1.0F, t * 8.0F) * Math.min(1.0F, (1.0F - t) * 10.0F + 0.40F);
            }
        };

        default float width(float t) {
            return 1.0F;
        }

        default float alpha(float t) {
            return 1.0F;
        }
    }

    /**
     * Subclasses RenderType only to reach its protected factory and state shards.
     */
    private static final class Types extends RenderType {
        private Types(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int bufferSize,
                boolean affectsCrumbling,
                boolean sortOnUpload,
                Runnable setupState,
                Runnable clearState
        ) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Ink and glow share format, mode, buffer size and every shard except transparency, and
         * glow also sends its output to Bloom's target.
         */
        static RenderType ink() {
            return m_173215_(
                    "yukong_ink",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }

        static RenderType glow() {
            return m_173215_(
                    "yukong_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110675_(Bloom.output())
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)
            );
        }
    }
}

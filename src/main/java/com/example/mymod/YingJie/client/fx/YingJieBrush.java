package com.example.mymod.YingJie.client.fx;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class YingJieBrush {

    /**
     * Shared axis constants. The frame helpers return them directly as fallbacks and as the ground
     * plane axes.
     */
    public static final Vec3 UP = new Vec3(0, 1, 0);
    public static final Vec3 X  = new Vec3(1, 0, 0);
    public static final Vec3 Z  = new Vec3(0, 0, 1);

    /** Depth-tested geometry with normal alpha blending. */
    public final VertexConsumer matter;

    /** Additive geometry written to the bloom output. */
    public final VertexConsumer glow;

    private final TextureSink textures;

    private final Matrix4f matrix;
    private final Vec3 camera;

    private YingJieBrush(PoseStack pose, Vec3 camera) {
        // Draws into the shared layer buffers, so such a brush must be ended with finish().
        this(LevelStageMatrix.forStage(pose), camera,
                Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE),
                Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE),
                Layers::textured);
    }

    /**
     * Lets a caller supply its own matrix and consumers. finish() still ends only the shared
     * layers.
     */
    public YingJieBrush(Matrix4f matrix, Vec3 camera, VertexConsumer matter,
                        VertexConsumer glow, TextureSink textures) {
        this.matrix = matrix;
        this.camera = camera;
        this.matter = matter;
        this.glow = glow;
        this.textures = textures;
    }

    public static YingJieBrush begin(PoseStack pose, Vec3 camera) {
        return new YingJieBrush(pose, camera);
    }

    /** Ends every batched layer. Call for every brush returned by {@link #begin}. */
    public void finish() {
        // Ends matter first, then the translucent and additive textured layers, and glow last.
        // This is the order in which the batches are drawn.
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        // EnumMap values come in the declaration order of YingJieTexture.
        for (RenderType type : Layers.TEX_TRANSLUCENT.values()) {
            Layers.BUFFERS.m_109912_(type);
        }
        for (RenderType type : Layers.TEX_ADDITIVE.values()) {
            Layers.BUFFERS.m_109912_(type);
        }
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    public Vec3 camera() {
        return camera;
    }

    public double distanceTo(Vec3 worldPos) {
        return worldPos.m_82554_(camera);
    }

    /**
     * Fractional detail by distance: 1 within {@code nearDistance}, falling linearly
     * to {@code minDetail} at {@code farDistance}.
     */
    public float detail(Vec3 worldPos, double nearDistance, double farDistance, float minDetail) {
        double distance = distanceTo(worldPos);
        if (distance <= nearDistance) {
            return 1.0F;
        }
        // The span is at least 1, so a farDistance at or below nearDistance cannot divide by zero.
        // Example: near 8, far 24, minDetail 0.25 and distance 16 give across 0.5 and detail
        // 0.625.
        float across = clamp01((float) ((distance - nearDistance)
                / Math.max(1.0, farDistance - nearDistance)));
        return Mth.m_14179_(across, 1.0F, minDetail);
    }

    // =========================================================================
    //  View frames
    // =========================================================================

    /**
     * An orthonormal frame at {@code worldPos} facing the camera, as
     * {@code [right, up, toCamera]}.
     */
    public Vec3[] billboard(Vec3 worldPos) {
        Vec3 toCamera = camera.m_82546_(worldPos);
        // A camera standing on worldPos gives no direction, so the frame falls back to facing +Z.
        if (toCamera.m_82556_() < 1.0E-8) {
            toCamera = Z;
        }
        toCamera = toCamera.m_82541_();

        // This cross product is zero when the view is straight up or down. X then stands in, so
        // the frame keeps a width.
        Vec3 right = UP.m_82537_(toCamera);
        if (right.m_82556_() < 1.0E-6) {
            right = X;
        }
        right = right.m_82541_();

        // Recomputed from the other two so that all three axes are mutually perpendicular.
        Vec3 up = toCamera.m_82537_(right).m_82541_();
        return new Vec3[]{right, up, toCamera};
    }

    /**
     * A world-vertical frame as {@code [right, up(world), toCamera]} for annuli that
     * must stay level regardless of the camera's pitch.
     */
    public Vec3[] upright(Vec3 worldPos) {
        Vec3 toCamera = camera.m_82546_(worldPos);
        // Dropping the vertical component keeps the frame level. A camera straight above or below
        // leaves no horizontal direction, so the frame falls back to Z.
        Vec3 flat = new Vec3(toCamera.f_82479_, 0, toCamera.f_82481_);
        if (flat.m_82556_() < 1.0E-8) {
            flat = Z;
        }
        flat = flat.m_82541_();
        // flat is horizontal and of unit length, so this cross product is never zero.
        Vec3 right = UP.m_82537_(flat).m_82541_();
        return new Vec3[]{right, UP, flat};
    }

    /** A point in a plane laid out by a {@link #billboard}/{@link #upright} frame. */
    public static Vec3 onPlane(Vec3 center, Vec3[] frame, double right, double up) {
        return center.m_82549_(frame[0].m_82490_(right)).m_82549_(frame[1].m_82490_(up));
    }

    /** A point in an explicit plane. */
    public static Vec3 onPlane(Vec3 center, Vec3 axisA, Vec3 axisB, double a, double b) {
        return center.m_82549_(axisA.m_82490_(a)).m_82549_(axisB.m_82490_(b));
    }

    // =========================================================================
    //  Sheet primitives
    // =========================================================================

    /**
     * A camera-facing soft disc: opaque core fanning out to a transparent rim.
     *
     * @param worldPos disc center
     * @param radius   world-space radius
     * @param core     core color, {@code 0x00RRGGBB}
     * @param alpha    core alpha in [0,1]
     */
    public void sprite(VertexConsumer v, Vec3 worldPos, double radius, int core, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        Vec3[] frame = billboard(worldPos);
        // Discs larger than 1.2 get 20 slices; smaller ones get 12.
        int segments = radius > 1.2 ? 20 : 12;
        // Radially symmetric, so the frame's axes are interchangeable — no spin reads.
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855F * i / segments;
            double a1 = 6.2831855F * (i + 1) / segments;
            // Each slice repeats the center as its first and last corner, so it draws as a
            // triangle, opaque at the center and transparent at the rim.
            quad(v,
                    worldPos, core, alpha,
                    onPlane(worldPos, frame, Math.cos(a0) * radius, Math.sin(a0) * radius), core, 0,
                    onPlane(worldPos, frame, Math.cos(a1) * radius, Math.sin(a1) * radius), core, 0,
                    worldPos, core, alpha);
        }
    }

    /**
     * A camera-facing disc: solid out to {@code innerRadius}, then feathering to a
     * transparent rim at {@code outerRadius}.
     *
     * @param innerRadius radius where the rim annulus begins
     */
    public void blob(VertexConsumer v, Vec3 worldPos, double innerRadius, double outerRadius,
                     int color, float alpha) {
        if (alpha <= 0.003F || outerRadius <= 0) {
            return;
        }
        Vec3[] frame = billboard(worldPos);
        // Without a positive inner radius, the whole disc is the feathered rim.
        if (innerRadius > 0) {
            ring(v, worldPos, frame[0], frame[1], 0, innerRadius,
                    0, 6.2831855F, color, alpha, color, alpha);
        }
        ring(v, worldPos, frame[0], frame[1], innerRadius, outerRadius,
                0, 6.2831855F, color, alpha, color, 0);
    }

    /**
     * A camera-facing annulus from {@code innerRadius} to {@code outerRadius}, blending
     * from the inner color and alpha to the outer ones.
     */
    public void halo(VertexConsumer v, Vec3 worldPos, double innerRadius, double outerRadius,
                     int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        // ring() does not compare the inner and outer radii, so that check is made here.
        if ((innerAlpha <= 0.003F && outerAlpha <= 0.003F) || outerRadius <= innerRadius) {
            return;
        }
        Vec3[] frame = billboard(worldPos);
        ring(v, worldPos, frame[0], frame[1], innerRadius, outerRadius,
                0, 6.2831855F, innerColor, innerAlpha, outerColor, outerAlpha);
    }

    /** A camera-facing stroked circle or arc. */
    public void faceCircle(VertexConsumer v, Vec3 worldPos, double radius, double halfWidth,
                           double startAngle, double endAngle, int color, float alpha) {
        // No guard here; circle() skips near-transparent or zero-radius strokes.
        Vec3[] frame = billboard(worldPos);
        circle(v, worldPos, frame[0], frame[1], radius, halfWidth,
                startAngle, endAngle, color, alpha);
    }

    /** A camera-facing star of {@code points} spikes. */
    public void glint(VertexConsumer v, Vec3 worldPos, double radius, int points, double spin,
                      int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        Vec3[] frame = billboard(worldPos);
        glint(v, worldPos, frame[0], frame[1], radius, points, spin, color, alpha);
    }

    /**
     * A star of spikes within an explicit plane. Spikes are {@code radius * 0.08} wide at
     * the base and point at {@code spin + i * TAU / points}; with more than four points,
     * odd spikes are shortened to 0.55 of the radius.
     */
    public void glint(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                      double radius, int points, double spin, int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        // Example: radius 1 gives a base 0.16 wide from side to side.
        double halfWidth = radius * 0.08;
        for (int i = 0; i < points; i++) {
            double angle = spin
                    + 6.2831855F * i / points;
            double tipRadius = radius;
            // Example: with 8 points, spikes 1, 3, 5 and 7 reach 0.55 of the radius. Stars of four
            // or fewer points keep every spike at full length.
            if ((i & 1) != 0 && points > 4) {
                tipRadius = radius * 0.55;
            }
            Vec3 tipDirection = axisA.m_82490_(Math.cos(angle))
                    .m_82549_(axisB.m_82490_(Math.sin(angle)));
            // tipDirection turned a quarter turn within the plane, so the base runs across the
            // spike.
            Vec3 bodyDirection = axisA.m_82490_(-Math.sin(angle))
                    .m_82549_(axisB.m_82490_(Math.cos(angle)));
            Vec3 tip = center.m_82549_(tipDirection.m_82490_(tipRadius));
            // Both tip corners are the same point, so each spike is a triangle fading from the
            // base to a transparent tip.
            quad(v,
                    center.m_82549_(bodyDirection.m_82490_(halfWidth)),
                    color, alpha, tip, color, 0, tip, color, 0,
                    center.m_82546_(bodyDirection.m_82490_(halfWidth)), color, alpha);
        }
    }

    /** A four-pointed star: soft halo, glint spikes and a bright core. */
    public void star(Vec3 worldPos, double radius, int core, int halo, float alpha,
                     double spin) {
        if (alpha <= 0.003F) {
            return;
        }
        // The halo disc reaches 1.7 times the radius and the spikes 1.9, so the spikes show past
        // the halo. The core covers the inner 0.55.
        sprite(glow, worldPos, radius * 1.7, halo, alpha * 0.35F);
        // With spin 0, the π/4 offset puts the four spikes on the diagonals of the billboard
        // frame.
        glint(glow, worldPos, radius * 1.9, 4, Math.PI / 4.0 + spin, halo, alpha * 0.55F);
        sprite(glow, worldPos, radius * 0.55, core, alpha);
    }

    // =========================================================================
    //  Linear sheets visible from any angle
    // =========================================================================

    /** A width-feathered sheet facing the camera. */
    public void line(VertexConsumer v, Vec3 a, Vec3 b, double width, int color, float alpha) {
        line(v, a, b, width, width, color, alpha, color, alpha);
    }

    /** A width- and color-tapered sheet facing the camera. */
    public void line(VertexConsumer v, Vec3 a, Vec3 b,
                     double widthA, double widthB, int colorA, float alphaA,
                     int colorB, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 span = b.m_82546_(a);
        // A zero-length line has no direction to build a side from, so it is dropped.
        if (span.m_82556_() < 1.0E-10) {
            return;
        }

        // The side is taken at the midpoint, so a long line faces the camera there rather than at
        // either end.
        Vec3 perpendicular = side(span, a.m_82549_(b).m_82490_(0.5), null);
        Vec3 sideA = perpendicular.m_82490_(widthA);
        Vec3 sideB = perpendicular.m_82490_(widthB);

        // Two quads, one per side, each running from a transparent edge to the opaque centerline,
        // so width is a half-width.
        quad(v,
                a.m_82549_(sideA), colorA, 0,
                b.m_82549_(sideB), colorB, 0,
                b, colorB, alphaB,
                a, colorA, alphaA);
        quad(v,
                a, colorA, alphaA,
                b, colorB, alphaB,
                b.m_82546_(sideB), colorB, 0,
                a.m_82546_(sideA), colorA, 0);
    }

    /**
     * A camera-facing bar, solid out to {@code offsetA} at {@code a} and
     * {@code offsetB} at {@code b} on both sides, then feathered out over
     * {@code lineWidth}.
     */
    public void bar(VertexConsumer v, Vec3 a, Vec3 b, double offsetA, double offsetB,
                    double lineWidth, int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 span = b.m_82546_(a);
        if (span.m_82556_() < 1.0E-10) {
            return;
        }

        Vec3 perpendicular = side(span, a.m_82549_(b).m_82490_(0.5), null);
        Vec3 a0 = perpendicular.m_82490_(offsetA);
        Vec3 b0 = perpendicular.m_82490_(offsetB);
        Vec3 a1 = perpendicular.m_82490_(offsetA + lineWidth);
        Vec3 b1 = perpendicular.m_82490_(offsetB + lineWidth);

        // This middle quad is solid. The two after it feather outward by lineWidth from each solid
        // edge.
        quad(v,
                a.m_82549_(a0), colorA, alphaA,
                b.m_82549_(b0), colorB, alphaB,
                b.m_82546_(b0), colorB, alphaB,
                a.m_82546_(a0), colorA, alphaA);
        quad(v,
                a.m_82549_(a1), colorA, 0,
                b.m_82549_(b1), colorB, 0,
                b.m_82549_(b0), colorB, alphaB,
                a.m_82549_(a0), colorA, alphaA);
        quad(v,
                a.m_82546_(a0), colorA, alphaA,
                b.m_82546_(b0), colorB, alphaB,
                b.m_82546_(b1), colorB, 0,
                a.m_82546_(a1), colorA, 0);
    }

    /** A glowing line with a wider, fainter halo. */
    public void beam(Vec3 a, Vec3 b, double width, int coreColor, int haloColor, float alpha) {
        // Wide faint halo first, then the core line.
        line(glow, a, b, width * 3.2, haloColor, alpha * 0.28F);
        line(glow, a, b, width, coreColor, alpha);
    }

    /**
     * A camera-facing ribbon through {@code count} points with per-point half-width,
     * alpha and color, feathered to transparent edges. Each point's side is taken from
     * the direction between its neighbours.
     */
    public void ribbon(VertexConsumer v, Vec3[] points, int count, float[] widths,
                       float[] alphas, int[] colors) {
        if (count < 2) {
            return;
        }
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            // The two end points use a one-sided difference to their single neighbour. Inner
            // points use the difference between both neighbours.
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            // Passing the previous side keeps the ribbon from collapsing where a segment points
            // straight at the camera.
            Vec3 side = side(after.m_82546_(before), points[i], previousSide);
            // Segment i joins points i-1 and i, and is skipped only when both ends are near
            // transparent. previousSide is always set by then, because index 0 draws nothing. The
            // arrays must hold at least count entries.
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 leftA = points[i - 1];
                Vec3 leftB = points[i];
                // Widths are half-widths: each quad runs from a transparent edge to the opaque
                // centerline.
                Vec3 offsetA = previousSide.m_82490_(widths[i - 1]);
                Vec3 offsetB = side.m_82490_(widths[i]);
                quad(v,
                        leftA.m_82549_(offsetA), colors[i - 1], 0,
                        leftB.m_82549_(offsetB), colors[i], 0,
                        leftB, colors[i], alphas[i],
                        leftA, colors[i - 1], alphas[i - 1]);
                quad(v,
                        leftA, colors[i - 1], alphas[i - 1],
                        leftB, colors[i], alphas[i],
                        leftB.m_82546_(offsetB), colors[i], 0,
                        leftA.m_82546_(offsetA), colors[i - 1], 0);
            }
            // Kept even for skipped segments, so the next segment starts with the side of this
            // point.
            previousSide = side;
        }
    }

    /**
     * A ribbon with a solid body of {@code core} times each half-width, feathered out to
     * the full half-width.
     */
    public void band(VertexConsumer v, Vec3[] points, int count, float[] widths,
                     float[] alphas, int[] colors, float core) {
        if (count < 2) {
            return;
        }
        // Example: core 0.4 with half-width 1 gives a solid body out to 0.4 on each side,
        // feathered from 0.4 to 1.
        float centerFactor = clamp01(core);
        Vec3 previousSide = null;
        for (int i = 0; i < count; i++) {
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            Vec3 side = side(after.m_82546_(before), points[i], previousSide);
            if (i > 0 && (alphas[i] > 0.003F || alphas[i - 1] > 0.003F)) {
                Vec3 previous = points[i - 1];
                Vec3 current = points[i];
                Vec3 previousCenter = previousSide.m_82490_(widths[i - 1] * centerFactor);
                Vec3 currentCenter = side.m_82490_(widths[i] * centerFactor);
                Vec3 previousEdge = previousSide.m_82490_(widths[i - 1]);
                Vec3 currentEdge = side.m_82490_(widths[i]);
                int previousColor = colors[i - 1];
                int currentColor = colors[i];
                float previousAlpha = alphas[i - 1];
                float currentAlpha = alphas[i];

                quad(v,
                        previous.m_82549_(previousCenter), previousColor, previousAlpha,
                        current.m_82549_(currentCenter), currentColor, currentAlpha,
                        current.m_82546_(currentCenter), currentColor, currentAlpha,
                        previous.m_82546_(previousCenter), previousColor, previousAlpha);
                quad(v,
                        previous.m_82549_(previousEdge), previousColor, 0,
                        current.m_82549_(currentEdge), currentColor, 0,
                        current.m_82549_(currentCenter), currentColor, currentAlpha,
                        previous.m_82549_(previousCenter), previousColor, previousAlpha);
                quad(v,
                        previous.m_82546_(previousCenter), previousColor, previousAlpha,
                        current.m_82546_(currentCenter), currentColor, currentAlpha,
                        current.m_82546_(currentEdge), currentColor, 0,
                        previous.m_82546_(previousEdge), previousColor, 0);
            }
            previousSide = side;
        }
    }

    /**
     * A sheet from {@code start} to {@code end} spread along {@code normal}: solid on the
     * centerline, feathered out to {@code startOffset} at the start and
     * {@code endOffset} at the end.
     */
    public void sheet(VertexConsumer v, Vec3 start, Vec3 end, Vec3 normal,
                      double startOffset, double endOffset,
                      int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        // normal is not normalized here, so offsets are in multiples of its length. groundStrip
        // passes a unit vector.
        Vec3 left0 = normal.m_82490_(startOffset);
        Vec3 left1 = normal.m_82490_(endOffset);
        quad(v,
                start.m_82549_(left0), colorA, 0,
                end.m_82549_(left1), colorB, 0,
                end, colorB, alphaB,
                start, colorA, alphaA);
        quad(v,
                start, colorA, alphaA,
                end, colorB, alphaB,
                end.m_82546_(left1), colorB, 0,
                start.m_82546_(left0), colorA, 0);
    }

    /**
     * A bar along {@code normal}, solid out to {@code bottomLeft} at the start and
     * {@code bottomRight} at the end, then feathered over {@code topOffset} when positive.
     */
    public void slab(VertexConsumer v, Vec3 start, Vec3 end, Vec3 normal,
                     double bottomLeft, double bottomRight, double topOffset,
                     int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 leftBottom = normal.m_82490_(bottomLeft);
        Vec3 rightBottom = normal.m_82490_(bottomRight);
        Vec3 leftTop = normal.m_82490_(bottomLeft + topOffset);
        Vec3 rightTop = normal.m_82490_(bottomRight + topOffset);
        quad(v,
                start.m_82549_(leftBottom), colorA, alphaA,
                end.m_82549_(rightBottom), colorB, alphaB,
                end.m_82546_(rightBottom), colorB, alphaB,
                start.m_82546_(leftBottom), colorA, alphaA);
        // Without a positive topOffset, only the solid part is drawn.
        if (topOffset > 0.0) {
            quad(v,
                    start.m_82549_(leftTop), colorA, 0,
                    end.m_82549_(rightTop), colorB, 0,
                    end.m_82549_(rightBottom), colorB, alphaB,
                    start.m_82549_(leftBottom), colorA, alphaA);
            quad(v,
                    start.m_82546_(leftBottom), colorA, alphaA,
                    end.m_82546_(rightBottom), colorB, alphaB,
                    end.m_82546_(rightTop), colorB, 0,
                    start.m_82546_(leftTop), colorA, 0);
        }
    }

    // =========================================================================
    //  Filled polygons — convex faces and fans
    // =========================================================================

    /** A fan from {@code center} to consecutive {@code rim} points. */
    public void fan(VertexConsumer v, Vec3 center, Vec3[] rim, int rimCount,
                    int centerColor, float centerAlpha, int rimColor, float rimAlpha) {
        // Draws rimCount - 1 triangles and does not close the loop. To close the fan, repeat the
        // first rim point at the end.
        for (int i = 0; i < rimCount - 1; i++) {
            tri(v,
                    center, centerColor, centerAlpha,
                    rim[i], rimColor, rimAlpha,
                    rim[i + 1], rimColor, rimAlpha);
        }
    }

    /**
     * A convex filled polygon as a fan around the average of its rim points. Callers
     * must supply rim points in order.
     */
    public void polygon(VertexConsumer v, Vec3[] rim, int rimCount, int color, float alpha) {
        if (rimCount < 3 || alpha <= 0.003F) {
            return;
        }
        // The center is the average of the rim points. For a convex polygon it lies inside, so
        // every triangle of the fan stays within the shape.
        Vec3 center = Vec3.f_82478_;
        for (int i = 0; i < rimCount; i++) {
            center = center.m_82549_(rim[i]);
        }
        center = center.m_82490_(1.0 / rimCount);
        // The index wraps with modulo, so the last triangle closes back to rim[0], unlike in
        // fan().
        for (int i = 0; i < rimCount; i++) {
            tri(v,
                    center, color, alpha,
                    rim[i], color, alpha,
                    rim[(i + 1) % rimCount], color, alpha);
        }
    }

    // =========================================================================
    //  Ring vocabulary
    // =========================================================================

    /**
     * An annulus or arc in the plane of {@code axisA} and {@code axisB}, blending from the
     * inner color and alpha to the outer ones.
     */
    public void ring(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                     double innerR, double outerR, double angle0, double angle1,
                     int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        if ((innerAlpha <= 0.003F && outerAlpha <= 0.003F) || outerR <= 0) {
            return;
        }
        // The segment count scales with arc length: a full turn at outerR 2 gives ceil(6.283 * 2 *
        // 4) = 51. Radii below 0.3 count as 0.3, and the result is kept within 6..128, so tiny
        // rings stay round and huge ones stay bounded.
        int segments = Mth.m_14045_(
                (int) Math.ceil(Math.abs(angle1 - angle0) * Math.max(outerR, 0.3) * 4), 6, 128);
        for (int i = 0; i < segments; i++) {
            double a0 = Mth.m_14139_((double) i / segments, angle0, angle1);
            double a1 = Mth.m_14139_((double) (i + 1) / segments, angle0, angle1);
            Vec3 d0 = axisA.m_82490_(Math.cos(a0)).m_82549_(axisB.m_82490_(Math.sin(a0)));
            Vec3 d1 = axisA.m_82490_(Math.cos(a1)).m_82549_(axisB.m_82490_(Math.sin(a1)));
            quad(v,
                    center.m_82549_(d0.m_82490_(innerR)), innerColor, innerAlpha,
                    center.m_82549_(d1.m_82490_(innerR)), innerColor, innerAlpha,
                    center.m_82549_(d1.m_82490_(outerR)), outerColor, outerAlpha,
                    center.m_82549_(d0.m_82490_(outerR)), outerColor, outerAlpha);
        }
    }

    /** A stroked circle, feathered on both sides of {@code radius}. */
    public void circle(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                       double radius, double thickness, double angle0, double angle1,
                       int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        // Clamped at 0, so a thickness above radius does not give a negative radius, which would
        // mirror the inner edge through the center.
        ring(v, center, axisA, axisB, Math.max(0, radius - thickness), radius,
                angle0, angle1, color, 0, color, alpha);
        ring(v, center, axisA, axisB, radius, radius + thickness,
                angle0, angle1, color, alpha, color, 0);
    }

    /** Full stroked circle in an explicit plane. */
    public void circle(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                       double radius, double thickness, int color, float alpha) {
        circle(v, center, axisA, axisB, radius, thickness, 0, 6.2831855F, color, alpha);
    }

    /**
     * A filled partial or full annulus from {@code innerR} to {@code midR}.
     *
     * @param feather extra feathered width stacked past both ring edges
     */
    public void band(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                     double innerR, double midR, double feather, double angle0, double angle1,
                     int color, float alpha) {
        if (alpha <= 0.003F || midR <= 0) {
            return;
        }
        ring(v, center, axisA, axisB, innerR, midR, angle0, angle1, color, alpha, color, alpha);
        if (feather > 0) {
            // The same clamp at 0 applies to the inner feather.
            ring(v, center, axisA, axisB, Math.max(0, innerR - feather), innerR,
                    angle0, angle1, color, 0, color, alpha);
            ring(v, center, axisA, axisB, midR, midR + feather,
                    angle0, angle1, color, alpha, color, 0);
        }
    }

    /**
     * An arc trailing {@code sweep} radians behind {@code leadAngle}, blending from
     * {@code headColor} to {@code tailColor} while alpha falls off to zero.
     */
    public void trail(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                      double radius, double halfWidth, double leadAngle, double sweep,
                      int headColor, int tailColor, float headAlpha) {
        if (headAlpha <= 0.003F || Math.abs(sweep) <= 0.001) {
            return;
        }
        // Uses the same scheme as ring(), but with five segments per unit of arc and a cap of 64.
        // A sweep of π at radius 1 gives ceil(15.7) = 16.
        int segments = Mth.m_14045_(
                (int) Math.ceil(Math.abs(sweep) * Math.max(radius, 0.3) * 5), 6, 64);
        for (int i = 0; i < segments; i++) {
            float f0 = (float) i / segments;
            float f1 = (float) (i + 1) / segments;
            // Angles step backward from leadAngle, so a negative sweep trails on the other side.
            double a0 = leadAngle - sweep * f0;
            double a1 = leadAngle - sweep * f1;
            // Alpha falls with the square of the distance along the trail: halfway it is a quarter
            // of headAlpha, and at the tail it is zero.
            float al0 = headAlpha * (1 - f0) * (1 - f0);
            float al1 = headAlpha * (1 - f1) * (1 - f1);
            int c0 = blend(headColor, tailColor, f0);
            int c1 = blend(headColor, tailColor, f1);
            Vec3 d0 = axisA.m_82490_(Math.cos(a0)).m_82549_(axisB.m_82490_(Math.sin(a0)));
            Vec3 d1 = axisA.m_82490_(Math.cos(a1)).m_82549_(axisB.m_82490_(Math.sin(a1)));
            Vec3 in0 = center.m_82549_(d0.m_82490_(radius - halfWidth));
            Vec3 out0 = center.m_82549_(d0.m_82490_(radius + halfWidth));
            Vec3 in1 = center.m_82549_(d1.m_82490_(radius - halfWidth));
            Vec3 out1 = center.m_82549_(d1.m_82490_(radius + halfWidth));
            Vec3 mid0 = center.m_82549_(d0.m_82490_(radius));
            Vec3 mid1 = center.m_82549_(d1.m_82490_(radius));
            quad(v,
                    in0, c0, 0,
                    in1, c1, 0,
                    mid1, c1, al1,
                    mid0, c0, al0);
            quad(v,
                    mid0, c0, al0,
                    mid1, c1, al1,
                    out1, c1, 0,
                    out0, c0, 0);
        }
    }

    /**
     * A flat disc in any plane, blending from the center to the rim.
     *
     * @param rimAlpha alpha at the outer edge
     */
    public void disc(VertexConsumer v, Vec3 center, Vec3 axisA, Vec3 axisB,
                     double radius, int centerColor, float centerAlpha,
                     int rimColor, float rimAlpha) {
        // No guard here; ring() skips the disc when both alphas are near zero or the radius is not
        // positive.
        ring(v, center, axisA, axisB, 0, radius,
                0, 6.2831855F, centerColor, centerAlpha, rimColor, rimAlpha);
    }

    /**
     * A stroked circle lying flat on the ground.
     */
    public void groundCircle(VertexConsumer v, Vec3 center, double radius, double thickness,
                             int color, float alpha) {
        circle(v, center, X, Z, radius, thickness, color, alpha);
    }

    /**
     * A disc lying flat on the ground, blending from its center alpha to its rim alpha.
     */
    public void groundDisc(VertexConsumer v, Vec3 center, double radius, int color,
                           float centerAlpha, float rimAlpha) {
        disc(v, center, X, Z, radius, color, centerAlpha, color, rimAlpha);
    }

    /**
     * A ground-plane sheet between two world points at perpendicular offsets,
     * gradient along its length.
     */
    public void groundStrip(VertexConsumer v, Vec3 a, Vec3 b, double offA, double offB,
                            int colorA, float alphaA, int colorB, float alphaB) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Lines with no horizontal length, or fully transparent ones, are dropped.
        if (length < 1.0E-5 || (alphaA <= 0.003F && alphaB <= 0.003F)) {
            return;
        }
        // A unit perpendicular in the ground plane. The length ignores any height difference
        // between a and b.
        Vec3 side = new Vec3(-dz / length, 0, dx / length);
        sheet(v, a, b, side, offA, offB, colorA, alphaA, colorB, alphaB);
    }

    /** The ground-plane point {@code radius} away from {@code center} at {@code angle}. */
    public static Vec3 ground(Vec3 center, double radius, double angle) {
        // Angle 0 points along +X, and π/2 points along +Z.
        return center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    // =========================================================================
    //  Texture layer
    // =========================================================================

    /** Shared buffers and render types for every layer. */
    private static final class Layers {

        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.glow();

        private static final Map<YingJieTexture, RenderType> TEX_TRANSLUCENT;
        private static final Map<YingJieTexture, RenderType> TEX_ADDITIVE;

        private static final MultiBufferSource.BufferSource BUFFERS;

        static {
            // Each render type gets its own builder, so all layers can be filled in one pass and
            // ended one by one in finish().
            Map<net.minecraft.client.renderer.RenderType, BufferBuilder> builders = new HashMap<>();
            builders.put(MATTER_TYPE, new BufferBuilder(65536));
            builders.put(GLOW_TYPE, new BufferBuilder(262144));

            Map<YingJieTexture, RenderType> translucent = new EnumMap<>(YingJieTexture.class);
            Map<YingJieTexture, RenderType> additive = new EnumMap<>(YingJieTexture.class);
            for (YingJieTexture texture : YingJieTexture.values()) {
                RenderType blend = Types.textured(texture, false);
                RenderType add = Types.textured(texture, true);
                translucent.put(texture, blend);
                additive.put(texture, add);
                builders.put(blend, new BufferBuilder(1024));
                builders.put(add, new BufferBuilder(1024));
            }
            TEX_TRANSLUCENT = translucent;
            TEX_ADDITIVE = additive;

            BUFFERS = MultiBufferSource.m_109900_(builders, new BufferBuilder(256));
        }

        /**
         * Any value other than ADDITIVE, null included, selects the translucent table.
         */
        private static VertexConsumer textured(YingJieTexture texture, Blend blend) {
            Map<YingJieTexture, RenderType> table = blend == Blend.ADDITIVE
                    ? TEX_ADDITIVE : TEX_TRANSLUCENT;
            return BUFFERS.m_6299_(table.get(texture));
        }
    }

    /** Supplies the vertex consumer for a texture and blend mode. */
    public interface TextureSink {

        VertexConsumer consumer(YingJieTexture texture, Blend blend);
    }

    /**
     * Subclassing RenderType lets the factories below use its protected state shard constants by
     * their bare names.
     */
    private static final class Types extends RenderType {

        private Types(String name, VertexFormat format, VertexFormat.Mode mode,
                        int buffer, boolean cull, boolean sort, Runnable begin, Runnable end) {
            super(name, format, mode, buffer, cull, sort, begin, end);
        }

        static RenderType matter() {
            return RenderType.m_173215_(
                    "ying_jie_matter",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)   // normal blend
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType glow() {
            return RenderType.m_173215_(
                    "ying_jie_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    262144,
                    false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)   // additive — brighten only
                            .m_110675_(Bloom.output())
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType textured(YingJieTexture texture, boolean additive) {
            return RenderType.m_173215_(
                    "ying_jie_" + texture.name().toLowerCase(Locale.ROOT) + (additive ? "_add" : "_blend"),
                    DefaultVertexFormat.f_85818_,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173101_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture.location, true, false))
                            .m_110685_(additive ? f_110136_ : f_110139_) // luminous art adds; matter blends
                            .m_110675_(additive ? Bloom.output() : f_110123_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /** A textured quad with the given corners and uv rectangle. */
    public void texture(YingJieTexture texture, Blend blend, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                        float u0, float v0, float u1, float v1, int color, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        VertexConsumer v = textures.consumer(texture, blend);
        // Corners a to d take uv (u0,v0), (u1,v0), (u1,v1), (u0,v1), so they must run around the
        // quad in order.
        texVertex(v, a, color, alpha, u0, v0);
        texVertex(v, b, color, alpha, u1, v0);
        texVertex(v, c, color, alpha, u1, v1);
        texVertex(v, d, color, alpha, u0, v1);
    }

    /** A full texture on the rectangle spanned by {@code axisA} and {@code axisB}. */
    public void texturePlane(YingJieTexture texture, Blend blend, Vec3 center, Vec3 axisA,
                             Vec3 axisB, double halfA, double halfB, int color, float alpha) {
        Vec3 a = axisA.m_82490_(halfA);
        Vec3 b = axisB.m_82490_(halfB);
        // Corners run -a-b, +a-b, +a+b, -a+b to match uv (0,0), (1,0), (1,1), (0,1) in texture().
        texture(texture, blend,
                center.m_82546_(a).m_82546_(b),
                center.m_82549_(a).m_82546_(b),
                center.m_82549_(a).m_82549_(b),
                center.m_82546_(a).m_82549_(b),
                0, 0, 1, 1, color, alpha);
    }

    /** A square texture lying flat on the ground, turned by {@code angle}. */
    public void textureGround(YingJieTexture texture, Blend blend, Vec3 center, double halfSize,
                              double angle, int color, float alpha) {
        texturePlane(texture, blend, center,
                new Vec3(Math.cos(angle), 0, Math.sin(angle)),
                new Vec3(-Math.sin(angle), 0, Math.cos(angle)),
                halfSize, halfSize, color, alpha);
    }

    /** A camera-facing texture, rolled by {@code roll}. */
    public void textureBillboard(YingJieTexture texture, Blend blend, Vec3 center, double halfWidth,
                                 double halfHeight, double roll, int color, float alpha) {
        Vec3[] frame = billboard(center);
        double c = Math.cos(roll);
        double s = Math.sin(roll);
        // The up axis is negated so texture v runs down the screen.
        texturePlane(texture, blend, center,
                frame[0].m_82490_(c).m_82549_(frame[1].m_82490_(s)),
                frame[1].m_82490_(c).m_82546_(frame[0].m_82490_(s)).m_82490_(-1.0),
                halfWidth, halfHeight, color, alpha);
    }

    private void texVertex(VertexConsumer v, Vec3 p, int color, float alpha, float u, float vv) {
        // Writes the same camera-relative position and color as vertex(), plus a uv element. Only
        // consumers from the textured layers take this, since vertex() writes no uv.
        v.m_252986_(matrix,
                        (float) (p.f_82479_ - camera.f_82479_),
                        (float) (p.f_82480_ - camera.f_82480_),
                        (float) (p.f_82481_ - camera.f_82481_))
                .m_85950_(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F, Mth.m_14036_(alpha, 0, 1))
                .m_7421_(u, vv)
                .m_5752_();
    }

    // =========================================================================
    //  Vertex emission
    // =========================================================================

    public void quad(VertexConsumer v,
                     Vec3 a, int colorA, float alphaA,
                     Vec3 b, int colorB, float alphaB,
                     Vec3 c, int colorC, float alphaC,
                     Vec3 d, int colorD, float alphaD) {
        vertex(v, a, colorA, alphaA);
        vertex(v, b, colorB, alphaB);
        vertex(v, c, colorC, alphaC);
        vertex(v, d, colorD, alphaD);
    }

    /** A triangle expressed as a degenerate quad. */
    public void tri(VertexConsumer v,
                    Vec3 a, int colorA, float alphaA,
                    Vec3 b, int colorB, float alphaB,
                    Vec3 c, int colorC, float alphaC) {
        // Repeating c keeps four vertices per shape, as the QUADS layers expect, and the fourth
        // corner adds no area.
        quad(v, a, colorA, alphaA, b, colorB, alphaB, c, colorC, alphaC, c, colorC, alphaC);
    }

    private void vertex(VertexConsumer v, Vec3 p, int color, float alpha) {
        // Positions are made camera-relative in double before the cast to float, so vertices far
        // from the world origin keep their precision near the camera.
        v.m_252986_(matrix,
                        (float) (p.f_82479_ - camera.f_82479_),
                        (float) (p.f_82480_ - camera.f_82480_),
                        (float) (p.f_82481_ - camera.f_82481_))
                .m_85950_(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F, Mth.m_14036_(alpha, 0, 1))
                .m_5752_();
    }

    // =========================================================================
    //  Frame math
    // =========================================================================

    /**
     * The side direction for a sheet: perpendicular to {@code span} and to the view.
     * When {@code span} is parallel to the view the side is undefined, so the result
     * falls back to the previous side, then to the side against {@link #UP}, then
     * {@link #X}, instead of collapsing to zero width.
     */
    private Vec3 side(Vec3 span, Vec3 midpoint, Vec3 previousSide) {
        Vec3 toCamera = camera.m_82546_(midpoint);
        // Perpendicular to both the segment and the line of sight, so the sheet is seen broadside.
        Vec3 side = span.m_82537_(toCamera);
        double length = side.m_82553_();
        if (length < 1.0E-6) {
            if (previousSide != null) {
                return previousSide;
            }
            side = span.m_82537_(UP);
            length = side.m_82553_();
            if (length < 1.0E-6) {
                return X;
            }
        }
        return side.m_82490_(1.0 / length);
    }

    // =========================================================================
    //  Color and math
    // =========================================================================

    /** Componentwise RGB blend of two packed {@code 0x00RRGGBB} colors. */
    public static int blend(int a, int b, float t) {
        float f = Mth.m_14036_(t, 0, 1);
        // Only the low 24 bits are read, and none are written above them, so any alpha byte is
        // dropped. Example: 0xFF0000 to 0x0000FF at 0.5 gives 0x800080.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /** A piecewise ramp across evenly spaced {@code colors} by parameter {@code t}∈[0,1]. */
    public static int ramp(float t, int... colors) {
        if (colors.length == 1) {
            return colors[0];
        }
        // Example: three colors at t 0.75 give scaled 1.5, so index 1 is blended halfway to
        // colors[2]. At t 1, index stays at 1 with factor 1, giving the last color. At least one
        // color is required.
        float scaled = Mth.m_14036_(t, 0, 1) * (colors.length - 1);
        int index = Math.min(colors.length - 2, (int) scaled);
        return blend(colors[index], colors[index + 1], scaled - index);
    }

    /** Scales each channel of a packed color, clamped to 0..255. */
    public static int scale(int color, float factor) {
        // Example: 0x804020 scaled by 2 gives 0xFF8040, with the red channel clipped at 255.
        int r = Mth.m_14045_(Math.round(((color >> 16) & 0xFF) * factor), 0, 255);
        int g = Mth.m_14045_(Math.round(((color >> 8) & 0xFF) * factor), 0, 255);
        int b = Mth.m_14045_(Math.round((color & 0xFF) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    public static float clamp01(float t) {
        return Mth.m_14036_(t, 0, 1);
    }

    /** Smoothstep — eases both ends, for raise/fade envelopes. */
    public static float smooth(float t) {
        float f = clamp01(t);
        // Example: t 0.25 gives 0.15625.
        return f * f * (3 - 2 * f);
    }

    public static float easeOut(float t) {
        float f = 1 - clamp01(t);
        // Example: t 0.5 gives 0.875.
        return 1 - f * f * f;
    }

    public static float easeIn(float t) {
        float f = clamp01(t);
        // Example: t 0.5 gives 0.125.
        return f * f * f;
    }

    /** Ease-out with a slight overshoot past 1 before settling. */
    public static float easeOutBack(float t) {
        float f = clamp01(t) - 1;
        // Example: t 0 gives 1 + 1 × (-2.70158 + 1.70158) = 0, and t 1 gives exactly 1. In
        // between, the curve rises above 1.
        return 1 + f * f * (2.70158F * f + 1.70158F);
    }

    /**
     * Progress in [0,1] of {@code age} through the window starting at {@code start}
     * and lasting {@code duration}.
     */
    public static float span(double age, double start, double duration) {
        // The floor on duration keeps a zero-length window from dividing by zero; such a window
        // jumps from 0 to 1 at start.
        return clamp01((float) ((age - start) / Math.max(0.0001, duration)));
    }

    /** Fade-in/hold/fade-out envelope over {@code duration}; zero outside it. */
    public static float envelope(double age, double duration, double inSeconds,
                                 double outSeconds) {
        if (age < 0 || age > duration) {
            return 0;
        }
        // Example: duration 2 with 0.5-second fades gives 0.5 at age 0.25, 1 at age 1 and 0.5 at
        // age 1.75. The 0.001 floor turns a zero-length fade into an instant step.
        float in = smooth((float) (age / Math.max(0.001, inSeconds)));
        float out = 1 - smooth((float) ((age - (duration - outSeconds))
                / Math.max(0.001, outSeconds)));
        return in * out;
    }

    /** A deterministic pseudo-random value in [0,1) for a seed and lane. */
    public static float hash(long seed, int lane) {
        // Mixes seed and lane with 64-bit multiplies that wrap on overflow. The same pair always
        // gives the same value.
        long mixed = seed * 0x9E3779B97F4A7C15L + lane * 0xC2B2AE3D27D4EB4FL;
        mixed = (mixed ^ (mixed >>> 31)) * 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 29;
        // The top 24 bits divided by 2^24 give a value in [0,1). For example, 0x800000 becomes
        // 0.5.
        return (mixed >>> 40) / 16777216.0F;
    }

    public static float signedHash(long seed, int lane) {
        // Maps [0,1) onto [-1,1).
        return hash(seed, lane) * 2 - 1;
    }

    /** A normalized horizontal direction perpendicular to {@code heading}, or X if none. */
    public static Vec3 right(Vec3 heading) {
        // The heading turned a quarter turn about the vertical; heading +X gives +Z. A heading
        // with no horizontal part falls back to X.
        Vec3 side = new Vec3(-heading.f_82481_, 0, heading.f_82479_);
        return side.m_82556_() < 1.0E-8 ? X : side.m_82541_();
    }

    /** A normalized direction perpendicular to {@code axis}. */
    public static Vec3 perpendicular(Vec3 axis) {
        // When axis is vertical, crossing with UP gives zero, so X is used instead.
        Vec3 out = axis.m_82537_(UP);
        if (out.m_82556_() < 1.0E-6) {
            out = axis.m_82537_(X);
        }
        return out.m_82541_();
    }

    /** The normalized horizontal part of {@code direction}, or Z if it has none. */
    public static Vec3 horizontal(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        return horizontal.m_82556_() < 1.0E-8 ? Z : horizontal.m_82541_();
    }

    /** Rodrigues rotation around a unit axis. */
    public static Vec3 rotate(Vec3 vector, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // axis must have unit length. Example: X rotated by π/2 about UP gives (0, 0, -1), up to
        // rounding.
        return vector.m_82490_(c)
                .m_82549_(axis.m_82537_(vector).m_82490_(s))
                .m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1 - c)));
    }

    public enum Blend {
        TRANSLUCENT,
        ADDITIVE
    }
}

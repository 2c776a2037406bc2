package com.example.mymod.Superlight.client;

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

//Primitive geometry helpers: given a place in the world and a camera, emits the quads that draw it.
public final class SuperlightBrush {

    public static final Vec3 UP = new Vec3(0, 1, 0);
    public static final Vec3 X = new Vec3(1, 0, 0);
    public static final Vec3 Z = new Vec3(0, 0, 1);

    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean s, Runnable a, Runnable d) {
            super(n, f, m, b, c, s, a, d);
        }

        static RenderType matter() {
            return m_173215_("superlight_matter", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, false,
                    CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }

        //Routed into the bloom pass's output target.
        static RenderType light() {
            return m_173215_("superlight_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, false,
                    CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110675_(Bloom.output())
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }

    /**
     * As a nested holder, these render types and buffers are created on first use rather than when
     * SuperlightBrush itself loads.
     */
    private static final class Layers {
        private static final RenderType MATTER_TYPE = Types.matter();
        private static final RenderType GLOW_TYPE = Types.light();
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
                MATTER_TYPE, new BufferBuilder(32768),
                GLOW_TYPE, new BufferBuilder(262144)), new BufferBuilder(256));
    }

    //Consumers for the matter layer and the glow layer.
    public final VertexConsumer matter;
    public final VertexConsumer glow;

    private final Matrix4f matrix;
    private final Vec3 camera;

    //Draws into the shared layer buffers; finish() flushes them.
    private SuperlightBrush(PoseStack stack, Vec3 camera) {
        this(LevelStageMatrix.forStage(stack), camera,
                Layers.BUFFERS.m_6299_(Layers.MATTER_TYPE),
                Layers.BUFFERS.m_6299_(Layers.GLOW_TYPE));
    }

    //Takes the consumers directly instead of fetching them from the shared buffers.
    SuperlightBrush(Matrix4f matrix, Vec3 camera, VertexConsumer matter, VertexConsumer glow) {
        this.matrix = matrix;
        this.camera = camera;
        this.matter = matter;
        this.glow = glow;
    }

    public static SuperlightBrush begin(PoseStack stack, Vec3 camera) {
        return new SuperlightBrush(stack, camera);
    }

    /**
     * Matter is flushed before glow, so glow geometry is drawn after matter.
     */
    public void finish() {
        Layers.BUFFERS.m_109912_(Layers.MATTER_TYPE);
        Layers.BUFFERS.m_109912_(Layers.GLOW_TYPE);
    }

    public Vec3 camera() {
        return camera;
    }

    /** An orthonormal basis facing the camera, built at `at`. A quad spanned by [0] and [1] always presents
     * its face toward the eye, which is the whole definition of a sprite. */
    public Vec3[] billboard(Vec3 at) {
        Vec3 toCamera = camera.m_82546_(at);
        // A point at the camera has no direction toward it; Z stands in so the basis stays
        // defined.
        if (toCamera.m_82556_() < 1.0E-8) {
            toCamera = Z;
        }
        Vec3 forward = toCamera.m_82541_();
        Vec3 right = UP.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6)//looking straight down the world axis
        {
            right = X;
        }
        right = right.m_82541_();
        // Up is rebuilt from forward and right, so all three stay mutually perpendicular even when
        // right was replaced by X.
        Vec3 up = forward.m_82537_(right).m_82541_();
        return new Vec3[]{right, up, forward};
    }

    public static Vec3 onPlane(Vec3 center, Vec3[] basis, double right, double up) {
        return center.m_82549_(basis[0].m_82490_(right)).m_82549_(basis[1].m_82490_(up));
    }

    /** A soft round point: full brightness at the eye-facing center, fading to nothing at the rim. */
    public void sprite(VertexConsumer buffer, Vec3 at, double radius, int color, float alpha) {
        // Alpha at or below 0.003 is treated as invisible and draws nothing.
        if (alpha <= 0.003f || radius <= 0) {
            return;
        }
        Vec3[] basis = billboard(at);
        // A sprite of radius 1.5 gets 20 wedges; radius 1.2 or less gets 12.
        int sides = radius > 1.2 ? 20 : 12;//big sprites get more rim segments
        for (int i = 0; i < sides; i++) {
            double a0 = (float) (Math.PI * 2) * i / sides, a1 = (float) (Math.PI * 2) * (i + 1) / sides;
            quad(buffer,
                    at, color, alpha,
                    onPlane(at, basis, Math.cos(a0) * radius, Math.sin(a0) * radius), color, 0,
                    onPlane(at, basis, Math.cos(a1) * radius, Math.sin(a1) * radius), color, 0,
                    at, color, alpha);
        }
    }

    /** A camera-facing ring from `inner` to `outer`, with its own color and alpha at each edge. */
    public void halo(VertexConsumer buffer, Vec3 at, double inner, double outer,
            int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        if (innerAlpha <= 0.003f && outerAlpha <= 0.003f || outer <= inner) {
            return;
        }
        Vec3[] basis = billboard(at);
        ring(buffer, at, basis[0], basis[1], inner, outer, 0, (float) (Math.PI * 2), innerColor, innerAlpha, outerColor, outerAlpha);
    }

    /** A circle outline facing the camera, drawn over the arc from `from` to `to`. */
    public void faceCircle(VertexConsumer buffer, Vec3 at, double radius, double thickness, double from, double to, int color, float alpha) {
        Vec3[] basis = billboard(at);
        circle(buffer, at, basis[0], basis[1], radius, thickness, from, to, color, alpha);
    }

    /** `count` thin spokes around `center`, starting at angle `phase`; with more than four spokes, every other
     * one is shorter. */
    public void glint(VertexConsumer buffer, Vec3 center, double radius, int count, double phase, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0) {
            return;
        }
        Vec3[] basis = billboard(center);
        double width = radius * 0.08;
        for (int i = 0; i < count; i++) {
            double a = phase + (float) (Math.PI * 2) * i / count;
            // With count 8, spokes 1, 3, 5 and 7 are 0.55 of the radius; with four or fewer, all
            // are full length.
            double len = radius * (count > 4 && (i & 1) != 0 ? 0.55 : 1.0);
            Vec3 outward = basis[0].m_82490_(Math.cos(a)).m_82549_(basis[1].m_82490_(Math.sin(a)));
            Vec3 across = basis[0].m_82490_(-Math.sin(a)).m_82549_(basis[1].m_82490_(Math.cos(a)));
            Vec3 tip = center.m_82549_(outward.m_82490_(len));
            // Both tip vertices coincide, so each spoke is a triangle tapering from 2 × width at
            // the center to a point.
            quad(buffer,
                    center.m_82549_(across.m_82490_(width)), color, alpha,
                    tip, color, 0,
                    tip, color, 0,
                    center.m_82546_(across.m_82490_(width)), color, alpha);
        }
        //A small sprite where the spokes meet.
        sprite(buffer, center, radius * 0.24, color, alpha);
    }

    /** A burst on the glow layer: a wide dim rim sprite, four glints from `phase`, and a hot core sprite. */
    public void star(Vec3 center, double radius, int core, int rim, float alpha, double phase) {
        if (alpha <= 0.003f) {
            return;
        }
        sprite(glow, center, radius * 1.7, rim, alpha * 0.35f);
        glint(glow, center, radius * 1.9, 4, Math.PI / 4 + phase, rim, alpha * 0.55f);
        sprite(glow, center, radius * 0.55, core, alpha);
    }

    public void line(VertexConsumer buffer, Vec3 from, Vec3 to, double width, int color, float alpha) {
        line(buffer, from, to, width, width, color, alpha, color, alpha);
    }

    /** A camera-facing ribbon from one point to another, with per-end width/color/alpha. Degenerate
     * (zero-length) input draws nothing rather than emitting a NaN quad. */
    public void line(VertexConsumer buffer, Vec3 from, Vec3 to, double widthA, double widthB,
            int colorA, float alphaA, int colorB, float alphaB) {
        if (alphaA <= 0.003f && alphaB <= 0.003f) {
            return;
        }
        Vec3 along = to.m_82546_(from);
        if (along.m_82556_() < 1.0E-10) {
            return;
        }
        // The side is taken at the midpoint so one direction serves both ends; no fallback is
        // passed, as a single segment has no neighbor.
        Vec3 aside = side(along, from.m_82549_(to).m_82490_(0.5), null);
        Vec3 endOffA = aside.m_82490_(widthA), endOffB = aside.m_82490_(widthB);
        // Each half fades from full alpha on the center line to zero at its edge, so the ribbon
        // spans twice the given width.
        quad(buffer,
                from.m_82549_(endOffA), colorA, 0,
                to.m_82549_(endOffB), colorB, 0,
                to, colorB, alphaB,
                from, colorA, alphaA);
        quad(buffer,
                from, colorA, alphaA,
                to, colorB, alphaB,
                to.m_82546_(endOffB), colorB, 0,
                from.m_82546_(endOffA), colorA, 0);
    }

    /** A wide dim shell line under a narrower hot core line, both on the glow layer. */
    public void beam(Vec3 from, Vec3 to, double radius, int core, int shell, float alpha) {
        line(glow, from, to, radius * 3.2, shell, alpha * 0.28f);
        line(glow, from, to, radius, core, alpha);
    }

    /** A strip through `points` with per-joint half-width and color, so widths, fades, and ramps compose in
     * one buffer. Width is measured to one camera-facing side; the strip is centered on the input path. */
    public void ribbon(VertexConsumer buffer, Vec3[] points, int count, float[] half, float[] alpha, int[] color) {
        if (count < 2) {
            return;
        }
        Vec3 previous = null;
        for (int i = 0; i < count; i++) {
            // End joints use their one neighbor, so the first joint's side comes from points[1] -
            // points[0]; `points`, `half`, `alpha` and `color` must each hold at least `count`
            // entries.
            Vec3 before = points[Math.max(0, i - 1)];
            Vec3 after = points[Math.min(count - 1, i + 1)];
            Vec3 aside = side(after.m_82546_(before), points[i], previous);
            // A segment is skipped only when both its joints are invisible; `previous` is still
            // updated below so the next segment's start edge matches this one's end edge.
            if (i > 0 && (alpha[i] > 0.003f || alpha[i - 1] > 0.003f)) {
                Vec3 p0 = points[i - 1], p1 = points[i];
                // `previous` is never null here, because index 0 always sets it before any segment
                // is drawn.
                Vec3 oP0 = previous.m_82490_(half[i - 1]), oP1 = aside.m_82490_(half[i]);
                quad(buffer, p0.m_82549_(oP0), color[i - 1], 0, p1.m_82549_(oP1), color[i], 0,
                        p1, color[i], alpha[i], p0, color[i - 1], alpha[i - 1]);
                quad(buffer, p0, color[i - 1], alpha[i - 1], p1, color[i], alpha[i],
                        p1.m_82546_(oP1), color[i], 0, p0.m_82546_(oP0), color[i - 1], 0);
            }
            previous = aside;
        }
    }

    /** A strip from `start` to `end`, widened along `thickness` by a per-end amount and fading to nothing at
     * its edges. */
    public void sheet(VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 thickness, double leftWidth, double rightWidth,
            int left, float leftAlpha, int right, float rightAlpha) {
        if (leftAlpha <= 0.003f && rightAlpha <= 0.003f) {
            return;
        }
        Vec3 leftOff = thickness.m_82490_(leftWidth), rightOff = thickness.m_82490_(rightWidth);
        quad(buffer,
                start.m_82549_(leftOff), left, 0,
                end.m_82549_(rightOff), right, 0,
                end, right, rightAlpha,
                start, left, leftAlpha);
        quad(buffer,
                start, left, leftAlpha,
                end, right, rightAlpha,
                end.m_82546_(rightOff), right, 0,
                start.m_82546_(leftOff), left, 0);
    }

    /** A triangle fan from `center` through the first `count` rim points. */
    public void fan(VertexConsumer buffer, Vec3 center, Vec3[] rim, int count, int color, float alpha, int rimColor, float rimAlpha) {
        for (int i = 0; i < count - 1; i++) {
            // `count` rim points give count - 1 triangles; the fan does not close back to rim[0],
            // so a closed fan needs the first point repeated at the end.
            tri(buffer, center, color, alpha, rim[i], rimColor, rimAlpha, rim[i + 1], rimColor, rimAlpha);
        }
    }

    public void trail(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double radius, double width, double lead, double sweep, int tail, int head, float alpha) {
        if (alpha <= 0.003f || sweep <= 0.001) {
            return;
        }
        // Segment count follows arc length times five, with small radii counted as 0.3, held
        // between 6 and 64: sweep 3.14 at radius 2 gives ceil(31.4) = 32.
        int segments = Mth.m_14045_((int) Math.ceil(sweep * Math.max(radius, 0.3) * 5), 6, 64);
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments, t1 = (i + 1) / (float) segments;
            double a0 = lead - sweep * t0, a1 = lead - sweep * t1;
            // Alpha falls off with the square of distance from the head: halfway along it is a
            // quarter of `alpha`.
            float ra = alpha * (1 - t0) * (1 - t0), rb = alpha * (1 - t1) * (1 - t1);
            int cA = blend(tail, head, t0), cB = blend(tail, head, t1);
            Vec3 doA = across.m_82490_(Math.cos(a0)).m_82549_(forward.m_82490_(Math.sin(a0)));
            Vec3 doB = across.m_82490_(Math.cos(a1)).m_82549_(forward.m_82490_(Math.sin(a1)));
            Vec3 saA = center.m_82549_(doA.m_82490_(radius - width)), saB = center.m_82549_(doB.m_82490_(radius - width));
            Vec3 sbA = center.m_82549_(doA.m_82490_(radius + width)), sbB = center.m_82549_(doB.m_82490_(radius + width));
            Vec3 ca = center.m_82549_(doA.m_82490_(radius)), cb = center.m_82549_(doB.m_82490_(radius));
            // Two quads per segment: the inner half fades from the center line to radius - width,
            // the outer half to radius + width.
            quad(buffer, saA, cA, 0, saB, cB, 0, cb, cB, rb, ca, cA, ra);
            quad(buffer, ca, cA, ra, cb, cB, rb, sbB, cB, 0, sbA, cA, 0);
        }
    }

    /** A solid disc, with one color and alpha at the center and another at the edge. */
    public void disc(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double radius, int colorCenter, float alphaCenter, int colorRim, float alphaRim) {
        ring(buffer, center, across, forward, 0, radius, 0, (float) (Math.PI * 2), colorCenter, alphaCenter, colorRim, alphaRim);
    }

    /** A filled sector of radius `r0`, from angle `a0` around to `a1`. */
    public void sector(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double r0, double a0, double a1, int color, float innerA, float outerA) {
        ring(buffer, center, across, forward, 0, r0, a0, a1, color, innerA, color, outerA);
    }

    /** A circle outline lying flat on the horizontal plane. */
    public void groundCircle(VertexConsumer buffer, Vec3 center, double radius, double thickness, int color, float alpha) {
        circle(buffer, center, X, Z, radius, thickness, color, alpha);
    }

    public void groundDisc(VertexConsumer buffer, Vec3 center, double radius, int color, float alphaCenter, float alphaRim) {
        disc(buffer, center, X, Z, radius, color, alphaCenter, color, alphaRim);
    }

    //A strip laid flat on the horizontal plane between two points.
    public void groundStrip(VertexConsumer buffer, Vec3 from, Vec3 to, double halfA, double halfB, int colorA, float alphaA, int colorB, float alphaB) {
        // Only X and Z are used, so a height difference between the ends does not tilt the strip's
        // width direction.
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-5 || alphaA <= 0.003f && alphaB <= 0.003f) {
            return;
        }
        // (-dz, 0, dx) / len is the horizontal unit perpendicular; from (0,0,0) to (2,0,0) it is
        // (0,0,1).
        sheet(buffer, from, to, new Vec3(-dz / len, 0, dx / len), halfA, halfB, colorA, alphaA, colorB, alphaB);
    }

    //Position on the horizontal plane at `radius` and `angle` around a center.
    public static Vec3 ground(Vec3 from, double radius, double angle) {
        return from.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /** A ring in the plane of `across` and `forward`, over the arc from `from` to `to`: inner and outer edges
     * with independent colors and alphas, so a wave can be brightest on its leading edge and fade behind it. */
    public void ring(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double inner, double outer, double from, double to, int color, float innerAlpha, int outerColor, float outerAlpha) {
        // An inner radius of 0 is allowed and turns the ring into a filled disc or sector.
        if (innerAlpha <= 0.003f && outerAlpha <= 0.003f || outer <= 0) {
            return;
        }
        // A full circle of outer radius 1 gives ceil(2π × 4) = 26 sides; small radii count as 0.3
        // and the count stays between 6 and 96.
        int sides = Mth.m_14045_((int) Math.ceil(Math.abs(to - from) * Math.max(outer, 0.3) * 4), 6, 96);
        for (int i = 0; i < sides; i++) {
            double a0 = Mth.m_14139_((double) i / sides, from, to);
            double a1 = Mth.m_14139_((double) (i + 1) / sides, from, to);
            Vec3 d0 = across.m_82490_(Math.cos(a0)).m_82549_(forward.m_82490_(Math.sin(a0)));
            Vec3 d1 = across.m_82490_(Math.cos(a1)).m_82549_(forward.m_82490_(Math.sin(a1)));
            quad(buffer,
                    center.m_82549_(d0.m_82490_(inner)), color, innerAlpha,
                    center.m_82549_(d1.m_82490_(inner)), color, innerAlpha,
                    center.m_82549_(d1.m_82490_(outer)), outerColor, outerAlpha,
                    center.m_82549_(d0.m_82490_(outer)), outerColor, outerAlpha);
        }
    }

    /** A planar circle outline: brightest at `radius`, fading out over `thickness` on both sides. */
    public void circle(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double radius, double thickness, double from, double to, int color, float alpha) {
        if (alpha <= 0.003f || radius <= 0) {
            return;
        }
        // The inner edge is held at 0 so a thickness larger than the radius gives no negative
        // radius.
        ring(buffer, center, across, forward, Math.max(0, radius - thickness), radius, from, to, color, 0, color, alpha);
        ring(buffer, center, across, forward, radius, radius + thickness, from, to, color, alpha, color, 0);
    }

    public void circle(VertexConsumer buffer, Vec3 center, Vec3 across, Vec3 forward, double radius, double thickness, int color, float alpha) {
        circle(buffer, center, across, forward, radius, thickness, 0, (float) (Math.PI * 2), color, alpha);
    }

    public void quad(VertexConsumer buffer,
            Vec3 a, int colorA, float alphaA,
            Vec3 b, int colorB, float alphaB,
            Vec3 c, int colorC, float alphaC,
            Vec3 d, int colorD, float alphaD) {
        vertex(buffer, a, colorA, alphaA);
        vertex(buffer, b, colorB, alphaB);
        vertex(buffer, c, colorC, alphaC);
        vertex(buffer, d, colorD, alphaD);
    }

    public void tri(VertexConsumer buffer, Vec3 a, int colorA, float alphaA, Vec3 b, int colorB, float alphaB, Vec3 c, int colorC, float alphaC) {
        // The third vertex is repeated so a triangle still fills a four-vertex slot in the
        // QUADS-mode buffer.
        quad(buffer, a, colorA, alphaA, b, colorB, alphaB, c, colorC, alphaC, c, colorC, alphaC);
    }

    private void vertex(VertexConsumer buffer, Vec3 at, int rgb, float alpha) {
        // Positions are made relative to the camera in double before narrowing to float, so
        // coordinates far from the origin keep their precision.
        buffer.m_252986_(matrix, (float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_), (float) (at.f_82481_ - camera.f_82481_))
                .m_85950_((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, Mth.m_14036_(alpha, 0, 1))
                .m_5752_();
    }

    /** The camera-facing direction perpendicular to `along`, computed at `at`. */
    private Vec3 side(Vec3 along, Vec3 at, Vec3 fallback) {
        Vec3 aside = along.m_82537_(camera.m_82546_(at));
        double n = aside.m_82553_();
        if (n < 1.0E-6) {
            // Ribbons pass the previous joint's side here; single lines pass null and fall through
            // to the world-up cross product.
            if (fallback != null) {
                return fallback;//retraced or glancing segment turns the way its neighbor turned
            }
            aside = along.m_82537_(UP);
            n = aside.m_82553_();
            if (n < 1.0E-6) {
                return X;//retraced beam, any valid width is sideward
            }
        }
        return aside.m_82490_(1 / n);
    }

    public static int blend(int a, int b, float t) {
        // t is clamped, so values outside [0,1] return an endpoint color; anything above the low
        // 24 bits of `a` and `b` is dropped from the result.
        t = Mth.m_14036_(t, 0, 1);
        int r = Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** Sample a color ramp: evenly spaced stops across [0,1], linearly interpolated between neighbors. One
     * stop is a solid color; two is a gradient. */
    public static int ramp(float t, int... stops) {
        // At least one stop is required.
        if (stops.length == 1) {
            return stops[0];
        }
        float scaled = Mth.m_14036_(t, 0, 1) * (stops.length - 1);
        // With 3 stops and t = 1, scaled is 2; capping i at length - 2 gives i = 1 and a blend
        // factor of 1, landing exactly on the last stop. t = 0.75 gives scaled 1.5, halfway
        // between stops 1 and 2.
        int i = Math.min(stops.length - 2, (int) scaled);
        return blend(stops[i], stops[i + 1], scaled - i);
    }

    /** Clamps a value to [0,1]. */
    public static float clamp01(float value) {
        return Mth.m_14036_(value, 0, 1);
    }

    /** Smoothstep over a progress value clamped to [0,1]. */
    public static float smooth(float t) {
        t = clamp01(t);
        // At t = 0.5 this gives 0.5; its slope is zero at both ends, so fades start and stop
        // without a jump in rate.
        return t * t * (3 - 2 * t);
    }

    /** Ease-out for things that arrive and settle: growth, expansion, gathering. */
    public static float easeOut(float t) {
        float u = 1 - clamp01(t);
        // t = 0.5 gives 1 - 0.125 = 0.875: most of the change happens early.
        return 1 - u * u * u;
    }

    /** Ease-in for things that build toward a moment: charge ramps, tension. */
    public static float easeIn(float t) {
        t = clamp01(t);
        // t = 0.5 gives 0.125: most of the change happens late.
        return t * t * t;
    }

    /** Where `elapsed` sits inside a window starting at `start` lasting `duration`, clamped to [0,1]. */
    public static float span(double elapsed, double start, double duration) {
        // The 1.0E-4 floor keeps a zero duration from dividing by zero; any elapsed past start
        // then gives 1.
        return clamp01((float) ((elapsed - start) / Math.max(1.0E-4, duration)));
    }

    /** A phase envelope with shaped fades: fades in over `fadeIn`, holds, fades out over `fadeOut`. Zero
     * outside the window, so it composes by multiply. */
    public static float envelope(double elapsed, double duration, double fadeIn, double fadeOut) {
        if (elapsed < 0 || elapsed > duration) {
            return 0;
        }
        // With duration 10, fadeIn 2, fadeOut 3: at elapsed 1 the fade-in gives smooth(0.5) = 0.5
        // and the fade-out term is 1; at 8.5 the fade-in is 1 and the fade-out gives 1 -
        // smooth(0.5) = 0.5. The 0.001 floors keep zero-length fades from dividing by zero.
        return smooth((float) (elapsed / Math.max(0.001, fadeIn)))
                * (1 - smooth((float) ((elapsed - (duration - fadeOut)) / Math.max(0.001, fadeOut))));
    }

    /** Deterministic pseudo-random value in [0,1) from (seed, index), so nothing needs stored per-particle
     * state. */
    public static float hash(long seed, int index) {
        // `index` is widened to long before the multiply, so the product does not wrap at int
        // width.
        long h = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0x94D049BB133111EBL;
        h ^= (h >>> 29);
        // Keeps the top 24 bits, so the largest result is (2^24 - 1) / 2^24, just under 1; 24 bits
        // fit a float exactly, so no rounding lifts the result to 1.0.
        return (h >>> 40) / (float) (1 << 24);
    }

    /** Horizontal unit perpendicular to `forward`, for lateral particle drift. */
    public static Vec3 right(Vec3 forward) {
        Vec3 r = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Vertical or zero input has no horizontal perpendicular, so X is returned.
        return r.m_82556_() < 1.0E-8 ? X : r.m_82541_();
    }

    /** A unit vector perpendicular to `forward`, on the horizontal plane when it can be. Degenerates to a
     * fixed axis for straight up/down input. */
    public static Vec3 perpendicular(Vec3 forward) {
        Vec3 side = forward.m_82537_(UP);
        // Vertical input crosses to zero with UP, so X is used instead, giving a horizontal
        // result.
        if (side.m_82556_() < 1.0E-6) {
            side = forward.m_82537_(new Vec3(1, 0, 0));
        }
        return side.m_82541_();
    }

    /** `vec` rotated by `angle` about the unit `axis`. */
    public static Vec3 rotate(Vec3 vec, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // `axis` must be unit length, otherwise the result is scaled as well as turned.
        return vec.m_82490_(c).m_82549_(axis.m_82537_(vec).m_82490_(s)).m_82549_(axis.m_82490_(axis.m_82526_(vec) * (1 - c)));
    }
}

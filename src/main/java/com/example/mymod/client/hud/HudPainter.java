/*
 * Collects flat 2D shapes as vertex-coloured triangles and draws them in one batch. begin
 * snapshots the current pose, sets blending and the shader, and opens a triangle buffer; shape
 * methods add vertices; end draws the buffer and resets render state, so calls must run begin,
 * shapes, end. Compound shapes reduce to stroke, polygon, fans and quads, which all end in tri and
 * vertex. Soft edges come from extra geometry whose alpha falls to zero across the width px.
 */
package com.example.mymod.client.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Vector painter for HUD shapes. Every shape emits vertex-coloured triangles
 * into one buffer, which is drawn when {@link #end()} is called.
 */
public final class HudPainter {
    /**
     * Copy of the pose taken at begin. Every vertex is transformed by it, so pose changes the
     * caller makes afterwards do not move shapes in this pass.
     */
    private final Matrix4f matrix;
    private final BufferBuilder buffer;
    /**
     * Kept so that end restores the default blend function only when the constructor changed it.
     */
    private final boolean additive;
    /**
     * Thickness of one physical pixel in this pass's local GUI units. Fine
     * geometry is floored at this width, and strokes fade out over one extra
     * pixel.
     */
    public final float px;

    private HudPainter(Matrix4f pose, boolean additive, float zoom) {
        this.matrix = new Matrix4f(pose);
        this.additive = additive;
        // The value read from the window times zoom (zoom floored at 0.001) is floored at 1, so px
        // is at most 1; for example, a factor of 3 at zoom 1 gives px = 1/3.
        px = 1f / (float) Math.max(1.0,
                Minecraft.m_91087_().m_91268_().m_85449_()
                        * Math.max(0.001f, zoom));

        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // Culling is off because the quads here are not wound consistently: the two halo quads of
        // a line run in opposite directions, and reversed coordinates flip any shape.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        buffer = Tesselator.m_85913_().m_85915_();
        // Triangle mode: every three vertices make one triangle, so all shapes must reach the
        // buffer through tri.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    }

    /** Begin drawing in the current Forge GUI coordinate space. */
    public static HudPainter begin(GuiGraphics graphics, boolean additive) {
        return begin(graphics, additive, 1f);
    }

    /** Begin drawing after a uniform GUI zoom has been pushed by the caller. */
    public static HudPainter begin(GuiGraphics graphics, boolean additive, float zoom) {
        graphics.m_280262_();
        // The pose is read from the top of the graphics pose stack at this point, so pushes or
        // pops after begin do not affect this painter.
        return new HudPainter(graphics.m_280168_().m_85850_().m_252922_(), additive, zoom);
    }

    public void end() {
        // Everything queued since begin is drawn only here, so each painter needs one end call
        // after its last shape. The state changes after the draw mirror the ones made in the
        // constructor.
        BufferUploader.m_231202_(buffer.m_231175_());
        if (additive) {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // --- primitives --------------------------------------------------------

    /** A uniformly translucent rectangle. */
    public void rect(float x1, float y1, float x2, float y2, int rgb, float alpha) {
        // Empty or inverted extents draw nothing. Alpha at or below 0.003 rounds to 0 in vertex
        // (0.003 × 255 ≈ 0.77), so such shapes would be invisible anyway.
        if (x2 <= x1 || y2 <= y1 || alpha <= 0.003f) return;
        quad(x1, y1, rgb, alpha, x2, y1, rgb, alpha,
                x2, y2, rgb, alpha, x1, y2, rgb, alpha);
    }

    /** A rectangle whose colour and alpha change left-to-right. */
    public void rectH(float x1, float y1, float x2, float y2,
                      int rgb, float a1, int rgb2, float a2) {
        if (x2 <= x1 || y2 <= y1 || (a1 <= 0.003f && a2 <= 0.003f)) return;
        // Corners go top-left, top-right, bottom-right, bottom-left, with the first colour on the
        // left edge and the second on the right.
        quad(x1, y1, rgb, a1, x2, y1, rgb2, a2,
                x2, y2, rgb2, a2, x1, y2, rgb, a1);
    }

    /**
     * A horizontal band that fades left-to-right, with a halo above and below
     * of height {@code core} that fades to transparent.
     */
    public void ribbon(float x1, float y1, float x2, float y2, float core,
                       int rgb, float a1, float a2) {
        if (x2 <= x1 || y2 <= y1 || (a1 <= 0.003f && a2 <= 0.003f)) return;
        rectH(x1, y1, x2, y2, rgb, a1, rgb, a2);
        // The halo is never thinner than one physical pixel.
        float c = Math.max(px, core);
        // Upper halo: its inner edge repeats the band's top-edge alphas and its outer edge has
        // alpha 0, so the fade continues from the band without a seam.
        quad(x1, y1 - c, rgb, 0f, x2, y1 - c, rgb, 0f,
                x2, y1, rgb, a2, x1, y1, rgb, a1);
        quad(x1, y2, rgb, a1, x2, y2, rgb, a2,
                x2, y2 + c, rgb, 0f, x1, y2 + c, rgb, 0f);
    }

    /** A straight stroke of uniform colour and alpha. */
    public void line(float x1, float y1, float x2, float y2,
                     float width, int rgb, float alpha) {
        line(x1, y1, x2, y2, width, rgb, alpha, rgb, alpha);
    }

    /** A straight stroke whose hue and alpha vary end-to-end. */
    public void line(float x1, float y1, float x2, float y2, float width,
                     int rgb1, float a1, int rgb2, float a2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // A zero-length segment has no direction to take a normal from, so it is skipped.
        if (len < 1e-4f || (a1 <= 0.003f && a2 <= 0.003f)) return;

        // Unit normal; the solid core plus a one-pixel fading halo on each side.
        float nx = -dy / len;
        float ny = dx / len;
        // solid is the core half-width, half a pixel short of the nominal half-width, and the
        // fringe adds one pixel beyond it, so the fade is centred on the nominal edge. For width 3
        // and px 0.5, solid = 1.25 and halo = 1.75, a total span of 3.5 = width + px.
        float solid = Math.max(px * 0.5f, width * 0.5f - px * 0.5f);
        float halo = solid + px;

        // Full-alpha core spanning both sides of the centre line.
        quad(x1 - nx * solid, y1 - ny * solid, rgb1, a1,
                x2 - nx * solid, y2 - ny * solid, rgb2, a2,
                x2 + nx * solid, y2 + ny * solid, rgb2, a2,
                x1 + nx * solid, y1 + ny * solid, rgb1, a1);
        // Fringes on the positive and negative normal sides, fading to alpha 0 at the halo offset.
        quad(x1 + nx * solid, y1 + ny * solid, rgb1, a1,
                x2 + nx * solid, y2 + ny * solid, rgb2, a2,
                x2 + nx * halo, y2 + ny * halo, rgb2, 0f,
                x1 + nx * halo, y1 + ny * halo, rgb1, 0f);
        quad(x1 - nx * halo, y1 - ny * halo, rgb1, 0f,
                x2 - nx * halo, y2 - ny * halo, rgb2, 0f,
                x2 - nx * solid, y2 - ny * solid, rgb2, a2,
                x1 - nx * solid, y1 - ny * solid, rgb1, a1);
    }

    /** A spoke from an inner to an outer radius. */
    public void radial(float cx, float cy, double angle, float r1, float r2,
                       float width, int rgb, float alpha) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Both end points lie on the ray from the centre at this angle, r1 and r2 away from it.
        line(cx + cos * r1, cy + sin * r1, cx + cos * r2, cy + sin * r2,
                width, rgb, alpha);
    }

    /** A multi-vertex variable-width stroke with per-vertex colour/alpha. */
    public void stroke(float[] xs, float[] ys, float[] widths,
                       int[] rgb, float[] alpha, int count) {
        // widths holds half-widths, and every array must have at least count entries.
        if (count < 2) return;
        float[] nx = new float[count];
        float[] ny = new float[count];
        // Each vertex normal comes from the vector between its neighbours, and each end point uses
        // its single neighbour. Adjacent segments therefore share the normal at their common
        // vertex, and their edges meet at bends without gaps.
        for (int i = 0; i < count; i++) {
            int old = Math.max(0, i - 1);
            int next = Math.min(count - 1, i + 1);
            float dx = xs[next] - xs[old];
            float dy = ys[next] - ys[old];
            float len = Mth.m_14116_(dx * dx + dy * dy);
            // Coincident neighbours give no direction, so the previous normal is reused, or (0, 1)
            // for the first vertex.
            if (len < 1e-5f) {
                nx[i] = i > 0 ? nx[i - 1] : 0f;
                ny[i] = i > 0 ? ny[i - 1] : 1f;
            } else {
                nx[i] = -dy / len;
                ny[i] = dx / len;
            }
        }

        for (int i = 0; i < count - 1; i++) {
            int j = i + 1;
            // Segments invisible at both ends are skipped, but the normals above still take their
            // points into account.
            if (alpha[i] <= 0.003f && alpha[j] <= 0.003f) continue;
            // The core/fringe split from line, applied to half-widths: the core is the half-width
            // less half a pixel, at least 0.35 px, and the fringe extends one pixel past it.
            float w1 = Math.max(px * 0.35f, widths[i] - px * 0.5f);
            float w2 = Math.max(px * 0.35f, widths[j] - px * 0.5f);
            float h1 = w1 + px;
            float h2 = w2 + px;
            quad(xs[i] - nx[i] * w1, ys[i] - ny[i] * w1, rgb[i], alpha[i],
                    xs[j] - nx[j] * w2, ys[j] - ny[j] * w2, rgb[j], alpha[j],
                    xs[j] + nx[j] * w2, ys[j] + ny[j] * w2, rgb[j], alpha[j],
                    xs[i] + nx[i] * w1, ys[i] + ny[i] * w1, rgb[i], alpha[i]);
            quad(xs[i] + nx[i] * w1, ys[i] + ny[i] * w1, rgb[i], alpha[i],
                    xs[j] + nx[j] * w2, ys[j] + ny[j] * w2, rgb[j], alpha[j],
                    xs[j] + nx[j] * h2, ys[j] + ny[j] * h2, rgb[j], 0f,
                    xs[i] + nx[i] * h1, ys[i] + ny[i] * h1, rgb[i], 0f);
            quad(xs[i] - nx[i] * h1, ys[i] - ny[i] * h1, rgb[i], 0f,
                    xs[j] - nx[j] * h2, ys[j] - ny[j] * h2, rgb[j], 0f,
                    xs[j] - nx[j] * w2, ys[j] - ny[j] * w2, rgb[j], alpha[j],
                    xs[i] - nx[i] * w1, ys[i] - ny[i] * w1, rgb[i], alpha[i]);
        }
    }

    /** An arc stroke running from startAngle to sweepAngle. */
    public void ring(float cx, float cy, float r, float width, double startAngle,
                     double sweepAngle, int rgb, float alpha) {
        if (alpha <= 0.003f || Math.abs(sweepAngle - startAngle) < 1e-4 || r <= 0f) return;
        // One segment per 1.2 units of arc length, at least 4. For r = 10 over a full turn, 62.8 /
        // 1.2 rounds up to 53 segments and 54 points. A negative angle difference runs the arc the
        // other way.
        int segments = Math.max(4, (int) Math.ceil(
                Math.abs(sweepAngle - startAngle) * r / 1.2));
        float[] xs = new float[segments + 1];
        float[] ys = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double a = startAngle + (sweepAngle - startAngle) * i / segments;
            xs[i] = cx + r * (float) Math.cos(a);
            ys[i] = cy + r * (float) Math.sin(a);
        }
        // width is halved because stroke takes half-widths.
        stroke(xs, ys, fill(segments + 1, width * 0.5f),
                fill(segments + 1, rgb), fill(segments + 1, alpha), segments + 1);
    }

    /** A closed ring outline, swept slightly past a full turn. */
    public void circle(float cx, float cy, float radius, float rim, int rgb, float alpha) {
        // The end angle is 0.02 radians past a full turn, so the two ends overlap instead of
        // leaving a gap where they meet.
        ring(cx, cy, radius, rim, 0d, 6.303185307179586, rgb, alpha);
    }

    /** A symmetric round glow, bright at centre and transparent at edge. */
    public void glow(float cx, float cy, float radius, int rgb, float alpha) {
        glow(cx, cy, radius, radius, rgb, alpha, 0f);
    }

    /** A soft aperture whose centre and rim have independent brightness. */
    public void glow(float cx, float cy, float rx, float ry,
                     int rgb, float core, float rim) {
        if ((core <= 0.003f && rim <= 0.003f) || rx <= 0f || ry <= 0f) return;
        // The segment count grows with size: rx = ry = 5 gives 10 × 1.6 = 16, clamped to 12..48.
        int segments = Mth.m_14045_((int) ((rx + ry) * 1.6f), 12, 48);
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855f * i / segments;
            double a1 = 6.2831855f * (i + 1) / segments;
            // Each wedge runs from the centre at alpha core to two rim points at alpha rim. Colour
            // is interpolated across the wedge, which gives the radial fade.
            tri(cx, cy, rgb, core,
                    cx + rx * (float) Math.cos(a0), cy + ry * (float) Math.sin(a0), rgb, rim,
                    cx + rx * (float) Math.cos(a1), cy + ry * (float) Math.sin(a1), rgb, rim);
        }
    }

    /** A translucent disc, solid out to {@code solid} and fading to transparent at {@code radius}. */
    public void softDisc(float cx, float cy, float solid, float radius,
                         int rgb, float alpha) {
        if (alpha <= 0.003f || radius <= 0f) return;
        // The solid radius is clamped to 0..radius, so a solid at or above radius gives a flat
        // disc whose fade ring has no width.
        float fill = Math.max(0f, Math.min(solid, radius));
        // A radius of 10 gives 22 segments; the count is clamped to 16..64.
        int segments = Mth.m_14045_((int) (radius * 2.2f), 16, 64);
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855f * i / segments;
            double a1 = 6.2831855f * (i + 1) / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // With no solid part the fan is skipped, and the fade quads meet at the centre as a
            // pure radial gradient.
            if (fill > 0f) {
                tri(cx, cy, rgb, alpha,
                        cx + c0 * fill, cy + s0 * fill, rgb, alpha,
                        cx + c1 * fill, cy + s1 * fill, rgb, alpha);
            }
            // Fade ring from the solid edge at full alpha out to alpha 0 at radius.
            quad(cx + c0 * fill, cy + s0 * fill, rgb, alpha,
                    cx + c1 * fill, cy + s1 * fill, rgb, alpha,
                    cx + c1 * radius, cy + s1 * radius, rgb, 0f,
                    cx + c0 * radius, cy + s0 * radius, rgb, 0f);
        }
    }

    /** A flat global-alpha disc whose edge is interpolation-antialiased. */
    public void disc(float cx, float cy, float radius, int rgb, float alpha) {
        if (alpha <= 0.003f || radius <= 0f) return;
        // The fade starts half a pixel inside radius and ends half a pixel outside it, so the
        // nominal edge sits at the middle of the fade.
        float core = Math.max(0f, radius - px * 0.5f);
        softDisc(cx, cy, core, core + px, rgb, alpha);
    }

    /** A filled diamond with optional independent axis size and rotation. */
    public void diamond(float cx, float cy, float rx, float ry, double angle,
                        int rgb, float alpha) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // The points run +rx along the rotated axis, +ry along its perpendicular, then the
        // opposite two, so their average, used as the fan centre, is exactly (cx, cy).
        polygon(new float[] { cx + c * rx, cx - s * ry, cx - c * rx, cx + s * ry },
                new float[] { cy + s * rx, cy + c * ry, cy - s * rx, cy - c * ry },
                4, rgb, alpha);
    }

    /** A filled axis-aligned diamond. */
    public void diamond(float cx, float cy, float arm, int rgb, float alpha) {
        diamond(cx, cy, arm, arm, 0d, rgb, alpha);
    }

    /**
     * A closed diamond outline at the given rotation. The path starts and ends
     * at the midpoint of one edge so the stroke closes cleanly.
     */
    public void diamondOutline(float cx, float cy, float arm, double angle,
                               float width, int rgb, float alpha) {
        if (alpha <= 0.003f) return;
        float[] xs = new float[6];
        float[] ys = new float[6];
        // Indices 1 to 4 are the corners, a quarter turn apart starting at angle.
        for (int i = 1; i <= 4; i++) {
            double a = angle + Math.PI * 0.5d * (i - 1);
            xs[i] = cx + arm * (float) Math.cos(a);
            ys[i] = cy + arm * (float) Math.sin(a);
        }
        // Points 0 and 5 are the midpoint of the edge from corner 4 back to corner 1. Starting and
        // ending mid-edge gives both open ends the same straight-edge normal, so they line up into
        // a closed outline.
        float ex = (xs[4] + xs[1]) * 0.5f;
        float ey = (ys[4] + ys[1]) * 0.5f;
        xs[0] = ex; xs[5] = ex;
        ys[0] = ey; ys[5] = ey;
        stroke(xs, ys, fill(6, width * 0.5f), fill(6, rgb), fill(6, alpha), 6);
    }

    /** A filled star or sparkle centred at cx,cy. */
    public void star(float cx, float cy, int points, float inner, float outer,
                     double angle, int rgb, float alpha) {
        // Vertices step π / points radians apart; even indices take inner and odd indices take
        // outer. The fan uses (cx, cy) directly rather than the vertex average.
        int count = points * 2;
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            double a = angle + Math.PI * i / points;
            float r = (i % 2 == 0) ? inner : outer;
            xs[i] = cx + r * (float) Math.cos(a);
            ys[i] = cy + r * (float) Math.sin(a);
        }
        polygon(xs, ys, count, cx, cy, rgb, alpha);
    }

    /** A filled convex or star-shaped polygon, translucent at silhouette. */
    public void polygon(float[] xs, float[] ys, int count, int rgb, float alpha) {
        // The fan centre is the plain average of the vertices, not the area centroid. The fill is
        // only correct when every edge is visible from that point, as it is for convex shapes.
        if (count < 3) return;
        float cx = 0f;
        float cy = 0f;
        for (int i = 0; i < count; i++) {
            cx += xs[i];
            cy += ys[i];
        }
        polygon(xs, ys, count, cx / count, cy / count, rgb, alpha);
    }

    /**
     * Each edge gets a fan triangle to the centre plus a fringe outside the edge that fades to
     * alpha 0.
     */
    private void polygon(float[] xs, float[] ys, int count,
                         float cx, float cy, int rgb, float alpha) {
        if (count < 3 || alpha <= 0.003f) return;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            float x1 = xs[i];
            float y1 = ys[i];
            float x2 = xs[next];
            float y2 = ys[next];
            tri(cx, cy, rgb, alpha, x1, y1, rgb, alpha, x2, y2, rgb, alpha);

            float dx1 = x1 - cx;
            float dy1 = y1 - cy;
            float dx2 = x2 - cx;
            float dy2 = y2 - cy;
            float len1 = Mth.m_14116_(dx1 * dx1 + dy1 * dy1);
            float len2 = Mth.m_14116_(dx2 * dx2 + dy2 * dy2);
            // A vertex on the centre has no outward direction, so that edge gets no fringe.
            if (len1 < 1e-4f || len2 < 1e-4f) continue;
            // Each end of the edge is pushed one pixel outward along its direction from the
            // centre, not along the edge normal, so neighbouring fringes share their outer corner.
            quad(x1, y1, rgb, alpha, x2, y2, rgb, alpha,
                    x2 + dx2 / len2 * px, y2 + dy2 / len2 * px, rgb, 0f,
                    x1 + dx1 / len1 * px, y1 + dy1 / len1 * px, rgb, 0f);
        }
    }

    /** A kite-shaped pointer reaching from {@code back} behind the centre to {@code tip} ahead of it. */
    public void hand(float cx, float cy, double angle, float back, float tip,
                     float thickness, int rgb, float alpha) {
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        float nx = -dy;
        float ny = dx;
        // The widest point sits 0.22 of tip ahead of the centre, capped at 2.6: tip 10 gives 2.2
        // and tip 20 gives 2.6.
        float knuckle = Math.min(tip * 0.22f, 2.6f);
        // Points run tail, one side, tip, other side. The fan centre is the knuckle point, which
        // lies midway between the two side points.
        polygon(new float[] {
                cx - dx * back,
                cx + dx * knuckle + nx * thickness,
                cx + dx * tip,
                cx + dx * knuckle - nx * thickness
        }, new float[] {
                cy - dy * back,
                cy + dy * knuckle + ny * thickness,
                cy + dy * tip,
                cy + dy * knuckle - ny * thickness
        }, 4, cx + dx * knuckle, cy + dy * knuckle, rgb, alpha);
    }

    // --- triangle dispatch -------------------------------------------------

    public void quad(float x1, float y1, int rgb, float a1,
                     float x2, float y2, int rgb2, float a2,
                     float x3, float y3, int rgb3, float a3,
                     float x4, float y4, int rgb4, float a4) {
        // The quad is split along the 1–3 diagonal, so the corners must be given in order around
        // the perimeter; a crossed order produces a bow-tie.
        tri(x1, y1, rgb, a1, x2, y2, rgb2, a2, x3, y3, rgb3, a3);
        tri(x1, y1, rgb, a1, x3, y3, rgb3, a3, x4, y4, rgb4, a4);
    }

    public void tri(float x1, float y1, int rgb1, float a1,
                     float x2, float y2, int rgb2, float a2,
                     float x3, float y3, int rgb3, float a3) {
        vertex(x1, y1, rgb1, a1);
        vertex(x2, y2, rgb2, a2);
        vertex(x3, y3, rgb3, a3);
    }

    private void vertex(float x, float y, int rgb, float alpha) {
        // The position is transformed by the pose snapshot at z = 0. The colour is unpacked from
        // 0xRRGGBB, and alpha in 0..1 becomes 0..255, rounded and clamped, so 0.5 gives 128 and
        // 1.2 gives 255.
        buffer.m_252986_(matrix, x, y, 0f)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        Mth.m_14045_(Math.round(alpha * 255f), 0, 255))
                .m_5752_();
    }

    // --- array and colour helpers ------------------------------------------

    public static float[] fill(int count, float value) {
        float[] array = new float[count];
        Arrays.fill(array, value);
        return array;
    }

    public static int[] fill(int count, int value) {
        int[] array = new int[count];
        Arrays.fill(array, value);
        return array;
    }

    /** Blend two packed 0xRRGGBB colours by 0..1. */
    public static int blend(int a, int b, float t) {
        // t is clamped to 0..1 and each channel is interpolated on its own; blend(0xFF0000,
        // 0x0000FF, 0.5) gives 0x800080.
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 0xff) * (1f - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1f - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1f - t) + (b & 0xff) * t);
        return (r << 16) | (g << 8) | bl;
    }

    public static int argb(int rgb, float alpha) {
        // Alpha is clamped to 4..255 rather than 0..255, so alpha 0 still packs 0x04 into the top
        // byte.
        int a = Mth.m_14045_(Math.round(alpha * 255f), 4, 255);
        return (a << 24) | (rgb & 0xffffff);
    }
}

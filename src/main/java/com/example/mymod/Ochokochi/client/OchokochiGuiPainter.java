/*
 * Builds anti-aliased, vertex-coloured 2D shapes as triangles in a single buffer for GUI screens.
 * A caller gets a painter from begin, which sets blend, cull and shader state and opens a
 * TRIANGLES buffer. It then calls any number of shape methods, each breaking its shape into quads
 * and triangles that end in vertex. Finally it calls end once to upload everything and restore
 * state. Each edge gets a strip px wide whose outer vertices have alpha 0, so blending fades the
 * edge. Colours are 0xRRGGBB ints, and any high byte is ignored throughout.
 */
package com.example.mymod.Ochokochi.client;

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
 * Colour-filled GPU geometry for the screens: per-vertex colour + alpha, every shape
 * anti-aliased by a one-pixel feather band so nothing has a hard staircase edge.
 */
final class OchokochiGuiPainter {
    /**
     * A copy of the pose matrix taken in the constructor, so later pose pushes or pops on the
     * GuiGraphics do not move shapes already being built.
     */
    private final Matrix4f matrix;
    private final BufferBuilder buffer;
    private final boolean additive;
    /**
     * Width of the feather band. It is the reciprocal of a value read from the client window,
     * floored at 1, so px never exceeds 1; a value of 2 gives 0.5.
     */
    final float px;

    private OchokochiGuiPainter(Matrix4f matrix, boolean additive) {
        this.matrix = new Matrix4f(matrix);
        this.additive = additive;
        this.px = 1.0F / (float) Math.max(1.0D, Minecraft.m_91087_().m_91268_().m_85449_());
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds colour times alpha onto what is already drawn, so overlapping glows
        // brighten instead of covering each other; end switches back to the default function.
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        // Culling is off, so the winding order of the emitted triangles does not matter.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        buffer = Tesselator.m_85913_().m_85915_();
        // The buffer is opened in TRIANGLES mode, so every shape must emit vertices in groups of
        // three; tri is the only place that emits them.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    }

    /**
     * Must be paired with exactly one end on the returned painter; nothing is drawn until end
     * uploads the buffer.
     */
    static OchokochiGuiPainter begin(GuiGraphics gg, boolean additive) {
        gg.m_280262_(); // let us add our own vertices mid-pane
        return new OchokochiGuiPainter(gg.m_280168_().m_85850_().m_252922_(), additive);
    }

    void end() {
        // Uploads every triangle gathered since begin in one draw, then undoes the state the
        // constructor changed, in the same order of concerns.
        BufferUploader.m_231202_(buffer.m_231175_());
        if (additive) RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    void rect(float x1, float y1, float x2, float y2, int color, float alpha) {
        rectV(x1, y1, x2, y2, color, alpha, color, alpha);
    }

    /**
     * Top edge uses topColor and topAlpha, bottom edge uses bottomColor and bottomAlpha, giving a
     * vertical gradient; inverted or zero-size rectangles and nearly transparent ones are skipped.
     * No feather is added here.
     */
    void rectV(float x1, float y1, float x2, float y2, int topColor, float topAlpha, int bottomColor, float bottomAlpha) {
        if (x2 <= x1 || y2 <= y1 || (topAlpha <= 0.003F && bottomAlpha <= 0.003F)) return;
        quad(x1, y1, topColor, topAlpha, x2, y1, topColor, topAlpha, x2, y2, bottomColor, bottomAlpha, x1, y2, bottomColor, bottomAlpha);
    }

    /**
     * Same as rectV but the gradient runs left to right: both left corners get the left values and
     * both right corners the right values.
     */
    void rectH(float x1, float y1, float x2, float y2, int leftColor, float leftAlpha, int rightColor, float rightAlpha) {
        if (x2 <= x1 || y2 <= y1 || (leftAlpha <= 0.003F && rightAlpha <= 0.003F)) return;
        quad(x1, y1, leftColor, leftAlpha, x2, y1, rightColor, rightAlpha, x2, y2, rightColor, rightAlpha, x1, y2, leftColor, leftAlpha);
    }

    /** A filled rect with a soft falloff around it. */
    void softRect(float x1, float y1, float x2, float y2, float radius, int color, float alpha) {
        if (alpha <= 0.003F) return;
        rect(x1, y1, x2, y2, color, alpha);
        // The falloff is at least px wide, so a radius of 0 still yields a one-feather soft edge.
        float r = Math.max(px, radius);
        // Four edge strips run from full alpha on the rectangle side to 0 at distance r, and four
        // corner fans fill the gaps between them.
        quad(x1, y1 - r, color, 0, x2, y1 - r, color, 0, x2, y1, color, alpha, x1, y1, color, alpha);
        quad(x1, y2, color, alpha, x2, y2, color, alpha, x2, y2 + r, color, 0, x1, y2 + r, color, 0);
        quad(x1 - r, y1, color, 0, x1, y1, color, alpha, x1, y2, color, alpha, x1 - r, y2, color, 0);
        quad(x2, y1, color, alpha, x2 + r, y1, color, 0, x2 + r, y2, color, 0, x2, y2, color, alpha);
        corner(x1, y1, -r, -r, color, alpha);
        corner(x2, y1, r, -r, color, alpha);
        corner(x1, y2, -r, r, color, alpha);
        corner(x2, y2, r, r, color, alpha);
    }

    /**
     * signX and signY carry both the direction and the radius. Four triangles sweep a quarter
     * circle from angle 0 to pi/2, with the corner point opaque and the rim at alpha 0. For the
     * top-left corner, signs (-r, -r) mirror the sweep into the upper-left quadrant.
     */
    private void corner(float cx, float cy, float signX, float signY, int color, float alpha) {
        final int n = 4;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 0.5D * i / n;
            double a1 = Math.PI * 0.5D * (i + 1) / n;
            tri(cx, cy, color, alpha,
                    cx + signX * (float) Math.cos(a0), cy + signY * (float) Math.sin(a0), color, 0,
                    cx + signX * (float) Math.cos(a1), cy + signY * (float) Math.sin(a1), color, 0);
        }
    }

    void line(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        line(x1, y1, x2, y2, thickness, color, alpha, color, alpha);
    }

    /**
     * (nx, ny) is the unit normal to the segment. A solid quad spans ±inner, and two feather quads
     * go from inner out to outer at alpha 0. With thickness 3 and px 0.5, inner is max(0.25, 1.25)
     * = 1.25 and outer is 1.75, so the visible core is 2.5 wide plus a 0.5 fade on each side.
     * Lines shorter than 0.0001 are skipped.
     */
    void line(float x1, float y1, float x2, float y2, float thickness, int color1, float alpha1, int color2, float alpha2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 0.0001F || (alpha1 <= 0.003F && alpha2 <= 0.003F)) return;
        float nx = -dy / len;
        float ny = dx / len;
        // Subtracting half a px keeps the total width including the feather close to thickness;
        // the floor of px/2 keeps hair-thin lines from vanishing.
        float inner = Math.max(px * 0.5F, thickness * 0.5F - px * 0.5F);
        float outer = inner + px;
        quad(
                x1 - nx * inner, y1 - ny * inner, color1, alpha1,
                x2 - nx * inner, y2 - ny * inner, color2, alpha2,
                x2 + nx * inner, y2 + ny * inner, color2, alpha2,
                x1 + nx * inner, y1 + ny * inner, color1, alpha1);
        quad(
                x1 + nx * inner, y1 + ny * inner, color1, alpha1,
                x2 + nx * inner, y2 + ny * inner, color2, alpha2,
                x2 + nx * outer, y2 + ny * outer, color2, 0,
                x1 + nx * outer, y1 + ny * outer, color1, 0);
        quad(
                x1 - nx * outer, y1 - ny * outer, color1, 0,
                x2 - nx * outer, y2 - ny * outer, color2, 0,
                x2 - nx * inner, y2 - ny * inner, color2, alpha2,
                x1 - nx * inner, y1 - ny * inner, color1, alpha1);
    }

    /** A tapered, gradient-shaded polyline from parallel per-point arrays (widths/colours/alphas). */
    void stroke(float[] xs, float[] ys, float[] widths, int[] colors, float[] alphas, int count) {
        // Unlike line, widths here are half-widths measured from the centre line; ring passes
        // thickness * 0.5. All arrays must hold at least count entries.
        if (count < 2) return;
        float[] nx = new float[count];
        float[] ny = new float[count];
        // Each point's normal comes from its two neighbours (central difference), and from the
        // single neighbour at either end, so adjacent segments share an edge and no gaps open at
        // joints.
        for (int i = 0; i < count; i++) {
            int prev = Math.max(0, i - 1);
            int next = Math.min(count - 1, i + 1);
            float dx = xs[next] - xs[prev];
            float dy = ys[next] - ys[prev];
            float len = Mth.m_14116_(dx * dx + dy * dy);
            // When the neighbours coincide, the previous normal is reused; at index 0 the fallback
            // is (0, 1).
            if (len < 0.00001F) {
                nx[i] = i > 0 ? nx[i - 1] : 0;
                ny[i] = i > 0 ? ny[i - 1] : 1;
            } else {
                nx[i] = -dy / len;
                ny[i] = dx / len;
            }
        }

        for (int i = 0; i < count - 1; i++) {
            int j = i + 1;
            // Segments whose endpoints are both nearly transparent are skipped, but the normals
            // were still computed for every point.
            if (alphas[i] <= 0.003F && alphas[j] <= 0.003F) continue;
            // The half-width is reduced by half a px for the feather, with px * 0.35 as the floor.
            float wi = Math.max(px * 0.35F, widths[i] - px * 0.5F);
            float wj = Math.max(px * 0.35F, widths[j] - px * 0.5F);
            float iO = wi + px;
            float jO = wj + px;
            quad(
                    xs[i] - nx[i] * wi, ys[i] - ny[i] * wi, colors[i], alphas[i],
                    xs[j] - nx[j] * wj, ys[j] - ny[j] * wj, colors[j], alphas[j],
                    xs[j] + nx[j] * wj, ys[j] + ny[j] * wj, colors[j], alphas[j],
                    xs[i] + nx[i] * wi, ys[i] + ny[i] * wi, colors[i], alphas[i]);
            quad(
                    xs[i] + nx[i] * wi, ys[i] + ny[i] * wi, colors[i], alphas[i],
                    xs[j] + nx[j] * wj, ys[j] + ny[j] * wj, colors[j], alphas[j],
                    xs[j] + nx[j] * jO, ys[j] + ny[j] * jO, colors[j], 0,
                    xs[i] + nx[i] * iO, ys[i] + ny[i] * iO, colors[i], 0);
            quad(
                    xs[i] - nx[i] * iO, ys[i] - ny[i] * iO, colors[i], 0,
                    xs[j] - nx[j] * jO, ys[j] - ny[j] * jO, colors[j], 0,
                    xs[j] - nx[j] * wj, ys[j] - ny[j] * wj, colors[j], alphas[j],
                    xs[i] - nx[i] * wi, ys[i] - ny[i] * wi, colors[i], alphas[i]);
        }
    }

    void glow(float cx, float cy, float radius, int color, float alpha) {
        // The single-radius form is circular and fades to alpha 0 at the rim.
        glow(cx, cy, radius, radius, color, alpha, 0);
    }

    /**
     * A triangle fan from the centre at innerAlpha to an elliptical rim at outerAlpha. The step
     * count comes from (rx + ry) * 1.6 passed through Mth.m_14045_ with bounds 12 and 48; rx = ry
     * = 10 gives 32 triangles.
     */
    void glow(float cx, float cy, float rx, float ry, int color, float innerAlpha, float outerAlpha) {
        if (innerAlpha <= 0.003F && outerAlpha <= 0.003F) return;
        int steps = Mth.m_14045_((int) ((rx + ry) * 1.6F), 12, 48);
        for (int i = 0; i < steps; i++) {
            double a0 = 6.2831855F * i / steps;
            double a1 = 6.2831855F * (i + 1) / steps;
            tri(cx, cy, color, innerAlpha,
                    cx + rx * (float) Math.cos(a0), cy + ry * (float) Math.sin(a0), color, outerAlpha,
                    cx + rx * (float) Math.cos(a1), cy + ry * (float) Math.sin(a1), color, outerAlpha);
        }
    }

    /**
     * The side count grows with radius via Mth.m_14045_ with bounds 10 and 48. Each side adds a
     * solid wedge out to inner plus a feather quad from inner to outer, so the fade is centred on
     * the nominal radius.
     */
    void disc(float cx, float cy, float radius, int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0) return;
        int sides = Mth.m_14045_((int) (radius * 5.0F), 10, 48);
        float inner = Math.max(0, radius - px * 0.5F);
        float outer = inner + px;
        for (int i = 0; i < sides; i++) {
            double a0 = 6.2831855F * i / sides;
            double a1 = 6.2831855F * (i + 1) / sides;
            float c0x = (float) Math.cos(a0);
            float c0y = (float) Math.sin(a0);
            float c1x = (float) Math.cos(a1);
            float c1y = (float) Math.sin(a1);
            tri(cx, cy, color, alpha, cx + c0x * inner, cy + c0y * inner, color, alpha, cx + c1x * inner, cy + c1y * inner, color, alpha);
            quad(cx + c0x * inner, cy + c0y * inner, color, alpha,
                    cx + c1x * inner, cy + c1y * inner, color, alpha,
                    cx + c1x * outer, cy + c1y * outer, color, 0,
                    cx + c0x * outer, cy + c0y * outer, color, 0);
        }
    }

    void ring(float cx, float cy, float radius, float thickness, double a0, double a1, int color, float alpha) {
        if (alpha <= 0.003F || a1 <= a0) return;
        // Keeps each segment roughly 1.2 units long along the arc, with at least 4 segments. A
        // half circle of radius 10 gives ceil(pi * 10 / 1.2) = 27 segments and 28 points. Angles
        // must satisfy a0 < a1, or nothing is drawn.
        int segments = Math.max(4, (int) Math.ceil((a1 - a0) * radius / 1.2D));
        float[] xs = new float[segments + 1];
        float[] ys = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double a = Mth.m_14139_(i / (double) segments, a0, a1);
            xs[i] = cx + radius * (float) Math.cos(a);
            ys[i] = cy + radius * (float) Math.sin(a);
        }
        stroke(xs, ys, fill(segments + 1, thickness * 0.5F), fill(segments + 1, color), fill(segments + 1, alpha), segments + 1);
    }

    void polygon(float[] xs, float[] ys, int count, int color, float alpha) {
        polygonV(xs, ys, count, color, alpha, color, alpha, Float.NaN, Float.NaN);
    }

    /** Convex fan fill; colour/alpha vary linearly with the vertex's y over [topY, bottomY] (NaN → flat). */
    void polygonV(float[] xs, float[] ys, int count, int topColor, float topAlpha, int bottomColor, float bottomAlpha, float topY, float bottomY) {
        // The fan centre is the plain average of the vertices, so this is correct only for convex
        // shapes. Fewer than three points draw nothing.
        if (count < 3) return;
        float cx = 0;
        float cy = 0;
        for (int i = 0; i < count; i++) {
            cx += xs[i];
            cy += ys[i];
        }
        cx /= count;
        cy /= count;

        // Only topY is tested for NaN, so a real topY paired with a NaN bottomY still takes the
        // gradient path.
        boolean grad = !Float.isNaN(topY);
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            float x0 = xs[i], y0 = ys[i];
            float x1 = xs[j], y1 = ys[j];
            // Each vertex, and the centre, gets its own colour and alpha from its y, so the
            // gradient follows vertex height rather than draw order.
            int c0 = grad ? blendAt(y0, topY, bottomY, topColor, bottomColor) : topColor;
            int c1 = grad ? blendAt(y1, topY, bottomY, topColor, bottomColor) : topColor;
            int cc = grad ? blendAt(cy, topY, bottomY, topColor, bottomColor) : topColor;
            float a0 = grad ? alphaAt(y0, topY, bottomY, topAlpha, bottomAlpha) : topAlpha;
            float a1 = grad ? alphaAt(y1, topY, bottomY, topAlpha, bottomAlpha) : topAlpha;
            float ac = grad ? alphaAt(cy, topY, bottomY, topAlpha, bottomAlpha) : topAlpha;
            tri(cx, cy, cc, ac, x0, y0, c0, a0, x1, y1, c1, a1);

            // The feather pushes each edge vertex one px outward along its direction from the
            // centre, instead of along the edge normal; this is why convexity is assumed.
            float vx0 = x0 - cx, vy0 = y0 - cy;
            float vx1 = x1 - cx, vy1 = y1 - cy;
            float l0 = Mth.m_14116_(vx0 * vx0 + vy0 * vy0);
            float l1 = Mth.m_14116_(vx1 * vx1 + vy1 * vy1);
            // A vertex sitting on the centre has no outward direction, so that edge is left
            // without a feather.
            if (l0 < 0.0001F || l1 < 0.0001F) continue;
            quad(
                    x0, y0, c0, a0,
                    x1, y1, c1, a1,
                    x1 + vx1 / l1 * px, y1 + vy1 / l1 * px, c1, 0,
                    x0 + vx0 / l0 * px, y0 + vy0 / l0 * px, c0, 0);
        }
    }

    /** Fill the part of a circle below the horizontal line matching `fill` (0 empty .. 1 full). */
    void circleBelow(float cx, float cy, float radius, float fill, int color, float alpha) {
        if (alpha <= 0.003F || fill <= 0) return;
        // y is the cut line: fill 0 puts it at the bottom (cy + radius), 0.5 at cy and 1 at the
        // top. The polygon is the right chord end, 27 arc points, then the left chord end, so 29
        // of the 30 slots are used.
        float y = cy + radius - 2 * radius * Mth.m_14036_(fill, 0, 1);
        int arc = 28;
        float[] xs = new float[arc + 2];
        float[] ys = new float[arc + 2];
        int count = 0;
        float halfChord = Mth.m_14116_(Math.max(0, radius * radius - (y - cy) * (y - cy)));
        xs[count] = cx + halfChord;
        ys[count++] = y;
        // With screen y growing downward, angles from asin(d/r) to pi minus that angle run through
        // pi/2, the lowest point. At fill 0.5 the sweep is 0 to pi; at fill 1 it is -pi/2 to
        // 3pi/2, a full circle.
        double startAngle = Math.asin(Mth.m_14036_((y - cy) / radius, -1, 1));
        double endAngle = Math.PI - startAngle;
        for (int i = 1; i < arc; i++) {
            double a = Mth.m_14139_(i / (double) arc, startAngle, endAngle);
            xs[count] = cx + radius * (float) Math.cos(a);
            ys[count++] = cy + radius * (float) Math.sin(a);
        }
        xs[count] = cx - halfChord;
        ys[count++] = y;
        polygon(xs, ys, count, color, alpha);
    }

    /**
     * Splits along the 0-2 diagonal, so vertices must go around the perimeter in order; a crossed
     * order would leave part of the quad unfilled.
     */
    private void quad(float x0, float y0, int c0, float a0, float x1, float y1, int c1, float a1,
                      float x2, float y2, int c2, float a2, float x3, float y3, int c3, float a3) {
        tri(x0, y0, c0, a0, x1, y1, c1, a1, x2, y2, c2, a2);
        tri(x0, y0, c0, a0, x2, y2, c2, a2, x3, y3, c3, a3);
    }

    void tri(float x0, float y0, int c0, float a0, float x1, float y1, int c1, float a1, float x2, float y2, int c2, float a2) {
        vertex(x0, y0, c0, a0);
        vertex(x1, y1, c1, a1);
        vertex(x2, y2, c2, a2);
    }

    /**
     * Only the low 24 bits of rgb are used. Alpha 0..1 is scaled and rounded, so 0.5 becomes 128
     * (round of 127.5), and is then bounded through Mth.m_14045_ with 0 and 255.
     */
    private void vertex(float x, float y, int rgb, float alpha) {
        buffer.m_252986_(matrix, x, y, 0)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255))
                .m_5752_();
    }

    private static int blendAt(float y, float topY, float bottomY, int topColor, int bottomColor) {
        // t is not limited here because blend limits it, but alphaAt does its own. The 0.0001
        // floor on the span avoids dividing by zero when topY equals bottomY.
        return blend(topColor, bottomColor, (y - topY) / Math.max(0.0001F, bottomY - topY));
    }

    private static float alphaAt(float y, float topY, float bottomY, float topAlpha, float bottomAlpha) {
        float t = Mth.m_14036_((y - topY) / Math.max(0.0001F, bottomY - topY), 0, 1);
        return Mth.m_14179_(t, topAlpha, bottomAlpha);
    }

    static float[] fill(int count, float value) {
        float[] array = new float[count];
        Arrays.fill(array, value);
        return array;
    }

    static int[] fill(int count, int value) {
        int[] array = new int[count];
        Arrays.fill(array, value);
        return array;
    }

    /**
     * Per-channel linear mix, with alpha bytes discarded and absent from the result.
     * blend(0xFF0000, 0x0000FF, 0.25) gives red round(191.25) = 191 and blue round(63.75) = 64,
     * which is 0xBF0040.
     */
    static int blend(int argb1, int argb2, float t) {
        t = Mth.m_14036_(t, 0, 1);
        int r = Math.round(((argb1 >> 16) & 255) * (1 - t) + ((argb2 >> 16) & 255) * t);
        int g = Math.round(((argb1 >> 8) & 255) * (1 - t) + ((argb2 >> 8) & 255) * t);
        int b = Math.round((argb1 & 255) * (1 - t) + (argb2 & 255) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Needs at least two stops. t is spread across the gaps: with three stops, t = 0.75 gives pos
     * 1.5 and blends stops 1 and 2 halfway. The min keeps t = 1 (pos 2) in the last gap at weight
     * 1 rather than indexing past the end.
     */
    static int ramp(float t, int... stops) {
        float pos = Mth.m_14036_(t, 0, 1) * (stops.length - 1);
        int i = Math.min(stops.length - 2, (int) pos);
        return blend(stops[i], stops[i + 1], pos - i);
    }
}

/*
 * Provides the stateless draw helpers the tome's screens share: easing and colour curves, polygon
 * paths (rounded rectangles, regular polygons, rings, ticks, stars), styled text drawing, line
 * wrapping and item icons. Shapes are built as parallel x/y float arrays (roundedPath, polygon
 * vertices) and handed to HudPainter for filling or stroking, while text and items are drawn
 * through GuiGraphics at TEXT_Z so they land above the fills. A fill pass should be opened with
 * paint and closed with end, which turns the depth test off for the painter and back on
 * afterwards. Wrapped text is memoised in a static map shared by wrap, paragraph and lineCount.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Shared draw helpers for the tome — colour math, paths (rounded / ring / star /
 * diamond) and styled text primitives. Fills go through {@link HudPainter},
 * text through {@link GuiGraphics}.
 */
final class TomeDraw {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private TomeDraw() {
    }

    /** Z offset text is drawn at, above the fills. */
    static final float TEXT_Z = 400f;
    static float small = 0.8f;

    // colour

    static int mix(int a, int b, float t) {
        // The blend factor passes through Mth with bounds 0 and 1 before HudPainter.blend sees it,
        // so callers may hand in overshooting animation values.
        return HudPainter.blend(a, b, Mth.m_14036_(t, 0f, 1f));
    }

    static int argb(int rgb, float alpha) {
        return HudPainter.argb(rgb, Mth.m_14036_(alpha, 0f, 1f));
    }

    static float clamp01(float t) {
        return Mth.m_14036_(t, 0f, 1f);
    }

    static float ease(float t) {
        t = clamp01(t);
        // Smoothstep: for t = 0.25 it gives 0.0625 * 2.5 = 0.15625, with zero slope at both ends.
        return t * t * (3f - 2f * t); // smoothstep
    }

    static float easeOut(float t) {
        t = clamp01(t);
        // Cubic ease-out: t = 0.5 already gives 1 - 0.125 = 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    static float easeInOut(float t) {
        t = clamp01(t);
        // The two cubic halves meet at t = 0.5, where both give 0.5 (4 * 0.125 and 1 - 1 / 2).
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** Deterministic 0..1 hash of an int. */
    static float hash(int seed) {
        // Integer multiplies wrap on overflow, which is part of the mixing; the same seed always
        // gives the same value.
        int h = seed * 0x27D4EB2D;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        // Masking to the low 24 bits leaves 0..16777215, so dividing by 16777216 yields a value in
        // [0, 1) that is never 1.
        h = (h ^ (h >>> 13)) & 0xFFFFFF;
        return h / (float) 0x1000000;
    }

    // painter plumbing

    static HudPainter paint(GuiGraphics gfx, TomeCanvas canvas, boolean textured) {
        // The depth test stays off until end is called with the returned painter, so every paint
        // must be paired with end.
        RenderSystem.disableDepthTest();
        return HudPainter.begin(gfx, textured, canvas.scale);
    }

    static void end(HudPainter p) {
        p.end();
        RenderSystem.enableDepthTest();
    }

    // shapes

    /** Rounded-corner polygon as parallel x / y arrays. */
    static float[][] roundedPath(float x0, float y0, float x1, float y1, float radius) {
        // The radius is capped at half the shorter side: a 10 x 6 box with radius 5 uses r = 3, so
        // opposite corner arcs touch instead of overlapping.
        float r = Math.min(radius, Math.min(x1 - x0, y1 - y0) * 0.5f);
        float[] sx = {x0 + r, x1 - r, x1 - r, x0 + r};
        float[] sy = {y0 + r, y0 + r, y1 - r, y1 - r};
        // Corner arcs start at angles pi, 1.5pi, 0 and 0.5pi for top-left, top-right, bottom-right
        // and bottom-left; with y pointing down this walks the outline clockwise on screen.
        double[] start = {Math.PI, Math.PI * 1.5, 0, Math.PI * 0.5};
        // A near-zero radius uses 0 segments, so each corner contributes only its start point and
        // the path collapses to the four box corners.
        int segs = r <= 0.01f ? 0 : Mth.m_14045_(Mth.m_14167_(r / 1.5f), 2, 8);
        // Each corner emits segs + 1 points, covering both ends of its quarter arc.
        int n = 4 * (segs + 1);
        float[] px = new float[n];
        float[] py = new float[n];
        int i = 0;
        for (int c = 0; c < 4; c++) {
            for (int s = 0; s <= segs; s++) {
                double a = start[c] + (segs == 0 ? 0 : Math.PI * 0.5 * s / segs);
                px[i] = sx[c] + r * (float) Math.cos(a);
                py[i] = sy[c] + r * (float) Math.sin(a);
                i++;
            }
        }
        return new float[][]{px, py};
    }

    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float radius, int rgb, float alpha) {
        roundedRect(p, x0, y0, x1, y1, radius, rgb, alpha, rgb, alpha);
    }

    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float radius,
                            int top, float topAlpha, int bottom, float bottomAlpha) {
        // Empty or inverted boxes, and fills with both alphas at or below 0.003, draw nothing.
        if (x1 <= x0 || y1 <= y0 || (topAlpha <= 0.003f && bottomAlpha <= 0.003f)) {
            return;
        }
        float[][] poly = roundedPath(x0, y0, x1, y1, radius);
        // The box's own top and bottom are passed as the gradient range, so the vertical colour
        // blend spans the full rectangle height.
        fillPath(p, poly[0], poly[1], poly[0].length, y0, y1, top, topAlpha, bottom, bottomAlpha);
    }

    /** Fill a simple polygon as a fan from its centroid, colour by height. */
    static void fillPath(HudPainter p, float[] sx, float[] sy, int count, float top, float bottom,
                         int topColor, float topAlpha, int bottomColor, float bottomAlpha) {
        // Fewer than three points cannot form a triangle, so nothing is drawn.
        if (count < 3) {
            return;
        }
        // The fan centre is the plain average of the vertices, which lies inside the convex shapes
        // this class builds.
        float cx = 0;
        float cy = 0;
        for (int i = 0; i < count; i++) {
            cx += sx[i];
            cy += sy[i];
        }
        cx /= count;
        cy /= count;
        // The span has a floor of 0.001 so a zero-height gradient range cannot divide by zero.
        float span = Math.max(0.001f, bottom - top);
        // Each point's colour and alpha come from its height between top and bottom, measured as a
        // 0..1 fraction; the centre gets the value at its own height.
        float ct = clamp01((cy - top) / span);
        int cCol = mix(topColor, bottomColor, ct);
        float cAlpha = Mth.m_14179_(ct, topAlpha, bottomAlpha);
        for (int i = 0; i < count; i++) {
            // The index wraps to 0 on the last vertex so the closing edge is filled too.
            int n = (i + 1) % count;
            float t1 = clamp01((sy[i] - top) / span);
            float t2 = clamp01((sy[n] - top) / span);
            int c1 = mix(topColor, bottomColor, t1);
            int c2 = mix(topColor, bottomColor, t2);
            float a1 = Mth.m_14179_(t1, topAlpha, bottomAlpha);
            float a2 = Mth.m_14179_(t2, topAlpha, bottomAlpha);
            p.tri(cx, cy, cCol, cAlpha, sx[i], sy[i], c1, a1, sx[n], sy[n], c2, a2);
            // Fade-to-transparent rim just outside each edge.
            float d1x = sx[i] - cx;
            float d1y = sy[i] - cy;
            float d2x = sx[n] - cx;
            float d2y = sy[n] - cy;
            float l1 = Mth.m_14116_(d1x * d1x + d1y * d1y);
            float l2 = Mth.m_14116_(d2x * d2x + d2y * d2y);
            // A vertex lying on the centre has no outward direction, so its edge gets no rim.
            if (l1 < 1e-4f || l2 < 1e-4f) {
                continue;
            }
            // The rim's outer corners are pushed outward from the centre by p.px and drawn at
            // alpha 0, giving the edge a one-painter-pixel soft falloff.
            p.quad(sx[i], sy[i], c1, a1, sx[n], sy[n], c2, a2,
                    sx[n] + d2x / l2 * p.px, sy[n] + d2y / l2 * p.px, c2, 0,
                    sx[i] + d1x / l1 * p.px, sy[i] + d1y / l1 * p.px, c1, 0);
        }
    }

    static void roundedOutline(HudPainter p, float x0, float y0, float x1, float y1, float radius,
                               float width, int rgb, float alpha) {
        // Invisible alpha (0.003 or less) and empty boxes are skipped, as in roundedRect.
        if (alpha <= 0.003f || x1 <= x0 || y1 <= y0) {
            return;
        }
        float[][] poly = roundedPath(x0, y0, x1, y1, radius);
        closedStroke(p, poly[0], poly[1], poly[0].length, width, rgb, alpha);
    }

    /** Stroke a closed polygon, starting and ending at the midpoint of its closing edge. */
    static void closedStroke(HudPainter p, float[] sx, float[] sy, int count, float width,
                             int rgb, float alpha) {
        if (count < 2) {
            return;
        }
        // Two extra points hold the midpoint of the closing edge at both ends, so the stroke
        // starts and ends mid-edge rather than at a corner.
        int n = count + 2;
        float[] px = new float[n];
        float[] py = new float[n];
        float mx = (sx[count - 1] + sx[0]) * 0.5f;
        float my = (sy[count - 1] + sy[0]) * 0.5f;
        px[0] = mx;
        py[0] = my;
        for (int i = 0; i < count; i++) {
            px[i + 1] = sx[i];
            py[i + 1] = sy[i];
        }
        px[n - 1] = mx;
        py[n - 1] = my;
        // Per-point arrays are built with HudPainter.fill from n and one value each: half the
        // width, the colour and the alpha.
        p.stroke(px, py, HudPainter.fill(n, width * 0.5f), HudPainter.fill(n, rgb), HudPainter.fill(n, alpha), n);
    }

    /** Soft drop shadow: concentric inflated black pads at falling alpha. */
    static void shadow(HudPainter p, float x0, float y0, float x1, float y1,
                       float radius, float spread, float alpha) {
        // Five pads are drawn from largest to smallest, each at alpha / 5, so overlapping layers
        // darken towards the box; with spread 10 the pads grow by 10, 8, 6, 4 and 2.
        int layers = 5;
        for (int l = layers; l >= 1; l--) {
            float grow = spread * l / layers;
            // Growth is lopsided vertically (0.5 above, 1.3 below), so the shadow falls below the
            // box.
            roundedRect(p, x0 - grow, y0 - grow * 0.5f, x1 + grow, y1 + grow * 1.3f,
                    radius + grow, 0, alpha / layers);
        }
    }

    /** Regular polygon outline with first vertex at angle {@code start}. */
    static void polygonOutline(HudPainter p, float cx, float cy, float r, int sides,
                               double start, float width, int rgb, float alpha) {
        float[] sx = new float[sides];
        float[] sy = new float[sides];
        for (int i = 0; i < sides; i++) {
            // Vertices are spaced 2pi / sides apart, starting at start; sides must be at least 1,
            // since the arrays are sized by it and closedStroke needs two points.
            double a = start + Math.PI * 2 * i / sides;
            sx[i] = cx + r * (float) Math.cos(a);
            sy[i] = cy + r * (float) Math.sin(a);
        }
        closedStroke(p, sx, sy, sides, width, rgb, alpha);
    }

    /** Filled regular polygon — one N-gon call (first vertex at angle {@code start}). */
    static void polygonFill(HudPainter p, float cx, float cy, float r, int sides,
                            double start, int rgb, float alpha) {
        float[] sx = new float[sides];
        float[] sy = new float[sides];
        for (int i = 0; i < sides; i++) {
            double a = start + Math.PI * 2 * i / sides;
            sx[i] = cx + r * (float) Math.cos(a);
            sy[i] = cy + r * (float) Math.sin(a);
        }
        // HudPainter.polygon receives the vertices directly rather than going through fillPath, so
        // no gradient or soft rim is applied.
        p.polygon(sx, sy, sides, rgb, alpha);
    }

    /** Dashed ring: {@code segments} arcs covering {@code dutyArc} of each slot. */
    static void dashedRing(HudPainter p, float cx, float cy, float rIn, float rOut,
                           int segments, float dutyArc, double startAngle, int rgb, float alpha) {
        // Each slot spans 2pi / segments and its arc covers dutyArc of it: 12 segments with duty
        // 0.5 give 30-degree slots holding 15-degree arcs.
        double step = Math.PI * 2 / segments;
        for (int i = 0; i < segments; i++) {
            double from = startAngle + step * i;
            p.ring(cx, cy, rIn, rOut, from, from + step * dutyArc, rgb, alpha);
        }
    }

    /** Tick marks evenly spaced around a circle, starting at {@code startAngle}. */
    static void ticks(HudPainter p, float cx, float cy, float rIn, float rOut,
                      int count, double startAngle, float width, int rgb, float alpha) {
        for (int i = 0; i < count; i++) {
            // Ticks are spaced 2pi / count apart and run radially from rIn to rOut.
            p.radial(cx, cy, startAngle + Math.PI * 2 * i / count, rIn, rOut, width, rgb, alpha);
        }
    }

    /** Section divider: hairline fading out both ends around an optional diamond centrepiece. */
    static void rule(HudPainter p, float x0, float x1, float y, int rgb, float alpha, boolean jewel) {
        float cx = (x0 + x1) * 0.5f;
        // With a jewel, each half stops 5 units short of the centre to leave room for the diamond;
        // alpha ramps from 0 at the outer ends to full at the centre.
        p.line(x0, y, cx - (jewel ? 5 : 0), y, 0.6f, rgb, 0f, rgb, alpha);
        p.line(cx + (jewel ? 5 : 0), y, x1, y, 0.6f, rgb, alpha, rgb, 0f);
        if (jewel) {
            // An outlined diamond of size 2.6 surrounds a solid one of size 1.0.
            p.diamondOutline(cx, y, 2.6f, 0, 0.6f, rgb, alpha);
            p.diamond(cx, y, 1.0f, rgb, alpha);
        }
    }

    /** Hairline fading out towards {@code x1}. */
    static void leadRule(HudPainter p, float x0, float x1, float y, int rgb, float alpha) {
        p.line(x0, y, x1, y, 0.6f, rgb, alpha, rgb, 0f);
    }

    /** Corner brackets around a rect — four L-shapes. */
    static void brackets(HudPainter p, float x0, float y0, float x1, float y1, float arm, float width, int rgb, float alpha) {
        // Lines run in pairs from each corner, one horizontal and one vertical, each arm long,
        // pointing inward.
        p.line(x0, y0, x0 + arm, y0, width, rgb, alpha);
        p.line(x0, y0, x0, y0 + arm, width, rgb, alpha);
        p.line(x1, y0, x1 - arm, y0, width, rgb, alpha);
        p.line(x1, y0, x1, y0 + arm, width, rgb, alpha);
        p.line(x0, y1, x0 + arm, y1, width, rgb, alpha);
        p.line(x0, y1, x0, y1 - arm, width, rgb, alpha);
        p.line(x1, y1, x1 - arm, y1, width, rgb, alpha);
        p.line(x1, y1, x1, y1 - arm, width, rgb, alpha);
    }

    /** Four-point star (rotated). */
    static void sparkle(HudPainter p, float cx, float cy, float size, double rotation, int rgb, float alpha) {
        // The inner radius is 0.22 of size, which gives the star thin points.
        p.star(cx, cy, 4, size, size * 0.22f, rotation, rgb, alpha);
    }

    // text primitives

    /** Wrapped lines cached per string + style + width. */
    private static final java.util.Map<WrapKey, List<FormattedCharSequence>> WRAP_CACHE = new java.util.HashMap<>();

    /**
     * Lines are keyed by plain text, the style's hash code and the character budget, so the same
     * string in another style or width wraps separately.
     */
    private record WrapKey(String text, int styleHash, int width) {
    }

    /** One filled bar: a fully-rounded track behind a fill. */
    static void bar(HudPainter p, float x, float y, float right, float height, float fraction,
                    int rgb, float trackAlpha, int fillRgb, float fillAlpha) {
        // The track's radius is half its height, which rounds the ends fully.
        roundedRect(p, x, y, right, y + height, height * 0.5f, rgb, trackAlpha);
        if (fraction > 0f) {
            // The fill is at least height wide so it stays a round pill: a 100-wide bar of height
            // 6 at fraction 0.02 would be 2 wide and is drawn 6 wide.
            roundedRect(p, x, y, x + Math.max(height, (right - x) * clamp01(fraction)), y + height,
                    height * 0.5f, fillRgb, fillAlpha);
        }
    }

    static void text(GuiGraphics gfx, Font font, Component text, float x, float y, float scale, int argb, boolean shadow) {
        // Alpha bytes below 5 are skipped.
        if (argb >>> 24 < 5) { // skip nearly transparent text
            return;
        }
        gfx.m_280168_().m_85836_();
        // Position and TEXT_Z are applied before the scale, so x and y stay in unscaled units
        // while only the glyphs shrink or grow.
        gfx.m_280168_().m_252880_(x, y, TEXT_Z);
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
        gfx.m_280614_(font, text, 0, 0, argb, shadow);
        gfx.m_280168_().m_85849_();
    }

    static void text(GuiGraphics gfx, Font font, FormattedCharSequence text, float x, float y, float scale, int argb, boolean shadow) {
        if (argb >>> 24 < 5) {
            return;
        }
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, TEXT_Z);
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
        gfx.m_280649_(font, text, 0, 0, argb, shadow);
        gfx.m_280168_().m_85849_();
    }

    /** Faux bold: a second glyph pass offset by half a pixel of the scaled space. */
    static void bold(GuiGraphics gfx, Font font, Component text, float x, float y, float scale, int argb) {
        text(gfx, font, text, x, y, scale, argb, false);
        // The second pass is offset by half a pixel of the scaled space, so the thickening stays
        // proportional to the text size.
        text(gfx, font, text, x + 0.5f * scale, y, scale, argb, false);
    }

    static void centered(GuiGraphics gfx, Font font, Component text, float cx, float y, float scale, int argb) {
        // Centring subtracts half the scaled width from cx.
        text(gfx, font, text, cx - width(font, text, scale) * 0.5f, y, scale, argb, false);
    }

    static void centeredBold(GuiGraphics gfx, Font font, Component text, float cx, float y, float scale, int argb) {
        bold(gfx, font, text, cx - width(font, text, scale) * 0.5f, y, scale, argb);
    }

    static void right(GuiGraphics gfx, Font font, Component text, float rightX, float y, float scale, int argb) {
        text(gfx, font, text, rightX - width(font, text, scale), y, scale, argb, false);
    }

    /** Rendered width of {@code text} at {@code scale}. */
    static float width(Font font, Component text, float scale) {
        return font.m_92852_(text) * scale;
    }

    /** Cached line wrap using our own breaker. Cache evicted wholesale on
     * overflow. */
    static List<FormattedCharSequence> wrap(Font font, Component text, float maxWidth, float scale) {
        // The budget is a font-pixel width in unscaled space, despite its name: maxWidth 120 at
        // scale 0.8 gives 150, with 8 as the floor.
        int chars = Math.max(8, (int) (maxWidth / scale));
        WrapKey key = new WrapKey(text.getString(), text.m_7383_().hashCode(), chars);
        // Once the map holds more than 768 entries it is emptied before the lookup, so memory
        // stays bounded at the cost of rewrapping.
        if (WRAP_CACHE.size() > 768) {
            WRAP_CACHE.clear();
        }
        // List.copyOf makes the cached list unmodifiable, since every caller receives the same
        // instance.
        return WRAP_CACHE.computeIfAbsent(key, k -> java.util.List.copyOf(breakLines(font, text, chars)));
    }

    private static List<FormattedCharSequence> breakLines(Font font, Component text, int chars) {
        String raw = text.getString();
        // Strings containing the section sign carry formatting codes, so they go to the font's own
        // wrapping instead of TomeLineBreaker.
        if (raw.indexOf('\u00a7') >= 0) {
            return font.m_92923_(text, chars);
        }
        Style style = text.m_7383_();
        List<FormattedCharSequence> out = new java.util.ArrayList<>();
        // TomeLineBreaker splits the raw string using the font's string width as its measure; each
        // piece is rebuilt as a literal carrying the component's root style.
        for (String line: TomeLineBreaker.lines(raw, chars, font::m_92895_)) {
            // Empty lines map to the shared empty sequence instead of an empty component.
            out.add(line.isEmpty() ? FormattedCharSequence.f_13691_
                    : Component.m_237113_(line).m_130948_(style).m_7532_());
        }
        return out;
    }

    /** Word-wrapped block, capped at {@code maxLines} — returns the height used. */
    static float paragraph(GuiGraphics gfx, Font font, Component text, float x, float y,
                           float maxWidth, float scale, float lineHeight, int argb, int maxLines) {
        List<FormattedCharSequence> lines = wrap(font, text, maxWidth, scale);
        // maxLines below 1 is treated as 1, while an empty wrap still draws nothing: 5 wrapped
        // lines with maxLines 3 and lineHeight 9 draw 3 lines and return 27.
        int shown = Math.min(lines.size(), Math.max(1, maxLines));
        for (int i = 0; i < shown; i++) {
            text(gfx, font, lines.get(i), x, y + i * lineHeight, scale, argb, false);
        }
        return shown * lineHeight;
    }

    /** Line count a paragraph wraps to — for layout measuring without drawing. */
    static int lineCount(Font font, Component text, float maxWidth, float scale) {
        // The line count comes from the same cache as paragraph, so measuring and then drawing
        // with the same arguments wraps only once.
        return wrap(font, text, maxWidth, scale).size();
    }

    /** Strips formatting codes from the text. */
    static Component plain(Component text) {
        String p = net.minecraft.ChatFormatting.m_126649_(text.getString());
        // A null result from stripping falls back to an empty literal.
        return Component.m_237113_(p != null ? p : "");
    }

    /** Keeps the style, truncates with an ellipsis when the line is wider than {@code maxWidth}. */
    static Component fit(Font font, Component text, float maxWidth, float scale) {
        // The width budget is computed as in wrap, in unscaled font pixels with a floor of 8.
        int maxPx = Math.max(8, (int) (maxWidth / scale));
        if (font.m_92852_(text) <= maxPx) {
            return text;
        }
        // The cut keeps room for the ellipsis's own width, and the result is a literal that
        // carries only the root style.
        return Component.m_237113_(font.m_92834_(text.getString(), maxPx - font.m_92895_("…")) + "…")
                .m_130948_(text.m_7383_());
    }

    // items

    /** Draws an item centred at (cx, cy), scaled to {@code size} pixels. */
    static void item(GuiGraphics gfx, ItemStack stack, float cx, float cy, float size) {
        if (stack.m_41619_() || size <= 0.1f) {
            return;
        }
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(cx, cy, 0f);
        // Items draw at 16 px natively; size 24 gives s = 1.5, and the -8 offset centres the
        // scaled icon on cx, cy.
        float s = size / 16f;
        gfx.m_280168_().m_85841_(s, s, 1.0f);
        gfx.m_280480_(stack, -8, -8);
        gfx.m_280168_().m_85849_();
    }

    /** Draws an item tinted by {@code rgb} and {@code alpha} through the shader colour. */
    static void silhouette(GuiGraphics gfx, ItemStack stack, float cx, float cy, float size, int rgb, float alpha) {
        // Empty stacks and sizes of 0.1 or less draw nothing.
        if (stack.m_41619_() || size <= 0.1f) {
            return;
        }
        gfx.m_280262_(); // flush pending batches before changing the shader colour
        RenderSystem.setShaderColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, alpha);
        item(gfx, stack, cx, cy, size);
        // The second flush makes the tinted item render before the colour is reset to white;
        // without it, the queued item would pick up the reset colour.
        gfx.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}

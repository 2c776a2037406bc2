/*
 * Drawing helpers for the menu's modal, mostly built on HudPainter and GuiGraphics. paint() turns
 * off depth testing and opens a painter pass, and end() closes it and turns depth testing back on,
 * so the two calls must pair up. Rounded plates and outlines share one point path from
 * roundedPath(): fillPath() fans it from its average vertex with a vertical gradient and a
 * one-pixel fading fringe, and closedStroke() turns it into an open polyline for the painter's
 * stroke. Text and items are drawn through pose push/translate/scale/pop so each call leaves the
 * pose as it found it. Text is lifted by TEXT_Z, and items take the caller's z.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Warp-local drawing atop {@link HudPainter}: gradients, outlines, paths, vector icons, text, and items. */
public final class WarpDraw {

    private WarpDraw() {}

    /** Z offset that lifts text in front of the vector geometry. */
    public static final float TEXT_Z = 400.0F;

    /** Global scale applied to every item draw. */
    public static float itemScale = 1.0F;

    // ---- colour and animation primitives ------------------------------------------

    public static int mix(int from, int to, float eased) {
        return HudPainter.blend(from, to, eased);
    }

    public static int argb(int rgb, float alpha) {
        return HudPainter.argb(rgb, alpha);
    }

    /** Smoothstep with the input clamped to 0..1. */
    public static float ease(float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        // Example: ease(0.25) = 0.0625 × 2.5 = 0.15625, and the result is 0 and 1 at the ends with
        // a flat slope there.
        return x * x * (3.0F - 2.0F * x);
    }

    /** Cubic ease-out. */
    public static float easeOut(float value) {
        float x = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        // Example: easeOut(0.5) = 1 − 0.5³ = 0.875, so most of the movement happens early.
        return 1.0F - x * x * x;
    }

    /** Ease-out with a slight overshoot. */
    public static float easeOutBack(float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        float s = 1.70158F;
        float y = x - 1.0F;
        // With y = x − 1 the curve gives 0 at x = 0 and 1 at x = 1; at x = 0.5 it gives 1 − 0.3377
        // + 0.4254 ≈ 1.088, which is the overshoot above 1.
        return 1.0F + (s + 1.0F) * y * y * y + s * y * y;
    }

    /** Integer hash mapped to a deterministic value in [0, 1) with 24 bits of precision. */
    public static float hash(int index) {
        // Overflowing int multiplications and xor-shifts mix the bits, so nearby indices give
        // unrelated values.
        int h = index * 0x27D4EB2D;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        // Masking to the low 24 bits keeps the float division exact, so the result stays below 1.
        h = (h ^ (h >>> 13)) & 0xFFFFFF;
        return h / (float) 0x1000000;
    }

    // ---- pass lifecycle ---------------------------------------------------------------

    /** Starts a painter pass for a modal. */
    public static HudPainter paint(GuiGraphics graphics, WarpCanvas canvas, boolean rainbow) {
        // Depth testing is off so the vector layer draws over earlier GUI content;
        // text and items keep their explicit z lifts.
        RenderSystem.disableDepthTest();
        // The painter is given the canvas scale, so it can size its pixel-wide details to the
        // modal transform.
        return HudPainter.begin(graphics, rainbow, canvas.scale);
    }

    public static void end(HudPainter painter) {
        // The pass is closed before depth testing comes back on, so the vector geometry is drawn
        // with the state that paint() set.
        painter.end();
        RenderSystem.enableDepthTest();
    }

    // ---- rounded shapes ----------------------------------------------------------

    /** Rounded-rect outline path with per-corner radii TL, TR, BR, BL. */
    public static float[][] roundedPath(float x0, float y0, float x1, float y1,
                                        float rTl, float rTr, float rBr, float rBl) {
        // Each radius is capped at half the shorter side. In a 20×10 box a radius of 8 becomes 5,
        // so opposite arcs meet and do not cross.
        float maxRadius = Math.min(x1 - x0, y1 - y0) * 0.5F;
        float[] radius = new float[]{
                Math.min(rTl, maxRadius), Math.min(rTr, maxRadius),
                Math.min(rBr, maxRadius), Math.min(rBl, maxRadius)
        };
        // Arc centres in corner order TL, TR, BR, BL, each inset by its own radius.
        float[] centreX = new float[]{x0 + radius[0], x1 - radius[1], x1 - radius[2], x0 + radius[3]};
        float[] centreY = new float[]{y0 + radius[0], y0 + radius[1], y1 - radius[2], y1 - radius[3]};
        // With y pointing down, the angles run from π (left) to 1.5π (up) for TL, on to 0 (right)
        // and 0.5π (down), so the points go clockwise on screen.
        double[] startAngle = new double[]{Math.PI, Math.PI * 1.5D, 0.0D, Math.PI * 0.5D};
        int[] segments = new int[4];
        int count = 0;
        for (int corner = 0; corner < 4; corner++) {
            // Roughly one segment per 1.5 units of radius, bounded to 2..10. A radius of 6 gives 4
            // segments. A radius of 0.01 or less gives 0 segments, a single sharp corner point.
            segments[corner] = radius[corner] <= 0.01F ? 0
                    : Mth.m_14045_(Mth.m_14167_(radius[corner] / 1.5F), 2, 10);
            // Each corner adds segments + 1 points, with both arc ends included. Four corners of
            // radius 6 give 4 × 5 = 20 points.
            count += segments[corner] + 1;
        }
        float[] px = new float[count];
        float[] py = new float[count];
        int index = 0;
        for (int corner = 0; corner < 4; corner++) {
            for (int step = 0; step <= segments[corner]; step++) {
                // A zero-segment corner would divide by zero, so its one point is placed at the
                // start angle with radius zero, which is the corner itself.
                double angle = startAngle[corner] + (segments[corner] == 0
                        ? 0.0D : Math.PI * 0.5D * step / segments[corner]);
                px[index] = centreX[corner] + radius[corner] * (float) Math.cos(angle);
                py[index] = centreY[corner] + radius[corner] * (float) Math.sin(angle);
                index++;
            }
        }
        // Returned as two parallel arrays, xs then ys, of equal length.
        return new float[][]{px, py};
    }

    /** Rounded plate in a single colour. */
    public static void roundedRect(HudPainter painter, float x0, float y0, float x1, float y1,
                                   float radius, int rgb, float alpha) {
        roundedRect(painter, x0, y0, x1, y1, radius, radius, radius, radius,
                rgb, alpha, rgb, alpha);
    }

    /** Rounded plate with a vertical gradient between top and bottom colours. */
    public static void roundedRect(HudPainter painter, float x0, float y0, float x1, float y1,
                                   float rTl, float rTr, float rBr, float rBl,
                                   int topRgb, float topAlpha, int bottomRgb, float bottomAlpha) {
        // Empty or inverted boxes and plates that are nearly transparent at both ends are skipped
        // before any path is built.
        if (x1 <= x0 || y1 <= y0 || topAlpha <= 0.003F && bottomAlpha <= 0.003F) return;
        float[][] path = roundedPath(x0, y0, x1, y1, rTl, rTr, rBr, rBl);
        // The plate's own y0..y1 is passed as the gradient range, so colours are measured against
        // the box and not against the path's arc points.
        fillPath(painter, path[0], path[1], path[0].length, y0, y1,
                topRgb, topAlpha, bottomRgb, bottomAlpha);
    }

    /** Centre-fan keyed against the fixed top/height of the whole plate, not the local path bounds. */
    public static void fillPath(HudPainter painter, float[] px, float[] py, int count,
                                float top, float bottom,
                                int topRgb, float topAlpha, int bottomRgb, float bottomAlpha) {
        // Fewer than three points encloses no area.
        if (count < 3) return;
        // The fan centre is the average of the vertices. For the convex rounded and slanted paths
        // here, that point lies inside, so the fan covers the shape.
        float cx = 0.0F;
        float cy = 0.0F;
        for (int i = 0; i < count; i++) {
            cx += px[i];
            cy += py[i];
        }
        cx /= count;
        cy /= count;
        // The height is kept just above zero so that a flat range does not divide by zero.
        float height = Math.max(0.001F, bottom - top);
        // Each colour is keyed by its y position in the top..bottom range. A centre halfway down a
        // plate gets the 50% mix of the two colours.
        float centeredT = Mth.m_14036_((cy - top) / height, 0.0F, 1.0F);
        int centerColor = mix(topRgb, bottomRgb, centeredT);
        float centerAlpha = Mth.m_14179_(centeredT, topAlpha, bottomAlpha);
        for (int i = 0; i < count; i++) {
            // Wraps to 0 so the last edge closes the loop back to the first point.
            int next = (i + 1) % count;
            float i0 = Mth.m_14036_((py[i] - top) / height, 0.0F, 1.0F);
            float i1 = Mth.m_14036_((py[next] - top) / height, 0.0F, 1.0F);
            int color0 = mix(topRgb, bottomRgb, i0);
            int color1 = mix(topRgb, bottomRgb, i1);
            float alpha0 = Mth.m_14179_(i0, topAlpha, bottomAlpha);
            float alpha1 = Mth.m_14179_(i1, topAlpha, bottomAlpha);
            painter.tri(cx, cy, centerColor, centerAlpha,
                    px[i], py[i], color0, alpha0, px[next], py[next], color1, alpha1);
            // Outward fringe, one painter pixel wide, fading to transparent along the
            // direction from the centre through each vertex.
            float ox0 = px[i] - cx;
            float oy0 = py[i] - cy;
            float ox1 = px[next] - cx;
            float oy1 = py[next] - cy;
            float len0 = Mth.m_14116_(ox0 * ox0 + oy0 * oy0);
            float len1 = Mth.m_14116_(ox1 * ox1 + oy1 * oy1);
            // A vertex lying on the centre has no outward direction, so the fringe is skipped for
            // that edge but its triangle is still drawn.
            if (len0 < 0.0001F || len1 < 0.0001F) continue;
            // The quad reaches painter.px outward along each centre-to-vertex direction, with
            // alpha going from the edge's alpha to 0, which softens the edge.
            painter.quad(px[i], py[i], color0, alpha0,
                    px[next], py[next], color1, alpha1,
                    px[next] + ox1 / len1 * painter.px, py[next] + oy1 / len1 * painter.px, color1, 0.0F,
                    px[i] + ox0 / len0 * painter.px, py[i] + oy0 / len0 * painter.px, color0, 0.0F);
        }
    }

    public static void roundedOutline(HudPainter painter, float x0, float y0, float x1, float y1,
                                      float radius, float width, int rgb, float alpha) {
        roundedOutline(painter, x0, y0, x1, y1, radius, radius, radius, radius, width, rgb, alpha);
    }

    public static void roundedOutline(HudPainter painter, float x0, float y0, float x1, float y1,
                                      float rTl, float rTr, float rBr, float rBl,
                                      float width, int rgb, float alpha) {
        if (alpha <= 0.003F || x1 <= x0 || y1 <= y0) return;
        float[][] path = roundedPath(x0, y0, x1, y1, rTl, rTr, rBr, rBl);
        closedStroke(painter, path[0], path[1], path[0].length, width, rgb, alpha);
    }

    public static void closedStroke(HudPainter painter, float[] px, float[] py, int count,
                                    float width, int rgb, float alpha) {
        // Fewer than two points cannot form a segment.
        if (count < 2) return;
        // The loop is opened at the midpoint between the last and first points, which is
        // used as both start and end cap.
        int points = count + 2;
        float[] sx = new float[points];
        float[] sy = new float[points];
        // For a roundedPath loop, the last point is the bottom of the left edge and the first is
        // its top. The cap midpoint therefore sits halfway up the left side, which hides the seam
        // on a straight stretch.
        float capX = (px[count - 1] + px[0]) * 0.5F;
        float capY = (py[count - 1] + py[0]) * 0.5F;
        sx[0] = capX;
        sy[0] = capY;
        for (int i = 0; i < count; i++) {
            sx[i + 1] = px[i];
            sy[i + 1] = py[i];
        }
        sx[points - 1] = capX;
        sy[points - 1] = capY;
        // The caller's width is halved, and every point gets that same half-width, colour and
        // alpha. A 20-point loop becomes 22 stroke points.
        painter.stroke(sx, sy, HudPainter.fill(points, width * 0.5F), HudPainter.fill(points, rgb),
                HudPainter.fill(points, alpha), points);
    }

    // ---- slanted frames ------------------------------------------------------------

    /** Parallelogram whose top edge is shifted right by {@code slant}. */
    public static float[][] slantPath(float x, float y, float right, float bottom, float slant) {
        // Points run top-left, top-right, bottom-right, bottom-left, the same winding as
        // roundedPath, so the result can be passed straight to fillPath or closedStroke.
        return new float[][]{
                {x + slant, right + slant, right, x},
                {y, y, bottom, bottom}
        };
    }

    // ---- soft shadow ------------------------------------------------------------------

    /** Stacked, progressively expanded black rounded rectangles. */
    public static void shadow(HudPainter painter, float x0, float y0, float x1, float y1,
                              float radius, float spread, float alpha) {
        int layers = 5;
        // The widest layer is drawn first. Each layer carries alpha / 5, so overlaps build up
        // darkest near the box.
        for (int layer = layers; layer >= 1; layer--) {
            float distance = spread * layer / layers;
            // The growth is uneven: it is 0.6× the distance above and 1.2× below, so the shadow
            // drops. With spread 10 the outer layer adds 6 above, 12 below and 10 on each side,
            // and its radius grows by 10 too.
            roundedRect(painter, x0 - distance, y0 - distance * 0.6F,
                    x1 + distance, y1 + distance * 1.2F, radius + distance, 0x000000,
                    alpha / layers);
        }
    }

    // ---- vector icons ------------------------------------------------------------------

    /** A centred row of five-point stars with an inner radius of 0.47. */
    public static void starRow(HudPainter painter, int count, float centreX, float centreY,
                               float radius, float gap, int rgb, float alpha) {
        // Centre-to-centre pitch. Example: radius 4 and gap 2 give 10, so three stars sit at
        // centreX − 10, centreX and centreX + 10.
        float pitch = radius * 2.0F + gap;
        float startX = centreX - pitch * (count - 1) * 0.5F;
        for (int i = 0; i < count; i++) {
            painter.star(startX + pitch * i, centreY, 5, radius, radius * 0.47F,
                    -Math.PI * 0.5D, rgb, alpha);
        }
    }

    public static void sparkle(HudPainter painter, float centreX, float centreY, float radius,
                               double rotation, int rgb, float alpha) {
        // Four points with a 0.24 inner ratio give a thin four-point sparkle, sharper than the
        // 0.47 stars.
        painter.star(centreX, centreY, 4, radius, radius * 0.24F, rotation, rgb, alpha);
    }

    public static void cross(HudPainter painter, float centreX, float centreY, float radius,
                             float width, int rgb, float alpha) {
        painter.line(centreX - radius, centreY - radius, centreX + radius, centreY + radius,
                width, rgb, alpha);
        painter.line(centreX - radius, centreY + radius, centreX + radius, centreY - radius,
                width, rgb, alpha);
    }

    public static void plus(HudPainter painter, float centreX, float centreY, float radius,
                            float width, int rgb, float alpha) {
        painter.line(centreX - radius, centreY, centreX + radius, centreY, width, rgb, alpha);
        painter.line(centreX, centreY - radius, centreX, centreY + radius, width, rgb, alpha);
    }

    /** Clock icon: a ring with two hands. */
    public static void clock(HudPainter painter, float centreX, float centreY, float radius,
                             int rgb, float alpha) {
        // The ring's width is 0.28 of its radius. Both hands are 0.24 of the radius wide and start
        // just past the centre so they join without a gap.
        painter.circle(centreX, centreY, radius, radius * 0.28F, rgb, alpha);
        painter.line(centreX, centreY + 0.2F, centreX, centreY - radius * 0.58F,
                radius * 0.24F, rgb, alpha);
        painter.line(centreX - 0.1F, centreY, centreX + radius * 0.46F, centreY,
                radius * 0.24F, rgb, alpha);
    }

    /** Magnifying glass: one ring plus one thick handle, no centre dot. */
    public static void magnifier(HudPainter painter, float centreX, float centreY, float radius,
                                 int rgb, float alpha) {
        float ringRadius = radius * 0.52F;
        float ringX = centreX - radius * 0.16F;
        float ringY = centreY - radius * 0.16F;
        painter.circle(ringX, ringY, ringRadius, radius * 0.20F, rgb, alpha);
        painter.line(ringX + ringRadius * 0.72F, ringY + ringRadius * 0.72F,
                centreX + radius * 0.62F, centreY + radius * 0.62F,
                radius * 0.26F, rgb, alpha);
    }

    /** Double caret icon. */
    public static void chevrons(HudPainter painter, float centreX, float centreY, float radius,
                                int rgb, float alpha) {
        for (int i = 0; i < 2; i++) {
            // Two right-pointing triangles, each 0.55r wide, are offset by 0.70r, leaving a 0.15r
            // gap. The pair spans centre − 0.55r to centre + 0.70r.
            float x = centreX - radius * 0.55F + i * radius * 0.70F;
            painter.tri(x, centreY - radius * 0.5F, rgb, alpha,
                    x + radius * 0.55F, centreY, rgb, alpha,
                    x, centreY + radius * 0.5F, rgb, alpha);
        }
    }

    // ---- text ------------------------------------------------------------------------

    /** One text origin at the requested local scale; colour carries the final alpha. */
    public static void text(GuiGraphics graphics, Font font, Component component,
                            float x, float y, float scale, int argb, boolean shadow, float lift) {
        // Alpha below 5 out of 255 is skipped as invisible. The unsigned shift reads the top byte
        // correctly even when it is 128 or more.
        if ((argb >>> 24) < 5) return;
        // Push and pop bracket the translate and scale, so the call leaves the pose for later
        // draws unchanged.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, lift + TEXT_Z);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // The text is drawn at 0,0 because the translate already places it; this keeps fractional
        // positions after scaling.
        graphics.m_280614_(font, component, 0, 0, argb, shadow);
        graphics.m_280168_().m_85849_();
    }

    public static void text(GuiGraphics graphics, Font font, FormattedCharSequence sequence,
                            float x, float y, float scale, int argb, boolean shadow, float lift) {
        if ((argb >>> 24) < 5) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, lift + TEXT_Z);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(font, sequence, 0, 0, argb, shadow);
        graphics.m_280168_().m_85849_();
    }

    /** Fake bold: draws the text a second time, half a pixel to the right and without shadow. */
    public static void bold(GuiGraphics graphics, Font font, Component component,
                            float x, float y, float scale, int argb, boolean shadow, float lift) {
        text(graphics, font, component, x, y, scale, argb, shadow, lift);
        // The offset is half a font pixel, scaled the same way as the text. The extra 0.1 lift
        // keeps the copy in front of the first pass.
        text(graphics, font, component, x + 0.5F * scale, y, scale, argb, false, lift + 0.1F);
    }

    public static void centered(GuiGraphics graphics, Font font, Component component,
                                float centreX, float y, float scale, int argb,
                                boolean shadow, float lift) {
        // The width is measured at the same scale, so the text is centred in local units.
        text(graphics, font, component, centreX - width(font, component, scale) * 0.5F,
                y, scale, argb, shadow, lift);
    }

    public static void right(GuiGraphics graphics, Font font, Component component,
                             float rightX, float y, float scale, int argb, boolean shadow, float lift) {
        text(graphics, font, component, rightX - width(font, component, scale),
                y, scale, argb, shadow, lift);
    }

    public static float width(Font font, Component component, float scale) {
        // The font's unscaled width times the draw scale, in the caller's local units.
        return font.m_92852_(component) * scale;
    }

    /**
     * Wraps at the unscaled width, then draws the lines at the local scale.
     * At most {@code maxLines} rows (at least one) are drawn; returns the height used.
     */
    public static float paragraph(GuiGraphics graphics, Font font, Component component,
                                  float left, float top, float width, float scale, float lineHeight,
                                  int argb, int maxLines, boolean shadow, float lift) {
        // The wrap width is converted to font units. Example: 100 local units at scale 0.5 wrap at
        // 200. The floor of 8 keeps narrow or heavily scaled boxes from producing one character
        // per line.
        List<FormattedCharSequence> lines = font.m_92923_(component,
                Math.max(8, (int) (width / scale)));
        // A maxLines of zero or less still allows one line. If the wrap gives no lines, nothing is
        // drawn and the height is 0.
        int lineCount = Math.min(lines.size(), Math.max(1, maxLines));
        for (int i = 0; i < lineCount; i++) {
            text(graphics, font, lines.get(i), left, top + i * lineHeight,
                    scale, argb, shadow, lift);
        }
        // Counted from the lines drawn, not the wrapped total, so truncated text reserves only its
        // visible rows.
        return lineCount * lineHeight;
    }

    /** Matching wrap result used by layout passes that must reserve the same rendered height. */
    public static int lineCount(Font font, Component component, float width, float scale) {
        // Uses the same width conversion and floor of 8 as paragraph, so a reserved height matches
        // the drawn height only while the two stay identical.
        return font.m_92923_(component, Math.max(8, (int) (width / scale))).size();
    }

    public static Component plain(Component component) {
        // Rebuilds the component as literal text from its flattened string through the
        // ChatFormatting helper, dropping the original component structure.
        String code = ChatFormatting.m_126649_(component.getString());
        // A null result from the helper becomes empty text, so callers always get a component.
        return Component.m_237113_(code == null ? "" : code);
    }

    /** Display-only elision of a left-aligned component; callers pass the control's font scale. */
    public static Component fit(Font font, Component component, float maxWidth, float scale) {
        // The same conversion to font units and floor of 8 as the wrapping helpers.
        int limit = Math.max(8, (int) (maxWidth / scale));
        if (font.m_92852_(component) <= limit) return component;
        // The string is cut to the limit minus the ellipsis width, so text plus "…" stays within
        // the limit. Only the component's own style is carried over, because the flattened string
        // loses any per-part styling.
        return Component.m_237113_(font.m_92834_(component.getString(),
                limit - font.m_92895_("…")) + "…").m_130948_(component.m_7383_());
    }

    // ---- items -------------------------------------------------------------------------

    /** Item centred on a point at the given size. */
    public static void item(GuiGraphics graphics, ItemStack stack, float centreX, float centreY,
                            float size, float transitionZ) {
        item(graphics, stack, centreX, centreY, size, 1.0F, transitionZ);
    }

    /** Item centred on a point with an extra horizontal squeeze. */
    public static void item(GuiGraphics graphics, ItemStack stack, float centreX, float centreY,
                            float size, float horizontalScale, float transitionZ) {
        // itemScale multiplies every item size. For example, size 24 with itemScale 1 draws the
        // 16-unit item at 1.5×.
        float rendered = size * itemScale;
        // Nothing is drawn for the stack check, for a rendered size of 0.1 or less, or for a
        // squeeze near zero. A negative squeeze passes the check and mirrors the item.
        if (stack.m_41619_() || rendered <= 0.1F || Math.abs(horizontalScale) < 0.02F) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centreX, centreY, transitionZ);
        // The item is drawn at a 16-unit footprint, so it is scaled by rendered / 16. Only x takes
        // the squeeze.
        graphics.m_280168_().m_85841_(rendered / 16.0F * horizontalScale, rendered / 16.0F, 1.0F);
        // Offsetting by half the 16-unit size centres the item on the translated point.
        graphics.m_280480_(stack, -8, -8);
        graphics.m_280168_().m_85849_();
    }

    // ---- textures ---------------------------------------------------------------------

    /** Colour-tinted 64x64 texture quad, optionally blended additively. */
    public static void texture(GuiGraphics graphics, ResourceLocation texture,
                               float x, float y, float width, float height,
                               int rgb, float alpha, boolean additive) {
        if (alpha <= 0.003F) return;
        graphics.m_280262_();
        RenderSystem.enableBlend();
        // Additive mode adds source × alpha to what is already drawn, so it only brightens. The
        // other mode uses normal alpha blending.
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.disableDepthTest();
        // The tint is unpacked from 0xRRGGBB into 0..1 channels, with alpha as the fourth.
        RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, alpha);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        // The 64×64 source is scaled to the requested size. A width of 32 gives a factor of 0.5.
        graphics.m_280168_().m_85841_(width / 64.0F, height / 64.0F, 1.0F);
        graphics.m_280411_(texture, 0, 0, 64, 64, 0.0F, 0.0F, 64, 64, 64, 64);
        graphics.m_280168_().m_85849_();
        // Shader colour, blend function, blend flag and depth test are all restored, so later
        // draws are not tinted or blended additively.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }
}

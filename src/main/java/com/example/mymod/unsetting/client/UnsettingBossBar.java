package com.example.mymod.unsetting.client;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The boss bar drawn for the Unsetting bosses.
 *
 * <p>Every bar shares the same anatomy: a name on a dark ribbon, a tapered
 * bar, ticks at the quarter marks and a diamond under the half. On top of
 * that each boss carries its own emblem, drawn beside the name and as
 * ornaments at the bar's ends.</p>
 */
public final class UnsettingBossBar {

    /** The motif a boss's bar is dressed in. */
    public enum Emblem {
        /**
         * Besides the ornaments, the emblem sets the taper lengths and which extra passes draw.
         */
        FOX, MOON, GUARD, CROWN, SUN, CALAMITY
    }

    /**
     * A boss's dress: trim metal, fill depths, an edge glow and the emblem
     * its ornaments use.
     */
    public record Style(int trim, int trimDark, int fillDark, int fillBright, int edge, Emblem emblem) {

    }

    public static final Style FOX = new Style(0xD9A07A, 0x6A4433, 0x7E2433, 0xE3727E, 0xFFC2B0, Emblem.FOX);
    public static final Style MOON = new Style(0xD5DFEA, 0x4E5D73, 0x22437A, 0x8CC2FF, 0xE2F0FF, Emblem.MOON);
    public static final Style GUARD = new Style(0xD9B26A, 0x6B532C, 0x7A141C, 0xD8424A, 0xFFD58A, Emblem.GUARD);
    public static final Style MAN = new Style(0xC9A35A, 0x5A452A, 0x58606A, 0xCDD5DC, 0xF2F6FA, Emblem.CROWN);
    public static final Style CHOSEN = new Style(0xF0D48A, 0x7A6332, 0xC79A3E, 0xFFE7A8, 0xFFF6DA, Emblem.SUN);
    public static final Style CALAMITY = new Style(0xF4ECDD, 0x7D2A26, 0xB9AC9A, 0xFFFDF8, 0xFFD9CC, Emblem.CALAMITY);

    public static final int HEIGHT = 40;

    // Shared colours of the common anatomy.
    private static final int INK = 0x0B0806;
    private static final int GROOVE = 0x18120D;
    private static final int IVORY = 0xF4EAD2;
    private static final int MUTED = 0xCDB98F;
    private static final int CHIP = 0xFFF4DE;
    private static final int SNOW = 0xFFFBF2;
    private static final int CRACK = 0xB3262B;
    private static final int EMBER = 0xE85A34;
    private static final int LEATHER = 0x2A1E15;
    private static final int RUBY = 0x9E2A2B;
    private static final int TASSEL = 0xB01E28;
    /** Half of the bar's height. */
    private static final float HALF = 2.6f;
    /** How far the ink slab reaches past the bar's outline. */
    private static final float GROOVE_OUT = 2.0f;
    /** How far the trim rule sits outside the bar's outline. */
    private static final float RULE_AT = 1.9f;
    /** Width of the trim rule. */
    private static final float RULE_W = 0.75f;
    /** How far the quarter ticks reach below the bar. */
    private static final float OUTER_AT = 3.3f;

    /**
     * Only a leading run of this glyph becomes struck cells.
     */
    private static final char STRUCK = '\u2587';

    private UnsettingBossBar() {
    }

    /** Where the fill chip and the hit-flash live, per boss. */
    private static final class Trail {

        /**
         * -1 marks an unset chip. The first draw snaps it to frac.
         */
        float chip = -1f;
        /**
         * Compared with the next frac. Starting at -1 makes the first frame count as a rise, never
         * a hit.
         */
        float last = -1f;
        /**
         * Both are read from the same clock as now in draw.
         */
        long holdUntil;
        long hitAt;
    }

    /**
     * Chip state per key, kept across frames. A key whose equals/hashCode changes between draws
     * starts a fresh trail.
     */
    private static final Map<Object, Trail> TRAILS = new HashMap<>();

    /** One bar's geometry: its span, centre line and the taper length at each end. */
    private record Bar(float x0, float x1, float cy, float cl, float cr) {

        float width() {return x1 - x0;}

        /** The bar's half-height at x, narrowing along the tapered ends. */
        float half(float x) {
            float h = HALF;
            // Half-height grows linearly from 0 at the end to HALF after cl px. With cl = 3, x =
            // x0 + 1.5 gives 1.3. A zero taper leaves that end at full height, and the final max
            // keeps x outside the span from going negative.
            if (cl > 0) {h = Math.min(h, HALF * (x - x0) / cl);}
            if (cr > 0) {h = Math.min(h, HALF * (x1 - x) / cr);}
            return Math.max(0f, h);
        }

        /** A closed polygon tracing the bar's edge. */
        float[][] outline() {
            // Vertices run along the top from left to right, round the right end, then back along
            // the bottom. A pointed end puts one vertex on cy. The crown (cl = 0, cr = 11) gives
            // five vertices; two pointed ends give six.
            List<float[]> top = new ArrayList<>();
            if (cl > 0) {
                top.add(new float[]{x0, cy});
                top.add(new float[]{x0 + cl, cy - HALF});
            } else {
                top.add(new float[]{x0, cy + HALF});
                top.add(new float[]{x0, cy - HALF});
            }
            if (cr > 0) {
                top.add(new float[]{x1 - cr, cy - HALF});
                top.add(new float[]{x1, cy});
                top.add(new float[]{x1 - cr, cy + HALF});
            } else {
                top.add(new float[]{x1, cy - HALF});
                top.add(new float[]{x1, cy + HALF});
            }
            if (cl > 0) {top.add(new float[]{x0 + cl, cy + HALF});}
            float[] xs = new float[top.size()];
            float[] ys = new float[top.size()];
            for (int i = 0; i < top.size(); i++) {
                xs[i] = top.get(i)[0];
                ys[i] = top.get(i)[1];
            }
            return new float[][]{xs, ys};
        }

        /** How far an ornament sits out from one end, measured along the taper. */
        float reach(boolean right, float c) {
            float e = right ? cr : cl;
            if (e <= 0) {return c;}
            return Math.min(3f * c, c * Mth.m_14116_(e * e + HALF * HALF) / HALF);
        }
    }

    /**
     * Colour as a function of x. span samples it only at slice ends, and each quad blends between
     * them.
     */
    @FunctionalInterface
    private interface Tint {

        int at(float x);
    }

    /** Length of the left taper, per emblem. */
    private static float pointLeft(Emblem emblem) {
        return switch (emblem) {
            case CROWN -> 0f;
            case GUARD -> 2.2f;
            case SUN -> 3.6f;
            case CALAMITY -> 5f;
            default -> 3f;
        };
    }

    /** Length of the right taper, per emblem. */
    private static float pointRight(Emblem emblem) {
        return switch (emblem) {
            case CROWN -> 11f;
            case GUARD -> 2.2f;
            case SUN -> 3.6f;
            case CALAMITY -> 5f;
            default -> 3f;
        };
    }

    // ------------------------------------------------------------------
    // The bar
    // ------------------------------------------------------------------

    /**
     * Draws the bar centred on the screen: solids first, then an additive
     * pass of glows, then the text.
     *
     * @param key       anything stable per boss, to keep the fill chip
     * @param title     the name line; leading {@code ▇} glyphs are drawn as
     *                  struck-out cells instead of text
     * @param name      the subtitle drawn below the bar, may be null
     * @param frac      HP fraction, {@code 0..1}
     * @param segments  how many life segments to draw, {@code <= 1} none
     * @param shattered how many segments have already popped
     * @param flare     lights a pulsing flash at the bar's start
     * @param screenW   the screen width
     * @param topY      top edge of the whole bar block
     */
    public static void draw(GuiGraphics g, Font font, Object key, Style style, Component title, Component name, float frac,
            int segments, int shattered, boolean flare, int screenW, int topY) {
        // With lag 0 no ghost is drawn, since the ghost parts need lag above 0.002.
        draw(g, font, key, style, title, name, frac, 0f, segments, shattered, flare, screenW, topY);
    }

    /**
     * As above, with {@code lag} the recently lost fraction, shown as a
     * ghost behind the fill.
     */
    public static void draw(GuiGraphics g, Font font, Object key, Style style, Component title, Component name, float frac,
            float lag, int segments, int shattered, boolean flare, int screenW, int topY) {
        frac = Mth.m_14036_(frac, 0f, 1f);
        lag = Mth.m_14036_(lag, 0f, frac);
        long now = Util.m_137550_();
        // Animation time in seconds, wrapping each hour.
        float t = (now % 3_600_000L) / 1000f;
        // w never exceeds screenW - 80, which leaves at least 40px on each side whatever the 220
        // and 340 bounds give.
        int w = Math.min(Mth.m_14045_(Math.round(screenW * 0.50f), 220, 340), screenW - 80);
        float cx = screenW / 2f;
        // The taper lengths at both ends come from the emblem.
        Bar bar = new Bar(cx - w / 2f, cx + w / 2f, topY + 19, pointLeft(style.emblem()), pointRight(style.emblem()));
        float x0 = bar.x0();
        float x1 = bar.x1();
        float cy = bar.cy();
        float fillX = x0 + w * frac;

        Trail trail = TRAILS.computeIfAbsent(key, k -> new Trail());
        // A heal: the first draw (chip < 0), or any rise of more than 0.001 over the last frame,
        // snaps the chip to the fill so no trail shows.
        if (trail.chip < 0 || frac > trail.last + 0.001f) {
            trail.chip = frac;
        }
        // A drop of more than 0.003 counts as a hit. The chip holds for 450ms and the flash
        // restarts. This reads last before it is overwritten below.
        if (frac < trail.last - 0.003f) {
            trail.holdUntil = now + 450;
            trail.hitAt = now;
        }
        // After the hold the chip slides 0.004 per draw call toward frac, so its speed follows the
        // frame rate. At 60 fps a 0.2 loss drains in about 50 frames, 0.83s, once the hold ends.
        if (now > trail.holdUntil) {
            trail.chip = Math.max(frac, trail.chip - 0.004f);
        }
        trail.last = frac;
        // max() keeps the trail from ever starting behind the fill, even on a heal frame.
        float trailX = x0 + w * Math.max(trail.chip, frac);
        // flash is 1 at a hit and reaches 0 after 220ms.
        float flash = Mth.m_14036_(1f - (now - trail.hitAt) / 220f, 0f, 1f);

        // Strictly inside (0, 0.25), so an empty bar does not pulse.
        boolean low = frac > 0f && frac < 0.25f;

        // ---- the cartouche --------------------------------------------
        String nameString = title.getString();
        int struckCount = 0;
        // Only a leading run of STRUCK glyphs counts. A later one in the title is drawn as text.
        while (struckCount < nameString.length() && nameString.charAt(struckCount) == STRUCK) {
            struckCount++;
        }
        String label = nameString.substring(struckCount);
        // The struck glyphs are measured with the font, so the cells take exactly the room the
        // glyphs would and the label stays centred as a whole.
        float struckW = struckCount > 0 ? font.m_92895_(nameString.substring(0, struckCount)) : 0f;
        float labelW = struckW + font.m_92895_(label);
        float labelX = cx - labelW / 2f;
        float labelY = topY + 1;

        // ---- outlines ---------------------------------------------------
        float[][] hull = bar.outline();
        float[][] out = offset(hull[0], hull[1], GROOVE_OUT);
        float[][] rail = offset(hull[0], hull[1], RULE_AT);

        // Calamity breaks the frame at four points; everyone else closes
        // the ring.
        List<float[]> gaps = new ArrayList<>();
        if (style.emblem() == Emblem.CALAMITY) {
            // Gap centres as fractions of w. Each gap is 2.6px wide.
            for (float f : new float[]{0.16f, 0.43f, 0.69f, 0.88f}) {
                gaps.add(new float[]{x0 + w * f - 1.3f, x0 + w * f + 1.3f});
            }
        }

        // ---- solids, in depth order ------------------------------------
        HudPainter p = HudPainter.begin(g, false);

        // A soft ribbon behind the name, fading toward both ends.
        p.ribbon(x0 - 34, topY - 2, cx, topY + HEIGHT - 5, 7, INK, 0f, 0.34f);
        p.ribbon(cx, topY - 2, x1 + 34, topY + HEIGHT - 5, 7, INK, 0.34f, 0f);

        // Filigree tails off the name on both sides, each with a small
        // emblem.
        float tailY = labelY + 3.5f;
        // The emblem sits 8.5px past each side of the label, and the lines start 6px beyond it and
        // run 48 and 30px outward.
        float tailEdge = labelW / 2f + 8.5f;
        float emblemOut = labelW / 2f + 14.5f;
        for (int side = -1; side <= 1; side += 2) {
            p.line(cx + side * emblemOut, tailY, cx + side * (emblemOut + 48), tailY, 0.6f, style.trim, 0.9f, style.trim, 0f);
            p.line(cx + side * (emblemOut + 3), tailY + 1.5f, cx + side * (emblemOut + 30), tailY + 1.5f, 0.45f,
                    style.trimDark, 0.85f, style.trimDark, 0f);
            emblem(p, cx + side * tailEdge, tailY, style, t, side > 0, 0.85f);
        }

        if (struckCount > 0) {
            struck(p, labelX, labelY, struckCount, struckW, style);
        }

        // The border: ink slab, groove and the trim rule.
        p.polygon(out[0], out[1], out[0].length, INK, 0.82f);
        span(p, bar, x0, x1, i -> GROOVE, 0.06f, 0.20f, 0.95f);
        if (style.emblem() == Emblem.MOON) {
            stars(p, bar, trailX, t);
        }
        // soft 3.1 lies between cy and the rail's top and bottom at 4.5, so only those runs break.
        frame(p, rail, cy, 3.1f, gaps, RULE_W, style.trim, 0.95f);

        // Two faint rules above and below the bar, brightest at the middle.
        float in0 = x0 + bar.cl;
        float in1 = x1 - bar.cr;
        for (int side = -1; side <= 1; side += 2) {
            // The rules sit HALF + OUTER_AT from cy and cover only the straight part, 2px in from
            // each taper.
            float ry = cy + side * (HALF + OUTER_AT);
            float mid = (in0 + in1) / 2;
            p.line(in0 + 2, ry, mid, ry, 0.45f, style.trimDark, 0f, style.trimDark, 0.8f);
            p.line(mid, ry, in1 - 2, ry, 0.45f, style.trimDark, 0.8f, style.trimDark, 0f);
        }

        // ---- quarter ticks, with a diamond under the half ---------------
        for (int i = 1; i <= 3; i++) {
            float tx = x0 + w * i / 4f;
            float a = cy + HALF;
            // The middle tick reaches 0.6 further, down to where its diamond hangs.
            p.line(tx, a + RULE_AT + 0.45f, tx, a + OUTER_AT + (i == 2 ? 1.6f : 1.0f), 0.45f, style.trim, 0.85f);
            if (i == 2) {
                p.diamond(tx, a + OUTER_AT + 1.9f, 0.9f, style.trim, 0.95f);
            }
        }

        // ---- the fill ---------------------------------------------------
        if (fillX > x0 + 0.3f) {
            float slashTop = x0;
            // slashW is at least 1 so the ratio can't divide by zero. The blend runs from 0.3 at
            // x0 to 1 at fillX, so the bright colour always sits at the fill's edge.
            float slashW = Math.max(1f, fillX - x0);
            span(p, bar, x0, fillX,
                    px -> HudPainter.blend(style.fillDark, style.fillBright, 0.3f + 0.7f * (px - slashTop) / slashW),
                    0.3f, 0.42f, 1f);
            // A thin highlight along the top, between the tapers.
            float hl = Math.max(x0 + bar.cl, x0 + 0.5f);
            float hr = Math.min(fillX, x1 - bar.cr);
            if (hr > hl) {
                p.rect(hl, cy - HALF, hr, cy - HALF + 0.55f, SNOW, 0.4f);
            }
            if (style.emblem() == Emblem.CROWN) {
                fuller(p, bar, fillX);
            }
            if (style.emblem() == Emblem.CALAMITY) {
                cracks(p, bar, fillX);
            }
            // A bright line at the fill's edge.
            float ef = bar.half(fillX);
            p.line(fillX, cy - ef, fillX, cy + ef, 0.7f, SNOW, 0.85f);
        }

        // The ghost of recently lost HP, just behind the fill's edge.
        float ghostX = fillX - w * lag;
        if (lag > 0.002f) {
            span(p, bar, ghostX, fillX, px -> HudPainter.blend(style.fillDark, CHIP, 0.55f), 0.1f, 0.30f, 0.72f);
            // Slanted striations across the ghost.
            Random sear = new Random(53L);
            for (float sx = x0 + 3f; sx < x1; sx += 4.2f + sear.nextFloat() * 2.4f) {
                float tilt = (sear.nextFloat() - 0.5f) * 2.4f;
                if (sx < ghostX + 0.8f || sx + tilt > fillX - 0.8f) {
                    continue;
                }
                p.line(sx, cy - bar.half(sx) + 0.3f, sx + tilt, cy + bar.half(sx) - 0.3f,
                        0.45f, style.trimDark, 0.75f);
            }
        }

        // The chip trail left behind after a hit.
        if (trailX > fillX + 0.3f) {
            // The trail is one solid colour, computed once outside the lambda.
            int trailSolid = HudPainter.blend(CHIP, style.edge, 0.3f);
            span(p, bar, fillX, trailX, px -> trailSolid, 0f, 0.2f, 0.85f);
        }

        // ---- the end ornaments -----------------------------------------
        for (int dir = -1; dir <= 1; dir += 2) {
            boolean rightTip = dir > 0;
            // Ornaments anchor on the rail's tip; see reach().
            float angleX = (rightTip ? x1 : x0) + dir * bar.reach(rightTip, RULE_AT);
            switch (style.emblem()) {
                case CROWN -> {
                    // The crown's hilt sits on the left end only.
                    if (!rightTip) {
                        // The crown has no left taper, so its flat end holds the hilt just outside
                        // the rail.
                        hilt(p, x0 - RULE_AT - 0.6f, cy, style);
                    }
                }
                case GUARD -> halberd(p, angleX, cy, dir, style, t);
                case SUN -> sun(p, angleX, cy, dir, style, t);
                case CALAMITY -> spear(p, angleX, cy, dir, style, t);
                case FOX -> tails(p, angleX, cy, dir, style);
                case MOON -> crescent(p, angleX, cy, dir, style, t);
            }
        }

        // Calamity's cracks at the frame breaks, with drifting embers.
        if (style.emblem() == Emblem.CALAMITY) {
            shards(p, bar, gaps, style, t);
        }

        // ---- the segment beads ------------------------------------------
        float beadY = cy + HALF + 8.2f;
        if (segments > 1) {
            // Beads are 9px apart and right-aligned to end at x1 - 3. With 4 segments the first
            // sits at x1 - 30.
            float stripX0 = x1 - 3f - 9 * (segments - 1);
            p.line(stripX0, beadY, x1 - 3f, beadY, 0.45f, style.trimDark, 0.8f);
            for (int i = 0; i < segments; i++) {
                float bx = stripX0 + 9 * i;
                // Popped beads are dark, bead number shattered is the live one, and the rest are
                // hollow.
                if (i < shattered) {
                    p.diamond(bx, beadY, 2.0f, style.trimDark, 1f);
                } else if (i == shattered) {
                    p.diamond(bx, beadY, 2.8f, style.trim, 1f);
                    p.diamond(bx, beadY, 1.1f, SNOW, 1f);
                } else {
                    p.diamond(bx, beadY, 2.1f, INK, 0.7f);
                    p.diamondOutline(bx, beadY, 2.1f, 0, 0.6f, style.trim, 0.9f);
                }
            }
        }

        // All solids end before the additive painter begins, so the glows below brighten what is
        // already drawn.
        p.end();

        // ---- additive pass ----------------------------------------------
        HudPainter p2 = HudPainter.begin(g, true);
        if (fillX > x0 + 0.3f) {
            float breath = 0.5f + 0.12f * Mth.m_14031_(t * 3.1f);
            // Below a quarter the glow adds a faster pulse. A hit flash also widens and brightens
            // it.
            float warn = low ? 0.25f + 0.20f * Mth.m_14031_(t * 7f) : 0f;
            p2.glow(fillX, cy, 4.5f + 3f * flash, 6.5f + 3f * flash, style.edge, breath + warn + 0.4f * flash, 0f);
            sheen(p2, bar, fillX, t, style.edge);
        }
        if (flash > 0f && trailX > fillX + 0.3f) {
            span(p2, bar, fillX, trailX, px -> SNOW, 0f, 0f, 0.6f * flash);
        }
        if (low) {
            // At low HP the rail is redrawn additively in the edge colour, pulsing, with the same
            // gaps.
            frame(p2, rail, cy, 3.1f, gaps, 1.05f, style.edge, 0.22f + 0.18f * Mth.m_14031_(t * 7f));
        }
        if (lag > 0.002f) {
            float beat = 0.5f + 0.35f * Mth.m_14031_(t * 4f);
            p2.glow(ghostX, cy, 4.0f, 7f, style.edge, 0.55f * beat, 0f);
            p2.line(ghostX, cy - bar.half(ghostX) - 1.2f, ghostX, cy + bar.half(ghostX) + 1.2f, 0.7f, style.edge, beat);
        }
        // A pulsing flash at the bar's start while flare is set.
        if (flare) {
            float beat = 0.5f + 0.35f * Mth.m_14031_(t * 4f);
            p2.glow(x0, cy, 8f, 12f, style.edge, 0.55f * beat, 0f);
            p2.line(x0 - 1f, cy - 6, x0 - 1f, cy + 6, 0.8f, style.edge, beat);
        }
        for (int dir = -1; dir <= 1; dir += 2) {
            boolean rightTip = dir > 0;
            float angleX = (rightTip ? x1 : x0) + dir * bar.reach(rightTip, RULE_AT);
            switch (style.emblem()) {
                case SUN -> p2.glow(angleX + dir * 10.5f, cy, 11f, style.edge, 0.4f + 0.08f * Mth.m_14031_(t * 2f));
                case MOON -> p2.glow(angleX + dir * 5.6f, cy, 6f, style.edge, 0.35f);
                case FOX -> {
                    float w1 = 0.3f + 0.12f * Mth.m_14031_(t * 5.3f + dir) + 0.06f * Mth.m_14031_(t * 13.1f);
                    p2.glow(angleX + dir * 13f, cy - 11f, 4f, style.edge, w1);
                    p2.glow(angleX + dir * 16f, cy + 6.6f, 3f, style.edge, w1 * 0.8f);
                }
                case CALAMITY -> p2.glow(angleX + dir * 8f, cy, 6f, 0xFF4030, 0.25f + 0.12f * Mth.m_14031_(t * 3f + dir));
                case CROWN -> {
                    if (rightTip) {
                        // A star glints at the right end every five seconds.
                        float cycle = t % 5f;
                        // A triangle pulse that peaks at 0.4s into each 5s cycle. The expression
                        // is at or below 0 outside 0 to 0.8s, so the star shows for 0.8s of every
                        // five.
                        float lidD = Mth.m_14036_(1f - Math.abs(cycle - 0.4f) / 0.4f, 0f, 1f);
                        if (lidD > 0f) {
                            p2.star(x1 + 1.5f, cy, 4, 4.5f * lidD + 1f, 0.5f, 0, SNOW, 0.8f * lidD);
                        }
                    }
                }
                default -> {
                }
            }
        }
        if (segments > 1) {
            // A glow on the live segment's bead.
            p2.glow(x1 - 3f - 9 * (segments - 1 - shattered), beadY, 5f, style.edge, 0.35f);
        }
        p2.end();

        // ---- the text ---------------------------------------------------
        g.m_280056_(font, label, Math.round(labelX + struckW), Math.round(labelY), IVORY, true);
        if (name != null) {
            g.m_280614_(font, name, Math.round(x0 + 1), Math.round(cy + HALF + 4.6f), MUTED, true);
        }
    }

    /**
     * Fills the bar between {@code from} and {@code to} with the tint, in
     * slices every 6px and at the taper joints; the top edge is blended
     * toward white and the bottom edge toward ink.
     */
    private static void span(HudPainter p, Bar bar, float from, float to, Tint tint,
            float whiteSpan, float shadeSpan, float alpha) {
        float lo = Math.max(from, bar.x0());
        float hi = Math.min(to, bar.x1());
        // The range is first cut to the bar's own ends. Spans under 0.05px or with near-invisible
        // alpha draw nothing.
        if (hi - lo < 0.05f || alpha <= 0.003f) {
            return;
        }
        List<Float> xs = new ArrayList<>();
        xs.add(lo);
        // Slice joints sit on absolute multiples of 6, not offsets from lo, so they stay put as
        // the fill edge moves.
        for (float x = (float) Math.floor(lo / 6f) * 6f + 6f; x < hi; x += 6f) {
            xs.add(x);
        }
        // The taper joints must be slice ends: half() bends there, and a quad across the bend
        // would cut the taper's corner off.
        for (float beam : new float[]{bar.x0() + bar.cl, bar.x1() - bar.cr}) {
            if (beam > lo && beam < hi) {
                xs.add(beam);
            }
        }
        xs.add(hi);
        xs.sort(Float::compare);
        float cy = bar.cy();
        for (int i = 0; i + 1 < xs.size(); i++) {
            float end0 = xs.get(i);
            float end1 = xs.get(i + 1);
            // A taper joint landing on a 6px mark gives a zero-width slice, which is skipped.
            if (end1 - end0 < 0.001f) {
                continue;
            }
            float peak0 = bar.half(end0);
            float peak1 = bar.half(end1);
            int tint0 = tint.at(end0);
            int tint1 = tint.at(end1);
            // Each slice is two quads split a quarter of the half-height above centre. The upper
            // one shades toward SNOW by whiteSpan at the top edge, the lower one toward INK by
            // shadeSpan at the bottom.
            float soft0 = cy - peak0 * 0.25f;
            float soft1 = cy - peak1 * 0.25f;
            p.quad(end0, cy - peak0, HudPainter.blend(tint0, SNOW, whiteSpan), alpha,
                    end1, cy - peak1, HudPainter.blend(tint1, SNOW, whiteSpan), alpha,
                    end1, soft1, tint1, alpha,
                    end0, soft0, tint0, alpha);
            p.quad(end0, soft0, tint0, alpha,
                    end1, soft1, tint1, alpha,
                    end1, cy + peak1, HudPainter.blend(tint1, INK, shadeSpan), alpha,
                    end0, cy + peak0, HudPainter.blend(tint0, INK, shadeSpan), alpha);
        }
    }

    // ------------------------------------------------------------------
    // One outline, one line
    // ------------------------------------------------------------------

    /**
     * Pushes a closed polygon's vertices out by a fixed distance, limiting
     * sharp corners to three times that distance.
     */
    private static float[][] offset(float[] xs, float[] ys, float dist) {
        int n = xs.length;
        float sx = 0;
        float sy = 0;
        for (int i = 0; i < n; i++) {
            sx += xs[i];
            sy += ys[i];
        }
        float px = sx / n;
        float py = sy / n;
        float[] ox = new float[n];
        float[] oy = new float[n];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float dx = xs[j] - xs[i];
            float dy = ys[j] - ys[i];
            float len = Math.max(1e-5f, Mth.m_14116_(dx * dx + dy * dy));
            float nx = -dy / len;
            float ny = dx / len;
            // The normal is flipped to point away from the vertex centroid, so it faces outward
            // whichever way the vertices wind. This test relies on a convex shape like the bar's
            // outline.
            if (nx * ((xs[i] + xs[j]) / 2 - px) + ny * ((ys[i] + ys[j]) / 2 - py) < 0) {
                nx = -nx;
                ny = -ny;
            }
            ox[i] = nx;
            oy[i] = ny;
        }
        float[] rx = new float[n];
        float[] ry = new float[n];
        for (int i = 0; i < n; i++) {
            int p = (i + n - 1) % n;
            float bx = ox[p] + ox[i];
            float by = oy[p] + oy[i];
            // Scaling the summed normals by dist / (1 + cos) puts both neighbouring edges exactly
            // dist out. At a right angle the dot is 0, f = dist and the vertex moves dist along
            // each axis. The 0.05 floor keeps a near-reversing corner, where the normals almost
            // cancel, from dividing by zero.
            float f = dist / Math.max(0.05f, 1f + ox[p] * ox[i] + oy[p] * oy[i]);
            float fl = Mth.m_14116_(bx * bx + by * by) * f;
            // Miter limit: no vertex moves more than 3 × dist, so thin taper tips can't shoot far
            // out. reach() uses the same 3× cap, so the end ornaments follow the clipped tip.
            if (fl > 3f * dist) {
                f *= 3f * dist / fl;
            }
            rx[i] = xs[i] + bx * f;
            ry[i] = ys[i] + by * f;
        }
        return new float[][]{rx, ry};
    }

    /**
     * Strokes a closed ring, breaking it where it passes over a gap more
     * than {@code soft} away from the centre line.
     */
    private static void frame(HudPainter p, float[][] ring, float cy, float soft, List<float[]> gaps,
            float halfWidth, int color, float intensity) {
        float[] xs = ring[0];
        float[] ys = ring[1];
        int n = xs.length;
        // Resample the ring into steps of about 3px.
        List<float[]> arc = new ArrayList<>();
        // The walk starts and ends at the midpoint of the closing edge, so the ring's seam falls
        // mid-edge. Each edge is cut into ceil(len / 3) steps. s starts at 1 after the first edge
        // so shared vertices aren't added twice.
        float lx = (xs[n - 1] + xs[0]) / 2;
        float ly = (ys[n - 1] + ys[0]) / 2;
        float px = lx;
        float py = ly;
        for (int k = 0; k <= n; k++) {
            float vx = k < n ? xs[k] : lx;
            float vy = k < n ? ys[k] : ly;
            int parts = Math.max(1, (int) Math.ceil(Mth.m_14116_((vx - px) * (vx - px) + (vy - py) * (vy - py)) / 3f));
            for (int s = k == 0 ? 0 : 1; s <= parts; s++) {
                float f = (float) s / parts;
                arc.add(new float[]{px + (vx - px) * f, py + (vy - py) * f});
            }
            px = vx;
            py = vy;
        }
        List<float[]> open = new ArrayList<>();
        for (float[] a : arc) {
            boolean gap = false;
            // Only points farther than soft from the centre line can fall in a gap. The rail's top
            // and bottom sit 4.5 from cy and break; the tips near cy stay closed.
            if (Math.abs(a[1] - cy) > soft) {
                for (float[] gp : gaps) {
                    if (a[0] > gp[0] && a[0] < gp[1]) {
                        gap = true;
                    }
                }
            }
            // A gap point ends the current run. Runs of fewer than two points draw nothing.
            if (gap) {
                strokeRun(p, open, halfWidth, color, intensity);
                open.clear();
            } else {
                open.add(a);
            }
        }
        // The last run ends at the seam where the first began, so the two meet.
        strokeRun(p, open, halfWidth, color, intensity);
    }

    private static void strokeRun(HudPainter p, List<float[]> open, float half, int color, float intensity) {
        int n = open.size();
        if (n < 2) {
            return;
        }
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int k = 0; k < n; k++) {
            xs[k] = open.get(k)[0];
            ys[k] = open.get(k)[1];
        }
        p.stroke(xs, ys, HudPainter.fill(n, half * 0.5f), HudPainter.fill(n, color), HudPainter.fill(n, intensity), n);
    }

    /** A light sweep confined to the filled span: edge-colored, additive. */
    private static void sheen(HudPainter p, Bar bar, float fillX, float t, int edge) {
        // The band covers only the straight part of the bar, at least 0.5px in from x0, and ends
        // at the fill. Bands under 2px are skipped.
        float bandL = bar.x0() + Math.max(bar.cl, 0.5f);
        float bandR = Math.min(fillX, bar.x1() - bar.cr);
        if (bandR - bandL < 2) {
            return;
        }
        // The head cycles every 4.2s from -0.25 to 1.25 of the filled length, so it enters and
        // leaves past both ends. At t = 2.1 the phase is 0.5 and the head sits mid-fill.
        float head = bar.x0() + (fillX - bar.x0()) * ((t / 4.2f % 1f) * 1.5f - 0.25f);
        float slant = 10f;
        float lumI = 0.2f;
        float trimmed0 = bar.cy() - HALF + 0.3f;
        float trimmed1 = bar.cy() + HALF - 0.3f;
        // A band fading out on either side of the sweep's head.
        float head0 = Math.max(bandL, head - slant);
        float head1 = Math.min(bandR, head);
        float body0 = Math.max(bandL, head);
        float body1 = Math.min(bandR, head + slant);
        if (head1 > head0) {
            p.rectH(head0, trimmed0, head1, trimmed1,
                    edge, lumI * (1f - (head - head0) / slant), edge, lumI * (1f - (head - head1) / slant));
        }
        if (body1 > body0) {
            p.rectH(body0, trimmed0, body1, trimmed1,
                    edge, lumI * (1f - (body0 - head) / slant), edge, lumI * (1f - (body1 - head) / slant));
        }
    }

    /** Two faint fuller stripes along the crown's fill. */
    private static void fuller(HudPainter p, Bar bar, float fillX) {
        float fl = bar.x0() + 3f;
        // The stripes stop 1px short of both the fill edge and the right taper.
        float fr = Math.min(fillX - 1, bar.x1() - bar.cr - 1);
        if (fr <= fl) {
            return;
        }
        p.line(fl, bar.cy() + 0.2f, fr, bar.cy() + 0.2f, 0.8f, INK, 0.3f, INK, 0.12f);
        p.line(fl, bar.cy() - 0.7f, fr, bar.cy() - 0.7f, 0.45f, SNOW, 0.35f, SNOW, 0.1f);
    }

    /** Calamity's fracture lines across the fill. */
    private static void cracks(HudPainter p, Bar bar, float fillX) {
        Random r = new Random(77L);
        float cy = bar.cy();
        // Crack x rises with i, because the 0.088 steps beat the 0.03 jitter. The first crack not
        // wholly inside the fill therefore ends the loop. Every drawn crack uses the same random
        // draws, so a crack's shape never changes as the fill shrinks.
        for (int i = 0; i < 11; i++) {
            float x = bar.x0() + bar.width() * (0.04f + 0.088f * i + 0.03f * r.nextFloat());
            float len = 2.5f + 3.5f * r.nextFloat();
            float dip = cy + (r.nextFloat() - 0.5f) * 2.2f;
            if (x + len > fillX - 1) {
                break;
            }
            float h0 = bar.half(x);
            float h1 = bar.half(x + len);
            p.line(x, cy - h0, x + len * 0.45f, dip, 0.6f, CRACK, 0.85f);
            p.line(x + len * 0.45f, dip, x + len, cy + h1, 0.5f, CRACK, 0.7f);
            if (r.nextBoolean()) {
                p.line(x + len * 0.45f, dip, x + len * 0.9f, dip - 0.9f, 0.4f, CRACK, 0.55f);
            }
        }
    }

    /** Moon's twinkling stars in the bar's empty part, past the chip trail. */
    private static void stars(HudPainter p, Bar bar, float trailX, float t) {
        Random r = new Random(31L);
        // All four random values are drawn before the skip, so each star keeps its place whatever
        // trailX is. Stars are hidden left of the trail and where the taper is thinner than 1.2.
        for (int i = 0; i < 22; i++) {
            float sx = bar.x0() + bar.width() * r.nextFloat();
            float sy = bar.cy() + (r.nextFloat() - 0.5f) * HALF * 1.4f;
            float ph = r.nextFloat() * 6.28f;
            float szv = 0.3f + 0.3f * r.nextFloat();
            if (sx < trailX + 1 || bar.half(sx) < 1.2f) {
                continue;
            }
            p.disc(sx, sy, szv, 0xDDE8FF, 0.35f + 0.35f * Mth.m_14031_(t * 1.7f + ph));
        }
    }

    // ------------------------------------------------------------------
    // The emblems
    // ------------------------------------------------------------------

    /** Fox: two curling tails off the bar's end. */
    private static void tails(HudPainter p, float x, float cy, float dir, Style style) {
        tail(p, x, cy + 0.3f, x + dir * 7f, cy + 1.0f, x + dir * 12f, cy + 3.4f, x + dir * 16f, cy + 6.6f, 2.0f, style, 0.75f);
        tail(p, x, cy, x + dir * 10f, cy + 3.2f, x + dir * 18.5f, cy - 3.8f, x + dir * 13f, cy - 11f, 3.3f, style, 1f);
    }

    private static void tail(HudPainter p, float p0x, float p0y, float c1x, float c1y, float c2x, float c2y,
            float p3x, float p3y, float thick, Style style, float midBlend) {
        int n = 28;
        float[] xs = new float[n];
        float[] ys = new float[n];
        float[] half = new float[n];
        float[] intensity = new float[n];
        int[] color = new int[n];
        int mid = HudPainter.blend(style.trimDark, style.trim, midBlend);
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            xs[i] = cubic(p0x, c1x, c2x, p3x, f);
            ys[i] = cubic(p0y, c1y, c2y, p3y, f);
            // Width eases in over the first 55% of the curve as growth·(2 - growth). After f =
            // 0.8, fall shrinks it toward a quarter of its full value.
            float growth = Mth.m_14036_(f / 0.55f, 0f, 1f);
            float fall = f < 0.8f ? 1f : Mth.m_14116_(Math.max(0f, 1f - (f - 0.8f) / 0.2f * ((f - 0.8f) / 0.2f)));
            half[i] = 0.45f + thick * growth * (2f - growth) * (0.25f + 0.75f * fall);
            // Colour runs from trimDark to mid over the first 45%. (f - 0.7) / 0.1 then moves it
            // toward SNOW between f = 0.7 and 0.8.
            color[i] = f < 0.45f ? HudPainter.blend(style.trimDark, mid, f / 0.45f)
                    : HudPainter.blend(mid, SNOW, Mth.m_14036_((f - 0.7f) / 0.1f, 0f, 1f));
            intensity[i] = 1f;
        }
        p.stroke(xs, ys, half, color, intensity, n);
        // Two thin lines along the tail's body: a dark one on the upper
        // side and a bright one on the lower.
        int m = 14;
        float[] riseX = new float[m];
        float[] riseY = new float[m];
        float[] bellyX = new float[m];
        float[] bellyY = new float[m];
        float[] riseW = new float[m];
        float[] bellyW = new float[m];
        for (int i = 0; i < m; i++) {
            // The side lines cover f = 0.15 to 0.65, and their widths fade to 0 at both ends
            // through sin.
            float f = 0.15f + 0.50f * i / (m - 1);
            float xv = cubic(p0x, c1x, c2x, p3x, f);
            float yv = cubic(p0y, c1y, c2y, p3y, f);
            float dx = cubic(p0x, c1x, c2x, p3x, f + 0.01f) - xv;
            float dy = cubic(p0y, c1y, c2y, p3y, f + 0.01f) - yv;
            float len = Math.max(0.0001f, Mth.m_14116_(dx * dx + dy * dy));
            float px = -dy / len;
            float py = dx / len;
            // The normal comes from a 0.01 step along the curve and is flipped so it never points
            // down the screen. This keeps the two side lines on their own sides as the tail curls.
            if (py > 0) {
                px = -px;
                py = -py;
            }
            float span = thick * 0.45f * Mth.m_14036_(f / 0.55f, 0f, 1f);
            riseX[i] = xv - px * span * 0.4f;
            riseY[i] = yv - py * span * 0.4f;
            bellyX[i] = xv + px * span;
            bellyY[i] = yv + py * span;
            riseW[i] = 0.45f * (float) Math.sin(Math.PI * i / (m - 1));
            bellyW[i] = 0.40f * (float) Math.sin(Math.PI * i / (m - 1));
        }
        p.stroke(riseX, riseY, HudPainter.fill(m, 0.22f), HudPainter.fill(m, style.trimDark), riseW, m);
        p.stroke(bellyX, bellyY, HudPainter.fill(m, 0.20f), HudPainter.fill(m, SNOW), bellyW, m);
    }

    /**
     * Cubic Bézier in Bernstein form: f = 0 gives a and f = 1 gives d, while b and c only pull the
     * curve.
     */
    private static float cubic(float a, float b, float c, float d, float f) {
        float m = 1 - f;
        return m * m * m * a + 3 * m * m * f * b + 3 * m * f * f * c + f * f * f * d;
    }

    /** Moon: a crescent off the bar's end, with a star and a speck beside it. */
    private static void crescent(HudPainter p, float x, float cy, float dir, Style style, float t) {
        float hcx = x + dir * 4f;
        float a = 6.4f;
        double midA = dir > 0 ? 0 : Math.PI;
        int n = 26;
        float[] xs = new float[n];
        float[] ys = new float[n];
        float[] half = new float[n];
        float[] outerX = new float[n];
        float[] outerY = new float[n];
        float[] outerW = new float[n];
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            // A 3.8 rad arc (about 218°) centred on the outward direction, so the crescent opens
            // back toward the bar.
            double aa = midA - 1.9 + 3.8 * f;
            xs[i] = hcx + a * (float) Math.cos(aa);
            ys[i] = cy + a * (float) Math.sin(aa);
            half[i] = 0.22f + 1.5f * (float) Math.sin(Math.PI * f);
            outerX[i] = hcx + (a + 0.8f) * (float) Math.cos(aa);
            outerY[i] = cy + (a + 0.8f) * (float) Math.sin(aa);
            outerW[i] = 0.15f + 0.35f * (float) Math.sin(Math.PI * f);
        }
        p.stroke(xs, ys, half, HudPainter.fill(n, style.trim), HudPainter.fill(n, 1f), n);
        p.stroke(outerX, outerY, outerW, HudPainter.fill(n, SNOW), HudPainter.fill(n, 0.6f), n);
        // A bright orb inside the crescent.
        p.disc(x + dir * 5.6f, cy, 1.6f, SNOW, 0.95f);
        p.circle(x + dir * 5.6f, cy, 2.5f, 0.4f, style.trim, 0.55f);
        float warmth = 0.55f + 0.45f * Mth.m_14031_(t * 2.1f + dir * 1.3f);
        p.star(x + dir * 13.6f, cy - 5.2f, 4, 2.2f, 0.45f, -Math.PI / 2, SNOW, 0.35f + 0.6f * warmth);
        p.disc(x + dir * 12.2f, cy + 4.8f, 0.55f, SNOW, 0.4f + 0.4f * (1f - warmth));
    }

    /** Guard: a halberd head with a tassel hanging below it. */
    private static void halberd(HudPainter p, float x, float cy, float dir, Style style, float t) {
        float root = x;
        float tip = x + dir * 3f;
        // The tassel: four swaying strands.
        for (int k = 0; k < 4; k++) {
            float ox = root + dir * (0.5f + 0.55f * k);
            float sway = 0.7f * Mth.m_14031_(t * 1.6f + k * 0.8f);
            float point = cy + 8.6f - 0.7f * Math.abs(k - 1.5f);
            p.stroke(new float[]{ox, ox - dir * 0.3f + sway * 0.5f, ox - dir * 0.6f + sway},
                    new float[]{cy + 1.9f, (cy + 1.9f + point) / 2, point},
                    new float[]{0.45f, 0.4f, 0.2f},
                    new int[]{TASSEL, TASSEL, style.fillBright},
                    new float[]{1f, 1f, 0.8f}, 3);
        }
        // A dark knot where the tassel hangs.
        p.disc(root + dir * 1.3f, cy + 2.1f, 0.9f, style.trimDark, 1f);
        // The socket, with two dark bands across it.
        p.polygon(new float[]{root, tip, tip, root},
                new float[]{cy - 1.6f, cy - 1.6f, cy + 1.6f, cy + 1.6f}, 4, style.trim, 1f);
        p.line(root + dir * 0.8f, cy - 1.6f, root + dir * 0.8f, cy + 1.6f, 0.45f, style.trimDark, 0.9f);
        p.line(tip - dir * 0.7f, cy - 1.6f, tip - dir * 0.7f, cy + 1.6f, 0.45f, style.trimDark, 0.9f);
        // The spike curving up off the socket, and a short back barb.
        int rn = 16;
        float[] rx = new float[rn];
        float[] ry = new float[rn];
        float[] rw = new float[rn];
        for (int i = 0; i < rn; i++) {
            float f = (float) i / (rn - 1);
            rx[i] = cubic(tip - dir * 0.5f, tip + dir * 0.1f, tip + dir * 1.6f, tip + dir * 4.4f, f);
            ry[i] = cubic(cy - 1.2f, cy - 4.6f, cy - 7.2f, cy - 8.4f, f);
            rw[i] = 0.12f + 1.15f * (float) Math.pow(1f - f, 0.8);
        }
        p.stroke(rx, ry, rw, HudPainter.fill(rn, style.trim), HudPainter.fill(rn, 1f), rn);
        float[] fx = new float[6];
        float[] fy = new float[6];
        float[] fw = new float[6];
        for (int i = 0; i < 6; i++) {
            float f = i / 5f;
            fx[i] = cubic(tip - dir * 0.4f, tip - dir * 1.2f, tip - dir * 2.0f, tip - dir * 2.3f, f);
            fy[i] = cubic(cy - 2.6f, cy - 3.0f, cy - 3.4f, cy - 4.6f, f);
            fw[i] = 0.10f + 0.60f * (1f - f);
        }
        p.stroke(fx, fy, fw, HudPainter.fill(6, style.trim), HudPainter.fill(6, 1f), 6);
        // A faint highlight along the spike.
        p.stroke(new float[]{rx[3], rx[9], rx[14]}, new float[]{ry[3] - 0.2f, ry[9] - 0.3f, ry[14]},
                new float[]{0.18f, 0.16f, 0.10f}, HudPainter.fill(3, SNOW),
                new float[]{0.5f, 0.5f, 0.2f}, 3);
        // The blade point.
        p.polygon(new float[]{tip, tip + dir * 3.4f, tip + dir * 11.5f, tip + dir * 3.4f, tip},
                new float[]{cy - 1.2f, cy - 2.2f, cy, cy + 2.2f, cy + 1.2f}, 5, style.trim, 1f);
        // A highlight and a dark seam along the point.
        p.line(tip + dir * 0.4f, cy, tip + dir * 9.8f, cy, 0.4f, SNOW, 0.6f, SNOW, 0.2f);
        p.line(tip + dir * 0.4f, cy + 0.4f, tip + dir * 9.4f, cy + 0.2f, 0.35f, style.trimDark, 0.5f, style.trimDark, 0.1f);
    }

    /** Sun: a rayed disc off the bar's end. */
    private static void sun(HudPainter p, float x, float cy, float dir, Style style, float t) {
        float d = dir;
        float hubX = x + d * 10.5f;
        // A short stem out to the hub.
        p.line(x, cy, hubX - d * 3.6f, cy, 0.6f, style.trim, 0.9f);
        // Sixteen rays turning slowly, alternating long and short.
        double turn = t * 0.35 * d;
        for (int i = 0; i < 16; i++) {
            double ang = turn + 2 * Math.PI * i / 16;
            boolean longRay = i % 2 == 0;
            float inner = 4.2f;
            float outer = longRay ? 7.8f : 5.9f;
            float cosv = (float) Math.cos(ang);
            float sinv = (float) Math.sin(ang);
            p.line(hubX + cosv * inner, cy + sinv * inner,
                    hubX + cosv * outer, cy + sinv * outer,
                    longRay ? 0.75f : 0.5f, style.trim, 1f, style.trim, longRay ? 0.3f : 0.55f);
        }
        // The hub: dark seat, plate and a bright core.
        p.disc(hubX, cy, 3.5f, style.trimDark, 1f);
        p.disc(hubX, cy, 2.9f, style.trim, 1f);
        p.disc(hubX, cy, 1.8f, SNOW, 1f);
    }

    /** Calamity: a cracked spearhead with motes drifting off it. */
    private static void spear(HudPainter p, float x, float cy, float dir, Style style, float t) {
        float root = x;
        float tip = x + dir * 2.4f;
        // Socket and shaft.
        p.polygon(new float[]{root, tip, tip, root},
                new float[]{cy - 1.2f, cy - 1.2f, cy + 1.2f, cy + 1.2f}, 4, style.trimDark, 1f);
        p.line(root + dir * 0.8f, cy - 1.2f, root + dir * 0.8f, cy + 1.2f, 0.5f, CRACK, 0.9f);
        // The head.
        p.polygon(new float[]{tip, tip + dir * 3.2f, tip + dir * 6.6f, tip + dir * 7.5f, tip + dir * 8.4f,
                        tip + dir * 15.5f, tip + dir * 3.2f, tip},
                new float[]{cy - 0.9f, cy - 2.3f, cy - 1.8f, cy - 0.8f, cy - 1.4f, cy, cy + 2.3f, cy + 0.9f}, 8,
                style.trim, 1f);
        // A dark fuller line fading toward the point.
        p.line(tip + dir * 0.6f, cy + 0.15f, tip + dir * 13.5f, cy + 0.05f, 0.35f, style.trimDark, 0.35f, style.trimDark, 0.05f);
        // A crack running back from the notch in the head.
        float[] shardXs = {tip + dir * 7.5f, tip + dir * 6.4f, tip + dir * 4.9f, tip + dir * 3.4f};
        float[] shardYs = {cy - 0.8f, cy + 0.4f, cy + 0.0f, cy + 1.2f};
        for (int i = 0; i + 1 < shardXs.length; i++) {
            p.line(shardXs[i], shardYs[i], shardXs[i + 1], shardYs[i + 1], 0.45f - 0.06f * i, CRACK, 0.95f);
        }
        // Three motes drifting up around the head.
        for (int i = 0; i < 3; i++) {
            // The three motes are a third of a cycle apart. Each cycle lasts about 3.3s, and in it
            // a mote rises 4px while shrinking and fading.
            float ph = (t * 0.3f + i / 3f) % 1f;
            float reach = i == 0 ? 7.6f + 1.5f * ph : 16f + 5f * ph + 0.8f * i;
            float off = i == 0 ? -1.8f : -1f + (i - 1.5f) * 2.4f;
            float px = tip + dir * reach;
            float py = cy + off - 4f * ph;
            float len = 1.1f * (1f - 0.4f * ph);
            p.diamond(px, py, len, len * 0.5f, t * 1.3 + i, style.trim, (1f - ph) * 0.9f);
        }
    }

    /**
     * Calamity: bent cracks across the frame breaks, embers rising off them
     * and loose embers rising along the bar.
     */
    private static void shards(HudPainter p, Bar bar, List<float[]> gaps, Style style, float t) {
        // The rail's top edge, where the embers start.
        float topY = bar.cy() - HALF - RULE_AT;
        for (int i = 0; i < gaps.size(); i++) {
            float sx = (gaps.get(i)[0] + gaps.get(i)[1]) / 2;
            // Crack lean alternates from one break to the next.
            float lean = i % 2 == 0 ? 1 : -1;
            // A bent crack above and below each break, leaning alternately.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                float r0 = bar.cy() + sgn * 4.8f;
                float r1 = bar.cy() + sgn * (HALF - 0.4f);
                p.line(sx - 0.4f * lean, r0, sx + 0.5f * lean, (r0 + r1) / 2, 0.45f, CRACK, 0.9f);
                p.line(sx + 0.5f * lean, (r0 + r1) / 2, sx - 0.2f * lean, r1, 0.4f, CRACK, 0.8f);
            }
            // Two embers drifting up off each break.
            for (int j = 0; j < 2; j++) {
                // The two embers of a break are half a cycle apart, and each break is offset by
                // 0.27, so they don't rise in step.
                float ph = (t * 0.22f + i * 0.27f + j * 0.5f) % 1f;
                float px = sx + (j - 0.5f) * 1.6f + Mth.m_14031_(ph * 5f + i) * 0.6f;
                float py = topY - 0.8f - 4.5f * ph;
                p.diamond(px, py, 0.9f, 0.45f, t + i + j, style.trim, (1f - ph) * 0.85f);
            }
        }
        // Loose embers rising along the bar.
        Random r = new Random(9L);
        for (int i = 0; i < 9; i++) {
            float px = r.nextFloat();
            // Each ember cycles 0.3 to 0.5 times per second from a fixed-seed start. Alpha ramps
            // in over the first 12% of a cycle and falls off by (1 - ph).
            float ph = (t * (0.3f + 0.2f * r.nextFloat()) + r.nextFloat()) % 1f;
            float sxv = bar.x0() + bar.width() * px + Mth.m_14031_(ph * 6f + i) * 1.4f;
            p.disc(sxv, bar.cy() - HALF - 2.5f - 11f * ph,
                    0.5f, EMBER, (1f - ph) * Math.min(1f, ph / 0.12f) * 0.8f);
        }
    }

    /** Crown: a sword hilt at the bar's left end — crossguard, bound grip and pommel. */
    private static void hilt(HudPainter p, float x, float cy, Style style) {
        float[] blX = {x - 1.1f, x - 0.9f, x + 0.3f, x + 1.5f, x + 1.0f, x + 1.0f, x + 1.5f, x + 0.3f, x - 0.9f, x - 1.1f};
        float[] blY = {cy - 1.4f, cy - 6.6f, cy - 8.4f, cy - 7.2f, cy - 1.4f, cy + 1.4f, cy + 7.2f, cy + 8.4f, cy + 6.6f, cy + 1.4f};
        float sL = x - 1.1f;
        float sR = x - 10.4f;
        // The leather grip with its diagonal binding.
        p.rect(sR, cy - 1.25f, sL, cy + 1.25f, LEATHER, 1f);
        for (float bx = sL - 1; bx > sR + 0.6f; bx -= 1.45f) {
            p.line(bx, cy - 1.25f, bx - 1f, cy + 1.25f, 0.45f, style.trimDark, 0.95f);
        }
        // A faint highlight along the grip's top.
        p.rect(sR, cy - 1.25f, sL, cy - 0.85f, SNOW, 0.12f);
        p.rect(sR - 1.6f, cy - 0.8f, sR, cy + 0.8f, style.trim, 1f);
        p.diamond(sR - 3.6f, cy, 2.4f, 2.4f, 0, style.trim, 1f);
        // A ruby set in the pommel.
        p.diamond(sR - 3.6f, cy, 1.1f, 1.1f, 0, RUBY, 1f);
        // The crossguard.
        p.polygon(blX, blY, blX.length, style.trim, 1f);
        // Its centre ridge.
        p.line(x, cy - 6.6f, x, cy + 6.6f, 0.4f, style.trimDark, 0.7f);
        // A ruby at the guard's centre.
        p.diamond(x, cy, 1.2f, 1.6f, 0, RUBY, 1f);
    }

    /**
     * Dark jagged cells standing in for the leading struck glyphs of the
     * name, crossed by one trim line.
     */
    private static void struck(HudPainter p, float x0, float cy, int n, float w, Style style) {
        // Each cell is an equal share of the glyphs' measured width, less 1.6px of spacing.
        float cell = w / n;
        Random r = new Random(0x4B7);
        for (int i = 0; i < n; i++) {
            float cellX = x0 + cell * i + 0.5f;
            float cellX1 = cellX + cell - 1.6f;
            // Per-vertex jitter, seeded so it is the same every frame.
            float[] j = new float[5];
            for (int k = 0; k < 5; k++) {
                j[k] = (r.nextFloat() - 0.5f) * 0.9f;
            }
            p.polygon(new float[]{cellX + j[0], (cellX + cellX1) / 2, cellX1 + j[1], cellX1 - 0.3f + j[2], cellX - 0.2f + j[3]},
                    new float[]{cy + 0.2f + j[4] * 0.5f, cy - 0.1f, cy + 0.3f + j[2] * 0.5f,
                            cy + 7.3f + j[0] * 0.4f, cy + 7.1f + j[1] * 0.4f}, 5, INK, 0.9f);
        }
        p.line(x0 - 1.4f, cy + 3.9f, x0 + w + 0.4f, cy + 3.4f, 0.4f, style.trim, 0.7f, style.trim, 0.35f);
    }

    /** The small emblem beside the name, mirrored on the right side. */
    private static void emblem(HudPainter p, float cx, float cy, Style style, float t, boolean right, float scale) {
        int c = style.trim;
        // dir is -1 on the right. Only the sun's spin and the calamity crack's bend use it; the
        // moon mirrors through midA instead.
        float dir = right ? -1 : 1;
        switch (style.emblem) {
            case FOX -> {
                p.polygon(new float[]{cx - 3.2f * scale, cx + 3.2f * scale, cx},
                        new float[]{cy - 1.4f * scale, cy - 1.4f * scale, cy + 3.6f * scale}, 3, c, 1f);
                p.polygon(new float[]{cx - 3.4f * scale, cx - 1.2f * scale, cx - 2.6f * scale},
                        new float[]{cy - 1.2f * scale, cy - 1.6f * scale, cy - 4.4f * scale}, 3, c, 1f);
                p.polygon(new float[]{cx + 3.4f * scale, cx + 1.2f * scale, cx + 2.6f * scale},
                        new float[]{cy - 1.2f * scale, cy - 1.6f * scale, cy - 4.4f * scale}, 3, c, 1f);
                p.disc(cx - 1.2f * scale, cy, 0.55f * scale, INK, 1f);
                p.disc(cx + 1.2f * scale, cy, 0.55f * scale, INK, 1f);
            }
            case MOON -> {
                int n = 16;
                float[] xs = new float[n];
                float[] ys = new float[n];
                float[] half = new float[n];
                double midA = right ? 0 : Math.PI;
                for (int i = 0; i < n; i++) {
                    float f = (float) i / (n - 1);
                    double aa = midA - 1.9 + 3.8 * f;
                    xs[i] = cx + 3.4f * scale * (float) Math.cos(aa);
                    ys[i] = cy + 3.4f * scale * (float) Math.sin(aa);
                    half[i] = (0.15f + 1.05f * (float) Math.sin(Math.PI * f)) * scale;
                }
                p.stroke(xs, ys, half, HudPainter.fill(n, c), HudPainter.fill(n, 1f), n);
            }
            case GUARD -> {
                // A shield with a dark boss.
                p.polygon(new float[]{cx - 3.2f * scale, cx + 3.2f * scale, cx + 3.2f * scale, cx,
                                cx - 3.2f * scale},
                        new float[]{cy - 3.6f * scale, cy - 3.6f * scale, cy + 0.8f * scale,
                                cy + 4.0f * scale, cy + 0.8f * scale}, 5, c, 1f);
                p.disc(cx, cy - 0.4f * scale, 1.5f * scale, style.fillDark, 1f);
            }
            case CROWN -> {
                // A three-pointed crown on a band.
                p.rect(cx - 3.4f * scale, cy + 0.8f * scale, cx + 3.4f * scale, cy + 2.6f * scale, c, 1f);
                p.polygon(new float[]{cx - 3.4f * scale, cx - 2.2f * scale, cx - 1.0f * scale},
                        new float[]{cy + 0.9f * scale, cy - 3.2f * scale, cy + 0.9f * scale}, 3, c, 1f);
                p.polygon(new float[]{cx - 1.2f * scale, cx, cx + 1.2f * scale},
                        new float[]{cy + 0.9f * scale, cy - 4.0f * scale, cy + 0.9f * scale}, 3, c, 1f);
                p.polygon(new float[]{cx + 1.0f * scale, cx + 2.2f * scale, cx + 3.4f * scale},
                        new float[]{cy + 0.9f * scale, cy - 3.2f * scale, cy + 0.9f * scale}, 3, c, 1f);
            }
            case SUN -> {
                // A bright disc with slowly turning rays.
                p.disc(cx, cy, 1.9f * scale, style.fillBright, 1f);
                double turn = t * 0.25 * dir;
                for (int i = 0; i < 12; i++) {
                    double ang = turn + 2 * Math.PI * i / 12;
                    float inner = 2.8f * scale;
                    float outer = (i % 3 == 0 ? 4.8f : 3.9f) * scale;
                    p.line(cx + (float) Math.cos(ang) * inner, cy + (float) Math.sin(ang) * inner,
                            cx + (float) Math.cos(ang) * outer, cy + (float) Math.sin(ang) * outer,
                            0.7f, c, 1f);
                }
            }
            case CALAMITY -> {
                // A diamond split by a bent crack.
                p.polygon(new float[]{cx, cx + 2.4f * scale, cx, cx - 2.4f * scale},
                        new float[]{cy - 4.6f * scale, cy, cy + 4.0f * scale, cy}, 4, c, 1f);
                p.line(cx, cy - 3.0f * scale, cx + 0.8f * dir * scale, cy + 0.4f * scale, 0.6f, CRACK, 1f);
                p.line(cx + 0.8f * dir * scale, cy + 0.4f * scale, cx, cy + 2.6f * scale, 0.6f, CRACK, 1f);
            }
        }
    }
}

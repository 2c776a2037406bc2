/*
 * Draws a rank-driven ember-and-gold theme for party nameplates and their sigils, and builds
 * tooltip lines for an insignia. Rank picks the plate's corner shapes (chamfer, point), its fixed
 * body gradient and its frame strokes and gems. light() then adds animated layers by calling
 * baseFire, smolder, embers and rimLight in that order. sigil paints a diamond emblem through two
 * painters: fill for solid shapes and glow for flames and sparks, and a null painter skips its
 * pass. The class holds only constant colours and the EMBERS table, and per-plate variation comes
 * from the seed and time arguments.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.InsigniaStyle;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.party.PartyInsignia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Stateless singleton: the private constructor leaves INSTANCE as the only object, so the style is
 * shared by every plate that uses it.
 */
public final class EmberInsigniaStyle implements InsigniaStyle {

    public static final EmberInsigniaStyle INSTANCE = new EmberInsigniaStyle();

    private EmberInsigniaStyle() {}

    /**
     * Palette as 24-bit 0xRRGGBB ints with no alpha byte; alpha is passed as a separate float in
     * the draw calls below.
     */
    static final int EMBER_DEEP = 0x7A3526;
    static final int EMBER = 0xB5532C;
    static final int EMBER_HOT = 0xE07A45;
    static final int BRONZE = 0x9A6E42;
    static final int BRONZE_LIGHT = 0xC0915E;
    static final int GOLD = 0xC9A25E;
    static final int GOLD_DEEP = 0x8C6A32;
    static final int GOLD_PALE = 0xE9D5A6;
    static final int WHITE_HOT = 0xFFF0D0;

    @Override
    public float chamfer(int rank, float height) {
        // Rank 1 keeps square corners. For height 20, rank 2 gives min(3, 3.6) = 3, rank 3 gives
        // min(3.5, 3.6) = 3.5 and ranks 4 and up give min(4, 4.0) = 4. The default branch also
        // catches rank 0 and negative ranks, which get the largest cut.
        return switch (rank) {
            case 1 -> 0.0f;
            case 2 -> Math.min(3.0f, height * 0.18f);
            case 3 -> Math.min(3.5f, height * 0.18f);
            default -> Math.min(4.0f, height * 0.20f);
        };
    }

    @Override
    public float point(int rank, float height) {
        // Only ranks 4 and up get a point; ranks 0 to 3 return 0. For height 20, rank 4 gives
        // min(3.5, 2.0) = 2.0 and rank 5 gives min(4.5, 2.4) = 2.4, so short plates are limited by
        // the height factor rather than the cap.
        return rank == 4 ? Math.min(3.5f, height * 0.10f)
                : rank >= 5 ? Math.min(4.5f, height * 0.12f) : 0f;
    }

    @Override
    public void body(HudPainter hud, int rank, float[][] poly, float x0, float y0, float x1, float y1,
                     float unlit) {
        final int top;
        final int bottom;
        // Top and bottom colours of the vertical body gradient, darkening with rank. The default
        // branch serves rank 5 and above as well as rank 0 or lower.
        switch (rank) {
            case 1 -> { top = 0x2B201D; bottom = 0x1B1516; }
            case 2 -> { top = 0x2E211C; bottom = 0x1A1413; }
            case 3 -> { top = 0x33231C; bottom = 0x191312; }
            case 4 -> { top = 0x36221A; bottom = 0x150F0E; }
            default -> { top = 0x2A1E14; bottom = 0x080607; }
        }
        // Warms the top colour toward 0x5A3E30 by a weight that grows with unlit, reaching at most
        // 0.25 when unlit is 1; the bottom colour is left as is.
        int lit = WarpDraw.mix(top, 0x5A3E30, unlit * 0.25f);
        // Rank 1 has zero chamfer, so it gets a rounded rectangle with 2.5 radius that matches the
        // outline frame draws for rank 1. Other ranks fill the poly outline, whose poly[0] and
        // poly[1] hold x and y and must have the same length.
        if (rank == 1) {
            WarpDraw.roundedRect(hud, x0, y0, x1, y1, 2.5f, 2.5f, 2.5f, 2.5f,
                    lit, 0.96f, bottom, 0.96f);
        } else {
            WarpDraw.fillPath(hud, poly[0], poly[1], poly[0].length, y0, y1,
                    lit, 0.97f, bottom, 0.97f);
        }

        // Ash hatching for rank 5 and up. Each stroke climbs ash pixels over ash pixels of width,
        // a 45 degree slope, with strokes 8 apart.
        if (rank >= 5) {
            float ash = y1 - y0;
            float from = x0 + 8f;
            float to = x1 - 8f;
            // Starting at from - ash picks up strokes that enter the band from its left. a and b
            // clip each stroke to [from, to], and y is recomputed from the clipped x, so clipping
            // keeps the slope.
            for (float t = from - ash; t < to; t += 8f) {
                float a = Math.max(t, from);
                float b = Math.min(t + ash, to);
                if (b > a) {
                    hud.line(a, y1 - 1.5f - (a - t), b, y1 - 1.5f - (b - t),
                            0.5f, GOLD_DEEP, 0.07f);
                }
            }
            hud.ribbon(x0 + 8f, y1 - ash * 0.28f, x1 - 8f, y1 - 1.5f,
                    2.0f, 0x6A1C18, 0.14f, 0.14f);
        }

        // Thin highlight just below the top edge, inset 6 on each side, with alpha fading across
        // it from 0 to 0.06.
        hud.rectH(x0 + 6f, y0 + 1f, x1 - 6f, y0 + 1.5f,
                0xFFFFFF, 0f, 0xFFFFFF, 0.06f);
    }

    @Override
    public void frame(HudPainter hud, int rank, float[][] poly, float x0, float y0, float x1, float y1,
                      float pad, float cut, float jut, int seed) {
        // Rank 1 ends with a plain rounded outline, so it gets no inner outline, gems or crown.
        if (rank == 1) {
            WarpDraw.roundedOutline(hud, x0, y0, x1, y1, 2.5f, 0.9f, 0x8A3E2A, 1.0f);
            return;
        }

        // edge and thick are only used by the closedStroke branch (ranks 2 to 4): bronze at 1.0
        // for ranks 2 and 3, gold at 1.15 for rank 4.
        int edge = rank <= 3 ? BRONZE : GOLD;
        float thick = rank >= 4 ? 1.15f : 1.0f;
        // Rank 5 and up resample the outline to 72 segments (73 points) so each point can get its
        // own colour, shading from GOLD_PALE at the top to GOLD_DEEP at the bottom. Math.max(1, y1
        // - y0) avoids division by zero on a flat plate.
        if (rank >= 5) {
            int n = 72;
            float[][] p = PartyNameplate.resample(poly[0], poly[1], n);
            int[] col = new int[n + 1];
            for (int s = 0; s <= n; ++s) {
                float t = Mth.m_14036_((p[1][s] - y0) / Math.max(1f, y1 - y0), 0f, 1f);
                col[s] = WarpDraw.mix(GOLD_PALE, GOLD_DEEP, t);
            }
            hud.stroke(p[0], p[1], HudPainter.fill(n + 1, 0.62f),
                    col, HudPainter.fill(n + 1, 1f), n + 1);
        } else {
            WarpDraw.closedStroke(hud, poly[0], poly[1], poly[0].length, thick, edge, 1.0f);
        }

        // Inner outline inset by 2.2, with pad reduced by 0.88 and cut by 1.1 and floors of 1 and
        // 0. Example: pad 4, cut 3 gives inner pad 3.12 and cut 1.9.
        if (rank >= 3) {
            float inset = 2.2f;
            float[][] p = PartyNameplate.framePath(x0 + inset, y0 + inset, x1 - inset, y1 - inset,
                    Math.max(1f, pad - inset * 0.4f), Math.max(0f, cut - inset * 0.5f));
            WarpDraw.closedStroke(hud, p[0], p[1], p[0].length, 0.45f,
                    rank == 3 ? EMBER : GOLD_DEEP, rank == 3 ? 0.50f : 0.75f);
            int gem = rank == 3 ? BRONZE_LIGHT : rank == 4 ? GOLD : GOLD_PALE;
            // Corner gems sit half a pad in from the top and bottom edges and just past each cut
            // corner. With pad 4 and cut 3, the top-left gem is at (x0 + 5, y0 + 2).
            float d = pad * 0.5f;
            hud.diamond(x0 + cut + d, y0 + d, 1.2f, 1.2f, 0, gem, 1.0f);
            hud.diamond(x1 - cut - d, y0 + d, 1.2f, 1.2f, 0, gem, 1.0f);
            hud.diamond(x0 + cut + d, y1 - d, 1.2f, 1.2f, 0, gem, 1.0f);
            hud.diamond(x1 - cut - d, y1 - d, 1.2f, 1.2f, 0, gem, 1.0f);
        }

        // Side gems at mid-height need cut > 0: gold for rank 4, red 0xA83A2E for rank 5 and up.
        if (rank >= 4 && cut > 0f) {
            float midY = (y0 + y1) * 0.5f;
            hud.diamond(x0 + 0.8f, midY, 1.3f, 1.8f, 0, rank >= 5 ? 0xA83A2E : GOLD, 1.0f);
            hud.diamond(x1 - 0.8f, midY, 1.3f, 1.8f, 0, rank >= 5 ? 0xA83A2E : GOLD, 1.0f);
        }

        if (rank >= 5) {
            crownNotch(hud, (x0 + x1) * 0.5f, y0);
        }
    }

    /**
     * Crown peak above the top edge for rank 5 plates. The seven points run from one base corner
     * to the other: side peaks at 0.55h, dips at 0.12h and the centre peak at h. The base sits 0.6
     * below y0, so the crown overlaps the frame.
     */
    private static void crownNotch(HudPainter hud, float cx, float y0) {
        float w = 7.0f;
        float h = 4.6f;
        float[] x = {
                cx - w, cx - w, cx - w * 0.45f, cx, cx + w * 0.45f, cx + w, cx + w
        };
        float[] y = {
                y0 + 0.6f, y0 - h * 0.55f, y0 - h * 0.12f, y0 - h,
                y0 - h * 0.12f, y0 - h * 0.55f, y0 + 0.6f
        };
        // Fans the six segments out from a single base-centre point into triangles, each shading
        // from GOLD_DEEP at the base to GOLD at the rim.
        for (int i = 0; i < x.length - 1; ++i) {
            hud.tri(cx, y0 + 0.6f, GOLD_DEEP, 1f,
                    x[i], y[i], GOLD, 1f, x[i + 1], y[i + 1], GOLD, 1f);
        }
        hud.stroke(x, y, HudPainter.fill(x.length, 0.35f),
                HudPainter.fill(x.length, GOLD_PALE), HudPainter.fill(x.length, 0.90f), x.length);
        hud.diamond(cx, y0 - h * 0.4f, 0.9f, 1.2f, 0f, 0xA83A2E, 1f);
    }

    // Rising ember particle count per rank
    private static final int[] EMBERS = { 0, 4, 6, 8, 11, 14 };

    @Override
    public void light(HudPainter hud, int rank, float[][] poly, float x0, float y0, float x1, float y1,
                      float time, int seed) {
        // Rank 0 and below draw no light at all, so the helpers below always get rank 1 or more.
        if (rank < 1) {
            return;
        }

        // Base glow strength rises with rank, from 0.066 at rank 1 to 0.13 at rank 5, and is
        // scaled by a time- and seed-driven factor of 0.8 + 0.2 times the Mth.m_14031_ value.
        float glow = (0.05f + 0.016f * rank) * (0.8f + 0.2f * Mth.m_14031_(time * 1.3f + seed));
        hud.ribbon(x0 + 8f, y1 - 4f, x1 - 8f, y1 - 1.5f,
                3.5f, rank >= 5 ? GOLD : EMBER, glow, glow);

        baseFire(hud, rank, x0, y0, x1, y1, time, seed);
        smolder(hud, rank, poly, y0, y1, time, seed);
        embers(hud, rank, x0, y0, x1, y1, time, seed);
        if (rank >= 3) {
            rimLight(hud, rank, poly, time, seed);
        }
    }

    private static void baseFire(HudPainter hud, int rank, float x0, float y0, float x1, float y1,
                                 float t, int seed) {
        // Flame height is capped at 12. For a plate 20 tall at rank 3, 20 * (0.20 + 0.105) = 6.1.
        float h = Math.min(12f, (y1 - y0) * (0.20f + 0.035f * rank));
        float left = x0 + 7f;
        float right = x1 - 7f;
        // At least 3 flames even on narrow plates. For width 120, the span is 106, giving 13
        // flames with a step of about 8.15.
        int count = Math.max(3, (int) ((right - left) / 8f));
        float step = (right - left) / count;
        float base = y1 - 1.5f;
        float bright = 0.20f + 0.03f * rank;
        int core = rank >= 5 ? GOLD_PALE : 0xFFB070;
        for (int i = 0; i < count; ++i) {
            // r1 and r2 depend only on seed and index, so each flame keeps its slot, size and
            // width from frame to frame; only flick and sway change with time.
            float r1 = WarpDraw.hash(seed + i * 31);
            float r2 = WarpDraw.hash(seed * 7 + i * 17 + 1);
            // Jitters each flame up to 0.3 of a step either side of its slot centre.
            float cx = left + (i + 0.5f + (r2 - 0.5f) * 0.6f) * step;
            float flick = 0.5f + 0.5f * Mth.m_14031_(t * (4.2f + r1 * 2.6f) + i * 2.3f)
                    * Mth.m_14031_(t * (2.1f + r2) + i * 1.1f);
            float fh = h * (0.25f + 0.75f * flick) * (0.35f + 0.65f * r1);
            // Tapers flames near both ends. At the edge the factor is 0.2, and it reaches 1 at
            // 14.4 from the edge; a flame 5 from the left gets 5/18 + 0.2 = 0.48.
            fh *= Math.min(1f, Math.min(cx - left, right - cx) / 18f + 0.2f);
            // Skips flames too short to read, so no geometry is drawn for them.
            if (fh < 0.8f) {
                continue;
            }
            float w = step * (0.7f + 0.3f * r2);
            float sway = Mth.m_14031_(t * 2.2f + i * 0.9f) * fh * 0.2f;
            float tip = base - fh;
            float shoulder = base - fh * 0.38f;
            float half = w * 0.5f;
            float mid = cx + sway * 0.35f;
            hud.glow(cx, base - 0.5f, w * 1.2f, fh * 0.45f + 1f, EMBER,
                    bright * 0.35f * (0.6f + 0.4f * flick), 0f);
            // Flame body: a base glow, then a quad from a base 2w wide narrowing to the shoulder
            // at 0.38 of the height, then a tip triangle fading to alpha 0, then a white-hot inner
            // triangle reaching half the height.
            hud.quad(cx - w, base, EMBER, bright * 0.5f, cx + w, base, EMBER, bright * 0.5f,
                    mid + half, shoulder, EMBER_HOT, bright,
                    mid - half, shoulder, EMBER_HOT, bright);
            hud.tri(mid - half, shoulder, EMBER_HOT, bright,
                    mid + half, shoulder, EMBER_HOT, bright,
                    cx + sway, tip, core, 0f);
            hud.tri(cx - half * 0.7f, base, 0xFFC890, bright * 0.8f,
                    cx + half * 0.7f, base, 0xFFC890, bright * 0.8f,
                    cx + sway * 0.5f, base - fh * 0.5f, WHITE_HOT, 0f);
        }
    }

    private static void smolder(HudPainter hud, int rank, float[][] poly, float y0, float y1,
                                float t, int seed) {
        int n = 96;
        float[][] p = PartyNameplate.resample(poly[0], poly[1], n);
        // The code uses p[3][0] as the outline length and p[2][s] * perim as distance along it, so
        // the waves keep the same spacing whatever the plate size.
        float perim = p[3][0];
        float amount = 0.45f + 0.08f * rank;
        // The low 8 bits of seed shift the phase of the first two waves by 0 to 25.5, so
        // neighbouring plates do not pulse in step.
        float s0 = (seed & 255) * 0.1f;
        float[] coreAlpha = new float[n + 1];
        float[] haloAlpha = new float[n + 1];
        int[] col = new int[n + 1];
        for (int s = 0; s <= n; ++s) {
            float u = p[2][s] * perim;
            float v = Mth.m_14031_(u / 7f - t * 1.6f + s0) * 0.5f
                    + Mth.m_14031_(u / 13f + t * 1.1f + s0) * 0.3f
                    + Mth.m_14031_(u / 4.3f - t * 3.1f) * 0.2f;
            // (v - 0.10) / 0.90 maps 0.10 to 0 and 1.0 to 1 before Mth.m_14036_ with bounds 0 and
            // 1, so weak wave sums draw nothing.
            v = Mth.m_14036_((v - 0.10f) / 0.90f, 0f, 1f);
            float height = Mth.m_14036_((p[1][s] - y0) / Math.max(1f, y1 - y0), 0f, 1f);
            // Squaring v sharpens the hot spots, and the squared height term weights the bottom
            // edge most: 0.3 at the top and 1.0 at the bottom. amount runs from 0.53 at rank 1 to
            // 0.85 at rank 5.
            float a = v * v * (0.3f + 0.7f * height * height) * amount;
            coreAlpha[s] = a;
            haloAlpha[s] = a * 0.35f;
            col[s] = WarpDraw.mix(EMBER_HOT, rank >= 5 ? GOLD_PALE : 0xFFC080, v * 0.6f);
        }
        // Draws a wide faint halo (width 2.4, 35% alpha) first and then the narrow core over it,
        // using the same colours.
        hud.stroke(p[0], p[1], HudPainter.fill(n + 1, 2.4f), col, haloAlpha, n + 1);
        hud.stroke(p[0], p[1], HudPainter.fill(n + 1, 0.7f), col, coreAlpha, n + 1);
    }

    private static void embers(HudPainter hud, int rank, float x0, float y0, float x1, float y1,
                               float t, int seed) {
        // The index is clamped to the table's last entry, so ranks 1 to 5 get 4, 6, 8, 11 and 14
        // particles, and higher ranks also get 14.
        int count = EMBERS[Math.min(rank, EMBERS.length - 1)];
        float sw = x1 - x0 - 12f;
        float sh = y1 - y0 - 3f;
        float sideBoost = rank >= 4 ? 5f : 0f;
        for (int i = 0; i < count; ++i) {
            float r1 = WarpDraw.hash(seed * 131 + i * 7);
            float r2 = WarpDraw.hash(seed * 37 + i * 13 + 5);
            float r3 = WarpDraw.hash(seed * 11 + i * 29 + 3);
            // life repeats over a period of 2.4 to 5.0 time units, chosen per particle, and r1
            // offsets its start so particles do not rise together.
            float life = PartyNameplate.frac(t / (2.4f + r2 * 2.6f) + r1);
            // Each particle climbs 45 to 100 percent of the inner height. At rank 4 and up, those
            // with r3 > 0.6 climb 5 further.
            float rise = sh * (0.45f + 0.55f * r3) + (r3 > 0.6f ? sideBoost : 0f);
            float drift = Mth.m_14031_(t * (1.1f + r2) + i * 1.7f) * 2.2f * life;
            float cx = x0 + 6f + sw * PartyNameplate.frac(r3 * 3.1f + i * 0.618f) + drift;
            float cy = y1 - 2f - life * rise;
            float a = Mth.m_14031_(life * (float) Math.PI) * (0.6f + 0.3f * r2);
            // Every fourth particle (i = 0, 4, 8 ...) is pale gold and slightly larger. At rank 5,
            // other particles with i % 3 == 1 are gold, so i = 1 is GOLD while i = 4 stays
            // GOLD_PALE.
            boolean gold = (i % 4) == 0;
            int col = gold ? GOLD_PALE : (rank >= 5 && (i % 3) == 1 ? GOLD : EMBER_HOT);
            float size = 0.45f + r2 * 0.45f + (gold ? 0.2f : 0f);
            // A short trail runs down from the particle and fades to alpha 0 at its far end.
            hud.line(cx, cy, cx - Mth.m_14089_(t * (1.1f + r2) + i * 1.7f) * 0.8f, cy + 1.8f + size,
                    size * 0.9f, col, a * 0.9f, col, 0f);
            hud.softDisc(cx, cy, size * 0.45f, size * 2.0f, col, a);
        }
    }

    private static void rimLight(HudPainter hud, int rank, float[][] poly, float t, int seed) {
        int hot = rank >= 5 ? GOLD_PALE : EMBER_HOT;
        int n = 80;
        float[][] p = PartyNameplate.resample(poly[0], poly[1], n);
        float perim = p[3][0];
        // Only ranks 3 and up reach this, so the last options (period 8.5, span 16, strength 0.22)
        // are rank 3's.
        float period = rank >= 5 ? 5.5f : rank == 4 ? 6.5f : 8.5f;
        float head = PartyNameplate.frac(t / period + WarpDraw.hash(seed) * 0.9f);
        float span = rank >= 4 ? 22f : 16f;
        float strength = rank >= 5 ? 0.50f : rank == 4 ? 0.40f : 0.22f;
        float[] alpha = new float[n + 1];
        for (int s = 0; s <= n; ++s) {
            // dist is how far sample s trails the moving head, wrapping around the outline.
            // Brightness falls linearly to 0 over span and is then squared: with span 22, a sample
            // 11 behind gets k = 0.5 and, at rank 4, alpha 0.25 * 0.40 = 0.1.
            float dist = PartyNameplate.frac(head - p[2][s]) * perim;
            float k = dist < span ? 1f - dist / span : 0f;
            alpha[s] = k * k * strength;
        }
        hud.stroke(p[0], p[1], HudPainter.fill(n + 1, 1.0f),
                HudPainter.fill(n + 1, hot), alpha, n + 1);
    }

    @Override
    public float nameGlintPeriod(int rank) {
        return rank >= 5 ? 4.8f : 0f;
    }

    @Override
    public int nameGlintColor(int rank) {
        return WHITE_HOT;
    }

    @Override
    public void sigil(HudPainter fill, HudPainter glow, int rank, float cx, float cy, float r,
                      float t, int seed, float vis) {
        // Rank 0 and below draw no sigil in either pass.
        if (rank <= 0) {
            return;
        }
        float wCap = r * 0.7f;
        // Rank 5 moves the diamond down by 0.12r so the crown drawn above its top point still
        // fits.
        if (rank >= 5) {
            cy += r * 0.12f;
        }
        // Diamond points go top, right, bottom, left; the half-width is 0.7r, so the emblem is
        // narrower than it is tall.
        float[] dx = {cx, cx + wCap, cx, cx - wCap};
        float[] dy = {cy - r, cy, cy + r, cy};

        if (fill != null) {
            WarpDraw.fillPath(fill, dx, dy, 4, cy - r, cy + r,
                    rank >= 5 ? 0x3A2414 : 0x33201A, vis,
                    rank >= 5 ? 0x120A08 : 0x160E0C, vis);
            int edge = switch (rank) {
                case 1 -> EMBER;
                case 2, 3 -> BRONZE_LIGHT;
                case 4 -> GOLD;
                default -> GOLD_PALE;
            };
            WarpDraw.closedStroke(fill, dx, dy, 4, rank >= 4 ? 0.95f : 0.80f, edge, vis);
            // Ranks 3 and up add an inner diamond at 70% scale.
            if (rank >= 3) {
                float k = 0.7f;
                WarpDraw.closedStroke(fill,
                        new float[]{ cx, cx + wCap * k, cx, cx - wCap * k },
                        new float[]{ cy - r * k, cy, cy + r * k, cy },
                        4, 0.4f, rank >= 4 ? GOLD_DEEP : EMBER, 0.8f * vis);
            }

            if (rank >= 2) {
                tower(fill, cx, cy, r, rank, vis);
            }

            // The crown base sits 0.06r above the diamond's top point, and the crown is 0.58r
            // wide.
            if (rank >= 5) {
                sigilCrown(fill, cx, cy - r - r * 0.06f, r * 0.58f, vis);
            }
        }

        if (glow != null) {
            float flicker = 0.92f + 0.08f * Mth.m_14031_(t * 6.0f + seed)
                    * Mth.m_14031_(t * 3.7f + seed * 0.5f);
            // Rank 1 shows only a small glowing ember. Higher ranks get a flame raised by 0.08r,
            // 0.52r tall for rank 4 and up and 0.44r otherwise, scaled by flicker and gold at rank
            // 5.
            if (rank == 1) {
                glow.softDisc(cx, cy, r * 0.10f, r * 0.45f, EMBER_HOT,
                        (0.35f + 0.25f * (0.5f + 0.5f * Mth.m_14031_(t * 1.4f + seed))) * vis);
                glow.disc(cx, cy, r * 0.11f, 0xFFC48A, 0.8f * vis);
            } else {
                flame(glow, cx, cy - r * 0.08f, r * (rank >= 4 ? 0.52f : 0.44f) * flicker,
                        r * 0.15f, rank >= 5, vis);
            }

            // Side flames sit on the left and right diamond points at 70% of vis.
            if (rank >= 3) {
                flame(glow, cx - wCap, cy + r * 0.04f, r * 0.22f * flicker, r * 0.08f, false, 0.7f * vis);
                flame(glow, cx + wCap, cy + r * 0.04f, r * 0.22f * flicker, r * 0.08f, false, 0.7f * vis);
            }

            // Four sparks a quarter turn apart orbit on an ellipse with radii 1.3r and 1.05r,
            // alternating pale gold and hot ember.
            if (rank >= 5) {
                for (int i = 0; i < 4; ++i) {
                    double a = t * 0.6 + i * Math.PI * 0.5 + seed;
                    float spx = cx + (float) Math.cos(a) * r * 1.30f;
                    float spy = cy + (float) Math.sin(a) * r * 1.05f;
                    float flick = 0.55f + 0.45f * Mth.m_14031_(t * 3f + i * 2.1f);
                    glow.softDisc(spx, spy, 0.20f, Math.max(0.9f, r * 0.10f),
                            i % 2 == 0 ? GOLD_PALE : EMBER_HOT, 0.55f * flick * vis);
                }
            }
            glow.softDisc(cx, cy, 0f, r * 1.2f, rank >= 5 ? GOLD : EMBER, 0.07f * vis);
        }
    }

    @Override
    public float sigilAspect(int rank) {
        return rank >= 3 ? 1.75f : 1.5f;
    }

    /**
     * Tower below the diamond centre: a trapezoid from cy + 0.02r to cy + 0.55r with a cap bar on
     * top. For r = 10, the top half-width is 1.9, the foot half-width 2.8 and the cap half-width
     * 2.6.
     */
    private static void tower(HudPainter hud, float cx, float cy, float r, int rank, float vis) {
        float w = r * 0.28f;
        float cap = r * 0.26f;
        float top = cy + r * 0.02f;
        float foot = cy + r * 0.55f;
        WarpDraw.fillPath(hud,
                new float[]{ cx - r * 0.19f, cx + r * 0.19f, cx + w, cx - w },
                new float[]{ top, top, foot, foot }, 4, top, foot,
                rank >= 5 ? 0x8A6E44 : 0x6A5038, vis, 0x2A1E16, vis);
        hud.rect(cx - cap, top - r * 0.08f, cx + cap, top + r * 0.01f,
                rank >= 4 ? GOLD : 0x94704A, vis);
    }

    /**
     * Same fan construction as crownNotch, with height half the width and no outline stroke.
     */
    private static void sigilCrown(HudPainter hud, float cx, float baseY, float w, float vis) {
        float h = w * 0.5f;
        float[] x = {
                cx - w * 0.5f, cx - w * 0.5f, cx - w * 0.22f, cx, cx + w * 0.22f, cx + w * 0.5f, cx + w * 0.5f
        };
        float[] y = {
                baseY, baseY - h * 0.7f, baseY - h * 0.3f, baseY - h,
                baseY - h * 0.3f, baseY - h * 0.7f, baseY
        };
        for (int i = 0; i < x.length - 1; ++i) {
            hud.tri(cx, baseY, GOLD_DEEP, vis, x[i], y[i], GOLD_PALE, vis, x[i + 1], y[i + 1], GOLD_PALE, vis);
        }
    }

    /**
     * Outer kite: the tip fades to alpha 0 at base - height, the sides sit at 0.2 of the height
     * and the bottom dips 0.6 * half below base. A white-hot core at half the height and 0.45 of
     * the width goes over it.
     */
    private static void flame(HudPainter hud, float cx, float base, float height, float half,
                              boolean gold, float vis) {
        int warm = gold ? GOLD : EMBER_HOT;
        hud.quad(cx, base - height, gold ? WHITE_HOT : 0xFFD29A, 0f,
                cx + half, base - height * 0.2f, warm, 0.75f * vis,
                cx, base + half * 0.6f, warm, 0.80f * vis,
                cx - half, base - height * 0.2f, warm, 0.75f * vis);
        float ch = height * 0.5f;
        float cw = half * 0.45f;
        hud.quad(cx, base - ch, WHITE_HOT, 0f,
                cx + cw, base - ch * 0.2f, WHITE_HOT, 0.6f * vis,
                cx, base + cw * 0.5f, WHITE_HOT, 0.7f * vis,
                cx - cw, base - ch * 0.2f, WHITE_HOT, 0.6f * vis);
    }

    @Override
    public int accent(int rank) {
        // The default branch covers rank 5 and up as well as rank 0 or lower.
        return switch (rank) {
            case 1 -> 0x9A4A32;
            case 2, 3 -> BRONZE;
            case 4 -> GOLD;
            default -> GOLD_PALE;
        };
    }

    @Override
    public int nameColor(int rank) {
        return switch (rank) {
            case 1 -> 0xEEDCC6;
            case 2 -> 0xF0D8B2;
            case 3 -> 0xF0D09E;
            case 4 -> 0xF0C98C;
            default -> 0xEBC77C;
        };
    }

    @Override
    public boolean boldName(int rank) {
        return rank >= 3;
    }

    @Override
    public Component rankName(int rank) {
        return Component.m_237115_(EmberNameplateTier.fromRank(rank).translationKey());
    }

    @Override
    public List<Component> describe(PartyInsignia insignia) {
        // Lines always come in this order: tier and clear count, then malice, solo and unlit when
        // they apply.
        List<Component> out = new ArrayList<>();
        int rank = insignia.rank();
        // The tier line is gold for rank 4 and up, red for ranks 1 to 3 and gray for rank 0 or
        // below.
        out.add(Component.m_237110_("gui.fantasyweapons.ember_plate.tooltip.tier",
                new Object[]{ rankName(rank), insignia.clears() })
                .m_130940_(rank >= 4 ? ChatFormatting.GOLD : rank >= 1 ? ChatFormatting.RED
                        : ChatFormatting.GRAY));
        // The difficulty line is added only for a positive best difficulty, so 0 or negative
        // values are left out.
        if (insignia.bestDifficulty() > 0) {
            out.add(Component.m_237110_("gui.fantasyweapons.ember_plate.tooltip.malice",
                    new Object[]{ insignia.bestDifficulty() })
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        if (insignia.solo()) {
            out.add(Component.m_237115_("gui.fantasyweapons.ember_plate.tooltip.solo")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (rank <= 0) {
            out.add(Component.m_237115_("gui.fantasyweapons.ember_plate.tooltip.unlit")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return out;
    }
}

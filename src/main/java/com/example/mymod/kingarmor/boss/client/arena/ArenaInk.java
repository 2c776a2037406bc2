package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Palette and drawing helpers for the ember arena overlay: gold and paper tones, per-side accents,
 * scaled and outlined text, and vector glyphs for each unit.
 */
final class ArenaInk {
    static final int GOLD = 0xE8C27A;
    static final int GOLD_DEEP = 0x9A7434;
    static final int PAPER = 0xF1E6D2;
    static final int DIM = 0x9A8E7E;
    static final int PANEL = 0x0D0B0A;

    private ArenaInk() {
    }

    static int color(EmberArenaKinds.Side side) {
        return side.color;
    }

    static int bright(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? 0xFF8C6E : 0x93BCFF;
    }

    static int deep(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? 0x3A0F0A : 0x0B1A36;
    }

    /** RGB + alpha (0..1) → ARGB packed int. */
    static int argb(int rgb, float alpha) {
        // Alpha is truncated, not rounded, then clamped, so 0.5 gives 127 (0x7F), and values above
        // 1 or below 0 end as 255 or 0.
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
        // Masking drops any bits above the low 24 in rgb, so they cannot clash with the alpha
        // byte.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Draw text scaled by {@code scale} at (x, y); {@code align} <0 left, 0 center, >0 right. Returns drawn width. */
    static float text(GuiGraphics g, Component c, float x, float y, float scale, int rgb, float alpha, int align,
            boolean shadow) {
        // Nearly invisible text is skipped and reports width 0, so callers laying out by the
        // returned width lose its space too.
        if (alpha <= 0.02f) {
            return 0;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        float w = font.m_92852_(c) * scale;
        // The offset uses the scaled width, e.g. w = 40 centered at x = 100 starts at 80,
        // right-aligned at 60.
        float sx = align < 0 ? x : align == 0 ? x - w / 2 : x - w;
        // Every push here is paired with the pop below; an unbalanced stack would shift everything
        // drawn later.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, c, 0, 0, argb(rgb, alpha), shadow);
        g.m_280168_().m_85849_();
        return w;
    }

    /**
     * Text with an 8-neighbour outline in {@code outlineRgb}, scaled by {@code scale}.
     * {@code align} <0 left, 0 center, >0 right; y is the text top. Returns drawn width.
     */
    static float outlined(GuiGraphics g, Component c, float x, float y, float scale, int rgb, int outlineRgb,
            float alpha, int align) {
        if (alpha <= 0.02f) {
            return 0;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        FormattedCharSequence seq = c.m_7532_();
        float w = font.m_92724_(seq) * scale;
        float sx = align < 0 ? x : align == 0 ? x - w / 2 : x - w;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Full-bright light level.
        font.m_168645_(seq, 0f, 0f, argb(rgb, alpha), argb(outlineRgb, alpha),
                g.m_280168_().m_85850_().m_252922_(), g.m_280091_(), 15728880);
        // Flush the buffered glyphs before the pose is popped.
        g.m_280262_();
        // The pop must follow the flush, or the glyphs would be drawn with the outer pose.
        g.m_280168_().m_85849_();
        return w;
    }

    /** Pixel width of {@code c} at {@code scale}. */
    static float width(Component c, float scale) {
        return Minecraft.m_91087_().f_91062_.m_92852_(c) * scale;
    }

    static String clock(double ticks) {
        // Twenty ticks make one second and partial seconds are floored, so 1530 ticks give 76 s,
        // shown as "01:16".
        int s = (int) Math.floor(ticks / 20.0);
        // Minutes are not wrapped into hours, so an hour shows as "60:00".
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    static Component skillName(String skillId) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.skill." + skillId);
    }

    static boolean named(String skillId) {
        // Null, empty, "melee" and "arrow" count as unnamed.
        return skillId != null && !skillId.isEmpty() && !skillId.equals("melee") && !skillId.equals("arrow");
    }

    /**
     * Vector glyph for a unit, centered at ({@code cx, cy}) with a radius of about {@code size},
     * coloured {@code color}, {@code alpha} 0..1. Non-unique units are drawn smaller where the
     * shape allows it.
     */
    static void glyph(HudPainter h, EmberArenaKinds.Unit u, float cx, float cy, float size, int color, float alpha) {
        switch (u) {
            case GODFORGER -> { // arc crossed by two strokes
                h.ring(cx, cy, size * 0.85f, size * 0.65f, Math.toRadians(35), Math.toRadians(290), color, alpha);
                h.line(cx - size * 0.45f, cy + size * 0.7f, cx + size * 0.45f, cy - size * 0.7f,
                        Math.max(h.px, size * 0.16f), color, alpha);
                h.line(cx + size * 0.45f, cy + size * 0.7f, cx - size * 0.45f, cy - size * 0.7f,
                        Math.max(h.px, size * 0.16f), color, alpha);
            }
            case YUESHEN, YUESHEN_SOLDIER -> {
                float k = u.unique ? 1.0f : 0.8f;
                h.ring(cx, cy, size * 0.72f * k, size * 0.42f * k, Math.toRadians(40), Math.toRadians(320),
                        color, alpha);
            }
            case HUGUAN, HUGUAN_SOLDIER -> { // toothed blade
                float s = u.unique ? size : size * 0.8f;
                float[] xs = {cx - s, cx - s * 0.45f, cx, cx + s * 0.45f, cx + s, cx};
                h.polygon(xs,
                        new float[]{cy - s, cy - s * 0.35f, cy - s * 0.5f, cy - s * 0.35f, cy - s, cy + s},
                        xs.length, color, alpha);
            }
            case JINJUN, JINJUN_SOLDIER -> { // banner
                float s = u.unique ? size : size * 0.8f;
                float[] xs = {cx - s * 0.85f, cx + s * 0.85f, cx + s * 0.85f, cx, cx - s * 0.85f};
                h.polygon(xs, new float[]{cy - s, cy - s, cy + s * 0.15f, cy + s, cy + s * 0.15f},
                        xs.length, color, alpha);
            }
            case KING -> { // jagged crown
                float x0 = cx - size, x1 = cx + size;
                float[] xs = {x0, x0, cx - size * 0.5f, cx, cx + size * 0.5f, x1, x1};
                float[] ys = {cy + size * 0.7f, cy - size * 0.55f, cy, cy - size, cy, cy - size * 0.55f,
                        cy + size * 0.7f};
                h.polygon(xs, ys, xs.length, color, alpha);
            }
            case KNIGHT -> { // five-petal dot
                for (int i = 0; i < 5; i++) {
                    // Petals start straight up at -π/2 and are 72° apart.
                    double ang = -Math.PI / 2 + i * Math.PI * 2 / 5;
                    h.disc(cx + (float) Math.cos(ang) * size * 0.5f, cy + (float) Math.sin(ang) * size * 0.5f,
                            size * 0.42f, color, alpha);
                }
                h.disc(cx, cy, size * 0.3f, color, alpha);
            }
            // Other units draw no shape, but a non-unique one still gets the underline below.
            default -> {
            }
        }
        // The underline sits just under the glyph's radius, at 1.05 × size, and is drawn slightly
        // fainter.
        if (!u.unique) {
            // non-unique units get an underline
            h.line(cx - size * 0.9f, cy + size * 1.05f, cx + size * 0.9f, cy + size * 1.05f,
                    Math.max(h.px, size * 0.18f), color, alpha * 0.8f);
        }
    }
}

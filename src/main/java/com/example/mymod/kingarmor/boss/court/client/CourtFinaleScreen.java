/*
 * Draws the finale overlay for one frame from a tick time read through CourtFinale.time, with
 * every cue time also read from CourtFinale. A negative time means the finale has not begun, and
 * only the leftover black fades out. Otherwise the layers are painted in order: letterbox,
 * subtitle, typed record line, title card, black fade, skip hint. Each later layer covers the ones
 * before it, so the black fill hides the card. Every pose-stack push is paired with a pop so that
 * transforms do not leak into the next draw.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The finale overlay: letterbox bars, subtitles with a coloured speaker tag, the record line
 * typed one glyph at a time, the title card (Chinese or English art) with a gold rule and seal,
 * the fade to black, and the skip hint.
 */
final class CourtFinaleScreen {

    private static final ResourceLocation TITLE_ZH = new ResourceLocation("fantasyweapons",
            "textures/gui/court/finale_title_zh.png");
    private static final ResourceLocation TITLE_EN = new ResourceLocation("fantasyweapons",
            "textures/gui/court/finale_title_en.png");
    private static final int TITLE_W = 1024;
    private static final int TITLE_H = 256;

    private static final int GOLD     = 0xD9B66A;
    private static final int PAPER    = 0xEDE6D6;
    private static final int GREY     = 0xA6A4AE;
    private static final int LILAC    = 0xD8CCFF;

    private CourtFinaleScreen() {}

    /**
     * Clamps t to 0..1 and applies the smoothstep curve 3x²−2x³; for example 0.25 gives 0.15625,
     * 0.5 gives 0.5, and any t of 1 or more gives 1.
     */
    private static float smooth(double t) {
        float x = (float) Mth.m_14008_(t, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped, scaled to 0..255 and floored at 5, so a fully faded element still gets
        // a small nonzero alpha; for example 0.5 rounds to 128 (0x80).
        int a = Math.max(5, Math.round(Mth.m_14036_(alpha, 0f, 1f) * 255f));
        return ((a & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    private static int colour(String who) {
        return switch (who) {
            case "knight" -> 0xF08A9C;
            case "jinjun" -> 0xE8B85A;
            case "huguan" -> 0xF08A52;
            case "king"   -> 0xF0A457;
            case "ithel"  -> 0x9FC9E8;
            case "yueshen" -> 0xB8A4F0;
            // Any speaker key not listed falls back to grey.
            default       -> GREY;
        };
    }

    static void draw(GuiGraphics g, float pt, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        double t = CourtFinale.time(pt);

        // ---- before the finale: fade out the remaining black ----------------
        if (t < 0) {
            int afterglow = CourtFinale.afterglow();
            // A negative afterglow means there is no black left to fade; otherwise the black lifts
            // over lightTicks ticks, with pt keeping the fade smooth between ticks.
            if (afterglow >= 0) {
                float a = 1f - smooth((afterglow + pt) / CourtFinale.lightTicks());
                g.m_280509_(0, 0, w, h, argb(0x000000, a));
            }
            return;
        }

        // ---- letterbox -------------------------------------------------------
        int bar = Math.round(h * 0.105f * smooth(t / 30.0));
        // The bars grow to 10.5% of the screen height over the first 30 ticks; for h=480 they
        // settle at round(50.4)=50 px each.
        g.m_280509_(0, 0, w, bar, 0xFF000000);
        g.m_280509_(0, h - bar, w, h, 0xFF000000);

        // ---- subtitle (speaker tag above spoken lines, stage directions in italics)
        String[] line = CourtFinale.line(t);
        // The line array holds the speaker key (or "act" for a stage direction), the text, and its
        // alpha as a string; stage lines sit slightly lower and have no tag.
        if (line != null) {
            float alpha = Float.parseFloat(line[2]);
            boolean stage = "act".equals(line[0]);
            MutableComponent text = stage
                    ? Component.m_237113_(line[1]).m_130940_(ChatFormatting.ITALIC)
                    : Component.m_237113_(line[1]);
            float scale = 1.1f;
            int centerY = h - bar / 2 - (stage ? 4 : 1);
            if (!stage) {
                // the speaker tag floats in its own colour above the words
                Component tag = Component.m_237115_("court.fantasyweapons.finale.who." + line[0]);
                drawCentred(g, font, tag, w / 2f, centerY - 14, 0.85f, argb(colour(line[0]), alpha * 0.95f));
            }
            drawCentred(g, font, text, w / 2f, centerY - 2, scale,
                    argb(stage ? GREY : PAPER, alpha));
        }

        // ---- the record line, typed ------------------------------------------
        int recordAt = CourtFinale.recordAt();
        // The record types one glyph every 2.4 ticks, so 24 ticks in shows 10 glyphs. It fades in
        // over 20 ticks, then fades out from titleAt−30 over 50 ticks, reaching zero at
        // titleAt+20, before the titleAt+30 cutoff.
        int titleAt = CourtFinale.titleAt();
        int darkAt = CourtFinale.darkAt();
        if (t >= recordAt && t < titleAt + 30) {
            String record = CourtFinale.record();
            double tp = (t - recordAt) / 2.4;
            int visible = Mth.m_14045_((int) tp, 0, record.length());
            float a = smooth((t - recordAt) / 20.0) * (1f - smooth((t - (titleAt - 30)) / 50.0));
            float scale = 1.45f;
            // The cut is counted in code points, so a surrogate pair is never split.
            String shown = record.substring(0, record.offsetByCodePoints(0,
                    Math.min(visible, record.codePointCount(0, record.length()))));
            // The offset uses the full record's width, so the text starts at a fixed left edge and
            // does not drift as glyphs appear.
            float sw = font.m_92895_(record) * scale;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2f - sw / 2f, h * 0.60f, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280056_(font, shown, 0, 0, argb(LILAC, a * 0.92f), false);
            g.m_280168_().m_85849_();
        }

        // ---- the title card --------------------------------------------------
        if (t >= titleAt) {
            // The card fades in over 55 ticks and out over 30 ticks once darkAt is reached.
            float a = smooth((t - titleAt) / 55.0) * (1f - smooth((t - darkAt) / 30.0));
            ResourceLocation tex = mc.m_91102_().m_264236_().startsWith("zh") ? TITLE_ZH : TITLE_EN;
            float imgW = Math.min(w * 0.50f, 520f);
            // The height keeps the texture's 4:1 ratio; at the 520 px cap the card is 130 px tall.
            float imgH = imgW * TITLE_H / TITLE_W;
            float cx = w / 2f;
            // The card starts 8 px low and eases up into place over 70 ticks.
            float cy = h * 0.40f - imgH / 2f + (1f - smooth((t - titleAt) / 70.0)) * 8f;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // soft shadow pass then the card itself
            RenderSystem.setShaderColor(0f, 0f, 0f, a * 0.45f);
            blit(g, tex, cx - imgW / 2f + 1.5f, cy + 2f, imgW, imgH);
            RenderSystem.setShaderColor(1f, 0.97f, 0.90f, a);
            blit(g, tex, cx - imgW / 2f, cy, imgW, imgH);
            // The shader colour is reset so that later text and fills are not tinted or faded by
            // the card pass.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            // gold kicker line near the top of the card
            Component kicker = Component.m_237113_(I18n.m_118938_(
                    "court.fantasyweapons.finale.kicker", new Object[0]));
            drawCentred(g, font, kicker, cx, cy + imgH * 0.16f - 10, 0.9f, argb(GOLD, a * 0.8f));

            // a gold rule grows from the centre out, fading towards its ends
            float ruleT = smooth((t - titleAt - 25.0) / 45.0);
            // Starting 25 ticks after the title, the rule reaches a half-width of 36% of the card
            // over 45 ticks. It is built from 24 one-pixel segments per side, mirrored about the
            // centre, with segment i at alpha a·(1−i/24)·0.85.
            float ry = cy + imgH * 0.86f;
            float half = imgW * 0.36f * ruleT;
            int seg = 24;
            for (int i = 0; i < seg; i++) {
                float f0 = i / (float) seg, f1 = (i + 1) / (float) seg;
                int col = argb(GOLD, a * (1f - f0) * 0.85f);
                g.m_280509_(Math.round(cx + half * f0), Math.round(ry), Math.round(cx + half * f1), Math.round(ry) + 1, col);
                g.m_280509_(Math.round(cx - half * f1), Math.round(ry), Math.round(cx - half * f0), Math.round(ry) + 1, col);
            }

            // a small seal stamp beneath the rule
            float sa = smooth((t - titleAt - 55.0) / 35.0) * a;
            // The seal appears from titleAt+55 over 35 ticks. Below the 0.01 threshold nothing is
            // drawn. When shown, it is a small gold tick on the rule, plus a dark box 10 px wider
            // than its text placed 7 px below.
            if (sa > 0.01f) {
                int sx = Math.round(cx), sy = Math.round(ry);
                g.m_280509_(sx - 1, sy - 2, sx + 2, sy + 3, argb(GOLD, sa));
                Component stamp = Component.m_237113_(I18n.m_118938_(
                        "court.fantasyweapons.finale.seal", new Object[0]));
                int sw2 = font.m_92852_(stamp) + 10;
                int sh2 = 14;
                int bx = sx - sw2 / 2, by = sy + 7;
                g.m_280509_(bx, by, bx + sw2, by + sh2, argb(0x14110C, sa * 0.75f));
                outline(g, bx, by, bx + sw2, by + sh2, argb(GOLD, sa * 0.9f));
                g.m_280614_(font, stamp, bx + 5, by + 3, argb(GOLD, sa), false);
            }
        }

        // ---- dark + the skip tell -------------------------------------------
        if (t >= darkAt) {
            // Drawn after the title card so that the growing black covers it, reaching full black
            // after dark() ticks.
            g.m_280509_(0, 0, w, h, argb(0x000000, smooth((t - darkAt) / CourtFinale.dark())));
        }
        float hold = CourtFinale.skipping();
        // The hint fades out between 160 and 200 ticks but stays fully shown while a skip hold is
        // active. It is forced off once darkAt is reached.
        float skipA = Math.max(1f - smooth((t - 160.0) / 40.0), hold > 0 ? 1f : 0f)
                * (t < darkAt ? 1f : 0f);
        // Requires the bottom bar to be taller than 8 px, because the hint sits inside it.
        if (skipA > 0.01f && bar > 8) {
            Component skip = Component.m_237115_("court.fantasyweapons.finale.skip");
            int sw = Math.round(font.m_92852_(skip) * 0.75f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w - sw - 12, h - bar / 2f - 3, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280614_(font, skip, 0, 0, argb(GREY, 0.45f * skipA), false);
            g.m_280168_().m_85849_();
            if (hold > 0) {
                int barw = sw;
                // The progress line grows from the hint's left edge, its width scaled by hold
                // against the scaled text width.
                g.m_280509_(w - barw - 12, Math.round(h - bar / 2f + 5),
                        Math.round(w - barw - 12 + barw * hold), Math.round(h - bar / 2f + 6),
                        argb(GOLD, 0.8f));
            }
        }
    }

    private static void drawCentred(GuiGraphics g, Font font, Component text, float cx, float y, float scale, int colour) {
        g.m_280168_().m_85836_();
        // Shifts left by half the scaled width so the text's centre lands on cx; the text is drawn
        // with a drop shadow.
        g.m_280168_().m_252880_(cx - font.m_92852_(text) * scale / 2f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, text, 0, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    private static void blit(GuiGraphics g, ResourceLocation tex, float x, float y, float w, float h) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Scales the pose so the full 1024×256 texture fills exactly w×h, at any card size.
        g.m_280168_().m_85841_(w / TITLE_W, h / TITLE_H, 1f);
        g.m_280163_(tex, 0, 0, 0f, 0f, TITLE_W, TITLE_H, TITLE_W, TITLE_H);
        g.m_280168_().m_85849_();
    }

    private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // Draws four one-pixel edges inside the rectangle, so the outline does not enlarge it.
        g.m_280509_(x0, y0, x1, y0 + 1, col);
        g.m_280509_(x0, y1 - 1, x1, y1, col);
        g.m_280509_(x0, y0, x0 + 1, y1, col);
        g.m_280509_(x1 - 1, y0, x1, y1, col);
    }
}

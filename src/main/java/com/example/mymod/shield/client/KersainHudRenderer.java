/*
 * Builds the shield's HUD panel in two steps each frame: prepare reads the client presentation
 * state once, caches it in static fields and returns the panel width, and draw paints from that
 * cache. Because draw reads only those fields, prepare must run first in the same frame, and a
 * zero return means nothing should be drawn. Painting runs in layers: the plate, the clock dial
 * with its recharge ring and hands and the health line go through one HudPainter pass. A second
 * pass started with true holds the flashes and glows, and the text is drawn last.
 */
package com.example.mymod.shield.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.shield.KersainPresentationRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Prepares and paints the Kersain Time Shield HUD panel: the clock dial with its
 * recharge ring and spare pip, the health line and the state text.
 */
public final class KersainHudRenderer {
    /**
     * Fixed panel height in pixels, exposed for callers that lay out the HUD; only the width
     * varies with the text.
     */
    public static final int HEIGHT = 44;

    /**
     * RGB colours without alpha; HudPainter and argb receive a separate opacity for each use.
     */
    private static final int INK = 0x0B1419;
    private static final int FACE = 0x121C22;

    /**
     * Per-frame snapshot written by prepare and read by every draw helper; the flash values
     * (rewind through spareUsed) come straight from KersainClientPresentation.flash for their
     * cues.
     */
    private static double now;
    private static double alpha;
    private static double cooldown;
    private static double ready;
    private static double health;
    private static double rewind;
    private static double start;
    private static double reset;
    private static double fracture;
    private static double finish;
    private static double pulse;
    private static double repay;
    private static double spareUsed;
    // Bits: 2 = active, 4 = spare pip shown, 8 = fourth-break text, 0x10 = ready.
    private static int flags;
    private static boolean active;
    private static String statusKey;
    private static String seconds;
    private static int width;

    /**
     * Dial centre and the x where the label column starts; the panel width and the health track
     * are both measured from LABEL_X.
     */
    private static final float CX = 21f, CY = 22f, LABEL_X = 45f;

    private KersainHudRenderer() {
    }

    private static double previousCooldown;
    /**
     * Time at which the cooldown last fell to 0.5 or below; it starts far in the past so the ready
     * ping in drawLight stays off until that edge is seen.
     */
    private static double readyAt = -10_000;

    /**
     * Returns 0 when there is no player or the panel is almost invisible, otherwise the pixel
     * width of the panel for this frame.
     */
    public static int prepare(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0;

        now = KersainClientPresentation.now(partialTick);
        alpha = KersainClientPresentation.visibility(now);
        // Clearing previousCooldown while hidden means a cooldown already running when the panel
        // reappears cannot register as a falling edge.
        if (alpha < 0.015) {
            previousCooldown = 0;
            return 0;
        }

        flags = KersainClientPresentation.flags();
        active = (flags & 2) != 0;
        cooldown = KersainClientPresentation.cooldown(now);
        // Edge detection: only a step from above 0.5 to at or below 0.5 stamps readyAt, for
        // example 0.8 then 0.3.
        if (previousCooldown > 0.5 && cooldown <= 0.5) readyAt = now;
        previousCooldown = cooldown;
        // Fraction recharged: a cooldown of 150 with a duration of 600 gives 1 - 0.25 = 0.75.
        ready = 1.0 - KersainPresentationRules.clamp(cooldown / KersainClientPresentation.duration());
        health = KersainClientPresentation.health(now);

        rewind = KersainClientPresentation.flash(KersainPresentationRules.Cue.REWIND, now);
        start = KersainClientPresentation.flash(KersainPresentationRules.Cue.BEGIN, now);
        reset = KersainClientPresentation.flash(KersainPresentationRules.Cue.RESET, now);
        fracture = KersainClientPresentation.flash(KersainPresentationRules.Cue.FOURTH_BREAK, now);
        finish = KersainClientPresentation.flash(KersainPresentationRules.Cue.COMPLETE, now);
        pulse = KersainClientPresentation.flash(KersainPresentationRules.Cue.PULSE, now);
        repay = KersainClientPresentation.flash(KersainPresentationRules.Cue.REPAY, now);
        spareUsed = KersainClientPresentation.flash(KersainPresentationRules.Cue.SPARE_USED, now);

        KersainClientPresentation.advanceDial(now, active);
        // Priority order: active wins over cooldown, cooldown over the ready bit, and "spare" is
        // the fallback.
        statusKey = active ? "returning" : cooldown > 0.5 ? "cooldown"
                : (flags & 0x10) != 0 ? "ready" : "spare";
        // Rounds up, so a cooldown of 41 gives ceil(2.05) = "3s"; at 0.5 or below no seconds are
        // shown.
        seconds = cooldown > 0.5 ? ((int) Math.ceil(cooldown / 20.0)) + "s" : null;

        Font font = mc.f_91062_;
        // Text width is the wider of the name and the status plus its seconds, with the same
        // 6-pixel gap drawText uses.
        int textWidth = Math.max(font.m_92852_(tr("name")),
                font.m_92852_(tr(statusKey)) + (seconds == null ? 0 : 6 + font.m_92895_(seconds)));
        if (active && (flags & 8) != 0) textWidth = Math.max(textWidth, font.m_92852_(tr("fourth")));
        if (active) textWidth = Math.max(textWidth, 64);
        // An active panel with a 64-pixel text width gets 45 + 64 + 10 = 119 pixels.
        width = (int) LABEL_X + textWidth + 10;
        return width;
    }

    /**
     * Slides the panel in from the left as it fades in: at alpha 0.5 it sits 2.5 pixels left of x.
     */
    public static void draw(GuiGraphics gui, float x, float y) {
        float a = (float) alpha;
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x - 5f * (1f - a), y, 0);

        HudPainter p = HudPainter.begin(gui, false);
        drawPlate(p, a);
        drawDial(p, a);
        drawLabelLines(p, a);
        p.end();

        // The flash layer gets its own painter pass started with true, after the base pass has
        // ended, and text goes on top of both.
        HudPainter light = HudPainter.begin(gui, true);
        drawLight(light, a);
        light.end();
        drawText(gui, a);
        gui.m_280168_().m_85849_();
    }

    private static void drawPlate(HudPainter p, float a) {
        p.ribbon(CX + 8, CY - 15, width + 6, CY + 15, 6, INK, .50f * a, 0);
        p.softDisc(CX, CY, 15, 27, INK, .52f * a);
        p.line(CX + 6, CY - 18.5f, width + 4, CY - 18.5f, .60f, KersainPresentationRules.GOLD, .42f * a, KersainPresentationRules.GOLD, 0);
    }

    private static void drawDial(HudPainter p, float a) {
        p.disc(CX, CY, 16.3f, FACE, .72f * a);
        p.ring(CX, CY, 18.6f, .60f, .30, 1.75, KersainPresentationRules.GOLD, .62f * a);
        p.ring(CX, CY, 18.6f, .60f, 2.65, 4.75, KersainPresentationRules.GOLD, .62f * a);
        p.circle(CX, CY, 16.6f, .55f, KersainPresentationRules.DIM, .70f * a);

        double eng = active ? pulse : 0;
        // Sixty ticks starting at the top (-π/2); every fifth is a longer gold hour mark, and
        // while active the pulse brightens them, turning minor ticks white once pulse exceeds
        // about 0.11.
        for (int i = 0; i < 60; i++) {
            double ang = Math.PI * 2 * i / 60.0 - Math.PI / 2;
            boolean hour = i % 5 == 0;
            float engraved = (float) eng * (hour ? .35f : .45f);
            if (hour) p.radial(CX, CY, ang, 12.2f, 15.6f, .9f, KersainPresentationRules.GOLD, (.85f + engraved) * a);
            else p.radial(CX, CY, ang, 14.0f, 15.4f, .45f, engraved > .05f ? KersainPresentationRules.WHITE : KersainPresentationRules.DIM,
                    (.75f + engraved) * a);
        }

        float r = 10.2f;
        // The dim backing circle is hidden once the ring is essentially full; the white arc sweeps
        // 2π·ready from the top, with a gold dot at its tip while cooling.
        if (ready < 0.999) p.circle(CX, CY, r, .90f, KersainPresentationRules.DIM, .32f * a);
        double sweep = Math.PI * 2 * ready;
        p.ring(CX, CY, r, 1.0f, -Math.PI / 2, -Math.PI / 2 + sweep, KersainPresentationRules.WHITE,
                (cooldown > 0.5 ? .72f : .95f) * a);
        if (cooldown > 0.5) {
            double end = -Math.PI / 2 + sweep;
            p.disc(CX + (float) Math.cos(end) * r, CY + (float) Math.sin(end) * r,
                    1.1f, KersainPresentationRules.GOLD, .95f * a);
        }

        boolean banked = (flags & 4) != 0;
        // The spare pip is drawn at full strength while bit 4 is set, otherwise it fades out with
        // the spareUsed flash.
        if (banked || spareUsed > .01) {
            float q = banked ? a : (float) spareUsed * a;
            p.line(CX + 16.6f, CY, CX + 18.4f, CY, 1.40f, KersainPresentationRules.GOLD, .80f * q);
            p.diamond(CX + 20.6f, CY, 2.5f, 2.5f, 0, KersainPresentationRules.GOLD, .95f * q);
            p.diamond(CX + 20.6f, CY, 1f, 1f, 0, KersainPresentationRules.WHITE, q);
        }
        // For i = -1 and 1 this draws arcs centred at the top and the bottom, each spanning ±0.72
        // rad, with a short radial tick at both ends.
        if (active && (flags & 8) != 0) {
            for (int i = -1; i <= 1; i += 2) {
                double ang = i * Math.PI / 2;
                p.ring(CX, CY, 21f, .80f, ang - .72, ang + .72, KersainPresentationRules.WHITE, .72f * a);
                p.radial(CX, CY, ang - .72, 20.0f, 22.4f, .70f, KersainPresentationRules.WHITE, .60f * a);
                p.radial(CX, CY, ang + .72, 20.0f, 22.4f, .70f, KersainPresentationRules.WHITE, .60f * a);
            }
        }
        // Eight gold shards every π/4 that fly outward as the flash fades: radius goes from 21 at
        // fracture 1 toward 27 at 0, and opacity tracks fracture.
        if (fracture > .01) {
            for (int i = 0; i < 8; i++) {
                double ang = i * Math.PI / 4 + .12;
                p.ring(CX, CY, 21f + (float) (1 - fracture) * 6.0f, .80f,
                        ang, ang + .26, KersainPresentationRules.GOLD, (float) fracture * a);
            }
        }
        drawHands(p, a);
    }

    /**
     * The long hand turns by the dial phase and the short gold hand at 0.38 of that rate, offset
     * by 1 rad; the long hand's ink copy, offset by (0.6, 0.8), is drawn first as a shadow. The
     * escapement hand steps one sixtieth of a turn per unit and carries a counterweight dot 3.6
     * pixels behind the centre.
     */
    private static void drawHands(HudPainter p, float a) {
        double phase = KersainClientPresentation.dialPhase(now);
        double h = -Math.PI / 2 - phase;
        double m = -Math.PI / 2 - phase * .38 - 1;
        double e = -Math.PI / 2 - KersainClientPresentation.escapement() * Math.PI * 2 / 60;
        p.hand(CX + .6f, CY + .80f, h, 3.0f, 11.8f, 1.25f, INK, .45f * a);
        p.hand(CX, CY, m, 2.2f, 7.6f, 1.55f, KersainPresentationRules.GOLD, .95f * a);
        p.hand(CX, CY, h, 3.0f, 11.8f, 1.05f, KersainPresentationRules.WHITE, a);
        p.radial(CX, CY, e, -4.2f, 13.6f, .50f, KersainPresentationRules.GOLD, .85f * a);
        p.disc(CX - (float) Math.cos(e) * 3.6f, CY - (float) Math.sin(e) * 3.6f,
                .95f, KersainPresentationRules.GOLD, .85f * a);
        p.disc(CX, CY, 1.9f, KersainPresentationRules.GOLD, a);
        p.disc(CX, CY, .75f, INK, a);
    }

    /**
     * The track equals the text width plus 2 (width - 53), so a 66-pixel track at health 0.5 fills
     * to 33, with the gold diamond at the fill end.
     */
    private static void drawLabelLines(HudPainter p, float a) {
        if (active) {
            float track = width - 45 - 8;
            float y = 31;
            float filled = track * (float) health;
            p.line(LABEL_X, y, LABEL_X + track, y, 1.0f, KersainPresentationRules.DIM, .45f * a);
            p.line(LABEL_X, y, LABEL_X + filled, y, 1.2f, KersainPresentationRules.WHITE, .92f * a);
            p.diamond(LABEL_X + filled, y, 2.0f, 2.0f, 0, KersainPresentationRules.GOLD, a);
        } else {
            p.line(LABEL_X, 31, LABEL_X + 40, 31, .55f, KersainPresentationRules.GOLD, .34f * a, KersainPresentationRules.GOLD, 0);
        }
    }

    private static void drawLight(HudPainter p, float a) {
        // The strongest of four flashes drives a single white ring that widens from 19 toward 23
        // pixels as it fades, plus a gold glow.
        double burst = Math.max(Math.max(rewind, start), Math.max(reset, finish));
        if (burst > .01) {
            p.circle(CX, CY, 19 + 4 * (float) (1 - burst), .80f, KersainPresentationRules.WHITE,
                    (float) burst * .65f * a);
            p.glow(CX, CY, 22, KersainPresentationRules.GOLD, (float) burst * .22f * a);
        }
        // While ready, a short arc circles the recharge ring once every 160 units of now. For 24
        // units after readyAt it is brighter: at age 6 the ping is 0.75.
        if (cooldown <= .5) {
            double ringAge = now - readyAt;
            float ping = ringAge < 24 ? (float) (1 - ringAge / 24) : 0;
            double start = -Math.PI / 2 - (now % 160) / 160.0 * Math.PI * 2;
            p.ring(CX, CY, 10.2f, 1.4f, start, start + .70, KersainPresentationRules.WHITE, (.22f + .50f * ping) * a);
            if (ping > 0) p.glow(CX, CY, 14, KersainPresentationRules.WHITE, .30f * ping * a);
        }
        // The banked spare pip breathes with opacity between 0.18 and 0.34 of alpha.
        if ((flags & 4) != 0) {
            p.glow(CX + 20.6f, CY, 5.5f, KersainPresentationRules.GOLD,
                    (.18f + .16f * (.5f + .5f * (float) Math.sin(now * .09))) * a);
        }
        if (repay > .01) p.glow(CX, CY, 18, KersainPresentationRules.GOLD, (float) repay * .18f * a);
        if (active) p.glow(CX, CY, 9, KersainPresentationRules.WHITE, (.08f + (float) pulse * .16f) * a);
    }

    private static void drawText(GuiGraphics gui, float a) {
        Font font = Minecraft.m_91087_().f_91062_;
        text(gui, font, tr("name"), LABEL_X, 7, KersainPresentationRules.GOLD, a);

        Component status = tr(statusKey);
        text(gui, font, status, LABEL_X, 18, KersainPresentationRules.WHITE, .88f * a);
        // The x matches the width prepare reserved: status width plus 6.
        if (seconds != null) {
            gui.m_280056_(font, seconds, (int) LABEL_X + font.m_92852_(status) + 6, 18,
                    HudPainter.argb(KersainPresentationRules.GOLD, .82f * a), false);
        }
        if (active && (flags & 8) != 0)
            text(gui, font, tr("fourth"), LABEL_X, 35, KersainPresentationRules.GOLD, .72f * a);
    }

    private static void text(GuiGraphics gui, Font font, Component c, float x, int y,
                             int rgb, float a) {
        // Skips text that would be almost invisible.
        if (a < .025f) return;
        gui.m_280614_(font, c, (int) x, y, HudPainter.argb(rgb, a), false);
    }

    /**
     * All HUD strings share the hud.fantasyweapons.kersain. translation prefix.
     */
    private static Component tr(String s) {
        return Component.m_237115_("hud.fantasyweapons.kersain." + s);
    }
}

/*
 * Draws a ring of beads that turns slowly, one bead per possible purification layer, lighting one
 * for each current layer and animating changes with ripples, condensing glows, a fill-in sweep and
 * a fade-out. prepare must run each frame before width and draw. It reads the player's layer count
 * and maximum, turns changes into queued cues through observe, drops expired cues, updates the
 * fade-in and dimming levels, caches the label text and width, and returns 0 when nothing should
 * show. draw then paints from that static state in two HudPainter passes and adds the text.
 */
package com.example.mymod.Avalon.client;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.Avalon.AvalonPurificationMatrix;
import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

/**
 * Draws the Avalon purification ring in the HUD.
 *
 * The beads represent the player's purification layer count. Each lost layer
 * sends a visible ripple through its ring position, and each gained layer
 * condenses into place.
 */
public final class AvalonHudRenderer {
    public static final int HEIGHT = 24;

    private static final int PALE = 0xE4F7F4;
    private static final int AQUA = 0x8FE3E0;
    private static final int DEEP = 0x4E8C92;
    private static final int DIM = 0x5A7278;
    private static final int WARM = 0xF1D9B4;
    private static final int INK = 0x0A1418;

    private static final float CX = 12, CY = 12, RING = 8.2f;

    private static final double ROTATION_SECONDS = 90.0;
    private static final double RIPPLE = 1.1;
    private static final double CONDENSE = 0.9;
    private static final double SWEEP = 0.8;
    private static final double OUTRO = 1.4;
    private static final double REST_AFTER = 5.0;

    /**
     * A bead index, the bead count when queued, and a start time in seconds. A start time in the
     * future delays the animation, which staggers neighbouring beads.
     */
    private record Cue(int index, int of, double at) { }

    /**
     * Both queues are filled only by observe, which stops adding at 8 entries.
     */
    private static final Deque<Cue> RIPPLES = new ArrayDeque<>();
    private static final Deque<Cue> CONDENSING = new ArrayDeque<>();
    private static UUID observed;
    /**
     * A previous of -1 means no baseline yet, so the first observation only records the count and
     * plays no animation.
     */
    private static int previous = -1, layers, maximum = 14;
    /**
     * Starting at -100 makes elapsed-time checks against these fields begin large, so no sweep or
     * outro plays at start-up.
     */
    private static double sweepAt = -100, outroAt = -100, lastEventAt = -100, lastFrame;
    private static int outroMaximum = 14;
    private static float presence, calm = 1f;
    private static double now;
    private static String count, total;
    private static int width;

    private AvalonHudRenderer() { }

    public static int prepare(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        now = Util.m_137550_() / 1000.0;

        // The step is capped at 0.25 s so a long pause cannot jump the fades, and it is 0 on the
        // first frame. lastFrame still advances when there is no player.
        float delta = lastFrame == 0 ? 0 : (float) Math.min(0.25, now - lastFrame);
        lastFrame = now;
        if (player == null) return 0;

        // Comparing against a null observed is false, so the first call also resets, as does any
        // change of player.
        if (!player.m_20148_().equals(observed)) {
            observed = player.m_20148_();
            previous = -1;
            RIPPLES.clear();
            CONDENSING.clear();
            outroAt = -100;
        }

        layers = AvalonPurificationMatrix.getPurificationLayers(player);
        maximum = Math.max(1, AvalonEffectHandler.maximumLayers(player));
        observe();
        // Ripples live 0.6 s past RIPPLE so the delayed second ring and the rising spark, which
        // runs to 1.3 ripple lengths, can finish.
        RIPPLES.removeIf(c -> now - c.at > RIPPLE + 0.6);
        CONDENSING.removeIf(c -> now - c.at > CONDENSE);

        // The ring stays up for OUTRO seconds after the layers reach zero so the outro can play.
        boolean showing = layers > 0 || (layers <= 0 && now - outroAt < OUTRO);
        if (!showing) {
            presence = 0;
            return 0;
        }

        // Fades in over 0.35 s of frame time. Hiding resets it to 0.
        presence = Math.min(1f, presence + delta / 0.35f);
        // Dim the ring once it has been full and untouched for a while
        boolean resting = layers >= maximum && now - lastEventAt > REST_AFTER;
        // The target brightness is 0.5 when the ring has been full and idle for REST_AFTER
        // seconds, full at 3 or fewer layers, and 0.85 otherwise.
        float target = resting ? 0.5f : (layers <= 3 ? 1f : 0.85f);
        // The time constant is 1.6 s when dimming and 0.2 s when brightening. With a 0.05 s frame
        // at 0.2 s, calm moves about 22% of the gap.
        float rate = target < calm ? 1.6f : 0.2f;
        calm += (target - calm) * (1f - (float) Math.exp(-delta / rate));

        Font font = mc.f_91062_;
        count = Integer.toString(Math.max(0, layers));
        total = "/" + maximum;
        // 26 is where the text starts, 1 is the gap between count and total, and 8 is padding on
        // the right.
        width = 26 + font.m_92895_(count) + 1 + font.m_92895_(total) + 8;
        return HEIGHT;
    }

    public static int width() { return width; }

    private static void observe() {
        if (previous < 0) { previous = layers; return; }
        if (layers == previous) return;
        lastEventAt = now;
        // Rising from zero plays a sweep instead of per-bead condense cues.
        if (previous <= 0 && layers > 0) {
            sweepAt = now;
        } else if (layers < previous) {
            // Each lost bead ripples 0.12 s after the one before. Going from 5 to 2 queues beads
            // 2, 3 and 4 at +0, +0.12 and +0.24 s.
            for (int i = layers; i < previous && RIPPLES.size() < 8; i++)
                RIPPLES.add(new Cue(i, maximum, now + (i - layers) * 0.12));
            if (layers <= 0) {
                outroAt = now;
                // Keeps the bead count so the outro still draws the old ring after the maximum
                // changes.
                outroMaximum = maximum;
            }
        } else {
            for (int i = previous; i < layers && CONDENSING.size() < 8; i++)
                CONDENSING.add(new Cue(i, maximum, now + (i - previous) * 0.10));
        }
        previous = layers;
    }

    public static void draw(GuiGraphics g, float x, float y) {
        float p = smooth(presence) * calm;
        // Outro progress runs from 0 to 1. It also pushes the ring out by up to 3.5 and fades it.
        double out = layers <= 0 ? clamp((now - outroAt) / OUTRO) : 0;
        float fade = 1f - smooth((float) out);
        int max = layers <= 0 ? outroMaximum : maximum;
        double angle = (now / ROTATION_SECONDS) * Math.PI * 2.0;
        float radius = RING + 3.5f * smooth((float) out);
        float breath = 0.5f + 0.5f * (float) Math.sin(now * 1.2);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        HudPainter body = HudPainter.begin(g, false);
        body.softDisc(CX, CY, 6.0f, 16.0f, INK, 0.38f * p);
        body.ribbon(22, 6, width + 4, HEIGHT - 6, 5, INK, 0.34f * p * fade, 0);
        body.circle(CX, CY, radius, 0.4f, DEEP, 0.28f * p * fade);
        // The low-layer warm tint applies only when the maximum is above 3.
        boolean warm = layers > 0 && layers <= 3 && maximum > 3;
        for (int i = 0; i < max; i++) {
            double rotation = ringAngle(i, max, angle);
            float px = CX + (float) Math.cos(rotation) * radius;
            float py = CY + (float) Math.sin(rotation) * radius;
            float filled = appearance(i, max);
            // A bead still fading in through the sweep or a condense cue with appearance 0 is
            // drawn as an empty bead.
            if (i < layers && filled > 0) {
                float size = 0.60f + 0.45f * filled;
                body.disc(px, py, size, warm ? WARM : PALE, 0.95f * filled * p);
            } else {
                float size = 0.5f;
                body.disc(px, py, size, DIM, 0.38f * p * fade);
            }
        }
        float star = 2.6f + 0.25f * breath;
        body.star(CX, CY, 4, star, 0.7f, -Math.PI / 2.0, PALE, 0.82f * p * fade);
        body.star(CX, CY, 4, star * 0.5f, 0.45f, -Math.PI / 4.0, AQUA, 0.45f * p * fade);
        body.end();

        HudPainter light = HudPainter.begin(g, true);
        light.glow(CX, CY, 6.0f, AQUA, (0.10f + 0.05f * breath) * p * fade);
        // Capped at max because layers can exceed the bead count.
        for (int i = 0; i < Math.min(layers, max); i++) {
            double rotation = ringAngle(i, max, angle);
            float filled = appearance(i, max);
            light.glow(CX + (float) Math.cos(rotation) * radius,
                    CY + (float) Math.sin(rotation) * radius,
                    2.3f, warm ? WARM : AQUA, 0.16f * filled * p);
        }

        float white = 0;
        for (Cue ripple : RIPPLES) {
            double a = (now - ripple.at) / RIPPLE;
            // Skips a staggered cue whose start time has not come.
            if (a < 0) continue;
            double rotation = ringAngle(ripple.index, ripple.of, angle);
            float px = CX + (float) Math.cos(rotation) * radius;
            float py = CY + (float) Math.sin(rotation) * radius;
            ripple(light, px, py, a, smooth(presence));
            ripple(light, px, py, a - 0.22, smooth(presence) * 0.6f);
            float rise = (float) clamp(a / 1.3);
            light.disc(px, py - 7f * smooth(rise), 0.55f, PALE, 0.7f * (1f - rise) * smooth(presence));
            // The centre flash follows the newest ripple and fades over its first 0.7 of a ripple
            // length.
            white = Math.max(white, (float) (1.0 - clamp(a / 0.7)));
        }
        for (Cue shrink : CONDENSING) {
            double a = (now - shrink.at) / CONDENSE;
            if (a < 0 || a > 1) continue;
            double rotation = ringAngle(shrink.index, shrink.of, angle);
            float px = CX + (float) Math.cos(rotation) * radius;
            float py = CY + (float) Math.sin(rotation) * radius;
            light.glow(px, py, 4.2f - 2.0f * (float) a, AQUA,
                    0.42f * (float) Math.sin(Math.PI * a) * p);
        }
        if (white > 0) light.glow(CX, CY, 8, PALE, 0.22f * white * smooth(presence));
        light.end();
        // Skips the text once it would be almost invisible.
        if (p * fade > 0.03f) {
            Font font = Minecraft.m_91087_().f_91062_;
            g.m_280056_(font, count, 26, 8, HudPainter.argb(warm ? WARM : PALE, 0.88f * p * fade), false);
            g.m_280056_(font, total, 26 + font.m_92895_(count) + 1, 8,
                    HudPainter.argb(DIM, 0.70f * p * fade), false);
        }
        g.m_280168_().m_85849_();
    }

    private static void ripple(HudPainter painter, float x, float y, double age, float strength) {
        // age is measured in ripple lengths. The ring eases out from radius 1.2 to 6.7 while its
        // alpha falls.
        if (age <= 0 || age >= 1) return;
        float radius = 1.2f + 5.5f * (1f - (float) Math.pow(1 - age, 2.2));
        painter.circle(x, y, radius, 0.5f, PALE,
                0.55f * (float) Math.pow(1 - age, 1.6) * strength);
    }

    private static double ringAngle(int index, int total, double rotation) {
        // Bead 0 sits at the top, and beads follow clockwise on screen because y points down. With
        // 4 beads and no rotation, bead 1 sits at angle 0, on the right.
        return -Math.PI / 2.0 + Math.PI * 2.0 * index / Math.max(1, total) + rotation;
    }

    private static float appearance(int index, int total) {
        // The sweep reaches bead i after SWEEP*i/total seconds, then fades it in over 0.25 s. With
        // 14 beads, bead 7 starts 0.4 s in.
        double age = (now - sweepAt - SWEEP * index / Math.max(1, total)) / 0.25;
        float base = age >= 1 ? 1f : smooth((float) age);
        for (Cue condense : CONDENSING)
            if (condense.index == index)
                base = Math.min(base, smooth((float) ((now - condense.at) / CONDENSE)));
        return base;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        // Smoothstep: 0 at 0, 1 at 1, with flat ends. For example, 0.5 gives 0.5 and 0.25 gives
        // 0.15625.
        return value * value * (3f - 2f * value);
    }
}

package com.example.mymod.dragontongue.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonLexicon;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonSeries;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.FlickWheel;
import com.example.mymod.dragontongue.HeartScar;
import com.example.mymod.dragontongue.remains.DragonRemains;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Dragon Tongue wheel overlay. Each chosen word (object, command,
 * manner) draws as its own ring swept in from its slot, with glowing heads,
 * labels for the offered words, the sentence so far above the wheel and the
 * throat arc below it. Worn dragon remains add extra figures around the
 * object ring.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonWheelHud {
    private DragonWheelHud() {
    }

    private static final float R_OBJECT = 26f;
    private static final float R_COMMAND = 39f;
    private static final float R_CLOSE = 46f;
    private static final float R_MANNER = 53f;
    /** Labels sit outside every ring. */
    private static final float R_LABEL = 78f;
    /** Radius of the throat arc. */
    private static final float R_THROAT = 62f;

    private static final int INK = 0x080405;
    private static final int EMBER = 0xA3261A;
    private static final int COLD = 0x4A4440;
    private static final int HOT = 0xFF7A3C;
    private static final int BONE = 0xEDE3D0;
    /** Dim grey for words that are not available. */
    private static final int ASH = 0x6E655C;

    private static final double SWEEP_MS = 190;
    private static final double CLOSE_MS = 150;

    private static float shown;
    private static long lastFrame;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "dragon_tongue_wheel", DragonWheelHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics gfx, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_.f_92062_) return;
        DragonCastClient.View v = DragonCastClient.view();

        long now = System.nanoTime();
        // Time since the previous frame in seconds, capped at 0.1 so a long stall cannot jump the
        // fade in one step. The first frame, with lastFrame still 0, counts as no time passed.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        boolean holding = DragonCastClient.holding();
        // Rises at 5 per second and falls at 4 per second, clamped to 0..1: full in 0.2 s, empty
        // in 0.25 s.
        shown = Mth.m_14036_(shown + (holding ? 5 : -4) * dt, 0f, 1f);

        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // After writing ends the wheel lingers briefly
        // (160 ms, or 320 ms once the cast was said).
        double grace = v.said() ? 320 : 160;
        // Fraction of the linger used up. For example, 80 ms after closing an unsaid cast gives
        // 80/160 = 0.5.
        float hold = v.writing() ? 0f : (float) Mth.m_14008_(v.closedAge() / grace, 0.0, 1.0);
        // Opens over 140 ms while writing. Once closed, it runs back down as hold runs up.
        float open = v.writing() ? (float) Mth.m_14008_(v.openAge() / 140.0, 0.0, 1.0) : 1f - hold;
        // Drawn only while the key is held, and not once the linger has run out after writing
        // ends.
        boolean draw = !(!v.writing() && hold >= 1f) && holding;

        if (draw) {
            // Scales every radius: from 0.86 up to 1 while opening, and after a said cast it
            // swells to 1.22 as it closes.
            float rise = v.writing() ? 0.86f + 0.14f * ease(open) : 1f + (v.said() ? 0.22f * ease(hold) : 0f);
            float fade = v.writing() ? ease(open) : 1f - hold;
            HudPainter back = HudPainter.begin(gfx, false);
            back.softDisc(cx, cy, R_CLOSE * rise, 94f * rise, 0, 0.20f * fade);
            boolean cold = !v.answered();
            // Pass 0 lays the wide glow, pass 1 the ink over it, so the order matters.
            for (int pass = 0; pass < 2; pass++) {
                figure(new Pen(back, pass, fade, cold), v, cx, cy, rise, cold);
            }
            back.end();
            HudPainter glow = HudPainter.begin(gfx, true);
            lights(glow, v, cx, cy, rise, fade, hold);
            glow.end();
            if (v.writing()) {
                labels(gfx, mc.f_91062_, v, cx, cy, fade);
            }
            // Above the wheel, clear of the labels.
            sentence(gfx, mc.f_91062_, v, cx, cy - R_LABEL - 40, fade);
        }

        // With no wheel drawn, the throat can still show at up to 0.55, fading out with shown once
        // the key is released.
        float burn = draw ? 1f : 0.55f * shown;
        throat(gfx, v, cx, cy, burn, v.hoarse());
    }

    /** Ease-out for the ring rising to meet the cursor. */
    private static float ease(float t) { return 1f - (1f - t) * (1f - t); }

    /** Angle of a slot on the eight-point wheel, slot 0 pointing up. */
    private static double angle(int slot) {
        // Slots are 45° apart and run clockwise on screen, since screen y points down: slot 2
        // points right, slot 4 down.
        return -Math.PI / 2.0 + slot * Math.PI * 2.0 / 8.0;
    }

    /**
     * The strokes, drawn twice: a wider glow layer beneath and the ink
     * above. The glow burns cold while the cast is unanswered.
     */
    private record Pen(HudPainter paint, int pass, float fade, boolean cold) {
        float w(float ink) {
            // The glow pass is 1.1 wider than the ink, so it shows as a rim around each stroke.
            return pass == 0 ? ink + 1.1f : ink + 0.25f;
        }

        int col() {
            return pass == 0 ? (cold ? COLD : EMBER) : INK;
        }

        float a(float base) {
            return fade * base * (pass == 0 ? 0.50f : 0.97f);
        }

        void arc(float cx, float cy, float r, float ink, double from, double to, float base) {
            paint.ring(cx, cy, r, w(ink), from, to, col(), a(base));
        }

        void line(float x1, float y1, float x2, float y2, float ink, float base) {
            paint.line(x1, y1, x2, y2, w(ink), col(), a(base));
        }
    }

    private static float sweep(double age, double start) {
        // Progress 0..1 over SWEEP_MS, counted from start ms of the word's age.
        return (float) Mth.m_14008_((age - start) / SWEEP_MS, 0.0, 1.0);
    }

    /**
     * Each chosen word draws as its own ring, swept in from its slot.
     */
    private static void figure(Pen pen, DragonCastClient.View v, float cx, float cy,
                               float rise, boolean coldObject) {
        DragonWord.Kind kind = stage(v);
        boolean manner = v.manner() != null;
        // Radius of the ring where the next word will go.
        float r = (v.object() == null ? R_OBJECT : v.command() == null ? R_COMMAND : R_MANNER) * rise;
        // While writing and before a manner is chosen: a dashed ring where
        // the next word goes, and a tick toward each offered word.
        float mark = kind == DragonWord.Kind.MANNER ? R_MANNER + 3 : R_CLOSE;
        if (!manner && v.writing()) {
            for (int i = 0; i < 24; i++) {
                double a0 = i * Math.PI * 2.0 / 24.0;
                // Each dash covers 45% of its 15° step (0.45 × 2π/24 ≈ 0.1178 rad).
                pen.arc(cx, cy, r, 0.7f, a0, a0 + 0.11780972450961724, 0.45f);
            }
            for (DragonWord word : DragonWord.values()) {
                if (!offered(word, kind, v)) continue;
                double a = angle(word.slot);
                float tx = (float) Math.cos(a), ty = (float) Math.sin(a);
                pen.line(cx + tx * ((mark + 4) * rise), cy + ty * ((mark + 4) * rise),
                        cx + tx * ((mark + 9) * rise), cy + ty * ((mark + 9) * rise), 1.2f, 0.9f);
            }
        }
        if (v.object() != null) {
            float t = sweep(v.objectAge(), 0);
            double a = angle(v.object().slot);
            float o = R_OBJECT * rise;
            // Starts at the word's slot and sweeps a full turn as t reaches 1.
            pen.arc(cx, cy, o, 1.5f, a, a + Math.PI * 2.0 * t, 1.0f);
            // An inner ring, the word's script outside and its outline within.
            pen.arc(cx, cy, o - 3.2f * rise, 0.7f, a, a + Math.PI * 2.0 * t, 0.8f);
            script(pen, cx, cy, o + 3.3f * rise, v.object(), 4.8f * rise, a, t);
            heap(pen, cx, cy, o - 5.5f * rise, sides(v.object()), facing(v.object()), t);
        }
        if (v.command() != null) {
            float t = sweep(v.commandAge(), 0);
            double a = angle(v.command().slot);
            float c = R_COMMAND * rise;
            pen.arc(cx, cy, c, 1.6f, a, a + Math.PI * 2.0 * t, 1.0f);
            // The command's script inside its ring, and an arrowhead
            // pointing out at its slot.
            script(pen, cx, cy, c - 3.6f * rise, v.command(), 4.8f * rise, a, t);
            float ix = (float) Math.cos(a), iy = (float) Math.sin(a);
            // The tip grows out over the first quarter of the sweep, about 47 ms, then stays 7 ×
            // rise past the ring.
            float tip = c + 7 * rise * Math.min(1f, t * 4f);
            // Perpendicular to the slot direction, used to spread the arrowhead's base.
            float px = -iy, py = ix;
            pen.line(cx + ix * (c - 1) + px * 3.2f * rise, cy + iy * (c - 1) + py * 3.2f * rise,
                    cx + ix * tip, cy + iy * tip, 1.3f, 1.0f);
            pen.line(cx + ix * (c - 1) - px * 3.2f * rise, cy + iy * (c - 1) - py * 3.2f * rise,
                    cx + ix * tip, cy + iy * tip, 1.3f, 1.0f);
            // Once the command has drawn, the close ring sweeps back; an
            // unanswered cast only gets part of it.
            float worn = (float) Mth.m_14008_((v.commandAge() - SWEEP_MS) / CLOSE_MS, 0.0, 1.0);
            if (worn > 0f) {
                // The close arc runs backward from the slot. An unanswered cast stops at 30% of a
                // turn.
                pen.arc(cx, cy, R_CLOSE * rise, 0.9f, a, a - Math.PI * 2.0 * worn * (coldObject ? 0.3f : 1f), 1.0f);
            }
        }
        if (v.manner() != null) {
            float t = sweep(v.mannerAge(), 0);
            double a = angle(v.manner().slot);
            float m = R_MANNER * rise;
            pen.arc(cx, cy, m, 2.0f, a, a + Math.PI * 2.0 * t, 1.0f);
            pen.arc(cx, cy, m + 5.5f * rise, 1.2f, a, a + Math.PI * 2.0 * t, 1.0f);
            // The manner's script between its two rings.
            script(pen, cx, cy, m + 2.8f * rise, v.manner(), 3.8f * rise, a, t);
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            visage(pen, v, cx, cy, rise, DragonRemains.worn(player));
        }
    }

    /**
     * Extra figures around the object, one layer per worn piece of the
     * dragon remains (up to four), swept in with the object ring.
     */
    private static void visage(Pen pen, DragonCastClient.View v, float cx, float cy,
                               float rise, int worn) {
        // Nothing is added without an object, and none at zero pieces. Each further piece adds one
        // layer on top of the earlier ones.
        if (worn <= 0 || v.object() == null) return;
        float t = sweep(v.objectAge(), 0);
        double a = angle(v.object().slot);
        float r = 61.5f * rise;
        // One piece: ticks around the wheel, every fourth one longer.
        int dots = 48;
        for (int i = 0; i < dots; i++) {
            float p = (i + 0.5f) / dots;
            // Ticks appear in order as the sweep passes each midpoint. Later ticks are further on,
            // so the loop can stop at the first one not yet reached.
            if (p > t) break;
            double ang = a + (i + 0.5) * Math.PI * 2.0 / dots;
            float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
            // Every fourth of the 48 ticks is longer, which gives 12 long ticks.
            float len = (i % 4 == 0 ? 3.2f : 1.9f) * rise;
            pen.line(cx + cos * r, cy + sin * r, cx + cos * (r + len), cy + sin * (r + len), 0.7f, 0.9f);
        }
        if (worn < 2) return;
        // Two pieces: the object's outline again, turned half a side.
        int sides = sides(v.object());
        // Turning by π/sides puts the new corners over the object outline's side midpoints.
        heap(pen, cx, cy, 20.5f * rise, sides, facing(v.object()) + Math.PI / sides, t);
        if (worn < 3) return;
        // Three pieces: a ring of script.
        float inner = 68.5f * rise;
        // Sized as in script() with a glyph size of 4 × rise.
        var sewn = DragonGlyphs.ring("sorakh", Math.PI * 2 * inner / (4f * rise * 0.8));
        for (float[] p : sewn.pieces()) {
            // A stroke shows only once the sweep has passed both its ends.
            if (Math.max(p[0], p[2]) > t) continue;
            double a0 = a + p[0] * Math.PI * 2, a1 = a + p[2] * Math.PI * 2;
            // The radial offsets are centred on the ring, so 0.5 lies exactly on it. The band is 4
            // × rise wide.
            float r0 = inner + (p[1] - 0.5f) * 4f * rise, r1 = inner + (p[3] - 0.5f) * 4f * rise;
            pen.line(cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0,
                    cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1, 0.7f * p[4], 0.9f);
        }
        if (worn < 4) return;
        // Four pieces: a thin halo with eight small circles on it.
        float halo = 73f * rise;
        pen.arc(cx, cy, halo, 0.6f, a, a + Math.PI * 2.0 * t, 0.7f);
        for (int i = 0; i < 8; i++) {
            float p = (i + 0.5f) / 8f;
            if (p > t) break;
            // Eight circles 45° apart, each sitting midway between two slots relative to the
            // object's slot.
            double ang = a + (i + 0.5) * Math.PI / 4;
            pen.arc(cx + (float) Math.cos(ang) * halo, cy + (float) Math.sin(ang) * halo,
                    1.9f * rise, 0.7f, 0, Math.PI * 2, 0.95f);
        }
    }

    private static boolean offered(DragonWord word, DragonWord.Kind kind, DragonCastClient.View v) {
        if (!DragonSeries.knowsHere(word)) return false;
        // True when choosing a command for the same object as the player's own verse.
        boolean freshObject = kind == DragonWord.Kind.COMMAND && DragonVerseFx.own() != null
                && DragonVerseFx.own().object() == v.object();
        if (word.kind == kind) {
            // In that case a word of the current kind is hidden wherever a closer occupies its
            // slot.
            return !freshObject || DragonCastClient.closerAt(word.slot) == null;
        }
        // The closer takes that slot instead. Words of any other kind are never offered.
        return kind == DragonWord.Kind.COMMAND && word.kind == DragonWord.Kind.CLOSER
                && freshObject && DragonCastClient.closerAt(word.slot) == word;
    }

    private static DragonWord.Kind stage(DragonCastClient.View v) {
        return v.object() == null ? DragonWord.Kind.OBJECT
                : v.command() == null ? DragonWord.Kind.COMMAND : DragonWord.Kind.MANNER;
    }

    /** Number of sides of a word's outline. */
    private static int sides(DragonWord word) {
        return switch (word) {
            case THOU -> 3;
            case EARTH -> 4;
            case COMERS -> 5;
            case SKY -> 6;
            default -> 8;
        };
    }

    /** Rotation of a word's outline. */
    static double facing(DragonWord word) {
        return switch (word) {
            case THOU, COMERS -> Math.PI / 2;
            case EARTH -> Math.PI / 4;
            case SKY -> -Math.PI / 2;
            default -> Math.PI / 8;
        };
    }

    /** A regular outline, traced side by side as the sweep runs. */
    private static void heap(Pen pen, float cx, float cy, float r, int sides,
                              double base, float t) {
        // Side i draws the fraction total − i. For example, 4 sides at t = 0.6 give 2.4: two whole
        // sides and 40% of the third.
        float total = t * sides;
        for (int i = 0; i < sides; i++) {
            float k = Mth.m_14036_(total - i, 0f, 1f);
            if (k <= 0f) break;
            double a0 = base + i * Math.PI * 2 / sides;
            double a1 = base + (i + 1) * Math.PI * 2 / sides;
            float x0 = cx + r * (float) Math.cos(a0), y0 = cy + r * (float) Math.sin(a0);
            pen.line(x0, y0, x0 + (cx + r * (float) Math.cos(a1) - x0) * k,
                    y0 + (cy + r * (float) Math.sin(a1) - y0) * k, 1.0f, 0.95f);
        }
    }

    /** A word's script laid along a ring, drawn as far as the sweep has come. */
    private static void script(Pen pen, float cx, float cy, float r, DragonWord word,
                               float size, double a, float t) {
        var ring = DragonGlyphs.ring(word.reading, Math.PI * 2 * r / (size * 0.8));
        for (float[] p : ring.pieces()) {
            if (Math.max(p[0], p[2]) > t) continue;
            double a0 = a + p[0] * Math.PI * 2, a1 = a + p[2] * Math.PI * 2;
            float r0 = r + (p[1] - 0.5f) * size, r1 = r + (p[3] - 0.5f) * size;
            pen.line(cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0,
                    cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1, 0.75f * p[4], 0.95f);
        }
    }

    /** Glowing heads riding the strokes as they draw, plus the nib and the flashes. */
    private static void lights(HudPainter glow, DragonCastClient.View v, float cx, float cy,
                               float rise, float fade, float hold) {
        if (v.writing() && v.manner() == null) {
            float nx = (float) v.nibX(), ny = (float) v.nibY();
            // The nib sits up to 13 px from the centre. Direction is normalised only above a tiny
            // length, which avoids dividing by zero at rest.
            float mag = Mth.m_14116_(nx * nx + ny * ny);
            float dist = 13f * Math.min(1f, mag);
            if (mag > 0.001f) {
                nx /= mag;
                ny /= mag;
            }
            // The outer radius keeps growing with the unclamped magnitude.
            glow.softDisc(cx + nx * dist, cy + ny * dist, 0.8f, 3.4f + 2f * mag, HOT, 0.75f * fade);
        }
        if (v.object() != null) {
            head(glow, cx, cy, R_OBJECT * rise, angle(v.object().slot), sweep(v.objectAge(), 0), fade);
        }
        if (v.command() != null) {
            head(glow, cx, cy, R_COMMAND * rise, angle(v.command().slot), sweep(v.commandAge(), 0), fade);
        }
        if (v.manner() != null) {
            head(glow, cx, cy, R_MANNER * rise, angle(v.manner().slot), sweep(v.mannerAge(), 0), fade);
        }
        // A denied slot flashes briefly.
        if (v.writing() && v.deniedSlot() >= 0 && v.deniedAge() < 220) {
            // The flash fades linearly from 1 to 0 over 220 ms.
            float pulse = 1f - (float) (v.deniedAge() / 220.0);
            glow.softDisc(cx + (float) FlickWheel.slotX(v.deniedSlot()) * 52f,
                    cy + (float) FlickWheel.slotY(v.deniedSlot()) * 52f, 0.5f, 5f, EMBER, 0.5f * pulse * fade);
        }
        // After a said cast, the rings flare once as the wheel closes.
        if (!v.writing() && v.said() && hold < 1f) {
            // Squared, so the flare drops off quickly as the wheel closes.
            float burst = (1f - hold) * (1f - hold);
            glow.circle(cx, cy, R_COMMAND * rise, 2.2f, HOT, 0.55f * burst);
            if (v.manner() != null) glow.circle(cx, cy, R_MANNER * rise, 3.0f, HOT, 0.7f * burst);
            glow.circle(cx, cy, R_OBJECT * rise, 1.6f, HOT, 0.4f * burst);
            glow.softDisc(cx, cy, 2f, R_CLOSE * rise, EMBER, 0.18f * burst);
        }
    }

    private static void head(HudPainter glow, float cx, float cy, float r, double a, float t, float fade) {
        // Heads show only while a ring is still sweeping, not before it starts or after it is
        // done.
        if (t <= 0f || t >= 1f) return;
        double ang = a + Math.PI * 2.0 * t;
        glow.softDisc(cx + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang),
                0.6f, 4.2f, HOT, 0.9f * fade);
    }

    /**
     * Glyph and spoken form at each offered slot. With a whole cast and a
     * manner chosen, only the engrave slot is labelled.
     */
    private static void labels(GuiGraphics gfx, Font font, DragonCastClient.View v,
                               float cx, float cy, float fade) {
        // Shows the engrave label alone: writing, a non-engrave manner, a command that is not a
        // closer, a whole cast, not yet engraving, and no own verse.
        if (v.writing() && v.manner() != null && v.manner() != DragonWord.ENGRAVE
                && v.command() != null && v.command().kind != DragonWord.Kind.CLOSER
                && DragonCastClient.whole() && !DragonCastClient.engraving()
                && DragonVerseFx.own() == null) {
            DragonWord engrave = DragonWord.ENGRAVE;
            // Bright only when this cast can be engraved right now.
            boolean ready = !DragonCastClient.scarStill()
                    && HeartScar.engravable(v.object(), v.command(), v.manner());
            float x = cx + (float) FlickWheel.slotX(engrave.slot) * R_LABEL;
            float y = cy + (float) FlickWheel.slotY(engrave.slot) * R_LABEL;
            text(gfx, font, engrave.glyph, x, y - 6f, 1.35f, ready ? BONE : ASH, fade * (ready ? 1f : 0.7f));
            text(gfx, font, engrave.spoken(), x, y + 7f, 0.6f, ready ? 0xC98A6A : ASH, fade * (ready ? 0.9f : 0.5f));
            return;
        }
        // Any other chosen manner ends labelling.
        if (v.manner() != null) return;
        // No labels once a closer has been chosen.
        if (v.command() != null && v.command().kind == DragonWord.Kind.CLOSER) return;
        DragonWord.Kind kind = stage(v);
        // Labels fade in 120 ms after the object. Manner labels wait for the command sweep, then
        // take 160 ms and peak at 0.85.
        float lift = kind == DragonWord.Kind.COMMAND
                ? (float) Mth.m_14008_(v.objectAge() / 120.0, 0.0, 1.0)
                : kind == DragonWord.Kind.MANNER
                ? 0.85f * (float) Mth.m_14008_((v.commandAge() - SWEEP_MS) / 160.0, 0.0, 1.0) : 1f;
        float a = fade * lift;
        DragonSentence manner = kind == DragonWord.Kind.MANNER
                ? DragonSentence.of(v.object(), v.command()) : null;
        // Below this alpha the labels are skipped.
        if (a < 0.05f) return;
        // On a first cast here, only the first step is lit: SKY, then BURN.
        boolean gated = DragonLexicon.firstHere() && DragonVerseFx.own() == null;
        // A slow pulse on the suggested word.
        float pulse = 1f + 0.07f * (float) Math.sin(Util.m_137550_() / 170.0);
        for (DragonWord w : DragonWord.values()) {
            if (!offered(w, kind, v)) continue;
            // Words that fit what is already chosen stay bright.
            boolean rightful = true;
            if (kind != DragonWord.Kind.OBJECT) {
                if (kind == DragonWord.Kind.COMMAND ? !DragonCastClient.nameable(v.object(), w)
                        : !DragonCastClient.answers(v.object(), v.command(), w)) rightful = false;
            }
            float x = cx + (float) FlickWheel.slotX(w.slot) * R_LABEL;
            float y = cy + (float) FlickWheel.slotY(w.slot) * R_LABEL;
            if (gated) {
                // Only SKY among objects, and BURN after SKY, count as the first step. Every
                // manner is dimmed.
                boolean firstStep = kind == DragonWord.Kind.OBJECT
                        ? w == DragonWord.SKY
                        : kind == DragonWord.Kind.COMMAND
                        ? v.object() == DragonWord.SKY && w == DragonWord.BURN
                        : false;
                text(gfx, font, w.glyph, x, y - 6f, firstStep ? 1.5f * pulse : 1.35f,
                        firstStep ? BONE : ASH, a * (firstStep ? 1.0f : 0.32f));
                text(gfx, font, w.spoken(), x, y + 7f + (firstStep ? 2 : 0), 0.6f,
                        firstStep ? 0xC98A6A : ASH, a * (firstStep ? 0.95f : 0.25f));
                continue;
            }
            text(gfx, font, w.glyph, x, y - 6f, 1.35f, rightful ? BONE : ASH, a * (rightful ? 1f : 0.7f));
            text(gfx, font, w.spoken(), x, y + 7f, 0.6f, rightful ? 0xC98A6A : ASH, a * (rightful ? 0.9f : 0.5f));
        }
    }

    /**
     * The sentence so far above the wheel: the written line, and the spoken
     * reading below it.
     */
    private static void sentence(GuiGraphics gfx, Font font, DragonCastClient.View v,
                                 float cx, float y, float fade) {
        if (v.object() == null) return;
        boolean hasCommand = v.command() != null;
        boolean complete = v.answered();
        // A known verse has its own written form; otherwise the words are
        // joined with fullwidth commas.
        DragonVerse canned = DragonVerse.of(v.object(), v.command());
        // The manner and engrave glyphs are appended only when there is no known verse.
        String written = canned != null ? canned.written
                : DragonSentence.written(v.object(), v.command())
                + (v.manner() == null ? "" : "\uff0c" + v.manner().glyph)
                + (DragonCastClient.engraving() ? "\uff0c" + DragonWord.ENGRAVE.glyph : "");
        text(gfx, font, written, cx, y, 1.5f, complete ? BONE : ASH, fade);
        String spoken = (hasCommand ? v.object().spoken() + "  " + v.command().spoken()
                : v.object().spoken())
                + (v.manner() == null ? "" : "  " + v.manner().spoken());
        text(gfx, font, spoken, cx, y + 16f, 0.7f, complete ? 0xC98A6A : ASH, fade * 0.9f);
    }

    private static void text(GuiGraphics gfx, Font font, String s, float cx, float y,
                             float scale, int rgb, float fade) {
        // Text fainter than alpha 8 is not drawn.
        int alpha = (int) (Mth.m_14036_(fade, 0f, 1f) * 255);
        if (alpha < 8) return;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(cx, y, 0f);
        gfx.m_280168_().m_85841_(scale, scale, 1f);
        // Offset by half the width in scaled space, so the text centres on cx whatever the scale.
        // Alpha goes in the top byte of the colour.
        gfx.m_280056_(font, s, -font.m_92895_(s) / 2, 0, (alpha << 24) | rgb, true);
        gfx.m_280168_().m_85849_();
    }

    /**
     * The throat arc below the wheel: an ink arc with a lit core that
     * shrinks as hoarseness rises. Shown while writing, or while hoarse.
     */
    private static void throat(GuiGraphics gfx, DragonCastClient.View v, float cx, float cy,
                               float burn, float hoarse) {
        // Not drawn once faded out, or after writing unless hoarseness is at least 0.5.
        if (burn < 0.03f || (!v.writing() && hoarse < 0.5f)) return;
        // Full width when clear, gone at 100 hoarseness.
        float cap = 1.0f - hoarse / 100f;
        // π/2 points straight down on screen, and the arc spans ±26° around it.
        double mid = Math.PI / 2.0;
        double half = Math.toRadians(26.0);
        HudPainter ink = HudPainter.begin(gfx, false);
        ink.ring(cx, cy, R_THROAT, 2.6f, mid - half, mid + half, INK, 0.55f * burn);
        if (cap > 0.01f) {
            // The core colour moves toward EMBER as the throat clears.
            int color = HudPainter.blend(0x5A1A12, EMBER, cap);
            ink.ring(cx, cy, R_THROAT, 1.6f, mid - half * cap, mid + half * cap,
                    color, 0.95f * burn);
        }
        ink.end();
        if (cap > 0.01f) {
            HudPainter core = HudPainter.begin(gfx, true);
            core.ring(cx, cy, R_THROAT, 0.8f, mid - half * cap, mid + half * cap,
                    HOT, 0.35f * burn * cap);
            core.end();
        }
    }
}

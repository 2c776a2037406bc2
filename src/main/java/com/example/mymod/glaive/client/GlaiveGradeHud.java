package com.example.mymod.glaive.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.GlaiveRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Combo counter and grade stamp overlay. Timing runs on the client level's game
 * time; the display fades out after the chain is committed, ended or idle, and
 * is cleared once it has fully faded.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GlaiveGradeHud {
    private GlaiveGradeHud() {}

    /**
     * Indexed directly by grade 0..4; grade 0 has no letter and is never drawn.
     */
    private static final String[] LETTERS = {"", "B", "A", "S", "SS"};

    // --- Palette ------------------------------------------------------------
    private static final int OUTLINE = 0x170405;
    private static final int BONE = 0xEDE4D3;
    private static final int DUSK = 0x8E5A52;
    private static final double STAMP_HOLD = 34.0;
    private static final double STAMP_FADE = 12.0;
    private static final double RESET_FADE = 8.0;
    /** Ticks without a new hit before the HUD fades out. */
    private static final double IDLE = 100.0, IDLE_FADE = 10.0;

    // --- State (mirrored from the server's chain packets; grade only grows within a chain) --
    private static int blows;
    private static int grade;
    /** Time each grade was reached. */
    private static final double[] gradeAt = new double[5];
    static {
        // NaN marks a grade not yet reached. Render substitutes a large age (99) for it.
        Arrays.fill(gradeAt, Double.NaN);
    }
    /** Lifecycle anchors on the game-time timeline: last hit, commit, end. */
    private static double hitAt = Double.NaN, stampAt = Double.NaN, endAt = Double.NaN;

    /** Grade → stamp color. */
    static int color(int g) {
        return switch (g) {
            case 1 -> 0xD8D0C0;
            case 2 -> 0xE7B46A;
            case 3 -> 0xE5483A;
            case 4 -> 0xFF2F4A;
            default -> BONE;
        };
    }

    public static void accept(GlaivePackets.Chain p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double now = mc.f_91073_.m_46467_();
        switch (p.phase()) {
            case 0 -> {
                // A lower blow count, or a hit after commit or end, starts a new chain. Clearing
                // first lets raise replay promotions from grade 0.
                if (p.blows() < blows || !Double.isNaN(stampAt) || !Double.isNaN(endAt)) clear();
                blows = p.blows();
                hitAt = now;
                raise(GlaiveRules.grade(blows), now);
            }
            case 1 -> { // COMMIT carries the final blow count; the stamp lands now
                blows = p.blows();
                raise(GlaiveRules.grade(blows), now);
                stampAt = now;
                if (grade > 0) stampSound(grade);
            }
            // Only the first end counts, and an end after a commit does not cut short the stamp
            // hold.
            default -> { if (Double.isNaN(stampAt) && Double.isNaN(endAt)) endAt = now; }
        }
    }

    /** Promotions trigger once per grade within a chain. */
    private static void raise(int to, double now) {
        // Every skipped grade gets the same timestamp, but only one sound plays, for the highest
        // grade. The target must stay at most 4 to fit gradeAt.
        for (int g = grade + 1; g <= to; g++) gradeAt[g] = now;
        if (to > grade) gradeSound(to);
        grade = Math.max(grade, to);
    }

    /** Promotion sound; pitch and volume rise with the grade. */
    private static void gradeSound(int g) {
        // Grade 1 plays at pitch 1.0 and volume 0.48; grade 4 plays at pitch 1.36 and volume 0.66.
        play(SoundEvents.f_12471_, 1.0f + 0.12f * (g - 1), 0.42f + 0.06f * g);
    }

    /** Commit sound, scaled by the grade earned; SS adds a second sound. */
    private static void stampSound(int g) {
        // Pitch falls as the grade rises: grade 1 is 1.08 and grade 4 is 0.87.
        play(SoundEvents.f_11669_, 1.15f - 0.07f * g, 0.28f + 0.07f * g);
        if (g >= 4) play(SoundEvents.f_11700_, 1.25f, 0.35f);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    private static void clear() {
        blows = 0;
        grade = 0;
        Arrays.fill(gradeAt, Double.NaN);
        stampAt = hitAt = endAt = Double.NaN;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("glaive_grade", GlaiveGradeHud::render);
    }

    /** Fade curve by lifecycle: hold, then dissolve. */
    private static float presence(double now) {
        // The stamp takes priority over end, and end over idle. After a commit the display is full
        // for 34 ticks and gone by tick 46.
        if (!Double.isNaN(stampAt)) {
            double t = now - stampAt;
            return t < STAMP_HOLD ? 1f : (float) Mth.m_14008_(1.0 - (t - STAMP_HOLD) / STAMP_FADE, 0, 1);
        }
        if (!Double.isNaN(endAt)) {
            return (float) Mth.m_14008_(1.0 - (now - endAt) / RESET_FADE, 0, 1);
        }
        // With no hit recorded, the display stays at full presence.
        double t = Double.isNaN(hitAt) ? 0 : now - hitAt;
        return t < IDLE ? 1f : (float) Mth.m_14008_(1.0 - (t - IDLE) / IDLE_FADE, 0, 1);
    }

    private static void render(ForgeGui gui, GuiGraphics g,
                               float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Leaving a world drops the chain so it is not shown when a new one is joined.
            if (blows != 0) clear();
            return;
        }
        if (blows <= 0 || mc.f_91066_.f_92062_) return;
        // The partial tick keeps the fades smooth between whole game-time ticks.
        double now = mc.f_91073_.m_46467_() + pt;
        float presence = presence(now);
        if (presence <= 0f) {
            // After clearing, blows is 0, so later frames return early until a new hit arrives.
            clear(); // animation complete - the chain is over
            return;
        }

        Font font = mc.f_91062_;
        float cx = sw / 2f + 58;   // right of the crosshair
        float cy = sh / 2f - 6;
        int col = color(grade);
        double sinceStamp = Double.isNaN(stampAt) ? 99 : now - stampAt;
        // Progress toward the next grade's blow count (full when no next grade).
        int nextAt = grade < GlaiveRules.GRADE_AT.length ? GlaiveRules.GRADE_AT[grade] : -1;
        int prevAt = grade == 0 ? 0 : GlaiveRules.GRADE_AT[grade - 1];
        // Example: with prevAt 5, nextAt 10 and 8 blows, the bar is 0.6 full. The -1 sentinel
        // marks the top grade.
        float prog = nextAt < 0 ? 1f : Mth.m_14036_((blows - prevAt) / (float) (nextAt - prevAt), 0, 1);

        // Slanted progress bar.
        HudPainter p = HudPainter.begin(g, false);
        float bx = cx - 4, by = cy + 23, bw = 62;
        p.line(bx, by + 1.5f, bx + bw, by - 1.5f, 3f, OUTLINE, 0.55f * presence);
        p.line(bx, by + 1.5f, bx + bw * prog, by + 1.5f - 3f * prog, 2f, col, 0.95f * presence);
        p.end();

        // The number pops to 1.45× on a hit and shrinks by a factor of e^0.9 per tick.
        float punch = (float) (1 + 0.45 * Math.exp(-(Double.isNaN(hitAt) ? 99 : now - hitAt) * 0.9));
        // Alpha is kept at 4 or more, because the font renderer draws a color with near-zero alpha
        // bits as opaque.
        int a = Mth.m_14045_((int) (presence * 255), 4, 255) << 24;
        PoseStack pose = g.m_280168_();

        // "<blows>" HITS - the number pops on each hit, then settles.
        MutableComponent numTxt = Component.m_237113_(Integer.toString(blows))
                .m_130938_(s -> s.m_131136_(true));
        pose.m_85836_();
        pose.m_252880_(cx + 34, cy + 1, 0);
        pose.m_85841_(1.6f * punch, 1.6f * punch, 1f);
        outlined(g, font, numTxt, 0, -4, a, BONE);
        pose.m_85849_();
        // Uses the unpunched width so "HITS" does not jitter while the number pops.
        int numW = (int) (font.m_92852_(numTxt) * 1.6f);
        pose.m_85836_();
        pose.m_252880_(cx + 36 + numW, cy + 1, 0);
        pose.m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, "HITS", 0, -1, a | DUSK, false);
        pose.m_85849_();
        // "+N%" readout for the current grade.
        if (grade > 0) {
            MutableComponent tail = Component.m_237113_(
                    "+" + Math.round(20.0 * grade) + "%");
            g.m_280614_(font, tail, (int) (cx + 34), (int) (cy + 10), a | 0xF2D9C4, true);
        }

        // Grade letter: pops in on promotion and again on commit, tilted.
        if (grade <= 0) return;
        double sinceGrade = Double.isNaN(gradeAt[grade]) ? 99 : now - gradeAt[grade];
        // A promotion starts the letter at 1.9×, and a commit adds 1.3× more. A promotion on the
        // commit tick gives 3.2×.
        float impact = (float) (1 + 0.9 * Math.exp(-sinceGrade * 0.55) + 1.3 * Math.exp(-sinceStamp * 0.45));
        float plume = (float) Math.max(Math.exp(-sinceGrade * 0.4), Math.exp(-sinceStamp * 0.3));
        MutableComponent word = Component.m_237113_(LETTERS[grade])
                .m_130938_(s -> s.m_131136_(true).m_131155_(true));
        int ww = font.m_92852_(word);
        // SS is two letters, so it starts smaller.
        float base = grade >= 4 ? 2.8f : 3.2f;
        float lx = cx + 29, ly = cy + 6;
        float sx = lx - ww * base * 0.5f;
        HudPainter glow = HudPainter.begin(g, true);
        // SS gets a larger glow.
        float pow = grade >= 4 ? 1.35f : 1f;
        glow.glow(sx + 2, ly + 2, (30 + 30 * plume) * pow, (11 + 8 * plume) * pow, col,
                (0.32f + 0.50f * plume) * presence, 0);
        // Promotion streak: a slash draws across the letter, then fades.
        float age = (float) Mth.m_14008_(sinceGrade / 3.0, 0, 1);
        float fade = (float) Math.exp(-Math.max(0, sinceGrade - 3.0) * 0.35);
        if (grade >= 4) fade = Math.max(fade, 0.35f); // SS keeps a faint streak
        if (fade > 0.02f) {
            float ax = sx - 20, ay = ly + 14, bx2 = sx + 26, by2 = ly - 10;
            glow.line(ax, ay, ax + (bx2 - ax) * age, ay + (by2 - ay) * age,
                    1.6f, BONE, fade * 0.90f * presence);
            glow.line(ax, ay, ax + (bx2 - ax) * age, ay + (by2 - ay) * age,
                    4f, col, fade * 0.35f * presence);
        }
        glow.end();
        // Commit flash: a colored echo that grows and fades.
        if (sinceStamp < 14) {
            // Over 14 ticks the echo grows from 1× to 1.9× the base size while its alpha drops
            // from 0.55 to 0.
            float k = (float) (sinceStamp / 14);
            float echo = base * (1 + 0.9f * k);
            int ea = Mth.m_14045_((int) ((1 - k) * 0.55f * presence * 255), 4, 255) << 24;
            pose.m_85836_();
            pose.m_252880_(lx, ly, 0);
            pose.m_252781_(Axis.f_252403_.m_252977_(-8));
            pose.m_85841_(echo, echo, 1f);
            g.m_280614_(font, word, -ww, -4, ea | col, false);
            pose.m_85849_();
        }
        pose.m_85836_();
        pose.m_252880_(lx, ly, 0);
        pose.m_252781_(Axis.f_252403_.m_252977_(-8)); // a stamped label
        pose.m_85841_(base * impact, base * impact, 1f);
        outlined(g, font, word, -ww, -4, a, col);
        pose.m_85849_();
    }

    private static void outlined(GuiGraphics g, Font font, Component c, int x, int y, int a, int col) {
        // Eight offset copies in the outline color form the border; the fill is drawn last on top.
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0)
                    g.m_280614_(font, c, x + ox, y + oy, a | OUTLINE, false);
        g.m_280614_(font, c, x, y, a | col, false);
    }
}

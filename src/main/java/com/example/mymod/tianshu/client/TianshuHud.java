/*
 * Draws four HUD pieces from the synced ClientTianshuState packet and the held stack: a pixel-art
 * sword that fills with intent, a seven-star dipper for the guardian count, a five-glyph mark
 * strip under the crosshair, and a vector reticle while a formation runs. renderStatus and
 * renderFocus both call track each frame, and track advances every fade and timestamp once per
 * frame while the draw methods only read that shared static state. Pixel pieces go through pixel,
 * one filled rect per pixel, while the reticle batches smooth triangles through Painter, which
 * each path opens with begin and closes with end before returning.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.example.mymod.tianshu.TianshuItemData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Matrix4f;

/**
 * All drawing for the Tianshu HUD: the intent gauge drawn as a pixel-art sword, the guardian
 * dipper, the committed-mark strip and the formation target reticle.
 *
 * The sword and the strip glyphs are authored as character grids and painted one rect per pixel;
 * the formation reticle is drawn with smooth triangles.
 */
public final class TianshuHud {
    // ── sword palette (RGB) ─────────────────────────────────────────────────────────────────────
    private static final int OUTLINE = 0x120E08;
    private static final int EDGE = 0xFFF1BC;
    private static final int EDGE_DIM = 0x4A5162;
    private static final int BODY = 0xE8B444;
    private static final int BODY_DIM = 0x394050;
    private static final int FULLER = 0xC9821F;
    private static final int FULLER_DIM = 0x2B3040;
    private static final int AURA = 0xFFE39A;
    private static final int GUARD = 0xD9A443;
    private static final int GUARD_LIGHT = 0xF6D987;
    private static final int GRIP_A = 0x8A4B26;
    private static final int GRIP_B = 0x5E2F18;
    private static final int POMMEL = 0xC48E3A;
    private static final int STAR_GEM = 0xBFEAFF;
    private static final int STAR_GEM_DIM = 0x2E4A66;
    // ── starlight palette ───────────────────────────────────────────────────────────────────────
    private static final int STAR_CORE = 0xFFFBEA;
    private static final int STAR_ARM = 0xFFD466;
    private static final int STAR_HALO = 0xE9A93A;
    private static final int STAR_SPENT = 0x7A6542;
    private static final int STAR_SPENT_ARM = 0x4A3D29;
    private static final int STAR_LOCKED = 0x5A6070;
    private static final int LINK_LIT = 0xC99A45;
    private static final int LINK_DIM = 0x5A4E38;
    // ── sequence-strip palette ──────────────────────────────────────────────────────────────────
    /** Thrust marks. */
    private static final int THRUST = 0x8FD8FF;
    /** Slash marks. */
    private static final int SLASH = 0xFFD466;
    /** Marks not yet earned. */
    private static final int PENDING = 0x6A6E7A;
    private static final int EMBER = 0xE08A2E;
    private static final int CRIMSON = 0xE65036;

    /**
     * COLUMN is the loop width of the sword grid and SWORD its allocated width; both are 81, so
     * every column buildSword fills is painted.
     */
    private static final int COLUMN = 81;
    private static final int SWORD = 81;
    /**
     * Columns 0..63 are the blade, with the tip at column 0 and the hilt beyond column 63.
     */
    private static final int BLADE = 64;
    /**
     * ROWS is the sprite height; the gauge advances gui.rightHeight by 10, leaving one row of
     * spacing above it.
     */
    private static final int ROWS = 9;

    /** The sword sprite, one char per pixel. */
    private static final char[][] SWORD_ART = buildSword();
    /** 斗 — the seven Dipper stars, as offsets within the gauge row. */
    private static final int[][] DIPPER = { { 74, 2 }, { 77, 7 }, { 61, 7 }, { 57, 3 }, { 41, 3 }, { 27, 2 }, { 7, 6 } };
    /** Vessel edges plus the handle. */
    private static final int[][] DIPPER_LINKS = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 }, { 3, 4 }, { 4, 5 }, { 5, 6 } };

    /** 5x5 committed-mark glyphs. */
    private static final String[] GLYPH_THRUST = { "..#..", ".###.", "..#..", "..#..", "..#.." };
    /**
     * Rows read top to bottom and '#' marks a painted pixel; every glyph is 5x5, which
     * drawSequence's 7-pixel step relies on to leave a 2-pixel gap holding one joint pixel.
     */
    private static final String[] GLYPH_HEAVY = { "..#..", ".###.", "..#..", ".###.", "..#.." };
    private static final String[] GLYPH_SLASH = { "...##", "..#..", ".#...", ".#...", "#...." };

    /**
     * The level the animation state belongs to, compared by identity; when it changes, track
     * clears fades and history so nothing carries over into a new level.
     */
    private static Object trackedLevel;
    /**
     * Clock value of the last processed update; -1 means no frame yet, which makes the first dt
     * zero.
     */
    private static double lastFrame = -1;
    /**
     * Fade amounts in 0..1 eased by approach; each piece draws only while its value is above 0.03.
     */
    private static float bladeShown;
    private static float starsShown;
    private static float sequenceShown;
    /**
     * Smoothed intent shown by the gauge; -1 makes the first sample snap to the real value instead
     * of easing up from zero.
     */
    private static double displayedIntent = -1;
    private static int lastIntent = -1;
    /**
     * Timestamps start at -100 so the effects keyed to them, which last at most 14 units of now,
     * are already expired before the first real event.
     */
    private static double intentGainAt = -100;
    private static boolean lastReady;
    private static double readyAt = -100;
    private static int lastGuardian = -1;
    /**
     * Per-star times of the last light-up and loss, indexed like DIPPER; they drive the 12-unit
     * flash in drawDipper and the 10-unit burst in spentStar.
     */
    private static final double[] STAR_LIT_AT = new double[7];
    private static final double[] STAR_LOST_AT = new double[7];
    private static int lastSequence;
    /**
     * Last mark count that was visible; it keeps the strip's glyphs lit while sequenceShown fades
     * after the live count drops below 2.
     */
    private static int shownSequence;
    private static double sequenceAdvancedAt = -100;
    /**
     * Integer.MIN_VALUE marks no lock seen yet, so the first id read, including -1, counts as a
     * change.
     */
    private static int lastLockId = Integer.MIN_VALUE;
    private static double lockChangedAt = -100;

    private TianshuHud() {
    }

    /**
     * Draws the gauge and dipper on the right-hand hotbar stack. track runs before the early
     * return on mc.f_91066_.f_92062_, mc.f_91074_.m_5833_() or a missing packet, so fades and
     * timestamps keep advancing on frames where nothing is drawn.
     */
    static void renderStatus(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // now is a fractional clock, the value from mc.f_91073_.m_46467_() plus partialTick, so
        // animation phases move smoothly between ticks; every rate and duration in this class is
        // in units of this clock.
        double now = mc.f_91073_.m_46467_() + partialTick;
        ClientTianshuState.Entry sync = ClientTianshuState.local();
        TianshuStatePacket st = sync == null ? null : sync.packet();
        track(mc, st, now);
        if (mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_() || st == null) {
            return;
        }

        // Right-aligns the 81-pixel sprite so it ends 91 pixels right of screen centre; with width
        // 320 that is x = 160 + 91 - 81 = 170.
        int x = width / 2 + 91 - SWORD;
        if (bladeShown > 0.03f) {
            // y is read before rightHeight grows, so the gauge sits at the current stack top and
            // the dipper, if shown, lands 10 pixels higher.
            int y = height - gui.rightHeight;
            gui.rightHeight += 10;
            drawGauge(g, mc, st, x, y, bladeShown, now);
        }
        if (starsShown > 0.03f) {
            int y = height - gui.rightHeight;
            gui.rightHeight += 11;
            // The dipper has seven stars, so the maximum is capped at 7 before drawing.
            drawDipper(g, x, y, starsShown, st.guardianCurrent(), Math.min(7, st.guardianMaximum()), now);
        }
    }

    /**
     * Updates all shared animation state once per frame; both render entry points call it, and a
     * second call in the same frame sees dt of zero and returns before changing anything.
     */
    private static void track(Minecraft mc, TianshuStatePacket st, double now) {
        if (trackedLevel != mc.f_91073_) {
            trackedLevel = mc.f_91073_;
            lastFrame = -1;
            sequenceShown = 0;
            starsShown = bladeShown = 0;
            displayedIntent = -1;
            lastIntent = -1;
            lastReady = false;
            readyAt = -100;
            lastGuardian = -1;
            shownSequence = lastSequence = 0;
            lastLockId = Integer.MIN_VALUE;
        }
        // dt is clamped to 0..2 so a long pause moves fades by at most two units instead of
        // snapping, and a clock that runs backwards counts as no time.
        double dt = lastFrame < 0 ? 0 : Mth.m_14008_(now - lastFrame, 0, 2);
        // Skipping when no time passed keeps repeated calls in one frame from moving timestamps or
        // fades; the first frame after a reset still runs, with dt 0, to seed the last* values.
        if (dt <= 0 && lastFrame >= 0) {
            return;
        }
        lastFrame = now;
        // active checks the item type of the stack from m_21205_(); the gauge also shows during a
        // formation without the sword.
        boolean active = mc.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
        boolean formation = formationActive(st);
        // Blade and stars ease towards full or empty with a 2-unit time constant; see approach.
        bladeShown = approach(bladeShown, active || formation ? 1 : 0, dt, 2);
        starsShown = approach(starsShown, st != null && st.guardianActive() && st.guardianMaximum() > 0 ? 1 : 0, dt, 2);
        int v = intent(mc, st);
        // lastIntent >= 0 skips the first sample, so arriving with stored intent does not flash
        // the crest.
        if (lastIntent >= 0 && v > lastIntent) {
            intentGainAt = now;
        }
        lastIntent = v;
        // Exponential easing with a 1.6-unit constant: with displayed 20, real 80 and dt 1, it
        // moves 60 * (1 - e^-0.625) ≈ 28, to about 48.
        displayedIntent = displayedIntent < 0 ? v : displayedIntent + (v - displayedIntent) * (1 - Math.exp(-dt / 1.6));
        // Ready means live intent covers cost outside a formation; the rising edge stamps readyAt,
        // but only when dt > 0 so the seeding frame after a reset does not fire the launch sweep.
        boolean atThreshold = !formation && v >= cost(mc);
        if (atThreshold && !lastReady && dt > 0) {
            readyAt = now;
        }
        lastReady = atThreshold;

        int guardian = st != null && st.guardianActive() ? st.guardianCurrent() : -1;
        // Both counts must be known, so entering or leaving guardian state (-1) stamps nothing.
        // Stars crossed upwards get a light time and stars crossed downwards a loss time: 2 to 5
        // stamps STAR_LIT_AT[2..4], 5 to 3 stamps STAR_LOST_AT[3..4]; indices stop at 6.
        if (lastGuardian >= 0 && guardian >= 0) {
            for (int i = lastGuardian; i < Math.min(7, guardian); i++) {
                STAR_LIT_AT[i] = now;
            }
            for (int i = guardian; i < Math.min(7, lastGuardian); i++) {
                STAR_LOST_AT[i] = now;
            }
        }
        lastGuardian = guardian;

        // A new committed mark stamps the time the strip advanced.
        int sequence = st == null || formation ? 0 : st.sequenceState();
        if (sequence > lastSequence) {
            sequenceAdvancedAt = now;
        }
        lastSequence = sequence;
        // The strip only shows while the sword is held and at least two marks are committed.
        boolean stripVisible = active && sequence >= 2;
        // shownSequence is only written while visible, so during the fade-out the strip keeps the
        // last visible count.
        if (stripVisible) {
            shownSequence = sequence;
        }
        // The strip eases in faster than it fades out.
        sequenceShown = approach(sequenceShown, stripVisible ? 1 : 0, dt, stripVisible ? 1.2 : 2.4);
    }

    /** The intent gauge, drawn as a pixel-art sword that fills from the hilt towards the tip. */
    private static void drawGauge(GuiGraphics g, Minecraft mc, TianshuStatePacket st, int x, int y, float a, double now) {
        // capacity never returns below 1, so the divisions for fill and costMark cannot divide by
        // zero.
        int max = capacity(mc, st);
        int costValue = cost(mc);
        boolean ready = !formationActive(st) && intent(mc, st) >= costValue;
        // fill uses the smoothed intent while ready uses the live value, so the gauge can turn
        // ready before the fill visibly reaches the cost mark.
        float fill = (float) Mth.m_14008_(displayedIntent / max, 0, 1);
        // Cost mark along the blade; hidden when the cost nearly equals the capacity.
        int costMark = costValue < max * 0.98f ? BLADE - Math.round((float) (BLADE * costValue) / max) : -1;
        // fillEdge is the first lit column as the blade fills from the hilt towards the tip; half
        // fill gives 32. With cost 90 and capacity 100 the cost mark sits at 64 - round(57.6) = 6,
        // beside fillEdge 6.4 at intent 90.
        float fillEdge = BLADE - fill * BLADE;
        float shimmer = 0.5f + 0.5f * Mth.m_14031_((float) now * 0.12f);
        double sinceReady = now - readyAt;
        // Two chase heads: a steady 70-tick patrol while ready, and a decaying sweep fired once as the
        // gauge becomes ready.
        double shimmerHead = ready ? BLADE - (now % 70) / 30.0 * 70.0 : -100;
        // The patrol head moves 70/30 ≈ 2.33 columns per unit from 64, passing the tip near unit
        // 27 of each 70-unit cycle and staying off-blade for the rest; -100 keeps it off-blade
        // when not ready. The launch head runs from 64 to -4 over the first 5 units after readyAt
        // and is NaN outside 0..14.
        double launchHead = sinceReady < 0 || sinceReady >= 14 ? Double.NaN : BLADE - sinceReady / 5.0 * 68.0;
        // fade falls from 1 to 0 over 6 units after an intent gain.
        double fade = 1 - Mth.m_14008_((now - intentGainAt) / 6.0, 0, 1);
        // chaseFade holds 1 for the first 5 units after ready and falls to 0 at 14; it also serves
        // as the point star's flare.
        float chaseFade = sinceReady < 0 ? 0 : 1 - (float) Mth.m_14008_((sinceReady - 5) / 9.0, 0, 1);

        if (ready) {
            drawAura(g, x, y, a, now);
        }
        // Each non-'.' cell of SWORD_ART is one pixel and its letter picks the colour: 'o'
        // outline, 'e', 'f' and 'b' blade layers, 'g' guard, 'j' and 'q' gem cells, 'h' grip,
        // anything else pommel.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMN; col++) {
                char c = SWORD_ART[row][col];
                if (c == '.') {
                    continue;
                }
                float alpha = a;
                int color;
                if (c == 'o') {
                    color = OUTLINE;
                    alpha *= 0.92f;
                } else if (c == 'e' || c == 'f' || c == 'b') {
                    // coverage partly lights the pixel the fill edge cuts: fillEdge 31.6 makes
                    // column 31 40% lit, column 32 fully lit and column 30 dim.
                    float coverage = Mth.m_14036_(col + 1.0f - fillEdge, 0, 1);
                    color = mix(c == 'e' ? EDGE_DIM : c == 'f' ? FULLER_DIM : BODY_DIM, c == 'e' ? EDGE : c == 'f' ? FULLER : BODY, coverage);
                    if (coverage > 0) {
                        // Pixels within 3 columns of the patrol head lighten towards white, up to
                        // 72% at the head.
                        double nearLaunch = 1 - Math.abs(col - shimmerHead) / 3.0;
                        if (nearLaunch > 0) {
                            color = mix(color, 0xFFFFFF, (float) (nearLaunch * 0.72));
                        }
                        // The ready chase: a bright head plus a fading glow on the pixels past it.
                        if (!Double.isNaN(launchHead)) {
                            // front lights every pixel at or behind the head's column, since the
                            // head moves towards lower columns.
                            float front = col >= launchHead ? chaseFade : 0;
                            float chase = Math.max((float) Math.max(0, 1 - Math.abs(col - launchHead) / 2.5), front * 0.65f);
                            color = mix(color, 0xFFFFFF, chase);
                        }
                        // A hot crest at the leading edge flashes when intent rises.
                        if (fade > 0 && col - fillEdge < 1.5f) {
                            // col - fillEdge < 1.5 together with coverage > 0 limits the crest to
                            // the first one or two lit columns.
                            color = mix(color, 0xFFFFFF, (float) fade * 0.8f);
                        }
                    }
                } else if (c == 'g') {
                    // Guard rows 0-1 always use the light shade as a top highlight; while ready
                    // every guard cell does.
                    color = ready || row <= 1 ? GUARD_LIGHT : GUARD;
                } else if (c == 'j') {
                    color = ready ? mix(STAR_GEM, 0xFFFFFF, shimmer * 0.45f) : STAR_GEM_DIM;
                } else if (c == 'h') {
                    // Grip colours alternate by column parity to draw the wrap.
                    color = (col & 1) == 0 ? GRIP_A : GRIP_B;
                } else if (c == 'q') {
                    color = ready ? STAR_GEM : STAR_GEM_DIM;
                } else {
                    color = POMMEL;
                }
                pixel(g, x + col, y + row, color, alpha);
            }
        }
        // The mark is two pixels on rows 0 and 8, which lie outside the blade silhouette in every
        // blade column, so it frames the blade rather than covering it.
        if (costMark >= 0) {
            int markColor = ready ? 0xFFE7A0 : 0x9C8660;
            pixel(g, x + costMark, y, markColor, a * 0.9f);
            pixel(g, x + costMark, y + ROWS - 1, markColor, a * 0.9f);
        }
        if (ready) {
            // The point star sits 3 pixels left of the tip, on the blade's centre row 4.
            drawPointStar(g, x - 3, y + 4, a, now, chaseFade);
        }
        // After the ready flash, a small spark drifts left away from the point star.
        if (sinceReady >= 4 && sinceReady < 14) {
            // From 4 to 14 units after ready the spark fades from full to zero while reach grows
            // from 1 to 7, spreading its two side pixels up and down by half that.
            float t = 1 - (float) ((sinceReady - 4) / 10.0);
            int reach = 1 + (int) Math.round((sinceReady - 4) * 0.6);
            pixel(g, x - 3 - reach, y + 4, 0xFFFFFF, a * t);
            pixel(g, x - 2 - reach, y + 4 - (reach + 1) / 2, AURA, a * t * 0.8f);
            pixel(g, x - 2 - reach, y + 4 + (reach + 1) / 2, AURA, a * t * 0.8f);
        }
    }

    /**
     * Draws a pulsing halo one row outside the blade: band follows the taper in buildSword, so
     * columns 0-1 (blade only on row 4) get rows 3 and 5, columns 2-4 rows 2 and 6, and columns
     * further back rows 1 and 7. The col term in the phase makes the pulse travel along the blade.
     */
    private static void drawAura(GuiGraphics g, int x, int y, float a, double now) {
        for (int col = 0; col < BLADE; col++) {
            int band = col <= 1 ? 3 : col <= 4 ? 2 : 1;
            float alpha = a * (0.14f + 0.26f * (0.55f + 0.45f * Mth.m_14031_((float) now * 0.22f + col * 0.32f)));
            pixel(g, x + col, y + band, AURA, alpha);
            pixel(g, x + col, y + ROWS - 1 - band, AURA, alpha);
        }
    }

    private static void drawPointStar(GuiGraphics g, int cx, int cy, float a, double now, float flare) {
        // glow is capped at 1, so a flare of 1 right after ready holds the star at full brightness
        // whatever its pulse.
        float glow = a * Math.min(1, 0.6f + 0.4f * Mth.m_14031_((float) now * 0.17f) + flare);
        pixel(g, cx, cy, 0xFFFFFF, glow);
        pixel(g, cx - 1, cy, STAR_ARM, glow * 0.9f);
        pixel(g, cx + 1, cy, STAR_ARM, glow * 0.9f);
        pixel(g, cx, cy - 1, STAR_ARM, glow * 0.9f);
        pixel(g, cx, cy + 1, STAR_ARM, glow * 0.9f);
        pixel(g, cx - 2, cy, STAR_HALO, glow * 0.45f);
        pixel(g, cx, cy - 2, STAR_HALO, glow * 0.45f);
        pixel(g, cx, cy + 2, STAR_HALO, glow * 0.45f);
    }

    /**
     * Links are drawn before stars so stars paint over them. lit is the guardian count and maximum
     * the star cap; stars from maximum up to index 6 show as dim locked dots.
     */
    private static void drawDipper(GuiGraphics g, int x, int y, float a, int lit, int maximum, double now) {
        for (int[] link : DIPPER_LINKS) {
            // A link is drawn only when both ends are within the cap, and is lit only when both
            // ends are lit.
            if (link[0] >= maximum || link[1] >= maximum) {
                continue;
            }
            boolean active = link[0] < lit && link[1] < lit;
            line(g, x + DIPPER[link[0]][0], y + DIPPER[link[0]][1], x + DIPPER[link[1]][0], y + DIPPER[link[1]][1],
                    active ? LINK_LIT : LINK_DIM, a * (active ? 0.5f : 0.28f));
        }
        for (int i = 0; i < DIPPER.length; i++) {
            int sx = x + DIPPER[i][0], sy = y + DIPPER[i][1];
            if (i >= maximum) {
                pixel(g, sx, sy, STAR_LOCKED, a * 0.35f);
            } else if (i < lit) {
                float twinkle = 0.82f + 0.18f * Mth.m_14031_((float) now * 0.11f + i * 1.9f);
                // The light-up flash runs 12 units from STAR_LIT_AT; star 0 passes bright, giving
                // it longer horizontal arms.
                float flash = 1 - (float) Mth.m_14008_((now - STAR_LIT_AT[i]) / 12.0, 0, 1);
                litStar(g, sx, sy, i == 0, twinkle, flash, a);
            } else {
                // Unlit stars below the cap are spent; their burst age comes from STAR_LOST_AT.
                spentStar(g, sx, sy, now - STAR_LOST_AT[i], a);
            }
        }
    }

    /** A lit star: drop shadow, twinkling halo and cross arms, plus a white flash right after it lights. */
    private static void litStar(GuiGraphics g, int cx, int cy, boolean bright, float twinkle, float flash, float a) {
        // The drop shadow falls down-right: one pixel on the diagonal plus fainter pixels stepping
        // right and down from it.
        pixel(g, cx + 1, cy + 1, 0x000000, a * 0.35f);
        for (int i = 1; i <= 2; i++) {
            pixel(g, cx + i + 1, cy + 1, 0x000000, a * 0.18f);
            pixel(g, cx + 1, cy + i + 1, 0x000000, a * 0.18f);
        }
        pixel(g, cx - 1, cy - 1, STAR_HALO, a * 0.26f * twinkle);
        pixel(g, cx + 1, cy - 1, STAR_HALO, a * 0.26f * twinkle);
        pixel(g, cx - 1, cy + 1, STAR_HALO, a * 0.26f * twinkle);
        pixel(g, cx + 1, cy + 1, STAR_HALO, a * 0.26f * twinkle);
        // Bright stars extend horizontal arms to 3 pixels, while vertical arms stop at 2 for every
        // star.
        int arms = bright ? 3 : 2;
        for (int reach = 1; reach <= arms; reach++) {
            int color = reach == 1 ? STAR_ARM : STAR_HALO;
            float alpha = a * (reach == 1 ? 0.95f : reach == 2 ? 0.55f * twinkle : 0.28f * twinkle);
            pixel(g, cx - reach, cy, color, alpha);
            pixel(g, cx + reach, cy, color, alpha);
            if (reach <= 2) {
                pixel(g, cx, cy - reach, color, alpha);
                pixel(g, cx, cy + reach, color, alpha);
            }
        }
        pixel(g, cx, cy, STAR_CORE, a);
        // The flash repeats the arm pattern in white at three reaches, losing 28% of its alpha per
        // step outward.
        if (flash > 0) {
            for (int reach = 1; reach <= 3; reach++) {
                float alpha = a * flash * (1 - (reach - 1) * 0.28f);
                pixel(g, cx - reach, cy, 0xFFFFFF, alpha);
                pixel(g, cx + reach, cy, 0xFFFFFF, alpha);
                if (reach <= 2) {
                    pixel(g, cx, cy - reach, 0xFFFFFF, alpha);
                    pixel(g, cx, cy + reach, 0xFFFFFF, alpha);
                }
            }
        }
    }

    /** A spent star: a dim cross, with a brief burst right after it was lost. */
    private static void spentStar(GuiGraphics g, int cx, int cy, double age, float a) {
        pixel(g, cx, cy, STAR_SPENT, a * 0.9f);
        pixel(g, cx - 1, cy, STAR_SPENT_ARM, a * 0.6f);
        pixel(g, cx + 1, cy, STAR_SPENT_ARM, a * 0.6f);
        pixel(g, cx, cy - 1, STAR_SPENT_ARM, a * 0.6f);
        pixel(g, cx, cy + 1, STAR_SPENT_ARM, a * 0.6f);
        // The burst lasts 10 units; a negative age draws nothing beyond the dim cross.
        if (age < 0 || age >= 10) {
            return;
        }
        float fade = 1 - (float) (age / 10.0);
        if (age < 3) {
            pixel(g, cx, cy, 0xFFFFFF, a * fade);
        }
        // reach grows from 1 to 4 over the burst: age 5 gives 1 + round(1.6) = 3, putting the four
        // sparks on diagonals 3 pixels out.
        int reach = 1 + (int) Math.round(age * 0.32);
        pixel(g, cx - reach, cy - reach, 0xFFE2A0, a * fade);
        pixel(g, cx + reach, cy - reach, 0xFFE2A0, a * fade);
        pixel(g, cx - reach, cy + reach, 0xFFE2A0, a * fade * 0.7f);
        pixel(g, cx + reach, cy + reach, 0xFFE2A0, a * fade * 0.7f);
    }

    // ── target reticle ──────────────────────────────────────────────────────────────────────────
    static void renderFocus(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike renderStatus, this returns before track on these checks, so on such frames only
        // renderStatus advances the shared state.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + partialTick;
        ClientTianshuState.Entry sync = ClientTianshuState.local();
        TianshuStatePacket st = sync == null ? null : sync.packet();
        track(mc, st, now);
        if (st == null) {
            return;
        }
        float cx = width / 2f, cy = height / 2f;
        // While a formation runs, the reticle replaces the mark strip.
        if (formationActive(st)) {
            drawFormationFocus(g, mc, sync, cx, cy, now);
            return;
        }
        // The strip is pixel art, so the centre is rounded to whole pixels.
        int shownX = Math.round(cx), shownY = Math.round(cy);
        drawSequence(g, mc, st, shownX, shownY, now);
    }

    /** The committed-mark strip: five pixel glyphs, lit up as marks are earned. */
    private static void drawSequence(GuiGraphics g, Minecraft mc, TianshuStatePacket st, int cx, int cy, double now) {
        // count comes from shownSequence, which lingers during the fade-out, while active is the
        // live count that decides between lit and greyed colours.
        if (sequenceShown <= 0.03f) {
            return;
        }
        int count = shownSequence;
        int active = st.sequenceState();
        // canSpendSlash compares live intent against cost, the same test the gauge uses for ready
        // outside a formation.
        boolean canSpendSlash = intent(mc, st) >= cost(mc);
        float a = sequenceShown;
        // The strip slides up from below while it fades out.
        int rise = active >= 2 ? 0 : Math.round((1 - sequenceShown) * 3);
        for (int i = 0; i < 5; i++) {
            // Glyph order is thrust, slash, thrust, heavy thrust, slash; the two slash slots take
            // the slash tint.
            String[] glyph = i == 3 ? GLYPH_HEAVY : (i == 1 || i == 4 ? GLYPH_SLASH : GLYPH_THRUST);
            int tint = (i == 1 || i == 4) ? SLASH : THRUST;
            // Glyphs step 7 pixels from 16 left of centre, spanning cx-16..cx+16, and sit 11 below
            // centre plus the fade-out drop.
            int x = cx - 16 + i * 7;
            int y = cy + 11 + rise;
            float alpha = a;
            int color;
            if (i < count) {
                // Committed marks keep their tint while live; during the fade they are pulled 60%
                // towards PENDING.
                color = active >= 2 ? tint : mix(tint, PENDING, 0.6f);
                // A just-committed mark flashes white once.
                double since = now - sequenceAdvancedAt;
                // Only the newest mark flashes, fading from white over 6 units after
                // sequenceAdvancedAt.
                if (active >= 2 && i == count - 1 && since < 6) {
                    color = mix(color, 0xFFFFFF, (float) (1 - since / 6));
                }
            } else if (i == count && active >= 2) {
                // The next mark: breathing, tinted by what it is — and dim if it cannot be afforded.
                if (i == 4 && !canSpendSlash) {
                    color = 0xB0603A;
                    alpha *= 0.85f;
                } else {
                    float breath = 0.5f + 0.5f * Mth.m_14031_((float) now * 0.26f);
                    color = mix(PENDING, tint, 0.3f + 0.35f * breath);
                    alpha *= 0.55f + 0.4f * breath;
                }
            } else {
                color = PENDING;
                alpha *= 0.45f;
            }
            glyph(g, glyph, x, y, color, alpha);

            // Joint pixel between marks.
            if (i < 4) {
                // The joint after glyph i lights only once glyph i+1 is committed, and uses glyph
                // i's tint and alpha.
                boolean earned = i + 1 < count && active >= 2;
                pixel(g, x + 6, y + 2, earned ? tint : PENDING, alpha * (earned ? 0.55f : 0.3f));
            }
        }
    }

    /** One committed mark glyph: a dark shadow pass under a bright one, all hard pixels. */
    private static void glyph(GuiGraphics g, String[] mark, int x, int y, int color, float alpha) {
        for (int gy = 0; gy < mark.length; gy++) {
            for (int gx = 0; gx < mark[gy].length(); gx++) {
                if (mark[gy].charAt(gx) == '#') {
                    // The shadow pass runs first, offset one pixel down-right at 40% alpha;
                    // keeping it in its own loop stops shadows from covering the glyph's own
                    // pixels.
                    pixel(g, x + gx + 1, y + gy + 1, 0x000000, alpha * 0.4f);
                }
            }
        }
        for (int gy = 0; gy < mark.length; gy++) {
            for (int gx = 0; gx < mark[gy].length(); gx++) {
                if (mark[gy].charAt(gx) == '#') {
                    pixel(g, x + gx, y + gy, color, alpha);
                }
            }
        }
    }

    /**
     * Draws the formation reticle: an opening flash, then either a rotating guard hexagon or the
     * lock view, which is search ticks with no target or closing arrowheads with an optional
     * switch-progress arc. Each branch ends the Painter before returning.
     */
    private static void drawFormationFocus(GuiGraphics g, Minecraft mc, ClientTianshuState.Entry sync, float cx, float cy, double now) {
        TianshuStatePacket st = sync.packet();
        // age counts from the formation start time stamped in the synced entry.
        double age = now - sync.formationStartedAt();
        Painter p = Painter.begin(g);
        if (age >= 0 && age < 12) {
            float t = (float) (age / 12.0);
            // Over 12 units the ring grows from radius 4 to 20 and thins from 1.8 to 0.4 while
            // fading: at t 0.5 it is radius 4 + 16 * 0.875 = 18, width 1.1, alpha 0.425. The star
            // shrinks from 9 to 3.6.
            p.arc(cx, cy, 4 + 16 * easeOut(t), 0, (float) (Math.PI * 2), 1.4f * (1 - t) + 0.4f, 0xFFE7A0, 0.85f * (1 - t));
            p.star(cx, cy, 9 * (1 - t * 0.6f), 0xFFF4C0, 1 - t);
        }
        // Guard shows as soon as the local input requests it, not only once the packet reports it.
        boolean guarding = st.formationGuarding() || TianshuClientInputHandler.isFormationGuardRequested();
        if (guarding) {
            // The hexagon turns 0.02 radians per unit; each side joins vertices at radius 11, with
            // a spoke from 13 to 16 at each vertex.
            double rotation = now * 0.020;
            for (int i = 0; i < 6; i++) {
                double a0 = rotation + i * (float) (Math.PI * 2) / 6.0, a1 = rotation + (i + 1) * (float) (Math.PI * 2) / 6.0;
                p.line(cx + (float) Math.cos(a0) * 11, cy + (float) Math.sin(a0) * 11, cx + (float) Math.cos(a1) * 11, cy + (float) Math.sin(a1) * 11, 0.9f, 0x9FDFFF, 0.55f);
                p.line(cx + (float) Math.cos(a0) * 13, cy + (float) Math.sin(a0) * 13, cx + (float) Math.cos(a0) * 16, cy + (float) Math.sin(a0) * 16, 0.9f, 0xE8F7FF, 0.45f);
            }
            p.end();
            return;
        }

        int locked = st.targetEntityId();
        int candidate = TianshuClientInputHandler.lockCandidateEntityId();
        boolean switching = TianshuClientInputHandler.isSwitchingFrom(locked);
        boolean inFocusGrace = TianshuClientInputHandler.isInFocusGrace(locked);
        // Lock changes are only noticed on non-guarding frames, so a switch made while guarding
        // starts the closing animation when guarding ends.
        if (locked != lastLockId) {
            lastLockId = locked;
            lockChangedAt = now;
        }
        // No lock: four short ticks at the cardinal directions; a candidate pulls them in from 20
        // to 15 and holds them bright, otherwise they pulse faintly.
        if (locked < 0) {
            float pulse = 0.5f + 0.5f * Mth.m_14031_((float) now * 0.09f);
            int color = candidate >= 0 ? AURA : 0xB9A67A;
            float alpha = candidate >= 0 ? 0.8f : 0.28f + 0.14f * pulse;
            float radius = candidate >= 0 ? 15f : 20f;
            for (int i = 0; i < 4; i++) {
                double wedge = i * (float) (Math.PI / 2);
                float dx = (float) Math.cos(wedge), dy = (float) Math.sin(wedge);
                p.line(cx + dx * radius, cy + dy * radius, cx + dx * (radius + 4), cy + dy * (radius + 4), 1, color, alpha);
            }
            p.end();
            return;
        }

        // locking eases 0 to 1 over 4 units after a lock change, closing the arrowheads from
        // radius 26 to 12: 2 units in, smooth(0.5) = 0.5 gives radius 19.
        float locking = smooth((float) ((now - lockChangedAt) / 4.0));
        float radius = Mth.m_14179_(locking, 26f, 12f);
        int color = 0xFFC444;
        float alpha = 0.92f;
        // During focus grace the arrowheads drift out by up to 4 pixels with the grace progress
        // and pulse in EMBER.
        if (inFocusGrace) {
            radius += 4f * TianshuClientInputHandler.focusGraceProgress((long) now);
            color = EMBER;
            alpha = 0.55f + 0.2f * (0.5f + 0.5f * Mth.m_14031_((float) now * 0.5f));
        }
        // Arrowheads start at 45 degrees and turn 0.035 radians per unit.
        double wedge = now * 0.035 + (float) (Math.PI / 4);
        for (int i = 0; i < 4; i++) {
            double a = wedge + i * (float) (Math.PI / 2);
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            float tip = radius + 6;
            float ax = cx + dx * radius, ay = cy + dy * radius;
            float bx = cx + dx * tip, by = cy + dy * tip;
            // Each arrowhead has its point at radius, facing the centre, and a 4.8-pixel base at
            // radius + 6 built along the perpendicular (-dy, dx); a thin tail runs 3.5 pixels
            // further out.
            p.triangle(ax, ay, bx - dy * 2.4f, by + dx * 2.4f, bx + dy * 2.4f, by - dx * 2.4f, color, alpha);
            p.line(bx, by, cx + dx * (tip + 3.5f), cy + dy * (tip + 3.5f), 0.8f, color, alpha * 0.7f);
        }
        p.arc(cx, cy, 4.5f, 0, (float) (Math.PI * 2), 0.7f, 0xFFE7A0, alpha * 0.6f);
        if (switching) {
            float progress = TianshuClientInputHandler.lockCandidateProgress((long) now);
            p.arc(cx, cy, 23f, 0, (float) (Math.PI * 2), 0.8f, 0xFFE7A0, 0.16f);
            // Screen y points down, so this arc runs clockwise from the top as progress goes from
            // 0 to 1, over a faint full ring.
            p.arc(cx, cy, 23f, -(float) (Math.PI / 2), -(float) (Math.PI / 2) + (float) (Math.PI * 2) * progress, 1.3f, 0xFFE7A0, 0.85f);
        }
        // The triangle batch is drawn here, before drawTargetHealth paints through GuiGraphics.
        p.end();

        // The entity is looked up by the locked id in mc.f_91073_; the bar draws only for a
        // LivingEntity passing m_6084_().
        Entity focused = mc.f_91073_.m_6815_(locked);
        if (focused instanceof LivingEntity living && living.m_6084_()) {
            drawTargetHealth(g, living, Math.round(cx), Math.round(cy) + 24, now);
        }
    }

    private static void drawTargetHealth(GuiGraphics g, LivingEntity e, int cx, int y, double now) {
        int width = 56, x = cx - width / 2;
        // ratio divides m_21223_() by m_21233_() floored at 1, then clamps to 0..1.
        float ratio = Mth.m_14036_(e.m_21223_() / Math.max(1.0f, e.m_21233_()), 0, 1);
        // A dark frame one pixel larger than the 56x2 bar on every side.
        g.m_280509_(x - 1, y - 1, x + width + 1, y + 3, 0xC00B0906);
        int fill = Math.round(width * ratio);
        // Below 5% the colour pulses between crimson and gold, above 30% it is gold, and in
        // between plain crimson.
        int color = ratio < 0.05f ? mix(CRIMSON, 0xFFE7A0, 0.5f + 0.5f * Mth.m_14031_((float) now * 0.35f))
                : ratio > 0.3f ? 0xE1A52F : CRIMSON;
        // The fill is at least 1 pixel wide, so an empty bar still shows a sliver.
        g.m_280509_(x, y, x + Math.max(1, fill), y + 2, 0xFF000000 | color);
        // A tick marks the 5% threshold: round(56 * 0.05) = 3 pixels in, at least 1.
        int mark = x + Math.max(1, Math.round(width * 0.05f));
        g.m_280509_(mark, y - 2, mark + 1, y + 4, 0xE6FFE7A0);
    }

    /**
     * A formation counts only while remaining ticks are positive, so the active flag alone does
     * not keep the reticle up once remainingTicks reaches 0.
     */
    private static boolean formationActive(TianshuStatePacket st) {
        return st != null && st.formationActive() && st.remainingTicks() > 0;
    }

    /**
     * Cost is 90 with attunement 2, otherwise 100.
     */
    private static int cost(Minecraft mc) {
        return TianshuItemData.hasAttunement(mc.f_91074_, 2) ? 90 : 100;
    }

    /**
     * The held sword's own data wins over the packet value; without the sword and without a
     * packet, intent reads 0.
     */
    private static int intent(Minecraft mc, TianshuStatePacket st) {
        ItemStack main = mc.f_91074_.m_21205_();
        if (main.m_41720_() instanceof TianshuEdictSwordItem) {
            return TianshuItemData.intent(main);
        }
        return st == null ? 0 : st.intent();
    }

    /**
     * Same preference as intent; the fallback without a packet is 100, and every path returns at
     * least 1.
     */
    private static int capacity(Minecraft mc, TianshuStatePacket st) {
        ItemStack main = mc.f_91074_.m_21205_();
        if (main.m_41720_() instanceof TianshuEdictSwordItem) {
            return Math.max(1, TianshuItemData.capacity(main));
        }
        return st == null ? 100 : Math.max(1, st.intentCapacity());
    }

    // ── art builder ─────────────────────────────────────────────────────────────────────────────
    private static char[][] buildSword() {
        // First pass marks the silhouette column by column: blade rows narrow from 2..6 to 3..5
        // and then to row 4 at the tip, the guard spans 64..67, the grip 68..76 and the pommel
        // 77..80.
        boolean[][] solid = new boolean[ROWS][SWORD];
        for (int x = 0; x < SWORD; x++) {
            int from, to;
            if (x < BLADE) {
                if (x <= 1) {
                    from = 4;
                    to = 4;
                } else if (x <= 4) {
                    from = 3;
                    to = 5;
                } else {
                    from = 2;
                    to = 6;
                }
            } else if (x == BLADE || x == 67) {
                from = 1;
                to = 7;
            } else if (x <= 66) {
                from = 0;
                to = 8;
            } else if (x <= 76) {
                from = 3;
                to = 5;
            } else if (x == 77 || x == 80) {
                from = 3;
                to = 5;
            } else {
                from = 2;
                to = 6;
            }
            for (int y = from; y <= to; y++) {
                solid[y][x] = true;
            }
        }

        // Second pass: any solid cell on the grid border or beside an empty 4-neighbour becomes
        // outline 'o'. The border tests come first in the || chain, so y-1, y+1, x-1 and x+1 are
        // only read inside the array.
        char[][] art = new char[ROWS][SWORD];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < SWORD; x++) {
                if (!solid[y][x]) {
                    art[y][x] = '.';
                    continue;
                }
                boolean edge = y == 0 || y == ROWS - 1 || x == 0 || x == SWORD - 1
                        || !solid[y - 1][x] || !solid[y + 1][x] || !solid[y][x - 1] || !solid[y][x + 1];
                if (edge) {
                    art[y][x] = 'o';
                } else if (x < BLADE) {
                    // Blade interior: the narrow tip columns up to 4 are all edge; further back
                    // row 3 is edge, row 4 fuller and row 5 body, since rows 2 and 6 are outline.
                    art[y][x] = x <= 4 ? 'e' : y == 3 ? 'e' : y == 4 ? 'f' : 'b';
                } else if (x <= 67) {
                    // The guard's row-4 interior at columns 65-66 is the gem 'j'.
                    art[y][x] = y == 4 && (x == 65 || x == 66) ? 'j' : 'g';
                } else if (x <= 76) {
                    // The grip interior is only row 4, as rows 3 and 5 border empty cells.
                    art[y][x] = 'h';
                } else {
                    // Pommel cells 78-79 on row 4 are the gem 'q'; other interior cells are 'p',
                    // drawn in POMMEL.
                    art[y][x] = y == 4 && (x == 78 || x == 79) ? 'q' : 'p';
                }
            }
        }
        return art;
    }

    /**
     * Integer line between star positions using Bresenham's error term, stepping x, y or both each
     * iteration until it reaches the far end.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color, float alpha) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, x = x0, y = y0;
        while (true) {
            // Leave a gap around both endpoints so links don't touch the stars.
            if (Math.max(Math.abs(x - x0), Math.abs(y - y0)) > 2
                    && Math.max(Math.abs(x - x1), Math.abs(y - y1)) > 2) {
                // Distance is the larger axis distance, so a link needs a span of at least 6
                // pixels on its longer axis to show any pixel.
                pixel(g, x, y, color, alpha);
            }
            if (x == x1 && y == y1) {
                return;
            }
            // Doubling err compares it against both step costs, so a diagonal move can change x
            // and y in one iteration.
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Converts alpha to 0..255 and skips near-invisible pixels: alpha below about 0.0098 rounds to
     * 2 or less. The colour is packed as ARGB with alpha in the top byte.
     */
    private static void pixel(GuiGraphics g, int x, int y, int rgb, float alpha) {
        int a = Mth.m_14045_(Math.round(alpha * 255), 0, 255);
        if (a <= 2) {
            return;
        }
        g.m_280509_(x, y, x + 1, y + 1, (a << 24) | (rgb & 0xFFFFFF));
    }

    /**
     * Blends each 8-bit channel from a to b by t clamped to 0..1; mix(0x000000, 0xFFFFFF, 0.5)
     * gives 0x808080 since 127.5 rounds up.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.m_14036_(t, 0, 1);
        return Math.round(Mth.m_14179_(t, a >> 16 & 255, b >> 16 & 255)) << 16
                | Math.round(Mth.m_14179_(t, a >> 8 & 255, b >> 8 & 255)) << 8
                | Math.round(Mth.m_14179_(t, a & 255, b & 255));
    }

    /**
     * Frame-rate independent easing: each call closes 1 - e^(-dt/seconds) of the gap, so two steps
     * of dt 1 equal one step of dt 2. From 0 towards 1 with seconds 2 and dt 1 the value becomes
     * 0.393.
     */
    private static float approach(float current, float target, double dt, double seconds) {
        return current + (target - current) * (float) (1 - Math.exp(-dt / seconds));
    }

    /**
     * Smoothstep on a clamped input: 0 and 1 map to themselves and 0.25 gives 0.15625.
     */
    private static float smooth(float v) {
        v = Mth.m_14036_(v, 0, 1);
        return v * v * (3 - 2 * v);
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOut(float v) {
        v = 1 - Mth.m_14036_(v, 0, 1);
        return 1 - v * v * v;
    }

    /**
     * Batches coloured triangles into one buffer between begin and end, with blend on and culling
     * off so winding does not matter. Soft edges come from outer vertices at alpha 0.
     */
    private static final class Painter {
        private final Matrix4f matrix;
        private final BufferBuilder buffer;

        private Painter(Matrix4f matrix) {
            // Copies the pose matrix so later changes to the GuiGraphics pose do not move vertices
            // already queued.
            this.matrix = new Matrix4f(matrix);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        /**
         * Opens a batch using the current GuiGraphics pose; every begin needs exactly one end.
         */
        static Painter begin(GuiGraphics graphics) {
            graphics.m_280262_();
            return new Painter(graphics.m_280168_().m_85850_().m_252922_());
        }

        /**
         * Uploads and draws the batch, then re-enables culling and disables blend.
         */
        void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        void arc(float cx, float cy, float radius, double start, double end, float width, int color, float alpha) {
            if (alpha <= 0.005f || end <= start) {
                return;
            }
            // About one segment per 1.5 pixels of arc length, at least 6: a full circle of radius
            // 23 gets ceil(96.3) = 97 segments, radius 4.5 gets 19.
            int segments = Math.max(6, (int) Math.ceil((end - start) * radius / 1.5));
            for (int i = 0; i < segments; i++) {
                double a0 = start + (end - start) * i / segments;
                double a1 = start + (end - start) * (i + 1) / segments;
                line(cx + (float) Math.cos(a0) * radius, cy + (float) Math.sin(a0) * radius,
                        cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius, width, color, alpha);
            }
        }

        /**
         * Draws a segment as a solid core of half-width at least 0.25 plus a 0.7-pixel feather on
         * each side that fades to alpha 0; width 1 gives a core from -0.5 to 0.5 with feathers out
         * to 1.2. Zero-length or nearly invisible lines are skipped.
         */
        void line(float x0, float y0, float x1, float y1, float width, int color, float alpha) {
            float dx = x1 - x0, dy = y1 - y0, length = Mth.m_14116_(dx * dx + dy * dy);
            if (length < 0.001f || alpha <= 0.005f) {
                return;
            }
            // (nx, ny) is the unit normal, so offsets along it widen the segment sideways.
            float nx = -dy / length, ny = dx / length, half = Math.max(0.25f, width / 2), feather = 0.7f;
            float outer = half + feather;
            band(x0, y0, x1, y1, nx * -half, ny * -half, alpha, nx * half, ny * half, alpha, color);
            band(x0, y0, x1, y1, nx * half, ny * half, alpha, nx * outer, ny * outer, 0, color);
            band(x0, y0, x1, y1, nx * -outer, ny * -outer, 0, nx * -half, ny * -half, alpha, color);
        }

        /**
         * Fills the triangle, then softens the two sides meeting at the first vertex with thin
         * lines; the side between vertices 1 and 2 gets no line.
         */
        void triangle(float x0, float y0, float x1, float y1, float x2, float y2, int color, float alpha) {
            tri(x0, y0, alpha, x1, y1, alpha, x2, y2, alpha, color);
            line(x0, y0, x1, y1, 0.4f, color, alpha * 0.8f);
            line(x0, y0, x2, y2, 0.4f, color, alpha * 0.8f);
        }

        /**
         * Four spikes, each a triangle from a tip at alpha 0 to a base across the centre with
         * half-width at least 0.6 or 14% of size, so the arms fade towards their points.
         */
        void star(float cx, float cy, float size, int color, float alpha) {
            if (alpha <= 0.005f) {
                return;
            }
            float width = Math.max(0.6f, size * 0.14f);
            tri(cx - size, cy, 0, cx, cy - width, alpha, cx, cy + width, alpha, color);
            tri(cx + size, cy, 0, cx, cy - width, alpha, cx, cy + width, alpha, color);
            tri(cx, cy - size, 0, cx - width, cy, alpha, cx + width, cy, alpha, color);
            tri(cx, cy + size, 0, cx - width, cy, alpha, cx + width, cy, alpha, color);
        }

        /**
         * A quad between two offset copies of the segment, split into two triangles; sides a and b
         * carry their own alpha so the colour ramps across the band.
         */
        private void band(float x0, float y0, float x1, float y1, float ax, float ay, float aa, float bx, float by, float ba, int color) {
            tri(x0 + ax, y0 + ay, aa, x1 + ax, y1 + ay, aa, x1 + bx, y1 + by, ba, color);
            tri(x0 + ax, y0 + ay, aa, x1 + bx, y1 + by, ba, x0 + bx, y0 + by, ba, color);
        }

        private void tri(float x0, float y0, float a0, float x1, float y1, float a1, float x2, float y2, float a2, int color) {
            vertex(x0, y0, a0, color);
            vertex(x1, y1, a1, color);
            vertex(x2, y2, a2, color);
        }

        /**
         * Colour channels come from the RGB int, alpha is clamped to 0..255, and the copied pose
         * matrix is applied to each vertex.
         */
        private void vertex(float x, float y, float alpha, int color) {
            buffer.m_252986_(matrix, x, y, 0).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, Mth.m_14045_(Math.round(alpha * 255), 0, 255)).m_5752_();
        }
    }
}

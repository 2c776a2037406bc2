/*
 * Draws a client-side stasis bar as a GUI overlay layered above the armour-level row, shown only
 * while the player has at least one stasis armour piece and the max stasis is positive. On each
 * frame, render reads ClientStasisData and compares it with the static values kept from the
 * previous frame to detect shatter, reform and hit events. It eases a displayed value toward the
 * current one, then draws either the live glass row or the broken view with its re-forming timer,
 * plus the hourglass icon. Last, it overlays the time-based fragment bursts and the reform sweep.
 * All animation state lives in static fields that persist between frames.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientStasisData;

import java.util.Locale;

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
 * Stasis glass bar drawn above the armour-point row: a slanted glass pane
 * whose fill eases toward the current stasis value, with hit flashes,
 * shatter and reform effects, and an hourglass icon at its left end.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StasisHudRenderer {

    // --- glass row geometry -------------------------------------------
    private static final int HEIGHT = 11;        // pane height in px
    /**
     * Inner rows sit at y+1 through y+9, between the top lip at row 0 and the bottom rim at row
     * HEIGHT-1.
     */
    private static final int INNER_ROWS = 9;     // fillable rows (1..9)
    /**
     * Total horizontal lean in pixels across the pane height; shift() spreads it over the rows.
     */
    private static final int SLANT = 2;          // outer-edge shear

    // --- palette (rgb; alpha is added by argb) --------------------------
    private static final int EDGE_HI = 0xE3EEF8;     // catching-light rim
    private static final int EDGE = 0x9DB0C8;        // silhouette rim
    private static final int EDGE_LO = 0x46546E;     // shadow rim
    private static final int GLASS_BODY = 0x080C16;  // void glass
    private static final int GOLD = 0xE6CB92;        // armed rim
    // top / middle / bottom gradient stops per tier
    private static final int[][] TIERS = {
            {0xE9FBFF, 0x8ED3EA, 0x3C82AD},   // at or above rejection threshold
            {0xE6EAFF, 0xA2AFEA, 0x4E5EA8},   // 40% and up
            {0xE3D5FF, 0x9E7EDC, 0x4A308C},   // 20% and up
            {0xCDBAEA, 0x6C509F, 0x2A1B4A},   // below 20%
    };
    /**
     * Indexed by tier, so the fuller tiers 0 and 1 show no crack or one crack, and the lowest tier
     * shows five; cracks() has exactly five seeds to match that maximum.
     */
    private static final int[] CRACKS_PER_TIER = {0, 1, 3, 5};

    // --- hourglass pictogram, 7x9 --------------------------------------
    // '#' outline, 'S'/'B' sand rows, 'N' neck.
    private static final String[] HOURGLASS = {
            "#######",
            ".#SSS#.",
            ".#SSS#.",
            "..#S#..",
            "...N...",
            "..#B#..",
            ".#BBB#.",
            ".#BBB#.",
            "#######",
    };

    // --- event clocks (nanos) ------------------------------------------
    private static final int BROKEN_TICKS = 240;
    /**
     * A value of -1 marks the bar as hidden; the next visible frame then snaps to the current
     * value instead of easing in from a stale one.
     */
    private static float displayed = -1f;
    private static float lastCurrent = -1f;
    private static int lastBroken;
    /**
     * Long.MIN_VALUE means the event has never fired, and pulse() returns 0 for it.
     */
    private static long hitAt = Long.MIN_VALUE;
    private static long shatterAt = Long.MIN_VALUE;
    private static long reformAt = Long.MIN_VALUE;
    /**
     * nanoTime of the previous rendered frame, used to measure the easing step.
     */
    private static long lastFrame;

    private StasisHudRenderer() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // The overlay is drawn just after the vanilla armour-level layer, and render then places
        // it above that row through leftHeight.
        event.registerAbove(VanillaGuiOverlay.ARMOR_LEVEL.id(), "stasis_glass", StasisHudRenderer::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Any of these early exits also resets displayed, so a bar that reappears after being
        // hidden starts at the true value.
        if (player == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()
                || !player.m_6084_() || StasisArmorHandler.getStasisArmorCount(player) == 0) {
            displayed = -1f;
            return;
        }
        float max = ClientStasisData.getMaxStasis();
        if (max <= 0) {
            displayed = -1f;
            return;
        }
        // current is bounded to [0, max] by m_14036_ before being compared or drawn, so the fill
        // fraction stays within 0..1 for the tier and marker logic.
        float current = Mth.m_14036_(ClientStasisData.getCurrentStasis(), 0f, max);
        int broken = ClientStasisData.getBrokenTimerTicks();
        long now = System.nanoTime();
        // World game time drives the tick-based animations (facet crawl, neck blink, broken
        // countdown), while nanoTime drives the event pulses.
        long gameTick = mc.f_91073_.m_46467_();

        // first frame baselines
        if (displayed < 0f) {
            // Seeding lastCurrent and lastBroken here keeps the edge detection below from firing a
            // false hit or shatter on the first frame.
            displayed = current;
            lastCurrent = current;
            lastBroken = broken;
            lastFrame = now;
        }

        // edge-detect: broke, reformed, and hit (sudden one-frame drop)
        if (broken > 0 && lastBroken <= 0) {
            // Shatter takes priority: in a frame where the glass breaks, the accompanying stasis
            // drop is not also counted as a hit.
            shatterAt = now;
        } else if (broken <= 0 && lastBroken > 0) {
            reformAt = now;
        } else if (current < lastCurrent - 0.05f && broken <= 0) {
            // A hit is any drop of more than 0.05 since the last frame while the glass is intact.
            // For example, 30 falling to 25 sets hitAt, while a drop from 30 to 29.97 does not.
            hitAt = now;
        }
        lastBroken = broken;
        lastCurrent = current;

        // The frame gap in seconds, bounded by m_14036_ to 0..0.05, so a long stall or alt-tab
        // cannot make the ease jump all the way in one frame.
        float dt = Mth.m_14036_((now - lastFrame) / 1e9f, 0f, 0.05f);
        lastFrame = now;
        float speed = 16f;
        // Frame-rate-independent exponential ease. At dt 0.016 the factor is about
        // 1-exp(-0.256)≈0.23 of the remaining gap; at the 0.05 cap it is about 0.55.
        displayed += (current - displayed) * (1f - (float) Math.exp(-speed * dt));

        // On a 320-px-wide screen, left is 69 and right is 150, so the pane starts at x 78 and is
        // 70 px wide, giving an inner width of 68.
        int left = sw / 2 - 91;
        int right = sw / 2 - 10;
        int y = sh - gui.leftHeight - 2;
        // Raising leftHeight by 12 covers the 11-px pane plus a gap, so left-side elements drawn
        // later stack above this bar.
        gui.leftHeight += 12;

        boolean brokenView = broken > 0;
        float hitAge = pulse(now, hitAt, 240_000_000L);
        // Shake happens only in the first quarter of the 240 ms hit pulse, while age is above
        // 0.75. It alternates between +1 and -1 every 40 ms of nanoTime.
        int shakeX = (hitAge > 0.75f) ? ((now / 40_000_000L & 1L) == 0L ? 1 : -1) : 0;
        // The 7-px hourglass sits at left, and the pane begins 9 px over, leaving a 2-px gap.
        int x = left + 9 + shakeX;               // row starts right of the hourglass
        int width = right - x - 2;

        if (brokenView) {
            // In this view the hourglass fill is remaining/BROKEN_TICKS, so its sand drains as the
            // break timer counts down.
            float remaining = ClientStasisData.brokenTicksRemaining(gameTick, partial);
            drawBroken(g, mc.f_91062_, x, y, width, remaining, gameTick);
            hourglass(g, left, y + 1, remaining / BROKEN_TICKS, true, gameTick, ClientStasisData.isCocoonArmed());
        } else {
            float fill = displayed / max;
            // The tier uses the true current value rather than the eased displayed value, so the
            // colour and crack count change as soon as stasis crosses a threshold.
            int tier = tier(current / max, ClientStasisData.getRejectionThreshold());
            drawGlass(g, mc.f_91062_, x, y, width, fill, current, max, tier, hitAge, ClientStasisData.getReshape(), gameTick, partial, now);
            hourglass(g, left, y + 1, fill, ClientStasisData.getReshape() == 2, gameTick, false);
        }

        // fragment bursts over the row
        fragments(g, x, y, width, now, shatterAt, 16, 700_000_000L, 1f);
        // Hit bursts spread only over the filled part of the row, with a floor of 10% of the width
        // so an almost empty bar still shows them.
        fragments(g, x, y, width, now, hitAt, 5, 420_000_000L, Math.max(0.1f, displayed / max));
        float reformAge = pulse(now, reformAt, 380_000_000L);
        if (reformAge > 0f) {
            // reformAge runs from 1 down to 0, so 1-reformAge moves the sweep from the left edge
            // to the right over 380 ms.
            reformSweep(g, x, y, width, 1f - reformAge);
        }
    }

    // --- live glass row ------------------------------------------------
    private static void drawGlass(GuiGraphics g, Font font, int x, int y, int w,
                                  float fill, float current, float max, int tier,
                                  float pulse, int reshape, long gameTick, float partial, long now) {
        // 1. shard silhouette frame + top catchlight
        shardFrame(g, x, y, w, 1f, false);

        // 2. per-row void-glass body then energy layers
        int innerW = w - 2;
        // With the 68-px inner width and fill 0.5, effective is 34. The void body below is still
        // drawn on every row, even when the fill is zero.
        int effective = Math.round(innerW * Mth.m_14036_(fill, 0f, 1f));
        int[] colors = TIERS[tier];
        for (int row = 0; row < INNER_ROWS; row++) {
            // Each inner row r uses shift(r+1) so it lines up with the frame row drawn at the same
            // y.
            int rx = x + shift(row + 1) + 1;
            g.m_280509_(rx, y + 1 + row, rx + innerW, y + 2 + row, argb(0.92f, GLASS_BODY));
            if (effective <= 0) {
                continue;
            }
            // vertical gradient across the three stops (top -> bottom)
            float t = row / (float) (INNER_ROWS - 1);
            // t is row/8, so row 4 gives exactly 0.5 and lands on the middle stop; the rows above
            // blend the top and middle stops, and the rows below blend the middle and bottom
            // stops.
            int rgb = t < 0.5f ? lerpColor(colors[0], colors[1], t * 2f)
                    : lerpColor(colors[1], colors[2], t * 2f - 1f);
            g.m_280509_(rx, y + 1 + row, rx + effective, y + 2 + row, argb(0.90f, rgb));
        }

        if (effective > 0) {
            facets(g, x, y, effective, gameTick, partial);
            cracks(g, x, y, effective, CRACKS_PER_TIER[tier]);

            // leading edge highlight + reshape marker band
            if (effective < innerW) {
                // The leading-edge column is skipped when the bar is full, because it would
                // overdraw the right wall.
                for (int row = 0; row < INNER_ROWS; row++) {
                    int rx = x + shift(row + 1) + 1 + effective;
                    g.m_280509_(rx - 1, y + 1 + row, rx, y + 2 + row, argb(0.9f, 0xFFFFFF));
                }
            }
            // reshape state 2: pulsing patch just ahead of the fill edge
            if (reshape == 2) {
                // The angle advances by 2π×0.8 per second of nanoTime, which maps into a 0..1
                // flicker that sets the patch alpha between 0.12 and 0.34.
                float flick = 0.5f + 0.5f * Mth.m_14031_(now / 1e9f * 6.2831855f * 0.8f);
                for (int row = 0; row < INNER_ROWS; row++) {
                    int rx = x + shift(row + 1) + 1 + effective;
                    // The patch is 3 px wide but is cut at the inner right wall, so near full fill
                    // it narrows to whatever room is left.
                    g.m_280509_(rx, y + 1 + row, Math.min(rx + 3, x + shift(row + 1) + 1 + innerW), y + 2 + row,
                            argb(0.12f + 0.22f * flick, EDGE_HI));
                }
            }
        }

        // 3. threshold notches + rejection tick
        markers(g, x, y, innerW, ClientStasisData.getRejectionThreshold());

        // 4. crisp hit flash
        if (pulse > 0f) {
            for (int row = 0; row < INNER_ROWS; row++) {
                int rx = x + shift(row + 1) + 1;
                // The flash covers only the filled width, fading with the hit pulse from an alpha
                // of 0.45.
                g.m_280509_(rx, y + 1 + row, rx + effective, y + 2 + row, argb(0.45f * pulse, 0xFFFFFF));
            }
        }

        // 5. reading
        String reading2 = "" + Mth.m_14167_(current);
        String max2 = " / " + Math.round(max);
        // The two lowest tiers use a violet-tinted numeral colour, and the higher tiers use a pale
        // cyan.
        numbers(g, font, x + w / 2 + 1, y, reading2, max2, tier >= 2 ? 0xF1E3FF : 0xF5FBFF);
    }

    // --- broken view ---------------------------------------------------
    private static void drawBroken(GuiGraphics g, Font font, int x, int y, int w, float remaining, long gameTick) {
        // The frame is drawn at 0.55 alpha and dashed, to read as shattered glass.
        shardFrame(g, x, y, w, 0.55f, true);
        int innerW = w - 2;
        for (int row = 0; row < INNER_ROWS; row++) {
            int rx = x + shift(row + 1) + 1;
            g.m_280509_(rx, y + 1 + row, rx + innerW, y + 2 + row, argb(0.85f, 0x0B0F1A));
        }
        // scattered shard specks
        for (int i = 0; i < 9; i++) {
            // Speck positions are fixed by the index through golden-ratio stepping, so they stay
            // in the same places every frame. The offsets i*5%7 spread them over rows y+2 to y+8.
            int cx = x + 3 + (int) ((i * 0.618f % 1f) * (innerW - 4));
            int cy = y + 2 + (i * 5 % 7);
            g.m_280509_(cx + shift(cy - y), cy, cx + shift(cy - y) + (i % 3 == 0 ? 2 : 1), cy + 1,
                    argb(0.35f, i % 2 == 0 ? 0x9E7EDC : EDGE));
        }
        // re-forming progress along the bottom row
        float frac = 1f - Mth.m_14036_(remaining / BROKEN_TICKS, 0f, 1f);
        // frac grows as the timer runs down. For example, 120 of 240 ticks remaining gives 0.5,
        // which is a 34-px bar on a 68-px inner width.
        int fillW = Math.round(innerW * frac);
        // The progress bar fills the last inner row at y+9, using the same shift(9) that drawGlass
        // uses for that row.
        int rx = x + shift(INNER_ROWS) + 1;
        g.m_280509_(rx, y + INNER_ROWS, rx + fillW, y + INNER_ROWS + 1, argb(0.85f, 0xB9A6EE));
        if (fillW > 0) {
            g.m_280509_(rx + fillW - 1, y + INNER_ROWS - 1, rx + fillW, y + INNER_ROWS + 1, argb(0.9f, EDGE_HI));
        }
        // Ticks are divided by 20 and shown with one decimal, so 120 ticks reads "6.0";
        // Locale.ROOT keeps the decimal mark a dot.
        String reading2 = String.format(Locale.ROOT, "%.1f", remaining / 20f);
        numbers(g, font, x + w / 2 + 1, y, reading2, "", 0xC9B9F2);
    }

    // --- shard silhouette frame ----------------------------------------
    private static void shardFrame(GuiGraphics g, int x, int y, int w, float alpha, boolean broken) {
        for (int row = 0; row < HEIGHT; row++) {
            int ry = y + row;
            // Each frame row is offset by shift(row). The top lip starts 2 px right, rows 1–5
            // start 1 px right and rows 6–10 are not shifted, which gives the pane its slant.
            int rx = x + shift(row);
            if (row == 0 || row == HEIGHT - 1) {
                // bright top lip / shadowed bottom rim, dashed when broken
                int rim = row == 0 ? EDGE_HI : EDGE_LO;
                if (!broken) {
                    g.m_280509_(rx, ry, rx + w, ry + 1, argb(alpha, rim));
                } else {
                    // A broken rim is drawn as 6-px dashes every 9 px, and each dash is cut at the
                    // pane width.
                    for (int i = 0; i < w; i += 9) {
                        g.m_280509_(rx + i, ry, rx + Math.min(w, i + 6), ry + 1, argb(alpha, rim));
                    }
                }
                continue;
            }
            // slanted glass sides
            if (!broken || row % 4 != 2) {
                g.m_280509_(rx, ry, rx + 1, ry + 1, argb(alpha, EDGE));
            }
            if (!broken || row % 3 != 1) {
                g.m_280509_(rx + w - 1, ry, rx + w, ry + 1, argb(alpha, EDGE_LO));
            }
        }
        // soft shadow line above the pane
        g.m_280509_(x + shift(0) - 1, y - 1, x + shift(0) + w + 1, y, argb(alpha * 0.18f, 0x000000));
    }

    // --- tiled facet grid + crawling highlight --------------------------
    private static void facets(GuiGraphics g, int x, int y, int eff, long gameTick, float partial) {
        // columns is the ceiling of eff/11; an eff of 34 gives 4 columns, and it never drops below
        // 1, so the modulo below is safe.
        int columns = Math.max(1, (eff + 11 - 1) / 11);
        // The highlighted column moves by one every 20 game ticks and wraps around the filled
        // columns.
        int hot = (int) ((gameTick / 20) % Math.max(1, columns));
        // Within each 20-tick step the highlight starts at full strength and fades to nothing
        // after 8 ticks, with partial smoothing the fade between ticks.
        float crawl = 1f - Mth.m_14036_(((gameTick % 20) + partial) / 8f, 0f, 1f);
        for (int row = 0; row < INNER_ROWS; row++) {
            int rx = x + shift(row + 1) + 1;
            for (int col = 11; col < eff; col += 11) {
                // slanted vertical facet seam
                g.m_280509_(rx + col - (row / 3), y + 1 + row, rx + col - (row / 3) + 1, y + 2 + row, argb(0.30f, 0xFFFFFF));
            }
            if (crawl > 0f) {
                int hotX = hot * 11;
                // The last column is cut at eff, so the highlight never spills past the fill edge.
                int hotW = Math.min(eff, hotX + 11);
                g.m_280509_(rx + hotX, y + 1 + row, rx + hotW, y + 2 + row, argb(0.22f * crawl, 0xFFFFFF));
            }
            if (row == 0) {
                // top sheen
                g.m_280509_(rx, y + 1, rx + eff, y + 2, argb(0.35f, 0xFFFFFF));
            }
        }
    }

    // --- stress cracks ---------------------------------------------------
    private static final int[] CRACK = {0, 1, 1, 0, -1, 0, 1, 2, 1};

    /**
     * Draws up to count jagged dark lines at fixed fractions of the filled width. For example,
     * with eff 34 the first seed of 0.52 puts a crack at x offset 18. A crack is skipped if it
     * would land within 2 px of the left wall or in the last pixel of the fill.
     */
    private static void cracks(GuiGraphics g, int x, int y, int eff, int count) {
        float[] seeds = {0.52f, 0.24f, 0.78f, 0.37f, 0.90f};
        for (int i = 0; i < count; i++) {
            int cx = Math.round(eff * seeds[i]);
            if (cx < 2 || cx >= eff - 1) {
                continue;
            }
            for (int row = 0; row < INNER_ROWS; row++) {
                // Crack i starts 2i steps into the CRACK offsets, so cracks do not wiggle in step
                // with each other.
                int rx = x + shift(row + 1) + 1 + cx + CRACK[(row + i * 2) % CRACK.length];
                g.m_280509_(rx, y + 1 + row, rx + 1, y + 2 + row, argb(0.7f, 0x120A24));
                // A light pixel beside every third row of a crack gives it an edge that catches
                // the light.
                if (row % 3 == 0) {
                    g.m_280509_(rx + 1, y + 1 + row, rx + 2, y + 2 + row, argb(0.55f, 0xFFFFFF));
                }
            }
        }
    }

    // --- threshold notches + rejection tick -----------------------------
    private static void markers(GuiGraphics g, int x, int y, int innerW, float rejectFrac) {
        // With a 68-px inner width, the 20% and 40% notches sit at offsets 14 and 27. The third
        // entry is the configurable rejection threshold, which is drawn darker and given a cyan
        // tick.
        float[] fracs = {0.20f, 0.40f, rejectFrac};
        for (int i = 0; i < fracs.length; i++) {
            int mx = Math.round(innerW * fracs[i]);
            boolean rejection = i == 2;
            // inner-wall notch
            for (int row = 0; row < INNER_ROWS; row++) {
                int rx = x + shift(row + 1) + 1 + mx;
                g.m_280509_(rx, y + 1 + row, rx + 1, y + 2 + row, argb(rejection ? 0.50f : 0.35f, 0x05070E));
            }
            // crest tick on the outer rim
            int tx = x + shift(0) + 1 + mx;
            g.m_280509_(tx, y - 1, tx + 1, y, argb(0.95f, rejection ? 0xBFF3FF : EDGE));
        }
    }

    // --- engraved numerals with shadow ----------------------------------
    private static void numbers(GuiGraphics g, Font font, int cx, int y, String current, String max, int rgb) {
        int wCur = font.m_92895_(current);
        int wMax = font.m_92895_(max);
        // The current and max strings are centred together as one line, and the max string is
        // drawn immediately after the current one.
        int textX = cx - (wCur + wMax) / 2;
        // backing scrim
        int scrimW = wCur + wMax + 14;
        // Four overlapping rectangles, each 3 px narrower on both sides, stack their 0.13 alpha,
        // so the scrim is darkest behind the middle of the text.
        for (int i = 0; i < 4; i++) {
            g.m_280509_(cx - scrimW / 2 + i * 3, y + 2, cx + scrimW / 2 - i * 3, y + 9, argb(0.13f, 0x000000));
        }
        g.m_280056_(font, current, textX, y + 2, argb(1f, rgb), true);
        if (!max.isEmpty()) {
            g.m_280056_(font, max, textX + wCur, y + 2, argb(1f, 0xAAB7CC), true);
        }
    }

    // --- hourglass pictogram ---------------------------------------------
    private static final int[][] UPPER_CELLS = {{3, 3}, {2, 2}, {3, 2}, {4, 2}, {2, 1}, {3, 1}, {4, 1}};
    private static final int[][] LOWER_CELLS = {{2, 7}, {3, 7}, {4, 7}, {2, 6}, {3, 6}, {4, 6}, {3, 5}};

    /**
     * Draws the 7×9 icon in three passes: the outline with dimmed sand slots, the live sand cells,
     * and the neck pixel. The upper and lower reservoirs always share the seven sand cells between
     * them, so sand moves down as fill drops. For example, fill 0.5 gives round(3.5)=4 cells on
     * top and 3 below. When armed is set, the gold palette and a faint halo are used.
     */
    private static void hourglass(GuiGraphics g, int hx, int y, float fill, boolean flicker, long gameTick, boolean armed) {
        int outline = armed ? GOLD : EDGE_HI;
        int sand = armed ? 0xF3DDA6 : 0xBFE9F6;
        // UPPER_CELLS are listed from the neck upward, so a partial reservoir keeps its sand at
        // the bottom, and LOWER_CELLS fill from the base upward.
        int topSand = Math.round(Mth.m_14036_(fill, 0f, 1f) * UPPER_CELLS.length);
        // outline pass
        if (armed) {
            g.m_280509_(hx - 1, y - 1, hx + 8, y + 10, argb(0.18f, GOLD));
        }
        for (int row = 0; row < HOURGLASS.length; row++) {
            String line = HOURGLASS[row];
            for (int col = 0; col < line.length(); col++) {
                char cell = line.charAt(col);
                if (cell == '#') {
                    g.m_280509_(hx + col, y + row, hx + col + 1, y + row + 1, argb(0.95f, outline));
                } else if (cell == 'S' || cell == 'B') {
                    // faded sand slots get overdrawn by the live fill below
                    g.m_280509_(hx + col, y + row, hx + col + 1, y + row + 1, argb(0.50f, GLASS_BODY));
                }
            }
        }
        // live upper reservoir
        for (int i = 0; i < topSand; i++) {
            g.m_280509_(hx + UPPER_CELLS[i][0], y + UPPER_CELLS[i][1], hx + UPPER_CELLS[i][0] + 1, y + UPPER_CELLS[i][1] + 1,
                    argb(0.90f, sand));
        }
        // lower reservoir grows to match
        for (int i = 0; i < LOWER_CELLS.length - topSand; i++) {
            g.m_280509_(hx + LOWER_CELLS[i][0], y + LOWER_CELLS[i][1], hx + LOWER_CELLS[i][0] + 1, y + LOWER_CELLS[i][1] + 1,
                    argb(0.90f, sand));
        }
        // neck marker, blinking when flicker is set
        int headAlpha = (flicker && gameTick / 4 % 2 != 0) ? 0 : 1;
        g.m_280509_(hx + 3, y + 4, hx + 4, y + 5, argb(headAlpha * 0.95f + (headAlpha == 0 ? 0.25f : 0f), sand));
    }

    // --- particle bursts ------------------------------------------------
    private static void fragments(GuiGraphics g, int x, int y, int w, long now, long start, int count, long window, float spanFrac) {
        // age runs from 1 down to 0 over the window, and it also sets each particle's alpha, so
        // the burst fades as it ends.
        float age = pulse(now, start, window);
        if (age <= 0f) {
            return;
        }
        float ease = 1f - age;
        for (int i = 0; i < count; i++) {
            int ox = x + Math.round(((i * 0.618f + 0.13f) % 1f) * w * spanFrac);
            // The horizontal drift per particle is between -11 and +11 px, fixed by the index.
            float dx = ((i * 37) % 11 - 5) * 2.2f;
            float dyBase = -6 - (i % 4) * 3;
            int px = ox + Math.round(dx * ease);
            // The dy term pulls each particle upward first, and the 38·ease² term then pulls it
            // down, which traces an arc. For example, with dyBase -6 the offset is 0 at the start
            // and +16 at the end.
            int py = y + 5 + Math.round(dyBase * ease + 38f * ease * ease);
            int size = i % 3 == 0 ? 2 : 1;
            g.m_280509_(px, py, px + size, py + size, argb(age, i % 2 == 0 ? EDGE_HI : 0xB9A6EE));
        }
    }

    // --- reform: bright sweep across the row ----------------------------
    private static void reformSweep(GuiGraphics g, int x, int y, int w, float ease) {
        // The band centre moves from -4 to w+4, so the band enters and leaves completely off the
        // edges.
        int sweep = Math.round(ease * (w + 8)) - 4;
        for (int row = 0; row < INNER_ROWS; row++) {
            int rx = x + shift(row + 1) + 1;
            for (int i = -4; i <= 4; i++) {
                int cx = sweep + i;
                // Pixels are clipped to the inner width, which is w-2. The falloff gives 1 at the
                // centre and 0.2 at ±4.
                if (cx >= 0 && cx < w - 2) {
                    float falloff = 1f - Math.abs(i) / 5f;
                    g.m_280509_(rx + cx, y + 1 + row, rx + cx + 1, y + 2 + row, argb(0.75f * falloff, 0xFFFFFF));
                }
            }
        }
    }

    /**
     * Horizontal offset for a pane row, using integer division. Row 0 gives 2, rows 1–5 give 1 and
     * rows 6–10 give 0.
     */
    private static int shift(int row) {
        return (HEIGHT - 1 - row) * SLANT / (HEIGHT - 1);
    }

    /**
     * The rejection threshold is checked first. If it is set below 0.40, anything at or above it
     * still counts as tier 0. For example, with a threshold of 0.8: 0.85→0, 0.5→1, 0.3→2 and
     * 0.1→3.
     */
    private static int tier(float frac, float rejectFrac) {
        if (frac >= rejectFrac) return 0;
        if (frac >= 0.40f) return 1;
        if (frac >= 0.20f) return 2;
        return 3;
    }

    /** 1 at event start decaying linearly to 0 over the window, nanos clock. */
    private static float pulse(long now, long start, long window) {
        if (start == Long.MIN_VALUE) return 0f;
        // Elapsed time is taken as a fraction of the window, and anything before the start or past
        // the end gives 0.
        float t = (now - start) / (float) window;
        return (t < 0f || t > 1f) ? 0f : (1f - t);
    }

    private static int lerpColor(int a, int b, float t) {
        // Each 8-bit channel is interpolated separately with m_14179_ and then repacked into
        // 0xRRGGBB.
        int r = Math.round(Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g2 = Math.round(Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int b2 = Math.round(Mth.m_14179_(t, a & 0xFF, b & 0xFF));
        return (r << 16) | (g2 << 8) | b2;
    }

    private static int argb(float alpha, int rgb) {
        // The alpha is scaled to 0..255 and bounded by m_14045_, and any alpha bits in rgb are
        // discarded. For example, argb(0.5f, x) puts 128 in the top byte.
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}

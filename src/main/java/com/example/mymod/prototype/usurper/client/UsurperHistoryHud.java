package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.unsetting.client.ElsurunJudgment;
import com.example.mymod.unsetting.client.UnsettingBossBar;

import java.util.Comparator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD for the Usurper fight: shows his history as a boss bar while he is in fight part 1 or 3, and offers a
 * standalone history bar with tick marks and a turning sun at each end. The Usurper shown is the nearest one
 * to the player that is in a fight.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UsurperHistoryHud {
    private UsurperHistoryHud() {
    }

    private static final int INK = 0x0B0806;
    private static final int TRACK = 0x1C150C;
    private static final int RULE = 0xC9A35A;
    private static final int RULE_DARK = 0x6B532C;
    private static final int IVORY = 0xF4EAD2;
    private static final int MUTED = 0xBFA978;
    private static final int ASH = 0x3A2E22;
    private static final int NOON = 0xFFF6DA;
    private static final int CHIP = 0xFFFDF2;
    private static final int EDGE = 0xFFD27A;

    /** Per-phase fill gradient, dark end first. */
    private static final int[][] FILL = {{0xB9812C, 0xF2C766}, {0xD9B66E, 0xFBEBC2}, {0xE9D9B8, 0xFFFFFF}};

    /** Player tick of the last entity scan; -1 before the first one. */
    private static int lookupAt = -1;
    /**
     * Millisecond clock value of the last render that reached the boss bar; showing() compares
     * against it.
     */
    private static long shownAt;

    /** Whether the bar was drawn within the last 250 ms. */
    public static boolean showing() {
        return Util.m_137550_() - shownAt < 250L;
    }
    /**
     * Cached nearest Usurper in a fight. Between rescans it is dropped as soon as it dies or is in
     * another level.
     */
    private static UsurperEntity king;

    /**
     * The delayed chip: jumps up with the fill, holds for a moment after the fill drops, then drains toward it.
     */
    private static float chip = -1.0F;
    private static float lastLeft = -1.0F;
    private static long chipHoldUntil;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "usurper_history", UsurperHistoryHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;

        final var king = find(minecraft);
        if (king == null) return;
        final int part = king.fightPart();
        if (part != 1 && part != 3) return;

        // hidden while one of the fight's cutscenes or the finale is running
        if (UsurperTurnCamera.filming() || ElsurunJudgment.filming() || UsurperFinale.running()) return;

        // drawn with the shared boss bar
        final float left = Mth.m_14036_(king.history(), 0.0F, 1.0F);
        // phase: 2 in the later fight part, otherwise split at a quarter of the history
        final int phase = part >= 3 ? 2 : left < 0.2499F ? 0 : 1;
        // The larger of the history and its pace. It marks how far the bar is expected to fall,
        // shown as a warning band.
        final float deathless = Mth.m_14036_(Math.max(left, king.historyPace()), 0.0F, 1.0F);
        // Phase spans of the history: phase 0 is 0..0.25, phase 1 is 0.25..0.5, phase 2 is 0.5..1.
        final float l0 = phase == 0 ? 0.0F : phase == 1 ? 0.25F : 0.5F;
        final float l1 = phase == 0 ? 0.25F : phase == 1 ? 0.5F : 1.0F;
        // How much of the current span is gone: 0 at its top, 1 at its bottom. For example,
        // history 0.375 in phase 1 gives 1 - 0.125 / 0.25 = 0.5.
        final float frac = 1.0F - Mth.m_14036_((left - l0) / (l1 - l0), 0.0F, 1.0F);
        final float warn = 1.0F - Mth.m_14036_((deathless - l0) / (l1 - l0), 0.0F, 1.0F);
        final UnsettingBossBar.Style style =
                phase == 0 ? UnsettingBossBar.MAN : phase == 1 ? UnsettingBossBar.CHOSEN : UnsettingBossBar.CALAMITY;
        // Stamped only when the bar is really drawn, so showing() turns false about 250 ms after
        // the bar stops.
        shownAt = Util.m_137550_();
        UnsettingBossBar.draw(graphics, minecraft.f_91062_, king, style,
                Component.m_237115_("hud.fantasyweapons.usurper.title"),
                Component.m_237115_("hud.fantasyweapons.usurper.phase." + phase),
                frac, Math.max(0.0F, frac - warn), 3, phase, false, screenWidth, 6);
    }

    private static UsurperEntity find(Minecraft minecraft) {
        final int tick = minecraft.f_91074_.f_19797_;
        // Runs every frame, so a stale Usurper is never shown while waiting for the next rescan.
        if (king != null && (!king.m_6084_() || king.m_9236_() != minecraft.f_91073_)) king = null;
        // rescan every 10 ticks rather than every frame; also rescan if the tick counter went backwards
        if (lookupAt < 0 || tick - lookupAt >= 10 || tick < lookupAt) {
            lookupAt = tick;
            // Only Usurpers with a fight part above 0 inside the player's box grown by 96 blocks
            // count, and the closest one wins. With none, king becomes null and nothing is drawn.
            king = minecraft.f_91073_.m_6443_(UsurperEntity.class,
                            minecraft.f_91074_.m_20191_().m_82400_(96.0),
                            e -> e.fightPart() > 0)
                    .stream()
                    .min(Comparator.comparingDouble(e -> e.m_20280_(minecraft.f_91074_)))
                    .orElse(null);
        }
        return king;
    }

    /** Draws the history bar: track, fill, chip, tick marks, the two suns, the title and the phase name. */
    public static void draw(GuiGraphics graphics, Font font, float left, int part, boolean noted,
                            int screenWidth, float time) {
        // The width is 46% of the screen, clamped to 200..300 and kept 32 px from each edge. A 480
        // px screen gives 221 px. A 250 px screen gives 200, then 186.
        final int w = Math.min(Mth.m_14045_(Math.round(screenWidth * 0.46F), 200, 300), screenWidth - 64);
        final int x0 = screenWidth / 2 - w / 2;
        final int x1 = x0 + w;
        final int y0 = 6;
        final int y1 = y0 + 12;
        final int y2 = y1 + 6;
        final float xl = x0 + w * left;

        // the chip snaps up with the fill, holds for 450 ms after a drop, then drains toward the fill
        final long now = Util.m_137550_();
        // The chip snaps up on the first call or on any rise above 0.001, so it never lags a
        // rising fill.
        if (chip < 0.0F || left > lastLeft + 0.001F) chip = left;
        // Each new drop restarts the 450 ms hold, so a run of small drops keeps the chip still.
        if (left < lastLeft - 0.0001F) chipHoldUntil = now + 450L;
        // After the hold the chip drains 0.0035 per call and never below the fill. A drop of 0.2
        // drains in about 58 calls.
        if (now > chipHoldUntil) chip = Math.max(left, chip - 0.0035F);
        lastLeft = left;
        // Taking the max keeps the chip's right edge at or past the fill even before the drain
        // catches up.
        final float xc = x0 + w * Math.max(chip, left);

        var painter = HudPainter.begin(graphics, false);
        // the plate behind the title and bar, fading out to both sides
        painter.rectH(x0 - 40, y0 - 3, screenWidth / 2f, y2 + 13, INK, 0.0f, INK, 0.5f);
        painter.rectH(screenWidth / 2f, y0 - 3, x1 + 40, y2 + 13, INK, 0.5f, INK, 0.0f);
        painter.rect(x0 - 2, y1 - 2, x1 + 2, y2 + 2, INK, 0.90f);               // bezel
        painter.rect(x0, y1, x1, y2, TRACK, 1.0f);
        painter.rect(x0 - 2, y1 - 2, x1 + 2, y1 - 1, RULE, 0.95f);
        painter.rect(x0 - 2, y2 + 1, x1 + 2, y2 + 2, RULE_DARK, 0.95f);
        painter.rect(xl, y1, x1, y2, ASH, 0.60f);                               // the emptied track
        // The phase is clamped, so any value outside 0..2 uses the nearest gradient instead of
        // indexing past the table.
        final int[] fill = FILL[Mth.m_14045_(part, 0, 2)];
        // The fill is skipped when it is under half a pixel wide, so an empty bar draws no
        // slivers.
        if (xl > x0 + 0.5f) {                                                    // gradient fill with a light top
            painter.rectH(x0, y1, xl, y2, fill[0], 1.0f, fill[1], 1.0f);         //   edge and a darker bottom edge
            painter.rect(x0, y1, xl, y1 + 1, NOON, 0.85f);
            painter.rect(x0, y2 - 1, xl, y2, fill[0], 0.90f);
        }
        if (xc > xl + 0.5f) painter.rect(xl, y1, xc, y2, CHIP, 0.75f);           // the chip, trailing the fill
        // tick marks across the track, darkened once the fill has dropped to them
        for (float f : new float[]{0.75F, 0.5F}) {
            final float xt = x0 + w * f;
            // A tick darkens once the fill is at or below it. A noted tick the fill sits on,
            // within 0.01, keeps the bright colour because it flares in the additive pass.
            final boolean met = left <= f + 0.001F && !(noted && Math.abs(left - f) < 0.01F);
            painter.rect(xt - 0.5f, y1 - 4, xt + 0.5f, y2 + 4, met ? RULE_DARK : RULE, 1.0f);
            painter.diamond(xt, y1 - 4, 1.6f, met ? RULE_DARK : RULE, 1.0f);
        }
        // a turning sun at each end, spinning in opposite directions
        sun(painter, x0 - 9, (y1 + y2) / 2f, time, 1, false);
        sun(painter, x1 + 9, (y1 + y2) / 2f, time, -1, false);
        painter.end();

        // the additive pass: the fill's front edge glows, and a noted tick flares
        var light = HudPainter.begin(graphics, true);
        if (xl > x0 + 0.5f) {
            // The edge glow pulses by ±0.06 around 0.18 and grows by 0.08 per phase, so it peaks
            // at 0.40 in phase 2.
            final float flare = 0.18f + 0.06f * Mth.m_14031_(time * 3.1f) + 0.08f * part;
            light.ribbon(x0, y1 - 3.0f, xl, y1, 2.0f, EDGE, flare * 0.6f, flare);
            light.glow(xl, (y1 + y2) / 2f, 5.0f, 7.0f, EDGE, 0.50f, 0.0f);
            light.rect(xl - 1.0f, y1, xl, y2, NOON, 0.90f);
        }
        if (noted) {
            for (float f : new float[]{0.75F, 0.5F}) {
                // Uses the same 0.01 window as the darkening test above, so a tick never both
                // darkens and flares.
                if (Math.abs(left - f) > 0.01F) continue;      // only the tick the fill is on flares
                final float xt = x0 + w * f;
                final float flare = 0.55f + 0.35f * Mth.m_14031_(time * 4.0f);
                light.rect(xt - 1.0f, y1 - 5, xt + 1.0f, y2 + 5, NOON, flare);
                light.glow(xt, (y1 + y2) / 2f, 6.0f, 10.0f, EDGE, 0.45f * flare, 0.0f);
                light.diamond(xt, y1 - 4, 2.4f, NOON, flare);
            }
        }
        // The sun glows are drawn in the additive pass, so their spin does not matter here.
        sun(light, x0 - 9, (y1 + y2) / 2f, time, 1, true);
        sun(light, x1 + 9, (y1 + y2) / 2f, time, -1, true);
        light.end();

        // text: the title centred above the bar, the phase name below its left end
        final MutableComponent title = Component.m_237115_("hud.fantasyweapons.usurper.title");
        graphics.m_280614_(font, title, screenWidth / 2 - font.m_92852_(title) / 2, y0, IVORY, true);
        graphics.m_280614_(font, Component.m_237115_("hud.fantasyweapons.usurper.phase." + Mth.m_14045_(part, 0, 2)),
                x0, y2 + 4, MUTED, true);
    }

    /** A small rayed sun turning in the direction of {@code spin}; with {@code flare} only its glow is drawn. */
    private static void sun(HudPainter painter, float cx, float cy, float time, int spin, boolean flare) {
        // A spin of 1 or -1 gives opposite directions at 0.25 radians per unit of time.
        final double a0 = time * 0.25 * spin;
        if (flare) {
            painter.glow(cx, cy, 6.0f, EDGE, 0.35f);
            return;
        }
        painter.circle(cx, cy, 2.6f, 1.0f, RULE, 1.0f);
        painter.disc(cx, cy, 1.4f, NOON, 1.0f);
        for (int i = 0; i < 12; i++) {
            final double a = a0 + Math.PI * 2 * i / 12;
            final float r0 = 3.6f;
            // Every third of the 12 rays is longer, so there are 4 long rays and 8 short ones.
            final float r1 = (i % 3 == 0) ? 6.4f : 5.0f;
            painter.line(cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0,
                    cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1, 0.8f, RULE, 0.95f);
        }
    }
}

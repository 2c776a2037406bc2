/*
 * Replaces the vanilla health, food and armor rows with one animated bar while BaoshiSyncPacket
 * reports the local player as active. replaceSurvivalRows cancels those three vanilla overlays,
 * while renderBody and renderVignette take the arguments a GUI overlay receives and draw the bar
 * and a screen-edge tint. Between frames, renderBody keeps animation state in static fields: the
 * smoothed and trailing fill, the intro and outro clocks, and the hit, heal and armor pulse times.
 * reset() clears that state when the player or the sync state disappears. drawBar builds the bar
 * from the frame, fill, tick, armor, number, crest and terminal helpers, and every color passes
 * through argb.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiHudRenderer {
    /**
     * Bar geometry in GUI pixels. LIFT raises the bar above the stacked rows, and QUARTER is the
     * health at or below which the bar and numbers switch to the ember palette.
     */
    private static final int HEIGHT = 18;
    private static final int MAX_WIDTH = 246;
    private static final int LIFT = 16;
    private static final int ARMOR_PLATES = 10;
    private static final float QUARTER = 27f;

    /**
     * Animation timings in System.nanoTime units. The fill starts at 60% of INTRO_FRAME_NANOS, so
     * a full intro lasts 252 + 650 = 902 ms.
     */
    private static final long INTRO_FRAME_NANOS = 420_000_000L;
    private static final long INTRO_FILL_NANOS = 650_000_000L;
    private static final long OUTRO_NANOS = 520_000_000L;
    private static final long DAMAGE_HOLD_NANOS = 220_000_000L;

    /**
     * Opaque RGB values with no alpha byte; argb adds the alpha at draw time.
     */
    private static final int BODY = 0x05_09_0D;
    private static final int GOLD_HI = 0xE6_CB_92;
    private static final int GOLD = 0xB8_96_5F;
    private static final int GOLD_LO = 0x6E_56_37;
    private static final int CHANNEL_TOP = 0x0D_1C_22;
    private static final int CHANNEL_BOTTOM = 0x06_0D_11;
    private static final int JADE_TOP = 0x7C_C0_B3;
    private static final int JADE_BOTTOM = 0x1E_4D_4E;
    private static final int JADE_HI = 0xC8_EE_E2;
    private static final int EMBER_TOP = 0xDB_91_60;
    private static final int EMBER_BOTTOM = 0x5B_25_20;
    private static final int EMBER_HI = 0xF6_C9_A0;
    private static final int TRAIL = 0xE3_A5_6C;
    private static final int INK = 0xF8_F2_E2;
    private static final int MUTED = 0xAF_A9_99;
    private static final int STEEL_HI = 0xE7_ED_F1;
    private static final int STEEL = 0xA9_B4_BD;
    private static final int STEEL_LO = 0x6E_7A_84;
    private static final int STEEL_EMPTY = 0x28_31_3A;

    /**
     * UUID the animation state belongs to; when it differs from the local player's, renderBody
     * restarts the intro.
     */
    private static UUID owner;
    /**
     * Smoothed fill in health units, which eases toward the target each frame.
     */
    private static float displayed;
    /**
     * Lagging damage trail; renderBody keeps it at or above displayed.
     */
    private static float trailing;
    /**
     * Health seen on the previous frame, used to detect hits and heals; -1 means none yet.
     */
    private static float lastTarget = -1f;
    private static long lastFrameNanos;
    private static long introStart;
    private static long holdUntil;
    /**
     * Long.MIN_VALUE means the pulse never started, and pulse returns 0 for it.
     */
    private static long hitAt = Long.MIN_VALUE;
    private static long healAt = Long.MIN_VALUE;
    /**
     * Start of the collapse animation; -1 means no outro is running.
     */
    private static long outroStart = -1L;
    /**
     * Most recent sync state, kept so a missing state can be told apart from one that just
     * vanished.
     */
    private static BaoshiSyncPacket last;
    /**
     * Armor value from the previous frame; -1 stops the first frame from counting as a change.
     */
    private static int lastArmor = -1;
    private static long armorChangedAt = Long.MIN_VALUE;

    private BaoshiHudRenderer() {
    }

    /**
     * Runs at HIGHEST priority so it cancels before lower-priority listeners see these overlays.
     * After cancelling, it posts the matching Post event itself so Post listeners for those
     * overlays still run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void replaceSurvivalRows(RenderGuiOverlayEvent.Pre event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !BaoshiSyncPacket.clientActive(player.m_20148_())) {
            return;
        }
        NamedGuiOverlay overlay = event.getOverlay();
        if (overlay != VanillaGuiOverlay.PLAYER_HEALTH.type()
                && overlay != VanillaGuiOverlay.FOOD_LEVEL.type()
                && overlay != VanillaGuiOverlay.ARMOR_LEVEL.type()) {
            return;
        }
        event.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(
                event.getWindow(),
                event.getGuiGraphics(),
                event.getPartialTick(),
                event.getOverlay()));
    }

    static void renderVignette(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing without a player or while f_92062_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        BaoshiBodyVisuals.Cue cue = BaoshiBodyVisuals.cue(minecraft.f_91074_.m_20148_());
        if (cue == null) {
            return;
        }
        // Tint windows are counted in ticks. The entry tint shows for entry ages 48 to 61, and
        // partialTick smooths the fade between ticks. For example, entering 7 with partialTick 0
        // gives alpha 0.34 × 0.5 = 0.17.
        int entering = cue.entryAge - 48;
        if (cue.entryAge >= 0 && entering >= 0 && entering < 14) {
            float alpha = 0.34f * (1f - (entering + partialTick) / 14f);
            vignette(graphics, width, height, 0xE9_C9_8C, alpha);
        }
        // The exit tint uses a shorter 10-tick window and a brighter starting alpha of 0.4.
        int leaving = cue.exitAge - 48;
        if (cue.exitAge >= 0 && leaving >= 0 && leaving < 10) {
            float alpha = 0.4f * (1f - (leaving + partialTick) / 10f);
            vignette(graphics, width, height, 0xE4_F3_EC, alpha);
        }
    }

    static void renderBody(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player, the state is dropped so the next player gets a fresh intro.
        if (minecraft.f_91074_ == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        BaoshiSyncPacket state = BaoshiSyncPacket.clientState(minecraft.f_91074_.m_20148_());
        // Animation state below advances even when hud is false, so the bar is already in step
        // when it reappears.
        boolean hud = !minecraft.f_91066_.f_92062_ && gui.shouldDrawSurvivalElements();

        if (state == null) {
            // The first frame without state after a visible bar starts the outro once, and later
            // frames keep that start time.
            if (last != null && outroStart < 0L) {
                outroStart = now;
            }
            // When the outro has run for more than 520 ms, or there was never a bar, everything
            // resets.
            if (last == null || now - outroStart > OUTRO_NANOS) {
                reset();
                return;
            }
            if (!hud) {
                return;
            }
            // For example, 260 ms into the outro gives progress 0.5. The outro is drawn at a fixed
            // height because gui row heights are not consulted here.
            float progress = (now - outroStart) / (float) OUTRO_NANOS;
            drawOutro(graphics, minecraft.f_91062_, width / 2, height - 39 - LIFT,
                    barWidth(width), progress, now);
            return;
        }

        // A state arriving again cancels any running outro.
        outroStart = -1L;
        // Capacity is at least 1 so the fill divisions in drawBar never divide by zero.
        float capacity = Math.max(1f, state.maximum());
        boolean departing = state.phase() == BaoshiBodyState.Phase.COLLAPSING.ordinal()
                || state.phase() == BaoshiBodyState.Phase.RETURNING.ordinal();
        // COLLAPSING and RETURNING phases show an empty bar whatever health the state reports.
        float health = departing ? 0f : Mth.m_14036_(state.health(), 0f, capacity);
        // Runs on the first frame after a reset or a player change. If the player is not entering,
        // introStart is placed 1070 ms in the past, so frame and filling are already 1 and no
        // intro plays.
        if (!minecraft.f_91074_.m_20148_().equals(owner)) {
            owner = minecraft.f_91074_.m_20148_();
            boolean entering = state.phase() == BaoshiBodyState.Phase.ENTERING.ordinal();
            BaoshiBodyVisuals.Cue cue = BaoshiBodyVisuals.cue(owner);
            // Delay the intro until the entry cue's remaining ticks (50 ms each) have passed
            long delay = cue != null && cue.entryAge >= 0 ? Math.max(0,
                    48 - cue.entryAge) * 50_000_000L : 0L;
            introStart = entering ? now + delay : now - INTRO_FILL_NANOS - INTRO_FRAME_NANOS;
            displayed = trailing = entering ? 0f : health;
            lastTarget = health;
            holdUntil = now;
            lastFrameNanos = now;
        }
        // The delta passed through Mth.m_14036_ is capped at 0.05 s, so a long gap between frames
        // moves the smoothing at most one 50 ms step.
        last = state;
        float delta = Mth.m_14036_((now - lastFrameNanos) / 1_000_000_000f, 0f, 0.05f);
        lastFrameNanos = now;
        // A drop of more than 0.01 marks a hit and holds the trail for 220 ms. A rise marks a heal
        // only once the intro has run for more than 650 ms, so the intro's own fill does not flash
        // as healing.
        if (lastTarget >= 0f && health < lastTarget - 0.01f) {
            hitAt = now;
            holdUntil = now + DAMAGE_HOLD_NANOS;
        } else if (lastTarget >= 0f && health > lastTarget + 0.01f
                && now - introStart > INTRO_FILL_NANOS) {
            healAt = now;
        }
        lastTarget = health;

        float frame = Mth.m_14036_((now - introStart) / (float) INTRO_FRAME_NANOS, 0f, 1f);
        float filling = easeOutCubic(Mth.m_14036_(
                (now - introStart - INTRO_FRAME_NANOS * 0.6f) / (float) INTRO_FILL_NANOS,
                0f, 1f));
        // During the intro the target is capped by capacity × filling, so the bar grows from empty
        // to the real health.
        float target = Math.min(health, capacity * filling);
        float mainRate = 14f;
        // Frame-rate independent exponential easing. At the 0.05 s cap, 1 − e^−0.7 ≈ 0.50, so
        // about half the gap closes per step.
        displayed += (target - displayed) * (1f - (float) Math.exp(-mainRate * delta));
        // When rising, the trail snaps to the fill. When falling, it stays put until holdUntil and
        // then eases down at rate 3.2, which covers about 15% of the gap per 50 ms step.
        if (target > trailing) {
            trailing = displayed;
        } else if (now >= holdUntil) {
            float passRate = 3.2f;
            trailing += (displayed - trailing) * (1f - (float) Math.exp(-passRate * delta));
        }
        displayed = Mth.m_14036_(displayed, 0f, capacity);
        trailing = Mth.m_14036_(Math.max(displayed, trailing), 0f, capacity);
        if (!hud) {
            return;
        }

        // The bar sits above whichever side's stacked rows are taller.
        int y = height - Math.max(gui.leftHeight, gui.rightHeight) - LIFT;
        int left = width / 2;
        int innerWidth = barWidth(width);
        float impact = pulse(now, hitAt, 260_000_000L);
        float credit = pulse(now, healAt, 420_000_000L);
        // impact stays above 0.72 while progress is below about 0.53, which is the first ~138 ms
        // of a hit. During that time the bar jitters by ±1 px, flipping every 40 ms.
        int shake = impact > 0.72f ? ((now / 40_000_000L) & 1L) == 0L ? 1 : -1 : 0;
        int armor = minecraft.f_91074_.m_21230_();
        // An armor change starts the 500 ms sweep in armorPlates; the first frame only records the
        // value.
        if (lastArmor >= 0 && armor != lastArmor) {
            armorChangedAt = now;
        }
        lastArmor = armor;
        // easeOutBack overshoots to about 1.07 before settling at 1. drawBar lets frame go up to
        // 1.08, but the clip width is still limited to half the bar.
        drawBar(graphics, minecraft.f_91062_, left + shake, y, innerWidth, easeOutBack(frame),
                capacity, health, minecraft.f_91074_.m_6103_(), armor,
                departing, impact, credit, now);

        // Both row heights are raised past the bar, so overlays drawn afterwards stack above it
        // rather than under it.
        int row = height - y + 11;
        gui.leftHeight = Math.max(gui.leftHeight, row);
        gui.rightHeight = Math.max(gui.rightHeight, row);
    }

    private static void drawBar(GuiGraphics graphics, Font font, int left, int top, int width,
                                float frame, float capacity, float health, float absorption,
                                int armor, boolean departing, float impact, float credit,
                                long now) {
        // Critical is judged on the smoothed fill, not on the raw health.
        boolean critical = departing || displayed <= QUARTER + 0.01f;
        int start = left - width / 2;
        int end = start + width;
        // The visible half-width grows from the centre with frame and never drops below 8 px.
        // Everything drawn before m_280618_ is given these bounds.
        int visibleWidth = Math.max(8, Math.round(width / 2f * Mth.m_14036_(frame, 0f, 1.08f)));
        float opacity = Mth.m_14036_(frame * 1.6f, 0f, 1f);
        int clipLeft = left - Math.min(visibleWidth, width / 2);
        int clipRight = left + Math.min(visibleWidth, width / 2);
        graphics.m_280588_(clipLeft, top - LIFT + 10, clipRight, top + HEIGHT + 3);

        frame(graphics, start, end, top, width, opacity, critical);
        int innerLeft = start + 3;
        int innerWidth = width - 6;
        // Pixel widths of the fill and trail. For example, width 246 gives innerWidth 240, and
        // displayed 30 of capacity 40 fills 180 px.
        int fill = Math.round(innerWidth * displayed / capacity);
        int trail = Math.round(innerWidth * trailing / capacity);

        graphics.m_280024_(innerLeft, top + 3, innerLeft + innerWidth, top + 12,
                argb(opacity, CHANNEL_TOP), argb(opacity, CHANNEL_BOTTOM));
        // The trail shows only the part lost since the hold, lying between the fill and the trail
        // edge.
        if (trail > fill) {
            graphics.m_280509_(innerLeft + fill, top + 3, innerLeft + trail, top + 12,
                    argb(opacity * 0.78f, TRAIL));
            graphics.m_280509_(innerLeft + fill, top + 3, innerLeft + trail, top + 4,
                    argb(opacity * 0.8f, 0xFF_E2_C0));
        }
        if (fill > 0) {
            int colorTop = argb(opacity, critical ? EMBER_TOP : JADE_TOP);
            int colorBottom = argb(opacity, critical ? EMBER_BOTTOM : JADE_BOTTOM);
            graphics.m_280024_(innerLeft, top + 3, innerLeft + fill, top + 12,
                    colorTop, colorBottom);
            graphics.m_280509_(innerLeft, top + 3, innerLeft + fill, top + 4,
                    argb(opacity * 0.85f, critical ? EMBER_HI : JADE_HI));
            graphics.m_280509_(innerLeft, top + 4, innerLeft + fill, top + 5,
                    argb(opacity * 0.18f, 0xFF_FF_FF));
            graphics.m_280509_(innerLeft, top + 11, innerLeft + fill, top + 12,
                    argb(opacity * 0.55f, 0x00_00_00));
            sheen(graphics, innerLeft, fill, top, opacity * (critical ? 0.6f : 1f), now);
            if (critical) {
                cracks(graphics, innerLeft, fill, top, opacity);
            }
            // A bright edge marks the fill's leading pixel unless the bar is full.
            if (fill < innerWidth) {
                graphics.m_280509_(innerLeft + fill - 1, top + 3, innerLeft + fill, top + 12,
                        argb(opacity * 0.95f, 0xF4_FF_F9));
                graphics.m_280509_(innerLeft + fill, top + 3, innerLeft + fill + 1, top + 12,
                        argb(opacity * 0.3f, 0xF4_FF_F9));
            }
        }

        if (credit > 0f) {
            graphics.m_280509_(innerLeft, top + 3, innerLeft + fill, top + 12,
                    argb(opacity * 0.35f * credit, JADE_HI));
        }

        // Eleven dividers split the channel into twelfths. Every third divider (3, 6 and 9) runs
        // full height and also notches the gold frame; the others are short marks at the bottom.
        // With innerWidth 240, divider 3 sits 60 px in.
        for (int i = 1; i < 12; i++) {
            int x = innerLeft + Math.round(innerWidth * i / 12f);
            if (i % 3 == 0) {
                graphics.m_280509_(x, top + 3, x + 1, top + 12, argb(opacity * 0.55f, 0x00_00_00));
                graphics.m_280509_(x, top - 1, x + 1, top + 1, argb(opacity, GOLD));
                graphics.m_280509_(x, top + HEIGHT - 1, x + 1, top + HEIGHT + 1,
                        argb(opacity, GOLD_LO));
            } else {
                graphics.m_280509_(x, top + 9, x + 1, top + 12, argb(opacity * 0.4f, 0x00_00_00));
            }
        }

        // The plates, numbers and crest fade in at later points of frame; the crest appears only
        // after frame passes 2/3.
        armorPlates(graphics, innerLeft, innerWidth, top + 13, armor,
                opacity * Mth.m_14036_(frame * 2f - 0.8f, 0f, 1f), now);
        numbers(graphics, font, left, top, health, capacity, absorption, departing,
                opacity * Mth.m_14036_(frame * 2f - 1f, 0f, 1f));
        graphics.m_280618_();
        crest(graphics, left, top, opacity * Mth.m_14036_(frame * 3f - 2f, 0f, 1f), critical);
        // The terminals sit just outside the clip edges, so they ride outward as the bar opens.
        terminal(graphics, clipLeft - 1, top + 8, -1, opacity, critical || fill <= 0);
        terminal(graphics, clipRight, top + 8, 1, opacity, critical || fill <= 0);
        if (impact > 0f) {
            outline(graphics, start - 1, top - 1, width + 2, HEIGHT + 2,
                    argb(impact * 0.85f, 0xFF_E6_C8));
        }
        if (credit > 0f) {
            outline(graphics, start - 1, top - 1, width + 2, HEIGHT + 2,
                    argb(credit * 0.7f, JADE_HI));
        }
    }

    private static void armorPlates(GuiGraphics graphics, int x, int width, int y, int armor,
                                    float alpha, long now) {
        if (alpha <= 0.02f) {
            return;
        }
        // usable adds 2 so that, after each plate's 2 px gap, the last plate ends exactly at x +
        // width. With width 240, plate 0 spans 0 to 22 and plate 9 spans 218 to 240.
        float changed = pulse(now, armorChangedAt, 500_000_000L);
        int usable = width + 2;
        for (int i = 0; i < ARMOR_PLATES; i++) {
            int left = x + Math.round(i * usable / (float) ARMOR_PLATES);
            int right = x + Math.round((i + 1) * usable / (float) ARMOR_PLATES) - 2;
            // Each plate covers two armor points. For example, armor 7 fills plates 0 to 2,
            // half-fills plate 3 and leaves the rest empty.
            int whole = Mth.m_14045_(armor - i * 2, 0, 2);
            // Armor points above 20 gild the plates on a second pass
            int half = Mth.m_14045_(armor - 20 - i * 2, 0, 2);
            graphics.m_280509_(left, y, right, y + 1, argb(alpha * 0.9f, STEEL_EMPTY));
            graphics.m_280509_(left, y + 1, right, y + 2, argb(alpha * 0.9f, 0x1A_20_27));
            if (whole != 0) {
                int split = whole == 2 ? right : left + (right - left) / 2;
                graphics.m_280509_(left, y, split, y + 1, argb(alpha, half > 0 ? GOLD_HI : STEEL_HI));
                graphics.m_280509_(left, y + 1, split, y + 2, argb(alpha, half > 0 ? GOLD : STEEL_LO));
                graphics.m_280509_(left, y, left + 1, y + 2, argb(alpha, 0xFF_FF_FF));
                if (split > left + 2) {
                    graphics.m_280509_(split - 1, y, split, y + 2,
                            argb(alpha, half > 0 ? GOLD_LO : STEEL));
                }
                // With one gilded point, the right half from middle to split is repainted steel.
                // For example, armor 23 gives plate 1 a gold left half and a steel right half.
                if (half == 1) {
                    int middle = left + (right - left) / 2;
                    graphics.m_280509_(middle, y, split, y + 1, argb(alpha, STEEL_HI));
                    graphics.m_280509_(middle, y + 1, split, y + 2, argb(alpha, STEEL_LO));
                }
            }
        }
        if (changed > 0f) {
            // Because changed is 1 − p², the sweep starts at x and accelerates rightward to x +
            // width. Its strength falls off over 6 px on each side.
            int sweep = x + Math.round((1f - changed) * width);
            for (int offset = -6; offset <= 6; offset++) {
                int pos = sweep + offset;
                if (pos < x || pos >= x + width) {
                    continue;
                }
                float strength = changed * 0.5f * (1f - Math.abs(offset) / 7f);
                graphics.m_280509_(pos, y, pos + 1, y + 2, argb(alpha * strength, 0xFF_FF_FF));
            }
        }
    }

    /**
     * Draws a drop shadow offset by 1 px, the dark body, and gold bevels that turn to duller tones
     * when danger is set. The centre highlights span 2/5 and 1/5 of the width.
     */
    private static void frame(GuiGraphics graphics, int start, int end, int top, int width,
                              float alpha, boolean danger) {
        graphics.m_280509_(start - 1, top + 1, end + 1, top + HEIGHT + 1,
                argb(alpha * 0.4f, 0x00_00_00));
        graphics.m_280509_(start, top, end, top + HEIGHT, argb(alpha * 0.95f, BODY));
        int light = danger ? 0xC9_9A_74 : GOLD_HI;
        int dark = danger ? 0x9A_72_50 : GOLD;
        graphics.m_280509_(start + 1, top + 1, end - 1, top + 2, argb(alpha, light));
        graphics.m_280509_(start + 1, top + HEIGHT - 2, end - 1, top + HEIGHT - 1,
                argb(alpha, GOLD_LO));
        graphics.m_280509_(start + 1, top + 2, start + 2, top + HEIGHT - 2, argb(alpha, dark));
        graphics.m_280509_(end - 2, top + 2, end - 1, top + HEIGHT - 2, argb(alpha, dark));
        int center = (start + end) / 2;
        graphics.m_280509_(center - width / 5, top + 1, center + width / 5, top + 2,
                argb(alpha * 0.55f, 0xFF_F1_CF));
        graphics.m_280509_(center - width / 10, top + 1, center + width / 10, top + 2,
                argb(alpha * 0.45f, 0xFF_FF_FF));
    }

    private static void sheen(GuiGraphics graphics, int left, int width, int top, float alpha,
                              long now) {
        float period = 3.6f;
        // Over each 3.6 s cycle, the band's centre travels from 30 px before the fill to 30 px
        // past it, so it enters and leaves fully. Pixels outside the fill are skipped.
        float phase = now / 1_000_000_000f % period;
        int x = left + Math.round(phase / period * (width + 60)) - 30;
        for (int offset = -12; offset <= 12; offset++) {
            int pos = x + offset;
            if (pos < left || pos >= left + width) {
                continue;
            }
            float lit = alpha * (0.16f * (1f - Math.abs(offset) / 12.5f));
            graphics.m_280509_(pos, top + 4, pos + 1, top + 11, argb(lit, 0xFF_FF_FF));
        }
    }

    private static void cracks(GuiGraphics graphics, int left, int width, int top, float alpha) {
        float[] origins = {0.17f, 0.43f, 0.68f, 0.9f};
        for (int seam = 0; seam < origins.length; seam++) {
            // Four seams at fixed fractions of the fill. A seam is skipped if it would fall on the
            // fill's last pixel or beyond.
            int x = left + Math.round(width * origins[seam]);
            if (x >= left + width - 1) {
                continue;
            }
            for (int step = 0; step < 9; step++) {
                // Each seam reads CRACK from a different offset (seam × 3), so the jagged paths
                // differ. Steps 1, 4 and 7 add an ember glint beside the seam.
                int side = CRACK[(step + seam * 3) % CRACK.length];
                graphics.m_280509_(x + side, top + 3 + step, x + side + 1, top + 4 + step,
                        argb(alpha * 0.75f, 0x2A_0C_07));
                if (step % 3 == 1) {
                    graphics.m_280509_(x + side + 1, top + 3 + step, x + side + 2, top + 4 + step,
                            argb(alpha * 0.45f, EMBER_HI));
                }
            }
        }
    }

    private static void numbers(GuiGraphics graphics, Font font, int center, int top, float health,
                                float capacity, float absorption, boolean departing, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        String current = String.valueOf(departing ? 0 : Mth.m_14167_(health));
        String maximum = " / " + Math.round(capacity);
        String gain = absorption >= 0.5f ? "  +" + Math.round(absorption) : "";
        int currentWidth = font.m_92895_(current);
        int maximumWidth = font.m_92895_(maximum);
        int gainWidth = font.m_92895_(gain);
        int total = currentWidth + maximumWidth + gainWidth;
        // Only the current and maximum texts are centred, and the absorption gain hangs off to the
        // right. Six stacked rectangles, each 3 px narrower per side at 10% alpha, build a
        // backdrop that darkens toward the middle.
        int x = center - (currentWidth + maximumWidth) / 2;
        int backdrop = total + 22;
        for (int i = 0; i < 6; i++) {
            graphics.m_280509_(center - backdrop / 2 + i * 3, top + 3,
                    center + backdrop / 2 - i * 3 + gainWidth, top + 12, argb(alpha * 0.1f, 0));
        }
        // This uses raw health, unlike the bar's critical check, so the numbers and the bar colour
        // can switch at different moments.
        boolean low = departing || health <= QUARTER;
        graphics.m_280056_(font, current, x, top + 4,
                argb(alpha, low ? 0xFF_D6_B5 : INK), true);
        graphics.m_280056_(font, maximum, x + currentWidth, top + 4,
                argb(alpha, MUTED), true);
        if (!gain.isEmpty()) {
            graphics.m_280056_(font, gain, x + currentWidth + maximumWidth, top + 4,
                    argb(alpha, 0xEF_D4_97), true);
        }
    }

    /**
     * A diamond of nested arms 5, 4, 2 and 1, with gold wings, drawn 1 px above the bar's top
     * edge.
     */
    private static void crest(GuiGraphics graphics, int x, int y, float alpha, boolean danger) {
        if (alpha <= 0.02f) {
            return;
        }
        graphics.m_280509_(x - 15, y - 1, x - 4, y, argb(alpha, GOLD));
        graphics.m_280509_(x + 5, y - 1, x + 16, y, argb(alpha, GOLD));
        graphics.m_280509_(x - 9, y - 2, x - 4, y - 1, argb(alpha * 0.8f, GOLD_HI));
        graphics.m_280509_(x + 5, y - 2, x + 10, y - 1, argb(alpha * 0.8f, GOLD_HI));
        diamond(graphics, x, y - 1, 5, argb(alpha, BODY));
        diamond(graphics, x, y - 1, 4, argb(alpha, danger ? 0x9A_72_50 : GOLD_HI));
        diamond(graphics, x, y - 1, 2, argb(alpha, danger ? 0x7A_30_24 : 0x2C_64_61));
        diamond(graphics, x, y - 1, 1, argb(alpha, danger ? EMBER_HI : JADE_HI));
    }

    private static void terminal(GuiGraphics graphics, int x, int y, int direction, float alpha,
                                 boolean danger) {
        // direction −1 puts the dashes on the left of the cap, and any other value puts them on
        // the right.
        int start = direction < 0 ? x - 14 : x + 6;
        graphics.m_280509_(start, y, start + 9, y + 1, argb(alpha * 0.85f, GOLD));
        int remote = direction < 0 ? x - 21 : x + 15;
        graphics.m_280509_(remote, y, remote + 7, y + 1, argb(alpha * 0.35f, GOLD));
        diamond(graphics, x, y, 5, argb(alpha, BODY));
        diamond(graphics, x, y, 4, argb(alpha, GOLD));
        diamond(graphics, x, y, 3, argb(alpha, GOLD_LO));
        diamond(graphics, x, y, 1, argb(alpha, danger ? 0x6B_3A_2A : JADE_HI));
    }

    private static void drawOutro(GuiGraphics graphics, Font font, int left, int y, int width,
                                  float progress, long now) {
        float dissolve = 1f - easeOutCubic(progress);
        // The frame closes toward the centre with easeInCubic while dissolve fades with
        // easeOutCubic. Below 5 px of half-width, only the particles and crest remain.
        int visible = Math.round(width / 2f * (1f - easeInCubic(progress)));
        if (visible > 4) {
            graphics.m_280588_(left - visible, y - LIFT + 10,
                    left + visible, y + HEIGHT + 3);
            frame(graphics, left - width / 2, left - width / 2 + width, y, width, dissolve, true);
            graphics.m_280024_(left - width / 2 + 3, y + 3, left + width / 2 - 3, y + 12,
                    argb(dissolve, CHANNEL_TOP), argb(dissolve, CHANNEL_BOTTOM));
            graphics.m_280618_();
            terminal(graphics, left - visible - 1, y + 8, -1, dissolve, true);
            terminal(graphics, left + visible, y + 8, 1, dissolve, true);
        }

        for (int i = 0; i < 18; i++) {
            // The fractional part of i × 0.618 scatters the 18 particles across the width; for
            // example, i = 1, 2 and 3 land at 0.618, 0.236 and 0.854. Each particle rises 10 to 30
            // px by the end.
            int x = left - width / 2 + Math.round(i * 0.618f % 1f * width);
            int rise = Math.round(progress * (10 + (i % 5) * 5));
            int height = i % 3 == 0 ? 2 : 1;
            graphics.m_280509_(x, y + 8 - rise, x + height, y + 8 - rise + height,
                    argb(dissolve * 0.9f, i % 2 == 0 ? GOLD_HI : JADE_HI));
        }
        crest(graphics, left, y, dissolve, true);
    }

    private static void vignette(GuiGraphics graphics, int width, int height, int color,
                                 float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // For example, height 480 gives a 68 px band, 5 px side stripes and about 60 px of side
        // tint at half strength.
        int band = Math.max(24, height / 7);
        graphics.m_280024_(0, 0, width, band, argb(alpha, color), argb(0f, color));
        graphics.m_280024_(0, height - band, width, height, argb(0f, color), argb(alpha, color));
        int median = 12;
        int side = Math.max(2, band / median);
        for (int i = 0; i < median; i++) {
            float falloff = alpha * (1f - i / (float) median);
            graphics.m_280509_(i * side, 0, (i + 1) * side, height, argb(falloff * 0.5f, color));
            graphics.m_280509_(width - (i + 1) * side, 0, width - i * side, height,
                    argb(falloff * 0.5f, color));
        }
    }

    /**
     * Draws one row per offset from −arm to arm, narrowing by 1 px per row, which makes a (2·arm +
     * 1)-pixel diamond centred on x, y.
     */
    private static void diamond(GuiGraphics graphics, int x, int y, int arm, int color) {
        for (int row = -arm; row <= arm; row++) {
            int half = arm - Math.abs(row);
            graphics.m_280509_(x - half, y + row, x + half + 1, y + row + 1, color);
        }
    }

    private static void outline(GuiGraphics graphics, int x, int y, int width, int height,
                                int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y + 1, x + 1, y + height - 1, color);
        graphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private static int barWidth(int screenWidth) {
        // Mth.m_14045_ is given screenWidth − 64 with bounds 150 and MAX_WIDTH. The & ~1 then
        // clears the low bit so width / 2 splits the bar evenly; for example, 247 becomes 246.
        return Mth.m_14045_(screenWidth - 64, 150, MAX_WIDTH) & ~1;
    }

    private static float pulse(long now, long started, long duration) {
        // This check runs before the subtraction, since now − Long.MIN_VALUE would overflow.
        if (started == Long.MIN_VALUE) {
            return 0f;
        }
        // Decays quadratically from 1 to 0 over duration. For example, halfway through gives 0.75,
        // and anything outside the window gives 0.
        float progress = (float) (now - started) / duration;
        if (progress < 0f || progress > 1f) {
            return 0f;
        }
        return 1f - progress * progress;
    }

    private static int argb(float alpha, int rgb) {
        // For example, alpha 0.5 rounds to 128, which gives high byte 0x80 over the RGB value.
        int value = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        return value << 24 | rgb & 0x00_FF_FF_FF;
    }

    private static float easeOutCubic(float value) {
        float inverse = 1f - value;
        return 1f - inverse * inverse * inverse;
    }

    private static float easeInCubic(float value) {
        return value * value * value;
    }

    /**
     * Returns 0 at 0 and 1 at 1, and peaks at about 1.07 near 0.61 in between. For example, 0.8
     * gives about 1.037.
     */
    private static float easeOutBack(float value) {
        float anticipate = 1.4f;
        float scale = anticipate + 1f;
        float offset = value - 1f;
        return 1f + scale * offset * offset * offset + anticipate * offset * offset;
    }

    private static final int[] CRACK = {0, 1, 1, 0, -1, -1, 0, 1, 0};

    /**
     * Restores every field to its initial value. Because owner becomes null, the next frame with a
     * state replays the intro.
     */
    public static void reset() {
        owner = null;
        last = null;
        trailing = 0f;
        displayed = 0f;
        lastTarget = -1f;
        holdUntil = 0L;
        introStart = 0L;
        lastFrameNanos = 0L;
        lastArmor = -1;
        armorChangedAt = Long.MIN_VALUE;
        healAt = Long.MIN_VALUE;
        hitAt = Long.MIN_VALUE;
        outroStart = -1L;
    }
}

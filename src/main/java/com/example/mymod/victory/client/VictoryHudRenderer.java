/*
 * Draws the victory sword's resource meter and a numeric readout just below the crosshair, as a
 * client overlay registered on the mod event bus directly above the vanilla crosshair layer. Each
 * frame, render reads the held stack's half-points and full flag, eases a static displayed value
 * toward the target, and tracks gain and fill-up timestamps across frames. It then packs position,
 * value and three animation inputs into a Meter record. A string from VictoryAppearanceResolver
 * selects one of seven draw methods, and the y each one returns is where drawReadout places the
 * text. Every draw method opens a HudPainter with begin(graphics, false) for solid shapes and ends
 * it, then opens a second with begin(graphics, true) for glow, using shared helpers for chevrons,
 * flags, leaves, flames, glyphs, closed outlines and polygon clipping.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.victory.VictoryResourceHelper;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 胜利剑专属 HUD：主手持胜利剑时，在准星下方按当前外观样式绘制资源量图形与数值读数。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryHudRenderer {
    /**
     * The palette values carry no alpha byte; opacity is passed next to them as a separate float,
     * and HudPainter.argb combines the two for the text.
     */
    private static final int GOLD = 0xFFC25A;
    private static final int PALE = 0xFFF1C8;
    private static final int DARK = 0x16110D;
    private static final int GROOVE = 0x2C241D;

    /** 平滑动画状态(跨帧)。渲染线程单线程执行，无需同步；shown<0 表示尚未初始化。 */
    private static float shown = -1f;
    /**
     * -1 means no previous sample, so the first frame after equipping cannot count as a gain; a
     * value of 0 or more is the half-points seen on the previous drawn frame.
     */
    private static int lastHalfPoints = -1;
    /**
     * Time of the last half-points increase. It starts at 0, so until a gain happens the elapsed
     * value fed into the gain term is very large.
     */
    private static long gainAt;
    /**
     * Time at which the current full state began, or -1 while not full; it drives ignite, so the
     * fill-up flourish replays whenever the meter becomes full again.
     */
    private static long fullAt = -1L;
    /**
     * Timestamp of the previous render call; 0 means there was none yet, which makes the first
     * delta 0.
     */
    private static long lastFrame;

    private VictoryHudRenderer() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registers render under the id "victory_triumph" directly above the vanilla crosshair
        // overlay, so it runs on every GUI frame and filters by the held item itself.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "victory_triumph", VictoryHudRenderer::render);
    }

    /**
     * State lives in static fields, so the order of steps matters: the clock is advanced first,
     * then the held-item check that may reset state, then smoothing, gain and full tracking, and
     * drawing comes last.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        long now = Util.m_137550_();
        // Seconds since the previous frame, capped at 0.25, so a stall of, say, 2 s moves the
        // easing as if only 0.25 s had passed.
        float delta = lastFrame == 0L ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
        // The clock advances before the early returns, so frames that draw nothing still update
        // lastFrame, and the next drawn frame measures a single frame's gap.
        lastFrame = now;
        // 无玩家、F1 隐藏 HUD 或旁观模式时不绘制。
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_()) {
            return;
        }

        // 只看主手物品。
        ItemStack stack = player.m_21205_();
        // Any other item clears the animation state, so picking the sword up again starts from its
        // current value instead of easing from a stale one.
        if (!stack.m_150930_(MyMod.VICTORY.get())) {
            shown = -1f;
            lastHalfPoints = -1;
            fullAt = -1L;
            return;
        }

        int halfPoints = VictoryResourceHelper.getHalfPoints(stack);
        // Fill fraction is half-points over 200; for example, 150 half-points gives 0.75.
        float target = halfPoints / 200f;
        // On the first frame after a reset, jump straight to the target instead of animating up
        // from zero.
        if (shown < 0f) {
            shown = target;
        }
        // A rise since the previous frame restarts the gain flash; the lastHalfPoints >= 0 check
        // keeps the first sample from counting as a rise.
        if (lastHalfPoints >= 0 && halfPoints > lastHalfPoints) {
            gainAt = now;
        }
        lastHalfPoints = halfPoints;
        // Frame-rate independent exponential easing: each frame closes 1 - e^(-rate·delta) of the
        // remaining gap. At delta ≈ 0.0167, a rise closes about 11% per frame, and a fall, at half
        // the rate, about 5.7%.
        float rate = target > shown ? 7f : 3.5f;
        shown += (target - shown) * (1f - (float) Math.exp(-rate * delta));
        // Snap once within 0.001 so the value lands exactly on the target instead of approaching
        // it forever.
        if (Math.abs(target - shown) < 0.001f) {
            shown = target;
        }
        boolean full = VictoryResourceHelper.isFull(stack);
        // fullAt is stamped only on the first full frame and cleared as soon as the stack is not
        // full, so ignite measures time since the latest fill-up.
        if (full && fullAt < 0L) {
            fullAt = now;
        }
        if (!full) {
            fullAt = -1L;
        }

        // 按外观选择绘制样式；各样式返回读数文字的纵坐标。
        Meter meter = new Meter(screenWidth / 2f, screenHeight / 2f + 22f, shown, full,
                fullAt < 0L ? 0f : Mth.m_14036_((now - fullAt) / 700f, 0f, 1f),
                1f - Mth.m_14036_((now - gainAt) / 450f, 0f, 1f),
                (player.f_19797_ + partialTick) / 20f);

        // The Meter above anchors the graphic 22 px below screen centre. It carries ignite (time
        // since fullAt over 700) and gain (1 minus time since gainAt over 450), both with bounds 0
        // and 1, treating the clock as milliseconds as the /1000 in delta does. It also carries
        // time, which is the player's f_19797_ plus partialTick, over 20. Any instrument string
        // not listed falls through to the military emblem.
        float dataY = switch (VictoryAppearanceResolver.triumphalInstrument(stack)) {
            case "war_tally" -> drawWarTally(graphics, meter);
            case "campaign_line" -> drawCampaignLine(graphics, meter);
            case "laurel" -> drawLaurel(graphics, meter);
            case "royal_banner" -> drawRoyalBanner(graphics, meter);
            case "holy_fire" -> drawHolyFire(graphics, meter);
            case "victory_stele" -> drawVictoryStele(graphics, meter);
            default -> drawMilitaryEmblem(graphics, meter);
        };
        // The readout goes at the y the chosen style reported, so the text sits under that style's
        // own height.
        drawReadout(graphics, minecraft.f_91062_, meter, dataY, stack);
    }

    /** 单帧共享量：位置 + 平滑填充值 + 满额状态 + 满额点火/增量闪光/时间三个动画量。 */
    private record Meter(float cx, float y, float value, boolean full, float ignite, float gain, float time) {
        /**
         * Periodic factor: the periodic call on time·speed, halved and offset by 0.5; a larger
         * speed pulses faster.
         */
        float pulse(float speed) {
            return 0.5f + 0.5f * Mth.m_14031_(time * speed);
        }
    }

    /** 数值读数：图形下方的小字，满额时呼吸发亮。 */
    private static void drawReadout(GuiGraphics graphics, Font font, Meter meter, float y, ItemStack stack) {
        String displayValue = VictoryResourceHelper.getDisplayValue(stack);
        // The translation key gets two format arguments: the helper's display string and the fixed
        // 100.
        MutableComponent text = Component.m_237110_("hud.fantasyweapons.victory", new Object[]{displayValue, 100});
        float scale = 0.72f;
        // When full, the colour is HudPainter.blend of the pale colour and GOLD, with factor
        // pulse(3)·0.4; otherwise it is a fixed colour drawn at the lower opacity 0.78.
        int color = meter.full
                ? HudPainter.blend(0xFFF1C8, GOLD, meter.pulse(3f) * 0.4f)
                : 0xE8C890;
        // The transform is pushed before and popped after, so the move to (cx, y + 2) and the 0.72
        // scale apply only to this text. Drawing at x = -width/2 in the scaled frame keeps the
        // text centred on cx.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(meter.cx, y + 2f, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280614_(font, text, -font.m_92852_(text) / 2, 0, HudPainter.argb(color, meter.full ? 0.95f : 0.78f), true);
        graphics.m_280168_().m_85849_();
    }

    /** 默认样式：盾形徽章自下而上填充 + 带 4 个章标的进度槽。 */
    private static float drawMilitaryEmblem(GuiGraphics graphics, Meter meter) {
        // Geometry example with cx = 100: the shield centre srcX is 50 and the bar runs from
        // barStart = 62 to barEnd = 154, so value 0.5 puts fillR at 108.
        float w = 50f;
        float srcX = meter.cx - w;
        float srcY = meter.y;
        float srcR = meter.cx + w;
        float trackY = meter.y + 9f;
        float barStart = srcX + 12f;
        float barEnd = srcR + 4f;
        float fillR = barStart + (barEnd - barStart) * meter.value;
        HudPainter p = HudPainter.begin(graphics, false);
        // 底衬。
        p.ribbon(meter.cx - 58f, meter.y + 2f, meter.cx + 60f, meter.y + 16f, 3f, DARK, 0.55f, 0.35f);
        // 五边形盾牌：暗色底 + 自下而上的填充 + 描边。
        float[] sx = {srcX - 7.5f, srcX + 7.5f, srcX + 7.5f, srcX, srcX - 7.5f};
        // The vertices run top-left, top-right, right shoulder, bottom point, left shoulder. This
        // ring order matters because clipBelow and strokeClosed walk them as a closed loop.
        float[] sy = {srcY, srcY, srcY + 9f, srcY + 17.5f, srcY + 9f};
        p.polygon(sx, sy, 5, 0x241A12, 0.95f);
        // The fill line moves from the bottom point (value 0, srcY + 17.5) to the top edge (value
        // 1, srcY); value 0.5 gives srcY + 8.75.
        float fillY = srcY + 17.5f - 17.5f * meter.value;
        // At value 0.5 the clip keeps both shoulders and the point, plus two crossings on the side
        // edges, for five vertices. Fewer than three vertices would enclose no area, so nothing is
        // filled.
        float[][] clip = clipBelow(sx, sy, fillY);
        if (clip[0].length >= 3) {
            p.polygon(clip[0], clip[1], clip[0].length, 0xB8782C, 0.95f);
        }
        strokeClosed(p, sx, sy, 1f, meter.full ? 0xFFF1C8 : GOLD, 0.95f);
        // 盾面 V 形纹 + 星标。
        p.line(srcX - 4f, srcY + 6f, srcX, srcY + 10f, 1.4f, 0xFFF1C8, 0.9f);
        p.line(srcX, srcY + 10f, srcX + 4f, srcY + 6f, 1.4f, 0xFFF1C8, 0.9f);
        p.star(srcX, srcY + 3.6f, 4, 2f, 0.7f, -Math.PI / 2, 0xFFF1C8, 0.85f);
        // 进度槽 + 4 个章标(到达对应四分位即点亮)。
        p.rect(barStart, trackY - 1.5f, barEnd, trackY + 1.5f, GROOVE, 0.95f);
        p.rectH(barStart, trackY - 1.5f, fillR, trackY + 1.5f, 0x9A5E22, 0.95f, meter.full ? 0xFFF1C8 : GOLD, 1f);
        for (int i = 1; i <= 4; i++) {
            // Marks sit at 25%, 50%, 75% and 100% of the bar. The 0.001 tolerance lights a mark
            // even when float rounding leaves the value just under the quarter, such as 0.4999.
            float tx = barStart + (barEnd - barStart) * i / 4f;
            boolean lit = meter.value >= i / 4f - 0.001f;
            chevron(p, tx, trackY, 3.5f, lit ? (meter.full ? 0xFFF1C8 : GOLD) : 0x5A4A3A, lit ? 1f : 0.85f);
        }
        p.end();
        // 发光层：填充端头 + 满额时盾牌光晕、扫光与点火闪光。
        HudPainter glow = HudPainter.begin(graphics, true);
        // The fill-end glow grows by up to 5 px and brightens while gain is above 0, which happens
        // right after an increase.
        glow.glow(fillR, trackY, 6f + meter.gain * 5f, GOLD, 0.35f + 0.5f * meter.gain);
        if (meter.full) {
            glow.glow(srcX, srcY + 8f, 16f, GOLD, 0.25f + 0.2f * meter.pulse(3f));
            // The sweep position cycles along the bar once every 1/0.6 ≈ 1.67 units of time.
            glow.glow(barStart + (barEnd - barStart) * (meter.time * 0.6f % 1f), trackY, 8f, 0xFFF1C8, 0.35f);
            // Ignite flash: as ignite goes from 0 to 1, the radius falls from 31 to 1 and the
            // opacity to 0; the +1 keeps the radius positive at the end.
            glow.glow(srcX, srcY + 8f, 30f * (1f - meter.ignite) + 1f, 0xFFF1C8, 0.6f * (1f - meter.ignite));
        }
        glow.end();
        // The returned y is just below the shield point (srcY + 17.5), so the readout clears the
        // graphic.
        return meter.y + 19f;
    }

    /**
     * Two strokes form a '>' whose tip is at cx + 0.4·s, reaching s above and below cy.
     */
    private static void chevron(HudPainter p, float cx, float cy, float s, int color, float alpha) {
        p.line(cx - s * 0.6f, cy - s, cx + s * 0.4f, cy, 1.3f, color, alpha);
        p.line(cx + s * 0.4f, cy, cx - s * 0.6f, cy + s, 1.3f, color, alpha);
    }

    /** 计数划记：4 组、每组 5 笔，共 20 笔(每笔 5%)。 */
    private static float drawWarTally(GuiGraphics g, Meter meter) {
        // Four groups 20 px wide with 9 px gaps give total = 80 + 27 = 107 px, centred on cx.
        float sw = 20f;
        float gap = 9f;
        float total = sw * 4f + gap * 3f;
        float left = meter.cx - total / 2f;
        float top = meter.y + 2f;
        float bottom = meter.y + 15f;

        // One unit per stroke. Value 0.37 gives units = 7.4: strokes 0–6 are complete, stroke 7 is
        // at 40%, and the rest are empty.
        float units = meter.value * 20f;
        HudPainter p = HudPainter.begin(g, false);
        p.ribbon(left - 8f, meter.y + 1f, left + total + 8f, meter.y + 17f, 3f, DARK, 0.5f, 0.5f);
        int fillC = meter.full ? 0xFFF1C8 : GOLD;
        // Index of the stroke now filling: ceil(7.4) - 1 = 7 in that example, bounded to 0..19.
        // When units > 0 this stroke has units - i > 0, so the loop writes its tip coordinates
        // before the glow reads them.
        int fillAt = Mth.m_14045_((int) Math.ceil(units) - 1, 0, 19);
        float[] xs = new float[20];
        float[] ys = new float[20];
        for (int i = 0; i < 20; i++) {
            int group = i / 5;
            int k = i % 5;
            float cxG = left + group * (sw + gap);
            float ax;
            float ay;
            float bx;
            float by;
            if (k < 4) {
                float x = cxG + 3f + k * 4.6f;
                // Deterministic lean per stroke: i·7 mod 3 gives 0, 1, 2 for i = 0, 1, 2, so the
                // tilts are -0.35, 0 and +0.35 and the tallies vary without random state.
                float tilt = (i * 7 % 3 - 1) * 0.35f;
                ax = x - tilt;
                ay = bottom;
                bx = x + tilt;
                by = top;
            } else {
                // 第五笔斜划穿过前四笔。
                ax = cxG - 1f;
                ay = bottom - 2.5f;
                bx = cxG + sw + 1f;
                by = top + 2.5f;
            }
            // The groove and its offset highlight are drawn for every stroke, so empty strokes
            // still show as engraved slots under the fill.
            p.line(ax, ay, bx, by, 2f, GROOVE, 0.95f);
            p.line(ax + 0.5f, ay + 0.6f, bx + 0.5f, by + 0.6f, 0.8f, 0x4A3E32, 0.5f);
            // Stroke i receives units - i with bounds 0 and 1; its filled part runs from the
            // bottom end (ax, ay) toward the top end by that amount.
            float fill = Mth.m_14036_(units - i, 0f, 1f);
            if (fill > 0f) {
                float fx = Mth.m_14179_(fill, ax, bx);
                float fy = Mth.m_14179_(fill, ay, by);
                p.line(ax, ay, fx, fy, 1.6f, 0xB07A30, 1f, fillC, 1f);
                xs[i] = fx;
                ys[i] = fy;
            }
        }
        // 满额时底部一道划线展开。
        if (meter.full) {
            float ease = VictoryBrush.easeOut(meter.ignite);
            // While full, the underline stretches across total + 4 px as the eased ignite goes
            // from 0 to 1.
            p.line(left - 2f, bottom + 2.5f, left - 2f + (total + 4f) * ease, bottom + 2f, 1.4f, 0xFFF1C8, 0.95f, GOLD, 0.6f);
        }
        p.end();
        HudPainter glow = HudPainter.begin(g, true);
        if (units > 0f) {
            glow.glow(xs[fillAt], ys[fillAt], 3f + meter.gain * 6f, 0xFFF1C8, 0.3f + 0.6f * meter.gain);
        }
        if (meter.full) {
            // While full, a travelling glow steps through the stroke tips at eight strokes per
            // unit of time and wraps after 20.
            glow.glow(xs[(int) (meter.time * 8f % 20f)], (top + bottom) / 2f, 6f, GOLD, 0.35f);
            glow.glow(meter.cx, (top + bottom) / 2f, 70f * (1f - meter.ignite) + 1f, 0xFFF1C8, 0.35f * (1f - meter.ignite));
        }
        glow.end();
        return meter.y + 20f;
    }

    /** 行军路线：48 段起伏路线，四分位处插旗，终点为城楼。 */
    private static float drawCampaignLine(GuiGraphics g, Meter meter) {
        // The route spans cx - 56 to cx + 50 in 48 segments; y adds two periodic terms of
        // different frequency, so the path undulates.
        float left = meter.cx - 56f;
        float right = meter.cx + 50f;
        int segs = 48;
        float[] xs = new float[segs + 1];
        float[] ys = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            xs[i] = Mth.m_14179_(t, left, right);
            ys[i] = meter.y + 10f + Mth.m_14031_(t * 9f) * 2.2f + Mth.m_14031_(t * 23f) * 0.6f;
        }
        HudPainter p = HudPainter.begin(g, false);
        p.ribbon(left - 8f, meter.y + 2f, right + 14f, meter.y + 18f, 3f, DARK, 0.5f, 0.5f);
        // Completed segments are drawn solid; value 0.5 gives 24 of 48.
        int done = Math.round(meter.value * segs);
        for (int i = 0; i < segs; i++) {
            if (i < done) {
                p.line(xs[i], ys[i], xs[i + 1], ys[i + 1], 1.6f, meter.full ? 0xFFF1C8 : GOLD, 1f);
            } else if ((i & 1) == 0) {
                // The unfinished road is dashed by drawing only even-numbered segments.
                p.line(xs[i], ys[i], xs[i + 1], ys[i + 1], 1f, 0x6A5A48, 0.8f);
            }
        }
        for (int i = 1; i < 4; i++) {
            // Flags sit at points 12, 24 and 36; the fourth quarter is the castle at the route's
            // end.
            int idx = segs * i / 4;
            boolean reached = meter.value >= i / 4f - 0.001f;
            flag(p, xs[idx], ys[idx], reached ? (meter.full ? 0xFFF1C8 : GOLD) : 0x6A5A48, reached ? 0xA8202A : 0x3A2E26);
        }
        // 终点城楼：墙体 + 三个垛口 + 城门。
        float hx = right + 6f;
        // The castle stands 6 px past the route's last point and takes that point's y, so it
        // follows the wave shape.
        float hy = ys[segs] + 1f;
        int gold = meter.full ? 0xFFF1C8 : 0x6A5A48;
        p.rect(hx - 4f, hy - 7f, hx + 4f, hy + 1f, meter.full ? 0x6A4A20 : 0x2A221C, 0.95f);
        for (int a = 0; a < 3; a++) {
            p.rect(hx - 4f + a * 3f, hy - 9f, hx - 2.5f + a * 3f, hy - 7f, gold, 0.95f);
        }
        p.rect(hx - 1f, hy - 3.5f, hx + 1f, hy + 1f, meter.full ? 0xFFE8A0 : 0x14100C, 0.95f);
        // The marker rides at point done, bounded to 0..48 (point 24 at half fill), and bobs
        // vertically with time.
        int tipIdx = Mth.m_14045_(done, 0, segs);
        float bob = Mth.m_14031_(meter.time * 9f) * 0.6f;
        float tip = ys[tipIdx] + bob;
        p.diamond(xs[tipIdx], tip, 3.2f, meter.full ? 0xFFF1C8 : GOLD, 1f);
        chevron(p, xs[tipIdx] + 4.5f, tip, 2.6f, meter.full ? 0xFFF1C8 : GOLD, 0.9f);
        p.end();
        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(xs[tipIdx], tip, 6f + meter.gain * 6f, GOLD, 0.35f + 0.5f * meter.gain);
        if (meter.full) {
            glow.glow(hx, hy - 4f, 12f + 4f * meter.pulse(3f), 0xFFF1C8, 0.45f);
            // The star above the castle grows from nothing at fill-up to radius 5 as ignite
            // reaches 1.
            glow.star(hx, hy - 13f, 4, 5f * meter.ignite, 1.2f, -Math.PI / 2, 0xFFF1C8, 0.9f);
        }
        glow.end();
        return meter.y + 20f;
    }

    /**
     * The pole rises 9 px from (x, y); the cloth is a five-point pennant with its notch at x + 4.
     */
    private static void flag(HudPainter p, float x, float y, int poleColor, int clothColor) {
        p.line(x, y, x, y - 9f, 1f, poleColor, 0.95f);
        p.polygon(new float[]{x + 0.5f, x + 6f, x + 4f, x + 6f, x + 0.5f},
                new float[]{y - 9f, y - 9f, y - 7f, y - 5f, y - 5f}, 5, clothColor, 0.95f);
    }

    /** 桂冠：左右两道抛物枝，共 20 片叶子左右交替逐片点亮。 */
    private static float drawLaurel(GuiGraphics g, Meter meter) {
        float cx = meter.cx;
        float base = meter.y + 17f;
        int perSide = 10;
        // This local shadows the static shown field and counts lit leaves as value·20; for
        // example, 0.25 gives 5.
        float shown = meter.value * perSide * 2f;

        HudPainter p = HudPainter.begin(g, false);
        p.glow(cx, meter.y + 10f, 60f, 11f, DARK, 0.5f, 0f);
        float[][] tips = new float[perSide * 2][];
        for (int side = -1; side <= 1; side += 2) {
            // 枝干抛物弧。
            int span = 16;
            float[] bx = new float[span + 1];
            float[] by = new float[span + 1];
            for (int i = 0; i <= span; i++) {
                float t = (float) i / span;
                // Branch curve for t in 0..1: x moves 4 to 54 px outward on this side, and y rises
                // by 14t² + 1.5t above base.
                bx[i] = cx + side * (4f + 50f * t);
                by[i] = base - 14f * t * t - 1.5f * t;
            }
            p.stroke(bx, by, HudPainter.fill(span + 1, 0.55f), HudPainter.fill(span + 1, 0x6A6230),
                    HudPainter.fill(span + 1, 0.9f), span + 1);
            for (int i = 0; i < perSide; i++) {
                // Left-side leaves take even slots and right-side leaves odd slots, so filling
                // alternates sides. With 5 lit, left leaves 0–2 (slots 0, 2, 4) and right leaves
                // 0–1 (slots 1, 3) are shown.
                int slot = i * 2 + (side < 0 ? 0 : 1);
                // Leaf anchors span t ≈ 0.058 to 0.923, so no leaf sits exactly at the branch base
                // or tip.
                float t = (i + 0.6f) / (perSide + 0.4f);
                float sx = cx + side * (4f + 50f * t);
                float sy = base - 14f * t * t - 1.5f * t;
                // (dx, dy) is the derivative of the branch curve with respect to t, so (ux, uy) is
                // the unit tangent and the leaf points along the branch.
                float dx = side * 50f;
                float dy = -28f * t - 1.5f;
                float len = Mth.m_14116_(dx * dx + dy * dy);
                float ux = dx / len;
                float uy = dy / len;
                // Each leaf reaches 4.2 px along the tangent and 2.4 px to one side of it, with
                // the side switching by index parity.
                float side2 = (i & 1) == 0 ? 1f : -1f;
                float lx = sx + ux * 4.2f - uy * side2 * 2.4f;
                float ly = sy + uy * 4.2f + ux * side2 * 2.4f;
                // Reveal is the lit count minus this slot, with bounds 0 and 1. Fully lit slots
                // get 1, the next slot a fraction used as the blend factor, and later slots 0,
                // which keeps the dark colour and adds an outline.
                float reveal = Mth.m_14036_(shown - slot, 0f, 1f);
                int color = reveal <= 0f ? 0x2C2A18 : HudPainter.blend(0x8AA040,
                        meter.full ? 0xFFE08A : 0xD8C060, reveal);
                leaf(p, sx, sy, lx, ly, 2f, color, reveal > 0f ? 1f : 0.9f);
                if (reveal <= 0f) {
                    leafOutline(p, sx, sy, lx, ly, 2f, 0x5A5634, 0.9f);
                }
                tips[slot] = new float[]{lx, ly};
            }
        }
        // 桂冠结。
        p.diamond(cx, base, 3f, 2.2f, 0.0, 0xA8202A, 1f);
        p.line(cx - 2f, base + 1f, cx - 4f, base + 4.5f, 1.2f, 0xA8202A, 0.95f);
        p.line(cx + 2f, base + 1f, cx + 4f, base + 4.5f, 1.2f, 0xA8202A, 0.95f);
        p.end();
        // 发光层：最新点亮的叶尖 + 满额时叶片依次闪光与顶部星标。
        HudPainter glow = HudPainter.begin(g, true);
        // Newest lit leaf is ceil(shown) - 1, for example slot 4 when 5 leaves are lit; the loop
        // above assigns every slot from 0 to 19.
        int tipAt = Mth.m_14045_((int) Math.ceil(shown) - 1, 0, perSide * 2 - 1);
        if (shown > 0f && tips[tipAt] != null) {
            glow.glow(tips[tipAt][0], tips[tipAt][1], 3f + 6f * meter.gain, 0xFFF1C8, 0.3f + 0.6f * meter.gain);
        }
        if (meter.full) {
            // While full, the cascade index steps through 0..9 once every 1/1.2 units of time and
            // lights the pair of leaves with that index, one on each side.
            int cascade = (int) (meter.time * 1.2f % 1f * perSide);
            for (int i = 0; i < 2; i++) {
                float[] t = tips[Mth.m_14045_(cascade * 2 + i, 0, perSide * 2 - 1)];
                if (t != null) {
                    glow.glow(t[0], t[1], 5f, 0xFFF1C8, 0.4f);
                }
            }
            float ease = VictoryBrush.easeOut(meter.ignite);
            glow.star(cx, meter.y + 1f, 5, 5f * ease, 2f * ease, -Math.PI / 2, 0xFFF1C8, 0.95f);
            glow.glow(cx, meter.y + 1f, 9f * ease, GOLD, 0.4f);
        }
        glow.end();
        return meter.y + 22f;
    }

    /**
     * A leaf is a four-point kite from base a to tip b, widest at 45% of the way, extending
     * halfWidth to each side along the perpendicular.
     */
    private static void leaf(HudPainter p, float ax, float ay, float bx, float by, float halfWidth, int color, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // Leaves shorter than 0.01 are skipped, because normalising them would divide by almost
        // zero.
        if (len < 0.01f) {
            return;
        }
        float px = -dy / len * halfWidth;
        float py = dx / len * halfWidth;
        float cx = ax + dx * 0.45f;
        float cy = ay + dy * 0.45f;
        p.polygon(new float[]{ax, cx + px, bx, cx - px}, new float[]{ay, cy + py, by, cy - py}, 4, color, alpha);
    }

    /**
     * Same kite geometry as leaf, but stroked as an outline; it is used for leaves not yet lit.
     */
    private static void leafOutline(HudPainter p, float ax, float ay, float bx, float by, float halfWidth, int color, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 0.01f) {
            return;
        }
        float px = -dy / len * halfWidth;
        float py = dx / len * halfWidth;
        float cx = ax + dx * 0.45f;
        float cy = ay + dy * 0.45f;
        strokeClosed(p, new float[]{ax, cx + px, bx, cx - px}, new float[]{ay, cy + py, by, cy - py}, 0.6f, color, alpha);
    }

    /** 王旗：正弦飘动的燕尾旗，旗面从旗杆侧起按填充量染红，满额时飘得更快更高。 */
    private static float drawRoyalBanner(GuiGraphics g, Meter meter) {
        // The pole sits 54 px left of cx and the cloth runs from 2 px right of the pole to cx +
        // 56; the full state raises the wave amplitude and speed.
        float pole = meter.cx - 54f;
        float left = pole + 2f;
        float right = meter.cx + 56f;
        float waveMid = meter.y + 3f;
        float waveAmp = 1.3f;
        float waveFreq = 4f;
        float flagH = 11f;
        if (meter.full) {
            waveAmp = 2f;
            waveFreq = 6.5f;
        }
        int segs = 40;
        float[] wx = new float[segs + 1];
        float[] wy = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            wx[i] = Mth.m_14179_(t, left, right);
            // The wave offset is multiplied by t, so the pole edge stays still and the free end
            // swings most; subtracting time·waveFreq makes the wave travel away from the pole.
            wy[i] = waveMid + Mth.m_14031_(t * 7f - meter.time * waveFreq) * waveAmp * t;
        }
        // Fill is a fraction of cloth length, measured from the pole.
        float fillX = meter.value;

        HudPainter p = HudPainter.begin(g, false);
        p.ribbon(pole - 8f, meter.y + 1f, right + 6f, meter.y + 18f, 3f, DARK, 0.4f, 0.3f);
        // 旗面逐段绘制：已填充段为红色，尾端开成燕尾。
        for (int i = 0; i < segs; i++) {
            float t0 = (float) i / segs;
            float t1 = (float) (i + 1) / segs;
            // 燕尾：末 12% 的缺口逐渐加深。
            float pinch0 = t0 > 0.88f ? (t0 - 0.88f) / 0.12f : 0f;
            // Past t = 0.88 the tail pinch ramps from 0 to 1. The gap between ceil and flor is
            // 2·pinch px and moves from the bottom edge toward mid-height; at t = 0.94, pinch is
            // 0.5 and the gap is 1 px, and at the end it spans mid - 1 to mid + 1.
            float pinch1 = t1 > 0.88f ? (t1 - 0.88f) / 0.12f : 0f;
            float ty0 = wy[i] + flagH;
            float ty1 = wy[i + 1] + flagH;
            // Shade uses the wave's phase shifted by 1.2, so light and dark bands move with the
            // ripple.
            float shade = 0.85f + 0.15f * Mth.m_14031_(t0 * 7f - meter.time * waveFreq + 1.2f);
            // A segment counts as filled when its far end is within the fill, with 0.001
            // tolerance; value 0.5 fills segments 0–19, whose t1 runs up to 20/40.
            boolean stored = t1 <= fillX + 0.001f;
            int body = stored
                    ? HudPainter.blend(0x7A1418, 0xB82830, shade)
                    : HudPainter.blend(0x1E1412, 0x2E201C, shade);
            float ceil0 = Mth.m_14179_(pinch0, ty0, wy[i] + flagH * 0.5f - 1f);
            float ceil1 = Mth.m_14179_(pinch1, ty1, wy[i + 1] + flagH * 0.5f - 1f);
            float flor0 = Mth.m_14179_(pinch0, ty0, wy[i] + flagH * 0.5f + 1f);
            float flor1 = Mth.m_14179_(pinch1, ty1, wy[i + 1] + flagH * 0.5f + 1f);
            // 上下两半分别绘制，中间留出燕尾缺口。
            p.quad(wx[i], wy[i], body, 0.95f,
                    wx[i + 1], wy[i + 1], body, 0.95f,
                    wx[i + 1], ceil1, body, 0.95f,
                    wx[i], ceil0, body, 0.95f);
            // The lower half runs from flor to the bottom edge; before the tail it has zero height
            // because flor equals ty there.
            p.quad(wx[i], flor0, body, 0.95f,
                    wx[i + 1], flor1, body, 0.95f,
                    wx[i + 1], ty1, body, 0.95f,
                    wx[i], ty0, body, 0.95f);
            if (stored) {
                // 已填充段上下各一道金边。
                int rim = meter.full ? 0xFFF1C8 : GOLD;
                p.line(wx[i], wy[i] + 1.2f, wx[i + 1], wy[i + 1] + 1.2f, 0.9f, rim, 0.95f);
                p.line(wx[i], ty0 - 1.2f, wx[i + 1], ty1 - 1.2f, 0.9f, rim, 0.95f);
            }
        }
        // 旗面 18% 处的王冠徽记，填充到达后点亮。
        float glyphT = 0.18f;
        float gx = Mth.m_14179_(glyphT, left, right);
        // The crest sits at wave point round(0.18·40) = 7, centred on the cloth height. It lights
        // once fill reaches 0.18, with no tolerance, unlike the segments.
        float gy = wy[Math.round(glyphT * segs)] + flagH * 0.5f;
        boolean glyphStored = fillX >= glyphT;
        int glyph = glyphStored ? (meter.full ? 0xFFF1C8 : GOLD) : 0x4A3A30;
        p.polygon(new float[]{gx - 3.5f, gx - 3.5f, gx - 1.8f, gx, gx + 1.8f, gx + 3.5f, gx + 3.5f},
                new float[]{gy + 2.5f, gy - 2f, gy - 0.5f, gy - 3f, gy - 0.5f, gy - 2f, gy + 2.5f},
                7, glyph, 0.95f);
        // 旗杆 + 杆顶菱形。
        p.line(pole, meter.y - 1f, pole, meter.y + 19f, 1.6f, 0xC8984A, 1f);
        p.diamond(pole, meter.y - 2.5f, 2f, meter.full ? 0xFFF1C8 : GOLD, 1f);
        p.end();
        // 发光层：填充前沿 + 满额时徽记与杆顶发光。
        HudPainter glow = HudPainter.begin(g, true);
        // The fill-front glow sits at wave point round(value·40), bounded to 0..40.
        int tipIdx = Mth.m_14045_(Math.round(fillX * segs), 0, segs);
        glow.glow(wx[tipIdx], wy[tipIdx] + flagH * 0.5f, 5f + 6f * meter.gain, GOLD, 0.25f + 0.55f * meter.gain);
        if (meter.full) {
            glow.glow(gx, gy, 8f, 0xFFF1C8, 0.35f + 0.2f * meter.pulse(3f));
            // The pole-top glow shrinks from 16 to 6 px as ignite completes.
            glow.glow(pole, meter.y - 2.5f, 6f + 10f * (1f - meter.ignite), 0xFFF1C8, 0.5f);
        }
        glow.end();
        return meter.y + 20f;
    }

    /** 圣火：中央火盆的主焰随填充增高，两侧 10 盏小灯依次点燃(三层焰舌 + 上浮余烬)。 */
    private static float drawHolyFire(GuiGraphics g, Meter meter) {
        float cx = meter.cx;
        float base = meter.y + 17f;
        float halfRange = 10.5f;

        HudPainter p = HudPainter.begin(g, false);
        p.ribbon(cx - 66f, meter.y + 9f, cx + 66f, meter.y + 21f, 3f, DARK, 0.55f, 0.55f);
        // 台面。
        p.rect(cx - 62f, base + 2f, cx + 62f, base + 3f, 0x6A4A28, 0.9f);
        float[] segX = new float[10];
        float[] loadTop = new float[10];
        for (int i = 0; i < 10; i++) {
            // Lamps alternate sides, even indices left and odd right, at 18 + (i/2)·10.5 px from
            // centre; the pairs sit at 18, 28.5, 39, 49.5 and 60 px.
            float sx = cx + ((i & 1) == 0 ? -1 : 1) * (18f + (i / 2) * halfRange);
            segX[i] = sx;
            // Lamp load is value·10 - i, with bounds 0 and 1. Value 0.35 makes lamps 0–2 full and
            // lamp 3 half loaded, so lamps light left, right, left, right.
            loadTop[i] = Mth.m_14036_(meter.value * 10f - i, 0f, 1f);
            // 灯碗(装满后碗沿变金)。
            p.polygon(new float[]{sx - 3.2f, sx + 3.2f, sx + 2f, sx - 2f},
                    new float[]{base - 2.5f, base - 2.5f, base + 0.5f, base + 0.5f}, 4, 0x3A2616, 1f);
            p.line(sx - 3.4f, base - 2.6f, sx + 3.4f, base - 2.6f, 0.9f, loadTop[i] >= 1f ? GOLD : 0x7A5A34, 0.95f);
            p.line(sx, base + 0.5f, sx, base + 2.2f, 1f, 0x7A5A34, 0.95f);
        }
        // 中央火盆。
        p.polygon(new float[]{cx - 8f, cx + 8f, cx + 5f, cx - 5f},
                new float[]{base - 5f, base - 5f, base, base}, 4, 0x3A2616, 1f);
        p.rect(cx - 2f, base, cx + 2f, base + 2.5f, 0x5A3C20, 1f);
        p.rect(cx - 5f, base + 2f, cx + 5f, base + 3.2f, 0x8A6030, 1f);
        p.line(cx - 8.4f, base - 5.2f, cx + 8.4f, base - 5.2f, 1.2f, meter.full ? 0xFFF1C8 : GOLD, 1f);
        p.end();

        // 火焰层：主焰 + 装满的小灯各自燃起，未满的小灯只有微光。
        HudPainter glow = HudPainter.begin(g, true);
        // On fill-up the flame starts at 1.35 times its height and settles to 1 as ignite reaches
        // 1.
        float ignite = meter.full ? 1f + 0.35f * (1f - meter.ignite) : 1f;
        // Before the ignite factor, the main flame is 5 px tall at empty and 20 px at full.
        float core = (5f + 15f * meter.value) * ignite;
        // Heat scales the flame opacity and the warm cloud; it is 0.35 at empty and forced to 1
        // when full.
        float heat = meter.full ? 1f : 0.35f + 0.65f * meter.value;
        flame(glow, cx, base - 5f, core, 6f, meter.time, heat, 0);
        // 暖光云。
        glow.glow(cx, base - 5f - core * 0.35f, 9f + core * 0.5f, 0xFF8A2A, 0.18f + 0.2f * heat);
        for (int i = 0; i < 10; i++) {
            float load = loadTop[i];
            // Empty lamps are skipped; partly loaded lamps get a faint glow scaled by load, and
            // full lamps get a small flame.
            if (load <= 0f) {
                continue;
            }
            float sx = segX[i];
            if (load < 1f) {
                glow.glow(sx, base - 2.5f, 3f, 0xFF6A1A, 0.5f * load);
            } else {
                float micro = 5f + (meter.full ? 2f : 0f);
                // Lamp flames pass i + 1 as index, so their flicker is out of phase with the main
                // flame (index 0) and with each other.
                flame(glow, sx, base - 2.6f, micro, 2.2f, meter.time, meter.full ? 1f : 0.7f, i + 1);
            }
        }
        // 余烬飞舞(带漂移的小亮点上浮)。
        for (int i = 0; i < 5; i++) {
            // Five embers with different speeds and offsets; rise cycles from 0 to 1, lifting the
            // ember above the flame and fading it as it climbs.
            float rise = (meter.time * (0.6f + i * 0.13f) + i * 0.37f) % 1f;
            float ex = cx + Mth.m_14031_(rise * 6f + i * 2f) * (2f + i) * 0.8f;
            glow.disc(ex, base - 5f - core * (0.4f + rise * 0.9f), 0.6f, 0xFFD27A, (1f - rise) * heat * 0.9f);
        }
        // 最新填充的小灯闪光。
        glow.glow(segX[Mth.m_14045_((int) Math.ceil(meter.value * 10f) - 1, 0, 9)], base - 4f, 3f + 7f * meter.gain,
                0xFFF1C8, 0.7f * meter.gain);
        // Full-state burst: the ring expands to 66 px with the eased ignite while fading out, and
        // the rays fade in by ignite, so the effect hands over from the ring to the rays.
        if (meter.full) {
            // 满额：扩散光环(略超一整圈) + 七道放射光束。
            float ease = VictoryBrush.easeOut(meter.ignite);
            glow.ring(cx, base - 8f, 6f + 60f * ease, 2.0f, 0.0, 6.346017160251382, 0xFFF1C8, 0.8f * (1f - meter.ignite));
            for (int i = 0; i < 7; i++) {
                // Seven rays fan out around straight up in 0.32 rad steps, covering ±0.96 rad,
                // starting 2 px beyond the flame height.
                glow.radial(cx, base - 6f,
                        -Math.PI / 2 + (i - 3) * 0.32, core + 2f,
                        core + 5f + 2f * meter.pulse(4f + i), 1f, 0xFFF1C8, 0.55f * meter.ignite);
            }
        }
        glow.end();
        return meter.y + 22f;
    }

    /**
     * Draws three flame layers, outer first so the brighter inner ones land on top. Layer L is (1
     * - 0.22L) of core height and (1 - 0.3L) of spread, with lighter colour and higher opacity,
     * all scaled by heat.
     */
    private static void flame(HudPainter glow, float cx, float base, float core, float spread,
            float time, float heat, int index) {
        for (int layer = 0; layer < 3; layer++) {
            float height = core * (1f - layer * 0.22f);
            float widthScale = spread * (1f - layer * 0.3f);
            int color = layer == 0 ? 0xFF7A1C : layer == 1 ? 0xFFB83A : 0xFFF3C8;
            float alpha = (layer == 0 ? 0.55f : layer == 1 ? 0.65f : 0.8f) * (0.5f + 0.5f * heat);
            int pts = 9;
            // Nine samples run from base to tip. Left-edge points fill the first half in order and
            // right-edge points the second half in reverse, so the polygon outline goes up one
            // side and down the other.
            float[] fx = new float[pts * 2];
            float[] fy = new float[pts * 2];
            for (int i = 0; i < pts; i++) {
                float t = (float) i / (pts - 1);
                // The half-width reaches zero at the tip through (1 - t)^0.85, shaped further by a
                // bulge term.
                float w = widthScale * (float) Math.pow(1f - t, 0.85f)
                        * (0.65f + 0.35f * Mth.m_14031_((float) Math.PI * Math.min(1f, t * 1.8f + 0.2f)));
                // Sway grows with t, so the base stays anchored while the tip flickers; index and
                // layer shift the phase.
                float sway = Mth.m_14031_(time * (7f + layer) + t * 4f + index * 1.7f) * widthScale * 0.45f * t
                        + Mth.m_14031_(time * 13f + index) * widthScale * 0.12f * t;
                float y = base - t * height * (0.92f + 0.08f * Mth.m_14031_(time * 11f + index * 2.3f + layer));
                fx[i] = cx + sway - w;
                fy[i] = y;
                fx[pts * 2 - 1 - i] = cx + sway + w;
                fy[pts * 2 - 1 - i] = y;
            }
            glow.polygon(fx, fy, pts * 2, color, alpha);
        }
    }

    /** 胜利石碑：碑面 10 个刻字按填充量逐笔描出，满额时字色变金、碑顶出现王冠。 */
    private static float drawVictoryStele(GuiGraphics g, Meter meter) {
        // The stele is 116 px wide and 17 px tall, centred on cx.
        float width = 116f;
        float left = meter.cx - width / 2f;
        float right = meter.cx + width / 2f;
        float top = meter.y + 2f;
        float bottom = meter.y + 19f;

        HudPainter p = HudPainter.begin(g, false);
        p.glow(meter.cx, (top + bottom) / 2f, width / 2f + 8f, 13f, 0x000000, 0.45f, 0f);
        // 碑身：切角八边形。
        float chamfer = 3f;
        // Eight vertices cut each corner by chamfer px, listed clockwise on screen from the
        // top-left cut, which is the ring order strokeClosed walks.
        float[] hx = {left + chamfer, right - chamfer, right, right, right - chamfer,
                left + chamfer, left, left};
        float[] hy = {top, top, top + chamfer, bottom - chamfer, bottom, bottom,
                bottom - chamfer, top + chamfer};
        p.polygon(hx, hy, 8, 0x26221E, 0.97f);
        // 顶沿高光 + 底沿暗线。
        p.rectH(left + chamfer, top + 0.5f, right - chamfer, top + 1.3f, 0x6A6056, 0.8f, 0x4A423A, 0.8f);
        p.rect(left + chamfer, bottom - 1.2f, right - chamfer, bottom - 0.4f, 0x0E0C0A, 0.9f);
        strokeClosed(p, hx, hy, 0.9f, meter.full ? GOLD : 0x5A4E42, 0.95f);

        // 10 个刻字，笔画为 (x₁,y₁,x₂,y₂) 单位坐标。
        float units = meter.value * 10f;
        // Ten cells fit after a 5 px margin on each side: cell = (116 - 10) / 10 = 10.6 px.
        float cell = (right - left - 10f) / 10f;
        float glyphH = 5.5f;
        float[] tipX = null;
        float[] tipY = null;
        for (int gIdx = 0; gIdx < 10; gIdx++) {
            float gcx = left + 5f + cell * (gIdx + 0.5f);
            float gcy = (top + bottom) / 2f;
            // Glyph gIdx receives units - gIdx with bounds 0 and 1, so glyphs are inscribed left
            // to right, one after another.
            float fill = Mth.m_14036_(units - gIdx, 0f, 1f);
            // 笔画骨架由序号确定性生成。
            float[][] strokes = glyph(gIdx);
            // Stroke lengths are summed in unit coordinates, before the x scale of cell·0.36 and
            // the y scale of glyphH, and fill is spread over that total.
            float total = 0f;
            for (float[] s : strokes) {
                total += Mth.m_14116_((s[2] - s[0]) * (s[2] - s[0]) + (s[3] - s[1]) * (s[3] - s[1]));
            }
            // drawn is used up stroke by stroke in order. With three unit-length strokes at fill
            // 0.5, drawn = 1.5: the first stroke completes, the second reaches half, and the third
            // is skipped.
            float drawn = total * fill;
            for (float[] s : strokes) {
                float x1 = gcx + s[0] * cell * 0.36f;
                float y1 = gcy + s[1] * glyphH;
                float x2 = gcx + s[2] * cell * 0.36f;
                float y2 = gcy + s[3] * glyphH;
                p.line(x1, y1, x2, y2, 1.5f, 0x0C0A08, 0.95f);
                p.line(x1 + 0.4f, y1 + 0.6f, x2 + 0.4f, y2 + 0.6f, 0.6f, 0x5A5046, 0.55f);
                float len = Mth.m_14116_((s[2] - s[0]) * (s[2] - s[0]) + (s[3] - s[1]) * (s[3] - s[1]));
                if (drawn <= 0f) {
                    continue;
                }
                float show = Math.min(1f, drawn / len);
                drawn -= len;
                float px = Mth.m_14179_(show, x1, x2);
                float py = Mth.m_14179_(show, y1, y2);
                // Strokes of a finished glyph take the settled colour, which is pale when full;
                // strokes of the glyph being written stay in the bright writing colour.
                p.line(x1, y1, px, py, 1.2f, fill >= 1f ? (meter.full ? 0xFFF1C8 : 0xE0A040) : 0xFFE8A0, 1f);
                // Each partly drawn stroke overwrites the tip, so the glow lands on the last
                // partial stroke found, which is the one being written.
                if (show < 1f) {
                    tipX = new float[]{px};
                    tipY = new float[]{py};
                }
            }
        }
        p.end();
        // 发光层：正在描写的笔尖 + 满额时的扫光、碑顶王冠与点火闪光。
        HudPainter glow = HudPainter.begin(g, true);
        if (tipX != null) {
            glow.glow(tipX[0], tipY[0], 3f + 5f * meter.gain, 0xFFD27A, 0.55f + 0.4f * meter.gain);
        }
        if (meter.full) {
            // While full, a light band sweeps left to right once every 1/0.45 ≈ 2.2 units of time.
            float sweep = meter.time * 0.45f % 1f;
            glow.glow(left + (right - left) * sweep, (top + bottom) / 2f, 7f, 11f, 0xFFF1C8, 0.3f, 0f);
            glow.glow(meter.cx, top - 2f, 10f * VictoryBrush.easeOut(meter.ignite), GOLD, 0.45f);
            // 碑顶王冠。
            float ease = VictoryBrush.easeOut(meter.ignite);
            // The crown points rise from the top edge as the eased ignite grows, and its opacity
            // follows the same ease.
            glow.polygon(new float[]{meter.cx - 5f, meter.cx - 5f, meter.cx - 2.5f, meter.cx,
                            meter.cx + 2.5f, meter.cx + 5f, meter.cx + 5f},
                    new float[]{top - 0.5f, top - 5f * ease, top - 2.5f * ease, top - 6.5f * ease,
                            top - 2.5f * ease, top - 5f * ease, top - 0.5f},
                    7, 0xFFF1C8, 0.85f * ease);
            // 点火瞬间的大范围闪光，随后淡去。
            glow.glow(meter.cx, (top + bottom) / 2f, 90f * (1f - meter.ignite) + 1f, 14f, 0xFFF1C8,
                    0.4f * (1f - meter.ignite), 0f);
        }
        glow.end();
        return meter.y + 21f;
    }

    /** 按序号确定性地生成一个刻字的笔画(笔画数由哈希决定)，坐标限制在 ±1 之内。 */
    private static float[][] glyph(int idx) {
        // The seed depends only on the index, so the same glyph shapes come back every frame
        // without any caching.
        long seed = 2685821657736338717L * (idx + 7);
        // Stroke count is 3 plus hash slot 0 times 3, truncated; each stroke then reads its own
        // slots, i·5 + 1 to i·5 + 4, for type, centre and length.
        int count = 3 + (int) (VictoryBrush.hash(seed, 0) * 3f);
        float[][] strokes = new float[count][];
        for (int i = 0; i < count; i++) {
            int type = (int) (VictoryBrush.hash(seed, i * 5 + 1) * 4f);
            float cx = VictoryBrush.hash(seed, i * 5 + 2) * 1.6f - 0.8f;
            float cy = VictoryBrush.hash(seed, i * 5 + 3) * 1.6f - 0.8f;
            float len = 0.6f + VictoryBrush.hash(seed, i * 5 + 4) * 0.8f;
            // Horizontal strokes centre on cy with a damped x shift of cx·0.3; vertical ones
            // centre on y = 0; both diagonal types span a fixed 0.8 on each axis.
            strokes[i] = switch (type) {
                case 0 -> new float[]{-len * 0.5f + cx * 0.3f, cy, len * 0.5f + cx * 0.3f, cy}; // 横
                case 1 -> new float[]{cx, -len * 0.5f, cx, len * 0.5f};                        // 竖
                case 2 -> new float[]{cx - 0.4f, cy - 0.4f, cx + 0.4f, cy + 0.4f};             // 斜
                default -> new float[]{cx + 0.4f, cy - 0.4f, cx - 0.4f, cy + 0.4f};            // 反斜
            };
            for (int c = 0; c < 4; c++) {
                strokes[i][c] = Mth.m_14036_(strokes[i][c], -1f, 1f);
            }
        }
        return strokes;
    }

    /** 闭合轮廓描边(首尾以末边中点衔接)。 */
    private static void strokeClosed(HudPainter p, float[] xs, float[] ys, float width, int color, float alpha) {
        // Builds a polyline of n + 2 points that starts and ends at the midpoint of the closing
        // edge, so every original vertex, including the first, becomes an interior joint of the
        // stroke.
        int n = xs.length;
        float[] ex = new float[n + 2];
        float[] ey = new float[n + 2];
        float mx = (xs[n - 1] + xs[0]) * 0.5f;
        float my = (ys[n - 1] + ys[0]) * 0.5f;
        ex[0] = mx;
        ey[0] = my;
        for (int i = 0; i < n; i++) {
            ex[i + 1] = xs[i];
            ey[i + 1] = ys[i];
        }
        ex[n + 1] = mx;
        ey[n + 1] = my;
        // Half of width goes into the per-point arrays, one entry per polyline point.
        p.stroke(ex, ey, HudPainter.fill(n + 2, width * 0.5f), HudPainter.fill(n + 2, color),
                HudPainter.fill(n + 2, alpha), n + 2);
    }

    /** Sutherland-Hodgman：只保留 y >= level(屏幕上位于其下方)的部分。 */
    private static float[][] clipBelow(float[] xs, float[] ys, float level) {
        // Each edge adds at most two points, so 2·n slots are enough.
        float[] ox = new float[xs.length * 2];
        float[] oy = new float[xs.length * 2];
        int count = 0;
        for (int i = 0; i < xs.length; i++) {
            int j = (i + 1) % xs.length;
            // A vertex is kept when it lies on or below level in screen space.
            boolean inI = ys[i] >= level;
            boolean inJ = ys[j] >= level;
            if (inI) {
                ox[count] = xs[i];
                oy[count++] = ys[i];
            }
            if (inI != inJ) {
                // Reached only when exactly one endpoint is kept, so ys[j] - ys[i] is nonzero; t
                // places the crossing on edge i→j.
                float t = (level - ys[i]) / (ys[j] - ys[i]);
                ox[count] = Mth.m_14179_(t, xs[i], xs[j]);
                oy[count++] = level;
            }
        }
        // The arrays are trimmed to the points produced; if every vertex lies above level, they
        // come back empty.
        return new float[][]{Arrays.copyOf(ox, count), Arrays.copyOf(oy, count)};
    }
}

/*
 * Draws a progress bar in the right-hand survival column from BaoshiProgressPacket.clientBao,
 * scaled out of 108. The bar is hidden while the value is negative or the local player's body is
 * active, and each hide makes the next draw snap to the actual value. Between draws, static fields
 * carry a smoothed display value, the last value seen, the previous frame time and the time of the
 * last increase, which drives a short spark. At 107 or more the bar turns gold with a breathing
 * rim.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * 宝石进度 HUD：在屏幕右侧生存栏列中绘制进度条、菱形图标与计数。
 */
public final class BaoshiProgressHudRenderer {

    private static final int COLUMN = 81;
    private static final int BODY = 0x05090D;
    private static final int GOLD = 0xB8965F;
    private static final int GOLD_HI = 0xE6CB92;
    private static final int JADE_TOP = 0x8FCDBF;
    private static final int JADE_BOTTOM = 0x2A605D;
    private static final int READY_TOP = 0xF2D69A;
    private static final int READY_BOTTOM = 0x8C6A37;

    /**
     * displayedBao is the lagging value the bar draws; sparkAt uses Long.MIN_VALUE to mean no
     * spark yet.
     */
    private static float displayedBao;
    private static int lastBao = -1;
    private static long previousFrame;
    private static long sparkAt = Long.MIN_VALUE;
    private static boolean initialized;

    private BaoshiProgressHudRenderer() {
    }

    static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                       int screenWidth, int screenHeight) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91066_.f_92062_
                || !gui.shouldDrawSurvivalElements()) {
            return;
        }
        int bao = BaoshiProgressPacket.clientBao();
        if (bao < 0 || BaoshiSyncPacket.clientActive(client.f_91074_.m_20148_())) {
            // Clearing initialized makes the next visible frame start from the real value instead
            // of animating from a stale one.
            initialized = false;
            return;
        }
        long now = System.nanoTime();
        if (!initialized) {
            displayedBao = bao;
            lastBao = bao;
            previousFrame = now;
            initialized = true;
        }
        // Only a rise starts the spark; a drop just animates down.
        if (bao > lastBao) {
            sparkAt = now;
        }
        lastBao = bao;
        // Frame time in seconds, clamped to 0.05, so after a long gap one frame moves the display
        // at most about 33% of the way. At 60 fps, dt ≈ 0.0167 gives a step of about 12.5%.
        float dt = Mth.m_14036_((now - previousFrame) / 1_000_000_000F, 0F, 0.05F);
        previousFrame = now;
        // 指数平滑：显示值逐帧追向实际值
        displayedBao += (bao - displayedBao) * (1F - (float) Math.exp(-8.0F * dt));

        // Full is reached at 107, while the fill fraction is still measured against 108.
        boolean full = bao >= 107;
        float fraction = displayedBao / 108.0F;

        // The column is the 81 pixels ending 91 right of centre. Bumping rightHeight by 10
        // reserves this row, so later right-side elements stack above it.
        int right = screenWidth / 2 + 91;
        int left = right - COLUMN;
        int top = screenHeight - gui.rightHeight;
        gui.rightHeight += 10;

        String label = String.valueOf(bao);
        int labelWidth = client.f_91062_.m_92895_(label);
        int barLeft = left + 7;
        // The bar ends 3 pixels before the count text, so it narrows as the number gets wider.
        int barRight = right - labelWidth - 3;
        int barTop = top + 2;
        int barHeight = 5;
        // The fill uses the inner width inside a 1-pixel border on each side. For example, a
        // 60-pixel bar with displayedBao 54 fills round(58 × 0.5) = 29 pixels.
        int fillWidth = Math.round((barRight - barLeft - 2) * Mth.m_14036_(fraction, 0F, 1F));

        // 集齐时栏上下沿的金线随时间明暗呼吸
        float breathe = full
                ? 0.5F + 0.5F * Mth.m_14031_(now / 1_000_000_000F * 6.2831855F * 0.7F)
                : 0F;

        if (full) {
            // The rim alpha moves between 0.18 and 0.48 with a period of about 1.43 s (1/0.7).
            int rimColor = argb(0.18F + 0.30F * breathe, GOLD_HI);
            graphics.m_280509_(barLeft - 1, barTop - 1, barRight + 1, barTop, rimColor);
            graphics.m_280509_(barLeft - 1, barTop + barHeight, barRight + 1,
                    barTop + barHeight + 1, rimColor);
        }

        // 底座与顶边
        graphics.m_280509_(barLeft, barTop, barRight, barTop + barHeight, argb(0.92F, BODY));
        graphics.m_280509_(barLeft, barTop, barRight, barTop + 1,
                argb(0.9F, full ? GOLD_HI : GOLD));
        // 填充
        if (fillWidth > 0) {
            graphics.m_280024_(barLeft + 1, barTop + 1,
                    barLeft + 1 + fillWidth, barTop + 1 + barHeight - 2,
                    argb(1F, full ? READY_TOP : JADE_TOP),
                    argb(1F, full ? READY_BOTTOM : JADE_BOTTOM));
            // 高光
            graphics.m_280509_(barLeft + 1, barTop + 1, barLeft + 1 + fillWidth, barTop + 2,
                    argb(0.55F, 0xFFFFFF));
        }
        // 四分刻线
        int seg = barRight - barLeft - 2;
        // Draws three dividers at 1/4, 1/2 and 3/4 of the inner width.
        for (int i = 1; i < 4; i++) {
            int x = barLeft + 1 + Math.round(seg * i / 4F);
            graphics.m_280509_(x, barTop + 1, x + 1, barTop + barHeight - 1,
                    argb(0.55F, 0x000000));
        }
        // 增量闪光
        float spark = pulse(now, sparkAt, 450_000_000L); // 450ms
        if (spark > 0F && fillWidth > 0) {
            // The spark sits at the fill edge and fades linearly over the 450 ms pulse.
            int x = barLeft + fillWidth;
            graphics.m_280509_(x - 1, barTop, x + 2, barTop + barHeight,
                    argb(spark * 0.85F, 0xFFFFFF));
            graphics.m_280509_(x - 3, barTop + 2, x + 4, barTop + 3,
                    argb(spark * 0.55F, GOLD_HI));
        }

        // 图标：三层菱形宝石
        int gx = left + 3;
        int gy = barTop + 2;
        // Stacks diamonds of radius 3, 2 and 0 at the same centre, giving a dark outline, a
        // coloured body and a 1-pixel core.
        diamond(graphics, gx, gy, 3, argb(0.95F, BODY));
        diamond(graphics, gx, gy, 2, argb(1F, full ? GOLD_HI : GOLD));
        diamond(graphics, gx, gy, 0, argb(1F, full ? 0xFFF6E0 : 0xC8EEE2));

        // 计数
        graphics.m_280056_(client.f_91062_, label, right - labelWidth, top + 1,
                full ? argb(1F, 0xFFE3AE) : argb(1F, 0xE7E1D4), true);
    }

    /** 实心菱形，半径 0 为点。 */
    private static void diamond(GuiGraphics graphics, int cx, int cy, int radius, int argb) {
        // Row dy has half-width radius − |dy|, so radius 3 draws rows of widths 1, 3, 5, 7, 5, 3,
        // 1.
        for (int dy = -radius; dy <= radius; dy++) {
            int half = radius - Math.abs(dy);
            graphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, argb);
        }
    }

    private static float pulse(long now, long start, long durationNanoseconds) {
        // Falls linearly from 1 at start to 0 at the end of the duration, and is 0 before the
        // start, after the end, or when no start is set.
        if (start == Long.MIN_VALUE) {
            return 0F;
        }
        float t = (float) (now - start) / durationNanoseconds;
        if (t < 0F || t > 1F) {
            return 0F;
        }
        return 1F - t;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is rounded and clamped to 0..255 into the top byte; any top byte in rgb is
        // discarded.
        return Mth.m_14045_(Math.round(alpha * 255F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    public static void reset() {
        // Clearing initialized also makes the next draw snap to the real value.
        initialized = false;
        displayedBao = 0F;
        lastBao = -1;
        previousFrame = 0L;
        sparkAt = Long.MIN_VALUE;
    }
}

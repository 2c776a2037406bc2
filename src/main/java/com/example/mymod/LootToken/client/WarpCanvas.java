package com.example.mymod.LootToken.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** The modal coordinate space plus bounded scaling for the centered modal. */
public final class WarpCanvas {

    public static final float BASE_WIDTH = 640.0F;
    public static final float BASE_HEIGHT = 360.0F;

    private static final float MAX_WIDTH = 800.0F;
    private static final float MAX_HEIGHT = 420.0F;

    /** Modal transform: point = origin + value * scale. */
    public float scale = 1.0F;
    public float originX;
    public float originY;
    /** Logical modal size. */
    public float width = BASE_WIDTH;
    public float height = BASE_HEIGHT;
    /** The complete modal plane visible across the full GUI-scaled screen. */
    public float screenLeft;
    public float screenTop;
    public float screenRight;
    public float screenBottom;

    public void layout(Window window, int guiWidth, int guiHeight) {
        // The lower bound keeps the later division from dividing by zero.
        double guiScale = Math.max(0.001D, window.m_85449_());
        // Here fit is in physical pixels. For 1366x768, fit is about 2.13 and snaps down to 2.0.
        // For 1920x1080 it stays at 3.0.
        double fit = Math.min(window.m_85441_() / BASE_WIDTH, window.m_85442_() / BASE_HEIGHT);
        // From 2x upward the scale snaps down to half steps; below that it stays fractional.
        double modalGuiScale = fit >= 2.0D ? Math.floor(fit * 2.0D) / 2.0D : fit;
        // Dividing by the GUI scale turns the physical-pixel scale into GUI units. For example,
        // modal 3.0 with GUI scale 2 gives scale 1.5.
        scale = (float) (modalGuiScale / guiScale);
        // The logical size grows with the screen up to 800x420. A 960-wide GUI at scale 1.5 gives
        // width 640.
        width = Math.min(MAX_WIDTH, guiWidth / scale);
        height = Math.min(MAX_HEIGHT, guiHeight / scale);
        originX = (guiWidth - width * scale) * 0.5F;
        originY = (guiHeight - height * scale) * 0.5F;
        // These are the screen edges in modal coordinates. Left and top are zero or negative
        // whenever the modal is centred with a margin.
        screenLeft = -originX / scale;
        screenTop = -originY / scale;
        screenRight = width + originX / scale;
        screenBottom = height + originY / scale;
    }

    /** Converts GUI-scaled cursor coordinates to modal coordinates. */
    public float x(double screenX) { return (float) ((screenX - originX) / scale); }

    public float y(double screenY) { return (float) ((screenY - originY) / scale); }

    public void push(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
    }

    public void pop(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }

    /** Scissors in local modal coordinates. */
    public void scissor(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        // The local corners are mapped back through origin and scale and converted to integer GUI
        // pixels.
        graphics.m_280588_(Mth.m_14143_(originX + x0 * scale), Mth.m_14143_(originY + y0 * scale),
                Mth.m_14167_(originX + x1 * scale), Mth.m_14167_(originY + y1 * scale));
    }
}

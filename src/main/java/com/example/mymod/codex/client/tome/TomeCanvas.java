/*
 * Maps the fixed 640×360 tome space onto the GUI. layout sets a uniform scale and centring offsets
 * each frame; the coordinate conversions, pose transform and scissor all read them, so layout must
 * run first. x and y invert guiX and guiY.
 */
package com.example.mymod.codex.client.tome;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** The fixed virtual canvas → centred GUI scale. Pages speak tome px; the canvas enters the pose stack. */
final class TomeCanvas {
    static final float WIDTH = 640F, HEIGHT = 360F;

    float scale = 1F;
    float originX;
    float originY;
    float screenLeft;
    float screenTop;
    float screenRight;
    float screenBottom;

    void layout(Window window, int guiWidth, int guiHeight) {
        double windowScale = Math.max(0.001D, window.m_85449_());
        double fit = Math.min(window.m_85441_() / WIDTH, window.m_85442_() / HEIGHT);
        // From 2× up the fit snaps down to half steps.
        if (fit >= 2.0D) fit = Math.floor(fit * 2.0D) / 2.0D;
        // Dividing by the window's scale factor converts window pixels to GUI units.
        scale = (float) (fit / windowScale);
        originX = (guiWidth - WIDTH * scale) * 0.5F;
        originY = (guiHeight - HEIGHT * scale) * 0.5F;
        // Visible GUI edges in tome px: GUI width 800 at scale 1 gives originX 80, screenLeft -80,
        // screenRight 720.
        screenLeft = -originX / scale;
        screenTop = -originY / scale;
        screenRight = WIDTH + originX / scale;
        screenBottom = HEIGHT + originY / scale;
    }

    float x(double mouseX) { return (float) ((mouseX - originX) / scale); }

    float y(double mouseY) { return (float) ((mouseY - originY) / scale); }

    double guiX(float tomeX) { return originX + tomeX * scale; }

    double guiY(float tomeY) { return originY + tomeY * scale; }

    /**
     * Translate then scale so later draws use tome px; each push needs a pop.
     */
    void push(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0F);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
    }

    void pop(GuiGraphics graphics) { graphics.m_280168_().m_85849_(); }

    void scissor(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        // Start floors, end ceils; max keeps width and height non-negative.
        graphics.m_280588_(Mth.m_14143_(originX + x0 * scale), Mth.m_14143_(originY + y0 * scale),
                Math.max(Mth.m_14143_(originX + x0 * scale), Mth.m_14167_(originX + x1 * scale)),
                Math.max(Mth.m_14143_(originY + y0 * scale), Mth.m_14167_(originY + y1 * scale)));
    }

    void unscissor(GuiGraphics graphics) { graphics.m_280618_(); }
}

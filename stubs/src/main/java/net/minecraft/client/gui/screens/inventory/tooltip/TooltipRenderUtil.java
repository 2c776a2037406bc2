// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    /**
     * Draws nothing; the game's draws the tooltip box.
     */
    public static void m_280205_(GuiGraphics graphics, int x, int y, int width, int height, int z) {
    }

    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z, int backgroundTop,
                                               int backgroundBottom, int borderTop, int borderBottom) {
    }
}

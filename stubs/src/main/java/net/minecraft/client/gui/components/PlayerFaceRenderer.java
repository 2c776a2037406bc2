// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.PlayerFaceRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /**
     * Draws nothing, unlike the game.
     */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }
}

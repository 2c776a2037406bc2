// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    int m_142103_();

    int m_142069_(Font font);

    default void m_142440_(Font font, int mouseX, int mouseY, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
    }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        int left = m_252754_() + 2;
        int right = m_252754_() + m_5711_() - 2;
        graphics.m_280137_(font, m_6035_().getString(), (left + right) / 2, m_252907_() + (m_93694_() - 8) / 2, color);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike the game, pressing by key or by mouse plays no click sound here.
        if (f_93623_ && f_93624_ && m_93696_() && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            m_5691_();
            return true;
        }
        return false;
    }
}

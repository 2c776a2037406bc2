// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's slider, the arrow keys do not move this one and releasing it plays no sound.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (old != f_93577_) {
            m_5697_();
        }
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Button (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected final Button.OnPress f_93717_;

    /**
     * Unlike the game's Button, whose constructor and builder also take a narration supplier, this
     * stub has none, so a button is built from its bounds, message, press action and tooltip
     * alone.
     */
    protected Button(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    protected Button(Button.Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress);
        m_257544_(builder.tooltip);
    }

    public static Button.Builder m_253074_(Component message, Button.OnPress onPress) {
        return new Button.Builder(message, onPress);
    }

    @Override
    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button.Builder m_252794_(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Button.Builder m_252780_(int width) {
            this.width = width;
            return this;
        }

        public Button.Builder m_253046_(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Button.Builder m_252987_(int x, int y, int width, int height) {
            return m_252794_(x, y).m_253046_(width, height);
        }

        public Button.Builder m_257505_(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button m_253136_() {
            return new Button(this);
        }
    }
}

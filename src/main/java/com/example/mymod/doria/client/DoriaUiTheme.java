/*
 * Shared drawing helpers, colours and a custom button for the Doria screens. Panels, section
 * rules, slots, diamonds and corners are built entirely from filled rectangles, outlines and one
 * gradient on the passed GuiGraphics. Screens call drawPanel first, then rules and slots on top.
 * Buttons come from button, which wraps a vanilla builder in DoriaButton so that its look depends
 * on its style, its active flag, hover and an optional selected supplier.
 */
package com.example.mymod.doria.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class DoriaUiTheme {
    /**
     * Colours are ARGB, with alpha in the high byte; DoriaButton depends on this when it swaps a
     * border's alpha.
     */
    static final int PANEL = 0xF3122024;
    static final int PANEL_INNER = 0xF31A2B2F;
    static final int PANEL_SOFT = 0xE8213538;
    static final int SHADOW = 0x99000000;
    static final int MOON = 0xFFEAFBF8;
    static final int AQUA = 0xFF8FE3DE;
    static final int AQUA_DIM = 0xFF568E8B;
    static final int GOLD = 0xFFD8BA76;
    static final int GOLD_BRIGHT = 0xFFF1DA9E;
    static final int MUTED = 0xFF9CB5B3;
    static final int DANGER = 0xFFE58D8D;
    static final int SLOT = 0xFF172529;
    static final int SLOT_BORDER = 0xFF345156;

    private DoriaUiTheme() {
    }

    static void drawPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        // The shadow is offset 4 right and 5 down, and the opaque panel fill drawn next covers all
        // of it except that offset strip.
        graphics.m_280509_(left + 4, top + 5, left + width + 4, top + height + 5, SHADOW);
        graphics.m_280509_(left, top, left + width, top + height, PANEL);
        graphics.m_280637_(left, top, width, height, 0xFF263D41);
        // The gradient is inset 2 pixels, so the 1-pixel outline and a 1-pixel ring of base colour
        // stay visible.
        graphics.m_280024_(left + 2, top + 2, left + width - 2, top + height - 2, PANEL_INNER, PANEL);
        graphics.m_280509_(left + 16, top + 3, left + width - 16, top + 4, GOLD);
        graphics.m_280509_(left + 30, top + 5, left + width - 30, top + 6, 0x66568E8B);
        drawCorner(graphics, left + 3, top + 3, false, false);
        // Right and bottom corners start at width - 4 or height - 4, because each arm begins at
        // the start point and extends one pixel past its end.
        drawCorner(graphics, left + width - 4, top + 3, true, false);
        drawCorner(graphics, left + 3, top + height - 4, false, true);
        drawCorner(graphics, left + width - 4, top + height - 4, true, true);
    }

    static void drawSectionRule(GuiGraphics graphics, int centerX, int y, int halfWidth) {
        // The gaps run from centerX - 7 to centerX + 8, which leaves room for the radius 3 diamond
        // spanning centerX - 3 to centerX + 3.
        graphics.m_280509_(centerX - halfWidth, y, centerX - 7, y + 1, 0x774A7475);
        graphics.m_280509_(centerX + 8, y, centerX + halfWidth, y + 1, 0x774A7475);
        drawDiamond(graphics, centerX, y, 3, GOLD);
        // A smaller diamond in panel colour over the gold one leaves a hollow gold outline.
        drawDiamond(graphics, centerX, y, 1, PANEL);
    }

    static void drawSlot(GuiGraphics graphics, int x, int y, SlotState state) {
        int border = switch (state) {
            case NORMAL -> SLOT_BORDER;
            case SELECTED -> AQUA;
            case SOURCE -> GOLD;
            case DENIED -> DANGER;
        };
        // Layers from outside in: a dark 20-pixel ring, a 1-pixel state border, then the 16 by 16
        // slot face at x, y.
        graphics.m_280509_(x - 2, y - 2, x + 18, y + 18, 0x88000000);
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, border);
        graphics.m_280509_(x, y, x + 16, y + 16, SLOT);
        if (state == SlotState.SELECTED) {
            graphics.m_280509_(x + 1, y + 1, x + 15, y + 2, 0xAAA7FFF5);
            drawDiamond(graphics, x + 15, y + 1, 2, GOLD_BRIGHT);
        } else if (state == SlotState.SOURCE) {
            graphics.m_280509_(x + 1, y + 14, x + 15, y + 15, 0xAAE7C98B);
        }
    }

    static Button button(Component label, Button.OnPress action, int x, int y, int width, int height,
                         ButtonStyle style, BooleanSupplier selected) {
        // A null supplier becomes an always-false one, so DoriaButton can call it without
        // checking.
        return new DoriaButton(Button.m_253074_(label, action).m_252987_(x, y, width, height),
                style, selected == null ? () -> false : selected);
    }

    static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Each row spans 2·span + 1 pixels, so a radius of 3 gives rows 1, 3, 5, 7, 5, 3, 1
            // wide.
            int span = radius - Math.abs(dy);
            graphics.m_280509_(centerX - span, centerY + dy, centerX + span + 1, centerY + dy + 1, color);
        }
    }

    private static void drawCorner(GuiGraphics graphics, int x, int y, boolean right, boolean bottom) {
        int dx = right ? -1 : 1;
        int dy = bottom ? -1 : 1;
        int end = x + dx * 5;
        int endY = y + dy * 5;
        // Each arm covers 6 pixels; for x = 3 with right false, end = 8 and the fill spans 3 to 9.
        graphics.m_280509_(Math.min(x, end), y, Math.max(x, end) + 1, y + 1, 0xFF6A9695);
        graphics.m_280509_(x, Math.min(y, endY), x + 1, Math.max(y, endY) + 1, 0xFF6A9695);
    }

    enum SlotState {NORMAL, SELECTED, SOURCE, DENIED}
    enum ButtonStyle {PRIMARY, SECONDARY, CHOICE}

    private static final class DoriaButton extends Button {
        private final ButtonStyle style;
        private final BooleanSupplier selected;

        private DoriaButton(Builder builder, ButtonStyle style, BooleanSupplier selected) {
            super(builder);
            this.style = style;
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.m_198029_();
            boolean choice = this.selected.getAsBoolean();
            int fill;
            int border;
            int text;
            // An inactive button takes this grey look whatever its style. CHOICE without a true
            // supplier falls through to the secondary look, and PRIMARY ignores the supplier.
            if (!this.f_93623_) {
                fill = 0xFF172124;
                border = 0xFF344448;
                text = 0xFF657675;
            } else if (this.style == ButtonStyle.PRIMARY) {
                fill = hovered ? 0xFF2B5555 : 0xFF214344;
                border = hovered ? GOLD_BRIGHT : AQUA;
                text = hovered ? GOLD_BRIGHT : MOON;
            } else if (this.style == ButtonStyle.CHOICE && choice) {
                fill = hovered ? 0xFF354A43 : 0xFF2B403B;
                border = hovered ? GOLD_BRIGHT : GOLD;
                text = GOLD_BRIGHT;
            } else {
                fill = hovered ? 0xFF273A3E : 0xFF1D2E32;
                border = hovered ? AQUA : 0xFF466064;
                text = hovered ? MOON : MUTED;
            }
            // A translucent shadow offset 2 right and 3 down, drawn before the fill covers the
            // overlapping part.
            graphics.m_280509_(this.m_252754_() + 2, this.m_252907_() + 3,
                    this.m_252754_() + this.m_5711_() + 2, this.m_252907_() + this.m_93694_() + 3, 0x77000000);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.m_5711_(),
                    this.m_252907_() + this.m_93694_(), fill);
            graphics.m_280637_(this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), border);
            // The border colour's alpha is replaced with 0x77, so AQUA 0xFF8FE3DE becomes
            // 0x778FE3DE for this inner top highlight, inset 4 pixels per side.
            graphics.m_280509_(this.m_252754_() + 4, this.m_252907_() + 2, this.m_252754_() + this.m_5711_() - 4,
                    this.m_252907_() + 3, border & 0x00FFFFFF | 0x77000000);
            if (this.style == ButtonStyle.CHOICE && choice) {
                // A selected choice gets a small gold diamond 8 pixels in from the left, centered
                // vertically.
                drawDiamond(graphics, this.m_252754_() + 8, this.m_252907_() + this.m_93694_() / 2, 2, GOLD_BRIGHT);
            }
            // The label comes last, via m_280139_ with the font and the text colour chosen above,
            // so it sits over the fill and markers.
            this.m_280139_(graphics, Minecraft.m_91087_().f_91062_, text);
        }
    }
}

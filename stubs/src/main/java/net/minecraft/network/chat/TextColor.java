// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb);
    }

    public static TextColor m_131270_(ChatFormatting format) {
        Integer colour = format.m_126665_();
        return colour == null ? null : new TextColor(colour);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // This always gives the #RRGGBB form. For a formatting colour the game gives its name
        // instead.
        return String.format("#%06X", value);
    }
}

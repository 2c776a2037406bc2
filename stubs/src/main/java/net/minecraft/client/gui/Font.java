// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (plain replacement; the real game can't be had here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * The default font's metrics without its glyph atlas: each character has the advance the vanilla ASCII font gives it
 * (6 for most, narrower for i, l, punctuation), bold adds one. Drawing does nothing and returns the end x.
 */
public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    public Font() {
    }

    static float advance(int codePoint, Style style) {
        float width = switch (codePoint) {
            case 'i', '!', ',', '.', ':', ';', '|', '\'' -> 2.0F;
            case 'l', '`' -> 3.0F;
            case 'I', 't', '[', ']', ' ' -> 4.0F;
            case 'f', 'k', '<', '>', '{', '}', '(', ')', '"', '*' -> 5.0F;
            default -> codePoint == 0x00A7 ? 0.0F : 6.0F;
        };
        return style != null && style.m_131154_() ? width + 1.0F : width;
    }

    public int m_92895_(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.m_92353_(text));
    }

    public int m_92852_(FormattedText text) {
        return (int) Math.ceil(splitter.m_92384_(text));
    }

    public int m_92724_(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.m_92336_(text));
    }

    public String m_92834_(String text, int width) {
        return splitter.m_92410_(text, width, Style.f_131099_);
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.m_92414_(text, width, Style.f_131099_)) {
            // Each line comes back as unstyled text, while the game keeps the style of each part
            // of a wrapped line.
            lines.add(Component.m_237113_(line.getString()).m_7532_());
        }
        return lines;
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers,
                         Font.DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + m_92895_(text)) + (dropShadow ? 1 : 0);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers,
                         Font.DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + m_92852_(text)) + (dropShadow ? 1 : 0);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                         MultiBufferSource buffers, Font.DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + m_92724_(text)) + (dropShadow ? 1 : 0);
    }

    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f pose,
                          MultiBufferSource buffers, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}

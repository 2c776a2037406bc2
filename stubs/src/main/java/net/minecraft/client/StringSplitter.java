// Stand-in for Minecraft 1.20.1's net.minecraft.client.StringSplitter (plain replacement; the real game can't be had here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures and wraps text by character advances (styles inside a text are not tracked: the given style applies). */
public class StringSplitter {
    private final StringSplitter.WidthProvider widthProvider;

    public StringSplitter(StringSplitter.WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float m_92353_(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint == 0x00A7 && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += widthProvider.m_92515_(codePoint, Style.f_131099_);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public float m_92384_(FormattedText text) {
        return m_92353_(text.getString());
    }

    public float m_92336_(FormattedCharSequence text) {
        float[] width = {0.0F};
        text.m_13731_((index, style, codePoint) -> {
            width[0] += widthProvider.m_92515_(codePoint, style);
            return true;
        });
        return width[0];
    }

    public String m_92410_(String text, int maxWidth, Style style) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += widthProvider.m_92515_(codePoint, style);
            // Unlike the game, which skips § formatting codes here, this loop measures the letter
            // after a § as an ordinary character.
            if (width > maxWidth) {
                return text.substring(0, i);
            }
            i += Character.charCount(codePoint);
        }
        return text;
    }

    /** Wraps at spaces where it can, breaking a word only when it alone is wider than the line; keeps newlines. */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        return m_92432_(text.getString(), maxWidth, style);
    }

    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            int start = 0;
            while (start < paragraph.length()) {
                float width = 0.0F;
                int end = start;
                int lastSpace = -1;
                while (end < paragraph.length()) {
                    int codePoint = paragraph.codePointAt(end);
                    float advance = widthProvider.m_92515_(codePoint, style);
                    if (width + advance > maxWidth && end > start) {
                        break;
                    }
                    if (codePoint == ' ') {
                        lastSpace = end;
                    }
                    width += advance;
                    end += Character.charCount(codePoint);
                }
                if (end < paragraph.length() && lastSpace > start) {
                    lines.add(Component.m_237113_(paragraph.substring(start, lastSpace)));
                    start = lastSpace + 1;
                } else {
                    lines.add(Component.m_237113_(paragraph.substring(start, end)));
                    start = end;
                }
            }
            if (paragraph.isEmpty()) {
                lines.add(Component.m_237113_(""));
            }
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float m_92515_(int codePoint, Style style);
    }
}

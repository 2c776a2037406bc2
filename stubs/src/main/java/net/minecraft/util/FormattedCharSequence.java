// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (plain replacement; the real game can't be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: hands each code point with its style to the sink, stopping when it answers false */
    boolean m_13731_(FormattedCharSink sink);

    /** forward: the text's code points, all in one style */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> {
            // The index counts code points and lone surrogates pass through unchanged, where the
            // game gives char indices and sends U+FFFD instead.
            for (int i = 0, index = 0; i < text.length(); index++) {
                int codePoint = text.codePointAt(i);
                if (!sink.m_6411_(index, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}

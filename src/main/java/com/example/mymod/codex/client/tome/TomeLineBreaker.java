/*
 * Wraps each paragraph greedily. It appends characters and remembers where the line may break.
 * When the next character would overflow, it cuts at the last remembered break, and the remainder
 * starts the next line.
 */
package com.example.mymod.codex.client.tome;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Breaks plain text into lines no wider than a width, measured by the given function (the font's
 * width). Newlines start new lines and blank lines stay as empty strings. Latin text breaks at
 * spaces; CJK text may break between any two characters, but never before closing punctuation. A
 * word longer than the width is cut where it overflows.
 */
final class TomeLineBreaker {
    /** Punctuation that must not begin a line. */
    private static final String NO_LINE_START = "，。、；：！？）」』】》〉…—,.;:!?)]}%";

    private TomeLineBreaker() {
    }

    static List<String> lines(String text, int width, ToIntFunction<String> widthOf) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives the lines "a" and "".
        for (String paragraph : text.split("\n", -1)) {
            wrap(paragraph, width, widthOf, out);
        }
        return out;
    }

    private static void wrap(String paragraph, int width, ToIntFunction<String> widthOf, List<String> out) {
        StringBuilder line = new StringBuilder();
        // Lengths of line at which it may be broken, in rising order.
        List<Integer> breaks = new ArrayList<>();
        for (int i = 0; i < paragraph.length(); i++) {
            char c = paragraph.charAt(i);
            boolean closing = NO_LINE_START.indexOf(c) >= 0;
            // Example: for "好。" a break is recorded after 好, and 。 removes it, so the mark stays
            // on 好's line.
            if (closing && !breaks.isEmpty() && breaks.get(breaks.size() - 1) == line.length()) {
                // No break right before closing punctuation.
                breaks.remove(breaks.size() - 1);
            } else if (!closing && cjk(c) && line.length() > 0) {
                breaks.add(line.length());
            }
            // Measures the line with c added. The non-empty check lets a lone character wider than
            // width still take a line.
            if (line.length() > 0 && widthOf.applyAsInt(line.toString() + c) > width) {
                // An overflowing space is dropped and ends the line.
                if (c == ' ') {
                    out.add(line.toString().stripTrailing());
                    line.setLength(0);
                    breaks.clear();
                    continue;
                }
                // Example: "hello wor" overflowing on "l" cuts at the break after the space,
                // putting out "hello" and carrying "wor". With no break, the word is cut at the
                // current length.
                int at = breaks.isEmpty() ? line.length() : breaks.get(breaks.size() - 1);
                if (at <= 0) {
                    at = line.length();
                }
                String rest = line.substring(at).stripLeading();
                out.add(line.substring(0, at).stripTrailing());
                line.setLength(0);
                line.append(rest);
                breaks.clear();
            }
            line.append(c);
            if (c == ' ' || cjk(c)) {
                breaks.add(line.length());
            }
        }
        // Always adds the last line, so an empty paragraph yields one empty string.
        out.add(line.toString().stripTrailing());
    }

    /**
     * Also counts the CJK symbols block and the full-width forms, so marks such as 、 and ， are
     * treated as CJK.
     */
    private static boolean cjk(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || (c >= '\u3000' && c <= '\u303F') || (c >= '\uFF00' && c <= '\uFFEF');
    }
}

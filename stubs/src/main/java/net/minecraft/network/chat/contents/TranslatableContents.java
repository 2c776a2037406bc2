// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.TranslatableContents (plain replacement; the real game can't be had here).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    /** The translation with its %s / %1$s arguments filled in; the key itself when no language has it. */
    @Override
    public String text() {
        Language language = Language.m_128107_();
        String format = language.m_6722_(key) ? language.m_6834_(key) : fallback != null ? fallback : key;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) {
                j++;
            }
            if (format.charAt(j) == '%' && j == i + 1) {
                out.append('%');
                i = j;
            } else if (format.charAt(j) == '$' && j + 1 < format.length() && format.charAt(j + 1) == 's') {
                out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                i = j + 1;
            } else if (format.charAt(j) == 's' && j == i + 1) {
                out.append(arg(next++));
                i = j;
            } else {
                out.append(c);
            }
        }
        // When the text used is the key itself, the arguments are appended in brackets here. The
        // game shows the bare key.
        if (format.equals(key) && args.length > 0 && !key.contains("%")) {
            out.append(Arrays.toString(Arrays.stream(args).map(TranslatableContents::plain).toArray()));
        }
        return out.toString();
    }

    /**
     * An index past the arguments gives an empty string here. The game treats that format as
     * broken and shows the unfilled format string.
     */
    private String arg(int index) {
        return index >= 0 && index < args.length ? plain(args[index]) : "";
    }

    private static String plain(Object arg) {
        return arg instanceof FormattedText text ? text.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }
}

/*
 * Formats tick counts as timer text at 20 ticks per second, treating negative values as zero.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Locale;

/**
 * 统一烬火王计时的显示格式。
 */
public final class EmberThroneTimeText {
    private EmberThroneTimeText() {}

    public static String format(long ticks) {
        long safe = Math.max(0L, ticks);
        long totalSeconds = safe / 20L;
        // Each leftover tick is 5 hundredths of a second; e.g. 1234 ticks is 61 s plus 14 ticks,
        // giving "01:01.70". Minutes are not split into hours, so the minute field grows past two
        // digits after 99 minutes.
        long centiseconds = (safe % 20L) * 5L;
        return String.format(Locale.ROOT, "%02d:%02d.%02d",
                totalSeconds / 60L, totalSeconds % 60L, centiseconds);
    }

    public static String compact(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L);
    }
}

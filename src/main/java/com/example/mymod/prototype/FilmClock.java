package com.example.mymod.prototype;

/**
 * Global time-stretch factor for filmed playback. 1.0 means normal speed.
 */
public final class FilmClock {
    private FilmClock() {}

    private static volatile float stretch = 1f;

    public static float stretch() {
        return stretch;
    }

    /** Sets the stretch factor, clamped to at least 1. */
    public static void set(float s) {
        // Anything below 1, including negatives, becomes 1. A NaN argument still yields NaN.
        stretch = Math.max(1f, s);
    }
}

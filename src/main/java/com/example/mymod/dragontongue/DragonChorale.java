/*
 * Static timing and note tables for a five-voice piece: callers turn an age in ticks into a chord
 * with chordAt, then ask each voice whether it sings and which note it has.
 */
package com.example.mymod.dragontongue;

/**
 * Composition helper for the Chorale of Dragon Names.
 *
 * <p>Five voices enter two chords apart and sing sixteen chords of twelve game
 * ticks each; the last chord is held for {@link #LAST_HELD} ticks.</p>
 */
public final class DragonChorale {
    public static final int CHORDS = 16;
    public static final int CHORD_TICKS = 12;
    public static final int LAST_HELD = 50;
    public static final int ENTRY = 2;
    /**
     * 15 chords of 12 ticks plus the 50-tick last chord gives 230 ticks.
     */
    public static final int LENGTH = (CHORDS - 1) * CHORD_TICKS + LAST_HELD;

    private static final int[][] VOICES = {
            {75, 73, 71, 68, 71, 76, 73, 70, 75, 76, 78, 73, 71, 73, 70, 71},
            {47, 42, 44, 40, 47, 52, 54, 42, 44, 40, 51, 42, 40, 49, 42, 35},
            {66, 66, 63, 64, 66, 68, 66, 66, 68, 68, 71, 70, 68, 68, 66, 66},
            {59, 61, 59, 59, 63, 59, 58, 61, 59, 59, 63, 61, 64, 64, 61, 63},
            {78, 78, 80, 80, 78, 80, 78, 78, 80, 80, 83, 82, 80, 80, 78, 78}
    };

    private DragonChorale() {
    }

    public static int voices() {
        return VOICES.length;
    }

    /**
     * Indexes the table directly, so voice must be 0 to 4 and chord 0 to 15.
     */
    public static int note(int voice, int chord) {
        return VOICES[voice][chord];
    }

    public static int entry(int voice) {
        return voice * ENTRY;
    }

    /**
     * With count 5, voice 3 first sings at chord 6 because entry(3) is 6; a voice at or past count
     * never sings.
     */
    public static boolean sings(int voice, int chord, int count) {
        return voice < count && voice < VOICES.length && chord >= entry(voice);
    }

    /**
     * Ages 0 to 229 map to age / 12 capped at 15, so age 185 and age 229 both give 15 while the
     * last chord is held; negative ages and ages of 230 or more give -1.
     */
    public static int chordAt(long age) {
        return age < 0L || age >= LENGTH ? -1 : (int) Math.min(CHORDS - 1L, age / CHORD_TICKS);
    }

    public static boolean strong(int chord) {
        return chord % 2 == 0;
    }

    public static boolean last(int chord) {
        return chord == CHORDS - 1;
    }

    /**
     * Rises linearly from 0.45 at chord 0 to 0.73 at chord 14, then jumps to 0.85 on the last
     * chord.
     */
    public static float loudness(int chord) {
        return last(chord) ? 0.85F : 0.45F + 0.30F * chord / (CHORDS - 1.0F);
    }
}

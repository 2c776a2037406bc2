package com.example.mymod.kingarmor.boss;

/**
 * The champion-arena reel timeline, in wall-clock milliseconds:
 * <ol>
 *   <li>{@link #INTRO_MS} — the intro.</li>
 *   <li>For each of up to {@link #MAX} fighters: {@link #CARD_MS} for the intro
 *       card, then {@link #clipMs()} of footage ({@link EmberArenaReplay}).</li>
 *   <li>{@link #OUTRO_MS} — the outro.</li>
 * </ol>
 */
public final class ArenaReelTimeline {
    private ArenaReelTimeline() {}

    /** The reel shows at most this many fighter cards. */
    public static final int MAX = 5;
    /** The intro. */
    public static final long INTRO_MS = 1400;
    /** An intro card per reel fighter. */
    public static final long CARD_MS = 1500;
    /** The outro. */
    public static final long OUTRO_MS = 1100;

    /** Length of one footage clip. */
    public static long clipMs() {
        return EmberArenaReplay.footageMs(65, 50);
    }

    /** Total wall-clock length of a reel that runs {@code cast} fighters (clamped to 0..{@link #MAX}). */
    public static long totalMs(int cast) {
        // cast is clamped, so 7 counts as 5 and negatives as 0. With no fighters the reel is 1400
        // + 1100 = 2500 ms.
        return INTRO_MS + Math.min(MAX, Math.max(0, cast)) * (CARD_MS + clipMs()) + OUTRO_MS;
    }

    /** {@link #totalMs} in server ticks (50ms), plus 4 ticks of padding. */
    public static int ticks(int cast) {
        // ceil rounds a partial tick up: 2500 ms gives 50 ticks, plus 4, for 54.
        return (int) Math.ceil(totalMs(cast) / 50.0) + 4;
    }
}

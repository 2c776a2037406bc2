package com.example.mymod.legion.lane;

/**
 * The two side fronts, west and east: each breaches after a delay and sends
 * king and rebel waves on their own cadences, sized by a 0..1 scale per side.
 */
public final class SideFronts {

    public static final int WEST = 0;
    public static final int EAST = 1;

    /** First king wave of a front (seconds), staggered per side. */
    public static final int KING_FIRST = 10;
    public static final int KING_STAGGER = 15;
    /** King wave cadence. */
    public static final int KING_EVERY = 16;
    /** King wave size range and the cap on living kings per side. */
    public static final int KING_WAVE_LEAST = 3;
    public static final int KING_WAVE_MOST = 7;
    public static final int KING_CAP = 22;
    /** Second a front breaches, staggered per side. */
    public static final int BREACH_AT = 35;
    public static final int BREACH_STAGGER = 20;
    /** Rebel wave cadence. */
    public static final int REBEL_EVERY = 10;
    /** Rebel wave size range and the target of living rebels per side. */
    public static final int REBEL_WAVE_LEAST = 4;
    public static final int REBEL_WAVE_MOST = 10;
    public static final int REBEL_TARGET = 26;

    /** One second's wave sizes per side, and the side that breached this
     *  second (-1 for none). */
    public record Report(int[] kingWave, int[] rebelWave, int breach) {}

    private final boolean[] breached = new boolean[2];
    private final int[] nextKing = new int[2];
    private final int[] nextRebel = new int[2];
    private boolean open;
    private int second;

    public boolean open() {
        return open;
    }

    public boolean breached(int side) {
        return breached[side];
    }

    public void start() {
        // Calling start() while open changes nothing. After stop(), it resets the clock and
        // schedules, but breached flags stay set.
        if (open) {
            return;
        }
        open = true;
        second = 0;
        for (int side = WEST; side <= EAST; side++) {
            // West's first king wave is at 10, east's at 25.
            nextKing[side] = KING_FIRST + side * KING_STAGGER;
            // Rebel waves start at once.
            nextRebel[side] = 0;
        }
    }

    public void stop() {
        open = false;
    }

    /** One second: living kings and rebels per side and a 0..1 scale per
     *  side in; the wave sizes and the breach out. */
    public Report second(int[] kingAlive, int[] rebelAlive, double[] spent) {
        int[] king = new int[2];
        int[] rebel = new int[2];
        // While closed, waves are zero and the clock does not advance.
        if (!open) {
            return new Report(king, rebel, -1);
        }
        int breach = -1;
        for (int side = WEST; side <= EAST; side++) {
            // Only one side is reported per second; with a stagger of 20, west breaches at 35 and
            // east at 55.
            if (!breached[side] && second >= BREACH_AT + side * BREACH_STAGGER) {
                breached[side] = true;
                breach = side;
            }
            if (second >= nextKing[side]) {
                king[side] = Math.max(0, Math.min(
                        scaled(KING_WAVE_LEAST, KING_WAVE_MOST, spent[side]),
                        KING_CAP - kingAlive[side]));
                // The next wave is scheduled even when the cap leaves this one empty.
                nextKing[side] = second + KING_EVERY;
            }
            if (second >= nextRebel[side]) {
                // Rebel waves shrink as the scale grows.
                rebel[side] = Math.max(0, Math.min(
                        scaled(REBEL_WAVE_MOST, REBEL_WAVE_LEAST, spent[side]),
                        REBEL_TARGET - rebelAlive[side]));
                nextRebel[side] = second + REBEL_EVERY;
            }
        }
        // The clock advances last, so the first call runs at second 0 and the rebel waves spawn at
        // once.
        second++;
        return new Report(king, rebel, breach);
    }

    /**
     * With a scale of 0.5, kings give round(3 + 4 * 0.5) = 5, and rebels, with the ends swapped,
     * give round(10 - 6 * 0.5) = 7.
     */
    private static int scaled(int least, int most, double spent) {
        // Linear from least to most over the scale, clamped to 0..1.
        double paid = Math.max(0, Math.min(1, spent));
        return (int) Math.round(least + (most - least) * paid);
    }

}

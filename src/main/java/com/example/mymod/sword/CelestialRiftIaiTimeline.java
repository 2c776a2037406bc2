/*
 * Tick constants for a charged draw followed by a run of cuts, with helpers that derive each cut's
 * tick and the later sheathe and resolve ticks from a cut count and interval.
 */
package com.example.mymod.sword;

public final class CelestialRiftIaiTimeline {
    public static final int PERFECT_FROM = 13;
    public static final int PERFECT_AT = 17;
    public static final int PERFECT_TO = 21;
    public static final int AUTO_RELEASE = 60;
    public static final float PERFECT_BONUS = 1.20F;
    public static final int DRAW = 3;
    public static final int ZANSHIN = 2;
    public static final int SHEATHE = 14;
    public static final int RIPPLE = 3;
    public static final int BURST_DELAY = 8;

    private CelestialRiftIaiTimeline() {
    }

    public static boolean perfect(int tick) {
        // Inclusive window of ticks 13..21.
        return tick >= PERFECT_FROM && tick <= PERFECT_TO;
    }

    public static int interval(int energy) {
        // With 3 or more energy the cuts land every tick; with less, every 2 ticks.
        return energy >= 3 ? 1 : 2;
    }

    public static int cutAt(int cutIndex, int interval) {
        // Cut n lands at DRAW + n × interval: cut 2 at interval 2 is tick 7.
        return DRAW + cutIndex * interval;
    }

    public static int lastCut(int cutIndex, int interval) {
        // Zero cuts are clamped to the same last tick as one cut. For example, 3 cuts at interval
        // 1 give a last cut at 5, sheathe from 7 and resolve at 21.
        return cutAt(Math.max(0, cutIndex - 1), interval);
    }

    public static int sheatheFrom(int cutIndex, int interval) {
        return lastCut(cutIndex, interval) + ZANSHIN;
    }

    public static int resolveAt(int cutIndex, int interval) {
        return sheatheFrom(cutIndex, interval) + SHEATHE;
    }
}

package com.example.mymod.Divine.colossus;

/**
 * Kneeling and standing of the colossus around the dusk and dawn travels,
 * and the moon and silk levels that follow them.
 */
public final class ColossusPosture {
    public static final int NONE = 0, DUSK = 1, DAWN = 2, LAST = 3;

    /** Durations in ticks. */
    public static final double KNEEL = 70.0;
    public static final double LOWER_FROM = 40.0;
    public static final double LOWER = 70.0;
    /**
     * HOLD is 120 ticks and READY 110.
     */
    public static final double HOLD = 24 * 5.0;
    public static final double READY = 22 * 5.0;
    public static final double RAISE = 70.0;
    public static final double STAND_AFTER = 40.0;
    public static final double STAND = 80.0;
    /** The travels run 12700 → 13100 (dusk) and 22700 → 23100 (dawn). */
    public static final long DUSK_FROM = 12_700, DUSK_TO = 13_100;
    public static final long DAWN_FROM = 22_700, DAWN_TO = 23_100;
    private static final double ITS_OWN = 16.0 * 50.0; // how long the last posture drives moon and silk

    private int kind = NONE;
    private int lastKind = NONE;
    private double start = Double.NaN, rise = Double.NaN;
    private double lastStart = Double.NaN, lastRise = Double.NaN;

    /**
     * The rise comes READY + HOLD later: start 1000 rises at 1230.
     */
    public void begin(int kind, double start) {
        set(kind, start, start + READY + HOLD);
    }

    /**
     * The last* fields survive clear(), so moon and silk keep following this posture for ITS_OWN
     * ticks.
     */
    public void set(int kind, double start, double rise) {
        this.kind = kind;
        this.start = start;
        this.rise = rise;
        lastKind = kind;
        lastStart = start;
        lastRise = rise;
    }

    /** Only ever moves the rise earlier. */
    public void riseAt(double rise) {
        // Before any set, rise is NaN and the comparison is false, so nothing changes.
        if (rise < this.rise) this.rise = this.lastRise = rise;
    }

    public void clear() {
        kind = NONE;
        start = rise = Double.NaN;
    }

    public int kind() {
        return kind;
    }

    public boolean begun() {
        return !Double.isNaN(start);
    }

    public double start() {
        return start;
    }

    public double rise() {
        return rise;
    }

    /** Whether the posture still moves the rig at this time. */
    public boolean active(double time) {
        // Active until 120 ticks after the rise (STAND_AFTER 40 + STAND 80).
        return begun() && time < rise + STAND_AFTER + STAND;
    }

    /** 0 at rest → 1 on its knees. */
    public double kneel(double time) {
        if (!begun() || time <= start) return 0.0;
        // With start 0 and rise 230, kneel is full at 70, holds, and eases back from 270 to 350.
        if (time < rise) return ease((time - start) / KNEEL);
        // A rise before KNEEL ends stands up from the partial value reached.
        return ease((rise - start) / KNEEL) * (1.0 - ease((time - rise - STAND_AFTER) / STAND));
    }

    /** 0 at rest → 1 fully lowered. */
    public double lower(double time) {
        if (!begun() || time <= start) return 0.0;
        // Lowering starts 40 ticks after start and is full 70 later; after the rise it eases out
        // with no delay.
        if (time < rise) return ease((time - start - LOWER_FROM) / LOWER);
        return ease((rise - start - LOWER_FROM) / LOWER) * (1.0 - ease((time - rise) / LOWER));
    }

    /**
     * 0 by day, eases to 1 over 400 ticks from 13100 (0.5 at 13300), holds until 22700, then
     * returns to 0 by 23100.
     */
    public static double byTheHour(long dayTime) {
        if (dayTime >= DUSK_TO && dayTime < DAWN_FROM) {
            return ease((dayTime - DUSK_TO) / 400.0);
        }
        if (dayTime >= DAWN_FROM && dayTime < DAWN_TO) {
            return 1.0 - ease((dayTime - DAWN_FROM) / 400.0);
        }
        return 0.0;
    }

    /** Whether the last posture still drives moon and silk. */
    private boolean speaking(double time) {
        // Speaks for 800 ticks from the last start, even after clear().
        return lastKind != NONE && time >= lastStart && time < lastStart + ITS_OWN;
    }

    /** The end of the ready stretch, or the rise if that came first. */
    private double touch() {
        // start 1000 and rise 1230 touch at 1110; a rise at 1050 touches at 1050.
        return Math.min(lastStart + READY, lastRise);
    }

    /** Time since touch() while the last posture speaks; NaN otherwise. */
    public double sinceTouch(double time) {
        return speaking(time) ? time - touch() : Double.NaN;
    }

    /** Whether the last posture was a dusk one. */
    public boolean taking() {
        return lastKind == DUSK;
    }

    public double moon(double time, long dayTime) {
        if (!speaking(time)) return byTheHour(dayTime);
        // LAST keeps the moon at 0 while it speaks.
        if (lastKind == LAST) return 0.0;
        // Dusk: rises over 120 ticks from 10 before the rise; dawn: falls over 80 from 20 before
        // touch.
        return lastKind == DUSK
                ? ease((time - (lastRise - 10.0)) / 120.0)
                : 1.0 - ease((time - (touch() - 20.0)) / 80.0);
    }

    public double silk(double time, long dayTime) {
        return speaking(time) ? (lastKind == LAST ? 0.0 : 1.0) : byTheHour(dayTime);
    }

    /** How far the silk has reached (1 outside a posture). */
    public double silkReach(double time) {
        if (!speaking(time)) return 1.0;
        // Dusk reach grows over 170 ticks from 20 after touch; dawn reach shrinks over 150 from
        // touch.
        return lastKind == DUSK
                ? ease((time - touch() - 20.0) / 170.0)
                : 1.0 - ease((time - touch()) / 150.0);
    }

    private static double ease(double t) {
        // Clamped smootherstep: 0 → 0, 0.5 → 0.5, 1 → 1; NaN passes through as NaN.
        double c = t < 0 ? 0 : Math.min(1, t);
        return c * c * c * (c * (c * 6 - 15) + 10);
    }
}

package com.example.mymod.gentleman.entity;

/**
 * Pure timing and angle math of the Gentleman's spinning sweep: every sweep starts at its own angle, turns once in a
 * pseudo-random direction, and is preceded by a telegraph window.
 */
public final class CourtSweep {
    public static final int LEAP_TICKS = 24;
    public static final int RAISE_TICKS = 24;
    public static final int INTERVAL = 30;
    public static final int SWEEP_TICKS = 8;
    public static final int TELEGRAPH = 16;
    public static final int RECOVER = 20;
    public static final int RETURN_LEAP = 20;
    /** Golden-angle step between successive sweep starts. */
    public static final double START_STEP = 137.5;
    public static final double DAMAGE_FRACTION = 0.8;
    public static final double SAFE_HEIGHT = 4.0;
    public static final int MIN_SWEEPS = 3;
    public static final int MAX_SWEEPS = 6;
    public static final int CROWD_LIMIT = 12;

    private CourtSweep() {
    }

    public static int sweepStart(int sweep) {
        // Sweeps follow the leap and raise, 30 ticks apart: sweep 0 starts at 48, sweep 2 at 108.
        return LEAP_TICKS + RAISE_TICKS + sweep * INTERVAL;
    }

    public static int sweepsEnd(int sweeps) {
        // Expects at least one sweep. With 3 sweeps this is 108 + 8 = 116.
        return sweepStart(sweeps - 1) + SWEEP_TICKS;
    }

    /** Total move length: leap, raise and sweeps, then the recovery and the return leap. */
    public static int totalTicks(int sweeps) {
        // With 3 sweeps: 116 + 20 + 20 = 156 ticks.
        return sweepsEnd(sweeps) + RECOVER + RETURN_LEAP;
    }

    public static double startAngle(double seed, int sweep) {
        return seed + sweep * START_STEP;
    }

    /** Spin direction (+1 or -1) of a sweep, hashed from the seed and the sweep index. */
    public static int direction(double seed, int sweep) {
        // Deterministic mix of seed bits and index. Only the lowest bit decides, so the same seed
        // and sweep always spin the same way.
        long h = Double.doubleToLongBits(seed) * -7046029254386353131L + (sweep + 1) * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return (h & 1L) == 0L ? 1 : -1;
    }

    /** Cumulative blade angle at the given age within a sweep; one full turn over {@link #SWEEP_TICKS}. */
    public static double angle(double seed, int sweep, double age) {
        // Before age 0 the blade rests at the start angle; from age 8 on it holds the full turn.
        double progress = Math.max(0.0, Math.min(1.0, age / SWEEP_TICKS));
        return startAngle(seed, sweep) + direction(seed, sweep) * 360.0 * progress;
    }

    private static double fraction(double seed, int sweep, double angle) {
        double start = startAngle(seed, sweep);
        double travelled = direction(seed, sweep) > 0 ? angle - start : start - angle;
        // The double modulo keeps negative travel in [0, 1). The start angle and a full turn both
        // map to 0.
        return (((travelled % 360.0) + 360.0) % 360.0) / 360.0;
    }

    /** Which sweep's telegraph window this age is inside, or -1. A non-positive {@code total} means no sweep limit. */
    public static int windupAt(double age, int total) {
        // Without a limit, the k > 200 guard ends the scan. Starts grow by 30 per sweep, so the
        // early -1 usually returns first.
        for (int k = 0; total <= 0 || k < total; k++) {
            int d = sweepStart(k);
            // Sweep k's window is [start - 16, start); for sweep 0 that is 32..47. Ages between a
            // sweep's start and the next window return -1 here.
            if (age < d - TELEGRAPH) return -1;
            if (age < d) return k;
            if (k > 200) return -1;
        }
        return -1;
    }

    public static int sweepAt(double age, int total) {
        for (int k = 0; total <= 0 || k < total; k++) {
            int start = sweepStart(k);
            if (age < start) return -1;
            if (age < start + SWEEP_TICKS) return k;
            if (k > 200) return -1;
        }
        return -1;
    }

    /**
     * Whether the blade crosses the given angle between two ages of a sweep.
     *
     * @param ageFrom negative = from the sweep's beginning, including the starting angle itself.
     * @param ageTo   the later age within the sweep.
     * @param angle   the same angle measure as {@link #angle}.
     */
    public static boolean passes(double seed, int sweep, double ageFrom, double ageTo, double angle) {
        double from = Math.max(0.0, Math.min(1.0, ageFrom / SWEEP_TICKS));
        double to = Math.max(0.0, Math.min(1.0, ageTo / SWEEP_TICKS));
        double f = fraction(seed, sweep, angle);
        // The start angle has fraction 0, which only a negative ageFrom includes. Otherwise the
        // range is (from, to], so consecutive tick pairs never count one angle twice.
        return (ageFrom < 0 ? f >= from : f > from) && f <= to;
    }

    /** The age (in sweep {@code sweep}) at which the blade reaches this angle. */
    public static double reachTick(double seed, int sweep, double angle) {
        // This is the age within the whole move: sweep 1 at half a turn gives 78 + 4 = 82.
        return sweepStart(sweep) + SWEEP_TICKS * fraction(seed, sweep, angle);
    }

    /** A millimetre of tolerance below {@link #SAFE_HEIGHT}. */
    public static boolean safe(double height) {
        return height >= 3.999;
    }
}

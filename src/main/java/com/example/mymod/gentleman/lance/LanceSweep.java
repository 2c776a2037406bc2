package com.example.mymod.gentleman.lance;

/**
 * Timing and arc math for the lance's sweeping beats.
 */
public final class LanceSweep {
    /**
     * Beat timing in ticks: a windup, then a turn spread over {@code rounds} full rounds.
     */
    public record Timing(int windup, int turn, int rounds) {
        public int aimTick() {
            // Halfway through the first round: NORMAL gives 5 + 8/2 = 9, FINALE gives 12 + 16/4 =
            // 16. Rounds must be at least 1, or the integer division throws.
            return windup + turn / (2 * rounds);
        }

        public int end() {
            // NORMAL ends at 13, FINALE at 28.
            return windup + turn;
        }
    }

    public static final Timing NORMAL = new Timing(5, 8, 1);
    public static final Timing FINALE = new Timing(12, 16, 2);
    public static final int WINDUP = NORMAL.windup();
    public static final int TURN = NORMAL.turn();

    /** Parry-counter flag bit in the sweep flags. */
    public static final int COUNTER = 8;

    /** Finale flag bit in the sweep flags. */
    public static final int FINALE_FLAG = 16;

    /** Haste level (0..7) sits in the sweep flags at this shift. */
    public static final int HASTE_SHIFT = 5;

    public static double haste(int sweep) {
        // Three bits from HASTE_SHIFT, levels 0..7, giving 1.0..1.35; level 3 gives 1.15.
        return 1.0 + 0.05 * ((sweep >> HASTE_SHIFT) & 7);
    }

    private LanceSweep() {}

    /** Start bearing for a given yaw. */
    public static double startFromYaw(float yaw) {
        // Not wrapped into 0..360; round() normalises the offset, so larger values work.
        return yaw + 270.0;
    }

    /** Alternates the turn direction with the parity of {@code sweep}. */
    public static int direction(int sweep) {
        // Negative odd values also give -1, since their remainder is -1, not 0.
        return sweep % 2 == 0 ? 1 : -1;
    }

    /** Strength of the easing's whip inside each round. */
    static final double WHIP = 0.6;

    /**
     * Tick to round progress: zero through the windup, then a sine-eased turn per round
     * that reaches each whole round exactly at its end.
     */
    public static double progress(Timing timing, double tick) {
        // Ticks before the windup give 0 and ticks after the end give rounds. turn must be
        // positive.
        double f = Math.max(0.0, Math.min(1.0, (tick - timing.windup()) / timing.turn()))
                * timing.rounds();
        // The final tick stays in the last round with rem 1 instead of opening a new round.
        int whole = Math.min(timing.rounds() - 1, (int) Math.floor(f));
        double rem = f - whole;
        // sin is 0 at rem 0 and 1, so each round still ends on a whole number. The slope 1 -
        // 0.6cos runs from 0.4 at the round ends to 1.6 mid-round. WHIP must stay below 1, or the
        // blade would stall or turn back.
        double eased = rem - WHIP * Math.sin(2.0 * Math.PI * rem) / (2.0 * Math.PI);
        return whole + eased;
    }

    public static double progress(double tick) {
        return progress(NORMAL, tick);
    }

    /** The blade's bearing through the beat, in degrees around the wielder. */
    public static double angle(Timing timing, double start, int direction, double tick) {
        return start + direction * 360.0 * progress(timing, tick);
    }

    public static double angle(double start, int direction, double tick) {
        return angle(NORMAL, start, direction, tick);
    }

    /**
     * The first round in which the sweep passes {@code yaw} between {@code lastTick} and
     * {@code tick}, or -1 if it does not.
     */
    public static int round(Timing timing, double start, int direction, double lastTick,
                            double tick, double yaw) {
        double before = progress(timing, lastTick);
        double now = progress(timing, tick);
        // No advance (windup, after the end, or ticks out of order) means nothing is passed.
        if (now <= before) return -1;
        double offset = direction > 0 ? yaw - start : start - yaw;
        // Wraps into [0, 360) for negative or unwrapped bearings.
        offset = ((offset % 360.0) + 360.0) % 360.0;
        double frac = offset / 360.0;
        for (int r = 0; r < timing.rounds(); r++) {
            double x = r + frac;
            // On the first round of a fresh swing the starting bearing itself counts.
            boolean reached = (lastTick - timing.windup() <= 0.0 && r == 0)
                    ? x >= before : x > before;
            // The lower bound is exclusive and the upper inclusive, so back-to-back tick intervals
            // count each crossing once.
            if (reached && x <= now) return r;
        }
        return -1;
    }

    /** {@link #round} with the normal timing, as a yes/no. */
    public static boolean passes(double start, int direction, double lastTick, double tick,
                                 double yaw) {
        return round(NORMAL, start, direction, lastTick, tick, yaw) >= 0;
    }

    /** True only during the turn, not the windup. */
    public static boolean sweeping(Timing timing, double tick) {
        // Inclusive at both ends: NORMAL is sweeping from tick 5 through 13.
        return tick >= timing.windup() && tick <= timing.end();
    }

    public static boolean sweeping(double tick) {
        return sweeping(NORMAL, tick);
    }

    /** The aiming moment of the normal timing. */
    public static int aimTick() {
        return NORMAL.aimTick();
    }
}

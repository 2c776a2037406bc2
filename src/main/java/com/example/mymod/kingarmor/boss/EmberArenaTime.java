package com.example.mymod.kingarmor.boss;

import net.minecraft.Util;

/**
 * Slow-motion clock for arena scenes: the world eases into a slowed hold
 * and then eases back out to normal speed.
 */
public final class EmberArenaTime {
    /** Scene kinds. */
    public static final int FALL = 0, FINAL = 1;
    /**
     * Steps. FALL runs 3 + 12 + 6 = 21 steps and FINAL 3 + 22 + 6 = 31.
     */
    private static final int RAMP_IN = 3,
        RAMP_OUT = 6;
    /* Lowest speed factor reached during the hold, per kind. */
    private static final double[] LOW = {0.25, 0.2};
    private static final int[] HOLD = {12, 22};

    /** Total runtime of a scene of the given kind, in steps. */
    public static int length(int kind) {
        return RAMP_IN + HOLD[clampKind(kind)] + RAMP_OUT;
    }

    private static int clampKind(int kind) {
        // Any unknown kind behaves as FALL.
        return kind == FINAL ? FINAL : FALL;
    }

    /** Speed factor at the given step of a scene; 1 is normal speed, and
     * outside the scene the world runs at normal speed. */
    public static double factor(int kind, double step) {
        int k = clampKind(kind);
        if (step < 0 || step >= length(k)) {
            return 1;
        }
        double low = LOW[k];
        if (step < RAMP_IN) {
            return lerp(1, low, smooth(step / RAMP_IN));
        }
        // Counts steps into the ramp-out: FALL step 18 gives 3, smooth(0.5) = 0.5, so factor
        // 0.625.
        double hold = step - RAMP_IN - HOLD[k];
        if (hold < 0) {
            return low;
        }
        return lerp(low, 1, smooth(hold / RAMP_OUT));
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int serverKind;
    /** Server step at which the scene started; Long.MIN_VALUE means
     * inactive. */
    private static long serverStart = Long.MIN_VALUE;
    private static long serverNow;

    /** Wall-clock deadline of a full freeze, 0 when none. */
    private static long frozenUntil;

    /** A fall scene does not replace a running final scene. */
    static void start(int k, long anchor) {
        // Starting while a FINAL scene runs only works for another FINAL scene, which restarts it.
        if (!active() || k != FALL || serverKind != FINAL) {
            serverKind = k;
            serverStart = anchor;
            serverNow = anchor;
        }
    }

    static void stop() {
        serverStart = Long.MIN_VALUE;
        frozenUntil = 0;
    }

    /** Holds the clock for a wall-clock duration in milliseconds. */
    static void freeze(long wallMs) {
        frozenUntil = Util.m_137550_() + wallMs;
    }

    static void now(long counter) {
        serverNow = counter;
        /* The scene ends by itself once its runtime has passed. */
        if (serverStart != Long.MIN_VALUE
                && counter - serverStart >= length(serverKind)) {
            serverStart = Long.MIN_VALUE;
        }
    }

    static boolean active() {
        return serverStart != Long.MIN_VALUE;
    }

    /** Stretches a tick interval by the current speed factor. */
    public static long tickMillis(long defaultMs) {
        /* During a freeze the interval lasts until the freeze ends. */
        if (frozenUntil != 0) {
            // Time left on the freeze replaces the interval until it drops to defaultMs or below;
            // then the freeze is cleared.
            long held = frozenUntil - Util.m_137550_();
            if (held > defaultMs) {
                return held;
            }
            frozenUntil = 0;
        }
        if (serverStart == Long.MIN_VALUE) {
            return defaultMs;
        }
        double f = factor(serverKind, serverNow - serverStart);
        if (f >= 0.999) {
            return defaultMs;
        }
        // The 0.05 floor caps the stretch at 20 times; at the FALL low of 0.25 a 50 ms tick lasts
        // 200 ms.
        return Math.round(defaultMs / Math.max(0.05, f));
    }
}

/*
 * Shared constants and easing maths for the Time Shield display: bit flags for the state packet,
 * tick timings, colours, per-cue lengths and a smoothstep-based envelope.
 */
package com.example.mymod.shield;

public final class KersainPresentationRules {
    public static final int VISIBLE = 1, ACTIVE = 2, SPARE = 4, FOURTH = 8,
            HELD = 16, HEARTBEAT_TICKS = 40, STALE_TICKS = 100, MAX_EFFECTS = 96,
            GOLD = 0xD4B67B, WHITE = 0xDEEAE8, DIM = 0x66757C;
    public static final double HEALTH_SMOOTH_TICKS = 4, HUD_FADE_TICKS = 6;
    public enum Cue { REWIND, BEGIN, PULSE, REPAY, FOURTH_BREAK, COMPLETE, RESET, SPARE_USED }

    private KersainPresentationRules() {}

    /**
     * Smoothstep on the clamped input; e.g. 0.25 gives 0.15625 and 0.5 stays 0.5.
     */
    public static double smooth(double value) {
        value = clamp(value);
        return value * value * (3 - 2 * value);
    }

    public static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    public static double duration(Cue cue) {
        return switch (cue) {
            case BEGIN -> 18;
            case REWIND, SPARE_USED -> 10;
            case PULSE -> 7;
            case REPAY -> 6;
            case FOURTH_BREAK -> 12;
            case COMPLETE, RESET -> 14;
        };
    }

    public static double envelope(double age, double duration) {
        if (age < 0 || age >= duration) return 0;
        double t = age / duration;
        // Rises over the first 16% of the cue, holds, then fades from 32% to the end; e.g. age 1
        // of 10 gives about 0.684.
        return smooth(t / 0.16) * (1 - smooth((t - 0.32) / 0.68));
    }

    public static double remaining(long target, double partialTick) {
        // Negative partial ticks count as zero, and the result never drops below zero.
        return Math.max(0, target - Math.max(0, partialTick));
    }

    public static double interpolate(double from, double to, double age, double duration) {
        return from + (to - from) * smooth(age / duration);
    }
}

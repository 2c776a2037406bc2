/*
 * Gives the effect's envelopes in ticks relative to the beat. The screen darkening eases in over
 * DARK_IN before the beat, holds for DARK_HOLD and eases out over DARK_OUT. The wedges grow over
 * GROW, stay opaque for BLAZE and fade over DIE. Both curves reach zero at END, 16 ticks.
 */
package com.example.mymod.kingarmor.boss.client;

/** Timings, in ticks, for the lone-king transition effect. */
public final class LoneKingStingTimeline {
    public static final float DARK_DEPTH = 0.17f;
    public static final double DARK_IN = 4.0;
    public static final double DARK_HOLD = 4.0;
    public static final double DARK_OUT = 12.0;
    public static final double GROW = 5.0;
    public static final double BLAZE = 3.0;
    public static final double DIE = 13.0;
    public static final double END = Math.max(DARK_HOLD + DARK_OUT, BLAZE + DIE);

    private LoneKingStingTimeline() {}

    public static float darkness(double age) {
        // The negated comparison also returns 0 for NaN. Example: age -2 gives smooth(0.5) = 0.5,
        // and age 10 gives 1 - smooth(0.5) = 0.5.
        if (!(age > -DARK_IN) || age >= DARK_HOLD + DARK_OUT) {
            return 0.0f;
        }
        if (age < 0.0) {
            return smooth((age + DARK_IN) / DARK_IN);
        }
        if (age <= DARK_HOLD) {
            return 1.0f;
        }
        return 1.0f - smooth((age - DARK_HOLD) / DARK_OUT);
    }

    /** {@code [reveal, alpha]} of the wedge burst at the given age. */
    public static float[] wedges(double age) {
        // At age 2.5, reveal is 1 - 0.5^3 = 0.875. At age 9.5, alpha is (1 - 6.5/13)^2 = 0.25.
        if (!(age >= 0.0) || age >= BLAZE + DIE) {
            return new float[]{0.0f, 0.0f};
        }

        // Cubic ease-out growth; alpha holds, then fades quadratically.
        float reveal = (float) (1.0 - Math.pow(1.0 - Math.min(1.0, age / GROW), 3.0));
        float alpha = age <= BLAZE ? 1.0f : (float) Math.pow(1.0 - (age - BLAZE) / DIE, 2.0);
        return new float[]{reveal, alpha};
    }

    /**
     * Smoothstep 3x^2 - 2x^3 on x clamped to [0,1]. Its slope is zero at both ends.
     */
    private static float smooth(double x) {
        double clamped = Math.max(0.0, Math.min(1.0, x));
        return (float) (clamped * clamped * (3.0 - 2.0 * clamped));
    }
}

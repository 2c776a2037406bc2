/*
 * Holds the tuning numbers and pure formulas for the four-step combo and the charged storm; each
 * method is a stateless calculation from its arguments. Per-step arrays are indexed by step 0 to
 * 3, so their length must stay STEPS, and the power formulas clamp power into 0 to 1 before use.
 */
package com.example.mymod.trident;

/**
 * 审判连击与蓄力万雷的数值表。
 */
public final class JudgmentRules {
    public static final int STEPS = 4;

    private JudgmentRules() {
    }

    /** 每一段从出手到判定的延迟 */
    public static final int[] HIT_DELAY = { 2, 4, 5, 9 };

    /**
     * Ticks after a strike before the next may fire; readyAt adds it to game time, and nextStep
     * adds CHAIN_GRACE to it.
     */
    public static final int[] RECOVERY = { 8, 11, 13, 22 };

    public static final int CHAIN_GRACE = 12;
    public static final int BUFFER = 6;

    public static final float[] MULTIPLIER = { 0.6F, 0.55F, 0.85F, 1.25F };

    public static final double[] RANGE = { 6.2D, 5.4D, 8.0D, 3.8D };
    public static final double LINE_HALF_WIDTH = 0.75D;
    public static final double SWEEP_HALF_ARC = 70.0D;

    public static final double VERDICT_AHEAD = 1.45D;
    public static final double VERDICT_BOLT_RADIUS = 4.2D;
    public static final float VERDICT_BOLT = 0.5F;

    public static final int[] MAX_TARGETS = { 3, 8, 6, 10 };
    public static final float[] KNOCKBACK = { 0.25F, 0.6F, 0.35F, 0.15F };
    public static final double LUNGE = 1.0D;

    public static final int GLOW_TICKS = 400;

    // ── 蓄力万雷 ──
    public static final int HOLD_TO_CHARGE = 7;
    public static final int MIN_CHARGE = 8;
    public static final double CHARGE_SLOW = 0.35D;

    public static final int SPIN_EVERY = 6;
    public static final double SPIN_RADIUS = 2.8D;
    public static final float SPIN = 0.15F;

    public static final double REACH = 1.25D;
    public static final double EYE_RING = 0.42D;

    public static final int PULSE_EVERY = 8;
    public static final float PLANT = 0.4F;

    public static final int BOLT_FROM = 6;
    public static final int BOLT_EVERY = 10;
    public static final float BOLT = 0.45F;

    public static final int PRECISE_BOLTS = 2;

    public static final int RISE = 8;
    public static final int FADE = 14;

    /** 上一段恢复期加宽限期之内再出手才算连上，否则从第一段重新开始 */
    public static int nextStep(int step, long lastStrikeTick, long gameTime) {
        // A negative step means no prior strike and starts at 0; a step of STEPS or more would
        // index past the arrays. Example: step 1 struck at tick 100 chains until tick 123 (11 +
        // 12), so at 120 it returns 2 and at 124 it returns 0. Step 3 wraps to 0.
        if (step < 0) {
            return 0;
        }
        if (gameTime - lastStrikeTick > RECOVERY[step] + CHAIN_GRACE) {
            return 0;
        }
        return (step + 1) % STEPS;
    }

    public static long readyAt(int step, long gameTime) {
        // Long.MIN_VALUE makes a player with no prior strike always ready.
        return step < 0 ? Long.MIN_VALUE : gameTime + RECOVERY[step];
    }

    /** 就绪之后 BUFFER 刻以内的输入仍然有效 */
    public static boolean buffers(long readyAt, long gameTime) {
        // Example: readyAt 100 accepts ticks 101 to 106; tick 100 itself and tick 107 fail.
        return readyAt < gameTime && gameTime - readyAt <= BUFFER;
    }

    public static float spinKnockback(float power) {
        return 0.6F + 0.5F * clamp(power);
    }

    public static boolean spinStrikes(int age) {
        // True on ages 3, 9, 15 and so on.
        return age > 0 && age % SPIN_EVERY == 3;
    }

    public static int chargeTicks(boolean amplified) {
        if (amplified) {
            return 20;
        }
        return 40;
    }

    /** 蓄力不足 MIN_CHARGE 时返回 -1 */
    public static float power(int held, boolean amplified) {
        if (held < MIN_CHARGE) {
            return -1.0F;
        }
        // Example without amplification: held 30 gives 0.75 and held 50 caps at 1.0.
        return Math.min(1.0F, held / (float) chargeTicks(amplified));
    }

    public static int cooldown(boolean amplified) {
        return amplified ? 160 : 240;
    }

    private static boolean full(float power) {
        return power >= 1.0F;
    }

    public static int duration(float power) {
        // Example: power 0.75 gives 60 + 45 = 105 ticks, full power gives 60 + 60 + 20 = 140, and
        // -1 clamps to 0, giving 60.
        return 60 + Math.round(60 * clamp(power)) + (full(power) ? 20 : 0);
    }

    public static double radius(float power) {
        // Full power gives 4.5 + 3.5 + 1.0 = 9.0.
        return 4.5D + 3.5D * clamp(power) + (full(power) ? 1.0D : 0.0D);
    }

    public static double liftHeight(float power) {
        return 0.8D + 0.9D * clamp(power);
    }

    public static float pulse(float power) {
        return 0.2F + 0.1F * clamp(power);
    }

    public static int bolts(float power) {
        // Math.round rounds halves up, so power 0.25 gives 3 bolts and full power gives 4.
        return 2 + Math.round(2 * clamp(power));
    }

    public static boolean boltWave(int age, int duration) {
        // Example with duration 105: waves fall at ages 6, 16 and on to 96, since a wave must come
        // before duration - 4, here 101.
        return age >= BOLT_FROM
                && age < duration - 4
                && (age - BOLT_FROM) % BOLT_EVERY == 0;
    }

    public static float close(float power) {
        return 1.2F + 0.8F * clamp(power);
    }

    private static float clamp(float power) {
        return Math.max(0.0F, Math.min(1.0F, power));
    }
}

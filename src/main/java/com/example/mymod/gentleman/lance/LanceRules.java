/*
 * Holds the lance's tuning constants and a few small helpers that turn counts into new counts or
 * damage factors. Nothing here keeps state. Callers pass in a stack, target, wave or kill count,
 * or a distance, and use the value returned. Each stack helper treats a negative input as zero and
 * keeps its result within its cap.
 */
package com.example.mymod.gentleman.lance;

/**
 * Tuning constants and small formulas for the Lance.
 */
public final class LanceRules {
    private LanceRules() {}

    /**
     * Cap for chosenAfterGain; at 1, inputs such as 0, 1 or 5 all give 1.
     */
    public static final int CHOSEN_MAX = 1;
    /** Ticks the attack key must be held (1s). */
    public static final int HOLD_TICKS = 20;
    public static final int COMBO_RESET_TICKS = 14;
    public static final int RIDE_COOLDOWN = 150;
    public static final int RIDE_JUMPS_PER_SET = 3;
    public static final int RIDE_MAX_JUMPS = 9;
    public static final float RIDE_DAMAGE_TAKEN = 0.5F;
    public static final int RIDE_OPEN = 14;
    public static final int RIDE_SWEEP_HIT = 9;
    public static final double RIDE_SWEEP_RADIUS = 4.6;
    public static final double RIDE_SWEEP_MULT = 1.0;
    public static final double RIDE_SWEEP_KNOCKBACK = 0.5;
    public static final int RIDE_AIM = 6;
    public static final int RIDE_LIFT = 3;
    public static final int RIDE_TOUCHDOWN = 18;
    public static final int RIDE_RUNOUT = 5;
    public static final double RIDE_LAND_RADIUS = 3.6;
    public static final double RIDE_LAND_MULT = 1.6;
    public static final double RIDE_LAND_KNOCKBACK = 1.1;
    public static final double RIDE_TARGET_RANGE = 20.0;
    public static final double RIDE_TARGET_CONE_DEGREES = 28.0;
    public static final double RIDE_FREE_DISTANCE = 10.0;
    public static final int RIDE_CIRCLE_WAIT = 100;
    public static final double RIDE_CIRCLE_RADIUS = 2.4;
    public static final int RIDE_KICK = 22;
    public static final int RIDE_KICK_HIT = 12;
    public static final double RIDE_KICK_RADIUS = 4.2;
    public static final double RIDE_KICK_MULT = 0.6;
    public static final double RIDE_KICK_KNOCKBACK = 1.4;
    public static final int GARDEN_COOLDOWN = 100;
    public static final int GARDEN_TICKS = 50;
    public static final int GARDEN_HITS = 10;
    public static final int GARDEN_FIRST_HIT = 3;
    public static final int GARDEN_HIT_EVERY = 5;
    public static final double GARDEN_RADIUS = 5.0;
    public static final double GARDEN_HALF_ANGLE = 55.0;
    public static final double GARDEN_MULT = 0.3;
    /**
     * Cap shared by the three fragrance helpers, so the factors below bottom out at 0.90 and top
     * out at 1.10.
     */
    public static final int FRAGRANCE_MAX = 5;
    /** Ticks a fragrance stack lasts (30 seconds). */
    public static final int FRAGRANCE_TICKS = 600;
    public static final double FRAGRANCE_PER_STACK = 0.02;
    /** Multiplier applied when there is exactly one target. */
    public static final double LONE_TARGET = 1.8;
    public static final double CHOSEN_ARMOR_PIERCE = 0.25;
    public static final int COURT_COOLDOWN = 100;
    public static final int COURT_MAX_TICKS = 800;
    public static final int COURT_BEAM = 12;
    public static final int COURT_RISE = 22;
    public static final int COURT_LEAP = 30;
    public static final int COURT_LAND = 46;
    public static final double COURT_PLACE_RANGE = 12.0;
    public static final double COURT_DAIS_HEIGHT = 2.0;
    public static final int COURT_WAVE_TICKS = 16;
    public static final double COURT_WAVE_RADIUS = 18.0;
    public static final double COURT_WAVE_PULL = 0.45;
    public static final int COURT_SLOW_TICKS = 30;
    public static final int COURT_SLOW_LEVEL = 1;
    public static final double COURT_WAVE_MULT = 0.8;
    public static final double COURT_WAVE_FULL_MULT = 1.46;
    public static final int COURT_FINALE_TICKS = 40;
    public static final int COURT_FINALE_PLANT = 33;
    public static final double COURT_FINALE_LIFT = 0.7;
    public static final int COURT_MIN_WAVES = 3;
    public static final int COURT_MAX_WAVES = 15;
    public static final int COURT_EXIT_TICKS = 16;
    public static final double COURT_ARMOR_LOSS = 10.0;
    public static final double STATUE_HEALTH = 50.0;
    public static final double VALOR_BONUS = 0.4;
    public static final double CONSTANCY_REDUCTION = 0.4;
    public static final double SHIELD_OF_MAX_HEALTH = 1.0;
    /**
     * courtEarned needs strictly more kills than this, so 10 kills are not enough and 11 are.
     */
    public static final int COURT_KILLS = 10;
    public static final int SHOUT_GAP = 36;

    public static double lone(int targets) {
        // Zero targets and two or more targets both give 1.0; only a single target gets the bonus.
        return targets == 1 ? LONE_TARGET : 1.0;
    }

    public static int fragranceAfterHit(int stacks) {
        // A negative count is treated as zero before the increment, and the cap holds the result:
        // 5 stays 5, and -3 becomes 1.
        return Math.min(FRAGRANCE_MAX, Math.max(0, stacks) + 1);
    }

    public static double fragranceFactor(int stacks) {
        // Each stack takes 0.02 off 1.0, so 3 stacks give 0.94; any count above the cap counts as
        // 5.
        return 1.0 - FRAGRANCE_PER_STACK * Math.min(FRAGRANCE_MAX, Math.max(0, stacks));
    }

    public static double fragranceTakenFactor(int stacks) {
        // Works like fragranceFactor but adds instead of subtracting, so 3 stacks give 1.06.
        return 1.0 + FRAGRANCE_PER_STACK * Math.min(FRAGRANCE_MAX, Math.max(0, stacks));
    }

    public static double courtWaveMultiplier(int wave) {
        // Waves up to 4 use the lower multiplier; from wave 5 on, the full one applies.
        return wave >= 5 ? COURT_WAVE_FULL_MULT : COURT_WAVE_MULT;
    }

    public static int chosenAfterGain(int chosen) {
        return Math.min(CHOSEN_MAX, Math.max(0, chosen) + 1);
    }

    public static boolean courtEarned(int kills) {
        return kills > COURT_KILLS;
    }

    /** Leap height grows with distance, clamped between 2.4 and 5 blocks. */
    public static double leapHeight(double distance) {
        // The height is 2.2 plus 0.18 per block, so distance 10 gives 4.0. Distance 0 gives 2.2,
        // which is raised to 2.4. From about 15.6 blocks on, the height stays at 5.
        return Math.max(2.4, Math.min(5.0, 2.2 + distance * 0.18));
    }
}

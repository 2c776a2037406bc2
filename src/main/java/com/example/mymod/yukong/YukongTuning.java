package com.example.mymod.yukong;

/** Tuning constants and small derived curves for Yukong. */
public final class YukongTuning {
    /** Half a second at twenty server ticks per second. */
    public static final int CHARGE_TICKS = 10;
    /** 0.6 seconds at twenty server ticks per second. */
    public static final int STEP_TICKS = 12;
    /** Buffer a second jump pressed during the final charge ticks. */
    public static final int EXTRA_INPUT_BUFFER_TICKS = 4;
    public static final int RELIABLE_LANDING_TICKS = 2;
    /**
     * Kickoff needs at least this many airborne ticks; the client-side extra-input check accepts
     * one fewer.
     */
    public static final int MIN_AIRBORNE_TICKS_BEFORE_KICKOFF = 2;
    /** Ticks after entering the charge during which the kickoff lift damping applies. */
    public static final int KICKOFF_LIFT_TICKS = 3;
    public static final double KICKOFF_VERTICAL_SPEED = 0.58;
    /** Applied only during the kickoff lift ticks. */
    public static final double KICKOFF_LIFT_DAMPING = 0.82;
    /** Minimum upward speed kept during the kickoff lift ticks. */
    public static final double KICKOFF_MIN_LIFT_SPEED = 0.16;

    public static final double CHARGE_VERTICAL_DAMPING = 0.36;
    public static final double CHARGE_HOVER_BIAS = 0.012;
    public static final double CHARGE_MIN_VERTICAL_SPEED = -0.045;
    public static final double CHARGE_MAX_VERTICAL_SPEED = 0.105;

    public static final double STEP_HORIZONTAL_SPEED = 1.85;
    /** Speed surge at the stride start, balanced by the same slowdown at its end. */
    public static final double STRIDE_SURGE = 0.16;
    /** Apex height of the stride arc in blocks. */
    public static final double STEP_ARC_HEIGHT = 1.5;
    /**
     * Must stay strictly between 0 and 1, because stepHeight divides by both this and one minus
     * this.
     */
    public static final double STEP_ARC_APEX = 0.38;
    /** Distance between collision samples along a rush. */
    public static final double COLLISION_SAMPLE_DISTANCE = 0.45;

    /**
     * With SKIM_LIFT_INCREMENT this allows six lift increments before a skim gives up.
     */
    public static final double SKIM_MAX_LIFT = 0.90;
    public static final double SKIM_LIFT_INCREMENT = 0.15;
    public static final double COLLISION_REBOUND_SPEED = 0.26;
    public static final double COLLISION_REBOUND_LIFT = 0.12;

    public static final double KNOCKBACK_RESISTANCE = 0.9;
    public static final double FOOTHOLD_LATERAL_OFFSET = 0.36;
    public static final double VISUAL_RENDER_DISTANCE = 96.0;

    public static final float POSE_WALK_SPEED = 0.68F;
    public static final float POSE_WALK_SPEED_BURST = 0.08F;
    public static final float POSE_CHARGE_PITCH_DEGREES = 7.0F;
    public static final float POSE_STEP_PITCH_DEGREES = 7.0F;
    public static final float POSE_STEP_PITCH_BURST_DEGREES = 8.0F;
    public static final float POSE_RECOVERY_PITCH_DEGREES = 5.0F;
    public static final float POSE_BODY_ROLL_DEGREES = 7.0F;
    public static final float POSE_STEP_LIFT_DISTANCE = 0.12F;
    public static final int POSE_SETTLE_TICKS = 8;
    public static final float FIRST_PERSON_SWAY_DISTANCE = 0.022F;
    public static final float FIRST_PERSON_DIP_DISTANCE = 0.045F;
    public static final float FIRST_PERSON_ROLL_DEGREES = 2.8F;

    public static final int RUSH_SOUND_DELAY_TICKS = 2;
    public static final float CHARGE_SOUND_VOLUME = 0.44F;
    public static final float CHARGE_SOUND_PITCH = 1.0F;
    public static final float STEP_SOUND_VOLUME = 0.68F;
    public static final float RUSH_SOUND_VOLUME = 0.48F;
    public static final float WIND_SOUND_VOLUME = 0.3F;
    public static final float LAND_SOUND_VOLUME = 0.62F;
    public static final float IMPACT_SOUND_VOLUME = 0.72F;

    private YukongTuning() {}

    /** Damps the vertical speed while charging and clamps it to a narrow hover band. */
    public static double dampedChargeVerticalSpeed(double currentVerticalSpeed) {
        // For example, 0.5 becomes 0.192 and clamps to 0.105; -0.3 becomes -0.096 and clamps to
        // -0.045; zero rises to 0.012.
        double target = currentVerticalSpeed * CHARGE_VERTICAL_DAMPING
                + CHARGE_HOVER_BIAS;
        return Math.max(CHARGE_MIN_VERTICAL_SPEED,
                Math.min(CHARGE_MAX_VERTICAL_SPEED, target));
    }

    /**
     * During the kickoff lift ticks keeps a damped upward speed with a small
     * floor; afterwards applies the regular charge damping.
     */
    public static double controlledChargeVerticalSpeed(double currentVerticalSpeed,
                                                       int ticksSinceEntry) {
        // Ticks 0 to 2 use the kickoff rule. If nothing else changes the speed, 0.58 falls to
        // 0.476, 0.390 and 0.320, never below 0.16.
        if (ticksSinceEntry < KICKOFF_LIFT_TICKS) {
            return Math.max(KICKOFF_MIN_LIFT_SPEED,
                    currentVerticalSpeed * KICKOFF_LIFT_DAMPING);
        }
        return dampedChargeVerticalSpeed(currentVerticalSpeed);
    }

    public static float stepSoundPitch(int stride, boolean finalStride) {
        // Final strides use a fixed pitch. Later strides rise 0.025 per stride past 2, so stride 4
        // adds 0.05.
        if (finalStride) return 0.86F;
        return (YukongAttunements.isLeftStride(stride) ? 0.98F : 1.05F)
                + 0.025F * Math.max(0, stride - 2);
    }

    public static float stepSoundVolume(boolean finalStride) {
        return STEP_SOUND_VOLUME * (finalStride ? 1.16F : 1.0F);
    }

    /** Alternates pitch by stride side and raises it for later strides. */
    public static float rushSoundPitch(int stride, boolean finalStride) {
        // Same shape as stepSoundPitch with its own values; stride 5 adds 0.06.
        if (finalStride) return 0.92F;
        return (YukongAttunements.isLeftStride(stride) ? 1.0F : 1.08F)
                + 0.02F * Math.max(0, stride - 2);
    }

    public static float rushSoundVolume(boolean finalStride) {
        return RUSH_SOUND_VOLUME * (finalStride ? 1.08F : 1.0F);
    }
}

/*
 * Computes a body pose Frame for one moment of a rush from the phase and a phase time clamped to
 * 0..1, so equal inputs always give the same frame. Walk position moves through fixed contact
 * points spaced by HALF_STRIDE. Charge eases from the neutral before the left foot to left
 * contact, each step interpolates from one contact to the next, and recovery holds the neutral
 * where the final step ended.
 */
package com.example.mymod.yukong;

import net.minecraft.util.Mth;

/**
 * Body articulation for a Yukong rush, sampled per phase from normalised phase
 * time rather than accumulated per frame.
 */
public final class YukongPoseProfile {
    private YukongPoseProfile() {}

    private static final float VANILLA_WALK_FREQUENCY = 0.6662F;
    private static final float NEUTRAL_BEFORE_LEFT = -2.357845F;
    private static final float LEFT_CONTACT = 0.0F;
    /**
     * The contacts are 0, 1 and 2 times HALF_STRIDE, and the neutrals sit 2.357845 off them:
     * -2.357845, 4.71569 + 2.357845 = 7.073535, and 9.43138 + 2.357845 ≈ 11.789226.
     */
    private static final float RIGHT_CONTACT = 4.71569F;
    private static final float SECOND_LEFT_CONTACT = 9.43138F;
    private static final float NEUTRAL_AFTER_LEFT = 11.789226F;
    private static final float NEUTRAL_AFTER_RIGHT = 7.073535F;
    private static final float HALF_STRIDE = 4.71569F;

    public enum Phase {
        CHARGE,
        STEP,
        RECOVERY
    }

    public record Frame(float walkPosition,
                        float walkSpeed,
                        float bodyPitchDegrees,
                        float bodyRollDegrees,
                        float bodyLift,
                        float firstPersonPulse) {
    }

    public static Frame sample(Phase phase, int stride, float phaseTime) {
        // Stride 0 is a left stride, 1 a right stride and 2 the final left stride; values above 2
        // act as 2 and values below 0 act as 0.
        int clampedStride = Mth.m_14045_(stride, 0, 2);
        return sample(phase, clampedStride != 1, clampedStride == 2, phaseTime);
    }

    public static Frame sample(Phase phase,
                               boolean leftStride,
                               boolean finalStride,
                               float phaseTime) {
        float t = Mth.m_14036_(phaseTime, 0.0F, 1.0F);
        float eased = smooth(t);
        return switch (phase) {
            case CHARGE -> charge(eased, t);
            case STEP -> step(leftStride, finalStride, t);
            case RECOVERY -> recovery(eased, t, leftStride);
        };
    }

    private static Frame charge(float eased, float rawTime) {
        float settle = eased;
        float raw = rawTime;
        return new Frame(Mth.m_14179_(settle, NEUTRAL_BEFORE_LEFT, LEFT_CONTACT),
                YukongTuning.POSE_WALK_SPEED * settle,
                YukongTuning.POSE_CHARGE_PITCH_DEGREES * settle,
                -YukongTuning.POSE_BODY_ROLL_DEGREES * settle,
                0.0F,
                Mth.m_14031_(raw * (float) Math.PI));
    }

    private static Frame step(boolean left, boolean finalStride, float t) {
        // Traced: stride 0 goes from 0 to 4.71569, stride 1 from 4.71569 to 9.43138, and final
        // stride 2 from 9.43138 to about 11.789226, where recovery then holds.
        float previous = left ? SECOND_LEFT_CONTACT : RIGHT_CONTACT;
        if (left && !finalStride) previous = LEFT_CONTACT;
        float next = previous + (finalStride ? 2.357845F : HALF_STRIDE);
        float accel = left ? -1.0F : 1.0F;

        // Quick pushoff, sustained airborne carriage, compact deceleration.
        float progress = smooth(Mth.m_14036_(t / 0.82F, 0.0F, 1.0F));
        // Progress reaches 1 at t = 0.82, so the last 18% holds still; launch peaks at t = 0.24
        // and is zero from t = 0.48 on.
        float centred = Mth.m_14031_(t * (float) Math.PI);
        float launch = Mth.m_14031_((float) Math.PI
                * Mth.m_14036_(t / 0.48F, 0.0F, 1.0F));
        // Peak pitch is 7 + 8 = 15 degrees; a final stride eases it to 5, the pitch recovery
        // starts from.
        float pitch = YukongTuning.POSE_CHARGE_PITCH_DEGREES
                + YukongTuning.POSE_STEP_PITCH_BURST_DEGREES * launch;
        if (finalStride) {
            pitch = Mth.m_14179_(progress, pitch, YukongTuning.POSE_RECOVERY_PITCH_DEGREES);
        }
        return new Frame(Mth.m_14179_(progress, previous, next),
                YukongTuning.POSE_WALK_SPEED * (1.0F - 0.35F * centred)
                        + YukongTuning.POSE_WALK_SPEED_BURST * launch,
                pitch,
                Mth.m_14179_(progress, accel * YukongTuning.POSE_BODY_ROLL_DEGREES,
                        finalStride ? 0.0F : -accel * YukongTuning.POSE_BODY_ROLL_DEGREES),
                YukongTuning.POSE_STEP_LIFT_DISTANCE * centred,
                launch);
    }

    /**
     * At time 0 this matches a final step's end pitch of 5 and zero roll; walk speed, pitch and
     * pulse fade to zero by time 1.
     */
    private static Frame recovery(float eased, float rawTime, boolean outboundGeometry) {
        float settle = 1.0F - eased;
        float neutral = outboundGeometry
                ? NEUTRAL_AFTER_LEFT : NEUTRAL_AFTER_RIGHT;
        return new Frame(neutral,
                YukongTuning.POSE_WALK_SPEED * settle,
                YukongTuning.POSE_RECOVERY_PITCH_DEGREES * settle,
                0.0F,
                0.0F,
                Mth.m_14031_(rawTime * (float) Math.PI) * settle);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}

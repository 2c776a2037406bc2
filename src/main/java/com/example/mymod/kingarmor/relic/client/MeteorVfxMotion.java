/*
 * Stateless easing and oscillation helpers for the spear effect; each maps a time or progress
 * value onto a bounded curve.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.relic.MeteorSpearContact;

/** 「陨」客户端特效使用的运动曲线。 */
public final class MeteorVfxMotion {
    private MeteorVfxMotion() {}

    public static double flightProgress(double age, double postHitAge) {
        return MeteorSpearContact.flightProgress(age, postHitAge);
    }

    public static double billboardVisibility(double progress) {
        return smoothProgress(progress - 0.025d, 0.16d);
    }

    public static double penetration(double local) {
        double clamped = Math.max(0d, Math.min(1d, local / 2.4d));
        // Ease-out cubic capped at 0.92. For example, local 1.2 clamps to 0.5, giving 1 - 0.125 =
        // 0.875, which times 0.92 is about 0.805.
        return 0.92d * (1d - Math.pow(1d - clamped, 3d));
    }

    public static double shaftVibration(double age) {
        if (age <= 0d || age >= 8d) {
            return 0d;
        }
        // The (1 - age/8) factor brings the damped sine to zero at age 8, matching the cutoff
        // above.
        return 0.026d * Math.sin(age * 3.6d) * Math.exp(-age * 0.6d) * (1d - age / 8d);
    }

    public static double smoothProgress(double age, double span) {
        // span is floored at 0.001 so that a zero span acts as a step rather than dividing by
        // zero.
        double p = Math.max(0d, Math.min(1d, age / Math.max(0.001d, span)));
        return p * p * (3d - 2d * p);
    }

    public static double embeddedPitch(double groundNormalY) {
        return Math.max(Math.toRadians(52d),
                Math.min(Math.PI / 2d, groundNormalY));
    }
}

package com.example.mymod.Divine.colossus;

import net.minecraft.world.phys.Vec3;

/** Places the wrist of a two-bone limb: the pivot angle is scanned on a coarse grid and refined by
 *  golden-section search, minimising a cost of posture, fold limits and reach. */
public final class ColossusLegSolver {

    private ColossusLegSolver() {
    }

    private static final double FORE_UPPER = Math.toRadians(-51.3); // slope of the forelimb upper bone vs. down
    private static final double FORE_WRIST = Math.toRadians(8.3);   // wrist folding at rest
    private static final double HIND_THIGH = Math.toRadians(36.2);  // slope of the femur vs. down
    private static final double HIND_STIFLE = Math.toRadians(88.6); // femur-tibia angle at rest
    private static final double HIND_HOCK = Math.toRadians(59.2);   // tibia-cannon angle at rest
    private static final double FORE_KEEP_UPPER = 3.0;
    private static final double FORE_KEEP_WRIST = 0.5;
    private static final double HIND_KEEP_THIGH = 0.5;
    private static final double HIND_TOGETHER = 1.0;
    private static final double MOST_FOLD = Math.toRadians(130.0);
    private static final double PAST_STRAIGHT = 40.0;    // bone cannot kink past its straight angle
    private static final double PAST_REACH = 400.0;
    private static final double FORE_SWING_FOLD = 1.25;  // a stepping foreleg clears the ground by folding
    private static final double HIND_SWING_FOLD = 0.55;
    private static final double LEAST = -1.5;            // range of pivot angles searched
    private static final double MOST = 1.6;

    private static final int COARSE = 48;
    private static final int FINE = 14;
    private static final double FORE_BREAK = 0.2;
    private static final double HIND_BREAK = 0.12;
    private static final double FORE_SWING_BACK = 0.42;
    /**
     * Also times the fall of swingFold for both limb kinds and the upper edge of the fore dead
     * zone, so changing it moves all three.
     */
    private static final double FORE_SWING_ON = 0.50;
    private static final double COLUMN = 2.5;
    private static final double PAST_SWING = 8.0;
    private static final double IN_SWING = 0.06;

    /** Extra wrist fold of a swinging limb; zero while the limb is planted ({@code swing < 0}). */
    static double swingFold(double swing, boolean fore) {
        // The fold rises over the first 0.38 of the swing and falls from 0.5 to 0.86. At swing
        // 0.19 a foreleg folds 1.25 × 0.5 = 0.625 more.
        if (swing < 0) {
            return 0;
        }
        // Smooth rise early in the swing, smooth fall after its middle.
        return (fore ? FORE_SWING_FOLD : HIND_SWING_FOLD) * smooth(swing / 0.38) * (1 - smooth((swing - FORE_SWING_ON) / 0.36));
    }

    public static Vec3 wrist(Vec3 target, Vec3 pivot, Vec3 forward, double[] lengths, boolean fore,
                             double swing, double minReach, double maxReach, double targetBias) {
        return wrist(target, pivot, forward, lengths, fore, swing, minReach, maxReach, targetBias, 0.0, 0.0);
    }

    /**
     * Wrist position of one limb.
     *
     * @param target     point the limb reaches for
     * @param pivot      limb root (shoulder/hip)
     * @param forward    unit forward vector
     * @param lengths    upper bone, lower bone and pivot-to-wrist offset
     * @param swing      swing phase, negative while planted
     * @param blend      in-air blend 0..1 towards the looser swing cost
     * @param risk       extra wrist fold drive, scaled by the limb's break factor
     */
    public static Vec3 wrist(Vec3 target, Vec3 pivot, Vec3 forward, double[] lengths, boolean fore,
                             double swing, double minReach, double maxReach, double targetBias,
                             double blend, double risk) {
        // risk must be non-negative, or its square root gives NaN in every cost. The term grows as
        // risk^1.5 and fades over the first 0.3 of a swing; fore risk 0.25 adds 0.2 × 0.25 × 0.5 =
        // 0.025 rad.
        var break_ = swingFold(swing, fore) + (fore ? FORE_BREAK : HIND_BREAK) * risk * Math.sqrt(risk)
                * (swing < 0 ? 1 : 1 - smooth(swing / 0.3));
        var keepTarget = (fore ? FORE_UPPER : HIND_THIGH) + targetBias;
        // Coarse grid over [LEAST, MOST].
        var best = LEAST;
        // NaN costs never compare lower, so if every sample is NaN or infinite the search starts
        // from LEAST.
        var bestValue = Double.POSITIVE_INFINITY;
        // The step is 3.1 / 48 ≈ 0.065 rad. The loop is inclusive, so 49 angles are tried.
        var coarseStep = (MOST - LEAST) / COARSE;
        for (var i = 0; i <= COARSE; ++i) {
            var theta = LEAST + i * coarseStep;
            var value = cost(theta, target, pivot, forward, lengths, fore, break_, minReach, maxReach,
                    keepTarget, blend);
            if (value < bestValue) {
                bestValue = value;
                best = theta;
            }
        }
        // The bracket is one step either side of the best sample, so the result can lie up to a
        // step outside [LEAST, MOST]. Refinement assumes the cost has a single minimum inside the
        // bracket.
        var lo = best - coarseStep;
        var hi = best + coarseStep;
        // Golden-section refinement around the best grid cell.
        var gr = (Math.sqrt(5) - 1) / 2;
        // Each pass shrinks the bracket by 0.618 and reuses one of the two previous evaluations.
        // Fourteen passes narrow 0.13 rad to about 1.5e-4.
        var c = hi - gr * (hi - lo);
        var d = lo + gr * (hi - lo);
        var fc = cost(c, target, pivot, forward, lengths, fore, break_, minReach, maxReach, keepTarget, blend);
        var fd = cost(d, target, pivot, forward, lengths, fore, break_, minReach, maxReach, keepTarget, blend);
        for (int i = 0; i < FINE; ++i) {
            if (fc < fd) {
                hi = d;
                d = c;
                fd = fc;
                c = hi - gr * (hi - lo);
                fc = cost(c, target, pivot, forward, lengths, fore, break_, minReach, maxReach, keepTarget, blend);
            } else {
                lo = c;
                c = d;
                fc = fd;
                d = lo + gr * (hi - lo);
                fd = cost(d, target, pivot, forward, lengths, fore, break_, minReach, maxReach, keepTarget, blend);
            }
        }
        // This is the midpoint of the final bracket, not the lowest sampled value.
        var theta = (lo + hi) * 0.5;
        var s = Math.sin(theta);
        var c2 = Math.cos(theta);
        // Only the x and z of forward are used. If forward is not level and unit length, the
        // wrist's horizontal swing is shortened.
        return new Vec3(
                pivot.f_82479_ + lengths[2] * s * forward.f_82479_,
                pivot.f_82480_ + lengths[2] * c2,
                pivot.f_82481_ + lengths[2] * s * forward.f_82481_);
    }

    /** Cost of a pivot angle: posture, fold limits and reach. */
    private static double cost(double theta, Vec3 target, Vec3 pivot, Vec3 forward, double[] lengths,
                               boolean fore, double breakUI, double minReach, double maxReach,
                               double keepTarget, double blend) {
        var lu = lengths[0];
        var ll = lengths[1];
        var off = lengths[2];
        var s = Math.sin(theta);
        var c = Math.cos(theta);
        var wx = pivot.f_82479_ + off * s * forward.f_82479_;
        var wy = pivot.f_82480_ + off * c;
        var wz = pivot.f_82481_ + off * s * forward.f_82481_;
        var dx = wx - target.f_82479_;
        var dy = wy - target.f_82480_;
        var dz = wz - target.f_82481_;
        var dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With the wrist on the target, the direction to it is undefined, so this angle is ruled
        // out.
        if (dist < 1.0E-5) {
            return Double.POSITIVE_INFINITY;
        }
        // Work in the limb's plane: horizontal offset along forward and vertical drop.
        var dh = dx * forward.f_82479_ + dz * forward.f_82481_;
        var dv = dy;
        // Clamping just under full extension keeps the law of cosines in range. Greater distances
        // are priced by the reach terms instead.
        var adjusted = Math.min(dist, lu + ll - 0.01);
        var cosQ = Math.max(-1.0, Math.min(1.0, (lu * lu + adjusted * adjusted - ll * ll)
                / (2 * lu * adjusted)));
        var sinQ = Math.sqrt(1 - cosQ * cosQ);
        var nx = dh / dist;
        var ny = dv / dist;
        // The perpendicular flips between fore and hind, so the two kinds of limb fold their
        // middle joint to opposite sides.
        var bendSideX = fore ? ny : -ny;
        var bendSideY = fore ? -nx : nx;
        var elbowX = nx * lu * cosQ + bendSideX * lu * sinQ;
        var elbowY = ny * lu * cosQ + bendSideY * lu * sinQ;
        // Bone angles measured from straight down.
        var orient1 = Math.atan2(elbowX, -elbowY);
        var orient2 = Math.atan2(dh - elbowX, -(dv - elbowY));
        // Uses the same from-down convention as orient1 and orient2, so their differences are
        // joint angles.
        var restOrient = Math.atan2(-s, c);
        var dir = fore ? 1.0 : -1.0;
        // wrap keeps folds within ±π, and dir makes a positive value mean folding for both limb
        // kinds.
        var kneeFold = wrap(orient2 - orient1) * dir;
        var wristFold = wrap(orient2 - restOrient) * dir;
        double costv;
        if (fore) {
            var bias = orient1 - keepTarget;
            var wobble = wristFold - (FORE_WRIST + breakUI);
            costv = FORE_KEEP_UPPER * bias * bias + FORE_KEEP_WRIST * wobble * wobble;
            if (blend > 0) {
                // In the air, blend towards a looser cost with a dead zone for the upper bone.
                var slack = bias < -FORE_SWING_BACK ? bias + FORE_SWING_BACK :
                        bias > FORE_SWING_ON ? bias - FORE_SWING_ON : 0;
                // Dead zone: an upper-bone bias from -0.42 to 0.50 pays only IN_SWING. At 0.6 the
                // cost is 8 × 0.1² + 0.06 × 0.6² ≈ 0.10.
                var motor = PAST_SWING * slack * slack + IN_SWING * bias * bias + COLUMN * wobble * wobble;
                // blend 0 keeps the planted cost, and blend 1 uses the swing cost alone.
                costv += (motor - costv) * blend;
            }
            // Keep the wrist fold between straight and MOST_FOLD.
            if (wristFold < 0) {
                costv += PAST_STRAIGHT * wristFold * wristFold;
            }
            if (wristFold > MOST_FOLD) {
                costv += PAST_STRAIGHT * (wristFold - MOST_FOLD) * (wristFold - MOST_FOLD);
            }
        } else {
            var lean = orient1 - keepTarget;
            // Zero when stifle and hock stray from rest by the same amount, which drives the two
            // joints to fold together.
            var together = kneeFold - HIND_STIFLE - (wristFold - (HIND_HOCK + breakUI));
            costv = HIND_KEEP_THIGH * lean * lean + HIND_TOGETHER * together * together;
            if (wristFold < 0) {
                costv += PAST_STRAIGHT * wristFold * wristFold;
            }
            if (kneeFold < 0) {
                costv += PAST_STRAIGHT * kneeFold * kneeFold;
            }
            if (wristFold > MOST_FOLD) {
                costv += PAST_STRAIGHT * (wristFold - MOST_FOLD) * (wristFold - MOST_FOLD);
            }
            if (kneeFold > MOST_FOLD) {
                costv += PAST_STRAIGHT * (kneeFold - MOST_FOLD) * (kneeFold - MOST_FOLD);
            }
        }
        // PAST_REACH is far above the posture weights, so the reach limits act almost as hard
        // bounds.
        if (dist > maxReach) {
            costv += PAST_REACH * (dist - maxReach) * (dist - maxReach);
        }
        if (dist < minReach) {
            costv += PAST_REACH * (minReach - dist) * (minReach - dist);
        }
        return costv;
    }

    private static double wrap(double a) {
        var t = a;
        // Inputs here are differences of two atan2 results, so each loop runs at most once.
        while (t > Math.PI) {
            t -= 2 * Math.PI;
        }
        while (t < -Math.PI) {
            t += 2 * Math.PI;
        }
        return t;
    }

    private static double smooth(double x) {
        var t = x < 0 ? 0 : Math.min(1, x);
        return t * t * (3 - 2 * t);
    }
}

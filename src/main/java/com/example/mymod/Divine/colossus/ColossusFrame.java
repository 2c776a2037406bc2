package com.example.mymod.Divine.colossus;

import net.minecraft.world.phys.Vec3;

/**
 * The domed body and the howdah, as pure functions of the {@link ColossusGait.Pose}.
 */
public final class ColossusFrame {
    private ColossusFrame() {
    }

    /** Lower-body silhouette key rows, shared with collision. */
    public static final double[] BODY_S = {0, .03, .09, .22, .45, .62, .8, .92, 1};
    public static final double[] BODY_RU = {.6, 3.4, 4.2, 4.7, 4.6, 4.3, 4.0, 3.8, 3.4};

    /** Smoothstep interpolation of {@code v} over the key positions {@code s}, clamped at both ends. */
    public static double table(double t, double[] s, double[] v) {
        // s must be ascending and as long as v. The smoothstep has zero slope at every key, so the
        // curve flattens at each row. Equal neighbouring keys are stepped over, never divided by.
        if (t <= s[0]) return v[0];
        for (int i = 1; i < s.length; i++) if (t <= s[i]) {
            double u = (t - s[i - 1]) / (s[i] - s[i - 1]);
            double e = u * u * (3 - 2 * u);
            return v[i - 1] + (v[i] - v[i - 1]) * e;
        }
        return v[v.length - 1];
    }

    /** Body radius at a position along the spine, mapped from [-19, 18] onto the key rows. */
    public static double bodyRu(double along) {
        // Example: along -0.5 maps to t = 0.5, between the keys .45 and .62.
        double r0 = -19, r1 = 18;
        return table((along - r0) / (r1 - r0), BODY_S, BODY_RU);
    }

    /** The head row table. */
    public static final double[] HEAD_S = {0, .10, .24, .36, .52, .70, .86, .95, 1.0};
    public static final double[] HEAD_RU = {2.00, 2.65, 2.70, 2.25, 1.60, 1.20, 0.98, 0.80, 0.40};
    public static final double CROWN_S = 0.12;

    /** Centre of the head shell at parameter {@code t} along the head, starting at the neck tip. */
    public static Vec3 headCentre(ColossusGait.Pose pose, double t) {
        Vec3 tip = pose.neck[pose.neck.length - 1];
        // The shell starts 0.6 behind the neck tip and reaches 9.6 ahead at t = 1. The upward arch
        // peaks at t = 0.3125 and is zero from t = 0.625 on, while the -0.7 t^2 term drops the tip
        // by 0.7.
        return tip.m_82549_(pose.headDir.m_82490_(-0.6 + 10.2 * t))
                .m_82549_(pose.headUp.m_82490_(0.45 * Math.sin(Math.PI * Math.min(1.0, t * 1.6)) - 0.7 * t * t));
    }

    /** Head shell radius from the row table. */
    public static double headRu(double t) {
        return table(t, HEAD_S, HEAD_RU);
    }

    // ---- howdah seats: 0 = centre floor, 1/2 = either side, 3 = further back ----

    public static Vec3 seat(ColossusGait.Pose pose, int rx) {
        // Seat 3 sits at t = 0.02, the others at 0.12. Any index other than 1, 2 or 3 gives the
        // centre seat.
        double tAxis = 0.12 - (rx == 3 ? 0.10 : 0.0);
        Vec3 shell = headCentre(pose, tAxis).m_82549_(pose.headUp.m_82490_(headRu(tAxis) + 0.05));
        // The 0.6 lift is along world Y, not headUp.
        Vec3 base = shell.m_82520_(0, 0.6, 0);
        double s = rx == 1 ? 1.1 : rx == 2 ? -1.1 : 0.0;
        // Side seats also move 0.6 back along the head direction.
        double dShift = rx == 1 || rx == 2 ? -0.6 : 0.0;
        return base.m_82549_(pose.headLeft.m_82490_(s))
                .m_82549_(pose.headDir.m_82490_(dShift));
    }

    /** The cradle floor is the centre seat. */
    public static Vec3 cradleFloor(ColossusGait.Pose pose) {
        return seat(pose, 0);
    }

    /** Tail control points as (along, up) offsets in the body frame, root first. */
    private static final double[][] TAIL = {
            {-18.6, 2.6}, {-19.8, 1.8}, {-21.0, -0.2}, {-21.6, -2.4}};
    public static Vec3 tailPoint(ColossusGait.Pose pose, int i) {
        // i must be 0..3, one per TAIL row. g runs from 0 at the root to 1 at the tip.
        double g = i / 3.0;
        // Tip-proportional only: the root stays still and the sway grows toward the tip.
        double wag = (Math.sin(pose.t / 41.0) * 0.3
                + pose.ride * 0.5 * Math.sin(Math.PI * 2 * (pose.phase - 0.3))) * g * g;
        return pose.body(TAIL[i][0], wag, TAIL[i][1]);
    }

    public static Vec3 haloCentre(ColossusGait.Pose pose) {
        Vec3 neckTip = pose.neck[pose.neck.length - 1];
        // Only the horizontal part of headDir is used, so the halo sits 13.5 behind and 14.5 above
        // the neck tip whatever the head pitch.
        Vec3 throat = new Vec3(pose.headDir.f_82479_, 0, pose.headDir.f_82481_)
                .m_82541_().m_82490_(-13.5);
        return neckTip.m_82549_(throat).m_82520_(0, 14.5, 0);
    }

    /** Point above the head from which attacks are launched. */
    public static Vec3 attackOrigin(ColossusGait.Pose pose) {
        return headCentre(pose, CROWN_S).m_82549_(pose.headUp.m_82490_(headRu(CROWN_S) + 4));
    }
}

package com.example.mymod.Divine.colossus;

import net.minecraft.world.phys.Vec3;

/** An orthonormal frame at a hoof's sole: {@code left}, {@code up} and {@code forward} axes around the
 *  contact point {@code at}. */
public record ColossusHoofFrame(Vec3 at, Vec3 left, Vec3 up, Vec3 forward) {
    /**
     * AXIS_FROM.z (-0.12), AXIS_TO.z (-0.56) and AXIS_TO.y (2.72) are built from these, and COLLAR
     * also caps the last blend band in bend.
     */
    public static final double AXIS_TOP = -0.56;
    public static final double AXIS_BOTTOM = -0.12;
    public static final double COLLAR = 2.72;

    /** World position of an offset given in frame coordinates. */
    public Vec3 point(double left, double up, double forward) {
        return at.m_82549_(this.left.m_82490_(left))
                .m_82549_(this.up.m_82490_(up))
                .m_82549_(this.forward.m_82490_(forward));
    }

    /** World direction of a vector given in frame coordinates. */
    public Vec3 dir(Vec3 coords) {
        return left.m_82490_(coords.f_82479_)
                .m_82549_(up.m_82490_(coords.f_82480_))
                .m_82549_(forward.m_82490_(coords.f_82481_));
    }

    /** Builds the frame of one limb's hoof from the current pose. */
    public static ColossusHoofFrame of(ColossusGait.Pose pose, int limb) {
        var sole = pose.soles[limb];
        var shaft = pose.fetlocks[limb].m_82546_(sole).m_82541_();
        // Removes the shaft component from pose.left, so ahead comes out perpendicular to the
        // shaft.
        var ahead = pose.left.m_82546_(shaft.m_82490_(pose.left.m_82526_(shaft))).m_82541_().m_82537_(shaft);
        // Lean the frame by the hoof's fixed slope.
        var tilt = Math.atan2(0.5, 1.9);
        // atan2(0.5, 1.9) is about 14.7 degrees (cos 0.967, sin 0.254). Rotating the shaft/ahead
        // pair by this angle keeps both unit length and perpendicular.
        var cos = Math.cos(tilt);
        var sin = Math.sin(tilt);
        var frameUp = shaft.m_82490_(cos).m_82549_(ahead.m_82490_(sin));
        var frameForward = ahead.m_82490_(cos).m_82546_(shaft.m_82490_(sin));
        // Planted hooves lie flat; mid-swing keeps the limb's own orientation.
        var swing = pose.swing[limb];
        // A planted hoof gives 1. While swinging, (2s-1)^2 is 1 at lift-off and touch-down and 0
        // at mid-swing; swing 0.25 gives 0.25.
        var flatten = swing < 0.0 ? 1.0 : Math.pow(Math.abs(2.0 * swing - 1.0), 2.0);
        if (ColossusGait.fore(limb) && pose.kneel > 0.0) {
            // Kneel ramps over 0 to 0.2 with a smoothstep. A fore hoof at kneel 0.1 keeps half its
            // flattening, and at 0.2 or more it keeps none.
            var kneel = Math.min(1.0, pose.kneel / 0.2);
            flatten *= 1.0 - kneel * kneel * (3.0 - 2.0 * kneel);
        }
        var level = new Vec3(frameForward.f_82479_, 0.0, frameForward.f_82481_);
        // The limit is on squared length, so it means a horizontal length of 0.01. A nearly
        // vertical forward has no usable heading, and the leaned frame is then kept as is.
        if (level.m_82556_() > 1.0E-4) {
            // A planned pose sets the pitch outright instead of blending, except for kneeling
            // forelegs.
            if (pose.planned && (!ColossusGait.fore(limb) || !(pose.kneel > 0.0))) {
                var flat = level.m_82541_();
                var vertical = new Vec3(0.0, 1.0, 0.0);
                var pitch = pose.hoofPitch[limb];
                var pitchCos = Math.cos(pitch);
                var pitchSin = Math.sin(pitch);
                // Positive pitch tips the toe down. Up and forward stay unit length and
                // perpendicular.
                frameForward = flat.m_82490_(pitchCos).m_82546_(vertical.m_82490_(pitchSin));
                frameUp = vertical.m_82490_(pitchCos).m_82549_(flat.m_82490_(pitchSin));
            } else {
                frameForward = lerp(frameForward, level.m_82541_(), flatten).m_82541_();
                var blended = lerp(frameUp, new Vec3(0.0, 1.0, 0.0), flatten);
                // The blend shortens and skews both vectors, so up is re-orthogonalised against
                // the renormalised forward.
                frameUp = blended.m_82546_(frameForward.m_82490_(blended.m_82526_(frameForward))).m_82541_();
            }
        }
        // Left is derived last from up and forward, so all three axes end up mutually
        // perpendicular.
        return new ColossusHoofFrame(sole, frameUp.m_82537_(frameForward), frameUp, frameForward);
    }

    /** The hoof's current shape: the ground frame bent about two pivots, each blended in over a band of
     *  frame height. */
    public record Bend(ColossusHoofFrame ground,
                       Vec3 pivot1, Vec3 axis1, double angle1,
                       Vec3 pivot2, Vec3 axis2, double angle2,
                       double y0, double y1, double y2, double y3) {

        /** Blend weights of the two bends at a frame height. */
        public double[] weights(double y) {
            return new double[] {smooth(y0, y1, y), smooth(y2, y3, y)};
        }

        /**
         * The lower bend is applied first because its pivot and axis are given in the unbent
         * ground frame. Swapping the order would move the joint.
         */
        public Vec3 point(double left, double up, double forward) {
            var weights = weights(up);
            var world = ground.point(left, up, forward);
            var shin = pivot2.m_82549_(rotate(world.m_82546_(pivot2), axis2, angle2 * weights[1]));
            return pivot1.m_82549_(rotate(shin.m_82546_(pivot1), axis1, angle1 * weights[0]));
        }

        /** Rotates a ground-frame direction through both bends at the given frame height. */
        public Vec3 normal(double up, Vec3 groundNormal) {
            var weights = weights(up);
            var once = rotate(ground.dir(groundNormal), axis2, angle2 * weights[1]);
            return rotate(once, axis1, angle1 * weights[0]).m_82541_();
        }

        /** A bend that leaves the ground frame unchanged. */
        public static Bend rigid(ColossusHoofFrame ground) {
            var y = new Vec3(0, 1, 0);
            // Zero angles make both rotations the identity. The 0..1 bands only keep smooth from
            // getting equal bounds.
            return new Bend(ground, ground.at, y, 0, ground.at, y, 0, 0, 1, 0, 1);
        }
    }

    public static Bend bend(ColossusGait.Pose pose, int limb) {
        var ground = of(pose, limb);
        var pivot1 = ground.point(AXIS_FROM.f_82479_, AXIS_FROM.f_82480_, AXIS_FROM.f_82481_);
        var foot = pose.fetlocks[limb];
        var axis = AXIS_TO.m_82546_(AXIS_FROM).m_82541_();
        var axisWorld = ground.dir(axis).m_82541_();
        var rel = foot.m_82546_(pivot1);
        var reach = rel.m_82553_();
        var toWrist = pose.wrists[limb].m_82546_(foot);
        // With the fetlock on the pivot, or the wrist on the fetlock, the bend directions are
        // undefined.
        if (reach < 1.0E-4 || toWrist.m_82556_() < 1.0E-8) {
            return Bend.rigid(ground);
        }
        var to = rel.m_82490_(1.0 / reach);
        // First bend: turn the frame's cannon axis onto the direction to the fetlock.
        var cross1 = axisWorld.m_82537_(to);
        var a1 = Math.atan2(cross1.m_82553_(), axisWorld.m_82526_(to));
        // Parallel vectors have no usable cross product. The x axis is used instead, which only
        // matters when the vectors point opposite ways.
        var u1 = cross1.m_82556_() < 1.0E-18 ? new Vec3(1, 0, 0) : cross1.m_82541_();
        // Second bend: from the cannon towards the wrist, limited to MOST_BEND.
        var wristDir = toWrist.m_82541_();
        // Clamped because rounding can push the dot product just past ±1, where acos returns NaN.
        var wristAngle = Math.acos(Math.max(-1, Math.min(1, to.m_82526_(wristDir))));
        if (wristAngle > MOST_BEND) {
            wristDir = slerp(to, wristDir, MOST_BEND / wristAngle);
        }
        var cross2 = to.m_82537_(wristDir);
        var a2 = Math.atan2(cross2.m_82553_(), to.m_82526_(wristDir));
        var u2 = cross2.m_82556_() < 1.0E-18 ? new Vec3(1, 0, 0) : cross2.m_82541_();
        // This is the point on the cannon axis at fetlock distance. The first bend carries it onto
        // the fetlock, so the second bend pivots there.
        var knee = AXIS_FROM.m_82549_(axis.m_82490_(reach));
        var pivot2 = ground.point(knee.f_82479_, knee.f_82480_, knee.f_82481_);
        // The second axis is applied before the first rotation, so bring it back into the ground frame.
        var axis2 = rotate(u2, u1, -a1);
        // Height bands over which each bend is blended in.
        var l1 = Math.max(0.9, knee.f_82480_ - 0.6);
        var l2 = Math.max(l1, knee.f_82480_ - 0.35);
        // The bands always keep lo < hi, which smooth needs. For a knee height of 2.0 they are
        // 0.45..1.4 and 1.65..2.55.
        return new Bend(ground, pivot1, u1, a1, pivot2, axis2, a2,
                0.45, l1, l2,
                Math.max(l2 + 0.1, Math.min(COLLAR, knee.f_82480_ + 0.55)));
    }

    private static Vec3 slerp(Vec3 from, Vec3 to, double t) {
        var theta = Math.acos(Math.max(-1, Math.min(1, from.m_82526_(to))));
        // Guards the division by sin(theta) when the two directions are nearly equal.
        if (theta < 1.0E-6) {
            return to;
        }
        return from.m_82490_(Math.sin((1 - t) * theta) / Math.sin(theta))
                .m_82549_(to.m_82490_(Math.sin(t * theta) / Math.sin(theta)));
    }

    /**
     * Needs lo < hi; equal bounds would divide zero by zero.
     */
    private static double smooth(double lo, double hi, double y) {
        var t = Math.max(0, Math.min(1, (y - lo) / (hi - lo)));
        return t * t * (3 - 2 * t);
    }

    /**
     * The axis must be unit length, or the result is scaled as well as turned.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        var cos = Math.cos(angle);
        var sin = Math.sin(angle);
        return v.m_82490_(cos).m_82549_(axis.m_82537_(v).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1 - cos)));
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, double t) {
        return from.m_82549_(to.m_82546_(from).m_82490_(t));
    }

    /** Largest bend allowed between the cannon and the wrist direction. */
    static final double MOST_BEND = Math.toRadians(85.0);

    /** The cannon axis in frame coordinates, from just above the sole up to the collar. */
    public static final Vec3 AXIS_FROM = new Vec3(0, 0.14, AXIS_BOTTOM);
    public static final Vec3 AXIS_TO = new Vec3(0, COLLAR, AXIS_TOP);
}

/*
 * Turns a route position, terrain heights and four foot positions into a full skeleton. assemble
 * builds the body frame from the heading, pitch and roll, places the centre, and solves each leg
 * as a two-bone reach above a fixed-length cannon; it then grows the neck and head. pose makes its
 * own feet from a fixed beat schedule, using plant for the mid-stance spots and
 * ColossusLegs.trajectory for the swings, then calls assemble. Callers with simulated feet fill
 * the Pose body state first and call assemble themselves. A ColossusGait holds only its Route and
 * Terrain, and each Pose it fills is a mutable object owned by the caller.
 */
package com.example.mymod.Divine.colossus;

import net.minecraft.world.phys.Vec3;

/**
 * The Colossus's pose model: the skeleton (spine, four legs, neck and head) built from where the
 * body walks on its {@link Route}, the ground under it and where its feet stand.
 *
 * <p>Legs are numbered hind left 0, fore left 1, hind right 2, fore right 3, so {@code i ^ 1} is
 * the other leg on the same side and {@code (i + 2) % 4} the girdle mate. Gait time runs one unit
 * per tick at full pace, in which the route covers 0.3 blocks.
 *
 * <p>{@link ColossusLegs} simulates the feet and hands them to {@link #assemble}; {@link #pose}
 * is the plain walk cycle used where no simulation can be settled.
 */
public final class ColossusGait {
    /** Where the body walks, by gait time. */
    public interface Route {
        /**
         * Horizontal position at gait time t. heading samples it up to 256 units before and after
         * t, and plant samples it at future mid-stance times.
         */
        double x(double t);

        double z(double t);

        /** Facing in degrees (0 faces +z, 90 faces -x); by default the direction of travel. */
        default double yaw(double t) {
            // Central difference over two units of gait time. Travel toward +z gives atan2(0, dz)
            // = 0, and travel toward -x gives atan2(dx_abs, 0) = 90 degrees, matching the
            // convention above.
            double dx = x(t + 1.0) - x(t - 1.0), dz = z(t + 1.0) - z(t - 1.0);
            return Math.toDegrees(Math.atan2(-dx, dz));
        }

        /** Whether {@link #yaw} is the heading, rather than the direction of travel. */
        default boolean explicitHeading() {
            return false;
        }
    }

    /** The ground the feet stand on. */
    public interface Terrain {
        /**
         * Ground height at a horizontal point. Feet, body heights and marks all take their y from
         * here.
         */
        double ground(double x, double z);

        /** Largest height difference across a hoof that still counts as support. */
        double supportTolerance();
    }

    /** Spine tilt: the body axis rises toward the front by this angle (radians). */
    public static final double TILT = 0.1;
    /** Bone lengths of a foreleg: shoulder to elbow, elbow to wrist, wrist to fetlock. */
    public static final double[] FRONT = {21.0, 19.0, 7.0};
    /** Bone lengths of a hind leg: hip to stifle, stifle to hock, hock to fetlock. */
    public static final double[] HIND = {20.0, 20.5, 7.5};

    /** Fetlock height above the sole, with the shaft leaning back by SOLE_LEAN. */
    static final double SOLE = 1.9, SOLE_LEAN = 0.5;
    /** Centre of the body above the body height the legs report (46.8 above the feet). */
    static final double CENTRE_RISE = 48.0;
    /** Gait time of one full cycle: stride 32 at 0.3 per unit. */
    static final double CYCLE = ColossusLegs.STRIDE / ColossusLegs.TOP_SPEED;
    /** Joint offsets in the body frame (along the axis, across, up), hind then fore. */
    private static final double[] JOINT_ALONG = {-14.5, 10.5};
    /**
     * Half the spacing between the left and right hips (index 0) and shoulders (index 1), measured
     * across the spine.
     */
    private static final double[] JOINT_ACROSS = {3.0, 2.8};
    private static final double[] JOINT_UP = {-2.2, -3.2};
    /** Neck: six segments from the root on the body, steep at the root and flatter at the head. */
    private static final int NECK = 6;
    private static final double NECK_SEGMENT = 5.0;
    /**
     * Elevation of the first and last neck segments above the horizontal. The segments in between
     * are interpolated linearly by their position along the neck.
     */
    private static final double NECK_ROOT = Math.toRadians(62), NECK_TIP = Math.toRadians(30);
    /** Body drop when fully lowered and when fully kneeling. */
    private static final double LOWER_DROP = 9.0, KNEEL_DROP = 7.0;
    /** Nose-down pitch when fully kneeling. */
    private static final double KNEEL_PITCH = 0.32;

    /** One solved skeleton, with the body state it was solved from. */
    public static final class Pose {
        /** Time the pose stands for. */
        public double t;

        // ---- body state, set before assembly ----
        public boolean planned;
        /**
         * Added on top of the caller's values in assemble. bodyPitch and bodyRoll join pitch and
         * roll, bodySurge moves the centre ahead along the heading, and bodyCompression lowers it.
         * planned is overwritten by assemble.
         */
        public double bodyPitch, bodyRoll, bodySurge, bodyCompression;
        /** Walk cycle count; its fraction is the stride phase. */
        public double phase;
        /** Pace 0..1, lateral spine bend -1..1, forward acceleration. */
        public double ride, bend, accel;
        /** Girdle offsets: fore-aft shift, roll, yaw and sink of the hind and fore pairs. */
        public double shiftHind, shiftFore, rollHind, rollFore, yawHind, yawFore, sinkHind, sinkFore;
        /** Posture: 0 standing, 1 fully kneeling / lowered. */
        public double kneel, lower;
        /** Neck expression: drawn back for a charge, thrust forward for a strike. */
        public double draw, thrust;

        // ---- per foot ----
        /** Swing progress 0..1, or -1 while planted. */
        public final double[] swing = new double[4];
        /** Ticks since the foot landed, -1 while in the air. */
        public final double[] footAge = new double[4];
        /** Tick (or cycle) the foot last landed. */
        public final long[] footCycle = new long[4];
        public final ColossusLegs.Contact[] contacts = new ColossusLegs.Contact[4];
        public final double[] compression = new double[4];
        public final double[] unload = new double[4];
        /** Toe-down pitch of each hoof (radians). */
        public final double[] hoofPitch = new double[4];

        // ---- solved skeleton ----
        public Vec3 centre = Vec3.f_82478_;
        /** Ground height under the centre. */
        public double ground;
        /**
         * Body frame solved by assemble. forward carries the pitch, left is rolled about forward,
         * and up is square to both.
         */
        public Vec3 forward = new Vec3(0, 0, 1), left = new Vec3(1, 0, 0), up = new Vec3(0, 1, 0);
        /** The tilted spine axis and the up direction across it. */
        public Vec3 axis = new Vec3(0, 0, 1), axisUp = new Vec3(0, 1, 0);
        /**
         * Per-leg joint chain filled by assemble, from shoulder or hip (joins) through knee, wrist
         * and fetlock down to the sole. hooves holds the same point as soles.
         */
        public final Vec3[] joins = new Vec3[4];
        public final Vec3[] knees = new Vec3[4];
        public final Vec3[] wrists = new Vec3[4];
        public final Vec3[] fetlocks = new Vec3[4];
        public final Vec3[] soles = new Vec3[4];
        public final Vec3[] hooves = new Vec3[4];
        /**
         * End point of each of the NECK segments, from the root toward the head.
         */
        public Vec3[] neck = new Vec3[NECK];
        public Vec3 headDir = new Vec3(0, 0, 1), headLeft = new Vec3(1, 0, 0), headUp = new Vec3(0, 1, 0);

        /** The spine's left direction at a station along the axis, turned by the bend. */
        public Vec3 leftAt(double along) {
            // Below the threshold the unrotated frame vector is returned as is, so a straight
            // spine costs no rotation.
            if (Math.abs(bend) < 1e-9) return left;
            return turn(left, axisUp, bendAngle(along));
        }

        /** A point in the body frame: along the (bent) spine, across to the left, and up. */
        public Vec3 body(double along, double across, double upward) {
            Vec3 spine = centre.m_82549_(axis.m_82490_(along));
            if (Math.abs(bend) > 1e-9) {
                // The spine curves sideways: a station drifts toward the inside of the turn by
                // the chord of its bend angle.
                spine = spine.m_82549_(left.m_82490_(-along * Math.sin(bendAngle(along)) * 0.5));
            }
            return spine.m_82549_(leftAt(along).m_82490_(across)).m_82549_(axisUp.m_82490_(upward));
        }

        /** A point on the ground plane under the centre: ahead along the heading, to the left, up. */
        public Vec3 at(double ahead, double toLeft, double upward) {
            // Ignores pitch and roll. The point is measured on the flat heading from the centre's
            // x and z, with y taken from the stored ground plus upward. The side vector (z, 0, -x)
            // is the same left that assemble builds.
            Vec3 flat = flat(forward);
            Vec3 side = new Vec3(flat.f_82481_, 0, -flat.f_82479_);
            return new Vec3(centre.f_82479_, ground + upward, centre.f_82481_)
                    .m_82549_(flat.m_82490_(ahead)).m_82549_(side.m_82490_(toLeft));
        }

        /**
         * Linear in the station. With bend 1, the front end at along 18.5 turns by -0.12 rad, the
         * tail at -18.5 by +0.12 rad, and the middle not at all.
         */
        private double bendAngle(double along) {
            // Full bend turns the ends of the 37-block spine by 0.12 rad against the middle.
            return -bend * 0.12 * along / 18.5;
        }
    }

    private final Route route;
    private final Terrain terrain;

    public ColossusGait(Route route, Terrain terrain) {
        this.route = route;
        this.terrain = terrain;
    }

    public Route route() {
        return route;
    }

    public Terrain terrain() {
        return terrain;
    }

    // ---------------- the leg layout ----------------

    /** Whether leg {@code i} is a foreleg (1 and 3). */
    public static boolean fore(int i) {
        // Tests the low bit, so legs 1 and 3 are fore and legs 0 and 2 are hind.
        return (i & 1) == 1;
    }

    /** +1 for the left legs (0, 1), -1 for the right. */
    public static int side(int i) {
        // Legs 0 and 1 give +1, and legs 2 and 3 give -1.
        return i < 2 ? 1 : -1;
    }

    /** Rest spot of the foot ahead of the body centre along the heading. */
    public static double footForward(int i) {
        // The fore and hind rest spots are 11 - (-13.5) = 24.5 blocks apart along the heading.
        return fore(i) ? 11.0 : -13.5;
    }

    /** Rest spot of the foot out from the centre line (always positive). */
    public static double footAcross(int i) {
        return fore(i) ? 5.6 : 6.2;
    }

    /** Smoothstep of {@code x}, which must already lie in 0..1. */
    public static double smooth(double x) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Outside 0..1 it
        // overshoots, which is why callers clamp first.
        return x * x * (3.0 - 2.0 * x);
    }

    /** Shoulder or hip of leg {@code i} in the pose's body frame, moved by its girdle. */
    public static Vec3 joint(Pose pose, int i) {
        // g picks the girdle: index 0 for the hind arrays and girdle fields, index 1 for the fore.
        int g = fore(i) ? 1 : 0;
        int s = side(i);
        double across = JOINT_ACROSS[g];
        double shift = g == 1 ? pose.shiftFore : pose.shiftHind;
        double roll = g == 1 ? pose.rollFore : pose.rollHind;
        double yaw = g == 1 ? pose.yawFore : pose.yawHind;
        double sink = g == 1 ? pose.sinkFore : pose.sinkHind;
        // A rolled girdle raises one side and lowers the other; a yawed one moves one side ahead.
        double along = JOINT_ALONG[g] + shift + s * across * Math.sin(yaw);
        // Sink lowers both sides. Roll moves the sides in opposite directions: with rollFore 0.1,
        // the left shoulder rises by 2.8 * sin(0.1) ≈ 0.28 and the right drops by as much.
        double upward = JOINT_UP[g] - sink + s * across * Math.sin(roll);
        return pose.body(along, s * across, upward);
    }

    // ---------------- the plain walk cycle ----------------

    /** Beat of each leg within the cycle, as in the simulated walk. */
    private static double beat(int i) {
        // Beat offsets come from ColossusLegs, so this plain cycle keeps the same foot order as
        // the simulated walk.
        return ColossusLegs.BEAT[i];
    }

    /** Which cycle of leg {@code i} is running at gait time {@code t}; a cycle begins at lift-off. */
    public static long cycle(int i, double t) {
        // Floors, so the count can be negative. With beat 0.25, t = 0.5 * CYCLE gives floor(0.25)
        // = 0, while t = 0.2 * CYCLE gives floor(-0.05) = -1.
        return (long) Math.floor(t / CYCLE - beat(i));
    }

    /** Gait time at which leg {@code i} lands in cycle {@code cycle}. */
    public static double landing(int i, long cycle) {
        // A cycle starts at lift-off and the swing takes the first (1 - DUTY) of it, so the
        // landing is that far into the cycle.
        return (cycle + beat(i) + (1.0 - ColossusLegs.DUTY)) * CYCLE;
    }

    /** Unit heading {x, z} at gait time {@code t}. */
    public double[] heading(double t) {
        // Converts the route's yaw to a unit vector with the same convention. Yaw 90 gives (-1,
        // 0), facing -x.
        if (route.explicitHeading()) {
            double yaw = Math.toRadians(route.yaw(t));
            return new double[] {-Math.sin(yaw), Math.cos(yaw)};
        }
        // The direction of travel, looked for over a growing span when the route stands still.
        for (double span = 2.0; span <= 256.0; span *= 2.0) {
            double dx = route.x(t + span) - route.x(t - span);
            double dz = route.z(t + span) - route.z(t - span);
            double length = Math.hypot(dx, dz);
            if (length > 1e-6) return new double[] {dx / length, dz / length};
        }
        return new double[] {0.0, 1.0};
    }

    /**
     * The plain walk cycle at gait time {@code t}, its cycle shifted by {@code phaseOffset}
     * cycles: each foot stands on the spot it would rest on halfway through its stance and swings
     * between those spots. Such a pose is not planned.
     */
    public Pose pose(double t, double phaseOffset) {
        Pose pose = new Pose();
        pose.t = t;
        // The foot schedule runs on time shifted by whole or partial cycles, while pose.t and the
        // body's route position stay at t.
        double shifted = t + phaseOffset * CYCLE;
        double swingPart = 1.0 - ColossusLegs.DUTY;
        Vec3[] feet = new Vec3[4];
        double[] lift = new double[4], clearance = new double[4];
        for (int i = 0; i < 4; i++) {
            long cycle = cycle(i, shifted);
            // Fraction of the current cycle since lift-off, always in 0..1 because cycle is the
            // floor of the same quantity.
            double u = shifted / CYCLE - beat(i) - cycle;
            // The plant for this cycle is where the swing ends. The plant for the previous cycle,
            // read below, is where it started.
            Vec3 next = plant(i, cycle, phaseOffset);
            pose.footCycle[i] = cycle;
            clearance[i] = fore(i) ? ColossusLegs.LIFT_FORE : ColossusLegs.LIFT_HIND;
            // The swing fills the first swingPart of the cycle and the stance fills the rest.
            // footAge converts the elapsed stance fraction back into ticks.
            if (u < swingPart) {
                double p = u / swingPart;
                Vec3 from = plant(i, cycle - 1, phaseOffset);
                Vec3 along = ColossusLegs.trajectory(from, next, p, clearance[i]);
                feet[i] = along;
                lift[i] = p;
                pose.swing[i] = p;
                pose.footAge[i] = -1;
            } else {
                feet[i] = next;
                lift[i] = -1;
                pose.swing[i] = -1;
                pose.footAge[i] = (u - swingPart) * CYCLE;
            }
        }
        // pose always runs at full pace, so ride is 1 and the body bobs at full amplitude.
        pose.phase = shifted / CYCLE;
        pose.ride = 1.0;
        // Girdle body heights are the mean ground under each pair of feet, less the 1.2 the legs
        // report below the feet. Using ground under the feet, not their y, keeps swinging feet
        // from lifting the body.
        double hind = (terrain.ground(feet[0].f_82479_, feet[0].f_82481_)
                + terrain.ground(feet[2].f_82479_, feet[2].f_82481_)) / 2.0 - 1.2;
        double front = (terrain.ground(feet[1].f_82479_, feet[1].f_82481_)
                + terrain.ground(feet[3].f_82479_, feet[3].f_82481_)) / 2.0 - 1.2;
        // The body pitches with the slope between its girdles.
        double pitch = Math.atan2(front - hind, JOINT_ALONG[1] - JOINT_ALONG[0]);
        // Example: a front 2.5 higher than the hind over the 25 blocks between girdles gives pitch
        // atan2(2.5, 25) ≈ 0.1 rad.
        double mean = (hind + front) / 2.0;
        // Both heights are set to the mean, so the height-slope term inside assemble adds nothing
        // and the slope enters only once, through pitch. Roll, surge and bob are zero.
        return assemble(pose, t, feet, lift, clearance, new double[] {mean, mean}, pitch, 0.0, 0.0, 0.0, false);
    }

    /** Where leg {@code i} stands during cycle {@code cycle}: its rest spot at mid-stance. */
    public Vec3 plant(int i, long cycle, double phaseOffset) {
        double swingPart = 1.0 - ColossusLegs.DUTY;
        // The mid-stance time is counted in shifted time and then moved back by the offset, so the
        // foot is placed where the route itself is at that moment.
        double midStance = (cycle + beat(i) + swingPart + ColossusLegs.DUTY / 2.0) * CYCLE - phaseOffset * CYCLE;
        double[] h = heading(midStance);
        double ahead = footForward(i), out = side(i) * footAcross(i);
        // The foot lies ahead along the heading and out along the flat left (h[1], -h[0]). out is
        // positive for left legs and negative for right ones.
        double x = route.x(midStance) + h[0] * ahead + h[1] * out;
        double z = route.z(midStance) + h[1] * ahead - h[0] * out;
        return new Vec3(x, terrain.ground(x, z), z);
    }

    // ---------------- assembly ----------------

    /**
     * Solves the skeleton of {@code pose} at gait time {@code t}: the body stands over the route
     * at the given hind and fore body heights (the legs' body height, 1.2 below the feet), leans
     * by the pose's body state plus {@code pitch}, {@code roll}, {@code surge} and {@code bob},
     * and each leg reaches from its joint to its foot. {@code lift} holds each foot's swing
     * progress (-1 planted) and {@code clearance} its lift height.
     */
    public Pose assemble(Pose pose, double t, Vec3[] feet, double[] lift, double[] clearance,
                         double[] heights, double pitch, double roll, double surge, double bob,
                         boolean planned) {
        pose.planned = planned;
        double[] h = heading(t);
        // Posture values are clamped before smoothing because smooth only behaves on 0..1.
        double kneel = clamp(pose.kneel), lower = clamp(pose.lower);
        double kneelEase = smooth(kneel);

        /* Body frame. */
        double bodyPitch = pose.bodyPitch + pitch - KNEEL_PITCH * kneelEase
                + Math.atan2(heights[1] - heights[0], JOINT_ALONG[1] - JOINT_ALONG[0]);
        // bodyPitch above sums the pose's own pitch, the caller's pitch, a nose-down kneel term of
        // up to 0.32 rad, and the slope between the hind and fore heights across the 25 blocks
        // between the girdles.
        double bodyRoll = pose.bodyRoll + roll;
        // forward rises by bodyPitch along the heading. left starts as the flat left and is rolled
        // about forward.
        Vec3 forward = new Vec3(h[0] * Math.cos(bodyPitch), Math.sin(bodyPitch), h[1] * Math.cos(bodyPitch));
        Vec3 left = turn(new Vec3(h[1], 0.0, -h[0]), forward.m_82541_(), bodyRoll);
        Vec3 up = forward.m_82537_(left).m_82541_();
        pose.forward = forward;
        pose.left = left;
        pose.up = up;
        // The spine axis leans TILT = 0.1 rad (about 5.7 degrees) from forward toward up. axisUp
        // is then rebuilt square to it.
        pose.axis = forward.m_82490_(Math.cos(TILT)).m_82549_(up.m_82490_(Math.sin(TILT)));
        pose.axisUp = pose.axis.m_82537_(left).m_82541_();

        /* Centre: over the route, risen above the body height, bobbing twice a stride at pace. */
        double stride = pose.phase - Math.floor(pose.phase);
        // cos(4π * stride) peaks twice per cycle, with amplitude 0.35 * ride, so a standing pose
        // (ride 0) does not bob.
        double ride = pose.ride * 0.35 * Math.cos(4.0 * Math.PI * stride);
        // Example: with heights of 60 and 60 and nothing else acting, the centre sits at 108. Full
        // lowering takes off 9 and full kneeling another 7.
        double height = (heights[0] + heights[1]) / 2.0 + CENTRE_RISE + bob + ride
                - pose.bodyCompression - LOWER_DROP * smooth(lower) - KNEEL_DROP * kneelEase;
        double ahead = pose.bodySurge + surge;
        // Surge moves the centre along the flat heading only. Its ground height is then read under
        // the moved point, for use by at().
        double x = route.x(t) + h[0] * ahead, z = route.z(t) + h[1] * ahead;
        pose.centre = new Vec3(x, height, z);
        pose.ground = terrain.ground(x, z);

        /* Legs. */
        Vec3 flatForward = new Vec3(h[0], 0.0, h[1]);
        for (int i = 0; i < 4; i++) {
            double[] bones = fore(i) ? FRONT : HIND;
            Vec3 sole = feet[i];
            // Only lift in [0, 1) counts as airborne. A lift of exactly 1, or -1, is treated as
            // planted.
            boolean airborne = lift[i] >= 0.0 && lift[i] < 1.0;
            // The hoof tips its toe down through the swing, most at mid-swing.
            pose.hoofPitch[i] = airborne ? 0.55 * Math.sin(Math.PI * lift[i]) : 0.0;
            Vec3 joint = joint(pose, i);
            // The fetlock stands SOLE = 1.9 above the sole and SOLE_LEAN = 0.5 behind it along the
            // heading.
            Vec3 fetlock = sole.m_82520_(0.0, SOLE, 0.0).m_82549_(flatForward.m_82490_(-SOLE_LEAN));
            // The cannon rises from the fetlock, a hind one leaning back under the hock. A swinging
            // leg tucks its hoof back, so the cannon tips forward; a foreleg folds it forward onto
            // the ground as it kneels.
            double fold = airborne ? Math.sin(Math.PI * lift[i]) * Math.min(1.0, clearance[i] / 6.5) : 0.0;
            // The fold tips the cannon forward by 0.9 on a foreleg and 0.5 on a hind leg. Hind
            // cannons also keep a constant 0.12 lean back.
            Vec3 cannon = new Vec3(0.0, 1.0, 0.0).m_82549_(flatForward.m_82490_((fore(i) ? 0.9 : 0.5) * fold
                    + (fore(i) ? 0.0 : -0.12)));
            // Kneeling blends the foreleg cannon from its direction toward the flat heading. At
            // full kneel it lies flat forward.
            if (fore(i) && kneelEase > 0.0) {
                cannon = cannon.m_82490_(1.0 - kneelEase).m_82549_(flatForward.m_82490_(kneelEase));
            }
            // The cannon keeps its bone length exactly. Only the upper two bones stretch or fold
            // to meet it.
            Vec3 wrist = fetlock.m_82549_(cannon.m_82541_().m_82490_(bones[2]));
            Vec3 toWrist = wrist.m_82546_(joint);
            // The 1e-3 margin keeps distance strictly below the two-bone reach, so the knee solve
            // below always has a triangle.
            double reach = bones[0] + bones[1];
            double distance = toWrist.m_82553_();
            if (distance > reach - 1e-3) {
                // Out of reach: the limb straightens toward the foot and the fetlock follows it.
                wrist = joint.m_82549_(toWrist.m_82490_((reach - 1e-3) / distance));
                Vec3 down = fetlock.m_82546_(wrist);
                fetlock = wrist.m_82549_(down.m_82490_(bones[2] / Math.max(1e-6, down.m_82553_())));
                toWrist = wrist.m_82546_(joint);
                distance = toWrist.m_82553_();
            }
            // A wrist closer than the difference of the upper bones cannot be reached either, so
            // it is pushed out to that minimum. If it coincides with the joint, it is pushed
            // straight down.
            double least = Math.abs(bones[0] - bones[1]) + 1e-3;
            if (distance < least) {
                Vec3 dir = distance < 1e-6 ? up.m_82490_(-1.0) : toWrist.m_82490_(1.0 / distance);
                wrist = joint.m_82549_(dir.m_82490_(least));
                toWrist = wrist.m_82546_(joint);
                distance = least;
            }
            Vec3 dir = toWrist.m_82490_(1.0 / distance);
            // Elbows bend back, stifles forward.
            Vec3 pole = flatForward.m_82490_(fore(i) ? -1.0 : 1.0);
            // The preferred bend direction is made square to the limb line. If it is parallel to
            // the limb, the body's up is used instead.
            pole = pole.m_82546_(dir.m_82490_(pole.m_82526_(dir)));
            if (pole.m_82556_() < 1e-8) pole = up.m_82546_(dir.m_82490_(up.m_82526_(dir)));
            pole = pole.m_82541_();
            // Law of cosines: a is how far along the joint-to-wrist line the knee lies, and rise
            // is its offset toward the pole. For a hind leg (20, 20.5) at distance 30: a = (400 -
            // 420.25 + 900) / 60 ≈ 14.66, and rise = sqrt(400 - 215.0) ≈ 13.6.
            double a = (bones[0] * bones[0] - bones[1] * bones[1] + distance * distance) / (2.0 * distance);
            double rise = Math.sqrt(Math.max(0.0, bones[0] * bones[0] - a * a));
            pose.joins[i] = joint;
            pose.knees[i] = joint.m_82549_(dir.m_82490_(a)).m_82549_(pole.m_82490_(rise));
            pose.wrists[i] = wrist;
            pose.fetlocks[i] = fetlock;
            pose.soles[i] = sole;
            pose.hooves[i] = sole;
        }

        /* Neck: from its root on the body, steep at first and flatter toward the head. A charge
         * draws it back and up, a strike thrusts it forward and down, lowering bows it. */
        double bendTurn = pose.bend * 0.25;
        Vec3 flatLeft = new Vec3(h[1], 0.0, -h[0]);
        Vec3 point = pose.body(13.5, 0.0, 0.6);
        // Lean is added to every segment's elevation. Because it includes bodyPitch, the neck
        // rises and falls with the body.
        double lean = 0.35 * pose.draw - 0.55 * pose.thrust - 0.5 * smooth(lower) - 0.3 * kneelEase + bodyPitch;
        Vec3[] neck = new Vec3[NECK];
        Vec3 segment = flatForward;
        for (int k = 0; k < NECK; k++) {
            // Midpoint fraction of segment k, from 1/12 to 11/12.
            double s = (k + 0.5) / NECK;
            // The lean counts 40% at the root and 100% at the tip. With no lean, the first segment
            // rises 62 - 32/12 ≈ 59.3 degrees.
            double angle = NECK_ROOT + (NECK_TIP - NECK_ROOT) * s + lean * (0.4 + 0.6 * s);
            double sideways = bendTurn * s;
            Vec3 flat = flatForward.m_82490_(Math.cos(sideways)).m_82549_(flatLeft.m_82490_(-Math.sin(sideways)));
            segment = flat.m_82490_(Math.cos(angle)).m_82520_(0.0, Math.sin(angle), 0.0);
            // At rest the six segments total 30 blocks. A full thrust lengthens each by 12%, and a
            // full draw shortens each by 8%.
            double length = NECK_SEGMENT * (1.0 + 0.12 * pose.thrust - 0.08 * pose.draw);
            point = point.m_82549_(segment.m_82490_(length));
            neck[k] = point;
        }
        pose.neck = neck;

        /* Head: continues the neck, pitched down. */
        Vec3 headFlat = flat(segment);
        // It starts 0.35 rad below horizontal. A full thrust takes it to -0.75, and a full draw
        // lifts it to -0.15.
        double headPitch = -0.35 - 0.4 * pose.thrust + 0.2 * pose.draw - 0.4 * smooth(lower);
        pose.headDir = headFlat.m_82490_(Math.cos(headPitch)).m_82520_(0.0, Math.sin(headPitch), 0.0).m_82541_();
        // headLeft is kept horizontal, so the head has no roll.
        pose.headLeft = new Vec3(headFlat.f_82481_, 0.0, -headFlat.f_82479_);
        pose.headUp = pose.headDir.m_82537_(pose.headLeft).m_82541_();
        return pose;
    }

    // ---------------- helpers ----------------

    private static double clamp(double v) {
        // Negative values become 0 and values above 1 become 1.
        return v < 0.0 ? 0.0 : Math.min(1.0, v);
    }

    /** The horizontal part of {@code v}, unit length; +z when {@code v} is vertical. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        return f.m_82556_() < 1e-12 ? new Vec3(0.0, 0.0, 1.0) : f.m_82541_();
    }

    /** Rotates {@code v} about the unit {@code axis} by {@code angle} (Rodrigues). */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        // Standard rotation about a unit axis, so axis must already be normalised.
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.m_82490_(c).m_82549_(axis.m_82537_(v).m_82490_(s))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - c)));
    }
}

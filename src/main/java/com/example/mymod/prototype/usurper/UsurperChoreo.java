/*
 * Builds the motion of each art a cast can perform and the hit tests tied to them. lock turns a
 * caster position, yaw and target into a Cast with a fixed anchor, and Cast.frame feeds the shared
 * timeline through the static frame method. For most arts, frame picks a root and yaw, smears the
 * art's keyframe table through pose, and hands both to assemble, which solves the blade and works
 * out the glow and wing levels. Scripts with a body column take bodyFrame and bodyAssemble
 * instead. The class keeps no mutable state of its own: every result is recomputed from a Cast and
 * a tick, so the hit tests can query any tick directly.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.MotionTimeline;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.ProtoSuite;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the private constructor below blocks instances.
 */
public final class UsurperChoreo {

    /**
     * Horizontal radius in blocks around the anchor. landingHits compares it squared against the
     * nearest point of a box.
     */
    public static final double LANDING_RADIUS = 4.0;
    /** Extra blade growth at full holy channel. */
    public static final float HOLY_GROWTH = 1.1f;
    /** Divinity below which the idle frame is built from the full body rig. */
    public static final float HUMAN = 0.2f;

    /** Horizontal stand-off from the anchor the sun arrives at. */
    private static final double SUN_STANDOFF = 2.6;

    /** Tick offsets and weights of the five-sample smear in {@link #pose}. */
    private static final double SILK[] = {-1.5, -0.75, 0, 0.75, 1.5};
    /**
     * The five weights add up to exactly 1.0, so the smear in pose keeps the magnitude of a pose
     * that holds steady. The centre sample carries 0.36 and the outer pair 0.08 each.
     */
    private static final double WEIGHT[] = {0.08, 0.24, 0.36, 0.24, 0.08};

    private UsurperChoreo() {}

    /**
     * A cast locked to one target.
     *
     * <p>{@code mark} is where this form acts; it defaults to the anchor.
     */
    public record Cast(UsurperArt art, Vec3 origin, float yaw, Vec3 anchor, float divinity,
                       Vec3 mark) implements MotionTimeline {
        /**
         * The mark defaults to the anchor. write saves the mark only when it differs, and read
         * falls back to the anchor, so a default mark survives a save and load.
         */
        public Cast(UsurperArt art, Vec3 origin, float yaw, Vec3 anchor, float divinity) {
            this(art, origin, yaw, anchor, divinity, anchor);
        }
        /** Same cast, moved mark. */
        public Cast withMark(Vec3 newMark) {
            // Copies every other component unchanged, so yaw, anchor and divinity stay locked to
            // the original target.
            return new Cast(art, origin, yaw, anchor, divinity, newMark);
        }

        @Override
        public int length() {
            // Length and beats come straight from the art, so every cast of one art shares the
            // same timeline shape.
            return art.length;
        }

        @Override
        public int[] beats() {
            return art.beats;
        }

        @Override
        public ProtoChoreo.Frame frame(double tick, double partial) {
            // Computes the full UsurperFrame and returns only its timeline view; the extra data
            // stays reachable through the static frame method.
            return UsurperChoreo.frame(this, tick, partial).view();
        }

        @Override
        public boolean weaponVisible(int slot) {
            // Slot 2 is the blade in both assemble and bodyAssemble. Slots 0 and 1 hold a fixed
            // placeholder weapon at the root, which this keeps hidden.
            return slot == 2;
        }

        @Override
        public double smearSpan(int slot, double tempo) {
            // The blade slot gets a fixed smear span of 3.0 whatever the tempo; the hidden slots
            // get none.
            return weaponVisible(slot) ? 3.0 : 0.0;
        }
    }

    /** Locks the cast to its target. */
    public static Cast lock(UsurperArt art, Vec3 origin, float yaw, Vec3 target, float divinity) {
        // Horizontal offset from origin to target, with the vertical part zeroed. It decides both
        // the facing and the reach.
        Vec3 toward = target.m_82546_(origin).m_82542_(1, 0, 1);
        // If the target sits almost straight above or below the origin, there is no usable
        // direction, so the caster keeps its current yaw.
        Vec3 forward = toward.m_82556_() < 1.0e-8 ? forward(yaw) : toward.m_82541_();
        // Inverts forward(): a forward of (0,0,1) gives 0 degrees and (-1,0,0) gives 90, so
        // forward(settled) points back along the same direction.
        float settled = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        // The anchor lies along the facing at the art's reach, at the target's height.
        UsurperScript scripted = art.script();
        // The reach is the horizontal distance, clamped per art. For example, a FALLING_SUN target
        // 20 blocks away gives a reach of 14, and one 2 blocks away gives 4. A script decides the
        // reach itself, and any other art uses the exact distance.
        double reach = scripted != null ? scripted.reach(toward.m_82553_())
            : art == UsurperArt.FALLING_SUN ? Mth.m_14008_(toward.m_82553_(), 4.0, 14.0)
            : art == UsurperArt.CORONA ? Mth.m_14008_(toward.m_82553_(), 6.0, 20.0)
            : art == UsurperArt.UNFALLEN ? Mth.m_14008_(toward.m_82553_(), 4.0, 14.0)
            : toward.m_82553_();
        Vec3 ground = origin.m_82549_(forward.m_82490_(reach));
        // The anchor takes its horizontal position from the clamped reach and its height from the
        // target.
        Vec3 strike = new Vec3(ground.f_82479_, target.f_82480_, ground.f_82481_);
        // Divinity is clamped to 0..1 here, so later code can use it directly as a blend weight.
        return new Cast(art, origin, settled, strike, Mth.m_14036_(divinity, 0.0F, 1.0F));
    }

    /** One keyframe: tick, seven channels, five fixed channels, five more channels and the beat. */
    static double[] key(double tick, double crouch, double reach, double lean, double twist,
                        double shoulderPitch, double shoulderRoll, double legPitch, double legSpread,
                        double legCloseLift, double armLower, double wristYaw, int beat) {
        // The row layout is index 0 the tick, indices 1 to 16 the sixteen pose channels that pose
        // and idle read, and index 17 the beat. Indices 7 to 11 are the same constants in every
        // key. That is why copyOfRange(REST, 1, 17) gives exactly one pose.
        return new double[] {tick, crouch, reach, lean, twist, shoulderPitch, shoulderRoll,
            -1, 0.045, -6, -5, 4, legPitch, legSpread, legCloseLift, armLower, wristYaw, beat};
    }

    /** The shared rest. */
    private static final double[] REST = key(0, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 0);

    /**
     * Returns a copy, so a caller can edit the row without changing the REST shared by every pose
     * table.
     */
    static double[] rest() {
        return REST.clone();
    }

    /**
     * Each table is ordered by tick and starts at REST, so every art begins from the same stance.
     * The last row's tick sets where sampling stops changing.
     */
    private static final double[][] JUDGMENT_POSES = {
        REST,
        key(14, 4, -3, 6, -10, -30, 10, 8, 6, -6, 6, 8, 1),
        key(36, 1.5, 11, 1.5, 0, 98, 0, -6, -14, -4, 5, -24, 2),
        key(60, 1.5, 11.4, 1.4, 0, 96, 0, -5, -16, -4, 5, -26, 0),
        key(84, 1.5, 11.2, 1.5, 0, 97, 0, -6, -15, -4, 5, -26, 0),
        key(98, 2.0, 10.4, 0.2, 0, 128, 0, -10, -18, -2, 5, -20, 1),
        key(110, 1.5, 4.5, 9.5, 0, 12, 0, 12, 16, 20, 9, 4, 2),
        key(150, 1.5, 4.3, 9.8, 0, 9, 0, 14, 19, 20, 9, 6, 0),
        key(314, 1.5, 4.2, 9.8, 0, 8, 0, 15, 20, 21, 9, 7, 0)
    };

    /**
     * The FALLING_SUN body keys. pose also falls back to this table for any art with no table and
     * no script.
     */
    private static final double[][] SUN_POSES = {
        REST,
        key(10, 3, -3, 7, -15, 35, 0, -15, 28, 32, 14, 12, 1),
        key(20, 2, 8, 2, 0, 140, 0, -12, -20, -22, 8, -18, 2),
        key(24, 2, 9, 1, -8, 153, -8, -18, -24, -18, 8, -24, 2),
        key(36, 1, 10, 0, 5, 145, 5, -8, -20, -12, 9, -18, 1),
        key(40, 1, 9, 3, 0, 105, 0, 0, -8, 6, 10, -6, 1),
        key(44, 2, -1, 9, 0, -62, 0, 25, 38, 38, 16, 20, 1),
        key(48, 4, -6, 6, -15, -74, 0, 32, 42, 40, 16, 24, 2),
        key(54, 5, -6, 5, 8, -60, 8, 12, 14, 18, 8, 6, 2),
        key(60, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
    };

    // ------------------------------------------------------------------
    // CORONA. A wheel of blades that forms at the shoulder, is hurled to the anchor,
    // held there, flies back and fades.
    // ------------------------------------------------------------------

    private static final double[][] CORONA_POSES = {
        REST,
        key(10, 7, -2, -3, 120, -10, 0, -40, 6, -10, 8, 4, 2),
        key(22, 8, 0, -5, 140, 5, 0, -55, 4, -14, 10, 0, 0),
        key(28, -4, 2, 8, -60, 0, 0, 45, 10, 20, 12, 0, 1),
        key(34, -7, 0, 4, -110, -10, 0, 60, 12, 22, 12, 2, 2),
        key(50, 4, -3, 6, 30, -30, 0, 10, 0, 8, 8, -4, 2),
        key(76, 5, 2, 4, 20, 30, 0, -20, -6, 0, 8, -10, 0),
        key(84, 5, 0, 3, 25, 10, 0, -30, -10, -6, 8, -6, 2),
        key(96, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
    };

    // Root motion: forward, side, turn.
    private static final double[][] CORONA_ROOT = {
        {0, 0, 0, 0, 0},
        {10, -0.5, 0.2, -14, 2},
        {22, -0.7, 0.3, -22, 0},
        {28, 0.6, 0, 6, 1},
        {34, 1.4, -0.2, 18, 2},
        {50, 1.2, 0, 6, 2},
        {76, 0.9, 0, -8, 0},
        {84, 0.7, 0, -14, 2},
        {96, 0.8, 0, 0, 2}
    };

    /**
     * Height of the wheel hub above the anchor while the wheel is held there.
     */
    public static final double WHEEL_R = 2.4;
    public static final double WHEEL_H = 1.3;
    // Corona phase ticks: forming at the shoulder from CORONA_SUN, hurled at CORONA_HURL,
    // held at the anchor from CORONA_THERE, flying back from CORONA_BACK, fading from
    // CORONA_HOME until CORONA_SET.
    public static final int CORONA_SUN = 12;
    /**
     * Tick at which the hurl begins; the wheel turns free from here until CORONA_HOME.
     */
    public static final int CORONA_OFF = 24;
    public static final int CORONA_HURL = 28;
    public static final int CORONA_THERE = 44;
    public static final int CORONA_BACK = 58;
    public static final int CORONA_HOME = 80;
    public static final int CORONA_SET = 86;

    /** The wheel at one tick: hub, spin angle, how far it has formed, whether it flies free,
     *  and the two axes spanning its plane. */
    public record Wheel(Vec3 hub, double spin, float formed, boolean free,
                        Vec3 a, Vec3 b) {
        /** Direction of one blade out of {@code slots}. */
        public Vec3 blade(int index, int slots) {
            double theta = spin + index * Math.PI * 2.0 / slots;
            return a.m_82490_(Math.cos(theta))
                .m_82549_(b.m_82490_(Math.sin(theta)));
        }
    }

    /** The fixed cant of the wheel's axis off vertical. */
    private static final double WHEEL_TILT = Math.toRadians(35);

    /**
     * Root for CORONA. CORONA_ROOT columns 0 and 1 are forward and sideways distances along the
     * cast's yaw, sampled at a tempo clamped into the art's length. The turn column is applied
     * separately in frame.
     */
    private static Vec3 coronaRoot(Cast cast, double tempo) {
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double[] root = ProtoSuite.sample(CORONA_ROOT, Mth.m_14008_(tempo, 0, cast.art.length), 3);
        return cast.origin.m_82549_(forward.m_82490_(root[0])).m_82549_(leftward.m_82490_(root[1]));
    }

    /** The point above and behind the shoulder where the wheel forms and returns. */
    private static Vec3 shoulder(Cast cast, double tempo) {
        // Sits 2.75 up, 0.95 to the side along leftward and 0.8 back, all times the divinity
        // scale. It follows the moving corona root, so the wheel forms and returns over the
        // caster's current position.
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double scale = UsurperKinematics.scale(cast.divinity);
        return coronaRoot(cast, tempo)
            .m_82520_(0, 2.75 * scale, 0)
            .m_82549_(leftward.m_82490_(0.95 * scale))
            .m_82546_(forward.m_82490_(0.8 * scale));
    }

    /**
     * Like shoulder but 1.95 up and 0.3 back, with no sideways offset.
     */
    public static Vec3 coronaBack(Cast cast, double tempo) {
        Vec3 forward = forward(cast.yaw);
        double scale = UsurperKinematics.scale(cast.divinity);
        return coronaRoot(cast, tempo)
            .m_82520_(0, 1.95 * scale, 0)
            .m_82546_(forward.m_82490_(0.3 * scale));
    }

    /** The wheel's angle, integrated from the rate so it never jumps when the rate changes. */
    public static double coronaSpin(double tempo) {
        // Midpoint-rule integration in quarter-tick steps, with the last step cut short at tempo.
        // The spin is therefore continuous even where coronaRate jumps, such as from 1.15 to 0.75
        // at tick 44. Each call loops about 4 × tempo times.
        double turned = 0;
        double dt = 0.25;
        // For example, the held-rate span 28..44 adds 1.15 × 16 = 18.4 radians to the angle.
        for (double t = 0; t < tempo; t += dt)
            turned += coronaRate(Math.min(tempo, t + dt * 0.5)) * Math.min(dt, tempo - t);
        return turned;
    }

    /**
     * Spin rate in radians per tick, as used by Wheel.blade. It is 0 before tick 12, ramps to 0.95
     * by tick 28, then holds 1.15, 0.75 and 1.2 through the hurl, hold and return, and eases to 0
     * between ticks 80 and 86.
     */
    private static double coronaRate(double t) {
        if (t < CORONA_SUN) return 0;
        if (t < CORONA_HURL) return 0.95 * ProtoChoreo.smooth((t - CORONA_SUN) / 16);
        if (t < CORONA_THERE) return 1.15;
        if (t < CORONA_BACK) return 0.75;
        if (t < CORONA_HOME) return 1.2;
        return 1.2 * (1.0 - ProtoChoreo.smooth((t - CORONA_HOME) / 6));
    }

    /**
     * Quadratic Bezier point: at s = 0 it is a, at s = 1 it is b, and control pulls the middle of
     * the arc.
     */
    private static Vec3 bezier(Vec3 a, Vec3 control, Vec3 b, double s) {
        double u = 1 - s;
        return a.m_82490_(u * u).m_82549_(control.m_82490_(2 * u * s)).m_82549_(b.m_82490_(s * s));
    }

    /** Whether the free-flying wheel touches this box during the last tick. */
    public static boolean wheelHits(Cast cast, double tempo, AABB box) {
        // Five samples at quarter-tick steps over the last tick catch a fast wheel passing through
        // a box between two checks. Only phases where the wheel flies free count.
        for (int i = 0; i <= 4; i++) {
            Wheel wheel = wheel(cast, tempo - 1.0 + i / 4.0);
            if (wheel == null || !wheel.free) continue;
            Vec3 hub = wheel.hub;
            // Offset from the hub to the nearest point of the box; it is zero when the hub is
            // inside the box.
            Vec3 nearest = new Vec3(
                Mth.m_14008_(hub.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(hub.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(hub.f_82481_, box.f_82290_, box.f_82293_)).m_82546_(hub);
            // a and b are orthonormal and span the wheel plane, so their cross product is the spin
            // axis.
            Vec3 axis = wheel.a.m_82537_(wheel.b);
            // A flat disc test: the nearest point must lie within 2.6 of the hub and within 0.9 of
            // the wheel plane. For example, a box 2 blocks away in the plane hits, but one 1.2
            // along the axis does not.
            if (nearest.m_82553_() <= 2.6
                && Math.abs(nearest.m_82526_(axis)) <= 0.9)
                return true;
        }
        return false;
    }

    /** The corona wheel at this tick, or {@code null} outside CORONA_SUN..CORONA_SET. */
    public static Wheel wheel(Cast cast, double tempo) {
        // Only CORONA casts have a wheel, and only for tempo in [12, 86).
        if (cast.art != UsurperArt.CORONA || tempo < CORONA_SUN || tempo >= CORONA_SET) return null;
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double scale = UsurperKinematics.scale(cast.divinity);
        double spin = coronaSpin(tempo);
        // Target point for the hurl and the held phase: the anchor raised by WHEEL_H.
        Vec3 hub = cast.anchor.m_82520_(0, WHEEL_H, 0);
        // The spin axis is tilted off vertical about the facing, constant through every phase.
        Vec3 toward = cast.anchor.m_82546_(cast.origin).m_82542_(1, 0, 1);
        Vec3 facing = toward.m_82556_() < 1.0e-6 ? forward : toward.m_82541_();
        Vec3 vertical = new Vec3(0, 1, 0);
        // The axis is vertical tilted 35 degrees toward facing×up, a horizontal direction at right
        // angles to the facing. The tilt is the same in every phase.
        Vec3 axis = vertical.m_82490_(Math.cos(WHEEL_TILT))
            .m_82549_(facing.m_82537_(vertical).m_82490_(Math.sin(WHEEL_TILT))).m_82541_();
        Vec3 across = facing;
        // facing lies at right angles to the axis, and along is axis × facing, so across and along
        // form an orthonormal pair in the wheel plane.
        Vec3 along = axis.m_82537_(facing).m_82541_();

        if (tempo < CORONA_HURL) {
            // Forming at the shoulder.
            float formed = (float) ProtoChoreo.smooth((tempo - CORONA_SUN) / 12);
            return new Wheel(shoulder(cast, tempo), spin, formed, false, across, along);
        }
        if (tempo < CORONA_THERE) {
            // Hurled along an arc out to the side and down onto the hub.
            double s = 1.0 - Math.pow(1.0 - (tempo - CORONA_HURL) / (CORONA_THERE - CORONA_HURL), 1.7);
            Vec3 start = shoulder(cast, CORONA_HURL);
            // The control point sits midway, 5 × scale to the side and 1.5 up, which bows the
            // throw outward.
            Vec3 peak = start.m_165921_(hub, 0.5)
                .m_82549_(leftward.m_82490_(5.0 * scale)).m_82520_(0, 1.5, 0);
            return new Wheel(bezier(start, peak, hub, s), spin, 1, true, across, along);
        }
        if (tempo < CORONA_BACK) {
            // Held at the anchor with a small drift and a dip.
            double t = tempo - CORONA_THERE;
            // The dip envelope rises over the first 5 ticks at the anchor and falls back between
            // 10 and 14 ticks after arrival. The 0.65 dip therefore passes before the return
            // starts at tick 58.
            double present = ProtoChoreo.smooth(t / 5) * (1.0 - ProtoChoreo.smooth((t - 10) / 4));
            Vec3 offered = hub.m_82549_(leftward.m_82490_(Math.sin(t * 0.45) * 0.35))
                .m_82520_(0, Math.sin(t * 0.7) * 0.12 - 0.65 * present, 0);
            return new Wheel(offered, spin, 1, true, across, along);
        }
        if (tempo < CORONA_HOME) {
            // Flying back to the shoulder along an arc up and to the other side.
            double h = Math.pow((tempo - CORONA_BACK) / (CORONA_HOME - CORONA_BACK), 1.6);
            Vec3 homing = shoulder(cast, tempo);
            // The control point lies on the opposite side from the outward arc (6 × scale) and 3
            // up. The end point is the shoulder at the current tempo, so the wheel tracks the
            // moving caster.
            Vec3 rise = hub.m_165921_(homing, 0.5).m_82546_(leftward.m_82490_(6.0 * scale)).m_82520_(0, 3.0, 0);
            return new Wheel(bezier(hub, rise, homing, h), spin, 1, true, across, along);
        }
        // Fading at the shoulder.
        float retired = 1f - (float) ProtoChoreo.smooth((tempo - CORONA_HOME) / 6);
        return new Wheel(shoulder(cast, tempo), spin, retired, false, across, along);
    }

    // ------------------------------------------------------------------
    // SUNDIAL.
    // ------------------------------------------------------------------

    private static final double[][] SUNDIAL_POSES = {
        REST,
        key(10, 1, 10, 3, 0, -80, 0, 0, -10, 0, 12, -10, 2),
        key(16, 1, 2, 5, 0, -88, 0, 0, 14, 6, 14, 8, 1),
        key(24, 1, 2.5, 5, 0, -88, 0, 0, 8, 4, 12, 2, 2),
        key(82, 1, 2.4, 5, 0, -88, 0, 0, 10, 4, 12, 4, 0),
        key(92, 1, 2.8, 5, 0, -88, 0, 0, 4, 2, 12, -6, 0),
        key(98, 1, 3, 5, 0, -88, 0, 0, -12, 0, 12, -24, 1),
        key(106, 1, 3, 5, 0, -88, 0, 0, -10, 0, 12, -20, 0),
        key(112, 3, 6, 4, 0, -40, 0, 0, -2, 0, 8, -4, 2),
        key(120, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
    };

    public static final double DIAL_R = 14.0;
    public static final double DIAL_SAFE = 3.0;
    public static final int DIAL_PLANT = 16;
    public static final int HAND_FROM = 22;
    public static final int HAND_TO = 82;
    public static final int NOON = 96;
    public static final int NOON_TICKS = 9;

    public static Vec3 dialCentre(Cast cast) {
        // The dial centre is 1.9 ahead of the origin, at the origin's height.
        return cast.origin.m_82549_(forward(cast.yaw).m_82490_(1.9));
    }

    /** The hand's direction: one full turn from the facing between HAND_FROM and HAND_TO. */
    public static Vec3 hand(Cast cast, double tempo) {
        Vec3 forward = forward(cast.yaw);
        // Starts from the facing's angle in the x-z plane and adds one full turn over ticks 22 to
        // 82, which is 6 degrees per tick. Outside that range the clamp keeps the hand at its
        // start or end.
        double angle = Math.atan2(forward.f_82481_, forward.f_82479_)
            + Math.PI * 2.0 * Mth.m_14008_((tempo - HAND_FROM) / (HAND_TO - HAND_FROM), 0, 1);
        return new Vec3(Math.cos(angle), 0, Math.sin(angle));
    }

    /** The radius of the noon ring, growing from DIAL_SAFE to DIAL_R; NaN outside its ticks. */
    public static double noon(double tempo) {
        // The radius grows from 3 at tick 96 to 14 at tick 105. At tick 100.5 it is 3 + 11 × (1 −
        // 0.5^1.5) ≈ 10.1.
        if (tempo < NOON || tempo > NOON + NOON_TICKS) return Double.NaN;
        return DIAL_SAFE + (DIAL_R - DIAL_SAFE) * (1.0 - Math.pow(1.0 - (tempo - NOON) / NOON_TICKS, 1.5));
    }

    /** Whether the sweeping hand crossed this box during the last tick. */
    public static boolean handHits(Cast cast, double tempo, AABB box) {
        Vec3 centre = dialCentre(cast);
        // Only boxes that overlap the one block of height above the dial centre can be hit.
        if (box.f_82289_ >= centre.f_82480_ + 1 || box.f_82292_ < centre.f_82480_) return false;
        // Widens the box by 0.3 in x and z, so the thin hand still hits a narrow box.
        AABB reach = box.m_82377_(0.3, 0, 0.3);
        // Seven directions over the last tick, about one degree apart, so a box the hand swept
        // past between checks still counts.
        for (int i = 0; i <= 6; i++) {
            Vec3 dir = hand(cast, tempo - 1.0 + i / 6.0);
            // Steps out from radius 1.0 to about 13.8 in steps of 0.4, so the first block around
            // the centre is never tested.
            for (double r = 1.0; r <= DIAL_R; r += 0.4) {
                double x = centre.f_82479_ + dir.f_82479_ * r;
                double z = centre.f_82481_ + dir.f_82481_ * r;
                if (x >= reach.f_82288_ && x <= reach.f_82291_ && z >= reach.f_82290_ && z <= reach.f_82293_)
                    return true;
            }
        }
        return false;
    }

    /** Whether the noon ring passed through this box during the last tick. */
    public static boolean noonHits(Cast cast, double tempo, AABB box) {
        Vec3 centre = dialCentre(cast);
        if (box.f_82289_ >= centre.f_82480_ + 2.5 || box.f_82292_ < centre.f_82480_) return false;
        // The box's horizontal centre relative to the dial centre.
        double dx = (box.f_82288_ + box.f_82291_) / 2.0 - centre.f_82479_;
        double dz = (box.f_82290_ + box.f_82293_) / 2.0 - centre.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Half the x-width stands in for the box's radius in both directions.
        double half = (box.f_82291_ - box.f_82288_) / 2.0;
        // A box lying wholly inside the safe radius of 3 is never hit by the ring.
        if (dist + half < DIAL_SAFE) return false;
        // The ring's radii at the start and end of the last tick, each clamped into the noon
        // window. Before tick 96, or once the window has passed, one of them is NaN and the test
        // fails.
        double from = noon(Math.max(NOON, tempo - 1.0));
        double to = noon(Math.min(NOON + NOON_TICKS, tempo));
        if (Double.isNaN(from) || Double.isNaN(to)) return false;
        // The box's span of radii must overlap the swept ring's span, widened by 0.6 on each side.
        // For example, at tick 100 the ring sweeps from about 8.3 to about 9.8.
        return dist + half >= Math.min(from, to) - 0.6 && dist - half <= Math.max(from, to) + 0.6;
    }

    // ------------------------------------------------------------------
    // TRIPLE. Three FALLING_SUN dives chained onto three marks.
    // ------------------------------------------------------------------

    public static final int[] TRIPLE_FROM = {0, 50, 84};
    /**
     * Dive k runs from TRIPLE_FROM[k] and lands at TRIPLE_LAND[k]. Dive 0 covers 0..44 at full
     * FALLING_SUN pace, while dives 1 and 2 land 28 ticks after they start.
     */
    public static final int[] TRIPLE_LAND = {44, 78, 112};

    /**
     * The first mark is the anchor. The other two lie 7 to one side and 7 to the other, measured
     * from the cast's own facing and not from each dive's.
     */
    public static Vec3[] tripleMarks(Cast cast) {
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        return new Vec3[] {cast.anchor,
            cast.anchor.m_82549_(forward.m_82490_(4.0)).m_82549_(leftward.m_82490_(7.0)),
            cast.anchor.m_82549_(forward.m_82490_(1.0)).m_82546_(leftward.m_82490_(7.0))};
    }

    /** The dive with this index, each one starting where the previous one landed. */
    public static Cast tripleDive(Cast cast, int dive) {
        Vec3[] marks = tripleMarks(cast);
        Vec3 origin = cast.origin;
        float yaw = cast.yaw;
        // Rebuilds the chain from dive 0 each call, locking each leg onto its mark from where the
        // previous leg ended, so its cost grows with the index.
        for (int i = 0; i <= dive; i++) {
            Cast leg = lock(UsurperArt.FALLING_SUN, origin, yaw, marks[i], cast.divinity);
            if (i == dive) return leg;
            // The next leg starts from the previous leg's root at tick 44, its landing, and keeps
            // that leg's settled yaw.
            origin = frame(leg, 44, 0).root();
            yaw = leg.yaw;
        }
        // Reached only for a negative index; an index above 2 fails on the marks array first.
        throw new IllegalStateException();
    }

    public static Vec3 tripleCarry(Cast cast, double tempo) {
        // Clamps the local tick into FALLING_SUN's length before mapping it through the art's
        // tempo, as frame does.
        Cast leg = tripleDive(cast, tripleIndex(tempo));
        double local = Mth.m_14008_(tripleLocal(tempo), 0, UsurperArt.FALLING_SUN.length);
        Vec3 carry = sunCarry(leg, UsurperArt.FALLING_SUN.tempo(local));
        // Later dives skip the lift. The offset a dive would have at local tick 10 is taken away,
        // with a weight that eases off over local ticks 10 to 18. The body therefore starts from
        // the previous landing instead of jumping to the lift height.
        if (tripleIndex(tempo) > 0)
            carry = carry.m_82546_(sunCarry(leg, UsurperArt.FALLING_SUN.tempo(10.0))
                .m_82490_(1.0 - ProtoChoreo.smooth((local - 10) / 8)));
        // Rebases the offset from the leg's origin onto the cast's origin, so callers always add
        // it to the one original position.
        return leg.origin.m_82549_(carry).m_82546_(cast.origin);
    }

    public static float tripleYaw(Cast cast, double tempo) {
        int index = tripleIndex(tempo);
        Cast leg = tripleDive(cast, index);
        if (index == 0) return leg.yaw;
        // From each later dive's start, the yaw eases from the previous dive's yaw to the new one
        // over 7 ticks. The wrapped difference makes the turn go the short way, so 350 to 10
        // degrees turns 20 degrees and not 340.
        return leg.yaw + Mth.m_14177_(tripleDive(cast, index - 1).yaw - leg.yaw)
            * (float) (1.0 - ProtoChoreo.smooth((tempo - TRIPLE_FROM[index]) / 7.0));
    }

    public static int tripleIndex(double tempo) {
        // The value 0, 1 or 2 by TRIPLE_FROM. Any tempo from 84 on, even past the end, counts as
        // dive 2.
        return tempo < TRIPLE_FROM[1] ? 0 : tempo < TRIPLE_FROM[2] ? 1 : 2;
    }

    /** The FALLING_SUN tick for this triple tick; later dives skip the lift and compress the flight. */
    public static double tripleLocal(double tempo) {
        int index = tripleIndex(tempo);
        if (index == 0) return tempo;
        double from = TRIPLE_FROM[index];
        double land = TRIPLE_LAND[index];
        // Maps the dive's 28 ticks onto FALLING_SUN ticks 10..44. For example, tempo 64 in dive 1
        // gives 10 + 14 × 34/28 = 27.
        if (tempo <= land) return 10.0 + (tempo - from) * 34.0 / (land - from);
        // After landing, time runs at normal pace from 44 and is capped at the art's length.
        return Math.min(UsurperArt.FALLING_SUN.length, 44.0 + (tempo - land));
    }

    // ------------------------------------------------------------------
    // UNFALLEN. Three blinks between points around the anchor.
    // ------------------------------------------------------------------

    private static final double[][] UNFALLEN_POSES = {
        REST,
        key(6, 6, -4, -2, 140, -20, 0, -30, 20, 18, 10, 8, 2),
        key(10, -6, 0, 8, -70, -5, 50, 50, 18, 26, 14, 6, 1),
        key(14, -8, -2, 3, -120, -15, 50, 60, 16, 26, 14, 4, 2),
        key(22, -7, -3, -1, -160, -20, 0, 55, 18, 20, 12, 6, 0),
        key(28, 7, 1, 7, 70, 0, -50, -50, 16, 24, 14, 4, 1),
        key(32, 8, -2, 2, 120, -15, -50, -60, 14, 24, 14, 4, 2),
        key(42, 3, -8, 6, 10, -70, 0, -10, 28, 30, 14, 10, 0),
        key(48, 2, 9, 4, 0, 120, 0, 10, -14, 10, 10, -16, 1),
        key(54, 2, 10, 1, 0, 150, 0, 0, -18, 4, 8, -20, 2),
        key(62, 1, 2, 7, 0, -85, 0, 0, 6, 4, 9, 4, 1),
        key(80, 1, 1.6, 7, 0, -88, 0, 0, 4, 2, 9, 2, 0)
    };

    /**
     * Each blink starts at one of these ticks and lasts BLINK_TICKS; unfallenRoot, unfallenYaw and
     * unfallenGhosts all key off them.
     */
    public static final int[] BLINK_AT = {8, 26, 46};
    public static final int BLINK_TICKS = 2;

    /** The root at this tick: still between blinks, sweeping sideways along an arc during one. */
    static Vec3 unfallenRoot(Cast cast, double tempo) {
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Four stops: the origin, then three points around the anchor. Blink i moves from stops[i]
        // to stops[i + 1].
        Vec3[] stops = {cast.origin,
            cast.anchor.m_82546_(forward.m_82490_(2.2)).m_82549_(leftward.m_82490_(-1.6)),
            cast.anchor.m_82549_(forward.m_82490_(2.5)).m_82549_(leftward.m_82490_(1.2)),
            cast.anchor.m_82546_(forward.m_82490_(1.7)).m_82549_(leftward.m_82490_(0.4))};
        Vec3 at = stops[0];
        for (int i = 0; i < BLINK_AT.length; i++) {
            // s is the progress through blink i. A blink that has not started ends the loop; a
            // finished one snaps to its stop.
            double s = (tempo - BLINK_AT[i]) / BLINK_TICKS;
            if (s <= 0.0) break;
            Vec3 from = stops[i];
            Vec3 to = stops[i + 1];
            if (s >= 1.0) {
                at = to;
                continue;
            }
            // Cubic ease-out. At tick 9, the middle of the first blink, s = 0.5 and eased = 0.875.
            double eased = 1.0 - Math.pow(1.0 - s, 3.0);
            Vec3 path = to.m_82546_(from);
            Vec3 side = new Vec3(-path.f_82481_, 0, path.f_82479_).m_82541_();
            at = from.m_165921_(to, eased)
                .m_82549_(side.m_82490_(Math.sin(Math.PI * eased) * 0.9 * (i == 1 ? -1 : 1)));
            break;
        }
        // Every position, even the origin stop, is placed at the anchor's height.
        return new Vec3(at.f_82479_, cast.anchor.f_82480_, at.f_82481_);
    }

    /** Faces the anchor, easing over from the direction of the latest blink. */
    static float unfallenYaw(Cast cast, double tempo) {
        Vec3 root = unfallenRoot(cast, tempo);
        Vec3 toAnchor = cast.anchor.m_82546_(root);
        // Faces the anchor unless the root is within 0.5 of it horizontally, where the direction
        // is unreliable; then the cast's yaw is kept.
        float facing = toAnchor.m_165925_() < 0.25 ? cast.yaw
            : (float) Math.toDegrees(Math.atan2(-toAnchor.f_82479_, toAnchor.f_82481_));
        // Scans from the latest blink down and uses the most recent one that has finished. Before
        // the first blink ends, the plain facing is returned.
        for (int i = BLINK_AT.length - 1; i >= 0; i--) {
            double since = tempo - BLINK_AT[i] - BLINK_TICKS;
            if (since < 0.0) continue;
            // The direction of travel of that blink, from its start to its end stop.
            Vec3 jump = unfallenRoot(cast, BLINK_AT[i] + BLINK_TICKS).m_82546_(unfallenRoot(cast, BLINK_AT[i]));
            float travel = jump.m_165925_() < 0.0001 ? facing
                : (float) Math.toDegrees(Math.atan2(-jump.f_82479_, jump.f_82481_));
            // Starts at the travel heading and turns the short way to face the anchor over 8
            // ticks.
            return travel + Mth.m_14177_(facing - travel) * (float) ProtoChoreo.smooth(since / 8.0);
        }
        return facing;
    }

    /** Ticks of the afterimages along the current blink, or none outside its eight ticks. */
    public static double[] unfallenGhosts(double tempo) {
        // Returns ghosts for the first blink whose start lies 0 to 8 ticks before tempo. The
        // blinks are 18 or more ticks apart, so at most one matches.
        for (int at : BLINK_AT) {
            double since = tempo - at;
            if (since < 0.0 || since > 8.0) continue;
            double[] ghosts = new double[5];
            // Five ticks evenly spaced across the blink's two ticks; for example, the blink at 26
            // gives 26, 26.5, 27, 27.5 and 28.
            for (int g = 0; g < 5; g++) ghosts[g] = at + BLINK_TICKS * g / 4.0;
            return ghosts;
        }
        return new double[0];
    }

    // ------------------------------------------------------------------
    // ENDLESS DAY.
    // ------------------------------------------------------------------

    private static final double[][] ENDLESS_POSES = {
        REST,
        key(20, 8, 4, 0, 90, 30, 0, 0, -14, 0, 16, -20, 2),
        key(60, 8, 5, 0, 95, 40, 0, 0, -18, 0, 16, -26, 0),
        key(94, 8, 5.5, -1, 100, 48, 0, 0, -20, 0, 16, -28, 0),
        key(100, 1, -2, 6, 0, -80, 0, 0, 10, 6, 12, 10, 1),
        key(116, 1, -2, 6, 0, -82, 0, 0, 8, 4, 12, 6, 0),
        key(132, 4, -4, 5, 10, -60, 0, 0, 2, 0, 8, 0, 2),
        key(150, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
    };

    // Root height over the cast.
    private static final double[][] ENDLESS_ROOT = {
        {0, 0, 0},
        {8, 0, 0},
        {30, 10, 2},
        {96, 10.4, 0},
        {100, 9.6, 1},
        {112, 9.2, 2},
        {132, 0, 1},
        {150, 0, 0},
    };

    /**
     * Height over the cast from column 0 of ENDLESS_ROOT, with the tempo clamped to the art's
     * length and the result never below 0.
     */
    public static double endlessHeight(double tempo) {
        return Math.max(0, ProtoSuite.sample(ENDLESS_ROOT,
            Mth.m_14008_(tempo, 0, UsurperArt.ENDLESS_DAY.length), 1)[0]);
    }

    public static final int NOONFALL = 100;
    public static final double DAY_R = 64;

    /**
     * Rises between ticks 24 and 100, then drops to nothing by tick 106, so it peaks at NOONFALL.
     */
    public static double daySun(double tempo) {
        return ProtoChoreo.smooth((tempo - 24) / 76)
            * (1.0 - ProtoChoreo.smooth((tempo - 100) / 6));
    }

    // ------------------------------------------------------------------
    // DESTINY.
    // ------------------------------------------------------------------

    private static final double[][] DESTINY_POSES = {
        REST,
        key(10, 1.5, 11, 1.5, 0, 98, 0, 0, -10, 0, 10, -20, 2),
        key(18, 8, 4, -2, 100, 15, 60, -50, 4, 10, 14, 0, 1),
        key(26, -6, 3, 7, -70, 5, 60, 50, 14, 22, 14, 4, 1),
        key(30, -9, 2, 1, -130, 0, 60, 62, 12, 22, 14, 2, 2),
        key(34, -8, 3, -2, -120, 10, -60, 60, 6, 14, 14, 0, 0),
        key(40, 7, 3, 7, 70, 5, -60, -50, 14, 24, 14, 4, 1),
        key(44, 9, 2, 1, 130, 0, -60, -62, 12, 24, 14, 2, 2),
        key(50, 8, 2, -3, 140, 5, 60, -60, 8, 6, 16, 0, 0),
        key(56, 9, 3, 3, 90, 0, 60, 0, 10, 0, 16, 0, 0),
        key(62, 9, 3, 3, 90, 0, 60, 0, 10, 0, 16, 0, 0),
        key(70, 1.5, 11, 1, 0, 140, 0, -6, -14, 0, 10, -20, 2),
        key(78, 1.5, 11.5, 0, 0, 150, 0, -6, -18, 0, 10, -22, 0),
        key(82, 1, -1, 9, 0, -60, 0, 10, 30, 34, 16, 16, 1),
        key(90, 1, -2, 9, 0, -64, 0, 10, 28, 34, 16, 14, 2),
        key(110, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
    };

    // Root motion: forward, side, turn.
    private static final double[][] DESTINY_ROOT = {
        {0, 0, 0, 0, 0},
        {18, 0, 0, 0, 0},
        {26, 0.8, 0, 0, 1},
        {34, 0.9, 0, 0, 2},
        {40, 1.7, 0, 0, 1},
        {50, 1.8, 0, 0, 2},
        {52, 1.8, 0, 0, 0},
        {62, 2, 0, 360, 0},
        {70, 2, 0, 360, 2},
        {82, 3.2, 0, 360, 1},
        {110, 3.2, 0, 360, 2},
    };

    /**
     * The tick cleaveLine samples: the row at 82 in DESTINY_POSES and DESTINY_ROOT where the
     * forward carry reaches 3.2.
     */
    public static final int CLEAVE = 82;

    /** Holy envelope: rises from tick 4, fades out from tick 88. */
    public static float destinyHoly(double tempo) {
        return (float) (ProtoChoreo.smooth((tempo - 4) / 14)
            * (1.0 - ProtoChoreo.smooth((tempo - 88) / 12)));
    }

    public static final double WALL_LENGTH = 15;
    public static final double WALL_HALF = 1.3;

    /** The cleave line in world space: the blade tip at the cut, at anchor height, and the facing. */
    public static Vec3[] cleaveLine(Cast cast) {
        // Samples the frame at tick 82 with partial 0, so the line is fixed for the whole cast.
        UsurperFrame frame = frame(cast, 82, 0);
        Vec3 tip = frame.blade().tip();
        // The frame yaw holds the full 360-degree DESTINY turn, so the flat direction matches the
        // cast's own facing.
        Vec3 flat = forward(frame.yaw());
        Vec3 at = new Vec3(tip.f_82479_, cast.anchor.f_82480_, tip.f_82481_);
        return new Vec3[] {at, flat};
    }

    // ------------------------------------------------------------------
    // FALLING SUN. Root: share of the way to the stand-off, height, sideways offset.
    // ------------------------------------------------------------------

    private static final double[][] SUN_ROOT = {
        {0, 0, 0, 0, 0},
        {10, -0.025, 0, -0.15, 1},
        {20, 0.35, 5.8, -0.7, 2},
        {22, 0.59, 6.5, -0.8, 2},
        {24, 0.60, 6.55, -0.80, 2},
        {30, 0.63, 6.70, -0.70, 0},
        {36, 0.66, 6.55, -0.55, 1},
        {38, 0.665, 6.50, -0.50, 1},
        {40, 0.76, 5.8, -0.3, 1},
        {44, 1.0, 0, 0, 1},
        {48, 1.0, 0, 0, 2},
        {60, 1, 0, 0, 0},
    };

    /**
     * bounce times STRIDE_RATE gives the stride angle in idleBody, with one foot cycle per 2π of
     * that angle.
     */
    static final double STRIDE = 12;
    static final double STRIDE_RATE = 1.7453292519943298;

    /** Where the sun-carried body is, as an offset from the cast's origin. */
    public static Vec3 sunCarry(Cast cast, double tempo) {
        // The same root as frame's FALLING_SUN branch, but tempo is expected already mapped
        // through the art's tempo, as tripleCarry does.
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // The stand-off point is 2.6 short of the anchor along the facing, so the body lands in
        // front of the anchor and not on it.
        Vec3 standoff = cast.anchor.m_82546_(forward.m_82490_(SUN_STANDOFF));
        // From tick 44 the body rests at the stand-off.
        if (tempo >= 44) return standoff.m_82546_(cast.origin);
        double[] carry = ProtoSuite.sample(SUN_ROOT, tempo, 3);
        // Column 0 is the share of the way from origin to stand-off, column 1 the height (clipped
        // at 0) and column 2 the sideways offset along leftward.
        Vec3 relative = cast.origin.m_165921_(standoff, carry[0])
            .m_82549_(leftward.m_82490_(carry[2]))
            .m_82520_(0, Math.max(0, carry[1]), 0);
        return relative.m_82546_(cast.origin);
    }

    public static UsurperFrame frame(Cast cast, double tick, double partial) {
        // The tick is clamped into 0..length, so ticks past the end hold the final frame.
        double tempo = Mth.m_14008_(tick, 0, cast.art.length);
        // Scripts with a body column are posed by the body rig.
        if (cast.art.script() != null && cast.art.script().body() != null)
            return bodyFrame(cast, tempo, 0f);
        // beatTempo is the art's remapped time. Only the FALLING_SUN root uses it; the other roots
        // and pose take the raw clamped tempo.
        double beatTempo = cast.art.tempo(tempo);
        Vec3 forward = forward(cast.yaw);
        Vec3 leftward = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 root = cast.origin;
        float yaw = cast.yaw;
        if (cast.art == UsurperArt.FALLING_SUN) {
            double[] carry = ProtoSuite.sample(SUN_ROOT, beatTempo, 3);
            Vec3 standoff = cast.anchor.m_82546_(forward.m_82490_(SUN_STANDOFF));
            root = cast.origin.m_165921_(standoff, carry[0])
                .m_82549_(leftward.m_82490_(carry[2]))
                .m_82520_(0, Math.max(0, carry[1]), 0);
            // At a remapped tick of 44 or more, the root snaps to the stand-off, as sunCarry does.
            if (beatTempo >= 44) root = standoff;
        } else if (cast.art == UsurperArt.DESTINY) {
            double[] carry = ProtoSuite.sample(DESTINY_ROOT, tempo, 3);
            root = cast.origin.m_82549_(forward.m_82490_(carry[0])).m_82549_(leftward.m_82490_(carry[1]));
            // DESTINY's column 2 adds degrees to the yaw; it climbs to 360 between ticks 52 and
            // 62, a full turn.
            yaw += (float) carry[2];
        } else if (cast.art == UsurperArt.ENDLESS_DAY) {
            // ENDLESS_DAY only lifts the root straight up; yaw stays at the cast's.
            root = cast.origin.m_82520_(0, Math.max(0, ProtoSuite.sample(ENDLESS_ROOT, tempo, 1)[0]), 0);
        } else if (cast.art == UsurperArt.UNFALLEN) {
            // UNFALLEN replaces both root and yaw rather than adding to the cast's.
            root = unfallenRoot(cast, tempo);
            yaw = unfallenYaw(cast, tempo);
        } else if (cast.art == UsurperArt.CORONA) {
            root = coronaRoot(cast, tempo);
            // CORONA adds its turn column on top of the cast's yaw; its position comes from
            // coronaRoot.
            yaw += (float) ProtoSuite.sample(CORONA_ROOT, tempo, 3)[2];
        } else if (cast.art.script() != null) {
            // Other scripted arts supply their own root and a yaw offset.
            root = cast.art.script().root(cast, tempo);
            yaw += cast.art.script().turn(cast, tempo);
        }
        return assemble(cast, tempo, root, yaw, pose(cast.art, tempo));
    }

    /** A frame posed from the script's body column. */
    private static UsurperFrame bodyFrame(Cast cast, double tempo, float flare) {
        UsurperScript scripted = cast.art.script();
        double[][] column = scripted.body();
        double beatTempo = cast.art.tempo(tempo);
        // The last row's tick is taken as the column's length.
        double length = column[column.length - 1][0];
        // Samples half a beat before and after to estimate how fast the channels move.
        double[] previous = UsurperBody.sample(column, beatTempo - 0.5);
        double[] following = UsurperBody.sample(column, beatTempo + 0.5);
        // Faster hand motion narrows the smoothing.
        double deriv = Math.sqrt(sq(following[11] - previous[11]) + sq(following[12] - previous[12])
            + sq(following[13] - previous[13]))
            + 0.25 * (Math.abs(following[14] - previous[14]) + Math.abs(following[15] - previous[15]));
        // The smoothing width shrinks as the motion speeds up: a change of 4 or less gives 1.0, 10
        // gives 0.4, and 40 or more is held at 0.2.
        double carriage = Mth.m_14008_(4.0 / Math.max(4.0, deriv), 0.2, 1.0);
        double[] raw = UsurperBody.silk(column, beatTempo, carriage, length);
        // The same stretch and tilt go to the body and to both neighbour samples, so edgeLeads
        // compares poses in one frame of reference.
        double stretch = stretch(cast, scripted);
        double[] body = UsurperBody.stretch(raw, stretch);
        double[] fore = UsurperBody.stretch(previous, stretch);
        double[] aft = UsurperBody.stretch(following, stretch);
        double cant = scripted.tilt(cast, beatTempo);
        if (cant != 0.0) {
            body = UsurperBody.tilted(body, cant);
            fore = UsurperBody.tilted(fore, cant);
            aft = UsurperBody.tilted(aft, cant);
        }
        // Places the body at the cast's origin facing the script's heading; the carry then shifts
        // it.
        UsurperBody.Place place = UsurperBody.place(body, cast.origin,
            scripted.facing(cast, beatTempo));
        Vec3 carry = scripted.carry(cast, beatTempo);
        // A new Place is built only when there is a carry or a yaw flare. frame always passes a
        // flare of 0.
        if (carry.m_82556_() > 0 || flare != 0f)
            place = new UsurperBody.Place(place.root().m_82549_(carry), place.yaw() + flare);
        // Each level is clamped into 0..1 before it feeds the glow and wing maths.
        float post = scripted.divinity(tempo, cast.divinity);
        float wings = Mth.m_14036_(scripted.wings(tempo), 0f, 1f);
        float holy = Mth.m_14036_(cast.art.holy(tempo), 0f, 1f);
        float charge = Mth.m_14036_(scripted.charge(tempo), 0f, 1f);
        return bodyAssemble(body, fore, aft, place, post, wings, holy, charge);
    }

    private static UsurperFrame bodyAssemble(double[] body, double[] fore, double[] aft,
                                             UsurperBody.Place place, float divinity, float wings, float holy, float charge) {
        // Joints are solved from the body, then adjusted with the poses on either side.
        UsurperBody.Joints joints = UsurperBody.solve(UsurperBody.local(body));
        joints = UsurperBody.edgeLeads(joints, UsurperBody.local(fore), UsurperBody.local(aft));
        float scale = UsurperKinematics.scale(divinity);
        UsurperKinematics.Blade blade = UsurperBody.blade(joints, place.root(), place.yaw(), scale);
        // Full holy (1.0) grows the blade to 2.1 times its size; the grow step is skipped at 0.
        float swell = 1.0f + UsurperChoreo.HOLY_GROWTH * holy;
        if (swell != 1.0f) blade = blade.grown(swell);
        // Charge counts at 60 percent against divinity for the glow.
        float flare = Math.max(divinity, charge * 0.6f);
        // Wings come from the highest of the glow above half, the script's wing value and 85
        // percent of the charge. For example, a divinity of 0.8 alone gives (0.8 − 0.5) × 2 = 0.6.
        float wingIntensity = Mth.m_14036_(Math.max(Math.max((flare - 0.5f) * 2f, wings), charge * 0.85f), 0f, 1f);
        Vec3 fwd = UsurperChoreo.forward(place.yaw());
        Vec3 left = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // Slots 0 and 1 share one placeholder weapon at the root; Cast.weaponVisible hides them.
        ProtoChoreo.Weapon fixed = new ProtoChoreo.Weapon(place.root(), new Vec3(0, 1, 0), left, 0f, 0, 0);
        ProtoChoreo.Weapon[] weapons = {fixed, fixed, blade.weapon(charge)};
        UsurperPose basePose = UsurperBody.legacy(joints);
        ProtoChoreo.Frame view = new ProtoChoreo.Frame(place.root(), place.yaw(), basePose.lean(),
            0f, blade.hand(), blade.leftHand(), weapons, charge);
        return new UsurperFrame(place.root(), place.yaw(), basePose, blade, flare,
            wingIntensity, charge, view, scale, swell, 0.0f, joints);
    }

    /** An idle frame from the body rig's guard, with breathing sway and a walking gait. */
    public static UsurperFrame idleBody(Vec3 anchor, float bodyYaw, float weight, double tempo,
                                        double bounce, double swayRad, double time) {
        // s blends from standing (0) to walking (1); the tempo is clamped to that range.
        double s = Mth.m_14008_(tempo, 0, 1);
        double[] column = UsurperBody.guard();
        double sway = Math.sin(time * 0.06);
        double strideAngle = bounce * STRIDE_RATE;
        // The breathing sway fades as walking takes over, while the stride bob grows with s.
        column[1] += 0.3 * sway * (1.0 - s) - 0.8 * s * Math.abs(Math.sin(strideAngle));
        column[7] += 1.2 * sway * (1.0 - s);
        column[12] += 0.35 * sway;
        column[14] += 2.5 * Math.sin(time * 0.037);
        column[15] += 1.5 * Math.sin(time * 0.051);
        double swaySin = Math.sin(swayRad);
        double swayCos = Math.cos(swayRad);
        for (int foot = 0; foot < 2; foot++) {
            // The two feet run half a cycle apart: a planted slide back, then a lifted swing forward.
            double phase = (strideAngle + foot * Math.PI) / (Math.PI * 2.0) % 1.0;
            if (phase < 0.0) phase += 1.0;
            double along;
            double rise;
            if (phase < 0.5) {
                // Stance: the planted foot slides from +6 to −6 over the first half cycle; at
                // phase 0.25 it passes 0.
                along = 6.0 - 12.0 * (phase / 0.5);
                rise = 0;
            } else {
                double swing = (phase - 0.5) / 0.5;
                // Swing: the foot returns from −6 to +6 on a smoothstep curve and lifts up to 2.6
                // at mid-swing.
                along = -6.0 + 12.0 * swing * swing * (3.0 - 2.0 * swing);
                rise = 2.6 * Math.sin(Math.PI * swing);
            }
            int refIndex = foot == 0 ? 21 : 25;
            int sideIndex = foot == 0 ? 22 : 26;
            int riseIndex = foot == 0 ? 24 : 28;
            column[refIndex] += swaySin * along * s;
            column[sideIndex] += swayCos * along * s;
            // The rise is assigned rather than added, so the guard's own value at that index is
            // replaced.
            column[riseIndex] = rise * s;
        }
        column[4] += 3.0 * s * swayCos;
        column[5] += -2.5 * s * swaySin;
        UsurperBody.Place place = new UsurperBody.Place(anchor, bodyYaw);
        // One column serves as body and both neighbours, so edgeLeads sees no motion. Wings, holy
        // and charge are all 0.
        return bodyAssemble(column, column, column, place, weight, 0f, 0f, 0f);
    }

    private static double sq(double value) {
        return value * value;
    }

    public static double stretch(Cast cast, UsurperScript scripted) {
        double written = scripted.written();
        if (written <= 0) return 1.0;
        // The horizontal distance to the anchor over the script's written distance, clamped to
        // 0.70..1.20. For example, a written 10 and an actual 15 gives 1.2; a written 0 or less
        // disables stretching.
        return Mth.m_14008_(cast.anchor.m_82546_(cast.origin).m_165924_() / written, 0.70, 1.20);
    }

    /** An idle frame with no sway direction. */
    public static UsurperFrame idleFrame(Vec3 anchor, float bodyYaw, float weight, double tempo, double bounce,
                                         double phase) {
        // Passes the last argument through as the gust/time input, with no sway direction.
        return idleFrame(anchor, bodyYaw, weight, tempo, bounce, 0.0, phase);
    }

    /** An idle frame: the body rig below HUMAN divinity, the keyed idle pose above it. */
    public static UsurperFrame idleFrame(Vec3 anchor, float bodyYaw, float weight, double tempo, double bounce,
                                         double swayRad, double gust) {
        // Below a weight of 0.2 the body rig with gait is used. Otherwise a throwaway NONE cast
        // anchored at the caster is assembled from the keyed idle pose.
        if (weight < 0.2f) return idleBody(anchor, bodyYaw, weight, tempo, bounce, swayRad, gust);
        return assemble(new Cast(UsurperArt.NONE, anchor, bodyYaw, anchor, weight), 0,
            anchor, bodyYaw, idle(tempo, bounce, gust));
    }

    private static UsurperFrame assemble(Cast cast, double tick, Vec3 root, float yaw, UsurperPose pose) {
        Vec3 fwd = forward(cast.yaw);
        Vec3 leftward = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // FALLING_SUN flare rises over ticks 0 to 24 and fades over 44 to 50; other arts get no
        // flare.
        float flare = cast.art == UsurperArt.FALLING_SUN
            ? (float) (ProtoChoreo.smooth(tick / 24) * (1.0 - ProtoChoreo.smooth((tick - 44) / 6)))
            : 0f;
        float postCycle = cast.art.script() != null ? cast.art.script().divinity(tick, cast.divinity)
            : cast.divinity;
        // Intensity is divinity, raised by 60 percent of the flare when that is larger.
        float intensity = Math.max(postCycle, flare * 0.6f);
        float energyWings = Mth.m_14036_(Math.max((intensity - 0.5f) * 2f, flare * 0.85f), 0f, 1f);
        // ENDLESS_DAY forces the wings open over its first 20 ticks.
        if (cast.art == UsurperArt.ENDLESS_DAY) energyWings = Math.max(energyWings,
            (float) ProtoChoreo.smooth(tick / 20));
        if (cast.art.script() != null)
            energyWings = Math.max(energyWings, Mth.m_14036_(cast.art.script().wings(tick), 0f, 1f));
        // CORONA wings open over the first 12 ticks. The drop term then zeroes them from about
        // tick 18 to tick 80, after which they return.
        if (cast.art == UsurperArt.CORONA) {
            float rise = (float) ProtoChoreo.smooth(tick / 12);
            float drop = (float) (ProtoChoreo.smooth((tick - 12) / 6) * (1.0 - ProtoChoreo.smooth((tick - 80) / 6)));
            energyWings = Math.max(energyWings, rise) * (1f - drop);
        }
        // The blade is solved at the divinity scale; holy growth is applied afterwards, so the
        // pose itself is not changed by it.
        float sc = UsurperKinematics.scale(postCycle);
        UsurperKinematics.Blade blade = UsurperKinematics.solve(pose, root, yaw, sc);
        // The holy channel grows the blade after the solve.
        float holy = Mth.m_14036_(cast.art.holy(tick), 0f, 1f);
        float grow = 1.0f + HOLY_GROWTH * holy;
        if (grow != 1.0f) blade = blade.grown(grow);
        ProtoChoreo.Weapon fixed = new ProtoChoreo.Weapon(root, new Vec3(0, 1, 0), leftward, 0f, 0, 0);
        // Only slot 2 carries the blade; the flare goes to it and to the view as the charge value.
        ProtoChoreo.Weapon[] weapons = {fixed, fixed, blade.weapon(flare)};
        ProtoChoreo.Frame view = new ProtoChoreo.Frame(root, yaw, pose.lean(), 0f,
            blade.hand(), blade.leftHand(), weapons, flare);
        return new UsurperFrame(root, yaw, pose, blade, intensity, energyWings, flare, view, sc, grow, 0f, null);
    }

    // ------------------------------------------------------------------
    // THE IDLE.
    // ------------------------------------------------------------------

    private static final double[] UPRIGHT = {3, -4, 6,   0, 86, 0,  -1, 0.045,   -6.5, -12, 1.5,   0, 0,  0,  7,  -6};
    /**
     * Sixteen channels, matching the slice pose takes from REST.
     */
    private static final double[] SCEPTRE = {7.5, -8.5, 2.5,   4, 84, 0,  -1, -1,      -6.5, -12, 1.5,  0, 0,  0,  6, -7};

    /** The idle pose: rest blending to UPRIGHT, then to SCEPTRE as {@code weight} rises. */
    public static UsurperPose idle(double weight, double bounce, double gust) {
        // Weights outside 0..1 are clamped first, so the stance and sway terms below stay bounded.
        weight = Mth.m_14008_(weight, 0, 1);
        double[] a = Arrays.copyOfRange(REST, 1, 17);
        // Up to 0.3 the pose blends from REST to UPRIGHT, and from 0.3 to 0.6 from UPRIGHT to
        // SCEPTRE. Any weight of 0.6 or more gives pure SCEPTRE.
        double[] b = weight < 0.3
            ? blend(a, UPRIGHT, ProtoChoreo.smooth(weight / 0.3))
            : blend(UPRIGHT, SCEPTRE, ProtoChoreo.smooth(Math.min(1.0, (weight - 0.3) / 0.3)));
        // Torso sway fades as weight rises, while the bounce terms grow with it.
        double torso = Math.sin(gust * 0.06) * 0.35 * (1.0 - weight);
        double stance = -Math.abs(Math.cos(bounce)) * 0.45 * weight;
        double torsoFlex = Math.cos(bounce) * weight;
        b[1] += torso + stance;
        // Channel 7 goes negative only once the blend snaps it to SCEPTRE's −1. Only then are the
        // bounce terms added to channels 9 and 10.
        if (b[7] < 0) {
            b[9] += stance * 0.6;
            b[10] += 2 * torsoFlex;
        }
        b[11] += Math.sin(bounce) * 2.5 * weight;
        b[12] += -1.5 * weight + Math.sin(gust * 0.06) * 0.6 * (1.0 - weight);
        b[15] += -1.0 * weight;
        return UsurperPose.channels(b);
    }

    /**
     * A linear blend of sixteen channels. In channels 6 and 7 a negative value is not blended:
     * both negative gives −1, otherwise whichever end u is nearer wins. For example, UPRIGHT's
     * 0.045 against SCEPTRE's −1 stays 0.045 below u = 0.5 and becomes −1 from there.
     */
    private static double[] blend(double[] a, double[] b, double u) {
        double[] out = new double[16];
        for (int i = 0; i < 16; i++) out[i] = a[i] + (b[i] - a[i]) * u;
        // Negative values in channels 6-7 snap instead of interpolating.
        for (int i = 6; i <= 7; i++)
            if (a[i] < 0 || b[i] < 0)
                out[i] = a[i] < 0 && b[i] < 0 ? -1 : (u < 0.5 ? a[i] : b[i]);
        return out;
    }

    /**
     * Returns the REST channels for NONE. Otherwise it takes a five-sample smear whose width
     * scales with 1 / rate of the art's tempo, clamped to 0.2..1. A rate of 1 gives offsets of
     * ±0.75 and ±1.5 ticks, and a rate of 2 halves them.
     */
    public static UsurperPose pose(UsurperArt art, double tempo) {
        if (art == UsurperArt.NONE)
            return UsurperPose.channels(Arrays.copyOfRange(REST, 1, 17));
        // The smear widens where the art's tempo runs slow and narrows where it runs fast.
        double spread = Math.max(0.2, Math.min(1.0,
            1.0 / Math.max(0.001, (art.tempo(tempo + 0.1) - art.tempo(tempo - 0.1)) / 0.2)));
        double[] out = new double[16];
        for (int i = 0; i < SILK.length; i++) {
            // Each sample tick is clamped into the art's length, so near the start or end the
            // outer samples pile up on the first or last frame.
            double local = Mth.m_14008_(tempo + SILK[i] * spread, 0, art.length);
            // Each art has its own table; a scripted art uses the script's poses; anything else
            // falls back to SUN_POSES.
            double[] p = ProtoSuite.sample(
                art == UsurperArt.JUDGMENT ? JUDGMENT_POSES : art == UsurperArt.CORONA ? CORONA_POSES
                : art == UsurperArt.UNFALLEN ? UNFALLEN_POSES
                : art == UsurperArt.SUNDIAL ? SUNDIAL_POSES : art == UsurperArt.ENDLESS_DAY ? ENDLESS_POSES
                : art == UsurperArt.DESTINY ? DESTINY_POSES : art == UsurperArt.FALLING_SUN ? SUN_POSES
                : art.script() != null ? art.script().poses() : SUN_POSES, art.tempo(local), 16);
            // Adds the weighted channels; the weights total 1.0, so a constant pose comes out
            // unchanged.
            for (int c = 0; c < out.length; c++) out[c] += p[c] * WEIGHT[i];
        }
        return UsurperPose.channels(out);
    }

    /** Whether the landing at {@code anchor} reaches this box. */
    public static boolean landingHits(Vec3 anchor, AABB box) {
        // Vertical gate: the box's bottom must be within 2 of the anchor's height.
        if (Math.abs(box.f_82289_ - anchor.f_82480_) > 2) return false;
        double x = Mth.m_14008_(anchor.f_82479_, box.f_82288_, box.f_82291_);
        double z = Mth.m_14008_(anchor.f_82481_, box.f_82290_, box.f_82293_);
        // Squared horizontal distance from the anchor to the nearest point of the box, against 4².
        // A box whose near edge is 3 blocks east gives 9 ≤ 16, a hit.
        return (x - anchor.f_82479_) * (x - anchor.f_82479_)
            + (z - anchor.f_82481_) * (z - anchor.f_82481_) <= LANDING_RADIUS * LANDING_RADIUS;
    }

    /** The horizontal forward vector for a yaw in degrees. */
    static Vec3 forward(float yaw) {
        // A yaw of 0 gives (0,0,1) and 90 gives (−1,0,0); lock and unfallenYaw invert this with
        // atan2(−x, z).
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }

    // ------------------------------------------------------------------
    // PERSISTENCE.
    // ------------------------------------------------------------------

    public static CompoundTag write(Cast cast, long startedAt) {
        CompoundTag out = new CompoundTag();
        // The art is stored by ordinal, so reordering the enum changes which art a saved tag loads
        // as.
        out.m_128405_("art", cast.art.ordinal());
        out.m_128356_("start", startedAt);
        out.m_128350_("yaw", cast.yaw);
        out.m_128350_("divinity", cast.divinity);
        put(out, "o", cast.origin);
        put(out, "a", cast.anchor);
        // The mark is stored under keys m plus x, y and z only when it differs from the anchor.
        if (!cast.mark.equals(cast.anchor)) put(out, "m", cast.mark);
        return out;
    }

    public static Cast read(CompoundTag in) {
        Vec3 anchor = get(in, "a");
        // read restores the mark if mx is present and falls back to the anchor otherwise, which
        // matches write. The start tick is not read here.
        return new Cast(UsurperArt.of(in.m_128451_("art")), get(in, "o"), in.m_128457_("yaw"),
            anchor, in.m_128457_("divinity"), in.m_128441_("mx") ? get(in, "m") : anchor);
    }

    private static void put(CompoundTag out, String key, Vec3 vec) {
        // Each vector takes three double keys: the key plus x, y and z.
        out.m_128347_(key + "x", vec.f_82479_);
        out.m_128347_(key + "y", vec.f_82480_);
        out.m_128347_(key + "z", vec.f_82481_);
    }

    private static Vec3 get(CompoundTag in, String key) {
        return new Vec3(in.m_128459_(key + "x"), in.m_128459_(key + "y"), in.m_128459_(key + "z"));
    }
}

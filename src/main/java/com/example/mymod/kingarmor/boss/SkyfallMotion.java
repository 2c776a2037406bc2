/*
 * Holds the timing and geometry of the skyfall strike: a slam at tick 40, a forward wave that
 * travels LENGTH blocks from tick 41 to 56, and shrinking ring pulses placed along that wave.
 * timeline hands the tick constants, TURN and DURATION to one MoveTimeline.Strike, while inRange,
 * inCone and ready gate the start of the move. The touch tests are pure per-tick checks of a
 * target box against the stand point and yaw, with all distances measured forward from
 * FRONT_OFFSET.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SkyfallMotion {
    public static final String PATH = "skyfall";
    public static final int TRACK_END = 34;
    public static final int LOCK = 36;
    public static final int SLAM = 40;
    public static final int WAVE_END = 56;
    public static final int DURATION = 80;
    public static final int MISS_RECOVERY = 10;
    public static final int RECOVERY = 24;
    public static final int COOLDOWN = 500;
    public static final int LEDGERS = 5;
    public static final double MIN_RANGE = 6.0D;
    public static final double MAX_RANGE = 16.0D;
    public static final double HALF_ANGLE = 40.0D;
    public static final double LENGTH = 16.0D;
    public static final double SPEED = 1.0D;
    public static final double HALF_WIDTH = 1.20D;
    public static final double HEIGHT = 2.4D;
    public static final double FRONT_OFFSET = 1.0D;
    public static final float TURN = 5.0F;
    public static final float HEAVY_DAMAGE = 1.25F;
    public static final float SLAM_DAMAGE = 1.25F;
    public static final float WAVE_DAMAGE = 2.25F;
    public static final float RING_DAMAGE = 0.75F;

    private SkyfallMotion() {}

    /**
     * Builds a single strike whose hit window is the one tick SLAM and whose rollout passes SLAM
     * with Double.MAX_VALUE; the timeline's own window sits at DURATION with RECOVERY after it.
     */
    public static MoveTimeline timeline() {
        MoveTimeline.Strike strike = new MoveTimeline.Strike(SLAM, new MoveTimeline.Window(0, TRACK_END), TURN, LOCK,
                new MoveTimeline.Window(SLAM, SLAM), DURATION,
                RolloutMoves.same(MoveTimeline.Next.NEXT_MOVE, SLAM, Double.MAX_VALUE));
        return new MoveTimeline(PATH, DURATION, RECOVERY, List.of(strike),
                new MoveTimeline.Window(DURATION, DURATION), MotionCurve.still(),
                MoveTimeline.Displacement.still());
    }

    /**
     * Both ends are inclusive: 6 and 16 pass, 5.99 does not.
     */
    public static boolean inRange(double distance) {
        return distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    /**
     * The forward direction for a yaw is (-sin, cos) in x and z, and the test compares the cosine
     * of the angle to cos 40, about 0.766. With yaw 0, offset (0, 0, 10) gives ratio 1 and passes;
     * offset (10, 0, 10) gives about 0.707 and fails. An offset of near-zero length is never in
     * the cone.
     */
    public static boolean inCone(Vec3 offset, float yaw) {
        double length = offset.m_165924_();
        double rad = Math.toRadians(yaw);
        double forward = -offset.f_82479_ * Math.sin(rad) + offset.f_82481_ * Math.cos(rad);
        return length > 1.0e-8D
                && forward / length >= Math.cos(Math.toRadians(HALF_ANGLE)) - 1.0e-10D;
    }

    /**
     * Long.MIN_VALUE marks a move never used; at gameTime 1000 after a use at 600 only 400 ticks
     * have passed, so it is not ready.
     */
    public static boolean ready(long gameTime, long lastUseTick) {
        return lastUseTick == Long.MIN_VALUE || gameTime - lastUseTick >= COOLDOWN;
    }

    /**
     * 80 ticks after a hit, 90 after a miss.
     */
    public static int release(boolean hitTarget) {
        return DURATION + (hitTarget ? 0 : MISS_RECOVERY);
    }

    /**
     * Distance the wave has travelled: 0 until the slam, age 48 gives 8, and it holds at 16 from
     * age 56 on.
     */
    public static double progress(double age) {
        return Math.max(0.0D, Math.min(LENGTH, (age - SLAM) * SPEED));
    }

    /**
     * Ticks 41 to 56; the slam tick itself is excluded, where progress is still 0.
     */
    public static boolean waveActive(int age) {
        return age > SLAM && age <= WAVE_END;
    }

    /**
     * Ring 0 fires at tick 44, ring 4 at 60, four ticks apart.
     */
    public static int ringTick(int ring) {
        return 44 + ring * 4;
    }

    /**
     * Ring 0 has radius 3.2, ring 4 has 0.8, shrinking by 0.6 per ring.
     */
    public static double ringRadius(int ring) {
        return 3.20D - ring * 0.60D;
    }

    public static Vec3 point(Vec3 stand, float yaw, double distance) {
        return stand.m_82549_(Vec3.m_82498_(0.0F, yaw)
                .m_82490_(FRONT_OFFSET + distance));
    }

    /** Oriented front of this tick's forward sweep, with no end cap at the stand. */
    public static boolean waveTouches(int age, Vec3 stand, float yaw,
            AABB targetBox) {
        // The box must overlap the vertical band from the stand's y up to HEIGHT above it.
        if (!waveActive(age)
                || targetBox.f_82292_ < stand.f_82480_
                || targetBox.f_82289_ > stand.f_82480_ + HEIGHT) {
            return false;
        }
        Vec3 forward = Vec3.m_82498_(0.0F, yaw);
        // Horizontal unit vector perpendicular to forward, used as the second axis of the swept
        // rectangle.
        Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // The rectangle covers only this tick's advance: at age 45, start is 1 + 4 = 5 and end is
        // 6, so the centre lies 5.5 ahead with halfForward 0.5.
        double start = FRONT_OFFSET + progress(age - 1);
        double end = FRONT_OFFSET + progress(age);
        Vec3 center = stand.m_82549_(forward.m_82490_((start + end) / 2.0D));
        double dx = (targetBox.f_82288_ + targetBox.f_82291_) / 2.0D - center.f_82479_;
        double dz = (targetBox.f_82290_ + targetBox.f_82293_) / 2.0D - center.f_82481_;
        double halfX = (targetBox.f_82291_ - targetBox.f_82288_) / 2.0D;
        double halfZ = (targetBox.f_82293_ - targetBox.f_82290_) / 2.0D;
        double halfForward = (end - start) / 2.0D;
        // Separating-axis test along forward: the gap between centres must not exceed the
        // rectangle's half-length plus the box's half-projection on that axis.
        double alongSeparation = Math.abs(dx * forward.f_82479_ + dz * forward.f_82481_);
        double alongRadius = halfForward
                + halfX * Math.abs(forward.f_82479_)
                + halfZ * Math.abs(forward.f_82481_);
        if (alongSeparation > alongRadius) return false;
        // Same test across the sweep, with HALF_WIDTH as the rectangle's half-extent.
        double sideSeparation = Math.abs(dx * side.f_82479_ + dz * side.f_82481_);
        double sideRadius = HALF_WIDTH
                + halfX * Math.abs(side.f_82479_)
                + halfZ * Math.abs(side.f_82481_);
        if (sideSeparation > sideRadius) return false;
        // The last two axes are world x and z, where the rectangle's extent is its half-length and
        // half-width projected onto each; all four must overlap for a touch.
        return Math.abs(dx) <= halfX + halfForward * Math.abs(forward.f_82479_)
                + HALF_WIDTH * Math.abs(side.f_82479_)
                && Math.abs(dz) <= halfZ + halfForward * Math.abs(forward.f_82481_)
                + HALF_WIDTH * Math.abs(side.f_82481_);
    }

    public static boolean ringTouches(int age, int ring, Vec3 stand, float yaw,
            AABB targetBox) {
        // Each ring is checked only on its own tick from ringTick.
        if (age != ringTick(ring)
                || targetBox.f_82292_ < stand.f_82480_
                || targetBox.f_82289_ > stand.f_82480_ + HEIGHT) {
            return false;
        }
        // The ring centres where the wave front is at that tick: ring 0 at tick 44 has progress 4,
        // so it sits 5 blocks ahead with radius 3.2.
        Vec3 center = point(stand, yaw, progress(age));
        // Clamps the centre into the box to find the box's nearest point, then compares the
        // squared horizontal gap with the squared radius.
        double dx = Math.max(targetBox.f_82288_, Math.min(targetBox.f_82291_, center.f_82479_))
                - center.f_82479_;
        double dz = Math.max(targetBox.f_82290_, Math.min(targetBox.f_82293_, center.f_82481_))
                - center.f_82481_;
        return dx * dx + dz * dz <= ringRadius(ring) * ringRadius(ring);
    }
}

package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;
import com.example.mymod.combat.motion.WeaponPath;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Timing, contact and reach of the throne shadow slash: a baked weapon path
 * swept behind the body, followed by a forward cleave that extends up to
 * {@link #CLEAVE} blocks.
 */
public final class ThroneShadowMotion {
    public static final String PATH = "throne_shadow";
    public static final int HIT = 20;
    public static final int CONTACT_END = 22;
    public static final int LOCK = 14;
    /** Offset of the second strike's path against the animation tick. */
    public static final int DELAY = LOCK;
    public static final int SHADOW_HIT = 34;
    public static final int SHADOW_END = 37;
    public static final int DURATION = 62;
    public static final int MISS_RECOVERY = 12;
    public static final int RECOVERY = 24;
    public static final int COOLDOWN = 220;
    public static final int RISE = 20;
    public static final int FADE = 10;
    public static final double SIZE = 3.0;
    /** Distance of the path origin behind the body. */
    public static final double BEHIND = 2.5;
    public static final double MIN_RANGE = 3.0;
    public static final double MAX_RANGE = 15.0;
    public static final float DAMAGE = 0.8f;
    public static final float SHADOW_DAMAGE = 2.6f;
    /** Furthest forward reach of the cleave front. */
    public static final double CLEAVE = 18.0;
    public static final double CLEAVE_HEIGHT = 2.5;
    /**
     * Three ticks (37 - 34), the span over which the cleave front grows to full reach.
     */
    public static final int CLEAVE_RUN = SHADOW_END - SHADOW_HIT;
    /** Half width of the cleave lane: the King wake radius plus a small margin. */
    public static final double CLEAVE_HALF = 0.12 + MoveMotion.Wake.KING.radius();
    public static final float TURN = 5f;
    public static final double WARNING_HEIGHT = 2.0;

    private ThroneShadowMotion() {}

    public static MoveTimeline timeline() {
        // The first strike makes contact from HIT to CONTACT_END and always hands off to the next
        // strike.
        MoveTimeline.Strike strike = RolloutMoves.strike(HIT, HIT, CONTACT_END, 0, LOCK, TURN, SHADOW_HIT,
                        RolloutMoves.same(MoveTimeline.Next.NEXT_STRIKE, 0, Double.MAX_VALUE));
        // The second strike covers the shadow's own window and always hands off to the next move.
        MoveTimeline.Strike shadow = new MoveTimeline.Strike(SHADOW_HIT, null, 0f, LOCK,
                new MoveTimeline.Window(SHADOW_HIT, SHADOW_END), DURATION,
                Map.of(
                        MoveTimeline.Outcome.HIT,
                        new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 25, Double.MAX_VALUE),
                        MoveTimeline.Outcome.BLOCKED,
                        new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, SHADOW_END, Double.MAX_VALUE),
                        MoveTimeline.Outcome.WHIFF,
                        new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, SHADOW_END, Double.MAX_VALUE)));
        // The final window opens and closes on DURATION, so it has zero length.
        return new MoveTimeline(PATH, DURATION, RECOVERY, List.of(strike, shadow),
                new MoveTimeline.Window(DURATION, DURATION), MotionCurve.still(), MoveTimeline.Displacement.still());
    }

    public static boolean inRange(double distance) {
        return distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    public static boolean ready(long gameTime, long lastEnded) {
        // Long.MIN_VALUE means the move has never ended; it is tested first because subtracting it
        // from gameTime would overflow. Otherwise the move waits 220 ticks.
        return lastEnded == Long.MIN_VALUE || gameTime - lastEnded >= COOLDOWN;
    }

    public static int release(boolean struck) {
        // 62 ticks after a hit, 74 after a miss.
        return DURATION + (struck ? 0 : MISS_RECOVERY);
    }

    /** Strike 1 samples the path {@link #DELAY} ticks behind the animation tick. */
    public static int pathTick(int strike, int tick) {
        // Strike index 1 (the second strike) replays the path delayed by DELAY. At SHADOW_HIT this
        // gives 34 - 14 = 20, the same pose as HIT.
        return tick - (strike == 1 ? DELAY : 0);
    }

    public static double scale(boolean attunement) {
        return attunement ? 1.06 : 1.10;
    }

    /** The path origin, {@link #BEHIND} blocks behind the body along its yaw. */
    public static Vec3 origin(Vec3 bodyEye, float yaw) {
        double radians = Math.toRadians(yaw);
        // Behind is (sin, -cos) times BEHIND, the opposite of the (-sin, cos) forward direction in
        // Minecraft's yaw convention.
        return bodyEye.m_82520_(Math.sin(radians) * BEHIND, 0d, -Math.cos(radians) * BEHIND);
    }

    public static boolean touches(int tick, Vec3 bodyEye, Vec3 armEye, float yaw, double scale, AABB box) {
        // The swept blade is checked first; the cleave lane is only tested if the blade misses.
        if (MoveMotion.touches(WeaponPath.load(PATH), pathTick(1, tick),
                MoveMotion.point(origin(bodyEye, yaw)), yaw, MoveMotion.point(origin(armEye, yaw)), yaw,
                scale * SIZE, box, MoveMotion.Wake.KING)) {
            return true;
        }
        return cleaves(tick, armEye, yaw, scale, box);
    }

    /** Local x/z of the blade tip at the hit tick, relative to the body. */
    public static double[] landing(double scale) {
        // The path is evaluated at yaw 0 with its origin BEHIND blocks back, so the tip comes out
        // in body-relative coordinates.
        WeaponPath.Sample rest = WeaponPath.load(PATH).at(HIT).world(
                new WeaponPath.Point(0d, 0d, -BEHIND), 0d, scale * SIZE);
        return new double[] { rest.tip().x(), rest.tip().z() };
    }

    /** Starts at the landing point and grows to {@link #CLEAVE} over {@link #CLEAVE_RUN} ticks. */
    public static double cleaveFront(double tick, double scale) {
        double front = landing(scale)[1];
        if (tick < SHADOW_HIT) {
            return front;
        }
        // The +1 moves the front on the first tick. With landing depth f, tick 34 gives f + (18 -
        // f) / 3, and tick 36 reaches CLEAVE.
        return front + (CLEAVE - front) * Math.min(1d, (tick - SHADOW_HIT + 1d) / CLEAVE_RUN);
    }

    /**
     * The last argument is a distance along the lane, on the depth axis used by cleaves; the
     * landing's lateral offset is kept fixed.
     */
    public static Vec3 alongCleave(Vec3 bodyEye, float yaw, double scale, double lateral) {
        double[] landing = landing(scale);
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return bodyEye.m_82520_(landing[0] * cos - lateral * sin, 0d, landing[0] * sin + lateral * cos);
    }

    /** Whether the box lies in the cleave lane during the shadow's window. */
    public static boolean cleaves(int tick, Vec3 bodyEye, float yaw, double scale, AABB box) {
        // Live only for ticks 34 to 36; SHADOW_END itself is excluded.
        if (tick < SHADOW_HIT || tick >= SHADOW_END) {
            return false;
        }
        double[] landing = landing(scale);
        double front = cleaveFront(tick, scale);
        Vec3 center = box.m_82399_();
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        double dx = center.f_82479_ - bodyEye.f_82479_, dz = center.f_82481_ - bodyEye.f_82481_;
        // Rotates the offset into the body frame. At yaw 0, lateral is dx and depth is dz.
        double lateral = dx * cos + dz * sin;
        double depth = -dx * sin + dz * cos;
        // The box is treated as a circle sized by its larger horizontal side.
        double radius = Math.max(box.m_82362_(), box.m_82385_()) / 2d;
        // The lane runs from the landing depth to the current front. Vertically it spans from 0.5
        // below the eye to CLEAVE_HEIGHT above it.
        return Math.abs(lateral - landing[0]) <= CLEAVE_HALF + radius
                && depth >= landing[1] - radius && depth <= front + radius
                && box.f_82292_ >= bodyEye.f_82480_ - 0.5d
                && box.f_82289_ <= bodyEye.f_82480_ + CLEAVE_HEIGHT;
    }

    public static double scanRadius(double scale) {
        WeaponPath path = WeaponPath.load(PATH);
        double sourceReach = 0d;
        // Samples ticks 19 to 23 in quarter-tick steps, one tick either side of the contact
        // window.
        for (double sample = HIT - 1d; sample <= CONTACT_END + 1d; sample += 0.25d) {
            WeaponPath.Sample pose = path.at(sample);
            sourceReach = Math.max(sourceReach,
                    Math.max(Math.hypot(pose.root().x(), pose.root().z()), Math.hypot(pose.tip().x(), pose.tip().z())));
        }
        // Furthest blade reach, measured from the body: the origin offset, the scaled path, and
        // the wake's reach and radius.
        double prep = BEHIND + sourceReach * scale * SIZE + MoveMotion.Wake.KING.reach() + MoveMotion.Wake.KING.radius();
        // The far corner of the cleave lane may reach further than the blade. One block is added
        // as margin.
        return Math.max(prep, Math.hypot(CLEAVE, landing(scale)[0] + CLEAVE_HALF)) + 1d;
    }

    /**
     * Ground footprint, in attacker space, of the blade legs that dip below the
     * wake floor around the contact ticks.
     */
    public static AABB groundBounds(double scale) {
        AABB swept = null;
        WeaponPath path = WeaponPath.load(PATH);
        for (double sample = HIT - 1d; sample <= CONTACT_END + 1d; sample += 0.25d) {
            WeaponPath.Sample pose = path.at(sample).world(new WeaponPath.Point(0d, 0d, -BEHIND), 0d, scale * SIZE);
            WeaponPath.Point direction = pose.tip().sub(pose.root());
            double length = Math.sqrt(direction.dot(direction));
            // The tip is pushed out along the blade by the wake reach. A near-zero blade keeps its
            // tip so the division never runs on zero.
            WeaponPath.Point tip = length > 1e-6d
                    ? pose.tip().add(direction.mul(MoveMotion.Wake.KING.reach() / length))
                    : pose.tip();
            WeaponPath.Point root = pose.root();
            double floor = 2.12 + MoveMotion.Wake.KING.radius();
            // Legs lying wholly above the floor leave no footprint.
            if (root.y() > floor && tip.y() > floor) {
                continue;
            }
            if (root.y() > floor) {
                // Clips the leg to the floor height. One end is above the floor and the other is
                // not, so the divisor is positive.
                root = root.lerp(tip, (root.y() - floor) / (root.y() - tip.y()));
            }
            if (tip.y() > floor) {
                tip = tip.lerp(root, (tip.y() - floor) / (tip.y() - root.y()));
            }
            // Only x and z are kept; the footprint is flat at y = 0.
            AABB leg = new AABB(root.x(), 0d, root.z(), tip.x(), 0d, tip.z());
            swept = swept == null ? leg : swept.m_82367_(leg);
        }
        if (swept == null) {
            // If no leg dips below the floor, a point box is placed at the path origin.
            swept = new AABB(0d, 0d, -BEHIND, 0d, 0d, -BEHIND);
        }
        // Widened by the lane half width so the footprint matches the cleave's tolerance.
        return swept.m_82377_(CLEAVE_HALF, 0d, CLEAVE_HALF);
    }
}

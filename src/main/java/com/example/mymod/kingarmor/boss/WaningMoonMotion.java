/*
 * Computes the timing, paths and hit tests of a four-strike move: three echoes that each cross a
 * centre point from a different angle, then a level move to just short of the player and a
 * fan-shaped finishing strike. All methods are static and stateless. The only shared value is
 * TIMELINE, which is built once from hit(), so changing hit ticks moves both the timeline windows
 * and the echo paths. Each tick a caller can place an echo with echoPosition and opacity, and
 * during its two hit ticks test echoTouches. Echo methods that call spawn or hit throw for indices
 * outside 0 to 2.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure timing and geometry for Waning Moon. */
public final class WaningMoonMotion {

    public static final int COOLDOWN = 320;
    /**
     * inRange accepts both bounds, so distances of exactly 3.0 or 9.0 qualify.
     */
    public static final double MIN_RANGE = 3.0, MAX_RANGE = 9.0;
    public static final double RADIUS = 3.0, WIDTH = 1.2, HEIGHT = 2.2;
    /**
     * FINISH_REACH and FINISH_HALF_ANGLE give the finisher fan's radius and half its spread, so
     * the fan spans 130 degrees.
     */
    public static final double STAND_OFF = 1.0, FINISH_REACH = 2.8, FINISH_HALF_ANGLE = 65.0;
    public static final float ECHO_DAMAGE = 0.6F, FINISH_DAMAGE = 1.2F, ARENA_FACTOR = 2.0F;
    /**
     * Built during class initialisation from hit(), so the timeline and the echo methods share the
     * same ticks.
     */
    public static final MoveTimeline TIMELINE = timeline();

    private WaningMoonMotion() {
    }

    /**
     * Echoes appear four ticks apart, and any other index throws.
     */
    public static int spawn(int slash) {
        return switch (slash) {
            case 0 -> 8;
            case 1 -> 12;
            case 2 -> 16;
            default -> throw new IndexOutOfBoundsException(slash);
        };
    }

    /**
     * Each echo crosses the centre eight ticks after its spawn; this is also the tell tick of the
     * matching strike.
     */
    public static int hit(int slash) {
        return switch (slash) {
            case 0 -> 16;
            case 1 -> 20;
            case 2 -> 24;
            default -> throw new IndexOutOfBoundsException(slash);
        };
    }

    /** Tick at which the echo has reached its entry point. */
    public static int readyAt(int slash) {
        // Five ticks before the hit, so readyAt minus spawn is always 3 and echoPosition never
        // divides by zero; slash 0 arrives at tick 11.
        return hit(slash) - 1 - 4;
    }

    public static int fadeEnd(int slash) {
        // Six ticks after the hit, where opacity's fade-out reaches zero; slash 0 gives 22.
        return hit(slash) + 1 + 5;
    }

    public static boolean inRange(double distance) {
        return distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    public static boolean ready(long now, long lastUse) {
        // Long.MIN_VALUE marks a move never used and is tested first, since subtracting it from
        // now would overflow.
        return lastUse == Long.MIN_VALUE || now - lastUse >= COOLDOWN;
    }

    /** Tick at which the final strike hands off, depending on its outcome. */
    public static int release(MoveTimeline.Outcome outcome) {
        // Reads the fourth strike, whose follows give 21 for HIT and BLOCKED and 29 for WHIFF.
        return TIMELINE.strikes().get(3).transitionAt(outcome);
    }

    public static boolean staggering(double timelineTick, MoveTimeline.Outcome outcome) {
        // Only a blocked finisher staggers, over ticks 31 up to but not including 51.
        return outcome == MoveTimeline.Outcome.BLOCKED && timelineTick >= 31.0 && timelineTick < 51.0;
    }

    public static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 horizontal = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
        // A near-zero horizontal offset falls back to the unit vector along +Z, so lineTouches
        // always gets a usable axis even when both points coincide.
        return horizontal.m_82556_() < 1.0E-10 ? new Vec3(0.0, 0.0, 1.0) : horizontal.m_82541_();
    }

    public static float yaw(Vec3 facing) {
        // Facing +Z gives 0 degrees and +X gives -90, because atan2 takes the negated x first.
        return (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
    }

    public static Vec3 radial(Vec3 facing, int slash) {
        // Slashes 0 and 1 use +120 and -120 degrees from facing; slash 2 and every other index use
        // 180.
        double degrees = slash == 0 ? 120.0 : slash == 1 ? -120.0 : 180.0;
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Horizontal rotation: for facing (0,0,1) and slash 2, cos is -1, giving about (0,0,-1).
        return new Vec3(facing.f_82479_ * cos - facing.f_82481_ * sin, 0.0,
                facing.f_82479_ * sin + facing.f_82481_ * cos);
    }

    public static Vec3 entry(Vec3 position, Vec3 facing, int slash) {
        // Three blocks along the radial, the same value as RADIUS; exit mirrors it through the
        // centre, so each pass crosses the centre point.
        return position.m_82549_(radial(facing, slash).m_82490_(3.0));
    }

    public static Vec3 exit(Vec3 position, Vec3 facing, int slash) {
        return position.m_82546_(radial(facing, slash).m_82490_(3.0));
    }

    /** Smoothstep approach to the entry point, then a linear pass towards the exit point. */
    public static Vec3 echoPosition(Vec3 start, Vec3 position, Vec3 facing, int slash, double timelineTick) {
        Vec3 entry = entry(position, facing, slash);
        int spawn = spawn(slash);
        int ready = readyAt(slash);
        // Before readyAt the echo eases from start; slash 0 has t 0 at tick 8 and arrives at 11,
        // and ticks before spawn clamp to start.
        if (timelineTick < ready)
            return start.m_165921_(entry, smooth((timelineTick - spawn) / (ready - spawn)));
        // It then waits at entry and crosses in two ticks: slash 0 is at entry on tick 15, at the
        // centre on 16 and at exit on 17.
        return entry.m_165921_(exit(position, facing, slash), clamp((timelineTick - (hit(slash) - 1)) / 2.0));
    }

    public static double dashProgress(double timelineTick) {
        // Eases over ticks 24 to 28; tick 26 gives 0.5.
        return smooth((timelineTick - 25.0 + 1.0) / 4.0);
    }

    public static Vec3 dashEnd(Vec3 start, Vec3 playerPosition, Vec3 facing) {
        // Stops STAND_OFF short of the player against facing but keeps start's height.
        Vec3 chosen = playerPosition.m_82546_(facing.m_82490_(STAND_OFF));
        return new Vec3(chosen.f_82479_, start.f_82480_, chosen.f_82481_);
    }

    public static float opacity(int slash, double timelineTick) {
        // Fades in over two ticks from spawn.
        double in = smooth((timelineTick - spawn(slash)) / 2.0);
        // Fades out over five ticks from one after the hit; slash 0 is fully opaque from tick 10
        // to 17 and transparent at 22.
        double out = 1.0 - smooth((timelineTick - hit(slash) - 1.0) / 5.0);
        return (float) (in * out);
    }

    /** Sweeps the echo's path between the previous and the current tick. */
    public static boolean echoTouches(int slash, int timelineTick, Vec3 start, Vec3 position, Vec3 facing,
                                      AABB playerBox) {
        int hit = hit(slash);
        // Only the hit tick and the next count, matching the strike window from tell to tell plus
        // one; together the two sweeps cover entry to exit.
        if (timelineTick < hit || timelineTick > hit + 1) return false;
        return lineTouches(echoPosition(start, position, facing, slash, timelineTick - 1),
                echoPosition(start, position, facing, slash, timelineTick), playerBox);
    }

    public static boolean lineTouches(Vec3 previous, Vec3 current, AABB playerBox) {
        // The box must overlap the band from the lower endpoint up to HEIGHT above the higher one.
        if (!(playerBox.f_82292_ < Math.min(previous.f_82480_, current.f_82480_))
                && !(playerBox.f_82289_ > Math.max(previous.f_82480_, current.f_82480_) + HEIGHT)) {
            Vec3 forward = direction(previous, current), side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
            Vec3 center = previous.m_165921_(current, 0.5);
            // The swept area is a rectangle WIDTH wide around the segment; coinciding endpoints
            // give halfLength 0 and a +Z forward.
            double halfLength = previous.m_82546_(current).m_165924_() / 2.0, halfWidth = WIDTH / 2.0;
            double dx = (playerBox.f_82288_ + playerBox.f_82291_) / 2.0 - center.f_82479_;
            double dz = (playerBox.f_82290_ + playerBox.f_82293_) / 2.0 - center.f_82481_;
            double halfX = (playerBox.f_82291_ - playerBox.f_82288_) / 2.0;
            double halfZ = (playerBox.f_82293_ - playerBox.f_82290_) / 2.0;
            // Separating-axis test on the rectangle's two axes and world X and Z, comparing centre
            // offsets against summed projected half extents, with 1e-9 slack so touching counts.
            return Math.abs(dx * forward.f_82479_ + dz * forward.f_82481_)
                    <= halfLength + halfX * Math.abs(forward.f_82479_) + halfZ * Math.abs(forward.f_82481_) + 1.0E-9
                    && Math.abs(dx * side.f_82479_ + dz * side.f_82481_)
                    <= halfWidth + halfX * Math.abs(side.f_82479_) + halfZ * Math.abs(side.f_82481_) + 1.0E-9
                    && Math.abs(dx) <= halfX + halfLength * Math.abs(forward.f_82479_)
                    + halfWidth * Math.abs(side.f_82479_) + 1.0E-9
                    && Math.abs(dz) <= halfZ + halfLength * Math.abs(forward.f_82481_)
                    + halfWidth * Math.abs(side.f_82481_) + 1.0E-9;
        }
        return false;
    }

    /** Separating-axis test of the finisher's convex fan against the box in the horizontal plane. */
    public static boolean finishTouches(Vec3 position, Vec3 facing, AABB playerBox) {
        if (!(playerBox.f_82292_ < position.f_82480_) && !(playerBox.f_82289_ > position.f_82480_ + HEIGHT)) {
            List<Vec3> polygon = new ArrayList<>();
            polygon.add(position);
            // Apex plus 21 arc points 6.5 degrees apart; a spread under 180 degrees keeps the fan
            // convex, as the separating-axis test requires.
            for (int point = 0; point <= 20; point++) {
                double degrees = -FINISH_HALF_ANGLE + 2.0 * FINISH_HALF_ANGLE * point / 20.0;
                double radians = Math.toRadians(degrees), cos = Math.cos(radians), sin = Math.sin(radians);
                polygon.add(position.m_82520_((facing.f_82479_ * cos - facing.f_82481_ * sin) * FINISH_REACH, 0.0,
                        (facing.f_82479_ * sin + facing.f_82481_ * cos) * FINISH_REACH));
            }
            // World X and Z are the box's own face normals.
            if (separated(polygon, playerBox, 1.0, 0.0) || separated(polygon, playerBox, 0.0, 1.0)) return false;
            for (int edge = 0; edge < polygon.size(); edge++) {
                // The modulo adds the closing edge from the last arc point back to the apex.
                Vec3 a = polygon.get(edge), b = polygon.get((edge + 1) % polygon.size());
                // The edge rotated a quarter turn is its normal; its length cancels because both
                // projections scale alike.
                if (separated(polygon, playerBox, -(b.f_82481_ - a.f_82481_), b.f_82479_ - a.f_82479_)) return false;
            }
            return true;
        }
        return false;
    }

    private static boolean separated(List<Vec3> polygon, AABB box, double axisX, double axisZ) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Vec3 point : polygon) {
            double projection = point.f_82479_ * axisX + point.f_82481_ * axisZ;
            min = Math.min(min, projection);
            max = Math.max(max, projection);
        }
        // The box projects to its centre plus or minus its half extents weighted by the absolute
        // axis components.
        double center = (box.f_82288_ + box.f_82291_) * 0.5 * axisX + (box.f_82290_ + box.f_82293_) * 0.5 * axisZ;
        double radius = (box.f_82291_ - box.f_82288_) * 0.5 * Math.abs(axisX)
                + (box.f_82293_ - box.f_82290_) * 0.5 * Math.abs(axisZ);
        return center + radius < min - 1.0E-9 || center - radius > max + 1.0E-9;
    }

    private static MoveTimeline timeline() {
        List<MoveTimeline.Strike> strikes = new ArrayList<>();
        for (int slash = 0; slash < 4; slash++) {
            // Echo strikes tell at their hit tick and the finisher at 30; each recovers at the
            // next tell, the last at 52.
            int tell = slash < 3 ? hit(slash) : 30;
            int recover = slash < 2 ? hit(slash + 1) : slash == 2 ? 30 : 52;
            // Echo strikes pass recover minus tell minus one, such as 20 - 16 - 1 = 3 for slash 0.
            Map<MoveTimeline.Outcome, MoveTimeline.Follow> follows = slash < 3
                    ? RolloutMoves.same(MoveTimeline.Next.NEXT_STRIKE, recover - tell - 1, Double.MAX_VALUE)
                    : Map.of(MoveTimeline.Outcome.HIT,
                    new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 21, Double.MAX_VALUE),
                    MoveTimeline.Outcome.BLOCKED,
                    new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 21, Double.MAX_VALUE),
                    MoveTimeline.Outcome.WHIFF,
                    new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 29, Double.MAX_VALUE));
            // Only the first strike carries the window 0 to 6.
            strikes.add(new MoveTimeline.Strike(tell,
                    slash == 0 ? new MoveTimeline.Window(0, 6) : null, 35.0F, 8,
                    new MoveTimeline.Window(tell, tell + 1),
                    recover, follows));
        }
        return new MoveTimeline("waning_moon", 52, 0, strikes,
                new MoveTimeline.Window(52, 52), MotionCurve.still(), MoveTimeline.Displacement.still());
    }

    private static double clamp(double value) {
        // Keeps eases pinned at their ends outside their tick ranges.
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double smooth(double value) {
        double clamped = clamp(value);
        // Computes 3t² - 2t³: 0.5 stays 0.5 and 0.25 becomes 0.15625.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }
}

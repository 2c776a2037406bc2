package com.example.mymod.Divine.colossus;

/**
 * Pace, turning and steering rules for the colossus's walk.
 */
public final class ColossusRules {
    public static final double TURNING = 0.7;

    private ColossusRules() { }

    private static final double TAKE = 1.0 / 120.0;
    private static final double LOSE = 1.0 / 60.0;

    private static final double OBSTACLE = 30.0;
    private static final double SENSE = 32.0;

    /** Wraps an angle in degrees into [-180, 180). */
    public static double wrap(double degrees) {
        // Java % keeps the sign, hence the +360: 190 → -170, 180 → -180, -540 → -180.
        return ((degrees + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    /** Eases pace up while moving forward and down otherwise, faster when reversing. */
    public static double pace(double current, double actual) {
        // Going from 0 to 1 takes 120 calls forward; within ±0.1 it drops by 1/60, reversing by
        // 1/24.
        if (actual > 0.1) return Math.min(1.0, current + TAKE);
        double rate = actual < -0.1 ? 1.0 / 24.0 : LOSE;
        return Math.max(0.0, current - rate);
    }

    /** Pace 1 on flat ground, down to half on steep ground ahead or behind. */
    public static double paceOn(double x, double z, double yaw, Ground ground) {
        double rad = Math.toRadians(yaw);
        // Heading vector: yaw 0 points +z, yaw 90 points -x.
        double sx = -Math.sin(rad), sz = Math.cos(rad);
        double center = ground.height(x, z);
        double grade = 0.0;
        // The steepest rise over run at 10, 20 and 30 ahead or behind sets the grade.
        for (double d : new double[] { 10, 20, 30 }) {
            grade = Math.max(grade, Math.abs(ground.height(x + sx * d, z + sz * d) - center) / d);
            grade = Math.max(grade, Math.abs(ground.height(x - sx * d, z - sz * d) - center) / d);
        }
        // Grade 0.25 or less keeps full pace, 0.75 or more halves it; grade 0.5 gives 0.75.
        double s = Math.max(0.0, Math.min(1.0, (grade - 0.25) / 0.50));
        return 1.0 - 0.5 * s * s * (3.0 - 2.0 * s);
    }

    public static double pace(double current, double actual, double maxPace) {
        double next = pace(current, actual);
        // Above the cap, pace falls by LOSE per call rather than snapping down, never below
        // maxPace.
        if (next <= maxPace) return next;
        return Math.max(maxPace, current - LOSE);
    }

    /** Lower pace for sharp turns, down to 0.7. */
    public static double paceTurning(double yaw, double desired) {
        double magnitude = Math.abs(wrap(desired - yaw));
        // Under 8° there is no slowdown; 38° or more gives the 0.7 floor.
        double s = Math.max(0.0, Math.min(1.0, (magnitude - 8.0) / 30.0));
        return 1.0 - (1.0 - TURNING) * s * s * (3.0 - 2.0 * s);
    }

    /** Turn scale for a given pace. */
    public static double turnScale(double pace) {
        // Scale equals pace: pace 0.5 halves the turn limit.
        return pace / 1.0;
    }

    /** Advance a heading toward a desired one by at most 0.6° per call. */
    public static double turn(double heading, double desired) {
        return turn(heading, desired, turnScale(1.0));
    }

    public static double turn(double heading, double desired, double scale) {
        // At scale 1 a heading moves at most 0.6° per call.
        double limit = 0.6 * scale;
        double step = wrap(desired - heading);
        return wrap(heading + Math.max(-limit, Math.min(limit, step)));
    }

    private static boolean blocked(double x, double z, double heading, Ground ground) {
        double rad = Math.toRadians(heading);
        double ahead = ground.height(x - Math.sin(rad) * SENSE,
                z + Math.cos(rad) * SENSE) - ground.height(x, z);
        // Only ground more than 30 higher 32 ahead blocks; drops never do.
        return ahead > OBSTACLE;
    }

    /** Turns toward the desired heading, or toward the nearest clear side when blocked ahead. */
    public static double steer(double x, double z, double heading, double desired,
                                Ground ground) {
        return steer(x, z, heading, desired, ground, turnScale(1.0));
    }

    public static double steer(double x, double z, double heading, double desired,
                                Ground ground, double scale) {
        // The blocked check uses the heading after this call's turn.
        double direct = turn(heading, desired, scale);
        if (!blocked(x, z, direct, ground)) return direct;
        // Both sides are probed in 15° steps up to 180°; the move is still limited by turn().
        for (int bend = 15; bend <= 180; bend += 15) {
            boolean left = !blocked(x, z, heading - bend, ground);
            boolean right = !blocked(x, z, heading + bend, ground);
            if (left || right) {
                // When both sides are clear, the side of the desired turn wins.
                double side = left && right ? (wrap(desired - heading) < 0 ? -1 : 1)
                        : (left ? -1 : 1);
                return turn(heading, heading + side * bend, scale);
            }
        }
        // With every probe blocked, it turns toward heading + 90.
        return turn(heading, heading + 90.0, scale);
    }

    public interface Ground {
        double height(double x, double z);
    }
}

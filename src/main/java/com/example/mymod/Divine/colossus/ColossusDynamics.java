package com.example.mymod.Divine.colossus;

/**
 * Tuning constants and numeric helpers for the colossus body simulation:
 * the footfall contact curve and a damped follower.
 */
public final class ColossusDynamics {
    private ColossusDynamics() {}

    /**
     * All angle constants below are in radians.
     */
    public static final double SUPPORT_FREQUENCY = 0.16;

    /** Per-tick limits on height and pitch change. */
    public static final double MAX_HEIGHT_PER_TICK = 0.6;
    public static final double MAX_PITCH_PER_TICK = Math.toRadians(0.6);

    public static final double TRANSFER_DELAY = 10;
    public static final double MAX_SURGE = 0.45;
    public static final double MAX_ROLL = Math.toRadians(2);
    public static final double MAX_ACCEL_PITCH = Math.toRadians(0.75);
    public static final double ACCEL_REFERENCE = 0.00625;
    public static final double TURN_REFERENCE = 0.011;

    public static final double JOINT_COMPRESSION = 0.70;
    public static final double BODY_COMPRESSION = 0.55;
    public static final double MAX_COMPRESSION_PER_TICK = 0.12;
    public static final double HEAD_COMPENSATION = 0.40;

    public static final double STANCE_SETTLE = 1.2;

    public static final double MAX_RAISE = 10;
    public static final double REACH_RESERVE = 0.6;

    /**
     * Returns zero outside 0 to 42 ticks. The pieces join without jumps: 1 at tick 5, 0 at tick 20
     * and tick 42. The lowest value, -0.22, comes at tick 31.
     */
    public static double contact(double relative) {
        if (relative < 0 || relative > 42) return 0;
        // Rises to full contact over the first 5 ticks, then eases off until tick 20.
        if (relative < 5) return Math.sin(Math.PI / 2 * relative / 5);
        if (relative < 20) return Math.cos(Math.PI / 2 * (relative - 5) / 15);

        // Slight negative lift for the rest of the cycle.
        return -0.22 * Math.sin(Math.PI * (relative - 20) / 22);
    }

    /** Closed-form critically damped spring step from {@code position} toward
        {@code target}, with the per-tick movement clamped to {@code limit}.
        Returns the new position and velocity. */
    static double[] follow(double position, double velocity,
                           double target, double rate, double limit) {
        // This is the exact one-tick solution of x'' = -2r x' - r^2 x for the offset x = (A +
        // Bt)e^(-rt). Here A is the offset and B is the bend.
        double offset = position - target;
        double bend = velocity + rate * offset;
        double decay = Math.exp(-rate);
        double next = target + (offset + bend) * decay;
        double nextVelocity = (velocity - rate * bend) * decay;

        // The step is clamped to plus or minus limit. When clamping applies, velocity becomes the
        // clamped step, so motion carries on at the capped speed.
        double step = Math.max(-limit, Math.min(limit, next - position));
        if (Math.abs(next - position) > limit) nextVelocity = step;
        // Snaps to rest once both the remaining distance and the speed are under 1e-5, so the
        // follower settles exactly.
        if (Math.abs(target - position) < 1e-5 && Math.abs(velocity) < 1e-5) return new double[]{target, 0};
        return new double[]{position + step, nextVelocity};
    }
}

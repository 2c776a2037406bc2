package com.example.mymod.unsetting;

import java.util.Random;

/**
 * The show, as pure functions of elapsed time: the same tick gives the same answer
 * everywhere, and it can be tested without a world.
 *
 * <p>One cycle is {@link #CYCLE} ticks; the timings below are tick offsets into it.
 */
public final class ElsurunShow {
    private ElsurunShow() {}

    public static final int HORN = 40;
    public static final int TEAR = HORN + 60;
    public static final int MEET = TEAR + 50;
    public static final int FORM = MEET + 30;
    public static final int MOON = FORM + 70;
    public static final int PILLAR = MOON + 80;
    public static final int RISE_AT = PILLAR + 40;
    /**
     * With these offsets: HORN 40, TEAR 100, MEET 150, FORM 180, MOON 250, PILLAR 330, RISE_AT
     * 370, LENGTH 520. All fall inside one CYCLE of 640.
     */
    public static final int LENGTH = RISE_AT + 150;
    public static final int RISE = 140;
    public static final int DELAY = 5;

    /**
     * The walked loop: two straights at {@code z = NEAR} and {@code z = FAR} between
     * {@code x = WEST} and {@code x = EAST}, joined by half-turns of radius {@code R}.
     */
    public static final double WEST = -52, EAST = +52;
    public static final double NEAR = -60, FAR = -94;
    /**
     * R must stay (NEAR - FAR) / 2, here 17, or the turns will not meet the straights.
     */
    public static final double R = 17.0;
    /** The loop's midline in z, where both turns are centred. */
    public static final double MID = (NEAR + FAR) / 2.0;

    private static final double STRAIGHT = EAST - WEST; // 104
    private static final double TURN = Math.PI * R;   // 53.4
    private static final double LOOP = 2 * STRAIGHT + 2 * TURN; // 314.8
    /** Distance along the loop at which the walk begins. */
    public static final double START = 44.0;

    /** Position {@code {x, z}} and yaw in degrees at {@code d} blocks along the loop. */
    public static double[] along(double d) {
        // Wraps into [0, LOOP), negatives included: -10 becomes 304.8.
        d = ((d % LOOP) + LOOP) % LOOP;
        double gx, gz, hx, hz;
        if (d < STRAIGHT) {               // near straight, travelling east
            gx = WEST + d;
            gz = NEAR;
            hx = 1;
            hz = 0;
        } else if (d < STRAIGHT + TURN) { // east half-turn, from NEAR to FAR
            // p runs from 0 to π over the half-turn. At p = 0 the point is (52, MID + R) = (52,
            // -60), the end of the near straight.
            double p = (d - STRAIGHT) / R;
            gx = EAST + R * Math.sin(p);
            gz = (NEAR + FAR) / 2.0 + R * Math.cos(p);
            hx = Math.cos(p);
            hz = -Math.sin(p);
        } else if (d < STRAIGHT + TURN + STRAIGHT) { // far straight, travelling west
            gx = EAST - (d - STRAIGHT - TURN);
            gz = FAR;
            hx = -1;
            hz = 0;
        } else {                          // west half-turn, from FAR back to NEAR
            double p = (d - 2 * STRAIGHT - TURN) / R;
            gx = WEST - R * Math.sin(p);
            gz = (NEAR + FAR) / 2.0 - R * Math.cos(p);
            hx = -Math.cos(p);
            hz = Math.sin(p);
        }
        // Yaw from the heading (hx, hz): heading east gives -90°, heading west gives 90°.
        return new double[]{gx, gz, Math.toDegrees(Math.atan2(-hx, hz))};
    }

    /** The loop position where the walk begins. */
    public static double[] risePlace() {
        // START 44 lands on the near straight at x = -8, z = -60.
        return along(START);
    }

    /** The host's depth range in z, and the walking speed in blocks per tick of gait. */
    public static final double HOST_FAR = -126, HOST_NEAR = -108, SPEED = 0.3;

    /** Direction of the moon in the sky. */
    public static final double MOON_X = 0.18, MOON_Y = 0.57, MOON_Z = -0.8;

    /** Ticks in one cycle. */
    public static final int CYCLE = 640;

    private static final double[] CUMULATIVE = new double[CYCLE + 1];
    public static final int SLOW_FROM = 400, SLOW_TO = SLOW_FROM + 200;
    /** The rate reached between {@link #SLOW_FROM} and {@link #SLOW_TO}. */
    private static final double SLOWEST = 0.12;
    static {
        // Running total of the rate, one entry per tick of a cycle.
        for (int i = 0; i < CYCLE; i++) {
            // CUMULATIVE[i] is the gait over the first i ticks, each tick taken at its midpoint
            // rate.
            CUMULATIVE[i + 1] = CUMULATIVE[i] + rate(i + 0.5);
        }
    }
    /** Walking rate at tick {@code t} of a cycle: 1, easing down to {@link #SLOWEST} and back up. */
    static double rate(double t) {
        // Eases down from 400 to 430 and holds SLOWEST until 600. It eases back up from 600 to
        // 640, so the rate is 1 again where cycles join.
        double in = smooth((t - SLOW_FROM) / 30.0);
        double out = 1.0 - smooth((t - SLOW_TO) / 40.0);
        return 1.0 - (1.0 - SLOWEST) * (in * out);
    }


    static double smooth(double v) {
        v = Math.max(0, Math.min(1, v));
        // Clamped smoothstep: 0 below 0, 1 above 1, flat at both ends.
        return v * v * (3 - 2 * v);
    }

    /** Ticks of gait by time {@code t}: elapsed ticks weighted by {@link #rate}. */
    public static double gait(double t) {
        if (t <= 0.0) {
            return 0.0;
        }
        long cycles = (long) Math.floor(t / CYCLE);
        double inCycle = t - cycles * CYCLE;
        int tick = (int) Math.floor(inCycle);
        // Interpolates within the tick. The min keeps the index inside the table if rounding gives
        // tick = CYCLE.
        double partial = CUMULATIVE[tick] + (CUMULATIVE[Math.min(CYCLE, tick + 1)] - CUMULATIVE[tick]) * (inCycle - tick);
        return cycles * CUMULATIVE[CYCLE] + partial;
    }

    /** Where the walker is after {@code gait} ticks of gait. */
    public static double[] walking(double gait) {
        return along(START + SPEED * gait);
    }

    /** One throw: when its charge starts, launch and arrival times, and its target. */
    public record Throw(double chargeFrom, double launch, double arrival, double x, double z) {}

    public static Throw[] throwsOf(long cycle) {
        // Seeded by cycle, so every caller gets the same throws for a given cycle.
        Random rnd = new Random(0x5EED0000L + cycle * 7919L);
        double base = cycle * (double) CYCLE;
        int[][] shape = {{410, 450}, {498, 522}, {558, 574}};
        Throw[] out = new Throw[shape.length];
        // Targets spread around where the walker is 60 ticks into the slow stretch.
        double[] seat = walking(gait(base + SLOW_FROM + 60));
        for (int i = 0; i < shape.length; i++) {
            // tz falls in [-126, -108), the host's depth range.
            double tz = -108.0 + (-18.0) * rnd.nextDouble();
            double tx = seat[0] + (rnd.nextDouble() - 0.5) * 70.0 + (i - 1) * 18;
            // Flight takes distance / 3 ticks; a 60-block throw lands 20 ticks after launch.
            out[i] = new Throw(base + shape[i][0], base + shape[i][1], base + shape[i][1] + Math.hypot(tx - seat[0], tz - seat[1]) / 3.0, tx, tz);
        }
        return out;
    }

    /** One stone: launch and arrival times, where it comes from, its arc height, and a side in [-1, 1]. */
    public record Stone(double launch, double arrival, double fromX, double fromZ, double height, double side) {}

    public static Stone[] stonesOf(long cycle) {
        Random r = new Random(0x570E0000L + cycle * 104729);
        double base = cycle * (double) CYCLE;
        // Seven stones, spread evenly over the cycle with some jitter.
        int n = 7;
        Stone[] out = new Stone[n];
        for (int i = 0; i < n; i++) {
            // About 91.4 ticks apart plus up to 40 of jitter. The last stone can arrive up to
            // about 647 ticks into the cycle, so arrivals can spill into the next one.
            double t0 = base + i * (CYCLE / (double) n) + r.nextDouble() * 40;
            double arrival = t0 + 44 + r.nextDouble() * 14;
            double fx = -62 + 124 * r.nextDouble(), fz = -126 - 5 * r.nextDouble();
            out[i] = new Stone(t0, arrival, fx, fz, 18 + 22 * r.nextDouble(), r.nextDouble() * 2 - 1);
        }
        return out;
    }

}

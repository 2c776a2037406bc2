/*
 * Offers stateless functions of time and position, so server logic and client effects compute the
 * same points for the same inputs. Progress-based paths clamp their input to 0..1, except bend.
 * Tick values are plain constants or offsets of them.
 */
package com.example.mymod.kingarmor.boss;

/**
 * Timing and geometry shared by the champion arts on the server (ChampionArts, ChampionManeuvers,
 * ImperialBarrage, JointArts) and their client effects, so both sides trace the same paths.
 */
public final class ChampionArtTimeline {
    /** The imperial barrage runs this many ticks: the last burn pulse falls at 166. */
    public static final int BARRAGE_END = 170;

    /** Barrage lanes: five stripes, 3.5 wide and 30 long, with a lane's width of gap between them. */
    private static final int LANES = 5;
    /**
     * With a gap of one lane width, lane centres sit 2 × 3.5 = 7 apart.
     */
    private static final double LANE_WIDTH = 3.5;
    private static final double LANE_LENGTH = 30.0;

    /** The moon rises this high over the first 100 ticks of its art. */
    private static final double MOON_HEIGHT = 4.5;
    private static final int MOON_RISE = 100;

    /** Radius of the counter's quarter-circle cut. */
    private static final double COUNTER_RADIUS = 3.5;

    /** Peak height of the guard's vault above the straight line between take-off and landing. */
    private static final double VAULT_HEIGHT = 4.0;

    private ChampionArtTimeline() {}

    /** Smoothstep of t clamped to 0..1. */
    public static double smooth(double t) {
        double x = Math.max(0.0, Math.min(1.0, t));
        // Example: t = 0.25 gives 0.0625 × 2.5 = 0.15625 and t = 0.5 gives 0.5. The slope is zero
        // at both ends.
        return x * x * (3.0 - 2.0 * x);
    }

    /** Quadratic ease-out of t clamped to 0..1: 1 - (1 - t)². */
    public static double easeOut(double t) {
        double x = Math.max(0.0, Math.min(1.0, t));
        return 1.0 - (1.0 - x) * (1.0 - x);
    }

    /**
     * The point at t on the quadratic curve from (x0, z0) through the control point (bx, bz) to
     * (x1, z1), as {x, z}.
     */
    public static double[] bend(double x0, double z0, double bx, double bz, double x1, double z1, double t) {
        // t is not clamped. t = 0.5 gives 0.25·x0 + 0.5·bx + 0.25·x1, and a t outside 0..1 runs
        // past the ends.
        double u = 1.0 - t;
        return new double[] {
                u * u * x0 + 2.0 * u * t * bx + t * t * x1,
                u * u * z0 + 2.0 * u * t * bz + t * t * z1};
    }

    /**
     * The counter's cut at progress 0..1, as {x, z}: a quarter circle that starts at the origin and
     * ends one radius ahead along the facing and one radius across, on the side given by side
     * (1 or -1; the cut turns towards -side times the facing's left, where the crowd stands).
     */
    public static double[] counterPoint(double ox, double oz, double fx, double fz, int side, double progress) {
        double length = Math.sqrt(fx * fx + fz * fz);
        // A zero-length facing falls back to +z, so the cut still has a direction.
        double ax = length < 1.0E-6 ? 0.0 : fx / length;
        double az = length < 1.0E-6 ? 1.0 : fz / length;
        // across is the facing turned a quarter turn, (-z, x), flipped by side.
        double cx = az * side;
        double cz = -ax * side;
        double angle = Math.max(0.0, Math.min(1.0, progress)) * Math.PI / 2.0;
        // Example: at progress 0.5 the angle is 45°, so ahead ≈ 2.47 and back ≈ 1.03; at progress
        // 1 both are 3.5.
        double back = COUNTER_RADIUS * (1.0 - Math.cos(angle));
        double ahead = COUNTER_RADIUS * Math.sin(angle);
        return new double[] {ox + ax * ahead + cx * back, oz + az * ahead + cz * back};
    }

    /** The yaw along the counter's cut at progress, in Minecraft degrees. */
    public static float counterYaw(double ox, double oz, double fx, double fz, int side, double progress) {
        double length = Math.sqrt(fx * fx + fz * fz);
        double ax = length < 1.0E-6 ? 0.0 : fx / length;
        double az = length < 1.0E-6 ? 1.0 : fz / length;
        double cx = az * side;
        double cz = -ax * side;
        double angle = Math.max(0.0, Math.min(1.0, progress)) * Math.PI / 2.0;
        // The tangent of the quarter circle: along the facing at the start, across at the end.
        double dx = ax * Math.cos(angle) + cx * Math.sin(angle);
        double dz = az * Math.cos(angle) + cz * Math.sin(angle);
        // atan2 measures from +x, and subtracting 90 turns that into yaw, where +z is 0. A tangent
        // of (0, 1) gives 90 − 90 = 0.
        return (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
    }

    /** How high the moon champion has risen at tick (0 at 0, MOON_HEIGHT from tick 100 on). */
    public static double moonLift(double tick) {
        // Example: tick 50 gives 4.5 × smooth(0.5) = 2.25; ticks past 100 stay at 4.5.
        return MOON_HEIGHT * smooth(tick / MOON_RISE);
    }

    /**
     * The guard's vault at progress p, as {x, y, z}: a smooth glide from take-off to landing with a
     * sine hop on top, back to the ground at both ends.
     */
    public static double[] vaultArc(double x0, double y0, double z0, double x1, double y1, double z1, double p) {
        double t = Math.max(0.0, Math.min(1.0, p));
        double along = smooth(t);
        // The glide uses smooth(t) but the hop uses raw t. The 4.0 peak therefore comes at t =
        // 0.5, and the ends sit at y0 and y1.
        return new double[] {
                x0 + (x1 - x0) * along,
                y0 + (y1 - y0) * along + Math.sin(t * Math.PI) * VAULT_HEIGHT,
                z0 + (z1 - z0) * along};
    }

    /** The tick the Moon Veil closes; the client starts closing it 16 ticks before its end. */
    public static int veilClose(boolean arena) {
        // Gives 246 − 16 = 230 in the field and 166 − 16 = 150 in the arena.
        return veilEnd(arena) - 16;
    }

    /** The tick the Moon Veil's cast ends: 246 in the field (the client's default), 166 in the arena. */
    public static int veilEnd(boolean arena) {
        return arena ? 166 : 246;
    }

    /** The sideways centre of barrage lane 0..4, shifted by the salvo's offset (0 or 3.5). */
    public static double laneCentre(int lane, double offset) {
        // Example: with offset 0, lane 0 is (0 − 2) × 7 = −14, lane 2 is 0 and lane 4 is 14.
        return (lane - (LANES - 1) / 2.0) * LANE_WIDTH * 2.0 + offset;
    }

    /** Whether a point, in lane coordinates of a salvo (along its flight, across it), lies in a lane. */
    public static boolean inLane(double along, double side, double offset) {
        // A lane spans along from −15 to 15, ends included.
        if (Math.abs(along) > LANE_LENGTH / 2.0) return false;
        for (int lane = 0; lane < LANES; lane++) {
            // Half width 1.75 with the edge included, so at offset 0 a side of −15.75 to −12.25
            // hits lane 0; points in the gaps miss.
            if (Math.abs(side - laneCentre(lane, offset)) <= LANE_WIDTH / 2.0) return true;
        }
        return false;
    }
}

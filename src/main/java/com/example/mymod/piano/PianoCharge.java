/*
 * Pure math for the piano charge attacks, with no game types. Hold ticks pick a stage from the
 * Kind thresholds, and a stage's distance grows with speed until it reaches its range. side()
 * gives a horizontal perpendicular. firstContact finds the fraction of a path at which the hit
 * shape first comes within reach of a box. The hit shape is a point, or for Eighths a sideways
 * segment. blastDamage falls off linearly across the blast radius.
 */
package com.example.mymod.piano;

/**
 * Charge stages and hit geometry for the piano attacks, measured in ticks spent holding. Everything
 * here is pure.
 */
public final class PianoCharge {

    /**
     * Eighths' hit shape is therefore a segment 1.2 blocks wide across the path.
     */
    public static final double EIGHTH_HALF_SPAN = 0.6;
    /**
     * blastDamage reaches the edge damage at this distance and stays there beyond it.
     */
    public static final double BLAST_RADIUS = 4.5;
    /** Damage at the edge of the blast. */
    public static final float BLAST_EDGE_DAMAGE = 1.8f;
    /** 2.0 s. */
    public static final int FERMATA_TICKS = 40;
    /** Shorter fermata for bosses. */
    public static final int BOSS_FERMATA_TICKS = 12;
    public static final int PLAYER_SLOW_TICKS = 20;
    public static final int PLAYER_SLOW_AMPLIFIER = 3;
    public static final double TIP_FORWARD = 1.0;
    public static final double TIP_DROP = 0.15;

    private PianoCharge() {}

    public enum Kind {
        /**
         * Arguments in order: threshold, speed, range, radius, damage, push, lift. Thresholds must
         * rise in declaration order, because stage() scans from the last constant. Quarter reaches
         * its 40-block range after about 22.2 ticks.
         */
        QUARTER(12, 1.8, 40, 0.5, 1.6f, 0.55f, 0.4f),
        EIGHTHS(28, 1.8, 36, 0.45, 1.3f, 0.35f, 0.35f),
        WHOLE(48, 1.1, 30, 0.8, 3.0f, 0.6f, 0.5f);

        public final int threshold;
        /** Blocks per tick. */
        public final double speed;
        public final double range;
        public final double radius;
        public final float damage;
        public final float push;
        public final float lift;

        Kind(int threshold, double speed, double range, double radius,
             float damage, float push, float lift) {
            this.threshold = threshold;
            this.speed = speed;
            this.range = range;
            this.radius = radius;
            this.damage = damage;
            this.push = push;
            this.lift = lift;
        }

        public String damageName() {
            // The switch has no default, so a new constant fails to compile until it gets a name
            // here.
            return switch (this) {
                case QUARTER -> "piano.quarter";
                case EIGHTHS -> "piano.eighths";
                case WHOLE -> "piano.whole";
            };
        }

        /** Half the sideways span of the hit shape; only Eighths has one. */
        public double halfSpan() {
            return this == EIGHTHS ? EIGHTH_HALF_SPAN : 0.0;
        }
    }

    /** Cached, since values() clones its array on every call. */
    private static final Kind[] KINDS = Kind.values();

    /** The heaviest stage this much holding earns, or null below the first threshold. */
    public static Kind stage(long ticks) {
        // For 30 ticks, Whole (48) fails and Eighths (28) matches. For 11 ticks, nothing matches
        // and the result is null.
        for (int i = KINDS.length - 1; i >= 0; i--) {
            if (ticks >= KINDS[i].threshold) return KINDS[i];
        }
        return null;
    }

    public static Kind kind(int ordinal) {
        // Any ordinal outside 0..2 yields null, so callers must handle a missing kind.
        return ordinal >= 0 && ordinal < KINDS.length ? KINDS[ordinal] : null;
    }

    /**
     * Distance travelled after the given ticks, capped at the kind's range.
     */
    public static double distance(Kind kind, double ticks) {
        // Negative ticks give 0. Whole at 20 ticks is 22 blocks; at 40 ticks the 44 blocks are
        // capped at 30.
        return clamp(ticks * kind.speed, 0, kind.range);
    }

    public static Point position(Kind kind, Point origin, Point forward, double ticks) {
        // forward is not normalized here, so a forward of length 2 moves the point twice as far.
        return origin.along(forward, distance(kind, ticks));
    }

    public static Point side(Point forward) {
        // The horizontal part of forward is rotated a quarter turn and scaled to unit length: (0,
        // 0, 1) gives (-1, 0, 0), and (1, 0, 0) gives (0, 0, 1). A vertical forward has no
        // horizontal part, so it falls back to (-1, 0, 0).
        double length = Math.hypot(forward.x, forward.z);
        if (length < 1.0e-6) return new Point(-1, 0, 0);
        return new Point(-forward.z / length, 0, forward.x / length);
    }

    public final record Point(double x, double y, double z) {
        public Point along(Point direction, double distance) {
            return new Point(x + direction.x * distance, y + direction.y * distance,
                    z + direction.z * distance);
        }
    }

    public final record Box(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {}

    /**
     * The fraction of the start-to-end path at which the hit shape first comes within the kind's
     * radius of the target, or infinity if it never does.
     */
    public static double firstContact(Kind kind, Point start, Point end, Point side, Box target) {
        // The full start-to-end vector, so fractions 0 to 1 span the path.
        Point direction = new Point(end.x - start.x, end.y - start.y, end.z - start.z);
        double halfSpan = kind.halfSpan();
        // The tiny epsilon lets an exact touch at the radius count as contact.
        double radiusSquared = kind.radius * kind.radius + 1.0e-12;
        if (sphereDistanceSquared(start, side, halfSpan, target) <= radiusSquared) return 0;

        double low = 0;
        double high = 1;
        // Starting outside and ending inside means one crossing, because the distance between a
        // shape moved in a straight line and a box is convex along the path. Each bisection step
        // keeps low outside and high inside; 28 halvings narrow this to about 3.7e-9 of the path.
        if (sphereDistanceSquared(end, side, halfSpan, target) <= radiusSquared) {
            for (int i = 0; i < 28; i++) {
                double midpoint = (low + high) / 2;
                Point point = start.along(direction, midpoint);
                if (sphereDistanceSquared(point, side, halfSpan, target) <= radiusSquared) high = midpoint;
                else low = midpoint;
            }
            return high;
        }

        // Both ends are outside, so a ternary search finds the closest approach, relying on that
        // same convexity. Each round keeps two thirds of the interval, so after 36 rounds about
        // 4.5e-7 of it remains.
        low = 0;
        high = 1;
        for (int i = 0; i < 36; i++) {
            double first = low + (high - low) / 3.0;
            double second = high - (high - low) / 3.0;
            double firstDistance = sphereDistanceSquared(start.along(direction, first), side, halfSpan, target);
            double secondDistance = sphereDistanceSquared(start.along(direction, second), side, halfSpan, target);
            if (firstDistance <= secondDistance) high = second;
            else low = first;
        }
        high = (low + high) / 2;
        // If even the closest point stays outside the radius, the path never touches the target.
        if (sphereDistanceSquared(start.along(direction, high), side, halfSpan, target) > radiusSquared) {
            return Double.POSITIVE_INFINITY;
        }
        // Start is outside and the closest point is inside, so bisecting between them gives the
        // entry fraction.
        low = 0;
        for (int i = 0; i < 28; i++) {
            double midpoint = (low + high) / 2;
            Point point = start.along(direction, midpoint);
            if (sphereDistanceSquared(point, side, halfSpan, target) <= radiusSquared) high = midpoint;
            else low = midpoint;
        }
        return high;
    }

    /**
     * Squared distance from the shape centred at center to the box: vertical gap plus horizontal
     * gap. A point shape uses per-axis gaps. The segment first clips its parameter range in
     * -halfSpan..halfSpan against the box's X and Z slabs.
     */
    private static double sphereDistanceSquared(Point center, Point side, double halfSpan, Box target) {
        double yGap = gap(center.y, target.minY, target.maxY);
        if (halfSpan == 0) {
            double horizontalX = gap(center.x, target.minX, target.maxX);
            double horizontalZ = gap(center.z, target.minZ, target.maxZ);
            return yGap * yGap + horizontalX * horizontalX + horizontalZ * horizontalZ;
        }

        double lowT = -halfSpan;
        double highT = halfSpan;
        // A side component of 0 means the segment is entirely inside or entirely outside that
        // slab. Outside is marked by swapping the limits into an empty range.
        if (side.x != 0) {
            double first = (target.minX - center.x) / side.x;
            double second = (target.maxX - center.x) / side.x;
            lowT = Math.max(lowT, Math.min(first, second));
            highT = Math.min(highT, Math.max(first, second));
        } else if (gap(center.x, target.minX, target.maxX) != 0) {
            lowT = halfSpan;
            highT = -halfSpan;
        }
        if (side.z != 0) {
            double first = (target.minZ - center.z) / side.z;
            double second = (target.maxZ - center.z) / side.z;
            lowT = Math.max(lowT, Math.min(first, second));
            highT = Math.min(highT, Math.max(first, second));
        } else if (gap(center.z, target.minZ, target.maxZ) != 0) {
            lowT = halfSpan;
            highT = -halfSpan;
        }
        // A non-empty range means the segment crosses the box's footprint, so only the vertical
        // gap remains.
        if (lowT <= highT) return yGap * yGap;

        // Otherwise the closest horizontal pair is either a segment end against the box or a box
        // corner against the segment, so the minimum is taken over these six candidates.
        return yGap * yGap + Math.min(Math.min(Math.min(Math.min(Math.min(
                horizontalDistanceSquared(center.x - side.x * halfSpan, center.z - side.z * halfSpan, target),
                horizontalDistanceSquared(center.x + side.x * halfSpan, center.z + side.z * halfSpan, target)),
                cornerDistanceSquared(target.minX, target.minZ, center, side, halfSpan)),
                cornerDistanceSquared(target.minX, target.maxZ, center, side, halfSpan)),
                cornerDistanceSquared(target.maxX, target.minZ, center, side, halfSpan)),
                cornerDistanceSquared(target.maxX, target.maxZ, center, side, halfSpan));
    }

    private static double horizontalDistanceSquared(double x, double z, Box target) {
        double dx = gap(x, target.minX, target.maxX);
        double dz = gap(z, target.minZ, target.maxZ);
        return dx * dx + dz * dz;
    }

    /**
     * Projects the corner onto the segment and clamps to the half span, assuming a unit-length
     * side such as side() returns. Centre (0, 0), side (1, 0), half span 0.6 and corner (2, 1)
     * give t = 0.6 and a result of 1.4² + 1² = 2.96.
     */
    private static double cornerDistanceSquared(double x, double z, Point center, Point side, double halfSpan) {
        double dx = x - center.x;
        double dz = z - center.z;
        double t = clamp(dx * side.x + dz * side.z, -halfSpan, halfSpan);
        double ox = dx - side.x * t;
        double oz = dz - side.z * t;
        return ox * ox + oz * oz;
    }

    private static double gap(double value, double min, double max) {
        // Signed distance outside [min, max] and 0 inside: 5 in [1, 3] gives 2, and 0 gives -1.
        // Callers square it.
        return value - clamp(value, min, max);
    }

    /** Falls from Whole's damage at the centre to the edge damage at the blast radius. */
    public static float blastDamage(double range) {
        // Range 2.25 gives t = 0.5, so damage is 3.0 + (1.8 - 3.0) × 0.5 = 2.4. Any range from 4.5
        // up gives 1.8.
        double t = clamp(range / BLAST_RADIUS, 0, 1);
        return (float) (Kind.WHOLE.damage + (BLAST_EDGE_DAMAGE - Kind.WHOLE.damage) * t);
    }

    public static int fermataTicks(boolean boss) {
        return boss ? BOSS_FERMATA_TICKS : FERMATA_TICKS;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }
}

package com.example.mymod.Paladin;

import java.util.Arrays;

/** The Paladin Shield's arithmetic: where shields stand, who takes the blow, how the ranks close. */
public final class PaladinRing {
    public static final int PER_RING = 12;
    public static final double INNER = 1.05;
    public static final double OUTER = 1.55;
    private static final double TAU = 2 * Math.PI;
    private PaladinRing() {}

    /** Home ring for a shield index (first 12 inner, the rest outer). */
    public static int ringOf(int shieldIndex) { return shieldIndex < PER_RING ? 0 : 1; }

    /** Evenly spaced around the circle; the outer ring sits between the inner ones. */
    public static double homeAngle(int ring, int slot) {
        // The outer ring is offset by half a slot, pi/12. Inner slot 0 sits at 0 and outer slot 0
        // sits at pi/12, halfway to inner slot 1 at pi/6.
        return TAU * slot / PER_RING + (ring == 1 ? Math.PI / PER_RING : 0);
    }
    public static double radius(int ring) { return ring == 0 ? INNER : OUTER; }

    /** Wrap an angle into (-pi, pi]. */
    public static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so this leaves (-2pi, 2pi) and the two steps
        // below finish the range. For example, -4 becomes about 2.28.
        a = a % TAU;
        if (a > Math.PI) a -= TAU;
        if (a <= -Math.PI) a += TAU;
        return a;
    }

    /** A byte angle (unit turns, 0..255) to radians; a negative byte means none. */
    public static double fromByte(int b) { return b < 0 ? Double.NaN : TAU * b / 256.0; }

    /** Radians to a byte angle (unit turns, 0..255); NaN gives -1. */
    public static int toByte(double a) {
        if (Double.isNaN(a)) return -1;
        double turns = a / TAU;
        // Subtracting the floor turns a negative angle into a fraction in [0, 1). Rounding near 1
        // can give 256, which the mask wraps to 0. For example, -pi/2 is -0.25 turns, which
        // becomes 0.75 and then 192.
        return ((int) Math.round((turns - Math.floor(turns)) * 256)) & 0xFF;
    }

    /**
     * The shield that takes a strike from hitAngle: the nearest standing shield on the
     * outer ring, else the nearest on the inner ring. NaN picks the lowest-indexed standing
     * shield instead. Returns -1 with none standing.
     */
    public static int takesTheBlow(double[] angle, int[] ring, boolean[] standing, double hitAngle) {
        int outer = -1, inner = -1;
        double outerD = Double.MAX_VALUE, innerD = Double.MAX_VALUE;
        for (int s = 0; s < angle.length; s++) {
            if (!standing[s]) continue;
            // With NaN the distance is the index itself, so the lowest standing index wins. The
            // strict comparison below also breaks distance ties toward the lower index.
            double d = Double.isNaN(hitAngle) ? s : Math.abs(wrap(angle[s] - hitAngle));
            if (ring[s] == 1) { if (d < outerD) { outerD = d; outer = s; } }
            else if (d < innerD) { innerD = d; inner = s; }
        }
        // An inner shield takes the blow only when no outer one stands.
        return outer >= 0 ? outer : inner;
    }

    /** Evenly spaced targets for the given ordered angles, rotated to fit them best; each moves by the shortest way. */
    public static double[] closeRanks(double[] shieldAngles) {
        int n = shieldAngles.length;
        double[] out = new double[n];
        if (n == 0) return out;
        double sx = 0, sy = 0;
        for (int s = 0; s < n; s++) {
            // Each angle minus its even offset is the rotation it suggests. Averaging these as
            // unit vectors gives their circular mean. For example, with n = 2, angles 0.1 and
            // pi+0.3 give 0.1 and 0.3, a mean of 0.2, and targets 0.2 and pi+0.2.
            double even = shieldAngles[s] - TAU * s / n;
            sx += Math.cos(even);
            sy += Math.sin(even);
        }
        // When the suggestions cancel exactly, the first shield's angle anchors the ring.
        double avg = sx == 0 && sy == 0 ? shieldAngles[0] : Math.atan2(sy, sx);
        for (int s = 0; s < n; s++) {
            double target = avg + TAU * s / n;
            // Adding a wrapped difference moves each angle at most pi. The result may therefore
            // fall outside (-pi, pi].
            out[s] = shieldAngles[s] + wrap(target - shieldAngles[s]);
        }
        return out;
    }

    /** The given shield indices, sorted by angle going round from the first one's angle. */
    public static Integer[] orderRound(double[] angle, int[] standing) {
        Integer[] order = new Integer[standing.length];
        for (int i = 0; i < standing.length; i++) order[i] = standing[i];
        double start = standing.length == 0 ? 0 : angle[standing[0]];
        // The first index maps to 0 and sorts first. Arrays.sort on objects is stable, so equal
        // angles keep the given order.
        Arrays.sort(order, (a, b) -> Double.compare(positive(angle[a] - start), positive(angle[b] - start)));
        return order;
    }

    private static double positive(double a) {
        double t = a % TAU;
        return t < 0 ? t + TAU : t;
    }
}

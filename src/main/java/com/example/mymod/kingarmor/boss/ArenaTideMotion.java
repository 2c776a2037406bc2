package com.example.mymod.kingarmor.boss;

/** Geometry of the arena tide: how far the wave front has travelled
    and which points the wave covers. */
public final class ArenaTideMotion {
    public static final double SPEED = 1.4;
    public static final double HEIGHT = 4.8;
    public static final double BACK = 8.0;
    public static final double FRONT = 1.0;

    private ArenaTideMotion() {
    }

    /** Distance the wave front has travelled, capped at the reach. */
    public static double front(double ticks, double reach) {
        // After 10 ticks the front is 14 blocks out. It never goes negative or past the reach.
        return Math.max(0, Math.min(reach, ticks * SPEED));
    }

    public static boolean contains(double along, double across, double up, double ticks, double reach, double halfWidth) {
        double front = front(ticks, reach);
        // The wave covers a band from 8 blocks behind the front to 1 ahead, between 1 below and
        // 4.8 above.
        return Math.abs(across) <= halfWidth
                && along >= front - BACK && along <= front + FRONT
                && up >= -1 && up <= HEIGHT;
    }

    /** The wave's cross-section at u in [0, 1] as (offset along, height):
     *  a smooth climb to full height over the first 70%, then a curl
     *  that falls back. */
    public static double[] section(double u) {
        double t = Math.max(0, Math.min(1, u));
        if (t <= 0.7) {
            double p = t / 0.7;
            // The height uses the smoothstep p²(3 - 2p). At u = 0.7 this gives (-1.3, 4.8), the
            // point where the curl starts.
            return new double[]{-8 + 6.7 * p, HEIGHT * p * p * (3 - 2 * p)};
        }
        // The curl sweeps 0.85 of a half turn. At u = 1 it ends near (-0.57, 1.77).
        double a = (t - 0.7) / 0.3 * Math.PI * 0.85;
        return new double[]{-1.3 + 1.6 * Math.sin(a), HEIGHT - 1.6 * (1 - Math.cos(a))};
    }
}

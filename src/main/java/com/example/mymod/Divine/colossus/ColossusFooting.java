package com.example.mymod.Divine.colossus;

import java.util.Arrays;

public final class ColossusFooting {
    private ColossusFooting() {
    }

    public static final double RADIUS = 1.1;

    public record Surface(double ground, double top, double bottom, boolean reliable) {
    }

    /**
     * Ground is the upper median of the samples, so a single stray height doesn't move it;
     * reliable needs a finite top and a spread within the terrain's support tolerance.
     */
    public static Surface sample(ColossusGait.Terrain terrain, double x, double z) {
        // 1 centre + 16 evenly spaced circle samples (22.5 deg) + one point per
        // block cell inside the footprint, taken as close to the centre as the cell allows.
        double[] gs = new double[40];
        // Sized for RADIUS 1.1: the footprint touches at most 4 x 4 cells, so n stays at or below
        // 1 + 16 + 16 = 33. A larger RADIUS can overflow the array.
        int n = 0;
        gs[n++] = terrain.ground(x, z);
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            gs[n++] = terrain.ground(x + RADIUS * Math.cos(a), z + RADIUS * Math.sin(a));
        }
        for (int bx = (int) Math.floor(x - RADIUS); bx <= Math.floor(x + RADIUS); bx++) {
            for (int bz = (int) Math.floor(z - RADIUS); bz <= Math.floor(z + RADIUS); bz++) {
                // The 1.0E-6 margin keeps each sample strictly inside its own cell, never on an
                // edge shared with a neighbour.
                double sx = Math.max(bx + 1.0E-6, Math.min(bx + 1.0 - 1.0E-6, x));
                double sz = Math.max(bz + 1.0E-6, Math.min(bz + 1.0 - 1.0E-6, z));
                if (Math.hypot(sx - x, sz - z) <= RADIUS) gs[n++] = terrain.ground(sx, sz);
            }
        }
        // NaN sorts last, so a NaN sample becomes top and makes the result unreliable.
        Arrays.sort(gs, 0, n);
        double bottom = gs[0];
        double top = gs[n - 1];
        double median = gs[n / 2];
        return new Surface(median, top, bottom,
                Double.isFinite(top) && top - bottom <= terrain.supportTolerance());
    }

    static double top(ColossusGait.Terrain terrain, double x, double z) {
        return top(terrain, x, z, RADIUS);
    }

    /**
     * Highest ground under a disc of the given radius around (x, z), sampled at the
     * centre, on the rim and in every block cell the disc touches.
     */
    static double top(ColossusGait.Terrain terrain, double x, double z,
                       double radius) {
        double t = terrain.ground(x, z);
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            t = Math.max(t, terrain.ground(x + radius * Math.cos(a), z + radius * Math.sin(a)));
        }
        for (int bx = (int) Math.floor(x - radius); bx <= Math.floor(x + radius); bx++) {
            for (int bz = (int) Math.floor(z - radius);
                 bz <= Math.floor(z + radius); bz++) {
                double sx = Math.max(bx + 1.0E-6, Math.min(bx + 1.0 - 1.0E-6, x));
                double sz = Math.max(bz + 1.0E-6, Math.min(bz + 1.0 - 1.0E-6, z));
                if (Math.hypot(sx - x, sz - z) <= radius) {
                    t = Math.max(t, terrain.ground(sx, sz));
                }
            }
        }
        return t;
    }
}

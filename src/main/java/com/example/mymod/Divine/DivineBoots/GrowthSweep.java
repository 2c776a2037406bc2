/*
 * Splits a 21-block cube's 9261 indices into 100 per-tick slices and maps indices to offsets from
 * -10 to 10.
 */
package com.example.mymod.Divine.DivineBoots;

final class GrowthSweep {
    static final int RADIUS = 10;
    static final int SIDE = RADIUS * 2 + 1;
    static final int INTERVAL = 100;

    private GrowthSweep() {
    }

    static int start(int tick) {
        return tick * SIDE * SIDE * SIDE / INTERVAL;
    }

    static int offset(int index) {
        return index % SIDE - RADIUS;
    }
}

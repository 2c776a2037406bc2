/*
 * Maps the number of strikes still to come to the elapsed tick of the next one, and decides when a
 * run of strikes has finished.
 */
package com.example.mymod.YingJie;

final class TribulationTiming {
    static final int PREPARATION = 100;
    static final int INTERVAL = 40;
    static final int STRIKES = 9;

    private TribulationTiming() {
    }

    /**
     * With 9 remaining this gives 100 and with 0 it gives 460.
     */
    static int nextStrike(int remaining) { return PREPARATION + (STRIKES - remaining) * INTERVAL; }

    static int resumeLegacy(int legacyRemaining) {
        return legacyRemaining >= STRIKES ? 0 : nextStrike(legacyRemaining + 1);
    }

    static boolean complete(int elapsed, int remaining) {
        return remaining == 0 && elapsed >= nextStrike(0);
    }
}

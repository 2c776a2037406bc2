package com.example.mymod.Divine.colossus.client;

/** Smoothed interpolation baseline for one client world: steps one tick per
 *  tick, nudged toward the world time, and rebased when it drifts too far. */
public final class ColossusClock {
    private double before;
    private double now;
    private boolean initialized;

    /**
     * Drift beyond 20 ticks snaps the clock instead of easing it back.
     */
    static final double REBASE = 20;
    public void reset(double baseline) {
        before = baseline;
        // The interval spans one tick, so time(0) is the baseline and time(1) is baseline + 1.
        now = baseline + 1;
        initialized = true;
    }

    public void tick(double current) {
        if (!initialized) {
            reset(current);
            return;
        }
        before = now;
        // The +1 terms cancel, so error is current - now.
        final double error = current + 1 - (now + 1);
        if (Math.abs(error) > REBASE) {
            reset(current);
            return;
        }
        // Each step is 1 ± at most 0.05. An error of 0.4 gives a step of 1.02; an error of 4 gives
        // 1.05.
        now += 1 + Math.max(-.05, Math.min(.05, error * .05));
    }

    public double time(double partialTick) {
        return before + (now - before)
                * Math.max(0, Math.min(1, partialTick));
    }
}

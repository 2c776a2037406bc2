package com.example.mymod.Divine.colossus;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maps world time to walk time by linear interpolation between recorded samples.
 */
public final class ColossusWalkClock {
    private final TreeMap<Double, Double> keys = new TreeMap<>();

    /** Most samples kept; the oldest are dropped first. */
    private static final int ROOM = 1200;

    public void add(double world, double songTime) {
        // A sample at an existing world time replaces the old one.
        keys.put(world, songTime);
        while (keys.size() > ROOM) keys.pollFirstEntry();
    }

    /** Before the first sample reads the first value, after the last sample the last value. */
    public double at(double world) {
        if (keys.isEmpty()) return 0;
        Map.Entry<Double, Double> before = keys.floorEntry(world);
        if (before == null) return keys.firstEntry().getValue();
        Map.Entry<Double, Double> after = keys.higherEntry(before.getKey());
        if (after == null) return before.getValue();
        // Never divides by zero, since after's key is strictly higher. With samples (10, 0) and
        // (20, 5), at(14) gives 0 + 5 * 0.4 = 2.
        double part = (world - before.getKey()) / (after.getKey() - before.getKey());
        return before.getValue() + (after.getValue() - before.getValue()) * part;
    }
}

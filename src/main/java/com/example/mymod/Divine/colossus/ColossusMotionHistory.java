/*
 * Keeps recent colossus route samples and flattens them into one array of numbers. Each add stores
 * the same record in two sorted maps and trims both, and snapshot merges the maps by world tick.
 */
package com.example.mymod.Divine.colossus;

import java.util.TreeMap;

/**
 * Recent route samples kept in two bounded rings, one keyed by clock and one
 * by gait. A snapshot merges both rings by world tick.
 */
public final class ColossusMotionHistory {
    public static final int CLOCK_KEYS = 1200;
    public static final int ROUTE_KEYS = 600;

    private record Key(long world, double gait, double x, double z, double yaw) {}

    private final TreeMap<Double, Key> byClock = new TreeMap<>();
    private final TreeMap<Double, Key> byGait = new TreeMap<>();
    private long lastWorld = Long.MIN_VALUE;

    public void add(long world, double clock, double gait,
                     double x, double z, double yaw) {
        // A world tick that is not after the last one means time went back or repeated. Every
        // sample at or after that tick is dropped from both maps before the new one goes in.
        if (world <= lastWorld) {
            byClock.values().removeIf(k -> k.world >= world);
            byGait.values().removeIf(k -> k.world >= world);
        }
        Key key = new Key(world, gait, x, z, yaw);
        // A put replaces any sample with the same clock or gait value. Trimming then drops the
        // lowest keys, which are not necessarily the oldest ticks.
        byClock.put(clock, key);
        byGait.put(gait, key);
        while (byClock.size() > CLOCK_KEYS) byClock.pollFirstEntry();
        while (byGait.size() > ROUTE_KEYS) byGait.pollFirstEntry();
        lastWorld = world;
    }

    public double[] snapshot(double head, double[] standing) {
        TreeMap<Long, Key> distinct = new TreeMap<>();
        for (Key key : byClock.values()) distinct.put(key.world, key);
        // This map is read second, so for a tick present in both maps its record wins.
        for (Key key : byGait.values()) distinct.put(key.world, key);
        // The layout is head, then the standing values, then five numbers per distinct tick in
        // rising tick order. For example, two standing values and three ticks give 1 + 2 + 15 = 18
        // slots.
        double[] out = new double[1 + standing.length + distinct.size() * 5];
        out[0] = head;
        System.arraycopy(standing, 0, out, 1, standing.length);
        int i = 1 + standing.length;
        for (Key key : distinct.values()) {
            out[i++] = key.world;
            out[i++] = key.gait;
            out[i++] = key.x;
            out[i++] = key.z;
            out[i++] = key.yaw;
        }
        return out;
    }
}

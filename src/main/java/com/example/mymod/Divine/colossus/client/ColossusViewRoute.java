/*
 * Stores route samples in a map sorted by time and answers position and yaw queries for any time
 * by finding the bracketing samples with floorEntry and higherEntry. A query before the first
 * sample clamps to that sample, a query after the last clamps to the last, and an empty route
 * gives 0 for x, z and yaw. Samples are removed only by cutFrom and by the size cap in add.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusRules;

import java.util.Map;
import java.util.TreeMap;

/**
 * A route built from timed position and yaw samples. Positions between samples follow a
 * cubic Hermite curve whose tangents come from each sample's yaw; yaw is interpolated
 * linearly along the wrapped difference. At most 600 samples are kept.
 */
public final class ColossusViewRoute implements ColossusGait.Route {
    private record Key(double x, double z, double yaw) {}

    private final TreeMap<Double, Key> keys = new TreeMap<>();

    public void add(double time, double x, double z, double yaw) {
        // Samples are keyed by time, so adding at an existing time replaces that sample.
        keys.put(time, new Key(x, z, yaw));
        // The cap evicts the lowest times, not the earliest added; adding a sample older than all
        // 600 kept ones evicts it at once.
        while (keys.size() > 600) {
            keys.pollFirstEntry();
        }
    }

    /** Drops every sample at or after the given time. */
    public void cutFrom(double time) {
        keys.tailMap(time, true).clear();
    }

    @Override
    public double x(double time) {
        return coordinate(time, true);
    }

    @Override
    public double z(double time) {
        return coordinate(time, false);
    }

    @Override
    public boolean explicitHeading() {
        return true;
    }

    @Override
    public double yaw(double time) {
        if (keys.isEmpty()) {
            return 0.0D;
        }
        Map.Entry<Double, Key> a = keys.floorEntry(time);
        if (a == null) {
            return keys.firstEntry().getValue().yaw;
        }
        Map.Entry<Double, Key> b = keys.higherEntry(a.getKey());
        if (b == null) {
            return a.getValue().yaw;
        }
        double span = (time - a.getKey()) / (b.getKey() - a.getKey());
        // The blended value is not wrapped afterwards, so the result can lie outside whatever
        // range wrap returns.
        return a.getValue().yaw + ColossusRules.wrap(b.getValue().yaw - a.getValue().yaw) * span;
    }

    private double coordinate(double time, boolean xAxis) {
        if (keys.isEmpty()) {
            return 0.0D;
        }
        Map.Entry<Double, Key> a = keys.floorEntry(time);
        if (a == null) {
            return value(keys.firstEntry().getValue(), xAxis);
        }
        Map.Entry<Double, Key> b = keys.higherEntry(a.getKey());
        if (b == null) {
            return value(a.getValue(), xAxis);
        }
        // Tangents are per unit time, so they are scaled by span to fit the normalised t. At t =
        // 0.5 the weights are 0.5, 0.125, 0.5 and -0.125, giving the average of the two values
        // plus span times the difference of the tangents divided by eight. At t = 0 the result is
        // exactly the first sample's value.
        double span = b.getKey() - a.getKey();
        double t = (time - a.getKey()) / span;
        double t2 = t * t;
        double t3 = t2 * t;
        return (2.0D * t3 - 3.0D * t2 + 1.0D) * value(a.getValue(), xAxis)
                + (t3 - 2.0D * t2 + t) * span * tangent(a.getValue(), xAxis)
                + (-2.0D * t3 + 3.0D * t2) * value(b.getValue(), xAxis)
                + (t3 - t2) * span * tangent(b.getValue(), xAxis);
    }

    private static double value(Key key, boolean xAxis) {
        return xAxis ? key.x : key.z;
    }

    /** Hermite tangent along the sample's yaw direction, scaled by 0.3. */
    private static double tangent(Key key, boolean xAxis) {
        // Yaw 0 gives tangent (0, 0.3) and yaw 90 gives (-0.3, about 0), so each sample implies a
        // fixed speed of 0.3 per unit time along its heading, whatever the spacing between
        // samples.
        double heading = Math.toRadians(key.yaw);
        return 0.3D * (xAxis ? -Math.sin(heading) : Math.cos(heading));
    }
}

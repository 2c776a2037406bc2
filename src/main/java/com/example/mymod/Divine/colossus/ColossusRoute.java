/*
 * Holds route keys in the order of rising gait and gives position and heading for any gait. Below
 * the first key it returns that key, between keys it interpolates linearly, and past the last key
 * it moves straight ahead along the last yaw.
 */
package com.example.mymod.Divine.colossus;

import java.util.ArrayList;
import java.util.List;

/** Route keys by gait, interpolated between keys and extended straight ahead past the last. */
public final class ColossusRoute implements ColossusGait.Route {
    public record Key(double gait, double x, double z, double yaw) {}

    private final List<Key> keys = new ArrayList<>();

    public void add(double gait, double x, double z, double yaw) {
        // A key whose gait is not above the current last one replaces that last key.
        if (!keys.isEmpty() && gait <= keys.get(keys.size() - 1).gait) {
            keys.remove(keys.size() - 1);
        }
        keys.add(new Key(gait, x, z, yaw));
    }

    public List<Key> keys() {
        // List.copyOf gives callers an unmodifiable snapshot, so they cannot alter the route.
        return List.copyOf(keys);
    }

    public Key frame(double gait) {
        // This throws if no key has been added yet.
        Key first = keys.get(0);
        Key last = keys.get(keys.size() - 1);
        if (gait <= first.gait) return first;
        if (gait >= last.gait) {
            // Extrapolates 0.3 units per gait unit along (-sin, cos) of the yaw. For example, 10
            // gait past a last key at yaw 0 gives 3 along +z.
            double forward = (gait - last.gait) * 0.3;
            double yaw = Math.toRadians(last.yaw);
            return new Key(gait, last.x - Math.sin(yaw) * forward,
                    last.z + Math.cos(yaw) * forward, last.yaw);
        }
        // Binary search for the adjacent pair with keys[left].gait <= gait < keys[right].gait. The
        // checks above guarantee such a pair exists.
        int left = 0, right = keys.size() - 1;
        while (right - left > 1) {
            int mid = (left + right) >>> 1;
            if (keys.get(mid).gait <= gait) left = mid;
            else right = mid;
        }
        Key a = keys.get(left), b = keys.get(right);
        double t = (gait - a.gait) / (b.gait - a.gait);
        // Yaw turns the short way because wrap keeps the difference in [-180, 180). For example,
        // going from 170 to -170 is wrap(-340) = 20, not -340.
        return new Key(gait, a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t,
                a.yaw + ColossusRules.wrap(b.yaw - a.yaw) * t);
    }

    @Override public double x(double gait) { return frame(gait).x; }
    @Override public double z(double gait) { return frame(gait).z; }
    @Override public double yaw(double gait) { return frame(gait).yaw; }
    @Override public boolean explicitHeading() { return true; }
}

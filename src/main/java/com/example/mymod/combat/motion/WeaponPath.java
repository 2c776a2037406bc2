/*
 * Holds a weapon's baked motion as tick-ordered samples of a root and a tip point, with an
 * optional pair of edge points. Paths are loaded from JSON resources by name and cached. The
 * constructor checks ordering and finiteness so that at can binary-search and linearly interpolate
 * between neighbouring samples. The world methods place local coordinates around an origin turned
 * by a yaw.
 */
package com.example.mymod.combat.motion;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record WeaponPath(      
        String source,
        List<Sample> samples
) {

    public record Point(double x, double y, double z) {
        public Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        public Point sub(Point other) {
            return new Point(x - other.x, y - other.y, z - other.z);
        }

        public Point mul(double scale) {
            return new Point(x * scale, y * scale, z * scale);
        }

        public double dot(Point other) {
            return x * other.x + y * other.y + z * other.z;
        }

        public Point cross(Point other) {
            return new Point(
                    y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x
            );
        }

        public Point lerp(Point other, double amount) {
            return add(other.sub(this).mul(amount));
        }

        /**
         * Rotates about the vertical axis, scales the whole rotated vector, then adds origin. Yaw
         * 0 maps (x, y, z) to (-x, y, z) and yaw 90 maps it to (-z, y, -x), so local +Z follows
         * SkillGeometry.forward.
         */
        public Point world(Point origin, double yawDegrees, double horizontalScale) {
            double yaw = Math.toRadians(yawDegrees);
            double cosine = Math.cos(yaw);
            double sine = Math.sin(yaw);
            return origin.add(new Point(
                    -x * cosine - z * sine,
                    y,
                    -x * sine + z * cosine
            ).mul(horizontalScale));
        }
    }

    public record Sample(double tick, Point root, Point tip, Point edgeRoot, Point edgeTip) {
        public Sample(double tick, Point root, Point tip) {
            this(tick, root, tip, null, null);
        }

        /**
         * Absent edge points stay null instead of being transformed.
         */
        public Sample world(Point origin, double yawDegrees, double horizontalScale) {
            return new Sample(
                    tick,
                    root.world(origin, yawDegrees, horizontalScale),
                    tip.world(origin, yawDegrees, horizontalScale),
                    edgeRoot == null ? null : edgeRoot.world(origin, yawDegrees, horizontalScale),
                    edgeTip == null ? null : edgeTip.world(origin, yawDegrees, horizontalScale)
            );
        }
    }

    public WeaponPath {
        // The list is copied before checking, so later changes to the caller's list cannot undo
        // the checks.
        samples = List.copyOf(samples);
        double previous = -1.0;
        if (samples.isEmpty()) throw new IllegalArgumentException("empty path");
        for (Sample sample : samples) {
            // Ticks must rise strictly, and the first must exceed -1. Root and tip must be
            // non-null and finite, and edge points must come as a finite pair or both be absent.
            if (sample.tick <= previous || !finite(sample.root) || !finite(sample.tip)
                    || (sample.edgeRoot == null) != (sample.edgeTip == null)
                    || (sample.edgeRoot != null && (!finite(sample.edgeRoot) || !finite(sample.edgeTip)))) {
                throw new IllegalArgumentException("invalid path");
            }
            previous = sample.tick;
        }
    }

    private static boolean finite(Point point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    public Sample at(double tick) {
        // A tick before the first sample or after the last returns that end sample unchanged,
        // keeping the sample's own tick.
        if (tick <= samples.get(0).tick) return samples.get(0);
        int low = 1;
        int high = samples.size() - 1;
        if (tick >= samples.get(high).tick) return samples.get(high);
        // Finds the first sample from index 1 whose tick is at least the query, so the query lies
        // between it and the one before. With ticks 0, 4 and 8, tick 5 lands on index 2 and
        // interpolates a quarter of the way from 4 to 8. A query of exactly 4 gives amount 1 and
        // returns the values at 4.
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (samples.get(middle).tick < tick) low = middle + 1;
            else high = middle;
        }
        Sample before = samples.get(low - 1);
        Sample after = samples.get(low);
        double amount = (tick - before.tick) / (after.tick - before.tick);
        return new Sample(
                tick,
                before.root.lerp(after.root, amount),
                before.tip.lerp(after.tip, amount),
                before.edgeRoot == null ? after.edgeRoot
                        : after.edgeRoot == null ? before.edgeRoot : before.edgeRoot.lerp(after.edgeRoot, amount),
                before.edgeTip == null ? after.edgeTip
                        : after.edgeTip == null ? before.edgeTip : before.edgeTip.lerp(after.edgeTip, amount)
        );
    }

    /**
     * Keeps one path per name. computeIfAbsent stores nothing when read throws, so a missing
     * resource fails again on every load.
     */
    private static final Map<String, WeaponPath> CACHE = new ConcurrentHashMap<>();

    public static WeaponPath load(String name) {
        return CACHE.computeIfAbsent(name, WeaponPath::read);
    }

    private static WeaponPath read(String name) {
        // Looks up the resource as the name plus .json in the fixed folder. A missing resource
        // throws IllegalStateException, and an I/O failure is rethrown inside one with the name as
        // its message.
        try (InputStream stream = WeaponPath.class.getResourceAsStream(
                "/data/fantasyweapons/move_paths/" + name + ".json")) {
            if (stream == null) throw new IllegalStateException("Missing baked move path: " + name);
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), WeaponPath.class);
        } catch (IOException failure) {
            throw new IllegalStateException(name, failure);
        }
    }
}

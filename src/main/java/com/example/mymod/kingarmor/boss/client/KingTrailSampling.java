/*
 * Keeps short timed histories of a boss's root transform and of its current motion, and picks the
 * times at which a trail is sampled, all in game ticks. Motions maps tick stamps to the motion in
 * force from that stamp on. History stores interpolable Root positions one tick ahead of the
 * current tick. times() gives ordered sample times no older than LIFE ticks, clipped to when the
 * action began and to the earliest stored data, such as History.start(). Both stores drop old
 * entries and reset when time runs backwards, so callers must feed stamps in order.
 */
package com.example.mymod.kingarmor.boss.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.DoubleFunction;

final class KingTrailSampling {
    /**
     * Trail length in ticks; also sets how far back both stores keep data.
     */
    static final double LIFE = 5.0;
    /**
     * Spacing of the interior sample grid, in ticks.
     */
    static final double STEP = 0.25;
    /**
     * Caps the sample list, including both endpoints: five ticks at 0.25 gives at most 20 interior
     * points, so the cap holds them all.
     */
    static final int MAX_POINTS = 22;

    private KingTrailSampling() {
    }

    /**
     * The interior grid lines up with actionStart, so samples stay at fixed action phases from
     * frame to frame. Example: now=10.3, actionStart=8, earliest=6 gives oldStart=max(5.3, 8)=8,
     * then 8.25 through 10.25 on the grid, then 10.3, which is 11 samples in all. A NaN or
     * infinite input, or a start after now, yields an empty list.
     */
    static List<Double> times(double now, double actionStart, double earliest) {
        double oldStart = Math.max(now - LIFE, Math.max(actionStart, earliest));
        if (!Double.isFinite(oldStart) || !Double.isFinite(now) || oldStart > now) {
            return List.of();
        }

        List<Double> result = new ArrayList<>(MAX_POINTS);
        result.add(oldStart);
        // First grid point strictly after oldStart, so oldStart is never added twice.
        double current = actionStart + (Math.floor((oldStart - actionStart) / STEP) + 1.0) * STEP;
        // The epsilon keeps a grid point that lands on now from duplicating the final sample, and
        // the size limit leaves one slot free for now.
        while (current < now - 1.0e-7 && result.size() < MAX_POINTS - 1) {
            result.add(current);
            current += STEP;
        }
        // When oldStart equals now, the result is the single point oldStart.
        if (now - oldStart > 1.0e-7) {
            result.add(now);
        }
        return result;
    }

    record Root(double x, double y, double z, float yaw, float scale) {
        Root lerp(Root next, double p) {
            // Shortest signed yaw step in [-180, 180). From 350 to 10: (-340 % 360 + 540) % 360 -
            // 180 = 20, so the yaw turns +20 and not -340.
            double yawDelta = ((next.yaw - this.yaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
            return new Root(
                    this.x + (next.x - this.x) * p,
                    this.y + (next.y - this.y) * p,
                    this.z + (next.z - this.z) * p,
                    (float) (this.yaw + yawDelta * p),
                    (float) (this.scale + (next.scale - this.scale) * p));
        }

        double distanceSquared(Root other) {
            return (x - other.x) * (x - other.x)
                    + (y - other.y) * (y - other.y)
                    + (z - other.z) * (z - other.z);
        }
    }

    record Motion<T>(Object action, double start, double available, DoubleFunction<T> pose) {
        Motion(Object action, double start, DoubleFunction<T> pose) {
            this(action, start, start, pose);
        }
    }

    static final class Motions<T> {
        private final NavigableMap<Double, Motion<T>> values = new TreeMap<>();

        /**
         * A stamp earlier than the newest key discards everything. Pruning keeps the newest entry
         * at or before timestamp-LIFE-1, so a lookup at the oldest trail time still finds the
         * motion that was active then.
         */
        void observe(double timestamp, Motion<T> motion) {
            if (!values.isEmpty() && timestamp < values.lastKey()) {
                values.clear();
            }
            values.put(timestamp, motion);
            Double cutoff = values.floorKey(timestamp - LIFE - 1.0);
            if (cutoff != null) {
                values.headMap(cutoff, false).clear();
            }
        }

        Motion<T> at(double timestamp, Object action) {
            Motion<T> motion = at(timestamp);
            // The action is matched by identity, not equals.
            return motion != null && motion.action == action ? motion : null;
        }

        Motion<T> at(double timestamp) {
            Map.Entry<Double, Motion<T>> entry = values.floorEntry(timestamp);
            return entry == null ? null : entry.getValue();
        }

        /**
         * Walks back from the newest entry while the action stays the same object, and returns the
         * stamp where that unbroken run began. The result is +infinity when the store is empty or
         * the newest entry belongs to another action.
         */
        double start(Object action) {
            double start = Double.POSITIVE_INFINITY;
            for (Map.Entry<Double, Motion<T>> entry : values.descendingMap().entrySet()) {
                if (entry.getValue() == null || entry.getValue().action != action) {
                    break;
                }
                start = entry.getKey();
            }
            return start;
        }

        void clear() {
            values.clear();
        }
    }

    static final class History {
        private final NavigableMap<Double, Root> values = new TreeMap<>();
        private Object level;
        private Object weapon;
        private long tick;
        private int ticksExisted;

        /**
         * Stores the root at gameTime and at gameTime+1. It clears the store and returns true on
         * any break in continuity: a level or weapon object that has changed, time running
         * backwards, a tick gap that disagrees with the ticksExisted gap by more than one, a gap
         * longer than LIFE+1, or a move of more than 8 blocks (squared 64).
         */
        boolean observe(long gameTime, int ticksExisted, Object level, Object weapon,
                        Root currentRoot, Root nextTickRoot) {
            // On a jump the current root is not kept. After the reset only gameTime+1 is stored,
            // so at() returns null for earlier times.
            boolean jumped = currentRoot.distanceSquared(nextTickRoot) > 64.0;
            boolean changed = values.isEmpty()
                    || this.level != level
                    || this.weapon != weapon
                    || gameTime < tick
                    || Math.abs(gameTime - tick - (ticksExisted - this.ticksExisted)) > 1L
                    || gameTime - tick > LIFE + 1.0
                    || jumped;

            // The root stored last call as the next-tick value is checked against this call's
            // current root. A gap over 8 blocks also forces a reset.
            Root old = values.get((double) gameTime);
            if (old != null && old.distanceSquared(currentRoot) > 64.0) {
                changed = true;
            }
            if (changed) {
                values.clear();
            }

            this.level = level;
            this.weapon = weapon;
            this.tick = gameTime;
            this.ticksExisted = ticksExisted;
            if (!jumped) {
                values.put((double) gameTime, currentRoot);
            }
            values.put(gameTime + 1.0, nextTickRoot);
            // Removes keys below gameTime-LIFE-1.
            values.headMap(gameTime - LIFE - 1.0, false).clear();
            return changed;
        }

        double start() {
            // Intended as the earliest bound for times(). +infinity makes times() return an empty
            // list.
            return values.isEmpty() ? Double.POSITIVE_INFINITY : values.firstKey();
        }

        /**
         * Interpolates linearly between the stored keys around the timestamp. It returns null
         * outside the stored range.
         */
        Root at(double timestamp) {
            Map.Entry<Double, Root> left = values.floorEntry(timestamp);
            Map.Entry<Double, Root> right = values.ceilingEntry(timestamp);
            if (left == null || right == null) {
                return null;
            }
            if (left.getKey().equals(right.getKey())) {
                return left.getValue();
            }
            double p = (timestamp - left.getKey()) / (right.getKey() - left.getKey());
            return left.getValue().lerp(right.getValue(), p);
        }

        int size() {
            return values.size();
        }
    }
}

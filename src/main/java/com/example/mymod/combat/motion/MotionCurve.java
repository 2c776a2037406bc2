package com.example.mymod.combat.motion;

import java.util.List;

/**
 * Authored forward-travel curve (distance per tick). Steps may only advance
 * while the target remains beyond their standoff distance.
 */
public record MotionCurve(List<Key> keys, List<Step> steps) {
    public static MotionCurve still() { return new MotionCurve(List.of(new Key(0, 0.0)), List.of()); }

    public MotionCurve(List<Key> keys, List<Step> steps) {
        // The lists are copied first and the copies are validated, so later changes to the
        // caller's lists cannot break the ordering checked below.
        keys = List.copyOf(keys); steps = List.copyOf(steps);
        int lastTick = -1; double lastDistance = -1.0;
        for (Key k : keys) {
            // Ticks must strictly increase from 0, and distances must be finite and never
            // decrease. This keeps every interpolation span non-zero and travel forward-only.
            if (k.tick <= lastTick || !Double.isFinite(k.distance) || k.distance < lastDistance)
                throw new IllegalArgumentException("non-monotone curve");
            lastTick = k.tick; lastDistance = k.distance;
        }
        this.keys = keys;
        this.steps = steps;
    }

    public record Key(int tick, double distance) {}
    /** Scales authored travel toward standOff, clamped between minScale and maxScale. */
    public record Step(int from, int to, double standOff, double minScale, double maxScale, double maxPerTick) {
        public Step {
            if (from < 0 || to <= from || standOff < 0 || minScale < 0 || maxScale < minScale || maxPerTick <= 0)
                throw new IllegalArgumentException("step");
        }
    }
    /**
     * Interpolates linearly between keys, holding the first distance before the first key and the
     * last distance after the last. Example with THRUST's keys: at(7.5) = 0.10 + 0.25 * 0.5 =
     * 0.225.
     */
    public double at(double tick) {
        Key previous = keys.get(0);
        if (tick <= previous.tick) return previous.distance;
        for (int i = 1; i < keys.size(); i++) {
            Key next = keys.get(i);
            if (tick <= next.tick) {
                double t = (tick - previous.tick) / (next.tick - previous.tick);
                return previous.distance + (next.distance - previous.distance) * t;
            }
            previous = next;
        }
        return previous.distance;
    }

    /**
     * Stateful cursor owned by one move attempt. A collision cancels all
     * further authored forward travel for the current step; the next step
     * starts moving again.
     */
    public static final class Cursor {
        private Step active; private double scale; private double walked; private boolean stopped;
        public double walked() { return walked; }

        public double request(MotionCurve curve, int tick, double distance) {
            Step current = null;
            // Steps are half-open [from, to), and the first listed match wins.
            for (Step step : curve.steps()) if (tick >= step.from && tick < step.to) { current = step; break; }
            if (current == null) return 0.0;
            // Scale is fixed once per step, from the distance at step entry, and entering a new
            // step clears stopped.
            if (current != active) {
                active = current; stopped = false;
                double authored = curve.at(current.to) - curve.at(current.from);
                // Example for THRUST's step (authored 0.90, standOff 1.80): distance 3.0 gives 1.2
                // / 0.9 = 1.33, clamped to 1.0; distance 2.0 gives 0.22, raised to 0.25.
                scale = authored <= 0 ? 0.0 : Math.max(current.minScale,
                        Math.min(current.maxScale, Math.max(0.0, distance - current.standOff) / authored));
            }
            if (stopped) return 0.0;
            double residual = Math.max(0.0, distance - current.standOff);
            // Never asks to move past the standoff or above maxPerTick.
            return Math.min(current.maxPerTick, Math.min(residual, (curve.at(tick + 1) - curve.at(tick)) * scale));
        }

        /** Records the authored request and the motion that actually occurred. */
        public void applied(double requested, double actual) {
            walked += Math.max(0.0, actual);
            // Any shortfall beyond the 0.0001 tolerance stops the rest of this step.
            if (actual + 0.0001 < requested) stopped = true;
        }
    }
}

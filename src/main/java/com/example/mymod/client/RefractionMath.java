/*
 * Pure math for expanding refraction rings. progress, radius and pixels turn a ring's age into a
 * 0..1 progress, an eased-out radius and a fading pixel strength. wave shapes the ring profile by
 * distance, and pixelOffset turns a UV direction into an aspect-corrected offset. Events keeps up
 * to MAX_EVENTS rings, dropping the oldest when full and pruning expired ones against a
 * caller-supplied clock.
 */
package com.example.mymod.client;

import java.util.ArrayList;
import java.util.List;

public final class RefractionMath {
    public static final int MAX_EVENTS = 4;
    public static final double DEFAULT_PIXELS = 4.0D, SHARPNESS = 1.5D;

    private RefractionMath() {}
    public static double progress(double age, int duration) { 
        // Clamped, so negative ages give 0 and ages past duration give 1.
        return Math.max(0.0, Math.min(1.0, age / duration));
    }

    public static double radius(double maxRadius, double age, int duration) {
        double p = 1.0 - progress(age, duration);
        // Ease-out cubic: at progress 0.5, p = 0.5 and the radius is maxRadius * (1 - 0.125), i.e.
        // 0.875 of its maximum, so most growth happens early.
        return maxRadius * (1.0 - p * p * p);
    }

    public static double pixels(double amount, double ageTicks, int duration) {
        if (ageTicks < 0.0) return 0.0;
        double p = 1.0 - progress(ageTicks, duration);
        // amount is capped at SHARPNESS, so the offset peaks at 4 * 1.5 = 6 pixels at age 0. It
        // falls off quadratically, to a quarter of its start at half duration.
        return DEFAULT_PIXELS * Math.max(0.0, Math.min(SHARPNESS, amount)) * p * p;
    }

    public static double width(double maxRadius) { return Math.max(0.16, maxRadius * 0.07); }

    public static double wave(double distance, double radius, double width, double halfWaves) {
        double x = (distance - radius) / Math.max(width, 0.001);
        // x is the distance from the ring in widths. Beyond 3 widths the Gaussian factor is at
        // most exp(-9), so 0 is returned. Larger halfWaves stretch the cosine, giving fewer
        // oscillations across the band.
        return Math.abs(x) > 3.0 ? 0.0 : Math.cos(x * Math.PI / Math.max(halfWaves, 0.001)) * Math.exp(-x * x);
    }

    public record Offset(double u, double v) {}
    public static Offset pixelOffset(double du, double dv, double pixels, int width, int height) {
        if (width < 1 || height < 1) return new Offset(0, 0);
        // du is scaled by width/height so the direction is normalised in square pixels. Dividing
        // back per axis then makes the offset exactly pixels long on screen.
        double x = du * width / height, y = dv;
        double length = Math.hypot(x, y);
        return length < 1.0e-12 ? new Offset(0, 0)
                : new Offset(x / length * pixels / width, y / length * pixels / height);
    }
    public record Ring(double x, double y, double z, double maximum, int life, double strength, double start) {
        public boolean expired(double clock) { 
            // A clock earlier than start also counts as expired, so a ring is dropped if the clock
            // moves backwards.
            return clock < start || clock - start >= life; 
        }
    }
    public static final class Events {
        private final List<Ring> rings = new ArrayList<>(MAX_EVENTS);
        public boolean add(double x, double y, double z, double radius, int duration,
                double amount, double clock) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(radius) || !Double.isFinite(amount)
                    || !Double.isFinite(clock) || radius <= 0.0 || duration <= 0 || amount <= 0.0) return false;
            expire(clock);
            // Rings stay in insertion order, so index 0 is the oldest and is the one replaced when
            // all slots are still live after expiry.
            if (rings.size() == MAX_EVENTS) rings.remove(0);
            rings.add(new Ring(x, y, z, radius, duration, Math.min(SHARPNESS, amount), clock));
            return true;
        }
        public void expire(double clock) { rings.removeIf(ring -> ring.expired(clock)); }
        /**
         * Returns an unmodifiable copy, so callers may iterate while add or expire changes the
         * list.
         */
        public List<Ring> rings() { return List.copyOf(rings); }
        public boolean empty() { return rings.isEmpty(); }
        public void clear() { rings.clear(); }
    }
}

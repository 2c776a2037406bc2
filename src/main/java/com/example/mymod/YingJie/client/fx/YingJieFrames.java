/*
 * Immutable per-frame snapshots handed to the YingJie renderers, one record per kind of effect,
 * each carrying positions, ages, seeds and flags for a single draw. Apart from a few progress
 * fractions they hold no logic. Each progress fraction divides an age by a duration or life
 * floored at one tick, so a zero or negative duration never divides by zero, and the result is
 * kept within 0..1. Strike kinds are an enum whose order is fixed by a packet type elsewhere.
 */
package com.example.mymod.YingJie.client.fx;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The frames the YingJie renderers build for a {@link YingJieFamily}: what one effect looks like at
 * the moment it is drawn. Ages and times are in ticks, fractional with the partial tick.
 */
public final class YingJieFrames {

    /**
     * No instances; the class only groups the frame records under one name.
     */
    private YingJieFrames() {
    }

    /**
     * A flying star: head position and direction, age, whether it is guided, the trail of past
     * positions ending at the head, a seed, and how far it has faded after its entity is gone.
     */
    public record Luo(Vec3 position, Vec3 direction, float age, boolean guided, List<Vec3> trail, long seed,
                      float fade) {
    }

    /** A star's impact: where, the direction it came from, its age and a seed. */
    public record LuoImpact(Vec3 position, Vec3 direction, float age, long seed) {
    }

    /**
     * The ice formation: centre, layer count, age, planned duration, a seed, and the camera's
     * distance from the centre.
     */
    public record BingJie(Vec3 center, int layers, float age, float duration, long seed, double distance) {
        /** Ticks the formation takes to fade after its duration. */
        private static final float CLOSE_TICKS = 16f;

        /** How far through its duration, 0..1. */
        public float progress() {
            // The duration is floored at one tick: with duration 0 and age 0.5 this reads 0.5
            // rather than an infinite or NaN value.
            return YingJieBrush.clamp01(age / Math.max(1f, duration));
        }

        /** How far through the fade after the duration, 0 before it and 1 once faded. */
        public float closing() {
            // Negative until the duration ends, so it reads 0 until then; with duration 40 and age
            // 48 it is (48 - 40) / 16 = 0.5, and it reaches 1 at age 56.
            return YingJieBrush.clamp01((age - duration) / CLOSE_TICKS);
        }
    }

    /**
     * One combo step: the step number, origin, horizontal forward, reach, age, duration and seed.
     */
    public record Combo(int step, Vec3 origin, Vec3 forward, float reach, float age, float duration, long seed) {
        /** How far through the step, 0..1. */
        public float progress() {
            // Same floored division as the ice formation; a step of duration 10 at age 15 reads 1.
            return YingJieBrush.clamp01(age / Math.max(1f, duration));
        }
    }

    /** A blocked blow: the blocker's feet, the forward direction, age and a seed. */
    public record Gefa(Vec3 feet, Vec3 forward, float age, long seed) {
    }

    /** The flowers: the owner's feet, the mask of flowers held, whether all three crown, and time. */
    public record Flowers(Vec3 feet, int mask, boolean crowned, float time) {
    }

    /**
     * A qi spear: position and direction, age, whether it is planted, its qi colour id (-1 none) and
     * a seed.
     */
    public record Spear(Vec3 position, Vec3 direction, float age, boolean embedded, int qiColor, long seed) {
    }

    /**
     * The five-qi domain: the planted spear positions with their qi colours, their centroid and
     * horizontal radius, the owner's position, time and a seed.
     */
    public record QiDomain(List<Vec3> nodes, List<Integer> colors, Vec3 centroid, double radius, Vec3 owner,
                           float time, long seed) {
    }

    /** Kinds of strike, in the order of YingJieAscensionVisualPacket.Type (mapped by ordinal). */
    public enum StrikeType {
        /**
         * Received strikes are mapped to these by ordinal, so reordering or inserting constants
         * changes which effect an incoming type draws; only appending keeps the earlier ordinals.
         */
        DIRECT,
        CLOUD_RAIN,
        TRIBULATION,
        RETURN_TO_TRUTH,
        DOMAIN_FORMED,
        SPEAR_IMPACT,
        TRAVERSE_DASH,
        SPEAR_UPROOT
    }

    /** A strike from start to end: its kind, colour, seed, age and life. */
    public record Strike(StrikeType type, Vec3 start, Vec3 end, int color, long seed, float age, float life) {
        /** How far through its life, 0..1. */
        public float progress() {
            // Clamps inline instead of through the brush helper, with the same one-tick floor on
            // life; with life 0 and age 3 it reads 1.
            return Math.min(1f, Math.max(0f, age / Math.max(1f, life)));
        }
    }

    /**
     * The qi HUD: its centre x and top y, the flower mask, whether the flowers crown, whether the
     * five-qi domain stands, the mask of qi collected, and time.
     */
    public record QiHud(float centerX, float top, int flowerMask, boolean crowned, boolean fiveQi, int qiMask,
                        float time) {
    }

    /** The daluo HUD: its centre x and top y, the daluo phase, time and the phase's age. */
    public record DaluoHud(float centerX, float top, int phase, float time, float phaseAge) {
    }

    /** The cloud: the rider's feet, body yaw, time and a seed. */
    public record Qingyun(Vec3 feet, float yaw, float time, long seed) {
    }

    /**
     * The traversal: the traveller's centre and heading, the trail behind, the mask of qi collected,
     * time and the phase's age.
     */
    public record Traverse(Vec3 center, Vec3 forward, List<Vec3> trail, int collectedMask, float time,
                           float phaseAge) {
    }

    /**
     * The ascended form: feet, time, the phase's age, the phase, a seed, whether it is the local
     * player seen in first person, and how far it has waned into its descent.
     */
    public record Daluo(Vec3 feet, float time, float phaseAge, int phase, long seed, boolean self, float wane) {
    }
}

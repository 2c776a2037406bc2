/*
 * Holds fixed poses and keyframe tracks for animating humanoid soldiers, along with the functions
 * that pick and sample them. Guard and charge poses are chosen per kit. Attack tracks are built by
 * track(), begin at the kit's guard at time 0, and are fetched by kit and index through cut().
 * sample() interpolates any track into a caller-supplied array, and cutWeight() gives its blend
 * weight. For death, fall() picks a direction, down() samples the matching death track and tip()
 * gives the body's tipping progress. Getters return the shared static arrays themselves, so
 * writing into one changes it for every later caller.
 */
package com.example.mymod.kingarmor.boss.client;

/**
 * Animation data for the player soldiers, as poses on the shared HumanoidModel
 * skeleton. A pose is
 * {@code {torsoPitch, torsoYaw, torsoRoll, rightArmX/Y/Z, leftArmX/Y/Z,
 * headPitch, headYaw, rightLegX, leftLegX, bodyDrop}}.
 */
public final class SoldierPoses {

    /**
     * Slot indices into a pose array, in the same order as the parameters of p().
     */
    public static final int TP = 0, TY = 1, TR = 2;
    public static final int RX = 3, RY = 4, RZ = 5;
    public static final int LX = 6, LY = 7, LZ = 8;
    public static final int HP = 9, HY = 10, RL = 11, LL = 12, DROP = 13;
    /**
     * Length of every pose. sample() writes this many entries, so its out array needs at least 14
     * slots.
     */
    public static final int N = 14;

    /**
     * NONE has no case of its own in guard(), charge() or cut(), so it gets the sword data. STAFF
     * does the same in cut().
     */
    public enum Kit { SWORD, AXE, SHIELD, RIDER, STAFF, NONE }
    public enum Fall { BACK, FORWARD, SIDE }

    private SoldierPoses() {}

    /**
     * Packs fourteen doubles into a float pose in slot order, so the tables below can be written
     * without F suffixes.
     */
    private static float[] p(double tp, double ty, double tr,
                             double rx, double ry, double rz, double lx, double ly, double lz,
                             double hp, double hy, double rl, double ll, double drop) {
        return new float[]{(float) tp, (float) ty, (float) tr,
                (float) rx, (float) ry, (float) rz, (float) lx, (float) ly, (float) lz,
                (float) hp, (float) hy, (float) rl, (float) ll, (float) drop};
    }

    // ---- guards (held between attacks) ------------------------------------

    private static final float[] GUARD_SWORD = p(0.06, 0.24, 0.0,
            -1.05, -0.15, 0.12, -0.55, 0.25, -0.12, 0.0, 0.0, 0.20, -0.24, 0.0);
    private static final float[] GUARD_AXE = p(0.17, 0.16, 0.0,
            -1.65, -0.10, 0.25, -0.75, 0.35, -0.20, 0.05, 0.0, 0.16, -0.20, 0.0);
    private static final float[] GUARD_SHIELD = p(0.13, -0.28, 0.0,
            -0.50, 0.0, 0.20, -1.15, 0.55, 0.0, 0.04, 0.0, 0.26, -0.32, 1.0);
    private static final float[] GUARD_RIDER = p(0.10, 0.10, 0.0,
            -1.90, -0.20, 0.50, -0.70, 0.30, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final float[] GUARD_STAFF = p(0.03, 0.0, 0.0,
            -1.25, 0.10, 0.05, -0.95, 0.75, 0.0, -0.04, 0.0, 0.0, 0.0, 0.0);

    // ---- charge poses (held while running in) -----------------------------

    private static final float[] CHARGE_SWORD = p(0.30, 0.30, 0.0,
            -2.00, -0.20, 0.35, -0.60, 0.30, -0.25, -0.10, 0.0, 0.0, 0.0, 0.0);
    private static final float[] CHARGE_AXE = p(0.34, 0.15, 0.0,
            -2.60, -0.10, 0.25, -2.20, 0.20, -0.25, -0.12, 0.0, 0.0, 0.0, 0.0);
    private static final float[] CHARGE_SHIELD = p(0.20, -0.30, 0.0,
            -0.50, 0.0, 0.25, -1.25, 0.60, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final float[] CHARGE_RIDER = p(0.28, 0.0, 0.0,
            -0.45, -0.10, 0.15, -0.80, 0.30, 0.0, -0.12, 0.0, 0.0, 0.0, 0.0);

    /** Time of the second keyframe shared by every cut. */
    private static final float C = 3.5F;

    /**
     * SWORD and NONE both reach the default branch and share the sword guard.
     */
    public static float[] guard(Kit kit) {
        return switch (kit) {
            case AXE -> GUARD_AXE;
            case SHIELD -> GUARD_SHIELD;
            case RIDER -> GUARD_RIDER;
            case STAFF -> GUARD_STAFF;
            default -> GUARD_SWORD;
        };
    }

    /** The staff kit has no charge pose of its own and keeps its guard. */
    public static float[] charge(Kit kit) {
        return switch (kit) {
            case AXE -> CHARGE_AXE;
            case SHIELD -> CHARGE_SHIELD;
            case RIDER -> CHARGE_RIDER;
            case STAFF -> GUARD_STAFF;
            default -> CHARGE_SWORD;
        };
    }

    /** Smoothstep ramp of the run blend, rising between 0.2 and 0.5. */
    public static float run(float cycle) {
        // Maps cycle 0.2 to 0 and 0.5 to 1. For example, cycle 0.35 gives engage 0.5, which
        // smooth() turns into 0.5.
        float engage = (cycle - 0.20F) / 0.30F;
        return smooth(engage);
    }

    // ---- clip sampling ----------------------------------------------------

    public record Track(float[] times, float[][] poses) {
        /**
         * Duration is the time of the last keyframe, which relies on times being in ascending
         * order.
         */
        public float length() { return times[times.length - 1]; }
    }

    /**
     * The varargs alternate time and pose. The guard becomes keyframe 0 at time 0, the array's
     * default value. For example, CUT_DOWN passes five pairs, giving six keyframes at times {0,
     * 1.6, 3.5, 4.6, 7.5, 12}. Integer division drops an unpaired trailing argument.
     */
    private static Track track(float[] guard, Object... rest) {
        int count = rest.length / 2;
        float[] times = new float[count + 1];
        float[][] poses = new float[count + 1][];
        poses[0] = guard;
        for (int i = 0; i < count; i++) {
            // Going through Number accepts both int literals such as 12 and double literals.
            times[i + 1] = ((Number) rest[i * 2]).floatValue();
            // a null pose in a keyframe means "the guard"
            poses[i + 1] = rest[i * 2 + 1] == null ? guard : (float[]) rest[i * 2 + 1];
        }
        return new Track(times, poses);
    }

    /**
     * The final null keyframe returns to the sword guard at tick 12, so the clip both starts and
     * ends in the pose held between attacks.
     */
    private static final Track CUT_DOWN = track(GUARD_SWORD,
            1.6, p(-0.08, 0.44, -0.05, -2.40, -0.25, 0.40, -0.90, 0.50, -0.10, -0.05, 0, 0.28, -0.26, 0),
            C,   p(0.24, -0.30, 0.08, -0.50, 0.30, -0.20, -0.20, 0.00, -0.35, 0.08, 0, -0.35, 0.30, 0),
            4.6, p(0.30, -0.40, 0.09, -0.20, 0.40, -0.35, 0.10, 0.00, -0.40, 0.10, 0, -0.40, 0.32, 0),
            7.5, p(0.30, -0.50, 0.10, 0.15, 0.45, -0.45, 0.30, 0.00, -0.45, 0.10, 0, -0.38, 0.30, 0),
            12,  null);

    private static final Track CUT_RISE = track(GUARD_SWORD,
            1.6, p(0.22, -0.45, 0.00, 0.10, 0.30, -0.55, -0.30, 0.00, -0.30, 0.10, 0, -0.10, 0.10, 0),
            C,   p(0.08, 0.12, -0.04, -0.70, 0.00, 0.10, -0.50, 0.20, -0.30, 0.00, 0, 0.10, -0.20, 0),
            4.6, p(-0.02, 0.30, -0.06, -1.30, -0.20, 0.40, -0.60, 0.25, -0.25, -0.04, 0, 0.20, -0.24, 0),
            7.5, p(-0.06, 0.42, -0.06, -1.90, -0.30, 0.60, -0.70, 0.30, -0.20, -0.05, 0, 0.25, -0.25, 0),
            12,  null);

    private static final Track THRUST = track(GUARD_SWORD,
            1.8, p(-0.02, 0.50, 0.00, 0.55, 0.00, 0.25, -1.20, 0.40, -0.10, 0.00, 0, 0.35, -0.30, 0),
            C,   p(0.34, -0.42, 0.00, -0.30, 0.10, 0.00, 0.40, 0.00, -0.30, 0.10, 0, 0.46, -0.52, 0),
            5.0, p(0.36, -0.46, 0.00, -0.34, 0.12, 0.00, 0.45, 0.00, -0.32, 0.10, 0, 0.48, -0.54, 0),
            8,   p(0.15, -0.20, 0.00, -0.60, 0.05, 0.05, -0.20, 0.10, -0.20, 0.04, 0, 0.30, -0.34, 0),
            12,  null);

    /**
     * Axe clips run to 14 rather than 12, which lengthens both the clip and its cutWeight()
     * fade-out window.
     */
    private static final Track CHOP = track(GUARD_AXE,
            1.6, p(-0.22, 0.25, 0.00, -2.95, -0.10, 0.20, -2.60, 0.20, -0.20, -0.20, 0, 0.20, -0.20, 0),
            C,   p(0.45, -0.10, 0.00, -0.45, 0.15, 0.00, -0.50, -0.10, 0.00, 0.15, 0, -0.30, 0.25, 0),
            5.0, p(0.60, -0.14, 0.00, -0.10, 0.20, 0.00, -0.30, -0.10, 0.00, 0.25, 0, -0.35, 0.30, 0),
            9,   p(0.50, -0.05, 0.05, -0.25, 0.15, 0.00, -0.30, 0.00, -0.10, 0.20, 0, -0.30, 0.28, 0),
            14,  null);

    private static final Track HAYMAKER = track(GUARD_AXE,
            1.6, p(0.00, 0.55, -0.06, -1.40, -0.90, 0.50, -0.60, 0.40, -0.30, 0.00, 0, 0.25, -0.20, 0),
            C,   p(0.20, -0.35, 0.08, -0.50, 0.50, 0.00, -0.10, 0.00, -0.40, 0.05, 0, -0.20, 0.25, 0),
            5.0, p(0.24, -0.60, 0.15, -0.30, 1.00, -0.10, 0.30, 0.00, -0.60, 0.08, 0, -0.30, 0.32, 0),
            9,   p(0.30, -0.40, 0.10, -0.40, 0.60, 0.00, 0.10, 0.00, -0.40, 0.12, 0, -0.20, 0.28, 0),
            14,  null);

    private static final Track SHIELD_THRUST = track(GUARD_SHIELD,
            1.8, p(0.10, 0.15, 0.00, 0.50, 0.00, 0.30, -1.15, 0.20, 0.00, 0.04, 0, 0.30, -0.32, 1),
            C,   p(0.26, -0.50, 0.00, -0.35, 0.20, 0.00, -1.05, 0.90, 0.00, 0.08, 0, 0.40, -0.46, 1),
            5.0, p(0.28, -0.54, 0.00, -0.38, 0.22, 0.00, -1.05, 0.92, 0.00, 0.08, 0, 0.42, -0.48, 1),
            8,   p(0.18, -0.38, 0.00, -0.45, 0.10, 0.10, -1.12, 0.65, 0.00, 0.05, 0, 0.30, -0.36, 1),
            12,  null);

    private static final Track SHIELD_BASH = track(GUARD_SHIELD,
            1.6, p(0.00, 0.20, 0.00, -2.30, -0.20, 0.40, -1.20, 0.30, 0.00, 0.00, 0, 0.30, -0.30, 1),
            C,   p(0.30, -0.30, 0.00, -0.50, 0.30, 0.00, -1.50, 0.25, -0.10, 0.08, 0, -0.20, 0.30, 1),
            4.7, p(0.34, -0.36, 0.00, -0.15, 0.40, 0.00, -1.45, 0.30, -0.10, 0.10, 0, -0.25, 0.32, 1),
            8,   p(0.20, -0.30, 0.00, -0.40, 0.20, 0.10, -1.25, 0.50, 0.00, 0.06, 0, 0.10, -0.10, 1),
            12,  null);

    private static final Track RIDE_BY = track(GUARD_RIDER,
            1.6, p(-0.05, 0.30, -0.12, -2.70, -0.30, 0.50, -0.70, 0.30, 0.00, 0, 0, 0, 0, 0),
            C,   p(0.30, -0.20, 0.22, -0.30, -0.40, 0.35, -0.60, 0.30, 0.00, 0.10, 0, 0, 0, 0),
            5.5, p(0.34, -0.30, 0.26, 0.30, -0.30, 0.30, -0.60, 0.30, 0.00, 0.12, 0, 0, 0, 0),
            8,   p(0.20, -0.10, 0.12, -0.80, -0.25, 0.40, -0.65, 0.30, 0.00, 0.05, 0, 0, 0, 0),
            12,  null);

    private static final Track[] SWORD = {CUT_DOWN, CUT_RISE, THRUST};
    /**
     * CHOP is listed twice, so cycling through indices 0, 1, 2 plays it two times out of three.
     */
    private static final Track[] AXE = {CHOP, HAYMAKER, CHOP};
    private static final Track[] SHIELD = {SHIELD_THRUST, SHIELD_BASH};
    private static final Track[] RIDER = {RIDE_BY};

    public static Track cut(Kit kit, int index) {
        Track[] kitCuts = kit == Kit.RIDER ? RIDER
                : kit == Kit.SHIELD ? SHIELD
                : kit == Kit.AXE ? AXE : SWORD;
        // floorMod keeps negative indices in range. For example, sword index -1 gives 2, which is
        // THRUST.
        return kitCuts[Math.floorMod(index, kitCuts.length)];
    }

    /** Sample a track at time t, clamped to its range, with Catmull-Rom
     *  interpolation between keyframes. */
    public static float[] sample(Track clip, float t, float[] out) {
        // Finds the segment containing t, takes the neighbouring keyframes on each side, and
        // blends each slot with a cubic Hermite curve.
        float[] times = clip.times;
        float[][] poses = clip.poses;
        int last = times.length - 1;
        // Times before the first keyframe hold the first pose, and times after the last hold the
        // last pose.
        float clamped = Math.max(times[0], Math.min(times[last], t));
        int segment = 0;
        while (segment < last - 1 && clamped > times[segment + 1]) segment++;
        // At the track ends the outer neighbours clamp to the segment's own endpoints instead of
        // indexing out of range.
        float[] before = poses[Math.max(0, segment - 1)];
        float[] a = poses[segment];
        float[] b = poses[segment + 1];
        float[] after = poses[Math.min(last, segment + 2)];
        float timeBefore = times[Math.max(0, segment - 1)];
        float timeA = times[segment];
        float timeB = times[segment + 1];
        float timeAfter = times[Math.min(last, segment + 2)];
        float span = timeB - timeA;
        // A zero-length span from repeated times yields u = 1, which evaluates to pose b.
        // Continuing the example, u = (2 - 1.6) / 1.9 ≈ 0.21.
        float u = span <= 0 ? 1.0F : (clamped - timeA) / span;
        float u2 = u * u;
        float u3 = u2 * u;
        for (int i = 0; i < N; i++) {
            // Each tangent is the slope across the neighbours, rescaled from ticks to the 0..1
            // parameter by span. In segment 0, before equals a and timeBefore equals timeA, so m0
            // reduces to b - a. The 1.0E-4 floor prevents division by zero.
            float m0 = (b[i] - before[i]) / Math.max(1.0E-4F, timeB - timeBefore) * span;
            float m1 = (after[i] - a[i]) / Math.max(1.0E-4F, timeAfter - timeA) * span;
            // Hermite basis: u = 0 yields exactly a and u = 1 yields exactly b, so the curve
            // passes through every keyframe.
            out[i] = (2 * u3 - 3 * u2 + 1) * a[i] + (u3 - 2 * u2 + u) * m0
                    + (-2 * u3 + 3 * u2) * b[i] + (u3 - u2) * m1;
        }
        return out;
    }

    /** Blend weight of a cut at the given age: eases in over the first tick
     *  and out over the last three, zero outside the clip. */
    public static float cutWeight(Track clip, float age) {
        // Ages at or beyond either end of the clip give no weight.
        if (age <= 0 || age >= clip.length()) return 0.0F;
        float in = smooth(Math.min(1.0F, age / 1.0F));
        // For example, a 12-tick clip at age 11 has in = 1 and out = smooth(1/3) ≈ 0.26, so the
        // weight is 0.26.
        float out = smooth(Math.min(1.0F, (clip.length() - age) / 3.0F));
        return Math.min(in, out);
    }

    // ---- death ------------------------------------------------------------

    /** Choose which way to fall from the blow's direction in the entity's
     *  own frame: sideways when the blow is mostly lateral, forward when
     *  localZ is negative, otherwise forward three times in ten by seed and
     *  back the rest. */
    public static Fall fall(double localZ, double localX, int deathSeed) {
        // Lateral wins only when it exceeds 1.2 times the forward component. For example, localX =
        // 1.3 with localZ = 1 gives SIDE.
        if (Math.abs(localX) > Math.abs(localZ) * 1.2) return Fall.SIDE;
        if (localZ < 0) return Fall.FORWARD;
        // floorMod keeps negative seeds within 0..9. Remainders 0, 1 and 2 fall forward.
        int shuffle = Math.floorMod(deathSeed, 10);
        return shuffle < 3 ? Fall.FORWARD : Fall.BACK;
    }

    /**
     * Death tracks are built directly rather than through track(), so they share a fixed starting
     * pose instead of a kit guard.
     */
    private static final Track DOWN_BACK = new Track(
            new float[]{0, 2.5F, 10, 13, 18},
            new float[][]{
                    p(0, 0, 0, -0.3, 0.0, 0.1, -0.2, 0.0, -0.1, 0.0, 0, 0.00, 0.00, 0.0),
                    p(-0.4, 0, 0, -1.2, -0.3, 0.9, -1.0, 0.3, -0.9, -0.35, 0, -0.25, 0.10, 0.0),
                    p(-0.15, 0, 0, -2.7, -0.20, 0.70, -2.3, 0.20, -1.0, -0.20, 0, -0.45, 0.15, 0.0),
                    p(0, 0, 0, -2.9, 0.0, 1.1, -2.0, 0.0, -1.35, 0.18, 0, -0.20, 0.35, 0.0),
                    p(0, 0, 0, -2.75, 0.0, 1.2, -1.7, 0.0, -1.4, -0.05, 0.7, -0.12, 0.30, 0.0)});

    private static final Track DOWN_FORWARD = new Track(
            new float[]{0, 3.5F, 8, 14, 19},
            new float[][]{
                    p(0, 0, 0, -0.3, 0.0, 0.1, -0.2, 0.0, -0.1, 0.0, 0, 0.00, 0.00, 0.0),
                    p(0.25, 0, 0, 0.2, 0.0, 0.25, 0.10, 0.0, -0.2, 0.50, 0, 1.25, 1.35, 0.0),
                    p(0.42, 0, 0.05, 0.25, 0.0, 0.20, 0.15, 0.0, -0.15, 0.62, 0, 1.30, 1.38, 0.0),
                    p(0, 0, 0, -2.4, 0.0, 0.9, -0.6, 0.0, -0.7, -0.30, 0.9, 0.10, -0.05, 0.0),
                    p(0, 0, 0, -2.45, 0.0, 1.0, -0.5, 0.0, -0.8, -0.20, 0.95, 0.08, -0.04, 0.0)});

    private static final Track DOWN_SIDE = new Track(
            new float[]{0, 2.5F, 10, 13, 18},
            new float[][]{
                    p(0, 0, 0, -0.3, 0.0, 0.1, -0.2, 0.0, -0.1, 0.0, 0, 0.00, 0.00, 0.0),
                    p(0.1, 0, 0.3, -0.9, 0.0, 0.8, -0.6, 0.0, -0.3, 0.1, 0, -0.2, 0.25, 0.0),
                    p(0.28, 0, 0.12, -0.8, 0.0, 0.3, -1.4, 0.0, -0.5, 0.25, 0, -0.50, 0.60, 0.0),
                    p(0.30, 0, 0.00, -0.7, 0.0, 0.25, -1.6, 0.0, -0.35, 0.30, 0, -0.55, 0.65, 0.0),
                    p(0.26, 0, 0.00, -0.6, 0.0, 0.2, -1.5, 0, -0.3, 0.20, 0.30, -0.45, 0.60, 0.0)});

    /**
     * This is later than the last keyframe of every death track (18 and 19), so sampling at it
     * returns the final pose.
     */
    public static final float STILL = 20;

    /**
     * Any fall that is neither BACK nor FORWARD uses the side track.
     */
    public static float[] down(Fall fall, float t, float[] out) {
        return sample(fall == Fall.BACK ? DOWN_BACK : fall == Fall.FORWARD ? DOWN_FORWARD : DOWN_SIDE, t, out);
    }

    /** Tip progress (0..1) of the falling body: eased in between tipStart and
     *  tipLand, then a small settling dip over the next three ticks. */
    public static float tip(Fall fall, float t) {
        // A forward fall starts tipping later and lands later, 7 to 13.5, than the other
        // directions, 2 to 12.
        float tipStart = fall == Fall.FORWARD ? 7.0F : 2.0F;
        float tipLand = fall == Fall.FORWARD ? 13.5F : 12.0F;
        if (t <= tipStart) return 0.0F;
        // An exponent of 2.2 makes the tip start slowly and speed up. For example, a back fall at
        // t = 7 gives 0.5^2.2 ≈ 0.22.
        if (t < tipLand) return (float) Math.pow((t - tipStart) / (tipLand - tipStart), 2.2);
        float rest = t - tipLand;
        // The dip bottoms out at 0.93 when rest = 1.5 and returns to exactly 1 from rest = 3
        // onward.
        return rest >= 3 ? 1.0F : 1.0F - 0.07F * (float) Math.sin(Math.PI * rest / 3.0);
    }

    /**
     * Clamps the input to 0..1 and then applies 3v² - 2v³, giving zero slope at both ends. For
     * example, 0.5 maps to 0.5.
     */
    static float smooth(float value) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        return value * value * (3.0F - 2.0F * value);
    }
}

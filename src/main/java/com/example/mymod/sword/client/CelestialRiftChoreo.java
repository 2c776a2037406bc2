/*
 * Builds sword-holding poses as functions of animation age for a combo, an iai draw-and-sheathe
 * and an idle stance, each with a third-person (TP) and a first-person (FP) variant. run samples a
 * keyframe table as a spline that starts from a pose the caller supplies. combo, iai and stance
 * add holds after the table ends and blend back to a target pose. solve turns a pose into right-
 * and left-arm angles and swung rotates a pose about a pivot, while direction, flat and toWorld
 * turn angles and model vectors into directions. Only static constant tables are shared, and each
 * Pose modifier returns a new Pose.
 */
package com.example.mymod.sword.client;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class CelestialRiftChoreo {

    private CelestialRiftChoreo() {}

    

    /**
     * Immutable sword pose: grip position x,y,z, blade aim as yaw/pitch in degrees, and extra
     * channels (roll, twist, off-hand weight `two`, off-hand pitch and spread) that run and solve
     * consume.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch,
                       float roll, float twist, float two,
                       float offPitch, float offSpread) {

        /**
         * Blends channel by channel with factor t; only yaw goes through lerpAngle, and every
         * other channel, pitch included, is blended straight.
         */
        Pose lerp(Pose b, float t) {
            return new Pose(
                    Mth.m_14179_(t, x, b.x),
                    Mth.m_14179_(t, y, b.y),
                    Mth.m_14179_(t, z, b.z),
                    lerpAngle(t, yaw, b.yaw),
                    Mth.m_14179_(t, pitch, b.pitch),
                    Mth.m_14179_(t, roll, b.roll),
                    Mth.m_14179_(t, twist, b.twist),
                    Mth.m_14179_(t, two, b.two),
                    Mth.m_14179_(t, offPitch, b.offPitch),
                    Mth.m_14179_(t, offSpread, b.offSpread));
        }

        Pose roll(float r)         { return new Pose(x, y, z, yaw, pitch, r, twist, two, offPitch, offSpread); }

        Pose twist(float t)        { return new Pose(x, y, z, yaw, pitch, roll, t, two, offPitch, offSpread); }

        Pose two(float t)          { return new Pose(x, y, z, yaw, pitch, roll, twist, t, offPitch, offSpread); }

        Pose off(float op, float os){ return new Pose(x, y, z, yaw, pitch, roll, twist, two, op, os); }

        /**
         * The index order is a contract: run and tangent treat index 3 as yaw and indices 0 to 4
         * as spline channels, and of() reads the same order back.
         */
        float[] values() { return new float[]{ x, y, z, yaw, pitch, roll, twist, two, offPitch, offSpread }; }

        static Pose of(float[] a) { return new Pose(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9]); }

        
        Pose shifted(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, twist, two, offPitch, offSpread);
        }

        
        public Vector3f grip() { return new Vector3f(x, y, z); }

        /**
         * swung recovers yaw and pitch from this vector with atan2(x, z) and asin(y), so the two
         * conversions are meant to round-trip.
         */
        public Vector3f blade() { return direction(yaw, pitch); }
    }

    enum Ease { SMOOTH, OUT, IN }   

    record Key(float t, Pose pose, Ease ease) {}

    

    
    /**
     * Each hit tick plus CROSS_LAG gives the time of an IN key in the combo tables: 1.2, 4.2, 7.2
     * and 11.2.
     */
    public static final int[] COMBO_HITS = { 0, 3, 6, 10 };

    /**
     * combo holds the final key pose until max(COMBO_LENGTH, last key time), which is tick 15 here
     * because the last key sits at 14.
     */
    public static final float COMBO_LENGTH = 15f;

    
    public static final float RETURN_TICKS = 5f;

    
    public static final float IAI_RETURN = 7f;

    private static Pose basePose(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 0, 0, 0, 0, 0);
    }

    public static final float TP_SCALE = 0.85f;
    public static final float FP_SCALE = 1.3f;

    public static final float FP_TIP = 23.4f;

// Aims the blade from the grip at a point on the view axis, FP_TIP away from the grip.
static Pose center(float x, float y, float z) {
    float h2 = x * x + y * y;
    // Without the fallback the square root would get a negative argument once the grip lies FP_TIP
    // or more off-axis. Example: center(4,-6,14) gives h2=52 and fwd≈22.26, so yaw≈-10.2° and
    // pitch≈14.9°.
    float fwd = FP_TIP * FP_TIP > h2 ? Mth.m_14116_(FP_TIP * FP_TIP - h2) : FP_TIP;
    return basePose(x, y, z,
            (float) Math.toDegrees(Math.atan2(-x, fwd)),
            (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + fwd * fwd))));
}
    public static final Pose TP_REST =
            basePose(6.0f, -11.5f, 3.5f, 8f, 28f).off(0f, 4f);
    public static final Pose FP_REST =
            basePose(9.0f, -10f, 12.0f, -3f, 41f).roll(90f);

    public static final Pose TP_STANCE =
            basePose(-2.5f, -10.5f, 4.5f, -158f, -22f).twist(28f).off(26f, -14f);
    public static final Pose FP_STANCE =
            basePose(-4.0f, -6f, 15.0f, -112f, -16f).roll(0f);

    public static final Pose TP_ZANSHIN = basePose(9f, -8.0f, 6.5f, 72f, -26f).roll(25f).twist(-16f).off(-8f, 22f);
    public static final Pose FP_ZANSHIN = basePose(12f, -10f, 12.0f, 42f, -20f).roll(40f);

    public static final float CROSS_LAG = 1.2f;

    private static Key k(float t, Pose p)   { return new Key(t, p, Ease.SMOOTH); }

    private static Key out(float t, Pose p) { return new Key(t, p, Ease.OUT); }

    private static Key in(float t, Pose p)  { return new Key(t, p, Ease.IN); }

    /**
     * Each hit has an IN key that eases into the cut, an OUT key that whips through it and a
     * SMOOTH key that settles; key times must rise strictly because run searches them in order.
     */
    private static final Key[] TP_COMBO = {
            k(0.4f,  Pose.of(new float[]{ 8f, 2f, 2f,     52f, 60f,  0, -22f, 0, 10f, 18f })),  
            in(CROSS_LAG,        basePose(3.0f, -3.0f, 10f, -6f, 4f).twist(4f).off(-10f, 14f)),

            out(CROSS_LAG + 1.2f, basePose(-3f, -9.0f, 6f, -72f, -38f).twist(24f).off(-20f, 20f)),   
            k(2.3f + 1.0f,        basePose(-3.5f, -10f, 5f, -86f, -42f).twist(28f).off(-20f, 20f)),

            in(3.0f + CROSS_LAG,  basePose(2.0f, -4f, 10f, 2f, 0f).off(-12f, 14f)),
            out(3.0f + CROSS_LAG + 1.2f, basePose(8f, 1f, 4f, 76f, 44f).twist(-24f).off(6f, 22f)),  
            k(5.3f + 1.0f,               basePose(9f, -3f, 3f, 96f, 6f).roll(90f).twist(-30f).off(-6f, 24f)),

            in(6.0f + CROSS_LAG,  basePose(2.0f, -3.5f, 11f, 0f, 3f).roll(90f).off(-14f, 16f)),
            out(6.0f + CROSS_LAG + 1.2f, basePose(-6f, -4f, 6f, -96f, 4f).roll(90f).twist(30f).off(-24f, 20f)),   
            k(8.4f + 1.0f,               basePose(-6f, -6f, 1f, -128f, -8f).roll(90f).twist(46f).off(-30f, 10f)),

            in(10.0f + CROSS_LAG, basePose(3.0f, -4.5f, 12f, 0f, -2f).roll(90f).twist(-4f).off(-12f, 18f)),
            out(10.0f + CROSS_LAG + 1.6f, basePose(9f, -6f, 3f, 124f, -10f).roll(90f).twist(-50f).off(10f, 28f)),    
            k(14f, basePose(8f, -7.5f, 3.5f, 112f, -16f).roll(70f).twist(-42f).off(8f, 26f)), 
    };

    /**
     * Same timing as TP_COMBO, so comboFinished can use one table's end time; center() aims each
     * IN key at the point FP_TIP ahead on the view axis.
     */
    private static final Key[] FP_COMBO = {
            k(0.4f,  basePose(12f, -2f, 8f, 40f, 55f).roll(90f)),
            in(CROSS_LAG,        center(4.0f, -6f, 14f).roll(90f)),
            out(CROSS_LAG + 1.2f, basePose(-7f, -13f, 11f, -55f, -35f).roll(90f)),
            k(2.3f + 1.0f,        basePose(-8f, -13f, 10f, -60f, -40f).roll(90f)),
            in(3.0f + CROSS_LAG,  center(2.0f, -8f, 14f).roll(90f)),
            out(3.0f + CROSS_LAG + 1.2f, basePose(12f, -3f, 9f, 55f, 45f).roll(90f)),
            k(5.3f + 1.0f,               basePose(14f, -8f, 8f, 70f, 0f).roll(0f)),
            in(6.0f + CROSS_LAG,  center(2.0f, -6f, 15f).roll(0f)),
            out(6.0f + CROSS_LAG + 1.2f, basePose(-12f, -8f, 9f, -70f, -4f).roll(0f)),
            k(8.4f + 1.0f,               basePose(-12f, -9f, 6f, -85f, -6f).roll(0f)),
            in(10.0f + CROSS_LAG, center(2.0f, -7f, 15f).roll(0f)),
            out(10.0f + CROSS_LAG + 1.6f, basePose(14f, -9f, 8f, 88f, -8f).roll(0f)),
            k(14f, basePose(13f, -10f, 10f, 70f, -16f).roll(20f)),
    };

    /**
     * Ends at tick 6 on TP_ZANSHIN, the pose iai then holds and sinks until the strike.
     */
    private static final Key[] TP_DRAW = {
            k(0.8f, basePose(0.5f, -8.5f, 9f, -60f, -6f).roll(90f).twist(18f).off(30f, -10f)),  
            in(1.7f,        basePose(2.5f, -5f, 11.5f, 0f, 2f).roll(90f).twist(2f).off(14f, -2f)),
            out(3.0f,       basePose(10f, -4f, 5.5f, 108f, 2f).roll(90f).twist(-30f).off(-10f, 26f)), 
            k(6.0f,         TP_ZANSHIN),
    };

    private static final Key[] FP_DRAW = {
            k(0.8f, basePose(-3f, -10f, 13f, -55f, -8f).roll(90f)),
            in(1.7f,        center(1.0f, -6f, 15f).roll(90f)),
            out(3.0f,       basePose(15f, -7f, 9f, 95f, -2f).roll(90f)),
            k(6.0f,         FP_ZANSHIN),
    };

    /**
     * Times are fractions of 14 ticks (3.08, 7, 10.64, 14) and end on the stance pose, so stance
     * can take over seamlessly.
     */
    private static final Key[] TP_SHEATHE = {
            k(14 * 0.22f, basePose(7f, -6f, 8f, 40f, -8f).roll(80f).twist(-8f).off(-2f, 18f)),             
            k(14 * 0.5f,  basePose(0.5f, -7.5f, 9.5f, -60f, -10f).roll(90f).twist(14f).off(18f, -6f)),    
            k(14 * 0.76f, basePose(-1.5f, -9.5f, 7f, -150f, -18f).roll(20f).twist(24f).off(24f, -12f)),
            k(14 * 1.0f,  TP_STANCE),
    };

    private static final Key[] FP_SHEATHE = {
            k(14 * 0.22f, basePose(10f, -9f, 12f, 30f, -12f).roll(70f)),
            k(14 * 0.5f,  basePose(-2f, -10f, 13f, -60f, -10f).roll(90f)),
            k(14 * 0.76f, basePose(-5f, -12f, 10f, -140f, -20f).roll(30f)),
            k(14 * 1.0f,  FP_STANCE),
    };

    

    // Hermite spline through the keys for position and aim; the remaining channels blend linearly.
    private static Pose run(Key[] keys, double t, Pose from) {
        // Point 0 of the spline is `from`, and point i is keys[i-1], so the first segment always
        // starts at the caller's current pose.
        if (t <= 0) return from;
        int n = keys.length + 1;     
        // null tells the caller that the table is used up, and combo and iai then switch to their
        // hold-and-return logic.
        if (t > keys[keys.length - 1].t) return null;

        // Picks the first key whose time is at least t. Example: in TP_COMBO, t=1.0 lands in seg 1
        // (0.4 to 1.2), raw u=0.75, and IN easing turns it into about 0.60.
        int seg = 0;
        while (seg < keys.length && t > keys[seg].t) seg++;

        float t0 = seg == 0 ? 0f : keys[seg - 1].t;
        float t1 = keys[seg].t;
        // The 0.0001 floor stops a divide by zero if two keys share a time.
        float u = ease(keys[seg].ease, (t - t0) / Math.max(0.0001f, (t1 - t0)));

        Pose p0 = point(keys, from, seg);
        Pose p1 = point(keys, from, seg + 1);
        float[] a = p0.values();
        float[] b = p1.values();
        // Rebases the end yaw on the start yaw using the same angle call as lerpAngle, so the
        // spline does not spin the long way round.
        b[3] = a[3] + Mth.m_14177_(b[3] - a[3]);

        float[] d0 = tangent(keys, from, seg, n);
        float[] d1 = tangent(keys, from, seg + 1, n);
        float dt = t1 - t0;
        float u2 = u * u, u3 = u2 * u;
        // Standard cubic Hermite basis; tangents are scaled by the segment length dt because they
        // are per unit time and u runs 0 to 1.
        float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u;
        float h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;

        float[] r = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            final boolean angular = i <= 4;                       
            r[i] = angular
                    ? h00 * a[i] + h10 * dt * d0[i] + h01 * b[i] + h11 * dt * d1[i]
                    : Mth.m_14179_(u, a[i], b[i]);        }
        return Pose.of(r);
    }

    private static Pose point(Key[] keys, Pose from, int i) {
        return i == 0 ? from : keys[i - 1].pose;
    }

    private static float time(Key[] keys, int i) {
        return i == 0 ? 0f : keys[i - 1].t;
    }

    /**
     * Central difference between the neighbouring points over their time span, with uneven key
     * spacing allowed; the first and last points get zero tangents, so motion starts from and ends
     * in a stop.
     */
    private static float[] tangent(Key[] keys, Pose from, int i, int n) {
        float[] d = new float[10];
        if (i <= 0 || i >= n - 1) return d;           

        float[] pa = point(keys, from, i - 1).values();
        float[] pb = point(keys, from, i + 1).values();
        float[] pc = point(keys, from, i).values();
        pa[3] = pc[3] + Mth.m_14177_(pa[3] - pc[3]);
        pb[3] = pc[3] + Mth.m_14177_(pb[3] - pc[3]);

        float span = Math.max(0.0001f, time(keys, i + 1) - time(keys, i - 1));
        for (int m = 0; m < 10; m++) d[m] = (pb[m] - pa[m]) / span;
        return d;
    }

    

    public static Pose combo(boolean fp, double age, Pose from, Pose target) {
        Key[] keys = fp ? FP_COMBO : TP_COMBO;
        Pose spline = run(keys, age, from);
        if (spline != null) return spline;

        // Past the table, the last key is held until max(COMBO_LENGTH, last time), then blended to
        // target over RETURN_TICKS. Example: age 17.5 gives smooth(0.5)=0.5.
        Pose end = keys[keys.length - 1].pose;
        double hold = age - Math.max(COMBO_LENGTH, keys[keys.length - 1].t);
        if (hold <= 0) return end;
        float u = (float) smooth(hold / RETURN_TICKS);
        return end.lerp(target, u);
    }

    /**
     * With end time 15 and RETURN_TICKS 5, this turns true at age 20, when combo() has fully
     * reached target.
     */
    public static boolean comboFinished(double age) {
        return age >= Math.max(COMBO_LENGTH, TP_COMBO[TP_COMBO.length - 1].t) + RETURN_TICKS;
    }

    

    public static Pose stance(boolean fp, double age, Pose from) {
        Pose idle = fp ? FP_STANCE : TP_STANCE;
        // Bobs by ±0.25 on y, with a period of about 28.6 age units.
        float breathe = (float) Math.sin(age * 0.22) * 0.25f;
        
        // Ramps from age 4 to 21 to lower the stance by 0.6 on y (and in TP pull it back 0.4 on
        // z).
        float shift = (float) smooth(Mth.m_14008_((age - 4.0) / 17.0, 0, 1));
        Pose settled = idle.shifted(
                0f,
                breathe - 0.6f * shift,
                fp ? 0f : -0.4f * shift);

        // For the first 5 units the stance eases in from `from`; after that `from` is ignored.
        if (age >= 5.0) return settled;
        float u = (float) smooth(age / 5.0);
        return from.lerp(settled, u);
    }

    

    public static Pose iai(boolean fp, double age, Pose from, Pose target, int strike, int duration) {
        Key[] draw = fp ? FP_DRAW : TP_DRAW;
        Pose zanshin = fp ? FP_ZANSHIN : TP_ZANSHIN;

        if (age < strike) {
            
            Pose spline = run(draw, age, from);
            if (spline != null) return spline;
            // Sinks zanshin by up to 0.5 between the draw's end (6) and the strike. The max(1, …)
            // keeps the divisor positive when strike is 7 or less. Example: strike 10, age 8 gives
            // u=0.5.
            float u = (float) smooth(Mth.m_14008_((age - 6.0) / Math.max(1, strike - 6), 0, 1));
            return zanshin.shifted(0f, -0.5f * u, 0f);
        }

        // Matches the fully sunk pose of the pre-strike phase, so the sheathe spline starts where
        // the draw left off.
        Pose arrived = zanshin.shifted(0f, -0.5f, 0f);
        if (age < duration) {
            Key[] sheathe = fp ? FP_SHEATHE : TP_SHEATHE;
            Pose spline = run(sheathe, age - strike, arrived);
            // The sheathe lasts 14 units after strike, and if duration runs longer the stance pose
            // is held.
            return spline != null ? spline : (fp ? FP_STANCE : TP_STANCE);
        }

        Pose idle = fp ? FP_STANCE : TP_STANCE;
        double hold = age - duration;
        if (hold >= IAI_RETURN) return target;
        // The stance is held for 1.5 units after duration, then blended to target over the
        // remaining 5.5; from hold ≥ IAI_RETURN on, target is returned as is.
        float u = (float) smooth(Math.max(0, hold - 1.5) / (IAI_RETURN - 1.5));
        return idle.lerp(target, u);
    }

    public static boolean iaiFinished(double age, int strike) {
        return age >= strike + IAI_RETURN;
    }

    

    /**
     * Every curve maps 0 to 0 and 1 to 1. At u=0.5, OUT gives about 0.835 (fast start), IN gives
     * about 0.287 (slow start) and SMOOTH gives 0.5.
     */
    private static float ease(Ease e, double u) {
        u = Mth.m_14008_(u, 0, 1);
        return switch (e) {
            case SMOOTH -> (float) smooth(u);
            case OUT    -> (float) (1 - Math.pow(1 - u, 2.6));
            case IN     -> (float) Math.pow(u, 1.8);
        };
    }

    /**
     * Smoothstep: input is clamped to [0,1] and the slope is zero at both ends.
     */
    static double smooth(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static float lerpAngle(float t, float from, float to) {
        return from + Mth.m_14177_(to - from) * t;
    }

    
    /**
     * 0.017453292 converts degrees to radians; yaw 0 and pitch 0 give (0,0,1) along +z.
     */
    public static Vector3f direction(float yaw, float pitch) {
        float yr = yaw * 0.017453292f;
        float pr = pitch * 0.017453292f;
        return new Vector3f(
                Mth.m_14031_(yr) * Mth.m_14089_(pr),
                Mth.m_14031_(pr),
                Mth.m_14089_(yr) * Mth.m_14089_(pr));
    }

    

    /**
     * Minimum length of the part of sag that is perpendicular to the swing before flat() moves
     * away from the resting orientation.
     */
    private static final float HELD_THRESHOLD = 0.3f;

    public static Vector3f restingFlat(Vector3f swing, float orient) {
        // Builds a frame around swing; if swing is nearly parallel to the y axis the cross product
        // vanishes, so the z axis is used instead.
        Vector3f right = new Vector3f(0f, 1f, 0f).cross(swing);
        if (right.lengthSquared() < 1.0e-4f) right = new Vector3f(0f, 0f, 1f).cross(swing);
        right.normalize();
        Vector3f up = new Vector3f(swing).cross(right).normalize();
        float rr = orient * 0.017453292f;
        // Rotates `right` about swing by orient degrees within the right/up plane, so the result
        // stays perpendicular to swing.
        return right.mul(Mth.m_14089_(rr)).add(up.mul(Mth.m_14031_(rr))).normalize();
    }

    public static Vector3f flat(Vector3f swing, float orient, Vector3f sag) {
        Vector3f rest = restingFlat(swing, orient);
        // Removes the part of sag along swing. Only the sideways pull can tilt the flat.
        Vector3f perp = new Vector3f(sag).sub(new Vector3f(swing).mul(swing.dot(sag)));
        float mag = perp.length();
        if (mag < HELD_THRESHOLD) return rest;

        Vector3f blend = new Vector3f(swing).cross(perp).normalize();
        // Flips blend into rest's hemisphere so the lerp never passes through zero. The weight
        // ramps over magnitudes 0.3 to 5.3: at 2.8 it is 0.5.
        if (blend.dot(rest) < 0f) blend.negate();
        float w = Mth.m_14036_((mag - HELD_THRESHOLD) / 5.0f, 0f, 1f);
        return rest.lerp(blend, w).normalize();
    }

    

    /**
     * Right- and left-arm angles in radians (the middle one is always 0), off-hand weight, the
     * right hand position, the mirrored and twisted blade direction, and the twist in radians.
     */
    public record Solve(float rx, float ry, float rz,       
                        float lx, float ly, float lz,       
                        float offWeight,                    
                        Vector3f hand,                      
                        Vector3f blade,                     
                        float twist) {                      
    }

    
    private static final float ARM = 10f;

    public static Solve solve(Pose pose, boolean fp) {
        // mx mirrors x for first person; the twist angle is mirrored with it so the turn keeps its
        // sense.
        float mx = fp ? -1f : 1f;
        float tw = pose.twist * 0.017453292f * mx;

        Vector3f b = pose.blade();
        b.x *= mx;
        Vector3f g = new Vector3f(pose.x * mx, pose.y, pose.z);
        rotY(b, tw);
        rotY(g, tw);

        // Shoulders sit at (±5,-2,0) and turn with the body twist.
        Vector3f shR = rotY(new Vector3f(5f * mx, -2f, 0f), tw);
        Vector3f shL = rotY(new Vector3f(-5f * mx, -2f, 0f), tw);

        Vector3f toGrip = new Vector3f(g).sub(shR);
        // When the grip sits on the shoulder the direction is undefined, so the arm hangs straight
        // down instead.
        if (toGrip.lengthSquared() < 1.0e-4f) toGrip.set(0f, -1f, 0f);
        Vector3f rd = new Vector3f(toGrip).normalize();
        // The hand is always exactly ARM from the shoulder, pointed at the grip, whether the grip
        // is nearer or farther.
        Vector3f hand = new Vector3f(shR).add(new Vector3f(rd).mul(ARM));

        float[] ra = armAngles(rd);

        float off = 0f;
        float[] la;
        if (pose.two > 0.01f) {
            // The off hand reaches for a point 2.55 back along the blade from the right hand.
            Vector3f back  = new Vector3f(hand).sub(new Vector3f(b).mul(2.5500002f)); 
            Vector3f toTgt = new Vector3f(back).sub(shL);
            float len = toTgt.length();
            // Full weight when that point is within ARM of the left shoulder, fading to 0 at
            // ARM+5. Example: length 12.5 gives 0.5 × two.
            off = Mth.m_14036_(1f - (len - ARM) / 5f, 0f, 1f) * pose.two;
            la = armAngles(toTgt.normalize());
        } else {
            la = new float[]{ 0f, 0f, 0f };
        }
        return new Solve(ra[0], ra[1], ra[2], la[0], la[1], la[2], off, hand, b, tw);
    }

    
    /**
     * Measured from the hanging-down direction: rd=(0,-1,0) gives pitch 0 and yaw 0.
     */
    private static float[] armAngles(Vector3f rd) {
        float ax = -rd.x, ay = -rd.y, az = -rd.z;
        float pitch = (float) Math.asin(Mth.m_14036_(az, -1f, 1f));
        float yaw   = (float) Math.atan2(-ax, ay);
        return new float[]{ pitch, 0f, yaw };
    }

    
    /**
     * Mutates and returns v, which is why solve rotates fresh vectors or copies.
     */
    static Vector3f rotY(Vector3f v, float a) {
        if (a == 0f) return v;
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        float nx = v.x * c - v.z * s;
        float nz = v.x * s + v.z * c;
        v.x = nx; v.z = nz;
        return v;
    }

    
    /**
     * Keeps the model y and mixes x and z by the body yaw in degrees.
     */
    public static Vector3f toWorld(Vector3f m, float yawDeg) {
        float r = yawDeg * 0.017453292f;
        float sx = -Mth.m_14031_(r), sz = Mth.m_14089_(r);      
        float fx = -Mth.m_14089_(r), fz = -Mth.m_14031_(r);
        return new Vector3f(fx * m.x + sx * m.z, m.y, fz * m.x + sz * m.z);
    }

    

    
    /**
     * swing is in radians and goes straight to rotX. Grip and blade pitch about (5,-2,0), the
     * unmirrored right shoulder used by solve.
     */
    public static Pose swung(Pose pose, float swing) {
        if (Math.abs(swing) < 1.0e-4f) return pose;
        final Vector3f c = new Vector3f(5f, -2f, 0f);
        Vector3f g = pose.grip().sub(c);
        Vector3f b = pose.blade();
        rotX(g, swing);
        rotX(b, swing);
        g.add(c);

        // Yaw and pitch are recomputed from the rotated blade, while roll, twist and the off-hand
        // channels are carried over unchanged.
        float yaw = (float) Math.toDegrees(Math.atan2(b.x, b.z));
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14036_(b.y, -1f, 1f)));
        return new Pose(g.x, g.y, g.z, yaw, pitch,
                pose.roll, pose.twist, pose.two, pose.offPitch, pose.offSpread);
    }

    /**
     * Rotates v in place about the x axis by a radians.
     */
    private static void rotX(Vector3f v, float a) {
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        float y = v.y * c - v.z * s;
        float z = v.y * s + v.z * c;
        v.y = y; v.z = z;
    }
}

package com.example.mymod.siegebreaker.client;

import com.example.mymod.siegebreaker.SiegebreakerRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Keyframed poses for the siegebreaker's swings and wind-up, plus the arm solve
 * that turns a pose into arm angles and weapon points.
 *
 * <p>{@link Pose} keyframes are evaluated into a haft axis, a main-hand point
 * and (optionally) an off-hand grip point along the haft.</p>
 *
 * <p>{@link #solve(Pose, boolean)} places each arm from its own shoulder toward
 * its hand target, with the torso twist, spine lean and stance shared by both
 * arms.</p>
 */
public final class SiegebreakerChoreo {

    public static final float HEAD = 31.5f;
    public static final float HEAD_HALF = 3.5f;
    public static final float TP_SCALE = 0.9f;
    public static final float FP_SCALE = 0.85f;
    /** Ticks spent easing back to the rest pose after a move's key track ends. */
    public static final float RETURN_TICKS = 8f;
    public static final float FEET = 24f;

    /**
     * Pose keyframe: main-hand point, haft yaw/pitch (deg), grip slide, the
     * off-hand grip position along the haft ({@code off < 0} = off hand free),
     * and the shared torso {@link #twist}, spine {@link #lean} and
     * {@link #stance}, all in degrees.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch,
                       float slide, float off, float twist, float lean, float stance) {
        Pose lerp(Pose b, float t) {
            return new Pose(Mth.m_14179_(t, x, b.x), Mth.m_14179_(t, y, b.y), Mth.m_14179_(t, z, b.z),
                    lerpAngle(t, yaw, b.yaw), Mth.m_14179_(t, pitch, b.pitch),
                    Mth.m_14179_(t, slide, b.slide), offLerp(t, off, b.off),
                    Mth.m_14179_(t, twist, b.twist), Mth.m_14179_(t, lean, b.lean),
                    Mth.m_14179_(t, stance, b.stance));
        }
        /**
         * Parameters shadow the fields, so only slide and off change. body() does the same for
         * twist, lean and stance.
         */
        Pose grip(float slide, float off) {
            return new Pose(x, y, z, yaw, pitch, slide, off, twist, lean, stance);
        }
        Pose body(float twist, float lean, float stance) {
            return new Pose(x, y, z, yaw, pitch, slide, off, twist, lean, stance);
        }
        Pose pitch(float p) {
            return new Pose(x, y, z, yaw, p, slide, off, twist, lean, stance);
        }
        Pose moved(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, slide, off, twist, lean, stance);
        }
        /** @return Main-hand target point. */
        public Vector3f hand() {
            return new Vector3f(x, y, z);
        }
        public Vector3f haft() {
            return direction(yaw, pitch);
        }
    }

    /** A free off hand (negative value) snaps on or off the haft instead of blending. */
    private static float offLerp(float t, float a, float b) {
        if (a < 0f && b < 0f) return -1f;
        // An off hand joining the haft stays free for the first 35% of the blend. One leaving
        // holds its grip until 65%.
        if (a < 0f) return t < 0.35f ? -1f : b;
        if (b < 0f) return t > 0.65f ? -1f : a;
        return Mth.m_14179_(t, a, b);
    }

    /** Plain lerp; keyed yaws are not wrapped. */
    private static float lerpAngle(float t, float a, float b) {
        // Keys rely on this. L1 going from 140 to -115 sweeps 255° through 0 rather than 105°
        // through 180.
        return Mth.m_14179_(t, a, b);
    }

    enum Ease { SMOOTH, OUT, IN }

    record Key(float t, Pose pose, Ease ease) {
    }

    /** Move timings; L1–L3 take theirs from {@link SiegebreakerRules}. */
    public enum Move {
        L1(SiegebreakerRules.Swing.L1.length, SiegebreakerRules.Swing.L1.contact),
        L2(SiegebreakerRules.Swing.L2.length, SiegebreakerRules.Swing.L2.contact),
        L3(SiegebreakerRules.Swing.L3.length, SiegebreakerRules.Swing.L3.contact),
        /**
         * RAISE never finishes. SLAM's timings come from slamContact and slamLength.
         */
        RAISE(0f, -1f),
        SLAM(0f, -1f),
        /**
         * Contact at 16 matches the in() key at 16 in both QUAKE tracks.
         */
        QUAKE(30f, 16f);

        public final float length;
        public final float contact;

        Move(float length, float contact) {
            this.length = length;
            this.contact = contact;
        }
    }

    // ------------------ Rest poses ------------------

    public static final Pose TP_REST = p(8.5f, -11.5f, 0.5f, 165f, -13f).grip(2.5f, -1f).body(0f, 3f, 0f);
    public static final Pose TP_MOUNTED = p(9.5f, -9f, 2.5f, 12f, 72f).grip(2.5f, -1f).body(0f, 0f, 0f);
    public static final Pose FP_REST = p(11.0f, -15f, 9f, -12f, 22f).grip(6f, -1f);

    // ------------------ Wind-up poses ------------------

    private static final Pose TP_RAISE_LOW = p(7f, 1f, 0f, 175f, 32f).grip(3f, 6.5f).body(-34f, -4f, 20f);
    private static final Pose TP_RAISE_FULL = p(7f, 3f, -1f, 180f, 16f).grip(3f, 6.5f).body(-50f, -10f, 30f);
    private static final Pose[] FP_RAISE = {
            p(13f, -15f, 9f, 5f, 38f).grip(3f, 6.5f),
            p(12.5f, -14f, 8f, 9f, 49f).grip(3f, 6.5f),
            p(11.5f, -13f, 6.5f, 14f, 57f).grip(3f, 6.5f),
            p(10f, -12f, 5f, 18f, 62f).grip(3f, 6.5f)
    };
    /**
     * raise() first eases into this pose, and the heave profile starts at 0 on the same pose, so
     * there is no jump at tick 3.
     */
    private static final Pose FP_RAISE_LOW = FP_RAISE[0];

    /** Downward strike pose shared by L3 and SLAM. */
    static final Pose TP_STRIKE = p(1f, -10f, 10f, 0f, -20f).grip(3f, 6.5f).body(0f, 24f, 34f);
    static final Pose FP_STRIKE = p(2f, -6f, 10f, 0f, -19f).grip(3f, 6.5f);

    /** Third-person key tracks, indexed by move ordinal. */
    private static final Key[][] TP = new Key[Move.values().length][];

    /** First-person key tracks, indexed by move ordinal. */
    private static final Key[][] FP = new Key[Move.values().length][];

    // L1: sweep from the right across to the left.
    static {
        TP[Move.L1.ordinal()] = new Key[]{
                k(5f,     p(8f, -6f, -3f, 140f, 5f).grip(3f, 6.5f).body(-40f, 0f, 18f)),
                in(7f,    p(1f, -9f, 9f, -5f, -6f).grip(3f, 6.5f).body(5f, 6f, 22f)),
                out(9.5f, p(-4f, -8f, 6f, -115f, -2f).grip(3f, 6.5f).body(42f, 8f, 22f)),
                k(14f,    p(-2f, -11f, 7f, -75f, -30f).grip(3f, 6.5f).body(30f, 6f, 16f))
        };
    }

    // L2: the mirrored sweep back from the left.
    static {
        TP[Move.L2.ordinal()] = new Key[]{
                k(3.8f,   p(-4f, -5f, 1f, -145f, 10f).grip(3f, 6.5f).body(40f, 2f, 20f)),
                in(6f,    p(1f, -8f, 9f, 5f, -4f).grip(3f, 6.5f).body(-5f, 6f, 22f)),
                out(8.5f, p(8f, -8f, 3f, 110f, 0f).grip(3f, 6.5f).body(-42f, 6f, 20f)),
                k(13f,    p(6f, -10f, 5f, 70f, -25f).grip(3f, 6.5f).body(-28f, 4f, 14f))
        };
    }

    // L3: overhead lift, short hold, then the downward strike.
    static {
        TP[Move.L3.ordinal()] = new Key[]{
                k(4.5f,   p(1f, -2f, 7f, 0f, 95f).grip(4f, 7.5f).body(-6f, -4f, 10f)),
                k(8.5f,   p(1f, 6f, 2f, 0f, 158f).grip(4f, 7.5f).body(-4f, -12f, 24f)),
                k(9.6f,   p(1f, 6f, 2f, 0f, 162f).grip(4f, 7.5f).body(-4f, -13f, 25f)),
                in(12f,   TP_STRIKE),
                out(13.4f, TP_STRIKE.pitch(-14f).body(0f, 22f, 34f)),
                k(17.5f,  TP_STRIKE.pitch(-22f).body(0f, 20f, 32f)),
                k(22f,    p(3f, -10f, 8f, 0f, -5f).grip(4f, 7.5f).body(0f, 8f, 18f))
        };
    }

    // QUAKE: long overhead lift and a heavy ground strike.
    static {
        TP[Move.QUAKE.ordinal()] = new Key[]{
                k(5f,     p(0f, 6f, 4f, 0f, 92f).grip(3f, 6f).body(0f, -5f, 12f)),
                k(10f,    p(0f, 8f, 2f, 0f, 100f).grip(3f, 6f).body(0f, -12f, 16f)),
                k(13f,    p(0f, 8f, 2f, 0f, 102f).grip(3f, 6f).body(0f, -13f, 16f)),
                in(16f,   p(0f, -9f, 12f, 0f, -21f).grip(3f, 6f).body(0f, 30f, 38f)),
                out(17.5f, p(0f, -9f, 12f, 0f, -15f).grip(3f, 6f).body(0f, 28f, 38f)),
                k(23f,    p(0f, -9f, 12f, 0f, -22f).grip(3f, 6f).body(0f, 26f, 36f)),
                k(28f,    p(2f, -10f, 8f, 0f, -5f).grip(3f, 6f).body(0f, 8f, 16f))
        };
    }

    // First-person counterparts of the tracks above.
    static {
        FP[Move.L1.ordinal()] = new Key[]{
                k(5f,     p(18f, -12f, 4f, 75f, 8f).grip(3f, 6.5f)),
                in(7f,    p(3f, -8f, 10f, -2f, 6f).grip(3f, 6.5f)),
                out(9.5f, p(-14f, -12f, 6f, -75f, 0f).grip(3f, 6.5f)),
                k(14f,    p(-6f, -15f, 8f, -40f, -20f).grip(3f, 6.5f))
        };
        FP[Move.L2.ordinal()] = new Key[]{
                k(3.8f,   p(-16f, -11f, 5f, -80f, 8f).grip(3f, 6.5f)),
                in(6f,    p(2f, -8f, 10f, 2f, 5f).grip(3f, 6.5f)),
                out(8.5f, p(15f, -12f, 6f, 78f, 0f).grip(3f, 6.5f)),
                k(13f,    p(8f, -15f, 8f, 40f, -15f).grip(3f, 6.5f))
        };
        FP[Move.L3.ordinal()] = new Key[]{
                k(4.5f,   p(7f, -7f, 9f, 10f, 75f).grip(4f, 7.5f)),
                k(8.5f,   p(11f, -4f, 9f, 18f, 140f).grip(4f, 7.5f)),
                k(9.6f,   p(11f, -4f, 9f, 18f, 145f).grip(4f, 7.5f)),
                in(12f,   FP_STRIKE),
                out(13.4f, FP_STRIKE.pitch(-14f)),
                k(17.5f,  FP_STRIKE.pitch(-22f)),
                k(22f,    p(6f, -15f, 9f, 0f, -5f).grip(4f, 7.5f))
        };
        FP[Move.QUAKE.ordinal()] = new Key[]{
                k(5f,     p(10f, -7f, 10f, 10f, 92f).grip(3f, 6f)),
                k(10f,    p(10f, -4f, 9f, 12f, 100f).grip(3f, 6f)),
                k(13f,    p(10f, -4f, 9f, 12f, 102f).grip(3f, 6f)),
                in(16f,   p(1f, -6f, 10f, 0f, -19f).grip(3f, 6f)),
                out(17.5f, p(1f, -6f, 10f, 0f, -14f).grip(3f, 6f)),
                k(23f,    p(1f, -6f, 10f, 0f, -22f).grip(3f, 6f)),
                k(28f,    p(5f, -15f, 9f, 0f, -5f).grip(3f, 6f))
        };
    }

    /** Third-person slam keys, played after a raise of at least three heaves. */
    private static final Key[] TP_SLAM = {
            k(1.4f, p(6f, 0f, 4f, 120f, 75f).grip(3f, 6.5f).body(-8f, 4f, 32f)),
            in(3f, TP_STRIKE.body(4f, 24f, 34f)),
            out(4.4f, TP_STRIKE.pitch(-13f).body(4f, 22f, 34f)),
            k(8.5f, TP_STRIKE.pitch(-22f).body(2f, 21f, 33f)),
            k(14f, p(3f, -10f, 8f, 0f, -5f).grip(3f, 6.5f).body(0f, 8f, 16f))
    };
    private static final Key[] FP_SLAM = {
            k(1.4f, p(7f, -7f, 9f, 14f, 30f).grip(3f, 6.5f)),
            in(3f, FP_STRIKE),
            out(4.4f, FP_STRIKE.pitch(-14f)),
            k(8.5f, FP_STRIKE.pitch(-22f)),
            k(14f, p(6f, -15f, 9f, -5f, -5f).grip(3f, 6.5f))
    };
    private static final float SLAM_CONTACT = 3f;
    private static final float SLAM_LENGTH = 12f;
    public static final int HEAVES = 4;
    static final float ARM = 10f;
    static final float HIP = 12f;

    private SiegebreakerChoreo() {
    }

    static Pose p(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 3f, -1f, 0f, 0f, 0f);
    }

    private static Key k(float t, Pose pose) {
        return new Key(t, pose, Ease.SMOOTH);
    }

    private static Key out(float t, Pose pose) {
        return new Key(t, pose, Ease.OUT);
    }

    private static Key in(float t, Pose pose) {
        return new Key(t, pose, Ease.IN);
    }

    /**
     * Contact comes SLAM_CONTACT ticks after the rise, matching the track's in() key at 3. With 4
     * heaves contact is at tick 7; with 0 to 3 heaves it is at tick 6.
     */
    public static float slamContact(int frames) {
        return Math.max(frames, 3) + SLAM_CONTACT;
    }

    /**
     * This is shorter than TP_SLAM's last key at 14, so the hold before returning runs to the last
     * key instead.
     */
    public static float slamLength(int frames) {
        return Math.max(frames, 3) + SLAM_LENGTH;
    }

    public static float contact(Move move, int frames) {
        return move == Move.SLAM ? slamContact(frames) : move.contact;
    }

    public static float length(Move move, int frames) {
        return move == Move.SLAM ? slamLength(frames) : move.length;
    }

    /**
     * Pose of {@code move} at {@code time}. RAISE holds the wind-up; SLAM winds
     * up for at least three ticks and then plays its key track from the raised
     * pose. Once a track ends the pose eases back to {@code rest}.
     */
    public static Pose sample(boolean fp, Move move, double time, int heaves, Pose from, Pose rest) {
        if (time <= 0) return from;
        if (move == Move.RAISE) return raise(fp, time, from);
        if (move == Move.SLAM) {
            double rise = Math.max(heaves, 3);
            if (time <= rise) return raise(fp, time, from);
            // The slam track starts from the pose the wind-up reached at the rise time. Its first
            // key is therefore reached from wherever the heaves left the haft.
            return keys(fp ? FP_SLAM : TP_SLAM, time - rise, raise(fp, rise, from), rest, SLAM_LENGTH);
        }
        // Only L1 to L3 and QUAKE reach this point. The RAISE and SLAM slots of TP and FP are
        // never filled.
        return keys((fp ? FP : TP)[move.ordinal()], time, from, rest, move.length);
    }

    private static Pose keys(Key[] keys, double time, Pose from, Pose rest, float length) {
        // The first key's t must be above 0, since it divides the first segment. An Ease applies
        // to the segment arriving at its key.
        if (time <= keys[0].t) return from.lerp(keys[0].pose, ease(keys[0].ease, time / keys[0].t));
        for (int i = 1; i < keys.length; i++) {
            if (time <= keys[i].t) {
                double a = (time - keys[i - 1].t) / (keys[i].t - keys[i - 1].t);
                return keys[i - 1].pose.lerp(keys[i].pose, ease(keys[i].ease, a));
            }
        }
        Pose last = keys[keys.length - 1].pose;
        // The last pose holds until the later of the move length and the final key, then eases to
        // rest. QUAKE holds from tick 28 to 30 and is back at rest at 38.
        double tail = time - Math.max(length, keys[keys.length - 1].t);
        if (tail <= 0) return last;
        return last.lerp(rest, (float) smooth(tail / RETURN_TICKS));
    }

    // ------------------ Continuous wind-up ------------------

    /** Heave count reached at a wind-up time. */
    public static int heaves(double time) {
        // The step times 5, 12, 21 and 30 end at HEAVES = 4. The raise reaches full at tick 30.
        return time < 5 ? 0 : time < 12 ? 1 : time < 21 ? 2 : time < 30 ? 3 : 4;
    }

    /** Stepped heave profile on [0,1]: three overshooting steps, the first two dipping before the next. */
    static double heaved(double u) {
        // The input is clamped and split into three segments. Within each segment the cubic runs
        // from lo to n + 1 and peaks about 10% past it. The first two segments then dip 0.22,
        // which equals the next segment's lo, so the curve is continuous. For example, both sides
        // of u = 1/3 give 0.78 / 3 = 0.26. u = 0 gives 0 and u = 1 gives 1.
        double v = Mth.m_14008_(u, 0, 1) * 3;
        int n = Math.min(2, (int) v);
        double f = v - n;
        double o = n < 2 ? 0.22 : 0;
        double lo = n == 0 ? 0 : n - 0.22;
        double s = f - 1;
        double fall = lo + (n + 1 - lo) * (1 + 2.7 * s * s * s + 1.7 * s * s);
        return (fall - o * smooth((f - 0.55) / 0.45)) / 3;
    }

    /**
     * Wind-up: eases from {@code from} into the low raise over 3 ticks, heaves
     * up to the full raise by tick 30, and wobbles with a strength that keeps
     * growing while the raise is held. First person also sways the hand and
     * recoils once the raise is full.
     */
    static Pose raise(boolean fp, double time, Pose from) {
        Pose low = fp ? FP_RAISE_LOW : TP_RAISE_LOW;
        if (time <= 3) return from.lerp(low, (float) smooth(time / 3));
        // prog goes from 0 at tick 3 to 1 at tick 30.
        double prog = Math.min(1, (time - 3) / 27);
        double head = heaved(prog);
        Pose pose;
        if (fp) {
            // head can slightly exceed 1, so it is clamped. i stops at FP_RAISE.length - 2 so i +
            // 1 stays in range; at = 3 gives i = 2, t = 1.
            double at = Mth.m_14008_(head, 0, 1) * (FP_RAISE.length - 1);
            int i = Math.min(FP_RAISE.length - 2, (int) at);
            pose = FP_RAISE[i].lerp(FP_RAISE[i + 1], (float) (at - i));
        } else {
            // head is not clamped here, so the third-person pose briefly overshoots TP_RAISE_FULL
            // near the top of the last heave (about 1.04).
            pose = TP_RAISE_LOW.lerp(TP_RAISE_FULL, (float) head);
        }
        double over = Math.max(0, time - 30);
        // The wobble is 0 until prog 0.4 (tick 13.8) and reaches 1 at tick 30. Holding adds up to
        // 90% more, reaching 1.9 at tick 70.
        double amp = smooth((prog - 0.4) / 0.6) * (1 + Math.min(1, over / 40) * 0.9);
        float tw = (float) ((Math.sin(time * 2.1) * 0.9 + Math.sin(time * 3.7) * 0.5) * amp);
        pose = pose.pitch(pose.pitch + tw);
        if (fp) {
            // Hand sway plus a damped recoil once the raise is full
            double recoil = over > 0 ? Math.exp(-over / 2.5) * Math.cos(over * 1.6) : 0;
            pose = pose.moved(
                    (float) (Math.sin(time * 3.1) * 0.14 * amp),
                    (float) (Math.sin(time * 2.3 + 1) * 0.2 * amp + recoil * 0.9 - Math.min(1, over / 70) * 1.1),
                    0f);
        }
        return pose;
    }

    /** Has a move run its course, including the return to rest after the key track ends. */
    public static boolean finished(Move move, double time, int heaves) {
        if (move == Move.RAISE) return false;
        float length = length(move, heaves);
        Key[] keys = move == Move.SLAM ? TP_SLAM : TP[move.ordinal()];
        // This must agree with when keys() reaches rest. SLAM's track starts after max(heaves, 3)
        // ticks and its tail starts at the later of the length and the last key. With 4 heaves
        // that is max(16, 4 + 14) + 8 = 26. Only TP tracks are read, so FP tracks must keep the
        // same key times.
        return time >= Math.max(length, move == Move.SLAM ? Math.max(heaves, 3) + keys[keys.length - 1].t : keys[keys.length - 1].t) + RETURN_TICKS;
    }

    private static float ease(Ease mode, double t) {
        t = Mth.m_14008_(t, 0, 1);
        return switch (mode) {
            case SMOOTH -> (float) smooth(t);
            case OUT -> (float) (1 - Math.pow(1 - t, 2.6));
            case IN -> (float) Math.pow(t, 2.0);
        };
    }

    /**
     * Inputs are clamped, so callers pass out-of-range ramps such as (prog - 0.4) / 0.6 directly.
     */
    static double smooth(double t) {
        t = Mth.m_14008_(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // ------------------ Arm solve ------------------

    /** Unit direction for a yaw and pitch given in degrees. */
    public static Vector3f direction(float yawDegrees, float pitchDegrees) {
        float yaw = yawDegrees * 0.017453292f;
        float pitch = pitchDegrees * 0.017453292f;
        // Yaw turns from +Z toward +X, and pitch 90 points straight up. For example, yaw 90 with
        // pitch 0 gives (1, 0, 0).
        return new Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch), Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /**
     * Unit vector perpendicular to {@code haft}, taken from {@code hint} and
     * turned toward {@code target} the further {@code target} lies off the haft.
     */
    public static Vector3f face(Vector3f haft, Vector3f target, Vector3f hint) {
        Vector3f side = new Vector3f(hint).sub(new Vector3f(haft).mul(haft.dot(hint)));
        // These are fallbacks for a hint parallel to the haft, then for a vertical haft. The
        // projection assumes haft is unit length.
        if (side.lengthSquared() < 1e-4f) side = new Vector3f(0, 1, 0).cross(haft);
        if (side.lengthSquared() < 1e-4f) side.set(1, 0, 0);
        side.normalize();
        Vector3f perp = new Vector3f(target).sub(new Vector3f(haft).mul(haft.dot(target)));
        float len = perp.length();
        if (len < 0.6f) return side;
        // Within 0.6 of the haft axis the target is ignored. The blend toward it completes at 4.6.
        return side.lerp(perp.normalize(), Mth.m_14036_((len - 0.6f) / 4, 0f, 1f)).normalize();
    }

    /** Solved arm angles and body/weapon points for one pose. */
    public record Solve(Vector3f neck, float rx, float ry, float rz, float lx, float ly, float lz, float offWeight,
                        Vector3f hand, Vector3f offHand, Vector3f haft, Vector3f pommel,
                        Vector3f mainShoulder, Vector3f offShoulder,
                        /** Shared torso yaw, radians. */
                        float twist,
                        /** Shared spine lean, radians. */
                        float lean,
                        /** Leg pitches, radians. */
                        float frontLeg, float backLeg,
                        /** Drop from bending the legs. */
                        float drop) {
        /** Weapon head point = {@code pommel + HEAD * TP_SCALE * haft}. */
        public Vector3f head() {
            return new Vector3f(pommel).add(new Vector3f(haft).mul(HEAD * TP_SCALE));
        }
    }

    public static Solve solve(Pose pose, boolean firstPerson) {
        // First person mirrors the rig, negating hand and haft X and twist and swapping the
        // shoulder sides.
        float side = firstPerson ? -1f : 1f;
        float twist = pose.twist * 0.017453292f * side;
        float lean = pose.lean * 0.017453292f;
        // Spine pivots at the hips, so the neck moves as it leans.
        Vector3f neck = new Vector3f(0f, -12f + 12f * Mth.m_14089_(lean), 12f * Mth.m_14031_(lean));

        // Shoulders sit ±5 from the body axis, turned with the torso and moved by the lean.
        Vector3f mainSh = shoulder(neck, 5f * side, lean, twist);
        Vector3f offSh = shoulder(neck, -5f * side, lean, twist);

        Vector3f haft = pose.haft();
        haft.x *= side;

        Vector3f handTarget = new Vector3f(pose.x * side, pose.y, pose.z);
        Vector3f toHand = new Vector3f(handTarget).sub(mainSh);
        if (toHand.lengthSquared() < 1e-4f) toHand.set(0, -1, 0);
        toHand.normalize();
        // The hand always sits ARM-length (10) from the shoulder toward the target, not on it. A
        // target on the shoulder points the arm along (0, -1, 0).
        Vector3f hand = new Vector3f(mainSh).add(new Vector3f(toHand).mul(ARM));
        float[] mainArm = armAngles(toHand);

        // slide is scaled by 0.9 (TP_SCALE), so the default slide of 3 gives 2.7.
        Vector3f pommel = new Vector3f(hand).sub(new Vector3f(haft).mul(pose.slide * TP_SCALE));

        // Off hand reaches for its grip point along the haft; weight fades as it falls out of reach.
        float[] offArm = {0, 0, 0};
        float offWeight = 0f;
        Vector3f offHand = null;
        // A free off hand leaves offHand null, its angles zero and its weight 0.
        if (pose.off >= 0f) {
            Vector3f offTarget = new Vector3f(pommel).add(new Vector3f(haft).mul(pose.off * TP_SCALE));
            Vector3f toOff = new Vector3f(offTarget).sub(offSh);
            // The weight is 1 up to reach 10 and fades to 0 at 18; 14 gives 0.5. The hand is still
            // placed at 10 toward the target.
            offWeight = Mth.m_14036_(1f - (toOff.length() - ARM) / 8f, 0f, 1f);
            toOff.normalize();
            offArm = armAngles(toOff);
            offHand = new Vector3f(offSh).add(new Vector3f(toOff).mul(ARM));
        }

        float stance = pose.stance * 0.017453292f;
        // A 34° stance drops the body by 12 * (1 - cos 34°), about 2.05.
        float drop = HIP * (1f - Mth.m_14089_(stance));
        return new Solve(neck, mainArm[0], mainArm[1], mainArm[2],
                offArm[0], offArm[1], offArm[2], offWeight,
                hand, offHand, haft, pommel, mainSh, offSh, twist, lean, stance, stance * 0.8f, drop);
    }

    /** Shoulder point, offset sideways, tilted by the lean and turned with the torso. */
    private static Vector3f shoulder(Vector3f neck, float lateral, float lean, float twist) {
        // The shoulder sits 2 down the leaning spine from the neck.
        Vector3f s = new Vector3f(lateral, -2f * Mth.m_14089_(lean), -2f * Mth.m_14031_(lean));
        rotY(s, twist);
        return s.add(neck);
    }

    /** Arm rotation angles (radians) pointing a hanging arm along {@code dir}. */
    static float[] armAngles(Vector3f dir) {
        float x = -dir.x;
        float y = -dir.y;
        // The clamp keeps asin defined when float rounding pushes |z| past 1. A hanging arm (0,
        // -1, 0) gives all zeros, and (1, 0, 0) gives rz = π/2. ry is always 0.
        float rx = (float) Math.asin(Mth.m_14036_(-dir.z, -1f, 1f));
        float ry = 0f;
        float rz = (float) Math.atan2(-x, y);
        return new float[]{rx, ry, rz};
    }

    /** @return {@code v} rotated about +Y by {@code rad} (mutates {@code v}). */
    static Vector3f rotY(Vector3f v, float rad) {
        // Zero is returned as is; otherwise v itself is changed.
        if (rad == 0f) return v;
        float c = Mth.m_14089_(rad);
        float s = Mth.m_14031_(rad);
        float x = v.x * c - v.z * s;
        float z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    /** Rig-space point to world space for a body yaw in degrees; X and Z are mirrored, Y is kept. */
    public static Vector3f toWorld(Vector3f deck, float yaw) {
        float c = Mth.m_14089_(yaw * 0.017453292f);
        float s = Mth.m_14031_(yaw * 0.017453292f);
        // Yaw 0 gives (-x, y, z), yaw 90 gives (-z, y, -x) and yaw 180 gives (x, y, -z).
        return new Vector3f(-c * deck.x + -s * deck.z, deck.y, -s * deck.x + c * deck.z);
    }

    /** Applies a recoil offset to the hand, haft pitch and torso twist. */
    public static Pose swung(Pose pose, float recoil) {
        // A negligible recoil returns the same instance.
        if (Math.abs(recoil) < 1e-4f) return pose;
        // lag is in radians for the offsets but scaled into degrees for pitch. Recoil 1 gives y
        // +0.27, z +0.41, pitch -2.1 and twist +4.
        float lag = recoil * 0.35f;
        return new Pose(pose.x, pose.y + Mth.m_14031_(lag) * 0.8f, pose.z + Mth.m_14031_(lag) * 1.2f,
                pose.yaw, pose.pitch - lag * 6f,
                pose.slide, pose.off, pose.twist + recoil * 4f, pose.lean, pose.stance);
    }
}

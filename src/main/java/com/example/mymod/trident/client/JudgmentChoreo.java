package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Keyframe timelines for the held trident (strikes, plant, throw and
 * charge) and the solver that turns a {@link Pose} into arm angles and
 * shaft vectors.
 */
public final class JudgmentChoreo {
    private JudgmentChoreo() {
    }

    // ================= composition: one keyframe style =================
    /**
     * A held-trident pose. Yaw and pitch (degrees) give the shaft
     * direction; roll turns the flat axis about the shaft; slide is the
     * distance from the grip back to the pommel; offAt is where the off
     * hand sits along the shaft and offW its weight. Twist (degrees)
     * turns the whole rig about Y.
     */
    public record Pose(
            float x,
            float y,
            float z,
            float yaw,
            float pitch,
            float roll,
            float slide,
            float offAt,
            float offW,
            float twist
    ) {
        /**
         * Must equal the number of components. values() and of() share this order, and index 3 is
         * yaw.
         */
        static final int N = 10;

        float[] values() {
            return new float[]{x, y, z, yaw, pitch, roll, slide, offAt, offW, twist};
        }

        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
        }

        /** Interpolate toward {@code b} by t; yaw takes the short way round. */
        public Pose lerp(Pose b, float t) {
            float[] a = values();
            float[] o = b.values();
            // The target yaw is moved to within 180 degrees of ours first. From 170 to -170 the
            // blend passes 180, not 0.
            o[3] = a[3] + Mth.m_14177_(o[3] - a[3]);
            float[] r = new float[N];
            for (int i = 0; i < N; i++) {
                r[i] = Mth.m_14179_(t, a[i], o[i]);
            }
            return of(r);
        }

        /** Same pose with the yaw replaced. */
        Pose yaw(float deg) {
            float[] v = values();
            v[3] = deg;
            return of(v);
        }

        /** Same pose with its position offset. */
        Pose shifted(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, slide, offAt, offW, twist);
        }
    }

    enum Ease {SMOOTH, OUT, IN}

    /**
     * t is in ticks from the start of the timeline.
     */
    record Key(float t, Pose pose, Ease ease) {
    }

    /** Trident length in model pixels. */
    public static final float LENGTH = 32f;

    /** Keyframe times at which each strike's thrust lands. */
    public static final float[] CROSS = {2.5f, 4.4f, 5.5f, 9.4f};

    public static final float RETURN_TICKS = 4f;

    /** Duration of the plant timeline in ticks. */
    public static final float PLANT_LENGTH = 15f;

    /** Duration of the throw timeline in ticks. */
    public static final float THROW_LENGTH = 11f;

    /** Resting poses, third and first person. */
    public static final Pose TP_REST = p(5.5f, -12f, 2f, 0, 80, 0, 13f, 22f, 0f, 0f);
    public static final Pose FP_REST = p(8.5f, -10.5f, 13f, -9f, 56f, 0, 12f, 22f, 0f, 0f);

    /** Aiming poses, third and first person. */
    public static final Pose TP_AIM = p(6f, 7f, -6f, 0, 6, 0, 14f, 22f, 0f, -10f);
    public static final Pose FP_AIM = p(10f, -3.5f, 6f, -3f, 5, 0, 14f, 22f, 0f, 0f);

    /** Arm length from shoulder anchor to hand, in pixels. */
    private static final float ARM = 10f;

    private static Pose p(float x, float y, float z, float yaw, float pitch, float roll,
                          float slide, float offAt, float offW, float twist) {
        return new Pose(x, y, z, yaw, pitch, roll, slide, offAt, offW, twist);
    }

    /** A pose at (x, y, z) whose shaft aims at the view centreline one
     *  trident length minus the slide away. */
    private static Pose aimed(float x, float y, float z, float slide) {
        // This is the grip-to-tip distance, because the pommel sits slide behind the grip. The
        // shaft is aimed so the tip lands on x = y = 0.
        float depth = LENGTH - slide;
        float h2 = x * x + y * y;
        // With aimed(5, -7, 15, 11), depth is 21 and lineDepth is sqrt(441 - 74), about 19.16.
        // That gives a yaw of about -14.6 and a pitch of about 19.5 degrees. A grip farther off
        // axis than depth only points partly inward.
        float lineDepth = depth * depth > h2 ? Mth.m_14116_(depth * depth - h2) : depth;
        return p(x, y,
                z,
                (float) Math.toDegrees(Math.atan2(-x, lineDepth)),
                (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + lineDepth * lineDepth))),
                0f, slide, 24f, 0f, 0f);
    }

    private static Key k(float t, Pose p) {
        return new Key(t, p, Ease.SMOOTH);
    }

    private static Key out(float t, Pose p) {
        return new Key(t, p, Ease.OUT);
    }

    private static Key in(float t, Pose p) {
        return new Key(t, p, Ease.IN);
    }

    // ================= timelines =================

    /** Four strikes per view, filled in the static block. */
    private static final Key[][] TP_STRIKES = new Key[4][];
    private static final Key[][] FP_STRIKES = new Key[4][];

    /** Plant: raise, drive the tip down, hold, then return to rest. */
    private static final Key[] TP_PLANT = {
            k(2f, p(3f, 8f, 5f, 0, -84, 0, 10f, 20f, 1, 0)),
            out(3.4f, p(2f, -10f, 6f, 0, -88, 0, 18f, 26f, 1, 0)),
            k(10f, p(2f, -10.2f, 6f, 0, -88, 0, 18f, 26f, 1, 0)), k(PLANT_LENGTH, TP_REST)};
    private static final Key[] FP_PLANT = {
            k(2f, p(4f, 4f, 12f, 0, -84, 0, 10f, 20f, 1, 0)),
            out(3.4f, p(3f, -14f, 14f, 0, -88, 0, 18f, 26f, 1, 0)),
            k(10f, p(3f, -14.3f, 14f, 0, -88, 0, 18f, 26f, 1, 0)), k(PLANT_LENGTH, FP_REST)};

    /** Thrown: one thrust forward, then settle to rest. */
    private static final Key[] TP_THROW = {
            out(2f, p(3f, -4f, 12f, 0, -8, 0, 13f, 22f, 0, 18f)),
            k(5f, p(2f, -7f, 9f, 0, -20, 0, 13f, 22f, 0, 12f)),
            k(THROW_LENGTH, TP_REST)};
    private static final Key[] FP_THROW = {
            out(2f, p(4f, -7f, 18f, 0, -4, 0, 13f, 22f, 0, 0f)),
            k(5f, p(5f, -11f, 15f, 0, -14, 0, 13f, 22f, 0, 0f)),
            k(THROW_LENGTH, FP_REST)};

    static {
        // 1. Horizontal jab.
        TP_STRIKES[0] = new Key[]{
                k(1.2f, p(7f, -7f, -3f, 2f, 3f, 0f, 14f, 24f, 1f, -22f)),
                out(CROSS[0], p(1f, -4f, 13f, 0f, 2f, 0f, 11f, 24f, 0f, 10f)),
                k(5f, p(1.2f, -4.3f, 12.6f, 0f, 1f, 0f, 11f, 24f, 0f, 9f)),
                k(8f, TP_REST)};
        FP_STRIKES[0] = new Key[]{
                k(1.2f, p(9f, -11f, 7f, 3f, 2f, 0f, 14f, 24f, 1f, 0f)),
                out(CROSS[0], aimed(5f, -7f, 15f, 11f)),
                k(5f, aimed(5.2f, -7.3f, 14.6f, 11f)),
                k(8f, FP_REST)};

        // 2. Side wind-up, then a sweep across the body.
        TP_STRIKES[1] = new Key[]{
                k(2.2f, p(10f, -5f, 1f, 125f, 8f, 90f, 12f, 22f, 1f, -38f)),
                in(3.6f, p(4f, -6f, 10f, 20f, 2f, 90f, 12f, 22f, 1f, -5f)),
                out(4.9f, p(-7f, -6f, 6f, -105f, 0f, 90f, 12f, 22f, 1f, 42f)),
                k(7.5f, p(-7.5f, -6.5f, 5.5f, -108f, -2f, 90f, 12f, 22f, 1f, 44f)),
                k(11f, TP_REST)};
        FP_STRIKES[1] = new Key[]{
                k(2.2f, p(12f, -8f, 10f, 60f, 6f, 90f, 12f, 22f, 1f, 0f)),
                in(3.6f, p(3f, -8f, 16f, 8f, 3f, 90f, 12f, 22f, 1f, 0f)),
                out(4.9f, p(-9f, -9f, 13f, -58f, 0f, 90f, 12f, 22f, 1f, 0f)),
                k(7.5f, p(-9.4f, -9.3f, 12.8f, -60f, -2f, 90f, 12f, 22f, 1f, 0f)),
                k(11f, FP_REST)};

        // 3. Front strike.
        TP_STRIKES[2] = new Key[]{
                k(3f, p(6f, -9f, -6f, 3f, -2f, 0f, 8f, 22f, 1f, -28f)),
                k(4.2f, p(6.5f, -9.2f, -7f, 3f, -2f, 0f, 8f, 22f, 1f, -31f)),
                out(CROSS[2], p(1f, -6f, 15f, 0f, 0f, 0f, 8f, 22f, 1f, 14f)),
                k(9f, p(1f, -6.5f, 14f, 0f, -1f, 0f, 8f, 22f, 1f, 12f)),
                k(13f, TP_REST)};
        FP_STRIKES[2] = new Key[]{
                k(3f, p(8f, -12f, 5f, 2f, 0f, 0f, 8f, 22f, 1f, 0f)),
                k(4.2f, p(8.3f, -12.3f, 4.4f, 2f, 0f, 0f, 8f, 22f, 1f, 0f)),
                out(CROSS[2], aimed(3f, -8f, 18f, 8f)),
                k(9f, aimed(3.2f, -8.3f, 17.4f, 8f)),
                k(13f, FP_REST)};

        // 4. Overhead: raise high, hold a beat, then drive down.
        TP_STRIKES[3] = new Key[]{
                k(4.5f, p(4f, 10f, 0f, 0f, 112f, 0f, 12f, 22f, 1f, 0f)),
                k(7.8f, p(4f, 11f, -1f, 0f, 118f, 0f, 12f, 22f, 1f, 0f)),
                in(8.6f, p(3f, 6f, 8f, 0f, 40f, 0f, 12f, 22f, 1f, 0f)),
                out(CROSS[3], p(2f, -8f, 11f, 0f, -55f, 0f, 12f, 22f, 1f, 0f)),
                k(15f, p(2f, -8.4f, 11f, 0f, -56f, 0f, 12f, 22f, 1f, 0f)),
                k(20f, TP_REST)};
        FP_STRIKES[3] = new Key[]{
                k(4.5f, p(8f, 1f, 14f, -6f, 78f, 0f, 12f, 22f, 1f, 0f)),
                k(7.8f, p(8f, 2f, 13.5f, -6f, 82f, 0f, 12f, 22f, 1f, 0f)),
                in(8.6f, p(5f, -3f, 16f, 0f, 30f, 0f, 12f, 22f, 1f, 0f)),
                out(CROSS[3], p(3f, -13f, 16f, 0f, -50f, 0f, 12f, 22f, 1f, 0f)),
                k(15f, p(3f, -13.4f, 16f, 0f, -51f, 0f, 12f, 22f, 1f, 0f)),
                k(20f, FP_REST)};
    }

    // ================= timeline evaluation =================

    private static Pose run(Key[] ks, double ts, Pose rest) {
        // At or before time zero the caller's rest pose is returned unchanged, and the first
        // segment blends out of that same rest.
        if (ts <= 0) {
            return rest;
        }
        // Past the last key the timeline is over and null is returned; callers take null as
        // finished.
        if (ts > ks[ks.length - 1].t) {
            return null;
        }
        // Points are numbered with rest as point 0 and key i as point i + 1, so there is one more
        // point than keys.
        int n = ks.length + 1;
        int i = 0;
        // Keys must be in ascending time; the first key whose time reaches ts ends the segment. A
        // ts exactly on a key gives u = 1 and lands on that key.
        while (i < ks.length && ts > ks[i].t) {
            i++;
        }
        float t0 = i == 0 ? 0f : ks[i - 1].t;
        float t1 = ks[i].t;
        // The ease of the key that ends the segment shapes the whole segment. The guard keeps two
        // keys at the same time from dividing by zero.
        float u = ease(ks[i].ease, (ts - t0) / Math.max(0.0001f, t1 - t0));
        float[] a = point(ks, rest, i).values();
        float[] b = point(ks, rest, i + 1).values();
        b[3] = a[3] + Mth.m_14177_(b[3] - a[3]); // yaw along the short arc
        // Point 0 and the last point get zero slopes, so a timeline starts and ends at rest.
        float[] m0 = tangent(ks, rest, i, n);
        float[] m1 = tangent(ks, rest, i + 1, n);
        float dt = t1 - t0;
        float u2 = u * u;
        float u3 = u2 * u;
        // These are the cubic Hermite basis weights. They are evaluated on the eased u, so the
        // ease and the spline act together.
        float h00 = 2f * u3 - 3f * u2 + 1f;
        float h10 = u3 - 2f * u2 + u;
        float h01 = -2f * u3 + 3f * u2;
        float h11 = u3 - u2;
        float[] v = new float[Pose.N];
        for (int c = 0; c < Pose.N; c++) {
            // Position, yaw and pitch follow the Hermite spline; roll,
            // slide, off-hand values and twist are interpolated directly.
            v[c] = c <= 4
                    ? h00 * a[c] + h10 * dt * m0[c] + h01 * b[c] + h11 * dt * m1[c]
                    : Mth.m_14179_(u, a[c], b[c]);
        }
        return Pose.of(v);
    }

    private static Pose point(Key[] ks, Pose rest, int index) {
        return index == 0 ? rest : ks[index - 1].pose;
    }

    private static float time(Key[] ks, int index) {
        return index == 0 ? 0f : ks[index - 1].t;
    }

    /**
     * Catmull-Rom style slope: the change between the two neighbouring points divided by the time
     * between them.
     */
    private static float[] tangent(Key[] ks, Pose rest, int index, int count) {
        float[] slope = new float[Pose.N];
        if (index <= 0 || index >= count - 1) {
            return slope;
        }
        float[] before = point(ks, rest, index - 1).values();
        float[] after = point(ks, rest, index + 1).values();
        float[] current = point(ks, rest, index).values();
        before[3] = current[3] + Mth.m_14177_(before[3] - current[3]);
        after[3] = current[3] + Mth.m_14177_(after[3] - current[3]);
        float dt = Math.max(0.0001f, time(ks, index + 1) - time(ks, index - 1));
        for (int k = 0; k < Pose.N; k++) {
            slope[k] = (after[k] - before[k]) / dt;
        }
        // Flatten the tangent when either neighbouring segment barely
        // moves, so holds don't overshoot.
        float startSpan = 0f;
        float endSpan = 0f;
        for (int k = 0; k < 5; k++) {
            startSpan += Math.abs(current[k] - before[k]);
            endSpan += Math.abs(after[k] - current[k]);
        }
        // The span adds pixels and degrees over x, y, z, yaw and pitch. In the plant hold, y moves
        // from -10 to -10.2, a span of 0.2, so the slope drops to zero and the hold does not
        // bulge.
        if (startSpan < 2f || endSpan < 2f) {
            slope = new float[Pose.N];
        }
        return slope;
    }

    public static Pose strike(boolean first, int round, double ts, Pose rest) {
        // The round is clamped to 0..3, so any int picks a strike.
        return run((first ? FP_STRIKES : TP_STRIKES)[Mth.m_14045_(round, 0, 3)], ts, rest);
    }

    /**
     * Only third-person keys are read, so each first-person strike must end on the same tick as
     * its third-person twin.
     */
    public static float strikeLength(int round) {
        Key[] ks = TP_STRIKES[Mth.m_14045_(round, 0, 3)];
        return ks[ks.length - 1].t;
    }

    public static Pose plant(boolean first, double ts, Pose rest) {
        return run(first ? FP_PLANT : TP_PLANT, ts, rest);
    }

    public static Pose thrown(boolean first, double ts, Pose rest) {
        return run(first ? FP_THROW : TP_THROW, ts, rest);
    }

    /**
     * Charging pose: the yaw spins up with the pull and keeps turning
     * faster once it passes {@code fill}, with a small vertical bob. The
     * pose blends in from {@code rest} over the first five ticks.
     */
    public static Pose charge(boolean first, double pull, int fill, Pose rest) {
        double full = Math.max(0.0, pull);
        double loaded = Math.min(full, fill);
        // The yaw speed is 12 + 34 * loaded / fill per tick and reaches 46 at full charge, the
        // same rate the overdraw term keeps. With fill = 20, 10 ticks give 205 degrees and 20
        // ticks give 580. fill must be positive.
        double drawYaw = 12.0 * loaded + 17.0 * loaded * loaded / fill;
        double overdraw = Math.max(0.0, full - fill);
        drawYaw += overdraw * 46.0;

        Pose held = first
                ? p(2f, 10f, 16f, 0f, 4f, 0f, 16f, 16f, 0f, 0f)
                : p(3f, 11f, 1f, 0f, 4f, 0f, 16f, 16f, 0f, 0f);
        // Bob of 0.35 px with a period of about 14 ticks.
        held = held.shifted(0f, (float) Math.sin(full * 0.45) * 0.35f, 0f);
        held = held.yaw((float) Mth.m_14175_(drawYaw));
        // The blend from rest is complete after 5 ticks of pull. From then on the held pose is
        // returned as is.
        float intro = (float) smooth(full / 5.0);
        if (intro >= 1f) {
            return held;
        }
        return rest.lerp(held, intro);
    }

    private static float ease(Ease e, double u) {
        double x = Mth.m_14008_(u, 0, 1);
        return switch (e) {
            case SMOOTH -> (float) smooth(x);
            // OUT starts fast and settles, and IN starts slow. Both are clamped to [0, 1].
            case OUT -> (float) (1 - Math.pow(1 - x, 2.8));
            case IN -> (float) Math.pow(x, 1.8);
        };
    }

    /** Smoothstep on [0, 1]. */
    static double smooth(double u) {
        double x = Mth.m_14008_(u, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ================= the shared solver =================

    /** Unit shaft direction from the pose's yaw and pitch. */
    public static Vector3f shaft(Pose p) {
        float yr = p.yaw * 0.017453292f;
        float pr = p.pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yr) * Mth.m_14089_(pr), Mth.m_14031_(pr),
                Mth.m_14089_(yr) * Mth.m_14089_(pr));
    }

    /** The flat axis: perpendicular to the shaft, horizontal at zero roll
     *  and turned about the shaft by the pose's roll. */
    public static Vector3f flat(Pose p, Vector3f s) {
        // Up crossed with the shaft is horizontal and at right angles to it. When the shaft is
        // almost vertical this vector nearly vanishes, so the fallback axis is used.
        Vector3f b = new Vector3f(0, 1, 0).cross(s);
        if (b.lengthSquared() < 0.0001f) {
            b = new Vector3f(0, 0, 1).cross(s); // shaft (nearly) vertical
        }
        b.normalize();
        // This completes a frame about the shaft. Roll 0 gives b, and roll 90, as in the sweep
        // strike, gives o.
        Vector3f o = new Vector3f(s).cross(b).normalize();
        float rr = p.roll * 0.017453292f;
        return b.mul(Mth.m_14089_(rr)).add(o.mul(Mth.m_14031_(rr))).normalize();
    }

    /**
     * A solved rig: main-arm and off-arm angles {@code [x, y, z]}, the
     * off-hand weight, pommel position, shaft and flat axes, hand position
     * and the twist in radians.
     */
    public record Solve(
            float rx,
            float ry,
            float rz,
            float lx,
            float ly,
            float lz,
            float offWeight,
            Vector3f pommel,
            Vector3f shaft,
            Vector3f flat,
            Vector3f hand,
            float twist
    ) {
        /** Tip of the shaft. */
        public Vector3f tip() {
            // The tip sits LENGTH beyond the pommel.
            return new Vector3f(pommel).add(shaft.mul(LENGTH, new Vector3f()));
        }
    }

    /**
     * Solves the arms for a pose.
     *
     * @param mirrorFacing mirrors the rig on x, including the twist
     */
    public static Solve solve(Pose p, boolean mirrorFacing) {
        float mm = mirrorFacing ? -1f : 1f;
        float a = p.twist * 0.017453292f * mm;
        Vector3f s = shaft(p);
        Vector3f o = flat(p, s);
        // The mirror flips x before the twist, so the twist turns the already mirrored rig. Its
        // angle is negated to match.
        s.x *= mm;
        o.x *= mm;
        Vector3f g = new Vector3f(p.x * mm, p.y, p.z);
        rotY(s, a);
        rotY(o, a);
        rotY(g, a);

        // Shoulder anchors turn with the rig; the hand sits one arm length
        // from the main shoulder toward the authored grip.
        Vector3f twirlAnchor = rotY(new Vector3f(5f * mm, -2f, 0f), a);
        Vector3f offTwirlAnchor = rotY(new Vector3f(-5f * mm, -2f, 0f), a);
        // The authored position sets only the direction. The hand always sits ARM from the
        // shoulder. For TP_REST, rel is (0.5, -10, 2) with length about 10.2, so the hand lands
        // about 9.8 below the anchor.
        Vector3f rel = new Vector3f(g).sub(twirlAnchor);
        // A grip on the anchor itself would not normalize, so the arm hangs straight down.
        if (rel.lengthSquared() < 1e-4f) {
            rel.set(0f, -1f, 0f);
        }
        Vector3f grip = new Vector3f(rel).normalize();
        Vector3f hand = new Vector3f(twirlAnchor).add(new Vector3f(grip).mul(ARM));
        Vector3f pommel = new Vector3f(hand).sub(s.mul(p.slide, new Vector3f()));

        // This turns grip in place and now points from the hand to the shoulder. An arm hanging
        // straight down gives both angles zero.
        Vector3f gripArm = grip.mul(-1f);
        float rxm = (float) Math.asin(Mth.m_14036_(gripArm.z, -1f, 1f));
        float rym = 0f;
        float rzm = (float) Math.atan2(-gripArm.x, gripArm.y);

        // The off arm aims at its spot on the shaft; its weight fades as
        // the reach grows past the arm length.
        float lxm = 0f;
        float lym = 0f;
        float lzm = 0f;
        float offWeight = 0f;
        // With no off-hand weight the off arm keeps zero angles and weight 0.
        if (p.offW > 0.001f) {
            Vector3f secondHandTarget = new Vector3f(pommel).add(s.mul(p.offAt, new Vector3f()));
            Vector3f toSecond = new Vector3f(secondHandTarget).sub(offTwirlAnchor);
            // The weight is 1 at a reach up to 10 and 0 at 17 or more; a reach of 13.5 gives 0.5.
            // The length must be read before the normalize below, which changes toSecond in place.
            offWeight = Mth.m_14036_(1f - (toSecond.length() - 10f) / 7f, 0f, 1f)
                    * Mth.m_14036_(p.offW, 0f, 1f);
            Vector3f off = toSecond.normalize().mul(-1f);
            lxm = (float) Math.asin(Mth.m_14036_(off.z, -1f, 1f));
            lzm = (float) Math.atan2(-off.x, off.y);
        }
        return new Solve(rxm, rym, rzm, lxm, lym, lzm, offWeight, pommel, s, o, hand, a);
    }

    /** Rotate in place about +Y by {@code a} radians. */
    static Vector3f rotY(Vector3f v, float a) {
        // Zero twist returns the same vector untouched. Otherwise v itself is changed.
        if (a == 0f) {
            return v;
        }
        float cs = Mth.m_14089_(a);
        float sn = Mth.m_14031_(a);
        float ox = v.x * cs - v.z * sn;
        float oz = v.x * sn + v.z * cs;
        v.x = ox;
        v.z = oz;
        return v;
    }

    /** Maps a local-space point into world space for the given yaw in
     *  degrees. */
    public static Vector3f toWorld(Vector3f local, float yaw) {
        float yr = yaw * 0.017453292f;
        float s = Mth.m_14031_(yr);
        float c = Mth.m_14089_(yr);
        // With yaw 0 a point maps to (-x, y, z), so local x is flipped. The input is not changed.
        return new Vector3f(-c * local.x - s * local.z, local.y,
                -s * local.x + c * local.z);
    }

    /**
     * An unsolved rig taken straight from a pose: pommel, shaft and flat
     * axes, grip, off-hand point and clamped off-hand weight, mirrored on x
     * by {@code mirror}.
     */
    public record Held(Vector3f pommel, Vector3f shaft, Vector3f flat,
                       Vector3f grip, Vector3f second, float offW) {
        public Vector3f tip() {
            return new Vector3f(pommel).add(new Vector3f(shaft).mul(LENGTH));
        }
    }

    /**
     * Unlike solve, the grip is the authored position as given, with no arm-length reach and no
     * twist. mirror multiplies x, so pass 1 or -1.
     */
    public static Held held(Pose p, float mirror) {
        Vector3f s = shaft(p);
        Vector3f o = flat(p, s);
        s.x *= mirror;
        o.x *= mirror;
        Vector3f grip = new Vector3f(p.x * mirror, p.y, p.z);
        Vector3f pommel = new Vector3f(grip).sub(new Vector3f(s).mul(p.slide));
        Vector3f second = new Vector3f(pommel).add(new Vector3f(s).mul(p.offAt));
        return new Held(pommel, s, o, grip, second, Mth.m_14036_(p.offW, 0f, 1f));
    }

    /** Charge duration in ticks, from {@link JudgmentRules}. */
    static int fill(boolean amplified) {
        return JudgmentRules.chargeTicks(amplified);
    }
}

package com.example.mymod.tianshu.client;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * What the sword does, moment by moment, in first and third person.
 *
 * Every move is a keyframe track with per-segment easing. Once a track runs
 * out, its last key is held until the move's length, and then eased back to
 * the rest pose over {@link #RETURN_TICKS}. The arm solve turns a pose into
 * the arm-bone angles that hold the blade there.
 */
public final class TianshuChoreo {
    /**
     * Holds only static poses, tracks and helpers, so it is never instantiated.
     */
    private TianshuChoreo() {}

    public static final float CROSS_LAG = 1.5f;

    /**
     * Where the sword is on one tick: the grip's position, the blade's yaw
     * and pitch, the edge's roll about the blade's own length, the handle's
     * twist, how far the offhand is on it, and the offhand's own pitch and
     * spread.
     */
    public record Pose(
            float x, float y, float z,
            float yaw, float pitch,
            float roll,
            float twist,
            float two,
            float offPitch,
            float offSpread) {
        /**
         * Every field, yaw and pitch included, is blended as a plain number with no wrap at ±180.
         * A segment from 170 to -170 sweeps 340 degrees the long way, and overhead pitches like
         * 150 rely on that.
         */
        Pose lerp(Pose b, float t) {
            return new Pose(
                    Mth.m_14179_(t, x, b.x), Mth.m_14179_(t, y, b.y), Mth.m_14179_(t, z, b.z),
                    Mth.m_14179_(t, yaw, b.yaw), Mth.m_14179_(t, pitch, b.pitch),
                    Mth.m_14179_(t, roll, b.roll), Mth.m_14179_(t, twist, b.twist),
                    Mth.m_14179_(t, two, b.two),
                    Mth.m_14179_(t, offPitch, b.offPitch), Mth.m_14179_(t, offSpread, b.offSpread));
        }

        /** The same pose lying the edge some way up. */
        Pose roll(float r) {
            return new Pose(x, y, z, yaw, pitch, r, twist, two, offPitch, offSpread);
        }

        /** The same pose with its handle twisted some way round. */
        Pose twist(float a) {
            return new Pose(x, y, z, yaw, pitch, roll, a, two, offPitch, offSpread);
        }

        /** The same pose with the offhand settling on to it. */
        Pose two(float a) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, a, offPitch, offSpread);
        }

        /** The same pose with the offhand set aside. */
        Pose off(float p, float s) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, two, p, s);
        }

        /** The blade's own direction, as a unit vector. */
        public Vector3f blade() {
            return direction(yaw, pitch);
        }

        public Vector3f grip() {
            return new Vector3f(x, y, z);
        }
    }

    /**
     * How the segment reaches a key.
     */
    enum Ease {
        /** slow in, slow out */
        SMOOTH,
        /** flies, then settles */
        OUT,
        /** gathers, then goes */
        IN
    }

    /**
     * The ease belongs to the segment that ends at this key. Keys in a track must rise strictly in
     * t, and the first must be above 0.
     */
    record Key(float t, Pose pose, Ease ease) {}

    public enum Move {
        /**
         * Each contact tick equals the time of a key in both tracks: the OUT keys for L1 and L2,
         * the IN keys for R. Retime them together.
         */
        L1(10f, new float[] {2.0f}),
        L2(11f, new float[] {2.5f}),
        R(22f, new float[] {1.5f, 5.5f, 9.5f, 14.5f});

        public final float length;
        /** Ticks on which the blade lands. */
        public final float[] contact;

        Move(float length, float[] contact) {
            this.length = length;
            this.contact = contact;
        }
    }

    public static final int[] R_HITS = {0, 4, 8, 13};

    /** Ticks to come home. At 20Hz, a quarter of a second. */
    public static final float RETURN_TICKS = 5.0f;

    public static final float TP_SCALE = 0.85f;
    public static final float FP_SCALE = 1.35f;

    /**
     * Distance from the first-person grip to the tip of the reference sword.
     */
    public static final float FP_TIP = 23.76f;

    private static Pose p(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * A pose at {@code (x, y, z)} whose blade, {@link #FP_TIP} long, is aimed
     * so that its tip ends on the centre line of view.
     */
    static Pose center(float x, float y, float z) {
        // For the tip to sit on the view axis, its x and y must cancel the grip's. The blade's
        // FP_TIP length then leaves h for the forward reach. For center(3.5, -6.5, 17): rem =
        // 564.54 - 54.5 = 510.04, h ≈ 22.58, yaw ≈ -8.8 and pitch ≈ 15.9. z plays no part in the
        // aim.
        float rem = FP_TIP * FP_TIP - (x * x + y * y);
        // If the grip sits FP_TIP or more off the axis, the tip cannot reach it. The blade still
        // leans toward the axis but ends short of it.
        float h = rem > 0f ? Mth.m_14116_(rem) : 23.76f;
        return p(x, y, z,
                (float) Math.toDegrees(Math.atan2(-x, h)),
                (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + h * h))));
    }

    /**
     * The first-person rest: low at the right, just under where the L1 and L2 tracks end, the
     * blade leaning up and away with the edge turned most of the way up.
     */
    public static final Pose FP_REST = p(8.0f, -11.0f, 10.0f, -10f, 34f).roll(70f);

    // ---- Third person -----------------------------------------------------

    public static final Pose TP_REST = p(6.0f, -11.5f, 3.5f, 8f, 28f).off(0f, 4f);
    public static final Pose TP_MOUNTED = p(7.5f, -7.0f, 5.0f, 18f, 70f).off(0f, 4f);

    /**
     * Indexed by Move ordinal. Every Move needs a track in both tables, or sample and finished
     * fail on it.
     */
    private static final Key[][] TP = new Key[Move.values().length][];
    private static final Key[][] FP = new Key[Move.values().length][];

    static {
        TP[Move.L1.ordinal()] = new Key[] {
                k(0.8f, p(6.0f, -7.0f, -3.0f, -4f, -8f).twist(-18f).off(8f, 6f)),
                out(2.0f, p(2.5f, -3.5f, 10.0f, -2f, -3f).twist(20f).off(-40f, 18f)),
                k(4.5f, p(2.5f, -3.8f, 9.8f, -2f, -4f).twist(18f).off(-36f, 16f)),
                k(7.5f, p(5.5f, -9.0f, 5.0f, 4f, 12f).twist(4f).off(-6f, 8f))
        };
        TP[Move.L2.ordinal()] = new Key[] {
                k(1.0f, p(6.5f, -5.0f, -4.0f, 4f, 0f).roll(90f).twist(-32f).off(30f, -10f)),
                out(2.5f, p(1.5f, -3.0f, 10.5f, 0f, -2f).roll(90f).twist(34f).off(-55f, 24f)),
                k(5.5f, p(1.5f, -3.3f, 10.3f, 0f, -3f).roll(90f).twist(30f).off(-50f, 22f)),
                k(8.5f, p(5.5f, -9.0f, 5.0f, 4f, 12f).twist(4f).off(-6f, 8f))
        };
        TP[Move.R.ordinal()] = new Key[] {
                k(0.7f, p(8.0f, 2.0f, 2.0f, 55f, 62f).twist(-24f).off(10f, 20f)),
                in(1.5f, p(3.0f, -3.0f, 10.0f, -6f, 4f).twist(4f).off(-10f, 14f)),

                out(2.8f, p(-3.0f, -9.0f, 6.0f, -72f, -38f).twist(26f).off(-22f, 20f)),
                k(4.3f, p(-3.5f, -10.0f, 5.0f, -88f, -44f).twist(30f).off(-20f, 20f)),

                in(5.5f, p(2.0f, -4.0f, 10.0f, 2f, 0f).off(-12f, 14f)),
                out(6.8f, p(8.0f, 1.0f, 4.0f, 76f, 46f).twist(-26f).off(6f, 22f)),

                // Two-handed, overhead and down.
                k(8.3f, p(1.5f, 7.0f, 1.0f, 0f, 150f).two(1.0f)),
                in(9.5f, p(1.0f, -2.0f, 10.5f, 0f, 18f).two(1.0f)),
                out(10.6f, p(0.5f, -10.0f, 8.0f, 0f, -55f).two(1.0f)),
                k(12.4f, p(9.0f, -9.0f, -1.0f, 118f, -28f).two(1.0f).twist(-40f)),

                // The landing.
                in(14.5f, p(2.0f, -3.0f, 11.0f, 0f, 6f).two(0.4f).twist(6f).off(-10f, 16f)),
                out(16.0f, p(-6.0f, 3.0f, 6.0f, -102f, 40f).twist(42f).off(-28f, 26f)),
                k(19.0f, p(-5.0f, 4.0f, 5.0f, -96f, 46f).twist(38f).off(-24f, 24f))
        };
        FP[Move.L1.ordinal()] = new Key[] {
                k(0.8f, p(7.0f, -9.0f, 6.0f, -16f, 18f).roll(20f)),
                out(2.0f, center(3.5f, -6.5f, 17.0f).roll(0f)),
                k(4.5f, center(3.5f, -6.7f, 16.5f).roll(0f)),
                k(7.5f, p(8.0f, -10.0f, 11.0f, -12f, 30f).roll(70f))
        };
        FP[Move.L2.ordinal()] = new Key[] {
                k(1.0f, p(10.0f, -8.0f, 3.0f, -6f, 10f).roll(90f)),
                out(2.5f, center(2.0f, -5.0f, 20.0f).roll(90f)),
                k(5.5f, center(2.0f, -5.2f, 19.5f).roll(90f)),
                k(8.5f, p(8.0f, -10.0f, 11.0f, -12f, 30f).roll(90f))
        };
        FP[Move.R.ordinal()] = new Key[] {
                k(0.7f, p(12.0f, -2.0f, 8.0f, 40f, 55f).roll(90f)),
                in(1.5f, center(4.0f, -6.0f, 14.0f).roll(90f)),

                out(2.8f, p(-7.0f, -13.0f, 11.0f, -55f, -35f).roll(90f)),
                k(4.3f, p(-8.0f, -13.0f, 10.0f, -60f, -40f).roll(90f)),

                in(5.5f, center(2.0f, -8.0f, 14.0f).roll(90f)),
                out(6.8f, p(12.0f, -3.0f, 9.0f, 55f, 45f).roll(90f)),

                // Two-handed, overhead and down.
                k(8.3f, p(4.0f, -2.0f, 13.0f, 0f, 108f).roll(90f).two(1.0f)),
                in(9.5f, center(2.0f, -5.0f, 15.0f).roll(90f).two(1.0f)),
                out(10.6f, p(1.0f, -14.0f, 11.0f, 0f, -60f).roll(90f).two(1.0f)),
                k(12.4f, p(13.0f, -12.0f, 7.0f, 70f, -25f).roll(90f).two(1.0f)),

                in(14.5f, center(3.0f, -7.0f, 15.0f).roll(90f).two(0.4f)),
                out(16.0f, p(-7.0f, -4.0f, 14.0f, -60f, 48f).roll(90f)),
                k(19.0f, p(-6.0f, -3.5f, 14.0f, -56f, 50f).roll(90f))
        };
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

    // ---- Evaluation -------------------------------------------------------

    public static Pose sample(boolean firstPerson, Move m, double tt, Pose entry, Pose rest) {
        Key[] track = (firstPerson ? FP : TP)[m.ordinal()];
        // entry is only ever blended into the first key. Later segments run key to key.
        if (tt <= 0.0) {
            return entry;
        }
        if (tt <= track[0].t) {
            return entry.lerp(track[0].pose, ease(track[0].ease, tt / track[0].t));
        }
        for (int i = 1; i < track.length; i++) {
            if (tt <= track[i].t) {
                // span is never 0/0. A key sharing its predecessor's time is unreachable, because
                // the earlier key already caught tt.
                double span = (tt - track[i - 1].t) / (track[i].t - track[i - 1].t);
                return track[i - 1].pose.lerp(track[i].pose, ease(track[i].ease, span));
            }
        }
        // Past the track: hold the last key until the move's length, then
        // ease back to rest.
        Pose last = track[track.length - 1].pose;
        // The hold runs from the last key to the move's length. L1 holds from 7.5 to 10 and is
        // home at 15. R holds from 19 to 22 and is home at 27.
        double since = tt - Math.max(m.length, track[track.length - 1].t);
        if (since <= 0) {
            return last;
        }
        return last.lerp(rest, (float) smooth(since / RETURN_TICKS));
    }

    /** Whether the move and its return to rest are over. */
    public static boolean finished(Move m, double tt) {
        // Reads the third-person track even for first person. This holds only while each FP track
        // ends at the same time as its TP track (7.5, 8.5 and 19 here).
        Key[] track = TP[m.ordinal()];
        return tt >= Math.max(m.length, track[track.length - 1].t) + RETURN_TICKS;
    }

    private static float ease(Ease e, double u) {
        // Clamping lets callers pass any span. At u = 0.5, SMOOTH gives 0.5, OUT about 0.835 and
        // IN about 0.287.
        u = Mth.m_14008_(u, 0.0, 1.0);
        return switch (e) {
            case SMOOTH -> (float) smooth(u);
            case OUT -> (float) (1.0 - Math.pow(1.0 - u, 2.6));
            case IN -> (float) Math.pow(u, 1.8);
        };
    }

    static double smooth(double u) {
        u = Mth.m_14008_(u, 0.0, 1.0);
        // Smoothstep: zero slope at both ends, so the return home neither jerks off the held pose
        // nor snaps on to rest.
        return u * u * (3.0 - 2.0 * u);
    }

    // ---- Frames -----------------------------------------------------------

    /**
     * The unit vector for a yaw and pitch in degrees: yaw 0 points along +Z,
     * positive yaw turns toward +X, positive pitch points up.
     */
    public static Vector3f direction(float yaw, float pitch) {
        float yr = yaw * 0.017453292f;
        float pr = pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yr) * Mth.m_14089_(pr), Mth.m_14031_(pr), Mth.m_14089_(yr) * Mth.m_14089_(pr));
    }

    /**
     * The flat the edge stands in at this roll: the blade's horizontal side
     * at 0, turned about the blade by the given angle in degrees.
     */
    public static Vector3f restingFlat(Vector3f blade, float rollDeg) {
        // Up × blade lies level and across the blade. Its length falls with the blade's angle from
        // vertical.
        Vector3f lat = new Vector3f(0, 1, 0).cross(blade);
        // Within about half a degree of vertical, that length is too small to normalise reliably,
        // so the Z axis stands in for up.
        if (lat.lengthSquared() < 1.0E-4f) {
            lat = new Vector3f(0, 0, 1).cross(blade);
        }
        lat.normalize();
        // Together with lat this spans the plane across the blade. Roll 0 gives lat and roll 90
        // gives local.
        Vector3f local = new Vector3f(blade).cross(lat).normalize();
        float a = rollDeg * 0.017453292f;
        return lat.mul(Mth.m_14089_(a)).add(local.mul(Mth.m_14031_(a))).normalize();
    }

    /**
     * The flat the edge stands in: the resting flat, turned toward
     * {@code toward} the further that vector stands off the blade's axis.
     */
    public static Vector3f flat(Vector3f blade, float restRollDeg, Vector3f toward) {
        Vector3f resting = restingFlat(blade, restRollDeg);
        // This keeps only the part of toward that lies across the blade. Its length, not just its
        // direction, sets how far the flat turns, so toward need not be a unit vector.
        Vector3f across = new Vector3f(toward).sub(new Vector3f(blade).mul(blade.dot(toward)));
        float len = across.length();
        // Below 0.3 the direction is unsteady, so the resting flat is kept.
        if (len < 0.3f) {
            return resting;
        }
        across = new Vector3f(blade).cross(across).normalize();
        // Take the nearer face.
        if (across.dot(resting) < 0f) {
            // Without this flip, the blend toward a nearly opposite face would pass near zero
            // length and turn the edge half round.
            across.negate();
        }
        // Fully turned at len 5.3. At len 2.8 the weight is 0.5.
        return resting.lerp(across, Mth.m_14036_((len - 0.3f) / 5f, 0f, 1f)).normalize();
    }

    /**
     * A frame with its arms solved out of it: where the blade is in the
     * body's coordinates, the hand it sits in, and the angles to put those
     * hand-bones at.
     */
    public record Solve(
            float rx, float ry, float rz,
            float lx, float ly, float lz,
            float offWeight,
            /** The hand on the blade, body frame. */
            Vector3f hand,
            /** The blade's direction, body frame (already mirrored). */
            Vector3f blade,
            /** The handle's twist, radians (already mirrored). */
            float twist) {}

    /**
     * The arm-bone angles for one pose. The pose is mirrored for the left
     * hand and turned about the vertical by its twist; the main arm points
     * at the grip, and the offhand reaches for the hilt when the pose asks
     * for two hands.
     */
    public static Solve solve(Pose pose, boolean leftHanded) {
        // The pose data is authored right-handed. For the left hand, x is mirrored, and so is the
        // twist's direction.
        float m = leftHanded ? -1f : 1f;
        float t = pose.twist * 0.017453292f * m;
        Vector3f blade = pose.blade();
        blade.x *= m;
        rotY(blade, t);
        Vector3f grip = rotY(new Vector3f((pose.x) * m, pose.y, pose.z), t);

        // The shoulders sit 5 either side of centre and 2 down, and turn with the twist. s1 is the
        // sword arm's shoulder.
        Vector3f s1 = rotY(new Vector3f(5 * m, -2, 0), t);
        Vector3f s2 = rotY(new Vector3f(-5 * m, -2, 0), t);

        Vector3f h1 = new Vector3f(grip).sub(s1);
        if (h1.lengthSquared() < 1.0E-4f) {
            // A grip exactly on the shoulder has no direction, so the arm falls back to hanging
            // straight down.
            h1.set(0, -1, 0);
        }
        h1.normalize();
        // The hand is set at full reach along the arm's line, not at the grip itself.
        Vector3f hand = new Vector3f(s1).add(new Vector3f(h1).mul(ARM));
        float[] r = armAngles(h1);

        float offW = 0f;
        float[] l = new float[] {0, 0, 0};
        if (pose.two > 0.01f) {
            // The offhand takes the hilt 2.55 (ARM × 0.255) behind the main hand along the blade.
            Vector3f hand2 = new Vector3f(hand).sub(new Vector3f(blade).mul(ARM * 0.255f));
            Vector3f h2 = new Vector3f(hand2).sub(s2);
            // The offhand's weight fades out as the hilt moves beyond its reach.
            float far = h2.length();
            // Full weight up to ARM and none from ARM + 5. At far = 12.5 the weight is 0.5 ×
            // pose.two.
            offW = Mth.m_14036_(1f - (far - ARM) / 5f, 0f, 1f) * pose.two;
            h2.normalize();
            l = armAngles(h2);
        }
        return new Solve(r[0], r[1], r[2], l[0], l[1], l[2], offW, hand, blade, t);
    }

    /**
     * The three angles that point a vanilla arm-bone along {@code h}, a unit
     * vector from shoulder to hand in the body's frame.
     */
    private static float[] armAngles(Vector3f h) {
        // For the arm hanging straight down, (0, -1, 0), both angles come out 0.
        float x = -h.x;
        float y = -h.y;
        // The clamp keeps asin from a NaN when a normalised z overshoots 1 by rounding.
        float pitch = (float) Math.asin(Mth.m_14036_(-h.z, -1f, 1f));
        float yaw = (float) Math.atan2(-x, y);
        // The middle angle is always 0. The arm is never turned about its own length.
        return new float[] {pitch, 0f, yaw};
    }

    /** Y-axis rotation in place. */
    static Vector3f rotY(Vector3f v, float r) {
        // Returns the same vector, changed in place. Callers that need the original must copy it
        // first.
        if (r == 0f) {
            return v;
        }
        float c = Mth.m_14089_(r);
        float s = Mth.m_14031_(r);
        float nx = v.x * c - v.z * s;
        float nz = v.x * s + v.z * c;
        v.x = nx;
        v.z = nz;
        return v;
    }

    /** Body frame carried into world at this yaw. */
    public static Vector3f toWorld(Vector3f v, float bodyYaw) {
        float yr = bodyYaw * 0.017453292f;
        float sy = -Mth.m_14031_(yr), cy = Mth.m_14089_(yr);
        float sf = -Mth.m_14089_(yr), cf = -Mth.m_14031_(yr);
        // Y passes through unchanged. The result is a new vector and v is left as it was.
        return new Vector3f(sf * v.x + sy * v.z, v.y, cf * v.x + cy * v.z);
    }

    /**
     * The same pose carried through a shoulder swing: the grip turned about
     * the shoulder's pitch axis by {@code shoulder} radians, the blade's
     * direction with it. Roll, twist and the offhand values are kept.
     */
    public static Pose swung(Pose p, float shoulder) {
        // Near-zero swings return the very same Pose instance.
        if (Math.abs(shoulder) < 1.0E-4f) {
            return p;
        }
        // The right shoulder, unmirrored and untwisted. Poses are in the authored right-handed
        // frame, before solve mirrors and twists them.
        Vector3f s1 = new Vector3f(5, -2, 0);
        Vector3f grip = p.grip().sub(s1);
        Vector3f blade = p.blade();
        rotX(grip, shoulder);
        rotX(blade, shoulder);
        grip.add(s1);
        // This inverts direction(), so yaw and pitch round-trip with direction()'s conventions.
        float yaw = (float) Math.toDegrees(Math.atan2(blade.x, blade.z));
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14036_(blade.y, -1f, 1f)));
        return new Pose(grip.x, grip.y, grip.z, yaw, pitch, p.roll, p.twist, p.two, p.offPitch, p.offSpread);
    }

    /** X-axis rotation in place, in radians. */
    private static void rotX(Vector3f v, float r) {
        float c = Mth.m_14089_(r), s = Mth.m_14031_(r);
        float ny = v.y * c - v.z * s;
        float nz = v.y * s + v.z * c;
        v.y = ny;
        v.z = nz;
    }

    /** Shoulder-to-hand reach, in model pixels. */
    private static final float ARM = 10.0f;
}

/*
 * Turns a tick t in 0..196 into one pose of a scripted attack, reading keyframe tables through
 * sample, a cubic Hermite interpolator with per-key easing. frame first places the pelvis and body
 * yaw from BODY and builds a body basis around them. It then gets the three weapons from scythe
 * and blade and blends them with the rest weapons over the first and last few ticks. scythe adds
 * tempo-window loops, whole-turn twirls and a short jitter on top of its sampled keys.
 * nearestContact drives both the scythe trail and the frame's charge; all methods are static and
 * the tables are only read here, so calls need no order.
 */
package com.example.mymod.prototype;

import net.minecraft.world.phys.Vec3;

/**
 * Keyframed choreography for the prototype suite.
 */
public final class ProtoSuite {
    private ProtoSuite() { }

    /**
     * Matches the tick of the last row in every table, whose last rows repeat their tick-0 rows
     * (BODY starts and ends at zero), so the pose at LENGTH equals the pose at 0.
     */
    public static final int LENGTH = 196;
    /**
     * Each window brackets the CONTACTS tick at the same index, e.g. {19, 25} holds 22 and {169,
     * 176} holds 172.
     */
    static final int[][] WINDOWS =
            {{19, 25}, {35, 41}, {59, 67}, {84, 92}, {104, 111}, {160, 167}, {169, 176}};
    /** The hit-contact frame inside each window. */
    public static final int[] CONTACTS = {22, 38, 62, 88, 108, 164, 172};
    /** Whole scythe rotations: start tick, end tick, number of turns. */
    static final double[][] TWIRLS = {
            {43.0, 51.0, 1.0}, {67.0, 74.0, 1.0}, {115.0, 128.0, 2.0}, {176.0, 186.0, 1.0}
    };

    /**
     * Easing codes from a key's last column. Each SCYTHE contact key (22, 38, 62, 88, 108, 164,
     * 172) is IN, so its curve is steepest as it arrives, and the key after it is OUT, so the
     * curve leaves just as steeply.
     */
    private static final int SMOOTH = 0, IN = 1, OUT = 2;
    /**
     * Lead codes read by lead; UP yields the same world-up vector as the default branch.
     */
    private static final int RIGHT_ROUND = 1, LEFT_ROUND = 2, OVER = 3, DOWN = 4, UP = 5;

    /**
     * Rows are {tick, yaw degrees, reach from hilt, hilt height above pelvis, pitch degrees, lead
     * code, easing}; with channels 4, sample interpolates the first four values and passes the
     * lead codes and eased fraction through.
     */
    private static final double[][] SCYTHE = {
        {0,      100.0,  0.40, 1.90, 75,   3, SMOOTH},
        {12,     -110.0, 1.00, 2.20, 10,   1, SMOOTH},
        {18,     -138.0, 1.10, 2.10, 6,    1, SMOOTH},
        {22,     0.0,    2.20, 2.00, 0,    1, IN},
        {26,     100.0,  1.80, 3.30, 30,   1, OUT},
        {31,     135.0,  1.30, 3.50, 36,   2, SMOOTH},
        {38,     0.0,    2.30, 1.40, -6,   2, IN},
        {42,     -115.0, 1.60, 0.60, -18,  2, OUT},
        {50,     -55.0,  0.90, 3.40, 60,   3, SMOOTH},
        {56,     -18.0,  0.80, 4.00, 82,   4, SMOOTH},
        {59,     -12.0,  0.80, 4.10, 86,   4, SMOOTH},
        {62,     0.0,    2.00, 2.30, -10,  4, IN},
        {66,     0.0,    2.30, 1.60, -38,  4, OUT},
        {74,     -55.0,  2.00, 1.20, -6,   1, SMOOTH},
        {88,     12.0,   4.30, 1.00, 0,    1, IN},
        {96,     118.0,  5.00, 1.40, 4,    1, OUT},
        {102,    150.0,  4.50, 1.80, 6,    2, SMOOTH},
        {108,    8.0,    2.70, 1.20, 0,    2, IN},
        {114,    -70.0,  1.50, 2.00, 10,   2, OUT},
        {122,    -40.0,  1.00, 2.40, 20,   2, SMOOTH},
        {134,    -12.0,  0.60, 2.40, 4,    4, SMOOTH},
        {146,    0.0,    0.70, 2.60, -6,   4, SMOOTH},
        {158,    0.0,    0.35, 2.70, -10,  4, SMOOTH},
        {164,    0.0,    4.40, 2.40, 14,   4, IN},
        {167,    0.0,    4.60, 2.60, 16,   4, OUT},
        {172,    0.0,    1.20, 2.00, 2,    4, IN},
        {176,    -20.0,  1.00, 2.10, 10,   4, OUT},
        {186,    82.0,   1.60, 2.00, 30,   2, SMOOTH},
        {196,    100.0,  0.40, 1.90, 75,   3, SMOOTH}
    };

    /**
     * Rows are {tick, three pelvis offsets in the cast basis, yaw offset added to the cast yaw,
     * two values passed straight into the Frame, easing}; every row eases SMOOTH.
     */
    private static final double[][] BODY = {
        {0,    0.0,   0.0,   0.0,  0.0,  0.0,  0.0,   0},
        {14,   -0.60, -0.30, -0.40, -55,  -10,  8,     0},
        {18,   -0.80, -0.35, -0.50, -62,  -12,  10,    0},
        {22,   0.60,  0.10,  1.40,  25,   18,   -8,    0},
        {26,   1.60,  0.50,  1.60,  60,   6,    -14,   0},
        {31,   2.00,  0.60,  1.30,  70,   -6,   -10,   0},
        {38,   1.00,  -0.20, 1.80,  -10,  16,   10,    0},
        {42,   -0.40, -0.50, 1.60,  -55,  10,   14,    0},
        {50,   -0.50, 0.60,  1.00,  -20,  -16,  4,     0},
        {59,   -0.30, 1.20,  0.40,  -5,   -26,  0,     0},
        {62,   0.00,  -0.40, 2.40,  0,    34,   0,     0},
        {66,   0.00,  -0.50, 2.70,  0,    28,   0,     0},
        {74,   0.80,  -0.20, 2.20,  -30,  10,   8,     0},
        {88,   -1.80, 0.20,  0.60,  30,   6,    -14,   0},
        {96,   -3.20, 0.60,  -0.60, 55,   -8,   -16,   0},
        {102,  -3.40, 0.80,  -1.00, 60,   -10,  -10,   0},
        {108,  -2.20, 0.30,  0.20,  10,   10,   10,    0},
        {114,  -1.20, 0.10,  0.60,  -35,  8,    12,    0},
        {122,  -0.80, 0.20,  0.20,  -12,  0,    4,     0},
        {134,  -0.60, 0.60,  -1.20, 0,    -12,  0,     0},
        {146,  -0.60, 0.80,  -1.60, 0,    -16,  0,     0},
        {158,  -0.60, 0.70,  -2.10, 0,    -24,  0,     0},
        {164,  -0.40, -0.10, 1.60,  0,    32,   0,     0},
        {167,  -0.40, 0.00,  2.00,  0,    28,   0,     0},
        {172,  -0.40, 0.40,  -0.40, -10,  -22,  4,     0},
        {176,  -0.30, 0.50,  -0.60, -15,  -14,  6,     0},
        {186,  -0.10, 0.20,  -0.30, 5,    0,    0,     0},
        {196,  0.00,  0.00,  0.00,  0,    0,    0,     0}
    };

    /**
     * Rows are {tick, three center offsets in the body basis, three direction components, a value
     * that becomes the Weapon's float}.
     */
    private static final double[][] LEFT = {
        {0,   -0.95, 2.75, -0.60, -0.38, -1.00, -0.28, 0},
        {16,  -1.25, 3.05, -0.25, -0.60, -0.70, 0.20,  0},
        {30,  -1.00, 2.60, -0.90, -0.30, -1.00, -0.50, 0},
        {46,  -1.30, 3.10, -0.20, -0.55, -0.80, 0.25,  0},
        {60,  -1.45, 2.35, -0.60, -0.50, -0.90, -0.20, 0},
        {80,  -0.60, 2.70, -0.95, -0.20, -1.00, -0.40, 0},
        {104, -0.80, 2.90, -0.70, -0.40, -0.90, -0.30, 0},
        {126, -1.30, 3.00, 0.40,  0.35,  0.50,  0.60,  0.2},
        {140, -1.55, 3.45, 1.35,  0.55,  -0.55, 0.45,  0.6},
        {170, -1.50, 3.40, 1.30,  0.55,  -0.55, 0.45,  0.6},
        {184, -1.20, 3.00, 0.20,  -0.30, -0.80, 0.00,  0.2},
        {196, -0.95, 2.75, -0.60, -0.38, -1.00, -0.28, 0}
    };
    /**
     * Same layout as LEFT; its tick-0 row is LEFT's with the x offset and first direction
     * component negated.
     */
    private static final double[][] RIGHT = {
        {0,   0.95,  2.75, -0.60, 0.38,  -1.00, -0.28, 0},
        {20,  1.30,  3.00, -0.30, 0.60,  -0.75, 0.15,  0},
        {34,  1.05,  2.55, -0.95, 0.30,  -1.00, -0.50, 0},
        {50,  1.35,  2.30, -0.50, 0.50,  -0.90, -0.15, 0},
        {64,  1.10,  2.90, -0.70, 0.40,  -0.95, -0.30, 0},
        {86,  1.60,  2.85, -0.20, 0.80,  -0.50, 0.20,  0},
        {108, 1.20,  2.70, -0.60, 0.45,  -0.90, -0.20, 0},
        {130, 1.20,  2.30, 0.40,  -0.30, 0.50,  0.60,  0.2},
        {144, 1.50,  1.55, 1.30,  -0.55, 0.55,  0.45,  0.6},
        {170, 1.50,  1.60, 1.30,  -0.55, 0.55,  0.45,  0.6},
        {186, 1.15,  2.60, 0.10,  0.30,  -0.85, 0.00,  0.2},
        {196, 0.95,  2.75, -0.60, 0.38,  -1.00, -0.28, 0}
    };

    /**
     * gameAge is a free-running clock feeding the bob, restWeapons and the scythe jitter, so those
     * keep moving even when t is held still.
     */
    static ProtoChoreo.Frame frame(ProtoChoreo.Cast cast, double t, double gameAge) {
        ProtoChoreo.Basis basis = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double[] body = sample(BODY, t, 6);
        // The idle pelvis bob fades out as the suite starts and comes back as it ends.
        double accent = 1.0 - ProtoChoreo.smooth(t / 6.0) + ProtoChoreo.smooth((t - 190.0) / 6.0);
        double bob = 0.12 * Math.sin(gameAge * 0.08) * accent;
        // The pelvis offset uses the cast basis; the body basis is then rebuilt around this pelvis
        // with the sampled yaw offset added.
        Vec3 pelvis = basis.at(body[0], body[1] + bob, body[2]);
        float yaw = (float) (cast.yaw() + body[3]);
        ProtoChoreo.Basis bodyBasis = ProtoChoreo.basis(pelvis, yaw);
        ProtoChoreo.Weapon[] rest = ProtoChoreo.restWeapons(bodyBasis, gameAge);
        ProtoChoreo.Weapon[] weapons = new ProtoChoreo.Weapon[3];
        double enter = ProtoChoreo.smooth(t / 6.0);
        double exit = ProtoChoreo.smooth((t - 188.0) / 8.0);
        // The scythe blends in from rest by enter and then back out by exit; the blades get only
        // the entry blend, and LEFT and RIGHT end on their tick-0 rows.
        weapons[0] = rest[0].lerp(scythe(basis, bodyBasis, pelvis, t, gameAge), enter).lerp(rest[0], exit);
        weapons[1] = blade(LEFT, bodyBasis, t).lerp(rest[1], 1.0 - enter);
        weapons[2] = blade(RIGHT, bodyBasis, t).lerp(rest[2], 1.0 - enter);
        // The right shoulder point; grip is a fixed 1.2 units from it toward the scythe grip, so
        // the elbow target stays at arm's reach however far the scythe extends.
        Vec3 right = bodyBasis.at(0.55, 2.45, 0.0);
        Vec3 grip = right.m_82549_(weapons[0].grip().m_82546_(right).m_82541_().m_82490_(1.2));
        // The right hand reaches toward the scythe grip during the suite; the left hand circles,
        // rises for the late section and settles back to rest at the end.
        Vec3 rightElbow = bodyBasis.at(0.62, 1.55, 0.30)
                .m_165921_(grip, ProtoChoreo.smooth((t - 6.0) / 6.0)
                        * (1.0 - ProtoChoreo.smooth((t - 186.0) / 8.0)));
        Vec3 leftElbow = bodyBasis.at(-0.62, 1.55, 0.30)
                .m_165921_(bodyBasis.at(-1.0 - 0.20 * Math.sin(t * 0.15), 2.0 + 0.20 * Math.sin(t * 0.11), -0.10),
                        ProtoChoreo.smooth((t - 8.0) / 8.0))
                .m_165921_(bodyBasis.at(-0.90, 2.60, 0.90), ProtoChoreo.smooth((t - 126.0) / 10.0))
                .m_165921_(bodyBasis.at(-0.62, 1.55, 0.30), ProtoChoreo.smooth((t - 180.0) / 12.0));
        // Full charge at a contact tick, falling linearly to zero eight ticks away: t = 26 is 4
        // ticks from 22, giving 0.5.
        float charge = (float) Math.max(0.0, 1.0 - nearestContact(t) / 8.0);
        return new ProtoChoreo.Frame(pelvis, yaw, (float) body[4], (float) body[5], rightElbow, leftElbow, weapons, charge);
    }

    /**
     * Tick distance to the closest CONTACTS entry; the 1.0e9 start only survives if CONTACTS is
     * empty.
     */
    static double nearestContact(double t) {
        double distance = 1.0e9;
        for (int contact : CONTACTS) distance = Math.min(distance, Math.abs(t - contact));
        return distance;
    }

    /**
     * Returns {pitch degrees added by a twirl, weight}. The events do not overlap, so at most one
     * applies, and outside them the result is {0, 0}. Example: t = 47 in {43, 51, 1} gives u =
     * 0.5, angle 180 and weight sin(π/2) = 1.
     */
    static double[] twirl(double t) {
        for (double[] event : TWIRLS) {
            double u = (t - event[0]) / (event[1] - event[0]);
            // At the endpoints the angle would be 0 or a whole number of turns and the weight
            // zero, so returning {0, 0} there causes no jump.
            if (u <= 0.0 || u >= 1.0) continue;
            // Smootherstep: first and second derivatives are zero at both ends, so the spin starts
            // and stops without a kick.
            double smooth = u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
            return new double[]{360.0 * event[2] * smooth, Math.sin(Math.PI * u)};
        }
        return new double[]{0.0, 0.0};
    }

    private static ProtoChoreo.Weapon scythe(ProtoChoreo.Basis basis, ProtoChoreo.Basis body,
                                             Vec3 pelvis, double t, double gameAge) {
        // key holds yaw, reach, hilt height, pitch, the current segment's two lead codes and the
        // eased fraction between them.
        double[] key = sample(SCYTHE, t, 4);
        double windowYaw = 0.0;
        double windowPitch = 0.0;
        for (double[] window : ProtoArt.SUITE.tempo) {
            // Each tempo window adds a small loop that finishes three ticks before the window closes.
            double u = (t - window[0]) / (window[1] - 3.0 - window[0]);
            if (u <= 0.0 || u >= 1.0) continue;
            // For a window {19, 25} the loop spans ticks 19 to 22; at t = 20.5, u = 0.5 and the
            // envelope is 1, so yaw gains 0 and pitch gains -10 degrees. The squared sine keeps
            // both offset and slope at zero at each end.
            double envelope = Math.pow(Math.sin(Math.PI * u), 2.0);
            windowYaw += 16.0 * envelope * Math.sin(2.0 * Math.PI * u);
            windowPitch += 10.0 * envelope * Math.cos(2.0 * Math.PI * u);
        }
        double[] twirl = twirl(t);
        double yaw = Math.toRadians(key[0] + windowYaw);
        // The twirl angle goes into pitch only, so the scythe spins in its vertical plane about
        // the hilt while yaw keeps its sampled heading.
        double pitch = Math.toRadians(key[3] + windowPitch + twirl[0]);
        Vec3 along = basis.dir(Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 rise = new Vec3(0.0, 1.0, 0.0);
        Vec3 direction = along.m_82490_(Math.cos(pitch)).m_82549_(rise.m_82490_(Math.sin(pitch))).m_82541_();
        Vec3 hilt = pelvis.m_82520_(0.0, key[2], 0.0);
        // The only noise is the 55..59.5 swipe, with a blend near both ends so the jitter cannot pop
        // when entering or leaving its own envelope.
        double jitterEnvelope = 0.08 * ProtoChoreo.smooth((t - 55.0) / 2.0)
                * (1.0 - ProtoChoreo.smooth((t - 59.5) / 0.6));
        Vec3 micro = new Vec3(Math.sin(gameAge * 2.9), Math.sin(gameAge * 3.7 + 1.0), Math.sin(gameAge * 3.3 + 2.0))
                .m_82490_(jitterEnvelope);
        // At full twirl weight the reach drops to 15 percent, e.g. 1.0 becomes 0.15, pulling the
        // grip toward the hilt during the spin.
        Vec3 gripCenter = hilt.m_82549_(direction.m_82490_(key[1] * (1.0 - 0.85 * twirl[1])))
                .m_82549_(micro)
                .m_82549_(body.r().m_82490_(1.1 * twirl[1]))
                .m_82549_(body.f().m_82490_(0.30 * twirl[1]));
        // The edge reference blends from this segment's lead to the next one's by the eased
        // fraction, then toward OVER by the twirl weight.
        Vec3 normal = lead(basis, yaw, pitch, (int) key[4])
                .m_165921_(lead(basis, yaw, pitch, (int) key[5]), key[6])
                .m_165921_(lead(basis, yaw, pitch, 3), twirl[1]);
        Vec3 tangent = normal.m_82546_(direction.m_82490_(normal.m_82526_(direction)));
        // The fallback is needed when the blend cancels out: from the 26 key (RIGHT_ROUND) to the
        // 31 key (LEFT_ROUND) at t = 28.5 the eased fraction is 0.5, and equal parts of right and
        // its opposite leave a zero normal.
        if (tangent.m_82556_() < 1.0e-6) tangent = ProtoMeshless.perpendicular(direction);
        else tangent = tangent.m_82541_();
        // Floor of 0.15: at t = 29 the nearest contact, 22, is 7 ticks away, so 1 - 7/7 = 0 is
        // raised to 0.15.
        float trail = (float) Math.max(0.15, 1.0 - nearestContact(t) / 7.0);
        // Half of the jitter offset also tilts the shaft direction, which is renormalized.
        return new ProtoChoreo.Weapon(gripCenter, direction.m_82549_(micro.m_82490_(0.50)).m_82541_(), tangent, trail);
    }

    private static Vec3 lead(ProtoChoreo.Basis basis, double yaw, double pitch, int which) {
        Vec3 right = basis.dir(Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 forward = basis.dir(Math.sin(yaw), 0.0, Math.cos(yaw));
        // OVER equals the scythe direction with pitch raised a further 90 degrees, since -sin p =
        // cos(p + 90°) and cos p = sin(p + 90°); DOWN is its opposite.
        Vec3 plane = forward.m_82490_(-Math.sin(pitch)).m_82520_(0.0, Math.cos(pitch), 0.0);
        return switch (which) {
            case RIGHT_ROUND -> right;
            case LEFT_ROUND -> right.m_82490_(-1.0);
            case OVER -> plane;
            case DOWN -> plane.m_82490_(-1.0);
            case UP -> new Vec3(0.0, 1.0, 0.0);
            default -> new Vec3(0.0, 1.0, 0.0);
        };
    }

    /**
     * The third vector is always the body basis dir(0, 0, 1), whatever the sampled direction is.
     */
    private static ProtoChoreo.Weapon blade(double[][] keys, ProtoChoreo.Basis basis, double t) {
        double[] key = sample(keys, t, 7);
        Vec3 center = basis.at(key[0], key[1], key[2]);
        Vec3 direction = basis.dir(key[3], key[4], key[5]);
        return new ProtoChoreo.Weapon(center, direction, basis.dir(0, 0, 1), (float) key[6]);
    }

    /** Time-warped cubic Hermite over the shared key schema {tick, channel..., easing}. */
    public static double[] sample(double[][] keys, double t, int channels) {
        // Ticks outside the table hold the end rows; the table needs at least two keys.
        double clamped = Math.max(keys[0][0], Math.min(keys[keys.length - 1][0], t));
        int index = 0;
        while (index < keys.length - 2 && clamped > keys[index + 1][0]) index++;
        // Neighbours are clamped at the table ends, so the first and last segments use one-sided
        // slopes.
        double[] previous = keys[Math.max(0, index - 1)];
        double[] after = keys[index];
        double[] next = keys[index + 1];
        double[] beyond = keys[Math.min(keys.length - 1, index + 2)];
        double span = next[0] - after[0];
        // Duplicate ticks give a zero span, treated as u = 1 so the segment snaps to next.
        double u = span <= 0.0 ? 1.0 : (clamped - after[0]) / span;
        // Easing belongs to the key being approached: at t = 20 the 22 key is IN, so u = 0.5
        // becomes 0.5^1.9, about 0.27.
        int easing = (int) next[next.length - 1];
        u = easing == IN ? Math.pow(u, 1.90)
                : easing == OUT ? 1.0 - Math.pow(1.0 - u, 1.90)
                : u;
        // With channels 4 the result gains three slots, so 4 may only be passed for tables whose
        // lead code sits in column 5.
        double[] result = new double[channels == 4 ? 7 : channels];
        int sampled = channels == 4 ? 4 : channels;
        for (int channel = 0; channel < sampled; channel++) {
            // Catmull-Rom style slopes: the change across the neighbouring keys per tick, scaled
            // by this span into units of u; the 1.0e-6 floor keeps duplicate ticks from dividing
            // by zero.
            double tangentA = (next[channel + 1] - previous[channel + 1])
                    / Math.max(1.0e-6, next[0] - previous[0]) * span;
            double tangentB = (beyond[channel + 1] - after[channel + 1])
                    / Math.max(1.0e-6, beyond[0] - after[0]) * span;
            double u2 = u * u;
            double u3 = u2 * u;
            // Hermite basis: u = 0 returns after's value and u = 1 next's, so every key is hit
            // exactly, though the curve may overshoot between keys.
            result[channel] = (2.0 * u3 - 3.0 * u2 + 1.0) * after[channel + 1]
                    + (u3 - 2.0 * u2 + u) * tangentA
                    + (-2.0 * u3 + 3.0 * u2) * next[channel + 1]
                    + (u3 - u2) * tangentB;
        }
        // The stored fraction is the eased u, so the lead blend in scythe follows the same easing
        // as the channels.
        if (channels == 4) {
            result[4] = after[5];
            result[5] = next[5];
            result[6] = u;
        }
        return result;
    }

    private static final class ProtoMeshless {
        static Vec3 perpendicular(Vec3 direction) {
            // Uses world up unless the direction's y component is at least 0.9 in size, which for
            // a unit vector means within about 26 degrees of vertical, and then switches to the x
            // axis so the two axes are never nearly parallel.
            Vec3 axis = Math.abs(direction.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            return direction.m_82537_(axis).m_82541_();
        }
    }
}

/*
 * Builds and samples keyframed sword motion: a four-cut strike combo and a three-cut rain cast,
 * each in a first- and a third-person variant. Poses are built either from sheath geometry (frame,
 * sheathed, mouth) or from free placements (free, center). They are gathered into static Key
 * tables at class initialisation. strike() and cast() sample those tables through run(), with the
 * caller's current pose as the point at time 0. sword() turns a sampled pose into a blade point
 * and direction, and solve() mirrors and twists that result into arm angles and hand and grip
 * points measured against TP_HOME.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Keyframed sword choreography.
 *
 * The sword is one rigid object; its poses are keyed as independent channels
 * (position/orientation/twist/roll/hand/sheath framing) and interpolated between keys.
 */
public final class RebirthChoreo {

    /**
     * Scales the time of the first cut's crossing key. tp0 and fp0 place that OUT key at 1 +
     * CROSS_LAG * 0.3, which is 1.3 with the value 1.
     */
    public static final float CROSS_LAG = 1f;

    /**
     * Roll in degrees, written into every pose that sheathed() and mouth() build. The free keys in
     * the tables set their own value with .roll(...).
     */
    static final float SHEATHED_ROLL = 180f;
    public static final float RETURN_TICKS = 3f;
    /**
     * These scales multiply the sheath distances in frame(), sheathed() and mouth(). With 0.62, a
     * sheathed blade sits 2 * 0.62 = 1.24 units behind the mouth, and a drawn one sits 27.2 * 0.62
     * = 16.864 units behind it.
     */
    public static final float TP_SCALE = 0.62f;
    public static final float FP_SCALE = 0.9f;
    /** Maximum shoulder-to-hand reach used by solve(). */
    private static final float ARM = 10f;

    /** Easing applied to the segment that ends at a key. */
    enum Ease {
        /**
         * ease() maps these as follows. SMOOTH is smoothstep, OUT and IN are power curves with
         * exponents 2.6 and 1.8, and LINE is 65% linear plus 35% smoothstep. LINE also switches
         * run() to plain per-channel blending and zeroes the neighbouring tangents.
         */
        SMOOTH, OUT, IN, LINE;
    }

    /** The sword's rigid pose as 15 channels; see values() for the channel order. */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll, float twist, float hand,
            float sheath, float out, float tilt, float turn, float pull, float offPitch, float offSpread) {
        /**
         * Must equal the length of the array values() returns and of() reads. run() and tangent()
         * size their working arrays by it.
         */
        static final int N = 15;

        /**
         * This order defines every channel index: 0 to 2 position, 3 yaw, 4 pitch, 5 roll, 6
         * twist, 7 hand, 8 sheath, 9 out, 10 tilt, 11 turn, 12 pull, 13 offPitch, 14 offSpread.
         */
        float[] values() {
            return new float[]{x, y, z, yaw, pitch, roll, twist, hand, sheath, out, tilt, turn, pull, offPitch, offSpread};
        }

        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14]);
        }

        /** Blend toward another pose, taking yaw the short way round. */
        Pose lerp(Pose other, float t) {
            float[] a = values(), b = other.values();
            // b is a fresh array from values(), so adjusting its yaw here leaves other unchanged.
            b[3] = a[3] + Mth.m_14177_(b[3] - a[3]);
            float[] mixed = new float[N];
            // Every channel, including roll and sheath, blends with the same t. Unlike run(),
            // there is no spline here.
            for (int c = 0; c < N; c++) mixed[c] = Mth.m_14179_(t, a[c], b[c]);
            return of(mixed);
        }

        /**
         * The roll, twist, hand and off helpers all go through with(). Each call returns a new
         * Pose, so a chain such as .hand(1).twist(9) builds one record per step and never alters
         * its receiver.
         */
        Pose roll(float value) {
            return with(5, value);
        }

        Pose twist(float value) {
            return with(6, value);
        }

        Pose hand(float value) {
            return with(7, value);
        }

        Pose off(float pitch, float spread) {
            return with(13, pitch).with(14, spread);
        }

        /**
         * channel follows the values() order. An index outside 0 to 14 throws.
         */
        Pose with(int channel, float value) {
            float[] v = values();
            v[channel] = value;
            return of(v);
        }

        /**
         * Only the three position channels move. Orientation, sheath and frame channels are kept
         * as they are.
         */
        Pose shifted(float dx, float dy, float dz) {
            float[] v = values();
            v[0] += dx;
            v[1] += dy;
            v[2] += dz;
            return of(v);
        }
    }

    /** A pose reached at time t, eased over the segment leading into it. */
    record Key(float t, Pose pose, Ease ease) {
    }

    /**
     * For cuts 1 to 3, CUT_FROM[c] is a key time inside that cut's tables, and CUT_TO[c] is the
     * OUT key that ends its fast swing. Cut 0 has no CUT_FROM key. tp0 and fp0 reach 1.3 through 1
     * + CROSS_LAG * 0.3 rather than reading CUT_TO[0], so the two only agree while CROSS_LAG is 1.
     * These arrays are read by the static block, so they must stay declared above it.
     */
    public static final float[] CUT_FROM = {Float.NaN, 1.15f, 4.1f, 5.4f};
    /**
     * Each entry trails CUT_FROM by 0.17 to 0.22: 1.32 against 1.15, 4.32 against 4.1, and 5.62
     * against 5.4.
     */
    public static final float[] LIGHT_FROM = {Float.NaN, 1.32f, 4.32f, 5.62f};
    public static final float[] CUT_TO = {1.3f, 2.1f, 5.1f, 6.9f};
    /**
     * The cast tables put keys at RAIN[i] - 0.2 and RAIN[i] + 0.9. Those offsets equal these two
     * values but are written there as literals.
     */
    public static final float RAIN_CUT_LEAD = 0.2f;
    public static final float RAIN_CUT_TAIL = 0.9f;

    /**
     * frame(), sheathed() and mouth() read all four fields. mouth is the resting sheath-mouth
     * point, yaw and pitch give the resting sheath direction in degrees, and scale multiplies the
     * sheath distances.
     */
    public record Home(Vector3f mouth, float yaw, float pitch, float scale) {
    }

    /**
     * The mouth vectors are mutable and shared. frame() copies home.mouth before adding to it, so
     * using a Home does not shift these constants.
     */
    public static final Home TP_HOME = new Home(new Vector3f(-4.1f, -9.4f, 2.8f), -170f, -26.0f, TP_SCALE),
            FP_HOME = new Home(new Vector3f(8.5f, -10.0f, 12.5f), 152f, -36f, FP_SCALE);
    /**
     * The only change from sheathed(home, 0, 0, 0, 0) is hand 0. These fields depend on TP_HOME
     * and FP_HOME, so those must be initialised first.
     */
    public static final Pose TP_REST = RebirthChoreo.sheathed(TP_HOME, 0, 0, 0, 0).hand(0),
            FP_REST = RebirthChoreo.sheathed(FP_HOME, 0, 0, 0, 0).hand(0);

    /**
     * Third-person ready stance: slightly tilted, pulled 0.7 along the sheath axis, with hand 1
     * and twist 9.
     */
    public static final Pose TP_READY = RebirthChoreo.sheathed(TP_HOME, -7, 0, 0.7f, 0).hand(1).twist(9);

    /**
     * Indexed by cut number 0 to 3. The static block below fills them and reads TP_REST, FP_REST,
     * CUT_FROM and CUT_TO, so all of those must be declared above it.
     */
    private static final Key[][] TP_STRIKES = new Key[4][], FP_STRIKES = new Key[4][];

    static {
        // Key times in every table must rise and start above 0. run() scans for the first key with
        // t >= time and treats the start pose as the point at time 0. Worked example: at time 1.0
        // in tp0, the segment runs from 0.45 to the OUT key at 1.3, so x = 0.55 / 0.85 ≈ 0.647,
        // which eases to about 0.933.
        Key[] tp0 = {k(0.45f, sheathed(TP_HOME, -16, 0, 2, 0).hand(1).twist(28).off(24, -12)), out(1 + CROSS_LAG * 0.3f, sheathed(TP_HOME, -58, 10, -6.5f, 0).hand(1).twist(-18).off(-14, 22)), k(2.6f, sheathed(TP_HOME, -52, 8, -5.5f, 0).hand(1).twist(-15).off(-12, 20)), k(4.4f, sheathed(TP_HOME, -12, 0, -0.5f, 0).hand(1).twist(-3)), k(6.0f, TP_REST)};
        TP_STRIKES[0] = tp0;
        // The LINE keys at CUT_FROM[1], 5.6 and 6.3 force zero tangents on both sides of each LINE
        // segment. The spline therefore comes to rest where the blade leaves and re-enters the
        // mouth.
        Key[] tp1 = {k(0.45f, sheathed(TP_HOME, -6, 0, 0, 0).hand(1).twist(30).off(20, -10)), k(0.95f, sheathed(TP_HOME, -7, 0, 0.5f, 1.4f).hand(1).twist(31).off(20, -10)), line(CUT_FROM[1], mouth(TP_HOME, -6, 0, 11).hand(1).twist(26).roll(90)), in(1.6f, free(2.5f, -4.5f, 11.5f, 0, -2).roll(90).twist(-4).off(-4, 12)), out(CUT_TO[1], free(9.5f, -4.5f, 4.0f, 118, -4).roll(90).twist(-36).off(-10, 24)), k(4.0f, free(9.7f, -4.8f, 4.2f, 120, -6).roll(90).twist(-37).off(-10, 24)), k(5.0f, free(1.0f, -6.5f, 9f, -40, -16).roll(160).twist(8)), line(5.6f, mouth(TP_HOME, 0, 0, 11).hand(1).twist(8)), line(6.3f, sheathed(TP_HOME, 0, 0, 0, 0).hand(1).twist(4)), k(7.4f, TP_REST)};
        TP_STRIKES[1] = tp1;
        Key[] tp2 = {k(0.6f, sheathed(TP_HOME, -4, 0, 0, 0).hand(1).twist(20).off(20, -8)), line(1.5f, mouth(TP_HOME, -4, 0, 9).hand(1).twist(10).roll(270)), k(2.6f, free(9f, -2.5f, 3f, 118, -4).roll(270).twist(-44).off(-14, 26)), k(CUT_FROM[2], free(9.5f, -2f, 1.5f, 132, -2).roll(270).twist(-52).off(-16, 28)), in(4.6f, free(2f, -6f, 11, 0, -10).roll(270).twist(-2).off(-2, 12)), out(CUT_TO[2], free(-7f, -6.5f, 6f, -112, -14).roll(270).twist(38).off(16, -4)), k(7.6f, free(-7.3f, -6.9f, 5.7f, -114, -16).roll(270).twist(39).off(16, -4)), k(9.0f, free(-3f, -8f, 8f, -150, -22).roll(200).twist(20)), line(10.0f, mouth(TP_HOME, 0, 0, 9).hand(1).twist(12)), line(11.2f, sheathed(TP_HOME, 0, 0, 0, 0).hand(1).twist(4)), k(12.6f, TP_REST)};
        TP_STRIKES[2] = tp2;
        Key[] tp3 = {k(1.0f, sheathed(TP_HOME, -8, 0, 0, 0).hand(1).twist(30).off(24, -12)), k(3.0f, sheathed(TP_HOME, -12, -2, 1.5f, 1.8f).hand(1).twist(44).off(28, -14)), k(5.0f, sheathed(TP_HOME, -13, -2, 1.8f, 2.2f).hand(1).twist(46).off(28, -14)), line(CUT_FROM[3], mouth(TP_HOME, -6, 0, 11).hand(1).twist(34).roll(130)), in(6.4f, free(2f, -3f, 12f, 8, 22).roll(130).twist(0).off(-4, 12)), out(CUT_TO[3], free(8f, 4f, 4.5f, 72, 62).roll(130).twist(-34).off(-14, 28)), k(11.0f, free(8.3f, 3.6f, 4.8f, 74, 59).roll(120).twist(-31).off(-12, 26)), k(12.6f, free(9f, -7f, 7f, 62, -30).roll(20).twist(-14).off(-4, 18)), k(14.4f, free(1.0f, -6.5f, 9.5f, -40, -14).roll(160).twist(8)), line(16.0f, mouth(TP_HOME, 0, 0, 11).hand(1).twist(10)), line(18.0f, sheathed(TP_HOME, 0, 0, 0, 0).hand(1).twist(4)), k(20.0f, TP_REST)};
        TP_STRIKES[3] = tp3;
        // Each fp table ends at the same time as its tp counterpart: 6.0, 7.4, 12.6 and 20.0.
        // strikeLength() relies on this because it reads TP_STRIKES only.
        Key[] fp0 = {k(0.45f, sheathed(FP_HOME, -6, -8, 2.5f, 0).hand(1)), out(1 + CROSS_LAG * 0.3f, sheathed(FP_HOME, 16, 10, -9, 0).hand(1)), k(2.6f, sheathed(FP_HOME, 13, 8, -7.5f, 0).hand(1)), k(4.4f, sheathed(FP_HOME, 2, 1, -1, 0).hand(1)), k(6.0f, FP_REST)};
        FP_STRIKES[0] = fp0;
        // First-person IN keys use center(), which aims the blade from the fixed reach, where the
        // third-person tables use free() with explicit angles.
        Key[] fp1 = {k(0.45f, sheathed(FP_HOME, -4, 0, 0, 0).hand(1)), k(0.95f, sheathed(FP_HOME, -5, 0, 0.5f, 1.6f).hand(1)), line(CUT_FROM[1], mouth(FP_HOME, -4, 0, 0).hand(1).roll(270)), in(1.6f, center(2, -6, 15).roll(270)), out(CUT_TO[1], free(-15, -7, 9, -82, -4).roll(270)), k(4.0f, free(-15.3f, -7.3f, 9, -84, -6).roll(270)), k(5.0f, free(4, -11, 12, 120, -20).roll(200)), line(5.6f, mouth(FP_HOME, 0, 0, 0).hand(1)), line(6.3f, FP_REST.hand(1)), k(7.4f, FP_REST)};
        FP_STRIKES[1] = fp1;
        Key[] fp2 = {k(0.6f, sheathed(FP_HOME, -4, 0, 0, 0).hand(1)), line(1.5f, mouth(FP_HOME, -4, 0, 0).hand(1).roll(90)), k(2.6f, free(-14, -6, 8, -92, -6).roll(90)), k(CUT_FROM[2], free(-15, -5, 6.5f, -104, -4).roll(90)), in(4.6f, center(1, -7, 15).roll(90)), out(CUT_TO[2], free(15, -10, 9, 86, -14).roll(90)), k(7.6f, free(15.4f, -10.4f, 8.7f, 89, -16).roll(90)), k(9.0f, free(6, -12, 12, 140, -24).roll(200)), line(10.0f, mouth(FP_HOME, 0, 0, 0).hand(1)), line(11.2f, FP_REST.hand(1)), k(12.6f, FP_REST)};
        FP_STRIKES[2] = fp2;
        Key[] fp3 = {k(1.0f, sheathed(FP_HOME, -6, 0, 0, 0).hand(1)), k(3.0f, sheathed(FP_HOME, -9, -4, 1.5f, 2.4f).hand(1)), k(5.0f, sheathed(FP_HOME, -10, -4, 1.8f, 2.8f).hand(1)), line(CUT_FROM[3], mouth(FP_HOME, -6, 0, 0).hand(1).roll(220)), in(6.4f, center(3, -7, 15).roll(220)), out(CUT_TO[3], free(-13, 3.5f, 9, -62, 52).roll(220)), k(11.0f, free(-12.4f, 3, 9.3f, -61, 48).roll(215)), k(12.6f, free(10, -10, 11, 60, -30).roll(330)), k(14.4f, free(4, -11, 12, 120, -20).roll(200)), line(16.0f, mouth(FP_HOME, 0, 0, 0).hand(1)), line(18.0f, FP_REST.hand(1)), k(20.0f, FP_REST)};
        FP_STRIKES[3] = fp3;
    }

    private RebirthChoreo() {
    }

    // === CAST: three rain cuts keyed around RebirthRules.RAIN, then hold, return and settle ===
    private static final Key[] TP_CAST = {k(1.5f, sheathed(TP_HOME, -6, 0, 0, 0).hand(1).twist(20).off(20, -8)), k(5f, sheathed(TP_HOME, -8, 0, 0, 2.6f).hand(1).twist(22).off(22, -10)), line(12.0f, mouth(TP_HOME, -6, 0, 11).hand(1).twist(24).roll(130)),
            // rain 1
            k(RebirthRules.RAIN[0] - 2.5f, free(6f, 6.5f, 5f, 30, 72).roll(0).twist(-6).off(-20, 14)), k(RebirthRules.RAIN[0] - 0.2f, free(6.3f, 7f, 4.6f, 32, 76).roll(0).twist(-8).off(-22, 14)), in(RebirthRules.RAIN[0] + 0.4f, free(1.5f, -3f, 12f, -12, -6).roll(0).twist(6)), out(RebirthRules.RAIN[0] + 0.9f, free(-5f, -9.5f, 7f, -62, -46).roll(0).twist(16).off(10, 8)), k(RebirthRules.RAIN[0] + 5f, free(-5.2f, -9.8f, 6.8f, -63, -48).roll(0).twist(17).off(10, 8)),
            // rain 2
            k(RebirthRules.RAIN[1] - 2.5f, free(-3f, 6.5f, 6f, -32, 72).roll(0).twist(10).off(-18, 16)), k(RebirthRules.RAIN[1] - 0.2f, free(-3.3f, 7f, 5.6f, -34, 76).roll(0).twist(12).off(-20, 16)), in(RebirthRules.RAIN[1] + 0.4f, free(2.5f, -3f, 12f, 14, -6).roll(0).twist(-4)), out(RebirthRules.RAIN[1] + 0.9f, free(8.5f, -9f, 7f, 62, -46).roll(0).twist(-20).off(-6, 22)), k(RebirthRules.RAIN[1] + 5f, free(8.7f, -9.3f, 6.8f, 63, -48).roll(0).twist(-21).off(-6, 22)),
            // rain 3
            k(RebirthRules.RAIN[2] - 2.5f, free(2f, 7.5f, 6f, 0, 82).roll(0).twist(0).off(-26, 18)), k(RebirthRules.RAIN[2] - 0.2f, free(2f, 8f, 5.6f, 0, 86).roll(0).twist(0).off(-28, 18)), in(RebirthRules.RAIN[2] + 0.4f, free(2f, -2.5f, 12f, 0, -4).roll(0).twist(0)), out(RebirthRules.RAIN[2] + 0.9f, free(2f, -10.5f, 10f, 0, -52).roll(0).twist(0).off(-4, 18)), k(RebirthRules.RAIN[2] + 5f, free(9f, -8f, 7f, 70, -28).roll(25).twist(-16).off(-8, 22)),
            // hold, return, settle
            k(44f, free(9f, -8.5f, 7f, 70, -30).roll(25).twist(-16).off(-8, 22)), k(47.5f, free(1.0f, -6.5f, 9.5f, -40, -14).roll(160).twist(8)), line(51.5f, mouth(TP_HOME, 0, 0, 11).hand(1).twist(10)), line(58f, sheathed(TP_HOME, 0, 0, 0, 0).hand(1).twist(4)), k(59.5f, sheathed(TP_HOME, 0, 0, 0, 0).hand(1).twist(4)), k(62f, TP_REST)};
    /**
     * The keys only stay in ascending order if RebirthRules.RAIN satisfies three conditions: 12 <
     * RAIN[0] - 2.5, RAIN[i] + 5 < RAIN[i+1] - 2.5, and RAIN[2] + 5 < 44. Both casts end at 62,
     * and castLength() reads that end time from TP_CAST alone.
     */
    private static final Key[] FP_CAST = {k(1.5f, sheathed(FP_HOME, -4, 0, 0, 0).hand(1)), k(5f, sheathed(FP_HOME, -6, 0, 0, 3).hand(1)), line(12.0f, mouth(FP_HOME, -6, 0, 0).hand(1).roll(220)),
            // rain 1
            k(RebirthRules.RAIN[0] - 2.5f, free(9f, 6f, 10f, 30, 64).roll(0)), k(RebirthRules.RAIN[0] - 0.2f, free(9.4f, 6.6f, 9.6f, 32, 67).roll(0)), in(RebirthRules.RAIN[0] + 0.4f, center(2, -5, 15).roll(0)), out(RebirthRules.RAIN[0] + 0.9f, free(-10f, -12f, 10f, -50, -48).roll(0)), k(RebirthRules.RAIN[0] + 5f, free(-10.3f, -12.3f, 9.8f, -51, -50).roll(0)),
            // rain 2
            k(RebirthRules.RAIN[1] - 2.5f, free(-8f, 6f, 10f, -30, 64).roll(0)), k(RebirthRules.RAIN[1] - 0.2f, free(-8.4f, 6.6f, 9.6f, -32, 67).roll(0)), in(RebirthRules.RAIN[1] + 0.4f, center(1, -5, 15).roll(0)), out(RebirthRules.RAIN[1] + 0.9f, free(11f, -12f, 10f, 50, -48).roll(0)), k(RebirthRules.RAIN[1] + 5f, free(11.3f, -12.3f, 9.8f, 51, -50).roll(0)),
            // rain 3
            k(RebirthRules.RAIN[2] - 2.5f, free(1f, 8f, 9f, 0, 76).roll(0)), k(RebirthRules.RAIN[2] - 0.2f, free(1f, 8.6f, 8.6f, 0, 80).roll(0)), in(RebirthRules.RAIN[2] + 0.4f, center(1, -4, 15).roll(0)), out(RebirthRules.RAIN[2] + 0.9f, free(1f, -13f, 12f, 0, -55).roll(0)), k(RebirthRules.RAIN[2] + 5f, free(10f, -10f, 11f, 60, -30).roll(330)),
            // hold, return, settle
            k(44f, free(10f, -10.5f, 11f, 60, -32).roll(330)), k(47.5f, free(4, -11, 12, 120, -20).roll(200)), line(51.5f, mouth(FP_HOME, 0, 0, 0).hand(1)), line(58f, FP_REST.hand(1)), k(59.5f, FP_REST.hand(1)), k(62f, FP_REST)};

    /** Pose with the blade held in the sheath at the given tilt/turn/pull, drawn out by {@code out}. */
    static Pose sheathed(Home home, float tilt, float turn, float pull, float out) {
        // The channels out, tilt, turn and pull are stored in the pose, together with sheath 1.
        // That lets sword() rebuild this same point from the frame. With FP_HOME and out 3, the
        // point sits 2 * 0.9 + 3 = 4.8 units behind the mouth.
        Frame f = frame(home, tilt, turn, pull);
        Vector3f mp = new Vector3f(f.mouth).sub(new Vector3f(f.axis).mul(2f * home.scale + out));
        return new Pose(mp.x, mp.y, mp.z, home.yaw + turn, home.pitch + tilt, SHEATHED_ROLL, 0, 1, 1, out, tilt, turn, pull, 0, 0);
    }

    private static Pose free(float x, float y, float z, float yaw, float pitch) {
        // Sheath 0 and zeroed frame channels make sword() take this position and yaw and pitch
        // directly. The frame it still builds is weighted out.
        return new Pose(x, y, z, yaw, pitch, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Pose with the blade drawn out to the sheath mouth. */
    static Pose mouth(Home home, float tilt, float turn, float pull) {
        Frame f = frame(home, tilt, turn, pull);
        // The point sits 27.2 * scale behind the mouth: 16.864 for TP and 24.48 for FP. Sheath is
        // 0, so sword() uses the stored point, while the kept tilt, turn and pull hold the sheath
        // frame in place for solve().
        Vector3f mp = new Vector3f(f.mouth).sub(new Vector3f(f.axis).mul(27.2f * home.scale));
        return new Pose(mp.x, mp.y, mp.z, home.yaw + turn, home.pitch + tilt, SHEATHED_ROLL, 0, 1, 0, 0, tilt, turn, pull, 0, 0);
    }

    /** Free pose at the target, aimed as if from a fixed reach straight ahead. */
    static RebirthChoreo.Pose center(float targetX, float targetY, float targetZ) {
        // Equals 27.2 * FP_SCALE, the drawn-blade distance mouth() uses in first person.
        float reach = 24.48f;
        float reachSq = reach * reach;
        float groundSq = targetX * targetX + targetY * targetY;
        // When x² + y² reaches reach² (599.27), the forward depth falls back to reach itself.
        // targetZ plays no part in the angles and is only stored as the position.
        float zForward = reachSq > groundSq ? Mth.m_14116_(reachSq - groundSq) : reach;
        // Positive targetX gives negative yaw, and a target below gives positive pitch. For (2,
        // -6, 15), yaw = atan2(-2, zForward) < 0 and pitch = atan2(6, len) > 0.
        float yaw = (float)Math.toDegrees(Math.atan2(-targetX, zForward));
        float len = Mth.m_14116_(targetX * targetX + zForward * zForward);
        float pitch = (float)Math.toDegrees(Math.atan2(-targetY, len));
        return free(targetX, targetY, targetZ, yaw, pitch);
    }

    /**
     * The ease belongs to the segment that ends at t. line() additionally zeroes the tangents at
     * both ends of that segment (see tangent()).
     */
    private static Key k(float t, RebirthChoreo.Pose p) {
        return new Key(t, p, Ease.SMOOTH);
    }

    private static Key out(float t, RebirthChoreo.Pose p) {
        return new Key(t, p, Ease.OUT);
    }

    private static Key in(float t, RebirthChoreo.Pose p) {
        return new Key(t, p, Ease.IN);
    }

    private static Key line(float t, RebirthChoreo.Pose p) {
        return new Key(t, p, Ease.LINE);
    }

    /** Sheath mouth position and sheath axis. */
    public record Frame(Vector3f mouth, Vector3f axis) {
    }

    public static Frame frame(Home home, float tilt, float turn, float pull) {
        // With tilt and turn 0, the axis equals the resting direction, and the mouth comes out as
        // home.mouth + axis * pull exactly.
        Vector3f axis = direction(home.yaw + turn, home.pitch + tilt);
        // The anchor is a pivot 3 * scale ahead of the resting mouth (1.86 for TP), so tilt and
        // turn swing the mouth around it. JOML operations mutate their receiver, hence the copies.
        // direction() returns a new vector, so calling mul on it is fine.
        Vector3f anchor = new Vector3f(home.mouth).add(direction(home.yaw, home.pitch).mul(3f * home.scale));
        Vector3f mouth = new Vector3f(anchor).sub(new Vector3f(axis).mul(3f * home.scale)).add(new Vector3f(axis).mul(pull));
        return new Frame(mouth, axis);
    }

    public static Frame frame(Home home, Pose pose) {
        return frame(home, pose.tilt, pose.turn, pose.pull);
    }

    /** Sword position and blade direction, blended from the free placement into the sheath by the sheath channel. */
    public static Vector3f[] sword(Home home, Pose p) {
        Frame f = frame(home, p);
        // Uses the same formula as sheathed(), so a pose built there maps back to its own stored
        // point.
        Vector3f sheathedMouth = new Vector3f(f.mouth).sub(new Vector3f(f.axis).mul(2f * home.scale + p.out));
        float sheathed = Mth.m_14036_(p.sheath, 0f, 1f);
        // The sheath channel weights from the free placement toward the sheath. Blended keys
        // produce values between the ends, as in tp1's LINE segment from a mouth() key to a
        // sheathed() key between 5.6 and 6.3.
        Vector3f mouth = new Vector3f(p.x, p.y, p.z).lerp(sheathedMouth, sheathed);
        Vector3f axis = direction(p.yaw, p.pitch).lerp(f.axis, sheathed);
        // If the free direction and the sheath axis point opposite ways and the weight is 0.5, the
        // blend has zero length. The sheath axis is used instead so that normalize() never gets a
        // zero vector.
        if (axis.lengthSquared() < 1.0e-6f) axis.set(f.axis);
        axis.normalize();
        return new Vector3f[]{mouth, axis};
    }

    /**
     * Samples the key track at the given time. Returns start at or before 0 and null past
     * the last key. LINE segments lerp every channel; other segments use Hermite splines on
     * position, yaw and pitch and lerp the remaining channels.
     */
    private static Pose run(Key[] keys, double time, Pose start) {
        // start is the point at time 0, so callers pass their current pose and the track begins
        // from wherever the sword is.
        if (time <= 0) return start;
        // null signals that the track has finished. A time equal to the last key still samples the
        // final segment at its end.
        if (time > keys[keys.length - 1].t) return null;
        // n counts the points: start plus every key. Point j is start for j = 0 and keys[j-1]
        // otherwise, so segment i runs from point i to point i+1.
        int n = keys.length + 1, i = 0;
        while (i < keys.length && time > keys[i].t) i++;
        float prev = i == 0 ? 0 : keys[i - 1].t;
        float next = keys[i].t;
        Ease ease = keys[i].ease;
        // The guard stops a zero-length segment from dividing by zero.
        float u = ease(ease, (time - prev) / Math.max(0.0001f, next - prev));
        Pose st = point(keys, start, i), en = point(keys, start, i + 1);
        float[] a = st.values(), b = en.values();
        // yaw takes the short way round
        b[3] = a[3] + Mth.m_14177_(b[3] - a[3]);
        if (ease == Ease.LINE) {
            float[] val = new float[Pose.N];
            for (int c = 0; c < Pose.N; c++) val[c] = Mth.m_14179_(u, a[c], b[c]);
            return Pose.of(val);
        }
        // Tangents are measured per unit time. Multiplying them by the segment length h below
        // converts them to the 0 to 1 parameter the Hermite basis works in.
        float[] tgIn = tangent(keys, start, i, n), tgOut = tangent(keys, start, i + 1, n);
        float h = next - prev, u2 = u * u, u3 = u2 * u;
        // These are the cubic Hermite basis functions. At u = 0 only h00 is 1, and at u = 1 only
        // h01 is 1, so each segment starts and ends exactly on its poses.
        float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
        float[] val = new float[Pose.N];
        for (int c = 0; c < Pose.N; c++) {
            // Only channels 0 to 4 are splined. Roll, twist, hand, sheath and the frame channels
            // blend along the eased u, so they stay between their two key values. tangent() fills
            // all 15 entries, but only these five are read.
            if (c > 4 /* roll and later channels */) {
                val[c] = Mth.m_14179_(u, a[c], b[c]);
                continue;
            }
            val[c] = h00 * a[c] + h10 * h * tgIn[c] + h01 * b[c] + h11 * h * tgOut[c];
        }
        return Pose.of(val);
    }

    private static Pose point(Key[] keys, Pose start, int idx) {
        return idx == 0 ? start : keys[idx - 1].pose;
    }

    private static float time(Key[] keys, int idx) {
        // Uses the same indexing as point(), with 0 standing for start.
        return idx == 0 ? 0 : keys[idx - 1].t;
    }

    /** Central-difference tangent at a point; zero at the ends and next to LINE segments. */
    private static float[] tangent(Key[] keys, Pose start, int idx, int n) {
        // The idx checks short-circuit before keys[idx - 1] or keys[idx] could run out of range.
        // In tp1, the points at 0.95 and CUT_FROM[1] both get zero tangents because the segment
        // between them is LINE.
        if (idx <= 0 || idx >= n - 1 || keys[idx - 1].ease == Ease.LINE || keys[idx].ease == Ease.LINE) return new float[Pose.N];
        float[] a = point(keys, start, idx - 1).values(), b = point(keys, start, idx + 1).values(), c = point(keys, start, idx).values();
        // The neighbours' yaws are wrapped relative to the centre point, matching run(), so a turn
        // across ±180° does not produce a huge tangent.
        a[3] = c[3] + Mth.m_14177_(a[3] - c[3]);
        b[3] = c[3] + Mth.m_14177_(b[3] - c[3]);
        // This is a central difference across both neighbouring segments. For tp0 at idx 1 (the
        // key at 0.45), it spans start at 0 to the key at 1.3, so dt = 1.3.
        float dt = Math.max(0.0001f, time(keys, idx + 1) - time(keys, idx - 1));
        float[] tg = new float[Pose.N];
        for (int j = 0; j < Pose.N; j++) tg[j] = (b[j] - a[j]) / dt;
        return tg;
    }

    public static Pose strike(boolean firstPerson, int cut, double time, Pose start) {
        cut = Mth.m_14045_(cut, 0, 3);
        // strike() picks the table for the view, then samples it with the caller's start pose.
        return run((firstPerson ? FP_STRIKES : TP_STRIKES)[cut], time, start);
    }

    public static float strikeLength(int cut) {
        // Reads the third-person table only. The matching end times noted above make this also
        // valid for first person.
        Key[] keys = TP_STRIKES[Mth.m_14045_(cut, 0, 3)];
        return keys[keys.length - 1].t;
    }

    public static Pose cast(boolean firstPerson, double time, Pose start) {
        return run(firstPerson ? FP_CAST : TP_CAST, time, start);
    }

    public static float castLength() {
        // Reads only TP_CAST, which ends at 62 like FP_CAST.
        return TP_CAST[TP_CAST.length - 1].t;
    }

    private static float ease(Ease ease, double x) {
        x = Mth.m_14008_(x, 0, 1);
        return switch (ease) {
            case SMOOTH -> (float) smooth(x);
            case OUT -> (float) (1 - Math.pow(1 - x, 2.6));
            case IN -> (float) Math.pow(x, 1.8);
            case LINE -> (float) (x * x * (3 - 2 * x) * 0.35 + x * 0.65);
        };
    }

    /**
     * At 0.25 this gives 0.0625 * 2.5 = 0.15625. Slopes at 0 and 1 are zero.
     */
    static double smooth(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** Unit direction for a yaw and pitch in degrees. */
    public static Vector3f direction(float yaw, float pitch) {
        // The factor converts degrees to radians (π/180).
        float yr = yaw * 0.017453292f, pr = pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yr) * Mth.m_14089_(pr), Mth.m_14031_(pr), Mth.m_14089_(yr) * Mth.m_14089_(pr));
    }

    /** Blade flat direction, rotated {@code up} degrees around the axis from the horizontal side. */
    public static Vector3f restingFlat(Vector3f axis, float up) {
        Vector3f right = new Vector3f(0, 1, 0).cross(axis);
        // For a vertical axis, the cross with up vanishes, so the Z axis supplies the side
        // direction instead. For axis (0,0,1), right = (1,0,0) and upward = (0,1,0).
        if (right.lengthSquared() < 1.0e-4f) right = new Vector3f(0, 0, 1).cross(axis);
        right.normalize();
        Vector3f upward = new Vector3f(axis).cross(right).normalize();
        float a = up * 0.017453292f;
        return right.mul(Mth.m_14089_(a)).add(upward.mul(Mth.m_14031_(a))).normalize();
    }

    /** Resting flat turned toward the part of d perpendicular to the axis. */
    public static Vector3f flat(Vector3f axis, float rest, Vector3f d) {
        Vector3f base = restingFlat(axis, rest);
        // Removing the axis component this way requires a unit axis. sword() and solve() normalise
        // the axes they produce.
        Vector3f planar = new Vector3f(d).sub(new Vector3f(axis).mul(axis.dot(d)));
        float len = planar.length();
        if (len < 0.4f) return base; // d nearly along the axis: keep the rest flat
        Vector3f side = new Vector3f(axis).cross(planar).normalize();
        if (side.dot(base) < -0.2f) return base; // facing away from the rest flat: keep the rest flat
        // The weight is (len - 0.4) / 5. len 2.9 goes halfway toward side, and len 5.4 or more
        // reaches side fully, so the length of d matters as well as its direction.
        return base.lerp(side, Mth.m_14036_((len - 0.4f) / 5f, 0f, 1f)).normalize();
    }

    /** Arm angles and sword points solved from a pose. */
    public record Solve(float rx, float ry, float rz, float handWeight, Vector3f hand, Vector3f grip, Vector3f blade, Vector3f mouth, Vector3f axis, float twist) {
    }

    public static Solve solve(Pose p, boolean left) {
        // Left mirrors x and flips the sign of the twist, so the left arm is a reflection of the
        // right.
        float side = left ? -1f : 1f;
        float twist = p.twist * 0.017453292f * side;
        // Both the sword and the frame are measured against TP_HOME, whichever view produced the
        // pose.
        Vector3f[] sword = sword(TP_HOME, p);
        Frame frame = frame(TP_HOME, p);
        Vector3f blade = mirrorX(sword[0], side);
        Vector3f axis = mirrorX(sword[1], side);
        Vector3f mouth = mirrorX(frame.mouth, side);
        Vector3f axis2 = mirrorX(frame.axis, side);
        // The four vectors and the shoulder all get the same twist, which keeps them consistent
        // with each other. rotY changes each of them in place.
        rotY(blade, twist);
        rotY(axis, twist);
        rotY(mouth, twist);
        rotY(axis2, twist);
        Vector3f shoulder = rotY(new Vector3f(5f * side, -2f, 0f), twist);
        Vector3f toHand = new Vector3f(blade).sub(shoulder);
        // If the sword point sits on the shoulder, the arm falls back to pointing straight down.
        if (toHand.lengthSquared() < 1.0e-4f) toHand.set(0, -1, 0);
        Vector3f forward = new Vector3f(toHand).normalize();
        Vector3f hand = new Vector3f(shoulder).add(new Vector3f(forward).mul(Math.min(ARM, toHand.length())));
        // The angles come from the direction alone, so they stay the same when the hand is held
        // short by ARM.
        float[] angles = armAngles(forward);
        float sheath = Mth.m_14036_(p.sheath, 0f, 1f);
        // The weight is max(sheath, 1 - hand). Hand 1 with sheath 0 puts the grip at the hand.
        // Hand 0 or sheath 1 puts it at the sword point. Hand 0.5 with sheath 0 puts it midway.
        Vector3f grip = new Vector3f(hand).lerp(blade, Math.max(sheath, 1f - Mth.m_14036_(p.hand, 0f, 1f)));
        // The blade slot receives the rotated sword direction and the axis slot the rotated sheath
        // axis. The rotated sword point appears only through grip.
        return new Solve(angles[0], angles[1], angles[2], Mth.m_14036_(p.hand, 0f, 1f), hand, grip, axis, mouth, axis2, twist);
    }

    private static Vector3f mirrorX(Vector3f value, float side) {
        // Returns a new vector and leaves the input unchanged.
        return new Vector3f(value.x * side, value.y, value.z);
    }

    private static float[] armAngles(Vector3f forward) {
        float fx = -forward.x, fy = -forward.y;
        // Worked values, in radians: forward (0,-1,0) gives rx 0 and rz atan2(0, 1) = 0, so a
        // hanging arm has zero angles. Forward (0,0,1) gives rx = asin(-1) = -π/2. ry is always 0.
        float rx = (float) Math.asin(Mth.m_14036_(-forward.z, -1f, 1f));
        float rz = (float) Math.atan2(-fx, fy);
        return new float[]{rx, 0f, rz};
    }

    /** Rotates value about Y in place. */
    static Vector3f rotY(Vector3f value, float radians) {
        // The vector is mutated and the same instance returned, so callers may chain the result or
        // ignore it. A zero angle leaves it untouched.
        if (radians == 0f) return value;
        float c = Mth.m_14089_(radians), s = Mth.m_14031_(radians);
        float x = value.x * c - value.z * s, z = value.x * s + value.z * c;
        value.x = x;
        value.z = z;
        return value;
    }

    /** Fighter-yaw-local -> world-space vector for the given yaw in degrees. */
    public static Vector3f toWorld(Vector3f local, float yaw) {
        // Converts yaw from degrees to radians. Only x and z are remixed; y passes through
        // unchanged.
        float yr = yaw * 0.017453292f;
        float sin = Mth.m_14031_(yr), cos = Mth.m_14089_(yr);
        return new Vector3f(-cos * local.x - sin * local.z, local.y, -sin * local.x + cos * local.z);
    }
}

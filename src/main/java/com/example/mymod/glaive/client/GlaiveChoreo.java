/*
 * Holds keyframed poses for a two-handed shaft weapon and turns them into arm, body and haft
 * geometry. The static initializer fills one third-person and one first-person key table per move
 * once. sample() picks a table, or builds one for FALL from a strike-dependent contact time, and
 * passes it to keys(). keys() wraps the starting pose's angles toward the first key and blends
 * between keys with Catmull-Rom segments shaped by each key's ease. It then settles toward a rest
 * pose over RETURN_TICKS. solve() converts a sampled Pose into shoulder, hand, haft and leg
 * values, and impaled() and swung() derive poses from other poses.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.glaive.GlaiveRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class GlaiveChoreo {

    /**
     * Lead added to a move's contact ticks to give the tick a key lands its impact on; strikes()
     * uses THRUST for A3 and SOAR and CROSS for the other moves that read contacts.
     */
    public static final float CROSS = 1.0f, THRUST = 0.6f;
    public static final float BLADE_BASE = 34.3f;
    public static final float STRIKE = 42.5f;
    public static final float TIP = 52.0f;
    public static final float EDGE_OFFSET = 5.2f;

    static final float ARM = 10.0f;

    public static final float TP_SCALE = 0.7f;
    /**
     * Serves as the default slide in p(), the neck offset radius in solve() and the scale of the
     * leg drop there.
     */
    static final float HIP = 12.0f;
    public static final float FP_SCALE = 0.62f;

    private GlaiveChoreo() {}

    public static final float SHAKE_RECOVER = 10.0f;
    /**
     * Length of every return blend: after the keys end in keys(), after the withdraw phase in
     * impaled(), and the tail that finished() adds to a move's length.
     */
    public static final float RETURN_TICKS = 8.0f;

    /**
     * Off-hand grip distance used by the ready and air poses; solve() places the off hand this
     * many times 0.7 units along the haft from the butt point.
     */
    public static final float FEET = 24.0f;

    /**
     * Fourteen animated channels, read and written by values() and of() in this order; off is
     * index 6, and any negative off means no off-hand grip, which lerp, catmull and solve all
     * treat specially.
     */
    public record Pose(
            float x, float y, float z, float yaw, float pitch,
            float slide, float off, float twist, float lean, float stance, float tuck,
            float spin, float flip, float bank) {

        /**
         * Each wither copies the pose and replaces one group: grip sets slide and off, body sets
         * twist, lean and stance, air sets tuck, spun sets spin, aim sets yaw and pitch, and at
         * sets the hand position.
         */
        Pose grip(float s, float o) { return new Pose(x, y, z, yaw, pitch, s, o, twist, lean, stance, tuck, spin, flip, bank); }
        Pose body(float t, float l, float st) { return new Pose(x, y, z, yaw, pitch, slide, off, t, l, st, tuck, spin, flip, bank); }
        Pose air(float val) { return new Pose(x, y, z, yaw, pitch, slide, off, twist, lean, stance, val, spin, flip, bank); }
        Pose spun(float val) { return new Pose(x, y, z, yaw, pitch, slide, off, twist, lean, stance, tuck, val, flip, bank); }
        /**
         * The first argument becomes flip and the second becomes bank.
         */
        Pose tilt(float add, float to) { return new Pose(x, y, z, yaw, pitch, slide, off, twist, lean, stance, tuck, spin, add, to); }
        Pose aim(float yawVal, float pitchVal) { return new Pose(x, y, z, yawVal, pitchVal, slide, off, twist, lean, stance, tuck, spin, flip, bank); }
        Pose at(float px, float py, float pz) { return new Pose(px, py, pz, yaw, pitch, slide, off, twist, lean, stance, tuck, spin, flip, bank); }

        public Vector3f hand() { return new Vector3f(x, y, z); }

        /**
         * A unit direction built from this pose's yaw and pitch; solve() mirrors its x for first
         * person.
         */
        public Vector3f haft() { return direction(yaw, pitch); }

        /**
         * Index order here must stay matched with of() and with the hard-coded index 6 for off in
         * lerp and catmull.
         */
        float[] values() { return new float[] { x, y, z, yaw, pitch, slide, off, twist, lean, stance, tuck, spin, flip, bank }; }
        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]);
        }

        /**
         * Blends every channel with Mth.m_14179_ and then overwrites off, so a grip that is absent
         * on one side snaps instead of blending toward -1.
         */
        Pose lerp(Pose o, float t) {
            float[] a = values();
            float[] b = o.values();
            float[] out = new float[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = Mth.m_14179_(t, a[i], b[i]);
            }
            out[6] = offLerp(t, off, o.off);
            return of(out);
        }
    }

    /**
     * -1 means no off hand. When the grip appears it stays absent until t reaches 0.35 and then
     * jumps to b. When it disappears it holds a until t passes 0.65. For example, going from 25 to
     * -1 at t = 0.5 still returns 25.
     */
    private static float offLerp(float t, float a, float b) {
        if (a < 0 && b < 0) return -1.0f;
        if (a < 0) return t < 0.35f ? -1.0f : b;
        if (b < 0) return t > 0.65f ? -1.0f : a;
        return Mth.m_14179_(t, a, b);
    }

    /**
     * Named poses used as end keys, return targets and impaled bases. The rest poses hold only the
     * main hand (off -1), while the air-ready poses grip with the off hand at FEET and, in third
     * person, keep tuck 0.7.
     */
    public static final Pose TP_REST = p(9.0f, -10f, 3f, 26f, 82f).grip(20.0f, -1f).body(0f, 0f, 0f);
    public static final Pose TP_MOUNTED = p(9.5f, -8.0f, 3.0f, 8.0f, 84.0f).grip(18.0f, -1f).body(0f, 0f, 0f);
    public static final Pose TP_AIR_READY = p(5.0f, -7.0f, 6.0f, 62f, 18f).grip(10.0f, FEET).body(-12f, 6f, 0f).air(0.7f);
    public static final Pose FP_REST = p(13.0f, -16f, 11f, -4f, 58f).grip(15.0f, -1f);
    public static final Pose FP_AIR_READY = p(11.0f, -9.0f, 13.0f, 46.0f, 20.0f).grip(10.0f, FEET);

    /**
     * A key's ease shapes the segment that ends at that key, because keys() reads e[i] for the
     * span from t[i-1] to t[i].
     */
    enum Ease { SMOOTH, IN, OUT, LINEAR }

    /**
     * t is in ticks from the start of the move, and keys within a table must be in ascending t for
     * the segment search in keys().
     */
    record Key(float t, Pose pose, Ease ease) {}

    /**
     * Indexed by Move ordinal; sample() handles FALL before indexing, so its slot is never read.
     */
    private static final Key[][] TP = new Key[GlaiveRules.Move.values().length][];
    private static final Key[][] FP = new Key[GlaiveRules.Move.values().length][];
    /**
     * Up keys use absolute ticks. Down keys are relative to the fall contact and are shifted by
     * sample() on every call.
     */
    private static final Key[] TP_FALL_UP;
    private static final Key[] FP_FALL_UP;
    private static final Key[] TP_FALL_DOWN;
    private static final Key[] FP_FALL_DOWN;
    /**
     * Resting poses for impaled(); final fields assigned at the end of the static block.
     */
    public static final Pose TP_IMPALED, FP_IMPALED;

    static {
        {
            // Swing tables share one shape: SMOOTH wind-up keys, an IN key just before contact, a
            // LINEAR key exactly at the contact tick and an OUT key just after, so the blade
            // accelerates into the hit and decelerates out of it, then SMOOTH settle keys.
            float c1 = GlaiveRules.Move.G1.contacts[0] + CROSS;
            TP[GlaiveRules.Move.G1.ordinal()] = new Key[] {
                k(c1 - 6.5f, p(10.0f, -6f, -4f, 142f, 8.0f).grip(9.0f, 25.0f).body(-50f, 2f, 20f)),
                k(c1 - 3.2f, p(9.0f, -7.0f, -2.0f, 130.0f, 4.0f).grip(9.0f, 25.0f).body(-44f, 4f, 18f)),
                in(c1 - 1.0f, p(7.0f, -9.0f, 5.0f, 70.0f, -2.0f).grip(9.0f, 25.0f).body(-18f, 8f, 22f)),
                lin(c1, p(2.0f, -10f, 9.0f, 0.0f, -6f).grip(9.0f, 25.0f).body(6f, 12f, 24f)),
                out(c1 + 2.2f, p(-6f, -9.0f, 6.0f, -96.0f, -2f).grip(9.0f, 25.0f).body(40f, 12f, 22f)),
                k(c1 + 6.0f, p(-5f, -8.0f, 5.0f, -136.0f, 12f).grip(9.0f, 25.0f).body(52f, 8f, 18f)),
                k(c1 + 12f, p(-1f, -8.0f, 6.0f, -84.0f, 46f).grip(11.0f, 25.0f).body(22f, 5f, 10f)), };
            // Runs the opposite way to G1: yaw goes from -84 through 2 at contact to 96, and twist
            // flips sign to match.
            float c2 = GlaiveRules.Move.G2.contacts[0] + CROSS;
            TP[GlaiveRules.Move.G2.ordinal()] = new Key[] {
                k(c2 - 7.0f, p(-6f, 1.0f, 1.0f, -84.0f, 76f).grip(9.0f, 25.0f).body(46f, -10f, 18f)),
                k(c2 - 3.6f, p(-4f, -1f, 3.0f, -72.0f, 66f).grip(9.0f, 25.0f).body(40f, -6f, 16f)),
                in(c2 - 1.1f, p(-1f, -4f, 8.0f, -32.0f, 34f).grip(9.0f, 25.0f).body(22f, 2f, 20f)),
                lin(c2, p(2.0f, -7.0f, 10f, 2.0f, 2f).grip(9.0f, 25.0f).body(0f, 10f, 24f)),
                out(c2 + 2.3f, p(7f, -11f, 6.0f, 74.0f, -36f).grip(9.0f, 25.0f).body(-34f, 16f, 26f)),
                k(c2 + 6.5f, p(8f, -11f, 4.0f, 96.0f, -34f).grip(9.0f, 25.0f).body(-44f, 16f, 24f)),
                k(c2 + 12.5f, p(6f, -9.0f, 4.0f, 70.0f, 20f).grip(11.0f, 25.0f).body(-18f, 6f, 10f)), };
            // flip accumulates to -360 on the final key, a full roll. unspun() later keeps that
            // whole turn in the return target, so the pose does not roll back.
            float lift = GlaiveRules.Move.LIFT.contacts[0] + CROSS;
            TP[GlaiveRules.Move.LIFT.ordinal()] = new Key[] {
                in(lift - 1.4f, p(2.0f, -5.0f, 10f, 0.0f, 36f).grip(4.0f, 20.0f).body(6f, -2f, 34f)),
                lin(lift, p(2.0f, -4f, 9.0f, 2.0f, 66f).grip(6.0f, 22.0f).body(0f, -8f, 22f)),
                out(lift + 2.0f, p(1.0f, -1f, 7.0f, -6.0f, 80f).grip(9.0f, 25.0f).body(6f, -12f, 4f).tilt(-16f, 0f)),
                k(lift + 4.5f, p(1.0f, 4.0f, 3.0f, -8.0f, 96f).grip(9.0f, 25.0f).body(4f, -14f, 0f).air(0.7f).tilt(-150f, 0f)),
                k(lift + 7.5f, p(3f, -2.0f, 5.0f, 30f, 44f).grip(10.0f, FEET).body(-8f, 0f, 0f).air(0.9f).tilt(-300f, 6f)),
                k(lift + 10f, TP_AIR_READY.tilt(-360f, 0f)), };
            // Timings here are fixed numbers rather than contact-based, and the last key lands on
            // TP_REST at THRUST.length, so the move finishes grounded; THRUST.length must exceed
            // thrustEnd + 5 to keep the keys ascending.
            float thrustContact = 7f;
            float wind = 2.8f;
            float thrustEnd = 11f;
            TP[GlaiveRules.Move.THRUST.ordinal()] = new Key[] {
                k(1.2f, p(8.0f, -9.0f, -4.0f, 4.0f, -4f).grip(2f, FEET).body(-38f, -6f, 30f).tilt(-2f, 3f)),
                k(wind, p(9.0f, -10f, -13f, 8.0f, -6f).grip(2f, FEET).body(-62f, -22f, 48f).tilt(-4f, 7f)),
                k(thrustContact - 1f, p(9.0f, -10f, -14f, 8.0f, -7f).grip(2f, FEET).body(-65f, -24f, 50f).tilt(-5f, 8f)),
                in(thrustContact - 0.2f, p(9.0f, -10f, -15f, 8.0f, -7f).grip(2f, FEET).body(-68f, -25f, 51f).tilt(-5f, 8f)),
                lin(thrustContact + 0.9f, p(1.0f, -8.0f, 18f, 0.0f, -4f).grip(2f, FEET).body(18f, 42f, 64f).tilt(5f, -4f)),
                out(thrustContact + 2.3f, p(1.0f, -8.0f, 19f, 0.0f, -4f).grip(2f, FEET).body(22f, 48f, 66f).tilt(6f, -6f)),
                k(thrustEnd + 1.5f,
                  p(1.0f, -8.0f, 17.0f, 0.0f, -3f).grip(2f, FEET).body(14f, 38f, 58f).tilt(3f, -3f)),
                k(thrustEnd + 5f, p(4.0f, -8.0f, 7f, 12.0f, 22f).grip(6f, FEET).body(-6f, 12f, 26f).tilt(2f, 0f)),
                k(GlaiveRules.Move.THRUST.length, TP_REST), };
            // No lead is added to this contact. The hand rises to y 5–6 with low tuck and holds
            // there until sc + 8 before easing into the air-ready pose.
            GlaiveRules.Move soar = GlaiveRules.Move.SOAR;
            float sc = soar.contacts[0];
            TP[soar.ordinal()] = new Key[] {
                k(sc - 1.6f, p(4.0f, -10f, 4.0f, 0.0f, 72f).grip(3f, 20.0f).body(-8f, 10f, 36f)),
                in(sc, p(3.0f, -8.0f, 4.0f, 0.0f, 84f).grip(3f, 20.0f).body(-4f, 4f, 30f)),
                lin(sc + 1f, p(2.0f, 5.0f, 3.0f, 0.0f, 92f).grip(3f, 20.0f).body(0f, -8f, 0f).air(0.10f)),
                out(sc + 8f, p(2.0f, 6.0f, 3.0f, 0.0f, 92f).grip(3f, 20.0f).body(0f, -6f, 0f).air(0.20f)),
                k(sc + 13f, p(3f, 0f, 5.0f, 20f, 50f).grip(8f, FEET).body(-6f, 2f, 0f).air(0.6f)),
                k(soar.length, TP_AIR_READY), };
            // Off grip FEET + 2 and tuck between 0.4 and 0.9 keep both hands on the haft through
            // an airborne horizontal swing from yaw 136 to -142.
            float a1c = GlaiveRules.Move.A1.contacts[0] + CROSS;
            TP[GlaiveRules.Move.A1.ordinal()] = new Key[] {
                k(a1c - 2.8f, p(10.0f, -4f, -2f, 136f, -2f).grip(7f, FEET + 2.0f).body(-56f, 0f, 0f).air(0.9f).tilt(-6f, 16f)),
                in(a1c - 0.9f, p(8.0f, -6.0f, 6.0f, 78f, -8f).grip(6f, FEET + 2.0f).body(-34f, 8f, 0f).air(0.7f).tilt(4f, 8f)),
                lin(a1c, p(1.0f, -7.0f, 12f, 0.0f, -10f).grip(6f, FEET + 2.0f).body(6f, 16f, 0f).air(0.5f).tilt(10f, -10f)),
                out(a1c + 1.8f, p(-9f, -6.0f, 6.0f, -112f, -6f).grip(6f, FEET + 2.0f).body(54f, 12f, 0f).air(0.4f).tilt(8f, -24f)),
                k(a1c + 4.6f, p(-8f, -5.0f, 3.0f, -142f, 6f).grip(6f, FEET + 2.0f).body(62f, 6f, 0f).air(0.6f).tilt(2f, -14f)),
                k(a1c + 8f, TP_AIR_READY), };
            // Spin runs from 10 down to -360 and the final yaw sits one turn below TP_AIR_READY,
            // so the body completes a whole revolution; keys() and unspun() keep those turns
            // rather than unwinding them.
            float a2c = GlaiveRules.Move.A2.contacts[0] + CROSS;
            TP[GlaiveRules.Move.A2.ordinal()] = new Key[] {
                k(a2c - 3.4f, p(7f, -8.0f, 2f, -150f, -30f).grip(7f, FEET + 1.0f).body(-24f, 6f, 0f).air(0.8f).spun(10f).tilt(0f, 6f)),
                in(a2c - 1.3f, p(4f, -8.0f, 1f, -186f, -26f).grip(7f, FEET + 1.0f).body(4f, 4f, 0f).air(0.8f).spun(-96f).tilt(-4f, 14f)),
                lin(a2c, p(3.0f, -6.0f, -1f, -178f, -2f).grip(7f, FEET + 1.0f).body(18f, -4f, 0f).air(0.6f).spun(-182f).tilt(-8f, 18f)),
                out(a2c + 1.9f, p(4f, -2f, 0.0f, -168f, 40f).grip(7f, FEET + 1.0f).body(10f, -12f, 0f).air(0.4f).spun(-282f).tilt(-12f, 8f)),
                k(a2c + 4.6f, p(5f, 0.0f, 1f, -164f, 50f).grip(7f, FEET + 1.0f).body(0f, -14f, 0f).air(0.5f).spun(-338f).tilt(-6f, 0f)),
                k(a2c + 8f, TP_AIR_READY.aim(TP_AIR_READY.yaw() - 360f, TP_AIR_READY.pitch()).spun(-360f)), };
            // Three jabs, each an IN recock, a LINEAR strike at the contact and an OUT pull-back.
            // windUp is reused with aim, at and body overrides so the recocks vary without full
            // pose literals.
            GlaiveRules.Move a3 = GlaiveRules.Move.A3;
            float b0 = a3.contacts[0] + THRUST, b1 = a3.contacts[1] + THRUST, c3 = a3.contacts[2] + THRUST;
            Pose windUp = p(6.0f, -5f, -7f, 6f, -6f).grip(3.0f, 18.0f).body(-24f, -6f, 0f).air(0.8f).tilt(-8f, 4f);
            TP[a3.ordinal()] = new Key[] {
                k(b0 - 1.6f, windUp),
                lin(b0, p(1.0f, -7.0f, 14f, -4f, -12f).grip(3f, 18.0f).body(12f, 16f, 0f).air(0.5f).tilt(10f, 0f)),
                out(b0 + 0.6f, p(2.0f, -7.0f, 10f, -3f, -11f).grip(3f, 18.0f).body(6f, 12f, 0f).air(0.5f).tilt(8f, 0f)),
                in(b1 - 0.6f, windUp.aim(10f, -4f).tilt(-6f, -6f)),
                lin(b1, p(3.0f, -6.0f, 14f, 8f, -6f).grip(3f, 18.0f).body(-10f, 16f, 0f).air(0.5f).tilt(12f, -4f)),
                out(b1 + 0.6f, p(3.0f, -6.0f, 10f, 7f, -6f).grip(3f, 18.0f).body(-6f, 12f, 0f).air(0.5f).tilt(10f, -4f)),
                in(c3 - 0.8f, windUp.at(7f, -5f, -9f).aim(0f, -4f).body(-34f, -10f, 0f).tilt(-14f, 0f)),
                lin(c3, p(1.0f, -8.0f, 16f, 0f, -16f).grip(3f, 18.0f).body(16f, 24f, 0f).air(0.20f).tilt(30f, 0f)),
                out(c3 + 1.4f,
                    p(1.0f, -8.0f, 16f, 0f, -16f).grip(3f, 18.0f).body(14f, 22f, 0f).air(0.20f).tilt(32f, 0f)),
                k(c3 + 6.0f, TP_AIR_READY), };
            // The first three contacts sit at spin 0, 180 and 360 joined by LINEAR keys, giving a
            // constant spin rate between hits. The fourth contact drives flip from 140 to 360, and
            // both spin and flip end at whole turns.
            GlaiveRules.Move a4 = GlaiveRules.Move.A4;
            Pose spinUp = p(4.0f, -5f, 5f, 0f, -2f).grip(5.0f, FEET).body(-6f, 4f, 0f).air(0.9f);
            TP[a4.ordinal()] = new Key[] {
                k(1.4f, spinUp.aim(-40f, -4f).body(-34f, 2f, 0f).spun(-150f).tilt(0f, 10f)),
                in(a4.contacts[0] + CROSS, spinUp.spun(0f).tilt(0f, -26f)),
                lin(a4.contacts[1] + CROSS, spinUp.spun(180f).tilt(0f, -30f)),
                lin(a4.contacts[2] + CROSS, spinUp.spun(360f).tilt(0f, -26f)),
                out(a4.contacts[2] + CROSS + 1.2f,
                    spinUp.aim(0f, 60f).body(0f, -12f, 0f).spun(388f).tilt(-12f, -8f)),
                in(a4.contacts[3] + CROSS - 0.8f,
                   p(2.0f, 6f, 2f, 0f, 104f).grip(9.0f, 25.0f).body(0f, -18f, 0f).air(0.8f).spun(378f).tilt(4f, 0f)),
                lin(a4.contacts[3] + CROSS,
                    p(2.0f, 5f, 4f, 0f, 100f).grip(9.0f, 25.0f).body(0f, 10f, 0f).air(0.9f).spun(370f).tilt(140f, 0f)),
                out(a4.contacts[3] + CROSS + 1.4f,
                    p(2.0f, 4f, 3f, 0f, 96f).grip(9.0f, 25.0f).body(0f, 14f, 0f).air(0.9f).spun(363f).tilt(290f, 0f)),
                k(a4.contacts[3] + CROSS + 3.5f,
                  p(4f, -6f, 6f, 40f, 8f).grip(10.0f, FEET).body(-6f, 8f, 0f).air(0.8f).spun(360f).tilt(360f, 0f)),
                k(a4.length, TP_AIR_READY.spun(360f).tilt(360f, 0f)), };
            // Two hits: a forehand at h1 with yaw falling from 112 to -96, then a backhand at h2
            // with yaw rising from -128 to 100.
            GlaiveRules.Move a5 = GlaiveRules.Move.A5;
            float h1 = a5.contacts[0] + CROSS, h2 = a5.contacts[1] + CROSS;
            TP[a5.ordinal()] = new Key[] {
                k(h1 - 2.1f, p(9.0f, -10f, 1f, 112f, -38f).grip(7f, FEET + 2.0f).body(-36f, 10f, 0f).air(0.8f).tilt(-4f, 14f)),
                in(h1 - 0.9f, p(7.0f, -9.0f, 6f, 70f, -24f).grip(7f, FEET + 2.0f).body(-24f, 12f, 0f).air(0.7f).tilt(2f, 8f)),
                lin(h1, p(1.0f, -6.0f, 11f, 0.0f, 6f).grip(7f, FEET + 2.0f).body(4f, 8f, 0f).air(0.5f).tilt(-2f, -6f)),
                out(h1 + 1.6f, p(-7f, 0.0f, 7f, -96f, 50f).grip(7f, FEET + 2.0f).body(36f, -4f, 0f).air(0.4f).tilt(-10f, -20f)),
                in(h2 - 1.1f, p(-8f, -8.0f, 2f, -128f, -36f).grip(7f, FEET + 2.0f).body(34f, 8f, 0f).air(0.7f).tilt(0f, -14f)),
                lin(h2, p(2.0f, -6.0f, 11f, 2.0f, 10f).grip(7f, FEET + 2.0f).body(-4f, 8f, 0f).air(0.5f).tilt(-4f, 6f)),
                out(h2 + 1.7f, p(8f, 1.0f, 6f, 100f, 58f).grip(7f, FEET + 2.0f).body(-38f, -8f, 0f).air(0.4f).tilt(-14f, 22f)),
                k(h2 + 4.5f, p(6f, -2f, 5.0f, 84f, 44f).grip(9.0f, 25.0f).body(-24f, -4f, 0f).air(0.6f).tilt(-6f, 8f)),
                k(a5.length, TP_AIR_READY), };
            // Pitch drops 180 per tick from tick 4 to 12 with yaw and x alternating each tick. It
            // ends five turns (1800) below the air-ready pitch with one hand (off -1), and the
            // times are fixed rather than contact-based.
            GlaiveRules.Move a6 = GlaiveRules.Move.A6;
            Pose hold = p(3f, -6f, 9f, 0f, -20f).grip(9.0f, -1f).body(0f, 10f, 0f).air(0.6f).tilt(4f, -4f);
            TP[a6.ordinal()] = new Key[] {
                k(1.5f, p(6f, -2f, 6f, 20f, 95f).grip(9.0f, -1f).body(-10f, -6f, 0f).air(0.7f).tilt(-6f, 4f)),
                in(3.0f, p(4f, -4f, 8f, 8f, 40f).grip(9.0f, -1f).body(-4f, 4f, 0f).air(0.6f)),
                lin(4.0f, hold),
                lin(5f, p(5f, -5f, 6f, 35f, -200f).grip(9.0f, -1f).body(-10f, 6f, 0f).air(0.7f).tilt(0f, 6f)),
                lin(6f, hold.aim(0f, -380f)),
                lin(7f, p(1f, -5f, 6f, -35f, -560f).grip(9.0f, -1f).body(10f, 6f, 0f).air(0.7f).tilt(0f, -6f)),
                lin(8f, hold.aim(0f, -740f)),
                lin(9f, p(5f, -5f, 6f, 35f, -920f).grip(9.0f, -1f).body(-10f, 6f, 0f).air(0.7f).tilt(0f, 6f)),
                lin(10f, hold.aim(0f, -1100f)),
                lin(11f, p(1f, -5f, 6f, -35f, -1280f).grip(9.0f, -1f).body(10f, 6f, 0f).air(0.7f).tilt(0f, -6f)),
                lin(12f, hold.aim(0f, -1460f).body(0f, 14f, 0f)),
                out(13.4f, p(4f, -8f, 9f, 6f, -1540f).grip(9.0f, -1f).body(-4f, 16f, 0f).air(0.6f).tilt(6f, 0f)),
                k(15.6f,
                  p(5f, -4f, 6f, 30f, -1740f).grip(10.0f, FEET).body(-8f, 6f, 0f).air(0.7f)),
                k(a6.length, TP_AIR_READY.aim(TP_AIR_READY.yaw(), TP_AIR_READY.pitch() - 1800f)), };
            // Overhead downward strike: pitch goes from 165 at d - 2.4 to -62 just after the
            // contact, with lean and flip growing forward.
            GlaiveRules.Move a7 = GlaiveRules.Move.A7;
            float d = a7.contacts[0] + CROSS;
            TP[a7.ordinal()] = new Key[] {
                k(d - 5.0f, p(3f, 4.0f, 1f, 10f, 130f).grip(9.0f, 25.0f).body(4f, -16f, 0f).air(0.6f).tilt(-18f, 0f)),
                k(d - 2.4f, p(2f, 7.0f, -2f, 0f, 165f).grip(9.0f, 25.0f).body(0f, -26f, 0f).air(0.85f).tilt(-32f, 0f)),
                in(d - 0.8f, p(2f, 3f, 6f, 0f, 60f).grip(9.0f, 25.0f).body(0f, 0f, 0f).air(0.6f).tilt(-6f, 0f)),
                lin(d, p(1.0f, -4f, 12f, 0.0f, -8f).grip(9.0f, 25.0f).body(0f, 22f, 0f).air(0.4f).tilt(26f, 0f)),
                out(d + 1.6f, p(1f, -10f, 10f, 0f, -62f).grip(9.0f, 25.0f).body(0f, 34f, 0f).air(0.5f).tilt(44f, 0f)),
                k(d + 4.5f, p(2f, -10f, 9f, 4f, -58f).grip(9.0f, 25.0f).body(0f, 28f, 0f).air(0.7f).tilt(36f, 0f)),
                k(a7.length, TP_AIR_READY), };

            // Raises the haft overhead by tick 4 (pitch 120 then 156); these ticks are absolute.
            TP_FALL_UP = new Key[] {
                    k(2.0f, p(3.0f, 2.0f, 2f, 10f, 120f).grip(9.0f, 25.0f).body(4f, -14f, 0f).air(0.6f).tilt(-14f, 0f)),
                    k(4.0f, p(2f, 5f, -1f, 0f, 156f).grip(9.0f, 25.0f)
                            .body(0f, -22f, 0f).air(0.8f).tilt(-30f, 0f)),
            };
            // Ticks are offsets from the fall contact, so -2.0 is two ticks before it and 10.0 is
            // where length() ends the FALL move.
            TP_FALL_DOWN = new Key[] {
                    k(-2.0f, p(2f, 4f, 4f, 0.0f, 112f).grip(9.0f, 25.0f).body(0f, -6f, 0f).air(0.6f).tilt(38f, 0f)),
                    in(-0.9f, p(2f, -1.0f, 10f, 0f, 34f).grip(9.0f, 25.0f).body(0f, 20f, 12f).air(0.5f).tilt(26f, 0f)),
                    lin(0f, p(1.0f, -11f, 12f, 0.0f, -58f).grip(9.0f, 25.0f).body(0f, 34f, 40f)),
                    out(1.4f, p(1f, -12f, 12f, 0.0f, -62f).grip(9.0f, 25.0f).body(0f, 36f, 42f)),
                    k(5.5f, p(1f, -12f, 11f, 0.0f, -64f).grip(9.0f, 25.0f).body(0f, 30f, 38f)),
                    k(10.0f, p(3.0f, -11f, 7f, 10f, -20f).grip(11.0f, 25.0f)
                            .body(-6f, 12f, 18f)),
            };
        }

        {
            // First-person tables reuse the third-person contact offsets but leave the body, air,
            // spin and tilt channels at zero; only the hand position, aim and grip move.
            float c1 = GlaiveRules.Move.G1.contacts[0] + CROSS;
            FP[GlaiveRules.Move.G1.ordinal()] = new Key[] {
                k(c1 - 6.5f, p(22f, -7.0f, 4f, 130f, 10f).grip(7f, 25.0f)),
                k(c1 - 3.2f, p(19f, -8.0f, 6f, 120f, 6f).grip(7f, 25.0f)),
                in(c1 - 1.0f, p(13f, -7.0f, 12f, 58f, 0f).grip(7f, 25.0f)),
                lin(c1, p(2f, -6.0f, 15.0f, 0.0f, -6f).grip(7f, 25.0f)),
                out(c1 + 2.2f, p(-15f, -7.0f, 11f, -80f, -4f).grip(7f, 25.0f)),
                k(c1 + 6.0f, p(-17f, -11f, 9.0f, -110f, 4f).grip(7f, 25.0f)),
                k(c1 + 12f, p(-4f, -13.0f, 11f, -40f, 32f).grip(11f, 25.0f)), };
            float c2 = GlaiveRules.Move.G2.contacts[0] + CROSS;
            FP[GlaiveRules.Move.G2.ordinal()] = new Key[] {
                k(c2 - 7.0f, p(-17f, 0f, 14f, -72f, 60f).grip(9.0f, 25.0f)),
                k(c2 - 3.6f, p(-15f, -2f, 15f, -66f, 52f).grip(9.0f, 25.0f)),
                in(c2 - 1.1f, p(-8f, -3f, 15.0f, -30f, 36f).grip(9.0f, 25.0f)),
                lin(c2, p(1.0f, -5f, 15.0f, 2.0f, 4f).grip(9.0f, 25.0f)),
                out(c2 + 2.3f, p(11f, -10.0f, 11f, 50f, -34f).grip(9.0f, 25.0f)),
                k(c2 + 6.5f, p(15f, -13f, 9.0f, 70f, -36f).grip(9.0f, 25.0f)),
                k(c2 + 12.5f, p(11f, -13.0f, 11f, 30f, 28f).grip(11f, 25.0f)), };
            float lift = GlaiveRules.Move.LIFT.contacts[0] + CROSS;
            FP[GlaiveRules.Move.LIFT.ordinal()] = new Key[] {
                in(lift - 1.4f, p(3.0f, -6.0f, 15f, 0.0f, 30f).grip(4.0f, 20.0f)),
                lin(lift, p(2.0f, -5f, 15.0f, 0.0f, 52f).grip(6.0f, 22.0f)),
                out(lift + 2.0f, p(4.0f, -5f, 13.0f, 8.0f, 58f).grip(9.0f, 25.0f)),
                k(lift + 4.5f, p(9.0f, -7.0f, 13f, 26f, 28f).grip(9.0f, 25.0f)),
                k(lift + 9f, FP_AIR_READY), };
            // Like the third-person thrust, this uses fixed contact and end ticks and finishes on
            // FP_REST at THRUST.length.
            GlaiveRules.Move thr = GlaiveRules.Move.THRUST;
            float thrustContact = 7f;
            float thrustEnd = 11f;
            FP[thr.ordinal()] = new Key[] {
                k(2.0f, p(11f, -11.0f, 5f, 3.0f, 2f).grip(2f, 22.0f)),
                k(thrustContact - 0.9f, p(12f, -12.0f, -1f, 4.0f, 3f).grip(2f, 22.0f)),
                in(thrustContact, p(11f, -11.0f, 1f, 3.0f, 2f).grip(2f, 22.0f)),
                lin(thrustContact + 1.0f, p(2.0f, -7f, 19.0f, 0.0f, 0f).grip(2f, 22.0f)),
                out(thrustEnd, p(2f, -7.0f, 19.0f, 0.0f, 1f).grip(2f, 22.0f)),
                k(thrustEnd + 4f, p(9f, -12.0f, 11f, 8.0f, 20f).grip(6f, FEET)),
                k(thr.length, FP_REST), };
            GlaiveRules.Move soar = GlaiveRules.Move.SOAR;
            float lt = soar.contacts[0];

            FP[soar.ordinal()] = new Key[] {
                k(lt - 1.6f, p(11f, -13.0f, 1f, 4.0f, -4f).grip(3f, 20.0f)),
                in(lt, p(10f, -12.0f, 3f, 2.0f, -4f).grip(3f, 20.0f)),
                lin(lt + 1f, p(2.0f, -7f, 19.0f, 0.0f, 2f).grip(3f, 20.0f)),
                out(lt + 5f, p(2f, -6.0f, 18.0f, 0.0f, 4f).grip(3f, 20.0f)),
                k(lt + 9f, p(9f, -8.0f, 12f, 20f, 40f).grip(8f, FEET)),
                k(soar.length, FP_AIR_READY), };
            float a1c = GlaiveRules.Move.A1.contacts[0] + CROSS;
            FP[GlaiveRules.Move.A1.ordinal()] = new Key[] {
                k(a1c - 2.4f, p(18f, -8.0f, 8f, 92f, 2f).grip(10f, FEET)),
                in(a1c - 0.8f, p(12f, -8.0f, 12f, 50f, -1f).grip(10f, FEET)),
                lin(a1c, p(1.0f, -8f, 14f, 0.0f, -2f).grip(10f, FEET)),
                out(a1c + 2f, p(-14f, -8.0f, 10, -78f, 0f).grip(10f, FEET)),
                k(a1c + 5f, p(-14f, -8.0f, 9f, -94f, 8f).grip(10f, FEET)),
                k(a1c + 8.5f, FP_AIR_READY), };
            float a2c = GlaiveRules.Move.A2.contacts[0] + CROSS;
            FP[GlaiveRules.Move.A2.ordinal()] = new Key[] {
                k(a2c - 2.8f, p(-13f, -13.0f, 9f, -82f, -22f).grip(10f, FEET)),
                in(a2c - 0.9f, p(-8f, -12.0f, 12f, -44f, -12f).grip(10f, FEET)),
                lin(a2c, p(2.0f, -8f, 14.0f, 0.0f, 6f).grip(10f, FEET)),
                out(a2c + 2.1f, p(13f, -3.0f, 10f, 70f, 40f).grip(10f, FEET)),
                k(a2c + 5.5f, p(13f, -2.0f, 9f, 80f, 46f).grip(10f, FEET)),
                k(a2c + 9f, FP_AIR_READY), };
            GlaiveRules.Move a3 = GlaiveRules.Move.A3;
            float b0 = a3.contacts[0] + THRUST, b1 = a3.contacts[1] + THRUST, c3 = a3.contacts[2] + THRUST;
            Pose jabReady = p(9f, -10f, 5f, 2f, 4f).grip(4f, 20f);
            FP[a3.ordinal()] = new Key[] {
                k(b0 - 1.6f, jabReady),
                lin(b0, p(3.0f, -8f, 17.0f, -3f, 5f).grip(4f, 20f)),
                out(b0 + 0.7f, p(4f, -8f, 13f, -2f, 5f).grip(4f, 20f)),
                in(b1 - 0.6f, jabReady.aim(5f, 4f)),
                lin(b1, p(5f, -7f, 17f, 4f, 8f).grip(4f, 20f)),
                out(b1 + 0.7f, p(5f, -7f, 13f, 3f, 8f).grip(4f, 20f)),
                in(c3 - 0.7f, jabReady.at(11f, -11f, 2f)),
                lin(c3, p(3f, -8f, 19f, 0f, 4f).grip(4f, 20f)),
                out(c3 + 1.2f, p(3f, -8f, 18f, 0f, 4f).grip(4f, 20f)),
                k(c3 + 5.5f, FP_AIR_READY), };
            // Yaw steps about 180 per contact and the final key sits 720 below FP_AIR_READY's yaw,
            // two whole turns that unspun() preserves on return.
            GlaiveRules.Move a4 = GlaiveRules.Move.A4;
            FP[a4.ordinal()] = new Key[] {
                k(2f, p(15f, -9f, 9f, 118f, 0f).grip(8f, FEET)),
                in(a4.contacts[0] + CROSS, p(1f, -8f, 14f, 6f, 0f).grip(8f, FEET)),
                lin(a4.contacts[1] + CROSS, p(-2f, -12f, 3f, -174f, -6f).grip(8f, FEET)),
                lin(a4.contacts[2] + CROSS, p(1f, -8f, 14f, -354f, 2f).grip(8f, FEET)),
                lin(a4.contacts[3] + CROSS, p(-2f, -12f, 3f, -534f, -6f).grip(8f, FEET)),
                out(a4.contacts[3] + CROSS + 2.4f, p(4f, -9f, 12f, -654f, 0f).grip(8f, FEET)),
                k(a4.length, FP_AIR_READY.aim(FP_AIR_READY.yaw() - 720f, FP_AIR_READY.pitch())), };
            GlaiveRules.Move a5 = GlaiveRules.Move.A5;
            float h1 = a5.contacts[0] + CROSS, h2 = a5.contacts[1] + CROSS;
            FP[a5.ordinal()] = new Key[] {
                k(h1 - 2.6f, p(16f, -14.0f, 8f, 100f, -30f).grip(10f, FEET)),
                in(h1 - 0.9f, p(11f, -12.0f, 12f, 50f, -16f).grip(10f, FEET)),
                lin(h1, p(2.0f, -8f, 14f, 0f, 8f).grip(10f, FEET)),
                out(h1 + 1.6f, p(-12f, -2f, 10, -76f, 44f).grip(10, FEET)),
                in(h2 - 1.1f, p(-14f, -13.0f, 9f, -90f, -26f).grip(10, FEET)),
                lin(h2, p(1.0f, -8f, 14f, 0.0f, 10f).grip(10, FEET)),
                out(h2 + 1.7f, p(13f, -1.0f, 10f, 76f, 46f).grip(10, FEET)),
                k(h2 + 4.5f, p(13f, -4f, 10f, 66f, 36f).grip(10, FEET)),
                k(a5.length, FP_AIR_READY), };
            // Pitch climbs 360 every two ticks and ends 1800 above the ready pitch, the opposite
            // sign to the third-person table, with the off hand released (off -1) until the 15.5
            // key.
            GlaiveRules.Move a6 = GlaiveRules.Move.A6;
            FP[a6.ordinal()] = new Key[] {
                k(1.5f, p(12f, -6f, 14f, 80f, 60f).grip(22.0f, -1f)),
                in(3f, p(12f, -8f, 14f, 80f, 110f).grip(22.0f, -1f)),
                lin(4f, p(12f, -10f, 14f, 80f, 160f).grip(22.0f, -1f)),
                lin(6f, p(11f, -9f, 14f, 78f, 520f).grip(22.0f, -1f)),
                lin(8f, p(12f, -10f, 14f, 80f, 880f).grip(22.0f, -1f)),
                lin(10f, p(11f, -9f, 14f, 78f, 1240f).grip(22.0f, -1f)),
                lin(12f, p(12f, -10f, 14f, 80f, 1600f).grip(22.0f, -1f)),
                lin(13f, p(12f, -10f, 14f, 80f, 1760f).grip(22.0f, -1f)),
                k(15.5f, p(12f, -9f, 13f, 60f, 1810f).grip(12f, FEET)),
                k(a6.length, FP_AIR_READY.aim(FP_AIR_READY.yaw(), FP_AIR_READY.pitch() + 1800f)), };
            GlaiveRules.Move a7 = GlaiveRules.Move.A7;
            float d = a7.contacts[0] + CROSS;
            FP[a7.ordinal()] = new Key[] {
                k(d - 5f, p(8f, 6f, 10f, 10f, 100f).grip(9.0f, 25.0f)),
                k(d - 2.4f, p(5f, 14.0f, 8.0f, 0.0f, 120f).grip(9.0f, 25.0f)),
                in(d - 0.8f, p(3f, 4f, 13f, 0f, 50f).grip(9.0f, 25.0f)),
                lin(d, p(1.0f, -6f, 15f, 0f, -6f).grip(9.0f, 25.0f)),
                out(d + 1.6f, p(1f, -14f, 13f, 0f, -56f).grip(9.0f, 25.0f)),
                k(d + 4.5f, p(3f, -15f, 12f, 2f, -50f).grip(9.0f, 25.0f)),
                k(a7.length, FP_AIR_READY), };

            FP_FALL_UP = new Key[] {
                    k(2.0f, p(9f, 10f, 10f, 8f, 96f).grip(9.0f, 25.0f)),
                    k(4.0f, p(6.0f, 16f, 8f, 0f, 112f).grip(9.0f, 25.0f)),
            };
            // Same offset timing as TP_FALL_DOWN; sample() shifts these by the fall contact.
            FP_FALL_DOWN = new Key[] {
                    k(-2.0f, p(5.0f, 14f, 9f, 0f, 100f).grip(9.0f, 25.0f)),
                    in(-0.9f, p(4.0f, -5f, 12f, 0f, 34f).grip(9.0f, 25.0f)),
                    lin(0f, p(2.0f, -14f, 14f, 0f, -48f).grip(9.0f, 25.0f)),
                    out(1.4f, p(2f, -15f, 14f, 0f, -52f).grip(9.0f, 25.0f)),
                    k(5.5f, p(2f, -15f, 13f, 0f, -54f).grip(9.0f, 25.0f)),
                    k(10.0f, p(9f, -16f, 11f, 4f, -10f).grip(11f, 25.0f)),
            };
        }

        // Third-person also bends the body forward and adds a slight tilt; first person changes
        // only the hand, aim and grip.
        TP_IMPALED = p(3.0f, -6f, 9f, 0f, 50f).grip(4.0f, 20.0f)
                .body(8f, -14f, 40f).tilt(-9f, 2f);
        FP_IMPALED = p(3.0f, -4f, 15f, 0f, 40f).grip(4.0f, 20.0f);
    }
    /**
     * Every channel past the aim starts neutral: slide HIP, off -1 for no off hand, and zero body,
     * tuck, spin, flip and bank until withers override them.
     */
    static Pose p(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, HIP, -1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }
    /**
     * k, in, out and lin differ only in the Ease they attach to the key.
     */
    private static Key k(float t, Pose pose) { return new Key(t, pose, Ease.SMOOTH); }

    private static Key in(float t, Pose pose) { return new Key(t, pose, Ease.IN); }

    private static Key out(float t, Pose pose) { return new Key(t, pose, Ease.OUT); }

    private static Key lin(float t, Pose pose) { return new Key(t, pose, Ease.LINEAR); }

    /**
     * The fall contact tick grows by one per strike; strike 3 gives 7.
     */
    public static float fallContact(int strike) {
        return 4.0f + strike;
    }

    /**
     * For FALL this matches the last down key's +10 offset, so strike 3 gives 17; other moves use
     * the length from GlaiveRules.
     */
    public static float length(GlaiveRules.Move move, int strike) {
        return move == GlaiveRules.Move.FALL ? fallContact(strike) + 10.0f : move.length;
    }

    /**
     * Blends base toward a swaying rest pose by the weight GlaiveRules.impaleRaise(age). A
     * negative withdraw keeps that riding pose. From 0 to 1.5 it blends to a fixed hanging pose,
     * and after that it moves toward tip over RETURN_TICKS.
     */
    public static Pose impaled(boolean firstPerson, Pose base, double age, double withdraw, Pose tip) {
        Pose rest = firstPerson ? FP_IMPALED : TP_IMPALED;
        double s = GlaiveRules.impaleRaise(age);
        // Two sine waves of different rates give a small drifting wobble; it shifts y by a fifth
        // of its value and adds to pitch directly.
        double sway = Math.sin(age * 0.55) * 1.6 + Math.sin(age * 2.3) * 0.5;
        Pose shifting = rest.at(rest.x, rest.y + (float) sway * 0.2f,
                rest.z);
        Pose restPose = shifting.aim(rest.yaw + (float) Math.sin(age * 1.7) * 1.2f,
                rest.pitch + (float) sway);
        Pose riding = base.lerp(restPose, (float) s);
        if (!firstPerson) {
            // fold rises and falls once over the first 4 ticks (peak at age 2). After age 4 a
            // decaying oscillation takes over, scaled down by a factor of e every 2.5 ticks, and
            // the `age > 4.0` factor zeroes it before then.
            double fold = age < 4.0 ? Math.sin(Math.PI * age / 4.0) : 0.0;
            float wave = (float) (Math.exp(-Math.max(0.0, age - 4.0) / 2.5)
                    * Math.sin(Math.max(0.0, age - 4.0) * 1.4) * (age > 4.0 ? 1 : 0));
            riding = riding
                    .body(riding.twist, riding.lean + (float) fold * 14f - wave * 6f,
                            riding.stance + (float) fold * 16f)
                    .tilt(riding.flip + (float) fold * 8f - wave * 5f,
                            riding.bank + wave * 3f);
        }
        if (withdraw < 0.0) return riding;
        Pose hanging = firstPerson
                ? p(2.0f, -9f, 19f, -2f, -22f).grip(3f, 21f)
                : p(1.0f, -9f, 16f, -4f, -24f).grip(3f, 21f).body(16f, 36f, 50f).tilt(18f, 0f);
        // withdraw 0.75 gives smooth(0.5) = 0.5, halfway between riding and hanging.
        if (withdraw < 1.5) {
            return riding.lerp(hanging, (float) smooth(withdraw / 1.5));
        }
        // The tip phase starts at withdraw 1.5, so withdraw 5.5 gives smooth(0.5) = 0.5 toward
        // tip.
        return hanging.lerp(tip, (float) smooth((withdraw - 1.5) / RETURN_TICKS));
    }

    /**
     * Returns the ticks at which hits land. FALL with strike 2 gives {6}, THRUST is always {8},
     * and other moves add the lead to every contact.
     */
    public static float[] strikes(GlaiveRules.Move move, int strike) {
        if (move == GlaiveRules.Move.FALL) return new float[] { fallContact(strike) };
        if (move == GlaiveRules.Move.THRUST) return new float[] { 8.0f };
        if (move == GlaiveRules.Move.SOAR) return new float[] { move.contacts[0] + THRUST };
        float[] out = new float[move.contacts.length];
        float strikeLead = move == GlaiveRules.Move.A3 ? THRUST : CROSS;
        for (int i = 0; i < out.length; i++) out[i] = move.contacts[i] + strikeLead;
        return out;
    }

    /**
     * Counts the return blend, so FALL with strike 0 finishes at age 14 + 8 = 22.
     */
    public static boolean finished(GlaiveRules.Move move, double age, int strike) {
        return age >= length(move, strike) + RETURN_TICKS;
    }

    /**
     * A zero or negative age returns from unchanged. FALL assembles its table on each call from
     * the up keys plus the down keys shifted by the contact.
     */
    public static Pose sample(boolean firstPerson, GlaiveRules.Move move, double age, int strike, Pose from,
            Pose rest) {
        if (age <= 0) return from;
        if (move == GlaiveRules.Move.FALL) {
            Key[] up = firstPerson ? FP_FALL_UP : TP_FALL_UP;
            Key[] down = firstPerson ? FP_FALL_DOWN : TP_FALL_DOWN;
            float contact = fallContact(strike);
            Key[] keys = new Key[up.length + down.length];
            System.arraycopy(up, 0, keys, 0, up.length);
            for (int i = 0; i < down.length; i++) {
                Key canonical = down[i];
                // Each shifted key is floored at 4.3, 4.6, 4.9 and so on, keeping it after the
                // last up key at 4.0 and in ascending order. With strike 0 (contact 4) the keys
                // land at 4.3, 4.6, 4.9, 5.4, 9.5 and 14.
                float t = Math.max(contact + canonical.t, 4.0f + 0.3f * (i + 1));
                keys[up.length + i] = new Key(t, canonical.pose, canonical.ease);
            }
            return keys(keys, age, from, rest, length(move, strike));
        }
        return keys((firstPerson ? FP : TP)[move.ordinal()], age, from, rest,
                move.length);
    }

    /**
     * Interpolates a key table from the pose the animation started in. Before the last key it
     * picks the segment containing age. Between the last key and length it holds the last pose.
     * After that it blends to rest over RETURN_TICKS, then returns rest with the settled whole
     * turns.
     */
    private static Pose keys(Key[] keys, double age, Pose from, Pose rest,
            float length) {
        int n = keys.length;
        Pose first = keys[0].pose;
        // Shifts from's spin, flip, yaw and pitch by whole turns to lie within half a turn of the
        // first key so the blend takes the short way; from.yaw 350 with a first yaw of -4 becomes
        // -10.
        from = from.spun(from.spin - 360f * Math.round((from.spin - first.spin) / 360f))
                .tilt(from.flip - 360f * Math.round((from.flip - first.flip) / 360f), from.bank)
                .aim(from.yaw - 360f * Math.round((from.yaw - first.yaw) / 360f),
                     from.pitch - 360f * Math.round((from.pitch - first.pitch) / 360f));
        float last = keys[n - 1].t;
        // A table whose last key comes before length holds that pose until length; one whose last
        // key runs past length extends the end.
        double end = Math.max(length, last);
        if (age > end) {
            double back = age - end;
            Pose settled = keys[n - 1].pose;
            if (back >= RETURN_TICKS)
                return unspun(rest, settled);
            return settled.lerp(unspun(rest, settled),
                    (float) smooth(back / RETURN_TICKS));
        }
        // Slot 0 is the starting pose at tick 0 with SMOOTH easing, so the first key's ease shapes
        // the blend out of whatever pose came before.
        float[] t = new float[n + 1];
        Pose[] p = new Pose[n + 1];
        Ease[] e = new Ease[n + 1];
        t[0] = 0f;
        p[0] = from;
        e[0] = Ease.SMOOTH;
        for (int i = 0; i < n; i++) {
            t[i + 1] = keys[i].t;
            p[i + 1] = keys[i].pose;
            e[i + 1] = keys[i].ease;
        }
        if (age >= last)
            return p[n];
        // Finds the first key time at or after age; since age < last here, the loop always stops
        // on a real segment end.
        int i = 1;
        while (i < n && age > t[i])
            i++;
        // The 1e-4 floor prevents division by zero when two keys share a tick.
        double span = Math.max(1.0E-4, t[i] - t[i - 1]);
        double raw = (age - t[i - 1]) / span;
        // Neighbour indices are clamped to the table ends, so the first and last segments reuse an
        // endpoint as their outer control point.
        return catmull(p[Math.max(0, i - 2)], p[i - 1], p[i], p[Math.min(n, i + 1)],
                ease(e[i], raw));
    }

    /**
     * The returned pose keeps from's shape but takes its whole turns from the second argument.
     * Spin and flip become the nearest multiple of 360 to it, and yaw and pitch move by whole
     * turns toward it. Settled pitch -1782 with rest pitch 82 gives round(-5.18) = -5, so the rest
     * pitch becomes 82 - 1800 without unwinding.
     */
    private static Pose unspun(Pose from, Pose rest) {
        float spin = Math.round(rest.spin / 360f) * 360f;
        float flip = Math.round(rest.flip / 360f) * 360f;
        float yaw = from.yaw + Math.round((rest.yaw - from.yaw) / 360f) * 360f;
        float pitch = from.pitch + Math.round((rest.pitch - from.pitch) / 360f) * 360f;
        return from.spun(spin).tilt(flip, from.bank).aim(yaw, pitch);
    }

    /**
     * Cubic Hermite blend whose tangents are half the difference between each side's neighbours.
     * Because t has already been eased, the easing reshapes timing along the curve without
     * changing the path through the keys.
     */
    private static Pose catmull(Pose prevP, Pose p0, Pose p1, Pose nextP, float t) {
        float[] prev = prevP.values();
        float[] a = p0.values();
        float[] b = p1.values();
        float[] next = nextP.values();
        float[] out = new float[prev.length];
        float t2 = t * t;
        float t3 = t2 * t;
        for (int i = 0; i < prev.length; i++) {
            // the off-hand grip (index 6) can be absent and is blended separately
            if (i == 6)
                continue;
            float m0 = 0.5f * (b[i] - prev[i]);
            float m1 = 0.5f * (next[i] - a[i]);
            out[i] = (2 * t3 - 3 * t2 + 1) * a[i] + (t3 - 2 * t2 + t) * m0
                    + (-2 * t3 + 3 * t2) * b[i] + (t3 - t2) * m1;
        }
        // Uses the eased t, so the 0.35 and 0.65 snap points of offLerp apply to eased progress.
        out[6] = offLerp(t, p0.off, p1.off);
        return Pose.of(out);
    }

    /**
     * u first goes through Mth.m_14008_ with bounds 0 and 1. At u = 0.5, IN gives 0.25, OUT gives
     * about 0.81 and SMOOTH gives 0.5.
     */
    private static float ease(Ease mode, double u) {
        u = Mth.m_14008_(u, 0.0, 1.0);
        return switch (mode) {
            case SMOOTH -> (float) smooth(u);
            case IN -> (float) (u * u);
            case OUT -> (float) (1.0 - Math.pow(1.0 - u, 2.4));
            case LINEAR -> (float) u;
        };
    }
    /**
     * Smoothstep 3t² - 2t³ after Mth.m_14008_ with bounds 0 and 1; t = 0.25 gives 0.15625.
     */
    static double smooth(double t) {
        t = Mth.m_14008_(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }
    /**
     * Converts degrees to radians and builds the vector from Mth.m_14031_ and Mth.m_14089_ of
     * those angles: pitch alone sets y and scales both horizontal parts, while yaw divides them
     * between x and z.
     */
    public static Vector3f direction(float yaw, float pitch) {
        float y = yaw * (float) (Math.PI / 180.0);
        float p = pitch * (float) (Math.PI / 180.0);
        return new Vector3f(Mth.m_14031_(y) * Mth.m_14089_(p),
                Mth.m_14031_(p),
                Mth.m_14089_(y) * Mth.m_14089_(p));
    }
    /**
     * Removes from rollFacing its component along toDrop, which yields the perpendicular part when
     * toDrop is unit length. If that part is degenerate it falls back to up crossed with toDrop
     * and then to +x. It then turns the result toward the perpendicular part of bladeEdge when
     * that part is long enough.
     */
    public static Vector3f edgeFacing(Vector3f toDrop, Vector3f bladeEdge,
            Vector3f rollFacing) {
        Vector3f facing = new Vector3f(rollFacing)
                .sub(new Vector3f(toDrop).mul(toDrop.dot(rollFacing)));
        if (facing.lengthSquared() < 1.0E-4f)
            facing = new Vector3f(0f, 1f, 0f).cross(toDrop);
        if (facing.lengthSquared() < 1.0E-4f)
            facing.set(1f, 0f, 0f);
        facing.normalize();
        Vector3f edge = new Vector3f(bladeEdge)
                .sub(new Vector3f(toDrop).mul(toDrop.dot(bladeEdge)));
        float m = edge.length();
        if (m < 0.80f)
            return facing;
        // Below length 0.80 the edge is ignored. Above it the weight is (m - 0.80) / 3 passed
        // through Mth.m_14036_ with bounds 0 and 1, so m = 2.3 gives 0.5; lerp and normalize
        // modify facing and edge in place.
        float hold = Mth.m_14036_((m - 0.80f) / 3.0f, 0f, 1f);
        facing.lerp(edge.normalize(), hold);
        return facing.normalize();
    }

    /**
     * Output of solve(): arm angles in radians for both sides, key points in the body frame, body
     * angles, and leg values; offHand is null when the pose has no off-hand grip.
     */
    public record Solve(Vector3f neck,
            float rx, float ry, float rz, float lx, float ly, float lz, float offWeight,
            Vector3f hand, Vector3f offHand, Vector3f haft, Vector3f butt,
            Vector3f mainShoulder, Vector3f offShoulder,
            float twist, float lean, float frontLeg, float backLeg, float drop, float tuck) {
        /**
         * Points along the haft are measured from the butt with the same 0.7 scale that solve()
         * applies to slide and off.
         */
        public Vector3f along(float distance) {
            return new Vector3f(butt).add(new Vector3f(haft).mul(distance * 0.7f));
        }
    }

    /**
     * s = -1 mirrors x and twist for first person. Shoulders sit 5 units to each side of the neck.
     * The right arm aims from its shoulder at the grip point, with the hand placed 10 units out
     * along that line whatever the grip distance. The butt lies slide × 0.7 back along the haft
     * from the hand, and the off-hand target lies off × 0.7 forward from the butt.
     */
    public static Solve solve(Pose p, boolean firstPerson) {
        float s = firstPerson ? -1.0f : 1.0f;
        float twist = p.twist * (float) (Math.PI / 180.0) * s;
        float lean = p.lean * (float) (Math.PI / 180.0);

        Vector3f neck = new Vector3f(0f, -HIP + HIP * Mth.m_14089_(lean), HIP * Mth.m_14031_(lean));
        Vector3f rDir = shoulder(neck, 5.0f * s, lean, twist);
        Vector3f lDir = shoulder(neck, -5.0f * s, lean, twist);

        Vector3f haft = p.haft();
        haft.x *= s;

        Vector3f grip = new Vector3f(p.x * s, p.y, p.z);
        Vector3f rHand = new Vector3f(grip).sub(rDir);
        // Keeps normalize() away from a zero vector when the grip coincides with the shoulder.
        if (rHand.lengthSquared() < 1.0E-4f) rHand.set(0f, -1f, 0f);

        Vector3f rOut = new Vector3f(rHand).normalize();
        Vector3f hand = new Vector3f(rDir).add(new Vector3f(rOut).mul(10.0f));
        float[] right = armAngles(rOut);

        Vector3f slide = new Vector3f(hand).sub(new Vector3f(haft).mul(p.slide * 0.7f));
        Vector3f lHandTarget = p.off >= 0 ? new Vector3f(slide).add(new Vector3f(haft).mul(p.off * 0.7f)) : null;

        Vector3f offHand = null;
        float[] left = new float[] { 0f, 0f, 0f };
        float offWeight = 0f;
        if (lHandTarget != null) {
            Vector3f reach = new Vector3f(lHandTarget).sub(lDir);
            float stretch = reach.length();
            // The off-hand weight falls linearly from 1 at a reach of 10 to 0 at 18, bounded by
            // Mth.m_14036_; a reach of 14 gives 0.5.
            float near = Mth.m_14036_(1.0f - (stretch - 10.0f) / 8.0f, 0f, 1f);
            offWeight = near;
            Vector3f lOut = reach.normalize();
            left = armAngles(lOut);
            offHand = new Vector3f(lDir).add(new Vector3f(lOut).mul(10.0f));
        }

        // The back leg uses 80% of the stance angle, and drop scales HIP by 1 minus Mth.m_14089_
        // of the stance.
        float stance = p.stance * (float) (Math.PI / 180.0);
        return new Solve(neck,
                right[0], right[1], right[2],
                left[0], left[1], left[2], offWeight,
                hand, offHand, haft, slide, rDir, lDir,
                twist, lean,
                stance, stance * 0.8f,
                HIP * (1f - Mth.m_14089_(stance)), p.tuck);
    }

    /**
     * Builds a shoulder offset that sits 2 units from the neck in the y-z plane, oriented by lean,
     * then rotates it about y by twist before adding the neck.
     */
    private static Vector3f shoulder(Vector3f neck, float x, float lean, float twist) {
        Vector3f v = new Vector3f(x, -2f * Mth.m_14089_(lean), -2f * Mth.m_14031_(lean));
        rotY(v, twist);
        return v.add(neck);
    }

    /**
     * Arm angles point opposite to out. The roll slot is always 0, and Math.asin receives
     * forward.z after Mth.m_14036_ with bounds -1 and 1.
     */
    static float[] armAngles(Vector3f out) {
        Vector3f forward = new Vector3f(-out.x, -out.y, -out.z);
        float pitch = (float) Math.asin(Mth.m_14036_(forward.z, -1f, 1f));
        float yaw = (float) Math.atan2(-forward.x, forward.y);
        return new float[] { pitch, 0f, yaw };
    }

    /**
     * Rotates v about the y axis in place and returns the same instance; a zero angle returns it
     * untouched.
     */
    static Vector3f rotY(Vector3f v, float a) {
        if (a == 0f)
            return v;
        float c = Mth.m_14089_(a);
        float s = Mth.m_14031_(a);
        float x = v.x * c - v.z * s;
        float z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    /**
     * Returns a new vector mixing x and z by the yaw in degrees with y unchanged; v is not
     * modified.
     */
    public static Vector3f toWorld(Vector3f v, float yaw) {
        float a = yaw * (float) (Math.PI / 180.0);
        return new Vector3f(
                -Mth.m_14089_(a) * v.x + -Mth.m_14031_(a) * v.z,
                v.y,
                -Mth.m_14031_(a) * v.x + Mth.m_14089_(a) * v.z);
    }

    /**
     * A near-zero tick count returns base itself. Otherwise k = 0.3 × ticks drives small y and z
     * shifts, lowers pitch by 4 per unit of k and adds 3 twist per tick, so 5 ticks give pitch -6
     * and twist +15.
     */
    public static Pose swung(Pose base, float preLandingTicks) {
        if (Math.abs(preLandingTicks) < 1.0E-4f)
            return base;
        float k = preLandingTicks * 0.3f;
        float braceLiftDegrees = 0.6f;
        float y = base.y + braceLiftDegrees * Mth.m_14031_(k);
        float z = base.z + 1.0f * Mth.m_14031_(k);
        float pitch = base.pitch - k * 4.0f;
        float twist = base.twist + preLandingTicks * 3.0f;
        return new Pose(base.x, y, z, base.yaw, pitch, base.slide, base.off, twist, base.lean, base.stance,
                base.tuck, base.spin, base.flip, base.bank);
    }
}

package com.example.mymod.prototype.usurper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * The boss's full-body rig: a 29-parameter pose overlay, key-pose tracks with
 * hermite interpolation, a stand-up foot solve and two-bone IK for arms and legs.
 *
 * <h2>Pose params</h2>
 *
 * Angles are degrees, positions are model px.
 *
 * <pre>
 *  root     : PX PY PZ | YAW PITCH ROLL        root offset, body yaw, pelvis pitch/roll
 *  chest    : C_YAW C_PITCH C_ROLL | head: H_YAW H_PITCH
 *  weapon   : GX GY GZ | B_YAW B_PITCH B_ROLL | TWO (0 = off hand free, 1 = off hand on the handle)
 *  off hand : OX OY OZ (used while TWO is below 1)
 *  feet     : RX RZ R_YAW R_LIFT | LX LZ L_YAW L_LIFT   foot x/z, yaw, lift above the floor
 * </pre>
 */
public final class UsurperBody {

    /* ── geometry (model px; world uses /16). +y up, +z = body front. */
    public static final float HIP_DROP     = 12.0f; // pelvis height below the root (px)
    public static final float WAIST_UP     = 4.5f;
    public static final float NECK_UP      = 7.5f;
    public static final float SHOULDER_X   = 5.0f, SHOULDER_UP = 5.5f;
    public static final float UPPER_ARM    = 5.0f;
    public static final float FORE_ARM     = 3.6f;
    public static final float HAND         = 1.4f;
    public static final float LOWER_ARM    = 5.0f;
    public static final float HIP_X        = 1.9f;
    public static final float THIGH        = 7.4f, SHIN = 7.2f, SOLE = 1.4f;
    public static final float FLOOR        = -27.999998f;
    public static final float SECOND_GRIP  = 2.4f;  // off-hand grip: this far up the handle from the main grip.

    /* ── overlay param indices ── */
    public static final int PX = 0, PY = 1, PZ = 2, YAW = 3, PITCH = 4, ROLL = 5,
        C_YAW = 6, C_PITCH = 7, C_ROLL = 8, H_YAW = 9, H_PITCH = 10,
        GX = 11, GY = 12, GZ = 13, B_YAW = 14, B_PITCH = 15, B_ROLL = 16, TWO = 17,
        OX = 18, OY = 19, OZ = 20, RX = 21, RZ = 22, R_YAW = 23, R_LIFT = 24,
        LX = 25, LZ = 26, L_YAW = 27, L_LIFT = 28, N = 29;

    public static final double STRETCH_MIN = 0.7;
    public static final double STRETCH_MAX = 1.2;

    /* ── per-row easing ── */
    public static final int SMOOTH = 0, IN = 1, OUT = 2;

    private UsurperBody() {}

    /** Scales the forward (z) offsets of the root and both feet; a factor of 1 returns the pose itself. */
    public static double[] stretch(double[] pose, double factor) {
        if (factor == 1.0) return pose;
        double[] out = pose.clone();
        out[PZ] *= factor;
        out[RZ] *= factor;
        out[LZ] *= factor;
        return out;
    }

    /**
     * Tilts the pose forward by the given degrees about the pelvis height: grip, off hand, blade direction and
     * feet are rotated about the x axis, and the pelvis pitch takes the same angle.
     */
    public static double[] tilted(double[] pose, double degrees) {
        // A zero tilt returns the same array, not a copy.
        if (degrees == 0.0) return pose;
        double[] out = pose.clone();
        Matrix3f rot = new Matrix3f().rotateX((float) Math.toRadians(degrees));
        // The pivot sits on the root axis at pelvis height; PX and PZ are not included.
        Vector3f pivot = new Vector3f(0, (float) (-HIP_DROP + pose[PY]), 0);
        Vector3f grip = rot.transform(new Vector3f((float) pose[GX], (float) pose[GY], (float) pose[GZ])
            .sub(pivot)).add(pivot);
        Vector3f off = rot.transform(new Vector3f((float) pose[OX], (float) pose[OY], (float) pose[OZ])
            .sub(pivot)).add(pivot);
        out[GX] = grip.x; out[GY] = grip.y; out[GZ] = grip.z;
        out[OX] = off.x; out[OY] = off.y; out[OZ] = off.z;
        Vector3f dir = rot.transform(direction((float) pose[B_YAW], (float) pose[B_PITCH]));
        out[B_YAW] = Math.toDegrees(Math.atan2(dir.x, dir.z));
        // Clamped to [-1, 1] so float drift can't push asin out of range.
        out[B_PITCH] = Math.toDegrees(Math.asin(Mth.m_14036_(dir.y, -1.0f, 1.0f)));
        for (int[] foot : new int[][]{{RX, RZ, R_LIFT}, {LX, LZ, L_LIFT}}) {
            Vector3f p = rot.transform(new Vector3f((float) pose[foot[0]],
                (float) (FLOOR + pose[foot[2]]), (float) pose[foot[1]]).sub(pivot)).add(pivot);
            out[foot[0]] = p.x;
            out[foot[1]] = p.z;
            // The rotated foot is turned back into lift above FLOOR.
            out[foot[2]] = p.y - FLOOR;
        }
        out[PITCH] = pose[PITCH] + degrees;
        return out;
    }

    /** Held params (the feet): their tangents are clamped in {@link #sample} and they skip the blend in {@link #silk}. */
    private static final boolean[] HOLD = new boolean[N];
    public static final float BLADE = 24.5f;       // blade length (px), grip to tip
    static final float STAND_UP = 2.0f;            // most the stand-up solve may raise the pelvis (px)
    static final float KNEE_LEAST = 0.2617994f;    // least knee bend (15°, radians)
    static { for (int i : new int[]{RX, RZ, R_YAW, R_LIFT, LX, LZ, L_YAW, L_LIFT}) HOLD[i] = true; }

    /** The resting overlay: zeros with the few constants guard posture needs. */
    public static double[] guard() {
        double[] p = new double[N];
        p[PY] = -1.6;
        p[B_YAW] = -4.0; p[B_PITCH] = -14.0;           // blade crosses the guard
        p[C_PITCH] = 4.0; p[H_PITCH] = -4.0;           // low eyes...
        p[GY] = -9.0; p[GZ] = 6.0;                     // ...grip at chest
        p[OX] = -6.0; p[OY] = -12.5; p[OZ] = 2.0;      // off hand reaching toward the blade
        p[TWO] = 1.0;
        p[RX] = 3.2; p[RZ] = -3.0; p[R_YAW] = 18.0;
        p[LX] = -3.0; p[LZ] = 3.0; p[L_YAW] = -6.0;
        return p;
    }

    /**
     * Keyframe builder. Each {@code at} opens a row that records the state as it
     * stands when the next row opens, with per-row easing (0 smooth, 1 ease-in, 2 ease-out).
     */
    public static final class Keys {
        private final List<double[]> rows = new ArrayList<>();
        private final double[] now;
        private double t = Double.NaN;
        private int ease;

        /**
         * The start pose is copied. Values set on one row carry into every later row until set
         * again.
         */
        public Keys(double[] start) { now = start.clone(); }
        /**
         * Opening a row closes the previous one with the state as it stands now, then resets
         * easing to SMOOTH. Call ease after at, not before.
         */
        public Keys at(double t) { close(); this.t = t; this.ease = SMOOTH; return this; }
        public Keys ease(int e) { this.ease = e; return this; }
        public Keys set(int param, double v) { now[param] = v; return this; }
        public Keys pelvis(double x, double y, double z) { now[PX] = x; now[PY] = y; now[PZ] = z; return this; }
        public Keys turn(double yaw) { now[YAW] = yaw; return this; }
        public Keys bend(double pitch, double roll) { now[PITCH] = pitch; now[ROLL] = roll; return this; }
        public Keys chest(double yaw, double pitch, double roll) { now[C_YAW] = yaw; now[C_PITCH] = pitch; now[C_ROLL] = roll; return this; }
        public Keys head(double yaw, double pitch) { now[H_YAW] = yaw; now[H_PITCH] = pitch; return this; }
        public Keys grip(double x, double y, double z) { now[GX] = x; now[GY] = y; now[GZ] = z; return this; }
        public Keys blade(double yaw, double pitch, double roll) { now[B_YAW] = yaw; now[B_PITCH] = pitch; now[B_ROLL] = roll; return this; }
        public Keys two(double v) { now[TWO] = v; return this; }
        public Keys off(double x, double y, double z) { now[OX] = x; now[OY] = y; now[OZ] = z; return this; }
        public Keys right(double x, double z, double yaw, double lift) { now[RX] = x; now[RZ] = z; now[R_YAW] = yaw; now[R_LIFT] = lift; return this; }
        public Keys left(double x, double z, double yaw, double lift) { now[LX] = x; now[LZ] = z; now[L_YAW] = yaw; now[L_LIFT] = lift; return this; }
        public double get(int param) { return now[param]; }

        private void close() {
            if (Double.isNaN(t)) return;
            double[] r = new double[N + 2];
            // Row layout is [t, 29 params, easing], 31 wide.
            r[0] = t; System.arraycopy(now, 0, r, 1, N); r[N + 1] = ease;
            rows.add(r);
        }
        /** Authored rows in the order they were opened: rows of [t, p0..p28, easing]. */
        public double[][] build() { close(); t = Double.NaN; return rows.toArray(new double[0][]); }
    }

    /**
     * Sample the 29-D track at time t: cubic hermite through the keys with
     * Catmull-Rom tangents and per-segment easing. Held params get their tangents
     * clamped so they never overshoot between keys.
     */
    public static double[] sample(double[][] rows, double t) {
        // Rows must be non-empty and opened in ascending time, since build keeps the order they
        // were opened. Times outside the keys clamp to the first or last key.
        t = Mth.m_14008_(t, rows[0][0], rows[rows.length - 1][0]);
        int i = 0;
        while (i < rows.length - 2 && t > rows[i + 1][0]) i++;
        double[] p0k = rows[Math.max(0, i - 1)], k0 = rows[i],
            k1 = rows[Math.min(rows.length - 1, i + 1)], p3k = rows[Math.min(rows.length - 1, i + 2)];
        double span = k1[0] - k0[0];
        // A zero-length span (one row or duplicate times) lands on the later key.
        double u = span <= 0 ? 1.0 : (t - k0[0]) / span;
        // A row's easing shapes the approach into that row. The first row's easing therefore never
        // has an effect.
        int e = (int) k1[N + 1];                                      // the easing lives toward the later key
        // Exponent 1.9: at u = 0.5, IN gives about 0.27 and OUT about 0.73.
        if (e == IN) u = Math.pow(u, 1.9);
        else if (e == OUT) u = 1.0 - Math.pow(1.0 - u, 1.9);
        double u2 = u * u, u3 = u2 * u;
        double h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
        double[] out = new double[N];
        for (int p = 0; p < N; p++) {
            double p0 = k0[p + 1], p1 = k1[p + 1];
            // This is the Catmull-Rom tangent rescaled to the segment's unit parameter. At the
            // first and last segment the neighbour is the key itself, so the tangent becomes
            // one-sided; the 1e-6 floor keeps duplicate key times from dividing by zero.
            double m0 = (p1 - p0k[p + 1]) / Math.max(1e-6, k1[0] - p0k[0]) * span;
            double m1 = (p3k[p + 1] - p0) / Math.max(1e-6, p3k[0] - k0[0]) * span;
            if (HOLD[p]) {                                                 // monotone guard: holds never overshoot or stutter
                double d = p1 - p0;
                // Equal neighbouring keys are held exactly, so a planted foot doesn't drift
                // between them.
                if (Math.abs(d) < 1e-9) { out[p] = p0; continue; }
                // A tangent pointing against the segment's change is zeroed, and one steeper than
                // 3× the segment's change is capped.
                m0 = m0 * d <= 0 ? 0 : Math.min(m0 / d, 3.0) * d;
                m1 = m1 * d <= 0 ? 0 : Math.min(m1 / d, 3.0) * d;
            }
            out[p] = h00 * p0 + h10 * m0 + h01 * p1 + h11 * m1;
        }
        return out;
    }

    /**
     * Smoothed sample: a weighted blend of five samples spread around t by
     * {@code spread} (times clamped to [0, end]). Held params take the plain
     * sample at t, so feet don't slide on the blend.
     */
    public static double[] silk(double[][] rows, double t, double spread, double end) {
        double[] acc = new double[N];
        double[] offs = { -1.5, -0.75, 0.0, 0.75, 1.5 };
        // The weights sum to 1.0, so a constant track comes back unchanged. The samples reach t ±
        // 1.5·spread.
        double[] wts = { 0.08, 0.24, 0.36, 0.24, 0.08 };
        for (int k = 0; k < offs.length; k++) {
            double[] s = sample(rows, Mth.m_14008_(t + offs[k] * spread, 0, end));
            for (int p = 0; p < N; p++) acc[p] += s[p] * wts[k];
        }
        // Held params come from the unblended sample, so feet follow their keys exactly.
        double[] hold = sample(rows, t);
        for (int p = 0; p < N; p++) if (HOLD[p] && p != PY) acc[p] = hold[p];   // positions hold
        return acc;
    }

    /** Root position and facing yaw in the world. */
    public record Place(Vec3 root, float yaw) {}

    /** The root's world place from the overlay's root offset (px) along facing and right, and the facing plus body yaw. */
    public static Place place(double[] P, Vec3 root, float yaw) {
        double ry = Math.toRadians(yaw);
        // Yaw is in degrees: yaw 0 faces +z with right at −x.
        Vec3 dir = new Vec3(-Math.sin(ry), 0, Math.cos(ry));
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);                  // entity: right = (-dz, 0, dx)
        // Px divide by 16 to give blocks.
        Vec3 P2 = root.m_82549_(right.m_82490_(P[PX] / 16.0)).m_82549_(dir.m_82490_(P[PZ] / 16.0));
        return new Place(P2, yaw + (float) P[YAW]);
    }

    /** Convert an overlay with feet relative to the root's origin into root-local form: the root offset and body yaw
     *  are zeroed, foot x/z are moved into the root frame and foot yaws become deltas off the body yaw. Foot lift is
     *  left alone. */
    public static double[] local(double[] P) {
        double[] Ls = P.clone();
        double vy = Math.toRadians(P[YAW]); double c = Math.cos(-vy), s = Math.sin(-vy);
        Ls[PX] = 0; Ls[PZ] = 0; Ls[YAW] = 0;
        int[][] feet = { { RX, RZ }, { LX, LZ } };
        for (int[] fp : feet) {
            // Feet are taken relative to the root offset before being rotated by −YAW.
            double x = P[fp[0]] - P[PX], z = P[fp[1]] - P[PZ];
            Ls[fp[0]] = x * c + z * s;     // root-frame (z-forward)
            Ls[fp[1]] = -x * s + z * c;
        }
        Ls[R_YAW] = P[R_YAW] - P[YAW];
        Ls[L_YAW] = P[L_YAW] - P[YAW];
        return Ls;
    }

    // ══════════════════════ the kinematic solve (drives rendering AND the blade) ══════════════════════

    /** Every joint of a solved overlay in entity-frame model px (+y up), before body yaw; {@code key} is the overlay it was solved from. */
    public record Joints(
        Vector3f pelvis, Matrix3f pelvisR, Vector3f waist, Matrix3f chestR, Vector3f neck, Matrix3f headR,
        Vector3f[] shoulder, Vector3f[] elbow, Vector3f[] hand, Matrix3f[] upperArm, float[] elbowBend,
        Vector3f[] hip, Vector3f[] knee, Vector3f[] ankle, Matrix3f[] thigh, float[] kneeBend, Matrix3f[] foot,
        Vector3f grip, Vector3f blade, Vector3f flat, float second, float[] shortfall,
        double[] key) {
        /** Same solved frame with a replaced blade flat. */
        public Joints withFlat(Vector3f newFlat) {
            return new Joints(pelvis, pelvisR, waist, chestR, neck, headR, shoulder, elbow, hand,
                upperArm, elbowBend, hip, knee, ankle, thigh, kneeBend, foot, grip, blade, newFlat,
                second, shortfall, key);
        }
    }

    /**
     * Turns the blade's flat toward the plane swept by the blade tip between two
     * keys: no turn below 3px of tip travel, a full turn from 9px, smoothstepped
     * between. When the sweep runs along the blade the flat is kept.
     */
    public static Joints edgeLeads(Joints B, double[] ka, double[] kb) {
        java.util.function.Function<double[], Vector3f> rim = k -> direction((float) k[B_YAW], (float) k[B_PITCH])
            .mul(BLADE).add((float) k[GX], (float) k[GY], (float) k[GZ]);
        Vector3f ra = rim.apply(ka), rb = rim.apply(kb);
        Vector3f axis = rb.sub(ra, new Vector3f());
        // Tip travel maps 3px to 0 and 9px to 1; 6px gives 0.5, which smoothstep also leaves at
        // 0.5.
        float d = Mth.m_14036_((axis.length() - 3.0f) / 6.0f, 0.0f, 1.0f);
        d = d * d * (3 - 2 * d);
        // The target is perpendicular to both the blade and the tip's travel.
        Vector3f target = new Vector3f(B.blade()).cross(axis);
        if (d <= 0 || target.lengthSquared() < 1e-6f) return B;          // no sweep, or sweep along the blade
        // The target's sign is chosen on the flat's side, so the lerp never swings through the
        // opposite direction.
        target.normalize(); if (target.dot(B.flat()) < 0) target.negate();
        return B.withFlat(new Vector3f(B.flat()).lerp(target, d).normalize());
    }

    /**
     * The stand-up solve: how far the pelvis may rise (at most {@link #STAND_UP})
     * while every planted foot stays within leg reach at the least knee bend.
     * Lifted feet (lift above 0.5) don't constrain. Zero when no foot is planted
     * or a planted foot is already out of reach horizontally.
     */
    static float standUp(double[] o, Vector3f pelvis, Matrix3f pelvisR) {
        // law of cosines: hip-to-sole reach with the knee at its least bend
        float maxDist = Mth.m_14116_(106.6f - 106.56f * Mth.m_14089_(2.8797934f));
        float standUp = STAND_UP; boolean planted = false;
        for (int side = 0; side < 2; side++) {
            int liftP = side == 0 ? R_LIFT : L_LIFT;
            if (o[liftP] > 0.5) continue;
            planted = true;
            Vector3f hip = pelvisR.transform(new Vector3f(side == 0 ? HIP_X : -HIP_X, 0, 0)).add(pelvis);
            int xP = side == 0 ? RX : LX, zP = side == 0 ? RZ : LZ;
            double dx = o[xP] - hip.x, dz = o[zP] - hip.z;
            double horiz2 = dx * dx + dz * dz;
            // One planted foot out of reach cancels the rise for both legs, even if the other foot
            // would allow it.
            if (horiz2 >= maxDist * maxDist) return 0.0f;
            double footY = FLOOR + o[liftP] + SOLE;
            // This is the vertical room this foot leaves: the height still reachable above the
            // sole at this horizontal distance, minus the current hip-to-sole drop. SOLE is added
            // because the ankle target sits SOLE above floor plus lift.
            standUp = (float) Math.min(standUp, Math.sqrt(maxDist * maxDist - horiz2) - (hip.y - footY));
        }
        // Negative room clamps to 0, so this solve only ever raises the pelvis, never lowers it.
        return planted ? Math.max(0.0f, standUp) : 0.0f;
    }

    public static Joints solve(double[] o) {
        final float D = (float) Math.PI / 180f;
        Vector3f pelvis = new Vector3f((float) o[PX], (float) (-HIP_DROP + o[PY]), (float) o[PZ]);
        // Yaw is outermost, so pitch and roll act in the yawed frame. The chest and head frames
        // below build on this one, so their angles are relative to their parent.
        Matrix3f pelvisR = new Matrix3f().rotateY((float) o[YAW] * D).rotateX((float) o[PITCH] * D).rotateZ((float) o[ROLL] * D);
        float standUp = standUp(o, pelvis, pelvisR);
        // The pelvis rises after the foot solve. The grip and off-hand targets below add the same
        // standUp so the hands ride with the torso, while the feet stay put and the legs
        // straighten.
        pelvis.y += standUp;
        Vector3f waist = pelvisR.transform(new Vector3f(0, WAIST_UP, 0)).add(pelvis);
        Matrix3f chestR = new Matrix3f(pelvisR).rotateY((float) o[C_YAW] * D).rotateX((float) o[C_PITCH] * D).rotateZ((float) o[C_ROLL] * D);
        Vector3f neck = chestR.transform(new Vector3f(0, NECK_UP, 0)).add(waist);
        Matrix3f headR = new Matrix3f(chestR).rotateY((float) o[H_YAW] * D).rotateX((float) o[H_PITCH] * D);

        Vector3f grip = new Vector3f((float) o[GX], (float) o[GY] + standUp, (float) o[GZ]);
        Vector3f blade = direction((float) o[B_YAW], (float) o[B_PITCH]);
        Vector3f flat = flat(blade, (float) o[B_ROLL]);
        float[] shortfall = new float[4];

        // ── Arms: the main hand goes to the grip; the off hand blends from its own target to the second grip by TWO.
        Vector3f[] shoulder = new Vector3f[2], elbow = new Vector3f[2], hand = new Vector3f[2];
        Matrix3f[] upperArm = new Matrix3f[2]; float[] elbowBend = new float[2];
        // TWO outside [0, 1] saturates; the clamped value is what Joints stores as second.
        float blend = (float) Mth.m_14008_(o[TWO], 0, 1);
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? 1 : -1;
            shoulder[s] = chestR.transform(new Vector3f(sgn * SHOULDER_X, SHOULDER_UP, 0)).add(waist);
            Vector3f target;
            if (s == 0) target = new Vector3f(grip);
            else {
                // The second grip sits SECOND_GRIP behind the grip, opposite the blade direction.
                Vector3f toGrip = new Vector3f(grip).sub(new Vector3f(blade).mul(SECOND_GRIP));
                target = new Vector3f((float) o[OX], (float) o[OY] + standUp, (float) o[OZ]).lerp(toGrip, blend);
            }
            Vector3f pole = chestR.transform(new Vector3f(sgn * 0.7f, -0.35f, -0.6f));   // elbows out, down and back
            // LOWER_ARM equals FORE_ARM + HAND (3.6 + 1.4), so the arm spans up to 10px.
            Vector3f[] bones = twoBone(shoulder[s], target, UPPER_ARM, LOWER_ARM, pole);
            elbow[s] = bones[0]; hand[s] = bones[1];
            // Shortfall is 0 when the target is reachable. Entries 0–1 are the arms and 2–3 are
            // the legs.
            shortfall[s] = hand[s].distance(target);
            upperArm[s] = boneFrame(shoulder[s], elbow[s], pole, false);
            elbowBend[s] = hinge(upperArm[s], elbow[s], hand[s]);
        }

        // ── Legs: each ankle targets its foot's x/z at floor height plus lift, the knee pointing along the foot.
        Vector3f[] hip = new Vector3f[2], knee = new Vector3f[2], ankle = new Vector3f[2];
        Matrix3f[] thigh = new Matrix3f[2], foot = new Matrix3f[2]; float[] kneeBend = new float[2];
        for (int s = 0; s < 2; s++) {
            float sgn = s == 0 ? 1 : -1;
            hip[s] = pelvisR.transform(new Vector3f(sgn * HIP_X, 0, 0)).add(pelvis);
            int xP = s == 0 ? RX : LX, zP = s == 0 ? RZ : LZ, yawP = s == 0 ? R_YAW : L_YAW, liftP = s == 0 ? R_LIFT : L_LIFT;
            float fyaw = (float) o[yawP] * D;
            Vector3f ankleEnt = new Vector3f((float) o[xP], FLOOR + (float) o[liftP], (float) o[zP]);
            Vector3f target = new Vector3f(ankleEnt).add(0, SOLE, 0);
            // The knee pole is the foot's yaw direction tipped slightly down, plus 0.6 along the
            // pelvis's forward.
            Vector3f toe = new Vector3f(Mth.m_14031_(fyaw), -0.15f, Mth.m_14089_(fyaw)).add(pelvisR.transform(new Vector3f(0, 0, 0.6f)));
            Vector3f[] bones = twoBone(hip[s], target, THIGH, SHIN, toe);
            knee[s] = bones[0]; ankle[s] = bones[1];
            shortfall[2 + s] = ankle[s].distance(target);
            thigh[s] = boneFrame(hip[s], knee[s], toe, true);
            kneeBend[s] = hinge(thigh[s], knee[s], ankle[s]);
            foot[s] = new Matrix3f().rotateY(fyaw);
        }
        return new Joints(pelvis, pelvisR, waist, chestR, neck, headR, shoulder, elbow, hand,
            upperArm, elbowBend, hip, knee, ankle, thigh, kneeBend, foot, grip, blade, flat, blend, shortfall, o);
    }

    public static Vector3f direction(float yawDeg, float pitchDeg) {
        float y = yawDeg * ((float) Math.PI / 180f), p = pitchDeg * ((float) Math.PI / 180f);
        // Yaw 0, pitch 0 gives +z; yaw 90° gives +x; pitch 90° gives +y. The result is unit
        // length.
        return new Vector3f(Mth.m_14031_(y) * Mth.m_14089_(p), Mth.m_14031_(p), Mth.m_14089_(y) * Mth.m_14089_(p));
    }

    public static Vector3f flat(Vector3f blade, float rollDeg) {
        Vector3f ref = new Vector3f(blade).cross(0, 1, 0);
        // When the blade is within about 0.6° of vertical, the z axis serves as the reference
        // instead.
        if (ref.lengthSquared() < 1e-4f) ref = new Vector3f(blade).cross(0, 0, 1);
        ref.normalize();
        Vector3f up = new Vector3f(blade).cross(ref).normalize();
        float r = rollDeg * ((float) Math.PI / 180f);
        // Roll 0 puts the flat horizontal and across the blade; roll 90° turns it toward up.
        return ref.mul(Mth.m_14089_(r)).add(up.mul(Mth.m_14031_(r))).normalize();
    }

    /** Two-bone analytic solve: returns the middle joint and the end point. The reach is clamped to what the bones
     *  can span, and the middle joint bends toward {@code pole}. */
    static Vector3f[] twoBone(Vector3f from, Vector3f to, float first, float second, Vector3f pole) {
        Vector3f delta = new Vector3f(to).sub(from);
        float length = delta.length();
        // When the target coincides with the root, the limb points straight down.
        Vector3f dir = length < 1e-4f ? new Vector3f(0, -1, 0) : new Vector3f(delta).div(length);
        // Reach stays strictly between |first − second| and first + second. This keeps the cosine
        // defined and the bend direction non-degenerate; for legs the range is 0.21 to 14.599px.
        float reach = Mth.m_14036_(length, Math.abs(first - second) + 0.01f, first + second - 0.001f);
        float cos = Mth.m_14036_((first * first + reach * reach - second * second) / (2.0f * first * reach), -1.0f, 1.0f);
        float sin = (float) Math.sqrt(Math.max(0.0f, 1.0f - cos * cos));
        Vector3f side = across(dir, pole);
        Vector3f mid = new Vector3f(dir).mul(first * cos).add(new Vector3f(side).mul(first * sin)).add(from);
        // The end lies at the clamped reach along the line to the target, so an unreachable target
        // leaves it short.
        Vector3f end = new Vector3f(dir).mul(reach).add(from);
        return new Vector3f[]{mid, end};
    }

    /** The part of {@code hint} perpendicular to {@code axis}, normalized; a fallback perpendicular when they're parallel. */
    private static Vector3f across(Vector3f axis, Vector3f hint) {
        // This removes the axis component of the hint; the axis must be unit length.
        Vector3f v = new Vector3f(hint).sub(new Vector3f(axis).mul(hint.dot(axis)));
        if (v.lengthSquared() < 1e-6f) {
            v = new Vector3f(axis)
                .cross(Math.abs(axis.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0));
        }
        return v.normalize();
    }

    /** Bone frame with +y pointing from {@code end} back to {@code start}, oriented by the pole (flipped for legs). */
    static Matrix3f boneFrame(Vector3f start, Vector3f end, Vector3f pole, boolean flip) {
        Vector3f y = new Vector3f(start).sub(end).normalize();
        // For arms the side points away from the pole; flip turns legs' side toward it.
        Vector3f side = across(y, new Vector3f(pole).negate());
        Vector3f towards = flip ? side.negate() : side;
        Vector3f x = new Vector3f(y).cross(towards).normalize();
        Vector3f z = new Vector3f(x).cross(y).normalize();
        // The columns are x, y and z, forming a right-handed orthonormal frame.
        return new Matrix3f(x, y, z);
    }

    /** Bend angle of the lower bone in the upper bone's frame (radians); 0 for a degenerate lower bone. */
    static float hinge(Matrix3f frame, Vector3f joint, Vector3f end) {
        Vector3f v = new Vector3f(joint).sub(end);
        if (v.lengthSquared() < 1e-8f) return 0.0f;
        v.normalize();
        // The transpose inverts the orthonormal frame.
        Vector3f local = new Matrix3f(frame).transpose().transform(v);
        // A straight limb gives 0; the bend grows from +y toward +z.
        return (float) Math.atan2(local.z, local.y);
    }

    // ── THE BLADE: derived from the solve; it rides the off hand's joint with grip/blade/flat as its frame ──

    public static UsurperKinematics.Blade blade(Joints B, Vec3 root, float bodyYaw, float scale) {
        return UsurperKinematics.bladeAt(B.grip(), B.blade(), B.flat(), B.hand()[1], root, bodyYaw, scale);
    }

    public static Vec3 world(Vec3 root, float bodyYaw, float scale, Vector3f p) { return UsurperKinematics.world(root, bodyYaw, p, scale); }

    // ── collision: boxes follow the solved joints. Four hitboxes: chest, pelvis, head and the legs' silhouette.
    public static AABB[] hitboxes(Joints B, Vec3 root, float bodyYaw, float scale) {
        AABB chest = box(B.chestR(), B.waist(), -4.5f, 0, -2.6f, 4.5f, 7.5f, 2.6f, root, bodyYaw, scale);
        AABB pelvis = box(B.pelvisR(), B.pelvis(), -4.5f, 0, -2.6f, 4.5f, 4.5f, 2.6f, root, bodyYaw, scale);
        AABB head = box(B.headR(), B.neck(), -3.6f, 0, -3.6f, 3.6f, 7.2f, 3.6f, root, bodyYaw, scale);

        // LOWER-BODY SILHOUETTE: hips, knees and ankles widened 2px each way in x and z
        AABB feet = null;
        // 2 legs × 3 joints × 4 corners make 24 points. They are widened in x/z only, so the box
        // spans just hip to ankle height.
        for (int s = 0; s < 2; s++) for (Vector3f j : new Vector3f[]{B.hip()[s], B.knee()[s], B.ankle()[s]})
            for (float dx : new float[]{-2, 2}) for (float dz : new float[]{-2, 2}) {
                Vec3 pw = world(root, bodyYaw, scale, new Vector3f(j).add(dx, 0, dz));
                AABB a = new AABB(pw, pw);
                feet = feet == null ? a : feet.m_82367_(a);
            }
        // Each box grows by 0.06 blocks (about 1px) on every side.
        return new AABB[]{ chest.m_82400_(0.06), pelvis.m_82400_(0.06), head.m_82400_(0.06), feet.m_82400_(0.06) };
    }

    /** World bounds of a box given in a joint's frame: corners rotated by {@code rot}, offset by {@code origin}. */
    private static AABB box(Matrix3f rot, Vector3f origin, float x0, float y0, float z0, float x1, float y1, float z1,
            Vec3 root, float bodyYaw, float scale) {
        AABB acc = null;
        for (float x : new float[]{x0, x1}) for (float y : new float[]{y0, y1})
            for (float z : new float[]{z0, z1}) {
                Vec3 pw = world(root, bodyYaw, scale, rot.transform(new Vector3f(x, y, z)).add(origin));
                AABB s = new AABB(pw, pw);
                acc = acc == null ? s : acc.m_82367_(s);
            }
        return acc;
    }

    // ══════════════════════ migration: legacy 16-param pose → 29-param overlay ══════════════════════

    /**
     * Seed the 29-D overlay from a legacy pose. Most params map directly from a
     * legacy field; the pelvis drop and the feet are derived from stride and spread.
     */
    public static double[] fromLegacy(UsurperPose p) {
        Vector3f[] s = UsurperKinematics.hands(p);
        double[] o = new double[N];
        float D = (float) Math.PI / 180f;
        float stride = p.stride() * D, spread = p.spread() * D;
        // hipDrop averages the two legs' vertical shortening, the rear leg using 0.7 of the
        // stride. For stride 30° and spread 0 it comes to about 1.2px.
        float hipDrop = HIP_DROP - (HIP_DROP * Mth.m_14089_(stride) * Mth.m_14089_(spread)
            + HIP_DROP * Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread)) * 0.5f;
        o[PY] = -hipDrop - 0.7;                           // DERIVED

        // The 0.42 and 0.58 shares sum to 1, so pelvis plus chest pitch equals lean. legacy reads
        // back 0.42 + 0.6·0.58 ≈ 0.77 of it.
        o[PITCH] = p.lean() * 0.42;                       // DIRECT
        o[C_PITCH] = p.lean() * 0.58;
        o[C_YAW] = -p.twist();                            // DIRECT
        o[H_YAW] = p.twist() * 0.6;
        // With the chain's full lean, net head pitch comes to nod + 0.65·lean.
        o[H_PITCH] = p.nod() - p.lean() * 0.35;           // DERIVED (lean compensation)

        o[GX] = s[0].x; o[GY] = s[0].y; o[GZ] = s[0].z;   // DIRECT
        o[B_YAW] = p.yaw(); o[B_PITCH] = p.pitch();       // DIRECT
        o[B_ROLL] = p.roll();                             // DIRECT
        o[TWO] = 0;
        o[OX] = s[1].x; o[OY] = s[1].y; o[OZ] = s[1].z;   // DIRECT

        // PLANTED FEET: placed from stride and spread with 16px legs; lift is what the pelvis drop leaves, at least 0.51.
        float leg = 16f;
        float rz = leg * Mth.m_14031_(stride) * Mth.m_14089_(spread), lz = -leg * Mth.m_14031_(stride * 0.7f) * Mth.m_14089_(spread), xs = leg * Mth.m_14031_(spread);
        o[RX] = HIP_X + xs; o[RZ] = rz; o[R_YAW] = 10;
        o[LX] = -HIP_X - xs; o[LZ] = lz; o[L_YAW] = -6;
        // Lift is at least 0.51, just above the 0.5 planted threshold in standUp. So a
        // legacy-seeded pose never counts a foot as planted, and the stand-up solve leaves its
        // pelvis alone.
        o[R_LIFT] = Math.max(0.51, leg * (1 - Mth.m_14089_(stride) * Mth.m_14089_(spread)) - hipDrop);   // DERIVED
        o[L_LIFT] = Math.max(0.51, leg * (1 - Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread)) - hipDrop);
        // Reach repair: while the main hand's target is out of arm reach, pull the pelvis toward it
        // (at most two passes, 1.6px each).
        final float MAX_REACH = 9.4f;
        for (int iter = 0; iter < 2; iter++) {
            Joints B = solve(o);
            Vector3f g = new Vector3f(s[0]).sub(B.shoulder()[0]);
            float over = g.length() - MAX_REACH;
            if (over <= 0) break;
            float pull = Math.min(over, 1.6f);
            // Two passes of at most 1.6px move the pelvis at most 3.2px in x/z; y is clamped to
            // [−1, 0.4] per pass.
            g.normalize(); o[PX] += g.x * pull; o[PZ] += g.z * pull; o[PY] += Mth.m_14036_(g.y * pull, -1.0f, 0.4f);
        }
        return o;
    }

    /**
     * Project the overlay back to the 16-param legacy view; this is lossy.
     */
    public static UsurperPose legacy(Joints B) {
        double[] o = B.key();
        float lean = (float) (o[PITCH] + o[C_PITCH] * 0.6);
        // The legacy twist turns the other way from the overlay's yaws, as fromLegacy maps it.
        float twist = (float) -(o[YAW] + o[C_YAW]);
        // The legacy grip is measured from the neck.
        Vector3f gs = new Vector3f(B.grip()).sub(B.neck());
        // TWO above 0.5 maps to 0, anything else to −1.
        return new UsurperPose(gs.x, gs.y, gs.z, (float) o[B_YAW], (float) o[B_PITCH], (float) o[B_ROLL],
            -1, o[TWO] > 0.5 ? 0 : -1, (float) o[OX], (float) o[OY], (float) o[OZ], twist, lean, 0, 0, 0);
    }
}

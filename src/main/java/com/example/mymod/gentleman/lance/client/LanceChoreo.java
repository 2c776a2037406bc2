/*
 * Holds the keyframed lance animation for third person (TP) and first person (FP) and turns a
 * sampled pose into arm and lance geometry. `sample` picks the key table for the action, finds the
 * two keys around the tick, eases between them, and blends in from the `from` pose at the start
 * and out to the `wake` pose at the end. `court` builds the court sweep and its finale
 * procedurally from a few fixed poses and the progress reported by `LanceSweep`. `solve` then
 * takes one pose and derives the shoulder-relative hand positions, the arm angles, the off-hand
 * weight, the butt offset and a rotation basis. It uses `pole`, `bannerSide`, `basis` and `rotY`
 * along the way.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LanceSweep;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Keyframed lance poses for third and first person, plus the arm solve that turns a pose into
 * arm angles, the butt position and the lance orientation.
 */
public final class LanceChoreo {
    /**
     * Number of ticks spent blending from the end of an action back to the wake pose, and for the
     * carry blend-in.
     */
    public static final float RETURN_TICKS = 5.0f;
    /**
     * Slide value shared by the rest and ride poses.
     */
    public static final float GRIP = 11.5f;
    public static final float LENGTH = 42.0f;

    private LanceChoreo() {}

    /**
     * A lance pose: grip position, yaw/pitch/roll in degrees, slide (distance from the main hand
     * back to the off-hand base along the pole), off (the off-hand distance forward from that
     * base, with a negative value meaning the off hand is not used), twist (a rotation of the
     * whole rig about Y, in degrees) and spin.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll, float slide, float off,
            float twist, float spin) {
        /**
         * Interpolates every field with the same Mth call and `t`, except `off`. A negative `off`
         * cannot be blended, so it switches at t = 0.5 instead. For example, with off -1 and b.off
         * 20, t 0.3 gives -1 and t 0.6 gives 20, so the off hand drops on or off halfway.
         */
        Pose lerp(Pose b, float t) {
            float offset = off < 0 && b.off < 0 ? -1 : off < 0 ? (t < 0.5f ? -1 : b.off)
                : b.off < 0 ? (t < 0.5f ? off : -1) : Mth.m_14179_(t, off, b.off);
            return new Pose(Mth.m_14179_(t, x, b.x), Mth.m_14179_(t, y, b.y),
                    Mth.m_14179_(t, z, b.z), Mth.m_14179_(t, yaw, b.yaw), Mth.m_14179_(t, pitch, b.pitch),
                    Mth.m_14179_(t, roll, b.roll), Mth.m_14179_(t, slide, b.slide), offset,
                    Mth.m_14179_(t, twist, b.twist), Mth.m_14179_(t, spin, b.spin));
        }

        /**
         * Copy of this pose with only yaw and pitch replaced.
         */
        Pose with(float yaw, float pitch) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, twist, spin);
        }

        /**
         * Copy of this pose with the grip position shifted by the given offsets.
         */
        Pose moved(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, slide, off, twist, spin);
        }

        /** Wraps spin into the -180..180 degree range. */
        Pose wrapped() {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, twist, Mth.m_14177_(spin));
        }
    }

    /**
     * Easing curves that `ease` applies to a key segment's 0..1 progress.
     */
    enum Ease {
        SMOOTH, OUT, IN, LINEAR
    }

    /**
     * `t` is the absolute tick, from the start of the action, at which `pose` is reached. `ease`
     * shapes the approach from the previous key, or from the `from` pose for the first key.
     */
    record Key(float t, Pose pose, Ease ease) {
    }

    /**
     * Shorthand pose builder with spin fixed at 0.
     */
    private static Pose p(float x, float y, float z, float yaw, float pitch, float roll, float slide, float off, float twist) {
        return new Pose(x, y, z, yaw, pitch, roll, slide, off, twist, 0);
    }

    /**
     * Copy of a pose with spin replaced.
     */
    private static Pose spun(Pose pose, float spin) {
        return new Pose(pose.x, pose.y, pose.z, pose.yaw, pose.pitch, pose.roll, pose.slide, pose.off, pose.twist, spin);
    }

    /**
     * These helpers tag a key with its ease. Arrays built from them must keep `t` ascending,
     * because `sample` scans keys in order and divides by the gap between neighbouring keys.
     */
    private static Key k(float t, Pose pose) {
        return new Key(t, pose, Ease.SMOOTH);
    }

    private static Key out(float t, Pose pose) {
        return new Key(t, pose, Ease.OUT);
    }

    private static Key in(float t, Pose pose) {
        return new Key(t, pose, Ease.IN);
    }

    private static Key lin(float t, Pose pose) {
        return new Key(t, pose, Ease.LINEAR);
    }

    public static final Pose TP_REST = p(6.5f, -9.5f, 3.0f, 8, 78, 0, GRIP, -1, 0);
    public static final Pose TP_RIDE = p(6.0f, -8.0f, 4.0f, 4, 42, 70, GRIP, -1, 0);
    public static final Pose TP_MOUNTED = p(8.0f, -7.5f, 3.0f, 12, 80, 0, GRIP, -1, 0);
    public static final Pose FP_REST = p(7.5f, -9.5f, 11.0f, -14, 58, -20, GRIP, -1, 0);
    /**
     * Per-action key arrays for third and first person, filled once in the static block below.
     */
    private static final Map<LanceAction, Key[]> TP = new EnumMap<>(LanceAction.class);
    private static final Map<LanceAction, Key[]> FP = new EnumMap<>(LanceAction.class);
    /**
     * Fixed poses used only by `court`. RAISE and PLANTED match the first two third-person PLANT
     * keys.
     */
    private static final Pose GATHER = p(11.0f, 5.0f, -2.0f, 112, 42, 90, 10, -1, -14);
    private static final Pose OUT = p(13.0f, -1.0f, 1.0f, 90, 14, 90, 10, -1, 0);
    private static final Pose HAIL = p(3.0f, 11.0f, 3.0f, 0, 84, 90, 8, -1, 0);
    private static final Pose TWIRL_HIGH = p(3.0f, 10.0f, 2.0f, 90, 6, 0, 17, -1, 0);
    private static final Pose RAISE = p(2.0f, 10.0f, 2.0f, 0, 84, 0, 6, 16, 0);
    private static final Pose PLANTED = p(3.0f, -10.0f, 10.0f, 0, 86, 0, 14, 24, 0);

    static {
        TP.put(LanceAction.FLICK, new Key[]{k(1.5f, p(8, -12, 3, 150, -35, 20, 10, -1, -18)),
                out(3.2f, p(2, -5, 10, 30, 45, 60, 10, -1, 10)), k(5.5f, p(-3, 0, 8, -35, 72, 90, 10, -1, 24)),
                k(9.0f, p(-2, -1, 7, -30, 70, 85, 10, -1, 20))});
        TP.put(LanceAction.RETURN, new Key[]{k(1.5f, p(-2, -3, 7, -75, 30, 90, 10, -1, 26)),
                out(3.2f, p(4, -6, 11, 0, 8, 95, 10, -1, 0)), k(5.5f, p(10, -6, 4, 85, 4, 110, 10, -1, -32)),
                k(9.0f, p(9, -8, 3, 100, 18, 100, 10, -1, -26))});
        // Twirl: two full turns of yaw at a steady rate, then a short settle.
        TP.put(LanceAction.TWIRL, new Key[]{k(2.0f, p(3, 8, 2, 90, 4, 0, 17, -1, 0)),
                lin(7.0f, p(3, 9, 2, 450, 2, 0, 17, -1, 0)),
                lin(10.5f, p(3, 8, 2, 810, 4, 0, 17, -1, 0)),
                k(12.0f, p(4, 5, 3, 815, 12, 0, 16, -1, 0))});
        TP.put(LanceAction.THRUST, new Key[]{k(2.5f, p(6, -8, -4, 2, 4, 90, 8, 20, -22)),
                out(4.2f, p(2, -6, 15, 0, 0, 90, 8, 20, 6)), k(7.0f, p(2, -6, 14, 0, 2, 90, 8, 20, 4)),
                k(10.0f, p(5, -8, 7, 6, 18, 80, 9, -1, 0))});
        // Grand spin: the full turn is carried by spin rather than yaw.
        TP.put(LanceAction.GRAND_SPIN, new Key[]{k(2.5f, spun(p(-3, -4, 7, -80, 6, 90, 10, -1, 36), 0)),
                lin(7.0f, spun(p(12, -4, 2, 90, 0, 90, 10, -1, 0), -190)),
                lin(11.0f, spun(p(12, -4, 2, 90, 0, 90, 10, -1, 0), -360)),
                k(15.0f, spun(p(7, -8, 5, 40, 28, 70, 10, -1, 0), -360))});
        // Plant: lift with the off hand on the haft, drive the head down, hold, then settle back to rest.
        TP.put(LanceAction.PLANT,
                new Key[]{k(4f, p(2, 10, 2, 0, 84, 0, 6, 16, 0)), in(8f, p(3, -10, 10, 0, 86, 0, 14, 24, 0)),
                        k(12f, p(3, -10, 10, 0, 86, 6, 14, 24, 0)), k(15f,
                        p(5, -9, 6,
                                4, 80, 0, GRIP, -1, 0))});
        TP.put(LanceAction.CHARGE,
                new Key[]{k(8f, p(5, -2, 5, 0, 82, 30, 10, -1, 0)), k(20f, p(4, 4, 4, 0, 86, 60, 8, -1, 0))});
        TP.put(LanceAction.RIDE_MOUNT, new Key[]{k(3f, p(12, -5, 2, 90, 4, 95, 10, -1, 0)),
                k(12f, p(12, -5, 2, 90, 4, 95, 10, -1, 0)), k(14f, TP_RIDE)});
        TP.put(LanceAction.RIDE_RAISE, new Key[]{k(6f, p(4, 9, -2, 0, 118, 180, 12, -1, 0)),
                k(14f, p(4, 10, -3, 0, 124, 180, 12, -1, 0))});
        TP.put(LanceAction.RIDE_SLAM,
                new Key[]{out(4f, p(4, -4, 12, 0, -38, 180, 12, -1, 0)), k(10f, TP_RIDE)});
        TP.put(LanceAction.RIDE_KICK,
                new Key[]{k(4f, p(3, 6, 3, 0, 84, 0, 8, -1, 0)), in(8f, p(4, -10, 9, 0, 86, 0, 14, -1, 0)),
                        k(12f, p(5, -9, 5, 4, 80, 0, GRIP, -1, 0))});
        // Garden alternates sides ten times: each pass adds a wind-up key at t-2 and an OUT-eased
        // strike at t. This gives keys at 1, 3, 6, 8 … 46, 48, then a settle key at 50, for 21
        // keys in total.
        List<Key> garden = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            float t = 3 + i * 5;
            boolean r = (i % 2) == 0;
            garden.add(k(t - 2, p(r ? 8f : -1f, -6, 6, r ? 60f : -50f, 20, 90, 9, -1, r ? -16f : 16f)));
            garden.add(out(t, p(r ? 1f : 7f, -5, 13, r ? -20f : 25f, 12, 90, 9, -1, r ? 12f : -12f)));
        }
        garden.add(k(50, p(5, -8, 6, 8, 40, 60, 10, -1, 0)));
        TP.put(LanceAction.GARDEN, garden.toArray(new Key[0]));
        TP.put(LanceAction.COURT_CALL,
                new Key[]{k(8f, p(3, 6, 3, 0, 84, 30, 8, 18, 0)), k(30f, p(2, 10, 2, 0, 88, 60, 7, 18, 0))});
        TP.put(LanceAction.COURT_LEAP,
                new Key[]{k(5f, p(7, -4, -3, 180, 60, 90, 10, -1, -10)),
                        k(16f, p(4, 6, 2, 0, 84, 30, 9, -1, 0))});
        TP.put(LanceAction.COURT_WAVE,
                new Key[]{k(4f, p(-2, 8, 3, -70, 58, 90, 8, -1, 18)), out(8.5f, p(3, 11, 3, 0, 84, 90, 8, -1, 0)),
                        k(12.5f, p(8, 8, 3, 72, 58, 90, 8, -1, -18)),
                        k(16f, p(3, 9, 2, 0, 84, 40, 8, -1, 0))});
        TP.put(LanceAction.COURT_EXIT,
                new Key[]{k(8f, p(5, -6, 4, 4, 70, 30, 10, -1, 0)), k(16f, TP_REST)});
        FP.put(LanceAction.FLICK, new Key[]{k(1.5f, p(8, -12, 11, 55, -10, 30, 10, -1, 0)),
                out(3.2f, p(4, -10, 12, 5, 45, 70, 10, -1, 0)), k(5.5f, p(1, -9, 12, -40, 70, 100, 10, -1, 0)),
                k(9.0f, p(2, -9.5f, 12, -35, 66, 95, 10, -1, 0))});
        FP.put(LanceAction.RETURN, new Key[]{k(1.5f, p(2, -10, 12, -55, 30, 90, 10, -1, 0)),
                out(3.2f, p(5, -10, 13, 0, 16, 95, 10, -1, 0)), k(5.5f, p(10, -11, 11, 70, 12, 110, 10, -1, 0)),
                k(9.0f, p(10, -11, 11, 76, 18, 100, 10, -1, 0))});
        FP.put(LanceAction.TWIRL, new Key[]{k(2.0f, p(4, -8, 13, 90, 30, 0, 17, -1, 0)),
                lin(7.0f, p(4, -8, 13, 450, 30, 0, 17, -1, 0)),
                lin(10.5f, p(4, -8, 13, 810, 30, 0, 17, -1, 0)),
                k(12.0f, p(5, -9, 12, 815, 40, 0, 16, -1, 0))});
        FP.put(LanceAction.THRUST, new Key[]{k(2.5f, p(7, -12, 8, 2, 4, 90, 8, 20, 0)),
                out(4.2f, p(4, -10, 18, 0, 2, 90, 8, 20, 0)), k(7.0f, p(4, -10, 17, 0, 3, 90, 8, 20, 0)),
                k(10.0f, p(7, -11, 12, 6, 24, 70, 9, -1, 0))});
        FP.put(LanceAction.GRAND_SPIN, new Key[]{k(2.5f, p(-2, -10, 12, -75, 10, 90, 10, -1, 0)),
                lin(7.0f, p(10, -11, 11, 80, 6, 90, 10, -1, 0)),
                lin(9.0f, p(-2, -10, 12, -80, 6, 90, 10, -1, 0)),
                lin(11.5f, p(10, -11, 11, 80, 6, 90, 10, -1, 0)),
                k(15.0f, p(8, -10, 11, 20, 40, 40, 10, -1, 0))});
        FP.put(LanceAction.PLANT,
                new Key[]{k(4f, p(3, -7, 12, 0, 84, 0, 6, 16, 0)), in(8f, p(3, -14, 15, 0, 88, 0, 14, 24, 0)),
                        k(12f, p(3, -14, 15, 0, 88, 6, 14, 24, 0)), k(15f, FP_REST)});
        FP.put(LanceAction.CHARGE,
                new Key[]{k(8f, p(6, -9, 12, -8, 70, 10, 10, -1, 0)), k(20f, p(4, -7, 12, 0, 84, 40, 8, -1, 0))});
        FP.put(LanceAction.RIDE_MOUNT, new Key[]{k(3f, p(11, -10, 11, 80, 6, 95, 10, -1, 0)),
                k(12f, p(11, -10, 11, 80, 6, 95, 10, -1, 0)), k(14f, FP_REST)});
        FP.put(LanceAction.RIDE_RAISE, new Key[]{k(6f, p(5, -6, 9, 0, 110, 180, 12, -1, 0)),
                k(14f, p(5, -5, 8, 0, 116, 180, 12, -1, 0))});
        FP.put(LanceAction.RIDE_SLAM,
                new Key[]{out(4f, p(4, -11, 15, 0, -30, 180, 12, -1, 0)), k(10f, FP_REST)});
        FP.put(LanceAction.RIDE_KICK, new Key[]{k(4f, p(4, -7, 12, 0, 84, 0, 8, -1, 0)),
                in(8f, p(4, -14, 15, 0, 88, 0, 14, -1, 0)), k(12f, FP_REST)});
        // Same ten-pass alternation for first person, ending on FP_REST at tick 50.
        List<Key> fpGarden = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            float t = 3 + i * 5;
            boolean r = (i % 2) == 0;
            fpGarden.add(k(t - 2, p(r ? 9f : 2f, -11, 11, r ? 50f : -40f, 16, 90, 9, -1, 0)));
            fpGarden.add(out(t, p(r ? 3f : 7f, -10, 14, r ? -12f : 16f, 10, 90, 9, -1, 0)));
        }
        fpGarden.add(k(50, FP_REST));
        FP.put(LanceAction.GARDEN, fpGarden.toArray(new Key[0]));
        FP.put(LanceAction.COURT_CALL,
                new Key[]{k(8f, p(4, -8, 12, 0, 84, 30, 8, 18, 0)), k(30f, p(3, -7, 12, 0, 88, 60, 7, 18, 0))});
        FP.put(LanceAction.COURT_LEAP,
                new Key[]{k(5f, p(9, -12, 8, 40, 50, 90, 10, -1, 0)),
                        k(16f, p(4, -8, 12, 0, 84, 30, 9, -1, 0))});
        FP.put(LanceAction.COURT_WAVE,
                new Key[]{k(4f, p(0, -8, 12, -60, 60, 90, 8, -1, 0)), out(8.5f, p(4, -7, 13, 0, 86, 90, 8, -1, 0)),
                        k(12.5f, p(9, -8, 12, 62, 60, 90, 8, -1, 0)),
                        k(16f, p(4, -8, 12, 0, 84, 40, 8, -1, 0))});
        FP.put(LanceAction.COURT_EXIT,
                new Key[]{k(8f, p(6, -10, 12, -6, 66, 10, 10, -1, 0)), k(16f, FP_REST)});
    }

    /**
     * Court sweep: gather, orbit the lance along the sweep progress, then hail; the finale
     * instead twirls up first and ends by raising and planting the lance.
     */
    static Pose court(boolean fp, LanceAction action, double tick, int flags, Pose from, Pose wake) {
        // COURT_FINALE takes the finale branch of the third-person path. Any other action given to
        // this method takes the normal sweep.
        boolean finale = action == LanceAction.COURT_FINALE;
        // First person ignores the sweep and plays the COURT_WAVE keys. The finale slows them to
        // 0.4 speed, so the last key at tick 16 lands at tick 40.
        if (fp)
            return sample(true, LanceAction.COURT_WAVE, finale ? tick * 0.4 : tick, from, wake);
        // Bit 8 of the flags reverses the orbit direction.
        int s = (flags & 8) != 0 ? -1 : 1;
        LanceSweep.Timing timing = finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        // `phase` is the fractional part of the sweep progress. For example, u = 1.25 gives phase
        // 0.25.
        double u = LanceSweep.progress(timing, tick), phase = u - Math.floor(u);
        // Spin advances a full 360 degrees per unit of progress, with `s` setting the direction.
        // For example, u = 0.25 with s = 1 gives -180.
        float rolled = (float) (-90 - s * 360 * u);
        // The orbit pitch bobs between 26 (phase 0) and 2 (phase 0.5) once per unit of progress.
        // At phase 0.25 the cosine term is 0, giving 14.
        Pose orbit = spun(OUT.with(OUT.yaw, (float) (14 + 12 * Math.cos(Math.PI * 2 * phase))), rolled);
        if (!finale) {
            // Before windup, the pose blends from the incoming pose to GATHER with spin -90, which
            // is the orbit's starting spin at u = 0.
            if (tick < timing.windup())
                return from.lerp(spun(GATHER, -90), (float) smooth(tick / timing.windup()));
            // A 1.5-tick bridge from the gathered pose into the moving orbit, so the sweep starts
            // without a jump.
            if (tick < timing.windup() + 1.5)
                return spun(GATHER, -90).lerp(orbit, (float) smooth((tick - timing.windup()) / 1.5));
            if (tick <= timing.end()) return orbit;
            // After the sweep ends, the orbit with spin -90 blends into HAIL over 3 ticks. The
            // blend factor is clamped at 1, so past 3 ticks this stays at HAIL.
            return spun(orbit, -90).lerp(spun(HAIL, 0), (float) smooth((tick - timing.end()) / 3));
        }
        // The finale first rises to TWIRL_HIGH over 2 ticks.
        if (tick < 2) return from.lerp(TWIRL_HIGH, (float) smooth(tick / 2));
        if (tick < timing.windup()) {
            double f = (tick - 2) / (timing.windup() - 2);
            // Between tick 2 and windup, yaw accelerates quadratically from 90 to 990 (f = 1),
            // while spin eases from 0 to -90 to meet the orbit's start.
            return spun(TWIRL_HIGH.with((float) (90 + 900 * f * f), TWIRL_HIGH.pitch), (float) (-90 * smooth(f)));
        }
        if (tick < timing.windup() + 2)
            return spun(TWIRL_HIGH, -90).lerp(orbit, (float) smooth((tick - timing.windup()) / 2));
        if (tick <= timing.end()) return orbit;
        // Tick at which the lance is fully planted. The raise runs from the sweep end to tick 31,
        // and the drive-down runs from 31 to 33.
        double plant = 33;
        if (tick < plant - 2) return spun(orbit, -90).lerp(spun(RAISE, 0), (float) smooth((tick - timing.end()) / (plant - 2 - timing.end())));
        // Cubic ease-in, so the head drives down slowly at first and hits hardest at tick 33.
        if (tick < plant) return RAISE.lerp(PLANTED, (float) Math.pow((tick - (plant - 2)) / 2, 3));
        if (tick < action.length) return PLANTED;
        // After action.length, the planted pose returns to `wake` over RETURN_TICKS.
        return PLANTED.lerp(wake, (float) smooth((tick - action.length) / RETURN_TICKS));
    }

    /**
     * `from` is the pose the action starts from, and `wake` is the pose to settle into once the
     * action is over. `tick` counts from the start of the action.
     */
    public static Pose sample(boolean fp, LanceAction action, double tick, Pose from, Pose wake) {
        // With no action, the wake pose is returned unchanged.
        if (action == LanceAction.NONE) return wake;
        // Carry has no keys: it eases from `from` into the carry pose over RETURN_TICKS, with a
        // vertical bob of ±0.8 from the sine of tick·0.35.
        if (action == LanceAction.RIDE_CARRY) {
            Pose carry = fp ? FP_REST : TP_RIDE;
            float mix = (float) smooth(tick / RETURN_TICKS);
            return from.lerp(carry.moved(0, (float) Math.sin(tick * 0.35) * 0.8f, 0), mix);
        }
        // Court stand also has no keys. It blends in over 6 ticks, then sways yaw by ±6 degrees
        // and lowers pitch by up to 2.4 degrees at the far ends of the sway.
        if (action == LanceAction.COURT_STAND) {
            Pose rest = fp ? p(4, -8, 12, 0, 84, 40, 8, -1, 0) : p(3, 9, 2, 0, 84, 40, 8, -1, 0);
            float mix = (float) smooth(tick / 6.0);
            float sway = (float) Math.sin(tick * 0.09) * 6;
            return from.lerp(rest.with(sway, rest.pitch - Math.abs(sway) * 0.4f), mix);
        }
        Key[] keys = (fp ? FP : TP).get(action);
        // Actions without a key table, such as ones handled only by `court`, fall back to the wake
        // pose.
        if (keys == null || keys.length == 0) return wake;
        // Before the first key, the pose moves from `from` to the first key's pose using that
        // key's ease. Tick 0 gives progress 0, which is the `from` pose.
        if (tick <= keys[0].t) return from.lerp(keys[0].pose, ease(keys[0].ease, tick / keys[0].t));
        for (int i = 1; i < keys.length; i++) {
            if (tick <= keys[i].t) {
                // Progress within the segment uses the later key's ease. For example, third-person
                // FLICK at tick 2.35 lies between 1.5 and 3.2, so u = 0.5, and OUT gives 1 - 0.125
                // = 0.875.
                double u = (tick - keys[i - 1].t) / (keys[i].t - keys[i - 1].t);
                return keys[i - 1].pose.lerp(keys[i].pose, ease(keys[i].ease, u));
            }
        }
        Pose last = keys[keys.length - 1].pose;
        // The last pose is held until both the action length and the last key time have passed,
        // then blends to wake. For example, 2.5 ticks past that point gives smooth(0.5) = 0.5,
        // halfway to wake.
        double over = tick - Math.max(action.length, keys[keys.length - 1].t);
        if (over <= 0) return last;
        return last.lerp(wake, (float) smooth(over / RETURN_TICKS));
    }

    /**
     * Maps segment progress through the chosen curve. The Mth call bounds `u` to 0..1 first, so
     * overshoot past a key cannot extrapolate.
     */
    private static float ease(Ease ease, double u) {
        u = Mth.m_14008_(u, 0, 1);
        return switch (ease) {
            case SMOOTH -> (float) smooth(u);
            case OUT -> (float) (1 - Math.pow(1 - u, 3));
            case IN -> (float) (u * u * u);
            case LINEAR -> (float) u;
        };
    }

    /**
     * Smoothstep polynomial on `u` after the same Mth bounding call. For example, u = 0.5 gives
     * 0.25 · 2 = 0.5, and u = 0.25 gives 0.0625 · 2.5 = 0.15625.
     */
    static double smooth(double u) {
        u = Mth.m_14008_(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    /** Unit direction of the lance from the pose's yaw and pitch. */
    public static Vector3f pole(Pose pose) {
        // 0.017453292 is π/180, converting degrees to radians.
        float yr = pose.yaw * 0.017453292f, pr = pose.pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yr) * Mth.m_14089_(pr), Mth.m_14031_(pr), Mth.m_14089_(yr) * Mth.m_14089_(pr));
    }

    /** Flag edge: horizontal normal to the pole, tilted by roll. */
    public static Vector3f bannerSide(Pose pose, Vector3f pole) {
        // Horizontal side vector from pole × up. When the pole is nearly vertical that product
        // vanishes, so the Z axis is used instead.
        Vector3f right = new Vector3f(pole).cross(0, 1, 0);
        if (right.lengthSquared() < 1.0e-4f) right = new Vector3f(pole).cross(0, 0, 1);
        right.normalize();
        Vector3f base = new Vector3f(right).negate();
        // `up` is perpendicular to both the pole and `base`, so roll turns `base` around the pole.
        // Roll 0 keeps `base`, and roll 90 gives `up`.
        Vector3f up = new Vector3f(pole).cross(base).normalize();
        float roll = pose.roll * 0.017453292f;
        return base.mul(Mth.m_14089_(roll)).add(up.mul(Mth.m_14031_(roll))).normalize();
    }

    /** Builds a rotation basis from the pole and banner side, scaling each axis component by the given signs. */
    public static Matrix3f basis(Vector3f pole, Vector3f side, float sx, float sy, float sz) {
        // With all signs -1, as `solve` passes them, col0 and col1 come out equal to side and
        // pole, and col2 is side × pole.
        Vector3f scaledPole = new Vector3f(pole.x * sx, pole.y * sy, pole.z * sz);
        Vector3f scaledSide = new Vector3f(side.x * sx, side.y * sy, side.z * sz);
        Vector3f col0 = new Vector3f(scaledSide).negate();
        Vector3f col1 = new Vector3f(scaledPole).negate();
        Vector3f col2 = new Vector3f(col0).cross(col1);
        // If side and pole are parallel the cross product is near zero, so Z is used to keep the
        // matrix from collapsing.
        if (col2.lengthSquared() < 1.0e-6f) col2.set(0, 0, 1);
        col2.normalize();
        return new Matrix3f(col0, col1, col2);
    }

    /** Maps first-person local camera space to world player space after yaw and pitch rotations. */
    public static Vector3f viewToWorld(Vector3f view, float yaw, float pitch) {
        Vector3f sourced = new Vector3f(view.x, view.y, view.z);
        float pr = pitch * 0.017453292f;
        // First rotates the view vector in the y–z plane by pitch, then mixes x and z by yaw. At
        // yaw 0 and pitch 0, (x, y, z) maps to (-x, y, z).
        float y = sourced.y * Mth.m_14089_(pr) - sourced.z * Mth.m_14031_(pr);
        float z = sourced.y * Mth.m_14031_(pr) + sourced.z * Mth.m_14089_(pr);
        float yr = yaw * 0.017453292f;
        return new Vector3f(
                -Mth.m_14031_(yr) * z - Mth.m_14089_(yr) * sourced.x,
                y,
                Mth.m_14089_(yr) * z - Mth.m_14031_(yr) * sourced.x);
    }

    /**
     * Result of `solve`: right-arm and left-arm angle triples, the off-hand weight, the negated
     * off-hand base as the butt offset, the lance basis, the pole and side after mirroring and
     * twist, and twist in radians.
     */
    public record Solve(float rx, float ry, float rz, float lx, float ly, float lz,
            float offWeight, Vector3f butt, Matrix3f basis, Vector3f pole, Vector3f side, float twist) {
    }

    public static Solve solve(Pose pose, boolean fp) {
        // First person mirrors every x component, so the same pose data works for both views.
        float sign = fp ? -1 : 1;
        float twist = pose.twist * 0.017453292f * sign;
        Vector3f pole = pole(pose);
        Vector3f side = bannerSide(pose, pole);
        pole.x *= sign;
        side.x *= sign;
        Vector3f grip = new Vector3f(pose.x * sign, pose.y, pose.z);
        // `rotY` changes its argument in place, so pole, side and grip are all turned by the twist
        // here. `pole` is also the vector stored in the result.
        rotY(pole, twist);
        rotY(side, twist);
        rotY(grip, twist);
        // Shoulder positions: right at (5, -2, 0) and left at (-5, -2, 0) before mirroring, both
        // turned by the twist.
        Vector3f rs = rotY(new Vector3f(5f * sign, -2f, 0), twist);
        Vector3f ls = rotY(new Vector3f(-5f * sign, -2f, 0), twist);
        Vector3f rHand = new Vector3f(grip).sub(rs);
        // If the grip sits on the shoulder there is no direction to normalize, so the arm points
        // straight down.
        if (rHand.lengthSquared() < 1.0e-4f) rHand.set(0, -1, 0);
        Vector3f shaft = new Vector3f(rHand).normalize();
        // The main hand sits one arm length (10) from the shoulder along the shaft direction.
        Vector3f mainHand = new Vector3f(rs).add(new Vector3f(shaft).mul(10));
        // The off-hand base lies slide units back along the pole from the main hand.
        Vector3f off = new Vector3f(mainHand).sub(new Vector3f(pole).mul(pose.slide));
        // The right arm always aims along the shaft. The left arm stays at zero angles and zero
        // weight unless the pose uses the off hand.
        float[] rAng = armAngles(shaft);
        float[] lAng = new float[]{0, 0, 0};
        float offWeight = 0;
        if (pose.off >= 0) {
            Vector3f hand = new Vector3f(off).add(new Vector3f(pole).mul(pose.off));
            Vector3f toHand = hand.sub(ls);
            // Weight fades with the left arm's reach: distance 10 or less gives 1, 13.5 gives 0.5,
            // and 17 or more gives 0.
            offWeight = Mth.m_14036_(1 - (toHand.length() - 10) / 7, 0, 1);
            lAng = armAngles(toHand.normalize());
        }
        // The butt offset is the off-hand base negated.
        Vector3f negatedButt = new Vector3f(-off.x, -off.y, -off.z);
        Matrix3f rotation = basis(pole, side, -1, -1, -1);
        return new Solve(rAng[0], rAng[1], rAng[2], lAng[0], lAng[1], lAng[2], offWeight, negatedButt, rotation, pole, side,
                pose.twist * 0.017453292f * sign);
    }

    /**
     * Returns {pitch, 0, yaw} in radians, with the middle component always 0. Pitch is asin of -z,
     * bounded to the asin domain first, and yaw is atan2(x, -y). Straight down, (0, -1, 0), gives
     * 0 and 0.
     */
    private static float[] armAngles(Vector3f dir) {
        float pitch = (float) Math.asin(Mth.m_14036_(-dir.z, -1, 1));
        float yaw = (float) Math.atan2(dir.x, -dir.y);
        return new float[]{pitch, 0, yaw};
    }

    /**
     * Rotates about Y in place and returns the same vector. A zero angle returns it untouched.
     */
    private static Vector3f rotY(Vector3f v, float radians) {
        if (radians == 0) return v;
        float c = Mth.m_14089_(radians), s = Mth.m_14031_(radians);
        float x = v.x * c - v.z * s, z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }
}

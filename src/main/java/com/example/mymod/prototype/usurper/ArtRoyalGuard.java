/*
 * Scripts two usurper moves that share one held two-handed guard: a long guard ending in a forward
 * lunging thrust, and a shorter riposte that opens from that same guard, steps toward the anchor
 * and cuts. Each script supplies hand keyframes through key() in poses(), body keyframes built
 * with UsurperBody.Keys in keys(), a root that slides the body forward along the cast's yaw, and a
 * tick hook that plays sounds at fixed ticks. Both scale their forward travel by the horizontal
 * gap between cast origin and anchor, and both end on identical hand and body poses.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.ProtoSuite;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The royal guard: a held two-handed guard ending in a lunging thrust, and the riposte that
 * steps in from that guard and cuts.
 */
public final class ArtRoyalGuard {
    private ArtRoyalGuard() {}

    /**
     * Passes its arguments to UsurperChoreo.key in the same order: the tick, then right hand x, y,
     * z, yaw, roll and pitch, then left hand x, y, z, yaw and roll, then an ease code.
     */
    private static double[] key(double time, double rightX, double rightY, double rightZ,
                                double rightYaw, double rightRoll, double rightPitch,
                                double leftX, double leftY, double leftZ, double leftYaw,
                                double leftRoll, int ease) {
        return UsurperChoreo.key(time, rightX, rightY, rightZ, rightYaw, rightRoll, rightPitch,
                leftX, leftY, leftZ, leftYaw, leftRoll, ease);
    }

    // Fades in over 6 ticks from 'from', then out over 8 ticks from 'to'.
    private static float holyAcross(double t, double from, double to) {
        // The two factors multiply. For Guard (from 0, to LENGTH - 10 = 68) the fade-out runs over
        // ticks 68 to 76 and finishes two ticks before LENGTH.
        return (float) (ProtoChoreo.smooth((t - from) / 6.0) * (1.0 - ProtoChoreo.smooth((t - to) / 8.0)));
    }

    /**
     * Right-hand guard values (x, y, z, yaw, roll, pitch). Guard's held keyframes and Riposte's
     * first keyframe both read them, so the riposte starts exactly where the guard holds.
     */
    static final double[] GUARD = {0.0, 4.5, 7.0, 0.0, 84.0, 0.0};

    // =====================================================================
    //                            GUARD — the reach
    // =====================================================================
    //
    // Blade raised and held in guard, then drawn back and driven forward in a
    // lunging thrust toward the anchor.

    public static final class Guard implements UsurperScript {
        public static final Guard INSTANCE = new Guard();

        /**
         * SET and FROM both fall on tick 10, where the held pose is reached and guarding() turns
         * true. TO (48) ends the hold, DRAW (52) starts the pull-back and the forward slide,
         * THRUST (58) is full extension and LENGTH (78) is the last keyframe.
         */
        public static final int SET = 10;
        public static final int FROM = 10;
        public static final int TO = 48;
        public static final int DRAW = 52;
        public static final int THRUST = 58;
        public static final int LENGTH = 78;

        /**
         * Upper bound, in blocks, on the forward lunge.
         */
        public static final double LUNGE = 3.5;

        public static double lunge(UsurperChoreo.Cast cast) {
            // Horizontal distance from origin to anchor, less 2.8, clamped to 0 to 3.5. An anchor
            // 5 away gives 2.2, one 8 away gives 5.2 capped to 3.5, and one nearer than 2.8 gives
            // 0, so the lunge never goes backward.
            double reach = cast.anchor().m_82546_(cast.origin()).m_165924_() - 2.8;
            return Mth.m_14008_(reach, 0.0, LUNGE);
        }

        /**
         * Rises into guard by tick 10 and holds it, with a 0.3 lift of the right hand at 30 that
         * is back down by 48. It then draws at 52, thrusts at 58, settles briefly at 62 and
         * recovers to the shared end pose at 78.
         */
        private static final double[][] POSES = {
            UsurperChoreo.rest(),

            key(6, 2, 2, 5, 0, 60, 0, -8, -4, 8, 12, -6, 1),
            key(10, GUARD[0], GUARD[1], GUARD[2], GUARD[3], GUARD[4], GUARD[5], 0, -6, 10, 14, -4, 2),

            key(30, GUARD[0], GUARD[1] + 0.3, GUARD[2], GUARD[3], GUARD[4], GUARD[5], 0, -5, 10, 14, -5, 0),

            key(48, GUARD[0], GUARD[1], GUARD[2], GUARD[3], GUARD[4], GUARD[5], 0, -6, 10, 14, -4, 0),
            key(52, 5, 0, -5, 0, 0, 0, -26, 10, 22, 13, 2, 1),
            key(58, 1, -1.5, 13, 0, -9, 0, 14, 36, 46, 15, 6, 1),
            key(62, 1, -2.0, 12.5, 0, -11, 0, 12, 34, 46, 15, 6, 2),

            key(78, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
        };

        @Override public double[][] poses() { return POSES; }

        // Held guard pose, also the riposte's opening frame.
        static UsurperBody.Keys held(UsurperBody.Keys k) {
            // Sets pelvis, bend, chest, head, grip, blade, two, off and both limbs on whatever
            // keyframe k currently points to, and returns the same builder. Calling it at SET and
            // TO here, and at 0 in Riposte, gives matching poses at those ticks.
            return k.pelvis(0, -4.6, 0).bend(4, 0).chest(14, 6, 0).head(-10, -4)
                    .grip(1, -8.5, 7).blade(0, 84, 0).two(0.0)
                    .off(1, -3.53, 7.44)
                    .right(3.6, -6, 36, 0)
                    .left(-3, 3, -6, 0);
        }

        /**
         * Built once when the class initialises; body() returns this same array on every call.
         */
        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            // Tick 0 is keyed with no channel changes, on top of UsurperBody.guard().
            k.at(0);
            k.at(4).right(3.5, -5, 30, 1.6);
            k.at(6).pelvis(0, -3.4, 0).bend(2, 0).chest(10, 4, 0).head(-6, -2)
                    .grip(1.5, -6, 7).blade(0, 62, 0).two(0.5)
                    .right(3.6, -6, 36, 0);

            // The hold is the held pose at SET (ease 2), small shifts at 30 (pelvis -4.3 instead
            // of -4.6, grip y -8.2 instead of -8.5) and the held pose again at TO.
            held(k.at(SET).ease(2));
            k.at(30).pelvis(0, -4.3, 0).chest(14, 5, 0).grip(1, -8.2, 7).off(1, -3.23, 7.44);
            held(k.at(TO));

            k.at(52).pelvis(0, -6, 0).bend(8, -4).chest(52, 6, -2).head(-44, -2)
                    .grip(7, -8, -5).blade(-2, -6, 0).off(-4, -7, 8.5);
            k.at(55).pelvis(0, -6.4, 0).bend(16, 0).chest(20, 12, 0).head(-16, -14)
                    .grip(6, -11, 2).blade(0, -8, 0).right(3.4, 0, 10, 2.4);
            // Eases in with 1. The grip's forward reach (z 17) peaks at the same tick at which
            // root() reaches the full lunge.
            k.at(THRUST).ease(1).pelvis(0, -8, 0).bend(30, 0).chest(-50, 10, 0).head(40, -28)
                    .grip(1, -13.5, 17).blade(0, -8, 0)
                    .off(-7, -9, -4).right(3.4, 10, 4, 0).left(-3.4, -4, -30, 0);
            k.at(62).pelvis(0, -7.6, 0).bend(28, 0).chest(-48, 10, 0).head(38, -26)
                    .grip(1, -13.6, 16.6).blade(0, -9, 0);

            // Recovery starts. The two value, 0.0 in the held pose, comes back as 0.5 here and
            // reaches 1.0 at LENGTH.
            k.at(70).ease(2).pelvis(0, -3.6, 0).bend(4, 0).chest(-10, 4, 0).head(6, -4)
                    .grip(3, -10, 8).blade(4, -10, 0).two(0.5)
                    .off(-5.5, -11.5, 4).left(-3.2, -1, -10, 1.6);
            k.at(74).right(3.3, 3, 14, 1.8).left(-3.1, 1, -8, 0);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0, -9, 6).blade(-4, -14, 0).two(1.0)
                    .off(-6, -12.5, 2).right(3.2, -3, 18, 0).left(-3, 3, -6, 0);
            return k.build();
        }

        @Override public double[][] body() { return KEYS; }

        @Override public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            // The forward slide from root() with the origin taken back out, giving an offset
            // rather than a position.
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double t) {
            // Adds turn(cast, t) to the cast's yaw. root() still travels along cast.yaw() alone,
            // not along this turned facing.
            return cast.yaw() + turn(cast, t);
        }

        @Override public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // s is 0 until DRAW, then follows smooth over the six-tick draw-to-thrust window. At t
            // = 55 smooth receives 0.5, so a 3.5 lunge places the body 3.5 × smooth(0.5) ahead.
            double s = t < DRAW ? 0.0 : ProtoChoreo.smooth((t - DRAW) / (double) (THRUST - DRAW));
            return cast.origin().m_82549_(UsurperChoreo.forward(cast.yaw())
                    .m_82490_(lunge(cast) * s));
        }

        @Override public float holy(double t) { return holyAcross(t, 0, LENGTH - 10); }

        /**
         * Returns t clamped to 3 to 7, so the value changes only between ticks 3 and 7.
         */
        @Override public double reach(double t) { return Mth.m_14008_(t, 3.0, 7.0); }

        /**
         * Returns 8 for every segment index.
         */
        @Override public float cut(int segment) { return 8f; }

        /** Whether the guard is being held. */
        public static boolean guarding(double t) { return t >= FROM && t < TO; }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int t, UsurperFrame now) {
            // Each sound matches one exact integer tick, so it plays once if tick() runs for every
            // tick. DRAW + 4 is 56, two ticks before THRUST.
            if (t == 4) {
                self.sound(SoundEvents.f_11679_, 1.6f, 0.6f);
            }
            if (t == SET) {
                self.sound(SoundEvents.f_11739_, 1.6f, 1.4f);
            }
            if (t == TO) {
                self.sound(SoundEvents.f_11738_, 1.2f, 1.4f);
            }
            if (t == DRAW + 4) {
                self.sound(SoundEvents.f_12517_, 1.6f, 0.9f);
            }
        }
    }

    // =====================================================================
    //                          RIPOSTE — parry and cut
    // =====================================================================
    //
    // Opens from the held guard, steps in toward the anchor and cuts.

    public static final class Riposte implements UsurperScript {
        public static final Riposte INSTANCE = new Riposte();

        /**
         * STEP (7) is where the step-in pose is reached and the root's fraction reaches 1.0. CUT
         * (11) is the cut keyframe, and LENGTH (46) ends the move. SHORT is the distance
         * subtracted from the anchor gap before stepping.
         */
        public static final int STEP = 7;
        public static final int CUT = 11;
        public static final int LENGTH = 46;
        public static final double SHORT = 2.4;

        /**
         * Starts on GUARD with the left-hand values Guard holds and steps in at 7. The right yaw
         * swings from 85 to -88 for the cut at 11, follows through by 15, stays near there to 26
         * and recovers to Guard's end pose at 46.
         */
        private static final double[][] POSES = {
            key(0, GUARD[0], GUARD[1], GUARD[2], GUARD[3], GUARD[4], GUARD[5], 0, -6, 10, 14, -4, 1),

            key(STEP, 8, 2, -1, 85, 2, 0, -44, 14, 30, 14, 0, 1),
            key(CUT, -6, -3, 8, -88, -56, 0, 52, 30, 38, 14, 10, 1),
            key(15, -8, -5, 4, -125, -64, 20, 58, 24, 34, 13, 8, 2),

            key(26, -7, -2, 3, -120, -24, 20, 50, 14, 28, 13, 4, 0),

            key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2),
        };

        @Override public double[][] poses() { return POSES; }

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            // Opens on Guard.held, so the body starts exactly where a held guard leaves it.
            Guard.held(k.at(0));
            k.at(3).pelvis(0, -5.5, 0).bend(20, -6).chest(40, 12, -4).head(-30, -16)
                    .grip(8, -6, -1).blade(100, 30, 60).off(-7, -10, 4)
                    .left(-3.3, 6, -6, 2.6).right(3.5, -6, 28, 2);

            k.at(STEP).pelvis(0, -7, 0).bend(16, -8).chest(46, 12, -4).head(-36, -14)
                    .grip(9, -5, -2).blade(110, 34, 70)
                    .left(-3.4, 8, -6, 0).right(3.6, -5, 26, 0.6);
            // Between STEP and CUT, four ticks, the blade moves from (110, 34, 70) to (-24, -20,
            // 80), eased with 1.
            k.at(CUT).ease(1).pelvis(0, -8, 0).bend(24, 4).chest(-24, 18, 3).head(10, -22)
                    .grip(0.5, -15.5, 10).blade(-24, -20, 80)
                    .off(-9, -9, -2).right(3.6, -4, 22, 0);

            k.at(15).ease(2).pelvis(0, -7.4, 0).bend(20, 10).chest(-54, 12, 5).head(26, -10)
                    .grip(-5.5, -15, 5).blade(-120, -36, 80);
            k.at(26).pelvis(0, -6, 0).bend(12, 8).chest(-48, 8, 4).head(24, -4)
                    .grip(-5.2, -13, 5).blade(-116, -16, 60);

            k.at(36).ease(2).pelvis(0, -3, 0).bend(2, 0).chest(-12, 4, 0).head(6, -4)
                    .grip(-1.5, -10, 6.6).blade(-30, -14, 20).two(0.5)
                    .off(-6, -11.5, 3.5).left(-3.2, 5, -6, 1.4);
            k.at(41).right(3.3, -3.5, 22, 1.2).left(-3.1, 4, -6, 0);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0, -9, 6).blade(-4, -14, 0).two(1.0)
                    .off(-6, -12.5, 2).right(3.2, -3, 18, 0).left(-3, 3, -6, 0);
            return k.build();
        }

        @Override public double[][] body() { return KEYS; }

        @Override public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        public static double step(UsurperChoreo.Cast cast) {
            // Unlike Guard.lunge there is no upper cap. An anchor 6 away gives 3.6, one 20 away
            // gives 17.6, and anything within 2.4 gives 0.
            double gap = cast.anchor().m_82546_(cast.origin()).m_165924_() - SHORT;
            return Math.max(0.0, gap);
        }

        /**
         * Each row starts with a tick and a fraction of step(cast). The fraction is 0.02 at tick
         * 1, 1.0 at STEP and 1.06 from 13 to LENGTH, so the body overshoots the step by 6%. With a
         * step of 3.6 it ends 3.816 ahead, about 2.18 from the anchor.
         */
        private static final double[][] ROOT = {
            {0, 0.0, 0}, {1, 0.02, 0}, {7, 1.0, 1}, {13, 1.06, 2}, {46, 1.06, 0},
        };

        @Override public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // The fraction is the first value sampled from ROOT at time t.
            double s = ProtoSuite.sample(ROOT, t, 1)[0];
            return cast.origin().m_82549_(UsurperChoreo.forward(cast.yaw()).m_82490_(step(cast) * s));
        }

        // Full until tick 34, then fades out over the recovery.
        @Override public float holy(double t) {
            return (float) (1.0 - ProtoChoreo.smooth((t - 34.0) / 10.0));
        }

        /**
         * Returns t clamped to 2.5 to 13, so the value grows across the step and the cut and stays
         * flat afterwards.
         */
        @Override public double reach(double t) { return Mth.m_14008_(t, 2.5, 13.0); }

        /**
         * Returns 12 for every segment, against Guard's 8.
         */
        @Override public float cut(int segment) { return 12f; }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int t, UsurperFrame now) {
            // Two sounds start together at tick 0, one follows at tick 1 and the last plays at 10,
            // one tick before the CUT keyframe.
            if (t == 0) {
                self.sound(SoundEvents.f_11668_, 1.4f, 1.6f);
                self.sound(SoundEvents.f_11699_, 2.0f, 0.8f);
            }
            if (t == 1) {
                self.sound(SoundEvents.f_12518_, 1.8f, 1.1f);
            }
            if (t == CUT - 1) {
                self.sound(SoundEvents.f_12317_, 2.0f, 0.6f);
            }
        }
    }
}

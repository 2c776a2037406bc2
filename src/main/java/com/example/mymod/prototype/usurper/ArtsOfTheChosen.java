/*
 * Seven keyframed attack scripts for UsurperEntity, each a singleton with no instance fields that
 * implements UsurperScript. Every script builds its timeline once, when its class initialises: it
 * opens keys with UsurperBody.Keys.at, starting from UsurperBody.guard(), and chains channel
 * setters onto each key. build() then yields the table that body() hands out, while poses() stays
 * empty. Hooks such as holy, wings, charge, reach and height return envelopes made from
 * ProtoChoreo.smooth or delegate to UsurperChoreo, and most tick methods play sounds on exact step
 * numbers. FallingSun.dive writes the opening keys of both FallingSun and Sunfall3.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Holder only: the private constructor keeps it from being instantiated, and all behaviour lives
 * in the nested script classes.
 */
public final class ArtsOfTheChosen {
    private ArtsOfTheChosen() {
    }

    /**
     * Script whose keys run from 0 to LENGTH, including a full turn built in a loop; it also
     * overrides cut to give a value per segment.
     */
    public static final class Destiny implements UsurperScript {
        /**
         * Shared singleton; the class keeps no per-instance state, so one object serves every
         * call.
         */
        public static final Destiny INSTANCE = new Destiny();
        /**
         * Equals the time of the last key in keys(), so keep the two in step when keys are added
         * or moved.
         */
        public static final int LENGTH = 110;

        /**
         * Computed once during class initialisation and returned as the same array from every
         * body() call, so anything that writes into it changes it for all later uses.
         */
        private static final double[][] KEYS = keys();

        /**
         * Keys are opened in ascending time: each at(t) starts a key, the chained setters fill its
         * channels, and build() turns the collected keys into the table.
         */
        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            // Opens the timeline at 0 without setting any channel.
            k.at(0.0);
            // Through the key at 22 the blade's first angle climbs 8, 0, 2, 110, 150, 158 while
            // pelvis y drops to -7.6; from 24 to 30 it sweeps back down through 95, 0, -62 and
            // -128.
            k.at(5.0).pelvis(0.4, -2.2, 0.0).chest(-8.0, 0.0, -3.0).head(2.0, -8.0)
                    .grip(3.4, -3.0, 4.6).blade(8.0, 52.0, 0.0).two(0.3).off(-6.5, -10.5, 1.0);
            k.at(10.0).ease(2).pelvis(0.8, -0.6, 0.0).bend(-3.0, -4.0).chest(-14.0, -9.0, -6.0)
                    .head(6.0, -22.0).grip(5.2, 5.0, 0.8).blade(0.0, 88.0, 0.0).two(0.0).off(-7.5, -10.5, -2.5);
            k.at(14.0).pelvis(0.8, -0.4, 0.0).bend(-4.0, -4.0).chest(-14.0, -11.0, -6.0)
                    .head(6.0, -24.0).grip(5.2, 5.3, 0.6).blade(2.0, 90.0, 0.0).off(-7.6, -10.2, -2.8);
            k.at(17.0).pelvis(2.4, -4.0, -1.0).turn(-6.0).bend(6.0, -8.0).chest(20.0, 6.0, -4.0)
                    .head(-18.0, -6.0).grip(8.6, -6.0, -1.0).blade(110.0, 30.0, 60.0).off(-3.5, -12.0, 5.5)
                    .right(6.5, -4.5, 34.0, 2.2);
            k.at(19.5).pelvis(4.5, -7.0, -2.0).turn(-10.0).bend(12.0, -14.0).chest(40.0, 14.0, -6.0)
                    .head(-34.0, 4.0).grip(10.5, -14.0, -4.5).blade(150.0, -8.0, 90.0).off(-2.0, -16.5, 7.0)
                    .right(8.5, -5.0, 40.0, 0.0);
            k.at(22.0).pelvis(5.0, -7.6, -2.5).turn(-12.0).bend(14.0, -16.0).chest(46.0, 16.0, -6.0)
                    .head(-38.0, 5.0).grip(11.0, -14.5, -6.5).blade(158.0, -6.0, 90.0).off(-1.5, -17.0, 7.4)
                    .left(-3.0, 7.0, -8.0, 2.5);
            k.at(24.0).pelvis(2.5, -7.4, 3.0).turn(-8.0).bend(16.0, -8.0).chest(20.0, 18.0, -2.0)
                    .head(-16.0, -8.0).grip(10.0, -15.5, 1.0).blade(95.0, -4.0, 90.0).off(-7.0, -12.0, 2.0)
                    .left(-3.4, 13.0, -6.0, 0.8);
            k.at(26.0).ease(1).pelvis(0.0, -7.6, 8.0).turn(-2.0).bend(20.0, 0.0).chest(-14.0, 18.0, 2.0)
                    .head(4.0, -20.0).grip(3.0, -16.0, 10.0).blade(0.0, -2.0, 90.0).off(-9.0, -10.0, 0.0)
                    .left(-3.4, 17.0, -4.0, 0.0).right(4.0, 2.0, 20.0, 1.0);
            k.at(27.5).pelvis(-1.0, -7.4, 8.6).bend(20.0, 6.0).chest(-36.0, 16.0, 4.0).grip(-2.5, -15.0, 9.0)
                    .blade(-62.0, 0.0, 90.0).off(-8.0, -11.0, -2.0);
            k.at(30.0).ease(2).pelvis(-2.0, -6.6, 9.0).turn(4.0).bend(16.0, 10.0).chest(-52.0, 10.0, 6.0)
                    .head(14.0, -8.0).grip(-5.0, -12.5, 6.0).blade(-128.0, 6.0, 90.0).off(-6.5, -13.5, 1.0)
                    .right(4.0, 4.0, 16.0, 0.0);
            // At 34 the blade's third angle flips from 90 to -90 as the first reaches -170; keys
            // 38 to 44 swing the first angle back up through -80, 2 and 62 to 125.
            k.at(34.0).pelvis(-2.0, -6.0, 10.0).turn(6.0).bend(10.0, 8.0).chest(-56.0, 10.0, 4.0)
                    .head(34.0, 0.0).grip(-5.0, -11.5, 4.5).blade(-170.0, 10.0, -90.0).off(-6.0, -13.0, 2.5);
            k.at(38.0).pelvis(-1.0, -6.8, 15.0).turn(4.0).bend(14.0, 4.0).chest(-30.0, 14.0, 0.0)
                    .head(18.0, -6.0).grip(-3.5, -14.0, 7.0).blade(-80.0, -4.0, -90.0).off(-8.0, -11.0, 0.0)
                    .right(3.6, 24.0, 10.0, 1.0);
            k.at(40.0).ease(1).pelvis(0.0, -7.2, 19.0).turn(2.0).bend(16.0, -2.0).chest(4.0, 16.0, -2.0)
                    .head(0.0, -18.0).grip(1.5, -15.5, 10.5).blade(2.0, -2.0, -90.0).off(-8.0, -9.0, -3.0)
                    .right(3.6, 27.0, 10.0, 0.0).left(-3.4, 18.5, -6.0, 0.8);
            k.at(41.5).pelvis(0.5, -6.0, 19.6).bend(8.0, -6.0).chest(34.0, 6.0, -4.0).head(-8.0, -14.0)
                    .grip(6.5, -11.0, 7.0).blade(62.0, 14.0, -90.0).off(-8.5, -10.0, -1.0);
            k.at(44.0).ease(2).pelvis(1.0, -4.0, 19.6).turn(0.0).bend(-6.0, -8.0).chest(50.0, -12.0, -6.0)
                    .head(-14.0, -10.0).grip(9.0, -3.0, -1.0).blade(125.0, 40.0, -90.0).off(-8.0, -11.0, 2.0)
                    .left(-3.4, 20.0, -6.0, 0.0);
            // Leaves turn at -16, the last value before the loop below sets it to 50.
            k.at(50.0).pelvis(0.0, -7.0, 20.0).turn(-16.0).bend(18.0, -6.0).chest(36.0, 14.0, 0.0)
                    .head(-22.0, -4.0).grip(9.5, -13.0, -1.0).blade(120.0, -6.0, 90.0).off(-7.0, -12.0, 4.0)
                    .right(3.4, 26.0, 6.0, 0.0).left(-3.2, 15.0, -20.0, 0.0);

            // Four keys stepping the turn around the circle; the hands are rotated with it.
            double[] t = {52.0, 54.5, 57.0, 59.5};
            // The bearings are 90 degrees apart starting at 50, and with turn 360 at 62 they keep
            // turn rising from -16 without wrapping back to 0.
            double[] side = {50.0, 140.0, 230.0, 320.0};
            // Each pass writes one key, and i indexes both arrays, so t and side must stay the
            // same length.
            for (int i = 0; i < t.length; i++) {
                // For i = 0, a bearing of 50 gives cos ≈ 0.643 and sin ≈ 0.766.
                double a = Math.toRadians(side[i]);
                double cos = Math.cos(a), sin = Math.sin(a);
                // Right's first two arguments are the offset (3.2, 2.6) rotated by the bearing,
                // with the rotated second component subtracted from the pelvis's third value 18 +
                // 0.4i. Left does the same with (-3.0, -2.6). For i = 0 this gives right(≈0.07,
                // ≈13.88, 64, 5.5) and left(≈0.06, ≈21.97, 44, 0). Even passes put 5.5 on right's
                // last value and odd passes put it on left's, and bend's second value alternates
                // 10 and 6.
                k.at(t[i]).pelvis(0.0, -7.4, 18.0 + 0.4 * i).turn(side[i])
                        .bend(34.0, i % 2 == 0 ? 10.0 : 6.0).chest(20.0, 16.0, -4.0)
                        .head(-14.0, -26.0).grip(11.0, -14.0, 5.0).blade(88.0, -4.0, 90.0).off(-11.0, -10.0, 5.0)
                        .right(3.2 * cos - 2.6 * sin, 18.0 + 0.4 * i + (-3.2 * sin - 2.6 * cos),
                                side[i] + 14.0, i % 2 == 0 ? 5.5 : 0.0)
                        .left(-3.0 * cos + 2.6 * sin, 18.0 + 0.4 * i + (3.0 * sin + 2.6 * cos),
                                side[i] - 6.0, i % 2 == 0 ? 0.0 : 5.5);
            }
            // Turn 360 closes the circle from 320. Right's third value 378 and left's 354 stay at
            // or above 354 in every later key that sets them, instead of dropping back near 0.
            k.at(62.0).ease(2).pelvis(0.0, -5.0, 19.5).turn(360.0).bend(8.0, 0.0).chest(16.0, 6.0, 0.0)
                    .head(-8.0, -2.0).grip(8.0, -11.0, 4.0).blade(70.0, 0.0, 90.0).off(-8.0, -11.0, 2.0)
                    .right(3.2, 16.6, 378.0, 0.0).left(-3.0, 22.4, 354.0, 0.0);

            // Between 68 and 76 the blade's first angle jumps from 20 to 180 and pelvis y rises to
            // 5.0. By 82 pelvis y falls to -8.4 with the blade's second angle at -24, and 79 and
            // 82 are the steps where tick plays sounds.
            k.at(68.0).pelvis(0.0, -7.0, 19.5).bend(14.0, 0.0).chest(0.0, 18.0, 0.0).head(0.0, -8.0)
                    .grip(1.0, -14.0, 5.0).blade(20.0, -30.0, 0.0).two(1.0);
            k.at(72.0).pelvis(0.0, 3.0, 19.6).bend(-8.0, 0.0).chest(0.0, -16.0, 0.0).head(0.0, 6.0)
                    .grip(0.6, 8.0, -2.0).blade(180.0, 58.0, 0.0).right(3.2, 15.0, 378.0, 4.0)
                    .left(-3.0, 21.0, 354.0, 6.0);
            k.at(76.0).ease(2).pelvis(0.0, 5.0, 19.4).bend(-14.0, 0.0).chest(0.0, -22.0, 0.0)
                    .head(0.0, 12.0).grip(0.6, 9.5, -4.0).blade(180.0, 46.0, 0.0).right(3.2, 14.0, 378.0, 6.0)
                    .left(-3.0, 21.5, 354.0, 9.0);
            k.at(80.5).ease(1).pelvis(0.0, -2.0, 25.0).bend(10.0, 0.0).chest(-1.0, 14.0, 0.0).head(0.0, 6.0)
                    .grip(0.3, -2.0, 8.0).blade(0.0, 34.0, 0.0).left(-3.4, 34.0, 356.0, 1.0).right(3.3, 20.0, 374.0, 1.5);
            k.at(82.0).ease(1).pelvis(0.0, -8.4, 30.0).bend(20.0, 0.0).chest(-2.0, 24.0, 0.0).head(0.0, -16.0)
                    .grip(0.0, -17.0, 10.0).blade(0.0, -24.0, 0.0).left(-3.5, 38.5, 356.0, 0.0).right(3.3, 23.0, 374.0, 0.6);
            k.at(86.0).pelvis(0.0, -8.7, 30.4).chest(-2.0, 26.0, 0.0).grip(0.0, -17.2, 10.2).blade(0.0, -25.0, 0.0)
                    .right(3.3, 26.0, 374.0, 0.0);
            k.at(94.0).pelvis(0.0, -7.6, 30.0).bend(16.0, -4.0).chest(8.0, 20.0, 0.0).head(-4.0, -12.0)
                    .grip(1.0, -16.0, 9.6).blade(2.0, -20.0, 0.0).two(0.4).off(-5.5, -15.0, 7.0);
            k.at(102.0).ease(2).pelvis(0.0, -3.6, 31.0).bend(4.0, 0.0).chest(14.0, 6.0, 0.0).head(-6.0, -2.0)
                    .grip(7.0, -9.0, 5.0).blade(40.0, 10.0, 0.0).two(0.0).off(-6.0, -11.0, 3.0)
                    .right(3.2, 30.5, 378.0, 1.6);
            // Last key, at LENGTH. Its grip (0, -9, 6) and blade (-4, -14, 0) are the values every
            // script in this class ends on, while pelvis z is left at 33, where this move
            // travelled to.
            k.at(110.0).pelvis(0.0, -1.6, 33.0).bend(0.0, 0.0).chest(0.0, 4.0, 0.0).head(0.0, -4.0)
                    .grip(0.0, -9.0, 6.0).blade(-4.0, -14.0, 0.0).two(1.0).off(-6.0, -12.5, 2.0)
                    .right(3.2, 30.0, 378.0, 0.0).left(-3.0, 36.0, 354.0, 0.0);
            // Called once every key has been written; the result becomes KEYS.
            return k.build();
        }

        /**
         * Allocates a fresh zero-length table on each call; this script's motion comes only from
         * body().
         */
        @Override public double[][] poses() { return new double[0][]; }
        /**
         * Returns the shared KEYS array itself, not a copy.
         */
        @Override public double[][] body() { return KEYS; }
        /**
         * Delegates with the same t, so the envelope shape is defined in UsurperChoreo.
         */
        @Override public float holy(double t) { return UsurperChoreo.destinyHoly(t); }

        @Override
        public float cut(int segment) {
            // Segment 3 gives 12, segment 2 gives 8, and every other index, including 0, 1,
            // negatives and values past 3, gives 9.
            return segment == 3 ? 12.0f : (segment == 2 ? 8.0f : 9.0f);
        }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Two swings share one call. Pitch 1.0 + 0.06 × (step mod 3) gives 1.0 at step 24 (24
            // mod 3 = 0) and 1.12 at step 38 (38 mod 3 = 2).
            if (step == 24 || step == 38) {
                self.sound(UsurperSounds.SWING_HEAVY.get(), 1.5f, 1.0f + 0.06f * (step % 3));
            }
            // Each test matches one exact step. Moving keys in keys() does not move these sounds,
            // so their timing has to be kept in line by hand.
            if (step == 51) self.sound(UsurperSounds.SWING_HEAVY.get(), 1.8f, 0.8f);
            if (step == 56) self.sound(SoundEvents.f_12317_, 1.6f, 0.5f);
            if (step == 79) self.sound(UsurperSounds.SWING_HEAVY.get(), 1.9f, 0.9f);
            if (step == 82) self.sound(UsurperSounds.BITE.get(), 2.0f, 0.85f);
        }
    }

    /**
     * Script whose keys run to 120, with a sway of eight loop-built keys in the middle and a holy
     * envelope computed locally.
     */
    public static final class Sundial implements UsurperScript {
        public static final Sundial INSTANCE = new Sundial();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 120;

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0.0);
            // The blade's second angle falls -60, -82, -84 from 6 to 12. Every later key from 16
            // to 97 that sets blade uses (0, -88, 0).
            k.at(6.0).pelvis(0.0, -1.4, 1.0).chest(18.0, -2.0, -3.0).head(-10.0, 4.0).grip(4.5, -1.0, 4.0)
                    .blade(0.0, -60.0, 0.0).two(0.3).off(-4.0, -9.0, 7.0);
            k.at(10.0).ease(2).pelvis(0.0, -0.6, 2.0).bend(-4.0, -5.0).chest(30.0, -8.0, -5.0)
                    .head(-20.0, 10.0).grip(6.0, 3.5, 2.0).blade(0.0, -82.0, 0.0).two(0.0).off(-3.5, -8.0, 6.0)
                    .left(-3.2, 7.0, -6.0, 2.4);
            k.at(12.0).pelvis(0.0, -0.8, 3.0).bend(-5.0, -5.0).chest(32.0, -9.0, -5.0).grip(6.0, 3.8, 1.8)
                    .blade(0.0, -84.0, 0.0).left(-3.3, 12.0, -6.0, 2.0);
            k.at(14.5).ease(1).pelvis(-1.0, -5.0, 7.0).bend(10.0, 0.0).chest(0.0, 14.0, 0.0)
                    .head(0.0, 4.0).grip(3.0, -4.0, 8.0).blade(0.0, -87.0, 0.0).off(-7.0, -11.0, 2.0)
                    .left(-3.4, 15.5, -4.0, 0.6);
            // First key to set right. Grip then shifts only slightly through 19, 22 and 25.
            k.at(16.0).ease(1).pelvis(-2.0, -9.0, 9.6).bend(18.0, 0.0).chest(-16.0, 22.0, 0.0)
                    .head(4.0, 10.0).grip(1.18, -11.2, 8.0).blade(0.0, -88.0, 0.0).off(-7.5, -14.0, 3.0)
                    .left(-3.4, 16.0, -4.0, 0.0).right(3.2, 1.0, 26.0, 0.0);
            k.at(19.0).pelvis(-2.0, -9.2, 9.8).bend(19.0, 0.0).chest(-16.0, 24.0, 0.0).grip(1.18, -11.4, 7.88)
                    .blade(0.0, -88.0, 0.0);
            k.at(22.0).pelvis(-3.5, -5.0, 11.0).bend(8.0, 3.0).chest(-12.0, 10.0, 0.0).head(8.0, 0.0)
                    .grip(2.06, -10.8, 7.18).blade(0.0, -88.0, 0.0).right(-0.5, 6.5, 20.0, 2.2);
            // Pelvis (-5, -3, 12) and grip (2.94, -10.6, 6.59) here are the centre values the sway
            // loop below oscillates around.
            k.at(25.0).ease(2).pelvis(-5.0, -3.0, 12.0).bend(2.0, 3.0).chest(-8.0, 4.0, 0.0)
                    .head(10.0, -2.0).grip(2.94, -10.6, 6.59).blade(0.0, -88.0, 0.0)
                    .off(-7.0, -9.0, 1.0).right(-2.0, 7.5, 18.0, 0.0).left(-5.5, 15.5, -6.0, 1.8);
            // Sets only the left channel.
            k.at(27.0).left(-8.2, 14.5, -8.0, 0.0);
            // Eight keys over one full sine period, swaying chest, head and off hand.
            for (int i = 1; i <= 8; i++) {
                // t = 22 + 7.5i gives 29.5 for i = 1 up to 82 for i = 8. 60 * i is integer
                // arithmetic, and dividing by 8.0 makes it double. Starting at i = 1 avoids a
                // second key at 22, where one is already set above.
                double t = 22.0 + 60 * i / 8.0;
                // The phase steps 45 degrees per key, and at i = 8 it reaches 2π, so sin is about
                // 0 and cos is 1.
                double phase = 2.0 * Math.PI * i / 8.0;
                // The separate sin(i * 1.3) terms below are not tied to this phase, so pelvis y
                // and chest y get an irregular jitter: for i = 1 pelvis y is about -2.71.
                double s = Math.sin(phase), c = Math.cos(phase);
                // For i = 2 (s = 1, c = 0): pelvis x -4.2, chest x 12, head (30, -5), grip x 2.47
                // and off (3, -4.5, 2). For i = 6 (s = -1): chest x -24, head (-30, -5) and off x
                // -11.
                k.at(t).pelvis(-5.0 + 0.8 * s, -3.0 + 0.3 * Math.sin(i * 1.3), 12.0)
                        .bend(3.0 * c, 3.0 - 4.0 * s).chest(-6.0 + 18.0 * s, 4.0 + 1.5 * Math.sin(i * 1.3), 0.0)
                        .head(30.0 * s, -2.0 - 3.0 * Math.abs(s)).grip(2.94 - 0.47 * s, -10.6, 6.59)
                        .blade(0.0, -88.0, 0.0).off(-4.0 + 7.0 * s, -4.5 - 1.5 * Math.abs(c), 2.0 + 6.0 * c);
            }

            // Six steps after the loop's last key at 82, two rises to 0.6 and then to 1.0 at 91.
            k.at(88.0).pelvis(-1.5, -4.4, 12.0).bend(8.0, 0.0).chest(12.0, 8.0, 0.0).head(-6.0, 4.0)
                    .grip(0.88, -10.8, 6.59).blade(0.0, -88.0, 0.0).two(0.6).right(1.6, 8.0, 18.0, 1.8);
            k.at(91.0).pelvis(-1.5, -5.4, 12.0).bend(14.0, 0.0).chest(16.0, 14.0, 0.0).head(-10.0, 8.0)
                    .grip(0.88, -10.9, 6.59).two(1.0).right(2.0, 8.5, 18.0, 0.0).left(-6.0, 15.0, -6.0, 1.6);
            // Sets only the left channel.
            k.at(93.0).left(-4.6, 15.5, -6.0, 0.0);
            k.at(97.0).ease(1).pelvis(-1.5, -2.6, 14.5).bend(-2.0, 0.0).chest(8.0, -6.0, 0.0).head(0.0, -28.0)
                    .grip(0.88, -9.9, 5.12).blade(0.0, -88.0, 0.0);
            k.at(100.0).ease(1).pelvis(-1.5, -6.6, 12.0).bend(16.0, 0.0).chest(8.0, 20.0, 0.0).head(0.0, 6.0)
                    .grip(0.88, -11.3, 6.59);
            k.at(106.0).pelvis(-1.5, -6.2, 12.0).bend(14.0, 0.0).chest(8.0, 18.0, 0.0).head(0.0, 2.0)
                    .grip(0.88, -11.2, 6.59);
            // The blade leaves (0, -88, 0) here for (10, -48, 0), and two drops to 0 before
            // returning to 1.0 at 120.
            k.at(113.0).ease(2).pelvis(-1.0, -2.4, 11.0).bend(0.0, 0.0).chest(10.0, 0.0, 0.0).head(0.0, -6.0)
                    .grip(4.5, -4.0, 6.5).blade(10.0, -48.0, 0.0).two(0.0).off(-6.0, -11.0, 3.0)
                    .right(3.0, 6.6, 18.0, 1.6);
            k.at(117.0).right(3.2, 6.6, 18.0, 0.0).left(-3.4, 14.0, -6.0, 1.4);
            // Last key, at LENGTH, with the common closing grip and blade values and pelvis z at
            // 9.6.
            k.at(120.0).pelvis(0.0, -1.6, 9.6).chest(0.0, 4.0, 0.0).head(0.0, -4.0).grip(0.0, -9.0, 6.0)
                    .blade(-4.0, -14.0, 0.0).two(1.0).off(-6.0, -12.5, 2.0).left(-3.0, 12.6, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        @Override public float holy(double t) {
            // The rising factor's input goes from 0 to 1 over t = 13..18, and the falling factor's
            // over t = 108..118, which ends at LENGTH. At t = 15.5 the inputs are 0.5 and -9.25.
            return (float) (ProtoChoreo.smooth((t - 13.0) / 5.0) * (1.0 - ProtoChoreo.smooth((t - 108.0) / 10.0)));
        }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Steps 13 and 16 sit between the keys at 12, 14.5 and 16, where pelvis y drops from
            // -0.8 to -9.0.
            if (step == 13) self.sound(UsurperSounds.SWING_HEAVY.get(), 1.7f, 0.85f);
            if (step == 16) self.sound(UsurperSounds.BITE.get(), 2.0f, 0.75f);
        }
    }

    /**
     * Script whose keys run to 96, with a stepped turn loop, and overrides for reach and wings.
     */
    public static final class Corona implements UsurperScript {
        public static final Corona INSTANCE = new Corona();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 96;

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0.0);
            // From 5 to 22 the blade's first angle climbs 60, 130, 143, 146 while pelvis z moves
            // back to -6.5.
            k.at(5.0).pelvis(0.0, -2.6, -2.0).turn(-4.0).bend(0.0, -3.0).chest(22.0, 3.0, 0.0).head(-14.0, 0.0)
                    .grip(4.5, -9.5, 3.0).blade(60.0, -6.0, 40.0).two(0.4).off(-5.0, -9.0, 5.0).right(3.4, -8.0, 26.0, 2.2);
            k.at(10.0).ease(2).pelvis(0.0, -4.4, -4.6).turn(-10.0).bend(-6.0, -10.0).chest(46.0, 2.0, -4.0)
                    .head(-36.0, 2.0).grip(7.0, -7.5, -2.0).blade(130.0, 14.0, 90.0).two(0.0).off(-5.0, -7.0, 6.0)
                    .right(3.4, -10.5, 30.0, 0.0);
            // Keys 16 and 22 differ by only a few units (for example, blade 143 to 146), so the
            // pose is nearly held for six steps.
            k.at(16.0).pelvis(0.0, -5.0, -5.8).turn(-13.0).bend(-10.0, -14.0).chest(52.0, 0.0, -5.0)
                    .head(-40.0, 6.0).grip(8.0, -3.5, -3.5).blade(143.0, 50.0, 90.0).off(-5.5, -6.5, 6.5);
            k.at(22.0).pelvis(0.0, -5.6, -6.5).turn(-14.0).bend(-12.0, -16.0).chest(56.0, 0.0, -6.0)
                    .head(-42.0, 8.0).grip(8.2, -3.2, -4.0).blade(146.0, 54.0, 90.0).off(-5.6, -6.2, 6.8);
            // From 24 to 34 the blade's first angle sweeps 104, 42, -20, -92, -130 while pelvis z
            // advances from -2.5 to 12.6.
            k.at(24.0).pelvis(0.0, -5.6, -2.5).turn(-10.0).bend(4.0, -8.0).chest(34.0, 9.0, -1.0)
                    .head(-26.0, 0.0).grip(7.6, -6.5, 0.5).blade(104.0, 24.0, 90.0).off(-8.0, -8.0, 3.0)
                    .left(-3.4, 7.0, -6.0, 2.2).right(3.4, -10.0, 28.0, 0.4);
            k.at(26.0).pelvis(0.0, -6.6, 2.5).turn(-4.0).bend(14.0, -2.0).chest(4.0, 12.0, 0.0).head(-8.0, -10.0)
                    .grip(5.0, -12.0, 6.5).blade(42.0, 4.0, 90.0).off(-8.5, -10.0, 0.0).left(-3.4, 11.5, -6.0, 0.6)
                    .right(3.3, -5.5, 22.0, 1.6);
            k.at(28.0).ease(1).pelvis(0.0, -7.4, 5.6).turn(4.0).bend(22.0, 4.0).chest(-26.0, 14.0, 2.0)
                    .head(4.0, -22.0).grip(0.5, -15.0, 9.5).blade(-20.0, -4.0, 90.0).off(-9.0, -9.0, -2.0)
                    .left(-3.4, 12.5, -4.0, 0.0).right(3.2, -1.0, 14.0, 1.2);
            k.at(30.0).pelvis(0.0, -7.0, 9.0).turn(10.0).bend(20.0, 8.0).chest(-46.0, 10.0, 3.0).head(12.0, -14.0)
                    .grip(-4.0, -13.0, 7.0).blade(-92.0, 0.0, 90.0).right(3.2, 4.0, 14.0, 1.4);
            k.at(34.0).ease(2).pelvis(0.0, -6.0, 12.6).turn(14.0).bend(16.0, 10.0).chest(-52.0, 8.0, 3.0)
                    .head(14.0, -10.0).grip(-5.0, -12.0, 5.0).blade(-130.0, 6.0, 90.0).off(-7.0, -9.0, 0.0)
                    .right(3.2, 8.0, 16.0, 0.0).left(-3.4, 13.5, -4.0, 0.0);
            // Sets only the right channel.
            k.at(37.0).right(3.8, 7.0, 20.0, 1.5);
            k.at(40.0).pelvis(0.0, -5.6, 11.6).turn(6.0).bend(12.0, 0.0).chest(-16.0, 8.0, 0.0).head(4.0, -12.0)
                    .grip(4.0, -12.0, 3.0).blade(40.0, -4.0, 0.0).off(-5.5, -7.0, 5.0).right(4.4, 6.0, 24.0, 0.0)
                    .left(-4.2, 15.0, -10.0, 0.0);
            // Keys 46 and 56 are almost equal, so the pose is held for about ten steps before the
            // turn begins.
            k.at(46.0).ease(2).pelvis(0.0, -6.2, 11.0).turn(4.0).bend(14.0, -4.0).chest(-24.0, 8.0, 0.0)
                    .head(10.0, -14.0).grip(8.0, -11.5, -1.0).blade(110.0, -6.0, 0.0).off(-3.5, -5.0, 8.5);
            k.at(56.0).pelvis(0.0, -6.0, 11.0).turn(4.0).bend(13.0, -4.0).chest(-22.0, 9.0, 0.0).head(10.0, -13.0)
                    .grip(8.2, -11.4, -1.2).blade(112.0, -5.0, 0.0).off(-3.4, -4.8, 8.8);
            // Turn 30 is the start value for the loop's bearings.
            k.at(60.0).ease(1).pelvis(0.0, -5.0, 10.4).turn(30.0).bend(6.0, 6.0).chest(20.0, 2.0, 0.0).head(-10.0, -6.0)
                    .grip(7.0, -10.0, 2.0).blade(80.0, 0.0, 0.0).off(-3.5, -7.5, 3.0);
            // Three keys stepping the turn on towards a full circle; the hands are rotated with it.
            double[] t = {63.0, 66.0, 69.0};
            // Bearings 90 degrees apart continuing from 30; turn 360 at 72 completes the circle.
            double[] bearing = {120.0, 210.0, 300.0};
            // i indexes both arrays, so t and bearing must stay the same length.
            for (int i = 0; i < t.length; i++) {
                double a = Math.toRadians(bearing[i]);
                double cos = Math.cos(a), sin = Math.sin(a);
                // Uses the same rotation of (3.2, 2.6) and (-3.0, -2.6) as Destiny's loop, but
                // pelvis z is fixed at 10 and the alternating value is 2.6. For i = 1 (cos ≈
                // -0.866, sin = -0.5) this gives right(≈-1.47, ≈13.85, 224, 0) and left(≈1.30,
                // ≈6.25, 204, 2.6).
                k.at(t[i]).pelvis(0.0, -4.6, 10.0).turn(bearing[i]).bend(8.0, 6.0).chest(14.0, 4.0, 0.0)
                        .head(-10.0, -4.0).grip(8.5, -9.0, 2.0).blade(88.0, 4.0, 0.0).off(-8.0, -8.0, 2.0)
                        .right(3.2 * cos - 2.6 * sin, 10.0 + (-3.2 * sin - 2.6 * cos), bearing[i] + 14.0, i % 2 == 0 ? 2.6 : 0.0)
                        .left(-3.0 * cos + 2.6 * sin, 10.0 + (3.0 * sin + 2.6 * cos), bearing[i] - 6.0, i % 2 == 0 ? 0.0 : 2.6);
            }
            // Turn 360 ends the circle; right 376 and left 354 keep their bearings above 354, not
            // near 0.
            k.at(72.0).ease(2).pelvis(0.0, -3.0, 9.4).turn(360.0).bend(0.0, 0.0).chest(6.0, -6.0, 0.0)
                    .head(-20.0, -20.0).grip(5.5, -9.5, 1.5).blade(78.0, -6.0, 0.0).off(-5.5, -9.5, 3.0)
                    .right(3.2, 6.8, 376.0, 0.0).left(-3.2, 12.4, 354.0, 0.0);

            // Sets only the right channel.
            k.at(75.0).right(3.4, 3.5, 382.0, 1.6);
            // Turn moves 350, 354, 358 and then 360 at 90, staying near 360 rather than wrapping
            // to small values.
            k.at(77.5).pelvis(0.0, -4.0, 8.4).turn(350.0).bend(-4.0, 0.0).chest(20.0, 0.0, 0.0).head(22.0, -14.0)
                    .grip(6.0, -9.0, 1.0).blade(82.0, -4.0, 0.0).right(3.4, 1.6, 384.0, 0.0);
            k.at(80.0).ease(1).pelvis(0.0, -6.4, 9.8).turn(354.0).bend(22.0, 0.0).chest(8.0, 18.0, 0.0)
                    .head(4.0, 10.0).grip(5.0, -13.0, 5.0).blade(50.0, -10.0, 0.0).off(-6.5, -13.0, 4.0);
            k.at(85.0).ease(2).pelvis(0.0, -2.0, 8.8).turn(358.0).bend(-8.0, 0.0).chest(0.0, -14.0, 0.0)
                    .head(0.0, -22.0).grip(10.5, -4.0, -1.0).blade(96.0, 18.0, 0.0).off(-10.5, -4.5, -1.0);
            k.at(90.0).pelvis(0.0, -2.0, 7.8).turn(360.0).bend(-2.0, 0.0).chest(2.0, 0.0, 0.0).head(0.0, -8.0)
                    .grip(5.0, -8.0, 4.0).blade(40.0, -6.0, 0.0).two(0.4).off(-6.0, -11.0, 3.0)
                    .right(3.2, 3.6, 378.0, 1.4);
            k.at(93.0).left(-3.0, 11.6, 354.0, 1.2).right(3.2, 4.4, 378.0, 0.0);
            k.at(96.0).pelvis(0.0, -1.6, 7.4).bend(0.0, 0.0).chest(0.0, 4.0, 0.0).head(0.0, -4.0)
                    .grip(0.0, -9.0, 6.0).blade(-4.0, -14.0, 0.0).two(1.0).off(-6.0, -12.5, 2.0)
                    .left(-3.0, 10.4, 354.0, 0.0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        /**
         * Clamps t into [6, 20]: t = 3 gives 6, t = 12 gives 12, and t = 40 gives 20.
         */
        @Override public double reach(double t) { return Math.max(6.0, Math.min(20.0, t)); }
        @Override public float holy(double t) {
            // The rising input goes from 0 to 1 over t = 0..8, and the falling input over t =
            // 84..94.
            return (float) (ProtoChoreo.smooth(t / 8.0) * (1.0 - ProtoChoreo.smooth((t - 84.0) / 10.0)));
        }
        @Override public float wings(double t) {
            // The subtracted product multiplies smooth((t - 12) / 6), whose input reaches 1 at t =
            // 18, by one minus smooth((t - 80) / 6), whose input reaches 1 at t = 86. The later
            // term therefore cancels the dip that the earlier one creates.
            return (float) (ProtoChoreo.smooth(t / 12.0) * (1.0 - ProtoChoreo.smooth((t - 12.0) / 6.0)
                    * (1.0 - ProtoChoreo.smooth((t - 80.0) / 6.0))));
        }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Step 25 falls between the keys at 24 and 26, and step 80 is the eased key at 80.
            if (step == 25) self.sound(UsurperSounds.SWING_HEAVY.get(), 1.8f, 0.9f);
            if (step == 80) self.sound(UsurperSounds.BITE.get(), 1.6f, 1.1f);
        }
    }

    /**
     * Script whose keys run to 80; it takes its carry and facing from UsurperChoreo's unfallen
     * helpers.
     */
    public static final class Unfallen implements UsurperScript {
        public static final Unfallen INSTANCE = new Unfallen();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 80;

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0.0);
            k.at(3.0).pelvis(0.0, -3.4, 0.0).turn(-5.0).bend(4.0, -4.0).chest(26.0, 6.0, -1.0).head(-18.0, -2.0)
                    .grip(5.0, -9.6, 2.0).blade(80.0, 2.0, 60.0).two(0.3).off(-5.5, -10.0, 5.5).left(-3.1, 5.0, -6.0, 1.8);
            k.at(7.0).pelvis(0.0, -7.0, 0.6).turn(-10.0).bend(14.0, -12.0).chest(50.0, 12.0, -4.0).head(-36.0, -6.0)
                    .grip(8.5, -14.0, -3.0).blade(140.0, -4.0, 90.0).two(0.0).off(-3.0, -15.5, 7.0)
                    .left(-3.2, 7.4, -6.0, 0.0).right(3.6, -6.6, 30.0, 0.0);
            k.at(9.0).pelvis(0.0, -7.2, 1.6).turn(-6.0).bend(18.0, -4.0).chest(20.0, 14.0, 0.0).head(-14.0, -16.0)
                    .grip(7.0, -15.0, 4.0).blade(66.0, -2.0, 90.0).off(-8.0, -11.0, 2.0);
            k.at(10.0).ease(1).pelvis(0.0, -7.4, 2.2).turn(-2.0).bend(22.0, 0.0).chest(-12.0, 14.0, 2.0)
                    .head(2.0, -22.0).grip(2.5, -15.6, 9.6).blade(0.0, -2.0, 90.0).off(-9.0, -10.0, -1.0);
            k.at(11.5).pelvis(0.0, -7.2, 2.4).bend(20.0, 6.0).chest(-34.0, 12.0, 4.0).grip(-2.5, -14.6, 8.6)
                    .blade(-62.0, 0.0, 90.0);
            k.at(14.0).ease(2).pelvis(0.0, -6.4, 2.4).turn(2.0).bend(14.0, 10.0).chest(-50.0, 8.0, 5.0)
                    .head(12.0, -8.0).grip(-5.0, -12.5, 6.0).blade(-125.0, 5.0, 90.0).off(-6.5, -13.0, 1.0);
            k.at(18.0).pelvis(0.0, -5.0, 1.4).turn(5.0).bend(8.0, 8.0).chest(-52.0, 6.0, 3.0).head(24.0, 1.0)
                    .grip(-5.0, -11.5, 4.5).blade(-160.0, 8.0, -60.0).off(-6.0, -13.0, 2.5).right(3.4, 1.0, 18.0, 2.4);
            k.at(21.0).pelvis(0.0, -5.6, 0.4).turn(7.0).bend(10.0, 10.0).chest(-54.0, 8.0, 2.0).head(30.0, 2.0)
                    .grip(-5.0, -11.6, 4.2).blade(-170.0, 10.0, -90.0).right(3.4, 5.0, 14.0, 0.0)
                    .left(-3.2, 1.0, -8.0, 2.0);
            k.at(24.0).pelvis(0.0, -6.4, 0.0).turn(8.0).bend(12.0, 12.0).chest(-56.0, 10.0, 2.0).head(32.0, 0.0)
                    .grip(-5.2, -12.0, 4.0).blade(-172.0, 8.0, -90.0).left(-3.2, -3.6, -10.0, 0.0);
            k.at(27.0).pelvis(0.0, -6.8, 0.8).turn(4.0).bend(14.0, 6.0).chest(-30.0, 12.0, 0.0).head(18.0, -8.0)
                    .grip(-3.5, -14.0, 7.0).blade(-80.0, -6.0, -90.0).off(-8.0, -11.0, 0.0);
            k.at(28.0).ease(1).pelvis(0.0, -7.2, 1.4).turn(2.0).bend(16.0, 0.0).chest(4.0, 14.0, -2.0)
                    .head(0.0, -18.0).grip(1.5, -15.0, 10.0).blade(2.0, -6.0, -90.0).off(-8.0, -9.0, -3.0);
            k.at(29.5).pelvis(0.0, -7.0, 1.6).bend(14.0, -4.0).chest(34.0, 10.0, -4.0).grip(6.5, -14.4, 7.0)
                    .blade(64.0, -8.0, -90.0);
            k.at(32.0).ease(2).pelvis(0.0, -6.4, 1.6).turn(0.0).bend(10.0, -8.0).chest(52.0, 8.0, -4.0)
                    .head(-10.0, -4.0).grip(8.6, -13.6, 2.0).blade(128.0, -7.0, -90.0).off(-8.0, -11.0, 2.0);
            k.at(37.0).pelvis(0.0, -7.6, 0.8).turn(-2.0).bend(16.0, -4.0).chest(28.0, 14.0, -2.0).head(-14.0, -12.0)
                    .grip(5.6, -14.0, 2.6).blade(70.0, -30.0, 0.0).two(0.5).off(-4.0, -13.0, 5.0);
            // Keys 43 and 45.5 nearly match, holding a low pose with two at 1.0.
            k.at(43.0).pelvis(0.0, -9.0, 0.0).turn(-3.0).bend(24.0, 0.0).chest(12.0, 22.0, 0.0).head(-6.0, -30.0)
                    .grip(3.4, -16.5, 5.0).blade(14.0, -52.0, 0.0).two(1.0);
            k.at(45.5).pelvis(0.0, -9.3, 0.0).bend(25.0, 0.0).chest(10.0, 23.0, 0.0).head(-4.0, -32.0)
                    .grip(3.2, -16.8, 5.2).blade(10.0, -56.0, 0.0);
            k.at(47.0).pelvis(0.0, -6.5, 1.0).turn(0.0).bend(12.0, 0.0).chest(4.0, 10.0, 0.0).head(0.0, -12.0)
                    .grip(1.8, -10.0, 8.0).blade(2.0, -8.0, 0.0);
            k.at(48.0).ease(1).pelvis(0.0, -3.0, 1.6).bend(0.0, 0.0).chest(0.0, -2.0, 0.0).head(0.0, -6.0)
                    .grip(1.0, -2.6, 7.6).blade(0.0, 44.0, 0.0);
            // The blade's second angle runs 44 at 48, 96 at 50 and 128 at 53, then drops to -85 at
            // 57 and stays near -88 through 72.5.
            k.at(50.0).pelvis(0.0, 1.5, 1.0).bend(-8.0, 0.0).chest(0.0, -12.0, 0.0).head(0.0, -8.0)
                    .grip(0.7, 5.0, 2.0).blade(0.0, 96.0, 0.0).right(3.3, 4.4, 14.0, 2.5).left(-3.1, -3.0, -10.0, 3.5);
            k.at(53.0).ease(2).pelvis(0.0, 3.0, 0.8).bend(-14.0, 0.0).chest(0.0, -18.0, 0.0).head(0.0, -10.0)
                    .grip(0.5, 7.5, -2.0).blade(0.0, 128.0, 0.0).right(3.2, 3.6, 14.0, 4.5).left(-3.0, -2.4, -10.0, 6.0);
            k.at(57.0).pelvis(0.0, 0.0, 1.0).bend(0.0, 0.0).chest(0.0, -4.0, 0.0).head(0.0, -4.0).grip(0.0, 2.0, 3.6)
                    .blade(0.0, -85.0, 0.0).right(3.3, 4.0, 14.0, 1.5).left(-3.2, 0.0, -8.0, 1.5);
            k.at(60.5).ease(1).pelvis(0.0, -5.0, 3.0).bend(8.0, 0.0).chest(-1.0, 12.0, 0.0).head(0.0, 4.0)
                    .grip(0.2, -5.0, 7.5).blade(0.0, -87.0, 0.0).right(3.3, 5.0, 14.0, 0.0).left(-3.3, 2.6, -6.0, 0.6);
            k.at(62.0).ease(1).pelvis(0.0, -9.0, 4.4).bend(16.0, 0.0).chest(-2.0, 20.0, 0.0).head(0.0, 12.0)
                    .grip(0.0, -12.4, 8.0).blade(0.0, -88.0, 0.0).left(-3.3, 3.0, -6.0, 0.0);
            k.at(64.5).pelvis(0.0, -9.2, 4.5).bend(17.0, 0.0).chest(-2.0, 21.0, 0.0).grip(0.0, -12.5, 8.1)
                    .blade(0.0, -88.0, 0.0);
            k.at(69.0).ease(2).pelvis(0.0, -2.4, 4.4).bend(0.0, 0.0).chest(0.0, 2.0, 0.0).head(0.0, -6.0)
                    .grip(2.5, -10.0, 7.0).blade(0.0, -88.0, 0.0).two(0.0).off(-6.5, -11.5, 0.5);
            k.at(72.5).pelvis(0.0, -2.2, 4.4).chest(0.0, 1.0, 0.0).head(0.0, -8.0).grip(2.5, -9.9, 7.0)
                    .blade(0.0, -88.0, 0.0).off(-6.6, -11.4, 0.4);
            k.at(76.5).ease(2).pelvis(0.0, -2.4, 4.2).chest(6.0, 2.0, 0.0).head(0.0, -6.0).grip(4.0, -5.0, 6.5)
                    .blade(6.0, -50.0, 0.0).right(3.3, 3.0, 16.0, 1.6);
            k.at(78.5).left(-3.1, 5.5, -6.0, 1.2);
            k.at(80.0).pelvis(0.0, -1.6, 4.0).chest(0.0, 4.0, 0.0).head(0.0, -4.0).grip(0.0, -9.0, 6.0)
                    .blade(-4.0, -14.0, 0.0).two(1.0).off(-6.0, -12.5, 2.0).right(3.2, 1.0, 18.0, 0.0)
                    .left(-3.0, 7.0, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        /**
         * Clamps t into [4, 14]: t = 2 gives 4 and t = 20 gives 14.
         */
        @Override public double reach(double t) { return Math.max(4.0, Math.min(14.0, t)); }
        @Override public net.minecraft.world.phys.Vec3 carry(UsurperChoreo.Cast cast, double t) {
            // The result depends only on cast and t: the unfallenRoot position and cast.origin()
            // go through m_82546_.
            return UsurperChoreo.unfallenRoot(cast, t).m_82546_(cast.origin());
        }
        /** Within the two ticks after each blink, eases from the yaw at the blink to the yaw two ticks later. */
        @Override public float facing(UsurperChoreo.Cast cast, double t) {
            // Blink times are checked in BLINK_AT's order, and the first whose window holds t
            // decides the yaw.
            for (int g : UsurperChoreo.BLINK_AT) {
                // Fraction of the two-step window after blink g: with g = 20 and t = 21, p = 0.5.
                double p = (t - g) / 2.0;
                // Both bounds are exclusive, so t exactly at g or at g + 2 falls through to the
                // plain yaw below.
                if (!(p <= 0) && !(p >= 1)) {
                    // The yaw at the blink itself is where the blend starts.
                    float yaw = UsurperChoreo.unfallenYaw(cast, g);
                    // The yaw difference goes through Mth.m_14177_ before being scaled by
                    // smooth(p) and added to the starting yaw.
                    return yaw + Mth.m_14177_(
                            UsurperChoreo.unfallenYaw(cast, g + 2) - yaw) * (float) ProtoChoreo.smooth(p);
                }
            }
            // Used when t lies outside every blink window.
            return UsurperChoreo.unfallenYaw(cast, t);
        }
        @Override public float holy(double t) {
            // The rising input goes from 0 to 1 over t = 0..8, and the falling input over t =
            // 68..78.
            return (float) (ProtoChoreo.smooth(t / 8.0) * (1.0 - ProtoChoreo.smooth((t - 68.0) / 10.0)));
        }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Steps 9 and 27 match keys where the blade's first angle passes 66 and -80 on its two
            // sweeps.
            if (step == 9 || step == 27) {
                self.sound(UsurperSounds.SWING_HEAVY.get(), 1.5f, 1.05f);
            }
            if (step == 47) {
                self.sound(UsurperSounds.SWING_HEAVY.get(), 1.8f, 0.85f);
            }
            // Step 62 is the eased low key where pelvis y reaches -9.0.
            if (step == 62) self.sound(UsurperSounds.BITE.get(), 2.0f, 0.75f);
        }
    }

    /**
     * Script whose keys run to 60, with the dive shared with Sunfall3; it has no tick of its own
     * and carries through sunCarry.
     */
    public static final class FallingSun implements UsurperScript {
        public static final FallingSun INSTANCE = new FallingSun();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 60;

        private static final double[][] KEYS = keys();

        /**
         * Writes a full pose onto the given key and returns the same builder, so it can follow
         * k.at(...).ease(...). Its right and left values equal those at 44.0.
         */
        private static UsurperBody.Keys set(UsurperBody.Keys k) {
            return k.pelvis(0, -6, 0).turn(0).chest(0, 20, 0).head(0, -4)
                    .grip(1.0, -11.2, 7.0).blade(4, -15, 0).two(1.0)
                    .right(3.4, -6, 24, 0).left(-3.3, 8.0, -6, 0);
        }

        /** Keys 0 to 47.5, shared with {@link Sunfall3}. */
        static void dive(UsurperBody.Keys k) {
            // Opens at 0 but never calls build(); the caller adds later keys and builds.
            k.at(0.0);
            k.at(4.0).pelvis(0, -3.0, 0).chest(0, 10, 0).head(0, -2).grip(0.5, -10.0, 6.6)
                    .blade(0, -16, 0).right(3.4, -5.0, 22, 1.6);
            k.at(7.0).pelvis(0, -4.8, 0).chest(0, 16, 0).grip(0.8, -11.0, 6.8)
                    .blade(2, -16, 0).right(3.4, -6.0, 24, 0).left(-3.2, 6.0, -6, 1.8);
            set(k.at(10.0));
            k.at(10.6).pelvis(0, -3.4, 0).chest(0, 12, 0).head(0, -8).grip(1.0, -9.5, 7.4)
                    .blade(4, -6, 0).right(3.3, -5.4, 22, 1.0).left(-3.2, 7.0, -6, 1.0);
            // From 13 to 36 the blade's first angle jumps from 0 to 180 at 17 and stays between
            // 180 and 186. Over the same span right's last value rises from 1.6 to 4.6 and left's
            // from 2.4 to 9.0.
            k.at(13.0).pelvis(0, 0, 0).chest(0, 0, 0).head(0, -10).grip(0.8, -4.0, 7.0)
                    .blade(0, 30, 0).right(2.8, -4.0, 16, 1.6).left(-2.8, 3.0, -6, 2.4);
            k.at(17.0).pelvis(0, 0.4, 0).chest(0, -10, 0).head(0, 6).grip(0.6, 4.6, 1.4)
                    .blade(180, 84, 0).right(2.5, -5.0, 12, 3.0).left(-2.4, 3.4, -6, 6.0);
            k.at(20.0).ease(2).pelvis(0, 0.5, 0).chest(0, -10, 0).head(0, 12).grip(0.6, 6.0, -0.6)
                    .blade(180, 72, 0).right(2.4, -6.0, 10, 3.6).left(-2.3, 3.6, -6, 7.5);
            k.at(24.0).pelvis(0, 0.6, 0).chest(-4, -15, 0).head(4, 18).grip(0.7, 6.2, -1.4)
                    .blade(182, 60, 0).right(2.4, -6.5, 10, 3.9).left(-2.3, 3.7, -6, 7.9);
            k.at(30.0).pelvis(0, 0.8, 0).chest(-7, -21, 0).head(7, 24).grip(0.9, 6.4, -2.4)
                    .blade(185, 45, 0).right(2.4, -7.1, 10, 4.3).left(-2.3, 3.5, -6, 8.5);
            k.at(36.0).pelvis(0, 0.7, 0).chest(-8, -26, 0).head(8, 28).grip(1.0, 6.2, -3.0)
                    .blade(186, 32, 0).right(2.4, -7.6, 10, 4.6).left(-2.3, 3.2, -6, 9.0);
            // The blade returns to first angle 0, and its second angle drops 58, -22, -56, -66
            // over keys 40 to 44.
            k.at(40.0).pelvis(0, 0.2, 0).chest(0, 4, 0).head(0, 16).grip(0.5, 3.4, 4.6)
                    .blade(0, 58, 0).right(2.5, -5.5, 12, 4.4).left(-2.4, 2.4, -6, 5.6);
            k.at(42.4).pelvis(0, -1.0, 0).chest(0, 18, 0).head(0, 10).grip(0.2, -3.6, 8.0)
                    .blade(0, -22, 0).right(2.9, -6.0, 18, 3.0).left(-2.9, 5.6, -6, 3.0);
            // Keys 43.7 and 44.0 are only 0.3 apart, so pelvis y falls from -4.4 to -7.6 within
            // that gap.
            k.at(43.7).pelvis(0, -4.4, 0).chest(-1, 27, 0).head(0, 8).grip(0.1, -9.4, 8.2)
                    .blade(0, -56, 0).right(3.3, -6.0, 24, 0.9).left(-3.3, 7.6, -6, 0.9);
            k.at(44.0).ease(1).pelvis(0, -7.6, 0).chest(-2, 33, 0).head(0, 6).grip(0.0, -12.0, 8.4)
                    .blade(0, -66, 0).right(3.4, -6.0, 24, 0).left(-3.3, 8.0, -6, 0);
            // Last dive key; both callers continue from 50.
            k.at(47.5).pelvis(0, -7.2, 0).chest(-2, 31, 0).head(0, 2).grip(0.0, -11.9, 8.3).blade(0, -65, 0);
        }

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            // Must run first so the keys below follow 47.5 in time.
            dive(k);
            set(k.at(50.0).ease(2));
            // Eases back towards the common closing pose over 54, 57 and 60.
            k.at(54.0).pelvis(0, -3.6, 0).chest(0, 10, 0).head(0, -4).grip(0.4, -9.8, 6.4)
                    .blade(-2, -22, 0).left(-3.1, 5.0, -6, 1.6);
            k.at(57.0).left(-3.0, 3.0, -6, 0).right(3.3, -4.4, 20, 1.2);
            k.at(60.0).pelvis(0, -1.6, 0).chest(0, 4, 0).grip(0, -9.0, 6.0)
                    .blade(-4, -14, 0).right(3.2, -3.0, 18, 0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        /**
         * Clamps t into [4, 14], the same range Unfallen uses.
         */
        @Override public double reach(double t) { return Math.max(4.0, Math.min(14.0, t)); }
        @Override public net.minecraft.world.phys.Vec3 carry(UsurperChoreo.Cast cast, double t) {
            // Delegates with the same cast and t.
            return UsurperChoreo.sunCarry(cast, t);
        }
        @Override public float charge(double t) {
            // The rising input goes from 0 to 1 over t = 0..24, and the falling input over t =
            // 44..50. At t = 12 the inputs are 0.5 and about -5.33.
            return (float) (ProtoChoreo.smooth(t / 24.0) * (1.0 - ProtoChoreo.smooth((t - 44.0) / 6.0)));
        }
        @Override public float holy(double t) {
            // The rising input goes from 0 to 1 over t = 0..8, and the falling input over t =
            // 50..59.
            return (float) (ProtoChoreo.smooth(t / 8.0) * (1.0 - ProtoChoreo.smooth((t - 50.0) / 9.0)));
        }
    }

    /**
     * Script whose keys run to 150, with a long drifting middle section, and overrides for height
     * and wings.
     */
    public static final class EndlessDay implements UsurperScript {
        public static final EndlessDay INSTANCE = new EndlessDay();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 150;

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0.0);
            k.at(6).pelvis(0, -2.6, 0).chest(0, 12, 0).head(0, 14).grip(3.5, -11.0, 4.0).blade(20, -50, 0).two(0.3)
                    .off(-5.0, -12.0, 3.0);
            k.at(8.4).pelvis(0, -1.6, 0).chest(0, 9, 0).head(0, 10).right(3.1, -2.8, 17, 1.0).left(-3.0, 3.0, -6, 0.9);
            k.at(12).pelvis(0, -0.6, 0).chest(0, 2, 0).head(0, 2).grip(6.5, -8.0, 3.0).blade(50, -24, 0).two(0.0)
                    .off(-7.0, -9.5, 2.5).right(3.0, -2.5, 16, 2.0).left(-3.0, 2.6, -6, 1.6);
            // Grip and off hold mirrored x values (10.5 and -10.5 here, 12.2 and -12.2 at 30), and
            // the loop below keeps them mirrored.
            k.at(20).ease(2).pelvis(0, 0.0, 0).chest(0, -10, 0).head(0, -14).grip(10.5, -2.5, 0.5).blade(82, 10, 0)
                    .off(-10.5, -3.0, 0.5).right(2.4, -1.6, 12, 4.2).left(-2.3, 1.2, -6, 2.6);
            k.at(30).ease(2).pelvis(0, 0.0, 0).chest(0, -15, 0).head(0, -22).grip(12.2, 2.0, -1.0).blade(90, 26, 0)
                    .off(-12.2, 1.6, -1.0).right(2.2, -2.4, 10, 5.0).left(-2.1, 0.6, -6, 2.8);
            // Seven keys drifting slowly onward, with a wobble that alternates sign each key.
            for (int i = 0; i <= 6; i++) {
                // t = 38 + 8i gives 38, 46, up to 86.
                double t = 38 + 8 * i;
                // p rises linearly from 0 to 1, and wob is +1 for even i and -1 for odd i, so the
                // last key (i = 6) has wob +1.
                double p = i / 6.0, wob = (i % 2 == 0 ? 1.0 : -1.0);
                // At p = 0 with the wob terms removed, every value equals the key at 30. For i = 3
                // (t = 62, p = 0.5, wob = -1): chest y -19, head y -27, grip (11.6, 2.9, -1.3) and
                // blade second angle 32.
                k.at(t).pelvis(0, 0.3 * wob, 0).chest(0, -15 - 5 * p + 1.5 * wob, 0)
                        .head(0, -22 - 6 * p + 2.0 * wob).grip(12.2 - 1.2 * p, 2.0 + 2.6 * p + 0.4 * wob, -1.0 - 0.6 * p)
                        .blade(90, 26 + 16 * p + 2.0 * wob, 0).off(-12.2 + 1.2 * p, 1.6 + 2.6 * p + 0.4 * wob, -1.0 - 0.6 * p)
                        .right(2.2, -2.4 - 0.6 * p, 10, 5.0 + 0.5 * wob).left(-2.1, 0.6, -6, 2.8 - 0.4 * wob);
            }
            // Five steps after the loop's last key, grip moves to (0.6, 6.2), blade to (180, 62)
            // and two to 1.0.
            k.at(91.0).pelvis(0, 0.4, 0).chest(0, -18, 0).head(0, -20).grip(0.6, 6.2, -1.6)
                    .blade(180, 62, 0).two(1.0).right(2.4, 1.5, 10, 7.5).left(-2.3, 2.5, -6, 6.0);
            k.at(95.0).pelvis(0, 0.5, 0).chest(0, -20, 0).head(0, -16).grip(0.6, 6.4, -2.0)
                    .blade(180, 56, 0).right(2.4, 2.0, 10, 8.0).left(-2.3, 3.0, -6, 6.5);
            // Over 98 and 100 the blade's second angle drops from 56 to -30 to -84; tick's sound
            // at 97 comes just before.
            k.at(98.0).ease(1).pelvis(0, 0, 0).chest(0, 6, 0).head(0, 4).grip(0.3, -2.0, 6.5)
                    .blade(0, -30, 0).right(2.4, -1.0, 10, 6.0).left(-2.3, 1.0, -6, 5.0);
            k.at(100).ease(1).pelvis(0, -0.4, 0).chest(0, 30, 0).head(0, 14).grip(0, -9.4, 6.6)
                    .blade(0, -84, 0).right(2.4, -6.0, 10, 4.5).left(-2.3, -3.5, -6, 3.2);
            // Keys 104 and 116 are close, so the pose is nearly held for twelve steps.
            k.at(104).pelvis(0, -0.5, 0).chest(0, 33, 0).head(0, 16).grip(0, -9.8, 6.8)
                    .blade(0, -85, 0).right(2.4, -6.6, 10, 4.2).left(-2.3, -4.0, -6, 3.0);
            k.at(116).pelvis(0, -0.3, 0).chest(0, 28, 0).head(0, 10).grip(0, -9.4, 6.6)
                    .blade(0, -84, 0).right(2.4, -5.6, 10, 3.8).left(-2.3, -3.0, -6, 2.8);
            k.at(124).pelvis(0, 0, 0).chest(4, 8, 0).head(0, 12).grip(4.5, -9.0, 4.0).blade(34, -40, 0).two(0.3)
                    .off(-6.0, -10.0, 3.0).right(2.8, -2.0, 14, 2.4).left(-2.6, 2.6, -6, 1.0);
            k.at(131).pelvis(0, -1.2, 0).chest(2, 6, 0).head(0, 6).grip(4.0, -9.6, 4.6).blade(26, -34, 0).two(0.6)
                    .off(-5.5, -11.0, 3.5).right(3.1, -2.8, 18, 1.4).left(-3.0, 3.0, -6, 0.9);
            // Sets only the left and right channels.
            k.at(132.4).left(-3.0, 3.0, -6, 0).right(3.15, -2.9, 18, 0.9);
            k.at(134).ease(1).pelvis(0, -4.2, 0.4).chest(0, 14, 0).head(0, 8).grip(2.5, -10.6, 5.4).blade(12, -26, 0)
                    .two(1.0).off(-6.0, -12.5, 2.0).right(3.2, -3.0, 18, 0);
            k.at(140).ease(2).pelvis(0, -2.6, 0.2).chest(0, 8, 0).head(0, 0).grip(1.0, -9.6, 5.8).blade(0, -18, 0);
            k.at(150).pelvis(0, -1.6, 0).chest(0, 4, 0).head(0, -4).grip(0, -9.0, 6.0).blade(-4, -14, 0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        /**
         * Delegates with the same t.
         */
        @Override public double height(double t) { return UsurperChoreo.endlessHeight(t); }
        @Override public float holy(double t) {
            // The rising input goes from 0 to 1 over t = 80..92, and the falling input over t =
            // 118..130.
            return (float) (ProtoChoreo.smooth((t - 80.0) / 12.0) * (1.0 - ProtoChoreo.smooth((t - 118.0) / 12.0)));
        }
        @Override public float wings(double t) {
            // The rising input goes from 0 to 1 over t = 0..20, and the falling input over t =
            // 134..148.
            return (float) (ProtoChoreo.smooth(t / 20.0) * (1.0 - ProtoChoreo.smooth((t - 134.0) / 14.0)));
        }
        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Sound just before the blade drops at 98.
            if (step == 97) self.sound(UsurperSounds.SWING_HEAVY.get(), 2.2f, 0.7f);
        }
    }

    /**
     * Script whose keys run to 130: it reuses the dive, then a full roll and a full pitch built
     * with turned, and takes its carry, facing and charge through the triple helpers.
     */
    public static final class Sunfall3 implements UsurperScript {
        public static final Sunfall3 INSTANCE = new Sunfall3();
        /**
         * Equals the time of the last key in keys().
         */
        public static final int LENGTH = 130;

        private static final double[][] KEYS = keys();

        /** Rotates the point (x, y, z) by the matrix about the pivot (0, -12, 0). */
        private static Vector3f about(Matrix3f rotation, double x, double y, double z) {
            // Each call creates a new pivot and a new point. JOML's sub, transform and add write
            // into the point vector, and the pivot is only read.
            Vector3f pivot = new Vector3f(0.0f, -12.0f, 0.0f);
            // With a 90-degree roll, grip (14, -1.5, 0.5) minus the pivot becomes (14, 10.5, 0.5),
            // rotates about Z to (-10.5, 14, 0.5), and adding the pivot back gives (-10.5, 2,
            // 0.5).
            return rotation.transform(new Vector3f((float) x, (float) y, (float) z).sub(pivot)).add(pivot);
        }

        /** Keys a pose whose grip, off hand and both hands are rotated along with the bend angles. */
        private static UsurperBody.Keys turned(UsurperBody.Keys k, double roll, double pitch, double[] grip,
                double bladeX, double bladeY, double[] off, double[] right, double[] left) {
            // The matrix is the X rotation times the Z rotation, so transform applies the roll
            // about Z first and the pitch about X second.
            Matrix3f rotation = new Matrix3f().rotateX((float) Math.toRadians(pitch))
                    .rotateZ((float) Math.toRadians(roll));
            // All four points use one matrix. The input arrays are only read, since about copies
            // their components into new vectors.
            Vector3f g = about(rotation, grip[0], grip[1], grip[2]);
            Vector3f o = about(rotation, off[0], off[1], off[2]);
            Vector3f r = about(rotation, right[0], right[1], right[2]);
            Vector3f l = about(rotation, left[0], left[1], left[2]);
            // Pelvis and turn are zeroed. Right and left take the rotated x, then the rotated z as
            // their second argument, a fixed 10 or -6, and the rotated y plus 27.999998. With no
            // rotation, right {2.2, -25, -1} becomes right(2.2, -1, 10, ≈3.0).
            return k.pelvis(0, 0, 0).turn(0).bend(pitch, roll).grip(g.x, g.y, g.z)
                    .blade(bladeX, bladeY, 0).off(o.x, o.y, o.z)
                    .right(r.x, r.z, 10, r.y + 27.999998f)
                    .left(l.x, l.z, -6, l.y + 27.999998f);
        }

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            // Writes keys 0 to 47.5 identical to FallingSun's, so changes to dive affect both
            // scripts.
            FallingSun.dive(k);
            // From 50 on the timeline departs from FallingSun's, with two set to 0.
            k.at(50.0).ease(2).pelvis(0, -6.0, 0).chest(18, 16, 0).head(-8, -6).grip(7.5, -11.5, 3.0)
                    .blade(90, -6, 0).two(0.0).off(-6.0, -10.0, 5.0);
            k.at(50.5).pelvis(0, -4.4, 0).right(3.3, -5.4, 22, 1.0).left(-3.2, 7.0, -6, 1.0);
            // Rest positions that turned rotates. They are shared by the two static keys and all
            // eight roll keys.
            double[] grip = {14.0, -1.5, 0.5};
            double[] off = {-13.5, -1.0, 0.5};
            double[] right = {2.2, -25.0, -1.0};
            double[] left = {-2.2, -24.0, 1.5};
            // Keys 53.5 and 55 use no rotation and hold the rest positions before the roll.
            turned(k.at(53.5), 0, 0, grip, 90, 8, off, right, left).chest(0, -4, 0).head(0, 10);
            turned(k.at(55.0), 0, 0, grip, 90, 8, off, right, left).chest(0, -5, 0).head(0, 12);
            // One full roll in eighths.
            for (int i = 1; i <= 8; i++) {
                // Keys at 57 to 71 every two steps, with roll 45 to 360. The blade's second value
                // 8 + 45i rises from 53 to 368, so it turns with the roll; at i = 2 (roll 90) grip
                // lands at (-10.5, 2, 0.5).
                turned(k.at(55 + 2 * i), 45 * i, 0, grip, 90, 8 + 45 * i, off, right, left).chest(0, -5, 0)
                        .head(0, 12);
            }
            // Bend keeps roll at 360, and the blade's second value 432 continues upward from the
            // loop's 368 instead of wrapping.
            k.at(74.0).pelvis(0, 0, 0).bend(4, 360).chest(6, 4, 0).head(0, 14).grip(10.0, 5.5, 0.5)
                    .blade(90, 432, 0).off(-11.5, -4.0, 1.0).right(2.6, 3.0, 10, 5.0).left(-2.4, -3.4, -20, 4.0);
            k.at(77.7).pelvis(0, -4.0, 0).bend(0, 360).chest(-14, 24, 0).head(6, 6).grip(4.0, -8.0, 8.0)
                    .blade(0, 318, 0).off(-9.0, -8.0, -3.0).right(3.4, 7.6, 10, 0.9).left(-3.3, -6.0, -24, 0.9);
            // Keys 77.7 and 78.0 are 0.3 apart, so pelvis y drops from -4.0 to -7.6 within that
            // gap.
            k.at(78.0).ease(1).pelvis(0, -7.6, 0).chest(-20, 32, 0).head(8, 4).grip(2.0, -12.5, 8.2)
                    .blade(-12, 302, 0).off(-9.5, -9.0, -4.0).right(3.4, 8.0, 10, 0).left(-3.3, -6.0, -24, 0);
            k.at(81.0).pelvis(0, -7.2, 0).chest(-18, 30, 0).head(6, 0).grip(2.0, -12.4, 8.1)
                    .blade(-12, 303, 0).off(-9.0, -9.5, -3.0);
            k.at(84.0).ease(2).pelvis(0, -6.0, 0).chest(0, 22, 0).head(0, -6).grip(1.0, -11.0, 6.6)
                    .blade(0, 340, 0).two(1.0);
            k.at(84.5).pelvis(0, -4.4, 0).right(3.3, 7.0, 10, 1.0).left(-3.2, -5.4, -22, 1.0);
            double[] grip2 = {0.6, 5.0, -1.0};
            double[] off2 = {-6.0, -8.0, 4.0};
            double[] right2 = {2.4, -20.0, 2.5};
            double[] left2 = {-2.4, -19.0, 3.5};
            // Roll is held at 360 and pitch starts at 0, with the blade's second value at 480
            // before the pitch loop counts it down.
            turned(k.at(87.5), 360, 0, grip2, 0, 480, off2, right2, left2).chest(0, 10, 0).head(0, 20);
            // One full pitch in eighths.
            for (int i = 1; i <= 8; i++) {
                // Keys at 90 to 104 every two steps, with pitch 45 to 360 while roll stays 360.
                // The blade's second value 480 - 45i falls from 435 to 120.
                turned(k.at(88 + 2 * i), 360, 45 * i, grip2, 0, 480 - 45 * i, off2, right2, left2).chest(0, 10, 0)
                        .head(0, 20);
            }
            // Bend (360, 360) keeps both angles at a full turn after the loops rather than
            // resetting to 0.
            k.at(106.5).pelvis(0, 0, 0).bend(360, 360).chest(0, 0, 0).head(0, 16).grip(0.5, 5.0, 2.0)
                    .blade(0, 92, 0).right(2.8, -2.0, 16, 5.0).left(-2.7, 3.0, -6, 6.0);
            k.at(109.5).pelvis(0, -0.6, 0).chest(0, 14, 0).head(0, 12).grip(0.3, 0.5, 6.6)
                    .blade(0, 14, 0).right(3.2, -4.6, 22, 3.6).left(-3.1, 5.6, -6, 3.6);
            // Keys 111.7 and 112.0 repeat the dive's quick drop, with pelvis y going from -4.4 to
            // -7.8.
            k.at(111.7).pelvis(0, -4.4, 0).chest(-1, 26, 0).head(0, 8).grip(0.1, -7.4, 8.1)
                    .blade(0, -50, 0).right(3.4, -6.0, 24, 0.9).left(-3.3, 7.6, -6, 0.9);
            k.at(112.0).ease(1).pelvis(0, -7.8, 0).chest(-2, 33, 0).head(0, 6).grip(0.0, -10.6, 8.3)
                    .blade(0, -63, 0).right(3.4, -6.0, 24, 0).left(-3.3, 8.0, -6, 0);
            k.at(116.5).pelvis(0, -7.3, 0).chest(-2, 30, 0).head(0, -4).grip(0.0, -10.5, 8.2)
                    .blade(0, -62, 0);
            k.at(121.0).ease(2).pelvis(0, -4.2, 0).chest(0, 13, 0).head(0, -5).grip(0.5, -10.0, 6.6)
                    .blade(-2, -24, 0).left(-3.1, 5.0, -6, 1.6);
            k.at(125.0).left(-3.0, 3.0, -6, 0).right(3.3, -4.4, 20, 1.2);
            k.at(130.0).pelvis(0, -1.6, 0).chest(0, 4, 0).grip(0, -9.0, 6.0)
                    .blade(-4, -14, 0).right(3.2, -3.0, 18, 0);
            return k.build();
        }

        @Override public double[][] poses() { return new double[0][]; }
        @Override public double[][] body() { return KEYS; }
        @Override public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            // Delegates with the same cast and t.
            return UsurperChoreo.tripleCarry(cast, t);
        }
        @Override public float facing(UsurperChoreo.Cast cast, double t) {
            // Delegates with the same cast and t.
            return UsurperChoreo.tripleYaw(cast, t);
        }
        @Override public float charge(double t) {
            // tripleLocal maps t to a local time fed to FallingSun's charge, so the envelope keeps
            // that method's shape: a rise over local 0..24 and a fall over 44..50.
            return FallingSun.INSTANCE.charge(UsurperChoreo.tripleLocal(t));
        }
        @Override public float holy(double t) {
            // The rising input goes from 0 to 1 over t = 0..8, and the falling input over t =
            // 118..128.
            return (float) (ProtoChoreo.smooth(t / 8.0) * (1.0 - ProtoChoreo.smooth((t - 118.0) / 10.0)));
        }

        @Override
        public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Steps 57 and 90 are the times of the first roll key and the first pitch key; the
            // pitch is 1.1 for the first and 0.95 for the second.
            if (step == 57 || step == 90) {
                self.sound(UsurperSounds.SWING_HEAVY.get(), 1.8f, step == 57 ? 1.1f : 0.95f);
            }
            // Steps 65 and 98 are eight steps later, the keys where the roll and then the pitch
            // reach 225.
            if (step == 65 || step == 98) {
                self.sound(SoundEvents.f_12317_, 1.6f, 0.6f);
            }
        }
    }
}

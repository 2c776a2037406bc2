/*
 * Four attack scripts, March, Rout, Pierce and Verdict, each implement UsurperScript and each has
 * one shared INSTANCE. Each script supplies two static tables built once: POSES rows made through
 * key(), and body keys made by a UsurperBody.Keys chain. It also supplies root motion worked out
 * from the cast's origin, anchor and yaw, and a tick() that plays sounds and lands hits when the
 * step number matches exactly. March and Verdict keep per-boss hit sets keyed by the boss's UUID.
 * Each set is opened on the strike step, filled during the sweep and removed once the step reaches
 * the cast length.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.ProtoSuite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted attack arts of the Usurper: poses, body keys, root motion and the hits each one lands.
 */
public final class ArtsOfTheMan {
    /**
     * Private, so no instance of the outer class can be made outside it; the nested scripts and
     * the static helpers are reached through the class name.
     */
    private ArtsOfTheMan() {
    }

    /**
     * Shorthand that passes its thirteen arguments unchanged to UsurperChoreo.key, so each POSES
     * row below reads as one call with the tick first and the ease mode last.
     */
    private static double[] key(double t, double bodyX, double yOff, double lift, double waist,
                                double torso, double neck, double shoulder, double upper, double lower,
                                double hand, double foot, int ease) {
        return UsurperChoreo.key(t, bodyX, yOff, lift, waist, torso, neck, shoulder, upper, lower, hand, foot, ease);
    }

    /**
     * Direction built from the cast's yaw alone; every root-motion method here steps along it, so
     * the anchor's distance sets how far the boss moves but not which way.
     */
    private static Vec3 ahead(UsurperChoreo.Cast cast) {
        return UsurperChoreo.forward(cast.yaw());
    }

    /**
     * Envelope used by the scripts' holy(). The first factor rises from t = in with the tick
     * difference scaled over six ticks, and the second falls from t = out scaled over eight. For
     * March, in = 0 and out = 54, so the fall starts twelve ticks before its LENGTH of 66.
     */
    private static float holyAcross(double t, double in, double out) {
        return (float) (ProtoChoreo.smooth((t - in) / 6.0) * (1.0 - ProtoChoreo.smooth((t - out) / 8.0)));
    }

    /**
     * Two cuts, then a thrust that sends a straight wave forward along the ground.
     */
    public static final class March implements UsurperScript {
        /**
         * Only this one instance is created here, so state that differs per boss is kept in the
         * waved map keyed by boss UUID rather than in plain fields.
         */
        public static final March INSTANCE = new March();

        /**
         * Tick numbers of the two cuts and the thrust; POSES, KEYS, ROOT and tick() all key off
         * them, so moving one shifts the part of the timeline built around it, and the final rows
         * of each table sit at LENGTH.
         */
        public static final int CUT1 = 12;
        public static final int CUT2 = 28;
        public static final int THRUST = 44;
        public static final int LENGTH = 66;

        /** Length and half width of the thrust wave. */
        public static final double WAVE = 9.0;
        public static final double WAVE_HALF = 0.9;

        /**
         * Rows run in rising tick order from the rest pose to LENGTH; each strike tick has an ease
         * 1 row, and the row four or six ticks after it uses ease 2.
         */
        private static final double[][] POSES = {
            UsurperChoreo.rest(),
            key(6, 7, 7, 3, 60, 70, 20, -30, -6, 8, 10, -10, 1),
            key(CUT1, -2, -2, 9, -40, -30, 20, 30, 26, 34, 14, 8, 1),
            key(CUT1 + 4, -5, -4, 5, -90, -45, 20, 48, 24, 30, 14, 8, 2),
            key(CUT2 - 6, -6, -5, 4, -100, -40, -30, 52, 18, 18, 12, 6, 0),
            key(CUT2, 2, 2, 9, 30, 28, -40, -10, 10, 34, 14, -2, 1),
            key(CUT2 + 4, 7, 8, 3, 80, 70, -40, -38, -12, 22, 12, -12, 2),
            key(THRUST - 6, 4, 0, -4, 0, 2, 0, -40, 10, 6, 10, 0, 1),
            key(THRUST, 1, 0, 13, 0, 0, 0, 14, 36, 46, 15, 6, 1),
            key(THRUST + 6, 1, -0.5, 12.5, 0, -2, 0, 12, 34, 46, 15, 6, 2),
            key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
        };

        // tick, share of the approach distance, sideways offset, ease
        private static final double[][] ROOT = {
            {0, 0, 0, 0},
            {CUT1 - 6, 0.0, 0.0, 0},
            {CUT1, 0.30, -0.1, 1},
            {CUT1 + 4, 0.32, 0.00, 2},
            {CUT2 - 6, 0.34, 0.0, 0},
            {CUT2, 0.62, 0.10, 1},
            {CUT2 + 4, 0.64, 0.0, 2},
            {THRUST - 6, 0.64, 0.0, 0},
            {THRUST, 1.00, 0.0, 1},
            {LENGTH, 1.00, 0.0, 0}
        };

        @Override public double[][] poses() {
            return POSES;
        }

        /**
         * Built once at class initialisation from keys(), which takes no cast data, so the same
         * table serves every cast.
         */
        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            // The builder starts from the guard stance; each at(t) opens a key at tick t, the
            // chained calls set the parts they name, and build() returns the table. The ticks here
            // are added in rising order, ending at LENGTH.
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0);
            k.at(3).left(-3.1, 4.0, -6.0, 1.6);
            k.at(6).pelvis(0, -3.0, 0).bend(-4, -6).chest(40, -4, -4).head(-28, 0)
                    .grip(8.5, 1.0, -2.0).blade(110, 50, 60).two(0.0)
                    .off(-5.0, -9.0, 6.0).left(-3.2, 5.0, -6.0, 0.0);
            k.at(9).pelvis(0, -4.5, 0).bend(8, -2).chest(20, 8, -2).head(-14, -8)
                    .grip(8.0, -4.0, 3.0).blade(70, 24, 70).right(3.5, 4.0, 10.0, 2.6);
            // ease(1) on the cut itself matches the ease 1 POSES row at CUT1, and the key four
            // ticks later uses ease(2) in the same way as its POSES row.
            k.at(CUT1).ease(1).pelvis(0, -7.0, 0).bend(18, 4).chest(-22, 16, 3).head(8, -16)
                    .grip(1.0, -14.5, 10.0).blade(-20, -14, 80).off(-9.0, -9.0, -2.0)
                    .right(3.6, 8.0, 10.0, 0.0).left(-3.4, -5.0, -20.0, 0.6);
            k.at(CUT1 + 4).ease(2).pelvis(0, -6.4, 0).bend(14, 10).chest(-50, 10, 5).head(22, -6)
                    .grip(-5.5, -14.0, 5.0).blade(-110, -28, 80).left(-3.4, -6.0, -24.0, 0.0);
            k.at(CUT2 - 6).pelvis(0, -7.0, 0).bend(16, 8).chest(-52, 14, 4).head(30, -6)
                    .grip(-5.0, -15.5, 3.5).blade(-140, -30, -60).two(1.0);
            k.at(CUT2 - 3).pelvis(0, -6.4, 0).bend(12, 2).chest(-30, 12, 0).head(16, -10)
                    .grip(-3.0, -15.0, 7.0).blade(-70, -22, -80).left(-3.4, 3.0, -8.0, 2.6);
            k.at(CUT2).ease(1).pelvis(0, -5.0, 0).bend(6, -2).chest(6, 6, -2).head(0, -12)
                    .grip(2.0, -12.0, 10.0).blade(16, -4, -90).left(-3.5, 8.0, -6.0, 0.0)
                    .right(3.5, -5.0, 24.0, 0.6);
            k.at(CUT2 + 4).ease(2).pelvis(0, -3.8, 0).bend(-8, -4).chest(36, -12, -4).head(-16, -8)
                    .grip(5.6, -0.5, 1.5).blade(70, 62, -60).right(3.5, -6.0, 26.0, 0.0);
            k.at(THRUST - 6).pelvis(0, -5.0, 0).bend(4, 0).chest(50, 6, 0).head(-44, 0)
                    .grip(7.0, -9.0, -5.0).blade(-2, -4, 0).two(0.0).off(-4.0, -6.0, 8.5);
            k.at(THRUST - 3).pelvis(0, -6.0, 0).bend(14, 0).chest(20, 12, 0).head(-16, -14)
                    .grip(6.0, -10.5, 2.0).blade(0, -8, 0).right(3.4, 2.0, 6.0, 2.4);
            k.at(THRUST).ease(1).pelvis(0, -8.0, 0).bend(30, 0).chest(-50, 10, 0).head(40, -28)
                    .grip(1.0, -13.5, 17.5).blade(0, -6, 0).off(-7.0, -9.0, -4.0)
                    .right(3.4, 11.0, 4.0, 0.0).left(-3.4, -1.0, -30.0, 0.0);
            k.at(THRUST + 6).pelvis(0, -7.6, 0).bend(28, 0).chest(-48, 10, 0).head(38, -26)
                    .grip(1.0, -13.6, 17.0).blade(0, -7, 0);
            k.at(LENGTH - 8).ease(2).pelvis(0, -5.6, 0).bend(4, 0).chest(-10, 4, 0).head(6, -4)
                    .grip(3.0, -10.0, 8.0).blade(4, -10, 0).two(0.5).off(-5.5, -11.5, 4.0)
                    .left(-3.2, 1.0, -10.0, 1.6);
            k.at(LENGTH - 4).pelvis(0, -3.6, 0).right(3.3, 2.0, 14.0, 1.8).left(-3.1, 2.0, -8.0, 0.0);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0.0, -9.0, 6.0).blade(-4, -14, 0).two(1.0).off(-6.0, -12.5, 2.0)
                    .right(3.2, -3.0, 18.0, 0.0).left(-3.0, 3.0, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] body() {
            return KEYS;
        }

        /**
         * Offset from the cast origin to the current root point; it is zero wherever ROOT's share
         * and sideways values are both zero.
         */
        @Override public Vec3 carry(UsurperChoreo.Cast cast, double tick) {
            Vec3 at = root(cast, tick);
            return at.m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double tick) {
            return cast.yaw() + turn(cast, tick);
        }

        /**
         * ROOT gives a share of the approach distance and a sideways offset. The share scales
         * toward, which is the horizontal distance to the anchor less 2.4, kept between 0 and
         * WAVE. With the anchor 6 blocks away, toward is 3.6, so the share of 0.30 at CUT1 carries
         * the boss 1.08 blocks forward and the full share at THRUST carries it 3.6 blocks.
         */
        @Override public Vec3 root(UsurperChoreo.Cast cast, double tick) {
            double[] ksw = ProtoSuite.sample(ROOT, tick, 2);
            Vec3 fwd = ahead(cast);
            // Horizontal vector at right angles to fwd, made by swapping its two horizontal
            // components and negating one; ROOT's sideways value moves the boss along it.
            Vec3 side = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
            // An anchor closer than 2.4 blocks gives 0, so the boss cuts in place; from 11.4
            // blocks on, the approach stays at WAVE, 9 blocks.
            double toward = Mth.m_14008_(cast.anchor().m_82546_(cast.origin()).m_165924_() - 2.4, 0.0, WAVE);
            return cast.origin().m_82549_(fwd.m_82490_(toward * ksw[0])).m_82549_(side.m_82490_(ksw[1]));
        }

        /**
         * Stays up across both cuts and the wave, and starts to fade at tick 54, twelve ticks
         * before LENGTH.
         */
        @Override public float holy(double tick) {
            return holyAcross(tick, 0, 54);
        }

        /**
         * Follows the tick but is kept between 3 and 11: tick 0 gives 3, tick 7 gives 7, and any
         * tick past 11 gives 11.
         */
        @Override public double reach(double tick) {
            return Mth.m_14008_(tick, 3.0, 11.0);
        }

        /**
         * Returns 9 for trick 2 and 7 for any other value.
         */
        @Override public float cut(int trick) {
            return trick == 2 ? 9.0F : 7.0F;
        }

        /** Start of the wave at the blade tip on the thrust, and the direction it travels. */
        public static Vec3[] wave(UsurperChoreo.Cast cast) {
            // Taken from the frame at THRUST, not at the current step, so the wave starts where
            // the blade tip is on the thrust tick even though tick() asks for it on the four steps
            // after.
            UsurperFrame f = UsurperChoreo.frame(cast, THRUST, 0.0);
            Vec3 tip = f.blade().tip();
            // The tip keeps its horizontal position but takes the anchor's height; the direction
            // is the cast's facing, not the blade's.
            return new Vec3[] {new Vec3(tip.f_82479_, cast.anchor().f_82480_, tip.f_82481_), ahead(cast)};
        }

        // foes already struck by the current wave, per boss
        private final Map<UUID, Set<UUID>> waved = new HashMap<>();

        /**
         * Everything here fires on exact step matches, so a step that is never passed in never
         * plays its sound or lands its hit. The thrust step opens a fresh hit set for this boss,
         * the next four steps sweep the wave, and the set is dropped once step reaches the cast
         * length.
         */
        @Override public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            // Sounds three ticks before each cut, at steps 9 and 25.
            if (step == CUT1 - 3 || step == CUT2 - 3) {
                boss.sound(SoundEvents.f_12317_, 1.4F, 0.6F);
            }
            if (step == THRUST) {
                boss.sound(SoundEvents.f_12517_, 1.6F, 0.7F);
                // Putting a new set on each thrust discards the foes recorded by this boss's
                // earlier cast.
                waved.put(boss.m_20148_(), new HashSet<>());
            }
            // the wave grows over four ticks to its full length
            if (step > THRUST && step <= THRUST + 4) {
                Vec3[] wv = wave(cast);
                // computeIfAbsent still gives a set if the thrust step was missed, so each foe can
                // be struck at most once by this wave either way.
                Set<UUID> ridden = waved.computeIfAbsent(boss.m_20148_(), k -> new HashSet<>());
                // Step 45 gives a span of 2.25 blocks, step 46 gives 4.5, and step 48 gives the
                // full 9.
                double span = WAVE * (step - THRUST) / 4.0;
                Vec3 head = wv[0].m_82549_(wv[1].m_82490_(span));
                // The query box runs from the start to the current head and is widened by
                // WAVE_HALF + 1 sideways and 2.5 up and down, so it holds the candidates before
                // the exact band test below.
                for (LivingEntity e : boss.foesIn(new AABB(wv[0], head).m_82377_(WAVE_HALF + 1.0, 2.5, WAVE_HALF + 1.0))) {
                    Vec3 d = e.m_20182_().m_82546_(wv[0]);
                    // along is the foe's offset projected onto the wave direction, and wide is its
                    // sideways distance from the wave line, both in the horizontal plane.
                    double along = d.f_82479_ * wv[1].f_82479_ + d.f_82481_ * wv[1].f_82481_;
                    double wide = Math.abs(d.f_82479_ * wv[1].f_82481_ - d.f_82481_ * wv[1].f_82479_);
                    // A foe is skipped if it is behind the start, beyond the current span, outside
                    // the half width plus half its own width, or more than 2.5 blocks above or
                    // below. The add call comes last, so a foe is recorded only once it passes
                    // every other test. For example, a foe 0.6 wide and 1.1 to the side is inside,
                    // because 1.1 ≤ 0.9 + 0.3.
                    if (along < 0 || along > span || wide > WAVE_HALF + e.m_20205_() / 2.0F
                            || Math.abs(d.f_82480_) > 2.5 || !ridden.add(e.m_20148_())) {
                        continue;
                    }
                    boss.hurtFoe(e, 6.0F);
                }
            }
            // Removing the entry at the end stops the map keeping a set for each boss that has
            // thrust; if this step is never reached, the set stays until that boss's next thrust
            // replaces it.
            if (step >= cast.length()) {
                waved.remove(boss.m_20148_());
            }
        }
    }

    /**
     * A wide spin that throws foes back, then a leap forward into a ground smash.
     */
    public static final class Rout implements UsurperScript {
        public static final Rout INSTANCE = new Rout();

        /** Ticks the spin runs between. */
        public static final int SPIN_FROM = 16;
        public static final int SPIN_TO = 28;
        /**
         * The boss lifts off at LEAP and lands at SMASH, ten ticks later, which matches the
         * ten-tick arc in root().
         */
        public static final int LEAP = 38;
        public static final int SMASH = 48;
        public static final int LENGTH = 72;

        /**
         * Radius of the spin's push and of the smash's hit zone; the smash test adds 1.5 to
         * SMASH_R, so it reaches 5.1 blocks.
         */
        public static final double SPIN_R = 5.5;
        public static final double SMASH_R = 3.6;

        /**
         * The row at SMASH uses ease 1 and the row four ticks later uses ease 2, as with March's
         * strikes.
         */
        private static final double[][] POSES = {
            UsurperChoreo.rest(),
            key(6, 8, -1, -2, 120, -6, 0, -64, 12, 20, 16, -2, 1),
            key(SPIN_FROM - 2, 7, -1, -4, 140, -4, 0, -84, 16, 22, 18, -2, 0),
            key(SPIN_FROM, 8, 0, 3, 95, -4, 0, -40, 10, 22, 18, 0, 1),
            key(SPIN_TO, 8, 0, 3, 90, -6, 0, -30, 10, 22, 18, 0, 0),
            key(LEAP - 6, 4, -3, 6, 30, -40, 0, 0, 16, 18, 14, 4, 2),
            key(LEAP - 2, 5, -6, 2, 15, -50, 0, 6, 24, 12, 14, 8, 1),
            key(SMASH - 6, 1.5, 11, 1.5, 0, 104, 0, -8, -16, -2, 8, -20, 2),
            key(SMASH, 1.5, 0, 10, 0, -56, 0, 22, 38, 40, 16, 18, 1),
            key(SMASH + 4, 2, -3, 9, 0, -66, 0, 26, 40, 42, 16, 20, 2),
            key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
        };

        @Override public double[][] poses() {
            return POSES;
        }

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0);
            k.at(3).right(3.5, -5.0, 24.0, 1.8);
            k.at(6).pelvis(0, -5.0, 0).bend(8, -10).chest(56, 8, -4).head(-44, -2)
                    .grip(9.5, -12.0, -3.0).blade(128, -4, 90).two(0.0)
                    .off(-4.0, -13.0, 7.0).right(3.6, -6.5, 32.0, 0.0);
            k.at(SPIN_FROM - 2).pelvis(0, -6.4, 0).bend(12, -14).chest(70, 10, -6).head(-56, -2)
                    .grip(9.0, -13.0, -6.0).blade(150, -2, 90).off(-2.5, -15.0, 7.5);
            k.at(SPIN_FROM).pelvis(0, -7.0, 0).bend(30, 8).chest(24, 16, -4).head(-16, -26)
                    .grip(11.0, -14.0, 4.0).blade(92, -4, 90).off(-11.0, -10.0, 5.0)
                    .left(-3.2, 4.0, -6.0, 2.4);
            k.at(SPIN_FROM + 3).left(-3.2, 3.0, -6.0, 0.0).right(3.6, -4.0, 20.0, 2.4);
            k.at(SPIN_FROM + 6).pelvis(0, -7.4, 0).bend(34, 6)
                    .right(3.4, -3.0, 18.0, 0.0).left(-3.2, 3.0, -6.0, 2.4);
            k.at(SPIN_TO - 3).left(-3.2, 3.5, -6.0, 0.0).right(3.4, -3.5, 18.0, 2.4);
            k.at(SPIN_TO).pelvis(0, -7.0, 0).bend(28, 4).chest(20, 14, -4).head(-14, -22)
                    .grip(11.0, -14.0, 4.5).blade(88, -6, 90).right(3.4, -4.0, 18.0, 0.0)
                    .left(-3.2, 4.0, -6.0, 0.0);
            k.at(LEAP - 6).pelvis(0, -7.6, 0).bend(18, 0).chest(40, 12, 0).head(-30, -8)
                    .grip(8.0, -14.0, -2.0).blade(130, -20, 60).off(-5.0, -13.0, 6.0);
            k.at(LEAP - 2).pelvis(0, -9.0, 0).bend(24, -4).chest(50, 14, -2).head(-38, -10)
                    .grip(8.5, -15.5, -3.0).blade(140, -24, 60).off(-3.5, -16.0, 7.0);
            // Keys may sit at fractional ticks: LEAP + 0.6, SMASH − 2.5 and SMASH − 0.3 crowd the
            // last frames before the landing.
            k.at(LEAP + 0.6).pelvis(0, -5.0, 0).bend(10, 0).chest(40, 4, 0).head(-30, -4)
                    .grip(8.5, -10.0, -3.0).blade(140, 0, 60)
                    .right(3.4, -3.0, 18.0, 1.0).left(-3.2, 3.0, -6.0, 1.0);
            k.at(SMASH - 6).pelvis(0, 0, 0).bend(-10, -6).chest(60, -12, -6).head(-40, 10)
                    .grip(8.0, 3.0, -5.0).blade(150, 40, 60).off(-6.0, -4.0, 8.0)
                    .right(2.6, -5.0, 14.0, 4.0).left(-2.4, 3.0, -6.0, 7.0);
            k.at(SMASH - 2.5).pelvis(0, -1.0, 0).bend(20, 0).chest(10, 14, 0).head(0, -10)
                    .grip(6.5, -2.0, 6.0).blade(30, 30, 0).off(-7.0, -10.0, 6.0)
                    .right(3.2, -5.0, 20.0, 3.0).left(-3.2, 6.0, -6.0, 3.0);
            k.at(SMASH - 0.3).pelvis(0, -7.0, 0).bend(40, 0).chest(-10, 24, 0).head(6, -30)
                    .grip(5.5, -16.0, 11.0).blade(-4, -14, 0).off(-6.5, -20.0, 10.0)
                    .right(3.4, -7.0, 24.0, 0.9).left(-3.3, 7.6, -6.0, 0.9);
            k.at(SMASH).ease(1).pelvis(0, -12.0, 0).bend(50, 0).chest(-12, 30, 0).head(8, -50)
                    .grip(5.0, -24.0, 12.0).blade(-10, -30, 0).off(-6.0, -28.4, 12.0)
                    .right(3.4, -8.0, 26.0, 0.0).left(-3.3, 8.0, -6.0, 0.0);
            k.at(SMASH + 4).pelvis(0, -11.6, 0).bend(48, 0).chest(-10, 28, 0).head(6, -40)
                    .grip(5.0, -23.8, 12.0).blade(-10, -30, 0).off(-6.0, -28.3, 11.8);
            k.at(LENGTH - 12).ease(2).pelvis(0, -5.0, 0).bend(10, 0).chest(6, 8, 0).head(0, -6)
                    .grip(5.5, -11.0, 6.0).blade(20, -20, 0).off(-6.0, -12.0, 4.0);
            k.at(LENGTH - 6).left(-3.1, 5.0, -6.0, 1.4);
            k.at(LENGTH - 3).right(3.3, -5.0, 20.0, 1.2);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0.0, -9.0, 6.0).blade(-4, -14, 0).two(1.0).off(-6.0, -12.5, 2.0)
                    .right(3.2, -3.0, 18.0, 0.0).left(-3.0, 3.0, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] body() {
            return KEYS;
        }

        /**
         * Zero before LEAP, since root() returns the origin there.
         */
        @Override public Vec3 carry(UsurperChoreo.Cast cast, double tick) {
            Vec3 at = root(cast, tick);
            return at.m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double tick) {
            return cast.yaw() + turn(cast, tick);
        }

        /** Stands in place until the leap, then arcs up and forward toward the anchor. */
        @Override public Vec3 root(UsurperChoreo.Cast cast, double tick) {
            if (tick < LEAP) {
                return cast.origin(); // the spin holds its ground
            }
            // Leap distance is the horizontal distance to the anchor less 2.6, kept between 0 and
            // 5: an anchor 4 blocks away gives 1.4, and one 10 away gives 5.
            double toward = Mth.m_14008_(cast.anchor().m_82546_(cast.origin()).m_165924_() - 2.6, 0.0, 5.0);
            // u runs from 0 at LEAP to 1 at tick 48, SMASH, and stays 1 after that, so the boss
            // stays on the landing spot.
            double u = Mth.m_14008_((tick - LEAP) / 10.0, 0.0, 1.0);
            // Height follows a sine arch of 3.2 × sin(πu): it peaks at 3.2 blocks at u = 0.5, tick
            // 43, and is back to zero at u = 1.
            return cast.origin().m_82549_(ahead(cast).m_82490_(toward * ProtoChoreo.smooth(u)))
                    .m_82520_(0.0, 3.2 * Math.sin(Math.PI * u), 0.0);
        }

        /** A full spin of a little more than one turn, then a small turn back. */
        @Override public float turn(UsurperChoreo.Cast cast, double tick) {
            // spun's argument runs from 0 at SPIN_FROM to 1 at SPIN_TO, and count's from 0 at tick
            // 30 to 1 at tick 36. If both end at 1, the result is −380 + 20 = −360 degrees, one
            // whole turn.
            double spun = ProtoChoreo.smooth((tick - SPIN_FROM) / (SPIN_TO - SPIN_FROM));
            double count = ProtoChoreo.smooth((tick - 30.0) / 6.0);
            return (float) (-380.0 * spun + 20.0 * count);
        }

        /**
         * Fades from tick 60, twelve ticks before LENGTH.
         */
        @Override public float holy(double tick) {
            return holyAcross(tick, 0, 60);
        }

        /**
         * Kept between 2 and 9: tick 0 gives 2, tick 5 gives 5, and any tick past 9 gives 9.
         */
        @Override public double reach(double tick) {
            return Mth.m_14008_(tick, 2.0, 9.0);
        }

        /**
         * Returns 7 for trick 0 and 9 for any other value.
         */
        @Override public float cut(int trick) {
            return trick == 0 ? 7.0F : 9.0F;
        }

        /**
         * Plays sounds at SPIN_FROM and LEAP, pushes foes outward once at step 22, and lands the
         * smash once at SMASH, each on an exact step match.
         */
        @Override public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            if (step == SPIN_FROM) {
                boss.sound(SoundEvents.f_12317_, 2.0F, 0.5F);
            }
            // mid-spin: push nearby foes outward
            if (step == SPIN_FROM + 6) {
                for (LivingEntity e : boss.foesIn(boss.m_20191_().m_82377_(SPIN_R, 2.0, SPIN_R))) {
                    // Offset from the boss to the foe with its height part zeroed, so the push is
                    // flat.
                    Vec3 out = e.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                    // Foes beyond SPIN_R horizontally are skipped, and so are those almost exactly
                    // on the boss's position, whose offset is too short to give a direction to
                    // normalise.
                    if (out.m_82553_() > SPIN_R || out.m_82556_() < 1.0E-4) {
                        continue;
                    }
                    // The push is 1.1 outward along that direction plus 0.35 upward.
                    e.m_5997_(out.m_82541_().f_82479_ * 1.1, 0.35, out.m_82541_().f_82481_ * 1.1);
                    e.f_19864_ = true;
                }
            }
            if (step == LEAP) {
                boss.sound(SoundEvents.f_11679_, 1.4F, 0.6F);
            }
            // the smash hits everything around the landing point
            if (step == SMASH) {
                // The hit centre is the root of the frame computed at SMASH, not the boss's
                // position at this moment.
                Vec3 plant = UsurperChoreo.frame(cast, SMASH, 0.0).root();
                boss.m_9236_().m_5594_(null, BlockPos.m_274446_(plant), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4F, 0.8F);
                for (LivingEntity e : boss.foesIn(new AABB(plant, plant).m_82377_(SMASH_R + 2.0, 2.0, SMASH_R + 2.0))) {
                    // Foes more than 5.1 blocks away horizontally, or 2.5 or more blocks above or
                    // below the landing height, are skipped; the rest take 5 damage, on this
                    // single step.
                    if (e.m_20182_().m_82546_(plant).m_165924_() > SMASH_R + 1.5
                            || Math.abs(e.m_20186_() - plant.f_82480_) >= 2.5) {
                        continue;
                    }
                    boss.hurtFoe(e, 5.0F);
                }
            }
        }
    }

    /**
     * A long dash thrust past the anchor, then a half turn back.
     */
    public static final class Pierce implements UsurperScript {
        public static final Pierce INSTANCE = new Pierce();

        /**
         * LINE_FROM starts the wind-up and its sound, and GO plays the dash sound; the dash itself
         * runs from tick 15 to 24 in carry(double), three ticks before GO.
         */
        public static final int LINE_FROM = 6;
        public static final int GO = 18;

        /**
         * The dash piece of carry(double) ends here at 1.0, and the overshoot piece starts from
         * that value.
         */
        public static final int ARRIVE = 24;

        /** Ticks the half turn runs between. */
        public static final int TURN_FROM = 28;
        public static final int TURN_TO = 40;

        public static final int LENGTH = 60;

        /**
         * Rows at GO and GO + 3 use ease 1, and the row at ARRIVE uses ease 2.
         */
        private static final double[][] POSES = {
            UsurperChoreo.rest(),
            key(LINE_FROM, 5, -2, -6, 0, -4, 0, -30, 18, 30, 12, 2, 1),
            key(GO - 2, 5, -2.5, -7, 0, -2, 0, -36, 22, 34, 12, 4, 0),
            key(GO, 4, -1, 2, 0, 0, 0, -10, 32, 42, 14, 6, 1),
            key(GO + 3, 1, 0, 13, 0, 0, 0, 16, 40, 48, 15, 8, 1),
            key(ARRIVE, 1, -0.5, 13, 0, -2, 0, 16, 42, 50, 15, 8, 2),
            key(TURN_FROM, 2, -2, 11, 0, -10, 0, 10, 30, 40, 15, 6, 0),
            key(TURN_FROM + 6, 6, -5, 4, -60, -40, 20, -20, 14, 18, 12, 2, 1),
            key(TURN_TO, 5, -5, 5, 10, -50, 10, 0, 6, 6, 8, 0, 2),
            key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
        };

        @Override public double[][] poses() {
            return POSES;
        }

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0);
            k.at(3).right(3.5, -5.0, 26.0, 1.6);
            k.at(LINE_FROM).pelvis(0, -5.5, 0).bend(6, -4).chest(60, 4, -2).head(-52, 0)
                    .grip(6.5, -3.0, -6.0).blade(-4, -8, 0).two(0.0).off(-4.5, -7.0, 8.5)
                    .right(3.6, -7.0, 34.0, 0.0);
            k.at(LINE_FROM + 10).pelvis(0, -7.0, 0).bend(10, -6).chest(66, 6, -3).head(-56, -2)
                    .grip(6.4, -3.5, -7.0).blade(-4, -6, 0).off(-4.2, -7.5, 8.8);
            k.at(GO).pelvis(0, -6.5, 0).bend(30, 0).chest(10, 12, 0).head(-6, -30)
                    .grip(4.0, -9.0, 6.0).blade(0, -8, 0).off(-7.0, -9.0, 2.0)
                    .left(-3.3, 5.0, -6.0, 2.0).right(3.5, -6.0, 26.0, 1.0);
            k.at(GO + 3).ease(1).pelvis(0, -6.0, 0).bend(52, 0).chest(-46, 10, 0).head(36, -50)
                    .grip(1.0, -13.5, 18.0).blade(0, -5, 0).off(-7.5, -8.0, -2.0)
                    .left(-3.2, 8.0, -6.0, 3.5).right(3.4, -9.0, 24.0, 5.0);
            k.at(ARRIVE).pelvis(0, -8.0, 0).bend(40, 0).chest(-44, 10, 0).head(34, -40)
                    .grip(1.0, -13.6, 17.0).blade(0, -6, 0).left(-3.4, 9.0, -6.0, 0.0)
                    .right(3.4, -8.0, 28.0, 0.0);
            k.at(TURN_FROM).pelvis(0, -8.6, 0).bend(30, 6).chest(-30, 12, 2).head(20, -20)
                    .grip(2.5, -14.0, 13.0).blade(-10, -12, 0).off(-8.0, -11.0, 0.0);
            k.at(TURN_FROM + 6).pelvis(0, -7.0, 0).bend(16, 10).chest(-50, 8, 4).head(40, -6)
                    .grip(-5.0, -12.5, 5.5).blade(-120, -10, 60).left(-3.3, 6.0, -6.0, 2.0)
                    .right(3.4, -6.0, 24.0, 0.0);
            k.at(TURN_TO).pelvis(0, -4.6, 0).bend(6, 4).chest(-20, 4, 2).head(10, -4)
                    .grip(-2.0, -11.0, 7.0).blade(-50, -12, 30).two(0.5).off(-6.0, -11.0, 4.0)
                    .left(-3.2, 4.0, -6.0, 0.0);
            k.at(LENGTH - 10).pelvis(0, -2.6, 0).bend(0, 0).chest(-4, 4, 0).head(0, -4)
                    .grip(-0.5, -9.5, 6.4).blade(-12, -14, 8).two(1.0).right(3.3, -4.5, 22.0, 1.4);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0.0, -9.0, 6.0).blade(-4, -14, 0).two(1.0).off(-6.0, -12.5, 2.0)
                    .right(3.2, -3.0, 18.0, 0.0).left(-3.0, 3.0, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] body() {
            return KEYS;
        }

        /**
         * Offset from the origin along the facing; it can be slightly negative during the
         * draw-back.
         */
        @Override public Vec3 carry(UsurperChoreo.Cast cast, double tick) {
            return root(cast, tick).m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double tick) {
            return cast.yaw() + turn(cast, tick);
        }

        /** Dash length: a little past the anchor, kept between 8 and 16 blocks. */
        public static double dash(UsurperChoreo.Cast cast) {
            // An anchor 4 blocks away gives 7, raised to 8; one 10 away gives 13; one 20 away
            // gives 23, lowered to 16.
            return Mth.m_14008_(cast.anchor().m_82546_(cast.origin()).m_165924_() + 3.0, 8.0, 16.0);
        }

        /**
         * Share of the dash distance at a tick, in three pieces. The draw-back is scaled by 0.03.
         * The dash piece starts from −0.03 and adds 1.03, so its full value is exactly 1.0. The
         * overshoot piece starts from 1.0.
         */
        private static double carry(double tick) {
            if (tick < 15.0) {
                // a slight draw back before the dash
                return -0.03 * ProtoChoreo.smooth((tick - 4.0) / 10.0);
            }
            if (tick < ARRIVE) {
                // the dash itself
                return -0.03 + 1.03 * ProtoChoreo.smooth((tick - GO + 3.0) / 9.0);
            }
            // a small overshoot after arriving
            return 1.0 + 0.06 * ProtoChoreo.smooth((tick - ARRIVE) / 5.0);
        }

        @Override public Vec3 root(UsurperChoreo.Cast cast, double tick) {
            // The share is kept at −0.05 or above before scaling, so on a 16-block dash the boss
            // can step back at most 0.8 blocks.
            return cast.origin().m_82549_(ahead(cast).m_82490_(dash(cast) * Math.max(-0.05, carry(tick))));
        }

        @Override public float turn(UsurperChoreo.Cast cast, double tick) {
            // The argument is 0 at tick 28 and 1 at tick 40; a value of 180 leaves the boss facing
            // opposite to the cast's yaw.
            return (float) (180.0 * ProtoChoreo.smooth((tick - TURN_FROM) / (TURN_TO - TURN_FROM)));
        }

        @Override public float holy(double tick) {
            return holyAcross(tick, 0, 46);
        }

        /**
         * Kept between 4 and 13: tick 0 gives 4, and any tick past 13 gives 13.
         */
        @Override public double reach(double tick) {
            return Mth.m_14008_(tick, 4.0, 13.0);
        }

        /**
         * Returns 9 whatever trick is passed.
         */
        @Override public float cut(int trick) {
            return 9.0F;
        }

        /**
         * Plays sounds only, at LINE_FROM, GO and ARRIVE; no damage is applied in this method.
         */
        @Override public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            if (step == LINE_FROM) {
                boss.sound(SoundEvents.f_11739_, 1.2F, 1.2F);
            }
            if (step == GO) {
                boss.sound(SoundEvents.f_12519_, 2.0F, 0.8F);
            }
            if (step == ARRIVE) {
                boss.sound(SoundEvents.f_11668_, 0.8F, 0.6F);
            }
        }
    }

    /**
     * Three falling columns around the anchor, then a slam that sends out a growing ring.
     */
    public static final class Verdict implements UsurperScript {
        public static final Verdict INSTANCE = new Verdict();

        /**
         * Ticks at which the three columns fall, in order; index n also picks the column's
         * position in column(). Warnings come WARN earlier, at 22, 34 and 46.
         */
        public static final int[] FALL = {40, 52, 64};
        /** Ticks of warning before each column falls. */
        public static final int WARN = 18;
        public static final int SLAM = 80;
        public static final int LENGTH = 100;

        /**
         * Column hit radius on the ground; the test widens it by half the foe's width.
         */
        public static final double COLUMN_R = 2.4;
        /**
         * The sweep stops once the previous tick's radius reaches RING_TO.
         */
        public static final double RING_TO = 11.0;
        /**
         * Radius growth per tick in ring().
         */
        public static final double RING_SPEED = 1.4;
        /**
         * RING_HIGH is the most a foe may stand above the slam's centre and still be hit.
         */
        public static final double RING_HIGH = 1.1;

        /**
         * Rows at 40 and 64 fall on FALL[0] and FALL[2] with ease 0; the row at SLAM uses ease 1
         * and the row at SLAM + 6 uses ease 2.
         */
        private static final double[][] POSES = {
            UsurperChoreo.rest(),
            key(10, 1.5, 11, 1.5, 0, 98, 0, -4, -14, -4, 8, -22, 2),
            key(40, 1.5, 11.4, 1.4, 0, 96, 0, -5, -16, -4, 8, -26, 0),
            key(64, 1.5, 11.6, 1.2, 0, 97, 0, -6, -17, -4, 8, -26, 0),
            key(SLAM - 6, 2, 10.6, 0.2, 0, 124, 0, -10, -22, -4, 8, -20, 1),
            key(SLAM, 1.5, -2, 9, 0, -64, 0, 22, 40, 36, 16, 20, 1),
            key(SLAM + 6, 2, -3, 9, 0, -68, 0, 24, 40, 38, 16, 20, 2),
            key(LENGTH, 5, -6, 5, 15, -55, 10, 0, 0, 0, 4, 0, 2)
        };

        @Override public double[][] poses() {
            return POSES;
        }

        private static final double[][] KEYS = keys();

        private static double[][] keys() {
            UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
            k.at(0);
            k.at(6).pelvis(0.4, -2.2, 0).chest(-8, 0, -3).head(2, -8).grip(3.4, -3.0, 4.6)
                    .blade(8, 52, 0).two(0.3).off(-6.5, -10.5, 1.0);
            k.at(10).ease(2).pelvis(0.8, -0.6, 0).bend(-3, -4).chest(-14, -9, -6).head(6, -22)
                    .grip(5.2, 5.0, 0.8).blade(0, 88, 0).two(0.0).off(-7.5, -10.5, -2.5);
            // Each fall has a key before it (22 and 36, then 46, then 58) and an ease(1) key on
            // FALL[0], FALL[1] and FALL[2] themselves.
            k.at(FALL[0] - WARN).bend(-2, -2).chest(-20, -4, -3).head(8, -6).grip(5.2, 5.2, 0.6)
                    .blade(0, 89, 0).off(-4.5, -4.0, 7.0);
            k.at(36).chest(-16, -8, -3).head(6, -12).off(-5.5, 1.0, 4.5);
            k.at(FALL[0]).ease(1).bend(8, 0).chest(-24, 8, 0).head(10, 6).grip(5.2, 4.4, 1.4)
                    .blade(2, 84, 0).off(-4.8, -9.0, 6.8);
            k.at(46).bend(-2, -4).chest(30, -6, -2).head(30, -10).grip(5.4, 5.0, 0.0)
                    .blade(0, 88, 0).off(0.0, 0.5, 5.5);
            k.at(FALL[1]).ease(1).bend(6, -6).chest(40, 8, -2).head(40, 6).grip(5.4, 4.2, 0.4)
                    .blade(-2, 84, 0).off(0.5, -7.5, 6.8);
            k.at(58).bend(-2, 4).chest(-44, -6, 2).head(-30, -10).grip(5.0, 5.0, 1.5)
                    .blade(0, 88, 0).off(-8.5, 1.5, -1.0);
            k.at(FALL[2]).ease(1).bend(6, 6).chest(-52, 8, 2).head(-40, 6).grip(4.8, 4.2, 2.0)
                    .blade(2, 84, 0).off(-9.5, -6.5, -1.0);
            k.at(70).pelvis(0, -1.6, 0).bend(-10, 0).chest(0, -14, 0).head(0, -4)
                    .grip(0.6, 3.4, -2.0).blade(0, 122, 0).two(1.0);
            k.at(SLAM - 6).pelvis(0, -1.0, 0).bend(-14, 0).chest(0, -18, 0).grip(0.6, 3.4, -3.0)
                    .blade(0, 134, 0).left(-3.3, 7.0, -6.0, 2.0);
            k.at(SLAM).ease(1).pelvis(0, -8.0, 0).bend(20, 0).chest(-2, 24, 0).head(0, -10)
                    .grip(0.0, -16.5, 10.0).blade(0, -40, 0).left(-3.5, 9.0, -4.0, 0.0)
                    .right(3.4, -6.0, 22.0, 0.4);
            k.at(SLAM + 6).pelvis(0, -8.4, 0).bend(22, 0).chest(-2, 26, 0).grip(0.0, -17.0, 10.2)
                    .blade(0, -42, 0).right(3.4, -5.0, 22.0, 0.0);
            k.at(LENGTH - 6).ease(2).pelvis(0, -3.6, 0).bend(4, 0).chest(8, 6, 0).head(0, -4)
                    .grip(4.0, -9.5, 6.0).blade(20, -10, 0).two(0.4).off(-6.0, -11.5, 3.0)
                    .left(-3.2, 5.0, -6.0, 1.5);
            k.at(LENGTH).pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
                    .grip(0.0, -9.0, 6.0).blade(-4, -14, 0).two(1.0).off(-6.0, -12.5, 2.0)
                    .right(3.2, -3.0, 18.0, 0.0).left(-3.0, 3.0, -6.0, 0.0);
            return k.build();
        }

        @Override public double[][] body() {
            return KEYS;
        }

        @Override public Vec3 carry(UsurperChoreo.Cast cast, double tick) {
            return root(cast, tick).m_82546_(cast.origin());
        }

        @Override public float facing(UsurperChoreo.Cast cast, double tick) {
            return cast.yaw() + turn(cast, tick);
        }

        /** Where column {@code n} falls: the first on the anchor, the others swung to either side of it. */
        public static Vec3 column(UsurperChoreo.Cast cast, int n) {
            // Column 0 lands exactly on the anchor, height included.
            if (n == 0) {
                return cast.anchor();
            }
            // Horizontal offset from origin to anchor; its length, floored at 4, becomes the
            // radius, so the side columns stand as far from the origin as the anchor does.
            Vec3 flat = cast.anchor().m_82546_(cast.origin()).m_82542_(1.0, 0.0, 1.0);
            double dist = Math.max(4.0, flat.m_82553_());
            // Column 1 adds the swing angle and any other n subtracts it; the swing is 6.5 / dist
            // radians, capped at 1.2. At dist 10 it is 0.65 radians to each side; at dist 4 it
            // would be 1.625 and is capped to 1.2.
            double angle = Math.atan2(flat.f_82481_, flat.f_82479_) + (n == 1 ? 1 : -1) * Math.min(1.2, 6.5 / dist);
            // The point is placed on the circle around the origin and then moved to the anchor's
            // height.
            return cast.origin().m_82520_(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist)
                    .m_82520_(0.0, cast.anchor().f_82480_ - cast.origin().f_82480_, 0.0);
        }

        /** Ring radius the given number of ticks after the slam. */
        public static double ring(double ticks) {
            // Tick 0 gives 1.5 blocks, tick 1 gives 2.9, and tick 6 gives 9.9; the growth has no
            // bound here, so tick() stops the sweep at RING_TO.
            return 1.5 + ticks * RING_SPEED;
        }

        @Override public float holy(double tick) {
            // Rises from tick 2 and fades from tick 92, eight ticks before LENGTH.
            return holyAcross(tick, 2, 92);
        }

        /**
         * Scaled to at most 0.4 by its constant; the rise is scaled over twenty ticks from tick
         * 10, and the fall over six ticks from tick 78, two ticks before SLAM.
         */
        @Override public float wings(double tick) {
            return (float) (0.4 * ProtoChoreo.smooth((tick - 10.0) / 20.0) * (1.0 - ProtoChoreo.smooth((tick - 78.0) / 6.0)));
        }

        /**
         * Kept between 4 and 22: tick 0 gives 4, and any tick past 22 gives 22.
         */
        @Override public double reach(double tick) {
            return Mth.m_14008_(tick, 4.0, 22.0);
        }

        @Override public float cut(int trick) {
            return 8.0F;
        }

        // foes already struck by the current ring, per boss
        private final Map<UUID, Set<UUID>> rung = new HashMap<>();

        /**
         * On each step, in order: a sound at step 10, a warning sound for each column WARN ticks
         * before it falls, the column hit on its fall step, the ring opening at SLAM, the ring
         * sweep on later steps until its inner radius reaches RING_TO, and the hit set cleared at
         * the cast's end.
         */
        @Override public void tick(UsurperEntity boss, UsurperChoreo.Cast cast, int step, UsurperFrame f) {
            if (step == 10) {
                boss.sound(SoundEvents.f_11736_, 2.0F, 0.6F);
            }
            for (int n = 0; n < FALL.length; n++) {
                if (step == FALL[n] - WARN) {
                    // Pitch rises by 0.15 per column: 0.9, 1.05, then 1.2.
                    boss.sound(SoundEvents.f_11739_, 1.6F, 0.9F + 0.15F * n);
                }
                if (step == FALL[n]) {
                    Vec3 at = column(cast, n);
                    boss.m_9236_().m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12089_, SoundSource.HOSTILE, 1.6F, 0.8F);
                    // A box 3.4 blocks out and 6 up and down gathers the candidates; only the
                    // horizontal distance is tested after that, so height inside the box is not
                    // checked again.
                    for (LivingEntity e : boss.foesIn(new AABB(at, at).m_82377_(3.4, 6.0, 3.4))) {
                        // A foe 0.6 wide is hit within 2.7 blocks of the column centre, once,
                        // since this runs only on the fall step.
                        if (e.m_20182_().m_82546_(at).m_165924_() <= COLUMN_R + e.m_20205_() / 2.0F) {
                            boss.hurtFoe(e, 9.0F);
                        }
                    }
                }
            }
            if (step == SLAM) {
                boss.sound(SoundEvents.f_11913_, 1.8F, 0.7F);
                // Putting a new set on each slam discards the foes recorded by this boss's earlier
                // ring.
                rung.put(boss.m_20148_(), new HashSet<>());
            }
            // the ring widens each tick; it hits foes between last tick's radius and this one's
            if (step > SLAM && ring(step - SLAM - 1) < RING_TO) {
                Set<UUID> struck = rung.computeIfAbsent(boss.m_20148_(), k -> new HashSet<>());
                // The ring is centred on the cast origin, not on the boss's position at this
                // moment or on the anchor.
                Vec3 center = cast.origin();
                // At step 81 the band is 1.5 to 2.9 blocks, and at step 87 it is 9.9 to 11.3. The
                // 0.6 slack on each side makes neighbouring bands overlap, and the struck set
                // keeps a foe caught in two bands from being hit twice.
                double inner = ring(step - SLAM - 1);
                double outer = ring(step - SLAM);
                for (LivingEntity e : boss.foesIn(new AABB(center, center).m_82377_(outer + 1.0, 3.0, outer + 1.0))) {
                    double dist = e.m_20182_().m_82546_(center).m_165924_();
                    if (dist < inner - 0.6 || dist > outer + 0.6
                            || e.m_20186_() - center.f_82480_ > RING_HIGH || !struck.add(e.m_20148_())) {
                        continue;
                    }
                    boss.hurtFoe(e, 7.0F);
                }
            }
            // Removing the entry at the end stops the map keeping a set for each boss that has
            // slammed; if this step is never reached, the set stays until that boss's next slam
            // replaces it.
            if (step >= cast.length()) {
                rung.remove(boss.m_20148_());
            }
        }
    }
}

package com.example.mymod.prototype.usurper;

import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.prototype.ProtoChoreo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * <strong>Royal Meteor</strong>: the usurper vaults onto a horse, throws a spear from the
 * saddle, leaps to a first landing, gallops a round about the crash mark, then leaps again and
 * crashes down on the mark before dismounting.
 *
 * <p>Timeline (240 ticks): 20 vault · 28 seated · 62 rear · 80 first leap · 114 spear throw ·
 * 127 first landing · 129 gallop · 163 second leap · 190 crash · 198 dismount · 208 off ·
 * 240 guard.
 */
public final class ArtRoyalMeteor implements UsurperScript {

    /**
     * There is one shared instance, so per-usurper state lives in the spears map, keyed by entity
     * UUID.
     */
    public static final ArtRoyalMeteor INSTANCE = new ArtRoyalMeteor();

    /**
     * These ticks must stay ascending. horse() and root() test them in order, and the pose and
     * body keys are listed in the same order.
     */
    public static final int VAULT = 20, SEATED = 28, REAR = 62, LEAP1 = 80, THROW = 114,
            LAND1 = 127, GALLOP = 129, LEAP2 = 163, CRASH = 190, DISMOUNT = 198,
            OFF = 208, LENGTH = 240;

    /** Radians swept by the gallop round about the crash mark. */
    public static final double ROUND = Math.toRadians(200.0);

    /** The round's radius bounds. */
    public static final double NEAR = 6.0, FAR = 9.0;

    /** Crest heights of the first and second leap. */
    public static final double HIGH1 = 10.0, HIGH2 = 18.0;

    /** Seat height above the horse origin, before the divinity scale. */
    public static final double SEAT = 0.815;

    /** Horse scale. */
    public static final float STEED = 1.2f;

    /** Ticks the thrown spear takes to reach its mark. */
    public static final int SPEAR_FLIGHT = 4;

    /** Sound cue ticks during the throw wind-up. */
    public static final int WIND = 98, FLASH = 108;

    /** Horizontal radius of the crash damage. */
    public static final double CRASH_R = 5.0;

    private ArtRoyalMeteor() {}

    /** A one-handed hand-pose keyframe. */
    private static double[] key(double t, double pchest, double phead, double pgrip, double gy, double lift,
                                double bh, double bz, double tz, double rise, double reach, double flick, double cant,
                                int easing) {
        // Slots 8 to 11 of the shared key are overwritten below, so UsurperChoreo.key must return
        // at least 12 entries.
        double[] p = UsurperChoreo.key(t, pchest, phead, pgrip, gy, lift, bh, bz, tz, 0, 4, rise, easing);
        p[8] = -1.0;
        p[9] = reach;
        p[10] = flick;
        p[11] = cant;
        return p;
    }

    /** Hand poses, keyed by tick. */
    private static final double[][] POSES = {
            UsurperChoreo.rest(),
            key(VAULT,   4,    -4,   4,  20,  -40, 10, -6,  14,  6, -6, -4, 4, 1),
            key(SEATED,  6,    -6,   6,  10,  -20, 30,  0,  10,  0, -3, -4, 6, 2),
            key(LEAP1,   6,    -7,   7,   8,  -12, 30,  4,  18,  4, -3, -4, 7, 1),
            key(96,      6,    -6,   5,  10,  -18, 30,-14,   4, -8, -6,  6,-4, 2),
            key(108,     6,    -6,   5,  10,  -18, 30,-26,  -6,-10, -7, 11,-7, 0),
            key(THROW,   6,    -6,   6,  10,  -18, 30, 18,  16,  6, -3,  7,11, 1),
            key(118,     6,    -7,   6,  10,  -16, 30,  8,  12,  4, -5, -1, 8, 2),
            key(LAND1,   6,    -8,   7,   8,  -12, 30,  6,  20,  6, -3, -4, 7, 2),
            key(LEAP2,   6,    -6,   6,  10,  -18, 30,  0,  10,  0, -3, -4, 6, 0),
            key(172,   1.5,    11, 1.5,   0,   98,  0, -8, -16,-20, -3, -4, 6, 2),
            key(178,   1.5, 11.6,   1,   0,  110,  0,-10, -20,-24, -3, -4, 6, 0),
            key(CRASH, 1.5,     0,  10,   0,  -50,  0, 22,  34, 16, -3, -4, 6, 1),
            key(DISMOUNT,2,    -3,   9,   0,  -64,  0, 24,  30, 18, -3, -4, 6, 2),
            key(OFF,     4,    -4,   6,  10,  -50, 10, 10,  14,  6, -6, -4, 4, 2),
            key(LENGTH,  5,    -6,   5,  15,  -55, 10,  0,   0,  0, -6, -5, 4, 2),
    };

    @Override
    public double[][] poses() { return POSES; }

    /** Body keyframes. */
    private static final double[][] KEYS = keys();

    private static double[][] keys() {
        // at() is called with rising ticks, including fractional ones such as 110.5.
        UsurperBody.Keys k = new UsurperBody.Keys(UsurperBody.guard());
        // VAULT ---------------------------------------------------------------
        k.at(  0);
        k.at(  9).ease(2).pelvis( 0, -0.6,  0).bend( -4,  0).chest( -8, -4, 0).head(0,  8).grip( 6.5,  3.5, 2).blade(10,  80, 0).two(0).off(-5, -9, 5);
        k.at( 16).pelvis( 0, -0.30,  0).bend( -6,  0).chest(-10, -6, 0).head(0, 10).grip( 6.4,  3.2, 2.4).blade(16,  76, 0).off(-5.4, -8.4, 5.4);
        k.at( 20).pelvis( 0, -4.0,  0).bend( 14,  0).chest(  0, 10, 0).head(0,  6).grip( 4.0, -9.0, 5.0).blade(20, -30, 0).two(0).off(-5, -9, 5).right(3.2, -3.0, 18, 0.8).left(-3.0, 3.0, -6, 0.8);
        k.at( 24).pelvis( 0,  0.0,  0).bend( -6,  0).chest( 10, -6, 0).head(0, -6).grip( 7.0, -2.0, 1.0).blade(60,  40, 0).off(-5, -6, 5).right(4.5, 2.0, 10, 6).left(-4.5, 2.0, -10, 6);
        k.at( 28).ease(2).pelvis( 0, -1.0,  0).bend(  4,  0).chest(  0,  4, 0).head(0, -4).grip( 6.5, -9.0, 3.0).blade(30, -20, 0).off(-3, -11, 6).right(4.5, 2.0, 10, 4).left(-4.5, 2.0, -10, 4);
        // SEATED --------------------------------------------------------------
        k.at( 36).bend(  9,  0).chest(  6,  6, 0).head(-10, -6).grip( 6.6, -9.4, 3.4).blade(34, -24, 0).off(-3, -10.4, 6.6);
        k.at( 45).pelvis( 0, -0.4,  0).bend( -3,  0).chest( -8,  0, 0).head(0, -2).grip( 6.5, -4.0, 5.0).blade( 0,   6, 0).off(-3.4, -8.8, 5.0);
        k.at( 53).pelvis( 0, -0.8,  0).bend( -1,  0).chest( -6,  1, 0).head(0, -4).grip( 6.6, -3.7, 5.3).blade( 0,   4, 0).off(-3.4, -9.0, 5.2);
        k.at( 59).pelvis( 0, -1.0,  0).bend(  8,  0).chest(  2,  6, 0).head(0, -8).grip( 6.5, -9.0, 3.0).blade(30, -20, 0).off(-3, -11, 6);
        // LEAP1 ---------------------------------------------------------------
        k.at( 70).bend( 22,  0).chest(-10,  8, 0).head( 6,-26).grip( 6.5,  3.5, 2.0).blade(10, 80, 0).off(-3, -10, 7);
        k.at( 76).bend( 24,  0).chest(-12,  8, 0).head( 6,-28).grip( 6.6,  4.0, 1.6).blade( 6, 84, 0).off(-3, -10.2, 7.2);
        k.at( 80).bend( 30,  0).chest(  0, 10, 0).head(0,-30).grip( 7.5, -8.0,-2.0).blade(150,-10, 0).off(-3, -11, 8);
        // THROW ---------------------------------------------------------------
        k.at( 92).bend(  4,  0).chest(-36, -4, 0).head(30,  6).grip( 6.0, -9.0, 6.0).blade(20, -20, 0).off(-7, 3, -4);
        k.at(108).bend( -8,  4).chest(-56, -8, 2).head(46, 10).grip( 5.5, -9.0, 7.5).blade(10, -24, 0).off(-7, 2.5, -5);
        // The half-tick keys creep the wind-up on from chest −56 to −60, so the snap forward at
        // 114 starts from a held pose.
        k.at(110.5).bend( -9,  4).chest(-58, -9, 2).head(47,10).grip( 5.45, -9.0, 7.55).off(-7, 2.5, -5);
        k.at(112.5).bend(-10,  4).chest(-60,-10, 2).head(48,10).grip( 5.4, -9.0, 7.6).off(-7, 2.5, -5);
        k.at(114).ease(1).bend( 30, -4).chest( 44, 14,-2).head(-30,-10).grip( 7.5,-9.0,-3.0).blade(140,-10, 0).off(-1, -11, 14);
        k.at(118).bend( 34, -4).chest( 50, 16,-2).head(-34,-6).grip(7.6, -9.5,-3.5).blade(146,-12, 0).off(-0.6, -12.5, 13.4);
        k.at(127).bend( 26,  0).chest( 10, 12, 0).head(-6,-20).grip( 8.0,-11.0, 0).blade(110,-20, 0).off(-3, -11, 7);
        // GALLOP: alternating strides every 3 ticks ---------------------------
        for (int i = 0; i < 11; i++) {
            // This gives strides at 131, 134 and on to 161, all between GALLOP and LEAP2. Even
            // strides drop the pelvis to −1.6 and bend to 37.
            int tick = 131 + 3 * i;
            boolean left = i % 2 == 0;
            k.at(tick).pelvis(0, left ? -1.6 : -0.6, 0)
                    .bend( left ? 37 : 32, 0).chest(14, 10, -3).head(-10,-36)
                    .grip( 9.0,-12.0, 2.5).blade(104, left ? -42 : -39, 0)
                    .off(-3, -12.5, 8);
        }
        // LEAP2 ---------------------------------------------------------------
        k.at(163).pelvis(0, 1.0,  0).bend( 10,  0).chest(   0, 2, 0).head(0,-10).grip( 7.0, -2.0, 2.0).blade(40, 60, 0).off(-3, -9, 7);
        k.at(170).pelvis(0, 2.0,  0).bend( -8,  0).chest(   0,-12, 0).head(0,  8).grip( 0.6,  5.0,-1.5).blade( 0,118, 0).two(1);
        k.at(176.5).pelvis( 0, 2.4,   0).bend(-14,   0).chest(  0,-18, 0).head( 0,16).grip( 0.6,  5.4, -3.0).blade( 0, 134, 0);
        k.at(183).pelvis( 0, 2.0,   0).bend(-10,   0).chest(  0,-14, 0).head( 0,20).grip( 0.6,  5.2, -2.6).blade( 0, 130, 0);
        k.at(188).pelvis( 0, 0.0,   0).bend( 24,   0).chest(  0, 14, 0).head( 0,-4).grip( 0.3, -2.0,  8.0).blade( 0,  30, 0);
        // CRASH ---------------------------------------------------------------
        k.at(190).ease(1).pelvis(0, -1.0, 0).bend( 46, 0).chest(0, 18, 0).head(0,-30).grip(0, -12, 13).blade(0, -46, 0);
        k.at(194).pelvis(0, -0.4,  0).bend( 38,  0).chest(  0, 14, 0).head(0,-20).grip( 0, -11.4, 12.6).blade( 0, -44, 0);
        k.at(198).bend( 44,   0).chest(  0, 18, 0).head( 0,-26).grip(0, -12.2, 13.0).blade( 0,-48, 0);
        k.at(203).pelvis( 0, 0,   0).bend( 20,   0).chest( 10, 10, 0).head(-6,-10).grip( 3.0, -8.0, 9.0).blade( 0,-40, 0).two(.4).off(-6, -8, 3).right(3.2, -4.0, 20, 4).left(-3.2, 4.0, -6, 4);
        // DISMOUNT + GUARD ----------------------------------------------------
        k.at(207.4)
                .right(3.4, -6.0, 24, 0.9).left(-3.3, 6.2, -6, 0.9);
        k.at(208).ease(1).pelvis( 0, -7,   0).bend( 22,  0).chest(  4, 22, 0).head( 0, -12).grip(1, -15.5,  9.5).blade( 0, -40, 0).two(0).off(-6, -14, 6).right(3.4, -6.0, 24, 0).left(-3.3, 7.6, -6, 0);
        k.at(217).pelvis( 0,-6.4,   0).bend( 18,   0).chest(  6, 18, 0).head(0,  -6).grip(1, -15.0,  9.4).blade( 0, -38, 0);
        k.at(228).ease(2).pelvis( 0, -3.4,   0).bend(  4,   0).chest( 10,  6, 0).head(-4,  -2).grip(6, -9.0,5.0).blade(36, 6, 0).off(-6, -11,3).left(-3.1, 5.0, -6, 1.4);
        k.at(234).right(3.3, -4.4, 20, 1.2).left(-3.0, 3.0, -6, 0);
        k.at(LENGTH).pelvis(0, -1.6, 0).bend( 0, 0).chest( 0, 4, 0).head(0, -4).grip( 0, -9.0, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2).right(3.2, -3.0, 18, 0);
        return k.build();
    }

    @Override
    public double[][] body() { return KEYS; }

    // BODY ------------------------------------------------------------------

    @Override
    public Vec3 carry(UsurperChoreo.Cast c, double t) { return root(c, t).m_82546_(c.origin()); }

    @Override
    public float facing(UsurperChoreo.Cast c, double t) { return c.yaw() + turn(c, t); }

    /** Winding for the round (+1 or −1, from the cast yaw). */
    private static double way(UsurperChoreo.Cast c) {
        // Winding comes only from the parity of floor(yaw × 7); yaw 10 gives 70, which is even, so
        // +1, and yaw 10.2 gives 71, so −1. floorMod keeps negative yaws at 0 or 1.
        return Math.floorMod((int) Math.floor(c.yaw() * 7f), 2) == 0 ? 1 : -1;
    }

    /** The gallop round: swings from the first landing about the crash mark, easing the radius
     *  into [NEAR, FAR] and the height toward the mark's. {@code f} runs 0 to 1. */
    public static Vec3 round(UsurperChoreo.Cast c, double f) {
        Vec3 lz = firstLanding(c); Vec3 mz = crashAt(c);
        Vec3 d = lz.m_82546_(mz).m_82542_(1, 0, 1);
        double r0 = d.m_82553_();
        // When the first landing sits on the mark, the direction from the mark is undefined, so
        // the start angle falls back to the cast yaw.
        double a0 = r0 < 1e-4 ? Math.toRadians(c.yaw()) : Math.atan2(d.f_82481_, d.f_82479_);
        // The round's radius is forced into [NEAR, FAR]; a landing 4 blocks from the mark gallops
        // at 6.
        double r = Mth.m_14008_(r0, NEAR, FAR);
        double p = Mth.m_14008_(f, 0, 1);
        // Sweep progress: mostly linear with a little easing
        var ease = ProtoChoreo.smooth(p);
        // The sweep is 80% linear and 20% eased, so the gallop never stalls at either end.
        double s = 0.2 * ease + 0.8 * p;
        // The radius blend runs 2.5 times faster than the sweep; its input already reaches 1 at p
        // = 0.4. At p = 0 the radius is r0, so the round starts exactly on the first landing.
        double rr = r0 + (r - r0) * ProtoChoreo.smooth(p * 2.5);
        double angle = a0 + way(c) * ROUND * s;
        return new Vec3(mz.f_82479_ + Math.cos(angle) * rr, lz.f_82480_ + (mz.f_82480_ - lz.f_82480_) * p,
                mz.f_82481_ + Math.sin(angle) * rr);
    }

    /** Where the round ends — the second leap's launch point. */
    public static Vec3 gallopEnd(UsurperChoreo.Cast c) { return round(c, 1); }

    /** Where the first leap lands: short of the anchor, offset sideways toward the winding side. */
    public static Vec3 firstLanding(UsurperChoreo.Cast c) {
        Vec3 toward = c.anchor().m_82546_(c.origin()).m_82542_(1, 0, 1);
        Vec3 fwd = toward.m_82556_() < 1e-6 ? UsurperChoreo.forward(c.yaw()) : toward.m_82541_();
        // The side offset uses the same parity test as way(), so the first landing sits on the
        // winding side; the two tests must change together. (−z, x) is fwd turned a quarter turn
        // in the horizontal plane.
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_).m_82490_(
                Math.floorMod((int) Math.floor(c.yaw() * 7f), 2) == 0 ? 4.0 : -4.0);
        // Stand off at most 5 blocks, or half the distance if closer
        double mark = Math.min(5.0, toward.m_82553_() * 0.5);
        // The stand-off is min(5, half the distance): 5 blocks for an anchor 20 away, 3 for one 6
        // away, and 0 when the anchor is at the origin.
        return c.anchor().m_82546_(fwd.m_82490_(mark)).m_82549_(side);
    }

    /** The crash site. */
    public static Vec3 crashAt(UsurperChoreo.Cast c) { return c.mark(); }

    // --- the horse (world space) ----------------------------------------------

    /** An arc from {@code from} to {@code to} with crest {@code arch}; {@code settle} front-loads
     *  the travel and splits the rise into a quarter-sine up and a quarter-cosine down. */
    private static Vec3 leap(Vec3 from, Vec3 to, double f, double arch, boolean settle) {
        double p = Mth.m_14008_(f, 0, 1);
        // The settle plan is 0 at p = 0 and 1 at p = 1, so both ends still land on from and to
        // while more of the travel happens early.
        double plan = settle
                ? 1 - Math.pow(1 - p, 1.35) * (1 - p * 0.15)
                : ProtoChoreo.smooth(p) * 0.3 + p * 0.7;
        // Both settle branches give arch at p = 0.5 and 0 at p = 1, so the crest is continuous.
        // The plain arc sin(πp) is 0 at both ends.
        double rise = settle
                ? (p < 0.5
                    ? arch * Math.sin(Math.PI * 0.5 * p / 0.5)
                    : arch * Math.cos(Math.PI * 0.5 * (p - 0.5) / 0.5))
                : arch * Math.sin(Math.PI * p);
        return from.m_165921_(to, plan).m_82520_(0, rise, 0);
    }

    /** The horse's world position. */
    public static Vec3 horse(UsurperChoreo.Cast c, double t) {
        Vec3 at0 = firstLanding(c), at2 = crashAt(c);
        // Bobbing uses |sin|, so it only lifts the horse, by at most 0.14. restless() is 0 outside
        // the seated span.
        if (t < LEAP1) return c.origin().m_82520_(0, 0.14 * restless(t) * Math.abs(Math.sin((t - SEATED) * 0.66)), 0); // restless bobbing
        if (t < LAND1) return leap(c.origin(), at0, (t - LEAP1) / (LAND1 - LEAP1), HIGH1, false);     // first leap
        // This is a 2-tick dip of up to 0.25 blocks below the first landing.
        if (t < GALLOP) return at0.m_82520_(0, -0.25 * Math.sin(Math.PI * (t - LAND1) / (GALLOP - LAND1)), 0); // landing dip
        // The round starts where the landing dip ends, and at f = 1 it equals gallopEnd(), where
        // the second leap starts, so the path has no jump.
        if (t < LEAP2) return round(c, (t - GALLOP) / (LEAP2 - GALLOP));   // the round
        if (t < CRASH) return leap(gallopEnd(c), at2, (t - LEAP2) / (CRASH - LEAP2), HIGH2, true); // second leap
        return at2;
    }

    /** The horse's pitch in degrees: the travel slope plus the rear, landing kicks and the
     *  restless sway. */
    public static float horsePitch(UsurperChoreo.Cast c, double t) {
        // This is a central difference over 3 ticks, so seg/3 is the per-tick velocity.
        Vec3 ca = horse(c, t + 1.5), cb = horse(c, t - 1.5);
        Vec3 seg = ca.m_82546_(cb);
        double hz = seg.m_165924_() / 3.0;
        // The slope pitch is weighted by horizontal speed over 0.5 blocks per tick, so a
        // near-still horse does not snap toward ±90° from small vertical moves. The max() keeps
        // the horizontal term positive.
        float pitch = (float) (Math.toDegrees(Math.atan2(seg.f_82480_ / 3.0, Math.max(hz, 0.001)))
                * ProtoChoreo.smooth(hz / 0.5));
        // A 14° kick covers the landing, ticks 127–129, and a 16° kick covers ticks 158–164, which
        // start just before LEAP2.
        float kicks = 14f * (float) Math.sin(Math.PI * Mth.m_14008_((t - LAND1) / (GALLOP - LAND1), 0, 1))
                + 16f * (float) Math.sin(Math.PI * Mth.m_14008_((t - 158.0) / 6.0, 0, 1));
        float sway = 15f * (float) Math.sin(Math.PI * Mth.m_14008_((t - SEATED) / 10.0, 0, 1))
                + 5f * restless(t) * (float) Math.sin((t - SEATED) * 0.66);
        // The travel slope is clamped to [−50, 35] before rear, kicks and sway are added; the sum
        // is clamped to [−55, 48].
        return Mth.m_14036_(Mth.m_14036_(pitch, -50f, 35f) + rear(t) + kicks + sway, -55f, 48f);
    }

    /** The rear before the first leap (62–80). */
    private static float rear(double t) {
        // The rear peaks at 34 + 4 = 38°, ramps in over 7 ticks from REAR and fades over 3 ticks
        // from LEAP1. pivot() divides by this 38 peak.
        return (float) ((34.0 + 4.0 * Math.sin((t - REAR) * 0.8)) * ProtoChoreo.smooth((t - REAR) / 7.0)
                * (1 - ProtoChoreo.smooth((t - LEAP1) / 3.0)));
    }

    /** Weight of the horse's restless sway while seated. */
    public static float restless(double t) {
        // The weight ramps in from tick 31 over 7 ticks and fades from tick 55 over 7.
        return (float) (ProtoChoreo.smooth((t - SEATED - 3) / 7.0) * (1 - ProtoChoreo.smooth((t - 55) / 7.0)));
    }

    /** How far the pitch pivot moves back during the rear, 0 to 0.65. */
    public static float pivot(double t) { return 0.65f * Mth.m_14036_(rear(t) / 38f, 0, 1); }

    /** The saddle's offset from the horse origin, rotated by the horse's yaw and pitch. */
    public static Vec3 saddle(UsurperChoreo.Cast c, double t) {
        float s = UsurperKinematics.scale(c.divinity());
        // The pivot distance grows with both the divinity scale and the horse scale. The matrix
        // moves by dz, pitches, then moves back, so the pitch turns about that point. 180 − yaw
        // turns the horse yaw into the matrix's Y rotation.
        float dz = pivot(t) * (s * STEED);
        // Pitch about a point dz along the horse's local Z
        Vector3f p = new Matrix4f().rotateY((float) Math.toRadians(180f - horseYaw(c, t)))
                .translate(0, 0, dz).rotateX((float) Math.toRadians(horsePitch(c, t))).translate(0, 0, -dz)
                .transformPosition(new Vector3f(0, (float) (seat(c) + s), 0));
        return new Vec3(p.x, p.y, p.z);
    }

    /** Weight of the mounted span: eased in over the vault, out at the dismount. */
    private static double riding(double t) {
        // Riding eases in over ticks 20–28 and out over 198–200.
        return ProtoChoreo.smooth((t - VAULT) / 8.0) * (1 - ProtoChoreo.smooth((t - DISMOUNT) / 2.0));
    }

    @Override
    public float tilt(UsurperChoreo.Cast c, double t) {
        return (float) (-horsePitch(c, t) * riding(t));
    }

    /** The horse's visibility, 0 to 1. */
    public static float horseShown(double t) {
        // The horse fades in over ticks 12–22 and out from DISMOUNT over 14 ticks.
        return (float) (ProtoChoreo.smooth((t - 12.0) / 10.0) * (1 - ProtoChoreo.smooth((t - DISMOUNT) / 14.0)));
    }

    /**
     * The seated window is 26 ≤ t < 199, a little wider than SEATED to DISMOUNT.
     */
    public static boolean seated(double t) { return t >= SEATED - 2 && t < DISMOUNT + 1; }

    @Override
    public Vec3 root(UsurperChoreo.Cast c, double t) {
        if (t < VAULT) return c.origin();
        if (t < SEATED) {
            // Hop up into the seat
            double f = (t - VAULT) / 8.0;
            // The hop follows a 0.9-block sine arc over 8 ticks, on top of an eased rise to the
            // seat height.
            return c.origin().m_82520_(0, seat(c) * ProtoChoreo.smooth(f) + 0.9 * Math.sin(Math.PI * f), 0);
        }
        if (t < DISMOUNT) {
            double s = UsurperKinematics.scale(c.divinity());
            // saddle() adds the scale s to the seat height, so it is taken off again here.
            return horse(c, t).m_82549_(saddle(c, t)).m_82492_(0, s, 0);
        }
        // Dismount: hop back off the crash site against the second leap's heading
        Vec3 m = crashAt(c);
        // Heading at tick 164 runs from the gallop end to the crash site, so the rider lands 2.2
        // blocks back from the mark along that line.
        Vec3 off = m.m_82546_(heading(c, 164.0).m_82490_(2.2));
        if (t < OFF) {
            double f = (t - DISMOUNT) / 10.0;
            return m.m_82520_(0, seat(c), 0).m_165921_(off, ProtoChoreo.smooth(f))
                    .m_82520_(0, 0.9 * Math.sin(Math.PI * f), 0);
        }
        return off;
    }

    @Override
    public float holy(double t) {
        return (float) (ProtoChoreo.smooth((t - LAND1) / 6.0)
                * (1 - ProtoChoreo.smooth((t - 212) / 8.0)));
    }

    @Override
    public double reach(double t) { return Math.max(6.0, Math.min(26.0, t)); }

    @Override
    public float cut(int index) { return 8.0f; }

    /** Seat height, scaled by divinity. */
    public static double seat(UsurperChoreo.Cast c) {
        return SEAT * UsurperKinematics.scale(c.divinity());
    }

    // FACING + THE ROUND -------------------------------------------------------

    /** The horse's level heading: toward the first landing before it, toward the crash site
     *  after it. */
    private static Vec3 heading(UsurperChoreo.Cast c, double t) {
        // Before LAND1 the heading runs from the origin to the first landing; from LAND1 on it
        // runs from the gallop end to the crash site.
        Vec3 r = t < LAND1 ? c.origin() : gallopEnd(c);
        Vec3 d = (t < LAND1 ? firstLanding(c) : crashAt(c)).m_82546_(r).m_82542_(1, 0, 1);
        return d.m_82556_() < 1e-6 ? UsurperChoreo.forward(c.yaw()) : d.m_82541_();
    }

    /**
     * This inverts forward(yaw) = (−sin, cos); direction (0, 0, 1) gives 0° and (−1, 0, 0) gives
     * 90°.
     */
    private static float yawOf(Vec3 dir) {
        // forward(yaw) = (-sin, cos)
        return (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
    }

    /** The horse's yaw: the first leap's heading with a restless sway, then following the
     *  round's travel, then turning onto the second leap's heading. */
    public static float horseYaw(UsurperChoreo.Cast c, double t) {
        float base = yawOf(heading(c, LEAP1));
        // Before the first landing, the yaw sways by up to ±13° while the horse is restless.
        if (t <= LAND1) return base + 13f * restless(t) * (float) Math.sin((t - SEATED) * 0.33);
        float bowed = yawOf(heading(c, LEAP2));
        // The sample tick is clamped to 131–161 so the ±2 tangent samples stay within the round,
        // 129 to 163.
        double dt = Mth.m_14008_(t, LAND1 + 4, LEAP2 - 2);
        Vec3 tang = horse(c, dt + 2).m_82546_(horse(c, dt - 2)).m_82542_(1, 0, 1);
        float ty = tang.m_82556_() < 1e-8 ? base : yawOf(tang.m_82541_());
        // Keep the turn going in the round's winding direction
        float sw = Mth.m_14177_(ty - base);
        // If the wrapped turn runs against the winding by more than 90°, a full turn is added so
        // the horse keeps circling one way; with way +1, a turn of −120° becomes 240°.
        if (sw * way(c) < -90f) sw += 360f * way(c);
        // The round's travel direction blends in over the 9 ticks after LAND1.
        base += sw * (float) ProtoChoreo.smooth((t - LAND1) / 9.0);
        return base + Mth.m_14177_(bowed - base) * (float) ProtoChoreo.smooth((t - GALLOP - 29) / 6.0);
    }

    /** The body's turn from the cast yaw: follows the horse while mounted, then faces along
     *  the second leap. */
    @Override
    public float turn(UsurperChoreo.Cast c, double t) {
        float target = t < OFF ? horseYaw(c, t) : yawOf(heading(c, LEAP2));
        // The body's turn eases in over the 6 ticks from VAULT.
        return Mth.m_14177_(target - c.yaw())
                * (float) ProtoChoreo.smooth((t - VAULT) / 6.0);
    }

    // SOUND + PAYLOAD ----------------------------------------------------------

    /** The thrown spear per usurper, held until the crash. */
    private final Map<UUID, UsurperSpearEntity> spears = new HashMap<>();

    @Override
    public void tick(UsurperEntity entity, UsurperChoreo.Cast c, int t, UsurperFrame frame) {
        if (t == 0) track(entity, true);
        if (t == VAULT) entity.sound(SoundEvents.f_11973_, 1.4f, 0.7f);
        if (t == SEATED) entity.sound(SoundEvents.f_11972_, 1.6f, 0.6f);
        if (t == LEAP1 || t == LEAP2) entity.sound(SoundEvents.f_11979_, 1.8f, 0.6f);

        // The throw: at the art target if it is a participant within 48 blocks, else at the anchor.
        if (t == THROW && entity.m_9236_() instanceof ServerLevel level) {
            Vec3 to = c.anchor();
            if (entity.artTarget() != null && level.m_8791_(entity.artTarget()) instanceof Player player
                    && entity.participants().contains(player) && player.m_20270_(entity) < 48f) to = player.m_20182_();
            UsurperSpearEntity thrown = UsurperSpearEntity.hurl(level, entity,
                    frame.blade().leftHand(), to, SPEAR_FLIGHT, 0.2);
            // hurl may return null; then nothing is stored and the crash has no pinned foe.
            if (thrown != null) spears.put(entity.m_20148_(), thrown);
            entity.remark(to);
            entity.sound(SoundEvents.f_12519_, 2.2f, 0.6f);
            entity.sound(SoundEvents.f_215771_, 0.9f, 1.6f);
        }
        if (t == WIND) entity.sound(SoundEvents.f_12376_, 1.6f, 0.7f);
        if (t == FLASH) entity.sound(SoundEvents.f_11669_, 0.9f, 2.0f);

        if (t == LAND1) {
            Vec3 g = firstLanding(c);
            entity.m_9236_().m_5594_(null, BlockPos.m_274446_(g),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1f, 1.2f);
            // Landing damage hits foes within 3 blocks in 3D distance, for 4.
            for (LivingEntity l : entity.foesIn(new AABB(g, g).m_82377_(3, 2, 3)))
                if (l.m_20182_().m_82554_(g) <= 3) entity.hurtFoe(l, 4);
        }
        if (t == CRASH) {
            Vec3 m = crashAt(c);
            // The spear is taken out of the map at the crash, and its pin counts only while the
            // spear is still alive.
            UsurperSpearEntity thrown = spears.remove(entity.m_20148_());
            UUID pin = thrown != null && thrown.m_6084_() ? thrown.pinned().orElse(null) : null;
            entity.m_9236_().m_5594_(null, BlockPos.m_274446_(m),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 2.2f, 0.6f);
            entity.sound(SoundEvents.f_12521_, 1.2f, 0.8f);
            for (LivingEntity l : entity.foesIn(new AABB(m, m).m_82377_(CRASH_R, 3, CRASH_R))) {
                double dist = l.m_20182_().m_82546_(m).m_165924_();
                // The box query is a square, so this trims it to a horizontal circle of CRASH_R
                // and a vertical band of ±3.
                if (dist > CRASH_R || Math.abs(l.m_20186_() - m.f_82480_) > 3) continue;
                // The foe pinned by the spear takes full damage; others fall off with distance
                entity.hurtFoe(l, l.m_20148_().equals(pin) ? 24f : (float) (12 - 6 * dist / CRASH_R));
            }
            // This runs after the damage loop, so the pin was read before crashed() is called.
            if (thrown != null && thrown.m_6084_()) thrown.crashed();
        }
        if (t == DISMOUNT) entity.sound(SoundEvents.f_12034_, 1.2f, 0.7f);
        // Drop any spear still held once the cast is over
        if (t >= c.length()) {
            // This removes any entry still held once the cast reaches its length.
            spears.remove(entity.m_20148_());
        }
    }

    /** Sends the meteor fall sound packet to players within 64 blocks. */
    static void track(UsurperEntity entity, boolean loud) {
        // The packet is sent only from the server level.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        MeteorFallSoundPacket packet = new MeteorFallSoundPacket(entity.m_20148_(), entity.m_19879_(), loud, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        // The squared distance is compared with 64², which is 4096.
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20280_(entity) <= 64.0 * 64.0)
                ModMessages.sendToPlayer(packet, player);
    }
}

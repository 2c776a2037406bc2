/*
 * Computes the body, hand and weapon pose for any time t of a cast for the throw, charge, stars
 * and blink arts, and gives gameplay its timing, flight, smear and hit tests. frame picks a
 * builder by art. Each builder samples a body keyframe table through ProtoSuite.sample and builds
 * a basis from the cast origin (or blink mark), the cast yaw and the sampled offset. It starts
 * from ProtoChoreo.restWeapons and blends each weapon toward an art-specific pose with
 * ProtoChoreo.smooth windows. Thrown and star weapon paths are keyed in cast-local right, up and
 * forward coordinates, and target locks on the cast bend star and blink targets over time through
 * targetMix. Hands reach a fixed length toward weapon spin centres, blades or grips, faded by a
 * carry or entry factor.
 */
package com.example.mymod.prototype;

import com.example.mymod.combat.motion.SkillGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keyframed choreography for the prototype arts: body, hand and weapon poses for each frame
 * of a {@link ProtoChoreo.Cast}, plus the hit geometry that gameplay queries.
 */
public final class ProtoArts {
    /** Easing ids used in the last column of the keyframe tables. */
    private static final int SMOOTH = 0;
    private static final int IN = 1;
    private static final int OUT = 2;

    private ProtoArts() {}

    /**
     * Dispatches on the cast's art; any art not listed, BLINK included, is built by blinkFrame.
     * gameAge reaches the builders as acc, the clock for idle bobbing and jitter, while t is the
     * choreography time.
     */
    static ProtoChoreo.Frame frame(ProtoChoreo.Cast cast, double t, double gameAge) {
        return switch (cast.art()) {
            case THROW -> throwFrame(cast, t, gameAge);
            case CHARGE -> chargeFrame(cast, t, gameAge);
            case STARS -> starsFrame(cast, t, gameAge);
            default -> blinkFrame(cast, t, gameAge);
        };
    }

    /** Multiplier for the weapon silk; reduced while the art has a weapon thrown or twirling. */
    static double weaponSilk(ProtoArt art, double t) {
        // The 0.80 cut ramps in while (t - 3) / 4 goes from 0 to 1, that is t 3 to 7, and ramps
        // out over t 64 to 68, so at full the multiplier is 0.20.
        if (art == ProtoArt.THROW) {
            return 1.0 - 0.80 * ProtoChoreo.smooth((t - 3.0) / 4.0)
                * (1.0 - ProtoChoreo.smooth((t - 64.0) / 4.0));
        }
        // Uses the second value of ProtoSuite.twirl as the weight of the same 0.80 cut.
        if (art == ProtoArt.SUITE) return 1.0 - 0.80 * ProtoSuite.twirl(t)[1];
        // The cut is 0.70 here, so the multiplier bottoms out at 0.30; it ramps in over t 14 to 17
        // and out over t 33 to 37.
        if (art == ProtoArt.ORBIT_REAP) {
            return 1.0 - 0.70 * ProtoChoreo.smooth((t - 14.0) / 3.0)
                * (1.0 - ProtoChoreo.smooth((t - 33.0) / 4.0));
        }
        // Arts without a thrown or twirling weapon keep full silk.
        return 1.0;
    }

    // ------------------------------------------------------------------ contract

    /** 0 while the weapon is in hand, 1 while it is away from the hand. */
    public static double flight(ProtoArt art, int weapon, double t) {
        // x counts ticks since this weapon's release; the in ramp spans x -1 to 2 and the out ramp
        // spans x 42 to 46, starting at THROW_CATCH.
        if (art == ProtoArt.THROW) {
            double x = t - RELEASE[weapon];
            return ProtoChoreo.smooth((x + 1.0) / 3.0) * (1.0 - ProtoChoreo.smooth((x - 42.0) / 4.0));
        }
        // Two windows around the star's contact tick: rising over x -25 to -23 and falling over
        // -14 to -12, then rising over 25 to 27 and falling over 33 to 35.
        if (art == ProtoArt.STARS) {
            double x = t - STAR_CONTACT[weapon];
            return ProtoChoreo.smooth((x + 25.0) / 2.0) * (1.0 - ProtoChoreo.smooth((x + 14.0) / 2.0))
                + ProtoChoreo.smooth((x - 25.0) / 2.0) * (1.0 - ProtoChoreo.smooth((x - 33.0) / 2.0));
        }
        // Weapon 0 counts as away until t 33 and comes back over t 33 to 35; weapons 1 and 2 count
        // as away for the whole art.
        if (art == ProtoArt.BLINK) return weapon == 0 ? 1.0 - ProtoChoreo.smooth((t - 33.0) / 2.0) : 1.0;
        return 0.0;
    }

    /** Blink smears from the grip; every other art smears from the weapon's spin centre. */
    public static Vec3 smearAnchor(ProtoArt art, int weapon, ProtoChoreo.Weapon rest) {
        return art == ProtoArt.BLINK ? rest.grip() : spinCentre(weapon, rest);
    }

    /**
     * The base span is 3.0. For THROW it shrinks to 1.2 when flight is 1. For SUITE weapon 0 it
     * falls to 1.4 at a full twirl. For BLINK, weapon 0 has span 0 before t 33, and the daggers a
     * constant 1.6.
     */
    public static double smearSpan(ProtoArt art, int weapon, double t) {
        if (art == ProtoArt.THROW) return 3.0 - 1.8 * flight(art, weapon, t);
        if (art == ProtoArt.SUITE && weapon == 0) return 3.0 - 1.6 * ProtoSuite.twirl(t)[1];
        if (art == ProtoArt.BLINK) {
            if (weapon != 0) return 1.6;
            return t < 33.0 ? 0.0 : 3.0;
        }
        return 3.0;
    }

    /**
     * Weapon 0 spins about a point 1.7 along its axis and 0.9 to its side from the grip; the
     * others use 1.85 along the axis. thrown applies the inverse offsets, so its path point
     * becomes this centre.
     */
    public static Vec3 spinCentre(int weapon, ProtoChoreo.Weapon rest) {
        return weapon == 0
            ? rest.grip().m_82549_(rest.axis().m_82490_(1.7)).m_82549_(rest.side().m_82490_(0.9))
            : rest.grip().m_82549_(rest.axis().m_82490_(1.85));
    }

    /**
     * Horizontal distance from the cast origin to the anchor; the vertical component is zeroed
     * before the length is taken.
     */
    private static double distance(ProtoChoreo.Cast cast) {
        return cast.anchor().m_82546_(cast.origin()).m_82542_(1.0, 0, 1.0).m_82553_();
    }

    /**
     * Converts a world point into cast-local right, up and forward. Right and forward are dot
     * products with the cast basis, and height is the raw vertical offset from the origin. path
     * and star key their rails in this space.
     */
    private static Vec3 local(ProtoChoreo.Cast cast, Vec3 world) {
        ProtoChoreo.Basis b = ProtoChoreo.basis(cast.origin(), cast.yaw());
        Vec3 d = world.m_82546_(cast.origin());
        return new Vec3(d.m_82526_(b.r()), d.f_82480_, d.m_82526_(b.f()));
    }

    /**
     * Predicts the body basis at time t with the same offset and yaw rule the frame builders use.
     * Points held against the body at a future key (release, catch, rest before and after contact)
     * can then be computed ahead of time.
     */
    private static ProtoChoreo.Basis bodyBasis(ProtoChoreo.Cast cast, double[][] body, double t) {
        double[] p = ProtoSuite.sample(body, t, 6);
        ProtoChoreo.Basis origin = ProtoChoreo.basis(cast.origin(), cast.yaw());
        return ProtoChoreo.basis(origin.at(p[0], p[1], p[2]), (float) (cast.yaw() + p[3]));
    }

    private static Vec3 at(ProtoChoreo.Basis b, double[] p) {
        return b.at(p[0], p[1], p[2]);
    }

    /** Moves a fixed distance from the rest hand toward a target. */
    private static Vec3 reach(Vec3 rest, Vec3 target, double max) {
        Vec3 d = target.m_82546_(rest);
        if (d.m_82556_() < 1.0e-6) return rest;
        return rest.m_82549_(d.m_82541_().m_82490_(max));
    }

    // ================================================================== throw

    private static final int[] RELEASE = {22, 12, 17};
    /**
     * Ticks after release when a thrown weapon reaches the path key at the full cast distance;
     * throwContact adds it to RELEASE, giving 38, 28 and 33 for weapons 0, 1 and 2.
     */
    private static final int THROW_OUT = 16;
    private static final int THROW_BACK = 34;
    /**
     * Ticks after release when the weapon lands on its catch point, the last path key; throwCatch
     * gives 64, 54 and 59.
     */
    private static final int THROW_CATCH = 42;
    /**
     * Rows are the time, then the root's right, up and forward offset from the cast origin, a yaw
     * offset added to the cast yaw, two values passed to the Frame as floats, and the easing id.
     * sample reads six value columns.
     */
    private static final double[][] THROW_BODY = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {8, -.5, .5, -.6, -40, -16, 10, 0},
        {11, -.7, .6, -.7, -55, -18, 12, 0},
        {13, -.4, .5, -.2, 25, 14, -8, 1},
        {15, -.5, .6, -.3, 42, -6, -10, 2},
        {16.5, -.6, .7, -.4, 50, -10, -12, 0},
        {18, -.3, .6, .1, -30, 16, 10, 1},
        {20, -.4, 1.1, -.4, -10, -26, 4, 2},
        {21.5, -.4, 1.4, -.6, 0, -32, 0, 0},
        {23, -.2, .5, .6, 0, 34, 0, 1},
        {26, -.6, .5, .4, -10, 20, 6, 2},
        {32, -1.8, .9, .2, 20, -6, 16, 0},
        {40, -3.0, 1.6, .5, 35, -14, 12, 0},
        {46, -3.4, 1.3, .7, 30, 4, 4, 0},
        {54, -3.2, 1.0, .5, 20, -14, -8, 1},
        {56, -3.1, 1.0, .7, 25, 6, -4, 2},
        {59, -3.4, .9, .4, 38, -14, 8, 1},
        {61, -3.2, .9, .6, 30, 4, 0, 2},
        {64, -3.7, .6, 0, 15, -20, 0, 1},
        {67, -3.5, .4, .2, 15, 2, 0, 2},
        {70, -3.4, .2, .3, 15, 0, 0, 0},
    };
    /**
     * Spin angle in degrees against ticks since release, converted with Math.toRadians in thrown;
     * the negative keys wind the blade up before it leaves the hand.
     */
    private static final double[][] THROW_SPIN = {
        {-24, 0, 0}, {-12, 20, 0}, {-6, 90, 0}, {0, 300, 0}, {6, 760, 0},
        {16, 1500, 0}, {22, 1800, 0}, {26, 1960, 0}, {34, 2680, 0},
        {42, 3380, 0}, {48, 3520, 0}, {56, 3560, 0},
    };
    /**
     * Starting spin-centre point of each weapon in the body basis, used until the weapon leaves
     * and as the first path key.
     */
    private static final double[][] THROW_HOLD = {
        {0, 4.3, -.1}, {-1.9, 2.9, .1}, {1.9, 1.9, .3},
    };
    /** Blade plane normal per weapon as {right, up, forward}: held, outbound and returning. */
    private static final double[][] THROW_HOLD_N = {
        {0, 1, .2}, {1, 0, -.3}, {1, 0, .3},
    };
    /**
     * Blade plane normals in the cast basis for the outbound leg, blended in with leave.
     */
    private static final double[][] THROW_OUT_N = {
        {.25, 1, 0}, {1, .35, 0}, {1, -.35, 0},
    };
    /**
     * Normals for the return leg, blended in over 18 to 28 ticks after release.
     */
    private static final double[][] THROW_BACK_N = {
        {-.25, 1, .1}, {1, -.3, .3}, {1, .3, -.3},
    };
    /**
     * Catch point in the body basis as posed at release + THROW_CATCH; path turns it into the
     * final cast-local key.
     */
    private static final double[][] THROW_CATCH_AT = {
        {1.2, 2.3, .6}, {-1.3, 2.6, .6}, {1.3, 2.4, .6},
    };

    public static int throwContact(int weapon) { return RELEASE[weapon] + THROW_OUT; }

    public static int throwRelease(int weapon) { return RELEASE[weapon]; }

    public static int throwCatch(int weapon) { return RELEASE[weapon] + THROW_CATCH; }

    /**
     * Samples the body and adds a 0.12 bob to the root height that fades over t 0 to 6. Each
     * weapon blends from rest onto thrown, then back to rest. The hands reach for the spin centres
     * of the flying weapons.
     */
    private static ProtoChoreo.Frame throwFrame(ProtoChoreo.Cast cast, double t, double acc) {
        ProtoChoreo.Basis draft = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double[] p = ProtoSuite.sample(THROW_BODY, t, 6);
        double rise = p[1] + .12 * Math.sin(acc * .08) * (1.0 - ProtoChoreo.smooth(t / 6.0));
        Vec3 root = draft.at(p[0], rise, p[2]);
        float yaw = (float) (cast.yaw() + p[3]);
        ProtoChoreo.Basis b = ProtoChoreo.basis(root, yaw);
        // Rest poses are taken in the moving body basis, so weapons still in hand follow the
        // sampled body.
        ProtoChoreo.Weapon[] held = ProtoChoreo.restWeapons(b, acc);
        ProtoChoreo.Weapon[] weapons = new ProtoChoreo.Weapon[3];
        Vec3[] balanceCenter = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            // balanceCenter keeps each flight pose's spin centre before it is blended with rest;
            // the hands aim at these points.
            ProtoChoreo.Weapon flight = thrown(cast, i, t, b);
            balanceCenter[i] = spinCentre(i, flight);
            double back = t - RELEASE[i];
            // The first blend spans t 0 to 6. The second uses back - 42 over 6 ticks, so each
            // weapon settles at rest from its own catch tick (64, 54 or 59).
            weapons[i] = held[i]
                .lerp(flight, ProtoChoreo.smooth(t / 6.0))
                .lerp(held[i], ProtoChoreo.smooth((back - 42.0) / 6.0));
        }
        Vec3 rightRest = b.at(.55, 2.45, 0);
        Vec3 leftRest = b.at(-.55, 2.45, 0);
        // Hands lift into reach over t 0 to 5 and drop back over t 62 to 70.
        double carry = ProtoChoreo.smooth(t / 5.0) * (1.0 - ProtoChoreo.smooth((t - 62.0) / 8.0));
        // The right hand follows weapon 2's centre, then switches to weapon 0's over t 17.5 to
        // 20.5, between weapon 2's release at 17 and weapon 0's at 22.
        Vec3 rightValue = reach(
            rightRest,
            balanceCenter[2].m_165921_(balanceCenter[0], ProtoChoreo.smooth((t - 17.5) / 3.0)),
            1.30
        );
        Vec3 leftValue = reach(leftRest, balanceCenter[1], 1.30);
        // Window rising over t 18.5 to 20.5 and falling over 22.5 to 24.5, in which the left hand
        // turns toward weapon 0 around its release.
        double picking = ProtoChoreo.smooth((t - 18.5) / 2.0)
            * (1.0 - ProtoChoreo.smooth((t - 22.5) / 2.0));
        leftValue = leftValue.m_165921_(reach(leftRest, balanceCenter[0], 1.25), picking);
        // carry blends from a low resting hand to the reach point; at carry 0 both hands sit at
        // the body-relative rest.
        Vec3 right = b.at(.62, 1.55, .30).m_165921_(rightValue, carry);
        Vec3 left = b.at(-.62, 1.55, .30).m_165921_(leftValue, carry);
        return new ProtoChoreo.Frame(
            root, yaw, (float) p[4], (float) p[5], right, left, weapons, (float) (.40 * carry)
        );
    }

    /**
     * Builds one flying weapon. The cast basis drives the flight, while from, the body basis, only
     * places the held start and held normal. leave ramps from one tick before release to two
     * after, moving the centre from the hold point to the path point. The plane normal turns from
     * held to outbound with leave and then toward the return normal. turn spins axis and side
     * within that plane.
     */
    private static ProtoChoreo.Weapon thrown(
        ProtoChoreo.Cast cast, int weapon, double t, ProtoChoreo.Basis from
    ) {
        ProtoChoreo.Basis b = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double after = t - RELEASE[weapon];
        double turn = Math.toRadians(ProtoSuite.sample(THROW_SPIN, after, 1)[0]);
        double leave = ProtoChoreo.smooth((after + 1.0) / 3.0);
        Vec3 held = at(from, THROW_HOLD[weapon]);
        // At leave <= 0 the held point is used as is, and path is not built.
        Vec3 grip = leave <= 0 ? held
            : held.m_165921_(b.at(0, 0, 0).m_82549_(path(cast, weapon, after)), leave);
        double[] a = THROW_HOLD_N[weapon];
        double[] c = THROW_OUT_N[weapon];
        double[] r = THROW_BACK_N[weapon];
        Vec3 home = from.dir(a[0], a[1], a[2]);
        Vec3 away = b.dir(c[0], c[1], c[2]);
        Vec3 back = b.dir(r[0], r[1], r[2]);
        Vec3 plane = ProtoChoreo.nlerp(home, away, leave);
        plane = ProtoChoreo.nlerp(plane, back, ProtoChoreo.smooth((after - 18.0) / 10.0));
        // u is cast forward with its part along the plane normal removed, then normalised, so it
        // lies in the blade plane; n is the in-plane direction across u. Forward must not be
        // parallel to the normal.
        Vec3 u = b.f().m_82546_(plane.m_82490_(b.f().m_82526_(plane))).m_82541_();
        Vec3 n = plane.m_82537_(u);
        // Weapon 0 spins one way and weapons 1 and 2 the other; axis and side turn together and
        // stay perpendicular.
        double sign = weapon == 0 ? 1.0 : -1.0;
        Vec3 axis = u.m_82490_(Math.cos(turn)).m_82549_(n.m_82490_(sign * Math.sin(turn)));
        Vec3 side = u.m_82490_(-Math.sin(turn)).m_82549_(n.m_82490_(sign * Math.cos(turn)));
        // Inverts spinCentre's offsets so the returned weapon's spin centre equals grip, the
        // blended path point.
        Vec3 origin = weapon == 0
            ? grip.m_82546_(axis.m_82490_(1.7)).m_82546_(side.m_82490_(0.9))
            : grip.m_82546_(axis.m_82490_(1.85));
        // Glow rises from 0.45 to 0.95 with leave and falls back over after 40 to 44, starting two
        // ticks before the catch.
        float glow = (float) (0.45 + 0.50 * leave
            * (1.0 - ProtoChoreo.smooth((after - (THROW_CATCH - 2.0)) / 4.0)));
        return new ProtoChoreo.Weapon(origin, axis, side, glow);
    }

    /**
     * Returns the weapon's offset from the cast origin t ticks after release, as a world vector.
     * The first key is the held point at release and the last the catch point at release + 42,
     * both predicted with bodyBasis. At key 16 each weapon reaches forward distance, and keys 34
     * and 38 bring it back through apex and stage.
     */
    private static Vec3 path(ProtoChoreo.Cast cast, int weapon, double t) {
        ProtoChoreo.Basis b = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double distance = distance(cast);
        // Example: an anchor 3 blocks above the origin gives arc 4, so weapon 0 crosses the
        // distance at height 4.6.
        double arc = cast.anchor().f_82480_ - cast.origin().f_82480_ + 1.0;
        int release = RELEASE[weapon];
        Vec3 held = local(cast, at(bodyBasis(cast, THROW_BODY, release), THROW_HOLD[weapon]));
        Vec3 land = local(cast, at(
            bodyBasis(cast, THROW_BODY, release + THROW_CATCH), THROW_CATCH_AT[weapon]
        ));
        Vec3 apex = switch (weapon) {
            case 1 -> new Vec3(-.2, arc + .2, distance);
            case 2 -> new Vec3(.2, arc + .3, distance);
            default -> new Vec3(0, arc + .8, distance);
        };
        // stage, keyed at 38, lies 55% of the way from apex to land plus a per-weapon offset.
        Vec3 stage = apex.m_165921_(land, .55).m_82549_(switch (weapon) {
            case 1 -> new Vec3(1.6, 1.0, 0);
            case 2 -> new Vec3(0, 2.6, 0);
            default -> new Vec3(.6, -.9, 0);
        });
        double[][] keys = switch (weapon) {
            case 1 -> new double[][] {
                {0, held.f_82479_, held.f_82480_, held.f_82481_, 0},
                {6, -5.0, 3.6, .45 * distance, 0},
                {11, -2.2, arc + 1.2, distance - 1.6, 0},
                {16, .2, arc + .1, distance, 1},
                {20, 3.0, arc + 1.2, distance + 2.2, 2},
                {24, 2.6, arc + 3.0, distance + 3.4, 0},
                {28, 1.2, arc + 2.4, distance + 2.4, 0},
                {34, apex.f_82479_, apex.f_82480_, apex.f_82481_, 1},
                {38, stage.f_82479_, stage.f_82480_, stage.f_82481_, 2},
                {42, land.f_82479_, land.f_82480_, land.f_82481_, 0}
            };
            case 2 -> new double[][] {
                {0, held.f_82479_, held.f_82480_, held.f_82481_, 0},
                {6, 4.2, .2, .5 * distance, 0},
                {11, 2.0, arc - .2, distance - 1.4, 0},
                {16, -.2, arc, distance, 1},
                {20, -3.2, arc + .6, distance + 2.0, 2},
                {24, -2.8, arc + 2.6, distance + 3.2, 0},
                {28, -1.2, arc + 2.0, distance + 2.4, 0},
                {34, apex.f_82479_, apex.f_82480_, apex.f_82481_, 1},
                {38, stage.f_82479_, stage.f_82480_, stage.f_82481_, 2},
                {42, land.f_82479_, land.f_82480_, land.f_82481_, 0}
            };
            default -> new double[][] {
                {0, held.f_82479_, held.f_82480_, held.f_82481_, 0},
                {6, .4, 8.5, .4 * distance, 0},
                {11, .2, arc + 3.5, distance - 1.5, 0},
                {16, 0, arc + .6, distance, 1},
                {20, 0, 0, distance + 3.5, 2},
                {24, 0, 3.8, distance + 5.0, 0},
                {28, 0, 4.5, distance + 3.0, 0},
                {34, apex.f_82479_, apex.f_82480_, apex.f_82481_, 1},
                {38, stage.f_82479_, stage.f_82480_, stage.f_82481_, 2},
                {42, land.f_82479_, land.f_82480_, land.f_82481_, 0}
            };
        };
        // q is right, up and forward; up is added as a plain vertical, matching how local measures
        // height.
        double[] q = ProtoSuite.sample(keys, t, 3);
        return b.r().m_82490_(q[0]).m_82520_(0, q[1], 0).m_82549_(b.f().m_82490_(q[2]));
    }

    // ================================================================== charging heavy cut

    public static final int CHARGE_CONTACT = 58;
    /**
     * Ticks of the three charge steps; each one drives a vibration pulse, a swirl ramp and a
     * 2.4-tick lag in chargeClock.
     */
    private static final double[] CHARGE_STEPS = {14, 30, 46};
    /**
     * Same layout as THROW_BODY; the root climbs through the steps, lunges forward at 58
     * (CHARGE_CONTACT) and returns to zero at 80.
     */
    private static final double[][] CHARGE_BODY = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {10, -.2, .5, -.3, -15, -8, 4, 0},
        {14, -.3, .9, -.4, -20, -12, 5, 2},
        {18, -.3, .95, -.4, -20, -12, 5, 0},
        {26, .2, 1.6, -.6, 15, -16, -4, 0},
        {30, .3, 2.0, -.7, 20, -20, -5, 2},
        {34, .3, 2.05, -.7, 20, -20, -5, 0},
        {42, -.1, 2.7, -.9, -10, -24, 4, 0},
        {46, -.2, 3.1, -1.0, -25, -28, 6, 2},
        {50, -.3, 3.3, -1.1, -45, -32, 10, 0},
        {54, -.35, 3.35, -1.1, -62, -36, 12, 0},
        {58, .2, 1.0, 1.4, 30, 40, -14, 1},
        {61, .5, .8, 1.2, 55, 24, -10, 2},
        {65, .4, 1.4, -1.4, 40, -26, -6, 2},
        {70, .3, 1.4, -2.6, 22, -16, -4, 0},
        {75, .15, .8, -3.0, 8, -6, 0, 0},
        {80, 0, .4, -3.1, 0, 0, 0, 0},
    };
    /**
     * Rail for polar: the time, axis yaw in degrees, distance along the axis, height above the
     * root, pitch in degrees, lead id, and easing id.
     */
    private static final double[][] CHARGE_SCYTHE = {
        {0, 90, .4, 1.9, 75, 3, 0},
        {10, 0, .9, 2.4, 82, 3, 0},
        {14, 0, 1.0, 2.7, 84, 3, 2},
        {18, 0, 1.0, 2.75, 84, 3, 0},
        {26, 0, 1.1, 3.3, 86, 3, 0},
        {30, 0, 1.2, 3.6, 87, 3, 2},
        {34, 0, 1.2, 3.65, 87, 3, 0},
        {42, 0, 1.3, 4.1, 88, 3, 0},
        {46, 0, 1.3, 4.4, 88, 3, 2},
        {50, -80, 1.4, 4.4, 55, 1, 0},
        {54, -140, 1.7, 4.3, 40, 1, 0},
        {58, 0, 3.4, 1.6, -12, 1, 1},
        {61, 85, 3.0, 1.2, -18, 1, 2},
        {66, 130, 1.8, 1.8, 20, 1, 0},
        {74, 110, 0.8, 2.0, 60, 3, 0},
        {80, 90, 0.4, 1.9, 75, 3, 0},
    };

    /**
     * The scythe, weapon 0, follows CHARGE_SCYTHE with a vibration on its grip. Weapons 1 and 2
     * orbit the body, then pass through a hidden pose and a link pose before returning to rest.
     * entry fades the scythe and both hands in over t 0 to 6 and out over 70 to 80.
     */
    private static ProtoChoreo.Frame chargeFrame(ProtoChoreo.Cast cast, double t, double acc) {
        ProtoChoreo.Basis water = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double[] p = ProtoSuite.sample(CHARGE_BODY, t, 6);
        Vec3 root = water.at(p[0], p[1], p[2]);
        float yaw = (float) (cast.yaw() + p[3]);
        ProtoChoreo.Basis b = ProtoChoreo.basis(root, yaw);
        ProtoChoreo.Weapon[] held = ProtoChoreo.restWeapons(b, acc);
        ProtoChoreo.Weapon[] weapons = new ProtoChoreo.Weapon[3];
        double entry = ProtoChoreo.smooth(t / 6.0) * (1.0 - ProtoChoreo.smooth((t - 70.0) / 10.0));
        double steps = 0;
        // Each step adds one sine pulse driven by (t - step) / 4. vibrate scales their sum by
        // 0.050 and adds 0.070 over a window rising at t 50 to 53 and falling at 56 to 57.5, just
        // before contact at 58.
        for (double step : CHARGE_STEPS) steps += Math.sin(Math.PI * Mth.m_14008_((t - step) / 4.0, 0, 1));
        double vibrate = 0.050 * steps + 0.070 * ProtoChoreo.smooth((t - 50.0) / 3.0)
            * (1.0 - ProtoChoreo.smooth((t - 56.0) / 1.5));
        // Sines of game age at a different rate per axis set the jitter direction, scaled to
        // vibrate.
        Vec3 sway = new Vec3(
            Math.sin(acc * 2.9), Math.sin(acc * 3.7 + 1.0), Math.sin(acc * 3.3 + 2.0)
        ).m_82490_(vibrate);
        // polar gets the cast basis and the body root, so the rail's yaw is taken from the cast
        // yaw, not the body's.
        ProtoChoreo.Weapon blade = polar(water, root, CHARGE_SCYTHE, t);
        weapons[0] = held[0].lerp(
            new ProtoChoreo.Weapon(blade.grip().m_82549_(sway), blade.axis(), blade.side(),
                (float) (0.30 + 0.70 * charge(t))),
            entry
        );
        double swirl = 0;
        for (double step : CHARGE_STEPS) swirl += ProtoChoreo.smooth((t - step) / 3.0);
        // chargeClock lags t by up to 2.4 ticks per step, so the orbit slows as each step lands.
        double swarmTime = chargeClock(t);
        for (int blade2 = 1; blade2 <= 2; blade2++) {
            // along is held to 0..56 and weapon 2 runs 3 ticks behind, starting half a turn
            // opposite. The quadratic term speeds the orbit: at along 56 the angle is 1.68 +
            // 18.816 = 20.496 radians past its start.
            double along = Math.max(0, Math.min(56.0, swarmTime - (blade2 == 1 ? 0 : 3)));
            double angle = (blade2 == 1 ? 0 : Math.PI) + 0.030 * along + 0.006 * along * along;
            // With all three swirl ramps done, swirl is 3. The radius then shrinks from 2.7 to
            // 1.8, the centre rises from 2.0 to 2.9 and the vertical tilt falls from 0.9 to 0.225,
            // with opposite signs for the two weapons.
            double radius = 2.7 - 0.3 * swirl;
            double vertical = (blade2 == 1 ? 0.9 : -0.9) * (1.0 - 0.25 * swirl);
            Vec3 grip = b.at(
                radius * Math.cos(angle), 2.0 + 0.3 * swirl + vertical * Math.sin(angle),
                radius * Math.sin(angle)
            );
            ProtoChoreo.Weapon orbit = new ProtoChoreo.Weapon(
                grip,
                b.dir(-Math.sin(angle), vertical * 0.4 * Math.cos(angle), Math.cos(angle)),
                b.u(), (float) (0.30 + 0.60 * charge(t))
            );
            double side = blade2 == 1 ? -1 : 1;
            ProtoChoreo.Weapon hidden = new ProtoChoreo.Weapon(
                b.at(side * 1.6, 3.4, -0.9), b.dir(side * 0.8, 0.5, -0.4),
                b.dir(0, 0, 1), 0.7f
            );
            ProtoChoreo.Weapon link = new ProtoChoreo.Weapon(
                b.at(side * 1.4, 1.2, 1.4), b.dir(side * 0.5, -0.20, 1.0),
                b.dir(-side, 0, 0), 1.0f
            );
            // Blend chain: orbit over t 0 to 6, hidden over 50 to 54, link over 56.5 to 58.5
            // around contact at 58, rest over 62 to 72. Each later lerp takes over as its weight
            // reaches 1.
            weapons[blade2] = held[blade2]
                .lerp(orbit, ProtoChoreo.smooth(t / 6.0))
                .lerp(hidden, ProtoChoreo.smooth((t - 50.0) / 4.0))
                .lerp(link, ProtoChoreo.smooth((t - 56.5) / 2.0))
                .lerp(held[blade2], ProtoChoreo.smooth((t - 62.0) / 10.0));
        }
        Vec3 rightRest = b.at(.55, 2.45, 0);
        Vec3 leftRest = b.at(-.55, 2.45, 0);
        // Both hands track weapon 0's spin centre. The left starts from a raised side pose that
        // climbs with swirl and switches to reaching over t 48 to 52.
        Vec3 rightValue = reach(rightRest, spinCentre(0, weapons[0]), 1.30);
        Vec3 leftValue = b.at(-1.3, 2.3 + 0.25 * swirl, 0.3)
            .m_165921_(reach(leftRest, spinCentre(0, weapons[0]), 1.2), ProtoChoreo.smooth((t - 48.0) / 4.0));
        Vec3 right = b.at(.62, 1.55, .30).m_165921_(rightValue, entry);
        Vec3 left = b.at(-.62, 1.55, .30).m_165921_(leftValue, entry);
        // Here the last Frame value is the charge level itself rather than 0.40 of carry.
        return new ProtoChoreo.Frame(
            root, yaw, (float) p[4], (float) p[5], right, left, weapons, (float) charge(t)
        );
    }

    /**
     * Once all three ramps are complete the clock reads t - 7.2, so at t 60 the orbit sees 52.8.
     */
    private static double chargeClock(double t) {
        double value = t;
        for (double step : CHARGE_STEPS) value -= 2.4 * ProtoChoreo.smooth((t - step) / 4.0);
        return value;
    }

    /**
     * Three 8-tick ramps start at t 6, 22 and 38 with weights 0.25, 0.30 and 0.45, which sum to 1.
     * The total fades over t 58 to 64, from contact.
     */
    public static double charge(double t) {
        double gather = 0.25 * ProtoChoreo.smooth((t - 6.0) / 8.0)
            + 0.30 * ProtoChoreo.smooth((t - 22.0) / 8.0)
            + 0.45 * ProtoChoreo.smooth((t - 38.0) / 8.0);
        return gather * (1.0 - ProtoChoreo.smooth((t - 58.0) / 6.0));
    }

    // ================================================================== fan cut (gameplay contract)

    public static final double FAN_RADIUS = 7.0;
    /**
     * Half-angle of the fan, passed to SkillGeometry.sector together with the cast yaw.
     */
    public static final double FAN_HALF_ANGLE = 50.0;

    /**
     * If the cast has no from value, the fan sits one block below the cast origin; otherwise it
     * keeps the origin's x and z at the anchor's height.
     */
    public static Vec3 fanOrigin(ProtoChoreo.Cast cast) {
        return cast.from() == null
            ? cast.origin().m_82520_(0, -1.0, 0)
            : new Vec3(cast.origin().f_82479_, cast.anchor().f_82480_, cast.origin().f_82481_);
    }

    public static boolean fanHits(ProtoChoreo.Cast cast, AABB box) {
        return fanHits(cast, box, FAN_RADIUS);
    }

    /**
     * The box's bottom centre must lie from 1 below to 3 above the fan origin; an origin at y 64
     * accepts bottoms 63 to 67. The box is then cut to a one-block slab at the origin height,
     * keeping its x and z extent, and that slab goes to the sector test.
     */
    public static boolean fanHits(ProtoChoreo.Cast cast, AABB box, double radius) {
        Vec3 mid = new Vec3((box.f_82288_ + box.f_82291_) * .5, box.f_82289_, (box.f_82290_ + box.f_82293_) * .5);
        Vec3 rel = mid.m_82546_(fanOrigin(cast));
        if (rel.f_82480_ < -1.0 || rel.f_82480_ > 3.0) return false;
        Vec3 origin = fanOrigin(cast);
        AABB plane = new AABB(box.f_82288_, origin.f_82480_, box.f_82290_,
            box.f_82291_, origin.f_82480_ + 1.0, box.f_82293_);
        return SkillGeometry.sector(origin, cast.yaw(), radius, FAN_HALF_ANGLE, 2.0, plane);
    }

    // ================================================================== burst stars

    public static final double STAR_RADIUS = 1.6;
    /**
     * Contact tick of each star weapon; they land in order 1, 2, 0, ten ticks apart.
     */
    private static final int[] STAR_CONTACT = {56, 36, 46};
    /**
     * Each tell comes 28 ticks before that star's contact.
     */
    private static final int[] STAR_TELL = {28, 8, 18};
    /**
     * Same layout as THROW_BODY; the root shifts right for the contact at 36, left for 46 and
     * centred for 56, then returns to zero at 90.
     */
    private static final double[][] STARS_BODY = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {10, .8, 1.6, -.6, -20, -20, -8, 0},
        {20, 1.8, 3.0, -1.0, -25, -24, -12, 0},
        {30, 2.2, 3.6, -1.2, -22, -28, -14, 0},
        {36, 1.8, 3.0, -.6, -18, 32, 10, 1},
        {39, 1.2, 3.2, -.8, -5, 8, 4, 2},
        {44, -1.6, 3.6, -1.2, 22, -26, 12, 0},
        {46, -1.5, 3.0, -.6, 20, 32, -10, 1},
        {49, -1.0, 3.2, -.8, 8, 8, -4, 2},
        {53, 0, 4.2, -1.6, 0, -34, 0, 0},
        {56, 0, 3.2, -.6, 0, 40, 0, 1},
        {60, 0, 3.4, -.8, 0, 14, 0, 2},
        {66, 0, 3.0, -.8, 0, -10, 0, 0},
        {72, 0, 2.4, -.6, 0, -12, 0, 0},
        {82, 0, 1.4, -.4, 0, -14, 0, 0},
        {90, 0, 0, 0, 0, 0, 0, 0},
    };
    /** Rest position of each star weapon against the body: {right, up, forward}. */
    private static final double[][] STAR_REST = {
        {1.30, 1.90, .15}, {-.95, 2.75, -.60}, {.95, 2.75, -.60}
    };

    public static int starContact(int star) { return STAR_CONTACT[star]; }

    public static int starTell(int star) { return STAR_TELL[star]; }

    /**
     * Takes the first lock whose step matches, at full weight whatever its timing; with no match
     * it returns the unlocked slot.
     */
    public static Vec3 starPoint(ProtoChoreo.Cast cast, int star) {
        for (ProtoChoreo.TargetLock lock : cast.targets()) {
            if (lock.step() == star) return lock.point();
        }
        return originalStarPoint(cast, star);
    }

    /** Morphs from the original cast-frame strike slot to the frozen point for only this star step. */
    public static Vec3 starPoint(ProtoChoreo.Cast cast, int star, double t) {
        for (ProtoChoreo.TargetLock lock : cast.targets()) {
            if (lock.step() == star) {
                return originalStarPoint(cast, star)
                    .m_165921_(lock.point(), targetMix(cast, lock, t));
            }
        }
        return originalStarPoint(cast, star);
    }

    /**
     * Slots in the anchor's basis: star 0 is 1.8 ahead, star 1 is 1.8 left and star 2 is 1.8
     * right, both 0.6 behind; any other index uses star 0's slot.
     */
    private static Vec3 originalStarPoint(ProtoChoreo.Cast cast, int star) {
        ProtoChoreo.Basis b = ProtoChoreo.basis(cast.anchor(), cast.yaw());
        return switch (star) {
            case 1 -> b.at(-1.8, 0, -0.6);
            case 2 -> b.at(1.8, 0, -0.6);
            default -> b.at(0, 0, 1.8);
        };
    }

    /**
     * Blend weight for one lock, ramping from the tempo time of the lock's at value to that of at
     * + 3. Math.max keeps the divisor at least 0.001, so equal or reversed times switch almost at
     * once instead of dividing by zero.
     */
    private static double targetMix(ProtoChoreo.Cast cast, ProtoChoreo.TargetLock lock, double t) {
        double start = ProtoChoreo.tempo(cast.art(), lock.at());
        double ready = ProtoChoreo.tempo(cast.art(), lock.at() + 3);
        return ProtoChoreo.smooth((t - start) / Math.max(0.001, ready - start));
    }

    /**
     * Each star weapon leaves rest over 26 to 22 ticks before its contact, follows star, and
     * returns over 30 to 34 ticks after. blade holds a point 1.8 along each axis for the hands.
     * The root bob fades out over t 0 to 6 and back in from 84.
     */
    private static ProtoChoreo.Frame starsFrame(ProtoChoreo.Cast cast, double t, double acc) {
        ProtoChoreo.Basis water = ProtoChoreo.basis(cast.origin(), cast.yaw());
        double[] p = ProtoSuite.sample(STARS_BODY, t, 6);
        double rise = p[1] + .12 * Math.sin(acc * .08)
            * (1.0 - ProtoChoreo.smooth(t / 6.0) + ProtoChoreo.smooth((t - 84.0) / 6.0));
        Vec3 root = water.at(p[0], rise, p[2]);
        float yaw = (float) (cast.yaw() + p[3]);
        ProtoChoreo.Basis b = ProtoChoreo.basis(root, yaw);
        ProtoChoreo.Weapon[] held = ProtoChoreo.restWeapons(b, acc);
        ProtoChoreo.Weapon[] weapons = new ProtoChoreo.Weapon[3];
        Vec3[] blade = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double after = t - STAR_CONTACT[i];
            weapons[i] = held[i].lerp(star(cast, i, t, acc),
                ProtoChoreo.smooth((after + 26.0) / 4.0)
                    * (1.0 - ProtoChoreo.smooth((after - 30.0) / 4.0)));
            blade[i] = weapons[i].grip().m_82549_(weapons[i].axis().m_82490_(1.8));
        }
        Vec3 rightRest = b.at(.55, 2.45, 0);
        Vec3 leftRest = b.at(-.55, 2.45, 0);
        double carry = ProtoChoreo.smooth(t / 6.0) * (1.0 - ProtoChoreo.smooth((t - 80.0) / 10.0));
        // The right hand moves from weapon 2's blade point to weapon 0's over t 48 to 52. The left
        // moves from weapon 1's toward weapon 0's over t 50 to 54 and back over 60 to 66.
        Vec3 rightValue = reach(
            rightRest,
            blade[2].m_165921_(blade[0], ProtoChoreo.smooth((t - 48.0) / 4.0)),
            1.30
        );
        Vec3 leftValue = reach(
            leftRest,
            blade[1].m_165921_(
                blade[0], ProtoChoreo.smooth((t - 50.0) / 4.0)
                    * (1.0 - ProtoChoreo.smooth((t - 60.0) / 6.0))
            ),
            1.30
        );
        Vec3 right = b.at(.62, 1.55, .30).m_165921_(rightValue, carry);
        Vec3 left = b.at(-.62, 1.55, .30).m_165921_(leftValue, carry);
        return new ProtoChoreo.Frame(
            root, yaw, (float) p[4], (float) p[5], right, left, weapons, (float) (.40 * carry)
        );
    }

    /**
     * The rail is in cast-local space, with time relative to contact. It leaves the rest slot as
     * posed 24 ticks before contact, swings up to the side and hovers at returnHigh over the
     * target. It drops to returnLow at contact, dips 0.35 and holds until 25, then rises and ends
     * on the rest slot as posed 34 ticks after. The axis hangs downward and rolls on the way out
     * and back.
     */
    private static ProtoChoreo.Weapon star(
        ProtoChoreo.Cast cast, int star, double t, double acc
    ) {
        ProtoChoreo.Basis b = ProtoChoreo.basis(cast.origin(), cast.yaw());
        int contact = STAR_CONTACT[star];
        double offset = t - contact;
        // point follows the lock blend at t, so a lock that arrives late still moves the hover and
        // the drop.
        Vec3 point = local(cast, starPoint(cast, star, t));
        // Star 0 stops 2.55 above the point and the others 3.7; returnHigh is another 6.5 up.
        double ringHeight = star == 0 ? 2.55 : 3.7;
        double returnLow = point.f_82480_ + ringHeight;
        double returnHigh = returnLow + 6.5;
        Vec3 start = local(cast, at(
            bodyBasis(cast, STARS_BODY, contact - 24), STAR_REST[star]
        ));
        Vec3 home = local(cast, at(
            bodyBasis(cast, STARS_BODY, contact + 34), STAR_REST[star]
        ));
        // The lift swings 1.8 toward the point's side; a point straight ahead (x 0) counts as the
        // right.
        double side = Math.signum(point.f_82479_ == 0 ? 1.0 : point.f_82479_) * 1.8;
        Vec3 lift = start.m_165921_(new Vec3(point.f_82479_, returnHigh, point.f_82481_), .50)
            .m_82520_(side, 3.0, 0);
        Vec3 descent = new Vec3(point.f_82479_, returnLow + 4.5, point.f_82481_)
            .m_165921_(home, .50).m_82520_(0, 2.0, 0);
        double[][] rail = {
            {-24, start.f_82479_, start.f_82480_, start.f_82481_, 0},
            {-18, lift.f_82479_, lift.f_82480_, lift.f_82481_, 0},
            {-12, point.f_82479_, returnHigh, point.f_82481_, 2},
            {-4, point.f_82479_, returnHigh + 1.0, point.f_82481_, 0},
            {-2.5, point.f_82479_, returnHigh + 1.1, point.f_82481_, 0},
            {0, point.f_82479_, returnLow, point.f_82481_, 1},
            {1.2, point.f_82479_, returnLow - .35, point.f_82481_, 2},
            {3, point.f_82479_, returnLow - .10, point.f_82481_, 0},
            {25, point.f_82479_, returnLow - .10, point.f_82481_, 0},
            {28, point.f_82479_, returnLow + 4.5, point.f_82481_, 2},
            {31, descent.f_82479_, descent.f_82480_, descent.f_82481_, 0},
            {34, home.f_82479_, home.f_82480_, home.f_82481_, 0}
        };
        double[] q = ProtoSuite.sample(rail, offset, 3);
        // A jitter of up to 0.060 that rises over 8 to 5 ticks before contact and drops over 1.5
        // to 0.5 ticks before, while the blade hangs over the target.
        double dead = .060 * ProtoChoreo.smooth((offset + 8.0) / 3.0)
            * (1.0 - ProtoChoreo.smooth((offset + 1.5) / 1.0));
        Vec3 grip = b.at(q[0], q[1], q[2]).m_82520_(
            Math.sin(acc * 3.1 + star) * dead, 0, Math.cos(acc * 2.7 + star) * dead
        );
        // derivedFlat is the horizontal world direction from start toward point; if the two nearly
        // coincide (squared length under 1e-4), cast forward is used.
        Vec3 lateral = b.r().m_82490_(point.f_82479_).m_82549_(b.f().m_82490_(point.f_82481_));
        Vec3 startFlat = b.r().m_82490_(start.f_82479_).m_82549_(b.f().m_82490_(start.f_82481_));
        Vec3 longitudinal = lateral.m_82546_(startFlat);
        Vec3 derivedFlat = longitudinal.m_82556_() < 1.0e-4
            ? b.f() : longitudinal.m_82541_();
        double[][] spin = {
            {-24, -450, 0}, {-18, -260, 0}, {-12, 0, 2},
            {25, 0, 0}, {31, 360, 2}, {34, 400, 0}
        };
        // The blade hangs straight down from -12 to 25; the spin keys only apply outside that span.
        double hold = offset >= -12.0 && offset <= 25.0 ? 0.0
            : ProtoSuite.sample(spin, offset, 1)[0];
        double roll = Math.toRadians(hold);
        // A decaying sine for 0 < offset < 14, amplitude 0.16 shrinking by a factor e every 4
        // ticks and faded over 9 to 13, tilts the axis along derivedFlat after impact.
        double spring = offset > 0.0 && offset < 14.0
            ? 0.16 * Math.sin(offset * 2.6) * Math.exp(-offset / 4.0)
                * (1.0 - ProtoChoreo.smooth((offset - 9.0) / 4.0))
            : 0.0;
        // A roll of 0 points the axis straight down and larger rolls swing it toward derivedFlat;
        // -450 degrees at offset -24 gives the same direction as -90.
        Vec3 chord = derivedFlat.m_82490_(Math.sin(roll));
        Vec3 rolled = (new Vec3(0, -1.0, 0)).m_82490_(Math.cos(roll)).m_82549_(chord);
        Vec3 axis = rolled.m_82549_(derivedFlat.m_82490_(spring)).m_82541_();
        // side2 is perpendicular to both world up and derivedFlat, so it stays horizontal.
        Vec3 side2 = (new Vec3(0, 1.0, 0)).m_82537_(derivedFlat).m_82541_();
        // Glow is 1.0 at contact and falls linearly to 0.5 at 8 ticks either side, staying there
        // beyond.
        float glow = (float) (0.50 + 0.50 * Math.max(0, 1.0 - Math.abs(offset) / 8.0));
        return new ProtoChoreo.Weapon(grip, axis, side2, glow);
    }

    public static boolean starHits(Vec3 center, AABB box) {
        return starHits(center, box, STAR_RADIUS);
    }

    /**
     * Passes when the box bottom is within 2 of the centre's height and the point of the box
     * footprint nearest the centre lies within radius. Example: centre (0, y, 0) and a box
     * spanning x 1 to 2, z -1 to 1 give nearest (1, 0) at distance 1, a hit at radius 1.6.
     */
    public static boolean starHits(Vec3 center, AABB box, double radius) {
        Vec3 mid = new Vec3((box.f_82288_ + box.f_82291_) * .5, box.f_82289_, (box.f_82290_ + box.f_82293_) * .5);
        double x = Math.max(box.f_82288_, Math.min(box.f_82291_, center.f_82479_));
        double z = Math.max(box.f_82290_, Math.min(box.f_82293_, center.f_82481_));
        return Math.abs(mid.f_82480_ - center.f_82480_) <= 2.0
            && (x - center.f_82479_) * (x - center.f_82479_) + (z - center.f_82481_) * (z - center.f_82481_)
                <= radius * radius;
    }

    // ================================================================== blink strike

    private static final double[][] BLINK_CORNER = {
        {0, 0, -2.0}, {1.732, 0, 1.0}, {-1.732, 0, 1.0}
    };
    /**
     * Dash ticks for the daggers; blinkBlade puts weapon 2 half a tick later.
     */
    private static final int[] BLINK_DASH = {19, 25, 31};

    /**
     * Basis one block above the blended blink target, facing the cast yaw; blink keys live in this
     * frame, so they follow target locks as those blend in.
     */
    private static ProtoChoreo.Basis markFrame(ProtoChoreo.Cast cast, double t) {
        return ProtoChoreo.basis(blinkTarget(cast, t).m_82520_(0, 1.0, 0), cast.yaw());
    }

    /**
     * Starts at the anchor and blends toward each lock's point in list order by that lock's mix,
     * so a fully mixed later lock overrides earlier ones. With two locks both at mix 1, the second
     * lock's point is returned.
     */
    public static Vec3 blinkTarget(ProtoChoreo.Cast cast, double t) {
        Vec3 point = cast.anchor();
        for (ProtoChoreo.TargetLock lock : cast.targets())
            point = point.m_165921_(lock.point(), targetMix(cast, lock, t));
        return point;
    }

    /**
     * Returns a copy so callers cannot change the dash table.
     */
    public static int[] blinkDashes() { return BLINK_DASH.clone(); }

    public static Vec3 blinkCorner(ProtoChoreo.Cast cast, int corner) {
        // Positive infinity as t puts every lock's mix argument at infinity.
        return blinkCorner(cast, corner, Double.POSITIVE_INFINITY);
    }

    /**
     * The corners lie on a circle of radius 2 around the mark, 120 degrees apart (1.732 squared
     * plus 1 is 4). The index wraps both ways: -1 gives corner 2 and 4 gives corner 1.
     */
    public static Vec3 blinkCorner(ProtoChoreo.Cast cast, int corner, double t) {
        double[] c = BLINK_CORNER[((corner % 3) + 3) % 3];
        ProtoChoreo.Basis b = markFrame(cast, t);
        Vec3 p = b.at(c[0], 0, c[2]);
        // Corners sit on the floor one block below the mark frame's origin.
        return new Vec3(p.f_82479_, b.o().f_82480_ - 1.0, p.f_82481_);
    }

    /**
     * Builds the blink body table in mark-frame coordinates. It starts at the cast origin relative
     * to the mark and closes in over 12 ticks. It reaches corner 0 at 16, corner 1 at 20.5, corner
     * 2 at 26.5 and corner 0 again at 32.5, each dash followed by a key a quarter block past the
     * corner. Yaw steps by -120 per dash (30, -90, -210), and the table is rebuilt each call
     * because the mark moves with locks.
     */
    private static double[][] blinkBody(ProtoChoreo.Cast cast, double t) {
        ProtoChoreo.Basis b = markFrame(cast, t);
        Vec3 rel = cast.origin().m_82546_(b.o());
        double right = rel.m_82526_(b.r());
        double forward = rel.m_82526_(b.f());
        double y = rel.f_82480_;
        double[] first = BLINK_CORNER[0];
        double[] a = over(BLINK_CORNER[0], BLINK_CORNER[1]);
        double[] c = over(BLINK_CORNER[1], BLINK_CORNER[2]);
        double[] d = over(BLINK_CORNER[2], BLINK_CORNER[0]);
        return new double[][] {
            {0, right, y, forward, 0, 0, 0, 0},
            {6, right * .95 + first[0] * .05, y * .80 + .40, forward * .95 - .30, -10, -16, 0, 0},
            {12, (right + first[0]) * .5, y * .40 + .30, (forward + first[2]) * .5, 15, 12, 0, 0},
            {16, first[0], .15, first[2], 30, 22, -6, 2},
            {17.5, first[0], .10, first[2], 30, 26, -8, 0},
            {20.5, BLINK_CORNER[1][0], .2, BLINK_CORNER[1][2], 30, 38, 6, 0},
            {22, a[0], .25, a[2], 30, -14, 10, 2},
            {23.5, a[0], .20, a[2], -90, 22, -6, 0},
            {26.5, BLINK_CORNER[2][0], .2, BLINK_CORNER[2][2], -90, 38, 6, 0},
            {28, c[0], .25, c[2], -90, -14, 10, 2},
            {29.5, c[0], .20, c[2], -210, 22, -6, 0},
            {32.5, BLINK_CORNER[0][0], .2, BLINK_CORNER[0][2], -210, 38, 6, 0},
            {34, d[0], .25, d[2], -210, -14, 10, 2},
            {38, d[0], .70, d[2] - .2, -235, -6, -8, 0},
            {40.5, d[0], .80, d[2] - .3, -250, -14, -10, 0},
            {42, d[0] + .30, .30, d[2] + .2, -300, 24, 16, 1},
            {45, d[0] + .40, .40, d[2] + .2, -400, 10, 8, 2},
            {52, d[0] * .5, .30, d[2] - .8, -360, -4, 0, 0},
            {60, d[0] * .5, 0, d[2] - 1.0, -360, 0, 0, 0},
        };
    }

    /** A point a quarter block past {@code to}, continuing the line from {@code from}. */
    private static double[] over(double[] from, double[] to) {
        // from and to must differ in x or z, since length is the divisor. Example: corner 0 (0,
        // -2) to corner 1 (1.732, 1) has length 3.464 and gives about (1.857, 0, 1.217).
        double dx = to[0] - from[0];
        double dz = to[2] - from[2];
        double length = Math.sqrt(dx * dx + dz * dz);
        return new double[] {to[0] + dx / length * .25, 0.0, to[2] + dz / length * .25};
    }

    /**
     * Rail for polar in the mark frame, starting at t 33; pitch climbs from 75 to 795 degrees, two
     * full turns.
     */
    private static final double[][] BLINK_SCYTHE = {
        {33, -120, .6, 1.9, 75, 3, 0},
        {35, -122, .3, 2.2, 160, 3, 0},
        {37.5, -124, .25, 2.3, 400, 3, 0},
        {39.5, -118, .4, 2.0, 640, 3, 0},
        {40.5, -105, 1.4, 1.0, 714, 2, 2},
        {42, -360, 1.4, 0.55, 714, 2, 1},
        {45, -470, 1.6, 0.9, 730, 2, 2},
        {52, -620, .6, 1.9, 795, 3, 0},
        {60, -630, .4, 1.9, 795, 3, 0},
    };

    /**
     * The body follows blinkBody in the mark frame. Weapon 0 follows BLINK_SCYTHE, blending in
     * over t 33 to 35 and out over 52 to 60. The daggers follow blinkBlade, weighted by carry.
     */
    private static ProtoChoreo.Frame blinkFrame(ProtoChoreo.Cast cast, double t, double acc) {
        ProtoChoreo.Basis mark = markFrame(cast, t);
        double[] p = ProtoSuite.sample(blinkBody(cast, t), t, 6);
        double rise = p[1] + .12 * Math.sin(acc * .08)
            * (1.0 - ProtoChoreo.smooth(t / 6.0) + ProtoChoreo.smooth((t - 54.0) / 6.0));
        Vec3 root = mark.at(p[0], rise, p[2]);
        float yaw = (float) (cast.yaw() + p[3]);
        ProtoChoreo.Basis b = ProtoChoreo.basis(root, yaw);
        ProtoChoreo.Weapon[] held = ProtoChoreo.restWeapons(b, acc);
        ProtoChoreo.Weapon[] weapons = new ProtoChoreo.Weapon[3];
        double carry = ProtoChoreo.smooth(t / 6.0) * (1.0 - ProtoChoreo.smooth((t - 50.0) / 10.0));
        ProtoChoreo.Weapon blade = polar(mark, root, BLINK_SCYTHE, t);
        // focus rises over t 40 to 42 and falls over 43 to 46. The whole blade is shifted by focus
        // times the vector from edge point 3 to 0.20 above the mark origin, so at full focus that
        // edge point is moved onto the target.
        double focus = ProtoChoreo.smooth((t - 40.0) / 2.0)
            * (1.0 - ProtoChoreo.smooth((t - 43.0) / 3.0));
        Vec3 edgePoint = ProtoChoreo.edge(0, blade)[3];
        Vec3 bladeGrip = blade.grip().m_82549_(mark.o().m_82520_(0, .20, 0).m_82546_(edgePoint).m_82490_(focus));
        ProtoChoreo.Weapon descent = new ProtoChoreo.Weapon(bladeGrip, blade.axis(), blade.side(), blade.glow());
        weapons[0] = held[0].lerp(descent,
            ProtoChoreo.smooth((t - 33.0) / 2.0)
                * (1.0 - ProtoChoreo.smooth((t - 52.0) / 8.0)));
        for (int dagger = 1; dagger <= 2; dagger++)
            weapons[dagger] = held[dagger].lerp(blinkBlade(b, dagger, t), carry);
        Vec3 rightRest = b.at(.55, 2.45, 0);
        Vec3 leftRest = b.at(-.55, 2.45, 0);
        // The right hand goes from dagger 2's grip to weapon 0's spin centre as the scythe comes
        // in over t 33 to 35; the left hand stays on dagger 1.
        Vec3 rightValue = reach(
            rightRest,
            weapons[2].grip().m_165921_(
                spinCentre(0, weapons[0]), ProtoChoreo.smooth((t - 33.0) / 2.0)
            ),
            1.25
        );
        Vec3 leftValue = reach(leftRest, weapons[1].grip(), 1.20);
        Vec3 right = b.at(.62, 1.55, .30).m_165921_(rightValue, carry);
        Vec3 left = b.at(-.62, 1.55, .30).m_165921_(leftValue, carry);
        return new ProtoChoreo.Frame(
            root, yaw, (float) p[4], (float) p[5], right, left, weapons, (float) (.40 * carry)
        );
    }

    /**
     * Four poses per dagger, each a grip offset (right, up, forward) then an axis direction, in
     * the body basis: pose 0 between dashes, pose 1 at the dash, pose 2 just after, pose 3 after
     * each dash but the last and at t 38.
     */
    private static final double[][][] BLINK_POSE = {
        {{-.85, 1.50, -.50, -.35, -.25, -1}, {-.90, .65, .30, -1, -.10, .15},
            {-.60, 1.30, .90, -.25, -.10, 1}, {-.90, 2.20, .20, -.30, 1, .30}},
        {{.85, 1.80, -.50, .35, -.10, -1}, {-.10, 1.40, .50, -1, -.60, .30},
            {.10, 1.80, 1.00, -.10, -.40, 1}, {.90, 2.40, .20, .30, 1, .30}},
    };

    /**
     * For each dash it keys pose 0 at 3.2 and 0.9 ticks before and pose 1 at the dash with easing
     * 1. Pose 2 holds from 1.4 to 2.6 after, and pose 3 follows 3.6 after except on the last dash.
     * Weapon 2's keys run half a tick later; afterwards pose 3 at 38, pose 0 at 44, held to 60.
     */
    private static ProtoChoreo.Weapon blinkBlade(ProtoChoreo.Basis b, int dagger, double t) {
        double[][] pose = BLINK_POSE[dagger - 1];
        double offset = dagger == 1 ? 0 : .5;
        List<double[]> rows = new ArrayList<>();
        rows.add(row(0, pose[0], 0));
        for (int i = 0; i < BLINK_DASH.length; i++) {
            double d = BLINK_DASH[i] + offset;
            rows.add(row(d - 3.2, pose[0], 0));
            rows.add(row(d - .9, pose[0], 0));
            rows.add(row(d, pose[1], 1));
            rows.add(row(d + 1.4, pose[2], 2));
            rows.add(row(d + 2.6, pose[2], 0));
            if (i != BLINK_DASH.length - 1) rows.add(row(d + 3.6, pose[3], 0));
        }
        rows.add(row(38 + offset, pose[3], 0));
        rows.add(row(44 + offset, pose[0], 0));
        rows.add(row(60, pose[0], 0));
        double[] q = ProtoSuite.sample(rows.toArray(new double[0][]), t, 6);
        return new ProtoChoreo.Weapon(
            b.at(q[0], q[1], q[2]), b.dir(q[3], q[4], q[5]), b.u(), .85f
        );
    }

    /**
     * Packs a time, a six-value pose and an easing id into the eight-column row that sample reads
     * with six value columns.
     */
    private static double[] row(double t, double[] p, int action) {
        return new double[] {t, p[0], p[1], p[2], p[3], p[4], p[5], action};
    }

    /**
     * Yaw and pitch, read in degrees, set the axis in basis b, and the grip sits q[1] along it
     * from a point q[2] above root. The side vector turns about the axis by a lead angle. q[4] and
     * q[5] are read as start and end lead ids and q[6] as the blend; the change between their
     * angles goes through Mth before scaling.
     */
    private static ProtoChoreo.Weapon polar(
        ProtoChoreo.Basis b, Vec3 root, double[][] rail, double t
    ) {
        double[] q = ProtoSuite.sample(rail, t, 4);
        double yaw = Math.toRadians(q[0]);
        double pitch = Math.toRadians(q[3]);
        Vec3 horizontal = b.dir(Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 axis = horizontal.m_82490_(Math.cos(pitch))
            .m_82520_(0, Math.sin(pitch), 0);
        // right lies flat and across horizontal; up is the axis pitched a further quarter turn, so
        // side can turn within the plane across the axis.
        Vec3 right = b.dir(Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 up = horizontal.m_82490_(-Math.sin(pitch)).m_82520_(0, Math.cos(pitch), 0);
        double start = leadAngle((int) q[4]);
        double delta = Mth.m_14175_(leadAngle((int) q[5]) - start);
        double lead = Math.toRadians(start + delta * q[6]);
        Vec3 side = right.m_82490_(Math.cos(lead)).m_82549_(up.m_82490_(Math.sin(lead)));
        return new ProtoChoreo.Weapon(
            root.m_82520_(0, q[2], 0).m_82549_(axis.m_82490_(q[1])), axis, side, 0.90f
        );
    }

    /**
     * Lead ids 1, 2 and 4 give 0, 180 and -90 degrees; any other id, including 3, which most rail
     * rows use, gives 90.
     */
    private static double leadAngle(int id) {
        return switch (id) {
            case 1 -> 0.0;
            case 2 -> 180.0;
            case 4 -> -90.0;
            default -> 90.0;
        };
    }

    /**
     * Maps the window to a step through art.window; a negative step means no cut, and CHARGE and
     * STARS never cut here. THROW maps steps 0 to 5 to weapons 1, 2, 0, 1, 2, 0, the release order
     * at ticks 12, 17 and 22. For BLINK, step 3 cuts with weapon 0 only and other steps with the
     * daggers. Other arts cut with every weapon.
     */
    public static boolean cutting(ProtoArt art, int window, int weapon) {
        int step = art.window(window);
        if (step < 0 || art == ProtoArt.CHARGE || art == ProtoArt.STARS) return false;
        if (art == ProtoArt.THROW) return weapon == new int[] {1, 2, 0, 1, 2, 0}[step];
        if (art == ProtoArt.BLINK) return step == 3 ? weapon == 0 : weapon != 0;
        return true;
    }
}

/*
 * Scripts five usurper attacks, each a final UsurperScript singleton that supplies an arm-rig pose
 * table (poses), a hand-written body key table (body), a root position per tick, a facing, and a
 * per-tick hook that plays sounds and hurts foes. Both tables are built once during class
 * initialisation from the small helpers here. Every body track starts from the same airborne hold
 * and ends on the guard key. Root motion is computed from the Cast and the tick, and carry is
 * always root minus origin. Hit bookkeeping that must outlast a tick lives in per-instance maps
 * keyed by the usurper's UUID, so all usurpers using an INSTANCE share one map.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.prototype.ProtoChoreo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * The five arts of the usurper. Each is a scripted attack with its own poses, hand-written body keys,
 * root motion and hit logic, all starting from the shared airborne guard.
 */
public final class ArtsOfTheCalamity {
    /** Height above its origin at which the usurper hangs. */
    public static final double HOVER = 1.1;

    private ArtsOfTheCalamity() {
    }

    /**
     * Fills the two UsurperChoreo.key slots between lean and head with the fixed values 0 and 4,
     * so every pose built through key or at shares them.
     */
    private static double[] key(double t, double rx, double ry, double rz, double lx, double ly, double lz,
                                double bend, double lean, double head, int ease) {
        return UsurperChoreo.key(t, rx, ry, rz, lx, ly, lz, bend, lean, 0, 4, head, ease);
    }

    /** The airborne hold every art starts from. */
    private static UsurperBody.Keys hung() {
        // Each art's keys() starts from this builder, so tick 0 of every body track is this guard
        // with the same right and left settings.
        var k = new UsurperBody.Keys(UsurperBody.guard());
        k.at(0).right(2.2, -1, 10, 3).left(-2.2, 1, -6, 3);
        return k;
    }

    /** Writes a bend of {@code pitch}/{@code roll} onto the key and carries the grip, offhand and blade aim
     *  along with it: the points are rotated about the pivot (0, -12, 0) by rotX(pitch) then rotZ(roll),
     *  and the rotated aim is turned back into a blade yaw and pitch. */
    private static UsurperBody.Keys rolled(UsurperBody.Keys k, double pitch, double roll,
                                           double[] grip, double[] off, double aimYaw, double aimPitch) {
        // JOML's rotate calls multiply on the right, so the matrix is rotX(pitch)·rotZ(roll) and
        // transform applies the roll to a point first, then the pitch.
        var m = new Matrix3f()
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll));
        var pivot = new Vector3f(0, -12, 0);
        // Points are moved into pivot space, rotated and moved back: with pitch 0 and roll 180 a
        // grip at (5, -7, 7) becomes (5, 5, 7), then (-5, -5, 7), then (-5, -17, 7).
        var g = m.transform(new Vector3f((float) grip[0], (float) grip[1], (float) grip[2]).sub(pivot))
                .add(pivot);
        var o = m.transform(new Vector3f((float) off[0], (float) off[1], (float) off[2]).sub(pivot))
                .add(pivot);
        // The aim is a direction, so it is rotated without the pivot shift.
        var aim = m.transform(UsurperBody.direction((float) aimYaw, (float) aimPitch));
        // Turns the rotated aim back into angles: yaw from atan2(x, z) and pitch from asin(y),
        // with y clamped to [-1, 1] so float rounding past unit length cannot make asin return
        // NaN.
        double yaw = Math.toDegrees(Math.atan2(aim.x, aim.z));
        double ang = Math.toDegrees(Math.asin(Mth.m_14036_(aim.y, -1f, 1f)));
        // bend gets the raw pitch and roll, while grip, blade and off get the carried values; the
        // blade's third angle is set to 0.
        return k.bend(pitch, roll).grip(g.x, g.y, g.z).blade(yaw, ang, 0).off(o.x, o.y, o.z);
    }

    /**
     * Heading vector for the cast's yaw; the arts scale it to place root motion and hit lines
     * along the heading.
     */
    private static Vec3 ahead(UsurperChoreo.Cast cast) {
        return UsurperChoreo.forward(cast.yaw());
    }

    private static Vec3 up(double h) {
        return new Vec3(0, h, 0);
    }

    // ── shared arm poses ───────────────────────────────────────────────────────────────────────────────
    private static final double[] COUCH = {4, -1, -3, 0, 2, 0};
    private static final double[] THRUST = {1, 0, 13, 0, 0, 0};
    private static final double[] LOW = {5, -6, 5, 15, -40, 10};

    /**
     * Spreads a six-value arm pose into key's right (rx, ry, rz) and left (lx, ly, lz) slots:
     * at(20, THRUST, 14, 40, 8, 1) is key(20, 1, 0, 13, 0, 0, 0, 14, 40, 8, 1).
     */
    private static double[] at(double t, double[] a, double bend, double lean, double head, int ease) {
        return key(t, a[0], a[1], a[2], a[3], a[4], a[5], bend, lean, head, ease);
    }

    // ════════════════════════════════════════════════════════════════════════════════════════════════
    // ART 1 — PIERCE: a thrusting charge out past the anchor, a half turn, then a second thrusting
    // charge back to the start.
    // ════════════════════════════════════════════════════════════════════════════════════════════════
    public static final class Pierce implements UsurperScript {
        public static final Pierce INSTANCE = new Pierce();

        /**
         * carry, turn and tick read GO1, ARRIVE1, GO2 and ARRIVE2; LENGTH is the tick of the last
         * pose and body key.
         */
        public static final int GO1 = 16, ARRIVE1 = 25, TURN_TO = 36, GO2 = 38, ARRIVE2 = 47, LENGTH = 80;

        /**
         * Arm poses in rising tick order: couched before each charge, thrust held from 20 to 25
         * and from 42 to 47, and the low pose at LENGTH.
         */
        private static final double[][] POSES = {
                UsurperChoreo.rest(),
                at(10, COUCH, -30, 16, 2, 1),
                at(16, COUCH, -34, 20, 4, 0),
                at(20, THRUST, 14, 40, 8, 1),
                at(25, THRUST, 14, 40, 8, 0),
                at(30, COUCH, -20, 10, 0, 2),
                at(38, COUCH, -34, 20, 4, 0),
                at(42, THRUST, 14, 40, 8, 1),
                at(47, THRUST, 14, 40, 8, 0),
                at(80, LOW, 0, 0, 0, 2)
        };

        private static final double[][] KEYS = keys();

        /**
         * Body keys are written in rising tick order. The roll loop writes keys at 26.5, 29, 31.5,
         * 34 and 36.5 with roll 0, 90, 180, 270 and 360 at pitch 18, filling the gap between the
         * first thrust's hold at 25 and the second thrust at 38. The second thrust and every key
         * after it keep that roll of 360.
         */
        private static double[][] keys() {
            var k = hung();
            k.at(6).bend(-10, 0).chest(40, -6, 0).head(-30, 6).grip(6, 2, -5).blade(0, -10, 0).two(0).off(-4, -4, 9);
            k.at(12).bend(-14, -6).chest(52, -8, -4).head(-40, 10).grip(6.5, 3, -7).blade(-4, -14, 0).off(-3.5, -3.5, 9.5);
            k.at(14).bend(10, 0).chest(30, 2, 0).head(-20, -10).grip(5.5, -6, 2).blade(0, -36, 0).off(-7, -6, 5);

            // first thrust
            k.at(16).bend(52, 0).chest(-10, 10, 0).head(4, -40).grip(0.3, -14, 10).blade(0, -45, 0).off(-8, -7, 0);
            k.at(20).ease(1).bend(62, 0).chest(-20, 10, 0).head(10, -50).grip(0.3, -13, 17).blade(0, -22, 0).off(-7, -8, 0);
            k.at(25).bend(60, 0).chest(-20, 10, 0).head(10, -48).grip(0.3, -13.2, 17.2).blade(0, -20, 0).off(-7.2, -8, -0.5);

            // a full roll in quarter steps while turning about
            for (int i = 0; i <= 4; i++)
                rolled(k.at(26.5 + 2.5 * i), 18, 90 * i, new double[]{5, -7, 7}, new double[]{-5, -7, 5}, 0, 8)
                        .chest(0, 6, 0).head(0, -10);

            // second thrust
            k.at(38).bend(52, 360).chest(0, 10, 0).head(0, -40).grip(0.3, -13.5, 10).blade(0, -45, 0).two(1);
            k.at(42).ease(1).bend(64, 360).chest(0, 10, 0).head(0, -54).grip(0.3, -12.5, 16).blade(0, -22, 0);
            k.at(47).bend(62, 360).chest(0, 10, 0).head(0, -52).grip(0.3, -12.6, 16.2).blade(0, -20, 0);

            // recovery to the guard
            k.at(54).ease(2).bend(4, 360).chest(24, -6, 0).head(-16, 0).grip(7, -4, 3).blade(20, 40, 0).two(0).off(-7, -9, 3);
            k.at(66).bend(-4, 360).chest(10, -2, 0).head(-6, -2).grip(5, -7, 5).blade(10, 10, 0).off(-6.5, -11, 2.5);
            // The guard key at LENGTH keeps the roll at 360, where the other arts end with a roll
            // of 0.
            k.at(80).bend(0, 360).chest(0, 4, 0).head(0, -4).grip(0, -9, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2);
            return k.build();
        }

        @Override
        public double[][] body() { return KEYS; }

        @Override
        public double[][] poses() { return POSES; }

        /** Length of each charge: 7 past the anchor, kept between 12 and 22. */
        public static double run(UsurperChoreo.Cast cast) {
            // Adds 7 to the horizontal distance from origin to anchor, then clamps: an anchor 8
            // away gives 15, 2 away gives 9 raised to 12, and 20 away gives 27 cut to 22.
            return Mth.m_14008_(cast.anchor().m_82546_(cast.origin()).m_165924_() + 7, 12, 22);
        }

        /** Fraction of the run covered: out during the first charge, back during the second. */
        private static double carry(double t) {
            // The first term's argument runs from 0 at tick 14 (two ticks before GO1) to 1 at
            // ARRIVE1, and the second's from 0 at tick 36 to 1 at ARRIVE2. Subtracting the second
            // term brings the root back along the same line.
            return ProtoChoreo.smooth((t - GO1 + 2) / (ARRIVE1 - GO1 + 2))
                    - ProtoChoreo.smooth((t - GO2 + 2) / (ARRIVE2 - GO2 + 2));
        }

        @Override
        public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            // Offset of the root from the origin, altitude included.
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override
        public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // The first term's argument reaches 1 at tick 8, lifting to HOVER's 1.1. The sine's
            // argument is clamped to 0..1 between ticks 8 and 78, adding a bump of at most 0.4 at
            // tick 43.
            double altitude = 1.1 * ProtoChoreo.smooth(t / 8)
                    + 0.4 * Math.sin(Math.PI * Mth.m_14008_((t - 8) / (LENGTH - 10), 0, 1));
            // Moves along the cast heading rather than toward the anchor; the anchor only sets the
            // run length.
            return cast.origin()
                    .m_82549_(ahead(cast).m_82490_(run(cast) * carry(t)))
                    .m_82549_(up(altitude));
        }

        @Override
        public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        // Turns about after the first charge and back again after the second.
        @Override
        public float turn(UsurperChoreo.Cast cast, double t) {
            // The first half turn's argument runs from 0 at tick 26 to 1 at 36, facing yaw+180 for
            // the return charge; the second runs from 0 at tick 49 to 1 at 61 and cancels it.
            return (float) (180 * ProtoChoreo.smooth((t - ARRIVE1 - 1) / 10)
                    - 180 * ProtoChoreo.smooth((t - ARRIVE2 - 2) / 12));
        }

        @Override
        public float holy(double t) {
            return 1;
        }

        @Override
        public double reach(double t) {
            // Follows the tick, held at 4 before tick 4 and at 15 from tick 15 on.
            return Mth.m_14008_(t, 4, 15);
        }

        @Override
        public float cut(int pass) {
            // Same value for every pass.
            return 11;
        }

        @Override
        public void tick(UsurperEntity u, UsurperChoreo.Cast c, int t, UsurperFrame hand) {
            // Plays sounds on the exact ticks 6, GO1, GO2, ARRIVE1 and ARRIVE2; this art's tick
            // deals no damage.
            if (t == 6) u.sound(SoundEvents.f_11739_, 1.6f, 0.7f);
            if (t == GO1 || t == GO2) u.sound(SoundEvents.f_12519_, 2.2f, 0.6f);
            if (t == ARRIVE1 || t == ARRIVE2) u.sound(SoundEvents.f_12521_, 0.8f, 1.3f);
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════════════
    // ART 2 — DESCENT: rises high above the origin, dives onto the anchor, strikes everything close to
    // the mark, then sends out two damaging rings before rising again.
    // ════════════════════════════════════════════════════════════════════════════════════════════════
    public static final class Descent implements UsurperScript {
        public static final Descent INSTANCE = new Descent();

        /**
         * RISEN ends the climb, DIVE to STRIKE is the dive, RING1 and RING2 fire the rings, and
         * PULL starts the rise back out.
         */
        public static final int RISEN = 22, DIVE = 30, STRIKE = 40, RING1 = 46, RING2 = 54, PULL = 74;
        public static final int LENGTH = 104;

        /**
         * HIGH is the height above the drift point reached by the climb; STRIKE_R is the
         * horizontal radius of the impact hit.
         */
        public static final double HIGH = 12, STRIKE_R = 3.5;
        /**
         * The bands leave a gap from 5.5 to 6.5 where neither ring hits.
         */
        public static final double[][] RINGS = {{2.5, 5.5}, {6.5, 9.5}}; // {inner, outer} radius of each ring

        /**
         * The keys at STRIKE and STRIKE+30 (70) differ only in lean (56, then 52) and ease,
         * holding the strike pose through both rings.
         */
        private static final double[][] POSES = {
                UsurperChoreo.rest(),
                key(14, 1.5, 11, 1.5, 0, 98, 0, -4, -14, -22, 2),
                key(RISEN, 1.5, 11.6, 1.2, 0, 100, 0, -6, -16, -26, 0),
                key(28, 2, 10.4, 0.4, 0, 120, 0, -10, -20, -20, 1),
                key(34, 1, 0, 11, 0, -70, 0, 10, 50, 20, 1),
                key(STRIKE, 1, -4, 8, 0, -85, 0, 14, 56, 24, 1),
                key(STRIKE + 30, 1, -4, 8, 0, -85, 0, 14, 52, 24, 0),
                key(80, 2, 8, 2, 0, 90, 0, -4, -6, -10, 2),
                at(LENGTH, LOW, 0, 0, 0, 2)
        };

        private static final double[][] KEYS = keys();

        /**
         * Body keys climb to RISEN, dive with the blade pitched to -78 by tick 35, straighten over
         * the planted blade by 46, hold through the rings to 72, then return to the guard at
         * LENGTH.
         */
        private static double[][] keys() {
            var k = hung();
            k.at(8).bend(-8, 0).chest(20, -8, 0).head(-10, 10).grip(5, 0, 0).blade(0, -10, 0).two(0).off(-5, -6, 7);
            k.at(14).bend(-16, 0).chest(30, -14, 0).head(-20, 24).grip(6, 2, -4).blade(0, -30, 0).off(-5.5, -4, 7.5);
            k.at(RISEN).bend(-20, -4).chest(40, -18, -4).head(-28, 30).grip(6.2, 1.5, -5.5).blade(-4, -38, 0).off(-5, -4.5, 7.5);
            k.at(28).bend(-10, 0).chest(30, -10, 0).head(-20, 30).grip(5.6, 0.5, -3).blade(0, -55, 0).off(-6, -6, 6.5);

            // the dive, blade pointed down
            k.at(32).bend(70, 0).chest(0, 10, 0).head(0, -30).grip(1.5, -10, 12).blade(0, -70, 0).two(1);
            k.at(35).bend(150, 0).chest(0, 10, 0).head(0, -20).grip(0.5, -29, 7).blade(0, -78, 0);
            k.at(40).ease(1).bend(152, 0).chest(0, 10, 0).head(0, -10).grip(0.5, -29.5, 7).blade(0, -78, 0);

            // straightening up over the planted blade
            k.at(43).bend(100, 0).chest(0, 20, 0).head(0, -30).grip(0.5, -21.2, 5.23).blade(0, -78, 0);
            k.at(46).ease(2).bend(30, 0).chest(0, 20, 0).head(0, -10).grip(0.5, -10.9, 3.05).blade(0, -78, 0);

            // held over the blade through the rings
            k.at(54).bend(40, 0).chest(0, 26, 0).head(0, 4).grip(0.5, -11.9, 3.26).blade(0, -78, 0);
            k.at(64).bend(30, 0).chest(0, 20, 0).head(0, -12).grip(0.5, -10.9, 3.05).blade(0, -78, 0);
            k.at(72).bend(34, 0).chest(0, 22, 0).head(0, -8).grip(0.5, -11.4, 3.15).blade(0, -78, 0);

            // rising back into the guard
            k.at(80).ease(2).bend(-10, 0).chest(20, -10, 0).head(-10, -10).grip(6, -2, 3).blade(10, -70, 0).two(0).off(-7, -9, 2);
            k.at(92).bend(-2, 0).chest(8, -2, 0).head(-4, -4).grip(4, -7, 5).blade(4, -40, 0).off(-6.5, -11, 2.5);
            k.at(LENGTH).bend(0, 0).chest(0, 4, 0).head(0, -4).grip(0, -9, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2);
            return k.build();
        }

        @Override
        public double[][] body() { return KEYS; }

        @Override
        public double[][] poses() { return POSES; }

        @Override
        public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override
        public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        /**
         * The impact point is the anchor itself; root and tick both read it here.
         */
        public static Vec3 strike(UsurperChoreo.Cast c) {
            return c.anchor();
        }

        @Override
        public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // Drift toward the anchor is a fifth of the horizontal distance, capped at 3: 10 away
            // gives 2, and 20 away gives 4, cut to 3.
            double sag = Math.min(3, cast.anchor().m_82546_(cast.origin()).m_165924_() * 0.2);
            var below = cast.origin().m_82549_(ahead(cast).m_82490_(sag));          // a short drift toward the anchor
            // Before DIVE the root climbs while drifting from the origin toward below; at k = 1
            // the height is 1.1 + 10.9 = 12, which is HIGH.
            if (t < DIVE) {
                double k = ProtoChoreo.smooth(t / RISEN);
                return cast.origin().m_165921_(below, k).m_82549_(up(1.1 + 10.9 * k)); // rise to HIGH
            }
            // From DIVE on, the dive starts from the point HIGH above below.
            var hovering = below.m_82549_(up(HIGH));
            // The dive ends 1.6 back from the anchor along the heading and 0.4 above the anchor,
            // not the origin.
            var knee = strike(cast).m_82546_(ahead(cast).m_82490_(1.6)).m_82549_(up(0.4)); // just short of the mark
            // The clamped fraction raised to 1.6 starts slow and speeds up: at tick 35, halfway,
            // 0.5^1.6 ≈ 0.33 of the dive is covered.
            if (t < STRIKE) return hovering.m_165921_(knee, Math.pow(Mth.m_14008_((t - DIVE) / (STRIKE - DIVE), 0, 1), 1.6)); // accelerating dive
            // Held at the knee point from STRIKE through both rings until PULL.
            if (t < PULL) return knee;
            // Rises by 1.8 - HOVER = 0.7 as the argument runs from 0 at PULL to 1 twelve ticks
            // later.
            return knee.m_82549_(up((1.8 - HOVER) * ProtoChoreo.smooth((t - PULL) / 12)));
        }

        @Override
        public float holy(double t) {
            return 1;
        }

        @Override
        public double reach(double t) {
            return Mth.m_14008_(t, 3, 16);
        }

        @Override
        public float cut(int pass) {
            return 10;
        }

        // Foes already hit by the rings, per usurper.
        private final Map<UUID, Set<UUID>> rung = new HashMap<>();

        /**
         * On STRIKE this resets the usurper's ring set and hurts every foe within STRIKE_R of the
         * anchor for 12. The strike adds no one to the set, so a foe can take both the strike and
         * one ring.
         */
        @Override
        public void tick(UsurperEntity u, UsurperChoreo.Cast c, int t, UsurperFrame hand) {
            if (t == 4) u.sound(SoundEvents.f_11736_, 2.0f, 0.6f);
            if (t == DIVE) u.sound(SoundEvents.f_12519_, 2.4f, 0.5f);

            var p = strike(c);
            if (t == STRIKE) {
                u.m_9236_().m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.2f, 0.6f);
                u.sound(SoundEvents.f_12521_, 1.4f, 0.8f);
                rung.put(u.m_20148_(), new HashSet<>());
                // The box is a coarse search one wider than STRIKE_R and 3 up and down; the exact
                // test uses horizontal distance only.
                for (var e : u.foesIn(new AABB(p, p).m_82377_(STRIKE_R + 1, 3, STRIKE_R + 1)))
                    if (e.m_20182_().m_82546_(p).m_165924_() <= STRIKE_R) u.hurtFoe(e, 12);
            }

            // Ring 0 fires only on RING1 and ring 1 only on RING2.
            for (int ring = 0; ring < 2; ring++)
                if (t == (ring == 0 ? RING1 : RING2)) {
                    u.m_9236_().m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_12089_, SoundSource.HOSTILE, 1.6f, 0.9f + ring * 0.2f);
                    // computeIfAbsent supplies a set if none was made at STRIKE.
                    var hit = rung.computeIfAbsent(u.m_20148_(), k -> new HashSet<>());
                    for (var e : u.foesIn(new AABB(p, p).m_82377_(RINGS[ring][1] + 1, 4, RINGS[ring][1] + 1))) {
                        double d = e.m_20182_().m_82546_(p).m_165924_();
                        // A foe is hurt for 8 only inside the ring's band and only if neither ring
                        // has hit it yet, so a foe hit by ring 0 and then standing in ring 1's
                        // band is spared.
                        if (d >= RINGS[ring][0] && d <= RINGS[ring][1] && hit.add(e.m_20148_())) u.hurtFoe(e, 8);
                    }
                    // The usurper's entry is removed after the second ring.
                    if (ring == 1) rung.remove(u.m_20148_());
                }
            if (t == PULL) u.sound(SoundEvents.f_12516_, 1.6f, 0.6f);
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════════════
    // ART 3 — FLURRY: five alternating jabs while drifting toward the anchor, then a lunge that sends a
    // beam along the heading.
    // ════════════════════════════════════════════════════════════════════════════════════════════════
    public static final class Flurry implements UsurperScript {
        public static final Flurry INSTANCE = new Flurry();

        /**
         * Jab ticks, six apart; in POSES the odd-indexed jabs mirror the side of the even ones.
         */
        public static final int[] JABS = {10, 16, 22, 28, 34};
        public static final int LUNGE = 50, LENGTH = 80;
        /**
         * Beam length, half-width and growth per tick.
         */
        public static final double BEAM = 22, BEAM_HALF = 1.1, BEAM_SPEED = 6;

        private static final double[][] POSES;
        static {
            // Built in a block because the jab poses come from a loop; the list still ends up in
            // rising tick order.
            List<double[]> a = new ArrayList<>();
            a.add(UsurperChoreo.rest());
            a.add(at(6, COUCH, -24, 14, 2, 1));
            for (int i = 0; i < JABS.length; i++) {
                double side = i % 2 == 0 ? 14 : -14;                              // jabs alternate sides
                // Each jab gets a wind-up key 2.5 ticks before it and the strike key on its tick:
                // jab 0 keys 7.5 and 10 with side 14, and jab 1 keys 13.5 and 16 with side -14.
                a.add(key(JABS[i] - 2.5, 4, -1, -2, side, 2, 0, -24, 14, 2, 1));
                a.add(key(JABS[i], 1, 0, 13, side, 0, 0, 14, 34, 6, 1));
            }
            a.add(at(42, COUCH, -40, 18, 4, 2));
            a.add(at(48, COUCH, -44, 22, 4, 0));
            a.add(key(LUNGE, 1, 0, 14, 0, 0, 0, 20, 46, 8, 1));
            a.add(key(LUNGE + 8, 1, -0.5, 13.5, 0, -2, 0, 18, 44, 8, 0));
            a.add(at(LENGTH, LOW, 0, 0, 0, 2));
            POSES = a.toArray(new double[0][]);
        }

        private static final double[][] KEYS = keys();

        /**
         * Each JABS entry gets an eased strike key with a wind-up key between jabs. The keys at 25
         * and 28 add a full turn (200, then 360), and the lunge is wound up at 42 and 48.
         */
        private static double[][] keys() {
            var k = hung();
            k.at(5).bend(4, 0).chest(30, 2, 0).head(-20, -10).grip(6, -5, 1).blade(10, -14, 0).two(0).off(-5, -8, 6);
            k.at(7.5).bend(8, 0).chest(40, 4, 0).head(-28, -14).grip(6.5, -5, -1).blade(-4, -30, 0);
            // the five jabs, each with its wind-up
            k.at(JABS[0]).ease(1).bend(45, 0).chest(-30, 12, 0).head(20, -50).grip(2.3, -13, 11).blade(-4, -41, 0).off(-8, -7, -2);
            k.at(13.5).bend(14, 6).chest(-36, 8, 2).head(26, -20).grip(-5, -10, 2).blade(4, -20, 0).two(1);
            k.at(JABS[1]).ease(1).bend(50, 0).chest(-24, 12, 0).head(10, -54).grip(-2.3, -12, 11).blade(4, -42, 0);
            k.at(19.5).bend(-14, 0).chest(34, -12, 0).head(-20, 16).grip(6, 4.5, -4.5).blade(-4, -40, 0).two(0).off(-6, -5, 7);
            k.at(JABS[2]).ease(1).bend(46, 0).chest(-24, 14, 0).head(16, -50).grip(2.3, -9.5, 12).blade(-4, -49, 0).off(-8, -8, -1);
            k.at(25).turn(200).bend(10, -8).chest(40, 4, -4).head(-30, -6).grip(8, -7, -2).blade(120, -6, 0).off(-7, -8, 3);
            k.at(JABS[3]).ease(1).turn(360).bend(48, 0).chest(-30, 12, 0).head(14, -52).grip(-2, -12, 11).blade(4, -42, 0).off(-8, -7, -2);
            k.at(31.5).bend(20, 0).chest(36, 6, 0).head(-24, -20).grip(6.5, -7, 0).blade(-4, -24, 0).off(-5, -9, 6);
            k.at(JABS[4]).ease(1).bend(60, 0).chest(-20, 10, 0).head(10, -60).grip(2.3, -14, 12).blade(-4, -40, 0).off(-7, -8, 0);
            // wind-up for the lunge
            k.at(42).ease(2).bend(-8, -6).chest(52, -4, -4).head(-40, 0).grip(6.2, -1, -6).blade(-2, -14, 0).off(-3.6, -5.5, 7.6);
            k.at(48).bend(-12, -8).chest(56, -6, -5).head(-42, 2).grip(6.2, -0.8, -6.4).blade(-4, -14, 0).off(-3.5, -5.3, 7.8);
            k.at(LUNGE).ease(1).bend(62, 0).chest(-22, 10, 0).head(10, -52).grip(0.3, -13.5, 13).blade(0, -43, 0).off(-8, -9, 4);
            k.at(LUNGE + 8).bend(58, 0).chest(-20, 10, 0).head(10, -48).grip(0.3, -13.5, 12.8).blade(0, -42, 0);
            k.at(68).ease(2).bend(10, 0).chest(10, 2, 0).head(-6, -8).grip(5, -7, 5).blade(8, 0, 0).off(-6.5, -10, 3);
            k.at(LENGTH).bend(0, 0).chest(0, 4, 0).head(0, -4).grip(0, -9, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2);
            return k.build();
        }

        @Override
        public double[][] body() { return KEYS; }

        @Override
        public double[][] poses() { return POSES; }

        @Override
        public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override
        public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        @Override
        public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // Drift is the horizontal distance to the anchor minus 4.5, clamped to 0..8: 10 away
            // gives 5.5, and 4 away gives 0, so the usurper stays put.
            double run = Mth.m_14008_(cast.anchor().m_82546_(cast.origin()).m_165924_() - 4.5, 0, 8);
            // The first term's argument goes from 0 at tick 6 to 1 at tick 36, covering the jabs;
            // the second's from 0 at 46 to 1 at 52, around the lunge. The weights 0.8 and 0.2 add
            // up to the whole run.
            double k = ProtoChoreo.smooth((t - 6) / 30) * 0.8
                    + ProtoChoreo.smooth((t - LUNGE + 4) / 6) * 0.2;       // drift during the jabs, the rest in the lunge
            // Fixed height of 1.1 throughout.
            return cast.origin().m_82549_(ahead(cast).m_82490_(run * k)).m_82549_(up(1.1));
        }

        @Override
        public float holy(double t) {
            return 1;
        }

        @Override
        public double reach(double t) {
            return Mth.m_14008_(t, 3, 14);
        }

        @Override
        public float cut(int pass) {
            // Passes 0 to 4 return 6 and any later pass 10; the cutoff is the number of jabs.
            return pass < JABS.length ? 6 : 10;
        }

        /** Start and direction of the lunge beam: from the blade tip at the lunge, one above the anchor,
         *  along the heading. */
        public static Vec3[] beam(UsurperChoreo.Cast c) {
            // Uses the frame at tick LUNGE rather than the current tick, so the start is the lunge
            // pose's blade tip.
            var tip = UsurperChoreo.frame(c, LUNGE, 0).blade().tip();
            // Keeps the tip's x and z but sets y to one above the anchor.
            return new Vec3[]{new Vec3(tip.f_82479_, c.anchor().f_82480_ + 1, tip.f_82481_), ahead(c)};
        }

        // Foes already hit by the beam, per usurper.
        private final Map<UUID, Set<UUID>> burst = new HashMap<>();

        @Override
        public void tick(UsurperEntity u, UsurperChoreo.Cast c, int t, UsurperFrame hand) {
            // A sound one tick before each jab.
            for (int a : JABS) if (t == a - 1) u.sound(SoundEvents.f_12520_, 1.2f, 1.1f);

            if (t == LUNGE) {
                u.sound(SoundEvents.f_11738_, 2.0f, 0.5f);
                // A fresh hit set per usurper at each lunge.
                burst.put(u.m_20148_(), new HashSet<>());
            }
            // the beam grows by BEAM_SPEED a tick until it reaches BEAM
            if (t > LUNGE && t <= LUNGE + Math.ceil(BEAM / 6.0) + 1) {
                // The enclosing window covers ticks LUNGE+1 to LUNGE+5 (ceil(22/6) = 4, plus 1),
                // so reached is 6, 12 and 18, then 22 for two ticks.
                var line = beam(c);
                var hit = burst.computeIfAbsent(u.m_20148_(), k -> new HashSet<>());
                double reached = Math.min(BEAM, (t - LUNGE) * BEAM_SPEED);
                // Current beam tip along the heading at the reached length.
                var tip = line[0].m_82549_(line[1].m_82490_(reached));
                // Coarse box around the beam so far, widened by BEAM_HALF + 1 sideways and 2.5
                // vertically.
                for (var e : u.foesIn(new AABB(line[0], tip).m_82377_(BEAM_HALF + 1, 2.5, BEAM_HALF + 1))) {
                    // Measured from the foe's vertical centre: position plus half its box height.
                    var rel = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(line[0]);
                    // along is the dot product with the heading and side the cross product with
                    // it, using only x and z.
                    double along = rel.f_82479_ * line[1].f_82479_ + rel.f_82481_ * line[1].f_82481_;
                    double side = Math.abs(rel.f_82479_ * line[1].f_82481_ - rel.f_82481_ * line[1].f_82479_);
                    // Skips foes more than 0.5 behind the start, past the current tip, further off
                    // the line than BEAM_HALF plus half their width, or more than 2.2 above or
                    // below the start.
                    if (along < -0.5 || along > reached || side > BEAM_HALF + e.m_20205_() / 2 || Math.abs(rel.f_82480_) > BEAM_HALF * 2) continue;
                    // hit.add fails for a foe already in the set, so each foe takes 10 once per
                    // lunge even though the beam is tested on several ticks.
                    if (hit.add(e.m_20148_())) u.hurtFoe(e, 10);
                }
            }
            // Drops the set once the tick reaches the cast's length.
            if (t >= c.length()) burst.remove(u.m_20148_());
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════════════
    // ART 4 — WING-RAIN: ten blades fall one after another, each striking along a short line laid out in
    // a spiral around the anchor.
    // ════════════════════════════════════════════════════════════════════════════════════════════════
    public static final class WingRain implements UsurperScript {
        public static final WingRain INSTANCE = new WingRain();

        /**
         * fall(i) = FIRST + i*EVERY puts the ten blades at ticks 44, 49 … 89; LEAVE, UP and HOME
         * time sounds and body keys.
         */
        public static final int BLADES = 10, LEAVE = 16, UP = 30, FIRST = 44, EVERY = 5, WARN = 16, HOME = 104, LENGTH = 124;

        /**
         * Each blade's line is 8 long and reaches 0.8 to either side.
         */
        public static final double LINE = 8, LINE_HALF = 0.8;

        /**
         * The poses at 34 and 94 hold the same values, keeping the arms still while the blades
         * fall.
         */
        private static final double[][] POSES = {
                UsurperChoreo.rest(),
                key(12, 4, 6, 2, 40, 60, 30, -10, -16, -18, 2),
                key(LEAVE, 4, 7, 2, 40, 64, 30, -12, -20, -22, 0),
                key(34, 2, 9, 3, 10, 80, 0, 0, -14, -26, 2),
                key(94, 2, 9, 3, 10, 80, 0, 0, -14, -26, 0),
                at(LENGTH, LOW, 0, 0, 0, 2)
        };

        private static final double[][] KEYS = keys();

        /**
         * Raises the blade overhead by UP, then adds two keys per blade: a wind-up 2.6 ticks
         * before its fall and the beat itself. Blade 0 keys 41.4 and 44, and blade 1 keys 46.4 and
         * 49.
         */
        private static double[][] keys() {
            var k = hung();
            k.at(8).bend(6, 0).chest(0, 10, 0).head(0, 10).grip(4, -9, 5).blade(20, -30, 0).two(0).off(-5, -10, 4);
            k.at(13).bend(-10, 0).chest(0, -14, 0).head(0, -20).grip(11, -3, -1).blade(90, 10, 0).off(-11, -3, -1);
            k.at(16).bend(-14, 0).chest(0, -18, 0).head(0, -26).grip(11.5, -1.5, -2).blade(90, 16, 0).off(-11.5, -1.5, -2);

            // blade raised overhead
            k.at(26).bend(-6, 0).chest(10, -8, 0).head(-6, -30).grip(7, 4, 0).blade(20, 70, 0).off(-8, -8, 2);
            k.at(UP).bend(-8, 0).chest(14, -10, 0).head(-8, -34).grip(6.2, 5, -1.4).blade(0, 86, 0).off(-7.5, -9, 1);
            k.at(40).bend(-4, 0).chest(10, -6, 0).head(-6, -10).grip(6.3, 5.2, -1).blade(0, 84, 0).off(-4, -5, 8);
            // a beat for each falling blade, alternating sides
            for (int i = 0; i < BLADES; i++) {
                // s is 1 for even blades and -1 for odd ones, mirroring roll, chest, head, blade
                // yaw and offhand x.
                int s = i % 2 == 0 ? 1 : -1;
                k.at(fall(i) - 2.6).bend(-6, 4 * s).chest(12 * s, -8, 0).head(-8 * s, -14)
                        .grip(6.4, 5.4, -1).blade(8 * s, 78, 0).off(-5.5 - 1.5 * s, 1, 5);
                k.at(fall(i)).ease(1).bend(8, -3 * s).chest(-10 * s, 8, 0).head(6 * s, 6)
                        .grip(6.3, 4.8, 0).blade(-6 * s, 70, 0).off(-4 - 2 * s, -8.5, 7.5);
            }
            // settling back into the guard
            k.at(98).bend(-4, 0).chest(0, -6, 0).head(0, -16).grip(6, 4, 0).blade(10, 60, 0).off(-7, -6, 4);
            // Settles through HOME and 110 back to the guard at LENGTH.
            k.at(HOME).bend(-12, 0).chest(0, -16, 0).head(0, -22).grip(10.5, -3, -1).blade(80, 10, 0).off(-10.5, -3.5, -1);
            k.at(110).ease(1).bend(14, 0).chest(0, 12, 0).head(0, 8).grip(6, -9, 4).blade(30, -20, 0).off(-6.5, -10, 4);
            k.at(LENGTH).bend(0, 0).chest(0, 4, 0).head(0, -4).grip(0, -9, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2);
            return k.build();
        }

        @Override
        public double[][] body() { return KEYS; }

        @Override
        public double[][] poses() { return POSES; }

        @Override
        public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override
        public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        // Rises a little during the rain and sinks back after HOME.
        @Override
        public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // Rises by up to 1.2 as the first argument reaches 1 at tick 20, and sinks back as the
            // second runs from 0 at HOME to 1 at 120.
            return cast.origin().m_82549_(up(1.1 + 1.2 * ProtoChoreo.smooth(t / 20) * (1 - ProtoChoreo.smooth((t - HOME) / 16))));
        }

        public static int fall(int i) {
            // Blade i falls at 44 + 5i: 44 for blade 0 and 89 for blade 9.
            return FIRST + i * EVERY;
        }

        /** Start and direction of blade {@code i}'s line: centred on a point of a spiral around the anchor,
         *  LINE long. */
        public static Vec3[] line(UsurperChoreo.Cast c, int i) {
            // Spiral points step 137.5 degrees around the anchor, offset by the cast yaw.
            double a = Math.toRadians(i * 137.5 + c.yaw());
            // Radius grows by 1.1 per blade: 1.5 for blade 0 up to 11.4 for blade 9.
            double r = 1.5 + i * 1.1;
            // The point keeps the anchor's height.
            var pos = c.anchor().m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
            // Each line's direction steps 71 degrees per blade plus half the cast yaw, apart from
            // the point's angle on the spiral.
            double b = Math.toRadians(i * 71 + c.yaw() * 0.5);
            var dir = new Vec3(Math.cos(b), 0, Math.sin(b));
            // The start is half a line back from the spiral point, so that point is the line's
            // midpoint.
            return new Vec3[]{pos.m_82546_(dir.m_82490_(LINE / 2)), dir};
        }

        @Override
        public float holy(double t) {
            return 1;
        }

        @Override
        public double reach(double t) {
            return Mth.m_14008_(t, 4, 18);
        }

        @Override
        public void tick(UsurperEntity u, UsurperChoreo.Cast c, int t, UsurperFrame hand) {
            if (t == LEAVE) u.sound(SoundEvents.f_11679_, 2.0f, 0.6f);
            if (t == UP) u.sound(SoundEvents.f_11736_, 1.8f, 0.9f);
            // Only the blade whose fall tick equals t strikes, so each line is tested on a single
            // tick.
            for (int i = 0; i < BLADES; i++) {
                if (t != fall(i)) continue;
                var line = line(c, i);
                // mid is the spiral point, where the impact sound plays.
                var mid = line[0].m_82549_(line[1].m_82490_(LINE / 2));
                u.m_9236_().m_5594_(null, BlockPos.m_274446_(mid), SoundEvents.f_12515_, SoundSource.HOSTILE, 2.0f, 0.6f);
                var far = line[0].m_82549_(line[1].m_82490_(LINE));
                // Coarse box over the line, widened by LINE_HALF + 1 sideways and 3 vertically.
                for (var e : u.foesIn(new AABB(line[0], far).m_82377_(LINE_HALF + 1, 3, LINE_HALF + 1))) {
                    // Measured from the foe's position, not its centre as in Flurry's beam.
                    var rel = e.m_20182_().m_82546_(line[0]);
                    double along = rel.f_82479_ * line[1].f_82479_ + rel.f_82481_ * line[1].f_82481_;
                    double side = Math.abs(rel.f_82479_ * line[1].f_82481_ - rel.f_82481_ * line[1].f_82479_);
                    // Keeps foes from 0.5 before the start to 0.5 past the end, within LINE_HALF
                    // plus half their width of the line.
                    if (along < -0.5 || along > LINE + 0.5 || side > LINE_HALF + e.m_20205_() / 2) continue;
                    // Height must be within 3 of the line's height; with no hit set, a foe
                    // standing in two lines is hurt by each.
                    if (Math.abs(rel.f_82480_) < 3) u.hurtFoe(e, 8);
                }
            }
            if (t == HOME) u.sound(SoundEvents.f_12516_, 2.0f, 0.7f);
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════════════
    // ART 5 — GOD SWEEP: a wide sweep around the origin that catches foes low to the ground, a full spin,
    // then an overhead chop along a long line ahead.
    // ════════════════════════════════════════════════════════════════════════════════════════════════
    public static final class GodSweep implements UsurperScript {
        public static final GodSweep INSTANCE = new GodSweep();

        /**
         * RISE to 46 winds up, SWEEP_FROM to SWEEP_TO is the sweep, LIFT raises the blade and CHOP
         * lands the chop.
         */
        public static final int RISE = 30, SWEEP_FROM = 50, SWEEP_TO = 60, LIFT = 72, CHOP = 92, LENGTH = 130;

        /**
         * REACH and LOW_REACH bound the sweep's radius and how far above the origin a foe's feet
         * may be; ARC is the sweep's half-angle in degrees; CHOP_LENGTH and CHOP_HALF size the
         * chop line.
         */
        public static final double REACH = 20, LOW_REACH = 0.9, ARC = 105, CHOP_LENGTH = 24, CHOP_HALF = 1.4;

        private static final double[][] POSES = {
                UsurperChoreo.rest(),
                key(20, 2, 10, 2, 0, 96, 0, -6, -16, -24, 2),
                key(46, 6, 4, 2, 80, 10, 0, -50, 0, -6, 1),
                key(SWEEP_TO, -5, 2, 6, -90, 0, 0, 50, 10, 0, 2),
                key(LIFT, 1.5, 11, 1.5, 0, 100, 0, -6, -16, -24, 2),
                key(CHOP, 1.5, 0, 11, 0, -55, 0, 20, 40, 16, 1),
                key(102, 2, -3, 9, 0, -65, 0, 22, 40, 18, 2),
                at(LENGTH, LOW, 0, 0, 0, 2)
        };

        private static final double[][] KEYS = keys();

        /**
         * Winds the blade to yaw -104 by 46, swings it across to +104 by SWEEP_TO, makes a full
         * turn by 68 (150, then 360), lifts the blade to pitch 144 by 89, then chops at CHOP and
         * recovers to the guard.
         */
        private static double[][] keys() {
            var k = hung();
            k.at(10).bend(4, 0).chest(0, 8, 0).head(0, 12).grip(3, -10, 5).blade(10, -30, 0).two(0.5);
            k.at(20).bend(-10, 0).chest(0, -14, 0).head(0, -24).grip(10.5, -3, -1).blade(90, 6, 0).two(0).off(-10.5, -3.5, -1);

            // winding up for the sweep
            k.at(RISE).bend(-14, 0).chest(0, -18, 0).head(0, -30).grip(11, -2, -2).blade(90, 10, 0).off(-11, -2.5, -2);
            k.at(40).bend(4, 8).chest(-40, 6, 4).head(30, -4).grip(-2, -8, 8).blade(-60, -8, 0).off(-8, -9, -1);
            k.at(46).bend(10, 12).chest(-70, 8, 6).head(50, -4).grip(-6.5, -8, 5.5).blade(-104, -10, 0).off(-6, -10, -4);

            // the sweep
            k.at(SWEEP_FROM).bend(10, 10).chest(-66, 8, 6).head(48, -4).grip(-6.3, -8, 5.8).blade(-100, -10, 0);
            k.at(55).ease(1).bend(14, 0).chest(0, 10, 0).head(0, -14).grip(1, -10, 9.5).blade(0, -10, 0).off(-9, -8, -2);
            k.at(SWEEP_TO).ease(2).bend(10, -10).chest(66, 8, -6).head(-40, -4).grip(8, -8, 0).blade(104, -10, 0).off(-6, -8, 6);

            // a full spin out of the sweep
            k.at(64).turn(150).bend(6, -8).chest(40, 4, -4).head(-20, 0).grip(8, -7, 0).blade(100, -4, 0);
            k.at(68).turn(360).bend(0, 0).chest(10, 0, 0).head(0, -6).grip(6, -5, 3).blade(40, 20, 0).off(-7, -8, 3);

            // blade lifted overhead for the chop
            k.at(LIFT).bend(-12, 0).chest(0, -14, 0).head(0, -10).grip(0.6, 2.4, -2.5).blade(0, 124, 0).two(1);
            k.at(84).bend(-20, 0).chest(0, -22, 0).head(0, -4).grip(0.7, 1.5, -4).blade(0, 140, 0);
            k.at(89).bend(-22, 0).chest(0, -24, 0).head(0, 0).grip(0.7, 1, -4.5).blade(0, 144, 0);

            // the chop and recovery
            k.at(CHOP).ease(1).bend(46, 0).chest(0, 18, 0).head(0, -34).grip(0, -11, 13).blade(0, -38, 0);
            k.at(102).bend(48, 0).chest(0, 20, 0).head(0, -30).grip(0, -11.4, 13).blade(0, -40, 0);
            k.at(116).ease(2).bend(8, 0).chest(6, 4, 0).head(0, -8).grip(3, -8, 6).blade(4, -20, 0);
            k.at(LENGTH).bend(0, 0).chest(0, 4, 0).head(0, -4).grip(0, -9, 6).blade(-4, -14, 0).two(1).off(-6, -12.5, 2);
            return k.build();
        }

        @Override
        public double[][] body() { return KEYS; }

        @Override
        public double[][] poses() { return POSES; }

        @Override
        public Vec3 carry(UsurperChoreo.Cast cast, double t) {
            return root(cast, t).m_82546_(cast.origin());
        }

        @Override
        public float facing(UsurperChoreo.Cast cast, double t) {
            return cast.yaw() + turn(cast, t);
        }

        // Rises a little through the art and sinks back after the chop.
        @Override
        public Vec3 root(UsurperChoreo.Cast cast, double t) {
            // Rises by up to 0.6 as the first argument reaches 1 at tick 30, and sinks back as the
            // second runs from 0 at CHOP+10 = 102 to 1 at 122.
            return cast.origin().m_82549_(up(1.1 + 0.6 * ProtoChoreo.smooth(t / 30) * (1 - ProtoChoreo.smooth((t - CHOP - 10) / 20))));
        }

        /** Bearing of the sweeping blade relative to the heading, from -ARC to +ARC over the sweep. */
        public static double sweep(double t) {
            // The argument runs from 0 at SWEEP_FROM to 1 at SWEEP_TO, mapped onto -105 + 210 *
            // smooth(argument).
            return -ARC + 2 * ARC * ProtoChoreo.smooth((t - SWEEP_FROM) / (SWEEP_TO - SWEEP_FROM));
        }

        @Override
        public float holy(double t) {
            return 1;
        }

        @Override
        public double reach(double t) {
            return Mth.m_14008_(t, 4, 18);
        }

        // Foes already hit by the sweep, per usurper.
        private final Map<UUID, Set<UUID>> swung = new HashMap<>();

        @Override
        public void tick(UsurperEntity u, UsurperChoreo.Cast c, int t, UsurperFrame hand) {
            if (t == 4) u.sound(SoundEvents.f_11736_, 2.4f, 0.5f);
            if (t == 44) u.sound(SoundEvents.f_12317_, 3.0f, 0.4f);

            // Sweep and chop are centred on the cast origin, not on the root, so the rise does not
            // move them.
            var feet = c.origin();
            // the sweep: each foe is hit once as the blade's bearing passes over it
            if (t == SWEEP_FROM) swung.put(u.m_20148_(), new HashSet<>());
            // Damage runs on ticks 51 to 60; the set made at SWEEP_FROM starts empty for each
            // sweep.
            if (t > SWEEP_FROM && t <= SWEEP_TO) {
                // Each tick covers the slice between the previous tick's bearing and this one's,
                // so the slices join end to end across the sweep.
                double from = sweep(t - 1), to = sweep(t);
                var hit = swung.computeIfAbsent(u.m_20148_(), k -> new HashSet<>());
                for (var e : u.foesIn(new AABB(feet, feet).m_82377_(REACH + 1, 4, REACH + 1))) {
                    var rel = e.m_20182_().m_82546_(feet);
                    double d = rel.m_165924_();
                    // Skips foes beyond REACH, closer than 1, or whose feet are more than
                    // LOW_REACH above the origin; any foe lower than that passes.
                    if (d > REACH || d < 1 || e.m_20186_() - feet.f_82480_ > LOW_REACH) continue;
                    // Foe bearing in degrees from atan2(-x, z), minus the cast yaw, wrapped so it
                    // compares with sweep's range.
                    double fade = Mth.m_14175_(Math.toDegrees(Math.atan2(-rel.f_82479_, rel.f_82481_)) - c.yaw());
                    // Four degrees of slack on each side: a foe at relative bearing 30 is caught
                    // on a tick whose slice reaches from 26 or below to 34 or above.
                    if (fade < Math.min(from, to) - 4 || fade > Math.max(from, to) + 4) continue;
                    // A foe goes into the set on its first hit, so each foe takes 10 once per
                    // sweep.
                    if (hit.add(e.m_20148_())) u.hurtFoe(e, 10);
                }
            }

            // the chop: a line CHOP_LENGTH long straight ahead
            if (t == CHOP) {
                // The chop runs from the origin along the heading for CHOP_LENGTH.
                var ahead = ahead(c);
                Vec3 a = feet, b = feet.m_82549_(ahead.m_82490_(CHOP_LENGTH));
                // The impact sound plays a third of the way along, 8 out.
                u.m_9236_().m_5594_(null, BlockPos.m_274446_(a.m_82549_(ahead.m_82490_(CHOP_LENGTH / 3))), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.4f, 0.5f);
                for (var e : u.foesIn(new AABB(a, b).m_82377_(CHOP_HALF + 1, 4, CHOP_HALF + 1))) {
                    var rel = e.m_20182_().m_82546_(a);
                    double along = rel.f_82479_ * ahead.f_82479_ + rel.f_82481_ * ahead.f_82481_;
                    double side = Math.abs(rel.f_82479_ * ahead.f_82481_ - rel.f_82481_ * ahead.f_82479_);
                    // Keeps foes strictly ahead of the origin, up to 24 along and within CHOP_HALF
                    // plus half their width; the only vertical limit is the search box's 4.
                    if (along <= 0 || along > CHOP_LENGTH || side > CHOP_HALF + e.m_20205_() / 2) continue;
                    // No hit set, since the chop is tested only on tick CHOP.
                    u.hurtFoe(e, 14);
                }
            }
            // Drops the sweep set at the cast's end.
            if (t >= c.length()) swung.remove(u.m_20148_());
        }
    }

}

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArtVictory implements UsurperScript {

    static final ArtVictory INSTANCE = new ArtVictory();

    // Tick of the cleave; the line is released from here.
    public static final int CLEAVE = 33;

    /**
     * Moving CLEAVE moves these sound ticks, but the POSES, KEYS and ROOT tables use literal ticks
     * such as 27 and 33. Keep them in step.
     */
    public static final int LINE_FROM = CLEAVE - 13; // 20
    public static final int FLARE = CLEAVE - 6;      // 27

    // ---- the line ------------------------------------------------------------------------------
    public static final double LINE = 33.0;      // run length
    public static final double LINE_HALF = 1.2;  // half-width of the cut column
    public static final double STANDOFF = 2.4;   // stops short of the target, not through it
    public static final double LINE_SPEED = 5.5; // speed of the line's front, blocks/tick

    private ArtVictory() {}

    /**
     * Keeps the argument order of UsurperChoreo.key, so each row below reads as one key.
     */
    private static double[] k(double t, double rp, double cR, double cT, double neck, double nTi,
                              double rHandX, double rHandY, double rHandUp, double lHandX, double lHandY, double lHandUp,
                              int ease) {
        return UsurperChoreo.key(t, rp, cR, cT, neck, nTi, rHandX, rHandY, rHandUp,
                lHandX, lHandY, lHandUp, ease);
    }

    // ---- the arms: point-in-time anchors ------------------------------------------------------
    private static final double[][] POSES = {
        UsurperChoreo.rest(),

        // rise: the great blade comes up to a high guard
        k(  5, 8.0,  1.0, -1.0, 105,  8,   50,-64,-6,   12, 10,-4,   1),
        k(  9, 7.0,  0.0,  5.0,  64,-10,   50,-44,12,   32, 13, 0,   1),
        // the overhead guard
        k( 11, 1.0, -2.0, 10.0,   0,-30,   50, 14,24,   42, 14, 6,   1),

        // ---- first cut (tick 13) -----------------------------------------------------------------
        k( 13,-5.0, -2.0,  4.0, -88,-36,   50, 56,26,   36, 14, 8,   2),
        k(14.5,-4.0, -5.0,  5.0,-100,-45, -40, 58,26,   30, 14,10,   0),
        // recover: the blade lifts back to a guard
        k( 16, 1.0, -4.0,  9.5, -12,-32,  -45,  8,18,   28, 14, 8,   1),
        k(18.5, 6.0,  6.0,  5.0,  62, 55,  -45,-30,-16,   14, 12,-12,   2),

        // ---- the line rises: the blade thrusts straight ahead -----------------------------------
        k( 23,1.5, 11.0,  1.5,   0, 98,     0, -8,-16,   -6,  6,-22,    2),
        k( 27,1.5, 11.8,  1.0,   0,106,     0,-10,-21,   -8,  6,-27,    0), // FLARE beat
        k(29.5,2.0, 10.4,  0.2,   0,124,     0,-12,-23,   -4,  6,-20,    1),

        // ---- cleave (tick 33) · the line is released --------------------------------------------
        k( 33,1.5,  1.0, 10.0,   0,-40,     0, 22,36,   42, 16,16,   1),
        k( 36,2.0, -3.0,  9.0,   0,-66,     0, 30,42,   44, 16,22,   2),
        // recover out of the strike
        k( 46,2.0, -3.0,  9.0,   0,-68,     0, 28,40,   44, 16,22,   0),

        // ---- reset to the guard ----------------------------------------------------------------
        k( 58,5.0, -6.0,  5.0,  15,-55,    10,  0, 0,    0,  4, 0,   2),
    };

    // Root keys: {tick, forward fraction of the gap, sideways offset, yaw delta, ease}
    private static final double[][] ROOT = {
        {0, 0, 0, 0, 0},
        {5, -0.06, 0, -6, 1},
        {11, 0.66, -0.12, -2, 1},
        {13, 0.72, 0.0, 3, 2},
        {16, 0.84, 0.1, 0, 1},
        {19, 0.86, 0.0, 0, 2},
        {28, 0.87, 0.0, 0, 0},
        {33, 1.00, 0.0, 0, 1},         // CLEAVE root: the full gap is closed
        {58, 1.00, 0.0, 0, 0},
    };

    @Override
    public double[][] poses() { return POSES; }

    // ---- the body: the complete animation table -----------------------------------------------
    private static final double[][] KEYS = keys();

    private static double[][] keys() {
        UsurperBody.Keys B = new UsurperBody.Keys(UsurperBody.guard());
        B.at(0); // still

        B.at(2.5).right(3.5, -4.5, 26, 1.8);

        // rise: the great blade comes up to a high guard
        B.at(5)
            .pelvis(0, -6, 0).bend(12, -12).chest(48, 10, -4).head(-36, -4)
            .grip(9.5, -13.5, -4).blade(140, -6, 90).two(0)
            .off(-3, -15, 7).right(3.6, -6, 30, 0);
        B.at(8)
            .pelvis(0, -6.4, 0).bend(16, -6).chest(24, 14, -2).head(-18, -12)
            .grip(9.0, -14.5, 2).blade(95, -4, 90).off(-7, -12, 3)
            .left(-3.3, 6, -6, 2.4).right(3.5, -5, 24, 1.6);
        // the overhead guard
        B.at(11).ease(1)
            .pelvis(0, -7, 0).bend(20, 0).chest(-14, 16, 2).head(4, -20)
            .grip(3, -15.5, 10).blade(0, -2, 90)
            .off(-9, -10, 0).left(-3.4, 8, -4, 0).right(3.8, -5, 20, 0.8);

        // ---- first cut -------------------------------------------------------------------------
        B.at(13)
            .pelvis(0, -6.6, 0).bend(18, 8).chest(-48, 10, 5).head(12, -10)
            .grip(-5, -12.5, 6).blade(-120, 4, 90)
            .right(3.8, -3, 18, 0);
        B.at(14.5)
            .pelvis(0, -6.8, 0).bend(16, 10).chest(-54, 12, 4).head(30, -4)
            .grip(-5, -13.5, 4.5).blade(-150, -30, -90);
        // recover: the blade lifts back to a guard
        B.at(16).ease(1)
            .pelvis(0, -6.4, 0).bend(16, 0).chest(-10, 14, 0).head(0, -16)
            .grip(0.5, -15, 10).blade(-10, -24, -90)
            .off(-8, -10, -2).right(3.6, 5, 12, 1.2);
        B.at(18.5).ease(2)
            .pelvis(0, -3.5, 0).bend(-6, -8).chest(46, -10, -6).head(-14, -8)
            .grip(9, -3, -1).blade(120, 45, -90)
            .right(3.6, 6, 12, 0);

        // ---- the line rises: the blade thrusts straight ahead ----------------------------------
        B.at(20.5).left(-3.3, 6, -4, 1.2);
        B.at(23)
            .pelvis(0, -2, 0).bend(-8, 0).chest(0, -12, 0).head(0, -6)
            .grip(0.6, 3.2, -1).blade(0, 112, 0).two(1)
            .left(-3.2, 4, -6, 0);
        B.at(27) // FLARE
            .pelvis(0, -1, 0).bend(-12, 0).chest(0, -16, 0).head(0, 2)
            .grip(0.6, 3.6, -2.4).blade(0, 124, 0);
        B.at(29.5)
            .pelvis(0, -2.4, 0).bend(-14, 0).chest(0, -18, 0)
            .grip(0.6, 3.4, -3).blade(0, 134, 0)
            .left(-3.3, 10, -4, 2);

        // ---- CLEAVE: the line is released -------------------------------------------------------
        B.at(33).ease(1)
            .pelvis(0, -8, 0).bend(20, 0).chest(-2, 24, 0).head(0, -16)
            .grip(0, -16.5, 10).blade(0, -26, 0)
            .left(-3.5, 9, -4, 0).right(3.4, -6, 22, 0.5);
        // recover out of the strike
        B.at(36)
            .pelvis(0, -8.4, 0).bend(22, 0).chest(-2, 26, 0)
            .grip(0, -17, 10.2).blade(0, -28, 0)
            .right(3.4, -5, 22, 0);
        B.at(46)
            .pelvis(0, -7.6, 0).bend(18, -4).chest(8, 20, 0).head(-4, -12)
            .grip(1, -16, 9.6).blade(2, -22, 0).two(0.4)
            .off(-5.5, -15, 7);

        // return to the guard
        B.at(52).ease(2)
            .pelvis(0, -4, 0).bend(4, 0).chest(14, 6, 0).head(-6, -2)
            .grip(7, -9, 5).blade(40, 6, 0).two(0)
            .off(-6, -11, 3).left(-3.2, 5, -6, 1.5);
        B.at(58)
            .pelvis(0, -1.6, 0).bend(0, 0).chest(0, 4, 0).head(0, -4)
            .grip(0, -9, 6).blade(-4, -14, 0).two(1)
            .off(-6, -12.5, 2).right(3.2, -3, 18, 0).left(-3.0, 3, -6, 0);

        return B.build();
    }

    @Override
    public double[][] body() { return KEYS; }

    /**
     * carry is the root's offset from the cast origin, not a world position.
     */
    @Override
    public Vec3 carry(UsurperChoreo.Cast cast, double t) { return root(cast, t).m_82546_(cast.origin()); }
    @Override
    public float facing(UsurperChoreo.Cast cast, double t) { return cast.yaw() + turn(cast, t); }

    private static double[] root(double t) { return ProtoSuite.sample(ROOT, t, 3); }

    @Override
    public Vec3 root(UsurperChoreo.Cast cast, double t) {
        // r holds {forward fraction, sideways offset, yaw delta}, the three channels sampled from
        // ROOT.
        double[] r = root(t);
        Vec3 fwd = UsurperChoreo.forward(cast.yaw());
        // This is the facing rotated a quarter turn in the horizontal plane; the sideways root
        // offset moves along it.
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // The origin travels towards the anchor but stops 2.4 blocks short of it (horizontal distance).
        double gap = Math.max(0, cast.anchor().m_82546_(cast.origin()).m_82542_(1, 0, 1).m_82553_() - 2.4);
        // Example: with the anchor 10 blocks away horizontally, the gap is 7.6. At tick 11 the
        // fraction is 0.66, which carries the origin about 5.0 blocks forward. When the anchor is
        // closer than 2.4, the gap is 0 and there is no forward travel.
        return cast.origin().m_82549_(fwd.m_82490_(gap * r[0])).m_82549_(side.m_82490_(r[1]));
    }

    @Override
    public float turn(UsurperChoreo.Cast cast, double t) {
        return (float) root(t)[2];
    }

    /**
     * The first factor's argument runs from 0 to 1 over ticks 0 to 7. The second factor's runs
     * from 0 to 1 over ticks 47 to 56.
     */
    @Override
    public float holy(double t) { return (float) (ProtoChoreo.smooth(t / 7.0) * (1 - ProtoChoreo.smooth((t - 47) / 9.0))); }
    /**
     * Reach follows the distance but stays within 3 to 14 blocks.
     */
    @Override
    public double reach(double d) { return Math.max(3.0, Math.min(14.0, d)); }

    /** Hit 2 cuts harder than the others. */
    @Override
    public float cut(int hit) { return hit == 2 ? 10.0F : 7.0F; }

    // ---- the line -------------------------------------------------------------------------------

    /** The line in world space: {start, forward}. The start is the blade tip at the cleave frame,
     *  dropped to the anchor's height and pulled 1.5 blocks back along the facing. */
    public static Vec3[] line(UsurperChoreo.Cast cast) {
        // The line comes from the pose at the cleave tick, so every call in the same cast gives
        // the same line, whatever the current tick.
        UsurperFrame f = UsurperChoreo.frame(cast, CLEAVE, 0);
        Vec3 fwd = UsurperChoreo.forward(cast.yaw());
        Vec3 tip = f.blade().tip();
        Vec3 origin = new Vec3(tip.f_82479_, cast.anchor().f_82480_, tip.f_82481_).m_82546_(fwd.m_82490_(1.5));
        return new Vec3[]{origin, fwd};
    }

    /** Distance the front of the line has travelled `age` ticks after the cleave. */
    public static double front(double age) { return Math.max(0, Math.min(LINE, age * LINE_SPEED)); }

    /** Whether a box lies in the slice of the line between d0 and d1: its centre along the line,
     *  its half-width added to the column's, and its feet near the line's height. */
    static boolean onLine(UsurperChoreo.Cast cast, double d0, double d1, AABB bb) {
        Vec3[] ln = line(cast);
        // The sample point is the box's centre at its feet (minY). The height check below compares
        // the feet with the line's height.
        Vec3 rel = new Vec3((bb.f_82288_ + bb.f_82291_) / 2, bb.f_82289_, (bb.f_82290_ + bb.f_82293_) / 2).m_82546_(ln[0]);
        double lat = rel.f_82479_ * ln[1].f_82479_ + rel.f_82481_ * ln[1].f_82481_;
        // Across is the horizontal distance from the line's axis, measured with the facing vector.
        // Only the box's x half-width is added to LINE_HALF, whatever the facing.
        double across = Math.abs(rel.f_82479_ * ln[1].f_82481_ - rel.f_82481_ * ln[1].f_82479_);
        // The slice reaches 0.5 back past d0, so neighbouring slices overlap. A foe on a boundary
        // can qualify twice, and the struck set keeps it to one hit.
        return lat >= d0 - 0.5 && lat <= d1
            && across <= LINE_HALF + (bb.f_82291_ - bb.f_82288_) / 2
            && Math.abs(bb.f_82289_ - ln[0].f_82480_) <= 2.5;
    }

    /**
     * INSTANCE is shared by every usurper, so the hit sets are kept per caster UUID rather than in
     * a field per entity.
     */
    private final Map<UUID, Set<UUID>> lineStruck = new HashMap<>();

    @Override
    public void tick(UsurperEntity self, UsurperChoreo.Cast cast, int t, UsurperFrame f) {
        if (t == LINE_FROM) self.sound(SoundEvents.f_11739_, 1.6F, 0.8F);
        if (t == FLARE) self.sound(SoundEvents.f_11705_, 1.4F, 0.6F);
        if (t == CLEAVE) {
            self.sound(SoundEvents.f_11913_, 1.6F, 0.7F);
            self.sound(SoundEvents.f_12521_, 0.8F, 1.4F);
            // A fresh set at each cleave lets a new cast hit the same foes again.
            lineStruck.put(self.m_20148_(), new HashSet<>());
        }
        // The line's front advances each tick; everything in the new slice is hit, once per cast.
        int age = t - CLEAVE;
        // The line is live for ages 1 to ceil(33 / 5.5) + 1 = 7, so ticks 34 to 40. The front is
        // clamped at LINE from age 6, so age 7 only catches what sits within 0.5 behind the end.
        if (age > 0 && age <= (int) Math.ceil(LINE / LINE_SPEED) + 1) {
            // computeIfAbsent still gives a set when the cleave tick did not create one.
            Set<UUID> struck = lineStruck.computeIfAbsent(self.m_20148_(), c -> new HashSet<>());
            // Each tick tests only the newly covered stretch: age 1 covers 0 to 5.5, age 2 covers
            // 5.5 to 11, and so on.
            double d0 = front(age - 1), d1 = front(age);
            Vec3[] ln = line(cast);
            Vec3 a = ln[0].m_82549_(ln[1].m_82490_(d0)), b = ln[0].m_82549_(ln[1].m_82490_(d1));
            // This is a coarse query around the slice, padded 2.2 sideways and 3.0 vertically.
            // onLine makes the exact test.
            for (LivingEntity e : self.foesIn(new AABB(a, b).m_82377_(2.2, 3.0, 2.2))) {
                // add returns false for a foe already in the set, so each entity takes the 9
                // damage at most once per cast.
                if (onLine(cast, d0, d1, e.m_20191_()) && struck.add(e.m_20148_())) {
                    self.hurtFoe(e, 9.0F);
                }
            }
            // The front sound plays on even ticks only, so at ticks 34, 36, 38 and 40.
            if (t % 2 == 0) {
                self.m_9236_().m_5594_(null, BlockPos.m_274446_(b), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            }
        }
        // The caster's entry is dropped on the last tick of the cast.
        if (t == cast.length()) lineStruck.remove(self.m_20148_());
    }

}

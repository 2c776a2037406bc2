/*
 * Moves a mover along a direction and tests swept weapon contact. step asks a MotionCurve.Cursor
 * how far to go this tick, moves the mover, and reports back how far it actually went. The cursor
 * uses that report to stop a step that was obstructed. touches rebuilds the blade pose at five
 * instants across one tick and tests each consecutive pair against a target box. The blade can be
 * widened and lengthened by a per-entity Wake.
 */
package com.example.mymod.combat.motion;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class MoveMotion {
    private MoveMotion() {}
    public static WeaponPath.Point point(net.minecraft.world.phys.Vec3 v) { return new WeaponPath.Point(v.f_82479_, v.f_82480_, v.f_82481_); }
    /**
     * Read once at class load; any value except "0", including an unset variable, enables
     * sweeping.
     */
    public static final boolean SWEEP_ENABLED = !"0".equals(System.getenv("FW_MOVE_SWEEP"));
    /** Sword edge radius used for swept contact. */
    public static final double BLADE_RADIUS = 0.12;
    /**
     * Per-entity weapon wake: extra blade radius and extra reach beyond the
     * path's tip. Off: FW_MOVE_WAKE=0.
     */
    public static final boolean WAKE_ENABLED = !"0".equals(System.getenv("FW_MOVE_WAKE"));
    /**
     * radius is added to the blade radius; reach lengthens the tip along the blade axis.
     */
    public record Wake(double radius, double reach) {
        public static final Wake NONE = new Wake(0, 0);
        public static final Wake KING = new Wake(0.9, 1.6);
        public static final Wake KNIGHT = new Wake(0.3, 0.6);
        public static final Wake CHAMPION = new Wake(0.45, 0.8);
    }
    /**
     * Checks the entity types in order and returns the first match; everything else gets NONE.
     */
    public static Wake wakeOf(LivingEntity self) {
        if (!WAKE_ENABLED) return Wake.NONE;
        if (self instanceof NewKingBossEntity) return Wake.KING;
        if (self instanceof com.example.mymod.gentleman.entity.GentlemanKnightEntity) return Wake.KNIGHT;
        if (self instanceof OldKingdomLegionEntity) return Wake.CHAMPION;
        return Wake.NONE;
    }

    public static void step(LivingEntity self, LivingEntity target, Vec3 direction, int tick,
                            MoveTimeline timeline, MotionCurve.Cursor cursor) {
        // Does nothing without a live target in the same m_9236_ value, so the cursor state is
        // left unchanged.
        if (target == null || target.m_9236_() != self.m_9236_() || !target.m_6084_()) return;
        double distance = target.m_20182_().m_82546_(self.m_20182_()).m_165924_();
        // The gap given to the cursor is m_165924_ of the offset from self to target.
        double requested = cursor.request(timeline.motion(), tick, distance);
        if (requested <= 0.0) return;
        Vec3 start = self.m_20182_();
        self.m_6478_(MoverType.SELF, direction.m_82490_(requested));
        // Achieved travel is m_82526_ of the displacement with direction, floored at zero. If it
        // falls short of the request by more than 0.0001, the cursor stops further travel for this
        // step.
        cursor.applied(requested, Math.max(0.0, self.m_20182_().m_82546_(start).m_82526_(direction)));
        // Keeps only the middle velocity component and zeroes the other two.
        self.m_20256_(new Vec3(0, self.m_20184_().f_82480_, 0));
        self.f_19812_ = true; self.f_19864_ = true;
    }

    public static boolean touches(WeaponPath path, int tick, WeaponPath.Point before,
                                  float beforeYaw, WeaponPath.Point after, float afterYaw,
                                  double scale, net.minecraft.world.phys.AABB target) {
        // Same test with no wake.
        return touches(path, tick, before, beforeYaw, after, afterYaw, scale, target, Wake.NONE);
    }

    /** Tests the blade swept between two ticks, in four sub-steps, against the target box. */
    public static boolean touches(WeaponPath path, int tick, WeaponPath.Point before,
                                  float beforeYaw, WeaponPath.Point after, float afterYaw,
                                  double scale, net.minecraft.world.phys.AABB target, Wake wake) {
        var box = new WeaponSweep.Box(new WeaponPath.Point(target.f_82288_, target.f_82289_, target.f_82290_),
                new WeaponPath.Point(target.f_82291_, target.f_82292_, target.f_82293_));
        // Wraps the yaw change into -180..180; from 350 to 10 gives (10-350+540)%360-180 = 20, not
        // -340.
        double deltaYaw = ((afterYaw - beforeYaw + 540.0f) % 360.0f) - 180.0f;
        var previous = carried(path.at(tick - 1).world(before, beforeYaw, scale), wake);
        // Fractions 0.25 to 1 interpolate position and yaw. Each segment from the previous pose is
        // tested with radius BLADE_RADIUS plus wake radius, for example 0.42 for KNIGHT.
        for (int i = 1; i <= 4; i++) {
            double a = i / 4.0;
            var current = carried(path.at(tick - 1 + a).world(before.lerp(after, a),
                    beforeYaw + deltaYaw * (float) a, scale), wake);
            if (WeaponSweep.intersects(previous, current, box, BLADE_RADIUS + wake.radius())) return true;
            previous = current;
        }
        return false;
    }

    /** Extends the tip along the blade axis by the wake's reach. */
    private static WeaponPath.Sample carried(WeaponPath.Sample s, Wake wake) {
        if (wake.reach() <= 0) return s;
        var axis = s.tip().sub(s.root());
        double length = Math.sqrt(axis.x() * axis.x() + axis.y() * axis.y() + axis.z() * axis.z());
        // A near-zero axis would divide by zero, so the sample is left unchanged.
        if (length < 1e-6) return s;
        // With an axis of length 2 and reach 1.6, the tip moves 1.6 further out along the blade.
        return new WeaponPath.Sample(s.tick(), s.root(), s.tip().add(axis.mul(wake.reach() / length)), s.edgeRoot(), s.edgeTip());
    }
}

/*
 * Holds the math for the usurper spear: health scaled by participant count, a parabolic flight
 * path with its velocity and direction, and the choice of which candidate a landing pins.
 */
package com.example.mymod.prototype.usurper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class UsurperSpearRules {
    private UsurperSpearRules() {}
    /**
     * Gives 20 per participant with a floor of one, so 0 gives 20 and 3 gives 60.
     */
    public static float healthFor(int p) { return 20f * Math.max(1, p); }
    public record Flight(Vec3 from, Vec3 landAt, int ticks, double arc, long startTick) {
        /**
         * Rejects null or non-finite points, fewer than one tick and a negative arc, so position
         * and velocity never divide by zero.
         */
        public Flight { if (!finite(from) || !finite(landAt) || ticks < 1 || !Double.isFinite(arc) || arc < 0) throw new IllegalArgumentException("Invalid spear flight"); }
        /**
         * t is age/ticks clamped to the range 0 to 1; the lift 4·arc·t(1−t) peaks at arc when t is
         * 0.5, so an arc of 3 at the midpoint adds 3.
         */
        public Vec3 position(double age) { double t=Math.max(0.0,Math.min(1.0,age/ticks)); return from.m_165921_(landAt,t).m_82520_(0,4*arc*t*(1-t),0); }
        /**
         * The derivative of position, scaled by 1/ticks; at the midpoint the vertical term
         * 4·arc·(1−2t) is zero.
         */
        public Vec3 velocity(double age){ double t=Math.max(0,Math.min(1,age/ticks)); return landAt.m_82546_(from).m_82520_(0,4*arc*(1-2*t),0).m_82490_(1.0/ticks); }
        /**
         * Falls back to straight down when velocity is nearly zero, so normalising never fails.
         */
        public Vec3 direction(double age){ Vec3 v=velocity(age); return v.m_82556_()<1.0E-12?new Vec3(0,-1,0):v.m_82541_(); }
    }
    public record Candidate(UUID id, Vec3 feet) {}
    /**
     * Keeps candidates within a horizontal squared distance of 4 and a vertical distance of 3,
     * then picks the nearest by full squared distance, with ties broken by UUID order; an empty
     * list gives an empty result.
     */
    public static Optional<UUID> pinTarget(Vec3 land, List<Candidate> candidates) { return candidates.stream().filter(c -> { Vec3 d=c.feet.m_82546_(land); return d.f_82479_*d.f_82479_+d.f_82481_*d.f_82481_<=4.0&&Math.abs(d.f_82480_)<=3.0; }).min(Comparator.comparingDouble((Candidate c)->c.feet.m_82557_(land)).thenComparing(Candidate::id)).map(Candidate::id); }
    private static boolean finite(Vec3 v){ return v != null && Double.isFinite(v.f_82479_)&&Double.isFinite(v.f_82480_)&&Double.isFinite(v.f_82481_); }
}

/*
 * Describes a move as validated data: duration, recovery, ordered strikes, a chain window, a
 * forward-travel curve and a displacement kind. Any inconsistent timing throws
 * IllegalArgumentException on construction. Each strike has a cue, an optional tracking window, a
 * lock tick, a contact window and one Follow per outcome. A Follow then chooses the next action
 * from the remaining distance.
 */
package com.example.mymod.combat.motion;

import java.util.List;
import java.util.Map;

/** Strikes contain cue/tracking/lock/contact/follow; forward travel is one optional global track. */
public record MoveTimeline(String id, int duration, int recovery, List<Strike> strikes, Window chainWindow, MotionCurve motion, Displacement displacement) {
    public enum Outcome { HIT, BLOCKED, WHIFF }
    public enum Next { NEXT_STRIKE, NEXT_MOVE, SWEEP, RETREAT, STOP }
    /**
     * Both ends are inclusive: Window(14,16) contains 14, 15 and 16.
     */
    public record Window(int from, int to) { public Window { if (from < 0 || to < from) throw new IllegalArgumentException("window"); } public boolean contains(double tick) { return tick >= from && tick <= to; } }
    public record Follow(Next next, int recoveryTicks, double maxDistance, double retreatDistance) {
        public Follow(Next next, int recoveryTicks, double maxDistance) { this(next,recoveryTicks,maxDistance,0); }
        public Follow { if (recoveryTicks < 0 || !Double.isFinite(maxDistance) || maxDistance < 0 || !Double.isFinite(retreatDistance) || retreatDistance < 0) throw new IllegalArgumentException("follow"); }
        public boolean permits(double residual) { return residual <= maxDistance; }
        /**
         * For THRUST's WHIFF follow (max 4.4, retreat 0.6), a residual of 4 gives SWEEP and 5
         * gives RETREAT; with no retreat distance it would be STOP.
         */
        public Next choose(double residual) { return permits(residual) ? next : retreatDistance > 0 ? Next.RETREAT : Next.STOP; }
    }
    public record Strike(int cue, Window tracking, float degreesPerTick, int lockTick, Window contact, int recoveryEnd, Map<Outcome, Follow> follows) {
        /**
         * cue must lie inside contact, tracking must end before lockTick, the lock comes no later
         * than contact start, recovery ends at or after contact end, and every outcome needs a
         * Follow.
         */
        public Strike { follows = Map.copyOf(follows); if (!(cue >= contact.from && cue <= contact.to && (tracking == null || tracking.to < lockTick) && lockTick <= contact.from && !(degreesPerTick < 0) && recoveryEnd >= contact.to && follows.size() == Outcome.values().length)) throw new IllegalArgumentException("strike"); }
        public Follow follow(Outcome o) { return follows.get(o); }
        /**
         * The tick when the next action begins: SWEEP's HIT gives 16+4 = 20.
         */
        public int transitionAt(Outcome o) { return contact.to + follow(o).recoveryTicks; }
    }
    /**
     * Defaults to a CURVE displacement with no phases.
     */
    public MoveTimeline(String id, int duration, int recovery, List<Strike> strikes, Window chainWindow, MotionCurve motion) { this(id, duration, recovery, strikes, chainWindow, motion, Displacement.curve()); }
    /**
     * Contact windows must be strictly increasing and non-overlapping, so each tick maps to at
     * most one strike; no strike's recovery may pass duration.
     */
    public MoveTimeline { strikes = List.copyOf(strikes); if (duration <= 0 || recovery < 0 || strikes.isEmpty() || chainWindow.to > duration) throw new IllegalArgumentException("timeline"); int last = -1; for (var s : strikes) { if (s.contact.from <= last || s.recoveryEnd > duration) throw new IllegalArgumentException("overlapping contacts"); last = s.contact.to; } }
    /**
     * Returns -1 outside all contact windows.
     */
    public int contactIndex(int tick) { for (int i = 0; i < strikes.size(); i++) if (strikes.get(i).contact.contains(tick)) return i; return -1; }
    /**
     * First strike whose tracking window holds the tick, or null.
     */
    public Strike trackingAt(int tick) { for (var s : strikes) if (s.tracking != null && s.tracking.contains(tick)) return s; return null; }

    public record Displacement(Kind kind, List<Phase> phases) {
        public enum Kind { CURVE, STILL, ROYAL_STRIDE, LEAP, LUNGE, INTERCEPT, BASH, CHARGE, COUNTER, WHEEL }
        public record Phase(int from, int to, double distance, double standOff) {}
        public Displacement { phases = List.copyOf(phases); }
        public static Displacement curve() { return new Displacement(Kind.CURVE, List.of()); }
        public static Displacement still() { return new Displacement(Kind.STILL, List.of()); }
    }
}

/*
 * Turns press and release input into a charged attack. intent queues edges and tick consumes one
 * per tick: a press starts a charge once the cooldown set by fired has passed, and a release ends
 * it as STRIKE or GREAT by how long it was held. The static helpers map a charge fraction to form,
 * damage and radius.
 */
package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.authority.AuthorityTuning;

import java.util.ArrayDeque;

public final class ColossusAttackState {
    public static final int EARTH = 0;
    public static final int MOON = 1;

    public enum Action { NONE, START, STRIKE, GREAT }

    /**
     * Pending edges, true for a press; intent keeps at most two.
     */
    private final ArrayDeque<Boolean> edges = new ArrayDeque<>();
    private long lastTick = Long.MIN_VALUE;
    private long readyAt;
    private long chargeStart = -1;
    private long held;

    public void intent(boolean pressed) {
        // An edge equal to the last queued one is a repeat and is dropped. When nothing is queued,
        // it is compared with the current charging state instead.
        if (pressed == (edges.isEmpty() ? charging() : edges.peekLast())) return;
        // With two edges queued, a release removes the press at the tail: [release, press] plus a
        // release becomes [release]. A further press is dropped.
        if (edges.size() < 2) edges.addLast(pressed);
        else if (!pressed) edges.removeLast();
    }

    public Action tick(long tick) {
        // At most one queued press/release edge is handled per tick.
        if (tick <= lastTick) return Action.NONE;
        lastTick = tick;
        if (edges.isEmpty()) return Action.NONE;

        if (edges.removeFirst()) {
            // The press is consumed even when refused, so a press during cooldown or during a
            // charge is lost, not retried.
            if (charging() || tick < readyAt) return Action.NONE;
            chargeStart = tick;
            return Action.START;
        }
        if (!charging()) return Action.NONE;
        // held stays set after the release, so charge() reports the last finished hold.
        held = Math.max(0, tick - chargeStart);
        chargeStart = -1;
        return held < AuthorityTuning.GREAT_MIN_CHARGE ? Action.STRIKE : Action.GREAT;
    }

    public boolean charging() { return chargeStart >= 0; }
    public long chargeStart() { return chargeStart; }
    public double charge() { return charge(held); }

    /** Charge fraction for a hold of {@code held} ticks: zero up to 20 ticks,
        rising linearly to one at 60 ticks. */
    public static double charge(long held) { return Math.max(0, Math.min(1, (held - AuthorityTuning.GREAT_MIN_CHARGE) / 40.0)); }

    public void fired(long tick, boolean great) { readyAt = tick + (great ? AuthorityTuning.GREAT_COOLDOWN : AuthorityTuning.STRIKE_COOLDOWN); }
    /**
     * readyAt and held are left alone, so cancelling does not reset the cooldown.
     */
    public void cancel() { edges.clear(); chargeStart = -1; }

    public static long land(long fired, boolean great) { return fired + (great ? AuthorityTuning.GREAT_LAND : AuthorityTuning.STRIKE_LAND); }
    /**
     * A charge of 0.5 or more picks MOON; anything lower picks EARTH.
     */
    public static int form(double charge) { return charge >= 0.5 ? MOON : EARTH; }
    /**
     * Linear between the MIN and MAX constants, so a charge of 0.5 gives their midpoint.
     */
    public static double damage(double charge) { return AuthorityTuning.GREAT_DAMAGE_MIN + charge * (AuthorityTuning.GREAT_DAMAGE_MAX - AuthorityTuning.GREAT_DAMAGE_MIN); }
    public static double radius(double charge) { return AuthorityTuning.GREAT_RADIUS_MIN + charge * (AuthorityTuning.GREAT_RADIUS_MAX - AuthorityTuning.GREAT_RADIUS_MIN); }
}

/*
 * Builds fixed contact timelines for the champions' casts and the warband's basic swings, all
 * created once in static fields. The hit and move helpers give every cast timeline the same shape:
 * strikes whose every outcome stops the move, a window at the very end of the duration, a still
 * motion curve, and a displacement of the chosen kind with no points. basic hands out one of four
 * prebuilt swings chosen by weight and variant, so callers share these instances instead of
 * building one per attack.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MotionCurve;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;

import java.util.List;

/**
 * Contact timelines of the champions' arts and the warband's basic swings, in the style of
 * PrototypeMoves. The casts move their actors themselves; these timelines give ContactSweep the
 * ticks on which each strike may land (counted the way each cast passes its tick) and the id of
 * the baked weapon path. A foe is claimed at most once per strike.
 */
final class ChampionMoves {
    private ChampionMoves() {}

    /** One untracked strike whose contact runs from..to; every outcome stops the move. */
    private static MoveTimeline.Strike hit(int from, int to, int end) {
        // Only from, to and end vary between strikes, and from fills four argument slots, so a
        // one-tick hit like hit(4, 4, 16) passes 4 everywhere except the to slot (also 4) and the
        // final 16.
        return RolloutMoves.strike(from, from, to, from, from, 0.0f, end,
                RolloutMoves.same(MoveTimeline.Next.STOP, 0, Double.MAX_VALUE));
    }

    private static MoveTimeline move(String id, int duration, MoveTimeline.Displacement.Kind kind,
                                     MoveTimeline.Strike... strikes) {
        // The duration is used for both ends of the window, so the window opens only as the move
        // finishes; for SWEEP that is Window(28, 28).
        return new MoveTimeline(id, duration, 0, List.of(strikes),
                new MoveTimeline.Window(duration, duration), MotionCurve.still(),
                new MoveTimeline.Displacement(kind, List.of()));
    }

    /** The glide of WheelCast: one cut over glide steps 0..16 (ticks 6..22); the cast ends at 30. */
    static final MoveTimeline WHEEL = move("champion_wheel", 30, MoveTimeline.Displacement.Kind.WHEEL,
            hit(6, 22, 30));
    /** The wheel inside an arena: the same ticks, with its own path. */
    static final MoveTimeline ARENA_WHEEL = move("champion_arena_wheel", 30, MoveTimeline.Displacement.Kind.WHEEL,
            hit(6, 22, 30));
    /** SweepCast: the first hit at tick 11 and the finishing hit at 16; the cast ends at 28. */
    static final MoveTimeline SWEEP = move("champion_sweep", 28, MoveTimeline.Displacement.Kind.STILL,
            hit(11, 11, 16), hit(16, 16, 28));
    /** InterceptCast: the slam lands at tick 4, at the end of the dash; the cast ends at 16. */
    static final MoveTimeline INTERCEPT = move("champion_intercept", 16, MoveTimeline.Displacement.Kind.INTERCEPT,
            hit(4, 4, 16));
    /** HookCast: the bash on a caught target at tick 20; a catch runs to 30. */
    static final MoveTimeline HOOK = move("champion_hook", 30, MoveTimeline.Displacement.Kind.STILL,
            hit(20, 20, 30));
    /** ChargeCast: the pass on run ticks 10..15 and the slam on the mark at 16 (phase 7). */
    static final MoveTimeline CHARGE = move("champion_charge", 29, MoveTimeline.Displacement.Kind.CHARGE,
            hit(10, 15, 16), hit(16, 16, 29));
    /** The guard's bash, counted from bashAt: contact on ticks 1..3, the cast ends at 11. */
    static final MoveTimeline BASH = move("champion_bash", 11, MoveTimeline.Displacement.Kind.BASH,
            hit(1, 3, 11));
    /** The counter, counted from the parry: the arc on ticks 13..15, the cast ends at 29. */
    static final MoveTimeline COUNTER = move("champion_counter", 29, MoveTimeline.Displacement.Kind.COUNTER,
            hit(13, 15, 29));

    private static final MoveTimeline[] BASIC = {
            basicMove(false, 0), basicMove(false, 1), basicMove(true, 0), basicMove(true, 1)};

    /**
     * The warband's melee swing. Heavy is the wind-10 swing (Jinjun), otherwise wind 8 (Yueshen):
     * the swing lands at elapsed == wind and the attack is removed at wind + 8. Variant 0 or 1
     * picks the mirrored swing path.
     */
    static MoveTimeline basic(boolean heavy, int variant) {
        // Index layout: light swings at 0 and 1, heavy at 2 and 3, so basic(true, 1) gives
        // BASIC[3], champion_basic_heavy_1. Any variant other than 1 falls to the variant-0 swing,
        // so basic(false, 7) returns BASIC[0].
        return BASIC[(heavy ? 2 : 0) + (variant == 1 ? 1 : 0)];
    }

    private static MoveTimeline basicMove(boolean heavy, int variant) {
        // Worked numbers, light (wind 8): first window 0..4, then 5, contact 8..10, end and
        // duration 16; heavy (wind 10): 0..6, then 7, contact 10..12, end and duration 18.
        int wind = heavy ? 10 : 8;
        // Tracking runs until three ticks before the swing, where NewKingCombatAi stops turning.
        MoveTimeline.Strike strike = new MoveTimeline.Strike(wind, new MoveTimeline.Window(0, wind - 4), 15f,
                wind - 3, new MoveTimeline.Window(wind, wind + 2), wind + 8,
                RolloutMoves.same(MoveTimeline.Next.STOP, 0, Double.MAX_VALUE));
        // The id joins weight and variant, so each of the four BASIC entries gets its own id and
        // path.
        return move("champion_basic_" + (heavy ? "heavy" : "light") + "_" + variant, wind + 8,
                MoveTimeline.Displacement.Kind.STILL, strike);
    }
}

/*
 * Builds three example timelines: a planted single sweep, a thrust with a short standoff-limited
 * step, and a three-strike sword chain.
 */
package com.example.mymod.combat.motion;

import java.util.List;
import java.util.Map;

/**
 * In SWORD, the contacts 14-16, 24-26 and 46-48 increase as the timeline requires. Each of its two
 * steps, 8-14 and 40-46, authors 1.80 of travel.
 */
public final class PrototypeMoves {
    private PrototypeMoves() {}
    /**
     * Builds a sword strike with contact cue..cue+2, tracking track..lock-1 and 5 degrees per
     * tick; sword(24,17,20,30,false) tracks 17-19, locks at 20 and contacts 24-26.
     */
    private static MoveTimeline.Strike sword(int cue, int track, int lock, int end, boolean finalStrike) {
        // Double.MAX_VALUE makes permits true for any residual, so every outcome of a non-final
        // strike chains on immediately.
        var base = new MoveTimeline.Follow(MoveTimeline.Next.NEXT_STRIKE, 0, Double.MAX_VALUE);
        return new MoveTimeline.Strike(cue, new MoveTimeline.Window(track, lock - 1), 5f, lock,
                new MoveTimeline.Window(cue, cue + 2), end, finalStrike
                ? Map.of(MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 12, Double.MAX_VALUE),
                         MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(MoveTimeline.Next.STOP, 22, Double.MAX_VALUE),
                         MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(MoveTimeline.Next.STOP, 20, Double.MAX_VALUE))
                : Map.of(MoveTimeline.Outcome.HIT, base, MoveTimeline.Outcome.BLOCKED, base, MoveTimeline.Outcome.WHIFF, base));
    }

    /** A single sweep strike with no forward travel. */
    public static final MoveTimeline SWEEP = new MoveTimeline("sweep", 26, 18,
            List.of(new MoveTimeline.Strike(14, new MoveTimeline.Window(0, 7), 15f, 8, new MoveTimeline.Window(14, 16), 26, Map.of(
                    MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 4, Double.MAX_VALUE),
                    MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 14, Double.MAX_VALUE),
                    MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, 8, Double.MAX_VALUE)))),
            new MoveTimeline.Window(26, 26), MotionCurve.still());

    /**
     * Worked step for a target 3.0 away. Authored travel over 6-10 is 0.9, and (3.0-1.8)/0.9 =
     * 1.33 clamps to scale 1.0. At tick 8 the request is min(0.35, 1.2 residual, 0.70-0.35) =
     * 0.35.
     */
    public static final MoveTimeline THRUST = new MoveTimeline("thrust", 22, 18,
            List.of(new MoveTimeline.Strike(10, new MoveTimeline.Window(0, 5), 15f, 6,
                    new MoveTimeline.Window(10, 12), 22, Map.of(
                    MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.SWEEP, 4, 5.0),
                    MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(MoveTimeline.Next.STOP, 18, Double.MAX_VALUE),
                    MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(MoveTimeline.Next.SWEEP, 10, 4.4, 0.6)))),
            new MoveTimeline.Window(16, 22),
            // Planted until tick 6, then a short step that stops at the standoff distance
            // so it cannot carry the mover through the target.
            new MotionCurve(List.of(new MotionCurve.Key(0, 0), new MotionCurve.Key(6, 0),
                    new MotionCurve.Key(7, 0.10), new MotionCurve.Key(8, 0.35),
                    new MotionCurve.Key(9, 0.70), new MotionCurve.Key(10, 0.90)), List.of(
                    new MotionCurve.Step(6, 10, 1.80, 0.25, 1.0, 0.35))));

    /** Three chained strikes whose forward steps stop at the standoff distance. */
    public static final MoveTimeline SWORD = new MoveTimeline("sword", 66, 22, List.of(
            sword(14, 0, 8, 22, false), sword(24, 17, 20, 30, false), sword(46, 27, 40, 66, true)),
            new MoveTimeline.Window(60, 66), new MotionCurve(List.of(new MotionCurve.Key(0,0),
            new MotionCurve.Key(8,0), new MotionCurve.Key(10,0.47), new MotionCurve.Key(12,1.33),
            new MotionCurve.Key(14,1.80), new MotionCurve.Key(40,1.80), new MotionCurve.Key(42,2.27),
            new MotionCurve.Key(44,3.13), new MotionCurve.Key(46,3.60)), List.of(
            new MotionCurve.Step(8,14,1.80,0.25,1.0,0.45), new MotionCurve.Step(40,46,1.80,0.25,1.0,0.45))));
}

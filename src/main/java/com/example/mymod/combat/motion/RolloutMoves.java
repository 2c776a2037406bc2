/*
 * Builds MoveTimeline instances for scripted moves from a few frame numbers, and computes per-tick
 * stride movement from a timeline's displacement phases. royal turns a list of strike frames into
 * chained strikes, where each strike leads to the next one and the last hands over to the next
 * move. knight does the same for a single strike or the fixed three-strike twirl, and arenaKnight
 * rebuilds a knight timeline with a different recovery. same and strike are the shared builders,
 * and royalStride reads back, tick by tick, the phases that royal creates.
 */
package com.example.mymod.combat.motion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Timelines for the royal and knight moves. */
public final class RolloutMoves {
    public static final int ARENA_MAX_CHAIN = 5;
    public static final int ARENA_CHOSEN_RECOVERY = 9;
    /**
     * Replaces the third constructor value of every timeline that arenaKnight builds.
     */
    public static final int ARENA_KNIGHT_RECOVERY = 14;

    private RolloutMoves() {}

    /**
     * One Follow instance is shared by HIT, BLOCKED and WHIFF, so what follows does not depend on
     * how the strike ended; the returned map is immutable.
     */
    public static Map<MoveTimeline.Outcome, MoveTimeline.Follow> same(
            MoveTimeline.Next kind, int frames, double range
    ) {
        MoveTimeline.Follow follow = new MoveTimeline.Follow(kind, frames, range);
        return Map.of(
                MoveTimeline.Outcome.HIT, follow,
                MoveTimeline.Outcome.BLOCKED, follow,
                MoveTimeline.Outcome.WHIFF, follow
        );
    }

    public static MoveTimeline.Strike strike(
            int window,
            int hitStart,
            int hitEnd,
            int chainStart,
            int chainEnd,
            float damage,
            int exitFrame,
            Map<MoveTimeline.Outcome, MoveTimeline.Follow> follows
    ) {
        // The chain window exists only when chainEnd is greater than chainStart, and it ends one
        // frame before chainEnd. For example, chainStart 0 and chainEnd 12 give a window from 0 to
        // 11, while an empty or inverted range gives null; the hit window is passed through as
        // given.
        return new MoveTimeline.Strike(
                window,
                chainEnd > chainStart ? new MoveTimeline.Window(chainStart, chainEnd - 1) : null,
                damage,
                chainEnd,
                new MoveTimeline.Window(hitStart, hitEnd),
                exitFrame,
                follows
        );
    }

    public static MoveTimeline royal(String id, int duration, int endLag, int... windows) {
        List<MoveTimeline.Strike> strikes = new ArrayList<>();
        List<MoveTimeline.Displacement.Phase> phases = new ArrayList<>();
        // Holds the prior strike frame so that each strike's chain window starts one frame after
        // it; the first strike's window starts at frame 0.
        int previous = -1;
        // This is the frame where the move's final chain window opens. Apart from the three named
        // moves it is twelve frames after the last strike, so windows {20, 34} give 46.
        int resume = id.equals("leap") ? 28 : id.equals("victory") ? 72 : id.equals("axe_pursuit") ? duration : windows[windows.length - 1] + 12;
        for (int i = 0; i < windows.length; i++) {
            int window = windows[i];
            boolean last = i == windows.length - 1;
            // Each chain window closes six frames before its strike. Victory's last strike instead
            // uses a fixed range, from 25 up to chainEnd 62.
            int chainEnd = id.equals("victory") && last ? 62 : window - 6;
            int chainStart = previous + 1;
            if (id.equals("victory") && last) chainStart = 25;
            // Only the last strike leads to the next move. With duration 50 and the last strike at
            // 34, a hit waits resume minus 34, that is 12 frames, while a block or whiff waits 50
            // minus 34, that is 16; victory and leap measure the block and whiff delay from 84 and
            // 28 instead of duration.
            Map<MoveTimeline.Outcome, MoveTimeline.Follow> follows = last
                    ? Map.of(
                        MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, resume - window, Double.MAX_VALUE),
                        MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, (id.equals("victory") ? 84 : id.equals("leap") ? 28 : duration) - window, Double.MAX_VALUE),
                        MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, (id.equals("victory") ? 84 : id.equals("leap") ? 28 : duration) - window, Double.MAX_VALUE)
                    )
                    : same(MoveTimeline.Next.NEXT_STRIKE, 0, Double.MAX_VALUE);
            // Every strike hits on its exact frame, and victory strikes deal 7 instead of 5. A
            // strike exits at the next strike's frame, and the last one exits at the move's
            // duration.
            strikes.add(strike(window, window, window, chainStart, chainEnd, id.equals("victory") ? 7.0f : 5.0f, last ? duration : windows[i + 1], follows));
            // Every strike gets a six-frame stride phase ending on its frame, except in leap and
            // except for victory's last strike. The first strike of sword_lunge and spear_drive
            // uses 2.6 where the others use 1.8.
            if (!id.equals("leap") && !(id.equals("victory") && last)) {
                phases.add(new MoveTimeline.Displacement.Phase(window - 6, window, i == 0 && (id.equals("sword_lunge") || id.equals("spear_drive")) ? 2.6 : 1.8, 1.8));
            }
            previous = window;
        }
        // These fixed phases are appended after the per-strike ones. royalStride stops at the
        // first phase that covers a tick, so the strike phases take precedence where they overlap.
        if (id.equals("axe_pursuit")) {
            phases.add(new MoveTimeline.Displacement.Phase(31, 39, -0.72, 0.0));
        }
        if (id.equals("leap")) {
            phases.add(new MoveTimeline.Displacement.Phase(8, 22, 42.0, 0.0));
        }
        // The timeline's chain window runs from resume to duration, and the motion curve is always
        // still.
        return new MoveTimeline(
                id,
                duration,
                endLag,
                strikes,
                new MoveTimeline.Window(resume, duration),
                MotionCurve.still(),
                new MoveTimeline.Displacement(
                        id.equals("leap") ? MoveTimeline.Displacement.Kind.LEAP : MoveTimeline.Displacement.Kind.ROYAL_STRIDE,
                        phases
                )
        );
    }

    public static MoveTimeline knight(String id, int duration, int endLag, int firstStartup, int lungeEnd) {
        // Only lunge moves during the strike, in a single phase running from the first strike
        // frame to lungeEnd.
        MoveTimeline.Displacement displacement = id.equals("lunge")
                ? new MoveTimeline.Displacement(MoveTimeline.Displacement.Kind.LUNGE, List.of(new MoveTimeline.Displacement.Phase(firstStartup, lungeEnd, 7.0, 0.0)))
                : MoveTimeline.Displacement.still();
        List<MoveTimeline.Strike> strikes = new ArrayList<>();
        // twirl strikes on frames 4, 7 and 10 whatever firstStartup is; every other knight move
        // strikes once, at firstStartup.
        int[] windows = id.equals("twirl") ? new int[] {4, 7, 10} : new int[] {firstStartup};
        for (int i = 0; i < windows.length; i++) {
            boolean last = i == windows.length - 1;
            int exitFrame = last ? duration : windows[i + 1];
            // Every knight strike deals 15 and may chain from frame 0 through endLag minus 1.
            // Lunge keeps its hit active from firstStartup to lungeEnd, and knightFollows receives
            // the frames left after lungeEnd.
            strikes.add(strike(windows[i], windows[i], id.equals("lunge") ? lungeEnd : windows[i], 0, endLag, 15.0f,
                    exitFrame, last ? knightFollows(id, duration - lungeEnd) : same(MoveTimeline.Next.NEXT_STRIKE, 0, Double.MAX_VALUE)));
        }
        // The third constructor value is fixed at 18 here, so endLag shapes only the strike chain
        // windows; the timeline's chain window covers just the final frame.
        return new MoveTimeline(id, duration, 18, strikes, new MoveTimeline.Window(duration, duration), MotionCurve.still(), displacement);
    }

    /** Follow-ups after the last knight strike; ride_cleave uses the same one for every outcome. */
    static Map<MoveTimeline.Outcome, MoveTimeline.Follow> knightFollows(String id, int window) {
        if (id.equals("ride_cleave")) return same(MoveTimeline.Next.NEXT_MOVE, window, Double.MAX_VALUE);
        // With 10 frames left, a hit waits 4 frames, a whiff 8 and a block 18. With 4 left, hit
        // and whiff both floor at 3 and a block waits 12.
        return Map.of(
                MoveTimeline.Outcome.HIT, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, Math.max(3, window - 6), Double.MAX_VALUE),
                MoveTimeline.Outcome.WHIFF, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, Math.max(3, window - 2), Double.MAX_VALUE),
                MoveTimeline.Outcome.BLOCKED, new MoveTimeline.Follow(MoveTimeline.Next.NEXT_MOVE, window + 8, Double.MAX_VALUE)
        );
    }

    /** Knight timeline with the arena recovery; thrust and sweep get no lunge stretch. */
    public static MoveTimeline arenaKnight(String id, int duration, int endLag, int firstStartup, int lungeEnd) {
        // For thrust and sweep, lungeEnd reaches only knightFollows. Substituting firstStartup
        // makes their follow-up delays count from the strike frame.
        MoveTimeline base = knight(id, duration, endLag, firstStartup, id.equals("thrust") || id.equals("sweep") ? firstStartup : lungeEnd);
        // Copies every part of the base timeline except the recovery value.
        return new MoveTimeline(
                base.id(), base.duration(), ARENA_KNIGHT_RECOVERY, base.strikes(), base.chainWindow(),
                base.motion(), base.displacement()
        );
    }

    /**
     * Returns the distance to move on this tick. The first phase covering the tick decides, and a
     * tick outside every phase moves 0.
     */
    public static double royalStride(MoveTimeline timeline, int tick, double hitstopFrozenAt) {
        double distance = 0.0;
        for (MoveTimeline.Displacement.Phase phase : timeline.displacement().phases()) {
            if (tick >= phase.from() && tick < phase.to()) {
                // A negative distance is spread evenly and ignores the stand-off: -0.72 over
                // frames 31 to 39 gives -0.09 on each tick.
                if (phase.distance() < 0.0) return phase.distance() / (phase.to() - phase.from());
                // Forward movement stops once hitstopFrozenAt is at or below the phase's
                // stand-off.
                if (hitstopFrozenAt <= phase.standOff()) return 0.0;
                double previous = (double) (tick - phase.from()) / (phase.to() - phase.from());
                double next = (double) (tick + 1 - phase.from()) / (phase.to() - phase.from());
                // Uses smoothstep easing, t*t*(3-2t). The step is the eased progress gained this
                // tick, so the steps across a phase add up to its distance. For a phase from 14 to
                // 20 with distance 1.8, tick 17 moves from progress 0.5 to 0.667, which eases from
                // 0.5 to 0.741, a step of about 0.433.
                double timeMap = next * next * (3.0 - 2.0 * next);
                double previousTime = previous * previous * (3.0 - 2.0 * previous);
                // Caps the step at the gap between hitstopFrozenAt and the stand-off, so movement
                // never carries past that point.
                return Math.min(hitstopFrozenAt - phase.standOff(), phase.distance() * (timeMap - previousTime));
            }
        }
        return distance;
    }

}

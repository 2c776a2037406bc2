package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MoveTimeline;

/** Pure timing rules for Royal's duel rhythm. */
public final class RoyalDuelFlow {
    private RoyalDuelFlow() {}
    /** Moves of the same family need no draw wait between them. */
    public static int weaponFamily(RoyalDuelMove move) {
        // Family numbers are only compared for equality. Every unlisted move shares family 4, so
        // those moves also chain without a draw wait.
        return switch (move) {case NONE -> -1; case SWORD, SWORD_LUNGE, VICTORY, THRONE_SHADOW -> 0; case MOON -> 1; case FOX -> 2; case METEOR, CAVALRY, HEAVY_LEAP, SPEAR_DRIVE -> 3; default -> 4;};
    }

    public static int drawTicks(RoyalDuelMove current, RoyalDuelMove next, boolean onServer) {
        // The skip applies only on the server and after a real move. The first move out of NONE
        // always waits DRAW_TICKS.
        return onServer && current != RoyalDuelMove.NONE && weaponFamily(current) == weaponFamily(next) ? 0 : RoyalDuelMove.DRAW_TICKS;
    }
    /** Tick at which the move hands control back, depending on whether it connected. */
    public static int releaseTick(RoyalDuelMove move, boolean connected) {
        // Skyfall and Throne Shadow decide their own release ahead of the generic timeline rule.
        if (move == RoyalDuelMove.SKYFALL) return SkyfallMotion.release(connected);
        if (move == RoyalDuelMove.THRONE_SHADOW) return ThroneShadowMotion.release(connected);
        if (move.timeline != null) {
            MoveTimeline timeline = move.timeline;
            MoveTimeline.Strike last = timeline.strikes().get(timeline.strikes().size() - 1);
            // Release is capped at the timeline duration even when the last strike's hit or whiff
            // transition falls later.
            return Math.min(timeline.duration(), last.transitionAt(connected ? MoveTimeline.Outcome.HIT : MoveTimeline.Outcome.WHIFF));
        }
        return switch (move) {
            // A hit releases twelve ticks after the last strike; a whiff runs the full duration.
            case SWORD, SWORD_LUNGE, SPEAR_DRIVE, AXE, AXE_BREAKER -> connected ? move.hitTick(move.hitCount() - 1) + 12 : move.duration;
            // A whiff holds twelve extra ticks.
            case VICTORY -> 72 + (connected ? 0 : 12);
            case LEAP -> 28;
            default -> move.duration;
        };
    }
    /** Ticks before the next move; without overlap the move's own recovery applies. */
    public static int gap(RoyalDuelMove move, boolean connected, boolean overlap) {
        if (!overlap) return move.recovery;
        if (move == RoyalDuelMove.SKYFALL) return 4;
        if (move == RoyalDuelMove.THRONE_SHADOW) return 4;
        // Overlapping Skyfall, Throne Shadow and mobility moves wait 4 ticks whatever the outcome.
        if (RoyalTactics.mobility(move)) return 4;
        if (move == RoyalDuelMove.VICTORY && connected) return 0;
        return connected ? 4 : 12;
    }

    /** Cavalry needs 1200 ticks since the last move, 1800 since the last cavalry, a hostile target and no mount. */
    static boolean cavalryReady(long now, long lastAny, long lastCavalry, boolean hostile, boolean mounted) {
        // Long.MIN_VALUE means cavalry was never used. It is tested first because now -
        // Long.MIN_VALUE would overflow.
        return now - lastAny >= 1_200L && (lastCavalry == Long.MIN_VALUE || now - lastCavalry >= 1_800L) && hostile && !mounted;
    }

    /** First tick at which the move threatens; moves with strikes use their first strike. */
    static int firstThreat(RoyalDuelMove move) {
        // Strike cues win. The switch only covers moves without strikes.
        if (move.hitCount() > 0) return move.hitTick(0);
        return switch (move) {
            case FOX -> 50;
            case METEOR -> 112;
            case CAVALRY -> 32;
            case HEAVY_LEAP -> 38;
            case WAR_STOMP -> 40;
            default -> 200;
        };
    }
}

/*
 * Turns duel facts into a movement intent, a preferred range and per-move scores. It also holds a
 * Budget that limits what one burst of moves may contain. Callers pick an Intent with intent, then
 * score candidate moves with utility and filter them with reaches and Budget.allows. The Budget
 * must hear about each start through started and each finished leap through completedMovement.
 * rest opens a 40-tick pause, and refresh clears the burst once that pause has passed.
 */
package com.example.mymod.kingarmor.boss;

/** Translates live duel facts into movement intent and bounded move scoring. */
final class RoyalTactics {
    enum Intent { PRESS, PURSUE, SPACE, RANGED }

    /**
     * Per-burst counters that are reset only by refresh after a rest.
     */
    static final class Budget {
        int attacks;
        int moves;
        boolean repeatSpent;
        boolean movedSinceVictory;
        boolean usedVictory;
        RoyalDuelMove exclusive = RoyalDuelMove.NONE;
        long began = Long.MIN_VALUE;
        long restUntil;
        RoyalDuelMove previous = RoyalDuelMove.NONE;

        /**
         * SKYFALL and THRONE_SHADOW exclude each other for the rest of the burst once either one
         * has started.
         */
        boolean conflicts(RoyalDuelMove move) {
            return exclusive == RoyalDuelMove.SKYFALL && move == RoyalDuelMove.THRONE_SHADOW
                    || exclusive == RoyalDuelMove.THRONE_SHADOW && move == RoyalDuelMove.SKYFALL;
        }

        boolean active(long time) {
            // A burst lasts under 600 time units from its first move and ends at the third attack.
            return began != Long.MIN_VALUE && time - began < 600L && attacks < 3;
        }

        boolean allows(RoyalDuelMove move, long time) {
            // Before the first start, began is unset, so a burst that has not started is allowed;
            // after it starts, an expired burst blocks everything.
            if (conflicts(move) || time < restUntil || (began != Long.MIN_VALUE && !active(time))) return false;
            if (mobility(move) && moves >= 2) return false;
            // Forbids two mounted moves in a row, such as METEOR followed by CAVALRY.
            return !mounted(move) || !mounted(previous);
        }

        boolean canRepeat(RoyalDuelMove move, long time) {
            // VICTORY may repeat once per burst, and only after a leap has reached its target
            // since the last VICTORY.
            return move == RoyalDuelMove.VICTORY && active(time) && allows(move, time)
                    && usedVictory && movedSinceVictory && !repeatSpent;
        }

        void started(RoyalDuelMove move, long time, boolean repeat) {
            if (move == RoyalDuelMove.SKYFALL || move == RoyalDuelMove.THRONE_SHADOW) {
                exclusive = move;
            }
            if (began == Long.MIN_VALUE) began = time;
            // Leaps count toward the two-move cap and every other move counts as an attack.
            if (mobility(move)) moves++; else attacks++;
            if (move == RoyalDuelMove.VICTORY) {
                usedVictory = true;
                movedSinceVictory = false;
            }
            repeatSpent |= repeat;
            previous = move;
        }

        void completedMovement(RoyalDuelMove move, boolean movedToTarget) {
            if (mobility(move) && movedToTarget) movedSinceVictory = true;
        }

        /**
         * Extends an existing rest and never shortens it.
         */
        void rest(long time) { restUntil = Math.max(restUntil, time + 40L); }

        void refresh(long time) {
            // A restUntil of 0 means no rest is pending, so the reset happens only after a rest
            // has ended.
            if (restUntil != 0L && time >= restUntil) {
                attacks = 0;
                moves = 0;
                repeatSpent = false;
                movedSinceVictory = false;
                usedVictory = false;
                began = Long.MIN_VALUE;
                previous = RoyalDuelMove.NONE;
                restUntil = 0L;
                exclusive = RoyalDuelMove.NONE;
            }
        }
    }

    /**
     * The checks run in order and the first match wins. After FOX, under 10 blocks, a hit presses
     * and a miss backs off. Over 24 blocks without retreat asks for RANGED. Over 8 blocks pursues
     * after a hit, a retreat or METEOR.
     */
    static Intent intent(RoyalDuelMove previous, boolean hitLanded, double distance, boolean retreating) {
        if (previous == RoyalDuelMove.FOX && distance < 10.0) {
            return hitLanded ? Intent.PRESS : Intent.SPACE;
        }
        if (distance > 24.0 && !retreating) return Intent.RANGED;
        if (distance > 8.0
                && (hitLanded || retreating || previous == RoyalDuelMove.METEOR)) return Intent.PURSUE;
        if (!hitLanded && (previous == RoyalDuelMove.VICTORY || previous == RoyalDuelMove.MOON)) {
            return Intent.SPACE;
        }
        return Intent.PRESS;
    }

    static double range(Intent intent) {
        return switch (intent) {
            case SPACE -> 14.0;
            case RANGED -> 14.0;
            case PURSUE -> 3.0;
            case PRESS -> 3.5;
        };
    }

    static double preference(Intent intent, RoyalDuelMove move) {
        return switch (intent) {
            case SPACE -> move == RoyalDuelMove.LEAP ? 5.0
                    : move == RoyalDuelMove.FOX ? 4.0
                    : move == RoyalDuelMove.METEOR ? 2.0 : 0.6;
            case RANGED -> move == RoyalDuelMove.FOX ? 4.0
                    : move == RoyalDuelMove.METEOR ? 3.0 : 1.0;
            case PURSUE -> move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP ? 4.0
                    : move == RoyalDuelMove.FOX ? 2.0 : 1.0;
            case PRESS -> move == RoyalDuelMove.MOON || RoyalMeleeProfile.melee(move) ? 2.0 : 1.0;
        };
    }

    /**
     * Estimates the gap after the move. A LEAP while spacing lands 12 away, for example, while
     * other leaps close to at most 3.5.
     */
    static double projectedDistance(RoyalDuelMove move, double distance, Intent intent) {
        return switch (move) {
            case LEAP -> intent == Intent.SPACE ? 12.0 : Math.min(distance, 3.5);
            case HEAVY_LEAP -> Math.min(distance, 3.5);
            case AXE_PURSUIT -> distance + 0.7;
            default -> distance;
        };
    }

    /**
     * Moves not listed, including NONE, never reach.
     */
    static boolean reaches(RoyalDuelMove move, double distance) {
        return switch (move) {
            case AXE, AXE_BREAKER -> distance <= 5.0;
            case SWORD -> distance <= 6.5;
            case SWORD_LUNGE -> distance <= 7.2;
            case SPEAR_DRIVE -> distance <= 8.0;
            case BEACON_SLASH -> distance >= 5.0 && distance <= 14.0;
            case SKYFALL -> SkyfallMotion.inRange(distance);
            case THRONE_SHADOW -> ThroneShadowMotion.inRange(distance);
            case LEAP -> distance >= 5.0 && distance <= 42.0;
            case HEAVY_LEAP -> distance >= 8.0 && distance <= 29.0;
            case AXE_PURSUIT -> distance <= 5.0;
            case VICTORY -> distance <= 32.0;
            case MOON -> distance <= 8.0;
            case METEOR -> distance <= 70.0;
            case CAVALRY -> distance >= 7.0 && distance <= 52.0;
            case FOX -> distance >= 9.0 && distance <= 48.0;
            case WAR_STOMP -> distance <= 26.0;
            default -> false;
        };
    }

    static boolean mobility(RoyalDuelMove move) {
        return move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP;
    }

    static boolean mounted(RoyalDuelMove move) {
        return move == RoyalDuelMove.METEOR || move == RoyalDuelMove.CAVALRY;
    }

    static double utility(Intent intent, RoyalDuelMove move, double distance,
            boolean lastWasFox, int activity) {
        double score = preference(intent, move);
        // After FOX, a leap over 8 blocks gains 4 rather than 2.
        if (mobility(move) && distance > 8.0) score += lastWasFox ? 4.0 : 2.0;
        if (distance < 7.0 && (RoyalMeleeProfile.melee(move) || move == RoyalDuelMove.MOON)) score += 3.0;
        if (activity >= 3 && (move == RoyalDuelMove.AXE || move == RoyalDuelMove.VICTORY)) score += 2.0;
        if (activity >= 3 && move == RoyalDuelMove.LEAP && intent == Intent.SPACE) score += 3.0;
        // Moves that threaten sooner score higher.
        score /= 1.0 + RoyalDuelFlow.firstThreat(move) / 50.0;
        return score;
    }
}

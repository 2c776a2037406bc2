package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.PrototypeMoves;

import java.util.List;
import java.util.function.Predicate;

/**
 * Pure decision policy for the knight. It reads the current {@link Situation} and returns
 * the {@link KnightMove} to throw, branching on spacing, crowding and pressure.
 */
public final class KnightTactics {

    /** Longest combo string the knight will chain. */
    public static final int MAX_CHAIN = 3;

    public static final int RECOVERY = 18;

    /** Melee band. */
    public static final double MELEE = 4.4;
    /** Lunge is viable only when the player sits between these distances. */
    public static final double LUNGE_MIN = 5.5;
    public static final double LUNGE_MAX = 11.0;

    /** What the knight knows about the player this instant. */
    public record Situation(double distance, int crowd, boolean behind, boolean pressed) { }

    private KnightTactics() { }

    /**
     * Pick the knight's next arena move from what it just did and the {@code outcome}.
     * Returns {@code NONE} once the chain limit is reached, the knight has strayed too far,
     * or the move's timeline does not allow a follow-up.
     *
     * @param guardOpen whether a parried guard may be answered with a thrust
     */
    public static KnightMove arenaFollow(KnightMove prev, MoveTimeline.Outcome outcome, int chain,
                                         int maxChain, double distance, double maxStrayRadius,
                                         boolean guardOpen, Predicate<KnightMove> unlocked,
                                         double roll) {
        // Both limits are checked before the timeline and the roll. A string at maxChain, or a
        // knight beyond maxStrayRadius, always closes.
        if (chain >= maxChain) return KnightMove.NONE;
        if (distance > maxStrayRadius) return KnightMove.NONE;
        // The move's timeline must allow a next move before the roll is considered.
        if (prev.arenaTimeline != null) {
            var strikes = prev.arenaTimeline.strikes();
            // A non-null arenaTimeline must hold at least one strike, or this index is -1 and get
            // throws.
            var last = strikes.get(strikes.size() - 1);
            if (last.follow(outcome).choose(distance)
                    != MoveTimeline.Next.NEXT_MOVE) {
                return KnightMove.NONE;
            }
        }

        // Roll thresholds are cumulative. For BACKHAND with roll in [0,1): below 0.6 gives TWIRL,
        // 0.6 to 0.85 gives SWEEP, and the remaining 0.15 closes the string.
        KnightMove next = switch (prev) {
            case FLICK -> roll < 0.8 ? KnightMove.BACKHAND : KnightMove.NONE;
            case BACKHAND -> roll < 0.6 ? KnightMove.TWIRL
                    : roll < 0.85 ? KnightMove.SWEEP : KnightMove.NONE;
            // TWIRL never closes on the roll here. Only the unlock gate below can end it.
            case TWIRL -> roll < 0.5 ? KnightMove.GRAND_SPIN : KnightMove.PLANT;
            case THRUST -> roll < 0.5 ? KnightMove.SWEEP
                    : roll < 0.8 ? KnightMove.FLICK : KnightMove.NONE;
            case SWEEP -> roll < 0.35 ? KnightMove.HEAVY : KnightMove.NONE;
            case LUNGE, IAI -> roll < 0.65 ? KnightMove.FLICK : KnightMove.NONE;
            // In the arena a guard ripostes only when guardOpen is set. follow() ripostes
            // unconditionally.
            case GUARD -> guardOpen ? KnightMove.THRUST : KnightMove.NONE;
            default -> KnightMove.NONE;
        };
        // A locked follow-up closes the string instead of falling back to another move.
        return (next == KnightMove.NONE || unlocked.test(next)) ? next : KnightMove.NONE;
    }

    /** Cooldown (ticks) a just-finished move imposes before the knight can throw it again. */
    public static int cooldown(KnightMove move) {
        return switch (move) {
            case HEAVY -> 60;
            case SPIN -> 100;
            case LUNGE -> 80;
            case GUARD -> 200;
            case BANNERS -> 420;
            case IAI -> 260;
            default -> 0;
        };
    }

    /**
     * Pick the next move in a combo, or {@code NONE} to close the string. Predicates are
     * unlock gates.
     */
    public static KnightMove follow(KnightMove prev, int chain, Situation s,
                                    Predicate<KnightMove> unlocked, double roll) {
        // This fixed 5.0 cap is wider than MELEE (4.4), so a combo can continue slightly outside
        // the opening band.
        if (chain >= MAX_CHAIN || s.distance() > 5.0) return KnightMove.NONE;
        KnightMove next = switch (prev) {
            case THRUST -> roll < 0.5 ? KnightMove.SWEEP
                    : (roll < 0.7 && chain < 2 ? KnightMove.THRUST : KnightMove.NONE);
            case SWEEP -> s.behind() ? KnightMove.SPIN
                    : (roll < 0.4 ? KnightMove.HEAVY : KnightMove.NONE);
            case LUNGE, IAI -> roll < 0.6 ? KnightMove.SWEEP : KnightMove.NONE;
            // Still subject to the unlock gate below.
            case GUARD -> KnightMove.THRUST;   // parried open → riposte
            case SPIN -> roll < 0.3 ? KnightMove.THRUST : KnightMove.NONE;
            default -> KnightMove.NONE;
        };
        return (next == KnightMove.NONE || unlocked.test(next)) ? next : KnightMove.NONE;
    }

    /** Timeline-aware continuation: the move's last strike must allow a next move before
     * {@link #follow(KnightMove, int, Situation, Predicate, double)} is consulted. */
    public static KnightMove follow(KnightMove prev, MoveTimeline.Outcome outcome, int chain,
                                    Situation s, Predicate<KnightMove> unlocked, double roll) {
        // This checks timeline, not arenaTimeline. A move with a null timeline skips straight to
        // the roll.
        if (prev.timeline != null) {
            // A non-null timeline must have at least one strike.
            var strikes = prev.timeline.strikes();
            var last = strikes.get(strikes.size() - 1);
            if (last.follow(outcome).choose(s.distance())
                    != MoveTimeline.Next.NEXT_MOVE) {
                return KnightMove.NONE;
            }
        }
        return follow(prev, chain, s, unlocked, roll);
    }

    /** Continuation after a thrust: a sweep when the thrust's first strike leads into one. */
    public static KnightMove afterThrust(MoveTimeline.Outcome outcome, int chain, Situation s,
                                         Predicate<KnightMove> unlocked) {
        // This reads the first strike of the thrust prototype, not the last. Unlike follow(), no
        // 5.0 distance cap applies.
        var follow = PrototypeMoves.THRUST.strikes().get(0).follow(outcome);
        boolean thrustChain =
                chain < MAX_CHAIN
                        && follow.choose(s.distance())
                                == MoveTimeline.Next.SWEEP;
        return thrustChain && unlocked.test(KnightMove.SWEEP) ? KnightMove.SWEEP : KnightMove.NONE;
    }

    /**
     * Pick the opening (or re-opening) move. A crowded knight answers with the spin, free
     * swings flow thrust → sweep with the heavy mixed in, and a distant player is lunged at.
     * GUARD is chosen only when the knight is pressed.
     */
    public static KnightMove open(Situation s, Predicate<KnightMove> unlocked, double roll) {
        // Order sets priority: a crowded knight spins before banners, iai or guard are considered.
        if (s.crowd() >= 2 && s.distance() <= MELEE && unlocked.test(KnightMove.SPIN)) return KnightMove.SPIN;
        // Banners are tested first, so when both are eligible, roll below 0.18 gives BANNERS. IAI
        // then only wins on [0.18, 0.2).
        if (KnightBannerVow.eligible(s.distance(), true, unlocked.test(KnightMove.BANNERS)) && roll < 0.18)
            return KnightMove.BANNERS;
        if (KnightIai.eligible(s.distance(), true, unlocked.test(KnightMove.IAI)) && roll < 0.2) return KnightMove.IAI;
        if (s.distance() <= MELEE) {
            // When pressed but GUARD is locked, the knight falls through to a swing.
            if (s.pressed() && unlocked.test(KnightMove.GUARD)) return KnightMove.GUARD;
            // With HEAVY unlocked: HEAVY below 0.2, THRUST on [0.2, 0.64), SWEEP otherwise.
            // Locked: THRUST below 0.55, SWEEP otherwise.
            double heavy = unlocked.test(KnightMove.HEAVY) ? 0.2 : 0.0;
            if (roll < heavy) return KnightMove.HEAVY;
            return roll < heavy + (1 - heavy) * 0.55 ? KnightMove.THRUST : KnightMove.SWEEP;
        }
        // Distances between MELEE (4.4) and LUNGE_MIN (5.5), or beyond LUNGE_MAX, return NONE.
        if (s.distance() >= LUNGE_MIN && s.distance() <= LUNGE_MAX
                && unlocked.test(KnightMove.LUNGE) && roll < 0.7) return KnightMove.LUNGE;
        return KnightMove.NONE;
    }
}

/*
 * Describes each duel move as an enum constant. A constant is built either from raw numbers or
 * from a MoveTimeline, and each one holds its duration, recovery, cooldown, external flag and
 * strike ticks. Index lookups and decode map between strikes, ticks and stored ordinals. Static
 * helpers give Victory's tier timing, blade growth and beam hit box, easing through the shared
 * smooth curve.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.PrototypeMoves;
import com.example.mymod.combat.motion.RolloutMoves;

/** Compact move state plus the pure kinetic and spatial contracts used by the duel runtime. */
public enum RoyalDuelMove {
    NONE(0, 0, 0, false),
    /**
     * Raw constants list their hit ticks after the four numbers. MOON strikes at 31, 34 and 37,
     * while METEOR, CAVALRY, FOX, WAR_STOMP and HEAVY_LEAP list none and report a hitCount of
     * zero.
     */
    AXE(RolloutMoves.royal("axe", 76, 26, 18, 28, 54), 100), AXE_PURSUIT(RolloutMoves.royal("axe_pursuit", 52, 20, 18, 28), 160), SWORD(PrototypeMoves.SWORD, 85), MOON(42, 24, 140, true, 31, 34, 37), LEAP(RolloutMoves.royal("leap", 32, 14, 22), 70), VICTORY(RolloutMoves.royal("victory", 92, 24, 18, 72), 260), METEOR(240, 30, 400, true), CAVALRY(422, 24, 360, true), FOX(115, 24, 240, true), WAR_STOMP(210, 30, 700, true), HEAVY_LEAP(40, 22, 180, true),
    SWORD_LUNGE(RolloutMoves.royal("sword_lunge", 44, 20, 16, 26), 110), AXE_BREAKER(RolloutMoves.royal("axe_breaker", 60, 26, 20, 42), 150), SPEAR_DRIVE(RolloutMoves.royal("spear_drive", 50, 22, 20, 31), 130),
    THRONE_SHADOW(ThroneShadowMotion.timeline(), 220),
    SKYFALL(SkyfallMotion.timeline(), 500),
    BEACON_SLASH(BeaconSlashMotion.timeline(), 360);

    public static final int DRAW_TICKS = 6, VICTORY_GUARD_TICK = 26, VICTORY_TIER_TICKS = 9, VICTORY_LOCK_TICK = 62, VICTORY_RELEASE_TICK = 66, VICTORY_HIT_TICK = 72;
    public static int victoryTierTick(int tier) { return VICTORY_GUARD_TICK + VICTORY_TIER_TICKS * tier; }
    /**
     * Tiers start 9 ticks apart from tick 26, so tier 4 lands on 62, the lock tick. victoryTier
     * inverts this: tick 44 gives floor(18 / 9) = 2, and the result is clamped to 0..4.
     */
    public static int victoryTier(double tick) { return (int) Math.max(0, Math.min(4, Math.floor((tick - VICTORY_GUARD_TICK) / (double) VICTORY_TIER_TICKS))); }
    /** The blade scale grows from 0.32 to 1.77 over the four tiers. */
    public static double victoryBladeScale(double tick) { double scale = 0.32; for (int i = 1; i <= 4; i++) scale += 0.3625 * smooth((tick - victoryTierTick(i) + 2) / 6.0); return scale; }

    public static final int LEAP_TAKEOFF = 8, LEAP_LAND = 22;
    public static final double LEAP_RANGE = 42.0, LEAP_HEIGHT = 3.4;
    public static final float VICTORY_PHYSICAL = 5.0F, VICTORY_MAGIC = 2.0F;
    public static final double VICTORY_LENGTH = 33.0, VICTORY_HALF_WIDTH = 2.6, VICTORY_SWEEP_RADIUS = 14.2;

    public final int duration, recovery, cooldown; public final boolean external; private final int[] hits; public final MoveTimeline timeline;
    RoyalDuelMove(int duration, int recovery, int cooldown, boolean settlementGap, int... hits) { this.duration = duration; this.recovery = recovery; this.cooldown = cooldown; external = settlementGap; this.hits = hits; timeline = null; }
    /**
     * Duration and recovery come from the timeline, and the hit ticks are its strike cues in
     * order, so strike indices match the timeline's strike list; external is always false here.
     */
    RoyalDuelMove(MoveTimeline timeline, int cooldown) { duration = timeline.duration(); recovery = timeline.recovery(); this.cooldown = cooldown; external = false; this.timeline = timeline; hits = timeline.strikes().stream().mapToInt(MoveTimeline.Strike::cue).toArray(); }
    public int hitCount() { return hits.length; }
    public int hitTick(int index) { return hits[index]; }
    public int hitIndex(int tick) { for (int i = 0; i < hits.length; i++) if (hits[i] == tick) return i; return -1; }

    /**
     * Scans the hits in stored order and returns the first at or after the tick, or -1 when none
     * is left or the move has no hits.
     */
    public int nextHit(double tick) { for (int hit : hits) if (hit >= tick) return hit; return -1; }

    /** Headline moves, spaced out by the pressure cadence. */
    public boolean major() { return this == BEACON_SLASH || this == SKYFALL || this == THRONE_SHADOW || this == VICTORY || this == METEOR || this == CAVALRY || this == WAR_STOMP || this == FOX || this == MOON; }

    public static double cavalryWeight(boolean retreating) { return retreating ? 6.0 : 0.4; }

    public static double stompWeight(boolean targetInMeteorFall) { return targetInMeteorFall ? 9.0 : 2.0; }


    /** Out-of-range ordinals decode to NONE. */
    public static RoyalDuelMove decode(int ordinal) { return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE; }

    /**
     * Clamps progress to 0..1 and applies 3v² - 2v³, so 0.25 maps to 0.15625 and 0.5 to 0.5, with
     * zero slope at both ends.
     */
    public static double smooth(double progress) { double value = Math.max(0.0, Math.min(1.0, progress)); return value * value * (3.0 - 2.0 * value); }
    /** Victory beam hit test in the king's local frame. */
    public static boolean insideVictory(double along, double lateral, double vertical, double tail) { return along >= 0.0 && along <= VICTORY_LENGTH && Math.abs(lateral) <= VICTORY_HALF_WIDTH && tail >= 0.0 && vertical <= 8.0; }
}

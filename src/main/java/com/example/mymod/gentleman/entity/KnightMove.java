/*
 * Lists every knight move with its animation id, length, lock tick, contact window and base
 * damage. Moves built from a timeline copy these values from it: lock and first contact come from
 * the first strike, and the last contact tick from the final strike. Every timeline move except
 * IAI also gets an arena timeline built from those values. The other moves are poses given their
 * numbers directly, with -1 meaning no contact. inShape() tests whether an enemy offset falls
 * inside a move's hit area relative to a facing vector.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.PrototypeMoves;
import com.example.mymod.combat.motion.RolloutMoves;

import java.util.stream.IntStream;

/**
 * Knight attack library. Thrust and sweep use prototype timelines; the other strikes use rollout
 * timelines, and the remaining entries are plain timed poses.
 */
public enum KnightMove {
    NONE("", 0, 0, -1, -1, 0f),
    THRUST(PrototypeMoves.THRUST, 8f),
    SWEEP(PrototypeMoves.SWEEP, 9f),
    HEAVY(RolloutMoves.knight("heavy", 40, 20, 26, 26), 14f),
    LUNGE(RolloutMoves.knight("lunge", 30, 9, 10, 16), 10f),
    SPIN(RolloutMoves.knight("spin", 28, 0, 14, 14), 9f),
    GUARD("guard", 24, 0, -1, -1, 0f),
    RIDE_CLEAVE(RolloutMoves.knight("ride_cleave", 16, 2, 8, 8), 12f),
    CHARGE_WINDUP("charge_windup", 70, 64, -1, -1, 0f),
    CHARGE_RUN("charge_run", 20 * 20, 0, -1, -1, 0f),
    DAZED("dazed", 60, 0, -1, -1, 0f),
    HELM("helm", 80, 0, -1, -1, 0f),
    CHALLENGE("challenge", 30, 0, -1, -1, 0f),
    VOW("vow", 60, 0, -1, -1, 0f),
    FLICK(RolloutMoves.knight("flick", 14, 3, 5, 5), 0f),
    BACKHAND(RolloutMoves.knight("backhand", 14, 3, 5, 5), 0f),
    TWIRL(RolloutMoves.knight("twirl", 18, 0, 4, 10), 0f),
    GRAND_SPIN(RolloutMoves.knight("grand_spin", 22, 0, 11, 11), 0f),
    PLANT(RolloutMoves.knight("plant", 22, 6, 11, 11), 0f),
    FLURRY("flurry", 56, 0, -1, -1, 0f),
    SUMMON("summon", 36, 0, -1, -1, 0f),
    PLUNGE_AIR("plunge_air", 20 * 20, 0, -1, -1, 0f),
    PLUNGE("plunge", 30, 0, -1, -1, 0f),
    ASCEND("ascend", 120, 0, -1, -1, 0f),
    INVOKE("invoke", 160, 0, -1, -1, 0f),
    COURT_LEAP("court_leap", 24, 0, -1, -1, 0f),
    COURT_COIL("court_coil", 16, 0, -1, -1, 0f),
    COURT_SWING("court_swing", 12, 0, -1, -1, 0f),
    COURT_TWIRL("court_twirl", 20 * 20, 0, -1, -1, 0f),
    IAI(KnightIai.TIMELINE, 14.4f),
    BANNERS("banners", 82, 0, -1, -1, 0f);

    public final String animation;
    public final int length;
    public final int lockTick;
    public final int hitFrom;
    public final int hitTo;
    public final float damage;
    /**
     * Both timelines are null for moves built from plain numbers, which arenaBeats() relies on.
     */
    public final MoveTimeline timeline, arenaTimeline;

    KnightMove(MoveTimeline timeline, float damage) {
        this.timeline = timeline;
        this.animation = timeline.id();
        this.length = timeline.duration();
        this.lockTick = timeline.strikes().get(0).lockTick();
        this.hitFrom = timeline.strikes().get(0).contact().from();
        this.hitTo = timeline.strikes().get(timeline.strikes().size() - 1).contact().to();
        this.damage = damage;
        // IAI reuses its own timeline in arenas instead of a rebuilt one.
        this.arenaTimeline = animation.equals("iai") ? timeline
                : RolloutMoves.arenaKnight(animation, length, lockTick, hitFrom, hitTo);
    }

    /** Moves without a timeline. */
    KnightMove(String animation, int length, int lockTick, int hitFrom, int hitTo, float damage) {
        this.timeline = null;
        this.animation = animation;
        this.length = length;
        this.lockTick = lockTick;
        this.hitFrom = hitFrom;
        this.hitTo = hitTo;
        this.damage = damage;
        this.arenaTimeline = null;
    }

    public boolean pose() {
        // Relies on declaration order: every constant from CHARGE_WINDUP onward except IAI counts
        // as a pose, so inserting a constant shifts this split.
        return this != IAI && ordinal() >= CHARGE_WINDUP.ordinal();
    }

    /**
     * Ids are ordinals, so reordering constants changes which move an id names. Out-of-range ids
     * fall back to NONE.
     */
    public static KnightMove byId(int id) {
        KnightMove[] moves = values();
        return id >= 0 && id < moves.length ? moves[id] : NONE;
    }

    public boolean hits(int tick) {
        // The window is inclusive at both ends, and a hitFrom of -1 disables it.
        return hitFrom >= 0 && tick >= hitFrom && tick <= hitTo;
    }

    public int[] arenaBeats() {
        if (arenaTimeline == null || this == RIDE_CLEAVE) return new int[0];
        // For ticks 9 through 16 this gives 9, 11, 13 and 15.
        if (this == LUNGE) { // every other active tick, not every tick
            return IntStream.rangeClosed(hitFrom, hitTo).filter(
                    tick -> (tick - hitFrom) % 2 == 0).toArray();
        }
        return arenaTimeline.strikes().stream().mapToInt(MoveTimeline.Strike::cue).toArray();
    }

    public static final double THRUST_REACH = 4.8, THRUST_WIDTH = 1.6;
    public static final double SWEEP_RADIUS = 4.6, SWEEP_HALF_ANGLE = 80;
    public static final double HEAVY_REACH = 5.2, HEAVY_WIDTH = 2.6;
    public static final double LUNGE_DISTANCE = 7.0, LUNGE_TIP = 2.2, LUNGE_RADIUS = 1.8;
    public static final double SPIN_RADIUS = 4.4, CLEAVE_RADIUS = 5.5, CLEAVE_HALF_ANGLE = 100;

    /**
     * fx and fz are used as a unit facing vector. forward is the offset along it and side is the
     * perpendicular distance. For THRUST facing (1,0) with an enemy at (4,0.5) of radius 0.3,
     * forward 4 ≤ 5.1 and side 0.5 ≤ 1.1, so it hits.
     */
    public boolean inShape(double dx, double dz, double fx, double fz, double enemyRadius) {
        double forward = dx * fx + dz * fz;
        double side = Math.abs(-dx * fz + dz * fx);
        double d = Math.sqrt(dx * dx + dz * dz);
        return switch (this) {
            case THRUST -> forward > -0.3 && forward <= THRUST_REACH + enemyRadius
                    && side <= THRUST_WIDTH / 2 + enemyRadius;
            case HEAVY -> forward > -0.3 && forward <= HEAVY_REACH + enemyRadius
                    && side <= HEAVY_WIDTH / 2 + enemyRadius;
            // Anything closer than 1 block counts regardless of angle. Clamping the cosine keeps
            // acos defined against rounding.
            case SWEEP -> d <= SWEEP_RADIUS + enemyRadius
                    && (d < 1.0 || Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, forward / d)))) <= SWEEP_HALF_ANGLE);
            case LUNGE -> {
                // The lunge area is a circle centred 2.2 blocks ahead of the knight along its
                // facing.
                double px = dx - fx * LUNGE_TIP, pz = dz - fz * LUNGE_TIP;
                yield Math.sqrt(px * px + pz * pz) <= LUNGE_RADIUS + enemyRadius;
            }
            case SPIN -> d <= SPIN_RADIUS + enemyRadius;
            case RIDE_CLEAVE -> d <= CLEAVE_RADIUS + enemyRadius
                    && (d < 1.0 || Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, forward / d)))) <= CLEAVE_HALF_ANGLE);
            // Pose moves and moves with their own collision, such as IAI, never match here.
            default -> false;
        };
    }

    public static final int GUARD_FROM = 4, GUARD_TO = 20;
    public static final float GUARD_TAKEN = 0.4f;
}

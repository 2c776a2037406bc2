package com.example.mymod.gentleman.defense;

import com.example.mymod.gentleman.GentlemanRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Wave tables for the gentleman defense: timed segments that raise the spawn cap, pace, armour
 * chance and stats, scripted surges, and the pacing of elites and specials. Pure data and maths
 * with no entity or world types; times are ticks since the defense began, and nothing spawns
 * from tick 3600 on.
 */
public final class GentlemanWaves {
    /** The raider species. */
    public enum Kind {
        ZOMBIE,
        HUSK,
        SKELETON,
        WITHER_SKELETON,
        BANNER_ARMY
    }

    /**
     * One row of the wave table.
     *
     * @param fromSecond    the second this row takes over
     * @param cap           the standing raider cap for one player
     * @param interval      ticks between batches
     * @param batch         upper bound of raiders per batch
     * @param armorChance   chance for each armour piece
     * @param speed         multiplier over the species' base speed
     * @param damage        striking damage, weapon included
     * @param health        maximum health
     * @param elites        standing elite cap, zero for none
     * @param weights       pick weights indexed by {@link Kind}
     */
    public record Segment(
            int fromSecond,
            int cap,
            int interval,
            int batch,
            double armorChance,
            double speed,
            double damage,
            double health,
            int elites,
            int[] weights
    ) {
    }

    /**
     * Rows must stay in ascending fromSecond, since segment() keeps the last row reached. Each
     * weights array needs five entries in Kind order with a positive sum.
     */
    public static final List<Segment> SEGMENTS = List.of(
            new Segment(0, 10, 40, 4, 0.30, 1.00, 5.0, 20.0, 0, new int[] {5, 3, 2, 0, 0}),
            new Segment(20, 16, 30, 4, 0.45, 1.08, 6.0, 24.0, 0, new int[] {3, 3, 3, 1, 0}),
            new Segment(70, 24, 22, 6, 0.65, 1.18, 7.0, 28.0, 2, new int[] {2, 1, 3, 3, 2}),
            new Segment(120, 32, 18, 8, 0.85, 1.30, 8.0, 32.0, 3, new int[] {1, 0, 2, 2, 6}),
            new Segment(150, 40, 12, 10, 0.95, 1.40, 9.0, 36.0, 4, new int[] {0, 0, 2, 2, 8}));

    /** Seconds at which the scripted surges fire. */
    public static final int[] SURGES = {125, 140, 152, 162, 170, 176};

    public static final double SURGE_HEALTH = 22.0;

    /** Ticks between elite spawns. */
    public static final int ELITE_RESPAWN = 240;

    /** How many creatures a surge spawns: eight, growing by three per step after the first. */
    public static int surgeSize(int index) {
        // For example, index 0 and 1 give 8, index 2 gives 11, and index 5 gives 20.
        return 8 + 3 * Math.max(0, index - 1);
    }

    /** The index of the surge that fires on this tick, or -1 if none does. */
    public static int surgeAt(long tick) {
        for (int index = 0; index < SURGES.length; index++) {
            // Only an exact tick match fires, so a skipped tick loses that surge.
            if (tick == SURGES[index] * 20L) {
                return index;
            }
        }
        return -1;
    }

    private long nextElite = -1;
    private final Random random;
    private long nextBatch;

    public GentlemanWaves(long seed) {
        this.random = new Random(seed);
    }

    /** The latest segment whose start the elapsed time has reached. */
    public static Segment segment(long tick) {
        Segment active = SEGMENTS.get(0);
        for (Segment segment : SEGMENTS) {
            // fromSecond times 20 converts to ticks. Negative ticks fall back to the first row.
            if (tick >= segment.fromSecond() * 20L) {
                active = segment;
            }
        }
        return active;
    }

    /** The standing cap: the table's number, raised by 35% for each player after the first. */
    public static int cap(Segment segment, int players) {
        int tableCap = segment.cap();
        // For example, cap 10 with three players gives 10 × 1.7 = 17. Zero or one player gives the
        // table cap.
        return (int) Math.round(tableCap * (1.0 + GentlemanRules.CAP_PER_EXTRA_PLAYER * Math.max(0, players - 1)));
    }

    /** The raiders to spawn this tick; empty between batches, outside the run or at the cap. */
    public List<Kind> due(long tick, int alive, int players) {
        if (tick < 0 || tick >= 3600L || tick < nextBatch) {
            return List.of();
        }
        Segment segment = segment(tick);
        // The next batch is scheduled even when nothing spawns, so being at the cap still waits a
        // full interval.
        nextBatch = tick + segment.interval();
        // The batch size is 1 to batch. A count over the cap makes this zero or negative, and then
        // the loop adds nothing.
        int groups = Math.min(cap(segment, players) - alive, 1 + random.nextInt(segment.batch()));
        List<Kind> picked = new ArrayList<>();
        for (int index = 0; index < groups; index++) {
            picked.add(pick(segment));
        }
        return picked;
    }

    /** The segment's elite cap, plus one for parties of four or more. */
    public static int eliteCap(Segment segment, int players) {
        // Rows without elites stay at zero whatever the party size.
        if (segment.elites() == 0) {
            return 0;
        }
        return segment.elites() + (players >= 4 ? 1 : 0);
    }

    /** Whether an elite spawns this tick; below the cap, at most one every {@link #ELITE_RESPAWN} ticks. */
    public boolean eliteDue(long tick, int alive, int players) {
        if (tick < 0 || tick >= 3600L) {
            return false;
        }
        if (alive >= eliteCap(segment(tick), players)) {
            return false;
        }
        // -1 means no elite yet. The timer only moves when an elite is actually granted.
        if (nextElite >= 0 && tick < nextElite) {
            return false;
        }
        nextElite = tick + ELITE_RESPAWN;
        return true;
    }

    /** Special raiders, each with its own cap, first appearance and interval. */
    public enum Special {
        PILGRIM,
        PRIEST,
        WINDMILL
    }

    /** Standing caps per segment per special (pilgrim, priest, windmill). */
    private static final int[][] SPECIAL_CAPS = {
            {2, 0, 0},
            {3, 1, 0},
            {3, 2, 1},
            {4, 2, 2},
            {4, 3, 2}
    };
    /**
     * SPECIAL_GAP and SPECIAL_FIRST are in ticks, indexed by Special ordinal. The first pilgrim
     * can come at tick 200 (10 s) and the first windmill at tick 1400.
     */
    private static final int[] SPECIAL_GAP = {120, 240, 400};
    private static final int[] SPECIAL_FIRST = {200, 400, 1400};
    private final long[] nextSpecial = {-1, -1, -1};

    public static int specialCap(Special kind, long tick, int players) {
        // indexOf finds the row because segment() returns the list's own instances. SPECIAL_CAPS
        // rows must line up with SEGMENTS.
        int row = SEGMENTS.indexOf(segment(tick));
        int base = SPECIAL_CAPS[row][kind.ordinal()];
        if (base == 0) {
            return 0;
        }
        return base + switch (kind) {
            // For example, five players add two pilgrims.
            case PILGRIM -> Math.max(0, players - 1) / 2;
            case PRIEST -> players >= 4 ? 1 : 0;
            case WINDMILL -> players >= 5 ? 1 : 0;
        };
    }

    public boolean specialDue(Special kind, long tick, int alive, int players) {
        int index = kind.ordinal();
        if (tick < SPECIAL_FIRST[index] || tick >= 3600L) {
            return false;
        }
        if (alive >= specialCap(kind, tick, players)) {
            return false;
        }
        if (nextSpecial[index] >= 0 && tick < nextSpecial[index]) {
            return false;
        }
        nextSpecial[index] = tick + SPECIAL_GAP[index];
        return true;
    }

    /** Rolls once per armour piece against the segment's chance. */
    public boolean rollArmor(Segment segment) {
        // Armour rolls, batch sizes, picks, angles and radii all draw from one seeded random, so
        // reordering calls changes every later outcome.
        return random.nextDouble() < segment.armorChance();
    }

    /** Radians around the keep for this spawn point. */
    public double nextAngle() {
        // The angle falls in [0, 2π).
        return random.nextDouble() * Math.PI * 2;
    }

    /** Spawn distance from the keep, between 40 and 46 blocks. */
    public double nextRadius() {
        return GentlemanRules.SPAWN_RADIUS_MIN + random.nextDouble() * (GentlemanRules.SPAWN_RADIUS_MAX - GentlemanRules.SPAWN_RADIUS_MIN);
    }

    private Kind pick(Segment segment) {
        int total = 0;
        for (int weight : segment.weights()) {
            total += weight;
        }
        // nextInt throws if the weights sum to zero. The ZOMBIE return below is only reached if
        // weights and Kind fall out of step.
        int roll = random.nextInt(total);
        for (Kind kind : Kind.values()) {
            roll -= segment.weights()[kind.ordinal()];
            if (roll < 0) {
                return kind;
            }
        }
        return Kind.ZOMBIE;
    }
}

package com.example.mymod.unsetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The layout of the Unsetting city as pure data. Every builder hands its block
 * placements to a {@link Sink} in the city's local frame; the wall builders are
 * written once and stamped on each side through a rotating sink.
 */
public final class UnsettingCity {
    /**
     * Block coordinates in the city's frame: x across with 0 on the main axis, z inward from the
     * approach, y up from the paving row at -1.
     */
    public static final int HALF = 120, START = -14, CAMP_END = 16;
    public static final int WALL_Z = 60, WALL_DEPTH = 6, WALL_HEIGHT = 14;
    public static final int STREET_HALF = 7;
    public static final int SQUARE_FROM = 190, SQUARE_TO = 262, SQUARE_HALF = 40;
    public static final int STREETS_TO = 262;
    public static final int AVENUE_FROM = 263, AVENUE_TO = 465, AVENUE_HALF = 9;
    public static final int INNER_WALL_Z = 466, INNER_WALL_DEPTH = 5, INNER_WALL_HEIGHT = 20;
    public static final int INNER_GATE_HALF = 6, INNER_GATE_HEIGHT = 14;
    public static final int STAIR_FROM = 500, STAIR_TO = 550, HEIGHT = 25;
    public static final int DOORS_Z = 588, TERRACE_R = 30, END = 662;
    public static final int NORTH_WALL_Z = 670;
    public static final int GATE_HALF = 4, GATE_HEIGHT = 9;
    public static final int GATE_Z = 62;
    public static final int SIDE_GATE_Z = 205, SIDE_GATE_HALF = 4;
    public static final int SIDE_STREET_HALF = 5;
    public static final int BARRICADE_1 = 100, BARRICADE_2 = 140, BARRICADE_3 = 172;
    public static final int ALLEY_Z = 120, EAST_ALLEY_Z = 156;
    public static final int SQUARE_Z = 226;
    /**
     * Arches stand on these z. Each cross lane is centred 8 further on (laneAfter).
     */
    public static final int[] AVENUE_LINES = {302, 342, 382, 422};
    public static final int[] RAMPS = {-48, -20, 20, 48};
    /**
     * Reads only compile-time constants, so the order of these fields does not affect it.
     */
    public static final int[][] ROOF_POSTS = roofPosts();
    static final int WATCH_STOREYS = 3;
    public static final int MILL_X = 30, MILL_Z = 38;
    public static final int TERRACE_Z = 626;
    public static final int LAND = 250, LAND_BEFORE = 110, LAND_AFTER = 80;
    public static final int MILL_BASE = 3, MILL_TOP = 17, MILL_FALL = 11, MILL_TIP_Y = 23, MILL_TIP_DZ = -18;

    /** Archer stand positions on the front wall, two per buttress tower. */
    public static int[][] wallArcherPosts() {
        int[] xs = {-40, -10, 10, 40};
        int[][] posts = new int[xs.length * 2][];
        for (int i = 0; i < xs.length; i++) {
            // Mirrors wallFace on the front wall: towers within gateHalf + 8 = 12 of the gate (x
            // ±10) rise 6 above WALL_HEIGHT, the others 4.
            int towerTop = WALL_HEIGHT + (Math.abs(xs[i]) == 10 ? 6 : 4);
            for (int k = 0; k < 2; k++) {
                // towerTop + 3 is the cell above the cap's top layer (see wallTower), at local z 0
                // and 3, which is world z 60 and 63.
                posts[i * 2 + k] = new int[]{xs[i], towerTop + 3, WALL_Z + k * 3};
            }
        }
        return posts;
    }

    /** Roof positions on the watch houses beside each barricade. */
    private static int[][] roofPosts() {
        int[] zs = {BARRICADE_1, BARRICADE_2, BARRICADE_3};
        int[][] posts = new int[zs.length * 2][];
        for (int i = 0; i < zs.length; i++) {
            for (int k = 0; k < 2; k++) {
                // Watch houses start 4 past each barricade and are 8 deep with the roof at 12. So
                // z + 8 is their middle row, x ±12 is the middle of x 8..16, and 13 is the merlon
                // row on the roof.
                posts[i * 2 + k] = new int[]{(k == 0 ? -1 : 1) * 12, 13, zs[i] + 8};
            }
        }
        return posts;
    }

    public enum Mat {
        SMOOTH_QUARTZ, QUARTZ_BRICKS, CHISELED_QUARTZ, QUARTZ_PILLAR, SMOOTH_SANDSTONE,
        CUT_SANDSTONE, CHISELED_SANDSTONE, SANDSTONE_STAIRS, QUARTZ_STAIRS, QUARTZ_SLAB,
        WHITE_TERRACOTTA, GOLD_BLOCK, RAW_GOLD_BLOCK, STRIPPED_BIRCH, BIRCH_PLANKS,
        GLASS_PANE,
        ROOF,
        ROOF_STAIRS,
        LANTERN,
        BANNER_SUN,
        POLISHED_ANDESITE,
        CALCITE,
        GATE_BARS,
        DARK_OAK_PLANKS,
        DARK_OAK_LOG,
        OAK_FENCE,
        SPRUCE_LOG, SPRUCE_PLANKS,
        WHITE_WOOL,
        HAY, BLACK_WOOL, GRAY_WOOL,
        BANNER_NIGHT,
        BARREL,
        COARSE_DIRT, PODZOL, GRASS, DIRT,
        CAMPFIRE_OUT,
        THRONE_GOLD, THRONE_STEP, RED_WOOL, CARPET_RED,
        END_ROD,
        SLIT,
        SUNFLOWER, SUNFLOWER_TOP, SHORT_GRASS,
        OAK_LOG, OLIVE_LEAVES, CYPRESS_LEAVES,
        YELLOW_WOOL,
        CHAIN_X,
        POTTED_FLOWER,
        CHAIN_Y,
        COBBLE, TENT_DARK, LOG_X, LOG_Z,
        SPRUCE_STAIRS,
        CHAIN_Z,
        ROSE, ROSE_TOP,
        STRIPPED_SPRUCE, ROOF_BRICK,
        AIR,
        LADDER,
        POLISHED_DIORITE, IRON_BLOCK, LAPIS, SEA_LANTERN, LIGHT_BLUE_WOOL, WATER,
        SPRUCE_FENCE, FOUNDATION,
        TEST_BARRIER;

        /** Whether an entity can move through this material. */
        public boolean passable() {
            return switch (this) {
                // Anything not listed counts as solid, so a new walkable material must be added
                // here.
                case AIR, LADDER, GATE_BARS, DARK_OAK_PLANKS, LANTERN, BANNER_SUN, BANNER_NIGHT, CARPET_RED, SHORT_GRASS, SUNFLOWER, SUNFLOWER_TOP, ROSE, ROSE_TOP -> true;
                default -> false;
            };
        }
    }

    /** Receives each block placement: position, material and facing/state bits. */
    public interface Sink { void put(int x, int y, int z, Mat m, int data); }

    private UnsettingCity() {}

    /** Ground height along the stair: 0 before it, HEIGHT after it, linear between. */
    public static int ground(int z) {
        if (z < STAIR_FROM) return 0;
        if (z >= STAIR_TO) return HEIGHT;
        // Linear with floor. Example: z 525 gives 25 · 25 / 50 = 12, and each height covers two
        // rows. The literal 25 has the same value as HEIGHT, which the z ≥ STAIR_TO branch
        // returns, so both set the plateau.
        return (z - STAIR_FROM) * 25 / (STAIR_TO - STAIR_FROM);
    }

    /** Lays down the whole city, in build order. */
    public static void build(Sink sink) {
        // a foundation layer under the whole build area
        for (int z = -124; z <= 751; z++) {
            // Same bounds as land(). At y -3 it lies below all soil and fill, which never go lower
            // than -2.
            for (int x = -250; x <= 250; x++) {
                sink.put(x, -3, z, Mat.FOUNDATION, 0);
            }
        }
        // One Random feeds floor, camp, both mills and streets, in this order. Adding, removing or
        // reordering a draw in any of them changes everything after it. The other steps get their
        // own seeded Random so they stay the same when these change.
        Random rand = new Random(1031L);
        land(sink, new Random(1101L));
        floor(sink, rand);
        camp(sink, rand);
        mill(sink, -30, rand);
        mill(sink, 30, rand);
        // Placed before the square, avenue and forecourt, which write AIR and new paving over any
        // house reaching into their areas. Later steps win wherever two steps meet.
        districts(sink, new Random(1107L));
        walls(sink);
        streets(sink, rand);
        square(sink, new Random(1113L));
        sideStreets(sink);
        avenue(sink, new Random(1123L));
        innerWall(sink);
        gardens(sink, new Random(1131L));
        forecourt(sink, new Random(1129L));
        stair(sink);
        plaza(sink);
        terrace(sink);
    }

    /**
     * The land around the city: soil filled up to {@link #landHeight}, topped
     * with fields, olive groves, cypress belts, grass and hay ricks.
     */
    private static void land(Sink sink, Random rand) {
        for (int z = -124; z <= 751; z++) {
            for (int x = -250; x <= 250; x++) {
                // Must match the rectangle where landHeight() returns 0. Inside it, floor() lays
                // the ground.
                boolean square = Math.abs(x) <= HALF && z >= START && z <= NORTH_WALL_Z + 1;
                if (square) continue; // the city floor is laid separately
                int y = landHeight(x, z);
                int min = y;
                // Filling down to the lowest of the four neighbours leaves no open side on a
                // slope. Example: y 5 with a neighbour at 3 fills 2..4.
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    min = Math.min(min, landHeight(x + d[0], z + d[1]));
                }
                boolean streambed = Math.abs(x) <= 2 && z < START; // the approach path
                // At least two layers even on flat ground: y 0 fills -2 and -1. The grass top is y
                // - 1, and plants go at y.
                for (int t = Math.min(min, y - 1) - 1; t < y; t++) {
                    Mat m = t == y - 1 ? (streambed ? Mat.COARSE_DIRT : Mat.GRASS)
                            : Mat.DIRT;
                    sink.put(x, t, z, m, 0);
                }
                if (streambed) continue;

                int field = field(x, z);
                // x + 3z has the same parity as x + z, so sunflowers take a checkerboard. Negative
                // even sums still give 0 under %.
                if (field == 1 && (x + z * 3) % 2 == 0) {
                    sink.put(x, y, z, Mat.SUNFLOWER, 0);
                    sink.put(x, y + 1, z, Mat.SUNFLOWER_TOP, 0);
                } else if (field == 2 && Math.floorMod(x, 6) == 0
                        && Math.floorMod(z, 7) == 0) {
                    olive(sink, x, y, z, rand);
                } else if (field == 0 && rand.nextInt(9) == 0) {
                    sink.put(x, y, z, Mat.SHORT_GRASS, 0);
                }
                if (field == 3 && Math.floorMod(z, 6) == 0) {
                    cypress(sink, x, y, z, 6 + rand.nextInt(4));
                }
                // rare hay ricks on the open ground
                if (field == 0 && rand.nextInt(900) == 0) {
                    rick(sink, x, y, z);
                }
            }
        }
    }

    /**
     * Height of the land outside the city: 0 inside the walls, rising with the
     * distance from them plus a gentle ripple, capped at 12.
     */
    public static int landHeight(int x, int z) {
        // How far the point lies outside the city rectangle on its worst side. It is ≤ 0 inside.
        // Example: x 200, z 300 gives 80.
        double dist = Math.max(Math.max(Math.abs(x) - HALF, START - z), z - NORTH_WALL_Z - 1);
        if (Math.abs(x) <= HALF && z >= START && z <= NORTH_WALL_Z + 1) return 0;
        double ripple = 1.6 * Math.sin(x * 0.045 + 1.3) + 1.2 * Math.cos(z * 0.031)
                + 0.9 * Math.sin((x + z) * 0.06);
        // Adds 0.075 per block beyond 4, plus the positive part of a ripple (at most 1.6 + 1.2 +
        // 0.9 = 3.7) faded in over the first 24 blocks, all capped at 12. Example: dist 80 with
        // ripple 2 gives 5.7 + 2 = 7.7, which rounds to 8. At dist 6 the ripple counts only a
        // quarter.
        return (int) Math.round(Math.max(0.0,
                Math.min(12.0, Math.max(0.0, dist - 4.0) * 0.075 + Math.max(0.0, ripple) * Math.min(1.0, dist / 24.0))));
    }

    /** The open ground's patches as a pure function of position:
     *  0 plain, 1 sunflower field, 2 olive grove, 3 cypress belt. */
    private static int field(int x, int z) {
        // cypress rows line the approach path
        if (z < START && Math.abs(x) == 5) return 3;
        // Hashes the 22 × 26 cell holding the point to 0..6. The large constants only mix the two
        // indices. floorDiv gives negative coordinates full cells, with no double-wide cell around
        // zero.
        int h = Math.floorMod(Math.floorDiv(x + 7, 22) * 73856093
                ^ Math.floorDiv(z + 11, 26) * 19349663, 7);
        // Cell borders are one-block lines at x ≡ 15 mod 22 and z ≡ 15 mod 26.
        boolean glade = Math.floorMod(x + 7, 22) == 0
                || Math.floorMod(z + 11, 26) == 0;
        // Inside a cell, h 0..2 gives sunflowers (3 in 7), 3..4 olives, 5..6 plain. Border lines
        // are cypress for h 0..1, plain otherwise.
        return glade ? (h < 2 ? 3 : 0) : (h < 3 ? 1 : h < 5 ? 2 : 0);
    }

    private static void olive(Sink sink, int x, int y, int z, Random rand) {
        // lean -1..1 shifts the third trunk block, and the whole crown with it, along x.
        int lean = rand.nextInt(3) - 1;
        sink.put(x, y, z, Mat.OAK_LOG, 0);
        sink.put(x, y + 1, z, Mat.OAK_LOG, 0);
        sink.put(x + lean, y + 2, z, Mat.OAK_LOG, 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 2; dy <= 4; dy++) {
                    double dist = Math.hypot(dx, dz) + Math.abs(dy - 3) * 1.2;
                    // Leaves form a rounded mass: within about 2.7 at dy 3, smaller at dy 2 and 4.
                    // The trunk top is spared, and each leaf has a 5 in 6 chance.
                    if (dist < 2.7 && (dx != lean || dz != 0 || dy != 2)
                            && rand.nextInt(6) > 0) {
                        sink.put(x + lean + dx, y + dy, z + dz, Mat.OLIVE_LEAVES, 0);
                    }
                }
            }
        }
    }

    /** A narrow cypress of height {@code h}. */
    private static void cypress(Sink sink, int x, int y, int z, int h) {
        // Logs for t < h - 1, then leaves at h - 1 and at h, so the tree is h + 1 tall. Example h
        // 6: logs 0..4, tip leaves 5 and 6, a full collar on 1..3 and half a collar on 4.
        for (int t = 0; t < h; t++) {
            sink.put(x, y + t, z, t < h - 1 ? Mat.SPRUCE_LOG : Mat.CYPRESS_LEAVES, 0);
            if (t >= 1 && t < h - 1) {
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    if (t < h - 2 || (d[0] + d[1] + t) % 2 == 0) {
                        sink.put(x + d[0], y + t, z + d[1], Mat.CYPRESS_LEAVES, 0);
                    }
                }
            }
        }
        sink.put(x, y + h, z, Mat.CYPRESS_LEAVES, 0);
    }

    /** A small hay rick. */
    private static void rick(Sink sink, int x, int y, int z) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) sink.put(x + dx, y, z + dz, Mat.HAY, 0);
        }
        sink.put(x, y + 1, z, Mat.HAY, 0);
    }

    /** The city floor: dirt and grass before the front wall, paving behind it,
     *  and the raised plinth under the plaza. */
    private static void floor(Sink sink, Random rand) {
        for (int z = START; z <= NORTH_WALL_Z; z++) {
            for (int x = -HALF; x <= HALF; x++) {
                // Before the wall, the path strip |x| ≤ 3 is coarse dirt. Elsewhere the first 30
                // rows are mixed with podzol (1 in 3), then grass with coarse dirt 1 in 9. Every
                // cell outside the strip draws rand, so changes here move camp's layout.
                if (z < WALL_Z) { // open ground before the wall
                    boolean hearth = Math.abs(x) <= 3;
                    sink.put(x, -1, z, hearth ? Mat.COARSE_DIRT
                            : (z < START + 30 ? (rand.nextInt(3) == 0 ? Mat.PODZOL : Mat.COARSE_DIRT)
                            : (rand.nextInt(9) == 0 ? Mat.COARSE_DIRT : Mat.GRASS)), 0);
                    sink.put(x, -2, z, Mat.DIRT, 0);
                } else { // paving behind the wall
                    int ax = Math.abs(x);
                    // The main street (z < SQUARE_FROM, |x| ≤ STREET_HALF) has chiselled edges,
                    // with the centre line and every fourth row cut. Elsewhere one cell in eight,
                    // by a fixed pattern, is smooth.
                    sink.put(x, -1, z, z < SQUARE_FROM && ax <= STREET_HALF
                            ? (ax == STREET_HALF ? Mat.CHISELED_SANDSTONE
                                : (Math.floorMod(z, 4) == 0 || x == 0)
                                    ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE)
                            : ((x * 5 + z * 3) & 7) == 0 ? Mat.SMOOTH_SANDSTONE
                            : Mat.CUT_SANDSTONE, 0);
                    // the plaza plinth: solid at its rim, a thin deck elsewhere
                    if (z >= 550 && z < 596 && ax <= 31) {
                        Mat trim = ((x + z) & 7) == 0 ? Mat.CHISELED_QUARTZ : Mat.SMOOTH_QUARTZ;
                        int base = ax == 31 || (z == 550 && ax > 9) ? 0 : 22;
                        for (int y = base; y < 25; y++) {
                            sink.put(x, y, z, y == 24 ? trim : Mat.SMOOTH_SANDSTONE, 0);
                        }
                    }
                }
            }
        }
    }

    /** The abandoned camp before the wall: tents, fire pits, banners and stores. */
    private static void camp(Sink sink, Random rand) {
        // tents on both sides of the path
        for (int i = 0; i < 6; i++) {
            // Slot 4 (west side, z 9) is left for the tall tent at (-9, 9). Skipping before the
            // draws means none is taken for it.
            if (i == 4) continue;
            int side = (i % 2 == 0) ? -1 : 1;
            // Tents stand 13..18 from the path in rows z -9, 0, 9. The fire pit sits six blocks
            // nearer the path: a tent at x -15 puts it at -9.
            int x = side * (13 + rand.nextInt(6));
            int z = -9 + (i / 2) * 9;
            tent(sink, x, z, 3, 3, rand.nextBoolean() ? Mat.BLACK_WOOL : Mat.GRAY_WOOL, side);
            firePit(sink, x - side * 6, z + (rand.nextBoolean() ? 2 : -2), rand);
        }
        // a tall tent and a night banner
        tent(sink, -9, 9, 4, 4, Mat.BLACK_WOOL, 1);
        for (int h = 0; h < 7; h++) sink.put(-4, h, 12, Mat.SPRUCE_LOG, 0);
        sink.put(-4, 7, 12, Mat.BANNER_NIGHT, 2);
        // two banner poles flanking the path
        for (int px : new int[]{-5, 5}) {
            for (int h = 0; h < 5; h++) sink.put(px, h, 14, Mat.SPRUCE_LOG, 0);
            sink.put(px, 5, 14, Mat.BANNER_NIGHT, 2);
        }
        // plank racks with fence posts
        for (int i = 0; i < 4; i++) {
            // Slot 2 (x -7, z 5..7) lies inside the tall tent's base, which spans x -13..-5, z
            // 5..13.
            if (i == 2) continue;
            int x = (i % 2 == 0) ? -7 : 7;
            int z = -6 + i * 6;
            for (int dz = -1; dz <= 1; dz++) {
                sink.put(x, 0, z + dz, Mat.SPRUCE_PLANKS, 0);
                sink.put(x, 1, z + dz, Mat.OAK_FENCE, 0);
                sink.put(x, 2, z + dz, Mat.OAK_FENCE, 0);
            }
        }
        // scattered barrels and hay
        for (int i = 0; i < 10; i++) {
            // Barrels and hay fall in x 8..10, z 4..13. Positions can repeat.
            int x = 8 + rand.nextInt(3), z = 13 - rand.nextInt(10);
            sink.put(x, 0, z, rand.nextInt(3) == 0 ? Mat.HAY : Mat.BARREL, 0);
            if (rand.nextInt(3) == 0) sink.put(x, 1, z, Mat.BARREL, 0);
        }
        // a log palisade across the camp's end, open at the path
        for (int x = -HALF + 4; x <= HALF - 4; x++) {
            if (Math.abs(x) <= 4) continue;
            // Heights 2..4 come from x alone, not from rand.
            int h = 2 + Math.floorMod(x * 7, 3);
            for (int y = 0; y < h; y++) sink.put(x, y, CAMP_END, Mat.SPRUCE_LOG, 0);
            sink.put(x, h, CAMP_END, Mat.OAK_FENCE, 0);
            if (Math.floorMod(x, 4) == 0) sink.put(x, 0, CAMP_END - 1, Mat.SPRUCE_STAIRS, 2);
        }
    }

    /** A canvas tent with a doorway on the {@code -opening} gable. */
    private static void tent(Sink sink, int cx, int cz, int height, int half, Mat canvas,
                             int opening) {
        // The cross-section is a triangle: at height y the canvas lies at |dz| = height - y,
        // closing at the ridge. Only the two slopes and two gables are written.
        for (int dx = -half; dx <= half; dx++) {
            boolean gable = Math.abs(dx) == half;
            // opening is the side the tent stands on, so the door faces the path: side -1 puts it
            // on dx = +half. Inside the door, the dark opening covers |dz| ≤ depth - 2 below
            // height - 1.
            boolean doorway = dx == -opening * half;
            for (int y = 0; y <= height; y++) {
                int depth = height - y;
                for (int dz = -depth; dz <= depth; dz++) {
                    boolean edge = Math.abs(dz) == depth;
                    if (!edge && !gable) continue;
                    sink.put(cx + dx, y, cz + dz,
                            edge ? canvas
                            : doorway ? (Math.abs(dz) <= depth - 2 && y < height - 1 ? Mat.TENT_DARK : Mat.GRAY_WOOL)
                            : canvas, 0);
                }
            }
        }
        // two tent poles
        for (int dx : new int[]{cx - half - 1, cx + half + 1}) {
            // Poles stand one beyond each gable and reach one above the ridge. The stakes at dz
            // ±(height + 1) sit just past the canvas foot.
            for (int y = 0; y <= height + 1; y++) sink.put(dx, y, cz, Mat.SPRUCE_LOG, 0);
        }
        // guy-rope stakes
        for (int dx : new int[]{cx - half - 1, cx + half + 1}) {
            for (int dz : new int[]{-height - 1, height + 1}) sink.put(dx, 0, cz + dz, Mat.OAK_FENCE, 0);
        }
    }

    /** A cold fire pit ringed with cobble, logs laid beside it. */
    private static void firePit(Sink sink, int cx, int cz, Random rand) {
        sink.put(cx, 0, cz, Mat.CAMPFIRE_OUT, 0);
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}}) {
            // Each ring cell has a 3 in 4 chance, at y -1 in the floor's place.
            if (rand.nextInt(4) > 0) sink.put(cx + d[0], -1, cz + d[1], Mat.COBBLE, 0);
        }
        sink.put(cx - 2, 0, cz, Mat.LOG_Z, 0);
        sink.put(cx - 2, 0, cz + 1, Mat.LOG_Z, 0);
        sink.put(cx + 2, 0, cz, Mat.LOG_Z, 0);
        sink.put(cx, 0, cz + 2, Mat.LOG_X, 0);
        sink.put(cx + 1, 0, cz + 2, Mat.LOG_X, 0);
    }

    /** A windmill on its knoll: sandstone base, calcite tower, pyramid cap,
     *  and a single sail arm dropping towards the front wall. */
    private static void mill(Sink sink, int cx, Random rand) {
        // the knoll under it
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                // Depth round(3 - 0.42 r) is 3 at the centre and 0 beyond about r 6. The top layer
                // at 2 carries the tower from MILL_BASE 3.
                int depth = (int) Math.round(Math.max(0, 3 - Math.hypot(dx, dz) * 0.42));
                for (int y = 0; y < depth; y++) {
                    sink.put(cx + dx, y, MILL_Z + dz, y == depth - 1 ? Mat.GRASS : Mat.DIRT, 0);
                }
            }
        }
        for (int y = MILL_BASE; y < MILL_TOP; y++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    int rx = Math.abs(dx), rz = Math.abs(dz);
                    // Keeps only the rim of an octagon: the 7 × 7 square with corners cut at rx +
                    // rz = 5, and only cells where rx or rz is 3 or rx + rz is 5.
                    if (rx + rz > 5) continue;
                    if (rx != 3 && rz != 3 && rx + rz != 5) continue;
                    boolean axial = dx == 0 || dz == 0;
                    // Rows 3..6 are sandstone and MILL_FALL and MILL_TOP - 1 are dark oak. Panes
                    // go on the axial faces where y % 4 == 1, which is rows 9 and 13.
                    Mat m = y < 7 ? (y == 6 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE)
                        : (y == MILL_FALL || y == MILL_TOP - 1) ? Mat.DARK_OAK_PLANKS
                        : (axial && y % 4 == 1) ? Mat.GLASS_PANE : Mat.CALCITE;
                    sink.put(cx + dx, y, MILL_Z + dz, m, 0);
                }
            }
        }
        // the door
        for (int y = 3; y < 5; y++) sink.put(cx, y, 41, Mat.DARK_OAK_PLANKS, 0);
        // the cap
        for (int t = 0; t < 5; t++) {
            // Cap layers shrink from r 4 at MILL_TOP to one block at 21, each a square with
            // corners trimmed to |dx| + |dz| ≤ r + 2. The fences above sit at 22 and 23.
            int r = 4 - t;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= r + 2) sink.put(cx + dx, MILL_TOP + t, MILL_Z + dz, Mat.ROOF, 0);
                }
            }
        }
        sink.put(cx, 22, MILL_Z, Mat.OAK_FENCE, 0);
        sink.put(cx, 23, MILL_Z, Mat.OAK_FENCE, 0);
        // the sails: a hub with four short arms and one long beam
        int hx = cx, hz = 34, hub = 15;
        sink.put(hx, hub, hz, Mat.DARK_OAK_LOG, 0);
        sink.put(hx, hub, hz - 1, Mat.DARK_OAK_LOG, 0);
        for (int[] v : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            for (int t = 1; t <= 2; t++) {
                sink.put(hx + v[0] * t, hub + v[1] * t, hz - 1, Mat.SPRUCE_PLANKS, 0);
            }
        }
        int span = 12;
        for (int t = 0; t <= span; t++) {
            // The beam runs 12 blocks along -z, from z 32 to 20, and rises from 15 to MILL_TIP_Y
            // 23: dy = round(t · 8 / 12), so t 6 gives 4. Its end z 20 equals MILL_Z +
            // MILL_TIP_DZ, and the two must stay equal.
            int dy = (int) Math.round((double) t * (MILL_TIP_Y - hub) / span);
            int dz = hz - 2 - t;
            sink.put(hx, hub + dy, dz, Mat.DARK_OAK_LOG, 0);
            // Chains hang under the beam at t 2, 6 and 10.
            if (t % 4 == 2) sink.put(hx, hub + dy - 1, dz, Mat.CHAIN_Y, 0);
        }
        // the tip's hanging bales
        sink.put(hx, MILL_TIP_Y, hz - span - 2, Mat.HAY, 0);
        // hz - span - 2 is the beam's last cell. The hay at MILL_TIP_Y is put after the beam block
        // at that same spot.
        sink.put(hx, MILL_TIP_Y - 1, hz - span - 2, Mat.CHAIN_Y, 0);
        sink.put(hx, MILL_TIP_Y - 2, hz - span - 2, Mat.HAY, 0);
        // a rubble pile beside the mill
        for (int t = 0; t < 6; t++) {
            // The pile stands five blocks toward the axis from each mill.
            sink.put(cx + (t % 3 - 1) + (cx > 0 ? -5 : 5), 2 + t / 3, 34 + (t % 2),
                    Mat.COBBLE, 0);
        }
    }

    /** Wraps a sink so every placement is rotated by {@code rot} quarter-turns
     *  and offset by ({@code ox}, {@code oz}); axis-bound materials and facing
     *  bits turn with it. */
    private static Sink turned(Sink sink, int rot, int ox, int oz) {
        // Rotates about the vertical axis, then translates; y never changes. Only rot & 3 counts,
        // so rot 5 acts as rot 1. Rot 1 maps local (x, z) to (-z, x): with the east wall's offset
        // (HALF, mid), local z = -1 lands at world x 121, just outside the east edge.
        return (x, y, z, m, data) -> {
            int rx = x, rz = z;
            switch (rot & 3) {
                case 1 -> { rx = -z; rz = x; }
                case 2 -> { rx = -x; rz = -z; }
                case 3 -> { rx = z; rz = -x; }
                default -> { }
            }
            Mat fm = m;
            // Odd turns swap the x and z axes, so the axis-bound variants swap with them. CHAIN_Y
            // is vertical and stays as it is.
            if ((rot & 1) != 0) {
                fm = switch (m) {
                    case LOG_X -> Mat.LOG_Z; case LOG_Z -> Mat.LOG_X;
                    case CHAIN_X -> Mat.CHAIN_Z; case CHAIN_Z -> Mat.CHAIN_X;
                    default -> m;
                };
            }
            // the upper-half bit 4 stays, the direction code turns with the frame
            int fdata = switch (m) {
                // Only the materials listed here have their low two bits advanced by rot. Any
                // other material's data, such as a flower pot's variant, passes through unchanged,
                // so a new directional material must be added here. Example: data 6 at rot 3 gives
                // 4 | (9 & 3) = 5.
                case LADDER, BANNER_SUN, BANNER_NIGHT, SANDSTONE_STAIRS,
                     QUARTZ_STAIRS, ROOF_STAIRS, ROOF_BRICK, SPRUCE_STAIRS ->
                        (data & 4) | ((data + rot) & 3);
                default -> data;
            };
            sink.put(ox + rx, y, oz + rz, fm, fdata);
        };
    }

    /** The outer walls on all four sides, with their corner towers. */
    private static void walls(Sink sink) {
        // mid = (60 + 670) / 2 = 365 and sideHalf = 305, so each side wall runs local x -305..305,
        // which is world z 60..670, meeting the front and north walls at their ends.
        int mid = (WALL_Z + NORTH_WALL_Z) / 2;
        int sideHalf = NORTH_WALL_Z - mid;
        wallFace(turned(sink, 0, 0, WALL_Z), HALF, GATE_HALF, 0, true);
        // The gate centre is given in local x. For the east wall it is 205 - 365 = -160, which rot
        // 1 maps back to world z 365 - 160 = 205. The west wall's rot 3 flips that sign, hence mid
        // - SIDE_GATE_Z.
        wallFace(turned(sink, 1, HALF, mid), sideHalf, SIDE_GATE_HALF, SIDE_GATE_Z - mid, false); // east
        wallFace(turned(sink, 3, -HALF, mid), sideHalf, SIDE_GATE_HALF, mid - SIDE_GATE_Z, false); // west
        // Half a turn puts this wall's outer face (local z -1) at world z 671, outside the city. A
        // gateHalf of 0 leaves it without a gate.
        wallFace(turned(sink, 2, 0, NORTH_WALL_Z), HALF, 0, 0, false);

        // Corner towers go in after all four faces, in world coordinates, and replace the wall
        // ends they stand on. x - sx * half is the tower face toward the middle in x, opening onto
        // the front or north walk. z + sz * half faces the middle in z, opening onto the side
        // walk.
        for (int sign : new int[]{-1, 1}) {
            cornerTower(sink, sign * (HALF - 2), WALL_Z + 2, sign, 1);
            cornerTower(sink, sign * (HALF - 2), NORTH_WALL_Z - 2, sign, -1);
        }
    }

    /**
     * A curtain wall running along {@code x} from {@code -half} to {@code half},
     * its outer face at {@code z = -1}: slits, string courses, a walk with
     * merlons, buttress towers, hanging banners, an optional gate at
     * {@code gateCenter} and, on the front wall, wooden ramps up to the walk.
     */
    private static void wallFace(Sink sink, int half, int gateHalf, int gateCenter,
                                 boolean mountain) {
        final int height = WALL_HEIGHT, depth = WALL_DEPTH;
        for (int x = -half; x <= half; x++) { // the wall body
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    // The gate passage runs through the whole depth and up to GATE_HEIGHT (9),
                    // where gate() lays its cornice. No AIR is written into it here.
                    if (gateHalf > 0 && Math.abs(x - gateCenter) <= gateHalf && y < GATE_HEIGHT) continue;
                    Mat m = y == height - 1 ? Mat.QUARTZ_BRICKS
                        : y < 2 ? Mat.CHISELED_SANDSTONE
                        : (y == 4 || y == height - 4) ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE;
                    // x multiple of 5 but not 5 mod 10 means x ≡ 0 mod 10, leaving x ≡ 5 mod 10
                    // for the pilasters. Slits fill rows 7..9 and keep more than nine blocks from
                    // either side of a gate.
                    if (z == 0 && Math.floorMod(x, 10) != 5 && Math.floorMod(x, 5) == 0
                            && y >= height - 7 && y <= height - 5
                            && (gateHalf == 0 || Math.abs(x - gateCenter) > gateHalf + 9)) {
                        m = Mat.SLIT;
                    }
                    sink.put(x, y, z, m, 0);
                }
            }
        }
        // Indexed by x + half, so every ramp x must lie at least one block inside ±half for r ± 1
        // to stay in range.
        boolean[] ramped = new boolean[2 * half + 1];
        if (mountain) {
            // Marks the three columns a ramp is wide (its x ± 1, as in ramp()), so no merlon
            // blocks its top.
            for (int r : RAMPS) for (int k = -1; k <= 1; k++) ramped[r + k + half] = true;
        }
        for (int x = -half; x <= half; x++) {
            boolean gated = gateHalf > 0 && Math.abs(x - gateCenter) <= gateHalf;
            if (!gated) { // the plinth and pilasters on the outer face
                sink.put(x, 0, -1, Mat.CUT_SANDSTONE, 0);
                sink.put(x, 1, -1, Mat.SANDSTONE_STAIRS, 2);
                if (Math.floorMod(x, 10) == 5) {
                    for (int y = 2; y < height - 2; y++) {
                        sink.put(x, y, -1, y == 2 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE, 0);
                    }
                }
            }
            sink.put(x, height - 2, -1, Mat.SANDSTONE_STAIRS, 6);
            sink.put(x, height - 1, -1, Mat.QUARTZ_BRICKS, 0); // string course
            // outer merlons, left out where a ramp arrives
            if (!ramped[x + half] && Math.floorMod(x, 3) != 1) {
                sink.put(x, height, -1, Mat.QUARTZ_BRICKS, 0);
            }
            // inner parapet
            if (Math.floorMod(x, 2) == 0) sink.put(x, height, depth - 1, Mat.QUARTZ_BRICKS, 0);
        }
        List<Integer> buttressX = new ArrayList<>();
        if (gateHalf > 0) {
            buttressX.add(gateCenter - gateHalf - 6);
            buttressX.add(gateCenter + gateHalf + 6);
        }
        // Towers stand every 40 blocks, from the largest multiple of 40 within half - 12. Front
        // wall (half 120): -80, -40, 0, 40, 80, where 0 is dropped for lying within gateHalf + 14
        // = 18 of the gate and the gate flanks at ±10 are added above. Side walls (half 305):
        // -280..280, dropping -160 and adding -170 and -150.
        for (int x = -(((half - 12) / 40) * 40); x <= half - 12; x += 40) {
            if (gateHalf == 0 || Math.abs(x - gateCenter) > gateHalf + 14) buttressX.add(x);
        }
        for (int x : buttressX) {
            // Towers within gateHalf + 8 of the gate rise 6 above the wall, the rest 4.
            // wallArcherPosts() repeats this rule (|x| == 10 gets 6) and must follow any change
            // here.
            wallTower(sink, x, 3, height + (gateHalf > 0 && Math.abs(x - gateCenter) < gateHalf + 8 ? 6 : 4));
        }
        // the walk along the top, cleared above
        for (int x = -half + 1; x < half; x++) {
            for (int z = 0; z < depth - 1; z++) {
                sink.put(x, height - 1, z, Mat.QUARTZ_BRICKS, 0);
                for (int y = height; y <= height + 2; y++) sink.put(x, y, z, Mat.AIR, 0);
            }
        }
        // banners hung on the outer face between the towers
        for (int bx = -(((half - 20) / 40) * 40) - 20; bx <= half - 20; bx += 40) {
            if (Math.abs(bx) > half - 8) continue;
            if (gateHalf > 0 && Math.abs(bx - gateCenter) <= gateHalf + 10) continue;
            drape(sink, bx, height - 3, 6, -2);
        }
        // Gate and ramps come last, so their bars, stairs and fill replace the wall pieces laid
        // above.
        if (gateHalf > 0) gate(sink, gateCenter, gateHalf);
        if (mountain) for (int r : RAMPS) ramp(sink, r);
    }

    /** The gate: stepped stair corbels, a gold cornice band, a sun disc over
     *  the passage, side banners, and the barred gate with a wooden cross. */
    private static void gate(Sink sink, int center, int gateHalf) {
        for (int z = 0; z < 2; z++) { // the corbelled arch
            for (int sgn : new int[]{-gateHalf, gateHalf}) {
                // Upper-half stairs facing inward, mirrored per side: two at the jamb (rows 7 and
                // 8) and one a block further in on row 8. The top of the opening narrows to |x| ≤
                // gateHalf - 2.
                sink.put(center + sgn, 8, z, Mat.SANDSTONE_STAIRS, (sgn < 0 ? 3 : 1) | 4);
                sink.put(center + sgn, 7, z, Mat.SANDSTONE_STAIRS, (sgn < 0 ? 3 : 1) | 4);
            }
            for (int sgn : new int[]{-gateHalf + 1, gateHalf - 1}) {
                sink.put(center + sgn, 8, z, Mat.SANDSTONE_STAIRS, (sgn < 0 ? 3 : 1) | 4);
            }
        }
        for (int x = -gateHalf - 1; x <= gateHalf + 1; x++) { // the cornice band
            sink.put(center + x, 9, -1, Mat.GOLD_BLOCK, 0);
        }
        for (int y = 0; y < 9; y++) { // face pilasters
            for (int sgn : new int[]{-gateHalf - 1, gateHalf + 1}) {
                sink.put(center + sgn, y, -1, Mat.CUT_SANDSTONE, 0);
            }
        }
        disc(sink, center, 12, -1, 2.3, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
        for (int k = 0; k < 8; k++) {
            double a = 2 * Math.PI * k / 8;
            // Rays at radius 4 around the disc centre at 12. Only those above the cornice (dy > 9)
            // are placed, so k = 3, 4, 5 (dy 9, 8, 9) drop out and five remain. Example: k = 2
            // gives dx 4, dy 12.
            int dx = (int) Math.round(Math.sin(a) * 4), dy = 12 + (int) Math.round(Math.cos(a) * 4);
            if (dy > 9) sink.put(center + dx, dy, -1, Mat.GOLD_BLOCK, 0);
        }
        for (int sgn : new int[]{-gateHalf - 2, gateHalf + 2}) {
            sink.put(center + sgn, 7, -2, Mat.BANNER_SUN, 2);
        }
        for (int x = -gateHalf; x <= gateHalf; x++) { // the gate
            for (int y = 0; y < 9; y++) {
                // The bars stand at z 2, mid-depth in the wall. Column 0 and row 4 are planks,
                // forming the cross.
                sink.put(center + x, y, 2, x == 0 || y == 4 ? Mat.DARK_OAK_PLANKS : Mat.GATE_BARS, 0);
            }
        }
    }

    /**
     * A wooden ramp up the outer face onto the wall walk: plank steps on a
     * solid fill, log posts and fence rails at the sides, and a small log
     * frame with a wool roof at the top.
     */
    private static void ramp(Sink sink, int x) {
        final int height = WALL_HEIGHT;
        int top = height - 1;
        for (int t = 0; t <= top; t++) {
            // Step t stands at height t with z = -2 - (13 - t). The foot (t 0) is at z -15. The
            // top (t 13) is at z -2, level with the string course at z -1, y 13, above which the
            // merlons are left out.
            int z = -2 - (top - t); // from the foot, out from the face
            for (int ax = -1; ax <= 1; ax++) {
                for (int y = 0; y < t; y++) sink.put(x + ax, y, z, Mat.SPRUCE_PLANKS, 0);
                sink.put(x + ax, t, z, t == top ? Mat.SPRUCE_PLANKS
                    : Mat.SPRUCE_STAIRS, 2);
            }
            for (int sx : new int[]{-2, 2}) {
                // Log posts rise at every third step from the ground to the step's height, with a
                // fence rail one above every step.
                if (t % 3 == 0) for (int y = 0; y <= t; y++) sink.put(x + sx, y, z, Mat.SPRUCE_LOG, 0);
                sink.put(x + sx, t + 1, z, Mat.SPRUCE_FENCE, 0);
            }
        }
        for (int sx : new int[]{-2, 2}) { // the corner posts at the top
            // Posts at z -2 and -5 rise from walk level 14 to 18. The beams at 18 and the roof at
            // 19 span the top four rows of the ramp.
            for (int z : new int[]{-2, -5}) for (int y = height; y <= height + 4; y++) sink.put(x + sx, y, z, Mat.SPRUCE_LOG, 0);
        }
        for (int ax = -2; ax <= 2; ax++) { // the checkered wool roof
            for (int z = -5; z <= -2; z++) {
                sink.put(x + ax, height + 5, z, ((ax + z) & 1) == 0 ? Mat.BLACK_WOOL : Mat.GRAY_WOOL, 0);
            }
        }
        for (int z = -5; z <= -2; z++) { // beams between the posts
            for (int sx : new int[]{-2, 2}) sink.put(x + sx, height + 4, z, Mat.LOG_Z, 0);
        }
    }

    /**
     * A buttress tower straddling the wall, from 3 blocks in front of the face
     * to its back, with a gold band, merlons and a gold pyramid cap.
     */
    private static void wallTower(Sink sink, int x, int half, int top) {
        // zMax is WALL_DEPTH, one past the wall's back row (z 5), so the tower also stands out one
        // block behind.
        int zMin = -3, zMax = WALL_DEPTH;
        for (int dx = -half; dx <= half; dx++) {
            for (int z = zMin; z <= zMax; z++) {
                for (int y = 0; y < top; y++) {
                    boolean face = Math.abs(dx) == half || z == zMin || z == zMax;
                    // Inner cells below top - 1 are solid fill. Only the faces and the top - 1
                    // layer get the patterned materials. Slits sit on the front face centre at y
                    // 3, 9, 15.
                    if (!face && y < top - 1) {
                        sink.put(x + dx, y, z, Mat.SMOOTH_SANDSTONE, 0);
                        continue;
                    }
                    boolean corner = Math.abs(dx) == half && (z == zMin || z == zMax);
                    sink.put(x + dx, y, z,
                            y < 2 ? Mat.CHISELED_SANDSTONE
                            : y == top - 2 ? Mat.GOLD_BLOCK // a gilt band
                            : (z == zMin && dx == 0 && y % 6 == 3) ? Mat.SLIT
                            : corner ? Mat.CUT_SANDSTONE
                            : y >= WALL_HEIGHT ? Mat.QUARTZ_BRICKS : Mat.SMOOTH_SANDSTONE, 0);
                }
            }
        }
        // merlons round the top
        for (int dx = -half; dx <= half; dx++) {
            for (int z = zMin; z <= zMax; z++) {
                // The % 2 test also accepts negative even sums, since Java's % gives 0 for them.
                // Odd negative sums give -1 and are skipped.
                if ((Math.abs(dx) == half || z == zMin || z == zMax) && (dx + z) % 2 == 0) {
                    sink.put(x + dx, top, z, Mat.QUARTZ_BRICKS, 0);
                }
            }
        }
        // a gold pyramid cap
        int zMid = (zMin + zMax) / 2;
        // Each layer starts one inside the walls and shrinks by one per side. With half 3 the
        // layers at top, top + 1 and top + 2 span dx ±2, ±1, 0 and z -2..5, -1..4, 0..3, and t = 3
        // is empty. The END_ROD at top + 3 sits on the top layer at zMid 1; wallArcherPosts()
        // stands its posts beside it at z 0 and 3.
        for (int t = 0; t <= half; t++) {
            for (int dx = -half + t + 1; dx <= half - t - 1; dx++) {
                for (int z = zMin + t + 1; z <= zMax - t - 1; z++) {
                    sink.put(x + dx, top + t, z, t == half - 1 ? Mat.GOLD_BLOCK : Mat.RAW_GOLD_BLOCK, 0);
                }
            }
        }
        sink.put(x, top + half, zMid, Mat.END_ROD, 0);
    }

    /**
     * A corner tower: a slit-pierced square tower with a quartz floor at the
     * walk level, doorways onto both walls, merlons and a gold pyramid cap.
     */
    private static void cornerTower(Sink sink, int x, int z, int sx, int sz) {
        final int half = 5, top = 23;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                for (int y = 0; y < top; y++) {
                    boolean face = Math.abs(dx) == half || Math.abs(dz) == half;
                    // Inner cells get only two floors: at 13 (walk level, WALL_HEIGHT - 1) and at
                    // top - 1. The rest of the interior is not written.
                    if (face || y == 13 || y == top - 1) {
                        boolean corner = Math.abs(dx) == half && Math.abs(dz) == half;
                        sink.put(x + dx, y, z + dz,
                                !face ? Mat.QUARTZ_BRICKS
                                : y < 2 ? Mat.CHISELED_SANDSTONE
                                : y == top - 2 ? Mat.GOLD_BLOCK
                                : corner ? Mat.CUT_SANDSTONE
                                : y >= 14 ? Mat.QUARTZ_BRICKS
                                : ((dx == 0 || dz == 0) && y % 6 == 3) ? Mat.SLIT
                                : Mat.SMOOTH_SANDSTONE, 0);
                    }
                }
            }
        }
        // hollow the room at walk level and open doorways onto both walls
        for (int y = 14; y <= 16; y++) {
            for (int dx = -half + 1; dx < half; dx++) {
                for (int dz = -half + 1; dz < half; dz++) {
                    sink.put(x + dx, y, z + dz, Mat.AIR, 0);
                }
            }
        }
        // Each doorway is five wide and three high. One is on the face toward the middle in x, the
        // other on the face toward the middle in z.
        for (int y = 14; y <= 16; y++) {
            for (int d = -2; d <= 2; d++) {
                sink.put(x - sx * half, y, z + d, Mat.AIR, 0);
                sink.put(x + d, y, z + sz * half, Mat.AIR, 0);
            }
        }
        // merlons round the top
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                if ((Math.abs(dx) == half || Math.abs(dz) == half) && (dx + dz) % 2 == 0) {
                    sink.put(x + dx, top, z + dz, Mat.QUARTZ_BRICKS, 0);
                }
            }
        }
        // gold pyramid cap
        int span = 4;
        // Unlike wallTower's cap, each layer here is the full square ±(span - t) starting on the
        // top row. It ends in one block at top + 4, with the rod at top + 5.
        for (int t = 0; t <= span; t++) {
            for (int dx = -span + t; dx <= span - t; dx++) {
                for (int dz = -span + t; dz <= span - t; dz++) {
                    sink.put(x + dx, top + t, z + dz, t == span - 1 ? Mat.GOLD_BLOCK : Mat.RAW_GOLD_BLOCK, 0);
                }
            }
        }
        sink.put(x, top + span + 1, z, Mat.END_ROD, 0);
    }

    /**
     * A hanging banner: three wide red wool, {@code len} long, with a gold
     * hem and tip and a small gold emblem two blocks below its top.
     */
    private static void drape(Sink sink, int x, int y, int len, int z) {
        final int emblem = 2;
        for (int sx = -1; sx <= 1; sx++) {
            for (int dz = 0; dz < len; dz++) {
                sink.put(x + sx, y - dz, z, dz == len - 1 ? Mat.GOLD_BLOCK : Mat.RED_WOOL, 0);
            }
        }
        sink.put(x, y - len, z, Mat.GOLD_BLOCK, 0); // the tip
        for (int[] d : new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
            sink.put(x + d[0], y - emblem + d[1], z, Mat.GOLD_BLOCK, 0);
        }
        sink.put(x, y - emblem, z, Mat.RAW_GOLD_BLOCK, 0);
    }

    /** The streets between the front wall and the square: watch houses at the
     *  barricades, row houses, an alley, and the street furniture. */
    private static void streets(Sink sink, Random rand) {
        final int from = 68, to = 187;
        int[] barricades = {BARRICADE_1, BARRICADE_2, BARRICADE_3};
        for (int bz : barricades) {
            // Each watch house spans z bz + 4..bz + 12 and x 8..16 on its side.
            for (int sgn : new int[]{-1, 1}) watchHouse(sink, sgn, bz + 4, rand);
        }
        for (int sgn : new int[]{-1, 1}) {
            int z = from;
            while (z < to - 6) {
                // Both draws happen before the checks below, so a skipped pass still uses them.
                int depth = 7 + rand.nextInt(3), wc = 7 + rand.nextInt(4);
                int gap = sgn < 0 ? ALLEY_Z : EAST_ALLEY_Z;
                // Keeps houses clear of the alley gap ± 3 (west z 117..123, east 153..159), then
                // jumps to gap + 4.
                if (z <= gap + 3 && z + wc >= gap - 3) { z = gap + 4; continue; }
                int blocked = -1;
                for (int b : barricades) {
                    // The test uses z + wc, one past a house's last row. It must not touch b +
                    // 3..b + 13, the watch house rows plus one spare on each side.
                    if (z <= b + 13 && z + wc >= b + 3) blocked = b;
                }
                if (blocked >= 0) { z = blocked + 14; continue; }
                // Front houses run from x ±8 out to ±(15..17). The second row at
                // ±(17..19)..±(25..27) leaves one block between them.
                int socle = sgn * 8, front = sgn * (8 + depth);
                int height = 2 + rand.nextInt(2);
                house(sink, Math.min(socle, front), Math.max(socle, front),
                        z, z + wc - 1, height, sgn, rand);
                dress(sink, socle, z, z + wc - 1, height * 4, sgn, rand);
                if (rand.nextInt(3) > 0) {
                    int deeper = sgn * (10 + depth), far = sgn * (18 + depth);
                    house(sink, Math.min(deeper, far), Math.max(deeper, far),
                            z, z + wc - 2, 2 + rand.nextInt(2), sgn, rand);
                }
                // One empty row between houses, or four rows one time in four.
                z += wc + 1 + (rand.nextInt(4) == 0 ? 3 : 0); // the occasional yard gap
            }
        }
        // the west alley: two terracotta walls with a roof edge and an end wall
        final int BZ = 117, AZ = 123, FR = -8, SI = -28;
        for (int x = FR; x >= SI; x--) {
            for (int y = 0; y < 7; y++) { sink.put(x, y, BZ, Mat.WHITE_TERRACOTTA, 0);
                                          sink.put(x, y, AZ, Mat.WHITE_TERRACOTTA, 0); }
            sink.put(x, 6, BZ + 1, Mat.ROOF_STAIRS, 2);
            sink.put(x, 6, AZ - 1, Mat.ROOF_STAIRS, 0);
        }
        for (int z = BZ; z <= AZ; z++) for (int y = 0; y < 7; y++) sink.put(SI - 1, y, z, Mat.WHITE_TERRACOTTA, 0);
        for (int x = FR; x >= SI; x--) {
            for (int z = BZ + 1; z <= AZ - 1; z++) sink.put(x, -1, z, Mat.SMOOTH_SANDSTONE, 0);
        }
        // flower pots along the alley walls
        for (int x = FR - 2; x >= SI + 2; x -= 4) {
            // x & 3 still gives 0..3 for negative x in two's complement: x -10 gives 2.
            sink.put(x, 3, BZ + 1, Mat.POTTED_FLOWER, x & 3);
            sink.put(x - 2, 3, AZ - 1, Mat.POTTED_FLOWER, (x + 1) & 3);
        }
        // a washing line across the alley
        for (int z = BZ + 1; z <= AZ - 1; z++) {
            sink.put(FR - 8, 5, z, Mat.CHAIN_Z, 0);
            if ((z & 1) == 0) sink.put(FR - 8, 4, z, Mat.WHITE_WOOL, 0);
        }
        for (int z = 119; z <= 121; z++) {
            sink.put(SI, -1, z, Mat.GRASS, 0);
            sink.put(SI, 0, z, Mat.ROSE, 0);
            sink.put(SI, 1, z, Mat.ROSE_TOP, 0);
        }
        for (int i = 0; i < barricades.length; i++) {
            int z = barricades[i];
            // Gaps are x 2..6 at BARRICADE_1 and _3 and -6..-2 at BARRICADE_2. Barricades span |x|
            // ≤ 6, inside STREET_HALF.
            int post = i % 2 == 0 ? 4 : -4; // each barricade leaves a gap on alternating sides
            for (int x = -6; x <= 6; x++) {
                if (Math.abs(x - post) <= 2) continue;
                sink.put(x, 0, z, Math.floorMod(x, 3) == 0 ? Mat.HAY
                    : (x & 1) == 0 ? Mat.SPRUCE_PLANKS : Mat.BARREL, 0);
            }
        }
        // bunting across the street, away from the barricades
        for (int z = from + 10; z < to - 4; z += 18) {
            // Bunting rows fall at z 78, 96, ..., 168. With the present barricades none comes
            // within 2 of one.
            boolean nearBarricade = false;
            for (int b : barricades) nearBarricade |= Math.abs(z - b) < 3;
            if (nearBarricade) continue;
            for (int x = -7; x <= 7; x++) {
                sink.put(x, 10, z, Mat.CHAIN_X, 0);
                if ((x & 1) != 0) sink.put(x, 9, z, (x + 7) % 4 == 1 ? Mat.YELLOW_WOOL : Mat.WHITE_WOOL, 0);
            }
        }
        // lantern posts
        for (int z = from + 4; z < to; z += 12) {
            for (int sx : new int[]{-6, 6}) {
                sink.put(sx, 0, z, Mat.OAK_FENCE, 0);
                sink.put(sx, 1, z, Mat.OAK_FENCE, 0);
                sink.put(sx, 2, z, Mat.LANTERN, 0);
            }
        }
        // Runs last here, so its road clearing cuts through the row houses placed above.
        firstStreetLoop(sink);
    }

    /** Corner points of the first side street's path. */
    public static final int[][] FIRST_FLANK =
            {{-3, 88}, {-21, 88}, {-21, 96}, {-25, 96}, {-25, 116}, {-3, 116}};
    static final int PORTICO_Z = 581;
    /** Centre z of the temple on the square. */
    public static final int TEMPLE_Z = 242;

    /** A side street along {@link #FIRST_FLANK}: three wide, lined with house
     *  fronts, with a stair up to a rooftop landing. */
    private static void firstStreetLoop(Sink sink) {
        Set<Long> road = new HashSet<>();
        // Consecutive corners share x or z, so each leg steps along one axis. The 3 × 3 brush
        // widens the line to three.
        for (int i = 1; i < FIRST_FLANK.length; i++) {
            int[] a = FIRST_FLANK[i - 1], b = FIRST_FLANK[i];
            int steps = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            for (int s = 0; s <= steps; s++) {
                int x = a[0] + Integer.signum(b[0] - a[0]) * s;
                int z = a[1] + Integer.signum(b[1] - a[1]) * s;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // Packs x + 512 into the high half and z + 512 into the low. z + 512 must
                        // stay non-negative, or the int's sign bits would overwrite x. The path
                        // here keeps both well inside.
                        road.add(((long) (x + dx + 512) << 32) | (z + dz + 512));
                    }
                }
            }
        }
        for (long cell : road) { // house fronts along the road's edge, west of the main street
            int x = (int) (cell >> 32) - 512, z = (int) cell - 512;
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + d[0], nz = z + d[1];
                // A front goes on each non-road neighbour west of x -7, the main street's edge. A
                // front cell gets the same materials whichever road cell reaches it, so the set's
                // order does not matter.
                if (nx >= -7 || road.contains((((long) (nx + 512) << 32) | (nz + 512))))
                    continue;
                for (int t = 0; t < 7; t++) {
                    sink.put(nx, t, nz, t == 0 ? Mat.CUT_SANDSTONE
                        : t == 4 || Math.floorMod(nx + nz, 5) == 0 ? Mat.STRIPPED_SPRUCE
                        : Mat.WHITE_TERRACOTTA, 0);
                }
                sink.put(nx, 7, nz, Mat.ROOF_BRICK, 0);
            }
        }
        for (long cell : road) { // the road itself, opened after its fronts exist
            int x = (int) (cell >> 32) - 512, z = (int) cell - 512;
            sink.put(x, -1, z, Mat.SMOOTH_SANDSTONE, 0);
            // Clearing 0..15 also removes any row house that stood on the road.
            for (int y = 0; y < 16; y++) sink.put(x, y, z, Mat.AIR, 0);
        }

        // a stair climbing north from the street to a landing at height 12
        for (int x = -20; x <= -17; x++)
            for (int z = 98; z <= 112; z++)
                for (int y = 0; y <= 16; y++) sink.put(x, y, z, Mat.AIR, 0);
        // Thirteen steps rise on solid cut sandstone: z 99 at height 0 up to z 111 at 12.
        for (int step = 0; step < 13; step++) {
            for (int x = -20; x <= -18; x++) {
                for (int y = 0; y < step; y++) sink.put(x, y, 99 + step, Mat.CUT_SANDSTONE, 0);
                sink.put(x, step, 99 + step, Mat.SANDSTONE_STAIRS, 2);
            }
        }
        // The landing at 12 covers z 110..112. It overwrites step 12's stair at z 111 and the cell
        // above step 11.
        for (int x = -20; x <= -12; x++) {
            for (int z = 110; z <= 112; z++) {
                sink.put(x, 12, z, Mat.CUT_SANDSTONE, 0);
                for (int y = 13; y <= 15; y++) sink.put(x, y, z, Mat.AIR, 0);
            }
        }
        // the top of the stair
        for (int step = 11; step < 13; step++) {
            // Re-cuts the landing: at z 110 the cell at 12 is cleared over step 11, and step 12's
            // stair at z 111 is put back at landing height.
            for (int x = -20; x <= -18; x++) {
                sink.put(x, 12, 99 + step, step == 12 ? Mat.SANDSTONE_STAIRS : Mat.AIR, 2);
                sink.put(x, step, 99 + step, Mat.SANDSTONE_STAIRS, 2);
            }
        }
    }

    /** A watch house beside a barricade, with a ladder to its roof and a banner. */
    private static void watchHouse(Sink sink, int sx, int z, Random rand) {
        final int half = 8, top = 12;
        final int socle = sx * half, mouth = sx * (half * 2);
        // Spans x 8..16 on side sx and z..z + 8 with hollow walls, a full roof at 12 and merlons
        // at 13.
        int x0 = Math.min(socle, mouth), x1 = Math.max(socle, mouth), z1 = z + half;
        for (int x = x0; x <= x1; x++) {
            for (int zz = z; zz <= z1; zz++) {
                for (int y = 0; y <= top + 1; y++) {
                    boolean edge = x == x0 || x == x1 || zz == z || zz == z1;
                    if (y == top + 1) { // alternating merlons
                        if (edge && (x + zz) % 2 == 0) sink.put(x, y, zz, Mat.CUT_SANDSTONE, 0);
                        continue;
                    }
                    if (!edge && y < top) continue;
                    boolean corner = (x == x0 || x == x1) && (zz == z || zz == z1);
                    sink.put(x, y, zz, y == top ? Mat.CUT_SANDSTONE
                        : corner ? Mat.STRIPPED_SPRUCE
                        : y == 0 ? Mat.CUT_SANDSTONE
                        : y % 4 == 0 ? Mat.STRIPPED_SPRUCE
                        : (y % 4 == 2 && (x + zz) % 3 == 0) ? Mat.GLASS_PANE : Mat.SMOOTH_SANDSTONE, 0);
                }
            }
        }
        // Door on the street face x ±8, middle row z + 4, y 1..2.
        for (int y = 1; y <= 2; y++) sink.put(socle, y, z + 4, Mat.BIRCH_PLANKS, 0);
        // a ladder on the back, and a banner over the street
        for (int y = 0; y <= top; y++) sink.put(mouth + sx, y, z + 4, Mat.LADDER, sx > 0 ? 1 : 3);
        // The banner hangs one block over the street at x ±7.
        sink.put(socle - sx, top - 2, z + 4, Mat.BANNER_SUN, sx < 0 ? 1 : 3);
    }

    /** Flower pots and, usually, a striped awning on a house's street face. */
    private static void dress(Sink sink, int socle, int z0, int z1, int top, int sx, Random rand) {
        // fx is one block on the street side of the socle. Pots sit at 5 and, in three-storey
        // houses, 9.
        int fx = socle - sx;
        for (int zz = z0 + 1; zz < z1; zz++) {
            for (int y = 6; y < top; y += 4) {
                if ((socle + zz) % 3 == 0 && rand.nextInt(3) > 0) {
                    sink.put(fx, y - 1, zz, Mat.POTTED_FLOWER, rand.nextInt(4));
                }
            }
        }
        // One house in three stops here with pots but no awning. The pot draws come first either
        // way.
        if (rand.nextInt(3) == 0) return;
        boolean warm = rand.nextBoolean();
        for (int zz = z0; zz <= z1; zz++) {
            sink.put(fx, 3, zz, zz % 2 == 0 ? (warm ? Mat.RED_WOOL : Mat.YELLOW_WOOL)
                                            : Mat.WHITE_WOOL, 0);
        }
    }

    /** A gold statue on a quartz plinth, holding a sun disc aloft on one side. */
    private static void statue(Sink sink, int x, int y, int z, int face) {
        // the plinth with gold corners
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                sink.put(x + dx, y, z + dz, Mat.QUARTZ_BRICKS, 0);
                sink.put(x + dx, y + 1, z + dz, Math.abs(dx) + Math.abs(dz) == 2
                    ? Mat.GOLD_BLOCK : Mat.CHISELED_QUARTZ, 0);
            }
        }
        int zb = y + 2; // the legs
        sink.put(x - 1, zb, z, Mat.GOLD_BLOCK, 0); sink.put(x + 1, zb, z, Mat.GOLD_BLOCK, 0);
        sink.put(x - 1, zb + 1, z, Mat.GOLD_BLOCK, 0); sink.put(x + 1, zb + 1, z, Mat.GOLD_BLOCK, 0);
        // the body
        for (int t = 2; t <= 4; t++) {
            for (int dx = -1; dx <= 1; dx++) sink.put(x + dx, zb + t, z, Mat.GOLD_BLOCK, 0);
        }
        for (int t = 1; t <= 4; t++) sink.put(x, zb + t, z + 1, Mat.RAW_GOLD_BLOCK, 0);
        sink.put(x, zb + 5, z, Mat.GOLD_BLOCK, 0);          // the neck
        sink.put(x, zb + 6, z, Mat.RAW_GOLD_BLOCK, 0);      // the head
        // Callers pass face = sx, so the raised arm is the one toward the axis: the statue at x 15
        // raises it at x 13.
        int side = -face;
        sink.put(x - side * 2, zb + 3, z, Mat.GOLD_BLOCK, 0); // the lowered arm
        sink.put(x - side * 2, zb + 2, z, Mat.GOLD_BLOCK, 0);
        for (int t = 4; t <= 7; t++) sink.put(x + side * 2, zb + t, z, Mat.GOLD_BLOCK, 0); // the raised arm
        // At radius 1.2 only the centre is inner (raw gold). The eight cells around it form the
        // gold rim.
        disc(sink, x + side * 2, zb + 9, z, 1.2, Mat.RAW_GOLD_BLOCK, Mat.GOLD_BLOCK);
    }

    /**
     * A row house of {@code floors} storeys over {@code x0..x1} by
     * {@code z0..z1}: timber corners and floor courses, windows, a door on
     * the street side, a pitched roof with gables, and sometimes a banner.
     */
    private static void house(Sink sink, int x0, int x1, int z0, int z1, int floors, int sx, Random rand) {
        final int storeyHeight = 4;
        int top = floors * storeyHeight;
        // a seeded palette per house
        int palette = rand.nextInt(3);
        Mat house = (palette == 0) ? Mat.CALCITE : (palette == 1 ? Mat.WHITE_TERRACOTTA
                                          : Mat.SMOOTH_SANDSTONE);
        // || short-circuits, so the extra draw is made only when palette is not 2. Changing this
        // moves every later house.
        Mat timber = (palette == 2 || rand.nextInt(3) == 0)
                ? Mat.STRIPPED_SPRUCE : Mat.STRIPPED_BIRCH;
        Mat course = palette == 2 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE;
        Mat roof = rand.nextInt(3) == 0 ? Mat.ROOF_BRICK : Mat.ROOF_STAIRS;

        // walls and the top floor
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 0; y <= top; y++) {
                    boolean cap = y == top;
                    if (x != x0 && x != x1 && z != z0 && z != z1 && !cap) continue;
                    boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                    // Timber courses every four rows match storeyHeight. Windows go on row 2 of
                    // each storey where (x + z) % 3 == 0.
                    sink.put(x, y, z,
                            corner ? timber
                            : y == 0 ? course
                            : y % 4 == 0 ? timber
                            : (y % 4 == 2 && !corner && (x + z) % 3 == 0)
                            ? Mat.GLASS_PANE : house, 0);
                }
            }
        }
        // the front door facing the street
        int stoopX = sx < 0 ? x1 : x0;
        int deep = (z0 + z1) / 2;
        // The door goes on the face named by sx: sx < 0 puts it on x1, the east face. streets()
        // passes the house's own side, so doors face the main street.
        for (int y = 1; y <= 2; y++) sink.put(stoopX, y, deep, Mat.BIRCH_PLANKS, 0);
        // the pitched roof, ridge along z
        int ridge = (x1 - x0) / 2 + 1;
        for (int t = 0; t < ridge; t++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                sink.put(x0 + t, top + 1 + t, z, roof, 1);
                sink.put(x1 - t, top + 1 + t, z, roof, 3);
            }
        }
        // the gables, with a timber post under the ridge
        int hipX = (x0 + x1) / 2;
        for (int x = x0 + 1; x < x1; x++) {
            // The gable fill under the roof grows one block per step inward from each side.
            int ell = top + Math.min(x - x0, x1 - x);
            for (int y = top + 1; y <= ell; y++) {
                // The sum can be negative on the west side. % then gives -1, which still counts as
                // odd.
                Mat hip = (x == hipX || (((x0 + x1) % 2) != 0 && x == hipX + 1))
                        ? timber : house;
                sink.put(x, y, z0, hip, 0);
                sink.put(x, y, z1, hip, 0);
            }
        }
        // The banner hangs outside the door face, one row below the top.
        if (rand.nextInt(4) == 0) sink.put(sx < 0 ? x1 + 1 : x0 - 1, top - 1,
            deep, Mat.BANNER_SUN, sx < 0 ? 1 : 3);
    }

    /** The great stair from the forecourt up to the plaza, with side walls,
     *  gilt posts and banners. */
    private static void stair(Sink sink) {
        for (int z = STAIR_FROM; z < STAIR_TO; z++) {
            // storey is the next row's height. Where it rises, the row gets a stair block at y;
            // otherwise it gets a full block at y - 1. Example: ground is 0 at z 500 and 501 and 1
            // at 502, so row 500 gets a brick at -1, row 501 a stair at 0, and row 502 a brick at
            // 0. Row 549 (height 24) always gets a stair, leading onto the plinth top at 24.
            int y = ground(z), storey = ground(z + 1);
            for (int dx = -9; dx <= 9; dx++) {
                // The fill runs from -2 up to y - 1, under both stair rows and flat rows.
                for (int t = -2; t < y; t++) sink.put(dx, t, z, Mat.SMOOTH_QUARTZ, 0);
                if (storey > y || z == STAIR_TO - 1) sink.put(dx, y, z, Mat.QUARTZ_STAIRS, 2);
                else sink.put(dx, y - 1, z, Mat.QUARTZ_BRICKS, 0);
            }
            for (int sx : new int[]{-10, 10}) { // the side walls
                for (int t = y - 2; t < y + 2; t++) sink.put(sx, t, z, Mat.QUARTZ_BRICKS, 0);
                // Posts stand at z 500, 510, ..., 540.
                if ((z - STAIR_FROM) % 10 == 0) { // a post with a sun disc every ten blocks
                    for (int t = y + 2; t < y + 8; t++)
                        sink.put(sx, t, z, t == y + 6 ? Mat.GOLD_BLOCK : Mat.QUARTZ_PILLAR, 0);
                    disc(sink, sx, y + 10, z, 1.5, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
                    sink.put(sx, y + 8, z, Mat.GOLD_BLOCK, 0);
                    // sx - sx / 10 is ±9, one block inside the side wall.
                    sink.put(sx - sx / 10, y + 5, z, Mat.BANNER_SUN, sx < 0 ? 1 : 3);
                }
                // Placed after the post. Post rows are also multiples of 5, so the post's bottom
                // pillar at y + 2 turns gold.
                sink.put(sx, y + 2, z, (z - STAIR_FROM) % 5 == 0 ? Mat.GOLD_BLOCK : Mat.CHISELED_QUARTZ, 0);
                // Nothing is placed here until the stair is more than two high.
                for (int t = -2; t < y - 2; t++) sink.put(sx, t, z, Mat.SMOOTH_SANDSTONE, 0);
            }
        }
    }

    /** The plaza atop the stair: colonnades down both sides, a sun inlaid in
     *  the floor, planters and banners, then the palace. */
    private static void plaza(Sink sink) {
        int y = HEIGHT;
        for (int z = 550; z < 588; z++) {
            for (int sx : new int[]{-30, 30}) {
                sink.put(sx, y, z, Mat.QUARTZ_SLAB, 0);
                // Columns stand at z 554, 562, 570, 578, 586.
                if ((z - 550) % 8 == 4) column(sink, sx, y, z, 9, 0);
            }
        }
        // Leaves the stair head, |x| ≤ 9, open.
        for (int x = -30; x <= 30; x++) if (Math.abs(x) > 9) sink.put(x, y, 550, Mat.QUARTZ_SLAB, 0);
        sun(sink, 0, y - 1, 569, 13, true);
        // Its own Random, so the planter draws do not shift other steps.
        Random rand = new Random(1203L);
        for (int sx : new int[]{-30, 30}) {
            for (int z = 557; z < 574; z += 7) planter(sink, sx > 0 ? 23 : -23, y, z, rand);
        }
        // banners hung over the head of the stair
        for (int sx : new int[]{-1, 1}) {
            for (int d : new int[]{15, 22, 28}) {
                // Hung one row in front of the plinth edge, from y 23 down.
                drape(sink, sx * d, y - 2, 14, 549);
            }
        }
        palace(sink);
    }

    /** A quartz-rimmed planter with flower pots and an olive tree. */
    private static void planter(Sink sink, int x, int y, int z, Random rand) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean wall = Math.abs(dx) == 1 || Math.abs(dz) == 1;
                sink.put(x + dx, y, z + dz, wall ? Mat.CHISELED_QUARTZ : Mat.GRASS, 0);
                if (wall && (dx + dz) % 2 != 0) {
                    sink.put(x + dx, y + 1, z + dz, Mat.POTTED_FLOWER, rand.nextInt(4));
                }
            }
        }
        olive(sink, x, y + 1, z, rand);
    }

    /**
     * The palace front: a quartz wall with a gilt doorway, red standards, a
     * columned portico under an entablature, a stepped pediment, sun discs
     * front and back, two flanking towers, and buttresses down the plinth.
     */
    private static void palace(Sink sink) {
        int y0 = HEIGHT, cz = DOORS_Z, top = y0 + 15;
        // the front wall, with a doorway in the middle
        for (int x = -28; x <= 28; x++) {
            for (int y = y0; y < top + 3; y++) {
                for (int z = cz; z < cz + 4; z++) {
                    // Inside the doorway only the door row (cz + 1) is written, with gold on its
                    // top row y0 + 9. The other three rows are not written.
                    if (Math.abs(x) <= 4 && y < y0 + 10) {
                        if (z == cz + 1) sink.put(x, y, z, y == y0 + 9 ? Mat.GOLD_BLOCK : Mat.DARK_OAK_PLANKS, 0); // the doors
                        continue;
                    }
                    // x % 6 == 0 also holds for negative multiples, so pillars stand at ±6, ...,
                    // ±24 and 0.
                    sink.put(x, y, z, (y == y0 + 10 || y == top - 1) ? Mat.GOLD_BLOCK
                        : x % 6 == 0 ? Mat.QUARTZ_PILLAR : Mat.SMOOTH_QUARTZ, 0);
                }
            }
        }
        for (int y = y0; y <= y0 + 10; y++) {
            for (int x : new int[]{-5, 5}) sink.put(x, y, cz - 1, Mat.GOLD_BLOCK, 0);
        }
        for (int x = -5; x <= 5; x++) sink.put(x, y0 + 10, cz - 1, Mat.GOLD_BLOCK, 0);
        disc(sink, 0, y0 + 12, cz - 1, 2.2, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
        for (int x : new int[]{-22, -16, -10, 10, 16, 22}) { // red standards
            for (int dx = -1; dx <= 1; dx++) {
                for (int y = y0 + 4; y < top; y++) {
                    sink.put(x + dx, y, cz - 1, y == y0 + 4 ? Mat.GOLD_BLOCK : Mat.RED_WOOL, 0);
                }
            }
            sink.put(x, y0 + 3, cz - 1, Mat.GOLD_BLOCK, 0);
            for (int[] d : new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
                sink.put(x + d[0], y0 + 10 + d[1], cz - 1, Mat.GOLD_BLOCK, 0);
            }
            sink.put(x, y0 + 10, cz - 1, Mat.RAW_GOLD_BLOCK, 0);
        }
        for (int x : new int[]{-25, -19, -13, -7, 7, 13, 19, 25}) {
            // r 2 columns, 15 high, six rows in front of the wall. Their capitals at top - 1 carry
            // the entablature at top.
            column(sink, x, y0, cz - 6, top - y0, 2);
        }
        // the entablature over the portico
        for (int x = -28; x <= 28; x++) {
            for (int z = cz - 8; z < cz; z++) {
                sink.put(x, top, z, Mat.QUARTZ_BRICKS, 0);
                sink.put(x, top + 1, z, (z == cz - 8 && Math.floorMod(x, 4) < 2) ? Mat.GOLD_BLOCK
                        : (z == cz - 8) ? Mat.CHISELED_QUARTZ : Mat.SMOOTH_QUARTZ, 0);
                sink.put(x, top + 2, z, Mat.SMOOTH_QUARTZ, 0);
            }
        }
        // Data 6 as in wallFace. This row sits one in front of the entablature and one wider on
        // each side.
        for (int x = -29; x <= 29; x++) sink.put(x, top + 2, cz - 9, Mat.QUARTZ_STAIRS, 6);
        // the stepped pediment, capped in gold
        for (int dt = 0; dt <= 13; dt++) {
            // Each step narrows by two per side: dt 0 spans ±28 at top + 3, dt 13 spans ±2 at top
            // + 16. Its two outer columns face out (1 west, 3 east), and on the last step they are
            // gold.
            int m = 28 - 2 * dt, y = top + 3 + dt;
            for (int x = -m; x <= m; x++) {
                for (int z = cz - 8; z < cz + 4; z++) {
                    boolean step = Math.abs(x) >= m - 1;
                    sink.put(x, y, z, step ? (dt == 13 ? Mat.GOLD_BLOCK : Mat.QUARTZ_STAIRS)
                                           : Mat.SMOOTH_QUARTZ,
                            step && dt < 13 ? (x < 0 ? 1 : 3) : 0);
                }
            }
        }
        // sun discs on the front and back of the pediment
        for (int z : new int[]{579, 592}) {
            disc(sink, 0, top + 8, z, 3.2, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
            for (int k = 0; k < 12; k++) {
                double a = 2 * Math.PI * k / 12;
                for (double rr = 4.2; rr < (k % 2 == 0 ? 6.6 : 5.4); rr += 0.5) {
                    int dx = (int) Math.round(Math.sin(a) * rr), dy = top + 8 + (int) Math.round(Math.cos(a) * rr);
                    // Keeps rays above the pediment's lowest row (top + 3).
                    if (dy > top + 3) sink.put(dx, dy, z, Mat.GOLD_BLOCK, 0);
                }
            }
        }
        // the flanking towers
        tower(sink, -36, 584);
        tower(sink, 36, 584);
        // the gilt doorframe on the back face, and banners
        for (int y = y0; y <= y0 + 10; y++) {
            for (int x : new int[]{-5, 5}) sink.put(x, y, 592, Mat.GOLD_BLOCK, 0);
        }
        for (int x = -5; x <= 5; x++) sink.put(x, y0 + 10, 592, Mat.GOLD_BLOCK, 0);
        for (int sx : new int[]{-1, 1}) {
            for (int dx : new int[]{9, 15, 21, 27}) {
                drape(sink, sx * dx, top - 1, 11, 592);
            }
        }
        // buttresses and slits down the sides of the plinth
        for (int z = STAIR_TO + 2; z < STAIR_TO + 46; z++) {
            for (int sx : new int[]{-32, 32}) {
                if (Math.floorMod(z - STAIR_TO, 8) == 2) {
                    for (int y = 0; y < y0 - 1; y++) sink.put(sx, y, z, y < 2 ? Mat.CHISELED_SANDSTONE : Mat.CUT_SANDSTONE, 0);
                } else if (Math.floorMod(z - STAIR_TO, 8) == 6) {
                    // sx - sx / 32 is ±31, the plinth's solid rim, so slits cut into it at y
                    // 16..18. Buttresses stand outside at ±32 on z 552, 560, ..., 592.
                    for (int y = y0 - 9; y < y0 - 6; y++) sink.put(sx - sx / 32, y, z, Mat.SLIT, 0);
                }
                sink.put(sx - sx / 32, y0 - 2, z, Mat.GOLD_BLOCK, 0);
            }
        }
    }

    /** A quartz column of height {@code top} from {@code y0}: a chiselled base,
     *  a gold capital, and a shaft of radius {@code r} (0 a single pillar,
     *  1 a plus section, 2 a plus section with corner blocks at both ends). */
    private static void column(Sink sink, int x, int y0, int z, int top, int r) {
        // top counts base and capital: base at y0, capital at y0 + top - 1, shaft between.
        // Example: top 9 puts the capital at y0 + 8. r 2 skips the corners of the 5 × 5.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                sink.put(x + dx, y0, z + dz, Mat.CHISELED_QUARTZ, 0); // the base
                sink.put(x + dx, y0 + top - 1, z + dz, Mat.GOLD_BLOCK, 0); // the capital
            }
        }
        for (int y = y0 + 1; y < y0 + top - 1; y++) {
            sink.put(x, y, z, Mat.QUARTZ_PILLAR, 0);
            if (r > 0) for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                sink.put(x + d[0], y, z + d[1], Mat.QUARTZ_PILLAR, 0);
            }
        }
        if (r == 2) {
            for (int[] d : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
                // Corner bricks go on the diagonals (±1, ±1), just above the base and just below
                // the capital.
                sink.put(x + d[0], y0 + 1, z + d[1], Mat.QUARTZ_BRICKS, 0);
                sink.put(x + d[0], y0 + top - 2, z + d[1], Mat.QUARTZ_BRICKS, 0);
            }
        }
    }

    /** A vertical disc facing z: {@code inner} filling it, {@code rim} round its edge. */
    private static void disc(Sink sink, int x, int y, int z, double r, Mat inner, Mat rim) {
        // n = ceil(r + 1) reaches the rim at r + 0.5. Example r 2.3: inner d ≤ 1.7 (centre, four
        // axial, four diagonal); rim 1.7 < d ≤ 2.8 (the twelve cells at 2 and √5).
        int n = (int) Math.ceil(r + 1.0);
        for (int dx = -n; dx <= n; dx++) {
            for (int dy = -n; dy <= n; dy++) {
                double d = Math.hypot(dx, dy);
                if (d <= r - 0.6) {
                    sink.put(x + dx, y + dy, z, inner, 0);
                } else if (d <= r + 0.5) {
                    sink.put(x + dx, y + dy, z, rim, 0);
                }
            }
        }
    }

    /** A flat sun in the floor, optionally with twelve alternating long and short rays. */
    private static void sun(Sink sink, int x, int y, int z, int rayLength, boolean rays) {
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double d = Math.hypot(dx, dz);
                Mat m = d < 2.6 ? Mat.GOLD_BLOCK
                        : d < 3.6 ? Mat.RAW_GOLD_BLOCK : Math.abs(d - 4.5) < 0.5 ? Mat.CHISELED_QUARTZ : null;
                if (m != null) sink.put(x + dx, y, z + dz, m, 0);
            }
        }
        if (rays) {
            for (int k = 0; k < 12; k++) {
                // Odd rays are 0.7 as long: 13 gives 9.1. All start at 5.5, just past the ring at
                // 4..5.
                ray(sink, x, y, z, 2 * Math.PI * k / 12, 5.5, k % 2 == 0 ? rayLength : rayLength * 0.7, Mat.GOLD_BLOCK);
            }
        }
    }

    /** A flat line of {@code m} along angle {@code a}, from radius {@code from} to {@code to}. */
    private static void ray(Sink sink, int x, int y, int z, double a, double from, double to, Mat m) {
        for (double r = from; r <= to; r += 0.4) {
            // sin drives x and cos drives z, so angle 0 points to +z. The 0.4 step is under one
            // block, so lines have no gaps.
            sink.put(x + (int) Math.round(Math.sin(a) * r), y, z + (int) Math.round(Math.cos(a) * r), m, 0);
        }
    }

    /**
     * A flanking tower of the palace: a sandstone base, a quartz shaft with
     * gold bands and glass slits, merlons, a gold dome and an end-rod spire.
     */
    private static void tower(Sink sink, int x, int z0) {
        final int top = 55;
        // Starts at -1 so the base reaches into the paving row.
        for (int y = -1; y < top; y++) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int z = z0 - 4; z <= z0 + 4; z++) {
                    if (Math.abs(dx) != 4 && Math.abs(z - z0) != 4) continue;
                    boolean corner = Math.abs(dx) == 4 && Math.abs(z - z0) == 4;
                    // Slits fill rows 32..34, 40..42 and 48..50 on each face's centre line. Gold
                    // rows (y % 8 == 7) never meet them.
                    boolean slit = !corner && (dx == 0 || z == z0) && y > 29 && y % 8 < 3;
                    sink.put(x + dx, y, z,
                            slit ? Mat.GLASS_PANE
                            : y < 25 ? (y % 5 == 4 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE)
                            : (y == 25 || y % 8 == 7 || y == top - 1) ? Mat.GOLD_BLOCK
                            : corner ? Mat.QUARTZ_PILLAR : Mat.SMOOTH_QUARTZ, 0);
                }
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if ((Math.abs(dx) == 4 || Math.abs(dz) == 4) && (dx + dz) % 2 == 0) {
                    sink.put(x + dx, top, z0 + dz, Mat.QUARTZ_BRICKS, 0);
                }
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy <= 5; dy++) {
                    // Scaling dy by 0.8 (0.64 squared) makes the shell lower than it is wide. With
                    // d ≤ 3.7 it reaches dy 4.
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.64);
                    if (d > 3.7 || d <= 2.6) continue;
                    sink.put(x + dx, top + dy, z0 + dz, Mat.GOLD_BLOCK, 0);
                }
            }
        }
        for (int y = top + 4; y < top + 9; y++) sink.put(x, y, z0, y == top + 8 ? Mat.END_ROD : Mat.GOLD_BLOCK, 0);
    }

    /**
     * The round terrace behind the palace: a quartz disc with gold rings and
     * rays, a ring of columns, and the throne on its stepped dais before a
     * gold sun, reached by a red carpet.
     */
    private static void terrace(Sink sink) {
        int y0 = HEIGHT, cz = TERRACE_Z;
        for (int dx = -32; dx <= 32; dx++) {
            for (int z = cz - 30 - 2; z <= cz + 30 + 2; z++) {
                double r = Math.hypot(dx, z - cz);
                if (r > 30.5) continue;
                boolean lip = r > 29.5;
                // a thin deck, solid to the ground at the rim
                for (int y = lip ? 0 : y0 - 3; y < y0; y++) {
                    sink.put(dx, y, z, Mat.SMOOTH_QUARTZ, 0);
                }
                // the floor: a gold centre and rings
                Mat floor = r < 2.6 ? Mat.GOLD_BLOCK : r < 3.6 ? Mat.RAW_GOLD_BLOCK
                    : (Math.abs(r - 7) < 0.5 || Math.abs(r - 26) < 0.5) ? Mat.GOLD_BLOCK
                    : Math.abs(r - 17) < 0.5 ? Mat.CHISELED_QUARTZ
                    : ((dx * 7 + z * 13) & 15) == 0 ? Mat.CALCITE : Mat.SMOOTH_QUARTZ;
                sink.put(dx, y0 - 1, z, floor, 0);
                if (lip) sink.put(dx, y0, z, Mat.QUARTZ_SLAB, 0); // the coping
            }
        }
        // twelve gold rays between the rings
        for (int d = 0; d < 12; d++) {
            ray(sink, 0, y0 - 1, cz, 2 * Math.PI * d / 12, 7.5, 25.5, Mat.GOLD_BLOCK);
        }
        // the ring of columns
        for (int d = 0; d < 12; d++) {
            // Offset half a step so the columns stand between the rays.
            double a = 2 * Math.PI * (d + 0.5) / 12;
            column(sink, (int) Math.round(Math.sin(a) * 27.5), y0, cz + (int) Math.round(Math.cos(a) * 27.5),
                    13, 1);
        }
        // tdz is 648, eight in from the rim.
        int tdz = cz + 30 - 8;
        // the stepped dais
        for (int y = 0; y < 5; y++) {
            for (int dx = -(7 - y); dx <= (7 - y); dx++) {
                // Each level is one narrower per side and starts one row further back: y 0 spans x
                // ±7, z 642..651; y 4 spans ±3, z 646..651.
                for (int z = tdz - 6 + y; z <= tdz + 3; z++) {
                    sink.put(dx, y0 + y, z, z == tdz - 6 + y ? Mat.QUARTZ_STAIRS :
                        y == 4 ? Mat.CHISELED_QUARTZ : Mat.THRONE_STEP, 2);
                }
            }
        }
        int cx = 0, cy = y0 + 5, cz0 = cz + 30 - 8;
        // the throne, its arms and its back
        sink.put(cx, cy, cz0, Mat.THRONE_GOLD, 0);
        for (int dx : new int[]{-1, 1}) sink.put(cx + dx, cy, cz0, Mat.GOLD_BLOCK, 0);
        for (int y = cy; y < cy + 4; y++) sink.put(cx, y, cz0 + 1, Mat.GOLD_BLOCK, 0);
        // the sun behind the throne
        int bz = cz0 + 3, sr = cy + 7;
        for (int dx = -8; dx <= 8; dx++) for (int dy = -8; dy <= 8; dy++) {
            // Keeps the ring above the dais top at y0 + 4.
            if (Math.abs(Math.hypot(dx, dy) - 7) < 0.55 && sr + dy > y0 + 4) sink.put(dx, sr + dy, bz, Mat.GOLD_BLOCK, 0);
        }
        for (int d = 0; d < 12; d++) {
            double a = 2 * Math.PI * d / 12;
            for (double rr = 8; rr < (d % 2 == 0 ? 11.5 : 9.5); rr += 0.5) {
                int dx = (int) Math.round(Math.sin(a) * rr), dy = sr + (int) Math.round(Math.cos(a) * rr);
                if (dy > y0 + 4) sink.put(dx, dy, bz, Mat.RAW_GOLD_BLOCK, 0);
            }
        }
        // a red carpet from the palace doors to the dais
        for (int z = 592; z < tdz - 6; z++) for (int dx = -1; dx <= 1; dx++) sink.put(dx, y0, z, Mat.CARPET_RED, 0);
    }

    private static boolean over(int a0, int a1, int b0, int b1) { return a0 <= b1 && b0 <= a1; }

    /** The centre z of the cross lane that follows an avenue line. */
    public static int laneAfter(int li) { return li + 8; }

    /**
     * Whether a district plot on side {@code sx}, spanning {@code socleX..frontX}
     * away from the axis and {@code zMin..zMax}, must stay unbuilt: outside the
     * district band, or on the main street, the square, the temple, the side
     * street, the avenue or a cross lane.
     */
    private static boolean reserved(int sx, int socleX, int frontX, int zMin, int zMax) {
        // Keeps plots within z 69..463 and |x| 111, short of the side walls' inner row at |x| 115.
        if (zMin < 69 || frontX > 111 || zMax > 463) return true;
        if (zMin < 190 && socleX <= 29) return true;                  // the main street
        // The square band is SQUARE_FROM..SQUARE_TO with three spare rows each side.
        if (over(zMin, zMax, 187, 265) && socleX <= 43) return true;  // the square
        if (sx < 0 && over(zMin, zMax, 224, 260) && socleX <= 78) return true; // the temple
        // SIDE_GATE_Z ± 6, one wider than the side street's paving.
        if (over(zMin, zMax, 199, 211)) return true;                  // the side street
        if (over(zMin, zMax, 263, 465) && socleX <= 35) return true;  // the avenue
        for (int line : AVENUE_LINES) {
            // Plots stay off laneAfter ± 3, one row wider each side than avenue() clears.
            if (over(zMin, zMax, laneAfter(line) - 3, laneAfter(line) + 3)) return true;
        }
        return false;
    }

    /** The residential districts off the main axis: blocks of four houses,
     *  now and then an olive yard instead. */
    private static void districts(Sink sink, Random rand) {
        int[] rows = {34, 56, 78, 100};
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int row : rows) {
                // Plots are 10 long, in pairs 11 apart, in blocks every 25, leaving a 4-row gap.
                // Across x they span row..row + 8 and row + 10..row + 18.
                for (int z = 70; z < 460; z += 25) {
                    for (int a = 0; a < 2; a++) {
                        for (int b = 0; b < 2; b++) {
                            int socle = row + a * 10;
                            int front = socle + 8;
                            int zMin = z + b * 11;
                            int zMax = zMin + 9;
                            // rand is drawn only for plots that pass, so a change to reserved()
                            // reshuffles every later plot.
                            if (reserved(sx, socle, front, zMin, zMax)) continue;
                            int x0 = sx * socle, x1 = sx * front;
                            if (rand.nextInt(8) == 0) {
                                for (int x = Math.min(x0, x1) + 1; x < Math.max(x0, x1); x++) {
                                    for (int zz = zMin + 1; zz < zMax; zz++) {
                                        sink.put(x, -1, zz, Mat.GRASS, 0);
                                    }
                                }
                                olive(sink, (x0 + x1) / 2, 0, (zMin + zMax) / 2, rand);
                            } else {
                                // The inner plot's door faces the axis and the outer plot's faces
                                // away. Their backs stand one block apart.
                                house(sink, Math.min(x0, x1), Math.max(x0, x1), zMin, zMax, 2 + rand.nextInt(2),
                                        a == 0 ? sx : -sx, rand);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The square: patterned paving, the moon dial, arcades, the temple, a
     *  market, planters, a lantern ring and two statues. */
    private static void square(Sink sink, Random rand) {
        int cz = SQUARE_Z;
        for (int z = SQUARE_FROM; z <= SQUARE_TO; z++) {
            for (int x = -SQUARE_HALF; x <= SQUARE_HALF; x++) {
                // Clears 0..22 over the whole square, after districts and streets.
                for (int y = 0; y <= 22; y++) sink.put(x, y, z, Mat.AIR, 0);
                sink.put(x, -1, z, squareStone(x, z - cz), 0);
            }
        }
        moonDial(sink, cz);
        arcade(sink);
        temple(sink);
        market(sink, rand);
        for (int[] p : new int[][]{{-31, 198}, {31, 198}, {-30, 254}}) {
            planter(sink, p[0], 0, p[1], rand);
        }
        // a ring of lantern posts
        for (int k = 0; k < 12; k++) {
            double a = 2 * Math.PI * (k + 0.5) / 12;
            int x = (int) Math.round(Math.sin(a) * 32.0);
            int z = cz + (int) Math.round(Math.cos(a) * 32.0);
            sink.put(x, 0, z, Mat.SPRUCE_FENCE, 0);
            sink.put(x, 1, z, Mat.SPRUCE_FENCE, 0);
            sink.put(x, 2, z, Mat.SPRUCE_FENCE, 0);
            sink.put(x, 3, z, Mat.LANTERN, 0);
        }
        for (int sx = -1; sx <= 1; sx += 2) {
            statue(sink, sx * 15, 0, 256, sx);
        }
    }

    /** The paving of the square at offset ({@code x}, {@code dz}) from its centre:
     *  rings, twelve spokes and a lit ring inside radius 31, sandstone outside. */
    private static Mat squareStone(int x, int dz) {
        double r = Math.hypot(x, dz);
        if (r > 31.0) {
            return Math.floorMod(x, 6) != 0 && Math.floorMod(dz, 6) != 0 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE;
        }
        // Rings are tested before spokes, so they cross over them.
        if (Math.abs(r - 30.0) < 0.7 || Math.abs(r - 17.0) < 0.55) return Mat.CALCITE;
        if (Math.abs(r - 23.0) < 1.05) {
            return Math.abs(r - 23.0) < 0.35 ? Mat.SEA_LANTERN : Mat.LAPIS;
        }
        // twelve spokes
        double hour = Math.atan2(x, dz) / (2 * Math.PI) * 12.0;
        double off = Math.abs(hour - Math.rint(hour));
        if (r > 9.5 && r < 29.5 && off * r * Math.PI * 2.0 / 12.0 < 0.55) {
            return Math.abs(r - 27.0) < 0.6 ? Mat.SEA_LANTERN : Mat.SMOOTH_QUARTZ;
        }
        // & 15 works for negative values too: one cell in 16.
        return ((x * 3 + dz * 7) & 15) == 0 ? Mat.CALCITE : Mat.POLISHED_DIORITE;
    }

    /** The round dais in the middle of the square with an upright crescent on it. */
    private static void moonDial(Sink sink, int cz) {
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > 8.6) continue;
                int z = cz + dz;
                if (r > 7.4) {
                    sink.put(dx, 0, z, Mat.QUARTZ_SLAB, 0);
                } else {
                    sink.put(dx, 0, z, Mat.CALCITE, 0);
                    if (r > 6.1) {
                        sink.put(dx, 1, z, Mat.QUARTZ_SLAB, 0);
                    } else {
                        sink.put(dx, 1, z,
                                Math.abs(r - 4.5) < 0.5 ? Mat.LAPIS
                                : r < 1.5 ? Mat.SEA_LANTERN : Mat.SMOOTH_QUARTZ, 0);
                    }
                }
            }
        }
        // the crescent: a disc with an offset disc cut away, lit along the cut
        int base = 2;
        int rad = 7;
        for (int x = -rad - 1; x <= rad + 1; x++) {
            for (int h = 0; h <= 2 * rad; h++) {
                double r = Math.hypot(x, h - rad);
                // The crescent lies in the x–y plane, three thick in z, on the dais from base 2.
                // The cut circle has radius 5.9, centred 3.6 across and 1.6 above the disc centre.
                // Cells with cut in (5.9, 6.8] are lit, so the inner edge glows.
                double cut = Math.hypot(x - 3.6, h - rad - 1.6);
                if (r > rad + 0.35 || cut <= 5.9) continue;
                Mat m = cut <= 6.8 ? Mat.SEA_LANTERN : r > rad - 0.6 ? Mat.CALCITE : Mat.IRON_BLOCK;
                for (int z = cz - 1; z <= cz + 1; z++) {
                    sink.put(x, base + h, z, m, 0);
                }
            }
        }
    }

    /** The openings left in the square's arcades for the streets and the temple. */
    private static boolean squareOpen(int x, int z) {
        int ax = Math.abs(x);
        // Openings: south |x| ≤ 8 (STREET_HALF + 1), north ≤ 10 (AVENUE_HALF + 1), sides at
        // SIDE_GATE_Z ± 6, and west at z 233..251 around the temple steps.
        if (z <= 193 && ax <= 8) return true;
        if (z >= 259 && ax <= 10) return true;
        if (ax >= 37 && Math.abs(z - SIDE_GATE_Z) <= 6) return true;
        return x < 0 && ax >= 37 && Math.abs(z - TEMPLE_Z) <= 9;
    }

    /** The arcades round the square: an outer wall with doors and windows, a
     *  flat roof, columns along the inner edge, and hangings on the sides. */
    private static void arcade(Sink sink) {
        int height = 9;
        for (int z = SQUARE_FROM; z <= SQUARE_TO; z++) {
            for (int x = -SQUARE_HALF; x <= SQUARE_HALF; x++) {
                int ax = Math.abs(x);
                boolean south = z <= 193;
                boolean north = z >= 259;
                boolean side = ax >= 37;
                // The arcade bands are z 190..193, z 259..262 and |x| 37..40.
                if ((!south && !north && !side) || squareOpen(x, z)) continue;
                boolean outer = z == SQUARE_FROM || z == SQUARE_TO || ax == SQUARE_HALF;
                boolean inner = !outer && (south && z == 193 && ax < 37 || north && z == 259 && ax < 37
                        || side && ax == 37 && !south && !north);
                sink.put(x, -1, z, Mat.QUARTZ_BRICKS, 0);
                if (outer) {
                    for (int y = 0; y < height; y++) {
                        // along runs with each wall: z on the side walls, x on the end walls.
                        // Doors fall at along ≡ 3 and windows at ≡ 0 mod 6.
                        int along = !south && !north ? z : x;
                        sink.put(x, y, z,
                                y == 0 ? Mat.CUT_SANDSTONE
                                : Math.floorMod(along, 6) == 3 && y <= 2 ? Mat.BIRCH_PLANKS
                                : Math.floorMod(along, 6) == 0 && y >= 4 && y <= 6 ? Mat.GLASS_PANE
                                : y == height - 1 ? Mat.CUT_SANDSTONE : Mat.CALCITE, 0);
                    }
                }
                sink.put(x, height, z, Mat.SMOOTH_QUARTZ, 0);
                if (inner) {
                    sink.put(x, height + 1, z, Mat.QUARTZ_SLAB, 0);
                    if (Math.floorMod(!south && !north ? z : x, 6) == 0) {
                        column(sink, x, 0, z, height, 0);
                    }
                }
            }
        }
        // alternating blue and red hangings under the side arcades
        for (int z = 199; z <= 253; z += 6) {
            // z 199, 205, ..., 253 are all 1 mod 6, so hangings never land on the inner columns at
            // multiples of 6.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                int x = sgn * 37;
                if (squareOpen(x, z)) continue;
                boolean blue = Math.floorMod(z / 6, 2) == 0;
                for (int y = height - 1; y >= height - 4; y--) {
                    sink.put(x, y, z,
                            y == height - 4 ? (blue ? Mat.IRON_BLOCK : Mat.GOLD_BLOCK)
                            : blue ? Mat.LIGHT_BLUE_WOOL : Mat.RED_WOOL, 0);
                }
            }
        }
    }

    /**
     * The temple on the west side of the square: a podium with front steps,
     * a portico of columns, a walled hall with windows, a pediment bearing a
     * crescent, a ribbed dome with a crescent finial, and blue hangings.
     */
    private static void temple(Sink sink) {
        int cz = TEMPLE_Z;
        int front = -41;
        int back = -76;
        // the podium
        for (int x = back; x <= front; x++) {
            for (int z = cz - 16; z <= cz + 16; z++) {
                for (int y = 0; y < 3; y++) {
                    sink.put(x, y, z, y == 2 ? Mat.SMOOTH_QUARTZ : Mat.CALCITE, 0);
                }
            }
        }
        // the front steps
        for (int z = cz - 8; z <= cz + 8; z++) {
            for (int s = 0; s < 3; s++) {
                // Step s stands at x -38 - s and height s. The top step (x -40, y 2) is beside the
                // podium, whose top row is 2.
                int x = front + 1 + (2 - s);
                for (int y = 0; y < s; y++) {
                    sink.put(x, y, z, Mat.CALCITE, 0);
                }
                sink.put(x, s, z, Mat.QUARTZ_STAIRS, 3);
            }
        }
        // the portico
        int[] offsets = {-13, -8, -3, 3, 8, 13};
        for (int off : offsets) {
            // Columns stand at x -44 on the podium from 3, 15 high, so capitals are at 17, the
            // roof row.
            column(sink, front - 3, 3, cz + off, 15, 1);
        }
        // the hall
        int x0 = back + 2;
        int x1 = front - 7;
        int roof = 17;
        for (int x = x0; x <= x1; x++) {
            for (int z = cz - 14; z <= cz + 14; z++) {
                for (int y = 3; y <= roof; y++) {
                    boolean wall = x == x0 || x == x1 || Math.abs(z - cz) == 14;
                    // The doorway in the east wall (x -48) is five wide up to 10. Its frame stands
                    // at ±3, with the lintel at 11.
                    boolean door = x == x1 && Math.abs(z - cz) <= 2 && y <= 10;
                    if ((wall || y == roof) && !door) {
                        // Windows fill rows 6..13. On the door wall they sit at |dz| ≥ 6 with dz ≡
                        // 2 mod 4; on the other walls every four blocks from x0, not beside the
                        // corners.
                        boolean window = wall && y >= 6 && y <= 13 && (x == x1
                                ? Math.abs(z - cz) >= 6 && Math.floorMod(z - cz, 4) == 2
                                : Math.floorMod(x - x0, 4) == 2 && x > x0 + 1 && x < x1 - 1);
                        sink.put(x, y, z,
                                window ? Mat.GLASS_PANE
                                : y == 3 ? Mat.IRON_BLOCK : y != 9 && y != roof - 1 ? Mat.CALCITE : Mat.LAPIS, 0);
                    }
                }
            }
        }
        // the door frame
        for (int y = 3; y <= 11; y++) {
            for (int off : new int[]{-3, 3}) {
                sink.put(x1, y, cz + off, Mat.LAPIS, 0);
            }
        }
        for (int dz = -3; dz <= 3; dz++) {
            sink.put(x1, 11, cz + dz, Mat.LAPIS, 0);
        }
        // the roof
        for (int x = x0 - 1; x <= front - 1; x++) {
            for (int z = cz - 15; z <= cz + 15; z++) {
                sink.put(x, roof + 1, z, x == front - 1 && Math.floorMod(z, 3) == 0 ? Mat.LAPIS : Mat.SMOOTH_QUARTZ, 0);
                sink.put(x, roof + 2, z, Mat.QUARTZ_SLAB, 0);
            }
        }
        // the pediment
        for (int t = 0; t < 7; t++) {
            for (int x = front - 5; x <= front - 1; x++) {
                for (int dz = -(15 - 2 * t); dz <= 15 - 2 * t; dz++) {
                    // Each layer narrows by two per side, and its outer two columns are stairs.
                    boolean edge = Math.abs(dz) >= 14 - 2 * t;
                    sink.put(x, roof + 3 + t, cz + dz,
                            edge ? Mat.QUARTZ_STAIRS : Mat.SMOOTH_QUARTZ,
                            edge ? (dz < 0 ? 2 : 0) : 0);
                }
            }
        }
        // a crescent on the pediment's face
        for (int dz = -5; dz <= 5; dz++) {
            for (int dy = -5; dy <= 5; dy++) {
                double r = Math.hypot(dz, dy);
                double cut = Math.hypot(dz - 2.0, dy - 1.2);
                if (r <= 4.4 && cut > 3.5) {
                    // Set on x -41, one in front of the pediment face at -42, centred at height
                    // 23.
                    sink.put(front, roof + 6 + dy, cz + dz, cut <= 4.3 ? Mat.SEA_LANTERN : Mat.IRON_BLOCK, 0);
                }
            }
        }
        // the dome, with lapis ribs
        int cx = (x0 + x1) / 2;
        // The dome shell (7.9..9) sits on the roof slab at 19, centred at x -61. Ribs run on the
        // axes and diagonals.
        int baseY = roof + 2;
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                for (int dy = 0; dy <= 9; dy++) {
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy);
                    if (d > 9.0 || d < 7.9) continue;
                    boolean rib = Math.abs(dx) == 0 || Math.abs(dz) == 0 || Math.abs(dx) == Math.abs(dz);
                    sink.put(cx + dx, baseY + dy, cz + dz, rib ? Mat.LAPIS : Mat.SMOOTH_QUARTZ, 0);
                }
            }
        }
        // the finial and its crescent
        for (int y = baseY + 9; y <= baseY + 11; y++) {
            // The finial rises from the dome crown at baseY + 9; its crescent starts at + 12.
            sink.put(cx, y, cz, Mat.IRON_BLOCK, 0);
        }
        for (int dz = -3; dz <= 3; dz++) {
            for (int dy = 0; dy <= 6; dy++) {
                double r = Math.hypot(dz, dy - 3);
                double cut = Math.hypot(dz - 1.4, dy - 3.3);
                if (r <= 3.2 && cut > 2.6) {
                    sink.put(cx, baseY + 12 + dy, cz + dz, Mat.IRON_BLOCK, 0);
                }
            }
        }
        // blue hangings between the columns
        for (int off : new int[]{-11, -6, 6, 11}) {
            // Hangings at x -44, two wide, fill the gaps between the columns.
            for (int y = 14; y >= 7; y--) {
                for (int k = -1; k <= 0; k++) {
                    sink.put(front - 3, y, cz + off + k, y == 7 ? Mat.IRON_BLOCK : Mat.LIGHT_BLUE_WOOL, 0);
                }
            }
        }
    }

    /** Four market stalls with striped awnings, stock and flowers. */
    private static void market(Sink sink, Random rand) {
        for (int x = 26; x <= 32; x += 6) {
            for (int z = 247; z <= 254; z += 7) {
                boolean warm = rand.nextBoolean();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
                            for (int y = 0; y <= 2; y++) {
                                sink.put(x + dx, y, z + dz, Mat.SPRUCE_FENCE, 0);
                            }
                        }
                        // dx -1 and 1 are coloured and dx 0 is white: three stripes.
                        sink.put(x + dx, 3, z + dz,
                                (dx + 1) % 2 == 0 ? (warm ? Mat.RED_WOOL : Mat.YELLOW_WOOL) : Mat.WHITE_WOOL, 0);
                    }
                }
                sink.put(x - 1, 0, z, Mat.SPRUCE_PLANKS, 0);
                sink.put(x, 0, z - 1, Mat.BARREL, 0);
                if (rand.nextBoolean()) {
                    sink.put(x + 2, 0, z + 2, Mat.HAY, 0);
                }
                if (rand.nextBoolean()) {
                    sink.put(x - 1, 1, z, Mat.POTTED_FLOWER, rand.nextInt(4));
                }
            }
        }
    }

    /** The side streets from the square to the side gates, with lanterns and bunting. */
    private static void sideStreets(Sink sink) {
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // d 41 starts one past the arcade's outer wall at |x| 40. d 119 runs into the side
            // wall's depth at 115..120.
            for (int d = 41; d <= 119; d++) {
                int x = sgn * d;
                for (int z = SIDE_GATE_Z - SIDE_STREET_HALF; z <= SIDE_GATE_Z + SIDE_STREET_HALF; z++) {
                    int off = Math.abs(z - SIDE_GATE_Z);
                    sink.put(x, -1, z,
                            off == SIDE_STREET_HALF ? Mat.CHISELED_SANDSTONE
                            : Math.floorMod(d, 4) != 0 && off != 0 ? Mat.SMOOTH_SANDSTONE : Mat.CUT_SANDSTONE, 0);
                }
                // Lanterns stand at d 42, 54, ..., 102 on z ±4, inside the chiselled edge at ±5.
                if (d < 112 && Math.floorMod(d, 12) == 6) {
                    for (int off : new int[]{-4, 4}) {
                        sink.put(x, 0, SIDE_GATE_Z + off, Mat.OAK_FENCE, 0);
                        sink.put(x, 1, SIDE_GATE_Z + off, Mat.OAK_FENCE, 0);
                        sink.put(x, 2, SIDE_GATE_Z + off, Mat.LANTERN, 0);
                    }
                }
                if (d < 112 && Math.floorMod(d, 18) == 0) {
                    for (int z = SIDE_GATE_Z - SIDE_STREET_HALF; z <= SIDE_GATE_Z + SIDE_STREET_HALF; z++) {
                        sink.put(x, 9, z, Mat.CHAIN_Z, 0);
                        if ((z & 1) != 0) {
                            // Odd z only: z ≡ 1 mod 4 is yellow, ≡ 3 white.
                            sink.put(x, 8, z, Math.floorMod(z, 4) == 1 ? Mat.YELLOW_WOOL : Mat.WHITE_WOOL, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * The avenue from the square to the inner wall: a paved way with a gilt
     * centre line, colonnaded walks on both sides broken by the cross lanes,
     * mansions behind them, sun posts, and an arch over each avenue line.
     */
    private static void avenue(Sink sink, Random rand) {
        for (int z = AVENUE_FROM; z <= AVENUE_TO; z++) {
            for (int x = -AVENUE_HALF; x <= AVENUE_HALF; x++) {
                int ax = Math.abs(x);
                sink.put(x, -1, z,
                        ax <= 1 ? (Math.floorMod(z, 8) == 0 ? Mat.GOLD_BLOCK : Mat.SMOOTH_QUARTZ)
                        : ax == AVENUE_HALF ? Mat.CHISELED_SANDSTONE
                        : Math.floorMod(z, 6) == 0 ? Mat.CUT_SANDSTONE : Mat.SMOOTH_SANDSTONE, 0);
                for (int y = 0; y <= 22; y++) {
                    sink.put(x, y, z, Mat.AIR, 0);
                }
            }
        }
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            for (int z = AVENUE_FROM; z <= AVENUE_TO; z++) {
                // A lane is the five rows laneAfter ± 2: 308..312, 348..352, 388..392, 428..432.
                boolean lane = false;
                for (int line : AVENUE_LINES) {
                    lane |= Math.abs(z - laneAfter(line)) <= 2;
                }
                // the covered walk
                for (int d = 10; d <= 13; d++) {
                    int x = sgn * d;
                    sink.put(x, -1, z, lane ? Mat.CUT_SANDSTONE : Mat.QUARTZ_BRICKS, 0);
                    for (int y = 0; y <= 22; y++) {
                        sink.put(x, y, z, Mat.AIR, 0);
                    }
                    if (!lane) {
                        sink.put(x, 9, z, Mat.SMOOTH_QUARTZ, 0);
                    }
                }
                // Lanes are cleared out to |x| 36. districts() keeps plots with socle ≤ 35 off the
                // avenue.
                if (lane) { // the cross lane, cleared out to the districts
                    for (int d = 14; d <= 36; d++) {
                        sink.put(sgn * d, -1, z, Mat.CUT_SANDSTONE, 0);
                        for (int y = 0; y <= 22; y++) {
                            sink.put(sgn * d, y, z, Mat.AIR, 0);
                        }
                    }
                } else {
                    sink.put(sgn * 10, 10, z, Mat.QUARTZ_SLAB, 0);
                    // Columns go where (z - 263) % 6 == 3: 266, 272, ...
                    if (Math.floorMod(z - AVENUE_FROM, 6) == 3) {
                        column(sink, sgn * 10, 0, z, 9, 0);
                    }
                }
            }
            // mansions between the cross lanes
            int z = 264;
            while (z < 461) {
                int width = 12 + rand.nextInt(6);
                int limit = 463;
                for (int line : AVENUE_LINES) {
                    // limit is the reserved start (laneAfter - 3) of the first lane past z, or
                    // 463. A mansion cut short ends at limit - 1.
                    if (laneAfter(line) - 3 > z) {
                        limit = Math.min(limit, laneAfter(line) - 3);
                    }
                }
                if (z + width > limit) {
                    width = limit - z;
                }
                // limit + 7 is laneAfter + 4, the first row past the lane's reserved ±3. The width
                // draw is used even when skipped.
                if (width < 7) {
                    z = limit + 7;
                    continue;
                }
                mansion(sink, sgn, z, z + width - 1, rand);
                z = z + width + 1 >= limit ? limit + 7 : z + width + 1;
            }
            // sun posts, away from the arches and lanes
            for (int pz = 275; pz < 459; pz += 24) {
                boolean near = false;
                for (int line : AVENUE_LINES) {
                    // A post is skipped within 5 of an arch line or 4 of a lane centre. That
                    // leaves posts at 275, 323, 371, 395 and 443.
                    near |= !(Math.abs(pz - line) >= 6 && Math.abs(pz - laneAfter(line)) >= 5);
                }
                if (!near) {
                    int x = sgn * 8;
                    for (int y = 0; y < 7; y++) {
                        sink.put(x, y, pz, y == 5 ? Mat.GOLD_BLOCK : Mat.QUARTZ_PILLAR, 0);
                    }
                    sink.put(x, 7, pz, Mat.GOLD_BLOCK, 0);
                    disc(sink, x, 9, pz, 1.5, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
                    sink.put(x - sgn, 4, pz, Mat.BANNER_SUN, sgn < 0 ? 1 : 3);
                }
            }
        }
        for (int i = 0; i < AVENUE_LINES.length; i++) {
            // Arches go last, so their piers (|x| 10..15, line ± 2) replace the walk, columns and
            // mansion fronts there. The barricade gaps alternate between 5 and -5.
            arch(sink, AVENUE_LINES[i], i % 2 == 0 ? 5 : -5);
        }
    }

    /** A mansion on side {@code sx} of the avenue over {@code z0..z1}: four or
     *  five storeys, a roof garden with an olive or a gilt pavilion, a door
     *  on the avenue and sometimes a banner. */
    private static void mansion(Sink sink, int sx, int z0, int z1, Random rand) {
        int street = sx * 14;
        int back = sx * 34;
        int x0 = Math.min(street, back);
        int x1 = Math.max(street, back);
        // Storeys are five rows each: 20 or 25 high.
        int top = (4 + rand.nextInt(2)) * 5;
        boolean marble = rand.nextBoolean();
        Mat wall = marble ? Mat.SMOOTH_QUARTZ : Mat.SMOOTH_SANDSTONE;
        Mat trim = marble ? Mat.QUARTZ_PILLAR : Mat.CUT_SANDSTONE;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 0; y <= top; y++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    if (edge || y == top) {
                        boolean front = x == street;
                        boolean endWall = z == z0 || z == z1;
                        // along is |x| on the end walls and z - z0 on the long walls, for the
                        // window and pilaster rhythm.
                        int along = endWall ? Math.abs(x) : z - z0;
                        boolean corner = (x == x0 || x == x1) && endWall;
                        sink.put(x, y, z,
                                y == 0 ? Mat.CHISELED_SANDSTONE
                                : y == top ? Mat.QUARTZ_BRICKS
                                : corner ? trim
                                : front && y % 5 == 0 ? Mat.GOLD_BLOCK
                                : y % 5 == 0 ? trim
                                : front && Math.floorMod(along, 4) == 0 ? trim
                                : (y % 5 == 2 || y % 5 == 3) && Math.floorMod(along, 4) == 2 ? Mat.GLASS_PANE : wall, 0);
                    }
                }
            }
        }
        // the roof: a slab parapet and a lawn
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // As in house(), a negative odd sum gives -1 and fails the test.
                if (edge && (x + z) % 2 == 0) {
                    sink.put(x, top + 1, z, Mat.QUARTZ_SLAB, 0);
                } else if (x > x0 + 2 && x < x1 - 2 && z > z0 + 2 && z < z1 - 2) {
                    sink.put(x, top, z, Mat.GRASS, 0);
                }
            }
        }
        int cx = (x0 + x1) / 2;
        int cz = (z0 + z1) / 2;
        if (rand.nextBoolean()) {
            olive(sink, cx, top + 1, cz, rand);
        } else {
            // a small gilt pavilion on four pillars
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
                        for (int y = top + 1; y <= top + 3; y++) {
                            sink.put(cx + dx, y, cz + dz, Mat.QUARTZ_PILLAR, 0);
                        }
                    }
                    sink.put(cx + dx, top + 4, cz + dz, Mat.GOLD_BLOCK, 0);
                }
            }
            sink.put(cx, top + 5, cz, Mat.GOLD_BLOCK, 0);
        }
        int mid = (z0 + z1) / 2;
        for (int y = 1; y <= 3; y++) {
            sink.put(street, y, mid, y == 3 ? Mat.GOLD_BLOCK : Mat.DARK_OAK_PLANKS, 0);
        }
        if (rand.nextInt(3) == 0) {
            // The banner hangs one block outside the front.
            sink.put(street - sx, top - 2, mid, Mat.BANNER_SUN, sx < 0 ? 1 : 3);
        }
    }

    /** A quartz arch across the avenue at {@code z}, with sun discs on both
     *  faces and a barricade under it leaving a gap at {@code gap}. */
    private static void arch(Sink sink, int z, int gap) {
        int spring = 13;
        int top = 21;
        int open = 10;
        int half = 15;
        for (int dz = -2; dz <= 2; dz++) {
            for (int x = -half; x <= half; x++) {
                for (int y = 0; y <= top; y++) {
                    int ax = Math.abs(x);
                    boolean pier = ax >= open;
                    // Solid in the piers (|x| ≥ 10) and above the spring. The opening below is |x|
                    // ≤ 9.
                    if (pier || y >= spring) {
                        boolean face = Math.abs(dz) == 2;
                        sink.put(x, y, z + dz,
                                y == top ? Mat.QUARTZ_BRICKS
                                : y == spring + 3 ? Mat.GOLD_BLOCK
                                : y < 2 ? Mat.CHISELED_QUARTZ
                                : pier && face && ax == open + 2 ? Mat.QUARTZ_PILLAR : Mat.SMOOTH_QUARTZ, 0);
                    }
                }
            }
        }
        // the corbels under the opening
        for (int dz = -2; dz <= 2; dz++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // Upper-half stairs inside the opening: at ±9 on rows 11 and 12, at ±8 on row 12.
                sink.put(sgn * (open - 1), spring - 1, z + dz, Mat.QUARTZ_STAIRS, (sgn < 0 ? 3 : 1) | 4);
                sink.put(sgn * (open - 1), spring - 2, z + dz, Mat.QUARTZ_STAIRS, (sgn < 0 ? 3 : 1) | 4);
                sink.put(sgn * (open - 2), spring - 1, z + dz, Mat.QUARTZ_STAIRS, (sgn < 0 ? 3 : 1) | 4);
            }
        }
        for (int face : new int[]{z - 3, z + 3}) {
            disc(sink, 0, spring + 5, face, 2.6, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
            for (int k = 0; k < 12; k++) {
                double a = 2 * Math.PI * k / 12;
                int dx = (int) Math.round(Math.sin(a) * 4.4);
                int dy = spring + 5 + (int) Math.round(Math.cos(a) * 4.4);
                // Rays are kept between the gold band (spring + 3) and the top row.
                if (dy > spring + 3 && dy < top) {
                    sink.put(dx, dy, face, Mat.GOLD_BLOCK, 0);
                }
            }
            // merlons along the top edge on this side
            int edgeZ = face < z ? z - 2 : z + 2;
            for (int x = -half; x <= half; x++) {
                if (Math.floorMod(x, 2) == 0) {
                    sink.put(x, top + 1, edgeZ, Mat.QUARTZ_BRICKS, 0);
                }
            }
        }
        // the barricade under the arch
        for (int x = -8; x <= 8; x++) {
            // The barricade spans |x| ≤ 8 and leaves five cells open around gap.
            if (Math.abs(x - gap) > 2) {
                sink.put(x, 0, z, Math.floorMod(x, 3) == 0 ? Mat.BARREL : Mat.LOG_X, 0);
                if ((x & 1) == 0) {
                    sink.put(x, 1, z, Mat.SPRUCE_FENCE, 0);
                }
                if (Math.floorMod(x, 4) == 1) {
                    sink.put(x, 0, z - 1, Mat.HAY, 0);
                }
            }
        }
    }

    /** The inner wall across the city with its gate, a sun over the gate,
     *  two flanking towers and banners. */
    private static void innerWall(Sink sink) {
        int height = INNER_WALL_HEIGHT;
        int z0 = INNER_WALL_Z;
        int z1 = INNER_WALL_Z + INNER_WALL_DEPTH - 1;
        // Stops at ±114, short of the side walls' inner row at ±115.
        for (int x = -114; x <= 114; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 0; y < height; y++) {
                    // The gate passage (|x| ≤ 6, below 14) runs through the whole depth. The
                    // corbels below narrow its top.
                    if (Math.abs(x) > INNER_GATE_HALF || y >= INNER_GATE_HEIGHT) {
                        boolean face = z == z0;
                        sink.put(x, y, z,
                                y < 2 ? Mat.CHISELED_QUARTZ
                                : y == height - 1 ? Mat.QUARTZ_BRICKS
                                : face && y == height - 4 ? Mat.GOLD_BLOCK
                                : face && Math.floorMod(x, 8) == 4 ? Mat.QUARTZ_PILLAR : Mat.SMOOTH_QUARTZ, 0);
                    }
                }
            }
            if (Math.floorMod(x, 3) != 1) {
                sink.put(x, height, z0, Mat.QUARTZ_BRICKS, 0);
            }
        }
        // the corbelled gate arch
        for (int z = z0; z <= z1; z++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                for (int y = 11; y < 14; y++) {
                    // These lie inside the passage, narrowing it to |x| ≤ 4 at row 13.
                    sink.put(sgn * 6, y, z, Mat.QUARTZ_STAIRS, (sgn < 0 ? 3 : 1) | 4);
                }
                sink.put(sgn * 5, 13, z, Mat.QUARTZ_STAIRS, (sgn < 0 ? 3 : 1) | 4);
            }
        }
        // the gilt gate frame
        for (int x = -7; x <= 7; x++) {
            // The frame stands one block in front of the wall, at x ±7, with the lintel at 14.
            sink.put(x, 14, z0 - 1, Mat.GOLD_BLOCK, 0);
        }
        for (int y = 0; y < 14; y++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                sink.put(sgn * 7, y, z0 - 1, Mat.GOLD_BLOCK, 0);
            }
        }
        sunOnWall(sink, 0, 18, z0 - 1);
        // the two towers beside the gate
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            int tx = sgn * 12;
            for (int dx = -4; dx <= 4; dx++) {
                for (int z = z0 - 3; z <= z1 + 2; z++) {
                    for (int y = 0; y < height + 9; y++) {
                        // Tower shells span x ±8..±16 and z 463..472, standing 3 out in front and
                        // 2 behind. The closed top is at height + 8, with the gold band just below
                        // it.
                        if (Math.abs(dx) == 4 || z == z0 - 3 || z == z1 + 2 || y == height + 8) {
                            sink.put(tx + dx, y, z,
                                    y < 2 ? Mat.CHISELED_QUARTZ
                                    : y == height + 7 ? Mat.GOLD_BLOCK
                                    : z == z0 - 3 && dx == 0 && y % 6 == 3 ? Mat.SLIT
                                    : Math.abs(dx) == 4 && (z == z0 - 3 || z == z1 + 2) ? Mat.QUARTZ_PILLAR
                                    : Mat.SMOOTH_QUARTZ, 0);
                        }
                    }
                }
            }
            // The pyramid fills 29..33, gold at t 3, with the rod at 34.
            for (int t = 0; t <= 4; t++) {
                for (int dx = -4 + t; dx <= 4 - t; dx++) {
                    for (int z = z0 - 3 + t; z <= z1 + 2 - t; z++) {
                        sink.put(tx + dx, height + 9 + t, z, t == 3 ? Mat.GOLD_BLOCK : Mat.RAW_GOLD_BLOCK, 0);
                    }
                }
            }
            sink.put(tx, height + 14, (z0 + z1) / 2, Mat.END_ROD, 0);
        }
        // Banners hang at x ±24, 40, ..., 104, outside the towers.
        for (int x = 24; x < 110; x += 16) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                drape(sink, sgn * x, height - 2, 8, z0 - 1);
            }
        }
    }

    /** A sun disc on a wall face with rays, leaving out the downward ones. */
    private static void sunOnWall(Sink sink, int x, int y, int z) {
        disc(sink, x, y, z, 2.8, Mat.GOLD_BLOCK, Mat.RAW_GOLD_BLOCK);
        for (int k = 0; k < 12; k++) {
            double a = 2 * Math.PI * k / 12;
            // Drops the three rays pointing down (k 5, 6, 7). k 4 and 8 (cos -0.5) stay.
            if (Math.cos(a) < -0.6) continue;
            for (double rr = 4.2; rr < (k % 2 == 0 ? 6.4 : 5.2); rr += 0.5) {
                sink.put(x + (int) Math.round(Math.sin(a) * rr), y + (int) Math.round(Math.cos(a) * rr), z,
                        Mat.GOLD_BLOCK, 0);
            }
        }
    }

    /** The gardens inside the inner wall around the stair, plaza and terrace:
     *  lawns on a grid of brick paths, with cypresses and olives. */
    private static void gardens(Sink sink, Random rand) {
        // Runs from just behind the inner wall (back row 470) to short of the north wall's back at
        // 665.
        for (int z = 471; z < 664; z++) {
            for (int dx = -114; dx <= 114; dx++) {
                int ax = Math.abs(dx);
                // These skips match what other steps pave: the forecourt, the stair with its side
                // walls at ±10, the plinth and palace towers (±36 ± 4) up to 596, and the terrace
                // with a margin.
                if (z < STAIR_FROM && ax <= 31) continue;                 // the forecourt
                if (z < STAIR_TO && ax <= 11) continue;                   // the stair
                if (z >= STAIR_TO && z < 597 && ax <= 41) continue;       // the plaza and palace
                if (Math.hypot(dx, z - TERRACE_Z) <= 32.0) continue;      // the terrace
                // paths on their own grid
                boolean walk = Math.floorMod(ax - 2, 20) == 0 || Math.floorMod(z - INNER_WALL_Z, 24) == 12;
                sink.put(dx, -1, z, walk ? Mat.QUARTZ_BRICKS : Mat.GRASS, 0);
                if (walk) continue;
                int fx = Math.floorMod(ax - 2, 20), fz = Math.floorMod(z - INNER_WALL_Z, 24);
                // Cypresses line both sides of each path (fx 1 and 19) every third row. Olives
                // stand at fx 4, 10, 16 and fz 3, 9, 15, 21.
                if ((fx == 1 || fx == 19) && fz % 3 == 0) { cypress(sink, dx, 0, z, 6 + rand.nextInt(3)); continue; }
                if (fx % 6 == 4 && fz % 6 == 3) { olive(sink, dx, 0, z, rand); continue; }
                if (rand.nextInt(14) == 0) sink.put(dx, 0, z, Mat.SHORT_GRASS, 0);
            }
        }
    }

    /** The forecourt between the inner wall and the stair: paving, two
     *  fountains, rows of cypresses and two statues. */
    private static void forecourt(Sink sink, Random rand) {
        final int z0 = 471, z1 = 499;
        for (int z = z0; z <= z1; z++) {
            for (int dx = -31; dx <= 31; dx++) {
                // dx + z & 3 parses as (dx + z) & 3, so every fourth diagonal is chiselled.
                sink.put(dx, -1, z, Math.abs(dx) <= 1 ? (Math.floorMod(z, 6) == 0 ? Mat.GOLD_BLOCK : Mat.SMOOTH_QUARTZ) : ((dx + z & 3) == 0 ? Mat.CHISELED_QUARTZ : Mat.QUARTZ_BRICKS), 0);
                for (int y = 0; y <= 12; y++) sink.put(dx, y, z, Mat.AIR, 0);
            }
        }
        for (int sx : new int[]{-1, 1}) {
            // The fountains sit at x ±18, z 485, mid-forecourt.
            fountain(sink, sx * 18, (z0 + z1) / 2);
            for (int z = z0 + 2; z <= z1 - 2; z += 4) cypress(sink, sx * 29, 0, z, 7 + rand.nextInt(3));
            statue(sink, sx * 15, 0, 495, sx);
        }
    }

    /** A round fountain: a quartz basin of water with a gilt centre post. */
    private static void fountain(Sink sink, int cx, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            double d = Math.hypot(dx, dz);
            // Rim 4 < d ≤ 5 is bricks with slabs on top. Inside is a lapis floor at -1 under water
            // at 0.
            if (d > 5) continue;
            if (d > 4) { sink.put(cx + dx, 0, cz + dz, Mat.QUARTZ_BRICKS, 0); sink.put(cx + dx, 1, cz + dz, Mat.QUARTZ_SLAB, 0); }
            else { sink.put(cx + dx, -1, cz + dz, Mat.LAPIS, 0); sink.put(cx + dx, 0, cz + dz, Mat.WATER, 0); }
        }
        // The post starts at 0, taking the centre water cell.
        for (int t = 0; t < 5; t++) sink.put(cx, t, cz, t == 4 ? Mat.GOLD_BLOCK : Mat.QUARTZ_PILLAR, 0);
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) sink.put(cx + d[0], 5, cz + d[1], Mat.GOLD_BLOCK, 0);
        sink.put(cx, 6, cz, Mat.RAW_GOLD_BLOCK, 0);
    }

}

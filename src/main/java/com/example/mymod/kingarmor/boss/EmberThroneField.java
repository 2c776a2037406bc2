package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Ember Throne field layout, as rings around the throne at the origin:
 *
 * <pre>
 *   centre   red nether crown + the throne
 *    8.5     the PLAZA -- polished blackstone, outer band in chiseled blackstone
 *   17.4     the COURT -- blackstone and deepslate brickwork around the plaza
 *   60       the COLONNADE ring -- basalt posts, beams and braziers
 *   72       edge of the cratered FIELD
 *   88-90.3  the curtain wall with towers, broken at the breaches
 *   97-124   the ASH SHELF with scattered ruined enclosures
 * </pre>
 *
 * <p>Three legion gates (jinjun / yueshen / huguan) each have their own road
 * colours and banners.  Every placement is deterministic: decorations are
 * driven by hashes of their own coordinates.
 */
final class EmberThroneField {

    static final int RADIUS = 96;

    static final double PLAZA = 8.5, COURT = 17.4, FIELD = 72.0;
    /**
     * TOWER_RING sits 0.2 beyond WALL_OUT, so tower centres fall just outside the wall body.
     */
    static final double WALL_IN = 88.0, WALL_OUT = 90.3, TOWER_RING = 90.5;

    static final double COLONNADE = 60.0;
    static final double OPEN_FROM = FIELD - 5.0, OPEN_TO = COLONNADE + 25.0;

    /**
     * A legion's gate: its position and the inward direction (fx, fz) towards
     * the throne.
     */
    record Gate(OldKingdomLegionKind kind, int x, int z, int fx, int fz) {
        /** Lateral axis across the gate opening. */
        int ax() { return -fz; }

        /**
         * (ax, az) is (fx, fz) turned a quarter turn. It stays a unit step because every entry in
         * GATES uses an axis-aligned (fx, fz).
         */
        int az() { return fx; }

        /** Facing data pointing inward along (fx, fz). */
        int facing() {
            // Positive z maps to SOUTH and positive x to EAST, matching the constants below. fz is
            // tested first, and only axis-aligned directions are handled.
            return fz > 0 ? 3 : fz < 0 ? 2 : fx > 0 ? 5 : 4;
        }

        /** Facing data pointing outward, against (fx, fz). */
        int behind() {
            return fz > 0 ? 2 : fz < 0 ? 3 : fx > 0 ? 4 : 5;
        }

        /** Distance from the throne. */
        double distance() {
            return Math.hypot(x, z);
        }
    }

    /**
     * road() keeps the earlier gate when two distances tie. This array must stay declared above
     * CRATERS, whose initialiser reads it.
     */
    static final Gate[] GATES = {
            new Gate(OldKingdomLegionKind.JINJUN, 0, -32, 0, 1),
            new Gate(OldKingdomLegionKind.YUESHEN, -28, 18, 1, 0),
            new Gate(OldKingdomLegionKind.HUGUAN, 28, 18, -1, 0),
    };

    /** Bearings (degrees) of the breaches in the curtain wall. */
    static final double[] BREACHES = {270, 32.7, 147.3, 90};
    /** Facing data values for stairs and banners. */
    static final int NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;

    /** Axis data values for fallen column segments. */
    static final int ALONG_X = 1, ALONG_Z = 2;

    enum Mat {
        // field ground / hardscape
        TUFF, ANDESITE, POLISHED_ANDESITE, COBBLESTONE, STONE_BRICKS,
        CRACKED_STONE_BRICKS, BLACKSTONE, BASALT, SOUL_SOIL,
        // deepslate set
        COBBLED_DEEPSLATE, DEEPSLATE_TILES, CRACKED_DEEPSLATE_TILES, POLISHED_DEEPSLATE,
        DEEPSLATE_BRICKS, CRACKED_DEEPSLATE_BRICKS,
        // throne complex
        POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, CRACKED_POLISHED_BLACKSTONE_BRICKS,
        CHISELED_POLISHED_BLACKSTONE, GILDED_BLACKSTONE, RED_NETHER_BRICKS,
        // lights, accents, trim
        OBSIDIAN, SHROOMLIGHT, OCHRE_FROGLIGHT, BONE_BLOCK, GOLD_BLOCK,
        POLISHED_DIORITE, AMETHYST_BLOCK, CYAN_TERRACOTTA, PURPUR_BLOCK,
        BRICK_STAIRS, RED_STAIRS, BRICK_WALL, DEEPSLATE_WALL, COBBLED_DEEPSLATE_WALL,
        // ash shelf + rubble
        POLISHED_BASALT, COBBLED_DEEPSLATE_SLAB, COBBLED_DEEPSLATE_STAIRS,
        BLACKSTONE_BRICK_SLAB, HAY, FIRE, BEACON,
        // banners (wall-standing)
        BANNER_RED, BANNER_ORANGE, BANNER_LIGHT_BLUE, BANNER_MAGENTA,
        SKULL, NETHERRACK, MAGMA, BLAZE
    }

    /** Sink for the structure layer's block placements. */
    interface Out {
        void put(int x, int y, int z, Mat mat, int data);
    }

    private EmberThroneField() {
    }

    /** Surface ground material at absolute (x, z), or null beyond the disc. */
    static Mat floor(int x, int z) {
        double r = Math.sqrt(x * x + z * z);
        // Beyond RADIUS the caller gets null. The ash shelf from 97 to 124 is laid by outskirts()
        // instead.
        if (r > RADIUS) {
            return null;
        }
        if (crown(x, z - 6)) {
            return Mat.RED_NETHER_BRICKS;
        }
        if (r <= PLAZA) {
            return plaza(x, z, r);
        }
        Mat road = kingsRoad(x, z);
        if (road != null) {
            return road;
        }
        if (r <= COURT) {
            return court(x, z, r);
        }
        Mat army = armyRoad(x, z, r);
        if (army != null) {
            return army;
        }
        if (Math.abs(r - COLONNADE) < 2.4) {
            return grain(x, z) < 0.25 ? Mat.CRACKED_DEEPSLATE_TILES : Mat.DEEPSLATE_TILES;
        }
        if (r <= FIELD) {
            return field(x, z);
        }
        // WALL_IN - 2 is 86 and WALL_OUT + 1.5 is 91.8. The rim blends field into paving up to 86,
        // then a deepslate band runs under and just past the wall.
        if (r < WALL_IN - 2) {
            return rim(x, z, r);
        }
        if (r < WALL_OUT + 1.5) {
            return grain(x, z) < 0.3 ? Mat.COBBLED_DEEPSLATE : Mat.DEEPSLATE_BRICKS;
        }
        // The ash shelf: beyond the wall line to the disc edge.
        return Math.floorMod(x * 7 + z * 13, 9) == 0 ? Mat.BLACKSTONE : Mat.OBSIDIAN;
    }

    /**
     * Arena floor with a lit boundary ring at radius {@code ring}: field inside,
     * a band of deepslate tiles just within it and deepslate paving beyond.
     */
    static Mat arenaFloor(int x, int z, double ring) {
        // Unlike floor(), the crown is centred on the origin here and no roads are drawn. A ring
        // inside COURT would be hidden by the court. Cells from ring - 3 up to the lit band get
        // deepslate tiles.
        double r = Math.sqrt(x * x + z * z);
        if (r > RADIUS) {
            return null;
        }
        if (crown(x, z)) {
            return Mat.RED_NETHER_BRICKS;
        }
        if (r <= PLAZA) {
            return plaza(x, z, r);
        }
        if (r <= COURT) {
            return court(x, z, r);
        }
        if (Math.abs(r - ring) < 0.75) {
            return arc(x, z, r, 7) ? Mat.SHROOMLIGHT : Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        if (r < ring - 3) {
            return field(x, z);
        }
        if (r < ring) {
            return grain(x, z) < 0.3 ? Mat.CRACKED_DEEPSLATE_TILES : Mat.DEEPSLATE_TILES;
        }
        double t = grain(x, z);
        return t < 0.35 ? Mat.DEEPSLATE_TILES : t < 0.6 ? Mat.COBBLED_DEEPSLATE : Mat.POLISHED_DEEPSLATE;
    }

    /** The red nether brick crown motif. */
    static boolean crown(int x, int z) {
        int ax = Math.abs(x);
        return (z == 2 && ax <= 4)
                || (z == 1 && (ax == 4 || ax == 2 || x == 0))
                || (z == 0 && (ax == 3 || ax == 1))
                || (z == -1 && ax <= 3)
                || (z == -2 && ax <= 2);
    }

    /**
     * From the outside in: chiseled trim above 7.4, then a worn ring down to 4.6 where deepslate
     * tiles fill 4.6 to 6.0, then a plain brick disc.
     */
    private static Mat plaza(int x, int z, double r) {
        if (r > 7.4) {
            return arc(x, z, r, 6) ? Mat.CHISELED_POLISHED_BLACKSTONE : Mat.POLISHED_BLACKSTONE;
        }
        if (r <= 4.6) {
            return Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        if (wear(x, z) > 0.7) {
            return Mat.CRACKED_POLISHED_BLACKSTONE_BRICKS;
        }
        return r < 6.0 ? Mat.DEEPSLATE_TILES : Mat.POLISHED_BLACKSTONE_BRICKS;
    }

    /**
     * The outermost block (16.4 to 17.4) is chiseled trim, and 12.5 to 13.5 is a lit ring.
     * Blackstone bricks lie inside it and deepslate bricks outside.
     */
    private static Mat court(int x, int z, double r) {
        if (r > COURT - 1) {
            return arc(x, z, r, 6) ? Mat.CHISELED_POLISHED_BLACKSTONE : Mat.POLISHED_BLACKSTONE;
        }
        if (Math.abs(r - 13.0) < 0.5) {
            return arc(x, z, r, 5) ? Mat.SHROOMLIGHT : Mat.DEEPSLATE_TILES;
        }
        if (r < 13.0) {
            return wear(x, z) > 0.68 ? Mat.CRACKED_POLISHED_BLACKSTONE_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        return wear(x, z) > 0.66 ? Mat.CRACKED_DEEPSLATE_BRICKS : Mat.DEEPSLATE_BRICKS;
    }

    /**
     * atan2(z, x) * r is arc length in blocks, so every count-th block along the ring is marked
     * whatever the radius. At r = 13 and count 5 that is one mark roughly every 5 blocks of
     * circumference.
     */
    private static boolean arc(int x, int z, double r, int count) {
        return Math.floorMod((int) Math.floor(Math.atan2(z, x) * r), count) == 0;
    }

    /**
     * King's road: the red avenue south of the throne, shroomlight every fifth
     * tile along its edges.  Checked before the court so it cuts through it.
     */
    static Mat kingsRoad(int x, int z) {
        // The road is seven blocks wide (x -3..3) from z = 8 to 31. In floor() the crown is tested
        // first, so at z = 8 the crown wins over this road.
        int ax = Math.abs(x);
        if (ax > 3 || z < 8 || z > 31) {
            return null;
        }
        if (ax == 3) {
            return Math.floorMod(z, 5) == 0 ? Mat.SHROOMLIGHT : Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        if (ax == 0) {
            return Math.floorMod(z, 4) == 0 ? Mat.GILDED_BLACKSTONE : Mat.RED_NETHER_BRICKS;
        }
        return wear(x, z) > 0.72 ? Mat.CRACKED_POLISHED_BLACKSTONE_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS;
    }

    /** The nearest gate road to a point: its gate, distance to it and position along it. */
    record Road(Gate gate, double distance, double along) {
    }

    /**
     * Projects the point onto each segment from the throne to a gate. t is the fraction along that
     * segment, and t < 0 means the point lies behind the throne. Allowing t up to 1 + 3.5/distance
     * carries the road 3.5 blocks past the gate, where the distance is taken to the gate point
     * itself. along is in blocks from the throne. Example, JINJUN at (0, -32): point (2, -16)
     * gives t = 512/1024 = 0.5, distance 2, along 16. Returns null when no segment covers the
     * point.
     */
    static Road road(double x, double z) {
        Road best = null;
        for (Gate g : GATES) {
            double d2 = g.distance() * g.distance();
            double t = (x * g.x + z * g.z) / d2;
            if (t < 0 || t > 1 + 3.5 / g.distance()) {
                continue;
            }
            double dist = Math.hypot(x - g.x * Math.min(1, t),
                    z - g.z * Math.min(1, t));
            if (best == null || dist < best.distance) {
                best = new Road(g, dist, t * g.distance());
            }
        }
        return best;
    }

    /**
     * Bands by distance from the road line: 3.3 to 4.2 is a lit kerb with a shroomlight every 5
     * blocks along it, and 1.6 to 3.3 is paving. Inside that the legion's colours run, with a
     * marker every 4 blocks within 0.6 of the centre line.
     */
    private static Mat armyRoad(int x, int z, double r) {
        Road road = road(x, z);
        if (road == null || road.distance > 4.2) {
            return null;
        }
        if (road.distance > 3.3) {
            return Math.floorMod((int) Math.floor(road.along), 5) == 0
                    ? Mat.SHROOMLIGHT : Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        if (road.distance > 1.6) {
            return wear(x, z) > 0.72 ? Mat.CRACKED_POLISHED_BLACKSTONE_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS;
        }
        boolean tell = road.distance <= 0.6 && Math.floorMod((int) Math.floor(road.along), 4) == 0;
        return switch (road.gate.kind) {
            case JINJUN -> tell ? Mat.GILDED_BLACKSTONE : Mat.RED_NETHER_BRICKS;
            case YUESHEN -> tell ? Mat.AMETHYST_BLOCK : Mat.POLISHED_DIORITE;
            case HUGUAN -> tell ? Mat.PURPUR_BLOCK : Mat.CYAN_TERRACOTTA;
        };
    }

    private static Mat field(int x, int z) {
        Mat crater = crater(x, z);
        if (crater != null) {
            return crater;
        }
        double w = wear(x, z);
        double g = grain(x, z);
        if (w > 0.64) {
            return g < 0.45 ? Mat.TUFF : g < 0.75 ? Mat.COBBLED_DEEPSLATE : Mat.ANDESITE;
        }
        // floorDiv(x + 1, 3) groups cells into 3x3 tiles aligned so that x = -1..1 share one. Of
        // the 20 values: 8 give tuff, 5 andesite, 3 cobblestone, one each the rest. default is
        // value 19 only.
        int tile = Math.floorMod(hash(Math.floorDiv(x + 1, 3), Math.floorDiv(z + 1, 3), 5), 20);
        return switch (tile) {
            case 0, 1, 2, 3, 4, 5, 6, 7 -> Mat.TUFF;
            case 8, 9, 10, 11, 12 -> Mat.ANDESITE;
            case 13, 14, 15 -> Mat.COBBLESTONE;
            case 16 -> Mat.STONE_BRICKS;
            case 17 -> Mat.CRACKED_STONE_BRICKS;
            case 18 -> Mat.COBBLED_DEEPSLATE;
            default -> Mat.CRACKED_DEEPSLATE_TILES;
        };
    }

    // --- bombardment craters ----------------------------------------------

    /** One crater per entry: {x, z, radius}. */
    private static final List<double[]> CRATERS = craters();
    static final int SET_BACK = 2;
    static final double OUTSKIRTS_FROM = 97.0, OUTSKIRTS_TO = 124.0;

    /**
     * Runs during class initialisation and calls road(), which reads GATES. GATES is declared
     * above CRATERS, so it is already set here. Candidates sit on an 11x11 lattice 14 blocks
     * apart, jittered by -4..4, and about half are kept by hash. The radius runs from 2.5 to 5.4.
     * A crater must fit between the court (with 2 blocks to spare) and the field edge.
     */
    private static List<double[]> craters() {
        List<double[]> out = new ArrayList<>();
        for (int cx = -5; cx <= 5; cx++) {
            for (int cz = -5; cz <= 5; cz++) {
                if (Math.floorMod(hash(cx, cz, 101), 100) >= 50) {
                    continue;
                }
                double x = cx * 14 + Math.floorMod(hash(cx, cz, 103), 9) - 4;
                double z = cz * 14 + Math.floorMod(hash(cx, cz, 107), 9) - 4;
                double r = Math.hypot(x, z);
                double rad = 2.5 + Math.floorMod(hash(cx, cz, 109), 30) / 10.0;
                if (r < COURT + rad + SET_BACK || r > FIELD - rad) {
                    continue;
                }
                if (Math.abs(x) < 5 + rad && z > 0 && z < 34) {
                    continue; // the king's road stays clear
                }
                Road road = road(x, z);
                if (road != null && road.distance < 4.5 + rad) {
                    continue; // a gate road stays clear
                }
                out.add(new double[] {x, z, rad});
            }
        }
        return out;
    }

    /**
     * t is the distance from the crater centre in radii, measured from the cell centre (+0.5). The
     * first crater within 1.9 radii decides the cell. A null from the tossed-ring band returns at
     * once, so a later overlapping crater is not consulted and field paving shows through.
     */
    private static Mat crater(int x, int z) {
        for (double[] c : CRATERS) {
            double cx = x + 0.5 - c[0];
            double cz = z + 0.5 - c[1];
            double t = Math.hypot(cx, cz) / c[2];
            if (t > 1.9) {
                continue;
            }
            double g = grain(x, z);
            if (t < 0.45) {
                return g < 0.55 ? Mat.BLACKSTONE : Mat.BASALT;      // the scar
            }
            if (t < 0.8) {
                return g < 0.4 ? Mat.SOUL_SOIL : g < 0.8 ? Mat.COBBLED_DEEPSLATE : Mat.BLACKSTONE;
            }
            if (t < 1.1) {
                return g < 0.5 ? Mat.COBBLED_DEEPSLATE : null;       // the tossed ring
            }
            // The thrown rays, faint and long.
            double ray = Math.atan2(cz, cx) * 7 / Math.PI + c[2];
            if (Math.abs(ray - Math.rint(ray)) < 0.12 * (1.9 - t) && g < 0.8) {
                return g < 0.4 ? Mat.BLACKSTONE : Mat.COBBLED_DEEPSLATE;
            }
        }
        return null;
    }

    private static Mat rim(int x, int z, double r) {
        double n = noise(x / 6.0, z / 6.0, 31);
        // Noise must beat a threshold that rises from 0.1 at FIELD (72) to 1.0 at 86, so field
        // patches thin out and end before the wall. At r = 79 the threshold is 0.1 + 7/14 * 0.9 =
        // 0.55.
        if (n > 0.1 + (r - FIELD) / (WALL_IN - FIELD - 2) * 0.9) {
            return field(x, z);
        }
        double g = grain(x, z);
        return g < 0.35 ? Mat.DEEPSLATE_TILES
                : g < 0.55 ? Mat.CRACKED_DEEPSLATE_TILES
                : g < 0.8 ? Mat.COBBLED_DEEPSLATE : Mat.POLISHED_DEEPSLATE;
    }

    // --- structures ---------------------------------------------------------

    static void structures(Out out, boolean withThrone) {
        // The order is fixed. collectFires() replays this same sequence, so fires() follows any
        // change here. With withThrone false the throne is left out.
        if (withThrone) {
            throne(out);
        }
        gates(out);
        wall(out);
        wallBanners(out);
        outskirts(out);
        colonnade(out);
        remains(out);
    }

    /** The throne: a chapel wall above two stepped daises, with a fire on a gold hearth. */
    static void throne(Out out) {
        // Dais at y0 (plaza plane), then the upper altar at y1.
        for (int x = -3; x <= 3; x++) {
            // The lower dais is 7x7 (x -3..3, z -4..2) at y = 0, with its stair row at z = 2. The
            // upper dais is 5 wide over z -4..0 at y = 1, with its stairs at z = 0.
            for (int z = -4; z <= 2; z++) {
                if (Math.abs(x) == 3 && (z == 2 || z == -4)) {
                    out.put(x, 0, z, Mat.CHISELED_POLISHED_BLACKSTONE, 0); // corner plinths
                } else if (z == 2 && Math.abs(x) <= 2) {
                    out.put(x, 0, z, x == 0 ? Mat.RED_STAIRS : Mat.BRICK_STAIRS, NORTH);
                } else {
                    out.put(x, 0, z,
                            x == 0 && z == 1 ? Mat.RED_NETHER_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                }
            }
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -4; z <= 0; z++) {
                if (z == 0 && Math.abs(x) <= 1) {
                    out.put(x, 1, z, x == 0 ? Mat.RED_STAIRS : Mat.BRICK_STAIRS, NORTH);
                } else {
                    out.put(x, 1, z, x == 0 && z == -1
                            ? Mat.RED_NETHER_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                }
            }
        }
        // The seat: a row of stairs with stair armrests at both ends.
        for (int x = -1; x <= 1; x++) {
            out.put(x, 2, -2, Mat.RED_STAIRS, NORTH);
        }
        out.put(-2, 2, -2, Mat.BRICK_STAIRS, WEST);
        out.put(2, 2, -2, Mat.BRICK_STAIRS, EAST);
        // Chapel wall behind the seat, flanked by pylons.
        for (int y = 2; y <= 6; y++) {
            for (int x = -1; x <= 1; x++) {
                Mat mat = y == 6 && x == 0 ? Mat.CHISELED_POLISHED_BLACKSTONE
                        : (x == 0 && y >= 3) ? Mat.RED_NETHER_BRICKS : Mat.POLISHED_BLACKSTONE_BRICKS;
                out.put(x, y, -3, mat, 0);
            }
        }
        for (int x : new int[] {-2, 2}) {
            for (int y = 2; y <= 6; y++) {
                out.put(x, y, -3, y == 2 ? Mat.CHISELED_POLISHED_BLACKSTONE : Mat.POLISHED_BLACKSTONE, 0);
            }
            out.put(x, 7, -3, Mat.GILDED_BLACKSTONE, 0);
            out.put(x, 8, -3, Mat.BRICK_WALL, 0);
        }
        out.put(-1, 7, -3, Mat.BRICK_WALL, 0);
        out.put(1, 7, -3, Mat.BRICK_WALL, 0);
        // Gold hearth with a fire on top, banners on the pylons, braziers at the back corners.
        out.put(0, 7, -3, Mat.GOLD_BLOCK, 0);
        out.put(0, 8, -3, Mat.FIRE, 0);
        out.put(-2, 5, -2, Mat.BANNER_RED, SOUTH);
        out.put(2, 5, -2, Mat.BANNER_RED, SOUTH);
        for (int x : new int[] {-3, 3}) {
            out.put(x, 1, -4, Mat.BRICK_WALL, 0);
            out.put(x, 2, -4, Mat.FIRE, 0);
        }
    }

    // --- the three legions' gates -------------------------------------------

    /**
     * Gate-local placement: {@code lat} across the opening (0 = centre of the
     * opening), {@code r} along the inward normal, offset two blocks outward
     * from the gate point.
     */
    private static void gatePut(Out out, Gate g, int lat, int y, int r, Mat mat, int dataAxis) {
        // r = 0 lands two blocks outward, against (fx, fz), from the gate point. For JINJUN at (0,
        // -32) facing +z, r = 0 with lat = 0 is (0, -34).
        int rr = r - 2;
        out.put(g.x + g.fx * rr + g.ax() * lat, y, g.z + g.fz * rr + g.az() * lat, mat, dataAxis);
    }

    /** Positions of the beacons on top of a gate's two flanking turrets. */
    static int[][] gateBeacons(Gate g) {
        int[][] out = new int[2][];
        for (int side = 0; side < 2; side++) {
            // Lat ±8 and raw offset -3 equal the turret centre in gates() (cx = 8 * side, cz = -1,
            // less the 2-block shift). y = 7 is the beacon height there, so these must change
            // together.
            int lat = (side == 0 ? -1 : 1) * 8, r = -3;
            out[side] = new int[] {g.x + g.fx * r + g.ax() * lat, 7, g.z + g.fz * r + g.az() * lat};
        }
        return out;
    }

    static void gates(Out out) {
        for (Gate g : GATES) {
            Mat trim = switch (g.kind) {
                case JINJUN -> Mat.GILDED_BLACKSTONE;
                case YUESHEN -> Mat.AMETHYST_BLOCK;
                case HUGUAN -> Mat.PURPUR_BLOCK;
            };
            Mat banner = switch (g.kind) {
                case JINJUN -> Mat.BANNER_ORANGE;
                case YUESHEN -> Mat.BANNER_LIGHT_BLUE;
                case HUGUAN -> Mat.BANNER_MAGENTA;
            };
            // Twin jambs flanking the 5-wide opening.
            for (int lat : new int[] {-4, -3, 3, 4}) {
                for (int y = 0; y <= 6; y++) {
                    gatePut(out, g, lat, y, 0,
                            (y == 0 || y == 6) ? Mat.CHISELED_POLISHED_BLACKSTONE : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                }
            }
            // Lintel, with deepslate at its ends.
            for (int lat = -5; lat <= 5; lat++) {
                gatePut(out, g, lat, 7, 0,
                        Math.abs(lat) == 5 ? Mat.POLISHED_DEEPSLATE : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
            }
            // The crest above the lintel.
            for (int lat = -2; lat <= 2; lat++) {
                gatePut(out, g, lat, 8, 0, lat == 0 ? trim : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
            }
            gatePut(out, g, 0, 9, 0, Mat.BRICK_WALL, 0);
            // The legion's trim block as keystone.
            gatePut(out, g, 0, 6, 0, trim, 0);
            for (int side : new int[] {-1, 1}) {
                // The legion's banners on both faces of each jamb.
                gatePut(out, g, 4 * side, 5, 1, banner, g.facing());
                gatePut(out, g, 4 * side, 5, -1, banner, g.behind());
                // Low broken wall stubs beside the jambs.
                for (int xd = 5; xd <= 6; xd++) {
                    for (int y = 0; y <= 3; y++) {
                        gatePut(out, g, xd * side, y, 0,
                                y == 0 ? Mat.POLISHED_BLACKSTONE_BRICKS
                                        : (grain(xd * side + g.x, y + g.z) < 0.3
                                        ? Mat.CRACKED_DEEPSLATE_BRICKS : Mat.DEEPSLATE_BRICKS), 0);
                    }
                    gatePut(out, g, xd * side, 4, 0, Mat.DEEPSLATE_WALL, 0);
                }
                // Flanking turret with a crenellated platform.
                int cx = 8 * side, cz = -1;
                // A 5x5 footprint: a floor ring at y = 0 around a 3x3 core up to y = 5, whose
                // corners are polished deepslate shafts with a brick band at y = 3. The y = 6
                // platform has hay under the beacon. Crenels go on the outer ring where dx + dz is
                // even, which includes the corners.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        boolean solid = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                        boolean shaft = Math.abs(dx) == 1 && Math.abs(dz) == 1;
                        if (!solid) {
                            gatePut(out, g, cx + dx, 0, cz + dz, Mat.POLISHED_DEEPSLATE, 0);
                        } else {
                            for (int y = 0; y <= 5; y++) {
                                gatePut(out, g, cx + dx, y, cz + dz, shaft
                                        ? Mat.POLISHED_DEEPSLATE
                                        : (y == 3 ? Mat.POLISHED_BLACKSTONE_BRICKS
                                        : Math.floorMod(y + dx + dz, 3) == 0
                                        ? Mat.CRACKED_DEEPSLATE_BRICKS : Mat.DEEPSLATE_BRICKS), 0);
                            }
                        }
                        gatePut(out, g, cx + dx, 6, cz + dz,
                                dx == 0 && dz == 0 ? Mat.HAY : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                        if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && Math.floorMod(dx + dz, 2) == 0) {
                            gatePut(out, g, cx + dx, 7, cz + dz, Mat.COBBLED_DEEPSLATE_WALL, 0);
                        }
                    }
                }
                // Beacon on the turret top.
                gatePut(out, g, cx, 7, cz, Mat.BEACON, 0);
            }
        }
    }

    // --- the last line -----------------------------------------------------

    /** Curtain towers: {x, z, height, 1 if a ruined stump else 0}. */
    static List<int[]> towers() {
        List<int[]> out = new ArrayList<>();
        // Twelve towers every 30 degrees starting at 15, on the 90.5 ring just outside the wall
        // body. Heights are 15 to 18 from 7k mod 4. k = 4 and 9 (135 and 285 degrees) are 9-high
        // stumps.
        for (int k = 0; k < 12; k++) {
            double nominal = 15 + 30 * k;
            double ang = Math.toRadians(nominal);
            int x = (int) Math.round(TOWER_RING * Math.cos(ang));
            int z = (int) Math.round(TOWER_RING * Math.sin(ang));
            // Two towers are ruined stumps; the rest stand at varied heights.
            boolean stump = k == 4 || k == 9;
            int h = stump ? 9 : 15 + Math.floorMod(k * 7, 4);
            out.add(new int[] {x, z, h, stump ? 1 : 0});
        }
        return out;
    }

    private static double fromBreach(double degrees, double r) {
        double nearest = Double.MAX_VALUE;
        for (double breach : BREACHES) {
            // Wraps the difference into [0, 180]. Java's % keeps the sign, so 540 is added before
            // the second %. Example: 10 degrees against the 270 breach gives (-260 + 540) % 360 -
            // 180 = 100. In radians times r, this becomes the arc distance in blocks.
            double diff = Math.abs(((degrees - breach) % 360 + 540) % 360 - 180);
            nearest = Math.min(nearest, Math.toRadians(diff) * r);
        }
        return nearest;
    }

    /** Wall-top height at this angular column: undulating crown, notches at the breaches. */
    static int wallHeight(int x, int z, double r, double degrees) {
        double rad = Math.toRadians(degrees);
        double breach = fromBreach(degrees, r);
        double ridge = 6.0 + 2.5 * noise(degrees / 9, 3.0, 41);
        // Full height 4-9, scaled down to nothing towards each breach.
        int dropped = 4 + (int) Math.round(5 * noise(Math.cos(rad) * 9, Math.sin(rad) * 9, 43));
        double depth = Math.min(1, Math.max(0, (breach - ridge) / 7));
        int h = (int) Math.round(dropped * depth);
        // About 12 columns in 100 lose one block off the top.
        if (h > 0 && grain(x, z) < 0.12) {
            h--;
        }
        return h;
    }

    /** Red banners hung on the inner face of the standing curtain wall. */
    static void wallBanners(Out out) {
        List<int[]> towers = towers();
        // 90 samples 4 degrees apart, offset 2; only even k are used, so there is at most one
        // banner per 8 degrees. The cell must fall in [88, 90.3), lie at least 16 blocks of arc
        // from a breach, and have no tower within 6 cells on either axis.
        for (int k = 0; k < 90; k++) {
            double degrees = k * 4.0 + 2.0;
            double rad = Math.toRadians(degrees);
            // Sample a cell inside the wall body.
            int x = (int) Math.floor(88.6 * Math.cos(rad));
            int z = (int) Math.floor(88.6 * Math.sin(rad));
            double r = Math.sqrt(x * x + z * z);
            if (r < WALL_IN || r >= WALL_OUT
                    || fromBreach(degrees, r) < 16) {
                continue; // wall body only, away from the breaches
            }
            boolean nearTower = false;
            for (int[] t : towers) {
                if (Math.abs(t[0] - x) <= 6 && Math.abs(t[1] - z) <= 6) {
                    nearTower = true;
                }
            }
            if (nearTower || Math.floorMod(k, 2) != 0) {
                continue;
            }
            // Degrees are recomputed from the cell itself so the height matches the column wall()
            // built. The banner hangs two below the top.
            int wallY = wallHeight(x, z, r, (Math.toDegrees(Math.atan2(z, x)) + 360.0) % 360.0);
            if (wallY < 6) {
                continue; // no banners on a ruin
            }
            // Step one cell toward the centre, along the dominant axis.
            int dx = 0, dz = 0;
            if (Math.abs(Math.cos(rad)) >= Math.abs(Math.sin(rad))) {
                dx = Math.cos(rad) > 0 ? -1 : 1;
            } else {
                dz = Math.sin(rad) > 0 ? -1 : 1;
            }
            if (Math.hypot(x + dx, z + dz) >= WALL_IN) {
                continue; // still inside the wall body
            }
            // The banner faces the same way as the inward step.
            int facing = dx > 0 ? EAST : dx < 0 ? WEST : dz > 0 ? SOUTH : NORTH;
            out.put(x + dx, wallY - 2, z + dz, Mat.BANNER_RED, facing);
        }
    }

    static void wall(Out out) {
        // reach is 92, and cells from 87.5 to 93.3 are visited. Only [88, 90.3) gets wall body;
        // the rest of the band can only get rubble near breaches.
        int reach = (int) Math.ceil(WALL_OUT) + 1;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r < WALL_IN - 0.5 || r >= WALL_OUT + 3) {
                    continue;
                }
                double degrees = (Math.toDegrees(Math.atan2(z, x)) + 360) % 360;
                double breach = fromBreach(degrees, r);
                double ridge = 6.0 + 2.5 * noise(degrees / 9, 3.0, 41);
                if (r >= WALL_IN && r < WALL_OUT) {
                    double rad = Math.toRadians(degrees);
                    int h = wallHeight(x, z, r, degrees);
                    // Fully breached column: scattered rubble slabs and stairs.
                    if (h == 0) {
                        if (grain(x, z) < 0.3) {
                            // Data 2 to 5 are the NORTH..EAST facing values.
                            out.put(x, 0, z, grain(z, x) < 0.5 ? Mat.COBBLED_DEEPSLATE_SLAB : Mat.COBBLED_DEEPSLATE_STAIRS,
                                    2 + Math.floorMod(hash(x, z, 3), 4));
                        }
                        continue;
                    }
                    for (int y = 0; y < h; y++) {
                        Mat in = y == 0 ? Mat.POLISHED_BLACKSTONE_BRICKS
                                : (y == h - 1 && h >= 6) ? Mat.POLISHED_DEEPSLATE
                                : noise(x / 3.0 + y, z / 3.0, 47) > 0.62
                                ? Mat.CRACKED_DEEPSLATE_BRICKS : Mat.DEEPSLATE_BRICKS;
                        out.put(x, y, z, in, 0);
                    }
                    // Merlons on the outer half of tall stretches, every third gap left open.
                    if (h >= 6 && r >= WALL_IN + 1.15
                            && Math.floorMod((int) Math.floor(rad * r), 3) != 2) {
                        out.put(x, h, z, Mat.DEEPSLATE_WALL, 0);
                    }
                } else if (breach < ridge + 4 && r > WALL_IN - 3 && grain(x, z) < 0.22) {
                    // Rubble around the breaches.
                    out.put(x, 0, z, grain(z, x) < 0.5 ? Mat.COBBLED_DEEPSLATE_SLAB : Mat.COBBLED_DEEPSLATE_STAIRS,
                            2 + Math.floorMod(hash(x, z, 3), 4));
                }
            }
        }
        // Towers: 5x5 body on a 7x7 foot; standing towers get a crenellated top
        // and a beacon, stumps get a ragged top.
        for (int[] t : towers()) {
            // Towers are placed after the wall loop, so their blocks come later in the same cells.
            int tx = t[0], tz = t[1], top = t[2];
            boolean stump = t[3] == 1;
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (Math.abs(dx) > 2 || Math.abs(dz) > 2) {
                        out.put(tx + dx, 0, tz + dz, Mat.POLISHED_BLACKSTONE_BRICKS, 0); // the foot
                    } else {
                        boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                        boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                        // Each stump cell loses 0 to 2 blocks, giving a ragged top.
                        int height = stump ? top - Math.floorMod(hash(tx + dx, tz + dz, 9), 3) : top;
                        for (int y = 0; y < height; y++) {
                            // The middle cell of each face is left open at top - 4 and top - 3,
                            // for example y = 11 and 12 on a 15-high tower.
                            boolean breathHole = !stump && edge && !corner
                                    && (dx == 0 || dz == 0) && (y == top - 4 || y == top - 3);
                            if (breathHole) {
                                continue; // two-high openings in the middle of each face
                            }
                            // top / 2 is integer division, so a 15-high tower has its band at y =
                            // 7.
                            Mat m = y == 0 ? Mat.POLISHED_BLACKSTONE_BRICKS : corner ? Mat.POLISHED_DEEPSLATE
                                    : (y == top / 2) ? Mat.POLISHED_BLACKSTONE_BRICKS
                                    : noise((tx + dx) / 2.0 + y, (tz + dz) / 2.0, 53) > 0.64
                                    ? Mat.CRACKED_DEEPSLATE_BRICKS : Mat.DEEPSLATE_BRICKS;
                            out.put(tx + dx, y, tz + dz, m, 0);
                        }
                    }
                    if (!stump) {
                        out.put(tx + dx, top, tz + dz,
                                dx == 0 && dz == 0 ? Mat.HAY : Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                        // The 7x7 foot ring gets crenels where dx + dz is odd, so its corners stay
                        // bare.
                        if ((Math.abs(dx) == 3 || Math.abs(dz) == 3)
                                && Math.floorMod(dx + dz, 2) == 1) {
                            out.put(tx + dx, top + 1, tz + dz, Mat.COBBLED_DEEPSLATE_WALL, 0);
                        }
                    }
                }
            }
            if (!stump) {
                out.put(tx, top + 1, tz, Mat.BEACON, 0);
            }
        }
    }

    // --- the ash shelf ------------------------------------------------------

    /** 97..124: blackstone, basalt, soul soil, magma and netherrack with fires. */
    static void outskirts(Out out) {
        // reach 125 covers OUTSKIRTS_TO (124). Ground goes at y = -1 and fires at y = 0.
        int reach = 125;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r < OUTSKIRTS_FROM || r > OUTSKIRTS_TO) {
                    continue;
                }
                double g = grain(x, z);
                double region = noise(x / 7.0, z / 7.0, 131);
                Mat m = region > 0.78 && g < 0.16 ? Mat.MAGMA
                        : region > 0.66 ? (g < 0.24 ? Mat.NETHERRACK : g < 0.66 ? Mat.BLACKSTONE : Mat.BASALT)
                        : (region > 0.50 ? (g < 0.5 ? Mat.BASALT : Mat.BLACKSTONE)
                        : (g < 0.3 ? Mat.SOUL_SOIL : g < 0.6 ? Mat.BLACKSTONE : g < 0.85 ? Mat.COBBLED_DEEPSLATE : Mat.OBSIDIAN));
                // && binds tighter than ||, so this is (region > 0.68 and g in (0.30, 0.36)) or g
                // > 0.99. A fire cell gets netherrack under a blaze.
                boolean fire = region > 0.68 && (g > 0.30 && g < 0.36) || g > 0.99;
                if (fire) {
                    m = Mat.NETHERRACK;
                }
                out.put(x, -1, z, m, 0);
                if (fire) {
                    out.put(x, 0, z, Mat.BLAZE, 0);
                }
            }
        }
        // Ruined enclosures on the shelf: low broken walls around a burnt floor.
        for (int k = 0; k < 44; k++) {
            // 44 enclosures, with angles jittered by 0 to 5.9 degrees and centres at radius 102 to
            // 119.9. Half sizes are 2..4 by 2..5. Cells outside 98..124 are dropped, so shapes
            // near either edge are clipped.
            double ang = Math.toRadians(k * 360.0 / 44 + Math.floorMod(hash(k, 1, 137), 60) / 10.0);
            double ringR = 102 + Math.floorMod(hash(k, 2, 139), 180) / 10.0;
            int cx = (int) Math.round(ringR * Math.cos(ang));
            int cz = (int) Math.round(ringR * Math.sin(ang));
            int hw = 2 + Math.floorMod(hash(k, 3, 149), 3);
            int hd = 2 + Math.floorMod(hash(k, 4, 151), 4);
            for (int dx = -hw; dx <= hw; dx++) {
                for (int dz = -hd; dz <= hd; dz++) {
                    boolean edge = Math.abs(dx) == hw || Math.abs(dz) == hd;
                    if (Math.hypot(cx + dx, cz + dz) < 98.0 || Math.hypot(cx + dx, cz + dz) > 124) {
                        continue;
                    }
                    if (edge) {
                        // Edge walls are 0 to 3 high, so some edge cells stay open.
                        int n = Math.floorMod(hash(cx + dx, cz + dz, 157), 4);
                        for (int y = 0; y < n; y++) {
                            out.put(cx + dx, y, cz + dz, grain(cx + dx, cz + dz + y) < 0.4
                                    ? Mat.CRACKED_DEEPSLATE_BRICKS : grain(cx + dx + y, cz + dz) < 0.7
                                    ? Mat.COBBLED_DEEPSLATE : Mat.BLACKSTONE, 0);
                        }
                    } else {
                        boolean fire = grain(cx + dx, cz + dz) < 0.25;
                        out.put(cx + dx, -1, cz + dz, fire ? Mat.NETHERRACK
                                : grain(cx + dx + 7, cz + dz) < 0.5 ? Mat.SOUL_SOIL : Mat.BLACKSTONE, 0);
                        if (fire) {
                            out.put(cx + dx, 0, cz + dz, Mat.BLAZE, 0);
                        }
                    }
                }
            }
        }
    }

    // --- the colonnade ring -------------------------------------------------

    /**
     * Colonnade posts as {cx, cz, height, kind}, kind 0 broken, 1 partly
     * fallen, 2 standing.
     */
    static List<int[]> columns() {
        List<int[]> out = new ArrayList<>();
        int n = 42;
        for (int k = 0; k < n; k++) {
            double degrees = 360.0 * k / n + 4;    // phase off the breaches
            // At r = 60 this is arc in blocks. A post within 9.5 blocks of a breach bearing is
            // skipped.
            if (fromBreach(degrees, COLONNADE) < 9.5) {
                continue;                 // the breaches stay clear
            }
            double ang = Math.toRadians(degrees);
            // Subtracting 0.5 before floor centres the 2x2 post (cx..cx+1) on the ring point.
            int cx = (int) Math.floor(COLONNADE * Math.cos(ang) - 0.5);
            int cz = (int) Math.floor(COLONNADE * Math.sin(ang) - 0.5);
            // Of 20 rolls, 13 stand (7 or 8 high by parity of k), 5 are partly fallen (2 to 4
            // high) and 2 are 1-high stubs.
            int roll = Math.floorMod(hash(k, 7, 61), 20);
            int post = roll < 13 ? 2 : roll < 18 ? 1 : 0;
            int h = post == 2 ? 7 + Math.floorMod(k, 2) : post == 1 ? 2 + Math.floorMod(hash(k, 1, 63), 3) : 1;
            out.add(new int[] {cx, cz, h, post});
        }
        return out;
    }

    static void colonnade(Out out) {
        List<int[]> cols = columns();
        for (int c = 0; c < cols.size(); c++) {
            int[] col = cols.get(c);
            int cx = col[0], cz = col[1], h = col[2], post = col[3];
            for (int ox = 0; ox <= 1; ox++) {
                for (int oz = 0; oz <= 1; oz++) {
                    int height = post == 1 ? h - Math.floorMod(hash(cx + ox, cz + oz, 65), 2) : h;
                    for (int y = 0; y < height; y++) {
                        out.put(cx + ox, y, cz + oz, y == 0 ? Mat.CHISELED_POLISHED_BLACKSTONE : Mat.BASALT, 0);
                    }
                    if (post == 2) {
                        // Cap on a standing post.
                        out.put(cx + ox, h, cz + oz, Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                    }
                }
            }
            // A fire on every third post, if it stands.
            if (post == 2 && c % 3 == 0) {
                // c counts surviving posts, not k, and also picks which of the four cells gets the
                // fire.
                out.put(cx + Math.floorMod(c, 2), h + 1, cz + Math.floorMod(c / 2, 2), Mat.FIRE, 0);
            }
            // A beam to the next post when both stand close together.
            if (post == 2) {
                // The last post pairs with the first.
                int[] nx = cols.get((c + 1) % cols.size());
                double gap = Math.hypot(nx[0] - cx, nx[1] - cz);
                if (nx[3] == 2 && gap < 11) {
                    // The beam rests one block above the lower cap.
                    int by = Math.min(h, nx[2]) + 1;
                    // Three samples per block of gap keep the floored line free of holes. With
                    // posts about 8.98 blocks apart (60 * 2 * PI / 42) that is 27 steps.
                    int steps = (int) Math.ceil(gap * 3);
                    for (int s = 0; s <= steps; s++) {
                        double t = (double) s / steps;
                        int x = (int) Math.floor(cx + 0.5 + (nx[0] - cx) * t);
                        int z = (int) Math.floor(cz + 0.5 + (nx[1] - cz) * t);
                        out.put(x, by, z, Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                        // Second row to make the beam two wide, offset across the dominant axis.
                        if (Math.abs(nx[0] - cx) >= Math.abs(nx[1] - cz)) {
                            out.put(x, by, z + 1, Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                        } else {
                            out.put(x + 1, by, z, Mat.POLISHED_BLACKSTONE_BRICKS, 0);
                        }
                    }
                }
            }
            // Fallen column segment lying beside a broken post.
            if (post < 2) {
                // dir is tangent to the ring, one way or the other by parity of c. Near 45 degrees
                // both components round to ±1, and the segment lies diagonally with ALONG_X.
                double dir = Math.atan2(cz, cx) + Math.PI / 2 * (Math.floorMod(c, 2) == 0 ? 1 : -1);
                int sx = (int) Math.round(Math.cos(dir)), sz = (int) Math.round(Math.sin(dir));
                int axis = sx != 0 ? ALONG_X : ALONG_Z;
                // Two or three blocks, starting two cells off the post.
                for (int s = 2; s <= 3 + Math.floorMod(c, 2); s++) {
                    out.put(cx + sx * s, 0, cz + sz * s, Mat.POLISHED_BASALT, axis);
                }
            }
        }
    }

    // --- the dead ----------------------------------------------------------

    /** Field cells where battle remains may be strewn. */
    static boolean strewable(int x, int z) {
        // Remains go in the band 21 to 55 from the throne. The clearances are wider than the road
        // surfaces: |x| ≤ 7 against 3 for the king's road, 6.5 against 4.2 for gate roads.
        double r = Math.hypot(x, z);
        if (r < 21.0 || r > COLONNADE - 5) {
            return false;
        }
        if (Math.abs(x) <= 7 && z > 0 && z < 38) {
            return false; // the king's road
        }
        Road r2 = road(x, z);
        if (r2 != null && r2.distance < 6.5) {
            return false; // a gate road
        }
        for (Gate g : GATES) {
            if (Math.hypot(x - g.x, z - g.z) < 13) {
                return false; // the gate approaches stay clear
            }
        }
        // Also excluded: the rectangle x 25..43, z -21..-3.
        return x < 25 || x > 43 || z < -21 || z > -3;
    }

    static void remains(Out out) {
        // A 15x15 lattice 8 blocks apart, jittered by -3..2, with 38 sites in 100 kept, each then
        // tested by strewable().
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                if (Math.floorMod(hash(x, z, 71), 100) >= 38) {
                    continue;
                }
                int sx = x * 8 + Math.floorMod(hash(x, z, 73), 6) - 3;
                int sz = z * 8 + Math.floorMod(hash(x, z, 79), 6) - 3;
                if (!strewable(sx, sz)) {
                    continue;
                }
                switch (Math.floorMod(hash(x, z, 83), 4)) {
                    case 0 -> {
                        // Skull data is one of 16 values. Bone block data 1 and 2 equal ALONG_X
                        // and ALONG_Z.
                        out.put(sx, 0, sz, Mat.SKULL, Math.floorMod(hash(sx, sz, 85), 16));
                        out.put(sx + 1, -1, sz, Mat.BONE_BLOCK, 1);
                        out.put(sx, -1, sz + 1, Mat.BONE_BLOCK, 2);
                    }
                    case 1 -> {
                        out.put(sx, 0, sz, Mat.COBBLED_DEEPSLATE_SLAB, 0);
                        // Data 2 to 5 are the facing values.
                        out.put(sx + 1, 0, sz, Mat.COBBLED_DEEPSLATE_STAIRS, 2 + Math.floorMod(hash(sx, sz, 87), 4));
                        out.put(sx, 0, sz - 1, Mat.BLACKSTONE_BRICK_SLAB, 0);
                    }
                    case 2 -> {
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                if (grain(sx + dx, sz + dz) < 0.75) {
                                    out.put(sx + dx, -1, sz + dz, Mat.BASALT, 0); // a scorch
                                }
                            }
                        }
                        out.put(sx, 0, sz, Mat.SKULL, Math.floorMod(hash(sx, sz, 89), 16));
                    }
                    default -> {
                        out.put(sx, 0, sz, Mat.POLISHED_BASALT, 0);
                        out.put(sx + 1, 0, sz, Mat.COBBLED_DEEPSLATE_SLAB, 0);
                        out.put(sx, -1, sz + 1, Mat.SOUL_SOIL, 0);
                    }
                }
            }
        }
    }

    /** Cached fire and beacon positions, nearest to the centre first. */
    private static List<int[]> fires;

    /** Fire and beacon positions of all structures, sorted by horizontal distance from the centre. */
    static synchronized List<int[]> fires() {
        // Computed once under the class lock, and List.copyOf makes the cached list unmodifiable.
        // ArrayList.sort is stable, so equal distances keep placement order. The throne's fires
        // are included because collectFires passes true.
        if (fires == null) {
            List<int[]> all = collectFires();
            all.sort(Comparator.comparingDouble(f -> Math.hypot(f[0], f[2])));
            fires = List.copyOf(all);
        }
        return fires;
    }

    /** Collects every FIRE and BEACON placement from a dry run of the structures. */
    private static List<int[]> collectFires() {
        List<int[]> out = new ArrayList<>();
        EmberThroneField.structures((x, y, z, mat, data) -> {
            if (mat == Mat.FIRE || mat == Mat.BEACON) {
                out.add(new int[] {x, y, z});
            }
        }, true);
        return out;
    }

    // --- procedural bits (stateless, deterministic) -------------------------

    /** Large-scale wear noise. */
    static double wear(int x, int z) {
        return noise(x / 16.0, z / 16.0, 23);
    }

    /** Per-cell hash value in [0, 1). */
    static double grain(int x, int z) {
        // Values step by 0.001 from 0.000 to 0.999, so grain < 0.3 holds for 300 of every 1000
        // residues.
        return Math.floorMod(hash(x, z, 97), 1000) / 1000.0;
    }

    /**
     * The multiplies wrap in 32-bit int arithmetic, so the result can be negative. Every caller
     * reduces it with Math.floorMod, which keeps the remainder non-negative. The salt keeps
     * different uses of the same (x, z) independent.
     */
    static int hash(int x, int z, int salt) {
        int h = x * 374_761_393 + z * 668_265_263 + salt * 1_274_126_177;
        h = (h ^ (h >>> 13)) * 1_274_126_177;
        return h ^ (h >>> 16);
    }

    /** Two-octave value noise in [0, 1]. */
    static double noise(double x, double z, int salt) {
        // The weights sum to 1 and value() stays in [0, 1), so the result stays in [0, 1). The
        // second octave is sampled at 2.1x frequency, offset, and salted with salt + 1 so it does
        // not line up with the first.
        return 0.65 * value(x, z, salt) + 0.35 * value(x * 2.1 + 17.3, z * 2.1 - 5.7, salt + 1);
    }

    /**
     * Bilinear blend of the four lattice corner values with smoothstepped weights. The result
     * never leaves the range of those corners.
     */
    private static double value(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        // Smoothstep t^2*(3-2t) between the lattice corners.
        double tx = x - x0, tz = z - z0;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double c00 = corner(x0, z0, salt), c10 = corner(x0 + 1, z0, salt);
        double c01 = corner(x0, z0 + 1, salt), c11 = corner(x0 + 1, z0 + 1, salt);
        double a = c00 + (c10 - c00) * tx;
        double b = c01 + (c11 - c01) * tx;
        return a + (b - a) * tz;
    }

    private static double corner(int cx, int cz, int salt) {
        return Math.floorMod(hash(cx, cz, salt), 10_000) / 10_000.0;
    }
}

/*
 * Records the block plan emitted by UnsettingCity.build in sparse 16×16×16 arrays of short codes,
 * then lets Reconcile walk the envelope section by section and bring a World into line with it.
 * create fills the arrays and prunes them, while target and empty answer per-block and per-section
 * queries. Reconcile keeps its position between step calls, so the work can be spread over many
 * calls under change, scan and time limits.
 */
package com.example.mymod.unsetting;

/** Compact on-demand reference for {@link UnsettingCity}. */
public final class CityBlueprint {
    public record BuildEnvelope(int version, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Holds every block the build may emit, and its section counts fit SX, SY and SZ: x from -250
     * to 250 covers sections -16 to 15 (32), y from -3 to 73 covers -1 to 4 (6), and z from -124
     * to 751 covers -8 to 46 (55).
     */
    public static final BuildEnvelope ENVELOPE = new BuildEnvelope(2, -250, -3, -124, 250, 73, 751);
    private static final int SX = 32, SY = 6, SZ = 55;
    private final short[][] sections = new short[SX * SY * SZ][];

    /**
     * The offsets make the lowest section index 0; a position outside the grid returns -1, which
     * callers treat as having no planned blocks.
     */
    private static int section(int x, int y, int z) {
        int ax = (x >> 4) + 16, ay = (y >> 4) + 1, az = (z >> 4) + 8;
        return ax < 0 || ax >= SX || ay < 0 || ay >= SY || az < 0 || az >= SZ
                ? -1 : (az * SY + ay) * SX + ax;
    }

    /**
     * Packs the low 21 bits of each coordinate into one long, with x high and z low; negative
     * values wrap, so -1 becomes 2,097,151 in its field.
     */
    public static long key(int x, int y, int z) {
        return ((long) (x & 2097151) << 42) | ((long) (y & 2097151) << 21) | (z & 2097151);
    }

    /**
     * Position within a section: y in bits 8-11, z in bits 4-7 and x in bits 0-3, giving 0-4095.
     */
    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    public static CityBlueprint create() {
        CityBlueprint out = new CityBlueprint();
        // A block outside ENVELOPE aborts creation with IllegalStateException. Material ordinal 2
        // with state 5 encodes as 1 + 21 = 22, and air stays 0; only the low three bits of state
        // are kept.
        UnsettingCity.build((x, y, z, mat, state) -> {
            if (!ENVELOPE.contains(x, y, z)) {
                throw new IllegalStateException("City outside build envelope: " + x + "," + y + "," + z);
            }
            int id = section(x, y, z);
            short[] values = out.sections[id];
            if (values == null) out.sections[id] = values = new short[4096];
            values[index(x, y, z)] = mat == UnsettingCity.Mat.AIR
                    ? 0 : (short) (1 + (mat.ordinal() << 3 | state & 7));
        });
        // Air writes can leave an allocated section all zero, and nulling such sections lets empty
        // rely on a null check.
        for (int i = 0; i < out.sections.length; i++) {
            short[] s = out.sections[i];
            if (s == null) continue;
            boolean empty = true;
            for (short v : s) {
                if (v != 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) out.sections[i] = null;
        }
        return out;
    }

    /** Planned block code: 0 is air, otherwise 1 + (mat * 8 + state). */
    public int target(int x, int y, int z) {
        int id = section(x, y, z);
        short[] values = id < 0 ? null : sections[id];
        return values == null ? 0 : values[index(x, y, z)];
    }

    /** Whether a 16x16x16 world section certainly has no planned block. */
    public boolean empty(int x, int y, int z) {
        // The 16-cube at x, y, z spans up to two sections per axis, up to eight in all, when it is
        // not aligned to 16; Reconcile passes plan coordinates that may be shifted off the grid.
        for (int sy = y >> 4; sy <= (y + 15) >> 4; sy++)
            for (int sz = z >> 4; sz <= (z + 15) >> 4; sz++)
                for (int sx = x >> 4; sx <= (x + 15) >> 4; sx++) {
                    int id = section(sx << 4, sy << 4, sz << 4);
                    if (id >= 0 && sections[id] != null) return false;
                }
        return true;
    }

    public interface World {
        default boolean readySection(int x, int y, int z) { return true; }
        default boolean matches(int x, int y, int z, int target) { return get(x, y, z) == target; }
        boolean emptySection(int x, int y, int z);
        int get(int x, int y, int z);
        void set(int x, int y, int z, int target);
    }

    /** Resumable section-by-section reconciliation of world blocks against the plan. */
    public static final class Reconcile {
        private final CityBlueprint plan;
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private int x, y, z, cell;
        private boolean done;
        public int scanned, changed, skipped;

        public Reconcile(CityBlueprint plan, int originX, int originY, int originZ) {
            this.plan = plan;
            var e = ENVELOPE;
            // Each bound moves onto the world's 16-block grid and back into plan space. With
            // originX = 5, minX -250 becomes -245, floors to -256 and ends as -261, so walked
            // sections match world sections; cells outside the envelope are filtered in step.
            minX = ((e.minX + originX) & ~15) - originX;
            minY = ((e.minY + originY) & ~15) - originY;
            minZ = ((e.minZ + originZ) & ~15) - originZ;
            maxX = ((e.maxX + originX) & ~15) - originX;
            maxY = ((e.maxY + originY) & ~15) - originY;
            maxZ = ((e.maxZ + originZ) & ~15) - originZ;
            x = minX;
            y = minY;
            z = minZ;
        }

        public boolean done() {
            return done;
        }

        /**
         * Returns the current section's x origin in plan coordinates, not a chunk index.
         */
        public int chunkX() {
            return x;
        }

        public int chunkZ() {
            return z;
        }

        /**
         * y advances fastest, then x, then z, and done is set once z passes maxZ.
         */
        private void nextSection() {
            cell = 0;
            y += 16;
            if (y > maxY) {
                y = minY;
                x += 16;
            }
            if (x > maxX) {
                x = minX;
                z += 16;
            }
            if (z > maxZ) done = true;
        }

        /**
         * The counters reset on each call, so they describe only that call. The loop stops on
         * reaching maxChanges changes, on reaching maxScans scans, when the nanos budget runs out,
         * or at completion, and the method returns the changes made. Position and cell carry over,
         * so the next call resumes mid-section.
         */
        public int step(World world, int maxChanges, int maxScans, long nanos) {
            skipped = changed = scanned = 0;
            long deadline = System.nanoTime() + nanos;
            boolean ready = false;
            while (!done && changed < maxChanges && scanned < maxScans && System.nanoTime() < deadline) {
                // Readiness is checked on the first pass and at each section start; a section that
                // is not ready ends the call without moving, so it is retried on the next call.
                if (!ready || cell == 0) {
                    if (!world.readySection(x, y, z)) break;
                    ready = true;
                }
                // A section empty in both the plan and the world is passed over whole and counts
                // as one scan.
                if (cell == 0 && plan.empty(x, y, z) && world.emptySection(x, y, z)) {
                    scanned++;
                    skipped++;
                    nextSection();
                    continue;
                }
                // Decodes cell with the same layout as index: x in the low bits, z next, y high.
                int bx = x + (cell & 15);
                int by = y + (cell >> 8);
                int bz = z + ((cell >> 4) & 15);
                scanned++;
                if (CityBlueprint.ENVELOPE.contains(bx, by, bz)) {
                    int target = plan.target(bx, by, bz);
                    if (!world.matches(bx, by, bz, target)) {
                        world.set(bx, by, bz, target);
                        changed++;
                    }
                }
                if (++cell == 4096) nextSection();
            }
            return changed;
        }
    }
}

/*
 * Places a generated city into a server level, either all at once or as a resumable fill spread
 * over many calls. The synchronous path streams each block from UnsettingCity straight into
 * setBlock. The Plan path waits for an asynchronously built CityBlueprint and an optional dirty
 * fixture. Each place call then keeps a sliding window of chunk tickets around a chunk-major
 * cursor: first it replays fixture writes chunk by chunk, then the blueprint's Reconcile compares
 * blocks and rewrites those that differ. Both paths turn a material and a 3-bit variant into a
 * block state through state, which Plan precomputes into a palette. A Plan releases its tickets
 * when it finishes or is closed.
 */
package com.example.mymod.unsetting;

import com.example.mymod.kingarmor.boss.NewKingArena;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Places the city directly with setBlock. */
public final class UnsettingCityBuilder {

    /**
     * Distance along z between a slot's arena center and its city origin, so the city sits away
     * from the arena it is paired with.
     */
    public static final int OFFSET = 1024;

    private UnsettingCityBuilder() {}

    /**
     * Derives the city origin from the same slot numbering NewKingArena uses, shifted by OFFSET on
     * z only.
     */
    public static BlockPos origin(int slot) {
        return NewKingArena.centerForSlot(slot).m_7918_(0, 0, OFFSET);
    }

    /** Synchronous placement of the whole city. */
    public static int build(ServerLevel level, BlockPos origin) {
        // A one-element array acts as a mutable counter because the lambda cannot assign a
        // captured local. Each callback from UnsettingCity is one write, so the returned count is
        // the number of setBlock calls, including ones that left the block unchanged.
        int[] placed = {0};
        UnsettingCity.build((x, y, z, m, v) -> {
            level.m_7731_(origin.m_7918_(x, y, z), state(m, v), 0x22);
            placed[0]++;
        });
        return placed[0];
    }

    /**
     * The blueprint is started on a common-pool thread when the class initialises and is shared by
     * every Plan. place returns 0 until it completes, so no server tick blocks on its creation.
     */
    private static final java.util.concurrent.CompletableFuture<CityBlueprint> BLUEPRINT =
            java.util.concurrent.CompletableFuture.supplyAsync(CityBlueprint::create);

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Tickets are keyed by UUID so that each Plan's random owner keeps its requests and releases
     * separate from other concurrent plans.
     */
    private static final net.minecraft.server.level.TicketType<java.util.UUID> BUILD_TICKET =
            net.minecraft.server.level.TicketType.m_9462_("fw_city_build", java.util.UUID::compareTo);

    /** Timed, resumable fill, optionally seeded from the dirty fixture first. */
    public static final class Plan implements AutoCloseable {
        /** Time budget per place call: 3 ms. */
        private static final long SLICE_NANOS = 3_000_000L;
        /** Read-ahead on the loading frontier. The cursor is chunk-major, so this is
         *  the number of chunks the fill keeps requested ahead of the one it writes. */
        private static final int PREFETCH = 12;
        /** Tickets more than this many chunks behind the cursor are released. */
        private static final int KEEP_BEHIND = 32;
        /** Maximum writes per call. */
        private static final int WRITES = 2048;

        /**
         * Fields below hold one build's state across calls. Phase order is seed, which is skipped
         * unless enabled, then the reconcile fill; seedDone marks the switch.
         */
        private final ServerLevel level;
        private final net.minecraft.core.BlockPos origin;
        private final java.util.UUID owner = java.util.UUID.randomUUID();
        private final java.util.List<net.minecraft.world.level.ChunkPos> chunks = new java.util.ArrayList<>();
        // request index -> the chunk whose ticket it holds; the oldest entry is the lowest index
        private final java.util.NavigableMap<Integer, net.minecraft.world.level.ChunkPos> tickets =
                new java.util.TreeMap<>();
        private final CityBuildMetrics metrics;
        private java.util.concurrent.CompletableFuture<DirtyCityFixture> dirtyFuture;
        private DirtyCityFixture dirty;
        // chunks holding dirty writes only
        private java.util.List<net.minecraft.world.level.ChunkPos> seedChunks;
        private int seedIndex;
        private int seedCell;
        private int requested;
        private boolean seedDone;
        private boolean closed;
        private CityBlueprint blueprint;
        private CityBlueprint.Reconcile scan;
        // block code -> block state
        private net.minecraft.world.level.block.state.BlockState[] palette;
        // chunk/section caches across the feeds: cells walk one chunk at a time
        private net.minecraft.world.level.chunk.LevelChunk chunk;
        private final net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        /**
         * Chunk grid bounds of the blueprint envelope; together with width they map a chunk to its
         * index in chunks as (cz - minCZ) * width + (cx - minCX).
         */
        private final int minCX;
        private final int minCZ;
        private final int width;
        /**
         * Last fill-phase cursor, used only by progress; it stays 0 during seeding.
         */
        private int lastIndex;

        private Plan(ServerLevel level, net.minecraft.core.BlockPos origin) {
            this.level = level;
            this.origin = origin.m_7949_();
            var env = CityBlueprint.ENVELOPE;
            // Arithmetic shift by 4 floors toward negative infinity, so negative block coordinates
            // land in the right chunk. For example, origin x 1000 with envelope x from -40 to 40
            // gives chunks 60 to 65 and width 6.
            minCX = (origin.m_123341_() + env.minX()) >> 4;
            minCZ = (origin.m_123343_() + env.minZ()) >> 4;
            int maxCX = (origin.m_123341_() + env.maxX()) >> 4;
            int maxCZ = (origin.m_123343_() + env.maxZ()) >> 4;
            width = maxCX - minCX + 1;
            // Rows of z, each walked along x, so list order matches the index formula used for the
            // fill cursor.
            for (int cz = minCZ; cz <= maxCZ; ++cz)
                for (int cx = minCX; cx <= maxCX; ++cx) chunks.add(new net.minecraft.world.level.ChunkPos(cx, cz));
            // Seeding runs only when both environment variables are set, the first to exactly "1".
            // Otherwise seedDone starts true and no fixture is read.
            boolean seedDirty = "1".equals(System.getenv("FW_TRIAL_CHECK_DIRTY"))
                    && System.getenv("FW_TRIAL_CHECK") != null;
            dirtyFuture = seedDirty ? java.util.concurrent.CompletableFuture.supplyAsync(DirtyCityFixture::read) : null;
            seedDone = !seedDirty;
            metrics = new CityBuildMetrics(level.m_7654_(), seedDirty);
        }

        /**
         * Also false while scan is still null, so a plan is never done before its first productive
         * call.
         */
        public boolean done() {
            return seedDone && scan != null && scan.done();
        }

        public boolean closed() {
            return closed;
        }

        public long elapsedTicks() {
            return metrics.ticks();
        }

        /**
         * Fraction of chunks the fill cursor has passed. For example, cursor 30 of 120 chunks
         * gives 0.25; it is clamped to 1 and jumps to 1 once done.
         */
        public float progress() {
            return done() ? 1.0f : chunks.isEmpty() ? 0.0f : Math.min(1.0f, (float) lastIndex / chunks.size());
        }

        /** Requests tickets up to PREFETCH chunks ahead of the cursor and releases
         *  those more than KEEP_BEHIND chunks behind it. */
        private void window(java.util.List<net.minecraft.world.level.ChunkPos> order, int index) {
            // requested is an index into whichever order list is passed, so it stays valid only
            // while the list does not change; releaseTickets resets it to 0 when the phase
            // switches. With index 10 at most indexes up to 21 get requested, at one or two per
            // call.
            long t0 = System.nanoTime();
            // fewer requests per call while the server is slow
            int budget = level.m_7654_().m_129903_() > 30f ? 1 : 2;
            for (int sent = 0; sent < budget && requested < order.size() && requested < index + PREFETCH; ++sent) {
                var pos = order.get(requested);
                level.m_7726_().m_8387_(BUILD_TICKET, pos, 0, owner);
                tickets.put(requested, pos);
                ++requested;
            }
            // The map is ordered by request index, so polling the first entry releases the oldest
            // tickets until none is more than KEEP_BEHIND behind the cursor.
            while (!tickets.isEmpty() && tickets.firstKey() < index - KEEP_BEHIND) {
                var pos = tickets.pollFirstEntry().getValue();
                level.m_7726_().m_8438_(BUILD_TICKET, pos, 0, owner);
            }
            metrics.ticketNanos += System.nanoTime() - t0;
        }

        /**
         * Besides dropping every ticket, this clears the chunk and section caches so the next
         * phase cannot read through a chunk whose ticket is gone.
         */
        private void releaseTickets() {
            for (var pos : tickets.values())
                level.m_7726_().m_8438_(BUILD_TICKET, pos, 0, owner);
            tickets.clear();
            requested = 0;
            chunk = null;
            section = null;
        }

        /** @return blocks newly placed this call. */
        public int place(int budgetBlocks) {
            // The finally block below also times the early returns, so metrics cover waiting and
            // setup calls too.
            if (closed || done()) return 0;
            long t0 = System.nanoTime();
            try {
            if (!BLUEPRINT.isDone() || (dirtyFuture != null && !dirtyFuture.isDone())) return 0;
            // The first call after both futures complete only builds the scan and palette, and
            // returns 0 without writing.
            if (scan == null) {
                blueprint = BLUEPRINT.join();
                scan = new CityBlueprint.Reconcile(blueprint,
                        origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
                var mats = UnsettingCity.Mat.values();
                // Each material gets eight variant slots after slot 0, at 1 + (ordinal * 8 + v).
                // For example, ordinal 3 with variant 5 is slot 30. Slot 0 holds the same state as
                // Mat.AIR.
                palette = new net.minecraft.world.level.block.state.BlockState[1 + mats.length * 8];
                palette[0] = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
                for (var m : mats)
                    for (int v = 0; v < 8; ++v)
                        palette[1 + (m.ordinal() << 3 | v)] = state(m, v);
                if (dirtyFuture != null) {
                dirty = dirtyFuture.join();
                dirtyFuture = null;
                // Fixture chunks are addressed relative to the origin's chunk. Filtering keeps the
                // row order of chunks, so seeding also walks chunk-major.
                seedChunks = chunks.stream().filter(c -> dirty.hasChunk(
                        c.f_45578_ - (origin.m_123341_() >> 4), c.f_45579_ - (origin.m_123343_() >> 4))).toList();
                }
                return 0;
            }
            // In the fill phase the cursor is the chunk the scan is currently on, converted from
            // origin-relative block coordinates to a chunks index. In the seed phase it is simply
            // the position in seedChunks.
            int cursor = seedDone
                    ? (((scan.chunkZ() + origin.m_123343_()) >> 4) - minCZ) * width
                              + (((scan.chunkX() + origin.m_123341_()) >> 4) - minCX)
                    : seedIndex;
            if (seedDone) lastIndex = cursor;
            window(seedDone ? chunks : seedChunks, cursor);
            // Tickets are still advanced before this check, so chunks keep loading while writes
            // pause under heavy tick times.
            if (level.m_7654_().m_129903_() > 40f) {
                ++metrics.throttled;
                return 0;
            }
            long remaining = SLICE_NANOS - (System.nanoTime() - t0);
            if (remaining <= 0) return 0;
            if (!seedDone) return seed(Math.min(WRITES, budgetBlocks), t0 + SLICE_NANOS);
            // Writes are capped both by the caller's budget and by WRITES. The time left in the 3
            // ms slice is passed on so the scan stops on the same deadline.
            int placed = scan.step(world, Math.min(WRITES, budgetBlocks), 32_768, remaining);
            metrics.changed += placed;
            metrics.scanned += scan.scanned;
            metrics.skipped += scan.skipped;
            // Tickets are released as soon as the last chunk reconciles rather than waiting for
            // close.
            if (done()) {
                releaseTickets();
                metrics.finish();
            }
            return placed;
            } finally {
                long spent = System.nanoTime() - t0;
                metrics.stepNanos += spent;
                metrics.maxStepNanos = Math.max(metrics.maxStepNanos, spent);
            }
        }

        /**
         * Resumes exactly where the last call stopped through seedIndex and seedCell. It stops at
         * the first chunk that is not yet loaded, counting a wait, instead of skipping ahead. If
         * seedChunks is empty, the first call finishes seeding at once.
         */
        private int seed(int limit, long deadline) {
            int placed = 0;
            while (seedIndex < seedChunks.size() && placed < limit && System.nanoTime() < deadline) {
                var pos = seedChunks.get(seedIndex);
                var loaded = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                if (loaded == null) {
                    ++metrics.waiting;
                    break;
                }
                var cells = dirty.chunk(pos.f_45578_ - (origin.m_123341_() >> 4), pos.f_45579_ - (origin.m_123343_() >> 4));
                while (seedCell < cells.size() && placed < limit && System.nanoTime() < deadline) {
                    var cell = cells.get(seedCell++);
                    at.m_122178_(origin.m_123341_() + cell.x(), origin.m_123342_() + cell.y(), origin.m_123343_() + cell.z());
                    long write = System.nanoTime();
                    level.m_7731_(at, palette[cell.code()], 0x32);
                    metrics.seedNanos += System.nanoTime() - write;
                    ++placed;
                }
                // The chunk advances only when all its cells are written, so a deadline or limit
                // in mid-chunk resumes at the next cell.
                if (seedCell == cells.size()) {
                    seedCell = 0;
                    ++seedIndex;
                }
            }
            metrics.seedChanged += placed;
            // Switching phase releases tickets and resets requested, so the window restarts from
            // index 0 of chunks for the fill.
            if (seedIndex == seedChunks.size()) {
                seedDone = true;
                releaseTickets();
                dirty = null;
                LOGGER.info("CITY FIXTURE old=fe85fd0^ dirtyWrites={} preparedTicks={}",
                        metrics.seedChanged, metrics.ticks());
            }
            return placed;
        }

        private net.minecraft.world.level.chunk.LevelChunkSection section;

        /**
         * Adapter through which the Reconcile scan reads and writes the level in origin-relative
         * coordinates, reusing the cached chunk and section between calls.
         */
        private final CityBlueprint.World world = new CityBlueprint.World() {
            @Override
            public boolean readySection(int x, int y, int z) {
                // Binary + binds tighter than >>, so the chunk is (origin + x) >> 4. The chunk is
                // looked up again only when the column changes. A null result, meaning not loaded,
                // makes the scan wait.
                long t0 = System.nanoTime();
                int cx = origin.m_123341_() + x >> 4, cz = origin.m_123343_() + z >> 4;
                if (chunk == null || chunk.m_7697_().f_45578_ != cx || chunk.m_7697_().f_45579_ != cz)
                    chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk != null) section = chunk.m_183278_(chunk.m_151564_(origin.m_123342_() + y));
                metrics.readyNanos += System.nanoTime() - t0;
                if (chunk == null) ++metrics.waiting;
                return chunk != null;
            }

            @Override
            public boolean emptySection(int x, int y, int z) {
                // Reads the section cached by readySection; callers must have had readySection
                // return true for this position.
                return section.m_188008_();
            }

            @Override
            public int get(int x, int y, int z) {
                // Reads by code are not supported here; the scan must compare through matches.
                throw new UnsupportedOperationException("use matches");
            }

            @Override
            public boolean matches(int x, int y, int z, int code) {
                long t0 = System.nanoTime();
                // Local coordinates are (origin + offset) & 15, since + binds before &. Comparison
                // is by reference, which works because block states are shared instances.
                // Materials mapped to the same state compare equal to each other.
                var state = section.m_62982_(x + origin.m_123341_() & 15, y + origin.m_123342_() & 15, z + origin.m_123343_() & 15);
                metrics.readNanos += System.nanoTime() - t0;
                return state == palette[code];
            }

            @Override
            public void set(int x, int y, int z, int code) {
                long t0 = System.nanoTime();
                // Reuses the mutable position so each write allocates no BlockPos.
                at.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                level.m_7731_(at, palette[code], 0x32);
                metrics.writeNanos += System.nanoTime() - t0;
            }
        };

        /**
         * Safe to call more than once; the closed flag also makes later place calls return 0.
         */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            releaseTickets();
            dirty = null;
            metrics.cancel();
        }
    }

    /**
     * Returns an idle plan; nothing loads or writes until place is called.
     */
    public static Plan plan(ServerLevel level, BlockPos origin) {
        return new Plan(level, origin);
    }

    /**
     * Only the low two bits choose the direction, so variants 4 to 7 repeat 0 to 3 and bit 4 stays
     * free for a stair's half.
     */
    private static net.minecraft.core.Direction facing(int v) {
        return switch (v & 3) {
            case 0 -> net.minecraft.core.Direction.NORTH;
            case 1 -> net.minecraft.core.Direction.EAST;
            case 2 -> net.minecraft.core.Direction.SOUTH;
            default -> net.minecraft.core.Direction.WEST;
        };
    }

    /**
     * Several materials share a state (GOLD_BLOCK and THRONE_GOLD, QUARTZ_BRICKS and THRONE_STEP,
     * SLIT and TENT_DARK), so their palette entries are equal. For the standing banner, ((v + 2) &
     * 3) * 4 gives rotation 8 for v 0 and 12 for v 1. Upper stair halves come from variant bit 4
     * only for the sandstone and quartz stairs.
     */
    static net.minecraft.world.level.block.state.BlockState state(UnsettingCity.Mat m, int v) {
        return switch (m) {
            case TEST_BARRIER -> Blocks.f_50375_.m_49966_();
            case FOUNDATION -> Blocks.f_50080_.m_49966_();
            case AIR -> Blocks.f_50016_.m_49966_();
            case LADDER -> Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing(v));
            case SMOOTH_QUARTZ -> Blocks.f_50472_.m_49966_();
            case QUARTZ_BRICKS -> Blocks.f_50714_.m_49966_();
            case CHISELED_QUARTZ -> Blocks.f_50282_.m_49966_();
            case QUARTZ_PILLAR -> Blocks.f_50283_.m_49966_();
            case SMOOTH_SANDSTONE -> Blocks.f_50471_.m_49966_();
            case CUT_SANDSTONE -> Blocks.f_50064_.m_49966_();
            case CHISELED_SANDSTONE -> Blocks.f_50063_.m_49966_();
            case SANDSTONE_STAIRS -> Blocks.f_50636_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, facing(v))
                    .m_61124_(StairBlock.f_56842_, (v & 4) != 0 ? Half.TOP : Half.BOTTOM);
            case QUARTZ_STAIRS -> Blocks.f_50284_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, facing(v))
                    .m_61124_(StairBlock.f_56842_, (v & 4) != 0 ? Half.TOP : Half.BOTTOM);
            case QUARTZ_SLAB -> Blocks.f_50413_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            case WHITE_TERRACOTTA -> Blocks.f_50287_.m_49966_();
            case GOLD_BLOCK, THRONE_GOLD -> Blocks.f_50074_.m_49966_();
            case RAW_GOLD_BLOCK -> Blocks.f_152600_.m_49966_();
            case STRIPPED_BIRCH -> Blocks.f_50006_.m_49966_();
            case BIRCH_PLANKS -> Blocks.f_50742_.m_49966_();
            case GLASS_PANE -> Blocks.f_50185_.m_49966_();
            case ROOF -> Blocks.f_152578_.m_49966_();
            case ROOF_STAIRS -> Blocks.f_152582_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, facing(v))
                    .m_61124_(StairBlock.f_56842_, Half.BOTTOM);
            case LANTERN -> Blocks.f_50681_.m_49966_();
            case BANNER_SUN -> Blocks.f_50434_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing(v));
            case POLISHED_ANDESITE -> Blocks.f_50387_.m_49966_();
            case CALCITE -> Blocks.f_152497_.m_49966_();
            case GATE_BARS -> Blocks.f_50183_.m_49966_();
            case DARK_OAK_PLANKS -> Blocks.f_50745_.m_49966_();
            case DARK_OAK_LOG -> Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
            case OAK_FENCE -> Blocks.f_50132_.m_49966_();
            case SPRUCE_LOG -> Blocks.f_50000_.m_49966_();
            case SPRUCE_PLANKS -> Blocks.f_50741_.m_49966_();
            case WHITE_WOOL -> Blocks.f_50041_.m_49966_();
            case HAY -> Blocks.f_50335_.m_49966_();
            case BLACK_WOOL -> Blocks.f_50109_.m_49966_();
            case GRAY_WOOL -> Blocks.f_50101_.m_49966_();
            // standing banner rotation in sixteenths, turned half around from facing(v)
            case BANNER_NIGHT -> Blocks.f_50429_.m_49966_().m_61124_(BannerBlock.f_49007_, (v + 2 & 3) * 4);
            case BARREL -> Blocks.f_50618_.m_49966_();
            case COARSE_DIRT -> Blocks.f_50546_.m_49966_();
            case PODZOL -> Blocks.f_50599_.m_49966_();
            case GRASS -> Blocks.f_50440_.m_49966_();
            case DIRT -> Blocks.f_50493_.m_49966_();
            case CAMPFIRE_OUT -> Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false);
            case THRONE_STEP -> Blocks.f_50714_.m_49966_();
            case RED_WOOL -> Blocks.f_50108_.m_49966_();
            case CARPET_RED -> Blocks.f_50350_.m_49966_();
            case END_ROD -> Blocks.f_50489_.m_49966_();
            case SLIT -> Blocks.f_50505_.m_49966_();
            case SUNFLOWER -> Blocks.f_50355_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER);
            case SUNFLOWER_TOP -> Blocks.f_50355_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER);
            case SHORT_GRASS -> Blocks.f_50034_.m_49966_();
            case YELLOW_WOOL -> Blocks.f_50098_.m_49966_();
            case CHAIN_Y -> Blocks.f_50184_.m_49966_();
            case COBBLE -> Blocks.f_50652_.m_49966_();
            case TENT_DARK -> Blocks.f_50505_.m_49966_();
            case LOG_X -> Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
            case LOG_Z -> Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
            case SPRUCE_STAIRS -> Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, facing(v));
            case STRIPPED_SPRUCE -> Blocks.f_50005_.m_49966_();
            case ROOF_BRICK -> Blocks.f_50193_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, facing(v))
                    .m_61124_(StairBlock.f_56842_, Half.BOTTOM);
            case CHAIN_Z -> Blocks.f_50184_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
            case ROSE -> Blocks.f_50357_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER);
            case ROSE_TOP -> Blocks.f_50357_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER);
            case CHAIN_X -> Blocks.f_50184_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
            // The low two bits of the variant choose one of four potted blocks.
            case POTTED_FLOWER -> switch (v & 3) {
                case 0 -> Blocks.f_50237_.m_49966_();
                case 1 -> Blocks.f_50233_.m_49966_();
                case 2 -> Blocks.f_50238_.m_49966_();
                default -> Blocks.f_50236_.m_49966_();
            };
            case OAK_LOG -> Blocks.f_49999_.m_49966_();
            case OLIVE_LEAVES -> Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case CYPRESS_LEAVES -> Blocks.f_50051_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case POLISHED_DIORITE -> Blocks.f_50281_.m_49966_();
            case IRON_BLOCK -> Blocks.f_50075_.m_49966_();
            case LAPIS -> Blocks.f_50060_.m_49966_();
            case SEA_LANTERN -> Blocks.f_50386_.m_49966_();
            case LIGHT_BLUE_WOOL -> Blocks.f_50097_.m_49966_();
            case WATER -> Blocks.f_49990_.m_49966_();
            case SPRUCE_FENCE -> Blocks.f_50479_.m_49966_();
        };
    }
}

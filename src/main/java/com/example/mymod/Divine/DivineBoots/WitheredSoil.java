package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WitheredSoilPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A wave that withers the soil around a step.
 * <p>
 * The wave spreads outward from the step over several ticks and replaces each natural block at the
 * moment it is reached. The border is ragged rather than a clean sphere.
 * <p>
 * Only natural terrain blocks are affected.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WitheredSoil {
    /**
     * How far the wave spreads.
     */
    public static final int RADIUS = 6;

    /** Radius over which the natural ground count is made. */
    public static final int COUNT_RADIUS = 4;

    /** How many natural blocks are needed before this counts as open ground. */
    public static final int NEEDED = 6;

    /** Ticks the wave takes per block of distance from the step. */
    public static final double PACE = 3.2D;

    /** How much the border breaks up. */
    public static final double RAGGED = 0.9D;

    /**
     * Pending waves for all dimensions. Each wave advances only while its own dimension ticks, and
     * any waves left when the server stops are discarded.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    public record Cell(BlockPos pos, int delay) {
    }

    private static final class Job {
        final ResourceKey<Level> dimension;
        final List<Cell> cells;
        final long start;
        int cursor;

        Job(final ResourceKey<Level> dimension, final List<Cell> cells, final long start) {
            this.dimension = dimension;
            this.cells = cells;
            this.start = start;
        }
    }

    private WitheredSoil() {
    }

    /** Only natural terrain blocks are withered. */
    public static boolean isNatural(final BlockState state) {
        final Block block = state.m_60734_();
        return block == Blocks.f_50069_ || block == Blocks.f_50122_ || block == Blocks.f_50228_
                || block == Blocks.f_50334_ || block == Blocks.f_50440_ || block == Blocks.f_50493_
                || block == Blocks.f_50546_ || block == Blocks.f_50599_ || block == Blocks.f_49994_
                || block == Blocks.f_50129_;
    }

    /** Whether there are at least {@value #NEEDED} natural blocks within {@value #COUNT_RADIUS} of the position. */
    public static boolean enoughGround(final BlockGetter level, final BlockPos feet) {
        int natural = 0;
        // This scans the 9x9x9 cube, not a sphere, and returns as soon as NEEDED natural blocks
        // are found.
        for (BlockPos nearby :
            BlockPos.m_121940_(
                        feet.m_7918_(-COUNT_RADIUS, -COUNT_RADIUS, -COUNT_RADIUS),
                        feet.m_7918_(COUNT_RADIUS, COUNT_RADIUS, COUNT_RADIUS))) {
            if (isNatural(level.m_8055_(nearby)) && ++natural >= NEEDED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cells to affect, each with the tick on which the wave reaches it, sorted by that tick. The
     * wave's shape and timing depend only on the position, the surrounding blocks and the seed.
     */
    public static List<Cell> plan(final BlockGetter level, final BlockPos feet, final long seed) {
        final List<Cell> cells = new ArrayList<>();
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    // Cells within 5.6 always pass the cut below, cells beyond 6.5 never do, and
                    // the noise decides those in between.
                    final double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Noise on the threshold gives a ragged border rather than a clean sphere.
                    if (dist > RADIUS + 0.5D - RAGGED * noise(seed, dx, dy, dz, 0)) {
                        continue;
                    }
                    cursor.m_122178_(feet.m_123341_() + dx, feet.m_123342_() + dy, feet.m_123343_() + dz);
                    // The plan reads the current blocks, so the same seed gives the same wave only
                    // over unchanged terrain.
                    if (!isNatural(level.m_8055_(cursor))) {
                        continue;
                    }
                    // The delay is always at least 1, so nothing is replaced on the tick the wave
                    // is queued. Example: at distance 2, 6.4 plus noise below 1.6 rounds to 6, 7
                    // or 8, giving a delay of 7 to 9.
                    final int delay = 1 + (int) Math.round(dist * PACE + 1.6D * noise(seed, dx, dy, dz, 1));
                    cells.add(new Cell(cursor.m_7949_(), delay));
                }
            }
        }
        // Sorting by delay lets the tick handler stop at the first cell not yet due. length
        // depends on this order as well.
        cells.sort(Comparator.comparingInt(Cell::delay));
        return cells;
    }

    /** Ticks from step to last block. */
    public static int length(final List<Cell> cells) {
        // This depends on plan's sort. An empty list gives 0.
        return cells.isEmpty() ? 0 : cells.get(cells.size() - 1).delay();
    }

    /** A deterministic value in {@code [0, 1)} for a cell and a purpose - a pure function of the seed. */
    static double noise(final long seed, final int x, final int y, final int z, final int purpose) {
        long mix = seed ^ (0x9E3779B97F4A7C15L * (purpose + 1))
                ^ ((long) x * 7146057691288625177L) ^ ((long) y * 0x85157AF5L) ^ ((long) z * 2685821657736338717L);
        mix = (mix ^ (mix >>> 33)) * 0xFF51AFD7ED558CCDL;
        mix = (mix ^ (mix >>> 33)) * 0xC4CEB9FE1A85EC53L;
        mix = mix ^ (mix >>> 33);
        // The top 53 bits scaled by 2^-53 give a value in [0, 1) that never reaches 1.
        return (mix >>> 11) * (1.0D / (1L << 53));
    }

    /** Plans the wave around the position, notifies nearby clients and queues it. */
    public static void wither(final ServerPlayer near, final BlockPos feet) {
        final ServerLevel level = near.m_284548_();
        // The seed is the only random input. The packet carries just the position and the seed,
        // and plan over the same blocks gives the same wave.
        final long seed = level.m_213780_().m_188505_();
        final List<Cell> cells = plan(level, feet, seed);
        // An empty plan sends nothing and queues nothing.
        if (cells.isEmpty()) {
            return;
        }
        ModMessages.sendToTrackingAndSelf(new WitheredSoilPacket(feet, seed), near);
        // Delays count from the game time at which the wave is queued.
        JOBS.add(new Job(level.m_46472_(), cells, level.m_46467_()));
    }

    @SubscribeEvent
    public static void onLevelTick(final TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || JOBS.isEmpty()) {
            return;
        }
        final long now = level.m_46467_();
        final BlockState replacement = Blocks.f_50062_.m_49966_();
        final Iterator<Job> jobs = JOBS.iterator();
        while (jobs.hasNext()) {
            final Job job = jobs.next();
            if (job.dimension != level.m_46472_()) {
                continue;
            }
            final long age = now - job.start;
            // This consumes every cell now due, so cells missed while the dimension was not
            // ticking are all applied at once.
            while (job.cursor < job.cells.size() && job.cells.get(job.cursor).delay() <= age) {
                final BlockPos pos = job.cells.get(job.cursor++).pos();
                // Re-checked at the moment it is reached - if something already changed the block, it
                // is left alone.
                if (level.m_46749_(pos) && isNatural(level.m_8055_(pos))) {
                    // The cursor has already moved past this cell, so a cell skipped by the check
                    // above is never retried.
                    level.m_7731_(pos, replacement, 3);
                }
            }
            // A job is removed once its last cell has been consumed.
            if (job.cursor >= job.cells.size()) {
                jobs.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        JOBS.clear();
    }
}

/*
 * Keeps chunk tickets along the path a server-side cast will fly in the next ten ticks, and serves
 * as a block view for ray clipping that reports unloaded terrain instead of reading it as air.
 * prepare walks the path in FLIGHT_SPEED steps, gathers the chunk columns each step crosses, drops
 * this cast's tickets for columns no longer needed and adds tickets for new ones. clipReady runs a
 * clip whose block reads all pass through readyChunk, which flags any missing chunk so the hit is
 * discarded. release must run when the cast is done, or its tickets stay in place.
 */
package com.example.mymod.trident;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class GrandJudgmentFlightChunks implements BlockGetter {
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "fantasyweapons_grand_judgment", UUID::compareTo, 320);
    private static final int TICKET_RADIUS = 0;
    /**
     * Ten steps at 18 blocks look up to 180 blocks ahead.
     */
    private static final int LOOKAHEAD_TICKS = 10;
    private static final int SHAPE_MARGIN = 1;

    private final ServerLevel level;
    private final ServerChunkCache chunks;
    private final UUID castId;
    /**
     * Chunks this cast currently holds a ticket on; needed is scratch space rebuilt by every
     * prepare.
     */
    private final Set<ChunkPos> held = new HashSet<>();
    private final Set<ChunkPos> needed = new HashSet<>();
    /**
     * Both flags are set only for the length of one clipReady call.
     */
    private boolean missingTerrain;
    private boolean mayLoadMissing;

    GrandJudgmentFlightChunks(ServerLevel level, UUID castId) {
        this.level = level;
        this.chunks = level.m_7726_();
        this.castId = castId;
    }

    /** Tickets the columns along the next lookahead ticks of flight and releases the rest. */
    void prepare(Vec3 from, Vec3 direction, double available) {
        needed.clear();
        Vec3 cursor = from;
        double remaining = available;
        // With 25 blocks available: step 18, then step 7, then remaining is 0 and the loop stops
        // after two steps.
        for (int tick = 1; tick <= LOOKAHEAD_TICKS && remaining > 0.0d; tick++) {
            double step = Math.min(remaining, GrandJudgmentClientState.FLIGHT_SPEED);
            Vec3 next = cursor.m_82549_(direction.m_82490_(step));
            collectColumns(cursor, next, needed);
            cursor = next;
            remaining -= step;
        }
        held.removeIf(chunk -> {
            if (needed.contains(chunk)) {
                return false;
            }
            // Drop only the ticket owned by this cast, leaving vanilla and
            // other-mod tickets independently reference counted.
            chunks.m_8438_(TICKET, chunk, TICKET_RADIUS, castId);
            return true;
        });
        for (ChunkPos chunk : needed) {
            // add returns false for chunks already held, so each chunk gets at most one ticket
            // from this cast.
            if (held.add(chunk)) {
                // Newly requested chunks may arrive later; clipReady rejects
                // hits while any column read is still unavailable instead of
                // reading it as air.
                chunks.m_8387_(TICKET, chunk, TICKET_RADIUS, castId);
            }
        }
    }

    static void collectColumns(Vec3 from, Vec3 to, Set<ChunkPos> output) {
        BlockPos min = BlockPos.m_274561_(Math.min(from.f_82479_, to.f_82479_) - SHAPE_MARGIN,
                0.0d, Math.min(from.f_82481_, to.f_82481_) - SHAPE_MARGIN);
        BlockPos max = BlockPos.m_274561_(Math.max(from.f_82479_, to.f_82479_) + SHAPE_MARGIN,
                0.0d, Math.max(from.f_82481_, to.f_82481_) + SHAPE_MARGIN);
        // Shifting by 4 gives the chunk index, so blocks 29 to 34 span columns 1 and 2; the
        // arithmetic shift maps block -1 to column -1.
        int minX = min.m_123341_() >> 4;
        int maxX = max.m_123341_() >> 4;
        int minZ = min.m_123343_() >> 4;
        int maxZ = max.m_123343_() >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                output.add(new ChunkPos(x, z));
            }
        }
    }

    /**
     * Drops every ticket this cast holds; a later prepare starts again from none.
     */
    void release() {
        for (ChunkPos chunk : held) {
            chunks.m_8438_(TICKET, chunk, TICKET_RADIUS, castId);
        }
        held.clear();
    }

    @Nullable
    BlockHitResult clipReady(ClipContext context, boolean allowSynchronousLoad) {
        missingTerrain = false;
        mayLoadMissing = allowSynchronousLoad;
        try {
            BlockHitResult result = m_45547_(context);
            // Any read of an unavailable chunk during the clip discards the whole hit, even a hit
            // found before that read.
            return missingTerrain ? null : result;
        } finally {
            // Reset so block reads made outside a clip never fall back to level.m_6325_.
            mayLoadMissing = false;
        }
    }

    @Nullable
    private LevelChunk readyChunk(BlockPos position) {
        int chunkX = position.m_123341_() >> 4;
        int chunkZ = position.m_123343_() >> 4;
        LevelChunk chunk = chunks.m_7131_(chunkX, chunkZ);
        // Only the first missing chunk per clip uses the level fallback; later misses set
        // missingTerrain.
        if (chunk == null && mayLoadMissing) {
            mayLoadMissing = false;
            return level.m_6325_(chunkX, chunkZ);
        }
        if (chunk == null) {
            missingTerrain = true;
        }
        return chunk;
    }

    @Override
    public BlockState m_8055_(BlockPos position) {
        // Positions that pass m_151570_ get a fixed state without touching any chunk.
        if (m_151570_(position)) {
            return Blocks.f_50626_.m_49966_();
        }
        LevelChunk chunk = readyChunk(position);
        // A missing chunk reads as the default state here, but clipReady has already been flagged
        // to discard the result.
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(position);
    }

    @Override
    public FluidState m_6425_(BlockPos position) {
        if (m_151570_(position)) {
            return Fluids.f_76191_.m_76145_();
        }
        LevelChunk chunk = readyChunk(position);
        return chunk == null ? Fluids.f_76191_.m_76145_() : chunk.m_6425_(position);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos position) {
        if (m_151570_(position)) {
            return null;
        }
        LevelChunk chunk = readyChunk(position);
        return chunk == null ? null : chunk.m_7702_(position);
    }

    @Override
    public int m_141928_() {
        // Height bounds come straight from the level.
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }
}

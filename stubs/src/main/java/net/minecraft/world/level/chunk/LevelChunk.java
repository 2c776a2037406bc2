// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (plain replacement; the real game can't be had here).
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A view of one chunk column of a level: reads and writes go to the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level m_62953_() {
        return this.level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Any position is read from the level, even outside this column; Minecraft's chunk reads
        // only its own sections, by local coordinates.
        return this.level.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.level.m_6425_(pos);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.level.m_7702_(pos);
    }

    @Override
    public int m_141928_() {
        return this.level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return this.level.m_141937_();
    }

    /** getBlockEntities: the block entities standing in this chunk column, by position */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return this.level.blockEntitiesIn(this.m_7697_());
    }

    /**
     * Empty here, so the flag is ignored; Minecraft records it on the chunk.
     */
    public void m_8092_(boolean unsaved) {
    }
}

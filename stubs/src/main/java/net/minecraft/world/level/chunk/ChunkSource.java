// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource (plain replacement; the real game can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource implements AutoCloseable {
    /** hasChunk: the stand-in level answers every chunk of its height range as present. */
    public boolean m_5563_(int chunkX, int chunkZ) {
        // Always true, unlike Minecraft, where hasChunk reports whether the chunk is loaded.
        return true;
    }

    /** getChunkNow: the level's chunk, when there is one */
    @javax.annotation.Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return this.m_5563_(chunkX, chunkZ) && this.m_7653_() instanceof net.minecraft.world.level.Level level
                ? level.m_6325_(chunkX, chunkZ) : null;
    }

    public abstract BlockGetter m_7653_();

    @Override
    public void close() {
    }

    /** The chunk source of a plain level: every chunk is there. */
    public static class Plain extends ChunkSource {
        private final BlockGetter level;

        public Plain(BlockGetter level) {
            this.level = level;
        }

        @Override
        public BlockGetter m_7653_() {
            return this.level;
        }
    }
}

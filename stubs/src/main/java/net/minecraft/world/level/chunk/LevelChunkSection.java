// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection (plain replacement; the real game can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk column; it reads the blocks of its chunk. */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** getBlockState by local coordinates (0..15) */
    public BlockState m_62982_(int x, int y, int z) {
        return chunk.m_8055_(new BlockPos(chunk.m_7697_().m_45604_() + (x & 15), (sectionY << 4) + (y & 15),
                chunk.m_7697_().m_45605_() + (z & 15)));
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        // Each call scans all 4096 positions through the chunk, where Minecraft's section checks a
        // count it keeps.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!m_62982_(x, y, z).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}

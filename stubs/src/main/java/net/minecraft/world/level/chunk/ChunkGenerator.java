// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (plain replacement; the real game can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** What makes a level's terrain. */
public abstract class ChunkGenerator {
    /** getBaseHeight: the height of the generated terrain's surface in a column */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
}

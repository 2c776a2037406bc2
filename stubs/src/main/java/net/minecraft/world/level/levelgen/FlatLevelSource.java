// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.FlatLevelSource (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The stand-in levels' generator: flat layers, the same in every column (see Level's generated terrain). */
public class FlatLevelSource extends ChunkGenerator {
    public FlatLevelSource() {
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Reads the level's heightmap, where the game's flat generator counts its own layer
        // settings.
        return level instanceof Level world ? world.m_6924_(type, x, z) : level.m_141937_();
    }
}

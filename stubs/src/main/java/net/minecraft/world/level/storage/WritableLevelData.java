// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.WritableLevelData (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void m_7250_(BlockPos pos, float angle);
}

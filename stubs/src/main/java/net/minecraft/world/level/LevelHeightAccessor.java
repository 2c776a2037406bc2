// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return this.m_141937_() + this.m_141928_();
    }

    default boolean m_151570_(BlockPos pos) {
        return this.m_151562_(pos.m_123342_());
    }

    default boolean m_151562_(int y) {
        return y < this.m_141937_() || y >= this.m_151558_();
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends LevelReader, EntityGetter {
    @Nullable
    MinecraftServer m_7654_();

    LevelData m_6106_();

    Difficulty m_46791_();

    RandomSource m_213780_();

    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    default long m_183596_() {
        return this.m_6106_().m_6793_();
    }
}

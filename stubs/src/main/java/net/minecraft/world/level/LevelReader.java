// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    boolean m_5776_();

    int m_6924_(Heightmap.Types type, int x, int z);

    Holder<Biome> m_204166_(BlockPos pos);

    /**
     * Unlike Minecraft, sky light is not first lowered by the sky's current darkening before the
     * max.
     */
    default int m_46803_(BlockPos pos) {
        return Math.max(this.m_45517_(LightLayer.SKY, pos), this.m_45517_(LightLayer.BLOCK, pos));
    }

    default boolean m_46859_(BlockPos pos) {
        return this.m_8055_(pos).m_60795_();
    }

    default boolean m_46749_(BlockPos pos) {
        return !this.m_151570_(pos);
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), this.m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
}

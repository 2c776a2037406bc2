// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors (plain replacement; the real game can't be had here).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint functions by block, as registered; an untinted block gives -1. */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }

    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) {
            blockColors.put(block, color);
        }
    }
}

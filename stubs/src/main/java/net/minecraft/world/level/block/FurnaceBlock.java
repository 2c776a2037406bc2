// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FurnaceBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** No block entity of this kind is kept by the stand-in. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The game's furnace returns a new furnace block entity here instead.
        return null;
    }
}

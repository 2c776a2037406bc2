// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CarpetBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A carpet: one sixteenth of a block high. */
public class CarpetBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 1.0D / 16.0D, 1.0D);

    /**
     * Unlike the game's carpet, nothing here stops it being placed over air or removes it when the
     * block below goes.
     */
    public CarpetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}

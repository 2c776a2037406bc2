// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChestBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ChestBlock extends AbstractChestBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.HORIZONTAL_FACING;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_51478_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_51478_);
    }

    /** No block entity of this kind is kept by the stand-in. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }
}

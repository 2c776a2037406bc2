// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SkullBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SkullBlock extends AbstractSkullBlock {
    public static final IntegerProperty f_56314_ = BlockStateProperties.ROTATION_16;

    /**
     * The game's constructor also takes the skull type, but this one has none.
     */
    public SkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_56314_, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_56314_);
    }

    /** No block entity of this kind is kept by the stand-in. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The game's skull returns a new skull block entity here instead.
        return null;
    }
}

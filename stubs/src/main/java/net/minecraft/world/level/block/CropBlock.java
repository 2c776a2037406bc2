// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(AGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(AGE);
    }

    /** getMaxAge */
    public int m_7419_() {
        return 7;
    }

    /** getAge */
    public int m_52305_(BlockState state) {
        return state.m_61143_(AGE);
    }

    /** getStateForAge */
    public BlockState m_52289_(int age) {
        return m_49966_().m_61124_(AGE, Math.max(0, Math.min(m_7419_(), age)));
    }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) {
        return m_52305_(state) >= m_7419_();
    }
}

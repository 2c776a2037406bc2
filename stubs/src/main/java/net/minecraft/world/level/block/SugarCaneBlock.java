// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SugarCaneBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Nothing here overrides canSurvive, so this stub's cane can stand on any block. Minecraft's sugar
 * cane needs sugar cane below it, or a soil block next to water.
 */
public class SugarCaneBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(AGE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(AGE);
    }

    /** randomTick: a cane under three high ages, and at full age grows one block up */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.m_46859_(pos.m_7494_())) {
            return;
        }
        int height = 1;
        while (level.m_8055_(pos.m_6625_(height)).m_60713_(this)) {
            height++;
        }
        if (height >= 3) {
            return;
        }
        int age = state.m_61143_(AGE);
        if (age == 15) {
            level.m_46597_(pos.m_7494_(), m_49966_());
            level.m_7731_(pos, state.m_61124_(AGE, 0), 4);
        } else {
            level.m_7731_(pos, state.m_61124_(AGE, age + 1), 4);
        }
    }
}

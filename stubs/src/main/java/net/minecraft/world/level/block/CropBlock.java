// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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
        // Clamps the age into 0 to 7, where the game's version throws on an age out of range.
        return m_49966_().m_61124_(AGE, Math.max(0, Math.min(m_7419_(), age)));
    }

    /** randomTick: with light enough, grows one age now and then, faster on moist farmland */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = m_52305_(state);
        if (age >= m_7419_() || level.m_45524_(pos, 0) < 9) {
            return;
        }
        BlockState soil = level.m_8055_(pos.m_7495_());
        // The game sums the farmland across the 3x3 below and halves speed next to matching crops.
        // Here only the block below counts, so moist farmland gives 1 in 9 per tick, dry 1 in 26
        // and other ground 1 in 51.
        float speed = soil.m_60734_() instanceof FarmBlock
                ? (soil.m_61143_(FarmBlock.f_53243_) > 0 ? 3.0F : 1.0F) : 0.5F;
        if (random.m_188503_((int) (25.0F / speed) + 1) == 0) {
            level.m_7731_(pos, m_52289_(age + 1), 2);
        }
    }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) {
        return m_52305_(state) >= m_7419_();
    }
}

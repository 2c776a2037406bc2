// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CampfireBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends BaseEntityBlock {
    public static final BooleanProperty f_51227_ = BlockStateProperties.f_61443_;
    public static final BooleanProperty f_51228_ = BlockStateProperties.SIGNAL_FIRE;

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_51227_, true).m_61124_(f_51228_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // The game's campfire also registers facing and waterlogged properties, but this state
        // holds only these two.
        builder.m_61104_(f_51227_, f_51228_);
    }

    /** isLitCampfire */
    public static boolean m_51319_(BlockState state) {
        return state.m_60734_() instanceof CampfireBlock && state.m_61143_(f_51227_);
    }

    /** The smoke a lit campfire gives off on the client (there is no particle engine to show it). */
    public static void m_51251_(Level level, BlockPos pos, boolean isSignal, boolean lotsOfSmoke) {
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** No campfire block entity (cooking) is kept by the stand-in. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }
}

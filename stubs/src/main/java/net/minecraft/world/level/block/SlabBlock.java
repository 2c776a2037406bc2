// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SlabBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = BlockStateProperties.SLAB_TYPE;

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_56353_, SlabType.BOTTOM));
    }

    /** The lower or upper half, or the whole block for a double slab. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61138_(f_56353_) ? state.m_61143_(f_56353_) : SlabType.BOTTOM) {
            case BOTTOM -> Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 0.5D, 1.0D);
            case TOP -> Shapes.m_83048_(0.0D, 0.5D, 0.0D, 1.0D, 1.0D, 1.0D);
            case DOUBLE -> Shapes.m_83144_();
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // The game's slab also has a waterlogged property. Nothing here stacks a second slab into
        // a double or picks top or bottom from where it was clicked.
        builder.m_61104_(f_56353_);
    }
}

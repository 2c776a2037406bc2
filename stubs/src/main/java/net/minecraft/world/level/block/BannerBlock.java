// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BannerBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BannerBlock extends AbstractBannerBlock {
    public static final IntegerProperty f_49007_ = BlockStateProperties.ROTATION_16;
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);

    public BannerBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(color, properties);
        m_49959_(m_49966_().m_61124_(f_49007_, 0));
        BY_COLOR.put(color, this);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_49007_);
    }

    /** byColor: the standing banner of that colour */
    public static Block m_49014_(DyeColor color) {
        Blocks.f_50016_.m_49966_();
        // Gives null for a colour no banner was built for, where Minecraft falls back to the white
        // banner.
        return BY_COLOR.get(color);
    }
}

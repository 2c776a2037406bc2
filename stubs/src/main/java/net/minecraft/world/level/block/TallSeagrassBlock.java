// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TallSeagrassBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Minecraft's tall seagrass is a liquid container that always reports source water as its fluid.
 * This stub overrides no fluid state.
 */
public class TallSeagrassBlock extends DoublePlantBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_154740_ = DoublePlantBlock.f_52858_;

    public TallSeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

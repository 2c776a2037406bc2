// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LightningRodBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike the game's rod, this has no powered state and gives no redstone signal when lightning
 * strikes.
 */
public class LightningRodBlock extends RodBlock {
    public LightningRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

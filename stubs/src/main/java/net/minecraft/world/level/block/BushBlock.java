// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BushBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike the game's bush, no rule here limits the ground below, and nothing removes it when that
 * ground goes.
 */
public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SpreadingSnowyDirtBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike the game's, there is no random tick here, so it never spreads onto dirt or dies back
 * under a covering block.
 */
public class SpreadingSnowyDirtBlock extends SnowyDirtBlock {
    public SpreadingSnowyDirtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

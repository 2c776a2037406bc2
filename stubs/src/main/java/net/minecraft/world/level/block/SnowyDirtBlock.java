// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SnowyDirtBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike the game's, this has no snowy property and never turns snowy under snow.
 */
public class SnowyDirtBlock extends Block {
    public SnowyDirtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

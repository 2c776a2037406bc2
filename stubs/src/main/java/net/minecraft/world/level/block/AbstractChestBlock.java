// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractChestBlock (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractChestBlock extends BaseEntityBlock {
    protected AbstractChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

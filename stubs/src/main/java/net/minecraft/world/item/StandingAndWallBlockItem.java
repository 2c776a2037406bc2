// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.StandingAndWallBlockItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block f_43246_;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.f_43246_ = wallBlock;
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.StandingAndWallBlockItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    private final Supplier<Block> wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties, Direction attachmentDirection) {
        // The attachment direction is ignored here, while the game keeps it to choose between the
        // standing and the wall block.
        this(() -> block, () -> wallBlock, properties);
    }

    StandingAndWallBlockItem(Supplier<Block> block, Supplier<Block> wallBlock, Item.Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    public Block wallBlock() {
        return this.wallBlock.get();
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BannerItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;

public class BannerItem extends StandingAndWallBlockItem {
    public BannerItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, wallBlock, properties, Direction.DOWN);
    }

    /** A banner of the colour: the standing banner block of that colour (looked up when first asked). */
    BannerItem(DyeColor color, Item.Properties properties) {
        // Both the standing and the wall block come from the same standing-banner lookup, whereas
        // vanilla banner items place a separate wall banner.
        super(() -> BannerBlock.m_49014_(color), () -> BannerBlock.m_49014_(color), properties);
    }

    public DyeColor m_40545_() {
        return ((AbstractBannerBlock) this.m_40614_()).m_48674_();
    }
}

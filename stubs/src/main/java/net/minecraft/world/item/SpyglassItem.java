// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SpyglassItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 1200;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPYGLASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Skips the game's spyglass sound and use statistic, and starting use here repeats what
        // the helper does next.
        player.m_6672_(hand);
        return ItemUtils.m_150959_(level, player, hand);
    }
}

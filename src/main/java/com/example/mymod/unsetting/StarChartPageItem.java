/*
 * Defines a Star Chart page item that stacks to 16, has epic rarity and resists fire. Using it on
 * the client asks UsurperFinale.raise to open the finale view and reports success only if that
 * call returns true. Otherwise the use passes, and it always passes on the server. Crafting with a
 * page leaves a fresh page behind as the remainder.
 */
package com.example.mymod.unsetting;

import com.example.mymod.prototype.usurper.client.UsurperFinale;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * One page of the Star Chart. Using it on the client asks the finale view
 * to rise. A page used in crafting comes back as its own remainder instead
 * of being burned for ingredients.
 */
public final class StarChartPageItem extends Item {

    public StarChartPageItem() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // One-element array lets the lambda hand back the result of raise; it stays false
            // wherever the client-only code does not run.
            boolean[] oh = {false};
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> oh[0] = UsurperFinale.raise());
            if (oh[0]) return InteractionResultHolder.m_19090_(stack);
        }
        // Pass lets the use fall through instead of claiming it.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        // Always true, so every recipe that uses a page asks for a remainder.
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        // The remainder is a new single page built from the item, so nothing from the used stack's
        // tag carries over.
        return new ItemStack(this);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.fantasyweapons.coronation_star_chart.lore")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}

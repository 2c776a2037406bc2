/*
 * A medal item whose use opens the gentleman reward shop for the player using it, and whose
 * tooltip adds two translated lines: a gold description and a dark gray usage hint.
 */
package com.example.mymod.gentleman.reward;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GentlemanMedalItem extends Item {
    public GentlemanMedalItem(Properties properties) { super(properties); }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The shop opens only for the server player, with no shopkeeper name. The held stack is
        // returned unchanged, so using the medal spends nothing; medals are spent only by
        // purchases.
        if (player instanceof ServerPlayer serverPlayer) {
            GentlemanRewardService.openShop(serverPlayer, "");
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level,
                                  List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_medal").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_medal.use").m_130940_(ChatFormatting.DARK_GRAY));
    }
}

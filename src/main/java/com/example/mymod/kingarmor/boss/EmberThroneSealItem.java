/*
 * Defines an item that opens the Ember Throne reward shop when used on the server and shows two
 * translated tooltip lines.
 */
package com.example.mymod.kingarmor.boss;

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

/**
 * 烬火王之印：使用时打开奖励商店。
 */
public final class EmberThroneSealItem extends Item {
    public EmberThroneSealItem(Properties properties) {
        super(properties);
    }

    /**
     * Only the server opens the shop and reports success, while the client passes; the held stack
     * is never consumed here, so the seal can be used again.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            EmberThroneRewardService.openShop(serverPlayer);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * The tooltip has a gold title line followed by a dark gray usage hint, both taken from
     * translation keys.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_throne_seal").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_throne_seal.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}

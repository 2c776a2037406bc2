/*
 * Item that carries the army standard. On a server player, use asks
 * ArmyStandardService.openControlScreen and returns m_19100_ when it refuses; in every other case
 * it returns m_19092_ with level.m_5776_(). The tooltip adds three translated lines in gold, gray
 * and dark gray, and m_5812_ returns true for every stack.
 */
package com.example.mymod.kingarmor.standard;

import java.util.List;

import javax.annotation.Nullable;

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

public final class ArmyStandardItem extends Item {
    public ArmyStandardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side players skip the service call and always take the m_19092_ branch.
        if (player instanceof ServerPlayer serverPlayer
            && !ArmyStandardService.openControlScreen(serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(
        ItemStack stack,
        @Nullable Level level,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.army_standard.lore")
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.army_standard.use")
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.army_standard.command")
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}

/*
 * Gold-tier AxeItem whose right-click tries to start PlayerMeteorFallHandler on the server.
 * m_6777_ returns false for every block, and the tooltip adds one gold translated line.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlazingSunAxe extends AxeItem {

    public BlazingSunAxe(Item.Properties props) {
        super(Tiers.GOLD, 6.0f, -3.0f, props);
    }

    @Override
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use is turned away with m_19098_ before any side check.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
        // When f_46443_ is true the call returns m_19090_ without calling tryStart, so tryStart
        // runs only where f_46443_ is false.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // Only a ServerPlayer reaches tryStart; a false result, or any other Player, falls through
        // to m_19100_.
        if (player instanceof ServerPlayer serverPlayer
                && PlayerMeteorFallHandler.tryStart(serverPlayer, stack)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.blazing_sun")
                .m_130940_(ChatFormatting.GOLD));
    }
}

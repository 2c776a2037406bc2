/*
 * An item whose use by a server-side player opens the gentleman lobby through GentlemanManager;
 * its tooltip shows two gray italic lore lines, a blank line and a gold title.
 */
package com.example.mymod.gentleman;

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
 * 紳士の招待状。使うとサーバー側で紳士ロビーを開く。
 */
public final class GentlemanInvitationItem extends Item {
    public GentlemanInvitationItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server player instance opens the lobby.
        if (player instanceof ServerPlayer serverPlayer) {
            GentlemanManager.open(serverPlayer);
        }
        // Returns the held stack unchanged; the second argument is the level's side flag, so
        // client and server report different results for the same use.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation.lore1")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation.lore2")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // An empty component adds a blank separator line.
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation").m_130940_(ChatFormatting.GOLD));
    }
}

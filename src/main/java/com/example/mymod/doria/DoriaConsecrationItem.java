/*
 * Item whose two use overrides forward to DoriaRelicService.openMenu with the hand in use. They do
 * so only when the level's f_46443_ is false and the user is a ServerPlayer. Both overrides build
 * their result from that same f_46443_ flag, so the returned result depends only on the flag,
 * whether or not the menu opened. The tooltip adds five fixed translated lines before the
 * inherited ones.
 */
package com.example.mymod.doria;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Item that opens the Relic management menu when used. */
public final class DoriaConsecrationItem extends Item {

    public DoriaConsecrationItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The held stack goes back unchanged in the holder, and m_19092_ receives f_46443_ as its
        // second argument.
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            DoriaRelicService.openMenu(serverPlayer, hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Same gate as above: the player comes from m_43723_ and must be a ServerPlayer, and the
        // hand comes from m_43724_.
        if (!context.m_43725_().f_46443_ && context.m_43723_() instanceof ServerPlayer player) {
            DoriaRelicService.openMenu(player, context.m_43724_());
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        // Five lines appear in a fixed order and colour, each a translation key resolved at
        // display time, and super's lines follow them.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.doria.type")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.doria.unique")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.doria.sanctuary_use")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.doria.relic_use")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.doria.recall_use")
                .m_130940_(ChatFormatting.DARK_AQUA));
        super.m_7373_(stack, level, tooltip, flag);
    }
}

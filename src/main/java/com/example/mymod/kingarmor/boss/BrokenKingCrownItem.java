/*
 * Defines the crown item. Using it on a block hands placement to EmberThroneDisplayHandler on the
 * server, and its tooltip shows the clear date and party read from optional tags on the stack. It
 * always renders with the enchantment glint.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BrokenKingCrownItem extends Item {
    /**
     * These tag keys are visible within the package, so other classes there can read and write the
     * same keys.
     */
    static final String CLEAR_DATE_KEY = "EmberClearDate", PARTY_SIZE_KEY = "EmberPartySize", PARTY_NAMES_KEY = "EmberPartyNames";
    public BrokenKingCrownItem(Properties properties){super(properties);}
    @Override public InteractionResult m_6225_(UseOnContext context){
        // The client reports success without placing anything; placement runs only on the server.
        if(!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        return EmberThroneDisplayHandler.placeBrokenCrown(level, context)
            ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }
    @Override public boolean m_5812_(ItemStack stack){return true;}
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag){
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.broken_kings_crown").m_130940_(ChatFormatting.GOLD));
        CompoundTag tag = stack.m_41783_();
        // A stack without tags shows only the first line.
        if(tag==null) return;
        if(tag.m_128441_(CLEAR_DATE_KEY)) tooltip.add(Component.m_237110_("tooltip.fantasyweapons.broken_kings_crown.date", tag.m_128461_(CLEAR_DATE_KEY)).m_130940_(ChatFormatting.GRAY));
        // The party line depends only on the size key; the names are read without checking their
        // own key.
        if(tag.m_128441_(PARTY_SIZE_KEY)) tooltip.add(Component.m_237110_("tooltip.fantasyweapons.broken_kings_crown.party", tag.m_128451_(PARTY_SIZE_KEY), tag.m_128461_(PARTY_NAMES_KEY)).m_130940_(ChatFormatting.DARK_GRAY));
    }
}

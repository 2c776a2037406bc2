/*
 * Defines a plain item whose only added behaviour is a two-line tooltip.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BrokenEmberWarBannerItem extends Item {
    public BrokenEmberWarBannerItem(Properties properties){super(properties);}
    /**
     * Adds a dark red description line and then a dark gray hint line, both from translation keys.
     */
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag){
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.broken_ember_war_banner").m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.broken_ember_war_banner.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }
}

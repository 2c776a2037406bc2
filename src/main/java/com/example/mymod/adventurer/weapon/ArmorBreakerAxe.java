/*
 * Defines an iron-tier axe item with attack values 6.0 and -3.1 and Rarity.RARE properties; its
 * tooltip gains one aqua effect line, and ArmorBreakerAxeHandler reacts to hits made while this
 * item is held.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ArmorBreakerAxe extends AxeItem {

    public ArmorBreakerAxe() {
        super(Tiers.IRON, 6.0F, -3.1F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The superclass lines are added first, so the effect line always sits below them.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.armor_breaker_axe.effect").m_130940_(ChatFormatting.AQUA));
    }
}

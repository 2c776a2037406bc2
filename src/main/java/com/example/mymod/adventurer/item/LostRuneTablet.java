/*
 * Defines a rare inventory item whose tooltip adds one aqua effect line. Its periodic effects come
 * from LostRuneTabletHandler, which looks for this item in the player's inventory lists.
 */
package com.example.mymod.adventurer.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LostRuneTablet extends Item {

    public LostRuneTablet() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The superclass entries come first, and the effect line is appended after them.
        super.m_7373_(stack, level, tip, flag);
        tip.add(Component.m_237115_("tooltip.fantasyweapons.lost_rune_tablet.effect")
                .m_130940_(ChatFormatting.AQUA));
    }
}

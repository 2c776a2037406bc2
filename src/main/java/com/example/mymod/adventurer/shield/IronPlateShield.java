/*
 * Defines a shield item with Rarity.RARE, passing 336 to m_41503_ in its properties. Its tooltip
 * gains one aqua line from the iron_plate_shield effect key, added after the standard shield
 * entries.
 */
package com.example.mymod.adventurer.shield;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class IronPlateShield extends ShieldItem {
    public IronPlateShield() {
        super(new Item.Properties().m_41503_(336).m_41497_(Rarity.RARE));
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        // The line is added only after the superclass has filled in its own entries.
        tip.add(Component.m_237115_("tooltip.fantasyweapons.iron_plate_shield.effect")
                .m_130940_(ChatFormatting.AQUA));
    }
}

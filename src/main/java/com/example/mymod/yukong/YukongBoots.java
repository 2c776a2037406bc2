/*
 * Defines a netherite-material boots armour item with a customised tooltip and display name. The
 * tooltip gains three keyed lines ahead of whatever the parent adds, and the name is shown in
 * gold.
 */
package com.example.mymod.yukong;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Single-stack, fire-resistant netherite boots carrying the Yukong air step. */
public final class YukongBoots extends ArmorItem {
    public YukongBoots() {
        super(ArmorMaterials.NETHERITE, Type.BOOTS,
                new Properties()
                        .m_41487_(1)
                        .m_41497_(Rarity.EPIC)
                        .m_41486_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // These lines go in before the super call, so anything the parent appends lands below
        // them; the colours step down from aqua to gray to dark gray.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.yukong.air_step")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.yukong.air_step.body")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.yukong.direction")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name key still comes from this.m_5671_(stack), so only the colour differs from the
        // parent's result.
        return Component.m_237115_(this.m_5671_(stack))
                .m_130940_(ChatFormatting.GOLD);
    }
}

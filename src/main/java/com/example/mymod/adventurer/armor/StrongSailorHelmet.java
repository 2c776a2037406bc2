/*
 * Defines a helmet-slot armor item of the TRAVELER material with a fixed texture and one AQUA
 * tooltip line. The line comes from its translation key. StrongSailorHelmetHandler applies the
 * gameplay effect for MyMod.STRONG_SAILOR_HELMET.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.adventurer.ModArmorMaterials;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StrongSailorHelmet extends ArmorItem {
    public StrongSailorHelmet() {
        super(ModArmorMaterials.TRAVELER, Type.HELMET,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    public String getArmorTexture(ItemStack st, Entity entity, EquipmentSlot slot,
        String type) {
        // The same path is returned for every slot and layer type argument.
        return "fantasyweapons:textures/models/armor/strong_sailor_layer_1.png";
    }

    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        // The effect line is appended after the superclass lines.
        super.m_7373_(stack, world, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.strong_sailor_helmet.effect")
            .m_130940_(ChatFormatting.AQUA));
    }
}

/*
 * Defines a chestplate armor item on the TRAVELER material, built with properties that set
 * Rarity.RARE. It always renders one fixed texture and adds a single aqua tooltip line under the
 * unyielding_chestplate effect key.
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

public class UnyieldingChestplate extends ArmorItem {
    public UnyieldingChestplate() {
        super(ModArmorMaterials.TRAVELER, ArmorItem.Type.CHESTPLATE,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Returned for every stack, wearer, slot and type argument, so the texture never varies
        // with layer or state.
        return "fantasyweapons:textures/models/armor/traveler_layer_1.png";
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The superclass entries go in first, so the custom effect line is appended after them.
        super.m_7373_(stack, level, tip, flag);
        tip.add(Component.m_237115_("tooltip.fantasyweapons.unyielding_chestplate.effect")
                .m_130940_(ChatFormatting.AQUA));
    }
}

/*
 * Defines a leggings armor item on the TRAVELER material with Rarity.RARE properties. It renders
 * one fixed texture and appends an aqua effect line to the tooltip. The damage and food behaviour
 * tied to this item is driven by ZhouShurenLeggingsHandler, which checks for it in the legs slot.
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

public class ZhouShurenLeggings extends ArmorItem {
    public ZhouShurenLeggings() {
        super(ModArmorMaterials.TRAVELER, ArmorItem.Type.LEGGINGS,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // This path is returned for all arguments and names a layer_2 file, unlike the
        // chestplate's layer_1 path.
        return "fantasyweapons:textures/models/armor/zhou_shuren_layer_2.png";
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The superclass lines come first, and the effect line follows them.
        super.m_7373_(stack, level, tip, flag);
        tip.add(Component.m_237115_("tooltip.fantasyweapons.zhou_shuren_leggings.effect")
                .m_130940_(ChatFormatting.AQUA));
    }
}

/*
 * Defines a helmet-slot armor item of the TRAVELER material with a fixed texture path. It adds one
 * tooltip line from a translation key, formatted with ChatFormatting.AQUA through m_130940_, after
 * the superclass has added its own lines.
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

public class PathfinderHelmet extends ArmorItem {
    public PathfinderHelmet() {
        super(ModArmorMaterials.TRAVELER, Type.HELMET,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public String getArmorTexture(ItemStack st, Entity entity, EquipmentSlot slot, String type) {
        // Returned for every slot and layer type; TravelerBoots in this package returns the same
        // texture file.
        return "fantasyweapons:textures/models/armor/traveler_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        // The super call runs first so the effect line is appended below the inherited tooltip
        // lines.
        super.m_7373_(stack, world, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.pathfinder_helmet.effect")
            .m_130940_(ChatFormatting.AQUA));
    }
}

/*
 * Leggings piece of the Kings set: uses the KINGS material, appends its legendary tooltip after
 * the standard lines, and is the only piece drawn with the layer-2 armor texture.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class KingsLeggings extends ArmorItem {
    public KingsLeggings() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1).m_41486_());
    }

    /**
     * Returns the layer-2 path for every call, unlike the other three pieces, which use layer 1.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_2.png"; // Kings leggings use layer 2
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Called after super so the legendary text follows the standard lines.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.kings_leggings");
    }
}

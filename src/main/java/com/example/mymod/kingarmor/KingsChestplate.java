/*
 * Chestplate piece of the Kings set: uses the shared KINGS material, draws with the layer-1 armor
 * texture, and adds its legendary tooltip after the standard lines; it adds no extra attribute
 * modifiers.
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

public class KingsChestplate extends ArmorItem {
    public KingsChestplate() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41486_());
    }

    /**
     * Ignores its arguments and always returns the layer-1 texture path.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_1.png"; // Kings armor uses layer 1
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Called after super so this text comes after the standard tooltip lines.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.kings_chestplate");
    }
}

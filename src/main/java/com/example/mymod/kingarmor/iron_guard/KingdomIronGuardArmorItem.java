/*
 * Armor piece built on the iron guard material for whatever slot type is passed in. It picks one
 * of two texture layers by slot and adds a single gray translated tooltip line.
 */
package com.example.mymod.kingarmor.iron_guard;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class KingdomIronGuardArmorItem extends ArmorItem {
    public KingdomIronGuardArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(KingdomIronGuardMaterial.MATERIAL, type, properties);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Only the legs slot selects layer 2. Head, chest and feet all resolve to the layer 1
        // texture.
        String layer = slot == EquipmentSlot.LEGS ? "2" : "1";
        return "fantasyweapons:textures/models/armor/kingdom_iron_guard_layer_" + layer + ".png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The line is added whatever the flag or level, including when the level is null.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.kingdom_iron_guard").m_130940_(ChatFormatting.GRAY));
    }
}

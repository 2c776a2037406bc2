/*
 * Crown (helmet) piece of the Kings set: uses the KINGS material, keeps its damage value at zero,
 * draws with the layer-1 texture, appends a legendary tooltip, and raises maximum health while
 * worn on the head.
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

public class KingsCrown extends ArmorItem {
    public KingsCrown() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0);
    }

    /**
     * Same layer-1 path as the chestplate and boots, for any slot or entity.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_1.png"; // Kings armor uses layer 1
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Called after super so the legendary text comes after the standard lines.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.kings_crown");
    }

    // UUID for our custom health modifier
    private static final java.util.UUID HEALTH_MODIFIER_UUID = java.util.UUID.fromString("a76350b0-5e3a-4c77-9b4c-5e2f96c3b75f");

    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> defaultModifiers = super.getAttributeModifiers(slot, stack);
        // Only the head slot gets the health bonus; any other slot returns the default map
        // unchanged.
        if (slot == EquipmentSlot.HEAD) {
            com.google.common.collect.ImmutableMultimap.Builder<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> builder = com.google.common.collect.ImmutableMultimap.builder();
            builder.putAll(defaultModifiers); // Include existing armor attributes (armor points, toughness)

            // MULTIPLY_BASE adds 0.4 times the base value: a base of 20 max health gains 8, giving
            // 28; the fixed UUID keeps the modifier's identity the same on every call.
            builder.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, // Max health
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(HEALTH_MODIFIER_UUID,
                                                 "Kings Crown Health Boost",
                                                 0.4, // 40% of base max health
                                                 net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE));
            return builder.build();
        }
        return defaultModifiers;
    }
}

/*
 * Boots piece of the Kings set: builds on the shared KINGS material, draws with the layer-1 armor
 * texture, appends a legendary tooltip after the standard lines, and adds a movement speed bonus
 * only while worn in the feet slot.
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

public class KingsBoots extends ArmorItem {
    public KingsBoots() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1).m_41486_());
    }

    /**
     * Returns the same layer-1 texture for every stack, entity and slot.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_1.png"; // Kings armor uses layer 1
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Runs after super so the legendary text follows the standard tooltip lines.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.kings_boots");
    }

    // UUID for the speed modifier
    private static final java.util.UUID SPEED_BONUS_UUID = java.util.UUID.fromString("d76350b0-5e3a-4c77-9b4c-5e2f96c3b75b");

    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> defaultModifiers = super.getAttributeModifiers(slot, stack);
        // Other slots get the unchanged default map, so the speed bonus applies only while the
        // boots are on the feet.
        if (slot == EquipmentSlot.FEET) {
            // A new immutable map is built so the default map is left as it is; it holds the
            // default entries plus one speed modifier.
            com.google.common.collect.ImmutableMultimap.Builder<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> builder = com.google.common.collect.ImmutableMultimap.builder();
            builder.putAll(defaultModifiers); // Include existing armor attributes

            // With MULTIPLY_TOTAL the final speed is scaled by 1 + 0.1, so a total of 0.1 becomes
            // 0.11; the fixed UUID gives the modifier the same identity on each call.
            builder.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, // Movement speed
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(SPEED_BONUS_UUID, // Use a pre-defined UUID
                                                 "King speed bonus",
                                                 0.1, // Increase by 0.1 (10%)
                                                 net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
            return builder.build();
        }
        return defaultModifiers;
    }
}

/*
 * Defines a leggings-slot armor item of the TRAVELER material with one fixed texture and a
 * multi-line tooltip. The tooltip appends lines taken from a single translation key. It splits the
 * translated string on a literal backslash-n sequence, and each piece becomes its own line after
 * the lines the superclass adds.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.adventurer.ModArmorMaterials;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class MamasDryFoodBag extends ArmorItem {
    public MamasDryFoodBag() {
        super(ModArmorMaterials.TRAVELER, Type.LEGGINGS,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    public String getArmorTexture(ItemStack st, Entity entity, EquipmentSlot slot,
        String type) {
        // The same path is returned for every stack, entity, slot and type argument, so the layer
        // type passed in has no effect on the result.
        return "fantasyweapons:textures/models/armor/traveler_layer_2.png";
    }

    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltip,
        TooltipFlag pFlag) {
        // Calling super first keeps the inherited tooltip lines above the effect lines.
        super.m_7373_(pStack, pLevel, pTooltip, pFlag);
        // The translated text marks line breaks with a literal "\n" sequence
        String[] lines = Component.m_237115_("tooltip.fantasyweapons.mamas_dry_food_bag.effect")
            .getString().split("\\\\n");
        // A translation with no backslash-n yields a one-element array and so one line. Pieces are
        // added as plain literal text, so they carry no formatting of their own.
        for (String line : lines) {
            pTooltip.add(Component.m_237113_(line));
        }
    }
}

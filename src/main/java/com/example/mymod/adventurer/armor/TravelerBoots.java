/*
 * Defines a boots-slot armor item of the TRAVELER material with a fixed texture and a multi-line
 * tooltip. The tooltip is built by splitting one translated string on a literal backslash-n
 * sequence and adding each piece as its own plain line.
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

public class TravelerBoots extends ArmorItem {
    public TravelerBoots() {
        super(ModArmorMaterials.TRAVELER, Type.BOOTS,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    public String getArmorTexture(ItemStack st, Entity entity, EquipmentSlot slot,
        String type) {
        // PathfinderHelmet returns this same texture file, and it is returned here for every slot
        // and layer type argument.
        return "fantasyweapons:textures/models/armor/traveler_layer_1.png";
    }

    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltip,
        TooltipFlag pFlag) {
        // The inherited tooltip lines stay above the effect lines because super runs first.
        super.m_7373_(pStack, pLevel, pTooltip, pFlag);
        // The translated text marks line breaks with a literal "\n" sequence
        String[] lines = Component.m_237115_("tooltip.fantasyweapons.traveler_boots.effect")
            .getString().split("\\\\n");
        // A translation with no backslash-n gives one line. Empty pieces between two adjacent
        // sequences become empty lines.
        for (String line : lines) {
            pTooltip.add(Component.m_237113_(line));
        }
    }
}

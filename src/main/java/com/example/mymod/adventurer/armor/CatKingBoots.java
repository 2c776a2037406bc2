/*
 * Defines rare TRAVELER-material boots with a stack size passed as 1, one fixed texture and one
 * aqua tooltip line. CatKingBootsHandler checks the feet slot against MyMod.CAT_KING_BOOTS to
 * apply their effect.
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

public class CatKingBoots extends ArmorItem {
    public CatKingBoots() {
        // TRAVELER supplies durability and defense for the BOOTS type.
        super(ModArmorMaterials.TRAVELER, ArmorItem.Type.BOOTS,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/cat_king_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The superclass lines are added first, then the effect line, styled with
        // ChatFormatting.AQUA.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.cat_king_boots.effect")
                .m_130940_(ChatFormatting.AQUA));
    }
}

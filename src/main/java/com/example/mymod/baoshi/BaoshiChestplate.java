/*
 * Netherite-material chestplate whose behaviour follows BaoshiLifeBridge.active for its wearer.
 * While that returns true, durability loss is suppressed and the manifested armor texture is used.
 * Otherwise it behaves like the base armor with the normal texture. Its name gets gold styling and
 * its tooltip always adds three translated lines.
 */
package com.example.mymod.baoshi;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Netherite-based chestplate. While the form is manifested it takes no durability
 * damage and renders with the manifested texture.
 */
public final class BaoshiChestplate extends ArmorItem {
    public BaoshiChestplate() {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties()
                .m_41487_(1)
                .m_41486_()
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity,
                                                   Consumer<T> onBroken) {
        // Forge applies the returned value as durability loss, so returning 0 while the bridge
        // reports active keeps the item intact; otherwise the requested amount passes through.
        return BaoshiLifeBridge.active(entity) ? 0 : amount;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // A non-living or null entity fails the instanceof test and gets the normal texture.
        boolean manifested = entity instanceof LivingEntity living && BaoshiLifeBridge.active(living);
        return "fantasyweapons:textures/models/armor/"
                + (manifested ? "baoshi_layer_1_manifested.png" : "baoshi_layer_1.png");
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return super.m_7626_(stack).m_6881_().m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds three translated lines, in a fixed order and color, after whatever lines the list
        // already holds.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.baoshi.cultivate")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.baoshi.manifest")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.baoshi.requital")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}

/*
 * Defines a helmet whose armor material grants no defense; its defense comes from the modifiers
 * SettingSunEffects adds while it is in the head slot. The overridden setDamage always stores 0,
 * so the stack never builds up damage. Client rendering is handed to SettingSunClient's
 * extensions. The tooltip shows a day line and a night line, and SettingSunEffects.day picks which
 * one is highlighted. The remaining lines come from a fixed set of keys plus LegendaryTooltip.
 */
package com.example.mymod.settingsun;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.settingsun.client.SettingSunClient;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public final class SettingSunItem extends ArmorItem {

    /** Zero-defense material; the helmet's defense comes from SettingSunEffects. */
    private static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        @Override
        public int m_266425_(Type type) {
            return 0;
        }

        @Override
        public int m_7366_(Type type) {
            return 0;
        }

        @Override
        public int m_6646_() {
            return 15;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11677_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.f_43901_;
        }

        @Override
        public String m_6082_() {
            return "fantasyweapons:setting_sun";
        }

        @Override
        public float m_6651_() {
            return 0f;
        }

        @Override
        public float m_6649_() {
            return 0f;
        }
    };

    public SettingSunItem() {
        // Type.HELMET makes this a head-slot item, which is the slot SettingSunEffects.wearing
        // checks.
        super(MATERIAL, Type.HELMET, new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Returns the same layer_1 texture whatever the slot or type arguments.
        return "fantasyweapons:textures/models/armor/setting_sun_layer_1.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(SettingSunClient.EXTENSIONS);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Discards the requested value and always stores 0, so no source of damage sticks to the
        // stack.
        super.setDamage(stack, 0);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name is built from this item's own key via m_5524_ and always colored gold.
        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Adds no lines when the level is null or its f_46443_ flag is clear, so day() is only
        // called with a level present.
        if (level == null || !level.f_46443_) {
            return;
        }
        // While day() is true, the day line is gold and the night line dark gray. Otherwise the
        // day line is dark gray and the night line blue.
        boolean day = SettingSunEffects.day(level);
        lines.add(Component.m_237115_("tooltip.fantasyweapons.setting_sun.day")
                .m_130940_(day ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.fantasyweapons.setting_sun.night")
                .m_130940_(day ? ChatFormatting.DARK_GRAY : ChatFormatting.BLUE));
        lines.add(Component.m_237115_("tooltip.fantasyweapons.setting_sun.dark").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.fantasyweapons.setting_sun.quote")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        // Receives the shared key prefix so LegendaryTooltip can append its summary or detail
        // lines under the same keys.
        LegendaryTooltip.summaryOrDetail(lines, "tooltip.fantasyweapons.setting_sun");
    }
}

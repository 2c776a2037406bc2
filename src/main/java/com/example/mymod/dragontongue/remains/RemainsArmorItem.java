/*
 * Defines the set's armour piece: every piece shares one private material, reports itself as not
 * damageable, and picks its worn texture by asking DragonRemains whether the wearer fills all four
 * slots. The tooltip key is built from the item's registry path, and the nested material maps each
 * armour type to a fixed defence value through a reversed array lookup.
 */
package com.example.mymod.dragontongue.remains;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 寒区龙的遗物（sorach_remains）护甲：单件堆叠、史诗稀有度、防火、不可损坏；
 * 四件集齐时改用透明贴图。
 */
public final class RemainsArmorItem extends ArmorItem {

    /**
     * Returned for every slot once the set is complete, so all four pieces then render with this
     * one texture.
     */
    private static final String CLEAR = "fantasyweapons:textures/models/armor/transparent_armor.png";

    /**
     * Every piece uses the REMAINS material; only the type argument differs between the four
     * pieces.
     */
    public RemainsArmorItem(Type type) {
        super(Material.REMAINS, type, new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name is coloured gold for every stack.
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The slots are read on each call, so the texture switches as soon as the fourth piece
        // goes on or any piece comes off; an entity that is not a LivingEntity always gets the
        // layered texture.
        if (entity instanceof LivingEntity living && DragonRemains.full(living)) {
            return CLEAR; // 四件集齐即用透明贴图，不论槽位
        }
        // Leggings use layer 2 and every other slot layer 1, e.g. CHEST gives
        // sorach_remains_layer_1.png.
        return "fantasyweapons:textures/models/armor/sorach_remains_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // With no registry key nothing is added; otherwise the key is "tooltip.fantasyweapons."
        // plus the registry path.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        if (id != null) {
            LegendaryTooltip.summaryOrDetail(list, "tooltip.fantasyweapons." + id.m_135815_());
        }
    }

    /** 遗物护甲的材质。 */
    private enum Material implements ArmorMaterial {
        REMAINS;

        /** 按 靴/腿/胸/头 顺序排列的基础护甲值。 */
        private static final int[] DEFENSE = {1, 3, 4, 2};

        @Override
        public int m_266425_(Type type) {
            return 4000;
        }

        @Override
        public int m_7366_(Type type) {
            // Reverses the ordinal into DEFENSE: ordinal 0 reads DEFENSE[3] = 2, ordinal 1 reads
            // 4, ordinal 2 reads 3, and any other ordinal reads DEFENSE[0] = 1.
            return DEFENSE[type.ordinal() == 0 ? 3 : type.ordinal() == 1 ? 2 : type.ordinal() == 2 ? 1 : 0];
        }

        @Override
        public int m_6646_() {
            return 18;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11680_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.f_43901_;
        }

        @Override
        public String m_6082_() {
            return "fantasyweapons:sorach_remains";
        }

        @Override
        public float m_6651_() {
            return 4.0F;
        }

        @Override
        public float m_6649_() {
            return 0.0F;
        }
    }
}

/*
 * Defines the single armor material for the divine set. Each ArmorMaterial override returns a
 * field set by the enum constructor; durability is computed per armor type and the name is built
 * as a fantasyweapons resource location. An extra health bonus is stored alongside it and exposed
 * through getHealthBonus for other code to apply.
 */
package com.example.mymod.Divine;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum DivineMaterial implements ArmorMaterial {
    DIVINE(
            "divine",
            200,
            new int[]{5, 6, 5, 4}, //盔甲值 (Helmet, Chestplate, Leggings, Boots)
            25,
            SoundEvents.f_11675_,
            4.0f, // 韧性 (Toughness)
            0.2f, // 击退抗性 (Knockback resistance)
            Ingredient.f_43901_, // 修复材料（无）
            6 // 额外生命值
    );

    /**
     * Base values indexed by ArmorItem.Type ordinal; multiplied by the factor, every piece of
     * DIVINE gets 20 × 200 = 4000.
     */
    private static final int[] BASE_DURABILITY = {20, 20, 20, 20};
    private final String name;
    private final int durabilityFactor;
    /**
     * Read by ArmorItem.Type ordinal, so the entries must follow that enum's constant order.
     */
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;
    /**
     * Not part of ArmorMaterial; it is only stored and returned here, and is 6 for DIVINE.
     */
    private final int healthBonus;

    DivineMaterial(String name, int durabilityFactor, int[] defenseForSlot, int enchantability, SoundEvent equipSound, float toughness, float knockbackResistance, Ingredient repairMaterial, int healthBonus) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        this.defenseForSlot = defenseForSlot;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
        this.healthBonus = healthBonus;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return BASE_DURABILITY[type.ordinal()] * this.durabilityFactor;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return this.defenseForSlot[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return this.enchantability;
    }

    @Override
    public SoundEvent m_7344_() {
        return this.equipSound;
    }

    @Override
    public net.minecraft.world.item.crafting.Ingredient m_6230_() { return this.repairMaterial; }

    @Override
    public String m_6082_() {
        // Produces the namespaced string, "fantasyweapons:divine" for DIVINE.
        return new ResourceLocation("fantasyweapons", this.name).toString();
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }

    public int getHealthBonus() {
        return this.healthBonus;
    }
}

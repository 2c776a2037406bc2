/*
 * Armor material shared by all four Starlight pieces, passing durability, defense, enchantability,
 * equip sound, toughness, knockback resistance, repair ingredient and name to the vanilla armor
 * code through the overridden ArmorMaterial getters. Its single constant carries the values; the
 * getters only read fields set once in the constructor.
 */
package com.example.mymod.armor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum StarlightArmorMaterial implements ArmorMaterial {

    STARLIGHT(
            "starlight", // internal material name
            200,
            new int[] { 3, 3, 3, 2 },
            25,
            SoundEvents.f_11675_,
            2.0f,   // toughness
            0.1f,   // knockback resistance
            net.minecraft.world.item.crafting.Ingredient.f_43901_
    );

    /**
     * Same base of 20 for every slot, so each piece ends up with the same durability.
     */
    private static final int[] BASE_DURA = new int[] { 20, 20, 20, 20 };
    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final net.minecraft.world.item.crafting.Ingredient repairMaterial;

    private StarlightArmorMaterial(String name, int durabilityFactor, int[] defense,
                                   int enchantability, SoundEvent sound,
                                   float toughness, float knockback,
                                   net.minecraft.world.item.crafting.Ingredient repair) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        // The array is stored as passed; only the enum constant above supplies it.
        this.defenseForSlot = defense;
        this.enchantability = enchantability;
        this.equipSound = sound;
        this.toughness = toughness;
        this.knockbackResistance = knockback;
        this.repairMaterial = repair;
    }

    @Override
    public int m_266425_(ArmorItem.Type slot) {
        // Each piece gets 20 * 200 = 4000 durability; both BASE_DURA and defenseForSlot are
        // indexed by the ArmorItem.Type ordinal, so they need one entry per constant in that
        // order.
        return BASE_DURA[slot.ordinal()] * this.durabilityFactor;
    }

    @Override
    public int m_7366_(ArmorItem.Type slot) {
        // The first three Type constants get 3 defense and the fourth gets 2.
        return this.defenseForSlot[slot.ordinal()];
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
    public Ingredient m_6230_() {
        return this.repairMaterial;
    }

    @Override
    public String m_6082_() {
        // Yields fantasyweapons:starlight, joining the fixed namespace with the name field.
        return new ResourceLocation("fantasyweapons", name).toString();
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}

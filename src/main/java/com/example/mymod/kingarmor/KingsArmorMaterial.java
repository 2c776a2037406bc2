package com.example.mymod.kingarmor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Defines a single armor material, KINGS, whose constructor values are returned by the
 * ArmorMaterial getters below; per-slot values are read by the ArmorItem.Type ordinal.
 */
public enum KingsArmorMaterial implements ArmorMaterial {
    /**
     * Arguments in order: name, durability factor, per-slot defense, enchantability, equip sound,
     * toughness, knockback resistance and repair ingredient.
     */
    KINGS("kings", 200, new int[]{6, 2, 1, 1},
            25, SoundEvents.f_11675_, 1.0f, 0.1f, Ingredient.f_43901_);

    /**
     * Every slot shares base 20, so each piece's durability is 20 * 200 = 4000.
     */
    private static final int[] BASE_DURABILITY = {20, 20, 20, 20};

    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;

    KingsArmorMaterial(String name, int durabilityFactor, int[] defenseForSlot,
                       int enchantability, SoundEvent equipSound, float toughness,
                       float knockbackResistance, Ingredient repairMaterial) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        this.defenseForSlot = defenseForSlot;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
    }

    /**
     * Indexes by type ordinal, so the helmet type (ordinal 0) gets defense 6 from the array and
     * the boots type (ordinal 3) gets 1.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return BASE_DURABILITY[type.ordinal()] * durabilityFactor; }
    @Override public int m_7366_(ArmorItem.Type type) { return defenseForSlot[type.ordinal()]; }
    @Override public int m_6646_() { return enchantability; }
    @Override public SoundEvent m_7344_() { return equipSound; }
    @Override public Ingredient m_6230_() { return repairMaterial; }
    /**
     * Returns the namespaced form of name, which for KINGS is "fantasyweapons:kings".
     */
    @Override public String m_6082_() { return new ResourceLocation("fantasyweapons", name).toString(); }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}

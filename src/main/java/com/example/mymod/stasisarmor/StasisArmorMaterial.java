/*
 * Provides the single armor material shared by the set pieces below. Each override hands back a
 * value stored by the constructor, with two exceptions: one per-slot value is computed from a
 * shared base table times a factor, and the name is returned as a namespaced string.
 */
package com.example.mymod.stasisarmor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum StasisArmorMaterial implements ArmorMaterial {
    /**
     * Every slot gets 0 from the per-slot array, and both float values are 0.0F.
     */
    STASIS("stasis", 200, new int[]{0, 0, 0, 0}, 15, SoundEvents.f_11675_, 0.0F, 0.0F, Ingredient.f_43901_);

    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;

    /**
     * This table holds the same entry for every slot, so the per-slot product can only differ
     * between slots if this table changes.
     */
    private static final int[] BASE_DURABILITY = new int[]{20, 20, 20, 20};

    StasisArmorMaterial(String name, int durabilityFactor, int[] defenseForSlot, int enchantability, SoundEvent equipSound, float toughness, float knockbackResistance, Ingredient repairMaterial) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        this.defenseForSlot = defenseForSlot;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
    }

    @Override
    public int m_266425_(ArmorItem.Type slot) {
        // The result is indexed by the slot ordinal, so this table and the per-slot array must
        // each have an entry for every Type constant. For example, any slot gives 20 * 200 = 4000.
        return BASE_DURABILITY[slot.ordinal()] * this.durabilityFactor;
    }

    @Override
    public int m_7366_(ArmorItem.Type slot) {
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
        // Produces "fantasyweapons:stasis" from the fixed namespace and the constant's name.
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
}

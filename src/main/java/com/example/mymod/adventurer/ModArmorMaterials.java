/*
 * Supplies the stats for the TRAVELER armor material. Each getter returns a value fixed in the
 * enum constant. The two per-type getters look their value up by ArmorItem.Type ordinal:
 * durability multiplies a shared base table by the material's multiplier, and defense reads the
 * constant's own four-entry array.
 */
package com.example.mymod.adventurer;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public enum ModArmorMaterials implements ArmorMaterial {
    /**
     * Durability multiplier 50 with bases 11, 16, 15 and 13 gives 550, 800, 750 and 650.
     */
    TRAVELER("traveler", 50, new int[]{2, 6, 5, 2}, 12, SoundEvents.f_11678_,
            1.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42454_));

    /**
     * Bare name; m_6082_ adds the fantasyweapons namespace in front of it.
     */
    private final String name;
    private final int durabilityMultiplier;
    /**
     * Four entries indexed by ArmorItem.Type ordinal; for TRAVELER these are {2, 6, 5, 2}.
     */
    private final int[] defenseForType;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    /**
     * Kept as a supplier, so the lambda runs only when m_6230_ is called, and runs again on each
     * call.
     */
    private final Supplier<Ingredient> repairMaterial;

    ModArmorMaterials(String name, int durabilityMultiplier, int[] defenseForType, int enchantability,
                      SoundEvent equipSound, float toughness, float knockbackResistance,
                      Supplier<Ingredient> repairMaterial) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defenseForType = defenseForType;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
    }

    /**
     * The base table is rebuilt on every call and indexed by ordinal, so only ordinals 0 to 3 are
     * valid. For TRAVELER, ordinal 1 gives 16 * 50 = 800.
     */
    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Base durability per armor type, scaled by the material multiplier
        return new int[]{11, 16, 15, 13}[type.ordinal()] * this.durabilityMultiplier;
    }

    /**
     * Uses the same ordinal indexing, but from this constant's array: TRAVELER with ordinal 2
     * returns 5.
     */
    @Override
    public int m_7366_(ArmorItem.Type type) {
        return this.defenseForType[type.ordinal()];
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
        return this.repairMaterial.get();
    }

    /**
     * Gives fantasyweapons:traveler for TRAVELER.
     */
    @Override
    public String m_6082_() {
        return "fantasyweapons:" + this.name;
    }

    /**
     * TRAVELER returns 1.0F here and 0.0F from m_6649_.
     */
    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}

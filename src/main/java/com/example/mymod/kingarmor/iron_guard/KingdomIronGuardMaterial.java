/*
 * Single-constant armor material shared by every iron guard piece. Its overrides return fixed
 * per-slot tables and constants, the repair ingredient and a namespaced name.
 */
package com.example.mymod.kingarmor.iron_guard;

import com.example.mymod.MyMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum KingdomIronGuardMaterial implements ArmorMaterial {
    MATERIAL;

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // The switch has no default, so it must cover every ArmorItem.Type; a new type would fail
        // to compile rather than fall through.
        return switch (type) {
            case HELMET, BOOTS -> 450;
            case CHESTPLATE -> 550;
            case LEGGINGS -> 520;
        };
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> 3;
            case CHESTPLATE -> 6;
            case LEGGINGS -> 5;
            case BOOTS -> 2;
        };
    }

    @Override
    public int m_6646_() {
        return 12;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11677_;
    }

    @Override
    public Ingredient m_6230_() {
        // The plate item is fetched from the mod's registry holder on each call instead of being
        // stored in the enum constant.
        return Ingredient.m_43929_(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get());
    }

    @Override
    public String m_6082_() {
        // ResourceLocation.toString joins namespace and path, giving
        // fantasyweapons:kingdom_iron_guard.
        return new ResourceLocation("fantasyweapons", "kingdom_iron_guard").toString();
    }

    @Override
    public float m_6649_() {
        return 0.0F;
    }

    @Override
    public float m_6651_() {
        return 1.5F;
    }
}

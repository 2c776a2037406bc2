/*
 * Supplies one fixed set of tier values through a single enum constant; every method returns a
 * constant, so the values never vary by stack or call.
 */
package com.example.mymod.GoldenRush;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The tier GoldenRushItem hands to SwordItem: netherite's figures, so the spear hits for 3 + 4 + 1
 * = 8. The stack never wears (setDamage pins it at zero), so nothing repairs it.
 */
public enum GoldenRushTier implements Tier {
    /**
     * Enum singleton: there is exactly one instance, and no code builds another.
     */
    INSTANCE;

    @Override
    public int m_6609_() {
        return 2031;
    }

    @Override
    public float m_6624_() {
        return 9.0F;
    }

    @Override
    public float m_6631_() {
        return 4.0F;
    }

    @Override
    public int m_6604_() {
        return 4;
    }

    @Override
    public int m_6601_() {
        return 15;
    }

    @Override
    public Ingredient m_6282_() {
        return Ingredient.f_43901_;
    }
}

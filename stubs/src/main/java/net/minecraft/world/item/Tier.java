// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tier (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public interface Tier {
    int m_6609_();

    float m_6624_();

    float m_6631_();

    int m_6604_();

    int m_6601_();

    Ingredient m_6282_();
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.item.ItemColor (plain replacement; the real game can't be had here).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerListener (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told by a menu's broadcast of each slot whose stack changed since the last one. */
public interface ContainerListener {
    /** slotChanged: the slot of that index in the menu now holds this stack. */
    void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack);
}

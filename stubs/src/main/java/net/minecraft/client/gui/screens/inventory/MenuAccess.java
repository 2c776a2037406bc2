// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.MenuAccess (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}

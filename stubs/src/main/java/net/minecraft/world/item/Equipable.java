// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Equipable (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Lacks the game's equip sound and swap helpers.
 */
public interface Equipable {
    EquipmentSlot m_40402_();
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SlotAccess (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/**
 * The game's interface also offers static factories for container and equipment slots, which this
 * stub lacks.
 */
public interface SlotAccess {
    SlotAccess f_147290_ = new SlotAccess() {
        @Override
        public ItemStack m_142196_() {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_142104_(ItemStack stack) {
            return false;
        }
    };

    ItemStack m_142196_();

    boolean m_142104_(ItemStack stack);
}

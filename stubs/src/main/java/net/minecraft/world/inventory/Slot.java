// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.Slot (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A slot of a menu: a view of one index of a container, placed at x, y. */
public class Slot {
    private final int slot;
    public final Container f_40218_;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() {
        return this.f_40218_.m_8020_(this.slot);
    }

    public boolean m_6657_() {
        return !this.m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        this.f_40218_.m_6836_(this.slot, stack);
        this.m_6654_();
    }

    public void m_269060_(ItemStack stack) {
        this.m_5852_(stack);
    }

    public void m_6654_() {
        this.f_40218_.m_6596_();
    }

    public int m_6641_() {
        return this.f_40218_.m_6893_();
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(this.m_6641_(), stack.m_41741_());
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public boolean m_8010_(Player player) {
        return true;
    }

    public boolean m_6659_() {
        return true;
    }

    public ItemStack m_6201_(int amount) {
        return this.f_40218_.m_7407_(this.slot, amount);
    }

    public void m_142406_(Player player, ItemStack stack) {
        this.m_6654_();
    }

    public int m_150661_() {
        return this.slot;
    }

    /** Forge: the index in the container. */
    public int getSlotIndex() {
        return this.slot;
    }

    public boolean m_150651_(Player player) {
        // An empty slot gives false here; vanilla instead asks mayPickup and mayPlace of the
        // current item.
        return this.m_8010_(player) && this.m_6657_();
    }
}

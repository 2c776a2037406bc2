// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ShulkerBoxMenu (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    private final Container container;

    public ShulkerBoxMenu(MenuType<?> type, int containerId, Container container) {
        super(type, containerId);
        this.container = container;
        for (int i = 0; i < container.m_6643_(); ++i) {
            // These are plain slots, so shulker boxes can be put in, unlike vanilla's
            // ShulkerBoxSlot.
            this.m_38897_(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    public Container getBackingContainer() {
        return this.container;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}

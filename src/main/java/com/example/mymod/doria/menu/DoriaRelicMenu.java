/*
 * A menu that lays out the player's own inventory as forty-one slots whose two overridden checks
 * always return false. It also carries four values read from the opening buffer: an inventory slot
 * number, a source UUID, a flag and a session UUID. Validity is checked through DoriaRelicService.
 * Callers map menu slots to inventory indices with inventorySlotForMenuSlot and read stacks
 * directly through inventoryStack.
 */
package com.example.mymod.doria.menu;

import com.example.mymod.MenuTypeInit;
import com.example.mymod.doria.DoriaRelicService;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DoriaRelicMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final int sourceInventorySlot;
    private final UUID sourceId;
    private final boolean openedWithActiveRelic;
    private final UUID menuSessionId;

    /**
     * The buffer is read as int, UUID, boolean, UUID, in the same order as the next constructor's
     * parameters.
     */
    public DoriaRelicMenu(int id, Inventory inventory, FriendlyByteBuf extraData) {
        this(
                id,
                inventory,
                extraData.m_130242_(),
                extraData.m_130259_(),
                extraData.readBoolean(),
                extraData.m_130259_()
        );
    }

    public DoriaRelicMenu(
            int id,
            Inventory inventory,
            int sourceInventorySlot,
            UUID sourceId,
            boolean openedWithActiveRelic,
            UUID menuSessionId
    ) {
        super(MenuTypeInit.DORIA_RELIC_MENU.get(), id);
        this.inventory = inventory;
        this.sourceInventorySlot = sourceInventorySlot;
        this.sourceId = sourceId;
        this.openedWithActiveRelic = openedWithActiveRelic;
        this.menuSessionId = menuSessionId;

        // Menu slots 0 to 26 map to inventory indices 9 to 35, row by row; row 1, column 2 is
        // index 20, drawn at x 53, y 86.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new ReadOnlySlot(
                        inventory,
                        column + row * 9 + 9,
                        17 + column * 18,
                        68 + row * 18
                ));
            }
        }

        // Menu slots 27 to 35 map to inventory indices 0 to 8, on one row at y 126.
        for (int column = 0; column < 9; column++) {
            m_38897_(new ReadOnlySlot(inventory, column, 17 + column * 18, 126));
        }

        // Menu slots 36 to 39 take indices 39 down to 36 in a column at x 188, and menu slot 40
        // then maps to index 40; inventorySlotForMenuSlot depends on this order.
        for (int slot = 0; slot < 4; slot++) {
            m_38897_(new ReadOnlySlot(inventory, 39 - slot, 188, 68 + slot * 18));
        }
        m_38897_(new ReadOnlySlot(inventory, 40, 212, 68));
    }

    /**
     * When f_46443_ is true the menu is always valid. Otherwise the player must be a ServerPlayer
     * and pass DoriaRelicService.isMenuValid, so any other Player type fails.
     */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_9236_().f_46443_
                || (player instanceof ServerPlayer serverPlayer
                && DoriaRelicService.isMenuValid(serverPlayer, this));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Returns the backing inventory index of a menu slot, or -1 outside 0 to 40; for example, menu
     * slot 36 gives 39.
     */
    public int inventorySlotForMenuSlot(int menuSlot) {
        return menuSlot >= 0 && menuSlot < f_38839_.size()
                ? f_38839_.get(menuSlot).getSlotIndex()
                : -1;
    }

    /**
     * Reads the inventory directly by index rather than through the menu slots; an index below 0
     * or at or above m_6643_() gives ItemStack.f_41583_.
     */
    public ItemStack inventoryStack(int slot) {
        return slot >= 0 && slot < inventory.m_6643_()
                ? inventory.m_8020_(slot)
                : ItemStack.f_41583_;
    }

    public int sourceInventorySlot() {
        return sourceInventorySlot;
    }

    public UUID sourceId() {
        return sourceId;
    }

    public boolean openedWithActiveRelic() {
        return openedWithActiveRelic;
    }

    public UUID menuSessionId() {
        return menuSessionId;
    }

    /**
     * Both overrides return false for every player and every stack.
     */
    private static final class ReadOnlySlot extends Slot {
        private ReadOnlySlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean m_8010_(Player player) {
            return false;
        }

        @Override
        public boolean m_5857_(ItemStack itemStack) {
            return false;
        }
    }
}

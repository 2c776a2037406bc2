// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: its slots, the stack carried by the cursor, and the plain click handling the mod drives. */
public abstract class AbstractContainerMenu {
    public static final int f_150393_ = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** What each slot held at the last broadcast. */
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return this.menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = this.f_38839_.size();
        this.f_38839_.add(slot);
        this.lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot m_38853_(int index) {
        return this.f_38839_.get(index);
    }

    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : this.f_38839_) {
            items.add(slot.m_7993_());
        }
        return items;
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    /** addSlotListener: the listener hears each later change, and at once what differs from the last broadcast. */
    public void m_38893_(ContainerListener listener) {
        if (!this.containerListeners.contains(listener)) {
            this.containerListeners.add(listener);
            this.m_38946_();
        }
    }

    /** broadcastChanges: each slot whose stack differs from the last broadcast is told to the listeners. */
    public void m_38946_() {
        for (int i = 0; i < this.f_38839_.size(); i++) {
            ItemStack stack = this.f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(this.lastSlots.get(i), stack)) {
                ItemStack copy = stack.m_41777_();
                this.lastSlots.set(i, copy);
                for (ContainerListener listener : this.containerListeners) {
                    listener.m_7934_(this, i, copy);
                }
            }
        }
    }

    public void m_182423_() {
        this.stateId = this.stateId + 1 & 32767;
    }

    public int m_182424_() {
        return this.stateId;
    }

    public ItemStack m_142621_() {
        return this.carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    public void m_6199_(Container container) {
        this.m_38946_();
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** removed: a closing menu hands the carried stack back to the player. */
    public void m_6877_(Player player) {
        if (!this.carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(this.carried)) {
                player.m_36176_(this.carried, false);
            }
            this.carried = ItemStack.f_41583_;
        }
    }

    /** clicked: picking up and putting down with the cursor, shift-moving, and gathering like stacks. */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        this.m_182423_();
        if (type == ClickType.QUICK_MOVE) {
            if (slotId >= 0 && slotId < this.f_38839_.size()) {
                // The game first checks the slot's mayPickup, then calls quickMoveStack again
                // while it returns a stack of the slot's item. This stub makes one unchecked call.
                this.m_7648_(player, slotId);
            }
            return;
        }
        if (type == ClickType.PICKUP_ALL) {
            if (this.carried.m_41619_()) {
                return;
            }
            // The game makes two passes, taking from partial stacks before full ones, runs
            // backward for button 1, and asks canTakeItemForPickAll. This stub takes in slot order
            // in one pass.
            for (Slot slot : this.f_38839_) {
                if (this.carried.m_41613_() >= this.carried.m_41741_()) {
                    break;
                }
                if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), this.carried) && slot.m_8010_(player)) {
                    int move = Math.min(slot.m_7993_().m_41613_(), this.carried.m_41741_() - this.carried.m_41613_());
                    ItemStack taken = slot.m_6201_(move);
                    this.carried.m_41769_(taken.m_41613_());
                    slot.m_142406_(player, taken);
                }
            }
            return;
        }
        // SWAP, CLONE, THROW and QUICK_CRAFT clicks do nothing here, unlike the game.
        if (type != ClickType.PICKUP) {
            return;
        }
        if (slotId == f_150393_) {
            if (!this.carried.m_41619_()) {
                player.m_36176_(button == 0 ? this.carried : this.carried.m_41620_(1), true);
                if (button == 0) {
                    this.carried = ItemStack.f_41583_;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= this.f_38839_.size()) {
            return;
        }
        Slot slot = this.f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!this.carried.m_41619_() && slot.m_5857_(this.carried)) {
                int count = button == 0 ? this.carried.m_41613_() : 1;
                count = Math.min(count, slot.m_5866_(this.carried));
                slot.m_5852_(this.carried.m_41620_(count));
            }
        } else if (slot.m_8010_(player)) {
            if (this.carried.m_41619_()) {
                int count = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                ItemStack taken = slot.m_6201_(count);
                this.carried = taken;
                slot.m_142406_(player, taken);
            } else if (slot.m_5857_(this.carried)) {
                if (ItemStack.m_150942_(inSlot, this.carried)) {
                    int count = button == 0 ? this.carried.m_41613_() : 1;
                    count = Math.min(count, slot.m_5866_(this.carried) - inSlot.m_41613_());
                    if (count > 0) {
                        inSlot.m_41769_(count);
                        this.carried.m_41774_(count);
                        slot.m_6654_();
                    }
                } else if (this.carried.m_41613_() <= slot.m_5866_(this.carried)) {
                    ItemStack swap = this.carried;
                    this.carried = inSlot;
                    slot.m_5852_(swap);
                }
            }
        }
        slot.m_6654_();
    }

    /** moveItemStackTo: merges the stack into the slots from start to end (exclusive). */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = this.f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int room = slot.m_5866_(here) - here.m_41613_();
                    int move = Math.min(room, stack.m_41613_());
                    if (move > 0) {
                        here.m_41769_(move);
                        stack.m_41774_(move);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        // The game fills only the first empty slot that accepts the stack and then stops. This
        // loop keeps going into further empty slots until the stack is used up.
        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = this.f_38839_.get(i);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                moved = true;
            }
        }
        return moved;
    }

    public static boolean m_38899_(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }
}

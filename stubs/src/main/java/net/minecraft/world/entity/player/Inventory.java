// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(this.f_35974_, this.f_35975_, this.f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return this.f_35977_ >= 0 && this.f_35977_ < 9 ? this.f_35974_.get(this.f_35977_) : ItemStack.f_41583_;
    }

    private boolean hasRemainingSpaceForItem(ItemStack slot, ItemStack stack) {
        // Unlike Minecraft's, this skips the check that the slot's count is also below the
        // inventory's own stack limit.
        return !slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41753_() && slot.m_41613_() < slot.m_41741_();
    }

    public int m_36050_() {
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (this.f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    public int m_36062_(ItemStack stack) {
        if (this.hasRemainingSpaceForItem(this.m_8020_(this.f_35977_), stack)) {
            return this.f_35977_;
        }
        if (this.hasRemainingSpaceForItem(this.m_8020_(40), stack)) {
            return 40;
        }
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (this.hasRemainingSpaceForItem(this.f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    public void m_36068_() {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); ++i) {
                if (!list.get(i).m_41619_()) {
                    list.get(i).m_41666_(this.f_35978_.m_9236_(), this.f_35978_, i, this.f_35977_ == i);
                }
            }
        }
    }

    public boolean m_36054_(ItemStack stack) {
        return this.m_36040_(-1, stack);
    }

    /**
     * Minecraft's wraps this body in a try block that turns any exception into a crash report;
     * here exceptions propagate.
     */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            if (slot == -1) {
                slot = this.m_36050_();
            }
            if (slot >= 0) {
                this.f_35974_.set(slot, stack.m_41777_());
                this.f_35974_.get(slot).m_41754_(5);
                stack.m_41764_(0);
                return true;
            }
            if (this.f_35978_.m_150110_().f_35937_) {
                stack.m_41764_(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) {
                stack.m_41764_(this.m_36066_(stack));
            } else {
                stack.m_41764_(this.m_36047_(slot, stack));
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && this.f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    private int m_36066_(ItemStack stack) {
        int slot = this.m_36062_(stack);
        if (slot == -1) {
            slot = this.m_36050_();
        }
        return slot == -1 ? stack.m_41613_() : this.m_36047_(slot, stack);
    }

    private int m_36047_(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack current = this.m_8020_(slot);
        if (current.m_41619_()) {
            current = stack.m_41777_();
            current.m_41764_(0);
            this.m_6836_(slot, current);
        }
        int room = Math.min(current.m_41741_(), this.m_6893_()) - current.m_41613_();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        current.m_41769_(moved);
        current.m_41754_(5);
        return count - moved;
    }

    public void m_150079_(ItemStack stack) {
        while (!stack.m_41619_()) {
            int slot = this.m_36062_(stack);
            if (slot == -1) {
                slot = this.m_36050_();
            }
            if (slot == -1) {
                this.f_35978_.m_36176_(stack, false);
                break;
            }
            int room = stack.m_41741_() - this.m_8020_(slot).m_41613_();
            // Minecraft's sends a server player a slot-update packet for the changed slot; here
            // only the change counter rises.
            if (this.m_36040_(slot, stack.m_41620_(room))) {
                this.m_6596_();
            }
        }
    }

    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    break;
                }
            }
        }
    }

    public boolean m_36063_(ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (ItemStack held : list) {
                if (!held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void m_36006_(Inventory other) {
        for (int i = 0; i < this.m_6643_(); ++i) {
            this.m_6836_(i, other.m_8020_(i));
        }
        this.f_35977_ = other.f_35977_;
    }

    /** Removes up to maxCount matching items (all of them when maxCount is -1, none when 0) and answers how many matched. */
    public int m_36022_(java.util.function.Predicate<ItemStack> filter, int maxCount, Container craftSlots) {
        int total = 0;
        boolean countOnly = maxCount == 0;
        total += clearOrCount(this, filter, maxCount - total, countOnly);
        // Minecraft's also clears or counts the stack carried on the open menu's cursor, emptying
        // the cursor once it is used up; here it is left alone.
        total += clearOrCount(craftSlots, filter, maxCount - total, countOnly);
        return total;
    }

    private static int clearOrCount(Container container, java.util.function.Predicate<ItemStack> filter, int left, boolean countOnly) {
        int total = 0;
        for (int i = 0; i < container.m_6643_(); ++i) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_() || !filter.test(stack)) {
                continue;
            }
            int take = countOnly || left < 0 ? stack.m_41613_() : Math.min(left - total, stack.m_41613_());
            if (!countOnly && take > 0) {
                stack.m_41774_(take);
                if (stack.m_41619_()) {
                    container.m_6836_(i, ItemStack.f_41583_);
                }
            }
            total += take;
            if (!countOnly && left >= 0 && total >= left) {
                break;
            }
        }
        if (!countOnly && total > 0) {
            container.m_6596_();
        }
        return total;
    }

    public int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < this.m_6643_(); ++i) {
            ItemStack stack = this.m_8020_(i);
            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237115_("container.inventory");
    }

    @Override
    public Component m_5446_() {
        return this.m_7755_();
    }

    public ItemStack m_36052_(int slot) {
        return this.f_35975_.get(slot);
    }

    public void m_150072_(DamageSource source, float damage, int[] slots) {
        if (damage <= 0.0F) {
            return;
        }
        damage /= 4.0F;
        if (damage < 1.0F) {
            damage = 1.0F;
        }
        for (int slot : slots) {
            ItemStack stack = this.f_35975_.get(slot);
            // Minecraft's wears only armor items and spares fire-resistant ones from fire damage;
            // here any damageable stack in the listed slots is worn.
            if (!stack.m_41619_() && stack.m_41763_()) {
                EquipmentSlot equipmentSlot = EquipmentSlot.values()[2 + slot];
                stack.m_41622_((int) damage, this.f_35978_, player -> player.m_21166_(equipmentSlot));
            }
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        NonNullList<ItemStack> list = this.listFor(slot);
        int index = this.indexIn(slot);
        if (list == null || list.get(index).m_41619_()) {
            return ItemStack.f_41583_;
        }
        return list.get(index).m_41620_(count);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        NonNullList<ItemStack> list = this.listFor(slot);
        int index = this.indexIn(slot);
        if (list == null || list.get(index).m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = list.get(index);
        list.set(index, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = this.listFor(slot);
        if (list != null) {
            list.set(this.indexIn(slot), stack);
        }
    }

    private NonNullList<ItemStack> listFor(int slot) {
        int index = slot;
        for (NonNullList<ItemStack> list : this.compartments) {
            if (index < list.size()) {
                return list;
            }
            index -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        int index = slot;
        for (NonNullList<ItemStack> list : this.compartments) {
            if (index < list.size()) {
                return index;
            }
            index -= list.size();
        }
        return index;
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < this.f_35974_.size(); ++i) {
            if (!this.f_35974_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) i);
                this.f_35974_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        for (int i = 0; i < this.f_35975_.size(); ++i) {
            if (!this.f_35975_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (i + 100));
                this.f_35975_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        for (int i = 0; i < this.f_35976_.size(); ++i) {
            if (!this.f_35976_.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (i + 150));
                this.f_35976_.get(i).m_41739_(tag);
                list.add(tag);
            }
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        this.f_35974_.clear();
        this.f_35975_.clear();
        this.f_35976_.clear();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (!stack.m_41619_()) {
                if (slot < this.f_35974_.size()) {
                    this.f_35974_.set(slot, stack);
                } else if (slot >= 100 && slot < this.f_35975_.size() + 100) {
                    this.f_35975_.set(slot - 100, stack);
                } else if (slot >= 150 && slot < this.f_35976_.size() + 150) {
                    this.f_35976_.set(slot - 150, stack);
                }
            }
        }
    }

    @Override
    public int m_6643_() {
        return this.f_35974_.size() + this.f_35975_.size() + this.f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = this.listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(this.indexIn(slot));
    }

    @Override
    public void m_6596_() {
        ++this.timesChanged;
    }

    @Override
    public boolean m_6542_(Player player) {
        return !this.f_35978_.m_213877_() && player.m_20280_(this.f_35978_) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : this.compartments) {
            list.clear();
        }
    }
}

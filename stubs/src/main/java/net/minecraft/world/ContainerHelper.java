// Stand-in for Minecraft 1.20.1's net.minecraft.world.ContainerHelper (plain replacement; the real game can't be had here).
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    public static ItemStack m_18969_(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).m_41619_() && amount > 0
                ? stacks.get(slot).m_41620_(amount) : ItemStack.f_41583_;
    }

    public static ItemStack m_18966_(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.f_41583_) : ItemStack.f_41583_;
    }

    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); ++i) {
            ItemStack stack = stacks.get(i);
            if (!stack.m_41619_()) {
                CompoundTag e = new CompoundTag();
                e.m_128344_("Slot", (byte) i);
                stack.m_41739_(e);
                list.add(e);
            }
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> stacks) {
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag e = list.m_128728_(i);
            int slot = e.m_128445_("Slot") & 255;
            if (slot < stacks.size()) {
                stacks.set(slot, ItemStack.m_41712_(e));
            }
        }
    }
}

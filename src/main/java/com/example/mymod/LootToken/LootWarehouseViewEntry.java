/*
 * Network view of a warehouse entry: the stack is copied and forced to count 1, the count is
 * clamped to be non-negative, and write and read must keep the id, stack, count order.
 */
package com.example.mymod.LootToken;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record LootWarehouseViewEntry(long id, ItemStack stack, int count) {
    public LootWarehouseViewEntry {
        ItemStack template = stack.m_41777_();
        template.m_41764_(1);
        stack = template;
        count = Math.max(0, count);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130103_(id);
        buffer.m_130055_(stack);
        buffer.m_130130_(count);
    }

    public static LootWarehouseViewEntry read(FriendlyByteBuf buffer) {
        // Arguments are read in the same order write emits them: variable-length id, item stack,
        // then variable-length count.
        return new LootWarehouseViewEntry(buffer.m_130258_(), buffer.m_130267_(), buffer.m_130242_());
    }
}

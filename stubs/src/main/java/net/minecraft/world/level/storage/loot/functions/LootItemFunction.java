// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.functions.LootItemFunction (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Changes a stack a loot entry made. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    interface Builder {
        /** build */
        LootItemFunction m_7453_();
    }
}

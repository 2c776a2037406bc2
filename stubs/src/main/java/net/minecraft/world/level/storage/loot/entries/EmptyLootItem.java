// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.entries.EmptyLootItem (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** An entry that, when chosen, makes nothing. */
public class EmptyLootItem extends LootPoolSingletonContainer {
    EmptyLootItem(int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        super(weight, quality, conditions, functions);
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> output, LootContext context) {
    }

    /** emptyItem */
    public static LootPoolSingletonContainer.Builder<?> m_79533_() {
        return m_79687_(EmptyLootItem::new);
    }
}

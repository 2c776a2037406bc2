// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** An entry of a loot pool, with the conditions it must pass. */
public abstract class LootPoolEntryContainer {
    protected final List<LootItemCondition> f_79636_;

    protected LootPoolEntryContainer(List<LootItemCondition> conditions) {
        this.f_79636_ = List.copyOf(conditions);
    }

    /** canRun */
    protected final boolean m_79639_(LootContext context) {
        for (LootItemCondition condition : f_79636_) {
            if (!condition.test(context)) {
                return false;
            }
        }
        return true;
    }

    /** The entry's weight among the pool's entries (0: never chosen). */
    public abstract int weight(LootContext context);

    /** Makes the entry's stacks. */
    public abstract void createItemStack(Consumer<ItemStack> output, LootContext context);

    public abstract static class Builder<T extends Builder<T>> {
        protected final List<LootItemCondition> conditions = new ArrayList<>();

        protected abstract T m_6897_();

        /** when */
        public T m_79080_(LootItemCondition.Builder condition) {
            conditions.add(condition.m_6409_());
            return m_6897_();
        }

        /** build */
        public abstract LootPoolEntryContainer m_7512_();
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootPool (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** A pool of weighted entries, rolled a number of times when its conditions pass. */
public class LootPool {
    private final String name;
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final NumberProvider rolls;

    LootPool(String name, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
        this.name = name;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
        this.rolls = rolls;
    }

    /** lootPool */
    public static Builder m_79043_() {
        return new Builder();
    }

    /** Forge: the pool's name. */
    public String getName() {
        return name;
    }

    /** addRandomItems */
    public void m_79053_(Consumer<ItemStack> output, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) {
                return;
            }
        }
        // Takes only the rolls value; the game adds bonus rolls times the context's luck and
        // passes each item through the pool's functions, which this pool does not have.
        int count = rolls.m_142683_(context);
        for (int i = 0; i < count; i++) {
            addRandomItem(output, context);
        }
    }

    private void addRandomItem(Consumer<ItemStack> output, LootContext context) {
        List<LootPoolEntryContainer> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (LootPoolEntryContainer entry : entries) {
            int weight = entry.weight(context);
            if (weight > 0) {
                candidates.add(entry);
                weights.add(weight);
                total += weight;
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        if (candidates.size() == 1) {
            candidates.get(0).createItemStack(output, context);
            return;
        }
        int pick = context.m_230907_().m_188503_(total);
        for (int i = 0; i < candidates.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) {
                candidates.get(i).createItemStack(output, context);
                return;
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private String name;

        /** Forge: names the pool. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** setRolls */
        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        /** add */
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        /** when */
        public Builder m_79080_(LootItemCondition.Builder condition) {
            conditions.add(condition.m_6409_());
            return this;
        }

        /** build */
        public LootPool m_79082_() {
            return new LootPool(name, entries, conditions, rolls);
        }
    }
}

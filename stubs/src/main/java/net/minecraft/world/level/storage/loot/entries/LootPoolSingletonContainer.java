// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** An entry that makes one kind of stack, with a weight and a quality, changed by its functions. */
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    protected final int f_79675_;
    protected final int f_79676_;
    protected final List<LootItemFunction> f_79677_;

    protected LootPoolSingletonContainer(int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        super(conditions);
        this.f_79675_ = weight;
        this.f_79676_ = quality;
        this.f_79677_ = List.copyOf(functions);
    }

    /** createItemStack of the entry itself, before the functions */
    protected abstract void m_6948_(Consumer<ItemStack> output, LootContext context);

    @Override
    public int weight(LootContext context) {
        // The stub ignores the quality and the context's luck. Minecraft's entry weight is
        // floor(weight + quality × luck), never below zero. So for weight 10, quality 2 and luck
        // 1.5, the game gives 13 while this gives 10.
        return m_79639_(context) ? Math.max(0, f_79675_) : 0;
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        m_6948_(stack -> {
            ItemStack result = stack;
            for (LootItemFunction function : f_79677_) {
                result = function.apply(result, context);
            }
            output.accept(result);
        }, context);
    }

    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        protected int f_79679_ = 1;
        protected int f_79680_ = 0;
        protected final List<LootItemFunction> functions = new ArrayList<>();

        /** apply */
        public T m_79078_(LootItemFunction.Builder function) {
            functions.add(function.m_7453_());
            return m_6897_();
        }

        /** setWeight */
        public T m_79707_(int weight) {
            this.f_79679_ = weight;
            return m_6897_();
        }
    }

    /** An entry made by a constructor of (weight, quality, conditions, functions). */
    @FunctionalInterface
    protected interface EntryConstructor {
        LootPoolSingletonContainer build(int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions);
    }

    /** simpleBuilder */
    protected static Builder<?> m_79687_(EntryConstructor constructor) {
        return new DummyBuilder(constructor);
    }

    static final class DummyBuilder extends Builder<DummyBuilder> {
        private final EntryConstructor constructor;

        DummyBuilder(EntryConstructor constructor) {
            this.constructor = constructor;
        }

        @Override
        protected DummyBuilder m_6897_() {
            return this;
        }

        @Override
        public LootPoolEntryContainer m_7512_() {
            return constructor.build(f_79679_, f_79680_, conditions, functions);
        }
    }
}

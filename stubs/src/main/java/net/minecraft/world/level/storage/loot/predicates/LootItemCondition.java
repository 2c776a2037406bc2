// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.predicates.LootItemCondition (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot pool or entry must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
    interface Builder {
        /** build */
        LootItemCondition m_6409_();

        /** invert */
        default Builder m_81807_() {
            Builder inner = this;
            return () -> {
                LootItemCondition condition = inner.m_6409_();
                return context -> !condition.test(context);
            };
        }
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.functions.SetItemCountFunction (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Sets the stack's count to a drawn number. */
public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider count;

    SetItemCountFunction(NumberProvider count) {
        this.count = count;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        stack.m_41764_(count.m_142683_(context));
        return stack;
    }

    /** setCount */
    public static LootItemFunction.Builder m_165412_(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient (plain replacement; the real game can't be had here).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot (or a repair) accepts: any of the listed items. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        // Empty stacks are kept here. The game drops them, so there an ingredient made only of
        // empty stacks becomes the empty one.
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemLike item : items) {
            stacks.add(new ItemStack(item));
        }
        return stacks.isEmpty() ? f_43901_ : new Ingredient(stacks);
    }

    public static Ingredient m_43927_(ItemStack... stacks) {
        return stacks.length == 0 ? f_43901_ : new Ingredient(Arrays.asList(stacks));
    }

    public ItemStack[] m_43908_() {
        return this.items.toArray(new ItemStack[0]);
    }

    public boolean m_43947_() {
        return this.items.isEmpty();
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (this.items.isEmpty()) {
            return stack.m_41619_();
        }
        for (ItemStack item : this.items) {
            if (stack.m_150930_(item.m_41720_())) {
                return true;
            }
        }
        return false;
    }
}

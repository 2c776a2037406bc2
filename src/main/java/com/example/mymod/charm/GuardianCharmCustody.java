/*
 * Finds the stack carrying a given charm instance id by searching the main stacks, then the cursor
 * stacks, then the carried stack.
 */
package com.example.mymod.charm;

import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Pure selection for the single container copy owned by a charm's instance id. */
public final class GuardianCharmCustody {
    private GuardianCharmCustody() {}
    public static ItemStack findBound(UUID bound, Class<? extends Item> charm,
                                      Iterable<ItemStack> main, Iterable<ItemStack> cursor,
                                      ItemStack carried) {
        // The search order sets precedence: if copies share an id, the first match in main wins. A
        // null id or no match yields the empty stack.
        if (bound == null) return ItemStack.f_41583_;
        for (ItemStack stack : main) if (isBoundCharm(stack, bound, charm)) return stack;
        for (ItemStack stack : cursor) if (isBoundCharm(stack, bound, charm)) return stack;
        return isBoundCharm(carried, bound, charm) ? carried : ItemStack.f_41583_;
    }

    /**
     * Requires both the item class and a matching stored id, so null stacks and stacks without an
     * id never match.
     */
    private static boolean isBoundCharm(ItemStack stack, UUID bound, Class<? extends Item> charm) {
        return stack != null && charm.isInstance(stack.m_41720_())
                && GuardianCharmIdentity.readInstanceId(stack).filter(bound::equals).isPresent();
    }
}

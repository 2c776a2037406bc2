// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeItemStack (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolAction;

/** What Forge adds to ItemStack (ItemStack implements it). */
public interface IForgeItemStack {
    private ItemStack self() {
        return (ItemStack) this;
    }

    default boolean canPerformAction(ToolAction toolAction) {
        return self().m_41720_().canPerformAction(self(), toolAction);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (plain replacement; the real game can't be had here).
package net.minecraft.world;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int m_6643_();

    boolean m_7983_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int count);

    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    default int m_6893_() {
        return 64;
    }

    void m_6596_();

    boolean m_6542_(Player player);

    default void m_5856_(Player player) {
    }

    default void m_5785_(Player player) {
    }

    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    default int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < this.m_6643_(); ++i) {
            ItemStack stack = this.m_8020_(i);
            if (stack.m_41720_().equals(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    default boolean m_216874_(Predicate<ItemStack> predicate) {
        for (int i = 0; i < this.m_6643_(); ++i) {
            if (predicate.test(this.m_8020_(i))) {
                return true;
            }
        }
        return false;
    }
}

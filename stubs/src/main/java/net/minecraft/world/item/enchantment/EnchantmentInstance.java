// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentInstance (plain replacement; the real game can't be had here).
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
    public final Enchantment f_44947_;
    public final int f_44948_;

    public EnchantmentInstance(Enchantment enchantment, int level) {
        this.f_44947_ = enchantment;
        this.f_44948_ = level;
    }
}

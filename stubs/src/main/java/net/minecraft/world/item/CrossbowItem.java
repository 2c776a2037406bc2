// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Predicate;

/**
 * Never charges or fires, unlike the game's crossbow.
 */
public class CrossbowItem extends ProjectileWeaponItem implements Vanishable {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return f_43005_;
    }

    @Override
    public int m_6615_() {
        return 8;
    }
}

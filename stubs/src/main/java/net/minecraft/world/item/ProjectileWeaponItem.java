// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ProjectileWeaponItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Tests whether the item is an ArrowItem, unlike the game, which tests the stack against the
     * arrows item tag.
     */
    public static final Predicate<ItemStack> f_43005_ = stack -> stack.m_41720_() instanceof ArrowItem;

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** getHeldProjectile: the ammunition held in the offhand, else the main hand, else nothing. */
    public static ItemStack m_43010_(LivingEntity entity, Predicate<ItemStack> isAmmo) {
        if (isAmmo.test(entity.m_21120_(InteractionHand.OFF_HAND))) {
            return entity.m_21120_(InteractionHand.OFF_HAND);
        }
        return isAmmo.test(entity.m_21120_(InteractionHand.MAIN_HAND)) ? entity.m_21120_(InteractionHand.MAIN_HAND) : ItemStack.f_41583_;
    }

    public Predicate<ItemStack> m_6442_() {
        return this.m_6437_();
    }

    public abstract Predicate<ItemStack> m_6437_();

    public abstract int m_6615_();

    @Override
    public int m_6473_() {
        return 1;
    }
}

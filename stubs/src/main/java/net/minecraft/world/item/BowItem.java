// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem implements Vanishable {
    public static final int f_150618_ = 20;
    public static final int f_150619_ = 15;

    public BowItem(Item.Properties properties) {
        super(properties);
    }

    /** getPowerForTime: the draw strength (0..1) after the given ticks of charging. */
    public static float m_40661_(int charge) {
        float f = (float) charge / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean hasAmmo = !player.m_6298_(stack).m_41619_();
        if (!player.m_150110_().f_35937_ && !hasAmmo) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Forge: lets a bow change the arrow it shoots. */
    public AbstractArrow customArrow(AbstractArrow arrow) {
        return arrow;
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return f_43005_;
    }

    @Override
    public int m_6615_() {
        return 15;
    }
}

/*
 * Bow whose arrows carry a boolean tag that SpiritFoxBowHandler reads to start the fox ambush.
 * Using the item starts a draw only when an ammo stack is found or the f_35937_ ability flag is
 * set. Releasing fires the usual bow shot with a faster draw, tags the arrow, applies the bow's
 * enchantments, and spends durability and ammo.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class SpiritFoxBow extends BowItem {
    /**
     * Persistent-data key set to true on arrows from this bow; the damage handler ignores arrows
     * without it.
     */
    public static final String ARROW_KEY = "fantasyweapons:spirit_fox_arrow";
    /**
     * Scales the ticks drawn before the power lookup: a 10-tick draw counts as round(13.0) = 13
     * ticks, so each power level comes about 1.3 times sooner.
     */
    private static final float DRAW_SPEED_MULTIPLIER = 1.3f;

    public SpiritFoxBow(Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow) {
        // Tags arrows built through customArrow as well, so they too can trigger the ambush.
        arrow.getPersistentData().m_128379_(ARROW_KEY, true);
        return arrow;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean hasAmmo = !player.m_6298_(stack).m_41619_();
        // Fails without starting a draw when there is no ammo and the f_35937_ flag is off.
        if (!player.m_150110_().f_35937_ && !hasAmmo) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity shooter, int useLeft) {
        if (!(shooter instanceof Player player)) return;
        boolean infiniteAmmo = player.m_150110_().f_35937_ || bow.getEnchantmentLevel(Enchantments.f_44952_) > 0;
        ItemStack ammo = player.m_6298_(bow);
        if (ammo.m_41619_() && !infiniteAmmo) return;
        // With infinite ammo but no ammo stack, a new default arrow stack is used so an arrow can
        // still be built.
        if (ammo.m_41619_()) ammo = new ItemStack(Items.f_42412_);
        // A shot is free under the ability flag, or when infinite ammo meets the default arrow
        // item; other arrow kinds are still spent.
        boolean freeShot = player.m_150110_().f_35937_ || (infiniteAmmo && ammo.m_41720_() == Items.f_42412_);
        int charge = m_8105_(bow) - useLeft;
        float power = BowItem.m_40661_(
            Math.round(charge * DRAW_SPEED_MULTIPLIER)
        );
        // A draw below 0.1 power fires nothing and spends no ammo.
        if (power < 0.1f) return;
        // Only the server builds and spawns the arrow; the sound, ammo use and stat below run on
        // both sides.
        if (!level.f_46443_) {
            ArrowItem item = ammo.m_41720_() instanceof ArrowItem a ? a : (ArrowItem) Items.f_42412_;
            AbstractArrow arrow = item.m_6394_(level, ammo, player);
            arrow.getPersistentData().m_128379_(ARROW_KEY, true);
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0f, power * 3f, 1f);
            if (power == 1f) arrow.m_36762_(true);
            int power$ = bow.getEnchantmentLevel(Enchantments.f_44988_);
            // Adds 0.5 per enchantment level plus 0.5 to base damage, so level 2 gives +1.5.
            if (power$ > 0) arrow.m_36781_(arrow.m_36789_() + power$ * 0.5d + 0.5d);
            int punch = bow.getEnchantmentLevel(Enchantments.f_44989_);
            if (punch > 0) arrow.m_36735_(punch);
            if (bow.getEnchantmentLevel(Enchantments.f_44990_) > 0) arrow.m_20254_(100);
            bow.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
            if (freeShot) arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            level.m_7967_(arrow);
        }
        // Pitch drops as the random float rises and climbs with power: at full power it lies
        // between 1/1.6 + 0.5 = 1.125 and 1/1.2 + 0.5 ≈ 1.33.
        level.m_6263_(
            null,
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            SoundEvents.f_11687_,
            SoundSource.PLAYERS,
            1f,
            1f / (level.m_213780_().m_188501_() * .4f + 1.2f) + power * .5f
        );
        if (!freeShot) {
            ammo.m_41774_(1);
            if (ammo.m_41619_()) player.m_150109_().m_36057_(ammo);
        }
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    @Override
    public void m_7373_(
        ItemStack stack,
        @Nullable Level level,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(
            Component.m_237115_("tooltip.fantasyweapons.spirit_fox").m_130940_(
                ChatFormatting.RED
            )
        );
    }
}

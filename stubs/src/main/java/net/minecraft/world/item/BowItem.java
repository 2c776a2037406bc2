// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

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

    /** releaseUsing: a player's draw, if Forge's ArrowLooseEvent lets it go, shoots one arrow of his ammunition. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        boolean creative = player.m_150110_().f_35937_;
        boolean infinite = creative || stack.getEnchantmentLevel(Enchantments.f_44952_) > 0;
        ItemStack ammo = player.m_6298_(stack);
        ArrowLooseEvent loose = new ArrowLooseEvent(player, stack, level, this.m_8105_(stack) - timeLeft, !ammo.m_41619_() || infinite);
        if (MinecraftForge.EVENT_BUS.post(loose) || ammo.m_41619_() && !infinite) {
            return;
        }
        if (ammo.m_41619_()) {
            ammo = new ItemStack(Items.f_42412_);
        }
        float power = m_40661_(loose.getCharge());
        if (power < 0.1F) {
            return;
        }
        // Infinity spares only plain arrows.
        boolean spared = creative || infinite && ammo.m_41720_().getClass() == ArrowItem.class;
        if (!level.f_46443_) {
            ArrowItem arrowItem = (ArrowItem) (ammo.m_41720_() instanceof ArrowItem ? ammo.m_41720_() : Items.f_42412_);
            AbstractArrow arrow = this.customArrow(arrowItem.m_6394_(level, ammo, player));
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F, 1.0F);
            if (power == 1.0F) {
                arrow.m_36762_(true);
            }
            int powerLevel = stack.getEnchantmentLevel(Enchantments.f_44988_);
            if (powerLevel > 0) {
                arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5D + 0.5D);
            }
            int punch = stack.getEnchantmentLevel(Enchantments.f_44989_);
            if (punch > 0) {
                arrow.m_36735_(punch);
            }
            if (stack.getEnchantmentLevel(Enchantments.f_44990_) > 0) {
                arrow.m_20254_(100);
            }
            stack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
            if (spared) {
                arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
            level.m_7967_(arrow);
        }
        if (!spared) {
            ammo.m_41774_(1);
            if (ammo.m_41619_()) {
                player.m_150109_().m_36057_(ammo);
            }
        }
        // Unlike vanilla, no arrow-shoot sound is played.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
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
        // Forge's ArrowNockEvent is not posted here, unlike the real bow, where a handler can
        // replace the result.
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

/*
 * Defines a blocking item whose integrity pool lives in the stack's NBT tag. Each server inventory
 * tick recomputes the maximum from the holder's original maximum health and armor toughness, then
 * either counts down the broken timer or regenerates integrity. The durability bar, bar color and
 * displayed name all read the same tag. damageIntegrity breaks the shield at zero, which blocks
 * its use for a timed period and sets off a shockwave around the holder. SilenceProjectileHolds
 * checks the same broken flag to decide whether a hold stays valid.
 */
package com.example.mymod.Silence;

import com.example.mymod.Silence.client.SilenceShieldRenderer;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class SilenceShieldItem extends Item {
    public static final String NBT_INTEGRITY = "mymod:integrity";
    public static final String NBT_MAX_INTEGRITY = "mymod:max_integrity";
    public static final String NBT_IS_BROKEN = "mymod:is_broken";
    public static final String NBT_BROKEN_TIMER = "mymod:broken_timer";

    public SilenceShieldItem(Properties properties) {
        // Stack size is limited to one, so each shield carries its own integrity tag.
        super(properties.m_41487_(1));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A broken shield fails the use and is never raised; otherwise use starts and the stack is
        // kept.
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only while integrity is below the maximum. A tag holding neither key reads
        // 0 for both, so the bar stays hidden.
        return getIntegrity(stack) < getMaxIntegrity(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales integrity to a width of 0 to 13 and rounds it. Example: 65 of 130 gives 6.5,
        // which rounds to 7.
        return Math.round((float) getIntegrity(stack) / getMaxIntegrity(stack) * 13.0f);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) {
            return 0xFF5555; // Red when broken
        }
        return 0x55FFFF; // Cyan
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
        LegendaryTooltip.summaryOrDetail(tooltipComponents, "tooltip.fantasyweapons.the_silence");
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        // Runs on the server only, and only for stacks held in a player's inventory.
        if (level.f_46443_ || !(entity instanceof Player player)) return;

        CompoundTag tag = stack.m_41784_();
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "the_silence");
        }

        // Integrity scaling based on player attributes
        int originalMaxHealth = (int)(double)BaoshiRuntime.originalMaximum(player);
        int armorToughness = (int)(player.m_21133_(Attributes.f_22285_) * 5.0);
        // The maximum is recomputed and written back every tick, and the int casts drop any
        // fractions. Example: original maximum health 20 and toughness 2.0 give 100 + 20 + 10 =
        // 130.
        int maxIntegrity = 100 + originalMaxHealth + armorToughness;
        tag.m_128405_(NBT_MAX_INTEGRITY, maxIntegrity);

        // Integrity is filled to the maximum only when its key is missing, which is the first tick
        // the stack spends in an inventory.
        if (!tag.m_128441_(NBT_INTEGRITY)) {
            tag.m_128405_(NBT_INTEGRITY, maxIntegrity);
        }

        // Repair logic
        if (tag.m_128471_(NBT_IS_BROKEN)) {
            // While broken, each inventory tick takes one from the timer and pins integrity at 0.
            // Once the timer reads 0, the flag clears, integrity refills to the maximum and a
            // sound plays.
            int timer = tag.m_128451_(NBT_BROKEN_TIMER);
            if (timer > 0) {
                tag.m_128405_(NBT_BROKEN_TIMER, timer - 1);
                tag.m_128405_(NBT_INTEGRITY, 0);
            } else {
                tag.m_128379_(NBT_IS_BROKEN, false);
                tag.m_128405_(NBT_INTEGRITY, maxIntegrity);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 2.0f);
            }
        } else {
            // Regenerate once per second (20 ticks) while not blocking
            if (player.f_19797_ % 20 == 0 && !player.m_6117_()) {
                int current = tag.m_128451_(NBT_INTEGRITY);
                if (current < maxIntegrity) {
                    // Regenerate 3% of max integrity every second
                    int regen = Math.max(1, (int)(maxIntegrity * 0.03));
                    tag.m_128405_(NBT_INTEGRITY, Math.min(maxIntegrity, current + regen));
                }
            }
        }
    }

    /**
     * Both getters read through the create-on-demand tag, so a stack without a tag gains an empty
     * one and reads 0.
     */
    public static int getIntegrity(ItemStack stack) {
        return stack.m_41784_().m_128451_(NBT_INTEGRITY);
    }

    public static int getMaxIntegrity(ItemStack stack) {
        return stack.m_41784_().m_128451_(NBT_MAX_INTEGRITY);
    }

    /**
     * Reaching zero or below stores 0. Only the first transition into the broken state sets the
     * timer and fires the shockwave, so further hits on a broken shield just keep integrity at 0.
     */
    public static void damageIntegrity(ItemStack stack, int amount, Player player) {
        CompoundTag tag = stack.m_41784_();
        int current = tag.m_128451_(NBT_INTEGRITY);
        int newVal = current - amount;

        if (newVal <= 0) {
            tag.m_128405_(NBT_INTEGRITY, 0);
            if (!tag.m_128471_(NBT_IS_BROKEN)) {
                tag.m_128379_(NBT_IS_BROKEN, true);
                tag.m_128405_(NBT_BROKEN_TIMER, 300); // 15 seconds
                triggerBreakShockwave(player);
            }
        } else {
            tag.m_128405_(NBT_INTEGRITY, newVal);
        }
    }

    public static void repairIntegrity(ItemStack stack, int amount) {
        CompoundTag tag = stack.m_41784_();
        // Repairs are ignored while the shield is broken, and the result never exceeds the stored
        // maximum.
        if (tag.m_128471_(NBT_IS_BROKEN)) return;

        int current = tag.m_128451_(NBT_INTEGRITY);
        int max = tag.m_128451_(NBT_MAX_INTEGRITY);
        tag.m_128405_(NBT_INTEGRITY, Math.min(max, current + amount));
    }

    private static void triggerBreakShockwave(Player player) {
        // Only a server player triggers the shockwave; for any other player nothing happens.
        if (!(player instanceof ServerPlayer ownerPlayer)) return;

        ServerLevel serverLevel = ownerPlayer.m_284548_();
        Level level = serverLevel;
        double radius = 6.0;
        // Targets are living entities inside the player's box grown by 6 blocks that
        // CombatTargetingService lets the owner harm.
        AABB area = player.m_20191_().m_82400_(radius);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> CombatTargetingService.canHarm(ownerPlayer, entity))) {
            // Each target takes 2.0 owned magic damage. Knockback of strength 1.5 is applied only
            // when deal reports success, using the horizontal offset from target to player as its
            // direction.
            if (UnifiedDamageService.deal(ownerPlayer, target,
                    UnifiedDamageService.ownedMagic(ownerPlayer), 2.0f, "silence.shatter", false)) {
                target.m_147240_(1.5, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
            }
        }

        // Shockwave effect
        serverLevel.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.2);
        serverLevel.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.3, 0.3, 0.3, 0.1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A broken shield shows its translated name in red with strikethrough.
        if (stack.m_41784_().m_128471_(NBT_IS_BROKEN)) {
            return Component.m_237115_(this.m_5671_(stack))
                    .m_130944_(ChatFormatting.RED, ChatFormatting.STRIKETHROUGH);
        }
        return super.m_7626_(stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Rendering comes from the extensions SilenceShieldRenderer supplies on the client.
        consumer.accept(SilenceShieldRenderer.EXTENSIONS);
    }
}

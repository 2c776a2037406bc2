/*
 * A bow item whose shots draw on a per-stack ammo counter kept by CelestialAmmoHandler, since
 * use() never looks for arrows in the inventory. On each server inventory tick, the stack is
 * tagged, given a random instance UUID, has its capacity refreshed, is filled the first time it is
 * seen, and then ticks recovery. Releasing the draw on the server takes one of two paths. With a
 * live marked target from CelestialDownfallHandler, it runs executeObliteration. Otherwise it
 * fires a CelestialBlackArrowEntity that carries this bow's instance id, so a later hit can find
 * this exact stack again through findOwnedStack. The item bar shows the ammo level in place of
 * durability.
 */
package com.example.mymod.celestial;

import com.example.mymod.celestial.client.CelestialBowRenderer;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class CelestialDownfallBowItem extends BowItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:celestial_downfall_bow";
    public static final String INSTANCE_ID_KEY = "fantasyweapons:celestial_downfall_bow_id";

    public CelestialDownfallBowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(CelestialBowRenderer.EXTENSIONS);
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Tag changes from ammo use must not restart the draw animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);
        // Returns early on the client and for holders that are not players, so every NBT write
        // below happens on the server only.
        if (level.f_46443_ || !(entity instanceof Player player)) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // The "Unique" marker is written once and an existing value is never overwritten.
        if (!tag.m_128441_("Unique")) {
            tag.m_128359_("Unique", "celestial_downfall_bow");
        }
        ensureInstanceId(stack);
        // Capacity is refreshed before the first-fill check, so a new stack is filled to the
        // maximum as just refreshed for this player.
        CelestialAmmoHandler.refreshCapacity(stack, player);
        // A missing ammo key means the stack was never initialised. A stored count of 0 is not
        // refilled here and only recovers through tickRecovery.
        if (!tag.m_128441_("mymod:celestial_ammo")) {
            CelestialAmmoHandler.setAmmo(stack, CelestialAmmoHandler.getMaxAmmo(stack));
        }
        CelestialAmmoHandler.tickRecovery(stack, player);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, java.util.List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.celestial_downfall_bow");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // With an empty counter the draw never starts, so releaseUsing is never reached without
        // ammo.
        if (CelestialAmmoHandler.getAmmo(stack) <= 0) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remainingUseDuration) {
        if (level.f_46443_ || !(entity instanceof Player player)) {
            return;
        }
        // Elapsed draw ticks are the total use duration minus the remaining ticks, clamped to [0,
        // total]. For example, a duration of 72000 with 71980 remaining gives 20 ticks.
        int useDuration = this.m_8105_(stack) - remainingUseDuration;
        useDuration = Math.max(0, Math.min(this.m_8105_(stack), useDuration));
        // Ammo use and projectile spawning are handled only on the server.
        serverReleaseUsing(stack, level, player, useDuration);
    }

    public void serverReleaseUsing(ItemStack stack, Level level, Player player, int useDuration) {
        // Ammo is checked again here because the counter may have changed while the player was
        // drawing.
        float power = m_40661_(useDuration);
        if (CelestialAmmoHandler.getAmmo(stack) <= 0) {
            return;
        }

        LivingEntity markedTarget = CelestialDownfallHandler.getMarkedTarget(player);
        // A live marked target takes priority and needs a draw of at least 0.5 power, well above
        // the 0.1 needed for a normal shot. Ammo is spent only once that threshold passes, and
        // this path fires no normal arrow and plays no sound.
        if (markedTarget != null && markedTarget.m_6084_()) {
            if (power < 0.5F) {
                return;
            }
            CelestialAmmoHandler.consumeAmmo(stack);
            CelestialDownfallHandler.executeObliteration(player, markedTarget, stack);
            return;
        }

        // Draws under 0.1 power do nothing and spend no ammo.
        if (power < 0.1F) {
            return;
        }
        CelestialAmmoHandler.consumeAmmo(stack);
        fireNormalArrow(level, player, stack, power);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    private void fireNormalArrow(Level level, Player player, ItemStack stack, float power) {
        if (level.f_46443_) {
            return;
        }
        AbstractArrow arrow = CelestialBlackArrowEntity.shotBy(player, level);
        // The arrow cannot be picked up, so it never turns into an arrow item.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // CelestialDownfallHandler reads these two keys. The flag gates its hurt, impact and
        // damage handlers, and the source bow id lets a marking hit refund ammo to this exact
        // stack.
        arrow.getPersistentData().m_128379_("mymod:from_celestial_downfall", true);
        arrow.getPersistentData().m_128362_(CelestialDownfallHandler.SOURCE_BOW_KEY, ensureInstanceId(stack));
        // Speed scales with power up to 6.0 at full draw, with an inaccuracy of 1.0.
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 6.0F, 1.0F);
        // Only an exact full draw (power 1.0) sets this flag.
        if (power == 1.0F) {
            arrow.m_36762_(true);
        }
        // Each power level adds 0.5 plus a flat 0.5 to the arrow's base damage. Level 3, for
        // example, adds 2.0.
        int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, stack);
        if (powerLevel > 0) {
            arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5D + 0.5D);
        }
        int punchLevel = EnchantmentHelper.m_44843_(Enchantments.f_44989_, stack);
        if (punchLevel > 0) {
            arrow.m_36735_(punchLevel);
        }
        if (EnchantmentHelper.m_44843_(Enchantments.f_44990_, stack) > 0) {
            arrow.m_20254_(100);
        }
        // Each normal shot costs the bow one point of damage. The callback runs with the hand the
        // player is using.
        stack.m_41622_(1, player, user -> user.m_21190_(player.m_7655_()));
        level.m_7967_(arrow);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is shown only while ammo is below the maximum.
        return CelestialAmmoHandler.getAmmo(stack) < CelestialAmmoHandler.getMaxAmmo(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int ammo = CelestialAmmoHandler.getAmmo(stack);
        int maxAmmo = CelestialAmmoHandler.getMaxAmmo(stack);
        if (maxAmmo == 0) {
            return 0;
        }
        // Bar width runs from 0 to 13 in proportion to ammo. For example, 3 of 8 gives
        // round(4.875) = 5. The zero check above avoids dividing by a zero maximum.
        return Math.round(13.0F * ammo / maxAmmo);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xFFFF;
    }

    /** Returns the stack's own instance id, creating one if it is missing. */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Scans every inventory slot for a bow of this class whose tag holds the given id. It returns
     * the empty stack when none matches, so callers must check for emptiness.
     */
    public static ItemStack findOwnedStack(Player player, UUID id) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CelestialDownfallBowItem && stack.m_41782_()
                    && stack.m_41783_().m_128403_(INSTANCE_ID_KEY) && id.equals(stack.m_41783_().m_128342_(INSTANCE_ID_KEY))) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Delegates to ConceptDeconstructionService for this bow's entry. The order argument selects
     * which attunement tier is checked, and the handler asks for tiers 1 to 6.
     */
    public static boolean hasAttunement(Player player, int order) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, order);
    }

    /**
     * Refreshes capacity on every bow in the inventory. The player's menu is broadcast only if at
     * least one refresh reported a change.
     */
    public static void refreshAttunement(ServerPlayer player) {
        boolean changed = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CelestialDownfallBowItem) {
                changed |= CelestialAmmoHandler.refreshCapacity(stack, player);
            }
        }
        if (changed) player.f_36095_.m_38946_();
    }
}

/*
 * Defines a sword whose per-stack intent and capacity, kept by TianshuItemData, drive its
 * durability bar and tooltip instead of wear. Server-side inventory ticks make sure a stack
 * carried by a player has its data initialized before combat code reads it. The client gets its
 * arm poses from TianshuArmPoses. Use only succeeds in the main hand, and the stored damage value
 * is pinned to zero whatever a caller asks for.
 */
package com.example.mymod.tianshu;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.tianshu.client.TianshuArmPoses;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public final class TianshuEdictSwordItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:tianshu_edict_sword";

    public TianshuEdictSwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(TianshuArmPoses.EXTENSIONS);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Any requested damage is replaced by 0, so the stack never accumulates wear even when
        // other code tries to set it.
        super.setDamage(stack, 0);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Edits to the stack's data alone, such as intent changing every hit, don't replay the
        // re-equip animation; only a slot change or a different item does.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs on the server only and only for players, so a stack held by any other entity stays
        // uninitialized.
        if (!level.f_46443_ && entity instanceof Player player) {
            TianshuItemData.ensureInitialized(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the main hand uses the sword.
        if (hand != InteractionHand.MAIN_HAND) {
            // Off-hand use passes, leaving the off-hand free for other items.
            return InteractionResultHolder.m_19098_(stack);
        }
        // The result depends on whether the level is client-side, so each side reports the
        // main-hand use in its own way.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xF4C84A;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Bar width is intent scaled to 13 pixels: intent 5 of capacity 10 gives round(6.5) = 7.
        // Capacity 0 is treated as 1, so the division never hits zero.
        return Math.round(13f * TianshuItemData.intent(stack) / Math.max(1, TianshuItemData.capacity(stack)));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only while intent is below capacity and hides once it is full.
        return TianshuItemData.intent(stack) < TianshuItemData.capacity(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.tianshu.intent",
                TianshuItemData.intent(stack), TianshuItemData.capacity(stack)).m_130940_(ChatFormatting.GOLD));
        // Client-only context is consulted only on the physical client; elsewhere, or without
        // shift held, the tooltip shows just the shift hint.
        if (FMLEnvironment.dist.isClient() && ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.details").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.formation").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}

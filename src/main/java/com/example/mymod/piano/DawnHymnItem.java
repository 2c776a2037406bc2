/*
 * A single, non-stacking item built on the sword class that acts as the songbook. Right-click on
 * the client calls PianoClient.sit. Left-click attacks on entities are cancelled while
 * PianoChargeService reports the server player as charging. Every damage write is replaced with 0.
 * The name is styled gold, and a tooltip is added only on the client side.
 */
package com.example.mymod.piano;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.piano.client.PianoClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The songbook. Right-click seats the player on the client.
 */
public final class DawnHymnItem extends SwordItem {

    public DawnHymnItem() {
        // Netherite tier, 1 extra attack damage and -2.0 attack speed, stack size 1, epic rarity.
        super(Tiers.NETHERITE, 1, -2.0F, new Item.Properties().m_41487_(1).m_41486_()
                .m_41497_(Rarity.EPIC));
    }

    /** Whether either hand holds the book. */
    public static boolean holding(Player player) {
        // Either hand counts, main hand first.
        return player.m_21205_().m_41720_() instanceof DawnHymnItem
                || player.m_21206_().m_41720_() instanceof DawnHymnItem;
    }

    /**
     * Returning true cancels the attack. On a client the player is not a ServerPlayer, so this
     * returns false there.
     */
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // Cancels the hit while a charge is in progress.
        return player instanceof ServerPlayer sp && PianoChargeService.charging(sp);
    }

    /** Right-click seats you. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the client side seats the player; the server does nothing besides returning the
        // result below, which reports success differently per side.
        if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PianoClient::sit);
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public boolean m_41465_() { return false; }

    @Override
    public boolean m_8120_(ItemStack stack) { return true; }

    /** No durability, ever. Nothing here wears out. */
    @Override
    public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Uses the item's translation key and overrides any rarity colour with gold.
        return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                TooltipFlag flag) {
        // With no level, or on the server, the tooltip gets nothing from this item.
        if (level == null || !level.f_46443_) return;
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.dawn_hymn");
    }
}

/*
 * Defines the Paladin item, whose use starts the sacrifice kept in PaladinHandler. On use, the
 * server refuses if a sacrifice is already running or the item is on cooldown, and otherwise arms
 * the sacrifice. Attunement checks for the other Paladin code go through the concept service under
 * this item's entry id.
 */
package com.example.mymod.Paladin;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class Paladin extends Item {
    /**
     * Entry id passed to ConceptDeconstructionService to look up which attunement nodes the player
     * has.
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:paladin";

    public Paladin(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int inventorySlot, boolean isCurrentItem) {
        super.m_6883_(stack, level, entity, inventorySlot, isCurrentItem);
        // Tags the stack each time this callback runs, adding a "Unique" string of "paladin" when
        // the stack has no tag or lacks that key.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "paladin");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag tooltipFlag) {
        super.m_7373_(stack, level, tooltip, tooltipFlag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.paladin");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the stack is passed back unchanged, so only the server decides. The
        // ServerPlayer cast further down depends on this return.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (PaladinHandler.isSacrificeActive(player)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.already_active"), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        if (PaladinHandler.isItemOnCooldown(player)) {
            // Rounds ticks up to whole seconds, so the message never shows 0 while time remains:
            // 21 ticks gives 40/20 = 2, 20 gives 1, and 1 gives 1.
            int seconds = (PaladinHandler.remainingItemCooldownTicks(player) + 19) / 20;
            player.m_5661_(Component.m_237110_("message.fantasyweapons.paladin.cooldown", seconds), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        PaladinHandler.activateSacrifice((ServerPlayer) player);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.activated"), true);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * The node number selects one attunement. PaladinHandler asks for nodes 1 to 6.
     */
    public static boolean hasAttunement(Player player, int node) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, node);
    }

    public static void refreshAttunement(ServerPlayer player) {
        PaladinHandler.refreshAttunement(player);
    }
}

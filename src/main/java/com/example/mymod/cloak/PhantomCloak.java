/*
 * Defines the cloak item that the handler looks for in a player's inventory. On each inventory
 * tick it writes a "Unique" tag of "phantom" onto the stack, but only when that key is absent.
 * Using the item only passes, and its tooltip is built from the phantom_cloak key.
 * CONCEPT_ENTRY_ID is the entry the handler queries for attunement levels.
 */
package com.example.mymod.cloak;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PhantomCloak extends Item {

	/**
     * 概念解构条目ID
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:phantom_cloak";

	public PhantomCloak(Properties properties) {
        super(properties);
	}

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Checking both that the tag exists and that it holds the key limits the write to a tick
        // where the stack lacks it, so later ticks leave the stack's data as it is.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "phantom");
        }
    }

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
		// Returns a pass result holding the same stack, so right-clicking neither consumes it nor
		// starts any effect here.
		return InteractionResultHolder.m_19098_(player.m_21120_(usedHand));
	}

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltip, isAdvanced);

        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.phantom_cloak");
    }

}

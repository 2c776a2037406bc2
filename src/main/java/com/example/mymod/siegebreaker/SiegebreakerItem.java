/*
 * Defines the Siegebreaker as a netherite-tier sword that stores no durability damage, shows its
 * name in gold and returns the held stack from its use action. Client rendering goes through
 * SiegebreakerItemRenderer's extensions. The tooltip joins LegendaryTooltip's summary or detail
 * text with the current xianzhen, read through SiegebreakerCombat and shown against
 * SiegebreakerRules.XIANZHEN_MAX.
 */
package com.example.mymod.siegebreaker;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.siegebreaker.client.SiegebreakerItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/** The Siegebreaker weapon: data, attributes, tooltip and render wiring. */
public final class SiegebreakerItem extends SwordItem {

	public static final String CONCEPT_ENTRY_ID = "fantasyweapons:siegebreaker";

	public SiegebreakerItem() {
		// The SwordItem arguments add 5 to the tier's attack damage bonus and set the attack speed
		// modifier to -3.2.
		super(Tiers.NETHERITE, 5, -3.2F, new Item.Properties().m_41487_(1).m_41486_()
				.m_41497_(Rarity.EPIC));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		// The renderer's shared EXTENSIONS instance is handed over, so every Siegebreaker stack
		// draws through it.
		consumer.accept(SiegebreakerItemRenderer.EXTENSIONS);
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
		// Whatever value is passed, for example 12, is replaced with 0 before it reaches the
		// superclass.
		super.setDamage(stack, 0); // Never takes durability.
	}

	@Override
	public Component m_7626_(ItemStack stack) {
		// Name is always shown in gold.
		return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.GOLD);
	}

	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		// A stack swapped for another stack of the same item in the same slot does not replay the
		// re-equip animation.
		return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// The stack in the used hand is wrapped and returned without being modified.
		return InteractionResultHolder.m_19098_(player.m_21120_(hand));
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// When level is null or its f_46443_ flag is false, no lines are added to the tooltip.
		if (level == null || !level.f_46443_) {
			return;
		}
		LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.siegebreaker");
		// Current xianzhen out of the maximum, red while any is stored.
		int xianzhen = SiegebreakerCombat.xianzhen(stack);
		// With nothing stored the line reads 0 out of XIANZHEN_MAX in dark gray.
		tooltip.add(Component.m_237110_("tooltip.fantasyweapons.siegebreaker.xianzhen",
				xianzhen, SiegebreakerRules.XIANZHEN_MAX)
				.m_130940_(xianzhen > 0 ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
	}
}

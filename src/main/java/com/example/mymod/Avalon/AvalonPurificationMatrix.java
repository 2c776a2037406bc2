/*
 * An item whose use, when the player has no purification layers and no cooldown is running, fills
 * the layers to AvalonEffectHandler's maximum and hands off to onActivated, which also purifies
 * effects already present. The layer count lives in player data and is read and changed only
 * through the static helpers here, which the handler calls for consuming and restoring layers.
 * Each inventory tick also tags the stack with a "Unique" string if it lacks one.
 */
package com.example.mymod.Avalon;

import com.example.mymod.Avalon.client.AvalonMatrixRenderer;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class AvalonPurificationMatrix extends Item {

	public AvalonPurificationMatrix(Properties properties) {
		super(properties);
	}

	@Override
	public void m_6883_(ItemStack stack, Level level, Entity entity, int customSlot, boolean inHand) {
		super.m_6883_(stack, level, entity, customSlot, inHand);
		// The tag is written only when missing, so it is not rewritten on every tick.
		if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
			stack.m_41784_().m_128359_("Unique", "avalon_purification_matrix");
		}
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
		ItemStack stack = player.m_21120_(usedHand);
		if (level.f_46443_) {
			return InteractionResultHolder.m_19092_(stack, true);
		}
		// Use is refused while any layer remains.
		if (getPurificationLayers(player) > 0) {
			player.m_5661_(Component.m_237115_("message.fantasyweapons.avalon.already_active"), true);
			return InteractionResultHolder.m_19100_(stack);
		}

		int remainingCooldown = AvalonEffectHandler.remainingCooldownTicks(player);
		// Both the stored cooldown timer and the item cooldown must be clear before layers refill.
		if (remainingCooldown <= 0 && !player.m_36335_().m_41519_(this)) {
			int maximumLayers = AvalonEffectHandler.maximumLayers(player);
			PlayerDataAccess.update(player, data -> data.setPurificationLayers(maximumLayers), true);
			AvalonEffectHandler.tell(player, 1, maximumLayers, 0, 0);
			level.m_5594_(null, player.m_20183_(), SoundEvents.f_11767_,
					SoundSource.PLAYERS, 1.0F, 1.15F);
			level.m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
					SoundSource.PLAYERS, .8F, 1.3F);
			AvalonEffectHandler.onActivated(player);
			return InteractionResultHolder.m_19092_(stack, false);
		}

		player.m_5661_(Component.m_237110_("message.fantasyweapons.avalon.cooldown",
				Math.max(1, (remainingCooldown + 19) / 20)), true);
		return InteractionResultHolder.m_19100_(stack);
	}

	public static void restorePurificationLayer(Player player) {
		int layers = getPurificationLayers(player);
		int maximum = AvalonEffectHandler.maximumLayers(player);
		// Restoration does nothing at 0 layers (matrix inactive) or at the cap, so the count never
		// exceeds the maximum.
		if (layers <= 0 || layers >= maximum) {
			return;
		}
		PlayerDataAccess.update(player, data -> data.setPurificationLayers(layers + 1), true);
	}

	/**
	 * Returns false without changes when no layer is left, so the count never goes negative.
	 */
	public static boolean consumePurificationLayer(Player player) {
		int layers = getPurificationLayers(player);
		if (layers <= 0) {
			return false;
		}
		PlayerDataAccess.update(player, data -> data.setPurificationLayers(layers - 1), true);
		return true;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.avalon_purification_matrix");
	}

	public static int getPurificationLayers(Player player) {
		// Reads as 0 when player data is unavailable, which callers treat as inactive.
		return PlayerDataAccess.get(player).map(PlayerData::getPurificationLayers).orElse(0);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(AvalonMatrixRenderer.EXTENSIONS);
	}
}

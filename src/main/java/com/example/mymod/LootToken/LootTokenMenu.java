/*
 * Server-side container for the loot-token screen: it holds no slots, returns an empty stack for
 * every shift-click and always stays open.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MenuTypeInit;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class LootTokenMenu extends AbstractContainerMenu {
	public LootTokenMenu(int containerId, Inventory inventory) {
		super((MenuType<?>) MenuTypeInit.LOOT_TOKEN_MENU.get(), containerId);
	}

	public ItemStack m_7648_(Player player, int index) {
		return ItemStack.f_41583_;
	}

	public boolean m_6875_(Player player) {
		return true;
	}
}

/*
 * Describes one loot pool to the client, with its id, title, icon and featured item stacks. It is
 * written to and read from a network buffer in the same field order, with the featured count sent
 * before the stacks.
 */
package com.example.mymod.LootToken;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record LootTokenPoolInfo(
		ResourceLocation id,
		Component title,
		ItemStack icon,
		List<ItemStack> featuredItems
) {
	public LootTokenPoolInfo {
		// List.copyOf stores an unmodifiable copy and rejects null elements, so later changes to
		// the caller's list do not affect the record.
		featuredItems = List.copyOf(featuredItems);
	}

	public boolean isNormalPool() {
		return LootTokenPools.NORMAL_POOL_ID.equals(id);
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.m_130085_(id);
		buffer.m_130083_(title);
		buffer.m_130055_(icon);
		buffer.m_130130_(featuredItems.size());
		featuredItems.forEach(buffer::m_130055_);
	}

	/**
	 * Must read in exactly the order write uses, or every following field would be misparsed.
	 */
	public static LootTokenPoolInfo read(FriendlyByteBuf buffer) {
		ResourceLocation id = buffer.m_130281_();
		Component title = buffer.m_130238_();
		ItemStack icon = buffer.m_130267_();
		int count = buffer.m_130242_();
		List<ItemStack> featured = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			featured.add(buffer.m_130267_());
		}
		return new LootTokenPoolInfo(id, title, icon, featured);
	}
}

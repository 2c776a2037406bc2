// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimPattern (plain replacement; the real game can't be had here).
package net.minecraft.world.item.armortrim;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * This stub holds a plain Item where the game holds a Holder<Item> template.
 */
public record TrimPattern(ResourceLocation assetId, Item templateItem, Component description) {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimMaterial (plain replacement; the real game can't be had here).
package net.minecraft.world.item.armortrim;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * This stub holds a plain Item and no armour-material overrides, where the game holds a
 * Holder<Item> ingredient and per-armour-material asset overrides.
 */
public record TrimMaterial(String assetName, Item ingredient, float itemModelIndex, Component description) {
}

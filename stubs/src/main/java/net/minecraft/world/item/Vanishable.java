// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Vanishable (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

public interface Vanishable {
}

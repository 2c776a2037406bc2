// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ColorResolver (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int m_130045_(Biome biome, double x, double z);
}

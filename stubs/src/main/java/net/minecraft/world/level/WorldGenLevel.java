// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}

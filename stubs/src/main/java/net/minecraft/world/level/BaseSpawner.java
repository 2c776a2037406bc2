// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BaseSpawner (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

/**
 * An empty body here, unlike the game's class, which holds the spawner's state and ticking.
 */
public abstract class BaseSpawner {
}

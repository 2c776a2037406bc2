// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}

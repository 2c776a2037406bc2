// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

/**
 * Bare constants; the game's enum also holds each category's spawn cap and despawn settings.
 */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;
}

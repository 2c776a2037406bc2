// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Enemy (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

public interface Enemy {
}

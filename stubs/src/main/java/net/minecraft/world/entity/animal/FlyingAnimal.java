// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.FlyingAnimal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}

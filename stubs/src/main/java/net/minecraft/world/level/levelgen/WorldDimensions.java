// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldDimensions (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen;

/** The dimensions a new world is made with; the stand-in tells only whether the overworld is flat. */
public record WorldDimensions(boolean flat) {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandBuildContext (plain replacement; the real game can't be had here).
package net.minecraft.commands;

/**
 * Empty here; the game's interface gives registry lookups.
 */
public interface CommandBuildContext {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener (plain replacement; the real game can't be had here).
package net.minecraft.server.packs.resources;

/**
 * Empty in this stub, unlike the game's interface, which declares the reload method that listeners
 * implement.
 */
public interface PreparableReloadListener {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer.blockentity;

/**
 * Empty here, unlike the game's dispatcher.
 */
public class BlockEntityRenderDispatcher {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Overlay (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

/**
 * Empty here, unlike the game's.
 */
public abstract class Overlay {
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.tooltip.TooltipComponent (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

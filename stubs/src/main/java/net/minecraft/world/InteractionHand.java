// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionHand (plain replacement; the real game can't be had here).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}

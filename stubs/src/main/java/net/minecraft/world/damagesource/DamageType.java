// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageType (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

/**
 * Holds only message id and exhaustion; the game's record also carries scaling, effects and
 * death-message type.
 */
public record DamageType(String f_268677_, float f_268472_) {
}

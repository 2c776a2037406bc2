// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectCategory (plain replacement; the real game can't be had here).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen;

/** The noise a generator draws from; the stand-in's flat generator draws none. */
public final class RandomState {
    public RandomState() {
    }
}

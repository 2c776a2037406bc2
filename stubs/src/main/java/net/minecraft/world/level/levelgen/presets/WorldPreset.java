// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPreset (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of world to create (normal, flat, ...). */
public class WorldPreset {
    private final boolean flat;

    public WorldPreset(boolean flat) {
        this.flat = flat;
    }

    /** createWorldDimensions */
    public WorldDimensions m_247748_() {
        // Carries only the flat flag, not the game's level stems.
        return new WorldDimensions(flat);
    }
}

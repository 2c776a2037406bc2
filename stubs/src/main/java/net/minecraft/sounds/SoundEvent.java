// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (plain replacement; the real game can't be had here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    /**
     * Keeps only the location; the game's SoundEvent also carries a fixed range and a flag for
     * choosing between it and the variable range.
     */
    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}

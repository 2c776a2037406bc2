// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.Sound (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final boolean stream;

    public Sound(String location, float volume, float pitch, boolean stream) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.stream = stream;
    }

    public ResourceLocation m_119787_() {
        return location;
    }

    public ResourceLocation m_119790_() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    public boolean m_119795_() {
        return stream;
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngine (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

/** No audio device: the sound library never loads. */
public class SoundEngine {
    private boolean loaded;
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
}

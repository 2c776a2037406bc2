// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundBufferLibrary (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

/** Sound files would be decoded here; no decoder is available, so every stream request fails as a missing file does. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
        // Ignores looping; the game wraps looped sounds in a repeating stream.
        return CompletableFuture.failedFuture(new IOException("No audio decoder in the stand-in client: " + location));
    }
}

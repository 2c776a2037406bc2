// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps which sounds are playing: a tickable sound plays (and is ticked) until it stops, a looping sound until it is
 * stopped, any other sound ends at the next tick. Nothing is heard.
 */
public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    /** The client's first resource load reloads the sound engine. */
    public SoundManager() {
        soundEngine.m_120239_();
    }

    /** Closes the sound engine as the client shuts down. */
    public void m_120390_() {
        soundEngine.m_120304_();
    }

    public void m_120367_(SoundInstance sound) {
        if (sound.m_7767_()) {
            active.add(sound);
        }
    }

    public void m_120399_(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return active.contains(sound);
    }

    public void m_120405_() {
        active.clear();
    }

    public void m_120358_(SoundSource source, float volume) {
        // Only stored and never read; the game hands it to the engine, which updates the playing
        // volumes.
        volumes.put(source, volume);
    }

    public void m_120389_(boolean paused) {
        if (paused) {
            return;
        }
        List<SoundInstance> ended = new ArrayList<>();
        for (SoundInstance sound : new ArrayList<>(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) {
                    ended.add(sound);
                }
            } else if (!sound.m_7775_()) {
                ended.add(sound);
            }
        }
        active.removeAll(ended);
    }
}

// Stand-in for Forge 47's net.minecraftforge.client.event.sound.PlaySoundEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.event.sound;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

public class PlaySoundEvent extends SoundEvent {
    private final SoundInstance sound;

    private final String name;
    /**
     * Final with no setter here, unlike Forge, whose setSound lets listeners replace or null the
     * sound.
     */
    private final SoundInstance playSound;

    public PlaySoundEvent(SoundEngine manager, SoundInstance sound) {
        super(manager);
        this.sound = sound;
        this.name = sound.m_7904_().m_135815_();
        this.playSound = sound;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public SoundInstance getSound() {
        return playSound;
    }
}

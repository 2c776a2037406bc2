// Stand-in for Forge 47's net.minecraftforge.client.event.sound.SoundSourceEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

public class SoundSourceEvent extends SoundEvent {
    private final SoundInstance sound;
    private final Channel channel;

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }

    private final String name;

    public SoundSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
        super(engine);
        this.name = sound.m_7904_().m_135815_();
        this.sound = sound;
        this.channel = channel;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for Forge 47's net.minecraftforge.client.event.sound.SoundEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public class SoundEvent extends Event {
    /**
     * The engine is ignored here, while Forge's SoundEvent keeps it for getEngine.
     */
    public SoundEvent(SoundEngine engine) {
    }
}

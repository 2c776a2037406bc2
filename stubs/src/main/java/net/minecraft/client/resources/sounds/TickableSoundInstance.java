// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.TickableSoundInstance (plain replacement; the real game can't be had here).
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.MusicManager (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

public class MusicManager {
    public void m_120186_() {
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundEngine (plain replacement; the real game can't be had here).
package net.minecraft.client.sounds;

/** No audio device: the sound library never loads. */
public class SoundEngine {
    private boolean f_120219_;
    private final SoundEngineExecutor f_120223_ = new SoundEngineExecutor();

    /** Reload: the library is closed and opened again. */
    public void m_120239_() {
        m_120304_();
        m_120323_();
    }

    /** Opens the sound library; with no audio device the opening fails, as the game's does, and the engine stays off. */
    private synchronized void m_120323_() {
        if (f_120219_) {
            return;
        }
    }

    public void m_120304_() {
        // Only clears the flag; the game also shuts down the channels and the library.
        if (f_120219_) {
            f_120219_ = false;
        }
    }
}

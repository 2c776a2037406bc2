// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.KeyboardInput (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Movement input read from the movement key mappings, as the game does each tick. */
public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean positive, boolean negative) {
        if (positive == negative) {
            return 0.0F;
        }
        return positive ? 1.0F : -1.0F;
    }

    @Override
    public void m_214106_(boolean slowDown, float slowDownFactor) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = impulse(f_108568_, f_108569_);
        f_108566_ = impulse(f_108570_, f_108571_);
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (slowDown) {
            f_108566_ *= slowDownFactor;
            f_108567_ *= slowDownFactor;
        }
    }
}

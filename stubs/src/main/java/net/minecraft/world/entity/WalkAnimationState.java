// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.WalkAnimationState (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float f_267406_;
    private float f_267371_;
    private float f_267358_;

    public void m_267771_(float speed) {
        this.f_267371_ = speed;
    }

    public void m_267566_(float movement, float factor) {
        this.f_267406_ = this.f_267371_;
        this.f_267371_ += (movement - this.f_267371_) * factor;
        this.f_267358_ += this.f_267371_;
    }

    public float m_267731_() {
        return this.f_267371_;
    }

    /**
     * The game caps this interpolated speed at 1; this stub returns the plain lerp.
     */
    public float m_267711_(float partialTick) {
        return Mth.m_14179_(partialTick, this.f_267406_, this.f_267371_);
    }

    public float m_267590_(float partialTick) {
        return this.f_267358_ - this.f_267371_ * (1.0F - partialTick);
    }
}

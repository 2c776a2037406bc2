// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }
}

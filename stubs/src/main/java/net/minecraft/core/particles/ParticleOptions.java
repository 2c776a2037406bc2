// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}

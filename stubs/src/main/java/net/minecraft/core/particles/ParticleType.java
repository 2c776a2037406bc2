// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    public ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.DustParticleOptions (plain replacement; the real game can't be had here).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(new Vector3f(1.0F, 0.0F, 0.0F), 1.0F);

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return ParticleTypes.f_123811_;
    }
}

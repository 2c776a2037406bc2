// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (plain replacement; the real game can't be had here).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biome {
    /** The one biome the stand-in levels answer with. */
    public static final Biome PLAINS = new Biome(0.8F, 0.4F);
    public static final Holder<Biome> PLAINS_HOLDER = new Holder.Reference<>(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("worldgen/biome")), new ResourceLocation("plains")), PLAINS);

    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) {
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public float m_47554_() {
        return this.temperature;
    }

    public boolean m_264473_() {
        return this.downfall > 0.0F;
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (plain replacement; the real game can't be had here).
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biome {
    private static final Map<ResourceLocation, Holder<Biome>> BY_ID = new HashMap<>();

    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) {
        this.temperature = temperature;
        this.downfall = downfall;
    }

    /**
     * The biome of that id that a single-biome level answers with: the nether's and the end's with their climate, any
     * other with the climate of plains.
     */
    public static synchronized Holder<Biome> single(ResourceLocation id) {
        return BY_ID.computeIfAbsent(id, key -> new Holder.Reference<>(
                ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("worldgen/biome")), key),
                key.m_135815_().equals("nether_wastes") ? new Biome(2.0F, 0.0F)
                        : key.m_135815_().equals("the_end") ? new Biome(0.5F, 0.0F) : new Biome(0.8F, 0.4F)));
    }

    public float m_47554_() {
        return this.temperature;
    }

    /**
     * Derived from downfall here; Minecraft reads a separate precipitation flag from the biome's
     * climate.
     */
    public boolean m_264473_() {
        return this.downfall > 0.0F;
    }
}

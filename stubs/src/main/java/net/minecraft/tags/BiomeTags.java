// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags (plain replacement; the real game can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /**
     * Members are written in code here, as a flat list of the deep and shallow oceans; in the game
     * they come from data pack tag files.
     */
    public static final TagKey<Biome> f_207602_ = TagStore.builtin(create("is_ocean"),
            "minecraft:ocean", "minecraft:frozen_ocean", "minecraft:cold_ocean",
            "minecraft:lukewarm_ocean", "minecraft:warm_ocean", "minecraft:deep_ocean", "minecraft:deep_frozen_ocean",
            "minecraft:deep_cold_ocean", "minecraft:deep_lukewarm_ocean");

    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", name));
    }
}

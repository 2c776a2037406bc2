// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPresets (plain replacement; the real game can't be had here).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

/** The world presets the mod names, registered in the world preset registry. */
public class WorldPresets {
    public static final ResourceKey<WorldPreset> f_226437_ = register("normal", new WorldPreset(false));
    public static final ResourceKey<WorldPreset> f_226438_ = register("flat", new WorldPreset(true));

    private WorldPresets() {
    }

    /**
     * Registers the preset as the class loads; the game only makes the key here.
     */
    private static ResourceKey<WorldPreset> register(String name, WorldPreset preset) {
        ResourceLocation id = new ResourceLocation(name);
        Registry.m_122965_(ForgeRegistry.of(Registries.f_256729_), id, preset);
        return ResourceKey.m_135785_(Registries.f_256729_, id);
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (plain replacement; the real game can't be had here).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerType;

public final class BuiltInRegistries {
    /**
     * A plain mapped registry with no default entry, whereas the game's villager type registry
     * defaults to plains.
     */
    public static final Registry<VillagerType> f_256934_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "villager_type")));

    static {
        // The game's villager types register themselves here when their class loads (which may be what is
        // running now, so the value read may still be null).
        VillagerType loaded = VillagerType.f_35821_;
    }

    private BuiltInRegistries() {
    }
}

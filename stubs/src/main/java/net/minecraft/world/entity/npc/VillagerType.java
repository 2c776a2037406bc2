// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerType (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's biome-to-type map and its lookup by biome.
 */
public final class VillagerType {
    public static final VillagerType f_35819_ = m_35831_("desert");
    public static final VillagerType f_35820_ = m_35831_("jungle");
    public static final VillagerType f_35821_ = m_35831_("plains");
    public static final VillagerType f_35822_ = m_35831_("savanna");
    public static final VillagerType f_35823_ = m_35831_("snow");
    public static final VillagerType f_35824_ = m_35831_("swamp");
    public static final VillagerType f_35825_ = m_35831_("taiga");

    private final String name;

    public VillagerType(String name) {
        this.name = name;
    }

    private static VillagerType m_35831_(String name) {
        return Registry.m_122965_(BuiltInRegistries.f_256934_, new ResourceLocation(name), new VillagerType(name));
    }

    @Override
    public String toString() {
        return this.name;
    }
}

// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (plain replacement; the real game can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /**
     * Members are written in code here, not read from data pack tag files as in the game.
     */
    public static final TagKey<Fluid> f_13131_ = TagStore.builtin(create("water"),
            "minecraft:water", "minecraft:flowing_water");
    public static final TagKey<Fluid> f_13132_ = TagStore.builtin(create("lava"),
            "minecraft:lava", "minecraft:flowing_lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", name));
    }
}

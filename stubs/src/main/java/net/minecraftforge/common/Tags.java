// Stand-in for Forge 47's net.minecraftforge.common.Tags (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.world.entity.EntityType;

public class Tags {
    public static class EntityTypes {
        /** Forge's own data puts the ender dragon and the wither in forge:bosses. */
        public static final TagKey<EntityType<?>> BOSSES = TagStore.builtin(
                TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
                "minecraft:ender_dragon", "minecraft:wither");
    }
}

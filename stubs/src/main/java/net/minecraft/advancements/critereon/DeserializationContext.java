// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.DeserializationContext (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import net.minecraft.resources.ResourceLocation;

public class DeserializationContext {
    /**
     * No getAdvancementId here, unlike the game.
     */
    private final ResourceLocation id;

    public DeserializationContext(ResourceLocation id) {
        this.id = id;
    }
}

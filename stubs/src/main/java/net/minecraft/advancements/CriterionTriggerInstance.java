// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.CriterionTriggerInstance (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/**
 * No serializeToJson here, unlike the game.
 */
public interface CriterionTriggerInstance {
    ResourceLocation m_7294_();
}

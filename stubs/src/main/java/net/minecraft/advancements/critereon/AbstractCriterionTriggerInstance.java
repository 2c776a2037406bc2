// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractCriterionTriggerInstance implements CriterionTriggerInstance {
    private final ResourceLocation criterion;
    /**
     * Never read: the game's getPlayerPredicate and serializeToJson are absent here.
     */
    private final ContextAwarePredicate player;

    public AbstractCriterionTriggerInstance(ResourceLocation criterion, ContextAwarePredicate player) {
        this.criterion = criterion;
        this.player = player;
    }

    @Override
    public ResourceLocation m_7294_() {
        return criterion;
    }
}

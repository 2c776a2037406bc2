// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Criterion (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

/** One criterion of an advancement: its trigger id and, for a registered trigger, the instance built from its conditions. */
public class Criterion {
    private final net.minecraft.resources.ResourceLocation trigger;
    private final CriterionTriggerInstance trigger_instance;

    public Criterion(net.minecraft.resources.ResourceLocation trigger, CriterionTriggerInstance instance) {
        this.trigger = trigger;
        this.trigger_instance = instance;
    }

    public net.minecraft.resources.ResourceLocation triggerId() {
        return trigger;
    }

    public CriterionTriggerInstance m_11416_() {
        return trigger_instance;
    }
}

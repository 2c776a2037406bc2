// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.CriteriaTriggers (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.resources.ResourceLocation;

/** The criterion triggers by id (the game's own and those mods register); advancements' criteria find their trigger here. */
public class CriteriaTriggers {
    private static final Map<ResourceLocation, CriterionTrigger<?>> CRITERIA = new HashMap<>();
    /** INVENTORY_CHANGED: minecraft:inventory_changed, the one vanilla trigger the mod's data uses. */
    public static final InventoryChangeTrigger f_10571_ = m_10595_(new InventoryChangeTrigger());

    public static <T extends CriterionTrigger<?>> T m_10595_(T trigger) {
        if (CRITERIA.containsKey(trigger.m_7295_())) {
            throw new IllegalArgumentException("Duplicate criterion id " + trigger.m_7295_());
        }
        CRITERIA.put(trigger.m_7295_(), trigger);
        return trigger;
    }

    public static CriterionTrigger<?> m_10597_(ResourceLocation id) {
        return CRITERIA.get(id);
    }
}

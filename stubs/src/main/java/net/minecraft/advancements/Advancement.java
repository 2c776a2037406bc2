// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** An advancement read from data/<ns>/advancements: its criteria and the groups of them that must all be met. */
public class Advancement {
    private final ResourceLocation id;
    private final Map<String, Criterion> criteria;
    private final String[][] requirements;

    /**
     * No parent, display, rewards or children here, unlike the game's Advancement.
     */
    public Advancement(ResourceLocation id, Map<String, Criterion> criteria, String[][] requirements) {
        this.id = id;
        this.criteria = criteria;
        this.requirements = requirements;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public Map<String, Criterion> m_138325_() {
        return criteria;
    }

    public String[][] m_138329_() {
        return requirements;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}

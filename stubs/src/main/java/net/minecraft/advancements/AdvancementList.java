// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementList (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Advancements by id, as a client knows them. */
public class AdvancementList {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public void add(Advancement advancement) {
        advancements.put(advancement.m_138327_(), advancement);
    }

    /** clear */
    public void m_139332_() {
        advancements.clear();
    }

    /** remove: the advancements of these ids. */
    public void m_139335_(Set<ResourceLocation> ids) {
        // Drops only these ids, unlike the game, which also removes their children and tells its
        // listener.
        advancements.keySet().removeAll(ids);
    }

    public Advancement m_139337_(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<Advancement> m_139344_() {
        return advancements.values();
    }
}

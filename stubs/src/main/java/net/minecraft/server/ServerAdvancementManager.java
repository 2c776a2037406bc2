// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager (plain replacement; the real game can't be had here).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;

/** The advancements of the data packs (data/<ns>/advancements), built when the server starts. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        ReloadableServerResources.advancements().forEach(this::build);
    }

    private void build(ResourceLocation id, JsonObject json) {
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        JsonObject criteriaJson = json.has("criteria") ? json.getAsJsonObject("criteria") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : criteriaJson.entrySet()) {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            ResourceLocation trigger = new ResourceLocation(criterion.get("trigger").getAsString());
            JsonObject conditions = criterion.has("conditions") ? criterion.getAsJsonObject("conditions") : new JsonObject();
            CriterionTrigger<?> registered = CriteriaTriggers.m_10597_(trigger);
            // An unknown trigger gives a criterion with no instance here; the game fails that
            // advancement's load instead.
            CriterionTriggerInstance instance = registered == null ? null : registered.m_5868_(conditions, new DeserializationContext(id));
            criteria.put(entry.getKey(), new Criterion(trigger, instance));
        }
        String[][] requirements;
        if (json.has("requirements")) {
            JsonArray groups = json.getAsJsonArray("requirements");
            requirements = new String[groups.size()][];
            for (int i = 0; i < requirements.length; i++) {
                JsonArray group = groups.get(i).getAsJsonArray();
                requirements[i] = new String[group.size()];
                for (int j = 0; j < group.size(); j++) {
                    requirements[i][j] = group.get(j).getAsString();
                }
            }
        } else {
            // Without requirements, every criterion is needed.
            requirements = criteria.keySet().stream().map(name -> new String[] {name}).toArray(String[][]::new);
        }
        // Parent, display and rewards are not read, unlike the game, which builds the advancement
        // tree from them.
        advancements.put(id, new Advancement(id, criteria, requirements));
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<Advancement> m_136028_() {
        return advancements.values();
    }
}

/*
 * Collects codex entry definitions from every .json resource under codex/entries into an immutable
 * map keyed by entry id, parsing each file through CodexEntryDefinition.parse.
 */
package com.example.mymod.codex.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Loads the codex entry definitions (codex/entries, .json files) from the given resource manager,
 * keyed by entry id. Files that fail to load are logged and skipped.
 */
public final class CodexDefinitionLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    private CodexDefinitionLoader() {
    }

    /**
     * Each file is read with Gson into a JsonObject and parsed. An entry id that does not parse as
     * a resource location is rejected by throwing, so it lands in the same catch as a bad file.
     * When two files share an id, the one put last wins.
     */
    public static Map<String, CodexEntryDefinition> load(ResourceManager manager) {
        Map<String, CodexEntryDefinition> definitions = new HashMap<>();
        manager.m_214159_("codex/entries", location -> location.m_135815_().endsWith(".json"))
                .forEach((location, resource) -> {
                    try (Reader reader = resource.m_215508_()) {
                        JsonObject root = GSON.fromJson(reader, JsonObject.class);
                        CodexEntryDefinition definition = CodexEntryDefinition.parse(root);
                        if (ResourceLocation.m_135820_(definition.entryId()) == null) {
                            throw new IllegalArgumentException("Invalid codex entry id: " + definition.entryId());
                        }
                        definitions.put(definition.entryId(), definition);
                    } catch (IOException | RuntimeException exception) {
                        LOGGER.error("Failed to load codex definition {}", location, exception);
                    }
                });
        LOGGER.debug("Loaded {} codex entry definitions for {}", definitions.size(), "fantasyweapons");
        return Map.copyOf(definitions);
    }
}

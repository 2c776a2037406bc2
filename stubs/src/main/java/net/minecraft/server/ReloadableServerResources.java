// Stand-in for Minecraft 1.20.1's net.minecraft.server.ReloadableServerResources (plain replacement; the real game can't be had here).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import org.slf4j.Logger;

/**
 * What the server loads from the data packs on the classpath (data/): advancements, damage types, dimensions,
 * tags and Forge's global loot modifiers, with the game's built-in armour trims. Loaded once, on first use.
 */
public final class ReloadableServerResources {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Tag folders the game names in the plural; every other folder is its registry's path. */
    private static final Map<String, String> TAG_FOLDERS = Map.of("items", "item", "blocks", "block",
            "entity_types", "entity_type", "fluids", "fluid", "game_events", "game_event");

    private static ResourceManager manager;
    private static Map<ResourceLocation, JsonObject> advancements;
    private static Map<ResourceLocation, JsonObject> damageTypes;
    private static Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> tags;
    private static RegistryAccess.Frozen registryAccess;
    private static List<ResourceKey<Level>> dimensions;
    private static List<IGlobalLootModifier> lootModifiers;

    private ReloadableServerResources() {
    }

    public static synchronized ResourceManager resourceManager() {
        if (manager == null) {
            manager = new MultiPackResourceManager(PackType.SERVER_DATA);
        }
        return manager;
    }

    private static JsonObject read(ResourceLocation id, Resource resource) {
        try (Reader reader = resource.m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't parse data file {}", id, e);
            return null;
        }
    }

    /** Files under <ns>/<folder>/ by id: ns:path with the folder and ".json" taken off. */
    private static Map<ResourceLocation, JsonObject> readFolder(String folder) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        resourceManager().m_214159_(folder, id -> id.m_135815_().endsWith(".json")).forEach((location, resource) -> {
            String path = location.m_135815_();
            ResourceLocation id = new ResourceLocation(location.m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            JsonObject json = read(location, resource);
            if (json != null) {
                out.put(id, json);
            }
        });
        return out;
    }

    public static synchronized Map<ResourceLocation, JsonObject> advancements() {
        if (advancements == null) {
            advancements = Collections.unmodifiableMap(readFolder("advancements"));
        }
        return advancements;
    }

    public static synchronized Map<ResourceLocation, JsonObject> damageTypes() {
        if (damageTypes == null) {
            damageTypes = Collections.unmodifiableMap(readFolder("damage_type"));
        }
        return damageTypes;
    }

    /** One level per data/<ns>/dimension/<name>.json. */
    public static synchronized List<ResourceKey<Level>> dimensionKeys() {
        if (dimensions == null) {
            dimensions = new ArrayList<>();
            for (ResourceLocation id : readFolder("dimension").keySet()) {
                // Only levels with a file here exist; in the game the overworld, the nether and
                // the end are there without any dimension file.
                dimensions.add(ResourceKey.m_135785_(Registries.f_256858_, id));
            }
        }
        return dimensions;
    }

    /** The ids in the tag, with the tags it names resolved; empty for a tag no data defines. */
    public static synchronized Set<ResourceLocation> tagMembers(TagKey<?> key) {
        if (tags == null) {
            tags = loadTags();
        }
        Map<ResourceLocation, Set<ResourceLocation>> registry = tags.get(key.registry().m_135782_());
        Set<ResourceLocation> members = registry == null ? null : registry.get(key.location());
        return members == null ? Set.of() : members;
    }

    /** data/<ns>/tags/<folder>/<path>.json: "items", "blocks", "entity_types", "fluids", "game_events", else the registry path. */
    private static Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> loadTags() {
        Map<ResourceLocation, Map<ResourceLocation, List<String>>> raw = new HashMap<>();
        resourceManager().m_214159_("tags", id -> id.m_135815_().endsWith(".json")).forEach((location, resource) -> {
            String path = location.m_135815_().substring("tags/".length(), location.m_135815_().length() - 5);
            int cut = path.startsWith("worldgen/") ? path.indexOf('/', "worldgen/".length()) : path.indexOf('/');
            JsonObject json = cut < 0 ? null : read(location, resource);
            if (json == null) {
                return;
            }
            String folder = path.substring(0, cut);
            String registry = TAG_FOLDERS.getOrDefault(folder, folder);
            List<String> entries = raw.computeIfAbsent(new ResourceLocation(registry), k -> new HashMap<>())
                    .computeIfAbsent(new ResourceLocation(location.m_135827_(), path.substring(cut + 1)), k -> new ArrayList<>());
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                entries.clear();
            }
            for (JsonElement value : json.getAsJsonArray("values")) {
                // Entry ids are never checked against their registry, and "required" is not read;
                // in the game a required id that does not exist makes the tag fail to load.
                entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
        });
        Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> out = new HashMap<>();
        raw.forEach((registry, byTag) -> {
            Map<ResourceLocation, Set<ResourceLocation>> resolved = new HashMap<>();
            for (ResourceLocation tag : byTag.keySet()) {
                resolved.put(tag, Collections.unmodifiableSet(resolve(tag, byTag, new LinkedHashSet<>(), new HashSet<>())));
            }
            out.put(registry, resolved);
        });
        return out;
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, List<String>> byTag,
            Set<ResourceLocation> into, Set<ResourceLocation> visiting) {
        if (visiting.add(tag)) {
            for (String entry : byTag.getOrDefault(tag, List.of())) {
                if (entry.startsWith("#")) {
                    // A reference to a tag no file defines adds nothing here, while the game fails
                    // to load the tag that names a missing one.
                    resolve(new ResourceLocation(entry.substring(1)), byTag, into, visiting);
                } else {
                    into.add(new ResourceLocation(entry));
                }
            }
        }
        return into;
    }

    /** The data-driven registries (damage types from data/<ns>/damage_type) as the server's registry access. */
    public static synchronized RegistryAccess.Frozen registryAccess() {
        if (registryAccess == null) {
            MappedRegistry<DamageType> damageTypeRegistry = new MappedRegistry<>(Registries.f_268580_);
            // Only message_id and exhaustion are read here; the game's codec also reads scaling,
            // effects and death_message_type from the file.
            damageTypes().forEach((id, json) -> Registry.m_194579_(damageTypeRegistry, ResourceKey.m_135785_(Registries.f_268580_, id),
                    new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
            // The game's own damage types (its built-in data pack), where no data file gave them
            for (java.lang.reflect.Field field : net.minecraft.world.damagesource.DamageTypes.class.getFields()) {
                try {
                    @SuppressWarnings("unchecked")
                    ResourceKey<DamageType> key = (ResourceKey<DamageType>) field.get(null);
                    if (!damageTypeRegistry.m_7804_(key.m_135782_())) {
                        // A built-in type no file gives gets its path as message id and exhaustion
                        // 0.1 here; the game's own data differs for some, e.g. in_fire has message
                        // id inFire, and starve has exhaustion 0.0.
                        Registry.m_194579_(damageTypeRegistry, key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Only these three registries are held, while the game's server registry access holds
            // every registry, built-in and data-driven.
            registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(damageTypeRegistry,
                    builtIn(Registries.f_266076_, TrimMaterials.builtIn()), builtIn(Registries.f_266063_, TrimPatterns.builtIn())));
        }
        return registryAccess;
    }

    private static <T> MappedRegistry<T> builtIn(ResourceKey<? extends Registry<T>> key, Map<ResourceKey<T>, T> values) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        values.forEach((entry, value) -> Registry.m_194579_(registry, entry, value));
        return registry;
    }

    /**
     * Forge's global loot modifiers: the entries listed in data/forge/loot_modifiers/global_loot_modifiers.json,
     * each decoded from data/<ns>/loot_modifiers/<path>.json by the codec registered under its "type".
     */
    public static synchronized List<IGlobalLootModifier> lootModifiers() {
        if (lootModifiers != null) {
            return lootModifiers;
        }
        lootModifiers = new ArrayList<>();
        Set<ResourceLocation> entries = new LinkedHashSet<>();
        ResourceLocation index = new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers.json");
        // The index's "replace" flag is not read and only one index file is used, unlike Forge,
        // which merges the entries of every pack's index unless one sets replace.
        resourceManager().m_213713_(index).map(resource -> read(index, resource)).ifPresent(json -> {
            for (JsonElement entry : json.getAsJsonArray("entries")) {
                entries.add(new ResourceLocation(entry.getAsString()));
            }
        });
        for (ResourceLocation entry : entries) {
            ResourceLocation file = new ResourceLocation(entry.m_135827_(), "loot_modifiers/" + entry.m_135815_() + ".json");
            JsonObject json = resourceManager().m_213713_(file).map(resource -> read(file, resource)).orElse(null);
            if (json == null) {
                LOGGER.warn("Missing loot modifier {}", entry);
                continue;
            }
            Codec<? extends IGlobalLootModifier> codec = ForgeRegistry.of(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                    .getValue(new ResourceLocation(json.get("type").getAsString()));
            if (codec == null) {
                LOGGER.warn("Unknown loot modifier type {} in {}", json.get("type"), entry);
                continue;
            }
            codec.parse(JsonOps.INSTANCE, json).resultOrPartial(error -> LOGGER.warn("Couldn't decode loot modifier {}: {}", entry, error))
                    .ifPresent(lootModifiers::add);
        }
        return lootModifiers;
    }
}

/*
 * Maps codex entry ids to concept deconstruction definitions. The map is built once when the class
 * initializes and is then only read through get and supports. Each definition pairs an entry id
 * with an item tag in the fantasyweapons namespace, a maximum attunement and a translation prefix,
 * and every definition registered here uses 6 as that maximum. register refuses a second
 * definition for an id already present, so a duplicate stops class initialization with an
 * exception instead of replacing the first. Lookups match the exact entry id string.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.codex.CodexEntries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ConceptDeconstructionRegistry {
    /**
     * Tag keys shared by the definitions below, each built from the fantasyweapons namespace and a
     * path. The path need not follow the entry id: this one has no concept_ prefix, and the
     * custom_sword entry uses the concept_celestial_rift tag.
     */
    private static final TagKey<Item> STARLIGHT_ARMOR = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "starlight_armor"));
    private static final TagKey<Item> AVALON_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_avalon"));
    private static final TagKey<Item> VOID_WALKER_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_void_walker"));
    private static final TagKey<Item> CELESTIAL_RIFT_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_celestial_rift"));
    private static final TagKey<Item> GOLDEN_RUSH_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_golden_rush"));
    private static final TagKey<Item> CELESTIAL_DOWNFALL_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_celestial_downfall"));
    private static final TagKey<Item> OCHOKOCHI_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_ochokochi"));
    private static final TagKey<Item> REBIRTH_SWORD_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_rebirth_sword"));
    private static final TagKey<Item> SUPERLIGHT_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_superlight"));
    private static final TagKey<Item> PALADIN_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_paladin"));
    private static final TagKey<Item> PHANTOM_CLOAK_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_phantom_cloak"));
    private static final TagKey<Item> STASIS_ARMOR = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_stasis_armor"));
    private static final TagKey<Item> YING_JIE_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_ying_jie"));
    private static final TagKey<Item> VICTORY_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_victory"));
    private static final TagKey<Item> SIEGEBREAKER_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_siegebreaker"));
    private static final TagKey<Item> TIANSHU_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_tianshu_edict_sword"));
    private static final TagKey<Item> GUARDIAN_CHARM_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_guardian_charm"));
    /**
     * This must stay below the tag constants. Static fields initialize in textual order, so moving
     * this line above them would make definitions() read them while they are still null.
     */
    private static final Map<String, ConceptDeconstructionDefinition> DEFINITIONS = definitions();

    /**
     * Has no instances; all access is static.
     */
    private ConceptDeconstructionRegistry() {
    }

    /**
     * Returns an empty Optional for an id with no definition, never null.
     */
    public static Optional<ConceptDeconstructionDefinition> get(String entryId) {
        return Optional.ofNullable(DEFINITIONS.get(entryId));
    }

    /**
     * Does the same key check as get, without wrapping, for callers that only need a yes or no
     * answer.
     */
    public static boolean supports(String entryId) {
        return DEFINITIONS.containsKey(entryId);
    }

    private static Map<String, ConceptDeconstructionDefinition> definitions() {
        // Builds into a mutable map first so that register can detect duplicates, then copies it
        // into the final map at the end.
        LinkedHashMap<String, ConceptDeconstructionDefinition> values = new LinkedHashMap<>();
        // Some tags are created inline here instead of from a constant, and both forms produce the
        // same kind of key.
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:guanlan",
                6,
                TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("fantasyweapons", "concept_guanlan")),
                "codex.fantasyweapons.concept.guanlan"));
        // This id comes from CodexEntries, so it follows whatever that entry reports rather than a
        // literal string.
        register(values, new ConceptDeconstructionDefinition(
                CodexEntries.STARLIGHT_SET.entryId(),
                6,
                STARLIGHT_ARMOR,
                "codex.fantasyweapons.concept.starlight"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:avalon_purification_matrix",
                6,
                AVALON_ITEMS,
                "codex.fantasyweapons.concept.avalon"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:void_walker",
                6,
                VOID_WALKER_ITEMS,
                "codex.fantasyweapons.concept.void_walker"));
        // The translation prefix need not match the entry id: custom_sword reads its level keys
        // under celestial_rift.
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:custom_sword",
                6,
                CELESTIAL_RIFT_ITEMS,
                "codex.fantasyweapons.concept.celestial_rift"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:golden_rush",
                6,
                GOLDEN_RUSH_ITEMS,
                "codex.fantasyweapons.concept.golden_rush"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:celestial_downfall_bow",
                6,
                CELESTIAL_DOWNFALL_ITEMS,
                "codex.fantasyweapons.concept.celestial_downfall"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:ochokochi",
                6,
                OCHOKOCHI_ITEMS,
                "codex.fantasyweapons.concept.ochokochi"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:rebirth_sword",
                6,
                REBIRTH_SWORD_ITEMS,
                "codex.fantasyweapons.concept.rebirth_sword"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:super_light_bow",
                6,
                SUPERLIGHT_ITEMS,
                "codex.fantasyweapons.concept.superlight"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:paladin",
                6,
                PALADIN_ITEMS,
                "codex.fantasyweapons.concept.paladin"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:phantom_cloak",
                6,
                PHANTOM_CLOAK_ITEMS,
                "codex.fantasyweapons.concept.phantom_cloak"));
        // Like the starlight set, this id comes from CodexEntries.
        register(values, new ConceptDeconstructionDefinition(
                CodexEntries.STASIS_SET.entryId(),
                6,
                STASIS_ARMOR,
                "codex.fantasyweapons.concept.stasis"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:ying_jie",
                6,
                YING_JIE_ITEMS,
                "codex.fantasyweapons.concept.ying_jie"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:victory",
                6,
                VICTORY_ITEMS,
                "codex.fantasyweapons.concept.victory"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:siegebreaker",
                6,
                SIEGEBREAKER_ITEMS,
                "codex.fantasyweapons.concept.siegebreaker"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:tianshu_edict_sword",
                6,
                TIANSHU_ITEMS,
                "codex.fantasyweapons.concept.tianshu"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:guardian_charm",
                6,
                GUARDIAN_CHARM_ITEMS,
                "codex.fantasyweapons.concept.guardian_charm"));
        // The last three entries build their tags inline rather than sharing a constant.
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:yukong_boots",
                6,
                TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("fantasyweapons", "concept_yukong_boots")),
                "codex.fantasyweapons.concept.yukong"));
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:unfalling_glaive",
                6,
                TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("fantasyweapons", "concept_unfalling_glaive")),
                "codex.fantasyweapons.concept.unfalling_glaive"));
        // Entry time_shield reads its translations under the kersain prefix, not one named after
        // the id.
        register(values, new ConceptDeconstructionDefinition(
                "fantasyweapons:time_shield",
                6,
                TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("fantasyweapons", "concept_time_shield")),
                "codex.fantasyweapons.concept.kersain"));
        // Map.copyOf returns an unmodifiable map and throws NullPointerException if any key or
        // value is null, such as a null id from CodexEntries. The copy does not keep insertion
        // order, but get and supports look up by key only, so order has no effect.
        return Map.copyOf(values);
    }

    private static void register(Map<String, ConceptDeconstructionDefinition> values,
            ConceptDeconstructionDefinition definition) {
        // putIfAbsent returns the earlier value for a key already present, so a non-null result
        // means a duplicate. This runs during static initialization, so the exception shows up as
        // a failed class initialization on the first use of the registry.
        if (values.putIfAbsent(definition.entryId(), definition) != null) {
            throw new IllegalStateException("Duplicate concept deconstruction entry: " + definition.entryId());
        }
    }
}

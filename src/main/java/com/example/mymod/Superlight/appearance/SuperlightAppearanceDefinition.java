/*
 * Builds the appearance definition for the super light bow. A fixed first slot holds one reserved
 * bow form, and four more slots each offer the same five visual families, weighted by rarity.
 * Option ids carry their slot name. Each family option stores its resolver family number as a
 * string property, which SuperlightAppearanceResolver parses back when it reads those four slots
 * by index 1 to 4.
 */
package com.example.mymod.Superlight.appearance;

import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/** Creates immutable slot/pool rules only; it never reads player inventory or resource state. */
public final class SuperlightAppearanceDefinition {
    /**
     * Each family slot's weights sum to 40 + 40 + 12 + 12 + 3 = 107.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private SuperlightAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                "fantasyweapons:super_light_bow",
                "appearance.fantasyweapons.superlight.title",
                stack -> stack.m_41720_() instanceof SuperLightBowItem,
                List.of(
                        fixedBowForm(),
                        familySlot("siming_array"),
                        familySlot("imperial_mark"),
                        familySlot("superlight_trace"),
                        familySlot("swift_passage")),
                id("form/reserved"));
    }

    private static AppearanceSlotDefinition fixedBowForm() {
        return new AppearanceSlotDefinition("bow_form",
                "appearance.fantasyweapons.superlight.slot.bow_form",
                List.of(new AppearanceOption(id("form/reserved"), AppearanceRarity.MING, 1,
                        "appearance.fantasyweapons.superlight.option.reserved_form",
                        Map.of("appearance_key", "reserved"))),
                false);
    }

    /**
     * Option ids are prefixed with the slot id, so golden_crow in imperial_mark gets
     * fantasyweapons:superlight/imperial_mark/golden_crow and stays distinct from the same family
     * in the other slots.
     */
    private static AppearanceSlotDefinition familySlot(String slotId) {
        return new AppearanceSlotDefinition(slotId,
                "appearance.fantasyweapons.superlight.slot." + slotId,
                List.of(
                        familyOption(slotId, "sun_measure", AppearanceRarity.MING, MING_WEIGHT, SuperlightAppearanceResolver.SUN_MEASURE),
                        familyOption(slotId, "star_string", AppearanceRarity.MING, MING_WEIGHT, SuperlightAppearanceResolver.STAR_STRING),
                        familyOption(slotId, "golden_crow", AppearanceRarity.YAO, YAO_WEIGHT, SuperlightAppearanceResolver.GOLDEN_CROW),
                        familyOption(slotId, "purple_polaris", AppearanceRarity.YAO, YAO_WEIGHT, SuperlightAppearanceResolver.PURPLE_POLARIS),
                        familyOption(slotId, "imperial_chariot", AppearanceRarity.JI, JI_WEIGHT, SuperlightAppearanceResolver.IMPERIAL_CHARIOT)));
    }

    private static AppearanceOption familyOption(String slotId, String optionId, AppearanceRarity rarity,
            int weight, int visualFamily) {
        return new AppearanceOption(id(slotId + "/" + optionId), rarity, weight,
                "appearance.fantasyweapons.superlight.option." + optionId,
                Map.of("appearance_key", optionId,
                        "visual_family", Integer.toString(visualFamily)));
    }

    private static String id(String path) {
        return "fantasyweapons:superlight/" + path;
    }
}

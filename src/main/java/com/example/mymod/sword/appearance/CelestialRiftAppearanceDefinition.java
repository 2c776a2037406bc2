/*
 * Builds the appearance definition for the custom sword: one weapon_form slot whose seven options
 * each carry an appearance_key and an appearance_variant number, then four family slots made from
 * one template whose six options each carry a visual_family number taken from
 * CelestialRiftAppearanceResolver constants. The order in which create() lists the slots is the
 * slot index the resolver reads back: weapon_form is 0, and rift_style, boundary_instrument,
 * void_echo and sever_space are 1 to 4. Every option id shares the prefix added by id.
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.sword.CustomSword;

import java.util.List;
import java.util.Map;

public final class CelestialRiftAppearanceDefinition {
    /**
     * Weights for the weapon_form slot, passed to each option unchanged; across its three MING,
     * two YAO and two JI options they add up to 3*40 + 2*12 + 2*3 = 150.
     */
    private static final int MING_WEIGHT = 40;

    private static final int YAO_WEIGHT = 12;

    private static final int JI_WEIGHT = 3;

    /**
     * Weights for each family slot; with two options per rarity they add up to 2*80 + 2*24 + 2*3 =
     * 214, so the JI pair holds a smaller share of the slot's total weight here than in the form
     * slot.
     */
    private static final int FAMILY_MING_WEIGHT = 80;

    private static final int FAMILY_YAO_WEIGHT = 24;

    private static final int FAMILY_JI_WEIGHT = 3;

    private CelestialRiftAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // The list order fixes slot indices. CelestialRiftAppearanceResolver reads index 0 as the
        // form and 1 to 4 as the rift, hud, echo and sever styles, so inserting or reordering
        // slots shifts every style. The last argument is the full id of the first form option,
        // fantasyweapons:celestial_rift/form/original_rift.
        return new WeaponAppearanceDefinition(
                "fantasyweapons:custom_sword",
                "appearance.fantasyweapons.celestial_rift.title",
                stack -> stack.m_41720_() instanceof CustomSword,
                List.of(
                        weaponForms(),
                        familySlot("rift_style"),
                        familySlot("boundary_instrument"),
                        familySlot("void_echo"),
                        familySlot("sever_space")
                ),
                id("form/original_rift")
        );
    }

    /**
     * The variant numbers 0 to 6 match, case by case, the floats that
     * CelestialRiftAppearanceResolver.appearanceVariant returns for the same keys. That method
     * switches on the key rather than reading this property, so a changed number here must also be
     * changed there.
     */
    private static AppearanceSlotDefinition weaponForms() {
        return new AppearanceSlotDefinition(
                "weapon_form",
                "appearance.fantasyweapons.celestial_rift.slot.weapon_form",
                List.of(
                        option("form/original_rift", AppearanceRarity.MING, MING_WEIGHT, "original_rift", 0),
                        option("form/frost_realm", AppearanceRarity.MING, MING_WEIGHT, "frost_realm", 1),
                        option("form/twilight_realm", AppearanceRarity.MING, MING_WEIGHT, "twilight_realm", 2),
                        option("form/star_judgement", AppearanceRarity.YAO, YAO_WEIGHT, "star_judgement", 3),
                        option("form/eclipsed_moon", AppearanceRarity.YAO, YAO_WEIGHT, "eclipsed_moon", 4),
                        option("form/heaven_gate", AppearanceRarity.JI, JI_WEIGHT, "heaven_gate", 5),
                        option("form/dragon_abyss", AppearanceRarity.JI, JI_WEIGHT, "dragon_abyss", 6)
                )
        );
    }

    /**
     * Every family slot offers the same six options; only the slot key in the id and in the slot
     * title differs. For rift_style, the first option gets the id
     * fantasyweapons:celestial_rift/rift_style/clear_boundary and visual_family 0.
     */
    private static AppearanceSlotDefinition familySlot(String slotKey) {
        return new AppearanceSlotDefinition(
                slotKey,
                "appearance.fantasyweapons.celestial_rift.slot." + slotKey,
                List.of(
                        familyOption(slotKey, "clear_boundary", AppearanceRarity.MING, FAMILY_MING_WEIGHT,
                                CelestialRiftAppearanceResolver.CLEAR_BOUNDARY),
                        familyOption(slotKey, "riven_silk", AppearanceRarity.MING, FAMILY_MING_WEIGHT,
                                CelestialRiftAppearanceResolver.RIVEN_SILK),
                        familyOption(slotKey, "prismatic_fault", AppearanceRarity.YAO, FAMILY_YAO_WEIGHT,
                                CelestialRiftAppearanceResolver.PRISMATIC_FAULT),
                        familyOption(slotKey, "astral_vein", AppearanceRarity.YAO, FAMILY_YAO_WEIGHT,
                                CelestialRiftAppearanceResolver.ASTRAL_VEIN),
                        familyOption(slotKey, "heavenly_disjunction", AppearanceRarity.JI, FAMILY_JI_WEIGHT,
                                CelestialRiftAppearanceResolver.HEAVENLY_DISJUNCTION),
                        familyOption(slotKey, "abyssal_descent", AppearanceRarity.JI, FAMILY_JI_WEIGHT,
                                CelestialRiftAppearanceResolver.ABYSSAL_DESCENT)
                )
        );
    }

    private static AppearanceOption familyOption(
            String slotKey,
            String optionKey,
            AppearanceRarity rarity,
            int weight,
            int family
    ) {
        // The slot key in the id keeps the four copies of each option distinct, which the
        // resolver's single id-keyed index relies on. The title key leaves it out, so all four
        // slots share one translation per option.
        return new AppearanceOption(
                id(slotKey + "/" + optionKey),
                rarity,
                weight,
                "appearance.fantasyweapons.celestial_rift.option." + optionKey,
                Map.of(
                        "appearance_key", optionKey,
                        "visual_family", Integer.toString(family)
                )
        );
    }

    private static AppearanceOption option(
            String path,
            AppearanceRarity rarity,
            int weight,
            String key,
            int variant
    ) {
        // Unlike familyOption, the whole path is used as the id suffix, so callers pass the form/
        // prefix themselves.
        return new AppearanceOption(
                id(path),
                rarity,
                weight,
                "appearance.fantasyweapons.celestial_rift.option." + key,
                Map.of(
                        "appearance_key", key,
                        "appearance_variant", Integer.toString(variant)
                )
        );
    }

    /**
     * Example: form/heaven_gate becomes fantasyweapons:celestial_rift/form/heaven_gate.
     */
    private static String id(String path) {
        return "fantasyweapons:celestial_rift/" + path;
    }
}

/*
 * Builds the appearance definition for YingJie stacks, made of five slots. The first slot picks a
 * weapon form, and the other four each offer the same six style families. Every option carries an
 * id, a rarity, a weight, a translation key and two properties, appearance_key and visual_family,
 * which YingJieAppearanceResolver reads back from the stored option id.
 */
package com.example.mymod.YingJie.appearance;

import com.example.mymod.YingJie.YingJie;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

public final class YingJieAppearanceDefinition {
    /**
     * Each slot lists one MING option, two YAO and three JI, so the weights in any slot sum to 40
     * + 2·12 + 3·3 = 73.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private YingJieAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // Slot order matters: the resolver reads slot 0 as the weapon form and slots 1 to 4 as
        // spell, martial, qi and daluo styles, and it indexes only slots 0 to 4. The default map
        // points slot 0 at the form/cultivator option built below.
        return new WeaponAppearanceDefinition(
                "fantasyweapons:ying_jie",
                "appearance.fantasyweapons.ying_jie.title",
                stack -> stack.m_41720_() instanceof YingJie,
                List.of(
                        weaponForm(),
                        familySlot("spell_form"),
                        familySlot("martial_display"),
                        familySlot("three_flowers_five_qi"),
                        familySlot("daluo_manifestation")
                ),
                Map.of(0, id("form/cultivator"))
        );
    }

    private static AppearanceSlotDefinition weaponForm() {
        return new AppearanceSlotDefinition(
                "weapon_form",
                "appearance.fantasyweapons.ying_jie.slot.weapon_form",
                List.of(
                        familyOption("form", "cultivator", AppearanceRarity.MING, MING_WEIGHT, 1),
                        familyOption("form", "white_jade_capital", AppearanceRarity.YAO, YAO_WEIGHT, 4),
                        familyOption("form", "shangqing", AppearanceRarity.YAO, YAO_WEIGHT, 5),
                        familyOption("form", "stargazer", AppearanceRarity.JI, JI_WEIGHT, 3),
                        familyOption("form", "arcanist", AppearanceRarity.JI, JI_WEIGHT, 2),
                        familyOption("form", "ying_jie", AppearanceRarity.JI, JI_WEIGHT, 0)
                )
        );
    }

    private static AppearanceSlotDefinition familySlot(String slotName) {
        return new AppearanceSlotDefinition(
                slotName,
                "appearance.fantasyweapons.ying_jie.slot." + slotName,
                List.of(
                        familyOption(slotName, "ying_jie", AppearanceRarity.JI, JI_WEIGHT, 0),
                        familyOption(slotName, "cultivator", AppearanceRarity.MING, MING_WEIGHT, 1),
                        familyOption(slotName, "arcanist", AppearanceRarity.JI, JI_WEIGHT, 2),
                        familyOption(slotName, "stargazer", AppearanceRarity.JI, JI_WEIGHT, 3),
                        familyOption(slotName, "white_jade_capital", AppearanceRarity.YAO, YAO_WEIGHT, 4),
                        familyOption(slotName, "shangqing", AppearanceRarity.YAO, YAO_WEIGHT, 5)
                )
        );
    }

    /**
     * visualFamily must equal the matching constant in YingJieAppearanceResolver (ying_jie 0
     * through shangqing 5), because the resolver parses it back from visual_family and clamps
     * anything outside 0 to 5.
     */
    private static AppearanceOption familyOption(String slot, String key, AppearanceRarity rarity, int weight, int visualFamily) {
        return new AppearanceOption(
                id(slot + "/" + key),
                rarity,
                weight,
                "appearance.fantasyweapons.ying_jie.option." + key,
                Map.of("appearance_key", key, "visual_family", Integer.toString(visualFamily))
        );
    }

    private static String id(String path) {
        return "fantasyweapons:ying_jie/" + path;
    }
}

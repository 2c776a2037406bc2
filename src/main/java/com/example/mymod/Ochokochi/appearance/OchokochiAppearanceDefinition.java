/*
 * Builds a new WeaponAppearanceDefinition on each call, from five slots: a single-option form slot
 * and four weighted option lists. Small helpers derive each option's id, translation key and
 * property map from short ids. OchokochiAppearanceResolver indexes these option ids and parses
 * these properties, so the two files must change together.
 */
package com.example.mymod.Ochokochi.appearance;

import com.example.mymod.Ochokochi.ochokochi;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/**
 * Builds the Ochokochi axe's appearance definition. Slot order is read by index: slot 0 is the
 * fixed axe form, slots 1 to 3 feed the ledger HUD, the stomp field and the breath, and slot 4 holds
 * the divine aspect. The visual_family values are the style ids the Ochokochi renderers switch on.
 */
public final class OchokochiAppearanceDefinition {
    /**
     * Weights are shared by every option of the same rarity; the hunt ledger slot's options sum to
     * 40 + 40 + 12 + 3 = 95.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private OchokochiAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // List order is the slot index the resolver reads, so reordering these slots would make
        // hudVariant, shockwaveVariant, breathVariant and hasBeastGodAspect read the wrong slot.
        // The first string equals the resolver's ENTRY_ID, the predicate accepts only stacks whose
        // item is an ochokochi, and the last argument equals the axe form option's id.
        return new WeaponAppearanceDefinition(
                "fantasyweapons:ochokochi",
                "appearance.fantasyweapons.ochokochi.title",
                stack -> stack.m_41720_() instanceof ochokochi,
                List.of(
                        fixedAxeForm(),
                        familySlot("hunt_ledger", List.of(
                                family("hunt_ledger", "sense", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.SENSE),
                                family("hunt_ledger", "hunting_scar", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.HUNTING_SCAR),
                                family("hunt_ledger", "blood_pact", AppearanceRarity.YAO, YAO_WEIGHT, OchokochiAppearanceResolver.BLOOD_PACT),
                                family("hunt_ledger", "beast_rite", AppearanceRarity.JI, JI_WEIGHT, OchokochiAppearanceResolver.BEAST_RITE))),
                        familySlot("stomp_field", List.of(
                                family("stomp_field", "stomp", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.STOMP),
                                family("stomp_field", "dust_ring", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.DUST_RING),
                                family("stomp_field", "ragefire", AppearanceRarity.YAO, YAO_WEIGHT, OchokochiAppearanceResolver.RAGEFIRE),
                                family("stomp_field", "thunder_rift", AppearanceRarity.YAO, YAO_WEIGHT, OchokochiAppearanceResolver.THUNDER_RIFT),
                                family("stomp_field", "flower_lord", AppearanceRarity.JI, JI_WEIGHT, OchokochiAppearanceResolver.FLOWER_LORD),
                                family("stomp_field", "buried_mountain", AppearanceRarity.JI, JI_WEIGHT, OchokochiAppearanceResolver.BURIED_MOUNTAIN))),
                        familySlot("beast_breath", List.of(
                                family("beast_breath", "barren_dust", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.BARREN_DUST),
                                family("beast_breath", "ghost_breath", AppearanceRarity.MING, MING_WEIGHT, OchokochiAppearanceResolver.GHOST_BREATH),
                                family("beast_breath", "war_smoke", AppearanceRarity.YAO, YAO_WEIGHT, OchokochiAppearanceResolver.WAR_SMOKE),
                                family("beast_breath", "thunder_mane", AppearanceRarity.JI, JI_WEIGHT, OchokochiAppearanceResolver.THUNDER_MANE))),
                        familySlot("divine_aspect", List.of(
                                aspect("mortal_hide", AppearanceRarity.MING, MING_WEIGHT),
                                aspect(OchokochiAppearanceResolver.BEAST_GOD, AppearanceRarity.JI, JI_WEIGHT)))),
                id("form/original"));
    }

    /**
     * A single option of weight 1 whose id is the initial option passed in create(); its
     * appearance_variant drives the item model.
     */
    private static AppearanceSlotDefinition fixedAxeForm() {
        // Unlike familySlot, it passes an explicit false as a fourth argument; its
        // appearance_variant "0" is the text appearanceVariant parses.
        return new AppearanceSlotDefinition("axe_form",
                "appearance.fantasyweapons.ochokochi.slot.axe_form",
                List.of(new AppearanceOption(id("form/original"), AppearanceRarity.MING, 1,
                        "appearance.fantasyweapons.ochokochi.option.original",
                        Map.of("appearance_key", "original", "appearance_variant", "0"))),
                false);
    }

    private static AppearanceSlotDefinition familySlot(String slotId, List<AppearanceOption> options) {
        // The title key appends the slot id, so stomp_field becomes
        // appearance.fantasyweapons.ochokochi.slot.stomp_field.
        return new AppearanceSlotDefinition(slotId,
                "appearance.fantasyweapons.ochokochi.slot." + slotId, options);
    }

    /**
     * Ids carry the slot id, so options stay distinct in the resolver's single index. visual_family
     * is stored as text and parsed back to an int.
     */
    private static AppearanceOption family(String slotId, String optionId, AppearanceRarity rarity,
            int weight, int visualFamily) {
        // The caller must pass the same slotId as the enclosing familySlot, since nothing here
        // checks it. For example, slotId stomp_field, optionId ragefire and RAGEFIRE give the id
        // fantasyweapons:ochokochi/stomp_field/ragefire and visual_family "2"; the translation key
        // uses the optionId alone.
        return new AppearanceOption(id(slotId + "/" + optionId), rarity, weight,
                "appearance.fantasyweapons.ochokochi.option." + optionId,
                Map.of("appearance_key", optionId,
                        "visual_family", Integer.toString(visualFamily)));
    }

    private static AppearanceOption aspect(String optionId, AppearanceRarity rarity, int weight) {
        // Aspect options carry no visual_family, because the resolver reads slot 4 only by
        // appearance_key; BEAST_GOD gives the id fantasyweapons:ochokochi/divine_aspect/beast_god.
        return new AppearanceOption(id("divine_aspect/" + optionId), rarity, weight,
                "appearance.fantasyweapons.ochokochi.option." + optionId,
                Map.of("appearance_key", optionId));
    }

    private static String id(String path) {
        // Every option id and the initial id share this prefix; form/original becomes
        // fantasyweapons:ochokochi/form/original.
        return "fantasyweapons:ochokochi/" + path;
    }
}

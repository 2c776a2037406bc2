/*
 * Builds the appearance definition for the Victory item from an id, a title translation key, a
 * predicate matching stacks of MyMod.VICTORY, five option slots and a default option id. Each slot
 * is a list of options made by two helpers. option creates an entry with a rarity, the weight tied
 * to that rarity, and one style or appearance_key property. legacy creates a weight-1 entry
 * flagged legacy=true that points at one of the current appearance_key values. Every id and
 * translation key is built from fixed prefixes joined to short path and name strings.
 */
package com.example.mymod.victory.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class VictoryAppearanceDefinition {
    /**
     * Weights paired with each rarity tier: every MING option uses 40, YAO 12 and JI 3, while
     * legacy entries ignore these and use 1.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private VictoryAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // A new definition is built on each call. The last argument equals the id that option()
        // builds from "form/battle_forged", so renaming that path needs the same change here.
        return new WeaponAppearanceDefinition(
            "fantasyweapons:victory",
            "appearance.fantasyweapons.victory.title",
            stack -> stack.m_150930_(MyMod.VICTORY.get()),
            List.of(weaponForm(), bladeTrace(), triumphalInstrument(),
                flowingLight(), divineAspect()),
            "fantasyweapons:victory/form/battle_forged"
        );
    }

    /**
     * Weapon form is the only slot using appearance_key options and legacy entries. Its six
     * current options weigh 40+40+12+12+3+3 = 110, and the 13 legacy entries add 1 each. Several
     * legacy entries share a target: core/crimson and core/dark_iron both map to battle_forged,
     * and core/red_gold and core/blood_crystal both map to red_gold.
     */
    private static AppearanceSlotDefinition weaponForm() {
        return new AppearanceSlotDefinition("weapon_form",
            "appearance.fantasyweapons.victory.slot.weapon_form", List.of(
                option("form/battle_forged", AppearanceRarity.MING, MING_WEIGHT, "battle_forged", "appearance_key", "battle_forged"),
                option("form/white_court", AppearanceRarity.MING, MING_WEIGHT, "white_court", "appearance_key", "white_court"),
                option("form/classic_triumph", AppearanceRarity.YAO, YAO_WEIGHT, "classic_triumph", "appearance_key", "classic_triumph"),
                option("form/royal_halberd", AppearanceRarity.YAO, YAO_WEIGHT, "royal_halberd_form", "appearance_key", "royal_halberd"),
                option("form/red_gold", AppearanceRarity.JI, JI_WEIGHT, "red_gold_form", "appearance_key", "red_gold"),
                option("form/sacred_remains", AppearanceRarity.JI, JI_WEIGHT, "sacred_remains", "appearance_key", "sacred_remains"),
                legacy("core/crimson", AppearanceRarity.MING, "crimson", "battle_forged"),
                legacy("core/silver", AppearanceRarity.MING, "silver", "white_court"),
                legacy("core/dark_iron", AppearanceRarity.MING, "dark_iron", "battle_forged"),
                legacy("core/ivory", AppearanceRarity.MING, "ivory", "white_court"),
                legacy("core/court_gold", AppearanceRarity.YAO, "court_gold", "classic_triumph"),
                legacy("core/deep_sea", AppearanceRarity.YAO, "deep_sea", "classic_triumph"),
                legacy("core/amethyst", AppearanceRarity.YAO, "amethyst", "classic_triumph"),
                legacy("core/incandescent", AppearanceRarity.YAO, "incandescent", "classic_triumph"),
                legacy("core/red_gold", AppearanceRarity.JI, "red_gold", "red_gold"),
                legacy("form/obsidian_triumph", AppearanceRarity.YAO, "obsidian_triumph", "royal_halberd"),
                legacy("core/obsidian", AppearanceRarity.JI, "obsidian", "royal_halberd"),
                legacy("core/white_gold", AppearanceRarity.JI, "white_gold", "sacred_remains"),
                legacy("core/blood_crystal", AppearanceRarity.JI, "blood_crystal", "red_gold")
            ));
    }

    /**
     * Nine style options, three per rarity, weighing 3×40 + 3×12 + 3×3 = 165 in total. Path and
     * name can differ: blade/holy_judgment uses the falling_petals translation name and style
     * value.
     */
    private static AppearanceSlotDefinition bladeTrace() {
        return new AppearanceSlotDefinition("blade_trace",
            "appearance.fantasyweapons.victory.slot.blade_trace", List.of(
                option("blade/judgment_arc", AppearanceRarity.MING, MING_WEIGHT, "judgment_arc", "style", "judgment_arc"),
                option("blade/heavy_edge", AppearanceRarity.MING, MING_WEIGHT, "heavy_edge", "style", "heavy_edge"),
                option("blade/level_sever", AppearanceRarity.MING, MING_WEIGHT, "level_sever", "style", "level_sever"),
                option("blade/sun_splitter", AppearanceRarity.YAO, YAO_WEIGHT, "sun_splitter", "style", "sun_splitter"),
                option("blade/holy_judgment", AppearanceRarity.YAO, YAO_WEIGHT, "falling_petals", "style", "falling_petals"),
                option("blade/judgment_light", AppearanceRarity.YAO, YAO_WEIGHT, "thunder_strike", "style", "thunder_strike"),
                option("blade/heaven_sunder", AppearanceRarity.JI, JI_WEIGHT, "heaven_sunder", "style", "heaven_sunder"),
                option("blade/divine_judgment", AppearanceRarity.JI, JI_WEIGHT, "legion", "style", "legion"),
                option("blade/immaculate", AppearanceRarity.JI, JI_WEIGHT, "frost", "style", "frost")
            ));
    }

    /**
     * Seven options weighing 3×40 + 2×12 + 2×3 = 150. hud/holy_fire sets style to holy_fire, the
     * same value flow/holy_fire uses, but under its own id and the translation name holy_fire_hud.
     */
    private static AppearanceSlotDefinition triumphalInstrument() {
        return new AppearanceSlotDefinition("triumphal_instrument",
            "appearance.fantasyweapons.victory.slot.triumphal_instrument", List.of(
                option("hud/military_emblem", AppearanceRarity.MING, MING_WEIGHT, "military_emblem", "style", "military_emblem"),
                option("hud/war_tally", AppearanceRarity.MING, MING_WEIGHT, "war_tally", "style", "war_tally"),
                option("hud/campaign_line", AppearanceRarity.MING, MING_WEIGHT, "campaign_line", "style", "campaign_line"),
                option("hud/laurel", AppearanceRarity.YAO, YAO_WEIGHT, "laurel", "style", "laurel"),
                option("hud/royal_banner", AppearanceRarity.YAO, YAO_WEIGHT, "royal_banner", "style", "royal_banner"),
                option("hud/holy_fire", AppearanceRarity.JI, JI_WEIGHT, "holy_fire_hud", "style", "holy_fire"),
                option("hud/victory_stele", AppearanceRarity.JI, JI_WEIGHT, "victory_stele", "style", "victory_stele")
            ));
    }

    /**
     * Eight options weighing 3×40 + 3×12 + 2×3 = 162. flow/myriad_victory's translation name gains
     * a _flow suffix while its style stays myriad_victory.
     */
    private static AppearanceSlotDefinition flowingLight() {
        return new AppearanceSlotDefinition("flowing_light",
            "appearance.fantasyweapons.victory.slot.flowing_light", List.of(
                option("flow/afterglow", AppearanceRarity.MING, MING_WEIGHT, "afterglow", "style", "afterglow"),
                option("flow/gold_dust", AppearanceRarity.MING, MING_WEIGHT, "gold_dust", "style", "gold_dust"),
                option("flow/quiet_breath", AppearanceRarity.MING, MING_WEIGHT, "quiet_breath", "style", "quiet_breath"),
                option("flow/triumphal_song", AppearanceRarity.YAO, YAO_WEIGHT, "triumphal_song", "style", "triumphal_song"),
                option("flow/holy_fire", AppearanceRarity.YAO, YAO_WEIGHT, "holy_fire", "style", "holy_fire"),
                option("flow/laurel_rain", AppearanceRarity.YAO, YAO_WEIGHT, "laurel_rain", "style", "laurel_rain"),
                option("flow/royal_procession", AppearanceRarity.JI, JI_WEIGHT, "royal_procession", "style", "royal_procession"),
                option("flow/myriad_victory", AppearanceRarity.JI, JI_WEIGHT, "myriad_victory_flow", "style", "myriad_victory")
            ));
    }

    /**
     * Eight options weighing 3×40 + 2×12 + 3×3 = 153. The JI paths royal_authority and blood_sun
     * carry the style values throne and black_hole.
     */
    private static AppearanceSlotDefinition divineAspect() {
        return new AppearanceSlotDefinition("divine_aspect",
            "appearance.fantasyweapons.victory.slot.divine_aspect", List.of(
                option("divine/court_afterlight", AppearanceRarity.MING, MING_WEIGHT, "court_afterlight", "style", "court_afterlight"),
                option("divine/victor_mark", AppearanceRarity.MING, MING_WEIGHT, "victor_mark", "style", "victor_mark"),
                option("divine/battle_oath", AppearanceRarity.MING, MING_WEIGHT, "battle_oath", "style", "battle_oath"),
                option("divine/sun_wheel", AppearanceRarity.YAO, YAO_WEIGHT, "sun_wheel", "style", "sun_wheel"),
                option("divine/coronation", AppearanceRarity.YAO, YAO_WEIGHT, "coronation", "style", "coronation"),
                option("divine/eclipse", AppearanceRarity.JI, JI_WEIGHT, "eclipse", "style", "eclipse"),
                option("divine/royal_authority", AppearanceRarity.JI, JI_WEIGHT, "throne", "style", "throne"),
                option("divine/blood_sun", AppearanceRarity.JI, JI_WEIGHT, "black_hole", "style", "black_hole")
            ));
    }

    /**
     * Path is prefixed into the option id and name into the translation key, and Map.of gives a
     * one-entry immutable map that throws NullPointerException on a null key or value. For
     * example, option("blade/immaculate", JI, 3, "frost", "style", "frost") yields the id
     * fantasyweapons:victory/blade/immaculate, the key
     * appearance.fantasyweapons.victory.option.frost and the properties {style=frost}.
     */
    private static AppearanceOption option(
        String path, AppearanceRarity rarity, int weight,
        String name, String key, String value
    ) {
        return new AppearanceOption(
            "fantasyweapons:victory/" + path, rarity, weight,
            "appearance.fantasyweapons.victory.option." + name, Map.of(key, value)
        );
    }

    /**
     * Fixed weight 1 and two properties, legacy=true and appearance_key. For example,
     * legacy("core/silver", MING, "silver", "white_court") yields the id
     * fantasyweapons:victory/core/silver with {legacy=true, appearance_key=white_court}.
     */
    private static AppearanceOption legacy(
        String path, AppearanceRarity rarity, String name, String appearanceKey
    ) {
        return new AppearanceOption(
            "fantasyweapons:victory/" + path, rarity, 1,
            "appearance.fantasyweapons.victory.option." + name,
            Map.of("legacy", "true", "appearance_key", appearanceKey)
        );
    }
}

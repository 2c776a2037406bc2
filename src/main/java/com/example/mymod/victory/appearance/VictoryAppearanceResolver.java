/*
 * Reads the Victory weapon's appearance state from an item stack and turns it into render values:
 * a core tint, a texture frame and per-slot style strings. Option ids stored on the stack are
 * looked up in an index built once from the registry definition's five slots. A slot past the core
 * is read only when the unlocked count covers its position; otherwise a fixed default is used. The
 * core's visual family from appearanceKey feeds coreTint, appearanceVariant and blendWithCore
 * alike.
 */
package com.example.mymod.victory.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Data-backed reader for the Victory's five appearance slots.
 *
 * <p>Slot meaning is fixed:
 * 0 core, 1 blade trace, 2 triumphal instrument,
 * 3 flowing light, 4 divine aspect.</p>
 */
public final class VictoryAppearanceResolver {
    /**
     * Resolved during class initialization, where orElseThrow fails the class load if the registry
     * has no Victory definition; it must stay above OPTIONS because buildOptionIndex reads it
     * during the same static initialization.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
        WeaponAppearanceRegistry.get("fantasyweapons:victory").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private VictoryAppearanceResolver() {
    }

    public static boolean hasAppearance(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(
            stack, "fantasyweapons:victory") > 0;
    }

    public static int unlockedCount(ItemStack stack) {
        return WeaponAppearanceData.readUnlockedCount(
            stack, "fantasyweapons:victory");
    }

    public static String optionId(ItemStack stack, int slotIndex) {
        return WeaponAppearanceData.readOptionId(
            stack, "fantasyweapons:victory", slotIndex);
    }

    public static String property(
        ItemStack stack, int slotIndex, String key) {
        // An option id that is not in the index gives an empty string, which appearanceKey treats
        // the same as a missing appearance_key.
        AppearanceOption option = OPTIONS.get(optionId(stack, slotIndex));
        return option == null ? "" : option.property(key);
    }

    /**
     * Returns the base-layer tint for the current core appearance.
     */
    public static int coreTint(ItemStack stack) {
        // Any family not listed here, including one named by a custom appearance_key, gets white,
        // which leaves the base layer untinted.
        return switch (appearanceKey(stack)) {
            case "classic_triumph"    -> 0xD19B32;
            case "white_court"        -> 0xE3E6E3;
            case "red_gold"           -> 0xD74A2E;
            case "royal_halberd"      -> 0xE3E0CF;
            case "battle_forged"      -> 0x69727D;
            case "sacred_remains"     -> 0xE8E2D4;
            default                   -> 0xFFFFFF;
        };
    }

    /**
     * Returns the visual family of the core slot. Options without an
     * {@code appearance_key} property are mapped by their option identifier.
     */
    public static String appearanceKey(ItemStack stack) {
        if (!hasAppearance(stack)) {
            // Without any unlocked slot the base model applies.
            return "battle_forged";
        }

        // A non-blank appearance_key on the core option wins; only when it is absent or blank does
        // the option id go through the legacy table.
        String key = property(stack, 0, "appearance_key");
        if (!key.isBlank()) {
            return key;
        }
        return legacyAppearanceKey(optionId(stack, 0));
    }

    /**
     * Texture-variation frame. Alternate variants share the same mapping as
     * their base skin and are offset to {@code frame + 6}.
     */
    public static float appearanceVariant(ItemStack stack,
                                          boolean alternate) {
        // Each family has a frame from 0 to 5, and unknown families share battle_forged's frame 0;
        // for example red_gold gives 4.0, or 10.0 when alternate.
        int base = switch (appearanceKey(stack)) {
            case "classic_triumph"    -> 2;
            case "white_court"        -> 1;
            case "red_gold"           -> 4;
            case "royal_halberd"      -> 3;
            case "battle_forged"      -> 0;
            case "sacred_remains"     -> 5;
            default                   -> 0;
        };
        return alternate ? base + 6.0F : base;
    }

    public static String bladeTrace(ItemStack stack) {
        // Slot i counts as unlocked only when unlockedCount is greater than i, so a stack with
        // just the core unlocked shows the default "judgment_arc".
        return unlockedCount(stack) >= 2
            ? property(stack, 1, "style")
            : "judgment_arc";
    }

    public static String triumphalInstrument(ItemStack stack) {
        return unlockedCount(stack) >= 3
            ? property(stack, 2, "style")
            : "military_emblem";
    }

    public static String flowingLight(ItemStack stack) {
        return unlockedCount(stack) >= 4 ? property(stack, 3, "style") : "";
    }

    /**
     * MING is the fallback both when slot 3 is still locked and when its stored id has no indexed
     * option.
     */
    public static AppearanceRarity flowingLightRarity(ItemStack stack) {
        if (unlockedCount(stack) < 4) {
            return AppearanceRarity.MING;
        }
        AppearanceOption option = OPTIONS.get(optionId(stack, 3));
        return option == null ? AppearanceRarity.MING : option.rarity();
    }

    public static String divineAspect(ItemStack stack) {
        return unlockedCount(stack) >= 5 ? property(stack, 4, "style") : "";
    }

    public static int blendWithCore(ItemStack stack, int color, float weight) {
        int tint = coreTint(stack);
        // The weight is clamped to the range 0 to 1, so 0 returns the input color's RGB and 1
        // returns the core tint; each channel is mixed separately and any bits above the low 24 of
        // color are dropped, e.g. red channel 0x00 toward 0xD7 at 0.5 rounds 107.5 up to 108.
        float w = Math.max(0.0F, Math.min(1.0F, weight));
        return (mix((color >>> 16) & 0xFF, (tint >>> 16) & 0xFF, w) << 16)
            | (mix((color >>> 8) & 0xFF, (tint >>> 8) & 0xFF, w) << 8)
            | mix(color & 0xFF, tint & 0xFF, w);
    }

    private static int mix(int from, int to, float weight) {
        return Math.round(from + (to - from) * weight);
    }

    /**
     * Only option ids that carry no appearance_key reach this table; any id not listed here
     * becomes battle_forged.
     */
    private static String legacyAppearanceKey(String optionId) {
        return switch (optionId) {
            case "fantasyweapons:victory/core/silver",
                 "fantasyweapons:victory/core/ivory" ->
                "white_court";
            case "fantasyweapons:victory/core/white_gold" ->
                "sacred_remains";
            case "fantasyweapons:victory/core/red_gold",
                 "fantasyweapons:victory/core/blood_crystal" ->
                "red_gold";
            case "fantasyweapons:victory/core/obsidian",
                 "fantasyweapons:victory/form/obsidian_triumph" ->
                "royal_halberd";
            case "fantasyweapons:victory/core/court_gold",
                 "fantasyweapons:victory/core/deep_sea",
                 "fantasyweapons:victory/core/amethyst",
                 "fantasyweapons:victory/core/incandescent" ->
                "classic_triumph";
            default ->
                "battle_forged";
        };
    }

    /**
     * All five slots share one map keyed by option id, so if an id repeats, the option from the
     * later slot replaces the earlier one.
     */
    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> index = new HashMap<>();
        for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
            for (AppearanceOption option : DEFINITION.slot(slotIndex).options()) {
                index.put(option.id(), option);
            }
        }
        return Map.copyOf(index);
    }
}

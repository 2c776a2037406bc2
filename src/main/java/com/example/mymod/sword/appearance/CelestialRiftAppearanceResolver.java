/*
 * Turns the appearance choices stored on an ItemStack into plain values: a form key and a variant
 * number from slot 0, and a visual family from 0 to 5 for each of slots 1 to 4. Lookups go through
 * an index of every option in the definition registered under fantasyweapons:custom_sword, built
 * once when the class loads. A stack that is not a CustomSword, has too few unlocked slots or
 * names an unknown option falls back to original_rift or family 0. The four families can be packed
 * into one int of four 3-bit fields, then unpacked or checked with the int overloads.
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.sword.CustomSword;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class CelestialRiftAppearanceResolver {
    public static final int CLEAR_BOUNDARY = 0;

    public static final int RIVEN_SILK = 1;

    public static final int PRISMATIC_FAULT = 2;

    public static final int ASTRAL_VEIN = 3;

    public static final int HEAVENLY_DISJUNCTION = 4;

    public static final int ABYSSAL_DESCENT = 5;

    /**
     * Highest valid family; validProfile checks each unpacked field against it.
     */
    private static final int LAST_FAMILY = ABYSSAL_DESCENT;

    /**
     * Each packed family takes three bits, which hold 0 to 7, so FAMILY_MASK is 7 and a four-field
     * profile fits in the low 12 bits.
     */
    private static final int FAMILY_BITS = 3;

    private static final int FAMILY_MASK = (1 << FAMILY_BITS) - 1;

    /**
     * Resolved during class initialization, so the definition must already be registered under
     * this id when the class is first used; otherwise orElseThrow fails and the class cannot
     * initialize.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
            WeaponAppearanceRegistry.get("fantasyweapons:custom_sword").orElseThrow();

    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private CelestialRiftAppearanceResolver() {
    }

    public static String appearanceKey(ItemStack stack) {
        // Slot 0 holds the form, so any unlocked count above zero is enough to read it.
        if (!(stack.m_41720_() instanceof CustomSword)
                || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") == 0) {
            return "original_rift";
        }

        AppearanceOption option = OPTIONS.get(
                WeaponAppearanceData.readOptionId(stack, "fantasyweapons:custom_sword", 0)
        );
        if (option == null) {
            return "original_rift";
        }

        String key = option.property("appearance_key");
        // An option that exists but has an empty or whitespace-only appearance_key also falls back
        // to the default form.
        return key.isBlank() ? "original_rift" : key;
    }

    public static float appearanceVariant(ItemStack stack) {
        // Switches on the resolved key instead of the appearance_variant property, so these
        // numbers must stay in step with the variants in CelestialRiftAppearanceDefinition.
        // Unknown keys and original_rift give 0.
        return switch (appearanceKey(stack)) {
            case "frost_realm" -> 1.0F;
            case "twilight_realm" -> 2.0F;
            case "star_judgement" -> 3.0F;
            case "eclipsed_moon" -> 4.0F;
            case "heaven_gate" -> 5.0F;
            case "dragon_abyss" -> 6.0F;
            default -> 0.0F;
        };
    }

    public static int riftStyle(ItemStack stack) {
        return style(stack, 1);
    }

    public static int hudStyle(ItemStack stack) {
        return style(stack, 2);
    }

    public static int echoStyle(ItemStack stack) {
        return style(stack, 3);
    }

    /**
     * Uses the same test as style(stack, 3): the echo slot counts as unlocked only when more than
     * three slots are, that is, slots 0 to 3.
     */
    public static boolean echoUnlocked(ItemStack stack) {
        return stack.m_41720_() instanceof CustomSword
                && WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") > 3;
    }

    public static int severStyle(ItemStack stack) {
        return style(stack, 4);
    }

    public static int visualProfile(ItemStack stack) {
        return pack(
                riftStyle(stack),
                hudStyle(stack),
                echoStyle(stack),
                severStyle(stack)
        );
    }

    /**
     * Example: rift 2, hud 1, echo 0 and sever 5 give 2 | 8 | 0 | 2560 = 2570. Each argument first
     * goes through clampFamily; a value above FAMILY_MASK would spill into the next field.
     */
    public static int pack(int rift, int hud, int echo, int sever) {
        return clampFamily(rift)
                | (clampFamily(hud) << FAMILY_BITS)
                | (clampFamily(echo) << (FAMILY_BITS * 2))
                | (clampFamily(sever) << (FAMILY_BITS * 3));
    }

    /**
     * The int overloads undo pack. For 2570, riftStyle gives 2570 & 7 = 2 and severStyle gives
     * (2570 >> 9) & 7 = 5.
     */
    public static int riftStyle(int profile) {
        return profile & FAMILY_MASK;
    }

    public static int hudStyle(int profile) {
        return (profile >> FAMILY_BITS) & FAMILY_MASK;
    }

    public static int echoStyle(int profile) {
        return (profile >> (FAMILY_BITS * 2)) & FAMILY_MASK;
    }

    public static int severStyle(int profile) {
        return (profile >> (FAMILY_BITS * 3)) & FAMILY_MASK;
    }

    /**
     * Accepts only values from 0 to 4095 whose four fields are each at most 5, so a field of 6 or
     * 7, or any bit above the twelfth, is rejected.
     */
    public static boolean validProfile(int profile) {
        return profile >= 0
                && profile < (1 << (FAMILY_BITS * 4))
                && riftStyle(profile) <= LAST_FAMILY
                && hudStyle(profile) <= LAST_FAMILY
                && echoStyle(profile) <= LAST_FAMILY
                && severStyle(profile) <= LAST_FAMILY;
    }

    /**
     * Slot n is read only when more than n slots are unlocked, so the rift style (slot 1) needs at
     * least two. Any miss, including a visual_family that is not an integer, gives family 0,
     * CLEAR_BOUNDARY.
     */
    private static int style(ItemStack stack, int slot) {
        if (!(stack.m_41720_() instanceof CustomSword)
                || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") <= slot) {
            return 0;
        }

        String optionId = WeaponAppearanceData.readOptionId(stack, "fantasyweapons:custom_sword", slot);
        AppearanceOption option = OPTIONS.get(optionId);
        if (option == null) {
            return 0;
        }

        try {
            return clampFamily(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int clampFamily(int family) {
        return Mth.m_14045_(family, CLEAR_BOUNDARY, LAST_FAMILY);
    }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        // Keys are full option ids, so the same option key in different family slots relies on its
        // slot key in the id to avoid being overwritten by put. Only indices 0 to 4 are read, so
        // options in any later slot would resolve as unknown.
        Map<String, AppearanceOption> options = new HashMap<>();
        // The definition has five slots: the weapon form plus four family slots.
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }

        // Map.copyOf returns an unmodifiable map, so the shared index cannot change after the
        // class loads.
        return Map.copyOf(options);
    }
}

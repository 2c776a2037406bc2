/*
 * Reads a bow stack's chosen appearance options and turns each of the four family slots into a
 * style number from 0 to 4. It also packs those four numbers into one int as 3-bit fields and
 * unpacks them again. Options are looked up in an id index built once from the registered bow
 * definition when the class loads. Any missing, unknown or unparsable choice falls back to style
 * 0.
 */
package com.example.mymod.Superlight.appearance;

import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class SuperlightAppearanceResolver {
    public static final int SUN_MEASURE = 0;
    public static final int STAR_STRING = 1;
    public static final int GOLDEN_CROW = 2;
    public static final int PURPLE_POLARIS = 3;
    public static final int IMPERIAL_CHARIOT = 4;

    public static final String PROFILE_NBT_KEY = "mymod:superlight_appearance_profile";

    private static final int FAMILY_BITS = 3;
    private static final int FAMILY_MASK = 0b111;
    /**
     * Resolved at class initialization: if the bow definition is not yet registered, orElseThrow
     * throws and the class fails to load, so registration must happen first.
     */
    private static final WeaponAppearanceDefinition DEFINITION = WeaponAppearanceRegistry
            .get("fantasyweapons:super_light_bow").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private SuperlightAppearanceResolver() {
    }

    public static int scannerStyle(ItemStack stack) {
        return style(stack, 1);
    }

    public static int markStyle(ItemStack stack) {
        return style(stack, 2);
    }

    public static int traceStyle(ItemStack stack) {
        return style(stack, 3);
    }

    public static int passageStyle(ItemStack stack) {
        return style(stack, 4);
    }

    /** Four 3-bit families packed into one int. */
    public static int visualProfile(ItemStack stack) {
        return pack(scannerStyle(stack), markStyle(stack), traceStyle(stack), passageStyle(stack));
    }

    /**
     * Each value is clamped to 0..4 before shifting, so out-of-range input cannot spill into a
     * neighbouring field; pack(1, 2, 0, 4) = 1 + 16 + 0 + 2048 = 2065.
     */
    public static int pack(int scanner, int mark, int trace, int passage) {
        return clamp(scanner)
                | (clamp(mark) << FAMILY_BITS)
                | (clamp(trace) << (FAMILY_BITS * 2))
                | (clamp(passage) << (FAMILY_BITS * 3));
    }

    public static int scannerStyle(int profile) {
        return profile & FAMILY_MASK;
    }

    public static int markStyle(int profile) {
        return (profile >> FAMILY_BITS) & FAMILY_MASK;
    }

    public static int traceStyle(int profile) {
        return (profile >> (FAMILY_BITS * 2)) & FAMILY_MASK;
    }

    public static int passageStyle(int profile) {
        return (profile >> (FAMILY_BITS * 3)) & FAMILY_MASK;
    }

    /**
     * Accepts only values below 4096 whose four fields are each at most 4; 7, for instance, is
     * rejected because its scanner field is 7.
     */
    public static boolean validProfile(int profile) {
        return profile >= 0 && profile < (1 << (FAMILY_BITS * 4))
                && scannerStyle(profile) <= IMPERIAL_CHARIOT
                && markStyle(profile) <= IMPERIAL_CHARIOT
                && traceStyle(profile) <= IMPERIAL_CHARIOT
                && passageStyle(profile) <= IMPERIAL_CHARIOT;
    }

    /**
     * fixedSlots is the slot index to read, and the stack must have more unlocked slots than that
     * index, so reading slot 2 needs at least three.
     */
    private static int style(ItemStack stack, int fixedSlots) {
        if (!(stack.m_41720_() instanceof SuperLightBowItem) || WeaponAppearanceData.readUnlockedCount(stack,
                "fantasyweapons:super_light_bow") <= fixedSlots) {
            return 0;
        }
        AppearanceOption option = OPTIONS.get(WeaponAppearanceData.readOptionId(stack,
                "fantasyweapons:super_light_bow", fixedSlots));
        if (option == null) {
            return 0;
        }
        try {
            return clamp(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static int clamp(int family) {
        return Mth.m_14045_(family, 0, IMPERIAL_CHARIOT);
    }

    /**
     * Covers slots 0 to 4 of the definition; ids are unique per slot, and Map.copyOf returns an
     * unmodifiable map.
     */
    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
            for (AppearanceOption option : DEFINITION.slot(slotIndex).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}

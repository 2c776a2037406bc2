/*
 * Turns the appearance choices stored on a YingJie stack into usable values: a weapon-form key and
 * a float variant from slot 0, and four style indexes from slots 1 to 4 that pack into one int
 * profile. Each lookup reads the unlocked count and the stored option id through
 * WeaponAppearanceData. It then finds the option in an index built once from the registered
 * definition, and falls back to cultivator when the slot is locked, the option is unknown or its
 * property is malformed. Profiles can also be packed, unpacked, validated and sanitized without a
 * stack.
 */
package com.example.mymod.YingJie.appearance;

import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class YingJieAppearanceResolver {
    public static final int YING_JIE = 0;
    public static final int CULTIVATOR = 1;
    public static final int ARCANIST = 2;
    public static final int STARGAZER = 3;
    public static final int WHITE_JADE_CAPITAL = 4;
    public static final int SHANGQING = 5;

    // A profile packs four three-bit style indexes into one int.
    private static final int FAMILY_BITS = 3;
    private static final int FAMILY_MASK = (1 << FAMILY_BITS) - 1;
    /**
     * pack(1, 1, 1, 1) = 1 + 8 + 64 + 512 = 585.
     */
    public static final int DEFAULT_PROFILE = pack(CULTIVATOR, CULTIVATOR, CULTIVATOR, CULTIVATOR);
    public static final String PROFILE_NBT_KEY = "mymod:ying_jie_appearance_profile";
    /**
     * Resolved during class initialization, so the definition must already be registered by then,
     * or orElseThrow makes initialization fail. OPTIONS reads DEFINITION, so it must stay declared
     * after it.
     */
    private static final WeaponAppearanceDefinition DEFINITION = WeaponAppearanceRegistry.get("fantasyweapons:ying_jie").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private YingJieAppearanceResolver() {
    }

    public static String weaponForm(ItemStack stack) {
        return appearanceKey(stack, 0, "cultivator");
    }

    /**
     * These numbers do not follow the family constants: white_jade_capital gives 1.0 here but is
     * family 4, and cultivator or any unlisted key gives 0.0.
     */
    public static float appearanceVariant(ItemStack stack) {
        return switch (weaponForm(stack)) {
            case "white_jade_capital" -> 1.0F;
            case "shangqing" -> 2.0F;
            case "stargazer" -> 3.0F;
            case "arcanist" -> 4.0F;
            case "ying_jie" -> 5.0F;
            default -> 0.0F;
        };
    }

    public static int spellStyle(ItemStack stack) {
        return style(stack, 1);
    }

    public static int martialStyle(ItemStack stack) {
        return style(stack, 2);
    }

    public static int qiStyle(ItemStack stack) {
        return style(stack, 3);
    }

    public static int daluoStyle(ItemStack stack) {
        return style(stack, 4);
    }

    /**
     * An empty or non-YingJie stack yields DEFAULT_PROFILE without reading any slot.
     */
    public static int visualProfile(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof YingJie)) {
            return DEFAULT_PROFILE;
        }
        return pack(spellStyle(stack), martialStyle(stack), qiStyle(stack), daluoStyle(stack));
    }

    public static UUID instanceId(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof YingJie)) {
            return null;
        }
        return WeaponAppearanceData.read(stack, DEFINITION)
                .map(WeaponAppearanceData::instanceId)
                .orElse(null);
    }

    public static int heldProfile(Player player) {
        return visualProfile(YingJieAscension.heldStack(player));
    }

    public static int inventoryProfile(Player player) {
        return visualProfile(YingJieAscension.inventoryStack(player));
    }

    /**
     * Clamping each index to 0..5 before shifting stops it spilling into the neighbouring three
     * bits. Example: pack(5, 0, 2, 3) = 5 + 0 + (2<<6) + (3<<9) = 5 + 128 + 1536 = 1669, and the
     * unpackers below recover 5, 0, 2 and 3 from 1669.
     */
    public static int pack(int spellStyle, int martialStyle, int qiStyle, int daluoStyle) {
        return clamp(spellStyle)
                | (clamp(martialStyle) << FAMILY_BITS)
                | (clamp(qiStyle) << (FAMILY_BITS * 2))
                | (clamp(daluoStyle) << (FAMILY_BITS * 3));
    }

    public static int spellStyle(int profile) {
        return profile & FAMILY_MASK;
    }

    public static int martialStyle(int profile) {
        return (profile >> FAMILY_BITS) & FAMILY_MASK;
    }

    public static int qiStyle(int profile) {
        return (profile >> (FAMILY_BITS * 2)) & FAMILY_MASK;
    }

    public static int daluoStyle(int profile) {
        return (profile >> (FAMILY_BITS * 3)) & FAMILY_MASK;
    }

    /**
     * The value must fit in 12 bits (below 4096). Three bits can also hold 6 and 7, which are not
     * families, so each field is checked against SHANGQING as well; 7 fails, and sanitizeProfile
     * turns it into 585.
     */
    public static boolean validProfile(int profile) {
        return profile >= 0 && profile < (1 << (FAMILY_BITS * 4))
                && spellStyle(profile) <= SHANGQING
                && martialStyle(profile) <= SHANGQING
                && qiStyle(profile) <= SHANGQING
                && daluoStyle(profile) <= SHANGQING;
    }

    public static int sanitizeProfile(int profile) {
        return validProfile(profile) ? profile : DEFAULT_PROFILE;
    }

    /**
     * Index is the slot number, and a slot counts as unlocked only when the unlocked count exceeds
     * it. With a count of 2, slots 0 and 1 are read and slots 2 to 4 return CULTIVATOR.
     */
    private static int style(ItemStack stack, int index) {
        if (!(stack.m_41720_() instanceof YingJie)
                || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ying_jie") <= index) {
            return CULTIVATOR;
        }

        var option = OPTIONS.get(WeaponAppearanceData.readOptionId(stack, "fantasyweapons:ying_jie", index));
        if (option == null) {
            return CULTIVATOR;
        }
        try {
            return clamp(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException ignored) {
            return CULTIVATOR;
        }
    }

    private static String appearanceKey(ItemStack stack, int index, String fallback) {
        if (!(stack.m_41720_() instanceof YingJie)
                || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ying_jie") <= index) {
            return fallback;
        }

        var option = OPTIONS.get(WeaponAppearanceData.readOptionId(stack, "fantasyweapons:ying_jie", index));
        if (option == null) {
            return fallback;
        }
        String key = option.property("appearance_key");
        // A blank appearance_key also falls back.
        return key.isBlank() ? fallback : key;
    }

    private static int clamp(int value) {
        return Mth.m_14045_(value, YING_JIE, SHANGQING);
    }

    /**
     * The bound of 5 must match the definition's slot count. Each slot prefixes its option ids
     * with its own path, so no entry overwrites another.
     */
    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}

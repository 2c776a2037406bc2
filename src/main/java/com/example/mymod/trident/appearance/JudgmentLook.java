package com.example.mymod.trident.appearance;

import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.trident.ThunderTrident;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the "look family" chosen in each of a Judgment relic's three modules out of the item's
 * appearance data.
 *
 * <p>Each option path is `fantasyweapons:thunder_trident/{slot}/{key}`; the last segment is the
 * look `key`, mapped to a stable `visual_family` index shared by all three slots.
 */
public final class JudgmentLook {
    /**
     * These values must equal each key's index in KEYS. Reordering KEYS changes which family a
     * stored option reads as.
     */
    public static final int HAOTIAN = 0;    // default
    public static final int GAZE = 1;
    public static final int STARFALL = 2;
    public static final int FIRMAMENT = 3;

    public static final String[] KEYS = {"haotian", "gaze", "starfall", "firmament"};
    public static final int FAMILIES = KEYS.length;

    // Slot order, mirroring JudgmentAppearanceDefinition.SLOTS and the packed-int layout below.
    public static final int SPEAR = 0;
    public static final int VERDICT = 1;
    public static final int JUDGMENT = 2;

    /**
     * Three bits per slot, nine in all; four families need only two, so each field has room to
     * spare. Example: pack(2, 1, 3) = 2 | 1<<3 | 3<<6 = 202, and the three readers return 2, 1 and
     * 3.
     */
    private static final int BITS = 3;
    private static final int MASK = (1 << BITS) - 1;

    private JudgmentLook() {
    }

    /** The {@code visual_family} of the option picked on {@code slot} ({@code 0} when absent/default). */
    public static int family(ItemStack stack, int slot) {
        if (stack == null || !(stack.m_41720_() instanceof ThunderTrident)) {
            return HAOTIAN;
        }
        String optionId = WeaponAppearanceData.readOptionId(stack, JudgmentAppearanceDefinition.ENTRY_ID, slot);
        // No saved option means the default family.
        if (optionId.isEmpty()) {
            return HAOTIAN;
        }
        // An id without '/' is compared whole; an unrecognised key falls back to HAOTIAN.
        int cut = optionId.lastIndexOf('/');
        String key = cut < 0 ? optionId : optionId.substring(cut + 1);
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return HAOTIAN;
    }

    public static int spear(ItemStack stack) {
        return family(stack, SPEAR);
    }

    public static int verdict(ItemStack stack) {
        return family(stack, VERDICT);
    }

    public static int judgment(ItemStack stack) {
        return family(stack, JUDGMENT);
    }

    /** Pack three module families into one int. */
    public static int pack(ItemStack stack) {
        return pack(spear(stack), verdict(stack), judgment(stack));
    }

    public static int pack(int spear, int verdict, int judgment) {
        return clamp(spear) | (clamp(verdict) << BITS) | (clamp(judgment) << (2 * BITS));
    }

    public static int spearOf(int packed) {
        return clamp(packed & MASK);
    }

    public static int verdictOf(int packed) {
        return clamp((packed >> BITS) & MASK);
    }

    public static int judgmentOf(int packed) {
        return clamp((packed >> (2 * BITS)) & MASK);
    }

    public static int clamp(int family) {
        return Mth.m_14045_(family, HAOTIAN, FAMILIES - 1);
    }
}

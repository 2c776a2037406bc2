/*
 * Builds the appearance definition for ThunderTrident items and creates preset stacks from it.
 * create() makes one slot per SLOTS entry, each offering every JudgmentLook key as an option.
 * stack() looks up the registered definition, unlocks every slot, sets the requested option in
 * each one and saves the data to a new stack. The option ids from id() are what
 * JudgmentLook.family later splits apart to get the family index back.
 */
package com.example.mymod.trident.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.trident.ThunderTrident;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The three-module appearance choice of the Judgment relics. Every module offers each look family
 * listed in {@link JudgmentLook#KEYS}.
 */
public final class JudgmentAppearanceDefinition {
    public static final String ENTRY_ID = "fantasyweapons:thunder_trident";
    /**
     * The order here sets the slot indexes: stack() writes chosen[i] to SLOTS[i], which
     * JudgmentLook reads as SPEAR, VERDICT and JUDGMENT.
     */
    public static final String[] SLOTS = {"spear", "verdict", "judgment"};
    private static final int WEIGHT = 1;

    private JudgmentAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        List<AppearanceSlotDefinition> slots = new ArrayList<>();
        for (String slotId : SLOTS) {
            slots.add(slot(slotId));
        }
        // The default option id is the spear's first key,
        // "fantasyweapons:thunder_trident/spear/haotian".
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.thunder_trident.title",
                stack -> stack.m_41720_() instanceof ThunderTrident,
                slots,
                id(SLOTS[0], JudgmentLook.KEYS[0])
        );
    }

    private static AppearanceSlotDefinition slot(String slotId) {
        List<AppearanceOption> options = new ArrayList<>();
        for (int i = 0; i < JudgmentLook.KEYS.length; i++) {
            String key = JudgmentLook.KEYS[i];
            // visual_family is the KEYS index as a string, so "starfall" gets "2", the same index
            // JudgmentLook.family finds from the id's last segment.
            options.add(new AppearanceOption(id(slotId, key), AppearanceRarity.JI, WEIGHT,
                    "appearance.fantasyweapons.thunder_trident.option." + key,
                    Map.of("appearance_key", key, "visual_family", Integer.toString(i))));
        }
        return new AppearanceSlotDefinition(slotId, "appearance.fantasyweapons.thunder_trident.slot." + slotId, options);
    }

    /** A relic with the chosen look for each of the three modules (families clamp into range). */
    public static ItemStack stack(int spear, int verdict, int judgment) {
        ItemStack stack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
        // Throws if no definition was registered under ENTRY_ID before this call.
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(ENTRY_ID).orElseThrow();
        // The fixed seed makes the random draws the same on every call.
        RandomSource random = RandomSource.m_216335_(1L);
        WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
        // Options are set only after this loop has unlocked all slots.
        while (!data.allSlotsUnlocked()) {
            data.unlockNext(definition, random);
        }
        int[] chosen = {spear, verdict, judgment};
        for (int slotIndex = 0; slotIndex < SLOTS.length; slotIndex++) {
            // Out-of-range input clamps: 7 becomes 3 ("firmament") and -1 becomes 0 ("haotian").
            String key = JudgmentLook.KEYS[JudgmentLook.clamp(chosen[slotIndex])];
            data.setOption(slotIndex, definition.slot(slotIndex).option(id(SLOTS[slotIndex], key)).orElseThrow());
        }
        data.save(stack);
        return stack;
    }

    /**
     * For example, ("verdict", "gaze") gives "fantasyweapons:thunder_trident/verdict/gaze".
     */
    static String id(String slotId, String key) {
        return ENTRY_ID + "/" + slotId + "/" + key;
    }
}

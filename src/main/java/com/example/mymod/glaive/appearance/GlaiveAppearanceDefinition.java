/*
 * Defines the glaive appearance, with one slot per name in SLOTS and four visual families per
 * slot, each with its own rarity and weight. Option ids take the form entry id, slot name and
 * family key separated by slashes, which GlaiveLook strips back into a family. stack turns a
 * packed look into an item by unlocking every slot and choosing each slot's unpacked family.
 */
package com.example.mymod.glaive.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.glaive.GlaiveItem;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Glaive appearance: five slots, each offering the four visual families. */
public final class GlaiveAppearanceDefinition {
    /**
     * Serves both as the registry key and as the first part of every option id.
     */
    public static final String ENTRY_ID = "fantasyweapons:unfalling_glaive";
    private static final String LANG = "appearance.fantasyweapons.unfalling_glaive.";

    private GlaiveAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // Matches any stack whose item is a GlaiveItem; the default option is dragon blood in the
        // blade slot.
        return new WeaponAppearanceDefinition(ENTRY_ID,
                LANG + "title",
                stack -> stack.m_41720_() instanceof GlaiveItem,
                IntStream.range(0, SLOTS.size()).mapToObj(GlaiveAppearanceDefinition::slot).toList(),
                optionId(0, GlaiveLook.DRAGON_BLOOD));
    }

    /** Builds a glaive stack with every slot unlocked and set to the packed look. */
    public static ItemStack stack(int look) {
        final ItemStack stack = new ItemStack(MyMod.UNFALLING_GLAIVE.get());
        final WeaponAppearanceDefinition definition = WeaponAppearanceRegistry
                .get(ENTRY_ID).orElseThrow();
        // A fixed seed makes the unlock sequence the same on every call.
        final RandomSource random = RandomSource.m_216335_(1L);
        final var data = WeaponAppearanceData.create(definition, random);
        while (!data.allSlotsUnlocked()) data.unlockNext(definition, random);
        for (int i = 0; i < definition.slotCount(); i++) {
            final String option = optionId(i, GlaiveLook.unpack(look, i));
            // Always finds an option: unpack returns a family from 0 to 3, and every slot offers
            // all four.
            data.setOption(i, definition.slot(i).option(option).orElseThrow());
        }
        data.save(stack);
        return stack;
    }

    private static AppearanceSlotDefinition slot(int index) {
        final String slot = SLOTS.get(index);
        final String line = LANG + "slot." + slot;
        // Each slot lists the same four families in family-index order.
        return new AppearanceSlotDefinition(slot, line, List.of(
                option(index, GlaiveLook.DRAGON_BLOOD, AppearanceRarity.MING, 40),
                option(index, GlaiveLook.TIDE, AppearanceRarity.YAO, 12),
                option(index, GlaiveLook.GROVE, AppearanceRarity.YAO, 12),
                option(index, GlaiveLook.SKY, AppearanceRarity.JI, 3)));
    }

    private static AppearanceOption option(int slot, int family, AppearanceRarity rarity, int weight) {
        final String key = GlaiveLook.KEYS.get(family);
        // The metadata carries both the family key and its numeric index.
        return new AppearanceOption(optionId(slot, family), rarity, weight, LANG + "option." + key,
                Map.of("appearance_key", key, "visual_family", Integer.toString(family)));
    }

    static String optionPrefix(int slot) {
        // Example: slot 1 gives "fantasyweapons:unfalling_glaive/trail/".
        return ENTRY_ID + "/" + SLOTS.get(slot) + "/";
    }

    private static String optionId(int slot, int family) {
        return optionPrefix(slot) + GlaiveLook.KEYS.get(family);
    }

    /**
     * List positions must match GlaiveLook's slot indices, BLADE at 0 through COMMAND at 4.
     */
    private static final List<String> SLOTS = List.of("blade", "trail", "thrust", "suspension", "command");
}

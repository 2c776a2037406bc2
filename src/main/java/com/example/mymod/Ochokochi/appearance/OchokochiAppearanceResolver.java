/*
 * Turns the option ids stored on an Ochokochi stack into render inputs. option() checks the item
 * and the unlocked slot count, then looks the stored id up in a static index built once from the
 * registered definition; the public methods parse properties of the option it returns. Both static
 * fields are set at class initialization, in declaration order.
 */
package com.example.mymod.Ochokochi.appearance;

import com.example.mymod.Ochokochi.ochokochi;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Reads an Ochokochi stack's chosen appearance options. The family ids match the style constants
 * of OchokochiHudRenderer, OchokochiShockwaveRenderer and OchokochiBreathRenderer.
 */
public final class OchokochiAppearanceResolver {
    /** Ledger HUD styles. */
    public static final int SENSE = 0;
    public static final int HUNTING_SCAR = 1;
    public static final int BLOOD_PACT = 2;
    public static final int BEAST_RITE = 3;

    /** Stomp field styles. */
    public static final int STOMP = 0;
    public static final int DUST_RING = 1;
    public static final int RAGEFIRE = 2;
    public static final int THUNDER_RIFT = 3;
    public static final int FLOWER_LORD = 4;
    public static final int BURIED_MOUNTAIN = 5;

    /** Breath styles. */
    public static final int BARREN_DUST = 0;
    public static final int GHOST_BREATH = 1;
    public static final int WAR_SMOKE = 2;
    public static final int THUNDER_MANE = 3;

    /** The divine aspect option that summons the beast god's herd with the stomp. */
    public static final String BEAST_GOD = "beast_god";

    /**
     * Equals the id passed in OchokochiAppearanceDefinition.create(); it keys both the registry
     * lookup and the data read from the stack.
     */
    private static final String ENTRY_ID = "fantasyweapons:ochokochi";

    /**
     * Resolved at class load, so initialization fails if the definition is not registered before
     * first use.
     */
    private static final WeaponAppearanceDefinition DEFINITION = WeaponAppearanceRegistry
            .get(ENTRY_ID).orElseThrow();
    /**
     * Must stay declared after DEFINITION: Java runs static initializers in order, so
     * buildOptionIndex would otherwise see a null definition.
     */
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private OchokochiAppearanceResolver() {
    }

    /** The item model's appearance_variant from the axe form; 0 when unknown. */
    public static float appearanceVariant(ItemStack stack) {
        AppearanceOption option = option(stack, 0);
        if (option == null) {
            return 0.0F;
        }
        try {
            // Slot 0 also passes through option(), so a stack with no unlocked slot yields 0.0F as
            // well; the parsed int widens to float.
            return Integer.parseInt(option.property("appearance_variant"));
        } catch (NumberFormatException exception) {
            return 0.0F;
        }
    }

    public static int hudVariant(ItemStack stack) {
        // Each variant passes its slot index and, as the upper bound, the last style constant of
        // that slot.
        return style(stack, 1, BEAST_RITE);
    }

    public static int shockwaveVariant(ItemStack stack) {
        return style(stack, 2, BURIED_MOUNTAIN);
    }

    public static int breathVariant(ItemStack stack) {
        return style(stack, 3, THUNDER_MANE);
    }

    public static boolean hasBeastGodAspect(ItemStack stack) {
        AppearanceOption option = option(stack, 4);
        // Compares appearance_key rather than the option id, so mortal_hide or a locked slot 4
        // gives false.
        return option != null && BEAST_GOD.equals(option.property("appearance_key"));
    }

    /**
     * A wrong item, a locked slot, an unknown option id or an unparsable family all yield 0, the
     * plain style.
     */
    private static int style(ItemStack stack, int slot, int last) {
        AppearanceOption option = option(stack, slot);
        if (option == null) {
            return 0;
        }
        try {
            // Integer.parseInt throws NumberFormatException for null too, so an option lacking
            // visual_family also falls back to 0.
            return Mth.m_14045_(Integer.parseInt(option.property("visual_family")), 0, last);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /** The option chosen in a slot, or null when the stack is no Ochokochi or the slot is locked. */
    private static AppearanceOption option(ItemStack stack, int slot) {
        // Slot i needs an unlocked count above i: with a count of 2, slots 0 and 1 resolve and
        // slot 2 returns null.
        if (!(stack.m_41720_() instanceof ochokochi)
                || WeaponAppearanceData.readUnlockedCount(stack, ENTRY_ID) <= slot) {
            return null;
        }
        return OPTIONS.get(WeaponAppearanceData.readOptionId(stack, ENTRY_ID, slot));
    }

    private static Map<String, AppearanceOption> buildOptionIndex() {
        // Flattens all slots into one id map; an id repeated across slots would keep only the
        // later option, so ids must stay unique. Map.copyOf makes the index unmodifiable.
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slot = 0; slot < DEFINITION.slotCount(); slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}

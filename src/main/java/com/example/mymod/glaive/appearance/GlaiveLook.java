/*
 * Packs one visual family per glaive appearance slot into an int, two bits per slot: bits 0 and 1
 * for blade, up to bits 8 and 9 for command. The look can come from a stack's saved option ids,
 * from a comma-separated key list, or on clients from the synced wielder look. Invalid stacks,
 * slots and families fall back to dragon blood, which is 0.
 */
package com.example.mymod.glaive.appearance;

import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.glaive.GlaiveItem;
import com.example.mymod.glaive.client.GlaiveClient;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Packs the visual family of each glaive slot into an int, two bits per slot. */
public final class GlaiveLook {
    /**
     * Family values 0 to 3 fit in two bits and are also indexes into KEYS.
     */
    public static final int DRAGON_BLOOD = 0;
    public static final int TIDE = 1;
    public static final int GROVE = 2;
    public static final int SKY = 3;
    /**
     * A slot index times two is that slot's bit shift.
     */
    public static final int BLADE = 0;
    public static final int TRAIL = 1;
    public static final int THRUST = 2;
    public static final int SUSPENSION = 3;
    public static final int COMMAND = 4;

    private GlaiveLook() {
    }

    public static int family(ItemStack stack, int slot) {
        // A null or non-glaive stack, or a slot outside 0 to 4, gives dragon blood.
        if (stack == null || !(stack.m_41720_() instanceof GlaiveItem) || !validSlot(slot)) return DRAGON_BLOOD;
        final String option = WeaponAppearanceData.readOptionId(stack, GlaiveAppearanceDefinition.ENTRY_ID, slot);
        if (option.isEmpty()) return DRAGON_BLOOD;
        final String prefix = GlaiveAppearanceDefinition.optionPrefix(slot);
        // Example: "fantasyweapons:unfalling_glaive/trail/tide" in slot 1 leaves "tide", family 1;
        // an unknown key or a foreign prefix gives 0.
        return option.startsWith(prefix) ? familyForKey(option.substring(prefix.length())) : DRAGON_BLOOD;
    }

    public static int pack(ItemStack stack) {
        return pack(family(stack, BLADE), family(stack, TRAIL), family(stack, THRUST),
                family(stack, SUSPENSION), family(stack, COMMAND));
    }

    /** The server reads the main-hand stack; clients use the synced wielder look. */
    public static int of(LivingEntity entity) {
        // Client worlds read the synced look; the server packs the main-hand stack.
        return entity.m_9236_().f_46443_
                ? GlaiveClient.wielderLook(entity)
                : pack(entity.m_21205_());
    }

    public static int pack(int blade, int trail, int thrust, int suspension, int command) {
        // Example: pack(1, 0, 2, 0, 3) = 1 + (2 << 4) + (3 << 8) = 1 + 32 + 768 = 801.
        return validFamily(blade) | validFamily(trail) << 2 | validFamily(thrust) << 4
                | validFamily(suspension) << 6 | validFamily(command) << 8;
    }

    public static int unpack(int packed, int slot) {
        // Example: unpack(801, THRUST) shifts 801 right by 4 to 50, and 50 & 3 = 2.
        return validSlot(slot) ? (packed >>> slot * 2) & 0b11 : DRAGON_BLOOD;
    }

    /** Accepts one family key for every slot or five comma-separated keys, one per slot. */
    public static int parseKeys(String value) {
        if (value == null || value.isBlank()) return DRAGON_BLOOD;
        // The -1 limit keeps trailing empty parts, so "tide,,,," has five parts and its empty keys
        // fail as unknown.
        final String[] parts = value.split(",", -1);
        if (parts.length != 1 && parts.length != 5) {
            throw new IllegalArgumentException("Expected one family key or five comma-separated keys");
        }
        int packed = 0;
        for (int slot = 0; slot <= COMMAND; slot++) {
            // A single key is reused for every slot; keys are trimmed, so spaces after commas are
            // accepted.
            final String key = parts[parts.length == 1 ? 0 : slot].trim();
            final int family = KEYS.indexOf(key);
            if (family < 0) throw new IllegalArgumentException("Unknown glaive family: " + key);
            packed |= family << slot * 2;
        }
        return packed;
    }

    static int familyForKey(String key) {
        // An unknown key gives an indexOf result of -1, which validFamily turns into dragon blood.
        return validFamily(KEYS.indexOf(key));
    }

    private static int validFamily(int family) {
        return family >= 0 && family <= SKY ? family : DRAGON_BLOOD;
    }

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot <= COMMAND;
    }

    static final List<String> KEYS = List.of("dragon_blood", "tide", "grove", "sky");

    private static final int BITS = 2;
    private static final int MASK = (1 << BITS) - 1;
}

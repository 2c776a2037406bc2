package com.example.mymod.doria;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Namespaced item-data helpers for golden relic blessings. */
public final class DoriaItemIdentity {
    public static final String SOURCE_ID_KEY = "fantasyweapons:doria_source_id";
    public static final String BLESSING_ID_KEY = "fantasyweapons:doria_blessing_id";
    public static final String OWNER_ID_KEY = "fantasyweapons:doria_owner_id";
    public static final String REVISION_KEY = "fantasyweapons:doria_revision";

    private static final String REVISION_COUNTER_KEY = "fantasyweapons:doria_revision_counter";
    private static final String SANCTUARY_NAME_KEY = "fantasyweapons:doria_sanctuary_name";
    private static final String SANCTUARY_INSCRIPTION_KEY = "fantasyweapons:doria_sanctuary_inscription";
    private static final String SANCTUARY_SIZE_KEY = "fantasyweapons:doria_sanctuary_size";
    private static final String SANCTUARY_BOUNDARY_KEY = "fantasyweapons:doria_sanctuary_boundary";
    private static final String ORIGINAL_UNBREAKABLE_PRESENT_KEY = "fantasyweapons:doria_original_unbreakable_present";
    private static final String ORIGINAL_UNBREAKABLE_VALUE_KEY = "fantasyweapons:doria_original_unbreakable";
    private static final String ORIGINAL_GODFORM_MANAGED_KEY = "fantasyweapons:doria_original_godform_managed";
    private static final String GODFORM_UNBREAKABLE_KEY = "mymod:godform_unbreakable";
    private static final String GODFORM_PREVIOUS_UNBREAKABLE_KEY = "mymod:godform_previous_unbreakable";

    private DoriaItemIdentity() {
    }

    /** Returns the stack's source id, creating one if it has none. */
    public static UUID ensureSourceId(ItemStack stack) {
        // Unlike readSourceId, this writes to the stack when no id exists, so call it only where
        // the stack may be changed.
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(SOURCE_ID_KEY)) {
            return tag.m_128342_(SOURCE_ID_KEY);
        }
        UUID sourceId = UUID.randomUUID();
        tag.m_128362_(SOURCE_ID_KEY, sourceId);
        return sourceId;
    }

    public static Optional<UUID> readSourceId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(SOURCE_ID_KEY)
                ? Optional.of(tag.m_128342_(SOURCE_ID_KEY)) : Optional.empty();
    }

    /** Gives the stack a fresh source id. */
    public static UUID replaceSourceId(ItemStack stack) {
        // Overwrites any existing id unconditionally.
        UUID sourceId = UUID.randomUUID();
        stack.m_41784_().m_128362_(SOURCE_ID_KEY, sourceId);
        return sourceId;
    }

    /** Returns the revision after the stored counter, at least 1. */
    public static long nextRevision(ItemStack stack) {
        // A missing or negative counter counts as 0, so counter 5 gives 6. The outer max maps the
        // overflow at Long.MAX_VALUE back to 1.
        long next = Math.max(0L, stack.m_41784_().m_128454_(REVISION_COUNTER_KEY)) + 1L;
        return Math.max(1L, next);
    }

    /** Stores the revision counter, at least 1. */
    public static void setRevisionCounter(ItemStack stack, long revisionCounter) {
        // Values below 1 are stored as 1.
        stack.m_41784_().m_128356_(REVISION_COUNTER_KEY, Math.max(1L, revisionCounter));
    }

    /**
     * Reads the sanctuary preset stored on the stack, falling back to defaults
     * for missing or unknown values.
     */
    public static SanctuaryPreset readSanctuaryPreset(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return SanctuaryPreset.DEFAULT;
        }
        DoriaSanctuarySize size = DoriaRules.DEFAULT_SIZE;
        // 8 is the string tag type.
        if (tag.m_128425_(SANCTUARY_SIZE_KEY, 8)) {
            try {
                size = DoriaSanctuarySize.valueOf(tag.m_128461_(SANCTUARY_SIZE_KEY));
            } catch (IllegalArgumentException ignored) {
                size = DoriaRules.DEFAULT_SIZE;
            }
        }
        // Name and inscription are cleaned again on read, so edited tags are still capped at 24
        // and 50 characters.
        return new SanctuaryPreset(
                cleanText(tag.m_128461_(SANCTUARY_NAME_KEY), 24),
                cleanText(tag.m_128461_(SANCTUARY_INSCRIPTION_KEY), 50),
                size,
                tag.m_128471_(SANCTUARY_BOUNDARY_KEY));
    }

    /** Stores the sanctuary preset in the stack's tag. */
    public static void writeSanctuaryPreset(ItemStack stack, String name, String inscription,
                                            DoriaSanctuarySize size, boolean boundaryPreview) {
        // Empty stacks are left without a tag.
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(SANCTUARY_NAME_KEY, cleanText(name, 24));
        tag.m_128359_(SANCTUARY_INSCRIPTION_KEY, cleanText(inscription, 50));
        // A null size is stored as the default size.
        tag.m_128359_(SANCTUARY_SIZE_KEY, (size == null ? DoriaRules.DEFAULT_SIZE : size).name());
        tag.m_128379_(SANCTUARY_BOUNDARY_KEY, boundaryPreview);
    }

    /** Turns line breaks into spaces, trims and cuts the text to the maximum length. */
    private static String cleanText(String value, int maximum) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        // Trims again after cutting, so a cut that lands on a space leaves none trailing. For
        // example, "  ab cd " with maximum 3 becomes "ab cd", then "ab ", then "ab".
        return normalized.length() <= maximum ? normalized : normalized.substring(0, maximum).trim();
    }

    /**
     * Sanctuary authoring parameters stored on a stack.
     */
    public record SanctuaryPreset(String name, String inscription, DoriaSanctuarySize size,
                                  boolean boundaryPreview) {
        private static final SanctuaryPreset DEFAULT = new SanctuaryPreset(
                "", "", DoriaRules.DEFAULT_SIZE, false);
    }

    /**
     * Writes matching owner/source/blessing identity and the revision, and makes
     * the item unbreakable.
     *
     * <p>The prior {@code Unbreakable} value and Godform state are saved the first
     * time, so stripping the blessing can restore them.</p>
     */
    public static void writeBlessing(ItemStack stack, DoriaBlessingIdentity identity) {
        CompoundTag tag = stack.m_41784_();
        // 1 is the byte tag type.
        if (!tag.m_128425_(ORIGINAL_UNBREAKABLE_PRESENT_KEY, 1)) {
            tag.m_128379_(ORIGINAL_UNBREAKABLE_PRESENT_KEY, tag.m_128425_("Unbreakable", 1));
            tag.m_128379_(ORIGINAL_UNBREAKABLE_VALUE_KEY, tag.m_128471_("Unbreakable"));
            // Records whether Godform already held the item unbreakable before the blessing.
            tag.m_128379_(ORIGINAL_GODFORM_MANAGED_KEY, tag.m_128471_(GODFORM_UNBREAKABLE_KEY));
        }
        tag.m_128362_(OWNER_ID_KEY, identity.ownerId());
        tag.m_128362_(SOURCE_ID_KEY, identity.sourceRelicId());
        tag.m_128362_(BLESSING_ID_KEY, identity.blessedItemId());
        tag.m_128356_(REVISION_KEY, identity.revision());
        // Set only after the original value has been saved above.
        tag.m_128379_("Unbreakable", true);
    }

    /** Missing or malformed blessing data yields an empty result. */
    public static Optional<DoriaBlessingIdentity> readBlessing(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 4 is the long tag type.
        if (tag == null || !tag.m_128403_(OWNER_ID_KEY) || !tag.m_128403_(SOURCE_ID_KEY)
                || !tag.m_128403_(BLESSING_ID_KEY) || !tag.m_128425_(REVISION_KEY, 4)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new DoriaBlessingIdentity(
                    tag.m_128342_(OWNER_ID_KEY), tag.m_128342_(SOURCE_ID_KEY),
                    tag.m_128342_(BLESSING_ID_KEY), tag.m_128454_(REVISION_KEY)));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    /** True when any blessing field is present on the stack. */
    public static boolean hasBlessingMarker(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Also counts leftover bookkeeping keys, so a partly written or partly stripped blessing
        // is still detected. The source id is not counted, because unblessed stacks can carry one.
        return tag != null && (tag.m_128403_(OWNER_ID_KEY) || tag.m_128403_(BLESSING_ID_KEY)
                || tag.m_128441_(REVISION_KEY)
                || tag.m_128441_(ORIGINAL_UNBREAKABLE_PRESENT_KEY)
                || tag.m_128441_(ORIGINAL_UNBREAKABLE_VALUE_KEY)
                || tag.m_128441_(ORIGINAL_GODFORM_MANAGED_KEY));
    }

    /** Removes all blessing fields and restores the previous Unbreakable state. */
    public static void stripBlessing(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        boolean hadOriginal = tag.m_128471_(ORIGINAL_UNBREAKABLE_PRESENT_KEY);
        boolean originalValue = tag.m_128471_(ORIGINAL_UNBREAKABLE_VALUE_KEY);
        boolean godformUnbreakable = tag.m_128471_(GODFORM_UNBREAKABLE_KEY);
        boolean originalWasGodformManaged = tag.m_128471_(ORIGINAL_GODFORM_MANAGED_KEY);

        // The Godform flag takes precedence over the saved original value.
        if (godformUnbreakable) {
            // Godform still keeps the item unbreakable.
            tag.m_128379_("Unbreakable", true);
            if (!originalWasGodformManaged) {
                // Hand the pre-blessing state to Godform as its previous value.
                tag.m_128379_(GODFORM_PREVIOUS_UNBREAKABLE_KEY,
                        hadOriginal && originalValue);
            }
        } else if (hadOriginal) {
            tag.m_128379_("Unbreakable", originalValue);
        } else {
            tag.m_128473_("Unbreakable");
        }

        tag.m_128473_(BLESSING_ID_KEY);
        tag.m_128473_(OWNER_ID_KEY);
        tag.m_128473_(REVISION_KEY);
        tag.m_128473_(ORIGINAL_UNBREAKABLE_PRESENT_KEY);
        tag.m_128473_(ORIGINAL_UNBREAKABLE_VALUE_KEY);
        tag.m_128473_(ORIGINAL_GODFORM_MANAGED_KEY);
        // The source id is removed as well, so a later ensureSourceId gives the stripped stack a
        // new one.
        tag.m_128473_(SOURCE_ID_KEY);
        // An emptied tag is dropped, leaving the stack with no tag at all.
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}

/*
 * Describes one weapon's appearance scheme: an id, a title key, a predicate for which stacks it
 * applies to, one to SLOT_COUNT slot definitions and optional per-slot starting option ids. The
 * three constructors funnel into the last one, which copies the slot list and the id map and
 * rejects empty or oversized slot lists. initialOption takes a slot's starting option from that
 * map when it can and otherwise draws one.
 */
package com.example.mymod.appearance;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceDefinition {
    public static final int SLOT_COUNT = 5;
    private final String entryId;
    private final String titleKey;
    private final Predicate<ItemStack> acceptedItem;
    private final List<AppearanceSlotDefinition> slots;
    private final Map<Integer, String> initialOptionIds;

    public WeaponAppearanceDefinition(
            String entryId,
            String titleKey,
            Predicate<ItemStack> acceptedItem,
            List<AppearanceSlotDefinition> slots
    ) {
        this(entryId, titleKey, acceptedItem, slots, Map.of());
    }

    public WeaponAppearanceDefinition(
            String entryId,
            String titleKey,
            Predicate<ItemStack> acceptedItem,
            List<AppearanceSlotDefinition> slots,
            String initialOptionId
    ) {
        // A null or blank single id means no starting option; otherwise the id applies to slot 0
        // only.
        this(entryId, titleKey, acceptedItem, slots,
                initialOptionId == null || initialOptionId.isBlank()
                        ? Map.of() : Map.of(0, initialOptionId));
    }

    public WeaponAppearanceDefinition(
            String entryId,
            String titleKey,
            Predicate<ItemStack> acceptedItem,
            List<AppearanceSlotDefinition> slots,
            Map<Integer, String> initialOptionIds
    ) {
        this.entryId = Objects.requireNonNull(entryId, "entryId");
        this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
        this.acceptedItem = Objects.requireNonNull(acceptedItem, "acceptedItem");
        this.slots = List.copyOf(slots);
        // A null map is treated as empty.
        this.initialOptionIds = initialOptionIds == null ? Map.of() : Map.copyOf(initialOptionIds);
        if (this.slots.isEmpty() || this.slots.size() > SLOT_COUNT) {
            throw new IllegalArgumentException("A weapon appearance definition must have one to five slots");
        }
    }

    public int slotCount() { return slots.size(); }

    public String entryId() {
        return entryId;
    }

    public String titleKey() {
        return titleKey;
    }

    public boolean accepts(ItemStack stack) {
        return !stack.m_41619_() && acceptedItem.test(stack);
    }

    public List<AppearanceSlotDefinition> slots() {
        return slots;
    }

    public AppearanceSlotDefinition slot(int index) {
        return slots.get(index);
    }

    public AppearanceOption initialOption(RandomSource random) {
        return initialOption(0, random);
    }

    /**
     * Uses the configured id only if the slot still defines that option and it is not marked
     * legacy. Otherwise, including for slots with no entry in the map, it draws from the slot.
     */
    public AppearanceOption initialOption(int slotIndex, RandomSource random) {
        String id = initialOptionIds.getOrDefault(slotIndex, "");
        if (!id.isBlank()) {
            AppearanceOption option = slot(slotIndex).option(id).orElse(null);
            if (option != null && !"true".equals(option.property("legacy"))) return option;
        }
        return slot(slotIndex).draw(random, "");
    }
}

/*
 * Holds one weapon's appearance state and moves it to and from the stack's NBT under ROOT_KEY. The
 * state is the option and rarity for each of up to SLOT_COUNT slots, how many slots are open, a
 * 0–100 progress value, per-slot miss counters and a lock bitmask. New state comes from create,
 * and stored state from read, which clamps every number and ignores tags written for another
 * definition; save writes everything back. repair brings loaded state into line with the current
 * definition, and unlockNext, setOption and the lock and miss setters change it between a load and
 * a save.
 */
package com.example.mymod.appearance;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceData {
    public static final String ROOT_KEY = "FantasyWeaponAppearance";
    /**
     * Written into every saved compound; read does not look at it.
     */
    public static final int CURRENT_VERSION = 2;

    private static final String VERSION_KEY = "Version";
    private static final String DEFINITION_KEY = "Definition";
    private static final String INSTANCE_KEY = "Instance";
    private static final String UNLOCKED_KEY = "Unlocked";
    private static final String PROGRESS_KEY = "Progress";
    private static final String RESULTS_KEY = "Results";
    private static final String LOCKS_KEY = "Locks";
    private static final String JI_MISSES_KEY = "JiMisses";
    private static final String OPTION_KEY = "Option";
    private static final String RARITY_KEY = "Rarity";

    private final String definitionId;
    private final int slotCount;
    private UUID instanceId;
    private int unlockedCount;
    private int progress;
    /**
     * optionIds, rarities and jiMisses are parallel arrays indexed by slot and always SLOT_COUNT
     * long; entries at or past unlockedCount are still kept and saved.
     */
    private final String[] optionIds;
    private final AppearanceRarity[] rarities;
    private final int[] jiMisses;
    /**
     * Bit i set means slot i is locked; bits at or above unlockedCount are ignored by isLocked and
     * lockedCount, and are dropped by save.
     */
    private int lockMask;

    private WeaponAppearanceData(
            String definitionId,
            int slotCount,
            UUID instanceId,
            int unlockedCount,
            int progress,
            String[] optionIds,
            AppearanceRarity[] rarities,
            int[] jiMisses,
            int lockMask
    ) {
        this.definitionId = definitionId;
        // Clamps the active slot count to 1..SLOT_COUNT, so 0 becomes 1 and 7 becomes 5.
        this.slotCount = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, slotCount));
        this.instanceId = instanceId;
        this.unlockedCount = unlockedCount;
        this.progress = progress;
        this.optionIds = optionIds;
        this.rarities = rarities;
        this.jiMisses = jiMisses;
        this.lockMask = lockMask;
    }

    /**
     * Starts with one unlocked slot and zero progress. When slot 0 cannot be reforged, slot 1 is
     * opened at once with its initial option, giving unlockedCount 2. repair applies the same
     * grant to loaded data.
     */
    public static WeaponAppearanceData create(WeaponAppearanceDefinition definition, RandomSource random) {
        WeaponAppearanceData data = new WeaponAppearanceData(
                definition.entryId(), definition.slotCount(), UUID.randomUUID(), 1, 0,
                new String[WeaponAppearanceDefinition.SLOT_COUNT],
                new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT],
                new int[WeaponAppearanceDefinition.SLOT_COUNT], 0);
        data.setOption(0, definition.initialOption(random));
        if (!definition.slot(0).reforgeable()) {
            int slot = data.unlockedCount++;
            data.setOption(slot, definition.initialOption(slot, random));
            data.resetJiMisses(slot);
            data.progress = 0;
        }
        return data;
    }

    /**
     * Returns empty when the stack has no appearance compound or the compound names a different
     * definition, so state never crosses between weapons. Every stored number is clamped: unlocked
     * count to 1..definition.slotCount(), progress to 0..100 and misses to at least 0.
     */
    public static Optional<WeaponAppearanceData> read(ItemStack stack, WeaponAppearanceDefinition definition) {
        CompoundTag root = stack.m_41737_(ROOT_KEY);
        if (root == null || !definition.entryId().equals(root.m_128461_(DEFINITION_KEY))) return Optional.empty();
        // A missing instance id gets a fresh random one.
        UUID instanceId = root.m_128403_(INSTANCE_KEY) ? root.m_128342_(INSTANCE_KEY) : UUID.randomUUID();
        int count = Math.max(1, Math.min(definition.slotCount(), root.m_128451_(UNLOCKED_KEY)));
        int progress = Math.max(0, Math.min(100, root.m_128451_(PROGRESS_KEY)));
        String[] ids = new String[WeaponAppearanceDefinition.SLOT_COUNT];
        AppearanceRarity[] rarities = new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT];
        int[] misses = new int[WeaponAppearanceDefinition.SLOT_COUNT];
        // Slots without a stored result default to MING.
        Arrays.fill(rarities, AppearanceRarity.MING);
        int[] missArray = root.m_128465_(JI_MISSES_KEY);
        // Copies at most SLOT_COUNT counters; a shorter or absent array leaves the rest at zero.
        System.arraycopy(missArray, 0, misses, 0, Math.min(missArray.length, misses.length));
        for (int i = 0; i < misses.length; ++i) {
            misses[i] = Math.max(0, misses[i]);
        }
        // 10 is the compound tag type id
        ListTag results = root.m_128437_(RESULTS_KEY, 10);
        // List entries beyond SLOT_COUNT are ignored, and missing ones leave a null id.
        for (int i = 0; i < Math.min(results.size(), ids.length); ++i) {
            CompoundTag result = results.m_128728_(i);
            ids[i] = result.m_128461_(OPTION_KEY);
            rarities[i] = AppearanceRarity.byName(result.m_128461_(RARITY_KEY));
        }
        // Drops lock bits for slots not yet unlocked: with count 2 the mask is 0b11, so a stored
        // 0b101 becomes 0b001.
        int lockMask = root.m_128451_(LOCKS_KEY) & ((1 << count) - 1);
        return Optional.of(new WeaponAppearanceData(definition.entryId(), definition.slotCount(), instanceId,
                count, progress, ids, rarities, misses, lockMask));
    }

    /**
     * Reads only the unlocked count without building the whole object; it clamps to SLOT_COUNT
     * rather than to a definition's slot count, and gives 0 for a missing or foreign compound.
     */
    public static int readUnlockedCount(ItemStack stack, String definitionId) {
        CompoundTag root = stack.m_41737_(ROOT_KEY);
        if (root == null || !definitionId.equals(root.m_128461_(DEFINITION_KEY))) return 0;
        return Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
    }

    /**
     * Returns one slot's stored id without building the whole object. The result is empty when
     * slot is outside 0..SLOT_COUNT-1, the compound is missing or foreign, the slot is not yet
     * unlocked, or the list is too short. Example: with 2 unlocked slots, slot 3 yields an empty
     * string even if a result is stored there.
     */
    public static String readOptionId(ItemStack stack, String definitionId, int slot) {
        if (slot < 0 || slot >= WeaponAppearanceDefinition.SLOT_COUNT) return "";
        CompoundTag root = stack.m_41737_(ROOT_KEY);
        if (root == null || !definitionId.equals(root.m_128461_(DEFINITION_KEY))) return "";
        int count = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
        if (slot >= count) return "";
        ListTag results = root.m_128437_(RESULTS_KEY, 10);
        return slot < results.size() ? results.m_128728_(slot).m_128461_(OPTION_KEY) : "";
    }

    /**
     * Clones the three arrays so edits to the copy leave this object unchanged; the instance id is
     * shared, which UUID's immutability allows.
     */
    public WeaponAppearanceData copy() {
        return new WeaponAppearanceData(definitionId, slotCount, instanceId, unlockedCount, progress,
                optionIds.clone(), rarities.clone(), jiMisses.clone(), lockMask);
    }

    /**
     * Builds a new compound each time, so only the keys written here end up under ROOT_KEY. All
     * SLOT_COUNT results are written, with null ids as empty strings and null rarities as MING, so
     * read can restore every slot by index.
     */
    public void save(ItemStack stack) {
        CompoundTag root = new CompoundTag();
        root.m_128405_(VERSION_KEY, CURRENT_VERSION);
        root.m_128359_(DEFINITION_KEY, definitionId);
        root.m_128362_(INSTANCE_KEY, instanceId);
        root.m_128405_(UNLOCKED_KEY, unlockedCount);
        root.m_128405_(PROGRESS_KEY, progress);
        // Same mask as in read, so locks on slots that are not yet open are never saved.
        root.m_128405_(LOCKS_KEY, lockMask & ((1 << unlockedCount) - 1));
        root.m_128385_(JI_MISSES_KEY, jiMisses);
        ListTag results = new ListTag();
        for (int i = 0; i < WeaponAppearanceDefinition.SLOT_COUNT; ++i) {
            CompoundTag result = new CompoundTag();
            result.m_128359_(OPTION_KEY, optionIds[i] == null ? "" : optionIds[i]);
            result.m_128359_(RARITY_KEY, (rarities[i] == null ? AppearanceRarity.MING : rarities[i]).serializedName());
            results.add(result);
        }
        root.m_128365_(RESULTS_KEY, results);
        stack.m_41784_().m_128365_(ROOT_KEY, root);
    }

    /**
     * Returns true when it altered any option, rarity, lock, miss count, progress or the unlocked
     * count, and false when the state already matched the definition.
     */
    public boolean repair(WeaponAppearanceDefinition definition, RandomSource random) {
        boolean changed = false;
        // If only the first slot exists and it is not reforgeable, grant the next slot directly.
        if (unlockedCount == 1 && !definition.slot(0).reforgeable()) {
            int slot = unlockedCount++;
            setOption(slot, definition.initialOption(slot, random));
            resetJiMisses(slot);
            progress = 0;
            changed = true;
        }
        // Non-reforgeable slots always hold their first option, unlocked and with no misses.
        for (int i = 0; i < unlockedCount; ++i) {
            if (!definition.slot(i).reforgeable()) {
                AppearanceOption fixed = definition.slot(i).options().get(0);
                if (!fixed.id().equals(optionIds[i]) || rarities[i] != fixed.rarity()) {
                    setOption(i, fixed); changed = true;
                }
                if (isLocked(i)) { lockMask &= ~(1 << i); changed = true; }
                if (jiMisses[i] != 0) { jiMisses[i] = 0; changed = true; }
                continue;
            }
            // A reforgeable slot with no id, or with an id its slot no longer defines, gets a
            // fresh draw.
            String id = optionIds[i];
            Optional<AppearanceOption> option = id == null ? Optional.empty() : definition.slot(i).option(id);
            if (option.isEmpty()) {
                setOption(i, definition.slot(i).draw(random, "")); changed = true;
                continue;
            }
            // Replace a legacy option with a current one sharing its appearance key.
            if ("true".equals(option.get().property("legacy"))) {
                // When no non-legacy option shares the appearance key, the legacy option stays in
                // place.
                Optional<AppearanceOption> replacement = definition.slot(i).options().stream()
                        .filter(candidate -> !"true".equals(candidate.property("legacy")))
                        .filter(candidate -> candidate.property("appearance_key")
                                .equals(option.get().property("appearance_key")))
                        .findFirst();
                if (replacement.isPresent()) { setOption(i, replacement.get()); changed = true; }
            } else if (rarities[i] != option.get().rarity()) {
                // Keep the stored rarity in sync with the option's current rarity.
                rarities[i] = option.get().rarity(); changed = true;
            }
        }
        return changed;
    }

    public UUID instanceId() { return instanceId; }

    /** Assigns a fresh random instance id; the appearance is left unchanged. */
    public void regenerateInstanceId() { instanceId = UUID.randomUUID(); }

    public int unlockedCount() { return unlockedCount; }

    public int progress() { return progress; }
    /**
     * Clamps to 0..100, so 150 stores 100 and -5 stores 0.
     */
    public void setProgress(int progress) { this.progress = Math.max(0, Math.min(100, progress)); }

    public int jiMisses(int slot) {
        return slot >= 0 && slot < jiMisses.length ? jiMisses[slot] : 0;
    }

    public void incrementJiMisses(int slot) {
        // The counter saturates at 100,000 instead of growing without bound.
        if (slot >= 0 && slot < jiMisses.length) jiMisses[slot] = Math.min(100_000, jiMisses[slot] + 1);
    }

    public void resetJiMisses(int slot) {
        if (slot >= 0 && slot < jiMisses.length) jiMisses[slot] = 0;
    }

    /**
     * Returns -1 once every slot is open. Otherwise it opens the next slot with a fresh draw,
     * clears that slot's misses, resets progress to 0 and returns the slot's index. Example: with
     * 3 of 5 slots unlocked it returns 3 and unlockedCount becomes 4.
     */
    public int unlockNext(WeaponAppearanceDefinition definition, RandomSource random) {
        if (unlockedCount >= slotCount) return -1;
        int slot = unlockedCount++;
        setOption(slot, definition.slot(slot).draw(random, ""));
        resetJiMisses(slot);
        progress = 0;
        return slot;
    }

    /**
     * Out-of-range or empty slots read as an empty string, matching how save writes null ids.
     */
    public String optionId(int slot) {
        return slot < 0 || slot >= optionIds.length || optionIds[slot] == null ? "" : optionIds[slot];
    }

    public AppearanceRarity rarity(int slot) {
        return slot < 0 || slot >= rarities.length || rarities[slot] == null ? AppearanceRarity.MING : rarities[slot];
    }

    /**
     * The slot is not range-checked, so it must be in 0..SLOT_COUNT-1.
     */
    public void setOption(int slot, AppearanceOption option) {
        optionIds[slot] = option.id();
        rarities[slot] = option.rarity();
    }

    public boolean isLocked(int slot) {
        // A slot that is not yet unlocked always reports as not locked, even when its bit is set.
        return slot >= 0 && slot < unlockedCount && (lockMask & (1 << slot)) != 0;
    }

    public void setLocked(int slot, boolean locked) {
        // Calls for slots that are not yet unlocked are ignored, so their bits stay as they were.
        if (slot < 0 || slot >= unlockedCount) return;
        if (locked) lockMask |= 1 << slot; else lockMask &= ~(1 << slot);
    }

    /**
     * Counts only the bits below unlockedCount: mask 0b10110 with 3 unlocked slots gives 0b110, so
     * the result is 2.
     */
    public int lockedCount() { return Integer.bitCount(lockMask & ((1 << unlockedCount) - 1)); }
    public boolean allSlotsUnlocked() { return unlockedCount >= slotCount; }
    public int slotCount() { return slotCount; }
}

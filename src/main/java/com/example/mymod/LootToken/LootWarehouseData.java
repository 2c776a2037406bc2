/*
 * Stores rolled loot as entries, each holding a unique id, a batch id, a single-item template
 * stack and a separate count. Batch id 0 marks archived entries; the current roll forms the active
 * batch under a nonzero id. beginBatch archives the previous batch before recording a new one, and
 * archived entries with the same item and tags are merged into one. Refined rewards can be
 * dissolved from the active batch, and entries can be withdrawn by id. The whole state round-trips
 * through NBT, with counts and ids clamped on load.
 */
package com.example.mymod.LootToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class LootWarehouseData {
    private static final String ENTRIES_KEY = "entries";
    private static final String NEXT_ENTRY_ID_KEY = "next_entry_id";
    private static final String NEXT_BATCH_ID_KEY = "next_batch_id";
    private static final String ACTIVE_BATCH_ID_KEY = "active_batch_id";
    private static final String ACTIVE_POOL_ID_KEY = "active_pool_id";
    private static final String ENTRY_ID_KEY = "id";
    private static final String ENTRY_BATCH_KEY = "batch";
    private static final String ENTRY_STACK_KEY = "stack";
    private static final String ENTRY_COUNT_KEY = "count";
    /**
     * Caps merged and loaded counts; merging adds in long and clamps, so 999,999,999 + 5 stores
     * 1,000,000,000.
     */
    private static final int MAX_STORED_COUNT = 1_000_000_000;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Ids start at 1, so 0 never names an entry, and batch id 0 stays reserved for the archive.
     */
    private long nextEntryId = 1L;
    private long nextBatchId = 1L;
    private long activeBatchId;
    private ResourceLocation activePoolId = LootTokenPools.NORMAL_POOL_ID;

    public void beginBatch(ResourceLocation poolId, List<ItemStack> stacks) {
        // The previous active batch is archived first, so at most one batch is active and earlier
        // rolls move to the archive.
        archiveActiveBatch();
        activeBatchId = nextBatchId++;
        activePoolId = poolId == null ? LootTokenPools.NORMAL_POOL_ID : poolId;
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemStack template = stack.m_41777_();
            // Each stack is copied so the caller's stacks are untouched; a stack of 5 becomes a
            // one-item template with count 5. If every stack is empty, the batch id is still
            // assigned but hasActiveBatch reports false.
            int rolledCount = Math.max(1, template.m_41613_());
            template.m_41764_(1);
            entries.add(new Entry(nextEntryId++, activeBatchId, template, rolledCount));
        }
    }

    public boolean hasActiveBatch() {
        // Requires both a nonzero batch id and at least one entry still in that batch.
        return activeBatchId != 0L
                && entries.stream().anyMatch(entry -> entry.batchId == activeBatchId);
    }

    public ResourceLocation activePoolId() {
        return activePoolId;
    }

    /**
     * Returns views, so callers get copies and cannot change stored templates or counts.
     */
    public List<EntryView> activeEntries() {
        if (activeBatchId == 0L) {
            return List.of();
        }
        return entries.stream()
                .filter(entry -> entry.batchId == activeBatchId)
                .map(Entry::view)
                .toList();
    }

    public List<EntryView> archivedEntries() {
        return entries.stream()
                .filter(entry -> entry.batchId == 0L)
                .map(Entry::view)
                .toList();
    }

    public void archiveActiveBatch() {
        if (activeBatchId == 0L) {
            return;
        }
        for (Entry entry : entries) {
            if (entry.batchId == activeBatchId) {
                entry.batchId = 0L;
            }
        }
        activeBatchId = 0L;
        // Newly archived entries can now match older archived ones, so they are merged right away.
        mergeArchivedEntries();
    }

    public void addArchived(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack template = stack.m_41777_();
        int amount = Math.max(1, template.m_41613_());
        template.m_41764_(1);
        entries.add(new Entry(nextEntryId++, 0L, template, amount));
        mergeArchivedEntries();
    }

    /**
     * Removes whole matching entries whatever their count and returns the number of entries
     * removed, not items. For example, an active batch holding a refined entry with count 3 and a
     * legendary entry returns 1 and keeps the legendary entry.
     */
    public int dissolveActiveRefinedRewards() {
        if (activeBatchId == 0L) {
            return 0;
        }
        int destroyed = 0;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.batchId == activeBatchId && isDissolvable(entry.template)) {
                destroyed++;
                iterator.remove();
            }
        }
        clearEmptyActiveBatch();
        return destroyed;
    }

    /**
     * Takes at most the entry's count and drops the entry once it reaches zero. For example,
     * asking for 7 from a count of 5 removes the entry and returns 5. A non-positive amount or an
     * unknown id returns 0.
     */
    public int removeAmount(long entryId, int amount) {
        if (amount <= 0) {
            return 0;
        }
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.id != entryId) {
                continue;
            }
            int removed = Math.min(entry.count, amount);
            entry.count -= removed;
            if (entry.count <= 0) {
                iterator.remove();
            }
            clearEmptyActiveBatch();
            return removed;
        }
        return 0;
    }

    /**
     * Returns null when no entry has this id.
     */
    public EntryView find(long entryId) {
        return entries.stream()
                .filter(entry -> entry.id == entryId)
                .findFirst()
                .map(Entry::view)
                .orElse(null);
    }

    /**
     * Resets the active batch id once its last entry is gone, so later calls treat the batch as
     * ended.
     */
    public void clearEmptyActiveBatch() {
        if (activeBatchId != 0L && entries.stream().noneMatch(entry -> entry.batchId == activeBatchId)) {
            activeBatchId = 0L;
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_(NEXT_ENTRY_ID_KEY, nextEntryId);
        tag.m_128356_(NEXT_BATCH_ID_KEY, nextBatchId);
        tag.m_128356_(ACTIVE_BATCH_ID_KEY, activeBatchId);
        tag.m_128359_(ACTIVE_POOL_ID_KEY, activePoolId.toString());
        ListTag entryTags = new ListTag();
        for (Entry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128356_(ENTRY_ID_KEY, entry.id);
            entryTag.m_128356_(ENTRY_BATCH_KEY, entry.batchId);
            entryTag.m_128405_(ENTRY_COUNT_KEY, entry.count);
            // Templates are saved with count 1; the real amount is stored separately under the
            // count key.
            entryTag.m_128365_(ENTRY_STACK_KEY, entry.template.m_41739_(new CompoundTag()));
            entryTags.add(entryTag);
        }
        tag.m_128365_(ENTRIES_KEY, entryTags);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        entries.clear();
        nextEntryId = Math.max(1L, tag.m_128454_(NEXT_ENTRY_ID_KEY));
        nextBatchId = Math.max(1L, tag.m_128454_(NEXT_BATCH_ID_KEY));
        activeBatchId = Math.max(0L, tag.m_128454_(ACTIVE_BATCH_ID_KEY));
        // A missing or malformed pool id fails to parse and falls back to the normal pool.
        ResourceLocation restoredPool = ResourceLocation.m_135820_(tag.m_128461_(ACTIVE_POOL_ID_KEY));
        activePoolId = restoredPool == null ? LootTokenPools.NORMAL_POOL_ID : restoredPool;
        long maxId = 0L;
        // 10 is the compound tag type.
        ListTag entryTags = tag.m_128437_(ENTRIES_KEY, 10);
        for (int i = 0; i < entryTags.size(); i++) {
            CompoundTag entryTag = entryTags.m_128728_(i);
            ItemStack template = ItemStack.m_41712_(entryTag.m_128469_(ENTRY_STACK_KEY));
            // Negative counts become 0 and are skipped along with empty stacks; large counts are
            // capped at MAX_STORED_COUNT.
            int count = Math.min(MAX_STORED_COUNT, Math.max(0, entryTag.m_128451_(ENTRY_COUNT_KEY)));
            if (template.m_41619_() || count == 0) {
                continue;
            }
            template.m_41764_(1);
            long id = Math.max(1L, entryTag.m_128454_(ENTRY_ID_KEY));
            long batchId = Math.max(0L, entryTag.m_128454_(ENTRY_BATCH_KEY));
            entries.add(new Entry(id, batchId, template, count));
            maxId = Math.max(maxId, id);
        }
        // Raises the id counter above every loaded id so new entries cannot reuse one, even if the
        // saved counter is stale.
        nextEntryId = Math.max(nextEntryId, maxId + 1L);
        // Drops a stored active batch id whose entries were all skipped or missing.
        clearEmptyActiveBatch();
        mergeArchivedEntries();
    }

    /**
     * For each archived entry, scans later entries from the end and folds in those with the same
     * item and tags, then removes them. Scanning backwards keeps the remaining indices valid after
     * each removal. For example, [A×3, B×1, A×2] becomes [A×5, B×1], and the earliest entry keeps
     * its id.
     */
    private void mergeArchivedEntries() {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.batchId != 0L) {
                continue;
            }
            for (int j = entries.size() - 1; j > i; j--) {
                Entry other = entries.get(j);
                if (other.batchId == 0L
                        && ItemStack.m_150942_(entry.template, other.template)) {
                    entry.count = (int) Math.min(MAX_STORED_COUNT, (long) entry.count + other.count);
                    entries.remove(j);
                }
            }
        }
    }

    private static boolean isDissolvable(ItemStack stack) {
        // Only refined rewards are dissolved from the active batch.
        return LootTokenPools.isRefinedReward(stack);
    }

    /**
     * A read-only snapshot whose template is copied again and forced to count 1, so changes to it
     * never reach the stored entry.
     */
    public record EntryView(long id, long batchId, ItemStack template, int count) {
        public EntryView(long id, long batchId, ItemStack template, int count) {
            ItemStack immutableTemplate = template.m_41777_();
            immutableTemplate.m_41764_(1);
            this.id = id;
            this.batchId = batchId;
            this.template = immutableTemplate;
            this.count = count;
        }
        /**
         * Clamps the request between 1 and the stored count: with count 5, a request of 0 gives 1
         * and a request of 9 gives 5.
         */
        public ItemStack createStack(int requestedCount) {
            ItemStack stack = template.m_41777_();
            stack.m_41764_(Math.min(count, Math.max(1, requestedCount)));
            return stack;
        }
    }

    /**
     * Mutable storage row: batchId changes when the entry is archived, and count changes on
     * withdrawals and merges.
     */
    private static final class Entry {
        private final long id;
        private long batchId;
        private final ItemStack template;
        private int count;

        private Entry(long id, long batchId, ItemStack template, int count) {
            this.id = id;
            this.batchId = batchId;
            this.template = template;
            this.count = count;
        }

        private EntryView view() {
            return new EntryView(id, batchId, template.m_41777_(), count);
        }
    }
}

/*
 * Keeps all consecration records in one SavedData reached through the overworld, with owner and
 * source-relic indexes that allow at most one record per owner and per source relic. load sorts
 * raw entries by descending revision and passes them through addLoaded, so on duplicates the
 * highest revision wins. Each losing entry is counted as repaired and, if it held a sanctuary
 * stack, that stack is queued for return to its owner. Pending returns and collapse cooldowns are
 * per-owner queues that callers drain. Each mutator marks the data dirty, and save output is
 * sorted by key.
 */
package com.example.mymod.doria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld persistent storage for Doria consecration records. */
public final class DoriaConsecrationSavedData extends SavedData {
    /**
     * Written on every save; load marks the data dirty when the stored version differs, so older
     * files get rewritten in this format.
     */
    public static final int DATA_VERSION = 1;

    private static final String DATA_NAME = "fantasyweapons_doria_consecration";
    private static final String VERSION_KEY = "data_version";
    private static final String RECORDS_KEY = "records";
    private static final String PENDING_RETURNS_KEY = "pending_returns";
    private static final String PENDING_OWNER_KEY = "owner_id";
    private static final String PENDING_STACK_KEY = "stack";
    private static final String PENDING_COOLDOWNS_KEY = "pending_collapse_cooldowns";
    private static final String COOLDOWN_OWNER_KEY = "owner_id";
    private static final String COOLDOWN_UNTIL_KEY = "until";

    /**
     * Primary store keyed by record id; ownerIndex and sourceIndex point at those ids and must
     * change together with it, as addLoaded and remove do.
     */
    private final Map<UUID, DoriaConsecrationRecord> records = new HashMap<>();
    private final Map<UUID, UUID> ownerIndex = new HashMap<>();
    private final Map<UUID, UUID> sourceIndex = new HashMap<>();
    /**
     * Stacks awaiting return per owner, in the order they were queued.
     */
    private final Map<UUID, List<ItemStack>> pendingReturns = new HashMap<>();
    /**
     * Collapse cooldown end time per owner; merging keeps the larger value.
     */
    private final Map<UUID, Long> pendingCollapseCooldowns = new HashMap<>();
    /**
     * Starts at the current version so a fresh instance is not treated as migrated; load
     * overwrites it, with 0 when the key is absent.
     */
    private int loadedVersion = DATA_VERSION;
    /**
     * Count of record entries rejected by the most recent load.
     */
    private int repairedEntries;

    /**
     * Returns the stored instance, building it with load or the no-argument constructor when it is
     * not yet present.
     */
    public static DoriaConsecrationSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DoriaConsecrationSavedData::load, DoriaConsecrationSavedData::new, DATA_NAME);
    }

    public static DoriaConsecrationSavedData load(CompoundTag tag) {
        DoriaConsecrationSavedData data = new DoriaConsecrationSavedData();
        // 3 = int tag type
        data.loadedVersion = tag.m_128425_(VERSION_KEY, 3) ? tag.m_128451_(VERSION_KEY) : 0;

        // 10 = compound tag type
        ListTag list = tag.m_128437_(RECORDS_KEY, 10);
        List<CompoundTag> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) entries.add(list.m_128728_(i));
        // Highest revision first: two entries for the same owner at revisions 3 and 5 keep 5, and
        // addLoaded rejects 3. Entries without a revision read as 0 and sort last.
        entries.sort(Comparator.comparingLong((CompoundTag entry) -> -entry.m_128454_("revision")));
        for (CompoundTag entry : entries) {
            // Not accepted covers both unreadable entries and duplicates.
            boolean accepted = DoriaConsecrationRecord.load(entry).map(data::addLoaded).orElse(false);
            if (!accepted) {
                data.repairedEntries++;
                // A rejected entry's sanctuary stack goes back to its owner instead of being lost.
                DoriaConsecrationRecord.recoverMalformedSanctuary(entry)
                        .ifPresent(recovery -> data.queuePendingReturn(recovery.ownerId(), recovery.stack()));
            }
        }

        // Entries with no owner or an empty stack are skipped.
        ListTag returns = tag.m_128437_(PENDING_RETURNS_KEY, 10);
        for (int i = 0; i < returns.size(); i++) {
            CompoundTag entry = returns.m_128728_(i);
            if (!entry.m_128403_(PENDING_OWNER_KEY)) continue;
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_(PENDING_STACK_KEY));
            if (!stack.m_41619_()) data.queuePendingReturn(entry.m_128342_(PENDING_OWNER_KEY), stack);
        }
        ListTag cooldowns = tag.m_128437_(PENDING_COOLDOWNS_KEY, 10);
        for (int i = 0; i < cooldowns.size(); i++) {
            CompoundTag entry = cooldowns.m_128728_(i);
            if (!entry.m_128403_(COOLDOWN_OWNER_KEY)) continue;
            // Zero and negative times are dropped; a repeated owner keeps the latest time, e.g.
            // 300 and 500 give 500.
            long until = Math.max(0L, entry.m_128454_(COOLDOWN_UNTIL_KEY));
            if (until > 0L) data.pendingCollapseCooldowns.merge(entry.m_128342_(COOLDOWN_OWNER_KEY), until, Math::max);
        }

        // Forces a save after a version change or any repair so the cleaned data replaces what is
        // on disk.
        if (data.loadedVersion != DATA_VERSION || data.repairedEntries > 0) data.m_77762_();
        return data;
    }

    /**
     * Sorting records by id string and queues by owner id gives the same output for the same
     * contents; empty stacks in the return queue are skipped.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(VERSION_KEY, DATA_VERSION);
        ListTag recordList = new ListTag();
        records.values().stream()
                .sorted(Comparator.comparing(record -> record.recordId().toString()))
                .forEach(record -> recordList.add(record.save()));
        tag.m_128365_(RECORDS_KEY, recordList);
        ListTag returns = new ListTag();
        pendingReturns.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> entry.getValue().forEach(stack -> {
                    if (stack.m_41619_()) return;
                    CompoundTag outer = new CompoundTag();
                    outer.m_128362_(PENDING_OWNER_KEY, entry.getKey());
                    outer.m_128365_(PENDING_STACK_KEY, stack.m_41739_(new CompoundTag()));
                    returns.add(outer);
                }));
        tag.m_128365_(PENDING_RETURNS_KEY, returns);
        ListTag cooldowns = new ListTag();
        pendingCollapseCooldowns.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag outer = new CompoundTag();
                    outer.m_128362_(COOLDOWN_OWNER_KEY, entry.getKey());
                    outer.m_128356_(COOLDOWN_UNTIL_KEY, entry.getValue());
                    cooldowns.add(outer);
                });
        tag.m_128365_(PENDING_COOLDOWNS_KEY, cooldowns);
        return tag;
    }

    /**
     * Refuses a record whose id, owner or source relic is already present. It does not mark the
     * data dirty; activate adds that for additions at runtime.
     */
    private boolean addLoaded(DoriaConsecrationRecord record) {
        if (records.containsKey(record.recordId()) || ownerIndex.containsKey(record.ownerId())
                || sourceIndex.containsKey(record.sourceRelicId())) return false;
        records.put(record.recordId(), record);
        ownerIndex.put(record.ownerId(), record.recordId());
        sourceIndex.put(record.sourceRelicId(), record.recordId());
        return true;
    }

    /**
     * Returns false and changes nothing if addLoaded refuses the record.
     */
    public boolean activate(DoriaConsecrationRecord record) {
        if (!addLoaded(record)) return false;
        m_77762_();
        return true;
    }

    public Optional<DoriaConsecrationRecord> find(UUID recordId) {
        return Optional.ofNullable(records.get(recordId));
    }

    public Optional<DoriaConsecrationRecord> findByOwner(UUID ownerId) {
        return Optional.ofNullable(ownerIndex.get(ownerId)).map(records::get);
    }

    public Optional<DoriaConsecrationRecord> findBySource(UUID sourceRelicId) {
        return Optional.ofNullable(sourceIndex.get(sourceRelicId)).map(records::get);
    }

    /**
     * True only when the record for the source relic is a relic whose blessing identity accepts
     * the given one; sanctuary records and unknown sources give false.
     */
    public boolean isCanonical(DoriaBlessingIdentity identity) {
        DoriaConsecrationRecord record = findBySource(identity.sourceRelicId()).orElse(null);
        return record != null && record.mode() == DoriaConsecrationMode.RELIC &&
                record.blessingIdentity().accepts(identity);
    }

    /**
     * Scans every sanctuary in the same dimension, so cost grows with the number of records.
     */
    public boolean overlapsSanctuary(ResourceLocation dimension, DoriaBounds bounds) {
        return records.values().stream().filter(r -> r.mode() == DoriaConsecrationMode.SANCTUARY)
                .anyMatch(r -> r.dimension().equals(dimension) && r.bounds().overlaps(bounds));
    }

    /**
     * Index entries are removed only if they still point to this record id.
     */
    public Optional<DoriaConsecrationRecord> remove(UUID recordId) {
        DoriaConsecrationRecord removed = records.remove(recordId);
        if (removed == null) return Optional.empty();
        ownerIndex.remove(removed.ownerId(), recordId);
        sourceIndex.remove(removed.sourceRelicId(), recordId);
        m_77762_();
        return Optional.of(removed);
    }

    /**
     * For callers that change a record in place, since the record's own setters cannot mark this
     * data dirty.
     */
    public void markRecordChanged() { m_77762_(); }

    /**
     * Stores a copy; a null owner or a null or empty stack is ignored.
     */
    public void queuePendingReturn(UUID ownerId, ItemStack stack) {
        if (ownerId == null || stack == null || stack.m_41619_()) return;
        pendingReturns.computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(stack.m_41777_());
        m_77762_();
    }

    /**
     * Removes the owner's whole queue and returns copies; with nothing queued it returns an empty
     * list and does not mark the data dirty.
     */
    public List<ItemStack> drainPendingReturns(UUID ownerId) {
        List<ItemStack> removed = pendingReturns.remove(ownerId);
        if (removed == null || removed.isEmpty()) return List.of();
        m_77762_();
        return removed.stream().map(ItemStack::m_41777_).toList();
    }

    /**
     * A copy taken now; later additions do not appear in it.
     */
    public Collection<DoriaConsecrationRecord> records() { return List.copyOf(records.values()); }
    public int pendingReturnCount() { return pendingReturns.values().stream().mapToInt(List::size).sum(); }
    public int pendingReturnCount(UUID ownerId) { return pendingReturns.getOrDefault(ownerId, List.of()).size(); }

    /**
     * Keeps the later of the existing and new end times; times of zero or less are ignored.
     */
    public void queueCollapseCooldown(UUID ownerId, long until) {
        if (ownerId == null || until <= 0L) return;
        pendingCollapseCooldowns.merge(ownerId, until, Math::max);
        m_77762_();
    }

    /**
     * Removes and returns the owner's cooldown end, or 0 when none is queued; stored values are
     * always positive, so 0 means none.
     */
    public long drainCollapseCooldown(UUID ownerId) {
        Long until = pendingCollapseCooldowns.remove(ownerId);
        if (until == null) return 0L;
        m_77762_();
        return until;
    }

    public int loadedVersion() { return loadedVersion; }
    public int repairedEntries() { return repairedEntries; }
}

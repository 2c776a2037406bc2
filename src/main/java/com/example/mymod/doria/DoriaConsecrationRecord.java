/*
 * Holds one consecration in one of two exclusive shapes. A sanctuary is tied to a dimension, core
 * block, size, square bounds and a stored source item stack; a relic carries only a blessed item
 * id. The sanctuary and relic factories feed the private constructor, which clamps times and
 * integrity and then runs validateShape, so a record of the wrong shape cannot be built. save
 * writes only the fields of its mode, and load reverses it, returning empty instead of throwing on
 * a bad tag. The mutators act only on sanctuaries, raise updatedAt and mirror name, inscription,
 * size and preview flag onto the stored stack through savePresetToSource.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Canonical data for one Doria sanctuary or relic consecration. */
public final class DoriaConsecrationRecord {
    /**
     * Keys shared by save and load; renaming one leaves the value under the old key unread in
     * existing saves.
     */
    private static final String RECORD_ID = "record_id";
    private static final String OWNER_ID = "owner_id";
    private static final String OWNER_NAME = "owner_name";
    private static final String SOURCE_ID = "source_id";
    private static final String MODE = "mode";
    private static final String REVISION = "revision";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String SOURCE_STACK = "source_stack";
    private static final String DIMENSION = "dimension";
    private static final String CORE_POS = "core_pos";
    private static final String SIZE = "size";
    private static final String MIN_X = "min_x";
    private static final String MAX_X = "max_x";
    private static final String MIN_Z = "min_z";
    private static final String MAX_Z = "max_z";
    private static final String INTEGRITY = "integrity";
    private static final String LAST_INTEGRITY_DAMAGE_AT = "last_integrity_damage_at";
    private static final String SANCTUARY_NAME = "sanctuary_name";
    private static final String INSCRIPTION = "inscription";
    private static final String BOUNDARY_PREVIEW = "boundary_preview";
    private static final String BLESSED_ITEM_ID = "blessed_item_id";

    private final UUID recordId;
    private final UUID ownerId;
    private final String ownerName;
    private final UUID sourceRelicId;
    private final DoriaConsecrationMode mode;
    private final long revision;
    private final long createdAt;
    /**
     * updatedAt and the non-final fields below it change after construction; every write to
     * updatedAt keeps it at or above createdAt.
     */
    private long updatedAt;
    /**
     * The constructor and storedSourceStack() both work on copies, so no caller shares this stack,
     * but savePresetToSource writes into it directly.
     */
    private final ItemStack storedSourceStack;
    private final ResourceLocation dimension;
    private final BlockPos corePos;
    private DoriaSanctuarySize size;
    private DoriaBounds bounds;
    /**
     * Kept within 0 to 20 by the constructor and setIntegrity; relic records hold 0.
     */
    private int integrity;
    /**
     * damageIntegrity only ever raises it; load restores it with negatives lifted to 0.
     */
    private long lastIntegrityDamageAt;
    private String sanctuaryName;
    private String inscription;
    private boolean boundaryPreview;
    private final UUID blessedItemId;

    /**
     * Shared by both factories. A null ownerName becomes an empty string, a negative createdAt
     * becomes 0, and updatedAt is lifted to createdAt, e.g. createdAt 100 with updatedAt 40 stores
     * 100. Revision must be at least 1. validateShape runs last so it checks the normalised
     * values.
     */
    private DoriaConsecrationRecord(UUID recordId, UUID ownerId, String ownerName, UUID sourceRelicId,
            DoriaConsecrationMode mode, long revision, long createdAt, long updatedAt, ItemStack sourceStack,
            ResourceLocation dimension, BlockPos corePos, DoriaSanctuarySize size, DoriaBounds bounds,
            int integrity, UUID blessedItemId) {
        this.recordId = Objects.requireNonNull(recordId, "recordId");
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.ownerName = ownerName == null ? "" : ownerName;
        this.sourceRelicId = Objects.requireNonNull(sourceRelicId, "sourceRelicId");
        this.mode = Objects.requireNonNull(mode, "mode");
        if (revision < 1L) throw new IllegalArgumentException("revision must be positive");
        this.revision = revision;
        this.createdAt = Math.max(0L, createdAt);
        this.updatedAt = Math.max(this.createdAt, updatedAt);
        this.storedSourceStack = sourceStack == null ? ItemStack.f_41583_ : sourceStack.m_41777_();
        this.dimension = dimension;
        this.corePos = corePos == null ? null : corePos.m_7949_();
        this.size = size;
        this.bounds = bounds;
        // Clamps to 0..20: 25 becomes 20 and -3 becomes 0.
        this.integrity = Math.max(0, Math.min(20, integrity));
        this.sanctuaryName = "";
        this.inscription = "";
        this.blessedItemId = blessedItemId;
        validateShape();
    }

    /**
     * Bounds are derived from the core's X and Z and the size instead of being passed in, so
     * validateShape's recomputation matches; a null corePos throws NullPointerException before the
     * constructor runs.
     */
    public static DoriaConsecrationRecord sanctuary(UUID recordId, UUID ownerId, String ownerName, UUID sourceRelicId,
            long revision, long createdAt, ItemStack sourceStack, ResourceLocation dimension, BlockPos corePos,
            DoriaSanctuarySize size, int integrity) {
        DoriaBounds bounds = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), size);
        return new DoriaConsecrationRecord(recordId, ownerId, ownerName, sourceRelicId, DoriaConsecrationMode.SANCTUARY,
                revision, createdAt, createdAt, sourceStack, dimension, corePos, size, bounds, integrity, null);
    }

    /**
     * Passes an empty stack and nulls for all sanctuary state, which is what validateShape
     * requires of a relic.
     */
    public static DoriaConsecrationRecord relic(UUID recordId, UUID ownerId, String ownerName, UUID sourceRelicId,
            long revision, long createdAt, UUID blessedItemId) {
        return new DoriaConsecrationRecord(recordId, ownerId, ownerName, sourceRelicId, DoriaConsecrationMode.RELIC,
                revision, createdAt, createdAt, ItemStack.f_41583_, null, null, null, null, 0, blessedItemId);
    }

    /**
     * A sanctuary needs a non-empty stack, dimension, core, size and bounds equal to those
     * recomputed from core and size, and no blessed item id. A relic needs a blessed id and none
     * of the sanctuary state. Any breach throws IllegalArgumentException, which load turns into an
     * empty result.
     */
    private void validateShape() {
        if (mode == DoriaConsecrationMode.SANCTUARY) {
            if (storedSourceStack.m_41619_() || dimension == null || corePos == null || size == null || bounds == null) {
                throw new IllegalArgumentException("sanctuary record is incomplete");
            }
            DoriaBounds expected = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), size);
            if (!expected.equals(bounds)) throw new IllegalArgumentException("sanctuary bounds do not match core and size");
            if (blessedItemId != null) throw new IllegalArgumentException("sanctuary record cannot contain blessed item id");
        } else {
            if (blessedItemId == null) throw new IllegalArgumentException("relic record requires blessed item id");
            if (!storedSourceStack.m_41619_() || dimension != null || corePos != null || size != null || bounds != null) {
                throw new IllegalArgumentException("relic record contains sanctuary state");
            }
        }
    }

    /**
     * Relic tags omit every sanctuary key, so load has to branch on the mode before reading them.
     * Bounds are written even though they follow from core and size, so load can check the two
     * against each other.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(RECORD_ID, recordId);
        tag.m_128362_(OWNER_ID, ownerId);
        tag.m_128359_(OWNER_NAME, ownerName);
        tag.m_128362_(SOURCE_ID, sourceRelicId);
        tag.m_128359_(MODE, mode.name());
        tag.m_128356_(REVISION, revision);
        tag.m_128356_(CREATED_AT, createdAt);
        tag.m_128356_(UPDATED_AT, updatedAt);
        if (mode == DoriaConsecrationMode.SANCTUARY) {
            tag.m_128365_(SOURCE_STACK, storedSourceStack.m_41739_(new CompoundTag()));
            tag.m_128359_(DIMENSION, dimension.toString());
            tag.m_128356_(CORE_POS, corePos.m_121878_());
            tag.m_128359_(SIZE, size.name());
            tag.m_128405_(MIN_X, bounds.minX());
            tag.m_128405_(MAX_X, bounds.maxX());
            tag.m_128405_(MIN_Z, bounds.minZ());
            tag.m_128405_(MAX_Z, bounds.maxZ());
            tag.m_128405_(INTEGRITY, integrity);
            tag.m_128356_(LAST_INTEGRITY_DAMAGE_AT, lastIntegrityDamageAt);
            tag.m_128359_(SANCTUARY_NAME, sanctuaryName);
            tag.m_128359_(INSCRIPTION, inscription);
            tag.m_128379_(BOUNDARY_PREVIEW, boundaryPreview);
        } else {
            tag.m_128362_(BLESSED_ITEM_ID, blessedItemId);
        }
        return tag;
    }

    /**
     * Missing id fields give empty. An unknown mode or size name, or a tag that fails
     * validateShape, throws IllegalArgumentException or NullPointerException, which is caught and
     * also gives empty.
     */
    public static Optional<DoriaConsecrationRecord> load(CompoundTag tag) {
        try {
            if (!tag.m_128403_(RECORD_ID) || !tag.m_128403_(OWNER_ID) || !tag.m_128403_(SOURCE_ID)) return Optional.empty();
            DoriaConsecrationMode mode = DoriaConsecrationMode.valueOf(tag.m_128461_(MODE));
            UUID recordId = tag.m_128342_(RECORD_ID);
            UUID ownerId = tag.m_128342_(OWNER_ID);
            String ownerName = tag.m_128461_(OWNER_NAME);
            UUID sourceId = tag.m_128342_(SOURCE_ID);
            long revision = tag.m_128454_(REVISION);
            long createdAt = tag.m_128454_(CREATED_AT);
            // 4 = long tag type
            long updatedAt = tag.m_128425_(UPDATED_AT, 4) ? tag.m_128454_(UPDATED_AT) : createdAt;
            if (mode == DoriaConsecrationMode.RELIC) {
                if (!tag.m_128403_(BLESSED_ITEM_ID)) return Optional.empty();
                DoriaConsecrationRecord relic = relic(recordId, ownerId, ownerName, sourceId, revision, createdAt,
                        tag.m_128342_(BLESSED_ITEM_ID));
                // The factories set updatedAt to createdAt, so the stored value is patched on
                // afterwards, again not below createdAt; tags without a long updated_at fall back
                // to createdAt.
                relic.updatedAt = Math.max(relic.createdAt, updatedAt);
                return Optional.of(relic);
            }
            // Sanctuary path: the saved bounds are read only for comparison, because the record
            // recomputes its own from core and size.
            ItemStack stack = ItemStack.m_41712_(tag.m_128469_(SOURCE_STACK));
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_(DIMENSION));
            DoriaSanctuarySize size = DoriaSanctuarySize.valueOf(tag.m_128461_(SIZE));
            BlockPos core = BlockPos.m_122022_(tag.m_128454_(CORE_POS));
            DoriaBounds stored = new DoriaBounds(tag.m_128451_(MIN_X), tag.m_128451_(MAX_X),
                    tag.m_128451_(MIN_Z), tag.m_128451_(MAX_Z));
            DoriaConsecrationRecord record = sanctuary(recordId, ownerId, ownerName, sourceId, revision, createdAt,
                    stack, dimension, core, size, tag.m_128451_(INTEGRITY));
            record.updatedAt = Math.max(record.createdAt, updatedAt);
            // These fields are set directly rather than through the mutators, so loading does not
            // move updatedAt. Text is re-cleaned with the same limits, 24 and 50, that
            // updateSanctuaryProfile uses.
            record.lastIntegrityDamageAt = Math.max(0L, tag.m_128454_(LAST_INTEGRITY_DAMAGE_AT));
            record.sanctuaryName = cleanText(tag.m_128461_(SANCTUARY_NAME), 24);
            record.inscription = cleanText(tag.m_128461_(INSCRIPTION), 50);
            record.boundaryPreview = tag.m_128471_(BOUNDARY_PREVIEW);
            // Rewrites the loaded settings onto the stored stack so the stack agrees with the
            // record even if the saved stack did not.
            record.savePresetToSource();
            // Rejects a tag whose saved bounds disagree with its core and size, for example an
            // altered min_x, instead of picking either one.
            if (!record.bounds.equals(stored)) return Optional.empty();
            return Optional.of(record);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Optional.empty();
        }
    }

    public UUID recordId() { return recordId; }
    public UUID ownerId() { return ownerId; }
    public String ownerName() { return ownerName; }
    public UUID sourceRelicId() { return sourceRelicId; }
    public DoriaConsecrationMode mode() { return mode; }
    public long revision() { return revision; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    /**
     * Returns a copy, so changes by the caller do not reach the stored stack.
     */
    public ItemStack storedSourceStack() { return storedSourceStack.m_41777_(); }
    public ResourceLocation dimension() { return dimension; }
    public BlockPos corePos() { return corePos; }
    public DoriaSanctuarySize size() { return size; }
    public DoriaBounds bounds() { return bounds; }
    public int integrity() { return integrity; }
    public long lastIntegrityDamageAt() { return lastIntegrityDamageAt; }
    /**
     * A blank custom name falls back to the owner name followed by a fixed suffix; the field
     * itself stays empty.
     */
    public String sanctuaryName() { return sanctuaryName.isBlank() ? ownerName + "\u7684\u8056\u5730" : sanctuaryName; }
    public String inscription() { return inscription; }
    public boolean boundaryPreview() { return boundaryPreview; }
    public UUID blessedItemId() { return blessedItemId; }

    public void setIntegrity(int integrity) { this.integrity = Math.max(0, Math.min(20, integrity)); }

    /**
     * A gameTime below createdAt leaves updatedAt at createdAt, e.g. createdAt 100 and gameTime 50
     * give 100.
     */
    public void setIntegrity(int integrity, long gameTime) {
        setIntegrity(integrity);
        updatedAt = Math.max(createdAt, gameTime);
    }

    /**
     * Ignored for relics and for zero or negative amounts. Integrity 5 hit by 8 clamps to 0.
     * lastIntegrityDamageAt only moves forward, so an older gameTime arriving later does not
     * rewind it.
     */
    public void damageIntegrity(int amount, long gameTime) {
        if (mode != DoriaConsecrationMode.SANCTUARY || amount <= 0) return;
        setIntegrity(integrity - amount, gameTime);
        lastIntegrityDamageAt = Math.max(lastIntegrityDamageAt, Math.max(0L, gameTime));
    }

    public void updateSanctuaryProfile(String name, String inscription, long gameTime) {
        if (mode != DoriaConsecrationMode.SANCTUARY) return;
        this.sanctuaryName = cleanText(name, 24);
        this.inscription = cleanText(inscription, 50);
        savePresetToSource();
        updatedAt = Math.max(createdAt, gameTime);
    }

    /**
     * Bounds are recomputed around the same core, so the core never moves; overlap with other
     * sanctuaries is not checked here.
     */
    public void resize(DoriaSanctuarySize newSize, long gameTime) {
        if (mode != DoriaConsecrationMode.SANCTUARY || newSize == null) return;
        this.size = newSize;
        this.bounds = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), newSize);
        savePresetToSource();
        updatedAt = Math.max(createdAt, gameTime);
    }

    public void setBoundaryPreview(boolean boundaryPreview, long gameTime) {
        if (mode != DoriaConsecrationMode.SANCTUARY) return;
        this.boundaryPreview = boundaryPreview;
        savePresetToSource();
        updatedAt = Math.max(createdAt, gameTime);
    }

    /**
     * Replaces line breaks with spaces, trims, cuts to maxLength, then trims again so the cut
     * leaves no trailing space, e.g. "  Hi\nthere " becomes "Hi there".
     */
    private static String cleanText(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength).trim();
    }

    /**
     * Writes the current name, inscription, size and preview flag onto the stored stack, so any
     * tag saved from it carries the same settings as the record.
     */
    private void savePresetToSource() {
        DoriaItemIdentity.writeSanctuaryPreset(storedSourceStack, sanctuaryName, inscription, size, boundaryPreview);
    }

    /**
     * Only relics have a blessing identity; calling this on a sanctuary throws
     * IllegalStateException.
     */
    public DoriaBlessingIdentity blessingIdentity() {
        if (mode != DoriaConsecrationMode.RELIC) throw new IllegalStateException("sanctuary record has no blessed item identity");
        return new DoriaBlessingIdentity(ownerId, sourceRelicId, blessedItemId, revision);
    }

    /**
     * Salvage for an entry that failed to load. It needs only an owner id and a non-empty compound
     * source stack, so relic entries, which have no stack, yield nothing.
     */
    static Optional<PendingRecovery> recoverMalformedSanctuary(CompoundTag tag) {
        // 10 = compound tag type
        if (!tag.m_128403_(OWNER_ID) || !tag.m_128425_(SOURCE_STACK, 10)) return Optional.empty();
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_(SOURCE_STACK));
        if (stack.m_41619_()) return Optional.empty();
        return Optional.of(new PendingRecovery(tag.m_128342_(OWNER_ID), stack));
    }

    /**
     * Owner and stack to queue for return after a failed load.
     */
    record PendingRecovery(UUID ownerId, ItemStack stack) {}
}

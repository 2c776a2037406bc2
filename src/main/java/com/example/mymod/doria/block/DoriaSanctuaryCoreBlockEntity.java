/*
 * Keeps a display copy of a sanctuary record on the core block: the record and owner UUIDs, the
 * owner's name, and an integrity value held within 0 to 20. mirror() replaces all four values and
 * marks the entity changed. The save and load overrides then write and read these values under
 * fixed NBT keys, so they survive a reload.
 */
package com.example.mymod.doria.block;

import com.example.mymod.doria.DoriaContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class DoriaSanctuaryCoreBlockEntity extends BlockEntity {
    private static final String RECORD_ID_KEY = "record_id";
    private static final String OWNER_ID_KEY = "owner_id";
    private static final String OWNER_NAME_KEY = "owner_name";
    private static final String INTEGRITY_KEY = "integrity";

    private UUID recordId;
    private UUID ownerId;
    private String ownerName = "";
    private int displayedIntegrity = 20;

    public DoriaSanctuaryCoreBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) DoriaContent.SANCTUARY_CORE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Integrity is clamped, so 25 becomes 20 and -3 becomes 0. A null name is stored as an empty
     * string, so the unconditional string write in the save method never receives null.
     */
    public void mirror(UUID recordId, UUID ownerId, String ownerName, int integrity) {
        this.recordId = recordId;
        this.ownerId = ownerId;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.displayedIntegrity = Math.max(0, Math.min(20, integrity));
        m_6596_();
    }

    public UUID recordId() { return recordId; }
    public UUID ownerId() { return ownerId; }
    public String ownerName() { return ownerName; }
    public int displayedIntegrity() { return displayedIntegrity; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Null IDs are left out of the tag, and load turns a missing key back into null.
        if (recordId != null) tag.m_128362_(RECORD_ID_KEY, recordId);
        if (ownerId != null) tag.m_128362_(OWNER_ID_KEY, ownerId);
        tag.m_128359_(OWNER_NAME_KEY, ownerName);
        tag.m_128405_(INTEGRITY_KEY, displayedIntegrity);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        recordId = tag.m_128403_(RECORD_ID_KEY) ? tag.m_128342_(RECORD_ID_KEY) : null;
        ownerId = tag.m_128403_(OWNER_ID_KEY) ? tag.m_128342_(OWNER_ID_KEY) : null;
        ownerName = tag.m_128461_(OWNER_NAME_KEY);
        // A missing integrity key loads as 20, the field's default. A stored value is clamped to 0
        // to 20, as in mirror.
        displayedIntegrity = Math.max(0, Math.min(20,
                tag.m_128441_(INTEGRITY_KEY) ? tag.m_128451_(INTEGRITY_KEY) : 20));
    }
}

/*
 * An immutable plate of insignias plus a VIP level held to 0..99, with lookups by position or
 * source. Its wire form, a varint count, that many insignias and the VIP varint, is capped at 16
 * entries on both write and read.
 */
package com.example.mymod.party;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Synchronized display bundle of insignias. The displayed insignia is the first element.
 */
public record PartyPlate(List<PartyInsignia> insignias, int vip) {

    public static final PartyPlate NONE = new PartyPlate(List.of(), 0);
    private static final int MAX_INSIGNIAS = 16;

    public PartyPlate {
        // The copy is unmodifiable, so later changes to the caller's list never reach the plate.
        insignias = List.copyOf(insignias);
        // 150 becomes 99, and -5 becomes 0.
        vip = Math.max(0, Math.min(99, vip));
    }

    public PartyPlate(List<PartyInsignia> insignias) {
        this(insignias, 0);
    }

    @Nullable
    public PartyInsignia displayed() {
        return insignias.isEmpty() ? null : insignias.get(0);
    }

    /**
     * The insignia from the given source, or null if there is none.
     */
    @Nullable
    public PartyInsignia find(String source) {
        for (PartyInsignia insignia : insignias) {
            // Returns the first match, so a later insignia with the same source is never found.
            if (insignia.source().equals(source)) return insignia;
        }
        return null;
    }

    public static PartyPlate read(FriendlyByteBuf buffer) {
        // The count from the stream is capped at 16 before the array is sized, so a large count
        // cannot allocate a large array.
        int count = Math.min(MAX_INSIGNIAS, buffer.m_130242_());
        PartyInsignia[] values = new PartyInsignia[count];
        for (int i = 0; i < values.length; i++) values[i] = PartyInsignia.read(buffer);
        return new PartyPlate(List.of(values), buffer.m_130242_());
    }

    public void write(FriendlyByteBuf buffer) {
        // Writes only the first 16 in list order, so the displayed insignia at index 0 is always
        // sent.
        int count = Math.min(MAX_INSIGNIAS, insignias.size());
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) insignias.get(i).write(buffer);
        buffer.m_130130_(vip);
    }
}

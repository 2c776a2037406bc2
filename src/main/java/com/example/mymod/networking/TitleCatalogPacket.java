/*
 * Sends the title catalog to ClientPacketHandler.openTitleCatalog: whether to open the screen,
 * auto mode, the selected and effective title ids, and a list of entries. The writer and the
 * reader both cap the entry count at MAX_ENTRIES, and every title id string is given
 * MAX_TITLE_ID_LENGTH on both sides. Each Entry writes and reads its own fields through private
 * methods, so the element format sits in one place.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record TitleCatalogPacket(
        boolean openScreen,
        boolean autoMode,
        String selectedTitleId,
        String effectiveTitleId,
        List<Entry> entries
) {
    private static final int MAX_TITLE_ID_LENGTH = 64;
    private static final int MAX_ENTRIES = 128;

    public TitleCatalogPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(MAX_TITLE_ID_LENGTH),
                buffer.m_130136_(MAX_TITLE_ID_LENGTH), readEntries(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.writeBoolean(autoMode);
        // The same length limit goes to the matching m_130136_ read, so the two constants must
        // stay shared for ids to round-trip.
        buffer.m_130072_(selectedTitleId, MAX_TITLE_ID_LENGTH);
        buffer.m_130072_(effectiveTitleId, MAX_TITLE_ID_LENGTH);
        // The count written always equals the number of entries actually written: 200 entries send
        // a count of 128 and only the first 128 entries.
        buffer.m_130130_(Math.min(entries.size(), MAX_ENTRIES));
        entries.stream()
                .limit(MAX_ENTRIES)
                .forEach(entry -> entry.write(buffer));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The catalog handling runs on the work queue with the whole record, including openScreen,
        // which is passed through as is.
        context.enqueueWork(() -> ClientPacketHandler.openTitleCatalog(this));
        context.setPacketHandled(true);
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        // The writer never sends more than MAX_ENTRIES, so this cap only limits counts coming from
        // elsewhere.
        int size = Math.min(buffer.m_130242_(), MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            entries.add(Entry.read(buffer));
        }
        return List.copyOf(entries);
    }

    /**
     * One title row: an id, three text components, a colour as a raw int, and flags for bold,
     * collection counting, unlocked and active.
     */
    public record Entry(
            String id,
            Component name,
            Component description,
            Component unlockHint,
            int color,
            boolean bold,
            boolean countsTowardCollection,
            boolean unlocked,
            boolean active
    ) {
        /**
         * Reads fields in exactly the order write emits them; the id uses the same length limit as
         * the packet's title ids.
         */
        private static Entry read(FriendlyByteBuf buffer) {
            return new Entry(
                    buffer.m_130136_(MAX_TITLE_ID_LENGTH),
                    buffer.m_130238_(),
                    buffer.m_130238_(),
                    buffer.m_130238_(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(id, MAX_TITLE_ID_LENGTH);
            buffer.m_130083_(name);
            buffer.m_130083_(description);
            buffer.m_130083_(unlockHint);
            buffer.writeInt(color);
            buffer.writeBoolean(bold);
            buffer.writeBoolean(countsTowardCollection);
            buffer.writeBoolean(unlocked);
            buffer.writeBoolean(active);
        }
    }
}

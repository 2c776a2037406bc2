/*
 * Carries the state of the weapon appearance screen to the client. Its fields are a view byte
 * (SELECTION or REFORGE), whether to open the screen, the selected entry and a list of Candidate
 * items, the selected instance and stack, two counters, two flags, a change mask, an unlocked slot
 * and a message key. toBytes and the buffer constructor walk these fields in one fixed order, and
 * handle queues ClientPacketHandler.updateWeaponAppearance. Every path ends in the explicit
 * canonical constructor, so decoded packets are normalised the same way as ones built in code.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record WeaponAppearanceSnapshotPacket(
        byte view,
        boolean openScreen,
        String entryId,
        List<Candidate> candidates,
        UUID instanceId,
        ItemStack selectedStack,
        int currencyCount,
        int lootTokenCount,
        boolean critical,
        boolean confirmationRequired,
        int changedMask,
        int unlockedSlot,
        String messageKey
) {
    public static final byte SELECTION = 0;
    public static final byte REFORGE = 1;
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    public WeaponAppearanceSnapshotPacket(
            byte view,
            boolean openScreen,
            String entryId,
            List<Candidate> candidates,
            UUID instanceId,
            ItemStack selectedStack,
            int currencyCount,
            int lootTokenCount,
            boolean critical,
            boolean confirmationRequired,
            int changedMask,
            int unlockedSlot,
            String messageKey
    ) {
        this.view = view;
        this.openScreen = openScreen;
        this.entryId = entryId;
        // candidates must be non-null and free of null elements because List.copyOf rejects both.
        // selectedStack must be non-null since m_41777_ is called on it.
        this.candidates = List.copyOf(candidates);
        this.instanceId = instanceId;
        this.selectedStack = selectedStack.m_41777_();
        this.currencyCount = currencyCount;
        this.lootTokenCount = lootTokenCount;
        this.critical = critical;
        this.confirmationRequired = confirmationRequired;
        this.changedMask = changedMask;
        this.unlockedSlot = unlockedSlot;
        // A null message key becomes empty so toBytes can always write it; entryId gets no such
        // default.
        this.messageKey = messageKey == null ? "" : messageKey;
    }

    public WeaponAppearanceSnapshotPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readByte(),
                buffer.readBoolean(),
                buffer.m_130136_(128),
                readCandidates(buffer),
                buffer.m_130259_(),
                buffer.m_130267_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130136_(256)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(this.view);
        buffer.writeBoolean(this.openScreen);
        buffer.m_130072_(this.entryId, 128);
        // At most 64 candidates are written, and entries past index 63 are left out;
        // readCandidates applies the same cap.
        int candidateCount = Math.min(64, this.candidates.size());
        buffer.m_130130_(candidateCount);
        for (int index = 0; index < candidateCount; index++) {
            Candidate candidate = this.candidates.get(index);
            buffer.m_130072_(candidate.entryId(), 128);
            buffer.m_130077_(candidate.instanceId());
            buffer.m_130130_(candidate.inventorySlot());
            buffer.m_130055_(candidate.stack());
        }
        // A null instance id is written as EMPTY_ID, so the receiver never decodes null here.
        buffer.m_130077_(this.instanceId == null ? EMPTY_ID : this.instanceId);
        buffer.m_130055_(this.selectedStack);
        buffer.m_130130_(this.currencyCount);
        buffer.m_130130_(this.lootTokenCount);
        buffer.writeBoolean(this.critical);
        buffer.writeBoolean(this.confirmationRequired);
        buffer.m_130130_(this.changedMask);
        buffer.m_130130_(this.unlockedSlot);
        buffer.m_130072_(this.messageKey, 256);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateWeaponAppearance(this));
        context.setPacketHandled(true);
    }

    private static List<Candidate> readCandidates(FriendlyByteBuf buffer) {
        // The count is clamped instead of rejected: -3 reads as 0 and 100 as 64. toBytes writes at
        // most 64, so a packet it produced never reaches the clamp.
        int size = Math.min(64, Math.max(0, buffer.m_130242_()));
        List<Candidate> candidates = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            candidates.add(new Candidate(
                    buffer.m_130136_(128),
                    buffer.m_130259_(),
                    buffer.m_130242_(),
                    buffer.m_130267_()
            ));
        }
        return List.copyOf(candidates);
    }

    public record Candidate(String entryId, UUID instanceId, int inventorySlot, ItemStack stack) {
        /**
         * Canonical constructor: a null entryId becomes empty, and stack must be non-null because
         * m_41777_ is called on it.
         */
        public Candidate(String entryId, UUID instanceId, int inventorySlot, ItemStack stack) {
            this.entryId = entryId == null ? "" : entryId;
            this.instanceId = instanceId;
            this.inventorySlot = inventorySlot;
            this.stack = stack.m_41777_();
        }
    }
}

/*
 * Sends one ritual menu action from client to server with a value, container id, container state
 * id, menu session id and optional text of up to 96 characters. The buffer constructor reads the
 * fields in toBytes order. handle passes the whole record to the ritual manager on the main
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaRitualManager;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DoriaMenuActionPacket(
    Action action,
    int value,
    int containerId,
    int containerStateId,
    UUID menuSessionId,
    String text
) {
    /**
     * Form for actions that carry no text; the text becomes empty.
     */
    public DoriaMenuActionPacket(Action action, int value, int containerId, int containerStateId, UUID menuSessionId) {
        this(action, value, containerId, containerStateId, menuSessionId, "");
    }

    /**
     * Runs for every construction, decoded packets included. A missing action or session id
     * throws, and null text is stored as an empty string, so text is never null afterward.
     */
    public DoriaMenuActionPacket {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(menuSessionId, "menuSessionId");
        text = text == null ? "" : text;
    }

    public DoriaMenuActionPacket(FriendlyByteBuf buffer) {
        this(
            buffer.m_130066_(Action.class),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130259_(),
            buffer.m_130136_(96)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130130_(value);
        buffer.m_130130_(containerId);
        buffer.m_130130_(containerStateId);
        buffer.m_130077_(menuSessionId);
        // The 96 here matches the read limit in the buffer constructor; changing one means
        // changing the other.
        buffer.m_130072_(text == null ? "" : text, 96);
    }

    public void handle(Supplier<NetworkEvent.Context> supplierContext) {
        NetworkEvent.Context context = supplierContext.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender there is no player to act for, so the action is skipped.
            if (player != null) DoriaRitualManager.handleMenuAction(player, this);
        });
        context.setPacketHandled(true);
    }

    /**
     * Each constant is a distinct request; DoriaRitualManager decides what it does.
     */
    public enum Action {
        SELECT_SMALL,
        SELECT_MEDIUM,
        SELECT_LARGE,
        CONFIRM_RANGE,
        CANCEL_RANGE,
        RECALL_CORE,
        CONSECRATE_SLOT,
        CLEAR_RELIC,
        SAVE_SANCTUARY_PROFILE,
        RESIZE_SANCTUARY,
        TOGGLE_BOUNDARY,
        TOGGLE_SANCTUARY_TRACKING,
        START_REMOTE_RECALL
    }
}

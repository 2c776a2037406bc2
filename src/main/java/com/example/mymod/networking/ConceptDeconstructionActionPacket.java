/*
 * Sends a codex deconstruction request from client to server: an entry id of at most 128
 * characters, the chosen action and an attunement value, written and read in the same order.
 * handle forwards them to the deconstruction service on the main thread for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ConceptDeconstructionActionPacket(
        String entryId,
        ConceptDeconstructionService.Action action,
        int attunement
) {

    public ConceptDeconstructionActionPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(128), buffer.m_130066_(ConceptDeconstructionService.Action.class), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(entryId, 128);
        buffer.m_130068_(action);
        buffer.m_130130_(attunement);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            // The sender is null when the packet did not come from a player connection, and such
            // packets do nothing.
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ConceptDeconstructionService.handle(player, entryId, action, attunement);
        });
        ctx.setPacketHandled(true);
    }
}

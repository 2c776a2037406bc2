/*
 * Sends one string from client to server: toBytes writes entryId and the buffer constructor reads
 * it back. handle passes the string and the sender to CodexDiscoveryService.reveal on the server
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.CodexDiscoveryService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to reveal one discovered codex entry, named by its item id.
 */
public class RevealCodexEntryPacket {
    private final String entryId;

    public RevealCodexEntryPacket(String entryId) {
        this.entryId = entryId;
    }

    public RevealCodexEntryPacket(FriendlyByteBuf buffer) {
        this.entryId = buffer.m_130277_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130070_(entryId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // entryId arrives exactly as the client sent it, and this handler does not check it,
            // so any checks rest with reveal.
            CodexDiscoveryService.reveal(player, entryId);
        });
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Server-bound record of an enum action and a title id string, which handle passes with the sender
 * to PlayerTitleService.handleAction on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.title.TitleScreenAction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request from the title page: an action on the title with this id (empty for none).
 */
public record TitleActionPacket(TitleScreenAction action, String titleId) {
    public TitleActionPacket(FriendlyByteBuf buffer) {
        // The enum is read by its class, and the string is read with the same 128 that toBytes
        // writes with; keep the two 128 values equal when changing either one.
        this(buffer.m_130066_(TitleScreenAction.class), buffer.m_130136_(128));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130072_(titleId, 128);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender ends the work before any title action runs.
            if (player == null) return;
            PlayerTitleService.handleAction(player, action, titleId);
        });
        context.setPacketHandled(true);
        return true;
    }
}

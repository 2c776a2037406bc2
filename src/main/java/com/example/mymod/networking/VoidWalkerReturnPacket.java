/*
 * Asks the server to end the sender's void stay early, and carries no payload. toBytes writes
 * nothing and the buffer constructor reads nothing, and handle passes the sending player to
 * VoidWalkerStateHandler.requestReturn inside queued work.
 */
package com.example.mymod.networking;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request to return the sender from the void early.
 */
public class VoidWalkerReturnPacket {
    public VoidWalkerReturnPacket() {
    }

    public VoidWalkerReturnPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is no player to return, so the request is dropped.
            if (player == null) return;
            VoidWalkerStateHandler.requestReturn(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Empty marker packet: its constructors and toBytes carry no bytes, and handle passes the sending
 * player to GoldenRushDashHandler.tryStartDash on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request that starts a Golden Rush dash for the sender.
 */
public class PerformDashPacket {
    public PerformDashPacket() {
    }

    public PerformDashPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the dash starts on the main server thread rather than on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender is ignored, so a packet without a player connection never starts a
            // dash.
            if (player == null) return;
            GoldenRushDashHandler.tryStartDash(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

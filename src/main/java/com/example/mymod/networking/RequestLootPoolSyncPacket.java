/*
 * Empty marker packet whose arrival on the server triggers LootTokenHandler.sendPoolSync for the
 * sending player; nothing is encoded or decoded.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request, sent when the loot token screen opens, for the sender's pools and warehouse.
 */
public class RequestLootPoolSyncPacket {
    public RequestLootPoolSyncPacket() {
    }

    public RequestLootPoolSyncPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the sync runs on the main server thread rather than on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender player there is no one to sync to, so the work ends here.
            if (player == null) return;
            LootTokenHandler.sendPoolSync(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

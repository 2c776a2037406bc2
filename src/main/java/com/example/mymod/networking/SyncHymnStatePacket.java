/*
 * Server-bound boolean that handle applies through GoldenRushServerHandler.setHymning for the
 * sending player; toBytes and the buffer constructor each move the single flag.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushServerHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server report of whether the sender is hymning with Golden Rush.
 */
public class SyncHymnStatePacket {
    private final boolean hymning;

    public SyncHymnStatePacket(boolean hymning) {
        this.hymning = hymning;
    }

    public SyncHymnStatePacket(FriendlyByteBuf buffer) {
        this.hymning = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(hymning);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued onto the server thread before the sender is read or any player state is touched.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sender player are ignored, so the hymn state only changes for the
            // connection that sent it.
            if (player == null) return;
            GoldenRushServerHandler.setHymning(player, hymning);
        });
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Server-bound flag that handle passes with the sender to YingJieMovementHandler.setPlayerGliding
 * on the server thread; toBytes and the buffer constructor move that single boolean.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieMovementHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server report that the sender started (true) or stopped (false) gliding.
 */
public class UpdateGlideStatePacket {
    /**
     * Taken as the client reports it, and this packet does not check it.
     */
    private final boolean gliding;

    public UpdateGlideStatePacket(boolean gliding) {
        this.gliding = gliding;
    }

    public UpdateGlideStatePacket(FriendlyByteBuf buffer) {
        this.gliding = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(gliding);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Dropped when there is no sender player, so the gliding state only changes for a real
            // connection.
            if (player == null) return;
            YingJieMovementHandler.setPlayerGliding(player, gliding);
        });
        context.setPacketHandled(true);
        return true;
    }
}

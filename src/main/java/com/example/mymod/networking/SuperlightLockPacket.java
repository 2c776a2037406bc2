/*
 * Carries one boolean from client to server; handle applies it through
 * SuperlightBowHandler.setVolleyLock for the sending player on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.Superlight.SuperlightBowHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server start (true) or cancel (false) of the sender's Superlight volley lock.
 */
public class SuperlightLockPacket {
    /**
     * True asks for the lock and false cancels it; the field goes on the wire as a single boolean.
     */
    private final boolean active;

    public SuperlightLockPacket(boolean active) {
        this.active = active;
    }

    public SuperlightLockPacket(FriendlyByteBuf buffer) {
        this.active = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet without a sender is dropped, so the lock only ever changes for a connected
            // player.
            if (player == null) return;
            SuperlightBowHandler.setVolleyLock(player, active);
        });
        context.setPacketHandled(true);
        return true;
    }
}

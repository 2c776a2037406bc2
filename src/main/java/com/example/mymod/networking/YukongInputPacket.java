/*
 * Sends one Yukong key edge from client to server. The action is written as an enum and read back
 * against Action.class, and handle dispatches PRESS to requestKickoff and RELEASE to
 * requestRelease for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.YukongAirStepManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server Yukong key press (kick off) or release.
 */
public record YukongInputPacket(Action action) {
    /**
     * The action is read back against this enum, so sender and receiver must share the constant
     * list. A new constant also needs a case in handle, or the server does nothing with it.
     */
    public enum Action {
        PRESS,
        RELEASE
    }

    public YukongInputPacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(Action.class));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(this.action);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            switch (action) {
                case PRESS -> YukongAirStepManager.requestKickoff(player);
                case RELEASE -> YukongAirStepManager.requestRelease(player);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Empty client-to-server trigger. handle runs YingJieComboHandler.executeComboAttack for the
 * sending player inside queued work, and the buffer constructor ignores its buffer because nothing
 * is written.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request for the next YingJie combo attack of the sender. It has no encoder of its
 * own; ModMessages registers one that writes nothing.
 */
public class YingJieAttackPacket {
    public YingJieAttackPacket() {
    }

    public YingJieAttackPacket(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With a null sender there is no player to attack with, so nothing happens.
            if (player == null) return;
            YingJieComboHandler.executeComboAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Carries no data. When a client sends it, the server runs the work on its main thread, looks up
 * the sending player and asks CelestialRiftComboHandler to start an attack for them.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.CelestialRiftComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request that starts one Celestial Rift combo sequence for the sender.
 */
public class CelestialRiftAttackPacket {
    public CelestialRiftAttackPacket() {
    }

    /**
     * Nothing is read, matching toBytes, which writes nothing.
     */
    public CelestialRiftAttackPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet without a sending player, such as one received on a client, is dropped.
            if (player == null) return;
            CelestialRiftComboHandler.requestAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

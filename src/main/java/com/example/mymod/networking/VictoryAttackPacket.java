/*
 * Empty marker packet: its arrival on the server asks VictoryCombatHandler.requestAttack to act
 * for the sending player, and nothing is encoded.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.VictoryCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request for one Victory attack by the sender.
 */
public class VictoryAttackPacket {
    public VictoryAttackPacket() {
    }

    public VictoryAttackPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued onto the server thread, and each packet leads to exactly one requestAttack call.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ignored when there is no sender player.
            if (player == null) return;
            VictoryCombatHandler.requestAttack(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

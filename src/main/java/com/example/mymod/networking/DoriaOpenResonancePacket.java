/*
 * Carries no data. A client sends it, and on the server's main thread DoriaOpenResonancePacket
 * asks DoriaSanctuaryService.openResonance to act for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaSanctuaryService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request, sent from the codex, to open the resonance screen of the sender's sanctuary.
 */
public class DoriaOpenResonancePacket {
    public DoriaOpenResonancePacket() {
    }

    /**
     * Nothing is read, matching toBytes, which writes nothing.
     */
    public DoriaOpenResonancePacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped without effect.
            if (player == null) return;
            DoriaSanctuaryService.openResonance(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}

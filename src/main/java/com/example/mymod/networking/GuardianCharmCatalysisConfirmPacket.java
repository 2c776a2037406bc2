/*
 * Carries the UUID of the charm the catalysis screen was opened for. On the server's main thread,
 * GuardianCharmHandler.confirmCatalysis receives the sending player together with that id.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.GuardianCharmHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client confirmation of the catalysis screen for the charm instance it was opened for.
 */
public record GuardianCharmCatalysisConfirmPacket(UUID charmId) {
    public GuardianCharmCatalysisConfirmPacket(FriendlyByteBuf buffer) {
        // The id is the only field, read as toBytes writes it.
        this(buffer.m_130259_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(charmId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        c.enqueueWork(() -> {
            // Acted on only when there is a sending player.
            if (c.getSender() != null) GuardianCharmHandler.confirmCatalysis(c.getSender(), charmId);
        });
        c.setPacketHandled(true);
    }
}

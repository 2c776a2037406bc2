/*
 * Carries one combat input from client to server: a flag choosing anticipation over a plain slash,
 * and the client's sequence number. On the server's main thread, GuanlanCombat.input receives the
 * sender with both values; a packet with no sender is ignored.
 */
package com.example.mymod.networking;

import com.example.mymod.guanlan.GuanlanCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server Guanlan press: anticipation (use) or a plain slash (attack), tagged with the
 * client's sequence number.
 */
public record GuanlanInputPacket(boolean anticipation, long sequence) {
    public GuanlanInputPacket(FriendlyByteBuf buffer) {
        // Reads in the order toBytes writes: the flag, then the sequence.
        this(buffer.readBoolean(), buffer.m_130258_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(anticipation);
        buffer.m_130103_(sequence);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            GuanlanCombat.input(sender, anticipation, sequence);
        });
        context.setPacketHandled(true);
        return true;
    }
}

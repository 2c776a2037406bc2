/*
 * Sends a player's chosen action, with an optional target player id, to be handled on the server:
 * the handler queues the work and passes it, with the sending player, to GentlemanManager.action.
 */
package com.example.mymod.gentleman;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanActionPacket(GentlemanActionPacket.Action action, UUID target) {

    public enum Action {
        REFRESH, CLOSE, CREATE, JOIN, READY, START, LEAVE,
        ACCESS,
        INVITE, KICK,
        RETRY
    }

    public GentlemanActionPacket(FriendlyByteBuf buffer) {
        // Reads in the order encode writes: the action, a presence flag, then the id only when the
        // flag is set, so a null target survives the trip.
        this(buffer.m_130066_(Action.class), buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.writeBoolean(target != null);
        if (target != null) {
            buffer.m_130077_(target);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Without a sending player there is nobody to act for, so the packet is dropped.
            if (context.getSender() != null) {
                GentlemanManager.action(context.getSender(), action, target);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Reports from a client which charm UUID, if any, its cursor holds, and records it on the server
 * against the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.GuardianCharmCursorState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GuardianCharmCursorPacket(UUID held) {
    public GuardianCharmCursorPacket(FriendlyByteBuf buffer) {
        // A leading boolean says whether a UUID follows; false decodes to null, meaning nothing is
        // held.
        this(buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(held != null);
        if (held != null) buffer.m_130077_(held);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        c.enqueueWork(() -> {
            // Only packets that have a sending player are recorded.
            if (c.getSender() != null) GuardianCharmCursorState.report(c.getSender(), held);
        });
        c.setPacketHandled(true);
    }
}

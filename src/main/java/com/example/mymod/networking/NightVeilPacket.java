/*
 * Carries no data, because the buffer constructor and encode read and write nothing, so the
 * packet's arrival is itself the request. On the server thread, handle picks the closest usurper
 * around the sender and asks it to raise the veil.
 */
package com.example.mymod.networking;

import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.Comparator;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty client request to lower the night veil over the Endless Day of the nearest usurper. The
 * usurper itself decides whether the sender may (lamp, participant, time window).
 */
public class NightVeilPacket {
    public NightVeilPacket() {
    }

    public NightVeilPacket(FriendlyByteBuf buffer) {
    }

    public void encode(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender the packet did not come from a player connection, so there is no one
            // to act for.
            if (player == null) return;
            // The client asks while within 80 blocks of the art, so the same reach is searched
            // here.
            player.m_284548_()
                    .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(80.0))
                    .stream()
                    .min(Comparator.comparingDouble(u -> u.m_20280_(player)))
                    .ifPresent(usurper -> usurper.raiseVeil(player));
        });
        context.setPacketHandled(true);
        return true;
    }
}

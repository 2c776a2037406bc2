/*
 * An empty client-to-server message for the authority key. It carries no data, so decoding and
 * encoding do nothing. On the server's main thread it passes the sending player to
 * GodformAuthority.key, and skips the call when there is no sender.
 */
package com.example.mymod.Divine.authority;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** 客户端按下权柄键。 */
public record AuthorityKeyPacket() {
    public AuthorityKeyPacket(FriendlyByteBuf buf) {
        this();
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender != null) GodformAuthority.key(sender);
        });
        ctx.setPacketHandled(true);
    }
}

/*
 * Tells the server whether the rider's attack key went down (true) or up (false). The single
 * boolean is written and read back in the same order. The server hands it, with the sending
 * player, to GodformAuthority.colossusAttack on its main thread.
 */
package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.authority.GodformAuthority;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** 骑乘巨像时攻击键按下 (true) 或松开 (false)。 */
public record ColossusAttackPacket(boolean held) {
    public ColossusAttackPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(held);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // Each press and each release arrives as its own packet, so the receiver sees the held
            // state change rather than a one-off trigger.
            if (sender != null) GodformAuthority.colossusAttack(sender, held);
        });
        ctx.setPacketHandled(true);
    }
}

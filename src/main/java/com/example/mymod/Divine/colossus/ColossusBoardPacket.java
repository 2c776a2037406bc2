/*
 * Asks the server to put the sending player on the colossus with the given cast id. The id is the
 * only field, written and read through the same buffer call pair. On the server thread the request
 * goes to MotherColossus.boardAt, and is dropped when there is no sender.
 */
package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.authority.MotherColossus;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** 请求登上编号为 castId 的巨像。 */
public record ColossusBoardPacket(int castId) {
    public ColossusBoardPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(castId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender != null) MotherColossus.boardAt(castId, sender);
        });
        ctx.setPacketHandled(true);
    }
}

/*
 * Sends the server's siege front state to the client HUD: stage, champion, front positions, side
 * counts and duel flag. encode and the buffer constructor agree field by field. Four fields travel
 * as single bytes and the rest as ints or booleans. handle range-checks the decoded values on the
 * main thread and only then calls UnsettingSiegeHud, through DistExecutor, on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.unsetting.client.UnsettingSiegeHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record UnsettingFrontPacket(int stage, int champion, int championKind, int front, int last,
                                   int attackers, int defenders, int rebels, int kingdom,
                                   boolean sidesOpen, int sideRebels, int sideKingdom,
                                   boolean duel) {
    public UnsettingFrontPacket(FriendlyByteBuf buf) {
        // stage, championKind, front and last are read with readByte and so are sign-extended: a
        // value written above 127 comes back negative, and the range checks in handle then drop
        // the packet.
        this(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(stage);
        buf.m_130130_(champion);
        buf.writeByte(championKind);
        buf.writeByte(front);
        buf.writeByte(last);
        buf.m_130130_(attackers);
        buf.m_130130_(defenders);
        buf.m_130130_(rebels);
        buf.m_130130_(kingdom);
        buf.writeBoolean(sidesOpen);
        buf.m_130130_(sideRebels);
        buf.m_130130_(sideKingdom);
        buf.writeBoolean(duel);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var c = ctx.get();
        // Accepted packets have stage 0 to 5, championKind -1 to 2, 0 ≤ front ≤ last ≤ 31, and no
        // negative count; for example front 4 with last 3 is rejected.
        c.enqueueWork(() -> {
            // Out-of-range values are dropped instead of reaching the HUD
            if (stage < 0 || stage > 5 || front < 0 || last < 0 || front > last || last > 31
                    || championKind < -1 || championKind > 2 || attackers < 0 || defenders < 0
                    || rebels < 0 || kingdom < 0 || sideRebels < 0 || sideKingdom < 0) return;
            // DistExecutor keeps the client-only HUD class from being loaded on a dedicated
            // server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UnsettingSiegeHud.accept(this));
        });
        // Dropped packets are still marked handled.
        c.setPacketHandled(true);
    }
}

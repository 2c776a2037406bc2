/*
 * Sends the caster's authority state from server to client: path, phase, age, duration, current
 * and total cooldown, and the last rejection. The buffer constructor reads in the same order
 * encode writes, with both enums written by m_130068_ and read back by m_130066_. handle defers
 * ClientAuthority.receive to the main thread through enqueueWork, and DistExecutor runs it only on
 * the client.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.authority.client.ClientAuthority;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 服务器发给客户端的权柄状态。 */
public record AuthorityStatePacket(int path, AuthorityRules.Phase phase, int age, int duration,
                                   int cooldown, int totalCooldown, AuthorityRules.Rejection rejection) {
    public AuthorityStatePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130066_(AuthorityRules.Phase.class), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130066_(AuthorityRules.Rejection.class));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(path);
        buf.m_130068_(phase);
        buf.m_130130_(age);
        buf.m_130130_(duration);
        buf.m_130130_(cooldown);
        buf.m_130130_(totalCooldown);
        buf.m_130068_(rejection);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAuthority.receive(this)));
        ctx.setPacketHandled(true);
    }
}

/*
 * Carries an entity id and the daystar on/off flag from the server to the client. The buffer
 * constructor reads the two fields in the same order that encode writes them, so the two must
 * change together. Handling queues the record for ClientAuthority.receive on the main thread.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.authority.client.ClientAuthority;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 服务器发给客户端的昼星开关状态。 */
public record DaystarStatePacket(int entityId, boolean active) {
    public DaystarStatePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(active);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier keeps the ClientAuthority call behind the Dist.CLIENT check, so it
        // runs only on the client distribution.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAuthority.receive(this)));
        ctx.setPacketHandled(true);
    }
}

/*
 * Carries an entity's authority cast state (path, whether it started, and a start time) from
 * server to client. Decoding and encoding must use the same field order. handle defers
 * ClientAuthority.receive to the main thread and runs it only on the client.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.authority.client.ClientAuthority;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Authority cast state sent to clients. */
public record AuthorityCastPacket(int entityId, int path, boolean started, long startTime) {
    public AuthorityCastPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130258_());
    }
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId); buffer.m_130130_(this.path);
        buffer.writeBoolean(this.started); buffer.m_130103_(this.startTime);
    }
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves the work off the network thread, and DistExecutor keeps the
        // client-only class from being touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAuthority.receive(this)));
        context.setPacketHandled(true);
    }
}

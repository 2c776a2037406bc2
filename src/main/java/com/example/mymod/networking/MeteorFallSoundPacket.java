/*
 * Record sent to clients to switch the falling sound of a meteor cast on or off. The buffer
 * constructor and toBytes share one field order, and handle forwards every component to
 * ClientPacketHandler.updateMeteorFallSound on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts or stops the meteor fall sound of one cast, anchored to the casting entity.
 */
public record MeteorFallSoundPacket(UUID castId, int entityId, boolean active, double x, double y, double z) {
    public MeteorFallSoundPacket(FriendlyByteBuf buf) {
        // Decodes in component order: the UUID, the entity id, the flag, then the three
        // coordinates. This must match toBytes exactly.
        this(buf.m_130259_(), buf.m_130242_(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.castId);
        buf.m_130130_(this.entityId);
        buf.writeBoolean(this.active);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork moves the call off the network thread; on a dedicated server the CLIENT
        // check skips it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.updateMeteorFallSound(this.castId, this.entityId, this.active,
                        this.x, this.y, this.z)));
        context.setPacketHandled(true);
    }
}

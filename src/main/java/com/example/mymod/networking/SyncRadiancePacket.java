/*
 * Record that carries a Golden Rush id and two ints to the client, where handle passes them to
 * ClientPacketHandler.setRadiance. The UUID goes first and the two ints follow.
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
 * Current and maximum radiance of the Golden Rush instance with this id, for the local copy.
 */
public record SyncRadiancePacket(UUID goldenRushId, int radiance, int maxRadiance) {
    public SyncRadiancePacket(FriendlyByteBuf buf) {
        // radiance is read before maxRadiance, just as toBytes writes them; because both are ints,
        // a swap would decode without error but flip the two values.
        this(buf.m_130259_(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.goldenRushId);
        buf.m_130130_(this.radiance);
        buf.m_130130_(this.maxRadiance);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.setRadiance(this.goldenRushId, this.radiance, this.maxRadiance)));
        context.setPacketHandled(true);
    }
}

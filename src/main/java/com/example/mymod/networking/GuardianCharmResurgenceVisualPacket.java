/*
 * Carries one resurgence visual to the client: which half of the escape to show, the player's
 * entity id, a position, a yaw and a seed. The handler passes the whole packet to
 * GuardianCharmResurgenceRenderer.handle on the main thread of a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.client.GuardianCharmResurgenceRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client visual of a resurgence escape: the departure at the old spot or the arrival
 * at the new one, for the player with the given entity id.
 */
public record GuardianCharmResurgenceVisualPacket(
        Visual visual,
        int playerId,
        double x,
        double y,
        double z,
        float yaw,
        long seed
) {
    public enum Visual {
        DEPARTURE,
        ARRIVAL
    }

    public GuardianCharmResurgenceVisualPacket(FriendlyByteBuf buffer) {
        // Reads in the exact order toBytes writes: visual, player id, x, y, z, yaw, seed. Changing
        // either side alone misreads every field after the change.
        this(buffer.m_130066_(Visual.class), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.readLong());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(visual);
        buffer.m_130130_(playerId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yaw);
        buffer.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GuardianCharmResurgenceRenderer.handle(this)));
        context.setPacketHandled(true);
    }
}

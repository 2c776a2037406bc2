/*
 * Carries one Victory visual effect from server to client. The buffer constructor rebuilds the
 * record from the fields toBytes writes, in the same order, and handle passes the whole record to
 * VictoryClientEffects.handle on the client thread.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.client.VictoryClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One Victory effect of the player with this entity id: type, position, direction, strength,
 * duration and a seed.
 */
public record VictoryVisualPacket(byte effectType, int actorId, double x, double y, double z,
                                  float directionX, float directionY, float directionZ,
                                  float strength, int duration, long seed) {
    public VictoryVisualPacket(FriendlyByteBuf buffer) {
        // Each field is read in exactly the order toBytes writes it. Adding, removing or
        // reordering a field on one side but not the other misaligns every field after it.
        this(buffer.readByte(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130242_(), buffer.readLong());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(effectType);
        buffer.m_130130_(actorId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(strength);
        buffer.m_130130_(duration);
        buffer.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued rather than run on the network thread. The client-only call sits
        // behind unsafeRunWhenOn(Dist.CLIENT), so it runs only on a client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                VictoryClientEffects.handle(this)));
        context.setPacketHandled(true);
    }
}

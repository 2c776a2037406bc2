/*
 * Tells the client to draw a void rift for the player with the given entity id, at a position and
 * yaw; entering tells entry from exit. The buffer constructor and encode mirror each other field
 * by field, and handle passes the record to VoidWalkerWorldFx.rift on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.VoidWalker.client.VoidWalkerWorldFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A rift opening where the player with this entity id enters (or leaves) the void.
 */
public record VoidWalkerRiftPacket(int entity, double x, double y, double z, float yaw, boolean entering) {
    public VoidWalkerRiftPacket(FriendlyByteBuf buf) {
        // This read order must stay the order encode writes in: entity, x, y, z, yaw, then
        // entering.
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.entity);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.yaw);
        buf.writeBoolean(this.entering);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VoidWalkerWorldFx.rift(this)));
        context.setPacketHandled(true);
    }
}

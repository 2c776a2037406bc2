/*
 * Record that carries a meteor effect's id, a horse entity id, a phase, start and end points, a
 * duration and a radius to the client. There, handle queues ClientPacketHandler.playMeteorVfx with
 * the whole packet on the main thread. The buffer constructor reads components in the exact order
 * toBytes writes them, with each Vec3 split into three doubles x, y, z.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record MeteorVfxPacket(UUID id, int horseId, Phase phase, Vec3 from, Vec3 to, int duration, float radius) {
    /**
     * Stage of the effect the client is told to play; one of these constants is sent with each
     * packet.
     */
    public enum Phase {
        LAUNCH,
        EMBED,
        PULL,
        IMPACT,
        STOP,
        STOMP,
        DIVE,
        HOLD,
        ASCENT,
        PRE_THROW
    }

    public MeteorVfxPacket(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so from takes the first three doubles and to the
        // next three, matching toBytes.
        this(buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130066_(Phase.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130242_(),
                buffer.readFloat());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(id);
        buffer.m_130130_(horseId);
        buffer.m_130068_(phase);
        buffer.writeDouble(from.f_82479_);
        buffer.writeDouble(from.f_82480_);
        buffer.writeDouble(from.f_82481_);
        buffer.writeDouble(to.f_82479_);
        buffer.writeDouble(to.f_82480_);
        buffer.writeDouble(to.f_82481_);
        buffer.m_130130_(duration);
        buffer.writeFloat(radius);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The record itself is handed to the client handler, which reads every component from it.
        context.enqueueWork(() -> ClientPacketHandler.playMeteorVfx(this));
        context.setPacketHandled(true);
    }
}

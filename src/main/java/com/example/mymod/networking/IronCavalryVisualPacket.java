/*
 * Carries one cue of a cavalry charge to the client: the rider and horse entity ids, which of the
 * ten cues, a position, a yaw and an int seed. The handler passes the packet to
 * ClientPacketHandler.playIronCavalryVisual on the main thread of a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One cue of an iron cavalry charge: the rider and horse entity ids, the cue, where it happens,
 * the facing and a seed for the effect.
 */
public record IronCavalryVisualPacket(int actorId, int horseId, Visual visual, double x, double y, double z,
                                      float yaw, int seed) {
    public enum Visual {
        START,
        RUN,
        END,
        GLAIVE_WINDUP,
        GLAIVE_STRIKE,
        FINISHER_WINDUP,
        FINISHER_SWEEP,
        STOMP,
        RE_STOMP_WINDUP,
        RE_STOMP
    }

    public IronCavalryVisualPacket(FriendlyByteBuf buffer) {
        // Read order mirrors toBytes: the two ids, the cue, three doubles, the yaw, then the seed
        // as a plain int. Each field keeps the same encoding on both sides.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130066_(Visual.class), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readInt());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(actorId);
        buffer.m_130130_(horseId);
        buffer.m_130068_(visual);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yaw);
        buffer.writeInt(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.playIronCavalryVisual(this)));
        context.setPacketHandled(true);
    }
}

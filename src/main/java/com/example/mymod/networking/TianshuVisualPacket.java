/*
 * Triggers a Tianshu visual effect from the server on the client. It carries the acting entity,
 * the Visual kind, an origin, a direction, a reach, a target, a source index and a seed. The
 * client handler passes the whole record to TianshuVisualRenderer.handle, only on the client dist.
 * The origin travels as doubles but the direction as floats, so direction components lose
 * precision on the wire.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.client.TianshuVisualRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TianshuVisualPacket(int actorId, Visual visual, Vec3 origin, Vec3 direction,
                                  float reach, int targetId, int sourceIndex, long seed) {
    public TianshuVisualPacket(int actorId, Visual visual, Vec3 origin,
                               Vec3 direction, float reach, int targetId, long seed) {
        // This constructor is for effects without a source index and fills in -1.
        this(actorId, visual, origin, direction, reach, targetId, -1, seed);
    }

    public TianshuVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130066_(Visual.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                buffer.readFloat(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readLong()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(actorId);
        // The reader decodes this with m_130066_ against Visual.class, so both sides need the same
        // Visual enum.
        buffer.m_130068_(visual);
        buffer.writeDouble(origin.f_82479_);
        buffer.writeDouble(origin.f_82480_);
        buffer.writeDouble(origin.f_82481_);
        // The direction is narrowed to float, so 0.1 arrives as roughly 0.100000001, while the
        // origin keeps full double precision.
        buffer.writeFloat((float) direction.f_82479_);
        buffer.writeFloat((float) direction.f_82480_);
        buffer.writeFloat((float) direction.f_82481_);
        buffer.writeFloat(reach);
        buffer.m_130130_(targetId);
        buffer.m_130130_(sourceIndex);
        // The seed is sent last, as a full eight-byte long.
        buffer.writeLong(seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TianshuVisualRenderer.handle(this)));
        context.setPacketHandled(true);
        return true;
    }

    public enum Visual {
        L1,
        L2,
        R1,
        R2,
        R3,
        R4,
        HIT,
        GUARD_BLOCK,
        GUARD,
        FORMATION_START,
        FORMATION_PREPARE,
        FORMATION_DASH,
        FORMATION_GUARD_BLOCK,
        FORMATION_END,
        EXECUTION,
        POST,
        EXECUTION_BEGIN,
        EXECUTION_STRIKE
    }
}

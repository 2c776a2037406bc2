/*
 * Sends one shockwave visual from server to client: an owner entity id, a centre point, a radius,
 * a variant, an enhanced flag, a yaw and a seed. The private constructor splits the Vec3 centre
 * into three doubles for storage. handle rebuilds a Vec3 from them and passes everything to
 * OchokochiShockwaveRenderer.add on the main thread, on the client dist only. The create factory
 * is the public way to build one, and the buffer constructor must stay in step with toBytes field
 * for field.
 */
package com.example.mymod.networking;

import com.example.mymod.Ochokochi.client.OchokochiShockwaveRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class OchokochiShockwaveVisualPacket {
    private final int ownerId;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final int variant;
    private final boolean enhanced;
    private final float yaw;
    private final long seed;

    /**
     * Only the three coordinates are kept, so the packet holds no reference to the caller's Vec3.
     */
    private OchokochiShockwaveVisualPacket(int ownerId, Vec3 center, float radius, int variant, boolean enhanced, float yaw, long seed) {
        this.ownerId = ownerId;
        this.x = center.f_82479_;
        this.y = center.f_82480_;
        this.z = center.f_82481_;
        this.radius = radius;
        this.variant = variant;
        this.enhanced = enhanced;
        this.yaw = yaw;
        this.seed = seed;
    }

    public OchokochiShockwaveVisualPacket(FriendlyByteBuf buffer) {
        // Order here is owner, x, y, z, radius, variant, enhanced, yaw, seed, matching toBytes;
        // changing one side without the other misreads every later field.
        this.ownerId = buffer.m_130242_();
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        this.radius = buffer.readFloat();
        this.variant = buffer.m_130242_();
        this.enhanced = buffer.readBoolean();
        this.yaw = buffer.readFloat();
        this.seed = buffer.readLong();
    }

    public static OchokochiShockwaveVisualPacket create(int ownerId, Vec3 center, float radius, int variant, boolean enhanced, float yaw, long seed) {
        return new OchokochiShockwaveVisualPacket(ownerId, center, radius, variant, enhanced, yaw, seed);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(ownerId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(radius);
        buffer.m_130130_(variant);
        buffer.writeBoolean(enhanced);
        buffer.writeFloat(yaw);
        buffer.writeLong(seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the inner lambda only on the client, so the renderer class is not
        // touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                OchokochiShockwaveRenderer.add(ownerId, new Vec3(x, y, z), radius, variant, enhanced, yaw, seed)));
        context.setPacketHandled(true);
        return true;
    }
}

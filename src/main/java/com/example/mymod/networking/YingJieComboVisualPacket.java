/*
 * Carries one step of a Ying Jie combo effect to the client. Its fields are the actor id, the
 * step, a duration in ticks, a position, a direction, a reach, a seed and an appearance profile.
 * toBytes writes the fields in the order the buffer constructor reads them. On the work queue,
 * handle checks every field before handing the packet to YingJieComboVisualEffects.handle on the
 * client distribution, and the accessors expose the fields to that code.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class YingJieComboVisualPacket {
    private final int actorId;
    private final int step;
    private final int durationTicks;
    private final double x;
    private final double y;
    private final double z;
    private final float directionX;
    private final float directionY;
    private final float directionZ;
    private final float reach;
    private final long seed;
    private final int appearanceProfile;

    public YingJieComboVisualPacket(
            int actorId,
            int step,
            int durationTicks,
            double x,
            double y,
            double z,
            float directionX,
            float directionY,
            float directionZ,
            float reach,
            long seed
    ) {
        // An omitted profile defaults to 585 and is sanitised like an explicit one.
        this(actorId, step, durationTicks, x, y, z, directionX, directionY, directionZ, reach, seed,
                585);
    }

    public YingJieComboVisualPacket(
            int actorId,
            int step,
            int durationTicks,
            double x,
            double y,
            double z,
            float directionX,
            float directionY,
            float directionZ,
            float reach,
            long seed,
            int appearanceProfile
    ) {
        this.actorId = actorId;
        this.step = step;
        this.durationTicks = durationTicks;
        this.x = x;
        this.y = y;
        this.z = z;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.reach = reach;
        this.seed = seed;
        // Sanitising here also covers decoded packets, since the buffer constructor delegates to
        // this one.
        this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
    }

    public YingJieComboVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readLong(),
                buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.actorId);
        // step and durationTicks are sent as one byte each and read with readUnsignedByte, so only
        // their low 8 bits survive. A duration of 300 arrives as 44, which handle then accepts
        // because it is within 1..40.
        buffer.writeByte(this.step);
        buffer.writeByte(this.durationTicks);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
        buffer.writeFloat(this.reach);
        buffer.writeLong(this.seed);
        buffer.m_130130_(this.appearanceProfile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The checks run on the receiving side, and a packet outside these ranges is dropped
            // without effect. step must be 0..3, duration 1..40 ticks and reach 0.1..20, and every
            // coordinate and direction component must be finite. For example, step 4 or reach 25.0
            // is discarded.
            if (this.actorId < 0
                    || this.step < 0 || this.step >= 4
                    || this.durationTicks < 1 || this.durationTicks > 40
                    || !Double.isFinite(this.x) || !Double.isFinite(this.y) || !Double.isFinite(this.z)
                    || !Float.isFinite(this.directionX) || !Float.isFinite(this.directionY)
                    || !Float.isFinite(this.directionZ) || !Float.isFinite(this.reach)
                    || this.reach < 0.1F || this.reach > 20.0F) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    YingJieComboVisualEffects.handle(this));
        });
        // The packet is marked handled even when the checks reject it.
        context.setPacketHandled(true);
        return true;
    }

    public int actorId() { return this.actorId; }
    public int step() { return this.step; }
    public int durationTicks() { return this.durationTicks; }
    public double x() { return this.x; }
    public double y() { return this.y; }
    public double z() { return this.z; }
    public float directionX() { return this.directionX; }
    public float directionY() { return this.directionY; }
    public float directionZ() { return this.directionZ; }
    public float reach() { return this.reach; }
    public long seed() { return this.seed; }
    public int appearanceProfile() { return this.appearanceProfile; }
}

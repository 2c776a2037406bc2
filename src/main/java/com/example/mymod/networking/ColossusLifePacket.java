/*
 * Syncs one colossus fight's life bar from server to client. encode writes fight id, dimension,
 * state, life, maximum, start time and two positions, and the buffer constructor reads them in the
 * same order. handle validates them on the main thread before the whole record reaches the client
 * HUD.
 */
package com.example.mymod.networking;

import com.example.mymod.prototype.usurper.client.ColossusLifeHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ColossusLifePacket(UUID fight, ResourceLocation dimension, int state, float life,
                                 float maximum, long startedAt, Vec3 king, Vec3 impact) {
    /**
     * State codes. handle accepts only CLEAR through FALLEN.
     */
    public static final int CLEAR = 0;
    public static final int ACTIVE = 1;
    public static final int FALLEN = 2;

    public ColossusLifePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130242_(), buffer.readFloat(),
                buffer.readFloat(), buffer.readLong(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    /**
     * Builds a CLEAR packet that still passes handle's checks. Life 0 and maximum 1 satisfy
     * maximum > 0 and 0 <= life <= maximum, and both positions use the same Vec3 constant.
     */
    public static ColossusLifePacket clear(UUID fight, ResourceLocation dimension) {
        return new ColossusLifePacket(fight, dimension, CLEAR, 0F, 1F, 0L, Vec3.f_82478_, Vec3.f_82478_);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(fight);
        buf.m_130085_(dimension);
        buf.m_130130_(state);
        buf.writeFloat(life);
        buf.writeFloat(maximum);
        buf.writeLong(startedAt);
        buf.writeDouble(king.f_82479_);
        buf.writeDouble(king.f_82480_);
        buf.writeDouble(king.f_82481_);
        buf.writeDouble(impact.f_82479_);
        buf.writeDouble(impact.f_82480_);
        buf.writeDouble(impact.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Checking the sum of all six coordinates catches any NaN or infinite component, since
            // either one makes the sum non-finite. Finite coordinates whose sum overflows are
            // rejected too. A packet with maximum 0, or with life 12 over maximum 10, is dropped.
            if (state < CLEAR || state > FALLEN || !Float.isFinite(life) || !Float.isFinite(maximum)
                    || maximum <= 0F || life < 0F || life > maximum || !Double.isFinite(king.f_82479_ + king.f_82480_
                    + king.f_82481_ + impact.f_82479_ + impact.f_82480_ + impact.f_82481_)) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ColossusLifeHud.accept(this));
        });
        context.setPacketHandled(true);
    }
}

/*
 * Sends a dimension's tear state to the client: a state code, a timestamp, a block origin and two
 * positions. The buffer constructor must read fields in exactly the order encode writes them, with
 * each Vec3 sent as three doubles, x, y, z. handle validates on the main thread and only then
 * passes the record to ElsurunClient, on the client only.
 */
package com.example.mymod.networking;

import com.example.mymod.unsetting.client.ElsurunClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ElsurunPacket(ResourceLocation dimension, int state, long calledAt,
        BlockPos origin, Vec3 tear, Vec3 keptTear) {
    /**
     * Valid state codes run from CLEAR to FALLEN, and handle drops anything outside 0 to 2.
     */
    public static final int CLEAR = 0;
    public static final int CALLED = 1;
    public static final int FALLEN = 2;

    public ElsurunPacket(FriendlyByteBuf buf) {
        this(buf.m_130281_(), buf.m_130242_(), buf.readLong(), buf.m_130135_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    /**
     * Builds a reset packet for one dimension, with state CLEAR, a zero timestamp and the same
     * default value for both vectors.
     */
    public static ElsurunPacket clear(ResourceLocation dimension) {
        return new ElsurunPacket(dimension, CLEAR, 0L, BlockPos.f_121853_, Vec3.f_82478_, Vec3.f_82478_);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension); buf.m_130130_(state); buf.writeLong(calledAt); buf.m_130064_(origin);
        buf.writeDouble(tear.f_82479_); buf.writeDouble(tear.f_82480_); buf.writeDouble(tear.f_82481_);
        buf.writeDouble(keptTear.f_82479_); buf.writeDouble(keptTear.f_82480_); buf.writeDouble(keptTear.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Drop packets with an unknown state or non-finite coordinates
            if (state < CLEAR || state > FALLEN || !Double.isFinite(
                    tear.f_82479_ + tear.f_82480_ + tear.f_82481_
                            + keptTear.f_82479_ + keptTear.f_82480_ + keptTear.f_82481_)) return;
            // Runs only on the client distribution, so a server never loads ElsurunClient; a
            // dropped packet is still marked handled below.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ElsurunClient.accept(this));
        });
        context.setPacketHandled(true);
    }
}

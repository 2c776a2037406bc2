/*
 * Describes one thrown stone for the client to animate: start and end positions, a start time, a
 * flight length and a side. The buffer constructor reads the six coordinates, the long and two
 * ints in the order encode writes them. handle drops packets with a bad flight or non-finite
 * coordinates and passes the rest to UnsettingStones on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.unsetting.client.UnsettingStones;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One thrown stone, flown entirely on the client.
 */
public record UnsettingStonePacket(Vec3 from, Vec3 to, long start, int flight, int side) {
    public UnsettingStonePacket(FriendlyByteBuf buf) {
        // The first three doubles are from and the next three are to, each in x, y, z order, as
        // encode writes them.
        this(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readLong(), buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(from.f_82479_); buf.writeDouble(from.f_82480_); buf.writeDouble(from.f_82481_);
        buf.writeDouble(to.f_82479_); buf.writeDouble(to.f_82480_); buf.writeDouble(to.f_82481_);
        buf.writeLong(start);
        buf.m_130130_(flight);
        buf.m_130130_(side);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var c = ctx.get();
        c.enqueueWork(() -> {
            // Adding the six coordinates gives a non-finite sum if any one is NaN or infinite, so
            // one check covers all of them. flight must be 1 to 200.
            if (flight <= 0 || flight > 200
                    || !Double.isFinite(from.f_82479_ + from.f_82480_ + from.f_82481_
                    + to.f_82479_ + to.f_82480_ + to.f_82481_)) return;
            // DistExecutor keeps UnsettingStones from being loaded outside the client
            // distribution.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UnsettingStones.accept(this));
        });
        c.setPacketHandled(true);
    }
}

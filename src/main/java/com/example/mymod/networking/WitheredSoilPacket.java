/*
 * Decoding reads the block position and then the seed, the order encode writes them in. handle
 * starts WitheredSoilFx with both values inside work queued off the network thread, and only on a
 * client.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.DivineBoots.client.WitheredSoilFx;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The centre and seed of a withering wave; the client plans the same wave from them.
 */
public record WitheredSoilPacket(BlockPos center, long seed) {
    public WitheredSoilPacket(FriendlyByteBuf buf) {
        this(buf.m_130135_(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.center);
        buf.writeLong(this.seed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Both values are handed on unchanged, so a change to how either one is encoded changes
        // the wave the client plans.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                WitheredSoilFx.start(this.center, this.seed)));
        context.setPacketHandled(true);
    }
}

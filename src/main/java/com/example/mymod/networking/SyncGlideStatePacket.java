/*
 * Client-bound pair of a glide flag and a tick bound, which handle forwards to
 * ClientPacketHandler.setGlideState. The boolean is written before the long and read back in that
 * same order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether the local player may glide, and the game tick (exclusive) until which it may.
 */
public class SyncGlideStatePacket {
    private final boolean canGlide;
    /**
     * Kept as a long to match writeLong and readLong, so the tick value travels without narrowing.
     */
    private final long untilTickExclusive;

    public SyncGlideStatePacket(boolean canGlide, long untilTickExclusive) {
        this.canGlide = canGlide;
        this.untilTickExclusive = untilTickExclusive;
    }

    public SyncGlideStatePacket(FriendlyByteBuf buffer) {
        this.canGlide = buffer.readBoolean();
        this.untilTickExclusive = buffer.readLong();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(canGlide);
        buffer.writeLong(untilTickExclusive);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Applied on the client's main thread; a server instance ignores the packet through the
        // CLIENT check.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.setGlideState(canGlide, untilTickExclusive)));
        context.setPacketHandled(true);
        return true;
    }
}

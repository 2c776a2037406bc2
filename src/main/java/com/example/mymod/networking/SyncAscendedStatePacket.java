/*
 * Client-bound boolean that handle stores with ClientSideYingJieData.setAscended on the client's
 * main thread; toBytes and the buffer constructor each move that single boolean.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ClientSideYingJieData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client whether its player has ascended (the ascension advancement).
 */
public class SyncAscendedStatePacket {
    /**
     * Set once in the constructor, so the packet cannot change after it is decoded.
     */
    private final boolean value;

    public SyncAscendedStatePacket(boolean value) {
        this.value = value;
    }

    public SyncAscendedStatePacket(FriendlyByteBuf buffer) {
        this.value = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(value);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on the client dist; the nested supplier lets a dedicated server load this
        // class without loading ClientSideYingJieData.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSideYingJieData.setAscended(value)));
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Ships a single step-height float, written and read as one raw float, and hands it to
 * ClientPacketHandler.setStepHeight through the work queue.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncStepHeightPacket {
    private final float stepHeight;

    public SyncStepHeightPacket(float stepHeight) {
        this.stepHeight = stepHeight;
    }

    public SyncStepHeightPacket(FriendlyByteBuf buffer) {
        this.stepHeight = buffer.readFloat();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.stepHeight);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        // The handler runs through enqueueWork rather than directly on the thread that decoded the
        // packet.
        contextSupplier.get().enqueueWork(() -> ClientPacketHandler.setStepHeight(stepHeight));
        contextSupplier.get().setPacketHandled(true);
        return true;
    }
}

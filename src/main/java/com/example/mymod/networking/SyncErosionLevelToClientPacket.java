/*
 * Sends one erosion level to the client as a four-byte int and hands it to
 * ClientPacketHandler.setErosionLevel as queued work.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncErosionLevelToClientPacket {
    private final int erosionLevel;

    public SyncErosionLevelToClientPacket(int erosionLevel) {
        this.erosionLevel = erosionLevel;
    }

    public SyncErosionLevelToClientPacket(FriendlyByteBuf buf) {
        this.erosionLevel = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(this.erosionLevel);
    }

    /**
     * The level is passed on as received, with no range check.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Call a client-side method to update the local erosion level
            ClientPacketHandler.setErosionLevel(this.erosionLevel);
        });
        return true;
    }
}

/*
 * Empty server-to-client notice: nothing is written or read, and handle calls
 * ClientPacketHandler.triggerMamasBagHud on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty server notice that shows the Mama's dry food bag HUD on the local player.
 */
public class TriggerMamasBagPacket {
    public TriggerMamasBagPacket() {
    }

    public TriggerMamasBagPacket(FriendlyByteBuf buffer) {
    }

    public void toBytes(FriendlyByteBuf buffer) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The method reference is the inner runnable; wrapping it in a supplier keeps
        // ClientPacketHandler from loading unless the dist is CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandler::triggerMamasBagHud));
        context.setPacketHandled(true);
        return true;
    }
}

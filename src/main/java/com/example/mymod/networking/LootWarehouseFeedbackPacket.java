/*
 * Carries a chat component and a success flag from server to client. The buffer constructor and
 * toBytes define the wire format, and handle passes both values to
 * LootTokenScreen.receiveWarehouseFeedback on the client thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Result message of a warehouse action, shown on the open loot token screen.
 */
public class LootWarehouseFeedbackPacket {
    private final Component message;
    private final boolean success;

    public LootWarehouseFeedbackPacket(Component message, boolean success) {
        this.message = message;
        this.success = success;
    }

    /**
     * Reads the fields in the order toBytes writes them, the message first and the flag second;
     * reordering either side corrupts the decode.
     */
    public LootWarehouseFeedbackPacket(FriendlyByteBuf buffer) {
        this.message = buffer.m_130238_();
        this.success = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130083_(message);
        buffer.writeBoolean(success);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        // The inner supplier delays loading LootTokenScreen, a client class, until the dist check
        // has passed.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LootTokenScreen.receiveWarehouseFeedback(message, success)));
        context.setPacketHandled(true);
        return true;
    }
}

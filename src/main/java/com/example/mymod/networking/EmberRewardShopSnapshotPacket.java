/*
 * Sends the reward shop's state to the client: whether to open the screen, a seal count, the
 * offers that are unavailable and a shopkeeper name. The buffer constructor reads fields in
 * toBytes order, and handle passes the record to ClientPacketHandler on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record EmberRewardShopSnapshotPacket(boolean openScreen, int sealCount,
        Set<String> unavailableOffers, String shopkeeper) {
    public EmberRewardShopSnapshotPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130242_(),
                new HashSet<>(buf.m_236845_(given -> given.m_130136_(64))),
                buf.m_130136_(24));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(openScreen);
        buf.m_130130_(sealCount);
        buf.m_236828_(unavailableOffers, (target, offer) -> target.m_130072_(offer, 64));
        buf.m_130072_(shopkeeper, 24);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openEmberRewardShop(this));
        context.setPacketHandled(true);
    }
}

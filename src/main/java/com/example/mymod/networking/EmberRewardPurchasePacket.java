/*
 * Names one reward offer by id. The handler takes the sender on the receiving thread and, on the
 * main thread, passes it with the id to EmberThroneRewardService.purchase when a sender exists.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRewardService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to buy one Ember Throne reward offer, named by its id.
 */
public record EmberRewardPurchasePacket(String offerId) {
    /**
     * The read limit of 64 must match the write limit below.
     */
    public EmberRewardPurchasePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(64));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Null is sent as an empty string, which byId never matches, so the purchase is ignored.
        buffer.m_130072_(offerId == null ? "" : offerId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read before the work is queued, and the lambda captures it, so the null
        // check runs inside the queued task.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player != null) EmberThroneRewardService.purchase(player, offerId);
        });
        context.setPacketHandled(true);
    }
}

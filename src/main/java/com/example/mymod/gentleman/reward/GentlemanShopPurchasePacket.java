/*
 * A client-to-server purchase request carrying an offer id of at most 64 characters. A null id is
 * written as an empty string.
 */
package com.example.mymod.gentleman.reward;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanShopPurchasePacket(String offerId) {
    public GentlemanShopPurchasePacket(FriendlyByteBuf buffer) { this(buffer.m_130136_(64)); }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(offerId == null ? "" : offerId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        ServerPlayer player = supplier.get().getSender();
        // The sender is read on the network thread, but the purchase runs on the server thread
        // through enqueueWork, and it is skipped when there is no sending player.
        supplier.get().enqueueWork(() -> {
            if (player != null) GentlemanRewardService.purchase(player, offerId);
        });
        supplier.get().setPacketHandled(true);
    }
}

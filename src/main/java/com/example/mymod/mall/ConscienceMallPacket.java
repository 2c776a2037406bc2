/*
 * Carries one mall action and an insurance flag from client to server, then dispatches the action
 * to ConscienceMall inside queued work.
 */
package com.example.mymod.mall;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** 客户端→服务端的商城请求：买月卡 / 退款 / 买墨镜 / 切换墨镜（购买可附带保险）。 */
public class ConscienceMallPacket {
    public enum Action {
        BUY_MONTHLY_CARD,
        REFUND,
        BUY_SHADES,
        TOGGLE_SHADES
    }

    private final Action action;
    private final boolean insured;

    public ConscienceMallPacket(Action action, boolean insured) {
        this.action = action;
        this.insured = insured;
    }

    public ConscienceMallPacket(FriendlyByteBuf buf) {
        // Reads in the same order toBytes writes: the action first, then the insured flag.
        this.action = buf.m_130066_(Action.class);
        this.insured = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(this.action);
        buf.writeBoolean(this.insured);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Mall calls run inside the queued work rather than directly in the handler, because they
        // change player data.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A packet without a sending player is dropped.
            if (sender == null) {
                return;
            }
            switch (action) {
                case BUY_MONTHLY_CARD -> ConscienceMall.buyMonthlyCard(sender, insured);
                // Refund and toggle ignore the insured flag.
                case REFUND -> ConscienceMall.refund(sender);
                case BUY_SHADES -> ConscienceMall.buyShades(sender, insured);
                case TOGGLE_SHADES -> ConscienceMall.toggleShades(sender);
            }
        });
        // Marked handled even when the mall refuses the action; a refusal shows only as a chat
        // message, or not at all.
        context.setPacketHandled(true);
        return true;
    }
}

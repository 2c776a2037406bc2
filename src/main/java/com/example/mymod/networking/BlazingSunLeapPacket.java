/*
 * Sends a player's leap or cavalry input to the server. BEGIN, RELEASE and CANCEL go to
 * BlazingSunLeapHandler, and STRIKE and STOMP go to IronCavalryHandler. The action travels as its
 * enum ordinal in a VarInt, followed by the target entity id, which only RELEASE uses.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class BlazingSunLeapPacket {
    public enum Action { BEGIN, RELEASE, CANCEL, STRIKE, STOMP }

    private final Action action;
    private final int targetEntityId;

    public BlazingSunLeapPacket(Action action, int targetEntityId) {
        this.action = action;
        this.targetEntityId = targetEntityId;
    }

    public BlazingSunLeapPacket(FriendlyByteBuf buffer) {
        int ordinal = buffer.m_130242_();
        // An ordinal outside the enum, such as 7 against five constants, decodes as CANCEL instead
        // of failing.
        this.action = ordinal >= 0 && ordinal < Action.values().length ? Action.values()[ordinal] : Action.CANCEL;
        this.targetEntityId = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(action.ordinal());
        buffer.m_130130_(targetEntityId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is resolved before queueing; when it is null nothing is queued, but the
        // packet is still marked handled.
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() -> {
                switch (action) {
                    case BEGIN -> BlazingSunLeapHandler.beginPlayer(player);
                    case RELEASE -> BlazingSunLeapHandler.releasePlayer(player, targetEntityId);
                    case CANCEL -> BlazingSunLeapHandler.cancelPlayer(player);
                    case STRIKE -> IronCavalryHandler.requestPlayerStrike(player);
                    case STOMP -> IronCavalryHandler.requestPlayerStomp(player);
                }
            });
        }
        context.setPacketHandled(true);
    }
}

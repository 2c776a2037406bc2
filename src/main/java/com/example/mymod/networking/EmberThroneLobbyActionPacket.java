/*
 * Carries a lobby action and an optional player id from a client to the server, where
 * EmberThroneRoomManager applies it for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record EmberThroneLobbyActionPacket(EmberThroneRoomAction action, UUID subjectId) {
    public EmberThroneLobbyActionPacket(FriendlyByteBuf buf) {
        // A presence flag comes before the id, so a null subjectId survives the round trip as
        // null.
        this(buf.m_130066_(EmberThroneRoomAction.class),
                buf.readBoolean() ? buf.m_130259_() : null);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeBoolean(subjectId != null);
        if (subjectId != null) buf.m_130077_(subjectId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Read inside the queued task; without a sending player the action is ignored.
            ServerPlayer player = context.getSender();
            if (player != null) EmberThroneRoomManager.handleAction(player, action, subjectId);
        });
        context.setPacketHandled(true);
    }
}

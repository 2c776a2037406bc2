/*
 * Carries a flying flag for an entity id and a player UUID to the client. toBytes writes the three
 * fields in the order the buffer constructor reads them, and handle forwards them unchecked to
 * ClientPacketHandler.syncGodformFlight as queued work.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncGodformFlightPacket(int entityId, UUID playerId, boolean flying) {
    public SyncGodformFlightPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130077_(this.playerId);
        buf.writeBoolean(this.flying);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientPacketHandler.syncGodformFlight(
                this.entityId, this.playerId, this.flying));
        context.setPacketHandled(true);
    }
}

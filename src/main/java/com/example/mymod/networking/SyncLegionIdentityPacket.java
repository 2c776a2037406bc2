/*
 * Carries an entity id, an owner UUID and a remove flag to the client. toBytes writes them in the
 * order the buffer constructor reads them, and handle forwards all three unchecked to
 * ClientPacketHandler.syncLegionIdentity as queued work.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncLegionIdentityPacket(int entityId, UUID ownerId, boolean remove) {
    public SyncLegionIdentityPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130077_(this.ownerId);
        buf.writeBoolean(this.remove);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientPacketHandler.syncLegionIdentity(
                this.entityId, this.ownerId, this.remove));
        context.setPacketHandled(true);
    }
}

/*
 * Record telling clients that a decoy appeared or went away. The three ints and the remove flag go
 * on the wire in component order, and handle forwards them to ClientPacketHandler.syncDecoy on the
 * client thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A phantom decoy appearing (decoy id, wielder entity id, duration) or going away (remove set,
 * variant 1 when it was shattered).
 */
public record SyncDecoyPacket(int decoyId, int playerId, int variant, boolean remove) {
    public SyncDecoyPacket(FriendlyByteBuf buf) {
        // The three int reads map by position to decoyId, playerId and variant; because all three
        // share one type, swapping the writes in toBytes would mix these values up without any
        // decode error.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.decoyId);
        buf.m_130130_(this.playerId);
        buf.m_130130_(this.variant);
        buf.writeBoolean(this.remove);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.syncDecoy(this.decoyId, this.playerId, this.variant, this.remove)));
        context.setPacketHandled(true);
    }
}

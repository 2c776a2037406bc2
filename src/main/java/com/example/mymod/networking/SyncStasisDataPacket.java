/*
 * Record of seven HUD values sent to the client, where handle passes them in component order to
 * ClientStasisData.updateData. The buffer constructor and toBytes are the whole wire format.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientStasisData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The wearer's stasis gauge for the HUD: current and maximum stasis, broken timer, pieces worn,
 * rejection threshold, reshape stage and whether the cocoon is armed.
 */
public record SyncStasisDataPacket(float currentStasis, float maxStasis, int brokenTimerTicks, int pieces,
                                   float rejectionThreshold, int reshape, boolean cocoonArmed) {
    public SyncStasisDataPacket(FriendlyByteBuf buf) {
        // Read order is float, float, int, int, float, int, boolean. brokenTimerTicks and pieces
        // share a type and sit next to each other, so a swap in toBytes would go unnoticed.
        this(buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.m_130242_(), buf.readFloat(),
                buf.m_130242_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.currentStasis);
        buf.writeFloat(this.maxStasis);
        buf.m_130130_(this.brokenTimerTicks);
        buf.m_130130_(this.pieces);
        buf.writeFloat(this.rejectionThreshold);
        buf.m_130130_(this.reshape);
        buf.writeBoolean(this.cocoonArmed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queued to the client's main thread; on a dedicated server the CLIENT check keeps
        // ClientStasisData from loading.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientStasisData.updateData(this.currentStasis, this.maxStasis, this.brokenTimerTicks,
                        this.pieces, this.rejectionThreshold, this.reshape, this.cocoonArmed)));
        context.setPacketHandled(true);
    }
}

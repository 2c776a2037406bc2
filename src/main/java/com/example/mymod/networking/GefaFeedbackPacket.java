/*
 * Carries a blocked damage amount and a reward index to the client.
 * GefaFeedbackRenderer.triggerFeedback receives both on the main thread of a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.client.GefaFeedbackRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client how much damage Gefa blocked and which reward (0 to 3) it triggered.
 */
public record GefaFeedbackPacket(float damage, int rewardIndex) {
    public GefaFeedbackPacket(FriendlyByteBuf buf) {
        // Read order, float then int, mirrors toBytes. The index is passed on as sent, with no
        // range check here.
        this(buf.readFloat(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.damage);
        buf.m_130130_(this.rewardIndex);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GefaFeedbackRenderer.triggerFeedback(this.damage, this.rewardIndex)));
        context.setPacketHandled(true);
    }
}

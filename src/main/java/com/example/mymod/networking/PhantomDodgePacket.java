/*
 * Record that tells the client an entity dodged in a direction; handle checks the direction and
 * then calls PhantomCloakFx.dodge on the main thread, on the client dist only.
 */
package com.example.mymod.networking;

import com.example.mymod.cloak.client.PhantomCloakFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PhantomDodgePacket(int entity, int dir) {
    public PhantomDodgePacket(FriendlyByteBuf buffer) {
        // As in encode, the direction is offset by one on the wire, so -1 is sent as 0 and read
        // back as -1.
        this(buffer.m_130242_(), buffer.m_130242_() - 1);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entity);
        buffer.m_130130_(dir + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Only directions from -1 through 255 reach the effect; other values are dropped.
            if (dir < -1 || dir > 255) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhantomCloakFx.dodge(entity, dir));
        });
        context.setPacketHandled(true);
    }
}

/*
 * Client-bound packet holding a single entity id, which handle passes to StarlightAuraFx.dodge on
 * the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.armor.client.StarlightAuraFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells nearby clients that the wearer with this entity id just dodged, for the aura's flare.
 */
public class StarlightDodgePacket {
    private final int entityId;

    public StarlightDodgePacket(int entityId) {
        this.entityId = entityId;
    }

    public StarlightDodgePacket(FriendlyByteBuf buffer) {
        // Reads the one int that toBytes writes; both sides must use the matching encoding calls
        // or the id decodes wrong.
        this.entityId = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A server receiving this does nothing because of the CLIENT check, and the inner supplier
        // delays loading the client effect class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StarlightAuraFx.dodge(entityId)));
        context.setPacketHandled(true);
        return true;
    }
}

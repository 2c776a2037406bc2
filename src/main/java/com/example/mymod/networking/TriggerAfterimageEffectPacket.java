/*
 * Client-bound pair of ints, an entity id and a tick count, which handle forwards to
 * AfterimageRenderer.startEffect on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.AfterimageRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts the afterimage trail of the entity with this id for the given number of ticks.
 */
public class TriggerAfterimageEffectPacket {
    private final int entityId;
    private final int ticks;

    public TriggerAfterimageEffectPacket(int entityId, int ticks) {
        this.entityId = entityId;
        this.ticks = ticks;
    }

    public TriggerAfterimageEffectPacket(FriendlyByteBuf buffer) {
        // Both values are ints read in order, the entity id and then the ticks; toBytes must write
        // them the same way, since a swap would decode without error.
        this.entityId = buffer.m_130242_();
        this.ticks = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(ticks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Skipped outside the client dist, and the inner supplier delays loading the renderer
        // class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                AfterimageRenderer.startEffect(entityId, ticks)));
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Record of an entity id and an on/off flag, sent to clients and handed to
 * TianshuComboSoundManager.update on the client thread.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.client.TianshuComboSoundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts (true) or stops (false) the Tianshu combo sound of the player with this entity id.
 */
public record TianshuComboSoundPacket(int entityId, boolean active) {
    public TianshuComboSoundPacket(FriendlyByteBuf buffer) {
        // The id is read before the flag, in the same order toBytes writes them.
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeBoolean(active);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier keeps the client sound manager unloaded on a server, where this call
        // does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TianshuComboSoundManager.update(entityId, active)));
        context.setPacketHandled(true);
        return true;
    }
}

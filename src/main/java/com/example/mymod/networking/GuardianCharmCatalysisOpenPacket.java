/*
 * Tells the client to open the catalysis view for a guardian charm, identified by UUID, along with
 * the ticks left. handle queues ClientPacketHandler.openGuardianCharmCatalysis without any dist
 * check.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GuardianCharmCatalysisOpenPacket(UUID charmId, long remainingTicks) {
    public GuardianCharmCatalysisOpenPacket(FriendlyByteBuf buffer) { this(buffer.m_130259_(), buffer.m_130258_()); }
    /**
     * A negative remaining time is sent as 0.
     */
    public void toBytes(FriendlyByteBuf buffer) { buffer.m_130077_(charmId); buffer.m_130103_(Math.max(0L, remainingTicks)); }
    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        c.enqueueWork(() -> ClientPacketHandler.openGuardianCharmCatalysis(this));
        c.setPacketHandled(true);
    }
}

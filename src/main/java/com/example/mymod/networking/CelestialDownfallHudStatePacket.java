/*
 * Tells clients which target a Celestial Downfall HUD should track for an entity, and for how
 * long. The entity id and duration travel as VarInts around the target UUID, in the same order on
 * both sides. handle passes all three, unchecked, to CelestialDownfallHudRenderer.updateTarget on
 * the client only.
 */
package com.example.mymod.networking;

import com.example.mymod.celestial.client.CelestialDownfallHudRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CelestialDownfallHudStatePacket {
    private final int entityId;
    private final UUID targetId;
    private final int durationTicks;

    public CelestialDownfallHudStatePacket(int entityId, UUID targetId, int durationTicks) {
        this.entityId = entityId;
        this.targetId = targetId;
        this.durationTicks = durationTicks;
    }

    public CelestialDownfallHudStatePacket(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the buffer is read in toBytes order.
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(targetId);
        buffer.m_130130_(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialDownfallHudRenderer.updateTarget(entityId, targetId, durationTicks)));
        context.setPacketHandled(true);
        return true;
    }
}

/*
 * Sent to the client, where handle queues ClientPacketHandler.playLegionSocialVisual. The
 * animation crosses the wire as its ordinal and is rebuilt through
 * LegionSocialAnimation.fromNetworkId.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/**
 * Visual-only social reaction for an entity: an animation and a text, each with its duration in ticks.
 */
public record LegionSocialVisualPacket(int entityId, LegionSocialAnimation animation,
        int animationTicks, Component text, int textTicks) {
    public LegionSocialVisualPacket(FriendlyByteBuf buffer) {
        // Reads the entity id, animation id, animation ticks, text component and text ticks in the
        // order toBytes writes them.
        this(buffer.m_130242_(), LegionSocialAnimation.fromNetworkId(buffer.m_130242_()),
                buffer.m_130242_(), buffer.m_130238_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // The ordinal written here relies on fromNetworkId mapping each ordinal back to the same
        // constant.
        buffer.m_130130_(entityId); buffer.m_130130_(animation.ordinal());
        buffer.m_130130_(animationTicks); buffer.m_130083_(text);
        buffer.m_130130_(textTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playLegionSocialVisual(this));
        context.setPacketHandled(true);
    }
}

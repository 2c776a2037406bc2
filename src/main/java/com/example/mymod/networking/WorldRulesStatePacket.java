/*
 * Carries the rule bits and the receiver's edit permission to the client, where
 * WorldRulesClient.arrive gets both on the client thread. The buffer constructor reads the int and
 * then the boolean, the order encode writes them in.
 */
package com.example.mymod.networking;

import com.example.mymod.rules.client.WorldRulesClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's answer to WorldRulesPacket: the rule bits and whether this player may edit them.
 */
public record WorldRulesStatePacket(int bits, boolean canEdit) {
    public WorldRulesStatePacket(FriendlyByteBuf buffer) {
        // The rule set travels as a single int, so it has room for at most 32 flags.
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.bits);
        buffer.writeBoolean(this.canEdit);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                WorldRulesClient.arrive(this.bits, this.canEdit)));
        context.setPacketHandled(true);
    }
}

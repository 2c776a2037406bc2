/*
 * Carries one player's UUID and an optional title component from server to clients. A boolean
 * written before the component marks whether a title follows, so a null title survives the round
 * trip.
 */
package com.example.mymod.title;

import com.example.mymod.title.client.ClientTitleNames;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TitleNamePacket(UUID player, Component title) {
    public TitleNamePacket(FriendlyByteBuf buffer) {
        // Reads fields in the order toBytes writes them: UUID, then the flag, then the component
        // only when the flag is true.
        this(buffer.m_130259_(), buffer.readBoolean() ? buffer.m_130238_() : null);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(player);
        buffer.writeBoolean(title != null);
        if (title != null) {
            buffer.m_130083_(title);
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued on the context and runs only on the client dist, where
        // ClientTitleNames receives the pair.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTitleNames.accept(player, title)));
        context.setPacketHandled(true);
        return true;
    }
}

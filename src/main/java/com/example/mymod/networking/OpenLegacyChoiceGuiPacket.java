/*
 * Sends a list of resource locations offered for a legacy choice to the client, where handle opens
 * the choice screen through ClientPacketHandler.openLegacyChoiceScreen on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class OpenLegacyChoiceGuiPacket {
    private static final int MAX_OFFER = 32;
    private final List<ResourceLocation> offer;

    public OpenLegacyChoiceGuiPacket(List<ResourceLocation> offer) {
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not
        // change what is sent; it also throws on null elements.
        this.offer = List.copyOf(offer);
    }

    public OpenLegacyChoiceGuiPacket(FriendlyByteBuf buffer) {
        // Only the starting capacity is capped by MAX_OFFER: a size of 40 starts at 32 and the
        // list grows to hold all 40.
        this.offer = buffer.m_236838_(size -> new ArrayList<>(Math.min(size, MAX_OFFER)), FriendlyByteBuf::m_130281_);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_236828_(this.offer, FriendlyByteBuf::m_130085_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openLegacyChoiceScreen(offer));
        context.setPacketHandled(true);
        return true;
    }
}

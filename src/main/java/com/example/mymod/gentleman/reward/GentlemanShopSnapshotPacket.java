/*
 * Carries the medal shop's state from server to client: whether to open the screen, the medal
 * count, a set of unavailable offer ids and the shopkeeper name. On the client it is handed to
 * GentlemanMedalShopScreen on the main thread.
 */
package com.example.mymod.gentleman.reward;

import com.example.mymod.gentleman.client.GentlemanMedalShopScreen;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanShopSnapshotPacket(boolean openScreen, int medals,
                                          Set<String> unavailable, String shopkeeper) {
    public GentlemanShopSnapshotPacket(FriendlyByteBuf buffer) {
        // Reads the fields in exactly the order encode writes them. The string limits of 64 and 24
        // characters must match on both sides.
        this(buffer.readBoolean(), buffer.m_130242_(),
                new HashSet<>(buffer.m_236845_(b -> b.m_130136_(64))), buffer.m_130136_(24));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.m_130130_(medals);
        buffer.m_236828_(unavailable, (b, s) -> b.m_130072_(s, 64));
        buffer.m_130072_(shopkeeper, 24);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> GentlemanMedalShopScreen.accept(this)));
        supplier.get().setPacketHandled(true);
    }
}

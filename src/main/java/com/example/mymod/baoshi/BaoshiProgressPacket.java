/*
 * Carries the bao progress value from server to client as a varint, where handle stores it in a
 * static field read by clientBao. Values outside -1..107 are stored as -1, which stands for no
 * progress to show.
 */
package com.example.mymod.baoshi;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BaoshiProgressPacket(int bao) {
    /**
     * Volatile because it is written in queued network work and read elsewhere.
     */
    private static volatile int clientBao = -1;
    public BaoshiProgressPacket(FriendlyByteBuf buffer) { this(buffer.m_130242_()); }
    public void encode(FriendlyByteBuf buffer) { buffer.m_130130_(bao); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        // Applied through enqueueWork rather than directly on the network thread.
        contextSupplier.get().enqueueWork(() -> clientBao = bao >= -1 && bao <= 107 ? bao : -1);
        contextSupplier.get().setPacketHandled(true);
    }
    public static int clientBao() { return clientBao; }
    public static void clearClient() { clientBao = -1; }
}

/*
 * Carries a mode and two integer counters from the server to the client state holder. The buffer
 * constructor reads mode, cooldownTicks and integrity in the same order toBytes writes them, and
 * handle hands the decoded record to DoriaClientState on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.client.DoriaClientState;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaStatePacket(Mode mode, int cooldownTicks, int integrity) {
    /**
     * Rejects a null mode at construction, so toBytes never has to write a missing enum value.
     */
    public DoriaStatePacket {
        mode = Objects.requireNonNull(mode, "mode");
    }

    public DoriaStatePacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(Mode.class), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(mode); buf.m_130130_(cooldownTicks); buf.m_130130_(integrity);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DoriaClientState.accept(this)));
        context.setPacketHandled(true);
    }

    public enum Mode { NONE, SANCTUARY, RELIC }
}

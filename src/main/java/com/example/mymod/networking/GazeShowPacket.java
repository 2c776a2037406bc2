/*
 * Lets the server force a gaze phenomenon by name on the client. GazeDirector.force runs with that
 * name on the client's main thread, only on a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.watcherhelmet.client.GazeDirector;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Makes the client start the named gaze phenomenon at once (the fwgaze show command).
 */
public record GazeShowPacket(String phenomenon) {
    public GazeShowPacket(FriendlyByteBuf buf) {
        // Reads at most 64 characters, the same limit toBytes writes with.
        this(buf.m_130136_(64));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(this.phenomenon, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GazeDirector.force(this.phenomenon)));
        context.setPacketHandled(true);
    }
}

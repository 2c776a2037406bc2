/*
 * Carries one dialogue line from server to client. encode writes the three fields, and the buffer
 * constructor reads them back in that order. handle shows the line on the client's main thread.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanDialogueHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One spoken line for the dialogue overlay: narration or the knight, the translation key, and how
 * many ticks it stays fully shown.
 */
public record GentlemanLinePacket(boolean narration, String key, int stay) {
    public GentlemanLinePacket(FriendlyByteBuf buf) {
        // Fields must be read in exactly the order encode writes them.
        this(buf.readBoolean(), buf.m_130136_(128), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(narration);
        // Both sides pass 128, and the two must match.
        buf.m_130072_(key, 128);
        buf.m_130130_(stay);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor runs the call only on the client, so a dedicated server never touches
        // GentlemanDialogueHud.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GentlemanDialogueHud.show(this)));
        context.setPacketHandled(true);
    }
}

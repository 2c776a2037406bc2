/*
 * Sends a line of dialogue for client subtitles: speaker, a text key, up to four string arguments,
 * a colour, a tick count and an italic flag. encode and the buffer constructor use the same length
 * limits, 128 for speaker, 160 for key and 64 per argument. handle passes the record to
 * UnsettingSubtitles on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.unsetting.client.UnsettingSubtitles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One spoken line, sent as a key with up to four arguments.
 */
public record UnsettingWordsPacket(String speaker, String key, List<String> args, int colour, int ticks, boolean italic) {
    public UnsettingWordsPacket(FriendlyByteBuf buf) {
        // read(buf) runs between the key and the colour, matching where encode writes the argument
        // count and arguments.
        this(buf.m_130136_(128), buf.m_130136_(160), read(buf), buf.readInt(), buf.m_130242_(), buf.readBoolean());
    }

    private static List<String> read(FriendlyByteBuf buf) {
        // At most four arguments are read, whatever count arrives, and each is limited to 64
        // characters.
        int n = Math.min(4, buf.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(64));
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(speaker, 128);
        buf.m_130072_(key, 160);
        // Arguments after the fourth are not sent; for six arguments, n is 4 and the count written
        // is 4.
        int n = Math.min(4, args.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(args.get(i), 64);
        // The colour is written as a full int, so all 32 bits arrive unchanged.
        buf.writeInt(colour);
        buf.m_130130_(ticks);
        buf.writeBoolean(italic);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var c = ctx.get();
        // DistExecutor keeps the client subtitle class from being loaded on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UnsettingSubtitles.accept(this)));
        c.setPacketHandled(true);
    }
}

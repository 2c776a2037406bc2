/*
 * Sends the arena's history of editions plus two title totals to the client. Each Edition writes
 * and reads its thirteen fields in one fixed order. The outer packet writes the edition list as a
 * count followed by each entry, then the two totals, and the buffer constructor reverses that with
 * a size check. handle forwards the decoded record to ArenaFans, on the client only.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaFans;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaFansPacket(List<Edition> editions, int titlesLeft, int titlesRight) {

    public record Edition(int number, int champion, int winsLeft, int winsRight,
            String format, int venue, int mvpUnit, int mvpSide, float mvpDealt, int gods,
            boolean comeback, boolean knight, long when) {

        /**
         * Field order here must mirror write below, and format uses the same 64 limit that write
         * uses.
         */
        static Edition read(FriendlyByteBuf buf) {
            return new Edition(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readFloat(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean(), buf.readLong());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(number); buf.m_130130_(champion);
            buf.m_130130_(winsLeft); buf.m_130130_(winsRight);
            buf.m_130072_(format, 64); buf.m_130130_(venue);
            buf.m_130130_(mvpUnit); buf.m_130130_(mvpSide); buf.writeFloat(mvpDealt);
            buf.m_130130_(gods);
            buf.writeBoolean(comeback); buf.writeBoolean(knight); buf.writeLong(when);
        }
    }

    /**
     * The receiver rejects more than 64 editions, while encode writes whatever list it is given,
     * so senders must trim to this size first.
     */
    static final int MAX_EDITIONS = 64;

    public EmberArenaFansPacket(FriendlyByteBuf buf) {
        this(read(buf, MAX_EDITIONS, Edition::read),
                buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_236828_(editions, (write, edition) -> edition.write(write));
        buf.m_130130_(titlesLeft); buf.m_130130_(titlesRight);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaFans.receive(this)));
        context.setPacketHandled(true);
    }

    /**
     * Reads a count and throws IllegalArgumentException if it is negative or above max; otherwise
     * calls reader that many times. For example, a count of 3 with max 64 yields three editions,
     * returned as an unmodifiable copy.
     */
    private static <T> List<T> read(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int count = buf.m_130242_();
        if (count < 0 || count > max) throw new IllegalArgumentException("Oversized ember arena fans");
        List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(reader.apply(buf));
        return List.copyOf(out);
    }
}

/*
 * Sends a run's results to the report screen as an int array, each named constant being an index
 * into it. encode writes the array length and then every value. The reader rebuilds an array at
 * least SIZE long, fills it with -1, and reads at most 64 values. get returns -1 for indices past
 * the end. handle passes the packet to UnsettingReportScreen on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.unsetting.client.UnsettingReportScreen;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The tally of a run, shown on the report screen.
 */
public record UnsettingTallyPacket(int[] values) {
    /**
     * Indices into values. Slots 5, 6, 8 and 9 have no named constant here but are still sent and
     * read like the others.
     */
    public static final int TOTAL = 0;
    public static final int TRIAL = 1;
    public static final int SIEGE = 2;
    public static final int KING = 3;
    public static final int CHAMPION = 4;
    public static final int PHASE = 7;
    public static final int DEATHS = 10;
    public static final int CHECKPOINTS = 11;
    public static final int KINGDOM_FALLEN = 12;
    public static final int REBELS_FALLEN = 13;
    public static final int LEGION_LOST = 14;
    public static final int LEGION_ALIVE = 15;
    public static final int PARTY_KILLS = 16;
    public static final int SPEARS_LEFT = 17;
    public static final int SPEARS_USED = 18;
    public static final int KNIGHT_FELL = 19;
    public static final int PARTY = 20;
    public static final int REHEARSAL = 21;
    public static final int BEST = 22;
    public static final int CLEARS = 23;
    public static final int NEW_BEST = 24;
    public static final int SIGNALS = 25;

    /**
     * Minimum length of a decoded array, so every named index is inside it even when fewer values
     * arrive.
     */
    public static final int SIZE = 26;

    public UnsettingTallyPacket(FriendlyByteBuf buf) {
        this(read(buf));
    }

    private static int[] read(FriendlyByteBuf buf) {
        // Example: a count of 10 gives a 26-slot array with slots 10 to 25 left at -1; a count of
        // 40 gives 40 slots; a count above 64 reads only 64 values. A negative count reads nothing
        // and leaves all 26 slots at -1.
        int count = Math.min(64, buf.m_130242_());
        int[] v = new int[Math.max(SIZE, count)];
        // Slots not sent stay -1
        Arrays.fill(v, -1);
        for (int i = 0; i < count; i++) v[i] = buf.readInt();
        return v;
    }

    public void encode(FriendlyByteBuf buf) {
        // The full array length is written with no cap; the reader stops at 64 values.
        buf.m_130130_(values.length);
        for (int v : values) buf.writeInt(v);
    }

    /** A value, {@code -1} where the packet has none. */
    public int get(int i) {
        // Only the upper bound is checked; a negative index is not handled here.
        return i < values.length ? values[i] : -1;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var c = ctx.get();
        // DistExecutor keeps the client screen class from being loaded on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> UnsettingReportScreen.arrive(this)));
        c.setPacketHandled(true);
    }
}

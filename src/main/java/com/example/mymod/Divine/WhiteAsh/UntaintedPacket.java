package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.WhiteAsh.client.UntaintedFx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * White Ash's quench field, told to everyone watching: which blocks the
 * wearer quenched this tick and what they were (at most 96 entries).
 * On the client the entries are handed to {@link UntaintedFx}.
 */
public record UntaintedPacket(List<Quenched> quenched) {

    public enum Kind { FIRE, SOUL_FIRE, LAVA }

    /**
     * @param height fluid height of quenched lava, 0 for fire; sent in
     *               sixteenths.
     */
    public record Quenched(BlockPos pos, Kind kind, float height) {}

    /**
     * Per-packet cap. Both encode and read clamp to it, and WhiteAshHandler stops collecting at
     * it.
     */
    public static final int MAX = 96;

    public UntaintedPacket(FriendlyByteBuf buf) {
        this(read(buf));
    }

    private static List<Quenched> read(FriendlyByteBuf buf) {
        // A larger count read from the buffer is clamped, so the list never holds more than MAX
        // entries.
        int count = Math.min(buf.m_130242_(), MAX);
        List<Quenched> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos pos = buf.m_130135_();
            Kind kind = buf.m_130066_(Kind.class);
            // Field order must match encode: pos, kind, height. Height arrives as sixteenths, so
            // 14 becomes 0.875.
            float height = buf.readUnsignedByte() / 16f;
            list.add(new Quenched(pos, kind, height));
        }
        return list;
    }

    public void encode(FriendlyByteBuf buf) {
        // Entries past MAX are dropped, not split into another packet.
        int count = Math.min(quenched.size(), MAX);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Quenched q = quenched.get(i);
            buf.m_130064_(q.pos());
            buf.m_130068_(q.kind());
            // Rounded and clamped to 0..16. A height of 0.9 sends round(14.4) = 14, and anything
            // above 1 sends 16.
            buf.writeByte(Math.max(0, Math.min(16, Math.round(q.height() * 16f))));
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the main thread and only on the client dist, so a dedicated server never touches
        // UntaintedFx.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> UntaintedFx.accept(quenched)));
        context.setPacketHandled(true);
    }
}

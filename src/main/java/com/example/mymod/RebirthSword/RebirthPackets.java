/*
 * Network messages for the Rebirth Sword. Input carries a client action kind to the server and
 * calls RebirthCombat.input on the main thread. Visual carries effect data from server to client
 * and passes it to RebirthClient.accept. Both handlers queue their work and mark the packet
 * handled right away.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.RebirthSword.client.RebirthClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class RebirthPackets {
    private RebirthPackets() {}

    public record Input(int kind) {
        public static final int PRESS = 0;
        public static final int CAST = 1;

        /**
         * kind travels as one byte, so only values from -128 to 127 survive; PRESS and CAST fit.
         */
        public Input(FriendlyByteBuf buf) { this(buf.readByte()); }
        public void encode(FriendlyByteBuf buf) { buf.writeByte(kind); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // The sender is read before queuing, and a null sender does nothing.
            ctx.get().enqueueWork(() -> { if (player != null) RebirthCombat.input(player, kind); });
            ctx.get().setPacketHandled(true);
        }
    }

    public record Visual(
        int kind, int entity, int step, long seed, double x, double y, double z,
        float yaw, int count, int target, int[] ids, long flags
    ) {
        public static final int STRIKE = 0, HIT = 1, MARK = 2, START = 3, RAIN = 4, RETURN = 5, END = 6,
            PARRY = 7;
        /**
         * encode writes at most 48 ids, and readIds caps a larger declared count to the same
         * limit.
         */
        private static final int MAX_IDS = 48;
        /**
         * The read order must match encode field for field.
         */
        public Visual(FriendlyByteBuf buf) {
            this(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readLong(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.m_130242_(), buf.m_130242_(), readIds(buf), buf.readLong());
        }

        private static int[] readIds(FriendlyByteBuf buf) {
            int size = Math.min(MAX_IDS, buf.m_130242_());
            int[] values = new int[size];
            for (int i = 0; i < size; i++) values[i] = buf.m_130242_();
            return values;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind); buf.m_130130_(entity); buf.writeByte(step); buf.writeLong(seed);
            buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); buf.writeFloat(yaw);
            buf.m_130130_(count); buf.m_130130_(target);
            int size = Math.min(MAX_IDS, ids.length);
            buf.m_130130_(size);
            for (int i = 0; i < size; i++) buf.m_130130_(ids[i]);
            buf.writeLong(flags);
        }

        /**
         * A minimal Visual: target -1 and no ids.
         */
        public static Visual of(int kind, int entity) {
            return new Visual(kind, entity, 0, 0L, 0, 0, 0, 0, 0, -1, new int[0], 0L);
        }

        /**
         * Bits 64 and above report false. With flags 0b1000, bit 3 is true.
         */
        public boolean flagged(int bit) { return bit < Long.SIZE && (flags >>> bit & 1L) != 0L; }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Only kinds 0 to 7, STRIKE through PARRY, reach RebirthClient, and only on the
                // client distribution.
                if (kind >= 0 && kind <= 7) {
                    Runnable accept = () -> RebirthClient.accept(this);
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> accept);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

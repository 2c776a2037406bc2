/*
 * Defines the two network messages of the judgment weapon. Input carries a player's input kind
 * from client to server, where it is passed to JudgmentMelee on the main thread. Visual carries a
 * visual cue from server to client, where it is passed to JudgmentClient. Each record decodes in
 * its buffer constructor and encodes in encode, and the two orders must match field for field.
 */
package com.example.mymod.trident;

import com.example.mymod.trident.client.JudgmentClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class JudgmentPackets {

    private JudgmentPackets() {
    }

    /**
     * 玩家输入：0 按下 1 蓄力 2 释放 3 撤回。
     */
    public record Input(int kind) {
        public static final int PRESS = 0;
        public static final int CHARGE = 1;
        public static final int RELEASE = 2;
        public static final int CANCEL = 3;

        /**
         * Reads one signed byte; encode writes only the low 8 bits of kind, so 200 would arrive as
         * -56.
         */
        public Input(FriendlyByteBuf buffer) {
            this(buffer.readByte());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeByte(kind);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // The sender is read here and captured, the work runs later on the main thread, and a
            // null sender is ignored.
            ServerPlayer player = context.get().getSender();
            context.get().enqueueWork(() -> {
                if (player != null) {
                    JudgmentMelee.input(player, kind);
                }
            });
            context.get().setPacketHandled(true);
        }
    }

    /** 只是一条客户端视觉提示，交给客户端表演。 */
    public record Visual(int kind, int entity, int step, long seed,
                         double x, double y, double z, float yaw, float power,
                         int count, int[] ids) {
        public static final int STRIKE = 0;
        public static final int HIT = 1;
        public static final int CHARGE = 2;
        public static final int UNCHARGE = 3;
        public static final int STORM = 4;
        public static final int BOLT = 5;
        public static final int CLOSE = 6;
        public static final int ABORT = 7;
        public static final int REFUSE = 8;

        /**
         * Equal to JudgmentRules.STEPS, one past the last combo step index 3.
         */
        public static final int SPIN_STEP = JudgmentRules.STEPS;

        /**
         * The field order here must mirror encode exactly.
         */
        public Visual(FriendlyByteBuf buffer) {
            this(buffer.readByte(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readLong(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
                    buffer.m_130242_(), readIds(buffer));
        }

        /**
         * Cap on ids both written and read, which bounds the array built from the count on the
         * wire.
         */
        private static final int MAX_IDS = 48;

        private static int[] readIds(FriendlyByteBuf buffer) {
            int[] ids = new int[Math.min(MAX_IDS, buffer.m_130242_())];
            for (int index = 0; index < ids.length; index++) {
                ids[index] = buffer.m_130242_();
            }
            return ids;
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeByte(kind);
            buffer.m_130130_(entity);
            buffer.m_130130_(step);
            buffer.writeLong(seed);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            buffer.writeFloat(yaw);
            buffer.writeFloat(power);
            buffer.m_130130_(count);
            // Only the first 48 ids are sent, and the count written matches, so the reader
            // consumes exactly what was written.
            int send = Math.min(MAX_IDS, ids.length);
            buffer.m_130130_(send);
            for (int index = 0; index < send; index++) {
                buffer.m_130130_(ids[index]);
            }
        }

        /**
         * A cue with only kind and entity set; every other field is zero and the id array is
         * empty.
         */
        public static Visual of(int kind, int entity) {
            return new Visual(kind, entity, 0, 0L, 0, 0, 0, 0, 0, 0, new int[0]);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> {
                // Kinds outside STRIKE to REFUSE, 0 to 8, are dropped.
                if (kind < STRIKE || kind > REFUSE) {
                    return;
                }
                // DistExecutor keeps the JudgmentClient call from running on a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JudgmentClient.accept(this));
            });
            context.get().setPacketHandled(true);
        }
    }
}

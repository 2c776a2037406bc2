/*
 * Each record is one lance message, with a constructor that reads it from a buffer and an encode
 * that writes it back. Both must keep their fields in the same order. The handle methods queue
 * work onto the main game thread and mark the packet handled at once. State, Visual, Cue and Mark
 * are run only on the client, through client-side classes. Input goes the other way and is passed
 * to LanceCombat for the sending player.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.gentleman.lance.client.LanceFx;
import com.example.mymod.gentleman.lance.client.LancePresentation;
import com.example.mymod.gentleman.lance.client.LanceShouts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The lance's network messages: input from the client, state and cues from
 * the server.
 */
public final class LancePackets {
    private LancePackets() {}

    /** The lance status the client shows on its HUD. */
    public record State(int chosen, int cooldown, int cooldownTotal, int skill, int stage,
                        int jumps, int waves, int kills, float shield, float shieldMax,
                        float valor, float constancy, int lockedSlot,
                        int remaining) {
        /**
         * Starting status before any real state arrives. cooldownTotal is 1 rather than 0, and
         * valor, constancy and lockedSlot start at -1.
         */
        public static final State EMPTY = new State(0, 0, 1, 0, 0, 0, 0, 0, 0f, 0f, -1f, -1f, -1, 0);

        /**
         * Reads fields in exactly the order encode writes them, so a field added to one must be
         * added to the other in the same place.
         */
        public State(FriendlyByteBuf b) {
            this(b.readByte(), b.m_130242_(), b.m_130242_(), b.readByte(), b.readByte(), b.readByte(),
                    b.readByte(), b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readByte(),
                    b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            // writeByte keeps only the low eight bits and readByte sign-extends, so byte fields
            // round-trip only within -128..127. For example, lockedSlot -1 arrives as -1, but a
            // value of 200 would arrive as -56.
            b.writeByte(chosen); b.m_130130_(cooldown); b.m_130130_(cooldownTotal);
            b.writeByte(skill); b.writeByte(stage); b.writeByte(jumps); b.writeByte(waves); b.m_130130_(kills);
            b.writeFloat(shield); b.writeFloat(shieldMax); b.writeFloat(valor); b.writeFloat(constancy);
            b.writeByte(lockedSlot); b.m_130130_(remaining);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork defers to the main thread, and DistExecutor runs the lambda only on the
            // client, so a server never loads LanceClient.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LanceClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** An action an entity plays, shown by the client. */
    public record Visual(int entityId, int action, int flags, Vec3 point, float yaw) {
        /**
         * Field order here matches encode: id, action, flags, the point's x, y and z, then yaw.
         */
        public Visual(FriendlyByteBuf b) { this(b.m_130242_(), b.readByte(), b.readByte(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat()); }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId); b.writeByte(action); b.writeByte(flags);
            // The point is sent as three full doubles, so its position arrives unrounded.
            b.writeDouble(point.f_82479_); b.writeDouble(point.f_82480_); b.writeDouble(point.f_82481_); b.writeFloat(yaw);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LancePresentation.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** A shout or parry cue on an entity, handled by the client. */
    public record Cue(int entityId, int kind, int arg) {
        /**
         * Values for kind. arg is a varying extra whose meaning LanceShouts decides.
         */
        public static final int SHOUT = 0;
        public static final int PARRY = 1;

        public Cue(FriendlyByteBuf b) { this(b.m_130242_(), b.readByte(), b.m_130242_()); }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId); b.writeByte(kind); b.m_130130_(arg);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LanceShouts.cue(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The fragrance stacks on a marked entity, shown by the client. */
    public record Mark(int entityId, int stacks, int ticks) {
        public Mark(FriendlyByteBuf b) { this(b.m_130242_(), b.readByte(), b.m_130242_()); }
        /**
         * stacks goes as a single byte, so it holds the same -128..127 range as the other byte
         * fields.
         */
        public void encode(FriendlyByteBuf b) { b.m_130130_(entityId); b.writeByte(stacks); b.m_130130_(ticks); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LanceFx.mark(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** One input event from the client, with the client's {@code sequence} stamp. */
    public record Input(int kind, long sequence) {
        /**
         * Values for kind, each sent as one byte. sequence is the client's own stamp and is passed
         * through unchanged.
         */
        public static final int ATTACK_PRESS = 0;
        public static final int ATTACK_RELEASE = 1;
        public static final int USE_TAP = 2;
        public static final int USE_HOLD = 3;
        public static final int USE_PRESS = 4;

        public Input(FriendlyByteBuf b) { this(b.readByte(), b.m_130258_()); }

        public void encode(FriendlyByteBuf b) { b.writeByte(kind); b.m_130103_(sequence); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is taken before the work is queued. getSender is null for a packet not
            // sent by a player, and in that case the queued work does nothing.
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> { if (sender != null) LanceCombat.input(sender, kind, sequence); });
            ctx.get().setPacketHandled(true);
        }
    }
}

/*
 * Defines the byte layouts for the glaive's network messages: an attack or use input record and a
 * set of records for visuals, motion phases, self strikes, blow chains, commands, air sessions,
 * impacts, holds and the blade. Each record has a decoding constructor that reads its fields in
 * exactly the order its encode method writes them, so the two must always be changed together.
 * Input's handler queues the sender's input for GlaiveCombat. Every other handler forwards the
 * decoded record to GlaiveClient or GlaiveGradeHud, but only on the client distribution. Every
 * handler marks its packet as handled.
 */
package com.example.mymod.glaive;

import com.example.mymod.glaive.client.GlaiveClient;
import com.example.mymod.glaive.client.GlaiveGradeHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class GlaivePackets {
    /**
     * The private constructor keeps this holder of nested records from being instantiated outside
     * the class.
     */
    private GlaivePackets() {}

    /** A wielder's attack or use input, sent from the client to the server. */
    public record Input(int kind, long sequence, float yaw, float pitch) {
        /**
         * kind goes on the wire as one byte and is read back signed, so any kind code must fit in
         * -128..127.
         */
        public static final int ATTACK = 0;
        public static final int USE = 1;

        public Input(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so these reads happen in the same order
            // encode writes: kind, sequence, yaw, pitch.
            this(buf.readByte(), buf.m_130258_(), buf.readFloat(), buf.readFloat());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.m_130103_(sequence);
            buf.writeFloat(yaw);
            buf.writeFloat(pitch);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is fetched on the network thread before queuing; if it is null, the
            // queued task does nothing.
            ServerPlayer sender = ctx.get().getSender();
            // enqueueWork moves the combat update off the network thread onto the main thread.
            ctx.get().enqueueWork(() -> {
                if (sender != null) {
                    GlaiveCombat.input(sender, kind, sequence, yaw, pitch);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public record Visual(int entityId, int move, int arg, long start, float yaw, float pitch, double x, double y,
            double z, long sequence, int look) {
        /**
         * move is written as one byte and read unsigned, so move codes span 0..255; a move of 300
         * would arrive as 300 & 0xFF = 44.
         */
        public static final int CANCEL = 100;
        public static final int LIFT_MISSED = 102;
        public static final int REJECTED = 103;
        public static final int LIFT_HEIGHT = 104;
        /** Sequence of a visual that answers no input. */
        public static final long UNRELATED = -1L;

        /** Visual that answers no input, with a look of 0. */
        public Visual(int entityId, int move, int arg, long start, float yaw, float pitch, double x, double y, double z) {
            this(entityId, move, arg, start, yaw, pitch, x, y, z, UNRELATED, 0);
        }

        public Visual(FriendlyByteBuf buf) {
            // The eleven reads follow encode's write order field for field; inserting a field in
            // one place but not the other shifts every later value.
            this(buf.m_130242_(), buf.readUnsignedByte(), buf.m_130242_(), buf.m_130258_(), buf.readFloat(),
                    buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130258_(),
                    buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.writeByte(move);
            buf.m_130130_(arg);
            buf.m_130103_(start);
            buf.writeFloat(yaw);
            buf.writeFloat(pitch);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.m_130103_(sequence);
            buf.m_130130_(look);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The supplier of a supplier means GlaiveClient is referenced only when running on the
            // client, so a dedicated server never has to load that class.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GlaiveClient.accept(this)));
            // The packet is marked handled at once, even though the queued client work runs later.
            ctx.get().setPacketHandled(true);
        }
    }

    public record Motion(int wielder, long sequence, int phase, int target, long tick,
                         long ends, boolean liftable) {
        /**
         * phase travels as one unsigned byte, so phase codes must stay in 0..255.
         */
        public static final int IMPALE = 0;
        public static final int SHAKE = 1;
        public static final int RELEASE = 2;
        public static final int THRUST_END = 3;
        public static final int SOAR_TOP = 4;
        public static final int UNPIN = 5;

        public Motion(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130258_(), buf.readUnsignedByte(), buf.m_130242_(), buf.m_130258_(),
                    buf.m_130258_(), buf.readBoolean());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielder).m_130103_(sequence);
            // writeByte returns a plain ByteBuf, so the chain restarts on buf before the next
            // call.
            buf.writeByte(phase);
            buf.m_130130_(target);
            buf.m_130103_(tick).m_130103_(ends).writeBoolean(liftable);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // On a non-client distribution nothing runs, and the packet is still marked handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlaiveClient.accept(this));
            ctx.get().setPacketHandled(true);
        }
    }

    public record SelfStrike(int wielder, int target, long tick) {
        public SelfStrike(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130242_(), buf.m_130258_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielder).m_130130_(target).m_130103_(tick);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlaiveClient.accept(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The wielder's chain of blows, shown on the grade hud. */
    public record Chain(int blows, int phase) {
        /**
         * phase is read back with the signed readByte, so these codes must stay within -128..127.
         */
        public static final int COUNT = 0;
        public static final int LANDED = 1;
        public static final int RESET = 2;

        public Chain(FriendlyByteBuf buf) {
            // blows comes first and phase second, matching encode's write order.
            this(buf.m_130242_(), buf.readByte());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(blows).writeByte(phase);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlaiveGradeHud.accept(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Because pulled is an array, the record's generated equals and hashCode compare it by
     * reference, not by contents.
     */
    public record Command(int wielder, Vec3 landing, int[] pulled, long tick, int look) {
        public Command(FriendlyByteBuf buf) {
            // The three readDouble calls run left to right, filling x, y and z in the order encode
            // writes them.
            this(buf.m_130242_(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.m_130100_(), buf.m_130258_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielder);
            // The landing point is split into its three coordinates, written in the order the
            // decoder rebuilds the Vec3.
            buf.writeDouble(landing.f_82479_).writeDouble(landing.f_82480_).writeDouble(landing.f_82481_);
            // pulled is written together with its length, so the reader recovers the array size
            // without a separate field.
            buf.m_130089_(pulled).m_130103_(tick).m_130130_(look);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlaiveClient.accept(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * The dimension identifier is written first, ahead of owner, session and phase; the decoder
     * must read it in that same position.
     */
    public record Air(ResourceLocation dimension, int owner, long session, int phase) {
        public static final int BEGIN = 0;
        public static final int END = 1;
        public static final int ABORT = 2;

        public Air(FriendlyByteBuf buf) {
            // phase is read unsigned, so BEGIN, END and ABORT each travel as a single byte.
            this(buf.m_130281_(), buf.m_130242_(), buf.m_130258_(), buf.readUnsignedByte());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130085_(dimension);
            buf.m_130130_(owner);
            buf.m_130103_(session);
            buf.writeByte(phase);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlaiveClient.accept(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * move, contact and result each travel as one unsigned byte, so each is limited to 0..255;
     * targets is an array, so record equality compares it by reference.
     */
    public record Impact(int wielderId, int move, int contact, int[] targets, double x, double y, double z, int fireAspect, int result, int look) {
        /**
         * These move codes share the byte field with ordinary move values.
         */
        public static final int RECALL = 100;
        public static final int HANG_DROP = 101;
        /**
         * contact values are the codes for what the blow struck.
         */
        public static final int CONTACT = 0;
        public static final int GROUND = 1;
        public static final int WATER = 2;
        public static final int AIR = 3;

        public Impact(FriendlyByteBuf buf) {
            // The wire order is wielder, move, contact, targets, the three coordinates,
            // fireAspect, result, look, the same sequence encode writes.
            this(buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.m_130100_(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_(),
                    buf.readUnsignedByte(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielderId);
            buf.writeByte(move);
            buf.writeByte(contact);
            buf.m_130089_(targets);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.m_130130_(fireAspect);
            buf.writeByte(result);
            buf.m_130130_(look);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GlaiveClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * targets and deadlines are encoded independently, each with its own length, and both array
     * fields compare by reference in record equality.
     */
    public record Held(int wielderId, int[] targets, long until, long[] deadlines, int look) {
        public Held(FriendlyByteBuf buf) {
            // The ints array is read before until, and the longs array after it, mirroring encode.
            this(buf.m_130242_(), buf.m_130100_(), buf.m_130258_(), buf.m_178381_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielderId);
            buf.m_130089_(targets);
            buf.m_130103_(until);
            buf.m_130091_(deadlines);
            buf.m_130130_(look);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GlaiveClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    public record Blade(int wielderId, int op, double x, double y, double z, float yaw, long start, long ends, double fromY, int look) {
        /**
         * op is written as a byte and read back signed, so op codes must stay within -128..127.
         */
        public static final int HANG = 0;
        public static final int RECALL = 1;
        public static final int DROP = 2;
        public static final int GONE = 3;

        public Blade(FriendlyByteBuf buf) {
            // The read order is wielder, op, position, yaw, start, ends, fromY, look, matching
            // encode line for line.
            this(buf.m_130242_(), buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.m_130258_(), buf.m_130258_(), buf.readDouble(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(wielderId);
            buf.writeByte(op);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.m_130103_(start);
            buf.m_130103_(ends);
            buf.writeDouble(fromY);
            buf.m_130130_(look);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The client hook is queued, so GlaiveClient sees this blade update on the main client
            // thread.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GlaiveClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }
}

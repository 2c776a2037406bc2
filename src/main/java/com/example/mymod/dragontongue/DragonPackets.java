/*
 * Defines the dragon-tongue network messages as records, each with a constructor that decodes from
 * a FriendlyByteBuf, an encode method that writes the same fields in the same order, and a handle
 * method. Writing, Speak and ScarCast carry requests from a client and hand the sending player to
 * DragonCasting or DragonScars; the rest carry state or events toward the client. Every handler
 * queues its work with enqueueWork and marks the packet handled. Client-bound handlers route
 * through DistExecutor for Dist.CLIENT, except Series and Lexicon, which assign static fields
 * directly.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.dragontongue.client.DragonCastClient;
import com.example.mymod.dragontongue.client.DragonContextFx;
import com.example.mymod.dragontongue.client.DragonGuardClient;
import com.example.mymod.dragontongue.client.DragonStaffPose;
import com.example.mymod.dragontongue.client.DragonVerseFx;
import com.example.mymod.piano.client.PianoChorusFx;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Network messages of the dragon tongue. */
public final class DragonPackets {
    /**
     * Holds only nested message types, so no instance is ever made.
     */
    private DragonPackets() {}

    /** Client tells the server that the writing view was opened or closed. */
    public record Writing(boolean open) {
        public Writing(FriendlyByteBuf b) { this(b.readBoolean()); }

        public void encode(FriendlyByteBuf b) { b.writeBoolean(open); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is read before queuing; it is null unless the message arrived on the
            // server from a player, and the queued work then does nothing.
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (sender != null) DragonCasting.writing(sender, open);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server tells clients that an entity opened or closed its writing view. */
    public record Wrote(int entityId, boolean open) {
        /**
         * Decoding must read fields in exactly the order encode writes them; any mismatch shifts
         * every later field.
         */
        public Wrote(FriendlyByteBuf b) { this(b.m_130242_(), b.readBoolean()); }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            b.writeBoolean(open);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // unsafeRunWhenOn runs the inner runnable only on Dist.CLIENT, and the double lambda
            // keeps DragonStaffPose from being touched on the other side.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonStaffPose.wrote(entityId, open)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** A spoken phrase: object, command and manner; handled by {@link DragonCasting#speak}. */
    public record Speak(int object, int command, int manner, boolean engrave) {
        /**
         * Each word id travels as one byte and readByte returns it signed, so only ids 0..127 come
         * back unchanged; 200, for example, is written as its low 8 bits and read back as -56.
         */
        public Speak(FriendlyByteBuf b) { this(b.readByte(), b.readByte(), b.readByte(), b.readBoolean()); }

        public void encode(FriendlyByteBuf b) {
            b.writeByte(object);
            b.writeByte(command);
            b.writeByte(manner);
            b.writeBoolean(engrave);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (sender != null)
                    DragonCasting.speak(sender, DragonWord.byId(object), DragonWord.byId(command),
                            DragonWord.byId(manner), engrave);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client request to cast a scar; handled on the server by {@link DragonScars#cast}. */
    public record ScarCast() {
        /**
         * Carries no data: the decoding constructor reads nothing and encode writes nothing, so
         * the message's arrival is the whole request.
         */
        public ScarCast(FriendlyByteBuf b) { this(); }

        public void encode(FriendlyByteBuf b) {}

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (sender != null) DragonScars.cast(sender);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Shield, armour and ward state of an entity. */
    public record Guarded(int entityId, float shield, int shieldTicks, int armourTicks, float ward) {
        public Guarded(FriendlyByteBuf b) {
            this(b.m_130242_(), b.readFloat(), b.m_130242_(), b.m_130242_(), b.readFloat());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            b.writeFloat(shield);
            b.m_130130_(shieldTicks);
            b.m_130130_(armourTicks);
            b.writeFloat(ward);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonGuardClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Ward effect event of the given kind between two points. */
    public record Warding(int kind, double x, double y, double z, double x2, double y2, double z2, int ticks) {
        /**
         * Codes for the kind field; x, y, z and x2, y2, z2 are the two points handed with the
         * record to DragonCastClient.accept.
         */
        public static final int RUNE = 0, BURST = 1, WATCH = 2, SHOT = 3, END = 4;
        public static final int TURNED = 5, TRIP = 6, GATHERED = 7;

        public Warding(FriendlyByteBuf b) {
            this(b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(kind);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeDouble(x2);
            b.writeDouble(y2);
            b.writeDouble(z2);
            b.m_130130_(ticks);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Throat state: hoarseness and when the player last spoke. */
    public record Throat(float hoarse, long spoke) {
        public Throat(FriendlyByteBuf b) {
            this(b.readFloat(), b.m_130258_());
        }

        public void encode(FriendlyByteBuf b) {
            b.writeFloat(hoarse);
            b.m_130103_(spoke);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Start or end of a chorus around a caster. */
    public record Chorus(int casterId, int kind, long start, double x, double y, double z,
                         float yaw, boolean overcast, int[] voices) {
        public static final int START = 0;
        public static final int END = 1;

        public Chorus(FriendlyByteBuf b) {
            this(b.m_130242_(), b.readByte(), b.m_130258_(),
                    b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readBoolean(), b.m_130116_(5));
        }

        public void encode(FriendlyByteBuf b) {
            // The write calls return the buffer, so they chain; the order casterId, kind, start,
            // position, yaw, overcast, voices must match the decoding constructor.
            b.m_130130_(casterId).writeByte(kind);
            b.m_130103_(start);
            b.writeDouble(x).writeDouble(y).writeDouble(z).writeFloat(yaw);
            b.writeBoolean(overcast);
            b.m_130089_(voices);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoChorusFx.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Context effect for an entity between two points. */
    public record Context(int context, int entityId, int ticks, double x, double y, double z, double x2, double y2,
                          double z2) {
        public Context(FriendlyByteBuf b) {
            // context travels as one signed byte, so its codes must stay within -128..127 to
            // round-trip.
            this(b.readByte(), b.m_130242_(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readDouble());
        }

        public void encode(FriendlyByteBuf b) {
            b.writeByte(context);
            b.m_130130_(entityId);
            b.m_130130_(ticks);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeDouble(x2);
            b.writeDouble(y2);
            b.writeDouble(z2);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonContextFx.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Verse event of the given kind at a position. */
    public record Verse(int entityId, int kind, int object, int verse,
                        double x, double y, double z, int[] clauses) {
        /**
         * Codes 0..6 for the kind field, which is sent as a byte; object and verse are single
         * bytes as well.
         */
        public static final int OPEN = 0, CLAUSE = 1, CLOSE = 2, END = 3, BOLT = 4, FIELD = 5, FAR = 6;

        public Verse(FriendlyByteBuf b) {
            this(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.m_130116_(6));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            b.writeByte(kind);
            b.writeByte(object);
            b.writeByte(verse);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.m_130089_(clauses);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonVerseFx.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Verse targets in a dimension; ticks are clamped to 0..1200 and at most 48 targets are kept. */
    public record VerseTargets(ResourceLocation dimension, long start, int haltTicks, int hushTicks,
                               int[] targets) {
        /**
         * Runs for every construction, including the decoding constructor, which delegates here
         * through this(...), so received values are clamped too. Example: haltTicks 1500 becomes
         * 1200 and -5 becomes 0; a 60-entry targets array keeps its first 48, and null becomes an
         * empty array.
         */
        public VerseTargets {
            haltTicks = Math.max(0, Math.min(1200, haltTicks));
            hushTicks = Math.max(0, Math.min(1200, hushTicks));
            // Arrays.copyOf always allocates a new array, so later changes to the caller's array
            // do not reach the record.
            targets = targets == null ? new int[0]
                    : Arrays.copyOf(targets, Math.min(targets.length, 48));
        }

        public VerseTargets(FriendlyByteBuf b) {
            // The 48 given to the array reader matches the cap applied in the compact constructor.
            this(b.m_130281_(), b.m_130258_(), b.m_130242_(), b.m_130242_(), b.m_130116_(48));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130085_(dimension);
            b.m_130103_(start);
            b.m_130130_(haltTicks);
            b.m_130130_(hushTicks);
            b.m_130089_(targets);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonVerseFx.targets(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Lent orders with their energy and owners. */
    public record Lent(int[] orders, int[] energy, int[] owners) {
        public Lent(FriendlyByteBuf b) {
            // All three arrays are read with the same 64 argument, in the order orders, energy,
            // owners that encode writes them.
            this(b.m_130116_(64), b.m_130116_(64), b.m_130116_(64));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130089_(orders);
            b.m_130089_(energy);
            b.m_130089_(owners);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Series state for the client: {@link DragonSeries#wholeHere} and {@link DragonSeries#knownHere}. */
    public record Series(boolean whole, long known) {
        public Series(FriendlyByteBuf b) {
            this(b.readBoolean(), b.m_130258_());
        }

        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(whole);
            b.m_130103_(known);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Assigned on the queued task without a DistExecutor guard, so these statics are
                // set on whichever side receives the message.
                DragonSeries.wholeHere = whole;
                DragonSeries.knownHere = known;
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** {@link DragonLexicon} books for the client, always five entries. */
    public record Lexicon(long[] books) {
        public Lexicon(FriendlyByteBuf b) {
            // Reads into a fresh five-element array, with 5 as the count.
            this(b.m_130093_(new long[5], 5));
        }

        public void encode(FriendlyByteBuf b) {
            // Arrays.copyOf pads a shorter array with zeros and truncates a longer one, so exactly
            // five longs are written: three books become those three plus two zeros, seven become
            // the first five.
            b.m_130091_(Arrays.copyOf(books, 5));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Copied again so DragonLexicon.here never shares the record's array; toldHere is
                // set after here, on the same task.
                DragonLexicon.here = Arrays.copyOf(books, 5);
                DragonLexicon.toldHere = true;
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Scar state: cut scars and the still value. */
    public record Scar(long[] cut, int still) {
        public Scar(FriendlyByteBuf b) {
            this(b.m_178381_(), b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130091_(cut);
            b.m_130130_(still);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Outcome of a spoken phrase from {@link DragonCasting}, with its position, radius and targets. */
    public record Spoken(int entityId, int object, int command, int outcome, double x, double y, double z, float radius,
                         int ticks,
                         int[] targets, int manner) {
        /**
         * Same cap as VerseTargets; the decoding constructor passes it when reading targets.
         */
        public static final int MAX_TARGETS = 48;
        /**
         * Outcome codes 0..6, sent as a single byte in the outcome field.
         */
        public static final int SAID = 0, UNANSWERED = 1, BROKEN = 2, NO_TARGET = 3, UTTERING = 4, ORDERED = 5,
                DISMISSED = 6;

        public Spoken(FriendlyByteBuf b) {
            this(b.m_130242_(), b.readByte(), b.readByte(), b.readByte(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(),
                    b.m_130242_(), b.m_130116_(MAX_TARGETS), b.readByte());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            // object, command and outcome take one byte each; manner is written last, after the
            // targets array, and the decoding constructor reads it last too.
            b.writeByte(object).writeByte(command).writeByte(outcome);
            b.writeDouble(x).writeDouble(y).writeDouble(z);
            b.writeFloat(radius);
            b.m_130130_(ticks);
            b.m_130089_(targets);
            b.writeByte(manner);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Active orders with their energy and bearers. */
    public record Orders(int[] orders, int[] energy, int[] bearers) {
        public Orders(FriendlyByteBuf b) {
            this(b.m_130116_(64), b.m_130116_(64), b.m_130116_(64));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130089_(orders);
            b.m_130089_(energy);
            b.m_130089_(bearers);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Event of a single order between two points. */
    public record OrderEvent(int order, int kind, int entityId, double x, double y, double z, double x2, double y2,
                             double z2) {
        public static final int TRIGGER = 0;
        public static final int END = 1;
        public static final int SHOW = 2;

        /** Event at a single point: both ends are the same position. */
        public OrderEvent(int order, int kind, int entityId, double x, double y, double z) {
            // Both endpoints get the same coordinates, so a receiver reading x2, y2, z2 sees a
            // zero-length span.
            this(order, kind, entityId, x, y, z, x, y, z);
        }

        public OrderEvent(FriendlyByteBuf b) {
            this(b.readByte(), b.readByte(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readDouble());
        }

        public void encode(FriendlyByteBuf b) {
            // order and kind are single signed bytes, so only values 0..127 round-trip unchanged.
            b.writeByte(order);
            b.writeByte(kind);
            b.m_130130_(entityId);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeDouble(x2);
            b.writeDouble(y2);
            b.writeDouble(z2);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Orders borne by an entity. */
    public record Borne(int entityId, int[] orders) {
        public Borne(FriendlyByteBuf b) {
            // entityId comes first, then the orders array, read with the same 64 argument used by
            // Orders and Lent.
            this(b.m_130242_(), b.m_130116_(64));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            b.m_130089_(orders);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DragonCastClient.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }
}

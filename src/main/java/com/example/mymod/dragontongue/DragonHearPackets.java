/*
 * Defines the server-to-client messages for dragon tongue casts. State, Hits, Verdict and Landed
 * are messages: each has a buffer constructor that reads fields in exactly the order encode()
 * writes them, and a handle() that runs client code only on the client side and then marks the
 * packet handled. Contact and Judgment are list entries with private codecs, reached only through
 * Hits and Verdict. All messages except Landed share a header of dimension, caster id, start time
 * and tick. Lists are length-prefixed, and the reader bounds them at 5 clauses or BATCH entries.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.dragontongue.client.DragonCastClient;
import com.example.mymod.dragontongue.client.DragonHearClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Server-to-client messages for dragon tongue casts shown to nearby clients.
public final class DragonHearPackets {
    /** Most contacts or judged targets read from one packet. */
    public static final int BATCH = 48;

    private DragonHearPackets() {}

    /** Start, pause, resume or end of a cast, chosen by kind. */
    public record State(net.minecraft.resources.ResourceLocation dimension,
                        int casterId, long startedAt, long tick,
                        long emissionStart, int kind, boolean overcast,
                        List<Integer> clauses) {
        /**
         * The kind values decide whether a cast starts, pauses, resumes or ends.
         */
        public static final int START = 0;
        public static final int PAUSE = 1;
        public static final int RESUME = 2;
        public static final int END = 3;

        public State(FriendlyByteBuf buffer) {
            // Reads the dimension, the caster id, the three longs, the kind byte, the overcast
            // flag and then the clause list. Any change to encode() must keep this order.
            this(buffer.m_130281_(), buffer.m_130242_(),
                    buffer.m_130258_(), buffer.m_130258_(), buffer.m_130258_(),
                    buffer.readUnsignedByte(), buffer.readBoolean(),
                    buffer.m_236838_(FriendlyByteBuf.m_182695_(ArrayList::new, 5),
                            b -> b.m_130242_()));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension);
            buffer.m_130130_(casterId);
            buffer.m_130103_(startedAt);
            buffer.m_130103_(tick);
            buffer.m_130103_(emissionStart);
            // writeByte keeps the low 8 bits, and the reader reads them unsigned, so only kinds 0
            // to 255 survive the trip: END (3) reads back as 3, but 300 would read back as 44.
            buffer.writeByte(kind);
            buffer.writeBoolean(overcast);
            // encode() writes the whole clause list. The bound of 5 applies only when reading.
            buffer.m_236828_(clauses, (b, clause) ->
                    b.m_130130_(clause));
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // The nested supplier keeps the client classes out of server-side code paths. State
            // alone reaches two client receivers: DragonCastClient first, then DragonHearClient.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                DragonCastClient.hearing(this);
                DragonHearClient.accept(this);
            });
            // The packet is marked handled on either side, even when nothing ran.
            context.get().setPacketHandled(true);
        }
    }

    /** The entities touched in one tick of a cast. */
    public record Hits(net.minecraft.resources.ResourceLocation dimension,
                       int casterId, long startedAt, long tick,
                       List<Contact> contacts) {
        public Hits(FriendlyByteBuf buffer) {
            this(buffer.m_130281_(), buffer.m_130242_(),
                    buffer.m_130258_(), buffer.m_130258_(),
                    buffer.m_236838_(FriendlyByteBuf.m_182695_(ArrayList::new, BATCH),
                            b -> new Contact(b)));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension);
            buffer.m_130130_(casterId);
            buffer.m_130103_(startedAt);
            buffer.m_130103_(tick);
            // No BATCH limit is applied here. The reader enforces the bound, so lists longer than
            // BATCH belong in further packets.
            buffer.m_236828_(contacts, (b, c) -> c.encode(b));
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    DragonHearClient.accept(this));
            context.get().setPacketHandled(true);
        }
    }

    /** One contact: target, beam, source entity and words. */
    public record Contact(int targetId, int beam, int fromId, int words) {
        /**
         * Private, so only Hits can read a contact, through its own list codec.
         */
        private Contact(FriendlyByteBuf buffer) {
            this(buffer.m_130242_(), buffer.readUnsignedByte(),
                    buffer.m_130242_(), buffer.m_130242_());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(targetId);
            // The beam is one byte, read back unsigned as 0 to 255, the same as State.kind.
            buffer.writeByte(beam);
            buffer.m_130130_(fromId);
            buffer.m_130130_(words);
        }
    }

    /** The targets judged in one tick of a cast. */
    public record Verdict(net.minecraft.resources.ResourceLocation dimension,
                          int casterId, long startedAt, long tick,
                          List<Judgment> targets) {
        public Verdict(FriendlyByteBuf buffer) {
            // Decodes the shared header and then up to BATCH judgments, in the same order as
            // encode().
            this(buffer.m_130281_(), buffer.m_130242_(),
                    buffer.m_130258_(), buffer.m_130258_(),
                    buffer.m_236838_(FriendlyByteBuf.m_182695_(ArrayList::new, BATCH),
                            b -> new Judgment(b)));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension);
            buffer.m_130130_(casterId);
            buffer.m_130103_(startedAt);
            buffer.m_130103_(tick);
            buffer.m_236828_(targets, (b, t) -> t.encode(b));
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    DragonHearClient.accept(this));
            context.get().setPacketHandled(true);
        }
    }

    /** One judged target: its words and the box where it stood. */
    public record Judgment(int targetId, int words,
                           double x, double y, double z,
                           float width, float height) {
        /**
         * The target id and words come first, then the position as three doubles and the size as
         * two floats. encode() writes them in this same order.
         */
        private Judgment(FriendlyByteBuf buffer) {
            this(buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readFloat(),
                    buffer.readFloat());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(targetId);
            buffer.m_130130_(words);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            buffer.writeFloat(width);
            buffer.writeFloat(height);
        }
    }

    /** A landing spot in a dimension. */
    public record Landed(net.minecraft.resources.ResourceLocation dimension,
                         double x, double y, double z) {
        public Landed(FriendlyByteBuf buffer) {
            // Carries only a dimension and an exact position, with no caster or tick header.
            this(buffer.m_130281_(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    DragonHearClient.accept(this));
            context.get().setPacketHandled(true);
        }
    }
}

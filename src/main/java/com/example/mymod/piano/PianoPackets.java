/*
 * Defines the piano's network messages as records, each with a constructor that reads from a
 * buffer, an encode method that writes the same fields in the same order, and a handle method.
 * Messages a player sends (Key, Auto, Seat, Combo, Charge) pass the sending player to the
 * server-side services and do nothing when no sender is attached. The other messages, such as
 * Heard, Seated, Open, Sheets and NoteBurst, reach client-side handlers through DistExecutor, so
 * client classes are only touched on the client. Most handlers defer their work with enqueueWork,
 * and every handler marks its packet handled.
 */
package com.example.mymod.piano;

import com.example.mymod.piano.client.PianoChargeClient;
import com.example.mymod.piano.client.PianoClient;
import com.example.mymod.piano.client.PianoComboClient;
import com.example.mymod.piano.client.PianoSheetsClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Network packets for the piano.
 */
public final class PianoPackets {

    /**
     * Holds only nested records and constants, so it is never instantiated.
     */
    private PianoPackets() {}

    /** Key event kinds. */
    public static final int ON = 0, OFF = 1, PEDAL_DOWN = 2, PEDAL_UP = 3, ALL_OFF = 4;

    /**
     * All three fields go over the wire as one byte each, so only values in -128..127 survive
     * unchanged; MIDI note numbers 0..127 fit.
     */
    public record Key(int kind, int midi, int velocity) {
        /**
         * Reads in the exact order encode writes. readByte is signed, so a velocity of 200 written
         * here would arrive as -56.
         */
        public Key(FriendlyByteBuf in) { this(in.readByte(), in.readByte(), in.readByte()); }
        public void encode(FriendlyByteBuf out) {
            out.writeByte(kind); out.writeByte(midi); out.writeByte(velocity);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The service call is queued for the main thread instead of running on the network
            // thread that delivered the packet.
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                // With no sending player there is no one to attribute the key to, so the packet is
                // dropped.
                if (p != null) PianoService.key(p, kind, midi, velocity);
            });
            c.setPacketHandled(true);
        }
    }

    public record Heard(int performer, int kind, int midi, int velocity) {
        public Heard(FriendlyByteBuf in) {
            // performer is read first and then the same three signed bytes as Key, mirroring
            // encode.
            this(in.m_130242_(), in.readByte(), in.readByte(), in.readByte());
        }
        public void encode(FriendlyByteBuf out) {
            out.m_130130_(performer);
            out.writeByte(kind); out.writeByte(midi); out.writeByte(velocity);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The nested supplier means PianoClient is only referenced when running on the client,
            // so a dedicated server never loads it.
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PianoClient.heard(this)));
            c.setPacketHandled(true);
        }
    }

    // ─── score ─────────────────────────────────────────────────────────────

    /** Request to auto-play a piece. */
    public record Auto(String piece, int offsetMs, boolean radio) {
        public Auto(FriendlyByteBuf in) {
            // The 64 passed here must match the 64 used in encode; both bound the piece id string.
            this(in.m_130136_(64), in.m_130242_(), in.readBoolean());
        }
        public void encode(FriendlyByteBuf out) {
            // A negative offset is sent as 0, so -250 arrives as 0; the receiver never sees a
            // negative value from this encoder.
            out.m_130072_(piece, 64); out.m_130130_(Math.max(0, offsetMs));
            out.writeBoolean(radio);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                // Autoplay is started by the service for the sending player; the radio flag is
                // passed through unchanged.
                if (p != null) PianoService.auto(p, piece, offsetMs, radio);
            });
            c.setPacketHandled(true);
        }
    }

    /** Auto-play of a piece as heard by other players. */
    public record AutoHeard(int performer, String piece, int offsetMs, boolean radio) {
        public AutoHeard(FriendlyByteBuf in) {
            // Order is performer, piece, offset, radio, matching encode field for field.
            this(in.m_130242_(), in.m_130136_(64), in.m_130242_(), in.readBoolean());
        }
        public void encode(FriendlyByteBuf out) {
            out.m_130130_(performer); out.m_130072_(piece, 64);
            // Negative offsets are clamped to 0 here as well, the same as in Auto.
            out.m_130130_(Math.max(0, offsetMs));
            out.writeBoolean(radio);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PianoClient.autoHeard(this)));
            c.setPacketHandled(true);
        }
    }

    /** Full list of learned sheets. */
    public record Sheets(List<String> ids) {
        /**
         * Each list element is read with the same 64 limit that encode applies per id; changing
         * one side alone breaks decoding.
         */
        public Sheets(FriendlyByteBuf in) { this(in.m_236845_(i -> i.m_130136_(64))); }
        public void encode(FriendlyByteBuf out) {
            out.m_236828_(ids, (o, id) -> o.m_130072_(id, 64));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoSheetsClient.sync(ids)));
            c.setPacketHandled(true);
        }
    }

    /** A newly learned sheet and how it was learned. */
    public record SheetLearned(String id, com.example.mymod.piano.PianoSheets.Source how) {
        public SheetLearned(FriendlyByteBuf in) {
            // The Source enum from PianoSheets is read by its class; its constants must be the
            // same on both sides.
            this(in.m_130136_(64), in.m_130066_(com.example.mymod.piano.PianoSheets.Source.class));
        }
        public void encode(FriendlyByteBuf out) { out.m_130072_(id, 64); out.m_130068_(how); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoSheetsClient.learned(id, how)));
            c.setPacketHandled(true);
        }
    }

    // ─── interaction ────────────────────────────────────────────────────────

    /** Sit down or stand up. */
    public record Seat(boolean on) {
        public Seat(FriendlyByteBuf in) { this(in.readBoolean()); }
        public void encode(FriendlyByteBuf out) { out.writeBoolean(on); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                // on is true to sit down and false to stand up; the service decides whether either
                // is allowed.
                if (p != null) PianoService.seat(p, on);
            });
            c.setPacketHandled(true);
        }
    }

    /** A player's seated state, position and yaw. */
    public record Seated(int performer, boolean on, double x, double y, double z, float yaw) {
        public Seated(FriendlyByteBuf in) {
            // Three doubles for position and one float for yaw follow the performer and flag, in
            // the same order as encode.
            this(in.m_130242_(), in.readBoolean(),
                    in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat());
        }
        public void encode(FriendlyByteBuf out) {
            out.m_130130_(performer);
            out.writeBoolean(on);
            out.writeDouble(x); out.writeDouble(y); out.writeDouble(z); out.writeFloat(yaw);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PianoClient.seated(this)));
            c.setPacketHandled(true);
        }
    }

    /** Open state sent to the client. */
    public record Open(boolean open) {
        public Open(FriendlyByteBuf in) { this(in.readBoolean()); }
        public void encode(FriendlyByteBuf out) { out.writeBoolean(open); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PianoClient.open(this)));
            c.setPacketHandled(true);
        }
    }

    // ─── combo ──────────────────────────────────────────────────────────────

    /** One combo move pressed by the client. */
    public record Combo(int move) {
        /**
         * move is a single signed byte, so move ids must stay within -128..127.
         */
        public Combo(FriendlyByteBuf in) { this(in.readByte()); }
        public void encode(FriendlyByteBuf out) { out.writeByte(move); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                // Each press is forwarded on its own; any sequencing of moves is left to
                // PianoComboService.
                if (p != null) PianoComboService.press(p, move);
            });
            c.setPacketHandled(true);
        }
    }

    /** A combo move as heard by other players. */
    public record ComboHeard(int performer, int move) {
        public ComboHeard(FriendlyByteBuf in) { this(in.m_130242_(), in.readByte()); }
        public void encode(FriendlyByteBuf out) { out.m_130130_(performer); out.writeByte(move); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> PianoComboClient.heard(this)));
            c.setPacketHandled(true);
        }
    }

    // ─── charged shooting ───────────────────────────────────────────────────

    /** Charge input phases. */
    public static final int CHARGE_START = 0, CHARGE_RELEASE = 1, CHARGE_CANCEL = 2;

    /** Charge input from the client. */
    public record Charge(int phase) {
        /**
         * phase is one of the CHARGE_ constants above, sent as one byte.
         */
        public Charge(FriendlyByteBuf in) { this(in.readByte()); }
        public void encode(FriendlyByteBuf out) { out.writeByte(phase); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer p = c.getSender();
            if (p != null) PianoChargeService.input(p, phase);
            c.setPacketHandled(true);
        }
    }

    /** A charge phase as heard by other players. */
    public record ChargeHeard(int performer, int phase) {
        /**
         * Carries the same phase byte as Charge, preceded by the performer value.
         */
        public ChargeHeard(FriendlyByteBuf in) { this(in.m_130242_(), in.readByte()); }
        public void encode(FriendlyByteBuf out) { out.m_130130_(performer); out.writeByte(phase); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoChargeClient.heard(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** A charged shot with its start position and direction. */
    public record NoteShot(int performer, int shot,
                           int kind, double x, double y, double z,
                           double dx, double dy, double dz) {
        public NoteShot(FriendlyByteBuf in) {
            // kind uses readUnsignedByte, unlike the signed reads in the other records, so 0..255
            // round-trip; a kind of 200 stays 200.
            this(in.m_130242_(), in.m_130242_(), in.readUnsignedByte(),
                    in.readDouble(), in.readDouble(), in.readDouble(),
                    in.readDouble(), in.readDouble(), in.readDouble());
        }
        public void encode(FriendlyByteBuf out) {
            // performer and shot come first, then kind, start position and direction, in the order
            // the constructor reads them.
            out.m_130130_(performer); out.m_130130_(shot); out.writeByte(kind);
            out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
            out.writeDouble(dx); out.writeDouble(dy); out.writeDouble(dz);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoChargeClient.shot(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** A target entity with a tick count. */
    public record Fermata(int entity, int ticks) {}

    /** A burst of notes at a point, with its targets. */
    public record NoteBurst(int performer, int shot, int kind,
                            double x, double y, double z,
                            int hold, List<Fermata> targets,
                            boolean cancelled) {
        /**
         * Both constructors pass through here; copyOf rejects a null list or null element with
         * NullPointerException, and later changes to the caller's list do not reach the record.
         */
        public NoteBurst {
            targets = List.copyOf(targets);
        }

        public NoteBurst(FriendlyByteBuf in) {
            // Each Fermata is read as two values, entity then ticks, matching the pair written in
            // encode; the list is followed by the cancelled flag.
            this(in.m_130242_(), in.m_130242_(), in.readUnsignedByte(),
                    in.readDouble(), in.readDouble(), in.readDouble(),
                    in.m_130242_(),
                    in.m_236845_(i -> new Fermata(i.m_130242_(), i.m_130242_())),
                    in.readBoolean());
        }

        public void encode(FriendlyByteBuf out) {
            out.m_130130_(performer); out.m_130130_(shot); out.writeByte(kind);
            out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
            out.m_130130_(hold);
            // Fermata has no codec of its own and is written inline as entity then ticks.
            out.m_236828_(targets, (o, f) -> { o.m_130130_(f.entity()); o.m_130130_(f.ticks()); });
            out.writeBoolean(cancelled);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PianoChargeClient.burst(this));
            ctx.get().setPacketHandled(true);
        }
    }
}

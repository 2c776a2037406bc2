/*
 * Snapshot of an arena sent to the client: two flags, role and state, five integer settings, and
 * three bounded lists of units, guests and online people. The buffer constructor reads in the
 * order encode writes, each list as a count followed by its entries. read rejects counts beyond
 * MAX_UNITS, MAX_GUESTS or MAX_PEOPLE. options and presets are bit masks queried through option
 * and preset, and handle gives the record to EmberArenaClient on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaStatePacket(boolean open, boolean askPassword, EmberArenaKinds.Role role,
        EmberArenaKinds.State state, int countdown, int winner, int options, int presets, int intensity,
        List<UnitView> units, List<GuestView> guests, List<PersonView> online) {

    public record UnitView(int entityId, int side, int unit) {
        static UnitView read(FriendlyByteBuf buf) {
            return new UnitView(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(entityId); buf.m_130130_(side); buf.m_130130_(unit);
        }
    }

    public record GuestView(UUID id, String name, EmberArenaKinds.Role role, boolean present) {
        static GuestView read(FriendlyByteBuf buf) {
            return new GuestView(buf.m_130259_(), buf.m_130136_(32),
                    buf.m_130066_(EmberArenaKinds.Role.class), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id); buf.m_130072_(name, 32); buf.m_130068_(role); buf.writeBoolean(present);
        }
    }

    public record PersonView(UUID id, String name) {
        static PersonView read(FriendlyByteBuf buf) {
            return new PersonView(buf.m_130259_(), buf.m_130136_(32));
        }

        void write(FriendlyByteBuf buf) { buf.m_130077_(id); buf.m_130072_(name, 32); }
    }

    /**
     * Same empty snapshot as gone, except that askPassword is true.
     */
    public static EmberArenaStatePacket password() {
        return new EmberArenaStatePacket(false, true, EmberArenaKinds.Role.NONE, EmberArenaKinds.State.EDIT, 0, -1, 0, 0, 1,
                List.of(), List.of(), List.of());
    }

    /**
     * Empty snapshot with both flags off, empty lists and the same fixed counters as password.
     */
    public static EmberArenaStatePacket gone() {
        return new EmberArenaStatePacket(false, false, EmberArenaKinds.Role.NONE, EmberArenaKinds.State.EDIT, 0, -1, 0, 0, 1,
                List.of(), List.of(), List.of());
    }

    /**
     * Tests bit index of presets. With presets = 5, binary 101, indexes 0 and 2 are true and 1 is
     * false. Java masks an int shift to five bits, so index 32 tests the same bit as index 0.
     */
    public boolean preset(int index) { return (presets & (1 << index)) != 0; }

    /**
     * The bit position is the option's ordinal, so reordering EmberArenaKinds.Option changes which
     * bit each option reads.
     */
    public boolean option(EmberArenaKinds.Option option) { return (options & (1 << option.ordinal())) != 0; }

    public EmberArenaStatePacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.m_130066_(EmberArenaKinds.Role.class),
                buf.m_130066_(EmberArenaKinds.State.class),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                read(buf, MAX_UNITS, UnitView::read),
                read(buf, MAX_GUESTS, GuestView::read),
                read(buf, MAX_PEOPLE, PersonView::read));
    }

    /**
     * Counts above these limits make decoding throw, while encode writes the lists as given, so
     * senders must keep within them.
     */
    static final int MAX_UNITS = 512;
    static final int MAX_GUESTS = 64;
    static final int MAX_PEOPLE = 256;

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open); buf.writeBoolean(askPassword);
        buf.m_130068_(role); buf.m_130068_(state);
        buf.m_130130_(countdown); buf.m_130130_(winner); buf.m_130130_(options);
        buf.m_130130_(presets); buf.m_130130_(intensity);
        buf.m_236828_(units, (write, unit) -> unit.write(write));
        buf.m_236828_(guests, (write, guest) -> guest.write(write));
        buf.m_236828_(online, (write, person) -> person.write(write));
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmberArenaClient.receive(this)));
        context.setPacketHandled(true);
    }

    /**
     * Reads a count and throws IllegalArgumentException if it is negative or over max; otherwise
     * reads that many entries and returns them as an unmodifiable copy.
     */
    private static <T> List<T> read(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int count = buf.m_130242_();
        if (count < 0 || count > max) throw new IllegalArgumentException("Oversized ember arena state");
        List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(reader.apply(buf));
        return List.copyOf(out);
    }
}

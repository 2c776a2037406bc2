/*
 * A record that carries a snapshot of the gentleman lobby from server to client: whether it is
 * open, whether the viewer may create a room, the viewer's own room id, the room list, candidate
 * members and the viewer. The buffer constructor reads fields in exactly the order encode writes
 * them, so the two must change together. handle queues the work on the receiving side's thread and
 * passes the record to GentlemanLobbyScreen only on the client.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanLobbyScreen;
import com.example.mymod.party.PartyPlate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 紳士ロビーの部屋一覧スナップショット（サーバー→クライアント）。 */
public record GentlemanLobbyPacket(boolean open, boolean canCreate, UUID ownRoom,
        List<Room> rooms, List<Member> candidates, Member viewer) {
    public GentlemanLobbyPacket(FriendlyByteBuf buf) {
        // ownRoom is present only when the preceding boolean is true, and both lists are capped at
        // 128 entries on read.
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean() ? buf.m_130259_() : null, readList(buf, 128, Room::read),
                readList(buf, 128, Member::read), Member.read(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(canCreate);
        buf.writeBoolean(ownRoom != null);
        if (ownRoom != null) {
            buf.m_130077_(ownRoom);
        }
        // m_236828_ writes a count before the elements, which readList reads back with m_130242_.
        buf.m_236828_(rooms, (b, room) -> room.write(b));
        buf.m_236828_(candidates, (b, member) -> member.write(b));
        // viewer is written unconditionally, so it must not be null.
        viewer.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor keeps the client screen class from being loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GentlemanLobbyScreen.receive(this)));
        context.setPacketHandled(true);
    }

    private static <T> List<T> readList(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int size = buf.m_130242_();
        // A negative or oversized count is rejected before anything is allocated; e.g. a count of
        // 200 for rooms throws.
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Oversized gentleman snapshot");
        }
        List<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(reader.apply(buf));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    public record Member(UUID id, String name, Component title, PartyPlate plate, boolean online, boolean ready) {
        static Member read(FriendlyByteBuf buf) {
            // name is limited to 64 characters, matching write.
            return new Member(buf.m_130259_(), buf.m_130136_(64), buf.m_130238_(), PartyPlate.read(buf),
                    buf.readBoolean(), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130072_(name, 64);
            buf.m_130083_(title);
            plate.write(buf);
            buf.writeBoolean(online);
            buf.writeBoolean(ready);
        }
    }

    public record Room(UUID id, UUID owner, boolean inviteOnly, boolean joinable, boolean locked, String phase,
            int revives, List<Member> members) {
        static Room read(FriendlyByteBuf buf) {
            // phase is limited to 32 characters and members to 6 entries on read.
            return new Room(buf.m_130259_(), buf.m_130259_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130136_(32), buf.m_130242_(), readList(buf, 6, Member::read));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130077_(owner);
            buf.writeBoolean(inviteOnly);
            buf.writeBoolean(joinable);
            buf.writeBoolean(locked);
            buf.m_130072_(phase, 32);
            buf.m_130130_(revives);
            buf.m_236828_(members, (b, member) -> member.write(b));
        }
    }
}

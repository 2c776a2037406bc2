/*
 * Carries the server's view of the Ember Throne lobby to the client: flags for what the viewer may
 * do, the server game time, every listed room, the viewer's own room if there is one, the online
 * players and the viewer's party plate. The buffer constructor and toBytes must stay in lockstep,
 * field for field, because nothing on the wire labels a value. The nested view records follow the
 * same rule, each with its own read and write pair. handle passes the decoded snapshot to
 * ClientPacketHandler.openEmberThroneLobby on the game thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.party.PartyPlate;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Server-authored lobby and own-room state. */
public record EmberThroneLobbySnapshotPacket(boolean openScreen, boolean canCreate,
                                            boolean canVisitThrone, boolean visitingThrone,
                                            long serverGameTime, List<RoomView> rooms, OwnRoomView ownRoom,
                                            List<PlayerView> onlinePlayers, PartyPlate viewerPlate) {
    /**
     * Java evaluates constructor arguments left to right, so the argument order here is the read
     * order and must match toBytes exactly. The own room is read only when its presence flag is
     * true; otherwise it stays null.
     */
    public EmberThroneLobbySnapshotPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readLong(),
                buf.m_236845_(RoomView::read), buf.readBoolean() ? OwnRoomView.read(buf) : null,
                buf.m_236845_(PlayerView::read), PartyPlate.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(openScreen);
        buf.writeBoolean(canCreate);
        buf.writeBoolean(canVisitThrone);
        buf.writeBoolean(visitingThrone);
        buf.writeLong(serverGameTime);
        // Each list goes out as a count followed by each element through RoomView.write, and the
        // buffer constructor reads it back with the matching list read and RoomView.read.
        buf.m_236828_(rooms, RoomView::write);
        // Presence flag for the optional own room. The reader depends on it to know whether an
        // OwnRoomView follows, so the flag and the body must always be written together.
        buf.writeBoolean(ownRoom != null);
        if (ownRoom != null)
            ownRoom.write(buf);
        buf.m_236828_(onlinePlayers, PlayerView::write);
        // viewerPlate is written with no null check, so the snapshot must always be built with a
        // plate.
        viewerPlate.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // Forge network handlers run off the game thread, so the screen work is queued for the
        // main thread; setPacketHandled tells Forge the packet was consumed.
        ctx.enqueueWork(() -> ClientPacketHandler.openEmberThroneLobby(this));
        ctx.setPacketHandled(true);
    }

    /**
     * One row of the room list as the viewer sees it, including the per-viewer joinable, member
     * and invited flags.
     */
    public record RoomView(UUID id, UUID ownerId, String ownerName, int memberCount, int maximumMembers,
                           EmberThroneRoomState state, EmberThroneRoomAccess access, long createdAt,
                           boolean joinable, boolean member, String selectedBanner, PartyPlate ownerPlate,
                           boolean royalBanner, boolean invited, int hardcore) {
        /**
         * Field order mirrors write exactly. The owner name is read with a 64-character limit and
         * the banner with a 32-character limit, the same limits write uses, so the server must
         * keep both strings within them.
         */
        private static RoomView read(FriendlyByteBuf buf) {
            return new RoomView(buf.m_130259_(), buf.m_130259_(), buf.m_130136_(64), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130066_(EmberThroneRoomState.class),
                    buf.m_130066_(EmberThroneRoomAccess.class), buf.readLong(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130136_(32), PartyPlate.read(buf), buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
        }

        private static void write(FriendlyByteBuf buf, RoomView value) {
            buf.m_130077_(value.id);
            buf.m_130077_(value.ownerId);
            buf.m_130072_(value.ownerName, 64);
            buf.m_130130_(value.memberCount);
            buf.m_130130_(value.maximumMembers);
            // Enums travel by constant position, so both sides must declare EmberThroneRoomState
            // and EmberThroneRoomAccess constants in the same order.
            buf.m_130068_(value.state);
            buf.m_130068_(value.access);
            buf.writeLong(value.createdAt);
            buf.writeBoolean(value.joinable);
            buf.writeBoolean(value.member);
            buf.m_130072_(value.selectedBanner, 32);
            value.ownerPlate.write(buf);
            buf.writeBoolean(value.royalBanner);
            buf.writeBoolean(value.invited);
            buf.m_130130_(value.hardcore);
        }
    }

    /**
     * The viewer's own room in detail, with its member list, readiness and settings. The snapshot
     * carries it only when the server supplies one.
     */
    public record OwnRoomView(UUID id, UUID ownerId, EmberThroneRoomState state,
                              EmberThroneRoomAccess access, List<MemberView> members, boolean allReady,
                              float bossHealthMultiplier, boolean canReturn, boolean defeated,
                              String selectedBanner, boolean ownerAppearance, boolean royalBannerMode,
                              int maximumMembers, int hardcore) {
        /**
         * Reads in the same order that write below uses, with members read as a counted list of
         * MemberView entries.
         */
        private static OwnRoomView read(FriendlyByteBuf buf) {
            return new OwnRoomView(buf.m_130259_(), buf.m_130259_(), buf.m_130066_(EmberThroneRoomState.class),
                    buf.m_130066_(EmberThroneRoomAccess.class), buf.m_236845_(MemberView::read),
                    buf.readBoolean(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(32),
                    buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_());
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130077_(ownerId);
            buf.m_130068_(state);
            buf.m_130068_(access);
            buf.m_236828_(members, MemberView::write);
            buf.writeBoolean(allReady);
            buf.writeFloat(bossHealthMultiplier);
            buf.writeBoolean(canReturn);
            buf.writeBoolean(defeated);
            // The banner is capped at 32 characters, the same cap read applies.
            buf.m_130072_(selectedBanner, 32);
            buf.writeBoolean(ownerAppearance);
            buf.writeBoolean(royalBannerMode);
            buf.m_130130_(maximumMembers);
            buf.m_130130_(hardcore);
        }
    }

    /**
     * One room member. The title is a full chat Component, so it can carry styling or translation
     * rather than only plain text.
     */
    public record MemberView(UUID id, String name, Component title, boolean ready, boolean online,
                             boolean owner, PartyPlate plate) {
        /**
         * The order matches write: id, a name of up to 64 characters, title, the ready, online and
         * owner flags, then the plate.
         */
        private static MemberView read(FriendlyByteBuf buf) {
            return new MemberView(buf.m_130259_(), buf.m_130136_(64), buf.m_130238_(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), PartyPlate.read(buf));
        }

        private static void write(FriendlyByteBuf buf, MemberView value) {
            buf.m_130077_(value.id);
            buf.m_130072_(value.name, 64);
            buf.m_130083_(value.title);
            buf.writeBoolean(value.ready);
            buf.writeBoolean(value.online);
            buf.writeBoolean(value.owner);
            value.plate.write(buf);
        }
    }

    public record PlayerView(UUID id, String name, PartyPlate plate, boolean invited) {
        /**
         * Same field order as write, with the same 64-character name limit.
         */
        private static PlayerView read(FriendlyByteBuf buf) {
            return new PlayerView(buf.m_130259_(), buf.m_130136_(64), PartyPlate.read(buf), buf.readBoolean());
        }

        private static void write(FriendlyByteBuf buf, PlayerView value) {
            buf.m_130077_(value.id);
            buf.m_130072_(value.name, 64);
            value.plate.write(buf);
            buf.writeBoolean(value.invited);
        }
    }
}

/*
 * Keeps the Ember Throne lobby on the server, holding rooms, the index from player to room, and
 * the players watching the lobby in static maps. Lobby actions arrive through handleAction, which
 * checks the player's access, changes a room and then sends every watcher a new snapshot. A room
 * moves from PREPARING to TRANSFERRING when its owner starts it, to IN_PROGRESS when
 * NewKingEncounterManager reports that the encounter is active, and to FINISHING when the
 * encounter ends. tick closes a FINISHING room after a delay and ends the reconnect grace of
 * members who stay offline. The encounter id is the room id, so callbacks find their room with
 * ROOMS.get.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlates;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.rules.WorldRules;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.unsetting.UnsettingGate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class EmberThroneRoomManager {
    /**
     * Number of ticks a FINISHING room stays listed before tick closes it: 120 ticks, or six
     * seconds at 20 ticks per second.
     */
    private static final int FINISHING_DISPLAY_TICKS = 120;
    /**
     * 5 * 60 * 20 = 6000 ticks, which is five minutes at 20 ticks per second. An offline member of
     * an IN_PROGRESS room is expired once this many ticks have passed since disconnectedAt.
     */
    private static final int DISCONNECT_GRACE_TICKS = 5 * 60 * 20;

    /**
     * Open rooms keyed by room id. That id also serves as the encounter id once the room starts.
     */
    private static final Map<UUID, EmberThroneRoom> ROOMS = new HashMap<>();
    /**
     * Reverse index from a member's player id to the id of their room. A player is in at most one
     * room, because create, join and openRehearsal all refuse players who already appear here.
     */
    private static final Map<UUID, UUID> ROOM_BY_PLAYER = new HashMap<>();
    /**
     * Players who have the lobby screen open. broadcastSnapshots sends them updates even when they
     * are in no room and hold no invite.
     */
    private static final Set<UUID> LOBBY_SUBSCRIBERS = new HashSet<>();

    private EmberThroneRoomManager() {}

    /**
     * Adds the player to the watchers and sends a full snapshot. When the world rules close
     * dungeons to the player, nothing is sent.
     */
    public static void openLobby(ServerPlayer player) {
        if (!WorldRules.dungeonsOpenFor(player)) return;
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /**
     * Opens the lobby from an invite link. This works only while the room still exists and the
     * player is invited to it or already a member; otherwise the player gets the expired-invite
     * message.
     */
    public static void openInvitedLobby(ServerPlayer player, UUID roomId) {
        if (!WorldRules.dungeonsOpenFor(player)) return;
        EmberThroneRoom room = ROOMS.get(roomId);
        // An invite stops counting once the room closes, because closeRoom clears invitedPlayers.
        // It also stops once the player is kicked or leaves, because removeMember clears their
        // entry.
        if (room == null || (!room.invitedPlayers.contains(player.m_20148_()) && !room.members.containsKey(player.m_20148_()))) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.invite_expired"));
            return;
        }
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /**
     * Single entry point for lobby actions sent by the client. A player who passes the checks
     * becomes a watcher, the action is dispatched, and then every recipient gets a fresh snapshot,
     * even when the action changed nothing.
     */
    public static void handleAction(ServerPlayer player, EmberThroneRoomAction action, UUID target) {
        // CLOSE is handled before any access check, so a player can always stop watching the
        // lobby.
        if (action == EmberThroneRoomAction.CLOSE) { LOBBY_SUBSCRIBERS.remove(player.m_20148_()); return; }
        // Every action except CLOSE needs lobby access from mayUseLobby. Without it the call
        // returns quietly.
        if (!mayUseLobby(player, action, target)) return;
        // Only these four actions, which put a player into a room, a battle or the throne, are
        // blocked when dungeons are closed. Actions such as LEAVE and WITHDRAW still work, so a
        // player can always get out.
        if ((action == EmberThroneRoomAction.CREATE || action == EmberThroneRoomAction.JOIN || action == EmberThroneRoomAction.START || action == EmberThroneRoomAction.VISIT_THRONE) && !WorldRules.dungeonsOpenFor(player)) return;
        // A player who acted becomes a watcher, so they keep getting updates after the action.
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        switch (action) {
            case CREATE -> create(player);
            case JOIN -> join(player, target);
            case LEAVE -> leavePreparingRoom(player);
            case TOGGLE_READY -> toggleReady(player);
            case START -> start(player);
            case CYCLE_ACCESS -> cycleAccess(player);
            case CYCLE_BANNER -> cycleBanner(player);
            case INVITE -> invite(player, target);
            case KICK -> kick(player, target);
            case DISBAND -> disbandOwnedRoom(player);
            case REJOIN -> NewKingEncounterManager.returnToBattle(player);
            case TOGGLE_HARDCORE -> toggleHardcore(player);
            case WITHDRAW -> withdraw(player);
            case VISIT_THRONE -> EmberThroneEpilogueManager.visit(player);
            case LEAVE_THRONE -> EmberThroneEpilogueManager.leave(player);
            case REFRESH -> {}
            default -> {}
        }
        // The broadcast goes to every watcher, member and invited player, not only to the members
        // of the affected room.
        broadcastSnapshots(player.m_20194_());
    }

    /** 把一批玩家編成鎖定的排練房，走同一套開戰流程。 */
    static boolean openRehearsal(List<ServerPlayer> players, int phase) {
        if (players.isEmpty()) return false;
        // Fails when any listed player already has a room, so no one ever has a second room
        // mapping.
        for (ServerPlayer p : players) if (ROOM_BY_PLAYER.containsKey(p.m_20148_())) return false;
        ServerPlayer host = players.get(0);
        UUID id = UUID.randomUUID();
        // The first player in the list becomes the owner. The room starts LOCKED with every player
        // ready and online, so it never shows as joinable.
        EmberThroneRoom room = new EmberThroneRoom(id, host.m_20148_(), host.m_36316_().getName(), host.m_284548_().m_46467_());
        room.access = EmberThroneRoomAccess.LOCKED;
        for (ServerPlayer p : players) {
            room.members.put(p.m_20148_(), new EmberThroneRoom.Member(p.m_20148_(), p.m_36316_().getName(), true, true));
        }
        // The state is set to TRANSFERRING before startParty, because onEncounterActivated and
        // onEncounterStartFailed act only on a TRANSFERRING room.
        room.state = EmberThroneRoomState.TRANSFERRING;
        ROOMS.put(id, room);
        for (ServerPlayer p : players) ROOM_BY_PLAYER.put(p.m_20148_(), id);
        // The callback marks the new encounter as a rehearsal of the given phase. On success the
        // encounter id is the room id, as in start.
        if (NewKingEncounterManager.startParty(id, players, false, true, encounter -> encounter.setRehearsal(phase))) {
            room.encounterId = id;
            broadcastSnapshots(host.m_20194_());
            return true;
        }
        // When startParty fails, both maps are rolled back. The ROOM_BY_PLAYER entries are removed
        // only while they still point at this room.
        ROOMS.remove(id);
        for (ServerPlayer p : players) ROOM_BY_PLAYER.remove(p.m_20148_(), id);
        return false;
    }

    public static java.util.Optional<UUID> roomIdForPlayer(UUID player) {
        return java.util.Optional.ofNullable(ROOM_BY_PLAYER.get(player));
    }

    /** 兩名玩家是否在同一個房間。 */
    public static boolean areRoommates(UUID a, UUID b) {
        // Returns false when a has no room. When b has no room, the comparison with null also
        // gives false.
        UUID roomA = ROOM_BY_PLAYER.get(a);
        return roomA != null && roomA.equals(ROOM_BY_PLAYER.get(b));
    }

    /** 房內成員名字，依名字排序；找不到房間就回傳空清單。 */
    static java.util.List<String> participantNames(UUID encounterId) {
        // Accepts either an encounter id or a room id. Because start sets the encounter id to the
        // room id, both usually name the same room.
        EmberThroneRoom room = ROOMS.values().stream()
                .filter(candidate -> encounterId.equals(candidate.encounterId) || encounterId.equals(candidate.id))
                .findFirst().orElse(null);
        if (room == null) return java.util.List.of();
        return room.members.values().stream()
                .map(member -> member.name)
                .sorted()
                .toList();
    }

    /**
     * Brings a returning member back to online and updates their name. A disconnectedAt of -1
     * means no grace countdown is running.
     */
    public static void onLogin(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_()); if (room == null) return;
        EmberThroneRoom.Member member = room.members.get(player.m_20148_()); if (member == null) return;
        member.online = true; member.name = player.m_36316_().getName(); member.disconnectedAt = -1;
        // The encounter is told about the reconnection only while the battle is IN_PROGRESS.
        if (room.state == EmberThroneRoomState.IN_PROGRESS) NewKingEncounterManager.markReconnected(player);
        broadcastSnapshots(player.m_20194_());
    }

    /**
     * Logging out always stops the player watching the lobby. What happens to their room depends
     * on the room's state.
     */
    public static void onLogout(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        LOBBY_SUBSCRIBERS.remove(player.m_20148_()); EmberThroneRoom room = roomFor(player.m_20148_()); if (room == null) return;
        // A PREPARING room cannot wait for a member who has left. If the owner logs out, the whole
        // room closes; anyone else is removed from it.
        if (room.state == EmberThroneRoomState.PREPARING) {
            if (room.isOwner(player.m_20148_())) closeRoom(room); else removeMember(room, player.m_20148_());
            broadcastSnapshots(server); return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        // In a room that has started, the member stays and the logout tick is recorded. tick
        // expires them once DISCONNECT_GRACE_TICKS have passed.
        if (member != null) { member.online = false; member.disconnectedAt = player.m_284548_().m_46467_(); }
        // The encounter manager is told about every logout from a started room, whatever its
        // state.
        NewKingEncounterManager.markDisconnected(player); broadcastSnapshots(server);
    }

    /**
     * The room is found by its encounter id. It stays visible as FINISHING for 120 ticks and is
     * then closed by tick.
     */
    static void onEncounterFinished(UUID encounterId, boolean victory, long now, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.values().stream().filter(r -> encounterId.equals(r.encounterId)).findFirst().orElse(null); if (room == null) return;
        room.state = EmberThroneRoomState.FINISHING; room.closeAt = now + FINISHING_DISPLAY_TICKS; broadcastSnapshots(server);
    }

    /**
     * Runs only for a room that is TRANSFERRING. Late or repeated calls for a room in any other
     * state are ignored.
     */
    static void onEncounterActivated(UUID encounterId, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.get(encounterId); if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) return;
        room.encounterId = encounterId; room.state = EmberThroneRoomState.IN_PROGRESS; broadcastSnapshots(server);
    }

    /**
     * Puts a failed start back to PREPARING and clears every ready flag, so all members must ready
     * up again. Each member who is online is told that the start failed.
     */
    static void onEncounterStartFailed(UUID encounterId, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.get(encounterId); if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) return;
        room.encounterId = null; room.state = EmberThroneRoomState.PREPARING;
        for (EmberThroneRoom.Member member : room.members.values()) {
            member.ready = false;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId);
            if (player != null) player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed"));
        }
        broadcastSnapshots(server);
    }

    /**
     * Runs once per server tick and uses the game time of the level from m_129783_() as the clock.
     * Snapshots are sent only when something visible changed or a room closed.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        boolean changed = false;
        for (EmberThroneRoom room : ROOMS.values()) {
            // Once every 20 ticks, each PREPARING room checks whether any online member wears the
            // full king's set. A change in that preview flag triggers a broadcast.
            if (room.state == EmberThroneRoomState.PREPARING && now % 20L == 0L) {
                boolean preview = room.members.values().stream()
                        .map(member -> server.m_6846_().m_11259_(member.playerId))
                        .filter(Objects::nonNull)
                        .anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet);
                if (room.royalBannerPreview != preview) {
                    room.royalBannerPreview = preview;
                    changed = true;
                }
            }
            if (room.state != EmberThroneRoomState.IN_PROGRESS) continue;
            for (EmberThroneRoom.Member member : room.members.values()) {
                // An offline member whose grace period has run out is expired in the encounter.
                // disconnectedAt is then reset to -1 so the same member is not expired again on
                // the next tick.
                if (!member.online && member.disconnectedAt >= 0 && now - member.disconnectedAt >= DISCONNECT_GRACE_TICKS) {
                    NewKingEncounterManager.expireDisconnected(member.playerId);
                    member.disconnectedAt = -1; changed = true;
                }
            }
        }
        // Expired rooms are first collected into a list and closed afterwards, because closeRoom
        // removes entries from ROOMS. Removing them while iterating the map's values would fail.
        List<EmberThroneRoom> expired = ROOMS.values().stream().filter(room -> room.state == EmberThroneRoomState.FINISHING && now >= room.closeAt).toList();
        expired.forEach(EmberThroneRoomManager::closeRoom);
        if (changed || !expired.isEmpty()) broadcastSnapshots(server);
    }

    /**
     * Clears all lobby state at once. Rooms, memberships and watchers are not kept after this.
     */
    public static void stopAll() { ROOMS.clear(); ROOM_BY_PLAYER.clear(); LOBBY_SUBSCRIBERS.clear(); }

    /**
     * The rules are checked in order, and the first one that matches decides. WITHDRAW is allowed
     * inside the arena dimension, LEAVE_THRONE while visiting, and VISIT_THRONE only when canVisit
     * allows it, even for a player in a room. Any other action is allowed for a room member or a
     * player who carries the Ember War Banner.
     */
    private static boolean mayUseLobby(ServerPlayer player, EmberThroneRoomAction action, UUID target) {
        if (action == EmberThroneRoomAction.WITHDRAW && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) return true;
        if (action == EmberThroneRoomAction.LEAVE_THRONE && EmberThroneEpilogueManager.isVisiting(player.m_20148_())) return true;
        if (action == EmberThroneRoomAction.VISIT_THRONE) return EmberThroneEpilogueManager.canVisit(player);
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_())) return true;
        if (hasEmberWarBanner(player)) return true;
        // A player without the banner may join only a room that invited them and that canJoin
        // accepts.
        if (action == EmberThroneRoomAction.JOIN && target != null) {
            EmberThroneRoom room = ROOMS.get(target);
            return room != null && room.invitedPlayers.contains(player.m_20148_()) && room.canJoin(player.m_20148_());
        }
        // A player without the banner who is invited to any room may still REFRESH, so their lobby
        // view can show the invite.
        return action == EmberThroneRoomAction.REFRESH && ROOMS.values().stream().anyMatch(room -> room.invitedPlayers.contains(player.m_20148_()));
    }

    /**
     * Needs the banner in the inventory, no place in another dungeon, no room and no running
     * encounter. The creator becomes the owner of a new PREPARING room.
     */
    private static void create(ServerPlayer player) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())) return;
        if (!hasEmberWarBanner(player)) { player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required")); return; }
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_()) || NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isPresent()) return;
        UUID id = UUID.randomUUID();
        EmberThroneRoom room = new EmberThroneRoom(id, player.m_20148_(), player.m_36316_().getName(), player.m_284548_().m_46467_());
        // The room starts with the creator's saved legion banner, or another banner they own (see
        // validSelectedBanner). When player data is missing, the room keeps its default
        // selectedBanner.
        PlayerDataAccess.get(player).resolve().ifPresent(data -> room.selectedBanner = validSelectedBanner(data));
        ROOMS.put(id, room); ROOM_BY_PLAYER.put(player.m_20148_(), id);
    }

    /**
     * Adds the player to a room that canJoin accepts. Players already in a room, or taking part in
     * another dungeon, are ignored.
     */
    private static void join(ServerPlayer player, UUID roomId) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())) return;
        if (roomId == null || ROOM_BY_PLAYER.containsKey(player.m_20148_())) return;
        EmberThroneRoom room = ROOMS.get(roomId); if (room == null || !room.canJoin(player.m_20148_())) return;
        // A new member joins as not ready and online, so the owner cannot start until they ready
        // up.
        room.members.put(player.m_20148_(), new EmberThroneRoom.Member(player.m_20148_(), player.m_36316_().getName(), false, true));
        ROOM_BY_PLAYER.put(player.m_20148_(), room.id);
    }

    /**
     * Only works while the room is PREPARING. If the owner leaves, the room is disbanded; anyone
     * else is just removed.
     */
    private static void leavePreparingRoom(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) return;
        if (room.isOwner(player.m_20148_())) closeRoom(room); else removeMember(room, player.m_20148_());
    }

    /**
     * Flips the caller's own ready flag. This is allowed only while the room is PREPARING.
     */
    private static void toggleReady(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) return;
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member != null) member.ready = !member.ready;
    }

    /**
     * Only the owner can start, and only when the room is PREPARING, everyone is ready and the
     * owner still carries the banner.
     */
    private static void start(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING || !room.allReady()) return;
        if (!hasEmberWarBanner(player)) { player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required")); return; }
        MinecraftServer server = player.m_20194_(); if (server == null) return;
        List<ServerPlayer> members = new ArrayList<>();
        // If any member is offline, the start stops quietly and the room stays PREPARING.
        for (UUID id : room.memberIds()) { ServerPlayer member = server.m_6846_().m_11259_(id); if (member == null) return; members.add(member); }
        // TRANSFERRING is set before startParty so that the activation and start-failure callbacks
        // accept this room. When startParty returns false, the state goes back to PREPARING.
        room.state = EmberThroneRoomState.TRANSFERRING;
        if (NewKingEncounterManager.startParty(room.id, members, room.hardcoreChosen)) room.encounterId = room.id;
        else { room.state = EmberThroneRoomState.PREPARING; player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed")); }
    }

    /**
     * Starts the room in the trial variant, using the fourth argument of startParty. Returns false
     * only when the caller owns no PREPARING room or has no server. Every other outcome, including
     * a refusal that sends a message, returns true.
     */
    public static boolean openTrial(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) return false;
        // When dungeons are closed to the owner, the request counts as handled (true), but nothing
        // starts.
        if (!WorldRules.dungeonsOpenFor(player)) return true;
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        if (!room.allReady()) { player.m_213846_(Component.m_237115_("unsetting.fantasyweapons.trial.not_ready")); return true; }
        List<ServerPlayer> members = new ArrayList<>();
        List<String> barred = new ArrayList<>();
        for (UUID id : room.memberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            // If a member is offline, the request is handled but nothing starts, the same as in
            // start.
            if (member == null) return true;
            if (!UnsettingGate.canEnter(member)) barred.add(member.m_36316_().getName());
            members.add(member);
        }
        if (!barred.isEmpty()) {
            // Lists every member who may not enter, joined with the "、" separator, and sends the
            // list to the owner.
            player.m_213846_(Component.m_237110_("unsetting.fantasyweapons.trial.barred", String.join("、", barred)));
            return true;
        }
        // The transfer and rollback are the same as in start. This path also broadcasts on its
        // own, because handleAction is not the caller.
        room.state = EmberThroneRoomState.TRANSFERRING;
        if (NewKingEncounterManager.startParty(room.id, members, room.hardcoreChosen, true)) room.encounterId = room.id;
        else { room.state = EmberThroneRoomState.PREPARING; player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed")); }
        broadcastSnapshots(server);
        return true;
    }

    /**
     * The owner moves the room to the next access mode, as defined by the enum's next method,
     * while the room is PREPARING.
     */
    private static void cycleAccess(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room != null && room.isOwner(player.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) room.access = room.access.next();
    }

    /** 硬核伺服器上不能切換；其他情況由房主切換硬核標記。 */
    private static void toggleHardcore(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) return;
        // On a hardcore server, hardcoreState always reports 2, so the room's own flag would have
        // no effect there.
        if (player.m_20194_().m_7035_()) return;
        room.hardcoreChosen = !room.hardcoreChosen;
    }

    /** 2：伺服器本身是硬核；1：房主選了硬核；0：一般。 */
    private static int hardcoreState(MinecraftServer server, EmberThroneRoom room) {
        if (server.m_7035_()) return 2;
        return room.hardcoreChosen ? 1 : 0;
    }

    /**
     * The owner moves to the next legion victory banner they own, in the enum's order, and also
     * saves it as their chosen banner.
     */
    private static void cycleBanner(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) return;
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || data.getLegionVictoryBanners().isEmpty()) return;
        List<String> available = Arrays.stream(OldKingdomLegionKind.values()).map(OldKingdomLegionKind::m_7912_).filter(data::hasLegionVictoryBanner).toList();
        if (available.isEmpty()) return;
        // If the current banner is not in the list, indexOf gives -1, so the first banner is
        // chosen. With [a, b, c] and c selected, (2 + 1) % 3 = 0, so a is chosen next.
        room.selectedBanner = available.get((available.indexOf(room.selectedBanner) + 1) % available.size());
        // The choice is saved to the owner's player data and synced. A new room then starts with
        // the same banner through validSelectedBanner.
        data.setSelectedLegionBanner(room.selectedBanner);
        PlayerDataAccess.sync(player);
    }

    /**
     * Records an invite and tells the target if they are online. An invite to an offline player is
     * still recorded and appears in their next snapshot.
     */
    private static void invite(ServerPlayer owner, UUID target) {
        EmberThroneRoom room = roomFor(owner.m_20148_());
        // Existing members cannot be invited. Inviting the same player again leaves the set
        // unchanged but sends the message again.
        if (room == null || target == null || !room.isOwner(owner.m_20148_()) || room.state != EmberThroneRoomState.PREPARING || room.members.containsKey(target)) return;
        room.invitedPlayers.add(target);
        ServerPlayer invited = owner.m_20194_() == null ? null : owner.m_20194_().m_6846_().m_11259_(target);
        if (invited != null) {
            invited.m_213846_(Component.m_237110_("message.fantasyweapons.ember_throne.invited", owner.m_36316_().getName()));
            // Sends a gold, clickable link that runs "/fwember view <room id>" and shows hover
            // text.
            invited.m_213846_(Component.m_237113_("[").m_7220_(Component.m_237115_("message.fantasyweapons.ember_throne.view_formation")).m_130946_("]").m_130938_(style -> style.m_131140_(ChatFormatting.GOLD).m_131136_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fwember view " + room.id)).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("message.fantasyweapons.ember_throne.view_formation.hover")))));
        }
    }

    /**
     * The owner may remove any member except themself, and only while the room is PREPARING.
     * Removing a member also cancels their invite.
     */
    private static void kick(ServerPlayer owner, UUID target) {
        EmberThroneRoom room = roomFor(owner.m_20148_());
        if (room != null && target != null && !target.equals(room.ownerId) && room.isOwner(owner.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) removeMember(room, target);
    }

    /**
     * The owner can close their own room only while it is PREPARING. A room that has started
     * closes through FINISHING instead.
     */
    private static void disbandOwnedRoom(ServerPlayer owner) {
        EmberThroneRoom room = roomFor(owner.m_20148_());
        if (room != null && room.isOwner(owner.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) closeRoom(room);
    }

    /**
     * Leaving a running battle is passed to the encounter manager. The room itself stays as it is
     * until the encounter finishes.
     */
    private static void withdraw(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room != null && room.state == EmberThroneRoomState.IN_PROGRESS) NewKingEncounterManager.abandon(player);
    }

    /**
     * Returns null when the player has no mapping, or when the mapping points to a room that no
     * longer exists.
     */
    private static EmberThroneRoom roomFor(UUID player) { UUID id = ROOM_BY_PLAYER.get(player); return id == null ? null : ROOMS.get(id); }
    /**
     * The two-argument remove clears the player's mapping only while it still points to this room.
     */
    private static void removeMember(EmberThroneRoom room, UUID player) { room.members.remove(player); room.invitedPlayers.remove(player); ROOM_BY_PLAYER.remove(player, room.id); }
    /**
     * Removes the room and the mappings of its current members, then clears both of its sets. This
     * ends every invite to the room.
     */
    private static void closeRoom(EmberThroneRoom room) { ROOMS.remove(room.id); room.memberIds().forEach(id -> ROOM_BY_PLAYER.remove(id, room.id)); room.members.clear(); room.invitedPlayers.clear(); }

    private static void sendSnapshot(ServerPlayer player, boolean full) {
        ModMessages.sendToPlayer(snapshot(player, full), player);
    }

    /**
     * Sends a partial snapshot to every watcher, room member and invited player who is online.
     * Offline ids are skipped.
     */
    private static void broadcastSnapshots(MinecraftServer server) {
        if (server == null) return;
        Set<UUID> recipients = new HashSet<>(LOBBY_SUBSCRIBERS);
        recipients.addAll(ROOM_BY_PLAYER.keySet());
        for (EmberThroneRoom room : ROOMS.values()) recipients.addAll(room.invitedPlayers);
        for (UUID id : recipients) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) sendSnapshot(player, false);
        }
    }

    /**
     * Builds one player's view of the lobby. The rooms shown depend on who is asking.
     */
    private static EmberThroneLobbySnapshotPacket snapshot(ServerPlayer player, boolean full) {
        UUID playerId = player.m_20148_(); boolean entry = hasEmberWarBanner(player);
        // A player without the banner sees only rooms they belong to or are invited to. A
        // PREPARING room that is not PUBLIC is hidden from everyone else. Rooms still preparing
        // come first, and each group is ordered by creation time. The capacity sent is 6, and a
        // room is marked joinable only if canJoin accepts the player and the player has the banner
        // or an invite.
        List<EmberThroneLobbySnapshotPacket.RoomView> rooms = ROOMS.values().stream()
                .filter(room -> entry || room.members.containsKey(playerId) || room.invitedPlayers.contains(playerId))
                .filter(room -> room.state != EmberThroneRoomState.PREPARING || room.access == EmberThroneRoomAccess.PUBLIC || room.members.containsKey(playerId) || room.invitedPlayers.contains(playerId))
                .sorted(Comparator.comparing((EmberThroneRoom room) -> room.state == EmberThroneRoomState.PREPARING ? 0 : 1).thenComparingLong(room -> room.createdAt))
                .map(room -> new EmberThroneLobbySnapshotPacket.RoomView(room.id, room.ownerId, room.ownerName, room.members.size(), 6, room.state, room.access, room.createdAt, room.canJoin(playerId) && (entry || room.invitedPlayers.contains(playerId)), room.members.containsKey(playerId), room.selectedBanner, PartyPlates.of(player.m_20194_().m_6846_().m_11259_(room.ownerId)), room.royalBannerPreview, room.invitedPlayers.contains(playerId), hardcoreState(player.m_20194_(), room))).toList();
        // The own-room view is filled in only when the player is in a room. Member titles and
        // plates come only from members who are online.
        EmberThroneRoom own = roomFor(playerId); EmberThroneLobbySnapshotPacket.OwnRoomView ownView = null;
        if (own != null) {
            List<EmberThroneLobbySnapshotPacket.MemberView> members = own.members.values().stream().map(member -> {
                ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(member.playerId);
                Component title = memberPlayer == null ? Component.m_237119_() : PlayerTitleService.decoratedTitle(memberPlayer).orElse(Component.m_237119_());
                return new EmberThroneLobbySnapshotPacket.MemberView(member.playerId, member.name, title, member.ready, member.online, own.isOwner(member.playerId), PartyPlates.of(memberPlayer));
            }).toList();
            // The scale factor grows by 0.4 for each member after the first: one member gives 1.0,
            // and three give 1.0 + 0.4 * 2 = 1.8. The return option is offered only during
            // IN_PROGRESS, outside the arena, and when returnToBattle would be allowed. The
            // royal-banner flag comes from the running encounter if there is one; otherwise it
            // comes from the members' armour.
            ownView = new EmberThroneLobbySnapshotPacket.OwnRoomView(own.id, own.ownerId, own.state, own.access, members, own.allReady(), 1.0F + 0.4F * Math.max(0, members.size() - 1), own.state == EmberThroneRoomState.IN_PROGRESS && !player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION) && NewKingEncounterManager.canReturnToBattle(playerId), NewKingEncounterManager.encounterForPlayer(playerId).map(encounter -> encounter.isDefeated(playerId)).orElse(false), own.selectedBanner, ownerAppearance(player.m_20194_(), own), NewKingEncounterManager.encounter(own.id).map(NewKingEncounter::isRoyalBannerMode).orElseGet(() -> own.members.values().stream()
                .map(member -> player.m_20194_().m_6846_().m_11259_(member.playerId))
                .filter(Objects::nonNull)
                .anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet)), 6, hardcoreState(player.m_20194_(), own));
        }
        // These sets are copied so the player list below can check them without reading the live
        // collections.
        Set<UUID> inRoom = Set.copyOf(ROOM_BY_PLAYER.keySet()); Set<UUID> invited = own == null ? Set.of() : Set.copyOf(own.invitedPlayers);
        // Lists online players who are in no room, leaving out the asker. Each is flagged if the
        // asker's room has already invited them.
        List<EmberThroneLobbySnapshotPacket.PlayerView> players = player.m_20194_().m_6846_().m_11314_().stream()
                .filter(online -> !online.m_20148_().equals(playerId)).filter(online -> !inRoom.contains(online.m_20148_()))
                .map(online -> new EmberThroneLobbySnapshotPacket.PlayerView(online.m_20148_(), online.m_36316_().getName(), PartyPlates.of(online), invited.contains(online.m_20148_()))).toList();
        return new EmberThroneLobbySnapshotPacket(full, entry, EmberThroneEpilogueManager.canVisit(player), EmberThroneEpilogueManager.isVisiting(playerId), player.m_284548_().m_46467_(), rooms, ownView, players, PartyPlates.of(player));
    }

    /**
     * Checks each inventory slot for the Ember War Banner item. It needs no particular slot or
     * count.
     */
    private static boolean hasEmberWarBanner(ServerPlayer player) { for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (player.m_150109_().m_8020_(i).m_150930_(MyMod.EMBER_WAR_BANNER.get())) return true; return false; }
    /**
     * Returns the saved legion banner if the player owns it. Otherwise it returns the first owned
     * banner in enum order, or an empty string if the player owns none.
     */
    private static String validSelectedBanner(PlayerData data) { String selected = data.getSelectedLegionBanner(); if (data.hasLegionVictoryBanner(selected)) return selected; return Arrays.stream(OldKingdomLegionKind.values()).map(OldKingdomLegionKind::m_7912_).filter(data::hasLegionVictoryBanner).findFirst().orElse(""); }

    /**
     * Returns false when the server is null, the owner is offline or their player data is missing.
     */
    private static boolean ownerAppearance(net.minecraft.server.MinecraftServer server, EmberThroneRoom room) {
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(room.ownerId);
        return owner != null && PlayerDataAccess.get(owner).resolve()
                .map(PlayerData::isEmberBannerAppearanceUnlocked)
                .orElse(false);
    }
}

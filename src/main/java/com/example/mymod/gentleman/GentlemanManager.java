/*
 * Runs party rooms for a multiplayer dungeon attempt, from lobby through arena transfer, combat
 * and teardown. Lobby actions arrive through action, and start stages a run whose members are
 * queued and then moved into the arena slot a few ticks apart by tick. After the transfer queue
 * empties, tick advances the run and the encounter, broadcasts HUD packets, handles revives, and
 * tears the attempt down once both are finished. Shared static maps link players to rooms, and
 * entities are tied to an attempt by a run-id tag in their persistent data. liveRoom resolves that
 * tag only while the room's run exists and is not cleaned. The public hooks let combat and entity
 * code ask about faction, protection, attacking and block placement.
 */
package com.example.mymod.gentleman;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.dungeon.DungeonAccess;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.reward.GentlemanRewardService;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlate;
import com.example.mymod.party.PartyPlates;
import com.example.mymod.piano.PianoSheetService;
import com.example.mymod.rules.WorldRules;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public final class GentlemanManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Chunk ticket type compared by packed chunk position. tick re-adds it every 20 ticks at the
     * arena centre chunk, which keeps the slot's chunks loaded while the encounter is still
     * ticking.
     */
    private static final TicketType<ChunkPos> ARENA_TICKET =
            TicketType.m_9465_("fantasyweapons_gentleman_arena",
                    Comparator.comparingLong(ChunkPos::m_45588_), 50 * 2);

    /**
     * Radius passed with the arena ticket around the centre chunk.
     */
    private static final int ARENA_TICKET_RADIUS = 6;
    /**
     * Registration key for participation and affiliation, and the prefix for both entity tag names
     * below.
     */
    public static final String ID = "fantasyweapons:gentleman";
    /**
     * Persistent-data key that holds the run id UUID of the attempt an entity belongs to.
     */
    public static final String ATTEMPT_TAG = ID + "_attempt";
    /**
     * Persistent-data key that holds the side string written by enlist. faction resolves it
     * against the current run phase.
     */
    public static final String SIDE_TAG = ID + "_side";
    /**
     * Package-visible so other classes in the package can use it. Here it is only cleared in stop.
     */
    static final Set<UUID> AUTHORIZED = new HashSet<>();
    /**
     * Rooms keyed by party id. Insertion order makes snapshot list rooms in creation order and
     * fixes the order in which liveRoom scans them.
     */
    private static final Map<UUID, Room> ROOMS = new LinkedHashMap<>();
    /**
     * Index from player UUID to room. CREATE and JOIN only act when the player has no entry.
     * Removals use remove(key, room) so an entry pointing at a different room is left alone.
     */
    private static final Map<UUID, Room> BY_PLAYER = new HashMap<>();
    /**
     * Players with the lobby screen open. They get a fresh snapshot every 20 ticks until they go
     * offline or lose lobby access.
     */
    private static final Set<UUID> VIEWERS = new HashSet<>();
    /**
     * Player to the tick at which their post-refresh grace ends. Entries are purged in tick once
     * the clock reaches that value, and an attack clears them early.
     */
    private static final Map<UUID, Long> PROTECTED = new HashMap<>();
    /**
     * Tick of each player's last accepted action. A second action in the same tick is dropped.
     */
    private static final Map<UUID, Long> ACTION_AT = new HashMap<>();
    /**
     * Entity UUID to attempt id for guardians registered by game tests. faction treats them as the
     * players' side while that attempt is live.
     */
    private static final Map<UUID, UUID> TEST_GUARDIANS = new HashMap<>();

    /**
     * Per-party state. run and encounter stay null until the first start. names keeps display
     * names for offline members, offline holds disconnect ticks, placed tracks blocks built in the
     * slot, trialSent and sent cache the last packets so unchanged ones are not resent, and
     * transfer queues members still waiting to be moved into the arena.
     */
    private static final class Room {
        final GentlemanParty party;
        final int slot;
        final Map<UUID, String> names = new HashMap<>();
        final Map<UUID, Long> offline = new HashMap<>();
        final Set<BlockPos> placed = new HashSet<>();
        final Map<UUID, GentlemanTrialPacket> trialSent = new HashMap<>();
        final ArrayDeque<UUID> transfer = new ArrayDeque<>();
        GentlemanRun run;
        GentlemanEncounter encounter;
        GentlemanStatePacket sent;
        long deadline;
        boolean cleaned;
        boolean refreshOnArrival;

        /**
         * Takes the lowest slot index no existing room uses. With slots 0, 1 and 3 taken the loop
         * stops at 2. The new room is not in ROOMS yet, so it never counts its own slot.
         */
        Room(ServerPlayer owner) {
            party = new GentlemanParty(owner.m_20148_());
            int found = 0;
            Set<Integer> used = new HashSet<>();
            ROOMS.values().forEach(room -> used.add(room.slot));
            while (used.contains(found)) {
                found++;
            }
            slot = found;
            names.put(owner.m_20148_(), owner.m_36316_().getName());
        }
    }

    private GentlemanManager() {
    }

    /**
     * Gives the participation registry three callbacks: a membership test, the active attempt id,
     * and the attempt id reported only while the player stands in the arena dimension. It also
     * registers faction as this dungeon's affiliation resolver.
     */
    public static void register() {
        DungeonParticipation.register(ID, new DungeonAccess.Provider(BY_PLAYER::containsKey,
                GentlemanManager::activeAttempt,
                player -> player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                        ? Optional.ofNullable(BY_PLAYER.get(player.m_20148_()))
                        .map(room -> room.run).map(GentlemanRun::id)
                        : Optional.empty()));
        DungeonAffiliations.register(ID, GentlemanManager::faction);
    }

    /**
     * Empty when the player has no room, the room has not started, or its attempt has already been
     * cleaned up.
     */
    private static Optional<UUID> activeAttempt(UUID player) {
        return Optional.ofNullable(BY_PLAYER.get(player))
                .filter(room -> room.run != null && !room.cleaned)
                .map(room -> room.run.id());
    }

    /**
     * Every room reads the same long counter from one server level, so deadlines, offline
     * timestamps and the 5-, 20- and 40-tick pacing checks share a single clock whatever level a
     * player is in.
     */
    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Counts the invitation if it is in the inventory's main item list, in the off hand, or on the
     * menu cursor. A player dragging the item in an open screen therefore still qualifies.
     */
    private static boolean invitation(ServerPlayer player) {
        boolean inInventory = player.m_150109_().f_35974_.stream().anyMatch(item -> item.m_150930_(MyMod.GENTLEMAN_INVITATION.get()));
        boolean inOffHand = player.m_21206_().m_150930_(MyMod.GENTLEMAN_INVITATION.get());
        boolean inCursor = player.f_36096_.m_142621_().m_150930_(MyMod.GENTLEMAN_INVITATION.get());
        return inInventory || inOffHand || inCursor;
    }

    /**
     * A player may enter only if no other dungeon holds them, no return point is saved for them,
     * they are not a spectator, and they are not already in the arena dimension.
     */
    private static boolean eligible(ServerPlayer player) {
        return !DungeonParticipation.occupiedElsewhere(ID, player.m_20148_())
                && !GentlemanReturn.present(player) && !player.m_5833_()
                && !player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION);

    }

    /**
     * Lobby access needs one of three things: an invitation item, membership in a room, or a
     * pending invite to any room.
     */
    private static boolean allowedLobby(ServerPlayer player) {
        return invitation(player) || BY_PLAYER.containsKey(player.m_20148_())
                || ROOMS.values().stream().anyMatch(room -> room.party.invited(player.m_20148_()));
    }

    /**
     * Viewers are registered before the snapshot so the periodic refresh in tick keeps their
     * screen current.
     */
    public static void open(ServerPlayer sp) {
        if (!allowedLobby(sp) || !WorldRules.dungeonsOpenFor(sp)) {
            return;
        }

        VIEWERS.add(sp.m_20148_());
        snapshot(sp, true);
    }


    /**
     * Gates run in a set order. CLOSE is honoured even without lobby access. The four actions that
     * lead into a run also need the world rule. The once-per-tick throttle is checked only after
     * these gates, so a rejected request does not use up the player's tick. Every accepted action
     * ends with a non-opening snapshot for the actor.
     */
    public static void action(ServerPlayer actor, GentlemanActionPacket.Action type, UUID target) {
        UUID id = actor.m_20148_();
        if (type == GentlemanActionPacket.Action.CLOSE) {
            VIEWERS.remove(id);
            return;
        }

        if (!allowedLobby(actor)) {
            return;
        }

        if ((type == GentlemanActionPacket.Action.CREATE || type == GentlemanActionPacket.Action.JOIN
                || type == GentlemanActionPacket.Action.START || type == GentlemanActionPacket.Action.RETRY)
                && !WorldRules.dungeonsOpenFor(actor)) {
            return;
        }

        long now = now(actor.f_8924_);
        // Long.MIN_VALUE never matches a real tick, so a player's first action always passes.
        if (ACTION_AT.getOrDefault(id, Long.MIN_VALUE) == now) {
            return;
        }

        ACTION_AT.put(id, now);
        VIEWERS.add(id);

        Room room = BY_PLAYER.get(id);
        switch (type) {
            case CREATE -> {
                // A new room needs no current room, an invitation, eligibility, and fewer than 128
                // rooms in total.
                if (room == null && invitation(actor) && eligible(actor) && ROOMS.size() < 128) {
                    room = new Room(actor);
                    ROOMS.put(room.party.id, room);
                    BY_PLAYER.put(id, room);
                }
            }
            case JOIN -> {
                Room join = ROOMS.get(target);
                // Joining needs either the invitation item or an invite from that party, and
                // party.join must also accept the player before they are indexed.
                if (room == null && join != null && eligible(actor)
                        && (invitation(actor) || join.party.invited(id)) && join.party.join(id)) {
                    join.names.put(id, actor.m_36316_().getName());
                    BY_PLAYER.put(id, join);
                }
            }
            case READY -> {
                if (room != null) {
                    room.party.toggleReady(id);
                }
            }
            case ACCESS -> {
                if (room != null) {
                    room.party.toggleAccess(id);
                }
            }
            case INVITE -> {
                // Only an online guest who belongs to no room and is eligible can be invited.
                ServerPlayer guest = target == null ? null : actor.f_8924_.m_6846_().m_11259_(target);
                if (room != null && guest != null && !BY_PLAYER.containsKey(target) && eligible(guest)
                        && room.party.invite(id, target)) {
                    // The invite message runs the lobby command when clicked, which opens the
                    // screen for the guest.
                    guest.m_213846_(Component.m_237110_("message.fantasyweapons.gentleman.invited", actor.m_36316_().getName())
                            .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fwgentleman lobby"))));
                }
            }
            case KICK -> {
                // Only the owner of an unlocked party can kick, and never themselves.
                if (room != null && room.party.owner.equals(id) && !room.party.locked() && target != null
                        && !target.equals(id) && room.party.remove(target)) {
                    BY_PLAYER.remove(target, room);
                }
            }
            case START -> {
                if (room != null) {
                    start(actor, room, false);
                }
            }
            case RETRY -> {
                if (room != null) {
                    start(actor, room, true);
                }
            }
            // LEAVE needs no room. leave then just restores the player's saved return point.
            case LEAVE -> leave(actor);
            default -> {
            }
        }

        snapshot(actor, false);
    }

    /**
     * Only the owner holding an invitation can start. A retry is allowed only from a FAILED run,
     * and a normal start only when no run exists yet.
     */
    private static void start(ServerPlayer actor, Room room, boolean restart) {
        if (!room.party.owner.equals(actor.m_20148_()) || !invitation(actor)) {
            return;
        }

        if (restart && (room.run == null || room.run.phase() != GentlemanRun.Phase.FAILED)) {
            return;
        }

        if (!restart && room.run != null) {
            return;
        }

        List<ServerPlayer> members = new ArrayList<>();
        // Every member must be online and alive and free of other dungeons, or the whole start is
        // dropped without a message. The eligibility check is skipped on retry because members
        // then still have a saved return point and may still be in the arena, which eligible
        // rejects.
        for (UUID id : room.party.members()) {
            ServerPlayer online = actor.f_8924_.m_6846_().m_11259_(id);
            if (online == null || !online.m_6084_() || DungeonParticipation.occupiedElsewhere(ID, id)
                    || !restart && !eligible(online)) {
                return;
            }
            members.add(online);
        }

        ServerLevel gentlemanLevel = actor.f_8924_.m_129880_(GentlemanArena.DIMENSION);
        if (gentlemanLevel == null) {
            message(actor, "unavailable");
            return;
        }

        Set<UUID> frozen = new HashSet<>(room.party.members());
        // The party locks with the current member set only on the first start. A retry keeps the
        // existing lock.
        if (!restart && !room.party.lock(actor.m_20148_(), frozen)) {
            return;
        }

        // The checkpoint flag is read from the failed run before cleanup and before room.run is
        // replaced.
        boolean checkpoint = restart && room.run.duelCheckpoint();

        // On retry the failed run's entities, effects and arena changes are cleared first, so the
        // new run starts in a reset slot.
        if (restart) {
            cleanup(room, actor.f_8924_);
        }

        room.run = new GentlemanRun(room.party.members(), checkpoint);
        room.encounter = new GentlemanEncounter(room.run, room.slot);
        room.sent = null;
        room.cleaned = false;
        // Retried members already carry the failed run's state, so each one is refreshed as they
        // arrive.
        room.refreshOnArrival = restart;
        // Opens a scheduler scope for the new run id. cleanup closes it.
        DelayedTaskScheduler.openScope(room.run.id());
        // All queued members must arrive within 200 ticks. tick moves one member every 5 ticks, so
        // up to about 40 moves fit before the deadline forces a rollback.
        room.deadline = now(actor.f_8924_) + 200L;

        try {
            GentlemanArena.reset(gentlemanLevel, room.slot);
            for (ServerPlayer member : members) {
                // A return point is saved only if none exists, so a retry keeps the location the
                // player had before first entering.
                if (!GentlemanReturn.present(member)) {
                    GentlemanReturn.remember(member);
                }
                room.transfer.add(member.m_20148_());
            }
        } catch (RuntimeException e) {
            // If the reset or staging throws, rollback undoes the attempt and returns everyone.
            rollback(room, actor.f_8924_);
            LOGGER.error("Gentleman transfer preparation failed", e);
        }
    }

    /**
     * Undoes a launch. It tears down the attempt, empties the queue, sends every online member
     * back with a message, and marks the run failed so the owner can use RETRY. room.run must
     * already be set.
     */
    private static void rollback(Room room, MinecraftServer server) {
        cleanup(room, server);
        room.transfer.clear();
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) {
                GentlemanReturn.restore(online);
                message(online, "transfer_failed");
            }
        }
        room.run.fail();
    }

    /**
     * For each room it handles offline timeouts, then either the transfer queue or a normal run
     * tick. Finished attempts get a single cleanup. After the room loop it drops expired grace
     * entries and runs the once-a-second lobby and stray-player pass.
     */
    public static void tick(MinecraftServer server) {
        long now = now(server);
        // Copies are iterated because close and remove change ROOMS and the offline map during the
        // loop.
        for (Room room : List.copyOf(ROOMS.values())) {
            for (Map.Entry<UUID, Long> absent : List.copyOf(room.offline.entrySet())) {
                // Members offline for at least 6000 ticks (20 × 300) are dropped. If that member
                // is the owner, the whole room is closed and the loop over that room's absences
                // stops.
                if (now - absent.getValue() < 20L * 300L) {
                    continue;
                }

                if (room.party.owner.equals(absent.getKey())) {
                    close(room, server);
                    break;
                }

                remove(room, absent.getKey(), server, now);
            }

            // A room closed just above is no longer in ROOMS and is skipped, as are rooms that
            // have not started.
            if (!ROOMS.containsKey(room.party.id) || room.run == null) {
                continue;
            }

            // While members are queued, the run and encounter do not tick. Every fifth tick the
            // head of the queue is moved, and it is dequeued only after the move succeeds. A
            // missing player, a missing level, a failed move or an exception rolls back the whole
            // launch.
            if (!room.transfer.isEmpty()) {
                if (now > room.deadline) {
                    rollback(room, server);
                    continue;
                }

                if (now % 5L == 0L) {
                    UUID id = room.transfer.peek();
                    ServerPlayer online = server.m_6846_().m_11259_(id);
                    if (online == null) {
                        rollback(room, server);
                        continue;
                    }

                    ServerLevel gentlemanLevel = server.m_129880_(GentlemanArena.DIMENSION);
                    try {
                        if (gentlemanLevel == null || !moveToSpawn(online, room, gentlemanLevel)) {
                            rollback(room, server);
                            continue;
                        }

                        room.transfer.remove();
                        if (room.refreshOnArrival) {
                            refreshPlayer(online, room, true);
                        }
                    } catch (RuntimeException e) {
                        LOGGER.error("Gentleman transfer failed", e);
                        rollback(room, server);
                    }
                }

                continue;
            }

            // Members in the arena dimension who strayed outside this room's slot bounds are put
            // back at their spawn.
            for (UUID id : room.party.members()) {
                ServerPlayer online = server.m_6846_().m_11259_(id);
                if (online != null && online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                        && !GentlemanArena.inside(room.slot, online.m_20182_())) {
                    moveToSpawn(online, room, online.m_284548_());
                }
            }

            room.run.tick(now);
            ServerLevel gentlemanLevel = server.m_129880_(GentlemanArena.DIMENSION);
            // The encounter keeps ticking until the run has ended and the encounter reports
            // finished, and never after cleanup.
            if (gentlemanLevel != null && !room.cleaned && (!room.run.ended() || !room.encounter.finished())) {
                if (now % 20L == 0L) {
                    ChunkPos arena = new ChunkPos(BlockPos.m_274446_(GentlemanArena.center(room.slot)));
                    gentlemanLevel.m_7726_().m_8387_(ARENA_TICKET, arena, ARENA_TICKET_RADIUS, arena);
                }
                room.encounter.tick(gentlemanLevel, now, onlineMembers(room, server));
            }
            broadcastState(room, server, now);

            // Once both have ended, teardown runs only once. Members left in spectator mode after
            // being downed get their saved game mode back each tick. The room stays so the lobby
            // can show it and the owner can retry.
            if (room.run.ended() && room.encounter.finished()) {
                if (!room.cleaned) {
                    cleanup(room, server);
                }
                for (UUID id : room.party.members()) {
                    ServerPlayer online = server.m_6846_().m_11259_(id);
                    if (online != null && online.m_5833_()) {
                        online.m_143403_(GentlemanReturn.mode(online));
                    }
                }
                continue;
            }

            // During a live run, an online member outside the arena dimension is treated as
            // leaving. The loop then stops because leave can remove members or close the room.
            for (UUID id : room.party.members()) {
                ServerPlayer online = server.m_6846_().m_11259_(id);
                if (online == null) {
                    continue;
                }

                if (!online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                    leave(online);
                    break;
                }

                // When a downed member's revive countdown reaches zero they are moved back to
                // spawn first. Only if run.revive then succeeds are they refreshed with a grace
                // period.
                if (room.run.remainingReviveTicks(id, now) == 0L && moveToSpawn(online, room, online.m_284548_())
                        && room.run.revive(id, now)) {
                    refreshPlayer(online, room, true);
                }
            }
        }

        PROTECTED.entrySet().removeIf(entry -> now >= entry.getValue());
        // Once per second, viewers who went offline or lost lobby access are dropped, and the rest
        // get a fresh snapshot.
        if (now % 20L == 0L) {
            for (UUID viewer : List.copyOf(VIEWERS)) {
                ServerPlayer online = server.m_6846_().m_11259_(viewer);
                if (online == null || !allowedLobby(online)) {
                    VIEWERS.remove(viewer);
                } else {
                    snapshot(online, false);
                }
            }

            ServerLevel gentlemanLevel = server.m_129880_(GentlemanArena.DIMENSION);
            if (gentlemanLevel != null) {
                // Any player in the arena dimension who belongs to no room is sent back to their
                // saved return point.
                for (ServerPlayer player : List.copyOf(gentlemanLevel.m_6907_())) {
                    if (!BY_PLAYER.containsKey(player.m_20148_())) {
                        GentlemanReturn.restore(player);
                    }
                }
            }
        }
    }

    /**
     * Counts online members for the encounter but never returns less than 1. A room whose members
     * are all offline reports 1.
     */
    private static int onlineMembers(Room room, MinecraftServer server) {
        int online = 0;
        for (UUID id : room.party.members()) {
            if (server.m_6846_().m_11259_(id) != null) {
                online++;
            }
        }
        return Math.max(1, online);
    }

    /**
     * The knight's network id is -1 when the encounter has no knight or the entity cannot be found
     * in the level.
     */
    private static GentlemanStatePacket state(Room room, ServerLevel gentlemanLevel) {
        int knightId = -1;
        if (gentlemanLevel != null && room.encounter.knightId() != null
                && gentlemanLevel.m_8791_(room.encounter.knightId()) != null) {
            knightId = gentlemanLevel.m_8791_(room.encounter.knightId()).m_19879_();
        }
        // The packet carries the run phase ordinal, the encounter phase start and length, the
        // run's remaining count and the knight id.
        return new GentlemanStatePacket(true, room.run.phase().ordinal(), room.encounter.phaseStart(), room.encounter.phaseTicks(),
                room.run.remaining(), knightId);
    }

    /**
     * Each member in the arena gets their own trial packet when it changes or on every 40th tick.
     * The shared state packet follows the same rule, so a client that missed a packet catches up
     * within 40 ticks.
     */
    private static void broadcastState(Room room, MinecraftServer server, long now) {
        ServerLevel gentlemanLevel = server.m_129880_(GentlemanArena.DIMENSION);
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null || !online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                continue;
            }

            GentlemanTrialPacket detail = trialView(room, id);
            if (!detail.equals(room.trialSent.get(id)) || now % 40L == 0L) {
                room.trialSent.put(id, detail);
                ModMessages.sendToPlayer(detail, online);
            }
        }

        GentlemanStatePacket packet = state(room, gentlemanLevel);
        if (packet.equals(room.sent) && now % 40L != 0L) {
            return;
        }

        room.sent = packet;
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null && online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                ModMessages.sendToPlayer(packet, online);
            }
        }
    }

    /**
     * True only when the entity's tag resolves to a live room whose run is in the DUEL phase.
     */
    public static boolean inDuel(Entity entity) {
        Room room = roomOf(entity);
        return room != null && room.run != null && room.run.phase() == GentlemanRun.Phase.DUEL;
    }

    static void warn(String message) {
        LOGGER.warn(message);
    }

    /**
     * Reached when the knight dies. During DUEL the death is logged and handled exactly like a
     * yield, so it counts as a win. In any other phase the run fails and every online member is
     * told.
     */
    public static void knightFell(GentlemanKnightEntity knight) {
        Room room = roomOf(knight);
        if (room == null || room.run.ended()) {
            return;
        }

        if (room.run.phase() == GentlemanRun.Phase.DUEL) {
            LOGGER.warn("Gentleman knight died in the duel instead of yielding (yields={}); counted as victory",
                    knight.yields());
            knightYielded(knight);
            return;
        }

        room.run.fail();
        for (UUID id : room.party.members()) {
            ServerPlayer online = knight.m_20194_().m_6846_().m_11259_(id);
            if (online != null) {
                message(online, "knight_fell");
            }
        }
    }

    /**
     * Rewards are given only when run.victory() returns true, and only to online members inside
     * the arena dimension.
     */
    public static void knightYielded(GentlemanKnightEntity knight) {
        Room room = roomOf(knight);
        if (room == null || !room.run.victory()) {
            return;
        }

        for (UUID id : room.party.members()) {
            ServerPlayer online = knight.m_20194_().m_6846_().m_11259_(id);
            if (online != null && online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                // First-clear status is read before the advancement is awarded, so the first-clear
                // reward flag and the piano sheet fire only once per player.
                boolean firstClear = !AdvancementHelper.hasAdvancementPath(online, "boss_battles/gentleman_first_clear");
                GentlemanRewardService.grantClearRewards(online, firstClear);
                AdvancementHelper.awardAdvancementPath(online, "boss_battles/gentleman_first_clear");
                if (firstClear) {
                    PianoSheetService.gentlemanFirstClear(online);
                }
                PlayerTitleService.refresh(online, true);
            }
        }
    }

    /**
     * Ignored when the entity's attempt is not live, the run has already ended, or the entity is
     * not in a server level.
     */
    public static void eliteFell(Entity entity) {
        Room room = roomOf(entity);
        if (room == null || room.run.ended() || room.encounter == null
                || !(entity.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        room.encounter.eliteFell(server, entity);
    }

    /**
     * Sends a line key, prefixed with gentleman.line., to every member currently in the arena.
     * Nothing is sent if the attempt is not live or no server is running.
     */
    public static void say(UUID attemptId, String key, boolean guide, int ticks) {
        Room room = liveRoom(attemptId);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (room == null || server == null) {
            return;
        }

        GentlemanLinePacket packet = new GentlemanLinePacket(guide, "gentleman.line." + key, ticks);
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null && online.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                ModMessages.sendToPlayer(packet, online);
            }
        }
    }

    /**
     * Uses the speaker's attempt tag to find the room. Knight lines are sent with the guide flag
     * off.
     */
    public static void knightSays(Entity entity, String key, int ticks) {
        var tag = entity.getPersistentData();
        if (tag.m_128403_(ATTEMPT_TAG)) {
            say(tag.m_128342_(ATTEMPT_TAG), key, false, ticks);
        }
    }

    /**
     * Fully heals every member of the live attempt who is in this level, alive in the run and not
     * a spectator, with particles and a sound. Players with an active life bridge are skipped.
     */
    static void blessParty(UUID attemptId, ServerLevel gentlemanLevel) {
        Room room = liveRoom(attemptId);
        if (room == null) {
            return;
        }

        for (UUID id : room.party.members()) {
            ServerPlayer online = gentlemanLevel.m_7654_().m_6846_().m_11259_(id);
            if (online == null || online.m_9236_() != gentlemanLevel || online.m_5833_()
                    || !room.run.alive(id) || BaoshiLifeBridge.active(online)) {
                continue;
            }

            online.m_21153_(online.m_21233_());
            gentlemanLevel.m_8767_(ParticleTypes.f_123810_, online.m_20185_(),
                    online.m_20186_() + 1.0D, online.m_20189_(), 30, 0.4D, 0.8D, 0.4D, 0.05D);
            gentlemanLevel.m_8767_(ParticleTypes.f_123750_, online.m_20185_(),
                    online.m_20186_() + 2.1D, online.m_20189_(), 3, 0.3D, 0.1D, 0.3D, 0.0D);
            gentlemanLevel.m_6263_(null, online.m_20185_(), online.m_20186_(), online.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.6F);
        }
    }

    /**
     * The breaker passed on is null whenever the damage cannot be traced to a party member.
     */
    public static void statueBroken(GentlemanStatueEntity statue, DamageSource source) {
        Room room = roomOf(statue);
        if (room == null || room.encounter == null
                || !(statue.m_9236_() instanceof ServerLevel gentlemanLevel)) {
            return;
        }

        room.encounter.statueBroken(gentlemanLevel, statue, breaker(room, source));
    }

    /**
     * Uses the damage source's attacker if it is a player. Otherwise, for a living attacker such
     * as a summon, it uses the player found through its owner id. Any result that is not a member
     * of this party becomes null.
     */
    private static ServerPlayer breaker(Room room, DamageSource source) {
        Entity attacker = source.m_7639_();
        ServerPlayer direct = attacker instanceof ServerPlayer player ? player : null;
        if (direct == null && attacker instanceof LivingEntity shooter
                && attacker.m_9236_() instanceof ServerLevel level) {
            direct = NewKingCombatRules.ownerId(shooter)
                    .map(id -> level.m_7654_().m_6846_().m_11259_(id)).orElse(null);
        }
        return direct != null && room.party.members().contains(direct.m_20148_()) ? direct : null;
    }

    /**
     * Players are resolved through their room, other entities through their attempt tag. It
     * returns empty outside the arena dimension, before a run exists, after cleanup, or when no
     * trial is active.
     */
    public static Optional<GentlemanTrial> trialOf(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }

        Room room = entity instanceof ServerPlayer player ? BY_PLAYER.get(player.m_20148_()) : roomOf(entity);
        if (room == null || room.run == null || room.cleaned || room.encounter == null
                || !entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return Optional.empty();
        }

        return Optional.ofNullable(room.encounter.trial());
    }

    /**
     * Encodes each virtue's holder as one byte, indexed by virtue ordinal: 0 if nobody has claimed
     * it, 1 if the viewer holds it, 3 if it went to NOBODY, and 2 if another player holds it.
     * Shields are reported from the viewer's point of view.
     */
    private static GentlemanTrialPacket trialView(Room room, UUID viewer) {
        GentlemanTrial trial = room.encounter == null ? null : room.encounter.trial();
        if (trial == null) {
            return GentlemanTrialPacket.INACTIVE;
        }
        byte[] states = new byte[3];
        for (GentlemanTrial.Virtue virtue : GentlemanTrial.Virtue.values()) {
            UUID holder = trial.holder(virtue);
            states[virtue.ordinal()] = holder == null ? (byte) 0
                    : holder.equals(viewer) ? (byte) 1
                    : holder.equals(GentlemanTrial.NOBODY) ? (byte) 3 : (byte) 2;
        }

        return new GentlemanTrialPacket(true, trial.end(), states[0], states[1], states[2], trial.shield(viewer), trial.shieldMax(viewer), trial.knightShield());
    }

    static void startTrialForGameTest(ServerPlayer player) {
        BY_PLAYER.get(player.m_20148_()).encounter.startTrial(player.m_284548_(), now(player.f_8924_));
    }

    /**
     * Only tags naming a live attempt resolve. Entities left over from a cleaned attempt get null.
     */
    private static Room roomOf(Entity entity) {
        var tag = entity.getPersistentData();
        return tag.m_128403_(ATTEMPT_TAG) ? liveRoom(tag.m_128342_(ATTEMPT_TAG)) : null;
    }

    /**
     * The spawn index is the player's position in members() order, so each member gets a fixed
     * point. A 3×3 footprint, three blocks tall, around that point is cleared to air so blocks
     * built there cannot trap the arriving player. The result is the outcome of the transfer.
     */
    private static boolean moveToSpawn(ServerPlayer player, Room room, ServerLevel target) {
        int index = new ArrayList<>(room.party.members()).indexOf(player.m_20148_());
        Vec3 spawn = GentlemanArena.spawn(room.slot, index);
        BlockPos block = BlockPos.m_274446_(spawn);
        for (BlockPos solid : BlockPos.m_121940_(block.m_7918_(-1, 0, -1), block.m_7918_(1, 2, 1))) {
            target.m_7731_(solid, Blocks.f_50016_.m_49966_(), 3);
        }

        return GentlemanReturn.transfer(player, target, spawn, 180.0F, 0.0F);
    }

    /**
     * Clears effects and action state for a fresh life and restores the player's saved game mode,
     * full health and zero fall distance. With grace set, the player is protected for 60 ticks
     * unless they attack first.
     */
    private static void refreshPlayer(ServerPlayer player, Room room, boolean grace) {
        DungeonPersistentEffects.cancelParticipant(player.f_8924_, room.run.id(), player.m_20148_());
        clearPlayerAction(player);
        BaoshiRuntime.resetForDungeonRetry(player);
        player.m_143403_(GentlemanReturn.mode(player));
        player.m_21153_(player.m_21233_());
        player.m_20095_();
        player.f_19789_ = 0.0F;
        if (grace) {
            PROTECTED.put(player.m_20148_(), now(player.f_8924_) + 60L);
        }
    }

    /**
     * Returns true whenever the player belongs to a started run and is in the arena dimension, and
     * false otherwise. If the run accepts the down, the player becomes a spectator at 1 health and
     * loses any grace. If not, their health is kept at 1 or more.
     */
    public static boolean down(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null || room.run == null
                || !player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return false;
        }

        if (room.run.down(player.m_20148_(), now(player.f_8924_))) {
            DungeonPersistentEffects.cancelParticipant(player.f_8924_, room.run.id(), player.m_20148_());
            clearPlayerAction(player);
            player.m_21153_(1.0F);
            player.m_20095_();
            player.m_143403_(GameType.SPECTATOR);
            PROTECTED.remove(player.m_20148_());
            message(player, "down");
        } else {
            player.m_21153_(Math.max(1.0F, player.m_21223_()));
        }
        return true;
    }

    /**
     * A participant in the arena is protected during transfers, outside combat phases, while not
     * alive in the run, or while their grace tick is still ahead of the clock.
     */
    public static boolean protectedPlayer(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room != null && room.run != null
                && player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                && (!room.transfer.isEmpty() || !room.run.combat() || !room.run.alive(player.m_20148_())
                || PROTECTED.getOrDefault(player.m_20148_(), 0L) > now(player.f_8924_));
    }

    /**
     * Attacking ends the post-revive grace at once.
     */
    public static void attack(ServerPlayer player) {
        PROTECTED.remove(player.m_20148_());
    }

    /**
     * Players with no run or outside the arena are not restricted. Participants may attack only
     * when no transfer is pending, the run is in combat, and they are alive in it.
     */
    public static boolean mayAttack(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room == null || room.run == null
                || !player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                || room.transfer.isEmpty() && room.run.combat() && room.run.alive(player.m_20148_());
    }

    /**
     * A player with no room is just sent back. An owner leaving closes the whole room. A member is
     * sent back before being removed. If the return fails they stay in the room and are told, so
     * they are not left unaccounted for inside the arena.
     */
    public static void leave(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null) {
            GentlemanReturn.restore(player);
            return;
        }

        if (room.party.owner.equals(player.m_20148_())) {
            close(room, player.f_8924_);
            return;
        }

        if (room.run != null) {
            clearPlayerAction(player);
        }
        if (!GentlemanReturn.restore(player)) {
            message(player, "transfer_failed");
            return;
        }

        remove(room, player.m_20148_(), player.f_8924_, now(player.f_8924_));
        hideState(player.f_8924_, player.m_20148_());
    }

    /**
     * Sends the inactive packets so the client clears its run and trial HUDs.
     */
    private static void hideState(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            ModMessages.sendToPlayer(GentlemanStatePacket.INACTIVE, online);
            ModMessages.sendToPlayer(GentlemanTrialPacket.INACTIVE, online);
        }
    }

    /**
     * Also marks the member as abandoned in the run and cancels their persistent effects, so a run
     * in progress stops counting them.
     */
    private static void remove(Room room, UUID id, MinecraftServer server, long now) {
        room.party.remove(id);
        room.offline.remove(id);
        BY_PLAYER.remove(id, room);
        PROTECTED.remove(id);
        if (room.run != null) {
            DungeonPersistentEffects.cancelParticipant(server, room.run.id(), id);
            room.run.abandon(id, now);
        }
    }

    /**
     * Tears down the attempt, then returns every member, removes their index and grace entries,
     * and hides their HUD before dropping the room.
     */
    private static void close(Room room, MinecraftServer server) {
        cleanup(room, server);
        for (UUID id : List.copyOf(room.party.members())) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) {
                GentlemanReturn.restore(online);
            }
            BY_PLAYER.remove(id, room);
            PROTECTED.remove(id);
            hideState(server, id);
        }
        ROOMS.remove(room.party.id);
    }

    /**
     * Persistent effects are cancelled on every call, even after cleanup. The scheduler scope,
     * entity purge and arena reset happen only once, guarded by cleaned.
     */
    private static void cleanup(Room room, MinecraftServer server) {
        if (room.run == null) {
            return;
        }

        DungeonPersistentEffects.cancelAttempt(server, room.run.id());
        if (room.cleaned) {
            return;
        }

        DelayedTaskScheduler.closeScope(room.run.id());
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) {
                clearPlayerAction(online);
            }
        }

        ServerLevel gentlemanLevel = server.m_129880_(GentlemanArena.DIMENSION);
        if (gentlemanLevel != null) {
            Vec3 center = GentlemanArena.center(room.slot);
            // The purge box reaches 65 blocks out from the slot centre on each horizontal axis and
            // covers heights 0 to 384.
            AABB owned = new AABB(center.f_82479_ - 65.0D, 0.0D, center.f_82481_ - 65.0D, center.f_82479_ + 65.0D,
                    384.0D, center.f_82481_ + 65.0D);
            if (room.encounter != null) {
                room.encounter.stopSkills(gentlemanLevel);
            }

            PlayerMeteorFallHandler.cancelInArea(gentlemanLevel, owned);
            IronCavalryHandler.cancelInArea(gentlemanLevel, owned);
            List<Entity> owned2 = new ArrayList<>();
            // Tagged non-player entities with this run id are collected first and discarded
            // afterwards, so the entity collection is not changed while it is being walked.
            for (Entity entity : gentlemanLevel.m_8583_()) {
                if (!(entity instanceof Player) && entity.getPersistentData().m_128403_(ATTEMPT_TAG)
                        && entity.getPersistentData().m_128342_(ATTEMPT_TAG).equals(room.run.id())) {
                    owned2.add(entity);
                }
            }
            owned2.forEach(Entity::m_146870_);
            GentlemanArena.reset(gentlemanLevel, room.slot);
            room.placed.clear();
        }

        room.cleaned = true;
    }

    /**
     * Stops action state in the other handlers that is tied to this player.
     */
    private static void clearPlayerAction(ServerPlayer player) {
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.clearRuntimeData(player.m_20148_());
        IronCavalryHandler.cancelOwnedBy(player.m_20148_());
    }

    /**
     * With no started run the player is sent back. A reconnecting member outside the arena leaves,
     * unless the run has ended or they are still queued for transfer. One inside rejoins the run,
     * as a spectator if they are not alive in it.
     */
    public static void login(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null || room.run == null) {
            GentlemanReturn.restore(player);
            return;
        }

        room.offline.remove(player.m_20148_());
        if (!player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            if (!room.run.ended() && !room.transfer.contains(player.m_20148_())) {
                leave(player);
            }
            return;
        }

        room.run.reconnect(player.m_20148_());
        player.m_143403_(!room.run.ended() && !room.run.alive(player.m_20148_()) ? GameType.SPECTATOR : GentlemanReturn.mode(player));
    }


    /**
     * While the party is unlocked, a leaving owner closes the room and a leaving member is
     * removed. Once locked, the disconnect tick is recorded so tick can time them out after 6000
     * ticks, and the run is told they left.
     */
    public static void logout(ServerPlayer player) {
        VIEWERS.remove(player.m_20148_());
        ACTION_AT.remove(player.m_20148_());
        PROTECTED.remove(player.m_20148_());
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null) {
            return;
        }

        if (!room.party.locked()) {
            if (room.party.owner.equals(player.m_20148_())) {
                close(room, player.f_8924_);
            } else {
                remove(room, player.m_20148_(), player.f_8924_, now(player.f_8924_));
            }
            return;
        }

        room.offline.put(player.m_20148_(), now(player.f_8924_));
        if (room.run != null) {
            room.run.disconnect(player.m_20148_(), now(player.f_8924_));
        }
    }

    /**
     * Closes every room, returning each online member, and then empties all shared state.
     */
    public static void stop(MinecraftServer server) {
        for (Room room : List.copyOf(ROOMS.values())) {
            close(room, server);
        }
        ROOMS.clear();
        BY_PLAYER.clear();
        VIEWERS.clear();
        PROTECTED.clear();
        ACTION_AT.clear();
        AUTHORIZED.clear();
    }

    /**
     * Test commands are refused without a started run or while a transfer is pending. The result
     * reports whether the run accepted the change.
     */
    public static boolean development(ServerPlayer player, String command) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null || room.run == null || !room.transfer.isEmpty()) {
            return false;
        }

        return switch (command) {
            case "advance" -> room.run.advance();
            case "fail" -> {
                room.run.fail();
                yield true;
            }
            case "victory" -> room.run.victory();
            case "down" -> down(player);
            default -> false;
        };
    }

    /**
     * Allowed only for a participant who may attack and only in a buildable cell of their slot.
     * The position is recorded so breakBlock, breakIn and destroyPlaced can find it later.
     */
    public static boolean place(ServerPlayer player, BlockPos pos) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room == null || room.run == null || !mayAttack(player)
                || !GentlemanArena.buildable(room.slot, pos)) {
            return false;
        }

        room.placed.add(pos.m_7949_());
        return true;
    }

    /**
     * A player may break a block only if they may attack and the position is one the party placed.
     * Untracked blocks are refused.
     */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room != null && mayAttack(player) && room.placed.remove(pos);
    }

    /**
     * Starts with an empty visited set so owner chains that loop back stop instead of recursing
     * forever.
     */
    public static Optional<DungeonFaction> faction(Entity entity) {
        return faction(entity, new HashSet<>());
    }

    /**
     * Checks run in order: players in a room inside the arena, registered test guardians, entities
     * with both tags, where the side is resolved against the live run's phase, then the owners of
     * projectiles, clouds, TNT and lightning, and last the player owners of summons. Each owner is
     * resolved with the same visited set.
     */
    private static Optional<DungeonFaction> faction(Entity entity, Set<UUID> seen) {
        if (entity == null || !seen.add(entity.m_20148_())) {
            return Optional.empty();
        }

        if (entity instanceof ServerPlayer player) {
            Room room = BY_PLAYER.get(player.m_20148_());
            return room != null && room.run != null && player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                    ? Optional.of(new DungeonFaction(ID, room.run.id(), "players")) : Optional.empty();
        }

        UUID testAttempt = TEST_GUARDIANS.get(entity.m_20148_());
        if (testAttempt != null && liveRoom(testAttempt) != null) {
            return Optional.of(new DungeonFaction(ID, testAttempt, "players"));
        }

        var tag = entity.getPersistentData();
        if (tag.m_128403_(ATTEMPT_TAG) && tag.m_128441_(SIDE_TAG)) {
            UUID attempt = tag.m_128342_(ATTEMPT_TAG);
            Room room = liveRoom(attempt);
            String side = room == null ? null
                    : GentlemanSides.resolve(tag.m_128461_(SIDE_TAG), room.run.phase());
            return side == null ? Optional.empty() : Optional.of(new DungeonFaction(ID, attempt, side));
        }

        Entity projectileOwner = null;
        if (entity instanceof Projectile projectile) {
            projectileOwner = projectile.m_19749_();
        } else if (entity instanceof AreaEffectCloud cloud) {
            projectileOwner = cloud.m_19749_();
        } else if (entity instanceof PrimedTnt tnt) {
            projectileOwner = tnt.m_19749_();
        } else if (entity instanceof LightningBolt bolt) {
            projectileOwner = bolt.m_147158_();
        }
        if (projectileOwner != null) {
            return faction(projectileOwner, seen);
        }

        if (entity instanceof LivingEntity living && entity.m_9236_() instanceof ServerLevel level) {
            Optional<UUID> summoner = NewKingCombatRules.ownerId(living);
            if (summoner.isPresent()) {
                // A summoner who is offline resolves to null and yields empty.
                return faction(level.m_7654_().m_6846_().m_11259_(summoner.get()), seen);
            }
        }

        return Optional.empty();
    }

    /**
     * Stamps the attempt id on non-player entities in the arena whose faction resolves, such as a
     * member's arrow. This lets cleanup find and remove them later.
     */
    public static void track(Entity entity) {
        if (entity instanceof Player || !entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }

        faction(entity).ifPresent(value -> entity.getPersistentData().m_128362_(ATTEMPT_TAG, value.attemptId()));
    }

    /**
     * True for a non-player entity in the arena whose attempt tag names an attempt that is no
     * longer live.
     */
    public static boolean stale(Entity entity) {
        return !(entity instanceof Player) && entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                && entity.getPersistentData().m_128403_(ATTEMPT_TAG)
                && liveRoom(entity.getPersistentData().m_128342_(ATTEMPT_TAG)) == null;
    }

    /**
     * Rejects unknown sides and the players side, which only players, guardians and their owned
     * entities resolve to. Mobs also get their per-slot equipment value set to zero for every
     * slot.
     */
    public static void enlist(Entity entity, UUID attemptId, String side) {
        if (!GentlemanSides.known(side) || "players".equals(side)) {
            throw new IllegalArgumentException(side);
        }

        entity.getPersistentData().m_128362_(ATTEMPT_TAG, attemptId);
        entity.getPersistentData().m_128359_(SIDE_TAG, side);
        if (entity instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.m_21409_(slot, 0.0F);
            }
        }

    }

    /**
     * Counts members who are in the arena, alive in the run and not spectators, plus living
     * non-horse mobs within 60 blocks of the slot centre, heights 0 to 128, that resolve to this
     * attempt's players side. Two such members and one tamed summon give 3.
     */
    public static int effectiveGuardians(UUID attemptId) {
        Room room = liveRoom(attemptId);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel gentlemanLevel = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);

        if (room == null || gentlemanLevel == null) {
            return 0;
        }

        int veterans = 0;
        for (UUID id : room.party.members()) {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null && online.m_9236_() == gentlemanLevel && room.run.alive(id)
                    && !online.m_5833_()) {
                veterans++;
            }
        }

        Vec3 center = GentlemanArena.center(room.slot);
        AABB field = new AABB(center.f_82479_ - 60.0D, 0.0D, center.f_82481_ - 60.0D,
                center.f_82479_ + 60.0D, 128.0D, center.f_82481_ + 60.0D);
        for (Entity entity : gentlemanLevel.m_6249_(null, field, entity -> entity instanceof Mob
                && entity.m_6084_() && !(entity instanceof AbstractHorse))) {
            if (faction(entity).filter(tag -> tag.attemptId().equals(attemptId) && "players".equals(tag.side())).isPresent()) {
                veterans++;
            }
        }
        return veterans;
    }

    /**
     * Clears to air every block in the region except those below y 4, cells outside the slot's
     * buildable area, air, the two excluded block types and hall fixtures. Cleared cells are
     * removed from the placed set.
     */
    public static void breakIn(UUID attemptId, AABB region) {
        Room room = liveRoom(attemptId);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel gentlemanLevel = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);

        if (room == null || gentlemanLevel == null) {
            return;
        }

        Vec3 center = GentlemanArena.center(room.slot);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(region.f_82288_, region.f_82289_, region.f_82290_),
                BlockPos.m_274561_(region.f_82291_, region.f_82292_, region.f_82293_))) {
            if (pos.m_123342_() < 4 || !GentlemanArena.buildable(room.slot, pos)) {
                continue;
            }

            BlockState state = gentlemanLevel.m_8055_(pos);
            if (state.m_60795_() || state.m_60713_(Blocks.f_152480_)
                    || state.m_60713_(Blocks.f_50375_) || GentlemanHall.fixture(center, pos)) {
                continue;
            }
            gentlemanLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            room.placed.remove(pos);
        }
    }

    /**
     * Razes the slot's field and forgets every recorded placement.
     */
    public static void razeField(UUID attemptId) {
        Room room = liveRoom(attemptId);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel gentlemanLevel = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);
        if (room == null || gentlemanLevel == null) {
            return;
        }

        GentlemanArena.razeField(gentlemanLevel, room.slot);
        room.placed.clear();
    }

    /**
     * Empty when the attempt is not live.
     */
    public static Optional<Vec3> centerOf(UUID attemptId) {
        Room room = liveRoom(attemptId);
        return room == null ? Optional.empty() : Optional.of(GentlemanArena.center(room.slot));
    }

    public static void tagAttempt(Entity entity, UUID attemptId) {
        entity.getPersistentData().m_128362_(ATTEMPT_TAG, attemptId);
    }

    /**
     * Distances use block centres on a horizontal disc, with a vertical band from one below to
     * three above centre. With centre (10.5, 64, 10.5) and radius 2, a block at (12, 64, 10) gives
     * dx 2, dz 0, and 4 ≤ 4, so it counts.
     */
    public static boolean hasPlacedNear(UUID attemptId, Vec3 centre, double radius) {
        Room room = liveRoom(attemptId);
        if (room == null) {
            return false;
        }
        for (BlockPos spot : room.placed) {
            double dx = spot.m_123341_() + 0.5D - centre.f_82479_;
            double dz = spot.m_123343_() + 0.5D - centre.f_82481_;
            if (dx * dx + dz * dz <= radius * radius
                    && spot.m_123342_() >= centre.f_82480_ - 1.0D
                    && spot.m_123342_() <= centre.f_82480_ + 3.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same disc test as hasPlacedNear, with an upper band set by height. Matching blocks are
     * set to air and dropped from the placed set in a single removeIf pass.
     */
    public static void destroyPlaced(UUID attemptId, Vec3 centre, double radius, double height) {
        Room room = liveRoom(attemptId);
        if (room == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);
        if (level == null) {
            return;
        }
        room.placed.removeIf(spot -> {
            double dx = spot.m_123341_() + 0.5D - centre.f_82479_;
            double dz = spot.m_123343_() + 0.5D - centre.f_82481_;
            if (dx * dx + dz * dz > radius * radius
                    || spot.m_123342_() < centre.f_82480_ - 1.0D
                    || spot.m_123342_() > centre.f_82480_ + height) {
                return false;
            }
            level.m_7731_(spot, Blocks.f_50016_.m_49966_(), 18);
            return true;
        });
    }

    /**
     * Linear scan over rooms. A cleaned attempt never resolves, which makes its leftover entities
     * stale.
     */
    private static Room liveRoom(UUID attemptId) {
        for (Room room : ROOMS.values()) {
            if (room.run != null && !room.cleaned && room.run.id().equals(attemptId)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Skips the lobby, the lock and the transfer queue. It builds a one-member room, opens the
     * scheduler scope and resets the slot in the owner's current level.
     */
    static GentlemanRun beginForGameTest(ServerPlayer owner) {
        Room room = new Room(owner);
        ROOMS.put(room.party.id, room);
        BY_PLAYER.put(owner.m_20148_(), room);
        room.run = new GentlemanRun(room.party.members(), false);
        room.encounter = new GentlemanEncounter(room.run, room.slot);
        room.cleaned = false;
        DelayedTaskScheduler.openScope(room.run.id());
        GentlemanArena.reset(owner.m_284548_(), room.slot);
        return room.run;
    }

    static int slotForGameTest(ServerPlayer player) {
        return BY_PLAYER.get(player.m_20148_()).slot;
    }

    static UUID knightForGameTest(ServerPlayer player) {
        return BY_PLAYER.get(player.m_20148_()).encounter.knightId();
    }

    static long phaseStartForGameTest(ServerPlayer player) {
        return BY_PLAYER.get(player.m_20148_()).encounter.phaseStart();
    }

    static boolean cleanedForGameTest(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room == null || room.cleaned;
    }

    static void placeForGameTest(ServerPlayer player, BlockPos pos) {
        Room room = BY_PLAYER.get(player.m_20148_());
        player.m_284548_().m_7731_(pos, Blocks.f_50705_.m_49966_(), 3);
        room.placed.add(pos.m_7949_());
    }

    static GentlemanEncounter encounterForPreview(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room == null ? null : room.encounter;
    }

    static GentlemanRun runForPreview(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        return room == null ? null : room.run;
    }

    static void guardianForGameTest(ServerPlayer player, Entity entity) {
        TEST_GUARDIANS.put(entity.m_20148_(), BY_PLAYER.get(player.m_20148_()).run.id());
    }

    /**
     * Drops the attempt's test guardians before closing the room.
     */
    static void endForGameTest(ServerPlayer player) {
        Room room = BY_PLAYER.get(player.m_20148_());
        if (room != null && room.run != null) {
            TEST_GUARDIANS.values().removeIf(room.run.id()::equals);
        }
        if (room != null) {
            close(room, player.f_8924_);
        }
    }

    /**
     * Offline members show the name cached in the room, an empty title and no plate, and are
     * flagged offline.
     */
    private static GentlemanLobbyPacket.Member member(ServerPlayer online, UUID id, String name, boolean ready) {
        return new GentlemanLobbyPacket.Member(id, online == null ? name : online.m_36316_().getName(),
                online == null ? Component.m_237119_()
                        : PlayerTitleService.decoratedTitle(online).orElse(Component.m_237119_()),
                online == null ? PartyPlate.NONE : PartyPlates.of(online),
                online != null, ready);
    }

    /**
     * Invite-only rooms are hidden unless they are the player's own or the player is invited.
     * Joinable is set only for a player with no room who is eligible and accepted by canJoin.
     * Status reads transferring, lobby, or the lowercase phase name.
     */
    private static void snapshot(ServerPlayer player, boolean open) {
        Room own = BY_PLAYER.get(player.m_20148_());
        List<GentlemanLobbyPacket.Room> rooms = new ArrayList<>();
        for (Room room : ROOMS.values()) {
            if (room.party.inviteOnly() && own != room && !room.party.invited(player.m_20148_())) {
                continue;
            }

            List<GentlemanLobbyPacket.Member> members = new ArrayList<>();
            for (UUID id : room.party.members()) {
                members.add(member(player.f_8924_.m_6846_().m_11259_(id), id,
                        room.names.getOrDefault(id, "?"), room.party.ready(id)));
            }
            String status = !room.transfer.isEmpty() ? "transferring"
                    : room.run == null ? "lobby" : room.run.phase().name().toLowerCase(Locale.ROOT);
            rooms.add(new GentlemanLobbyPacket.Room(room.party.id, room.party.owner,
                    room.party.inviteOnly(), own == null && eligible(player) && room.party.canJoin(player.m_20148_()),
                    room.party.locked(), status, room.run == null ? 6 : room.run.remaining(), members));
        }
        // Invite candidates, at most 128, are listed only for the owner of an unlocked room. They
        // are online players in no room who are eligible.
        List<GentlemanLobbyPacket.Member> candidates = own != null && own.party.owner.equals(player.m_20148_())
                && !own.party.locked()
                ? player.f_8924_.m_6846_().m_11314_().stream()
                        .filter(candidate -> !BY_PLAYER.containsKey(candidate.m_20148_()) && eligible(candidate))
                        .limit(128).map(candidate -> member(candidate, candidate.m_20148_(),
                                candidate.m_36316_().getName(), false)).toList()
                : List.of();
        // The create flag needs no current room, an invitation and eligibility. The last member
        // entry describes the viewer themselves.
        ModMessages.sendToPlayer(new GentlemanLobbyPacket(open, own == null && invitation(player) && eligible(player),
                own == null ? null : own.party.id, rooms, candidates,
                member(player, player.m_20148_(), player.m_36316_().getName(), false)), player);
    }

    /**
     * Builds a translatable message key under the gentleman message prefix.
     */
    private static void message(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman." + key));
    }
}

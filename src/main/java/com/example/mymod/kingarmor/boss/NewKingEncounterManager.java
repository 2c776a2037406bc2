/*
 * Runs the Ember Throne boss encounters on the server. It keeps live, practice and staged-start
 * encounters in static maps keyed by encounter id and by player id, all plain HashMaps with no
 * locking. startParty registers an encounter and queues a PendingPartyStart, and tick() then moves
 * party members into the arena one at a time before spawning the boss. tick() also resends
 * experience, sends unadmitted players out of the arena, keeps arena chunks ticketed, ticks each
 * active encounter and tears down finished ones. Before a move it writes a return anchor, the
 * player's original team and companion return markers into NBT, and the restore helpers read those
 * back on defeat, abandonment, rollback or teardown.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.dungeon.DungeonReturnArrival;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.server.DelayedTaskScheduler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.entity.PartEntity;

import org.slf4j.Logger;

public final class NewKingEncounterManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Chunk ticket that tick() re-adds around each active encounter's center chunk so the arena
     * stays loaded. Tickets of this type are ordered by a long derived from their ChunkPos.
     */
    private static final TicketType<ChunkPos> ARENA_TICKET = TicketType.m_9465_(
            "fantasyweapons_ember_throne_arena", Comparator.comparingLong(ChunkPos::m_45588_), 100
    );
    /**
     * Radius passed with every ARENA_TICKET that tick() adds.
     */
    private static final int ARENA_TICKET_RADIUS = 9;

    /**
     * Return-anchor keys, stored in the player's "PlayerPersisted" sub-compound. rememberReturn
     * writes them, restoreReturn reads them, and clearReturn removes all ten together.
     * RETURN_PRESENT marks the anchor as valid.
     */
    private static final String RETURN_DIMENSION = "fantasyweapons:new_king_return_dimension";
    private static final String RETURN_X = "fantasyweapons:new_king_return_x";
    private static final String RETURN_Y = "fantasyweapons:new_king_return_y";
    private static final String RETURN_Z = "fantasyweapons:new_king_return_z";
    private static final String RETURN_YAW = "fantasyweapons:new_king_return_yaw";
    private static final String RETURN_PITCH = "fantasyweapons:new_king_return_pitch";
    private static final String RETURN_PRESENT = "fantasyweapons:new_king_return_present";
    /**
     * Experience snapshot keys. restoreReturn writes these values back only when all three keys
     * exist and the player's experience is all zero at return time.
     */
    private static final String RETURN_XP_PROGRESS = "fantasyweapons:new_king_return_xp_progress";
    private static final String RETURN_XP_TOTAL = "fantasyweapons:new_king_return_xp_total";
    private static final String RETURN_XP_LEVEL = "fantasyweapons:new_king_return_xp_level";
    /**
     * Name of the scoreboard team the player was on before joining an encounter team, stored as an
     * empty string when there was none. COLLISION_TEAM_PRESENT keeps a second join from
     * overwriting it.
     */
    private static final String COLLISION_TEAM_ORIGINAL = "fantasyweapons:ember_throne_original_team";
    private static final String COLLISION_TEAM_PRESENT = "fantasyweapons:ember_throne_original_team_present";
    /**
     * Companion return keys are written into each companion's own persistent data, not the
     * player's. COMPANION_OWNER lets a sweep pick out one player's companions.
     */
    private static final String COMPANION_OWNER = "fantasyweapons:new_king_companion_owner";
    private static final String COMPANION_RETURN_DIMENSION =
            "fantasyweapons:new_king_companion_return_dimension";
    private static final String COMPANION_RETURN_X = "fantasyweapons:new_king_companion_return_x";
    private static final String COMPANION_RETURN_Y = "fantasyweapons:new_king_companion_return_y";
    private static final String COMPANION_RETURN_Z = "fantasyweapons:new_king_companion_return_z";
    private static final String COMPANION_RETURN_PRESENT =
            "fantasyweapons:new_king_companion_return_present";
    /**
     * Encounter id persisted on the player. resolveEncounter uses it to rebind a player who is
     * missing from ENCOUNTER_BY_PLAYER but can still rejoin.
     */
    private static final String ACTIVE_ENCOUNTER = "fantasyweapons:ember_throne_active_encounter";
    /**
     * Game mode saved by rememberReviveMode, which restoreReviveMode puts back when the player
     * leaves spectator handling.
     */
    private static final String REVIVE_MODE_PRESENT =
            "fantasyweapons:ember_throne_revive_mode_present";
    private static final String REVIVE_RETURN_MODE =
            "fantasyweapons:ember_throne_revive_return_mode";

    /**
     * Number of consecutive ticks an unbound player may stay in the arena before tick() sends them
     * home. UNAUTHORIZED_ARENA_TICKS does the counting.
     */
    private static final int ARENA_ADMISSION_GRACE_TICKS = 60;
    /**
     * Staged start timing. One member moves every 5 ticks. After the last member moves, arrival is
     * checked 20 ticks later and then every 20 ticks, up to 200 ticks after the last move. For a
     * party of three started at T, moves happen at T+1, T+6 and T+11, the first check at T+31, and
     * the deadline is T+211.
     */
    private static final int PARTY_TRANSFER_INTERVAL_TICKS = 5;
    private static final int PARTY_SETTLE_TICKS = 20;
    private static final int PARTY_TRANSFER_TIMEOUT_TICKS = 200;
    /**
     * Live encounters, keyed by the initiator's id. Removals elsewhere use encounter.id() as the
     * same key. Entries still staging in PENDING_PARTY_STARTS are present here but are skipped by
     * the tick loop.
     */
    private static final Map<UUID, NewKingEncounter> ENCOUNTERS = new HashMap<>();
    /**
     * Practice and sandbox encounters. encounter(UUID) looks here only when ENCOUNTERS has no
     * entry for the id.
     */
    private static final Map<UUID, NewKingEncounter> PRACTICE_ENCOUNTERS = new HashMap<>();
    /**
     * Player id to practice encounter id. It is consulted only when ENCOUNTER_BY_PLAYER has no
     * entry for the player.
     */
    private static final Map<UUID, UUID> PRACTICE_BY_PLAYER = new HashMap<>();
    // Player id to the id of the live encounter the player is bound to.
    private static final Map<UUID, UUID> ENCOUNTER_BY_PLAYER = new HashMap<>();
    /**
     * Consecutive ticks each unbound player has spent in the arena. Binding, clearing admission or
     * an exemption resets the count.
     */
    private static final Map<UUID, Integer> UNAUTHORIZED_ARENA_TICKS = new HashMap<>();
    /**
     * Game time of the next return attempt for a player whose earlier attempt left them in the
     * arena.
     */
    private static final Map<UUID, Long> ARENA_RETURN_RETRIES = new HashMap<>();
    private static final int ARENA_RETURN_RETRY_TICKS = 100;
    /**
     * Staged starts keyed by initiator id. An encounter stays here from startParty until its boss
     * spawns or the start is rolled back.
     */
    private static final Map<UUID, PendingPartyStart> PENDING_PARTY_STARTS = new HashMap<>();
    /**
     * Holds at most one pending resend per player; a later queueExperienceSync replaces the
     * earlier one.
     */
    private static final Map<UUID, PendingExperienceSync> PENDING_EXPERIENCE_SYNCS = new HashMap<>();
    /**
     * Set handed to DungeonReturnArrival.transfer on every move this class makes.
     * isAuthorizedTransfer reports membership to other code.
     */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();

    /**
     * Only static members exist, so the private constructor stops any instantiation.
     */
    private NewKingEncounterManager() {
    }

    /** Starts a party of one to six players. */
    public static boolean startParty(UUID initiator, List<ServerPlayer> participants) {
        return startParty(initiator, participants, false);
    }

    /** Starts a party, optionally as a chosen-Hardcore run. */
    public static boolean startParty(UUID initiator, List<ServerPlayer> participants, boolean chosenHardcore) {
        return startParty(initiator, participants, chosenHardcore, false);
    }

    /** Starts a party, optionally as a chosen-Hardcore run and optionally as a Trial. */
    public static boolean startParty(
            UUID initiator, List<ServerPlayer> participants, boolean chosenHardcore, boolean trialInstead
    ) {
        // Uses a configure step that does nothing.
        return startParty(initiator, participants, chosenHardcore, trialInstead, encounter -> {});
    }

    /**
     * Full start path. It validates the party, builds and registers the encounter and prepares the
     * arena, then queues the actual player moves for later ticks. A true result means the start is
     * staged, not that anyone has arrived. Players are bound, given return anchors and moved later
     * by tickPendingPartyStarts.
     */
    static boolean startParty(
            UUID initiator,
            List<ServerPlayer> participants,
            boolean chosenHardcore,
            boolean trialInstead,
            Consumer<NewKingEncounter> configure
    ) {
        // Rejects an empty party, more than six players, or an initiator who already has an
        // encounter (this includes one still staging).
        if (participants.isEmpty() || participants.size() > 6 || ENCOUNTERS.containsKey(initiator)) {
            return false;
        }
        // Every member must be free both in other dungeons and here. A member already waiting in
        // another staged start counts as reserved.
        if (participants.stream().anyMatch(player ->
                DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())
                        || hasReservedParticipant(player.m_20148_()))) {
            return false;
        }
        // The server and the missing-dimension message both come from the first listed participant
        // only.
        MinecraftServer server = participants.get(0).m_20194_();
        if (server == null) {
            return false;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            participants.get(0).m_213846_(
                    Component.m_237115_("message.fantasyweapons.new_king.dimension_missing")
            );
            return false;
        }
        // Reuses the lowest slot no live encounter holds. For example, with slots 0 and 2 taken,
        // the new encounter gets slot 1.
        int slot = firstFreeSlot();
        boolean fullSetBearerPresent = participants.stream()
                .anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet);
        NewKingEncounter encounter = new NewKingEncounter(
                initiator, slot, arena, participants.size(), fullSetBearerPresent
        );
        encounter.setChosenHardcore(chosenHardcore);
        encounter.setTrial(trialInstead);
        // configure runs after the hardcore and trial flags are set, so it can override them. It
        // also runs before the encounter is registered and its arena prepared.
        configure.accept(encounter);
        ENCOUNTERS.put(initiator, encounter);
        DelayedTaskScheduler.openScope(initiator);
        LOGGER.info(
                "Starting Ember Throne encounter {} in slot {} for {} player(s)",
                initiator, slot, participants.size()
        );
        // A failed arena preparation happens before any player is bound or moved. Disposing the
        // encounter and unregistering it is enough to undo the start.
        try {
            encounter.prepareArena();
        } catch (RuntimeException exception) {
            LOGGER.error("Could not prepare Ember Throne encounter {}", initiator, exception);
            encounter.dispose();
            ENCOUNTERS.remove(initiator);
            return false;
        }
        // The first staged action is due one game tick later, measured on the same clock
        // tickPendingPartyStarts reads.
        PENDING_PARTY_STARTS.put(initiator, new PendingPartyStart(
                encounter,
                participants.stream().map(Entity::m_20148_).toList(),
                server.m_129783_().m_46467_() + 1L
        ));
        return true;
    }

    /**
     * Undoes the per-player preparation for the given players. It unmaps them, clears persisted
     * admission, returns companions, restores the original team, and moves them home only if a
     * return anchor was written. After that it returns any companion still marked in the arena,
     * whoever owns it, and disposes the encounter.
     */
    private static void rollbackStart(NewKingEncounter encounter, List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            if (persistent(player).m_128471_(RETURN_PRESENT)) {
                restoreReturn(player);
            }
        }
        restoreEncounterCompanions(encounter);
        encounter.dispose();
    }

    /**
     * Runs at most one step per due start per tick: either move the next member or check arrival.
     * Iteration is over a copy because activation and rollback both remove entries. Any
     * RuntimeException from a step rolls back the whole start.
     */
    private static void tickPendingPartyStarts(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (PendingPartyStart start : List.copyOf(PENDING_PARTY_STARTS.values())) {
            if (now < start.nextActionAt) {
                continue;
            }
            try {
                if (start.nextPlayerIndex < start.playerIds.size()) {
                    transferNextPartyMember(server, start, now);
                } else {
                    tryActivateParty(server, start, now);
                }
            } catch (RuntimeException exception) {
                failPendingStart(server, start, exception);
            }
        }
    }

    /**
     * Moves one party member. The player must be online and still in the room whose id equals the
     * encounter id; otherwise the thrown exception makes the caller roll the start back.
     */
    private static void transferNextPartyMember(MinecraftServer server, PendingPartyStart start, long now) {
        int index = start.nextPlayerIndex;
        UUID playerId = start.playerIds.get(index);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || EmberThroneRoomManager.roomIdForPlayer(playerId)
                .filter(start.encounter.id()::equals).isEmpty()) {
            throw new IllegalStateException("Party member " + playerId + " left before dimension transfer");
        }
        ServerLevel previousLevel = player.m_284548_();
        // Companions are collected from the player's current level before the move, because the
        // search is centered on the player's own position.
        List<LivingEntity> companions = findOwnedCompanions(player, previousLevel);
        // The return anchor is written before the move so it records the position the player left
        // from.
        rememberReturn(player);
        EmberThroneEpilogueManager.departForBattle(player);
        // The player is recorded as prepared before binding and the transfer. If those later steps
        // throw, rollback still covers this player.
        start.preparedPlayerIds.add(playerId);
        // Each member gets a fixed slot in the line described at partySpawn. tryActivateParty
        // reuses the same index to re-send stragglers to the same spot.
        Vec3 spawn = partySpawn(start.encounter, index, start.playerIds.size());
        start.encounter.addParticipant(player, spawn);
        bindParticipant(player, start.encounter.id());
        joinCollisionTeam(player, start.encounter.id());
        transfer(player, start.encounter.level(), spawn, 180.0F, 0.0F);
        transferCompanions(player, previousLevel, start.encounter.level(), spawn, companions);
        player.m_20256_(Vec3.f_82478_);
        start.nextPlayerIndex++;
        start.nextActionAt = now + PARTY_TRANSFER_INTERVAL_TICKS;
        // After the last member, the short per-member interval gives way to the settle delay, and
        // the arrival deadline starts counting.
        if (start.nextPlayerIndex >= start.playerIds.size()) {
            start.activationDeadline = now + PARTY_TRANSFER_TIMEOUT_TICKS;
            start.nextActionAt = now + PARTY_SETTLE_TICKS;
        }
        LOGGER.info(
                "Transferred player {} to Ember Throne encounter {} slot {} ({}/{})",
                player.m_36316_().getName(), start.encounter.id(), start.encounter.slot(),
                start.nextPlayerIndex, start.playerIds.size()
        );
    }

    /**
     * Checks that every member is in the encounter's level and inside its arena bounds. A
     * straggler is rebound and re-sent to its original line spot, and the check repeats every
     * PARTY_SETTLE_TICKS until the deadline. Once everyone has arrived, the boss spawns and the
     * start leaves the pending map, and tick() then starts ticking the encounter.
     */
    private static void tryActivateParty(MinecraftServer server, PendingPartyStart start, long now) {
        boolean allArrived = true;
        for (int index = 0; index < start.playerIds.size(); index++) {
            UUID playerId = start.playerIds.get(index);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                // A member who went offline ends the whole start through the caller's rollback.
                throw new IllegalStateException("Party member " + playerId + " disconnected during dimension transfer");
            }
            if (player.m_284548_() != start.encounter.level()
                    || !start.encounter.arenaBounds().m_82390_(player.m_20182_())) {
                allArrived = false;
                Vec3 originalTarget = partySpawn(start.encounter, index, start.playerIds.size());
                // Rebinding also resets the unauthorized-tick count, so the arena policing in
                // tick() does not send a straggler home while it is being re-sent.
                bindParticipant(player, start.encounter.id());
                transfer(player, start.encounter.level(), originalTarget, 180.0F, 0.0F);
                LOGGER.warn("Retrying Ember Throne transfer for player {} in encounter {}",
                        player.m_36316_().getName(), start.encounter.id());
            }
        }
        if (!allArrived) {
            if (now >= start.activationDeadline) {
                throw new IllegalStateException("Party did not reach the shared arena before the transfer timeout");
            }
            start.nextActionAt = now + PARTY_SETTLE_TICKS;
            return;
        }
        // A boss that cannot be spawned is treated like any other staging failure and rolls the
        // start back.
        if (!start.encounter.spawnBoss()) {
            throw new IllegalStateException("Boss entity could not be spawned");
        }
        NewKingBossEntity boss = start.encounter.boss();
        // Removing the pending entry is what lets tick() start calling encounter.tick() for this
        // encounter.
        PENDING_PARTY_STARTS.remove(start.encounter.id());
        EmberThroneRoomManager.onEncounterActivated(start.encounter.id(), server);
        LOGGER.info(
                "Activated Ember Throne encounter {} in slot {} at {} for {} player(s) (bossHealth={}/{})",
                start.encounter.id(), start.encounter.slot(), start.encounter.center(),
                start.playerIds.size(), boss == null ? -1.0F : boss.m_21223_(),
                boss == null ? -1.0F : boss.m_21233_()
        );
    }

    /**
     * Restores only prepared members who are still online. An offline prepared member keeps the
     * persisted return anchor, and recoverPlayer restores it later if it is called for them and no
     * encounter resolves.
     */
    private static void failPendingStart(
            MinecraftServer server, PendingPartyStart start, RuntimeException exception
    ) {
        LOGGER.error("Rolling back Ember Throne encounter {} because staged party transfer failed",
                start.encounter.id(), exception);
        List<ServerPlayer> prepared = start.preparedPlayerIds.stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .toList();
        rollbackStart(start.encounter, prepared);
        PENDING_PARTY_STARTS.remove(start.encounter.id());
        ENCOUNTERS.remove(start.encounter.id());
        EmberThroneRoomManager.onEncounterStartFailed(start.encounter.id(), server);
    }

    /**
     * Spreads the party along x, 2.5 blocks apart, around a point 28 blocks toward +z from the
     * arena center. With three players the offsets are -2.5, 0 and +2.5. With four players they
     * are -3.75, -1.25, +1.25 and +3.75.
     */
    private static Vec3 partySpawn(NewKingEncounter encounter, int index, int count) {
        return Vec3.m_82539_(encounter.center().m_7918_(0, 0, 28))
                .m_82520_((index - (count - 1) * 0.5D) * 2.5D, 0.0D, 0.0D);
    }

    /**
     * Leaves an encounter on the player's request. A player already defeated keeps the mapping and
     * is only returned with companions and team. Everyone else also has their owned arena entities
     * removed and is unmapped and marked abandoned. With no encounter at all, the player is still
     * unmapped and restored, which clears leftover state.
     */
    public static void abandon(ServerPlayer player) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(player.m_20148_());
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            DungeonPersistentEffects.cancelParticipant(
                    player.f_8924_, encounter.effectAttempt(), player.m_20148_());
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
            return;
        }
        if (encounter != null) {
            cleanupOwnedArenaEntities(encounter, player.m_20148_());
        }
        unbindParticipant(player);
        if (encounter != null) {
            encounter.markAbandoned(player.m_20148_());
        }
        restoreCompanions(player);
        restoreCollisionTeam(player);
        restoreReturn(player);
    }

    /**
     * Covers practice encounters as well, because encounterForPlayer falls back to the practice
     * map.
     */
    public static boolean canReturnToBattle(UUID playerId) {
        return encounterForPlayer(playerId).map(encounter -> encounter.canRejoin(playerId)).orElse(false);
    }

    /**
     * Sends a rejoinable player back into their encounter at its entry point. Victory and reset
     * phases are refused. The combat timer is synced right away and again 3 ticks later, but the
     * second sync only happens if the player is still online and in the arena level. A player
     * waiting for a revive or checkpoint goes back in as a healed spectator.
     */
    public static void returnToBattle(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        MinecraftServer server = player.m_20194_();
        if (encounter == null || server == null || !encounter.canRejoin(player.m_20148_())
                || encounter.phase() == NewKingEncounterPhase.VICTORY
                || encounter.phase() == NewKingEncounterPhase.RESETTING) {
            return;
        }
        // The target level is looked up by the arena dimension, not taken from encounter.level().
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        encounter.markReconnected(player.m_20148_());
        bindParticipant(player, encounter.id());
        transfer(player, level, encounter.entryPoint(player.m_20148_()), 180.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        encounter.syncCombatTimer(player);
        UUID playerId = player.m_20148_();
        DelayedTaskScheduler.scheduleDetached(3L, () -> {
            ServerPlayer loaded = server.m_6846_().m_11259_(playerId);
            if (loaded != null && loaded.m_284548_() == level) {
                encounter.syncCombatTimer(loaded);
            }
        });
        if (encounter.isAwaitingRevive(player.m_20148_())
                || encounter.isAwaitingCheckpoint(player.m_20148_())) {
            player.m_21153_(player.m_21233_());
            player.m_143403_(GameType.SPECTATOR);
        }
    }

    /**
     * Decides what a death in an encounter does, and returns false only when the player has no
     * encounter. The order is: victory (heal in place), then a queued revive, then a checkpoint
     * hold, then final defeat. Only the last branch sends the player home.
     */
    static boolean handleArenaDeath(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter == null) {
            return false;
        }
        // After a victory a death just heals the player in place, clears motion and fall distance,
        // and gives an 80-tick amplifier-4 effect, so the player stays in the arena.
        if (encounter.phase() == NewKingEncounterPhase.VICTORY) {
            player.m_21153_(player.m_21233_());
            player.m_20095_();
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 4, false, false, true));
            return true;
        }
        if (encounter.queueRevive(player)) {
            return true;
        }
        if (encounter.holdForCheckpoint(player)) {
            return true;
        }
        // Final defeat. The player stays in ENCOUNTER_BY_PLAYER so abandon and recoverPlayer can
        // still see the defeated state. Only the persisted admission is cleared.
        encounter.markDefeated(player.m_20148_());
        cleanupOwnedArenaEntities(encounter, player.m_20148_());
        clearAdmission(player);
        restoreCompanions(player);
        restoreCollisionTeam(player);
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // Leaves spectator mode so the player does not arrive home as a spectator.
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(GameType.SURVIVAL);
        }
        // No revives left: show the exhausted title and send the player home.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 10));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.exhausted")));
        player.m_5661_(Component.m_237115_(
                "message.fantasyweapons.ember_throne.revive.exhausted.detail"), true);
        restoreReturn(player);
        return true;
    }

    /**
     * Revives at the player's entry point for this encounter.
     */
    static void reviveParticipant(NewKingEncounter encounter, ServerPlayer player, GameType returnMode) {
        reviveParticipant(encounter, player, returnMode, encounter.entryPoint(player.m_20148_()));
    }

    /**
     * Brings a waiting player back into play at the given point. It rebinds the player, marks them
     * connected, moves them, and sets the game mode: a saved spectator mode becomes survival. The
     * saved revive mode is then discarded because the mode has already been set directly. The
     * player also gets full health, a 60-tick effect, a title, particles and a sound.
     */
    static void reviveParticipant(
            NewKingEncounter encounter, ServerPlayer player, GameType returnMode, Vec3 point
    ) {
        bindParticipant(player, encounter.id());
        encounter.markReconnected(player.m_20148_());
        // In the Unsetting city the player faces yaw 0; everywhere else they face 180.
        transfer(player, encounter.level(), point, encounter.inUnsettingCity() ? 0.0F : 180.0F, 0.0F);
        player.m_143403_(returnMode == GameType.SPECTATOR ? GameType.SURVIVAL : returnMode);
        clearReviveMode(player);
        player.m_8127_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19802_ = 60;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(3, 28, 8));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.ready")));
        encounter.level().m_8767_(
                ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 48, 0.8D, 1.1D, 0.8D, 0.12D
        );
        encounter.level().m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0F, 1.15F);
    }

    /**
     * Does nothing when no encounter resolves for the player.
     */
    static void markDisconnected(ServerPlayer player) {
        encounterForPlayer(player.m_20148_()).ifPresent(encounter -> encounter.markDisconnected(player.m_20148_()));
    }

    static void markReconnected(ServerPlayer player) {
        encounterForPlayer(player.m_20148_()).ifPresent(encounter -> encounter.markReconnected(player.m_20148_()));
    }

    /**
     * Handles a disconnect that has expired, using only the id because the player object may be
     * gone. The player's persisted anchor and team data are not touched here. Companions are found
     * inside the arena bounds by their owner tag.
     */
    static void expireDisconnected(UUID playerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        if (encounter != null) {
            encounter.markAbandoned(playerId);
            cleanupOwnedArenaEntities(encounter, playerId);
        }
        ENCOUNTER_BY_PLAYER.remove(playerId);
        if (encounter != null) {
            restoreCompanions(encounter, playerId);
        }
    }

    /**
     * owner is an encounter id. A player who is not a participant of that encounter gets the fixed
     * gone key back.
     */
    public static String unsettingSignal(ServerPlayer player, UUID owner, Vec3 origin) {
        NewKingEncounter encounter = encounter(owner).orElse(null);
        if (encounter == null || !encounter.containsParticipant(player.m_20148_())) {
            return "item.fantasyweapons.siege_signal.gone";
        }
        return encounter.unsettingSignal(player, origin);
    }

    /**
     * Debug helper. It spends the encounter's revives and then runs the normal death handling, so
     * the checkpoint or defeat branch is what gets exercised. The result is a short text summary.
     */
    public static String wipeForCheck(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter == null) {
            return "no encounter";
        }
        encounter.spendRevivesForCheck();
        boolean handled = handleArenaDeath(player);
        return "handled " + handled + ", waiting " + encounter.isAwaitingCheckpoint(player.m_20148_());
    }

    /**
     * Returns -1 when the player has no live or practice encounter.
     */
    public static int revivesLeft(ServerPlayer player) {
        return encounterForPlayer(player.m_20148_()).map(NewKingEncounter::remainingRevives).orElse(-1);
    }

    public static void unsettingSpear(UUID owner, boolean fromSaint) {
        encounter(owner).ifPresent(encounter -> encounter.unsettingSpear(fromSaint));
    }

    /** Counts a lost Legion unit while the participant's encounter is in the Unsetting city. */
    static void unsettingLegionLost(UUID participantId) {
        encounterForPlayer(participantId)
                .filter(NewKingEncounter::inUnsettingCity)
                .ifPresent(encounter -> {
                    // The tally may be null, and then the loss is not counted.
                    UnsettingTally tally = encounter.unsettingTally();
                    if (tally != null) {
                        tally.legionLost++;
                    }
                });
    }

    /**
     * A live encounter hides a practice encounter with the same id.
     */
    public static Optional<NewKingEncounter> encounter(UUID encounterId) {
        NewKingEncounter live = ENCOUNTERS.get(encounterId);
        return Optional.ofNullable(live == null ? PRACTICE_ENCOUNTERS.get(encounterId) : live);
    }

    /**
     * Finds the encounter for any entity, in this order: a part entity uses its parent; an entity
     * tagged with an Unsetting owner uses that id; a boss-faction entity uses its own encounter
     * id. Anything else is looked up by its own id in the player maps, first the live map and then
     * the practice map.
     */
    public static Optional<NewKingEncounter> encounter(Entity entity) {
        if (entity instanceof PartEntity<?> part) {
            return encounter(part.getParent());
        }
        if (entity.getPersistentData().m_128403_("fantasyweapons:unsetting_owner")) {
            return encounter(entity.getPersistentData()
                    .m_128342_("fantasyweapons:unsetting_owner"));
        }
        if (entity instanceof BossFactionEntity boss) {
            return encounter(boss.getEncounterId());
        }
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(entity.m_20148_());
        if (encounterId == null) {
            encounterId = PRACTICE_BY_PLAYER.get(entity.m_20148_());
        }
        return encounterId == null ? Optional.empty() : encounter(encounterId);
    }

    /** The encounter id of a boss-faction entity, or of the live encounter a player is bound to. */
    public static Optional<UUID> encounterId(Entity entity) {
        if (entity instanceof BossFactionEntity boss) {
            return Optional.of(boss.getEncounterId());
        }
        return Optional.ofNullable(ENCOUNTER_BY_PLAYER.get(entity.m_20148_()));
    }

    /** Whether the encounter walls off a participant's move from {@code from} to {@code to}. */
    public static boolean walledOff(UUID participant, Vec3 from, Vec3 to) {
        return encounterForPlayer(participant)
                .map(encounter -> encounter.walledOff(from, to))
                .orElse(false);
    }

    public static boolean inUnsettingCity(UUID participantId) {
        return encounterForPlayer(participantId)
                .map(NewKingEncounter::inUnsettingCity)
                .orElse(false);
    }

    /**
     * Counts of the encounter's living Legion soldiers, what they target and how close
     * they are to the player; empty when the player is in no encounter.
     */
    public static Map<String, Object> armyEvidence(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter == null) {
            return Map.of();
        }
        int alive = 0;
        int onPlayer = 0;
        int onExpedition = 0;
        int within8 = 0;
        int within16 = 0;
        for (OldKingdomLegionEntity legion : encounter.factionLegionEntities()) {
            if (!legion.m_6084_() || legion.isChampion() || legion.isEpilogueNpc()) {
                continue;
            }
            alive++;
            LivingEntity target = legion.m_5448_();
            if (target == player) {
                onPlayer++;
            } else if (target instanceof ExpeditionLegionEntity) {
                onExpedition++;
            }
            double distance = legion.m_20280_(player);
            if (distance < 8.0D * 8.0D) {
                within8++;
            }
            if (distance < 16.0D * 16.0D) {
                within16++;
            }
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("phase", encounter.phase().name());
        report.put("soldiers", alive);
        report.put("onPlayer", onPlayer);
        report.put("onExpedition", onExpedition);
        report.put("near8", within8);
        report.put("near16", within16);
        report.put("expedition", encounter.livingExpeditionCount());
        NewKingBossEntity king = encounter.boss();
        if (king != null && king.m_6084_()) {
            report.put("king", king.m_20182_());
        }
        return report;
    }

    /**
     * If the player has a live mapping, the practice mapping is never consulted, even when the
     * live id no longer resolves to an encounter.
     */
    public static Optional<NewKingEncounter> encounterForPlayer(UUID playerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(playerId);
        if (encounterId == null) {
            encounterId = PRACTICE_BY_PLAYER.get(playerId);
        }
        return encounterId == null ? Optional.empty() : encounter(encounterId);
    }

    /** Returns the encounter's living boss while the encounter is in the Lone King phase. */
    public static Optional<NewKingBossEntity> loneKingBoss(Entity entity) {
        return encounter(entity).filter(candidate ->
                        candidate.phase() == NewKingEncounterPhase.LONE_KING)
                .map(NewKingEncounter::boss)
                .filter(LivingEntity::m_6084_);
    }

    /**
     * Refuses when the player is busy in another dungeon, when the encounter id is already in
     * either map, or when the player is already mapped in either map.
     */
    static boolean registerPractice(NewKingEncounter encounter, UUID playerId) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", playerId)
                || ENCOUNTERS.containsKey(encounter.id())
                || PRACTICE_ENCOUNTERS.containsKey(encounter.id())
                || ENCOUNTER_BY_PLAYER.containsKey(playerId)
                || PRACTICE_BY_PLAYER.containsKey(playerId)) {
            return false;
        }
        PRACTICE_ENCOUNTERS.put(encounter.id(), encounter);
        PRACTICE_BY_PLAYER.put(playerId, encounter.id());
        return true;
    }

    /** Registers an encounter as a practice encounter without binding any player to it. */
    static void registerSandbox(NewKingEncounter encounter) {
        PRACTICE_ENCOUNTERS.put(encounter.id(), encounter);
    }

    static void unregisterSandbox(UUID encounterId) {
        PRACTICE_ENCOUNTERS.remove(encounterId);
    }

    /**
     * The two-argument remove drops the player's mapping only if it still points at this
     * encounter, so a newer practice encounter for that player is left in place.
     */
    static void unregisterPractice(UUID encounterId, UUID playerId) {
        PRACTICE_ENCOUNTERS.remove(encounterId);
        PRACTICE_BY_PLAYER.remove(playerId, encounterId);
    }

    /** The id of the live (non-practice) encounter the player is bound to, if any. */
    public static Optional<UUID> activeEncounterId(UUID playerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(playerId);
        return encounterId != null && ENCOUNTERS.containsKey(encounterId)
                ? Optional.of(encounterId) : Optional.empty();
    }

    /**
     * Empty unless the player's live encounter still exists.
     */
    static Optional<UUID> activeEffectAttempt(UUID playerId) {
        return activeEncounterId(playerId).map(ENCOUNTERS::get).map(NewKingEncounter::effectAttempt);
    }

    /** Whether the player is in an encounter or part of a party start still being transferred. */
    static boolean hasReservedParticipant(UUID playerId) {
        return encounterForPlayer(playerId).isPresent()
                || PENDING_PARTY_STARTS.values().stream()
                .anyMatch(pending -> pending.playerIds.contains(playerId));
    }

    public static Optional<Vec3> arenaCenterForPlayer(UUID playerId) {
        return encounterForPlayer(playerId).map(encounter -> Vec3.m_82512_(encounter.center()));
    }

    /**
     * Only live encounters are searched, and the first one in the same level whose arena bounds
     * contain the block's point is returned.
     */
    static Optional<NewKingEncounter> encounterAt(ServerLevel level, BlockPos position) {
        Vec3 point = Vec3.m_82512_(position);
        return ENCOUNTERS.values().stream()
                .filter(encounter -> encounter.level() == level)
                .filter(encounter -> encounter.arenaBounds().m_82390_(point))
                .findFirst();
    }

    public static boolean isAuthorizedTransfer(UUID playerId) {
        return AUTHORIZED_TRANSFERS.contains(playerId);
    }

    /**
     * Runs once per server tick, in this order: staged starts, experience resends, arena policing,
     * encounter ticks, then teardown of finished encounters. Staged starts run first so players
     * moved this tick are already bound when the policing looks at them.
     */
    static void tick(MinecraftServer server) {
        tickPendingPartyStarts(server);
        tickPendingExperienceSyncs(server);
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena != null) {
            // Drops retry timers for players who are offline or no longer in the arena, before the
            // arena's players are checked.
            ARENA_RETURN_RETRIES.keySet().removeIf(playerId -> {
                ServerPlayer target = server.m_6846_().m_11259_(playerId);
                return target == null || target.m_284548_() != arena;
            });
            // A copy is iterated because sending a player home changes the arena level's player
            // list.
            for (ServerPlayer player : List.copyOf(arena.m_6907_())) {
                if (EmberThroneEpilogueManager.isVisiting(player.m_20148_())) {
                    // Epilogue visitors are allowed in the arena.
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    ARENA_RETURN_RETRIES.remove(player.m_20148_());
                    continue;
                }
                if (EmberArena.isPresent(player.m_20148_())) {
                    // Ember Arena players are allowed in the arena.
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    ARENA_RETURN_RETRIES.remove(player.m_20148_());
                    continue;
                }
                // The scene preview exemption applies only when both environment variables are
                // set.
                if (System.getenv("FW_NEW_KING_PREVIEW_SCENE") != null
                        && System.getenv("FW_NEW_KING_PREVIEW") != null) {
                    // Preview scene runs keep their players in the arena.
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    ARENA_RETURN_RETRIES.remove(player.m_20148_());
                    continue;
                }
                if (System.getenv("FW_UNSETTING_CITY_PREVIEW") != null) {
                    // City preview runs keep their players in the arena.
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    ARENA_RETURN_RETRIES.remove(player.m_20148_());
                    continue;
                }
                // A player whose encounter can be resolved and who may rejoin is (re)bound, which
                // resets both counters.
                NewKingEncounter encounter = resolveEncounter(player).orElse(null);
                if (encounter != null && encounter.canRejoin(player.m_20148_())) {
                    bindParticipant(player, encounter.id());
                    continue;
                }
                long now = arena.m_46467_();
                UUID playerId = player.m_20148_();
                Long retryAt = ARENA_RETURN_RETRIES.get(playerId);
                if (retryAt == null) {
                    // Counts consecutive unbound ticks. The first 59 ticks are tolerated; on the
                    // 60th the player's admission, companions and team are reset once and a return
                    // is tried.
                    int ticks = UNAUTHORIZED_ARENA_TICKS.merge(playerId, 1, Integer::sum);
                    if (ticks < ARENA_ADMISSION_GRACE_TICKS) {
                        continue;
                    }
                    LOGGER.warn(
                            "Returning player {} from Ember Throne arena after {} ticks without a valid encounter admission",
                            player.m_36316_().getName(), ticks
                    );
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                } else if (now < retryAt) {
                    continue;
                }
                // Prefer the epilogue's saved return anchor; fall back to the encounter's own return.
                if (EmberThroneEpilogueManager.recoverSavedReturnIfPresent(player)
                        == DungeonReturnArrival.Result.NO_ANCHOR) {
                    restoreReturn(player);
                }
                // If the return attempt left the player in the arena, another try is scheduled 100
                // ticks later; otherwise the retry entry is dropped.
                if (player.m_284548_() == arena) {
                    ARENA_RETURN_RETRIES.put(playerId, now + ARENA_RETURN_RETRY_TICKS);
                } else {
                    ARENA_RETURN_RETRIES.remove(playerId);
                }
            }
        }
        // Finished encounter ids are collected first and torn down after the loop, so ENCOUNTERS
        // is not changed while it is being iterated.
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, NewKingEncounter> entry : List.copyOf(ENCOUNTERS.entrySet())) {
            // Encounters still staging are neither ticketed nor ticked until their boss spawns.
            if (PENDING_PARTY_STARTS.containsKey(entry.getKey())) {
                continue;
            }
            NewKingEncounter encounter = entry.getValue();
            ServerLevel encounterLevel = encounter.level();
            // The chunk ticket is re-added only on game times divisible by 20.
            if (encounterLevel != null && encounterLevel.m_46467_() % 20L == 0L) {
                ChunkPos chunk = new ChunkPos(encounter.center());
                encounterLevel.m_7726_().m_8387_(ARENA_TICKET, chunk, ARENA_TICKET_RADIUS, chunk);
            }
            // A false return from encounter.tick() marks the encounter for teardown.
            if (!encounter.tick()) {
                finished.add(entry.getKey());
            }
        }
        // Teardown runs in this order: cancel the combat timer, notify the room manager with the
        // victory flag and game time, remove team and transient attack entities, then unmap every
        // participant. Online participants also get their admission, companions, team and return
        // restored. Offline participants are only unmapped, and their persisted anchor stays on
        // them.
        for (UUID encounterId : finished) {
            NewKingEncounter encounter = ENCOUNTERS.get(encounterId);
            if (encounter == null) {
                continue;
            }
            encounter.cancelCombatTimer();
            LOGGER.info(
                    "Finishing Ember Throne encounter {} in phase {} (victory={}, activePlayers={}, bossPresent={})",
                    encounter.id(), encounter.phase(), encounter.wasVictorious(),
                    encounter.activePlayers().size(), encounter.boss() != null
            );
            EmberThroneRoomManager.onEncounterFinished(
                    encounter.id(), encounter.wasVictorious(), encounter.level().m_46467_(), server);
            cleanupEncounterTeamEntities(encounter);
            for (UUID participantId : encounter.participantIds()) {
                ENCOUNTER_BY_PLAYER.remove(participantId);
                UNAUTHORIZED_ARENA_TICKS.remove(participantId);
                ServerPlayer player = server.m_6846_().m_11259_(participantId);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            restoreEncounterCompanions(encounter);
            encounter.dispose();
            ENCOUNTERS.remove(encounterId);
        }
    }

    /**
     * Opens a rehearsal for the caller and up to five nearby players (within 12 blocks)
     * who are not already in an encounter or room.
     */
    public static Component startRehearsal(
            ServerPlayer caller, int phase
    ) {
        if (resolveEncounter(caller).isPresent()
                || EmberThroneRoomManager.roomIdForPlayer(caller.m_20148_()).isPresent()) {
            return Component.m_237115_(
                    "unsetting.fantasyweapons.rehearsal.busy");
        }
        List<ServerPlayer> party = new ArrayList<>();
        party.add(caller);
        for (ServerPlayer neighbor : caller.m_284548_().m_6907_()) {
            if (neighbor != caller && party.size() < 6
                    && neighbor.m_6084_() && !neighbor.m_5833_()
                    && neighbor.m_20280_(caller) <= 12.0D * 12.0D
                    && resolveEncounter(neighbor).isEmpty()
                    && EmberThroneRoomManager.roomIdForPlayer(neighbor.m_20148_()).isEmpty()) {
                party.add(neighbor);
            }
        }
        boolean opened = EmberThroneRoomManager.openRehearsal(party, phase);
        return Component.m_237110_(
                opened ? "unsetting.fantasyweapons.rehearsal.started"
                        : "message.fantasyweapons.ember_throne.start_failed",
                party.size());
    }

    /** Skips the king of the caller's siege rehearsal. */
    public static Component skipRehearsal(ServerPlayer player) {
        // A caller whose encounter has no siege combat gets the not-a-rehearsal message instead of
        // a skip.
        NewKingEncounter encounter = resolveEncounter(player).orElse(null);
        if (encounter == null || encounter.siegeCombat() == null) {
            return Component.m_237115_(
                    "unsetting.fantasyweapons.rehearsal.not_rehearsal");
        }
        return encounter.siegeCombat().skipKing();
    }

    /** Speeds up the siege of the caller's encounter. */
    public static void hurrySiege(ServerPlayer player) {
        // Does nothing if the caller resolves to no live encounter.
        NewKingEncounter encounter = resolveEncounter(player).orElse(null);
        if (encounter != null) {
            encounter.hurrySiege();
        }
    }

    /** A snapshot of the siege's progress. */
    public record SiegeProgress(
            String stage, int age, Vec3 ithel, boolean ithelDown,
            boolean palaceCleared, boolean lampGiven, int talkAge,
            int bossSpawns, boolean fightStarted
    ) {}

    /** Ticks until the city's white wait ends (-1 if the caller is in no encounter). */
    public static int cityWhiteWaitTicks(ServerPlayer caller) {
        // Only live encounters are checked here, through resolveEncounter.
        return resolveEncounter(caller).map(NewKingEncounter::cityWhiteWaitTicks).orElse(-1);
    }

    /** The siege progress of the caller's live encounter, or null if there is no siege. */
    public static SiegeProgress siegeProgress(ServerPlayer caller) {
        NewKingEncounter encounter = resolveEncounter(caller).orElse(null);
        if (encounter == null || encounter.siegeCombat() == null) {
            return null;
        }
        return encounter.siegeCombat().progress();
    }

    /** The lane war state of the caller's live encounter. */
    public static Map<String, Object> laneWarProgress(ServerPlayer caller) {
        NewKingEncounter encounter = resolveEncounter(caller).orElse(null);
        // Returns an empty map, not null, when there is no siege.
        return encounter == null || encounter.siegeCombat() == null
                ? Map.of() : encounter.siegeCombat().warProgress();
    }

    /** A look target for one lane of the caller's siege, or null if there is no siege. */
    public static Vec3 laneWarLook(ServerPlayer caller, int lane) {
        NewKingEncounter encounter = resolveEncounter(caller).orElse(null);
        return encounter == null || encounter.siegeCombat() == null
                ? null : encounter.siegeCombat().warLook(lane);
    }

    /** A snapshot of the final fight's progress. */
    public record FinalFightProgress(int part, int waves, int elites) {}

    /** The caller's live encounter's final-fight progress (null = not in one). */
    public static FinalFightProgress finalFightProgress(ServerPlayer caller) {
        return resolveEncounter(caller).map(NewKingEncounter::finalFightProgress).orElse(null);
    }

    /**
     * Server-wide shutdown. Practice encounters only get their abilities cancelled and arena
     * mounts cleaned before the practice maps are emptied. Live encounters are torn down like a
     * finished one in tick(), but the room manager gets no finish notice and the combat timer is
     * not cancelled. Every map is then cleared and the epilogue and room managers are stopped.
     */
    static void stopAll(MinecraftServer server) {
        for (NewKingEncounter practice : List.copyOf(PRACTICE_ENCOUNTERS.values())) {
            NewKingAbilityRuntime.cancelEncounter(practice.id());
            NewKingAbilityRuntime.cleanupArenaMounts(practice.level(), practice.arenaBounds());
        }
        PRACTICE_ENCOUNTERS.clear();
        PRACTICE_BY_PLAYER.clear();
        for (NewKingEncounter encounter : List.copyOf(ENCOUNTERS.values())) {
            cleanupEncounterTeamEntities(encounter);
            encounter.participantIds().forEach(ENCOUNTER_BY_PLAYER::remove);
            for (UUID participantId : encounter.participantIds()) {
                ServerPlayer player = server.m_6846_().m_11259_(participantId);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            restoreEncounterCompanions(encounter);
            encounter.dispose();
        }
        ENCOUNTERS.clear();
        ENCOUNTER_BY_PLAYER.clear();
        UNAUTHORIZED_ARENA_TICKS.clear();
        ARENA_RETURN_RETRIES.clear();
        PENDING_PARTY_STARTS.clear();
        AUTHORIZED_TRANSFERS.clear();
        EmberThroneEpilogueManager.stopAll(server);
        EmberThroneRoomManager.stopAll();
        PENDING_EXPERIENCE_SYNCS.clear();
    }

    /**
     * Puts a player back into a consistent state from whatever encounter resolves for them. A
     * player waiting for a revive is rebound, pulled back into the arena if outside it, healed and
     * made a spectator. A defeated player is sent home. A player with no encounter but a saved
     * anchor is fully restored. A player with neither has only the revive mode, admission and team
     * reset. A player in an encounter who is neither waiting nor defeated is left unchanged.
     */
    static void recoverPlayer(ServerPlayer player) {
        NewKingEncounter encounter = resolveEncounter(player).orElse(null);
        if (encounter != null && encounter.isAwaitingRevive(player.m_20148_())) {
            bindParticipant(player, encounter.id());
            if (player.m_284548_() != encounter.level()
                    || !encounter.arenaBounds().m_82390_(player.m_20182_())) {
                transfer(player, encounter.level(), encounter.entryPoint(player.m_20148_()), 180.0F, 0.0F);
            }
            player.m_21153_(player.m_21233_());
            player.m_20256_(Vec3.f_82478_);
            player.m_143403_(GameType.SPECTATOR);
        } else if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            clearAdmission(player);
            restoreReturn(player);
        } else if (encounter == null
                && persistent(player).m_128471_(RETURN_PRESENT)) {
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
        } else if (encounter == null) {
            restoreReviveMode(player);
            clearAdmission(player);
            restoreCollisionTeam(player);
        }
    }

    /**
     * Binding writes both the in-memory mapping and the persisted id, so resolveEncounter can find
     * the player again after the mapping is lost. It also resets both policing counters.
     */
    private static void bindParticipant(ServerPlayer player, UUID encounterId) {
        ENCOUNTER_BY_PLAYER.put(player.m_20148_(), encounterId);
        persistent(player).m_128362_(ACTIVE_ENCOUNTER, encounterId);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
        ARENA_RETURN_RETRIES.remove(player.m_20148_());
    }

    private static void unbindParticipant(ServerPlayer player) {
        ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
        clearAdmission(player);
    }

    /**
     * Clears only the persisted id and the unauthorized-tick count. ENCOUNTER_BY_PLAYER and the
     * retry timer are left unchanged.
     */
    private static void clearAdmission(ServerPlayer player) {
        persistent(player).m_128473_(ACTIVE_ENCOUNTER);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
    }

    /**
     * Resolves the player's live encounter from three sources, in order. First the in-memory
     * mapping, which must still list the player as a participant. Then the persisted id, which
     * needs canRejoin. Then the player's room, which needs canRejoin and is bound on success.
     * Stale entries in the first two sources are removed as they are found. Practice encounters
     * are never returned.
     */
    private static Optional<NewKingEncounter> resolveEncounter(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        UUID cachedId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter cached = cachedId == null ? null : ENCOUNTERS.get(cachedId);
        if (cached != null && cached.containsParticipant(playerId)) {
            return Optional.of(cached);
        }
        if (cachedId != null) {
            ENCOUNTER_BY_PLAYER.remove(playerId);
        }
        CompoundTag data = persistent(player);
        if (data.m_128403_(ACTIVE_ENCOUNTER)) {
            UUID persistedId = data.m_128342_(ACTIVE_ENCOUNTER);
            NewKingEncounter persisted = ENCOUNTERS.get(persistedId);
            if (persisted != null && persisted.canRejoin(playerId)) {
                ENCOUNTER_BY_PLAYER.put(playerId, persistedId);
                return Optional.of(persisted);
            }
            data.m_128473_(ACTIVE_ENCOUNTER);
        }
        UUID roomId = EmberThroneRoomManager.roomIdForPlayer(playerId).orElse(null);
        NewKingEncounter roomEncounter = roomId == null ? null : ENCOUNTERS.get(roomId);
        if (roomEncounter != null && roomEncounter.canRejoin(playerId)) {
            bindParticipant(player, roomId);
            return Optional.of(roomEncounter);
        }
        return Optional.empty();
    }

    /**
     * Counts up from 0 until it reaches a slot no live encounter uses. With slots {0, 1, 3} in
     * use, it returns 2.
     */
    private static int firstFreeSlot() {
        Set<Integer> used = new HashSet<>();
        ENCOUNTERS.values().forEach(encounter -> used.add(encounter.slot()));
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Uses only the live player mapping and does not check that the encounter still exists.
     */
    public static Optional<String> collisionTeamNameForOwner(UUID ownerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(ownerId);
        return encounterId == null ? Optional.empty() : Optional.of(collisionTeamName(encounterId));
    }

    /**
     * Moves the player onto a per-encounter team whose members never collide. The original team
     * name is saved only on the first join, so joining again cannot record the fw team as the
     * original. The team is created if it does not exist yet.
     */
    private static void joinCollisionTeam(ServerPlayer player, UUID encounterId) {
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        PlayerTeam original = scoreboard.m_83500_(player.m_6302_());
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            data.m_128379_(COLLISION_TEAM_PRESENT, true);
            data.m_128359_(COLLISION_TEAM_ORIGINAL, original == null ? "" : original.m_5758_());
        }
        String teamName = collisionTeamName(encounterId);
        PlayerTeam team = scoreboard.m_83489_(teamName);
        if (team == null) {
            team = scoreboard.m_83492_(teamName);
        }
        team.m_83344_(Team.CollisionRule.NEVER);
        team.m_83355_(false);
        scoreboard.m_6546_(player.m_6302_(), team);
    }

    /**
     * Leaves the current team only if its name has the fw prefix that collisionTeamName produces,
     * and removes that team once it has no members. The player rejoins the original team only if a
     * team with that name still exists. The markers are cleared either way.
     */
    private static void restoreCollisionTeam(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            return;
        }
        String originalName = data.m_128461_(COLLISION_TEAM_ORIGINAL);
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null && current.m_5758_().startsWith("fw")) {
            scoreboard.m_6519_(player.m_6302_(), current);
            if (current.m_6809_().isEmpty()) {
                scoreboard.m_83475_(current);
            }
        }
        if (!originalName.isEmpty()) {
            PlayerTeam original = scoreboard.m_83489_(originalName);
            if (original != null) {
                scoreboard.m_6546_(player.m_6302_(), original);
            }
        }
        data.m_128473_(COLLISION_TEAM_PRESENT);
        data.m_128473_(COLLISION_TEAM_ORIGINAL);
    }

    /**
     * The name is "fw" followed by the first 14 hex digits of the id with dashes removed, 16
     * characters in all. 123e4567-e89b-12d3-a456-426614174000 gives fw123e4567e89b12.
     */
    private static String collisionTeamName(UUID encounterId) {
        return "fw" + encounterId.toString().replace("-", "").substring(0, 14);
    }

    /**
     * Writes the return anchor and an experience snapshot. An existing anchor is kept unless it
     * points at the arena dimension. This means a second call from outside the arena changes
     * nothing, not even the experience snapshot.
     */
    private static void rememberReturn(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (data.m_128471_(RETURN_PRESENT)
                && !data.m_128461_(RETURN_DIMENSION).equals(NewKingArena.DIMENSION.m_135782_().toString())) {
            return;
        }
        data.m_128379_(RETURN_PRESENT, true);
        data.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X, player.m_20185_());
        data.m_128347_(RETURN_Y, player.m_20186_());
        data.m_128347_(RETURN_Z, player.m_20189_());
        data.m_128350_(RETURN_YAW, player.m_146908_());
        data.m_128350_(RETURN_PITCH, player.m_146909_());
        // When the snapshot is taken inside the arena, the epilogue's outside anchor replaces the
        // position if one is present, so the return does not lead back into the arena.
        if (player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            CompoundTag epilogueAnchor = EmberThroneEpilogueManager.outsideReturnAnchor(player);
            String key = "fantasyweapons:epilogue_return_";
            if (epilogueAnchor.m_128471_(key + "present")) {
                data.m_128359_(RETURN_DIMENSION, epilogueAnchor.m_128461_(key + "dimension"));
                data.m_128347_(RETURN_X, epilogueAnchor.m_128459_(key + "x"));
                data.m_128347_(RETURN_Y, epilogueAnchor.m_128459_(key + "y"));
                data.m_128347_(RETURN_Z, epilogueAnchor.m_128459_(key + "z"));
                data.m_128350_(RETURN_YAW, epilogueAnchor.m_128457_(key + "yaw"));
                data.m_128350_(RETURN_PITCH, epilogueAnchor.m_128457_(key + "pitch"));
            }
        }
        data.m_128350_(RETURN_XP_PROGRESS, player.f_36080_);
        data.m_128405_(RETURN_XP_TOTAL, player.f_36079_);
        data.m_128405_(RETURN_XP_LEVEL, player.f_36078_);
    }

    /**
     * Sends the player to the saved anchor. It returns RETRY without a server, and NO_ANCHOR when
     * there is no anchor and the player is outside the arena. A player inside the arena is moved
     * even without an anchor. A dimension that does not resolve, or that is the arena itself,
     * falls back to the main level's spawn position shifted by (0.5, 1, 0.5). The follow-up work,
     * which includes clearing the anchor, is passed to commitIfArrived together with the transfer
     * result.
     */
    private static DungeonReturnArrival.Result restoreReturn(ServerPlayer player) {
        CompoundTag data = persistent(player);
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return DungeonReturnArrival.Result.RETRY;
        }
        if (!data.m_128471_(RETURN_PRESENT) && !player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            restoreReviveMode(player);
            syncPlayerAfterTransfer(player);
            return DungeonReturnArrival.Result.NO_ANCHOR;
        }
        // Golden Rush and Ochokochi state is cleared before the move.
        clearParticipantCombatRuntime(player);
        ResourceLocation dimensionId = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION));
        ServerLevel returnLevel = dimensionId == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        boolean missingTarget = returnLevel == null || returnLevel.m_46472_().equals(NewKingArena.DIMENSION);
        if (missingTarget) {
            returnLevel = server.m_129783_();
        }
        double x = data.m_128459_(RETURN_X);
        double y = data.m_128459_(RETURN_Y);
        double z = data.m_128459_(RETURN_Z);
        if (missingTarget) {
            BlockPos spawn = returnLevel.m_220360_();
            x = spawn.m_123341_() + 0.5D;
            y = spawn.m_123342_() + 1.0D;
            z = spawn.m_123343_() + 0.5D;
        }
        float yaw = data.m_128457_(RETURN_YAW);
        float pitch = data.m_128457_(RETURN_PITCH);
        // The snapshot is read before the transfer, so the follow-up uses these values even though
        // clearReturn removes the keys.
        boolean restoreExperience = data.m_128441_(RETURN_XP_PROGRESS)
                && data.m_128441_(RETURN_XP_TOTAL)
                && data.m_128441_(RETURN_XP_LEVEL);
        float experienceProgress = data.m_128457_(RETURN_XP_PROGRESS);
        int experienceTotal = data.m_128451_(RETURN_XP_TOTAL);
        int experienceLevel = data.m_128451_(RETURN_XP_LEVEL);
        // Requests the chunk at the target from the return level before the player is moved there.
        returnLevel.m_46865_(BlockPos.m_274561_(x, y, z));
        return DungeonReturnArrival.commitIfArrived(
                transfer(player, returnLevel, new Vec3(x, y, z), yaw, pitch), () -> {
                    restoreReviveMode(player);
                    // Experience is restored only if the player has none left. Someone who died in
                    // the arena with progress 0, total 0 and level 0 gets the snapshot back, while
                    // a player with any experience keeps what they have.
                    if (restoreExperience && isEmptyExperienceState(player)) {
                        player.f_36080_ = experienceProgress;
                        player.f_36079_ = experienceTotal;
                        player.f_36078_ = experienceLevel;
                    }
                    syncPlayerAfterTransfer(player);
                    clearReturn(data);
                });
    }

    /** Clears the player's Golden Rush and Ochokochi combat runtime. */
    private static void clearParticipantCombatRuntime(ServerPlayer player) {
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.clearRuntimeData(player.m_20148_());
        OchokochiHandler.clearEncounterRuntime(player);
    }

    /**
     * Sends experience and related state to the client now, and queues the same resend two ticks
     * later through PENDING_EXPERIENCE_SYNCS.
     */
    private static void syncPlayerAfterTransfer(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                player.f_36080_, player.f_36079_, player.f_36078_));
        player.m_6885_();
        player.f_36095_.m_38946_();
        // Send the experience sync once more a couple of ticks later.
        queueExperienceSync(player);
    }

    private static boolean isEmptyExperienceState(ServerPlayer player) {
        return player.f_36080_ <= 0.0F && player.f_36079_ <= 0 && player.f_36078_ <= 0;
    }

    /** Queues a re-send of the player's experience two ticks from now. */
    static void queueExperienceSync(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        PENDING_EXPERIENCE_SYNCS.put(player.m_20148_(), new PendingExperienceSync(
                server.m_129783_().m_46467_() + 2L, player));
    }

    /**
     * A resend is dropped without sending when the player is offline or is now a different player
     * object. It is also dropped without sending when the player is mapped to a live encounter or
     * standing in the arena dimension. Otherwise it is sent once and removed.
     */
    private static void tickPendingExperienceSyncs(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<UUID, PendingExperienceSync> entry : List.copyOf(PENDING_EXPERIENCE_SYNCS.entrySet())) {
            PendingExperienceSync sync = entry.getValue();
            if (now < sync.executeAt()) {
                continue;
            }
            UUID playerId = entry.getKey();
            ServerPlayer current = server.m_6846_().m_11259_(playerId);
            if (current == null || current != sync.player()) {
                PENDING_EXPERIENCE_SYNCS.remove(playerId);
                continue;
            }
            if (ENCOUNTER_BY_PLAYER.containsKey(playerId)
                    || current.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)) {
                PENDING_EXPERIENCE_SYNCS.remove(playerId);
                continue;
            }
            current.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    current.f_36080_, current.f_36079_, current.f_36078_));
            current.m_6885_();
            current.f_36095_.m_38946_();
            PENDING_EXPERIENCE_SYNCS.remove(playerId);
        }
    }

    /**
     * Stores the mode's numeric id so restoreReviveMode can look it up again.
     */
    static void rememberReviveMode(ServerPlayer player, GameType originalMode) {
        CompoundTag data = persistent(player);
        data.m_128379_(REVIVE_MODE_PRESENT, true);
        data.m_128405_(REVIVE_RETURN_MODE, originalMode.m_46392_());
    }

    /**
     * A mode id that cannot be looked up, or a saved spectator mode, becomes survival. The mode is
     * applied only while the player is a spectator. The saved value is cleared either way.
     */
    private static void restoreReviveMode(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (!data.m_128471_(REVIVE_MODE_PRESENT)) {
            return;
        }
        GameType restoreMode = GameType.m_46393_(data.m_128451_(REVIVE_RETURN_MODE));
        if (restoreMode == null || restoreMode == GameType.SPECTATOR) {
            restoreMode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(restoreMode);
        }
        clearReviveMode(player);
    }

    static void clearReviveMode(ServerPlayer player) {
        CompoundTag data = persistent(player);
        data.m_128473_(REVIVE_MODE_PRESENT);
        data.m_128473_(REVIVE_RETURN_MODE);
    }

    /**
     * Every player move goes through DungeonReturnArrival with AUTHORIZED_TRANSFERS. Its boolean
     * result is what restoreReturn passes to commitIfArrived.
     */
    private static boolean transfer(
            ServerPlayer player, ServerLevel level, Vec3 position, float yaw, float pitch
    ) {
        return DungeonReturnArrival.transfer(
                player, level, position, yaw, pitch, AUTHORIZED_TRANSFERS);
    }

    /**
     * Searches 32 blocks horizontally and 16 vertically around the player's bounding box. It
     * selects living entities whose combat owner is this player, plus iron golems for which
     * m_28876_ is true, and never boss-faction entities.
     */
    private static List<LivingEntity> findOwnedCompanions(ServerPlayer player, ServerLevel level) {
        AABB searchBounds = player.m_20191_().m_82377_(32.0D, 16.0D, 32.0D);
        return level.m_6443_(
                LivingEntity.class,
                searchBounds,
                entity -> entity != player
                        && entity.m_6084_()
                        && !(entity instanceof BossFactionEntity)
                        && (NewKingCombatRules.ownerId(entity)
                        .filter(player.m_20148_()::equals)
                        .isPresent()
                        || entity instanceof IronGolem golem && golem.m_28876_())
        );
    }

    /**
     * Writes the return marker before moving each companion, so the marker travels with the entity
     * into the arena. Companions that arrive as living entities are placed on a ring around the
     * target: angle 2π·i/n and radius 3 + i%3, where i counts only earlier successful moves. With
     * four companions the angles are 0°, 90°, 180° and 270° and the radii 3, 4, 5 and 3. On a
     * failed move the marker is cleared from the original entity's data.
     */
    private static void transferCompanions(
            ServerPlayer player, ServerLevel previousLevel, ServerLevel targetLevel,
            Vec3 targetPosition, List<LivingEntity> companions
    ) {
        int transferred = 0;
        for (LivingEntity companion : companions) {
            CompoundTag data = companion.getPersistentData();
            data.m_128379_(COMPANION_RETURN_PRESENT, true);
            data.m_128362_(COMPANION_OWNER, player.m_20148_());
            data.m_128359_(COMPANION_RETURN_DIMENSION, previousLevel.m_46472_().m_135782_().toString());
            data.m_128347_(COMPANION_RETURN_X, companion.m_20185_());
            data.m_128347_(COMPANION_RETURN_Y, companion.m_20186_());
            data.m_128347_(COMPANION_RETURN_Z, companion.m_20189_());

            Entity moved = companion.m_5489_(targetLevel);
            if (moved instanceof LivingEntity livingCompanion) {
                double angle = Math.PI * 2.0D * transferred / Math.max(1, companions.size());
                double radius = 3.0D + transferred % 3;
                livingCompanion.m_6021_(
                        targetPosition.f_82479_ + Math.cos(angle) * radius,
                        targetPosition.f_82480_,
                        targetPosition.f_82481_ + Math.sin(angle) * radius
                );
                livingCompanion.m_20256_(Vec3.f_82478_);
                transferred++;
            } else {
                clearCompanionReturn(data);
            }
        }
    }

    /**
     * Cancels this player's meteor and cavalry attacks, then returns marked companions owned by
     * the player. The 224/256/224 box is built around the player's current block position,
     * whichever level the player is in, and is then searched in the arena level.
     */
    private static void restoreCompanions(ServerPlayer player) {
        MeteorFallHandler.cancelOwnedBy(player.m_20148_());
        IronCavalryHandler.cancelOwnedBy(player.m_20148_());
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            return;
        }
        AABB bounds = new AABB(player.m_20183_()).m_82377_(224.0D, 256.0D, 224.0D);
        UUID playerId = player.m_20148_();
        arena.m_6443_(
                        LivingEntity.class,
                        bounds,
                        entity -> hasCompanionOwner(entity, playerId)
                )
                .forEach(companion -> restoreCompanion(server, companion));
    }

    /**
     * Offline variant. It finds the owner's marked companions inside the encounter's arena bounds
     * instead of around a player.
     */
    private static void restoreCompanions(NewKingEncounter encounter, UUID ownerId) {
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        encounter.level()
                .m_6443_(LivingEntity.class, encounter.arenaBounds(),
                        entity -> hasCompanionOwner(entity, ownerId))
                .forEach(companion -> restoreCompanion(
                        encounter.level().m_7654_(), companion));
    }

    /** Restores every companion in the arena that still carries a return marker, whatever its owner. */
    private static void restoreEncounterCompanions(NewKingEncounter encounter) {
        MinecraftServer server = encounter.level().m_7654_();
        encounter.level()
                .m_6443_(LivingEntity.class, encounter.arenaBounds(),
                        entity -> entity.getPersistentData()
                                .m_128471_(COMPANION_RETURN_PRESENT))
                .forEach(companion -> restoreCompanion(server, companion));
    }

    private static boolean hasCompanionOwner(LivingEntity entity, UUID playerId) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(COMPANION_RETURN_PRESENT)
                && data.m_128403_(COMPANION_OWNER)
                && data.m_128342_(COMPANION_OWNER).equals(playerId);
    }

    /**
     * Companions go back to their exact saved coordinates. Only the level falls back to the main
     * level; there is no spawn-point fallback as there is for players. The marker is cleared only
     * when the move produced a living entity, so a failed move leaves the marker for a later
     * sweep.
     */
    private static void restoreCompanion(MinecraftServer server, LivingEntity companion) {
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_(COMPANION_RETURN_PRESENT)) {
            return;
        }
        ResourceLocation dimensionId = ResourceLocation.m_135820_(data.m_128461_(COMPANION_RETURN_DIMENSION));
        ServerLevel returnLevel = dimensionId == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        if (returnLevel == null || returnLevel.m_46472_().equals(NewKingArena.DIMENSION)) {
            returnLevel = server.m_129783_();
        }
        double x = data.m_128459_(COMPANION_RETURN_X);
        double y = data.m_128459_(COMPANION_RETURN_Y);
        double z = data.m_128459_(COMPANION_RETURN_Z);
        Entity returned = companion.m_5489_(returnLevel);
        if (returned instanceof LivingEntity living) {
            living.m_6021_(x, y, z);
            living.m_20256_(Vec3.f_82478_);
            clearCompanionReturn(living.getPersistentData());
        }
    }

    private static void clearCompanionReturn(CompoundTag data) {
        data.m_128473_(COMPANION_RETURN_PRESENT);
        data.m_128473_(COMPANION_OWNER);
        data.m_128473_(COMPANION_RETURN_DIMENSION);
        data.m_128473_(COMPANION_RETURN_X);
        data.m_128473_(COMPANION_RETURN_Y);
        data.m_128473_(COMPANION_RETURN_Z);
    }

    /**
     * Cancels the owner's meteor, cavalry and persistent effects, then discards every entity in
     * the arena bounds that traces back to the owner. Players, boss-faction entities and marked
     * companions are left alone, so companions are returned, not deleted.
     */
    private static void cleanupOwnedArenaEntities(NewKingEncounter encounter, UUID ownerId) {
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        DungeonPersistentEffects.cancelParticipant(
                encounter.level().m_7654_(), encounter.effectAttempt(), ownerId);
        List<Entity> ownedEntities = encounter.level().m_6249_(null, encounter.arenaBounds(), entity ->
                !(entity instanceof Player)
                        && !(entity instanceof BossFactionEntity)
                        && !entity.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT)
                        && sourcePlayerId(entity, new HashSet<>()).filter(ownerId::equals).isPresent()
        );
        for (Entity entity : ownedEntities) {
            entity.m_146870_();
        }
    }

    /** Removes transient attacks and the encounter's team entities from the arena. */
    private static void cleanupEncounterTeamEntities(NewKingEncounter encounter) {
        DungeonPersistentEffects.cancelAttempt(encounter.level().m_7654_(), encounter.effectAttempt());
        // Projectiles, effect clouds, primed TNT and lightning are removed whatever their source.
        // Other entities are removed only if their team id equals this encounter's id.
        List<Entity> opponentEntities = encounter.level().m_6249_(null, encounter.arenaBounds(), entity ->
                !(entity instanceof Player)
                        && !(entity instanceof BossFactionEntity)
                        && !entity.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT)
                        && (isTransientAttackEntity(entity)
                        || EmberThroneTeamRules.teamId(entity).filter(encounter.id()::equals).isPresent())
        );
        for (Entity entity : opponentEntities) {
            entity.m_146870_();
        }
    }

    private static boolean isTransientAttackEntity(Entity entity) {
        return entity instanceof Projectile
                || entity instanceof AreaEffectCloud
                || entity instanceof PrimedTnt
                || entity instanceof LightningBolt;
    }

    /**
     * Follows the source chain until it reaches a player or a living entity with a combat owner.
     * For example, an arrow shot by a companion owned by P resolves to P. Entity types without a
     * known source end the chain with null, which gives empty. The visited set stops the walk if a
     * chain loops back on itself.
     */
    private static Optional<UUID> sourcePlayerId(Entity entity, Set<UUID> visited) {
        if (entity == null || !visited.add(entity.m_20148_())) {
            return Optional.empty();
        }
        if (entity instanceof ServerPlayer player) {
            return Optional.of(player.m_20148_());
        }
        // A living entity with a combat owner reports that owner directly.
        if (entity instanceof LivingEntity living) {
            Optional<UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) {
                return owner;
            }
        }

        Entity source = null;
        if (entity instanceof Projectile projectile) {
            source = projectile.m_19749_();
        } else if (entity instanceof AreaEffectCloud cloud) {
            source = cloud.m_19749_();
        } else if (entity instanceof PrimedTnt tnt) {
            source = tnt.m_19749_();
        } else if (entity instanceof LightningBolt lightning) {
            source = lightning.m_147158_();
        }
        return sourcePlayerId(source, visited);
    }

    /**
     * Creates the "PlayerPersisted" sub-compound (tag type 10) if it is missing. Every player key
     * in this class is stored inside it.
     */
    private static CompoundTag persistent(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", 10)) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return data.m_128469_("PlayerPersisted");
    }

    private static void clearReturn(CompoundTag data) {
        data.m_128473_(RETURN_PRESENT);
        data.m_128473_(RETURN_DIMENSION);
        data.m_128473_(RETURN_X);
        data.m_128473_(RETURN_Y);
        data.m_128473_(RETURN_Z);
        data.m_128473_(RETURN_YAW);
        data.m_128473_(RETURN_PITCH);
        data.m_128473_(RETURN_XP_PROGRESS);
        data.m_128473_(RETURN_XP_TOTAL);
        data.m_128473_(RETURN_XP_LEVEL);
    }

    /**
     * Mutable progress of one staged start, changed only by the tick helpers. playerIds keeps the
     * party order, which decides line spots. preparedPlayerIds lists who needs rollback.
     * activationDeadline stays at Long.MAX_VALUE until the last member has been moved.
     */
    private static final class PendingPartyStart {
        private final NewKingEncounter encounter;
        private final List<UUID> playerIds;
        private final Set<UUID> preparedPlayerIds = new HashSet<>();

        private int nextPlayerIndex;

        private long nextActionAt;

        private long activationDeadline = Long.MAX_VALUE;

        private PendingPartyStart(
                NewKingEncounter encounter,
                List<UUID> playerIds,
                long nextActionAt
        ) {
            this.encounter = encounter;
            this.playerIds = List.copyOf(playerIds);
            this.nextActionAt = nextActionAt;
        }
    }

    /**
     * Pairs the due game time with the player object captured at queue time, so a resend is
     * skipped if the player has since been replaced.
     */
    private record PendingExperienceSync(long executeAt, ServerPlayer player) {
    }
}

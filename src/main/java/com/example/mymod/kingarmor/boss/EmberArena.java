/*
 * Runs arena bouts: directors place units on two sides, a countdown starts the fight between
 * spawned sandbox encounters, and the fight is decided by knockout or by the bell. Client packets
 * come in through handle, which checks access and the caller's role in the session before editing
 * the roster, options or presets, and almost every change ends in broadcast, which rebuilds a
 * state packet for each present player. The static session holds the roster entries, each side's
 * squads of encounters, and the bout state that tick advances from EDIT through COUNTDOWN and
 * FIGHT to ENDED. Players carry a return receipt in persistent data from entering until restore,
 * which runs on leaving, on login and on respawn. Forge event handlers filter, scale and record
 * hits between arena fighters and start slow motion and replays.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Finish;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Option;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Role;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Side;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.State;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Unit;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaFeedPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The Ember Arena: a sandbox where kings, knights, godforgers and legions are
 * placed on two sides and fought against each other.
 *
 * Runs exactly one session at a time for the whole server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberArena {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Arena slot number passed to NewKingArena.centerForSlot and to every sandbox encounter
     * created here, so all squads share one floor.
     */
    static final int SLOT = -2;
    /**
     * Per-side cap on roster entries, checked only when a director places a unit by hand; staged
     * series bouts and loaded presets do not check it.
     */
    private static final int MAX_PER_SIDE = 120;
    /**
     * Radius at which wall pushes non-player fighters back, after subtracting half the entity's
     * width; it is two blocks wider than the placement radius.
     */
    public static final double WALL_RADIUS = 54.0D;
    /** Radius of the playable floor; movement heading past it is bounced back by offTheWall. */
    private static final double FIELD_RADIUS = 52.0D;
    /**
     * Persistent-data key of a player's return receipt; whether this tag is present is how onLogin
     * and onRespawn tell that a player still has a state to restore.
     */
    private static final String RETURN = "fantasyweapons:ember_arena_return";
    /**
     * Chunk ticket type that tick re-adds every 20 game ticks to keep the arena center loaded; 100
     * is the lifespan given when the type is created, so the ticket outlasts each refresh.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(
            "fantasyweapons_ember_arena", Comparator.comparingLong(ChunkPos::m_45588_), 100);

    /** Players currently being moved on purpose by this class. */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();

    /**
     * One roster entry: side, unit kind, world position and facing are fixed when it is placed,
     * while entity holds the UUID of its spawned copy, null until spawn succeeds and set back to
     * null by disposeBout.
     */
    private static final class Entry {
        final Side side;
        final Unit unit;
        final Vec3 at;
        final float yaw;
        UUID entity;

        Entry(Side side, Unit unit, Vec3 at, float yaw) {
            this.side = side;
            this.unit = unit;
            this.at = at;
            this.yaw = yaw;
        }
    }

    /**
     * All mutable state of the open arena, created by ensureSession and dropped by end; fields are
     * reset in two places, begin for a new countdown and reset for a return to EDIT.
     */
    private static final class Session {
        final ServerLevel level;
        final BlockPos center;
        final List<Entry> roster = new ArrayList<>();
        /**
         * Options a new session starts with; options not listed here, such as the malice levels,
         * LOCK_HEALTH and HAZARDS, start off until a director toggles them or a preset is loaded.
         */
        final EnumSet<Option> options = EnumSet.of(
                Option.HARDCORE,
                Option.LEFT_LONE_KING, Option.RIGHT_LONE_KING, Option.INTRO, Option.SLOW_MOTION, Option.REPLAY);
        /**
         * Players currently inside with their effective role; an empty map ends the session in
         * leave, tick and onLogout.
         */
        final Map<UUID, Role> present = new LinkedHashMap<>();
        /**
         * Invited players and the role granted to them, kept whether or not they are inside;
         * invite refuses anyone EmberArenaAccess already allows, so hosts are not stored here.
         */
        final Map<UUID, Role> guests = new LinkedHashMap<>();
        /**
         * Sandbox encounters per side, filled with fresh empty lists by newBout; a side gets more
         * than one squad when a unique slot in every existing squad is already taken.
         */
        final EnumMap<Side, List<NewKingEncounter>> squads = new EnumMap<>(Side.class);
        /**
         * A random id per side, given to every encounter of that side along with the other side's
         * id, and matched by squads(UUID) to return a side's squad list.
         */
        final EnumMap<Side, UUID> sideIds = new EnumMap<>(Side.class);
        State state = State.EDIT;
        /**
         * Ticks spent in the current state, set to zero on each state change; COUNTDOWN compares
         * it with countdown, and FIGHT uses it to pace stats and knockout checks.
         */
        int stateTick;
        int countdown = EmberArenaKinds.COUNT_TICKS;
        /**
         * Ticks fought in the current bout; tick skips increments while knightHolds is true, and
         * bell compares it with limit.
         */
        int clock;
        /**
         * Winning side ordinal, 2 for a draw, or -1 while undecided.
         */
        int winner = -1;
        /**
         * Game time at which the queued replay plays, or -1 when none is queued; while it is set,
         * hazards pause and knockout checks wait.
         */
        long replayAt = -1;
        int intensity = EmberArenaKinds.DEFAULT_INTENSITY;
        /**
         * Series damage multiplier; 0 means the chosen intensity applies instead, as multiplier
         * shows.
         */
        int damage;
        /**
         * Time limit in clock ticks, 0 for none; bell moves it further on when it grants overtime.
         */
        int limit;
        boolean overtime;
        /**
         * Side that first lost a fighter while overtime was running, set by onDeath and read by
         * bell to end the bout.
         */
        Side overtimeFall;
        /**
         * How the bout ended, passed to the tournament; begin sets it back to KNOCKOUT and bell or
         * a double knockout change it.
         */
        Finish finish = Finish.KNOCKOUT;

        Session(ServerLevel level) {
            this.level = level;
            this.center = NewKingArena.centerForSlot(SLOT);
        }

        /**
         * Returns a new list on each call, LEFT squads before RIGHT ones as the EnumMap orders
         * them, so callers can keep it while the squad lists themselves are cleared.
         */
        List<NewKingEncounter> all() {
            ArrayList<NewKingEncounter> out = new ArrayList<>();
            squads.values().forEach(out::addAll);
            return out;
        }

        boolean ours(UUID entity) {
            return sideOf(entity) != null;
        }

        /**
         * Linear search over every squad by encounter id; ids from a disposed bout or from outside
         * the arena give null.
         */
        Side sideOf(UUID entity) {
            for (Map.Entry<Side, List<NewKingEncounter>> squad : squads.entrySet()) {
                for (NewKingEncounter encounter : squad.getValue()) {
                    if (encounter.id().equals(entity)) return squad.getKey();
                }
            }
            return null;
        }

        Vec3 entrance() {
            // 26 blocks south of the center.
            return Vec3.m_82539_(center.m_7918_(0, 0, 26));
        }
    }

    /**
     * Null while no arena is open; most entry points return early on null instead of creating a
     * session.
     */
    private static Session session;
    /** Time limit forced onto bouts outside a series, read from the environment; 0 turns it off. */
    private static final int CHECK_BELL = Math.max(0, parseInt(System.getenv("FW_ARENA_CHECK_BELL")));
    /**
     * Set once the sandbox floor has been built, so later sessions in the same server run skip
     * building it; onServerStopping clears it.
     */
    private static boolean prepared;
    public static final int CORPSE_TICKS = 70;

    private EmberArena() {
    }

    public static boolean isPresent(UUID id) {
        return session != null && session.present.containsKey(id);
    }

    public static boolean isInvited(UUID id) {
        return session != null && session.guests.containsKey(id);
    }

    /**
     * Lets other code tell a move started by transfer or restore from any other move, since ids
     * are only in the set while the move call runs.
     */
    public static boolean isAuthorizedTransfer(UUID id) {
        return AUTHORIZED_TRANSFERS.contains(id);
    }

    /**
     * Matches the argument against the per-side ids, not encounter ids, and returns that side's
     * squad list itself; any other id, or no session, gives an empty immutable list.
     */
    static List<NewKingEncounter> squads(UUID entity) {
        if (session == null) {
            return List.of();
        }
        for (Map.Entry<Side, UUID> side : session.sideIds.entrySet()) {
            if (side.getValue().equals(entity)) {
                return session.squads.getOrDefault(side.getKey(), List.of());
            }
        }
        return List.of();
    }

    static boolean isArenaEncounter(UUID id) {
        return session != null && session.ours(id);
    }

    /**
     * Anyone EmberArenaAccess allows counts as host even with no session open; everyone else gets
     * the role granted by invitation, or NONE when uninvited.
     */
    private static Role roleOf(ServerPlayer player) {
        if (EmberArenaAccess.allowed(player)) return Role.HOST;
        if (session == null) return Role.NONE;
        return session.guests.getOrDefault(player.m_20148_(), Role.NONE);
    }

    /// Handles an action from a client. Roles come from the session, never
    /// from the packet.

    public static void handle(ServerPlayer player, EmberArenaActionPacket packet) {
        // The actions named here need no directing role, and REQUEST and UNLOCK need no presence
        // at all; every other action goes to direct, which checks presence and role itself.
        switch (packet.action()) {
            case REQUEST -> {
                if (EmberArenaAccess.allowed(player)) {
                    open(player);
                } else if (EmberArenaAccess.locked(player)) {
                    tell(player, "locked");
                } else {
                    // Neither allowed nor locked: the client is sent the password prompt and may
                    // answer with UNLOCK.
                    ModMessages.sendToPlayer(EmberArenaStatePacket.password(), player);
                }
            }
            case UNLOCK -> {
                if (EmberArenaAccess.locked(player)) {
                    tell(player, "locked");
                } else if (EmberArenaAccess.tryUnlock(player, packet.text())) {
                    // After a successful unlock the player's command tree is sent again, so it
                    // matches their new access before they are moved in.
                    player.f_8924_.m_129892_().m_82095_(player);
                    tell(player, "unlocked");
                    open(player);
                } else {
                    // A failed attempt can itself lead to the lock, so locked is asked again to
                    // choose between the two messages.
                    tell(player, EmberArenaAccess.locked(player) ? "locked" : "wrong");
                }
            }
            case OPEN -> {
                if (isPresent(player.m_20148_())) {
                    send(player, true);
                }
            }
            case LEAVE -> {
                if (isPresent(player.m_20148_())) {
                    leave(player);
                }
            }
            case SPECTATE -> {
                if (isPresent(player.m_20148_())) {
                    spectate(player);
                }
            }
            case DIRECTOR_MOVE -> {
                if (isPresent(player.m_20148_()) && packet.at() != null) {
                    directorMove(player, packet.at(), packet.yaw());
                }
            }
            case SERIES -> {
                // Only the host controls the series.
                if (session == null || session.present.get(player.m_20148_()) != Role.HOST) {
                    break;
                }
                // b selects the series action: 2 skips the opening, any other non-zero value
                // starts a series in the format picked by a, and 0 stops it.
                if (packet.b() == 2) {
                    EmberTournament.skipOpening();
                } else if (packet.b() != 0) {
                    EmberTournament.start(player.f_8924_, EmberTournament.format(packet.a()));
                } else {
                    EmberTournament.stop();
                }
            }
            default -> direct(player, packet);
        }
    }

    private static void direct(ServerPlayer player, EmberArenaActionPacket packet) {
        // The role is read from present, so an invited director has no rights until they have
        // entered the arena.
        if (session == null || !isPresent(player.m_20148_())) {
            return;
        }
        Role role = session.present.get(player.m_20148_());
        // Roles whose directs() is false stop here, before any roster or option change.
        if (!role.directs()) {
            return;
        }
        // While a series runs, the roster and intensity can't be edited by hand.
        if (EmberTournament.active()) {
            switch (packet.action()) {
                // While a series runs only OPTION, SAVE, INVITE and REVOKE still get through to
                // the switch below.
                case PLACE, REMOVE, START, RESET, CLEAR, LOAD, INTENSITY -> {
                    tell(player, "series_busy");
                    return;
                }
                default -> {
                }
            }
        }
        switch (packet.action()) {
            case PLACE -> place(player, packet.a(), packet.b(), packet.at());
            case REMOVE -> remove(player, packet.a());
            case START -> start(player);
            case RESET -> reset();
            case CLEAR -> {
                // The roster is emptied first so the reset that follows respawns nothing.
                session.roster.clear();
                reset();
            }
            case LOAD -> loadPreset(player, packet.a());
            case INTENSITY -> {
                // floorMod wraps any index, negative ones included, into the intensity table; with
                // n entries, -1 becomes n - 1.
                session.intensity = Math.floorMod(packet.a(), EmberArenaKinds.INTENSITY.length);
                broadcast();
            }
            case OPTION -> option(packet.a(), packet.b() != 0);
            case SAVE -> savePreset(player, packet.a());
            case INVITE -> {
                // Inviting and revoking need the host role; a director reaching this switch is
                // ignored.
                if (role == Role.HOST) {
                    invite(player, packet.subject(), packet.a());
                }
            }
            case REVOKE -> {
                if (role == Role.HOST) {
                    revokeGuest(player, packet.subject());
                }
            }
            default -> {
            }
        }
    }

    public static void open(ServerPlayer player) {
        // A player already inside just gets the screen sent again with the open flag set, instead
        // of entering twice.
        if (isPresent(player.m_20148_())) {
            send(player, true);
            return;
        }
        Role role = roleOf(player);
        if (role == Role.NONE) {
            return;
        }
        enter(player, role);
    }

    /** Lets an invited guest enter the arena. */
    public static boolean join(ServerPlayer player) {
        // The invitation is checked before entering; roleOf still answers HOST for a guest who is
        // also allowed.
        if (session == null || !session.guests.containsKey(player.m_20148_())) {
            return false;
        }
        enter(player, roleOf(player));
        return true;
    }

    /**
     * True if the player is already taken by another dungeon, a throne room,
     * a reserved encounter or the epilogue.
     */
    private static boolean busyElsewhere(ServerPlayer player) {
        UUID id = player.m_20148_();
        return DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", id)
                || EmberThroneRoomManager.roomIdForPlayer(id).isPresent()
                || NewKingEncounterManager.hasReservedParticipant(id)
                || EmberThroneEpilogueManager.isVisiting(id);
    }

    /**
     * Refuses players busy elsewhere or for whom m_20159_ is true, opens the session on first use,
     * stores a return receipt, registers the player as present and moves them to the entrance; yaw
     * 180 turns them toward the center 26 blocks away.
     */
    private static void enter(ServerPlayer player, Role role) {
        if (busyElsewhere(player) || player.m_20159_()) {
            tell(player, "busy");
            return;
        }
        Session session = ensureSession(player.f_8924_);
        if (session == null) {
            tell(player, "missing");
            return;
        }
        // Save where the player came from before moving them; an existing receipt is kept.
        CompoundTag receipt = new CompoundTag();
        receipt.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        receipt.m_128347_("x", player.m_20185_());
        receipt.m_128347_("y", player.m_20186_());
        receipt.m_128347_("z", player.m_20189_());
        receipt.m_128350_("yaw", player.m_146908_());
        receipt.m_128350_("pitch", player.m_146909_());
        // Game mode is kept by its id and turned back into a GameType with m_46393_ in restore and
        // spectate.
        receipt.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        receipt.m_128379_("mayfly", player.m_150110_().f_35936_);
        receipt.m_128379_("invulnerable", player.m_150110_().f_35934_);
        // Keeping the first receipt means a player who enters again before being restored still
        // goes back to where they stood before the arena.
        if (!player.getPersistentData().m_128441_(RETURN)) {
            player.getPersistentData().m_128365_(RETURN, receipt);
        }

        // The player is put in present before the move and before direct, so FLIGHT's validity
        // check, which needs both presence and the arena dimension, holds when it is registered.
        session.present.put(player.m_20148_(), role);
        Vec3 at = session.entrance();
        transfer(player, session.level, at, 180.0F);
        direct(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_8924_.m_129892_().m_82095_(player);
        tell(player, "welcome");
        send(player, true);
        // Bring the newcomer up to date with the series and the fan board.
        ModMessages.sendToPlayer(EmberTournament.packet(), player);
        EmberArenaFans.send(player);
        // Everyone present gets a new state packet so the host's guest list shows the newcomer as
        // present.
        broadcast();
        LOGGER.info("Ember arena: {} entered as {}", player.m_36316_().getName(), role);
    }

    /**
     * Registers the arena flight source, sets two ability flags directly, calls m_6885_ and then
     * reconciles, so FlightSourceManager works from the updated abilities.
     */
    private static void direct(ServerPlayer player) {
        FlightSourceManager.register(player, FLIGHT);
        player.m_150110_().f_35934_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        FlightSourceManager.reconcile(player);
    }

    /**
     * Flight source whose isStillValid is true only while the player is present and in the arena
     * dimension; restore removes it by id.
     */
    private static final FlightSource FLIGHT = new FlightSource() {
        @Override
        public String id() {
            return "fantasyweapons:ember_arena";
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isPresent(player.m_20148_())
                    && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION);
        }
    };

    /**
     * Removes the player, restores and moves them back, tells the client the arena is gone and
     * resends commands; the last player out ends the session, otherwise the rest are updated.
     */
    private static void leave(ServerPlayer player) {
        if (session != null) {
            session.present.remove(player.m_20148_());
        }
        restore(player, true);
        ModMessages.sendToPlayer(EmberArenaStatePacket.gone(), player);
        player.f_8924_.m_129892_().m_82095_(player);
        if (session != null && session.present.isEmpty()) {
            end();
        } else {
            broadcast();
        }
    }

    /**
     * An empty receipt means nothing is pending, so a second call for the same player does
     * nothing.
     */
    private static void restore(ServerPlayer player, boolean transfer) {
        CompoundTag receipt = player.getPersistentData().m_128469_(RETURN);
        if (receipt.m_128456_()) {
            return;
        }
        // The receipt is removed before any other step, so onLogin and onRespawn won't restore the
        // same player again.
        player.getPersistentData().m_128473_(RETURN);
        GameType mode = GameType.m_46393_(receipt.m_128451_("mode"));
        if (player.f_8941_.m_9290_() != mode) {
            player.m_143403_(mode);
        }
        FlightSourceManager.remove(player, FLIGHT.id());
        // The saved invulnerable flag is written back only in survival or adventure mode.
        if (mode == GameType.SURVIVAL || mode == GameType.ADVENTURE) {
            player.m_150110_().f_35934_ = receipt.m_128471_("invulnerable");
            player.m_6885_();
        }
        // Reconcile runs after the arena source is removed, so flight now follows only the
        // player's other sources.
        FlightSourceManager.reconcile(player);
        // With transfer false the player keeps their position and only gets mode and abilities
        // back.
        if (!transfer) {
            return;
        }
        // A null parse result takes the same overworld fallback as a missing level.
        ResourceLocation level = ResourceLocation.m_135820_(receipt.m_128461_("dimension"));
        ServerLevel target = level == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, level));
        Vec3 at = new Vec3(receipt.m_128459_("x"), receipt.m_128459_("y"), receipt.m_128459_("z"));
        // Fall back to the overworld spawn if the saved level is missing or is the arena itself.
        if (target == null || target.m_46472_().equals(NewKingArena.DIMENSION)) {
            target = player.f_8924_.m_129783_();
            at = Vec3.m_82539_(target.m_220360_());
        }
        target.m_46865_(BlockPos.m_274446_(at));
        player.f_19789_ = 0.0F;
        // The move is marked authorized only for the duration of the call, and the finally block
        // clears the mark even if the move throws.
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(target, at.f_82479_, at.f_82480_, at.f_82481_,
                    receipt.m_128457_("yaw"), receipt.m_128457_("pitch"));
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    /**
     * Marks the move as authorized while it runs; pitch is fixed at 10 for every arena move.
     */
    private static void transfer(ServerPlayer player, ServerLevel level, Vec3 at, float yaw) {
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 10.0F);
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    /// Toggles spectator mode. Leaving it goes back to the saved mode (creative
    /// instead of spectator) with arena flight.
    private static void spectate(ServerPlayer player) {
        // Leaving spectator picks the saved mode, or ADVENTURE without a receipt, then calls
        // direct again so arena flight is registered and reconciled for the new mode.
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            CompoundTag receipt = player.getPersistentData().m_128469_(RETURN);
            GameType back = receipt.m_128456_() ? GameType.ADVENTURE
                    : GameType.m_46393_(receipt.m_128451_("mode"));
            player.m_143403_(back == GameType.SPECTATOR ? GameType.CREATIVE : back);
            direct(player);
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
        } else {
            // Snapshot stays from when we first entered; never overwrite it with spectator.
            player.m_143403_(GameType.SPECTATOR);
        }
        // The open flag is false here, so the client is updated without being told to open the
        // screen.
        send(player, false);
    }

    /// Roster, runtime, lifecycle.

    private static Session ensureSession(MinecraftServer server) {
        // Returns null when the arena dimension has no loaded level, which enter reports as
        // missing.
        if (session != null) {
            return session;
        }
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return null;
        }
        Session created = new Session(level);
        // The sandbox is built only for the first session of a server run; prepared is cleared in
        // onServerStopping.
        if (!prepared) {
            NewKingArenaBuilder.prepareSandbox(level, created.center);
            prepared = true;
        }
        session = created;
        // newBout gives the new session empty squad lists and side ids before any unit can be
        // placed.
        newBout();
        return session;
    }

    /** Lone-king phase if the side's option is on and its king is alive, otherwise throne-unsteady. */
    private static NewKingEncounterPhase phaseFor(Side side, NewKingEncounter squad) {
        // A side whose king is dead or was never spawned gets THRONE_UNSTEADY even when its
        // lone-king option is on.
        Option spare = side == Side.LEFT ? Option.LEFT_LONE_KING : Option.RIGHT_LONE_KING;
        NewKingBossEntity king = squad.boss();
        return king != null && king.m_6084_() && session.options.contains(spare)
                ? NewKingEncounterPhase.LONE_KING : NewKingEncounterPhase.THRONE_UNSTEADY;
    }

    /** Fresh squad lists and side ids for a new bout. */
    private static void newBout() {
        // New random side ids for every bout mean encounters kept from an older bout never match
        // the current sides.
        session.squads.clear();
        session.sideIds.clear();
        for (Side side : Side.values()) {
            session.squads.put(side, new ArrayList<>());
            session.sideIds.put(side, UUID.randomUUID());
        }
    }

    /**
     * Each squad is a sandbox encounter registered with the manager, given its own and the
     * opposing side id and the current hardcore setting; it starts in THRONE_UNSTEADY until the
     * countdown sets its real phase.
     */
    private static NewKingEncounter newSquad(Side side) {
        NewKingEncounter encounter = NewKingEncounter.createSandbox(
                UUID.randomUUID(), session.level, SLOT, NewKingEncounterPhase.THRONE_UNSTEADY);
        encounter.setSandboxSides(session.sideIds.get(side), session.sideIds.get(side.other()));
        encounter.setSandboxHardcore(session.options.contains(Option.HARDCORE));
        NewKingEncounterManager.registerSandbox(encounter);
        session.squads.get(side).add(encounter);
        return encounter;
    }

    /**
     * Common units join the side's least-loaded squad; a unique unit goes to the
     * first squad whose slot for it is free, or a new squad.
     */
    private static NewKingEncounter squadFor(Side side, Unit unit) {
        // Common units pick the squad with the fewest legion entities, so with sizes 5 and 3 the
        // unit joins the second; with no squad yet on the side a new one is made.
        List<NewKingEncounter> squads = session.squads.get(side);
        if (!unit.unique) {
            return squads.stream()
                    .min(java.util.Comparator.comparingInt(s -> s.factionLegionEntities().size()))
                    .orElseGet(() -> newSquad(side));
        }
        for (NewKingEncounter squad : squads) {
            // A king slot counts as free once its boss is dead, so a newly placed king can join a
            // squad whose king has fallen.
            boolean free = switch (unit) {
                case KING -> squad.boss() == null || !squad.boss().m_6084_();
                case KNIGHT -> squad.knight() == null;
                case GODFORGER -> squad.godforger() == null;
                // Other unique units check the champion slot for their own kind.
                default -> squad.champion(unit.kind) == null;
            };
            if (free) {
                return squad;
            }
        }
        return newSquad(side);
    }

    /**
     * Takes each encounter out of play, disposes and unregisters it, then clears the squad lists
     * and forgets every spawned id so the same entries can spawn again.
     */
    private static void disposeBout() {
        for (NewKingEncounter encounter : session.all()) {
            encounter.setSandboxLive(false);
            encounter.dispose();
            NewKingEncounterManager.unregisterSandbox(encounter.id());
        }
        session.squads.values().forEach(List::clear);
        for (Entry entry : session.roster) {
            entry.entity = null;
        }
    }

    /**
     * The two sides get opposite yaws along the x axis.
     */
    private static float facing(Side side) {
        return side == Side.LEFT ? -90.0F : 90.0F;
    }

    private static boolean spawn(Entry entry) {
        // Single-guest units may only have one spawned copy on the floor.
        if (entry.unit.singleGuest() && session.roster.stream()
                .anyMatch(other -> other != entry && other.unit == entry.unit && other.entity != null)) {
            return false;
        }
        // The squad is chosen before the spawn call, and each spawn method returns the entity
        // placed at the entry's position and facing.
        NewKingEncounter squad = squadFor(entry.side, entry.unit);
        LivingEntity entity;
        if (entry.unit == Unit.KING) {
            entity = squad.spawnSandboxKing(entry.at, entry.yaw);
        } else if (entry.unit == Unit.KNIGHT) {
            entity = squad.spawnSandboxKnight(entry.at, entry.yaw);
        } else if (entry.unit == Unit.GODFORGER) {
            entity = squad.spawnSandboxGodforger(entry.at, entry.yaw);
        } else {
            entity = squad.spawnSandboxLegion(entry.unit.kind, entry.unit.unique, entry.at, entry.yaw);
        }
        // A null entity means the squad refused the unit; place then keeps the entry out of the
        // roster and reset drops it.
        if (entity == null) {
            return false;
        }
        if (entry.side == Side.RIGHT && entity instanceof OldKingdomLegionEntity right) {
            // The right side gets its own look, and its champions carry their legion's banner.
            right.setLegionLook(true);
            if (right.isChampion()) {
                // Right-side champions get a banner in the HEAD slot, built from the LegionType
                // whose id is the lower-case name of the legion kind.
                right.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        LegionBannerFactory.create(
                                LegionType.fromId(right.getLegionKind().name().toLowerCase(java.util.Locale.ROOT))));
            }
        }
        entry.entity = entity.m_20148_();
        return true;
    }

    /**
     * Out-of-range indices are ignored silently; then state, bounds, side cap and the one-knight
     * and one-godforger rules are checked in that order, each with its own message.
     */
    private static void place(ServerPlayer player, int sideIndex, int unitIndex, Vec3 at) {
        if (sideIndex < 0 || sideIndex >= Side.values().length
                || unitIndex < 0 || unitIndex >= Unit.values().length) {
            return;
        }
        if (session.state != State.EDIT) {
            tell(player, "not_editing");
            return;
        }
        Side side = Side.values()[sideIndex];
        Unit unit = Unit.values()[unitIndex];
        Vec3 center = Vec3.m_82539_(session.center);
        double dx = at.f_82479_ - center.f_82479_;
        double dz = at.f_82481_ - center.f_82481_;
        // The 52-block floor radius FIELD_RADIUS, compared squared, with heights from 1
        // below to 24 above the center. For example, dx 40 and dz 35 give 2825, which is over
        // 2704, so the point is rejected.
        if (dx * dx + dz * dz > FIELD_RADIUS * FIELD_RADIUS
                || at.f_82480_ < session.center.m_123342_() - 1
                || at.f_82480_ > session.center.m_123342_() + 24) {
            tell(player, "outside");
            return;
        }
        // Counts entries already on this side, so the placement after MAX_PER_SIDE entries is
        // refused.
        if (session.roster.stream().filter(e -> e.side == side).count() >= MAX_PER_SIDE) {
            tell(player, "full");
            return;
        }
        // One knight in the whole roster, across both sides; the same rule follows for the
        // godforger.
        if (unit == Unit.KNIGHT && session.roster.stream().anyMatch(e -> e.unit == Unit.KNIGHT)) {
            tell(player, "one_knight");
            return;
        }
        if (unit == Unit.GODFORGER && session.roster.stream().anyMatch(e -> e.unit == Unit.GODFORGER)) {
            tell(player, "one_godforger");
            return;
        }
        Entry entry = new Entry(side, unit, at, facing(side));
        // The entry joins the roster only after its entity exists, so a refused spawn leaves
        // nothing to clean up.
        if (!spawn(entry)) {
            return;
        }
        session.roster.add(entry);
        session.level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11679_, SoundSource.NEUTRAL, 0.8F, 0.9F);
        broadcast();
    }

    /**
     * The entity is found by the int id the state packet sends for each unit, then matched to a
     * roster entry by UUID; ids that match no entry are ignored, and EDIT and ENDED both allow
     * removal.
     */
    private static void remove(ServerPlayer player, int entityId) {
        net.minecraft.world.entity.Entity entity = session.level.m_6815_(entityId);
        if (entity == null) {
            return;
        }
        for (var it = session.roster.iterator(); it.hasNext();) {
            Entry entry = it.next();
            if (entity.m_20148_().equals(entry.entity)) {
                // Units can't be removed while the bout counts down or runs.
                if (session.state == State.COUNTDOWN || session.state == State.FIGHT) {
                    tell(player, "not_editing");
                    return;
                }
                // The entity is removed from the world before its entry is dropped and the change
                // is broadcast.
                entity.m_146870_();
                it.remove();
                broadcast();
                return;
            }
        }
    }

    /**
     * Only needs an entry on each side; unlike beginStaged it does not ask whether those entries
     * have spawned.
     */
    private static void start(ServerPlayer player) {
        if (session.state != State.EDIT) {
            return;
        }
        boolean left = session.roster.stream().anyMatch(e -> e.side == Side.LEFT);
        boolean right = session.roster.stream().anyMatch(e -> e.side == Side.RIGHT);
        if (!left || !right) {
            tell(player, "need_both");
            return;
        }
        begin(session);
    }

    /** Starts the countdown on whatever is currently placed. */
    private static void begin(Session session) {
        // Sets every per-bout field back, including overtime, its first fall and the finish, so
        // nothing carries over from the previous bout.
        session.state = State.COUNTDOWN;
        session.stateTick = 0;
        session.clock = 0;
        session.replayAt = -1;
        session.winner = -1;
        session.overtime = false;
        session.overtimeFall = null;
        session.finish = Finish.KNOCKOUT;
        // The intro gets a longer count-in.
        session.countdown = session.options.contains(Option.INTRO) ? EmberArenaKinds.INTRO_TICKS + EmberArenaKinds.COUNT_TICKS : EmberArenaKinds.COUNT_TICKS;
        // Stats, feed, slow motion and noted absorption are cleared before the countdown, and
        // clients get an empty stats table.
        clearStats(session);
        broadcast();
    }

    /** Empties the roster and resets the floor for the tournament. */
    static void clearForSeries() {
        if (session == null) return;
        // The roster is emptied first so the reset leaves an empty floor in EDIT.
        session.roster.clear();
        reset();
    }

    /** Ends a series bout: drops the series damage and time limit, empties the roster and resets the floor. */
    static void endSeriesBout() {
        if (session == null) return;
        // Series damage and limit go back to 0, so multiplier falls back to intensity and bell
        // stops deciding bouts.
        session.damage = 0;
        session.limit = 0;
        session.roster.clear();
        reset();
    }

    /** Places a series duel from units and offsets to the center; optionally starts it right away. */
    static boolean stageBout(java.util.List<EmberArenaKinds.Unit> left, java.util.List<Vec3> leftOffsets,
                             java.util.List<EmberArenaKinds.Unit> right, java.util.List<Vec3> rightOffsets,
                             int damage, int limit, boolean start) {
        if (session == null) return false;
        Session s = session;
        Vec3 center = Vec3.m_82539_(s.center);
        // Each offset list is read at the same index as its unit list, so it needs at least as
        // many entries as that list.
        s.roster.clear();
        for (int i = 0; i < left.size(); i++) {
            s.roster.add(new Entry(Side.LEFT, left.get(i), center.m_82549_(leftOffsets.get(i)), facing(Side.LEFT)));
        }
        for (int i = 0; i < right.size(); i++) {
            s.roster.add(new Entry(Side.RIGHT, right.get(i), center.m_82549_(rightOffsets.get(i)), facing(Side.RIGHT)));
        }
        s.damage = damage;
        s.limit = limit;
        // Series bouts always open with the intro.
        s.options.add(Option.INTRO);
        // reset spawns every new entry and drops those whose spawn fails, so a side can end up
        // empty here.
        reset();
        // Fails if either side ended up empty.
        boolean laidDuel = s.roster.stream().anyMatch(e -> e.side == Side.LEFT)
                && s.roster.stream().anyMatch(e -> e.side == Side.RIGHT);
        if (!laidDuel) return false;
        if (start) begin(s);
        return true;
    }

    /** Starts an already placed duel if both sides have a spawned fighter. */
    static boolean beginStaged() {
        // Needs at least one spawned entry on each side and a session in EDIT; otherwise nothing
        // starts and false is returned.
        if (session == null || session.state != State.EDIT) return false;
        boolean ours = session.roster.stream().anyMatch(e -> e.side == Side.LEFT && e.entity != null);
        boolean theirs = session.roster.stream().anyMatch(e -> e.side == Side.RIGHT && e.entity != null);
        if (!ours || !theirs) return false;
        begin(session);
        return true;
    }

    /** Sends a packet to everyone present in the arena. */
    static void sendToWatchers(Object packet) {
        if (session == null) return;
        // Present players who are offline are skipped.
        for (UUID watcher : session.present.keySet()) {
            ServerPlayer live = session.level.m_7654_().m_6846_().m_11259_(watcher);
            if (live != null) ModMessages.sendToPlayer(packet, live);
        }
    }

    /** Game time of the arena level. */
    static long gameTime() {
        return session == null ? 0L : session.level.m_46467_();
    }

    /** True while a bout is being fought. */
    static boolean fighting() {
        return session != null && session.state == State.FIGHT;
    }

    /**
     * Ticks fought so far in the current bout, 0 without a session.
     */
    static int boutClock() {
        return session == null ? 0 : session.clock;
    }

    static int boutLimit() {
        return session == null ? 0 : session.limit;
    }

    /** Spawned fighters on one side, optionally only the living ones. */
    static java.util.List<LivingEntity> fighters(Side side, boolean aliveOnly) {
        // Returns a new list each time, empty without a session; entries whose entity isn't loaded
        // in the arena level are left out.
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        if (session == null) return out;
        for (Entry e : session.roster) {
            if (e.side != side || e.entity == null) continue;
            net.minecraft.world.entity.Entity live = session.level.m_8791_(e.entity);
            if (live instanceof LivingEntity le && (!aliveOnly || le.m_6084_())) out.add(le);
        }
        return out;
    }

    /** Turns an option on. */
    static void forceOption(Option option) {
        if (session != null) session.options.add(option);
    }

    static boolean watching(ServerPlayer player) {
        return session != null && session.present.containsKey(player.m_20148_());
    }

    static boolean replaysOn() {
        return session != null && session.options.contains(Option.REPLAY);
    }

    /**
     * From 0 to 3, counted only while HARDCORE is on: MALICE_LOW adds 1 and MALICE_HIGH adds 2, so
     * both together give 3.
     */
    public static int malice() {
        if (session == null || !session.options.contains(Option.HARDCORE)) {
            return 0;
        }
        return (session.options.contains(Option.MALICE_LOW) ? 1 : 0)
                + (session.options.contains(Option.MALICE_HIGH) ? 2 : 0);
    }

    /**
     * The 120-block reach goes well past the wall, so fighters pushed back by wall are still
     * covered.
     */
    public static boolean covers(Entity entity) {
        // Within 120 blocks of the center, compared squared.
        return session != null && entity.m_9236_() == session.level
                && entity.m_20182_().m_82557_(Vec3.m_82539_(session.center)) < 120.0D * 120.0D;
    }

    /** The arena level, or null without a session. */
    static ServerLevel arenaLevel() {
        return session == null ? null : session.level;
    }

    /** The center of the arena floor. */
    static net.minecraft.world.phys.Vec3 fieldMiddle() {
        return session == null ? net.minecraft.world.phys.Vec3.f_82478_
                : net.minecraft.world.phys.Vec3.m_82539_(session.center);
    }

    /// Reflects a velocity that would carry past the field radius back off the
    /// round wall, keeping its direction along the wall.
    static Vec3 offTheWall(Vec3 from, Vec3 velocity, double horizon) {
        // Looks horizon multiples of the velocity ahead; while that point stays within the field
        // radius horizontally, the velocity is returned as it was.
        if (session == null) {
            return velocity;
        }
        Vec3 center = fieldMiddle();
        Vec3 ahead = from.m_82549_(velocity.m_82490_(horizon)).m_82546_(center);
        if (ahead.f_82479_ * ahead.f_82479_ + ahead.f_82481_ * ahead.f_82481_
                <= FIELD_RADIUS * FIELD_RADIUS) {
            return velocity;             // still on the play part of the ground
        }
        // The outward normal is taken from the current position, not the predicted one, and is
        // kept flat.
        Vec3 out = new Vec3(from.f_82479_ - center.f_82479_, 0.0D, from.f_82481_ - center.f_82481_);
        // At the center there is no outward direction, so the velocity is left alone.
        if (out.m_82556_() < 1.0E-6D) {
            return velocity;
        }
        Vec3 n = out.m_82541_();
        // into is the outward part of the horizontal velocity; velocity (1, 0, 0) against normal
        // (1, 0, 0) gives 1 and reflects to (-1, 0, 0).
        double into = velocity.f_82479_ * n.f_82479_ + velocity.f_82481_ * n.f_82481_;
        if (into <= 0.0D) {
            return velocity;             // already pointed home
        }
        Vec3 reflected = new Vec3(
                velocity.f_82479_ - 2.0D * into * n.f_82479_,
                0.0D,
                velocity.f_82481_ - 2.0D * into * n.f_82481_);
        // A reflected result comes back as a flat unit vector, a direction rather than a speed,
        // while an unreflected one keeps its length.
        return reflected.m_82556_() < 1.0E-6D ? velocity : reflected.m_82541_();
    }

    /** The living entity with that id in the arena level, or null. */
    static LivingEntity fighter(UUID id) {
        // Null for no session, a null id, or an id that isn't a living entity in the arena level.
        if (session == null || id == null) {
            return null;
        }
        return session.level.m_8791_(id) instanceof LivingEntity living ? living : null;
    }

    /**
     * Starts level 0 slow motion and sends the feed at once, only while the option is on and every
     * online player is watching.
     */
    static void slowMoment() {
        if (session == null || !session.options.contains(Option.SLOW_MOTION)
                || !everyoneWatching(session)) {
            return;
        }
        EmberArenaTime.start(0, session.level.m_46467_());
        EmberArenaFeed.slow(0);
        sendFeed(session);
    }

    // The series damage if one is set, otherwise the chosen intensity.
    static float multiplier() {
        if (session == null) {
            return 1.0F;
        }
        // damage is an int, so series multipliers are whole numbers, while the intensity table
        // supplies the fractional ones.
        return session.damage > 0 ? session.damage
                : EmberArenaKinds.INTENSITY[session.intensity];
    }

    /** Outgoing damage factor: multiplier plus malice (not for knight or godforger),
     * scaled by the series, and reduced by weakness when effects apply. */
    private static float factor(Entity attacker, boolean applyEffects) {
        // Malice adds 0.08 per point, so malice 3 on a multiplier of 1.0 gives 1.24 before the
        // series factor applies.
        float malice = attacker instanceof ArenaKnightEntity || attacker instanceof ArenaGodforgerEntity
                ? 0.0F : 0.08F * malice();
        float factor = (multiplier() + malice)
                * EmberTournament.annihilationFactor(session == null ? 0 : session.clock);
        if (applyEffects && attacker instanceof LivingEntity living) {
            MobEffectInstance weakness = living.m_21124_(MobEffects.f_19613_);
            if (weakness != null) {
                // Each weakness level takes off 15%, floored at 40%: amplifier 0 gives 0.85 and
                // amplifier 3 gives 0.4, as does anything higher.
                factor *= Math.max(0.4F, 1.0F - 0.15F * (weakness.m_19564_() + 1));
            }
        }
        return factor;
    }

    /** Tears down the bout and respawns the roster in edit mode. */
    private static void reset() {
        // Stats are cleared and the old bout disposed before newBout replaces the squad lists, so
        // entries respawn into fresh squads.
        clearStats(session);
        disposeBout();
        newBout();
        for (var it = session.roster.iterator(); it.hasNext();) {
            // Entries that can't spawn, such as a second copy of a single-guest unit, leave the
            // roster.
            if (!spawn(it.next())) {
                it.remove();
            }
        }
        // overtime, overtimeFall and finish are left as they are; begin sets them back before the
        // next bout.
        session.state = State.EDIT;
        session.stateTick = 0;
        session.clock = 0;
        session.replayAt = -1;
        session.winner = -1;
        broadcast();
    }

    /**
     * Indices out of range are ignored.
     */
    private static void option(int index, boolean on) {
        if (index < 0 || index >= Option.values().length) {
            return;
        }
        Option option = Option.values()[index];
        if (on) {
            session.options.add(option);
        } else {
            session.options.remove(option);
        }
        // Hardcore is pushed to existing squads at once; squads made later read it in newSquad.
        if (option == Option.HARDCORE) {
            for (NewKingEncounter squad : session.all()) {
                squad.setSandboxHardcore(on);
            }
        }
        broadcast();
    }

    /**
     * Three preset slots, 0 to 2; other slots are ignored.
     */
    private static void savePreset(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= 3) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        int options = 0;
        for (Option o : session.options) {
            // Options are packed one bit per ordinal into an int, so ordinals 0 and 2 give 5;
            // loadPreset unpacks them the same way.
            options |= 1 << o.ordinal();
        }
        tag.m_128405_("options", options);
        tag.m_128405_("intensity", session.intensity);
        // Marks the preset as carrying the presentation options, so loading it
        // doesn't force them on.
        tag.m_128379_("broadcast", true);
        tag.m_128379_("replay", true);
        ListTag units = new ListTag();
        Vec3 center = Vec3.m_82539_(session.center);
        for (Entry entry : session.roster) {
            CompoundTag u = new CompoundTag();
            u.m_128359_("side", entry.side.name());
            u.m_128359_("unit", entry.unit.name());
            // Positions are stored relative to the center, so loadPreset places them around the
            // current center.
            u.m_128347_("x", entry.at.f_82479_ - center.f_82479_);
            u.m_128347_("y", entry.at.f_82480_ - center.f_82480_);
            u.m_128347_("z", entry.at.f_82481_ - center.f_82481_);
            units.add(u);
        }
        tag.m_128365_("entries", units);
        EmberArenaAccess.savePreset(player.f_8924_, slot, tag);
        tell(player, "saved");
        broadcast();
    }

    /**
     * A missing preset does nothing, and a preset is only refused during countdown or fight, so an
     * ENDED bout can be replaced.
     */
    private static void loadPreset(ServerPlayer player, int slot) {
        CompoundTag tag = EmberArenaAccess.preset(player.f_8924_, slot);
        if (tag == null) {
            return;
        }
        if (session.state == State.COUNTDOWN || session.state == State.FIGHT) {
            tell(player, "not_editing");
            return;
        }
        // Options are rebuilt from the saved bits alone; nothing from the current set survives.
        session.options.clear();
        for (Option option : Option.values()) {
            if ((tag.m_128451_("options") & (1 << option.ordinal())) != 0) {
                session.options.add(option);
            }
        }
        // Presets saved without these keys get the presentation options turned on.
        if (!tag.m_128441_("broadcast")) {
            session.options.add(Option.INTRO);
            session.options.add(Option.SLOW_MOTION);
        }
        if (!tag.m_128441_("replay")) {
            session.options.add(Option.REPLAY);
        }
        // A saved intensity is wrapped into the table with floorMod; without the key, the default
        // intensity is used.
        session.intensity = tag.m_128441_("intensity")
                ? Math.floorMod(tag.m_128451_("intensity"), EmberArenaKinds.INTENSITY.length) : EmberArenaKinds.DEFAULT_INTENSITY;
        session.roster.clear();
        Vec3 center = Vec3.m_82539_(session.center);
        // 10 is the NBT compound tag type, so the list is read as compound entries.
        ListTag units = tag.m_128437_("entries", 10);
        for (int i = 0; i < units.size(); i++) {
            CompoundTag u = units.m_128728_(i);
            try {
                Side side = Side.valueOf(u.m_128461_("side"));
                Unit unit = Unit.valueOf(u.m_128461_("unit"));
                session.roster.add(new Entry(side, unit,
                        center.m_82520_(u.m_128459_("x"), u.m_128459_("y"), u.m_128459_("z")),
                        facing(side)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // reset spawns the loaded roster and drops any entry that fails to spawn.
        reset();
        tell(player, "loaded");
    }

    /**
     * Disposes the bout, clears the session reference and every shared table, feed and timer, then
     * resends the command tree to each online invited player.
     */
    private static void end() {
        if (session == null) {
            return;
        }
        // The closing session is kept in a local so its guests can still be read after the field
        // is set to null.
        Session closing = session;
        disposeBout();
        session = null;
        EmberTournament.clear();
        EmberArenaStats.clear();
        EmberArenaFeed.clear();
        EmberArenaTime.stop();
        ABSORPTION.clear();
        for (UUID guest : closing.guests.keySet()) {
            ServerPlayer player = closing.level.m_7654_().m_6846_().m_11259_(guest);
            if (player != null) {
                player.f_8924_.m_129892_().m_82095_(player);
            }
        }
        LOGGER.info("Ember arena closed");
    }

    private static void invite(ServerPlayer host, UUID guest, int roleIndex) {
        // Offline players, the host themself and anyone already allowed are ignored.
        ServerPlayer live = host.f_8924_.m_6846_().m_11259_(guest);
        if (live == null || live == host || EmberArenaAccess.allowed(live)) {
            return;
        }
        // Any role index other than DIRECTOR's ordinal grants WATCHER.
        Role role = roleIndex == Role.DIRECTOR.ordinal() ? Role.DIRECTOR : Role.WATCHER;
        session.guests.put(guest, role);
        if (session.present.containsKey(guest)) {
            // Already watching: the grant takes effect on the spot.
            session.present.put(guest, role);
            send(live, false);
        } else {
            // Clickable gold text that runs /fwarena join, with a hover hint.
            MutableComponent go = Component.m_237115_("message.fantasyweapons.ember_arena.invite.go")
                    .m_130948_(net.minecraft.network.chat.Style.f_131099_
                            .m_131140_(net.minecraft.ChatFormatting.GOLD)
                            .m_131162_(true)
                            .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/fwarena join"))
                            .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                    Component.m_237115_("message.fantasyweapons.ember_arena.invite.hover"))));
            live.m_213846_(Component.m_237110_(
                    "message.fantasyweapons.ember_arena.invite."
                            + (role == Role.DIRECTOR ? "director" : "watcher"),
                    host.m_5446_(), go));
            // Resends the guest's command tree after the invitation.
            live.f_8924_.m_129892_().m_82095_(live);
        }
        broadcast();
    }

    private static void revokeGuest(ServerPlayer host, UUID guest) {
        session.guests.remove(guest);
        ServerPlayer live = host.f_8924_.m_6846_().m_11259_(guest);
        // Present guests who are not allowed on their own are sent out; anyone else just loses the
        // invitation.
        if (live != null && isPresent(guest) && !EmberArenaAccess.allowed(live)) {
            leave(live);                  // leave() broadcasts
        } else {
            if (live != null) {
                live.f_8924_.m_129892_().m_82095_(live);   // refresh the command tree
            }
            broadcast();
        }
    }

    /**
     * Each tick keeps the center loaded, drops players who left the level, ends an empty arena,
     * ticks encounters, holds the wall outside EDIT, checks slow motion, then advances the state
     * machine and the tournament.
     */
    static void tick(MinecraftServer server) {
        if (session == null) {
            return;
        }
        Session s = session;

        // Keep the ticket refreshed; it lapses if nothing re-adds it.
        if (s.level.m_46467_() % 20 == 0) {
            ChunkPos chunk = new ChunkPos(s.center);
            // Refreshed every 20 game ticks, well inside the lifespan of 100 given when TICKET was
            // made.
            s.level.m_7726_().m_8387_(TICKET, chunk, 9, chunk);
        }

        // Online players who left the arena level some other way drop out of the session.
        for (UUID id : List.copyOf(s.present.keySet())) {
            // Offline players are left for onLogout; online ones in another level are restored in
            // place without being moved.
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null && player.m_9236_() != s.level) {
                s.present.remove(id);
                restore(player, false);
                ModMessages.sendToPlayer(EmberArenaStatePacket.gone(), player);
            }
        }
        // Dropping the last player here ends the session before any encounter is ticked.
        if (s.present.isEmpty()) {
            end();
            return;
        }

        for (NewKingEncounter encounter : s.all()) {
            encounter.tick();
        }
        // During EDIT the wall is not applied.
        if (s.state != State.EDIT) {
            wall(s);
        }

        // Slow motion only runs while everyone online is watching.
        long floor = s.level.m_46467_();
        // The arena time module gets the current game time each tick before the state machine
        // runs.
        EmberArenaTime.now(floor);
        if (EmberArenaTime.active() && !everyoneWatching(s)) {
            EmberArenaTime.stop();
        }

        s.stateTick++;
        switch (s.state) {
            case EDIT -> {
            }
            case COUNTDOWN -> {
                // The countdown is over once stateTick reaches countdown, which begin set with or
                // without the intro.
                if (s.stateTick >= s.countdown) {
                    // Set each squad's phase and let the fight begin.
                    for (Side side : Side.values()) {
                        for (NewKingEncounter sq : s.squads.get(side)) {
                            sq.setSandboxPhase(phaseFor(side, sq));
                        }
                    }
                    for (NewKingEncounter encounter : s.all()) {
                        encounter.setSandboxLive(true);
                    }
                    // Three parallel lists in roster order give EmberArenaStats each fighter's id,
                    // side and unit.
                    List<UUID> order = new ArrayList<>();
                    List<Side> sides = new ArrayList<>();
                    List<Unit> units = new ArrayList<>();
                    for (Entry entry : s.roster) {
                        order.add(entry.entity);
                        sides.add(entry.side);
                        units.add(entry.unit);
                    }
                    EmberArenaStats.begin(order, sides, units);
                    // The environment time limit applies outside a series.
                    if (CHECK_BELL > 0 && !EmberTournament.active()) {
                        // overtime is set to false with the new limit; begin already set it back
                        // when the countdown started.
                        s.limit = CHECK_BELL;
                        s.overtime = false;
                    }
                    s.state = State.FIGHT;
                    s.stateTick = 0;
                    s.clock = 0;
                    EmberArenaFeed.clear();
                    broadcast();
                }
            }
            case FIGHT -> {
                // The clock stops while time is stopped or a lone knight stands in his light.
                if (!knightHolds(s)) s.clock++;
                // Hazards pause while a replay is pending.
                if (s.options.contains(Option.HAZARDS) && s.replayAt < 0) {
                    com.example.mymod.kingarmor.boss.EmberArenaHazards.tick(s.level, s.level.m_46467_());
                }
                for (Entry entry : s.roster) {
                    if (entry.entity == null) {
                        continue;
                    }
                    // Only living, loaded fighters are passed to the feed's watch and shield.
                    if (s.level.m_8791_(entry.entity) instanceof LivingEntity alive && alive.m_6084_()) {
                        EmberArenaFeed.watch(alive, entry.side.ordinal());
                        EmberArenaFeed.shield(alive);
                    }
                }
                // Play the replay once its time has come.
                if (s.replayAt >= 0 && s.level.m_46467_() >= s.replayAt) {
                    replay(s);
                }
                sendFeed(s);
                // Stats go out every 20 state ticks, while the feed is drained every tick.
                if (s.stateTick % 20 == 0) {
                    sendStats(s);
                }
                // Knockout checks run every 10 state ticks and wait while a replay is queued.
                if (s.stateTick % 10 == 0 && s.replayAt < 0) {
                    boolean left = standing(s, Side.LEFT);
                    boolean right = standing(s, Side.RIGHT);
                    if (left && right) {
                        // Both sides standing: only the time limit can end the bout.
                        int winner = bell(s);
                        if (winner >= 0) {
                            finish(s, winner);
                        }
                        break;
                    }
                    // A side still standing wins; if neither stands the bout is a DRAW with winner
                    // 2.
                    s.finish = !left && !right ? Finish.DRAW : Finish.KNOCKOUT;
                    finish(s, left ? Side.LEFT.ordinal() : right ? Side.RIGHT.ordinal() : 2);
                }
            }
            case ENDED -> {
                sendFeed(s);
                com.example.mymod.kingarmor.boss.EmberArenaHazards.clear();
            }
            default -> com.example.mymod.kingarmor.boss.EmberArenaHazards.clear();
        }
        // The tournament ticks every tick the session exists, in every state.
        EmberTournament.tick();
    }

    /**
     * Records the winner, moves to ENDED, stops stats, logs one line per stats row, then updates
     * clients and reports the result to the tournament.
     */
    private static void finish(Session s, int winner) {
        if (s.finish != Finish.KNOCKOUT) {
            // Anything but a knockout stops the fighting.
            for (NewKingEncounter sq : s.all()) {
                sq.setSandboxCeasefire(true);
            }
        }
        s.state = State.ENDED;
        s.stateTick = 0;
        s.winner = winner;
        EmberArenaStats.stop();
        for (EmberArenaStatsPacket.RowView row :
                EmberArenaStats.packet().rows()) {
            LOGGER.info("ARENA STATS side={} unit={} dealt={} taken={} kills={} skills={}",
                    row.side(), Unit.values()[Math.floorMod(row.unit(), Unit.values().length)],
                    Math.round(row.dealt()), Math.round(row.taken()), row.kills(),
                    row.skills().stream()
                            .map(skill -> skill.key() + ":" + Math.round(skill.amount()))
                            .toList());
        }
        broadcast();
        sendStats(s);
        EmberTournament.boutEnded(winner, s.finish, s.clock);
    }

    /// With a time limit set, the bell decides a bout that runs out of time:
    /// ArenaBell compares standing fighters and the share of health left. If it
    /// is level, 600 ticks of overtime follow, won by the side that did not lose
    /// a fighter first; if nobody falls, the bout is a draw.
    private static int bell(Session s) {
        // Without a limit only knockouts end a bout.
        if (s.limit <= 0) {
            return -1;
        }
        // Once a side has lost a fighter in overtime, the other side wins.
        if (s.overtime && s.overtimeFall != null) {
            s.finish = Finish.OVERTIME;
            return s.overtimeFall.other().ordinal();
        }
        // Before the limit nothing is decided.
        if (s.clock < s.limit) {
            return -1;
        }
        ArenaBell.Call call = ArenaBell.call(
                standingCount(s, Side.LEFT), standingCount(s, Side.RIGHT),
                healthLeft(s, Side.LEFT), healthLeft(s, Side.RIGHT));
        LOGGER.info("ARENA SERIES bell: standing {}:{} health {}:{} -> {} by {}",
                standingCount(s, Side.LEFT), standingCount(s, Side.RIGHT),
                healthLeft(s, Side.LEFT), healthLeft(s, Side.RIGHT), call.winner(), call.basis());
        // A decided call is OVERTIME after overtime began, otherwise HEADCOUNT when standing
        // counts decided it and TIME when health did.
        if (!call.level()) {
            s.finish = s.overtime ? Finish.OVERTIME
                    : call.basis() == ArenaBell.Basis.COUNT ? Finish.HEADCOUNT : Finish.TIME;
            return call.winner();
        }
        // The first level call grants overtime: the limit moves to clock + OVERTIME_TICKS, so with
        // 600 ticks a bell at 3600 sets the limit to 4200.
        if (!s.overtime) {
            s.overtime = true;
            s.limit = s.clock + EmberTournament.OVERTIME_TICKS;
            LOGGER.info("ARENA SERIES overtime at {}s", s.clock / 20);
            EmberTournament.overtime(s.limit);
            return -1;
        }
        // A second level call at the end of overtime is a draw, reported as winner 2.
        s.finish = Finish.DRAW;
        return 2;
    }

    /**
     * Counts fighters ArenaKnightBrain.storyStanding accepts, rather than using the alive check
     * that standing uses.
     */
    private static int standingCount(Session s, Side side) {
        int alive = 0;
        for (Entry entry : s.roster) {
            if (entry.side == side && entry.entity != null
                    && s.level.m_8791_(entry.entity) instanceof LivingEntity living
                    && ArenaKnightBrain.storyStanding(living)) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Sums the story health and story maximum of standing fighters on one side and lets
     * ArenaBell.share turn the two sums into a share.
     */
    private static float healthLeft(Session s, Side side) {
        float health = 0.0F;
        float maximum = 0.0F;
        for (Entry entry : s.roster) {
            if (entry.side == side && entry.entity != null
                    && s.level.m_8791_(entry.entity) instanceof LivingEntity living
                    && ArenaKnightBrain.storyStanding(living)) {
                maximum += ArenaKnightBrain.storyMax(living);
                health += ArenaKnightBrain.storyLeft(living);
            }
        }
        return ArenaBell.share(health, maximum);
    }

    /** True while time is stopped, or a side's only living fighter is a knight standing in his light. */
    private static boolean knightHolds(Session s) {
        // Time stopped anywhere in the arena level holds the clock for both sides.
        if (ArenaTimeStop.active(s.level)) return true;
        for (Side side : Side.values()) {
            LivingEntity lone = null;
            int alive = 0;
            for (Entry entry : s.roster) {
                if (entry.side != side || entry.entity == null) continue;
                if (!(s.level.m_8791_(entry.entity) instanceof LivingEntity living) || !living.m_6084_()) continue;
                alive++;
                lone = living;
            }
            // Exactly one living fighter on the side, and that fighter is a knight in light.
            if (alive == 1 && lone instanceof ArenaKnightEntity knight
                    && com.example.mymod.kingarmor.boss.ArenaKnightBrain.inLight(knight)) {
                return true;
            }
        }
        return false;
    }

    /** Side of a roster fighter, or -1. */
    static int rosterSide(UUID entityId) {
        // Looked up by entity UUID among roster entries, unlike sideIndex, which takes an
        // encounter id.
        if (session == null || entityId == null) return -1;
        for (Entry e : session.roster) {
            if (entityId.equals(e.entity)) return e.side.ordinal();
        }
        return -1;
    }

    /** Side of an arena encounter id, or -1. */
    static int sideIndex(UUID encounterId) {
        // Looked up by encounter id among the current squads.
        if (session == null || encounterId == null) return -1;
        Side side = session.sideOf(encounterId);
        return side == null ? -1 : side.ordinal();
    }

    /** Plays the best moment back if everyone is watching, freezing time for its length. */
    private static void replay(Session s) {
        // The queued time is cleared first, so each queued replay is tried only once even when it
        // is skipped.
        s.replayAt = -1;
        if (!everyoneWatching(s) || !EmberArenaFeed.hasBest()) {
            return;
        }
        // The same camera radius and frames per step feed both the replay and the length of the
        // freeze, so the two stay in step.
        int cameraRadius = 65;
        int framesPerStep = 50;
        EmberArenaFeed.replay(EmberArenaFeed.bestId(), cameraRadius, framesPerStep);
        sendFeed(s);
        EmberArenaTime.freeze(com.example.mymod.kingarmor.boss.EmberArenaReplay
                .totalMs(cameraRadius, framesPerStep));
    }

    /**
     * Keeps living non-player entities inside the round wall: anything past it is
     * put back on the wall and loses its outward motion.
     */
    private static void wall(Session s) {
        // Searches a 224-block square from 32 below to 96 above the center, much wider than the
        // wall, so fighters flung far out are still caught.
        Vec3 center = Vec3.m_82539_(s.center);
        double radius = 112.0D;
        AABB box = new AABB(center.f_82479_ - radius, s.center.m_123342_() - 32,
                center.f_82481_ - radius, center.f_82479_ + radius,
                s.center.m_123342_() + 96, center.f_82481_ + radius);
        for (net.minecraft.world.entity.Entity thatEntity : s.level.m_6443_(net.minecraft.world.entity.Entity.class, box,
                candidate -> candidate instanceof LivingEntity && !(candidate instanceof Player)
                        && candidate.m_6084_() && !candidate.m_20159_())) {
            double dx = thatEntity.m_20185_() - center.f_82479_;
            double dz = thatEntity.m_20189_() - center.f_82481_;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Half the width is taken off so the entity's edge, not its middle, meets the wall; a
            // width of 0.6 gives a limit of 53.7.
            double limit = WALL_RADIUS - thatEntity.m_20205_() * 0.5D;
            // Entities at the exact center have no direction and are skipped.
            if (distance <= limit || distance < 1.0E-4D) {
                continue;
            }
            double nx = dx / distance;
            double nz = dz / distance;
            thatEntity.m_6034_(center.f_82479_ + nx * limit,
                    thatEntity.m_20186_(), center.f_82481_ + nz * limit);
            Vec3 motion = thatEntity.m_20184_();
            // Only the outward part of the motion is removed; motion along the wall and vertical
            // motion are kept.
            double outward = motion.f_82479_ * nx + motion.f_82481_ * nz;
            if (outward > 0.0D) {
                thatEntity.m_20334_(motion.f_82479_ - nx * outward, motion.f_82480_,
                        motion.f_82481_ - nz * outward);
                thatEntity.f_19864_ = true;
            }
        }
    }

    /** Clamp a player-flown camera to the area around the arena. */
    private static void directorMove(ServerPlayer player, Vec3 to, float yaw) {
        // Moves requested from any other level are ignored.
        if (player.m_9236_() != session.level) return;
        Vec3 center = Vec3.m_82539_(session.center);
        double dx = to.f_82479_ - center.f_82479_;
        double dz = to.f_82481_ - center.f_82481_;
        // Horizontal distance is clamped to 95 by scaling dx and dz, so (114, 0) becomes (95, 0);
        // height is kept between the center and 60 above it, and the player's pitch is kept.
        double max = 95.0D;
        double r2 = dx * dx + dz * dz;
        if (r2 > max * max) {
            double r = Math.sqrt(r2);
            dx *= max / r;
            dz *= max / r;
        }
        double cy = Math.max(session.center.m_123342_(), Math.min(session.center.m_123342_() + 60, to.f_82480_));
        player.m_8999_(session.level, center.f_82479_ + dx, cy, center.f_82481_ + dz, yaw, player.m_146909_());
    }

    /** True when someone is online and every online player is present in the arena level. */
    private static boolean everyoneWatching(Session s) {
        // With nobody online this is false, so slow motion and replays need at least one watcher.
        List<ServerPlayer> everyone = s.level.m_7654_().m_6846_().m_11314_();
        if (everyone.isEmpty()) {
            return false;
        }
        for (ServerPlayer player : everyone) {
            if (!s.present.containsKey(player.m_20148_()) || player.m_9236_() != s.level) {
                return false;
            }
        }
        return true;
    }

    private static void sendFeed(Session s) {
        // drain returns null when nothing new is queued, and nothing is sent.
        EmberArenaFeedPacket packet = EmberArenaFeed.drain();
        if (packet == null) {
            return;
        }
        for (UUID id : s.present.keySet()) {
            ServerPlayer player = s.level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) {
                ModMessages.sendToPlayer(packet, player);
            }
        }
    }

    /**
     * True as soon as one loaded, living fighter of the side is found.
     */
    private static boolean standing(Session s, Side side) {
        for (Entry entry : s.roster) {
            if (entry.side != side || entry.entity == null) {
                continue;
            }
            if (s.level.m_8791_(entry.entity) instanceof LivingEntity alive && alive.m_6084_()) {
                return true;
            }
        }
        return false;
    }

    /** Clears stats, feed and slow motion, and sends an empty stats table to everyone present. */
    private static void clearStats(Session s) {
        // Also used when a countdown begins and in reset, so each bout starts with empty stats.
        EmberArenaStats.clear();
        EmberArenaFeed.clear();
        EmberArenaTime.stop();
        ABSORPTION.clear();
        EmberArenaStatsPacket blank =
                new EmberArenaStatsPacket(List.of());
        for (UUID id : s.present.keySet()) {
            ServerPlayer player = s.level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) {
                ModMessages.sendToPlayer(blank, player);
            }
        }
    }

    private static void sendStats(Session s) {
        // Nothing is sent while the stats table is empty.
        if (EmberArenaStats.empty()) {
            return;
        }
        var packet = EmberArenaStats.packet();
        for (UUID id : s.present.keySet()) {
            ServerPlayer player = s.level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) {
                ModMessages.sendToPlayer(packet, player);
            }
        }
    }

    private static void tell(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_arena." + key), true);
    }

    /** Every guest's screen reflects the roster the moment it changes. */
    private static void broadcast() {
        // Every present, online player gets their own packet, since role, guest list and preset
        // mask depend on the receiver.
        if (session == null) {
            return;
        }
        for (UUID id : session.present.keySet()) {
            ServerPlayer player = session.level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) {
                send(player, false);
            }
        }
    }

    /**
     * Builds one packet per player: options as bits, each roster entry with the int id of its
     * entity or -1, and, for hosts only, the guest list and up to 256 online players who could
     * still be invited.
     */
    private static void send(ServerPlayer player, boolean open) {
        Session s = session;
        if (s == null) {
            return;
        }
        Role role = s.present.getOrDefault(player.m_20148_(), Role.NONE);
        int options = 0;
        for (Option o : s.options) {
            options |= 1 << o.ordinal();
        }
        List<EmberArenaStatePacket.UnitView> units = new ArrayList<>();
        for (Entry entry : s.roster) {
            net.minecraft.world.entity.Entity spawned = entry.entity == null ? null : s.level.m_8791_(entry.entity);
            units.add(new EmberArenaStatePacket.UnitView(
                    spawned == null ? -1 : spawned.m_19879_(), entry.side.ordinal(), entry.unit.ordinal()));
        }
        List<EmberArenaStatePacket.GuestView> guests = new ArrayList<>();
        List<EmberArenaStatePacket.PersonView> people = new ArrayList<>();
        if (role == Role.HOST) {
            for (var e : s.guests.entrySet()) {
                ServerPlayer live = player.f_8924_.m_6846_().m_11259_(e.getKey());
                guests.add(new EmberArenaStatePacket.GuestView(e.getKey(),
                        live == null ? "?" : live.m_36316_().getName(), e.getValue(),
                        s.present.containsKey(e.getKey())));
            }
            for (ServerPlayer candidate : player.f_8924_.m_6846_().m_11314_()) {
                if (candidate == player || s.guests.containsKey(candidate.m_20148_()) || EmberArenaAccess.allowed(candidate)) {
                    continue;
                }
                if (people.size() >= 256) {
                    break;
                }
                people.add(new EmberArenaStatePacket.PersonView(candidate.m_20148_(), candidate.m_36316_().getName()));
            }
        }
        // Countdown sends the ticks left, so a countdown of 100 at stateTick 30 sends 70; EDIT
        // sends 0 and later states the bout clock.
        int timerTicks = s.state == State.COUNTDOWN
                ? Math.max(0, s.countdown - s.stateTick)
                : s.state == State.EDIT ? 0 : s.clock;
        // Only roles that direct get the preset mask.
        int presets = role.directs() ? EmberArenaAccess.presetMask(player.f_8924_) : 0;
        ModMessages.sendToPlayer(new EmberArenaStatePacket(open, false, role, s.state, timerTicks,
                s.winner, options, presets, s.intensity, units, guests, people), player);
    }

    /* Events. */

    /// Scales hits between fighters of this arena.
    static void amplify(LivingHurtEvent event) {
        // Victim and attacker must both belong to encounters of the current bout; true damage
        // skips the weakness reduction but still gets the multiplier.
        if (session == null || !(event.getEntity() instanceof BossFactionEntity victim)
                || !session.ours(victim.getEncounterId())
                || !(event.getSource().m_7639_() instanceof BossFactionEntity attacker)
                || !session.ours(attacker.getEncounterId())) {
            return;
        }
        float multiplier = factor(event.getSource().m_7639_(), !TrueDamageService.isTrueDamage(event.getSource()));
        if (multiplier != 1.0F) event.setAmount(event.getAmount() * multiplier);
    }

    static float factor(Entity attacker) {
        return factor(attacker, true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs last among listeners, after other changes to the amount, and records hits only
        // during FIGHT.
        if (session == null || !(event.getEntity() instanceof BossFactionEntity target)
                || !session.ours(target.getEncounterId())) {
            return;
        }
        LivingEntity living = event.getEntity();
        // Health lock: a hit can never take a fighter below one health.
        if (session.options.contains(Option.LOCK_HEALTH)) {
            // With health lock on, 10 damage at 6 health becomes 5, and at 0.5 health it becomes
            // 0.
            event.setAmount(Math.max(0.0F, Math.min(event.getAmount(), living.m_21223_() - 1.0F)));
        }
        // post is the absorption lost since onHurt noted it; without a note it is 0, and the note
        // is removed either way.
        Float before = ABSORPTION.remove(living.m_20148_());
        float post = before == null ? 0.0F : before - living.m_6103_();
        if (session.state == State.FIGHT) {
            EmberArenaStats.record(living, event.getSource(), event.getAmount(), post);
        }
    }

    /// Absorption noted in onHurt, so onDamage can work out how much of a hit
    /// the absorption took.
    private static final Map<UUID, Float> ABSORPTION = new java.util.HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // Notes absorption only for uncanceled hits during FIGHT, so onDamage can compare it
        // afterwards.
        if (session == null || session.state != State.FIGHT || event.isCanceled()
                || !(event.getEntity() instanceof BossFactionEntity target)
                || !session.ours(target.getEncounterId())) {
            return;
        }
        ABSORPTION.put(event.getEntity().m_20148_(), event.getEntity().m_6103_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only deaths during FIGHT of fighters in the current bout count, and props are left out.
        if (session == null || session.state != State.FIGHT
                || !(event.getEntity() instanceof BossFactionEntity dead)
                || !session.ours(dead.getEncounterId())
                || event.getEntity() instanceof ArenaPropEntity) {
            return;
        }
        // The first side to lose a fighter in overtime is recorded at the death itself.
        Side deadSide = session.sideOf(dead.getEncounterId());
        if (session.overtime && session.overtimeFall == null && deadSide != null) {
            session.overtimeFall = deadSide;
        }
        // collapsed means this death left the side with no living fighter.
        boolean collapsed = deadSide != null && !standing(session, deadSide);
        EmberArenaStats.death(event.getEntity(), event.getSource(), collapsed);
        if (!everyoneWatching(session)) {
            return;
        }
        // Only the big three, champions and a side's last fighter get slow motion.
        boolean major = event.getEntity() instanceof NewKingBossEntity
                || event.getEntity() instanceof ArenaKnightEntity
                || event.getEntity() instanceof ArenaGodforgerEntity
                || event.getEntity() instanceof OldKingdomLegionEntity legion && legion.isChampion();
        if (!collapsed && !major) {
            return;
        }
        // Slow motion fires at most once per entity, as the feed's firstSlow decides.
        if (!EmberArenaFeed.firstSlow(event.getEntity().m_20148_())) {
            return;
        }
        long now = session.level.m_46467_();
        // A side's collapse queues the replay, after the slow motion has played out.
        if (collapsed && session.options.contains(Option.REPLAY)
                && session.replayAt < 0 && EmberArenaFeed.hasBest()) {
            int linger = session.options.contains(Option.SLOW_MOTION)
                    ? EmberArenaTime.length(1) : 0;
            // The replay waits for the slow motion plus two ticks, at least 15 plus two: a linger
            // of 40 queues it at now + 42, and with no slow motion it waits 17.
            session.replayAt = now + Math.max(linger, 15) + 2;
        }
        if (!session.options.contains(Option.SLOW_MOTION)) {
            return;
        }
        // A side's collapse gets level 1 slow motion, other major deaths level 0.
        int level = collapsed ? 1 : 0;
        EmberArenaTime.start(level, session.level.m_46467_());
        EmberArenaFeed.slow(level);
        sendFeed(session);
    }

    // Arena fighters only take hits from other faction fighters, none once the
    // bout has ended, and never from their own side.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Runs first among listeners so blocked hits are canceled before others see them.
        if (session == null || !(event.getEntity() instanceof BossFactionEntity target)
                || !session.ours(target.getEncounterId())) {
            return;
        }
        net.minecraft.world.entity.Entity thatAttacker = event.getSource().m_7639_();
        // Attackers that aren't faction fighters are blocked; hits with no attacker entity pass.
        if (thatAttacker != null && !(thatAttacker instanceof BossFactionEntity)) {
            event.setCanceled(true);
            return;
        }
        // After the bout has ended, hits between arena fighters are blocked, though a fighter can
        // still hurt itself.
        if (session.state == State.ENDED && thatAttacker instanceof BossFactionEntity live
                && live != target && session.ours(live.getEncounterId())) {
            event.setCanceled(true);
            return;
        }
        if (thatAttacker instanceof BossFactionEntity attacker && attacker != target) {
            Side first = session.sideOf(target.getEncounterId());
            if (first != null && first == session.sideOf(attacker.getEncounterId())) {
                event.setCanceled(true);          // our own line does not fight itself
            }
        }
    }

    /**
     * A player who logged out while in the arena gets their saved state back;
     * they are moved only if they are still in the arena dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players still carrying a receipt are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().m_128441_(RETURN)) {
            return;
        }
        // The player is moved only if they logged in inside the arena dimension; otherwise just
        // mode and abilities come back.
        restore(player, player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION));
    }

    /** A respawned player who is no longer in the arena gets their saved state back without being moved. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Players still present are left alone; anyone else with a pending receipt gets mode and
        // abilities back in place.
        if (!(event.getEntity() instanceof ServerPlayer player) || isPresent(player.m_20148_())) {
            return;
        }
        if (player.getPersistentData().m_128441_(RETURN)) {
            restore(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only removes the player from the session; their receipt stays and onLogin restores it at
        // the next login.
        if (session == null || !session.present.containsKey(event.getEntity().m_20148_())) {
            return;
        }
        session.present.remove(event.getEntity().m_20148_());
        if (session.present.isEmpty()) {
            end();
        } else {
            broadcast();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Ends any session, forgets that the sandbox was built and clears any transfer marks
        // before the server stops.
        end();
        prepared = false;
        AUTHORIZED_TRANSFERS.clear();
    }

    /**
     * Missing or malformed values give 0, which leaves the time limit off; CHECK_BELL also turns
     * negatives into 0.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}

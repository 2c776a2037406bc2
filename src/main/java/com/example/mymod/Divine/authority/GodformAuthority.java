/*
 * Keeps per-player authority state on the server and drives each cast through Forge events. Key
 * presses are queued by key and consumed one per tick in tick, which first advances every path's
 * cooldown, rechecks that an active cast is still allowed, and ticks the cast through its power. A
 * press either feeds input to the running power or, after AuthorityRules and dimension checks,
 * creates a fresh power for the player's path and starts it. end is the only place a cast is
 * cleared: it writes a 4800-tick cooldown into persistent NBT and notifies the power and clients,
 * and the death, logout, dimension, clone and server-stop handlers all go through it.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.colossus.ColossusEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GodformAuthority {

    /**
     * Nested compound inside the persisted player tag holding one int cooldown per path, keyed by
     * the path number as text.
     */
    private static final String COOLDOWNS = "fantasyweapons:authority_cooldowns";
    /**
     * Server-side runtime per player UUID, created on demand by state and dropped on login,
     * logout, clone and server stop.
     */
    private static final Map<UUID, Runtime> STATES = new HashMap<>();

    private GodformAuthority() {}

    /**
     * Players with no data read as path 0, which has no power.
     */
    public static int path(Player player) {
        return PlayerDataAccess.get(player)
                .map(PlayerData::getApotheosisPath)
                .orElse(0);
    }

    public static boolean godified(Player player) {
        return GodformHandler.isGodified(player) && GodformHandler.hasDivineSet(player);
    }

    public static boolean allowedIn(ServerLevel level) {
        return true;
    }

    /**
     * The queue is capped at 8: ten rapid presses leave 8 queued, handled over the next 8 ticks.
     */
    public static void key(ServerPlayer player) {
        Runtime state = state(player);
        state.pendingKeys = Math.min(8, state.pendingKeys + 1);
    }

    /**
     * Ignored for players with no runtime; validateActive runs first so a cast the player may no
     * longer hold is ended before the attack is forwarded.
     */
    public static void colossusAttack(ServerPlayer player, boolean band) {
        Runtime state = STATES.get(player.m_20148_());
        if (state == null) return;

        validateActive(player, state);

        if (state.cast != null && state.cast.power instanceof MotherColossus colossus) {
            colossus.attack(player, band);
        }
    }

    /**
     * The checks run in order: end an invalid cast, refuse a dead player, silently ignore while
     * Daystar is active, and hand the key to a running power before trying to start a new cast.
     */
    private static void consumeKey(ServerPlayer player, Runtime state) {
        validateActive(player, state);

        if (!player.m_6084_()) {
            reject(player, state, AuthorityRules.Rejection.NOT_ALIVE);
            return;
        }

        if (Daystar.isActive(player)) return;

        if (state.cast != null) {
            state.cast.power.input(player, AuthorityInput.KEY);
            return;
        }

        int path = path(player);
        AuthorityPower power = power(path);

        // An unknown path has no power, so the final argument is false.
        AuthorityRules.Rejection rejection = AuthorityRules.canStart(
                GodformHandler.isGodified(player),
                GodformHandler.hasDivineSet(player),
                path,
                false,
                cooldown(player, path),
                power != null && power.canStart(player)
        );

        if (rejection == AuthorityRules.Rejection.NONE && !allowedIn(player.m_284548_())) {
            rejection = AuthorityRules.Rejection.DIMENSION_DISALLOWED;
        }

        // Path 4 is further limited to the single dimension key Level.f_46428_.
        if (rejection == AuthorityRules.Rejection.NONE
                && path == 4
                && player.m_9236_().m_46472_() != Level.f_46428_) {

            rejection = AuthorityRules.Rejection.DIMENSION_DISALLOWED;
        }

        if (rejection != AuthorityRules.Rejection.NONE) {
            reject(player, state, rejection);
            return;
        }

        // A successful start clears any earlier rejection shown to the client.
        state.rejection = AuthorityRules.Rejection.NONE;
        state.cast = new Cast(path, power, player.m_9236_().m_46467_());

        // The power is started before the packets go out, so its duration is ready when sync reads
        // it.
        power.start(player);
        ModMessages.sendToTrackingAndSelf(castPacket(player, state.cast, true), player);
        sync(player);
    }

    /**
     * A new instance per cast, so per-cast fields such as FatherApostle's timers start fresh;
     * paths outside 1 to 4 give null.
     */
    private static AuthorityPower power(int path) {
        return switch (path) {
            case 1 -> new WatcherVeto();
            case 2 -> new FatherApostle();
            case 3 -> new PerfectIgnition();
            case 4 -> new MotherColossus();
            default -> null;
        };
    }

    private static Runtime state(ServerPlayer player) {
        // lastPath is seeded with the current path so a new runtime does not trigger a path-change
        // sync by itself.
        return STATES.computeIfAbsent(player.m_20148_(), id -> new Runtime(path(player)));
    }

    /**
     * Creates any missing level (type 10 is the NBT compound type), so the returned tag is
     * attached and writes persist.
     */
    private static CompoundTag cooldowns(Player player) {
        CompoundTag persistent = player.getPersistentData();

        if (!persistent.m_128425_("PlayerPersisted", 10)) {
            persistent.m_128365_("PlayerPersisted", new CompoundTag());
        }

        CompoundTag root = persistent.m_128469_("PlayerPersisted");

        if (!root.m_128425_(COOLDOWNS, 10)) {
            root.m_128365_(COOLDOWNS, new CompoundTag());
        }

        return root.m_128469_(COOLDOWNS);
    }

    /**
     * The cast is ended first, and the cooldown that end writes is then removed with the rest of
     * the compound.
     */
    public static void resetForTesting(ServerPlayer player) {
        end(player, EndReason.PATH_CHANGED);

        Runtime state = STATES.get(player.m_20148_());
        if (state != null) {
            state.pendingKeys = 0;
            state.rejection = AuthorityRules.Rejection.NONE;
        }

        CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
        root.m_128473_(COOLDOWNS);
        // Putting root back attaches it in case the lookup had to create a fresh, detached
        // compound.
        player.getPersistentData().m_128365_("PlayerPersisted", root);

        sync(player);
    }

    public static void setCooldown(ServerPlayer player, int path, int ticks) {
        if (!AuthorityRules.validPath(path)) return;

        // Invalid paths are ignored and negative tick counts are stored as 0.
        cooldowns(player).m_128405_(Integer.toString(path), Math.max(0, ticks));
        sync(player);
    }

    /**
     * An invalid path or a missing entry reads as 0.
     */
    public static int cooldown(Player player, int path) {
        return AuthorityRules.validPath(path)
                ? Math.max(0, cooldowns(player).m_128451_(Integer.toString(path)))
                : 0;
    }

    private static void reject(
            ServerPlayer player,
            Runtime state,
            AuthorityRules.Rejection rejection
    ) {
        // The rejection stays until a successful start or a test reset clears it, so every later
        // sync repeats it.
        state.rejection = rejection;
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        Runtime state = state(player);
        int path = path(player);
        int cooldown = cooldown(player, path);

        Cast cast = state.cast;
        // An active cast outranks a cooldown; only the current path's cooldown is shown.
        AuthorityRules.Phase phase = cast != null
                ? AuthorityRules.Phase.ACTIVE
                : cooldown > 0
                ? AuthorityRules.Phase.COOLDOWN
                : AuthorityRules.Phase.IDLE;

        // Recorded here so tick resends state only when the path differs from the one last sent.
        state.lastPath = path;

        ModMessages.sendToPlayer(
                new AuthorityStatePacket(
                        path,
                        phase,
                        cast == null ? 0 : cast.age,
                        cast == null ? 0 : cast.power.duration(),
                        cooldown,
                        AuthorityRules.validPath(path) ? 4_800 : 0,
                        state.rejection
                ),
                player
        );
    }

    private static AuthorityCastPacket castPacket(
            ServerPlayer player,
            Cast cast,
            boolean active
    ) {
        return new AuthorityCastPacket(player.m_19879_(), cast.path, active, cast.startTime);
    }

    /**
     * Ends the cast only if it still holds this exact power instance, so a stale colossus cannot
     * end a newer cast.
     */
    static void endMother(ServerPlayer caster, MotherColossus power) {
        if (caster == null) return;

        Runtime state = STATES.get(caster.m_20148_());

        if (state != null && state.cast != null && state.cast.power == power) {
            end(caster, EndReason.COMPLETED);
        }
    }

    private static void end(ServerPlayer player, EndReason reason) {
        Runtime state = STATES.get(player.m_20148_());
        if (state == null || state.cast == null) return;

        Cast cast = state.cast;
        // Clearing the cast before calling the power means any nested end or endMother call during
        // it finds no cast and returns.
        state.cast = null;

        // Every end reason, including death and server stop, starts the full cooldown for the
        // cast's path.
        cooldowns(player).m_128405_(Integer.toString(cast.path), 4_800);
        cast.power.end(player, reason);

        ModMessages.sendToTrackingAndSelf(castPacket(player, cast, false), player);
        sync(player);
    }

    /**
     * The first failing check ends the cast with its reason and stops further checks.
     */
    private static void validateActive(ServerPlayer player, Runtime state) {
        if (state.cast == null) return;

        if (!player.m_6084_()) {
            end(player, EndReason.DEATH);
            return;
        }

        if (!godified(player)) {
            end(player, EndReason.LOST_GODFORM);
            return;
        }

        if (path(player) != state.cast.path) {
            end(player, EndReason.PATH_CHANGED);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, after the player's own update, and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        Runtime state = state(player);
        boolean completedVisible = false;

        // All four paths count down, not just the current one.
        for (int path = 1; path <= 4; path++) {
            int previous = cooldown(player, path);

            if (previous > 0) {
                int next = AuthorityRules.tickCooldown(previous, true);
                cooldowns(player).m_128405_(Integer.toString(path), next);

                // A cooldown reaching 0 on the current path flags a resend so the client leaves
                // the cooldown phase.
                if (path == path(player) && next == 0) {
                    completedVisible = true;
                }
            }
        }

        validateActive(player, state);

        if (state.cast != null) {
            Cast cast = state.cast;
            // The first tick after a start sees age 1.
            cast.age++;

            if (!cast.power.tick(player, cast.age)) {
                end(player, EndReason.COMPLETED);
            }
        }

        if (state.lastPath != path(player) || completedVisible) {
            sync(player);
        }

        // Queued key presses are handled one per tick.
        if (state.pendingKeys > 0) {
            state.pendingKeys--;
            // Handled after the cast tick, so a cast started here gets its first tick on the next
            // tick.
            consumeKey(player, state);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void equipment(LivingEquipmentChangeEvent event) {
        // Removing divine gear can drop godform, which validateActive turns into an end.
        if (event.getEntity() instanceof ServerPlayer player) {
            Runtime state = STATES.get(player.m_20148_());

            if (state != null) {
                validateActive(player, state);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player, EndReason.DEATH);
            // Queued presses are dropped so they cannot fire after respawn.
            state(player).pendingKeys = 0;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Any leftover runtime is discarded; sync then creates a fresh one.
            STATES.remove(player.m_20148_());
            sync(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The colossus is told the caster is leaving before the cast ends.
            MotherColossus.leaving(player);
            end(player, EndReason.LOGOUT);
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            end(
                    original,
                    event.isWasDeath() ? EndReason.DEATH : EndReason.DIMENSION_CHANGE
            );
        }

        // The original's cooldowns are copied so they survive death and cloning.
        CompoundTag cooldown = cooldowns(event.getOriginal()).m_6426_();
        // Called only to make sure the new player's persisted compound exists before the copy is
        // stored in it.
        cooldowns(event.getEntity());

        event.getEntity().getPersistentData()
                .m_128469_("PlayerPersisted")
                .m_128365_(COOLDOWNS, cooldown);

        // The clone gets a fresh runtime on its next access.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ending here also clears queued presses and resends state after the move.
            end(player, EndReason.DIMENSION_CHANGE);
            state(player).pendingKeys = 0;
            sync(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs before the move, so the colossus and cast are ended while the player is still
            // in the old level.
            MotherColossus.leaving(player);
            end(player, EndReason.DIMENSION_CHANGE);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ColossusEntity colossus
                && colossus.cast() != null) {

            // A colossus entity with a cast handles its own tracking data.
            colossus.cast().tracking(colossus.caster(), viewer);
            return;
        }

        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer player) {

            Runtime state = STATES.get(player.m_20148_());

            if (state != null && state.cast != null) {
                ModMessages.sendToPlayer(castPacket(player, state.cast, true), viewer);

                // Mother casts are skipped here because their viewers are served through the
                // colossus entity branch above.
                if (!(state.cast.power instanceof MotherColossus)) {
                    state.cast.power.tracking(player, viewer);
                }
            }
        }
    }

    @SubscribeEvent
    public static void untracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ColossusEntity colossus
                && colossus.cast() != null) {

            colossus.cast().untracking(viewer);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Ending each online player's cast writes its cooldown before shutdown, then all runtimes
        // are cleared.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            end(player, EndReason.SERVER_STOP);
        }

        STATES.clear();
    }

    /**
     * Per-player runtime: the active cast, queued key presses, the path last sent to the client
     * and the last rejection.
     */
    private static final class Runtime {
        private Cast cast;
        private int pendingKeys;
        private int lastPath;
        private AuthorityRules.Rejection rejection = AuthorityRules.Rejection.NONE;

        private Runtime(int path) {
            lastPath = path;
        }
    }

    /**
     * One running cast: its path, power instance, start game time and tick count advanced by tick.
     */
    private static final class Cast {
        private final int path;
        private final AuthorityPower power;
        private final long startTime;
        private int age;

        private Cast(int path, AuthorityPower power, long startTime) {
            this.path = path;
            this.power = power;
            this.startTime = startTime;
        }
    }
}

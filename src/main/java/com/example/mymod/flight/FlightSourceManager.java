/*
 * Keeps a per-player, id-sorted map of FlightSource objects and turns it into the player's
 * Abilities only when reconcile runs, which happens at the end of every server player tick and
 * after a dimension change. Reconcile drops sources whose isStillValid fails, then merges creative
 * or spectator mode with the remaining sources' mayfly, forced-flight and speed settings. Login,
 * respawn and clone wipe a player's sources and then reconcile; logout and server stop only
 * discard state.
 */
package com.example.mymod.flight;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reduces competing flight sources to the player's mayfly, flying and
 * flying-speed abilities.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlightSourceManager {
    /**
     * Used when no OVERRIDE source exists, or when the chosen override's value is invalid.
     */
    public static final float DEFAULT_FLYING_SPEED = 0.05f;
    private static final float MIN_FLYING_SPEED = 0.001f;
    private static final float MAX_FLYING_SPEED = 1.0f;
    /**
     * Filled lazily by state(); remove and the query methods never add entries.
     */
    private static final Map<UUID, PlayerFlightState> STATES = new HashMap<>();

    private FlightSourceManager() {
    }

    /**
     * Registering the same id again replaces the earlier source, and abilities change only at the
     * next reconcile.
     */
    public static void register(ServerPlayer player, FlightSource source) {
        if (player == null || source == null || source.id() == null || source.id().isBlank()) {
            throw new IllegalArgumentException("Flight sources require a player and stable id");
        }
        state(player).sources.put(source.id(), source);
    }

    /**
     * Rejects a null id or source, or an id different from source.id(), before delegating.
     */
    public static void register(ServerPlayer player, String id, FlightSource source) {
        if (id == null || source == null || !id.equals(source.id())) {
            throw new IllegalArgumentException("Flight source id must match its provider");
        }
        register(player, source);
    }

    public static void remove(ServerPlayer player, String sourceId) {
        PlayerFlightState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.sources.remove(sourceId);
        }
    }

    /**
     * Vanilla ids come from the game mode, not from the stored map.
     */
    public static boolean hasSource(ServerPlayer player, String sourceId) {
        GameType mode = player.f_8941_.m_9290_();
        if (FlightSourceIds.VANILLA_CREATIVE.equals(sourceId)) {
            return mode == GameType.CREATIVE;
        }
        if (FlightSourceIds.VANILLA_SPECTATOR.equals(sourceId)) {
            return mode == GameType.SPECTATOR;
        }
        PlayerFlightState state = STATES.get(player.m_20148_());
        return state != null && state.sources.containsKey(sourceId);
    }

    /**
     * The vanilla id comes first, then stored ids in ascending order; sources failing isStillValid
     * still appear here until the next reconcile.
     */
    public static Set<String> activeSources(ServerPlayer player) {
        PlayerFlightState state = STATES.get(player.m_20148_());
        LinkedHashSet<String> active = new LinkedHashSet<>();
        GameType mode = player.f_8941_.m_9290_();
        if (mode == GameType.CREATIVE) {
            active.add(FlightSourceIds.VANILLA_CREATIVE);
        }
        if (mode == GameType.SPECTATOR) {
            active.add(FlightSourceIds.VANILLA_SPECTATOR);
        }
        if (state != null) {
            active.addAll(state.sources.keySet());
        }
        return active.isEmpty() ? Set.of() : Collections.unmodifiableSet(active);
    }

    public static void reconcile(ServerPlayer player) {
        PlayerFlightState state = state(player);
        state.sources.values().removeIf(source -> !source.isStillValid(player));
        GameType mode = player.f_8941_.m_9290_();
        boolean vanilla = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        boolean grantsMayfly = state.sources.values().stream().anyMatch(FlightSource::grantsMayfly);
        boolean forceFlying = state.sources.values().stream().anyMatch(FlightSource::forcesFlying);
        boolean mayfly = vanilla || grantsMayfly;
        Abilities abilities = player.m_150110_();
        // Captures f_35935_ only on the reconcile where forcing starts, so it can be restored when
        // forcing stops.
        if (forceFlying && !state.forceFlyingActive) {
            state.flyingBeforeForce = abilities.f_35935_;
        }
        // Forced means flying. On the first reconcile after forcing ends, forceFlyingActive is
        // still true, so the pre-force value is restored if mayfly holds; otherwise current flight
        // is kept only while mayfly holds. Example: a grounded player with a mayfly source is
        // forced up; when forcing ends flyingBeforeForce is false, so they stop flying.
        boolean flying = forceFlying || (state.forceFlyingActive ? mayfly && state.flyingBeforeForce : mayfly && abilities.f_35935_);
        state.forceFlyingActive = forceFlying;
        float targetFlyingSpeed = resolveFlyingSpeed(player, state.sources);
        // When all three values already match, nothing is written and m_6885_ is skipped.
        boolean changed = abilities.f_35936_ != mayfly
                || abilities.f_35935_ != flying
                || Float.compare(abilities.m_35942_(), targetFlyingSpeed) != 0;
        if (!changed) {
            return;
        }
        abilities.f_35936_ = mayfly;
        abilities.f_35935_ = flying;
        abilities.m_35943_(targetFlyingSpeed);
        player.m_6885_();
    }

    /**
     * With reconcile, state() recreates an empty entry, so for example a survival player ends with
     * mayfly and flying false and speed 0.05.
     */
    public static void clear(ServerPlayer player, boolean reconcileAfterClearing) {
        STATES.remove(player.m_20148_());
        if (reconcileAfterClearing) {
            reconcile(player);
        }
    }

    /**
     * The highest-priority OVERRIDE is the base, with ties going to the smaller id, so
     * registration order never matters; every MULTIPLY source then scales it, and other operations
     * are ignored. Example: an override of 0.1 with multipliers 2 and 3 gives 0.6; a multiplier of
     * 50 on the default gives 2.5, clamped to 1.0.
     */
    private static float resolveFlyingSpeed(ServerPlayer player, Map<String, FlightSource> sources) {
        FlightSource override = null;
        for (FlightSource source : sources.values()) {
            if (source.speedOperation() != FlightSpeedOperation.OVERRIDE) {
                continue;
            }
            if (override == null
                    || source.priority() > override.priority()
                    || source.priority() == override.priority()
                    && source.id().compareTo(override.id()) < 0) {
                override = source;
            }
        }
        float speed = override == null
                ? DEFAULT_FLYING_SPEED
                : validValue(override.speedValue(player), DEFAULT_FLYING_SPEED);
        for (FlightSource source : sources.values()) {
            if (source.speedOperation() == FlightSpeedOperation.MULTIPLY) {
                speed *= validValue(source.speedValue(player), 1f);
            }
        }
        return Math.max(MIN_FLYING_SPEED, Math.min(MAX_FLYING_SPEED, speed));
    }

    /**
     * NaN, infinities, zero and negatives fall back; a fallback of 1 turns a bad multiplier into a
     * no-op.
     */
    private static float validValue(float value, float fallback) {
        return Float.isFinite(value) && value > 0f ? value : fallback;
    }

    private static PlayerFlightState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerFlightState());
    }

    /**
     * LOWEST priority, so changes made by earlier tick listeners apply in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    /**
     * HIGHEST priority wipes the state before lower-priority listeners of this event run, so
     * sources they register survive.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    /**
     * flyingBeforeForce is read only while forceFlyingActive is true.
     */
    private static final class PlayerFlightState {
        private final Map<String, FlightSource> sources = new TreeMap<>();
        private boolean forceFlyingActive;
        private boolean flyingBeforeForce;
    }
}

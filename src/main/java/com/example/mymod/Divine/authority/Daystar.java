/*
 * Runs a per-player flight mode whose on/off state lives in static collections keyed by player
 * UUID and shared across the server. Calls to toggle only queue a request, and the end-of-tick
 * handler applies at most one queued request per player per tick, entering or leaving the mode.
 * Entering registers the shared flight source with FlightSourceManager, reconciles, and broadcasts
 * a DaystarStatePacket. Leaving undoes those steps. While the mode is on, high-priority handlers
 * cancel attacks, block breaks, some interactions and item-use starts. Losing eligibility or
 * taking entity-caused damage ends the mode, and lifecycle events wipe both the active flag and
 * any queued toggles.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toggled celestial flight for godform path 2: while flying, an overriding flight speed is
 * applied, and attacking, block breaking, interaction and item use are blocked. Damage from
 * any entity ends it.
 *
 * Toggles are queued and applied one per tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class Daystar {

    /**
     * Players currently in the mode; every cancel handler and SOURCE.isStillValid read it.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();

    /** Queued toggles per player, capped at 8. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    /**
     * Returned as the speed for every player, paired with the OVERRIDE operation.
     */
    private static final float CELESTIAL_FLY_SPEED = 0.15f;

    /**
     * One instance serves all players; exit removes it by id, and isStillValid turns false once
     * the player leaves ACTIVE or stops being eligible.
     */
    private static final FlightSource SOURCE = new FlightSource() {
        @Override public String id() { return FlightSourceIds.GODFORM_AZURE; }
        @Override public FlightSpeedOperation speedOperation() { return FlightSpeedOperation.OVERRIDE; }
        @Override public float speedValue(ServerPlayer player) { return CELESTIAL_FLY_SPEED; }
        @Override public int priority() { return 100; }
        @Override public boolean isStillValid(ServerPlayer player) {
            return ACTIVE.contains(player.m_20148_()) && eligible(player);
        }
    };

    private Daystar() {}

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.contains(player.m_20148_());
    }

    /**
     * All five checks must pass, including path exactly 2; the same test gates entry and is re-run
     * each tick and on equipment change.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.m_6084_()
                && GodformAuthority.godified(player)
                && GodformAuthority.path(player) == 2
                && player.m_150110_().f_35935_
                && !player.m_20096_();
    }

    /**
     * Adds one queued toggle, capped at 8, so ten quick calls leave 8 that drain over the next 8
     * ticks, alternating enter and exit.
     */
    public static void toggle(ServerPlayer player) {
        PENDING.merge(player.m_20148_(), 1, (count, added) -> Math.min(8, count + added));
    }

    private static void enter(ServerPlayer player) {
        // An ineligible enter returns silently, yet the tick has already used up the queued
        // toggle.
        if (!eligible(player)) return;
        ACTIVE.add(player.m_20148_());
        player.m_5810_();
        FlightSourceManager.register(player, SOURCE);
        FlightSourceManager.reconcile(player);
        broadcast(player, true);
    }

    public static void exit(ServerPlayer player) {
        exit(player, true);
    }

    private static void exit(ServerPlayer player, boolean reassert) {
        // The source is removed even when the player was not active, which drops a stale
        // registration; no packet is sent in that case.
        boolean was = ACTIVE.remove(player.m_20148_());
        FlightSourceManager.remove(player, SOURCE.id());
        if (!was) return;
        // Reassert is false on logout and clone, where no reconcile is run for the departing
        // player.
        if (reassert) {
            FlightSourceManager.reconcile(player);
        }
        broadcast(player, false);
    }

    private static void broadcast(ServerPlayer player, boolean active) {
        // Sends the entity id and the flag to players tracking this one and to the player itself.
        ModMessages.sendToTrackingAndSelf(new DaystarStatePacket(player.m_19879_(), active), player);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts only at the end phase and only for server players.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // This check runs before the queue, so a player who just lost eligibility is dropped here
        // and a pending toggle then tries to enter, which fails on the same check.
        if (isActive(player) && !eligible(player)) {
            exit(player);
        }
        Integer pending = PENDING.get(player.m_20148_());
        if (pending != null) {
            // A count of 3 becomes 2 and stays queued; a count of 1 is removed outright.
            if (pending <= 1) PENDING.remove(player.m_20148_());
            else PENDING.put(player.m_20148_(), pending - 1);
            if (isActive(player)) exit(player); else enter(player);
        }
        if (isActive(player) && player.m_6117_()) {
            player.m_5810_();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The negated comparison also returns on NaN, as well as on zero or negative damage.
        if (!(event.getAmount() > 0.0f)) return;
        // Damage whose source reports neither entity leaves the mode on.
        if (event.getSource().m_7639_() == null && event.getSource().m_7640_() == null) return;
        exit(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;
        // HIGHEST priority lets the cancel happen before lower-priority listeners run.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(net.minecraftforge.event.entity.player.PlayerInteractEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;
        // Only these five interaction kinds are cancelled; other PlayerInteractEvent subclasses
        // pass through.
        if (event instanceof net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock
                || event instanceof net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock
                || event instanceof net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem
                || event instanceof net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract
                || event instanceof net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific) {
            event.setCanceled(true);
            // Besides cancelling, FAIL is set as the result handed back for the interaction.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isActive(player)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void equipment(net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Changing equipment can change eligibility, so the check runs here rather than waiting
        // for the next tick.
        if (isActive(player) && !eligible(player)) {
            exit(player);
        }
    }

    private static void clear(ServerPlayer player) {
        clear(player, true);
    }

    private static void clear(ServerPlayer player, boolean reassert) {
        // Queued toggles are dropped first so a later tick cannot re-enter the mode after a reset.
        PENDING.remove(player.m_20148_());
        exit(player, reassert);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player, false);
    }

    @SubscribeEvent
    public static void dimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void clonePlayer(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // ACTIVE is static state, not attachment data: without this a respawn would hand
        // the brightened-flight status forward into the new body.
        if (event.getOriginal() instanceof ServerPlayer old) clear(old, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // A fresh login must not inherit a stale cast from a session that never saw the logout hook.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            // Exit only broadcasts when the player was active, so this unconditional false makes
            // sure viewers see the mode off.
            broadcast(player, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            broadcast(player, false);
        }
    }

    @SubscribeEvent
    public static void tracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
        if (!(event.getTarget() instanceof ServerPlayer watched)) return;
        // A player who starts tracking another gets the current flag at once, since state
        // broadcasts go only to players already tracking.
        ModMessages.sendToPlayer(new DaystarStatePacket(watched.m_19879_(), isActive(watched)), watcher);
    }

    @SubscribeEvent
    public static void stopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        // Each online player is exited with a reconcile, then both collections are cleared so
        // entries of players no longer online are dropped too.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            exit(player);
        }
        ACTIVE.clear();
        PENDING.clear();
    }
}

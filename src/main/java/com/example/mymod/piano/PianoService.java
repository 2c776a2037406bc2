package com.example.mymod.piano;

import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side piano rules: role gating, key budget, playing pose, play-along. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PianoService {

    private PianoService() {}

    /** Rebroadcasts a validated key event: type 0..4, a playable pitch for
     *  types 0 and 1, velocity clamped to 1..127. */
    static void key(ServerPlayer player, int type, int pitch, int velocity) {
        if (type < 0 || type > 4) return;
        if ((type == 0 || type == 1)
                && !PianoBank.playable(pitch)) return;
        // type 4 skips the role gate; every event spends budget
        if (type != 4 && !allowed(player)) return;
        if (!spend(player)) return;
        int vel = Math.max(1, Math.min(127, velocity));
        ModMessages.sendToTrackingEntity(
                new PianoPackets.Heard(player.m_19879_(), type, pitch, vel), player);
    }

    /** Starts (play with a non-empty piece) or stops a player's music-box
     *  schedule. A named piece needs the role gate and must be known to the
     *  player; every request spends budget. The schedule is kept server-side so
     *  observers who start tracking later can be synced to it. */
    static void auto(ServerPlayer player, String piece, int offsetMs, boolean play) {
        // An empty piece is a stop request, so it skips the role gate and a player who lost the
        // role can still silence their own schedule.
        if (!piece.isEmpty() && (!allowed(player) || !PianoSheetService.known(player, piece))) return;
        if (!spend(player)) return;
        // Play with an empty piece is treated as a stop.
        if (play && !piece.isEmpty()) {
            // Replaces any earlier schedule; starting at the current tick makes the position begin
            // at offsetMs.
            RADIO.put(player.m_20148_(), new Radio(piece, offsetMs, player.m_284548_().m_46467_()));
        } else {
            RADIO.remove(player.m_20148_());
        }
        ModMessages.sendToTrackingEntity(
                new PianoPackets.AutoHeard(player.m_19879_(), piece, offsetMs, play), player);
    }

    /** One player's server-side music-box schedule. {@code since} maps server
     *  ticks onto the piece's clock and is shifted forward by every pause. */
    private static final class Radio {
        final String piece;
        final int offsetMs;
        /** Server tick matching offsetMs; pushed forward by pauses. */
        long since;
        /** Server tick until which the schedule is paused; extensions take the
         *  later end. */
        long pausedUntil;
        /** Observers who started tracking during a pause; synced when it ends. */
        final Set<UUID> waiting = new HashSet<>();

        Radio(String piece, int offsetMs, long since) {
            this.piece = piece;
            this.offsetMs = offsetMs;
            this.since = since;
        }

        /** Position in ms at server tick {@code now}. */
        int now(long now) {
            // Example: offsetMs 1000, since 200, now 300, no pause gives 1000 + 100 * 50 = 6000
            // ms. During a pause, pausedUntil stands in for now, so the position stays frozen. The
            // clamp keeps the int cast from wrapping on very long runs.
            return (int) Math.min(Integer.MAX_VALUE,
                    offsetMs + (Math.max(now, pausedUntil) - since) * 50L);
        }
    }

    private static final Map<UUID, Radio> RADIO = new HashMap<>();

    /** Pauses a running schedule for {@code ticks} ticks, extending rather than
     *  restarting a pause that is still going. */
    static void pauseRadio(ServerPlayer player, int ticks) {
        Radio radio = RADIO.get(player.m_20148_());
        if (radio == null || ticks <= 0) return;
        long now = player.m_284548_().m_46467_();
        // A pause still running is extended from its end. Example: pausedUntil 340 and a 40-tick
        // pause at tick 320 give pausedAt 340 and a new end at 360.
        long pausedAt = Math.max(now, radio.pausedUntil);
        radio.pausedUntil = Math.max(pausedAt, now + ticks);
        // Shifting since by exactly the added pause time keeps the position continuous. In the
        // example, since moves by 20; a request shorter than the remaining pause moves nothing.
        radio.since += radio.pausedUntil - pausedAt;
    }

    /** Sends one player's schedule, at its current position, to one viewer;
     *  an unknown or finished piece sends nothing. */
    private static void syncRadio(ServerPlayer player, ServerPlayer viewer, Radio radio, long now) {
        PianoScore score = PianoScore.get(radio.piece);
        int at = radio.now(now);
        // A position at or past the piece length counts as finished.
        if (score == null || at >= score.length()) return;
        ModMessages.sendToPlayer(
                new PianoPackets.AutoHeard(player.m_19879_(), radio.piece, at, true), viewer);
    }

    /** Drops a running schedule and silences it for trackers; does nothing when
     *  none was running. */
    private static void radioOff(ServerPlayer player) {
        if (RADIO.remove(player.m_20148_()) == null) return;
        ModMessages.sendToTrackingEntity(
                new PianoPackets.AutoHeard(player.m_19879_(), "", 0, true), player);
    }

    /**
     * Unlike radioOff, this always broadcasts the stop, even when no schedule was running.
     */
    static void stopAuto(ServerPlayer player) {
        RADIO.remove(player.m_20148_());
        ModMessages.sendToTrackingEntity(
                new PianoPackets.AutoHeard(player.m_19879_(), "", 0, false), player);
    }

    private static final Map<UUID, PianoPackets.Seated> SEATS = new HashMap<>();

    /** Sits or stands a player. Sitting needs the role gate and interrupts
     *  charging; standing is always accepted. */
    static void seat(ServerPlayer player, boolean sit) {
        if (sit && !allowed(player)) return;
        // Removing first lets a repeated sit replace the stored pose with the current position.
        PianoPackets.Seated prev = SEATS.remove(player.m_20148_());
        if (sit) {
            PianoChargeService.interrupt(player);
            // The stored position is the anchor for the movement check in onTick.
            PianoPackets.Seated now = new PianoPackets.Seated(player.m_19879_(), true,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_());
            SEATS.put(player.m_20148_(), now);
            ModMessages.sendToTrackingEntity(now, player);
        } else if (prev != null) {
            // rebroadcast only on an actual seated to standing transition
            ModMessages.sendToTrackingEntity(off(player), player);
        }
    }

    private static PianoPackets.Seated off(ServerPlayer player) {
        return new PianoPackets.Seated(player.m_19879_(), false, 0, 0, 0, 0);
    }

    /** Removes the seat and broadcasts the stand only when the player was
     *  seated. */
    private static void standUp(ServerPlayer player) {
        if (SEATS.remove(player.m_20148_()) == null) return;
        // Also sent to the player itself, unlike the stand broadcast in seat.
        ModMessages.sendToTrackingAndSelf(off(player), player);
    }

    /** Stops the schedule once the hymn is no longer held or the player died,
     *  syncs waiting observers after a pause, and every 10 ticks stands the
     *  player up if they moved off the seat, lost the role or died. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in two phases and on both sides; only the server END phase is handled,
        // so work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side.isClient()) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        Radio radio = RADIO.get(player.m_20148_());
        if (radio != null) {
            if (DawnHymnItem.holding(player) && player.m_6084_()) {
                // viewers parked during a pause are synced once it is over
                if (!radio.waiting.isEmpty()
                        && player.m_284548_().m_46467_() >= radio.pausedUntil) {
                    long now = player.m_284548_().m_46467_();
                    // Waiting viewers who are offline or in another dimension are dropped unsynced
                    // when the set is cleared.
                    for (UUID waitingId : radio.waiting) {
                        ServerPlayer viewer = player.f_8924_.m_6846_().m_11259_(waitingId);
                        if (viewer != null && viewer.m_9236_() == player.m_9236_()) {
                            syncRadio(player, viewer, radio, now);
                        }
                    }
                    radio.waiting.clear();
                }
            } else {
                // Covers death as well as no longer holding the hymn; trackers are told to stop.
                radioOff(player);
            }
        }
        if (player.f_19797_ % 10 != 0) return;
        PianoPackets.Seated seated = SEATS.get(player.m_20148_());
        if (seated == null) return;
        double dx = player.m_20185_() - seated.x();
        double dz = player.m_20189_() - seated.z();
        // Horizontal drift is compared squared, so more than one block away stands the player up.
        // Height is checked separately with the same 1.0 limit.
        if (dx * dx + dz * dz > 1.0 || Math.abs(player.m_20186_() - seated.y()) > 1.0
                || !allowed(player) || !player.m_6084_()) {
            standUp(player);
        }
    }

    /** Replays seat and schedule to a player who starts tracking a pianist;
     *  live broadcasts only reach players already tracking. */
    @SubscribeEvent
    public static void onTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer player)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        PianoPackets.Seated seated = SEATS.get(player.m_20148_());
        if (seated != null) ModMessages.sendToPlayer(seated, viewer);
        Radio radio = RADIO.get(player.m_20148_());
        if (radio != null) {
            long now = player.m_284548_().m_46467_();
            // during a pause the viewer waits until it ends
            if (now < radio.pausedUntil) radio.waiting.add(viewer.m_20148_());
            else syncRadio(player, viewer, radio, now);
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        // Keeps a viewer who stopped tracking mid-pause from being synced later.
        Radio radio = RADIO.get(event.getTarget().m_20148_());
        if (radio != null) radio.waiting.remove(event.getEntity().m_20148_());
    }

    /** Changing dimension stands the player up and drops the schedule. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            standUp(player);
            // Dropped without a broadcast.
            RADIO.remove(player.m_20148_());
        }
    }

    static boolean seated(ServerPlayer player) { return SEATS.containsKey(player.m_20148_()); }

    /** Only hymn holders and ops (permission level 2) may play. */
    private static boolean allowed(ServerPlayer player) {
        return DawnHymnItem.holding(player) || player.m_20310_(2);
    }

    static final int PER_SECOND = 48;
    private static final Map<UUID, int[]> BUDGET = new HashMap<>();

    /** Counts one action against the player's per-second budget. */
    private static boolean spend(ServerPlayer player) {
        // 20 ticks make one budget window; for example, ticks 40 to 59 all fall in window 2.
        long sec = player.m_284548_().m_46467_() / 20L;
        int[] b = BUDGET.computeIfAbsent(player.m_20148_(), k -> new int[2]);
        // The counter resets whenever the window changes.
        if (b[0] != (int) sec) { b[0] = (int) sec; b[1] = 0; }
        // Rejected actions still raise the count; the 49th action in a window is the first
        // refused.
        return ++b[1] <= PER_SECOND;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The schedule is dropped here without a broadcast.
        BUDGET.remove(event.getEntity().m_20148_());
        RADIO.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) standUp(player);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Static maps would otherwise carry entries into the next server started in the same JVM.
        BUDGET.clear();
        SEATS.clear();
        RADIO.clear();
    }

    /** /fwpiano (ops only) opens the piano screen; the sheets subtree comes
     *  from PianoSheetCommands. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("fwpiano")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ModMessages.sendToPlayer(new PianoPackets.Open(true), player);
                            return 1;
                        })
                        .then(PianoSheetCommands.sheets()));
    }
}

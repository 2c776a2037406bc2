/*
 * Tracks a server-side hold-and-release charge for each player, fed through input by phase codes:
 * 0 starts a charge, 1 releases it and may launch a note, and 2 ends it without one. At most one
 * phase change is applied per tick per player. The first input is applied at once, and later ones
 * wait in a short per-player queue that onPlayerTick drains one entry per tick. An open charge
 * stays valid only while the level, held stack, selected slot and dungeon task scope still match
 * the press and PianoComboService.able passes; otherwise it is interrupted. Ending a charge
 * finishes its effect registration and broadcasts a ChargeHeard end packet, and lifecycle events
 * tear the state down.
 */
package com.example.mymod.piano;

import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PianoChargeService {
    /**
     * Caps the pending inputs per player; an input that arrives while four are already waiting is
     * dropped.
     */
    private static final int INPUT_BUFFER = 4;
    /**
     * Entries are created on an accepted phase 0 input and removed by onPlayerTick once no charge
     * is open, nothing is queued and no transition happened in the current tick.
     */
    private static final Map<UUID, InputState> INPUTS = new HashMap<>();

    private PianoChargeService() {
    }

    /**
     * True between an accepted press and the end of that charge; onTracking uses it to update new
     * viewers.
     */
    static boolean charging(ServerPlayer player) {
        InputState state = INPUTS.get(player.m_20148_());
        return state != null && state.start != null;
    }

    /**
     * A release or cancel that arrives with no state is dropped, because no charge can be open to
     * end.
     */
    static void input(ServerPlayer player, int phase) {
        if (phase < 0 || phase > 2) {
            return;
        }
        InputState state = INPUTS.get(player.m_20148_());
        if (state == null && phase != 0) {
            return;
        }
        // Ticks are compared as ints against lastTransition, which starts at Integer.MIN_VALUE so
        // that a fresh state applies its first input immediately.
        int tick = player.f_8924_.m_129921_();
        if (state == null) {
            state = new InputState();
            INPUTS.put(player.m_20148_(), state);
        }
        // Apply now only if nothing is waiting and no transition happened this tick; otherwise
        // queue it, skipping a phase equal to the last queued one so that repeats collapse.
        // Example: a start and a release arriving in the same tick apply the start now and the
        // release on a later tick, with the held time still taken from their arrival ticks.
        if (state.queued.isEmpty() && state.lastTransition != tick) {
            consume(player, state, new Input(player, phase, tick));
        } else if (state.queued.size() < INPUT_BUFFER
                && (state.queued.isEmpty() || state.queued.getLast().phase != phase)) {
            state.queued.addLast(new Input(player, phase, tick));
        }
    }

    /**
     * lastTransition is stamped first, so even an ignored or rejected input uses up this tick's
     * single transition.
     */
    private static void consume(ServerPlayer player, InputState state, Input input) {
        state.lastTransition = player.f_8924_.m_129921_();
        if (input.phase == 0) {
            // A second start during a charge is ignored rather than restarting the hold.
            if (state.start != null) {
                return;
            }
            // Queued inputs can be applied ticks after capture, so the press must still match the
            // player now; beginCharge is asked only when both checks pass.
            if (input.canHold(player)
                    && input.sameAttempt(player)
                    && PianoComboService.beginCharge(player, player.m_284548_().m_46467_())) {
                state.start = input;
                state.lastPosition = player.m_20182_();
                // The registration's callback interrupts this charge, and endCharge finishes the
                // registration.
                state.registration = DungeonPersistentEffects.register(player, () -> interrupt(player));
                ModMessages.sendToTrackingEntity(new PianoPackets.ChargeHeard(player.m_19879_(), 0), player);
            } else {
                reject(player);
            }
            return;
        }
        Input start = state.start;
        if (start == null) {
            return;
        }
        // The charge is compared both with the press and with this input's snapshot; any mismatch
        // turns the release into an interruption.
        if (!start.canHold(player) || !input.canHold(player) || !start.sameAttempt(player)) {
            interrupt(player);
            return;
        }
        // Held time is the difference between arrival ticks. Phase 2 never yields a kind, and a
        // phase 1 release for which stage returns null counts as unnoted.
        PianoCharge.Kind kind = input.phase == 1 ? PianoCharge.stage(input.received - start.received) : null;
        endCharge(player, state, input.phase == 1 && kind == null);
        if (kind != null) {
            PianoNoteFlight.launch(player, kind, input.eye, input.direction);
        }
    }

    private static void reject(ServerPlayer player) {
        ModMessages.sendToPlayer(new PianoPackets.ChargeHeard(player.m_19879_(), -1), player);
    }

    /**
     * Callers must have an open charge, since start.level and registration are read and cleared
     * unconditionally.
     */
    private static void endCharge(ServerPlayer player, InputState state, boolean unnoted) {
        ServerLevel level = state.start.level;
        state.start = null;
        state.registration.finish();
        state.registration = null;
        PianoPackets.ChargeHeard end = new PianoPackets.ChargeHeard(player.m_19879_(), -1);
        // If the player has left the level where the charge began, viewers there are reached by
        // position instead: everyone within 64 blocks of the last recorded position in that level.
        if (player.m_9236_() == level) {
            ModMessages.sendToTrackingEntity(end, player);
        } else {
            Vec3 position = state.lastPosition;
            ModMessages.sendToAllAround(
                    end,
                    level.m_46472_(),
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    64.0);
        }
        if (unnoted && !player.m_9232_()) {
            reject(player);
        }
    }

    /**
     * Does nothing when the player has no state; any open charge ends as unnoted.
     */
    static void interrupt(ServerPlayer player) {
        InputState state = INPUTS.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // Clearing the queue first keeps a pending release from being applied after the
        // interruption.
        state.queued.clear();
        if (state.start != null) {
            endCharge(player, state, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        InputState state = INPUTS.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // Each end-of-tick check refreshes lastPosition, which endCharge needs after a level
        // change; a failed check interrupts the charge.
        if (state.start != null) {
            if (state.start.canHold(player) && state.start.sameAttempt(player)) {
                state.lastPosition = player.m_20182_();
            } else {
                interrupt(player);
            }
        }
        int tick = player.f_8924_.m_129921_();
        // At most one queued input is applied per tick, and only if no transition already happened
        // in this tick.
        if (!state.queued.isEmpty() && state.lastTransition != tick) {
            consume(player, state, state.queued.removeFirst());
        }
        // Idle state is dropped only after a tick with no transition, so a second input in the
        // same tick still sees lastTransition and is queued instead of applied.
        if (state.start == null && state.queued.isEmpty() && state.lastTransition != tick) {
            INPUTS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PianoNoteFlight.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer player
                && event.getEntity() instanceof ServerPlayer viewer
                && charging(player)) {
            ModMessages.sendToPlayer(new PianoPackets.ChargeHeard(player.m_19879_(), 0), viewer);
        }
    }

    /**
     * Starting any item use cancels the charge; LOWEST priority runs after other handlers, and
     * without receiveCanceled a cancelled use never reaches here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interrupt(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Shared teardown for death, dimension change and logout: interrupt ends and announces any
     * charge, then the entry and the player's note flights are removed.
     */
    private static void clear(ServerPlayer player) {
        interrupt(player);
        INPUTS.remove(player.m_20148_());
        PianoNoteFlight.clear(player);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        INPUTS.values().forEach(state -> {
            if (state.registration != null) {
                state.registration.finish();
            }
        });
        INPUTS.clear();
        PianoNoteFlight.stop(event.getServer());
    }

    /**
     * Snapshot of the player taken when an input arrives; eye and direction are captured only for
     * phase 1, the only phase that launches a note.
     */
    private record Input(
            int phase,
            long received,
            ServerLevel level,
            UUID attempt,
            ItemStack weapon,
            int slot,
            Vec3 eye,
            Vec3 direction) {
        Input(ServerPlayer player, int phase, long received) {
            this(
                    phase,
                    received,
                    player.m_284548_(),
                    DungeonParticipation.taskScope(player.m_20148_()).orElse(null),
                    player.m_21205_(),
                    player.m_150109_().f_35977_,
                    phase == 1 ? player.m_146892_() : null,
                    phase == 1 ? player.m_20154_() : null);
        }

        /**
         * The level and held stack are compared by reference, so switching to an equal but
         * distinct stack still breaks the hold.
         */
        boolean canHold(ServerPlayer player) {
            return level == player.m_284548_()
                    && weapon == player.m_21205_()
                    && slot == player.m_150109_().f_35977_
                    && PianoComboService.able(player);
        }

        /**
         * Either scope may be null; Objects.equals treats two nulls as the same attempt.
         */
        boolean sameAttempt(ServerPlayer player) {
            return Objects.equals(attempt, DungeonParticipation.taskScope(player.m_20148_()).orElse(null));
        }
    }

    /**
     * registration is non-null exactly while start is, because consume sets both together and
     * endCharge clears both.
     */
    private static final class InputState {
        final ArrayDeque<Input> queued = new ArrayDeque<>();
        int lastTransition = Integer.MIN_VALUE;
        Input start;
        DungeonPersistentEffects.Registration registration;
        Vec3 lastPosition;
    }
}

package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberTournament;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side arena effects: seeds thrown from the coaches during the draw, units
 * materialising at their birth time, dying units burning to ash, and their souls flying
 * to the side's braziers.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaEchoes {

    /**
     * SEED flights go from a coach to a slot's spot during the draw; SOUL flights go from an ashed
     * body to a brazier.
     */
    private enum Kind {
        SEED,
        SOUL
    }

    /** Something arcing from one point to another over a fixed duration. */
    private static final class Flight {
        final ArenaEchoes.Kind kind;
        final EmberArenaKinds.Side side;
        final Vec3 from;
        final Vec3 to;
        final long start;
        final long duration;
        /**
         * Used only by SEED flights: after landing, a seed stays at its target until this
         * wall-clock time, in ms.
         */
        long hangUntil;

        Flight(ArenaEchoes.Kind kind, EmberArenaKinds.Side side, Vec3 from, Vec3 to, long start, long duration) {
            this.kind = kind;
            this.side = side;
            this.from = from;
            this.to = to;
            this.start = start;
            this.duration = duration;
        }

        /** Position at the given time: smoothstep along the line, lifted by a sine arc. */
        Vec3 at(long now) {
            double t = Mth.m_14008_((double) (now - this.start) / this.duration, 0.0, 1.0);
            Vec3 flat = this.from.m_165921_(this.to, t * t * (3.0 - 2.0 * t));
            // The arc peaks at 28% of the straight distance, halfway through: a 10-block flight
            // rises 2.8 blocks at t = 0.5.
            double arc = this.from.m_82554_(this.to) * 0.28;
            return flat.m_82520_(0.0, Math.sin(t * Math.PI) * arc, 0.0);
        }
    }

    private static final List<ArenaEchoes.Flight> FLIGHTS = new ArrayList<>();
    private static final Map<Integer, Long> BIRTH = new HashMap<>(); // when each unit becomes visible
    private static final Set<Integer> RISEN = new HashSet<>(); // units whose appearance has been played

    private ArenaEchoes() {}

    private static boolean series() {
        return ArenaSeries.active() && ArenaVenue.shown();
    }

    /** Braziers that should be alight at this instant for one side.
     *
     * <p>During the first deal of a draw (birth map still empty) this counts the slots whose
     * lot has come up. Outside opening and intermission it counts the side's living and
     * dying units plus souls still in flight, capped at six. */
    static int burning(EmberArenaKinds.Side side) {
        EmberTournamentPacket round = ArenaSeries.state();
        if (round == null) return 0;
        if (round.stage() == EmberArenaKinds.Stage.DRAW && ArenaEchoes.BIRTH.isEmpty()) {
            List<Integer> mine = side == EmberArenaKinds.Side.LEFT ? round.left() : round.right();
            int lit = 0;
            for (int slot = 0; slot < mine.size(); slot++) {
                if (ArenaEchoes.drawTick() >= ArenaEchoes.lot(round, side, slot)) lit++;
            }
            return lit;
        }
        if (round.stage() == EmberArenaKinds.Stage.OPENING
            || round.stage() == EmberArenaKinds.Stage.INTERMISSION) return 0;
        int alive = 0;
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (state != null && mc.f_91073_ != null) {
            for (EmberArenaStatePacket.UnitView view : state.units()) {
                // Ashed units stay in the state packet until the server drops them, so GONE has to
                // be skipped here.
                if (view.side() != side.ordinal() || ArenaEchoes.GONE.contains(view.entityId())) continue;
                // Dying but not yet ashed still counts as alight:
                // the soul rises on completion, not at onset.
                if (ArenaEchoes.DYING.containsKey(view.entityId())) {
                    alive++;
                } else if (mc.f_91073_.m_6815_(view.entityId()) instanceof LivingEntity living
                        && living.m_6084_()) {
                    alive++;
                }
            }
        }
        // Souls still in flight keep their brazier lit until they land.
        return Math.min(6, alive + ArenaEchoes.INFLIGHT[side.ordinal()]);
    }

    /** Ticks since the current stage began. */
    private static double drawTick() {
        // Converts wall-clock ms to game ticks at 50 ms each: 1000 ms after the stage starts gives
        // 20.0.
        return (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
    }

    /** Draw tick at which a side's slot is dealt. */
    private static int lot(EmberTournamentPacket round, EmberArenaKinds.Side side, int slot) {
        return ArenaSeries.plan().lot(side.ordinal(), slot);
    }

    /** Where a side's slot stands on the field. */
    static Vec3 spot(EmberTournamentPacket round, EmberArenaKinds.Side side, int slot) {
        List<Integer> mine = side == EmberArenaKinds.Side.LEFT ? round.left() : round.right();
        List<Vec3> spots = EmberTournament.formation(mine.stream()
            .map(idx -> EmberArenaKinds.Unit.values()[Math.floorMod(idx, EmberArenaKinds.Unit.values().length)])
            .toList(), side);
        // A slot beyond the formation falls back to the arena middle.
        return slot < spots.size() ? ArenaVenue.middle().m_82549_(spots.get(slot)) : ArenaVenue.middle();
    }

    private static final long ASH_MS = 3300;

    private static final Map<Integer, Long> DYING = new HashMap<>();   // when each dying unit turns to ash
    private static final Map<Integer, Vec3> DYING_AT = new HashMap<>(); // where the dying unit is
    private static final java.util.Set<Integer> GONE = new java.util.HashSet<>(); // fully ashed
    private static final java.util.Set<Integer> LAUNCHED = new java.util.HashSet<>(); // draw seeds already in the air this round

    /** Spawn order alternates sides. */
    static int order(EmberArenaKinds.Side side, int slot) {
        // Left slots take even orders and right slots odd ones: left 0 → 0, right 0 → 1, left 1 →
        // 2.
        return slot * 2 + side.ordinal();
    }

    /** When the unit at the given spawn order appears. */
    static long birthTime(int order) {
        // The first unit appears 250 ms after the plan's spawn tick, and each further order adds
        // 150 ms. With spawn 40, order 3 appears 2000 + 250 + 450 = 2700 ms after the stage
        // starts.
        return ArenaSeries.stageAt() + ArenaSeries.plan().spawn() * 50L + 250L + order * 3 * 50L;
    }

    /** Records birth times for newly placed units during a draw; clears everything once no series runs. */
    static void onState(EmberArenaStatePacket packet) {
        EmberTournamentPacket round = ArenaSeries.state();
        if (round == null || !ArenaSeries.active()) {
            ArenaEchoes.BIRTH.clear();
            ArenaEchoes.GONE.clear();
            ArenaEchoes.DYING.clear();
            ArenaEchoes.DYING_AT.clear();
            return;
        }
        // Birth times are only taken from edit-state packets during a draw. Later packets keep the
        // times already recorded.
        if (round.stage() != EmberArenaKinds.Stage.DRAW || packet.state() != EmberArenaKinds.State.EDIT) return;
        int left = 0;
        int right = 0;
        for (EmberArenaStatePacket.UnitView view : packet.units()) {
            // Units that already have a birth time keep it and take no slot, so the slots are
            // numbered among this packet's new units in list order.
            if (view.entityId() < 0 || ArenaEchoes.BIRTH.containsKey(view.entityId())) continue;
            EmberArenaKinds.Side side = view.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
            int slot = side == EmberArenaKinds.Side.LEFT ? left++ : right++;
            ArenaEchoes.BIRTH.put(view.entityId(), ArenaEchoes.birthTime(ArenaEchoes.order(side, slot)));
        }
    }

    /** Marks a unit as dying; it turns to ash after ASH_MS. */
    static void fall(int entityId) {
        if (!series()) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket.UnitView view = ArenaBroadcast.view(entityId);
        Entity body = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        // A unit is marked dying only once, and never after it has ashed.
        if (view == null || body == null || GONE.contains(entityId) || DYING.containsKey(entityId)) return;
        DYING.put(entityId, Util.m_137550_() + ASH_MS);
        // The dying position starts one block above the feet; tickDying then moves it to the
        // body's centre each tick.
        DYING_AT.put(entityId, body.m_20182_().m_82520_(0, 1.0, 0));
        EmberArenaKinds.Side side = view.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        ArenaCoaches.fell(side, ArenaBroadcast.unit(view) == EmberArenaKinds.Unit.KING || ArenaBroadcast.unit(view).unique);
    }

    /** The irreversible end: everything this fighter had left, once, at the right time. */
    private static void ash(int entityId) {
        Minecraft.m_91087_();
        EmberArenaStatePacket.UnitView view = ArenaBroadcast.view(entityId);
        Vec3 deathSpot = ArenaEchoes.DYING_AT.remove(entityId);
        ArenaEchoes.DYING.remove(entityId);
        // GONE.add fails for a unit already ashed, so the burst and the soul happen at most once
        // per unit.
        if (view == null || deathSpot == null || !ArenaEchoes.GONE.add(entityId)) return;
        EmberArenaKinds.Side side = view.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        ArenaEchoes.burst(deathSpot, 30, ParticleTypes.f_123783_, 0.25);
        ArenaEchoes.burst(deathSpot, 24, ParticleTypes.f_123790_, 0.2);
        ArenaEchoes.burst(deathSpot, 40, ParticleTypes.f_123744_, 0.35);
        ArenaEchoes.burst(deathSpot, 10, ParticleTypes.f_123756_, 0.10);
        ArenaEchoes.burst(deathSpot, 14, ParticleTypes.f_123755_, 0.12);
        // The soul flies to the slot this body held: burning() has already dropped this
        // body, and the pending flight holds the slot until the soul lands.
        int destinationLit = Math.max(0, ArenaEchoes.burning(side) - 1);
        ArenaEchoes.INFLIGHT[side.ordinal()]++;
        ArenaEchoes.FLIGHTS.add(new ArenaEchoes.Flight(ArenaEchoes.Kind.SOUL, side,
            deathSpot, ArenaVenue.brazier(side, destinationLit).m_82520_(0, 0.6, 0), Util.m_137550_(), 1_100));
    }

    /**
     * -1 means no draw is being tracked; forget() resets it so the next draw clears state again.
     */
    private static int drawKey = -1;

    // ---- dying -------------------------------------------------------------

    private static void tickDying(Minecraft mc, long now) {
        // Iterates over a copy, because ash() removes entries from DYING.
        for (int id : List.copyOf(ArenaEchoes.DYING.keySet())) {
            long ashAt = ArenaEchoes.DYING.get(id);
            Entity body = mc.f_91073_.m_6815_(id);
            if (body != null) ArenaEchoes.DYING_AT.put(id, body.m_20191_().m_82399_()); // track the body
            if (now >= ashAt) {
                ash(id);
                continue;
            }
            // progress runs from 0 at the fall to 1 at ash time.
            float progress = 1f - (ashAt - now) / (float) ASH_MS;
            Vec3 at = ArenaEchoes.DYING_AT.get(id);
            if (at == null) continue;
            // Smoke rises thicker as the unit nears ash.
            RandomSource rng = mc.f_91073_.f_46441_;
            // Smoke goes from 1 particle per tick up to 4 near the end. The chance of a flame
            // instead of smoke equals progress.
            int billows = 1 + (int) (progress * 4);
            for (int i = 0; i < billows; i++) {
                mc.f_91073_.m_7106_(rng.m_188501_() < progress ? ParticleTypes.f_123783_ : ParticleTypes.f_123762_,
                    at.f_82479_ + (rng.m_188500_() - 0.5) * 0.9,
                    at.f_82480_ - 0.6 + rng.m_188500_() * 0.8,
                    at.f_82481_ + (rng.m_188500_() - 0.5) * 0.9, 0, 0.02 + 0.04 * progress, 0);
            }
        }
    }

    /**
     * The event is cancellable, so this hides unborn and ashed units from the render.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Cheap exit while nothing is hidden, since this runs for every living entity rendered.
        if (ArenaEchoes.BIRTH.isEmpty() && ArenaEchoes.GONE.isEmpty()) return;
        int id = event.getEntity().m_19879_();
        if (ArenaEchoes.GONE.contains(id)) { event.setCanceled(true); return; }
        Long bornAt = ArenaEchoes.BIRTH.get(id);
        if (bornAt != null && Util.m_137550_() < bornAt) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires in both phases; running at END only keeps the effects to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!series() || mc.f_91073_ == null) {
            // Once the series or the venue goes away, all effects are dropped, but only if
            // something is tracked.
            if (!ArenaEchoes.FLIGHTS.isEmpty() || !ArenaEchoes.BIRTH.isEmpty() || !ArenaEchoes.GONE.isEmpty() || !ArenaEchoes.DYING.isEmpty()) forget();
            return;
        }
        EmberTournamentPacket round = ArenaSeries.state();
        long now = Util.m_137550_();

        // Each round's draw gets its own key, and every other stage maps to -1.
        int key = round.stage() == EmberArenaKinds.Stage.DRAW ? round.round() * 4 + 1 : -1;
        if (key != ArenaEchoes.drawKey) {
            // Leaving a draw (key -1) clears nothing. Only entering a new draw does.
            if (key >= 0) { // a new draw starts from a clean slate
                ArenaEchoes.GONE.clear();
                ArenaEchoes.DYING.clear();
                ArenaEchoes.DYING_AT.clear();
                ArenaEchoes.BIRTH.clear();
                ArenaEchoes.RISEN.clear();
                ArenaEchoes.LAUNCHED.clear();
                // Soul flights are kept, but INFLIGHT is zeroed, which is why landing clamps the
                // count at 0.
                ArenaEchoes.FLIGHTS.removeIf(flight -> flight.kind == ArenaEchoes.Kind.SEED);
                ArenaEchoes.INFLIGHT[0] = ArenaEchoes.INFLIGHT[1] = 0;
            }
            ArenaEchoes.drawKey = key;
        }

        if (round.stage() == EmberArenaKinds.Stage.DRAW) ArenaEchoes.seeds(round, now);
        ArenaEchoes.tickDying(mc, now);

        // Materialise the newly-past-birth.
        for (Map.Entry<Integer, Long> entry : ArenaEchoes.BIRTH.entrySet()) {
            // RISEN.add makes each appearance play only once, even if the body is not loaded yet.
            if (now < entry.getValue() || !ArenaEchoes.RISEN.add(entry.getKey())) continue;
            Entity body = mc.f_91073_.m_6815_(entry.getKey());
            if (body == null) continue;
            Vec3 at = body.m_20182_();
            // A ring of 26 particles, 0.7 blocks out, drifting outward and up.
            for (int i = 0; i < 26; i++) {
                double angle = i / 26.0 * Math.PI * 2;
                mc.f_91073_.m_7106_(ParticleTypes.f_123744_,
                    at.f_82479_ + Math.cos(angle) * 0.7, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(angle) * 0.7,
                    Math.cos(angle) * 0.04, 0.12 + 0.08 * Math.random(), Math.sin(angle) * 0.04);
            }
            ArenaEchoes.burst(at.m_82520_(0, 1.0, 0), 24, ParticleTypes.f_123744_, 0.18);
            ArenaEchoes.burst(at.m_82520_(0, 0.4, 0), 6, ParticleTypes.f_123756_, 0.10);
            // The pitch cycles through 0.7, 0.8, 0.9 and 1.0 as units appear.
            ArenaBroadcast.play(SoundEvents.f_11705_, 0.7f + 0.1f * (ArenaEchoes.RISEN.size() % 4), 0.32f);
            // The crowd reacts only to the first appearance of the draw.
            if (ArenaEchoes.RISEN.size() == 1) ArenaCrowdAudio.ooh(0.55f);
        }

        ArenaEchoes.flights(now);
    }

    // ---- flights -----------------------------------------------------------

    /** Launches each draw slot's seed from its coach toward the slot's spot once the slot's
     *  lot and hold have passed, in deal order. */
    private static void seeds(EmberTournamentPacket round, long now) {
        double tick = ArenaEchoes.drawTick();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> mine = side == EmberArenaKinds.Side.LEFT ? round.left() : round.right();
            for (int slot = 0; slot < mine.size(); slot++) {
                // A slot launches once its lot tick plus its hold tick has passed.
                if (tick < ArenaEchoes.lot(round, side, slot) + ArenaSeries.plan().hold(side.ordinal(), slot)) continue;
                // Side × 32 + slot keys each seed uniquely while a side has fewer than 32 slots.
                if (!ArenaEchoes.LAUNCHED.add(side.ordinal() * 32 + slot)) continue;
                // Hang at the destination until the unit's birth time.
                ArenaEchoes.Flight flight = new ArenaEchoes.Flight(ArenaEchoes.Kind.SEED, side,
                    ArenaCoaches.hand(side), ArenaEchoes.spot(round, side, slot).m_82520_(0, 1.1, 0), now, 900);
                // The seed reaches its spot after 900 ms and hangs there until the unit's birth
                // time.
                flight.hangUntil = ArenaEchoes.birthTime(ArenaEchoes.order(side, slot));
                ArenaEchoes.FLIGHTS.add(flight);
                ArenaBroadcast.play(SoundEvents.f_11874_, 1.5f, 0.22f);
            }
        }
    }

    private static final int[] INFLIGHT = new int[2];  // souls in flight per side; counted as lit until they land

    private static void flights(long now) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource rng = mc.f_91073_.f_46441_;
        Iterator<ArenaEchoes.Flight> iterator = ArenaEchoes.FLIGHTS.iterator();
        while (iterator.hasNext()) {
            ArenaEchoes.Flight flight = iterator.next();
            boolean done = now - flight.start >= flight.duration;
            flight.at(now);
            if (!done) {
                // A short trail behind the head.
                for (int i = 0; i < 3; i++) {
                    // The trail samples the path at 0, 25 and 50 ms behind the head.
                    Vec3 trail = flight.at(now - i * 25L);
                    mc.f_91073_.m_7106_(flight.kind == ArenaEchoes.Kind.SOUL ? ParticleTypes.f_175834_ : ParticleTypes.f_123744_,
                        trail.f_82479_ + (rng.m_188500_() - 0.5) * 0.15,
                        trail.f_82480_ + (rng.m_188500_() - 0.5) * 0.15,
                        trail.f_82481_ + (rng.m_188500_() - 0.5) * 0.15, 0, 0.01, 0);
                }
                continue;
            }
            if (flight.kind == ArenaEchoes.Kind.SEED) {
                if (now < flight.hangUntil) {
                    // The seed hangs at its spot until the unit appears.
                    if (rng.m_188503_(2) == 0) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123744_,
                            flight.to.f_82479_ + (rng.m_188500_() - 0.5) * 0.25,
                            flight.to.f_82480_ + (rng.m_188500_() - 0.5) * 0.25,
                            flight.to.f_82481_ + (rng.m_188500_() - 0.5) * 0.25, 0, 0.015, 0);
                    }
                    continue;
                }
                iterator.remove();
                continue;
            }
            iterator.remove(); // soul seated in its flame
            // Clamped at 0 because a new draw or forget() may zero the count while a soul is still
            // flying.
            ArenaEchoes.INFLIGHT[flight.side.ordinal()] = Math.max(0, ArenaEchoes.INFLIGHT[flight.side.ordinal()] - 1);
            ArenaEchoes.burst(flight.to, 8, ParticleTypes.f_123762_, 0.05);
            ArenaBroadcast.play(SoundEvents.f_11937_, 1.2f, 0.35f);
        }
    }

    private static void burst(Vec3 at, int count, ParticleOptions type, double spread) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource rng = mc.f_91073_.f_46441_;
        for (int i = 0; i < count; i++) {
            // Horizontal speed spreads ±spread, and vertical speed runs 0..1.5 × spread, always
            // upward.
            mc.f_91073_.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                (rng.m_188500_() - 0.5) * spread * 2, rng.m_188500_() * spread * 1.5, (rng.m_188500_() - 0.5) * spread * 2);
        }
    }

    /** Drops every running effect and all tracked state. */
    static void forget() {
        ArenaEchoes.FLIGHTS.clear();
        ArenaEchoes.BIRTH.clear();
        ArenaEchoes.RISEN.clear();
        ArenaEchoes.GONE.clear();
        ArenaEchoes.DYING.clear();
        ArenaEchoes.DYING_AT.clear();
        ArenaEchoes.LAUNCHED.clear();
        ArenaEchoes.INFLIGHT[0] = ArenaEchoes.INFLIGHT[1] = 0;
        ArenaEchoes.drawKey = -1;
    }
}

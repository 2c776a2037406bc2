/*
 * Queues short particle bursts for meteor beats and plays each one as up to three layers staggered
 * three ticks apart, timed by the level's m_46467_ value. add() records an event, tick() releases
 * the layers that are due through emit(), and particle() enforces a budget of 160 spawns per tick
 * shared by all events. EVENTS and remaining are static, so every caller shares the one queue.
 */
package com.example.mymod.kingarmor.relic.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class MeteorImpactEmitter {
    /**
     * Cap on queued events; when it is exceeded, the oldest are dropped first.
     */
    private static final int MAX_EVENTS = 64;
    private static final int PARTICLES_PER_TICK = 160;
    private static final List<Event> EVENTS = new ArrayList<>();
    private static int remaining;

    enum Beat {STEP, TAKEOFF, SPEAR, PULL, IMPACT}

    private MeteorImpactEmitter() {}

    static void clear() {
        EVENTS.clear();
    }

    static void add(Beat beat, Vec3 at, double radius, double start, int seed) {
        EVENTS.add(new Event(beat, at, radius, start, seed));
        // Removing index 0 keeps only the newest 64 events.
        if (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
    }

    static void tick(ClientLevel level) {
        remaining = PARTICLES_PER_TICK;
        double now = level.m_46467_();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        for (Event event : EVENTS) {
            // Events whose m_82557_ to the camera exceeds 5184 are skipped without marking any
            // layer. They can still fire if this check passes again before the layer's window
            // closes.
            if (event.at.m_82557_(camera) > 5184.0) continue;
            for (int layer = 0; layer < 3; layer++) {
                int bit = 1 << layer;
                // Layer L becomes due 3 * L ticks after the event's start.
                if ((event.emitted & bit) != 0 || now - event.start < layer * 3) continue;
                // The layer is marked before the budget and lateness checks, so a skipped layer is
                // never retried. Example: with start 100, layer 1 is due at 103; if it is first
                // seen at 106, then 106 - 100 - 3 = 3 > 2, so it is marked and dropped.
                event.emitted |= bit;
                if (remaining <= 0 || now - event.start - layer * 3 > 2.0) continue;
                emit(level, event, layer);
            }
        }
        // Layer 2's window ends 8 ticks after start, so every window has closed before removal
        // after 9.
        EVENTS.removeIf(event -> now - event.start > 9.0);
    }

    private static void emit(ClientLevel level, Event event, int layer) {
        if (event.beat == Beat.PULL) {
            // Pull particles start around the radius and drift inward.
            if (layer == 2) return;
            // Places 18 particles on a golden-angle spiral, 2.399963 rad per index, at 0.55 to
            // 0.91 of the radius. They are sent back toward the centre at 0.36 to 0.525 with a
            // slight rise.
            for (int i = 0; i < 18; i++) {
                double golden = i * 2.399963 + event.seed + layer * 0.37;
                double radiusT = 0.55 + (i % 5) * 0.09;
                Vec3 inward = new Vec3(-Math.cos(golden), 0.0, -Math.sin(golden));
                Vec3 at = event.at.m_82546_(inward.m_82490_(event.radius * radiusT))
                        .m_82520_(0.0, 0.12 + (i % 3) * 0.08, 0.0);
                double speed = 0.36 + (i % 4) * 0.055;
                particle(level, i % 3 == 0
                                ? ParticleTypes.f_123762_
                                : ParticleTypes.f_175834_, at,
                        inward.m_82490_(speed).m_82520_(0.0, 0.025, 0.0));
            }
            return;
        }
        boolean step = event.beat == Beat.STEP;
        boolean impact = event.beat == Beat.IMPACT;
        // STEP spawns 5 per layer, IMPACT 24, and TAKEOFF and SPEAR 16; radius is not used for
        // these beats.
        int count = step ? 5 : impact ? 24 : 16;
        // The block 0.15 below the event point supplies the debris particles in layer 1.
        BlockState ground = level.m_8055_(BlockPos.m_274446_(
                event.at.m_82520_(0.0, -0.15, 0.0)));
        for (int i = 0; i < count; i++) {
            double angle = i * 2.399963 + event.seed;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            double shell = step ? 0.18 : (layer == 0 ? 0.28 : layer == 1 ? 0.75 : 1.35);
            Vec3 at = event.at.m_82549_(direction.m_82490_(shell * (0.6 + (i % 5) * 0.12)))
                    .m_82520_(0.0, 0.1, 0.0);
            if (layer == 0) {
                // Example: IMPACT index 3 gets 0.34 * (0.75 + 3 * 0.13) = 0.3876 outward.
                double speed = step ? 0.065 : impact ? 0.34 : 0.19;
                speed *= 0.75 + (i % 4) * 0.13;
                Vec3 velocity = direction.m_82490_(speed)
                        .m_82520_(0.0, (step ? 0.075 : 0.13 + (i % 5) * 0.037), 0.0);
                particle(level, i % 3 == 0
                                ? ParticleTypes.f_123756_
                                : ParticleTypes.f_123744_, at,
                        velocity);
                // Every beat except STEP also spawns a second particle at 1.45 times the same
                // velocity.
                if (!step) particle(level, ParticleTypes.f_175834_, at, velocity.m_82490_(1.45));
            } else if (layer == 1) {
                particle(level, step ? ParticleTypes.f_123762_ : ParticleTypes.f_123755_,
                        at, direction.m_82490_(step ? 0.035 : 0.1)
                                .m_82520_(0.0, step ? 0.025 : 0.065, 0.0));
                // Debris spawns only when m_60795_ is false and the block's m_60819_().m_76178_()
                // is true.
                if (!step && !ground.m_60795_() && ground.m_60819_().m_76178_()) {
                    particle(level, new BlockParticleOption(
                            ParticleTypes.f_123794_, ground), at,
                            direction.m_82490_(0.16).m_82520_(
                                    0.0, 0.17 + (i % 4) * 0.025, 0.0));
                }
            } else if (!step && i % 2 == 0) {
                // Layer 2 uses only even indices and skips STEP, so a STEP event emits nothing in
                // this layer. Each chosen index spawns one particle at the shell and one 0.6 to
                // 0.9 above it, drifting down.
                particle(level, ParticleTypes.f_123762_, at,
                        direction.m_82490_(0.035).m_82520_(0.0, 0.055, 0.0));
                particle(level, ParticleTypes.f_175834_,
                        at.m_82520_(0.0, 0.6 + (i % 3) * 0.15, 0.0),
                        direction.m_82490_(0.05).m_82520_(0.0, -0.015, 0.0));
            }
        }
    }

    private static void particle(ClientLevel level, ParticleOptions type,
                                 Vec3 at, Vec3 velocity) {
        // Post-decrement spends one unit of the shared budget. At zero the count is clamped back
        // so it never goes negative, and further spawns this tick are dropped; events earlier in
        // EVENTS take the budget first.
        if (remaining-- <= 0) {
            remaining = 0;
            return;
        }
        level.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    private static final class Event {
        final Beat beat;
        final Vec3 at;
        final double radius;
        final double start;
        final int seed;
        /**
         * Bitmask of layers already handled, with bit L for layer L.
         */
        int emitted;

        Event(Beat beat, Vec3 at, double radius, double start, int seed) {
            this.beat = beat;
            this.at = at;
            this.radius = radius;
            this.start = start;
            this.seed = seed;
        }
    }
}

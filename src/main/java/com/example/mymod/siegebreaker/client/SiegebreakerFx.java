/*
 * Keeps and draws the client-side ground effects of siegebreaker impacts, quakes and rips, and the
 * dust they throw up. The packet handlers and the public crater and rift calls record Shock, Rip,
 * Swallowed and quake-view entries in static collections tied to the current level. The client
 * tick emits particles along expanding rings, rip fronts, charging slams and walking players, then
 * drops expired entries by comparing their birth time with level game time. Two render-stage
 * handlers then draw moving earth into the EARTH buffer and soot darkening into the SOOT buffer,
 * each from the shared buffer source and flushed in one call.
 */
package com.example.mymod.siegebreaker.client;

import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.dragontongue.client.DragonPerfCheck;
import com.example.mymod.siegebreaker.SiegebreakerPackets;
import com.example.mymod.siegebreaker.SiegebreakerRules;
import com.example.mymod.siegebreaker.SiegebreakerSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client ground effects of the siegebreaker: impact craters and their shock
 * rings, quake corridors, the rips running between merged quakes, and the
 * dust all of these throw up.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerFx {
    /**
     * Static-only holder; every member is reached through the class.
     */
    private SiegebreakerFx() {
    }

    /** Soot colour for the crater and quake darkening. */
    private static final float[] DARK = {0.045F, 0.035F, 0.03F};

    /**
     * The soot layer and the block-atlas earth layer, each flushed from its
     * own buffer.
     */
    private static final RenderType SOOT = Types.soot();
    private static final RenderType EARTH = RenderType.m_110458_(InventoryMenu.f_39692_);

    /**
     * Subclassing RenderType gives the soot factory access to RenderType's protected static state
     * shards.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType soot() {
            // A quad layer in a 32768-byte buffer with sort-on-upload enabled and crumbling off,
            // matching the constructor argument order above.
            return RenderType.m_173215_(
                    "fantasyweapons_siegebreaker_soot",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    1 << 15,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110669_(f_110119_)
                            .m_110691_(false));
        }
    }

    /**
     * Each of the two layers owns a fixed builder (32 KiB for soot, 128 KiB for earth), so
     * flushing one never flushes the other; any other render type falls back to the small 256-byte
     * builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(SOOT, new BufferBuilder(1 << 15), EARTH, new BufferBuilder(1 << 17)),
            new BufferBuilder(256));

    /**
     * The level the static collections belong to, compared by reference in level().
     */
    private static ClientLevel boundTo;

    /** The current level; everything is dropped when it changes. */
    private static ClientLevel level() {
        // When the client's level differs from the bound one, including a change to or from null,
        // all shocks, quakes, rips, pending swallows and cached earth looks are cleared before
        // anything new is added or drawn.
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        if (now != boundTo) {
            boundTo = now;
            SHOCKS.clear();
            QUAKES.clear();
            RIPS.clear();
            SWALLOWED.clear();
            SiegebreakerEarth.forgetLooks();
        }
        return now;
    }

    /**
     * The effect clock as SiegebreakerPresentation reports it for this frame's partial tick; used
     * for birth times of new entries.
     */
    private static double now() {
        return SiegebreakerPresentation.now(Minecraft.m_91087_().m_91296_());
    }

    /** A crater with its shock ring, plus a dust burst. */
    public static void crater(Vec3 at, double radius, double scale) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        // Birth is floored to a whole tick; the seed casts the mixed position to long before
        // scaling, e.g. x 10.5, z -3.2, born 100: (long)271.1 = 271, times 7919 is 2146049, plus
        // 100 gives 2146149.
        double born = Math.floor(now());
        long seed = (long) (at.f_82479_ * 31.0 + at.f_82481_ * 17.0) * 7919L + (long) born;
        SHOCKS.add(new Shock(at, born, radius, scale, true, seed));
        // Dust count grows with scale and is truncated: scale 1 gives 18 particles, scale 1.6
        // gives 24.
        burst(level, at, scale, (int) (8.0 + 10.0 * scale));
    }

    /** A rip torn through the ground from {@code from} to {@code to}. */
    public static void rift(Vec3 from, Vec3 to) {
        if (level() == null) {
            return;
        }
        // Unlike craters the rip's birth is not floored, but the seed still truncates it to a
        // whole tick.
        double born = now();
        RIPS.add(new Rip(from, to, born, (long) (from.f_82479_ * 13.0 + to.f_82481_ * 7.0) * 31L + (long) born));
    }

    /**
     * Blocks per tick travelled by a rip's front.
     */
    private static final double RIP_SPEED = 2.4;

    /**
     * One rip: stamps laid along the line at {@link #RIP_SPEED}, each lifting
     * and settling back as the front passes.
     */
    private static final class Rip {
        /**
         * Length is horizontal only; the end heights never affect it.
         */
        Rip(Vec3 from, Vec3 to, double born, long seed) {
            this.from = from;
            this.to = to;
            this.born = born;
            this.seed = seed;
            this.length = Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_);
        }

        final Vec3 from;
        final Vec3 to;
        final double born;
        final double length;
        final long seed;
        List<SiegebreakerEarth.Plate> plates; // grows as stamps are laid
        List<SiegebreakerEarth.Plate> line;   // every stamp along the rip
        int laid;                             // how many of line's stamps have landed
        /**
         * Ground is looked up once on first draw; looked records the attempt so a null result is
         * not retried each frame.
         */
        SiegebreakerEarth.Ground ground;
        boolean looked;

        /**
         * Covers the front's travel plus the 11-tick rise of the last stamp, e.g. a 12-block rip
         * lives 12 / 2.4 + 12 = 17 ticks.
         */
        double life() {
            return length / RIP_SPEED + 12.0;
        }
    }

    /** A quake that merged into quake {@code into}; a rip later runs from its spot to the survivor. */
    private record Swallowed(Vec3 from, int into, double born) {
    }

    /**
     * A Swallowed entry waits for its survivor's next quake update to become a rip, or is dropped
     * after 6 ticks in tick.
     */
    private static final List<Rip> RIPS = new ArrayList<>();
    private static final List<Swallowed> SWALLOWED = new ArrayList<>();

    /**
     * Crater and plates describe the sunken centre; wave holds one stone list per ring radius,
     * null until the wave first reaches it and an empty list once it has passed.
     */
    private static final class Shock {
        Shock(Vec3 at, double born, double radius, double strength, boolean crater, long seed) {
            this.at = at;
            this.born = born;
            this.radius = radius;
            this.strength = strength;
            this.crater = crater;
            this.seed = seed;
        }

        final Vec3 at;
        final double born;
        final double radius;
        final double strength;
        final boolean crater;
        final long seed;
        SiegebreakerEarth.Ground ground;
        /**
         * Parallel to waveRadii; both are filled together once, on the first draw.
         */
        final List<List<SiegebreakerEarth.Plate>> wave = new ArrayList<>();
        final List<Double> waveRadii = new ArrayList<>();
        List<SiegebreakerEarth.Plate> plates;
        boolean looked;

        /** How far the crater reaches; grows with strength. */
        double craterRadius() {
            // Strength 1 gives 1.5 blocks; strength 1.6 gives 1.83.
            return 0.95 + 0.55 * strength;
        }

        /** Craters stay far longer than a bare shock ring. */
        double life() {
            // The ternary binds first: a crater lasts 80 ticks, enough for the 55-tick hold and
            // 22-tick fade; a bare ring of radius 7 lasts 2 + 5 + 10 = 17 ticks.
            return crater ? 80.0 : 2.0 + radius / 1.4 + 10.0;
        }
    }

    /**
     * Live shocks in birth order; grown by crater and impact, trimmed in tick.
     */
    private static final List<Shock> SHOCKS = new ArrayList<>();

    /**
     * Quake views keyed by the server's quake id, created on their first quake packet.
     */
    private static final Map<Integer, SiegebreakerQuakeView> QUAKES = new HashMap<>();

    /** Client side of an impact packet, by kind. */
    static void impact(SiegebreakerPackets.Impact impact) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        Vec3 at = new Vec3(impact.x(), impact.y(), impact.z());
        // Same floored birth and seed formula as crater, so repeated packets at one spot and tick
        // produce the same crater.
        double born = Math.floor(now());
        long seed = (long) (impact.x() * 31.0 + impact.z() * 17.0) * 7919L + (long) born;
        switch (impact.kind()) {
            case SiegebreakerPackets.Impact.SWING -> {
                // A swing with a radius makes a weak crater; one with only a count emits a fixed
                // spray of eight particles seeded by the impact; otherwise nothing happens.
                if (impact.radius() > 0.0F) {
                    SHOCKS.add(new Shock(at, born, impact.radius(), 0.75, true, seed));
                    burst(level, at, 0.8, 10);
                } else if (impact.count() > 0) {
                    Random random = new Random(seed);
                    for (int i = 0; i < 8; i++) {
                        // The seeded Random makes the spray identical for the same position and
                        // tick.
                        level.m_7106_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                                (random.nextDouble() - 0.5) * 0.5, random.nextDouble() * 0.3,
                                (random.nextDouble() - 0.5) * 0.5);
                    }
                }
            }
            case SiegebreakerPackets.Impact.SLAM -> {
                SHOCKS.add(new Shock(at, born, impact.radius(), 1.0, true, seed));
                burst(level, at, 1.2, 18);
            }
            case SiegebreakerPackets.Impact.QUAKE_SLAM -> {
                SHOCKS.add(new Shock(at, born, impact.radius(), 1.6, true, seed));
                burst(level, at, 1.8, 30);
            }
            case SiegebreakerPackets.Impact.QUAKE_PULSE -> {
                for (SiegebreakerQuakeView quake : QUAKES.values()) {
                    // A pulse only reaches quakes centred within 0.5 blocks, as the squared
                    // distance is compared with 0.25.
                    if (quake.at != null && quake.at.m_82557_(at) < 0.25) {
                        quake.pulse(level, born, listener());
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Client side of a quake packet: op 2 updates a quake, op 3 removes it. */
    static void ground(SiegebreakerPackets.Ground packet) {
        // Quake updates create or refresh a view; removals record merges so a rip can later be
        // torn to the survivor.
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        double now = now();
        switch (packet.op()) {
            case SiegebreakerPackets.Ground.QUAKE -> {
                // A new view has at null, and at is set only below, so fresh is true exactly on a
                // quake's first packet.
                SiegebreakerQuakeView quake = QUAKES.computeIfAbsent(packet.id(), id -> new SiegebreakerQuakeView());
                boolean fresh = quake.at == null;
                // Growth needs the radius to rise by more than 0.01 over the last stored value,
                // ignoring float jitter.
                boolean grew = !fresh && packet.radius() > quake.radius + 0.01F;
                if (fresh) {
                    quake.born = now;
                    // Birth and seed are set only once, so later updates keep the same look.
                    quake.seed = packet.id() * 104729L;
                }
                quake.at = new Vec3(packet.x(), packet.y(), packet.z());
                // Position is refreshed every update; merged() equal to 1 is passed as a flag.
                quake.update(packet.level(), packet.radius(), packet.ends(), packet.merged() == 1, now);
                if (fresh && packet.level() == 1) {
                    // Only a fresh quake reporting level 1 throws a dust burst.
                    burst(level, quake.at, 0.7, 10);
                }
                // The growth thud plays only when SiegebreakerAudio.shockHeard allows it at this
                // time.
                if (grew && SiegebreakerAudio.shockHeard(now, 0.25F)) {
                    SiegebreakerAudio.play(level, quake.heardFrom(listener()),
                            SiegebreakerSounds.PULSE.get(), 0.25F, 0.7F);
                }
                // Quakes swallowed by this one tear a rip to it, unless they were already close.
                Iterator<Swallowed> iterator = SWALLOWED.iterator();
                while (iterator.hasNext()) {
                    Swallowed swallowed = iterator.next();
                    if (swallowed.into != packet.id()) {
                        continue;
                    }
                    iterator.remove();
                    // Squared distance above 4 means the swallowed quake was more than 2 blocks
                    // away; nearer ones are dropped without a rip.
                    if (swallowed.from.m_82557_(quake.at) > 4.0) {
                        // Each rip runs from the swallowed spot to the survivor's current centre,
                        // seeded by survivor id and swallow time.
                        RIPS.add(new Rip(swallowed.from, quake.at, now, packet.id() * 31L + (long) swallowed.born));
                    }
                }
            }
            case SiegebreakerPackets.Ground.QUAKE_GONE -> {
                // A negative merged() means the quake ended on its own; otherwise it names the
                // surviving quake's id.
                QUAKES.remove(packet.id());
                if (packet.merged() >= 0) {
                    // Waits for that survivor's next quake packet; if none arrives within 6 ticks,
                    // tick drops it.
                    SWALLOWED.add(new Swallowed(new Vec3(packet.x(), packet.y(), packet.z()), packet.merged(), now));
                }
            }
            default -> {
            }
        }
    }

    /**
     * The camera position, used as the listening point for quake sounds.
     */
    private static Vec3 listener() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    }

    /** The strongest tremble any live quake gives at {@code at}. */
    static double tremble(Vec3 at) {
        // Zero when no quake has a position; otherwise the largest value among the views.
        double game = now();
        double rise = 0.0;
        for (SiegebreakerQuakeView quake : QUAKES.values()) {
            if (quake.at != null) {
                rise = Math.max(rise, quake.tremble(at, game));
            }
        }
        return rise;
    }

    /** The strongest rumble any live quake gives at {@code at}; 0 with no quake in play. */
    static float fourRumble(Vec3 at) {
        double game = now();
        float rumble = 0;
        for (SiegebreakerQuakeView quake : QUAKES.values()) {
            if (quake.at != null) {
                rumble = Math.max(rumble, quake.rumble(at, game));
            }
        }
        return rumble;
    }

    /**
     * Uses the entity's own position as the burst centre.
     */
    static void charged(ClientLevel level, Entity entity) {
        // A ring of dust under the charged entity.
        burst(level, entity.m_20182_(), 0.8, 26);
    }

    /**
     * Samples half a block below the point, so a point at foot height finds the block stood on.
     */
    private static BlockState under(ClientLevel level, Vec3 at) {
        return level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
    }

    /** Dust burst from the ground an impact hit. */
    private static void burst(ClientLevel level, Vec3 at, double scale, int count) {
        // The Random is seeded by position alone, so the same spot always gives the same spread.
        BlockState ground = under(level, at);
        Random random = new Random((long) (at.f_82479_ * 97.0 + at.f_82481_ * 13.0));
        // When the block below fails the state check no block dust is spawned, but the evenly
        // spaced ring below still is.
        if (!ground.m_60795_()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double speed = (0.08 + random.nextDouble() * 0.2) * scale;
                level.m_7106_(dust, at.f_82479_ + Math.cos(angle) * 0.4, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(angle) * 0.4,
                        Math.cos(angle) * speed, (0.25 + random.nextDouble() * 0.35) * scale, Math.sin(angle) * speed);
            }
        }
        // Integer division: count 18 gives 4 particles at 90-degree steps, count 10 gives 2, and
        // counts under 4 give none.
        for (int i = 0; i < count / 4; i++) {
            double angle = Math.PI * 2.0 * i / (count / 4.0);
            double speed = 0.08 * scale;
            level.m_7106_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_,
                    Math.cos(angle) * speed, 0.015, Math.sin(angle) * speed);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = level();
        if (level == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // Game time drives every age here; the Random is seeded per tick so all loops below share
        // one sequence.
        double world = level.m_46467_();
        Random random = new Random((long) world * 31L);
        for (Shock shock : SHOCKS) {
            // The ring starts 2 ticks after birth and spreads at 1.4 blocks per tick: born 100,
            // tick 105 gives (5 - 2) * 1.4 = 4.2 blocks, active until it passes the radius by half
            // a block.
            double ring = (world - shock.born - 2.0) * 1.4;
            if (ring < 0.0 || ring > shock.radius + 0.5) {
                continue;
            }
            // At least three points, more for wider rings and stronger shocks: ring 4.2, strength
            // 1 gives 5.
            int count = (int) Math.max(3.0, ring * 1.2 * shock.strength);
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                Vec3 p = shock.at.m_82520_(Math.cos(angle) * ring, 0.0, Math.sin(angle) * ring);
                BlockState ground = under(level, p);
                // About 60 percent of points over a block emit dust.
                if (!ground.m_60795_() && random.nextDouble() < 0.6) {
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground), p.f_82479_, p.f_82480_ + 0.2,
                            p.f_82481_, Math.cos(angle) * 0.05, (0.15 + random.nextDouble() * 0.2) * shock.strength,
                            Math.sin(angle) * 0.05);
                }
                // About one point in eight adds the second particle kind.
                if (random.nextDouble() < 0.12) {
                    level.m_7106_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_ + 0.15, p.f_82481_, Math.cos(angle) * 0.05, 0.01, Math.sin(angle) * 0.05);
                }
            }
        }
        // Expiry runs after the ring dust so a shock emits on its last live tick.
        SHOCKS.removeIf(shock -> world - shock.born > shock.life());
        RIPS.removeIf(rip -> world - rip.born > rip.life());
        // Pending swallows are kept 6 ticks.
        SWALLOWED.removeIf(swallowed -> world - swallowed.born > 6.0);

        /** Quakes are dropped 40 ticks after they end. */
        QUAKES.values().removeIf(quake -> world > quake.ends + 40);
        // Surviving quakes tick with the shared Random and the current listening point.
        Vec3 ear = listener();
        for (SiegebreakerQuakeView quake : QUAKES.values()) {
            quake.tick(level, world, random, ear);
        }

        /** Dust along each rip's travelling front. */
        for (Rip rip : RIPS) {
            // Distance the front has covered; a finished rip keeps its drawn stamps but emits no
            // more dust.
            double along = (world - rip.born) * RIP_SPEED;
            if (along > rip.length) {
                continue;
            }
            // Fraction along the line; the 0.01 floor avoids dividing by zero for a rip whose ends
            // share x and z.
            double at = along / Math.max(0.01, rip.length);
            // Linear interpolation between the ends, including height.
            Vec3 p = rip.from.m_165921_(rip.to, at);
            BlockState ground = under(level, p);
            if (!ground.m_60795_()) {
                for (int i = 0; i < 5; i++) {
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            p.f_82479_ + (random.nextDouble() - 0.5) * 1.5, p.f_82480_ + 0.2,
                            p.f_82481_ + (random.nextDouble() - 0.5) * 1.5, 0, 0.2 + random.nextDouble() * 0.25, 0);
                }
            }
            level.m_7106_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 0, 0.02, 0);
        }

        /**
         * Dust ringing the slam point in front of each player performing a
         * RAISE, growing with its charge.
         */
        SiegebreakerPresentation.forEachPlaying((id, performance) -> {
            // Only the RAISE move gets slam-point dust; other moves are skipped.
            if (performance.move != SiegebreakerChoreo.Move.RAISE) {
                return;
            }
            Entity entity = level.m_6815_(id);
            if (entity == null) {
                return;
            }
            // Age is truncated to whole ticks before the charge and radius lookups.
            int elapsed = (int) performance.age(world);
            double launch = SiegebreakerRules.charge(elapsed);
            // No dust before the charge has begun.
            if (launch <= 0.0) {
                return;
            }
            // A horizontal unit vector from the entity's yaw; the slam point sits 2.1 blocks
            // ahead.
            Vec3 facing = Vec3.m_82498_(0, entity.m_146908_());
            Vec3 slam = entity.m_20182_().m_82549_(facing.m_82490_(2.1));
            double radius = SiegebreakerRules.slamRadius(elapsed);
            BlockState ground = under(level, slam);
            if (ground.m_60795_()) {
                return;
            }
            // Dust grows with charge: launch 0.6 gives 1 + 3 = 4 particles.
            int count = 1 + (int) (launch * 5.0);
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * (float) (Math.PI * 2.0);
                // Particles land between 82 and 102 percent of the slam radius, outlining the
                // ring.
                double at = radius * (0.82 + random.nextDouble() * 0.2);
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground), slam.f_82479_ + Math.cos(angle) * at,
                        slam.f_82480_ + 0.1, slam.f_82481_ + Math.sin(angle) * at, 0, 0.08 + launch * 0.14 * random.nextDouble(), 0);
            }
        });

        /**
         * Players holding the weapon at rest on the ground while walking
         * scuff dust where its head rests.
         */
        for (AbstractClientPlayer player : level.m_6907_()) {
            // Skips players not holding the weapon and those failing the three pose checks, so
            // only grounded players on foot are considered.
            if (!SiegebreakerPoses.holds(player) || player.m_20145_() || !player.m_20096_() || player.m_20159_()) {
                continue;
            }
            // Players below the walk-animation speed threshold make no scuff.
            if (player.f_267362_.m_267731_() < 0.25F) {
                continue;
            }
            if (SiegebreakerPresentation.activity(player.m_19879_(), world) > 0.01F) {
                continue; // a move owns the pose
            }
            // Staggers the players by entity id so each scuffs on one tick in three.
            if (level.m_46467_() % 3L != player.m_19879_() % 3) {
                continue; // every third tick per player
            }
            // The rest pose's head position is turned by the body yaw and scaled from model units
            // to blocks by dividing by 16.
            Vector3f foot = SiegebreakerChoreo.toWorld(SiegebreakerChoreo.solve(
                    SiegebreakerChoreo.TP_REST, SiegebreakerPresentation.leftHanded(player)).head(), player.f_20883_);
            Vec3 at = player.m_20182_().m_82520_(foot.x / 16.0, 0.05, foot.z / 16.0);
            BlockState ground = under(level, at);
            if (!ground.m_60795_()) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground), at.f_82479_, at.f_82480_, at.f_82481_,
                        0, 0.06 + random.nextDouble() * 0.06, 0);
            }
        }
    }

    /** Draws the moving earth of shocks, quakes and rips after entities, in one flush. */
    @SubscribeEvent
    public static void onEntities(RenderLevelStageEvent event) {
        // Runs only at the after-entities stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        ClientLevel level = level();
        // Nothing to draw and no buffer touched when all three collections are empty.
        if (level == null || (SHOCKS.isEmpty() && QUAKES.isEmpty() && RIPS.isEmpty())) {
            return;
        }
        long started = DragonPerfCheck.start();
        // Frame time in ticks, game time plus the partial tick, matching the ages used in tick.
        double more = level.m_46467_() + event.getPartialTick();
        PoseStack stack = event.getPoseStack();
        Vec3 eye = event.getCamera().m_90583_();
        // Pushed and translated by minus the camera so the matrix takes world coordinates; popped
        // after the flush.
        stack.m_85836_();
        stack.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        Matrix4f pose = LevelStageMatrix.forStage(stack);
        // The normal matrix comes from the same pose, so lighting matches the translated vertices.
        Matrix3f normal = new Matrix3f(pose).normal();
        // Shocks, quakes and rips all write into this one earth buffer and are flushed together
        // below.
        VertexConsumer out = BUFFERS.m_6299_(EARTH);
        for (Shock shock : SHOCKS) {
            shock(out, pose, normal, level, shock, more);
        }
        for (SiegebreakerQuakeView quake : QUAKES.values()) {
            if (quake.at != null) {
                quake.draw(out, pose, normal, level, more);
            }
        }
        for (Rip rip : RIPS) {
            rip(out, pose, normal, level, rip, more);
        }
        // The GPU timer is ended only if it actually began, and the finally ends it even when the
        // flush throws.
        boolean bound = GpuTimer.begin(GpuTimerData.Section.DRAGON_GROUND);
        try {
            BUFFERS.m_109912_(EARTH);
        } finally {
            if (bound) {
                GpuTimer.end();
            }
        }
        stack.m_85849_();
        // Records CPU time from the start stamp under the same section as the GPU timer.
        DragonPerfCheck.cpu(GpuTimerData.Section.DRAGON_GROUND, started);
    }

    /** The darkening is drawn after the weather, unless world effects are deferred. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When world effects are deferred this stage is skipped and onLate draws the darkening
        // instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) {
            return;
        }
        drawDark(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    /** The deferred draw of the darkening. */
    @SubscribeEvent
    public static void onLate(ShaderCompat.LateWorld event) {
        drawDark(event.levelPose(), event.camera().m_90583_(), event.partialTick());
    }

    private static void drawDark(PoseStack stack, Vec3 eye, float partial) {
        ClientLevel level = level();
        // Skipped during shadow passes; rips have no darkening, so only shocks and quakes are
        // checked.
        if (level == null || ShaderCompat.shadowPass() || (SHOCKS.isEmpty() && QUAKES.isEmpty())) {
            return;
        }
        // Uses game time plus partial tick, the same clock as the earth draw.
        double more = level.m_46467_() + partial;
        stack.m_85836_();
        stack.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        Matrix4f pose = LevelStageMatrix.forStage(stack);
        VertexConsumer out = BUFFERS.m_6299_(SOOT);
        /** Each crater gets a wide soot disc and a darker core, fading with its hold. */
        for (Shock shock : SHOCKS) {
            // A crater's ground is looked up in shock() during the earth draw, so soot appears
            // only once that lookup found ground.
            if (shock.crater && shock.ground != null) {
                double elapsed = more - shock.born;
                float lifetime = craterHold(elapsed);
                // The wide disc sits 0.006 above the centre and the core 0.007, so the core lies
                // over the disc.
                disc(out, pose, shock.at.f_82479_, shock.at.f_82480_ + 0.006,
                        shock.at.f_82481_, shock.craterRadius() * 1.08, 0.62F * lifetime, shock.seed);
                disc(out, pose, shock.at.f_82479_, shock.at.f_82480_ + 0.007,
                        shock.at.f_82481_, shock.craterRadius() * 0.42, 0.85F * lifetime, shock.seed + 1);
            }
        }
        for (SiegebreakerQuakeView quake : QUAKES.values()) {
            if (quake.at != null) {
                quake.drawDark(out, pose, level, more, DARK);
            }
        }
        // The soot buffer is flushed on its own before the stack is popped.
        BUFFERS.m_109912_(SOOT);
        stack.m_85849_();
    }

    /**
     * A crater's hold at {@code more} ticks after its shock: 0 before it,
     * full up to 55, then easing to nothing over the next 22.
     */
    private static float craterHold(double more) {
        // Ages before the shock give nothing; the result is one minus the smoothed fraction of the
        // fade window.
        if (more < 0.0) {
            return 0.0F;
        }
        double start = 55.0;
        double fade = 22.0;
        return (float) (1.0 - SiegebreakerChoreo.smooth((more - start) / fade));
    }

    /**
     * Overshoot ease-out (back easing with c1 = 1.9): the stones jump past
     * their rest and settle, reaching 1 at t = 1.
     */
    private static double pop(double t) {
        // Clamped input: t 0 gives 1 - 2.9 + 1.9 = 0, t 0.5 gives 1 - 0.3625 + 0.475 = 1.1125, the
        // overshoot, and t 1 gives 1.
        double u = Mth.m_14008_(t, 0.0, 1.0);
        double steep = 1.9;
        return 1.0 + (steep + 1.0) * Math.pow(u - 1.0, 3.0) + steep * Math.pow(u - 1.0, 2.0);
    }

    /**
     * Draws one shock's crater earth and its wave rings; ages are in ticks since birth.
     */
    private static void shock(VertexConsumer out, Matrix4f pose, Matrix3f normal, ClientLevel level, Shock shock, double more) {
        double age = more - shock.born;
        // Ground is resolved once; a null result means neither crater nor ring is ever drawn.
        if (!shock.looked) {
            shock.looked = true;
            shock.ground = SiegebreakerEarth.ground(level, shock.at.f_82479_, shock.at.f_82480_, shock.at.f_82481_);
        }
        if (shock.ground == null) {
            return;
        }

        /**
         * The crater's own earth: the centre punched down, the stones around
         * it lifted and tilted, popping up as it forms.
         */
        if (shock.crater) {
            if (shock.plates == null) {
                // The crater field is built once from the shock seed, so it looks the same every
                // frame.
                double reach = shock.craterRadius();
                shock.plates = SiegebreakerEarth.field(shock.at.f_82479_, shock.at.f_82481_,
                        reach * 0.32, reach, 0.62, 0.3, shock.seed);
            }
            // The pop completes in 3 ticks.
            double pop = pop(age / 3.0);
            double hold = craterHold(age);
            // Once the hold reaches zero the crater earth is no longer drawn, though the ring may
            // still be.
            if (hold > 0.0) {
                double strength = shock.strength;
                SiegebreakerEarth.draw(out, pose, normal, shock.ground, shock.plates, shock.at.f_82479_, shock.at.f_82480_, shock.at.f_82481_,
                        plate -> {
                    // Normalised ring index from 0 at the centre to 1 at the edge; a one-ring
                    // field counts as the edge.
                    double t = plate.rings() <= 1 ? 1.0 : plate.ring() / (double) (plate.rings() - 1);
                    double rise = plate.rnd(1);
                    double kick = plate.rnd(2);
                    // The centre ring gets a negative second component, scaled by pop and hold and
                    // deepened by its random draw.
                    if (plate.ring() == 0) {
                        return new SiegebreakerEarth.Stance(0.004, -(0.18 + 0.2 * rise) * pop * hold, 0.0,
                                0.04 * pop, 0.7F + 0.1F * (float) kick);
                    }
                            // Only plates whose random draw exceeds 0.35 lift noticeably, more
                            // toward the edge and with strength; the rest get a flat 0.008.
                            double lift = rise > 0.35 ? (0.03 + 0.14 * t * rise) * strength : 0.008;
                            return new SiegebreakerEarth.Stance(lift * pop * hold, (0.08 + 0.38 * t * kick) * pop * hold,
                            0.0, 0.0, 0.82F + 0.16F * (float) rise);
                        });
            }
        }

        /**
         * The shock ring: rings of stones every 0.7 blocks out to the
         * radius, each heaving once as the wave passes it and then gone.
         */
        if (shock.waveRadii.isEmpty()) {
            // Rings start 0.9 past the crater edge: strength 1 gives 1.5 + 0.9 = 2.4, so radius 6
            // yields rings at 2.4, 3.1, 3.8, 4.5, 5.2 and 5.9.
            for (double r = 0.9 + (shock.crater ? shock.craterRadius() : 0.0); r <= shock.radius + 0.01; r += 0.7) {
                shock.waveRadii.add(r);
                // A null placeholder keeps wave and waveRadii the same length until each ring is
                // built.
                shock.wave.add(null);
            }
        }
        for (int i = 0; i < shock.wave.size(); i++) {
            double r = shock.waveRadii.get(i);
            /** Each ring starts after a 2-tick delay plus its distance at 1.4 blocks per tick, and lasts 7 ticks. */
            double stoneAge = age - 2.0 - r / 1.4;
            // The wave has not reached this ring yet.
            if (stoneAge < 0.0) {
                continue;
            }
            if (stoneAge >= 7.0) {
                // A passed ring is replaced by an empty list so its stones are released and not
                // rebuilt.
                shock.wave.set(i, List.of());
                continue;
            }
            // Stones are built only when the wave first arrives, seeded per ring, then settled
            // onto the terrain near the shock's height.
            if (shock.wave.get(i) == null) {
                java.util.List<SiegebreakerEarth.Plate> stones = SiegebreakerEarth.ring(shock.at.f_82479_, shock.at.f_82481_,
                        r, 0.42, shock.seed + (long) (r * 100));
                shock.wave.set(i, SiegebreakerEarth.settled(level, stones, shock.at.f_82480_, 3.0));
            }
            // A half sine over the 7 ticks: 0 at arrival, 1 at 3.5 ticks, 0 again at 7.
            double ease = Math.sin(Math.PI * stoneAge / 7.0);
            // Heave weakens outward to 55 percent at the edge: strength 1, r 3.1, radius 6 gives
            // 0.22 * (1 - 0.45 * 0.517) ≈ 0.169.
            double strength = 0.22 * shock.strength * (1.0 - 0.45 * r / Math.max(1.0, shock.radius));
            SiegebreakerEarth.draw(out, pose, normal, shock.ground, shock.wave.get(i),
                    shock.at.f_82479_, shock.at.f_82480_, shock.at.f_82481_, plate -> {
                /** About a quarter of the stones stay down. */
                if (plate.rnd(3) < 0.25) {
                    return null;
                }
                // Lift and tilt both follow the ease, so every stone settles back together as the
                // ring ends.
                return new SiegebreakerEarth.Stance(strength * ease * (0.5 + plate.rnd(4)),
                        (0.2 + 0.5 * plate.rnd(5)) * ease, 0.0, 0.0, 0.85F + 0.15F * (float) plate.rnd(6));
            });
        }
    }

    /**
     * One rip: stamps scattered along the line are laid ahead of the front,
     * lift to a ridge as it passes and settle back flat.
     */
    private static void rip(VertexConsumer out, Matrix4f pose, Matrix3f normal, ClientLevel level, Rip rip, double more) {
        // Stamps are generated once, on the first draw, and only when ground is found at the start
        // point.
        if (!rip.looked) {
            rip.looked = true;
            rip.ground = SiegebreakerEarth.ground(level, rip.from.f_82479_, rip.from.f_82480_, rip.from.f_82481_);
            if (rip.ground != null) {
                List<SiegebreakerEarth.Plate> line = new ArrayList<>();
                Random random = new Random(rip.seed);
                // About one stamp every 0.55 blocks: a 12-block rip gets 21.
                int count = (int) (rip.length / 0.55);
                // Unit direction in x and z; (-dz, dx) below is the sideways perpendicular.
                double dx = (rip.to.f_82479_ - rip.from.f_82479_) / Math.max(0.01, rip.length);
                double dz = (rip.to.f_82481_ - rip.from.f_82481_) / Math.max(0.01, rip.length);
                for (int i = 0; i < count; i++) {
                    // Each stamp is jittered within its own slot, so distances along the line rise
                    // with the index, which the laying loop depends on.
                    double at = rip.length * (i + random.nextDouble()) / count;
                    // Stamps scatter up to 1.3 blocks to either side of the line.
                    double across = (random.nextDouble() - 0.5) * 2.6;
                    double x = rip.from.f_82479_ + dx * at - dz * across;
                    double z = rip.from.f_82481_ + dz * at + dx * across;
                    // Stamp radius 0.28 to 0.56 blocks, with four corners at quarter turns, each
                    // angle jittered by up to 0.2 radians.
                    double r = 0.28 + random.nextDouble() * 0.28;
                    double spin = random.nextDouble() * Math.PI;
                    double[] px = new double[4];
                    double[] pz = new double[4];
                    for (int c = 0; c < 4; c++) {
                        double a = spin + c * Math.PI / 2.0 + (random.nextDouble() - 0.5) * 0.4;
                        px[c] = x + Math.cos(a) * r;
                        pz[c] = z + Math.sin(a) * r;
                    }
                    // The distance along the rip is stored in the field later read back through
                    // radius().
                    line.add(new SiegebreakerEarth.Plate(px, pz, x, z, 0, 1, spin, at));
                }
                rip.line = line;
                rip.plates = new ArrayList<>(line.size());
            }
        }
        if (rip.ground == null || rip.plates == null) {
            return;
        }
        double age = more - rip.born;
        // Stamps settle from the higher of the two end heights.
        double floor = Math.max(rip.from.f_82480_, rip.to.f_82480_);
        /** Lay each stamp 2 ticks before the front reaches it. */
        while (rip.laid < rip.line.size()) {
            // Stamps are laid in order, stopping at the first not yet due: one at 4.8 blocks is
            // due at tick 2, so it is laid once age passes 0.
            double when = rip.line.get(rip.laid).radius() / RIP_SPEED;
            if (age - when <= -2.0) {
                break;
            }
            // Each stamp is settled on its own and appended; laid advances so no stamp is laid
            // twice.
            rip.plates.addAll(SiegebreakerEarth.settled(level, List.of(rip.line.get(rip.laid++)), floor, 8.0));
        }
        SiegebreakerEarth.draw(out, pose, normal, rip.ground, rip.plates,
                rip.from.f_82479_, rip.from.f_82480_, rip.from.f_82481_, plate -> {
            // Each stamp lives 11 ticks from when the front reaches it and is hidden outside that
            // window.
            double lived = age - plate.radius() / RIP_SPEED;
            if (lived < 0 || lived > 11) {
                return null;
            }
            // A half sine lifts the stamp to its ridge at 5.5 ticks; its tilt direction is a
            // random sign.
            double rise = Math.sin(Math.PI * lived / 11.0);
            return new SiegebreakerEarth.Stance(0.75 * rise * (0.4 + plate.rnd(3)),
                    (0.2 + 0.5 * plate.rnd(4)) * rise * (plate.rnd(5) < 0.5 ? -1 : 1), 0, 0,
                    0.82F + 0.16F * (float) plate.rnd(6));
        });
    }

    /**
     * Alpha is clamped to 0..1; the colour channels are passed through.
     */
    private static void vertex(VertexConsumer out, Matrix4f pose, double x, double y, double z, float[] color, float a) {
        out.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(a, 0.0F, 1.0F))
                .m_5752_();
    }

    /** A soot disc with a wobbly rim; the outer quarter fades to nothing. */
    static void disc(VertexConsumer out, Matrix4f pose, double cx, double y, double cz,
            double radius, float alpha, long seed) {
        // Nearly invisible discs are skipped entirely.
        if (alpha <= 0.003F) {
            return;
        }
        // Seeded wobble keeps the rim shape identical frame to frame.
        Random random = new Random(seed);
        int rim = 28;
        double[] wobble = new double[rim];
        for (int i = 0; i < rim; i++) {
            // Each rim point lies between 0.9 and 1.08 of the radius.
            wobble[i] = radius * (0.9 + random.nextDouble() * 0.18);
        }
        // Each segment emits two quads: a wedge with the centre vertex repeated, and a band from
        // 75 percent to the full rim that fades to alpha 0.
        for (int i = 0; i < rim; i++) {
            double a0 = i * 6.2831855F / rim;
            double a1 = (i + 1) * 6.2831855F / rim;
            double r0 = wobble[i];
            // The modulo wraps the last segment back to the first rim point, closing the disc.
            double r1 = wobble[(i + 1) % rim];
            vertex(out, pose, cx, y, cz, DARK, alpha);
            vertex(out, pose, cx + Math.cos(a0) * r0 * 0.75, y, cz + Math.sin(a0) * r0 * 0.75, DARK, alpha);
            vertex(out, pose, cx + Math.cos(a1) * r1 * 0.75, y, cz + Math.sin(a1) * r1 * 0.75, DARK, alpha);
            vertex(out, pose, cx, y, cz, DARK, alpha);
            vertex(out, pose, cx + Math.cos(a0) * r0 * 0.75, y, cz + Math.sin(a0) * r0 * 0.75, DARK, alpha);
            vertex(out, pose, cx + Math.cos(a0) * r0, y, cz + Math.sin(a0) * r0, DARK, 0.0F);
            vertex(out, pose, cx + Math.cos(a1) * r1, y, cz + Math.sin(a1) * r1, DARK, 0.0F);
            vertex(out, pose, cx + Math.cos(a1) * r1 * 0.75, y, cz + Math.sin(a1) * r1 * 0.75, DARK, alpha);
        }
    }
}

/*
 * Client-side effects for a mounted meteor-spear cast, driven by MeteorVfxPacket phases that
 * handle() turns into three stores of shared static state: spears keyed by cast id, wakes keyed by
 * the mount's entity id, and a capped list of ground bursts. tick() ages and prunes that state
 * each client tick, records the mount's trail, footfalls, lean and dust, and spawns ember
 * particles. render() draws it once per frame in world space: spear bodies first, then translucent
 * ribbons and rings, then the flames queued along the way. Animation code reads a wake through
 * isHolding, preThrowAge, releaseAge, glaive, aim and lean, and draws carried geometry through
 * held and heldGlaive. ensureWorld empties every store when the client level changes, so effects
 * from an earlier level are dropped as soon as a caller notices the change.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.KingStompFx;
import com.example.mymod.networking.MeteorVfxPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client renderer for the meteor spear cast: the thrown spear, rider wakes,
 * ground bursts and the held spear and glaive.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorVfxRenderer {

    static {
        // Lets ShaderCompat replay this renderer in its late pass.
        ShaderCompat.replayInLatePass(MeteorVfxRenderer::render);
    }

    /**
     * Caps both SPEARS and WAKES; trim drops the earliest-inserted entries once either map grows
     * past it.
     */
    private static final int MAX_CASTS = 32;
    /**
     * Once BURSTS grows past this, addBurst discards the oldest burst.
     */
    private static final int MAX_BURSTS = 64;
    /**
     * Longest trail a wake keeps; tick also drops trail points older than 12 ticks.
     */
    private static final int MAX_TRAIL = 22;
    /**
     * Kept squared so effects farther than 160 blocks from the camera can be skipped by comparing
     * squared distances without a square root.
     */
    private static final double VIEW_RANGE_SQR = 160.0 * 160.0;
    private static final double SPEAR_LENGTH = 4.4;
    /**
     * Brightness multipliers for the eight faces of an octagonal segment, indexed by face so
     * neighbouring faces differ and the shape reads as lit without normals; a value above 1
     * brightens that face.
     */
    private static final double[] FACE_SHADE = {0.88, 0.54, 0.48, 0.76, 0.62, 0.38, 0.52, 1.12};

    /**
     * Spears by cast id in insertion order, which trim relies on to evict the oldest cast first.
     */
    private static final Map<UUID, Spear> SPEARS = new LinkedHashMap<>();
    /**
     * Wakes by the mount's entity id; the public accessors reach them through the rider's vehicle.
     */
    private static final Map<Integer, Wake> WAKES = new LinkedHashMap<>();
    /**
     * Ground effects in creation order, so index 0 is always the oldest.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Level the stored effects belong to; ensureWorld compares it by identity.
     */
    private static ClientLevel world;

    // Blade outline rows: {distance along the haft, outer edge offset, inner edge offset}.
    private static final double[][] BLADE = {
            {1.60, 0.028, -0.028}, {1.70, 0.034, -0.085}, {1.92, 0.040, -0.130},
            {2.22, 0.048, -0.142}, {2.50, 0.066, -0.118}, {2.72, 0.094, -0.066},
            {2.90, 0.132, 0.132}
    };

    /**
     * One thrown spear from launch through flight, embedding, pull, ascent and impact; every time
     * field is in level ticks and -1 means that phase has not been seen.
     */
    private static final class Spear {
        final Vec3 from;
        final Vec3 direction;
        /**
         * Direction the spear settles to once embedded: the throw's horizontal heading with the
         * pitch chosen by MeteorVfxMotion.embeddedPitch.
         */
        final Vec3 groundedDirection;
        /**
         * Not final because the EMBED phase replaces it with the reported landing point.
         */
        Vec3 end;
        final double start;
        final double flight;
        /**
         * Hash of the cast id, reused to vary angles and particle timing per spear.
         */
        final int seed;
        final int horseId;
        double embedded = -1;
        double pulled = -1;
        double ascent = -1;
        double impact = -1;

        Spear(MeteorVfxPacket packet, double start) {
            from = packet.from();
            end = packet.to();
            this.start = start;
            // Clamped to at least 1 so (now - start) / flight in render stays finite when the
            // packet carries a duration of 0.
            flight = Math.max(1, packet.duration());
            seed = packet.id().hashCode();
            horseId = packet.horseId();
            Vec3 d = end.m_82546_(from);
            // A launch and target that coincide give no usable direction, so straight down stands
            // in.
            direction = d.m_82556_() < 1.0e-8 ? new Vec3(0, -1, 0) : d.m_82541_();
            // Horizontal length of the unit direction, which is the cosine of its pitch: 1 for a
            // flat throw, 0 for a vertical one.
            double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
            // The dive angle below horizontal goes to embeddedPitch; e.g. a direction of (0.6,
            // -0.8, 0) gives atan2(0.8, 0.6), about 53 degrees.
            double pitch = MeteorVfxMotion.embeddedPitch(Math.atan2(-direction.f_82480_, horizontal));
            // Rebuilds a unit vector from the kept heading and the new pitch; a vertical throw has
            // no heading to keep, so it rests straight down.
            groundedDirection = horizontal < 1.0e-8
                    ? new Vec3(0, -1, 0)
                    : new Vec3(direction.f_82479_ / horizontal * Math.cos(pitch), -Math.sin(pitch),
                    direction.f_82481_ / horizontal * Math.cos(pitch));
        }
    }

    /**
     * Per-mount state for one cast: phase timestamps in ticks (-1 until reached), smoothed lean,
     * footfall bookkeeping and the trail drawn behind the mount.
     */
    private static final class Wake {
        final double start;
        /**
         * Set by DIVE and IMPACT; thickens the trail, fills gaps between samples in tick and
         * enables the comet in render.
         */
        boolean diving;
        /**
         * True from HOLD or PRE_THROW until LAUNCH, EMBED or IMPACT clears it; read by isHolding.
         */
        boolean holding;
        double preThrowAt = -1;
        double releaseAt = -1;
        double impact = -1;
        /**
         * Mount position at the previous tick, null until the first tick so motion is never
         * measured from nothing.
         */
        Vec3 lastPosition;
        /**
         * pitchO and bankO hold the previous tick's values for partial-tick blending in lean;
         * lastYaw starts as NaN so the first sample yields no turn.
         */
        float pitch, pitchO, bank, bankO, lastYaw = Float.NaN;
        /**
         * Target point sent with PRE_THROW.
         */
        Vec3 aim;
        double pulledAt = -1;
        double ascentAt = -1;
        double diveAt = -1;
        /**
         * Horizontal distance covered since the last footfall, reset on each step and whenever the
         * mount is airborne.
         */
        double stride;
        double lastStep;
        /**
         * Counts footfalls; its parity picks which side the foot lands on.
         */
        int stepIndex;
        /**
         * Trail samples, oldest first.
         */
        final LinkedList<Trail> points = new LinkedList<>();

        Wake(double start) {
            this.start = start;
        }
    }

    /**
     * One trail sample; tick can be fractional for points interpolated during a dive.
     */
    private record Trail(Vec3 at, double tick) {
    }

    /**
     * A ground effect at a point. kind 0 is a shock (EMBED, STOMP), 1 an inward pull (PULL), 2 the
     * impact with its flame pillar (IMPACT), 3 the ascent (ASCENT); tick removes kind 1 after 13
     * ticks, kind 2 after 34 and the rest after 30.
     */
    private record Burst(Vec3 at, double start, double radius, int kind, int seed) {
    }

    /**
     * True while the rider's vehicle has a wake still marked as holding; a rider with no vehicle,
     * or for which m_6084_ is false, gets false.
     */
    public static boolean isHolding(LivingEntity rider) {
        // Runs first so a level change empties the stores before they are read.
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (rider.m_20202_() == null || !rider.m_6084_()) {
            return false;
        }
        Wake wake = WAKES.get(rider.m_20202_().m_19879_());
        return wake != null && wake.holding;
    }

    /**
     * Ticks since PRE_THROW for the rider's mount, including the partial tick, or -1 when there is
     * no wake, no pre-throw yet, or the age lies outside 0 to 16 ticks.
     */
    public static float preThrowAge(LivingEntity rider, float partialTick) {
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (world == null || rider.m_20202_() == null) {
            return -1.0F;
        }
        Wake wake = WAKES.get(rider.m_20202_().m_19879_());
        if (wake == null || wake.preThrowAt < 0) {
            return -1.0F;
        }
        // E.g. pre-throw at tick 100 and now tick 110 with partial 0.5 gives 10.5; from tick 116
        // on the age reaches 16 and -1 is returned.
        float age = (float) ((double) world.m_46467_() + partialTick - wake.preThrowAt);
        return age >= 0.0F && age < 16.0F ? age : -1.0F;
    }

    /**
     * Same scheme as preThrowAge but measured from release and open only for the first 10 ticks
     * afterwards.
     */
    public static float releaseAge(LivingEntity rider, float partialTick) {
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (world == null || rider.m_20202_() == null) {
            return -1.0F;
        }
        Wake wake = WAKES.get(rider.m_20202_().m_19879_());
        if (wake == null || wake.releaseAt < 0) {
            return -1.0F;
        }
        float age = (float) ((double) world.m_46467_() + partialTick - wake.releaseAt);
        return age >= 0.0F && age < 10.0F ? age : -1.0F;
    }

    /**
     * Returns 0 unless the rider is holding and inside the 16-tick pre-throw window; inside it the
     * value starts from a floor of 0.22 and the remaining 0.78 is scaled by
     * MeteorVfxMotion.smoothProgress over a 4-tick span.
     */
    public static float preThrowFocus(LivingEntity rider, float partialTick) {
        if (!isHolding(rider)) {
            return 0.0F;
        }
        float age = preThrowAge(rider, partialTick);
        return age < 0.0F ? 0.0F : 0.22F + 0.78F * (float) MeteorVfxMotion.smoothProgress(age, 4.0);
    }

    /** Ages since the cast began and since release, pull, ascent, dive and impact; -1 where not reached. */
    public static float[] glaive(LivingEntity rider, float partialTick) {
        // The boss entity is excluded, so it gets null even when its vehicle has a wake.
        if (world == null || WAKES.isEmpty() || rider.m_20202_() == null
                || rider instanceof NewKingBossEntity) {
            return null;
        }
        Wake wake = WAKES.get(rider.m_20202_().m_19879_());
        if (wake == null) {
            return null;
        }
        // The first slot is the age since the wake was created; each later slot stays -1 until its
        // phase arrives, via since.
        double now = world.m_46467_() + partialTick;
        return new float[]{
                (float) (now - wake.start),
                since(now, wake.releaseAt), since(now, wake.pulledAt),
                since(now, wake.ascentAt), since(now, wake.diveAt), since(now, wake.impact)
        };
    }

    /**
     * Turns a stored timestamp into an age while passing the -1 "not reached" marker through
     * unchanged.
     */
    private static float since(double now, double time) {
        return time < 0 ? -1.0F : (float) (now - time);
    }

    /**
     * Target point from PRE_THROW, or null without a wake or before any pre-throw.
     */
    public static Vec3 aim(LivingEntity rider) {
        if (world == null || rider.m_20202_() == null) {
            return null;
        }
        Wake wake = WAKES.get(rider.m_20202_().m_19879_());
        return wake == null ? null : wake.aim;
    }

    /** Interpolated lean as {@code {pitch, bank}} in degrees, or null when the entity has no wake. */
    public static float[] lean(Entity entity, float partialTick) {
        // Cheap exit while no cast is active, which is the usual case for every entity asking.
        if (world == null || WAKES.isEmpty()) {
            return null;
        }
        // The entity may be the mount itself, keyed directly, or a rider whose wake is found
        // through its vehicle.
        Wake wake = WAKES.get(entity.m_19879_());
        if (wake == null && entity.m_20202_() != null) {
            wake = WAKES.get(entity.m_20202_().m_19879_());
        }
        if (wake == null) {
            return null;
        }
        // Blends last tick's values toward this tick's by partialTick so the lean moves smoothly
        // between ticks.
        return new float[]{Mth.m_14179_(partialTick, wake.pitchO, wake.pitch), Mth.m_14179_(partialTick, wake.bankO, wake.bank)};
    }

    /**
     * Compared by reference: any change of client level, including to or from null, empties
     * SPEARS, WAKES and BURSTS and calls clear on MeteorFireMesh and MeteorImpactEmitter.
     */
    private static void ensureWorld(ClientLevel current) {
        if (world == current) {
            return;
        }
        world = current;
        SPEARS.clear();
        WAKES.clear();
        BURSTS.clear();
        MeteorFireMesh.clear();
        MeteorImpactEmitter.clear();
    }

    /**
     * Applies one phase message; each branch only records timestamps and spawns one-shot effects,
     * while the lasting visuals are drawn later from the stored state.
     */
    public static void handle(MeteorVfxPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ensureWorld(level);
        if (level == null) {
            return;
        }
        double now = level.m_46467_();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the local player riding the mount named in the packet gets the MeteorFallFeel cue.
        if (player != null && player.m_20202_() != null && player.m_20202_().m_19879_() == packet.horseId()) {
            MeteorFallFeel.cue(packet.phase());
        }
        switch (packet.phase()) {
            case HOLD -> {
                // HOLD always starts a fresh wake, dropping timings from an earlier cast on the
                // same mount; replacing an existing key keeps its old place in the LinkedHashMap
                // order, so it may still be evicted early by trim.
                Wake wake = new Wake(now);
                wake.holding = true;
                WAKES.put(packet.horseId(), wake);
                trim(WAKES, MAX_CASTS);
            }
            case PRE_THROW -> {
                // PRE_THROW creates the wake if HOLD was not received, so a client that missed
                // HOLD still shows the hold.
                Wake wake = WAKES.computeIfAbsent(packet.horseId(), ignored -> new Wake(now));
                wake.holding = true;
                wake.preThrowAt = now;
                wake.aim = packet.to();
                trim(WAKES, MAX_CASTS);
            }
            case LAUNCH -> {
                // Without a wake the spear still flies; only the release time is lost.
                Wake wake = WAKES.get(packet.horseId());
                if (wake != null) {
                    wake.holding = false;
                    wake.releaseAt = now;
                }
                SPEARS.put(packet.id(), new Spear(packet, now));
                trim(SPEARS, MAX_CASTS);
            }
            case EMBED -> {
                Wake wake = WAKES.get(packet.horseId());
                if (wake != null) {
                    wake.holding = false;
                }
                // If LAUNCH was missed the spear is created as launched one tick ago, so the embed
                // still has a spear to plant.
                Spear spear = SPEARS.computeIfAbsent(packet.id(), id -> new Spear(packet, now - 1.0));
                spear.end = packet.to();
                spear.embedded = now;
                trim(SPEARS, MAX_CASTS);
                // Kind 0 shock of radius 4.8 at the landing point, seeded with the cast hash so
                // every client sees the same pattern for a cast.
                addBurst(packet.to(), now, 4.8, 0, packet.id().hashCode());
                KingStompFx.shock(level, packet.to(), 4.8F, packet.id().hashCode(), 0.55F, false);
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.SPEAR, packet.to(), 4.8, now, packet.id().hashCode());
            }
            case PULL -> {
                // A missing spear is created as if launched 21 ticks ago and, just below, embedded
                // 20 ticks ago, so spearTip and spearFacing draw it planted rather than in flight.
                Spear spear = SPEARS.computeIfAbsent(packet.id(), id -> new Spear(packet, now - 21.0));
                if (spear.embedded < 0) {
                    spear.embedded = now - 20.0;
                }
                spear.pulled = now;
                Wake wake = WAKES.get(packet.horseId());
                if (wake != null) {
                    wake.pulledAt = now;
                }
                trim(SPEARS, MAX_CASTS);
                addBurst(packet.to(), now, packet.radius(), 1, packet.id().hashCode());
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.PULL, packet.to(), packet.radius(), now,
                        packet.id().hashCode());
            }
            case STOMP -> {
                // STOMP may be the first phase a client sees, so a missing wake is created already
                // holding.
                WAKES.computeIfAbsent(packet.horseId(), ignored -> {
                    Wake wake = new Wake(now);
                    wake.holding = true;
                    return wake;
                });
                trim(WAKES, MAX_CASTS);
                addBurst(packet.to(), now, packet.radius(), 0, packet.id().hashCode());
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.TAKEOFF, packet.to(), packet.radius(), now,
                        packet.id().hashCode());
                // The shock radius is kept at 3 or more, e.g. a packet radius of 2 still gives a
                // radius-3 shock; the +5 seed offset keeps it from matching the burst pattern.
                KingStompFx.shock(level, packet.to(), Math.max(3.0F, packet.radius()),
                        packet.id().hashCode() + 5, 0.7F, false);
            }
            case ASCENT -> {
                // Every spear thrown from this mount starts its calling effect; spears are matched
                // by horse id, not by the packet's cast id.
                for (Spear spear : SPEARS.values()) {
                    if (spear.horseId == packet.horseId()) {
                        spear.ascent = now;
                    }
                }
                Wake wake = WAKES.get(packet.horseId());
                // ascentAt is recorded only after a release, so the ascent flames in render need a
                // thrown spear first.
                if (wake != null && wake.releaseAt >= 0) {
                    wake.ascentAt = now;
                }
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.TAKEOFF, packet.to(), packet.radius(), now,
                        packet.id().hashCode());
                addBurst(packet.to(), now, 3.0, 3, packet.id().hashCode());
            }
            case DIVE -> {
                Wake wake = WAKES.get(packet.horseId());
                if (wake != null) {
                    wake.diving = true;
                    wake.diveAt = now;
                }
            }
            case IMPACT -> {
                Wake wake = WAKES.get(packet.horseId());
                if (wake != null) {
                    // Setting diving here as well lets the comet draw and fade even if DIVE never
                    // arrived.
                    wake.impact = now;
                    wake.diving = true;
                    wake.holding = false;
                }
                for (Spear spear : SPEARS.values()) {
                    if (spear.horseId == packet.horseId()) {
                        spear.impact = now;
                    }
                }
                addBurst(packet.to(), now, packet.radius(), 2, packet.id().hashCode());
                // Shock radius is 0.75 times the packet radius kept within 3.5 to 6.5, e.g. radius
                // 6 gives 4.5 and radius 10 gives 6.5.
                KingStompFx.shockLit(level, packet.to(), packet.radius(), packet.id().hashCode() + 11,
                        1.0F, false, false, (float) Mth.m_14008_(packet.radius() * 0.75, 3.5, 6.5), 90.0F);
                // Refraction ring one block above the impact, radius 1.4 times the packet radius
                // kept within 6 to 12.
                SceneRefraction.ring(packet.to().m_82520_(0, 1.0, 0),
                        Mth.m_14008_(packet.radius() * 1.4, 6.0, 12.0), 11, 1.2F);
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.IMPACT, packet.to(), packet.radius(), now,
                        packet.id().hashCode());
            }
            case STOP -> {
                SPEARS.remove(packet.id());
                Wake wake = WAKES.get(packet.horseId());
                // A wake that has already impacted is kept so its comet can finish fading; tick
                // removes it 14 ticks after impact.
                if (wake == null || wake.impact < 0) {
                    WAKES.remove(packet.horseId());
                }
            }
        }
    }

    /**
     * Evicts from the head of the map's key order, which for these LinkedHashMaps is the
     * earliest-inserted key, until the size is back to max.
     */
    private static <K, V> void trim(Map<K, V> map, int max) {
        while (map.size() > max) {
            map.remove(map.keySet().iterator().next());
        }
    }

    /**
     * Bursts are appended in arrival order, so dropping index 0 discards the oldest one.
     */
    private static void addBurst(Vec3 at, double start, double radius, int kind, int seed) {
        BURSTS.add(new Burst(at, start, radius, kind, seed));
        if (BURSTS.size() > MAX_BURSTS) {
            BURSTS.remove(0);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ensureWorld(level);
        if (level == null) {
            return;
        }
        double now = level.m_46467_();
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Spears expire 280 ticks after launch whichever phase they reached.
        SPEARS.values().removeIf(spear -> now - spear.start > 280.0);
        BURSTS.removeIf(burst -> now - burst.start > (burst.kind == 1 ? 13 : burst.kind == 2 ? 34 : 30));
        // At most 24 ground-ember particles per tick, shared by all embedded spears.
        int spawnCap = 24;
        var iterator = WAKES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Wake wake = entry.getValue();
            Entity entity = level.m_6815_(entry.getKey());
            // A wake ends 280 ticks after it began, when its mount reports m_213877_, or 14 ticks
            // after impact, which matches the comet fade in render.
            if (now - wake.start > 280.0 || (entity != null && entity.m_213877_())
                    || (wake.impact >= 0 && now - wake.impact > 14.0)) {
                iterator.remove();
                continue;
            }
            if (entity == null) {
                // Not loaded on this client; the wake is kept until it expires.
                continue;
            }
            // Trail samples sit 0.30 above the mount's position.
            Vec3 point = entity.m_20182_().m_82520_(0, 0.30, 0);
            if (wake.lastPosition != null) {
                // Motion since last tick with the vertical part zeroed, so jumping does not count
                // toward stride.
                Vec3 motion = entity.m_20182_().m_82546_(wake.lastPosition).m_82542_(1, 0, 1);
                // Each tick adds at most 1.5 blocks, so a sudden jump in position cannot produce a
                // burst of footsteps.
                wake.stride += Math.min(1.50, motion.m_82553_());
                BlockPos below = BlockPos.m_274446_(entity.m_20182_().m_82520_(0, -0.15, 0));
                // Grounded requires m_20068_ to be false and the shape test on the block 0.15
                // below the feet to pass.
                boolean grounded = !entity.m_20068_()
                        && !level.m_8055_(below).m_60812_(level, below).m_83281_();
                // A footfall needs 1.15 blocks of stride and at least 4 ticks since the previous
                // one, so even a fast mount steps at most every 4 ticks.
                if (grounded && wake.stride >= 1.15 && now - wake.lastStep >= 4.0) {
                    // The foot offset runs sideways to the motion; a mount that barely moved falls
                    // back to the x axis.
                    Vec3 direction = motion.m_82556_() > 1.0e-3
                            ? new Vec3(-motion.f_82481_, 0, motion.f_82479_).m_82541_()
                            : new Vec3(1, 0, 0);
                    wake.stepIndex++;
                    // stepIndex is incremented first, so the first step (index 1) lands 0.32 to
                    // one side and the next 0.32 to the other.
                    Vec3 foot = entity.m_20182_().m_82549_(direction.m_82490_((wake.stepIndex % 2 == 0 ? 1 : -1) * 0.32))
                            .m_82520_(0, 0.04, 0);
                    // The seed mixes the mount id with the step count so consecutive steps look
                    // different.
                    MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.STEP, foot, 1.0, now,
                            entry.getKey() + wake.stepIndex * 17);
                    wake.stride = 0;
                    wake.lastStep = now;
                }
                if (!grounded) {
                    wake.stride = 0;
                }
                double rise = entity.m_20186_() - wake.lastPosition.f_82480_;
                double flatSpeed = motion.m_82553_();
                // Airborne pitch follows the climb angle: rise 0.3 and flat speed 0.5 give atan2
                // of about 31 degrees, times 0.72 is about 22, inside the -52 to 36 clamp; ground
                // contact or motion under 0.05 per tick gives 0, and the flat speed floor of 0.18
                // stops a near-vertical move from reaching 90 degrees.
                float airPitch = !grounded && rise * rise + flatSpeed * flatSpeed >= 0.0025
                        ? (float) Mth.m_14008_(Math.toDegrees(Math.atan2(rise, Math.max(0.18, flatSpeed))) * 0.72, -52.0, 36.0)
                        : 0;
                // Living entities use their body yaw rather than their head yaw.
                float yaw = entity instanceof LivingEntity liv ? liv.f_20883_ : entity.m_146908_();
                float yawDelta = Float.isNaN(wake.lastYaw) ? 0 : Mth.m_14177_(yaw - wake.lastYaw);
                // Bank is 2.4 times the per-tick turn, clamped to 15 degrees, e.g. a 5 degree turn
                // banks 12 degrees; only while running on the ground.
                float bank = grounded && flatSpeed > 0.08
                        ? Mth.m_14036_(yawDelta * 2.4f, -15.0f, 15.0f) : 0;
                wake.lastYaw = yaw;
                // Dust only during the free run after the throw: more than 24 ticks after release,
                // before any ascent, at least 16 ticks clear of a pull, within 48 blocks of the
                // camera, and with a LivingEntity returned by m_146895_.
                if (grounded && flatSpeed > 0.08 && wake.releaseAt >= 0 && now - wake.releaseAt > 24.0
                        && wake.ascentAt < 0
                        && (wake.pulledAt < 0 || now - wake.pulledAt > 16.0)
                        && entity.m_20238_(eye) < 48.0 * 48.0
                        && entity.m_146895_() instanceof LivingEntity) {
                    // A ridden horse kicks up dust behind and beside itself while running.
                    double yawRadians = Math.toRadians(yaw);
                    double side = 1.0;
                    Vec3 forward = new Vec3(-Math.sin(yawRadians), 0, Math.cos(yawRadians));
                    Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
                    // Point 2.5 blocks behind and 1.25 to the side, 0.08 up, with side as a fixed
                    // factor of 1.0 on that offset.
                    Vec3 hoof = entity.m_20182_().m_82549_(forward.m_82490_(-2.5)).m_82549_(right.m_82490_(1.25 * side))
                            .m_82520_(0, 0.08, 0);
                    BlockPos hoofBlock = BlockPos.m_274446_(hoof.m_82520_(0, -0.30, 0));
                    BlockState hoofState = level.m_8055_(hoofBlock);
                    // Air below the hoof point gives no dust, smoke or extra particle at all.
                    if (!hoofState.m_60795_()) {
                        for (int i = 0; i < 2; i++) {
                            // Two block-dust particles, kicked backward at 0.12 with jitter and
                            // upward at 0.16 to 0.28.
                            level.m_7106_(
                                    new BlockParticleOption(ParticleTypes.f_123794_, hoofState).setPos(hoofBlock),
                                    hoof.f_82479_, hoof.f_82480_, hoof.f_82481_,
                                    -forward.f_82479_ * 0.12 + (level.f_46441_.m_188500_() - 0.5) * 0.10,
                                    0.16 + level.f_46441_.m_188500_() * 0.12,
                                    -forward.f_82481_ * 0.12 + (level.f_46441_.m_188500_() - 0.5) * 0.10);
                        }
                        level.m_7106_(ParticleTypes.f_175834_, hoof.f_82479_, hoof.f_82480_, hoof.f_82481_,
                                -forward.f_82479_ * 0.05, 0.03 + level.f_46441_.m_188500_() * 0.04,
                                -forward.f_82481_ * 0.05);
                        // One tick in three on average adds the extra particle.
                        if (level.f_46441_.m_188503_(3) == 0) {
                            level.m_7106_(ParticleTypes.f_123756_, hoof.f_82479_, hoof.f_82480_, hoof.f_82481_, 0, 0, 0);
                        }
                    }
                }
                wake.pitchO = wake.pitch;
                wake.bankO = wake.bank;
                // The lean eases toward its target: 42% of the gap per tick while a nonzero pitch
                // is wanted, 30% when settling back to level, so the return is gentler than the
                // lift.
                wake.pitch += (airPitch - wake.pitch) * (airPitch == 0 ? 0.30f : 0.42f);
                // Bank closes 22% of the gap each tick.
                wake.bank += (bank - wake.bank) * 0.22f;
            }
            // Stored even on the first tick, which skipped the block above, so motion has a
            // baseline next tick.
            wake.lastPosition = entity.m_20182_();
            // A new sample is taken only after moving more than about 0.14 blocks (squared
            // distance 0.02), so a standing mount does not flood the trail.
            if (wake.points.isEmpty() || point.m_82557_(wake.points.getLast().at) > 0.02) {
                // A diving mount moves far per tick, so three extra points at 1/4, 1/2 and 3/4 of
                // the gap, stamped 0.75, 0.5 and 0.25 ticks back, smooth the trail and comet.
                if (wake.diving && !wake.points.isEmpty()) {
                    Trail last = wake.points.getLast();
                    for (int i = 1; i < 4; i++) {
                        wake.points.add(new Trail(last.at.m_165921_(point, i / 4.0), now - (4 - i) / 4.0));
                    }
                }
                wake.points.add(new Trail(point, now));
            }
            // Trims from the old end until at most 22 points remain and none is older than 12
            // ticks.
            while (wake.points.size() > MAX_TRAIL
                    || (!wake.points.isEmpty() && now - wake.points.getFirst().tick > 12.0)) {
                wake.points.removeFirst();
            }
        }
        for (Spear spear : SPEARS.values()) {
            // Ember particles only for spears embedded within the last 24 ticks and within 64
            // blocks of the camera, on one tick in three offset by the spear seed, until the
            // shared cap runs out.
            if (spawnCap <= 0 || spear.end.m_82557_(eye) > 64.0 * 64.0 || spear.embedded < 0
                    || now - spear.embedded > 24.0 || (level.m_46467_() + spear.seed) % 3 != 0) {
                continue;
            }
            // The angle advances 0.7 radians per tick, so embers circle the landing point at
            // radius 0.45.
            double phase = now * 0.7 + spear.seed;
            level.m_7106_(ParticleTypes.f_123755_,
                    spear.end.f_82479_ + Math.cos(phase) * 0.45, spear.end.f_82480_ + 0.08,
                    spear.end.f_82481_ + Math.sin(phase) * 0.45, 0, 0.035, 0);
            spawnCap--;
        }
        int trailEmbers = 48;
        for (Spear spear : SPEARS.values()) {
            // Three embers per spear from a pool of 48, so at most 16 spears emit; none beyond 64
            // blocks.
            if (trailEmbers < 3 || spear.end.m_82557_(eye) > 64.0 * 64.0) {
                continue;
            }
            Vec3 tip = spearTip(spear, now);
            Vec3 backward = spearFacing(spear, now).m_82490_(-1);
            for (int i = 0; i < 3; i++, trailEmbers--) {
                // Distance behind the tip steps in tenths through 0.95 to 3.95 blocks as the tick
                // changes, e.g. tick 10, ember 1, seed bits 5: (70 + 11 + 5) % 31 = 24, giving
                // 0.95 + 2.4 = 3.35.
                Vec3 ember = tip.m_82549_(backward.m_82490_(0.95 + (level.m_46467_() * 7 + i * 11 + (spear.seed & 31)) % 31 / 10.0));
                level.m_7106_(ParticleTypes.f_123744_, ember.f_82479_, ember.f_82480_, ember.f_82481_, 0, 0.045, 0);
            }
        }
        // Called after all STEP beats for this tick have been added.
        MeteorImpactEmitter.tick(level);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Everything here is drawn once per frame at the after-weather stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ensureWorld(minecraft.f_91073_);
        // With nothing to draw, the pose-stack push and buffer work below are skipped entirely.
        if (minecraft.f_91073_ == null || (SPEARS.isEmpty() && BURSTS.isEmpty() && WAKES.isEmpty())) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Fractional tick clock, so positions move smoothly between game ticks.
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        // Translating by the negative camera position lets every effect be built from plain world
        // coordinates.
        poses.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = LevelStageMatrix.forStage(poses);
        MultiBufferSource.BufferSource buffer = FxBuffers.get();

        // Spear bodies go first, in the solid render type, before any translucent ribbons.
        VertexConsumer solid = buffer.m_6299_(RenderType.m_269166_());
        for (Spear spear : SPEARS.values()) {
            if (spear.end.m_82557_(camera) > VIEW_RANGE_SQR) {
                continue;
            }
            spear(solid, matrix, spearTip(spear, now), spearFacing(spear, now));
        }
        // Called on the solid type before any ribbon geometry is requested.
        buffer.m_109912_(RenderType.m_269166_());

        VertexConsumer ribbons = buffer.m_6299_(RenderType.m_110502_());
        // With more than 12 active spears, bursts and wakes in total, streak and segment counts
        // drop from 24 to 12, e.g. 5 spears, 6 bursts and 2 wakes make 13, so 12.
        int effectBudget = SPEARS.size() + BURSTS.size() + WAKES.size() > 12 ? 12 : 24;
        for (Spear spear : SPEARS.values()) {
            if (spear.end.m_82557_(camera) > VIEW_RANGE_SQR) {
                continue;
            }
            // Flight progress from 0 at launch to 1 once the flight duration has elapsed.
            double age = Mth.m_14008_((now - spear.start) / spear.flight, 0, 1);
            Vec3 tip = spearTip(spear, now);
            burningSpear(ribbons, matrix, tip, spearFacing(spear, now), camera, now, spear.seed,
                    effectBudget / 2, 1.0);
            // In-flight effects stop once the flight time has passed or the spear has embedded,
            // whichever comes first.
            if (age < 1.0 && spear.embedded < 0) {
                // Flame streamers and hot ribbons trailing the spear in flight.
                flame(ribbons, matrix, tip.m_82546_(spear.direction.m_82490_(1.4)),
                        tip.m_82546_(spear.direction.m_82490_(7.2)).m_82520_(0, 0.35, 0), camera, 0.54, 0.78,
                        spear.seed + 31);
                flame(ribbons, matrix, tip.m_82546_(spear.direction.m_82490_(2.3)),
                        tip.m_82546_(spear.direction.m_82490_(8.3)).m_82520_(0, 0.65, 0), camera, 0.31, 0.60,
                        spear.seed + 73);
                ribbon(ribbons, matrix, tip.m_82546_(spear.direction.m_82490_(0.20)),
                        tip.m_82546_(spear.direction.m_82490_(6.00)), camera, 0.12, 0xFF9D30, 0.65);
                ribbon(ribbons, matrix, tip, tip.m_82546_(spear.direction.m_82490_(3.0)), camera,
                        0.028, 0xFFE3A0, 0.90);
                // Over the first 5 ticks after launch the ring moves 0.9 blocks forward, grows
                // from radius 0.30 to 1.80 and fades from alpha 0.8 to 0.
                double acceleration = Mth.m_14008_((now - spear.start) / 5.0, 0, 1);
                pressureRing(ribbons, matrix, spear.from.m_82549_(spear.direction.m_82490_(acceleration * 0.9)),
                        spear.direction, 0.30 + acceleration * 1.5, 0.07,
                        Math.pow(1 - acceleration, 2) * 0.8, effectBudget);
                // Three corkscrewing threads trail behind the spear in flight.
                Vec3 side = spear.direction.m_82537_(new Vec3(0, 1, 0));
                // A vertical throw has no horizontal side vector, so the x axis stands in; side
                // and up then frame the flight direction for the threads.
                if (side.m_82556_() < 1.0e-3) {
                    side = new Vec3(1, 0, 0);
                }
                side = side.m_82541_();
                Vec3 up = spear.direction.m_82537_(side).m_82541_();
                for (int helix = 0; helix < 3; helix++) {
                    Vec3 previous = tip.m_82546_(spear.direction.m_82490_(1.5));
                    for (int i = 1; i <= 6; i++) {
                        double t = i / 6.0;
                        // Threads sit 120 degrees apart and twist by 1.8 radians between 1.5 and 6
                        // blocks behind the tip while spreading out to a radius of 0.38.
                        double angle = helix * Math.PI * 2 / 3 + t * 1.8;
                        Vec3 next = tip.m_82546_(spear.direction.m_82490_(1.5 + t * 4.5))
                                .m_82549_(side.m_82490_(Math.cos(angle) * t * 0.38))
                                .m_82549_(up.m_82490_(Math.sin(angle) * t * 0.38));
                        ribbon(ribbons, matrix, previous, next, camera, 0.028 * (1 - t * 0.6), 0xD68A42,
                                (1 - t * 0.7) * 0.65);
                        previous = next;
                    }
                }
            } else if (spear.ascent >= 0 && spear.impact < 0) {
                calling(ribbons, matrix, spear, now - spear.ascent, camera, effectBudget);
            } else {
                // A spear with no embed time counts from the end of its flight; otherwise from the
                // embed.
                double pullAge = spear.embedded < 0 ? now - spear.start - spear.flight : now - spear.embedded;
                // Inward streaks play from 14 to 20 ticks after embedding with phase 0 to 1, and
                // not at all once the spear is pulled.
                if (pullAge >= 14.0 && pullAge <= 20.0 && spear.pulled < 0) {
                    inward(ribbons, matrix, spear.end, 2.4, (pullAge - 14.0) / 6.0, camera,
                            effectBudget / 2, spear.seed, 0.32);
                }
            }
        }
        for (Burst burst : BURSTS) {
            if (burst.at.m_82557_(camera) > VIEW_RANGE_SQR) {
                continue;
            }
            double age = now - burst.start;
            // Pull bursts only draw contracting streaks, over 12 ticks.
            if (burst.kind == 1) {
                inward(ribbons, matrix, burst.at, burst.radius, Mth.m_14008_(age / 12.0, 0, 1), camera,
                        effectBudget, burst.seed, 0.85);
                continue;
            }
            // Other kinds expand over 26 ticks with a cubic ease-out: at age 13 growth is 0.5, the
            // ring stands at 1 - 0.5^3 = 0.875 of the radius and alpha is 0.5^2 * 0.7, about 0.18.
            double growth = Mth.m_14008_(age / 26.0, 0, 1);
            double shockAlpha = Math.pow(1.0 - growth, 2.0);
            ring(ribbons, matrix, burst.at.m_82520_(0, 0.065, 0),
                    burst.radius * (1.0 - Math.pow(1.0 - growth, 3.0)), 0.055, 0xD49A50,
                    shockAlpha * 0.7, effectBudget * 2);
            // Each spark flies out along its own angle and arcs under a fixed pull; e.g. spark 3
            // at age 10 has speed 0.12 + 0.30 * (21 % 11 / 10) = 0.42, so it is 4.2 out and 0.285
            // * 10 - 1.1 = 1.75 up.
            for (int i = 0; i < effectBudget; i++) {
                double angle = i * 2.399963 + burst.seed;
                double speed = 0.12 + 0.30 * (i * 7 % 11 / 10.0);
                // The height is floored at 0.025 so falling sparks rest just above the ground
                // instead of sinking into it.
                double arc = Math.max(0.025, (0.15 + (i % 4) * 0.045) * age - 0.011 * age * age);
                Vec3 start = burst.at.m_82520_(Math.cos(angle) * age * speed, arc,
                        Math.sin(angle) * age * speed);
                // Each spark's streak trails back from its current point by 1.6 times its per-tick
                // step.
                Vec3 end = start.m_82546_(new Vec3(Math.cos(angle) * speed, 0.12 - 0.022 * age,
                        Math.sin(angle) * speed).m_82490_(1.6));
                ribbon(ribbons, matrix, start, end, camera, 0.025 + (i % 3) * 0.009,
                        i % 3 == 0 ? 0xFFCE78 : 0xCF6625, shockAlpha);
            }
            if (burst.kind == 2) {
                ring(ribbons, matrix, burst.at.m_82520_(0, 0.20, 0),
                        burst.radius * Math.sqrt(growth), 0.10, 0xE96120, shockAlpha * 0.5,
                        effectBudget * 2);
                pillar(ribbons, matrix, burst, age, camera);
            }
            // Ground rays spread over the first 9 ticks to 5.2 blocks for impacts or 2.8
            // otherwise, and fade over 15 ticks.
            double riseGrowth = Mth.m_14008_(age / 9.0, 0, 1);
            for (int i = 0; i < effectBudget / 2; i++) {
                double angle = i * 2.399963 + burst.seed;
                double radius = (burst.kind == 2 ? 5.2 : 2.8) * (1.0 - Math.pow(1.0 - riseGrowth, 3));
                Vec3 c0 = burst.at.m_82520_(Math.cos(angle) * 0.28, 0.075, Math.sin(angle) * 0.28);
                Vec3 c1 = burst.at.m_82520_(Math.cos(angle + 0.08) * radius * 0.58, 0.080,
                        Math.sin(angle + 0.08) * radius * 0.58);
                Vec3 c2 = burst.at.m_82520_(Math.cos(angle) * radius, 0.090, Math.sin(angle) * radius);
                double color = Math.pow(1.0 - Mth.m_14008_(age / 15.0, 0, 1), 2.0);
                ribbon(ribbons, matrix, c0, c1, camera, 0.065, 0xEFAE65, color * 0.75);
                ribbon(ribbons, matrix, c1, c2, camera, 0.035, 0xB85524, color * 0.60);
            }
            // A second, slower ring from 2 to 15 ticks, growing with the square root of its
            // progress to 0.8 of the radius.
            if (age > 2.0 && age < 15.0) {
                double aftermath = (age - 2.0) / 13.0;
                ring(ribbons, matrix, burst.at.m_82520_(0, 0.12, 0),
                        burst.radius * 0.8 * Math.sqrt(aftermath), 0.035, 0xE4AD68,
                        Math.pow(1 - aftermath, 2) * 0.5, effectBudget * 2);
            }
        }
        for (var entry : WAKES.entrySet()) {
            Wake wake = entry.getValue();
            Entity rider = minecraft.f_91073_.m_6815_(entry.getKey());
            // Ascent flames draw only between ascent and impact, for a rider loaded on this
            // client, with at least two trail points and within view range.
            if (wake.ascentAt >= 0 && wake.impact < 0 && rider != null
                    && wake.points.size() > 1 && rider.m_20238_(camera) < VIEW_RANGE_SQR) {
                // Flame growth runs over 34 ticks from a floor of 0.12.
                double g = Mth.m_14008_((now - wake.ascentAt) / 34.0, 0.12, 1.0);
                Vec3 rts = rider.m_20318_(event.getPartialTick());
                // The vector from the newest trail point back to the one before points against the
                // motion, so the flames stream backward.
                Vec3 flow = wake.points.get(wake.points.size() - 2).at.m_82546_(wake.points.getLast().at);
                Vec3 axis = flow.m_82556_() < 1.0e-4 ? new Vec3(0, -1, 0) : flow.m_82541_();
                Vec3 horizontalSide = axis.m_82537_(new Vec3(0, 1, 0));
                Vec3 side = horizontalSide.m_82556_() < 1.0e-4
                        ? new Vec3(1, 0, 0) : horizontalSide.m_82541_();
                for (int i = 0; i < 6; i++) {
                    // Six flames in two rows of three: i % 3 gives lateral offsets -0.42, 0 and
                    // 0.42, i / 3 gives heights 0.55 and 1.30, and i % 2 pushes alternate ones
                    // 0.50 further back.
                    double metal = (i % 3 - 1) * 0.42;
                    double height = 0.55 + (i / 3) * 0.75;
                    Vec3 base = rts.m_82549_(side.m_82490_(metal)).m_82520_(0, height, 0)
                            .m_82549_(axis.m_82490_(0.30 + (i % 2) * 0.50));
                    flame(ribbons, matrix, base,
                            base.m_82549_(axis.m_82490_(1.1 + g * (2.0 + (i % 3) * 0.5)))
                                    .m_82520_(0, 0.25 + g * 0.30, 0),
                            camera, 0.30 + 0.30 * g, 0.30 + 0.45 * g,
                            i * 2.399963 + entry.getKey());
                }
            }
            // Comet power is 1 until impact, then falls linearly to 0 over 14 ticks, the moment
            // tick removes the wake.
            if (wake.diving && wake.points.size() > 1) {
                // A compact comet around the diving rider.
                comet(wake.points, matrix, camera, now,
                        wake.impact < 0 ? 1.0 : 1.0 - (now - wake.impact) / 14.0);
            }
            // Written as a negation so the trail draws only when its newest point is within range.
            if (wake.points.size() >= 2 && !(wake.points.getLast().at.m_82557_(camera) > VIEW_RANGE_SQR)) {
                Trail previous = null;
                for (Trail point : wake.points) {
                    if (previous != null) {
                        // Segment alpha falls from 0.40 to 0 as the segment's newer end ages 12
                        // ticks.
                        double alpha = Mth.m_14008_(1.0 - (now - point.tick) / 12.0, 0, 1) * 0.40;
                        ribbon(ribbons, matrix, previous.at, point.at, camera,
                                wake.diving ? 0.10 : 0.035, 0xCB742C, alpha);
                        ribbon(ribbons, matrix, previous.at.m_82520_(0, 0.16, 0), point.at.m_82520_(0, 0.16, 0),
                                camera, 0.016, 0xFFCA6A, alpha);
                    }
                    previous = point;
                }
                // A last segment joins the newest recorded point to the rider's interpolated
                // position, so no gap opens behind the moving mount.
                if (rider != null && previous != null) {
                    Vec3 anchor = rider.m_20318_(event.getPartialTick()).m_82520_(0, 0.30, 0);
                    ribbon(ribbons, matrix, previous.at, anchor, camera, wake.diving ? 0.10 : 0.035,
                            0xCB742C, 0.32);
                }
            }
        }
        buffer.m_109912_(RenderType.m_110502_());
        // Flames queued through flame() during this pass are handed to MeteorFireMesh after the
        // ribbon batch.
        MeteorFireMesh.flush(buffer, now);
        poses.m_85849_();
    }

    /**
     * Builds the spear from octagonal segments laid back from the tip, so distances are measured
     * from the tip and the head points along facing.
     */
    private static void spear(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 facing) {
        Vec3 back = facing.m_82490_(-1);
        // Frame around the haft; a vertical spear has no horizontal cross axis, so x stands in.
        Vec3 sideA = back.m_82537_(new Vec3(0, 1, 0));
        if (sideA.m_82556_() < 1.0e-3) {
            sideA = new Vec3(1, 0, 0);
        }
        sideA = sideA.m_82541_();
        Vec3 sideB = back.m_82537_(sideA).m_82541_();
        // Octagonal segments laid out from the tip back along the haft.
        segment(consumer, matrix, tip, back, sideA, sideB, 0.00, 0.000, 0.64, 0.105, 0x717982);
        // Segments that start before 1.48 are flattened by segment into the blade; the first one
        // runs out from the point at radius 0.
        segment(consumer, matrix, tip, back, sideA, sideB, 0.64, 0.105, 1.04, 0.185, 0x515B64);
        segment(consumer, matrix, tip, back, sideA, sideB, 1.04, 0.185, 1.48, 0.060, 0x404951);
        segment(consumer, matrix, tip, back, sideA, sideB, 1.48, 0.070, 1.73, 0.060, 0x252B30);
        segment(consumer, matrix, tip, back, sideA, sideB, 1.53, 0.078, 1.60, 0.078, 0x80643C);
        // Haft from 1.73 to 4.40 blocks, tapering slightly, with three wrapped bands below at
        // 1.85, 2.82 and 3.79.
        segment(consumer, matrix, tip, back, sideA, sideB, 1.73, 0.060, 4.40, 0.052, 0x96703C);
        for (int row = 0; row < 3; row++) {
            double t = 1.85 + row * 0.97;
            segment(consumer, matrix, tip, back, sideA, sideB, t, 0.066, t + 0.045, 0.066, 0x927146);
        }
        // End cap narrowing to a point.
        segment(consumer, matrix, tip, back, sideA, sideB, 4.40, 0.065, 4.65, 0.000, 0x535D65);
    }

    /** Draws the held glaive and its swing arcs for the given pose. */
    static void heldGlaive(PoseStack poses, MultiBufferSource source, double now,
                           MeteorGlaive.Pose pose) {
        // A near-zero scale skips everything, the arcs included.
        if (pose.scale() <= 0.02F) {
            return;
        }
        VertexConsumer ribbons = source.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = poses.m_85850_().m_252922_();
        // The sweep arc is cut into 14 wedges around the vertical axis, fading toward the end;
        // wedge 0 has alpha (1 - 0.5 / 14)^1.6, about 0.94.
        if (pose.sweep() > 2.0F) {
            int samples = 14;
            for (int i = 0; i < samples; i++) {
                double a = Math.toRadians(pose.sweep() * i / samples);
                double b = Math.toRadians(pose.sweep() * (i + 1) / samples);
                double alpha = Math.pow(1.0 - (i + 0.5) / samples, 1.6);
                arc(ribbons, matrix, new Vec3(-Math.sin(a), 0, -Math.cos(a)),
                        new Vec3(-Math.sin(b), 0, -Math.cos(b)), new Vec3(0, 0.12, 0), alpha);
            }
        }
        // The chop arc lies in the vertical y-z plane, starting at the tilt angle and going back
        // by the chop angle.
        if (pose.chop() > 2.0F) {
            int samples = 12;
            for (int i = 0; i < samples; i++) {
                double a = Math.toRadians(pose.tilt() - pose.chop() * i / samples);
                double b = Math.toRadians(pose.tilt() - pose.chop() * (i + 1) / samples);
                double alpha = Math.pow(1.0 - (i + 0.5) / samples, 1.6);
                arc(ribbons, matrix, new Vec3(0, -Math.cos(a), -Math.sin(a)),
                        new Vec3(0, -Math.cos(b), -Math.sin(b)), Vec3.f_82478_, alpha);
            }
        }
        // Rotations and scale apply only to the glaive body; the arcs above used the unrotated
        // matrix.
        poses.m_85836_();
        poses.m_252781_(Axis.f_252529_.m_252977_(pose.tilt()));
        poses.m_252781_(Axis.f_252436_.m_252977_(pose.roll()));
        poses.m_85841_(pose.scale(), pose.scale(), pose.scale());
        Matrix4f matrix4f = poses.m_85850_().m_252922_();
        VertexConsumer consumer = source.m_6299_(RenderType.m_269166_());
        // Body parts are measured from a base 2.90 below the pivot along +y, while the blade rows
        // below use negated distances directly.
        Vec3 base = new Vec3(0, -2.90, 0);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 hand = new Vec3(1, 0, 0);
        Vec3 back = new Vec3(0, 0, 1);
        segment(consumer, matrix4f, base, up, hand, back, 1.50, 0.034, 4.02, 0.031, 0x2B2220);
        for (int wrap = 0; wrap < 3; wrap++) {
            segment(consumer, matrix4f, base, up, hand, back, 2.25 + wrap * 0.58,
                    0.040, 2.285 + wrap * 0.58, 0.040, 0x9A7440);
        }
        segment(consumer, matrix4f, base, up, hand, back, 4.02, 0.042, 4.10, 0.042, 0x8A6638);
        segment(consumer, matrix4f, base, up, hand, back, 4.10, 0.034, 4.30, 0.000, 0x5B646C);
        // Collar and guard below the blade.
        segment(consumer, matrix4f, base, up, hand, back, 1.42, 0.041, 1.52, 0.041, 0x7A1D18);
        segment(consumer, matrix4f, base, up, hand, back, 1.30, 0.040, 1.34, 0.074, 0xA98448);
        segment(consumer, matrix4f, base, up, hand, back, 1.34, 0.074, 1.42, 0.046, 0x8C6A39);
        // Blade faces between consecutive outline rows.
        for (int row = 0; row + 1 < BLADE.length; row++) {
            double[] top = BLADE[row];
            double[] bottom = BLADE[row + 1];
            // Each side face is split 42% of the way from the inner to the outer edge.
            double outerTop = top[2] + (top[1] - top[2]) * 0.42;
            // Same split for the lower row; for the first row's top, -0.028 + 0.056 * 0.42 gives
            // about -0.0045.
            double outerBottom = bottom[2] + (bottom[1] - bottom[2]) * 0.42;
            // The blade has faces at x = +0.017 and -0.017, each an outer band up to the split
            // line and a bevel from the split to the centre plane at the inner edge; the positive
            // side is lighter.
            for (int side = -1; side <= 1; side += 2) {
                double x = side * 0.017;
                int outer = side > 0 ? 0x59626A : 0x3F474E;
                int edge = side > 0 ? 0xD3DAE0 : 0x8E979F;
                quad(consumer, matrix4f, new Vec3(x, -top[0], top[1]), new Vec3(x, -bottom[0], bottom[1]),
                        new Vec3(x, -bottom[0], outerBottom), new Vec3(x, -top[0], outerTop),
                        outer >> 16 & 255, outer >> 8 & 255, outer & 255, 255);
                quad(consumer, matrix4f, new Vec3(x, -top[0], outerTop), new Vec3(x, -bottom[0], outerBottom),
                        new Vec3(0, -bottom[0], bottom[2]), new Vec3(0, -top[0], top[2]),
                        edge >> 16 & 255, edge >> 8 & 255, edge & 255, 255);
            }
            // A spine quad joins the two faces along the outer edge.
            quad(consumer, matrix4f, new Vec3(0.017, -top[0], top[1]), new Vec3(0.017, -bottom[0], bottom[1]),
                    new Vec3(-0.017, -bottom[0], bottom[1]), new Vec3(-0.017, -top[0], top[1]),
                    51, 58, 64, 255);
        }
        // A small plate on each side between 2.30 and 2.47 below the pivot.
        for (int side = -1; side <= 1; side += 2) {
            double x = side * 0.014;
            quad(consumer, matrix4f, new Vec3(x, -2.30, 0.05), new Vec3(x, -2.40, 0.15),
                    new Vec3(x, -2.47, 0.062), new Vec3(x, -2.38, 0.056), 77, 86, 93, 255);
        }
        // Inverting the pose matrix gives the local point that maps to the view origin, used as
        // the eye so ribbons face the viewer in local space.
        Vector3f eyeLocal = new Matrix4f(matrix4f).invert().transformPosition(new Vector3f());
        Vec3 eye = new Vec3(eyeLocal.x, eyeLocal.y, eyeLocal.z);
        for (int row = 0; row + 1 < BLADE.length; row++) {
            double[] p0 = BLADE[row];
            double[] p1 = BLADE[row + 1];
            // A hot line traces the inner edge; heat widens it from 0.010 to 0.026 and raises its
            // alpha from 0.30 to 0.90.
            ribbon(ribbons, matrix4f, new Vec3(0, -p0[0], p0[2]), new Vec3(0, -p1[0], p1[2]), eye,
                    0.010 + 0.016 * pose.heat(), 0xFFC66A, 0.30 + 0.60 * pose.heat());
        }
        // Flames rise from blade rows 1 to 5, lengthening with heat.
        for (int i = 1; i < 6; i++) {
            double[] p = BLADE[i];
            Vec3 root = new Vec3(0, -p[0] - 0.06, p[1] - 0.02);
            flame(ribbons, matrix4f, root, root.m_82520_(0, 0.12, 0.22 + 0.40 * pose.heat()),
                    eye, 0.07 + 0.08 * pose.heat(), 0.28 + 0.50 * pose.heat(), i * 2.399963 + 3);
        }
        poses.m_85849_();
        // Flames queued in this method are handed to the fire mesh for this source.
        MeteorFireMesh.flush(source, now);
    }

    /**
     * One wedge of a swing arc between unit directions a and b: a dim inner band from 1.90 to 2.66
     * and a bright outer band to 2.90. With alpha 0.94 the inner alpha is (int) (70 * 0.89) = 62
     * and the outer (int) (165 * 0.94) = 155.
     */
    private static void arc(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 lift,
                            double alpha) {
        double inner = 1.90, outerR = 2.66, outerTip = 2.90;
        int inside = (int) (70 * alpha * alpha);
        int outside = (int) (165 * alpha);
        quad(consumer, matrix, lift.m_82549_(a.m_82490_(inner)), lift.m_82549_(a.m_82490_(outerR)),
                lift.m_82549_(b.m_82490_(outerR)), lift.m_82549_(b.m_82490_(inner)), 184, 60, 16, inside);
        quad(consumer, matrix, lift.m_82549_(a.m_82490_(outerR)), lift.m_82549_(a.m_82490_(outerTip)),
                lift.m_82549_(b.m_82490_(outerTip)), lift.m_82549_(b.m_82490_(outerR)), 255, 154, 60, outside);
    }

    /**
     * The carried spear in local pose space: pointing down normally, or nearly straight up with a
     * slight tilt while recalling, with the tip 3.70 from the origin.
     */
    static void held(PoseStack poses, MultiBufferSource source, double now, boolean recalling,
                     float blazeFocus) {
        Vec3 facing = recalling ? new Vec3(0, 0.995, -0.10).m_82541_() : new Vec3(0, -1, 0);
        Vec3 tip = facing.m_82490_(3.70);
        spear(source.m_6299_(RenderType.m_269166_()), poses.m_85850_().m_252922_(), tip, facing);
        Vector3f eyeLocal = new Matrix4f(poses.m_85850_().m_252922_()).invert().transformPosition(new Vector3f());
        // A flow of -1 makes the haft flames lean downward while carried; recalling gives +1 so
        // they rise.
        burningSpear(source.m_6299_(RenderType.m_110502_()), poses.m_85850_().m_252922_(),
                tip, facing, new Vec3(eyeLocal.x, eyeLocal.y, eyeLocal.z), now, 7, 12,
                recalling ? 1.0 : -1.0);
        // Charge flames drawn in around the spear while focusing.
        if (blazeFocus > 0) {
            VertexConsumer ribbons = source.m_6299_(RenderType.m_110502_());
            Vec3 eye = new Vec3(eyeLocal.x, eyeLocal.y, eyeLocal.z);
            Vec3 core = tip.m_82546_(facing.m_82490_(0.70));
            Vec3 sideA = facing.m_82537_(new Vec3(0, 1, 0));
            if (sideA.m_82556_() < 1.0e-3) {
                sideA = new Vec3(1, 0, 0);
            }
            sideA = sideA.m_82541_();
            Vec3 sideB = facing.m_82537_(sideA).m_82541_();
            for (int i = 0; i < 8; i++) {
                // Eight flames evenly spaced around the axis, turning by 0.16 radians per tick.
                double angle = i * Math.PI / 4.0 + 0.16 * now;
                Vec3 lift = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
                // Start points pull in from 0.72 to 0.44 blocks off the axis as focus goes from 0
                // to 1, and all end 0.08 from the core.
                Vec3 from = core.m_82546_(facing.m_82490_(0.40 + (i % 3) * 0.13))
                        .m_82549_(lift.m_82490_(0.72 - 0.28 * blazeFocus));
                Vec3 to = core.m_82549_(lift.m_82490_(0.08));
                flame(ribbons, poses.m_85850_().m_252922_(), from, to, eye, 0.075 * blazeFocus,
                        0.48 * blazeFocus, i * 2.399963);
                ribbon(ribbons, poses.m_85850_().m_252922_(), from, to, eye, 0.012 + 0.013 * blazeFocus,
                        i % 3 == 0 ? 0xFFE2A1 : 0xDD853D, 0.30 + 0.50 * blazeFocus);
            }
            flame(ribbons, poses.m_85850_().m_252922_(), core.m_82546_(facing.m_82490_(0.34)),
                    core.m_82549_(facing.m_82490_(0.22)), eye, 0.18 * blazeFocus, 0.62 * blazeFocus, 39);
        }
        // Only a BufferSource can be flushed here, and only while recalling.
        if (recalling && source instanceof MultiBufferSource.BufferSource buffer) {
            buffer.m_109912_(RenderType.m_269166_());
            buffer.m_109912_(RenderType.m_110502_());
        }
        MeteorFireMesh.flush(source, now);
    }

    /**
     * Six flames spread along the haft from about 1.08 to 3.87 blocks behind the tip, e.g. i = 0
     * gives 0.80 + (0.5 / 6) * 3.35.
     */
    private static void burningSpear(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 facing,
                                     Vec3 eye, double now, int seed, int streaks, double flow) {
        Vec3 sideA = facing.m_82537_(new Vec3(0, 1, 0));
        if (sideA.m_82556_() < 1.0e-3) {
            sideA = new Vec3(1, 0, 0);
        }
        sideA = sideA.m_82541_();
        Vec3 sideB = facing.m_82537_(sideA).m_82541_();
        int independentFlames = 6;
        for (int i = 0; i < independentFlames; i++) {
            double angle = i * 2.399963 + (seed & 63);
            double length = 0.80 + ((i + 0.5) / independentFlames) * 3.35;
            Vec3 lift = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
            Vec3 base = tip.m_82546_(facing.m_82490_(length)).m_82549_(lift.m_82490_(0.075));
            // Each flame leans outward by 0.09 and rises by flow times 0.34 to 0.58, so a negative
            // flow turns the rise into a drop.
            Vec3 tipFlame = base.m_82549_(lift.m_82490_(0.09)).m_82520_(0, flow * (0.46 + 0.12 * Math.sin(angle * 1.7)), 0);
            flame(consumer, matrix, base, tipFlame, eye, 0.120, 0.57, angle);
        }
    }

    /**
     * Hands the flame to MeteorFireMesh.queue; the consumer argument is not written to, which is
     * why comet can pass null.
     */
    private static void flame(VertexConsumer consumer, Matrix4f matrix, Vec3 base, Vec3 tip,
                              Vec3 eye, double baseRadius, double brightness, double seed) {
        MeteorFireMesh.queue(matrix, base, tip, eye, baseRadius, brightness, seed);
    }

    /**
     * Eight quads around an axis from near to far along back, each end with its own radius, so a
     * radius of 0 at one end closes it to a point.
     */
    private static void segment(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 back,
                                Vec3 sideA, Vec3 sideB, double near, double nearRadius,
                                double far, double farRadius, int rgb) {
        for (int face = 0; face < 8; face++) {
            double near0 = face * Math.PI / 4.0;
            double near1 = (face + 1) * Math.PI / 4.0;
            // Segments that start before 1.48 along the axis squash the sideB extent to 23%, which
            // gives the spearhead its flat profile.
            double shape = near < 1.48 ? 0.23 : 1.0;
            Vec3 side0 = sideA.m_82490_(Math.cos(near0)).m_82549_(sideB.m_82490_(Math.sin(near0) * shape));
            Vec3 side1 = sideA.m_82490_(Math.cos(near1)).m_82549_(sideB.m_82490_(Math.sin(near1) * shape));
            // Each colour channel is scaled by the face shade, e.g. red 0x71 = 113 on face 7
            // (shade 1.12) becomes 126.
            double shade = FACE_SHADE[face];
            quad(consumer, matrix,
                    tip.m_82549_(back.m_82490_(near)).m_82549_(side0.m_82490_(nearRadius)),
                    tip.m_82549_(back.m_82490_(far)).m_82549_(side0.m_82490_(farRadius)),
                    tip.m_82549_(back.m_82490_(far)).m_82549_(side1.m_82490_(farRadius)),
                    tip.m_82549_(back.m_82490_(near)).m_82549_(side1.m_82490_(nearRadius)),
                    (int) (((rgb >> 16) & 255) * shade), (int) (((rgb >> 8) & 255) * shade),
                    (int) ((rgb & 255) * shade), 255);
        }
    }

    /**
     * In flight the spear points along the throw; once embedded it swings toward the grounded
     * direction, trembles sideways by MeteorVfxMotion.shaftVibration, and is renormalized.
     */
    private static Vec3 spearFacing(Spear spear, double now) {
        if (spear.embedded < 0) {
            return spear.direction;
        }
        double age = now - spear.embedded;
        Vec3 settled = spear.direction.m_165921_(spear.groundedDirection,
                MeteorVfxMotion.smoothProgress(age, 3.0));
        Vec3 side = spear.groundedDirection.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1e-3) {
            side = new Vec3(1, 0, 0);
        }
        return settled.m_82549_(side.m_82541_().m_82490_(MeteorVfxMotion.shaftVibration(age))).m_82541_();
    }

    /**
     * In flight the tip moves from launch to target by MeteorVfxMotion.flightProgress; once
     * embedded it sinks from the landing point along the grounded direction by the penetration
     * depth.
     */
    private static Vec3 spearTip(Spear spear, double now) {
        if (spear.embedded < 0) {
            return spear.from.m_165921_(spear.end, MeteorVfxMotion.flightProgress(now - spear.start, spear.flight));
        }
        return spear.end.m_82549_(spear.groundedDirection.m_82490_(MeteorVfxMotion.penetration(now - spear.embedded)));
    }

    /**
     * Effect at the planted spear while the rider ascends: five flames ringed around it grow over
     * 50 ticks, and inward streaks repeat every 12 ticks over a radius shrinking from 3.6 to 2.2.
     */
    private static void calling(VertexConsumer consumer, Matrix4f matrix, Spear spear,
                                double age, Vec3 eye, int streaks) {
        double rise = Mth.m_14008_(age / 50.0, 0, 1);
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 2 / 5 + spear.seed * 0.1 + age * 0.05;
            Vec3 base = spear.end.m_82520_(Math.cos(angle) * 0.35, 0.05, Math.sin(angle) * 0.35);
            flame(consumer, matrix, base,
                    base.m_82520_(Math.cos(angle) * 0.25, 1.2 + rise * 2.6 + 0.3 * Math.sin(age * 0.4 + i),
                            Math.sin(angle) * 0.25),
                    eye, 0.22 + 0.18 * rise, 0.35 + 0.45 * rise, spear.seed + i * 17);
        }
        inward(consumer, matrix, spear.end, 3.6 - 1.4 * rise, (age % 12.0) / 12.0, eye, streaks / 2,
                spear.seed, 0.25 + 0.45 * rise);
    }

    /**
     * Impact pillar, drawn for the first 24 ticks: 12 outer flames and 3 central columns, all
     * grown over 5 ticks and fading from tick 4 to 24.
     */
    private static void pillar(VertexConsumer consumer, Matrix4f matrix, Burst burst, double age, Vec3 eye) {
        if (age > 24) {
            return;
        }
        double growth = 1.0 - Math.pow(1.0 - Mth.m_14008_(age / 5.0, 0, 1), 3);
        double fade = Math.pow(1.0 - Mth.m_14008_((age - 4.0) / 20.0, 0, 1), 1.5);
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI * 2 / 12 + burst.seed * 0.37;
            // Ring radii cycle through 1.0, 1.45 and 1.9 by index.
            double radius = 1.0 + (i % 3) * 0.45;
            Vec3 base = burst.at.m_82520_(Math.cos(angle) * radius, 0.05, Math.sin(angle) * radius);
            // Heights run from 4.5 to 8.0 at full growth, e.g. i = 1 gives 7 % 5 = 2, so 4.5 + 3.5
            // * 0.5 = 6.25.
            double height = (4.5 + 3.5 * ((i * 7 % 5) / 4.0)) * growth;
            flame(consumer, matrix, base, base.m_82520_(Math.cos(angle) * (0.5 + 1.1 * growth), height,
                    Math.sin(angle) * (0.5 + 1.1 * growth)), eye, 0.80, 0.90 * fade, burst.seed + i * 29);
        }
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2 / 3 + burst.seed;
            Vec3 base = burst.at.m_82520_(Math.cos(angle) * 0.3, 0.05, Math.sin(angle) * 0.3);
            flame(consumer, matrix, base, base.m_82520_(0, (9.0 + i * 1.2) * growth, 0), eye, 1.25,
                    0.92 * fade, burst.seed + i * 53);
        }
        // For the first 7 ticks, 16 rays run from a ground ring up to a point above the centre,
        // fading out.
        double base = 1.0 - Mth.m_14008_(age / 7.0, 0, 1);
        if (base > 0) {
            for (int i = 0; i < 16; i++) {
                double angle = i * Math.PI * 2 / 16;
                double ringRadius = burst.radius * 0.45 * (1.0 - base * 0.4);
                ribbon(consumer, matrix, burst.at.m_82520_(Math.cos(angle) * ringRadius, 0.10, Math.sin(angle) * ringRadius),
                        burst.at.m_82520_(0, ringRadius * 0.7, 0), eye, 0.35, 0xFFD28A, base * 0.35);
            }
        }
    }

    /**
     * Flames along the trail from newest to oldest, shrinking and dimming with age, then a spray
     * of embers around the head in the plane facing the viewer and five hooked flames pointing
     * back.
     */
    private static void comet(List<Trail> points, Matrix4f matrix, Vec3 eye, double now,
                              double power) {
        if (power <= 0 || points.size() < 2) {
            return;
        }
        Trail head = points.get(points.size() - 1);
        int count = points.size();
        for (int i = count - 1; i > 0; i--) {
            Trail point = points.get(i);
            Trail older = points.get(i - 1);
            // t is 0 at the newest segment and 1 at the oldest.
            double t = (count - 1 - i) / (double) Math.max(1, count - 1);
            flame(null, matrix, point.at, older.at, eye, (1.1 - t * 0.9) * power,
                    (1.0 - t) * 0.90 * power, i * 13 + head.tick);
        }
        // Ember ribbons go to the shared FxBuffers source, since no consumer is passed in.
        VertexConsumer ribbons = FxBuffers.get().m_6299_(RenderType.m_110502_());
        for (int i = 0; i < 10; i++) {
            double t = i * Math.PI / 5.0 + now * 0.30;
            Vec3 side = eye.m_82546_(head.at).m_82541_().m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1.0e-4) {
                side = new Vec3(1, 0, 0);
            }
            side = side.m_82541_();
            Vec3 normal = eye.m_82546_(head.at).m_82541_().m_82537_(side).m_82541_();
            Vec3 ember = head.at.m_82549_(side.m_82490_(Math.cos(t) * 1.60 * power))
                    .m_82549_(normal.m_82490_(Math.sin(t) * 1.60 * power));
            ribbon(ribbons, matrix, head.at, ember, eye, 0.55 * power, 0xFFB55A, 0.35 * power);
        }
        // Hooked flames around the head, pointing back along the motion.
        Vec3 motion = points.get(Math.max(0, count - 3)).at.m_82546_(head.at);
        // The point two samples before the head minus the head gives the backward direction; an
        // unmoving head falls back to up.
        if (motion.m_82556_() < 1.0e-4) {
            motion = new Vec3(0, 1, 0);
        }
        motion = motion.m_82541_();
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 2 / 5;
            // A zero cross product means the spoke is parallel to the motion, so that flame is
            // skipped.
            Vec3 side = motion.m_82537_(new Vec3(Math.cos(angle), 0.30, Math.sin(angle)));
            if (side.m_82556_() < 1e-4) {
                continue;
            }
            Vec3 point = head.at.m_82549_(side.m_82541_().m_82490_(0.45));
            flame(null, matrix, point, point.m_82549_(motion.m_82490_(2.6)),
                    eye, 0.50 * power, 0.80 * power, i * 31 + head.tick);
        }
    }

    /**
     * Flat annulus in the plane perpendicular to normal, built from segments quads in a fixed warm
     * colour.
     */
    private static void pressureRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                     Vec3 normal, double radius, double width, double alpha,
                                     int segments) {
        Vec3 across = normal.m_82537_(new Vec3(0, 1, 0));
        if (across.m_82556_() < 1.0e-3) {
            across = new Vec3(1, 0, 0);
        }
        Vec3 sideA = across.m_82541_();
        Vec3 sideB = normal.m_82537_(sideA).m_82541_();
        for (int i = 0; i < segments; i++) {
            double angle0 = i * Math.PI * 2 / segments;
            double angle1 = (i + 1) * Math.PI * 2 / segments;
            Vec3 from = sideA.m_82490_(Math.cos(angle0)).m_82549_(sideB.m_82490_(Math.sin(angle0)));
            Vec3 to = sideA.m_82490_(Math.cos(angle1)).m_82549_(sideB.m_82490_(Math.sin(angle1)));
            quad(consumer, matrix, center.m_82549_(from.m_82490_(radius)), center.m_82549_(to.m_82490_(radius)),
                    center.m_82549_(to.m_82490_(radius + width)), center.m_82549_(from.m_82490_(radius + width)),
                    219, 155, 83, (int) (255 * alpha));
        }
    }

    /**
     * Streaks that converge on the centre as phase runs 0 to 1, staggered by index; e.g. phase 0.5
     * with i % 4 = 0 gives progress 0.56, radius factor 0.44^1.65 of about 0.26 and visibility
     * sin(0.56 pi) of about 0.98.
     */
    private static void inward(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius,
                               double phase, Vec3 eye, int streaks, int seed, double alpha) {
        for (int i = 0; i < streaks; i++) {
            // Dividing by 0.895 lets the most delayed streak, 3 * 0.035 behind, still reach
            // progress 1 at phase 1.
            double progress = Mth.m_14008_((phase - (i % 4) * 0.035) / 0.895, 0, 1);
            double currentRadius = radius * Math.pow(1.0 - progress, 1.65);
            double angle = i * 2.399963 + seed + progress * 0.28;
            Vec3 start = center.m_82520_(Math.cos(angle) * currentRadius,
                    0.10 + Math.sin(progress * Math.PI) * 0.35, Math.sin(angle) * currentRadius);
            Vec3 end = center.m_82520_(Math.cos(angle - 0.025) * (currentRadius + Math.min(1.8, currentRadius * 0.38)),
                    0.13, Math.sin(angle - 0.025) * (currentRadius + Math.min(1.8, currentRadius * 0.38)));
            // Visibility rises and falls with progress, so each streak fades in and out.
            double visible = Math.sin(progress * Math.PI) * alpha;
            ribbon(consumer, matrix, start, end, eye, 0.040, 0xD6A45A, visible);
            ribbon(consumer, matrix, start, end, eye, 0.130, 0x804923, visible * 0.25);
        }
    }

    /**
     * Horizontal annulus at the centre's height from radius to radius plus thickness.
     */
    private static void ring(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius,
                             double thickness, int rgb, double alpha, int segments) {
        for (int i = 0; i < segments; i++) {
            double angle0 = i * Math.PI * 2 / segments;
            double angle1 = (i + 1) * Math.PI * 2 / segments;
            quad(consumer, matrix,
                    center.m_82520_(Math.cos(angle0) * radius, 0, Math.sin(angle0) * radius),
                    center.m_82520_(Math.cos(angle1) * radius, 0, Math.sin(angle1) * radius),
                    center.m_82520_(Math.cos(angle1) * (radius + thickness), 0,
                            Math.sin(angle1) * (radius + thickness)),
                    center.m_82520_(Math.cos(angle0) * (radius + thickness), 0,
                            Math.sin(angle0) * (radius + thickness)),
                    (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, (int) (255 * alpha));
        }
    }

    /**
     * Camera-facing strip from a to b: its width lies across both the segment and the line to the
     * eye, full at a and narrowed to 20% at b; a parallel or zero-length case draws nothing.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b,
                               Vec3 eye, double width, int rgb, double alpha) {
        Vec3 along = b.m_82546_(a);
        Vec3 toCamera = eye.m_82546_(a);
        Vec3 side = along.m_82537_(toCamera);
        if (side.m_82556_() < 1.0e-8) {
            return;
        }
        side = side.m_82541_().m_82490_(width);
        // Alpha is clamped to 0..1 before scaling to 0..255.
        quad(consumer, matrix, a.m_82549_(side), b.m_82549_(side.m_82490_(0.2)), b.m_82546_(side.m_82490_(0.2)),
                a.m_82546_(side), (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                (int) (255 * Mth.m_14008_(alpha, 0, 1)));
    }

    /**
     * Four vertices in the order a, b, c, d, all with one colour.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                             Vec3 d, int red, int green, int blue, int alpha) {
        vertex(consumer, matrix, a, red, green, blue, alpha);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, c, red, green, blue, alpha);
        vertex(consumer, matrix, d, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                               int r, int g, int b, int alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(r, g, b, alpha).m_5752_();
    }
}

/*
 * Plays back Yukong effects on the client. State packets, stride packets and local predictions
 * become short-lived records in static collections: charges, footholds, bursts, road trails and
 * wind streaks. The END client tick ages these records out, samples riders into road trails and
 * spawns wind around the local player. The AFTER_PARTICLES render stage draws every live record
 * through one YukongBrush, begun and finished once per frame. Local predictions store their tick
 * and origin so that a matching server packet inside a window is dropped instead of drawn twice.
 * All records belong to one level and are cleared when a different level is seen, on logout, or
 * when a client level unloads.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongTuning;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side Yukong playback.
 *
 * <p>This class owns nothing on the server; it only interprets state packets, applies the local
 * predicted effects and renders them as brush strokes in a single translucent pass.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongVisualRenderer {
    /**
     * Squared once so it can be compared directly with the squared distances used for culling,
     * with no square root per effect per frame.
     */
    private static final double RENDER_DISTANCE_SQR = YukongTuning.VISUAL_RENDER_DISTANCE * YukongTuning.VISUAL_RENDER_DISTANCE;
    /**
     * Enforced by trimOwner before each new foothold, so one rider never holds more than eight at
     * a time.
     */
    private static final int MAX_FOOTHOLDS_PER_OWNER = 8;
    /**
     * Global cap; once it is reached, spawnStride evicts index 0, the oldest foothold.
     */
    private static final int MAX_FOOTHOLDS = 64;
    /**
     * When full, addBurst drops the oldest burst before appending the new one.
     */
    private static final int MAX_BURSTS = 48;
    /**
     * spawnWind stops adding streaks once this many are alive, so wind density is bounded at any
     * speed.
     */
    private static final int MAX_WIND = 72;

    // Road ribbon timing, in ticks.
    private static final int ROAD_LIFETIME = 40;
    /**
     * Road points keep full alpha for their first 12 ticks, then fade smoothly over the remaining
     * 28 ticks up to ROAD_LIFETIME.
     */
    private static final int ROAD_FULL_TICKS = 12;
    /**
     * Each stride, and each tick the rider is still striding, resets a road's tail to this value,
     * so sampling continues for three ticks after striding stops.
     */
    private static final int ROAD_TAIL_TICKS = 3;
    /**
     * Window in which a server stride packet for a step the client already predicted is treated as a
     * replay of that prediction and ignored.
     */
    private static final int LOCAL_DEDUP_TICKS = 20;

    static {
        // Runs when the class initialises and hands onRenderLevel to ShaderCompat; onRenderLevel
        // also checks ShaderCompat.skipStage before drawing anything.
        ShaderCompat.replayInLatePass(YukongVisualRenderer::onRenderLevel);
    }

    /**
     * Holds at most one charge per entity id, because put replaces the old one; the linked order
     * fixes the order in which charges are drawn.
     */
    private static final Map<Integer, Charge> CHARGES = new LinkedHashMap<>();
    /**
     * Kept in spawn order so index 0 is always the oldest; both eviction paths depend on this.
     */
    private static final List<Foothold> FOOTHOLDS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * One trail per entity id, created lazily by spawnStride and removed by the tick once it has
     * no points and no tail left.
     */
    private static final Map<Integer, Road> ROADS = new HashMap<>();
    private static final List<Streak> WIND = new ArrayList<>();
    /**
     * Maps a local step index to the tick it was predicted at; it feeds the dedup in accept and
     * the aim preview, and entries expire after 200 ticks.
     */
    private static final Map<Integer, Long> LOCAL_STRIDES = new HashMap<>();
    /**
     * Kept in step with LOCAL_STRIDES: both are cleared together and an origin is removed whenever
     * its stride entry expires.
     */
    private static final Map<Integer, Vec3> LOCAL_ORIGINS = new HashMap<>();
    /**
     * Long.MIN_VALUE means no local landing yet; recent treats that sentinel as never recent.
     */
    private static long localLandingAt = Long.MIN_VALUE;
    private static long localCollisionAt = Long.MIN_VALUE;
    /**
     * Generator state advanced by random; clearEffects does not reset it, so the wind sequence
     * continues across levels.
     */
    private static long windSeed = 383683088206L;
    /**
     * Compared by identity in ensureLevel to notice a level change.
     */
    private static ClientLevel activeLevel;

    /**
     * Scratch point buffer of 640 entries that every render method refills just before each stroke
     * call, so no points carry over between strokes.
     */
    private static final Vec3[] POINTS = new Vec3[40 * 16];
    /**
     * ALPHAS, TIMES and WIDTHS share POINTS' indexing; only the road segment renderer fills them.
     */
    private static final float[] ALPHAS = new float[POINTS.length];
    private static final double[] TIMES = new double[POINTS.length];
    private static final float[] WIDTHS = new float[POINTS.length];

    /**
     * Only static state and methods; the class is never instantiated.
     */
    private YukongVisualRenderer() {}

    /**
     * Applies one server phase change for an entity. For the local player, collision and landing
     * effects are skipped when a matching local prediction is recent, which avoids a second burst
     * and a second sound.
     */
    public static void onState(YukongStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        long now = level.m_46467_();
        Entity ownerEntity = level.m_6815_(packet.entityId());
        // True only when a local player exists and the packet concerns that same entity.
        boolean localOwner = minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_();

        switch (packet.phase()) {
            case CHARGING -> {
                // Back-dates the start so a charge first seen mid-way shows its proper fill; for
                // example, stateStartedAt 200 with 6 elapsed ticks gives a start of 194.
                long start = packet.stateStartedAt() - packet.elapsedTicks();
                Charge existing = CHARGES.get(packet.entityId());
                // An existing charge keeps its seed, so its spin angle does not jump when the
                // server state replaces a local prediction.
                CHARGES.put(packet.entityId(), new Charge(start, packet.durationTicks(),
                        existing == null ? packet.playerId().getLeastSignificantBits() : existing.seed));
            }
            case CANCELLED, REJECTED -> {
                Charge charge = CHARGES.get(packet.entityId());
                // Starts a 5-tick fade-out; endAt ignores later calls, so repeated cancel packets
                // do not restart the fade.
                if (charge != null) charge.endAt(now, 5);
            }
            case COLLISION_STOP -> {
                CHARGES.remove(packet.entityId());
                // For the local rider, the effect is suppressed if predictLocalCollision ran
                // within the last 20 ticks.
                if (ownerEntity != null && (!localOwner || !recent(localCollisionAt, now, LOCAL_DEDUP_TICKS))) {
                    spawnCollision(packet.entityId(), ownerEntity.m_20182_(), packet.lockedYaw(), now);
                    YukongSoundController.playImpact(ownerEntity);
                }
            }
            case LANDED -> {
                // Returns from the whole method; the charge is left for the tick to expire.
                if (ownerEntity == null) return;
                // Uses the full 40-tick road window, which is longer than the 30-tick window
                // predictLocalLanding uses against itself.
                if (!localOwner || !recent(localLandingAt, now, ROAD_LIFETIME)) {
                    spawnLanding(packet.entityId(), ownerEntity.m_20182_(), now, packet.playerId().getMostSignificantBits());
                    YukongSoundController.playLanding(ownerEntity);
                }
            }
            // Every other phase simply drops the entity's charge.
            default -> CHARGES.remove(packet.entityId());
        }
    }

    /**
     * Turns a server stride packet into a foothold. Local copies already predicted are dropped,
     * and so is any packet whose seed matches a live foothold of any owner. The sound controller
     * is notified before the seed check.
     */
    public static void accept(YukongVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        long now = level.m_46467_();

        // The local rider already played its own predicted stride; skip the server's copy of it.
        // Remote riders always pass.
        if (minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_()) {
            Long predicted = LOCAL_STRIDES.get(packet.stepIndex());
            // The key is the step index alone; for example, a prediction at tick 500 drops a
            // packet arriving at 512 but not one arriving at 520.
            if (predicted != null && Math.abs(now - predicted) < LOCAL_DEDUP_TICKS) return;
        }
        YukongSoundController.onStep(packet);
        for (Foothold existing : FOOTHOLDS) {
            if (existing.seed == packet.seed()) return; // Exact replay.
        }

        // Packet coordinates become the foothold origin, and packet.startedAt, not the current
        // tick, anchors its age.
        spawnStride(packet.entityId(), packet.playerId(), packet.stepIndex(),
                new Vec3(packet.x(), packet.y(), packet.z()), packet.lockedYaw(), packet.attunementMask(),
                packet.startedAt(), packet.seed());
    }

    // ─── Local prediction, before any server packet can arrive ──────────────

    public static void predictLocalCharge(LocalPlayer player, int duration) {
        // Casts the player's level to ClientLevel, so this must only be called with a client-side
        // player.
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        // Uses the same seed source as a new CHARGING state, the low UUID bits, so the strand
        // layout stays consistent.
        CHARGES.put(player.m_19879_(), new Charge(level.m_46467_(), duration, player.m_20148_().getLeastSignificantBits()));
    }

    /**
     * Draws a stride at once from the local player's own state and records it, so the later server
     * packet for the same step index can be recognised and skipped.
     */
    public static void predictLocalStride(LocalPlayer player, int stepIndex, float yaw, int attunementMask) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Recorded before spawning, so the aim preview and the dedup in accept can see this step
        // immediately.
        LOCAL_STRIDES.put(stepIndex, now);
        LOCAL_ORIGINS.put(stepIndex, player.m_20182_());
        // Multiplication binds tighter than XOR, so this is (uuidHigh*31) ^ (now*K1) ^ (step*K2),
        // with each product wrapping on overflow; the result varies per player, tick and step.
        long seed = player.m_20148_().getMostSignificantBits() * 31L ^ now * 0x9E3779B97F4A7C15L ^ stepIndex * 7146057691288625177L;
        spawnStride(player.m_19879_(), player.m_20148_(), stepIndex, player.m_20182_(), yaw, attunementMask, now, seed);
        YukongSoundController.playLocalStride(player, stepIndex,
                YukongAttunements.isFinalStride(stepIndex, attunementMask));
    }

    public static void predictLocalLanding(LocalPlayer player) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Ignores repeat local landings within 30 ticks, so one touchdown spawns only one burst.
        if (recent(localLandingAt, now, ROAD_LIFETIME - 10)) return;
        // Stored before spawning; onState compares it when the server's LANDED arrives.
        localLandingAt = now;
        YukongEdgeHudRenderer.onLocalLanding(now);
        spawnLanding(player.m_19879_(), player.m_20182_(), now, player.m_20148_().getMostSignificantBits());
        YukongSoundController.playLanding(player);
    }

    public static void predictLocalCollision(LocalPlayer player, float yaw, int attunementMask) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Set on every call, with no window of its own; it only suppresses the server's
        // COLLISION_STOP copy.
        localCollisionAt = now;
        spawnCollision(player.m_19879_(), player.m_20182_(), yaw, now);
        YukongSoundController.playImpact(player);
    }

    /**
     * Shared by predicted and server strides. The order matters: the rider's charge ends, the
     * per-owner cap is applied, the global cap is applied, the foothold is added, a breaking ring
     * is spawned ahead of it, the road tail is reset and the wind sound is ensured.
     */
    private static void spawnStride(int entityId, UUID playerId, int stepIndex, Vec3 position, float yaw,
            int mask, long startedAt, long seed) {
        CHARGES.remove(entityId); // A stride ends any charge.
        trimOwner(playerId);
        // trimOwner runs first, so a global eviction only happens when the list is still full
        // after the owner's own trimming.
        if (FOOTHOLDS.size() >= MAX_FOOTHOLDS) FOOTHOLDS.remove(0);
        Foothold foothold = new Foothold(entityId, playerId, stepIndex, position, yaw, mask, startedAt, seed);
        FOOTHOLDS.add(foothold);
        // The ring sits 3.4 units along the stride's forward vector and 1.05 up from the origin,
        // lives 8 ticks, and is heavy only for a final stride.
        addBurst(new Burst(entityId, BurstKind.BREAKING_RING,
                foothold.origin.m_82549_(foothold.forward.m_82490_(3.4)).m_82520_(0.0, 1.05, 0.0),
                foothold.forward, startedAt, 8, foothold.rotation, foothold.finalStride));
        // Keep the road recording for a few more ticks.
        Road road = ROADS.computeIfAbsent(entityId, k -> new Road());
        // computeIfAbsent creates the trail on the first stride; later strides only refill its
        // tail.
        road.tail = ROAD_TAIL_TICKS;
        // Start the wind loop for the rider.
        Minecraft mc = Minecraft.m_91087_();
        // The rider may not be loaded; in that case no wind sound is started, but the visuals are
        // still kept.
        if (mc.f_91073_ != null) {
            Entity rider = mc.f_91073_.m_6815_(entityId);
            if (rider != null) YukongSoundController.ensureWind(rider);
        }
    }

    /**
     * Rotation takes the low 16 bits of the seed scaled onto 0 to 2π, so a value of 0x8000 gives
     * about π. The burst lives 22 ticks and sits 0.04 above the position.
     */
    private static void spawnLanding(int entityId, Vec3 position, long now, long seed) {
        addBurst(new Burst(entityId, BurstKind.LANDING, position.m_82520_(0.0, 0.04, 0.0),
                new Vec3(0.0, 0.0, 1.0), now, 22, (seed & 0xFFFFL) / 65535.0 * 6.2831855F, false));
    }

    /**
     * The burst lives 13 ticks, sits 0.5 ahead and 1.0 up, and its rotation is yaw scaled by 0.13.
     */
    private static void spawnCollision(int entityId, Vec3 position, float yaw, long now) {
        Vec3 forward = YukongMotionProfile.forward(yaw);
        addBurst(new Burst(entityId, BurstKind.COLLISION,
                position.m_82549_(forward.m_82490_(0.5)).m_82520_(0.0, 1.0, 0.0), forward, now, 13, yaw * 0.13, false));
    }

    /**
     * The window is exclusive and the sentinel is never recent; for example, start 100 with window
     * 40 is recent at 139 but not at 140. A start after now also counts as recent.
     */
    private static boolean recent(long start, long now, long window) {
        return start != Long.MIN_VALUE && now - start < window;
    }

    /**
     * FIFO eviction keeps the newest MAX_BURSTS bursts.
     */
    private static void addBurst(Burst burst) {
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.remove(0);
        BURSTS.add(burst);
    }

    // ─── Ambient client state: no server tick is involved ────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level, everything is dropped, sound state included, and activeLevel is
            // reset.
            clearTransientState();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();

        YukongSoundController.tick(level);

        // Charges go when their entity has left the level or when isExpired says so.
        CHARGES.entrySet().removeIf(entry -> level.m_6815_(entry.getKey()) == null || entry.getValue().isExpired(now));
        // Uses a strict greater-than, so a foothold survives up to and including age == lifetime.
        FOOTHOLDS.removeIf(foothold -> now - foothold.startedAt > foothold.lifetime);
        BURSTS.removeIf(burst -> now - burst.startedAt > burst.lifetime);
        WIND.removeIf(streak -> now - streak.born > streak.life);
        // Origins are removed together with their stride entry, so the two maps never drift apart.
        LOCAL_STRIDES.entrySet().removeIf(entry -> {
            boolean expired = now - entry.getValue() > 200;
            if (expired) LOCAL_ORIGINS.remove(entry.getKey());
            return expired;
        });

        // Sample the live rider each road belongs to.
        Iterator<Map.Entry<Integer, Road>> roads = ROADS.entrySet().iterator();
        while (roads.hasNext()) {
            Map.Entry<Integer, Road> entry = roads.next();
            Road road = entry.getValue();
            Entity entity = level.m_6815_(entry.getKey());
            // While the rider is still striding, the tail is held at its maximum, so sampling
            // never runs out mid-stride.
            if (entity != null && ClientYukongState.isStriding(entry.getKey())) road.tail = ROAD_TAIL_TICKS;
            // Records one point and uses up one tail tick; an unloaded rider records nothing, and
            // its trail just ages out.
            if (entity != null && road.tail > 0) {
                road.record(entity.m_20182_().m_82520_(0.0, 0.1, 0.0), now);
                road.tail--;
            }
            road.prune(now);
            // A trail is removed only when it has no points and no tail left; otherwise it drains
            // through prune within 40 ticks.
            if (road.points.isEmpty() && road.tail <= 0) roads.remove();
        }

        spawnWind(minecraft, now);
    }

    /**
     * Spawns wind streaks around the local player's view only while a local stride is active:
     * three per tick, or four once the speed factor exceeds 1.05, capped by MAX_WIND.
     */
    private static void spawnWind(Minecraft minecraft, long now) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        ClientYukongState.LocalStride stride = ClientYukongState.localStride(0.0F);
        if (stride == null) return;
        Vec3 forward = YukongMotionProfile.forward(stride.yaw());
        Vec3 side = YukongBrush.horizontalRight(forward);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 eye = player.m_146892_();
        double speed = YukongMotionProfile.speedFactor(stride.progress());
        int count = speed > 1.05 ? 4 : 3;
        for (int i = 0; i < count && WIND.size() < MAX_WIND; i++) {
            // Streaks sit 7 to 16 units ahead of the eye on an ellipse of radius 1.9 to 4.6; the
            // vertical radius is scaled by 0.8.
            double depth = 7.0 + random() * 9.0;
            double angle = random() * 6.2831855F;
            double radius = 1.9 + random() * 2.7;
            double length = (1.2 + random() * 1.9) * speed;
            Vec3 center = eye.m_82549_(forward.m_82490_(depth))
                    .m_82549_(side.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius * 0.8));
            // Each streak is centred on its point and aligned with the stride's forward vector. It
            // lives 8 to 11 ticks, since the truncated random*4 gives 0 to 3, with a weight of 0.6
            // to 1.0.
            WIND.add(new Streak(center.m_82546_(forward.m_82490_(length * 0.5)),
                    center.m_82549_(forward.m_82490_(length * 0.5)), now, 8 + (int) (random() * 4.0),
                    (float) (0.6 + random() * 0.4)));
        }
    }

    /**
     * 64-bit linear congruential step on windSeed. The 53 bits left after the unsigned shift by 11
     * (the mask keeps exactly those bits) are divided by 2^53, giving a value in [0, 1).
     */
    private static double random() {
        windSeed = windSeed * 6364136223846793005L + 1442695040888963407L;
        return ((windSeed >>> 11) & 0x1F_FFFF_FFFF_FFFFL) / (double) (1L << 53);
    }

    // ─── Render pass ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returns early unless drawing is allowed now, the stage is AFTER_PARTICLES, a level
        // exists and something is live. Everything then goes through one brush in a fixed order:
        // roads, charges, footholds, bursts, wind, aim preview.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        ClientYukongState.LocalStride localStride = ClientYukongState.localStride(event.getPartialTick());
        // Skips creating the brush when there is nothing to draw.
        if (CHARGES.isEmpty() && FOOTHOLDS.isEmpty() && BURSTS.isEmpty() && ROADS.isEmpty()
                && WIND.isEmpty() && localStride == null) return;

        float partialTick = event.getPartialTick();
        // Fractional tick time, which all age calculations use so that fades move smoothly between
        // ticks.
        double time = level.m_46467_() + partialTick;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Entity viewEntity = minecraft.m_91288_();
        boolean chaseView = minecraft.f_91066_.m_92176_().m_90612_();

        // In first person, effects around the viewed entity are faded or skipped so they do not cover the view.
        YukongBrush brush = YukongBrush.begin(event.getPoseStack().m_85850_().m_252922_(), camera);
        LocalPlayer localPlayer = minecraft.f_91074_;
        for (Map.Entry<Integer, Road> entry : ROADS.entrySet()) {
            Entity owner = level.m_6815_(entry.getKey());
            if (hidden(owner, localPlayer)) continue;
            boolean viewDragon = chaseView && owner != null && owner == viewEntity;
            // Roads are not distance-culled. The live point, which extends the ribbon to the
            // rider's interpolated position, is only added while the trail still has tail.
            Vec3 live = owner == null || entry.getValue().tail <= 0 ? null
                    : interpolated(owner, partialTick).m_82520_(0.0, 0.1, 0.0);
            renderRoad(brush, entry.getValue(), live, time, viewDragon);
        }
        for (Map.Entry<Integer, Charge> entry : CHARGES.entrySet()) {
            Entity owner = level.m_6815_(entry.getKey());
            if (owner == null || hidden(owner, localPlayer)) continue;
            Vec3 anchor = interpolated(owner, partialTick);
            // Charges are culled by the owner's interpolated position; footholds and bursts below
            // use their fixed centres.
            if (anchor.m_82557_(camera) > RENDER_DISTANCE_SQR) continue;
            renderCharge(brush, entry.getValue(), anchor, time, chaseView && owner == viewEntity);
        }
        for (Foothold foothold : FOOTHOLDS) {
            if (foothold.origin.m_82557_(camera) > RENDER_DISTANCE_SQR
                    || hidden(level.m_6815_(foothold.ownerEntityId), localPlayer)) continue;
            renderFoothold(brush, foothold, time - foothold.startedAt);
        }
        for (Burst burst : BURSTS) {
            if (burst.center.m_82557_(camera) > RENDER_DISTANCE_SQR
                    || hidden(level.m_6815_(burst.ownerEntityId), localPlayer)) continue;
            double age = time - burst.startedAt;
            // Bursts whose start lies in the future, such as those stamped from server times, are
            // skipped until they begin.
            if (age < 0.0) continue;
            switch (burst.kind) {
                case BREAKING_RING -> renderBreakingRing(brush, burst, age);
                case LANDING -> renderLanding(brush, burst, age);
                case COLLISION -> renderCollision(brush, burst, age);
            }
        }
        for (Streak streak : WIND) renderStreak(brush, streak, time);
        if (localStride != null && localPlayer != null) {
            renderAimPreview(brush, minecraft.f_91074_, localStride, partialTick, time);
        }
        brush.finish();
    }

    // ─── Charge ──────────────────────────────────────────────────────────────

    private static void renderCharge(YukongBrush brush, Charge charge, Vec3 anchor, double time, boolean viewDragon) {
        // The fill fraction is age over duration, clamped to [0, 1]; for example, 10 ticks into a
        // 20-tick charge gives 0.5 before easing.
        double age = time - charge.startedAt;
        if (age < 0.0) return;
        double charged = Mth.m_14008_(age / charge.duration, 0.0, 1.0);
        double eased = YukongBrush.smooth(charged);
        // Fade in over the first two ticks.
        double appearance = YukongBrush.smooth(age / 2.0);
        // Combines the end fade with the two-tick fade-in; below the cutoff the whole charge is
        // skipped.
        double visibility = charge.fade(time) * appearance;
        if (visibility <= 0.004) return;

        // The same seed-to-angle mapping as landings, so each player's strands start at a stable
        // angle.
        double spin = (charge.seed & 0xFFFFL) / 65535.0 * 6.2831855F;

        // The spiralling strands are skipped when the charging entity is the first-person view.
        if (!viewDragon) {
            // Six strands spiral inward and downward toward the caster as the charge fills.
            for (int strand = 0; strand < 6; strand++) {
                double axis = spin + strand * (float) Math.PI * 2.0F / 6.0;
                double height = 0.2 + (strand % 3) * 0.45;
                // Each strand draws a sliding window of length up to 0.46 along t: at eased 0 it
                // covers t 0 to 0.22, and at eased 1 it covers 0.54 to 1, close to the caster.
                double endT = 0.22 + 0.78 * eased;
                double startT = Math.max(0.0, endT - 0.46);
                int needed = 14;
                for (int i = 0; i < needed; i++) {
                    double u = i / (double) (needed - 1);
                    double t = Mth.m_14139_(u, startT, endT);
                    // Along t, the radius runs from 2.3 to 0.42 and the height drops from 0.2,
                    // 0.65 or 1.1 (strand mod 3) to 0.08, with the angle turning 1.9 radians.
                    double radius = Mth.m_14139_(t, 2.3, 0.42);
                    double angle = axis + t * 1.9;
                    double y = Mth.m_14139_(Math.pow(t, 1.4), height, 0.08);
                    POINTS[i] = anchor.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                }
                float a = (float) (visibility);
                brush.stroke(POINTS, needed, YukongBrush.Taper.COMET,
                        0.065, 0.30f * a, YukongBrush.JADE, 0.020, 0.62f * a);
            }
        }
        // Terminal is 0, so the charge glyph never dissolves. It grows from radius 0.55 to 0.93,
        // paints in from 0.25 to full, and shifts from pale to gold.
        rim(brush, anchor.m_82520_(0.0, 0.045, 0.0), 0.55 + 0.38 * eased, spin + eased * 0.7,
                0.25 + 0.75 * eased, 0.0, (float) ((0.22 + 0.34 * eased) * visibility),
                (float) ((0.30 + 0.55 * eased) * visibility),
                YukongBrush.PALE.mix(YukongBrush.GOLD, (float) eased));
    }

    // ─── Stride footholds ────────────────────────────────────────────────────

    private static void renderFoothold(YukongBrush brush, Foothold foothold, double age) {
        // A small negative age still draws, so a foothold spawned this tick is not skipped for a frame.
        if (age < -0.5) return;
        // Clamps the slight negative ages allowed above to zero for all the timing below.
        double elapsed = Math.max(0.0, age);
        // Final strides are drawn 28% larger and use gold instead of pale for the flash and the
        // seal.
        double span = foothold.finalStride ? 1.28 : 1.0;
        Vec3 c = foothold.point;
        Vec3 rx = new Vec3(1.0, 0.0, 0.0);
        Vec3 rz = new Vec3(0.0, 0.0, 1.0);
        YukongBrush.Color gold = foothold.finalStride ? YukongBrush.GOLD : YukongBrush.PALE;

        // 1. A short shrinking gold flash ring at the foot point.
        if (elapsed < 3.5) {
            // The flash lasts 3.5 ticks; its radius runs between 0.80 and 0.28, scaled by span,
            // while alpha falls linearly to zero.
            double u = elapsed / 3.5;
            double r = Mth.m_14139_(YukongBrush.smooth(u), 0.80, 0.28) * span;
            int needed = YukongBrush.arc(POINTS, c, rx, rz, r, 0.0, 6.2831854820251465, 28);
            brush.stroke(POINTS, needed, YukongBrush.Taper.FLAT, 0.09 * span,
                    (float) (0.28 * (1.0 - u)), YukongBrush.GOLD, 0.036 * span, (float) (0.90 * (1.0 - u)));
        }

        // 2. Expanding petal ripples; a final stride gets a third layer.
        for (int layer = 0; layer < (foothold.finalStride ? 3 : 2); layer++) {
            // Layers start 1.8 ticks apart and each lasts 12 ticks: layer 0 covers 0 to 12, layer
            // 1 covers 1.8 to 13.8 and layer 2 covers 3.6 to 15.6. Each later layer is 20%
            // smaller.
            double layerTemporal = (elapsed - layer * 1.8) / 12.0;
            if (layerTemporal < 0.0 || layerTemporal > 1.0) continue;
            double r = (0.40 + 3.0 * YukongBrush.easeOut(layerTemporal)) * span * (1.0 - 0.20 * layer);
            float a = (float) Math.pow(1.0 - layerTemporal, 1.5);
            double spin = foothold.rotation + layer * 0.7 + layerTemporal * 0.35;
            YukongBrush.Color c2 = layer == 0 ? gold : YukongBrush.JADE;
            for (int petal = 0; petal < 3; petal++) {
                double a0 = spin + petal * (float) Math.PI * 2.0F / 3.0;
                // Three arcs of about 1.80 radians, spaced 2π/3 apart, leave open gaps between the
                // petals.
                int needed = YukongBrush.arc(POINTS, c, rx, rz, r, a0, a0 + 1.801179838180542, 18);
                brush.stroke(POINTS, needed, YukongBrush.Taper.BRUSH, 0.11 * (1.0 - 0.55 * layerTemporal)
                        * span, 0.42f * a, c2,
                        0.030 * (1.0 - 0.40 * layerTemporal) * span, 0.85f * a);
            }
        }

        // 3. Smoke wisps pushed outward and down from the foot point.
        if (elapsed < 9.0) {
            double smokeTemporal = elapsed / 9.0;
            float a = (float) Math.pow(1.0 - smokeTemporal, 1.2);
            for (int ring = 0; ring < 10; ring++) {
                // Jitter per wisp comes from 5-bit slices of the seed, so the layout is stable per
                // foothold: a slice value of 0 to 31 maps to an offset from -0.5 to 0.5, which is
                // ±0.15 radians.
                double off = ((foothold.seed >>> ring * 5) & 31) / 31.0 - 0.5;
                double angle = foothold.rotation + ring * (float) Math.PI * 2.0F / 10.0 + off * 0.30;
                Vec3 normal = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                // Wisps point mostly outward, lean back against the stride direction and dip
                // steeply downward; the vector is normalised so that length alone sets their
                // reach.
                Vec3 tangent = normal.m_82490_(0.85).m_82546_(foothold.forward.m_82490_(0.45)).m_82520_(0.0, -1.0, 0.0).m_82541_();
                // A 4-bit seed slice scales each wisp's length by 0.8 to 1.2.
                double length = (0.30 + 2.4 * YukongBrush.easeOut(smokeTemporal)) * span
                        * (0.8 + ((foothold.seed >>> (ring * 3 + 7)) & 15) / 15.0 * 0.4);
                // Samples start at the sag distance rather than at the foot point, so each wisp
                // begins away from the centre and bows sideways by up to 0.22 in the middle.
                double sag = length * 0.35 + 0.2;
                int samples = 6;
                for (int i = 0; i < samples; i++) {
                    double u = i / (double) (samples - 1);
                    double distance = Mth.m_14139_(u, sag, length);
                    POINTS[i] = c.m_82549_(tangent.m_82490_(distance)).m_82549_(normal.m_82490_(0.22 * Math.sin(Math.PI * u)));
                }
                brush.stroke(POINTS, samples, YukongBrush.Taper.COMET, 0.060 * span, 0.32f * a,
                        YukongBrush.PALE, 0.018 * span, 0.72f * a);
            }
        }

        // 4. The seal swells briefly, then dissolves over the last 20 ticks of the foothold's life.
        double breath = 1.0 + 0.22 * (1.0 - YukongBrush.smooth(elapsed / 4.0));
        // Stays 0 until 20 ticks before the end of the foothold's life; with lifetime 46, elapsed
        // 26 gives 0, 36 gives 0.5 and 46 gives 1.
        double seal = Mth.m_14008_((elapsed - (foothold.lifetime - 20.0)) / 20.0, 0.0, 1.0);
        rim(brush, c.m_82520_(0.0, 0.01, 0.0), 0.95 * span * breath, foothold.rotation + elapsed * 0.012,
                YukongBrush.smooth(elapsed / 5.0), seal, 0.50f, 0.80f, gold);
    }

    // ─── Seal glyph ──────────────────────────────────────────────────────────

    /** Draws a soft wash, three hooked strokes and a broken outer rim. {@code ignition} paints the
     * glyph in; {@code terminal} sinks and dissolves it. */
    private static void rim(YukongBrush brush, Vec3 center, double radius, double spin, double ignition,
            double terminal, float rimA, float strokeA, YukongBrush.Color color) {
        // The underlying wash scales with ignition and fades out as terminal approaches 1.
        float wash = (float) (ignition * (1.0 - YukongBrush.smooth(terminal)));
        if (wash > 0.01f) brush.wash(center.m_82492_(0.0, 0.004, 0.0), radius * 1.15,
                YukongBrush.INK_SOFT, 0.20f * rimA * wash, 24);

        int needed = 30;
        for (int character = 0; character < 3; character++) {
            // Characters vanish one after another: at terminal 0.5 they are 0.75, 0.5 and 0.25
            // hidden, and by terminal 1 all three reach 1, since 1.5 - 0.5 = 1.
            double hidden = Mth.m_14008_(terminal * 1.5 - character * 0.25, 0.0, 1.0);
            float a = (float) (1.0 - YukongBrush.smooth(hidden));
            if (a <= 0.01f) continue;
            // Hiding characters sink up to 0.22 and grow up to 30% while fading.
            Vec3 glyphCenter = center.m_82520_(0.0, -0.22 * hidden, 0.0);
            int painted = hook(POINTS, glyphCenter, spin + character * (float) Math.PI * 2.0F / 3.0,
                    radius * (1.0 + 0.30 * hidden), needed);
            // Ignition reveals a prefix of the hook; for example, 0.5 of 30 points draws 15. At
            // least two points are kept so the stroke stays drawable.
            painted = Math.max(2, (int) Math.round(painted * Mth.m_14008_(ignition, 0.0, 1.0)));
            brush.stroke(POINTS, painted, YukongBrush.Taper.HOOK, 0.085 * radius, rimA * a,
                    color, 0.026 * radius, strokeA * a);
        }

        // Broken rim arcs around the glyph.
        float rimFire = (float) (ignition * (1.0 - terminal));
        if (rimFire > 0.01f) {
            Vec3 rx = new Vec3(1.0, 0.0, 0.0);
            Vec3 rz = new Vec3(0.0, 0.0, 1.0);
            for (int segment = 0; segment < 3; segment++) {
                // Three rim arcs, each 0.72 radians long, centred 2π/3 apart and offset by π/3 +
                // 0.55 from the hook spin; they push outward by up to 20% as terminal rises.
                double start = spin + segment * (float) Math.PI * 2.0F / 3.0 + Math.PI / 3.0 + 0.55;
                needed = YukongBrush.arc(POINTS, center, rx, rz, radius * (1.05 + 0.20 * terminal),
                        start - 0.36, start + 0.36, 8);
                brush.stroke(POINTS, needed, YukongBrush.Taper.BRUSH, 0.030 * radius, rimA * 0.35f * rimFire,
                        color, 0.012 * radius, strokeA * 0.55f * rimFire);
            }
        }
    }

    /**
     * Writes exactly `points` entries into out. First an arm spirals outward from 0.20 to 0.84 of
     * the radius over 1.75 radians. Then a tail curls around a nib at 0.56 of the radius: the arm
     * end's offset is rotated up to 4.2 radians while shrinking to 30%. With 30 points the arm
     * fills indices 0 to 16 and the tail fills 17 to 29. Both arm and tail must have at least one
     * point, because each is divided by.
     */
    private static int hook(Vec3[] out, Vec3 c, double spin, double radius, int points) {
        int arm = (int) (points * 0.55);
        for (int i = 0; i <= arm; i++) {
            double u = i / (double) arm;
            double r = radius * (0.20 + 0.64 * YukongBrush.smooth(u));
            double a = spin + u * 1.75;
            out[i] = c.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }
        Vec3 end = out[arm];
        double e = spin + 1.75 + 0.30;
        Vec3 nib = c.m_82520_(Math.cos(e) * radius * 0.56, 0.0, Math.sin(e) * radius * 0.56);
        double dx = end.f_82479_ - nib.f_82479_;
        double dz = end.f_82481_ - nib.f_82481_;
        int tail = points - arm - 1;
        for (int i = 1; i <= tail; i++) {
            double u = i / (double) tail;
            double a = u * 4.2;
            double shrink = 1.0 - 0.70 * u;
            double x = dx * Math.cos(a) - dz * Math.sin(a);
            double z = dx * Math.sin(a) + dz * Math.cos(a);
            // Tail points take the centre's height, so the hook lies flat.
            out[arm + i] = new Vec3(nib.f_82479_ + x * shrink, c.f_82480_, nib.f_82481_ + z * shrink);
        }
        return points;
    }

    // ─── Breaking ring and landing ───────────────────────────────────────────

    private static void renderBreakingRing(YukongBrush brush, Burst burst, double age) {
        // The ring stands in a vertical plane facing the stride direction: rx is its horizontal
        // side and rz is up.
        double u = age / burst.lifetime;
        if (u > 1.0) return;
        double span = burst.heavy ? 1.22 : 1.0;
        // Alpha ramps in over the first 0.8 ticks, then decays with (1-u)^1.3.
        float a = (float) (Math.min(1.0, age / 0.8) * Math.pow(1.0 - u, 1.3));
        double radius = (1.0 + 1.8 * YukongBrush.easeOut(u)) * span;
        Vec3 rx = YukongBrush.horizontalRight(burst.direction);
        Vec3 rz = new Vec3(0.0, 1.0, 0.0);
        YukongBrush.Color gold = burst.heavy ? YukongBrush.GOLD : YukongBrush.PALE;

        // The complete ring is never drawn; broken arcs leave open gaps.
        for (int part = 0; part < 5; part++) {
            double a0 = burst.rotation + part * (float) Math.PI * 2.0F / 5.0 + u * 0.4;
            // Five arcs of about 0.905 radians cover roughly 4.5 of the 6.28 radians, and the
            // whole set turns 0.4 radians over the burst's life.
            int needed = YukongBrush.arc(POINTS, burst.center, rx, rz, radius, a0, a0 + 0.9047787094116211, 12);
            brush.stroke(POINTS, needed, YukongBrush.Taper.BRUSH,
                    0.080 * span * (1.0 - 0.50 * u), 0.34f * a, gold,
                    0.026 * span, 0.75f * a);
        }
        // Twelve fracture rays reach outward beyond the ring.
        for (int ray = 0; ray < 12; ray++) {
            double angle = burst.rotation + ray * (float) Math.PI * 2.0F / 12.0 + 0.13;
            Vec3 direction = rx.m_82490_(Math.cos(angle)).m_82549_(rz.m_82490_(Math.sin(angle)));
            double inner = radius * 1.10;
            double outer = inner + 0.10 + 0.55 * (1.0 - u);
            POINTS[0] = burst.center.m_82549_(direction.m_82490_(inner));
            // Ray midpoints and tips are pushed back against the direction of travel as u grows,
            // by up to 0.15 and 0.30, which bends the rays.
            POINTS[1] = burst.center.m_82549_(direction.m_82490_((inner + outer) * 0.5))
                    .m_82546_(burst.direction.m_82490_(0.15 * u));
            POINTS[2] = burst.center.m_82549_(direction.m_82490_(outer)).m_82546_(burst.direction.m_82490_(0.30 * u));
            brush.stroke(POINTS, 3, YukongBrush.Taper.BRUSH, 0.030, 0.18f * a, YukongBrush.PALE, 0.012, 0.50f * a);
        }
    }

    /**
     * The landing burst has three layers: two petal ripples starting 2.5 ticks apart that each
     * last 14 ticks, a gold seal that is fully inked at once and dissolves, and seven hooked
     * sparks that drift outward and upward.
     */
    private static void renderLanding(YukongBrush brush, Burst burst, double age) {
        double u = age / burst.lifetime;
        if (u > 1.0) return;
        Vec3 rx = new Vec3(1.0, 0.0, 0.0);
        Vec3 rz = new Vec3(0.0, 0.0, 1.0);

        // Two staggered ripples of petal arcs.
        for (int ripple = 0; ripple < 2; ripple++) {
            // Ripple 0 runs over ages 0 to 14 and ripple 1 over 2.5 to 16.5, both inside the
            // 22-tick lifetime.
            double t = (age - ripple * 2.5) / 14.0;
            if (t < 0.0 || t > 1.0) continue;
            double r = (0.50 + 2.6 * YukongBrush.easeOut(t)) * (1.0 - 0.25 * ripple);
            float a = (float) Math.pow(1.0 - t, 1.5);
            for (int petal = 0; petal < 3; petal++) {
                double a0 = burst.rotation + ripple * 0.9 + petal * (float) Math.PI * 2.0F / 3.0;
                int needed = YukongBrush.arc(POINTS, burst.center, rx, rz, r, a0, a0 + 1.759291934967041, 18);
                brush.stroke(POINTS, needed, YukongBrush.Taper.BRUSH, 0.100 * (1.0 - 0.50 * t),
                        0.40f * a, ripple == 0 ? YukongBrush.PALE : YukongBrush.JADE, 0.030, 0.75f * a);
            }
        }
        // Gold seal that starts slightly enlarged and dissolves over the burst's lifetime.
        double inscription = 1.0 + 0.30 * (1.0 - YukongBrush.smooth(age / 3.0));
        // Ignition is fixed at 1, and the terminal argument reaches 1 slightly before the end
        // because u is scaled by 1.1.
        rim(brush, burst.center, 0.85 * inscription, burst.rotation, 1.0,
                YukongBrush.smooth(u * 1.10), 0.45f, 0.70f, YukongBrush.GOLD);
        for (int spark = 0; spark < 7; spark++) {
            double a = burst.rotation + spark * (float) Math.PI * 2.0F / 7.0 + 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 at = burst.center.m_82549_(out.m_82490_(0.45 + 1.9 * YukongBrush.easeOut(u)))
                    .m_82520_(0.0, 0.06 + 0.25 * u, 0.0);
            // Each spark is an arc in the vertical plane through its outward direction, running
            // from π to about 7.23 radians, and its radius grows from 0.20 to 0.35.
            int needed = YukongBrush.arc(POINTS, at, out, new Vec3(0.0, 1.0, 0.0),
                    0.20 + 0.15 * u, Math.PI, 7.225663103256523, 8);
            float a2 = (float) (1.0 - u);
            brush.stroke(POINTS, needed, YukongBrush.Taper.HOOK, 0.050, 0.35f * a2, YukongBrush.JADE, 0.015, 0.40f * a2);
        }
    }

    // ─── Collision impact ────────────────────────────────────────────────────

    private static void renderCollision(YukongBrush brush, Burst burst, double age) {
        // Seven short arcs widen from radius 0.45 to 1.95 while their centre slides 0.9 back
        // against the direction of travel. Even-numbered arcs turn one way and odd ones the other,
        // so the ring churns.
        double u = age / burst.lifetime;
        if (u > 1.0) return;
        Vec3 rx = YukongBrush.horizontalRight(burst.direction);
        Vec3 rz = new Vec3(0.0, 1.0, 0.0);

        // Arcs pushed back against the direction of travel while they widen.
        float a = (float) Math.pow(1.0 - u, 1.2);
        Vec3 front = burst.center.m_82546_(burst.direction.m_82490_(0.90 * YukongBrush.easeOut(u)));
        double radius = 0.45 + 1.5 * YukongBrush.easeOut(u);
        for (int part = 0; part < 7; part++) {
            double sign = part % 2 == 0 ? 1.0 : -1.0;
            double a0 = burst.rotation + part * (float) Math.PI * 2.0F / 7.0 + sign * 0.8 * u;
            // The part mod 3 pattern scales the radius by 0.9, 1.0 or 1.1, which breaks up the
            // ring.
            int needed = YukongBrush.arc(POINTS, front, rx, rz, radius * (0.90 + 0.20 * (part % 3) / 2.0),
                    a0, a0 + 0.50, 6);
            brush.stroke(POINTS, needed, YukongBrush.Taper.BRUSH, 0.070, 0.40f * a, YukongBrush.PALE, 0.022, 0.80f * a);
        }
        // Nine gold shards burst outward during the first half of the impact.
        if (u < 0.5) {
            // Shards use a doubled clock: they reach full length and zero alpha when u reaches
            // 0.5.
            double shard = YukongBrush.easeOut(u * 2.0);
            float sa = (float) (1.0 - u * 2.0);
            for (int part = 0; part < 9; part++) {
                double a0 = burst.rotation * 1.7 + part * (float) Math.PI * 2.0F / 9.0;
                Vec3 out = rx.m_82490_(Math.cos(a0)).m_82549_(rz.m_82490_(Math.sin(a0)));
                POINTS[0] = burst.center.m_82549_(out.m_82490_(0.20));
                POINTS[1] = burst.center.m_82549_(out.m_82490_(0.20 + 0.60 * shard));
                POINTS[2] = burst.center.m_82549_(out.m_82490_(0.20 + 1.20 * shard));
                brush.stroke(POINTS, 3, YukongBrush.Taper.COMET, 0.035, 0.25f * sa, YukongBrush.GOLD, 0.014, 0.85f * sa);
            }
        }
    }

    // ─── Road ribbon ─────────────────────────────────────────────────────────

    private static void renderRoad(YukongBrush brush, Road road, Vec3 live, double now, boolean viewDragon) {
        // Works on a copy so the live point is never stored. The copy is split at breakBefore
        // markers; for example, a marker at index 3 of 6 gives segments [0,3) and [3,6). The loop
        // runs to size inclusive so the last segment is always flushed.
        if (road.points.isEmpty()) return;
        Vec3 camera = brush.camera();
        List<RoadPoint> input = new ArrayList<>(road.points);
        if (live != null) input.add(new RoadPoint(live, now, false));

        int start = 0;
        for (int i = 1; i <= input.size(); i++) {
            if (i == input.size() || input.get(i).breakBefore) {
                renderRoadSegment(brush, input, start, i, now, viewDragon, camera);
                start = i;
            }
        }
    }

    /**
     * Resamples one unbroken run of trail points into a Catmull-Rom curve with three samples per
     * span plus the final point. The first and last spans reuse their end points as outer
     * controls.
     */
    private static void renderRoadSegment(YukongBrush brush, List<RoadPoint> input, int start, int end,
            double now, boolean viewDragon, Vec3 camera) {
        if (end - start < 2) return;
        int count = 0;
        // The guard keeps the output within 640 entries: count is below 637 before each span adds
        // 3, so at most 639 plus the final point fit.
        for (int control = start; control < end - 1 && count < POINTS.length - 3; control++) {
            Vec3 p0 = input.get(Math.max(start, control - 1)).position;
            Vec3 p1 = input.get(control).position;
            Vec3 p2 = input.get(control + 1).position;
            Vec3 p3 = input.get(Math.min(end - 1, control + 2)).position;
            double time1 = input.get(control).time;
            double time2 = input.get(control + 1).time;
            for (int step = 0; step < 3; step++) {
                double u = step / 3.0;
                POINTS[count] = catmullRom(p0, p1, p2, p3, u);
                TIMES[count] = Mth.m_14139_(u, time1, time2);
                count++;
            }
        }
        POINTS[count] = input.get(end - 1).position;
        TIMES[count] = input.get(end - 1).time;
        count++;

        // Alpha is a property of the emitted vertex, not of the whole stroke.
        double distance = 0.0;
        // Walks backward from the newest point so that distance measures the length behind the
        // rider. Points within about 1.4 of the head fade in and do not pile up under the rider.
        for (int point = count - 1; point >= 0; point--) {
            if (point < count - 1) distance += POINTS[point].m_82554_(POINTS[point + 1]);
            double age = now - TIMES[point];
            // For example, a point aged 26 ticks gives (26-12)/28 = 0.5, so its alpha is 1 minus
            // smooth(0.5).
            double alpha = age < ROAD_FULL_TICKS ? 1.0
                    : 1.0 - YukongBrush.smooth((age - ROAD_FULL_TICKS) / (ROAD_LIFETIME - ROAD_FULL_TICKS));
            alpha *= YukongBrush.smooth(distance / 1.4);
            // When this is the viewed entity, points closer than 1.6 to the camera are faded out.
            if (viewDragon) alpha *= YukongBrush.smooth((POINTS[point].m_82554_(camera) - 1.6) / 1.5);
            ALPHAS[point] = (float) Math.max(0.0, alpha);
            // Width runs from 0.55 at zero alpha to full width once alpha reaches about 0.71,
            // since 0.71 × 1.4 ≈ 1.
            WIDTHS[point] = (float) (0.55 + 0.45 * Math.min(1.0, alpha * 1.4));
        }

        // A pale ribbon along the path, then a thin gold thread weaving around it.
        brush.stroke(POINTS, ALPHAS, WIDTHS, count, 0.090, 0.40f, YukongBrush.PALE, 0.026, 0.70f);
        double progress = 0.0;
        // A fresh array, because POINTS still holds the ribbon positions that are read while
        // building the pulse.
        Vec3[] pulse = new Vec3[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) progress += POINTS[i].m_82554_(POINTS[i - 1]);
            Vec3 planar = POINTS[Math.min(count - 1, i + 1)].m_82546_(POINTS[Math.max(0, i - 1)]);
            Vec3 horizontal = new Vec3(planar.f_82479_, 0.0, planar.f_82481_);
            // If the neighbouring points are almost vertically stacked, the side vector falls back
            // to +x so it is never normalised from zero length.
            Vec3 side = horizontal.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0)
                    : YukongBrush.horizontalRight(horizontal.m_82541_());
            // The phase advances 0.42 radians per unit of path, so the thread completes one weave
            // about every 15 units.
            double wave = progress * 0.42;
            pulse[i] = POINTS[i].m_82549_(side.m_82490_(Math.sin(wave) * 0.20))
                    .m_82520_(0.0, Math.cos(wave) * 0.14, 0.0);
        }
        // A core width and alpha of zero leave only the thin gold line.
        brush.stroke(pulse, ALPHAS, WIDTHS, count, 0.0, 0.0f, YukongBrush.GOLD, 0.012, 0.45f);
    }

    /**
     * Uniform Catmull-Rom blend. At u 0 it returns p1 exactly and at u 1 it returns p2, because
     * the weights reduce to 1 and 0 there, so sampled spans join without gaps.
     */
    private static Vec3 catmullRom(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double u) {
        double u2 = u * u;
        double u3 = u2 * u;
        return p0.m_82490_(-0.5 * u3 + u2 - 0.5 * u)
                .m_82549_(p1.m_82490_(1.5 * u3 - 2.5 * u2 + 1.0))
                .m_82549_(p2.m_82490_(-1.5 * u3 + 2.0 * u2 + 0.5 * u))
                .m_82549_(p3.m_82490_(0.5 * u3 - 0.5 * u2));
    }

    private static void renderStreak(YukongBrush brush, Streak streak, double now) {
        double age = now - streak.born;
        if (age < 0.0 || age > streak.life) return;
        // A sine arch makes alpha peak at half of the streak's life and reach zero at both ends.
        float a = (float) (Math.sin(Math.PI * age / streak.life) * streak.weight);
        // Four evenly spaced points, at 0, 1/3, 2/3 and 1 from `from` to `to`.
        for (int i = 0; i < 4; i++) POINTS[i] = streak.from.m_165921_(streak.to, i / 3.0);
        brush.stroke(POINTS, 4, YukongBrush.Taper.BRUSH, 0.032, 0.20f * a, YukongBrush.PALE, 0.011, 0.60f * a);
    }

    // ─── Local predicted landing ring and chevrons ───────────────────────────

    private static void renderAimPreview(YukongBrush brush, LocalPlayer player, ClientYukongState.LocalStride stride,
            float partialTick, double now) {
        // The preview shows only when another stride follows and at most 6 ticks of the current
        // one remain. Fade rises from 0 at 6 ticks left to 1 at the end.
        if (!stride.nextFollows()) return;
        double remaining = stride.duration() - stride.tick();
        if (remaining > 6.0) return;
        float fade = (float) YukongBrush.smooth(1.0 - remaining / 6.0);

        Long predictedStart = LOCAL_STRIDES.get(stride.index());
        // The stored origin is used only while the prediction is at most the stride duration plus
        // 2 ticks old; otherwise the player's current interpolated position is used.
        Vec3 predictedOrigin = predictedStart == null || now - predictedStart > stride.duration() + 2
                ? null : LOCAL_ORIGINS.get(stride.index());
        // From the stored origin, the full remaining displacement is taken from tick 0. From the
        // live position, it is taken from the rounded-up current tick, so both paths aim at the
        // same landing.
        Vec3 cycleOrigin = predictedOrigin != null
                ? predictedOrigin.m_82549_(YukongMotionProfile.remainingDisplacement(stride.index(), 0,
                        stride.yaw(), stride.mask()))
                : interpolated(player, partialTick).m_82549_(YukongMotionProfile.remainingDisplacement(
                        stride.index(), (int) Math.ceil(stride.tick()), stride.yaw(), stride.mask()));
        Vec3 landing = cycleOrigin.m_82520_(0.0, 0.05, 0.0);
        Vec3 forward = YukongMotionProfile.forward(player.m_5675_(partialTick));
        Vec3 side = YukongBrush.horizontalRight(forward);
        // The ring sits on the side of the next stride, index + 1, matching where that stride's
        // foothold point will be placed.
        double anchorSide = YukongAttunements.isLeftStride(stride.index() + 1) ? -1.0 : 1.0;
        Vec3 anchor = landing.m_82549_(side.m_82490_(anchorSide * YukongTuning.FOOTHOLD_LATERAL_OFFSET));
        Vec3 rx = new Vec3(1.0, 0.0, 0.0);
        Vec3 rz = new Vec3(0.0, 0.0, 1.0);
        int needed = YukongBrush.arc(POINTS, anchor, rx, rz, 0.55, 0.0, 6.2831854820251465, 24);
        brush.stroke(POINTS, needed, YukongBrush.Taper.FLAT, 0.060, 0.28f * fade, YukongBrush.GOLD, 0.020, 0.55f * fade);

        // Chevrons march forward from the landing point and fade out further ahead.
        double head = (now * 0.09) % 1.1;
        for (int i = 0; i < 3; i++) {
            double d = 1.30 + i * 1.10 + head;
            // Each later chevron is 28% dimmer, and all of them fade out as d approaches 4.6.
            float a = fade * (float) (1.0 - i * 0.28) * (float) YukongBrush.smooth((4.6 - d) / 0.8);
            if (a <= 0.01f) continue;
            Vec3 chevron = landing.m_82549_(forward.m_82490_(d));
            // The tip lies on the forward line, with wings 0.42 behind it and to either side, so
            // each chevron points forward.
            POINTS[0] = chevron.m_82546_(forward.m_82490_(0.42)).m_82549_(side.m_82490_(0.42));
            POINTS[1] = chevron;
            POINTS[2] = chevron.m_82546_(forward.m_82490_(0.42)).m_82546_(side.m_82490_(0.42));
            brush.stroke(POINTS, 3, YukongBrush.Taper.FLAT, 0.055, 0.26f * a, YukongBrush.PALE, 0.018, 0.60f * a);
        }
    }

    /**
     * Only entities other than the local player, for which m_20177_ reports true against that
     * player, are hidden; a null entity or a null player never hides anything.
     */
    private static boolean hidden(Entity entity, LocalPlayer player) {
        return entity != null && player != null && entity != player && entity.m_20177_(player);
    }

    /**
     * Blends the entity's previous-tick fields with its current position by partialTick, so
     * anchors move smoothly between ticks.
     */
    private static Vec3 interpolated(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * Removes this owner's oldest footholds so that one slot stays free under the per-owner cap;
     * for example, with 8 existing, 1 is removed, and with 3 existing the count is negative and
     * nothing is removed.
     */
    private static void trimOwner(UUID playerId) {
        int count = 0;
        for (Foothold foothold : FOOTHOLDS) if (foothold.ownerId.equals(playerId)) count++;
        int toRemove = count - MAX_FOOTHOLDS_PER_OWNER + 1;
        Iterator<Foothold> iterator = FOOTHOLDS.iterator();
        while (toRemove > 0 && iterator.hasNext()) {
            if (iterator.next().ownerId.equals(playerId)) {
                iterator.remove();
                toRemove--;
            }
        }
    }

    /**
     * Compares by identity, so a different level instance clears every effect but keeps sound
     * state.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) return;
        clearEffects();
        activeLevel = level;
    }

    /**
     * Resets every effect collection and both local timestamps. activeLevel, the sound controller
     * and windSeed are not touched.
     */
    private static void clearEffects() {
        CHARGES.clear();
        FOOTHOLDS.clear();
        BURSTS.clear();
        ROADS.clear();
        WIND.clear();
        LOCAL_STRIDES.clear();
        LOCAL_ORIGINS.clear();
        localLandingAt = Long.MIN_VALUE;
        localCollisionAt = Long.MIN_VALUE;
    }

    /**
     * Full reset, used when no level remains or on logout: effects, level identity and sounds.
     */
    public static void clearTransientState() {
        clearEffects();
        activeLevel = null;
        YukongSoundController.clear();
    }

    /**
     * Logout clears all state, so nothing from the old session can be drawn or deduplicated
     * against.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearTransientState();
    }

    /**
     * Only unload events for which m_5776_ reports true clear state; other unloads are ignored.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clearTransientState();
    }

    private enum BurstKind { BREAKING_RING, LANDING, COLLISION }

    /**
     * Timing for one entity's charge. It is open-ended until endAt fixes an end tick, after which
     * it fades over fadeTicks.
     */
    private static final class Charge {
        private final long startedAt;
        private final int duration;
        private final long seed;
        private double endsAt = Double.POSITIVE_INFINITY;
        private int fadeTicks = 1;

        private Charge(long startedAt, int duration, long seed) {
            this.startedAt = startedAt;
            // A minimum of 1 keeps the division in renderCharge finite.
            this.duration = Math.max(1, duration);
            this.seed = seed;
        }

        /**
         * Only the first end takes effect, so later cancels cannot extend or restart the fade.
         */
        private void endAt(long now, int fadeTicks) {
            if (!Double.isInfinite(endsAt)) return;
            endsAt = now;
            this.fadeTicks = fadeTicks;
        }

        /**
         * Stays at 1 until an end is set, then falls to 0 over fadeTicks after endsAt.
         */
        private double fade(double time) {
            return Double.isInfinite(endsAt) ? 1.0
                    : 1.0 - YukongBrush.smooth((time - endsAt) / fadeTicks);
        }

        /** Expires 40 ticks past its duration, or once its end fade has finished. */
        private boolean isExpired(long now) {
            // For example, with a start at 100 and duration 20 the charge expires at tick 161; if
            // it ended at 130 with a 5-tick fade, it expires at 136. An infinite endsAt never
            // meets the second test.
            return now - startedAt > duration + 40L || now > endsAt + fadeTicks;
        }
    }

    /**
     * One stride footprint. It keeps the raw origin for culling and the breaking ring, plus a foot
     * point offset sideways for the drawn effects.
     */
    private static final class Foothold {
        private final int ownerEntityId;
        private final UUID ownerId;
        private final Vec3 origin;
        private final Vec3 point;
        private final Vec3 forward;
        private final long startedAt;
        private final int lifetime;
        private final long seed;
        private final double rotation;
        private final boolean finalStride;

        private Foothold(int ownerEntityId, UUID ownerId, int stepIndex, Vec3 position, float yaw,
                int mask, long startedAt, long seed) {
            this.ownerEntityId = ownerEntityId;
            this.ownerId = ownerId;
            this.origin = position;
            this.finalStride = YukongAttunements.isFinalStride(stepIndex, mask);
            // Final strides live 54 ticks, others 46; the seal's 20-tick dissolve is timed from
            // these values.
            this.lifetime = this.finalStride ? 54 : 46;
            this.seed = seed;
            this.rotation = (seed & 0xFFFFL) / 65535.0 * 6.2831855F;
            forward = YukongMotionProfile.forward(yaw);
            this.startedAt = startedAt;
            double side = YukongAttunements.isLeftStride(stepIndex) ? -1.0 : 1.0;
            // Shifts the foot to the left or right of the stride path by the lateral offset and
            // lifts it 0.02 above the origin.
            point = position.m_82549_(YukongBrush.horizontalRight(forward).m_82490_(side * YukongTuning.FOOTHOLD_LATERAL_OFFSET)).m_82520_(0.0, 0.02, 0.0);
        }
    }

    /**
     * Sampled rider positions for one entity in ascending time order, plus the number of ticks
     * left to keep sampling.
     */
    private static final class Road {
        private final ArrayDeque<RoadPoint> points = new ArrayDeque<>();
        private int tail;

        private void record(Vec3 point, long now) {
            RoadPoint last = points.peekLast();
            // A jump of more than 6 units (36 squared) starts a new segment, so no ribbon is drawn
            // across the gap.
            boolean gap = last != null && last.position.m_82557_(point) > 36.0;
            // A position within 0.01 of the last one is skipped, unless it starts a new segment.
            if (last != null && !gap && last.position.m_82557_(point) < 0.0001) return;
            points.addLast(new RoadPoint(point, now, gap));
            while (points.size() > 180) points.removeFirst();
        }

        /**
         * Because times are ascending, pruning from the front removes every point older than
         * ROAD_LIFETIME.
         */
        private void prune(long now) {
            while (!points.isEmpty() && now - points.peekFirst().time > ROAD_LIFETIME) points.removeFirst();
        }
    }

    /**
     * breakBefore marks a point that must not be joined to the point before it.
     */
    private record RoadPoint(Vec3 position, double time, boolean breakBefore) {}

    /**
     * heavy is set only for final-stride breaking rings and enlarges them in gold; direction
     * orients rings and impacts.
     */
    private record Burst(int ownerEntityId, BurstKind kind, Vec3 center, Vec3 direction, long startedAt,
                         int lifetime, double rotation, boolean heavy) {}

    /**
     * weight scales the streak's peak alpha; life is in ticks.
     */
    private record Streak(Vec3 from, Vec3 to, long born, int life, float weight) {}
}

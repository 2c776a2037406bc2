/*
 * Draws client-side ground markings, glaive arcs and particles for a mounted cavalry ability,
 * driven by IronCavalryVisualPacket messages. handle turns each packet into one of two things: a
 * long-lived MountedVisual keyed by actor id (for start, run and end), or a short timed Burst for
 * every other visual. onClientTick follows each tracked horse, records a fading trail, spawns run
 * particles and expires stale entries. onRenderLevel draws whatever is live as vertex quads in the
 * after-particles stage. ACTIVE, BURSTS and lastLevel are shared static state, all wiped whenever
 * the client level object changes. Packets for which KingCavalryFx.handle returns true are tagged
 * royal, and for those only slash arcs are drawn here.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.client.KingCavalryFx;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Subscribes on the Forge event bus on the client only, so both onClientTick and onRenderLevel
 * receive events without manual registration.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryVisualRenderer {
    /**
     * Squared cut-off compared against squared distances from the camera: 192 × 192 = 36864, so
     * anything farther than 192 blocks is skipped per visual.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 192.0D * 192.0D;
    /**
     * Upper bound on trail samples per rider; with a sample taken at most once per tick and a
     * 24-tick age limit, the age limit usually trims first and this cap guards longer bursts.
     */
    private static final int MAX_TRAIL_POINTS = 34;

    static {
        // Hands onRenderLevel to ShaderCompat so the same draw routine can also be replayed in a
        // later pass; onRenderLevel checks ShaderCompat.skipStage itself to decide whether a given
        // call should draw.
        ShaderCompat.replayInLatePass(IronCavalryVisualRenderer::onRenderLevel);
    }

    /**
     * Warm gold dust colour and size used only by the trailing particles spawned in
     * spawnRunParticles.
     */
    private static final DustParticleOptions BRIGHT_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.62F, 0.10F), 1.15F);
    /**
     * Texture sampled by the second, textured render pass in onRenderLevel for glaive strike and
     * finisher sweep bursts.
     */
    @SuppressWarnings("removal")
    private static final ResourceLocation GLAIVE_SLASH_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/effect/iron_cavalry_glaive_slash.png");

    /**
     * Riders with a live formation or charge, keyed by actor id, so a repeated START for the same
     * actor replaces the earlier visual instead of stacking a second one.
     */
    private static final Map<Integer, MountedVisual> ACTIVE = new HashMap<>();
    /**
     * Timed one-shot effects in arrival order; handle trims the oldest when more than 64 exist and
     * onClientTick drops each once its duration has passed.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    /**
     * Level the stored visuals belong to; ensureLevel compares against it by identity to detect a
     * world change.
     */
    private static ClientLevel lastLevel;

    private IronCavalryVisualRenderer() {
    }

    /**
     * Entry point for an incoming visual packet. It records the packet's position, yaw and the
     * current tick as the start time, then sorts the visual into ACTIVE or BURSTS. Nothing is
     * stored when no level is loaded.
     */
    public static void handle(IronCavalryVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Must run before any insert, otherwise visuals from a previous world could be mixed with
        // the new ones or cleared right after being added.
        ensureLevel(level);
        double tick = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        // KingCavalryFx gets first look at every packet; its boolean answer decides whether the
        // stored entries carry the royal flag, which later suppresses most of this class's drawing
        // and particles for them.
        boolean royalFx = KingCavalryFx.handle(packet);
        if (royalFx) {
            switch (packet.visual()) {
                // START replaces any existing entry for the actor and begins in the standing
                // formation state, since running is false until a RUN arrives.
                case START -> ACTIVE.put(packet.actorId(), new MountedVisual(packet.actorId(), packet.horseId(), origin, packet.yaw(), tick, true));
                // RUN creates the entry if no START was seen, for example after joining
                // mid-charge, and in either case switches it to running so trail sampling and the
                // wake begin.
                case RUN -> ACTIVE.computeIfAbsent(packet.actorId(), id -> new MountedVisual(id, packet.horseId(), origin, packet.yaw(), tick, true)).running = true;
                case END -> {
                    // END stops tracking the rider and queues an END burst in its place, so the
                    // closing effect plays at the packet's position after the horse is no longer
                    // followed.
                    ACTIVE.remove(packet.actorId());
                    BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(), tick, packet.seed(), true));
                }
                default -> BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(), tick, packet.seed(), true));
            }
            // Keeps at most 64 bursts by discarding the oldest from the front of the list; with 70
            // entries, indices 0 to 5 are removed.
            if (BURSTS.size() > 64) {
                BURSTS.subList(0, BURSTS.size() - 64).clear();
            }
            return;
        }
        // Same dispatch as the royal branch above, with the royal flag false so the full set of
        // ground and glaive effects is drawn for these entries.
        switch (packet.visual()) {
            case START -> ACTIVE.put(packet.actorId(), new MountedVisual(packet.actorId(), packet.horseId(), origin, packet.yaw(), tick, false));
            case RUN -> ACTIVE.computeIfAbsent(packet.actorId(), id -> new MountedVisual(id, packet.horseId(), origin, packet.yaw(), tick, false)).running = true;
            case END -> {
                ACTIVE.remove(packet.actorId());
                BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(), tick, packet.seed(), false));
            }
            default -> BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(), tick, packet.seed(), false));
        }
        if (BURSTS.size() > 64) {
            BURSTS.subList(0, BURSTS.size() - 64).clear();
        }
    }

    /**
     * Per-tick bookkeeping after the client tick completes: refreshes every tracked rider from its
     * horse entity, maintains the trails, spawns particles and expires finished bursts.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Leaving the world drops all stored visuals immediately, so nothing survives into the
            // next level.
            clear();
            return;
        }
        ensureLevel(level);
        // Trail timestamps and burst expiry both use this tick value, matching the tick stored by
        // handle when the entries were created.
        double tick = level.m_46467_();
        Iterator<MountedVisual> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            MountedVisual visual = iterator.next();
            Entity horse = level.m_6815_(visual.horseId);
            // A horse that cannot be found, or whose removal check returns true, is tolerated for
            // up to 30 consecutive ticks; the entry is removed on the 31st miss, and the counter
            // resets as soon as the horse is seen again.
            if (horse == null || horse.m_213877_()) {
                visual.missingTicks++;
                if (visual.missingTicks > 30) {
                    iterator.remove();
                }
                continue;
            }
            visual.missingTicks = 0;
            // Caches the last known position and yaw so livePosition and liveYaw have a fallback
            // when the entity is briefly absent during rendering.
            visual.lastOrigin = horse.m_20182_();
            visual.lastYaw = horse.m_146908_();
            if (!visual.running) {
                continue;
            }
            // Samples are lifted slightly above the horse's feet so the wake ribbons sit just over
            // the ground.
            Vec3 point = horse.m_20182_().m_82520_(0.0D, 0.08D, 0.0D);
            TrailPoint last = visual.trail.peekLast();
            // A new sample is added only when the horse moved far enough: 0.035 is a squared
            // distance, about 0.19 blocks, so a standing horse does not fill the trail with
            // duplicate points.
            if (last == null || last.position.m_82557_(point) > 0.035D) {
                visual.trail.addLast(new TrailPoint(point, tick));
                while (visual.trail.size() > MAX_TRAIL_POINTS) {
                    visual.trail.removeFirst();
                }
            }
            // Drops samples older than 24 ticks from the front; the deque stays ordered by tick
            // because points are only ever appended at the back.
            while (!visual.trail.isEmpty() && tick - visual.trail.peekFirst().tick > 24.0D) {
                visual.trail.removeFirst();
            }
            // Particles spawn every third tick, and adding actorId offsets that cycle per rider.
            // With two riders whose ids are 4 and 5, their particle ticks differ by one. Royal
            // riders get no particles here.
            if (!visual.royal && ((level.m_46467_() + visual.actorId) % 3L) == 0L) {
                spawnRunParticles(level, horse, visual.lastYaw);
            }
        }
        // A burst is removed only once more than its duration has elapsed, so it may still render
        // one frame at full progress before removal.
        BURSTS.removeIf(burst -> burst.finished(tick));
    }

    /**
     * Spawns six particles behind the horse each time it is called: two pairs of two particle
     * types scattered near the hindquarters, plus four gold dust specks spread wider across the
     * track, all drifting backward.
     */
    private static void spawnRunParticles(ClientLevel level, Entity horse, float yaw) {
        Vec3 forward = forward(yaw);
        // Reference point 1.25 blocks behind the horse along its facing and 0.32 up. The
        // perpendicular used below is (-z, 0, x) of forward, which lies flat on the ground.
        Vec3 rear = horse.m_20182_().m_82546_(forward.m_82490_(1.25D)).m_82520_(0.0D, 0.32D, 0.0D);
        for (int i = 0; i < 2; i++) {
            // Random lateral offset in roughly ±0.325 blocks and rearward push of 0 to 0.35
            // blocks, so each pair lands at a slightly different spot.
            double lateral = (level.f_46441_.m_188500_() - 0.5D) * 0.65D;
            double rearward = level.f_46441_.m_188500_() * 0.35D;
            Vec3 p = rear.m_82520_(-forward.f_82481_ * lateral, 0.0D, forward.f_82479_ * lateral).m_82546_(forward.m_82490_(rearward));
            // Velocity points opposite to forward with a small upward component, making the puffs
            // trail back from the running horse.
            level.m_7106_(
                    ParticleTypes.f_123762_,
                    p.f_82479_,
                    p.f_82480_ + 0.22D,
                    p.f_82481_,
                    -forward.f_82479_ * 0.025D,
                    0.018D,
                    -forward.f_82481_ * 0.025D);
            level.m_7106_(
                    ParticleTypes.f_123744_,
                    p.f_82479_,
                    p.f_82480_ + 0.06D,
                    p.f_82481_,
                    -forward.f_82479_ * 0.018D,
                    0.012D,
                    -forward.f_82481_ * 0.018D);
        }
        for (int i = 0; i < 4; i++) {
            // Gold specks use a wider spread of about ±0.725 blocks and no rearward offset,
            // forming a broad band just behind the horse.
            double lateral = (level.f_46441_.m_188500_() - 0.5D) * 1.45D;
            Vec3 p = rear.m_82520_(-forward.f_82481_ * lateral, 0.0D, forward.f_82479_ * lateral);
            level.m_7106_(
                    BRIGHT_GOLD,
                    p.f_82479_,
                    p.f_82480_,
                    p.f_82481_,
                    -forward.f_82479_ * 0.035D,
                    0.025D,
                    -forward.f_82481_ * 0.035D);
        }
    }

    /**
     * Draws every non-royal mounted visual and all bursts in two batches: untextured coloured
     * quads first, then the textured glaive slashes. Work is skipped unless this is the
     * after-particles stage and at least one visual exists.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (ACTIVE.isEmpty() && BURSTS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        // Camera position is used for distance culling and for orienting beams toward the viewer;
        // time adds partialTick so animations advance smoothly between ticks.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double time = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        // The pose is pushed before the camera translation and matrix replacement and popped at
        // the end, so the shared pose stack is left as it was found for later renderers.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        poseStack.m_85850_().m_252922_().set(LevelStageMatrix.forStage(poseStack));
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Royal mounted visuals are skipped entirely here. A running rider gets the trail wake
        // plus a vanguard chevron at its current position, while a standing rider gets the
        // formation seal animated by ticks since START.
        for (MountedVisual visual : ACTIVE.values()) {
            if (visual.royal) {
                continue;
            }
            Vec3 pos = livePosition(level, visual.horseId, visual.lastOrigin, event.getPartialTick());
            if (pos.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = liveYaw(level, visual.horseId, visual.lastYaw);
            if (visual.running) {
                renderRunWake(consumer, matrix, visual, time);
                renderVanguard(consumer, matrix, pos, yaw, time);
            } else {
                renderFormationSeal(consumer, matrix, pos, yaw, (float) (time - visual.startTick));
            }
        }

        // Windup bursts follow their horse while it exists; all other bursts stay where the packet
        // placed them.
        for (Burst burst : BURSTS) {
            Vec3 pos = burst.dynamic() ? livePosition(level, burst.horseId, burst.origin, event.getPartialTick()) : burst.origin;
            if (pos.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = burst.dynamic() ? liveYaw(level, burst.horseId, burst.yaw) : burst.yaw;
            renderBurst(consumer, matrix, camera, burst, pos, yaw, time);
        }
        // The coloured batch is submitted before the textured slash type is requested, so the two
        // sets of quads are drawn as separate batches.
        buffer.m_109912_(RenderType.m_110502_());

        RenderType slashType = RenderType.entityTranslucentEmissive(GLAIVE_SLASH_TEXTURE);
        VertexConsumer slashConsumer = buffer.m_6299_(slashType);
        // Second pass over the same bursts; only glaive strike and finisher sweep get the textured
        // arc, layered over the coloured geometry from the first pass.
        for (Burst burst : BURSTS) {
            if (burst.visual != IronCavalryVisualPacket.Visual.GLAIVE_STRIKE
                    && burst.visual != IronCavalryVisualPacket.Visual.FINISHER_SWEEP) {
                continue;
            }
            Vec3 pos = burst.dynamic() ? livePosition(level, burst.horseId, burst.origin, event.getPartialTick()) : burst.origin;
            if (pos.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = burst.dynamic() ? liveYaw(level, burst.horseId, burst.yaw) : burst.yaw;
            // The finisher draws two textured arcs facing opposite directions, with seed 0 and 1
            // so their sweep direction alternates; a plain strike uses the packet seed's lowest
            // bit.
            if (burst.visual == IronCavalryVisualPacket.Visual.FINISHER_SWEEP) {
                renderTexturedGlaiveSlash(slashConsumer, matrix, pos, yaw, burst.progress(time), 0);
                renderTexturedGlaiveSlash(slashConsumer, matrix, pos, yaw + 180.0F, burst.progress(time), 1);
            } else {
                renderTexturedGlaiveSlash(slashConsumer, matrix, pos, yaw, burst.progress(time), burst.seed);
            }
        }
        poseStack.m_85849_();
        buffer.m_109912_(slashType);
    }

    /**
     * Standing formation marker: two rings, eight spearheads pointing outward every 45 degrees at
     * 2.55 blocks, and a chevron 3.35 blocks ahead showing the facing. It fades in over the first
     * 8 ticks of age.
     */
    private static void renderFormationSeal(VertexConsumer consumer,
                                            Matrix4f matrix,
                                            Vec3 pos,
                                            float yaw,
                                            float age) {
        float reveal = smooth(Mth.m_14036_(age / 8.0F, 0.0F, 1.0F));
        // Pulse swings the outer ring radius between 0.78 and 0.94 of 2.2 blocks, so it breathes
        // slowly over time.
        float pulse = 0.86F + Mth.m_14031_(age * 0.28F) * 0.08F;
        Vec3 center = pos.m_82520_(0.0D, 0.045D, 0.0D);
        drawGroundRing(consumer, matrix, center, 2.2D * pulse, 0.055D, 0.92F, 0.61F, 0.16F, 0.70F * reveal, 48);
        drawGroundRing(consumer, matrix, center, 1.45D, 0.025D, 0.76F, 0.79F, 0.80F, 0.72F * reveal, 40);
        Vec3 forward = forward(yaw);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0D;
            Vec3 dir = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            drawGroundSpearhead(consumer, matrix, center.m_82549_(dir.m_82490_(2.55D)), dir, 0.72D, 0.32D, 0.96F, 0.65F, 0.18F, 0.60F * reveal);
        }
        drawGroundChevron(consumer, matrix, center.m_82549_(forward.m_82490_(3.35D)), forward, 1.25D, 0.10D, 0.92F, 0.49F, 0.10F, 0.54F * reveal);
    }

    /**
     * Turns the trail samples into two parallel ribbons 0.72 blocks either side of the path, gold
     * on one side and steel-grey on the other. A chevron is added every fourth segment. Fewer than
     * two samples draw nothing.
     */
    private static void renderRunWake(VertexConsumer consumer,
                                      Matrix4f matrix,
                                      MountedVisual visual,
                                      double time) {
        if (visual.trail.size() < 2) {
            return;
        }
        // Copies the deque into a list so neighbouring samples can be read by index.
        List<TrailPoint> points = new ArrayList<>(visual.trail);
        for (int i = 1; i < points.size(); i++) {
            TrailPoint a = points.get(i - 1);
            TrailPoint b = points.get(i);
            // The segment direction is flattened to the ground plane and very short segments are
            // skipped, because the side vector would otherwise be normalised from a near-zero
            // length.
            Vec3 direction = b.position.m_82546_(a.position).m_82542_(1.0D, 0.0D, 1.0D);
            if (direction.m_82556_() < 1.0E-5D) {
                continue;
            }
            Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();
            // Each segment fades by the age of its older end over the same 24 ticks the trail uses
            // for expiry. A 12-tick-old point gives age 0.5, smooth 0.5, and fade (1 - 0.5) × 0.72
            // = 0.36.
            float age = (float) ((time - a.tick) / 24.0D);
            float fade = (1.0F - smooth(Mth.m_14036_(age, 0.0F, 1.0F))) * 0.72F;
            drawGroundRibbon(consumer, matrix, a.position.m_82549_(side.m_82490_(0.72D)), b.position.m_82549_(side.m_82490_(0.72D)), 0.16D, 0.95F, 0.58F, 0.12F, fade);
            drawGroundRibbon(consumer, matrix, a.position.m_82546_(side.m_82490_(0.72D)), b.position.m_82546_(side.m_82490_(0.72D)), 0.16D, 0.62F, 0.69F, 0.72F, fade * 0.82F);
            if (i % 4 == 0) {
                drawGroundChevron(consumer, matrix, a.position.m_82520_(0.0D, 0.015D, 0.0D), direction.m_82541_(), 0.78D, 0.055D, 0.86F, 0.62F, 0.22F, fade * 0.62F);
            }
        }
    }

    /**
     * Leading markings for a running rider: a pulsing chevron 2.35 blocks ahead and two side rails
     * 1.15 blocks out, stretching from 0.4 behind to 1.4 ahead of the horse.
     */
    private static void renderVanguard(VertexConsumer consumer,
                                       Matrix4f matrix,
                                       Vec3 pos,
                                       float yaw,
                                       double time) {
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Pulse ranges 0.5 to 1.0, so the chevron alpha 0.34 + pulse × 0.18 moves between 0.43 and
        // 0.52.
        float pulse = 0.75F + 0.25F * Mth.m_14031_((float) time * 0.55F);
        drawGroundChevron(consumer, matrix, pos.m_82549_(forward.m_82490_(2.35D)).m_82520_(0.0D, 0.16D, 0.0D), forward, 1.65D, 0.12D, 1.0F, 0.66F, 0.16F, 0.34F + pulse * 0.18F);
        drawGroundRibbon(consumer, matrix, pos.m_82549_(side.m_82490_(1.15D)).m_82546_(forward.m_82490_(0.40D)), pos.m_82549_(side.m_82490_(1.15D)).m_82549_(forward.m_82490_(1.40D)), 0.07D, 0.86F, 0.88F, 0.86F, 0.46F);
        drawGroundRibbon(consumer, matrix, pos.m_82546_(side.m_82490_(1.15D)).m_82546_(forward.m_82490_(0.40D)), pos.m_82546_(side.m_82490_(1.15D)).m_82549_(forward.m_82490_(1.40D)), 0.07D, 0.86F, 0.55F, 0.12F, 0.46F);
    }

    /**
     * Chooses the geometry for one burst from its visual type and progress. Royal bursts only get
     * the two bright slash arcs for strike and sweep, while every other type is left to other
     * code.
     */
    private static void renderBurst(VertexConsumer consumer,
                                    Matrix4f matrix,
                                    Vec3 camera,
                                    Burst burst,
                                    Vec3 pos,
                                    float yaw,
                                    double time) {
        float p = burst.progress(time);
        if (burst.royal) {
            switch (burst.visual) {
                // The seed's lowest bit chooses which way the arc sweeps, so successive strikes
                // can alternate sides.
                case GLAIVE_STRIKE -> renderSlashArcs(consumer, matrix, pos, forward(yaw), p, (burst.seed & 1) != 0);
                case FINISHER_SWEEP -> {
                    renderSlashArcs(consumer, matrix, pos, forward(yaw), p, false);
                    renderSlashArcs(consumer, matrix, pos, forward(yaw + 180.0F), p, true);
                }
                default -> {
                }
            }
            return;
        }
        switch (burst.visual) {
            case STOMP -> renderStomp(consumer, matrix, pos, yaw, p);
            case GLAIVE_WINDUP -> renderGlaiveWindup(consumer, matrix, camera, pos, yaw, p, burst.seed);
            case GLAIVE_STRIKE -> renderGlaiveStrike(consumer, matrix, camera, pos, yaw, p, burst.seed);
            case RE_STOMP_WINDUP -> renderReStompWindup(consumer, matrix, camera, pos, yaw, p);
            case RE_STOMP -> renderReStomp(consumer, matrix, pos, yaw, p);
            case FINISHER_WINDUP -> renderFinisherWindup(consumer, matrix, camera, pos, yaw, p, burst.seed);
            case FINISHER_SWEEP -> renderFinisherSweep(consumer, matrix, camera, pos, yaw, p);
            case END -> renderEndSeal(consumer, matrix, pos, p);
            default -> {
            }
        }
    }

    /**
     * Stomp shockwave: two rings expand quickly and twelve spokes radiate outward. Impact reaches
     * full over the first 24% of progress, about 4.3 of the 18 ticks, and life fades from 28% to
     * the end.
     */
    private static void renderStomp(VertexConsumer consumer,
                                    Matrix4f matrix,
                                    Vec3 pos,
                                    float yaw,
                                    float p) {
        float impact = smooth(Mth.m_14036_(p / 0.24F, 0.0F, 1.0F));
        float life = 1.0F - smooth(Mth.m_14036_((p - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 center = pos.m_82520_(0.0D, 0.065D, 0.0D);
        drawGroundRing(consumer, matrix, center, 0.80D + impact * 5.60D, 0.18D, 0.96F, 0.56F, 0.10F, 0.76F * life, 64);
        drawGroundRing(consumer, matrix, center, 0.55D + impact * 4.40D, 0.045D, 0.92F, 0.95F, 0.90F, 1.0F * life, 56);
        for (int i = 0; i < 12; i++) {
            // Spokes start at the yaw direction and step 30 degrees apart, using the same sin/cos
            // layout as forward so spoke 0 points the way the horse faces; spoke width thins as
            // impact grows.
            double a = Math.toRadians(yaw) + i * 6.2831855F / 12.0D;
            Vec3 dir = new Vec3(-Math.sin(a), 0.0D, Math.cos(a));
            drawGroundRibbon(consumer, matrix, center.m_82549_(dir.m_82490_(0.75D)), center.m_82549_(dir.m_82490_(1.40D + impact * 4.6D)), 0.035D + 0.075D * (1.0F - impact), 0.72F, 0.74F, 0.72F, 0.78F * life);
        }
    }

    /**
     * Glaive being drawn back before a strike: a dark shaft with a gold core, a glowing head
     * section, a curved blade, a crossguard and three motion streaks. Everything rotates into
     * position over the first 32% of progress and fades over the last 24%.
     */
    private static void renderGlaiveWindup(VertexConsumer consumer,
                                           Matrix4f matrix,
                                           Vec3 camera,
                                           Vec3 pos,
                                           float yaw,
                                           float p,
                                           int seed) {
        float gather = smooth(Mth.m_14036_(p / 0.32F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.76F) / 0.24F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        boolean left = (seed & 1) != 0;
        // Blade angle moves from ±1.12 to ±0.24 radians off forward as gather rises. An odd seed
        // swings on the mirrored side.
        double angle = Mth.m_14139_(gather, left ? 1.12D : -1.12D, left ? 0.24D : -0.24D);
        // Rotates forward toward side by angle in the ground plane; at angle 0 the blade points
        // straight ahead.
        Vec3 bladeDir = forward.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
        Vec3 shaftTop = pos.m_82520_(0.0D, 1.80D, 0.0D).m_82549_(side.m_82490_(left ? -0.44D : 0.44D));
        Vec3 hilt = shaftTop.m_82546_(bladeDir.m_82490_(1.15D));
        Vec3 lower = hilt.m_82546_(bladeDir.m_82490_(1.25D)).m_82520_(0.0D, -0.18D, 0.0D);
        Vec3 head = hilt.m_82549_(bladeDir.m_82490_(4.40D)).m_82520_(0.0D, 0.32D, 0.0D);

        // The shaft is layered: a wide dark beam under a thinner bright one sharing the same
        // endpoints, giving an outlined look.
        drawDiamondBeam(consumer, matrix, camera, lower, head, 0.150D, 0.20F, 0.22F, 0.23F, 0.88F * fade);
        drawDiamondBeam(consumer, matrix, camera, lower, head, 0.055D, 0.78F, 0.61F, 0.28F, 1.0F * fade);
        drawDiamondBeam(consumer, matrix, camera, head.m_82546_(bladeDir.m_82490_(1.35D)), head, 0.220D, 0.98F, 0.65F, 0.16F, 1.0F * fade);
        drawGlaiveBlade(consumer, matrix, head, bladeDir, left ? side.m_82490_(-1.0D) : side, 1.38D, 0.72D, 0.96F, 0.72F, 0.22F, fade);
        drawDiamondBeam(consumer, matrix, camera, hilt.m_82546_(side.m_82490_(0.42D)), hilt.m_82549_(side.m_82490_(0.42D)), 0.090D, 0.92F, 0.58F, 0.14F, fade * gather);

        drawGroundRing(consumer, matrix, pos.m_82520_(0.0D, 0.055D, 0.0D), 1.70D + gather * 0.55D, 0.040D, 0.86F, 0.54F, 0.12F, fade * 0.56F, 40);
        Vec3 shoulder = left ? side.m_82490_(-1.0D) : side;
        // Three streaks on the shoulder side step outward, upward and forward with each index, and
        // their alpha drops from 0.62 to 0.38 times the fade.
        for (int i = 0; i < 3; i++) {
            Vec3 start = pos.m_82549_(shoulder.m_82490_(1.20D + i * 0.34D)).m_82549_(forward.m_82490_(-0.65D + i * 0.18D)).m_82520_(0.0D, 0.18D + i * 0.16D, 0.0D);
            Vec3 end = start.m_82549_(bladeDir.m_82490_(1.10D + gather * 0.70D));
            drawDiamondBeam(consumer, matrix, camera, start, end, 0.035D, 0.92F, 0.59F, 0.14F, fade * gather * (0.62F - i * 0.12F));
        }
    }

    /**
     * Main glaive hit: the swinging glaive, three stacked arcs (dark wide, gold, bright thin core)
     * nudged slightly forward so they do not overlap exactly, a trailing grey arc, and a ground
     * fan marking the swept area.
     */
    private static void renderGlaiveStrike(VertexConsumer consumer,
                                           Matrix4f matrix,
                                           Vec3 camera,
                                           Vec3 pos,
                                           float yaw,
                                           float p,
                                           int seed) {
        float smooth = smooth(Mth.m_14036_(p / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        boolean left = (seed & 1) != 0;
        renderStrikingGlaive(consumer, matrix, camera, pos, forward, left, p, fade);
        Vec3 strikeOrigin = pos.m_82520_(0.0D, 1.12D, 0.0D).m_82549_(forward.m_82490_(0.10D));
        drawSlashArc(consumer, matrix, strikeOrigin, forward, 6.08D, smooth, left, 0.38D, 0.28F, 0.31F, 0.33F, 0.38F * fade);
        drawSlashArc(consumer, matrix, strikeOrigin.m_82549_(forward.m_82490_(0.08D)), forward, 6.22D, smooth, left, 0.170D, 0.95F, 0.57F, 0.10F, 0.92F * fade);
        drawSlashArc(consumer, matrix, strikeOrigin.m_82549_(forward.m_82490_(0.14D)), forward, 6.28D, smooth, left, 0.045D, 1.0F, 0.98F, 0.84F, 1.0F * fade);
        // The trailing arc starts revealing once progress passes 5.5% and completes at 36.5%,
        // lagging behind the main arcs.
        float trailing = smooth(Mth.m_14036_((p - 0.055F) / 0.31F, 0.0F, 1.0F));
        drawSlashArc(consumer, matrix, strikeOrigin.m_82546_(forward.m_82490_(0.34D)), forward, 5.92D, trailing, left, 0.090D, 0.54F, 0.59F, 0.61F, 0.46F * fade);
        renderFanBoundary(consumer, matrix, pos.m_82520_(0.0D, 0.070D, 0.0D), forward, smooth, fade);
    }

    /**
     * Reduced arc set for royal bursts: only the gold and bright core layers of a strike, without
     * the glaive model or ground fan.
     */
    private static void renderSlashArcs(VertexConsumer consumer,
                                        Matrix4f matrix,
                                        Vec3 pos,
                                        Vec3 forward,
                                        float p,
                                        boolean left) {
        float smooth = smooth(Mth.m_14036_(p / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 origin = pos.m_82520_(0.0D, 1.12D, 0.0D).m_82549_(forward.m_82490_(0.10D));
        drawSlashArc(consumer, matrix, origin.m_82549_(forward.m_82490_(0.08D)), forward, 6.22D, smooth, left, 0.170D, 0.95F, 0.57F, 0.10F, 0.92F * fade);
        drawSlashArc(consumer, matrix, origin.m_82549_(forward.m_82490_(0.14D)), forward, 6.28D, smooth, left, 0.045D, 1.0F, 0.98F, 0.84F, 1.0F * fade);
    }

    /**
     * Textured version of the strike arc, slightly larger at radius 6.34 with width 0.62, drawn
     * with the same reveal and fade timing as the coloured arcs.
     */
    private static void renderTexturedGlaiveSlash(VertexConsumer consumer,
                                                  Matrix4f matrix,
                                                  Vec3 pos,
                                                  float yaw,
                                                  float p,
                                                  int seed) {
        float smooth = smooth(Mth.m_14036_(p / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        Vec3 origin = pos.m_82520_(0.0D, 1.12D, 0.0D).m_82549_(forward.m_82490_(0.10D));
        drawTexturedSlashArc(consumer, matrix, origin, forward, 6.34D, smooth, (seed & 1) != 0, 0.62D, 0.86F * fade);
    }

    /**
     * The glaive during the strike: it swings from ±0.24 to ∓1.34 radians over the first 34% of
     * progress while its head dips, then the blade fades out between 38% and 68%.
     */
    private static void renderStrikingGlaive(VertexConsumer consumer,
                                             Matrix4f matrix,
                                             Vec3 camera,
                                             Vec3 pos,
                                             Vec3 forward,
                                             boolean left,
                                             float p,
                                             float fade) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        float swing = smooth(Mth.m_14036_(p / 0.34F, 0.0F, 1.0F));
        double angle = Mth.m_14139_(swing, left ? 0.24D : -0.24D, left ? -1.34D : 1.34D);
        Vec3 bladeDir = forward.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
        Vec3 hilt = pos.m_82520_(0.0D, 1.78D, 0.0D).m_82549_(side.m_82490_(left ? -0.38D : 0.38D)).m_82546_(bladeDir.m_82490_(1.06D));
        Vec3 lower = hilt.m_82546_(bladeDir.m_82490_(1.28D)).m_82520_(0.0D, -0.16D, 0.0D);
        Vec3 head = hilt.m_82549_(bladeDir.m_82490_(4.55D)).m_82520_(0.0D, 0.24D - swing * 0.34D, 0.0D);
        float bladeFade = fade * (1.0F - smooth(Mth.m_14036_((p - 0.38F) / 0.30F, 0.0F, 1.0F)));

        drawDiamondBeam(consumer, matrix, camera, lower, head, 0.160D, 0.18F, 0.20F, 0.21F, 0.92F * bladeFade);
        drawDiamondBeam(consumer, matrix, camera, lower, head, 0.052D, 0.90F, 0.66F, 0.24F, 1.0F * bladeFade);
        drawGlaiveBlade(consumer, matrix, head, bladeDir, left ? side.m_82490_(-1.0D) : side, 1.42D, 0.75D, 1.0F, 0.72F, 0.20F, bladeFade);
    }

    /**
     * Closing effect: two rings that shrink and fade as progress goes from 0 to 1; the outer ring
     * goes from 1.9 to 1.2 blocks in radius.
     */
    private static void renderEndSeal(VertexConsumer consumer,
                                      Matrix4f matrix,
                                      Vec3 pos,
                                      float p) {
        float fade = 1.0F - smooth(p);
        drawGroundRing(consumer, matrix, pos.m_82520_(0.0D, 0.05D, 0.0D), 1.90D - p * 0.70D, 0.07D, 0.64F, 0.66F, 0.66F, 0.58F * fade, 40);
        drawGroundRing(consumer, matrix, pos.m_82520_(0.0D, 0.06D, 0.0D), 1.30D - p * 0.40D, 0.025D, 0.88F, 0.56F, 0.14F, 0.76F * fade, 32);
    }

    /**
     * Charge-up before the second stomp: red and gold rings grow over the first 72% of progress
     * and flicker with a fast sine, and two chevrons with upright beams stand 0.78 blocks ahead,
     * one on each side.
     */
    private static void renderReStompWindup(VertexConsumer consumer,
                                            Matrix4f matrix,
                                            Vec3 camera,
                                            Vec3 pos,
                                            float yaw,
                                            float p) {
        float build = smooth(Mth.m_14036_(p / 0.72F, 0.0F, 1.0F));
        float pulse = 0.78F + 0.22F * Mth.m_14031_(p * 20.0F);
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 center = pos.m_82520_(0.0D, 0.07D, 0.0D);
        drawGroundRing(consumer, matrix, center, 1.25D + build * 0.55D, 0.07D, 0.78F, 0.18F, 0.05F, build * pulse * 0.72F, 40);
        drawGroundRing(consumer, matrix, center, 0.72D + build * 0.32D, 0.035D, 1.0F, 0.62F, 0.12F, build * 0.86F, 32);
        for (int side2 : new int[]{-1, 1}) {
            Vec3 root = center.m_82549_(forward.m_82490_(0.78D)).m_82549_(side.m_82490_(side2 * 0.62D));
            drawGroundChevron(consumer, matrix, root, forward, 0.52D + build * 0.18D, 0.09D, 1.0F, 0.42F, 0.08F, build * pulse);
            drawDiamondBeam(consumer, matrix, camera, root, root.m_82520_(0.0D, 1.15D + build * 0.55D, 0.0D), 0.065D, 0.92F, 0.30F, 0.06F, build * 0.62F);
        }
    }

    /**
     * Second stomp: a red-gold shockwave with sixteen jagged spokes. Each spoke is an inner
     * ribbon, an outer ribbon with a sideways kink, and a spearhead at its tip.
     */
    private static void renderReStomp(VertexConsumer consumer,
                                      Matrix4f matrix,
                                      Vec3 pos,
                                      float yaw,
                                      float p) {
        float impact = smooth(Mth.m_14036_(p / 0.32F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.34F) / 0.66F, 0.0F, 1.0F));
        Vec3 center = pos.m_82520_(0.0D, 0.075D, 0.0D);
        drawGroundRing(consumer, matrix, center, 0.65D + impact * 4.35D, 0.16D, 0.92F, 0.24F, 0.04F, 0.80F * fade, 64);
        drawGroundRing(consumer, matrix, center, 0.45D + impact * 3.75D, 0.045D, 1.0F, 0.70F, 0.16F, 1.0F * fade, 56);
        for (int i = 0; i < 16; i++) {
            double a = Math.toRadians(yaw) + i * 6.2831855F / 16.0D;
            Vec3 dir = new Vec3(-Math.sin(a), 0.0D, Math.cos(a));
            // The i % 3 term cycles spoke length factors through 0.78, 0.94 and 1.10, and the kink
            // alternates ±0.28 blocks by parity, so neighbouring spokes do not line up.
            double distance = 0.78D + (i % 3) * 0.16D;
            Vec3 inner = center.m_82549_(dir.m_82490_(0.48D));
            Vec3 mid = center.m_82549_(dir.m_82490_((1.65D + impact * 1.55D) * distance));
            Vec3 side = new Vec3(-dir.f_82481_, 0.0D, dir.f_82479_);
            Vec3 out = center.m_82549_(dir.m_82490_((2.15D + impact * 2.85D) * distance)).m_82549_(side.m_82490_(((i % 2) == 0 ? 1.0D : -1.0D) * 0.28D));
            drawGroundRibbon(consumer, matrix, inner, mid, 0.055D, 0.54F, 0.12F, 0.03F, 0.76F * fade);
            drawGroundRibbon(consumer, matrix, mid, out, 0.035D, 1.0F, 0.52F, 0.08F, 0.88F * fade);
            drawGroundSpearhead(consumer, matrix, out, dir, 0.30D + impact * 0.28D, 0.13D, 1.0F, 0.64F, 0.10F, fade * impact);
        }
    }

    /**
     * Finisher charge-up built from the re-stomp windup plus a widening pulsing ring. When the
     * seed is odd it also shows the glaive windup with seed 0, which takes the non-mirrored side.
     */
    private static void renderFinisherWindup(VertexConsumer consumer,
                                             Matrix4f matrix,
                                             Vec3 camera,
                                             Vec3 pos,
                                             float yaw,
                                             float p,
                                             int seed) {
        renderReStompWindup(consumer, matrix, camera, pos, yaw, p);
        float pulse = 0.72F + Mth.m_14031_(p * 18.0F) * 0.18F;
        drawGroundRing(consumer, matrix, pos.m_82520_(0.0D, 0.085D, 0.0D), 2.10D + p * 0.80D, 0.055D, 0.95F, 0.66F, 0.16F, pulse * 0.72F, 52);
        if ((seed & 1) != 0) {
            renderGlaiveWindup(consumer, matrix, camera, pos, yaw, p, 0);
        }
    }

    /**
     * Finisher sweep: two full glaive strikes facing opposite directions with seeds 0 and 1 so
     * they curve opposite ways, plus a large double shockwave ring that expands over the first 28%
     * of progress.
     */
    private static void renderFinisherSweep(VertexConsumer consumer,
                                            Matrix4f matrix,
                                            Vec3 camera,
                                            Vec3 pos,
                                            float yaw,
                                            float p) {
        renderGlaiveStrike(consumer, matrix, camera, pos, yaw, p, 0);
        renderGlaiveStrike(consumer, matrix, camera, pos, yaw + 180.0F, p, 1);
        float expand = smooth(Mth.m_14036_(p / 0.28F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((p - 0.35F) / 0.65F, 0.0F, 1.0F));
        Vec3 center = pos.m_82520_(0.0D, 0.09D, 0.0D);
        drawGroundRing(consumer, matrix, center, 1.0D + expand * 6.0D, 0.14D, 1.0F, 0.68F, 0.15F, 0.88F * fade, 72);
        drawGroundRing(consumer, matrix, center, 0.80D + expand * 5.30D, 0.045D, 0.64F, 0.68F, 0.70F, 0.82F * fade, 64);
    }

    /**
     * Draws a crescent band as up to 48 quads swept from -1.79 to +1.79 radians around forward,
     * reversed when mirrored. Only the first part is emitted for partial reveal, so the arc grows
     * along its sweep as reveal rises.
     */
    private static void drawSlashArc(VertexConsumer consumer,
                                     Matrix4f matrix,
                                     Vec3 origin,
                                     Vec3 forward,
                                     double radius,
                                     float reveal,
                                     boolean mirrored,
                                     double width,
                                     float r,
                                     float g,
                                     float b,
                                     float alpha) {
        if (alpha <= 0.002F || reveal <= 0.0F) {
            return;
        }
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 48;
        // At least one segment is always drawn once reveal is positive; reveal 0.5 draws 24 of the
        // 48 segments.
        int count = Math.max(1, Mth.m_14165_(segments * reveal));
        for (int i = 0; i < count; i++) {
            double start = mirrored ? 1.79D : -1.79D;
            double end = mirrored ? -1.79D : 1.79D;
            double a0 = Mth.m_14139_((double) i / segments, start, end);
            double a1 = Mth.m_14139_((double) (i + 1) / segments, start, end);
            Vec3 outer0 = slashPoint(origin, forward, side, up, a0, radius + width);
            Vec3 outer1 = slashPoint(origin, forward, side, up, a1, radius + width);
            Vec3 inner1 = slashPoint(origin, forward, side, up, a1, radius - width);
            Vec3 inner0 = slashPoint(origin, forward, side, up, a0, radius - width);
            // Within each segment the leading edge is opaque and the trailing edge at 42% alpha,
            // giving the band a streaked look along the swing direction.
            float aa0 = alpha * 0.42F;
            float aa1 = alpha;
            // Each quad is emitted twice with opposite vertex order so the band shows from either
            // side regardless of face culling.
            vertex(consumer, matrix, outer0, r, g, b, aa0);
            vertex(consumer, matrix, outer1, r, g, b, aa1);
            vertex(consumer, matrix, inner1, r, g, b, aa1);
            vertex(consumer, matrix, inner0, r, g, b, aa0);
            vertex(consumer, matrix, inner0, r, g, b, aa0);
            vertex(consumer, matrix, inner1, r, g, b, aa1);
            vertex(consumer, matrix, outer1, r, g, b, aa1);
            vertex(consumer, matrix, outer0, r, g, b, aa0);
        }
    }

    /**
     * Same sweep as drawSlashArc but with white textured vertices; u runs 0 to 1 along the full
     * arc and v from 0 on the outer edge to 1 on the inner edge, so a partial reveal shows only
     * the leading part of the texture.
     */
    private static void drawTexturedSlashArc(VertexConsumer consumer,
                                             Matrix4f matrix,
                                             Vec3 origin,
                                             Vec3 forward,
                                             double radius,
                                             float reveal,
                                             boolean mirrored,
                                             double width,
                                             float alpha) {
        if (alpha <= 0.002F || reveal <= 0.0F) {
            return;
        }
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 48;
        int count = Math.max(1, Mth.m_14165_(segments * reveal));
        for (int i = 0; i < count; i++) {
            double start = mirrored ? 1.79D : -1.79D;
            double end = mirrored ? -1.79D : 1.79D;
            double a0 = Mth.m_14139_((double) i / segments, start, end);
            double a1 = Mth.m_14139_((double) (i + 1) / segments, start, end);
            float u0 = (float) i / segments;
            float u1 = (float) (i + 1) / segments;
            Vec3 outer0 = slashPoint(origin, forward, side, up, a0, radius + width);
            Vec3 outer1 = slashPoint(origin, forward, side, up, a1, radius + width);
            Vec3 inner1 = slashPoint(origin, forward, side, up, a1, radius - width);
            Vec3 inner0 = slashPoint(origin, forward, side, up, a0, radius - width);
            texturedVertex(consumer, matrix, outer0, u0, 0.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, outer1, u1, 0.0F, alpha);
            texturedVertex(consumer, matrix, inner1, u1, 1.0F, alpha);
            texturedVertex(consumer, matrix, inner0, u0, 1.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, inner0, u0, 1.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, inner1, u1, 1.0F, alpha);
            texturedVertex(consumer, matrix, outer1, u1, 0.0F, alpha);
            texturedVertex(consumer, matrix, outer0, u0, 0.0F, alpha * 0.72F);
        }
    }

    /**
     * Emits one vertex in the full entity-style layout (position, white tint with alpha, uv,
     * overlay, light, upward normal) that the translucent emissive slash type expects.
     */
    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos, float u, float v, float alpha) {
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LightTexture.f_109880_)
                .m_5601_(0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Ground outline of the swept fan: two edge rays at ±1.79 radians and a centre ray, all
     * growing to 6.45 blocks with reveal, plus seven spearheads scattered across the fan.
     */
    private static void renderFanBoundary(VertexConsumer consumer,
                                          Matrix4f matrix,
                                          Vec3 origin,
                                          Vec3 forward,
                                          float reveal,
                                          float fade) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        double outerAngle = 1.79D;
        Vec3 left = forward.m_82490_(Math.cos(outerAngle)).m_82549_(side.m_82490_(Math.sin(outerAngle)));
        Vec3 right = forward.m_82490_(Math.cos(outerAngle)).m_82546_(side.m_82490_(Math.sin(outerAngle)));
        Vec3 leftTip = origin.m_82549_(left.m_82490_(6.45D * reveal));
        Vec3 rightTip = origin.m_82549_(right.m_82490_(6.45D * reveal));
        Vec3 centerTip = origin.m_82549_(forward.m_82490_(6.45D * reveal));
        drawGroundRibbon(consumer, matrix, origin, leftTip, 0.045D, 0.76F, 0.48F, 0.10F, 0.58F * fade);
        drawGroundRibbon(consumer, matrix, origin, rightTip, 0.045D, 0.76F, 0.48F, 0.10F, 0.58F * fade);
        drawGroundRibbon(consumer, matrix, origin, centerTip, 0.028D, 0.88F, 0.74F, 0.40F, 0.42F * fade);
        for (int i = 1; i <= 7; i++) {
            double t = i / 8.0D;
            // Spearheads sit progressively farther ahead, 1.10 to 5.65 blocks, with a sideways
            // offset whose sine of i × 2.1 spreads them pseudo-randomly while t widens the spread
            // toward the far end.
            Vec3 center = origin.m_82549_(forward.m_82490_(1.10D + t * 5.20D)).m_82549_(side.m_82490_(Math.sin(i * 2.1D) * 4.5D * t));
            drawGroundSpearhead(consumer, matrix, center, forward, 0.22D + reveal * 0.26D, 0.10D, 1.0F, 0.62F, 0.12F, 0.66F * fade * reveal);
        }
    }

    /**
     * Maps an arc angle to a point: sin(angle) × radius sideways and cos(angle) × radius forward,
     * with cos(angle) × radius × 0.22 added upward. At angle 0 the point is highest and straight
     * ahead; at ±1.79 cos is about -0.22, so the ends sit slightly behind and below the origin.
     */
    private static Vec3 slashPoint(Vec3 origin,
                                   Vec3 forward,
                                   Vec3 side,
                                   Vec3 up,
                                   double angle,
                                   double radius) {
        return origin
                .m_82549_(side.m_82490_(Math.sin(angle) * radius))
                .m_82549_(up.m_82490_(Math.cos(angle) * radius * 0.22D))
                .m_82549_(forward.m_82490_(Math.cos(angle) * radius));
    }

    /**
     * Flat annulus drawn as one quad per segment in the horizontal plane, radius ± width for the
     * outer and inner edges. The start of each segment is dimmer (56% alpha), so a faint banding
     * runs around the ring.
     */
    private static void drawGroundRing(VertexConsumer consumer,
                                       Matrix4f matrix,
                                       Vec3 center,
                                       double radius,
                                       double width,
                                       float r,
                                       float g,
                                       float b,
                                       float alpha,
                                       int segments) {
        if (alpha <= 0.002F) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a0 = i * 6.2831855F / segments;
            double a1 = (i + 1) * 6.2831855F / segments;
            Vec3 outer0 = center.m_82520_(Math.cos(a0) * (radius + width), 0.0D, Math.sin(a0) * (radius + width));
            Vec3 outer1 = center.m_82520_(Math.cos(a1) * (radius + width), 0.0D, Math.sin(a1) * (radius + width));
            Vec3 inner1 = center.m_82520_(Math.cos(a1) * (radius - width), 0.0D, Math.sin(a1) * (radius - width));
            Vec3 inner0 = center.m_82520_(Math.cos(a0) * (radius - width), 0.0D, Math.sin(a0) * (radius - width));
            vertex(consumer, matrix, outer0, r, g, b, alpha * 0.56F);
            vertex(consumer, matrix, outer1, r, g, b, alpha);
            vertex(consumer, matrix, inner1, r, g, b, alpha);
            vertex(consumer, matrix, inner0, r, g, b, alpha * 0.56F);
        }
    }

    /**
     * Flat strip between two points, width on each side, lying in the ground plane. The start end
     * is drawn at 28% alpha so it tapers toward a. Zero-length or purely vertical segments are
     * skipped.
     */
    private static void drawGroundRibbon(VertexConsumer consumer,
                                         Matrix4f matrix,
                                         Vec3 a,
                                         Vec3 b,
                                         double width,
                                         float r,
                                         float g,
                                         float bl,
                                         float alpha) {
        Vec3 direction = b.m_82546_(a).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 1.0E-6D || alpha <= 0.002F) {
            return;
        }
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_().m_82490_(width);
        vertex(consumer, matrix, a.m_82549_(side), r, g, bl, alpha * 0.28F);
        vertex(consumer, matrix, b.m_82549_(side), r, g, bl, alpha);
        vertex(consumer, matrix, b.m_82546_(side), r, g, bl, alpha);
        vertex(consumer, matrix, a.m_82546_(side), r, g, bl, alpha * 0.28F);
    }

    /**
     * V-shaped arrow: two ribbons from notch points half a length behind base and 0.72 lengths to
     * each side, meeting at a tip one length ahead. The faded ribbon ends are therefore at the
     * notches.
     */
    private static void drawGroundChevron(VertexConsumer consumer,
                                          Matrix4f matrix,
                                          Vec3 base,
                                          Vec3 forward,
                                          double length,
                                          double width,
                                          float r,
                                          float g,
                                          float b,
                                          float alpha) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 tip = base.m_82549_(forward.m_82490_(length));
        Vec3 leftNotch = base.m_82546_(forward.m_82490_(length * 0.50D)).m_82549_(side.m_82490_(length * 0.72D));
        Vec3 rightNotch = base.m_82546_(forward.m_82490_(length * 0.50D)).m_82546_(side.m_82490_(length * 0.72D));
        drawGroundRibbon(consumer, matrix, leftNotch, tip, width, r, g, b, alpha);
        drawGroundRibbon(consumer, matrix, rightNotch, tip, width, r, g, b, alpha);
    }

    /**
     * Flat kite-shaped head as one quad: tip ahead of base, two shoulder corners width to each
     * side 0.55 lengths behind, and the shoulder midpoint between them.
     */
    private static void drawGroundSpearhead(VertexConsumer consumer,
                                            Matrix4f matrix,
                                            Vec3 base,
                                            Vec3 forward,
                                            double length,
                                            double width,
                                            float r,
                                            float g,
                                            float b,
                                            float alpha) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 tip = base.m_82549_(forward.m_82490_(length));
        Vec3 shoulderBase = base.m_82546_(forward.m_82490_(length * 0.55D));
        vertex(consumer, matrix, tip, r, g, b, alpha);
        vertex(consumer, matrix, shoulderBase.m_82549_(side.m_82490_(width)), r, g, b, alpha * 0.34F);
        vertex(consumer, matrix, shoulderBase, r, g, b, alpha * 0.64F);
        vertex(consumer, matrix, shoulderBase.m_82546_(side.m_82490_(width)), r, g, b, alpha * 0.34F);
    }

    /**
     * Thin beam from a to b whose width is turned toward the camera. It uses axis ×
     * direction-to-camera, falls back to axis × up when those are parallel, and finally to the x
     * axis, so it never collapses to zero.
     */
    private static void drawDiamondBeam(VertexConsumer consumer,
                                        Matrix4f matrix,
                                        Vec3 camera,
                                        Vec3 a,
                                        Vec3 b,
                                        double width,
                                        float r,
                                        float g,
                                        float bl,
                                        float alpha) {
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0E-6D || alpha <= 0.002F) {
            return;
        }
        Vec3 toCamera = camera.m_82546_(a);
        Vec3 side = axis.m_82537_(toCamera);
        if (side.m_82556_() < 1.0E-6D) {
            side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_().m_82490_(width);
        // Second offset is perpendicular to both axis and side; the quad joins a+side, b+up,
        // b-side and a-up, crossing the two offsets between the ends.
        Vec3 up = axis.m_82541_().m_82537_(side).m_82541_().m_82490_(width);
        vertex(consumer, matrix, a.m_82549_(side), r, g, bl, alpha * 0.55F);
        vertex(consumer, matrix, b.m_82549_(up), r, g, bl, alpha);
        vertex(consumer, matrix, b.m_82546_(side), r, g, bl, alpha);
        vertex(consumer, matrix, a.m_82546_(up), r, g, bl, alpha * 0.55F);
    }

    /**
     * Curved blade blade quad extending backward along -bladeDir from root: an outer corner pushed
     * width toward side at 48% of the length, an inner corner near the tip, and the tip itself.
     */
    private static void drawGlaiveBlade(VertexConsumer consumer,
                                        Matrix4f matrix,
                                        Vec3 root,
                                        Vec3 bladeDir,
                                        Vec3 side,
                                        double length,
                                        double width,
                                        float r,
                                        float g,
                                        float b,
                                        float alpha) {
        Vec3 tip = root.m_82546_(bladeDir.m_82490_(length));
        Vec3 outer = root.m_82546_(bladeDir.m_82490_(length * 0.48D)).m_82549_(side.m_82490_(width));
        Vec3 inner = tip.m_82546_(bladeDir.m_82490_(0.28D)).m_82549_(side.m_82490_(width * 0.34D));
        vertex(consumer, matrix, root, r, g, b, alpha);
        vertex(consumer, matrix, outer, r, g, b, alpha * 0.88F);
        vertex(consumer, matrix, inner, r, g, b, alpha * 0.52F);
        vertex(consumer, matrix, tip, r, g, b, alpha * 0.78F);
    }

    /**
     * Coloured position-only vertex for the untextured batch; alpha is limited to 0..1 here, so
     * callers may pass products that slightly overshoot.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos, float r, float g, float b, float alpha) {
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    /**
     * Entity position at partialTick when the entity is loaded, otherwise the stored fallback from
     * the packet or the last tick.
     */
    private static Vec3 livePosition(ClientLevel level, int entityId, Vec3 fallback, float partialTick) {
        Entity entity = level.m_6815_(entityId);
        if (entity == null) {
            return fallback;
        }
        return entity.m_20318_(partialTick);
    }

    /**
     * Current yaw of the entity when loaded, not interpolated by partialTick, otherwise the stored
     * fallback.
     */
    private static float liveYaw(ClientLevel level, int entityId, float fallback) {
        Entity entity = level.m_6815_(entityId);
        if (entity == null) {
            return fallback;
        }
        return entity.m_146908_();
    }

    /**
     * Horizontal facing for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    private static Vec3 forward(float yaw) {
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0.0D, Math.cos(rad)).m_82541_();
    }

    /**
     * Smoothstep easing for inputs in 0..1: 3v² - 2v³. For example 0.25 gives 0.15625, 0.5 gives
     * 0.5, and 1 gives 1.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Clears all stored visuals the first time a different level object is seen, then records it;
     * clear sets lastLevel to null first, which the assignment here then replaces.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel != level) {
            clear();
            lastLevel = level;
        }
    }

    private static void clear() {
        ACTIVE.clear();
        BURSTS.clear();
        lastLevel = null;
    }

    /**
     * State for one tracked rider between START and END: the horse to follow, the last known pose
     * as fallback, the trail samples, whether it is running, and how many ticks the horse has been
     * missing in a row.
     */
    private static final class MountedVisual {
        private final int actorId;
        private final int horseId;
        private final double startTick;
        private final Deque<TrailPoint> trail = new ArrayDeque<>();
        private Vec3 lastOrigin;
        private float lastYaw;
        private boolean running;
        private int missingTicks;

        private final boolean royal;

        private MountedVisual(int actorId, int horseId, Vec3 lastOrigin, float lastYaw, double startTick, boolean royal) {
            this.royal = royal;
            this.actorId = actorId;
            this.horseId = horseId;
            this.lastOrigin = lastOrigin;
            this.lastYaw = lastYaw;
            this.startTick = startTick;
        }
    }

    /**
     * One trail sample: the lifted horse position and the tick it was recorded, used for age-based
     * fading and expiry.
     */
    private record TrailPoint(Vec3 position, double tick) {
    }

    /**
     * One timed effect; all timing comes from startTick and the per-visual duration in ticks.
     */
    private record Burst(int actorId,
                         int horseId,
                         IronCavalryVisualPacket.Visual visual,
                         Vec3 origin,
                         float yaw,
                         double startTick,
                         int seed,
                         boolean royal) {
        /**
         * Fraction of the duration elapsed, limited to 0..1. A glaive strike of 14 ticks started
         * at tick 100 gives 0.5 at time 107.
         */
        private float progress(double time) {
            return Mth.m_14036_((float) ((time - startTick) / duration()), 0.0F, 1.0F);
        }

        /**
         * True only once the elapsed time strictly exceeds the duration.
         */
        private boolean finished(double time) {
            return time - startTick > duration();
        }

        /**
         * Lifetime in ticks for each visual; any type not listed lasts one tick.
         */
        private double duration() {
            return switch (visual) {
                case END -> 12.0D;
                case GLAIVE_WINDUP -> 10.0D;
                case GLAIVE_STRIKE -> 14.0D;
                case RE_STOMP_WINDUP -> 8.0D;
                case RE_STOMP -> 18.0D;
                case FINISHER_WINDUP -> 14.0D;
                case FINISHER_SWEEP -> 18.0D;
                case STOMP -> 18.0D;
                default -> 1.0D;
            };
        }

        /**
         * Windups are the only bursts that follow their horse's live position and yaw while
         * rendering.
         */
        private boolean dynamic() {
            return visual == IronCavalryVisualPacket.Visual.GLAIVE_WINDUP
                    || visual == IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP
                    || visual == IronCavalryVisualPacket.Visual.FINISHER_WINDUP;
        }
    }
}

/*
 * Keeps client-side state for the sword's visual effects and drives their ticking and drawing.
 * Network packets enter through handle, which creates or updates one cast per actor entity id,
 * stores ground scars by seed, and passes swing traces and waves to VictoryBladeTraceRenderer. At
 * the end of each client tick, live casts, retired casts, scars and traces are advanced, and
 * finished ones are dropped. Each AFTER_WEATHER render pass draws whatever lies within 160 blocks
 * of the camera through one shared brush. All the static maps belong to a single level: a level
 * change, a null level or a logout clears them.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge bus for the client only, so onClientTick, onRenderLevel and onLogout are
 * called as static event handlers.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryVisualRenderer {

    /**
     * Stored squared so it can be compared directly with squared distances, for example a cast 150
     * blocks away gives 22500, which is within 25600.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0;
    /**
     * When this cap is passed, eviction removes whichever key the HashMap iterator returns first,
     * which follows hash order, not age.
     */
    private static final int MAX_SCARS = 24;
    /**
     * Holds at most one live cast per actor entity id; a new cast for the same actor replaces the
     * entry.
     */
    private static final Map<Integer, VictoryCast> CASTS = new HashMap<>();
    /**
     * Casts that were displaced while their charge had not yet finished; they keep ticking and
     * drawing until finished(now) holds.
     */
    private static final List<VictoryCast> RETIRED = new ArrayList<>();
    /**
     * Keyed by packet seed, so a second scar packet with the same seed overwrites the first.
     */
    private static final Map<Long, Scar> SCARS = new HashMap<>();
    /**
     * Counts, per actor, consecutive ticks in which a self charge is active while m_6117_ is
     * false; watchSelfCharge uses it to time out the charge.
     */
    private static final Map<Integer, Integer> IDLE_SELF_CHARGE = new HashMap<>();
    /**
     * The level that all stored state belongs to; ensureLevel compares against it by identity.
     */
    private static ClientLevel lastLevel;

    static {
        // Runs once at class load and passes the render handler to ShaderCompat.replayInLatePass;
        // onRenderLevel still checks ShaderCompat.skipStage() itself.
        ShaderCompat.replayInLatePass(VictoryVisualRenderer::onRenderLevel);
    }

    private VictoryVisualRenderer() {
    }

    /**
     * Dispatches one effect packet by its effectType. Every timestamp written here is the level
     * time value held in now, so the offsets used below, such as now - 20.0, are in those same
     * units.
     */
    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Runs before any map is touched, so a packet that arrives in a new level never updates
        // casts left over from the previous one.
        ensureLevel(level);

        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        // Only the X and Z components are used, so every effect heading is horizontal.
        Vec3 direction = direction(packet);
        int actor = packet.actorId();
        switch (packet.effectType()) {
            // blade swing trace
            case 0 -> {
                // When the actor entity is not loaded on this client, the wielder point falls back
                // to the packet origin shifted by 1.04 on the Y axis.
                Entity actorEntity = level.m_6815_(actor);
                Vec3 wielder = actorEntity != null
                        ? actorEntity.m_20182_()
                        : origin.m_82492_(0, 1.04, 0);
                // The float strength is rounded to an int for the trace, so 2.6 becomes 3 and 2.4
                // becomes 2.
                VictoryBladeTraceRenderer.onSwing(level, actor, wielder, direction, now,
                        VictoryAppearanceResolver.bladeTrace(heldVictory(level, actor)),
                        Math.round(packet.strength()), packet.seed());
            }
            // charge start
            case 1 -> {
                VictoryCast cast = CASTS.get(actor);
                Vec3 feet = origin.m_82492_(0, 1.0, 0);
                // An existing non-charge cast that is still visible (dissolve above 0) is reused,
                // so the charge continues from the sword's current reveal. The aspect form is only
                // carried over when dissolve is exactly 1.0; a partly dissolved cast starts the
                // aspect from 0.
                if (cast != null && !cast.hasCharge() && cast.dissolve(now) > 0.0F) {
                    VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(
                            cast, now, 0.0F);
                    cast.formedAtCharge = pose == null ? 0.0F : pose.reveal();
                    cast.aspectAtCharge = cast.dissolve(now) < 1.0F ? 0.0F
                            : VictoryDivineAspectRenderer.selfForm(cast, now);
                    cast.feet = feet;
                } else {
                    cast = casts(level, actor, packet.seed(), now, feet, direction);
                }
                // Starting a charge ends any self charge. selfEndAt is reset to NaN because NaN is
                // the "not set" marker that the other branches check with isNaN.
                cast.selfActive = false;
                cast.selfEndAt = Double.NaN;
                cast.chargeAt = now;
                // Durations are floored at 1, so a packet duration of 0 or a negative value still
                // gives 1.
                cast.chargeDuration = Math.max(1, packet.duration());
                captureStyle(level, cast);
            }
            // first ultimate swing
            case 2 -> {
                // Uses the packet overload, which only reuses a cast that already has a charge.
                // Otherwise it builds a cast whose charge seems to have begun 30 units earlier
                // with the sword fully formed.
                VictoryCast cast = casts(level, actor, packet, now, origin.m_82492_(0, 0.15, 0), direction);
                cast.firstAt = now;
                cast.firstDir = direction;
                // A strength of 1.5 or more marks that a follow-up is expected: 1.5 sets it, 1.49
                // does not.
                cast.followUp = packet.strength() >= 1.5F;
            }
            // second ultimate swing
            case 3 -> {
                VictoryCast cast = casts(level, actor, packet, now, origin.m_82492_(0, 0.15, 0), direction);
                // If the second swing arrives before any first swing was recorded, a first swing
                // is assumed 20 units earlier in the same direction, so the swing order still
                // holds.
                if (!cast.hasFirst()) {
                    cast.firstAt = now - 20.0;
                    cast.firstDir = direction;
                }
                cast.followUp = true;
                cast.secondAt = now;
                cast.secondDir = direction;
            }
            // ground scar
            case 4 -> {
                // Same 1.5 threshold as the swing packets, here selecting the fan shape; the
                // duration is floored at 1.
                SCARS.put(packet.seed(), new Scar(origin, direction, packet.strength() >= 1.5F,
                        now, Math.max(1, packet.duration()), packet.seed()));
                while (SCARS.size() > MAX_SCARS) {
                    SCARS.remove(SCARS.keySet().iterator().next());
                }
            }
            // cancel
            case 5 -> {
                VictoryCast cast = CASTS.get(actor);
                // Only the first cancel time is kept; repeated cancel packets do not move it.
                if (cast != null && !cast.canceled()) {
                    cast.cancelAt = now;
                }
            }
            // follow-up
            case 6 -> {
                // As with the second swing, a missing first swing is assumed, here 10 units back.
                // The follow-up direction is stored in secondDir.
                VictoryCast cast = casts(level, actor, packet, now,
                        origin.m_82492_(0, 1.0, 0), direction);
                if (!cast.hasFirst()) {
                    cast.firstAt = now - 10.0;
                    cast.firstDir = direction;
                }
                cast.followUp = true;
                cast.followAt = now;
                cast.followDuration = Math.max(1, packet.duration());
                cast.secondDir = direction;
            }
            // end
            case 7 -> {
                VictoryCast cast = CASTS.get(actor);
                // endAt is written once; later end packets are ignored while it holds a number.
                if (cast != null && Double.isNaN(cast.endAt)) {
                    cast.endAt = now;
                }
            }
            // self charge start
            case 8 -> {
                // Always creates a fresh cast through the seed overload, so a cast that is still
                // charging is moved to RETIRED, not overwritten.
                VictoryCast cast = casts(level, actor, packet.seed(), now,
                        origin.m_82492_(0, 1.0, 0), direction);
                cast.selfStart = now;
                cast.selfEnergy = packet.strength();
                cast.selfActive = true;
            }
            // self charge raise
            case 9 -> {
                VictoryCast cast = CASTS.get(actor);
                // Reuses the actor's self-charge cast when there is one. If there is none, or the
                // cast is a charge cast, a new self-charge cast is started first.
                if (cast == null || cast.hasCharge()) {
                    cast = casts(level, actor, packet.seed(), now,
                            origin.m_82492_(0, 1.0, 0), direction);
                    cast.selfStart = now;
                    cast.selfActive = true;
                }
                cast.raiseAt = now;
                // Floored at 1.0 as a double, unlike the int floors used elsewhere.
                cast.raiseDuration = Math.max(1.0, packet.duration());
                cast.selfEnergy = packet.strength();
                captureStyle(level, cast);
            }
            // self charge cancel
            case 10 -> {
                VictoryCast cast = CASTS.get(actor);
                // Applies only to self-charge casts; a cast that has a charge ignores this packet.
                if (cast != null && !cast.hasCharge()) {
                    cast.selfActive = false;
                    if (Double.isNaN(cast.selfEndAt)) {
                        cast.selfEndAt = now;
                    }
                }
            }
            // blade wave
            case 11 -> VictoryBladeTraceRenderer.onWave(
                    origin, direction, packet.strength(), packet.duration(), now,
                    VictoryAppearanceResolver.bladeTrace(heldVictory(level, actor)),
                    packet.seed());
            // charge start with hold
            case 12 -> {
                // Same reuse logic as case 1, but it also stamps holdAt.
                VictoryCast cast = CASTS.get(actor);
                Vec3 feet = origin.m_82492_(0, 1.0, 0);
                if (cast != null && !cast.hasCharge() && cast.dissolve(now) > 0.0F) {
                    VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(cast, now, 0.0F);
                    cast.formedAtCharge = pose == null ? 0.0F : pose.reveal();
                    cast.aspectAtCharge = cast.dissolve(now) < 1.0F ? 0.0F
                            : VictoryDivineAspectRenderer.selfForm(cast, now);
                    cast.feet = feet;
                } else {
                    cast = casts(level, actor, packet.seed(), now, feet, direction);
                }
                cast.selfActive = false;
                cast.selfEndAt = Double.NaN;
                cast.chargeAt = now;
                cast.chargeDuration = Math.max(1, packet.duration());
                cast.holdAt = now;
                captureStyle(level, cast);
            }
            // charge tier
            case 13 -> {
                VictoryCast cast = CASTS.get(actor);
                if (cast != null) {
                    // The tier only rises: with tier 2, a strength of 1.4 rounds to 1 and leaves
                    // 2.
                    cast.tier = Math.max(cast.tier, Math.round(packet.strength()));
                }
            }
            // charge release
            case 14 -> {
                VictoryCast cast = CASTS.get(actor);
                // Release is accepted once, and only on a charging cast. Here the tier is
                // overwritten, so it can drop below a tier raised earlier.
                if (cast != null && cast.hasCharge() && !cast.released()) {
                    cast.tier = Math.round(packet.strength());
                    cast.releaseAt = now;
                    cast.releaseTicks = Math.max(1, packet.duration());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns the actor's cast when it already has a charge. Otherwise it creates one that is
     * treated as fully formed, with chargeAt 30 units back, so a swing packet that arrives without
     * a charge still has something to draw.
     */
    private static VictoryCast casts(ClientLevel level, int actor,
                                     VictoryVisualPacket packet, double now,
                                     Vec3 origin, Vec3 direction) {
        VictoryCast cast = CASTS.get(actor);
        if (cast == null || !cast.hasCharge()) {
            cast = casts(level, actor, packet.seed(), now, origin, direction);
            cast.chargeAt = now - 30.0;
            cast.formedAtCharge = 1.0F;
            cast.aspectAtCharge = 1.0F;
            captureStyle(level, cast);
        }
        return cast;
    }

    /**
     * Replaces the actor's cast unconditionally. A previous cast that is still charging and
     * unfinished gets an endAt, if it had none, and moves to RETIRED.
     */
    private static VictoryCast casts(ClientLevel level, int actor, long seed,
                                     double now, Vec3 origin, Vec3 direction) {
        VictoryCast previous = CASTS.remove(actor);
        if (previous != null && previous.hasCharge() && !previous.finished(now)) {
            if (Double.isNaN(previous.endAt)) {
                previous.endAt = now;
            }
            RETIRED.add(previous);
        }
        VictoryCast cast = new VictoryCast(actor, seed, now, origin, direction);
        // The colour is set from the held item even when that stack is empty; captureStyle only
        // overrides it when the sword is actually held.
        cast.coreColor = VictoryAppearanceResolver.coreTint(heldVictory(level, actor));
        CASTS.put(actor, cast);
        return cast;
    }

    private static Vec3 direction(VictoryVisualPacket packet) {
        Vec3 direction = new Vec3(packet.directionX(), 0.0, packet.directionZ());
        // A near-zero horizontal vector (below 1.0E-5 by m_82556_) falls back to (0, 0, 1),
        // because it has no usable heading.
        return direction.m_82556_() < 1.0E-5 ? new Vec3(0, 0, 1) : direction.m_82541_();
    }

    private static void captureStyle(ClientLevel level, VictoryCast cast) {
        // When the sword is not held, this returns early and leaves the previous aspect and colour
        // as they were.
        ItemStack victory = heldVictory(level, cast.actorId);
        if (victory.m_41619_()) {
            return;
        }
        cast.aspect = VictoryAppearanceResolver.divineAspect(victory);
        cast.coreColor = VictoryAppearanceResolver.coreTint(victory);
    }

    /**
     * Checks m_21205_ first, then m_21206_, and returns the shared empty stack if neither matches
     * or the entity is not a LivingEntity.
     */
    private static ItemStack heldVictory(ClientLevel level, int actor) {
        if (!(level.m_6815_(actor) instanceof LivingEntity living)) {
            return ItemStack.f_41583_;
        }
        if (living.m_21205_().m_150930_(MyMod.VICTORY.get())) {
            return living.m_21205_();
        }
        return living.m_21206_().m_150930_(MyMod.VICTORY.get())
                ? living.m_21206_() : ItemStack.f_41583_;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so casts advance exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level, all effect state is dropped.
            clear();
            return;
        }
        ensureLevel(level);
        // While m_91104_ is true, state is kept but nothing advances.
        if (minecraft.m_91104_()) {
            return;
        }

        double now = level.m_46467_();
        Iterator<Map.Entry<Integer, VictoryCast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            VictoryCast cast = iterator.next().getValue();
            Entity actor = level.m_6815_(cast.actorId);
            if (actor != null) {
                // The cast's heading follows the actor's m_20154_ vector on every tick while the
                // entity is loaded.
                cast.steer(actor.m_20154_());
            }
            watchSelfCharge(cast, actor, now);

            tickCast(cast, now);
            // Removing a finished cast also clears that actor's idle counter, so a later self
            // charge starts counting from zero.
            if (cast.finished(now)) {
                iterator.remove();
                IDLE_SELF_CHARGE.remove(cast.actorId);
            }
        }
        // Retired casts are only ticked and expired; they are neither steered nor watched for
        // self-charge timeout.
        RETIRED.removeIf(cast -> {
            tickCast(cast, now);
            return cast.finished(now);
        });

        Iterator<Scar> scars = SCARS.values().iterator();
        while (scars.hasNext()) {
            Scar scar = scars.next();
            double age = now - scar.start;
            // A scar is removed once its age exceeds its duration: with start 100 and duration 40,
            // it is still ticked at now 140 and removed at 141.
            if (age > scar.duration) {
                scars.remove();
                continue;
            }
            VictoryUltimateRenderer.tickScar(scar.origin, scar.direction, scar.fan, age, scar.duration);
        }
        VictoryBladeTraceRenderer.tick(now);
    }

    private static void tickCast(VictoryCast cast, double now) {
        VictoryUltimateRenderer.tick(cast, now);
        VictoryDivineAspectRenderer.tick(cast, now);
    }

    private static void watchSelfCharge(VictoryCast cast, Entity actor, double now) {
        // Each tick in which m_6117_ is false adds 1 to the idle count, and a true value resets it
        // to 0. After 11 idle ticks in a row the self charge ends. The early return stops counting
        // after that point.
        if (!cast.selfActive || cast.hasCharge()) {
            return;
        }
        boolean protected_ = actor instanceof LivingEntity living && living.m_6117_();
        int idle = protected_ ? 0 : IDLE_SELF_CHARGE.getOrDefault(cast.actorId, 0) + 1;
        IDLE_SELF_CHARGE.put(cast.actorId, idle);
        if (idle > 10) {
            cast.selfActive = false;
            if (Double.isNaN(cast.selfEndAt)) {
                cast.selfEndAt = now;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        // Draws only at AFTER_WEATHER, so every effect is emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Returns before any level or camera work when there is nothing to draw.
        if (CASTS.isEmpty() && RETIRED.isEmpty() && SCARS.isEmpty()
                && VictoryBladeTraceRenderer.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);

        float partialTick = event.getPartialTick();
        // Adds the partial tick so motion interpolates between ticks: a level time of 1200 with a
        // partial tick of 0.25 gives 1200.25.
        double now = level.m_46467_() + partialTick;
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        // One brush covers the whole frame. Scars are drawn first, then retired casts, live casts
        // and traces, and finish() must follow the last draw.
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), cameraPos);
        for (Scar scar : SCARS.values()) {
            if (scar.origin.m_82557_(cameraPos) <= MAX_RENDER_DISTANCE_SQR) {
                VictoryUltimateRenderer.renderScar(brush, scar.origin, scar.direction,
                        scar.fan, now - scar.start, scar.duration, scar.seed);
            }
        }
        for (VictoryCast cast : RETIRED) {
            renderCast(brush, cast, cameraPos, now, partialTick);
        }
        for (VictoryCast cast : CASTS.values()) {
            renderCast(brush, cast, cameraPos, now, partialTick);
        }
        VictoryBladeTraceRenderer.render(brush, level, now, partialTick);
        brush.finish();
    }

    private static void renderCast(VictoryBrush brush, VictoryCast cast,
                                   Vec3 cameraPos, double now, float partialTick) {
        // Culling uses the cast's feet point, not the actor's current position.
        if (cast.feet.m_82557_(cameraPos) <= MAX_RENDER_DISTANCE_SQR) {
            VictoryUltimateRenderer.render(brush, cast, now, partialTick);
            VictoryDivineAspectRenderer.render(brush, cast, now, partialTick);
        }
    }

    private static void ensureLevel(ClientLevel level) {
        // A different level object, even for the same world, clears all state before it is
        // adopted.
        if (lastLevel != level) {
            clear();
            lastLevel = level;
        }
    }

    private static void clear() {
        CASTS.clear();
        RETIRED.clear();
        SCARS.clear();
        IDLE_SELF_CHARGE.clear();
        VictoryBladeTraceRenderer.clear();
        // Set to null so that the next ensureLevel call adopts whatever level is current.
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** 自身の終焉解放が演出中か。 */
    public static boolean isLocalUltimateActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        // Uses the whole level time, without a partial tick.
        VictoryCast cast = CASTS.get(minecraft.f_91074_.m_19879_());
        return cast != null && cast.ultimateActive(minecraft.f_91073_.m_46467_());
    }

    /**
     * Package-private lookup for other renderers; returns null when the actor has no live cast.
     */
    static VictoryCast cast(int actor) {
        return CASTS.get(actor);
    }

    /**
     * 自身の導きが演出中か。決着チャージは含まない。
     */
    public static boolean isLocalSelfChargeActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }
        VictoryCast cast = CASTS.get(minecraft.f_91074_.m_19879_());
        // True only for a self charge; a cast that carries a charge counts as not active here,
        // even when selfActive is set.
        return cast != null && cast.selfActive && !cast.hasCharge();
    }

    /**
     * 形成された大剣の3D本体を任意のバッファへ描く。
     */
    public static void renderRoyalGreatsword(VertexConsumer consumer, Matrix4f matrix,
                                             double nowFraction, float scale) {
        // The tip rotates by nowFraction radians in the plane of +Z and VictoryBrush.right(+Z): at
        // 0 it points along +Z, at π/2 it points along right.
        Vec3 axis = new Vec3(0, 0, 1);
        Vec3 tip = axis.m_82490_(Math.cos(nowFraction))
                .m_82549_(VictoryBrush.right(axis).m_82490_(Math.sin(nowFraction)))
                .m_82541_();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Falls back to time 0 when no level is loaded, so the sword can still be drawn outside a
        // world.
        double time = level == null ? 0.0 : level.m_46467_();
        VictoryGreatsword.draw(new VictoryGreatsword.ConsumerSink(consumer, matrix),
                Vec3.f_82478_, tip, VictoryBrush.UP, 15.6, 1.0, 1.0F, 0.5F, scale,
                time, VictoryGreatsword.HOLY);
    }

    /**
     * An immutable record of one ground scar, kept until its age passes its duration.
     */
    private static final class Scar {
        private final Vec3 origin;
        private final Vec3 direction;
        private final boolean fan;
        private final double start;
        private final double duration;
        private final long seed;

        private Scar(Vec3 origin, Vec3 direction, boolean fan,
                     double start, double duration, long seed) {
            this.origin = origin;
            this.direction = direction;
            this.fan = fan;
            this.start = start;
            this.duration = duration;
            this.seed = seed;
        }
    }
}

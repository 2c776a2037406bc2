/*
 * Client-side state for the YingJie combo. Server packets queue world-space slash effects and
 * start per-entity pose timers, and the local client can start a predicted pose before its packet
 * arrives. Both live in shared static collections tied to one ClientLevel, which are emptied when
 * the level changes, when there is no level, or on logout. At the END of each client tick, effects
 * and poses past their duration plus one tick are dropped. render draws the queued effects through
 * an appearance family, while the player-render, hand-render and FOV handlers read the pose timer
 * to tilt the model, move the first-person hand and kick the FOV on step 2.
 */
package com.example.mymod.YingJie.client;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.client.FovKicks;
import com.example.mymod.client.YingJieInputHandler;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieComboVisualEffects {
    /**
     * Duration per combo step index 0 to 3. Later branches treat every step other than 0, 1 or 2
     * like step 3.
     */
    private static final int[] ANIMATION_TICKS = {8, 9, 11, 15};
    /**
     * Cap on queued effects; once it is passed, the oldest entries at the front of the list are
     * removed.
     */
    private static final int MAX_EFFECTS = 48;
    /**
     * Compared against m_82557_ results, so the limit is stored squared: 112 blocks gives 12544.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 112.0 * 112.0;
    private static final List<ComboEffect> EFFECTS = new ArrayList<>();
    /**
     * Keyed by entity id, so each actor has at most one pose and a new pose replaces the old one.
     */
    private static final Map<Integer, PoseState> POSES = new HashMap<>();
    /**
     * The level that the stored effects and poses belong to; ensureLevel compares it by reference.
     */
    private static ClientLevel lastLevel;

    private YingJieComboVisualEffects() {
    }

    /**
     * Steps out of range fall back to step 0's length: animationDuration(2) is 11, while
     * animationDuration(7) and animationDuration(-1) are both 8.
     */
    public static int animationDuration(int step) {
        return step >= 0 && step < ANIMATION_TICKS.length ? ANIMATION_TICKS[step] : ANIMATION_TICKS[0];
    }

    /**
     * Starts a pose right away for local prediction and flags it as predicted, so a matching
     * server packet can keep its start time. Bad ids or steps are ignored, and duration is stored
     * as given.
     */
    public static void playPredictedPose(int actorId, int step, int duration) {
        if (actorId < 0 || step < 0 || step >= ANIMATION_TICKS.length) {
            return;
        }
        POSES.put(actorId, new PoseState(currentTick(), step, duration, true));
    }

    public static void handle(YingJieComboVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Must run before the add: a level switch clears everything, so running it afterwards
        // would wipe the effect just queued.
        ensureLevel(level);

        Vec3 direction = new Vec3(packet.directionX(), packet.directionY(), packet.directionZ());
        // A direction whose m_82556_ is under 1.0E-6 is replaced by (0, 0, 1) instead of being
        // passed to m_82541_.
        if (direction.m_82556_() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.m_82541_();
        }

        // The start time comes from the client's own level clock on arrival, not from the packet,
        // so render ages and pruning use one clock.
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        EFFECTS.add(new ComboEffect(packet.step(), origin, direction, packet.reach(), now,
                packet.durationTicks(), packet.seed(), packet.appearanceProfile()));
        // Example: with 49 entries, subList(0, 1) removes only the first and oldest.
        if (EFFECTS.size() > MAX_EFFECTS) {
            EFFECTS.subList(0, EFFECTS.size() - MAX_EFFECTS).clear();
        }

        // A confirmed step that matches a still-running predicted pose keeps the predicted start time
        PoseState existing = POSES.get(packet.actorId());
        // Example: a predicted step-1 pose started at tick 200, and a step-1 packet arrives at
        // 203. The pose keeps its start of 200 so the swing does not restart, but it takes the
        // packet's duration and loses its predicted flag. A different step, an expired pose or an
        // already-confirmed pose restarts at now.
        if (existing != null && existing.predicted && existing.step == packet.step() && existing.isActive(now)) {
            POSES.put(packet.actorId(), new PoseState(existing.startTick, packet.step(), packet.durationTicks(), false));
        } else {
            POSES.put(packet.actorId(), new PoseState(now, packet.step(), packet.durationTicks(), false));
        }
        // Only packets for the local player's own entity id are passed on to
        // YingJieInputHandler.reconcileServerStep.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == packet.actorId()) {
            YingJieInputHandler.reconcileServerStep(packet.step());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        // Example: start 100 and duration 11 mean the effect is finished once now passes 112, so
        // tick 113 removes it. Poses use the complementary isActive test.
        EFFECTS.removeIf(effect -> effect.isFinished(now));
        POSES.entrySet().removeIf(entry -> !entry.getValue().isActive(now));
    }

    /**
     * timeTicks is a fractional time measured on the same scale as startTick. Effects are drawn in
     * queue order, oldest first.
     */
    public static void render(YingJieBrush brush, double timeTicks) {
        if (EFFECTS.isEmpty()) {
            return;
        }
        Vec3 camera = brush.camera();
        for (ComboEffect effect : EFFECTS) {
            // Culls by center(), which lies partway along the reach, rather than by the origin.
            if (effect.center().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float age = (float) (timeTicks - effect.startTick());
            // Skips effects whose start lies after the given render time.
            if (age < 0.0F) {
                continue;
            }
            // The appearance profile selects a martial style, and the style selects the family
            // that draws this combo frame. The direction passes through YingJieBrush.horizontal
            // first.
            YingJieFamilies.of(YingJieAppearanceResolver.martialStyle(effect.appearanceProfile())).combo(brush,
                    new YingJieFrames.Combo(effect.step(), effect.origin(), YingJieBrush.horizontal(effect.direction()),
                            effect.reach(), age, (float) effect.duration(), effect.seed()));
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Poses are stored for any actor id, so every rendered player that has a pose gets posed,
        // not only the local one.
        PoseState pose = POSES.get(event.getEntity().m_19879_());
        if (pose == null) {
            return;
        }
        float t = pose.progress(event.getPartialTick());
        // The pose has ended but the tick handler has not yet removed it, so the player is drawn
        // unchanged.
        if (t >= 1.0F) {
            return;
        }
        // Alters the event's pose stack before the player model is drawn.
        applyThirdPersonPose(event.getPoseStack(), event.getEntity().m_5737_(), pose.step, t);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Applies only to the main hand, and only while the player's m_21205_ stack passes
        // m_150930_ against MyMod.YING_JIE.
        if (minecraft.f_91074_ == null || event.getHand() != InteractionHand.MAIN_HAND
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get())) {
            return;
        }
        PoseState pose = POSES.get(minecraft.f_91074_.m_19879_());
        if (pose == null) {
            return;
        }
        float t = pose.progress(event.getPartialTick());
        if (t >= 1.0F) {
            return;
        }
        applyFirstPersonPose(event.getPoseStack(), minecraft.f_91074_.m_5737_(), pose.step, t);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        PoseState pose = POSES.get(minecraft.f_91074_.m_19879_());
        // Only step 2 has a FOV kick.
        if (pose == null || pose.step != 2) {
            return;
        }
        // power climbs from 0 to 1 over the first 58% of the pose and then stays at 1; for
        // example, progress 0.29 gives 0.5. The offered kick is m_14031_ of π times power, scaled
        // by 5.5.
        float power = Mth.m_14036_(pose.progress((float) event.getPartialTick()) / 0.58F, 0.0F, 1.0F);
        FovKicks.offerDegrees(event, Mth.m_14031_((float) Math.PI * power) * 5.5);
    }

    private static void applyThirdPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float t) {
        // This is +1 for a right main arm and -1 otherwise, which mirrors the yaw and roll for
        // left-handed players.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Raising by 0.9 before rotating and lowering by 0.9 afterwards moves the pivot 0.9 up the
        // model. The two translations must stay paired.
        poseStack.m_85837_(0.0, 0.9, 0.0);
        // Each step splits t into back-to-back phase windows, each run through smooth. For step 0,
        // windup covers t 0 to 0.16, strike 0.16 to 0.40 and recover 0.40 to 1. At t 0.28,
        // strike's input is 0.12 / 0.24 = 0.5, and smooth leaves it at 0.5.
        if (step == 0) {
            float windup = smooth(Mth.m_14036_(t / 0.16F, 0.0F, 1.0F));
            float strike = smooth(Mth.m_14036_((t - 0.16F) / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.40F) / 0.60F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(strike, -side * 9.0F * windup, side * 18.0F), 0.0F);
            float roll = Mth.m_14179_(recover, Mth.m_14179_(strike, side * 4.0F * windup, -side * 7.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        } else if (step == 1) {
            float draw = smooth(Mth.m_14036_(t / 0.13F, 0.0F, 1.0F));
            float vertical = smooth(Mth.m_14036_((t - 0.13F) / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.37F) / 0.63F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(vertical, side * 14.0F * draw, -side * 25.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 5.0F * vertical, 0.0F)));
        } else if (step == 2) {
            float set = smooth(Mth.m_14036_(t / 0.24F, 0.0F, 1.0F));
            float settle = smooth(Mth.m_14036_((t - 0.24F) / 0.76F, 0.0F, 1.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(settle, -10.0F * set, 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(settle, 5.0F * set, 0.0F)));
        } else {
            float bind = smooth(Mth.m_14036_(t / 0.14F, 0.0F, 1.0F));
            float swing = smooth(Mth.m_14036_((t - 0.14F) / 0.22F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.36F) / 0.64F, 0.0F, 1.0F));
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(swing, -12.0F * bind, 24.0F), 0.0F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -6.0F * bind, 0.0F)));
        }
        poseStack.m_85837_(0.0, -0.9, 0.0);
    }

    /**
     * Unlike the third-person pose there is no pivot shift: translations and rotations apply
     * directly to the hand's stack. The windows also differ slightly; for example, step 0's strike
     * spans t 0.16 to 0.39 here.
     */
    private static void applyFirstPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float t) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        if (step == 0) {
            float windup = smooth(Mth.m_14036_(t / 0.16F, 0.0F, 1.0F));
            float strike = smooth(Mth.m_14036_((t - 0.16F) / 0.23F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.39F) / 0.61F, 0.0F, 1.0F));
            poseStack.m_252880_(side * Mth.m_14179_(recover, 0.12F * windup - 0.24F * strike, 0.0F),
                    Mth.m_14179_(recover, 0.12F * windup - 0.22F * strike, 0.0F),
                    Mth.m_14179_(recover, -0.12F * windup - 0.34F * strike, 0.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(strike, -side * 24.0F * windup, side * 58.0F), 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(strike, side * 28.0F * windup, -side * 42.0F), 0.0F)));
        } else if (step == 1) {
            float draw = smooth(Mth.m_14036_(t / 0.13F, 0.0F, 1.0F));
            float vertical = smooth(Mth.m_14036_((t - 0.13F) / 0.22F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.35F) / 0.65F, 0.0F, 1.0F));
            poseStack.m_252880_(Mth.m_14179_(recover, -side * 0.16F * draw + side * 0.32F * vertical, 0.0F),
                    -0.04F * vertical,
                    Mth.m_14179_(recover, -0.42F * vertical, 0.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover, Mth.m_14179_(vertical, side * 38.0F * draw, -side * 86.0F), 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 24.0F * vertical, 0.0F)));
        } else if (step == 2) {
            // Step 2 sets the hand's z offset from the value named pitch, moving it by -0.86
            // during guard, which runs from t 0.16 to 0.34.
            float set = smooth(Mth.m_14036_(t / 0.16F, 0.0F, 1.0F));
            float guard = smooth(Mth.m_14036_((t - 0.16F) / 0.18F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.34F) / 0.66F, 0.0F, 1.0F));
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(guard, 0.12F * set, -0.86F), 0.0F);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.10F * set, 0.0F),
                    -0.06F * guard,
                    pitch);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14179_(recover, 12.0F * set, 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -9.0F * set, 0.0F)));
        } else {
            float bind = smooth(Mth.m_14036_(t / 0.14F, 0.0F, 1.0F));
            float cut = smooth(Mth.m_14036_((t - 0.14F) / 0.20F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((t - 0.34F) / 0.66F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(cut, -side * 24.0F * bind, side * 34.0F), 0.0F);
            float roll = Mth.m_14179_(recover, Mth.m_14179_(cut, -44.0F * bind, 72.0F), 0.0F);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.18F * bind + 0.22F * cut, 0.0F),
                    Mth.m_14179_(recover, 0.24F * bind - 0.18F * cut, 0.0F),
                    Mth.m_14179_(recover, -0.20F * bind - 0.34F * cut, 0.0F));
            // The rotations compose in this order; swapping the f_252529_ and f_252436_ calls
            // would give a different orientation.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(roll));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -28.0F * bind, 0.0F)));
        }
    }

    /**
     * A cubic ease meant for inputs from 0 to 1: smooth(0.25) = 0.0625 × 2.5 = 0.15625, and
     * smooth(0.5) = 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Returns 0 when there is no level, so a pose predicted at that moment starts at tick 0.
     */
    private static double currentTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0 : minecraft.f_91073_.m_46467_();
    }

    /**
     * clearAll also sets lastLevel to null, so the assignment must come after it.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clearAll();
        lastLevel = level;
    }

    private static void clearAll() {
        EFFECTS.clear();
        POSES.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    /**
     * startTick and duration are double ticks measured on the level clock. center() takes half the
     * reach along direction plus a height term of 2.0 for step 3 and 1.0 otherwise; render culls
     * by this point.
     */
    private record ComboEffect(int step, Vec3 origin, Vec3 direction, float reach, double startTick,
                               double duration, long seed, int appearanceProfile) {
        private float progress(double tick) {
            return Mth.m_14036_((float) ((tick - startTick) / duration), 0.0F, 1.0F);
        }

        private boolean isFinished(double tick) {
            return tick > startTick + duration + 1.0;
        }

        private Vec3 center() {
            return origin.m_82549_(direction.m_82490_(reach * 0.5)).m_82520_(0.0, step == 3 ? 2.0 : 1.0, 0.0);
        }
    }

    /**
     * Per-actor pose timer; predicted marks a pose the client started that no packet has confirmed
     * yet. progress adds the partial tick to currentTick, so it advances smoothly between ticks.
     */
    private record PoseState(double startTick, int step, int duration, boolean predicted) {
        private float progress(float partialTick) {
            return Mth.m_14036_((float) ((currentTick() + partialTick - startTick) / duration), 0.0F, 1.0F);
        }

        private boolean isActive(double tick) {
            // Example: with start 100 and duration 11, the pose stays active through tick 112.
            return tick <= startTick + duration + 1.0;
        }
    }
}

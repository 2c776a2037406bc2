/*
 * Client-only effect that leaves fading ghost copies behind players and skeletons, and keeps
 * standalone decoy copies of a player in place. startEffect arms a per-entity countdown; at the
 * end of each client tick the countdown drops, the entity's interpolated pose is snapshotted into
 * a per-entity list on a capture cooldown, and old snapshots age and are dropped. After entities
 * are drawn, each stored snapshot is re-posed on a model and drawn tinted and translucent relative
 * to the camera. All state lives in static maps keyed by client entity id and is wiped on logout
 * or client level unload.
 */
package com.example.mymod.YingJie;

import com.example.mymod.cloak.client.PhantomCloakFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AfterimageRenderer {

    /** 移除指定实体 ID 对应的静态假身 */
    public static void removeStationaryDecoy(int clientEntId) {
        // Drops the decoy at once instead of waiting for it to age out in onClientTick; an unknown
        // id changes nothing.
        stationaryDecoys.remove(clientEntId);
    }

    /**
     * Frozen pose of a player, captured once at construction and afterwards only aged; rendering
     * reads these fields every frame.
     */
    private static class AfterimageInstance {
        private final Vec3 position;
        private final float yBodyRot;
        private final float yHeadRot;
        private final float xRot;
        private final int maxAge;
        private int age = 0;

        AfterimageInstance(Player player, int maxAge) {
            // Position and rotations are interpolated between previous and current tick values
            // with the current partial tick, so the ghost sits where the player was drawn in that
            // frame instead of at the raw tick position.
            float pt = Minecraft.m_91087_().m_91296_();
            this.position = new Vec3(
                    Mth.m_14139_(pt, player.f_19854_, player.m_20185_()),
                    Mth.m_14139_(pt, player.f_19855_, player.m_20186_()),
                    Mth.m_14139_(pt, player.f_19856_, player.m_20189_())
            );
            this.yBodyRot = Mth.m_14179_(pt, player.f_20884_, player.f_20883_);
            this.yHeadRot = Mth.m_14179_(pt, player.f_20886_, player.f_20885_);
            this.xRot = Mth.m_14179_(pt, player.f_19860_, player.m_146909_());
            this.maxAge = maxAge;
        }

        void tick() { age++; }
        boolean isDead() { return age > maxAge; }
        /**
         * Fades linearly across the lifetime: maxAge 10 at age 5 gives 1 - 0.5 = 0.5, and the
         * clamp keeps age 11 at 0 instead of going negative.
         */
        float getAlpha() { return Mth.m_14036_(1.0F - ((float) age / (float) maxAge), 0.0F, 1.0F); }
    }

    /**
     * Same snapshot as AfterimageInstance but taken from a skeleton, kept in its own map because
     * it is drawn with the skeleton's renderer.
     */
    private static class SkeletonAfterimageInstance {
        private final Vec3 position;
        private final float yBodyRot;
        private final float yHeadRot;
        private final float xRot;
        private final int maxAge;
        private int age;

        SkeletonAfterimageInstance(Skeleton skeleton, int maxAge) {
            float partialTick = Minecraft.m_91087_().m_91296_();
            this.position = new Vec3(
                    Mth.m_14139_(partialTick, skeleton.f_19854_, skeleton.m_20185_()),
                    Mth.m_14139_(partialTick, skeleton.f_19855_, skeleton.m_20186_()),
                    Mth.m_14139_(partialTick, skeleton.f_19856_, skeleton.m_20189_())
            );
            this.yBodyRot = Mth.m_14179_(partialTick, skeleton.f_20884_, skeleton.f_20883_);
            this.yHeadRot = Mth.m_14179_(partialTick, skeleton.f_20886_, skeleton.f_20885_);
            this.xRot = Mth.m_14179_(partialTick, skeleton.f_19860_, skeleton.m_146909_());
            this.maxAge = maxAge;
        }

        void tick() { age++; }
        boolean isDead() { return age > maxAge; }
        float getAlpha() { return Mth.m_14036_(1.0F - ((float) age / (float) maxAge), 0.0F, 1.0F); }
    }

    /**
     * Remaining effect ticks per entity id; an entity gets new snapshots only while it has an
     * entry here.
     */
    private static final Map<Integer, Integer> effectTimers = new HashMap<>();
    private static final Map<Integer, List<AfterimageInstance>> activeAfterimages = new HashMap<>();
    private static final Map<Integer, List<SkeletonAfterimageInstance>> activeSkeletonAfterimages = new HashMap<>();
    /**
     * Ticks until the next snapshot per entity id, pruned whenever the matching timer disappears.
     */
    private static final Map<Integer, Integer> captureCooldowns = new HashMap<>();
    /**
     * Decoys keyed by the caller's id; they are never recaptured, only aged and drawn.
     */
    private static final Map<Integer, AfterimageInstance> stationaryDecoys = new HashMap<>();

    public static void startEffect(int entId, int duration) {
        var level = Minecraft.m_91087_().f_91073_;
        // With a level loaded, a player id is handed to PhantomCloakFx and never enters
        // effectTimers; only other ids, or any id while no level exists, are tracked here.
        if (level != null && level.m_6815_(entId) instanceof Player) {
            PhantomCloakFx.stance(entId, duration);
            return;
        }
        effectTimers.put(entId, duration);
        // A cooldown of 0 makes the first qualifying tick capture a snapshot immediately.
        captureCooldowns.put(entId, 0);
    }

    public static void addStationaryDecoy(int clientEntId, Player player, int maxAge) {
        // Reusing an id replaces the previous decoy; the pose is taken now, at the player's
        // current interpolated position.
        stationaryDecoys.put(clientEntId, new AfterimageInstance(player, maxAge));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so every counter below moves one step per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // ── 清理生命周期 ──
        if (!stationaryDecoys.isEmpty()) {
            stationaryDecoys.entrySet().removeIf(e -> {
                e.getValue().tick();
                return e.getValue().isDead();
            });
        }

        if (!effectTimers.isEmpty()) {
            // Timers count down before the capture loop, so a duration of 3 reaches that loop on
            // two ticks and is removed at 0; a duration of 1 never captures.
            effectTimers.replaceAll((k, v) -> v - 1);
            effectTimers.values().removeIf(v -> v <= 0);
            captureCooldowns.keySet().removeIf(id -> !effectTimers.containsKey(id));
        }

        for (var list : activeAfterimages.values()) {
            // Removing before ticking means a snapshot with maxAge 10 is still drawn once at age
            // 11 with alpha 0 and removed the tick after.
            list.removeIf(AfterimageInstance::isDead);
            list.forEach(AfterimageInstance::tick);
        }

        for (var list : activeSkeletonAfterimages.values()) {
            list.removeIf(SkeletonAfterimageInstance::isDead);
            list.forEach(SkeletonAfterimageInstance::tick);
        }

        // An empty list survives while its entity still has a running timer, so an entity between
        // captures keeps its list.
        activeAfterimages.entrySet().removeIf(e -> e.getValue().isEmpty() && !effectTimers.containsKey(e.getKey()));
        activeSkeletonAfterimages.entrySet().removeIf(e -> e.getValue().isEmpty() && !effectTimers.containsKey(e.getKey()));

        // ── 追踪移动目标 ──
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // 遍历 effectTimers，为仍在生效的单位按间隔生成残影
        for (int clientEntId : new ArrayList<>(effectTimers.keySet())) {
            var ent = mc.f_91073_.m_6815_(clientEntId);
            // A missing entity fails both instanceof checks, so the alive call is never reached on
            // null; missing, non-player-or-skeleton or dead entities end their effect early while
            // their existing snapshots still fade normally.
            if (!(ent instanceof Player) && !(ent instanceof Skeleton) || !ent.m_6084_()) {
                effectTimers.remove(clientEntId);
                captureCooldowns.remove(clientEntId);
                continue;
            }

            int cd = captureCooldowns.getOrDefault(clientEntId, 0);
            // Trace: a fresh cooldown 0 becomes -1 and captures; a player then stores 2, which
            // becomes 1 next tick (stored, no capture) and 0 the tick after (capture), so players
            // capture every second tick while skeletons, storing 1, capture every tick.
            if (--cd <= 0) {
                int interval = 2;
                if (ent instanceof Player player) {
                    // Player ghosts fade over 10 ticks and skeleton ghosts over 8; new snapshots
                    // are appended, so each list runs oldest to newest.
                    activeAfterimages.computeIfAbsent(clientEntId, k -> new LinkedList<>())
                            .add(new AfterimageInstance(player, 10));
                } else if (ent instanceof Skeleton skeleton) {
                    activeSkeletonAfterimages.computeIfAbsent(clientEntId, k -> new LinkedList<>())
                            .add(new SkeletonAfterimageInstance(skeleton, 8));
                    interval = 1;
                }
                captureCooldowns.put(clientEntId, interval);
            } else {
                captureCooldowns.put(clientEntId, cd);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearClientState();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a client-side level unload clears state; a server-side unload leaves the effects
        // running.
        if (event.getLevel().m_5776_()) {
            clearClientState();
        }
    }

    /**
     * Entity ids only mean something within one client level, so all five maps are emptied
     * together and no stale id can match an entity in the next level.
     */
    private static void clearClientState() {
        effectTimers.clear();
        activeAfterimages.clear();
        activeSkeletonAfterimages.clear();
        captureCooldowns.clear();
        stationaryDecoys.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Frames with nothing stored skip all buffer and camera work.
        if (activeAfterimages.isEmpty() && activeSkeletonAfterimages.isEmpty() && stationaryDecoys.isEmpty()) return;

        var mc = Minecraft.m_91087_();
        LocalPlayer localPlayer = mc.f_91074_;
        if (localPlayer == null || mc.f_91073_ == null) return;

        EntityRenderDispatcher dispatcher = mc.m_91290_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        // Snapshots hold world coordinates; subtracting this position gives the camera-relative
        // offsets the pose stack expects at this stage.
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();

        // 1. 渲染玩家的移动残影
        for (var entry : activeAfterimages.entrySet()) {
            int entId = entry.getKey();
            // 第一人称：隐藏玩家自己的残影，但保留立牌假身
            if (entId == localPlayer.m_19879_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            renderInstanceList(entry.getValue(), dispatcher, poseStack, buffer, camPos, event.getPartialTick());
        }

        for (var entry : activeSkeletonAfterimages.entrySet()) {
            // The id is passed along because the live skeleton supplies the renderer, model and
            // texture.
            renderSkeletonInstances(entry.getKey(), entry.getValue(), dispatcher, poseStack, buffer, camPos);
        }

        // 2. 渲染自然消散的静态假身（不受第一人称限制）
        if (!stationaryDecoys.isEmpty()) {
            renderInstanceList(stationaryDecoys.values(), dispatcher, poseStack, buffer, camPos, event.getPartialTick());
        }

        // Vertices from all three groups are flushed once here, after everything has been queued.
        buffer.m_109911_();
    }

    private static void renderInstanceList(Collection<AfterimageInstance> list, EntityRenderDispatcher dispatcher, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camPos, float pt) {
        var mc = Minecraft.m_91087_();
        // Renderer, model and texture all come from the local player, so every player ghost and
        // decoy is drawn with the local player's model and skin, whichever player it was captured
        // from.
        if (!(dispatcher.m_114382_(mc.f_91074_) instanceof PlayerRenderer renderer)) return;
        PlayerModel model = (PlayerModel) renderer.m_7200_();

        for (AfterimageInstance instance : list) {
            poseStack.m_85836_();

            // 随机微位移：只左右/前后微动，不上下
            var random = new Random(instance.age * 100L);
            // Seeding by age alone gives every snapshot of the same age the same offset, and the
            // offset changes each tick as age grows; each axis stays within plus or minus 0.025
            // blocks.
            double dx = (random.nextDouble() - 0.5) * 0.05;
            double dz = (random.nextDouble() - 0.5) * 0.05;
            poseStack.m_85837_(instance.position.f_82479_ - camPos.f_82479_ + dx, instance.position.f_82480_ - camPos.f_82480_, instance.position.f_82481_ - camPos.f_82481_ + dz);

            // Turns and flips the model space so the model stands upright with its feet near the
            // snapshot position; the next rotation then applies the captured body yaw.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(1.0F, -1.0F, -1.0F);
            poseStack.m_85837_(0.0, -1.501, 0.0);

            poseStack.m_252781_(Axis.f_252436_.m_252977_(instance.yBodyRot - 180.0F));

            // 灵动感：整体微缩放
            float scaleRatio = instance.getAlpha();
            poseStack.m_85841_(
                1.0F + (1.0F - scaleRatio) * 0.2F,  // X轴：慢慢变宽
                1.0F + (1.0F - scaleRatio) * 0.05F, // Y轴：轻微拉伸
                1.0F
            );

            // The model is shared with normal rendering, so the swing is zeroed and limb motion
            // passed as 0, leaving a still pose that carries only the captured head yaw relative
            // to the body and the captured pitch.
            model.f_102608_ = 0.0F;
            model.m_6973_(mc.f_91074_, 0.0F, 0.0F, 0.0F, Mth.m_14177_(instance.yHeadRot - instance.yBodyRot), instance.xRot);

            // Pulses between 0.6 and 1.0 with age; at age 0 it is 0.8, so a fresh ghost draws at
            // alpha 1 × 0.8 × 0.6 = 0.48.
            float glintIntensity = 0.8F + (float)Math.sin(instance.age * 0.8F) * 0.2F;

            model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_234338_(renderer.m_5478_(mc.f_91074_))), 15728880, OverlayTexture.f_118083_, 0.7F, 0.4F, 1.0F, instance.getAlpha() * glintIntensity * 0.6F);

            poseStack.m_85849_();
        }
    }

    private static void renderSkeletonInstances(int clientEntId, Collection<SkeletonAfterimageInstance> list,
                                                EntityRenderDispatcher dispatcher, PoseStack poseStack,
                                                MultiBufferSource.BufferSource buffer, Vec3 camPos) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // If the skeleton has left the level, its ghosts are not drawn, but they keep ageing in
        // onClientTick until they expire.
        if (!(mc.f_91073_.m_6815_(clientEntId) instanceof Skeleton skeleton)) return;
        if (!(dispatcher.m_114382_(skeleton) instanceof SkeletonRenderer renderer)) return;
        SkeletonModel model = (SkeletonModel) renderer.m_7200_();

        for (SkeletonAfterimageInstance instance : list) {
            poseStack.m_85836_();

            poseStack.m_85837_(instance.position.f_82479_ - camPos.f_82479_,
                    instance.position.f_82480_ - camPos.f_82480_,
                    instance.position.f_82481_ - camPos.f_82481_);

            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            // Same reorientation as the player ghosts, with the whole model scaled to 0.9375.
            poseStack.m_85841_(0.9375F, -0.9375F, -0.9375F);
            poseStack.m_85837_(0.0, -1.501, 0.0);

            poseStack.m_252781_(Axis.f_252436_.m_252977_(instance.yBodyRot - 180.0F));

            model.f_102608_ = 0.0F;
            model.m_6973_(skeleton, 0.0F, 0.0F, 0.0F, Mth.m_14177_(instance.yHeadRot - instance.yBodyRot), instance.xRot);

            // A narrower pulse of 0.64 to 1.0 and a 0.7 factor: a fresh skeleton ghost draws at
            // alpha 0.82 × 0.7 ≈ 0.57, with a warm tint instead of the player ghosts' purple-blue
            // one.
            float glintIntensity = 0.82F + (float) Math.sin(instance.age * 0.9F) * 0.18F;
            model.m_7695_(poseStack,
                    buffer.m_6299_(RenderType.m_234338_(renderer.m_5478_(skeleton))),
                    15728880,
                    OverlayTexture.f_118083_,
                    1.0F,
                    0.55F,
                    0.16F,
                    instance.getAlpha() * glintIntensity * 0.7F);

            poseStack.m_85849_();
        }
    }
}

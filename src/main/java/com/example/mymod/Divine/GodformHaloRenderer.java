/*
 * Draws client-side godform effects for every living player that GodformHandler reports as
 * godified. One part is the floating word particles, and the other is a halo drawn either flat
 * under the feet or upright behind the body. onClientTick advances and spawns word particles once
 * per tick into per-player maps keyed by UUID, and onRenderPlayer draws those particles in each
 * player's own render pass. onRenderLevelStage draws the halos for all players together in the
 * AFTER_WEATHER stage, and ShaderCompat can also replay it in a later pass. updateFlightState is
 * called from elsewhere with flight flags for other players, and isFlyingForRender reads those
 * flags to choose between the ground halo and the behind halo.
 */
package com.example.mymod.Divine;

import com.example.mymod.Divine.authority.client.ClientAuthority;
import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the floating word particles around godified players.
 * Also renders the ground halo, or the behind-player halo while flying.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class GodformHaloRenderer {

    static { ShaderCompat.replayInLatePass(GodformHaloRenderer::onRenderLevelStage); }

    // --- floating word particles ---
    private static final Map<UUID, List<GodformWordParticle>> wordParticlesByPlayer = new HashMap<>();
    /**
     * Per-player countdown in client ticks until the next word particle spawns. A missing entry
     * counts as 0, so a newly tracked player spawns a word on its first tick.
     */
    private static final Map<UUID, Integer> wordSpawnTimers = new HashMap<>();
    /**
     * Flight flags received through updateFlightState, keyed by player UUID. This map is emptied
     * only when no level is loaded; the two maps above are also trimmed every tick to the set of
     * godified players.
     */
    private static final Map<UUID, Boolean> syncedFlightStates = new HashMap<>();
    /**
     * Shared generator used only to pick the 5 to 14 tick gap between word spawns.
     */
    private static final Random random = new Random();

    // --- Halo textures ---
    private static final ResourceLocation HALO_GROUND_INNER = new ResourceLocation("fantasyweapons", "textures/fx/halo01.png");
    /**
     * The three ground layers are drawn as same-sized quads, each spinning at its own speed and
     * direction, with alpha falling from inner to outer.
     */
    private static final ResourceLocation HALO_GROUND_MIDDLE = new ResourceLocation("fantasyweapons", "textures/fx/halo02.png");
    private static final ResourceLocation HALO_GROUND_OUTER = new ResourceLocation("fantasyweapons", "textures/fx/halo03.png");

    // --- Behind Halo Textures ---
    private static final ResourceLocation HALO_AZURE_CENTER = new ResourceLocation("fantasyweapons", "textures/fx/azure_center.png");
    private static final ResourceLocation HALO_AZURE_RING = new ResourceLocation("fantasyweapons", "textures/fx/azure_ring.png");

    /**
     * The Watcher style stacks these four textures; the stream texture is used twice at different
     * sizes and tilts.
     */
    private static final ResourceLocation HALO_WATCHER_RING1 = new ResourceLocation("fantasyweapons", "textures/fx/watcher_ring1.png");
    private static final ResourceLocation HALO_WATCHER_RING2 = new ResourceLocation("fantasyweapons", "textures/fx/watcher_ring2.png");
    private static final ResourceLocation HALO_WATCHER_RING3 = new ResourceLocation("fantasyweapons", "textures/fx/watcher_ring3.png");
    private static final ResourceLocation HALO_WATCHER_STREAM = new ResourceLocation("fantasyweapons", "textures/fx/watcher_stream.png");

    /**
     * Used for path 3 and for any path value without a dedicated style.
     */
    private static final ResourceLocation HALO_PLACEHOLDER_INNER = new ResourceLocation("fantasyweapons", "textures/fx/behind_halo01.png");
    private static final ResourceLocation HALO_PLACEHOLDER_OUTER = new ResourceLocation("fantasyweapons", "textures/fx/behind_halo02.png");

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks come in two phases, so filtering on END makes the update run once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, all per-player state is dropped, so no stale particles or flight
        // flags survive into the next world.
        if (mc.f_91073_ == null) {
            wordParticlesByPlayer.clear();
            wordSpawnTimers.clear();
            syncedFlightStates.clear();
            return;
        }

        // Collects the UUIDs that stay tracked this tick. Any player that is not alive or not
        // godified is left out and loses its entries below.
        Set<UUID> activeGodPlayers = new HashSet<>();

        for (Player player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_()) continue;
            if (!GodformHandler.isGodified(player)) continue;

            activeGodPlayers.add(player.m_20148_());
            updateAndSpawnWords(player);
        }

        // Prunes particle lists and spawn timers of players that left, died or lost godform.
        // Keeping only the UUIDs collected above means the maps never grow beyond the current
        // godified players.
        wordParticlesByPlayer.keySet().retainAll(activeGodPlayers);
        wordSpawnTimers.keySet().retainAll(activeGodPlayers);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        // This event fires for each rendered player, so a player failing either check has its
        // particles cleared right away, even between ticks.
        Player player = event.getEntity();
        if (!player.m_6084_()) {
            clearWordParticles(player.m_20148_());
            return;
        }
        if (!GodformHandler.isGodified(player)) {
            clearWordParticles(player.m_20148_());
            return;
        }

        // ✅ 字体效果：使用渲染事件
        renderWords(event.getPoseStack(), event.getMultiBufferSource(), player);

        // Halos are drawn in the AFTER_WEATHER pass (onRenderLevelStage) so
        // all half-transparent, depth-tested halos share one translucency
        // sort pass.
    }

    /**
     * Draws three horizontal quads, each 2 blocks wide (r = 1), centered on the player origin.
     * Each quad spins about the Y axis by time multiplied by -1, 1 and -1.5 degrees. With time in
     * ticks, the inner layer turns once every 360 ticks and the outer layer every 240 ticks.
     */
    private static void renderGroundHalo(PoseStack pose, MultiBufferSource buffer, double time) {
        float alphaInner = 0.5F;
        float alphaMid = 0.4F;
        float alphaOuter = 0.3F;
        float sizeBase = 2.0F;
        float r = sizeBase / 2.0F;

        pose.m_85850_();
        pose.m_85836_();
        // The 0.01 lift keeps the quads just above the plane of the player's feet so they do not
        // sit exactly on the block surface.
        pose.m_85837_(0.0D, 0.01D, 0.0D);
        pose.m_252781_(Axis.f_252436_.m_252977_((float)(time * -1.0D)));
        PoseStack.Pose innerTransform = pose.m_85850_();
        VertexConsumer innerBuilder = buffer.m_6299_(RenderType.m_110458_(HALO_GROUND_INNER));
        // Corner order and UVs map the texture's corners to the quad's corners. The normal points
        // up because the quad lies flat.
        innerBuilder.m_252986_(innerTransform.m_252922_(), -r, 0, -r).m_85950_(1f, 1f, 1f, alphaInner).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(innerTransform.m_252943_(), 0, 1, 0).m_5752_();
        innerBuilder.m_252986_(innerTransform.m_252922_(), -r, 0,  r).m_85950_(1f, 1f, 1f, alphaInner).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(innerTransform.m_252943_(), 0, 1, 0).m_5752_();
        innerBuilder.m_252986_(innerTransform.m_252922_(),  r, 0,  r).m_85950_(1f, 1f, 1f, alphaInner).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(innerTransform.m_252943_(), 0, 1, 0).m_5752_();
        innerBuilder.m_252986_(innerTransform.m_252922_(),  r, 0, -r).m_85950_(1f, 1f, 1f, alphaInner).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(innerTransform.m_252943_(), 0, 1, 0).m_5752_();
        // Each layer is popped before the next one is pushed, so one layer's rotation never adds
        // to the next layer's rotation.
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0D, 0.01D, 0.0D);
        pose.m_252781_(Axis.f_252436_.m_252977_((float)(time * 1.0D)));
        PoseStack.Pose midTransform = pose.m_85850_();
        VertexConsumer midBuilder = buffer.m_6299_(RenderType.m_110458_(HALO_GROUND_MIDDLE));
        midBuilder.m_252986_(midTransform.m_252922_(), -r, 0, -r).m_85950_(1f, 1f, 1f, alphaMid).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(midTransform.m_252943_(), 0, 1, 0).m_5752_();
        midBuilder.m_252986_(midTransform.m_252922_(), -r, 0,  r).m_85950_(1f, 1f, 1f, alphaMid).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(midTransform.m_252943_(), 0, 1, 0).m_5752_();
        midBuilder.m_252986_(midTransform.m_252922_(),  r, 0,  r).m_85950_(1f, 1f, 1f, alphaMid).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(midTransform.m_252943_(), 0, 1, 0).m_5752_();
        midBuilder.m_252986_(midTransform.m_252922_(),  r, 0, -r).m_85950_(1f, 1f, 1f, alphaMid).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(midTransform.m_252943_(), 0, 1, 0).m_5752_();
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0D, 0.01D, 0.0D);
        pose.m_252781_(Axis.f_252436_.m_252977_((float)(time * -1.5D)));
        PoseStack.Pose outerTransform = pose.m_85850_();
        VertexConsumer outerBuilder = buffer.m_6299_(RenderType.m_110458_(HALO_GROUND_OUTER));
        outerBuilder.m_252986_(outerTransform.m_252922_(), -r, 0, -r).m_85950_(1f, 1f, 1f, alphaOuter).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(outerTransform.m_252943_(), 0, 1, 0).m_5752_();
        outerBuilder.m_252986_(outerTransform.m_252922_(), -r, 0,  r).m_85950_(1f, 1f, 1f, alphaOuter).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(outerTransform.m_252943_(), 0, 1, 0).m_5752_();
        outerBuilder.m_252986_(outerTransform.m_252922_(),  r, 0,  r).m_85950_(1f, 1f, 1f, alphaOuter).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(outerTransform.m_252943_(), 0, 1, 0).m_5752_();
        outerBuilder.m_252986_(outerTransform.m_252922_(),  r, 0, -r).m_85950_(1f, 1f, 1f, alphaOuter).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(outerTransform.m_252943_(), 0, 1, 0).m_5752_();
        pose.m_85849_();
    }

    /**
     * Render router: picks the behind-halo style from the player's
     * apotheosisPath (1 = Watcher, 2 = Azure, 4 = Mother, anything else =
     * Placeholder).
     */
    private static void renderBehindHalo_Router(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw) {
        // Players without player data fall back to path 0, which the switch below sends to the
        // Placeholder style.
        int path = PlayerDataAccess.get(player)
                .map(PlayerData::getApotheosisPath).orElse(0);
        renderBehindHalo(pose, buffer, player, time, bodyYaw, path);
    }

    /**
     * Public entry point for drawing a behind-halo with an explicit path instead of reading it
     * from player data. Callers must supply a pose already positioned at the player's feet, as
     * onRenderLevelStage does.
     */
    public static void renderBehindHalo(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw, int apotheosisPath) {
        switch (apotheosisPath) {
            case 1: renderHalo_Watcher(pose, buffer, player, time, bodyYaw); break;
            case 2: renderHalo_Azure(pose, buffer, player, time, bodyYaw); break;
            // Path 3 has no style of its own and draws the same halo as the default case.
            case 3: renderHalo_Placeholder(pose, buffer, player, time, bodyYaw); break;
            case 4: renderHalo_Mother(pose, buffer, player, time, bodyYaw); break;
            default: renderHalo_Placeholder(pose, buffer, player, time, bodyYaw); break;
        }
    }

    // --- Other Path Halos (Simple Version) ---

    private static void renderHalo_Placeholder(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw) {
        // The push here and the pop at the end keep the yaw and offset from setupBehindHaloPose
        // local to this halo.
        pose.m_85836_();
        setupBehindHaloPose(pose, player, bodyYaw);

        // The inner quad is 1 block wide and spins forward at 0.2 degrees per tick. The outer quad
        // is 2 blocks wide and spins backward at half that rate.
        renderVerticalLayer(pose, buffer, HALO_PLACEHOLDER_INNER, 1.0f, time * 0.2, 0.8f);
        renderVerticalLayer(pose, buffer, HALO_PLACEHOLDER_OUTER, 2.0f, time * -0.1, 0.7f);

        pose.m_85849_();
    }

    // --- 基础光环 ---

    private static void renderHalo_Azure(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw) {
        pose.m_85836_();
        // The Azure halo is anchored at eye height rather than at a fraction of body height.
        setupAzureHeadHaloPose(pose, player, bodyYaw); // 使用头部光环姿态

        // The center quad at 2.64 is slightly larger than the ring at 2.4 and turns at half the
        // ring's speed, in the opposite direction.
        renderVerticalLayer(pose, buffer, HALO_AZURE_CENTER, 2.64f, time * 0.2, 1.0f);
        renderVerticalLayer(pose, buffer, HALO_AZURE_RING, 2.4f, time * -0.4, 1.0f);

        pose.m_85849_();
    }

    private static void renderHalo_Mother(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw) {
        pose.m_85836_();
        setupMotherHaloPose(pose, player, bodyYaw);
        // MotherHalo draws through its own means and is not given the buffer source. Only the pose
        // set up here is shared with it.
        MotherHalo.render(pose, time, 1.0f);
        pose.m_85849_();
    }

    private static void setupMotherHaloPose(PoseStack pose, Player player, float bodyYaw) {
        // Rotating by -bodyYaw + 180 before translating keeps the fixed Z offset on the same side
        // of the body as the player turns.
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw + 180));
        // The height scales with the player's bounding height. For a height of 1.8, the halo sits
        // at 1.8 × 0.62 = 1.116 blocks, pushed 0.46 along local Z.
        pose.m_85837_(0, player.m_20206_() * 0.62, 0.46);
    }

    private static void setupBehindHaloPose(PoseStack pose, Player player, float bodyYaw) {
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw + 180));
        // Sits higher than the Mother pose, at 0.75 of body height (1.35 for a 1.8 height), and
        // 0.5 out along local Z.
        pose.m_85837_(0, player.m_20206_() * 0.75, 0.5);
    }

    private static void setupAzureHeadHaloPose(PoseStack pose, Player player, float bodyYaw) {
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw + 180));
        // ✅ X轴归零 (居中)
        // ✅ Y轴：眼睛高度 + 0.05
        pose.m_85837_(0, player.m_20192_() + 0.05, 0.45);
    }

    private static void renderHalo_Watcher(PoseStack pose, MultiBufferSource buffer, Player player, double time, float bodyYaw) {
        pose.m_85836_();
        setupWatcherHeadHaloPose(pose, player, bodyYaw);
        // The sine term plus 1 ranges 0 to 2; halving and scaling by 0.2 keeps the pulse alpha
        // between 0.4 and 0.6. At time × 0.04 radians per tick, one full cycle takes about 157
        // ticks.
        float pulse = 0.4f + (float)(Math.sin(time * 0.04 + 2.0) + 1.0) / 2.0f * 0.2f;

        pose.m_85836_();
        // The layers are spaced 0.02 apart in local Z, from -0.08 up to 0, so their depth values
        // differ and depth testing orders them the same way every frame.
        pose.m_85837_(0, 0, -0.08);
        // The two stream quads are tilted 10 degrees in opposite directions about the X axis, so
        // they fan out instead of overlapping flat.
        pose.m_252781_(Axis.f_252529_.m_252977_(-10.0f));
        renderVerticalLayer(pose, buffer, HALO_WATCHER_STREAM, 1.5f, time * 0.1, 0.2f);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0, 0, -0.06);
        pose.m_252781_(Axis.f_252529_.m_252977_(10.0f));
        renderVerticalLayer(pose, buffer, HALO_WATCHER_STREAM, 3.0f, time * -0.05, 0.5f);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0, 0, -0.04);
        renderVerticalLayer(pose, buffer, HALO_WATCHER_RING3, 3.0f, time * 0.15, pulse);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0, 0, -0.02);
        renderVerticalLayer(pose, buffer, HALO_WATCHER_RING2, 3.2f, time * -0.15, 1.0f);
        pose.m_85849_();

        pose.m_85836_();
        // The outermost ring, at 6 blocks, is the largest layer of any halo here, and it spins
        // fastest at 0.3 degrees per tick.
        renderVerticalLayer(pose, buffer, HALO_WATCHER_RING1, 6.0f, time * 0.3, 1.0f);
        pose.m_85849_();

        // Closes the push at the top of the method that wraps setupWatcherHeadHaloPose.
        pose.m_85849_();
    }

    private static void setupWatcherHeadHaloPose(PoseStack pose, Player player, float bodyYaw) {
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw + 180));
        // Placed just below eye height and closer to the body (0.35) than the other behind-halos.
        pose.m_85837_(0, player.m_20192_() - 0.05, 0.35);
    }

    /**
     * AFTER_WEATHER — draws the ground halo, or the behind-halo while flying,
     * for every godified player.  The halos are half-transparent and
     * depth-tested, so they share this one pass to occlude each other
     * consistently.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // When ShaderCompat says to skip this call, the stage is left to the replay pass
        // registered in the static block, so the halos are drawn only once.
        if (ShaderCompat.skipStage()) return; // re-entry: the replay pass renders
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Halo placement needs both the level and the local player, who is compared against in the
        // first-person check below.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        PoseStack pose = new PoseStack();
        // A fresh stack is seeded with the stage matrix chosen by LevelStageMatrix and with the
        // event's normal matrix. Player offsets below are then applied on top of that view
        // transform.
        pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(event.getPoseStack()));
        pose.m_85850_().m_252943_().set(event.getPoseStack().m_85850_().m_252943_());
        // Every halo vertex goes into this shared buffer source, which is flushed once after the
        // loop.
        MultiBufferSource.BufferSource buffer = FxBuffers.get();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Adding the partial tick to the whole-tick game time makes every spin angle advance
        // smoothly between ticks.
        double time = mc.f_91073_.m_46467_() + partialTick;

        for (Player player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_() || !GodformHandler.isGodified(player)) continue;
            // The position is interpolated between the previous and current tick, then made
            // relative to the camera, because the seeded matrix is camera-relative.
            double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) - camPos.f_82479_;
            double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) - camPos.f_82480_;
            double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) - camPos.f_82481_;
            // Body yaw is interpolated so the behind-halo turns smoothly with the body.
            float bodyYaw = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);

            pose.m_85836_();
            pose.m_85837_(px, py, pz);

            // Daystar: no halo at all.
            if (ClientAuthority.isDaystar(player.m_19879_())) {
                // Every path through the loop must pop the pose it pushed above, so each early
                // continue pops first.
                pose.m_85849_();
                continue;
            }

            // Decision table: flying and not seated draws the behind-halo; not flying and not
            // seated draws the ground halo; riding a ColossusSeatEntity draws nothing.
            boolean showBehindHalo = isFlyingForRender(player);
            boolean inColossusSeat = player.m_20202_() instanceof ColossusSeatEntity;

            if (showBehindHalo && !inColossusSeat) {
                // First person hides only the local player's own halo;
                // other players' halos are still drawn
                if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                    pose.m_85849_();
                    continue;
                }
                renderBehindHalo_Router(pose, buffer, player, time, bodyYaw);
            } else if (!inColossusSeat) {
                renderGroundHalo(pose, buffer, time);
            }

            pose.m_85849_();
        }

        // A single flush after all players draws the batched halo geometry for this pass together.
        buffer.m_109911_();
    }
    
    /**
     * Generic vertical halo renderer
     * Renders a spinning quad in the XY plane of the current pose
     */
    private static void renderVerticalLayer(PoseStack pose, MultiBufferSource buffer, ResourceLocation texture, float size, double spinDeg, float alpha) {
        pose.m_85836_();
        // spinDeg is in degrees and turns the quad about the local Z axis, which is the quad's
        // facing direction.
        pose.m_252781_(Axis.f_252403_.m_252977_((float)spinDeg)); // Spin around the local Z axis

        float r = size / 2.0f;

        PoseStack.Pose transform = pose.m_85850_();
        VertexConsumer builder = buffer.m_6299_(RenderType.entityTranslucentEmissive(texture));

        // Quad vertices (facing Z)
        builder.m_252986_(transform.m_252922_(), -r, -r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(transform.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(transform.m_252922_(), -r,  r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(transform.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(transform.m_252922_(),  r,  r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(transform.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(transform.m_252922_(),  r, -r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(transform.m_252943_(), 0, 0, 1).m_5752_();

        pose.m_85849_();
    }

    /**
     * Removing dead particles before ticking means a particle that dies during this tick is still
     * drawn until the next tick removes it. Example of the timer: a new player starts at 0,
     * decrements to -1, spawns at once and draws a gap such as 7; seven ticks later the timer
     * reaches 0 and spawns again.
     */
    private static void updateAndSpawnWords(Player player) {
        UUID playerId = player.m_20148_();
        List<GodformWordParticle> particles = wordParticlesByPlayer.computeIfAbsent(playerId, key -> new ArrayList<>());
        particles.removeIf(GodformWordParticle::isDead);
        for (GodformWordParticle p : particles) p.tick();

        int timer = wordSpawnTimers.getOrDefault(playerId, 0) - 1;
        if (timer <= 0) {
            // Each word starts at the player's current position and then moves on its own
            // according to its tick.
            particles.add(new GodformWordParticle(player.m_20182_()));
            timer = 5 + random.nextInt(10);
        }
        wordSpawnTimers.put(playerId, timer);
    }

    private static void renderWords(PoseStack pose, MultiBufferSource buffer, Player player) {
        // Camera yaw is used so every word quad is turned about the vertical axis to face the
        // viewer.
        float playerRot = Minecraft.m_91087_().f_91063_.m_109153_().m_90590_();
        float partialTick = Minecraft.m_91087_().m_91296_();
        for (GodformWordParticle particle : wordParticlesByPlayer.getOrDefault(player.m_20148_(), List.of())) {
            pose.m_85836_();
            // The particle is pushed ahead by one partial tick of its speed. The interpolated
            // player position is then subtracted because the event's pose is centered on the
            // player being rendered.
            Vec3 renderPos = particle.position.m_82520_(0, particle.speed * partialTick, 0);
            double playerX = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
            double playerY = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
            double playerZ = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
            pose.m_85837_(renderPos.f_82479_ - playerX, renderPos.f_82480_ - playerY, renderPos.f_82481_ - playerZ);
            pose.m_252781_(Axis.f_252436_.m_252977_(-playerRot + 180));

            // The quad is half as wide as it is tall: 1 block wide (±0.5) by 2 blocks tall (±1).
            float size = 2.0f;
            float alpha = particle.alpha;

            float r = size / 2.0f;
            PoseStack.Pose t = pose.m_85850_();
            VertexConsumer b = buffer.m_6299_(RenderType.m_110473_(particle.texture));

            b.m_252986_(t.m_252922_(), -r/2, -r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(t.m_252943_(),0,1,0).m_5752_();
            b.m_252986_(t.m_252922_(), -r/2,  r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(t.m_252943_(),0,1,0).m_5752_();
            b.m_252986_(t.m_252922_(),  r/2,  r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(t.m_252943_(),0,1,0).m_5752_();
            b.m_252986_(t.m_252922_(),  r/2, -r, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(t.m_252943_(),0,1,0).m_5752_();

            pose.m_85849_();
        }
    }

    /**
     * The spawn timer is removed too, so a player who becomes godified again gets a word on the
     * first tick.
     */
    private static void clearWordParticles(UUID playerId) {
        wordParticlesByPlayer.remove(playerId);
        wordSpawnTimers.remove(playerId);
    }

    /**
     * The update is stored only if the entity id still resolves to a player with the same UUID.
     * Updates for unloaded entities, or for ids now used by a different entity, are dropped.
     */
    public static void updateFlightState(int entityId, UUID playerUUID, boolean isFlying) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        
        Entity entity = mc.f_91073_.m_6815_(entityId);
        if (entity instanceof Player && entity.m_20148_().equals(playerUUID)) {
            syncedFlightStates.put(playerUUID, isFlying);
        }
    }

    /**
     * The local player is judged from its own state, f_35935_ or m_21255_. Other players use the
     * last synced flag and fall back to their own m_21255_ when no update has arrived.
     */
    private static boolean isFlyingForRender(Player player) {
        if (player == Minecraft.m_91087_().f_91074_) {
            return player.m_150110_().f_35935_ || player.m_21255_();
        }
        return syncedFlightStates.getOrDefault(player.m_20148_(), player.m_21255_());
    }
}

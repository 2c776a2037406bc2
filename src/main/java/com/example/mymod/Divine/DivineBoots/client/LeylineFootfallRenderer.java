/*
 * Spawns, ticks and draws short client-side footfall effects: radial ground strips plus small
 * plant models that rise, hold, sink and give way to a second plant before the effect expires.
 * spawn builds a BloomEffect whose stem layout comes from the seed and a short ground scan, and
 * emits its first particles. onClientTick emits the later particles once and drops finished
 * effects. onRenderLevel draws every effect within range in two passes, strips first and plants
 * second. All effects live in one static list kept in insertion order and tied to one ClientLevel,
 * so they are cleared whenever that level changes or is gone.
 */
package com.example.mymod.Divine.DivineBoots.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge bus for the client only, so the subscribed handlers below are static and
 * share the static effect list.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeylineFootfallRenderer {
    static {
        // Also run the render handler from the shader-compatible late pass.
        ShaderCompat.replayInLatePass(LeylineFootfallRenderer::onRenderLevel);
    }

    /**
     * Effect age, in game ticks, beyond which isFinished reports true and the tick handler removes
     * the effect.
     */
    private static final int EFFECT_LIFETIME_TICKS = 44;
    /**
     * Each owner keeps at most this many effects; trimOwner drops that owner's oldest ones before
     * a new one is added.
     */
    private static final int MAX_EFFECTS_PER_OWNER = 28;
    private static final int MAX_ACTIVE_EFFECTS = 160;
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * Ordered oldest first, since spawn appends and the trims remove from the front; both caps
     * depend on that order.
     */
    private static final List<BloomEffect> ACTIVE_EFFECTS = new ArrayList<>();
    /**
     * Eight block states; createStems picks one per stem by a random index in 0 to 7.
     */
    private static final BlockState[] FLOWERS = new BlockState[] {
            Blocks.f_50111_.m_49966_(), Blocks.f_50112_.m_49966_(), Blocks.f_50115_.m_49966_(),
            Blocks.f_50121_.m_49966_(), Blocks.f_50120_.m_49966_(), Blocks.f_50114_.m_49966_(),
            Blocks.f_50119_.m_49966_(), Blocks.f_50118_.m_49966_()
    };
    /**
     * Level the list belongs to; ensureLevel compares by identity against it.
     */
    private static ClientLevel lastLevel;

    private LeylineFootfallRenderer() {
    }

    /** Creates one ephemeral bloom cycle at a footfall/landing point. */
    public static void spawn(UUID ownerId, double x, double y, double z, long seed, boolean splash) {
        // With no level loaded there is nothing to attach the effect to, so the call does nothing.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        ensureLevel(level);
        Vec3 center = new Vec3(x, y, z);
        // Drop a near-duplicate from the same owner at almost the same spot.
        ACTIVE_EFFECTS.removeIf(effect -> effect.ownerId.equals(ownerId)
                && effect.center.m_82557_(center) < 0.035);
        // Runs after the near-duplicate purge so that removed entries are not counted against the
        // owner's cap.
        trimOwner(ownerId);
        // Only one entry goes, which is enough: the list held at most 160 before, so after the add
        // it again holds at most 160.
        if (ACTIVE_EFFECTS.size() >= MAX_ACTIVE_EFFECTS) ACTIVE_EFFECTS.remove(0);

        // Start time is the whole-tick level time; the render pass later adds the partial tick so
        // ages advance smoothly between ticks.
        BloomEffect effect = new BloomEffect(level, ownerId, center, seed, level.m_46467_(), splash);
        ACTIVE_EFFECTS.add(effect);
        spawnBirthParticles(level, effect);
    }

    /** Removes every effect spawned by the given owner. */
    public static void clearOwner(UUID ownerId) {
        ACTIVE_EFFECTS.removeIf(effect -> effect.ownerId.equals(ownerId));
    }

    /**
     * Example: with 28 effects owned, toRemove is 28 - 28 + 1 = 1, so the oldest goes and the add
     * in spawn brings the count back to 28. With 27 or fewer it returns at once.
     */
    private static void trimOwner(UUID ownerId) {
        int owned = 0;
        for (BloomEffect effect : ACTIVE_EFFECTS) if (effect.ownerId.equals(ownerId)) owned++;
        int toRemove = owned - MAX_EFFECTS_PER_OWNER + 1;
        if (toRemove <= 0) return;

        // Walks from the front so the owner's oldest effects are removed first, skipping other
        // owners' entries.
        java.util.Iterator<BloomEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext() && toRemove > 0) {
            if (iterator.next().ownerId.equals(ownerId)) {
                iterator.remove();
                toRemove--;
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so each client tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A missing level means the world was left; dropping everything also resets lastLevel so
        // the next level starts fresh.
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);

        double gameTime = level.m_46467_();
        java.util.Iterator<BloomEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext()) {
            BloomEffect effect = iterator.next();
            double age = effect.age(gameTime);
            // The flag makes the wilt particles fire once per effect, on the first tick whose age
            // reaches 20.
            if (!effect.wiltParticlesSpawned && age >= 20.0) {
                spawnWiltParticles(level, effect);
                effect.wiltParticlesSpawned = true;
            }
            if (effect.isFinished(gameTime)) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // Draws only at the AFTER_PARTICLES stage, and skips all buffer work when there is nothing
        // to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE_EFFECTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;

        // Positions are translated relative to the camera, since the pose stack for this stage is
        // camera-relative.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double gameTime = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = FxBuffers.get();
        // Every strip goes into one consumer of this single render type, whose batch is ended
        // right after the strip loop, before the plant pass asks the same buffer source for block
        // buffers.
        RenderType veinRenderType = RenderType.m_110502_();
        VertexConsumer veins = bufferSource.m_6299_(veinRenderType);

        for (BloomEffect effect : ACTIVE_EFFECTS) {
            // Effects farther than 72 blocks from the camera are skipped; the same test is
            // repeated in the plant pass.
            if (effect.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            renderVeins(poseStack, veins, camera, effect, gameTime);
        }
        bufferSource.m_109912_(veinRenderType);

        BlockRenderDispatcher dispatcher = minecraft.m_91289_();
        for (BloomEffect effect : ACTIVE_EFFECTS) {
            if (effect.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            renderBloom(poseStack, bufferSource, dispatcher, level, camera, effect, gameTime);
        }
        // Ends whatever batches the plant models opened.
        bufferSource.m_109911_();
    }

    private static void renderBloom(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                    BlockRenderDispatcher dispatcher, ClientLevel level, Vec3 camera,
                                    BloomEffect effect, double gameTime) {
        double age = effect.age(gameTime);
        for (Stem stem : effect.stems) {
            // Each stem starts after its own delay of 0 to 2.5 ticks, so outer stems appear one
            // after another; before that it draws nothing.
            double stemAge = age - stem.delay;
            if (stemAge < 0.0) continue;
            // The seeded flower shows for stem ages 0 to 24 and the second plant from 22 to the
            // lifetime, so for ages 22 to 24 both are drawn, one sinking while the other rises.
            if (stemAge < 24.0) {
                renderPlant(poseStack, buffers, dispatcher, level, camera, effect.center.m_82549_(stem.offset), stem.flower,
                        stem.scale, stem.rotationY + sway(stemAge, stem.seed), flowerYOffset(stemAge, stem.scale),
                        flowerLean(stemAge));
            }
            if (stemAge >= 22.0 && stemAge < EFFECT_LIFETIME_TICKS) {
                // Sway is subtracted here, so the second plant swings opposite to the first.
                renderPlant(poseStack, buffers, dispatcher, level, camera, effect.center.m_82549_(stem.offset), Blocks.f_50070_.m_49966_(),
                        stem.scale, stem.rotationY - sway(stemAge, stem.seed), witherYOffset(stemAge, stem.scale),
                        witherLean(stemAge));
            }
        }
    }

    private static void renderPlant(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                    BlockRenderDispatcher dispatcher, ClientLevel level, Vec3 camera, Vec3 center,
                                    BlockState state, float scale, float rotationY, double yOffset, float leanX) {
        poseStack.m_85836_();
        // yOffset is added only to the height; the rotations that follow turn the model around
        // this translated point.
        poseStack.m_85837_(center.f_82479_ - camera.f_82479_, center.f_82480_ - camera.f_82480_ + yOffset, center.f_82481_ - camera.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationY));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(leanX));
        poseStack.m_85841_(scale, scale, scale);
        // Shifts the model half a block in x and z after scaling, so a model spanning 0 to 1 is
        // centred on the stem point at any scale and rotation.
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        dispatcher.renderSingleBlock(state, poseStack, buffers, LevelRenderer.m_109541_(level, BlockPos.m_274446_(center)),
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        poseStack.m_85849_();
    }

    private static void renderVeins(PoseStack poseStack, VertexConsumer buffer, Vec3 camera,
                                    BloomEffect effect, double gameTime) {
        double age = effect.age(gameTime);
        // Fades in over 2.5 ticks, holds full from age 2.5 to 7 and fades out to zero at age 14.
        // Example: at age 10.5 this is 1 * smooth(0.5) = 0.5, so a landing strip gets strength 0.5
        // * 0.58 = 0.29.
        double alpha = smooth(age / 2.5) * smooth((14.0 - age) / 7.0);
        if (alpha <= 0.005) return;

        poseStack.m_85836_();
        // Lifted 0.004 above the effect centre so the flat strips do not flicker against the
        // surface at the same height.
        poseStack.m_85837_(effect.center.f_82479_ - camera.f_82479_, effect.center.f_82480_ - camera.f_82480_ + 0.004,
                effect.center.f_82481_ - camera.f_82481_);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Seeded from the effect seed XORed with a fixed constant, so the strip jitter is fixed
        // for each effect and repeats every frame, and differs from the sequences other methods
        // draw from the raw seed.
        RandomSource random = RandomSource.m_216335_(effect.seed ^ 0x4d4f544845524cL);
        int strips = effect.landing ? 10 : 6;
        double radius = effect.landing ? 0.92 : 0.48;
        float strength = (float) (alpha * (effect.landing ? 0.58 : 0.42));

        // Radial strips spreading out from the footfall, slightly jittered in angle and length.
        for (int strip = 0; strip < strips; strip++) {
            // Strips are spaced evenly around the circle, each turned by up to plus or minus 0.24
            // radians.
            double angle = Math.PI * 2.0 * strip / strips + (random.m_188500_() - 0.5) * 0.48;
            double segmentRadius = radius * (0.62 + random.m_188500_() * 0.38);
            drawGroundStrip(buffer, pose, angle, 0.035 + random.m_188500_() * 0.04, segmentRadius,
                    effect.landing ? 0.018 : 0.012, 0.46f, 0.82f, 0.34f, strength);
        }
        poseStack.m_85849_();
    }

    private static void drawGroundStrip(VertexConsumer consumer, Matrix4f pose, double angle,
                                        double innerRadius, double outerRadius, double halfWidth,
                                        float red, float green, float blue, float alpha) {
        // Unit direction of the strip; (sideX, sideZ) is perpendicular to it with length
        // halfWidth. Example: angle 0 gives corners (inner, ±hw) and (outer, ±hw) on the xz plane.
        double x = Math.cos(angle);
        double z = Math.sin(angle);
        double sideX = -z * halfWidth;
        double sideZ = x * halfWidth;
        Vec3 a = new Vec3(x * innerRadius + sideX, 0.0, z * innerRadius + sideZ);
        Vec3 b = new Vec3(x * outerRadius + sideX, 0.0, z * outerRadius + sideZ);
        Vec3 c = new Vec3(x * outerRadius - sideX, 0.0, z * outerRadius - sideZ);
        Vec3 d = new Vec3(x * innerRadius - sideX, 0.0, z * innerRadius - sideZ);
        // The order a, b, c, d goes around the rectangle, so the four vertices form one quad
        // without crossed edges.
        colorVertex(consumer, pose, a, red, green, blue, alpha);
        colorVertex(consumer, pose, b, red, green, blue, alpha);
        colorVertex(consumer, pose, c, red, green, blue, alpha);
        colorVertex(consumer, pose, d, red, green, blue, alpha);
    }

    private static void colorVertex(VertexConsumer consumer, Matrix4f pose, Vec3 vertex,
                                    float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) vertex.f_82479_, (float) vertex.f_82480_, (float) vertex.f_82481_)
                .m_85950_(red, green, blue, alpha).m_5752_();
    }

    private static double flowerYOffset(double age, float scale) {
        double distance = 1.2 * scale;
        // Rises from 1.2 * scale below the stem point over 5 ticks, holds until 19, then sinks
        // back over 19 to 24. Example: scale 1.18 starts 1.416 below.
        if (age < 5.0) return -distance * (1.0 - smooth(age / 5.0));
        if (age < 19.0) return 0.0;
        return -distance * smooth((age - 19.0) / 5.0);
    }

    private static float flowerLean(double age) {
        if (age < 19.0) return 0.0f;
        // Leans up to 14 degrees while sinking, following the same curve as the drop.
        return (float) (14.0 * smooth((age - 19.0) / 5.0));
    }

    private static double witherYOffset(double age, float scale) {
        double distance = 1.2 * scale;
        // Rises over ages 22 to 28; below 22 smooth clamps to 0, so the plant stays fully sunk.
        if (age < 28.0) return -distance * (1.0 - smooth((age - 22.0) / 6.0));
        if (age < 35.0) return 0.0;
        // Sinks and leans over the last 9 ticks, 35 to 44, reaching full depth exactly at the
        // lifetime.
        return -distance * smooth((age - 35.0) / 9.0);
    }

    private static float witherLean(double age) {
        if (age < 35.0) return 0.0f;
        return (float) (20.0 * smooth((age - 35.0) / 9.0));
    }

    private static float sway(double age, long seed) {
        // Swings up to 2.2 degrees either way; the low five bits of the stem seed give each stem a
        // phase from 0 to 31 radians so stems do not move in step.
        return (float) (Math.sin(age * 0.34 + (seed & 31L)) * 2.2);
    }

    private static double smooth(double value) {
        double t = Mth.m_14008_(value, 0.0, 1.0);
        // Clamped smoothstep: 0 below 0, 1 above 1, eased in between. Example: 0.5 gives 0.25 *
        // 2.0 = 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    private static void spawnBirthParticles(ClientLevel level, BloomEffect effect) {
        // Uses the same seed as createStems, but with its own generator.
        RandomSource random = RandomSource.m_216335_(effect.seed);
        int count = effect.landing ? 18 : 7;
        double spread = effect.landing ? 0.75 : 0.28;
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // The square root of the uniform draw spreads the points evenly over the disc instead
            // of bunching them at the centre.
            double distance = spread * Math.sqrt(random.m_188500_());
            double x = effect.center.f_82479_ + Math.cos(angle) * distance;
            double z = effect.center.f_82481_ + Math.sin(angle) * distance;
            // Indices 0, 3, 6 and so on get the first particle type and the rest the second, so
            // about a third use the first.
            net.minecraft.core.particles.ParticleOptions particle = i % 3 == 0
                    ? ParticleTypes.f_123748_ : ParticleTypes.f_123749_;
            // Each particle moves slightly inward toward the centre and upward by 0.025 to 0.06
            // per tick.
            level.m_7106_(particle, x, effect.center.f_82480_ + 0.035, z, -Math.cos(angle) * 0.012,
                    0.025 + random.m_188500_() * 0.035, -Math.sin(angle) * 0.012);
        }
        if (effect.landing) {
            for (int i = 0; i < 4; i++) {
                level.m_7106_(ParticleTypes.f_175827_,
                        effect.center.f_82479_ + (random.m_188500_() - 0.5) * 0.45,
                        effect.center.f_82480_ + 0.08,
                        effect.center.f_82481_ + (random.m_188500_() - 0.5) * 0.45,
                        0.0, 0.035, 0.0);
            }
        }
    }

    private static void spawnWiltParticles(ClientLevel level, BloomEffect effect) {
        // A differently mixed seed keeps the wilt positions independent of the birth and stem
        // draws.
        RandomSource random = RandomSource.m_216335_(effect.seed ^ 0x57494c544544L);
        int count = effect.landing ? 13 : 5;
        for (int i = 0; i < count; i++) {
            net.minecraft.core.particles.ParticleOptions particle = i % 3 == 0
                    ? ParticleTypes.f_123762_ : ParticleTypes.f_123783_;
            // Particles start within 0.18 of the centre horizontally and 0.1 to 0.55 above it,
            // with a small sideways drift and a slow downward speed.
            level.m_7106_(particle,
                    effect.center.f_82479_ + (random.m_188500_() - 0.5) * 0.36,
                    effect.center.f_82480_ + 0.1 + random.m_188500_() * 0.45,
                    effect.center.f_82481_ + (random.m_188500_() - 0.5) * 0.36,
                    (random.m_188500_() - 0.5) * 0.012,
                    -0.008,
                    (random.m_188500_() - 0.5) * 0.012);
        }
    }

    private static void ensureLevel(ClientLevel level) {
        // Called from both spawn and the tick handler, so effects from a previous level are
        // dropped before any new one is added or aged.
        if (level != lastLevel) {
            ACTIVE_EFFECTS.clear();
            lastLevel = level;
        }
    }

    private static void clearAll() {
        ACTIVE_EFFECTS.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    private static final class BloomEffect {
        private final UUID ownerId;
        private final Vec3 center;
        private final long seed;
        private final double startTick;
        private final boolean landing;
        private final List<Stem> stems;
        /**
         * The only mutable field; the tick handler sets it once the wilt particles are emitted.
         */
        private boolean wiltParticlesSpawned;

        private BloomEffect(ClientLevel level, UUID ownerId, Vec3 center, long seed, double startTick, boolean landing) {
            this.ownerId = ownerId;
            this.center = center;
            this.seed = seed;
            this.startTick = startTick;
            this.landing = landing;
            // Stems are fixed at creation, so later block changes near the effect do not move
            // them.
            this.stems = createStems(level, center, seed, landing);
        }

        private double age(double gameTime) {
            return gameTime - startTick;
        }

        private boolean isFinished(double gameTime) {
            return age(gameTime) > EFFECT_LIFETIME_TICKS;
        }
    }

    private static List<Stem> createStems(ClientLevel level, Vec3 center, long seed, boolean landing) {
        RandomSource random = RandomSource.m_216335_(seed);
        int stemCount = landing ? 6 : 2;
        List<Stem> stems = new ArrayList<>(stemCount);
        // Attempt 0 is the central stem, with radius 0 and no delay; later attempts are outer
        // stems placed at a random angle.
        for (int attempt = 0; attempt < stemCount; attempt++) {
            // Attempt 0 draws no number for its radius, so the order of draws from this seed sets
            // the whole layout; adding or reordering a draw changes every later stem.
            double radius = attempt == 0 ? 0.0 : (landing
                    ? 0.20 + random.m_188500_() * 0.48 : 0.11 + random.m_188500_() * 0.10);
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;
            double y = findGroundOffset(level, center, dx, dz);
            // A skipped attempt also skips its scale, flower, rotation, delay and seed draws, so
            // the stems after it use different values, and the list may end up shorter than
            // stemCount.
            if (Double.isNaN(y)) {
                // No ground within reach: skip outer stems, but keep the central one at the footfall height.
                if (attempt != 0) continue;
                y = 0.0;
            }

            Vec3 offset = new Vec3(dx, y, dz);
            float scale = attempt == 0
                    ? (landing ? 1.18f : 0.88f)
                    : (landing ? 0.58f + random.m_188501_() * 0.20f : 0.48f + random.m_188501_() * 0.12f);
            stems.add(new Stem(offset, FLOWERS[random.m_188503_(FLOWERS.length)],
                    random.m_188501_() * 360.0f,
                    attempt == 0 ? 0.0 : random.m_188500_() * 2.5, scale, random.m_188505_()));
        }
        return stems;
    }

    /**
     * Finds the height, relative to center, at which a stem offset by (dx, dz) should stand, or
     * NaN if none fits.
     */
    private static double findGroundOffset(ClientLevel level, Vec3 center, double dx, double dz) {
        double x = center.f_82479_ + dx;
        double z = center.f_82481_ + dz;
        // Scans down from the block at center y + 0.5 to the block at y - 0.65. Example: y 64.0
        // checks blocks 64 and 63.
        int startY = Mth.m_14107_(center.f_82480_ + 0.5);
        int minY = Mth.m_14107_(center.f_82480_ - 0.65);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = startY; y >= minY; y--) {
            cursor.m_122169_(x, y, z);
            VoxelShape shape = level.m_8055_(cursor).m_60812_(level, cursor);
            // Blocks with an empty collision shape, such as air, are passed over.
            if (shape.m_83281_()) continue;
            double top = y + shape.m_83297_(Direction.Axis.Y) - center.f_82480_;
            // A surface outside -0.58 to 0.5 of the centre is ignored and the scan keeps going
            // down. Example: a full block at 63 under y 64.0 gives top 0, so the stem sits at
            // 0.004.
            if (top >= -0.58 && top <= 0.5) {
                return top + 0.004; // sit just above the surface
            }
        }
        return Double.NaN;
    }

    /**
     * Offset is relative to the effect centre; rotationY is 0 to 360 degrees, delay in ticks, and
     * seed sets the sway phase.
     */
    private record Stem(Vec3 offset, BlockState flower, float rotationY, double delay, float scale, long seed) {
    }
}

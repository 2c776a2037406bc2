package com.example.mymod.Divine.DivineBoots.client;

import com.example.mymod.Divine.DivineBoots.WitheredSoil;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client side of withered soil. A wave is planned by {@link WitheredSoil} and
 * turned into spots; each spot waits for its delay, shows a crack as the wave
 * nears, then crumbles when reached:
 * <ul>
 *   <li>a sandstone-textured overlay fades across the exposed faces of the
 *       block, patch by patch;</li>
 *   <li>open-topped blocks throw falling dust from the block plus a couple of
 *       dead-bush particles above it;</li>
 *   <li>covered blocks give off a single falling-dust particle at the block;</li>
 *   <li>a few reached spots per tick may play a quiet crumble sound.</li>
 * </ul>
 * Progress advances on client ticks and stops while the game is paused. The
 * per-block crack is drawn through the renderer's destroy progress with a
 * scratch breaker id.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT)
public final class WitheredSoilFx {

    /** Ticks a spot cracks before it crumbles once the wave touches it. */
    private static final int LEAD = 8;

    /** Most spots kept per wave. */
    private static final int MAX_SPOTS = 900;

    /** Several waves can be in flight at once. */
    private static final List<Wave> WAVES = new ArrayList<>();

    /** Fake destroy-progress breaker ids, used for spot cracking only. */
    private static int nextBreaker = 0xD1000000;

    /**
     * The level the current waves belong to. It is null after clear.
     */
    private static ClientLevel waveLevel;

    /** Client-only block-face buffer, drawn in {@link #render}. */
    private static final RenderType TYPE =
            RenderType.m_110473_(InventoryMenu.f_39692_);
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(TYPE, new BufferBuilder(1 << 17)),
                    new BufferBuilder(256));

    // Vanilla sandstone faces, used for the overlay drawn across the soil.
    private static final ResourceLocation SANDSTONE_TOP =
            new ResourceLocation("minecraft", "block/sandstone_top");
    private static final ResourceLocation SANDSTONE_SIDE =
            new ResourceLocation("minecraft", "block/sandstone");
    private static final ResourceLocation SANDSTONE_BOTTOM =
            new ResourceLocation("minecraft", "block/sandstone_bottom");

    /** One soil spot of a wave, in travel order. */
    private record Spot(BlockPos pos, int delay, BlockState was,
                        int breaker, boolean open, int faces) {}

    private static final class Wave {
        final List<Spot> spots;
        final int length;
        final RandomSource random;
        int age;

        Wave(List<Spot> spots, int length, long seed) {
            this.spots = spots;
            this.length = length;
            // Particles and sounds draw from a generator seeded with the wave's seed, separate
            // from the level's.
            this.random = RandomSource.m_216335_(seed);
        }
    }

    private WitheredSoilFx() {}

    /** Plans the footprint around {@code center} and begins a new wave. */
    public static void start(BlockPos center, long seed) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Waves from another level would point at the wrong blocks, so they and their cracks are
        // cleared first.
        if (level != waveLevel) {
            clear();
        }
        waveLevel = level;

        List<WitheredSoil.Cell> plan = WitheredSoil.plan(level, center, seed);
        List<Spot> spots = new ArrayList<>();

        for (WitheredSoil.Cell cell : plan) {
            BlockPos pos = cell.pos();
            // Cells with no face exposed produce no spot and consume no breaker id.
            if (!exposed(level, pos)) {
                continue;
            }
            BlockPos above = pos.m_7494_();
            // Open means the block above fails the same state test that faces applies to each
            // neighbour.
            boolean open = !level
                    .m_8055_(above)
                    .m_60804_(level, above);
            spots.add(new Spot(
                    pos,
                    cell.delay(),
                    level.m_8055_(pos),
                    nextBreaker--,
                    open,
                    faces(level, pos)));
            // The cap keeps the earliest cells in travel order. Any later cells are dropped.
            if (spots.size() >= MAX_SPOTS) {
                break;
            }
        }
        // Ids count down from 0xD1000000 and wrap back once they drop below 0xC1000000. The check
        // runs only after a whole plan, so one wave can run up to MAX_SPOTS past the floor.
        if (nextBreaker < 0xC1000000) {
            nextBreaker = 0xD1000000;
        }
        // An empty plan starts no wave and plays no sound.
        if (spots.isEmpty()) {
            return;
        }

        WAVES.add(new Wave(spots, WitheredSoil.length(plan), seed));

        // Three layered sounds at the wave's origin.
        double x = center.m_123341_() + 0.5;
        double y = center.m_123342_() + 0.5;
        double z = center.m_123343_() + 0.5;
        level.m_7785_(
                x,
                y,
                z,
                SoundEvents.f_144206_,
                SoundSource.BLOCKS,
                1.4F,
                0.62F,
                false);
        level.m_7785_(
                x,
                y,
                z,
                SoundEvents.f_11993_,
                SoundSource.BLOCKS,
                1.1F,
                0.66F,
                false);
        level.m_7785_(
                x,
                y,
                z,
                SoundEvents.f_12331_,
                SoundSource.BLOCKS,
                0.9F,
                0.70F,
                false);
    }

    /** Some face has air against it. */
    private static boolean exposed(ClientLevel level, BlockPos pos) {
        return faces(level, pos) != 0;
    }

    /** Bitmask of the faces with air against them, bit n = 1 << Direction n. */
    private static int faces(ClientLevel level, BlockPos pos) {
        int faces = 0;
        for (Direction dir : Direction.values()) {
            BlockPos n = pos.m_121945_(dir);
            if (!level.m_8055_(n).m_60804_(level, n)) {
                faces |= 1 << dir.ordinal();
            }
        }
        return faces;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each wave ages exactly once per client tick.
        if (event.phase != TickEvent.Phase.END || WAVES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A null or changed level abandons all waves, clearing their cracks.
        if (mc.f_91073_ == null || mc.f_91073_ != waveLevel) {
            clear();
            return;
        }
        // While paused nothing advances: no cracking, no crumbling.
        if (mc.m_91104_()) {
            return;
        }

        // Each wave advances one tick.
        for (Iterator<Wave> it = WAVES.iterator(); it.hasNext();) {
            Wave wave = it.next();
            wave.age++;

            int burst = 0;
            for (Spot spot : wave.spots) {
                // Spots are in delay order, so the first one still more than LEAD ticks away ends
                // the scan. With LEAD 8 the crack stage is ((8 - until) * 9) / 8: until 8 gives 0,
                // until 4 gives 4, until 1 gives 7.
                int until = spot.delay - wave.age;
                if (until > LEAD) {
                    break;
                }
                if (until > 0) {
                    // Crack as the wave nears: the renderer's own stages.
                    mc.f_91060_.m_109774_(
                            spot.breaker,
                            spot.pos,
                            ((LEAD - until) * 9) / LEAD);
                } else if (until == 0) {
                    // Crumbling replaces the crack: -1 removes this spot's destroy progress.
                    mc.f_91060_.m_109774_(spot.breaker, spot.pos, -1);
                    // At most three crumble sounds per tick per wave.
                    if (giveWay(mc.f_91073_, spot, wave.random, burst < 3)) {
                        burst++;
                    }
                }
            }

            // After length + 1 ticks the wave is dropped. Every crack is cleared first so none
            // outlives the wave.
            if (wave.age > wave.length + 1) {
                for (Spot spot : wave.spots) {
                    mc.f_91060_.m_109774_(spot.breaker, spot.pos, -1);
                }
                it.remove();
            }
        }
    }

    /**
     * This spot is reached: throw dust from the block and, when allowed, maybe
     * play a crumble sound.
     * 
     * @param loud true to allow a crumble sound
     * @return true if the sound was played
     */
    private static boolean giveWay(
            ClientLevel level,
            Spot spot,
            RandomSource random,
            boolean loud) {
        BlockPos pos = spot.pos;
        BlockParticleOption fall =
                new BlockParticleOption(ParticleTypes.f_123794_, spot.was);

        if (spot.open) {
            // Open top: dust of the block thrown up from its top face.
            for (int i = 0; i < 3; i++) {
                level.m_7106_(
                        fall,
                        pos.m_123341_() + random.m_188500_(),
                        pos.m_123342_() + 1.02,
                        pos.m_123343_() + random.m_188500_(),
                        (random.m_188500_() - 0.5) * 0.08,
                        0.06 + random.m_188500_() * 0.12,
                        (random.m_188500_() - 0.5) * 0.08);
            }
            // Dead-bush particles just above the block.
            BlockParticleOption wilt = new BlockParticleOption(
                    ParticleTypes.f_123814_,
                    Blocks.f_50062_.m_49966_());
            for (int i = 0; i < 2; i++) {
                level.m_7106_(
                        wilt,
                        pos.m_123341_() + random.m_188500_(),
                        pos.m_123342_() + 1.15 + random.m_188500_() * 0.6,
                        pos.m_123343_() + random.m_188500_(),
                        0.0,
                        0.0,
                        0.0);
            }
        } else {
            // Covered: a single grain within the block's own space.
            level.m_7106_(
                    fall,
                    pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 1.1,
                    pos.m_123342_() + random.m_188500_(),
                    pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 1.1,
                    0.0,
                    0.02,
                    0.0);
        }

        // A sound needs permission, an open top and a 1-in-5 roll.
        if (!loud || !spot.open || random.m_188501_() > 0.2F) {
            return false;
        }
        // A quiet crumble on top of the block.
        level.m_7785_(
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 1,
                pos.m_123343_() + 0.5,
                random.m_188499_() ? SoundEvents.f_12331_ : SoundEvents.f_11993_,
                SoundSource.BLOCKS,
                0.45F + random.m_188501_() * 0.2F,
                0.72F + random.m_188501_() * 0.2F,
                false);
        return true;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When ShaderCompat defers world effects, onLateWorld draws instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // Only one path draws per frame: either this stage or onLateWorld.
        if (ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** Deferred drawing path used when world effects are deferred. */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /** Paints the overlay of every live wave onto its reached spots. */
    private static void render(PoseStack poseStack, Camera camera, float pt) {
        if (WAVES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || level != waveLevel) {
            return;
        }

        Function<ResourceLocation, TextureAtlasSprite> atlas =
                mc.m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite top = atlas.apply(SANDSTONE_TOP);
        TextureAtlasSprite side = atlas.apply(SANDSTONE_SIDE);
        TextureAtlasSprite bottom = atlas.apply(SANDSTONE_BOTTOM);

        Vec3 view = camera.m_90583_();
        // The pose is moved by minus the camera position so vertices can use world coordinates.
        // The finally block always pops it.
        poseStack.m_85836_();
        poseStack.m_85837_(-view.f_82479_, -view.f_82480_, -view.f_82481_);
        boolean wrote = false;

        try {
            Matrix4f pose = LevelStageMatrix.forStage(poseStack);
            VertexConsumer vc = BUFFERS.m_6299_(TYPE);

            for (Wave wave : WAVES) {
                // When paused the partial tick is ignored so the overlay holds still, matching the
                // frozen tick loop.
                float age = wave.age +
                        (mc.m_91104_() ? 0F : pt);
                for (Spot spot : wave.spots) {
                    // dt is fractional here, so the overlay moves smoothly between ticks. The
                    // break relies on the same delay ordering as the tick loop.
                    float dt = spot.delay - age;
                    if (dt > LEAD) {
                        // Sorted by delay: nothing further has started yet.
                        break;
                    }
                    // The overlay stays for half a tick past the crumble, then the spot is no
                    // longer drawn.
                    if (dt <= -0.5F) {
                        continue;
                    }
                    // prog is 0 at LEAD ticks out and 1 when reached. For example, dt 4 gives (8 -
                    // 4) / 8 = 0.5.
                    float prog = Mth.m_14036_(
                            (LEAD - dt) / LEAD,
                            0F,
                            1F);
                    // No patch starts before 0.04, so below that nothing would show.
                    if (prog <= 0.04F) {
                        continue;
                    }
                    // The face mask was taken when the wave was planned. Later neighbour changes
                    // do not alter which faces are drawn.
                    for (Direction dir : Direction.values()) {
                        if ((spot.faces & (1 << dir.ordinal())) == 0) {
                            continue;
                        }
                        TextureAtlasSprite sprite =
                                dir == Direction.UP
                                        ? top
                                        : dir == Direction.DOWN ? bottom : side;
                        face(pose, vc, level, spot.pos, dir, sprite, prog);
                    }
                    wrote = true;
                }
            }
        } finally {
            poseStack.m_85849_();
            // The buffer is flushed only when some spot was in its drawing window. That spot may
            // still have had no visible patch.
            if (wrote) {
                BUFFERS.m_109912_(TYPE);
            }
        }
    }

    /**
     * One sandstone face drawn slightly outside the block: a 4x4 grid of
     * patches, each fading in over its own slice of the spot's progress, so
     * the coverage spreads across the face in a hashed, stable pattern.
     */
    private static void face(
            Matrix4f pose,
            VertexConsumer vc,
            ClientLevel level,
            BlockPos pos,
            Direction dir,
            TextureAtlasSprite sprite,
            float prog) {
        // Vanilla's directional shade, so the overlay sits in the block's lighting.
        float shade =
                switch (dir) {
                    case UP -> 1.0F;
                    case NORTH, SOUTH -> 0.8F;
                    case EAST, WEST -> 0.6F;
                    default -> 0.5F;
                };
        // Light is sampled from the neighbour this face looks onto, the side the face is seen
        // from.
        int light = LevelRenderer
                .m_109541_(level, pos.m_121945_(dir));

        // The faces sit 0.0025 outside the block so they do not z-fight with its own faces.
        float e = 0.0025F;
        float x0 = pos.m_123341_() - e;
        float y0 = pos.m_123342_() - e;
        float z0 = pos.m_123343_() - e;
        float x1 = pos.m_123341_() + 1 + e;
        float y1 = pos.m_123342_() + 1 + e;
        float z1 = pos.m_123343_() + 1 + e;

        float su0 = sprite.m_118409_();
        float su1 = sprite.m_118410_();
        float sv0 = sprite.m_118411_();
        float sv1 = sprite.m_118412_();
        float nx = dir.m_122429_();
        float ny = dir.m_122430_();
        float nz = dir.m_122431_();

        // Corner positions for the four quad corners (UV 00, 01, 11, 10),
        // matching the vertex loop's u/v ordering so interpolation is consistent.
        float[][] corner =
                switch (dir) {
                    case UP -> new float[][] {
                            { x0, y1, z0 },
                            { x0, y1, z1 },
                            { x1, y1, z1 },
                            { x1, y1, z0 },
                    };
                    case DOWN -> new float[][] {
                            { x0, y0, z1 },
                            { x0, y0, z0 },
                            { x1, y0, z0 },
                            { x1, y0, z1 },
                    };
                    case NORTH -> new float[][] {
                            { x1, y1, z0 },
                            { x1, y0, z0 },
                            { x0, y0, z0 },
                            { x0, y1, z0 },
                    };
                    case SOUTH -> new float[][] {
                            { x0, y1, z1 },
                            { x0, y0, z1 },
                            { x1, y0, z1 },
                            { x1, y1, z1 },
                    };
                    case WEST -> new float[][] {
                            { x0, y1, z0 },
                            { x0, y0, z0 },
                            { x0, y0, z1 },
                            { x0, y1, z1 },
                    };
                    case EAST -> new float[][] {
                            { x1, y1, z1 },
                            { x1, y0, z1 },
                            { x1, y0, z0 },
                            { x1, y1, z0 },
                    };
                };

        // Coverage grid: each patch appears at its own point of the progress.
        final int div = 4;
        for (int u = 0; u < div; u++) {
            for (int v = 0; v < div; v++) {
                float c = patch(pos, dir, u, v);
                // Patch start spread over 0.04..0.84 of the progress.
                float start = 0.04F + c * 0.80F;
                // Soft fade over 0.14 of the progress instead of a hard pop.
                float cov = Mth.m_14036_(
                        (prog - start) / 0.14F,
                        0F,
                        1F);
                if (cov <= 0F) {
                    continue;
                }
                // Smoothstep of the coverage, capped at 0.97 so the block never disappears
                // entirely under the overlay.
                float alpha = cov * cov * (3F - 2F * cov) * 0.97F;

                // Bilinear positions for this (u,v) patch quad — UV corners at
                // (u/n, v/m), (u/n, (v+1)/m), ((u+1)/n, (v+1)/m), ((u+1)/n, v/m).
                float un = u / (float) div, um = (u + 1) / (float) div;
                float vn = v / (float) div, vm = (v + 1) / (float) div;
                float[][] uv =
                        { { un, vn },
                                { un, vm },
                                { um, vm },
                                { um, vn } };

                for (float[] t : uv) {
                    float tu = t[0];
                    float tv = t[1];
                    // Corner 0 is the origin, corner 3 gives the u direction and corner 1 the v
                    // direction. Corner 2 is implied because each face is a rectangle.
                    float tx = corner[0][0] +
                            (corner[3][0] - corner[0][0]) * tu +
                            (corner[1][0] - corner[0][0]) * tv;
                    float ty = corner[0][1] +
                            (corner[3][1] - corner[0][1]) * tu +
                            (corner[1][1] - corner[0][1]) * tv;
                    float tz = corner[0][2] +
                            (corner[3][2] - corner[0][2]) * tu +
                            (corner[1][2] - corner[0][2]) * tv;
                    vc.m_252986_(pose, tx, ty, tz)
                            .m_85950_(shade, shade, shade, alpha)
                            .m_7421_(
                                    Mth.m_14179_(tu, su0, su1),
                                    Mth.m_14179_(tv, sv0, sv1))
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light)
                            .m_5601_(nx, ny, nz)
                            .m_5752_();
                }
            }
        }
    }

    /**
     * Stable 0..1 value for one coverage patch, hashed from the block, face
     * and patch index.
     */
    private static float patch(BlockPos pos, Direction dir, int u, int v) {
        // The hash depends only on position, face and patch, so a patch fades in at the same point
        // every frame.
        long h = pos.m_121878_() * 0x9E3779B97F4A7C15L
                + dir.ordinal() * 7146057691288625177L
                + (u * 7 + v) * 2232777461L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        // The top 24 bits of the mixed hash divided by 2^24 give a value in [0, 1).
        return ((h ^ (h >>> 29)) >>> 40) / 16_777_216F;
    }

    /** Logging out abandons the waves. */
    @SubscribeEvent
    public static void onLoggingOut(
            ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Cracks are reset before the waves are forgotten. Otherwise no breaker id would remain to
     * remove them.
     */
    private static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (Wave wave : WAVES) {
            for (Spot spot : wave.spots) {
                mc.f_91060_.m_109774_(spot.breaker, spot.pos, -1);
            }
        }
        WAVES.clear();
        waveLevel = null;
    }

}

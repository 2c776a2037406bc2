/*
 * Keeps a short list of coloured light pools on the ground beneath gentleman knights and draws
 * them with a fading glow into the bloom output. Pools come from two paths: the client tick adds a
 * rose-gold pool when an arena knight starts a plunge, and struck adds a gold pool where a heavy
 * strike lands. Both store an encoded move-start key per entity id in SEEN, so each move start
 * lights at most one pool. The tick also expires pools, forgets entities that have left the level
 * and caps the list at eight. render draws the surviving pools each frame.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Lights the ground where a knight's heavy strike or plunge lands. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KnightGroundLight {
    static {
        // Registers render with ShaderCompat's late-pass replay when the class loads; render
        // itself returns at once whenever ShaderCompat.skipStage() is true.
        ShaderCompat.replayInLatePass(KnightGroundLight::render);
    }

    // Reach of a heavy strike from the knight's feet.
    private static final double HEAVY_REACH = 3.6;
    // Pool colours: heavy strikes and plunges.
    private static final float[] GOLD = {1.0F, 0.74F, 0.42F};
    private static final float[] ROSE_GOLD = {1.0F, 0.62F, 0.5F};
    /**
     * Oldest first, so trimming from index 0 in tick drops the oldest pools.
     */
    private static final List<Pool> POOLS = new ArrayList<>();
    /** Entity id → encoded move start we last lit. */
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    /**
     * start is a level game-time tick, life is a length in ticks, and strength is the peak
     * brightness that render scales by GroundLight.decay.
     */
    private record Pool(Vec3 at, long start, double radius, float life, float strength, float[] colour) {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so pools are updated once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, or with ground light switched off, all state is dropped so nothing stale
        // shows when it comes back.
        if (minecraft.f_91073_ == null || !GroundLight.ENABLED) {
            POOLS.clear();
            SEEN.clear();
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // A pool started at tick 100 with life 30 is removed once now reaches 131.
        POOLS.removeIf(pool -> now - pool.start > pool.life);
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof GentlemanKnightEntity knight) || !knight.m_6084_()) continue;
            KnightMove move = knight.move();
            // Packs the move start and move ordinal into one long: a start of 1000 with ordinal 3
            // gives 64003. Keys stay distinct while ordinals are below 64.
            long key = knight.moveStartTick() * 64L + move.ordinal();
            // The key test comes before the plunge test; heavy strikes reach SEEN only through
            // struck.
            if (Long.valueOf(key).equals(SEEN.get(knight.m_19879_()))) continue;
            if (move != KnightMove.PLUNGE || !(knight instanceof ArenaKnightEntity arena)) continue;
            // No mark yet, or a mark far from the knight: light under the knight instead.
            Vec3 mark = arena.markPoint();
            // A mark exactly at x = z = 0 counts as unset. The distance is squared and taken at
            // the mark's own height, so only horizontal distance counts against 8 blocks. The pool
            // always sits at the knight's height.
            Vec3 at = mark.f_82479_ == 0.0 && mark.f_82481_ == 0.0
                    || mark.m_82531_(knight.m_20185_(), mark.f_82480_, knight.m_20189_()) > 8.0 * 8.0
                    ? knight.m_20182_()
                    : new Vec3(mark.f_82479_, knight.m_20186_(), mark.f_82481_);
            // Plunge pool: radius 5.5, 64 ticks of life, strength 0.85.
            POOLS.add(new Pool(at, now, 5.5, 64f, 0.85f, ROSE_GOLD));
            SEEN.put(knight.m_19879_(), key);
        }
        // getEntity returning null means the entity has left the level, so its key is no longer
        // needed.
        SEEN.keySet().removeIf(id -> minecraft.f_91073_.m_6815_(id) == null);
        while (POOLS.size() > 8) POOLS.remove(0);
    }

    /** Lights the ground where a heavy strike landed; the point is given relative to the camera. */
    static void struck(GentlemanKnightEntity knight, Vector3f windup) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!GroundLight.ENABLED || minecraft.f_91073_ == null) return;
        // Uses the same key scheme as tick, so repeated calls during one heavy strike light only
        // one pool.
        long key = knight.moveStartTick() * 64L + KnightMove.HEAVY.ordinal();
        if (Long.valueOf(key).equals(SEEN.get(knight.m_19879_()))) return;
        // Turn the camera-space point into a world position.
        Camera camera = minecraft.f_91063_.m_109153_();
        // Pitch around X and yaw plus 180 around Y build the camera's view rotation; conjugating
        // it maps the camera-relative vector back onto world axes before it is added to the camera
        // position.
        Vector3f forward = new Quaternionf()
                .rotationX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180))
                .conjugate().transform(new Vector3f(windup));
        Vec3 at = camera.m_90583_().m_82520_(forward.x, forward.y, forward.z);
        // 51.84 is 7.2 squared, twice HEAVY_REACH, so points more than 7.2 blocks from the knight
        // light nothing.
        if (at.m_82557_(knight.m_20182_()) > 51.84) return;
        // The strike's x and z are kept, but the height is the knight's, so the pool lies on the
        // knight's ground. It has radius 3.2 and 30 ticks of life.
        POOLS.add(new Pool(new Vec3(at.f_82479_, knight.m_20186_(), at.f_82481_),
                minecraft.f_91073_.m_46467_(), 3.2, 30f, 0.75f, GOLD));
        SEEN.put(knight.m_19879_(), key);
    }

    /** Render type for the light pools, drawn into the bloom output. */
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Extending RenderType gives this factory access to RenderType's protected state shards.
         * The pools are drawn as quads whose output target is Bloom.output().
         */
        static RenderType create() {
            return RenderType.m_173215_("knight_ground_light", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 16384, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    private static final RenderType GLOW = Glow.create();

    /**
     * A private buffer source with its own builder for GLOW, so ending the GLOW batch flushes only
     * these pools.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(16384)), new BufferBuilder(256));

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || POOLS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        // Translating by minus the camera position lets pools keep world coordinates while
        // vertices end up camera-relative.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f frame = LevelStageMatrix.forStage(pose);
            VertexConsumer glow = BUFFERS.m_6299_(GLOW);
            // Adding the partial tick makes the fade smooth between ticks.
            double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
            for (Pool pool : POOLS) {
                double since = time - pool.start;
                // Pools are removed only on tick, so one that has expired between ticks is skipped
                // here, as is one whose start lies ahead.
                if (since < 0 || since > pool.life) continue;
                GroundLight.draw(minecraft.f_91073_, pool.at, pool.radius, pool.colour,
                        pool.strength * GroundLight.decay(since, pool.life), glow, frame);
            }
        } finally {
            // Popping the pose and flushing in finally keeps the pose stack balanced and the
            // buffer empty even if a draw throws.
            pose.m_85849_();
            BUFFERS.m_109912_(GLOW);
        }
    }

    private KnightGroundLight() {
    }
}

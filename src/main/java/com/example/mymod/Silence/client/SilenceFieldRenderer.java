/*
 * Renders the field visuals around a player holding a SilenceShieldItem in the off hand: falling
 * snow inside a sphere of RADIUS, a Fresnel-shaded shell, a wavefront that expands while the field
 * opens, and halos on projectiles held still inside it. Drawing happens either at AFTER_WEATHER
 * or, when ShaderCompat defers world effects, on its LateWorld event. Both paths call render,
 * which builds one Paint over the private LIGHT buffer and feeds each shape helper world-space
 * positions under a camera-relative translation. CAUGHT stores the game time at which each held
 * projectile was first seen, and is pruned every frame to the ids seen in that frame.
 */
package com.example.mymod.Silence.client;

import com.example.mymod.Silence.SilenceShieldItem;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 绝对静域的世界级视觉：持盾玩家周围的飘雪、球壳与展开波前，以及域内被定住的弹射物的悬停光环。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SilenceFieldRenderer {
    /** 无纹理、加色半透明的顶点渲染类型（闪电着色器）。 */
    private static final RenderType LIGHT = Light.create();
    /**
     * A private buffer source: LIGHT gets its own builder of 1<<17 bytes, and any other render
     * type falls back to the shared 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            LIGHT, new BufferBuilder(1 << 17)),
            new BufferBuilder(256));

    private static final double RADIUS = 8.0;
    /**
     * Number of snow motes drawn per shield holder each frame.
     */
    private static final int SNOW = 150;
    /** entityId → 客户端首次看到其被定住时的 gameTime。 */
    private static final Int2LongOpenHashMap CAUGHT = new Int2LongOpenHashMap();

    private SilenceFieldRenderer() {}

    /**
     * Subclasses RenderType so that create() can use the composite-state shard fields inherited
     * from RenderType; the constructor only forwards and is not called here.
     */
    private static final class Light extends RenderType {
        private Light(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean sort, Runnable set, Runnable clear) {
            super(n, f, m, s, c, sort, set, clear);
        }

        static RenderType create() {
            // Vertices written through Paint.v carry only position and colour, so the vertex
            // format given here has to match that layout.
            return RenderType.m_173215_("silence_field",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 17, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Requires that m_6084_ and m_6117_ both hold, that the active hand is OFF_HAND, and that the
     * stack holds a SilenceShieldItem. A stack with no tag passes; a tagged stack passes only when
     * its "mymod:is_broken" flag is false.
     */
    public static boolean holding(Player p) {
        return p.m_6084_() && p.m_6117_() && p.m_7655_() == InteractionHand.OFF_HAND
                && p.m_21211_().m_41720_() instanceof SilenceShieldItem
                && (p.m_21211_().m_41783_() == null
                || !p.m_21211_().m_41783_().m_128471_("mymod:is_broken"));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        // 延后绘制时改由 LateWorld 事件接管
        render(e.getPoseStack(), e.getCamera(), e.getPartialTick());
    }

    /**
     * Draws unconditionally on each LateWorld event, using that event's pose, camera and partial
     * tick.
     */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld e) {
        render(e.levelPose(), e.camera(), e.partialTick());
    }

    private static void render(PoseStack poseStack, Camera cam, float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // With no level, any recorded catch times belong to a world that is gone, so they are
            // dropped.
            CAUGHT.clear();
            return;
        }
        Vec3 c = cam.m_90583_();
        boolean any = false;
        poseStack.m_85836_();
        poseStack.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
        try {
            // The matrix comes from LevelStageMatrix for the translated pose, so Paint can take
            // raw world coordinates.
            Matrix4f mtx = LevelStageMatrix.forStage(poseStack);
            VertexConsumer out = BUFFERS.m_6299_(LIGHT);
            Paint paint = new Paint(out, mtx, c,
                    new Vec3(cam.m_252775_()), new Vec3(cam.m_253028_()));
            double t = level.m_46467_() + partialTick;
            // Shared across all owners, so a projectile inside two overlapping fields gets only
            // one halo.
            Set<Integer> seen = new HashSet<>();

            for (Player owner : level.m_6907_()) {
                if (!holding(owner)) continue;
                Vec3 center = owner.m_20318_(partialTick).m_82520_(0, owner.m_20206_() * 0.5, 0);
                // Owners beyond this squared-distance cutoff from the camera are skipped, and do
                // not set any.
                if (owner.m_20238_(c) > 6400.0) continue;
                any = true;

                // 入场展开：8 tick 内由球心向外铺满
                float deploy = Mth.m_14036_((owner.m_21252_() + partialTick)
                        / 8.0f, 0f, 1f);
                // Smoothstep of the 0..1 deploy ratio. At 2 ticks the ratio is 0.25, giving
                // 0.0625*(3-0.5)=0.156; at 4 ticks it is 0.5, giving 0.5.
                float dd = deploy * deploy * (3f - 2f * deploy);

                // The owner's entity id seeds the snow, so each holder gets a stable, distinct
                // pattern.
                snow(paint, center, t, owner.m_19879_(), dd);
                skin(paint, center, dd);

                float t01 = owner.m_21252_() + partialTick;
                if (t01 < 14.0f) {
                    // The wavefront plays only during the first 14 ticks of the owner's counter,
                    // with progress running from 0 to 1.
                    front(paint, center, t01 / 14.0f);
                }

                // Projectiles are searched in the owner's bounding box inflated by RADIUS, which
                // is a box rather than the sphere that is drawn.
                for (Entity en : level.m_6249_(owner, owner.m_20191_().m_82400_(RADIUS),
                        en -> en instanceof Projectile)) {
                    if (!(en instanceof Projectile proj)) continue;
                    if (en instanceof ThunderTridentEntity) continue; // 三叉戟另有专门渲染
                    // Only projectiles for which m_20068_ is true, and whose squared speed is at
                    // most 1e-4, count as held.
                    if (!proj.m_20068_() || proj.m_20184_().m_82556_() > 1.0e-4) continue;
                    if (!seen.add(en.m_19879_())) continue;
                    // Records the whole game time on first sight; t - caughtAt is therefore
                    // elapsed ticks plus the partial tick, which drives the 12-tick catch ring in
                    // held.
                    long caughtAt = CAUGHT.computeIfAbsent(en.m_19879_(), id -> level.m_46467_());
                    held(paint, en.m_20318_(partialTick).m_82520_(0, en.m_20206_() * 0.5, 0), t,
                            t - caughtAt, en.m_19879_());
                }
            }
            // Any id not seen this frame is forgotten, so a projectile that leaves the field and
            // is held again restarts its catch animation.
            CAUGHT.keySet().removeIf(id -> !seen.contains(id));
        } finally {
            poseStack.m_85849_();
            // The pose pop sits in finally so that an exception in a helper cannot leave the
            // caller's stack unbalanced; LIGHT is flushed only when some owner was drawn.
            if (any) BUFFERS.m_109912_(LIGHT);
        }
    }

    /** 世界坐标顶点写入助手。 */
    private record Paint(VertexConsumer out, Matrix4f m, Vec3 camera, Vec3 left, Vec3 up) {
        /**
         * Clamps alpha to [0,1]; helpers can compute small negative or over-one values, such as
         * the snow flicker term times the other factors.
         */
        void v(Vec3 p, float r, float g, float b, float a) {
            out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
        }

        /** 中心亮十字拉成的菱形粒子。 */
        void mote(Vec3 p, double s, float r, float g, float b, float a) {
            // Each mote is four quads that share the bright centre vertex and fan out to the
            // transparent up, left, down and right tips, forming a diamond whose glow fades
            // outward; near-invisible motes are skipped.
            if (a <= 0.01f) return;
            Vec3 lt = left.m_82490_(s);
            Vec3 up2 = up.m_82490_(s);
            v(p, r, g, b, a);
            v(p.m_82549_(up2), r, g, b, 0f);
            v(p.m_82549_(lt), r, g, b, 0f);
            v(p, r, g, b, a);
            v(p, r, g, b, a);
            v(p.m_82546_(up2), r, g, b, 0f);
            v(p.m_82546_(lt), r, g, b, 0f);
            v(p, r, g, b, a);
            v(p, r, g, b, a);
            v(p.m_82549_(up2), r, g, b, 0f);
            v(p.m_82546_(lt), r, g, b, 0f);
            v(p, r, g, b, a);
            v(p, r, g, b, a);
            v(p.m_82546_(up2), r, g, b, 0f);
            v(p.m_82549_(lt), r, g, b, 0f);
            v(p, r, g, b, a);
        }

        /** 面向相机的圆环，向内外两侧渐隐出发光厚度。 */
        void ring(Vec3 c, double r, double width, float rr, float gg, float bb, float a) {
            // Draws 28 camera-facing segments, each as two quads: one fading inward to r-width and
            // one fading outward to r+width, with full alpha on the radius r itself.
            if (a <= 0.01f) return;
            int seg = 28;
            for (int i = 0; i < seg; i++) {
                double t0 = Math.PI * 2 * i / seg;
                double t1 = Math.PI * 2 * (i + 1) / seg;
                Vec3 d0 = left.m_82490_(Math.cos(t0)).m_82549_(up.m_82490_(Math.sin(t0)));
                Vec3 d1 = left.m_82490_(Math.cos(t1)).m_82549_(up.m_82490_(Math.sin(t1)));
                for (int side = -1; side <= 1; side += 2) {
                    v(c.m_82549_(d0.m_82490_(r)), rr, gg, bb, a);
                    v(c.m_82549_(d0.m_82490_(r + side * width)), rr, gg, bb, 0f);
                    v(c.m_82549_(d1.m_82490_(r + side * width)), rr, gg, bb, 0f);
                    v(c.m_82549_(d1.m_82490_(r)), rr, gg, bb, a);
                }
            }
        }
    }

    /** 球内缓慢下落、左右摇摆的雪点；靠近球壳或相机时渐隐。 */
    private static void snow(Paint p, Vec3 c, double t, int seed, float opacity) {
        // Each mote takes three hashes from seed*7919 + i*3 + k. h0 sets the angle,
        // sqrt(h1)*RADIUS spreads points evenly over the disc's area, and h2 sets fall speed,
        // phase and size.
        for (int i = 0; i < SNOW; i++) {
            double h0 = hash(seed * 7919 + i * 3);
            double h1 = hash(seed * 7919 + i * 3 + 1);
            double h2 = hash(seed * 7919 + i * 3 + 2);
            double ang = h0 * Math.PI * 2;
            double rad = Math.sqrt(h1) * RADIUS;
            // The fall is wrapped into (-RADIUS, RADIUS]. With h2=0.5, speed is 0.013 per tick and
            // the phase is 8, so y=0 at t=0 and y=-1.3 at t=100; once the sum reaches 16 the mote
            // jumps back to the top.
            double y = RADIUS - (t * (0.008 + 0.01 * h2) + h2 * 2 * RADIUS) % (RADIUS * 2);
            double sway = Math.sin(t * 0.013 + i) * 0.35;
            Vec3 pt = c.m_82520_(Math.cos(ang) * rad + sway, y,
                    Math.sin(ang) * rad + Math.cos(t * 0.011 + i * 1.7) * 0.35);
            double edge = pt.m_82554_(c) / RADIUS;
            // Motes whose sway carries them outside the sphere are dropped, and those inside fade
            // by 1-edge⁴ as they near the shell.
            if (edge >= 1.0) continue;
            double camDist = pt.m_82554_(p.camera);
            // Motes within 0.5 of the camera are skipped, and the last factor ramps alpha from 0
            // at 0.5 blocks to 1 at 2.0 blocks.
            if (camDist < 0.5) continue;
            p.mote(pt, 0.035 + 0.04 * h2, 0.62f, 0.86f, 0.9f,
                    0.55f * (float) (1.0 - Math.pow(edge, 4.0))
                    * (0.75f + 0.25f * Mth.m_14031_((float) (t * 0.05 + i * 2.3))) * opacity
                    * (float) Math.min(1.0, (camDist - 0.5) / 1.5));
        }
    }

    /** 球壳：按法线与视线夹角做菲涅尔，轮廓边最实、正对相机处最淡。 */
    private static void skin(Paint p, Vec3 c, float opacity) {
        Vec3 toCam = p.camera.m_82546_(c);
        // Skips the shell once the camera is within 7.2 of the centre, just inside RADIUS.
        if (toCam.m_82553_() < 7.2) return; // 相机贴近球壳或在球内时不画外壳
        int rings = 14;
        int seg = 32;
        for (int i = 0; i < rings; i++) {
            double t0 = Math.PI * i / rings;
            double t1 = Math.PI * (i + 1) / rings;
            for (int j = 0; j < seg; j++) {
                double a0 = Math.PI * 2 * j / seg;
                double a1 = Math.PI * 2 * (j + 1) / seg;
                Vec3[] quad = {dir(t0, a0), dir(t1, a0), dir(t1, a1), dir(t0, a1)};
                for (Vec3 d : quad) {
                    // The shell radius is RADIUS*opacity, so it grows with the smoothstep deploy
                    // value.
                    Vec3 pt = c.m_82549_(d.m_82490_(RADIUS * opacity));
                    double hit = d.m_82526_(p.camera.m_82546_(pt).m_82541_());
                    // hit is the cosine between the outward normal and the direction to the
                    // camera, and alpha is 0.4*(1-|hit|)³. An edge-on point gives 0.4, hit=0.5
                    // gives 0.05, and a point facing the camera gives 0.
                    p.v(pt, 0.2f, 0.55f, 0.62f, 0.4f * (float) Math.pow(1.0 - Math.abs(hit), 3.0) * opacity);
                }
            }
        }
    }

    /**
     * Unit vector from polar angle theta, measured from +Y, and azimuth phi; theta from 0 to π
     * sweeps the shell from top to bottom.
     */
    private static Vec3 dir(double theta, double phi) {
        return new Vec3(Math.sin(theta) * Math.cos(phi), Math.cos(theta),
                Math.sin(theta) * Math.sin(phi));
    }

    /** 展开波前：自持盾者中心向外扩张的水平光环，随进度淡出。 */
    private static void front(Paint p, Vec3 center, float f01) {
        // Ease-out cubic radius from 0.6 to 8.0 (RADIUS); at f01=0.5 it is 0.6+7.4*0.875 = 7.075,
        // while alpha falls linearly from 0.35 to 0.
        double r = 0.6 + 7.4 * (1.0 - Math.pow(1 - f01, 3));
        float a = 0.35f * (1 - f01);
        int seg = 64;
        // The vertical fade band grows from 0.5 to 1.1 as the front expands, and is drawn both
        // above and below the ring.
        double sag = 0.5 + 0.6 * f01;
        for (int i = 0; i < seg; i++) {
            double t0 = Math.PI * 2 * i / seg;
            double t1 = Math.PI * 2 * (i + 1) / seg;
            Vec3 d0 = new Vec3(Math.cos(t0) * r, 0, Math.sin(t0) * r);
            Vec3 d1 = new Vec3(Math.cos(t1) * r, 0, Math.sin(t1) * r);
            for (int side = -1; side <= 1; side += 2) {
                p.v(center.m_82549_(d0), 0.3f, 0.7f, 0.78f, a);
                p.v(center.m_82549_(d0).m_82520_(0, side * sag, 0), 0.3f, 0.7f, 0.78f, 0f);
                p.v(center.m_82549_(d1).m_82520_(0, side * sag, 0), 0.3f, 0.7f, 0.78f, 0f);
                p.v(center.m_82549_(d1), 0.3f, 0.7f, 0.78f, a);
            }
        }
    }

    /** 被定住的弹射物：细环 + 中心微光 + 周期扩散脉冲；刚被定住的 12 tick 内另画一圈扩张环。 */
    private static void held(Paint p, Vec3 c, double t, double holding, int entId) {
        p.ring(c, 0.28, 0.035, 0.7f, 0.9f, 0.95f, 0.45f);
        p.mote(c, 0.12, 0.6f, 0.85f, 0.9f, 0.35f);
        // A 45-tick pulse cycle, with each entity offset by id*13.7 so neighbouring projectiles do
        // not pulse in step. For example, t=100 and id=2 give 127.4 % 45 = 37.4, so stagger is
        // about 0.83, radius about 1.05 and alpha about 0.011.
        double stagger = ((t + entId * 13.7) % 45) / 45.0;
        double er = 0.3 + stagger * 0.9;
        p.ring(c, er, 0.05 + 0.06 * stagger, 0.45f, 0.78f, 0.85f,
                (float) (0.4 * (1 - stagger) * (1 - stagger)));

        if (holding < 12) {
            double prog = holding / 12.0;
            // During the first 12 ticks after capture, a ring eases out from 0.2 to 1.8 while its
            // alpha drops linearly from 0.7 to 0.
            double cr = 0.2 + 1.6 * (1 - Math.pow(1 - prog, 3));
            p.ring(c, cr, 0.12, 0.75f, 0.95f, 1f, (float) (0.7 * (1 - prog)));
        }
    }

    /** 把整数种子混合哈希映射到 [0,1)。 */
    private static double hash(int seed) {
        // The int seed is widened to long before the multiply, then mixed with xor-shifts; the top
        // 53 bits are scaled by 2^-53 so the result lies in [0,1).
        long z = seed * -7046029254386353131L;
        z = (z ^ (z >>> 31)) * -4658895280553007687L;
        z = z ^ (z >>> 29);
        return (z >>> 11) * (1.0 / (1L << 53));
    }
}

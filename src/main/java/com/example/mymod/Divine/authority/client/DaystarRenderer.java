/*
 * Hides the model and first-person hand of any player that ClientAuthority flags. In their place
 * it draws a camera-facing sky disc with gold rims and halos, light beams to the ground, expanding
 * wake rings, and a light patch on the ground. The client tick keeps one deque of wake rings per
 * flagged player, and rendering reads those deques. Rendering runs either at the after-weather
 * level stage or on ShaderCompat's late event. It writes every player's geometry into two shared
 * buffers and flushes both once at the end. The ground patch is drawn before the first-person
 * skip, so it also shows under the viewer.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 日车的可见形体。玩家模型与手不画，改画一扇"窗"：
 *
 *   窗     面向相机的圆盘，按方向渐变的天空色加滚动的噪声云。
 *   边缘   两圈金线（外圈随时间转动并留出缺口），外加光晕与大片微光。
 *   光束   从身体下方向地面倾泻的几道渐淡光束。
 *   正午   身体正下方地面上的光斑，沿高度落差画出垂下的侧面。
 *   航迹   {@link #WAKES} 按实际移动记录的金环，向外扩散并淡出。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DaystarRenderer {

    /** 航迹环：位置与生成时的游戏时间 */
    private record WakeRing(Vec3 at, double born) {
    }

    // ---- 本地渲染类型 ----
    private static final class Types extends RenderType {
        /**
         * Extending RenderType gives make access to the protected state fields; this constructor
         * only forwards to super.
         */
        private Types(String name, VertexFormat f, VertexFormat.Mode mode, int size, boolean crumble, boolean sort,
                Runnable enter, Runnable exit) {
            super(name, f, mode, size, crumble, sort, enter, exit);
        }

        /**
         * Builds a QUADS type with a 65536-byte buffer and no sorting. The additive flag switches
         * three state slots and sends output to Bloom.output() instead of the default target.
         */
        static RenderType make(String name, boolean additive) {
            return RenderType.m_173215_(
                    name,
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(additive ? f_110136_ : f_110134_)
                            .m_110661_(f_110110_)
                            .m_110675_(additive ? Bloom.output() : f_110123_)
                            .m_110663_(f_110113_)
                            .m_110687_(additive ? f_110115_ : f_110114_)
                            .m_110691_(false));
        }
    }

    /** 窗的本体 */
    private static final RenderType BODY = Types.make("daystar_body", false);

    /** 发光部分，输出到 Bloom */
    private static final RenderType LIGHT = Types.make("daystar_light", true);
    /**
     * Both types get fixed buffers, LIGHT four times larger since rims, halos, beams, wakes and
     * the ground patch all go there. Other types fall back to the 256-byte builder. Nothing
     * reaches the screen until render calls endBatch.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(BODY, new BufferBuilder(65536),
                    LIGHT, new BufferBuilder(65536 * 4)),
            new BufferBuilder(256));

    // ---- 调色 ----
    private static final float[] ZENITH = {0.20f, 0.45f, 0.92f};
    /**
     * Colours are RGB in 0..1. ZENITH and HORIZON are blended in skyVertex; the rest feed Paint.v
     * or noonVertex, where they are scaled by an alpha factor.
     */
    private static final float[] HORIZON = {0.80f, 0.90f, 1.00f};
    private static final float[] CLOUD = {1.00f, 1.00f, 1.00f};
    private static final float[] GOLD = {1.00f, 0.84f, 0.50f};
    private static final float[] SPILL = {1.00f, 0.93f, 0.78f};
    private static final float[] NOON = {1.00f, 0.90f, 0.66f};

    /** 窗的半径 */
    private static final double RADIUS = 1.35;

    /**
     * Delegates to ClientAuthority using the same integer key that WAKES is indexed by.
     */
    private static boolean isStar(Player p) {
        return ClientAuthority.isDaystar(p.m_19879_());
    }

    /** 日车不画玩家模型 */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre e) {
        // Cancelling the pre-event skips the whole vanilla player model for flagged players.
        if (isStar(e.getEntity()))
            e.setCanceled(true);
    }

    /** 第一人称也不画手 */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        var mc = Minecraft.m_91087_();
        // Only the local player's flag matters here; with no local player the hand renders
        // normally.
        if (mc.f_91074_ != null && isStar(mc.f_91074_))
            e.setCanceled(true);
    }

    /**
     * WAKE_LIFE is measured on the same clock as render's t, and WAKE_SPACING is in blocks.
     * Spacing is compared squared against a squared distance.
     */
    private static final double WAKE_LIFE = 24.0;
    private static final double WAKE_SPACING = 1.6;
    /**
     * Each deque keeps the newest ring at the head and the oldest at the tail, so birth times
     * decrease from head to tail.
     */
    private static final Map<Integer, Deque<WakeRing>> WAKES = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Filtering to END makes the body run once per tick rather than twice.
        if (e.phase != TickEvent.Phase.END)
            return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level, every stored wake is dropped, so none survive into the next level.
        if (level == null) {
            WAKES.clear();
            return;
        }
        // The +1 keeps a new ring hidden for the rest of this tick. With a clock of 100 the ring
        // is born at 101; a frame at 100 plus partial 0.5 gets age -0.5, which wake skips. Fading
        // in starts once the clock reaches 101.
        double now = level.m_46467_() + 1.0;
        for (Player p : level.m_6907_()) {
            if (!isStar(p))
                continue;
            Deque<WakeRing> wake = WAKES.computeIfAbsent(p.m_19879_(), k -> new ArrayDeque<>());
            Vec3 at = centre(p, 1f);
            // A ring is added only after the centre moves more than 1.6 blocks from the newest
            // ring, or when the deque is empty. A player standing still adds nothing, and their
            // old rings expire.
            if (wake.isEmpty() || wake.peekFirst().at.m_82557_(at) > WAKE_SPACING * WAKE_SPACING)
                wake.addFirst(new WakeRing(at, now));
            // Because the oldest rings sit at the tail, trimming from there stops at the first
            // ring still younger than WAKE_LIFE.
            while (!wake.isEmpty() && now - wake.peekLast().born > WAKE_LIFE)
                wake.removeLast();
        }
        Iterator<Map.Entry<Integer, Deque<WakeRing>>> it = WAKES.entrySet().iterator();
        while (it.hasNext()) {
            // Entries whose key is no longer flagged are removed even if that player was never
            // seen in this pass.
            if (!ClientAuthority.isDaystar(it.next().getKey()))
                it.remove();
        }
    }

    /** 身体中心 */
    private static Vec3 centre(Player p, float pt) {
        // Takes the position at partial tick pt and raises it by half of m_20206_().
        return p.m_20318_(pt).m_82520_(0.0, p.m_20206_() * 0.5, 0.0);
    }

    // ============================ 绘制 ============================

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        // Any other stage returns at once, so drawing happens at most once per level pass from
        // this handler.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
            return;
        // 需要延后绘制时改由 LateWorld 事件画
        if (ShaderCompat.deferWorldFx())
            return;
        render(e.getPoseStack(), e.getCamera(), e.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld e) {
        // Receives the pose, camera and partial tick from ShaderCompat's late event instead of the
        // stage event.
        render(e.levelPose(), e.camera(), e.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float pt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // An empty daystar set skips all work, including the matrix lookup.
        if (level == null || ClientAuthority.daystars().isEmpty()) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        // Every vertex is later written relative to cam through this matrix.
        Matrix4f mat = LevelStageMatrix.forStage(pose);
        double t = level.m_46467_() + pt;
        // Example: a brightness value of 0.6 gives (0.6-0.2)/0.8 = 0.5, so night is 0.5. Values at
        // or below 0.2 give night 1, and values of 1.0 give night 0.
        float night = 1f - Mth.m_14036_((level.m_104805_(pt) - 0.20f) / 0.8f, 0f, 1f);

        // These two camera axes span the plane that Paint.inPlane draws in, so every disc and ring
        // faces the viewer.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();

        boolean drew = false;
        for (Player p : level.m_6907_()) {
            if (!isStar(p))
                continue;
            Vec3 c = centre(p, pt);
            // Players more than 512 blocks from the camera are skipped; the comparison is done on
            // squared distance.
            if (c.m_82557_(cam) > 512.0 * 512.0)
                continue;
            // drew is set before the first-person skip, so the ground patch written by noon still
            // gets flushed.
            drew = true;
            noon(mat, level, c, cam, night);
            // 第一人称下不画自身的窗，免得盖住整个画面
            if (p == camera.m_90592_()
                    && !camera.m_90594_()) {
                continue;
            }
            // Each Paint wraps the same two shared buffers; only the captured matrix, camera and
            // axes differ.
            var paint = new Paint(BUFFERS.m_6299_(BODY), BUFFERS.m_6299_(LIGHT), mat, cam, left, up);
            window(paint, c, cam, t);
            rim(paint, c, t, night);
            pour(paint, level, c, t, night);
            wake(paint, WAKES.get(p.m_19879_()), t);
        }
        // Flushing only when something was queued avoids touching render state on empty frames.
        // BODY is flushed before LIGHT.
        if (drew) {
            RenderSystem.depthMask(true);
            BUFFERS.m_109912_(BODY);
            BUFFERS.m_109912_(LIGHT);
        }
    }

    // ================= 窗 =================

    /** 绘制上下文：两个缓冲、矩阵、相机位置和屏幕左/上基向量 */
    private static final class Paint {
        final VertexConsumer body, light;
        final Matrix4f mat;
        final double cx, cy, cz;
        final Vector3f left, up;

        /**
         * The camera coordinates are kept as doubles, so vertex offsets are subtracted in double
         * precision before the float cast. This keeps precision far from the world origin.
         */
        Paint(VertexConsumer body, VertexConsumer light, Matrix4f mat, Vec3 cam, Vector3f left, Vector3f up) {
            this.body = body;
            this.light = light;
            this.mat = mat;
            cx = cam.f_82479_;
            cy = cam.f_82480_;
            cz = cam.f_82481_;
            this.left = left;
            this.up = up;
        }

        /**
         * Angle 0 lands at c + left·r, and angle π/2 at c + up·r.
         */
        Vec3 inPlane(Vec3 c, double angle, double r) {
            double ca = Math.cos(angle) * r, sa = Math.sin(angle) * r;
            return new Vec3(
                    c.f_82479_ + left.x() * ca + up.x() * sa,
                    c.f_82480_ + left.y() * ca + up.y() * sa,
                    c.f_82481_ + left.z() * ca + up.z() * sa);
        }

        /**
         * Writes only to the LIGHT buffer. The colour is premultiplied by a and alpha is fixed at
         * 1, so a = 0 produces black, which adds nothing under additive blending.
         */
        void v(double x, double y, double z, float[] col, float a) {
            light.m_252986_(mat, (float) (x - cx), (float) (y - cy), (float) (z - cz))
                    .m_85950_(col[0] * a, col[1] * a, col[2] * a, 1f).m_5752_();
        }

        /** 平面上中心亮、边缘淡的圆盘 */
        void dot(Vec3 c, double r, float[] col, float a) {
            // Each of the 16 quads repeats the centre vertex, which collapses it into a triangle
            // fan slice: bright at the centre, zero at the rim.
            final int n = 16;
            for (int i = 0; i < n; i++) {
                Vec3 p0 = inPlane(c, Math.PI * 2 * i / n, r);
                Vec3 p1 = inPlane(c, Math.PI * 2 * (i + 1) / n, r);
                v(c.f_82479_, c.f_82480_, c.f_82481_, col, a);
                v(p0.f_82479_, p0.f_82480_, p0.f_82481_, col, 0);
                v(p1.f_82479_, p1.f_82480_, p1.f_82481_, col, 0);
                v(c.f_82479_, c.f_82480_, c.f_82481_, col, a);
            }
        }

        /**
         * gap is an arc length, and dividing it by r turns it into an angle. Example: gap 0.2 at r
         * 2 offsets each base corner by 0.05 rad. Both quads repeat the tip vertex, so each is
         * drawn as a triangle.
         */
        void ray(Vec3 c, double a, double r, double tip, double gap, float[] col, float w) {
            Vec3 l = inPlane(c, a - gap / r * 0.5, r);
            Vec3 rr = inPlane(c, a + gap / r * 0.5, r);
            Vec3 e = inPlane(c, a, tip);
            Vec3 b = inPlane(c, a, r);
            v(l.f_82479_, l.f_82480_, l.f_82481_, col, w * 0.4f);
            v(b.f_82479_, b.f_82480_, b.f_82481_, col, w);
            v(e.f_82479_, e.f_82480_, e.f_82481_, col, 0);
            v(e.f_82479_, e.f_82480_, e.f_82481_, col, 0);
            v(b.f_82479_, b.f_82480_, b.f_82481_, col, w);
            v(rr.f_82479_, rr.f_82480_, rr.f_82481_, col, w * 0.4f);
            v(e.f_82479_, e.f_82480_, e.f_82481_, col, 0);
            v(e.f_82479_, e.f_82480_, e.f_82481_, col, 0);
        }

        /** 平面上由内向外渐淡的圆环 */
        void ring(Vec3 c, double ri, double ro, float[] col, float a) {
            // Inner vertices carry alpha a and outer vertices carry 0. Forty segments approximate
            // the circle.
            final int n = 40;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                double a1 = Math.PI * 2 * (i + 1) / n;
                Vec3 i0 = inPlane(c, a0, ri), i1 = inPlane(c, a1, ri);
                Vec3 o1 = inPlane(c, a1, ro), o0 = inPlane(c, a0, ro);
                v(i0.f_82479_, i0.f_82480_, i0.f_82481_, col, a);
                v(o0.f_82479_, o0.f_82480_, o0.f_82481_, col, 0);
                v(o1.f_82479_, o1.f_82480_, o1.f_82481_, col, 0);
                v(i1.f_82479_, i1.f_82480_, i1.f_82481_, col, a);
            }
        }

        /** 从 top 到 bot 的渐淡光束 */
        void beam(Vec3 top, Vec3 bot, double wTop, double wBot, float[] col, float a) {
            // 垂直于视线、两端异宽的光带
            double dx = bot.f_82479_ - top.f_82479_, dy = bot.f_82480_ - top.f_82480_,
                    dz = bot.f_82481_ - top.f_82481_;
            // The midpoint relative to the camera serves as the viewing direction.
            double mx = (top.f_82479_ + bot.f_82479_) * 0.5 - cx, my = (top.f_82480_ + bot.f_82480_) * 0.5 - cy,
                    mz = (top.f_82481_ + bot.f_82481_) * 0.5 - cz;
            // Crossing the beam axis with the view line gives a width direction that faces the
            // viewer.
            double px = dy * mz - dz * my, py = dz * mx - dx * mz, pz = dx * my - dy * mx;
            double len = Math.sqrt(px * px + py * py + pz * pz);
            // A beam of zero length, or one pointing straight at the camera, has no width
            // direction and is skipped.
            if (len < 1e-9)
                return;
            px /= len;
            py /= len;
            pz /= len;
            // One quad is drawn on each side. The centre edge fades from a at the top to 15% of a
            // at the bottom, and the outer edges are 0.
            for (int side = -1; side <= 1; side += 2) {
                v(top.f_82479_, top.f_82480_, top.f_82481_, col, a);
                v(top.f_82479_ + px * wTop * side, top.f_82480_ + py * wTop * side, top.f_82481_ + pz * wTop * side,
                        col, 0);
                v(bot.f_82479_ + px * wBot * side, bot.f_82480_ + py * wBot * side, bot.f_82481_ + pz * wBot * side,
                        col, 0);
                v(bot.f_82479_, bot.f_82480_, bot.f_82481_, col, a * 0.15f);
            }
        }

        /**
         * w is the half width. Two mirrored quads are brightest along the segment and fade to 0 at
         * ±w.
         */
        void line(Vec3 a, Vec3 b, double w, float[] col, float al) {
            double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
            double mx = (a.f_82479_ + b.f_82479_) * 0.5 - cx;
            double my = (a.f_82480_ + b.f_82480_) * 0.5 - cy;
            double mz = (a.f_82481_ + b.f_82481_) * 0.5 - cz;
            // cross(线段轴, 观察线): 与两者都垂直的"宽度方向"
            double px = dy * mz - dz * my, py = dz * mx - dx * mz, pz = dx * my - dy * mx;
            double len = Math.sqrt(px * px + py * py + pz * pz);
            if (len < 1e-9)
                return;
            // Normalising and scaling in one step makes the offset exactly w long.
            double ox = px * (w / len), oy = py * (w / len), oz = pz * (w / len);
            v(a.f_82479_ - ox, a.f_82480_ - oy, a.f_82481_ - oz, col, 0f);
            v(a.f_82479_, a.f_82480_, a.f_82481_, col, al);
            v(b.f_82479_, b.f_82480_, b.f_82481_, col, al);
            v(b.f_82479_ - ox, b.f_82480_ - oy, b.f_82481_ - oz, col, 0f);
            v(a.f_82479_, a.f_82480_, a.f_82481_, col, al);
            v(a.f_82479_ + ox, a.f_82480_ + oy, a.f_82481_ + oz, col, 0f);
            v(b.f_82479_ + ox, b.f_82480_ + oy, b.f_82481_ + oz, col, 0f);
            v(b.f_82479_, b.f_82480_, b.f_82481_, col, al);
        }
    }

    /**
     * 9 rings × 36 sectors give 324 quads. The innermost ring has r0 = 0, so its quads collapse to
     * triangles at the centre.
     */
    private static void window(Paint p, Vec3 c, Vec3 cam, double t) {
        final int layers = 9, segs = 36;
        // 按环与扇区细分圆盘，每个顶点单独取色
        for (int l = 0; l < layers; l++) {
            double r0 = RADIUS * l / layers, r1 = RADIUS * (l + 1) / layers;
            for (int s = 0; s < segs; s++) {
                double a0 = Math.PI * 2 * s / segs;
                double a1 = Math.PI * 2 * (s + 1) / segs;
                skyVertex(p, p.inPlane(c, a0, r0), cam, t);
                skyVertex(p, p.inPlane(c, a0, r1), cam, t);
                skyVertex(p, p.inPlane(c, a1, r1), cam, t);
                skyVertex(p, p.inPlane(c, a1, r0), cam, t);
            }
        }
    }

    /**
     * window passes the camera as center, so dir is the view ray through each vertex. Looking
     * through the disc therefore shows the sky in that direction. h is the absolute vertical
     * component of that ray.
     */
    private static void skyVertex(Paint p, Vec3 pos, Vec3 center, double t) {
        Vec3 d = pos.m_82546_(center);
        double len = d.m_82553_();
        // A vertex at the camera itself would divide by zero, so it is treated as straight up.
        Vec3 dir = len < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : d.m_82490_(1.0 / len);
        double h = Math.abs(dir.f_82480_);

        // Example: h = 1 gives k = 0 (pure ZENITH), h = 0 gives k = 1 (HORIZON), and h = 0.5 gives
        // k ≈ 0.22.
        float k = (float) Math.pow(1.0 - h, 2.2);
        float r = Mth.m_14179_(k, ZENITH[0], HORIZON[0]);
        float g = Mth.m_14179_(k, ZENITH[1], HORIZON[1]);
        float b = Mth.m_14179_(k, ZENITH[2], HORIZON[2]);

        // Dividing by h projects the ray onto a flat cloud layer. The 0.12 floor caps the stretch
        // at about 8.3 for nearly horizontal rays.
        double horizontal = 1.0 / Math.max(0.12, h);
        // The time terms scroll the clouds along x and z at different speeds.
        double wx = dir.f_82479_ * horizontal * 1.6 + t * 0.004;
        double wz = dir.f_82481_ * horizontal * 1.6 + t * 0.0025;
        // Noise at or below 0.42 shows no cloud, and about 0.75 or above shows full cloud.
        float cloudMask = (float) Mth.m_14008_((cloud(wx, wz) - 0.42) * 3.0, 0.0, 1.0);
        // Clouds near the horizon are thinned: h = 0 keeps 20%, and h ≥ about 0.27 keeps all.
        cloudMask *= (float) Math.min(1.0, h * 3.0 + 0.2);
        r = Mth.m_14179_(cloudMask, r, CLOUD[0]);
        g = Mth.m_14179_(cloudMask, g, CLOUD[1]);
        b = Mth.m_14179_(cloudMask, b, CLOUD[2]);

        // A power of 40 confines the highlight to near-vertical rays. h = 0.95 adds about 0.13,
        // and h = 0.9 about 0.015.
        float base = (float) Math.pow(h, 40.0);
        r = Math.min(1.0f, r + base);
        g = Math.min(1.0f, g + base);
        b = Math.min(1.0f, b + base * 0.9f);

        // Written to BODY at full alpha, unlike Paint.v, which writes to LIGHT.
        p.body.m_252986_(p.mat, (float) (pos.f_82479_ - p.cx), (float) (pos.f_82480_ - p.cy),
                        (float) (pos.f_82481_ - p.cz))
                .m_85950_(r, g, b, 1.0f)
                .m_5752_();
    }

    private static double cloud(double x, double z) {
        // The weights sum to 1, so the result stays within the 0..1 range of noise. The second
        // octave is 2.3 times finer and offset.
        return noise(x, z) * 0.65 + noise(x * 2.3 + 7.1, z * 2.3 - 3.7) * 0.35;
    }

    /**
     * Value noise: the four lattice corners are hashed and then blended bilinearly with smoothstep
     * weights, so values stay in 0..1.
     */
    private static double noise(double x, double z) {
        int x0 = Mth.m_14107_(x);
        int z0 = Mth.m_14107_(z);
        double fx = x - x0;
        double fz = z - z0;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double n00 = hash(x0, z0);
        double n10 = hash(x0 + 1, z0);
        double n01 = hash(x0, z0 + 1);
        double n11 = hash(x0 + 1, z0 + 1);
        return Mth.m_14139_(fz, Mth.m_14139_(fx, n00, n10), Mth.m_14139_(fx, n01, n11));
    }

    private static double hash(int x, int z) {
        // Mixes the two integers with multiplies, xors and shifts. The same cell always gives the
        // same value.
        int h = x * 668265261 ^ z * 374761393;
        h = (h ^ (h >>> 15)) * 739982445;
        h = h ^ (h >>> 12);
        // Keeping the low 16 bits and dividing by 65535 maps the result into 0..1.
        return (h & 0xFFFF) / 65535.0;
    }

    /**
     * 金边：内圈一整圈金线，外圈随时间转动、在四个正方向附近留出缺口；
     * 外加两层光晕和一大片随夜色增强的微光。
     */
    private static void rim(Paint p, Vec3 c, double t, float night) {
        // spin advances the outer ring by 0.006 rad per tick. The inner line half-width is 0.0675,
        // and the outer line's is half that.
        final int n = 64;
        double spin = t * 0.006;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            p.line(p.inPlane(c, a0, RADIUS * 1.01), p.inPlane(c, a1, RADIUS * 1.01), 0.054 * 1.25, GOLD, 1f);
            // Segments whose start angle lies within 0.18 rad after a multiple of π/2 are dropped,
            // roughly two of 64 per quarter. The test uses a0 before spin is added, so the gaps
            // turn with the ring.
            if ((a0 % (Math.PI * 0.5)) > 0.18) {
                p.line(p.inPlane(c, a0 + spin, RADIUS * 1.22), p.inPlane(c, a1 + spin, RADIUS * 1.22), 0.027 * 1.25,
                        GOLD, 0.7f);
            }
        }
        // 光晕缓慢闪烁
        float flick = 0.9f + 0.1f * Mth.m_14031_((float) (t / 29.0));
        // flick ranges from 0.8 to 1.0. The near halo reaches radius 3.24; the wide one reaches
        // 5.5 radii and doubles in strength at full night.
        p.ring(c, RADIUS, 3.24, SPILL, 0.55f * flick);
        p.ring(c, RADIUS, RADIUS * 5.5, SPILL, (0.12f + 0.12f * night) * flick);
        // A 22-block disc of faint glow, rising from 0.03 to 0.11 alpha as night goes from 0 to 1.
        p.dot(c, 22.0, NOON, 0.03f + 0.08f * night);
    }

    // ================= 向地面倾泻的光束 =================

    private static void pour(Paint p, ClientLevel level, Vec3 c, double t, float night) {
        // 只取身体正下方一格的地面高度
        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(c.f_82479_), Mth.m_14107_(c.f_82481_));
        // Beams are drawn only when the centre is 1 to 120 blocks above that column's heightmap.
        double h = c.f_82480_ - ground;
        if (h < 1.0 || h > 120.0)
            return;
        // Example: night 0 at h = 60 gives 0.10 × 0.5 = 0.05, and alpha falls to 0 at h = 120.
        float a = (0.10f + 0.14f * night) * (float) (1.0 - h / 120.0);
        for (int i = 0; i < 7; i++) {
            // Seven beams are evenly spaced and the whole set turns slowly.
            double ang = i * Math.PI * 2 / 7.0 + t * 0.002;
            // Example: h = 20 gives a landing radius that swings between 6.2 and 9.0.
            double r = 2.0 + h * 0.35 * (0.6 + 0.4 * Math.sin(t / 43.0 + i * 1.9));
            // 光束起点在身体下方、半个窗半径的圆上
            Vec3 top = c.m_82520_(Math.cos(ang) * RADIUS * 0.5, -RADIUS * 0.3, Math.sin(ang) * RADIUS * 0.5);
            // Every beam ends at the single ground height sampled under the centre, even on uneven
            // terrain.
            Vec3 bot = new Vec3(
                    c.f_82479_ + Math.cos(ang) * r,
                    ground,
                    c.f_82481_ + Math.sin(ang) * r);
            // Each beam flickers between 0.2 and 1.0 of a, out of phase with the others.
            float flick = 0.6f + 0.4f * Mth.m_14031_((float) (t / 31.0 + i * 2.7));
            // The top width is fixed; the bottom widens by 0.06 per block of height.
            p.beam(top, bot, RADIUS * 0.25, RADIUS * 0.25 + h * 0.06, SPILL, a * flick);
        }
    }

    // ================= 航迹 =================

    private static void wake(Paint p, Deque<WakeRing> wake, double t) {
        // A player with no entry in WAKES gets no rings.
        if (wake == null)
            return;
        final int n = 32;
        for (WakeRing ring : wake) {
            double age = t - ring.born;
            // Negative ages come from the +1 at birth in onClientTick.
            if (age < 0 || age > WAKE_LIFE)
                continue;
            double k = age / WAKE_LIFE;
            // Alpha fades in over 2 ticks and out as (1-k)^1.6. Example: age 12 gives k = 0.5 and
            // alpha ≈ 0.33.
            float a = (float) (Math.pow(1.0 - k, 1.6) * Math.min(1.0, age / 2.0));
            // The radius eases out from RADIUS to 2.1 × RADIUS. Example: age 12 gives 1.825 ×
            // RADIUS.
            double r = RADIUS * (1.0 + 1.1 * (1.0 - (1.0 - k) * (1.0 - k)));
            for (int i = 0; i < n; i++) {
                p.line(p.inPlane(ring.at, Math.PI * 2 * i / n, r),
                        p.inPlane(ring.at, Math.PI * 2 * (i + 1) / n, r),
                        0.035 * 1.35, GOLD, 0.4f * a);
            }
        }
    }

    // ================= 正午落点：地面上的光斑 =================

    private static void noon(Matrix4f mat, ClientLevel level, Vec3 c, Vec3 cam, float night) {
        // The patch is skipped when night is below 0.03.
        if (night < 0.03f) {
            return;
        }
        int px = Mth.m_14107_(c.f_82479_);
        int pz = Mth.m_14107_(c.f_82481_);
        double top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, px, pz);
        double h = c.f_82480_ - top;
        // The patch is skipped when the centre is below the column top or more than 140 blocks
        // above it.
        if (h < 0 || h > 140) {
            return;
        }

        // Example: h = 20 gives radius 22; from h = 56 upward the radius is capped at 40.
        double radius = Math.min(40.0, 12.0 + h * 0.5);
        float base = night * 0.62f * (float) Math.max(0.0, 1.0 - h / 140.0);
        // 先采样落点周围一圈的地面高度
        VertexConsumer light = BUFFERS.m_6299_(LIGHT);
        // Example: radius 22 gives span 23 and a 47×47 grid of 2209 samples. The outer ring is
        // sampled only so that border cells have neighbours.
        int span = (int) Math.ceil(radius) + 1;
        int grid = span * 2 + 1;
        int[] y = new int[grid * grid];
        for (int i = 0; i < grid; i++) {
            for (int j = 0; j < grid; j++) {
                y[i * grid + j] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, px - span + i, pz - span + j);
            }
        }

        final int[][] DIR = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int a = 1; a < grid - 1; a++) {
            for (int b = 1; b < grid - 1; b++) {
                int x = px - span + a;
                int z = pz - span + b;
                double cx = x + 0.5 - c.f_82479_;
                double cz = z + 0.5 - c.f_82481_;
                // Cells whose centre lies beyond radius + 1 are skipped.
                if (cx * cx + cz * cz > (radius + 1.0) * (radius + 1.0)) {
                    continue;
                }

                // Each corner is weighted separately so the light fades smoothly across a cell.
                float j0 = fall(c, x, z, radius) * base;
                float j1 = fall(c, x + 1, z, radius) * base;
                float j2 = fall(c, x + 1, z + 1, radius) * base;
                float j3 = fall(c, x, z + 1, radius) * base;
                // The sum is zero only when all four corners are at or beyond the radius.
                if (j0 + j1 + j2 + j3 <= 0.0f) {
                    continue;
                }

                // The top quad is flat at this column's height, so the patch steps between columns
                // instead of sloping.
                int h00 = y[a * grid + b];
                // 离相机越远抬得越高，避免与地面闪烁
                double lift = 0.01 + 0.0012 * Math.sqrt(
                        (x - cam.f_82479_) * (x - cam.f_82479_) + (z - cam.f_82481_) * (z - cam.f_82481_));
                // lift grows by 0.0012 per block of horizontal distance from the camera.
                noonVertex(light, mat, cam, x, h00 + lift, z, j0);
                noonVertex(light, mat, cam, x, h00 + lift, z + 1, j3);
                noonVertex(light, mat, cam, x + 1, h00 + lift, z + 1, j2);
                noonVertex(light, mat, cam, x + 1, h00 + lift, z, j1);

                // 邻格更低时沿落差画一段垂下的侧面，最多 6 格
                for (int[] d : DIR) {
                    // Only a lower neighbour gets a side face; equal or higher neighbours are
                    // skipped.
                    int hn = y[(a + d[0]) * grid + b + d[1]];
                    if (hn >= h00) {
                        continue;
                    }
                    // Example: h00 70 over a neighbour at 60 draws the face down to 64.
                    int lo = Math.max(hn, h00 - 6);
                    double ax, az, bx, bz;
                    if (d[0] != 0) {
                        // The face sits on the shared edge, pushed outward by lift.
                        ax = bx = d[0] < 0 ? x - lift : x + 1 + lift;
                        az = z;
                        bz = z + 1;
                    } else {
                        az = bz = d[1] < 0 ? z - lift : z + 1 + lift;
                        ax = x;
                        bx = x + 1;
                    }
                    // Side faces use half the top brightness at their upper edge and 30% of that
                    // at the bottom.
                    float ka = fall(c, ax, az, radius) * base * 0.5f;
                    float kb = fall(c, bx, bz, radius) * base * 0.5f;
                    noonVertex(light, mat, cam, ax, h00, az, ka);
                    noonVertex(light, mat, cam, bx, h00, bz, kb);
                    noonVertex(light, mat, cam, bx, lo, bz, kb * 0.3f);
                    noonVertex(light, mat, cam, ax, lo, az, ka * 0.3f);
                }
            }
        }
    }

    /** 落点内光度衰减：中心满亮，到半径处归零 */
    private static float fall(Vec3 c, double x, double z, double radius) {
        // Example: a distance of half the radius gives (1 - 0.25)² = 0.5625.
        double d = Math.sqrt((x - c.f_82479_) * (x - c.f_82479_) + (z - c.f_82481_) * (z - c.f_82481_)) / radius;
        return d >= 1.0 ? 0f : (float) ((1.0 - d * d) * (1.0 - d * d));
    }

    /**
     * Like Paint.v, the NOON colour is premultiplied by a and alpha is fixed at 1.
     */
    private static void noonVertex(VertexConsumer b, Matrix4f mat, Vec3 cam, double x, double y, double z, float a) {
        b.m_252986_(mat, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                .m_85950_(NOON[0] * a, NOON[1] * a, NOON[2] * a, 1f).m_5752_();
    }

    /**
     * Only the static members are used; no instance is ever created.
     */
    private DaystarRenderer() {
    }
}

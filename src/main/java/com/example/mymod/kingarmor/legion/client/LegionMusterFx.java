/*
 * Client-side muster effect: receive turns a packet's ids and packed xyz triples into Fire records
 * with staggered birth times and an index-aligned ASHED flag list, and for kind 0 it also sets a
 * hide deadline for each entity. The end-of-tick handler triggers KingScorchFx.ash once per fire,
 * retires expired fires and drops passed deadlines, while onRenderLiving cancels an entity's
 * rendering until its deadline. Drawing reaches render either at the AFTER_WEATHER stage or, when
 * ShaderCompat defers world effects, through its LateWorld event. render writes quads into a
 * private buffer and flushes it itself.
 */
package com.example.mymod.kingarmor.legion.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.client.KingScorchFx;
import com.example.mymod.networking.LegionMusterPacket;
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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 军团集结特效：在每个成员位置燃起火焰与升腾火星，到点通过 KingScorchFx 化为灰烬；
 * kind 为 0 时，火焰出生后 SHOW 内不渲染对应实体。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LegionMusterFx {
    /** kind 为 0 的火焰存活时长（tick）。 */
    private static final float RISE_LIFE = 26f;

    /** kind 为 0 时，实体在火焰出生后这么久（tick）内不渲染。 */
    private static final float SHOW = 7f;

    /** kind 为 0 的火焰在出生后此刻化为灰烬。 */
    private static final float ASH_AT = 9f;
    /** 其余 kind 的火焰存活时长（tick）。 */
    private static final float FADE_LIFE = 22f;

    /** 独立的 BufferSource，每次渲染后单独 endBatch。 */
    private static final RenderType GLOW = Types.glow();
    /**
     * GLOW gets its own 131072-byte builder and anything else a 256-byte fallback; render flushes
     * only GLOW.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            GLOW, new BufferBuilder(1 << 17)), new BufferBuilder(256));

    /**
     * Subclassing RenderType lets glow() reach its protected factory and state constants; the
     * constructor is not called in this code.
     */
    private static final class Types extends RenderType {
        private Types(String n, com.mojang.blaze3d.vertex.VertexFormat f, com.mojang.blaze3d.vertex.VertexFormat.Mode m,
                      int b, boolean affectsCrumbling, boolean sortOnUpload, Runnable s, Runnable c) {
            super(n, f, m, b, affectsCrumbling, sortOnUpload, s, c);
        }

        /**
         * Quads carry position and colour only, which matches what the v helper writes. The output
         * target comes from Bloom.output().
         */
        static RenderType glow() {
            return m_173215_("legion_muster_fire", DefaultVertexFormat.f_85815_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1 << 17, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110675_(Bloom.output()).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** 按 type 选取的火星主色。 */
    private static final float[][] SPARK = {{1f, 0.78f, 0.32f}, {0.82f, 0.56f, 1f}, {1f, 0.36f, 0.24f}};

    private LegionMusterFx() {
    }

    /**
     * Level time plus partial tick; receive and the tick handler pass 0, so their values are whole
     * ticks.
     */
    private static float now(ClientLevel level, float pt) {
        return level.m_46467_() + pt;
    }

    /**
     * bornAt is in level ticks and may lie in the future because of the stagger; seed feeds every
     * noise call for this fire.
     */
    private record Fire(double x, double y, double z, float bornAt, int kind, int type, int seed) {}

    private static final List<Fire> FIRES = new ArrayList<>();
    /**
     * Each fire has a one-element array so the tick loop can flip its flag in place; entry i
     * always belongs to FIRES entry i.
     */
    private static final List<boolean[]> ASHED = new ArrayList<>();
    /** 实体 id -> 停止隐藏的时刻。 */
    private static final Map<Integer, Float> HIDDEN_UNTIL = new HashMap<>();

    public static void receive(LegionMusterPacket pkt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Positions are read as xyz[i*3..i*3+2], so there must be three coordinates per id.
        if (level == null || pkt.ids() == null) {
            return;
        }
        float now = now(level, 0f);
        for (int i = 0, n = pkt.ids().length; i < n; i++) {
            // 逐个错开出生时刻。
            float delay = pkt.kind() == 0 ? (float) i * 1.3f : (float) i * 0.6f;
            FIRES.add(new Fire(pkt.xyz()[i * 3], pkt.xyz()[i * 3 + 1], pkt.xyz()[i * 3 + 2],
                    now + delay, pkt.kind(), pkt.type(),
                    pkt.ids()[i] * 7919 + (int) now));
            ASHED.add(new boolean[]{false});
            if (pkt.kind() == 0) { // 火焰出生后 SHOW 内隐藏该实体
                // A later kind-0 packet for the same id overwrites this deadline.
                HIDDEN_UNTIL.put(pkt.ids()[i], now + delay + SHOW);
            }
        }
    }

    /**
     * 隐藏期内取消该实体的渲染。
     */
    @SubscribeEvent
    public static void onRenderLiving(net.minecraftforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        // Cheap exit for the common case where nothing is hidden.
        if (HIDDEN_UNTIL.isEmpty()) {
            return;
        }
        Float until = HIDDEN_UNTIL.get(event.getEntity().m_19879_());
        ClientLevel cl = Minecraft.m_91087_().f_91073_;
        if (until == null || cl == null) {
            return;
        }
        // Uses the partial tick so the entity reappears mid-tick, exactly at the deadline.
        if (now(cl, event.getPartialTick()) < until) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            FIRES.clear();
            ASHED.clear();
            HIDDEN_UNTIL.clear();
            return;
        }
        float now = now(level, 0f);
        // Walking backwards keeps unvisited indices valid after a removal, and both lists drop the
        // same index so they stay aligned.
        for (int i = FIRES.size() - 1; i >= 0; i--) {
            Fire f = FIRES.get(i);
            float age = now - f.bornAt;
            boolean[] ashed = ASHED.get(i);
            // 到点化为灰烬，每团火只触发一次。
            float ashAt = f.kind == 0 ? ASH_AT : 0f;
            if (!ashed[0] && age >= ashAt) {
                ashed[0] = true;
                KingScorchFx.ash(f.x, f.y, f.z, f.kind == 0 ? 0.7f : 0.5f);
            }
            // Kind 0 lives 26 ticks, others 22, measured from the staggered birth.
            if (age > (f.kind == 0 ? RISE_LIFE : FADE_LIFE)) {
                FIRES.remove(i);
                ASHED.remove(i);
            }
        }
        HIDDEN_UNTIL.values().removeIf(t -> t < now);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // When world effects are deferred, drawing is left to onLateWorld.
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partialTick) {
        if (FIRES.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        float now = now(level, partialTick);
        pose.m_85836_();
        // Shifting by minus the camera position lets world coordinates be passed straight in as
        // vertex positions.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            Matrix4f mat = LevelStageMatrix.forStage(pose);
            VertexConsumer vc = BUFFERS.m_6299_(GLOW);
            for (Fire f : FIRES) {
                float age = now - f.bornAt;
                // Skips fires whose staggered birth has not arrived yet.
                if (age < 0f) {
                    continue;
                }
                // 与摄像机水平距离超过 64 格的不画。
                if ((f.x - cam.f_82479_) * (f.x - cam.f_82479_) + (f.z - cam.f_82481_) * (f.z - cam.f_82481_) > 64d * 64d) {
                    continue;
                }
                fire(mat, vc, cam, f, age);
            }
        } finally {
            pose.m_85849_();
            BUFFERS.m_109912_(GLOW);
        }
    }

    /* ---------------- 公用图元：顶点助手 + 确定性噪声 ---------------- */

    private static void v(VertexConsumer vc, Matrix4f mat, double x, double y, double z, float r, float g, float b, float a) {
        vc.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_85950_(Mth.m_14036_(r, 0f, 1f), Mth.m_14036_(g, 0f, 1f), Mth.m_14036_(b, 0f, 1f), Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }

    /**
     * Integer hash mapped to [0,1] through 16 bits. The same seed and salt always give the same
     * value, so shapes stay stable from frame to frame. Callers use separate salt bands (0–34 for
     * tongues, 40–157 for sparks) so their values do not collide.
     */
    private static float noise(int seed, int salt) {
        int n = seed * 374761393 + salt * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xffff) / 65535f;
    }

    /** 单团火：核心辉光 + 火舌 + 升腾火星。 */
    private static void fire(Matrix4f mat, VertexConsumer vc, Vec3 cam, Fire f, float age) {
        boolean boss = f.kind == 0;
        // 亮度包络：kind 0 渐入、保持后渐出；其余更弱且更快消散。
        float flame = boss
                ? (age < 3f ? age / 3f
                : age < 12f ? 1f
                : 1f - (age - 12f) / 14f)
                : (age < 2f ? age / 2f * 0.55f : 0.55f * (1f - (age - 2f) / 8f));
        float k = Mth.m_14036_(flame, 0f, 1f);
        Vec3 away = new Vec3(cam.f_82479_ - f.x, 0, cam.f_82481_ - f.z);
        // right is the horizontal perpendicular to the camera direction, so quads face the camera
        // around the vertical axis. The fixed x axis is used when the camera stands directly
        // above.
        Vec3 right = away.m_82556_() < 1e-6 ? new Vec3(1, 0, 0)
                : new Vec3(-away.f_82481_, 0, away.f_82479_).m_82541_();

        // 核心辉光与一簇火舌。
        if (k > 0.01f) {
            glow(vc, mat, f.x, f.y + 0.08, f.z, right, 0.55 * k,
                    1f, 0.45f, 0.12f, 0.32f * k);
            int TONGUE = 5;
            for (int ii = 0; ii < TONGUE; ii++) {
                double a = noise(f.seed, ii) * Math.PI * 2;
                // The tongue's base is offset 0.05–0.22 blocks from the centre at a random angle.
                double r = 0.05 + noise(f.seed, 10 + ii) * 0.17;
                double tx = f.x + Math.cos(a) * r, tz = f.z + Math.sin(a) * r;
                // Length is 0.55–1.3 blocks scaled by brightness, with a sine flicker of up to
                // ±12%.
                float len = (0.55f + noise(f.seed, 20 + ii) * 0.75f) * k
                        * (0.88f + 0.12f * Mth.m_14031_(age * 1.7f + ii * 2.1f));
                float wid = (0.10f + noise(f.seed, 30 + ii) * 0.07f) * (0.6f + 0.4f * k);
                tongue(vc, mat, tx, f.y, tz, right, len, wid, age * (0.9f + ii * 0.13f) + ii * 1.3f, k);
            }
        }

        // 升腾的火星。
        float[] sp = SPARK[Mth.m_14045_(f.type, 0, 2)];
        int nSpark = boss ? 12 : 18;
        float life = boss ? RISE_LIFE : FADE_LIFE;
        for (int i = 0; i < nSpark; i++) {
            // age2 is the spark's normalised progress. Example: a kind-0 fire at age 10 with start
            // delay 6 (of up to 12) and duration 15 (of 10–20) gives (10−6)/15 ≈ 0.27.
            float age2 = (age - noise(f.seed, 40 + i) * (boss ? 12 : 4))
                    / (10f + noise(f.seed, 60 + i) * 10f);
            if (age2 < 0f || age2 > 1f) {
                continue;
            }
            double a = noise(f.seed, 80 + i) * Math.PI * 2;
            // kind 0 贴近中心低处升起；其余在外圈、起始高度随机。
            double r2 = boss ? 0.25 * noise(f.seed, 100 + i) : 0.3;
            // Kind-0 sparks start 0.1 above the base; other kinds start 0.2–1.7 up on a fixed 0.3
            // ring.
            double rise = boss ? 0.10 : 0.2 + noise(f.seed, 120 + i) * 1.5;
            double sx = f.x + Math.cos(a) * r2 * (1 + age2 * 0.6) + Math.sin(age2 * 6 + i) * 0.05;
            double sz = f.z + Math.sin(a) * r2 * (1 + age2 * 0.6);
            double sy = f.y + rise + age2 * (0.9 + noise(f.seed, 140 + i) * 0.8);
            // sin(π·age2) fades each spark in and out, and the second factor flickers it between
            // 0.6 and 1.
            float al = Mth.m_14031_(age2 * 3.1415927f) * (0.6f + 0.4f * Mth.m_14031_(age * 2.3f + i));
            // Every third spark takes the type colour. The rest are orange with green easing from
            // 0.62 to 0.3 over their life.
            glow(vc, mat, sx, sy, sz, right, 0.03 + 0.02 * (1f - age2),
                    i % 3 == 0 ? sp[0] : 1f, i % 3 == 0 ? sp[1] : Mth.m_14179_(age2, 0.62f, 0.3f), i % 3 == 0 ? sp[2] : 0.15f,
                    al * 0.9f);
        }
    }

    /** 四片菱形四边形组成的辉光：中心取 core 透明度，外端全透明。 */
    private static void glow(VertexConsumer vc, Matrix4f mat, double x, double y, double z,
                              Vec3 right, double w, float r, float g, float b, float core) {
        if (core <= 0.004f) {
            return;
        }
        // Each of the four quads is centre, arm tip, next arm tip, centre repeated, so each draws
        // as a triangle. The arms point left, up, right and down along the camera-facing plane.
        double wx = right.f_82479_ * w, wz = right.f_82481_ * w;
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x - wx, y, z - wz, r, g, b, 0);
        v(vc, mat, x, y + w, z, r, g, b, 0);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x, y + w, z, r, g, b, 0);
        v(vc, mat, x + wx, y, z + wz, r, g, b, 0);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x + wx, y, z + wz, r, g, b, 0);
        v(vc, mat, x, y - w, z, r, g, b, 0);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x, y, z, r, g, b, core);
        v(vc, mat, x, y - w, z, r, g, b, 0);
        v(vc, mat, x - wx, y, z - wz, r, g, b, 0);
        v(vc, mat, x, y, z, r, g, b, core);
    }

    /** 单根火舌：沿弯曲中线分段的条带，中线不透明、两侧透明，顶端收尖。 */
    private static void tongue(VertexConsumer vc, Matrix4f mat, double bx, double by, double bz,
                                Vec3 right, float len, float wid, float t, float intensity) {
        // Nine segments between ten centre-line samples.
        final int N = 9;
        double[] cx = new double[N + 1], cy = new double[N + 1], cz = new double[N + 1], w2 = new double[N + 1];
        for (int n = 0; n <= N; n++) {
            float u = (float) n / N;
            // 沿 right 的横向摆动，随 u 增大。
            double sway = Mth.m_14031_(t + u * 3.2f) * 0.07 * u * u + Mth.m_14031_(t * 1.7f + u * 5f) * 0.02 * u;
            cx[n] = bx + right.f_82479_ * sway;
            cz[n] = bz + right.f_82481_ * sway;
            cy[n] = by + u * len;
            // 根部较窄，向上迅速变宽，再收成尖。
            double tp = Math.pow(1f - u, 0.7);
            // Example: the root is 0.35·wid wide, u = 1/9 gives about 0.73·wid, from u ≈ 0.16 the
            // taper alone applies, and the top has zero width.
            w2[n] = wid * tp * Math.min(1.0, u * 4f + 0.35);
        }
        for (int n = 0; n < N; n++) {
            float u0 = (float) n / N, u1 = (float) (n + 1) / N;
            float[] c0 = flame(u0), c1 = flame(u1);
            float a0 = c0[3] * intensity, a1 = c1[3] * intensity;
            double rx0 = right.f_82479_ * w2[n], rz0 = right.f_82481_ * w2[n];
            double rx1 = right.f_82479_ * w2[n + 1], rz1 = right.f_82481_ * w2[n + 1];
            // Each segment is two quads, edge to centre and centre to edge, with alpha 0 on the
            // edges for soft sides.
            v(vc, mat, cx[n] - rx0, cy[n], cz[n] - rz0, c0[0], c0[1], c0[2], 0);
            v(vc, mat, cx[n + 1] - rx1, cy[n + 1], cz[n + 1] - rz1, c1[0], c1[1], c1[2], 0);
            v(vc, mat, cx[n + 1], cy[n + 1], cz[n + 1], c1[0], c1[1], c1[2], a1);
            v(vc, mat, cx[n], cy[n], cz[n], c0[0], c0[1], c0[2], a0);
            v(vc, mat, cx[n], cy[n], cz[n], c0[0], c0[1], c0[2], a0);
            v(vc, mat, cx[n + 1], cy[n + 1], cz[n + 1], c1[0], c1[1], c1[2], a1);
            v(vc, mat, cx[n + 1] + rx1, cy[n + 1], cz[n + 1] + rz1, c1[0], c1[1], c1[2], 0);
            v(vc, mat, cx[n] + rx0, cy[n], cz[n] + rz0, c0[0], c0[1], c0[2], 0);
        }
    }

    /** 火舌沿高度的颜色与透明度：根部橙红，向上趋于浅黄并淡出。 */
    private static float[] flame(float u) {
        float r = 1f;
        float g = Mth.m_14179_(u, 0.34f, 0.86f);
        float b = Mth.m_14179_(u * u, 0.06f, 0.42f);
        // Example: at the root (u = 0) g = 0.34, b = 0.06 and alpha ≈ 0.21. Alpha peaks low on the
        // tongue and reaches 0 at the tip.
        float a = 0.85f * (1f - u * u) * Mth.m_14036_(u * 6f + 0.25f, 0f, 1f);
        return new float[]{r, g, b, a};
    }
}

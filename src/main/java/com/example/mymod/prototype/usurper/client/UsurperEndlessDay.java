/*
 * Draws the client-side show for the Endless Day art of Usurper entities: a sun, ground rings and
 * a night dome in world space, plus screen overlays. The world draw and the overlay both read an
 * art time from MotionClock and pass it through veil(), which turns the entity's veilAt into a
 * strength that ramps up over 16 time units and fades after 122. askNight sends a veil request to
 * the server when the player presses the key near a cast whose time is between 8 and 100. Screen
 * registers an overlay that loops over every Endless Day entity within 64 of the player.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.Comfort;
import com.example.mymod.client.MyModClient;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.NightVeilPacket;
import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 永恒白昼（Usurper 的遗典）的客户端演出。
 *
 * <p>世界空间绘制日轮、地面圆环与夜幕穹顶；屏幕空间绘制暖色边缘、夜幕压暗、按键提示与白光闪屏。
 * 玩家持提灯时可按权能键请求降下夜幕。</p>
 */
public final class UsurperEndlessDay {

    private UsurperEndlessDay() {}

    /** 夜幕穹顶完全落下时的半径。 */
    private static final double VEIL_R = 62;

    /** 夜幕强度：0 无 → 1 完全遮蔽。 */
    private static float veil(UsurperEntity u, double t) {
        // A negative veilAt means no veil has been requested; the two preview environment
        // variables pretend one was requested at time 60.
        double veilAt = u.veilAt();
        // 预览环境变量：未请求夜幕时也强制落下夜幕。
        if (veilAt < 0 && System.getenv("FW_PROTO_PREVIEW") != null
            && "1".equals(System.getenv("FW_PROTO_PREVIEW_VEIL"))) {
            veilAt = 60.0;
        }
        if (veilAt < 0) return 0;
        // The first factor rises with (t - veilAt) / 16 and the second falls with (t - 122) / 20,
        // so the veil lifts after dusk at 100 even when it was requested early.
        return (float) (ProtoChoreo.smooth((t - veilAt) / 16.0)
            * (1 - ProtoChoreo.smooth((t - 100.0 - 22.0) / 20.0)));
    }

    /** 附近（水平 80 格内）处于聚集阶段的永恒白昼遗典。 */
    private static UsurperEntity gathering(float pt) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        // Returns the first match in the entity list, so with several nearby casts only one is
        // used.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof UsurperEntity u) || u.art() != UsurperArt.ENDLESS_DAY) continue;
            double t = MotionClock.artTime(u, pt);
            // Only art times in [8, 100) count as gathering; dusk at 100 ends the window.
            if (t < 8.0 || t >= 100.0) continue;
            if (mc.f_91074_.m_20182_().m_82546_(u.cast().origin()).m_165924_() > 80) continue;
            return u;
        }
        return null;
    }

    /** 仅客户端：玩家持提灯时按下权能键请求降下夜幕。返回是否拦截了按键。 */
    public static boolean askNight() {
        var mc = Minecraft.m_91087_();
        // The key is not taken when there is no player or when the f_91080_ field is set.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
        UsurperEntity u = gathering(0);
        if (u == null) return false;
        // 尚未落下夜幕且持提灯时才请求。
        if (u.veilAt() < 0 && UsurperEntity.lamp(mc.f_91074_)) {
            ModMessages.sendToServer(new NightVeilPacket());
        }
        // Returns true whenever a gathering cast is near, even if no packet went out because the
        // veil is already down or no lamp is held.
        return true;
    }

    /** 世界空间演出。 */
    static VertexConsumer draw(VertexConsumer g, MultiBufferSource.BufferSource bs,
                               Matrix4f pose, Vec3 cam, UsurperEntity u, float pt) {
        double t = MotionClock.artTime(u, pt);
        UsurperChoreo.Cast cast = u.cast();
        UsurperFrame f = UsurperChoreo.frame(cast, t, 0);
        Vec3 org = cast.origin();
        Vec3 ground = org.m_82520_(0, 0.05, 0);
        Vec3 rx = new Vec3(1, 0, 0), rz = new Vec3(0, 0, 1);

        // ── 日轮：光晕、日冕环与放射光线（仅白日）──
        double ds = UsurperChoreo.daySun(t);
        // The sun is skipped once daySun falls to 0.01 or below.
        if (ds > 0.01) {
            Vec3 sun = f.root().m_82520_(0, 12F * f.scale() / 1.9, 0);
            // R grows from 2 at ds 0 to 16 at ds 1; the three glows are layered at 4.5R, 2.6R and
            // R, with alpha rising inward.
            double R = 2 + 14 * ds;
            UsurperFx.glow(g, pose, cam, sun, R * 4.5, 1f, 0.95f, 0.82f, (float) (0.12 * ds));
            UsurperFx.glow(g, pose, cam, sun, R * 2.6, 1f, 0.93f, 0.75f, (float) (0.25 * ds));
            UsurperFx.glow(g, pose, cam, sun, R, 1f, 1f, 0.95f, (float) Math.min(1, 0.4 + ds));
            // nu and nv span the plane facing the camera, so the rings and rays are drawn toward
            // the viewer.
            Vec3 toCam = cam.m_82546_(sun).m_82541_();
            Vec3 nu = toCam.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 nv = toCam.m_82537_(nu).m_82541_();
            UsurperFx.ring(g, pose, sun, nu, nv, R * 1.25, 0.25 + 0.5 * ds, 1f, 0.9f, 0.6f, (float) (0.6 * ds));
            UsurperFx.ring(g, pose, sun, nu, nv, R * 1.9, 0.12 + 0.2 * ds, 1f, 0.9f, 0.6f, (float) (0.3 * ds));
            for (int i = 0; i < 24; i++) {
                // 24 rays spaced pi/12 apart turn by 0.008 rad per time unit; even rays are 2.6R
                // long and odd rays 1.5R, all starting at 1.1R.
                double ang = i * Math.PI / 12 + t * 0.008;
                Vec3 dir = nu.m_82490_(Math.cos(ang)).m_82549_(nv.m_82490_(Math.sin(ang)));
                double len = i % 2 == 0 ? 2.6 : 1.5;
                UsurperFx.streak(g, pose, cam, sun.m_82549_(dir.m_82490_(R * 1.1)), sun.m_82549_(dir.m_82490_(R * 1.1 + len * R)),
                    0.4 + 0.5 * ds, 1f, 0.92f, 0.7f, (float) (0.45 * ds), 0);
            }
        }

        // ── 地面圆环：逐渐展开，黄昏时收起 ──
        float circA = (float) (ProtoChoreo.smooth((t - 24.0) / 66)
            * (1 - ProtoChoreo.smooth((t - 100.0) / 4)));
        // circA rises from t 24 over 66 units and collapses over 100 to 104, so D reaches at most
        // 64.
        if (circA > 0.01F) {
            double D = 64.0 * circA;
            // The pulse runs twice as fast from t 70 on.
            float pulse = 0.8f + 0.2f * (float) Math.sin(t * (t < 70 ? 0.31 : 0.63));
            UsurperFx.ring(g, pose, ground, rx, rz, D / 2, D / 2, 1f, 0.95f, 0.8f, 0.22f * circA * pulse);
            UsurperFx.ring(g, pose, ground, rx, rz, D + 2, 2.5, 1f, 0.9f, 0.65f, 0.18f * circA);
        }

        // ── 夜幕强度 ──
        float veil = veil(u, t);

        // ── 黄昏后：收束的地面圆环与落向地面的光柱，随夜幕减弱 ──
        double td = t - 100.0;
        if (td >= 0 && td < 24.0) {
            // fade drops linearly from 1 at td 0 to 0 at td 24, and a full veil cuts it by a
            // further 70 percent.
            float fade = (float) (1 - td / 24.0) * (1 - 0.7F * veil);
            double clp = Math.min(1, td / 4.0);
            // The ring diameter starts at 32 at dusk and reaches 64 by td 4.
            double D = 64.0 * (0.5 + 0.5 * clp);
            UsurperFx.ring(g, pose, ground.m_82520_(0, 0.03, 0), rx, rz, D / 2, D / 2,
                1f, 0.98f, 0.92f, 0.85f * fade);
            UsurperFx.streak(g, pose, cam, f.root(), ground, 6F * fade, 1f, 0.97f, 0.85f, 0.8f * fade, 0.8f * fade);
        }

        // ── 夜幕穹顶与星幕 ──
        if (veil > 0.01F) {
            // Worked example: veil 0.5 gives 62 * (0.08 + 0.46) = 33.48.
            double Rd = VEIL_R * (0.08 + 0.92 * veil); // veil 0→1：穹顶半径由小到满
            // The glow batch is ended before the night layer opens, then the night layer is ended
            // and a new glow consumer is taken; g is replaced and returned so the caller keeps
            // drawing into that new consumer.
            bs.m_109912_(UsurperRenderTypes.GLOW);
            dome(bs.m_6299_(UsurperRenderTypes.NIGHT), pose, cam, org, Rd,
                Math.min(1f, veil * 1.6f));
            bs.m_109912_(UsurperRenderTypes.NIGHT);
            g = bs.m_6299_(UsurperRenderTypes.GLOW);
            stars(g, pose, cam, org, Rd, veil, t);

            // 黄昏后穹顶自天顶撕开的光线与光晕。
            if (td >= 0 && td < 26) {
                float op = (float) (1 - td / 26.0);
                // open moves from pi/2 at td 0 to 0 at td 12, so the rays run from just below the
                // zenith down to the horizon.
                double open = Math.PI / 2 * (1 - Math.min(1, td / 12.0)); // 纬度自天顶向下展开
                // 40 rays spaced 2pi/40 apart around the dome.
                int rays = 40;
                for (int i = 0; i < rays; i++) {
                    double lon = 2 * Math.PI * i / rays;
                    Vec3 a = point(org, Rd * 1.005, lon, Math.PI / 2 - 0.02);
                    Vec3 b = point(org, Rd * 1.005, lon, open);
                    UsurperFx.streak(g, pose, cam, a, b, 2.2, 1f, 0.97f, 0.88f, 0.5f * op, 0.05f * op);
                }
                double haloSize = 30f * op + 6f; // 天顶光晕
                UsurperFx.glow(g, pose, cam, org.m_82520_(0, Rd, 0), haloSize, 1f, 0.98f, 0.9f, 0.8f * op);
            }
        }

        return g;
    }

    /** 夜幕半球穹顶。相机在内部时亮度恒定，在外部时边缘更亮。 */
    private static void dome(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 ctr, double R, float alpha) {
        // 半球面：θ∈[0,2π], φ∈[0,π/2]（只画上半），用纬向条带画。
        int segs = 40, rings = 12;
        // The inside test uses straight-line distance to the center only.
        boolean inside = cam.m_82554_(ctr) < R;
        for (int ri = 0; ri < rings; ri++) {
            // 12 latitude bands of pi/24 each and 40 longitude segments; each cell emits four
            // vertices in the order a, b, c, d.
            double phi0 = Math.PI / 2 * ri / rings, phi1 = Math.PI / 2 * (ri + 1) / rings;
            for (int si = 0; si < segs; si++) {
                double th0 = 2 * Math.PI * si / segs, th1 = 2 * Math.PI * (si + 1) / segs;
                // 四角
                Vec3 a = point(ctr, R, th0, phi0), b = point(ctr, R, th1, phi0);
                Vec3 c = point(ctr, R, th1, phi1), d = point(ctr, R, th0, phi1);
                // 相机在内部时恒定，在外部时边缘更亮
                float ra = rim(cam, ctr, a, inside), rb = rim(cam, ctr, b, inside);
                float rc = rim(cam, ctr, c, inside), rd = rim(cam, ctr, d, inside);
                UsurperFx.v(vc, pose, a, 0.03f, 0.05f, 0.17f, ra * alpha);
                UsurperFx.v(vc, pose, b, 0.03f, 0.05f, 0.17f, rb * alpha);
                UsurperFx.v(vc, pose, c, 0.03f, 0.05f, 0.17f, rc * alpha);
                UsurperFx.v(vc, pose, d, 0.03f, 0.05f, 0.17f, rd * alpha);
            }
        }
    }

    /**
     * th is the angle around the Y axis and phi the elevation, from 0 at the horizon to pi/2 at
     * the top.
     */
    private static Vec3 point(Vec3 ctr, double R, double th, double phi) {
        return ctr.m_82520_(Math.cos(th) * Math.cos(phi) * R, Math.sin(phi) * R, Math.sin(th) * Math.cos(phi) * R);
    }

    private static float rim(Vec3 cam, Vec3 ctr, Vec3 p, boolean inside) {
        if (inside) return 0.86f;                                    // 内表：暗蓝黑幕
        // dot compares the surface normal with the direction from the point to the camera; facing
        // head-on (1) gives 0.4 and grazing (0) gives 0.85.
        double dot = p.m_82546_(ctr).m_82541_().m_82526_(cam.m_82546_(p).m_82541_());
        return (float) (0.4 + 0.45 * (1 - Math.abs(dot)));           // 外表：边缘可见
    }

    /** 夜幕上的星与月，随夜幕强度显现。 */
    private static void stars(VertexConsumer g, Matrix4f pose, Vec3 cam, Vec3 ctr, double R, float veil, double t) {
        // A fixed seed gives the same stars each frame; the order of nextDouble calls sets each
        // star, so adding a call moves every later one.
        Random r = new Random(0x1003L);
        for (int i = 0; i < 140; i++) {
            // Latitude spans 0.12 to 1.47 rad, keeping stars off the horizon.
            double lon = r.nextDouble() * Math.PI * 2, lat = 0.12 + r.nextDouble() * 1.35; // 高天
            Vec3 s = point(ctr, R * 0.985, lon, lat);
            float tw = (float) (0.55 + 0.45 * Math.sin(t * (0.08 + r.nextDouble() * 0.15) + i));
            UsurperFx.glow(g, pose, cam, s, R * (0.006 + 0.008 * r.nextDouble()), 0.85f, 0.9f, 1f, 0.95f * tw * veil);
        }
        // 月（侧上方）+ 月晕
        Vec3 moonC = point(ctr, R * 0.97, Math.PI / 2, 0.62);
        UsurperFx.glow(g, pose, cam, moonC, R * 0.16, 0.7f, 0.8f, 1f, 0.3f * veil);
        UsurperFx.glow(g, pose, cam, moonC, R * 0.055, 0.93f, 0.96f, 1f, veil);
        // 地平线上的一圈淡光
        Vec3 ground = ctr.m_82520_(0, 0.05, 0);
        UsurperFx.ring(g, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), R, 0.5, 0.7f, 0.8f, 1f, 0.6f * veil);
    }

    // ══════════ 屏幕空间 ══════════
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Screen {
        private Screen() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent e) {
            // The lambda drops the gui argument and passes the graphics, partial tick and screen
            // size to draw.
            e.registerAboveAll("usurper_endless_day", (gui, g, pt, w, h) -> draw(g, pt, w, h));
        }

        private static void draw(GuiGraphics g, float pt, int w, int h) {
            var mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof UsurperEntity u) || u.art() != UsurperArt.ENDLESS_DAY) continue;
                double t = MotionClock.artTime(u, pt);
                double td = t - 100.0;
                UsurperChoreo.Cast cast = u.cast();
                // Entities farther than 64 from the player get no overlay.
                if (mc.f_91074_.m_20182_().m_82546_(cast.origin()).m_165924_() > 64) continue;
                float veil = veil(u, t);
                // These are RGB values with no alpha; alpha is shifted into bits 24 and up and
                // ORed in.
                int amber = 0xFFF6DC, dimW = 0xA1430;

                // ── 黄昏前：暖色边缘、夜幕压暗与按键提示 ──
                if (td < 0) {
                    float dim = (float) ProtoChoreo.smooth((t - 40.0) / 60.0) * (1 - veil);
                    float beat = 0.8f + 0.2f * (float) Math.sin(t * (t < 70.0 ? 0.31 : 0.63));
                    if (dim > 0.01f) edges(g, w, h, amber, 0.5f * dim * beat);
                    // With a full veil the dimming alpha is 0.3 * 255, cast to 76.
                    if (veil > 0.01f) g.m_280509_(0, 0, w, h, (int)(veil * 0.3f * 255) << 24 | dimW);
                    // The prompt shows only while no veil is requested, from t 16 on, and only
                    // with a lamp held.
                    if (u.veilAt() < 0 && t >= 16.0 && UsurperEntity.lamp(mc.f_91074_)) prompt(g, w, h, t);
                    continue;
                }
                // Past 50 units after dusk nothing is drawn for this entity.
                if (td > 50) continue;

                // ── 黄昏后有夜幕：压暗与闪烁星点 ──
                if (veil > 0.01f) {
                    // unveil rises over td 0 to 3, then fades from td 20 over 30 units.
                    float unveil = (float) (Math.min(1, td / 3.0) * (1 - ProtoChoreo.smooth((td - 20) / 30.0)));
                    // The dimming alpha runs from 0.3 to 0.6 of the veil strength as unveil grows.
                    g.m_280509_(0, 0, w, h, (int)((0.3f + 0.3f * unveil) * veil * 255) << 24 | dimW);
                    // Seed 7 keeps the 70 star pixels at the same spots from frame to frame for a
                    // given screen size.
                    Random r = new Random(7L);
                    for (int i = 0; i < 70; i++) {
                        int x = r.nextInt(w), y = r.nextInt(h);
                        int a = (int)(unveil * (float) (0.5 + 0.5 * Math.sin(td * 0.3 + i)) * 255f);
                        g.m_280509_(x, y, x + 1, y + 1, a << 24 | 0xE8F0FF);
                    }
                    continue;
                }
                // 白光闪屏：先满亮，随后渐隐
                float burst = Comfort.flash(Mth.m_14036_((float) (td < 6.0 ? 1.0
                    : Math.max(0.0, 1.0 - (td - 6.0) / 24.0)), 0f, 1f));
                g.m_280509_(0, 0, w, h, (int)(burst * 255) << 24 | 0xFFFBF0);
            }
        }

        /** 屏幕上下与左右边缘的暖色渐变。 */
        private static void edges(GuiGraphics g, int w, int h, int rgb, float max) {
            // Alpha is clamped to 0..255 and shifted into the top byte.
            int frame = Mth.m_14045_((int)(max * 255), 0, 255) << 24;
            // Band height is a quarter of the screen but at least 20; each gradient runs from full
            // alpha at the edge to zero alpha inward.
            int band = Math.max(20, h / 4);
            g.m_280024_(0, 0, w, band, frame | rgb, rgb);
            g.m_280024_(0, h - band, w, h, rgb, frame | rgb);
            // Each side strip is w/6 wide, at least 24, cut into 12 steps; step i uses alpha max *
            // 255 * (1 - (i + 0.5) / 12), so the outer step is densest.
            int span = Math.max(24, w / 6), steps = 12;
            for (int i = 0; i < steps; i++) {
                int a = (int)(max * 255 * (1 - (i + 0.5f) / steps)) << 24 | rgb; // 按步的渐变色
                int x0 = span * i / steps, x1 = span * (i + 1) / steps;
                g.m_280509_(x0, 0, x1, h, a);
                g.m_280509_(w - x1, 0, w - x0, h, a);
            }
        }

        private static void prompt(GuiGraphics g, int w, int h, double t) {
            var font = Minecraft.m_91087_().f_91062_;
            Component key = MyModClient.ModKeyBindings.GODFORM_AUTHORITY_KEY.m_90863_();
            MutableComponent msg = Component.m_237110_("usurper.fantasyweapons.veil.prompt", key);
            float op = (float) ProtoChoreo.smooth((t - 16.0) / 8);
            // 独立的慢速呼吸脉动。
            float breathe = 0.78f + 0.22f * (float) Math.sin(t * 0.45);
            int tw = font.m_92852_(msg), cx = w / 2, y = h - 96;
            // The backdrop is 10 pixels wider than the text on each side and fades in with op up
            // to 0x99 alpha.
            g.m_280509_(cx - tw / 2 - 10, y - 5, cx + tw / 2 + 10, y + 17, (int)(op * 0x99) << 24 | 0x060A18);
            // Text alpha is clamped to 4..255.
            int a = Mth.m_14045_((int)(op * breathe * 255), 4, 255) << 24;
            g.m_280614_(font, msg, cx - tw / 2, y, a | 0xFFB98A, false);
            // 倒计时下划线：越接近黄昏越短。
            float closeness = (float) Mth.m_14008_((100 - t) / 84.0, 0, 1);
            // bar is the half-length, so the line is centered and at most tw + 12 wide.
            int bar = (int)((tw / 2 + 6) * closeness);
            g.m_280509_(cx - bar, y + 12, cx + bar, y + 13, (int)(op * 255) << 24 | 0xFFE9B0);
        }
    }
}

/*
 * Draws the client-side phantom-spear effects for knights doing the BANNERS move, reading all
 * positions and timings from each knight's banner vow tag. Two event handlers feed one draw
 * routine: the normal after-weather stage, or the shader-compat late event when world effects are
 * deferred. Each frame, draw turns ticks since the move started into a timeline. That timeline
 * drives a centre ring, each spear's rise, draw-back, thrust and hit flash, and a final beam
 * between the vow's own points. Geometry goes through the shared glow and cloth buffers in world
 * coordinates, and both batches are ended when draw finishes.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SkillDraftFx;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightBannerVow;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BannerVowFx {
    // 幻影枪旗的形状参数。
    private static final PhantomBanner.Shape SHAPE = new PhantomBanner.Shape(0.1, 2.4, 1.2, 1.5, 0.6, 0.2, 8, 4, 0.0);
    // 枪升起的时长（tick）。
    private static final double RISE_TICKS = 6.0;
    // 后拉量（格）与发射时长（tick）。
    private static final double DRAW_BACK = 0.7, THRUST_TICKS = 2.0;
    // 命中后淡出的时长（tick）。
    private static final double AFTER = 9.0;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // When deferWorldFx reports true this handler returns, leaving the drawing to the
        // LateWorld handler below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getPartialTick());
    }

    // 光影延后世界特效时，由 LateWorld 事件补画。
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld e) {
        draw(e.levelPose(), e.partialTick());
    }

    private static void draw(PoseStack lvl, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn during a shadow pass.
        if (mc.f_91073_ == null || ShaderCompat.shadowPass()) return;
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camPos = cam.m_90583_();
        // Push, then translate by the negative camera position so the vertices below can use raw
        // world coordinates; the matching pop is in the finally block.
        lvl.m_85836_();
        lvl.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        try {
            Matrix4f pose = LevelStageMatrix.forStage(lvl);
            int drawn = 0;
            // The view carries the camera position and its two orientation vectors, read back
            // later as left() and up() to build camera-facing quads.
            PhantomBanner.View view = new PhantomBanner.View(camPos,
                new Vec3(cam.m_252775_()), new Vec3(cam.m_253028_()));
            for (Entity e : mc.f_91073_.m_104735_()) {
                // Only living knights in the BANNERS move within 96 blocks pass; the test compares
                // squared distance against 9216.
                if (!(e instanceof GentlemanKnightEntity k) || !k.m_6084_()
                        || k.move() != KnightMove.BANNERS || k.m_20238_(camPos) > 96.0 * 96.0) continue;
                // The count rises before the empty-vow check, so at most 16 knights that pass the
                // filter are looked at per frame, even if some have an empty vow.
                if (drawn++ >= 16) break;
                CompoundTag vow = k.bannerVow();
                if (vow.m_128456_()) continue;
                // Ticks since the move began, including the partial tick: game time 1000, partial
                // 0.5 and start tick 980 give 20.5.
                double gt = (double) mc.f_91073_.m_46467_() + partial - k.moveStartTick();
                Vec3 c = KnightBannerVow.point(vow, "c");
                // 各柄枪的数据。
                ListTag spears = vow.m_128437_("spears", 10);
                VertexConsumer lum = buffers.m_6299_(SkillDraftFx.GLOW);
                VertexConsumer cloth = buffers.m_6299_(SkillDraftFx.CLOTH);

                // 立契中心的法阵环：入场后渐显，hitTick(5) 之后淡出。
                {
                    double lastHit = KnightBannerVow.hitTick(5);
                    // The ring fades in between gt 10 and 18 and out over the 10 ticks after
                    // hitTick(5); at gt 14 the fade-in factor is 0.5.
                    float gather = (float) (smooth(10.0, 18.0, gt) * (1.0 - smooth(lastHit, lastHit + 10.0, gt)));
                    if (gather > 0.0f)
                        ring(lum, pose, c.m_82520_(0, 0.06, 0), 5.0, 0.16, gather * 0.55f, gt);
                }

                for (int s = 0; s < spears.size(); s++) {
                    CompoundTag sp = spears.m_128728_(s);
                    Vec3 hiltW = KnightBannerVow.point(sp, "a");
                    double age = gt - sp.m_128451_("hit");
                    // 命中后淡出结束的枪不再画。
                    if (age >= AFTER) continue;
                    // 落点：有 "b" 用 "b"，否则指向立契中心。
                    Vec3 impact = sp.m_128441_("bx") ? KnightBannerVow.point(sp, "b") : c;
                    // Only the horizontal offset counts, so the yaw ignores height differences; a
                    // near-zero offset falls back to +Z so normalising never divides by zero.
                    Vec3 d = impact.m_82546_(hiltW).m_82542_(1, 0, 1);
                    Vec3 dir = d.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : d.m_82541_();
                    double yaw = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_));
                    // Spears rise one after another, 0.6 ticks apart: spear 2 starts at gt 11.2
                    // and is fully up at 17.2.
                    double raise = smooth(0, RISE_TICKS, gt - 10.0 - s * 0.6);
                    if (raise <= 0) continue;
                    // 命中前后拉蓄势，命中后快速推向落点。
                    double slide = age < 0.0 ? smooth(-6.0, 0.0, age) : 1.0;
                    Vec3 tip;
                    if (age < 0.0) {
                        // 蓄势后拉（ease-in）。
                        tip = hiltW.m_82546_(dir.m_82490_(DRAW_BACK * slide * slide));
                    } else {
                        // Ease-out cubic over 2 ticks: at age 1, t is 0.5 and u is 0.875. The lerp
                        // runs from the fully drawn-back point, where it meets the pre-hit path,
                        // to 0.6 of the shape's outer length short of the impact.
                        double t = Math.min(1.0, age / THRUST_TICKS);
                        double u = 1.0 - Math.pow(1.0 - t, 3.0);
                        tip = hiltW.m_82546_(dir.m_82490_(DRAW_BACK * (1.0 - u)))
                            .m_165921_(impact.m_82546_(dir.m_82490_(SHAPE.outer() * 0.6)), u);
                    }
                    // 升起时的下沉量；命中后继续下沉。
                    double swoop = (1.0 - raise) * 1.3 - (age > 0.0 ? Math.min(1.0, age / AFTER) * 0.8 : 0.0);
                    // Brightness follows the rise and, after the hit, fades between age 1 and 9.
                    float draft = (float) (raise * (age < 0.0 ? 1.0 : 1.0 - smooth(1.0, AFTER, age)));
                    // 蓄势前轻微浮动。
                    double hover = age < 0.0 ? Math.sin(gt * 0.35 + s) * 0.06 * (1.0 - slide) : 0.0;
                    PhantomBanner.draw(lum, cloth, pose, view, SHAPE,
                        tip.f_82479_, tip.f_82480_ - swoop + hover, tip.f_82481_,
                        yaw, draft, (float) gt, false, 1);
                    // 升起中在枪柄处吐光。
                    if (raise < 1.0) {
                        // The puff shrinks from 1.2 at the start of the rise to 0.3 when fully
                        // raised, and its alpha falls to zero.
                        double ps = 0.9 * (1.0 - raise) + 0.3;
                        PhantomBanner.puff(lum, pose, view, hiltW.f_82479_, hiltW.f_82480_ + 0.1, hiltW.f_82481_,
                            ps, PhantomBanner.GOLD, (float) (0.5 * (1.0 - raise)));
                    }

                    // This point sits one outer length ahead of the tip, at pole height, with the
                    // same swoop and hover offsets as the banner so the charge glow moves with it.
                    Vec3 pj = tip.m_82549_(dir.m_82490_(SHAPE.outer())).m_82520_(0, SHAPE.pole() - swoop + hover, 0);
                    // 蓄力：枪尖前凝一点将飞未飞的光。
                    if (age >= -6.0 && age < 0.0) {
                        double ch = slide;
                        // The star grows from 0.12 to 0.54 as charging completes. Each of the two
                        // quads is 0.12 times as thick as it is wide, so together they form a
                        // cross.
                        double cw = 0.12 + 0.42 * ch * ch;
                        Vec3 r1 = view.left().m_82490_(cw), u1 = view.up().m_82490_(cw);
                        SkillDraftFx.quad(lum, pose, pj.m_82549_(r1), pj.m_82549_(u1.m_82490_(0.12)),
                            pj.m_82546_(r1), pj.m_82546_(u1.m_82490_(0.12)), 1.0f, 0.97f, 0.86f, (float) (0.6 + 0.4 * ch));
                        SkillDraftFx.quad(lum, pose, pj.m_82549_(u1), pj.m_82549_(r1.m_82490_(0.12)),
                            pj.m_82546_(u1), pj.m_82546_(r1.m_82490_(0.12)), 1.0f, 0.97f, 0.86f, (float) (0.6 + 0.4 * ch));
                        PhantomBanner.puff(lum, pose, view, pj.f_82479_, pj.f_82480_, pj.f_82481_, 0.25 + 0.5 * ch,
                            PhantomBanner.GOLD, (float) (0.35 * ch));
                        // 预瞄线：柄到落点之间一道微光。
                        SkillDraftFx.line(lum, pose, hiltW.m_82520_(0, 0.05, 0), impact.m_82520_(0, 0.05, 0),
                            0.05 + 0.12 * ch, 1.0f, 0.84f, 0.5f, (float) (0.18 + 0.3 * ch));
                    }

                    // 命中：柄到落点的光杆，落点处闪光与冲击环。
                    if (sp.m_128441_("bx") && age >= 0.0) {
                        // The rods fade over 9 ticks, matching AFTER; the flash and the expanding
                        // ring last only the first 4 ticks.
                        float fade = (float) (1.0 - smooth(0, 9.0, age));
                        Vec3 tHi = hiltW.m_82520_(0, SHAPE.pole(), 0), iHi = impact.m_82520_(0, SHAPE.pole(), 0);
                        PhantomBanner.rod(lum, pose, view, tHi, iHi, 0.32, PhantomBanner.GOLD, 0.5f * fade);
                        PhantomBanner.rod(lum, pose, view, tHi, iHi, 0.08, PhantomBanner.CORE, 0.95f * fade);
                        if (age < 4.0) {
                            float k2 = (float) (1.0 - age / 4.0);
                            PhantomBanner.puff(lum, pose, view, iHi.f_82479_, iHi.f_82480_, iHi.f_82481_,
                                0.6 + 1.4 * (age / 4.0), PhantomBanner.CORE, 0.8f * k2);
                            ring(lum, pose, new Vec3(impact.f_82479_, impact.f_82480_ + 0.06, impact.f_82481_),
                                0.4 + 1.6 * age / 4.0, 0.12, 0.7f * k2, gt);
                        }
                    }
                }

                // 命中线：从 "a" 到 "b" 的光杆 + 命中处闪爆。
                if (vow.m_128441_("ax")) {
                    // Both ends are lifted 1 block; the charge line below drops them back by 0.95,
                    // so it runs just above the recorded points.
                    Vec3 tail = KnightBannerVow.point(vow, "a").m_82520_(0, 1, 0), pt = KnightBannerVow.point(vow, "b").m_82520_(0, 1, 0);
                    // The vow beam is fixed at 62 ticks after the move starts. It brightens over
                    // the 10 ticks before, then fades over the 14 ticks after.
                    double age = gt - 62.0;
                    // 蓄线：开火前一道渐亮的细线。
                    if (age < 0.0) {
                        float beam = (float) (smooth(-10.0, 0.0, age));
                        SkillDraftFx.line(lum, pose, tail.m_82520_(0, -0.95, 0), pt.m_82520_(0, -0.95, 0),
                            0.10 + 0.30 * beam, 1.0f, 0.82f, 0.45f, 0.25f + 0.35f * beam);
                        // This continue moves on to the next knight, which here only skips the
                        // rest of this block.
                        continue;
                    }
                    if (age >= 14.0) continue;
                    float f = (float) (1.0 - smooth(0, 14.0, age));
                    PhantomBanner.rod(lum, pose, view, tail, pt, 0.55, PhantomBanner.GOLD, 0.55f * f);
                    PhantomBanner.rod(lum, pose, view, tail, pt, 0.14, PhantomBanner.CORE, f);
                    // 命中处闪爆。
                    if (age < 5.0) {
                        PhantomBanner.puff(lum, pose, view, pt.f_82479_, pt.f_82480_, pt.f_82481_, 1.0 + 2.0 * age / 5.0,
                            PhantomBanner.CORE, 0.85f * (float) (1.0 - age / 5.0));
                    }
                }
            }
        } finally {
            // Runs even if drawing throws, so the pose stack stays balanced and both buffers are
            // flushed.
            lvl.m_85849_();
            buffers.m_109912_(SkillDraftFx.CLOTH);
            buffers.m_109912_(SkillDraftFx.GLOW);
        }
    }

    // 水平发光圆环：半径 r 处最亮，向两侧 w 内淡出，随 gt 缓慢旋转。
    private static void ring(VertexConsumer lum, Matrix4f pose, Vec3 center, double r, double w, float alpha, double gt) {
        int sides = 48;
        for (int i = 0; i < sides; i++) {
            // The whole ring turns 0.01 radians per tick. cos(8a) swings brightness between 0.75
            // and 1.0, giving eight bright lobes.
            double a0 = Math.PI * 2 * i / sides + gt * 0.01;
            double a1 = Math.PI * 2 * (i + 1) / sides + gt * 0.01;
            float ga = alpha * (float) (0.75 + 0.25 * Math.cos(a0 * 8));
            // Two quads per segment, one outward and one inward. Each has full alpha at radius r
            // and zero at r plus or minus w, so the band fades out on both sides.
            for (int sign = -1; sign <= 1; sign += 2) {
                double inner = r;
                double outer = r + sign * w;
                ringV(lum, pose, center, a0, inner, ga);
                ringV(lum, pose, center, a0, outer, 0.0f);
                ringV(lum, pose, center, a1, outer, 0.0f);
                ringV(lum, pose, center, a1, inner, ga);
            }
        }
    }

    private static void ringV(VertexConsumer lum, Matrix4f pose, Vec3 center, double angle, double r, float alpha) {
        // Places one vertex on the flat circle at the centre's height, with a warm tint and alpha
        // clamped to the range 0 to 1.
        lum.m_252986_(pose, (float) (center.f_82479_ + Math.cos(angle) * r),
            (float) center.f_82480_, (float) (center.f_82481_ + Math.sin(angle) * r))
            .m_85950_(1.0f, 0.86f, 0.55f, Mth.m_14036_(alpha, 0.0f, 1.0f)).m_5752_();
    }

    private static double smooth(double a, double b, double t) {
        // Clamped smoothstep from a to b; for a 10, b 18 and t 12, x is 0.25 and the result is
        // 0.15625.
        double x = Mth.m_14008_((t - a) / (b - a), 0, 1);
        return x * x * (3 - 2 * x);
    }

    private BannerVowFx() {}
}

/*
 * Client-side glaive effects, kept as short-lived records (crescents, spears, rings, flares,
 * streaks, rends) in static lists, each stamped with a birth time in level ticks. Entry points
 * such as slash, impact, slam, command and fallLines only append records. At the END phase of each
 * client tick, tick prunes expired records and spawns streaks during lift suspension and fall
 * plunges; it also records dive peaks in DIVE_TOP, which slam later consumes. At AFTER_WEATHER,
 * render draws every live record in a dark pass and then a light pass. Shape and alpha are
 * recomputed each frame from the record's age.
 */
package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.GlaiveRules;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 刀光特效:攻击弧月、穿刺焰轨、冲击环、闪点、竖线与割裂。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveSlashFx {

    static {
        // Runs once at class load and passes render to ShaderCompat.replayInLatePass; render
        // begins by checking ShaderCompat.skipStage before doing anything else.
        ShaderCompat.replayInLatePass(GlaiveSlashFx::render);
    }

    /** 深色与亮色两遍渲染。 */
    private static final RenderType DARK = Types.dark();
    private static final RenderType LIGHT = Types.light();
    /**
     * Both passes share one buffer source with a dedicated builder for DARK and for LIGHT. render
     * gets each consumer with m_6299_ and ends it with m_109912_ before the next pass begins.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(DARK, new BufferBuilder(1 << 15), LIGHT, new BufferBuilder(1 << 16)),
            new BufferBuilder(256));

    private static final float[] BLOOD = { 0.50F, 0.02F, 0.04F };
    private static final float[] CRIMSON = { 1.00F, 0.13F, 0.08F };
    private static final float[] EMBER = { 1.00F, 0.42F, 0.22F };
    private static final float[] BONE = { 1.00F, 0.93F, 0.84F };

    /**
     * Sample i of a swept crescent sits at time base - span + 2 * span * i / 16, so sample 8 falls
     * exactly on the strike time.
     */
    private static final int SAMPLES = 17;
    /** 扫弧采样的默认时间半跨度(tick)。 */
    private static final double SPAN = 2.0;

    /** 一道弧月:外缘与内缘两列采样点之间的月面,speed 为各采样时刻的刃速。 */
    private record Crescent(Vec3[] outer, Vec3[] inner, float[] speed, Vec3 centre,
                            double born, float life, float power, float scale, int family) {
    }

    /** 穿刺:一条扎出去又快速消散的焰轨。 */
    private record Spear(Vec3 from, Vector3f dir, float length, float width,
                         double born, float power, int family) {
    }

    /** 冲击环:扩散的光圈。 */
    private record Ring(Vec3 at, Vector3f normal, float radius, float width,
                        double born, float life, boolean hot, int family) {
    }

    /** 闪点:命中处的十字亮星。 */
    private record Flare(Vec3 at, Vector3f dir, float length, double born, float power, int family) {
    }

    /** 竖向线条:上挑滞空与落斩下坠时拉出的光丝。 */
    private record Streak(Vec3 a, Vec3 b, double born, float life, float alpha, int family) {
    }

    /**
     * 割裂:沿命中线留下的一道刀口,轮廓暗、边缘亮;
     * 未引爆时存留一段时间后淡去,被引爆后先涨宽再消散。
     */
    private static final class Rend {
        /**
         * Entity id of the attacker; a finishing strike detonates only the rends whose wielder
         * matches its own.
         */
        final int wielder;
        final Vec3 at;          //命中线中点(向持刀者偏移)
        final Vector3f along;   //刀路走向
        final Vector3f bend;    //弓腹方向
        final float length;
        final float power;
        final double born;
        final int family;
        /**
         * NaN means the rend has not been detonated; once set, end() and the burst terms in the
         * rend renderer switch to the detonation timeline.
         */
        double burst = Double.NaN;  //引爆时刻(tick)

        Rend(int wielder, Vec3 at, Vector3f along, Vector3f bend,
             float length, float power, double born, int family) {
            this.wielder = wielder;
            this.at = at;
            this.along = along;
            this.bend = bend;
            this.length = length;
            this.power = power;
            this.born = born;
            this.family = family;
        }

        /**
         * An undetonated rend lasts 70 ticks from birth, and a detonated one ends 9 ticks after
         * its burst time. For example, born 100 and burst 130 gives end 139, and tick drops the
         * rend once now exceeds 140.
         */
        double end() {
            return Double.isNaN(burst) ? born + 70 : burst + 9;
        }
    }

    /**
     * Lists keep insertion order, and render draws each list in that order within a pass.
     */
    private static final List<Crescent> CRESCENTS = new ArrayList<>();
    private static final List<Spear> SPEARS = new ArrayList<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final List<Flare> FLARES = new ArrayList<>();
    private static final List<Streak> STREAKS = new ArrayList<>();
    private static final List<Rend> RENDS = new ArrayList<>();
    /** 未引爆割裂的存留时长(tick)。 */
    private static final double REND_LINGER = 70;
    /** 割裂的采样点数。 */
    private static final int REND_SAMPLES = 14;
    /** 落斩下坠期间记录的最高点,落地时取走作光柱高度。 */
    private static final Map<Integer, Double> DIVE_TOP = new HashMap<>();

    private GlaiveSlashFx() {
    }

    /**
     * Empties the six record lists; DIVE_TOP is not touched here.
     */
    static void clear() {
        CRESCENTS.clear();
        SPEARS.clear();
        RINGS.clear();
        FLARES.clear();
        STREAKS.clear();
        RENDS.clear();
    }

    /**
     * 按攻击式样生成刀光:A3 走穿刺,THRUST 走长刺,SOAR 走光柱,其余拍一道弧月。
     * 只处理玩家。
     */
    static void slash(LivingEntity entity, GlaivePresentation.Performance p,
                      int strike, boolean strong, double now) {
        // Only client players get slash effects; any other living entity returns immediately.
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        GlaiveClient.checkWorld();
        float intensity = GlaiveFeel.weight(p.move, strike);
        // A strong strike scales with intensity: intensity 1 gives 1.0 and intensity 0 gives 0.65.
        // A weak strike is always 0.45.
        float power = strong ? 0.65F + 0.35F * intensity : 0.45F;

        // tint is look slot 1 and liftTint is slot 2. The branches below pass one of them on as
        // the palette family of every record they create.
        int tint = GlaiveLook.unpack(p.look(), 1);
        int liftTint = GlaiveLook.unpack(p.look(), 2);
        // A3, THRUST and SOAR each take their own path and return, so none of them builds a
        // crescent or a rend.
        if (p.move == GlaiveRules.Move.A3) {
            thrust(player, p, strike, power, now, tint);
            return;
        }
        if (p.move == GlaiveRules.Move.THRUST) {
            lunge(player, p, strong, now, liftTint);
            return;
        }
        if (p.move == GlaiveRules.Move.SOAR) {
            soar(player, now, liftTint);
            return;
        }
        // LIFT uses slot 2, FALL uses slot 4, and every other move uses slot 1.
        int tint4 = p.move == GlaiveRules.Move.LIFT ? liftTint
                : p.move == GlaiveRules.Move.FALL ? GlaiveLook.unpack(p.look(), 4) : tint;

        // strike must be a valid index into p.strikes; the value is the strike time around which
        // the arc is sampled.
        double base = p.strikes[strike];
        float bodyYaw = player.f_20883_;
        // Mirrors the rig placement for left-handed players; the same sign is handed to world for
        // every sample.
        float sign = GlaivePresentation.leftHanded(player) ? -1 : 1;

        Vec3 body = player.m_20182_();

        Vec3[] outer = new Vec3[SAMPLES];
        Vec3[] inner = new Vec3[SAMPLES];
        float[] speed = new float[SAMPLES];
        // FALL samples ±1.4 ticks, LIFT ±2.4, A6 ±0.5 and the rest ±2.0. For example, A6 at base
        // 10 samples from 9.5 to 10.5 in steps of 0.0625.
        double span = p.move == GlaiveRules.Move.FALL ? 1.4
                : p.move == GlaiveRules.Move.LIFT ? 2.4
                : p.move == GlaiveRules.Move.A6 ? 0.5 : SPAN;
        // Each sample poses the blade at its own time, so the arrays trace the sweep. Rig point 8
        // forms the outer rim and point 1 the inner edge, so GlaiveRig.EDGE needs at least nine
        // entries.
        for (int i = 0; i < SAMPLES; i++) {
            double t = base - span + 2 * span * i / (SAMPLES - 1);
            GlaivePresentation.TpFrame f = GlaivePresentation.tpFrameAt(player, p, t, now);
            outer[i] = world(body, f, sign, bodyYaw, 8);
            inner[i] = world(body, f, sign, bodyYaw, 1);
            speed[i] = f.bladeSpeed();
        }

        // Fixed pivot above the feet; crescent growth scales outer and inner points away from this
        // centre.
        Vec3 center = body.m_82520_(0, 0.7040625810623169, 0);
        boolean aerial = p.move.chainBlow();

        // An aerial chain blow at intensity 1 lives 11 ticks at scale 1.68, while a ground blow at
        // intensity 0 lives 6 ticks at scale 1.04. Aerial power is also multiplied by 1.15.
        float life = (aerial ? 8F : 6F) + 3F * intensity;
        float scale = aerial ? 1.38F + 0.3F * intensity : 1.04F + 0.08F * intensity;
        CRESCENTS.add(new Crescent(outer, inner, speed, center, now, life,
                power * (aerial ? 1.15F : 1.0F), scale, tint4));

        /* 重击的连击式与上挑才割开命中线 */
        if (strong && (aerial || p.move == GlaiveRules.Move.LIFT)) {
            // Rends need a strong hit plus either a chain blow or LIFT; weak hits and ordinary
            // ground blows never leave one.
            rend(player, p, strike, intensity, power, now, tint4);
        }

        // The point 2.2 blocks ahead along p.yaw is used as the effect origin for sky-family lifts
        // here and for the grove and tide lift effects below.
        if (p.move == GlaiveRules.Move.LIFT && liftTint == 3) {
            Vec3 tip = body.m_82549_(Vec3.m_82498_(0, p.yaw).m_82490_(2.2));
            GlaiveSkyFx.flip(player.m_19879_(), tip, now);
        }

        // Family 3, 2 and 1 each hand the sampled arc to another effect class on top of the
        // crescent itself.
        if (tint4 == 3) {
            GlaiveRefraction.arc(outer, inner, center, now, life, power);
        }
        if (tint4 == 2) {
            GlaiveGroveFx.shed(outer, center, power, now);
            if (p.move == GlaiveRules.Move.LIFT) {
                GlaiveGroveFx.heave(body.m_82549_(Vec3.m_82498_(0, p.yaw).m_82490_(2.2)), 7F, now);
            }
        }

        if (tint4 == 1) {
            GlaiveTideFx.spray(outer, center, power, now);
            if (p.move == GlaiveRules.Move.LIFT) {
                GlaiveTideFx.column(body.m_82549_(Vec3.m_82498_(0, p.yaw).m_82490_(2.2)),
                        8.5F, 1.4F, now);
            }
        }

        /* 收尾式在 0.7 tick 后补一道更大更淡的副弧 */
        boolean encore = p.move == GlaiveRules.Move.LIFT || p.move == GlaiveRules.Move.FALL
                || (p.move == GlaiveRules.Move.A4 && strike == 3)
                || p.move == GlaiveRules.Move.A7
                || p.move == GlaiveRules.Move.A5
                || (p.move == GlaiveRules.Move.A6 && strike == 4);
        // The encore reuses the same sample arrays. It starts 0.7 ticks later, with 90% of the
        // life, half the power and 1.45 times the scale, so it reads as a larger, fainter echo.
        if (strong && encore) {
            CRESCENTS.add(new Crescent(outer, inner, speed, center, now + 0.7,
                    life * 0.9F, power * 0.50F, scale * 1.45F, tint4));
        }
    }

    /** 各式在命中处的刀路走向。 */
    private static Vector3f cutLine(GlaiveRules.Move move, int strike,
                                    Vector3f fwd, Vector3f right) {
        // Builds an unnormalised cut direction from the horizontal right vector and world up; rend
        // normalises it afterwards.
        Vector3f up = new Vector3f(0, 1, 0);
        return switch (move) {
            // A5 slants right on strike 0 and left on every later strike, always rising steeply.
            case A5 -> new Vector3f(right).mul(strike == 0 ? 1 : -1)
                    .add(new Vector3f(up).mul(0.9F));
            case A1 -> new Vector3f(right).add(new Vector3f(up).mul(-0.12F));
            case A2 -> new Vector3f(right).add(new Vector3f(up).mul(0.8F));
            // A4's fourth strike (index 3) is vertical; earlier strikes alternate a slight upward
            // and downward tilt.
            case A4 -> strike == 3 ? new Vector3f(up)
                    : new Vector3f(right).add(new Vector3f(up).mul(strike % 2 == 0 ? 0.25F : -0.25F));
            case A6 -> new Vector3f(up).add(new Vector3f(right).mul(strike % 2 == 0 ? 0.55F : -0.55F));
            // Every move without a case, LIFT and A7 included, cuts straight up.
            default -> new Vector3f(up);
        };
    }

    /** 在被击中的目标群中心留下一道割裂;A7 与 A4 末击会引爆该持刀者尚未引爆的割裂。 */
    private static void rend(AbstractClientPlayer player, GlaivePresentation.Performance p,
                             int strike, float intensity, float power, double now, int tint) {
        // With no foes the method returns before any detonation, so finishing strikes that hit
        // nothing leave earlier rends untouched.
        List<LivingEntity> foe = GlaiveFx.struck(player, p.move, p.yaw);
        if (foe.isEmpty()) {
            return;
        }

        // centre averages each foe's position raised by 0.55 of its m_20206_ value.
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity e : foe) {
            sum = sum.m_82549_(e.m_20182_().m_82520_(0, e.m_20206_() * 0.55, 0));
        }
        Vec3 centre = sum.m_82490_(1.0 / foe.size());
        // spread is the largest per-foe distance term from centre. With a single foe its point
        // equals centre, so spread is 0.
        double spread = 0;
        for (LivingEntity e : foe) {
            spread = Math.max(spread, Math.sqrt(e.m_20182_()
                    .m_82520_(0, e.m_20206_() * 0.55, 0).m_82557_(centre)));
        }

        // fwd and right are horizontal (y = 0) vectors built from p.yaw converted to radians;
        // cutLine combines them with world up.
        float yawRad = p.yaw * (float) (Math.PI / 180F);
        Vector3f fwd = new Vector3f(-Mth.m_14031_(yawRad), 0, Mth.m_14089_(yawRad));
        Vector3f right = new Vector3f(-Mth.m_14089_(yawRad), 0, -Mth.m_14031_(yawRad));
        Vector3f along = cutLine(p.move, strike, fwd, right).normalize();
        /* 按段数与式样给出 ±15° 的固定偏转 */
        along.rotateAxis((float) Math.toRadians((strike * 37 + p.move.ordinal() * 53) % 31 - 15),
                fwd.x, fwd.y, fwd.z);
        // bend is fwd with its component along the cut removed, so the bow sits perpendicular to
        // the cut. When the cut runs along fwd the remainder vanishes and world up is used
        // instead.
        Vector3f bend = new Vector3f(fwd).sub(new Vector3f(along).mul(along.dot(fwd)));
        if (bend.lengthSquared() < 1E-4F) {
            bend.set(0, 1, 0);
        }
        bend.normalize();

        /* 目标越分散刀口越长;A7/LIFT 固定最长 */
        boolean broad = p.move == GlaiveRules.Move.A7 || p.move == GlaiveRules.Move.LIFT;
        // For example, spread 1 and intensity 0.5 give 3 + 1.6 + 0.6 = 5.2; the sum is capped at
        // 6, and A7 and LIFT always use 6.5.
        float length = broad ? 6.5F
                : (float) Math.min(6.0, 3.0 + 1.6 * spread + 1.2 * intensity);
        /* 向持刀者眼睛方向偏移 0.45 */
        Vec3 toward = player.m_146892_().m_82546_(centre);
        // The 0.45 shift is skipped when the direction term is too small to normalise, leaving the
        // rend at centre.
        Vec3 at = toward.m_82556_() > 1E-4 ? centre.m_82549_(toward.m_82541_().m_82490_(0.45)) : centre;
        Rend rend = new Rend(player.m_19879_(), at, along, bend, length, power, now, tint);

        // Detonation runs before the new rend is added, so the finishing strike's own rend stays
        // undetonated. Earlier rends burst in list order at now + 1.4, + 1.58, + 1.76 and so on.
        if (p.move == GlaiveRules.Move.A7 || (p.move == GlaiveRules.Move.A4 && strike == 3)) {
            int k = 0;
            for (Rend r : RENDS) {
                if (r.wielder == rend.wielder && Double.isNaN(r.burst)) {
                    r.burst = now + 1.4 + 0.18 * k++;   //依次错开引爆
                }
            }
        }
        RENDS.add(rend);
    }

    /** 刃上第 atIndex 个采样点(按 0.7 缩放)的世界坐标。 */
    private static Vec3 world(Vec3 body, GlaivePresentation.TpFrame frame,
                              float sign, float bodyYaw, int atIndex) {
        // Builds an orthonormal blade frame: up follows the haft, and fwd is the edge direction
        // with its haft component removed, falling back to +Z when the edge lies along the haft.
        Vector3f up = new Vector3f(frame.solve().haft()).normalize();
        Vector3f fwd = new Vector3f(frame.edge()).sub(new Vector3f(up).mul(up.dot(frame.edge())));
        if (fwd.lengthSquared() < 1E-6F) {
            fwd.set(0, 0, 1);
        }
        fwd.normalize();

        // The rig sample's two coordinates, shrunk by 0.7, offset the butt along up and fwd before
        // GlaivePoses.place turns the point into the body's frame.
        float[] s = GlaiveRig.EDGE[atIndex];
        Vector3f local = new Vector3f(frame.solve().butt())
                .add(new Vector3f(up).mul(s[0] * 0.7F))
                .add(new Vector3f(fwd).mul(s[1] * 0.7F));
        local = GlaivePoses.place(local, frame.pose(), sign, bodyYaw, 0);
        return body.m_82520_(local.x, local.y, local.z);
    }

    /** A3 的刺击:一道焰轨加枪尖光环,第三刺更深并多两道余波。 */
    private static void thrust(AbstractClientPlayer player, GlaivePresentation.Performance p,
                               int strike, float power, double now, int tint) {
        float bodyYaw = player.f_20883_;
        float sign = GlaivePresentation.leftHanded(player) ? -1 : 1;
        Vec3 body = player.m_20182_();
        GlaivePresentation.TpFrame frame = GlaivePresentation.tpFrameAt(player, p, p.strikes[strike], now);

        // The last rig sample gives the tip and sample 0 the butt, both posed at the exact strike
        // time rather than swept.
        Vec3 tipIn = world(body, frame, sign, bodyYaw, GlaiveRig.EDGE.length - 1);
        Vec3 buttIn = world(body, frame, sign, bodyYaw, 0);
        Vec3 fwd = Vec3.m_82498_(10.0F, p.yaw + GlaiveRules.thrustAngle(strike));
        Vector3f dir = new Vector3f((float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_);
        // Only the third thrust (index 2) is deep: reach 4.6 instead of 3, a thicker trail and a
        // larger tip ring.
        boolean deep = strike == 2;
        float targetReach = deep ? 4.6F : 3F;

        SPEARS.add(new Spear(buttIn.m_82549_(fwd.m_82490_(0.3)), dir,
                targetReach, deep ? 0.42F : 0.24F, now, power, tint));

        RINGS.add(new Ring(tipIn.m_82549_(fwd.m_82490_(0.4)), dir,
                deep ? 2.3F : 1.2F, 0.09F, now, 6, true, tint));
        // The deep thrust adds two more rings further out, 1.6 and 2.9 along fwd, born 0.8 and 1.5
        // ticks later and each smaller, so the shock travels forward.
        if (deep) {
            RINGS.add(new Ring(tipIn.m_82549_(fwd.m_82490_(1.6)), dir, 1.7F, 0.07F, now + 0.8, 6, true, tint));
            RINGS.add(new Ring(tipIn.m_82549_(fwd.m_82490_(2.9)), dir, 1.2F, 0.06F, now + 1.5, 5, false, tint));
        }
    }

    /** THRUST 的长刺:从身后起的两道焰轨,沿途一串光环。 */
    private static void lunge(AbstractClientPlayer player, GlaivePresentation.Performance p,
                              boolean strong, double now, int tint) {
        Vec3 fwd = Vec3.m_82498_(4.0F, p.yaw);
        Vector3f dir = new Vector3f((float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_);
        // tip starts behind the chest by the lunge travel plus 0.6, so the trails begin at the
        // point the lunge started from. A thrustFraction of 0.5, for example, puts it 4.6 back.
        double travel = GlaiveRules.thrustFraction(p.strikes[0]) * 8.0;
        Vec3 chest = player.m_20182_().m_82520_(0, 1.15, 0);
        Vec3 tip = chest.m_82546_(fwd.m_82490_(travel + 0.6));
        // Trail length is 8 blocks plus the move's reach plus 1.2, so the trail runs from the
        // start point past the end of the lunge.
        float targetReach = (float) (8.0 + GlaiveRules.Move.THRUST.reach + 1.2);
        float power = strong ? 1.0F : 0.75F;

        if (tint == 2) {
            GlaiveGroveFx.lunge(tip, fwd, targetReach, now);
        }
        if (tint == 3) {
            GlaiveSkyFx.stir(player.m_19879_(), tip, fwd, targetReach, now);
        }
        // A bright main trail plus a wider, fainter second trail starting 1 further on, 0.4 ticks
        // later and 80% as long.
        SPEARS.add(new Spear(tip, dir, targetReach, 0.5F, now, power, tint));
        SPEARS.add(new Spear(tip.m_82549_(fwd.m_82490_(1.0)), dir, targetReach * 0.8F, 0.85F,
                now + 0.4, power * 0.35F, tint));
        // Three rings at 0.8, 2.3 and 3.8 along the path, radii 0.9, 1.25 and 1.6, each born 0.35
        // ticks after the last; only the third is hot.
        for (int k = 0; k < 3; k++) {
            Vec3 at = tip.m_82549_(fwd.m_82490_(0.8 + k * 1.5));
            RINGS.add(new Ring(at, dir, 0.9F + 0.35F * k, 0.07F, now + k * 0.35, 6, k == 2, tint));
        }
        RINGS.add(new Ring(chest.m_82549_(fwd.m_82490_(GlaiveRules.Move.THRUST.reach + 0.6)),
                dir, 1.6F, 0.09F, now + 0.3, 6, true, tint));
    }

    /** 腾起时脚下升起的光柱。 */
    private static void soar(AbstractClientPlayer player, double now, int tint) {
        Vector3f up = new Vector3f(0, 1, 0);
        Vec3 feet = player.m_20182_();
        float height = 9.0F;
        if (tint == 1) {
            GlaiveTideFx.column(feet, height, 0.8F, now);
        }
        if (tint == 2) {
            GlaiveGroveFx.trunk(feet, height, now);
        }
        if (tint == 3) {
            GlaiveSkyFx.soar(player.m_19879_(), feet, height, now);
        }
        // The column rises 9 blocks from 0.2 above the feet, and the same height is passed to the
        // family-specific columns above.
        SPEARS.add(new Spear(feet.m_82520_(0, 0.2, 0), up, height, 0.45F, now, 0.9F, tint));
        /* 四道光环沿柱升起,最低那道为热色 */
        for (int k = 0; k < 4; k++) {
            // Rings sit at heights 0.6, 2.2, 3.8 and 5.4 with radii 1.0 to 1.75, each born 0.5
            // ticks after the previous.
            RINGS.add(new Ring(feet.m_82520_(0, 0.6 + k * 1.6, 0), up, 1.0F + 0.25F * k,
                    0.07F, now + k * 0.5, 6, k == 0, tint));
        }
    }

    /** 命中处的闪点与冲击环。 */
    static void impact(Vec3 at, Vector3f normal, float power, double now) {
        // Defaults to family 0.
        impact(at, normal, power, now, 0);
    }

    static void impact(Vec3 at, Vector3f normal, float power, double now, int family) {
        GlaiveClient.checkWorld();
        // Works on a copy of the caller's normal; a zero-length normal falls back to world up so
        // the ring basis and flare cross are defined.
        Vector3f n = new Vector3f(normal);
        if (n.lengthSquared() < 1E-6F) {
            n.set(0, 1, 0);
        }
        n.normalize();
        // With power 1 the flare is 3.2 long and the ring reaches radius 2.0 over 7 ticks. Only
        // power above 0.75 adds the second, later and wider ring, radius 2.7 at power 1.
        FLARES.add(new Flare(at, n, 1.6F + 1.6F * power, now, 0.7F + 0.3F * power, family));
        RINGS.add(new Ring(at, n, 0.9F + 1.1F * power, 0.07F, now, 5.0F + 2.0F * power, true, family));
        if (power > 0.75F) {
            RINGS.add(new Ring(at, n, 1.7F + 1.0F * power, 0.05F, now + 1.0, 6, false, family));
        }
    }

    /** 落斩着地:从下坠最高点劈下的光柱与地面两环。 */
    static void slam(int wielder, Vec3 at, double now) {
        // Defaults to family 0.
        slam(wielder, at, now, 0);
    }

    static void slam(int wielder, Vec3 at, double now, int family) {
        Double top = DIVE_TOP.remove(wielder);
        // Height reaches from the recorded dive top down to the landing, plus 1.8, and is at least
        // 2.5; without a record it is 7.8. For example, top 70 and landing y 64 give 7.8.
        double height = Math.max(2.5, (top == null ? at.f_82480_ + 6.0 : top) - at.f_82480_ + 1.8);
        Vector3f down = new Vector3f(0, -1, 0);
        Vector3f up = new Vector3f(0, 1, 0);
        Vec3 from = at.m_82520_(0, height, 0);
        // Both spears start at the top and point down; the first is exactly height long so it
        // reaches the landing point, and the second is shorter, wider and fainter.
        SPEARS.add(new Spear(from, down, (float) height, 0.2F, now, 0.8F, family));
        SPEARS.add(new Spear(from, down, (float) height * 0.7F, 0.38F, now + 0.3, 0.2F, family));
        RINGS.add(new Ring(at.m_82520_(0, 1.1, 0), up, 2.2F, 0.1F, now, 5, true, family));
        RINGS.add(new Ring(at.m_82520_(0, 0.9, 0), up, 4.2F, 0.06F, now + 0.8, 7, false, family));
    }

    /** 号令:两道水平大环。 */
    static void command(Vec3 at, double now) {
        // Defaults to family 0.
        command(at, now, 0);
    }

    static void command(Vec3 at, double now, int family) {
        Vector3f up = new Vector3f(0, 1, 0);
        float radius = 8.0F;
        // The lower ring appears 0.4 ticks late and the upper, 10% smaller one 1.2 ticks late.
        RINGS.add(new Ring(at.m_82520_(0, 1.3, 0), up, radius, 0.07F, now + 0.4, 6, true, family));
        RINGS.add(new Ring(at.m_82520_(0, 4.5, 0), up, radius * 0.9F, 0.05F, now + 1.2, 7, false, family));
    }

    /** 在目标身周拉出两批向上的竖线,第二批晚一拍。 */
    static void fallLines(LivingEntity entity, double now, int tint) {
        // The seed mixes the entity id with the whole-tick part of now, so the same entity in the
        // same tick always gets the same layout. Both batches draw from one generator, so they
        // differ from each other.
        Random rng = new Random(entity.m_19879_() * 31L + (long) now);
        streaks(entity, rng, now, true, tint);
        streaks(entity, rng, now + 1, true, tint);
    }

    static void fallLines(LivingEntity entity, double now) {
        fallLines(entity, now, 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per client tick at the END phase; with no level, or when m_91104_ is
        // true, nothing is pruned or spawned.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        GlaiveClient.checkWorld();
        double now = level.m_46467_();
        // Each pruning cutoff is at or beyond the age at which the renderer already stops drawing
        // that kind (crescent, ring and streak life + 1, spear 8 against 7, flare 5 against 4.5),
        // so pruning never cuts a visible frame short.
        CRESCENTS.removeIf(c -> now - c.born > c.life + 1);
        SPEARS.removeIf(s -> now - s.born > 8);
        RINGS.removeIf(r -> now - r.born > r.life + 1);
        FLARES.removeIf(f -> now - f.born > 5);
        STREAKS.removeIf(s -> now - s.born > s.life + 1);
        RENDS.removeIf(r -> now > r.end() + 1);

        /* 上挑滞空与落斩下坠期间,在持刀者与被挑起的目标身上拉出竖线 */
        Random rng = new Random((long) (now) * 7919);
        GlaivePresentation.forEachPlaying((id, p) -> {
            if (p.move != GlaiveRules.Move.LIFT && p.move != GlaiveRules.Move.FALL) {
                return;
            }
            if (!(level.m_6815_(id) instanceof LivingEntity hand)) {
                return;
            }

            // A lift is suspended for the 10 ticks after its first strike time; a fall is plunging
            // from age 4 until its first strike time.
            double age = p.age(now);
            boolean suspended = p.move == GlaiveRules.Move.LIFT
                    && age > p.strikes[0] && age < p.strikes[0] + 10.0F;
            boolean plunging = p.move == GlaiveRules.Move.FALL
                    && age > 4.0 && age < p.strikes[0];
            if (!suspended && !plunging) {
                return;
            }
            if (plunging) {
                // Stores the highest m_20186_ seen while plunging; slam takes it as the top of its
                // light column.
                DIVE_TOP.merge(id, hand.m_20186_(), Math::max);
            }
            // heldTargets may return null. Each held target that resolves to a living entity gets
            // streaks on a 60% roll per tick.
            int[] struck = GlaiveClient.heldTargets(id);
            // Plunges use look slot 4 and suspensions slot 2, matching the crescent family chosen
            // for FALL and LIFT in slash.
            int lift = GlaiveLook.unpack(p.look(), plunging ? 4 : 2);
            // plunging is passed as the rend flag, so plunges draw longer upward lines and
            // suspensions draw downward ones.
            streaks(hand, rng, now, plunging, lift);
            if (struck != null) {
                for (int id2 : struck) {
                    if (level.m_6815_(id2) instanceof LivingEntity lifted
                            && rng.nextFloat() < 0.6F) {
                        streaks(lifted, rng, now, plunging, lift);
                    }
                }
            }
        });
    }

    /**
     * Adds three vertical lines per call at random angles around the target, at a random radius of
     * 0.3 to 1.2 beyond 0.6 of its m_20205_ value.
     */
    private static void streaks(LivingEntity target, Random rng, double now, boolean rend, int tint) {
        for (int k = 0; k < 3; k++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double radius = target.m_20205_() * 0.6 + 0.3 + rng.nextDouble() * 0.9;
            // Start heights spread over 1.2 times m_20206_ from m_20186_. The downward variant
            // starts 0.4 lower.
            double height = target.m_20186_() + rng.nextDouble() * target.m_20206_() * 1.2
                    - (rend ? 0 : 0.4);
            // Lengths are 1.4 to 3.0, multiplied by 1.9 for the upward variant; each line lives
            // 3.5 to 5.5 ticks at alpha 0.32.
            double drop = (1.4 + rng.nextDouble() * 1.6) * (rend ? 1.9 : 1);
            Vec3 a = new Vec3(target.m_20185_() + Math.cos(angle) * radius, height,
                    target.m_20189_() + Math.sin(angle) * radius);
            STREAKS.add(new Streak(a, a.m_82520_(0, rend ? drop : -drop, 0),
                    now, 3.5F + rng.nextFloat() * 2, 0.32F, tint));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        if (CRESCENTS.isEmpty() && SPEARS.isEmpty() && RINGS.isEmpty()
                && FLARES.isEmpty() && STREAKS.isEmpty() && RENDS.isEmpty()) {
            return;
        }

        // Adding the partial tick makes now fractional, so ages and fades change smoothly between
        // ticks.
        double now = level.m_46467_() + event.getPartialTick();
        // Every record position is turned into a camera-relative float vector with rel before
        // vertices are written.
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f mat = LevelStageMatrix.forStage(event.getPoseStack());
        /* 刀刃材质可用时弧月走材质缓冲,否则回落到普通四边形 */
        boolean material = GlaiveBladeMaterial.available();
        if (material && !CRESCENTS.isEmpty()) {
            VertexConsumer b = GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.BODY);
            for (Crescent c : CRESCENTS) {
                GlaiveBladeMaterial.family(c.family);
                crescent(b, mat, c, cam, now, true, true);
            }
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.BODY);
        }

        // The whole dark pass is written and ended before the light pass starts, so the light
        // layers are drawn after the dark ones.
        VertexConsumer dark = BUFFERS.m_6299_(DARK);
        if (!material) {
            for (Crescent c : CRESCENTS) {
                crescent(dark, mat, c, cam, now, true, false);
            }
        }
        for (Spear s : SPEARS) {
            spear(dark, mat, s, cam, now, true);
        }
        for (Ring r : RINGS) {
            ring(dark, mat, r, cam, now, true);
        }
        for (Flare f : FLARES) {
            flare(dark, mat, f, cam, now, true);
        }
        for (Rend r : RENDS) {
            rend(dark, mat, r, cam, now, true);
        }
        BUFFERS.m_109912_(DARK);

        if (material && !CRESCENTS.isEmpty()) {
            VertexConsumer e = GlaiveBladeMaterial.buffer(GlaiveBladeMaterial.WORLD_EDGE);
            for (Crescent c : CRESCENTS) {
                GlaiveBladeMaterial.family(c.family);
                crescent(e, mat, c, cam, now, false, true);
            }
            GlaiveBladeMaterial.flush(GlaiveBladeMaterial.WORLD_EDGE);
        }
        VertexConsumer light = BUFFERS.m_6299_(LIGHT);
        if (!material) {
            for (Crescent c : CRESCENTS) {
                crescent(light, mat, c, cam, now, false, false);
            }
        }
        for (Spear s : SPEARS) {
            spear(light, mat, s, cam, now, false);
        }
        for (Ring r : RINGS) {
            ring(light, mat, r, cam, now, false);
        }
        for (Flare f : FLARES) {
            flare(light, mat, f, cam, now, false);
        }
        // Streaks are drawn only in the light pass; they have no dark layer.
        for (Streak s : STREAKS) {
            streak(light, mat, s, cam, now);
        }
        for (Rend r : RENDS) {
            rend(light, mat, r, cam, now, false);
        }
        BUFFERS.m_109912_(LIGHT);
    }

    /**
     * 割裂渲染:沿弓形多段线画,暗遍画一条暗带,亮遍在口子两侧各画热色与边缘两层光带。
     */
    private static void rend(VertexConsumer b, Matrix4f mat, Rend r, Vec3 cam,
                             double now, boolean dark) {
        // The renderer stops at end(), and tick prunes the rend one tick later.
        double age = now - r.born;
        if (age < 0 || now > r.end()) return;
        GlaiveStyle.Palette s = GlaiveStyle.of(r.family);

        // The cut unzips over 0.7 ticks, opens between ages 2.2 and 4.4, and fades from age 2.2
        // toward 22% over 7 ticks. An undetonated rend also fades out between ages 52 and 70, the
        // same 70 that end() uses.
        float growth = (float) GlaiveChoreo.smooth(age / 0.7);   //刀口撕开
        float travel = (float) GlaiveChoreo.smooth((age - 2.2) / 2.2);   //口子张开
        float fade = 1 - 0.78F * (float) GlaiveChoreo.smooth((age - 2.2) / 7);
        float hold = Double.isNaN(r.burst)
                ? 1 - (float) GlaiveChoreo.smooth((age - 52) / 18) : 1;   //未引爆:到期淡出
        float burst = 0;
        float burstSwell = 0;
        float burstFade = 1;
        // After detonation, burst climbs linearly to 1 over 0.4 ticks and then falls to 0 over
        // 4.5. The swell widens over 1.6 ticks, and burstFade closes everything out from 1.5 ticks
        // after the burst.
        if (!Double.isNaN(r.burst) && now >= r.burst) {
            double since = now - r.burst;
            burst = since < 0.4 ? (float) (since / 0.4)
                    : Math.max(0, 1 - (float) (since - 0.4) / 4.5F);
            burstSwell = (float) GlaiveChoreo.smooth(since / 1.6);
            burstFade = 1 - (float) GlaiveChoreo.smooth((since - 1.5) / 7);
        }
        // A detonation can brighten a faded rend, because burst replaces the normal fade when it
        // is larger; power scales the result.
        float alpha = Math.max(fade * hold, burst) * burstFade * r.power;
        if (alpha <= 0.01F) return;
        // Half-width of the opening: 0.07 when fully opened, plus up to 0.3 more from a burst
        // swell, 0.37 at most.
        float aperture = 0.07F * travel + 0.3F * burstSwell;   //口子半宽

        /* 沿刀路取点,中部向 bend 方向拱起,两端宽度收尖 */
        int n = REND_SAMPLES;
        Vector3f[] pt = new Vector3f[n];
        float[] fit = new float[n];
        float bow = r.length * 0.10F;
        for (int i = 0; i < n; i++) {
            float t = -1 + 2 * i / (float) (n - 1);
            Vec3 a = r.at.m_82520_(r.along.x * t * r.length * 0.5,
                    r.along.y * t * r.length * 0.5, r.along.z * t * r.length * 0.5)
                    .m_82520_(r.bend.x * bow * (1 - t * t),
                            r.bend.y * bow * (1 - t * t), r.bend.z * bow * (1 - t * t));
            pt[i] = rel(a, cam);
            fit[i] = (float) Math.pow(Math.cos(t * Math.PI / 2), 0.55);
        }

        // A segment is drawn only while its start parameter is at most win: at growth 0 just the
        // first segment appears, and at growth 1 all 13 do.
        float win = -1 + 2 * growth;   //刀口从一端向另一端撕开
        for (int i = 0; i + 1 < n; i++) {
            float l = -1 + 2 * i / (float) (n - 1);
            if (l > win) {
                break;
            }
            Vector3f a = pt[i];
            Vector3f c = pt[i + 1];
            /* 面片朝向观察者:侧向 = 线方向 × 视线 */
            Vector3f toward = new Vector3f(a).add(c).mul(-0.5F).normalize();
            Vector3f side = new Vector3f(c).sub(a).cross(toward);
            if (side.lengthSquared() < 1E-8F) {
                continue;
            }
            side.normalize();
            float wA = fit[i];
            float wB = fit[i + 1];
            if (dark) {
                // The dark band extends 0.05 beyond the opening on both sides. Its strength rises
                // from 0.35 with opening or swell, capped at 1.
                float ext = aperture + 0.05F;
                float fA = Math.min(1, (0.35F + 1.2F * Math.max(travel, burstSwell)));
                float k = fA * alpha;
                quad(b, mat, off(a, side, -ext * wA), off(c, side, -ext * wB),
                        off(c, side, ext * wB), off(a, side, ext * wA), s.dark(),
                        0.8F * k, 0.8F * k, 0.8F * k, 0.8F * k);
            } else {
                // The light pass draws a wide hot ribbon and a narrow rim ribbon on each lip, at
                // plus and minus aperture.
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    float offA = sgn * aperture * wA;
                    float offB = sgn * aperture * wB;
                    ribbon(b, mat, a, c, side, offA, offB,
                            (0.075F + 0.06F * burst) * wA, (0.075F + 0.06F * burst) * wB, s.hot(), 0.42F * alpha);
                    ribbon(b, mat, a, c, side, offA, offB,
                            (0.022F + 0.02F * burst) * wA, (0.022F + 0.02F * burst) * wB, s.rim(), alpha);
                    // Below 0.005 the two lips coincide, so only the first side is drawn.
                    if (aperture < 0.005F) {
                        break;   //口子闭合时两侧重合,只画一遍
                    }
                }
            }
        }
    }

    private static Vector3f off(Vector3f base, Vector3f side, float s) {
        return new Vector3f(base).add(new Vector3f(side).mul(s));
    }

    /** 中线沿 side 偏移 offA/offB 的光带:中线处最亮,向两侧各宽 wA/wB 渐隐。 */
    private static void ribbon(VertexConsumer b, Matrix4f mat, Vector3f a, Vector3f c, Vector3f side,
                               float offA, float offB, float wA, float wB, float[] color, float alpha) {
        // Two quads share the offset centre line: alpha is full along it and 0 at the outer edge
        // of each, wA and wB away.
        if (alpha <= 0.01F) return;
        quad(b, mat, off(a, side, offA - wA), off(c, side, offB - wB),
                off(c, side, offB), off(a, side, offA), color, 0, 0, alpha, alpha);
        quad(b, mat, off(a, side, offA), off(c, side, offB),
                off(c, side, offB + wB), off(a, side, offA + wA), color, alpha, alpha, 0, 0);
    }

    private static void crescent(VertexConsumer b, Matrix4f mat, Crescent c, Vec3 cam,
                                 double now, boolean dark, boolean material) {
        GlaiveStyle.Palette s = GlaiveStyle.of(c.family);
        double age = now - c.born;
        // t is the normalised age over the crescent's life.
        if (age < 0 || age > c.life) {
            return;
        }
        float t = (float) (age / c.life);

        // The crescent stays fully visible for 0.6 ticks, then fades out by the end of its life.
        float showing = 1 - (float) GlaiveChoreo.smooth((age - 0.6) / (c.life - 0.6));
        if (showing <= 0.01F) {
            return;
        }

        /* 弧从中段起逐步展开到末端 */
        float reveal = 0.5F + 0.5F * (float) Mth.m_14008_((age + 0.15) / 2.0, 0, 1);
        // The outer rim grows to 1.28 times scale over the life. Inner points move only a quarter
        // as far, so grow 1.5 gives them factor 1.125 and the face widens.
        float grow = c.scale * (1 + 0.28F * (float) GlaiveChoreo.smooth(t));
        float fade = 1 - 0.6F * (float) GlaiveChoreo.smooth(t * 1.2);

        int last = c.outer.length - 1;
        Vector3f[] shell = new Vector3f[c.outer.length];
        Vector3f[] hull = new Vector3f[c.outer.length];
        float[] lam = new float[c.outer.length];   //月面厚度:两端收尖、腰部最厚
        for (int i = 0; i < shell.length; i++) {
            float x = i / (float) last;
            Vec3 near = c.centre.m_82549_(c.outer[i].m_82546_(c.centre).m_82490_(grow));
            Vec3 far = c.centre.m_82549_(c.inner[i].m_82546_(c.centre).m_82490_(1 + 0.25 * (grow - 1)));
            shell[i] = rel(near, cam);
            hull[i] = rel(far, cam);
            // lam is 0 at both ends, so the inner points collapse onto the rim there and the
            // crescent tips come to a point; fade thins it over time.
            lam[i] = (float) Math.pow(Math.sin(Math.PI * x), 0.75) * fade;
        }

        float run = 0;   //沿外缘累计的弧长
        for (int i = 0; i + 1 < shell.length; i++) {
            float t0 = i / (float) last;
            float t1 = (i + 1) / (float) last;
            if (t0 > reveal) {
                break;
            }
            // Alpha rises from 0.4 at sample 0 to 1 at the last sample, so later sweep samples are
            // brighter.
            float edge = (0.40F + 0.60F * t0) * showing;
            float edgeB = (0.40F + 0.60F * t1) * showing;
            Vector3f o0 = shell[i];
            Vector3f o1 = shell[i + 1];
            Vector3f in0 = mix(o0, hull[i], lam[i]);
            Vector3f in1 = mix(o1, hull[i + 1], lam[i + 1]);
            if (material) {
                // run accumulates rim length as a coordinate for the material quad. The dark body
                // spans the full thickness (front 1), while the edge layer covers only the outer
                // 28%.
                float l0 = run, l1 = run + o0.distance(o1);
                float front = dark ? 1 : 0.28F;
                GlaiveBladeMaterial.quad(b, mat, mix(o0, in0, front),
                        o0, o1, mix(o1, in1, front), l0, l1,
                        1 - front, 1, t, t, c.speed[i], c.speed[i + 1],
                        edge * c.power, edgeB * c.power);
                run = l1;
            } else if (dark) {
                // The dark fill is two bands: the outer 35% stays fairly opaque, and the rest
                // fades to 0 at the inner edge.
                Vector3f mid0 = mix(o0, in0, 0.35F);
                Vector3f mid1 = mix(o1, in1, 0.35F);
                quad(b, mat, o0, o1, mid1, mid0, s.dark(),
                        0.92F * edge * c.power, 0.92F * edgeB * c.power,
                        0.60F * edgeB * c.power, 0.60F * edge * c.power);
                quad(b, mat, mid0, mid1, in1, in0, s.dark(),
                        0.55F * edge * c.power, 0.55F * edgeB * c.power, 0, 0);
            } else {
                Vector3f hot0 = mix(o0, in0, 0.30F);
                Vector3f hot1 = mix(o1, in1, 0.30F);
                quad(b, mat, o0, o1, hot1, hot0, s.hot(),
                        0.50F * edge * c.power, 0.50F * edgeB * c.power, 0, 0);
                Vector3f mid0 = mix(o0, in0, 0.12F);
                Vector3f mid1 = mix(o1, in1, 0.12F);
                quad(b, mat, o0, o1, mid1, mid0, s.warm(),
                        0.40F * edge * c.power, 0.40F * edgeB * c.power, 0, 0);
                /* 外缘一道固定宽度的亮边 */
                Vector3f edge0 = towards(o0, in0, 0.045F * (lam[i] + 0.25F));
                Vector3f edge1 = towards(o1, in1, 0.045F * (lam[i + 1] + 0.25F));
                quad(b, mat, o0, o1, edge1, edge0, s.rim(),
                        0.95F * edge * c.power, 0.95F * edgeB * c.power, 0.20F * edgeB, 0.20F * edge);
            }
        }
    }

    private static void spear(VertexConsumer b, Matrix4f mat, Spear s, Vec3 cam,
                              double now, boolean dark) {
        GlaiveStyle.Palette p = GlaiveStyle.of(s.family);
        double age = now - s.born;
        // The spear is visible for 7 ticks; tick removes it after 8.
        if (age < 0 || age > 7) {
            return;
        }
        // The length grows from 40% to full over 0.8 ticks, and the spear then fades over the next
        // 5.5 ticks.
        float grow = (float) GlaiveChoreo.smooth(age / 0.8);
        float fade = 1 - (float) GlaiveChoreo.smooth((age - 0.8) / 5.5);
        if (fade <= 0.01F) {
            return;
        }
        Vector3f from = rel(s.from, cam);
        Vector3f fore = new Vector3f(s.dir);
        Vector3f tip = new Vector3f(from).add(new Vector3f(fore).mul(s.length * (0.4F + 0.6F * grow)
                * (1 + 0.10F * (1 - fade))));   //淡出时略微拉长
        // Facing direction from the trail midpoint toward the camera origin, so the spindle faces
        // the viewer.
        Vector3f en = new Vector3f(from).lerp(tip, 0.5F).negate().normalize();   //朝向观察者
        // Width shrinks to half as the spear fades. The dark layer is 1.2 times the width; the
        // light pass adds a 0.6 hot layer and a 0.25 rim layer.
        float width = s.width * (0.5F + 0.5F * fade);
        if (dark) {
            spindle(b, mat, from, tip, en, width * 1.2F, 0.7F, p.dark(), 0.75F * fade * s.power);
        } else {
            spindle(b, mat, from, tip, en, width * 0.6F, 0.7F, p.hot(), 0.6F * fade * s.power);
            spindle(b, mat, from, tip, en, width * 0.25F, 0.7F, p.rim(), 0.95F * fade * s.power);
        }
    }

    private static void ring(VertexConsumer b, Matrix4f mat, Ring r, Vec3 cam,
                             double now, boolean dark) {
        GlaiveStyle.Palette p = GlaiveStyle.of(r.family);
        double age = now - r.born;
        if (age < 0 || age > r.life) {
            return;
        }
        // Worked value: at t = 0.5 the ease is 1 - 0.5 ^ 2.6 ≈ 0.835, giving a radius of about
        // 0.876 of the full value and a fade of 0.25.
        float t = (float) (age / r.life);
        float ease = 1 - (float) Math.pow(1 - t, 2.6);   //先快后慢地扩张
        float radius = r.radius * (0.25F + 0.75F * ease);
        float fade = (1 - t) * (1 - t);
        if (fade <= 0.01F) {
            return;
        }

        // u and v span the ring's plane. The helper axis switches to X when the normal is close to
        // vertical, so the cross product never collapses.
        Vector3f axis = new Vector3f(r.normal).normalize();
        Vector3f u = Math.abs(axis.y) < 0.9F
                ? new Vector3f(0, 1, 0).cross(axis).normalize()
                : new Vector3f(1, 0, 0).cross(axis).normalize();
        Vector3f v = new Vector3f(axis).cross(u).normalize();
        Vector3f centre = rel(r.at, cam);
        // band shrinks from 1.2 to 0.4 times width over the life. The fill runs inward by three
        // bands and the rim by one, both clamped at the centre.
        float band = r.width * (1.2F - 0.8F * t);
        // The circle is split into 28 quads, each fading from the outer edge to the inner edge.
        int sides = 28;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides;
            double a1 = Math.PI * 2 * (i + 1) / sides;
            Vector3f d0 = new Vector3f(u).mul((float) Math.cos(a0)).add(new Vector3f(v).mul((float) Math.sin(a0)));
            Vector3f d1 = new Vector3f(u).mul((float) Math.cos(a1)).add(new Vector3f(v).mul((float) Math.sin(a1)));
            Vector3f outer0 = new Vector3f(centre).add(new Vector3f(d0).mul(radius));
            Vector3f outer1 = new Vector3f(centre).add(new Vector3f(d1).mul(radius));
            Vector3f inner0 = new Vector3f(centre).add(new Vector3f(d0).mul(Math.max(0, radius - band * 3)));
            Vector3f inner1 = new Vector3f(centre).add(new Vector3f(d1).mul(Math.max(0, radius - band * 3)));
            if (dark) {
                quad(b, mat, outer0, outer1, inner1, inner0, p.dark(), 0.6F * fade, 0.6F * fade, 0, 0);
            } else {
                quad(b, mat, outer0, outer1, inner1, inner0, r.hot ? p.hot() : p.warm(),
                        0.30F * fade, 0.30F * fade, 0, 0);
                /* 外缘一道窄亮边 */
                quad(b, mat, outer0, outer1,
                        new Vector3f(centre).add(new Vector3f(d1).mul(Math.max(0, radius - band))),
                        new Vector3f(centre).add(new Vector3f(d0).mul(Math.max(0, radius - band))),
                        p.rim(), 0.7F * fade, 0.7F * fade, 0.1F * fade, 0.1F * fade);
            }
        }
    }

    private static void flare(VertexConsumer b, Matrix4f mat, Flare f, Vec3 cam,
                              double now, boolean dark) {
        GlaiveStyle.Palette p = GlaiveStyle.of(f.family);
        // A flare is visible for 4.5 ticks; tick removes it after 5.
        double life = 4.5;
        double age = now - f.born;
        if (age < 0 || age > life) {
            return;
        }
        float t = (float) (age / life);
        float fade = (1 - t) * (1 - t) * f.power;
        Vector3f at = rel(f.at, cam);
        Vector3f en = new Vector3f(at).negate().normalize();
        // The main arm lies along dir and extends half its length each way, growing from 60% to
        // full over 0.6 ticks.
        Vector3f fore = new Vector3f(f.dir).mul(f.length * (0.6F + 0.4F * (float) GlaiveChoreo.smooth(age / 0.6)) * 0.5F);
        // The cross arm is perpendicular to both dir and the view, 22% of the length each way, and
        // falls back to world up when dir points at the camera.
        Vector3f lat = new Vector3f(f.dir).cross(en);
        if (lat.lengthSquared() < 1E-6F) {
            lat.set(0, 1, 0);
        }
        lat.normalize().mul(f.length * 0.22F);
        Vector3f foreA = new Vector3f(at).sub(fore);
        Vector3f foreB = new Vector3f(at).add(fore);
        Vector3f latA = new Vector3f(at).sub(lat);
        Vector3f latB = new Vector3f(at).add(lat);

        if (dark) {
            spindle(b, mat, foreA, foreB, en, 0.16F, 0.5F, p.dark(), 0.7F * fade);
            spindle(b, mat, latA, latB, en, 0.10F, 0.5F, p.dark(), 0.55F * fade);
            return;
        }
        /* 主枝与横枝各画热色与亮边两层 */
        spindle(b, mat, foreA, foreB, en, 0.11F, 0.5F, p.hot(), 0.60F * fade);
        spindle(b, mat, foreA, foreB, en, 0.035F, 0.5F, p.rim(), 1.0F * fade);
        spindle(b, mat, latA, latB, en, 0.07F, 0.5F, p.hot(), 0.45F * fade);
        spindle(b, mat, latA, latB, en, 0.025F, 0.5F, p.rim(), 0.9F * fade);
    }

    private static void streak(VertexConsumer b, Matrix4f mat, Streak s, Vec3 cam, double now) {
        GlaiveStyle.Palette p = GlaiveStyle.of(s.family);
        double age = now - s.born;
        if (age < 0 || age > s.life) {
            return;
        }
        float t = (float) (age / s.life);
        // Alpha rises from 0 to s.alpha over the first 20% of life, then falls linearly to 0.
        float fade = s.alpha * (t < 0.2F ? t / 0.2F : 1 - (t - 0.2F) / 0.8F);   //快速亮起,缓慢淡出
        Vector3f a = rel(s.a, cam);
        Vector3f b1 = rel(s.b, cam);
        spindle(b, mat, a, b1, new Vector3f(a).lerp(b1, 0.5F).negate().normalize(), 0.018F, 0.5F, p.rim(), fade);
    }

    /**
     * Subtracts in double precision before narrowing to float, so vertex coordinates stay small
     * near the camera.
     */
    private static Vector3f rel(Vec3 world, Vec3 cam) {
        return new Vector3f((float) (world.f_82479_ - cam.f_82479_),
                (float) (world.f_82480_ - cam.f_82480_),
                (float) (world.f_82481_ - cam.f_82481_));
    }

    private static Vector3f mix(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).lerp(b, t);
    }

    /** a 朝 b 方向步进 d(不越过 b);两点重合时返回 a。 */
    private static Vector3f towards(Vector3f a, Vector3f b, float d) {
        Vector3f t = new Vector3f(b).sub(a);
        float len = t.length();
        if (len < 1E-5F) return new Vector3f(a);
        return new Vector3f(a).add(t.mul(Math.min(1, d / len)));
    }

    /**
     * 两端尖、腰部宽的菱形面片,朝向 en;pl 为腰部在 a→c 上的位置。
     */
    private static void spindle(VertexConsumer b, Matrix4f mat, Vector3f a, Vector3f c,
                                Vector3f en, float tw, float pl, float[] color, float alpha) {
        // Emits four vertices (a, waist + side, c, waist - side) with alpha 0 at a, full at the
        // waist and 30% at c. tw is the half-width at the waist; a zero side vector draws nothing.
        if (alpha <= 0.01F) {
            return;
        }
        Vector3f side = new Vector3f(c).sub(a).cross(en);
        if (side.lengthSquared() < 1E-8F) {
            return;
        }
        side.normalize().mul(tw);
        Vector3f waist = new Vector3f(a).lerp(c, pl);
        vertex(b, mat, a, color, 0);
        vertex(b, mat, new Vector3f(waist).add(side), color, alpha);
        vertex(b, mat, c, color, alpha * 0.3F);
        vertex(b, mat, new Vector3f(waist).sub(side), color, alpha);
    }

    /**
     * Writes the four corners in the order given; both render types use QUADS mode, so every four
     * vertices make one face.
     */
    private static void quad(VertexConsumer b, Matrix4f mat, Vector3f a, Vector3f c,
                             Vector3f d, Vector3f e, float[] color, float alphaA, float alphaB,
                             float alphaC, float alphaD) {
        vertex(b, mat, a, color, alphaA);
        vertex(b, mat, c, color, alphaB);
        vertex(b, mat, d, color, alphaC);
        vertex(b, mat, e, color, alphaD);
    }

    private static void vertex(VertexConsumer b, Matrix4f mat, Vector3f p,
                               float[] color, float alpha) {
        // Alpha is clamped to 0..1 here, so callers may pass products above 1.
        b.m_252986_(mat, p.x, p.y, p.z)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
    }

    /**
     * A private RenderType subclass whose static factories build the two composite render types.
     */
    private static final class Types extends RenderType {

        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b,
                      boolean cc, boolean as, Runnable setup, Runnable clean) {
            super(n, f, m, b, cc, as, setup, clean);
        }

        /**
         * Differs from dark in its output stage, which is Bloom.output(), in the shard passed to
         * m_110685_, and in its buffer size.
         */
        static RenderType light() {
            return RenderType.m_173215_("fantasyweapons_glaive_slash_light",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 16, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110136_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }

        static RenderType dark() {
            return RenderType.m_173215_("fantasyweapons_glaive_slash_dark",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 15, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(RenderStateShard.f_110139_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }
    }
}

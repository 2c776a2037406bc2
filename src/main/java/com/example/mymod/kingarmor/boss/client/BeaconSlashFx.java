/*
 * Draws the client-side light for any nearby NewKingBossEntity whose current duel move is
 * BEACON_SLASH. One of the two event handlers calls draw, depending on
 * ShaderCompat.deferWorldFx(). draw builds one SkyfallFx.Brush on the GLOW material and walks each
 * qualifying king. Before the first hit it drags a blade trail. Then, for every stored scar, it
 * draws that strike's crescent, the scar line, the final strike's cracks and a wall of fire.
 * Randoms are seeded from the duel start tick, so sparks and flames keep the same layout from
 * frame to frame; the buffer is flushed in a finally block.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.combat.motion.SkillGeometry;
import com.example.mymod.gentleman.entity.KnightBannerVow;
import com.example.mymod.kingarmor.boss.BeaconSlashMotion;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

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

/**
 * 거점 참격의 클라이언트 효과 — 시작 전의 끌림, 일격마다의 초승달, 땅에 남는 흉터와
 * 그 위의 불길, 마지막 일격 자리의 지면 균열.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BeaconSlashFx {

    /**
     * Ticks a crescent stays visible after its strike's hit tick; it is also the divisor for the
     * crescent's fade.
     */
    private static final float CRESCENT = 4.0f;
    /**
     * Spacing between flame tongues along a scar: a 3.2-long scar gives 10 segments and 11 flames.
     */
    private static final float TONGUE_STEP = 0.32f;

    private BeaconSlashFx() {
    }

    /**
     * Draws only at the AFTER_WEATHER stage, and only when ShaderCompat.deferWorldFx() is false;
     * otherwise late() does the drawing.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // 셰이더가 월드 효과를 미루면 late()에서 그린다
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getPartialTick());
    }

    /** 셰이더 호환 경로에서 늦게 그리는 표면. */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        draw(event.levelPose(), event.partialTick());
    }

    /**
     * pt is the partial tick, used for interpolated positions and the duel age.
     */
    private static void draw(PoseStack poseStack, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (ShaderCompat.shadowPass()) return;

        MultiBufferSource.BufferSource src = FxBuffers.get();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Camera camera = mc.f_91063_.m_109153_();
        // Stage matrix translated by the negative camera position, so every vertex below can be
        // given in world coordinates.
        Matrix4f mvp = new Matrix4f(LevelStageMatrix.forStage(poseStack))
                .translate((float) -cam.f_82479_, (float) -cam.f_82480_, (float) -cam.f_82481_);
        try {
            SkyfallFx.Brush b = new SkyfallFx.Brush(
                    mvp, src.m_6299_(SkyfallFx.Material.GLOW), cam,
                    new Vec3(camera.m_252775_()), new Vec3(camera.m_253028_()), mc.f_91073_);

            // Counts kings that passed the distance check, including ones whose duel has not
            // started; the 17th stops the loop, so at most 16 are processed per frame.
            int live = 0;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof NewKingBossEntity king) || !king.m_6084_()) continue;
                if (king.duelMove() != RoyalDuelMove.BEACON_SLASH) continue;
                // Squared distance against 96 squared avoids a square root and skips kings farther
                // than 96 blocks.
                if (king.m_20238_(cam) > 96.0 * 96.0) continue;
                if (++live > 16) break;
                float age = king.duelAge(pt);
                // A negative age means the duel has not begun at this partial tick.
                if (age < 0.0f) continue;
                // The start tick seeds every Random below, so one duel keeps the same sparks and
                // flames each frame.
                long tick = king.duelStartTick();
                if (age < BeaconSlashMotion.hitTick(0)) drag(b, king, age, pt, tick);

                // Compound-tag list (tag type 10). Each entry holds points "a" and "b" and an int
                // "hit"; the list index doubles as the strike index.
                ListTag scars = king.beaconPath().m_128437_("scars", 10);
                for (int i = 0; i < scars.size(); i++) {
                    CompoundTag s = scars.m_128728_(i);
                    // Both ends are lifted 0.04 so the bands sit just above the stored ground
                    // points.
                    Vec3 a = KnightBannerVow.point(s, "a").m_82520_(0.0, 0.04, 0.0);
                    Vec3 bLift = KnightBannerVow.point(s, "b").m_82520_(0.0, 0.04, 0.0);
                    // Time since strike i's scheduled hit. For example, age 12 with hitTick(i) =
                    // 10 gives hitD 2, which is half of CRESCENT.
                    double hitD = age - BeaconSlashMotion.hitTick(i);
                    if (hitD >= 0.0 && hitD < CRESCENT) {
                        crescent(b, bLift, BeaconSlashMotion.yaw(king.duelStrikeYaw(), i), i, (float) hitD);
                    }
                    // Runs after the crescent, so a zero-length scar still shows its strike's
                    // crescent but gets no line, cracks or fire.
                    if (a.m_82557_(bLift) < 1.0e-8) continue;   // 길이가 없는 흉터
                    // Heat counts from the scar's stored "hit" tick, not hitTick(i). It can be
                    // negative, and score ramps up through that negative range.
                    float heat = age - s.m_128451_("hit");
                    if (heat >= 18.0f) continue;                  // 다 식은 흉터
                    if (hitD >= 0.0) score(b, a, bLift, (float) hitD, heat);
                    // 마지막 일격 자리만 땅이 갈라진다
                    if (i == 4 && hitD >= 0.0) cracks(b, bLift, (float) hitD, tick + i);
                    // Seed mixes the start tick with the index, so each scar in a duel gets its
                    // own flame layout.
                    if (heat >= 0.0f) wall(b, a, bLift, heat, tick * 31L + i);
                }
            }
        } finally {
            // Flushing in finally ends the GLOW batch even if a drawing step throws.
            src.m_109912_(SkyfallFx.Material.GLOW);
        }
    }

    private static void drag(SkyfallFx.Brush b, NewKingBossEntity king, float age, float pt, long tick) {
        Vec3 origin = king.m_20318_(pt).m_82520_(0.0, 0.05, 0.0);
        // 10틱 전에는 몸통 회전을, 그 뒤에는 정해진 타격 방향을 따른다
        Vec3 fwd = SkillGeometry.forward((age >= 10f ? king.duelStrikeYaw()
                : Mth.m_14189_(pt, king.f_20884_, king.f_20883_)) + 90f);
        // fwd turned a quarter turn in the horizontal plane, giving the king's sideways axis.
        Vec3 side = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
        // 몸 옆 뒤쪽에서 끌리는 칼끝 자리
        Vec3 c = origin.m_82549_(side.m_82490_(0.9)).m_82549_(fwd.m_82490_(-0.8));
        // The trail lengthens with age: at age 5 it reaches 1.9 behind the tip point c.
        Vec3 tail = c.m_82549_(fwd.m_82490_(-1.6 - age * 0.06));
        // Power climbs from 0 to full over the first 4 ticks, times an oscillating factor driven
        // by age.
        float power = Mth.m_14036_(age / 4f, 0.0f, 1f) * (0.6f + 0.4f * Mth.m_14031_(age * 1.7f));
        SkyfallFx.band(b, tail, c, 0.16, SkyfallFx.heat(0.25f), 0f, SkyfallFx.heat(0.75f), 0.9f * power);
        SkyfallFx.glow(b, c.m_82520_(0.0, 0.12, 0.0), 0.50f, SkyfallFx.heat(0.80f), 0.55f * power);
        // Seeding with the truncated age makes the sparks change once per whole tick and stay put
        // between frames.
        var rnd = new Random(tick ^ (long) age);
        for (int s = 0; s < 3; s++) {                                   // 긁힌 돌에서 튀는 불티
            Vec3 from = c.m_82520_((rnd.nextDouble() - 0.5) * 0.3, 0.05, (rnd.nextDouble() - 0.5) * 0.3);
            Vec3 to = from.m_82549_(fwd.m_82490_(-0.25 - rnd.nextDouble() * 0.3))
                    .m_82520_(0.0, 0.18 + rnd.nextDouble() * 0.2, 0.0)
                    .m_82549_(side.m_82490_((rnd.nextDouble() - 0.5) * 0.3));
            SkyfallFx.streak(b, from, to, 0.020f, 0.005f, SkyfallFx.heat(1f),
                    0.9f * power, SkyfallFx.heat(0.5f), 0f);
        }
    }

    /** 일격마다 남는 초승달. 마지막 일격은 세로로 솟는 호, 나머지는 번갈아 좌우로 휘는 가로 호다.
     *  호는 처음 1.2틱 동안 끝까지 자라고, 식으며 흐려진다. */
    private static void crescent(SkyfallFx.Brush b, Vec3 center, double yaw, int strike, float age) {
        // t runs 0 to 1 over CRESCENT ticks, and fade falls quadratically: age 2 gives t 0.5 and
        // fade 0.25.
        float t = age / CRESCENT;
        float fade = (1f - t) * (1f - t);
        boolean finale = strike == 4;
        double followHeight = finale ? 2.6 : 2.56;
        double span = 140.0;
        int steps = 18;
        // The arc is fully grown at 1.2 ticks. At age 0.6, grow is 0.5, so only steps 0 to 9 are
        // drawn.
        double grow = Math.min(1.0, age / 1.2);
        // Odd and even strikes sweep their 140-degree arcs in opposite directions.
        double flip = (strike % 2 == 0) ? 1.0 : -1.0;
        Vec3 prev = null;
        float prevW = 0.0f;
        for (int i = 0; i <= steps; i++) {
            double u = i / (double) steps;              // 0 꼬리 → 1 끝
            if (u > grow) break;                        // 아직 자라지 않은 구간
            Vec3 point;
            if (finale) {
                // 앞쪽에서 머리 위를 지나 뒤로 넘어가는 세로 호
                double ds = 0.6 + Math.cos(Math.PI * (0.95 - 0.95 * u)) * -1.6;
                point = center.m_82549_(SkillGeometry.forward(yaw).m_82490_(ds))
                        .m_82520_(0.0, 0.2 + Math.sin(Math.PI * (0.95 - 0.95 * u)) * followHeight, 0.0);
            } else {
                // Horizontal arc of radius 2.56 around the strike point, bulging up 0.55 in the
                // middle and sinking 0.3 toward its end.
                point = center.m_82549_(SkillGeometry.forward(yaw + flip * (-span / 2 + span * u)).m_82490_(2.5600000000000005))
                        .m_82520_(0.0, 0.9 + 0.55 * Math.sin(Math.PI * u) - 0.3 * u, 0.0);
            }
            // 두께는 양 끝에서 가늘어진다
            float w = (float) (0.030 + Math.sin(Math.PI * u) * (finale ? 0.42 : 0.30));
            // A segment needs two points, so the first point only seeds prev and prevW.
            if (prev != null) {
                // 자라나는 선단일수록 밝다
                float vis = (float) Mth.m_14008_(1.0 - (grow - u) * 1.6, 0.0, 1.0);
                // 넓은 헤일로 위에 좁은 심을 겹친다
                SkyfallFx.streak(b, prev, point, prevW * 1.8f, w * 1.8f, SkyfallFx.heat(0.55f), fade * 0.35f, SkyfallFx.heat(0.6f), fade * 0.4f);
                SkyfallFx.streak(b, prev, point, prevW * 0.55f, w * 0.55f, SkyfallFx.heat(0.85f + 0.15f * vis), fade, SkyfallFx.heat(0.85f + 0.15f * vis), fade);
            }
            prev = point;
            prevW = w;
        }
    }

    /** 땅에 그어지는 흉터 선. 타격 지점까지 빠르게 자라고, 식으며 흐려진다. */
    private static void score(SkyfallFx.Brush b, Vec3 a, Vec3 c, float since, float heat) {
        // Flash decays exponentially with time since the strike, to about 37% after 7 ticks.
        float flash = (float) Math.exp(-since / 7.0f);
        // While heat is negative, ramp rises from 0 to 1 over the 10 ticks before the stored hit;
        // afterwards it stays 1.
        float ramp = heat < 0.0f ? Mth.m_14036_((heat + 10.0f) / 10.0f, 0.0f, 1f) : 1f;
        // Alpha fades linearly over 18 ticks of heat: heat 9 gives 0.5.
        float alpha = heat < 0.0f ? 1f : 1f - Mth.m_14036_(heat / 18.0f, 0.0f, 1f);
        float bright = Math.min(1f,
                Math.max(0.32f + 0.15f * Mth.m_14031_(since * 0.9f) * ramp, 0.3f + 0.65f * flash)
                        + 0.35f * ramp * ramp * (heat < 0.0f ? 1 : 0));
        // The line reaches the strike point c in 1.5 ticks: at since 0.75 it is halfway.
        Vec3 tip = a.m_165921_(c, Math.min(1f, since / 1.5f));
        SkyfallFx.band(b, a, tip, 0.8800000000000001, SkyfallFx.heat(bright * 0.7f), 0.45f * alpha,
                SkyfallFx.heat(bright * 0.7f), 0.45f * alpha);
        SkyfallFx.band(b, a, tip, 0.12 + 0.1 * ramp, SkyfallFx.heat(bright), alpha, SkyfallFx.heat(bright), alpha);
    }

    /** 흉터를 따라 솟는 불의 벽과 위로 흩어지는 불티. */
    private static void wall(SkyfallFx.Brush b, Vec3 a, Vec3 cLift, float s, long seed) {
        float retire = 18.0f;
        if (s >= retire) return;
        // rise is about 0.27 at s=0 and reaches 1 at s=1.6; life eases it out, so rise 0.5 gives
        // 0.75.
        float rise = Mth.m_14036_((s + 0.6f) / 2.2f, 0.0f, 1f);
        // out stays 1 until 6 ticks, then falls linearly to 0 at 18: s=12 gives 0.5.
        float out = 1f - Mth.m_14036_((s - 6f) / (retire - 6f), 0f, 1f);
        float life = 1f - (1f - rise) * (1f - rise);     // ease-out으로 솟는다
        double len = a.m_82554_(cLift);
        // At least two segments, so even a tiny scar gets three flames.
        int segs = Math.max(2, (int) (len / TONGUE_STEP));
        // All draws come from this one Random in a fixed order, flames first and then sparks.
        // Reordering or adding a draw reshuffles the whole wall.
        var rnd = new Random(seed);
        for (int i = 0; i <= segs; i++) {
            double u = i / (double) segs;
            // Jitter along the scar is divided by its length and clamped to 0..1, so flames on
            // short scars stay within the ends.
            Vec3 base = a.m_165921_(cLift, Mth.m_14008_(u + (rnd.nextDouble() - 0.5) * 0.25 / Math.max(1.0, len), 0.0, 1.0));
            // 불꽃마다 흉터 옆으로 조금씩 비켜 선다
            double little = (rnd.nextDouble() - 0.5) * 1.6 * 0.5;
            Vec3 flat = cLift.m_82546_(a).m_82541_();
            base = base.m_82520_(-flat.f_82481_ * little, 0.0, flat.f_82479_ * little);
            float phase = (float) (rnd.nextDouble() * 6.28);
            // Middle flames stand taller: 3 × 1.1 at the centre against 3 × 0.65 at the ends,
            // before the flicker and fade factors.
            double s2 = 3.0 * (0.65 + 0.45 * Math.sin(Math.PI * u))
                    * (0.8 + 0.2 * Mth.m_14031_(s * 1.3f + phase)) * life * (0.4 + 0.6 * out);
            SkyfallFx.flame(b, base, s2, 0.34 + 0.12 * rnd.nextDouble(),
                    SkyfallFx.heat(0.55f + 0.30f * out), 0.7f * out);
            SkyfallFx.flame(b, base, s2 * 0.55, 0.16, SkyfallFx.heat(0.95f), 0.8f * out * life);
        }
        SkyfallFx.band(b, a, cLift, 1.1199999999999999,
                SkyfallFx.heat(0.6f * out), 0.6f * out, SkyfallFx.heat(0.6f * out), 0.6f * out);
        Vec3 mid = a.m_165921_(cLift, 0.5).m_82520_(0.0, 1.0, 0.0);
        SkyfallFx.glow(b, mid, len * 0.6 + 1.2, SkyfallFx.heat(0.6f), 0.28f * out * life);
        // 막 솟을 때의 밝은 섬광
        if (s < 3.0f) SkyfallFx.glow(b, mid, len * 0.5 + 2.0, SkyfallFx.heat(1f), 0.5f * (1f - s / 3.0f));
        // 불티: 흉터 위로 떠오르며 식는다
        for (int i = 0; i < 14; i++) {
            // Each spark is born at a random moment in the first 12 ticks and lives 6 to 14 ticks;
            // it is skipped outside that window.
            double age = s - rnd.nextDouble() * 12.0;
            double life2 = 6.0 + rnd.nextDouble() * 8.0;
            if (age < 0.0 || age >= life2) continue;
            Vec3 from = a.m_165921_(cLift, rnd.nextDouble())
                    .m_82520_(0.0, 0.2 + age * (0.25 + rnd.nextDouble() * 0.2), 0.0)
                    .m_82520_((rnd.nextDouble() - 0.5) * age * 0.08, 0.0, (rnd.nextDouble() - 0.5) * age * 0.08);
            float f = (float) (1.0 - age / life2);
            SkyfallFx.streak(b, from, from.m_82520_(0, -0.35, 0), 0.030f, 0.005f,
                    SkyfallFx.heat(0.90f * f + 0.10f), f, SkyfallFx.heat(0.4f), 0f);
        }
    }

    /**
     * 마지막 일격 자리에서 퍼지는 지면 균열.
     *
     * <p>일곱 줄기의 금이 세 마디씩 꺾이며 2.5틱 동안 자라나고, 식어 가다가 26틱부터 걷힌다.
     */
    private static void cracks(SkyfallFx.Brush b, Vec3 center, float sTick, long seed) {
        // The cracks open fully in 2.5 ticks. cool decays to about 37% at 16 ticks, and fade runs
        // from 1 at 26 ticks to 0 at 40.
        float open = Math.min(1.0f, sTick / 2.5f);
        float cool = (float) Math.exp(-sTick / 16.0f);
        float fade = 1.0f - Mth.m_14036_((sTick - 26.0f) / 14.0f, 0f, 1f);
        if (fade <= 0f) return;
        var rnd = new Random(seed * -7046029254386353131L + 7L);
        int veins = 7;
        for (int v = 0; v < veins; v++) {
            // 고르게 나눈 각에 약간의 흔들림
            double a = Math.PI * 2.0 * (v + rnd.nextDouble() * 0.7) / veins;
            double L = 1.4 + rnd.nextDouble() * 2.0;
            // All three bends are drawn before the segment loop, so the random sequence is the
            // same however far the crack has opened, and later veins keep their shape while
            // growing.
            double[] d = new double[3];            // 금마다 한 번 뽑아둔다: 매 틱 같은 균열
            for (int i = 0; i < 3; i++) d[i] = (rnd.nextDouble() - 0.5) * 0.9;
            Vec3 prev = center.m_82520_(0.0, 0.05, 0.0);
            for (int i = 0; i < 3; i++) {
                double t0 = i / 3.0, t1 = (i + 1) / 3.0;
                // Each of the three segments covers one third of open; later thirds wait until
                // open passes their start.
                if (t0 >= open) break;                        // 아직 자라 오지 않은 구간
                a += d[i];
                Vec3 p1 = prev.m_82520_(Math.cos(a) * L / 3.0, 0.0, Math.sin(a) * L / 3.0);
                // A partly grown segment is cut at its share: with open 0.5, the second segment is
                // drawn halfway.
                Vec3 p2 = t1 > open ? prev.m_82549_(p1.m_82546_(prev).m_82490_((open - t0) / (t1 - t0))) : p1;
                // Heat and width fall by 45% from the centre to the vein tip.
                float w0 = cool * (1f - (float) t0 * 0.45f), w1 = cool * (1f - (float) t1 * 0.45f);
                SkyfallFx.band(b, prev, p2, 0.20, SkyfallFx.heat(w0 * 0.8f), fade * 0.40f, SkyfallFx.heat(w1 * 0.8f), fade * 0.30f);
                // 밝은 심
                SkyfallFx.band(b, prev, p2, 0.06, SkyfallFx.heat(Math.min(1f, w0 + 0.25f)), fade, SkyfallFx.heat(Math.min(1f, w1 + 0.25f)), fade * 0.85f);
                prev = p1;
            }
        }
        // A central flash lasts 4 ticks, its radius growing from 1.0 to 3.4 while it dims.
        if (sTick < 4.0f) SkyfallFx.glow(b, center.m_82520_(0.0, 0.3, 0.0), 1.0 + sTick * 0.60, SkyfallFx.heat(1f), 0.8f * (1f - sTick / 4.0f));
    }
}

/*
 * Draws the boss's straight-line ground-wave effect for one frame, with every value derived from
 * the art clock. Up to tick 33 a blade trail grows from the origin along the cast line. After
 * that, spikes flare one by one as the wave passes, a front stripe advances, a light column rises
 * at the far end and a blast glows at the origin. Nothing is drawn after tick 67.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.ArtVictory;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 直進する地鳴りの光。溜め段階では始点から刃の軌跡が伸び、発射後は波が前進しながら
 * 減衰して消える。
 */
public final class ArtVictoryFx {

    private ArtVictoryFx() {
    }

    /**
     * Clamped smoothstep, for example x=0.25 gives 0.15625.
     */
    private static float smooth(double x) {
        float t = (float) Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    public static void draw(VertexConsumer vc, Matrix4f pose, Vec3 cam, UsurperEntity boss, float pt) {
        double t = MotionClock.artTime(boss, pt);
        Vec3[] line = ArtVictory.line(boss.cast());
        Vec3 from = line[0].m_82520_(0.0, 0.06, 0.0);
        Vec3 dir = line[1];
        // This is dir turned a quarter turn in the horizontal plane, giving the sideways offset
        // for crossbars and jitter.
        Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);

        // 溜め開始と発射の tick
        final double CHARGE_AT = 20.0;
        final double FIRE_AT = 33.0;

        if (t < FIRE_AT) {
            // ── 溜め段階: 刃が立ち上がり、光が満ちていく ──
            float build = smooth((t - CHARGE_AT) / 6.0);
            // At or before tick 20 build is 0, so nothing is drawn until the charge starts.
            if (build <= 0.01F) return;
            // The trail reaches its full 33 units at tick 28.
            double length = 33.0 * smooth((t - CHARGE_AT) / 8.0);
            // 引き絞りの脈動
            float pulse = (float) Math.exp(-Math.pow((t - 27.0) / 2.2, 2));
            // The pulse peaks at tick 27, and the last term ramps the glow up over ticks 29 to 33.
            float glow = build * (0.45F + 0.55F * pulse + 0.25F * smooth((t - FIRE_AT + 4) / 4.0));

            // 予兆の軌跡
            UsurperFx.flat(vc, pose, from, from.m_82549_(dir.m_82490_(length)), 2.4, 1.0F, 0.78F, 0.38F, 0.32F * glow);
            // 地面を走る光の刃
            UsurperFx.flat(vc, pose, from, from.m_82549_(dir.m_82490_(length)), 0.35, 1.0F, 0.95F, 0.8F, 0.85F * glow);
            // Crossbars are spaced 3 units apart, and only inside the current trail length.
            for (double s = 3.0; s < length; s += 3.0) {
                Vec3 bp = from.m_82549_(dir.m_82490_(s));
                UsurperFx.flat(vc, pose, bp.m_82549_(side.m_82490_(-1.2)), bp.m_82549_(side.m_82490_(1.2)), 0.2, 1.0F, 0.85F, 0.5F, 0.5F * glow);
            }
            // 先端の圧
            UsurperFx.glow(vc, pose, cam, from.m_82549_(dir.m_82490_(length)).m_82520_(0.0, 0.3, 0.0), 0.9 + pulse, 1.0F, 0.9F, 0.6F, 0.7F * glow);
            return;
        }
        if (t > FIRE_AT + 34.0) return;

        double T = t - FIRE_AT; // 発射後の経過 tick
        double front = ArtVictory.front(T);

        // ── 地鳴り: 始点から波が前進し、各地点は一度だけ輝いて沈む ──
        int tiles = (int) Math.ceil(33.0);
        for (int i = 0; i <= tiles; i++) {
            double arrive = i / 5.5;
            double age = T - arrive;
            // Arrival times rise with i, so later points are also not yet reached.
            if (age < 0) break; // 波先はまだ来ていない
            float flash = (float) Math.min(1.0, age / 1.5);
            // Each point flashes up over 1.5 ticks, holds until age 2, then fades out over 9
            // ticks.
            float fade = (float) Math.max(0.0, 1.0 - Math.max(0.0, age - 2.0) / 9.0);
            float a = flash * fade;
            if (a <= 0.01F) continue;

            // The sine of i gives a fixed sideways wobble for each point, so spikes do not flicker
            // between frames.
            Vec3 b = from.m_82549_(dir.m_82490_(i)).m_82549_(side.m_82490_(Math.sin(i * 1.7) * 0.3));
            double spike = (2.2 + 0.8 * Math.sin(i * 2.3)) * flash * (0.6 + 0.4 * fade);
            Vec3 tip = b.m_82549_(dir.m_82490_(0.5 * spike)).m_82520_(0.0, spike, 0.0);
            UsurperFx.streak(vc, pose, cam, b, tip, 1.3, 1.0F, 0.82F, 0.45F, 0.5F * a, 0);
            UsurperFx.streak(vc, pose, cam, b, tip, 0.42, 1.0F, 0.97F, 0.86F, 0.95F * a, 0);
        }

        // ── 進行中の波先 ──
        float frontFade = (float) Math.max(0.0, 1.0 - Math.max(0.0, T - 6) / 26.0);
        UsurperFx.flat(vc, pose, from, from.m_82549_(dir.m_82490_(front)), 1.4, 1.0F, 0.55F, 0.22F, 0.75F * frontFade);
        UsurperFx.flat(vc, pose, from, from.m_82549_(dir.m_82490_(front)), 0.4, 1.0F, 0.92F, 0.75F, frontFade);
        if (front < 33.0) {
            UsurperFx.glow(vc, pose, cam, from.m_82549_(dir.m_82490_(front)).m_82520_(0.0, 0.6, 0.0), 1.6, 1.0F, 0.92F, 0.7F, 0.9F);
        }

        // ── 着弾: 最奥から立ち上がる光柱 ──
        double hitAge = T - 6.0;
        // The impact at the far end starts at T=6, when the wave arrives, and lasts 10 ticks while
        // it widens and sinks.
        if (hitAge >= 0 && hitAge < 10) {
            Vec3 p = from.m_82549_(dir.m_82490_(33.0));
            float cf = (float) (1.0 - hitAge / 10.0);
            UsurperFx.glow(vc, pose, cam, p.m_82520_(0.0, 1.0, 0.0), 2.5 + hitAge * 0.6, 1.0F, 0.9F, 0.65F, cf);
            UsurperFx.streak(vc, pose, cam, p, p.m_82520_(0.0, 6.0F * cf, 0.0), 1.2, 1.0F, 0.95F, 0.8F, 0.8F * cf, 0);
        }

        // ── 発射直後の地面ブラスト ──
        if (T < 5.0) {
            UsurperFx.glow(vc, pose, cam, from.m_82520_(0.0, 0.5, 0.0), 2.6 + T * 0.8, 1.0F, 0.95F, 0.8F, (float) (1.0 - T / 5.0));
        }
    }
}

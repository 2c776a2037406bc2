/*
 * Draws a giant eye in the sky behind and above the spear's approach, along with its beams, a seal
 * on the ground and timed sounds, all driven by the tick values in a GrandFrame.
 * ArenaGazeFx.judgment draws the lids, iris and pupil and returns the point the release beam
 * starts from. The lock beams and release beam follow in one additive batch, then seal() draws on
 * the hit surface. Each phase helper turns phase, release tick r0, landed and ended into a 0..1
 * weight, and draw() multiplies these into alpha and width. audio() fires each sound once through
 * the cast's id-keyed cue consumers.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.kingarmor.boss.client.arena.ArenaGazeFx;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 裁审: 在弹道终点上空升起的巨大「天裁之眼」, 睁眼锁定圣枪, 释放时由瞳中放出视线束直落命中点,
 * 并在命中面上展开封印法阵。
 */
final class GazeShow implements GrandShow {

    private static final int BLACK = 0x050305;
    private static final int EMBER = 0xFF5A2A;
    private static final int BLOOD = 0xC8141A;
    private static final int WHITE = 0xFFFFFF;

    private static final GrandShow.Palette PALETTE = new GrandShow.Palette(
            new float[]{0.16F, 0.02F, 0.03F}, new float[]{0.06F, 0.0F, 0.01F},
            new float[]{0.015F, 0.0F, 0.0F}, new float[]{0.42F, 0.03F, 0.04F},
            0x120102, 0xFFD6CE, BLOOD, 0xF4E8DE,
            true);

    private static final float CLOSE_FROM = 12.0F;
    private static final float CLOSE = 18.0F;
    private static final double DISTANCE = 700.0;
    private static final double ELEVATION = 40.0;
    private static final double RADIUS = 220.0;
    private static final float BREAK = 22.0F;

    @Override
    public Palette palette() { return PALETTE; }

    /**
     * 眼心: 弹道接近点沿水平反方向后退, 以 40° 仰角抬到 700 格远处。
     */
    static Vec3 eyeCentre(GrandFrame g) {
        Vec3 ground = g.cast.direction();
        // The approach point sits approach(ground) steps along the cast direction from the cast
        // origin, scaled by that direction's own length.
        Vec3 approachPoint = g.cast.origin().m_82549_(ground.m_82490_(JudgmentfallSky.approach(ground)));
        Vec3 view = new Vec3(ground.f_82479_, 0.0, ground.f_82481_);
        double len = view.m_82553_();
        // Dividing by -len negates and normalises the horizontal part. A nearly vertical cast has
        // no horizontal part, so it falls back to (0,0,-1).
        view = len < 1.0E-4 ? new Vec3(0.0, 0.0, -1.0) : view.m_82490_(-1.0 / len);
        double rad = Math.toRadians(ELEVATION);
        // Example: for direction (1,0,0), view is (-1,0,0), so the eye sits about 536 blocks back
        // (cos 40° × 700) and 450 up (sin 40° × 700) from the approach point.
        return approachPoint.m_82549_(view.m_82490_(Math.cos(rad) * DISTANCE)).m_82520_(0.0, Math.sin(rad) * DISTANCE, 0.0);
    }

    /** 眼的显现 4→22。 */
    private static float eclipse(GrandFrame g) {
        return SkyPen.smooth(SkyPen.span(g.phase, 4, 22));
    }

    /** 眼的收拢: 结束后 0→14, 否则落地后 24→44。 */
    private static float close(GrandFrame g) {
        // The end fade is linear over 14 ticks. The landing fade is smoothed over ticks 24 to 44.
        // Ended is checked first, so it overrides landed.
        return g.ended >= 0 ? SkyPen.span(g.ended, 0, 14)
                : g.landed >= 0 ? SkyPen.smooth(SkyPen.span(g.landed, 24, 44)) : 0.0F;
    }

    /** 眼皮泣血 18→34。 */
    private static float blood(GrandFrame g) {
        return SkyPen.smooth(SkyPen.span(g.phase, 18, 34));
    }

    /** 眼睑睁开 38→54; 落地后眨动一次再闭上, 结束后迅速闭上。 */
    private static float open(GrandFrame g) {
        float k = SkyPen.smooth(SkyPen.span(g.phase, 38, 54));
        if (g.ended >= 0) return k * (1.0F - SkyPen.span(g.ended, 0, 6));
        if (g.landed >= 0) {
            // The blink: between 9 and 15 ticks after landing the lid scales by |landed - 12| / 3.
            // It is fully shut at 12 and half open at 10.5 or 13.5.
            if (g.landed > 9 && g.landed < 15) k *= Math.abs(g.landed - 12) / 3.0F;
            k *= 1.0F - SkyPen.smooth(SkyPen.span(g.landed, 12, 30));
        }
        return k;
    }

    /** 瞳心法阵展开 22→max(42, r0-4)。 */
    private static float realm(GrandFrame g) {
        // The end is clamped to at least 42, so a small r0 cannot make the span end before it
        // starts.
        return SkyPen.span(g.phase, 22, Math.max(42.0F, g.r0 - 4));
    }

    /** 瞳孔大小: 释放前收缩, 释放时微张, 落地后放大。 */
    private static float pupil(GrandFrame g) {
        float p = 1.0F;
        // From r0-12 to r0-4 the pupil lerps from 1 to 0.55, then holds 0.55 until r0.
        p = g.phase > g.r0 - 12 ? Mth.m_14179_(SkyPen.smooth(SkyPen.span(g.phase, g.r0 - 12, g.r0 - 4)), 1.0F, 0.55F) : p;
        // At r0 it drops to 0.32 and widens to 0.42 by r0+8.
        p = g.phase >= g.r0 ? 0.32F + 0.1F * SkyPen.span(g.phase, g.r0, g.r0 + 8) : p;
        // Landing overrides both: the pupil is 0.18 for 4 ticks, then grows to 1.1 by tick 16.
        return g.landed >= 0 ? (g.landed < 4 ? 0.18F : Mth.m_14179_(SkyPen.span(g.landed, 4, 16), 0.18F, 1.1F)) : p;
    }

    /** 锁定进度 54→66。 */
    private static float lock(GrandFrame g) { return SkyPen.smooth(SkyPen.span(g.phase, 54, 66)); }

    /** 释放视线束: r0→r0+3 凝成一线直落命中面, 落地或结束后快散。 */
    private static float sight(GrandFrame g) {
        // The beam has zero weight before release, even though the smoothed span below would also
        // start at r0.
        if (g.phase < g.r0) return 0.0F;
        float k = SkyPen.smooth(SkyPen.span(g.phase, g.r0, g.r0 + 3));
        if (g.landed >= 0) k *= 1.0F - SkyPen.span(g.landed, 2, 10);
        if (g.ended >= 0) k *= 1.0F - SkyPen.span(g.ended, 0, 4);
        return k;
    }

    @Override
    public void draw(GrandFrame g, SkyPen pen) {
        if (g.over(46.0F)) return;                                  // 落地或结束 46 tick 后不再绘制
        // Once landed, the max() floors the weight at full, so a low strength no longer dims the
        // eye.
        float e = eclipse(g) * Math.max(g.strength, g.landed >= 0 ? 1.0F : 0.0F);
        // Before landing, a practically invisible eye is skipped. After landing it is still drawn
        // so the close and blink can play.
        if (e <= 0.003F && g.landed < 0) return;
        var m = pen.m;
        Vec3 eye = eyeCentre(g);
        float close = close(g);

        // The pending batch is flushed before the eye draws its own geometry.
        pen.flush();
        // 眼皮与虹膜
        float shut = realm(g);
        float crack = Math.max(0.0F, g.phase - 22.0F) / 20.0F;          // 裂隙进度
        // The pin point is passed only once the lock is past halfway. Before that it is null.
        Vec3 eyePin = lock(g) > 0.5F ? g.ground() : null;
        Vec3 aim = eye.m_82492_(0, 1320.0, 0);                   // 眼心正下方
        // A copy of the pen matrix is translated, so pen.m stays unchanged for the beams below.
        Vec3 gazeFrom = ArenaGazeFx.judgment(new Matrix4f(m).translate((float) g.eye.f_82479_,
                (float) g.eye.f_82480_, (float) g.eye.f_82481_), eye, RADIUS, e, blood(g), open(g), shut, close,
                crack, g.phase / 20.0F, g.seed, eyePin, aim, pupil(g));
        // Back to sky mode before opening the additive buffer that the beams share.
        pen.sky();
        VertexConsumer buf = pen.add();
        // 锁定光束
        float lockAmt = lock(g) * e * (1.0F - close);
        Vec3 axis = g.ground().m_82546_(eye).m_82541_();
        Vec3[] perp = SkyPen.across(axis);
        if (lockAmt > 0.01F) {
            // Eleven beams start on an ellipse of semi-axes 121 and 66 (0.55 and 0.3 of RADIUS)
            // around the eye. Each jitters by up to 0.05 rad and runs 748 blocks along the
            // eye-to-ground axis. Beams 0, 3, 6 and 9 are ember, the rest blood.
            for (int i = 0; i < 11; i++) {
                double ang = 2 * Math.PI * i / 11 + Math.sin(g.phase * 0.05 + i) * 0.05;
                Vec3 p = eye.m_82549_(perp[0].m_82490_(Math.cos(ang) * RADIUS * 0.55))
                        .m_82549_(perp[1].m_82490_(Math.sin(ang) * RADIUS * 0.3));
                JudgmentSpear.taper(buf, m, p, p.m_82549_(axis.m_82490_(748.0)), 4.4F, 39.600002F, i % 3 == 0 ? EMBER : BLOOD, 0.07F * lockAmt, 0, g.eye);
            }
        }
        // 释放视线束
        float s = sight(g);
        if (s > 0.01F) {
            // At release chase is 1. Three ticks later it is about 0.37, so the blood beam narrows
            // from 20/50 toward 6/16.
            float chase = (float) Math.exp(-Math.max(0, g.phase - g.r0) / 3.0);  // 释放后迅速衰减
            JudgmentSpear.taper(buf, m, gazeFrom, g.ground(), 0.8F, 2.6F, WHITE, 0.6F * s, 0.9F * s, g.eye);
            JudgmentSpear.taper(buf, m, gazeFrom, g.ground(), 6.0F + 14.0F * chase, 16.0F + 34.0F * chase, BLOOD, 0.25F * s, 0.35F * s, g.eye);
            Vec3[] tg = SkyPen.across(g.ground().m_82546_(gazeFrom).m_82541_());
            // Twelve thin beams end on a radius-24 circle around the hit point, turning 0.02 rad
            // per tick.
            for (int i = 0; i < 12; i++) {                       // 命中面周围的细束
                double ang = 2 * Math.PI * i / 12 + g.phase * 0.02;
                JudgmentSpear.taper(buf, m, gazeFrom, g.ground().m_82549_(tg[0].m_82490_(Math.cos(ang) * 24.0))
                        .m_82549_(tg[1].m_82490_(Math.sin(ang) * 24.0)), 0.5F, 3.0F, BLOOD, 0, 0.12F * s, g.eye);
            }
            JudgmentSpear.soft(buf, m, gazeFrom, g.left, g.up, 88.0F, EMBER, 0.6F * chase * s);
        }
        // The additive batch must end before switching to ground mode for the seal.
        pen.end(SkyPen.ADD);

        pen.ground();
        seal(pen, m, g);
        // Restored to sky mode so the next show starts in the mode draw() expects.
        pen.sky();
    }

    private static void seal(SkyPen pen, Matrix4f m, GrandFrame g) {
        float commit = lock(g);
        // Before the lock starts the seal is hidden, unless the spear has already landed.
        if (commit <= 0.01F && g.landed < 0) return;
        float burn = 1.0F;
        if (g.landed >= 0) {
            // Landing takes precedence: a 20-tick fade. Otherwise an end gives an 8-tick fade.
            burn = 1.0F - SkyPen.span(g.landed, 0, 20);
        } else if (g.ended >= 0) burn = 1.0F - SkyPen.span(g.ended, 0, 8);
        if (burn <= 0.01F) return;
        // Centred just off the surface along its normal.
        Vec3 c = g.ground().m_82549_(g.groundNormal().m_82490_(0.15));
        Vec3[] perp = SkyPen.across(g.groundNormal());
        float pop = g.phase >= g.r0 ? 1.0F : 0.0F;                 // 释放后才爆裂
        // The seal shrinks from 46 to 18 as the lock completes, plus 6 after release. Fully locked
        // and released, it is 24.
        float size = Mth.m_14179_(commit, 46.0F, 18.0F) + 6.0F * pop;

        VertexConsumer buf = pen.add();
        SkyPen.band(buf, m, c, perp[0], perp[1], size, 0.5, BLOOD, 0.8F * commit * burn, 96);
        SkyPen.band(buf, m, c, perp[0], perp[1], size * 0.66, 0.35, EMBER, 0.6F * commit * burn, 96);
        // Thirty-six rim ticks start at 0.72 × size. Even ones turn forward and odd ones backward.
        // Every third tick is 3.5 long, the others 1.6.
        for (int j = 0; j < 36; j++) {
            double ang = 2 * Math.PI * j / 36 + g.phase * (j % 2 == 0 ? 0.006 : -0.004);
            Vec3 rim = perp[0].m_82490_(Math.cos(ang)).m_82549_(perp[1].m_82490_(Math.sin(ang)));
            double over = j % 3 == 0 ? 3.5 : 1.6;
            JudgmentSpear.ribbon(buf, m, c.m_82549_(rim.m_82490_(size * 0.72)), c.m_82549_(rim.m_82490_(size * 0.72 + over)), 0.2F, BLOOD, 0.6F * commit * burn, g.eye);
        }
        if (pop > 0) {
            // 爆裂: 中缝裂开成上下两瓣, 再向外放射裂纹
            float open = SkyPen.easeOut(SkyPen.span(g.phase, g.r0, g.r0 + 6));
            for (int i = 0; i < 40; i++) {                               // 上下两瓣
                double t0 = -1 + 2.0 * i / 40, t1 = -1 + 2.0 * (i + 1) / 40;
                // The petal height is (1 - t²)^0.85 over t in [-1,1], so it peaks at the middle
                // and is zero at the ends. At size 24 and fully open, the lens is 28.8 long and
                // 7.68 high on each side.
                double h0 = Math.pow(Math.max(0, 1 - t0 * t0), 0.85) * size * 0.32 * open;
                double h1 = Math.pow(Math.max(0, 1 - t1 * t1), 0.85) * size * 0.32 * open;
                Vec3 a = c.m_82549_(perp[0].m_82490_(t0 * size * 0.6)).m_82549_(perp[1].m_82490_(h0));
                Vec3 b = c.m_82549_(perp[0].m_82490_(t1 * size * 0.6)).m_82549_(perp[1].m_82490_(h1));
                Vec3 d = c.m_82549_(perp[0].m_82490_(t0 * size * 0.6)).m_82549_(perp[1].m_82490_(-h0));
                Vec3 e = c.m_82549_(perp[0].m_82490_(t1 * size * 0.6)).m_82549_(perp[1].m_82490_(-h1));
                JudgmentSpear.ribbon(buf, m, a, b, 0.3F, BLOOD, 0.9F * burn, g.eye);
                JudgmentSpear.ribbon(buf, m, d, e, 0.3F, BLOOD, 0.9F * burn, g.eye);
            }
            SkyPen.disc(buf, m, c, perp[0], perp[1], size * 0.3, EMBER, 0.55F * burn, 0, 32);
            for (int i = 0; i < 14; i++) {                                 // 放射裂纹
                // The ray angles and lengths come from seed-keyed hashes, so each cast keeps the
                // same crack pattern from frame to frame.
                double ang = 2 * Math.PI * i / 14 + (SkyPen.hash(g.seed + i * 83) - 0.5) * 0.4;
                Vec3 prev = c;
                float reach = size * (0.9F + 0.6F * SkyPen.hash(g.seed + i * 89)) * SkyPen.easeOut(SkyPen.span(g.phase, g.r0, g.r0 + 10));
                for (int k = 1; k <= 4; k++) {
                    double wob = (SkyPen.hash(g.seed + i * 97 + k) - 0.5) * 0.5;
                    Vec3 nxt = c.m_82549_(perp[0].m_82490_(Math.cos(ang + wob) * reach * k / 4))
                            .m_82549_(perp[1].m_82490_(Math.sin(ang + wob) * reach * k / 4));
                    // Each ray has four segments whose width tapers from 0.28 to 0.07. Only the
                    // first segment is ember.
                    JudgmentSpear.ribbon(buf, m, prev, nxt, 0.35F * (1 - k / 5.0F), k == 1 ? EMBER : BLOOD, 0.8F * burn, g.eye);
                    prev = nxt;
                }
            }
        }
        // The additive batch must be ended before the shade buffer is opened.
        pen.end(SkyPen.ADD);
        if (pop > 0) {
            // 中缝阴影
            VertexConsumer s = pen.shade();
            float open = SkyPen.easeOut(SkyPen.span(g.phase, g.r0, g.r0 + 6));
            // After landing the slit is thinned to 40% of its height.
            double amp = size * 0.06 * (g.landed >= 0 ? 0.4 : 1.0);
            for (int i = 0; i < 20; i++) {
                double t0 = -1 + 2.0 * i / 20, t1 = -1 + 2.0 * (i + 1) / 20;
                double y0 = amp * Math.pow(Math.max(0, 1 - t0 * t0), 0.75);
                double y1 = amp * Math.pow(Math.max(0, 1 - t1 * t1), 0.75);
                // The slit's long axis is perp[1], across the petals' axis, with a lengthwise (1 -
                // t²)^0.75 profile over 20 segments.
                Vec3 a0 = c.m_82549_(perp[1].m_82490_(t0 * size * 0.28 * open)).m_82549_(perp[0].m_82490_(-y0));
                Vec3 a1 = c.m_82549_(perp[1].m_82490_(t1 * size * 0.28 * open)).m_82549_(perp[0].m_82490_(-y1));
                Vec3 b0 = c.m_82549_(perp[1].m_82490_(t0 * size * 0.28 * open)).m_82549_(perp[0].m_82490_(y0));
                Vec3 b1 = c.m_82549_(perp[1].m_82490_(t1 * size * 0.28 * open)).m_82549_(perp[0].m_82490_(y1));
                SkyPen.quad(s, m, a0, b0, b1, a1, BLACK, 0.95F * burn, 0.95F * burn, 0.95F * burn, 0.95F * burn);
            }
            pen.end(SkyPen.SHADE);
        }
    }

    @Override
    public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 eye) {
        // Computed with the same w of 80 that GrandFrame uses for r0, so these cues line up with
        // the visual release.
        float at = JudgmentfallSky.release(80.0F);
        // Each cue's id is its key and the tick is when it plays. The ids need not follow tick
        // order, but each must be distinct.
        cue(mc, cast, 0, 1, eye, SoundEvents.f_11738_, 1.6F, 0.4F);
        cue(mc, cast, 1, 4, eye, SoundEvents.f_215762_, 1.4F, 0.5F);
        cue(mc, cast, 2, 20, eye, SoundEvents.f_215762_, 1.5F, 0.48F);
        cue(mc, cast, 3, 23, eye, SoundEvents.f_11983_, 1.3F, 0.4F);
        cue(mc, cast, 4, 26, eye, SoundEvents.f_12090_, 0.8F, 0.35F);
        cue(mc, cast, 11, 31, eye, SoundEvents.f_11983_, 1.1F, 0.36F);
        cue(mc, cast, 12, 39, eye, SoundEvents.f_144050_, 1.2F, 0.5F);
        cue(mc, cast, 5, 36, eye, SoundEvents.f_215762_, 1.6F, 0.46F);
        cue(mc, cast, 6, 40, eye, SoundEvents.f_11880_, 1.4F, 0.6F);
        cue(mc, cast, 7, 52, eye, SoundEvents.f_215762_, 1.7F, 0.44F);
        // One cue plays 14 ticks before release. Two play at release, with the release tick
        // rounded to a whole tick.
        cue(mc, cast, 8, Mth.m_14167_(at - 14), eye, SoundEvents.f_215772_, 1.3F, 0.5F);
        cue(mc, cast, 9, Mth.m_14167_(at), eye, SoundEvents.f_11880_, 1.8F, 0.42F);
        cue(mc, cast, 10, Mth.m_14167_(at), eye, SoundEvents.f_215771_, 1.4F, 0.4F);
        // 落地爆裂
        if (cast.consumeLandingCue(16, 0)) {
            play(mc, eye, SoundEvents.f_11983_, 2.4F, 0.5F);
            play(mc, eye, SoundEvents.f_215771_, 1.6F, 0.55F);
            play(mc, eye, SoundEvents.f_11913_, 1.2F, 0.45F);
        }

        if (cast.consumeLandingCue(17, 16)) play(mc, eye, SoundEvents.f_11738_, 1.4F, 0.45F);

        // The impact sound is used only if it arrives while the spear has not yet landed.
        if (cast.consumeImpactAudio() && cast.sinceLanding(0.0F) < 0) play(mc, eye, SoundEvents.f_11738_, 1.4F, 0.6F);
    }

    private static void cue(Minecraft mc, GrandJudgmentClientState.VisualCast cast, int id, int tick, Vec3 eye, SoundEvent sound, float volume, float pitch) {
        if (cast.consumeAudioCue(id, tick)) play(mc, eye, sound, volume, pitch);
    }

    static void play(Minecraft mc, Vec3 eye, SoundEvent sound, float volume, float pitch) {
        // Sounds are placed at the given eye position under the weather category. Nothing plays
        // while the client level is null.
        if (mc.f_91073_ != null) mc.f_91073_.m_7785_(eye.f_82479_, eye.f_82480_, eye.f_82481_, sound, SoundSource.WEATHER, volume, pitch, false);
    }

}

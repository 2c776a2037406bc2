/*
 * Draws the moonlight armour's star effects as procedural geometry in the painter's glow layer.
 * star is the building block. starfield, dust, wake and landing place many stars around a centre;
 * corona and rays add rings, billboards and lines. Every drawer scales opacity by an alpha or
 * envelope that fades the whole effect, and twinkle sets each star's brightness from a seed and a
 * time. Positions, sizes and speeds come from LegionArts.hash of fixed seed offsets combined with
 * the age arguments. landing reuses star, twinkle and corona, driven by the height above the
 * landing point and a wave age.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.world.phys.Vec3;

/**
 * 月华武装的专属星尘特效。
 * <p>全部视觉都是程序化的：每颗星由「细芒十字 + 柔软字心 + 外层晕染」组成，
 * 闪烁由多重正弦叠出非周期明灭，全部画进 glow 层。</p>
 *
 * <p>所有方法都是纯绘制，不创建任何实体。</p>
 */
final class MoonGlory {
    /** 主星辉色 */
    static final float[] STAR = {0.48f, 0.70f, 1.00f};
    /** 单星的白色字心 */
    static final float[] STAR_WHITE = {0.86f, 0.93f, 1.00f};
    /** 桃色晖光 */
    static final float[] PEACH = {1.00f, 0.84f, 0.74f};
    /** 丝紫 */
    static final float[] LILAC = {0.72f, 0.62f, 1.00f};
    /** 深空蓝 */
    static final float[] DEEP_BLUE = {0.22f, 0.38f, 0.95f};

    private MoonGlory() {
    }

    // ========== 单颗星：十字细芒 + 柔字心 + 晕染大气 ==========

    /**
     * 画一颗星：四道等长细芒 + 斜向四道短芒（八芒星轮廓）
     * + 紧贴字心的小型柔光 + 外层晕染。尺寸单位为世界空间（约 1 = 1 格）。
     */
    static void star(KingFxPainter p, Vec3 c, double size, float[] rgb, float alpha, double spin) {
        // Near-zero alpha skips all geometry. starfield, corona, rays and dust use the same 0.01
        // cutoff; wake and landing do not.
        if (alpha <= 0.01f) return;
        // 四道主芒：沿等分轴指向的细薄四边形，中心最宽、末端收作 0
        for (int i = 0; i < 4; i++) {
            // The four main spikes point at spin plus 0, 90, 180 and 270 degrees.
            double ang = spin + i * Math.PI / 2;
            double dx = Math.cos(ang);
            double dz = Math.sin(ang);
            double width = size * 0.13;
            // (px, pz) is the unit direction turned a quarter turn and scaled to the half-width,
            // so size 1 gives base corners 0.13 either side of the centre.
            double px = -dz * width;
            double pz = dx * width;
            // Each spike is four vertices: two base corners at full alpha and the tip emitted
            // twice at zero alpha, so the shape tapers to a point and fades out toward the tip.
            p.vertex(p.glow, LegionArts.at(c, px, pz), rgb, alpha);
            p.vertex(p.glow, LegionArts.at(c, dx * size, dz * size), rgb, 0.0f);
            p.vertex(p.glow, LegionArts.at(c, dx * size, dz * size), rgb, 0.0f);
            p.vertex(p.glow, LegionArts.at(c, -px, -pz), rgb, alpha);
        }
        // 四道辅芒（对角、更短更淡），把十字撑成星形
        for (int i = 0; i < 4; i++) {
            // The PI/4 offset puts the four shorter spikes on the diagonals between the main ones:
            // 0.42 of the length, 0.08 width, 60% alpha.
            double ang = spin + Math.PI / 4 + i * Math.PI / 2;
            double dx = Math.cos(ang) * size * 0.42;
            double dz = Math.sin(ang) * size * 0.42;
            double width = size * 0.08;
            // Here dx/dz already include the length, so the perpendicular is rebuilt from the raw
            // angle instead of reusing dx/dz.
            double px = -Math.sin(ang) * width;
            double pz = Math.cos(ang) * width;
            p.vertex(p.glow, LegionArts.at(c, px, pz), rgb, alpha * 0.6f);
            p.vertex(p.glow, LegionArts.at(c, dx, dz), rgb, 0.0f);
            p.vertex(p.glow, LegionArts.at(c, dx, dz), rgb, 0.0f);
            p.vertex(p.glow, LegionArts.at(c, -px, -pz), rgb, alpha * 0.6f);
        }
        // 字心：中心一点白色柔光 → 外缘一层淡晕
        LegionArts.billboard(p, p.glow, c, size * 0.32, STAR_WHITE, alpha, 0.0f, 8);
        LegionArts.billboard(p, p.glow, c, size * 0.90, rgb, alpha * 0.22f, 0.0f, 10);
    }

    /** 单星的非周期明灭：正弦明暗 + 锐化眨眼（少数相位会突然「亮一下」） */
    private static float twinkle(int seed, double t) {
        // Each seed gets its own speed and phase offset, so stars with different seeds fall out of
        // step.
        double speed = 0.09 + LegionArts.hash(seed + 3) * 0.08;
        double p1 = t * speed + LegionArts.hash(seed) * 20.0;
        // wave runs 0.1 to 1.0; squaring it gives 0.01 to 1.0, which deepens the dim phases.
        double wave = 0.55 + 0.45 * Math.sin(p1);
        // The 24th power keeps only the very top of the sine: sin 0.9 gives about 0.08, sin 1.0
        // gives 1. The result is a short flash.
        double pulse = Math.pow(Math.max(0.0, Math.sin(p1 * 0.37 + seed)), 24.0);
        // The result ranges from 0.01 to 1.8, so callers can push alpha and size past their base
        // values.
        return (float) (wave * wave + pulse * 0.8);
    }

    // ========== 散星场：固定种子的星辰在球壳里转 ==========

    /**
     * 一片散星：count 颗星固定分到球壳层（半径约 radius），缓缓转、各自明灭；
     * 相邻且足够近的星连出一段极淡的细线。alpha 供整体淡出用。
     */
    static void starfield(KingFxPainter p, Vec3 c, double radius, double ageSeconds,
                          float alpha, int seed, int count) {
        if (alpha <= 0.01f) return;
        Vec3 prev = null;
        for (int i = 0; i < count; i++) {
            // Seeds step by 7, so star i reads hash(s) to hash(s+4) and never reaches the next
            // star's s+7.
            int s = seed + i * 7;
            // Even-indexed stars turn one way and odd ones the other; the rate is per-star.
            double spin = ageSeconds * (0.006 + LegionArts.hash(s + 1) * 0.008) * (i % 2 == 0 ? 1 : -1);
            double angle = LegionArts.hash(s) * Math.PI * 2 + spin;
            double lift = (LegionArts.hash(s + 2) - 0.5) * 2.2;
            // The shell radius scales radius by 0.75 plus half a hash value, plus a slow ±0.15
            // sway. The y term below is squashed by 0.8, flattening the shell.
            double shell = radius * (0.75 + 0.5 * LegionArts.hash(s + 3)) + Math.sin(ageSeconds * 0.03 + i) * 0.15;
            Vec3 pos = c.m_82520_(Math.cos(angle) * Math.cos(lift) * shell,
                    Math.sin(lift) * shell * 0.8,
                    Math.sin(angle) * Math.cos(lift) * shell);
            float tw = twinkle(s, ageSeconds);
            // The i % 5 test wins first, so star 15 is white, not lilac; other multiples of 3 are
            // lilac.
            float[] color = i % 5 == 0 ? STAR_WHITE : (i % 3 == 0 ? LILAC : STAR);
            // Twinkle raises both size (up to +0.216 at tw 1.8) and alpha (0.35 plus 0.65·tw of
            // the overall alpha).
            star(p, pos, 0.16 + 0.16 * LegionArts.hash(s + 4) + 0.12 * tw, color,
                    alpha * (0.35f + 0.65f * tw), ageSeconds * 0.01 + i);
            // Only stars 4k+1 to 4k+3 link back, so chains hold at most four stars. A link is
            // drawn only if the two stars are closer than 0.9·radius.
            if (prev != null && i % 4 != 0 && prev.m_82554_(pos) < radius * 0.9) {
                // 极淡的星间连线：每四颗断开一次，不连成网
                p.streak(p.glow, prev, pos, 0.025, STAR, 0.18f * alpha, 0.18f * alpha);
            }
            // prev advances even when no line was drawn, so a skipped link does not bridge to an
            // older star.
            prev = pos;
        }
    }

    // ========== 日冕与射线 ==========

    /**
     * 日冕：画在真半径之外的环与冕（芯由实体自身着色层负责）：
     * 四层分色光环（白→桃晖→丝紫→深空蓝）+ 一层大范围的淡 billboard。
     * <p>光环只铺在赤道面一层，不做垂直柱面。</p>
     */
    static void corona(KingFxPainter p, Vec3 c, double trueRadius, double ageSeconds, float alpha) {
        if (alpha <= 0.01f) return;
        // breathe swings between 0.70 and 1.0 and dims only the three inner rings.
        float breathe = 0.85f + 0.15f * (float) Math.sin(ageSeconds * 0.07);
        // 三层随呼吸明暗的细环
        LegionArts.halo(p, p.glow, c, trueRadius * 1.22, trueRadius * 0.22, 0, Math.PI * 2, STAR_WHITE, 0.28f * alpha * breathe, 64);
        LegionArts.halo(p, p.glow, c, trueRadius * 1.50, trueRadius * 0.28, 0, Math.PI * 2, PEACH, 0.12f * alpha * breathe, 64);
        LegionArts.halo(p, p.glow, c, trueRadius * 1.82, trueRadius * 0.30, 0, Math.PI * 2, LILAC, 0.10f * alpha * breathe, 64);
        // 外层：宽而淡的深空蓝环 + 大范围星辉 billboard
        LegionArts.halo(p, p.glow, c, trueRadius * 2.30, trueRadius * 0.70, 0, Math.PI * 2, DEEP_BLUE, 0.08f * alpha, 64);
        LegionArts.billboard(p, p.glow, c, trueRadius * 3.4, STAR, 0.07f * alpha, 0.0f, 40);
    }

    /** 星辉射线：12 道淡光芒越过真半径向外探（长短错落 + 缓慢呼吸）；alpha 供整体淡出用 */
    static void rays(KingFxPainter p, Vec3 c, double trueRadius, double ageSeconds, float alpha) {
        if (alpha <= 0.01f) return;
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            // Rays are spaced 30 degrees apart. The whole set creeps round with age, and each ray
            // gets a fixed hash jitter.
            double angle = i * Math.PI * 2 / rays + ageSeconds * 0.004 + LegionArts.hash(i + 90) * 0.30;
            // The breathing factor spans 0.6 to 1.0 of a per-ray base length of 1.6 plus up to 1.4
            // hash times trueRadius.
            double len = trueRadius * (1.6 + 1.4 * LegionArts.hash(i + 91)) * (0.8 + 0.2 * Math.sin(ageSeconds * 0.05 + i * 1.3));
            double ux = Math.cos(angle);
            double uz = Math.sin(angle);
            // ra ranges from 0.02 to 0.18 times alpha, with each ray out of phase by 2.1 radians.
            float ra = alpha * (0.10f + 0.08f * (float) Math.sin(ageSeconds * 0.06 + i * 2.1));
            // 每道射线：宽淡底 + 中层 + 窄亮芯，三段各自淡出
            LegionArts.line(p, p.glow, c, ux * trueRadius * 1.05, uz * trueRadius * 1.05,
                    ux * (trueRadius + len), uz * (trueRadius + len), trueRadius * 0.12, STAR, ra * 0.55f, 0);
            LegionArts.line(p, p.glow, c, ux * trueRadius * 1.05, uz * trueRadius * 1.05,
                    ux * (trueRadius + len * 0.85), uz * (trueRadius + len * 0.85), trueRadius * 0.06, STAR, ra * 0.7f, 0);
            LegionArts.line(p, p.glow, c, ux * trueRadius * 1.05, uz * trueRadius * 1.05,
                    ux * (trueRadius + len * 0.6), uz * (trueRadius + len * 0.6), trueRadius * 0.020, STAR_WHITE, ra * 1.4f, 0);
        }
    }

    // ========== 星尘沉降与拖尾 ==========

    /** 下落星尘：14 颗星绕中心旋转着循环下坠，每一轮中途最亮、两端淡出 */
    static void dust(KingFxPainter p, Vec3 c, double radius, double ageSeconds, float alpha, int seed) {
        if (alpha <= 0.01f) return;
        for (int i = 0; i < 14; i++) {
            int s = seed + i * 11;
            // fall is the position within a repeating cycle from 0 to 1. For example, a rate of
            // 0.015 at age 40 plus a 0.2 offset gives 0.8.
            double fall = (ageSeconds * (0.012 + LegionArts.hash(s) * 0.008) + LegionArts.hash(s + 1)) % 1.0;
            // Over each cycle a mote turns 4 radians and its radius grows by 0.8.
            double angle = LegionArts.hash(s + 2) * Math.PI * 2 + fall * 4.0;
            double r = radius * (0.4 + 0.9 * LegionArts.hash(s + 3)) + fall * 0.8;
            // At the end of a cycle a mote sits radius·2.2 + 2.5 below the centre; radius 2 gives
            // 6.9.
            Vec3 pos = c.m_82520_(Math.cos(angle) * r, -fall * (radius * 2.2 + 2.5), Math.sin(angle) * r);
            // sin(fall·PI) is 0 at both ends and 1 at mid-fall, so the wrap from 1 back to 0
            // happens while the mote is invisible.
            float a = alpha * (float) Math.sin(fall * Math.PI);
            star(p, pos, 0.1 + 0.06 * LegionArts.hash(s + 4), i % 4 == 0 ? STAR_WHITE : STAR, a * 0.8f,
                    ageSeconds * 0.02 + i);
        }
    }

    /**
     * 拖尾星屑：沿 from→to 的路径（按 progress 截止）撒下 28 颗星，
     * 每颗在 age 推进后缓慢漂移、淡出。
     */
    static void wake(KingFxPainter p, Vec3 from, Vec3 to, double progress, double age, double ageSeconds) {
        int count = 28;
        for (int i = 0; i < count; i++) {
            // u places star i near i/28 along the path, shifted forward by up to 0.8 of a slot.
            double u = (i + LegionArts.hash(i + 500) * 0.8) / count;
            // This uses break, not continue: stars are visited in order of i, so once one passes
            // progress the rest are treated as not yet reached.
            if (u > progress) break;
            // A star is born when age reaches u·20 and lives 18 units. For example, u = 0.5 shows
            // from age 10 to 28.
            double life = age - u * 20.0;
            if (life < 0.0 || life > 18.0) continue;
            // Interpolating at u squared bunches stars toward from.
            Vec3 base = from.m_165921_(to, u * u);
            // Drift grows with life: sideways up to ±0.04 per unit and up 0.025 per unit, so a
            // star rises 0.45 by life 18.
            Vec3 drift = new Vec3((LegionArts.hash(i + 510) - 0.5) * 0.08, 0.025,
                    (LegionArts.hash(i + 520) - 0.5) * 0.08).m_82490_(life);
            // scatter is a fixed per-star offset within ±1.2 horizontally and ±0.8 vertically.
            Vec3 scatter = new Vec3((LegionArts.hash(i + 530) - 0.5) * 2.4, (LegionArts.hash(i + 540) - 0.5) * 1.6,
                    (LegionArts.hash(i + 550) - 0.5) * 2.4);
            float a = LegionArts.fade(life / 18.0) * twinkle(i + 600, ageSeconds);
            star(p, base.m_82549_(scatter).m_82549_(drift), 0.2 + 0.18 * LegionArts.hash(i + 560),
                    i % 3 == 0 ? STAR_WHITE : STAR, a, ageSeconds * 0.03 + i);
        }
    }

    // ========== 落地印记 ==========

    /**
     * 落点印记：pos 为落点（null 时不画），above 越大印记越淡，超过 64 时不画。
     * <ul>
     *   <li>星屑：36 颗星在落点周围散开；</li>
     *   <li>地面印记：两层光盘 + 三道轻微起伏的光环 + 八道旋转光弧 + 16 颗上升星屑；</li>
     *   <li>日冕：above 小于 30 时在落点上方加一圈日冕。</li>
     * </ul>
     */
    static void landing(KingFxPainter p, Vec3 pos, double above, double waveAge) {
        // The test is written as !(above > 64), so a NaN above still draws; only a null pos or
        // above beyond 64 returns early.
        boolean airborne = pos != null && !(above > 64.0);
        if (!airborne) return;
        Vec3 c = pos.m_82520_(0.0, 0.07, 0.0);
        // 星屑：随 above 增大向外铺开，并逐渐下沉
        double landRadius = 9.0;
        int motes = 36;
        for (int i = 0; i < motes; i++) {
            double spin = LegionArts.hash(i + 700) * Math.PI * 2;
            // The spread factor 1 − exp(−above/6) is 0 at the ground, 0.63 at 6 and close to 1 by
            // 20, scaling 0.35–0.8 of 12 blocks.
            double isoRadius = (0.35 + 0.45 * LegionArts.hash(i + 720)) * 12.0
                    * (1.0 - Math.exp(-above / 6.0));
            // sink is zero up to 10 and is multiplied by above again below. For example, above 20
            // gives sink 0.2 and lowers motes by 0.6.
            double sink = Math.max(0, above - 10.0) * 0.02;
            double lift = 0.35 + 1.20 * LegionArts.hash(i + 710);
            Vec3 mp = c.m_82520_(Math.cos(spin) * isoRadius, lift + isoRadius * 0.18 - sink * above * 0.15,
                    Math.sin(spin) * isoRadius);
            float al = LegionArts.fade((above - 6.0) / 28.0) * (0.5f + 0.5f * twinkle(i + 730, waveAge));
            star(p, mp, 0.18 + 0.20 * LegionArts.hash(i + 740), i % 4 == 0 ? STAR_WHITE : STAR, al, waveAge * 0.04 + i);
        }
        // 地面印记：先淡入，above 超过 18 后逐渐淡出
        float printEnv = (float) ChampionArtTimeline.smooth(above / 4.0)
                * LegionArts.fade((above - 18.0) / 46.0);
        if (printEnv > 0.01f) {
            p.disc(p.glow, c, landRadius * 0.95, STAR, 0.16f * printEnv, 0, 64);
            p.disc(p.glow, c, landRadius * 0.5, STAR_WHITE, 0.10f * printEnv, 0, 48);
            // 三道同心光环，半径随时间轻微起伏
            for (int i = 0; i < 3; i++) {
                // Base ring radii are 2.7, 4.95 and 7.2, each swaying by ±0.25 out of phase.
                double ringRadius = landRadius * (0.3 + 0.25 * i) + Math.sin(waveAge * 0.05 + i * 2) * 0.25;
                p.ring(p.glow, c, ringRadius, 0.12, STAR_WHITE, 0.22f * printEnv, 64);
            }
            // 八道绕中心旋转的光弧
            double crownSpin = waveAge * 0.012;
            int crowns = 8;
            for (int i = 0; i < crowns; i++) {
                double a = crownSpin + i * Math.PI * 2 / crowns;
                // The eight arcs sit 6.12 from the centre, and each spans 1.25·PI starting 0.6
                // radians past its own angle.
                Vec3 bp = c.m_82520_(Math.cos(a) * landRadius * 0.68, 0, Math.sin(a) * landRadius * 0.68);
                p.arc(p.glow, bp, 0.55, 0.12, a + 0.6, a + 0.6 + Math.PI * 1.25, STAR_WHITE, 0.5f * printEnv, 14);
            }
            // 循环上升的星屑
            for (int i = 0; i < 16; i++) {
                // sp cycles from 0 to 1. Motes rise up to 3.5 and fade by sin(sp·PI) at both ends
                // of the cycle.
                double sp = (waveAge * 0.02 + LegionArts.hash(i + 800)) % 1.0;
                double a = LegionArts.hash(i + 810) * Math.PI * 2;
                // Taking the square root of the hash pushes more motes toward the rim than a
                // linear radius would.
                double r = Math.sqrt(LegionArts.hash(i + 820)) * landRadius * 0.9;
                star(p, c.m_82520_(Math.cos(a) * r, sp * 3.5, Math.sin(a) * r), 0.12 + 0.10 * LegionArts.hash(i + 830),
                        STAR, printEnv * (float) Math.sin(sp * Math.PI), waveAge * 0.03 + i);
            }
        }
        // 落点上方的日冕：above 越大越大、越淡
        if (above < 30.0) {
            // The corona is centred 2.9 above pos. Its radius is 2.6 at the ground and grows by 4%
            // per block (5.2 at above 25) while appear fades it out toward 30.
            Vec3 feet = pos.m_82520_(0.0, 2.9, 0.0);
            float appear = LegionArts.fade(above / 30.0);
            corona(p, feet, 2.6 * (1.0 + above * 0.04), waveAge, appear);
        }
    }
}

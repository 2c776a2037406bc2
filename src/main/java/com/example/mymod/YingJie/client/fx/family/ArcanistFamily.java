/*
 * Draws the arcanist family's effects. World-space visuals go through a YingJieBrush and two HUD
 * panels go through HudPainter and GuiGraphics. Each override receives one frame record from
 * YingJieFrames and turns its age, time or progress into growth, reveal and fade factors. It then
 * builds the picture from four shared primitives: runeBand, ticks, starPolygon and orb. The class
 * keeps no per-instance state, so every frame is rebuilt from the record alone. Per-effect
 * variation comes from the record's seed, passed to SealGlyphs and the brush hash functions, so a
 * given seed redraws the same glyphs and scatter on every frame.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.motif.SealGlyphs;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 应劫 —— 术士一族的特效：法阵、刻度环、符印带与灵珠。
 */
public class ArcanistFamily extends YingJieFamily {

    /**
     * 24-bit colour values shared by every effect here; opacity is never packed in, it is passed
     * as a separate float alpha at each call.
     */
    static final int NIGHT    = 0x0B1640; // 夜蓝
    static final int DEEP     = 0x1D3C9A; // 深靛
    static final int COBALT   = 0x3A78FF; // 钴蓝
    static final int ICE      = 0x9FD8FF; // 寒蓝
    static final int SILVER   = 0xEAF4FF; // 霜白
    static final int VIOLET   = 0x9A78FF; // 缄紫
    /**
     * Full radius of the ground domain at scale factor k = 1; bingJie multiplies it by k for the
     * growing disc, and its expanding pulse and closing ring use it unscaled.
     */
    private static final double DOMAIN_RADIUS = 9.6;

    // ============================================================
    // 法阵图元构件
    // ============================================================

    /** 沿圆周排布符印；reveal 控制已点亮的比例。 */
    static void runeBand(YingJieBrush brush, Vec3 center, Vec3 axisA, Vec3 axisP,
                         double radius, double glyph, int glyphs, double spin,
                         int color, float alpha, long seed, float reveal) {
        // Bails out before any geometry is built when the band would be effectively invisible.
        if (alpha <= 0.003f) return;
        // Number of glyph slots drawn this frame; Math.min keeps it at most glyphs, so a reveal
        // above 1 cannot index past the ring, and the slots light in order from index 0.
        int lit = Math.min(glyphs, Mth.m_14167_(glyphs * reveal));
        for (int i = 0; i < lit; i++) {
            // Slots are spaced evenly by a full turn divided by glyphs, so unlit slots leave a gap
            // rather than squeezing the lit ones together.
            double ang = spin + 6.2831855F * i / glyphs;
            // dir points outward from the centre in the axisA/axisP plane and tan is its
            // quarter-turn partner; together they give each glyph a local frame that turns with
            // the ring.
            Vec3 dir = axisA.m_82490_(Math.cos(ang)).m_82549_(axisP.m_82490_(Math.sin(ang)));
            Vec3 tan = axisA.m_82490_(-Math.sin(ang)).m_82549_(axisP.m_82490_(Math.cos(ang)));
            Vec3 p = center.m_82549_(dir.m_82490_(radius));
            // The glyph seed depends only on the band seed and slot index, so each slot shows the
            // same seal on every frame while neighbouring slots differ.
            for (float[] seg : SealGlyphs.seal(seed * 131 + i)) {
                // Each segment array is read as a polyline of x,y pairs; the condition s + 3 <
                // length draws one line per consecutive pair of points, e.g. a 6-float segment
                // gives two lines (s = 0 and s = 2).
                for (int s = 0; s + 3 < seg.length; s += 2) {
                    // Glyph x runs along the tangent and glyph y runs inward along dir (0.5 - y),
                    // both centred on 0.5 and scaled by the glyph size, so the seal stands upright
                    // relative to the ring's rim.
                    Vec3 a = p.m_82549_(tan.m_82490_((seg[s] - 0.5) * glyph))
                              .m_82549_(dir.m_82490_((0.5 - seg[s + 1]) * glyph));
                    Vec3 b = p.m_82549_(tan.m_82490_((seg[s + 2] - 0.5) * glyph))
                              .m_82549_(dir.m_82490_((0.5 - seg[s + 3]) * glyph));
                    // Stroke width follows the glyph size (5.5% of it), so small and large bands
                    // keep the same look.
                    brush.line(brush.glow, a, b, glyph * 0.055, color, alpha);
                }
            }
        }
    }

    /** 刻度环：每隔 longEvery 个为一道长刻度。 */
    static void ticks(YingJieBrush brush, Vec3 center, Vec3 axisA, Vec3 axisP,
                      double radius, double spike, int count, int longEvery,
                      double spin, int color, float alpha) {
        // Every tick is drawn, with no reveal; callers fade the whole ring through alpha instead.
        for (int i = 0; i < count; i++) {
            double ang = spin + 6.2831855F * i / count;
            Vec3 dir = axisA.m_82490_(Math.cos(ang)).m_82549_(axisP.m_82490_(Math.sin(ang)));
            // longEvery must be non-zero because it is a modulus; with count 96 and longEvery 8,
            // indices 0, 8, …, 88 give 12 long ticks, and longEvery 1 makes every tick long.
            boolean longTick = i % longEvery == 0;
            // Long ticks reach 2.2 times the spike length and short ones are drawn at 60% alpha,
            // which sets them apart by both length and brightness.
            double len = longTick ? spike * 2.2 : spike;
            brush.line(brush.glow, center.m_82549_(dir.m_82490_(radius)),
                    center.m_82549_(dir.m_82490_(radius + len)), 0.018, color,
                    alpha * (longTick ? 1.0f : 0.6f));
        }
    }

    /** 星形多边形：每点连向其后第 gap 个点；reveal 控制已画出的边数。 */
    static void starPolygon(YingJieBrush brush, Vec3 center, Vec3 axisA, Vec3 axisP,
                            double radius, int points, int gap, double spin,
                            double width, int color, float alpha, float reveal) {
        // Edges are revealed one by one from index 0; unlike runeBand the count is not capped, so
        // reveal must not exceed 1 or edges repeat.
        int lit = Mth.m_14167_(points * reveal);
        for (int i = 0; i < lit; i++) {
            double a0 = spin + 6.2831855F * i / points;
            // Each edge joins point i to point i + gap. For 7 points with gap 3 this traces a
            // single seven-pointed star; with 6 points and gap 2 it traces two overlapping
            // triangles.
            double a1 = spin + 6.2831855F * (i + gap) / points;
            Vec3 p0 = center.m_82549_(axisA.m_82490_(Math.cos(a0) * radius))
                            .m_82549_(axisP.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(axisA.m_82490_(Math.cos(a1) * radius))
                            .m_82549_(axisP.m_82490_(Math.sin(a1) * radius));
            brush.line(brush.glow, p0, p1, width, color, alpha);
        }
    }

    /** 灵珠：暗核 + 光晕 + 数道倾斜轨环，每环带一颗光点。 */
    static void orb(YingJieBrush brush, Vec3 center, double size, float time,
                    float alpha, long seed, int layers) {
        // The dark matter blob is drawn first, then two glow sprites, a wide faint cobalt halo and
        // a small bright silver core, and the rings follow on top.
        brush.blob(brush.matter, center, size * 0.55, size * 0.95, NIGHT, 0.55f * alpha);
        brush.sprite(brush.glow, center, size * 1.6, COBALT, 0.35f * alpha);
        brush.sprite(brush.glow, center, size * 0.55, SILVER, 0.95f * alpha);
        for (int i = 0; i < layers; i++) {
            // Each layer tilts roughly 1.05 rad further than the last, plus a seeded jitter of up
            // to 0.4, so rings of different orbs do not line up.
            double incl = 0.5 + i * 1.05 + YingJieBrush.hash(seed, i) * 0.4;
            // Even layers turn one way and odd layers the other, and outer layers turn faster
            // (0.09, 0.13, 0.17 per time unit).
            double spin = time * (0.09 + i * 0.04) * (i % 2 == 0 ? 1 : -1);
            // The ring's normal axis is built from the tilt and the spin angle, so the whole ring
            // plane precesses as time advances.
            Vec3 axis = new Vec3(Math.cos(spin) * Math.sin(incl), Math.cos(incl),
                    Math.sin(spin) * Math.sin(incl));
            // u and v span the plane perpendicular to the axis; v comes from the cross product of
            // axis and u, so the pair is orthogonal whatever perpendicular returns.
            Vec3 u = YingJieBrush.perpendicular(axis);
            Vec3 v = axis.m_82537_(u).m_82541_();
            // Each layer's ring is 0.22 size units wider than the previous one, starting at 1.15
            // times the orb size.
            double ring = size * (1.15 + i * 0.22);
            brush.circle(brush.glow, center, u, v, ring, size * 0.05,
                    i == 1 ? VIOLET : ICE, 0.7f * alpha);
            // The bead runs round its ring at three times the plane's spin, so it visibly travels
            // along the ring rather than riding with it.
            Vec3 leaf = center.m_82549_(u.m_82490_(ring * Math.cos(spin * 3)))
                              .m_82549_(v.m_82490_(ring * Math.sin(spin * 3)));
            brush.sprite(brush.glow, leaf, size * 0.18, SILVER, 0.9f * alpha);
        }
    }

    // ============================================================
    // 落 / 落点冲击
    // ============================================================

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo d) {
        // Only the trail uses alive; once fade is above zero the body is skipped entirely below.
        float alive = 1 - d.fade();
        // 尾迹：隔段绘制，钴蓝粗线 + 霜白细芯
        List<Vec3> trail = d.trail();
        // Only even segments are drawn, giving a dashed trail. With an empty or single-point trail
        // the bound is at most zero and nothing is drawn.
        for (int i = 0; i < trail.size() - 1; i++) {
            if (i % 2 == 1) continue;
            // t rises toward the newest end: for 5 points the drawn segments i = 0 and 2 get t =
            // 0.2 and 0.6, so the trail thickens and brightens toward the projectile.
            float t = (i + 1f) / trail.size();
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.05 * t,
                    COBALT, 0.7f * t * alive);
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), 0.015 * t,
                    SILVER, 0.8f * t * alive);
        }
        // While the projectile is fading out only its trail is left behind.
        if (d.fade() > 0) return;
        float t = d.age();
        // 弹体：沿飞行方向的光芯与光晕
        YingJieShapes.Local L = YingJieShapes.Local.along(d.position(), d.direction());
        // The two lines use the two-colour form: start width and colour, then end width and
        // colour. The first tapers from a thin bright tip at +0.6 to a wide transparent tail at
        // -2.4.
        brush.line(brush.glow, L.at(0, 0, 0.6), L.at(0, 0, -2.4),
                0.02, 0.16, SILVER, 0.95f, COBALT, 0f);
        brush.line(brush.glow, L.at(0, 0, 0.9), L.at(0, 0, -0.8),
                0.08, 0.02, ICE, 0.9f, DEEP, 0.3f);
        brush.sprite(brush.glow, L.at(0, 0, 0.1), 0.5, COBALT, 0.55f);
        brush.sprite(brush.glow, L.at(0, 0, 0.1), 0.16, SILVER, 1f);
        // 弹身三道交替反向自转的环
        for (int r = 0; r < 3; r++) {
            // The three rings sit 0.45 apart down the body (z = 0.1, -0.35, -0.8) and shrink by
            // 0.07 in radius each.
            double z = 0.1 - r * 0.45;
            // Spin speed drops with each ring (0.8, 0.55, 0.3) and the direction alternates, so
            // neighbouring rings counter-rotate.
            double sp = t * (0.8 - r * 0.25) * (r % 2 == 0 ? 1 : -1);
            Vec3 u = L.x().m_82490_(Math.cos(sp)).m_82549_(L.y().m_82490_(Math.sin(sp)));
            // Tilting the second basis vector by 0.35 along the flight axis before normalizing
            // makes each ring lean slightly instead of lying flat across the body.
            Vec3 vv = L.z().m_82490_(0.35).m_82549_(L.x().m_82490_(-Math.sin(sp))
                    .m_82549_(L.y().m_82490_(Math.cos(sp)))).m_82541_();
            brush.circle(brush.glow, L.at(0, 0, z), u, vv, 0.34 - r * 0.07,
                    0.025, r == 1 ? VIOLET : ICE, 0.85f);
        }
        // The seeker reticle is drawn only for guided shots, 1.6 units ahead of the body and
        // always facing the camera through the billboard basis.
        if (d.guided()) {
            // 制导时前方悬一枚索敌圈，外缀刻线
            Vec3 node = L.at(0, 0, 1.6);
            Vec3[] bb = brush.billboard(node);
            // This circle overload takes an explicit start and end angle; 0 to a full turn draws
            // the complete ring.
            brush.circle(brush.glow, node, bb[0], bb[1], 0.30, 0.02, 0.0, 6.2831855F, VIOLET, 0.6f);
            // With 4 ticks and longEvery 1 all four ticks are long, giving crosshair marks that
            // slowly rotate with age.
            ticks(brush, node, bb[0], bb[1], 0.30, 0.08, 4, 1, t * 0.2, VIOLET, 0.8f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact d) {
        float t = d.age();
        Vec3 p = d.position();
        Vec3[] bb = brush.billboard(p);
        // The first 5 age units are a lead-in: a ring closes in on the landing point and the
        // effect returns before any burst is drawn.
        if (t < 5) {
            float u = YingJieBrush.smooth(t / 5f);
            // 落地前：圆光向落点收缩
            double r = 0.1 + 1.6 * (1 - u);
            brush.circle(brush.glow, p, bb[0], bb[1], r, 0.03, ICE, 0.8f);
            ticks(brush, p, bb[0], bb[1], r, 0.25, 4, 1, u * 1.5, SILVER, 0.9f);
            double dart = 0.3 + u * 0.2;
            brush.sprite(brush.glow, p, dart, SILVER, 0.6f + u * 0.4f);
            return;
        }
        // After the lead-in, u counts the burst from 0 at age 5 to 1 at age 16, e.g. age 10.5
        // gives u = 0.5.
        float u = (t - 5) / 11f;
        float fade = 1 - YingJieBrush.smooth(u);
        // 落点闪光
        brush.sprite(brush.glow, p, 1.6 * (1 - u * 0.5), COBALT, 0.6f * fade);
        // The silver flash is driven by u * 3, so it dies out within the first third of the burst
        // while the cobalt glow lasts the whole of it.
        brush.sprite(brush.glow, p, 0.6, SILVER, fade * (1 - YingJieBrush.smooth(u * 3)));
        // 冲击环 + 符印带
        double r = 0.3 + 2.4 * YingJieBrush.easeOut(u);
        brush.circle(brush.glow, p, bb[0], bb[1], r, 0.06 * fade, ICE, 0.9f * fade);
        // The rune band sits at 72% of the expanding ring's radius and turns with u; reveal 1
        // shows all 10 glyphs at once.
        runeBand(brush, p, bb[0], bb[1], r * 0.72, 0.20, 10, u * 1.2,
                SILVER, 0.7f * fade, d.seed(), 1);
        // 地面扩散环
        brush.circle(brush.glow, p, YingJieBrush.X, YingJieBrush.Z,
                0.4 + 2.2 * YingJieBrush.easeOut(u), 0.05, COBALT, 0.5f * fade);
        // 碎光自落点向外四射
        for (int i = 0; i < 9; i++) {
            // Nine seeded directions; the vertical part is scaled by 0.6 and offset by 0.3 before
            // normalizing, which tips the sparks upward compared with the x and z parts.
            Vec3 dir = new Vec3(
                    YingJieBrush.signedHash(d.seed(), i),
                    YingJieBrush.signedHash(d.seed(), i + 20) * 0.6 + 0.3,
                    YingJieBrush.signedHash(d.seed(), i + 40)).m_82541_();
            // Each spark's start moves outward with the burst and its length (0.4 * fade) shrinks
            // as it fades, so it ends as a point far from the centre.
            Vec3 c = p.m_82549_(dir.m_82490_(0.3 + 2.0 * YingJieBrush.easeOut(u)));
            brush.line(brush.glow, c, c.m_82549_(dir.m_82490_(0.4 * fade)),
                    0.03, 0, SILVER, fade, ICE, 0);
        }
    }

    // ============================================================
    // 兵解 —— 地面大阵
    // ============================================================

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie d) {
        float t = d.age();
        // Closing is scaled by 1.2, so the fade's argument reaches 1 when closing is about 0.83,
        // before closing itself ends.
        float fade = 1 - YingJieBrush.smooth(d.closing() * 1.2f);
        // Stops drawing only when the fade has run out and closing has fully finished.
        if (fade <= 0.003f && d.closing() >= 1f) return;
        // The centre is lifted 0.05 so ground-level discs and rings sit just above the block
        // surface.
        Vec3 c = d.center().m_82520_(0, 0.05, 0);
        long seed = d.seed();
        // conv is zero for the first two thirds of progress and then rises linearly, e.g. progress
        // 0.8 gives (0.8 - 0.6667) * 3 ≈ 0.4, reaching 1 at progress 1.
        float conv = d.progress() > 0.6666667f ? (d.progress() - 0.6666667f) * 3f : 0f;
        // Distance picks the detail level: inside 56 the boundary carries 40 seals and the dome
        // mesh is drawn, beyond it 20 seals and no dome.
        boolean close = d.distance() < 56;

        // 生长：大阵蔓开，所有半径按 k 缩放
        float grow = YingJieBrush.easeOut(t / 12f);
        // k scales every radius of the array. It runs from 0.3 toward 1 as the array grows, and
        // closing adds up to 0.08 more, so the array swells slightly as it closes (R = 9.6 * 1.08
        // ≈ 10.4 at full growth).
        double k = 0.3 + 0.7 * grow + d.closing() * 0.08;
        double R = DOMAIN_RADIUS * k;
        // The dark matter disc is laid down before the glow disc so that the glow reads on top of
        // it.
        brush.groundDisc(brush.matter, c, R, NIGHT, 0.20f * fade, 0.05f * fade);
        brush.groundDisc(brush.glow, c, R, DEEP, 0.16f * fade, 0f);

        // One shared slow spin; each layer below applies its own sign or multiple so neighbouring
        // layers counter-rotate.
        double spin = t * 0.006;
        // 边界双环 + 一圈刻度
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, R, 0.07, ICE, 0.85f * fade);
        // The inner boundary ring at 9.1k and the ticks starting at 9.15k sit just inside the
        // outer edge R = 9.6k, forming the double rim.
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 9.1 * k, 0.03, COBALT, 0.7f * fade);
        // 96 ticks with every 8th long; the ticks also fade in with grow, so the rim becomes more
        // detailed as the array spreads.
        ticks(brush, c, YingJieBrush.X, YingJieBrush.Z, 9.15 * k, 0.14, 96, 8, -spin, ICE, 0.6f * fade * grow);

        // The ring at 8.2k and the inner rim at 9.1k frame the rune band placed midway at 8.65k.
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                8.2 * k, 0.03, COBALT, 0.7f * fade);
        // 中层：符印带
        runeBand(brush, c, YingJieBrush.X, YingJieBrush.Z, 8.65 * k,
                0.55, 28, spin, SILVER, 0.75f * fade, seed, YingJieBrush.smooth((t - 4) / 14f));
        // 两重七角星
        starPolygon(brush, c, YingJieBrush.X, YingJieBrush.Z, 7.6 * k,
                7, 3, spin * 0.5, 0.05, COBALT, 0.8f * fade, YingJieBrush.easeOut((t - 6) / 12f));
        // The second star shares the same radius but uses gap 2, turns the other way and reveals 4
        // age units after the first.
        starPolygon(brush, c, YingJieBrush.X, YingJieBrush.Z, 7.6 * k,
                7, 2, -spin * 0.5, 0.025, ICE, 0.5f * fade, YingJieBrush.easeOut((t - 10) / 12f));

        // 内核：六角星 + 内圈符印带
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 3.4 * k, 0.04, ICE, 0.7f * fade);
        // The six-point star with gap 2 forms two triangles. It and the inner rune band turn at -2
        // * spin, against the outer star, and both reveal with grow.
        starPolygon(brush, c, YingJieBrush.X, YingJieBrush.Z, 3.3 * k,
                6, 2, -spin * 2, 0.03, VIOLET, 0.7f * fade, grow);
        runeBand(brush, c, YingJieBrush.X, YingJieBrush.Z, 2.6 * k, 0.4, 12,
                -spin * 2, ICE, 0.6f * fade, seed + 3, grow);
        // The centre glow brightens from 0.25 to 0.6 alpha as conv rises over the last third of
        // progress.
        brush.sprite(brush.glow, c.m_82520_(0, 0.3, 0), 1.4, COBALT, (0.25f + 0.35f * conv) * fade);
        // 边界上一圈竖立的符印，上下各一道环
        float sealFade = YingJieBrush.smooth((t - 8) / 12f) * fade;
        // The standing seals and their two rings are skipped entirely while their fade is zero,
        // which saves their many line segments early in the effect.
        if (sealFade > 0f) {
            int seals = close ? 40 : 20;
            for (int i = 0; i < seals; i++) {
                // The seal ring turns at -1.5 * spin, against the ground band, and each seal
                // stands on the rim at radius R.
                double ang = -spin * 1.5 + 6.2831855F * i / seals;
                Vec3 d2 = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // tg is the horizontal tangent to the rim at this seal, so glyph x runs along the
                // rim and glyph y runs straight up.
                Vec3 tg = new Vec3(-d2.f_82481_, 0, d2.f_82479_);
                // Seals are centred 0.9 above the disc and are 0.5 units tall, which places them
                // between the rings drawn at heights 0.5 and 1.3.
                Vec3 base = c.m_82549_(d2.m_82490_(R)).m_82520_(0, 0.9, 0);
                // A different seed multiplier from runeBand's keeps these seals from repeating the
                // ground band's glyphs.
                for (float[] seg : SealGlyphs.seal(seed * 17 + i)) {
                    for (int s = 0; s + 3 < seg.length; s += 2) {
                        Vec3 a = base.m_82549_(tg.m_82490_((seg[s] - 0.5) * 0.5))
                                .m_82520_(0, (0.5 - seg[s + 1]) * 0.5, 0);
                        Vec3 b = base.m_82549_(tg.m_82490_((seg[s + 2] - 0.5) * 0.5))
                                .m_82520_(0, (0.5 - seg[s + 3]) * 0.5, 0);
                        brush.line(brush.glow, a, b, 0.03, ICE, 0.65f * sealFade);
                    }
                }
            }
            brush.circle(brush.glow, c.m_82520_(0, 0.5, 0), YingJieBrush.X,
                    YingJieBrush.Z, R, 0.02, COBALT, 0.6f * sealFade);
            brush.circle(brush.glow, c.m_82520_(0, 1.3, 0), YingJieBrush.X,
                    YingJieBrush.Z, R, 0.02, COBALT, 0.6f * sealFade);
        }
        // 近处显出穹顶网格：纬线 + 交错斜线
        float domeGrow = YingJieBrush.smooth((t - 10) / 16f) * fade;
        // The dome mesh is drawn only when the viewer is close; it appears 10 age units in and is
        // dim (0.1 alpha) until conv lifts it toward 0.3.
        if (domeGrow > 0f && close) {
            int minis = 5;
            for (int mi = 0; mi < minis; mi++) {
                // Five latitude bands cover the quarter turn from horizon to top, each split into
                // 18 longitude steps.
                double la = (Math.PI / 2) * mi / minis;
                double lb = (Math.PI / 2) * (mi + 1) / minis;
                for (int mj = 0; mj < 18; mj++) {
                    // Odd bands are shifted by half a longitude step, so the diagonals from each
                    // band meet the midpoints of the band above and form a triangle lattice.
                    double lon0 = 6.2831855F * (mj + (mi % 2) * 0.5) / 18;
                    double lon1 = 6.2831855F * (mj + 1 + (mi % 2) * 0.5) / 18;
                    Vec3 pa = domePoint(c, R, la, lon0);
                    Vec3 pb = domePoint(c, R, la, lon1);
                    // pc is the apex on the next latitude, directly over the middle of the current
                    // edge.
                    Vec3 pc = domePoint(c, R, lb, (lon0 + lon1) / 2);
                    brush.line(brush.glow, pa, pb, 0.02, ICE, (0.1f + 0.2f * conv) * domeGrow);
                    // The top band draws only its latitude line, with no diagonals above it.
                    if (mi < minis - 1) {
                        brush.line(brush.glow, pa, pc, 0.015, COBALT, (0.1f + 0.2f * conv) * domeGrow);
                        brush.line(brush.glow, pb, pc, 0.015, COBALT, (0.1f + 0.2f * conv) * domeGrow);
                    }
                }
            }
        }
        // 灵珠：每层一颗，绕阵心浮起，并以细线连向地面
        int piles = d.layers() + 1;
        // One orb for each layer plus one, spread evenly round the centre at radius 6k.
        for (int i = 0; i < piles; i++) {
            // Each orb starts rising 2 age units after the previous one (the first at age 14) and
            // takes 10 units; before its start prog is non-positive and the orb is skipped.
            float prog = YingJieBrush.easeOutBack((t - 14 - i * 2f) / 10f);
            if (prog <= 0f) continue;
            double sp = t * 0.012 + 6.2831855F * i / piles;
            // Height is capped through Math.min so any overshoot in prog cannot lift the orb above
            // 2.8, and a small sine bob of ±0.2 is added on top.
            Vec3 pos = c.m_82520_(Math.cos(sp) * 6 * k, 0.4 + 2.4 * Math.min(1f, prog)
                    + Math.sin(t * 0.05 + i) * 0.2, Math.sin(sp) * 6 * k);
            // Offsetting time by 7 per orb and the seed by the index keeps the orbs' ring phases
            // and tilts from matching.
            orb(brush, pos, 0.32, t + i * 7, fade, seed + i, 2);
            // The tether runs from the orb down to the ground point at the orb's own radius and
            // angle.
            brush.line(brush.glow, pos, YingJieBrush.ground(c, 6 * k, sp),
                    0.01, COBALT, 0.35f * fade);
        }
        // 每 30 个 age 单位一轮，自阵心扩出一道光环
        int cycle = (int) (t / 30f);
        // within is the age inside the current 30-unit cycle, e.g. age 65 gives cycle 2 and within
        // 5, so the pulse is at u = 5/14.
        float within = t - cycle * 30f;
        // No pulse in the first cycle (age below 30), only during the first 14 units of each later
        // cycle, and none once age passes the effect's duration.
        if (cycle >= 1 && within < 14 && t <= d.duration()) {
            float u = within / 14f;
            brush.circle(brush.glow, c.m_82520_(0, 0.04, 0), YingJieBrush.X,
                    YingJieBrush.Z, DOMAIN_RADIUS * YingJieBrush.easeOut(u), 0.14,
                    SILVER, 0.5f * (1 - u) * fade);
        }
        // 收束：环光缩向阵心
        if (d.closing() > 0) {
            // The closing ring uses the unscaled domain radius and shrinks toward the centre as
            // closing rises, fading linearly to nothing at closing 1.
            float u = d.closing();
            brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                    DOMAIN_RADIUS * (1 - YingJieBrush.easeOut(u)), 0.10, VIOLET, 0.8f * (1 - u));
        }
    }

    /** 穹顶上的点：纬度 lat（水平→顶极），经度 lon。 */
    private static Vec3 domePoint(Vec3 c, double R, double lat, double lon) {
        // Height is flattened to 75% of R, so the dome is lower than a true hemisphere; lat 0 lies
        // on the rim circle and lat of a quarter turn is the apex at 0.75R.
        return c.m_82520_(Math.cos(lat) * Math.cos(lon) * R, Math.sin(lat) * R * 0.75,
                Math.cos(lat) * Math.sin(lon) * R);
    }

    // ============================================================
    // 连段
    // ============================================================

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo c) {
        // Every combo step is timed on progress from 0 to 1 rather than on age.
        float t = c.progress();
        Vec3 f = c.forward(), r = YingJieBrush.right(f);
        Vec3 o = c.origin().m_82520_(0, 1.2, 0);
        // fade stays full until progress 0.4 and has its argument reach 1 at progress 1.0; cut's
        // argument reaches 1 at progress 0.25, so slashes extend quickly and linger.
        float fade = 1 - YingJieBrush.smooth((t - 0.4f) / 0.6f);
        float cut = YingJieBrush.easeOut(t / 0.25f);
        // Steps 0, 1 and 2 each have their own shape, and any other step value falls through to
        // the ground sweep.
        switch (c.step()) {
            case 0 -> {
                // 一道横斩术刃
                Vec3 mid = o.m_82549_(f.m_82490_(c.reach() * 0.55));
                // The blade runs 2.7 to each side of a point 55% of reach ahead, rising 0.28 at
                // one end and dropping 0.22 at the other, which gives a slight diagonal.
                arcaneCut(brush, mid.m_82549_(r.m_82490_(2.7)).m_82549_(YingJieBrush.UP.m_82490_(0.28)),
                        mid.m_82546_(r.m_82490_(2.7)).m_82546_(YingJieBrush.UP.m_82490_(0.22)),
                        f, cut, t, fade, c.seed(), 1f);
            }
            case 1 -> {
                // 两道交叉的术刃，中央悬一枚晶灯
                Vec3 mid = o.m_82549_(f.m_82490_(c.reach() * 0.55)).m_82520_(0, 0.1, 0);
                // spread2 is negated after normalizing, so the two blade directions cross in an X
                // instead of running parallel.
                Vec3 spread = r.m_82549_(YingJieBrush.UP.m_82490_(0.62)).m_82541_();
                Vec3 spread2 = r.m_82546_(YingJieBrush.UP.m_82490_(0.62)).m_82541_().m_82490_(-1);
                for (int i = 0; i < 2; i++) {
                    Vec3 sd = i == 0 ? spread : spread2;
                    // The second blade starts 0.09 progress later and is passed time shifted by
                    // the same amount, so all of its internal timings lag as well.
                    float lt = YingJieBrush.easeOut((t - i * 0.09f) / 0.2f);
                    if (lt <= 0) continue;
                    arcaneCut(brush, mid.m_82549_(sd.m_82490_(2.3)), mid.m_82546_(sd.m_82490_(2.3)),
                            f, lt, t - i * 0.09f, fade, c.seed() + i, 0.7f);
                }
                // The crystal is drawn after both blades and has its own delayed start inside.
                crystal(brush, mid, f, r, t, fade, c.seed());
            }
            case 2 -> {
                // 一串向前推进的光环，末端一道突刺
                double len = Math.max(1.0, c.reach());
                // Seven rings evenly spaced from 0.8 ahead to 0.8 + reach ahead; reach is floored
                // at 1 so the rings never bunch up on a very short reach.
                for (int i = 0; i < 7; i++) {
                    float lt = i / 6f;
                    // Each ring switches on 0.2 progress times its position after the first, so
                    // the rings appear front to back like a travelling wave.
                    float e = YingJieBrush.smooth((t - lt * 0.2f) / 0.12f);
                    if (e <= 0) continue;
                    Vec3 ring = o.m_82549_(f.m_82490_(0.8 + len * lt));
                    // Radius shrinks from 0.9 to 0.3 along the run, and rings 2 and 5 use the
                    // violet accent.
                    brush.circle(brush.glow, ring, r, YingJieBrush.UP, 0.9 - 0.6 * lt,
                            0.04, (i % 3 == 2) ? VIOLET : ICE, 0.8f * e * fade);
                }
                // The thrust tip moves out with cut, from 0.8 ahead to the far end of the rings.
                Vec3 tip = o.m_82549_(f.m_82490_(0.8 + len * cut));
                brush.line(brush.glow, o.m_82549_(f.m_82490_(0.6)), tip, 0.12, 0.03, COBALT, 0.5f * fade,
                        SILVER, 0.9f * fade);
                brush.sprite(brush.glow, tip, 0.4, SILVER, 0.8f * fade);
            }
            default -> {
                // 贴地扇形横扫：14 片扇叶向前方 ±52° 展开并被掀起
                Vec3 foot = c.origin().m_82520_(0, 0.08, 0);
                // Sweep length grows to 5.2 with cut; both the wedges and the boundary arcs use
                // it.
                double sweep = 5.2 * cut;
                int wedges = 14;
                double half = Math.toRadians(52.0);
                for (int i = 0; i < wedges; i++) {
                    // Fourteen wedges split the 104° fan evenly, about 7.4° each, from -52° to
                    // +52° round the facing direction.
                    double a0 = -half + 2.0 * half * i / wedges;
                    double a1 = -half + 2.0 * half * (i + 1) / wedges;
                    Vec3 d0 = YingJieBrush.rotate(f, YingJieBrush.UP, a0);
                    Vec3 d1 = YingJieBrush.rotate(f, YingJieBrush.UP, a1);
                    // lift and push depend only on progress and seeded hashes, so every wedge
                    // rises at the same moment but is thrown a different distance and height.
                    float lift = YingJieBrush.smooth((t - 0.3f) / 0.4f);
                    double push = lift * (0.6 + YingJieBrush.hash(c.seed(), i) * 1.2);
                    Vec3 base = foot.m_82549_(YingJieBrush.rotate(f, YingJieBrush.UP, (a0 + a1) * 0.5)
                            .m_82490_(push))
                            .m_82520_(0, lift * YingJieBrush.hash(c.seed(), i + 30) * 1.2, 0);
                    // Wedge opacity drops from 0.45 to 0.2 as it lifts; the far corners are drawn
                    // at 60% of that, so each wedge fades toward its outer edge.
                    float a = (0.45f - 0.25f * lift) * fade;
                    brush.quad(brush.glow, base.m_82549_(d0.m_82490_(0.8)), COBALT, a,
                            base.m_82549_(d0.m_82490_(sweep)), ICE, a * 0.6f,
                            base.m_82549_(d1.m_82490_(sweep)), ICE, a * 0.6f,
                            base.m_82549_(d1.m_82490_(0.8)), COBALT, a);
                    brush.line(brush.glow, base.m_82549_(d0.m_82490_(0.8)), base.m_82549_(d0.m_82490_(sweep)),
                            0.02, SILVER, 0.7f * fade);
                }
                // The arcs are drawn with angles in the world X/Z plane, so the facing direction
                // is turned into a yaw angle there and the arcs span yaw ±52°, matching the
                // wedges.
                double yaw = Math.atan2(f.f_82481_, f.f_82479_);
                brush.circle(brush.glow, foot, YingJieBrush.X, YingJieBrush.Z, sweep, 0.06,
                        yaw - half, yaw + half, SILVER, 0.8f * fade);
                brush.circle(brush.glow, foot, YingJieBrush.X, YingJieBrush.Z, sweep * 0.62, 0.03,
                        yaw - half, yaw + half, ICE, 0.6f * fade);
                brush.sprite(brush.glow, foot.m_82549_(f.m_82490_(1.2)).m_82520_(0, 0.6, 0), 1.4, COBALT,
                        0.5f * fade);
            }
        }
    }

    /**
     * 一道术刃：自 a 向 b 铺开，起点悬一枚法环，刃身两侧各一道边线，
     * 内侧排列刻痕与符印，收尾时散成棱晶碎片。{@code reveal} 控铺展进度，
     * {@code scale} 缩放整段。
     */
    private static void arcaneCut(YingJieBrush brush, Vec3 a, Vec3 b, Vec3 f,
                                  float reveal, float t, float fade, long seed, float scale) {
        // Nothing is drawn before the blade starts revealing or once it has fully faded.
        if (reveal <= 0f || fade <= 0.003f) return;
        Vec3 span = b.m_82546_(a);
        double len = span.m_82553_();
        Vec3 axis = span.m_82541_();
        // wide lies across the blade, perpendicular to both its length and the facing direction;
        // the edges, marks and seals are all offset along it.
        Vec3 wide = axis.m_82537_(f).m_82541_();
        // tip is the point reached so far along a→b; reveal 0.5 puts it at the midpoint.
        Vec3 tip = a.m_165921_(b, reveal);
        // settle begins at progress 0.34 and fadeOut ends the start ring over 0.25 to 0.5. The
        // edges, spine line, marks, seals and shards all weight their strength by (1 - settle), so
        // the blade dissolves as the shards scatter.
        float settle = YingJieBrush.smooth((t - 0.34f) / 0.4f);   // 收束：边线向刃身内收
        float fadeOut = 1 - YingJieBrush.smooth((t - 0.25f) / 0.25f);
        // 起点法环：双环 + 刻度 + 光晕
        if (fadeOut > 0) {
            // The start ring pops in over the first 0.12 of its time. The Math.min clamp stops the
            // ring from regrowing once that time has passed.
            double r = 0.45 * scale * YingJieBrush.easeOutBack(Math.min(1f, t / 0.12f));
            brush.circle(brush.glow, a, wide, f, r, 0.018, ICE, 0.9f * fadeOut * fade);
            brush.circle(brush.glow, a, wide, f, r * 0.62, 0.012, VIOLET, 0.8f * fadeOut * fade);
            // 12 ticks with every third long, spinning fast at 6 radians per progress unit.
            ticks(brush, a, wide, f, r, 0.06, 12, 3, t * 6, SILVER, 0.8f * fadeOut * fade);
            brush.sprite(brush.glow, a, r * 1.4, COBALT, 0.35f * fadeOut * fade);
        }
        // 两侧边线，各带一片向外渐隐的光幕
        for (int side = -1; side <= 1; side += 2) {
            // The two edges start on the centre line and move out to ±0.28 as settle rises. Their
            // opacity, thin, drops to 45% at full settle.
            Vec3 off = wide.m_82490_(side * settle * 0.28 * scale);
            float thin = fade * (1 - settle * 0.55f);
            Vec3 from = a.m_82549_(off);
            Vec3 to = tip.m_82549_(off);
            Vec3 flare = wide.m_82490_(side * 0.42 * scale);
            // Each curtain is opaque only at the edge's leading corner (to) and transparent
            // elsewhere, so the glow is brightest near the tip and flares outward to 0.42 across
            // the blade.
            brush.quad(brush.glow, from, COBALT, 0f, to, COBALT, 0.42f * thin,
                    to.m_82549_(flare), DEEP, 0f, from.m_82549_(flare.m_82490_(0.2)), DEEP, 0f);
            brush.line(brush.glow, from, to,
                    0.012, 0.03 * scale, ICE, 0.3f * thin, SILVER, thin);
        }
        // 中轴主线
        brush.line(brush.glow, a, tip, 0.03, 0.16 * scale, COBALT, 0f,
                COBALT, 0.5f * fade * (1 - settle));
        // 沿刃身排列的刻痕
        int spines = Math.max(4, (int) (len / 0.38));
        // Marks start at index 1 so none sits on the start ring. The loop breaks at the first mark
        // past reveal, so marks appear in order behind the growing tip. A 5-unit blade gives 13
        // marks (5 / 0.38); shorter blades are floored at 4.
        for (int i = 1; i < spines; i++) {
            float u = (float) i / spines;
            if (u > reveal) break;
            Vec3 p = a.m_165921_(b, u);
            float lag = 1 - YingJieBrush.smooth((reveal - u) / 0.35f);   // 靠近刃尖的刻痕更亮
            // Every fourth mark extends 0.2 to one side instead of 0.1, giving a ruler-like
            // rhythm.
            double gap = (i % 4 == 0 ? 0.2 : 0.1) * scale;
            brush.line(brush.glow, p.m_82549_(wide.m_82490_(gap)), p.m_82546_(wide.m_82490_(gap * 0.4)),
                    0.01, ICE, (0.35f + 0.5f * lag) * fade * (1 - settle));
            // 每三道刻痕旁缀一枚符印
            if (i % 3 == 1) {
                // Seals go on marks 1, 4, 7, …, placed 0.3 out to the side, with glyph x along the
                // blade and glyph y across it.
                Vec3 sd = p.m_82549_(wide.m_82490_(0.30 * scale));
                double sz = 0.20 * scale;
                for (float[] seg : SealGlyphs.seal(seed * 31 + i)) {
                    for (int s = 0; s + 3 < seg.length; s += 2) {
                        Vec3 x = sd.m_82549_(axis.m_82490_((seg[s] - 0.5) * sz))
                                .m_82549_(wide.m_82490_((0.5 - seg[s + 1]) * sz));
                        Vec3 y = sd.m_82549_(axis.m_82490_((seg[s + 2] - 0.5) * sz))
                                .m_82549_(wide.m_82490_((0.5 - seg[s + 3]) * sz));
                        brush.line(brush.glow, x, y, 0.009, SILVER,
                                (0.3f + 0.5f * lag) * fade * (1 - settle));
                    }
                }
            }
        }
        // 刃尖：光晕 + 星芒
        if (reveal < 1f || t < 0.3f) {
            // The tip glow shows while the blade is still growing and for a short time after,
            // until progress 0.3.
            brush.sprite(brush.glow, tip, 0.45 * scale, COBALT, 0.6f * fade);
            brush.glint(brush.glow, tip, 0.5 * scale, 4, t * 4, SILVER, 0.9f * fade);
        }
        // 收束时散成 12 枚棱晶碎片
        if (settle > 0) {
            for (int i = 0; i < 12; i++) {
                // Each shard reads its own hash stream (offsets 600, 620, …, 680) for position
                // along the blade, side, spread, forward drift and size, so these values stay
                // independent of each other.
                float u = YingJieBrush.hash(seed, 600 + i);
                int side = YingJieBrush.hash(seed, 620 + i) < 0.5f ? -1 : 1;
                Vec3 p = a.m_165921_(b, u).m_82549_(wide.m_82490_(side * (0.1 + settle * (0.4 + YingJieBrush.hash(seed, 640 + i) * 0.8)) * scale))
                        .m_82549_(f.m_82490_(settle * YingJieBrush.signedHash(seed, 660 + i) * 0.4));
                double sz = (0.06 + YingJieBrush.hash(seed, 680 + i) * 0.08) * scale;
                double sp = settle * 4 + i;
                // ax and vv form a small triangle that spins with settle; the index offset gives
                // each shard a different starting angle.
                Vec3 ax = axis.m_82490_(Math.cos(sp) * sz).m_82549_(wide.m_82490_(Math.sin(sp) * sz));
                Vec3 vv = axis.m_82490_(-Math.sin(sp) * sz * 0.6).m_82549_(wide.m_82490_(Math.cos(sp) * sz * 0.6));
                float s = 0.8f * fade * (1 - settle);
                brush.tri(brush.glow, p.m_82549_(ax), SILVER, s, p.m_82546_(ax).m_82549_(vv),
                        ICE, 0.6f * s, p.m_82546_(ax).m_82546_(vv), COBALT, 0.3f * s);
            }
        }
    }

    /** 晶灯：自转的四棱双锥，周围一圈符印带；收束时各面向外散开。 */
    private static void crystal(YingJieBrush brush, Vec3 c, Vec3 f, Vec3 r,
                                float t, float fade, long seed) {
        // The crystal starts at progress 0.16 and grows over 0.14; before then nothing is drawn.
        float grow = YingJieBrush.easeOutBack((t - 0.16f) / 0.14f);
        if (grow <= 0) return;
        float settle = YingJieBrush.smooth((t - 0.42f) / 0.3f);
        double spin = t * 3;
        // ax and ay rotate together in the plane of r and UP, so the whole bicone spins about the
        // facing axis.
        Vec3 ax = r.m_82490_(Math.cos(spin)).m_82549_(YingJieBrush.UP.m_82490_(Math.sin(spin)));
        Vec3 ay = YingJieBrush.UP.m_82490_(Math.cos(spin)).m_82546_(r.m_82490_(Math.sin(spin)));
        // Math.min caps the size once the grow curve passes 1, so overshoot in the curve does not
        // swell the crystal.
        double half = 0.75 * Math.min(1f, grow);
        // 双锥本体
        Vec3 top = c.m_82546_(f.m_82490_(0.45 * half));
        // The two apexes sit on the facing axis, 0.45 * half behind and 0.3 * half in front of the
        // centre, so the bicone is lopsided.
        Vec3 bot = c.m_82549_(f.m_82490_(0.3 * half));
        // The four rim points alternate 1.25 and 0.8 times half, giving a rhombus cross-section
        // that is longer along ay.
        Vec3[] ring = {
                c.m_82549_(ay.m_82490_(half * 1.25)), c.m_82549_(ax.m_82490_(half * 0.8)),
                c.m_82546_(ay.m_82490_(half * 1.25)), c.m_82546_(ax.m_82490_(half * 0.8))
        };
        for (int i = 0; i < 4; i++) {
            Vec3 a = ring[i], b2 = ring[(i + 1) % 4];
            // out pushes each face outward through its rim-edge midpoint by up to 1.6 and back by
            // 0.4 as settle rises, so the faces fly apart and collapse away from the viewer's
            // facing direction.
            Vec3 out = a.m_82549_(b2).m_82490_(0.5).m_82546_(c).m_82541_().m_82490_(settle * 1.6)
                    .m_82549_(f.m_82490_(-settle * 0.4));
            // Alternate faces differ in brightness (0.55 and 0.35) so the spinning facets read as
            // lit and shaded.
            float s = fade * (1 - settle) * (i % 2 == 0 ? 0.55f : 0.35f);
            brush.tri(brush.glow, top.m_82549_(out), SILVER, s, a.m_82549_(out), ICE, s * 0.7f,
                    b2.m_82549_(out), COBALT, s * 0.5f);
            brush.tri(brush.glow, bot.m_82549_(out), DEEP, s * 0.4f,
                    a.m_82549_(out), COBALT, s * 0.4f, b2.m_82549_(out), COBALT, s * 0.4f);
            brush.line(brush.glow, a.m_82549_(out), b2.m_82549_(out),
                    0.012, SILVER, 0.9f * fade * (1 - settle));
            brush.line(brush.glow, top.m_82549_(out), a.m_82549_(out),
                    0.008, ICE, 0.7f * fade * (1 - settle));
        }
        // 灯核
        brush.sprite(brush.glow, c, 0.6 + settle * 1.4, COBALT, 0.45f * fade * (1 - settle * 0.5f));
        // The silver core fades fully with settle, while the cobalt halo swells to 2.0 and keeps
        // half its strength.
        brush.sprite(brush.glow, c, 0.2, SILVER, fade * (1 - settle));
        // 符印带亮起后随收束扩散
        float sweep = YingJieBrush.easeOut((t - 0.2f) / 0.3f);
        // The band starts at progress 0.2 and reveals its 14 glyphs over the next 0.3; it and its
        // ring both widen by 0.6 as settle rises.
        if (sweep > 0) {
            float s = fade * (1 - settle * 0.6f);
            runeBand(brush, c, r, YingJieBrush.UP, 1.1 + settle * 0.6,
                    0.22, 14, t * 2, SILVER, 0.65f * s, seed, sweep);
            brush.circle(brush.glow, c, r, YingJieBrush.UP, 1.35 + settle * 0.6,
                    0.015, ICE, 0.7f * s);
            // Once settling starts, a thinning shockwave grows from radius 0.3 to 2.7.
            if (settle > 0) brush.circle(brush.glow, c, r, YingJieBrush.UP,
                    0.3 + settle * 2.4, 0.05 * (1 - settle), SILVER, fade * (1 - settle));
        }
    }

    // ============================================================
    // 格法
    // ============================================================

    @Override
    public void gefa(YingJieBrush br, YingJieFrames.Gefa g) {
        float t = g.age();
        Vec3 f = g.forward(), r = YingJieBrush.right(f);
        // 身前一面 7 格蜂巢光盾
        Vec3 wall = g.feet().m_82549_(f.m_82490_(0.7)).m_82520_(0, 1.1, 0);
        // The shield pops in over the first 2 age units and begins fading at age 5, fully gone by
        // age 11 as far as the fade's argument goes.
        float grow = YingJieBrush.easeOutBack(t / 2f);
        float fade = 1 - YingJieBrush.smooth((t - 5f) / 6f);
        // Math.min caps the hexagon size so any overshoot in the grow curve does not make cells
        // overlap.
        double hex = 0.34 * Math.min(1f, grow);
        // Axial coordinates with |dq + dr| ≤ 1 keep 7 of the 9 pairs: the centre and its six
        // neighbours; (-1,-1) and (1,1) are skipped.
        for (int dq = -1; dq <= 1; dq++) for (int dr = -1; dr <= 1; dr++) {
            if (Math.abs(dq + dr) > 1) continue;
            // The standard axial-to-pixel layout for pointy-top hexagons: horizontal step √3·hex,
            // half a step per row, and a vertical step of 1.5·hex.
            double px = hex * Math.sqrt(3) * (dq + dr * 0.5);
            double py = hex * 1.5 * dr;
            Vec3 cc = wall.m_82549_(r.m_82490_(px)).m_82549_(YingJieBrush.UP.m_82490_(py));
            // Distance in cell units, dividing by hex; e.g. (dq, dr) = (0, 1) gives √(0.75 + 2.25)
            // = √3 ≈ 1.73, the same as every neighbour.
            double dist = Math.sqrt(px * px + py * py) / Math.max(0.0001, hex);
            // 自中心向外扩散的一道亮波
            float pop = Math.max(0, 1 - Math.abs(t * 0.9f - (float) dist * 1.6f) / 1.4f);
            // The wave peaks where 0.9t equals 1.6 times the distance: at age 0 for the centre and
            // about age 3.1 for the ring (1.6 × 1.73 / 0.9), with a spread of 1.4.
            float a = (0.14f + 0.5f * pop) * fade;
            // 六边形格：扇面填充 + 描边
            Vec3[] ring = new Vec3[7];
            for (int s = 0; s <= 6; s++) {
                // Corners start at 30° so the cell is pointy-top, matching the layout above. Seven
                // entries repeat the first corner so the outline loop can read s + 1 without
                // wrapping.
                double ang = Math.PI / 6 + 6.2831855F * s / 6.0;
                ring[s] = cc.m_82549_(r.m_82490_(Math.cos(ang) * hex * 0.94))
                        .m_82549_(YingJieBrush.UP.m_82490_(Math.sin(ang) * hex * 0.94));
            }
            // The fan uses all 7 ring points, including the repeated one, so it closes round the
            // centre.
            br.fan(br.glow, cc, ring, 7, SILVER, a, COBALT, a * 0.6f);
            for (int s = 0; s < 6; s++) {
                br.line(br.glow, ring[s], ring[s + 1], 0.012, ICE, 0.8f * fade);
            }
        }
        // This central flash runs on its own 4-unit timer, separate from the shield fade.
        br.sprite(br.glow, wall, 0.6, ICE,
                0.5f * (1 - YingJieBrush.smooth(t / 4f)));
    }

    // ============================================================
    // 三花
    // ============================================================

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers f) {
        boolean crown = f.crowned();
        float t = f.time();
        for (int i = 0; i < 3; i++) {
            // Bits 0 to 2 of the mask pick which of the three orbs are present; absent ones keep
            // their slot, so the others do not move.
            if ((f.mask() & (1 << i)) == 0) continue;
            // The slots are a third of a turn apart and the whole trio turns slowly with time.
            double ang = t * 0.03 + i * 6.2831855F / 3.0;
            double rad = crown ? 0.7 : 0.45;
            Vec3 c = f.feet().m_82520_(Math.cos(ang) * rad,
                    (crown ? 2.9 : 2.35) + Math.sin(t * 0.08 + i) * 0.06,
                    Math.sin(ang) * rad);
            // Seeds 0, 7 and 14 and a time offset of 11 per slot keep the three orbs' rings from
            // turning in step.
            orb(brush, c, crown ? 0.16 : 0.12, t + i * 11, 0.95f, 7L * i, 2);
        }
        // Crowned mode raises and widens the trio and adds a tick ring at 2.95, just above the
        // orbs' base height of 2.9.
        if (crown) {
            // 头顶刻度环
            Vec3 c = f.feet().m_82520_(0, 2.95, 0);
            brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                    0.95, 0.02, ICE, 0.7f);
            ticks(brush, c, YingJieBrush.X, YingJieBrush.Z, 0.95, 0.06,
                    24, 6, t * 0.02, SILVER, 0.7f);
        }
    }

    // ============================================================
    // 枪
    // ============================================================

    @Override
    public void spear(YingJieBrush b, YingJieFrames.Spear d) {
        float t = d.age();
        // The shaft's accent colour comes from the frame's qi colour through HeritageFamily, so
        // the middle ring, top glow and ground band follow it.
        int cc = HeritageFamily.qiColor(d.qiColor());
        // A flying spear draws only its shaft and rings and returns; the grounded pillar below is
        // drawn only when embedded.
        if (!d.embedded()) {
            // 飞行中的枪体，中环取气色
            YingJieShapes.Local L = YingJieShapes.Local.along(d.position(), d.direction());
            // One tapered line from a thin bright tip at +1.3 to a wide transparent tail at -2.8.
            b.line(b.glow, L.at(0, 0, 1.3), L.at(0, 0, -2.8), 0.03, 0.14, SILVER, 0.95f, COBALT, 0f);
            b.sprite(b.glow, L.at(0, 0, 0.6), 0.5, COBALT, 0.5f);
            for (int r = 0; r < 3; r++) {
                // All three rings turn at the same speed but even and odd rings go opposite ways.
                double sp = t * 0.6 * (r % 2 == 0 ? 1 : -1);
                Vec3 u = L.x().m_82490_(Math.cos(sp)).m_82549_(L.y().m_82490_(Math.sin(sp)));
                Vec3 vv = L.x().m_82490_(-Math.sin(sp)).m_82549_(L.y().m_82490_(Math.cos(sp)));
                b.circle(b.glow, L.at(0, 0, 0.9 - r * 0.6), u, vv, 0.28, 0.02,
                        r == 1 ? cc : ICE, 0.8f);
            }
            return;
        }
        // The pillar base snaps to the floor of the block the spear occupies plus 0.05, so it sits
        // on the ground surface.
        Vec3 base = new Vec3(d.position().f_82479_, Math.floor(d.position().f_82480_) + 0.05, d.position().f_82481_);
        // 插地后：光柱 + 三道倾斜摆动的环
        b.line(b.glow, base, base.m_82520_(0, 3.2, 0), 0.14, 0.03, COBALT, 0.45f, ICE, 0f);
        b.line(b.glow, base, base.m_82520_(0, 2.9, 0), 0.035, 0.01, SILVER, 0.95f, ICE, 0.3f);
        for (int r = 0; r < 3; r++) {
            // Rings are stacked 0.8 apart from 0.8 up, each bobbing by ±0.08 with a different
            // phase.
            double y = 0.8 + r * 0.8 + Math.sin(t * 0.06 + r) * 0.08;
            double phase = Math.sin(t * 0.04 + r * 2) * 0.25;
            // The ring's normal wobbles up and down by up to 0.25 while turning round the
            // vertical, and each ring turns at a multiple (1, 2, 3) of the base rate.
            Vec3 u = new Vec3(Math.cos(t * 0.05 * (r + 1)), phase, Math.sin(t * 0.05 * (r + 1))).m_82541_();
            Vec3 vv = YingJieBrush.UP.m_82537_(u).m_82541_();
            b.circle(b.glow, base.m_82520_(0, y, 0), u, vv, 0.45 - r * 0.08, 0.02,
                    r == 1 ? cc : ICE, 0.8f);
        }
        b.sprite(b.glow, base.m_82520_(0, 3.0, 0), 0.3, cc, 0.9f);
        // 地面小阵
        b.circle(b.glow, base, YingJieBrush.X, YingJieBrush.Z, 0.9, 0.03, ICE, 0.7f);
        // The eight-glyph ground band takes the qi colour and is fully revealed.
        runeBand(b, base, YingJieBrush.X, YingJieBrush.Z, 0.7, 0.18, 8, t * 0.02, cc, 0.8f, d.seed(), 1);
    }

    // ============================================================
    // 气域
    // ============================================================

    @Override
    public void qiDomain(YingJieBrush b, YingJieFrames.QiDomain d) {
        float t = d.time();
        // 沿节点连出边界，光点沿边流动
        int[] order = HeritageFamily.rimOrder(d);
        List<Vec3> n = d.nodes();
        for (int i = 0; i < order.length; i++) {
            // The rim is drawn 0.6 above each node position.
            Vec3 a = n.get(order[i]).m_82520_(0, 0.6, 0);
            Vec3 b2 = n.get(order[(i + 1) % order.length]).m_82520_(0, 0.6, 0);
            b.line(b.glow, a, b2, 0.10, DEEP, 0.4f);
            b.line(b.glow, a, b2, 0.02, ICE, 0.7f);
            for (int k = 0; k < 3; k++) {
                // Three lights per edge spaced a third apart. Each edge adds 0.13 to the phase,
                // and the % 1 wraps them back to the start of the edge.
                float lt = (t * 0.02f + k / 3f + i * 0.13f) % 1f;                 // 各边相位错开
                Vec3 s = a.m_165921_(b2, lt);
                // Each light trails 0.05 of the edge behind it; the trail is clamped at the edge's
                // start, so a light that has just wrapped shows no tail.
                b.line(b.glow, s, a.m_165921_(b2, Math.max(0, lt - 0.05f)), 0.05, 0.02, SILVER, 0.9f, COBALT, 0f);
            }
        }
        // 域心的圆环与七角星
        Vec3 pad = new Vec3(d.centroid().f_82479_, Math.floor(d.centroid().f_82480_ - 0.2) + 1.05, d.centroid().f_82481_);
        // Pad radius is derived from 30% of the domain radius, with bounds of 1.2 and 4.0 on this
        // call.
        double r = Mth.m_14008_(d.radius() * 0.3, 1.2, 4.0);
        b.circle(b.glow, pad, YingJieBrush.X, YingJieBrush.Z, r, 0.03, ICE, 0.7f);
        starPolygon(b, pad, YingJieBrush.X, YingJieBrush.Z, r * 0.95, 7, 3, t * 0.005, 0.02, COBALT, 0.7f, 1);
        // 边界墙面：持有者靠近某条边时（约 6 格内）在最近点显出栅格
        for (int i = 0; i < order.length; i++) {
            Vec3 a0 = n.get(order[i]);
            Vec3 b2 = n.get(order[(i + 1) % order.length]);
            Vec3 q = b2.m_82546_(a0);
            // qn is the point on the edge nearest the owner: the dot-product projection is divided
            // by the edge's squared length, floored at 1e-6 so a zero-length edge does not divide
            // by zero, and limited to the 0 to 1 range so it stays on the segment.
            Vec3 qn = a0.m_82549_(q.m_82490_(Mth.m_14008_(d.owner().m_82546_(a0).m_82526_(q) / Math.max(1e-6, q.m_82556_()), 0.0, 1.0)));
            // Only horizontal distance counts, so the wall shows the same whether the owner stands
            // above or below the edge's height.
            double dPlayer = Math.sqrt((d.owner().f_82479_ - qn.f_82479_) * (d.owner().f_82479_ - qn.f_82479_)
                    + (d.owner().f_82481_ - qn.f_82481_) * (d.owner().f_82481_ - qn.f_82481_));
            // The reveal is full within 1 unit of the edge and its argument reaches 1 at 6 units.
            float reveal = 1 - YingJieBrush.smooth((float) ((dPlayer - 1.0) / 5.0));
            if (reveal <= 0.01f) continue;
            Vec3 qAxis = q.m_82541_();
            // The wall foot snaps to the floor below the nearest point, as the pad does.
            Vec3 foot = new Vec3(qn.f_82479_, Math.floor(qn.f_82480_ - 0.2) + 1.02, qn.f_82481_);
            // Thirteen posts 0.6 apart span ±3.6 along the edge, matching the rails' length.
            // Brightness falls off toward the ends, e.g. s = ±6 gives 1 - 6/7 = 1/7.
            for (int s = -6; s <= 6; s++) {
                float edge = reveal * (1 - Math.abs(s) / 7f);
                Vec3 post = foot.m_82549_(qAxis.m_82490_(s * 0.6));
                b.line(b.glow, post, post.m_82520_(0, 2.4, 0), 0.012, ICE, 0.35f * edge);
            }
            // Five rails from the foot up to 2.4, the posts' height, each drawn as two halves that
            // fade out toward their far ends.
            for (int h = 0; h < 5; h++) {
                Vec3 lift = new Vec3(0, h * 0.6, 0);
                b.line(b.glow, foot.m_82549_(lift), foot.m_82549_(qAxis.m_82490_(-3.6)).m_82549_(lift), 0.012, 0.004, ICE, 0.35f * reveal, ICE, 0f);
                b.line(b.glow, foot.m_82549_(lift), foot.m_82549_(qAxis.m_82490_(3.6)).m_82549_(lift), 0.012, 0.004, ICE, 0.35f * reveal, ICE, 0f);
            }
        }
    }

    // ============================================================
    // 气击 / 气 HUD
    // ============================================================

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike s) {
        float t = s.progress();
        // Both branches share one fade that starts at progress 0.4.
        float fade = 1 - YingJieBrush.smooth((t - 0.4f) / 0.6f);
        // A forming domain draws an expanding ring with rune band plus a fading beam to the end
        // point; every other strike type shares the bolt-and-impact branch.
        if (s.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            Vec3 c = s.start();
            // Ring radius grows from 1 to 8; the band sits at 85% of it and turns with progress.
            double r = 1 + 7 * YingJieBrush.easeOut(t);
            brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, r, 0.12, SILVER, 0.7f * fade);
            runeBand(brush, c, YingJieBrush.X, YingJieBrush.Z, r * 0.85, 0.5, 20, t, ICE, 0.7f * fade, s.seed(), 1);
            brush.line(brush.glow, c, s.end(), 0.3 * fade, 0, ICE, 0.6f * fade, COBALT, 0f);
        } else {
            // The bolt covers its path during the first 0.3 of progress, and the impact starts
            // just before that at 0.25, so the two overlap briefly.
            float travel = YingJieBrush.easeOut(t / 0.3f);
            Vec3 p = s.start().m_165921_(s.end(), travel);
            brush.line(brush.glow, s.start(), p, 0.02, 0.12, COBALT, 0f, SILVER, 0.9f * fade);
            Vec3 impact = s.end().m_82520_(0, 0.05, 0);
            if (t > 0.25f) {
                float e = (t - 0.25f) / 0.75f;
                brush.circle(brush.glow, impact, YingJieBrush.X, YingJieBrush.Z,
                        0.3 + 1.8 * YingJieBrush.easeOut(e), 0.06, ICE, 0.8f * fade);
                starPolygon(brush, impact, YingJieBrush.X, YingJieBrush.Z,
                        1.2, 6, 2, e, 0.02, VIOLET, 0.7f * fade, 1);
            }
        }
    }

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud d) {
        // Text metrics and drawing use the client font, so this panel runs only on the client's
        // render path.
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = d.centerX(), y = d.top() + 11;
        // All shapes go through this painter and are closed by end before the label is drawn; the
        // text is drawn after the painter has finished.
        HudPainter p = HudPainter.begin(g, false);
        for (int i = 0; i < 3; i++) {
            boolean lit = (d.flowerMask() & (1 << i)) != 0;
            // Three flower gauges 22 px apart, centred on cx.
            float fx = cx + (i - 1) * 22;
            p.disc(fx, y, 8, NIGHT, 0.75f);
            // 水位线：点亮时满，未点亮时低位轻微起伏
            float water = y + 7 - 14 * (lit ? 1f : 0.18f)
                    + Mth.m_14031_(d.time() * 0.12f + i) * (lit ? 0f : 0.8f);
            // 水位线以下的半圆填充
            int steps = 16;
            // The angle sweep from 0 to a half turn gives 17 points on the lower half of the
            // circle, since screen y grows downward. The arrays hold steps + 2 entries, enough for
            // all of them.
            float[] fxs = new float[steps + 2], fys = new float[steps + 2];
            int pc = 0;
            for (int s = 0; s <= steps; s++) {
                double ang = Math.PI * s / steps;
                float ox = fx + (float) Math.cos(ang) * 7, oy = y + (float) Math.sin(ang) * 7;
                // Only points at or below the water line are kept, so the polygon is the part of
                // the lower half-circle under the line.
                if (oy >= water) { fxs[pc] = ox; fys[pc] = oy; pc++; }
            }
            // At least two points are needed to draw a polygon; when the water is too low no fill
            // is drawn.
            if (pc >= 2) p.polygon(fxs, fys, pc, lit ? COBALT : DEEP, lit ? 0.9f : 0.7f);
            // A lit gauge is then fully covered by a solid disc, so its half-circle fill is hidden
            // beneath it.
            if (lit) p.disc(fx, y, 7, COBALT, 0.85f);
            p.circle(fx, y, 8, 1.2f, lit ? ICE : 0x5A6A90, lit ? 0.95f : 0.6f);
            if (lit) p.glow(fx - 2, y - 2.5f, 2.5f, SILVER, 0.8f);
        }
        float gy = y + 16;
        for (int i = 0; i < 5; i++) {
            // With fiveQi set every diamond lights; otherwise bit i of qiMask decides, e.g. mask
            // 0b00101 lights diamonds 0 and 2.
            boolean groupLit = d.fiveQi() || ((d.qiMask() & (1 << i)) != 0);
            float fx = cx + (i - 2) * 11;
            // Each diamond's fill colour comes from the qi colour with the same id.
            int rgb = FiveQiDomain.QiColor.byId(i).rgb();
            p.diamondOutline(fx, gy, 3.6f, 0.0, 1.0f,
                    groupLit ? ICE : 0x5A6A90, groupLit ? 0.9f : 0.5f);
            if (groupLit) {
                p.diamond(fx, gy, 2.4f, rgb, 0.95f);
                p.glow(fx, gy, 5f, rgb, 0.3f);
            }
            // Connectors run between neighbouring diamonds only, so four links join the five.
            if (i < 4) p.line(fx + 4, gy, fx + 7, gy, 1f, 0x5A6A90, 0.6f);
        }
        p.end();
        // The label key depends on both flags: both set gives three_five, only crowned gives
        // three_flowers, only fiveQi gives five_qi, and neither leaves tag null and draws no text.
        String tag = d.crowned() && d.fiveQi() ? "three_five" : d.crowned() ? "three_flowers"
                : d.fiveQi() ? "five_qi" : null;
        if (tag != null) {
            MutableComponent label = Component.m_237115_("hud.fantasyweapons.ying_jie." + tag);
            // Text is centred on cx by half its measured width and drawn 8 px below the diamond
            // row.
            g.m_280614_(font, label,
                    Math.round(cx - font.m_92852_(label) / 2f), Math.round(gy + 8),
                    0xFFBFE4FF, true);
        }
    }

    // ============================================================
    // 青云
    // ============================================================

    @Override
    public void qingyun(YingJieBrush b, YingJieFrames.Qingyun D) {
        // 背后两道斜交的环，各带一圈符印带
        Vec3 f = Vec3.m_82498_(0, D.yaw());
        // wide is the horizontal direction at a right angle to f.
        Vec3 wide = new Vec3(-f.f_82481_, 0, f.f_82479_);
        float t = D.time();
        // The rings are centred half a unit behind the feet and 1.45 up, at the back.
        Vec3 c = D.feet().m_82546_(f.m_82490_(0.5)).m_82520_(0, 1.45, 0);
        for (int r = 0; r < 2; r++) {
            // The two planes lean by 0.25 and -0.35 rad about the facing axis, so they cross
            // instead of lying on top of each other.
            double tilt = r == 0 ? 0.25 : -0.35;                   // 双环斜交
            Vec3 u = wide.m_82490_(Math.cos(tilt)).m_82549_(YingJieBrush.UP.m_82490_(Math.sin(tilt)));
            double rad = 0.75 - r * 0.18;
            b.circle(b.glow, c, u, YingJieBrush.UP.m_82490_(Math.cos(tilt))
                            .m_82546_(wide.m_82490_(Math.sin(tilt))), rad, 0.02,
                    r == 0 ? ICE : VIOLET, 0.6f);
            // Each band sits 0.1 inside its ring and shares that ring's plane; the two turn in
            // opposite directions at different rates.
            runeBand(b, c, u, YingJieBrush.UP.m_82490_(Math.cos(tilt))
                            .m_82546_(wide.m_82490_(Math.sin(tilt))), rad - 0.1, 0.12,
                    12, t * (r == 0 ? 0.02 : -0.03), SILVER, 0.55f, D.seed() + r, 1);
        }
        // 环心光晕
        b.sprite(b.glow, c, 0.4, COBALT, 0.3f);
    }

    // ============================================================
    // 穿行
    // ============================================================

    @Override
    public void traverse(YingJieBrush b, YingJieFrames.Traverse D) {
        // 尾迹：越靠近末端越粗越亮
        List<Vec3> tr = D.trail();
        // As in luo, k grows toward the newest end. Here every segment is drawn and the silver
        // core keeps a fixed width, and every third point gets a small glint.
        for (int i = 0; i < tr.size() - 1; i++) {
            float k = (i + 1f) / tr.size();
            b.line(b.glow, tr.get(i), tr.get(i + 1), 0.08 * k, COBALT, 0.6f * k);
            b.line(b.glow, tr.get(i), tr.get(i + 1), 0.02, SILVER, 0.8f * k);
            if (i % 3 == 0) b.sprite(b.glow, tr.get(i), 0.1, ICE, 0.8f * k);
        }
        // 中心灵珠
        orb(b, D.center(), 0.4, D.time(), 1f, 3, 3);
        // 已收集的气各以其色绕中心旋转
        for (int i = 0; i < 5; i++) {
            // Bit i of collectedMask shows the qi orb with id i; missing ones leave gaps in the
            // evenly spaced ring of five.
            if ((D.collectedMask() & (1 << i)) == 0) continue;
            double ang = D.time() * 0.25 + i * 6.2831855F / 5.0;
            b.sprite(b.glow, D.center().m_82520_(Math.cos(ang) * 0.8, 0, Math.sin(ang) * 0.8), 0.12,
                    FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
        }
    }

    // ============================================================
    // 大罗
    // ============================================================

    @Override
    public void daluo(YingJieBrush b, YingJieFrames.Daluo D) {
        Vec3 c = D.feet();
        float t = D.time();
        // Phase 3 and above counts as sealed. There seal ramps over 14 phase-age units, and drop
        // is pinned at 1 so nothing fades back in.
        boolean sealed = D.phase() >= 3;
        float seal = sealed ? YingJieBrush.smooth(D.phaseAge() / 14f) : 0f;
        // Before sealing, drop fades the whole array in over 12 phase-age units of the current
        // phase.
        float drop = sealed ? 1f : YingJieBrush.smooth(D.phaseAge() / 12f);
        float fade = 1 - seal;                                  // 第 3 阶段起各环向中心收拢
        // 胸前的核；自身视角下不画核与轨环
        Vec3 core = c.m_82520_(0, 1.3, 0);
        boolean self = D.self();
        // The camera position is read once here for the per-orb distance check below.
        var cameraPos = b.camera();
        // 脚下刻度环
        b.circle(b.glow, c.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z,
                2.6 * fade + 0.2, 0.05, ICE, 0.7f * drop);
        ticks(b, c.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z,
                2.6 * fade + 0.2, 0.1, 48, 6, t * 0.01, SILVER, 0.6f * drop);
        // 脚下七角星
        starPolygon(b, c.m_82520_(0, 0.07, 0), YingJieBrush.X, YingJieBrush.Z,
                2.3 * fade + 0.1, 7, 3, -t * 0.008, 0.025, COBALT, 0.7f * drop, 1);
        // The core orb and its orbit rings are skipped in the wearer's own view, where they would
        // sit round the camera.
        if (!self) {
            // 核
            orb(b, core, 0.5 * fade + 0.15, t, drop, D.seed(), 3);
            // 光轨环绕核
            for (int i = 0; i < 3; i++) {
                // Each orbit tilts 0.5 rad more than the last, spins faster with its index and
                // alternates direction.
                double inc = 0.35 + i * 0.5, sp = t * 0.012 * (i + 1) * (i % 2 == 0 ? 1 : -1);
                Vec3 ax = new Vec3(Math.sin(inc) * Math.cos(sp + i * 2),
                        Math.cos(inc), Math.sin(inc) * Math.sin(sp + i * 2));
                Vec3 uu = YingJieBrush.perpendicular(ax);
                Vec3 vv = ax.m_82537_(uu).m_82541_();
                // Orbit radius grows by 0.35 per ring and shrinks with fade toward a floor of 0.1;
                // the band sits 0.12 inside it.
                double R = (1.3 + i * 0.35) * fade + 0.1;
                b.circle(b.glow, core, uu, vv, R, 0.025, i == 1 ? VIOLET : ICE, 0.65f * drop);
                runeBand(b, core, uu, vv, R - 0.12, 0.16, 16, sp * 3, SILVER,
                        0.5f * drop, D.seed() + i, 1);
            }
        }
        // 五气灵珠绕身旋转
        for (int i = 0; i < 5; i++) {
            double ang = t * 0.02 + 6.2831855F * i / 5;
            // The five qi orbs circle at radius 2.3 * fade, collapsing onto the vertical axis as
            // sealing finishes.
            Vec3 pos = c.m_82520_(Math.cos(ang) * 2.3 * fade, 1.9 + Math.sin(t * 0.05 + i) * 0.2,
                    Math.sin(ang) * 2.3 * fade);
            // 自身视角下，离镜头过近的灵珠不画
            if (self && pos.m_82557_(cameraPos) < 2.5 * 2.5) continue;
            var q = FiveQiDomain.QiColor.byId(i);
            b.sprite(b.glow, pos, 0.35, q.rgb(), 0.35f * drop);
            orb(b, pos, 0.16, t + i * 5, drop, D.seed() + i, 1);
        }
        // 收拢时核处一闪，外环缩向核心
        if (seal > 0) {
            // The flash grows from 0.3 to 1.8 across the seal; its brightness is driven by seal
            // scaled by the float constant.
            b.sprite(b.glow, core, 0.3 + 1.5 * seal, SILVER, 0.9f * Mth.m_14031_(3.1415927F * seal));
            // A violet ring shrinks from radius 3 toward the core and fades linearly over the
            // seal.
            b.circle(b.glow, core, YingJieBrush.X, YingJieBrush.Z,
                    3 * (1 - seal), 0.06, VIOLET, 0.8f * (1 - seal));
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike s) {
        float t = s.progress();
        // All strike variants share one fade, starting at progress 0.45.
        float fade = 1 - YingJieBrush.smooth((t - 0.45f) / 0.55f);
        Vec3 dirV = s.end().m_82546_(s.start());
        // When start and end almost coincide the direction falls back to straight down instead of
        // normalizing a near-zero vector.
        Vec3 d = dirV.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : dirV.m_82541_();
        // u and vv span the plane across the strike direction; the launch circle is drawn in it.
        Vec3 u = YingJieBrush.perpendicular(d);
        Vec3 vv = d.m_82537_(u).m_82541_();
        switch (s.type()) {
            case DIRECT, CLOUD_RAIN -> {
                // 光弹自起点落向终点，落定后地面扩开一环
                boolean rain = s.type() == YingJieFrames.StrikeType.CLOUD_RAIN;
                // Rain lands at progress 0.7 and a direct shot at 0.55; the launch ring fades as
                // the bolt travels.
                float lg = rain ? 0.70f : 0.55f;
                float a = YingJieBrush.smooth(t / lg);
                Vec3 cur = s.start().m_165921_(s.end(), a);
                brush.circle(brush.glow, s.start(), u, vv, rain ? 0.2 : 0.35, 0.03, ICE,
                        0.8f * (1 - a));
                brush.line(brush.glow, cur.m_82546_(d.m_82490_(rain ? 1.0 : 1.8)), cur,
                        0, rain ? 0.05 : 0.09, COBALT, 0f, SILVER, 0.95f * fade);
                // The landing ring appears only once the travel value a has reached 1, and then
                // grows over the next 0.3 of progress.
                if (a >= 1f) {
                    brush.circle(brush.glow, s.end(), YingJieBrush.X, YingJieBrush.Z,
                            0.2 + 1.1 * YingJieBrush.easeOut((t - lg) / 0.3f), 0.05,
                            ICE, 0.8f * fade);
                }
            }
            case TRIBULATION -> {
                // 起点展开法阵，随后一道光柱落向终点下方
                Vec3 c = s.start();
                // The array at the start opens over the first 0.3 of progress.
                float holdU = YingJieBrush.easeOut(t / 0.3f);
                brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                        2.2 * holdU, 0.06, ICE, 0.8f * fade);
                starPolygon(brush, c, YingJieBrush.X, YingJieBrush.Z,
                        2.1 * holdU, 7, 3, t, 0.03, VIOLET, 0.8f * fade, 1);
                // After progress 0.25 the pillar grows over 0.15 toward a point one block below
                // the end, and the ring there expands over 0.6.
                if (t > 0.25f) {
                    float st = YingJieBrush.smooth((t - 0.25f) / 0.15f);
                    Vec3 sky = s.end().m_82520_(0, -1, 0);
                    brush.line(brush.glow, c, c.m_165921_(sky, st), 0.5, COBALT, 0.4f * fade);
                    brush.line(brush.glow, c, c.m_165921_(sky, st), 0.12, SILVER, 0.95f * fade);
                    brush.circle(brush.glow, sky.m_82520_(0, 0.05, 0), YingJieBrush.X,
                            YingJieBrush.Z, 0.5 + 2 * YingJieBrush.easeOut((t - 0.25f) / 0.6f),
                            0.1, ICE, 0.8f * fade);
                }
            }
            case RETURN_TO_TRUTH -> {
                // 三道环向核心收缩，核心渐亮
                float pull = YingJieBrush.smooth(t / 0.6f);
                Vec3 core = s.end();
                for (int i = 0; i < 3; i++) {
                    // Each ring's axis is turned 1.05 rad further about UP and its second axis is
                    // tilted 0.4 rad more, so the three rings cross at different angles.
                    Vec3 ax = YingJieBrush.rotate(YingJieBrush.X, YingJieBrush.UP, i * 1.05);
                    Vec3 bb = YingJieBrush.rotate(YingJieBrush.UP, ax, 0.4 * i);
                    // Radii shrink from 3.1 toward 0.1 as pull goes from 0 to 1, while the core
                    // sprite grows and brightens with the same pull.
                    brush.circle(brush.glow, core, ax, bb, 3.0 * (1 - pull) + 0.1, 0.05,
                            i == 1 ? VIOLET : ICE, 0.8f * fade);
                }
                brush.sprite(brush.glow, core, 0.4 + pull * 1.2, SILVER, fade * pull);
            }
            case TRAVERSE_DASH -> {
                // 六段折线自起点延向终点
                float l = YingJieBrush.easeOut(t / 0.8f);
                // The zigzag offset is taken from the horizontal part of the direction, so it
                // stays level even for steep dashes.
                Vec3 side = YingJieBrush.right(YingJieBrush.horizontal(d));
                Vec3 prev = s.start();
                // Six vertices evenly spaced along the path; odd ones are pushed 0.35 sideways.
                // The loop stops at the first vertex past l, so segments appear in order and prev
                // always holds the last drawn vertex.
                for (int i = 1; i <= 6; i++) {
                    float u2 = i / 6f;
                    if (u2 > l) break;
                    Vec3 pt = s.start().m_165921_(s.end(), u2)
                            .m_82549_(side.m_82490_(i % 2 == 0 ? 0 : 0.35));
                    brush.line(brush.glow, prev, pt, 0.04, SILVER, 0.9f * fade);
                    brush.line(brush.glow, prev, pt, 0.14, s.color(), 0.35f * fade);
                    prev = pt;
                }
            }
            case SPEAR_UPROOT -> {
                // 拔出：光柱自起点伸向终点，柱上三道环
                float grow = YingJieBrush.smooth((t - 0.15f) / 0.6f);
                Vec3 tip = s.start().m_165921_(s.end(), grow);
                brush.line(brush.glow, s.start(), tip, 0.03, 0.08, ICE, 0.3f * fade, SILVER, 0.95f * fade);
                for (int i = 0; i < 3; i++) {
                    // The three rings sit at 0, 1/3 and 2/3 of the current column and narrow by
                    // 0.2 each, so they ride up as it grows.
                    brush.circle(brush.glow, s.start().m_165921_(tip, i / 3.0),
                            YingJieBrush.X, YingJieBrush.Z, 0.9 - i * 0.2, 0.03, s.color(), 0.7f * fade);
                }
            }
            // Other strike types draw nothing here.
            default -> {}
        }
    }

    /** 大罗阶段铭牌：六边形底板 + 描边 + 两侧菱形，中间为阶段名。 */
    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud d) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The label key ends with the phase number, so each phase needs its own translation entry.
        MutableComponent label = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + d.phase());
        float cx = d.centerX(), y = d.top() + 4;
        // half is half the text width plus 14 px of padding, so the plate widens with the
        // translated phase name.
        float half = font.m_92852_(label) / 2f + 14;
        HudPainter p = HudPainter.begin(g, false);
        // 六边形底板与描边
        float[] lx = {cx - half - 6, cx - half, cx + half, cx + half + 6, cx + half, cx - half};
        float[] ly = {y + 4.5f, y - 3, y - 3, y + 4.5f, y + 12, y + 12};
        p.polygon(lx, ly, 6, NIGHT, 0.8f);
        // The outline wraps from the last vertex back to the first through the modulo.
        for (int i = 0; i < 6; i++) {
            p.line(lx[i], ly[i], lx[(i + 1) % 6], ly[(i + 1) % 6], 1f, ICE, 0.85f);
        }
        // The diamonds sit 1 px outside each end of the flat edges, at the plate's mid-height.
        p.diamond(cx - half - 1, y + 4.5f, 2, VIOLET, 1f);
        p.diamond(cx + half + 1, y + 4.5f, 2, VIOLET, 1f);
        // The painter is closed before the text is drawn, so the label appears on top of the
        // plate.
        p.end();
        // The text is centred on cx using the same measured width; its colour includes a full
        // alpha byte and it is drawn without shadow.
        g.m_280614_(font, label,
                Math.round(cx - font.m_92852_(label) / 2f), Math.round(y),
                0xFFDDEEFF, false);
    }
}

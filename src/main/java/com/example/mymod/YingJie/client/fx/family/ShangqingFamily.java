/*
 * Draws client-side visual effects and two HUD overlays for one effect family. Each YingJieFamily
 * hook takes a frame record and issues strokes through a YingJieBrush, or a HudPainter for the
 * HUDs. Most hooks turn the frame's age, time or progress into 0–1 ramps with the brush's easing
 * helpers. They pass these ramps to cloudScript as write-in and erase amounts, and cloudScript
 * draws each strand through planar. entwined wraps two spiral ribbons around a path, and
 * scriptRing lays clouds around a ring. No state survives between calls: every value comes from
 * the frame and the constant fields, and looping effects change the seed each period so each cycle
 * draws a new cloud shape.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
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
 * 上清一脉的流云特效：卷云、缠绕缎带与对应的 HUD。
 */
public class ShangqingFamily extends YingJieFamily {

    /**
     * Colors are plain 24-bit RGB with no alpha byte; every draw call takes its opacity as a
     * separate float.
     */
    static final int CLEAR = 0xF4FFFB;
    static final int JADE = 0x7FE3D2;
    static final int JADE_DEEP = 0x2FA893;
    static final int GOLD = 0xF2DC9A;
    static final int MIST = 0xCFEFEA;

    /**
     * Shared by the ground disc, rim circle, dome arcs and dome clouds of bingJie, so the dome
     * meets the rim.
     */
    private static final double DOMAIN_RADIUS = 9.6;

    /**
     * 卷云：数缕三次贝塞尔云笔。start 控制落笔进度，end 控制收笔进度，均在 0~1。
     */
    static void cloudScript(YingJieBrush b, Vec3 center, Vec3 u, Vec3 v,
                            double size, long seed, float start, float end,
                            int color, float alpha) {
        // A stroke that has not started draws nothing, halo included. end has no such test: with
        // end = 1 every strand gets a1 = 1 and is skipped, and the halo alpha becomes 0.
        if (alpha <= 0.003f || start <= 0f) return;
        // Plane normal from u and v, handed to planar so each strand widens within the cloud's own
        // plane.
        Vec3 n = u.m_82537_(v).m_82541_();
        // 云笔数量在 3~5 缕之间，由种子决定；第二缕为横向主笔。
        int strands = 3 + (int) (YingJieBrush.hash(seed, 0) * 2.99f);
        for (int s = 0; s < strands; s++) {
            // Strands share the progress in sequence: strand s writes while start goes from
            // s/strands to (s+1)/strands, and erases the same way with end. With 4 strands and
            // start 0.5, strands 0 and 1 get a0 = 1 and strand 2 gets 0, so only two are drawn.
            float a0 = YingJieBrush.clamp01(start * strands - s);
            float a1 = YingJieBrush.clamp01(end * strands - s);
            // Skip strands not begun (a0 = 0) or fully erased (a1 = 1).
            if (a0 <= 0 || a1 >= 1) continue;
            // Per-strand seed, so each strand's hashed shape stays fixed from frame to frame while
            // only the progress changes.
            long ss = seed * 97 + s * 13L;
            boolean lead = s == 1;
            // Shapes live in a unit square later scaled by size. The lead strand runs across from
            // x 0.12 to 0.88 at a hashed height. The others run down from y 0.1 to 0.9 at a hashed
            // x, with a small hashed drift at their end.
            double sx = lead ? 0.12 : 0.2 + YingJieBrush.hash(ss, 1) * 0.6;
            double sy = lead ? 0.30 + YingJieBrush.hash(ss, 2) * 0.4 : 0.1;
            double ex = lead ? 0.88 : sx + YingJieBrush.signedHash(ss, 3) * 0.2;
            double ey = lead ? sy + YingJieBrush.signedHash(ss, 4) * 0.15 : 0.9;
            // 贝塞尔控制点。
            double c1x = sx + YingJieBrush.signedHash(ss, 5) * 0.45;
            // The hashed vertical pull on the control points has opposite signs for the lead
            // strand and the others, so they bend opposite ways.
            double c1y = sy + (lead ? -0.3 : 0.3) * YingJieBrush.hash(ss, 6);
            double c2x = ex + YingJieBrush.signedHash(ss, 7) * 0.45;
            double c2y = ey - (lead ? -0.3 : 0.3) * YingJieBrush.hash(ss, 8);
            int n2 = 16;
            Vec3[] pts = new Vec3[n2];
            float[] w = new float[n2];
            float[] al = new float[n2];
            // 笔触逐段显现：a0=落笔，a1=收笔。
            int tail = Math.max(2, Mth.m_14167_(n2 * a0));
            for (int i = 0; i < n2; i++) {
                double t = i / (double) (n2 - 1);
                double mt = 1 - t;
                // Cubic Bezier in Bernstein form; t = 0 yields exactly the start point and t = 1
                // exactly the end point.
                double x = mt * mt * mt * sx + 3 * mt * mt * t * c1x + 3 * mt * t * t * c2x + t * t * t * ex;
                double y = mt * mt * mt * sy + 3 * mt * mt * t * c1y + 3 * mt * t * t * c2y + t * t * t * ey;
                // Maps the unit square onto the plane: (0.5, 0.5) lands on center, and each axis
                // spans size along u or v.
                pts[i] = center.m_82549_(u.m_82490_((x - 0.5) * size)).m_82549_(v.m_82490_((y - 0.5) * size));
                // Width swells from 0.6 to 1.0 of size * 0.035 over the first 15 % of the stroke,
                // then thins to 0.25 at the end; for size 1 the widest point is 0.035.
                w[i] = (float) (size * 0.035 * (float) (t < 0.15 ? 0.6 + t / 0.15 * 0.4 : 1 - (t - 0.15) / 0.85 * 0.75));
                // Erasing darkens points whose t is below a1, so the stroke vanishes from its
                // start. With a1 = 0.25, points 0 to 3 (t up to 0.2) go dark and point 4 (t about
                // 0.267) stays lit.
                al[i] = i < tail ? alpha * (t < a1 ? 0f : 1f) : 0f;
            }
            planar(b, pts, n2, w, al, color, n);
            // 部分云笔在完整落笔后于末端补一段弧。
            if (YingJieBrush.hash(ss, 9) < 0.5f) {
                Vec3 tip = pts[n2 - 1];
                if (a0 >= 1f && a1 < 0.9f)
                    b.circle(b.glow, tip.m_82549_(u.m_82490_(size * 0.05)), u, v, size * 0.05, size * 0.012, 0,
                            Math.PI * 1.5, color, alpha);
            }
        }
        // 中心一层淡淡的玉色光晕。
        b.sprite(b.glow, center, size * 0.6, JADE, 0.08f * alpha * start * (1 - end));
    }

    /** 平面缎带：在法线 n0 所在平面内向两侧展开、边缘渐隐的条带。 */
    static void planar(YingJieBrush b, Vec3[] pts, int n, float[] w, float[] al, int color, Vec3 n0) {
        // Builds a strip of two quads per segment. Each quad runs from the bright centreline, at
        // the point's alpha, out to an edge in the segment color at alpha 0, so the ribbon fades
        // sideways. The side direction is n0 crossed with the local tangent.
        Vec3 prevSide = null;
        for (int i = 0; i < n; i++) {
            // Central-difference tangent; clamping the indices makes it one-sided at both ends.
            Vec3 tt = pts[Math.min(n - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
            tt = n0.m_82537_(tt);
            // A degenerate side (repeated points, or a tangent parallel to n0) reuses the previous
            // side, or the X axis at the first point.
            Vec3 side = tt.m_82556_() < 1.0E-10 ? (prevSide == null ? YingJieBrush.X : prevSide)
                    : tt.m_82541_();
            // A segment is drawn when either end is visible, so a visible run fades out over one
            // segment. prevSide is assigned at the end of every pass, so it is non-null here once
            // i > 0.
            if (i > 0 && (al[i] > 0.003f || al[i - 1] > 0.003f)) {
                Vec3 off0 = prevSide.m_82490_(w[i - 1]);
                Vec3 off1 = side.m_82490_(w[i]);
                Vec3 p0 = pts[i - 1], p1 = pts[i];
                b.quad(b.glow, p0.m_82549_(off0), color, 0, p1.m_82549_(off1), color, 0, p1, CLEAR, al[i],
                        p0, CLEAR, al[i - 1]);
                b.quad(b.glow, p0, CLEAR, al[i - 1], p1, CLEAR, al[i], p1.m_82546_(off1), color, 0,
                        p0.m_82546_(off0), color, 0);
            }
            prevSide = side;
        }
    }

    /** 两股相位相差半周的螺旋缎带，缠绕在给定路径上。 */
    static void entwined(YingJieBrush b, Vec3[] pts, int n, double swirl, double phase,
                         int colorA, int colorB, float alpha) {
        // Two strands half a turn apart circle the same path; fewer than two points give no
        // tangent, so nothing is drawn.
        if (n < 2) return;
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] p = new Vec3[n];
            float[] w = new float[n];
            float[] al = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                Vec3 tt = pts[Math.min(n - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
                // A zero-length tangent falls back to UP so the perpendicular frame stays defined.
                if (tt.m_82556_() < 1.0E-10) tt = YingJieBrush.UP;
                Vec3 t = tt.m_82541_();
                // a and c form a frame around the tangent; the strand point circles in it by ang,
                // which advances 0.7 rad per path point.
                Vec3 a = YingJieBrush.perpendicular(t), c = t.m_82537_(a).m_82541_();
                double ang = phase + i * 0.7 + strand * Math.PI;
                // 缠绕半径、宽度与透明度从路径起点向末端逐渐展开。
                float open = (float) i / (n - 1);
                p[i] = pts[i].m_82549_(a.m_82490_(swirl * Math.cos(ang) * open))
                              .m_82549_(c.m_82490_(swirl * Math.sin(ang) * open));
                w[i] = 0.035f * open;
                al[i] = alpha * open;
                col[i] = strand == 0 ? colorA : colorB;
            }
            // One ribbon per strand, each drawn in a single color.
            b.ribbon(b.glow, p, n, w, al, col);
        }
    }

    /** 沿环排布的一圈卷云，内外各一道环线。closing为收笔进度。 */
    static void scriptRing(YingJieBrush b, Vec3 center, double radius, int count,
                           double phase, long seed, float progress, float closing, float alpha,
                           double size) {
        // Both guide circles lie in the XZ plane, 0.62 of the cloud size outside and inside the
        // cloud ring. They sweep 2pi * progress, so they close when progress reaches 1.
        b.circle(b.glow, center, YingJieBrush.X, YingJieBrush.Z, radius + size * 0.62, 0.02, 0,
                6.2831855F * progress, MIST, 0.6f * alpha);
        b.circle(b.glow, center, YingJieBrush.X, YingJieBrush.Z, radius - size * 0.62, 0.015, 0,
                6.2831855F * progress, JADE, 0.5f * alpha);
        for (int i = 0; i < count; i++) {
            // Clouds are spaced evenly starting at phase. The tangent is radial turned a quarter
            // turn in XZ, and each cloud's v axis points inward.
            double ang = phase + 6.2831855F * i / count;
            Vec3 radial = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            // Staggered start: cloud i begins when progress passes (i/count * 0.4) / 1.4 and
            // completes 1/1.4 later. With count 10, cloud 0 finishes at progress 0.714 and cloud 9
            // at 0.971.
            float p = YingJieBrush.clamp01(progress * 1.4f - (float) i / count * 0.4f);
            // Every fifth cloud, starting with the first, is gold. All clouds share the ring's
            // closing value, so they erase together.
            cloudScript(b, center.m_82549_(radial.m_82490_(radius)), tangent, radial.m_82490_(-1),
                    size, seed + i, p, closing, i % 5 == 0 ? GOLD : JADE, alpha);
        }
    }

    @Override
    public void luo(YingJieBrush b, YingJieFrames.Luo f) {
        // vis falls to 0 as fade reaches 1 and only dims the trail ribbon.
        float vis = 1 - f.fade();
        List<Vec3> trail = f.trail();
        // Take at most the newest 14 trail points, kept oldest first, so the entwined ribbon
        // widens toward the newest point.
        int tn = Math.min(trail.size(), 14);
        if (tn >= 2) {
            Vec3[] pts = new Vec3[tn];
            for (int i = 0; i < tn; i++) pts[i] = trail.get(trail.size() - tn + i);
            entwined(b, pts, tn, 0.22, f.age() * 0.6, JADE, GOLD, 0.8f * vis);
        }
        if (f.fade() > 0f) return;  // 消散阶段只画尾迹

        // Local frame along the flight direction; lc.at(0, 0, z) places points on the axis at
        // distance z.
        YingJieShapes.Local lc = YingJieShapes.Local.along(f.position(), f.direction());
        // 剑身：亮芯与外层光晕。
        b.line(b.glow, lc.at(0, 0, 0.9), lc.at(0, 0, -2.2), 0.05, 0, CLEAR, 0.9f, MIST, 0f);
        b.line(b.glow, lc.at(0, 0, 0.9), lc.at(0, 0, -1.6), 0.12, 0, JADE, 0.25f, JADE, 0f);
        // 沿剑身循环滑动的短光段。
        Vec3 sv = lc.at(0, 0, 0.9 - 2.6 * (f.age() * 0.35f % 1f));
        // The highlight is 0.6 long, centred on sv along the frame's z axis.
        b.line(b.glow, sv.m_82549_(lc.z().m_82490_(0.3)), sv.m_82546_(lc.z().m_82490_(0.3)), 0.03, JADE, 0.9f);
        b.sprite(b.glow, lc.at(0, 0, 0.9), 0.35, CLEAR, 0.8f);
        // Guided shots add a fully written camera-facing cloud at z 1.5. As in the other
        // camera-facing clouds, the billboard's second axis is negated to give v.
        if (f.guided()) {
            Vec3 cp = lc.at(0, 0, 1.5);
            Vec3[] bb = b.billboard(cp);
            cloudScript(b, cp, bb[0], bb[1].m_82490_(-1), 0.4, f.seed(), 1, 0, JADE, 0.7f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush b, YingJieFrames.LuoImpact f) {
        float t = f.age();
        Vec3 c = f.position();
        Vec3[] bb = b.billboard(c);
        // vis takes t / 5 and fade takes (t - 7) / 8, so writing is driven over the first 5 units
        // of age and erasing starts at age 7.
        float vis = YingJieBrush.easeOut(t / 5f);
        float fade = YingJieBrush.smooth((t - 7f) / 8f);
        // The cloud is nudged 0.05 along the billboard's third axis.
        cloudScript(b, c.m_82549_(bb[2].m_82490_(0.05)), bb[0], bb[1].m_82490_(-1), 1.1, f.seed(), vis, fade, JADE, 1f);
        b.sprite(b.glow, c, 0.8, CLEAR, 0.6f * (1 - YingJieBrush.smooth(t / 4f)));
        // Only wa is used: the ground ring grows outward from radius 0.4, and its alpha follows 1
        // - wave, which starts dropping at age 4.
        float wave = YingJieBrush.smooth((t - 4f) / 12f), wa = 1 - wave;
        b.circle(b.glow, c, YingJieBrush.X, YingJieBrush.Z, 0.4 + 2.0 * YingJieBrush.easeOut(t / 12f), 0.03, MIST, 0.6f * wa);
    }

    @Override
    public void bingJie(YingJieBrush b, YingJieFrames.BingJie f) {
        float t = f.age();
        // fadeEarly stays 1 until closing reaches 0.6 and then drops, so the whole domain dims
        // during the last 40 % of closing.
        float fadeEarly = 1 - YingJieBrush.smooth((f.closing() - 0.6f) / 0.4f);
        // Once faded out and closing is complete, nothing is left to draw.
        if (fadeEarly <= 0.003f && f.closing() >= 1f) return;
        Vec3 center = f.center().m_82520_(0, 0.05, 0);
        long g = f.seed();
        // drag maps progress above 2/3 onto 0..1; progress 0.8 gives 0.4. It brightens the rings
        // and the centre glow.
        float drag = f.progress() > 2f / 3f ? (f.progress() - 2f / 3f) * 3f : 0f;
        // Used as named: true when distance is under 56, which selects the denser ring counts and
        // enables the dome.
        boolean distant = f.distance() < 56;
        double spin = t * 0.004;
        float close = f.closing();

        // Ground tint and rim circle; the rim's sweep grows with t.
        b.groundDisc(b.glow, center, DOMAIN_RADIUS, JADE_DEEP, 0.07f * fadeEarly * YingJieBrush.smooth(t / 12f), 0);
        b.circle(b.glow, center, YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS, 0.05, 0,
                6.2831855F * YingJieBrush.easeOut(t / 14f), CLEAR, 0.75f * fadeEarly);

        // Three nested rings, outermost first; cloud size shrinks by 0.08 per ring.
        int[] rings = distant ? new int[]{26, 20, 13} : new int[]{13, 10, 7};
        double[] rad = {8.6, 6.6, 4.5};
        for (int r = 0; r < 3; r++) {
            // Ring r starts 5 units of t after the previous one. Ring 1 has p <= 0 until t passes
            // 5 and is skipped until then.
            float p = YingJieBrush.easeOut((t - r * 5f) / 18f);
            if (p <= 0) continue;
            // Each ring sits 0.01 higher than the last, turns opposite to its neighbour and is
            // offset by r radians. Seeds differ by 100 per ring, so the rings' clouds differ.
            scriptRing(b, center.m_82520_(0, 0.01 * r, 0), rad[r], rings[r], (r % 2 == 0 ? spin : -spin) + r,
                    g + r * 100L, p, close, fadeEarly * (0.85f + 0.15f * drag), 0.72 - r * 0.08);
        }
        // The central flat cloud starts writing at t = 10 and erases with closing.
        cloudScript(b, center.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, 3.0, g + 7,
                YingJieBrush.smooth((t - 10f) / 24f), close, CLEAR, 0.85f * fadeEarly);
        b.sprite(b.glow, center.m_82520_(0, 0.3, 0), 2.2, JADE, (0.08f + 0.2f * drag) * fadeEarly);

        // 穹顶薄云，仅在 distance < 56 时绘制。
        float domeA = YingJieBrush.smooth((t - 12f) / 16f) * fadeEarly;
        if (domeA > 0 && distant) {
            for (int k = 0; k < 6; k++) {
                // Six meridian half-arcs 30 degrees apart, each running from +dir over the top to
                // -dir. UP is scaled by 0.72, matching the 0.72 height factor of the dome clouds
                // below.
                double a = spin * 0.5 + Math.PI * k / 6;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                b.circle(b.glow, center, dir, YingJieBrush.UP.m_82490_(0.72), DOMAIN_RADIUS,
                        0.012, 0, Math.PI, MIST, 0.1f * domeA);
            }
            // 以 90 为周期在穹顶上浮现的卷云。
            for (int w = 0; w < 6; w++) {
                // Each cloud runs its own 90-unit cycle, shifted by a hashed offset so the clouds
                // do not appear together.
                float ph = ((t + YingJieBrush.hash(g, 400 + w) * 90f) % 90f) / 90f;
                if (ph > 0.5f) continue;  // 每个周期的后半段留空
                // q maps the visible half to 0..1. Writing is driven by q * 2.5 and ends by q =
                // 0.4; erasing runs from q = 0.55 to 1.
                float q = ph / 0.5f;
                double az = YingJieBrush.hash(g, 410 + w) * 6.2831855F + w;
                // Elevation lies between 0.35 and 1.05 rad for hashes in 0..1. The direction is
                // scaled by the domain radius, and its height by 0.72, so the cloud sits on the
                // dome.
                double el = 0.35 + YingJieBrush.hash(g, 420 + w) * 0.7;
                Vec3 dir = new Vec3(Math.cos(el) * Math.cos(az), Math.sin(el) * 0.72,
                        Math.cos(el) * Math.sin(az));
                Vec3 p0 = center.m_82549_(dir.m_82490_(DOMAIN_RADIUS));
                // tang is horizontal and perpendicular to the azimuth. The seed changes every 90
                // units of t, so later cycles draw new shapes.
                Vec3 tang = new Vec3(-Math.sin(az), 0, Math.cos(az));
                cloudScript(b, p0, tang, tang.m_82537_(dir).m_82541_(), 1.3,
                        g + 500 + w + (long) (t / 90f) * 31,
                        YingJieBrush.smooth(q * 2.5f), YingJieBrush.smooth((q - 0.55f) / 0.45f),
                        JADE, 0.7f * domeA);
            }
        }

        // 以 30 为周期的扩散波纹，首个周期跳过。
        int cycle = (int) (t / 30f);
        float cyc = t - cycle * 30f;
        // The ripple shows during the first 18 units of each 30-unit cycle, from cycle 1 on and
        // never after duration. At t = 45: cycle 1, cyc 15, p = 0.833, radius 1.5 + 8 *
        // easeOut(0.833).
        if (cycle >= 1 && cyc < 18f && t <= f.duration()) {
            float p = cyc / 18f;
            b.circle(b.glow, center.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z,
                    1.5 + 8.0 * YingJieBrush.easeOut(p), 0.08, CLEAR, 0.4f * (1 - p) * fadeEarly);
        }
    }

    @Override
    public void combo(YingJieBrush b, YingJieFrames.Combo f) {
        float p = f.progress();
        Vec3 fwd = f.forward();
        Vec3 side = YingJieBrush.right(fwd);
        // alpha holds at 1 until progress 0.45; show eases in over the first 30 %.
        float alpha = 1 - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        float show = YingJieBrush.easeOut(p / 0.3f);
        // Steps 0 and 1 are mirrored slashes and step 2 is the thrust; any other step value falls
        // to the default branch.
        switch (f.step()) {
            case 0, 1 -> {  // 两道方向相反的弧斩
                // Step 1 is lower, larger and tilted the other way, and sweeps from -1.30 to 1.35
                // rad instead of from 1.25 to -1.25.
                boolean up = f.step() == 1;
                Vec3 anchor = f.origin().m_82520_(0, up ? 1.0 : 1.25, 0).m_82549_(fwd.m_82490_(0.2));
                double radius = up ? 2.9 : 2.5;
                double planeTilt = up ? -0.3 : 0.45;
                double from = up ? -1.30 : 1.25, to = up ? 1.35 : -1.25;
                YingJieShapes.crescent(b, b.glow, anchor, fwd, side, YingJieBrush.UP, radius,
                        planeTilt, from, to, show, show - 0.6f, 0.2, CLEAR, JADE, 0.75f * alpha, 26);
                // A second, thinner crescent 0.08 further out, whose second progress argument lags
                // show by 0.45 instead of 0.6.
                YingJieShapes.crescent(b, b.glow, anchor, fwd, side, YingJieBrush.UP, radius + 0.08,
                        planeTilt, from, to, show, show - 0.45f, 0.04, GOLD, JADE, 0.6f * alpha, 20);
                // 弧端的卷云。
                float g = YingJieBrush.smooth((p - 0.2f) / 0.2f);
                if (g > 0) {
                    // The cloud sits at the arc's end angle, found with the same anchor, radius
                    // and tilt as the crescents.
                    Vec3 tip = YingJieShapes.flatArcPoint(anchor, fwd, side, YingJieBrush.UP, to, radius, planeTilt);
                    Vec3[] bb = b.billboard(tip);
                    cloudScript(b, tip, bb[0], bb[1].m_82490_(-1), 0.5, f.seed(), g,
                            YingJieBrush.smooth((p - 0.6f) / 0.4f), JADE, 1f);
                }
            }
            case 2 -> {  // 前刺：延伸的丝线与缠绕缎带，端头一朵卷云
                // The thrust starts 0.5 ahead at height 1.05; reach is floored at 0.8, so a short
                // reach still shows a line.
                Vec3 origin = f.origin().m_82520_(0, 1.05, 0).m_82549_(fwd.m_82490_(0.5));
                Vec3 end = origin.m_82549_(fwd.m_82490_(Math.max(0.8, f.reach())));
                // The tip travels to end over the first 20 % of progress. The ribbon follows the
                // tip, while the cloud waits at end.
                Vec3 tip = origin.m_165921_(end, YingJieBrush.easeOut(p / 0.2f));
                b.line(b.glow, origin, tip, 0.010, 0.07, JADE, 0f, CLEAR, 0.95f * alpha);
                entwined(b, YingJieShapes.segment(origin, tip, 10), 10, 0.25, p * 8, JADE, GOLD, 0.8f * alpha);
                // The end cloud starts writing at progress 0.18 and erases from 0.6.
                float ks = YingJieBrush.smooth((p - 0.18f) / 0.2f);
                if (ks > 0) {
                    Vec3[] bb = b.billboard(end);
                    cloudScript(b, end, bb[0], bb[1].m_82490_(-1), 0.55, f.seed(), ks,
                            YingJieBrush.smooth((p - 0.6f) / 0.4f), JADE, 1f);
                }
            }
            default -> {  // 前方升起的大卷云与落地光柱
                // A big cloud 3 ahead at height 1.7, in the vertical plane of side and down. Its
                // ring sweeps closed as rise reaches 1.
                Vec3 base = f.origin().m_82549_(fwd.m_82490_(3.0)).m_82520_(0, 1.70, 0);
                float rise = YingJieBrush.easeOut(p / 0.30f);
                float lyr = YingJieBrush.smooth((p - 0.45f) / 0.50f);
                cloudScript(b, base, side, YingJieBrush.UP.m_82490_(-1), 2.8, f.seed(), rise, lyr, CLEAR, 1f);
                b.circle(b.glow, base, side, YingJieBrush.UP, 1.75, 0.03, 0, 6.2831855F * rise, JADE, 0.7f * (1 - lyr));
                // 光柱落地与地面波纹。
                float bolt = YingJieBrush.smooth((p - 0.28f) / 0.12f);
                // The bolt grows from the cloud to a ground point 3.6 ahead between progress 0.28
                // and 0.40. bs runs 0..1 over the rest of progress and drives the two ground
                // rings.
                if (bolt > 0) {
                    Vec3 to = f.origin().m_82549_(fwd.m_82490_(3.6)).m_82520_(0, 0.05, 0);
                    b.line(b.glow, base, base.m_165921_(to, bolt), 0.06, CLEAR, 0.8f * alpha);
                    float bs = (p - 0.28f) / 0.72f;
                    b.circle(b.glow, to, YingJieBrush.X, YingJieBrush.Z, 0.5 + 4.0 * YingJieBrush.easeOut(bs), 0.06, CLEAR, 0.75f * alpha);
                    b.circle(b.glow, to, YingJieBrush.X, YingJieBrush.Z, 0.3 + 2.6 * YingJieBrush.easeOut(bs), 0.03, JADE, 0.7f * alpha);
                }
            }
        }
    }

    @Override
    public void gefa(YingJieBrush b, YingJieFrames.Gefa f) {
        float t = f.age();
        Vec3 fwd = f.forward(), side = YingJieBrush.right(fwd);
        Vec3 c = f.feet().m_82549_(fwd.m_82490_(0.8)).m_82520_(0, 1.1, 0);
        // appear is capped at 1 before it scales the ring radii.
        float appear = YingJieBrush.easeOutBack(t / 2f);
        float disperse = 1 - YingJieBrush.smooth((t - 5f) / 7f);
        // waver is sin(pi * clamp01(t / 6)): 0 at t = 0, 1 at t = 3, and back to 0 from t = 6 on.
        float waver = Mth.m_14031_((float) Math.PI * YingJieBrush.clamp01(t / 6f));

        // 五道同心环，内环随摆动向后偏移。
        for (int L = 1; L <= 5; L++) {
            // Radii run from 0.2 to 1.0; the outermost ring is CLEAR and has the thickest line.
            double rr = 0.2 * L * Math.min(1f, appear);
            // Inner rings lean back by waver * 0.35 * (1 - L/5): 0.28 at the peak for L = 1, and
            // no lean for L = 5.
            Vec3 lc = c.m_82549_(fwd.m_82490_(-waver * 0.35 * (1 - (L / 5.0))));
            b.circle(b.glow, lc, side, YingJieBrush.UP, rr, 0.008 + 0.003 * L,
                    L == 5 ? CLEAR : JADE, (0.18f + 0.08f * L) * disperse);
        }

        // 向两侧展开的光线。
        float spread = YingJieBrush.smooth((t - 1f) / 5f);
        // sgn -1 and +1 give the two side rays. Each ray starts spread * 0.4 from the centre and
        // ends 0.4 + 1.1 * spread out and 0.5 * spread back.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vec3 from = c.m_82549_(side.m_82490_(sgn * spread * 0.4));
            b.line(b.glow, from,
                    c.m_82549_(side.m_82490_(sgn * (0.4 + spread * 1.1))).m_82549_(fwd.m_82490_(-spread * 0.5)), 0.03,
                    0, CLEAR, 0.8f * disperse, JADE, 0f);
        }

        // The gold cloud just behind the centre writes from t = 3, erases from t = 8, and is
        // dimmed by disperse.
        float pull = YingJieBrush.smooth((t - 3f) / 3f);
        cloudScript(b, c.m_82546_(fwd.m_82490_(0.05)), side, YingJieBrush.UP.m_82490_(-1), 0.45,
                f.seed(), pull, YingJieBrush.smooth((t - 8f) / 4f), GOLD, disperse);
    }

    @Override
    public void flowers(YingJieBrush b, YingJieFrames.Flowers f) {
        // 头顶绕转的三朵线描花，按 mask 显示。
        boolean inside = f.crowned();
        // Crowned flowers orbit wider (0.72 against 0.45) and higher (2.9 against 2.35), and are
        // drawn larger.
        float ft = f.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of mask shows flower i. The three flowers are a third of a turn apart and bob
            // by 0.06.
            if ((f.mask() & 1 << i) == 0) continue;
            double ra = ft * 0.025 + i * 6.2831855F / 3.0;
            double rr = inside ? 0.72 : 0.45;
            Vec3 p = f.feet().m_82520_(Math.cos(ra) * rr, (inside ? 2.9 : 2.35) + Math.sin(ft * 0.07 + i) * 0.06, Math.sin(ra) * rr);
            // The middle flower (i = 1) is gold.
            lineFlower(b, p, inside ? 0.30 : 0.22, i == 1 ? GOLD : JADE, 0.95f);
        }
        // An extra ring above the head is drawn only when crowned.
        if (inside) b.circle(b.glow, f.feet().m_82520_(0, 2.8, 0), YingJieBrush.X, YingJieBrush.Z, 0.95, 0.012, MIST, 0.6f);
    }

    /**
     * Draws a five-petal outline flower on the axes from upright. Each petal is a loop of 12
     * segments from c out and back, so every petal starts and ends at c.
     */
    static void lineFlower(YingJieBrush b, Vec3 c, double size, int color, float alpha) {
        Vec3[] face = b.upright(c);
        // 五片花瓣，每片由一条闭合折线绘成。
        for (double da : new double[]{0, -0.6, 0.6, -1.15, 1.15}) {
            // Rotates the petal axis uA by da from face[1] toward face[0]; vA is its perpendicular
            // in the same plane.
            Vec3 uA = face[1].m_82490_(Math.cos(da)).m_82549_(face[0].m_82490_(Math.sin(da)));
            Vec3 vA = face[0].m_82490_(Math.cos(da)).m_82546_(face[1].m_82490_(Math.sin(da)));
            // Outer petals are shorter: da = 1.15 gives a reach of 0.7125 * size.
            double reach = size * (1 - Math.abs(da) * 0.25);
            Vec3 prev = null;
            for (int s = 0; s <= 12; s++) {
                double ang = s / 12.0 * 6.2831855F;
                double env = (1 - Math.cos(ang)) * 0.5;  // 沿花瓣长度 0→1→0 往返
                Vec3 p = c.m_82549_(uA.m_82490_(env * reach))
                          .m_82549_(vA.m_82490_(Math.sin(ang) * 0.32 * Math.sin(Math.PI * env) * reach));
                // The sideways offset sin(ang) is positive going out and negative coming back.
                // sin(pi * env) pins it to zero at both ends, so the two sides meet at the tip and
                // at c.
                if (prev != null) b.line(b.glow, prev, p, size * 0.03, color, alpha);
                prev = p;
            }
        }
        // A bright core plus a wide, faint halo in the petal color.
        b.sprite(b.glow, c, size * 0.3, CLEAR, alpha);
        b.sprite(b.glow, c, size * 1.3, color, 0.12f * alpha);
    }

    @Override
    public void spear(YingJieBrush b, YingJieFrames.Spear f) {
        float t = f.age();
        // The heritage family's helper converts the frame's qi color into the RGB tint for the
        // ribbon and the cloud.
        int qi = HeritageFamily.qiColor(f.qiColor());
        YingJieShapes.Local s = YingJieShapes.Local.along(f.position(), f.direction());
        // Shaft line, plus a wider, fainter glow over its front section.
        b.line(b.glow, s.at(0, 0, 1.4), s.at(0, 0, -2.6), 0.045, 0.02, CLEAR, 0.9f, MIST, 0.4f);
        b.line(b.glow, s.at(0, 0, 1.4), s.at(0, 0, 0.4), 0.10, 0.02, JADE, 0.4f, JADE, 0.1f);
        // Only an embedded spear gets the ribbon and the cloud.
        if (!f.embedded()) return;

        // 插地后：枪身上的缠绕缎带。
        Vec3[] ring = new Vec3[12];
        // Twelve points from z -2.4 to 1.2 along the shaft.
        for (int i = 0; i < 12; i++) ring[i] = s.at(0, 0, -2.4 + 3.6 * i / 11.0);
        entwined(b, ring, 12, 0.30, t * 0.10, qi, JADE, 0.7f);
        // 以 80 为周期浮现的卷云。
        Vec3 base = f.position().m_82546_(f.direction().m_82490_(-1.8)).m_82520_(0, 0.9, 0);
        // base is position + direction * 1.8 (subtracting a negated vector), raised by 0.9.
        Vec3[] bb = b.billboard(base);
        // 80-unit cycle: the cloud writes over the first third, erases over the last 30 %, and the
        // seed steps once per cycle.
        float ph = t % 80f / 80f;
        cloudScript(b, base, bb[0], bb[1].m_82490_(-1), 0.6,
                f.seed() + (long) (t / 80f), YingJieBrush.smooth(ph * 3f),
                YingJieBrush.smooth((ph - 0.7f) / 0.3f), qi, 0.9f);
    }

    @Override
    public void qiDomain(YingJieBrush b, YingJieFrames.QiDomain f) {
        float t = f.time();
        // Edges join consecutive entries of rimOrder's index order, with the last entry wrapping
        // back to the first.
        int[] order = HeritageFamily.rimOrder(f);
        List<Vec3> v = f.nodes();
        // 相邻节点之间的波动缎带，颜色在两端气色之间过渡。
        for (int i = 0; i < order.length; i++) {
            // Ribbon ends sit 1.2 above each node.
            Vec3 v0 = v.get(order[i]).m_82520_(0, 1.2, 0);
            Vec3 v1 = v.get(order[(i + 1) % order.length]).m_82520_(0, 1.2, 0);
            int q0 = HeritageFamily.qiColor(f.colors().get(order[i]));
            int q1 = HeritageFamily.qiColor(f.colors().get(order[(i + 1) % order.length]));
            int n = 24;
            Vec3[] pts = new Vec3[n];
            float[] w = new float[n], al = new float[n];
            int[] col = new int[n];
            for (int s = 0; s < n; s++) {
                float st = (float) s / (n - 1);
                // A travelling wave of two crests runs along the edge. sin(pi * st) damps it to
                // zero at both nodes, so the ribbon stays attached.
                Vec3 p = v0.m_165921_(v1, st).m_82520_(0, Math.sin(st * Math.PI * 4 - t * 0.08) * 0.18 * Math.sin(Math.PI * st), 0);
                // The color blends from the first node's qi color to the second's.
                pts[s] = p; w[s] = 0.07f; al[s] = 0.6f; col[s] = YingJieBrush.blend(q0, q1, st);
            }
            b.ribbon(b.glow, pts, n, w, al, col);
        }
        // 所有者靠近某条边时，在边上离他最近的点附近排一列卷云，越近越亮。
        for (int i = 0; i < order.length; i++) {
            Vec3 p0 = v.get(order[i]);
            // foot is the owner's position projected onto the edge and clamped to its ends; the
            // max guard stops coincident nodes from dividing by zero.
            Vec3 sv = v.get(order[(i + 1) % order.length]).m_82546_(p0);
            Vec3 foot = p0.m_82549_(sv.m_82490_(Mth.m_14008_(f.owner().m_82546_(p0).m_82526_(sv) / Math.max(1.0E-6, sv.m_82556_()), 0, 1)));
            // Only horizontal distance counts, so the owner's height does not matter.
            double dx = f.owner().f_82479_ - foot.f_82479_, dz = f.owner().f_82481_ - foot.f_82481_;
            // shore is full within about 1 unit of the edge and falls as distance grows toward 6;
            // edges where it is 0.02 or less are skipped.
            float shore = 1 - YingJieBrush.smooth((float) ((Math.sqrt(dx * dx + dz * dz) - 1.0) / 5.0));
            if (shore <= 0.02f) continue;
            Vec3 e = sv.m_82541_();
            // Five clouds 1.2 apart along the edge, centred on foot, at alpha 1, 2/3 and 1/3 of
            // shore for |k| of 0, 1 and 2. floor(y - 0.2) + 2 snaps their height to a whole-block
            // level.
            for (int k = -2; k <= 2; k++) {
                Vec3 c = foot.m_82549_(e.m_82490_(k * 1.2));
                cloudScript(b, new Vec3(c.f_82479_, Math.floor(c.f_82480_ - 0.2) + 2, c.f_82481_), e, YingJieBrush.UP.m_82490_(-1), 0.8,
                        f.seed() + i * 10L + k, 1f, 0f, JADE, 0.6f * shore * (1 - Math.abs(k) / 3.0f));
            }
        }
        // 中心一朵平铺的卷云。
        cloudScript(b, new Vec3(f.centroid().f_82479_, Math.floor(f.centroid().f_82480_ - 0.2) + 1.04, f.centroid().f_82481_),
                YingJieBrush.X, YingJieBrush.Z, Mth.m_14008_(f.radius() * 0.35, 1.4, 4.0), f.seed(),
                1f, 0f, CLEAR, 0.6f);
    }

    @Override
    public void qiStrike(YingJieBrush b, YingJieFrames.Strike f) {
        float p = f.progress();
        // alpha holds at 1 until progress 0.4.
        float alpha = 1 - YingJieBrush.smooth((p - 0.4f) / 0.6f);
        // Domain formation draws a big flat cloud and a ring growing from radius 1 to 8; every
        // other strike type draws a falling beam.
        if (f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            cloudScript(b, f.start(), YingJieBrush.X, YingJieBrush.Z, 5.0, f.seed(),
                    YingJieBrush.easeOut(p / 0.4f), YingJieBrush.smooth((p - 0.6f) / 0.4f), CLEAR, 1f);
            b.circle(b.glow, f.start(), YingJieBrush.X, YingJieBrush.Z, 1.0 + 7.0 * YingJieBrush.easeOut(p), 0.05, JADE, 0.7f * alpha);
        } else {
            float reach = YingJieBrush.easeOut(p / 0.30f);
            // drop reaches end by progress 0.3. The beam runs from halfway between start and drop
            // to drop, so it always covers half the distance travelled.
            Vec3 drop = f.start().m_165921_(f.end(), reach);
            b.line(b.glow, f.start().m_165921_(drop, 0.5), drop, 0, 0.05, JADE, 0f, CLEAR, alpha);
            // The impact cloud 0.6 above end appears only after the beam lands.
            if (p > 0.3f) {
                Vec3[] bb = b.billboard(f.end().m_82520_(0, 0.6, 0));
                cloudScript(b, f.end().m_82520_(0, 0.6, 0), bb[0], bb[1].m_82490_(-1), 0.9, f.seed(),
                        YingJieBrush.easeOut((p - 0.3f) / 0.25f), YingJieBrush.smooth((p - 0.7f) / 0.3f), JADE, 1f);
            }
        }
    }

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // 上排三花，下排五气。
        float cx = f.centerX();
        // The flower row sits at top + 10 with 22 px spacing around centerX; the qi row is 15 px
        // lower with 11 px spacing.
        float y = f.top() + 10f;
        HudPainter p = HudPainter.begin(g, true);
        for (int i = 0; i < 3; i++) {
            // Bit i of flowerMask lights flower i; unlit flowers use a dim color and a lower
            // alpha.
            boolean on = (f.flowerMask() & 1 << i) != 0;
            float px = cx + (i - 1) * 22f;
            int c = on ? (i == 1 ? GOLD : JADE) : 0x4F6863;
            float a = on ? 0.95f : 0.55f;
            // Five petals on an arc of radius 4.2 centred straight up (-pi/2, since screen y grows
            // downward), 0.5 rad apart, each shrinking by 0.3 per step from the middle.
            for (int k = -2; k <= 2; k++) {
                double ang = -Math.PI / 2 + k * 0.5;
                p.circle(px + (float) Math.cos(ang) * 4.2f, y + 2f + (float) Math.sin(ang) * 4.2f,
                        2.4f - Math.abs(k) * 0.3f, 0.7f, c, a);
            }
            if (on) p.glow(px, y + 1f, 8f, c, 0.25f);
            p.disc(px, y + 2f, 1.2f, on ? CLEAR : 0x4F6863, a);
        }
        float qy = y + 15f;
        for (int i = 0; i < 5; i++) {
            // fiveQi lights all five marks, whatever qiMask holds.
            boolean on = f.fiveQi() || (f.qiMask() & 1 << i) != 0;
            float px = cx + (i - 2) * 11f;
            // The color comes from the qi color table, looked up by index.
            int c = on ? FiveQiDomain.QiColor.byId(i).rgb() : 0x4F6863;
            float a = on ? 0.95f : 0.55f;
            p.line(px, qy - 3.5f, px, qy + 3.5f, 0.9f, c, a);
            p.line(px - 2.5f, qy - 1f, px + 2.5f, qy - 1.5f, 0.8f, c, a);
            p.ring(px + 1.2f, qy + 3f, 1.3f, 0.7f, -Math.PI, Math.PI * 2 / 5, c, a);
        }
        // The painter is ended before the label, which is drawn straight through GuiGraphics.
        p.end();
        // Both states select the combined key, either state alone selects its own key, and neither
        // state draws no label.
        String name = f.crowned() && f.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : f.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : f.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (name != null) {
            MutableComponent t = Component.m_237115_(name);
            // The label is centred by its rendered width; the color is ARGB with full alpha, drawn
            // with a shadow.
            g.m_280614_(font, t, Math.round(cx - font.m_92852_(t) / 2f), Math.round(qy + 8f), 0xFFDFF7F2, true);
        }
    }

    @Override
    public void qingyun(YingJieBrush b, YingJieFrames.Qingyun f) {
        // 身后一朵循环的卷云与一道缓慢转动的半环。
        Vec3 facing = Vec3.m_82498_(0f, f.yaw());
        // facing is the horizontal look direction from yaw at zero pitch; u is facing turned a
        // quarter turn in the horizontal plane.
        Vec3 u = new Vec3(-facing.f_82481_, 0, facing.f_82479_);
        float t = f.time();
        // hub sits 0.5 behind the feet at height 1.55 and bobs by 0.04.
        Vec3 hub = f.feet().m_82549_(facing.m_82490_(-0.5)).m_82520_(0, 1.55 + Math.sin(t * 0.04) * 0.04, 0);

        // 120-unit cycle: the cloud writes in the first third, erases in the last 20 %, and gets a
        // new seed each cycle.
        float rise = t % 120 / 120f;
        cloudScript(b, hub, u, YingJieBrush.UP.m_82490_(-1), 0.95, f.seed() + (long) (t / 120f),
                YingJieBrush.smooth(rise * 3f), YingJieBrush.smooth((rise - 0.8f) / 0.2f), CLEAR, 0.75f);
        // An arc of 1.4 pi whose start angle advances 0.01 rad per unit of time.
        b.circle(b.glow, hub, u, YingJieBrush.UP, 0.62, 0.01, t * 0.01, t * 0.01 + Math.PI * 1.4, JADE, 0.5f);
    }

    @Override
    public void traverse(YingJieBrush b, YingJieFrames.Traverse f) {
        // 尾迹缠绕缎带与递淡的连线，已收集的气色绕中心旋转。
        List<Vec3> tr = f.trail();
        // Take up to the 20 newest trail points and append the centre, so the ribbon opens toward
        // the current position.
        int tn = Math.min(tr.size(), 20);
        if (tn >= 2) {
            Vec3[] pts = new Vec3[tn + 1];
            for (int i = 0; i < tn; i++) pts[i] = tr.get(tr.size() - tn + i);
            pts[tn] = f.center();
            entwined(b, pts, tn + 1, 0.4, f.time() * 0.3, JADE, GOLD, 0.85f);
            // Connecting lines grow in width and alpha toward the centre. Segment i uses (i + 1) /
            // tn, so the last segment reaches the centre at full strength.
            for (int i = 0; i < tn; i++) {
                float st = (i + 1f) / tn;
                b.line(b.glow, pts[i], pts[i + 1], 0.02 * st, CLEAR, 0.6f * st);
            }
        }
        b.sprite(b.glow, f.center(), 0.5, CLEAR, 0.8f);
        for (int i = 0; i < 5; i++) {
            // One orbiting mark per collected bit, in five slots a fifth of a turn apart at radius
            // 0.7.
            if ((f.collectedMask() & 1 << i) == 0) continue;
            double ra = f.time() * 0.25 + i * 6.2831855F / 5.0;
            b.sprite(b.glow, f.center().m_82520_(Math.cos(ra) * 0.7, 0.3, Math.sin(ra) * 0.7),
                    0.12, FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
        }
    }

    @Override
    public void daluo(YingJieBrush b, YingJieFrames.Daluo f) {
        Vec3 foot = f.feet();
        float t = f.time();
        // Phase 3 and later switch to the framed sequence.
        boolean thunder = f.phase() >= 3;
        // fall ramps over 14 units of phase age in the framed sequence; clean ramps over 12 before
        // it and is fixed at 1 once it starts.
        float fall = thunder ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0f;
        float clean = thunder ? 1f : YingJieBrush.smooth(f.phaseAge() / 12f);
        boolean self = f.self();
        Vec3 cam = b.camera();

        // The ground ring fades as fall rises.
        b.circle(b.glow, foot.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z, 2.4, 0.03,
                CLEAR, 0.6f * clean * (1 - fall));
        if (!thunder) {
            // 第 3 阶段之前：六列绕足上升的卷云，离镜头太近的在自身视角下跳过。
            for (int k = 0; k < 6; k++) {
                // Six columns at radius 1.7 around the feet, turning slowly; w is the horizontal
                // tangent used as each cloud's u axis.
                double a = t * 0.01 + 6.2831855F * k / 6.0;
                Vec3 r = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 w = new Vec3(-r.f_82481_, 0, r.f_82479_);
                for (int s = 0; s < 3; s++) {
                    // Each column holds three clouds a third of a cycle apart; seg runs 0..1 as a
                    // cloud rises from height 0.3 to 3.3.
                    float seg = (t * 0.012f + s / 3f + k * 0.17f) % 1f;
                    Vec3 p = foot.m_82549_(r.m_82490_(1.7)).m_82520_(0, 0.3 + seg * 3.0, 0);
                    // In the own view, clouds within 2.5 of the camera (6.25 is 2.5 squared) are
                    // dropped.
                    if (self && p.m_82557_(cam) < 6.25) continue;
                    // sin(pi * seg) fades each cloud in and out over its climb.
                    float closing = Mth.m_14031_((float) Math.PI * seg);
                    // Writing takes the first 20 % of the climb and erasing the last 20 %. The
                    // seed adds the integer part of the same cycle value, so each rise draws a new
                    // shape.
                    cloudScript(b, p, w, YingJieBrush.UP.m_82490_(-1), 0.5,
                            f.seed() + k * 7L + s + (long) (t * 0.012f + s / 3f + k * 0.17f) * 101,
                            YingJieBrush.clamp01(seg * 5f), YingJieBrush.smooth((seg - 0.8f) / 0.2f),
                            k % 3 == 0 ? GOLD : JADE, 0.8f * clean * closing);
                }
            }
            // 非自身视角时额外绘制五色螺旋气柱。
            if (self) return;
            // Five ribbons spiral 1.3 pi around the feet at radius 0.9, rising from height 0.2 to
            // 3.0; alpha sin(pi * st) fades both ends.
            for (int c = 0; c < 5; c++) {
                int n = 16;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], al = new float[n];
                int[] col = new int[n];
                for (int s = 0; s < n; s++) {
                    float st = (float) s / (n - 1);
                    double ang = t * 0.05 + c * 6.2831855F / 5.0 + st * Math.PI * 1.3;
                    pts[s] = foot.m_82520_(Math.cos(ang) * 0.9, 0.2 + st * 2.8, Math.sin(ang) * 0.9);
                    w[s] = 0.025f; al[s] = 0.6f * clean * Mth.m_14031_((float) Math.PI * st);
                    col[s] = FiveQiDomain.QiColor.byId(c).rgb();
                }
                b.ribbon(b.glow, pts, n, w, al, col);
            }
            // A soft glow, then return, so the framed code below never runs before phase 3.
            b.sprite(b.glow, foot.m_82520_(0, 1.3, 0), 1.2, CLEAR, 0.15f * clean);
            return;
        }

        // 第 3 阶段起：面向镜头的竖框，框内卷云自上而下逐一显现再消散。
        Vec3 toward = cam.m_82546_(foot);
        // Turns the frame toward the camera horizontally; a camera straight above or below the
        // feet falls back to Z.
        Vec3 hzN = YingJieBrush.horizontal(toward);
        if (hzN.m_82556_() < 1.0E-4) hzN = YingJieBrush.Z;
        Vec3 rt = YingJieBrush.right(hzN);
        Vec3 apex = foot.m_82520_(0, 3.4, 0);
        // concentrate completes over the first half of fall and fade over the second half, so the
        // clouds appear and then disappear.
        float concentrate = YingJieBrush.smooth(fall * 2f);
        float fade = YingJieBrush.smooth((fall - 0.5f) / 0.5f);
        // Frame alpha follows 1 - fade.
        float nub = 0.8f * (1 - fade);
        // 边框
        Vec3 A = apex.m_82549_(rt.m_82490_(-0.55)), B = apex.m_82549_(rt.m_82490_(0.55));
        // The frame is 1.1 wide and spans from 0.2 above the feet up to the apex at 3.4.
        Vec3 C = foot.m_82520_(0, 0.2, 0).m_82549_(rt.m_82490_(-0.55)), D = foot.m_82520_(0, 0.2, 0).m_82549_(rt.m_82490_(0.55));
        b.line(b.glow, A, B, 0.03, GOLD, nub);
        b.line(b.glow, C, D, 0.03, GOLD, nub);
        b.line(b.glow, A, C, 0.02, CLEAR, nub);
        b.line(b.glow, B, D, 0.02, CLEAR, nub);
        // Four clouds 0.8 apart from the top down; clamp01(x * 4 - q) reveals and later erases
        // them top first. With concentrate 0.5, clouds 0 and 1 are fully written and cloud 2 has
        // start 0, so it is skipped.
        for (int q = 0; q < 4; q++)
            cloudScript(b, apex.m_82520_(0, -0.45 - q * 0.8, 0), rt, YingJieBrush.UP.m_82490_(-1), 0.7,
                f.seed() + q, YingJieBrush.clamp01(concentrate * 4f - q), YingJieBrush.clamp01(fade * 4f - q),
                CLEAR, 1f);
    }

    @Override
    public void daluoStrike(YingJieBrush b, YingJieFrames.Strike f) {
        float p = f.progress();
        // a holds at 1 until progress 0.45.
        float a = 1 - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 seg = f.end().m_82546_(f.start());
        // When start equals end, dir falls back to straight down.
        Vec3 dir = seg.m_82556_() < 1.0E-8 ? new Vec3(0, -1, 0) : seg.m_82541_();
        switch (f.type()) {
            case DIRECT, CLOUD_RAIN, TRAVERSE_DASH -> {
                boolean cloud = f.type() == YingJieFrames.StrikeType.CLOUD_RAIN;
                boolean dash = f.type() == YingJieFrames.StrikeType.TRAVERSE_DASH;
                // Cloud rain reaches end by progress 0.7; the other two types reach it by 0.55.
                float reach = YingJieBrush.smooth(p / (cloud ? 0.7f : 0.55f));
                Vec3 tip = f.start().m_165921_(f.end(), reach);
                // A dash draws the whole line from start. The other two draw a streak ending at
                // the tip, 1.6 long, or 0.8 for cloud rain.
                b.line(b.glow, dash ? f.start() : tip.m_82546_(dir.m_82490_(cloud ? 0.8 : 1.6)), tip, 0,
                        cloud ? 0.03 : 0.05, JADE, 0f, CLEAR, a);
                if (!cloud) {
                    Vec3[] bb = b.billboard(f.start());
                    // Dash clouds are smaller and use the frame's color.
                    cloudScript(b, f.start(), bb[0], bb[1].m_82490_(-1), dash ? 0.6 : 0.8, f.seed(),
                            YingJieBrush.easeOut(p / 0.2f), YingJieBrush.smooth((p - 0.3f) / 0.4f),
                            dash ? f.color() : JADE, 1f);
                } else {
                    // 云雨：卷云跟随落点。
                    Vec3[] bb = b.billboard(tip);
                    cloudScript(b, tip, bb[0], bb[1].m_82490_(-1), 0.25, f.seed(), 1f, 0f, JADE, a);
                }
            }
            case TRIBULATION -> {
                Vec3[] bb = b.billboard(f.start());
                // w steps the clouds 1.2 downward; the start argument 12p - w starts cloud w at p
                // = w/12.
                for (int w = 0; w < 3; w++)  // 自上而下依次显现的三朵卷云
                    cloudScript(b, f.start().m_82520_(0, -w * 1.2, 0), bb[0], bb[1].m_82490_(-1), 1.0,
                            f.seed() + w, YingJieBrush.easeOut(p / 0.25f * 3 - w),
                            YingJieBrush.smooth((p - 0.5f) / 0.4f), GOLD, 1f);
                if (p > 0.3f) {  // 落向目标下方的光柱与地面波纹
                    // The bolt grows from start to 1 below end between progress 0.3 and 0.42,
                    // drawn as a wide faint line under a thin bright one.
                    float s = YingJieBrush.smooth((p - 0.3f) / 0.12f);
                    Vec3 floor = f.end().m_82520_(0, -1, 0);
                    b.line(b.glow, f.start(), f.start().m_165921_(floor, s), 0.30, JADE, 0.25f * a);
                    b.line(b.glow, f.start(), f.start().m_165921_(floor, s), 0.06, CLEAR, 0.95f * a);
                    b.circle(b.glow, floor.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                            0.5 + 2.2 * YingJieBrush.easeOut((p - 0.3f) / 0.6f), 0.05, CLEAR, 0.8f * a);
                }
            }
            case RETURN_TO_TRUTH -> {
                // An upright frame at end carries the large cloud.
                Vec3[] bb = b.upright(f.end());
                cloudScript(b, f.end(), bb[0], bb[1].m_82490_(-1), 2.2, f.seed(),
                        YingJieBrush.easeOut(p / 0.35f), YingJieBrush.smooth((p - 0.5f) / 0.45f), CLEAR, 1f);
            }
            case SPEAR_UPROOT -> {
                // The ribbon head travels from start to end between progress 0.15 and 0.75.
                float s = YingJieBrush.smooth((p - 0.15f) / 0.6f);
                Vec3 to = f.start().m_165921_(f.end(), s);
                entwined(b, YingJieShapes.segment(f.start(), to, 10), 10, 0.35, p * 10.0, f.color(), JADE, 0.85f * a);
                b.sprite(b.glow, to, 0.3, CLEAR, a);
            }
            // Other strike types draw nothing here.
            default -> {
            }
        }
    }

    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The translation key ends with the phase number.
        Component label = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + f.phase());
        float cx = f.centerX(), topY = f.top() + 4f;
        // hw is half the label width plus an 8 px gap; the lines and dots sit outside it.
        float hw = font.m_92852_(label) / 2f + 8f;
        HudPainter p = HudPainter.begin(g, true);
        // Each 34 px line is transparent at its outer end and reaches alpha 0.8 at the gap.
        p.line(cx - hw - 34f, topY + 4.5f, cx - hw, topY + 4.5f, 0.8f, JADE, 0f, JADE, 0.8f);
        p.line(cx + hw, topY + 4.5f, cx + hw + 34f, topY + 4.5f, 0.8f, JADE, 0.8f, JADE, 0f);
        p.disc(cx - hw - 2f, topY + 4.5f, 1.3f, GOLD, 0.9f);
        p.disc(cx + hw + 2f, topY + 4.5f, 1.3f, GOLD, 0.9f);
        p.end();
        // The text is drawn after the painter ends, centred on centerX.
        g.m_280614_(font, label, Math.round(cx - font.m_92852_(label) / 2f), Math.round(topY), 0xFFEFFFFB, true);
    }
}

/*
 * Builds ink-painting motifs (strokes, enso circles, talismans, seals, taiji, trigrams, splashes,
 * specks and cloud curls) out of YingJieBrush primitives, emitting quads, lines, fans and discs
 * into the brush's matter or glow consumer. Most curved shapes are reduced to a polyline bone with
 * a half-thickness per point and handed to stroke. stroke finds a sideways vector at each point,
 * draws soft-edged solid bands up to a dissolve point, and draws thin, randomly broken threads
 * after it. Random variation comes from YingJieBrush.hash and signedHash, keyed by the seed plus
 * fixed index offsets. The class holds only colour constants, so calls share no state.
 */
package com.example.mymod.YingJie.client.fx.motif;

import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 水墨母题：笔触、圆相、符、印、太极、卦爻、溅墨、云纹等绘制构件。
 */
public final class InkMotifs {
    private InkMotifs() {}

    // ── 调子 ────────────────────────────────────────────────
    public static final int INK = 0x14171C;
    public static final int INK_SOFT = 0x2A2F37;
    public static final int WASH = 0x4A525C;
    public static final int PAPER = 0xE9DDC2;
    public static final int PAPER_SHADE = 0xC7B78F;
    public static final int CINNABAR = 0xB3301E;   // 辰砂
    public static final int CINNABAR_GLOW = 0xFF5236;
    // 印面的中心色与边缘色
    private static final int SEAL_CORE = 0xB8382A;
    private static final int SEAL_EDGE = 0x962A1F;
    // 气的颜色
    public static final int QI = 0x5FBFAE;
    public static final int QI_BRIGHT = 0xA6F2DE;

    // ════════════════════════════════════════════════════════════════════
    // 笔触：骨架折线 → 每点侧向厚度 → 逐段色带，末段可溶解成丝。
    // ════════════════════════════════════════════════════════════════════

    public static void stroke(YingJieBrush b, Vec3[] bone, float[] halfThickness,
                              int segments, int color, float alpha,
                              float dissolve, long seed, float drawProgress, Vec3 faceNormalOrNull) {
        // Below two points no band can be formed. A near-zero alpha or an unstarted draw produces
        // nothing visible, so the method returns early.
        if (segments < 2 || alpha <= 0.003f || drawProgress <= 0f) return;
        // Number of points revealed so far: segments scaled by progress, plus one, kept within
        // 2..segments. At progress 1 every point is used.
        int sampled = Math.max(2, Math.min(segments, Mth.m_14167_(segments * YingJieBrush.clamp01(drawProgress)) + 1));
        Vec3[] sides = sides(b, bone, sampled, faceNormalOrNull);
        // Index of the last point drawn solid. Example: 20 segments with dissolve 0.34 gives
        // floor(20 * 0.66) = 13, so points 0..13 are solid and later points become threads.
        int ready = (int) Math.floor(segments * (1f - YingJieBrush.clamp01(dissolve)));

        VertexConsumer into = b.matter;
        // 实心色带
        for (int i = 1; i < Math.min(sampled, ready + 1); i++) {
            float a0 = alpha * segmentAlpha(i - 1, sampled, drawProgress, segments);
            float a1 = alpha * segmentAlpha(i, sampled, drawProgress, segments);
            bandQuad(b, into, bone[i - 1], bone[i], sides[i - 1], sides[i],
                    halfThickness[i - 1], halfThickness[i], color, a0, a1);
        }

        // ── 溶解段：边缘散成细丝 ──
        if (ready < sampled - 1) {
            // Five threads spread evenly across the stroke width. f = 0..4 maps to side -1, -0.5,
            // 0, 0.5, 1, scaled below to 82% of the half-thickness.
            int fringes = 5;
            for (int f = 0; f < fringes; f++) {
                float side = (float) f / (fringes - 1) * 2f - 1f; // -1..1 横向
                // 每一缕从 ready 走到末端，远端愈淡，并随机断开
                for (int i = Math.max(1, ready); i < sampled; i++) {
                    // life is 0 at the dissolve point and nears 1 at the end of the stroke. The
                    // skip threshold rises from 0.18 to 0.73 and alpha drops by up to 35%, so
                    // threads thin out and fade toward the tail.
                    float life = (float) (i - ready) / Math.max(1, segments - ready);
                    if (YingJieBrush.hash(seed, f * 131 + i) < 0.18f + life * 0.55f) continue;
                    float a0 = alpha * segmentAlpha(i - 1, sampled, drawProgress, segments) * (1f - life * 0.35f);
                    float a1 = alpha * segmentAlpha(i, sampled, drawProgress, segments) * (1f - life * 0.35f);
                    // The thread centre is moved sideways off the bone. Each thread is then drawn
                    // as its own band, one fifth the width of the stroke.
                    Vec3 o0 = sides[i - 1].m_82490_(halfThickness[i - 1] * side * 0.82f);
                    Vec3 o1 = sides[i].m_82490_(halfThickness[i] * side * 0.82f);
                    bandQuad(b, into, bone[i - 1].m_82549_(o0), bone[i].m_82549_(o1),
                            sides[i - 1], sides[i],
                            halfThickness[i - 1] * 0.2f, halfThickness[i] * 0.2f, color, a0, a1);
                }
            }
        }
    }

    private static float segmentAlpha(int index, int sampled, float drawProgress, int segments) {
        // Once drawing is complete every point is fully opaque. While drawing, only the last two
        // revealed points (the moving tip) drop to 55%.
        if (drawProgress >= 1f || index < sampled - 2) return 1f; // 只有正在书写的笔尖变淡
        return 0.55f;
    }

    /** 每点的侧向单位向量：切向叉乘面法线（或指向相机的向量）；退化时沿用上一点。 */
    private static Vec3[] sides(YingJieBrush b, Vec3[] bone, int n, Vec3 face) {
        Vec3[] sides = new Vec3[n];
        Vec3 last = null;
        for (int i = 0; i < n; i++) {
            // Tangent by central difference. The first and last points use their only neighbour,
            // so every tangent is non-zero unless points coincide.
            Vec3 tangent = bone[Math.min(n - 1, i + 1)].m_82546_(bone[Math.max(0, i - 1)]);
            // Crossing with the face normal keeps the band flat in that plane. Without one,
            // crossing with the direction to the camera turns the band to face the viewer.
            Vec3 side = face != null
                    ? tangent.m_82537_(face)
                    : tangent.m_82537_(b.camera().m_82546_(bone[i]));
            double len = side.m_82553_();
            // A degenerate side (coincident points, or a tangent parallel to the face) reuses the
            // previous point's side, or YingJieBrush.X for the first point. This keeps the band
            // from collapsing or flipping.
            if (len < 1e-6) sides[i] = last != null ? last : YingJieBrush.X;
            else sides[i] = side.m_82490_(1.0 / len);
            last = sides[i];
        }
        return sides;
    }

    /** 一段墨色带，两侧各加一圈渐隐到透明的软边。 */
    private static void bandQuad(YingJieBrush b, VertexConsumer into,
                                 Vec3 p0, Vec3 p1, Vec3 side0, Vec3 side1,
                                 double half0, double half1, int color, float a0, float a1) {
        // The soft fringe is 22% of the half-width but never thinner than 0.012, so very thin
        // threads still get a visible fade.
        double soft0 = Math.max(0.012, half0 * 0.22);
        double soft1 = Math.max(0.012, half1 * 0.22);
        Vec3 i0 = side0.m_82490_(half0);
        Vec3 i1 = side1.m_82490_(half1);
        Vec3 o0 = side0.m_82490_(half0 + soft0);
        Vec3 o1 = side1.m_82490_(half1 + soft1);
        // Core quad between the two sides at full alpha, interpolated from a0 to a1 along the
        // segment.
        b.quad(into, p0.m_82549_(i0), color, a0, p1.m_82549_(i1), color, a1,
                p1.m_82546_(i1), color, a1, p0.m_82546_(i0), color, a0);
        // The two fringe quads go from the core edge at band alpha to the outer edge at alpha 0,
        // giving the feathered ink edge. One is on the + side and one on the - side.
        b.quad(into, p0.m_82549_(o0), color, 0f, p1.m_82549_(o1), color, 0f,
                p1.m_82549_(i1), color, a1, p0.m_82549_(i0), color, a0);
        b.quad(into, p0.m_82546_(i0), color, a0, p1.m_82546_(i1), color, a1,
                p1.m_82546_(o1), color, 0f, p0.m_82546_(o0), color, 0f);
    }

    /** 落笔重、顿挫轻、收笔缓——把时间压成书法的笔压。t∈0..1 → 力道倍率。 */
    public static float pressure(float t, float dip, float hold, float taper) {
        // Piecewise curve: for t up to 0.12 it rises from 70% of dip to dip, up to 0.3 it eases
        // from dip to hold, and afterwards it falls to taper along a 1.4 power. Example at t =
        // 0.65: (0.35 / 0.7)^1.4 ≈ 0.38 of the way from hold to taper.
        if (t < 0.12f) return Mth.m_14179_(t / 0.12f, dip * 0.7f, dip);
        if (t < 0.3f) return Mth.m_14179_((t - 0.12f) / 0.18f, dip, hold);
        return Mth.m_14179_((float) Math.pow((t - 0.3f) / 0.7f, 1.4), hold, taper);
    }

    // ════════════════════════════════════════════════════════════════════
    // 符头
    // ════════════════════════════════════════════════════════════════════

    /**
     * 圆相：一笔画成的圆弧，按笔压变粗细，末段溶解成丝。
     */
    public static void enso(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                            double thickness, double startAngle, double sweep,
                            float progress, float alpha, long seed, Vec3 face) {
        // Point count grows with arc length (sweep * radius * 3) and is held between 16 and 96.
        // Example: sweep 6.03, radius 1.04 gives 18.
        int segments = Mth.m_14045_((int) (sweep * radius * 3.0), 16, 96);
        Vec3[] bone = new Vec3[segments];
        float[] thick = new float[segments];
        for (int i = 0; i < segments; i++) {
            float t = (float) i / (segments - 1);
            double a = startAngle + sweep * t;
            // The radius wobbles by ±1.2% with angle and swells by up to 2% toward the end, so the
            // circle does not close exactly on itself.
            double wob = 1.0 + 0.012 * Math.sin(a * 5 + seed) + 0.020 * t; // 轻微抖动，并向末端略微外扩
            bone[i] = center.m_82549_(axisU.m_82490_(Math.cos(a) * radius * wob))
                    .m_82549_(axisV.m_82490_(Math.sin(a) * radius * wob));
            thick[i] = (float) (thickness * pressure(t, 1.25f, 0.9f, 0.35f));
        }
        // The last 34% of the points dissolve into threads. The caller's progress drives the
        // drawing animation.
        stroke(b, bone, thick, segments, INK, alpha, 0.34f, seed, progress, face);
    }

    /**
     * 符：一张沿书写方向分行的纸条，带辰砂格线与符文笔画；
     * reveal 由 0 到 1 逐行裁去纸面。
     */
    public static void talisman(YingJieBrush b, Vec3 center, Vec3 faceToward, Vec3 writeDir,
                                double width, double height, float lift, float alpha,
                                long seed, float reveal) {
        if (alpha <= 0.003f) return;
        int rows = 8;
        Vec3[] sideA = new Vec3[rows + 1];
        Vec3[] sideB = new Vec3[rows + 1];
        // inward is perpendicular to both the width direction and the writing direction. The strip
        // curls along it as v grows.
        Vec3 inward = faceToward.m_82537_(writeDir).m_82541_();
        for (int i = 0; i <= rows; i++) {
            double v = (double) i / rows;
            // Quadratic bend: none at the start of the strip and lift * 0.25 at the far end. A
            // smaller part of it also lifts toward faceToward.
            double bend = lift * v * v * 0.25;
            Vec3 along = center.m_82549_(writeDir.m_82490_(height * v))
                    .m_82549_(inward.m_82490_(bend))
                    .m_82549_(faceToward.m_82490_(bend * 0.4));
            sideA[i] = along.m_82546_(faceToward.m_82490_(width * 0.5));
            sideB[i] = along.m_82549_(faceToward.m_82490_(width * 0.5));
        }
        // 纸面随 reveal 逐行裁去
        float cut = reveal * rows;
        for (int i = 0; i < rows; i++) {
            if (i + 1 <= cut) continue;
            // Alternate rows get a slightly darker paper tint at their near edge, shading toward
            // plain paper at the far edge.
            int tint = (i & 1) == 0 ? PAPER : YingJieBrush.blend(PAPER, PAPER_SHADE, 0.35f);
            b.quad(b.matter, sideA[i], tint, alpha, sideB[i], tint, alpha,
                    sideB[i + 1], PAPER, alpha, sideA[i + 1], PAPER, alpha);
        }
        // 两条内缩的朱线
        for (int i = Math.min(rows, (int) Math.ceil(cut)); i < rows; i++) {
            b.line(b.matter, inset(sideA[i], sideB[i], 0.12), inset(sideA[i + 1], sideB[i + 1], 0.12),
                    width * 0.018, CINNABAR, alpha * 0.85f);
            b.line(b.matter, inset(sideB[i], sideA[i], 0.12), inset(sideB[i + 1], sideA[i + 1], 0.12),
                    width * 0.018, CINNABAR, alpha * 0.85f);
        }

        // 符文笔画：只画两端都还在未裁去纸面上的线段；每个字形首段用墨，其余用辰砂
        for (float[] glyph : SealGlyphs.talisman(seed)) {
            // Each glyph is a polyline of (x, row) pairs. Consecutive points are joined, so the
            // index steps by one pair while reading two.
            for (int i = 0; i + 3 < glyph.length; i += 2) {
                // A point stays visible only while 1 - row > reveal. This matches the paper cut,
                // since onPaper places row 1 at the start of the strip.
                if (1f - glyph[i + 1] <= reveal || 1f - glyph[i + 3] <= reveal) continue;
                Vec3 from = onPaper(sideA, sideB, rows, glyph[i], glyph[i + 1]);
                Vec3 to = onPaper(sideA, sideB, rows, glyph[i + 2], glyph[i + 3]);
                // Only the first segment of each glyph is drawn in ink; the rest are cinnabar.
                b.line(b.matter, from, to, width * 0.045, i == 0 ? INK : CINNABAR, alpha * 0.95f);
            }
        }

        // 裁边处的辰砂亮线
        if (reveal > 0f && reveal < 1f) {
            // The glowing cut line is interpolated inside the row being cut by the fractional part
            // of cut. Example: cut 7.5 lies midway between points 7 and 8.
            Vec3 a = sideA[Math.min(rows, (int) cut)].m_165921_(sideA[Math.min(rows, (int) cut + 1)], cut % 1f);
            Vec3 c = sideB[Math.min(rows, (int) cut)].m_165921_(sideB[Math.min(rows, (int) cut + 1)], cut % 1f);
            b.line(b.glow, a, c, width * 0.08, CINNABAR_GLOW, alpha);
        }
    }

    private static Vec3 inset(Vec3 from, Vec3 toward, double amount) {
        return from.m_165921_(toward, amount);
    }

    /** 把横坐标压扁一点，在 sideA→sideB 轴上落到对应位置。 */
    private static Vec3 onPaper(Vec3[] sideA, Vec3[] sideB, int rows, float x, float row) {
        // row 0 maps to the far end (index rows) and row 1 to the start. The index is clamped to
        // rows - 1 so the pair i0, i0 + 1 stays in bounds, with fi reaching 1 at the far end.
        float fy = (1f - row) * rows;           // row=0 顶行 → 最大 y
        int i0 = Mth.m_14045_((int) fy, 0, rows - 1);
        float fi = fy - i0;
        Vec3 a = sideA[i0].m_165921_(sideA[i0 + 1], fi);
        Vec3 b = sideB[i0].m_165921_(sideB[i0 + 1], fi);
        // x in 0..1 is squeezed into 18%..82% of the width, leaving margins inside the red border
        // lines.
        return a.m_165921_(b, 0.18 + x * 0.64);
    }

    /**
     * 印：边缘不齐的朱方，内框与四枚篆文留纸色。
     */
    public static void seal(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                            float alpha, long seed, boolean burst) {
        if (alpha <= 0.003f || radius <= 0) return;
        double half = radius * 0.5;
        // 朱方（印泥边缘不齐）
        int edge = 4;
        // Sixteen points, four per side, walk the square counter-clockwise from corner (-1, -1).
        // The extra slot repeats the first point to close the fan.
        Vec3[] ring = new Vec3[edge * 4 + 1];
        for (int i = 0; i < edge * 4; i++) {
            int side = i / edge;
            double t = (double) (i % edge) / edge;
            double x, y;
            switch (side) {
                case 0 -> { x = -1 + 2 * t; y = -1; }
                case 1 -> { x = 1; y = -1 + 2 * t; }
                case 2 -> { x = 1 - 2 * t; y = 1; }
                default -> { x = -1; y = 1 - 2 * t; }
            }
            // Each point is pulled in by 0.035 times a hash value, and corners (i % edge == 0) by
            // a further 5%. This gives the uneven edge of a pressed seal.
            double wob = 1.0 - 0.035 * YingJieBrush.hash(seed, 400 + i)
                    - (i % edge == 0 ? 0.05 : 0);
            ring[i] = center.m_82549_(axisU.m_82490_(x * half * wob)).m_82549_(axisV.m_82490_(y * half * wob));
        }
        ring[edge * 4] = ring[0];
        // Fan from the centre: core colour at the centre, edge colour at the rim.
        b.fan(b.matter, center, ring, edge * 4 + 1, SEAL_CORE, 0.9f * alpha, SEAL_EDGE, 0.86f * alpha);
        // 纸色内框
        double starOffset = half * 0.80;
        Vec3 r0 = center.m_82549_(axisU.m_82490_(-starOffset)).m_82549_(axisV.m_82490_(-starOffset));
        Vec3 r1 = center.m_82549_(axisU.m_82490_(starOffset)).m_82549_(axisV.m_82490_(-starOffset));
        Vec3 r2 = center.m_82549_(axisU.m_82490_(starOffset)).m_82549_(axisV.m_82490_(starOffset));
        Vec3 r3 = center.m_82549_(axisU.m_82490_(-starOffset)).m_82549_(axisV.m_82490_(starOffset));
        double rw = radius * 0.022;
        b.line(b.matter, r0, r1, rw, PAPER, 0.9f * alpha);
        b.line(b.matter, r1, r2, rw, PAPER, 0.9f * alpha);
        b.line(b.matter, r2, r3, rw, PAPER, 0.9f * alpha);
        b.line(b.matter, r3, r0, rw, PAPER, 0.9f * alpha);
        // 四枚篆文，每枚占一个象限
        double glyphSpacing = starOffset * 0.92;
        for (int g = 0; g < 4; g++) {
            // Quadrant layout: g = 0 at (+u, -v), g = 1 at (+u, +v), g = 2 at (-u, -v), g = 3 at
            // (-u, +v). Each is half of glyphSpacing from the centre.
            double offsetU = g < 2 ? 0.5 : -0.5;
            double offsetV = g % 2 == 0 ? -0.5 : 0.5;
            Vec3 glyphCenter = center.m_82549_(axisU.m_82490_(offsetU * glyphSpacing))
                    .m_82549_(axisV.m_82490_(offsetV * glyphSpacing));
            double glyphSize = glyphSpacing * 0.78;
            for (float[] glyph : SealGlyphs.seal(seed * 7L + g)) {
                for (int i = 0; i + 3 < glyph.length; i += 2) {
                    // Glyph coordinates are centred by subtracting 0.5 and then scaled to
                    // glyphSize, which is 78% of the spacing, so neighbouring glyphs do not touch.
                    Vec3 from = glyphCenter.m_82549_(axisU.m_82490_((glyph[i] - 0.5) * glyphSize))
                            .m_82549_(axisV.m_82490_((glyph[i + 1] - 0.5) * glyphSize));
                    Vec3 to = glyphCenter.m_82549_(axisU.m_82490_((glyph[i + 2] - 0.5) * glyphSize))
                            .m_82549_(axisV.m_82490_((glyph[i + 3] - 0.5) * glyphSize));
                    b.line(b.matter, from, to, radius * 0.030, PAPER, 0.92f * alpha);
                }
            }
        }
        // 印肌点（不完美）
        for (int i = 0; i < 5; i++) {
            // Five paper-coloured specks scattered within 90% of the half-size. They fade from 0.6
            // alpha at the centre to 0 at the rim.
            Vec3 dot = center.m_82549_(axisU.m_82490_(YingJieBrush.signedHash(seed, 450 + i) * half * 0.9))
                    .m_82549_(axisV.m_82490_(YingJieBrush.signedHash(seed, 460 + i) * half * 0.9));
            b.disc(b.matter, dot, axisU, axisV, radius * (0.012 + 0.012 * YingJieBrush.hash(seed, 470 + i)),
                    PAPER, 0.6f * alpha, PAPER, 0f);
        }
        if (burst) b.sprite(b.glow, center, radius * 0.85, CINNABAR_GLOW, 0.14f * alpha);
    }

    /**
     * 太极：纸色与墨色两瓣、两只鱼眼，外加一圈圆相。
     */
    public static void taiji(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                             double angle, float alpha, long seed, Vec3 facing) {
        if (alpha <= 0.003f || radius <= 0) return;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotates the two axes by angle inside their plane, so the whole symbol spins while the
        // axes stay perpendicular.
        Vec3 u = axisU.m_82490_(cos).m_82549_(axisV.m_82490_(sin));
        Vec3 v = axisV.m_82490_(cos).m_82546_(axisU.m_82490_(sin));
        // Slice count scales with radius (radius * 14) and is held between 24 and 64.
        int steps = Mth.m_14045_((int) (radius * 14), 24, 64);
        double between = radius * 0.5;        // 两瓣心的错位
        Vec3 lastU1 = null, lastV1 = null, lastU0 = null;
        for (int i = 0; i <= steps; i++) {
            // Scans across the disc along v. r is the half-chord of the outer circle at that
            // height, so left and right trace the circle's outline.
            double w = -radius + 2.0 * radius * i / steps; // -r..r 沿 v
            double r = Math.sqrt(Math.max(0, radius * radius - w * w)); // 上下边界
            // S 曲线中线：上半绕上瓣心、下半绕下瓣心
            double s = (w < 0)
                    ? Math.sqrt(Math.max(0, between * between - (w + between) * (w + between)))
                    : -Math.sqrt(Math.max(0, between * between - (w - between) * (w - between)));
            Vec3 left = center.m_82549_(u.m_82490_(-r)).m_82549_(v.m_82490_(w));
            Vec3 mid = center.m_82549_(u.m_82490_(s)).m_82549_(v.m_82490_(w));
            Vec3 right = center.m_82549_(u.m_82490_(r)).m_82549_(v.m_82490_(w));
            // Each slice after the first closes two quads with the previous slice: paper between
            // the left edge and the midline, ink between the midline and the right edge.
            if (lastU1 != null) {
                b.quad(b.matter, lastU1, PAPER, 0.88f * alpha, lastV1, PAPER, 0.88f * alpha,
                        mid, PAPER, 0.88f * alpha, left, PAPER, 0.88f * alpha);
                b.quad(b.matter, lastV1, INK, 0.95f * alpha, lastU0, INK, 0.95f * alpha,
                        right, INK, 0.95f * alpha, mid, INK, 0.95f * alpha);
            }
            lastU1 = left;
            lastV1 = mid;
            lastU0 = right;
        }
        // 阴阳眼（一白一黑），朝观察方向略微前移
        Vec3 eyeNudge = facing == null ? Vec3.f_82478_ : facing.m_82490_(0.004);
        for (int e = 0; e < 2; e++) {
            // The paper eye sits at +between and the ink eye at -between along v, each with radius
            // radius / 6.5. The small nudge toward the viewer draws them over the lobes.
            Vec3 eyeCenter = center.m_82549_(v.m_82490_(e == 0 ? between : -between)).m_82549_(eyeNudge);
            int tint = e == 0 ? PAPER : INK;
            int edge = 32;
            Vec3[] disc = new Vec3[edge + 1];
            for (int i = 0; i <= edge; i++) {
                double a = 6.2831855F * i / edge;
                disc[i] = eyeCenter.m_82549_(u.m_82490_(Math.cos(a) * radius / 6.5))
                        .m_82549_(v.m_82490_(Math.sin(a) * radius / 6.5));
            }
            b.fan(b.matter, eyeCenter, disc, edge + 1, tint, 0.95f * alpha, tint, 0.95f * alpha);
        }
        // 外圈圆相
        Vec3 circleCenter = center.m_82549_(eyeNudge);
        // A full-progress enso slightly larger than the disc. The sweep of 6.03 rad leaves a gap
        // of about 0.25 rad, starting 0.4 rad after the rotation angle.
        enso(b, circleCenter, u, v, radius * 1.04, radius * 0.05, angle + 0.4,
                6.03185806274414, 1f, alpha * 0.95f, seed, facing);
    }

    /**
     * 卦象：三根爻，mask 对应位为 1 画阳爻（整画），否则画阴爻（中断）。
     */
    public static void trigram(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                               double barThickness, int mask, float alpha, Vec3 face) {
        for (int line = 0; line < 3; line++) {
            Vec3 lineCenter = center.m_82549_(axisV.m_82490_((line - 1) * barThickness * 2.4));
            boolean yang = (mask & (1 << line)) != 0;
            if (yang) {
                inkBar(b, lineCenter.m_82546_(axisU.m_82490_(radius * 0.5)),
                        lineCenter.m_82549_(axisU.m_82490_(radius * 0.5)), barThickness, alpha, face);
            } else {
                // Each broken half stops 8% of the radius short of the centre, leaving a gap of
                // 16% of the radius.
                double gap = radius * 0.08;
                Vec3 leftHalfEnd = lineCenter.m_82546_(axisU.m_82490_(radius * 0.5));
                inkBar(b, leftHalfEnd, lineCenter.m_82546_(axisU.m_82490_(gap)), barThickness, alpha, face);
                inkBar(b, lineCenter.m_82549_(axisU.m_82490_(gap)),
                        lineCenter.m_82549_(axisU.m_82490_(radius * 0.5)), barThickness, alpha, face);
            }
        }
    }

    private static void inkBar(YingJieBrush b, Vec3 from, Vec3 to, double half, float alpha, Vec3 face) {
        Vec3[] bar = {from, from.m_165921_(to, 0.5), to};
        // The bar narrows from 55% to 42% of the given thickness. It is passed as fully drawn with
        // no dissolve, so it renders as a single solid band.
        float[] weight = {(float) (half * 0.55), (float) (half * 0.5), (float) (half * 0.42)};
        stroke(b, bar, weight, 3, INK, alpha, 0f, 0L, 1f, face);
    }

    // ════════════════════════════════════════════════════════════════════
    // 墨点与溅墨
    // ════════════════════════════════════════════════════════════════════

    /**
     * 溅墨：中间一团锯齿轮廓的墨，四周散落墨滴。
     */
    public static void splash(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                              float poolScale, float alpha, long seed) {
        if (alpha <= 0.003f) return;
        // 主墨团：锯齿轮廓（毛笔不是圆）
        int spikes = 11;
        // 22 alternating points plus one more at angle 2π to close the fan. Even indices form the
        // inner notches and odd indices the spike tips.
        Vec3[] pool = new Vec3[spikes * 2 + 1];
        for (int i = 0; i <= spikes * 2; i++) {
            double ang = 6.2831855F * i / (spikes * 2);
            double len = (i % 2 == 0 ? 0.55 + YingJieBrush.hash(seed, i) * 0.35
                    : 0.95 + YingJieBrush.hash(seed, i) * 0.90) * radius * poolScale;
            // For even points this replaces the value just computed, so the notches scale only
            // partly with poolScale (0.6 + 0.4 * poolScale). The tips follow radius * poolScale
            // directly.
            if (i % 2 == 0) len = radius * (0.5 + YingJieBrush.hash(seed, i) * 0.25) * (0.6 + 0.4 * poolScale);
            pool[i] = center.m_82549_(axisU.m_82490_(Math.cos(ang) * len))
                    .m_82549_(axisV.m_82490_(Math.sin(ang) * len));
        }
        b.fan(b.matter, center, pool, pool.length, INK, alpha, INK, alpha * 0.85f);
        // 溅出的墨点
        for (int i = 0; i < 9; i++) {
            double ang = YingJieBrush.hash(seed, 50 + i) * 6.2831855F;
            // Droplets land outside the pool, between 1.4 and 1.4 plus 1.4 times the hash of the
            // radius, scaled by poolScale.
            double dist = radius * (1.4 + YingJieBrush.hash(seed, 60 + i) * 1.4) * poolScale;
            Vec3 dot = center.m_82549_(axisU.m_82490_(Math.cos(ang) * dist))
                    .m_82549_(axisV.m_82490_(Math.sin(ang) * dist));
            double dr = radius * (0.06 + YingJieBrush.hash(seed, 70 + i) * 0.10);
            b.disc(b.matter, dot, axisU, axisV, dr, INK, alpha, INK, alpha * 0.7f);
        }
    }

    /** 焦墨点。 */
    public static void specks(YingJieBrush b, Vec3 center, double spread, int count,
                              float spawn, float alpha, long seed) {
        if (alpha <= 0.003f) return;
        for (int i = 0; i < count; i++) {
            // The vertical offset is the signed hash times 0.6 plus 0.4, biasing specks upward.
            // The offset grows with spawn: at spawn 1 it is 1.3 times spread.
            Vec3 p = center.m_82549_(new Vec3(YingJieBrush.signedHash(seed, i * 3),
                    YingJieBrush.signedHash(seed, i * 3 + 1) * 0.6 + 0.4,
                    YingJieBrush.signedHash(seed, i * 3 + 2)).m_82490_(spread * (0.3 + spawn)));
            double r = 0.03 + YingJieBrush.hash(seed, 400 + i) * 0.05;
            // Specks fade as spawn rises: alpha keeps 40% of its value at spawn 1.
            b.blob(b.matter, p, r * 0.6, r, INK, alpha * (1f - spawn * 0.6f));
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // 云纹
    // ════════════════════════════════════════════════════════════════════

    /** 如意云纹：两个卷曲反向的涡 + 一条收细的尾。 */
    public static void cloudCurl(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                                 float alpha, long seed, Vec3 face) {
        if (alpha <= 0.003f) return;
        spiral(b, center, axisU, axisV, radius, 2.6, alpha, seed, face, 1);
        // The second, smaller curl sits 1.35 radii along u and slightly below. It winds the
        // opposite way (direction -1) and uses a different seed, so its threads differ.
        Vec3 second = center.m_82549_(axisU.m_82490_(radius * 1.35))
                .m_82549_(axisV.m_82490_(-radius * 0.25));
        spiral(b, second, axisU, axisV, radius * 0.62, 2.2, alpha, seed + 7, face, -1);
        int tail = 14;
        Vec3[] tailBone = new Vec3[tail];
        float[] tailWeight = new float[tail];
        for (int i = 0; i < tail; i++) {
            float t = (float) i / (tail - 1);
            // The tail runs from -0.2r to -2.6r along u at about -0.95r on v. It arches up to
            // -0.7r in the middle through the sine term.
            tailBone[i] = center.m_82549_(axisU.m_82490_(-radius * (0.2 + 2.4 * t)))
                    .m_82549_(axisV.m_82490_(-radius * (0.95 - 0.25 * Math.sin(t * Math.PI))));
            tailWeight[i] = (float) (radius * 0.16 * pressure(t, 1.1f, 0.8f, 0.25f));
        }
        // Half the tail dissolves into threads, so it trails off more than the curls, which
        // dissolve 25%.
        stroke(b, tailBone, tailWeight, tail, INK, alpha, 0.5f, seed + 3, 1f, face);
    }

    private static void spiral(YingJieBrush b, Vec3 center, Vec3 axisU, Vec3 axisV, double radius,
                               double turns, float alpha, long seed, Vec3 face, double direction) {
        int segments = 26;
        Vec3[] bone = new Vec3[segments];
        float[] thick = new float[segments];
        for (int i = 0; i < segments; i++) {
            float t = (float) i / (segments - 1);
            // The angle starts at ±π/2 and advances turns * π, so turns 2.6 makes 1.3 revolutions.
            // direction flips the winding.
            double a = direction * (Math.PI * 0.5 + t * turns * Math.PI);
            // The radius shrinks linearly to 22% of its start, winding the curl inward.
            double r = radius * (1.0 - 0.78 * t);
            bone[i] = center.m_82549_(axisU.m_82490_(Math.cos(a) * r)).m_82549_(axisV.m_82490_(Math.sin(a) * r));
            thick[i] = (float) (radius * 0.15 * pressure(t, 1f, 0.9f, 0.4f));
        }
        stroke(b, bone, thick, segments, INK, alpha, 0.25f, seed, 1f, face);
    }

    /** 按弧长把点列重采样成 n 个等距点。 */
    public static Vec3[] resample(List<Vec3> points, int n) {
        Vec3[] out = new Vec3[n];
        double total = 0;
        // cumulative[i] is the arc length from the first point to point i, and cumulative[0] stays
        // 0. The method expects at least two points and n of at least two.
        double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            total += points.get(i).m_82554_(points.get(i - 1));
            cumulative[i] = total;
        }
        for (int k = 0; k < n; k++) {
            // The targets are evenly spaced arc lengths from 0 to total. The search restarts at 1
            // for each k, so the cost is n times the number of points.
            double target = total * k / (n - 1);
            int i = 1;
            while (i < points.size() - 1 && cumulative[i] < target) i++;
            double a = cumulative[i - 1];
            double b = cumulative[i];
            // Zero-length pieces use u = 0 to avoid dividing by zero. Example: points at x = 0, 1,
            // 3 with n = 3 give total 3. The middle target 1.5 falls in the piece from 1 to 3 with
            // u = 0.25, giving x = 1.5.
            double u = b - a < 1e-9 ? 0 : (target - a) / (b - a);
            out[k] = points.get(i - 1).m_165921_(points.get(i), u);
        }
        return out;
    }
}

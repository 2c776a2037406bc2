/*
 * Builds the jade-capital family of effects from frame records. Each 3D override reads age,
 * progress and positions from one frame object and turns them into eased factors that scale sizes,
 * offsets and alpha. It then composes a few shared private helpers (box, face, roof, gate, seal,
 * cloud, square, spear and palaceOutline), which emit quads, lines, sprites and strips on the
 * brush's matter and glow layers. The class has no instance fields, so every frame is redrawn from
 * scratch, and seeds keep the hashed layouts identical between frames. The two HUD methods paint
 * flat shapes between HudPainter begin and end, then draw a translated label.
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
 * 英界·玉京一派的特效：玉台、金线、天青屋顶、朱漆匾额与云。
 */
public class JadeCapitalFamily extends YingJieFamily {

    // ---------------- 调色盘 ----------------
    static final int JADE = 0xEEF5EC;        // 玉
    /**
     * Palette values are plain 0xRRGGBB ints with no alpha byte; alpha travels as a separate float
     * argument in the brush and painter calls.
     */
    static final int JADE_SHADE = 0xC9D8CF;  // 玉的暗面
    static final int GILT = 0xFFC94A;        // 金
    static final int GILT_LIGHT = 0xFFE9A8;  // 亮金
    static final int AZURE = 0x3F8FD8;       // 天青
    static final int VERMILION = 0xD4452C;   // 朱漆
    static final int CLOUD = 0xFFF8EA;       // 云

    // ---------------- 几何 ----------------

    /** 方块：以c为中心，along、side、up三轴的半尺寸分别为halfLen、halfW、h，各面按朝向分明暗。*/
    static void box(YingJieBrush brush, Vec3 c, Vec3 along, Vec3 side, Vec3 up,
                    double halfLen, double halfW, double h, int color, float a) {
        // Near-zero alpha returns before any vector math. The same 0.003 cutoff guards gate,
        // cloud, seal and palaceOutline.
        if (a <= 0.003F) return;
        // The three axes are only scaled, never normalized here, so callers must pass unit,
        // mutually perpendicular vectors for the half-sizes to come out true.
        Vec3 along2 = along.m_82490_(halfLen);
        Vec3 height = up.m_82490_(h);
        Vec3 side2 = side.m_82490_(halfW);
        // Two darker tints are derived once, at 86% and 74% of the base color, giving three
        // lighting levels for the six faces.
        int shade = YingJieBrush.scale(color, 0.86F);
        int under = YingJieBrush.scale(color, 0.74F);

        Vec3 center = c;
        // Each face sits at center plus or minus one half-extent and is spanned by the other two.
        // For example, top and bottom lie at plus and minus height and span along2 by side2; the
        // top takes the base color and the bottom the 86% tint.
        face(brush, center.m_82549_(height), along2, side2, color, a);
        face(brush, center.m_82546_(height), along2, side2, shade, a);
        face(brush, center.m_82549_(along2), height, side2, shade, a);
        face(brush, center.m_82546_(along2), height, side2, under, a);
        // side正方向的一面提亮
        face(brush, center.m_82549_(side2), along2, height, YingJieBrush.blend(color, 0xFFFFFF, 0.3F), a);
        face(brush, center.m_82546_(side2), along2, height, under, a);
    }

    /** 以center为中心、a和b为半边向量的四边形。*/
    private static void face(YingJieBrush brush, Vec3 center, Vec3 a, Vec3 b, int color, float alpha) {
        // Corners go -a-b, +a-b, +a+b, -a+b, walking the rectangle in order so the quad does not
        // cross itself; the full rectangle measures 2|a| by 2|b|.
        brush.quad(brush.matter,
                center.m_82546_(a).m_82546_(b), color, alpha,
                center.m_82549_(a).m_82546_(b), color, alpha,
                center.m_82549_(a).m_82549_(b), color, alpha,
                center.m_82546_(a).m_82549_(b), color, alpha);
    }

    /**
     * 屋顶：脊线在center上方rise处，沿along；两侧坡面向side两边伸出，檐口两端上翘。
     */
    static void roof(YingJieBrush brush, Vec3 center, Vec3 along, Vec3 side,
                     double halfLen, double rise, float a) {
        // Each slope is cut into 10 strips so it can follow the upturned eave curve; the ridge
        // itself stays straight.
        int gable = 10;
        // The ridge reaches only 62% of halfLen each way while the eave reaches the full halfLen,
        // so the roof hips inward at both ends.
        Vec3 apex0 = center.m_82549_(YingJieBrush.UP.m_82490_(rise)).m_82546_(along.m_82490_(halfLen * 0.62));
        Vec3 apex1 = center.m_82549_(YingJieBrush.UP.m_82490_(rise)).m_82549_(along.m_82490_(halfLen * 0.62));
        for (int sign = -1; sign <= 1; sign += 2) {
            // The eave is pushed out sideways by 35% of halfLen; sign -1 and then +1 give the two
            // slopes.
            Vec3 depth = side.m_82490_(sign * halfLen * 0.35);
            for (int i = 0; i < gable; i++) {
                double t0 = (double) i / gable;
                double t1 = (double) (i + 1) / gable;
                Vec3 e0 = eave(center, along, halfLen, t0).m_82549_(depth);
                Vec3 e1 = eave(center, along, halfLen, t1).m_82549_(depth);
                // Ridge points use the same t as the eave points, so each strip joins one slice of
                // the eave to the matching slice of the shorter ridge.
                Vec3 a0 = apex0.m_165921_(apex1, t0);
                Vec3 a1 = apex0.m_165921_(apex1, t1);
                // Eave corners take full azure and ridge corners 75% of it, shading each strip
                // upward; the gilt line on every strip's eave edge joins into one gold trim.
                brush.quad(brush.matter,
                        e0, AZURE, a, e1, AZURE, a, a1, YingJieBrush.scale(AZURE, 0.75F), a, a0, YingJieBrush.scale(AZURE, 0.75F), a);
                brush.line(brush.glow, e0, e1, 0.03, GILT, a * 0.8F);
            }
        }
        // The ridge gets a wider, brighter line than the eave, with a gold sprite at each end.
        brush.line(brush.glow, apex0, apex1, 0.04, GILT_LIGHT, a * 0.9F);
        brush.sprite(brush.glow, apex0, 0.12, GILT, a * 0.8F);
        brush.sprite(brush.glow, apex1, 0.12, GILT, a * 0.8F);
    }

    /** 檐口上t∈[0,1]处的点：映射到[-1,1]后按四次曲线上翘，中段平、两角陡。*/
    private static Vec3 eave(Vec3 center, Vec3 along, double halfLen, double t) {
        // With halfLen 1: t 0 gives s -1 and lift 0.18, t 0.5 gives lift 0, and t 0.25 gives s
        // -0.5 and lift 0.18×0.0625, about 0.011, so nearly all the lift is at the corners.
        double s = t * 2 - 1;
        double lift = Math.pow(Math.abs(s), 4) * halfLen * 0.18;
        return center.m_82549_(along.m_82490_(s * halfLen)).m_82549_(YingJieBrush.UP.m_82490_(lift));
    }

    /**
     * 门：两根柱、一道横梁、一块匾，顶上一片屋顶。wall为门宽，high为门高。
     */
    static void gate(YingJieBrush brush, Vec3 feet, Vec3 across, Vec3 through,
                     double wall, double high, float a) {
        if (a <= 0.003F) return;
        // Post thickness is 7% of the wall width and also sets the lintel depth and the plaque
        // offset, so the whole gate scales with wall.
        double post = wall * 0.07;
        for (int sign = -1; sign <= 1; sign += 2) {
            // Posts stand at plus and minus wall/2, centered at half height. Their vertical
            // half-size is high/2, so they run exactly from the feet to high.
            Vec3 at = feet.m_82549_(across.m_82490_(sign * wall * 0.5)).m_82549_(YingJieBrush.UP.m_82490_(high * 0.5));
            // 柱
            box(brush, at, across, YingJieBrush.UP, through, post, high * 0.5, post, JADE, a);
            // 柱上金线
            brush.line(brush.glow, at.m_82549_(YingJieBrush.UP.m_82490_(high * 0.5)), at.m_82546_(YingJieBrush.UP.m_82490_(high * 0.5)),
                    0.015, GILT, a * 0.3F);
        }
        // 横梁
        Vec3 lintel = feet.m_82549_(YingJieBrush.UP.m_82490_(high * 0.92));
        // The lintel is centered at 92% of high and spans 62% of wall each way, overhanging the
        // posts at 50% by 12% of wall. Its top is at 97% of high.
        box(brush, lintel, across, YingJieBrush.UP, through, wall * 0.62, high * 0.05, post * 0.9, JADE_SHADE, a);
        // The gold line traces the lintel's top edge, its center plus high×0.05.
        brush.line(brush.glow, lintel.m_82549_(across.m_82490_(wall * 0.62)).m_82549_(YingJieBrush.UP.m_82490_(high * 0.05)),
                lintel.m_82546_(across.m_82490_(wall * 0.62)).m_82549_(YingJieBrush.UP.m_82490_(high * 0.05)),
                0.03, GILT, 0.9F * a);
        // 匾（朱漆底金线）
        Vec3 plaque = feet.m_82549_(YingJieBrush.UP.m_82490_(high * 0.78)).m_82549_(through.m_82490_(post + 0.02));
        face(brush, plaque, across.m_82490_(wall * 0.14), YingJieBrush.UP.m_82490_(high * 0.07), VERMILION, a);
        brush.line(brush.glow, plaque.m_82546_(across.m_82490_(wall * 0.1)), plaque.m_82549_(across.m_82490_(wall * 0.1)),
                0.02, GILT_LIGHT, 0.8F * a);
        // 屋顶
        Vec3 roofCenter = feet.m_82549_(YingJieBrush.UP.m_82490_(high * 0.98));
        // The roof sits at 98% of high, just above the lintel top at 97%. Passing through as the
        // roof's side axis makes its slopes fall toward the gate's front and back.
        roof(brush, roofCenter, across, through, wall * 0.7, high * 0.2, a);
    }

    /**
     * 印：玉底、内外两层金框、按seed取的印文。
     * @param size 边长
     */
    static void seal(YingJieBrush brush, Vec3 center, Vec3 forward, Vec3 up, double size, float a, long seed) {
        // A zero or negative size returns early; callers pass eased sizes such as 2.4×lid, which
        // are not positive before their animation starts.
        if (a <= 0.003F || size <= 0.0) return;
        double half = size * 0.5;
        // 印底
        face(brush, center, forward.m_82490_(half), up.m_82490_(half), JADE, a * 0.85F);
        // 印框（金）
        for (int ring = 0; ring < 2; ring++) {
            // The outer frame lies on the seal's edge with a width of 4% of size; the inner one
            // sits at 86% of the half-size with a width of 1.5%.
            double r = half * (ring == 0 ? 1.0 : 0.86);
            Vec3 p0 = center.m_82549_(forward.m_82490_(-r)).m_82549_(up.m_82490_(-r));
            Vec3 p1 = center.m_82549_(forward.m_82490_(r)).m_82549_(up.m_82490_(-r));
            Vec3 p2 = center.m_82549_(forward.m_82490_(r)).m_82549_(up.m_82490_(r));
            Vec3 p3 = center.m_82549_(forward.m_82490_(-r)).m_82549_(up.m_82490_(r));
            double w = size * (ring == 0 ? 0.04 : 0.015);
            brush.line(brush.glow, p0, p1, w, GILT, a);
            brush.line(brush.glow, p1, p2, w, GILT, a);
            brush.line(brush.glow, p2, p3, w, GILT, a);
            brush.line(brush.glow, p3, p0, w, GILT, a);
        }
        // 印文：每一笔是一串[0,1]²中的点，两两相连
        for (float[] glyph : SealGlyphs.seal(seed)) {
            // Points come as x,y pairs, and point s is joined to point s+2 while a full next pair
            // exists. A stroke of 6 floats gives two segments, and a trailing odd float is
            // ignored.
            for (int s = 0; s + 3 < glyph.length; s += 2) {
                // Glyph coordinates are shifted from [0,1] to [-0.5,0.5] and scaled to 70% of
                // size, so strokes span plus or minus 0.35×size, inside the inner frame at
                // 0.43×size.
                Vec3 p0 = center.m_82549_(forward.m_82490_((glyph[s] - 0.5) * size * 0.7)).m_82549_(up.m_82490_((glyph[s + 1] - 0.5) * size * 0.7));
                Vec3 p1 = center.m_82549_(forward.m_82490_((glyph[s + 2] - 0.5) * size * 0.7)).m_82549_(up.m_82490_((glyph[s + 3] - 0.5) * size * 0.7));
                brush.line(brush.glow, p0, p1, size * 0.03, GILT_LIGHT, a);
            }
        }
        // A wide, faint sprite (0.8×size, 20% alpha) gives the whole seal a soft glow.
        brush.sprite(brush.glow, center, size * 0.8, GILT, a * 0.2F);
    }

    /** 云：沿along排开的三团云朵，各带一段金色弧线。*/
    static void cloud(YingJieBrush brush, Vec3 center, Vec3 along, double size, float a) {
        if (a <= 0.003F) return;
        // The first two axes of the brush's upright basis form the plane of each gold arc.
        Vec3[] axes = brush.upright(center);
        // Each row is {offset along, offset up, radius}, all multiplied by size; the middle lobe
        // is raised and largest.
        double[][] lobes = {
                {-0.55, 0.00, 0.42}, {0.0, 0.18, 0.55}, {0.55, 0.0, 0.4}
        };
        for (double[] l : lobes) {
            Vec3 at = center.m_82549_(along.m_82490_(l[0] * size)).m_82549_(YingJieBrush.UP.m_82490_(l[1] * size));
            // Blob radii are 60% and 100% of the lobe radius. The gold arc, at 85%, runs from
            // 0.314 to 2.827 radians, so it stays open instead of closing into a ring.
            brush.blob(brush.matter, at, l[2] * size * 0.6, l[2] * size, CLOUD, 0.55F * a);
            brush.circle(brush.glow, at, axes[0], axes[1], l[2] * size * 0.85, size * 0.02,
                    0.3141592653589793, 2.827433388230814, GILT, 0.5F * a);
        }
    }

    /**
     * Draws a projectile frame: first the jade plates along its trail, then the spear itself, but
     * only while luo.fade() is zero. fade is inverted so the plates dim as the frame fades out.
     */
    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo luo) {
        float fade = 1 - luo.fade();
        // 轨迹：每隔一点铺一块玉板，最多七块，越旧越淡
        List<Vec3> trail = luo.trail();
        // Walks the trail newest first, two points at a time. s counts plates, and age 1-s/7
        // reaches zero at s 7, so at most seven plates appear. With 10 points, plates fall on
        // indices 9, 7, 5, 3 and 1 at ages 1, 0.86, 0.71, 0.57 and 0.43.
        for (int i = trail.size() - 1, s = 0; i >= 0; i -= 2, s++) {
            float age = 1 - s / 7F;
            if (age <= 0) break;
            Vec3 at = trail.get(i).m_82520_(0, -0.25, 0);
            // Heading comes from the segment toward the next, newer point; the newest point has
            // none, so luo.direction() stands in.
            Vec3 heading = YingJieBrush.horizontal(i + 1 < trail.size() ? trail.get(i + 1).m_82546_(trail.get(i)) : luo.direction());
            Vec3 side = YingJieBrush.right(heading);
            face(brush, at, side.m_82490_(0.32), heading.m_82490_(0.16), JADE, 0.55F * age * fade);
            // The gilt line runs along each plate's +heading edge.
            brush.line(brush.glow, at.m_82549_(side.m_82490_(0.32)).m_82549_(heading.m_82490_(0.16)),
                    at.m_82546_(side.m_82490_(0.32)).m_82549_(heading.m_82490_(0.16)), 0.02, GILT, 0.8F * age * fade);
        }
        // Once fading starts, the spear is no longer drawn and only the trail dims out.
        if (luo.fade() > 0) return;
        spear(brush, luo.position(), luo.direction(), 1, luo.guided());
    }

    /** 玉枪：杆、金护手、两片互相垂直的叶形枪头；guided时护手处多一道天青环。*/
    private static void spear(YingJieBrush brush, Vec3 at, Vec3 dir, float fade, boolean guided) {
        // Only the third local coordinate changes along the spear. The shaft is centered at -1
        // with half-length 1.35, so it spans -2.35 to 0.35; the guard sits at 0.38 and the head
        // runs from 0.42 to 1.42.
        YingJieShapes.Local local = YingJieShapes.Local.along(at, dir);
        // 杆
        box(brush, local.at(0, 0, -1), local.x(), local.y(), local.z(), 0.035, 0.035, 1.35, JADE, fade);
        // The gilt line runs from 0.3 to -2.3, just inside both shaft ends.
        brush.line(brush.glow, local.at(0, 0, 0.3), local.at(0, 0, -2.3), 0.012, GILT, 0.8F * fade);
        // 护手
        box(brush, local.at(0, 0, 0.38), local.x(), local.y(), local.z(), 0.2, 0.05, 0.05, GILT, fade);
        brush.sprite(brush.glow, local.at(0, 0, 0.38), 0.3, GILT, 0.5F * fade);
        // 枪头
        for (int dd = 0; dd < 2; dd++) {
            // The first blade spreads along local.x() and the second along local.y().
            Vec3 meridian = dd == 0 ? local.x() : local.y();
            Vec3[] ring = new Vec3[9];
            for (int i = 0; i < 9; i++) {
                // i runs from 0 to 8, so a makes one full turn and the last point equals the
                // first. k=(1-cos a)/2 rises from 0 to 1 at a=π and falls back, carrying the point
                // from 0.42 out to the tip at 1.42 and back.
                double a = i / 8.0 * 6.2831855F;
                double k = (1 - Math.cos(a)) * 0.5;
                // The sideways offset sin(a)×0.15×sin(π·k^0.8) is zero at the base (k 0) and at
                // the tip (k 1), and sin(a) puts the two halves on opposite sides. At a=π/2, k is
                // 0.5 and k^0.8 is about 0.574, giving an offset of about 0.146.
                ring[i] = local.at(0, 0, 0.42 + k * 1.0)
                        .m_82549_(meridian.m_82490_(Math.sin(a) * 0.15 * Math.sin(Math.PI * Math.pow(k, 0.8))));
            }
            // The fan fills from a point on the axis at 0.8, inside the outline, out to all nine
            // ring points.
            brush.fan(brush.matter, local.at(0, 0, 0.8), ring, 9, JADE, fade, JADE_SHADE, fade);
            // Eight lines join the nine points, and because point 8 repeats point 0 the gold
            // outline closes.
            for (int i = 0; i < 8; i++) brush.line(brush.glow, ring[i], ring[i + 1], 0.012, GILT, 0.8F * fade);
        }
        brush.sprite(brush.glow, local.at(0, 0, 1.4), 0.35, GILT_LIGHT, 0.6F * fade);
        // Being guided only adds an azure ring at the guard position.
        if (guided) {
            brush.circle(brush.glow, local.at(0, 0, 0.38), local.x(), local.y(), 0.4, 0.015, AZURE, 0.8F * fade);
        }
    }

    /**
     * Animates an impact over age t in ticks. Two plates swing open around the point while a flash
     * sprite rises and fades, then a seal drops to the ground below with a spreading ring. fade's
     * easing input is 0 at t 7 and 1 at t 16.
     */
    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact impact) {
        float t = impact.age();
        Vec3 at = impact.position();
        Vec3[] axes = brush.upright(at);
        float fade = 1 - YingJieBrush.smooth((t - 7) / 9F);

        // 两片玉板绕外缘转动
        float flash = YingJieBrush.easeOut(t / 4F) * (1 - YingJieBrush.smooth((t - 6) / 6F));
        for (int sign = -1; sign <= 1; sign += 2) {
            double h = flash * 1.3;
            // Each plate is hinged at plus or minus 0.55 along axes[0]. in points back toward the
            // center when h is 0 and turns toward axes[2] as h grows to 1.3 radians, keeping a
            // length of 0.55.
            Vec3 tip = at.m_82549_(axes[0].m_82490_(sign * 0.55));
            Vec3 in = axes[0].m_82490_(-sign * Math.cos(h)).m_82549_(axes[2].m_82490_(-Math.sin(h))).m_82490_(0.55);
            // The face is centered halfway along in and spans in/2 by 0.7 up, so it covers from
            // the hinge to the hinge plus in and stands 1.4 tall; the two gilt lines trace its top
            // and bottom edges.
            face(brush, tip.m_82549_(in.m_82490_(0.5)), in.m_82490_(0.5), YingJieBrush.UP.m_82490_(0.7), JADE, 0.85F * fade);
            brush.line(brush.glow, tip.m_82520_(0, 0.7, 0), tip.m_82549_(in).m_82520_(0, 0.7, 0), 0.02, GILT, fade);
            brush.line(brush.glow, tip.m_82492_(0, 0.7, 0), tip.m_82549_(in).m_82492_(0, 0.7, 0), 0.02, GILT, fade);
        }
        brush.sprite(brush.glow, at, 1.2, GILT_LIGHT, 0.6F * flash);

        // 地面的印从上方落下，外圈扩散
        float seal = YingJieBrush.easeOutBack((t - 3) / 4F);
        if (seal > 0) {
            Vec3 base = at.m_82520_(0, -0.9, 0);
            // The seal starts 1.2 above base and lands as seal reaches 1. The min caps the factor,
            // so overshoot from the easing never pushes the seal below base.
            seal(brush, base.m_82520_(0, 1.2 * (1.0 - Math.min(1F, seal)), 0),
                    YingJieBrush.X, YingJieBrush.Z, 1.2, fade, impact.seed());
            // The ring radius grows from 0.5 at t 3 toward 2.7 at t 13.
            brush.circle(brush.glow, base, YingJieBrush.X, YingJieBrush.Z,
                    0.5 + 2.2 * YingJieBrush.easeOut((t - 3) / 10F), 0.05, GILT, 0.7F * fade);
        }
    }

    /**
     * Animates a square formation over age t. Three gold squares open, then jade platforms and a
     * central seal appear, railings rise, four gates come up through the ground and clouds circle.
     * Every 30 ticks a bright square pulses outward. closing() fades everything, distance picks
     * the level of detail, and all orientation and jitter come from the seed, so each frame lays
     * out the same.
     */
    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie jie) {
        float t = jie.age();
        float fade = 1 - YingJieBrush.smooth(jie.closing() * 1.2F);
        // Returns only when fully faded and closing has reached 1; near-zero fade with closing
        // below 1 still draws.
        if (fade <= 0.003F && jie.closing() >= 1) return;

        Vec3 center = jie.center().m_82520_(0, 0.05, 0);
        long seed = jie.seed();
        // close maps the last third of progress onto 0 to 1, staying 0 below 2/3. Progress 0.8
        // gives (0.8-0.667)×3, about 0.4. It brightens the seal and the center glow.
        float close = jie.progress() > 2F / 3F ? (jie.progress() - 2F / 3F) * 3 : 0;
        boolean grand = jie.distance() < 56; // 近处才画完整的栏杆和外圈云

        // 方阵的朝向由seed决定
        double heading = YingJieBrush.hash(seed, 1) * Math.PI * 0.5;
        Vec3 fa = new Vec3(Math.cos(heading), 0, Math.sin(heading));
        Vec3 fPerp = new Vec3(-fa.f_82481_, 0, fa.f_82479_);
        // 三层金框依次展开
        double[] layerSize = {6.8, 5.2, 3.4};
        for (int k = 0; k < 3; k++) {
            // Layers start 3 ticks apart, at 0, 3 and 6, and each eases in over 10 ticks. Size
            // grows from 60% to 100% of its base, so the outer square ends at 6.8.
            float lt = YingJieBrush.easeOut((t - k * 3F) / 10F);
            if (lt <= 0) continue;
            double size = layerSize[k] * (0.6 + 0.4 * lt);
            // Each inner layer is lifted 0.01 more than the one before. The outer frame is twice
            // as wide, and alpha steps down 0.15 per layer.
            square(brush, center.m_82520_(0, 0.01 * k, 0), fa, fPerp, size, k == 0 ? 0.08 : 0.04,
                    GILT, (0.85F - k * 0.15F) * fade * lt);
        }
        // 四边的玉台
        float teeth = YingJieBrush.smooth((t - 4) / 10F) * fade;
        for (int k = 0; k < 4; k++) {
            // Even k use fa as the outward axis and odd k use fPerp. k 0 and 1 go to +6.0 and k 2
            // and 3 to -6.0, covering all four sides.
            Vec3 along = k % 2 == 0 ? fa : fPerp;
            Vec3 across = k % 2 == 0 ? fPerp : fa;
            Vec3 edge = center.m_82549_(along.m_82490_((k < 2 ? 1 : -1) * 6.0)).m_82520_(0, 0.005, 0);
            // Each platform is 1.6 deep and 13.6 long, reaching the corners at plus or minus 6.8.
            face(brush, edge, along.m_82490_(0.8), across.m_82490_(6.8), JADE, 0.22F * teeth);
        }

        // 中央的印
        float lid = YingJieBrush.easeOutBack((t - 6) / 6F);
        Vec3 sp = center.m_82520_(0, 0.03, 0);
        // The seal size is 2.4×lid, so seal's size guard hides it until the easing turns positive
        // after t 6.
        seal(brush, sp, fa, fPerp, 2.4 * lid, fade * (0.9F + 0.1F * close), seed);
        brush.sprite(brush.glow, center.m_82520_(0, 0.4, 0), 2.0, GILT, (0.12F + 0.3F * close) * fade);

        // 四边的栏杆：玉柱升起，柱顶金线
        float inlay = YingJieBrush.smooth((t - 8) / 10F) * fade;
        if (inlay > 0) {
            // Posts take cols+1 positions evenly from -6.8 to 6.8, and those within 1.4 of the
            // middle are skipped for a doorway. With 10 columns the step is 1.36, so -1.36, 0 and
            // 1.36 are skipped and 8 posts remain. With 5 the step is 2.72, so -1.36 and 1.36 are
            // skipped and 4 remain.
            int cols = grand ? 10 : 5;
            for (int k = 0; k < 4; k++) {
                Vec3 along = k % 2 == 0 ? fa : fPerp;
                Vec3 across = k % 2 == 0 ? fPerp : fa;
                double sign = k < 2 ? 1 : -1;
                Vec3 wall = center.m_82549_(along.m_82490_(sign * 6.8));
                for (int c = 0; c <= cols; c++) {
                    double pos = (2 * (double) c / cols - 1) * 6.8;
                    if (Math.abs(pos) < 1.4) continue; // 中间留出门口
                    // Each post is centered at inlay×0.35 with that same vertical half-size, so it
                    // grows up from the ground to 0.7 tall as inlay reaches 1.
                    box(brush, wall.m_82549_(across.m_82490_(pos)).m_82520_(0, inlay * 0.35, 0),
                            along, YingJieBrush.UP, across, 0.07, inlay * 0.35, 0.07, JADE, fade);
                }
                for (int e = -1; e <= 1; e += 2) {
                    // The rails skip the doorway: each side draws two lines, from plus or minus
                    // 1.4 out to plus or minus 6.8, at 0.62×inlay high, below the post tops at
                    // 0.7×inlay.
                    Vec3 p0 = wall.m_82549_(across.m_82490_(e * 1.4)).m_82520_(0, inlay * 0.62, 0);
                    Vec3 p1 = wall.m_82549_(across.m_82490_(e * 6.8)).m_82520_(0, inlay * 0.62, 0);
                    brush.line(brush.glow, p0, p1, 0.025, GILT, 0.75F * inlay);
                }
            }
        }

        // 四座门依次从地下升起
        for (int k = 0; k < 4; k++) {
            // Gates start 2 ticks apart from t 12. sc is also cut by closing at 1.5 times the
            // rate, so the gates go before the rest has faded.
            float sc = YingJieBrush.easeOutBack((t - 12 - k * 2F) / 10F) * (1 - YingJieBrush.smooth(jie.closing() * 1.5F));
            if (sc <= 0) continue;
            Vec3 along = k % 2 == 0 ? fa : fPerp;
            Vec3 across = k % 2 == 0 ? fPerp : fa;
            double sign = k < 2 ? 1 : -1;
            // Each gate sits on its railing line at plus or minus 6.8 and starts 3.2 below, rising
            // as sc goes to 1 with overshoot capped by min. across runs along the wall, and
            // along×sign faces outward.
            gate(brush, center.m_82549_(along.m_82490_(sign * 6.8)).m_82520_(0, -3.2 * (1.0 - Math.min(1F, sc)), 0),
                    across, along.m_82490_(sign), 2.6, 3.0, fade);
        }

        // 外圈缓缓绕行的云
        if (grand) {
            for (int k = 0; k < 16; k++) {
                // Sixteen clouds are spaced evenly around the center at radius 9.4 plus 0.8 times
                // a seed hash, with angle and height also jittered by hashes. The t×0.004 term
                // turns the ring slowly, and each cloud starts fading in one tick after the
                // previous one, from t 6.
                double ang = t * 0.004 + 6.2831855F * k / 16.0 + YingJieBrush.hash(seed, 50 + k) * 0.2;
                double rad = 9.4 + YingJieBrush.hash(seed, 70 + k) * 0.8;
                Vec3 at = center.m_82520_(Math.cos(ang) * rad, 0.35 + YingJieBrush.hash(seed, 90 + k) * 0.4 + Math.sin(t * 0.03 + k) * 0.08, Math.sin(ang) * rad);
                float cloudAlpha = 0.8F * fade * YingJieBrush.smooth((t - 6 - k) / 10F);
                // The cloud axis is the orbit tangent (-sin, 0, cos), so the lobes line up along
                // the ring.
                cloud(brush, at, new Vec3(-Math.sin(ang), 0, Math.cos(ang)), 0.9 + YingJieBrush.hash(seed, 110 + k) * 0.4, cloudAlpha);
            }
        }

        // 每30刻从中心扩出一道亮金方框
        int cycle = (int) (t / 30F);
        float ring = t - cycle * 30F;
        if (cycle >= 1 && ring < 16 && t <= jie.duration()) {
            float r = ring / 16F;
            // The pulse grows from 1.2 to 6.8, matching the outer layer, and fades linearly with
            // r.
            square(brush, center.m_82520_(0, 0.04, 0), fa, fPerp, 1.2 + 5.6 * YingJieBrush.easeOut(r), 0.12, GILT_LIGHT, 0.55F * (1 - r) * fade);
        }
    }

    /** 贴地方框：中心c，沿a、b各伸出size，线宽w。*/
    private static void square(YingJieBrush brush, Vec3 c, Vec3 a, Vec3 b, double size, double w, int col, float al) {
        // Corners are c plus or minus size along a and b, so each side is 2×size; every edge is a
        // ground strip with the same width and color at both ends.
        Vec3 p0 = c.m_82549_(a.m_82490_(-size)).m_82549_(b.m_82490_(-size));
        Vec3 p1 = c.m_82549_(a.m_82490_(size)).m_82549_(b.m_82490_(-size));
        Vec3 p2 = c.m_82549_(a.m_82490_(size)).m_82549_(b.m_82490_(size));
        Vec3 p3 = c.m_82549_(a.m_82490_(-size)).m_82549_(b.m_82490_(size));
        brush.groundStrip(brush.glow, p0, p1, w, w, col, al, col, al);
        brush.groundStrip(brush.glow, p1, p2, w, w, col, al, col, al);
        brush.groundStrip(brush.glow, p2, p3, w, w, col, al, col, al);
        brush.groundStrip(brush.glow, p3, p0, w, w, col, al, col, al);
    }

    /**
     * Dispatches on combo step: steps 0 and 1 swing crescent slashes, step 2 thrusts jade slabs
     * beside a gold rail, and every later step raises a gate, shoots a beam from it and stamps a
     * seal. Progress t runs over 0 to 1, and fade's easing input is 0 at 0.45 and 1 at 1.
     */
    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo combo) {
        float t = combo.progress();
        Vec3 facing = combo.forward();
        Vec3 side = YingJieBrush.right(facing);
        float fade = 1 - YingJieBrush.smooth((t - 0.45F) / 0.55F);

        switch (combo.step()) {
            case 0, 1 -> {
                // 第一、二段：月牙斩，第二段反向
                boolean turn = combo.step() == 1;
                Vec3 at = combo.origin().m_82520_(0, turn ? 1.0 : 1.25, 0).m_82549_(facing.m_82490_(0.2));
                double reach = turn ? 2.9 : 2.5;
                double swing = turn ? -0.3 : 0.45;
                double sweep = turn ? -1.3 : 1.25;
                double drop = turn ? 1.35 : -1.25;
                // draw eases in over the first 0.3 of progress. The jade body passes draw-0.7 as
                // its trailing value, while the glow copies pass draw-0.5.
                float draw = YingJieBrush.easeOut(t / 0.3F);
                float decay = draw - 0.7F;
                YingJieShapes.crescent(brush, brush.matter, at, facing, side, YingJieBrush.UP,
                        reach, swing, sweep, drop, draw, decay, 0.30, JADE, JADE_SHADE, 0.85F * fade, 26);
                // Three thin gilt crescents at reach +0.36, +0.50 and +0.64 trace outside the jade
                // blade.
                for (int i = 0; i < 3; i++) {
                    YingJieShapes.crescent(brush, brush.glow, at, facing, side, YingJieBrush.UP,
                            reach + 0.36 + i * 0.14, swing, sweep, drop, draw, draw - 0.5F, 0.018,
                            GILT_LIGHT, GILT, 0.8F * fade, 22);
                }
            }
            case 2 -> {
                // 第三段：直刺
                Vec3 at = combo.origin().m_82520_(0, 1.05, 0).m_82549_(facing.m_82490_(0.5));
                // The thrust reaches combo.reach(), but never less than 0.8.
                Vec3 tip = at.m_82549_(facing.m_82490_(Math.max(0.8, combo.reach())));
                // push eases over the first 0.2 of progress, and head marks how far the thrust has
                // gone.
                float push = YingJieBrush.easeOut(t / 0.2F);
                Vec3 head = at.m_165921_(tip, push);
                // 刺出的玉板，十字两片
                brush.slab(brush.matter, at, head, YingJieBrush.UP, 0.05, 0.16, 0.03, JADE_SHADE, 0.3F * fade, JADE, 0.9F * fade);
                brush.slab(brush.matter, at, head, side, 0.05, 0.16, 0.03, JADE_SHADE, 0.3F * fade, JADE, 0.9F * fade);
                // 两侧下方的金栏，栏柱随刺出逐根出现
                for (int n = -1; n <= 1; n += 2) {
                    // cloak sets each rail 0.5 to one side and 0.35 down.
                    Vec3 cloak = side.m_82490_(n * 0.5).m_82520_(0, -0.35, 0);
                    brush.line(brush.glow, at.m_82549_(cloak), head.m_82549_(cloak), 0.02, GILT, 0.8F * fade);
                    for (int j = 0; j <= 5; j++) {
                        // Posts stand at fifths of the full reach and appear once the head passes
                        // them. At push 0.5, posts at 0, 0.2 and 0.4 are drawn and the loop stops
                        // at 0.6.
                        if ((float) j / 5 > push) break;
                        Vec3 p = at.m_165921_(tip, j / 5.0).m_82549_(cloak);
                        brush.line(brush.glow, p, p.m_82520_(0, -0.3, 0), 0.015, GILT, 0.7F * fade);
                    }
                }
                brush.sprite(brush.glow, head, 0.5, GILT_LIGHT, 0.8F * fade);
            }
            default -> {
                // 终段：门从地下升起
                Vec3 nail = combo.origin().m_82549_(facing.m_82490_(2.4));
                float v = YingJieBrush.easeOutBack(t / 0.22F);
                // sink's easing input is 0 at 0.55 and 1 at 0.9. It serves as the gate's alpha, so
                // the gate fades out earlier than the beam and seal.
                float sink = 1 - YingJieBrush.smooth((t - 0.55F) / 0.35F);
                gate(brush, nail.m_82520_(0, -2.0 * (1.0 - Math.min(1F, v)), 0), side, facing.m_82490_(-1), 2.6, 3.2, sink);
                // 门中射出一道金光
                float flash = YingJieBrush.smooth((t - 0.18F) / 0.14F);
                if (flash > 0) {
                    Vec3 fromO = nail.m_82520_(0, 1.3, 0).m_82546_(facing.m_82490_(0.4));
                    Vec3 toO = combo.origin().m_82549_(facing.m_82490_(4.8)).m_82520_(0, 0.8, 0);
                    Vec3 from = fromO;
                    Vec3 to = from.m_165921_(toO, flash);
                    // The wide dim line and the narrow bright line share endpoints, giving a
                    // bright core inside a soft glow.
                    brush.line(brush.glow, from, to, 0.35, GILT, 0.35F * fade);
                    brush.line(brush.glow, from, to, 0.08, GILT_LIGHT, 0.95F * fade);
                }
                // 落点盖印
                float lid = YingJieBrush.smooth((t - 0.3F) / 0.1F);
                if (lid > 0) {
                    Vec3 sp = combo.origin().m_82549_(facing.m_82490_(3.6)).m_82520_(0, 0.05, 0);
                    seal(brush, sp, side, facing, 2.6 * YingJieBrush.easeOutBack(lid), fade, combo.seed());
                    square(brush, sp, side, facing, 1.3 + 2.6 * YingJieBrush.easeOut((t - 0.3F) / 0.6F), 0.06, GILT, 0.7F * fade);
                }
            }
        }
    }

    /**
     * Animates a breaking effect over age t. Five jade boards rise behind a seal, then they
     * scatter into 14 shards thrown backward and falling. ruin drives both stages: boards draw
     * while ruin is below 0.5 with alpha 1-2×ruin, and shards draw once ruin is above 0, so the
     * two overlap briefly.
     */
    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa gefa) {
        float t = gefa.age();
        Vec3 forward = gefa.forward();
        Vec3 side = YingJieBrush.right(forward);
        // core is 0.7 ahead of the feet and 1.05 up.
        Vec3 core = gefa.feet().m_82549_(forward.m_82490_(0.7)).m_82520_(0, 1.05, 0);

        // 阶段一：五块玉板升起，前面盖一方印
        float rise = YingJieBrush.easeOutBack(t / 2.2F);
        float ruin = YingJieBrush.smooth((t - 5.5F) / 5F);
        float fade = 1 - YingJieBrush.smooth((t - 7F) / 6F);
        if (ruin < 0.5F) {
            for (int i = 0; i < 5; i++) {
                // Boards are 0.17 apart, from -0.34 to 0.34 along side, and start 0.5 low, rising
                // with rise.
                Vec3 at = core.m_82549_(side.m_82490_((i - 2) * 0.17)).m_82520_(0, -0.5 * (1.0 - Math.min(1F, rise)), 0);
                box(brush, at, side, YingJieBrush.UP, forward, 0.075, 0.55, 0.02, JADE, 1 - ruin * 2);
            }
            // The seal sits 0.04 in front of the boards and 0.1 up, on axes side and -UP.
            seal(brush, core.m_82546_(forward.m_82490_(0.04)).m_82520_(0, 0.1, 0), side, YingJieBrush.UP.m_82490_(-1), 0.42, 1 - ruin * 2, gefa.seed());
            brush.sprite(brush.glow, core.m_82546_(forward.m_82490_(0.05)), 0.6, GILT, 0.15F * (1 - YingJieBrush.smooth(t / 4F)));
        }

        // 阶段二：碎成十四片向后散落
        if (ruin > 0) {
            for (int i = 0; i < 14; i++) {
                // Each shard's offset combines three seed hashes: sideways, up at 0.8 times a
                // hash, and back by 0.3 plus 0.5 times a hash. It is scaled by ruin×1.2 so the
                // shards spread as ruin grows, then dropped by ruin²×0.6 so they fall faster late;
                // at ruin 1 the drop is 0.6.
                Vec3 shard = core.m_82549_(side.m_82490_(YingJieBrush.signedHash(gefa.seed(), i))
                                .m_82549_(YingJieBrush.UP.m_82490_(YingJieBrush.signedHash(gefa.seed(), i + 20) * 0.8))
                                .m_82549_(forward.m_82490_(-0.3 - YingJieBrush.hash(gefa.seed(), i + 40) * 0.5)).m_82490_(ruin * 1.2))
                        .m_82520_(0, -ruin * ruin * 0.6, 0);
                // Shard half-size is 0.05 plus 0.05 times a hash, and each shard is 1.4 times
                // taller than wide.
                double s = 0.05 + YingJieBrush.hash(gefa.seed(), i + 60) * 0.05;
                face(brush, shard, side.m_82490_(s), YingJieBrush.UP.m_82490_(s * 1.4), JADE, fade);
                brush.sprite(brush.glow, shard, s * 3, GILT_LIGHT, 0.5F * fade);
            }
        }
    }

    /**
     * Orbits one lotus above the feet for each set bit among the lowest three of the mask. Being
     * crowned makes them larger, wider apart and higher, and adds a gold square.
     */
    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers flowers) {
        // 三花：头顶绕行的莲花
        boolean king = flowers.crowned();
        float t = flowers.time();
        for (int i = 0; i < 3; i++) {
            if ((flowers.mask() & (1 << i)) == 0) continue;
            // The three flowers are a third of a turn apart on a shared t×0.025 rotation, each
            // bobbing by 0.06 with its own phase.
            double ang = t * 0.025 + i * 6.2831855F / 3.0;
            double rad = king ? 0.72 : 0.45;
            Vec3 at = flowers.feet().m_82520_(Math.cos(ang) * rad, (king ? 2.9 : 2.35) + Math.sin(t * 0.07 + i) * 0.06, Math.sin(ang) * rad);
            // 花托
            face(brush, at.m_82520_(0, -0.04, 0), YingJieBrush.X.m_82490_(0.2), YingJieBrush.Z.m_82490_(0.2), JADE, 0.7F);
            // The orbit angle is passed so the lotus turns with its position.
            HeritageFamily.drawLotus(brush, at, ang, king ? 0.3 : 0.22, GILT, 0.95F);
        }
        if (king) {
            square(brush, flowers.feet().m_82520_(0, 2.75, 0), YingJieBrush.X, YingJieBrush.Z, 0.8, 0.02, GILT, 0.7F);
        }
    }

    // ---------------- 枪 ----------------

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear spear) {
        // In flight, the spear is drawn with a qi-colored glow. Once embedded, it becomes a small
        // hall standing on the ground.
        float t = spear.age();
        int lit = HeritageFamily.qiColor(spear.qiColor());
        // 飞行中
        if (!spear.embedded()) {
            spear(brush, spear.position(), spear.direction(), 1, false);
            brush.sprite(brush.glow, spear.position(), 0.5, lit, 0.4F);
            return;
        }

        // 插地后化作一座小殿
        Vec3 foot = new Vec3(spear.position().f_82479_, Math.floor(spear.position().f_82480_) + 0.02, spear.position().f_82481_);
        Vec3 heading = YingJieBrush.horizontal(spear.direction());
        // A vertical direction has no horizontal part, so a near-zero heading falls back to X.
        if (heading.m_82556_() < 1.0E-4) heading = YingJieBrush.X;
        Vec3 side = YingJieBrush.right(heading);
        // 台基
        box(brush, foot.m_82520_(0, 0.12, 0), side, YingJieBrush.UP, heading, 0.42, 0.12, 0.28, JADE_SHADE, 0.95F);
        // 殿身（玉）
        box(brush, foot.m_82520_(0, 1.05, 0), side, YingJieBrush.UP, heading, 0.26, 0.82, 0.10, JADE, 0.95F);
        // 屋顶
        roof(brush, foot.m_82520_(0, 1.87, 0), side, heading, 0.42, 0.16, 0.95F);
        // 殿身前后两道气色光线
        for (int e = -1; e <= 1; e += 2) {
            // The qi lines sit at plus or minus 0.11 along heading, just outside the body's 0.10
            // depth, and run 0.55 above and below 1.1.
            Vec3 lineMid = foot.m_82520_(0, 1.1, 0).m_82549_(heading.m_82490_(e * 0.11));
            brush.line(brush.glow, lineMid.m_82520_(0, 0.55, 0), lineMid.m_82520_(0, -0.55, 0), 0.03, lit, 0.9F);
        }
        // 顶上闪烁的光
        brush.sprite(brush.glow, foot.m_82520_(0, 2.1, 0), 0.4, lit, 0.5F + 0.2F * Mth.m_14031_(t * 0.1F));
    }

    // ---------------- 五气领域 ----------------

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain domain) {
        // Links the domain nodes, in rimOrder order, into a closed loop of arched cloud bridges
        // with gold rails. A qi-colored mote travels along each bridge, and a seal marks the
        // centroid.
        float t = domain.time();
        int[] rim = HeritageFamily.rimOrder(domain);
        List<Vec3> nodes = domain.nodes();
        // 相邻节点之间架起云桥，桥两侧金线
        for (int i = 0; i < rim.length; i++) {
            // The last rim index wraps to the first, closing the loop; bridges run 1.9 above the
            // nodes.
            Vec3 p0 = nodes.get(rim[i]).m_82520_(0, 1.9, 0), p1 = nodes.get(rim[(i + 1) % rim.length]).m_82520_(0, 1.9, 0);
            double len = p0.m_82554_(p1);
            // The segment count is len×1.2 clamped to 8 through 36: len 10 gives 12, len 3 gives 8
            // and len 40 gives 36.
            int segs = Mth.m_14045_((int) (len * 1.2), 8, 36);
            Vec3 across = YingJieBrush.right(YingJieBrush.horizontal(p1.m_82546_(p0)));
            Vec3 last = null;
            for (int s = 0; s <= segs; s++) {
                double k = (double) s / segs;
                // The arch height sin(πk)×min(2.2, len×0.18) is zero at both ends; a bridge of
                // length 10 peaks at 1.8 in the middle.
                Vec3 at = p0.m_165921_(p1, k).m_82520_(0, Math.sin(Math.PI * k) * Math.min(2.2, len * 0.18), 0);
                // last is null at the first point, so slabs and rails join consecutive points only
                // from the second point on.
                if (last != null) {
                    brush.slab(brush.matter, last, at, across, 0.3, 0.30, 0.05, CLOUD, 0.5F, CLOUD, 0.5F);
                    for (int e = -1; e <= 1; e += 2)
                        brush.line(brush.glow, last.m_82549_(across.m_82490_(e * 0.32)).m_82520_(0, 0.2, 0),
                                at.m_82549_(across.m_82490_(e * 0.32)).m_82520_(0, 0.2, 0), 0.015, GILT, 0.8F);
                }
                last = at;
            }
            // 沿桥移动的气色光点
            float mk = (t * 0.012f + i * 0.3f) % 1f;
            Vec3 mote = p0.m_165921_(p1, mk).m_82520_(0, Math.sin(Math.PI * mk) * Math.min(2.2, len * 0.18) + 0.15, 0);
            brush.sprite(brush.glow, mote, 0.2, HeritageFamily.qiColor(domain.colors().get(rim[i])), 0.9F);
        }
        // 领域中心的印
        seal(brush, new Vec3(domain.centroid().f_82479_, Math.floor(domain.centroid().f_82480_ - 0.2) + 1.03, domain.centroid().f_82481_),
                YingJieBrush.X, YingJieBrush.Z, Mth.m_14008_(domain.radius() * 0.25, 1.2, 3), 0.9F, domain.seed());
    }

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike strike) {
        // For DOMAIN_FORMED, a palace outline rises beyond the start as seen from the camera, and
        // a square spreads under the start. Every other type shoots a gold line from start toward
        // end and stamps a seal at the end once t passes 0.3.
        float t = strike.progress();
        float fade = 1 - YingJieBrush.smooth((t - 0.4F) / 0.6F);
        if (strike.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            Vec3 at = strike.start();
            float open = YingJieBrush.easeOut(t / 0.4F);
            // dir points horizontally from the camera to the start, so the palace at start+12×dir
            // stands beyond the start from the viewer. It falls back to Z when the camera is
            // straight above or below.
            Vec3 dir = YingJieBrush.horizontal(at.m_82546_(brush.camera()));
            if (dir.m_82556_() < 1.0E-4) dir = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(dir);
            // 远处升起的宫殿轮廓
            palaceOutline(brush, at.m_82549_(dir.m_82490_(12)).m_82520_(0, -2.0 + 3.0 * open, 0), side, 5.0, 0.5F * fade * open);
            // 脚下扩散的方框
            square(brush, at, YingJieBrush.X, YingJieBrush.Z, 1.0 + 5.0 * YingJieBrush.easeOut(t), 0.1, GILT, 0.7F * fade);
        } else {
            // 其余：一道金线射向落点，落点盖印
            float travel = YingJieBrush.easeOut(t / 0.3F);
            Vec3 tip = strike.start().m_165921_(strike.end(), travel);
            // The streak's tail starts 40% of the way from the start to the moving tip. This
            // overload takes two widths and two color/alpha pairs, with zero alpha at the tail.
            brush.line(brush.glow, strike.start().m_165921_(tip, 0.4), tip, 0.02, 0.1, GILT, 0.0F, GILT_LIGHT, fade);
            if (t > 0.3F) {
                float lid = YingJieBrush.easeOutBack((t - 0.3F) / 0.3F);
                seal(brush, strike.end().m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z, 1.2 * lid, fade, strike.seed());
            }
        }
    }

    /** 金线勾出的宫殿剪影：地线、栏杆、七根柱、两层屋檐。*/
    private static void palaceOutline(YingJieBrush brush, Vec3 c, Vec3 side, double span, float a) {
        if (a <= 0.003F) return;
        // With span 5 (half 2.5), the ground line spans plus or minus 2.5, the deck plus or minus
        // 2.25 at 0.6 up, and the seven posts step 0.5 from -1.5 to 1.5, rising 1.3.
        double half = span * 0.5;
        Vec3 floor = c.m_82546_(side.m_82490_(half)), floor2 = c.m_82549_(side.m_82490_(half));
        brush.line(brush.glow, floor, floor2, 0.05, GILT, a);
        // 台面与七根柱
        Vec3 eave = c.m_82546_(side.m_82490_(half * 0.9)).m_82520_(0, 0.6, 0);
        Vec3 eave2 = c.m_82549_(side.m_82490_(half * 0.9)).m_82520_(0, 0.6, 0);
        brush.line(brush.glow, eave, eave2, 0.04, GILT, a);
        for (int i = -3; i <= 3; i++) {
            Vec3 post = c.m_82549_(side.m_82490_(i * half * 0.2)).m_82520_(0, 0.6, 0);
            brush.line(brush.glow, post, post.m_82520_(0, 1.3, 0), 0.025, GILT, a * 0.8F);
        }
        // 两层屋檐，上层更窄
        for (int tier = 0; tier < 2; tier++) {
            // Tier 0 sits at height 1.9 with half-width 1.05×half, and tier 1 at 2.9 with
            // 0.75×half. Each tier draws a corner-eave-eave-corner line, with the corners 0.15
            // higher than the eave, and a ridge 0.7 up at 55% of that width.
            double eh = 1.9 + tier * 1.0, eo = half * (1.05 - tier * 0.3);
            Vec3 corner = c.m_82546_(side.m_82490_(eo)).m_82520_(0, eh + 0.15, 0);
            Vec3 corner2 = c.m_82549_(side.m_82490_(eo)).m_82520_(0, eh + 0.15, 0);
            Vec3 ridge = c.m_82546_(side.m_82490_(eo * 0.55)).m_82520_(0, eh + 0.7, 0);
            Vec3 ridge2 = c.m_82549_(side.m_82490_(eo * 0.55)).m_82520_(0, eh + 0.7, 0);
            Vec3 eaveM = c.m_82546_(side.m_82490_(eo * 0.85)).m_82520_(0, eh, 0);
            Vec3 eaveM2 = c.m_82549_(side.m_82490_(eo * 0.85)).m_82520_(0, eh, 0);
            brush.line(brush.glow, corner, eaveM, 0.04, GILT_LIGHT, a);
            brush.line(brush.glow, eaveM, eaveM2, 0.04, GILT_LIGHT, a);
            brush.line(brush.glow, eaveM2, corner2, 0.04, GILT_LIGHT, a);
            brush.line(brush.glow, corner, ridge, 0.04, GILT_LIGHT, a);
            brush.line(brush.glow, ridge, ridge2, 0.05, GILT_LIGHT, a);
            brush.line(brush.glow, ridge2, corner2, 0.04, GILT_LIGHT, a);
            // Only the lower tier gets two uprights, 1.0 tall, set 20% of eo inward from each
            // inner eave point.
            if (tier == 0) brush.line(brush.glow, eaveM.m_82549_(side.m_82490_(eo * 0.2)).m_82520_(0, 0, 0), eaveM.m_82549_(side.m_82490_(eo * 0.2)).m_82520_(0, 1.0, 0), 0.025, GILT, a);
            if (tier == 0) brush.line(brush.glow, eaveM2.m_82546_(side.m_82490_(eo * 0.2)), eaveM2.m_82546_(side.m_82490_(eo * 0.2)).m_82520_(0, 1.0, 0), 0.025, GILT, a);
        }
        brush.sprite(brush.glow, c.m_82520_(0, 1.8, 0), span * 0.8, GILT, a * 0.25F);
    }

    /**
     * Paints a 72-wide dark panel with gold trim below the given center. It adds three flower
     * icons from the flower mask and five qi cells, ends painting, then writes a rank label when
     * one applies.
     */
    @Override
    public void qiHud(GuiGraphics graphics, YingJieFrames.QiHud hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        float x = hud.centerX(), y = hud.top() + 10;
        // Shapes must be drawn between begin and end; the label is drawn through graphics after
        // end.
        HudPainter p = HudPainter.begin(graphics, false);
        // 暗底金框，上角外挑
        p.rect(x - 36, y - 9, x + 36, y + 23, 0x1E2A26, 0.55F);
        p.line(x - 36, y - 9, x + 36, y - 9, 1, GILT, 0.8F);
        p.line(x - 36, y + 23, x + 36, y + 23, 1, GILT, 0.8F);
        p.line(x - 40, y - 11, x - 32, y - 9, 1, GILT, 0.8F);
        p.line(x + 40, y - 11, x + 32, y - 9, 1, GILT, 0.8F);
        // 三花：五片花瓣的小花，已得的为金色
        for (int i = 0; i < 3; i++) {
            boolean on = (hud.flowerMask() & (1 << i)) != 0;
            // The flower icons sit at x-20, x and x+20.
            float cx = x + (i - 1) * 20, cy = y;
            int col = on ? GILT : 0x6B6A5E;
            float a = on ? 0.95F : 0.6F;
            for (int k = -2; k <= 2; k++) {
                // Five petals fan out from straight up (-π/2) in steps of 0.42 radians, each
                // rotated by a further π/2.
                double ang = -Math.PI / 2 + k * 0.42;
                p.diamond(cx + (float) Math.cos(ang) * 3.2f, cy + 2 + (float) Math.sin(ang) * 3.2f, 1.8f, 4.0f, ang + Math.PI / 2, col, a);
            }
            p.rect(cx - 5, cy + 4.5f, cx + 5, cy + 5.5f, on ? JADE : 0x6B6A5E, a);
            if (on) p.glow(cx, cy, 9, GILT, 0.25F);
        }
        // 五气：已得的格子嵌入对应气色
        float qy = y + 13;
        for (int i = 0; i < 5; i++) {
            // fiveQi lights every cell regardless of the mask.
            boolean on = hud.fiveQi() || (hud.qiMask() & (1 << i)) != 0;
            // Cells are 7 wide and 11 apart, centered from x-22 to x+22. A lit cell gets an inner
            // 3×3 square in the color of its index.
            float dx = x + (i - 2) * 11;
            p.rect(dx - 3.5f, qy, dx + 3.5f, qy + 7, on ? JADE : 0x3A4642, on ? 0.95F : 0.7F);
            if (on) p.rect(dx - 1.5f, qy + 2, dx + 1.5f, qy + 5, FiveQiDomain.QiColor.byId(i).rgb(), 1.0F);
            p.line(dx - 3.5f, qy, dx + 3.5f, qy, 0.8F, GILT, on ? 0.9F : 0.4F);
        }
        p.end();
        // crowned and fiveQi together pick the combined key, otherwise whichever one is set. When
        // neither is set, rank stays null and no label is drawn.
        String rank = hud.crowned() && hud.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : hud.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : hud.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (rank != null) {
            MutableComponent text = Component.m_237115_(rank);
            int width = font.m_92852_(text);
            // The label is centered on its measured width and drawn 26 below y with a shadow.
            graphics.m_280614_(font, text, Math.round(x - width / 2f), Math.round(y + 26), 0xFFFFE3A0, true);
        }
    }

    // ---------------- 青云 ----------------

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun qingyun) {
        // 身后一排三朵云，中间一朵高而大
        float facing = qingyun.yaw();
        // fwd is the direction for pitch 0 and the given yaw, so it is horizontal; side is fwd
        // turned 90 degrees in that plane.
        Vec3 fwd = Vec3.m_82498_(0, facing);
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        float t = qingyun.time();
        // The clouds float 0.55 behind the feet and 1.35 up. The middle one is 0.45 higher and
        // larger (0.5 against 0.38), and all three bob by 0.05.
        Vec3 base = qingyun.feet().m_82549_(fwd.m_82490_(-0.55)).m_82520_(0, 1.35, 0);
        for (int i = 0; i < 3; i++) {
            Vec3 at = base.m_82549_(side.m_82490_((i - 1) * 0.6)).m_82520_(0, (i == 1 ? 0.45 : 0) + Math.sin(t * 0.04 + i) * 0.05, 0);
            cloud(brush, at, side, i == 1 ? 0.5 : 0.38, 0.9F);
        }
    }

    // ---------------- 穿行 ----------------

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse traverse) {
        // Lays gold rails and jade plates along the trail, brighter toward its end. It then draws
        // the spear at the center and orbits a qi-colored sprite for each set bit among the lowest
        // five of the collected mask.
        List<Vec3> trail = traverse.trail();
        // 轨迹两侧金线，每隔一点铺一块玉板
        for (int i = 0; i < trail.size() - 1; i++) {
            // age runs from 1/size at the first segment to (size-1)/size at the last. A trail of
            // fewer than two points draws no segments.
            float age = (i + 1f) / trail.size();
            Vec3 h = YingJieBrush.right(YingJieBrush.horizontal(trail.get(i + 1).m_82546_(trail.get(i))));
            for (int n = -1; n <= 1; n += 2) {
                brush.line(brush.glow, trail.get(i).m_82549_(h.m_82490_(n * 0.3)), trail.get(i + 1).m_82549_(h.m_82490_(n * 0.3)),
                        0.02, GILT, 0.8F * age);
            }
            // Plates go only on even indices, 0.1 below the point.
            if (i % 2 == 0)
                face(brush, trail.get(i).m_82520_(0, -0.1, 0), h.m_82490_(0.3), YingJieBrush.horizontal(trail.get(i + 1).m_82546_(trail.get(i))).m_82490_(0.15), JADE, 0.5F * age);
        }
        spear(brush, traverse.center(), traverse.forward(), 1, false);
        // 已收集的气绕枪旋转
        for (int i = 0; i < 5; i++) {
            if ((traverse.collectedMask() & (1 << i)) == 0) continue;
            // Collected qi orbit at radius 0.7, 0.3 up, a fifth of a turn apart.
            double ang = traverse.time() * 0.25 + i * 6.2831855F / 5.0;
            brush.sprite(brush.glow, traverse.center().m_82520_(Math.cos(ang) * 0.7, 0.3, Math.sin(ang) * 0.7), 0.14, FiveQiDomain.QiColor.byId(i).rgb(), 0.95F);
        }
    }

    // ---------------- 大罗 ----------------

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo daluo) {
        // Draws a phased aura: a ring of clouds and a square at the feet, a small hall with steps
        // for other viewers, and five colored rings stacked upward. From phase 3, rise draws
        // everything inward, and a gate and seal appear. The self flag drops or trims geometry
        // near the camera.
        Vec3 foot = daluo.feet();
        float t = daluo.time();
        boolean emerge = daluo.phase() >= 3;
        float rise = emerge ? YingJieBrush.smooth(daluo.phaseAge() / 14F) : 0; // 第三阶段起的收拢进度
        // Before phase 3, phys fades everything in over 12 units of phaseAge. From phase 3 it
        // falls toward 0.4 as rise reaches 1, while keep = 1-rise shrinks the radii.
        float phys = emerge ? 1 - rise * 0.6F : YingJieBrush.smooth(daluo.phaseAge() / 12F);
        float keep = 1 - rise;
        boolean me = daluo.self();

        // 脚下一圈云，随收拢向内缩
        Vec3 cam = brush.camera();
        for (int i = 0; i < 9; i++) {
            double ang = -t * 0.01 + 6.2831855F * i / 9.0;
            // Odd clouds sit 0.4 further out: at keep 1 the radii are 1.9 and 2.3, and at keep 0
            // all collapse to 0.3.
            double rad = (1.6 + (i % 2) * 0.4) * keep + 0.3;
            Vec3 brick = foot.m_82520_(Math.cos(ang) * rad, 0.25 + Math.sin(t * 0.04 + i) * 0.05, Math.sin(ang) * rad);
            // 自己视角下跳过贴近镜头的云
            if (me && brick.m_82557_(cam) < 9) continue;
            cloud(brush, brick, new Vec3(-Math.sin(ang), 0, Math.cos(ang)), 0.7, 0.85F * phys);
        }
        square(brush, foot.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z, 1.5 * keep + 0.2, 0.05, GILT, 0.8F * phys);

        // 旁人看到的小殿与台阶；自己视角不画
        if (!me) {
            Vec3 at = foot.m_82520_(0, 0.9, 0);
            Vec3 axis = YingJieBrush.horizontal(cam.m_82546_(at));
            if (axis.m_82556_() < 1.0E-4) axis = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(axis);
            // dress shrinks the hall from full size toward 0.4 as keep falls, and is further
            // scaled by phys.
            float dress = phys * (0.4F + 0.6F * keep);
            // 台基、殿身、朱漆门、两层屋顶
            box(brush, at.m_82520_(0, -0.5, 0), side, YingJieBrush.UP, axis, 0.8 * dress, 0.12 * dress, 0.6 * dress, JADE_SHADE, phys);
            box(brush, at.m_82520_(0, 0.1, 0), side, YingJieBrush.UP, axis, 0.55 * dress, 0.5 * dress, 0.4 * dress, JADE, phys);
            // The door sits 0.41×dress out along axis, just past the body's 0.4 depth, on the side
            // facing the camera.
            face(brush, at.m_82520_(0, 0.0, 0).m_82549_(axis.m_82490_(0.41 * dress)), side.m_82490_(0.14 * dress), YingJieBrush.UP.m_82490_(0.3 * dress), VERMILION, phys);
            roof(brush, at.m_82520_(0, 0.6 * dress, 0), side, axis, 0.85 * dress, 0.35 * dress, phys);
            roof(brush, at.m_82520_(0, 0.98 * dress, 0), side, axis, 0.55 * dress, 0.28 * dress, phys);
            brush.sprite(brush.glow, at.m_82520_(0, 0.3, 0), 1.4, GILT, 0.2F * phys);
            // 朝向镜头的台阶
            for (int i = 0; i < 5; i++) {
                // Five steps lead toward the camera, each 0.22×dress further out and 0.07 lower,
                // starting at 0.9×dress and 0.35 high.
                Vec3 rung = foot.m_82549_(axis.m_82490_((0.9 + i * 0.22) * dress)).m_82520_(0, 0.35 - i * 0.07, 0);
                face(brush, rung, side.m_82490_(0.35 * dress), axis.m_82490_(0.11 * dress), JADE, 0.9F * phys);
                brush.line(brush.glow, rung.m_82549_(axis.m_82490_(0.11 * dress)).m_82546_(side.m_82490_(0.35 * dress)),
                        rung.m_82549_(axis.m_82490_(0.11 * dress)).m_82549_(side.m_82490_(0.35 * dress)), 0.012, GILT, 0.7F * phys);
            }
        }
        // 五色环，层层向上，相邻两层反向旋转
        for (int i = 0; i < 5; i++) {
            int lit = FiveQiDomain.QiColor.byId(i).rgb();
            // Each ring is 0.12 wider and 0.45 higher than the one before, shrinking toward radius
            // 0.2 as keep drops; the spin direction alternates by index.
            double rad = (2.2 + i * 0.12) * keep + 0.2;
            double lift = 0.6 + i * 0.45;
            double spin = t * 0.03 * (i % 2 == 0 ? 1 : -1) + i;
            // 镜头在环内时只画短弧，免得挡住视线
            Vec3 c0 = foot.m_82520_(0, lift, 0);
            // When the camera is inside the ring's radius plus a margin (squared distance below
            // rad²+1), only a thinner, dimmer quarter arc is drawn; otherwise the arc runs from
            // spin to spin+2.827.
            if (me && c0.m_82557_(cam) < rad * rad + 1) {
                brush.circle(brush.glow, c0, YingJieBrush.X, YingJieBrush.Z, rad, 0.02, spin, spin + Math.PI / 2, lit, 0.5F * phys);
            } else {
                brush.circle(brush.glow, c0, YingJieBrush.X, YingJieBrush.Z, rad, 0.025, spin, spin + 2.827433388230814, lit, 0.75F * phys);
            }
        }
        if (rise > 0) {
            // 收拢时立起一座面向镜头的门，地上盖印
            Vec3 dir = YingJieBrush.horizontal(cam.m_82546_(foot));
            if (dir.m_82556_() < 1.0E-4) dir = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(dir);
            // The gate narrows from 2.2 to 1.54 as rise goes from 0.3 to 0.8, and its alpha falls
            // as rise goes from 0.8 to 1.
            double wall = 2.2 * (1 - YingJieBrush.smooth((rise - 0.3F) / 0.5F) * 0.3);
            gate(brush, foot, side, dir, wall, 2.8, 1 - YingJieBrush.smooth((rise - 0.8F) / 0.2F));
            // The seal grows from rise 0.6 to reach 2.2 at rise 1; seal's size guard hides it
            // before then.
            seal(brush, foot.m_82520_(0, 0.08, 0), YingJieBrush.X, YingJieBrush.Z, 2.2 * YingJieBrush.easeOutBack((rise - 0.6F) / 0.4F), 1, daluo.seed());
        }
    }

    /**
     * Chooses an effect by strike type from start, end and progress t. dir is the unit vector from
     * start to end, or straight down when the two coincide. Any type not listed draws nothing.
     */
    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike strike) {
        float t = strike.progress();
        float fade = 1 - YingJieBrush.smooth((t - 0.45F) / 0.55F);
        Vec3 axis = strike.end().m_82546_(strike.start());
        Vec3 dir = axis.m_82556_() < 1.0E-8 ? new Vec3(0, -1, 0) : axis.m_82541_();
        switch (strike.type()) {
            case DIRECT -> {
                // 起点立一座小门，枪从门中飞向终点
                Vec3 side0 = YingJieBrush.horizontal(dir);
                if (side0.m_82556_() < 1.0E-4) side0 = YingJieBrush.Z;
                // The small gate stands 0.8 below the start, facing along dir's horizontal part,
                // and fades as t goes from 0.3 to 0.6. Meanwhile the spear travels from start to
                // end over 0.1 to 0.6.
                gate(brush, strike.start().m_82520_(0, -0.8, 0), YingJieBrush.right(side0), side0, 1.1, 1.4, fade * (1 - YingJieBrush.smooth((t - 0.3F) / 0.3F)));
                float land = YingJieBrush.smooth((t - 0.1F) / 0.5F);
                if (land > 0) spear(brush, strike.start().m_165921_(strike.end(), land), dir, fade, false);
            }
            case CLOUD_RAIN -> {
                // 云中落下的金色雨滴
                float f = YingJieBrush.smooth(t / 0.7F);
                Vec3 drop = strike.start().m_165921_(strike.end(), f);
                // The drop's line trails 0.9 back along dir, widening from 0 to 0.05 with alpha
                // rising from 0.
                brush.line(brush.glow, drop.m_82546_(dir.m_82490_(0.9)), drop, 0, 0.05, GILT, 0.0F, GILT_LIGHT, fade);
                brush.sprite(brush.glow, drop, 0.15, GILT_LIGHT, fade);
                // The source cloud at the start fades linearly over the first 0.3 of progress.
                if (t < 0.3F) cloud(brush, strike.start(), YingJieBrush.X, 0.5, 1 - t / 0.3F);
            }
            case TRIBULATION -> {
                // 巨印落下，落地后外圈扩散
                float v = YingJieBrush.smooth((t - 0.1F) / 0.25F);
                Vec3 pit = strike.end().m_82520_(0, -0.95, 0);
                seal(brush, strike.start().m_165921_(pit, v), YingJieBrush.X, YingJieBrush.Z, 4, fade, strike.seed());
                if (v >= 1) {
                    float s = (t - 0.35F) / 0.65F;
                    square(brush, pit.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z, 2.0 + 3.0 * YingJieBrush.easeOut(s), 0.12, GILT_LIGHT, 0.8F * fade);
                    brush.sprite(brush.glow, pit.m_82520_(0, 0.5, 0), 3, GILT, 0.4F * fade * (1 - s));
                }
            }
            case RETURN_TO_TRUTH -> {
                // 面向镜头的门，两扇门板向中间合拢
                Vec3 toward = YingJieBrush.horizontal(brush.camera().m_82546_(strike.end()));
                if (toward.m_82556_() < 1.0E-4) toward = YingJieBrush.Z;
                // Each leaf is hinged at plus or minus 1.1 and spans toward the middle by
                // 1.1×spread, so at spread 1 the two leaves meet at the center; each is 2.4 tall.
                float spread = YingJieBrush.smooth(t / 0.6F);
                gate(brush, strike.end().m_82520_(0, -1.0, 0), YingJieBrush.right(toward), toward, 2.4, 3.0, fade);
                for (int i = -1; i <= 1; i += 2) {
                    Vec3 wing = strike.end().m_82549_(YingJieBrush.right(toward).m_82490_(i * 1.1)).m_82520_(0, 0.3, 0);
                    Vec3 open = YingJieBrush.right(toward).m_82490_(-i * 1.1 * spread);
                    face(brush, wing.m_82549_(open.m_82490_(0.5)), open.m_82490_(0.5), YingJieBrush.UP.m_82490_(1.2), JADE, fade * 0.9F);
                }
            }
            case TRAVERSE_DASH -> {
                // 两道平行金线拖向前进点
                float f = YingJieBrush.easeOut(t / 0.8F);
                Vec3 pos = strike.start().m_165921_(strike.end(), f);
                Vec3 side = YingJieBrush.right(YingJieBrush.horizontal(dir));
                for (int i = -1; i <= 1; i += 2) brush.line(brush.glow, strike.start().m_82549_(side.m_82490_(i * 0.3)), pos.m_82549_(side.m_82490_(i * 0.3)), 0.02, GILT, 0.85F * fade);
                brush.sprite(brush.glow, pos, 0.4, strike.color(), 0.7F * fade);
            }
            case SPEAR_UPROOT -> {
                // 枪竖直拔出，原处方框收缩
                float f = YingJieBrush.smooth((t - 0.15F) / 0.6F);
                spear(brush, strike.start().m_165921_(strike.end(), f), YingJieBrush.UP, fade, false);
                square(brush, strike.start().m_82520_(0, -0.3, 0), YingJieBrush.X, YingJieBrush.Z, 1.2 * (1 - f * 0.6), 0.05, strike.color(), 0.8F * fade);
            }
            default -> {}
        }
    }

    @Override
    public void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        MutableComponent name = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + hud.phase());
        float x = hud.centerX(), top = hud.top() + 4;
        // half is half the text width plus 10 of padding on each side.
        float half = font.m_92852_(name) / 2f + 10;
        HudPainter p = HudPainter.begin(graphics, false);
        // 门匾：朱底金边，上加天青檐
        p.rect(x - half, top - 2, x + half, top + 11, VERMILION, 0.85F);
        // The trapezoid is 16 wider than the plaque at its base (top-3) and 4 wider at its upper
        // edge (top-7).
        p.polygon(new float[]{x - half - 8, x + half + 8, x + half + 2, x - half - 2}, new float[]{top - 3, top - 3, top - 7, top - 7}, 4, AZURE, 0.9F);
        p.line(x - half - 8, top - 3, x + half + 8, top - 3, 1, GILT, 0.95F);
        p.line(x - half, top + 11, x + half, top + 11, 1, GILT, 0.95F);
        p.line(x - half, top - 2, x - half, top + 11, 1, GILT, 0.95F);
        p.line(x + half, top - 2, x + half, top + 11, 1, GILT, 0.95F);
        p.end();
        // The name is drawn after end, at top, without a shadow.
        graphics.m_280614_(font, name, Math.round(x - font.m_92852_(name) / 2f), Math.round(top), 0xFFFFE9A8, false);
    }
}

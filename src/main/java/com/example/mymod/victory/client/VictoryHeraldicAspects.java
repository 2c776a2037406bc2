/*
 * Draws and ticks five client-side victory effects: a pillared court, a wax seal, twin oath
 * swords, a sun wheel and a crown. Each effect has a render method and a tick method. Both read
 * the same Frame, and both branch on the same three phases: a build-up driven by form() before
 * first(), a first phase timed by t1(), and an optional second phase timed by t2(). Render methods
 * draw lines, discs and sprites through the frame's VictoryBrush. Tick methods spawn motes, bursts
 * and sounds. Timed one-off moments sit behind cast().fire with an event id, and each is checked
 * against the same threshold time the matching render method uses.
 */
package com.example.mymod.victory.client;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * 胜者纹章系各招的绘制与 tick：朝堂拱廊、胜者封印、战誓双剑、日轮、加冕。
 */
final class VictoryHeraldicAspects {
    /**
     * All members are static; the class is never instantiated.
     */
    private VictoryHeraldicAspects() {}

    /**
     * Shares the world-up vector and the random source with the other victory renderers.
     */
    private static final Vec3 UP = VictoryBrush.UP;
    private static final RandomSource RANDOM = VictoryDivineAspectRenderer.RANDOM;
    // cast().fire 用的事件号
    private static final int EVT_A = 30, EVT_B = 31, EVT_C = 32, EVT_D = 33, EVT_E = 34, EVT_FORMED = 35;

    /**
     * In the first phase every placement along fwd uses firstForward(); otherwise it uses the live
     * forward(). Render and tick both call this, so they put effects in the same spot.
     */
    private static Vec3 forward(VictoryDivineAspectRenderer.Frame f) {
        return f.first() ? f.firstForward() : f.forward();
    }

    /** 贯穿波到达距离 z 处的时刻。 */
    private static double waveArrival(double z) {
        // The distance is normalised by (z - 0.8) / 19.2 and clamped to 0..1, then eased with 1 -
        // cbrt(1 - x), so arrival times run from 3.0 to 5.5. For the nave bays: z=3 arrives at
        // about 3.10, z=10 at about 3.49, z=17 at about 4.15.
        return 3.0 + 2.5 * (1.0 - Math.cbrt(1.0 - Mth.m_14008_((z - 0.8) / 19.2, 0.0, 1.0)));
    }

    // ==================== 朝堂拱廊 ====================
    /** 拱廊各档柱子的 z 位置。 */
    private static final double[] NAVE = {3, 6.5, 10, 13.5, 17};
    /**
     * Half-width of the nave; pillars stand at side * NAVE_WIDTH to the left and right of the
     * centre line.
     */
    private static final double NAVE_WIDTH = 2.8;
    /**
     * Base pillar height before the per-bay jitter.
     */
    private static final double PILLAR = 4.2;
    private static final int IVORY = 0xFFE7B8, CANDLE = 0xFFB050, SEAL = 0xFFD27A, SEAL_BRIGHT = 0xFFF6DC;

    /**
     * Builds the arcade bay by bay from NAVE. Each bay has two pillars, a long arch to the next
     * bay and a cross arch. While first() is set, the passing wave turns a bay into burning stumps
     * and a falling, broken cross arch.
     */
    static void renderCourt(VictoryDivineAspectRenderer.Frame f) {
        VictoryBrush br = f.brush();
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        Vec3 feet = f.feet().m_82520_(0, 0.03, 0);
        float k = f.fade();
        // 烛火明灭，随心率加快
        float flicker = k * (0.85f + 0.15f * Mth.m_14031_((float) (f.now() * (0.12 + 0.2 * f.heat()))))
            * (0.6f + 0.4f * f.heat());
        // release only applies in the second phase, where it dims the remaining stumps; otherwise
        // it is 1 and leaves alive unchanged.
        float release = f.second() ? (1f - VictoryBrush.smooth(VictoryBrush.span(f.t2(), 1.0, 8.0))) : 1f;
        for (int i = 0; i < NAVE.length; i++) {
            double z = NAVE[i];
            // Jitter comes from a hash of the cast seed and bay index, so each bay keeps the same
            // height every frame.
            double h = PILLAR + (VictoryBrush.hash(f.cast().seed, i) - 0.5) * 0.4; // 柱高带少许抖动
            // 第 i 档的起身，梁比柱晚一拍
            float rise = VictoryBrush.smooth((f.form() * 1.3f - i * 0.14f) / 0.3f);
            // Beams use the same ramp shifted by 0.28, so bay 4's beams complete at form ≈ 0.88,
            // after its pillars.
            float beam = VictoryBrush.smooth((f.form() * 1.3f - i * 0.14f - 0.28f) / 0.3f);
            // 贯穿波到达此档后柱子熄灭、残留
            double passedT = f.first() ? f.t1() - waveArrival(z) : -1;
            boolean gone = passedT >= 0;
            // flame peaks shortly after the wave arrives; it is added to the pillar alpha and also
            // drives the flash sprite below.
            float flame = gone ? VictoryBrush.envelope(passedT, 4, 0.3, 3.0) : 0f;
            // Stumps fade out between 18 and 40 time units after the wave passes.
            float alive = gone ? (1f - VictoryBrush.smooth(VictoryBrush.span(passedT, 18, 40))) * release : 1f;
            // side takes only -1 and +1, the left and right pillar of the bay.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 base = feet.m_82549_(fwd.m_82490_(z)).m_82549_(rt.m_82490_(side * NAVE_WIDTH));
                // 熄灭后残柱只剩部分高度（按档确定）
                double hEff = gone ? h * (0.35 + 0.15 * VictoryBrush.hash(f.cast().seed, i * 2 + side)) : h * rise;
                // Skips pillars that have not started rising.
                if (hEff > 0.01) {
                    Vec3 top = base.m_82520_(0, hEff, 0);
                    float a = (gone ? 0.75f * alive : 0.8f) * flicker + flame;
                    br.line(br.glow, base, top, 0.07, 0.05, IVORY, a, gone ? CANDLE : IVORY, a);
                    br.line(br.glow, base, top, 0.3, 0.2, 0xFFB86A, 0.12f * a, 0xFFB86A, 0.05f * a);
                    br.groundCircle(br.glow, base, 0.45, 0.05, IVORY, 0.5f * a);
                    if (gone) {
                        // 残柱顶上的烛焰
                        float fl = 0.7f + 0.3f * Mth.m_14031_((float) (f.now() * 0.9 + i * 1.7 + side));
                        br.sprite(br.glow, top, 0.35, CANDLE, 0.5f * alive * fl * k);
                    } else if (rise >= 0.999f) {
                        // 立满后柱顶十字横木
                        Vec3 lintel = base.m_82520_(0, h, 0);
                        br.line(br.glow, lintel.m_82546_(fwd.m_82490_(0.3)), lintel.m_82549_(fwd.m_82490_(0.3)), 0.05, IVORY, 0.7f * flicker);
                        br.line(br.glow, lintel.m_82546_(rt.m_82490_(0.3)), lintel.m_82549_(rt.m_82490_(0.3)), 0.05, IVORY, 0.7f * flicker);
                    }
                }
                // 纵向拱：本档柱顶→下一档同侧柱顶
                if (!gone && i < NAVE.length - 1 && beam > 0f) {
                    Vec3 next = feet.m_82549_(fwd.m_82490_(NAVE[i + 1])).m_82549_(rt.m_82490_(side * NAVE_WIDTH));
                    arc(br, base.m_82520_(0, h, 0), next.m_82520_(0, h, 0), 0.9, beam, 0.55f * flicker, 8);
                }
            }
            // 横拱：左右两柱顶之间
            if (!gone && beam > 0f) {
                // The cross arch spans from -NAVE_WIDTH to +NAVE_WIDTH at pillar height, with an
                // arch rise of 0.95 * NAVE_WIDTH.
                arc(br, feet.m_82549_(fwd.m_82490_(z)).m_82549_(rt.m_82490_(-NAVE_WIDTH)).m_82520_(0, h, 0),
                    feet.m_82549_(fwd.m_82490_(z)).m_82549_(rt.m_82490_(NAVE_WIDTH)).m_82520_(0, h, 0), NAVE_WIDTH * 0.95, beam, 0.75f * flicker, 14);
            } else if (gone && passedT < 14) {
                // 熄灭的横拱碎成五段下坠
                float falls = VictoryBrush.span(passedT, 0, 14);
                for (int j = 0; j < 5; j++) {
                    // Each of the five pieces covers 0.8 of its fifth of the half circle, leaving
                    // gaps. Piece 0 runs from 0 to 0.16π.
                    double a0 = Math.PI * j / 5, a1 = Math.PI * (j + 0.8) / 5;
                    // Drop is quadratic in falls, so pieces accelerate. At falls=1 a piece has
                    // sunk 9 × (0.8..1.2 from the hash).
                    double sag = 9.0 * falls * falls * (0.8 + 0.4 * VictoryBrush.hash(f.cast().seed, i * 7 + j));
                    Vec3 base = feet.m_82549_(fwd.m_82490_(z)).m_82520_(0, h - sag, 0);
                    // Angle 0 maps to -NAVE_WIDTH and π to +NAVE_WIDTH, with height
                    // sin·0.95·NAVE_WIDTH, tracing the same shape as the intact arch.
                    Vec3 p0 = base.m_82549_(rt.m_82490_(-Math.cos(a0) * NAVE_WIDTH)).m_82520_(0, Math.sin(a0) * NAVE_WIDTH * 0.95, 0);
                    Vec3 p1 = base.m_82549_(rt.m_82490_(-Math.cos(a1) * NAVE_WIDTH)).m_82520_(0, Math.sin(a1) * NAVE_WIDTH * 0.95, 0);
                    br.line(br.glow, p0, p1, 0.06, 0xFFF3D0, 0.8f * ((1 - falls) * k));
                }
            }
            // 贯穿瞬间的闪光
            if (flame > 0f) {
                // The flash sits halfway up the pillar on the centre line of the bay.
                Vec3 mid = feet.m_82549_(fwd.m_82490_(z)).m_82520_(0, h * 0.5, 0);
                br.sprite(br.glow, mid, 3.0, IVORY, 0.35f * flame * k);
            }
        }
    }

    /** A→B 间的弧形梁（rise 控制已画出的段数）。 */
    private static void arc(VictoryBrush br, Vec3 a, Vec3 b, double sag, float rise, float alpha, int segs) {
        int seen = Math.max(1, Math.round(segs * rise));
        Vec3 prev = a;
        for (int i = 1; i <= seen; i++) {
            double u = (double) i / segs;
            // Interpolates from a to b and lifts by sag·sin(πu), so the highest point is at the
            // midpoint and the ends sit exactly on a and b.
            Vec3 p = a.m_165921_(b, u).m_82520_(0, sag * Math.sin(Math.PI * u), 0);
            br.line(br.glow, prev, p, 0.05, IVORY, alpha);
            prev = p;
        }
    }

    /**
     * Before the first phase, plays one sound when the arcade is fully formed. In the first phase,
     * each bay fires its own event EVT_A + i (ids 30 to 34) when the wave reaches it.
     */
    static void tickCourt(VictoryDivineAspectRenderer.Frame f) {
        if (!f.first()) {
            if (f.form() >= 0.999f && f.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(f.feet().m_82549_(forward(f).m_82490_(8)), SoundEvents.f_11699_, 0.9f, 0.7f);
            }
            return;
        }
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        for (int i = 0; i < NAVE.length; i++) {
            // t uses the same waveArrival timing as renderCourt, so dust and embers line up with
            // the drawn wave.
            double t = f.t1() - waveArrival(NAVE[i]);
            // 贯穿波到达此档：两侧柱顶落下金尘
            if (t >= 0 && f.cast().fire(EVT_A + i)) {
                Vec3 top = f.feet().m_82549_(fwd.m_82490_(NAVE[i])).m_82520_(0, 2.52, 0);
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 at = top.m_82549_(rt.m_82490_(side * NAVE_WIDTH));
                    for (int j = 0; j < 8; j++) {
                        VictoryMotes.spawn(1, at.m_82520_(0, RANDOM.m_188500_() * 1.5, 0),
                            new Vec3((RANDOM.m_188500_() - 0.5) * 0.12, -0.05 - RANDOM.m_188500_() * 0.1, (RANDOM.m_188500_() - 0.5) * 0.12),
                            0.07f, 0.03f, IVORY, 0.9f, 14 + RANDOM.m_188503_(8), true)
                            .fadeTo(CANDLE).physics(0.95f, -0.02f);
                    }
                }
                // Only the first bay plays a sound; the others just shed dust.
                if (i == 0) VictoryDivineAspectRenderer.sound(top, SoundEvents.f_11983_, 1f, 0.7f);
            }
            // 残烛持续飘出火光
            if (t >= 0 && t < 50 && RANDOM.m_188501_() < 0.15f) {
                for (int side = -1; side <= 1; side += 2) {
                    // Same stump height formula as renderCourt, without h's jitter term.
                    double h = PILLAR * (0.35 + 0.15 * VictoryBrush.hash(f.cast().seed, i * 2 + side));
                    Vec3 tip = f.feet().m_82549_(fwd.m_82490_(NAVE[i])).m_82549_(rt.m_82490_(side * NAVE_WIDTH)).m_82520_(0, h, 0);
                    VictoryMotes.light(tip, new Vec3(0, 0.03, 0), 0.08f, 0.02f, CANDLE, 0.8f, 22).flicker(0.3f).sway(0.006f, 0.3f);
                }
            }
        }
    }

    // ==================== 胜者封印 ====================
    /** 蜡封圆盘。盘面由 (medio, up) 张成；progress 控制展开程度。 */
    private static void drawSeal(VictoryBrush br, Vec3 c, Vec3 medio, Vec3 up, double r, float progress, float alpha, int goldHex, double spin) {
        // Draws nothing when it would be invisible or too small.
        if (alpha <= 0.003f || r <= 0.01) return;
        // Rings and rays finish unrolling at progress ≈ 0.83 (progress × 1.2 reaches 1), before
        // the laurel and centre mark are done.
        double unravel = 6.2831855F * VictoryBrush.clamp01(progress * 1.2f);
        br.disc(br.glow, c, medio, up, r, goldHex, 0.08f * alpha, goldHex, 0.02f * alpha);
        br.circle(br.glow, c, medio, up, r, 0.07, spin, spin + unravel, SEAL_BRIGHT, 0.85f * alpha);
        br.circle(br.glow, c, medio, up, r * 0.78, 0.04, -spin, -spin + unravel, goldHex, 0.7f * alpha);   // 反向内圈
        // 外缘刻线，每三条一长
        int rays = 36;
        // 36 ticks, 10° apart. The loop stops at the first tick beyond the unrolled angle, so
        // ticks appear together with the ring. Every third tick starts at 0.83r instead of 0.87r,
        // giving 12 long ones.
        for (int i = 0; i < rays; i++) {
            double ang = spin + i * 6.2831855F / rays;
            if (ang - spin > unravel) break;
            Vec3 radial = medio.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
            double r0 = r * (i % 3 == 0 ? 0.83 : 0.87);
            br.line(br.glow, c.m_82549_(radial.m_82490_(r0)), c.m_82549_(radial.m_82490_(r * 0.95)), 0.025, goldHex, 0.7f * alpha);
        }
        // 左右两枝桂冠，逐叶展开
        float wrp = VictoryBrush.smooth((progress - 0.35f) / 0.4f);
        for (int side = -1; side <= 1; side += 2) {
            // Each branch has seven leaves. Leaf i grows as wrp·7 passes i, and the loop stops at
            // the first leaf not yet begun.
            int per = 7;
            Vec3 prevVein = null;
            for (int i = 0; i < per; i++) {
                float e = VictoryBrush.smooth(wrp * per - i);
                if (e <= 0) break;
                Vec3 vein = wreathPoint(c, medio, up, r, side, i);
                // A point 0.3 further along the branch gives the local direction the leaf points
                // in.
                Vec3 veinFwd = wreathPoint(c, medio, up, r, side, i + 0.3);
                // 枝茎：上一叶根→本叶根
                if (prevVein != null) br.line(br.glow, prevVein, vein, 0.025, goldHex, 0.7f * alpha);
                prevVein = vein;
                Vec3 out = veinFwd.m_82546_(vein).m_82541_();
                // 叶子左右交错
                Vec3 ext = vein.m_82546_(c).m_82541_().m_82490_((i & 1) == 0 ? 1.0 : -1.0);
                // Leaf length scales with seal radius and growth e. For r=2.2 and e=1 it is 0.286.
                double len = 0.26 * r / 2 * e;
                Vec3 tipLeaf = vein.m_82549_(out.m_82490_(len * 0.8)).m_82549_(ext.m_82490_(len * 0.6));
                // The seal's plane normal goes in as binormal, so leaf() spreads each leaf
                // sideways within the seal face.
                Vec3 side2 = medio.m_82537_(up).m_82541_();
                leaf(br, vein, tipLeaf, side2, 0.07 * r / 2, goldHex, 0.75f * alpha * e);
            }
        }
        // 中央 V 形记号与上方星芒
        float bw = VictoryBrush.smooth((progress - 0.6f) / 0.3f);
        if (bw > 0) {
            Vec3 ld = c.m_82549_(medio.m_82490_(-0.3 * r)).m_82549_(up.m_82490_(0.25 * r));
            Vec3 lm = c.m_82549_(up.m_82490_(-0.3 * r));
            Vec3 lu = c.m_82549_(medio.m_82490_(0.3 * r)).m_82549_(up.m_82490_(0.25 * r));
            br.line(br.glow, ld, lm, 0.09, SEAL_BRIGHT, 0.9f * alpha * bw);
            br.line(br.glow, lm, lu, 0.09, SEAL_BRIGHT, 0.9f * alpha * bw);
            br.glint(br.glow, c.m_82549_(up.m_82490_(0.5 * r)), 0.35 * r * bw, 4, 0, SEAL_BRIGHT, 0.9f * alpha * bw);
        }
    }

    /** 桂枝上第 t 片叶的根部位置，左右枝镜像。 */
    private static Vec3 wreathPoint(Vec3 c, Vec3 medio, Vec3 up, double r, int side, double t) {
        // Leaf t sits at 255° - 17t on a circle of 0.62r, so leaves 0 to 6 go from 255° to 153°.
        // The right branch uses π minus that angle, mirroring across the up axis.
        double deg = Math.toRadians(255 - t * 17);
        double ang = side < 0 ? deg : Math.PI - deg;
        return c.m_82549_(medio.m_82490_(Math.cos(ang) * r * 0.62)).m_82549_(up.m_82490_(Math.sin(ang) * r * 0.62));
    }

    /** 桂叶：根→尖的菱形面片。 */
    private static void leaf(VictoryBrush br, Vec3 base, Vec3 tip, Vec3 binormal, double halfWidth, int rgb, float alpha) {
        Vec3 dir = tip.m_82546_(base);
        // Skips a leaf with zero length or no visible alpha; the cross product below would have no
        // direction.
        if (dir.m_82556_() < 1e-8 || alpha <= 0.003f) return;
        // w is perpendicular to both the leaf direction and the binormal. If the two are parallel
        // there is no width direction and the leaf is skipped.
        Vec3 w = dir.m_82537_(binormal);
        if (w.m_82556_() < 1e-8) return;
        w = w.m_82541_().m_82490_(halfWidth);
        Vec3 mid = base.m_165921_(tip, 0.45);
        // Diamond of four points: half-alpha base, two widened points at 45% of the length, and a
        // white tip.
        br.quad(br.glow, base, rgb, alpha * 0.5f, mid.m_82549_(w), rgb, alpha, tip, 0xFFFFFF, alpha, mid.m_82546_(w), rgb, alpha);
    }

    private static Vec3 sealStamp(VictoryDivineAspectRenderer.Frame f) {
        // Resting place of the seal: 9 ahead of the feet, lifted 0.06 above the ground.
        // tickVictorMark uses the same point.
        return f.feet().m_82549_(forward(f).m_82490_(9)).m_82520_(0, 0.06, 0);   // 封印落地处
    }

    /**
     * Before the first phase, the seal hangs upright in front of and above the caster. In the
     * first phase, it flips down onto the ground by t1 = 3.2, then cools and fades. In the second
     * phase, a large seal spreads from the feet.
     */
    static void renderVictorMark(VictoryDivineAspectRenderer.Frame f) {
        VictoryBrush br = f.brush();
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        double r = 2.2;
        double spin = f.now() * (0.01 + 0.03 * f.heat());
        Vec3 leaveP = f.feet().m_82549_(fwd.m_82490_(6)).m_82520_(0, 5.0, 0);   // 悬于前上方
        if (!f.first()) {
            float pulse = 0.85f + 0.15f * Mth.m_14031_((float) (f.now() * 0.3));
            // The seal's radius grows from 0.8r to r as it forms. Its alpha pulses only in
            // proportion to heat.
            drawSeal(br, leaveP, rt, UP, r * (0.8 + 0.2 * f.form()), f.form(), f.fade() * (0.7f + 0.3f * f.heat() * pulse), SEAL, spin);
            return;
        }
        double t1 = f.t1();
        Vec3 stamp = sealStamp(f);
        // The drop lasts from t1 = 0 to 3.2. easeIn moves the seal slowly at first, then faster
        // toward the ground.
        float easeIn = VictoryBrush.easeIn(VictoryBrush.span(t1, 0.0, 3.2));
        if (easeIn < 1f) {
            // 封印从空中翻转落向地面
            Vec3 at = leaveP.m_165921_(stamp, easeIn);
            double tiltAng = easeIn * Math.PI * 0.5;
            // The face tilts by up to 90°, from UP to fwd, so when easeIn reaches 1 the seal lies
            // flat in the rt/fwd ground plane.
            Vec3 flat = UP.m_82490_(Math.cos(tiltAng)).m_82549_(fwd.m_82490_(Math.sin(tiltAng)));
            drawSeal(br, at, rt, flat, r * (1 + 0.3 * easeIn), 1f, f.fade(), SEAL, spin);
            return;
        }
        double t = t1 - 3.2;
        // 落定后颜色逐渐变暗、淡出
        int glowH = VictoryBrush.ramp(1f - (1f - VictoryBrush.span(t, 0, 30)),
            0xFFFFFF, 0xFFD27A, 0xE08A3A, 0xA0501A);
        float k = f.fade() * (1 - VictoryBrush.smooth(VictoryBrush.span(t, 20, 30)));
        // In the second phase the landed seal briefly brightens by up to 1.8×, then fades out over
        // t2 4..10.
        if (f.second()) k = k * (1f + 0.8f * VictoryBrush.envelope(f.t2(), 6, 0.5, 5.0))
            * (1 - VictoryBrush.smooth(VictoryBrush.span(f.t2(), 4, 10)));
        drawSeal(br, stamp, rt, fwd, r * 1.3, 1f, k, glowH, spin * 0.3);
        // 落地冲击环
        float shk = VictoryBrush.span(t, 0, 8);
        if (shk < 1f) {
            br.groundCircle(br.glow, stamp, r * 1.3 + VictoryBrush.easeOut(shk) * 4, 0.25, SEAL_BRIGHT, 0.7f * (1 - shk) * f.fade());
            br.sprite(br.glow, stamp.m_82520_(0, 0.5, 0), 3.5, SEAL_BRIGHT, 0.4f * (1 - shk) * f.fade());
        }
        // The large seal grows from radius 1.5 to 14 over t2 0.5..9 and fades as it grows.
        if (f.second()) {    // 脚下扩散的大封印
            float bd = VictoryBrush.span(f.t2(), 0.5, 9);
            if (bd > 0 && bd < 1) drawSeal(br, f.feet().m_82520_(0, 0.06, 0), rt, fwd, 1.5 + VictoryBrush.easeOut(bd) * 12.5, 1f, (1 - bd) * f.fade() * 0.8f, SEAL, spin);
        }
    }

    /**
     * Plays the formed sound once the seal is fully formed. It fires the landing effects at t1 =
     * 3.2, when renderVictorMark finishes the drop, and a second sound at t2 = 0.5, when the large
     * seal starts.
     */
    static void tickVictorMark(VictoryDivineAspectRenderer.Frame f) {
        if (!f.first()) {
            if (f.form() >= 0.999f && f.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(f.feet().m_82520_(0, 5.0, 0), SoundEvents.f_276532_, 1.2f, 0.8f);
            }
            return;
        }
        // 封印落地
        if (f.t1() >= 3.2 && f.cast().fire(EVT_A)) {
            Vec3 p = sealStamp(f);
            VictoryDivineAspectRenderer.sound(p, SoundEvents.f_11668_, 1f, 0.6f);
            // 24 dust motes start on a ring of radius 2.6 around the stamp and drift outward.
            for (int i = 0; i < 24; i++) {                    // 一圈向外扩散的尘
                double a = RANDOM.m_188500_() * 6.2831855F;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                VictoryMotes.spawn(0, p.m_82549_(dir.m_82490_(2.6)), dir.m_82490_(0.08).m_82520_(0, 0.02, 0),
                    0.35f, 1.1f, 0x6A5A48, 0.3f, 30, false).physics(0.92f, 0.0f);
            }
            VictoryUltimateRenderer.burst(p.m_82520_(0, 0.3, 0), 20, 0.2, SEAL_BRIGHT, SEAL, 14);
        }
        if (f.second() && f.t2() >= 0.5 && f.cast().fire(EVT_B)) {
            VictoryDivineAspectRenderer.sound(f.feet(), SoundEvents.f_11699_, 1.4f, 0.5f);
        }
    }

    // ==================== 战誓双剑 ====================
    private static final VictoryGreatsword.Palette OATH =
        new VictoryGreatsword.Palette(0xB88A48, 0xE8D6A8, 0xFFF8E8, 0xFFFFFF, 0xC0904A, 0xFFF0C8);
    /**
     * OATH_REACH is the blade reach passed to VictoryGreatsword.draw, and OATH_SCALE its size
     * factor.
     */
    private static final double OATH_REACH = 5.0, OATH_SCALE = 0.5;
    /**
     * Sun wheel colours; CROWN is used by the coronation effect.
     */
    private static final int SUN = 0xFFB23A, SUN_CORE = 0xFFF6D6, CROWN = 0xFFD060;

    /**
     * Pose of one sword: grip position, blade direction, blade flat side, how much of the blade is
     * shown, and its alpha.
     */
    private record OathPose(Vec3 grip, Vec3 axis, Vec3 flat, float reveal, float alpha) {}

    /** 第 side 侧（±1）那把剑的姿态：胸前举剑 → 插向前方地面 → 抽身飞离。 */
    private static OathPose oathPose(VictoryDivineAspectRenderer.Frame f, int side) {
        // Render and tick both rebuild poses from the Frame each call, so nothing is stored
        // between frames.
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        Vec3 chest = f.feet().m_82520_(0, 3.6, 0).m_82549_(fwd.m_82490_(1.2));
        // At rest the blade points up and tilts 0.75 outward toward its own side.
        Vec3 wpRest = UP.m_82549_(rt.m_82490_(side * 0.75)).m_82549_(fwd.m_82490_(0.1)).m_82541_();
        // The grip sits 2 below the chest point along the resting blade.
        Vec3 vm0 = chest.m_82546_(wpRest.m_82490_(2.0));
        // The landing direction is almost straight down, with a slight lean sideways and forward.
        Vec3 landMd = UP.m_82490_(-1).m_82549_(rt.m_82490_(side * 0.18)).m_82549_(fwd.m_82490_(0.12)).m_82541_();
        // Each landing point is 8 ahead, 2.4 to the side and 0.5 below foot level.
        Vec3 vmLand = f.feet().m_82549_(fwd.m_82490_(8)).m_82549_(rt.m_82490_(side * 2.4)).m_82520_(0, -0.5, 0);
        // The grip ends 5.0 back along the landing direction, the same length as OATH_REACH.
        Vec3 vm0L = vmLand.m_82546_(landMd.m_82490_(5.0));
        if (f.first()) {
            double t = f.t1();
            // 弧线飞向落点，剑尖转而朝下
            float eAim = VictoryBrush.easeInOut(VictoryBrush.span(t, 0.4, 3.1));
            // A lift of sin(eAim·π)·3 arcs the flight, peaking 3 units up halfway and returning to
            // 0 at landing.
            Vec3 grip = vm0.m_165921_(vm0L, eAim).m_82520_(0, Math.sin(eAim * Math.PI) * 3.0, 0);
            Vec3 axis = wpRest.m_165921_(landMd, VictoryBrush.smooth(eAim)).m_82541_();
            Vec3 cross = fwd.m_82537_(axis);
            // When the blade axis lines up with fwd, the cross product is near zero, so rt is used
            // for the flat side instead.
            Vec3 flat = cross.m_82556_() < 1e-4 ? rt : cross.m_82541_();
            float alpha = f.fade() * (1f - VictoryBrush.smooth(VictoryBrush.span(t, 30, 24)));
            if (f.second()) {
                // 拔起并向两侧飞散淡出
                float peel = VictoryBrush.easeIn(VictoryBrush.span(f.t2(), 0.5, 8));
                grip = grip.m_82520_(0, peel * 6.0, 0).m_82549_(rt.m_82490_(side * peel * 5.0));
                alpha *= (1f - peel);
            }
            return new OathPose(grip, axis, flat, 1f, alpha);
        }
        // 起手：从身侧升至胸前
        float lerp = f.form();
        // During build-up the grip moves from beside and behind the hip toward vm0. The blade
        // reveals from form ≈ 0.13 to ≈ 0.8.
        Vec3 grip = f.feet().m_82520_(0, 1.5, 0).m_82549_(rt.m_82490_(side * 0.6)).m_82546_(fwd.m_82490_(0.8))
            .m_165921_(vm0, VictoryBrush.easeOut(lerp));
        return new OathPose(grip, wpRest, fwd.m_82537_(wpRest).m_82541_(), VictoryBrush.smooth(lerp * 1.5f - 0.2f), f.fade());
    }

    /**
     * Draws both swords from oathPose. Before the first phase it adds chest rings. In the first
     * phase it adds impact effects at the landing points.
     */
    static void renderBattleOath(VictoryDivineAspectRenderer.Frame f) {
        VictoryBrush br = f.brush();
        float H = f.heat();
        for (int side = -1; side <= 1; side += 2) {
            OathPose p = oathPose(f, side);
            // Fully faded swords are skipped.
            if (p.alpha <= 0.003f) continue;
            VictoryGreatsword.draw(br, p.grip, p.axis, p.flat, OATH_REACH, OATH_SCALE, p.reveal,
                0.4f + 0.6f * H, p.alpha * 0.9f, f.now(), OATH);
        }
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        // 起手：胸前双环与星芒
        if (!f.first()) {
            Vec3 chest = f.feet().m_82520_(0, 3.6, 0).m_82549_(fwd.m_82490_(1.2));
            // The rings start at form 0.375 and are fully drawn at form 1.
            float k = VictoryBrush.smooth(f.form() * 1.6f - 0.6f) * f.fade();
            double spin = f.now() * 0.05;
            br.circle(br.glow, chest, rt, UP, 0.55, 0.05, spin, spin + 6.2831855F * k, 0xFFF3D0, 0.85f * k);
            br.circle(br.glow, chest, rt, UP, 0.8, 0.03, -spin, -spin + 6.2831855F * k, 0xD8A860, 0.6f * k);
            br.glint(br.glow, chest, 0.9 * k, 4, Math.PI / 4, 0xFFFFFF, 0.8f * k * (0.6f + 0.4f * H));
            return;
        }
        // t is time since the swords hit the ground at t1 = 3.1.
        double t = f.t1() - 3.1;
        // 插剑处的冲击环与底光
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = f.feet().m_82549_(fwd.m_82490_(8)).m_82549_(rt.m_82490_(side * 2.4)).m_82520_(0, 0.05, 0);
            float e = VictoryBrush.span(t, 0, 8);
            // The impact ring grows from radius 0.4 to 3.0 over 8 time units.
            if (t >= 0 && e < 1f) br.groundCircle(br.glow, root, 0.4 + VictoryBrush.easeOut(e) * 2.6, 0.2, 0xFFF3D0, 0.7f * (1 - e) * f.fade());
            if (t >= 0) {
                float k = f.fade() * (1 - VictoryBrush.smooth(VictoryBrush.span(f.t1(), 30, 24)));
                br.groundDisc(br.glow, root, 1.1, 0xE0A850, 0.25f * k, 0.0f);
            }
        }
        // The link between the swords shows only in the first phase, not after the second begins.
        if (t >= 0 && !f.second()) {     // 两剑之间的连线
            Vec3 b0 = f.feet().m_82549_(fwd.m_82490_(8)).m_82549_(rt.m_82490_(-2.4)).m_82520_(0, 1.2, 0);
            Vec3 b1 = f.feet().m_82549_(fwd.m_82490_(8)).m_82549_(rt.m_82490_(2.4)).m_82520_(0, 1.2, 0);
            float k = VictoryBrush.envelope(t, 40, 2, 20) * f.fade();
            br.line(br.glow, b0, b1, 0.04, 0xFFF3D0, 0.7f * k);
        }
    }

    /**
     * Plays the formed sound when the swords finish forming. At t1 = 3.1 it plays an impact sound,
     * 12 dust motes and a burst at each sword.
     */
    static void tickBattleOath(VictoryDivineAspectRenderer.Frame f) {
        if (!f.first()) {
            if (f.form() >= 0.999f && f.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(f.feet().m_82520_(0, 3.6, 0), SoundEvents.f_11679_, 1.2f, 0.7f);
            }
            return;
        }
        Vec3 fwd = forward(f), rt = VictoryBrush.right(fwd);
        // 双剑插地
        if (f.t1() >= 3.1 && f.cast().fire(EVT_A)) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 pin = f.feet().m_82549_(fwd.m_82490_(8)).m_82549_(rt.m_82490_(side * 2.4)).m_82520_(0, 0.1, 0);
                VictoryDivineAspectRenderer.sound(pin, SoundEvents.f_12515_, 1.4f, 0.6f);
                for (int i = 0; i < 12; i++) {
                    double a = RANDOM.m_188500_() * 6.2831855F;
                    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    VictoryMotes.spawn(0, pin.m_82549_(dir.m_82490_(0.4)),
                        dir.m_82490_(0.07).m_82520_(0, 0.02, 0), 0.25f, 0.8f, 0x6A5A48, 0.3f, 26, false).physics(0.9f, 0.0f);
                }
                VictoryUltimateRenderer.burst(pin.m_82520_(0, 0.4, 0), 10, 0.15, 0xFFF8E8, 0xE0A850, 12);
            }
        }
    }

    // ==================== 日轮 ====================
    /** 日轮：光晕 + 双环 + 实心轮毂 + 12 辐条 + 24 道外缘光芒。 */
    private static void drawWheel(VictoryBrush br, Vec3 c, Vec3 medio, Vec3 up, double scale, double spin, float progress, float alpha, float heat) {
        if (alpha <= 0.003f || scale <= 0.01) return;
        br.halo(br.glow, c, scale * 0.3, scale * 1.9, SUN, 0.22f * alpha * (0.6f + 0.4f * heat), 0xFF6A1A, 0f);
        // As in drawSeal, the rings are fully drawn at progress ≈ 0.83.
        double ring = 6.2831855F * VictoryBrush.clamp01(progress * 1.2f);
        br.circle(br.glow, c, medio, up, scale, 0.12 * scale / 2.4, spin, spin + ring, SUN, 0.9f * alpha);
        br.circle(br.glow, c, medio, up, scale * 0.82, 0.05, -spin, -spin + ring, SUN_CORE, 0.7f * alpha);   // 反向内圈
        br.disc(br.glow, c, medio, up, scale * 0.26, SUN_CORE, 0.9f * alpha, SUN, 0.3f * alpha);
        // Spokes grow from 0.28·scale to 0.82·scale between progress 0.3 and 0.7.
        float em = VictoryBrush.smooth((progress - 0.3f) / 0.4f);
        for (int i = 0; i < 12; i++) {
            double a = spin + i * 6.2831855F / 12.0;
            Vec3 rd = medio.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            br.line(br.glow, c.m_82549_(rd.m_82490_(scale * 0.28)), c.m_82549_(rd.m_82490_(scale * (0.28 + 0.54 * em))),
                0.05 * scale / 2.4, 0.035 * scale / 2.4, SUN_CORE, 0.8f * alpha, SUN, 0.6f * alpha);
        }
        // 外缘光芒，长短交错，反向旋转
        float fling = VictoryBrush.smooth((progress - 0.55f) / 0.4f);
        for (int j = 0; j < 24; j++) {
            // Rays sit half a step between spoke positions and turn backward at 0.6 of the spin
            // speed.
            double a = -spin * 0.6 + (j + 0.5) * 6.2831855F / 24.0;
            Vec3 rd = medio.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            // Even rays reach 0.42·scale past the rim and odd rays 0.24·scale. At heat 1 both are
            // 25% longer.
            double len = scale * 1.04 + ((j & 1) == 0 ? 0.42 : 0.24) * scale * fling * (1.0 + 0.25 * heat);
            br.line(br.glow, c.m_82549_(rd.m_82490_(scale * 1.04)), c.m_82549_(rd.m_82490_(len)), 0.09 * scale / 2.4, 0, SUN_CORE, 0.85f * alpha, SUN, 0);
        }
    }

    /**
     * Before the first phase, and early in it, the wheel grows at the sword tip. From t1 = 3.0, or
     * once tf() or the second phase marks it fixed, the wheel on the ground is drawn. The
     * sword-tip wheel is also drawn when a pose exists, or a wheel flying off after t2 > 4.
     */
    static void renderSunWheel(VictoryDivineAspectRenderer.Frame f) {
        VictoryBrush br = f.brush();
        VictoryCast cast = f.cast();
        double spin = f.now() * (0.03 + 0.12 * f.heat());
        VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(cast, f.now(), f.partial());
        // NaN in tf() means no fixed time, so only a non-negative tf() or the second phase counts
        // as fixed.
        boolean fixed = f.second() || (!Double.isNaN(f.tf()) && f.tf() >= 0);
        // !(t1 < 3.0) is also true when t1 is NaN, which then takes the landing branch.
        if (f.first() && (!(f.t1() < 3.0) || fixed)) {
            Vec3 fwd = forward(f);
            if (fixed && (!f.second() || !(f.t2() < 0))) {
                renderSunLanding(f, br, fwd, spin);
                // Without a sword pose and outside the second phase, only the ground wheel is
                // drawn.
                if (pose == null && !f.second()) return;
                double tt2 = f.second() ? f.t2() : -1;
                if (tt2 >= 0 && tt2 > 4.0) {
                    // 横扫后日轮沿侧向飞离
                    double tt = tt2 - 4.0;
                    Vec3 sweepDir = VictoryUltimateRenderer.sweepAxis(f.secondForward(), VictoryUltimateRenderer.SWEEP_HALF_ANGLE);
                    // sideA is horizontal and perpendicular to the sweep direction. The flying
                    // wheel drifts along it, and its face lies in the sideA/UP plane.
                    Vec3 sideA = UP.m_82537_(sweepDir).m_82541_().m_82490_(-1);
                    // The wheel starts 17.4 along the sweep and 1.45 above the feet. Per unit of
                    // tt it drifts 1.2 sideways and 0.6 further along, fading out over 10 units.
                    Vec3 c = f.feet().m_82520_(0, 1.45, 0).m_82549_(sweepDir.m_82490_(17.4)).m_82549_(sideA.m_82490_(tt * 1.2)).m_82549_(sweepDir.m_82490_(tt * 0.6));
                    float k = f.fade() * (1 - VictoryBrush.smooth(VictoryBrush.span(tt, 0, 10)));
                    drawWheel(br, c, sideA, UP, 1.8, spin * 3.0, 1f, k, 1f);
                    return;
                }
                if (pose == null) return;
                // 剑尖前方的竖直日轮
                Vec3 planeN = new Vec3(pose.axis().f_82479_, 0, pose.axis().f_82481_).m_82541_();
                Vec3 medio = UP.m_82537_(planeN).m_82541_();
                // The centre sits 1.8 beyond the revealed length of the blade.
                double u = pose.reach() * pose.reveal() + 1.8;
                Vec3 c = pose.grip().m_82549_(pose.axis().m_82490_(u));
                float glowE = VictoryBrush.easeOut(VictoryBrush.clamp01(pose.reveal()));
                // Scale, progress and glow all follow the blade's reveal. Spin triples once the
                // second phase has started.
                drawWheel(br, c, medio, UP, 1.8 * glowE, spin * (tt2 >= 0 ? 3.0 : 1.0), glowE, f.fade(), pose.heat());
                return;
            }
            renderSunLanding(f, br, fwd, spin);
            return;
        }
        if (pose == null) return;
        // 起手：剑尖处展开的日轮
        double u = pose.reach() * pose.reveal() + 1.9;
        Vec3 c = pose.grip().m_82549_(pose.axis().m_82490_(u));
        drawWheel(br, c, pose.flat(), pose.axis(), 2.4 * (0.5 + 0.5 * f.form()), spin, f.form(), f.fade(), f.heat());
    }

    /** 劈落终点前方的地面落点。 */
    private static Vec3 sunLandingPoint(VictoryDivineAspectRenderer.Frame f, Vec3 fwd) {
        // Distance is 0.7 + 17.5·sin(fallEndAngle) + 1.5. For an angle of π/2 the point would be
        // 19.7 ahead.
        double dist = 0.7 + 17.5 * Math.sin(VictoryUltimateRenderer.fallEndAngle()) + 1.5;
        return f.feet().m_82549_(fwd.m_82490_(dist)).m_82520_(0, 0.06, 0);
    }

    /** 落地日轮：平铺地面的日轮、放射光带与上冲光柱。 */
    private static void renderSunLanding(VictoryDivineAspectRenderer.Frame f, VictoryBrush br, Vec3 fwd, double spin) {
        // Draws only during the 40 time units after landing at t1 = 3.0.
        double t = f.t1() - 3.0;
        if (t < 0 || t > 40) return;
        Vec3 medio = VictoryBrush.right(fwd);
        Vec3 tr = sunLandingPoint(f, fwd);
        float k = f.fade() * (1 - VictoryBrush.smooth(VictoryBrush.span(t, 12, 26)));
        // The ground wheel grows from scale 2.4 to 3.8 over the first 3 units. The heat argument
        // falls from 1 to 0 over 20 units, shrinking its extra ray length.
        double scale = Mth.m_14139_(VictoryBrush.easeOut(VictoryBrush.span(t, 0, 3)), 2.4, 3.8);
        drawWheel(br, tr, medio, fwd, scale, spin * 0.4, 1f, k, 1f - VictoryBrush.span(t, 0, 20));
        // 地面放射光带，每三条一长
        float e = VictoryBrush.easeOut(VictoryBrush.span(t, 0, 6));
        float tk = (1 - VictoryBrush.span(t, 2, 14)) * f.fade();
        // 24 strips start at the wheel rim. Every third strip extends 9 and the rest 5, all
        // growing over 6 units.
        for (int i = 0; i < 24; i++) {
            double a = i * 6.2831855F / 24.0;
            Vec3 rd = medio.m_82490_(Math.cos(a)).m_82549_(fwd.m_82490_(Math.sin(a)));
            double len = (i % 3 == 0 ? 9.0 : 5.0) ;
            br.groundStrip(br.glow, tr.m_82549_(rd.m_82490_(scale)), tr.m_82549_(rd.m_82490_(scale + len * e)),
                0.2, 0, SUN_CORE, 0.7f * tk, SUN, 0);
        }
        // 中心上冲光柱：外宽内亮
        float glow = VictoryBrush.envelope(t, 18, 1, 14) * f.fade();
        // The light column shoots up to 16 over 4 units. It is drawn twice: a wide dim pass and a
        // narrow bright core.
        Vec3 top = tr.m_82520_(0, 16.0 * VictoryBrush.easeOut(VictoryBrush.span(t, 0, 4)), 0);
        br.line(br.glow, tr, top, scale * 0.5, 0.3, SUN, 0.35f * glow, SUN, 0);
        br.line(br.glow, tr, top, scale * 0.15, 0.05, SUN_CORE, 0.8f * glow, SUN_CORE, 0);
    }

    /**
     * Uses a partial tick of 1 to build the sword pose. Sparks, the formed sound, the landing at
     * t1 = 3.0 and the fly-off at t2 = 4.0 match the timing in renderSunWheel.
     */
    static void tickSunWheel(VictoryDivineAspectRenderer.Frame f) {
        VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(f.cast(), f.now(), 1f);
        if (!f.first()) {
            // 起手：日轮边缘飞出火星
            if (pose != null && f.form() > 0.5f) {
                if (RANDOM.m_188501_() < 0.5f) {
                    Vec3 c = pose.grip().m_82549_(pose.axis().m_82490_(pose.reach() * pose.reveal() + 1.9));
                    double a = RANDOM.m_188500_() * 6.2831855F;
                    // Sparks start on a radius-2.5 circle in the same flat/axis plane as the
                    // sword-tip wheel and move outward.
                    Vec3 dir = pose.flat().m_82490_(Math.cos(a)).m_82549_(pose.axis().m_82490_(Math.sin(a)));
                    VictoryMotes.light(c.m_82549_(dir.m_82490_(2.5)), dir.m_82490_(0.05), 0.1f, 0.03f, SUN_CORE, 0.8f, 14).fadeTo(SUN);
                }
            }
            if (f.form() >= 0.999f && f.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(f.feet().m_82520_(0, 18.0, 0), SoundEvents.f_11739_, 1.4f, 0.9f);
            }
            return;
        }
        // 日轮落地
        if (f.t1() >= 3.0 && f.cast().fire(EVT_A)) {
            Vec3 fwd = forward(f);
            Vec3 tr = sunLandingPoint(f, fwd);
            VictoryDivineAspectRenderer.sound(tr, SoundEvents.f_11874_, 1.6f, 0.5f);
            VictoryDivineAspectRenderer.sound(tr, SoundEvents.f_11705_, 1.2f, 0.6f);
            VictoryUltimateRenderer.burst(tr.m_82520_(0, 0.5, 0), 36, 0.35, SUN_CORE, SUN, 18);
        }
        if (f.second() && f.t2() >= 4.0 && f.cast().fire(EVT_B)) {
            VictoryDivineAspectRenderer.sound(f.feet(), SoundEvents.f_11874_, 1.4f, 0.8f);
        }
    }

    // ==================== 加冕 ====================
    private static final int[] JEWELS = {0xFF4A6A, 0x5A8AFF, 0x4AE08A, 0xFFFFFF, 0xFF4A6A};

    /** 头顶王冠中心，微微上下浮动。 */
    private static Vec3 crownCenter(VictoryDivineAspectRenderer.Frame f) {
        // Bobs ±0.08 around 3.2 above the feet.
        return f.feet().m_82520_(0, 3.2 + 0.08 * Math.sin(f.now() * 0.1), 0);
    }

    /** 第 i 颗宝石在前方地面的落点。 */
    private static Vec3 jewelTarget(VictoryDivineAspectRenderer.Frame f, int i) {
        Vec3 fwd = forward(f);
        // Jewels land in a line ahead of the caster at 4, 7.5, 11, 14.5 and 18.
        return f.feet().m_82549_(fwd.m_82490_(4.0 + i * 3.5)).m_82520_(0, 0.06, 0);
    }

    /**
     * Before the first phase, six beams rise from the ground into a forming crown. In the first
     * phase the crown shrinks away while five jewels fly out to the ground in turn. In the second
     * phase a large ring spreads from the caster.
     */
    static void renderCoronation(VictoryDivineAspectRenderer.Frame f) {
        VictoryBrush br = f.brush();
        forward(f);
        Vec3 c = crownCenter(f);
        float k = f.fade();
        double spin = f.now() * 0.015;
        float shieldK = 1f;
        float rootK = k;
        // 宝石飞出后王冠缩小消失
        if (f.first()) shieldK = 1f - VictoryBrush.easeIn(VictoryBrush.span(f.t1(), 2.0, 6.0));
        float form = f.form();
        if (!f.first()) {
            // 起手：六道光从地面汇聚到王冠
            for (int i = 0; i < 6; i++) {
                // Six beam feet are spaced 60° apart on a radius of 4.5, turned by 0.3 rad.
                double a = i * 6.2831855F / 6.0 + 0.3;
                Vec3 foot = f.feet().m_82520_(Math.cos(a) * 4.5, 0.05, Math.sin(a) * 4.5);
                float riseE = VictoryBrush.easeOut(VictoryBrush.span(form, i * 0.05, 0.5));
                Vec3 r = foot.m_165921_(c, riseE);
                // Beams dim by up to 60% as form goes from 0.75 to 1.
                float ck = k * (1f - VictoryBrush.smooth((form - 0.75f) / 0.25f) * 0.6f);
                br.line(br.glow, foot, r, 0.05, 0.03, 0xFFF3D0, 0.7f * ck, CROWN, 0.8f * ck);
                br.groundCircle(br.glow, foot, 0.35, 0.05, CROWN, 0.6f * ck * riseE);
            }
        }
        if (shieldK > 0.01f) {
            // 王冠：底环 + 高低交错的冠尖，尖上镶宝石
            float crownK = VictoryBrush.smooth((form - 0.4f) / 0.45f);
            double rr = 0.95 * shieldK;
            int step = 8;
            Vec3 prev = null;
            // Seventeen points with a π/8 step close the full ring, the last point meeting the
            // first. Even points 0 to 14 hold 8 tips. Points divisible by 4 are tall (0.75) and
            // the rest short (0.48).
            for (int i = 0; i <= step * 2; i++) {
                double a = spin + i * (Math.PI / step);
                Vec3 p = c.m_82520_(Math.cos(a) * rr, 0, Math.sin(a) * rr);
                if (prev != null) br.line(br.glow, prev, p, 0.05, CROWN, 0.9f * rootK * crownK);
                prev = p;
                if ((i & 1) == 0 && i < step * 2) {
                    double spike = ((i & 3) == 0) ? 0.75 : 0.48;
                    Vec3 tip = p.m_82520_(0, spike * shieldK * crownK, 0);
                    br.line(br.glow, p, tip, 0.045, 0.02, CROWN, 0.9f * rootK, 0xFFF3D0, 0.9f * rootK);
                    int cg = JEWELS[(i / 2) % JEWELS.length];
                    br.sprite(br.glow, tip, 0.13 * shieldK, cg, 0.9f * rootK * crownK);
                }
            }
            // 略高一层的第二道环 + 冠心光晕
            Vec3[] arc = new Vec3[step * 2 + 1];
            for (int i = 0; i <= step * 2; i++) {
                double a = spin + i * (Math.PI / step);
                arc[i] = c.m_82520_(Math.cos(a) * rr, 0.22 * shieldK, Math.sin(a) * rr);
            }
            for (int i = 0; i < step * 2; i++) br.line(br.glow, arc[i], arc[i + 1], 0.03, 0xFFF3D0, 0.6f * rootK * crownK);
            br.sprite(br.glow, c.m_82520_(0, 0.3, 0), 1.6 * shieldK, CROWN, 0.18f * rootK * (0.6f + 0.4f * f.heat()));
        }
        // The jewel flight and rings below belong only to the first phase.
        if (!f.first()) return;
        double t = f.t1();
        // 五颗宝石依次从王冠飞向前方地面，落地后留下小光环
        for (int i = 0; i < 5; i++) {
            // Each jewel launches 0.4 after the previous one, and each flight takes 3.0. Jewel 4
            // lands at t1 = 4.6.
            double tj = t - 0.4 * i;
            if (tj < 0) continue;
            Vec3 to = jewelTarget(f, i);
            float fly = VictoryBrush.easeInOut(VictoryBrush.span(tj, 0, 3.0));
            int jc = JEWELS[i];
            if (fly < 1f) {
                // Jewels leave 0.6 above the crown centre. Their arcs peak higher for later
                // jewels: 2.0 up to 3.6.
                Vec3 p = c.m_82520_(0, 0.6, 0).m_165921_(to, fly).m_82520_(0, Math.sin(fly * Math.PI) * (2.0 + i * 0.4), 0);
                br.sprite(br.glow, p, 0.3, jc, 0.9f * k);
                br.glint(br.glow, p, 0.6, 4, tj, 0xFFFFFF, 0.8f * k);
            } else {
                // After landing, a jewel's ring grows from radius 0.4 to 1.2 over 4 units with
                // five upright posts, then fades between 10 and 20.
                double fall = tj - 3.0;
                float fallK = k * (1f - VictoryBrush.smooth(VictoryBrush.span(fall, 10, 20)));
                float ll = VictoryBrush.easeOut(VictoryBrush.span(fall, 0, 4));
                br.groundCircle(br.glow, to, 0.4 + ll * 0.8, 0.06, CROWN, 0.8f * fallK);
                for (int p5 = 0; p5 < 5; p5++) {
                    double pa = p5 * 6.2831855F / 5.0 + spin;
                    Vec3 pp = to.m_82520_(Math.cos(pa) * (0.4 + ll * 0.8), 0, Math.sin(pa) * (0.4 + ll * 0.8));
                    br.line(br.glow, pp, pp.m_82520_(0, 0.7 * ll, 0), 0.04, 0.01, CROWN, 0.8f * fallK, 0xFFF3D0, 0.3f * fallK);
                }
                br.sprite(br.glow, to.m_82520_(0, 0.3, 0), 0.5, jc, 0.7f * fallK);
            }
        }
        // 身周的小环；second 时被向外扩散的大环取代
        float iceAt = VictoryBrush.smooth(VictoryBrush.span(t, 3.0, 5.0)) * (1 - VictoryBrush.smooth(VictoryBrush.span(t, 24, 24))) * f.fade();
        Vec3 slamC = f.feet().m_82520_(0, 2.25, 0);
        if (f.second()) {
            // The large ring grows from radius 0.55 to 14.05 over t2 0.5..8, with line width and
            // fade growing together.
            float kpe = VictoryBrush.span(f.t2(), 0.5, 8.0);
            double rad = 0.55 + VictoryBrush.easeOut(kpe) * 13.5;
            float sk = k * (1 - kpe);
            Vec3 floor = f.feet().m_82520_(0, 1.2, 0);
            br.groundCircle(br.glow, floor, rad, 0.12 + kpe * 0.4, CROWN, 0.8f * sk);
            for (int p6 = 0; p6 < 16; p6++) {
                double pa = p6 * 6.2831855F / 16.0;
                Vec3 spot = floor.m_82520_(Math.cos(pa) * rad, 0, Math.sin(pa) * rad);
                // Sixteen posts stand on the expanding ring, alternating between heights 1.2 and
                // 0.7.
                br.line(br.glow, spot, spot.m_82520_(0, (p6 & 1) == 0 ? 1.2 : 0.7, 0), 0.06, 0, 0xFFF3D0, 0.8f * sk, CROWN, 0);
            }
            // As the large ring expands, the small body ring fades out.
            iceAt *= (1 - kpe);
        }
        if (iceAt > 0.003f) br.groundCircle(br.glow, slamC, 0.55, 0.05, 0xFFF3D0, 0.8f * iceAt);
    }

    /**
     * Before the first phase, each tick has a 40% chance, once form passes 0.3, to spawn dust
     * around the crown. In the first phase, jewel i fires EVT_A + i at t1 = 3.0 + 0.4i, the moment
     * renderCoronation lands it. Each jewel's sound is higher in pitch, from 0.9 up to 1.3.
     */
    static void tickCoronation(VictoryDivineAspectRenderer.Frame f) {
        if (!f.first()) {
            // 起手：王冠周围飘起光尘
            if (f.form() > 0.3f && RANDOM.m_188501_() < 0.4f) {
                VictoryMotes.spawn(3,
                    crownCenter(f).m_82520_((RANDOM.m_188500_() - 0.5) * 2, RANDOM.m_188500_() * 0.9, (RANDOM.m_188500_() - 0.5) * 2),
                    new Vec3(0, 0.01, 0), 0.18f, 0.04f, 0xFFF3D0, 0.8f, 14, true);
            }
            if (f.form() >= 0.999f && f.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(crownCenter(f), SoundEvents.f_11700_, 1.2f, 1.2f);
            }
            return;
        }
        // 每颗宝石落地时一声，音高逐颗升高
        for (int i = 0; i < 5; i++) {
            if (f.t1() >= 0.4 * i + 3.0 && f.cast().fire(EVT_A + i)) {
                Vec3 to = jewelTarget(f, i);
                VictoryDivineAspectRenderer.sound(to, SoundEvents.f_144050_, 1.0f, 0.9f + i * 0.1f);
                VictoryUltimateRenderer.burst(to.m_82520_(0, 0.3, 0), 10, 0.15, 0xFFFFFF, JEWELS[i], 12);
            }
        }
    }
}

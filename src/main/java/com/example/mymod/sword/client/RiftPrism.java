/*
 * Draws the prismatic look of a rift as glowing lines, ribbons, triangles, quads and glints
 * through the VictoryBrush taken from the context at the start of every call. A single instance
 * implements the RiftLook hooks for the anchor ring, ready state, swing, cut, trail, hit and
 * burst. Each hook turns its time argument into fade, spread and growth factors through RiftLook
 * helpers and then emits cyan, white and magenta strands over violet fills. The class keeps no
 * mutable state. Motion comes from the time arguments, c.now() and seeded hash values that pick
 * per-element offsets.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Радужный облик разлома: голубые, пурпурные и белые нити с фиолетовой стеклянной подложкой.
 *
 * Палитра спектра берётся из общего {@link VictoryBrush#ramp}.
 */
final class RiftPrism implements RiftLook {

    /**
     * The constructor is private, so this is the only instance, shared by every caller.
     */
    static final RiftPrism INSTANCE = new RiftPrism();

    /**
     * These are 24-bit RGB values. Opacity is never packed in, because every brush call takes a
     * separate alpha.
     */
    static final int CYAN = 0x48F0FF;
    static final int MAGENTA = 0xFF4FD8;
    static final int YELLOW = 0xFFE45A;
    static final int WHITE = 0xFFFFFF;
    static final int VIOLET = 0x8C6BFF;

    private RiftPrism() {
    }

    /** Радужный спектр по дробной части фазы — общий ramp «Победы». */
    static int spectrum(double phase) {
        // Only the fractional part of phase is used, so 1.25 and 0.25 both give ramp position
        // 0.25, and -0.25 gives 0.75. The ramp starts and ends on CYAN, so hues wrap without a
        // seam at whole numbers.
        return VictoryBrush.ramp((float) (phase - Math.floor(phase)),
                CYAN, VIOLET, MAGENTA, YELLOW, CYAN);
    }

    // ── Якорное кольцо: 24 дуги спектра, медленно вращающиеся ──────────────────
    @Override
    public void ring(Ctx c, Vec3 anchor, double radius, double t, float alpha, long seed) {
        VictoryBrush b = c.brush();
        Vec3 pos = anchor.m_82520_(0, 0.05, 0);
        // Зазоры между дугами сужаются по мере роста t.
        float forge = RiftLook.span(t, 0, 17);
        int segs = 24;
        // With forge 0, each of the 24 arcs loses 0.55 of its slot, 0.275 at each end. With forge
        // 1 the gap is zero and the arcs join into a full circle.
        double gap = (1 - forge) * 0.55;
        for (int i = 0; i < segs; i++) {
            // Slot i spans 2π·i/24 to 2π·(i+1)/24, trimmed by half the gap at each end. For
            // example, i=0 with gap 0.55 covers 0.0720 to 0.1898 radians before the c.now()·0.01
            // term that turns all arcs together.
            double a0 = 6.2831855F * (i + gap * 0.5) / segs + c.now() * 0.01;
            double a1 = 6.2831855F * (i + 1 - gap * 0.5) / segs + c.now() * 0.01;
            // Each arc takes its hue from i/24, so the ring runs once through the spectrum.
            b.circle(b.glow, pos, new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, 0.05, a0, a1,
                    spectrum((double) i / segs), 0.5F * alpha);
        }
        // Голубая и пурпурная окружности смещены в разные стороны и сходятся к центру.
        double win = 0.25 * (1 - forge);
        // The two circles take the opposite offsets (win, 0, -win) and (-win, 0, win). win is 0.25
        // at forge 0 and 0 at forge 1, when both circles share pos.
        b.groundCircle(b.glow, pos.m_82520_(win, 0, -win), radius, 0.02, CYAN, 0.35F * alpha);
        b.groundCircle(b.glow, pos.m_82520_(-win, 0, win), radius, 0.02, MAGENTA, 0.35F * alpha);
    }

    // ── Готовность: две тонкие нити, расходящиеся в стороны ────────────────────
    @Override
    public void scabbard(Ctx c, Vec3 mouth, Vec3 axis, Vec3 dir, double size, float alpha) {
        VictoryBrush b = c.brush();
        // Both lines share axis, width and alpha and differ only in color and in which side of
        // mouth the dir·size offset is applied.
        b.line(b.glow, mouth.m_82549_(dir.m_82490_(size)), axis, 0.012, CYAN, 0.7F * alpha);
        b.line(b.glow, mouth.m_82546_(dir.m_82490_(size)), axis, 0.012, MAGENTA, 0.7F * alpha);
    }

    // ── Взмах: три цветные нити по дуге ────────────────────────────────────────
    @Override
    public void draw(Ctx c, Vec3 anchor, Vec3 dir, double reach, double t, boolean reduced, long seed) {
        VictoryBrush b = c.brush();
        Vec3 side = VictoryBrush.right(dir);
        // a0 scales the arc's angular extent over the t window 0.6 to 1.6. fade uses the later
        // window 3.0 to 4.5, and once it reaches zero nothing is drawn.
        float a0 = RiftLook.easeOut(RiftLook.span(t, 0.6, 1.6));
        float fade = 1 - RiftLook.span(t, 3.0, 4.5);
        if (fade <= 0) return;
        int[] colors = {CYAN, WHITE, MAGENTA};
        for (int s = 0; s < 3; s++) {
            int n = 22;
            Vec3[] f = new Vec3[n];
            float[] w = new float[n];
            float[] wa = new float[n];
            int[] col = RiftLook.fill(n, colors[s]);
            // Крайние нити расходятся от средней по мере роста t.
            double fan = 2.0 + (s - 1) * 0.09 * (1 + 2 * RiftLook.span(t, 1.5, 3.0));
            for (int i = 0; i < n; i++) {
                double u = i / (n - 1.0);
                // u runs from 0 to 1 over the 22 points and, with the bounds -1.2 and 1.2, sets
                // the point's angle. The angle is multiplied by a0, so at a0 = 0 every point
                // shares one direction.
                double ang = Mth.m_14139_(u, -1.2, 1.2) * a0;
                // cos(ang)·fan goes along dir and sin(ang)·fan along side, placing the points on
                // an arc around anchor.
                Vec3 p = anchor.m_82549_(dir.m_82490_(Math.cos(ang) * fan))
                        .m_82549_(side.m_82490_(Math.sin(ang) * fan));
                f[i] = p;
                // The middle white strand is drawn thinner than the two colored ones.
                w[i] = s == 1 ? 0.020F : 0.035F;
                // exp(-(1-u)·2.5) is about 0.082 at u=0 and 1 at u=1, so alpha rises from
                // fade·0.357 at the start of the strand to fade·1.0 at its end.
                wa[i] = (float) (fade * (0.30 + 0.7 * Math.exp(-(1 - u) * 2.5)));
            }
            b.ribbon(b.glow, f, n, w, wa, col);
        }
        if (reduced) {
            b.glint(b.glow, anchor.m_82549_(side.m_82490_(2.0)), 1.2 * (1 - RiftLook.span(t, 1.5, 5.0)),
                    6, 0.3, WHITE, 0.8F);
        }
    }

    // ── Разрез: цветные кромки вдоль лезвия и вращающиеся блики ────────────────
    @Override
    public void cut(Ctx c, Vec3 center, Vec3 axis, double reach, CutTime t, int i, long seed, Vec3 flash) {
        VictoryBrush b = c.brush();
        float fade = 1 - t.orphan();
        // slash is a half-length: h0 and h1 sit slash on either side of center along axis, so the
        // cut reaches full length reach when the eased factor is 1.
        double slash = reach * 0.5
                * RiftLook.easeOut(RiftLook.span(t.age(), 0.0, 1.2));
        Vec3 n = RiftLook.facing(axis, center, c.camera());
        // drift is the sideways gap of the colored edges, starting at 0.03 and adding up to 0.05
        // as the cut ages.
        double drift = 0.03 + 0.05 * RiftLook.easeOut(RiftLook.span(t.age(), 0.5, 3.0));

        // После разрыва кромки расходятся, смещаются вдоль оси и гаснут.
        double reach2 = 0;
        float keep = 1;
        if (t.isBroken()) {
            // A broken cut pushes the edges up to 0.25 further apart, slides them up to 0.9 along
            // axis and fades them through keep.
            drift += 0.25 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.0, 5.0));
            reach2 = 0.9 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.0, 6.0));
            keep = 1 - RiftLook.span(t.broken(), 3.0, 6.0);
        }
        float k = fade * keep;
        // Once the combined opacity falls to 0.01 or below, the cut emits no geometry.
        if (k <= 0.01F) return;

        Vec3 h0 = center.m_82546_(axis.m_82490_(slash));
        Vec3 h1 = center.m_82549_(axis.m_82490_(slash));
        // o0 and o1 are exact mirrors, with the signs of both the n and axis parts flipped, so the
        // cyan and magenta edges move apart symmetrically.
        Vec3 o0 = n.m_82490_(drift).m_82549_(axis.m_82490_(reach2));
        Vec3 o1 = n.m_82490_(-drift).m_82549_(axis.m_82490_(-reach2));
        // Голубая и пурпурная кромки по бокам, белая сердцевина и широкое фиолетовое свечение.
        b.line(b.glow, h0.m_82549_(o0), h1.m_82549_(o0), 0.016, CYAN, 0.85F * k);
        b.line(b.glow, h0.m_82549_(o1), h1.m_82549_(o1), 0.016, MAGENTA, 0.85F * k);
        // After a break, the white core fades over broken 0 to 2, faster than the edges.
        b.line(b.glow, h0, h1, 0.010, WHITE,
                k * (t.isBroken() ? 1 - RiftLook.span(t.broken(), 0, 2) : 1));
        b.line(b.glow, h0, h1, 0.14, VIOLET, 0.08F * k);

        // Блики вдоль разреза поочерёдно по обе стороны; после разрыва они разлетаются.
        int n2 = 7;
        for (int u = 0; u < n2; u++) {
            // Glints sit at the centers of 7 equal slots, (u+0.5)/7, moved by (hash-0.5)·0.08,
            // which is at most ±0.04 for hash values between 0 and 1.
            double along = (u + 0.5) / n2
                    + (RiftLook.hash(seed, i * 23 + u) - 0.5) * 0.08;
            Vec3 q = h0.m_165921_(h1, along);
            double r = 0.08 + 0.09 * RiftLook.hash(seed, i * 23 + u + 3);
            double a = c.now() * 0.08 + u;
            Vec3 fall = Vec3.f_82478_;
            if (t.isBroken()) {
                // The flight direction mixes a seeded scatter vector with +n for even u and -n for
                // odd u. It is then normalized and scaled up to 1.6.
                fall = RiftLook.scatter(seed, i * 29 + u).m_82549_(n.m_82490_(u % 2 == 0 ? 1.0 : -1.0))
                        .m_82541_().m_82490_(1.6 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.0, 6.0)));
                a += t.broken() * 0.6;
            }
            // Even glints sit on the +n side and odd ones on the -n side, drift+r away from the
            // cut line.
            q = q.m_82549_(n.m_82490_((u % 2 == 0 ? 1 : -1) * (drift + r))).m_82549_(fall);
            // The tip turns with c.now()·0.08, offset by u radians per glint so neighbors stay out
            // of phase. After a break it spins faster by broken·0.6.
            Vec3 rx = RiftLook.rotate(n, axis, a);
            Vec3 tip = q.m_82549_(rx.m_82490_(r));
            Vec3 lo = q.m_82549_(axis.m_82490_(r * 0.45));
            Vec3 hi = q.m_82546_(axis.m_82490_(r * 0.45));
            // Hue follows the glint's position along the cut and drifts slowly with time.
            int col = spectrum(along + c.now() * 0.02);
            // The tip is white at 0.55·k, and the two base corners take the spectrum color at
            // 0.25·k.
            b.tri(b.glow, tip, WHITE, 0.55F * k, lo, col, 0.25F * k, hi, col, 0.25F * k);
            if (t.isBroken()) {
                // Короткий прочерк позади разлетающегося блика.
                b.line(b.glow, q, q.m_82546_(fall.m_82490_(0.35)), 0.012, col, 0.5F * k);
            }
        }
    }

    // ── След: три цветные нити + фиолетовая стеклянная лента ───────────────────
    @Override
    public void trail(Ctx c, Vec3[] old, Vec3[] cur, float[] alpha, int n, boolean reduced, long phase) {
        VictoryBrush b = c.brush();
        int[] colors = {CYAN, WHITE, MAGENTA};
        for (int s = 0; s < 3; s++) {
            Vec3[] f = new Vec3[n];
            float[] w = new float[n];
            float[] wa = new float[n];
            for (int i = 0; i < n; i++) {
                // Strand s=0 gets bias 0 and stays on cur. The others are pulled toward old, more
                // where alpha is low. For s=2 and alpha 0.5, bias is 0.2; with a cur–old gap of
                // 0.3 or less, the divisor floors at 0.3 and the factor is 0.667.
                double bias = (0.04 + 0.12 * (1 - alpha[i])) * s;
                f[i] = cur[i].m_165921_(old[i], bias / Math.max(0.3, cur[i].m_82554_(old[i])));
                w[i] = s == 1 ? 0.012F : 0.020F;
                wa[i] = alpha[i] * (s == 1 ? 1.0F : 0.8F);
            }
            b.ribbon(b.glow, f, n, w, wa, RiftLook.fill(n, colors[s]));
        }
        // Стеклянная подложка следа: прозрачная у старого края, ярче у текущего.
        for (int i = 0; i < n - 1; i++) {
            // Each quad joins points i and i+1 of both edges, with zero alpha on the old side and
            // 0.12·alpha on the current side. The loop stops at n-2 because it reads i+1.
            b.quad(b.glow, old[i], VIOLET, 0, old[i + 1], VIOLET, 0,
                    cur[i + 1], VIOLET, 0.12F * alpha[i + 1], cur[i], VIOLET, 0.12F * alpha[i]);
        }
        if (reduced) {
            // Uses the last point, so n must be at least 1 here. old, cur and alpha must each hold
            // at least n entries.
            Vec3 tip = cur[n - 1];
            // phase % 5 cycles through 0 to 4 for non-negative phase.
            b.glint(b.glow, tip, 0.6 * alpha[n - 1], 6, phase % 5, WHITE, 0.6F * alpha[n - 1]);
        }
    }

    // ── Попадание: шестилучевая звезда спектра + двухцветное кольцо ────────────
    @Override
    public void hit(Ctx c, Vec3 point, int spoke, double t, boolean reduced, long seed) {
        VictoryBrush b = c.brush();
        // The star fades over t 1 to 8, while e grows the spokes and ring over t 0 to 5.
        float fade = 1 - RiftLook.span(t, 1.0, 8.0);
        if (fade <= 0) return;
        double e = RiftLook.easeOut(RiftLook.span(t, 0.0, 5.0));
        Vec3[] basis = b.billboard(point);
        for (int i = 0; i < 6; i++) {
            // Six spokes are spaced a sixth of a turn apart. All are turned by one hash value from
            // the seed, so different hits get different orientations.
            double ang = i * 6.2831855F / 6 + RiftLook.hash(seed, 1);
            Vec3 dir = basis[0].m_82490_(Math.cos(ang)).m_82549_(basis[1].m_82490_(Math.sin(ang)));
            // Each spoke runs from 0.15 to 0.5+1.1·e from the point, growing from 0.5 to 1.6 at
            // its outer end as e goes from 0 to 1.
            b.line(b.glow, point.m_82549_(dir.m_82490_(0.15)), point.m_82549_(dir.m_82490_(0.5 + 1.1 * e)),
                    0.03, 0.005, spectrum(i / 6.0), 0.8F * fade, WHITE, 0);
        }
        // The ring is 0.06 wide, with inner radius 0.4+e, and goes from cyan at the inner edge to
        // zero-alpha magenta at the outer edge.
        b.ring(b.glow, point, basis[0], basis[1], 0.4 + e, 0.46 + e, 0, 6.2831855F, CYAN,
                0.5F * fade, MAGENTA, 0);
        b.sprite(b.glow, point, 0.3, WHITE, 0.5F * fade);
    }

    // ── Разлом: мерцание перед ударом, затем цветные грани и осколки ───────────
    @Override
    public void burst(Ctx c, Vec3 q, Vec3 look, double reach, double t, List<Vec3> vis, long seed) {
        VictoryBrush b = c.brush();
        RiftLook.Sweep sw = RiftLook.sweep(q, look, reach, vis, seed);
        Vec3 start = sw.from(), end = sw.to(), axis = sw.axis(), up = RiftLook.UP;

        // До удара линия разлома мерцает: кадры отбираются по хешу.
        if (t < 0) {
            float pre = RiftLook.span(t, -8.0, 8.0);
            // floor((t+8)·3) changes three times per unit of t, so each third of a unit draws a
            // fresh hash value and shows the line only when it exceeds 0.3. For example, t = -7.9
            // gives index 0 and t = -7.6 gives 1.
            if (RiftLook.hash(seed, (int) Math.floor((t + 8.0) * 3.0)) > 0.3F) {
                double glyphLen = 0.04 * pre;
                b.line(b.glow, start, end, 0.010, WHITE, 0.8F * pre);
                b.line(b.glow, start.m_82549_(up.m_82490_(glyphLen)), end.m_82549_(up.m_82490_(glyphLen)),
                        0.010, CYAN, 0.6F * pre);
                b.line(b.glow, start.m_82546_(up.m_82490_(glyphLen)), end.m_82546_(up.m_82490_(glyphLen)),
                        0.010, MAGENTA, 0.6F * pre);
            }
            // Before impact, only the flicker is drawn.
            return;
        }
        if (t > 32.0) return;

        float hold = 1 - RiftLook.span(t, 18, 12);
        // a0 pushes the cyan line one way along axis and the magenta line the other.
        double a0 = 0.55 * RiftLook.envelope(t, 24.0, 1.0, 16.0);

        b.line(b.glow, start, end, 0.4, VIOLET, 0.12F * hold);
        b.line(b.glow, start, end, 0.035, WHITE, hold);
        b.line(b.glow, start.m_82549_(axis.m_82490_(a0)).m_82549_(up.m_82490_(0.07)),
                end.m_82549_(axis.m_82490_(a0)).m_82549_(up.m_82490_(0.07)),
                0.026, CYAN, hold);
        b.line(b.glow, start.m_82546_(axis.m_82490_(a0)).m_82546_(up.m_82490_(0.07)),
                end.m_82546_(axis.m_82490_(a0)).m_82546_(up.m_82490_(0.07)), 0.026, MAGENTA, hold);

        // The end glints fade over t 1 to 6, well before the main line.
        float blaze = 1 - RiftLook.span(t, 1, 6);
        b.glint(b.glow, start, 0.9, 4, 0.2, CYAN, 0.8F * blaze);
        b.glint(b.glow, end, 0.9, 4, 0.2, MAGENTA, 0.8F * blaze);

        // Голубая грань поднимается над линией, пурпурная опускается под неё.
        Vec3 left = axis.m_82490_(a0), right = axis.m_82490_(-a0);
        // The cyan facet rises 2.6 above the line, and the magenta one drops 1.4 below it. Each
        // quad is 0.12·hold at the line and clear at its far edge.
        double height = 2.6;
        Vec3 ue0 = start.m_82549_(up.m_82490_(height)), ue1 = end.m_82549_(up.m_82490_(height));
        double key = 1.4;
        float edge = 0.7F * hold;
        b.line(b.glow, ue0, ue1, 0.010, WHITE, 0.15F * hold);
        b.line(b.glow, ue0.m_82549_(left), ue1.m_82549_(left), 0.020, CYAN, edge);
        b.line(b.glow, start.m_82549_(left), ue0.m_82549_(left), 0.020, CYAN, edge);
        b.line(b.glow, end.m_82549_(left), ue1.m_82549_(left), 0.020, CYAN, edge);
        b.quad(b.glow, start.m_82549_(left), CYAN, 0.12F * hold, end.m_82549_(left), CYAN, 0.12F * hold,
                ue1.m_82549_(left), CYAN, 0, ue0.m_82549_(left), CYAN, 0);

        Vec3 ke0 = start.m_82546_(up.m_82490_(key)), ke1 = end.m_82546_(up.m_82490_(key));
        b.line(b.glow, ke0.m_82549_(right), ke1.m_82549_(right), 0.020, MAGENTA, edge);
        b.line(b.glow, start.m_82549_(right), ke0.m_82549_(right), 0.020, MAGENTA, edge);
        b.line(b.glow, end.m_82549_(right), ke1.m_82549_(right), 0.020, MAGENTA, edge);
        b.quad(b.glow, start.m_82549_(right), MAGENTA, 0.12F * hold, end.m_82549_(right), MAGENTA, 0.12F * hold,
                ke1.m_82549_(right), MAGENTA, 0, ke0.m_82549_(right), MAGENTA, 0);

        // Параллельные струны на гранях, тускнеющие с удалением от линии.
        for (int e = 1; e <= 4; e++) {
            Vec3 lift = up.m_82490_(0.55 * e);
            b.line(b.glow, start.m_82549_(left).m_82549_(lift), end.m_82549_(left).m_82549_(lift), 0.008,
                    CYAN, 0.30F * hold * (1 - e / 5.0F));
            b.line(b.glow, start.m_82549_(right).m_82546_(lift.m_82490_(0.6)),
                    end.m_82549_(right).m_82546_(lift.m_82490_(0.6)),
                    0.008, MAGENTA, 0.30F * hold * (1 - e / 5.0F));
        }

        // Осколки: вращающиеся треугольники разлетаются от линии и опускаются.
        float dust = RiftLook.easeOut(RiftLook.span(t, 0, 12));
        for (int i = 0; i < 28; i++) {
            // 28 shards start at hashed points along the line and fly along their own scatter
            // direction.
            Vec3 src = start.m_165921_(end, RiftLook.hash(seed, i + 500));
            Vec3 pu = RiftLook.scatter(seed, i + 520);
            // At dust 1, a shard has moved 3 along pu and dropped 1.2 on the y axis. The squared
            // term makes the drop lag behind the outward motion.
            Vec3 base = src.m_82549_(pu.m_82490_(3.0 * dust)).m_82520_(0, -1.2 * dust * dust, 0);
            // The spin phase grows by 0.3 radians per unit of t, offset by i so shards turn out of
            // step.
            double sp = t * 0.3 + i;
            Vec3 pw = RiftLook.perpendicular(pu);
            Vec3 pv = pu.m_82537_(pw).m_82541_();
            double r = 0.35 + 0.3 * RiftLook.hash(seed, i + 540);
            // The corners are spaced by 2.1 radians, about a third of a turn. The third corner
            // uses pv at 0.8·r, which keeps the shard uneven.
            Vec3 tipD = base.m_82549_(RiftLook.rotate(pw, pu, sp).m_82490_(r));
            Vec3 sideD = base.m_82549_(RiftLook.rotate(pw, pu, sp + 2.1).m_82490_(r));
            Vec3 baseD = base.m_82549_(RiftLook.rotate(pv, pu, sp + 4.2).m_82490_(r * 0.8));
            float shard = (1 - RiftLook.span(t, 6, 12)) * 0.85F;
            b.tri(b.glow, tipD, VIOLET, 0.12F * shard, sideD, VIOLET, 0.12F * shard, baseD, VIOLET, 0.12F * shard);
            b.line(b.glow, tipD, sideD, 0.016, CYAN, shard);
            b.line(b.glow, sideD, baseD, 0.016, MAGENTA, shard);
            b.line(b.glow, baseD, tipD, 0.012, WHITE, shard);
        }

        // Вспышки на задетых точках (не больше 32), расходящиеся вдоль оси.
        for (int i = 0; i < Math.min(32, vis.size()); i++) {
            Vec3 p = vis.get(i);
            float flick = 1 - RiftLook.span(t, 0, 8);
            if (flick <= 0) continue;
            // lift grows from 0.12 to 0.42 as flick falls. The cyan and magenta glints move apart
            // along axis while the white glint stays on the point.
            double lift = 0.12 + 0.3 * (1 - flick);
            Vec3 above = axis.m_82490_(lift);
            b.glint(b.glow, p.m_82546_(above), 1.0 * flick, 4, 0.3, CYAN, 0.7F * flick);
            b.glint(b.glow, p.m_82549_(above), 1.0 * flick, 4, 0.3, MAGENTA, 0.7F * flick);
            b.glint(b.glow, p, 0.7 * flick, 6, 0, WHITE, 0.8F * flick);
        }
    }
}

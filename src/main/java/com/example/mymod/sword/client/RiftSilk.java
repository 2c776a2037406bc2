package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Ink on paper. Paths are drawn as ink strokes that taper toward the tail and bristle with seeded
 * brush fibres; rings are arcs of ink that bloom into a wash as they fade; the finishing sweep is a
 * wide ribbon of ink stamped with a cinnabar seal at its end.
 */
final class RiftSilk implements RiftLook {
    static final RiftSilk INSTANCE = new RiftSilk();

    /**
     * Colours are 24-bit RGB. Alpha is always passed separately to the brush.
     */
    static final int INK = 0x0C0B10;
    static final int WASH = 0x2A2833;
    static final int PAPER = 0xF3EDE0;
    static final int SEAL = 0xC8322A;

    private RiftSilk() {
    }

    // The brush line: a dark ink body from root to axis, with fine bristle fibres on both sides
    // that grow sparser toward the tail.
    static void stroke(VictoryBrush brush, Vec3 root, Vec3 axis, Vec3 across, double half, float alpha,
               double reach, long seed, int streak) {
        if (alpha <= 0.01F || reach <= 0.01) {
            return;
        }
        int geo = 20;
        // a and b are fractions of a fixed 19-segment grid, so a short reach cuts the full taper
        // short rather than squeezing it. For example, reach 0.5 gives round(9.5) = 10 segments,
        // and reach 0.02 rounds to 0 but is clamped to 1.
        int segs = (int) Math.max(1, Math.min(geo - 1, Math.round(reach * (geo - 1))));
        for (int i = 0; i < segs; i++) {
            double a = i / (double) (geo - 1);
            double b = (i + 1) / (double) (geo - 1);
            double wa = half * body(a);
            double wb = half * body(b);
            Vec3 pa = root.m_165921_(axis, a);
            Vec3 pb = root.m_165921_(axis, b);
            float ink = alpha * 0.94f;
            // The body of the stroke: dark, opaque, the weight of it.
            brush.quad(brush.matter,
                    pa.m_82549_(across.m_82490_(wa * 0.55)), INK, ink,
                    pb.m_82549_(across.m_82490_(wb * 0.55)), INK, ink,
                    pb.m_82546_(across.m_82490_(wb * 0.55)), INK, ink,
                    pa.m_82546_(across.m_82490_(wa * 0.55)), INK, ink);
            // Bristle fibres fanning out on either side, sparser toward the tail.
            for (int side = -1; side <= 1; side += 2) {
                // The key buckets a into eleven steps, so neighbouring segments often share one
                // fibre decision and fibres come in runs. streak*37 keeps separate strokes apart,
                // and side*11 keeps the two sides apart. The bar rises from 0.18 at the root to
                // 0.78 at the tail, so the fibres thin out.
                if (RiftLook.hash(seed, streak * 37 + side * 11 + (int) (a * 11)) > 0.18 + 0.6 * a) {
                    Vec3 ia = pa.m_82549_(across.m_82490_(side * wa * 0.55));
                    Vec3 ib = pb.m_82549_(across.m_82490_(side * wb * 0.55));
                    Vec3 ta = pa.m_82549_(across.m_82490_(side * wa));
                    Vec3 tb = pb.m_82549_(across.m_82490_(side * wb));
                    brush.quad(brush.matter, ia, INK, ink * 0.85f, ib, INK, ink * 0.85f,
                            tb, WASH, ink * 0.55f, ta, WASH, ink * 0.55f);
                }
            }
        }
    }

    // The stroke's width along its length: the tip lands lighter and swells to full over the first
    // tenth, then thins to a hair toward the tail.
    private static double body(double reach) {
        // The two branches meet at reach 0.10, where 0.55 + 0.45 = 1.0, so the width has no jump.
        // Width is 0.55 of half at the tip and 1 − 0.92 = 0.08 at the tail.
        double swell = reach < 0.10 ? 0.55 + 4.5 * reach : 1.0;
        return swell * (1.0 - Math.pow(reach, 2.2) * 0.92);
    }

    @Override
    public void ring(RiftLook.Ctx ctx, Vec3 center, double radius, double age, float alpha, long seed) {
        VictoryBrush brush = ctx.brush();
        Vec3 ring = center.m_82520_(0.0, 0.04, 0.0);
        float strike = RiftLook.span(age, 1.0, 16.0);
        float relic = RiftLook.span(age, 21.0, 16.0);
        int facets = 64;
        // One continuous arc of ink sweeping round, heavier where it swells and ragged toward its
        // end, the way a brush runs dry before it finishes.
        double base = RiftLook.hash(seed, 1) * (float) (Math.PI * 2.0);
        // The 1.04 factor makes the finished arc run 4% past its start, so the ring closes with an
        // overlap and leaves no gap.
        double sweep = (float) (Math.PI * 2.0) * 1.04 * strike;
        Vec3 last = null;
        for (int i = 0; i <= facets; i++) {
            double t = i / (double) facets;
            double ang = base + sweep * t;
            double wob = 0.04 * Math.sin(t * 23.0 + seed % 7);
            Vec3 p = ring.m_82520_(Math.cos(ang) * (radius + wob), 0.0, Math.sin(ang) * (radius + wob));
            // The first point only seeds last. With 64 facets there are 65 points and 64 strips.
            if (last != null && strike > 0.0f) {
                // Thickness is 0.09 at t = 0, about 0.21 near t ≈ 0.45, and back to 0.09 from t ≈
                // 0.91 on, because the sine argument is capped at π.
                double thick = 0.09 + 0.16 * Math.sin(Math.PI * Math.min(1.0, t * 1.1)) * (1.0 - 0.5 * t);
                boolean dry = t > 0.7 && RiftLook.hash(seed, i) < (t - 0.7) * 2.2;
                float bite = dry ? 0.35f : 1.0f;
                // The drawn toll — a struck arc of dark ink.
                brush.groundStrip(brush.matter, last, p, thick, thick, INK, 0.80f * alpha * bite * (1.0f - relic * 0.7f),
                        INK, 0.80f * alpha * bite * (1.0f - relic * 0.7f));
                // The wash blooming outward as it fades.
                if (relic > 0.0f) {
                    brush.groundStrip(brush.matter, last, p, thick * (1.0f + relic * 3.0f),
                            thick * (1.0f + relic * 3.0f), WASH, 0.18f * relic * alpha,
                            WASH, 0.18f * relic * alpha);
                }
            }
            last = p;
        }
        // A faint paper glow inside the closed circle.
        if (strike >= 1.0f && relic <= 0.0f) {
            brush.groundCircle(brush.glow, ring, radius, 0.25, PAPER, 0.10f * alpha);
        }
    }

    @Override
    public void scabbard(RiftLook.Ctx ctx, Vec3 center, Vec3 tip, Vec3 across, double half, float alpha) {
        VictoryBrush brush = ctx.brush();
        // The body, two ink lines converging on the tip; below it a cinnabar cord and bead.
        Vec3 left = center.m_82549_(across.m_82490_(half));
        Vec3 right = center.m_82546_(across.m_82490_(half));
        brush.line(brush.matter, left, tip, 0.016, INK, 0.85f * alpha);
        brush.line(brush.matter, right, tip, 0.016, INK, 0.85f * alpha);
        // The cord hangs 0.18 below the centre, with the bead at its end.
        Vec3 seal = center.m_82520_(0.0, -0.18, 0.0);
        brush.line(brush.matter, center, seal, 0.012, SEAL, 0.90f * alpha);
        brush.sprite(brush.matter, seal, 0.035, SEAL, 0.90f * alpha);
    }

    @Override
    public void draw(RiftLook.Ctx ctx, Vec3 hilt, Vec3 forward, double length, double age, boolean ready, long seed) {
        VictoryBrush brush = ctx.brush();
        Vec3 across = VictoryBrush.right(forward);
        double unfurl = RiftLook.easeOut(RiftLook.span(age, 0.6, 1.7));
        float fade = 1.0f - RiftLook.span(age, 5.0, 6.0);
        // Tip and foot sit 2.3 ahead on opposite sides at different heights, so the stroke lies
        // diagonally across the view.
        Vec3 tip = hilt.m_82549_(forward.m_82490_(2.3)).m_82546_(across.m_82490_(2.0)).m_82520_(0.0, 0.10, 0.0);
        Vec3 foot = hilt.m_82549_(forward.m_82490_(2.3)).m_82549_(across.m_82490_(2.2)).m_82520_(0.0, -0.15, 0.0);
        Vec3 facing = RiftLook.facing(foot.m_82546_(tip).m_82541_(), tip.m_82549_(foot).m_82490_(0.5), ctx.camera());
        // One ink stroke with a soft paper glow beside it.
        stroke(brush, tip, foot, facing, 0.2, fade, unfurl, seed, 5);
        brush.line(brush.glow, tip, foot, 0.35, PAPER, 0.08f * fade);
        if (ready) {
            // When ready, a cinnabar seal above the foot of the stroke.
            seal(brush, foot.m_82520_(0.0, 0.25, 0.0), 0.22, 1.0f - RiftLook.span(age, 4.0, 6.0), age, seed);
        }
    }

    @Override
    public void cut(RiftLook.Ctx ctx, Vec3 center, Vec3 forward, double length, RiftLook.CutTime t, int tone, long seed, Vec3 incoming) {
        VictoryBrush brush = ctx.brush();
        float fade = 1.0f - t.orphan();
        double lay = RiftLook.easeOut(RiftLook.span(t.age(), 0.0, 1.4));
        Vec3 across = RiftLook.facing(forward, center, ctx.camera());
        // near and far are centred on center, so the cut spans length in total.
        double reach = length * 0.5;
        Vec3 near = center.m_82546_(forward.m_82490_(reach));
        Vec3 far = center.m_82549_(forward.m_82490_(reach));
        if (!t.isBroken()) {
            // The drawn cut — the stroke sweeping in, with a soft paper glow beside it.
            stroke(brush, near, far, across, 0.17, fade, lay, seed, tone);
            brush.line(brush.glow, near, far, 0.22, PAPER, 0.07f * fade);
            // And ink flicked near its tip as it lands.
            for (int k = 0; k < 4; k++) {
                double ride = 0.75 + 0.3 * RiftLook.hash(seed, tone * 11 + k);
                Vec3 drop = near.m_165921_(far, Math.min(1.1, ride)).m_82549_(across.m_82490_((RiftLook.hash(seed, tone * 11 + k + 5) - 0.5) * 0.4));
                // A drop shows only once lay has passed its position along the cut, so drops
                // appear as the stroke reaches them.
                brush.sprite(brush.matter, drop, 0.02 + 0.03 * RiftLook.hash(seed, tone + k), INK, 0.85f * fade * (lay > ride ? 1 : 0));
            }
            return;
        }
        // Once broken, the stroke splits into two thin halves drifting apart, with wash puffs rising.
        float fray = RiftLook.easeOut(RiftLook.span(t.broken(), 0.0, 6.0));
        float gone = 1.0f - RiftLook.span(t.broken(), 3.0, 8.0);
        // This also skips the halves and puffs once the break has fully faded.
        if (gone <= 0.0f) {
            return;
        }
        Vec3 apart = across.m_82490_(0.04 + 0.32 * fray);
        stroke(brush, near.m_82549_(apart), far.m_82549_(apart).m_82520_(0.0, 0.15 * fray, 0.0), across,
                0.07 * (1.0 - fray * 0.6), fade * gone, 1.0, seed, tone);
        // tone + 40 gives this half its own fibre pattern, different from the other half.
        stroke(brush, near.m_82546_(apart), far.m_82546_(apart).m_82520_(0.0, -0.10 * fray, 0.0), across,
                0.07 * (1.0 - fray * 0.6), fade * gone, 1.0, seed, tone + 40);
        for (int k = 0; k < 7; k++) {
            Vec3 puff = near.m_165921_(far, RiftLook.hash(seed, tone * 19 + k)).m_82520_(0.0, 0.9 * fray * (0.4 + RiftLook.hash(seed, k)), 0.0);
            brush.sprite(brush.matter, puff, 0.08 + 0.18 * fray, WASH, 0.35f * gone * fade);
        }
    }

    @Override
    public void trail(RiftLook.Ctx ctx, Vec3[] push, Vec3[] across, float[] stamp, int count, boolean relic, long seed) {
        VictoryBrush brush = ctx.brush();
        double set = relic ? 0.5 : 0.36;
        // With count below 2 nothing is drawn. push, across and stamp must each hold at least
        // count entries.
        for (int i = 0; i < count - 1; i++) {
            float fa = stamp[i];
            float fb = stamp[i + 1];
            if (fa <= 0.02f && fb <= 0.02f) {
                continue;
            }
            // cutA sits at fraction set toward push, so relic trails are wider (0.5 against 0.36).
            // The ink body covers 0.55 of that width, and the wash fades to zero alpha over the
            // rest.
            Vec3 cutA = across[i].m_165921_(push[i], set);
            Vec3 cutB = across[i + 1].m_165921_(push[i + 1], set);
            // The body of the smear, a flat blade of ink.
            Vec3 midA = across[i].m_165921_(cutA, 0.55);
            Vec3 midB = across[i + 1].m_165921_(cutB, 0.55);
            brush.quad(brush.matter, across[i], INK, 0.9f * fa, across[i + 1], INK, 0.9f * fb,
                    midB, INK, 0.9f * fb, midA, INK, 0.9f * fa);
            // A wash fading out along the fan's edge.
            if (RiftLook.hash(seed, i * 3 + 1) > 0.35 * (1.0f - fa)) {
                brush.quad(brush.matter, midA, WASH, 0.9f * fa * 0.7f, midB, WASH, 0.9f * fb * 0.7f,
                        cutB, WASH, 0.0f, cutA, WASH, 0.0f);
            }
        }
    }

    @Override
    public void hit(RiftLook.Ctx ctx, Vec3 at, int wake, double age, boolean relic, long seed) {
        VictoryBrush brush = ctx.brush();
        float fade = 1.0f - RiftLook.span(age, 6.0, 8.0);
        if (fade <= 0.0f) {
            return;
        }
        // A cinnabar seal above the hit point, larger with a bigger wake.
        seal(brush, at.m_82520_(0.0, 0.25, 0.0), 0.24 + Math.min(0.12, wake * 0.008), fade, age, seed);
        // The wound as flicked ink, not a burst.
        for (int k = 0; k < 6; k++) {
            Vec3 side = RiftLook.scatter(seed, k);
            double reach = 0.2 + 0.7 * RiftLook.easeOut(RiftLook.span(age, 0.0, 4.0));
            brush.sprite(brush.matter, at.m_82549_(side.m_82490_(reach)), 0.05 + 0.06 * RiftLook.hash(seed, k + 9), INK, 0.8f * fade);
        }
    }

    // A billboarded cinnabar seal square carved with paper-coloured strokes; it starts larger and
    // settles to its size.
    static void seal(VictoryBrush brush, Vec3 at, double size, float alpha, double age, long seed) {
        if (alpha <= 0.01f) {
            return;
        }
        // The factor is 1.5 while the eased value is 0 and 1.0 once it reaches 1, so the seal
        // shrinks onto its final size.
        double grow = size * (1.0 + 0.5 * (1.0 - RiftLook.easeOut(RiftLook.span(age, 0.0, 2.0))));
        Vec3[] frame = brush.billboard(at);
        Vec3 right = frame[0].m_82490_(grow);
        Vec3 up = frame[1].m_82490_(grow);
        brush.quad(brush.matter, at.m_82546_(right).m_82546_(up), SEAL, 0.82f * alpha,
                at.m_82549_(right).m_82546_(up), SEAL, 0.82f * alpha,
                at.m_82549_(right).m_82549_(up), SEAL, 0.82f * alpha,
                at.m_82546_(right).m_82549_(up), SEAL, 0.82f * alpha);
        // Four downward strokes hanging from the top at seeded positions and lengths.
        for (int k = 0; k < 4; k++) {
            double place = RiftLook.hash(seed, k * 3);
            // Strokes start 0.6·grow above centre, sideways within ±0.6·grow for hashes in 0..1,
            // inside the seal's ±grow square.
            Vec3 from = at.m_82549_(frame[0].m_82490_(grow * (place * 1.2 - 0.6))).m_82549_(frame[1].m_82490_(grow * 0.6));
            Vec3 to = from.m_82549_(frame[1].m_82490_(-grow * (0.7 + 0.5 * RiftLook.hash(seed, k * 3 + 1))));
            brush.line(brush.matter, from, to, grow * 0.07, PAPER, 0.90f * alpha);
        }
        // And a bar cut across the middle.
        brush.line(brush.matter, at.m_82549_(frame[0].m_82490_(-grow * 0.6)).m_82549_(frame[1].m_82490_(grow * 0.05)),
                at.m_82549_(frame[0].m_82490_(grow * 0.6)).m_82549_(frame[1].m_82490_(grow * 0.05)),
                grow * 0.06, PAPER, 0.90f * alpha);
    }

    @Override
    public void burst(RiftLook.Ctx ctx, Vec3 hilt, Vec3 forward, double length, double age, List<Vec3> relicPoints, long seed) {
        VictoryBrush brush = ctx.brush();
        RiftLook.Sweep sw = RiftLook.sweep(hilt, forward, length, relicPoints, seed);
        int geo = 44;
        Vec3[] stroke = new Vec3[geo];
        for (int i = 0; i < geo; i++) {
            double t = i / (double) (geo - 1);
            // The settled stroke: a wave rising and falling along the sweep, bowed forward in the middle.
            stroke[i] = sw.from().m_165921_(sw.to(), t)
                    .m_82520_(0.0, 0.45 * Math.sin(t * Math.PI * 2.0) * (1.0 - t * 0.3), 0.0)
                    .m_82549_(sw.forward().m_82490_(0.9 * Math.sin(t * Math.PI)));
        }

        // Before the stroke lands, ink drops fall onto its path — a quiet gathering, not a flare.
        if (age < 0.0) {
            float exhale = RiftLook.span(age, -8.0, 8.0);
            // Stepping by 2 gives 22 drops along the 44 points.
            for (int i = 0; i < geo; i += 2) {
                // Each drop waits until exhale passes its own seeded offset of up to 0.6 times its
                // hash, then ramps in over 0.4.
                float wisp = Mth.m_14036_((exhale - RiftLook.hash(seed, i + 200) * 0.6f) / 0.4f, 0.0f, 1.0f);
                if (wisp <= 0.0f) {
                    continue;
                }
                Vec3 rise = stroke[i].m_82520_(0.0, 2.2 * (1.0f - VictoryBrush.easeIn(wisp)), 0.0);
                brush.sprite(brush.matter, rise, 0.05 + 0.04 * wisp, INK, 0.85f * wisp);
            }
            brush.ribbon(brush.glow, stroke, geo, RiftLook.fill(geo, 0.06f), RiftLook.fill(geo, 0.12f * exhale), RiftLook.fill(geo, PAPER));
            return;
        }
        if (age > 32.0) {
            return;
        }
        float hold = 1.0f - RiftLook.span(age, 18.0, 12.0);

        // The stroke unfurls toward its tail — a ribbon of ink, heaviest at the swell.
        int drawn = Math.max(2, (int) Math.ceil(RiftLook.easeOut(RiftLook.span(age, 0.0, 3.0)) * (geo - 1)) + 1);
        Vec3 lastL = null;
        Vec3 lastR = null;
        for (int i = 0; i < drawn; i++) {
            double t = i / (double) (geo - 1);
            // Central difference, clamped at both ends, so the first and last points still get a
            // tangent.
            Vec3 tang = stroke[Math.min(geo - 1, i + 1)].m_82546_(stroke[Math.max(0, i - 1)]).m_82541_();
            Vec3 face = RiftLook.facing(tang, stroke[i], ctx.camera());
            // Half-width is 0.08 at the root, about 0.35 near t ≈ 0.45, and 0.08 again from t ≈
            // 0.91 to the tail.
            double thick = 0.08 + 0.34 * Math.sin(Math.PI * Math.min(1.0, t * 1.1)) * (1.0 - 0.45 * t);
            Vec3 l = stroke[i].m_82549_(face.m_82490_(thick));
            Vec3 r = stroke[i].m_82546_(face.m_82490_(thick));
            if (lastL != null) {
                boolean lift = t > 0.78 && RiftLook.hash(seed, i + 400) < (t - 0.78) * 3.0;
                float a = (lift ? 0.35f : 0.93f) * hold;
                brush.quad(brush.matter, lastL, INK, a, l, INK, a, r, INK, a, lastR, INK, a);
                // A thin wash line just outside one edge.
                if (RiftLook.hash(seed, i + 450) > 0.4f) {
                    Vec3 wl = l.m_82549_(face.m_82490_(0.05));
                    Vec3 wr = lastL.m_82549_(face.m_82490_(0.05));
                    brush.line(brush.matter, wr, wl, 0.012, WASH, 0.60f * hold);
                }
            }
            lastL = l;
            lastR = r;
        }
        // A paper-coloured glow along the drawn part of the stroke.
        float bleed = RiftLook.envelope(age - 1.0, 18.0, 1.0, 12.0);
        if (bleed > 0.01f) {
            // The glow covers only the points drawn so far, so it follows the unfurling ink.
            Vec3[] bled = Arrays.copyOf(stroke, drawn);
            brush.ribbon(brush.glow, bled, drawn, RiftLook.fill(drawn, 0.02f), RiftLook.fill(drawn, 0.90f * bleed), RiftLook.fill(drawn, PAPER));
            brush.ribbon(brush.glow, bled, drawn, RiftLook.fill(drawn, 0.16f), RiftLook.fill(drawn, 0.14f * bleed), RiftLook.fill(drawn, PAPER));
        }

        // Ink blots spreading around each point and sinking, with a drip running down below it.
        for (int i = 0; i < Math.min(32, relicPoints.size()); i++) {
            Vec3 soul = relicPoints.get(i);
            float pull = RiftLook.easeOut(RiftLook.span(age, 1.0, 4.0));
            if (pull <= 0.0f) {
                continue;
            }
            for (int k = 0; k < 7; k++) {
                // seed + i*31 gives each point its own scatter pattern.
                Vec3 at = soul.m_82549_(RiftLook.scatter(seed + i * 31L, k).m_82490_(0.25 + 0.45 * pull)).m_82520_(0.0, -0.4 * RiftLook.span(age, 4.0, 14.0), 0.0);
                brush.sprite(brush.matter, at, 0.07 + 0.08 * RiftLook.hash(seed + i, k), INK, 0.88f * hold);
            }
            brush.line(brush.matter, soul.m_82520_(0.0, -0.1, 0.0), soul.m_82520_(0.0, -0.1 - 0.7 * RiftLook.span(age, 3.0, 12.0), 0.0),
                    0.03, 0.01, INK, 0.80f * hold, INK, 0.0f);
        }

        // A cinnabar seal stamped above the stroke's end.
        if (age > 3.0) {
            float stamp = RiftLook.easeOut(RiftLook.span(age, 3.0, 2.0)) * hold;
            Vec3 seal = stroke[geo - 1].m_82520_(0.0, 0.55, 0.0);
            Vec3[] f = brush.billboard(seal);
            // The seal is 0.525 across at stamp 0 and settles to 0.42 at stamp 1.
            double grow = 0.42 * (1.25 - 0.25 * stamp);
            Vec3 r = f[0].m_82490_(grow);
            Vec3 u = f[1].m_82490_(grow);
            brush.quad(brush.matter, seal.m_82546_(r).m_82546_(u), SEAL, 0.95f * stamp, seal.m_82549_(r).m_82546_(u), SEAL, 0.95f * stamp,
                    seal.m_82549_(r).m_82549_(u), SEAL, 0.95f * stamp, seal.m_82546_(r).m_82549_(u), SEAL, 0.95f * stamp);
            Vec3 barHalf = f[0].m_82490_(grow * 0.6);
            Vec3 barRise = f[1].m_82490_(grow * 0.45);
            brush.line(brush.matter, seal.m_82546_(barHalf).m_82549_(barRise), seal.m_82549_(barHalf).m_82549_(barRise),
                    0.035, PAPER, 0.95f * stamp);
            brush.line(brush.matter, seal.m_82546_(barHalf).m_82546_(f[1].m_82490_(grow * 0.15)),
                    seal.m_82549_(barHalf).m_82546_(f[1].m_82490_(grow * 0.15)), 0.035, PAPER, 0.95f * stamp);
            brush.line(brush.matter, seal.m_82549_(f[1].m_82490_(grow * 0.75)), seal.m_82546_(f[1].m_82490_(grow * 0.75)).m_82546_(f[0].m_82490_(grow * 0.1)),
                    0.035, PAPER, 0.95f * stamp);
        }
    }
}

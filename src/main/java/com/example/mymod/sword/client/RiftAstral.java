/*
 * Draws the rift's star-themed effects (ring, scabbard, draw arc, cut lens, trail, hit and burst)
 * as glow shapes through the brush taken from the context. It is a stateless singleton: every
 * method reads time from its arguments and the context clock, so the same seed and age always give
 * the same picture. Placement jitter comes from RiftLook.hash and RiftLook.scatter keyed by the
 * seed and a per-call offset, and timing comes from RiftLook.span, easeOut and envelope. Most
 * shapes end in the shared star helper, which layers haze, a glint and a white core.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Celestial Rift's star look: nebula haze, silver lines and white or gold stars.
 */
final class RiftAstral implements RiftLook {

    static final RiftAstral INSTANCE = new RiftAstral();
    private RiftAstral() {}

    /**
     * Colours are packed as 0xRRGGBB with no alpha; each brush call takes its opacity as a
     * separate argument.
     */
    static final int NEBULA = 0x3442B8;
    static final int NEBULA2 = 0x6A3FC4;
    static final int STAR = 0xE2ECFF;
    static final int GOLD = 0xFFE7A8;
    static final int LINE = 0x8FB6FF;

    /** A four-point starburst. */
    static void star(VictoryBrush b, Vec3 at, double size, float alpha, double spin, int color) {
        // Nearly invisible stars are skipped entirely, so callers can pass a fading alpha without
        // checking it first.
        if (alpha <= 0.01f) return;
        // Outer haze, coloured four-point glint, white core.
        b.sprite(b.glow, at, size * 1.8, NEBULA, 0.25f * alpha);
        b.glint(b.glow, at, size * 2.2, 4, spin, color, alpha);
        b.sprite(b.glow, at, size * 0.5, 0xFFFFFF, alpha);
    }

    @Override
    public void ring(Ctx cx, Vec3 centre, double radius, double age, float in, long seed) {
        VictoryBrush b = cx.brush();
        Vec3 c = centre.m_82520_(0, 0.08, 0);
        int n = 12;
        // The ring lights segment by segment and is whole at 17 ticks.
        int lit = Math.round(RiftLook.span(age, 0, 17) * n);
        Vec3 prev = null;
        // Runs to i == n so the last point lands back on the first angle and the final strip
        // closes the loop; the i < n guard below keeps that repeated point from getting a second
        // star.
        for (int i = 0; i <= n; i++) {
            // The seeded offset turns the whole ring, so different seeds start lighting at
            // different angles.
            double a = 6.2831855f * i / (double) n + RiftLook.hash(seed, 2) * 6.2831855f;
            Vec3 p = c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            if (prev != null) {
                // Strip i ends at point i, so with lit = 3 strips 1 to 3 are bright while only
                // stars 0 to 2 count as hit; the lit strips lead the gold stars by one.
                boolean on = i <= lit;
                b.groundStrip(b.glow, prev, p, 0.02, 0.02,
                        LINE, (on ? 0.35f : 0.08f) * in, LINE, (on ? 0.35f : 0.08f) * in);
            }
            if (i < n) {
                boolean hit = i < lit;
                star(b, p.m_82520_(0, 0.1, 0), hit ? 0.09 : 0.04,
                        in * (hit ? 1f : 0.4f), cx.now() * 0.03 + i, hit ? GOLD : STAR);
            }
            prev = p;
        }
    }

    @Override
    public void scabbard(Ctx cx, Vec3 hand, Vec3 tip, Vec3 side, double width, float in) {
        VictoryBrush b = cx.brush();
        // Two silver lines from either side of the hand to the tip, a star at each end.
        b.line(b.glow, hand.m_82549_(side.m_82490_(width)), tip, 0.01, LINE, 0.6f * in);
        b.line(b.glow, hand.m_82546_(side.m_82490_(width)), tip, 0.01, LINE, 0.6f * in);
        star(b, hand, 0.05, in, cx.now() * 0.05, STAR);
        star(b, tip, 0.035, in * 0.8f, cx.now() * 0.05 + 1, STAR);
    }

    @Override
    public void draw(Ctx cx, Vec3 hand, Vec3 aim, double length, double prog, boolean cosmos, long seed) {
        VictoryBrush b = cx.brush();
        Vec3 side = VictoryBrush.right(aim);
        // Stars appear along an arc around the hand, then disperse.
        float rip = RiftLook.easeOut(RiftLook.span(prog, 0.6, 1.6));
        float disperse = 1f - RiftLook.span(prog, 4, 6);
        if (disperse <= 0) return;
        int n = 11;
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            // Stars are revealed in order as rip grows: at rip = 0 only u = 0 passes (0.1 exceeds
            // 0.02), and at rip = 1 all eleven pass.
            if (u > rip + 0.02) break;
            double s = Mth.m_14139_(u, -1.2, 1.2);
            // Each point sits at a jittered reach around the hand, within 1.2 rad of the aim.
            double reach = 2.0 + (RiftLook.hash(seed, i) - 0.5) * 0.35;
            Vec3 at = hand.m_82549_(aim.m_82490_(Math.cos(s) * reach))
                    .m_82549_(side.m_82490_(Math.sin(s) * reach))
                    .m_82520_(0, (RiftLook.hash(seed, i + 20) - 0.5) * 0.4, 0);
            // Lines join consecutive stars, so the arc grows as a connected chain behind the
            // newest star.
            if (prev != null) b.line(b.glow, prev, at, 0.012, LINE, 0.6f * disperse);
            star(b, at, 0.05 + 0.04 * RiftLook.hash(seed, i + 40), disperse,
                    i, cosmos && i == n - 1 ? GOLD : STAR);
            prev = at;
        }
    }

    @Override
    public void cut(Ctx cx, Vec3 at, Vec3 aim, double scale, CutTime t, int salt, long seed, Vec3 prevAt) {
        VictoryBrush b = cx.brush();
        // life falls as the cut's orphan value rises and scales both the lens lines and the stars.
        float life = 1f - t.orphan();
        // The lens opens over its first 1.4 ticks.
        double lens = scale * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0, 1.4));
        float fade = life;
        float boom = 0;
        if (t.isBroken()) {
            // Once broken the stars swell and the lens lines fade.
            boom = RiftLook.envelope(t.broken(), 9, 1, 7);
            fade *= 1f - RiftLook.span(t.broken(), 0.5, 5);
        }
        // l and r are the lens ends, lens units either side of the cut along the aim; at age 0
        // both sit on at.
        Vec3 l = at.m_82546_(aim.m_82490_(lens));
        Vec3 r = at.m_82549_(aim.m_82490_(lens));
        if (fade > 0.01f) {
            b.line(b.glow, l, r, 0.28, NEBULA, 0.14f * fade);
            b.line(b.glow, l, r, 0.12, NEBULA2, 0.12f * fade);
            b.line(b.glow, l, r, 0.012, LINE, 0.9f * fade);
            // Link back to the previous cut when it is within 7 blocks.
            if (prevAt != null && prevAt.m_82557_(at) < 49)
                b.line(b.glow, prevAt, at, 0.008, LINE, 0.45f * fade);
        }
        double spin = cx.now() * 0.04 + salt;
        // After breaking, the stars outlast the lens lines, which start fading earlier in the
        // broken time.
        float tiny = life * (t.isBroken() ? 1f - RiftLook.span(t.broken(), 4, 6) : 1f);
        // Stars at both ends and the centre; the centre turns gold once broken.
        star(b, l, 0.04 + 0.15 * boom, tiny, spin, STAR);
        star(b, r, 0.04 + 0.15 * boom, tiny, spin + 1, STAR);
        star(b, at, 0.06 + 0.25 * boom, tiny, spin + 2, boom > 0 ? GOLD : STAR);
        if (t.isBroken()) {
            float ring = 1f - RiftLook.span(t.broken(), 0.5, 7);
            Vec3[] basis = b.billboard(at);
            double g = RiftLook.easeOut(RiftLook.span(t.broken(), 0, 7));
            b.ring(b.glow, at, basis[0], basis[1], 0.15 + g * 0.9, 0.19 + g * 0.95,
                    0, 6.2831855f, GOLD, 0.6f * ring, GOLD, 0);
            // Fragments scatter from points along the lens.
            for (int i = 0; i < 8; i++) {
                // Each fragment starts at a seeded fraction of the way from l to r; salt keeps
                // neighbouring cuts from sharing the same fragment pattern.
                Vec3 from = l.m_165921_(r, RiftLook.hash(seed, salt * 41 + i));
                Vec3 pt = from.m_82549_(RiftLook.scatter(seed, salt * 43 + i)
                        .m_82490_(0.6 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.5, 7))));
                b.sprite(b.glow, pt, 0.04, STAR, 0.7f * ring);
            }
        }
    }

    @Override
    public void trail(Ctx cx, Vec3[] out, Vec3[] in, float[] w, int n, boolean cosmos, long seed) {
        VictoryBrush b = cx.brush();
        // Outer haze band, then a thin silver core ribbon.
        for (int i = 0; i < n - 1; i++)
            b.quad(b.glow, out[i], NEBULA, 0f, out[i + 1], NEBULA, 0f,
                    in[i + 1], NEBULA2, 0.18f * w[i + 1], in[i], NEBULA2, 0.18f * w[i]);
        // The core ribbon keeps a constant 0.01 width while w drives its opacity.
        float[] core = new float[n];
        for (int i = 0; i < n; i++) core[i] = 0.01f;
        b.ribbon(b.glow, in, n, core, w, RiftLook.fill(n, LINE));
        // Stars from the newest point back, stopping once the width has faded.
        int lim = cosmos ? 2 : 3;
        for (int i = n - 1; i >= 0; i -= lim) {
            // Stops at the first faded point, so older points past it get no stars even if their
            // width rises again.
            if (w[i] <= 0.05f) break;
            star(b, in[i], 0.035 + 0.02 * RiftLook.hash(seed, i), w[i],
                    i, cosmos && i == n - 1 ? GOLD : STAR);
        }
    }

    @Override
    public void hit(Ctx cx, Vec3 at, int salt, double age, boolean cosmos, long seed) {
        VictoryBrush b = cx.brush();
        float life = 1f - RiftLook.span(age, 1.5, 9);
        // Nothing is drawn once life reaches zero.
        if (life <= 0) return;
        double grow = RiftLook.easeOut(RiftLook.span(age, 0, 7));
        // An eight-point gold glint, a growing halo, a haze, and six scattered stars.
        b.glint(b.glow, at, 1.0 + 0.7 * grow, 8, RiftLook.hash(seed, 4) * Math.PI, GOLD, 0.9f * life);
        b.halo(b.glow, at, 0.2 + grow * 1.4, 0.26 + grow * 1.45,
                STAR, 0.6f * life, STAR, 0);
        b.sprite(b.glow, at, 0.6, NEBULA2, 0.35f * life);
        for (int i = 0; i < 6; i++) {
            Vec3 shard = at.m_82549_(RiftLook.scatter(seed, i + 3).m_82490_(0.3 + grow * 1.2));
            star(b, shard, 0.035, life, i, STAR);
        }
    }

    @Override
    public void burst(Ctx cx, Vec3 from, Vec3 to, double width, double tt, List<Vec3> pad, long seed) {
        VictoryBrush b = cx.brush();
        Sweep g = RiftLook.sweep(from, to, width, pad, seed);
        List<Vec3> fall = g.order();
        // With no ordered points, five fallbacks are spread between the sweep's ends at fractions
        // 0.1, 0.3, 0.5, 0.7 and 0.9, lowered by 0.6.
        if (fall.isEmpty()) {
            fall = new ArrayList<>();
            for (int i = 0; i < 5; i++)
                fall.add(g.from().m_165921_(g.to(), (i + 0.5) / 5).m_82520_(0, -0.6, 0));
        }
        // At most 24 stars are placed, and n never exceeds fall.size(), so each cage star has a
        // drop point.
        int n = Math.min(24, fall.size());
        Vec3[] cage = new Vec3[n];
        // Each star floats at least 2.2 above its drop point, with seeded extra height and a
        // seeded shift along the sweep's forward direction.
        for (int i = 0; i < n; i++)
            cage[i] = fall.get(i).m_82520_(0, 2.2 + RiftLook.hash(seed, i + 600) * 0.5, 0)
                    .m_82549_(g.forward().m_82490_((RiftLook.hash(seed, i + 620) - 0.5) * 0.8));
        if (tt < 0) {
            float write = RiftLook.span(tt, -8, 8);
            for (int i = 0; i < n; i++) {
                // Stars write in one after another: with n = 5 and write = 0.5, write*(n+1) is 3,
                // giving live 1, 1, 0.67 for stars 0 to 2 and skipping stars 3 and 4.
                float live = Mth.m_14036_((write * (n + 1) - i) / 1.5f, 0, 1);
                if (live <= 0) continue;
                b.glint(b.glow, cage[i], 0.25 + 0.1 * live, 4, cx.now() * 0.05 + i, STAR, 0.9f * live);
                b.sprite(b.glow, cage[i], 0.35, NEBULA2, 0.2f * live);
                // The link from the previous star grows toward this one in step with live.
                if (i > 0) b.line(b.glow, cage[i - 1], cage[i - 1].m_165921_(cage[i], live),
                        0.01, LINE, 0.6f * live);
            }
            return;
        }
        if (tt > 32) return;
        float settle = 1f - RiftLook.span(tt, 20, 10);
        // The settled constellation: stars joined by lines.
        for (int i = 0; i < n; i++) {
            b.sprite(b.glow, cage[i], 0.4, NEBULA2, 0.18f * settle);
            if (i > 0) {
                b.line(b.glow, cage[i - 1], cage[i], 0.022, LINE, 0.75f * settle);
                b.line(b.glow, cage[i - 1], cage[i], 0.15, NEBULA2, 0.12f * settle);
            }
            b.glint(b.glow, cage[i], 0.35, 4, cx.now() * 0.05 + i, STAR, 0.85f * settle);
        }
        // The comet crosses the constellation over four ticks with an
        // eight-point head and a tapered ribbon behind it.
        double flight = 4.0;
        // along runs from 0 to n - 1 over the four-tick flight; with n = 5 and tt = 2 it is 2, so
        // the head sits on cage[2].
        double along = Math.min(1.0, tt / flight) * Math.max(1, n - 1);
        // seg is capped at n - 2 so seg + 1 stays in range; at tt = 4 with n = 5, seg is 3 and the
        // head lerps fully onto cage[4].
        int seg = Math.min(Math.max(0, n - 2), (int) Math.floor(along));
        Vec3 head = n == 1
                ? cage[0]
                : cage[seg].m_165921_(cage[seg + 1], along - seg);
        float flightFade = 1f - RiftLook.span(tt, flight, 4);
        // The n > 1 check is needed because the trail below indexes cage[n - 2] and cage[n - 1],
        // which do not exist for a single star.
        if (flightFade > 0.01f && n > 1) {
            var path = new Vec3[14];
            float[] wd = new float[14];
            float[] al = new float[14];
            int[] co = new int[14];
            for (int w = 0; w < path.length; w++) {
                // Each of the 14 trail samples lags the head by 0.12 of a segment, clamped at the
                // first star, so the trail bunches there early in the flight.
                double t = Math.max(0, along - w * 0.12);
                int leg = Math.min(n - 2, (int) Math.floor(t));
                path[w] = cage[leg].m_165921_(cage[leg + 1], t - leg);
                // Width tapers from 0.235 at the head toward 0.015, and opacity tapers the same
                // way; the first three samples are white, the rest haze-coloured.
                wd[w] = 0.22f * (1 - (float) w / path.length) + 0.015f;
                al[w] = 0.9f * flightFade * (1 - (float) w / path.length);
                co[w] = w < 3 ? STAR : NEBULA2;
            }
            b.ribbon(b.glow, path, path.length, wd, al, co);
            b.glint(b.glow, head, 1.4, 8, cx.now() * 0.1, STAR, 0.95f * flightFade);
            b.sprite(b.glow, head, 0.9, NEBULA, 0.45f * flightFade);
        }
        for (int i = 0; i < n; i++) {
            // The delay equals the time the head needs to reach star i, so each star ripples as
            // the comet passes it.
            double delay = n == 1 ? 0 : flight * i / (n - 1.0);
            double ripple = tt - delay;
            if (ripple < 0) continue;
            float lit = 1f - RiftLook.span(ripple, 0, 10);
            // Each star ripples in turn: an expanding ring, a flash, and a line
            // back to its drop point.
            Vec3[] basis = b.billboard(cage[i]);
            b.circle(b.glow, cage[i], basis[0], basis[1],
                    0.2 + 2.2 * RiftLook.easeOut(RiftLook.span(ripple, 0, 8)), 0.03, STAR, 0.75f * lit);
            b.glint(b.glow, cage[i], 1.8 * lit, 8, Math.PI / 8, GOLD, 0.9f * lit);
            b.sprite(b.glow, cage[i], 0.8 * lit, NEBULA2, 0.3f * lit);
            if (i < fall.size()) {
                // The link back to the drop point rises and fades on its own envelope after the
                // ripple starts.
                float link = RiftLook.envelope(ripple, 12, 0.5, 9);
                b.line(b.glow, cage[i], fall.get(i), 0.06, 0.02, STAR, 0.85f * link, GOLD, 0.45f * link);
                b.line(b.glow, cage[i], fall.get(i), 0.3, 0.12, NEBULA2, 0.12f * link, NEBULA2, 0);
            }
        }
    }
}

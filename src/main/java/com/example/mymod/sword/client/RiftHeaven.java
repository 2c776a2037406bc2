/*
 * Draws the gold, pale and white look for each rift phase (ground ring, scabbard, drawn blade,
 * cut, flight trail, hit, resolve dome and burst) as calls on the VictoryBrush taken from each
 * Ctx. The phase methods keep no state between calls. Their shapes come only from the passed
 * positions, a phase time or age, ctx.now() and a seed that hash combines with per-element salts.
 * heavenLens builds the lens-shaped sheet that draw, cut and burst share, burst calls hit once per
 * caught target, and dome places resolve's vault cells. Fade factors multiply into the alphas, and
 * several phases return early once theirs reaches zero.
 */
package com.example.mymod.sword.client;

import static com.example.mymod.sword.client.RiftLook.*;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Gold, pale and white light look for the rift effects. */
final class RiftHeaven implements RiftLook {
    /**
     * The single shared instance; the constructor is private and every field is static final, so
     * this one object serves all callers.
     */
    static final RiftHeaven INSTANCE = new RiftHeaven();
    /**
     * Colours are 0xRRGGBB with no alpha byte; each brush call takes its opacity as a separate
     * float.
     */
    static final int GOLD = 0xFFCF73, PALE = 0xFFF1CF, HEAVEN = 0xFFF8E6, AMBER = 0xE39A3B;
    /**
     * Horizontal basis pair: circles drawn on X and Z lie flat in the world's horizontal plane.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1);
    /**
     * Resting tilt of the third great circle above the ring, reached once gateIn is 1.
     */
    private static final double TILT = Math.toRadians(23.5);

    private RiftHeaven() {
    }

    // ------------------------------------------------------------------ Ring

    @Override
    public void ring(Ctx ctx, Vec3 c, double r, double t, float a, long s) {
        VictoryBrush b = ctx.brush();
        Vec3 at = c.m_82520_(0, 0.05, 0);
        float gateIn = smooth(span(t, 0, 17));
        // The ring is live from t 13 through 21.99; after that, exit dims the ground marks to 55%
        // and the live-only extras stop.
        boolean live = t >= 13 && t <= 21.99;
        boolean exit = t > 21.99;
        float fade = exit ? 0.55F : 1F;
        // Spin offset is 1.6 radians while gateIn is 0 and shrinks to 0 at gateIn 1, so the ticks
        // and spokes come to rest.
        double spin = (1.0 - gateIn) * 1.6;
        b.groundCircle(b.glow, at, r, 0.035, GOLD, 0.55F * a * fade);
        b.groundCircle(b.glow, at, r - 0.5, 0.02, PALE, 0.35F * a * fade);
        // Golden ticks around the ring, turning as the gate opens.
        for (int i = 0; i < 28; i++) {
            double ang = spin + (float) Math.PI * 2 * i / 28;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // 28 ticks spaced 360/28 degrees apart; i = 0, 7, 14 and 21 give four long 0.5 ticks
            // at quarter turns, and the rest are 0.2.
            double len = i % 7 == 0 ? 0.5 : 0.2;
            b.groundStrip(b.glow, at.m_82549_(dir.m_82490_(r)), at.m_82549_(dir.m_82490_(r - len)),
                    0.02, 0.012, GOLD, 0.65F * a * fade, GOLD, 0.1F * a * fade);
        }
        // Four pale spokes turning the other way.
        for (int i = 0; i < 4; i++) {
            // The spokes use -spin, so they counter-rotate against the ticks, spanning radius
            // r-0.5 to r-0.95.
            double ang = -spin + (float) Math.PI * 2 * i / 4;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            b.groundStrip(b.glow, at.m_82549_(dir.m_82490_(r - 0.5)), at.m_82549_(dir.m_82490_(r - 0.95)),
                    0.05, 0.01, PALE, 0.75F * a * fade, PALE, 0);
        }
        if (live) {
            // A broad 0.3-wide glow just inside the ring, drawn only while live.
            b.circle(b.glow, at, X, Z, r - 0.25, 0.3, GOLD, 0.14F * a);
        }
        // Three great circles above the centre, settling as the gate opens; their azimuth comes from the seed.
        // Skipped when the camera is right at the centre.
        if (ctx.camera().m_82557_(c.m_82520_(0, 1.6, 0)) < 1.2) {
            // The test uses squared distance, so 1.2 means within about 1.1 blocks; returning here
            // also skips the live-only beads and beam further down.
            return;
        }
        Vec3 core = c.m_82520_(0, 1.0, 0);
        // Circle brightness is 0.3 of a*fade with the gate closed and rises to the full value when
        // gateIn is 1.
        float g = a * fade * (0.3F + 0.7F * gateIn);
        double base = hash(s, 1) * (float) Math.PI * 2;
        double rr = 1.3;
        // u1 and v1 are both horizontal, so the first circle lies flat, turned by base plus up to
        // 2.2 radians that unwind as the gate opens.
        Vec3 u1 = new Vec3(Math.cos(base + (1.0 - gateIn) * 2.2), 0, Math.sin(base + (1.0 - gateIn) * 2.2));
        Vec3 v1 = new Vec3(-Math.sin(base + (1.0 - gateIn) * 2.2), 0, Math.cos(base + (1.0 - gateIn) * 2.2));
        // Only the first circle gets beam lines (12); the others pass 0, which leaves greatRing's
        // loop empty.
        greatRing(b, core, u1, v1, rr, 0.016, g, 12);
        // The second circle spans u2 and UP, so it stands upright; its closing offset of 2.8
        // radians runs the other way.
        double b2 = base + 0.6 - (1.0 - gateIn) * 2.8;
        Vec3 u2 = new Vec3(Math.cos(b2), 0, Math.sin(b2));
        greatRing(b, core, u2, UP, rr * 1.04, 0.014, g * 0.85F, 0);
        double b3 = base + 1.3 + (1.0 - gateIn) * 3.1;
        // The third circle tips up from horizontal by tilt, which starts at 23.5 degrees plus 1.1
        // radians and settles at 23.5 degrees; v3 mixes the horizontal perpendicular and UP by cos
        // and sin of it.
        double tilt = TILT + (1.0 - gateIn) * 1.1;
        Vec3 u3 = new Vec3(Math.cos(b3), 0, Math.sin(b3));
        Vec3 v3 = new Vec3(-Math.sin(b3), 0, Math.cos(b3)).m_82490_(Math.cos(tilt)).m_82549_(UP.m_82490_(Math.sin(tilt)));
        greatRing(b, core, u3, v3, rr * 0.96, 0.012, g * 0.8F, 0);
        if (live) {
            // Each bead rides its own circle at that circle's radius and basis; the second runs
            // backwards with -ph and the third leads by 2 radians, so they start spread apart.
            double ph = ctx.now() * 0.35;
            b.sprite(b.glow, core.m_82549_(u1.m_82490_(Math.cos(ph) * rr)).m_82549_(v1.m_82490_(Math.sin(ph) * rr)),
                    0.09, HEAVEN, 0.9F * a);
            b.sprite(b.glow, core.m_82549_(u2.m_82490_(Math.cos(-ph) * rr * 1.04)).m_82549_(UP.m_82490_(Math.sin(-ph) * rr * 1.04)),
                    0.08, HEAVEN, 0.8F * a);
            b.sprite(b.glow, core.m_82549_(u3.m_82490_(Math.cos(ph + 2) * rr * 0.96)).m_82549_(v3.m_82490_(Math.sin(ph + 2) * rr * 0.96)),
                    0.08, HEAVEN, 0.8F * a);
            // A faint vertical beam rising 2.8 from the ring centre.
            b.line(b.glow, c, c.m_82520_(0, 2.8, 0), 0.04, 0.005, GOLD, 0.35F * a, PALE, 0);
        }
    }

    private static void greatRing(VictoryBrush b, Vec3 c, Vec3 u, Vec3 v, double r, double w, float g, int beamLines) {
        // Circles at g 0.01 or under are skipped; at g 0.3 the gold line gets alpha 0.21 and the
        // halo 0.021.
        if (g <= 0.01F) {
            return;
        }
        // The halo is four times the line width at a tenth of its alpha and is drawn before the
        // gold line.
        b.circle(b.glow, c, u, v, r, w * 4, AMBER, 0.07F * g);
        b.circle(b.glow, c, u, v, r, w, GOLD, 0.7F * g);
        for (int i = 0; i < beamLines; i++) {
            // Lines point inward from the rim; every third is 0.16 long and the others 0.08, so
            // with 12 lines i = 0, 3, 6 and 9 mark the quarters.
            double ang = (float) Math.PI * 2 * i / beamLines;
            Vec3 o = u.m_82490_(Math.cos(ang)).m_82549_(v.m_82490_(Math.sin(ang)));
            b.line(b.glow, c.m_82549_(o.m_82490_(r)), c.m_82549_(o.m_82490_(r - (i % 3 == 0 ? 0.16 : 0.08))), 0.008, PALE, 0.7F * g);
        }
    }

    // ------------------------------------------------------------------ Scabbard

    @Override
    public void scabbard(Ctx ctx, Vec3 base, Vec3 end, Vec3 mid, double r, float a) {
        // The two strands start at base, offset by plus and minus mid*r, and meet at end; wide
        // faint amber lines under thin gold ones give each strand a halo.
        VictoryBrush b = ctx.brush();
        // Twin golden strands running from the base to the end.
        b.line(b.glow, base.m_82549_(mid.m_82490_(r)), end, 0.05, AMBER, 0.1F * a);
        b.line(b.glow, base.m_82546_(mid.m_82490_(r)), end, 0.05, AMBER, 0.1F * a);
        b.line(b.glow, base.m_82549_(mid.m_82490_(r)), end, 0.011, GOLD, 0.8F * a);
        b.line(b.glow, base.m_82546_(mid.m_82490_(r)), end, 0.011, GOLD, 0.8F * a);
        // axn is the unit sheath axis; w, the normalised cross product of axn and u, is
        // perpendicular to both, and the circles below are drawn around base on u and w.
        Vec3 axn = end.m_82546_(base).m_82541_();
        Vec3 u = perpendicular(axn);
        Vec3 w = axn.m_82537_(u).m_82541_();
        b.circle(b.glow, base, u, w, r * 2.2, 0.012, GOLD, 0.65F * a);
        double phase = ctx.now() * 0.04;
        // An open arc from 0 to 1.2π (216 degrees) at radius 3r; its basis goes through rotate
        // about axn by a phase that grows with ctx.now(), so the gap turns over time.
        b.circle(b.glow, base, rotate(u, axn, phase), rotate(w, axn, phase), r * 3, 0.008, 0, Math.PI * 1.2, PALE, 0.45F * a);
        for (int i = 0; i < 6; i++) {
            // rise wraps from 1 back to 0; sin(π·rise) is 0 at both ends, so a mote is invisible
            // when it jumps back down.
            double rise = (ctx.now() * 0.035 + hash(i, 3)) % 1;
            Vec3 o = base.m_165921_(end, 0.15 + 0.6 * hash(i, 5)).m_82549_(mid.m_82490_((hash(i, 7) - 0.5) * r));
            b.sprite(b.glow, o.m_82520_(0, 0.5 * rise, 0), 0.03, HEAVEN, (float) (Math.sin(Math.PI * rise) * 0.75 * a));
        }
    }

    // ------------------------------------------------------------------ Draw

    @Override
    public void draw(Ctx ctx, Vec3 from, Vec3 dir, double ratio, double t, boolean loomed, long s) {
        VictoryBrush b = ctx.brush();
        Vec3 right = VictoryBrush.right(dir);
        float grow = easeOut(span(t, 0.5, 2));
        // Once fade is 0 or below, nothing is drawn.
        float fade = 1 - span(t, 6, 6);
        if (fade <= 0) {
            return;
        }
        // Half-length on each side of mid: with ratio 1 and grow 1 it is 3.6, giving a 7.2-long
        // blade.
        double len = (2 + ratio * 1.6) * grow;
        // mid sits 2.2 ahead of from along dir, raised 0.05; the blade runs along right(dir), with
        // the tip on the minus side.
        Vec3 mid = from.m_82549_(dir.m_82490_(2.2)).m_82520_(0, 0.05, 0);
        Vec3 tip = mid.m_82546_(right.m_82490_(len));
        Vec3 pommel = mid.m_82549_(right.m_82490_(len));
        // n is the direction the lens widens along, derived from right, mid and the camera
        // position.
        Vec3 n = facing(right, mid, ctx.camera());

        // A blade of light: amber halo, gold lens, white core.
        double plane = 0.11 * envelope(t, 12, 1.5, 7);
        b.line(b.glow, tip, pommel, 0.4, AMBER, 0.06F * fade); // amber halo
        heavenLens(b, tip, pommel, n, plane, fade);
        b.line(b.glow, tip, pommel, 0.012, 0xFFFFFF, fade); // white core
        // cap multiplies fade by a second falloff, so the end glints go before the blade does.
        float cap = fade * (1 - span(t, 3, 5));
        b.glint(b.glow, tip, 0.45, 4, 0, PALE, 0.75F * cap);
        b.glint(b.glow, pommel, 0.45, 4, 0, PALE, 0.75F * cap);
        // Gold motes drifting off the edge.
        for (int i = 0; i < 26; i++) {
            // A mote waits 1 plus 3 times its seeded value and then lives 8 units of lt; a mote
            // with hash 0.5 shows from t 2.5 to t 10.5.
            double lt = t - 1 - hash(s, i) * 3.0;
            if (lt <= 0 || lt >= 8) {
                continue;
            }
            // Placed at a seeded point between tip and pommel, pushed sideways along n, and
            // sinking 0.07 per unit of lt (0.56 by the end) while its alpha falls linearly to 0.
            Vec3 o = tip.m_165921_(pommel, hash(s, i + 40)).m_82549_(n.m_82490_((hash(s, i + 80) - 0.5) * 0.2))
                    .m_82520_(0, -0.07 * lt, 0);
            b.sprite(b.glow, o, 0.035, HEAVEN, (float) ((1 - lt / 8) * 0.8 * fade));
        }
        // Guard ring widening around the middle of the blade.
        float ringFade = fade * (1 - span(t, 2, 6));
        double guard = 0.5 + 1.5 * easeOut(span(t, 0.5, 7));
        b.circle(b.glow, mid, right, UP, guard, 0.016, GOLD, 0.6F * ringFade);
        if (loomed) {
            // Loomed: a second, upright blade rises through the middle.
            double tall = (1 + ratio * 0.25) * easeOut(span(t, 1.2, 2));
            Vec3 foot = mid.m_82520_(0, -tall * 0.55, 0);
            Vec3 crown = mid.m_82520_(0, tall, 0);
            heavenLens(b, foot, crown, facing(UP, mid, ctx.camera()), plane * 0.8, fade);
            b.line(b.glow, foot, crown, 0.01, 0xFFFFFF, fade);
            b.glint(b.glow, mid, 0.55 * envelope(t, 10, 1.5, 7), 8, Math.PI / 8, HEAVEN, 0.6F * fade);
            b.circle(b.glow, mid, right, UP, guard * 1.3, 0.01, PALE, 0.45F * ringFade);
        }
    }

    /* A lens-shaped sheet of light between a and c, as wide as RiftPortal.profile along its length, with gold edges
       and gold cross bars. */
    static void heavenLens(VictoryBrush b, Vec3 a, Vec3 c, Vec3 n, double w, float g) {
        // A lens with w at or under 0.002 or g at or under 0.01 draws nothing.
        if (w <= 0.002 || g <= 0.01F) {
            return;
        }
        int n2 = 16;
        Vec3[] spine = new Vec3[n2];
        Vec3[] upper = new Vec3[n2];
        Vec3[] lower = new Vec3[n2];
        int[] inner = fill(n2, HEAVEN);
        int[] outer = fill(n2, GOLD);
        float[] focus = new float[n2];
        float[] veil = new float[n2];
        // 16 samples, p = i/15, run from a (p 0) to c (p 1); each half-width is
        // RiftPortal.profile(p) times w, offset both ways along n.
        for (int i = 0; i < n2; i++) {
            double p = i / (double) (n2 - 1);
            double q = RiftPortal.profile(p) * w;
            spine[i] = a.m_165921_(c, p);
            upper[i] = spine[i].m_82549_(n.m_82490_(q));
            lower[i] = spine[i].m_82546_(n.m_82490_(q));
            focus[i] = 0.55F * g;
            veil[i] = 0;
        }
        // Each half is a band from the spine to one edge: HEAVEN at 0.55g on the spine and GOLD on
        // the edge with veil's alpha, which is 0 for every sample.
        b.band(b.glow, spine, upper, n2, inner, focus, outer, veil); // light fading out from the spine
        b.band(b.glow, spine, lower, n2, inner, focus, outer, veil);
        float[] edge = new float[n2];
        float[] fc = fill(n2, 0.55F * g);
        for (int i = 0; i < n2; i++) {
            edge[i] = 0.006F;
        }
        b.ribbon(b.glow, upper, n2, edge, fc, fill(n2, GOLD)); // two gold edges
        b.ribbon(b.glow, lower, n2, edge, fc, fill(n2, GOLD));
        // Odd samples 1 through 13 give seven bars; the two end samples get none.
        for (int i = 1; i < n2 - 1; i += 2) {
            b.line(b.glow, upper[i], lower[i], 0.004, GOLD, 0.4F * g); // gold cross bars between the edges
        }
    }

    // ------------------------------------------------------------------ Cut

    @Override
    public void cut(Ctx ctx, Vec3 center, Vec3 dir, double length, CutTime ct, int hand, long s, Vec3 normal) {
        VictoryBrush b = ctx.brush();
        // orphan fades the whole cut; intact starts from this fade and drops further once the cut
        // breaks.
        float fade = 1 - ct.orphan();
        // reach is half the length, so a to e covers the full length centred on center once the
        // easing completes.
        double reach = length * 0.5 * easeOut(span(ct.age(), 0, 1));
        Vec3 nm = facing(dir, center, ctx.camera());
        double w = 0.08 * easeOut(span(ct.age(), 0.6, 3));
        float intact = fade;
        float flash = 0;
        // When breaking, flash widens the lens up to 2.4 times at flash 1 and adds up to 0.2 to
        // the amber halo alpha, while intact fades over the broken window.
        if (ct.isBroken()) {
            flash = envelope(ct.broken(), 7, 0.5, 5); // light breaking free
            w *= 1 + 1.4F * flash;
            intact *= 1 - span(ct.broken(), 2.5, 5);
        }
        // A fully faded cut draws nothing, including the break flash.
        if (intact <= 0.01F) {
            return;
        }
        Vec3 a = center.m_82546_(dir.m_82490_(reach));
        Vec3 e = center.m_82549_(dir.m_82490_(reach));
        // A plane of light: amber halo, gold glow, lens, white core.
        b.line(b.glow, a, e, 0.2, AMBER, 0.13F * intact + 0.2F * flash);
        b.line(b.glow, a, e, 0.06, GOLD, 0.14F * intact);
        heavenLens(b, a, e, nm, w, intact);
        b.line(b.glow, a, e, 0.007, 0xFFFFFF, intact);
        // Pale wisps crawling along the lens edge, flickering.
        float wf = intact * easeOut(span(ct.age(), 0.8, 3));
        for (int i = 0; i < 6; i++) {
            // Even wisps drift forward with age and odd ones backward; (x % 1 + 1) % 1 keeps the
            // fraction in [0, 1) even when x is negative: -0.2 % 1 is -0.2, plus 1 is 0.8, % 1 is
            // 0.8, which maps to 0.15 + 0.7·0.8 = 0.71 along the lens.
            double at = 0.15 + 0.7 * (((hash(s, hand * 19 + i) + ct.age() * 0.006 * (i % 2 == 0 ? 1 : -1)) % 1 + 1) % 1);
            Vec3 o = a.m_165921_(e, at);
            // Each wisp starts on the lens edge, using the same profile heavenLens uses, and
            // reaches 0.18 plus 0.22 times a seeded value further out, on the side chosen by i's
            // parity.
            double wd = RiftPortal.profile(at) * w;
            double len = 0.18 + 0.22 * hash(s, hand * 23 + i);
            double side = i % 2 == 0 ? 1 : -1;
            // blink swings between 0.4 and 1.0, because sin spans -1 to 1; the i*1.7 and hand
            // terms keep the wisps and hands out of step.
            float blink = 0.7F + 0.3F * Mth.m_14031_((float) (ctx.now() * 0.3 + i * 1.7 + hand));
            b.line(b.glow, o.m_82549_(nm.m_82490_(side * wd)), o.m_82549_(nm.m_82490_(side * (wd + len))),
                    0.016, 0.002, PALE, 0.5F * wf * blink, GOLD, 0);
        }
        // An opening star glint at a seeded angle per hand that fades as age advances.
        float life = 1 - span(ct.age(), 0, 4);
        if (life > 0) {
            b.glint(b.glow, center, 0.42, 4, hash(s, hand) * Math.PI, PALE, 0.8F * life * fade);
        }
        // Motes drifting upward from the blade.
        float pf = intact * easeOut(span(ct.age(), 1, 3));
        for (int i = 0; i < 3; i++) {
            // Same wrap as the scabbard motes: the sin term hides each mote at the moment it
            // resets.
            double rise = (ct.age() * 0.06 + hash(s, hand * 7 + i)) % 1;
            Vec3 o = a.m_165921_(e, hash(s, hand * 11 + i));
            b.sprite(b.glow, o.m_82520_(0, 0.55 * rise, 0), 0.026, HEAVEN, (float) (Math.sin(Math.PI * rise) * 0.7 * pf));
        }
        // Two spinning arcs around the strike point.
        Vec3 u = perpendicular(dir);
        Vec3 v = dir.m_82537_(u).m_82541_();
        double spin = ctx.now() * 0.05 + hand;
        double kr = 0.32 + 0.1 * hash(s, hand);
        Vec3 u2 = rotate(u, dir, spin);
        Vec3 v2 = rotate(v, dir, spin);
        // The first arc covers 1.4π (252 degrees) in a plane through u2 and a normalised vector
        // that is mostly dir (0.94) with some v2 (0.35); the second is a half circle in the dir-v2
        // plane whose start advances with spin.
        b.circle(b.glow, center, u2, v2.m_82490_(0.35).m_82549_(dir.m_82490_(0.94)).m_82541_(), kr, 0.011, 0, Math.PI * 1.4, GOLD, 0.75F * pf);
        b.circle(b.glow, center, dir, v2, kr * 0.7, 0.008, spin, spin + Math.PI, PALE, 0.6F * pf);
        // An extra six-point glint that grows with the break flash.
        if (flash > 0.01F) {
            b.glint(b.glow, center, 0.25 + 0.8 * flash, 6, hash(s, hand + 9) * Math.PI, HEAVEN, 0.7F * flash * fade);
        }
    }

    // ------------------------------------------------------------------ Flight trail

    @Override
    public void trail(Ctx ctx, Vec3[] vert, Vec3[] path, float[] w, int n, boolean stuck, long s) {
        VictoryBrush b = ctx.brush();
        // Each segment is a quad from the path points (HEAVEN at 0.34 of their w) to points 55% of
        // the way toward vert (AMBER at alpha 0), a sheet that fades off the path.
        for (int i = 0; i < n - 1; i++) {
            Vec3 a0 = path[i].m_165921_(vert[i], 0.55);
            Vec3 a1 = path[i + 1].m_165921_(vert[i + 1], 0.55);
            b.quad(b.glow, a0, AMBER, 0, a1, AMBER, 0, path[i + 1], HEAVEN, 0.34F * w[i + 1],
                    path[i], HEAVEN, 0.34F * w[i]);
            // Every third sample whose width is over 0.1 gets a faint gold rib across the sheet.
            if (i % 3 == 0 && w[i] > 0.1F) {
                b.line(b.glow, path[i], a0, 0.004, GOLD, 0.45F * w[i]);
            }
        }
        // A white core ribbon of fixed width 0.009 along the path, with alpha taken from w.
        float[] ww = new float[n];
        for (int i = 0; i < n; i++) {
            ww[i] = 0.009F;
        }
        b.ribbon(b.glow, path, n, ww, w, fill(n, 0xFFFFFF));
        // Sprites at samples 2, 7, 12 and so on, only where w exceeds 0.15.
        for (int i = 2; i < n; i += 5) {
            if (w[i] > 0.15F) {
                b.sprite(b.glow, path[i], 0.035, HEAVEN, 0.6F * w[i]);
            }
        }
        // When stuck, a ring and a glint mark the last sample; tn points from vert to path there,
        // and u and v span the ring's plane.
        if (stuck && w[n - 1] > 0.1F) {
            Vec3 tip = path[n - 1];
            Vec3 tn = path[n - 1].m_82546_(vert[n - 1]).m_82541_();
            Vec3 u = perpendicular(tn);
            Vec3 v = tn.m_82537_(u).m_82541_();
            b.circle(b.glow, tip, u, v, 0.3, 0.01, GOLD, 0.7F * w[n - 1]);
            b.glint(b.glow, tip, 0.35, 4, 0, PALE, 0.6F * w[n - 1]);
        }
    }

    // ------------------------------------------------------------------ Hit

    @Override
    public void hit(Ctx ctx, Vec3 feet, int hand, double t, boolean last, long seed) {
        VictoryBrush b = ctx.brush();
        // life scales every later alpha, and the hit draws nothing once it is 0 or below.
        float life = 1 - span(t, 3, 10);
        if (life <= 0) {
            return;
        }
        // ground is 0.9 below feet, where the column and lattice start.
        Vec3 ground = feet.m_82520_(0, -0.9, 0);
        // A bright beam drops from the sky onto the target.
        float fall = VictoryBrush.easeIn(span(t, 0, 2));
        Vec3 sky = feet.m_82520_(0, 10, 0);
        Vec3 head = sky.m_165921_(ground, fall);
        float colFade = 1 - span(t, 2, 3);
        if (colFade > 0) {
            b.line(b.glow, sky, head, 0.004, 0.03, PALE, 0, HEAVEN, 0.9F * colFade);
        }
        // Once the beam has landed, a column of light rises from the ground.
        if (t < 2) {
            return;
        }
        double airT = t - 2;
        // The column top climbs to 5.5 above ground as its easing completes.
        Vec3 at = ground.m_82520_(0, 5.5 * easeOut(span(airT, 0, 4)), 0);
        b.line(b.glow, ground, at, 0.24, 0.05, GOLD, 0.3F * life, PALE, 0);
        b.line(b.glow, ground, at, 0.03, 0.008, 0xFFFFFF, 0.8F * life, PALE, 0);
        b.glint(b.glow, feet, 0.7 * (1 - span(airT, 0, 5)), 4, Math.PI / 4, HEAVEN, 0.75F * life);
        // A gold ring lattice spreads on the ground.
        double grow = easeOut(span(airT, 0, 5));
        Vec3 g0 = ground.m_82520_(0, 0.05, 0);
        // The outer ring's radius grows from 0.5 to 1.4 and the inner ring sits at 0.62 of it; 8
        // spokes joining them turn slowly with ctx.now().
        double r = 0.5 + 0.9 * grow;
        double slow = ctx.now() * 0.04;
        b.circle(b.glow, g0, X, Z, r, 0.022, GOLD, 0.6F * life);
        b.circle(b.glow, g0, X, Z, r * 0.62, 0.014, PALE, 0.5F * life);
        for (int i = 0; i < 8; i++) {
            double ang = slow + (float) Math.PI * 2 * i / 8;
            Vec3 o = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            b.groundStrip(b.glow, g0.m_82549_(o.m_82490_(r)), g0.m_82549_(o.m_82490_(r * 0.62)), 0.012, 0.012,
                    GOLD, 0.5F * life, GOLD, 0.1F * life);
        }
        // Sparks rising in the column.
        for (int i = 0; i < 6; i++) {
            // Sparks rise to 2.6 at a seeded angle and radius 0.2 plus 0.4 times a seeded value;
            // the salts i, i+20 and i+30 give each of these its own hash input.
            double rise = (airT * 0.07 + hash(seed, i)) % 1;
            double ang = hash(seed, i + 20) * (float) Math.PI * 2;
            double rd = 0.2 + 0.4 * hash(seed, i + 30);
            Vec3 o = ground.m_82520_(Math.cos(ang) * rd, 2.6 * rise, Math.sin(ang) * rd);
            b.sprite(b.glow, o, 0.03, HEAVEN, (float) (Math.sin(Math.PI * rise) * 0.7 * life));
        }
    }

    // ------------------------------------------------------------------ Resolve

    @Override
    public void resolve(Ctx ctx, Vec3 center, double r, double t, boolean loomed, long seed) {
        VictoryBrush b = ctx.brush();
        // Nothing is drawn after t 24.
        if (t > 24) {
            return;
        }
        // The dome radius is at least 4: r 10 gives 9, and r 3 gives 4.
        double domeR = Math.max(4, r * 0.9);
        Vec3 apex = center.m_82520_(0, 0.2, 0);
        // A dome of latticed cells builds up, then each cell breaks off, tumbles outward and falls while it fades.
        int la = 16;
        // 16 azimuth slices by 6 elevation bands make 96 cells.
        int lo = 6;
        for (int qa = 0; qa < la; qa++) {
            for (int qo = 0; qo < lo; qo++) {
                // seedIdx runs from 0 to 95, one per cell, and salts that cell's break time and
                // twist.
                int seedIdx = qa * lo + qo;
                double a0 = (float) Math.PI * 2 * qa / la;
                double a1 = (float) Math.PI * 2 * (qa + 1) / la;
                double o0 = (Math.PI / 2) * qo / lo;
                double o1 = (Math.PI / 2) * (qo + 1) / lo;
                // Vault filling: the crown (high rings) first, the rim last.
                float grow = easeOut(span(t, (lo - 1 - qo) * 0.45, 1.2));
                // The top band breaks from 3.5 and the rim band from 7.0, each plus a seeded
                // offset scaled by 1.6; decay then fades the cell starting 3.5 after its break.
                double breakAt = 3.5 + (lo - 1 - qo) * 0.7 + hash(seed, seedIdx) * 1.6;
                float shard = easeOut(span(t, breakAt, 10));
                float decay = grow * (1 - span(t, breakAt + 3.5, 7));
                // Skips cells that are not yet grown, since grow 0 gives decay 0, and cells that
                // have fully faded.
                if (decay <= 0.01F) {
                    continue;
                }
                Vec3 c0 = dome(apex, domeR, a0, o0);
                Vec3 c1 = dome(apex, domeR, a1, o0);
                Vec3 c2 = dome(apex, domeR, a1, o1);
                Vec3 c3 = dome(apex, domeR, a0, o1);
                Vec3 cc = c0.m_82549_(c1).m_82549_(c2).m_82549_(c3).m_82490_(0.25);
                if (shard > 0) {
                    // Once breaking, a cell moves out from apex by 2·shard and drops 2.6·shard²,
                    // so at shard 1 it is 2 out and 2.6 down; it also turns about its lower edge
                    // c0-c1 by a seeded twist and sign and shrinks to 70%.
                    Vec3 drift = cc.m_82546_(apex).m_82541_().m_82490_(2.0 * shard).m_82520_(0, -2.6 * shard * shard, 0);
                    Vec3 ax = c1.m_82546_(c0).m_82541_();
                    double twist = shard * (1.0 + hash(seed, seedIdx + 500)) * (hash(seed, seedIdx + 600) > 0.5 ? 1 : -1);
                    double grn = 1 - 0.3 * shard;
                    c0 = cc.m_82549_(rotate(c0.m_82546_(cc), ax, twist).m_82490_(grn)).m_82549_(drift);
                    c1 = cc.m_82549_(rotate(c1.m_82546_(cc), ax, twist).m_82490_(grn)).m_82549_(drift);
                    c2 = cc.m_82549_(rotate(c2.m_82546_(cc), ax, twist).m_82490_(grn)).m_82549_(drift);
                    c3 = cc.m_82549_(rotate(c3.m_82546_(cc), ax, twist).m_82490_(grn)).m_82549_(drift);
                }
                // charge peaks around the break, brightening the face and drawing the white
                // diagonal.
                float charge = envelope(t - breakAt, 5, 0.4, 4);
                float faceA = 0.025F + 0.22F * charge;
                b.quad(b.glow, c0, HEAVEN, faceA * decay * 0.6F, c1, HEAVEN, faceA * decay * 0.6F,
                        c2, PALE, faceA * decay, c3, PALE, faceA * decay);
                b.line(b.glow, c0, c1, 0.011, GOLD, 0.55F * decay);
                b.line(b.glow, c0, c3, 0.011, GOLD, 0.5F * decay);
                // The corner bead shows only until the cell starts to break.
                if (shard <= 0) {
                    b.sprite(b.glow, c3, 0.06, PALE, 0.75F * decay); // bead at the cell corner while it is whole
                }
                if (charge > 0.01F) {
                    b.line(b.glow, c0.m_165921_(c2, 0.15), c0.m_165921_(c2, 0.85), 0.012, 0xFFFFFF, 0.7F * charge * decay);
                }
            }
        }
        // Rings spreading at the crown.
        Vec3 crown = apex.m_82520_(0, domeR * 0.75, 0);
        float bloom = easeOut(span(t, 0, 1.5)) * (1 - span(t, 6, 6));
        // This local named span does not hide the span method; Java still resolves the later
        // span(...) calls as method calls.
        double span = 1.2 + 3.0 * easeOut(span(t, 3.5, 8));
        b.circle(b.glow, crown, X, Z, span, 0.02, GOLD, 0.7F * bloom);
        b.circle(b.glow, crown, X, Z, span * 0.7, 0.012, PALE, 0.5F * bloom);
        // The glint's size comes from the envelope, so it fades by shrinking while its alpha stays
        // 0.8.
        b.glint(b.glow, crown, 1.4 * envelope(t - 3.5, 8, 0.6, 6), 8, Math.PI / 8, HEAVEN, 0.8F);
        // Light pillars striking down around the dome.
        float pillar = envelope(t - 3.5, 16, 3, 10);
        if (pillar > 0.01F) {
            double pr = domeR * 0.3;
            for (int i = 0; i < 14; i++) {
                double ang = (float) Math.PI * 2 * i / 14 + ctx.now() * 0.004;
                Vec3 off = new Vec3(Math.cos(ang) * pr, 0, Math.sin(ang) * pr);
                float wdt = 0.6F + 0.4F * hash(seed, i + 1300);
                b.line(b.glow, crown.m_82549_(off.m_82490_(0.6)).m_82520_(0, 7, 0), apex.m_82549_(off),
                        0.12 * wdt, 0.3 * wdt, HEAVEN, 0, HEAVEN, 0.16F * pillar * wdt);
            }
            b.groundDisc(b.glow, center.m_82520_(0, 0.06, 0), domeR, HEAVEN, 0.12F * pillar, 0);
            b.groundCircle(b.glow, center.m_82520_(0, 0.07, 0), pr, 0.05, GOLD, 0.4F * pillar);
        }
        // Spreading ground ring, then motes falling from the dome.
        float st = 1 - span(t, 4, 7);
        // After t 3.5 the ground ring spreads from 0.2·domeR to 1.2·domeR.
        if (t > 3.5 && st > 0) {
            b.groundCircle(b.glow, center.m_82520_(0, 0.08, 0), domeR * (0.2 + 1.0 * easeOut(span(t, 3.5, 7))), 0.06, GOLD, 0.5F * st);
        }
        for (int i = 0; i < 40; i++) {
            // Each mote appears after 4 plus 6 times its seeded value and lives 12 units of lt; it
            // falls 0.12·lt + 0.01·lt², 2.88 by the end, and its alpha peaks at lt 6.
            double lt = t - 4 - hash(seed, i + 900) * 6.0;
            if (lt <= 0 || lt >= 12) {
                continue;
            }
            double u = hash(seed, i + 1000) * (float) Math.PI * 2;
            double v = hash(seed, i + 1100) * 1.2;
            Vec3 o = dome(apex, domeR * (0.6 + 0.4 * hash(seed, i + 1200)), u, v).m_82520_(0, -0.12 * lt - 0.01 * lt * lt, 0);
            // Motes that have fallen below the dome's base height are not drawn.
            if (o.f_82480_ < center.f_82480_) {
                continue;
            }
            b.sprite(b.glow, o, 0.04, HEAVEN, (float) (Math.sin(Math.PI * lt / 12) * 0.8));
        }
    }

    /**
     * Returns a point on a squashed hemisphere: azimuth goes round the vertical, elevation runs
     * from 0 at the rim to π/2 at the top, and height is scaled by 0.75, so elevation π/2 gives c
     * plus (0, 0.75r, 0).
     */
    private static Vec3 dome(Vec3 c, double r, double azimuth, double elevation) {
        double ce = Math.cos(elevation);
        return c.m_82520_(Math.cos(azimuth) * ce * r, Math.sin(elevation) * r * 0.75, Math.sin(azimuth) * ce * r);
    }

    // ------------------------------------------------------------------ Burst

    @Override
    public void burst(Ctx ctx, Vec3 from, Vec3 dir, double ratio, double t, List<Vec3> dead, long seed) {
        VictoryBrush b = ctx.brush();
        RiftLook.Sweep sw = sweep(from, dir, ratio, dead, seed);
        Vec3 mid = sw.center();
        Vec3 n = sw.axis();
        // The high ring's radius is at least 3: a sweep length of 20 gives 6.
        double r = Math.max(3, sw.length() * 0.3);

        // Before the strike: a ring draws itself open high above the sweep centre.
        if (t < 0) {
            // For negative t, child opens the ring's arc from nothing to a full 2π while its start
            // angle turns from 1.2 radians to 0; the pale inner arc runs from -start.
            float child = span(t, -8, 8);
            Vec3 nn = new Vec3(mid.f_82479_, from.f_82480_ + 10, mid.f_82481_);
            double sweep = (float) Math.PI * 2 * easeOut(child);
            double start = (1 - child) * 1.2;
            b.circle(b.glow, nn, X, Z, r, 0.04, start, start + sweep, GOLD, 0.75F * child);
            b.circle(b.glow, nn, X, Z, r * 0.8, 0.025, -start, -start + sweep, PALE, 0.5F * child);
            for (int i = 0; i < 24; i++) {
                double ang = start + (float) Math.PI * 2 * i / 24;
                // Ticks stop at the end of the drawn arc; every sixth of the 24 is long (0.7).
                if (ang - start > sweep) {
                    break;
                }
                Vec3 o = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                b.line(b.glow, nn.m_82549_(o.m_82490_(r)), nn.m_82549_(o.m_82490_(r - (i % 6 == 0 ? 0.7 : 0.35))),
                        0.02, PALE, 0.7F * child);
            }
            // A faint plumb line drops from the ring to from's height, then the lead-in returns.
            b.line(b.glow, nn, new Vec3(mid.f_82479_, from.f_82480_, mid.f_82481_), 0.06, 0.2, PALE, 0.2F * child, HEAVEN, 0);
            return;
        }
        // The burst ends after t 32.
        if (t > 32) {
            return;
        }

        float fade = 1 - span(t, 18, 12);
        // A lens of light falls from high above the centre down to the ground ahead along the sweep axis.
        Vec3 nn = new Vec3(mid.f_82479_, from.f_82480_ + 10, mid.f_82481_);
        // Both the ground marks and the high ring take their height from from's y, not mid's.
        Vec3 impactC = new Vec3(mid.f_82479_, from.f_82480_ + 0.05, mid.f_82481_);
        Vec3 aTip = nn.m_82546_(n.m_82490_(sw.length() * 0.3)); // start: above the centre, set back along the axis
        Vec3 bTip = impactC.m_82549_(n.m_82490_(sw.length() * 0.35));
        // The lens runs from aTip, 10 up and set back 0.3 of the sweep length, to a tip that
        // travels down to bTip, 0.35 ahead at ground level.
        Vec3 tip = aTip.m_165921_(bTip, easeOut(span(t, 0, 2.5)));
        // The lens widening direction comes from the lens direction, its midpoint and the camera.
        Vec3 tn = facing(tip.m_82546_(aTip).m_82541_(), aTip.m_165921_(tip, 0.5), ctx.camera());
        double plane = 0.38 * envelope(t, 28, 1, 18);
        b.line(b.glow, aTip, tip, 0.6, AMBER, 0.08F * fade); // amber halo
        heavenLens(b, aTip, tip, tn, plane, fade);
        b.line(b.glow, aTip, tip, 0.02, 0xFFFFFF, fade); // white core

        // A strip of light along the swept line, and a ring spreading from the impact point.
        float impactIn = envelope(t - 2, 24, 1, 16);
        // The strip and faint sheet follow sweep's end points at from's height.
        if (impactIn > 0.01F) {
            Vec3 lA = new Vec3(sw.from().f_82479_, from.f_82480_ + 0.06, sw.from().f_82481_);
            Vec3 lB = new Vec3(sw.to().f_82479_, from.f_82480_ + 0.06, sw.to().f_82481_);
            b.groundStrip(b.glow, lA, lB, 0.06, 0.06, PALE, 0.7F * impactIn, PALE, 0.7F * impactIn);
            b.groundStrip(b.glow, lA, lB, 0.5, 0.5, GOLD, 0.12F * impactIn, GOLD, 0.12F * impactIn); // faint light sheet over the span
            // The impact ring spreads from radius 0.5 to 6.5.
            float kA = 1 - span(t, 2, 8);
            b.groundCircle(b.glow, impactC, 0.5 + 6.0 * easeOut(span(t, 2, 8)), 0.08, GOLD, 0.6F * kA);
        }

        // Each caught target gets a staggered hit effect, up to 32 of them.
        for (int j = 0; j < Math.min(32, dead.size()); j++) {
            // Target j runs at t plus 0.5 minus 0.15j: j 0 is 0.5 ahead and j 10 is 1.0 behind;
            // hand is 10, and XOR with j·977 gives each target its own seed, with j 0 keeping seed
            // itself.
            hit(ctx, dead.get(j), 10, t + 0.5 - j * 0.15, true, seed ^ (j * 977L));
        }

        // Twelve arcs break off the high ring and fall outward.
        float shat = 1 - span(t, 4, 10);
        // 12 arcs of 24 degrees spaced 30 degrees apart leave 6-degree gaps.
        if (shat > 0.01F) {
            float grow = easeOut(span(t, 0, 12));
            for (int i = 0; i < 12; i++) {
                double a = (float) Math.PI * 2 * i / 12;
                double auxA = a + (float) (Math.PI / 7.5); // 24-degree arcs
                // Each arc's centre slides 2·grow outward along a + 0.26 and drops 3·grow², so the
                // arc moves down and out as a piece of the full-radius ring.
                Vec3 k = nn.m_82549_(new Vec3(Math.cos(a + 0.26), 0, Math.sin(a + 0.26)).m_82490_(2 * grow))
                        .m_82520_(0, -3.0 * grow * grow, 0);
                b.circle(b.glow, k, X, Z, r, 0.04, a, auxA, GOLD, 0.75F * shat);
            }
        }
    }
}

package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Rift look: the sword's effects drawn as seams and lenses torn into the world. */
final class RiftBoundary implements RiftLook {

    /**
     * The only instance, since the constructor is private; the class has no fields besides
     * constants, so every call shares this one object.
     */
    static final RiftBoundary INSTANCE = new RiftBoundary();

    // palette — seam edge, glow, deep, white-hot
    static final int EDGE = 0xCFE6FF, GLOW = 0x6E9CFF, DEEP = 0x34479C, WHITE = 0xF4F8FF;

    private RiftBoundary() {}

    // ── placement — a ring of seam slots on the ground ──
    @Override public void ring(Ctx ctx, Vec3 origin, double radius, double gather, float fade, long seed) {
        VictoryBrush b = ctx.brush();
        Vec3 o = origin.m_82520_(0.0, 0.05, 0.0);
        // how much of the seam has "caught" so far
        float caught = RiftLook.span(gather, 0.0, 17.0);
        b.groundCircle(b.glow, o, radius, 0.05, GLOW, 0.32f * fade);
        int slots = 12;
        for (int i = 0; i < slots; i++) {
            // Slots sit 30° apart (12 in a full turn of 2π) and the whole ring turns slowly with
            // ctx.now().
            double ang = 6.2831855f * i / (double) slots + ctx.now() * 0.004;
            // The first round(caught × 12) slots are lit; for example, caught 0.5 lights slots 0
            // to 5.
            boolean slotOn = i < Math.round(caught * slots);
            // not-yet-caught slots stay faint
            float slotA = slotOn ? 1f : 0.25f;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Each seam runs from 0.35 inside the radius to 0.12 outside it.
            Vec3 p0 = o.m_82549_(dir.m_82490_(radius - 0.35));
            Vec3 p1 = o.m_82549_(dir.m_82490_(radius + 0.12));
            // the seam itself
            b.groundStrip(b.glow, p0, p1, 0.035, 0.035, EDGE, 0.55f * fade * slotA, EDGE, 0f);
        }
    }

    @Override public void scabbard(Ctx ctx, Vec3 side, Vec3 sword, Vec3 fwd, double depth, float fade) {
        VictoryBrush b = ctx.brush();
        // a faint seam glows across the scabbard mouth
        b.line(b.glow, side.m_82549_(fwd.m_82490_(depth * 0.9)), sword, 0.012, EDGE, 0.7f * fade);
        b.line(b.glow, side.m_82546_(fwd.m_82490_(depth * 0.9)), sword, 0.012, EDGE, 0.7f * fade);
        b.sprite(b.glow, side, 0.16, GLOW, 0.35f * fade);
    }

    // ── the draw — an arc of seam sweeping open from the hand ──
    @Override public void draw(Ctx ctx, Vec3 hand, Vec3 up, double len, double drawT, boolean broken, long seed) {
        VictoryBrush b = ctx.brush();
        Vec3 right = VictoryBrush.right(up);
        float open = RiftLook.easeOut(RiftLook.span(drawT, 0.6, 1.6));
        float born = 1f - RiftLook.span(drawT, 3.0, 5.0);
        // When born reaches zero, the arc, the white core and the lens are all skipped, not just
        // faded.
        if (born <= 0) return;
        // the arc — a single-plane strip whose width and alpha grow toward its far end
        int n = 24;
        Vec3[] rim = new Vec3[n];
        float[] wid = new float[n], alp = new float[n];
        int[] col = new int[n];
        double len2 = 2.0;
        for (int i = 0; i < n; i++) {
            // f runs from 0 to 1 across the 24 rim points.
            double f = i / (n - 1.0);
            // the arc spreads out as the draw completes
            double settle = 1.0 * open;
            // angle off the up axis, from one side to the other
            double closeF = Mth.m_14139_(f, -1.25, 1.25) * settle;
            Vec3 p = hand.m_82549_(up.m_82490_(Math.cos(closeF)).m_82549_(right.m_82490_(Math.sin(closeF))).m_82490_(len2));
            rim[i] = p;
            // width and alpha: thin and faint at the start (f→0), widest and brightest at the end (f→1)
            double pinch = (1.0 - f);
            // Width is about 0.057 at f = 0 and 0.19 at f = 1. Alpha is about 0.33 × born at f = 0
            // and born at f = 1.
            wid[i] = (float) (0.050 + 0.140 * Math.exp(-pinch * 3.0));
            alp[i] = (float) (born * (0.25 + 0.75 * Math.exp(-pinch * 2.2)));
            // Only the last three points (i = 21 to 23) are white-hot.
            col[i] = (i > n - 4) ? WHITE : EDGE;
        }
        b.ribbon(b.glow, rim, n, wid, alp, col);
        // a thin white core over the arc, fading out
        if (broken) {
            float snap = 1f - RiftLook.span(drawT, 2.0, 6.0);
            // The first ribbon must already be drawn before these fills overwrite its widths,
            // alphas and colours.
            java.util.Arrays.fill(wid, 0.018f);
            java.util.Arrays.fill(alp, snap);
            java.util.Arrays.fill(col, WHITE);
            b.ribbon(b.glow, rim, n, wid, alp, col);
        }
        // a flat lens across the far end of the arc
        float iris = RiftLook.envelope(drawT, 9.0, 1.4, 6.0);
        if (iris > 0.01f) {
            // Both lens ends sit 1.84 up the axis and 2.1 to either side, so the lens is 4.2 wide,
            // centred on the up axis.
            Vec3 il = hand.m_82549_(up.m_82490_(len2 * 0.92)).m_82546_(right.m_82490_(len2 * 1.05));
            Vec3 ir = hand.m_82549_(up.m_82490_(len2 * 0.92)).m_82549_(right.m_82490_(len2 * 1.05));
            Vec3 ic = il.m_82549_(ir).m_82490_(0.5);
            Vec3 iaxis = ir.m_82546_(il).m_82541_();
            Vec3 inorm = RiftLook.facing(iaxis, ic, ctx.camera());
            // flattened, turned toward the camera — a lens, not a ball
            ctx.portal().lens(il, ir, inorm, 0.11 * iris, 16);
            b.line(b.glow, il, ir, 0.020, EDGE, 0.6f * iris);
        }
    }

    // ── cut — the sword is a crack swinging through space: seam wakes + a lens aperture ──
    @Override public void cut(Ctx ctx, Vec3 hand, Vec3 fwd, double len, CutTime t, int lane, long seed, Vec3 vel) {
        VictoryBrush b = ctx.brush();
        // half-length of the scar grows out as the cut ages
        double halfLen = len * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0.0, 1.6));
        float fade = 1f - t.orphan();
        double life = RiftLook.easeOut(RiftLook.span(t.age(), 0.3, 2.4));
        double apW = 0.065 * life;
        double wideJ = 1.0;
        float sparkT = 0f;
        if (t.isBroken()) {
            // on contact the aperture flares, then shrinks shut while the scar stretches and fades
            sparkT = RiftLook.envelope(t.broken(), 7.0, 0.8, 5.0);
            // At a full spark the aperture widens to 1.9×, then closes over broken 1.5 to 4.
            apW = apW * (1.0 + 0.9 * sparkT) * (1f - RiftLook.span(t.broken(), 1.5, 4.0));
            // The scar stretches to at most 1.35× its length.
            wideJ = 1.0 + 0.35 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.0, 5.0));
            fade *= 1f - RiftLook.span(t.broken(), 4.0, 6.0);
        }
        // Once the cut has faded, nothing at all is drawn, not even the spark lines.
        if (fade <= 0.01f) return;
        Vec3 scar0 = hand.m_82546_(fwd.m_82490_(halfLen * wideJ));
        Vec3 scar1 = hand.m_82549_(fwd.m_82490_(halfLen * wideJ));
        Vec3 opnorm = RiftLook.facing(fwd, hand, ctx.camera());

        // the aperture — a planar lens grown around the slash scar
        if (apW > 0.002) ctx.portal().lens(scar0, scar1, opnorm, apW, 12);

        // the seam wake — thin ribbons along both edges of the aperture
        int n = 13;
        Vec3[] upR = new Vec3[n], loR = new Vec3[n];
        float[] seamW = RiftLook.fill(n, 0.012f), seamA = new float[n];
        int[] seamC = RiftLook.fill(n, EDGE);
        double ripple = Math.sin(ctx.now() * 0.9 + lane) * 0.15;
        for (int k = 0; k < n; k++) {
            double f = k / (n - 1.0);
            Vec3 c = scar0.m_165921_(scar1, f);
            // The 0.012 floor keeps the two seam ribbons apart even while the aperture is shut.
            double sW = RiftPortal.profile(f) * Math.max(apW, 0.012);
            upR[k] = c.m_82549_(opnorm.m_82490_(sW));
            loR[k] = c.m_82546_(opnorm.m_82490_(sW));
            // Alpha ripples between about 0.6 and 0.9 of fade; adding lane to the phase keeps cuts
            // in different lanes from pulsing together.
            seamA[k] = fade * (0.75f + (float) ripple * (float) Math.sin(f * 9.0 + ctx.now()));
        }
        b.ribbon(b.glow, upR, n, seamW, seamA, seamC);
        b.ribbon(b.glow, loR, n, seamW, seamA, seamC);
        // light core — the glow riding the tear
        b.line(b.glow, scar0, scar1, 0.16, GLOW, 0.16f * fade + 0.4f * sparkT);
        // The guard stops the glint radius from going negative once age passes 2.
        if (t.age() < 2.0) {
            // a bright glint at the hand while the cut is fresh
            b.sprite(b.glow, hand, 0.35 * (1.0 - t.age() / 2.0), WHITE, 0.6f * fade);
        }
        if (t.isBroken()) {
            // WHITE impact lines shot out from points along the scar
            float cel = 1f - RiftLook.span(t.broken(), 0.5, 7.0);
            for (int i = 0; i < 6; i++) {
                // The salts differ (13 and 17 per lane), so a line's position and its direction
                // vary independently.
                Vec3 src = scar0.m_165921_(scar1, RiftLook.hash(seed, lane * 13 + i));
                Vec3 lj = RiftLook.scatter(seed, lane * 17 + i).m_82549_(opnorm.m_82490_(0.6)).m_82541_();
                double lLen = 0.3 + 1.4 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.5, 6.0));
                // Each line spans 60% to 100% of lLen, so it starts clear of the scar.
                b.line(b.glow, src.m_82549_(lj.m_82490_(lLen * 0.6)), src.m_82549_(lj.m_82490_(lLen)), 0.015, WHITE, 0.8f * cel);
            }
        }
    }

    // ── trail — the slash leaves a sheet of portal between its tip and root edges ──
    @Override public void trail(Ctx ctx, Vec3[] rootL, Vec3[] tipL, float[] pos, int n, boolean intense, long seed) {
        VictoryBrush b = ctx.brush();
        // This is the fraction of the tip-to-root distance that a fully lit patch covers: 30% when
        // intense, 20% otherwise.
        double within = intense ? 0.30 : 0.20;
        // rootL, tipL and pos must each hold at least n entries.
        for (int k = 0; k < n - 1; k++) {
            float p0 = pos[k], p1 = pos[k + 1];
            // A segment whose two ends have both nearly faded is skipped.
            if (p0 <= 0.02f && p1 <= 0.02f) continue;
            // each segment's portal patch lifts from the tip edge toward the root
            Vec3 lift0 = tipL[k].m_165921_(rootL[k], within * p0);
            Vec3 lift1 = tipL[k + 1].m_165921_(rootL[k + 1], within * p1);
            // The corners are given in perimeter order: tip k, tip k+1, then back along the lifted
            // edge.
            ctx.portal().quad(tipL[k], tipL[k + 1], lift1, lift0);
            b.quad(b.glow, rootL[k], GLOW, 0f, rootL[k + 1], GLOW, 0f,
                    tipL[k + 1], GLOW, 0.22f * p1, tipL[k], GLOW, 0.22f * p0);
        }
        // the seam's edge burns along the tips
        int[] color = RiftLook.fill(n, EDGE);
        float[] width = new float[n];
        // Width is 0.005 at pos 0 and 0.03 at pos 1; pos also serves directly as the ribbon's
        // alpha.
        for (int i = 0; i < n; i++) width[i] = 0.025f * pos[i] + 0.005f;
        b.ribbon(b.glow, tipL, n, width, pos, color);
    }

    // ── hit impact — a shrinking portal disc with a widening ring around the wound ──
    @Override public void hit(Ctx ctx, Vec3 center, int count, double age, boolean big, long seed) {
        VictoryBrush b = ctx.brush();
        float open = 1f - RiftLook.span(age, 1.0, 9.0);
        // The whole impact is skipped once open reaches zero.
        if (open <= 0f) return;
        Vec3[] frame = b.billboard(center);
        double shut = RiftLook.easeOut(RiftLook.span(age, 0, 6.0));
        // event horizon where the wound was — shrinks over time, larger with more hits
        ctx.portal().disc(center, frame[0], frame[1], 0.42 * (1.0 - RiftLook.span(age, 1.0, 5.0)) * Math.min(1.6, 0.7 + count * 0.05));
        // a crisp ring widening around it
        b.halo(b.glow, center, 0.25 + shut * 0.9, 0.30 + shut * 0.94, EDGE, 0.45f * open, EDGE, 0f);
        // a 4-point white glint
        b.glint(b.glow, center, 0.9 + 0.5 * shut, 4, RiftLook.hash(seed, 3) * Math.PI, WHITE, 0.7f * open);
    }

    // ── rift burst — a seam opening across the sweep, plus a tear on each hit ──
    @Override public void burst(Ctx ctx, Vec3 leftShoulder, Vec3 rightShoulder, double len,
                                double t, List<Vec3> hits, long seed) {
        VictoryBrush b = ctx.brush();
        RiftLook.Sweep sw = RiftLook.sweep(leftShoulder, rightShoulder, len, hits, seed);
        Vec3 l = sw.from(), r = sw.to(), hand = sw.center(), fwd = sw.axis();
        Vec3 nrm = RiftLook.facing(fwd, hand, ctx.camera());

        // ── PREP — a line grows out from the centre while scattered specks gather onto it ──
        if (t < 0) {
            float u = RiftLook.span(t, -8.0, 8.0);
            double mLen = sw.length() * 0.5 * RiftLook.easeOut(u);
            Vec3 pA = hand.m_82546_(fwd.m_82490_(mLen)), pB = hand.m_82549_(fwd.m_82490_(mLen));
            b.line(b.glow, pA, pB, 0.012, EDGE, 0.85f * u);
            b.line(b.glow, pA, pB, 0.14, GLOW, 0.12f * u);
            // specks drawn in from scattered points onto the sweep line
            for (int i = 0; i < 22; i++) {
                Vec3 pt = l.m_165921_(r, RiftLook.hash(seed, i + 300));
                Vec3 jit = pt.m_82549_(RiftLook.scatter(seed, i + 320).m_82490_(2.8));
                // Each speck slides from its jittered spot onto its point on the sweep line as u
                // rises.
                b.sprite(b.glow, jit.m_165921_(pt, VictoryBrush.easeIn(u)), 0.04, EDGE, 0.85f * u);
            }
            return;
        }
        // Nothing is drawn after t = 32.
        if (t > 32.0) return;
        float hshut = RiftLook.easeOut(RiftLook.span(t, 0, 2.5));
        double reach = 0.6 * RiftLook.envelope(t, 30.0, 1.0, 20.0);
        Vec3 mouth = l.m_165921_(r, hshut);              // the open end races from l toward r
        // a lens opens along the travelled span
        if (reach > 0.01) ctx.portal().lens(l, mouth, nrm, reach, 28);
        // glow and core ribbons along both rims of the lens
        int n = 29;
        Vec3[] hi = new Vec3[n], lo = new Vec3[n];
        // All rims and tear lines fade out together between t 14 and 16.
        float fade = 1f - RiftLook.span(t, 14.0, 16.0);
        for (int k = 0; k < n; k++) {
            double f = k / (n - 1.0);
            Vec3 c = l.m_165921_(mouth, f);
            double sW = RiftPortal.profile(f) * reach;
            hi[k] = c.m_82549_(nrm.m_82490_(sW)); lo[k] = c.m_82546_(nrm.m_82490_(sW));
        }
        // The wide 0.14 glow ribbons come first, with the thin 0.9-alpha core ribbons drawn over
        // them.
        b.ribbon(b.glow, hi, n, RiftLook.fill(n, 0.14f), RiftLook.fill(n, 0.22f * fade), RiftLook.fill(n, GLOW));
        b.ribbon(b.glow, lo, n, RiftLook.fill(n, 0.14f), RiftLook.fill(n, 0.22f * fade), RiftLook.fill(n, GLOW));
        b.ribbon(b.glow, hi, n, RiftLook.fill(n, 0.014f), RiftLook.fill(n, 0.9f * fade), RiftLook.fill(n, EDGE));
        b.ribbon(b.glow, lo, n, RiftLook.fill(n, 0.014f), RiftLook.fill(n, 0.9f * fade), RiftLook.fill(n, EDGE));
        // a white-hot line along the span, fading quickly
        float ir = 1f - RiftLook.span(t, 0.0, 3.0);
        b.line(b.glow, l, mouth, 0.050, WHITE, ir);
        // glints at both ends
        float stay = 1f - RiftLook.span(t, 2.0, 8.0);
        b.glint(b.glow, l, 0.9, 4, 0, EDGE, 0.8f * stay);
        b.glint(b.glow, mouth, 0.9, 4, 0, EDGE, 0.8f * stay);

        // ── STRIKE — a vertical tear on each hit, up to 32 ──
        for (int i = 0; i < Math.min(32, hits.size()); i++) {
            Vec3 w = hits.get(i);
            // Every tear shares one age, so all tears open together, one unit after the burst.
            double mouthAge = t - 1.0;
            double wArc = 0.24 * RiftLook.envelope(mouthAge, 22.0, 1.0, 14.0);
            if (wArc <= 0.01) continue;
            // Each tear is a 2.4-tall vertical lens centred on the hit.
            Vec3 el = w.m_82520_(0.0, -1.2, 0.0), er = w.m_82520_(0.0, 1.2, 0.0);
            Vec3 en = RiftLook.facing(RiftLook.UP, w, ctx.camera());
            ctx.portal().lens(el, er, en, wArc, 10);
            b.line(b.glow, el, er, 0.012, EDGE, 0.7f * fade);
        }
    }
}

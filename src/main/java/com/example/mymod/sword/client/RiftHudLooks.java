package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.util.Mth;

/**
 * The forms a rift sword's HUD lends it. Each look draws the gauge, stance and cast panels
 * ({@link RiftHud.Look}); the {@link RiftHud} engine owns layout, motion and timing, and every
 * look reads the same {@link RiftHud.State}.
 *
 * @see RiftHud
 */
final class RiftHudLooks {

    /**
     * one full turn in radians.
     */
    private static final double TAU = Math.PI * 2.0;

    /**
     * only a holder for the lookup and the nested looks; never instantiated.
     */
    private RiftHudLooks() {}

    /** The look a style number wears — unknown numbers keep the boundary HUD. */
    static RiftHud.Look of(int style) {
        // the looks keep no per-instance state, so one shared instance per look serves every
        // caller.
        switch (style) {
            case 1: return Silk.INSTANCE;
            case 2: return Prism.INSTANCE;
            case 3: return Astral.INSTANCE;
            case 4: return Heaven.INSTANCE;
            case 5: return Abyss.INSTANCE;
            default: return Boundary.INSTANCE;
        }
    }

    // ---------------------------------------------------------------------------------- boundary

    /** Boundary: the pale-blue default look. */
    static final class Boundary implements RiftHud.Look {
        static final Boundary INSTANCE = new Boundary();

        static final int PALE = 0xCFE6FF;
        static final int BLUE = 0x6E9CFF;
        static final int DEEP = 0x3A5BB8;

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx();
            float cy = s.cy();

            // the rail arc, capped with a tick at each end
            p.ring(cx, cy, 34.0f, 0.5f, s.railFrom(), s.railTo(), BLUE, 0.4f * a);
            p.radial(cx, cy, s.railFrom(), 31.8f, 36.2f, 0.6f, BLUE, 0.55f * a);
            p.radial(cx, cy, s.railTo(), 31.8f, 36.2f, 0.6f, BLUE, 0.55f * a);

            for (int k = 0; k < s.capacity(); k++) {
                double dk = s.slotAngle(k);
                float sx = s.slotX(k);
                float sy = s.slotY(k);
                float lit = s.lit()[k];
                // each slot as a lens: a dim base and a bright core that grows with its charge
                RiftHud.lens(p, sx, sy, dk, 3.8f, 1.25f, DEEP, 0.45f * a);
                // at lit 0 the core has zero width and zero alpha. At lit 1 it matches the base's
                // 3.8 by 1.25.
                RiftHud.lens(p, sx, sy, dk, 3.8f * (0.4f + 0.6f * lit), 1.25f * lit, PALE,
                        0.95f * lit * a);
                if (lit > 0.01f) {
                    p.glow(sx, sy, 5.0f, BLUE, 0.28f * lit * a);
                }
                float fresh = s.gained(k);
                if (fresh > 0f) {
                    // fresh counts down to 0 as the gain ages, so the ring widens from radius 3 to
                    // 9 while it fades.
                    p.circle(sx, sy, 3.0f + 6.0f * (1f - fresh), 0.7f, PALE, 0.8f * fresh * a);
                }
            }

            // full: four stars wander the rail, alternating just outside and just inside it
            if (s.full()) {
                double start = s.railFrom();
                double end = s.railTo();
                for (int i = 0; i < 4; i++) {
                    // the phase wraps every 1/0.012 ≈ 83 ticks, and the four stars run a quarter
                    // cycle apart.
                    double ph = (s.now() * 0.012 + i / 4.0) % 1.0;
                    double ang = start + (end - start) * ph;
                    // even stars ride at 37.2 and odd stars at 30.8, on either side of the 34
                    // rail.
                    float idx = 34.0f + (i % 2 == 0 ? 3.2f : -3.2f);
                    float x2 = cx + idx * (float) Math.cos(ang);
                    float y2 = cy + idx * (float) Math.sin(ang);
                    // fades in and out as the star crosses the rail
                    float tw = (float) (Math.sin(Math.PI * ph) * 0.85 * a);
                    p.star(x2, y2, 4, 1.6f, 0.35f, s.now() * 0.05, PALE, tw);
                }
            }
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            int col = st.late() ? DEEP : PALE;
            st.band(p, s, PALE, 0.07f, 0.2f);
            p.circle(cx, cy, st.r(), 0.65f, col, 0.8f * a);
            // a slowly turning tick ring, a longer tick every sixth; it dims as the grade rises
            float fade = 0.25f + 0.75f * (1f - st.k());
            for (int k = 0; k < 24; k++) {
                double an = s.now() * 0.01 + TAU * k / 24.0;
                boolean major = k % 6 == 0;
                p.radial(cx, cy, an, st.r() + (major ? -2.5f : 0f), st.r() + (major ? 3.5f : 1.6f),
                        major ? 0.8f : 0.5f, col, (major ? 0.85f : 0.5f) * a * fade);
            }
            // the horizontal slit swells as the grade rises, fully open at the window
            float open = st.open() ? 1f : st.k() * 0.7f;
            RiftHud.lens(p, cx, cy, 0.0, 15.2f, 0.4f + 1.9f * open, col, (0.25f + 0.55f * open) * a);
            p.line(cx - 15.2f, cy, cx + 15.2f, cy, 0.5f, 0xFFFFFF, (st.open() ? 0.9f : 0.3f) * a);
            // these flourishes use fixed alpha, not the stance alpha a.
            if (st.open()) {
                p.glow(cx, cy, 16.0f, BLUE, 0.2f);
                p.star(cx - 15.2f, cy, 4, 3.0f, 0.5f, 0.0, 0xFFFFFF, 0.9f);
                p.star(cx + 15.2f, cy, 4, 3.0f, 0.5f, 0.0, 0xFFFFFF, 0.9f);
            }
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            RiftHud.outflow(p, s, cast, BLUE);
            // broken 0 draws the landed charges fully, and broken 1 hides them.
            float a = 1f - cast.broken();
            for (int k = 0; k < cast.landed(); k++) {
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float sx = cx + nr * Mth.m_14089_(ka);
                float sy = cy + nr * Mth.m_14031_(ka);
                // each landed charge as a small lens laid roughly across its radius
                RiftHud.lens(p, sx, sy, ka + Math.PI / 2 + (RiftHud.hash(cast.seed(), k + 31) - 0.5) * 0.9,
                        3.2f + 1.5f * pop, 0.9f, PALE, (0.75f + 0.25f * pop) * a);
                if (pop > 0f) {
                    p.glow(sx, sy, 4.0f, BLUE, 0.4f * pop);
                }
            }
            RiftHud.progress(p, s, cast, BLUE, 0.55f);
            if (cast.perfect() && cast.age() < 9.0) {
                float t = 1f - (float) cast.age() / 9.0f;
                // the lens grows from 18 to 68 over the first 2 ticks and holds there while t
                // fades it out by tick 9.
                RiftHud.lens(p, cx, cy, 0.0, 18.0f + 50.0f * (float) Math.min(1.0, cast.age() / 2.0), 1.6f * t,
                        0xFFFFFF, 0.9f * t);
                p.circle(cx, cy, 8.0f + (float) cast.age() * 4.0f, 1.4f * t + 0.3f, PALE, 0.8f * t);
            }
            if (cast.clicked() && cast.since() < 7.0) {
                float w = 1f - (float) cast.since() / 7.0f;
                p.circle(cx, cy, 11.0f + (float) cast.since() * 1.5f, 2.0f * w, 0xFFFFFF, 0.8f * w);
                // the lens lengthens from 15.6 at the click to 26 as w falls to 0.
                RiftHud.lens(p, cx, cy, 0.0, 26.0f * (1f - w * 0.4f), 1.2f * w, PALE, 0.8f * w);
            }
        }
    }

    // -------------------------------------------------------------------------------------- silk

    /** Silk: ink — brush and seal on paper, with red only in the seal. */
    static final class Silk implements RiftHud.Look {
        static final Silk INSTANCE = new Silk();

        static final int INK = 0x0C0B10;
        static final int PAPER = 0xF3EDE0;
        static final int SEAL = 0xC8322A;
        static final int DRY = 0x55525A;

        @Override
        public boolean additive() {
            return false;
        }

        // the gauge as wet ink: the rail is one brush stroke, heavy over the filled part and
        // dry with broken gaps over the rest
        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx();
            float cy = s.cy();
            double iA = s.railFrom();
            double iB = s.railTo();

            // pale paper ground under each slot
            for (int k = 0; k < s.capacity(); k++) {
                p.softDisc(s.slotX(k), s.slotY(k), 0.5f, 4.8f, PAPER, 0.2f * a);
            }
            // the rail as one brush stroke: ink-heavy over the filled arc, drying toward the
            // open rest, with flying-white breaks where it runs dry
            int pts = 28;
            float fill = s.filled();
            float[] xs = new float[pts];
            float[] ys = new float[pts];
            float[] ws = new float[pts];
            float[] as = new float[pts];
            int[] cs = new int[pts];
            for (int k = 0; k < pts; k++) {
                float f = k / (pts - 1f);
                double an = iA + (iB - iA) * f;
                float swell = 0.6f * Mth.m_14031_(f * 7.0f);
                float rad = 34.0f + swell;
                xs[k] = cx + rad * (float) Math.cos(an);
                ys[k] = cy + rad * (float) Math.sin(an);
                // the 0.02 slack keeps the sample just past the fill edge wet. With fill 0.5,
                // sample 14 of 28 sits at f ≈ 0.519 and still counts as filled.
                boolean wet = f <= fill + 0.02f;
                float body = wet ? 0.5f + 1.3f * Mth.m_14031_((float) Math.PI * Math.min(1f, f * 1.1f))
                        : 0.35f;
                // the stroke narrows to 60% of its body width at the open end.
                ws[k] = body * (1f - 0.4f * f);
                // a fixed seed and the sample index decide which dry samples show, so the gaps
                // stay put frame to frame and only the moving fill edge changes them.
                as[k] = wet ? 0.9f * a : (RiftHud.hash(7, k) > 0.35f ? 0.3f * a : 0f);
                cs[k] = wet ? INK : DRY;
            }
            // all five arrays must hold at least pts entries.
            p.stroke(xs, ys, ws, cs, as, pts);
            // stamps along the rim: ink on charged slots, dry marks where a slot ran empty
            for (int k = 0; k < s.capacity(); k++) {
                float sx = s.slotX(k);
                float sy = s.slotY(k);
                // the stamp switches all-or-nothing at half charge.
                if (s.lit()[k] > 0.5f) {
                    p.disc(sx, sy, 1.6f + 0.4f * s.gained(k), INK, 0.95f * a);
                } else {
                    p.circle(sx, sy, 1.6f, 0.5f, INK, 0.55f * a);
                }
                float fresh = s.gained(k);
                if (fresh > 0f) {
                    // the droplet starts up and to the right of the stamp and slides toward its
                    // row as fresh fades.
                    p.disc(sx + 2.4f, sy - 2.4f * fresh, 0.7f, INK, 0.8f * fresh * a);
                }
            }
            // at full a red seal is stamped beside the last slot: the only color of the gauge
            if (s.full()) {
                // when full, capacity() must be at least 1, because the seal is placed off slot
                // capacity() - 1.
                seal(p, s.slotX(s.capacity() - 1) + 6, s.slotY(s.capacity() - 1) - 4.5f, 2.6f, a);
            }
        }

        static void seal(HudPainter p, float x, float y, float r, float a) {
            // the seal is a square 2r across, and each carved stroke is 0.32r wide.
            p.rect(x - r, y - r, x + r, y + r, SEAL, 0.95f * a);
            // a character negative-carved from the red field, as three paper strokes
            float w = r * 0.32f;
            p.line(x - r * 0.6f, y - r * 0.45f, x + r * 0.6f, y - r * 0.45f, w, PAPER, 0.9f * a);
            p.line(x - r * 0.5f, y + r * 0.15f, x + r * 0.55f, y + r * 0.15f, w, PAPER, 0.9f * a);
            p.line(x, y - r * 0.75f, x - r * 0.1f, y + r * 0.75f, w, PAPER, 0.9f * a);
        }

        // the rift stance as an enso: one brush circle drawn out as the hold goes on
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            int ink = st.late() ? DRY : INK;
            // a soft paper wash behind the circle
            p.softDisc(cx, cy, 10f, 24f, PAPER, 0.26f * a);
            st.band(p, s, DRY, 0.10f, 0.22f);

            // the enso: a brush arc with a swelling load and flying-white breaks near its tip;
            // it grows with the hold to a little over one full turn
            int segs = 44;
            // the sweep scales linearly with the hold and stops growing at hold 17, so hold 8.5
            // gives half of it. Every hold at or above 17 draws the same circle.
            float open = (float) (6.440264939859075 * Math.min(1.0, st.hold() / 17.0));
            double start = -1.8849555921538759;
            float[] xs = new float[segs];
            float[] ys = new float[segs];
            float[] ws = new float[segs];
            float[] as = new float[segs];
            for (int k = 0; k < segs; k++) {
                float f = k / (segs - 1f);
                double an = start + open * f;
                float rad = 14.0f + 0.5f * Mth.m_14031_(f * 9.0f);
                xs[k] = cx + rad * (float) Math.cos(an);
                ys[k] = cy + rad * (float) Math.sin(an);
                ws[k] = 0.5f + 1.7f * Mth.m_14031_((float) Math.PI * Math.min(1f, f * 1.15f))
                        * (1f - 0.5f * f);
                // only the last 15% of the stroke can break. The hash takes a constant seed and
                // the sample index, so the breaks stay in the same place every frame.
                as[k] = (f > 0.85f && RiftHud.hash(3, k) < 0.4f ? 0.45f : 0.92f) * a;
            }
            p.stroke(xs, ys, ws, HudPainter.fill(segs, ink), as, segs);
            // the brush lifted at the tip: a heavier bead where the stroke ends
            p.disc(xs[segs - 1], ys[segs - 1], ws[segs - 1] + 0.7f, ink, 0.9f * a);

            p.circle(cx, cy, st.r(), 0.6f, DRY, 0.35f * a);
            // OPEN: the red seal stamped beside the circle
            if (st.open()) {
                // the seal is drawn at full alpha regardless of the stance alpha.
                seal(p, cx + 8 + 11f, cy - 8 - 9f, 2.8f, 1f);
            }
        }

        // the slash as ink strokes: each landed charge is a short slashed line
        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            float a = 1f - cast.broken();
            if (cast.landed() > 0) {
                // the wash appears only once something has landed.
                p.softDisc(cx, cy, 12.0f, 30.0f, PAPER, 0.22f * a); // paper wash behind the strokes
            }
            RiftHud.outflow(p, s, cast, INK);
            for (int k = 0; k < cast.landed(); k++) {
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float sx = cx + nr * Mth.m_14089_(ka);
                float sy = cy + nr * Mth.m_14031_(ka);
                double sa = ka + Math.PI / 2 + (RiftHud.hash(cast.seed(), k + 31) - 0.5) * 1.1;
                float len = 3.0f + 1.2f * pop;
                float dx = (float) Math.cos(sa) * len;
                float dy = (float) Math.sin(sa) * len;
                // the stored charge as one slashed line: dry tail, loaded belly, dry tip
                p.stroke(new float[] { sx - dx, sx, sx + dx }, new float[] { sy - dy, sy, sy + dy },
                        new float[] { 0.20f, 0.90f, 0.15f }, HudPainter.fill(3, INK),
                        HudPainter.fill(3, 0.9f * a), 3);
                // the droplet sits beside the slash, offset along the perpendicular by half the
                // slash length.
                p.disc(sx + dy * 0.5f, sy - dx * 0.5f, 0.5f, INK, 0.8f * a); // flung ink droplet
            }
            RiftHud.progress(p, s, cast, INK, 0.6f);
            if (cast.perfect() && cast.age() < 10.0) {
                // perfect: one long brush line drawn across the center, then fading
                float rest = Math.min(1f, (float) cast.age() / 2f);
                float t = 1f - (float) cast.age() / 10f;
                int segs = 16;
                float[] xs = new float[segs];
                float[] ys = new float[segs];
                float[] ws = new float[segs];
                for (int k = 0; k < segs; k++) {
                    float f = k / (segs - 1f);
                    // until rest reaches 1 at age 2, the samples bunch toward the start, so the
                    // line extends as it is cut. Fully drawn, it spans 68 across and shifts 5 in y
                    // along its length.
                    xs[k] = cx - 34f + 68f * f * rest; // growing from its start: the line being cut
                    ys[k] = cy + 3f - 5f * f;
                    ws[k] = 0.4f + 1.6f * Mth.m_14031_((float) Math.PI * f);
                }
                p.stroke(xs, ys, ws, HudPainter.fill(segs, INK), HudPainter.fill(segs, 0.85f * t), segs);
            }
            if (cast.clicked() && cast.since() < 9.0) {
                // the seal fades out linearly over 9 ticks.
                seal(p, cx + 8 + 10f, cy + 8 + 6f, 3.2f, 1f - (float) cast.since() / 9.0f); // the seal on the hit
            }
        }
    }

    // ------------------------------------------------------------------------------------- prism

    /** Prism: a cyan/magenta glitch look whose two halves drift out of sync. */
    static final class Prism implements RiftHud.Look {
        static final Prism INSTANCE = new Prism();

        static final int CYAN = 0x48F0FF;
        static final int MAGENTA = 0xFF4FD8;
        static final int VIOLET = 0x8C6BFF;

        /** Deterministic glitch: every 3 ticks a cell fires (12%) and yields -1.5..1.5px of slip. */
        private static float slip(double t, int lane) {
            // the slip holds constant through each 3-tick cell and is re-rolled at the next.
            // Different lanes hash different inputs, so they fire apart within the same cell.
            long cell = (long) Math.floor(t / 3.0);
            return RiftHud.hash(cell * 31 + lane, 5) < 0.12f
                    ? (RiftHud.hash(cell, lane) - 0.5f) * 3f
                    : 0f;
        }

        // the gauge glitched: the rail splits into a cyan and a magenta copy, and at full the
        // whole gauge slips sideways on a seeded stutter
        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            // the center and every slot share one slip value, so the whole gauge moves as one.
            // Below full the slip is always 0.
            float slip = s.full() ? slip(s.now(), 1) : 0f;
            float cx = s.cx() + slip;
            float cy = s.cy();
            // the two split rails bracketing the true one like an RGB fringe
            p.ring(cx - 0.7f, cy, 34.0f, 0.5f, s.railFrom(), s.railTo(), CYAN,
                    0.35f * a);
            p.ring(cx + 0.7f, cy, 34.0f, 0.5f, s.railFrom(), s.railTo(), MAGENTA,
                    0.35f * a);
            for (int k = 0; k < s.capacity(); k++) {
                double theta = s.slotAngle(k);
                float sx = s.slotX(k) + slip;
                float sy = s.slotY(k);
                float lit = s.lit()[k];
                // (nx, ny) is the unit perpendicular to the slot's angle, so the two halves split
                // across the rail rather than along it.
                float nx = -(float) Math.sin(theta);
                float ny = (float) Math.cos(theta);
                // the halves sit 2.2 apart at an empty slot and 0.4 apart at a full one.
                float off = 1.8f * (1f - lit) + 0.4f; // the two halves close together as the slot fills
                p.diamond(sx - nx * off, sy - ny * off, 1.5f, 3.4f, theta - Math.PI / 2 + 0.25,
                        CYAN, (0.3f + 0.5f * lit) * a);
                p.diamond(sx + nx * off, sy + ny * off, 1.5f, 3.4f, theta - Math.PI / 2 + 0.25,
                        MAGENTA, (0.3f + 0.5f * lit) * a);
                if (lit > 0.85f) {
                    p.diamond(sx, sy, 0.8f, 2.4f, theta - Math.PI / 2 + 0.25, 0xFFFFFF, 0.95f * a);
                }
                float fresh = s.gained(k);
                if (fresh > 0f) {
                    p.line(sx - 6, sy, sx + 6, sy, 0.6f, CYAN, 0.7f * fresh * a);
                    p.line(sx - 6, sy + 1.2f, sx + 6, sy + 1.2f, 0.6f, MAGENTA, 0.7f * fresh * a);
                }
            }
            // while a full gauge slips it tears horizontal data lines like dropped pixel rows
            if (s.full() && slip != 0f) {
                // this reads slot 0, so capacity() must be at least 1 whenever the gauge is full.
                float sy = s.slotY(0);
                p.rect(cx - 22, sy - 1.5f, cx + 22, sy - 0.9f, CYAN, 0.35f * a);
                p.rect(cx - 18, sy + 2.2f, cx + 20, sy + 2.8f, MAGENTA, 0.35f * a);
            }
        }

        // the rift stance as a fracture: cyan/magenta twin rings split apart and converge as the
        // grade rises, with tearing segments that jump every few ticks
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            int c0 = st.late() ? VIOLET : CYAN;
            int c1 = st.late() ? VIOLET : MAGENTA;
            st.band(p, s, VIOLET, 0.08f, 0.22f);

            // the two twins: split in proportion to the unsolved grade
            float sep = 5.0f * (1f - st.k()) + 0.6f;
            p.circle(cx - sep, cy, st.r(), 0.8f, c0, 0.75f * a);
            p.circle(cx + sep, cy, st.r(), 0.8f, c1, 0.75f * a);
            // tearing segments scattered around the ring, re-rolled every 3 ticks
            long slot = (long) Math.floor(s.now() / 3.0);
            for (int k = 0; k < 6; k++) {
                // each arc starts at a hashed angle, spans 0.25 to 0.55 radians, and sits up to
                // 2.5 off the ring.
                double ba = RiftHud.hash(slot, k) * TAU;
                float rr = st.r() + (RiftHud.hash(slot, k + 20) - 0.5f) * 5f;
                p.ring(cx, cy, rr, 0.6f, ba, ba + 0.25 + RiftHud.hash(slot, k + 40) * 0.3, k % 2 == 0 ? c0 : c1, 0.55f * a);
            }
            p.circle(cx, cy, 8f, 0.5f, 0xFFFFFF, 0.4f * a);
            // OPEN: the inner ring flashes white with its cyan and magenta fringes
            if (st.open()) {
                p.circle(cx - 0.9f, cy, 8f, 1.0f, CYAN, 0.7f);
                p.circle(cx + 0.9f, cy, 8f, 1.0f, MAGENTA, 0.7f);
                p.circle(cx, cy, 8f, 1.3f, 0xFFFFFF, 0.95f);
                p.glow(cx, cy, 16f, VIOLET, 0.18f);
            }
        }

        // the slash as split shards: each landed charge is a white diamond flanked by a cyan and
        // a magenta copy that spread apart as it pops or the cast breaks
        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            RiftHud.outflow(p, s, cast, VIOLET);
            float a = 1f - cast.broken();
            for (int k = 0; k < cast.landed(); k++) {
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float sx = cx + nr * Mth.m_14089_(ka);
                float sy = cy + nr * Mth.m_14031_(ka);
                double sa = ka + Math.PI / 2 + (RiftHud.hash(cast.seed(), k + 31) - 0.5) * 0.9;
                // the copies sit 0.8 apart at rest and 2.4 at full pop, plus up to 3 more as the
                // cast breaks.
                float off = 0.8f + 1.6f * pop + 3.0f * cast.broken(); // the two mirrored copies
                p.diamond(sx - off, sy, 0.9f, 3.2f, sa, CYAN, 0.7f * a);
                p.diamond(sx + off, sy, 0.9f, 3.2f, sa, MAGENTA, 0.7f * a);
                p.diamond(sx, sy, 0.5f, 2.4f, sa, 0xFFFFFF, 0.85f * a);
            }
            RiftHud.progress(p, s, cast, VIOLET, 0.55f);
            if (cast.perfect() && cast.age() < 9.0) {
                float t = 1f - (float) cast.age() / 9.0f;
                float rr = 8f + (float) cast.age() * 4f;
                p.circle(cx - 1.5f, cy, rr, 1.2f * t + 0.3f, CYAN, 0.8f * t);
                p.circle(cx + 1.5f, cy, rr, 1.2f * t + 0.3f, MAGENTA, 0.8f * t);
                p.circle(cx, cy, rr, 0.8f * t + 0.3f, 0xFFFFFF, 0.8f * t);
            }
            if (cast.clicked() && cast.since() < 7.0) {
                // the click tears seeded scanlines across the center that drift apart as they fade
                float t = 1f - (float) cast.since() / 7.0f;
                for (int k = 0; k < 4; k++) {
                    float sy = cy + (RiftHud.hash(cast.seed(), k + 70) - 0.5f) * 22f;
                    float sw = 18f + RiftHud.hash(cast.seed(), k + 80) * 22f;
                    // the cast seeds these scanlines, so they hold their place for the whole
                    // click. Only the drift grows, from 0 to ±5, as t falls to 0.
                    float off = (RiftHud.hash(cast.seed(), k + 90) - 0.5f) * 10f * (1f - t);
                    p.rect(cx - sw + off, sy, cx + sw + off, sy + 1.1f, k % 2 == 0 ? CYAN : MAGENTA, 0.55f * t);
                }
                p.circle(cx, cy, 11.0f, 2.0f * t, 0xFFFFFF, 0.8f * t);
            }
        }
    }

    // ------------------------------------------------------------------------------------ astral

    /** Astral: star atlas — the slots form a constellation. */
    static final class Astral implements RiftHud.Look {
        static final Astral INSTANCE = new Astral();

        static final int STAR = 0xE2ECFF;
        static final int BLUE = 0x8FB6FF;
        static final int VIOLET = 0x6A3FC4;
        static final int GOLD = 0xFFE7A8;

        // the gauge as a constellation map: each slot is a star, neighbours joined by lines
        // that brighten as both ends light; at full a spark walks the constellation
        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            int cap = s.capacity();
            // deep-space haze behind the map
            for (int k = 0; k < cap; k++) {
                p.glow(s.slotX(k), s.slotY(k), 7f, VIOLET, 0.12f * a * (0.4f + 0.6f * s.lit()[k]));
            }
            // constellation lines joining consecutive stars
            for (int k = 1; k < cap; k++) {
                // taking the min of the two ends means a line brightens only as far as its dimmer
                // star.
                float la = Math.min(s.lit()[k - 1], s.lit()[k]);
                p.line(s.slotX(k - 1), s.slotY(k - 1), s.slotX(k), s.slotY(k), 0.5f, BLUE, (0.15f + 0.5f * la) * a);
            }
            // stars: lit slots burn brighter and bigger with their charge
            for (int k = 0; k < cap; k++) {
                float sx = s.slotX(k);
                float sy = s.slotY(k);
                float lit = s.lit()[k];
                float fresh = s.gained(k);
                if (lit > 0.01f) {
                    p.glow(sx, sy, 4.5f, VIOLET, 0.35f * lit * a);
                }
                float r = 1.8f + 1.8f * lit;
                p.star(sx, sy, 4, r, 0.6f, s.now() * 0.02 + k, lit > 0.5f ? STAR : BLUE, (0.45f + 0.5f * lit) * a);
                if (fresh > 0f) { // the ignite flare, fading as the gain ages
                    p.star(sx, sy, 8, 3f + 6f * (1f - fresh), 0.4f, 0, STAR, 0.8f * fresh * a);
                }
            }
            // at full a spark travels along the constellation from first star to last
            if (s.full() && cap > 1) {
                // one pass from the first star to the last takes 25 ticks.
                float walk = (float) (s.now() * 0.04 % 1.0) * (cap - 1);
                // walk stays below cap - 1, so seg is at most cap - 2 and seg + 1 is always a
                // valid slot; the clamp also covers walk rounding up to cap - 1. With cap 5 and
                // walk 2.5, the spark sits halfway between slots 2 and 3.
                int seg = Math.min(cap - 2, (int) walk);
                float f = walk - seg;
                float sx = Mth.m_14179_(f, s.slotX(seg), s.slotX(seg + 1));
                float sy = Mth.m_14179_(f, s.slotY(seg), s.slotY(seg + 1));
                p.glow(sx, sy, 3f, STAR, 0.7f * a);
                p.disc(sx, sy, 0.7f, 0xFFFFFF, 0.9f * a);
            }
        }

        // the rift stance as a phase meter: twelve stars around the center light one by one as
        // the grade rises, joined by lines, while a comet circles the stance ring
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            st.band(p, s, VIOLET, 0.10f, 0.25f);

            // k rounds to a count of lit stars; k 0.5 lights 6.
            int lit = Math.round(st.k() * 12);
            int open = st.open() ? GOLD : STAR;
            float rr = 12f;
            for (int k = 0; k < 12; k++) {
                double ka = -Math.PI / 2 + TAU * k / 12.0;
                double na = -Math.PI / 2 + TAU * (k + 1) / 12.0;
                float sx = cx + rr * (float) Math.cos(ka);
                float sy = cy + rr * (float) Math.sin(ka);
                // the line from star k to star k + 1 appears only once star k + 1 is lit. At open
                // all twelve are drawn, and the last closes back to star 0 because its end angle
                // is a full turn past the first.
                if (k + 1 < lit || (st.open() && k < 12)) {
                    p.line(sx, sy, cx + rr * (float) Math.cos(na), cy + rr * (float) Math.sin(na),
                            0.45f, open, 0.55f * a);
                }
                boolean on = k < lit;
                float r = on ? 2.6f : 1.3f;
                p.star(sx, sy, 4, r, 0.6f, s.now() * 0.03, on ? open : BLUE, (on ? 0.95f : 0.35f) * a);
            }
            // a comet with a fading tail circling the stance ring
            double wa = -Math.PI / 2 + s.now() * 0.09;
            // six arcs of 0.14 radians trail the head, each thinner (0.9 down to 0.3) and dimmer
            // than the one before. The head circles once every TAU / 0.09 ≈ 70 ticks.
            for (int k = 0; k < 6; k++) {
                p.ring(cx, cy, st.r(), 0.9f - k * 0.12f, wa - 0.14 * (k + 1), wa - 0.14 * k, BLUE,
                        0.6f * (1f - k / 6f) * a);
            }
            p.glow(cx + st.r() * (float) Math.cos(wa), cy + st.r() * (float) Math.sin(wa), 2.5f, STAR, 0.9f * a);
            p.circle(cx, cy, st.r(), 0.35f, BLUE, 0.3f * a);
            // OPEN: a soft gold glow
            if (st.open()) {
                p.glow(cx, cy, 18f, GOLD, 0.16f);
            }
        }

        // the slash as a star trail: landed charges are stars joined point to point
        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            RiftHud.outflow(p, s, cast, VIOLET);
            float w = 1f - cast.broken();
            float px0 = 0;
            float py0 = 0;
            for (int k = 0; k < cast.landed(); k++) { // a point, then a line joining it to the last
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float sx = cx + nr * Mth.m_14089_(ka);
                float sy = cy + nr * Mth.m_14031_(ka);
                // px0 and py0 hold the previous star, so the first star gets no line. Stars from
                // index 40 on are also left unjoined.
                if (k > 0 && k < 40) {
                    p.line(px0, py0, sx, sy, 0.4f, BLUE, 0.35f * w);
                }
                p.star(sx, sy, 4, 2f + 2.5f * pop + 2.5f * cast.broken(), 0.5f, k,
                        cast.clicked() ? GOLD : STAR, 0.9f * w);
                if (pop > 0f) {
                    p.glow(sx, sy, 4f, VIOLET, 0.45f * pop);
                }
                px0 = sx;
                py0 = sy;
            }
            RiftHud.progress(p, s, cast, BLUE, 0.5f);
            if (cast.perfect() && cast.age() < 10.0) {
                float t = 1f - (float) cast.age() / 10.0f;
                // an eight-point gold star opening wide at the center and fading
                p.star(cx, cy, 8, 8f + 10f * (1f - t), 1.0f, Math.PI / 8, GOLD, 0.85f * t);
                p.glow(cx, cy, 10f, VIOLET, 0.3f * t);
            }
            if (cast.clicked() && cast.since() < 7.0) {
                float t = 1f - (float) cast.since() / 7.0f;
                p.circle(cx, cy, 11.0f + (float) cast.since() * 2.0f, 1.8f * t, GOLD, 0.8f * t);
            }
        }
    }

    // ------------------------------------------------------------------------------------ heaven

    /** Heaven: a golden dial of graduations. */
    static final class Heaven implements RiftHud.Look {
        static final Heaven INSTANCE = new Heaven();

        static final int GOLD = 0xFFCF73;
        static final int PALE = 0xFFF1CF;
        static final int AMBER = 0xE39A3B;

        // the gauge as a dial along the rail: graduations every 0.05 radians, shorter every
        // fourth, between two faint rings; at full a bright sweep runs along the graduations
        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx();
            float cy = s.cy();
            double rA = s.railFrom();
            double rB = s.railTo();
            // the two faint rings, always present
            p.ring(cx, cy, 37.4f, 0.5f, rA, rB, GOLD, 0.45f * a);
            p.ring(cx, cy, 30.6f, 0.4f, rA, rB, GOLD, 0.3f * a);
            // the rail span must be at least 0.025 radians so n is at least 1, since f below
            // divides by n. For a span of 3.1416, n is 63 and the loop draws 64 graduations, both
            // ends included.
            int n = (int) Math.round((rB - rA) / 0.05);
            // -1 marks "no sweep" so the test below can skip it. When full, the phase runs 0 to 1
            // over 50 ticks.
            double sweepPhase = s.full() ? (s.now() * 0.02) % 1.0 : -1.0;
            for (int k = 0; k <= n; k++) {
                double f = k / (double) n;
                double t = rA + (rB - rA) * f;
                // a graduation brightens within 1/8 of the rail of the sweep, peaking where f
                // equals the phase; a graduation 0.0625 away gets 0.5.
                float over = sweepPhase >= 0 ? (float) Math.max(0, 1.0 - Math.abs(f - sweepPhase) * 8.0) : 0f;
                float r0 = 37.4f;
                // each graduation runs inward from the outer ring at 37.4. Every fourth one stops
                // at 35.2 (2.2 long) and the rest stop at 36.3 (1.1 long).
                float len = 34.0f + (k % 4 == 0 ? 1.2f : 2.3f); // graduations
                p.radial(cx, cy, t, r0, len, 0.45f, over > 0 ? PALE : GOLD, (0.45f + 0.5f * over) * a);
            }
            // each slot is a diamond outline, filled with a star when charged
            for (int k = 0; k < s.capacity(); k++) {
                float sx = s.slotX(k);
                float sy = s.slotY(k);
                float lit = s.lit()[k];
                double sn = Math.PI * 0.25;
                p.diamondOutline(sx, sy, 2.9f, 0, 0.55f, GOLD, 0.8f * a);
                if (lit > 0.01f) {
                    p.glow(sx, sy, 5f, AMBER, 0.25f * lit * a);
                    p.star(sx, sy, 4, 4.5f * lit, 0.6f, sn, GOLD, 0.55f * lit * a);
                    p.diamond(sx, sy, 1.6f * lit, PALE, 0.95f * a);
                }
                float fresh = s.gained(k);
                if (fresh > 0f) {
                    p.star(sx, sy, 4, 4f + 7f * (1f - fresh), 0.5f, 0, PALE, 0.8f * fresh * a);
                }
            }
        }

        // the rift stance as a dial winding shut: the tick ring and a tilted ellipse turn back
        // to rest as the grade rises
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            st.band(p, s, GOLD, 0.08f, 0.22f);

            // the turn still to wind: 1.3 half-turns at zero grade, none at full grade
            double tw = (1f - st.k()) * Math.PI * 1.3;
            p.circle(cx, cy, 15f, 0.6f, GOLD, 0.6f * a);
            p.circle(cx, cy, 10f, 0.5f, PALE, 0.4f * a);
            for (int k = 0; k < 24; k++) {
                double ka = -Math.PI / 2 + tw + TAU * k / 24.0;
                float len = k % 6 == 0 ? 11f : 9f;
                // ticks run from the 15 ring out to 19 on every sixth and to 17 otherwise.
                p.radial(cx, cy, ka, 15f, 8f + len, 0.6f, GOLD, 0.7f * a);
            }
            p.radial(cx, cy, -Math.PI / 2 + tw, 15f, 22f, 1.4f, PALE, 0.95f * a); // the turning mark
            p.radial(cx, cy, -Math.PI / 2, 7f, 12f, 1.4f, PALE, 0.95f * a); // the fixed mark at the top
            // the winding ellipse: tilted and spun with the turn, settling as it closes
            double tilt = 0.41 + (1f - st.k()) * 1.1;
            double spin = tw * 0.7;
            float orb = 12.5f;
            float ek = orb * (float) Math.cos(tilt);
            float cs = (float) Math.cos(spin);
            float sn = (float) Math.sin(spin);
            int segs = 40;
            for (int k = 0; k < segs; k++) {
                double a0 = TAU * k / segs;
                double a1 = TAU * (k + 1) / segs;
                float ax = orb * (float) Math.cos(a0);
                float ay = ek * (float) Math.sin(a0);
                float bx = orb * (float) Math.cos(a1);
                float by = ek * (float) Math.sin(a1);
                // each point is rotated by spin around the origin before being offset to the
                // center.
                p.line(cx + ax * cs - ay * sn, cy + ax * sn + ay * cs,
                        cx + bx * cs - by * sn, cy + bx * sn + by * cs,
                        0.45f, GOLD, 0.45f * a);
            }
            p.circle(cx, cy, st.r(), 0.5f, st.late() ? AMBER : GOLD, 0.45f * a);
            // OPEN: a glow and a star above the dial
            if (st.open()) {
                p.glow(cx, cy, 18f, GOLD, 0.18f);
                p.star(cx, cy - 8 - 14f, 4, 4.5f, 0.8f, s.now() * 0.02, PALE, 0.9f * a);
            }
        }

        // the slash as tick marks: each landed charge is a short pale line with a gold ring
        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            RiftHud.outflow(p, s, cast, GOLD);
            float w = 1f - cast.broken();
            for (int k = 0; k < cast.landed(); k++) {
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float sx = cx + nr * Mth.m_14089_(ka);
                float sy = cy + nr * Mth.m_14031_(ka);
                double sa = ka + Math.PI / 2 + (RiftHud.hash(cast.seed(), k + 31) - 0.5) * 0.9;
                float len = 3.5f + 1.5f * pop;
                float dx = (float) Math.cos(sa) * len;
                float dy = (float) Math.sin(sa) * len;
                p.line(sx - dx, sy - dy, sx + dx, sy + dy, 0.5f, PALE, 0.9f * w);
                p.circle(sx, sy, 1.6f, 0.35f, GOLD, 0.6f * w);
                if (pop > 0f) {
                    p.star(sx, sy, 4, 1f + 3f * pop, 0.5f, 0, PALE, 0.7f * pop);
                }
            }
            RiftHud.progress(p, s, cast, GOLD, 0.5f);
            if (cast.perfect() && cast.age() < 10.0) {
                // an eight-point star and an expanding ring at the center, fading out
                float t = 1f - (float) cast.age() / 10.0f;
                p.star(cx, cy, 8, 7f + 10f * (1f - t), 0.8f, Math.PI / 8, PALE, 0.85f * t);
                p.circle(cx, cy, 8f + (float) cast.age() * 3.5f, 1.2f * t + 0.3f, GOLD, 0.8f * t);
            }
            if (cast.clicked() && cast.since() < 8.0) {
                float t = 1f - (float) cast.since() / 8.0f;
                // eight rays flaring outward around the dial
                for (int k = 0; k < 8; k++) {
                    double ka = TAU * k / 8.0 + Math.PI / 8;
                    // both ends move outward over time, the outer one faster, so each ray
                    // lengthens from 6 to 6 + since.
                    p.radial(cx, cy, ka, 10f + (float) cast.since() * 2f, 16f + (float) cast.since() * 3f, 0.8f,
                            PALE, 0.8f * t);
                }
                p.circle(cx, cy, 11f, 1.8f * t, GOLD, 0.8f * t);
            }
        }
    }

    // ------------------------------------------------------------------------------------- abyss

    /** Abyss: silver needles, fangs and an eye that opens with the gate. */
    static final class Abyss implements RiftHud.Look {
        static final Abyss INSTANCE = new Abyss();

        static final int SILVER = 0xD6DEE8;
        static final int STEEL = 0x5A6A80;
        static final int CYAN = 0x46E6FF;
        static final int EYE = 0xB4F7FF;
        static final int TIDE = 0x3FA6C8;

        // the gauge as needles: each slot is an arrowhead pointing outward along its angle,
        // silver and cyan-filled when charged; at full an eye below the gauge blinks now and then
        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx();
            float cy = s.cy();
            // the bearing ring — always there
            p.ring(cx, cy, 30.8f, 0.45f, s.railFrom(), s.railTo(), STEEL, 0.5f * a);
            for (int k = 0; k < s.capacity(); k++) {
                double an = s.slotAngle(k);
                float sx = s.slotX(k);
                float sy = s.slotY(k);
                float lit = s.lit()[k];
                float dx = (float) Math.cos(an);
                float dy = (float) Math.sin(an);
                float px = -dy;
                float py = dx;
                float tip = 2.6f;
                float half = 3.0f; // half-width of the arrowhead's base
                // the tail sits 1.8 behind the slot and the tip 2.6 ahead along the outward angle.
                // (px, py) is the perpendicular that spreads the base.
                float tailX = sx - dx * 1.8f;
                float tailY = sy - dy * 1.8f;
                float tipX = sx + dx * tip;
                float tipY = sy + dy * tip;
                float w = 0.7f;
                int col = lit > 0.5f ? SILVER : STEEL;
                p.line(tailX + px * half, tailY + py * half, tipX, tipY, w, col, 0.85f * a);
                p.line(tailX - px * half, tailY - py * half, tipX, tipY, w, col, 0.85f * a);
                if (lit > 0.01f) {
                    // the base corners get alpha 0 and the tip 0.8 * lit, so the fill is brightest
                    // at the tip.
                    p.tri(tailX + px * half, tailY + py * half, CYAN, 0, tipX, tipY, EYE, 0.8f * lit * a,
                            tailX - px * half, tailY - py * half, CYAN, 0);
                    p.glow(sx, sy, 4.5f, CYAN, 0.2f * lit * a);
                }
                float fresh = s.gained(k);
                if (fresh > 0f) {
                    p.circle(sx, sy, 2.5f + 6f * (1f - fresh), 0.6f, TIDE, 0.7f * fresh * a);
                }
            }
            // at full an eye opens below the gauge, blinking over 4 ticks every 90
            if (s.full()) {
                double open = (s.now() % 90.0);
                // open here is the position in a 90-tick cycle. d runs 1 → 0 → 1 over the first 4
                // ticks: fully shut at tick 2, open again at tick 4, and open for the rest of the
                // cycle.
                float d = open < 4.0 ? (float) Math.abs(open - 2.0) / 2.0f : 1.0f;
                float ex = cx;
                // the eye sits 42 below the center, past the 30.8 bearing ring.
                float ey = cy + 34f + 8f;
                RiftHud.almond(p, ex, ey, 6f, 2.6f * d, SILVER, 0.85f * a, 0.4f);
                if (d > 0.3f) { // the pupils glow while the eye is open enough
                    p.glow(ex - 1.2f, ey, 1.5f * d, EYE, 0.95f * a);
                    p.glow(ex + 1.2f, ey, 1.5f * d, EYE, 0.95f * a);
                    p.glow(ex, ey, 7f, CYAN, 0.15f * a);
                }
            }
        }

        // the rift stance as a closed eye: tide ripples close in while the lids only begin to
        // part late in the grade, opening fully at the window
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance st) {
            float cx = s.cx();
            float cy = s.cy();
            float a = st.alpha();
            st.band(p, s, TIDE, 0.08f, 0.22f);
            p.circle(cx, cy, st.r(), 0.7f, st.late() ? STEEL : SILVER, 0.7f * a);
            // three tide ripples closing in toward the center, brightening as they come
            for (int k = 0; k < 3; k++) {
                // f climbs from 0 to 1 every 20 ticks. The radius shrinks from 40 to 12 while
                // alpha rises from 0, so each ripple appears faint at the rim and brightens as it
                // closes. The three ripples run a third of a cycle apart.
                float f = (float) ((s.now() * 0.05 + k / 3.0) % 1.0);
                p.circle(cx, cy, 12f + 28f * (1f - f), 0.5f, TIDE, 0.45f * a * f);
            }
            // the eye starts to part only in the last 40% of the grade; at open it is 1
            float eyeOpen = st.open() ? 1f
                    : 0.30f * RiftHud.smooth(Mth.m_14036_((st.k() - 0.6f) / 0.4f, 0f, 1f));
            if (eyeOpen > 0.02f) {
                RiftHud.almond(p, cx, cy, 18f, 7.56f * eyeOpen, SILVER, 0.85f * a, 0.4f);
                if (st.open()) {
                    p.glow(cx, cy, 20f, CYAN, 0.14f);
                    p.glow(cx - 3.6f, cy, 3f, EYE, 0.8f * a);
                    p.glow(cx + 3.6f, cy, 3f, EYE, 0.8f * a);
                }
            }
        }

        // the slash as fangs: each landed charge is a silver fang pointing back toward the center
        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast cast) {
            float cx = s.cx();
            float cy = s.cy();
            RiftHud.outflow(p, s, cast, CYAN);
            float w = 1f - cast.broken();
            for (int k = 0; k < cast.landed(); k++) {
                float ka = RiftHud.notchAngle(cast.seed(), k);
                float nr = RiftHud.notchRadius(cast.seed(), k, cast);
                float pop = RiftHud.pop(cast, k);
                float dx = Mth.m_14089_(ka);
                float dy = Mth.m_14031_(ka);
                float px = -dy;
                float py = dx;
                float sx = cx + nr * dx;
                float sy = cy + nr * dy;
                float len = 3.4f + 1.4f * pop;
                // the tip lies inward from the charge, back along the direction, so the fang
                // points at the center.
                float tipX = sx - dx * len;
                float tipY = sy - dy * len;
                p.tri(sx + px * 1.2f, sy + py * 1.2f, SILVER, 0.8f * w, tipX, tipY, EYE, 0.9f * w,
                        sx - px * 1.2f, sy - py * 1.2f, SILVER, 0.8f * w);
                if (pop > 0f) {
                    p.glow(tipX, tipY, 3f, CYAN, 0.5f * pop);
                }
            }
            RiftHud.progress(p, s, cast, TIDE, 0.55f);
            if (cast.perfect() && cast.age() < 10.0) {
                // a wide eye opening over the first two ticks, then fading
                float t = 1f - (float) cast.age() / 10.0f;
                RiftHud.almond(p, cx, cy, 22f, 8.8f * Math.min(1f, (float) cast.age() / 2.0f), SILVER,
                        0.9f * t, 0.5f);
                p.glow(cx - 4.0f, cy, 3.5f, EYE, 0.85f * t);
                p.glow(cx + 4.0f, cy, 3.5f, EYE, 0.85f * t);
            }
            if (cast.clicked() && cast.since() < 8.0) {
                // the bite: two jaws snap in from above and below toward the center line
                float t = 1f - (float) cast.since() / 8.0f;
                // each jaw starts 11.5 from the center line at the click, closes to 1.5 by since
                // 2, and holds there.
                float bite = 10.0f * (1f - Math.min(1f, (float) cast.since() / 2.0f)) + 1.5f;
                jaw(p, cx, cy - bite, 1, t);
                jaw(p, cx, cy + bite, -1, t);
            }
        }

        // a jaw: a curved silver line with five teeth pointing toward the center line
        private static void jaw(HudPainter p, float cx, float cy, int dir, float t) {
            int n = 13;
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                float f = (i / (n - 1f)) * 2 - 1;
                xs[i] = cx + f * 14f;
                // dir 1 arches the jaw upward by up to 4 at its middle, away from the center line,
                // and dir -1 mirrors it downward. The tooth tips at y + dir * 3.6 therefore point
                // back toward the line.
                ys[i] = cy - dir * (1 - f * f) * 4f;
            }
            p.stroke(xs, ys, HudPainter.fill(n, 0.5f), HudPainter.fill(n, SILVER), HudPainter.fill(n, 0.85f * t), n);
            for (int k = 0; k < 5; k++) { // teeth
                // the lower jaw's teeth are shifted by 0.2 so they fall between the upper ones.
                // Its fifth tooth would land at f = 1.0, the very end of the arch, and is skipped,
                // leaving four.
                float f = -0.8f + k * 0.4f + (dir > 0 ? 0f : 0.2f);
                if (f > 0.85f) {
                    continue;
                }
                float x = cx + f * 14f;
                float y = cy - dir * (1 - f * f) * 4f;
                p.tri(x - 1.1f, y, SILVER, 0.85f * t, x, y + dir * 3.6f, EYE, 0.9f * t, x + 1.1f, y, SILVER, 0.85f * t);
            }
        }
    }
}

package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Paints the colossus' arrival and departure effects on one clock each.
 *
 * Arriving: gold veins creep in over the ground, a sigil swells around the spot, a pillar of
 * light stands on it with a ring pressing outward, a gold front rises up the body with motes
 * around it, and a green ring spreads out at the end.
 * Departing: the sigil shrinks away, the gold front runs back down the body, motes drift off
 * and sink to the ground, a spark falls into the ground, and a small sprout grows where the
 * colossus stood.
 *
 * Every effect samples the terrain height at the drawn x,z, so it lies on the ground beneath it.
 */
final class ColossusArrival {
    private static final float[] GOLD = { 1.00F, 0.84F, 0.50F };
    private static final float[] PALE = { 1.00F, 0.95F, 0.82F };
    private static final float[] SPROUT = { 0.73F, 0.95F, 0.62F };
    private static final float[] JADE = { 0.62F, 1.00F, 0.72F };

    // arrive
    static final double PILLAR = 26;
    static final double MAKE_FROM = 34, MAKE_TO = 105;
    static final double HALO_FROM = 100, HALO_TO = 125;

    // depart
    static final double FOLD_FROM = 6, FOLD_TO = 40;
    static final double UNMAKE_FROM = 10, UNMAKE_TO = 85;

    // plant
    static final double GATHER = 80;
    static final double SEED = 98;
    static final double SPROUT_END = 170;

    /** Outer radius of the ground sigil. */
    private static final double SIGIL = 30;

    private ColossusArrival() {}

    private static double clamp(double v) { return v < 0 ? 0 : Math.min(1.0, v); }

    private static double smooth(double s) {
        final double u = clamp(s);
        // Smoothstep: flat at both ends, and smooth(0.5) = 0.5. Inputs outside 0..1 clamp first.
        return u * u * (3 - 2 * u);
    }

    // ---- the gold front's height, both ways ----

    /**
     * Height of the arriving front: 4 below goalY until MAKE_FROM, then eased up to 6 above
     * surface by MAKE_TO.
     */
    static double comingFront(double t, double goalY, double surface) {
        if (t < MAKE_FROM) return goalY - 4;
        return goalY - 4 + (surface + 6 - (goalY - 4)) * smooth((t - MAKE_FROM) / (MAKE_TO - MAKE_FROM));
    }

    /**
     * Height of the departing front: eased from 6 above surface down to 4 below goalY over
     * UNMAKE_FROM..UNMAKE_TO.
     */
    static double goingFront(double t, double goalY, double surface) {
        return surface + 6 + (goalY - 4 - (surface + 6)) * smooth((t - UNMAKE_FROM) / (UNMAKE_TO - UNMAKE_FROM));
    }

    // ---- the halo ----

    /**
     * Halo strength: rises with a slight overshoot over HALO_FROM..HALO_TO, then fades over the
     * fold at departure time d (NaN when not departing).
     */
    static double halo(double t, double d) {
        // Over HALO_FROM..HALO_TO this is 1 + 1.6x³ + 0.6x² with x running from -1 to 0. It is 0
        // at the start, peaks near 1.0125 at three quarters of the way, and settles at 1. The
        // max(0, ...) keeps rounding from going negative.
        double m = t < HALO_FROM ? 0 : t < HALO_TO
                ? Math.max(0, 1 + 1.6 * Math.pow((t - HALO_FROM) / (HALO_TO - HALO_FROM) - 1, 3)
                + 0.6 * Math.pow((t - HALO_FROM) / (HALO_TO - HALO_FROM) - 1, 2)) : 1;
        // Only a departure dims the halo. It falls from full at FOLD_FROM to zero at FOLD_TO.
        if (!Double.isNaN(d)) m *= 1 - smooth((d - FOLD_FROM) / (FOLD_TO - FOLD_FROM));
        return m;
    }

    /** Height 28 above the last neck point of the pose. */
    static double top(ColossusGait.Pose rest) {
        // Used as the height the arrival is measured up to.
        return rest.neck[rest.neck.length - 1].f_82480_ + 28;
    }

    // ---- the seam: gold along the body at the front's height ----

    /**
     * Glows the pose's sample points (legs, body, neck and head) that lie within 5 of height y,
     * brightest at y, scaled by s.
     */
    static void seam(ColossusPaint p, ColossusGait.Pose pose, double y, float s) {
        if (s <= 0) return;
        final List<Vec3> rim = new ArrayList<>();
        for (int q = 0; q < 4; q++) {
            rim.add(pose.hooves[q]);
            rim.add(pose.fetlocks[q]);
            rim.add(pose.wrists[q]);
            rim.add(pose.knees[q]);
            rim.add(pose.joins[q]);
            for (int k = 1; k < 4; k++) { // extra points between the leg joints
                // Each leg gets three extra points, at quarters, along both the knee-to-join and
                // wrist-to-knee spans. That keeps the seam continuous on long legs.
                rim.add(pose.knees[q].m_82549_(pose.joins[q].m_82546_(pose.knees[q]).m_82490_(k / 4.0)));
                rim.add(pose.wrists[q].m_82549_(pose.knees[q].m_82546_(pose.wrists[q]).m_82490_(k / 4.0)));
            }
        }
        // Body samples run f = -19, -16, ..., 17, which is 13 points; 20 exceeds the bound.
        for (double f = -19; f <= 18; f += 3) rim.add(pose.body(f, 0, 0));
        for (Vec3 q : pose.neck) rim.add(q);
        for (int k = 0; k < 5; k++) rim.add(ColossusFrame.headCentre(pose, k / 4.0));
        for (Vec3 q : rim) {
            double d = Math.abs(q.f_82480_ - y);
            if (d > 5) continue;
            // Brightness falls linearly from s at the front's height to 0 at 5 away. Glow radius
            // runs from 3.5 to 6 with it.
            float a = (float) (1 - d / 5) * s;
            p.glowDot(q.f_82479_, q.f_82480_, q.f_82481_, 3.5 + 2.5 * a, PALE[0] * a, PALE[1] * a, PALE[2] * a);
        }
    }

    // ---- arrival ----

    /**
     * Draws the arrival at time t around c: ground veins, the sigil, the light pillar, the
     * outward ring, the rising seam with its motes, and the closing green ring.
     */
    static void coming(ColossusPaint p, ColossusGait.Pose p0, Vec3 c, double t, double d, ColossusTerrain terrain) {
        final double gy = terrain.ground(c.f_82479_, c.f_82481_);
        final Vec3 at = new Vec3(c.f_82479_, gy, c.f_82481_);
        // The cutoff at 60 matches the fade below: its alpha reaches 0 at MAKE_FROM + 26 = 60. The
        // reach is complete by PILLAR + 4 = 30.
        if (t < FOLD_TO + 20) {
            veins(p, at, clamp(t / (PILLAR + 4)), (float) (1 - smooth((t - MAKE_FROM) / 26)), terrain);
        }
        // the sigil swells to full size by MAKE_FROM, dims after 40 and is gone by 170
        final double swell = smooth(t / MAKE_FROM);
        // Fades in over the first 10 ticks, holds full strength until 40, dims to 0.35 by 90, then
        // fades to nothing between 130 and 170.
        final float act = (float) (Math.min(1.0, t / 10) * (0.35 + 0.65 * (1 - smooth((t - 40) / 50))) * (1 - smooth((t - 130) / 40)));
        if (act > 0) sigil(p, at, SIGIL * (0.4 + 0.6 * swell), swell, act, t, terrain);
        // the pillar of light: widens from PILLAR, thins while the body is made, fades after HALO_FROM
        if (t >= PILLAR && t < 135) {
            // The pillar widens to radius 18 over 26..34. It thins to a quarter while the body is
            // made, then fades over 100..135, which is why the window ends at 135.
            final double rise = smooth((t - PILLAR) / (MAKE_FROM - PILLAR));
            final double thin = 1 - 0.75 * smooth((t - MAKE_FROM) / (MAKE_TO - MAKE_FROM));
            final double fade = 1 - smooth((t - HALO_FROM) / 35);
            final double r = 18 * rise * thin * fade;
            final float a = (float) (rise * fade);
            p.glowBeam(at.f_82479_, gy - 1, at.f_82481_, at.f_82479_, gy + 320, at.f_82481_, r * 1.8, r * 2.6, PALE[0], PALE[1], PALE[2], 0.30f * a, 0.04f * a);
            p.glowBeam(at.f_82479_, gy - 1, at.f_82481_, at.f_82479_, gy + 320, at.f_82481_, r, r * 1.3, PALE[0], PALE[1], PALE[2], 0.75f * a, 0.12f * a);
            p.glowBeam(at.f_82479_, gy - 1, at.f_82481_, at.f_82479_, gy + 320, at.f_82481_, r * 0.3, r * 0.4, 1f, 1f, 1f, 1f * a, 0.20f * a);
            p.glowDot(at.f_82479_, gy + 1, at.f_82481_, 6 + r, GOLD[0] * a, GOLD[1] * a, GOLD[2] * a);
        }
        // the ring pressing outward from the pillar's foot
        if (t >= PILLAR && t < 60) {
            // Over 26..60 the ring eases out from radius 4 to 76. Its alpha falls quadratically
            // from 0.8 to 0.
            final double ft = (t - PILLAR) / 34;
            groundRing(p, at, 4 + 72 * (1 - Math.pow(1 - ft, 2)), 0.5 + 1.2 * ft, (float) (0.8 * (1 - ft) * (1 - ft)), PALE, terrain);
        }
        // the rising front, with motes circling at its height
        if (t > MAKE_FROM && t < 113) {
            final double fy = comingFront(t, gy, d);
            // Ramps in over 34..40 and out over 105..113, matching the t < 113 window.
            final float a = (float) (smooth((t - MAKE_FROM) / 6) * (1 - smooth((t - MAKE_TO) / 8)));
            seam(p, p0, fy, 0.55f * a);
            for (int i = 0; i < 48; i++) {
                // Each mote gets a fixed starting angle and its own turn rate of 0.03 to 0.06 per
                // tick from the hash, so the pattern repeats every frame.
                final double ang = ColossusMesh.hash(i, 1, 811) * Math.PI * 2 + t * (0.03 + 0.03 * ColossusMesh.hash(i, 2, 811));
                final double rr = 6 + 12 * ColossusMesh.hash(i, 3, 811);
                final double y = fy + (ColossusMesh.hash(i, 4, 811) - 0.3) * 6;
                final float spark = (float) (0.5 + 0.5 * Math.sin(t * 0.3 + i));
                p.glowDot(at.f_82479_ + Math.cos(ang) * rr, y, at.f_82481_ + Math.sin(ang) * rr, 0.35 + 0.3 * spark, GOLD[0] * a * spark, GOLD[1] * a * spark, GOLD[2] * a * spark);
            }
        }
        // the green ring spreading out, with scattered green dots inside it
        if (t > SPROUT_END - 50 && t < SPROUT_END) {
            // Runs from 0 at t = 120 to 1 at t = 170. That matches the SPROUT_END - 50 ..
            // SPROUT_END window, so the ring grows from radius 6 to 62 as it fades.
            final double st = (t - HALO_TO + 5) / 50;
            final double rr = 6 + 56 * (1 - Math.pow(1 - st, 1.6));
            final float a = (float) (0.75 * (1 - st));
            groundRing(p, at, rr, 0.45, a, SPROUT, terrain);
            for (int i = 0; i < 70; i++) {
                final double ang = ColossusMesh.hash(i, 5, 821) * Math.PI * 2;
                final double r2 = rr * (0.55 + 0.45 * ColossusMesh.hash(i, 6, 821));
                final double gx = at.f_82479_ + Math.cos(ang) * r2;
                final double gz = at.f_82481_ + Math.sin(ang) * r2;
                final float gl = a * (float) ColossusMesh.hash(i, 7, 821);
                p.glowDot(gx, terrain.ground(gx, gz) + 0.4, gz, 0.5, JADE[0] * gl, JADE[1] * gl, JADE[2] * gl);
            }
        }
    }

    // ---- departure ----

    /**
     * Draws the departure at time t around c: the shrinking sigil, the seam running down the
     * body, drifting motes, the falling spark and the sprout.
     */
    static void going(ColossusPaint p, ColossusGait.Pose p0, Vec3 c, double t, double d, ColossusTerrain terrain) {
        final double gy = terrain.ground(c.f_82479_, c.f_82481_);
        final Vec3 at = new Vec3(c.f_82479_, gy, c.f_82481_);
        // the sigil shrinks toward the centre from GATHER and is gone shortly after SEED
        final double rise = smooth((t - GATHER) / 18);
        // The sigil ramps up over the first 20 ticks. It brightens from 0.7 to 1.3 while it
        // gathers over 80..98, then vanishes over SEED..SEED+6.
        final float dim = (float) (smooth(t / 20) * (1 - smooth((t - SEED) / 6)) * (0.7 + 0.6 * rise));
        // Shrinks to 3% of SIGIL, which is 0.9, rather than to zero.
        if (dim > 0) sigil(p, at, SIGIL * (1 - rise * 0.97), 1.0, dim, t, terrain);
        // the seam running down the body
        if (t > UNMAKE_FROM && t < UNMAKE_TO + 6) {
            final float a = (float) (smooth((t - UNMAKE_FROM) / 6) * (1 - smooth((t - UNMAKE_TO) / 6)));
            seam(p, p0, goingFront(t, gy, d), 0.6f * a);
        }
        // motes released at the front's height at staggered times, drifting outward and sinking to the ground
        final Vec3 fwd = new Vec3(p0.forward.f_82479_, 0, p0.forward.f_82481_).m_82541_();
        final Vec3 out = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        for (int i = 0; i < 220; i++) {
            // Each mote has its own release tick between UNMAKE_FROM and UNMAKE_FROM + 75. It
            // starts at the front's height at that tick and lives 70 ticks.
            final double t0 = UNMAKE_FROM + 75 * ColossusMesh.hash(i, 1, 831);
            final double e = t - t0;
            if (e < 0 || e > 70) continue;
            final double fy = goingFront(t0, gy, d);
            final double u = (ColossusMesh.hash(i, 2, 831) - 0.5) * 34;
            final double v = (ColossusMesh.hash(i, 3, 831) - 0.5) * 12;
            final Vec3 here = at.m_82549_(fwd.m_82490_(u)).m_82549_(out.m_82490_(v));
            // The fall speeds up. At e = 70 it is 0.012·4900 + 3.5 ≈ 62 blocks, so most motes
            // reach the ground before they expire.
            final double approach = 0.12 * e, fall = 0.012 * e * e + 0.05 * e;
            final double jig = Math.sin(e * 0.15 + i) * 1.5;
            // The sign of u sends a mote further along its own side of fwd, at 0.3 of the sideways
            // speed. The sign of v chooses its side of out, so motes spread away from the centre
            // line.
            final double gx = here.f_82479_ + (u > 0 ? fwd.f_82479_ : -fwd.f_82479_) * approach * 0.3 + out.f_82479_ * (Math.signum(v) * approach + jig);
            final double gz = here.f_82481_ + (u > 0 ? fwd.f_82481_ : -fwd.f_82481_) * approach * 0.3 + out.f_82481_ * (Math.signum(v) * approach + jig);
            final double land = terrain.ground(gx, gz);
            // The mote rests 0.3 above the terrain and never passes below it. Once it has landed,
            // the next line drops its brightness to 0.6.
            final double y = Math.max(land + 0.3, fy - fall);
            final float a = (float) ((1 - e / 70) * Math.min(1.0, e / 3)) * (y <= land + 0.3 ? 0.6f : 1f);
            // Every third mote is jade and the rest gold.
            final float[] c2 = (i % 3 == 0) ? JADE : GOLD;
            p.glowDot(gx, y, gz, 0.8, c2[0] * a, c2[1] * a, c2[2] * a);
        }
        // the spark falls into the ground and is gone
        if (t > SEED - 4 && t < SEED + 16) {
            // Over t = 94..114 the spark drops from 1.5 above the ground to 1.5 below it. The sine
            // makes its brightness peak halfway, at t = 104.
            final double sf = clamp((t - SEED + 4) / 20);
            final float a = (float) Math.sin(Math.PI * sf);
            p.glowDot(at.f_82479_, gy + 1.5 - 3 * sf, at.f_82481_, 1.6 + 1.0 * (1 - sf), PALE[0] * a, PALE[1] * a, PALE[2] * a);
            p.glowBeam(at.f_82479_, gy, at.f_82481_, at.f_82479_, gy + 40, at.f_82481_, 1.2 * a, 0.2, PALE[0], PALE[1], PALE[2], 0.6f * a, 0f);
        }
        // the sprout: a stem with two leaves, fading out toward SPROUT_END
        if (t > SEED + 4 && t < SPROUT_END) {
            // The sprout grows over t = 102..122 and fades over 130..170.
            final double st = smooth((t - SEED - 4) / 20);
            final float a = (float) (st * (1 - smooth((t - SPROUT_END + 40) / 40)));
            final Vec3 r1 = at.m_82520_(0, 0.1, 0), r2 = r1.m_82520_(0, 1.4 * st, 0);
            p.glowLine(r1.f_82479_, r1.f_82480_, r1.f_82481_, r2.f_82479_, r2.f_82480_, r2.f_82481_, 0.08, SPROUT[0], SPROUT[1], SPROUT[2], 0.8f * a, 0.8f * a);
            for (int s = -1; s <= 1; s += 2) {
                final Vec3 tip = r2.m_82549_(fwd.m_82490_(0.2 * s)).m_82549_(out.m_82490_(0.9 * s * st)).m_82520_(0, 0.5 * st, 0);
                p.glowLine(r2.f_82479_, r2.f_82480_, r2.f_82481_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.22 * st, JADE[0], JADE[1], JADE[2], 0.7f * a, 0.25f * a);
            }
            p.glowDot(r2.f_82479_, r2.f_82480_, r2.f_82481_, 0.9, JADE[0] * a * 0.6f, JADE[1] * a * 0.6f, JADE[2] * a * 0.6f);
        }
    }

    // ---- ground drawing helpers ----

    /**
     * The sigil drawn to fraction u: a centre circle ringed by six more, two larger rings, and
     * twelve small circles on the outer ring.
     */
    private static void sigil(ColossusPaint p, Vec3 at, double r, double u, float a, double t, ColossusTerrain terrain) {
        final double r1 = r / 3;
        final float turn = 0.80f + 0.20f * ColossusMesh.sap(t, 0);
        arc(p, at, 0, 0, r1, u, a * turn, 0.32, terrain);
        for (int i = 0; i < 6; i++) {
            final double ang = i * Math.PI / 3;
            // Each petal starts 0.05 later and draws 1.3 times faster than u. The last one closes
            // at u ≈ 0.96, so all six are whole before the outer rings.
            arc(p, at, Math.cos(ang) * r1, Math.sin(ang) * r1, r1, clamp(u * 1.3 - i * 0.05), a * turn * 0.85f, 0.26, terrain);
        }
        arc(p, at, 0, 0, r1 * 2, u, a * turn, 0.38, terrain);
        arc(p, at, 0, 0, r, clamp(u * 1.1), a * turn, 0.50, terrain);
        for (int i = 0; i < 12; i++) {
            final double ang = i * Math.PI / 6 + Math.PI / 12;
            // The small circles appear one at a time as u passes each twelfth. The loop breaks at
            // the first one not yet reached.
            if (u < i / 12.0) break;
            arc(p, at, Math.cos(ang) * r, Math.sin(ang) * r, r * 0.07, 1.0, a * turn, 0.22, terrain);
        }
    }

    /** A circle of radius r around at + (ox, oz), drawn over fraction u of its length, on the ground. */
    private static void arc(ColossusPaint p, Vec3 at, double ox, double oz, double r, double u, float a, double wd,
                            ColossusTerrain terrain) {
        if (u <= 0 || a <= 0) return;
        // The arc is cut into segments about 1.8 long, with at least 10 so small circles stay
        // round.
        final int n = Math.max(10, (int) (r * Math.PI * 2 * u / 1.8));
        double px = 0, py = 0, pz = 0;
        for (int i = 0; i <= n; i++) {
            // Drawing starts at -π/2 and proceeds through u of a turn.
            final double ang = Math.PI * 2 * u * i / n - Math.PI / 2;
            final double x = at.f_82479_ + ox + Math.cos(ang) * r;
            final double z = at.f_82481_ + oz + Math.sin(ang) * r;
            final double y = terrain.ground(x, z) + 0.2;
            if (i > 0) p.glowLine(px, py, pz, x, y, z, wd, GOLD[0], GOLD[1], GOLD[2], a, a);
            px = x;
            py = y;
            pz = z;
        }
    }

    private static void groundRing(ColossusPaint p, Vec3 at, double r, double wd, float a, float[] col,
                                   ColossusTerrain terrain) {
        if (a <= 0) return;
        // At least 24 segments, and about 1.2 per unit of radius. i = n lands on angle 2π, which
        // closes the ring.
        final int n = Math.max(24, (int) (r * 1.2));
        double px = 0, py = 0, pz = 0;
        for (int i = 0; i <= n; i++) {
            final double ang = Math.PI * 2 * i / n;
            final double x = at.f_82479_ + Math.cos(ang) * r;
            final double z = at.f_82481_ + Math.sin(ang) * r;
            final double y = terrain.ground(x, z) + 0.25;
            if (i > 0) p.glowLine(px, py, pz, x, y, z, wd, col[0], col[1], col[2], a, a);
            px = x;
            py = y;
            pz = z;
        }
    }

    // ---------------- ground veins: gold lines creeping inward from radius 80 ----------

    private static void veins(ColossusPaint p, Vec3 at, double u, float a, ColossusTerrain terrain) {
        if (a <= 0) return;
        final double reach = 80;
        for (int s = 0; s < 9; s++) {
            final double ang = Math.PI * 2 * s / 9 + ColossusMesh.hash(s, 1, 841) * 0.5;
            // The tip moves from radius 80 inward to the centre as u goes from 0 to 1.
            final double endR = reach * (1 - u);
            double px = 0, py = 0, pz = 0;
            boolean first = true;
            for (double r = reach; r >= endR; r -= 1.6) {
                final double ang2 = ang + 0.35 * Math.sin(r * 0.09 + s * 1.7) + 0.12 * Math.sin(r * 0.31 + s);
                final double x = at.f_82479_ + Math.cos(ang2) * r;
                final double z = at.f_82481_ + Math.sin(ang2) * r;
                final double y = terrain.ground(x, z) + 0.2;
                // Brightest at the tip, fading toward 0.25 with a scale of about 10 blocks behind
                // it.
                final float la = a * (float) (0.25 + 0.75 * Math.exp(-(r - endR) / 10));
                if (!first) p.glowLine(px, py, pz, x, y, z, 0.28, GOLD[0], GOLD[1], GOLD[2], la, la);
                px = x;
                py = y;
                pz = z;
                first = false;
            }
            // The head dot shows only while the vein is still creeping. With u = 0 the loop visits
            // one point, so a dot is drawn but no line.
            if (!first && u < 1) p.glowDot(px, py + 0.3, pz, 1.2, GOLD[0] * a, GOLD[1] * a, GOLD[2] * a);
        }
    }
}

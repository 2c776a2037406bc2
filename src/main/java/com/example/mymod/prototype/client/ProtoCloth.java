/*
 * Advances a small Verlet cloth for a robe and four ribbons in fixed ticks of STEP, driven by
 * per-frame target rings, ribbon anchors and body axes. step stores each frame's inputs as a
 * Sample and replays the owed time tick by tick, with inputs blended between the previous and
 * current Sample. It then blends the last two tick states into the public robe and ribbon arrays.
 * robe and ribbons integrate position history, apply pulls and link limits, and use within and
 * outside to bound lengths and keep points off the body axis. The first call, or a large time or
 * origin jump, resets everything to the inputs.
 */
package com.example.mymod.prototype.client;

import net.minecraft.world.phys.Vec3;

/**
 * A tiny Verlet cloth simulation: a ring of points per row, each constrained to its
 * neighbours and held near a rest ring that rotates with the shoulders, and slid back
 * out if they dip into the body.
 *
 * Robes are simulated as rings of points; ribbons are chains of fixed-length links
 * hanging from their roots.
 */
final class ProtoCloth {

    /**
     * targets passed to step carry ROWS + 1 rings of COLS points: ring 0 is the fixed top edge and
     * ring r + 1 is the rest ring for simulated row r; anchors carry one root per ribbon, so ROWS
     * also counts ribbons.
     */
    static final int ROWS = 4, COLS = 16;
    /** How strongly each row is held to its rest ring. */
    private static final double[] PULL = {0.55, 0.30, 0.17, 0.10};
    /** How far out from the body's centre line each row is allowed to settle. */
    private static final double[] KEEP_OUT = {0.40, 0.58, 0.72, 0.78};
    static final int LINKS = 11;
    private static final double LINK = 0.40;

    private static final double GRAVITY = 0.035, DAMP = 0.90, RIBBON_DAMP = 0.85;
    private static final double MAX_RIBBON_SPEED = 3.0;
    private static final double RESET_DISTANCE = 8.0;
    private static final double STEP = 0.2;

    private final Vec3[][] robeSim = new Vec3[ROWS][COLS], robePrev = new Vec3[ROWS][COLS];
    private final Vec3[][] robeLast = new Vec3[ROWS][COLS], ribbonSim = new Vec3[ROWS][LINKS + 1];
    private final Vec3[][] ribbonPrev = new Vec3[ROWS][LINKS + 1], ribbonLast = new Vec3[ROWS][LINKS + 1];

    /**
     * Render-facing output that step rewrites on every call that does not return early; sized like
     * the sim arrays.
     */
    final Vec3[][] robe = new Vec3[ROWS][COLS], ribbon = new Vec3[ROWS][LINKS + 1];
    /**
     * clock starts as NaN so the first step always resets; owed is simulated time not yet spent,
     * kept between calls so it carries into the next one.
     */
    private double clock = Double.NaN, owed;
    private Sample previous;

    /**
     * Must be called every frame with the current time; all state is advanced from inside here.
     */
    void step(double now, Vec3[][] targets, Vec3[] anchors,
              Vec3 origin, Vec3 up, Vec3 across, Vec3 body, double flutter) {
        double dt = now - clock;
        // The first sample and any clock jump are not data to replay; start from the targets.
        Sample current = Sample.capture(targets, anchors, origin, up, across, body, flutter);
        // A step longer than 6, backwards by more than 0.5, or an origin jump past 64 on m_82557_
        // would fling the cloth, so it snaps to the inputs instead.
        if (Double.isNaN(clock) || dt > 6 || dt < -0.5
                || (previous != null && previous.origin().m_82557_(origin) > 64)) {
            reset(targets, anchors, up);
            clock = now;
            previous = current;
            return;
        }
        // The clock is left unchanged here, so tiny or slightly negative deltas are not lost: they
        // count toward the next call's dt.
        if (dt <= 0.0001) return;

        clock = now;
        owed += dt;
        while (owed >= STEP) {
            owed -= STEP;
            // Keep the state before this tick so the display can blend between it and the new one.
            for (int signed = 0; signed < ROWS; signed++) robeLast[signed] = robeSim[signed].clone();
            for (int side = 0; side < ROWS; side++) ribbonLast[side] = ribbonSim[side].clone();
            // Places this tick within the frame: with 0.1 owed and dt 0.5, owed becomes 0.6 and
            // the three ticks get alpha 0.2, 0.6 and 1.0.
            double alpha = Math.max(0.0, Math.min(1.0, 1.0 - owed / dt));
            Sample f = previous.toward(current, alpha); // replay the continuous inputs, not two frames
            robe(STEP, f.target(), f.origin(), f.up());
            ribbons(STEP, f.roots(), f.origin(), f.up(), f.across(), f.back(), f.wind());
        }
        previous = current;
        // Leftover fraction of a tick, in 0 to 1, used to blend the last and newest tick states.
        double amount = owed / STEP;
        // A partial tick is still motion between the two completed simulation states.
        for (int signed = 0; signed < ROWS; signed++)
            for (int i = 0; i < COLS; i++)
                robe[signed][i] = robeLast[signed][i].m_165921_(robeSim[signed][i], amount);
        for (int side = 0; side < ROWS; side++) {
            for (int link = 0; link <= LINKS; link++)
                ribbon[side][link] = ribbonLast[side][link].m_165921_(ribbonSim[side][link], amount);
            // Roots follow this frame's anchors exactly, and each later link is then held within
            // LINK of the one above so the blend cannot stretch the chain.
            ribbon[side][0] = anchors[side];
            for (int link = 1; link <= LINKS; link++)
                ribbon[side][link] = within(ribbon[side][link - 1], ribbon[side][link], LINK);
        }
    }

    /**
     * Puts every position, history and last state on the inputs, so velocity starts at zero;
     * ribbons are laid out LINK apart along the up axis from their anchors.
     */
    private void reset(Vec3[][] targets, Vec3[] anchors, Vec3 up) {
        owed = 0;
        for (int signed = 0; signed < ROWS; signed++)
            for (int i = 0; i < COLS; i++)
                robe[signed][i] = robePrev[signed][i] = robeSim[signed][i] = robeLast[signed][i] = targets[signed + 1][i];
        for (int side = 0; side < ROWS; side++) for (int link = 0; link <= LINKS; link++)
            ribbon[side][link] = ribbonPrev[side][link] = ribbonSim[side][link] = ribbonLast[side][link]
                    = anchors[side].m_82546_(up.m_82490_(LINK * link));
    }

    private void robe(double dt, Vec3[][] targets, Vec3 origin, Vec3 up) {
        // Damping is raised to the tick length so the decay per unit time does not depend on STEP:
        // 0.90 to the 0.2 is about 0.979 per tick.
        double steady = Math.pow(DAMP, dt);
        for (int signed = 0; signed < ROWS; signed++) {
            // For row 0 with dt 0.2, spring is 1 − 0.45^0.2 ≈ 0.148; five such ticks leave 0.45 of
            // the gap, matching PULL per unit time.
            double spring = 1.0 - Math.pow(1.0 - PULL[signed], dt);
            for (int i = 0; i < COLS; i++) {
                Vec3 now = robeSim[signed][i];
                Vec3 velocity = now.m_82546_(robePrev[signed][i]).m_82490_(steady);
                robePrev[signed][i] = now;
                // Gravity enters as an acceleration times dt squared: 0.035 × 0.04 = 0.0014 per
                // tick.
                now = now.m_82549_(velocity).m_82520_(0, -GRAVITY * dt * dt, 0);
                robeSim[signed][i] = now.m_82549_(targets[signed + 1][i].m_82546_(now).m_82490_(spring));
            }
        }
        // A small, fixed number of impulses keeps the loop cloth-like, not a solver.
        for (int pass = 0; pass < 2; pass++) for (int signed = 0; signed < ROWS; signed++)
            for (int i = 0; i < COLS; i++) {
                // Row 0 hangs from the fixed top ring; later rows hang from the row above as just
                // corrected in this pass.
                Vec3 upper = signed == 0 ? targets[0][i] : robeSim[signed - 1][i];
                robeSim[signed][i] = within(upper, robeSim[signed][i],
                        targets[signed + 1][i].m_82554_(targets[signed][i]) * 1.04);
                int right = (i + 1) % COLS;
                // Neighbours may stretch to 1.6 times their rest spacing; the ring index wraps so
                // the last point links to the first.
                double rest = targets[signed + 1][i].m_82554_(targets[signed + 1][right]) * 1.6;
                Vec3 left = robeSim[signed][i], other = robeSim[signed][right];
                Vec3 difference = other.m_82546_(left);
                double length = difference.m_82553_();
                if (length > rest) {
                    // Each end moves half the excess: with rest 1.6 and length 2.0 both points
                    // move 0.2 toward each other.
                    Vec3 pull = difference.m_82490_((length - rest) / length * 0.5);
                    robeSim[signed][i] = left.m_82549_(pull);
                    robeSim[signed][right] = other.m_82546_(pull);
                }
                // Each row has its own keep-out radius, growing down the robe as KEEP_OUT lists.
                robeSim[signed][i] = outside(robeSim[signed][i], origin, up, KEEP_OUT[signed]);
            }
    }

    private void ribbons(double dt, Vec3[] roots, Vec3 origin, Vec3 up, Vec3 across, Vec3 back, double flutter) {
        double steady = Math.pow(RIBBON_DAMP, dt);
        for (int side = 0; side < ROWS; side++) {
            Vec3[] linkPosition = ribbonSim[side], prior = ribbonPrev[side];
            // Root and its history are set equal, so the root carries no velocity into the chain.
            linkPosition[0] = prior[0] = roots[side];
            for (int link = 1; link <= LINKS; link++) {
                Vec3 position = linkPosition[link];
                // Velocity lives in position history, and its one-step change is bounded.
                Vec3 inertia = within(Vec3.f_82478_, position.m_82546_(prior[link]).m_82490_(steady),
                        MAX_RIBBON_SPEED * dt);
                prior[link] = position;
                // Sideways sway grows toward the tip: amplitude is 0.012 × link / 11, so 0.012 at
                // the last link.
                double laterLag = Math.sin(flutter * 0.55 - link * 0.75 + side * 1.9)
                        * 0.012 * link / LINKS;
                // The vertical term is 0.012 − 0.018 × link / 11, lifting near the root and
                // sinking past about link 7.
                Vec3 load = back.m_82490_(0.022).m_82520_(0, 0.012 - 0.018 * link / LINKS, 0);
                linkPosition[link] = position.m_82549_(inertia).m_82549_(load.m_82549_(across.m_82490_(laterLag)).m_82490_(dt * dt));
            }
            for (int pass = 0; pass < 3; pass++) for (int link = 1; link <= LINKS; link++) {
                Vec3 above = linkPosition[link - 1];
                Vec3 edge = linkPosition[link].m_82546_(above);
                double length = edge.m_82553_();
                if (length < 1.0e-6) continue; // a degenerate loose ribbon keeps its place, never NaN
                linkPosition[link] = above.m_82549_(edge.m_82490_(LINK / length));
                if (link >= 3) { // links past the first few are kept outside the body
                    Vec3 safe = outside(linkPosition[link], origin, up, 0.42);
                    // Moving the history by the same push keeps the correction from turning into
                    // velocity on the next tick.
                    prior[link] = prior[link].m_82549_(safe.m_82546_(linkPosition[link]));
                    linkPosition[link] = safe;
                }
            }
            // A final pass guarantees no link ends farther than LINK from its parent after the
            // body push-outs.
            for (int link = 1; link <= LINKS; link++)
                linkPosition[link] = within(linkPosition[link - 1], linkPosition[link], LINK);
        }
    }

    /**
     * Returns child unchanged when it is within rest of parent; otherwise pulls it onto the sphere
     * of radius rest around parent. Near-zero offsets are returned as-is to avoid dividing by
     * zero.
     */
    private static Vec3 within(Vec3 parent, Vec3 child, double rest) {
        Vec3 offset = child.m_82546_(parent);
        double length = offset.m_82553_();
        return length <= rest || length < 1.0e-6 ? child : parent.m_82549_(offset.m_82490_(rest / length));
    }

    /**
     * Works on a finite body column: points between −1.2 and 3.2 along up from origin that sit
     * closer than radius to the axis are pushed out radially to exactly radius at the same height.
     */
    private static Vec3 outside(Vec3 point, Vec3 origin, Vec3 up, double radius) {
        Vec3 from = point.m_82546_(origin);
        double along = from.m_82526_(up);
        if (along < -1.2 || along > 3.2) return point;
        Vec3 apart = from.m_82546_(up.m_82490_(along));
        double distance = apart.m_82553_();
        if (distance >= radius) return point;
        // A point on the axis has no outward direction, so it stays put rather than producing NaN.
        if (distance < 1.0e-5) return point;
        return origin.m_82549_(up.m_82490_(along)).m_82549_(apart.m_82490_(radius / distance));
    }

    /** A snapshot of one frame's inputs, blended between frames during sub-stepping. */
    private record Sample(Vec3[][] target, Vec3[] roots, Vec3 origin, Vec3 up,
                          Vec3 across, Vec3 back, double wind) {
        static Sample capture(Vec3[][] targets, Vec3[] roots, Vec3 origin, Vec3 up,
                              Vec3 across, Vec3 back, double wind) {
            // Arrays are cloned so later edits to the caller's arrays do not change the stored
            // frame.
            Vec3[][] copied = new Vec3[targets.length][];
            for (int signed = 0; signed < targets.length; signed++) copied[signed] = targets[signed].clone();
            return new Sample(copied, roots.clone(), origin, up, across, back, wind);
        }

        Sample toward(Sample next, double amount) {
            // Assumes every target ring holds COLS points.
            Vec3[][] targets = new Vec3[target.length][COLS];
            for (int signed = 0; signed < targets.length; signed++)
                for (int i = 0; i < COLS; i++)
                    targets[signed][i] = target[signed][i].m_165921_(next.target[signed][i], amount);
            Vec3[] attachments = new Vec3[roots.length];
            for (int side = 0; side < attachments.length; side++)
                attachments[side] = roots[side].m_165921_(next.roots[side], amount);
            return new Sample(targets, attachments, origin.m_165921_(next.origin, amount),
                    direction(up, next.up, amount), direction(across, next.across, amount),
                    direction(back, next.back, amount), wind + (next.wind - wind) * amount);
        }

        private static Vec3 direction(Vec3 start, Vec3 end, double amount) {
            Vec3 blend = start.m_165921_(end, amount);
            // Opposite directions can cancel at a mid blend; the end direction is used then
            // instead of normalising a near-zero vector.
            return blend.m_82556_() < 1.0e-8 ? end : blend.m_82541_();
        }
    }
}

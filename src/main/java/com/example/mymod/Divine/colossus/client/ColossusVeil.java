package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;

import net.minecraft.world.phys.Vec3;

/** Cloth veil over the colossus: a grid of points pinned to the neck band and the spine, moved by
 *  verlet steps and link relaxation, pushed off the body, the legs and the ground, and drawn as a
 *  shaded sheet with a gold hem. */
final class ColossusVeil {
    /** Points along the hide: rows from the neck down the back to the tail's tip, columns across. */
    static final int NECK_ROWS = 16, SPINE_COUNT = 21, TRAIN_ROWS = 20;
    /** Index of the last spine row. */
    static final int SPINE_ROWS = NECK_ROWS + SPINE_COUNT - 1;
    /**
     * 57 rows: 16 neck, 21 spine (rows 16 to 36), 20 train. COLS equals SPINE_COUNT, so a neck
     * pin's index r * 21 + c is also its grid index.
     */
    static final int ROWS = SPINE_ROWS + 1 + TRAIN_ROWS, COLS = SPINE_COUNT;
    /**
     * MID = 10 is the spine column. COUNT = 1197, and point (r, c) sits at r * COLS + c.
     */
    static final int MID = COLS / 2, COUNT = ROWS * COLS;
    /** Spacing of the spine rows along the body, and the base of the cap on rest lengths along the hide. */
    static final double LINK = 1.4;
    /** Body position the spine rows count back from. */
    private static final double TOP_A = 13.0;
    private static final double[] BODY_AT = {0, .12, .30, .50, .70, 1.0};
    private static final double[] BODY = {10.5, 14.0, 20.0, 25.5, 28.0, 26.0};
    private static final double[] TAIL_AT = {0, .25, .5, .75, 1.0};
    private static final double[] TAIL = {26.0, 21.0, 15.0, 8, .25};
    /** Neck skin rings the sleeve rows run between, first row to last. */
    private static final double RING_TOP = 23, RING_BASE = 1.0;
    /** Angular width (radians) of the sleeve around the neck, by neck row. */
    private static final double[] SLEEVE_AT = {0, .30, 1.0};
    private static final double[] SLEEVE = {.10, 1.45, 2.20};
    /** Half width across the hide per row. */
    private static final double[] HALF = new double[ROWS];

    static {
        // This block runs after the tables above because static initialisers run in textual order.
        // Neck rows and row 15 clamp to t = 0 (10.5), and row 36 reaches t = 1 (26.0). Train rows
        // run t = 0.05 to 1, from just under 26.0 down to 0.25.
        for (int r = 0; r < ROWS; r++) {
            HALF[r] = r <= SPINE_ROWS ? table(Math.max(0, (r - NECK_ROWS + 1) / (double) SPINE_COUNT), BODY_AT, BODY)
                    : table((r - SPINE_ROWS) / (double) TRAIN_ROWS, TAIL_AT, TAIL);
        }
    }
    /**
     * STEP is in the units of step()'s clock. MAX_SPEED * STEP = 0.2 caps the movement per
     * substep.
     */
    private static final double STEP = 0.25, GRAVITY = 0.016, DAMP = 0.965, MAX_SPEED = 0.8;
    /** Gap kept between the cloth and the body or limb surfaces. */
    static final double CLEARANCE = 0.65;
    /** Base lift of the sleeve off the neck skin. */
    static final double SLEEVE_LIFT = 0.6;
    /** Depth of the folds. */
    static final double FOLD = 0.80;
    /** Points along the body's centreline used for body collision. */
    private static final double[] KNOTS = {-19.0, -9.0, 0.0, 9.5, 18.0};
    private static final double KEEP_STILL = 0.5;

    private final ColossusSkin skin;
    /** Rest distances along/across the hide, and skip-links to the row two up/over. */
    private final double[] along = new double[COUNT], across = new double[COUNT];
    private final double[] skipAlong = new double[COUNT], skipAcross = new double[COUNT];
    private boolean patterned;
    private final double[] x = new double[COUNT], y = new double[COUNT], z = new double[COUNT];
    /** Previous positions for the verlet step. */
    private final double[] px = new double[COUNT], py = new double[COUNT], pz = new double[COUNT];
    /** Positions before the last sim step — the frame interpolates from these toward x/y/z. */
    private final double[] lx = new double[COUNT], ly = new double[COUNT], lz = new double[COUNT];
    /**
     * Positions after integration and pinning, before relaxation. solve() feeds half the
     * difference back as velocity.
     */
    private final double[] bx = new double[COUNT], by = new double[COUNT], bz = new double[COUNT];
    /**
     * Drawn positions: interpolated between the last two sim steps, with pins at this frame's
     * spot.
     */
    final double[] dx = new double[COUNT], dy = new double[COUNT], dz = new double[COUNT];
    /**
     * Shell positions from surface(): drawn positions pushed along the normal by the fold depth.
     */
    final double[] ox = new double[COUNT], oy = new double[COUNT], oz = new double[COUNT];
    private final double[] nx = new double[COUNT], ny = new double[COUNT], nz = new double[COUNT];
    /** Body centreline sampled once per frame. */
    private final double[] knotX = new double[KNOTS.length], knotY = new double[KNOTS.length];
    private final double[] knotZ = new double[KNOTS.length];
    /** World positions of every neck skin ring — bent once per frame, sampled by the neck pins. */
    private final double[] rx, ry, rz;
    private final float[] rnx, rny, rnz;
    /** Outward normal per pinned neck point, same order as PINS (first 336 pins). */
    private final float[] sleeveN = new float[NECK_ROWS * SPINE_COUNT * 3];
    /**
     * Pin positions of the previous frame. Each substep lerps from these toward the new ones.
     */
    private double[] pinsThen;
    private double clock = Double.NaN;
    /**
     * Time accumulated but not yet stepped; below STEP after each normal frame.
     */
    private double owed;
    private float eased;
    private boolean ready;
    private boolean settling; // set during settle steps: heavier damping and gravity
    private int settleLeft; // settle steps still owed at STEP, carried over frames
    /**
     * At the default, all 280 settle steps run in one frame.
     */
    int settleBudget = Integer.MAX_VALUE; // per-frame cap on settle steps
    private static final int SETTLE_STEPS = 280;

    /** Indices pinned each frame: the whole neck band and the spine column. */
    private static final int[] PINS;

    static {
        // 357 pins: 16 * 21 = 336 neck points in grid order, then the 21 spine points of rows 16
        // to 36 in column MID. pins() must emit its coordinates in this same order.
        PINS = new int[NECK_ROWS * SPINE_COUNT + SPINE_COUNT];
        int o = 0;
        for (int r = 0; r < NECK_ROWS; r++) {
            for (int c = 0; c < SPINE_COUNT; c++) {
                PINS[o++] = r * SPINE_COUNT + c;
            }
        }
        for (int r = NECK_ROWS; r <= SPINE_ROWS; r++) {
            PINS[o++] = r * SPINE_COUNT + MID;
        }
    }

    /**
     * The ring buffers are sized to the neck skin's point count and refilled by bend() each frame.
     */
    ColossusVeil(ColossusSkin skin) {
        this.skin = skin;
        int n = skin.neck.count;
        rx = new double[n];
        ry = new double[n];
        rz = new double[n];
        rnx = new float[n];
        rny = new float[n];
        rnz = new float[n];
    }

    /** Points held by pins: the neck band and the spine column. */
    private static boolean carried(int r, int c) {
        // && binds tighter: every neck row, plus column MID from row 16 to 36. Train rows are all
        // free.
        return r < NECK_ROWS || c == MID && r <= SPINE_ROWS;
    }

    /** Rest spot for row {@code r}, column {@code c}: body coordinates (along, side, up), how far
     *  it drops below that, and how far it trails behind the god. */
    private double[] drape(int r, int c) {
        // row runs from -1 at column 0 to 1 at column 20.
        double row = (c - MID) / (double) MID;
        double half = row * HALF[r];
        if (r > SPINE_ROWS) {
            double l = (r - SPINE_ROWS) / (double) TRAIN_ROWS;
            // Train points hang behind the last spine row (cx = -16.4 equals TOP_A - 21 * LINK).
            // Width beyond keep (at most 7.5) drops down instead of spreading.
            double cx = -16.4, keep = Math.min(7.5, HALF[r] * .34);
            double span = Math.max(0, HALF[r] - keep);
            return new double[]{cx, row * keep,
                    skin.trunk(cx, 0) + CLEARANCE,
                    21.0 * Math.pow(l, 1.1) + Math.abs(row) * span,
                    2.0 * Math.min(1, l * 5) + 18.0 * l};
        }
        // Row 16 sits at 11.6 and row 36 at -16.4. pins() places the spine pins with the same
        // formula, so column MID's drape meets its pin.
        double cx = TOP_A - (r - NECK_ROWS + 1) * LINK;
        double wz = skin.trunk(cx, Math.PI / 2) + CLEARANCE, ty = skin.trunk(cx, 0) + CLEARANCE;
        double span = Math.max(wz, ty);
        // The half width wraps around the trunk as an angle capped at 1.7 rad. Whatever arc is
        // left over hangs straight down as the drop.
        double theta = Math.min(1.7, Math.abs(half) / span);
        double excess = Math.abs(half) - theta * span;
        return new double[]{cx, Math.signum(half) * Math.sin(theta) * wz, Math.cos(theta) * ty,
                Math.max(0, excess), 0};
    }

    /** Rest lengths, taken once from the hung drape: along, across, and the skip links two
     *  rows/columns over. */
    private void cut() {
        if (patterned) {
            return;
        }
        patterned = true;
        for (int r = NECK_ROWS; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // The cap runs from LINK * 1.02 = 1.428 at the spine column to LINK * 2.52 = 3.528
                // at the outer columns. Row NECK_ROWS measures against the pinned neck row above
                // it.
                int p = r * COLS + c;
                // capped so the links can't rest arbitrarily long, looser toward the edges
                along[p] = Math.min(distance(p, p - COLS) * 1.03,
                        LINK * (1.02 + 1.5 * Math.abs(c - MID) / (double) MID));
                // The spine column has no across length. Every other column measures toward its
                // neighbour nearer MID, with 3% slack over the hung distance.
                if (c != MID) {
                    across[p] = distance(p, c < MID ? p + 1 : p - 1) * 1.03;
                }
                // along[] of neck rows stays 0, so skipAlong of row NECK_ROWS is just along * 0.6;
                // solve() never reads it.
                skipAlong[p] = (along[p] + along[p - COLS]) * 0.6;
                // Skip-across needs a neighbour with its own across length, so columns MID ± 1 get
                // none.
                if (Math.abs(c - MID) > 1) {
                    skipAcross[p] = (across[p] + across[c < MID ? p + 1 : p - 1]) * 0.56;
                }
            }
        }
    }

    private double distance(int a, int b) {
        double ex = x[a] - x[b], ey = y[a] - y[b], ez = z[a] - z[b];
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    /** Rest length along the hide at row {@code r}, column {@code c}. */
    double along(int r, int c) {
        return along[r * COLS + c];
    }

    /**
     * Advances the cloth to time now. It rehangs when needed and pays owed settle steps; otherwise
     * it runs whole STEP substeps and interpolates the remainder for drawing.
     */
    void step(double now, ColossusGait.Pose pose) {
        double dt = now - clock;
        // Small backward steps of up to 0.5 count as the same tick too. Owed settle steps bypass
        // this, so a frozen clock still finishes settling.
        if (settleLeft == 0 && !Double.isNaN(clock) && dt <= 1e-4 && dt >= -0.5) {
            return; // same tick
        }
        skin.pose(pose);
        double[] pins = pins(pose);
        // Rehang on the first step, after a gap over 6 time units, when time runs back more than
        // 0.5, or when the watched neck pin jumps (see moved()).
        if (Double.isNaN(clock) || dt > 6.0 || dt < -0.5 || pinsThen == null || moved(pinsThen, pins) > 100) {
            hang(pose, pins);
        }
        if (settleLeft > 0) {
            // pay the settle steps over as many frames as the budget needs
            prepare(pose);
            int allot = Math.min(settleLeft, settleBudget);
            settling = true;
            for (int i = 0; i < allot; i++) {
                // The time argument runs on across frames, so the wind phase is unbroken when
                // settleBudget splits the settle over several frames.
                solve(STEP, (SETTLE_STEPS - settleLeft + i) * STEP, pins, pose);
            }
            settling = false;
            settleLeft -= allot;
            clock = now; // the debt persists in settleLeft, not in the clock arithmetic
            pinsThen = pins;
            if (settleLeft > 0) {
                return;
            }
            // settled: start from rest
            for (int i = 0; i < COUNT; i++) {
                // Setting last, previous and drawn positions to the settled spot gives zero
                // velocity and no interpolation jump on the first normal frame. eased = 0 then
                // fades the hide in.
                lx[i] = px[i] = dx[i] = x[i];
                ly[i] = py[i] = dy[i] = y[i];
                lz[i] = pz[i] = dz[i] = z[i];
            }
            ready = true;
            eased = 0;
            surface(pose);
            return;
        }
        clock = now;
        owed += dt;
        double held = owed;
        double[] target = new double[pins.length];
        prepare(pose);
        while (owed >= STEP) {
            owed -= STEP;
            // spread the move of the pins across the substeps the frame owes
            double u = held <= 1e-9 ? 1 : 1 - owed / held;
            for (int i = 0; i < target.length; i++) {
                target[i] = pinsThen[i] + (pins[i] - pinsThen[i]) * u;
            }
            // now - owed is the time at the end of this substep.
            solve(STEP, now - owed, target, pose);
        }
        pinsThen = pins;
        // interpolate between the last two sim steps; the pins are drawn where they stand now
        double f = owed / STEP;
        for (int i = 0; i < COUNT; i++) {
            dx[i] = lx[i] + (x[i] - lx[i]) * f;
            dy[i] = ly[i] + (y[i] - ly[i]) * f;
            dz[i] = lz[i] + (z[i] - lz[i]) * f;
        }
        for (int p = 0; p < PINS.length; p++) {
            int idx = PINS[p];
            dx[idx] = pins[p * 3];
            dy[idx] = pins[p * 3 + 1];
            dz[idx] = pins[p * 3 + 2];
        }
        ready = true;
        surface(pose);
    }

    private static double moved(double[] then, double[] now) {
        // Only pin 325 is watched: the middle column of the last neck row (row 15, column 10),
        // whose coordinates start at 325 * 3 = 975. A squared jump over 100, that is more than 10
        // units in one frame, makes step() hang the hide afresh.
        double dx = now[975] - then[975], dy = now[976] - then[976], dz = now[977] - then[977];
        return dx * dx + dy * dy + dz * dz;
    }

    /** The world pins for this frame. The first 336 are the neck band, sampled from the bent neck
     *  skin and lifted along its outward normal; the last 21 sit on the spine. */
    private double[] pins(ColossusGait.Pose pose) {
        double[] out = new double[PINS.length * 3];
        ColossusSkin.Grid neck = skin.neck;
        neck.bend(skin.matrices(), pose.centre, rx, ry, rz, rnx, rny, rnz);
        int nc = neck.rings, ps = neck.sides;
        int o = 0;
        for (int r = 0; r < NECK_ROWS; r++) {
            double t = r / (double) (NECK_ROWS - 1);
            // Row 0 sits at ring 23 and row 15 at ring 1.
            double taper = RING_TOP + (RING_BASE - RING_TOP) * t;
            double sleeve = table(t, SLEEVE_AT, SLEEVE); // angular width at this row
            // Clamped to nc - 2 so that ring + 1 exists.
            int ring = Math.max(0, Math.min(nc - 2, (int) Math.floor(taper)));
            double along = taper - ring;
            for (int c = 0; c < SPINE_COUNT; c++) {
                // The column's offset in ring sides is the sleeve angle spread across the columns.
                // floorMod wraps negative sides across the ring seam.
                double pos = (c - MID) / (double) MID * sleeve / (Math.PI * 2) * ps;
                int side = (int) Math.floor(pos);
                double across = pos - side;
                int a = ring * ps + Math.floorMod(side, ps), b = ring * ps + Math.floorMod(side + 1, ps);
                int a1 = (ring + 1) * ps + Math.floorMod(side, ps), b1 = (ring + 1) * ps + Math.floorMod(side + 1, ps);
                // Bilinear weights, which sum to 1.
                double wa = (1 - along) * (1 - across), wb = (1 - along) * across;
                double wa1 = along * (1 - across), wb1 = along * across;
                double nxn = rnx[a] * wa + rnx[b] * wb + rnx[a1] * wa1 + rnx[b1] * wb1;
                double nyn = rny[a] * wa + rny[b] * wb + rny[a1] * wa1 + rny[b1] * wb1;
                double nzn = rnz[a] * wa + rnz[b] * wb + rnz[a1] * wa1 + rnz[b1] * wb1;
                // A blend of unit normals can be shorter than 1; the floor avoids dividing by
                // zero.
                double len = Math.max(1e-6, Math.sqrt(nxn * nxn + nyn * nyn + nzn * nzn));
                nxn /= len;
                nyn /= len;
                nzn /= len;
                // a slight flutter, plus extra lift around ring 7
                double lift = SLEEVE_LIFT + 0.1 * (1 + Math.sin(pose.t * 0.020 - r * 0.5 + c * 0.7))
                        + 0.4 * Math.exp(-Math.pow((taper - 7) / 2.0, 2));
                // Lift runs from 0.6 to 1.2: the base, a flutter of 0 to 0.2, and a bump of up to
                // 0.4 about two rings wide.
                out[o++] = rx[a] * wa + rx[b] * wb + rx[a1] * wa1 + rx[b1] * wb1 + nxn * lift;
                out[o++] = ry[a] * wa + ry[b] * wb + ry[a1] * wa1 + ry[b1] * wb1 + nyn * lift;
                out[o++] = rz[a] * wa + rz[b] * wb + rz[a1] * wa1 + rz[b1] * wb1 + nzn * lift;
                // Stored at the grid index's slot, which surface() reads for the neck rows.
                int s3 = (r * SPINE_COUNT + c) * 3;
                sleeveN[s3] = (float) nxn;
                sleeveN[s3 + 1] = (float) nyn;
                sleeveN[s3 + 2] = (float) nzn;
            }
        }
        for (int r = NECK_ROWS; r <= SPINE_ROWS; r++) {
            double cx = TOP_A - (r - NECK_ROWS + 1) * LINK;
            // This is the spot drape() gives column MID: along cx, no side offset, up trunk(cx, 0)
            // + CLEARANCE.
            Vec3 p = pose.body(cx, 0, skin.trunk(cx, 0) + CLEARANCE);
            out[o++] = p.f_82479_;
            out[o++] = p.f_82480_;
            out[o++] = p.f_82481_;
        }
        return out;
    }

    /** Stop the simulation; the next step hangs the hide afresh. */
    void sleep() {
        // A NaN clock makes the next step() hang afresh. Rest lengths from cut() are kept.
        clock = Double.NaN;
        pinsThen = null;
        ready = false;
        settleLeft = 0;
    }

    /** Starting drape: every free point hangs at its rest spot for this pose. */
    private void hang(ColossusGait.Pose pose, double[] pins) {
        owed = 0;
        prepare(pose);
        for (int i = 0; i < PINS.length; i++) {
            x[PINS[i]] = pins[i * 3];
            y[PINS[i]] = pins[i * 3 + 1];
            z[PINS[i]] = pins[i * 3 + 2];
        }
        // trailing points are shifted straight back, away from the heading
        double fl = Math.max(1e-6, Math.hypot(pose.forward.f_82479_, pose.forward.f_82481_));
        double bx = -pose.forward.f_82479_ / fl, bz = -pose.forward.f_82481_ / fl;
        for (int r = NECK_ROWS; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (carried(r, c)) {
                    continue;
                }
                double[] pose2 = drape(r, c);
                Vec3 at = pose.body(pose2[0], pose2[1], pose2[2]);
                int p = r * COLS + c;
                x[p] = at.f_82479_ + bx * pose2[4];
                y[p] = at.f_82480_ - pose2[3];
                z[p] = at.f_82481_ + bz * pose2[4];
            }
        }
        // Previous equals current, so the hung cloth starts at rest.
        for (int i = 0; i < COUNT; i++) {
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
        }
        // Rest lengths are measured only on the first hang. Later rehangs, after sleep() or a
        // jump, keep the lengths from that first pose.
        cut();
        owed = 0;
        ready = false;
        settleLeft = SETTLE_STEPS; // spent over frames under settleBudget
    }

    private void prepare(ColossusGait.Pose pose) {
        for (int k = 0; k < KNOTS.length; k++) {
            Vec3 at = pose.body(KNOTS[k], 0, 0);
            knotX[k] = at.f_82479_;
            knotY[k] = at.f_82480_;
            knotZ[k] = at.f_82481_;
        }
    }

    /** One verlet + relaxation step toward {@code pins2}. */
    private void solve(double tt, double time, double[] pins2, ColossusGait.Pose pose) {
        System.arraycopy(x, 0, lx, 0, COUNT);
        System.arraycopy(y, 0, ly, 0, COUNT);
        System.arraycopy(z, 0, lz, 0, COUNT);
        // damping and gravity are stronger while settling; velocity is capped per step
        double drag = Math.pow(settling ? 0.75 : DAMP, tt), tt2 = tt * tt, cap = MAX_SPEED * tt;
        double grav = settling ? GRAVITY * 4 : GRAVITY;
        double fl = Math.max(1e-6, Math.hypot(pose.forward.f_82479_, pose.forward.f_82481_));
        double fx = -pose.forward.f_82479_ / fl, fz = -pose.forward.f_82481_ / fl;
        double side_x = pose.left.f_82479_, side_z = pose.left.f_82481_;
        for (int r = NECK_ROWS; r < ROWS; r++) {
            // how far down the train this row is (0 above it)
            double wake = r > SPINE_ROWS ? (r - SPINE_ROWS) / (double) TRAIN_ROWS : 0;
            for (int c = 0; c < COLS; c++) {
                int p = r * COLS + c;
                double mx = (x[p] - px[p]) * drag, my = (y[p] - py[p]) * drag, mz = (z[p] - pz[p]) * drag;
                double speed = Math.sqrt(mx * mx + my * my + mz * mz);
                if (speed > cap) {
                    mx *= cap / speed;
                    my *= cap / speed;
                    mz *= cap / speed;
                }
                px[p] = x[p];
                py[p] = y[p];
                pz[p] = z[p];
                // wind: a slow sway sideways and a push backward, stronger at the edges and down the train
                double fold = Math.max(Math.abs(c - MID) / (double) MID, wake);
                double whip = Math.sin(time * 0.026 - r * 0.24 + c * 0.35);
                double sway = (0.003 * whip + 0.0032 * Math.sin(time * 0.009 + r * 1.2 + c * 0.1)) * fold;
                double forward = 0.0016 + 0.0018 * fold + 0.0022 * whip * fold + 0.017 * wake;
                x[p] += mx + (fx * forward + side_x * sway) * tt2;
                y[p] += my + (-grav + 0.0016 * whip * fold) * tt2;
                z[p] += mz + (fz * forward + side_z * sway) * tt2;
            }
        }
        // Pins are written after integration with previous equal to current, so they carry no
        // velocity. The snapshot below also holds them, so the feedback pass leaves them still.
        for (int p = 0; p < PINS.length; p++) {
            int idx = PINS[p];
            x[idx] = px[idx] = pins2[p * 3];
            y[idx] = py[idx] = pins2[p * 3 + 1];
            z[idx] = pz[idx] = pins2[p * 3 + 2];
        }
        System.arraycopy(x, 0, bx, 0, COUNT);
        System.arraycopy(y, 0, by, 0, COUNT);
        System.arraycopy(z, 0, bz, 0, COUNT);
        // relax the links along, across and two over, then keep the cloth off the legs, the body
        // and the ground
        for (int i = 0; i < 3; i++) {
            for (int r = NECK_ROWS; r < ROWS; r++) {
                int row = r * COLS;
                for (int c = 0; c < COLS; c++) {
                    // Stiffness is 1 exactly when the point above is pinned (the last neck row, or
                    // the spine column down to row 36), so link() never drags that pin.
                    boolean held = r == NECK_ROWS || c == MID && r - 1 <= SPINE_ROWS;
                    int p = row + c;
                    link(p - COLS, p, along[p], along[p] * .25, held ? 1 : .5, carried(r, c));
                    if (r > NECK_ROWS && r <= SPINE_ROWS && c != MID) {
                        // Skip links pass far = MAX_VALUE, so they only stop two rows folding
                        // closer than skipAlong and never pull.
                        link(p - 2 * COLS, p, Double.MAX_VALUE, skipAlong[p], 1, false);
                    }
                }
                for (int c = MID - 1; c >= 0; c--) {
                    int p = row + c;
                    link(p + 1, p, across[p], across[p] * .5, c == MID - 1 && r <= SPINE_ROWS ? 1 : .5, false);
                    if (c < MID - 1) {
                        link(p + 2, p, Double.MAX_VALUE, skipAcross[p], 1, false);
                    }
                }
                for (int c = MID + 1; c < COLS; c++) {
                    int p = row + c;
                    link(p - 1, p, across[p], across[p] * .5, c == MID + 1 && r <= SPINE_ROWS ? 1 : .5, false);
                    if (c > MID + 1) {
                        link(p - 2, p, Double.MAX_VALUE, skipAcross[p], 1, false);
                    }
                }
            }
            limbs(pose);
            collide(pose);
        }
        // half of what the constraints moved carries into the next step's velocity
        for (int r = NECK_ROWS; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int p = r * COLS + c;
                px[p] += (x[p] - bx[p]) * 0.5;
                py[p] += (y[p] - by[p]) * 0.5;
                pz[p] += (z[p] - bz[p]) * 0.5;
            }
        }
    }

    private void link(int a, int b, double far, double near, double stiff, boolean pinned) {
        if (pinned) {
            return;
        }
        double ex = x[b] - x[a], ey = y[b] - y[a], ez = z[b] - z[a];
        double d2 = ex * ex + ey * ey + ez * ez;
        // Only lengths outside [near, far] are corrected, so a link with far = MAX_VALUE only
        // keeps a minimum spacing. Points closer than 1e-9 are left alone, since they give no
        // direction to push along.
        if (d2 <= far * far && d2 >= near * near || d2 < 1e-9) {
            return;
        }
        double d = Math.sqrt(d2);
        double over = (d - (d > far ? far : near)) / d;
        x[b] -= ex * over * stiff;
        y[b] -= ey * over * stiff;
        z[b] -= ez * over * stiff;
        // With stiff 1 only b moves. Callers pass 1 whenever a is a pinned point, so pins never
        // shift during relaxation. Below 1, b takes stiff of the correction and a the rest, so 0.5
        // splits it evenly.
        if (stiff < 1) {
            double back = over * (1 - stiff);
            x[a] += ex * back;
            y[a] += ey * back;
            z[a] += ez * back;
        }
    }

    /** Push free points out of the body (the trunk radius around the knot line) and up off the
     *  ground. */
    private void collide(ColossusGait.Pose pose) {
        int last = KNOTS.length - 1;
        double tx = knotX[last] - knotX[0], ty = knotY[last] - knotY[0], tz = knotZ[last] - knotZ[0];
        // Body position along the knots is estimated by projecting onto the straight chord from
        // the first knot to the last and scaling by rate.
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz), ux = tx / tl, uy = ty / tl, uz = tz / tl;
        double rate = (KNOTS[last] - KNOTS[0]) / tl;
        // With no hooves, feet stays infinite and every point tests the ground.
        double feet = Double.POSITIVE_INFINITY;
        for (Vec3 h : pose.hooves) {
            feet = Math.min(feet, h.f_82480_);
        }
        for (int r = NECK_ROWS; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (carried(r, c)) {
                    continue;
                }
                int p = r * COLS + c;
                double along = (x[p] - knotX[0]) * ux + (y[p] - knotY[0]) * uy + (z[p] - knotZ[0]) * uz;
                // Only points from 4 before the first knot to 3 past the last are tested against
                // the body.
                if (along > -4 && along < tl + 3) {
                    double eff = KNOTS[0] + along * rate;
                    // eff stays unclamped for the trunk radius, while bd is clamped to pick the
                    // segment. The segment chain assumes exactly five knots.
                    double bd = Math.max(KNOTS[0], Math.min(KNOTS[last], eff));
                    int seg = bd < KNOTS[1] ? 0 : bd < KNOTS[2] ? 1 : bd < KNOTS[3] ? 2 : 3;
                    double fr = (bd - KNOTS[seg]) / (KNOTS[seg + 1] - KNOTS[seg]);
                    double ox = x[p] - (knotX[seg] + (knotX[seg + 1] - knotX[seg]) * fr);
                    double oy = y[p] - (knotY[seg] + (knotY[seg + 1] - knotY[seg]) * fr);
                    double oz = z[p] - (knotZ[seg] + (knotZ[seg + 1] - knotZ[seg]) * fr);
                    double sd = ox * pose.left.f_82479_ + oy * pose.left.f_82480_ + oz * pose.left.f_82481_;
                    double nd = ox * pose.axisUp.f_82479_ + oy * pose.axisUp.f_82480_ + oz * pose.axisUp.f_82481_;
                    // Angle 0 points along axisUp. drape() uses the same convention, with
                    // trunk(cx, 0) as the top and trunk(cx, π/2) as the side.
                    double rr = Math.sqrt(sd * sd + nd * nd), b = skin.trunk(eff, Math.atan2(sd, nd)) + CLEARANCE;
                    if (rr < b) {
                        // A point on the axis has no direction, so it goes straight up by the
                        // radius.
                        if (rr < 1e-4) {
                            push(p, pose.axisUp.f_82479_ * b, pose.axisUp.f_82480_ * b, pose.axisUp.f_82481_ * b);
                        } else {
                            // k scales the offset in the side/up plane so its length becomes b.
                            // Movement along the body is left alone.
                            double k = b / rr - 1;
                            double sdd = sd * k, ndd = nd * k;
                            push(p, pose.left.f_82479_ * sdd + pose.axisUp.f_82479_ * ndd,
                                    pose.left.f_82480_ * sdd + pose.axisUp.f_82480_ * ndd,
                                    pose.left.f_82481_ * sdd + pose.axisUp.f_82481_ * ndd);
                        }
                    }
                }
                // keep above the ground; only checked near hoof height
                if (y[p] < feet + 2) {
                    // The floor sits 0.3 above the terrain height.
                    double floor = ColossusTerrain.INSTANCE.ground(x[p], z[p]) + 0.3;
                    if (y[p] < floor) {
                        push(p, 0, floor - y[p], 0);
                    }
                }
            }
        }
    }

    /** Keep the hanging hide off the legs: tapered capsules along each fore and hind limb. */
    private void limbs(ColossusGait.Pose pose) {
        for (int i = 0; i < 4; i++) {
            int s = ColossusGait.side(i);
            Vec3 k = pose.knees[i], w = pose.wrists[i];
            if (ColossusGait.fore(i)) {
                // Foreleg: a body point to joins[i], then to the knee, then to the wrist.
                capsule(pose, pose.body(11, 2.3 * s, 2.6), pose.joins[i], 2.1, 2.0, 0.85, 1.25);
                capsule(pose, pose.joins[i], k, 2.1, 1.6, 1.4, 1.1);
                capsule(pose, k, w, 1.65, .7, 1.2, .55);
            } else {
                Vec3 root = pose.body(-13, 2.3 * s, 0.4);
                Vec3 top = pose.body(-18, 1.7 * s, 0.2);
                Vec3 bend = k.m_82549_(w.m_82546_(k).m_82490_(0.5));
                capsule(pose, root, k, 3.1, 1.25, 1.95, 0.95);
                capsule(pose, top, bend, 3.3, 1.1, 2.4, 0.85);
                capsule(pose, root.m_82549_(top).m_82490_(0.5), k.m_82549_(bend).m_82490_(0.5), 3.4, 1.25, 2.2, 0.95);
                Vec3 hip = pose.body(-20.5, 1.2 * s, 1.2), kn = pose.body(-22.0, 0.8 * s, -3.0);
                capsule(pose, hip, kn, 2.4, 1.6, 2.2, 1.4);
                capsule(pose, pose.body(-9, 1.9 * s, -2.6), k, 2.2, 1.3, 1.6, 1.0);
                capsule(pose, k, w, 1.55, .72, 1.15, .55);
                capsule(pose, w, pose.fetlocks[i], .75, .6, .6, .5);
            }
        }
    }

    /** Push free points out of a tapered, flattened capsule from {@code a} to {@code b}: the radius
     *  across the body's side axis lerps {@code ra} to {@code ra2}, the radius along it {@code rb}
     *  to {@code rb2}. */
    private void capsule(ColossusGait.Pose pose, Vec3 a, Vec3 b, double ra, double ra2, double rb, double rb2) {
        double ax = a.f_82479_, ay = a.f_82480_, az = a.f_82481_, bx = b.f_82479_, by = b.f_82480_, bz = b.f_82481_;
        double abx = bx - ax, aby = by - ay, abz = bz - az, ab2 = abx * abx + aby * aby + abz * abz;
        if (ab2 < 1e-6) {
            return;
        }
        double sy = pose.left.f_82479_, sh = pose.left.f_82480_, sa = pose.left.f_82481_;
        double bl = Math.max(1e-6, Math.hypot(pose.forward.f_82479_, pose.forward.f_82481_));
        double hx = -pose.forward.f_82479_ / bl, hz = -pose.forward.f_82481_ / bl;
        double cx = (ax + bx) * .5, cy = (ay + by) * .5, cz = (az + bz) * .5;
        // Bounding sphere around the midpoint: half the length plus the largest radius and margin.
        double reach = Math.sqrt(ab2) * .5 + Math.max(Math.max(ra, ra2), Math.max(rb, rb2)) + CLEARANCE + .2;
        double reach2 = reach * reach;
        for (int r = NECK_ROWS; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int p = r * COLS + c;
                double ox = x[p] - cx, oy = y[p] - cy, oz = z[p] - cz;
                if (ox * ox + oy * oy + oz * oz >= reach2 || carried(r, c)) {
                    continue; // outside the bounding sphere
                }
                double vx = x[p] - ax, vy = y[p] - ay, vz = z[p] - az;
                // u is where the point projects onto a→b, clamped to the ends, which rounds the
                // caps.
                double u = Math.max(0, Math.min(1, (vx * abx + vy * aby + vz * abz) / ab2));
                double qx = vx - abx * u, qy = vy - aby * u, qz = vz - abz * u;
                // Radii at u, grown by CLEARANCE + 0.2.
                double ra2at = ra + (ra2 - ra) * u + CLEARANCE + 0.2, rb2at = rb + (rb2 - rb) * u + CLEARANCE + 0.2;
                if (qx * qx + qy * qy + qz * qz >= Math.max(ra2at, rb2at) * Math.max(ra2at, rb2at)) {
                    continue;
                }
                double sd = qx * sy + qy * sh + qz * sa;
                // Scaling the side component by ra/rb maps the ellipse (rb along the side axis, ra
                // across it) to a circle of radius ra, so dd2 below ra² means the point is inside.
                double fx = qx - sy * sd, fy = qy - sh * sd, fz = qz - sa * sd, squash = sd * (ra2at / rb2at);
                double fd2 = fx * fx + fy * fy + fz * fz, dd2 = fd2 + squash * squash;
                if (dd2 >= ra2at * ra2at || dd2 < 1e-6) {
                    continue;
                }
                if (r > SPINE_ROWS
                        && !(Math.abs(c - MID) * HALF[r] / (double) MID > 4.0)) {
                    // near the middle of the train: push the point straight back instead of sideways
                    double fwd = qx * hx + qz * hz;
                    // Distance along the backward heading to the circle's edge: the exit of a ray
                    // cast backward from the point.
                    double lift = Math.sqrt(Math.max(0, ra2at * ra2at - (dd2 - fwd * fwd))) - fwd;
                    if (lift > 0) {
                        push(p, hx * lift, 0, hz * lift);
                    }
                    continue;
                }
                // The point goes to the ellipse edge on its column's side (+left for columns past
                // MID) even if it now sits on the other side, so it is not pushed through to the
                // far side of the leg.
                double along = c > MID ? 1 : -1;
                double k = along * (rb2at * Math.sqrt(Math.max(0, 1 - fd2 / (ra2at * ra2at)))) - sd;
                push(p, sy * k, sh * k, sa * k);
            }
        }
    }

    private void push(int p, double dx, double dy, double dz) {
        x[p] += dx;
        y[p] += dy;
        z[p] += dz;
    }

    /** Build the outer shell (fold displacement + thickness) and its normals. */
    private void surface(ColossusGait.Pose pose) {
        for (int r = 0; r < ROWS; r++) {
            // Neighbour rows are clamped at the ends, so border normals use one-sided differences.
            int ra = Math.max(0, r - 1), rb = Math.min(ROWS - 1, r + 1);
            for (int c = 0; c < COLS; c++) {
                int p = r * COLS + c;
                double nlen;
                double nxn, nyn, nzn;
                if (r < NECK_ROWS) {
                    // the neck band uses the skin normals sampled with its pins
                    int s3 = p * 3;
                    nxn = sleeveN[s3];
                    nyn = sleeveN[s3 + 1];
                    nzn = sleeveN[s3 + 2];
                } else {
                    int cl = r * COLS + Math.max(0, c - 1), cr = r * COLS + Math.min(COLS - 1, c + 1);
                    double ux = dx[rb * COLS + c] - dx[ra * COLS + c], uy = dy[rb * COLS + c] - dy[ra * COLS + c], uz = dz[rb * COLS + c] - dz[ra * COLS + c];
                    double vx = dx[cr] - dx[cl], vy = dy[cr] - dy[cl], vz = dz[cr] - dz[cl];
                    // Cross product of the differences down and across the hide. Its sign is fixed
                    // below.
                    nxn = uy * vz - uz * vy;
                    nyn = uz * vx - ux * vz;
                    nzn = ux * vy - uy * vx;
                    nlen = Math.sqrt(nxn * nxn + nyn * nyn + nzn * nzn);
                    // A degenerate neighbourhood falls back to straight up.
                    if (nlen < 1e-6) {
                        nxn = 0;
                        nyn = 1;
                        nzn = 0;
                    } else {
                        nxn /= nlen;
                        nyn /= nlen;
                        nzn /= nlen;
                    }
                    // point the normal away from the body's centreline
                    Vec3 cen = pose.body(Math.max(-19.0, TOP_A - (Math.min(r, SPINE_ROWS) - NECK_ROWS + 1) * LINK), 0, 0);
                    double f = nxn * (dx[p] - cen.f_82479_) + nyn * (dy[p] - cen.f_82480_) + nzn * (dz[p] - cen.f_82481_);
                    if (f < 0) {
                        nxn = -nxn;
                        nyn = -nyn;
                        nzn = -nzn;
                    }
                }
                nx[p] = nxn;
                ny[p] = nyn;
                nz[p] = nzn;
                // edge is 0 on the spine column, so that column's shell stays on the drawn point.
                double edge = Math.abs(c - MID) / (double) MID;
                double fn = 0.5 + 0.5 * fold(r, c);
                // the edges below the neck also sag a little
                double tailDepth = 0.55 * fn * edge * edge * edge * Math.min(1, HALF[r] / 6);
                // Offset depth is 0.8 * fn, at full strength from edge 2/3 outward. The neck band
                // takes 0.3 of it.
                ox[p] = dx[p] + nxn * (0.8 * fn * Math.min(1, edge * 1.5) * (r < NECK_ROWS ? 0.3 : 1));
                oy[p] = dy[p] + nyn * (0.8 * fn * Math.min(1, edge * 1.5) * (r < NECK_ROWS ? 0.3 : 1))
                        - (r < NECK_ROWS ? 0 : tailDepth);
                oz[p] = dz[p] + nzn * (0.8 * fn * Math.min(1, edge * 1.5) * (r < NECK_ROWS ? 0.3 : 1));
            }
        }
    }

    /** Crease depth: alternating raised/sunken folds along the hide. */
    private static double fold(int r, int c) {
        // Range [-1, 1]. draw() reuses it so the shading follows the shell's creases.
        return Math.sin(r * 1.2 + Math.sin(r * 0.29) * 0.9 + Math.abs(c - MID) * 0.09);
    }

    /** Draw the hide: dimmer at night, with a gold hem that glows brighter at night, and a band of
     *  light at the front while it is being revealed. */
    void draw(ColossusPaint paint, float alpha, double live) {
        // Nothing is drawn until a settle has finished.
        if (!ready) {
            return;
        }
        float dark = paint.night();
        // eased rises 0.03 per draw, so it is full 34 draws after a settle resets it.
        eased = Math.min(1, eased + 0.03f);
        alpha *= eased;
        if (alpha <= 0.004f || live <= 0) {
            return; // faded out or not revealed yet
        }
        // reveal: rows fade in one after another as live grows
        double reach = live * 65.0;
        float[] wash = new float[ROWS];
        for (int r = 0; r < ROWS; r++) {
            // Row r is fully shown once reach ≥ r + 8. live = 1 gives reach 65, past the last
            // row's 56 + 8 = 64.
            double u = Math.max(0, Math.min(1, (reach - r) / 8.0));
            wash[r] = (float) (u * u * (3 - 2 * u));
        }
        float day = 1 - 0.45f * dark;
        float[] diff = new float[COUNT], spec = new float[COUNT];
        double viewX = paint.camX(), viewY = paint.camY(), viewZ = paint.camZ();
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int p = r * COLS + c;
                // more opaque at grazing angles and toward the edges, shaded by the folds
                double vx = ox[p] - viewX, vy = oy[p] - viewY, vz = oz[p] - viewZ;
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double facing = vl < 1e-6 ? 1 : Math.abs(nx[p] * vx + ny[p] * vy + nz[p] * vz) / vl;
                double crease = fold(r, c);
                double side = Math.abs(c - MID) / (double) MID;
                // Rows 0 to 2 ramp in, and row 0 gets no diffuse at all.
                double mouth = Math.min(1, r / 3.0);
                double grazing = 1 - facing;
                double lift = (0.42 + 0.14 * side * side + 0.42 * grazing * grazing) * mouth
                        * (1 - 0.30 * crease * Math.min(1, side * 2));
                diff[p] = (float) lift * alpha * wash[r];
                // A fixed light direction (.42, .84, .34), close to unit length.
                spec[p] = (float) ((0.74 + 0.26 * Math.abs(nx[p] * .42 + ny[p] * .84 + nz[p] * .34))
                        * (1 + 0.28 * crease * Math.min(1, side * 2)));
            }
        }
        // body: one quad per grid cell, lit per corner
        for (int r = 0; r + 1 < ROWS; r++) {
            for (int c = 0; c + 1 < COLS; c++) {
                int p = r * COLS + c;
                // 56 × 20 = 1120 quads, each corner tinted by its own column.
                vertex(paint, p, c, diff[p] * day, spec[p]);
                vertex(paint, p + 1, c + 1, diff[p + 1] * day, spec[p + 1]);
                vertex(paint, p + COLS + 1, c + 1, diff[p + COLS + 1] * day, spec[p + COLS + 1]);
                vertex(paint, p + COLS, c, diff[p + COLS] * day, spec[p + COLS]);
            }
        }
        // gold hem down each edge, tapered at both ends, plus a glow strip along the rim
        float hem = 0.10f + 0.34f * dark;
        for (int side = 0; side < 2; side++) {
            // r0 and r1 are columns here: the edge column and its inner neighbour.
            int r0 = side == 0 ? 0 : COLS - 1, r1 = side == 0 ? 1 : COLS - 2;
            Vec3[] pts = new Vec3[ROWS];
            double[] rad = new double[ROWS];
            float[] fade = new float[ROWS];
            for (int r = 0; r < ROWS; r++) {
                int p = r * COLS + r0;
                pts[r] = new Vec3(ox[p], oy[p], oz[p]);
                // e is 0 at the first and last rows and 1 from row 5 to row 51.
                float e = (float) Math.min(1, Math.min(r / 5.0, (ROWS - 1 - r) / 5.0));
                rad[r] = 0.13 * e;
                fade[r] = hem * e * alpha * wash[r];
                if (r + 1 < ROWS) {
                    // i1 is the inner neighbour in the next row.
                    int p1 = p + COLS, i = r * COLS + r1, i1 = p1 + r1 - r0;
                    float e1 = (float) Math.min(1, Math.min((r + 1) / 5.0, (ROWS - 2 - r) / 5.0));
                    float fa = e * day, fb = e1 * day;
                    // Two strips inward from the edge, at 0 to 0.5 · e and 0.72 · e to 0.82 · e in
                    // world units.
                    trim(paint, p, i, p1, i1, 0, 0.5 * e, 0.5 * e1, fa, fb, alpha * wash[r]);
                    trim(paint, p, i, p1, i1, 0.72 * e, 0.82 * e, 0.82 * e1, fa * 0.85f, fb * 0.85f, alpha * wash[r]);
                }
            }
            paint.glowStrip(pts, rad, 1f, 0.80f, 0.44f, fade);
        }
        // while revealing, a band of light runs across the front row
        if (live < 1) {
            // The band runs 4 rows behind reach.
            int front = (int) Math.max(0, Math.min(ROWS - 1, reach - 4));
            Vec3[] lead = new Vec3[COLS];
            double[] core = new double[COLS], drift = new double[COLS];
            float[] crown = new float[COLS], shade = new float[COLS];
            // sin(π · live) is 0 at live 0 and 1 and peaks at 0.5, so the band fades in and out.
            float swirl = alpha * (float) Math.sin(Math.PI * Math.max(0, Math.min(1, live)));
            for (int c = 0; c < COLS; c++) {
                int p = front * COLS + c;
                lead[c] = new Vec3(ox[p], oy[p], oz[p]);
                core[c] = 0.30;
                drift[c] = 1.5;
                crown[c] = 0.9f * swirl;
                shade[c] = 0.3f * swirl;
            }
            paint.softLight(lead, drift, 1, 0.86f, 0.56f, shade);
            paint.softLight(lead, core, 1, 0.95f, 0.80f, crown);
        }
    }

    private void vertex(ColossusPaint paint, int p, int c, float diffTint, float spec) {
        // At the outer column the tint factors are 0.99, 0.875 and 0.60, so the edges turn warmer.
        double side = Math.abs(c - MID) / (double) MID, cube = side * side * side;
        paint.soft(ox[p], oy[p], oz[p], (float) Math.min(1, diffTint * (1 - .01 * cube)),
                (float) Math.min(1, diffTint * (.965 - .09 * cube)), (float) Math.min(1, diffTint * (.90 - .30 * cube)), spec);
    }

    /** One gold quad between edges a0→a1 and b0→b1, spanning startA to endA/endB along each. */
    private void trim(ColossusPaint paint, int a0, int a1, int b0, int b1, double startA, double endA,
            double endB, float fa, float fb, float spec) {
        double laA = Math.max(1e-6, Math.sqrt(sq(ox[a1] - ox[a0]) + sq(oy[a1] - oy[a0]) + sq(oz[a1] - oz[a0])));
        double laB = Math.max(1e-6, Math.sqrt(sq(ox[b1] - ox[b0]) + sq(oy[b1] - oy[b0]) + sq(oz[b1] - oz[b0])));
        // Fractions are capped at 0.9 and 0.95 so a strip never reaches the inner column.
        double sA = Math.min(.9, startA / laA), eA = Math.min(.95, endA / laA);
        double sB = Math.min(.9, startA / laB), eB = Math.min(.95, endB / laB);
        goldVertex(paint, ox[a0] + (ox[a1] - ox[a0]) * sA, oy[a0] + (oy[a1] - oy[a0]) * sA,
                oz[a0] + (oz[a1] - oz[a0]) * sA, fa, spec);
        goldVertex(paint, ox[b0] + (ox[b1] - ox[b0]) * sB, oy[b0] + (oy[b1] - oy[b0]) * sB,
                oz[b0] + (oz[b1] - oz[b0]) * sB, fb, spec);
        goldVertex(paint, ox[b0] + (ox[b1] - ox[b0]) * eB, oy[b0] + (oy[b1] - oy[b0]) * eB,
                oz[b0] + (oz[b1] - oz[b0]) * eB, fb, spec);
        goldVertex(paint, ox[a0] + (ox[a1] - ox[a0]) * eA, oy[a0] + (oy[a1] - oy[a0]) * eA,
                oz[a0] + (oz[a1] - oz[a0]) * eA, fa, spec);
    }

    private static double sq(double v) {
        return v * v;
    }

    private static void goldVertex(ColossusPaint paint, double ox, double oy, double oz, float intensity, float spec) {
        // Specular grows with intensity and is full once intensity reaches 2/3.
        paint.soft(ox, oy, oz, .94f * intensity, .70f * intensity, .27f * intensity, .92f * Math.min(1, intensity * 1.5f) * spec);
    }

    /**
     * Smoothstep between breakpoints, so the slope is flat at each one. at must rise and t must be
     * at least at[0]; past the last breakpoint the last value holds. Example: table(0.21, BODY_AT,
     * BODY) lies halfway between .12 and .30 and gives 17.0.
     */
    private static double table(double t, double[] at, double[] values) {
        for (int i = 1; i < at.length; i++) {
            if (t <= at[i]) {
                double u = (t - at[i - 1]) / (at[i] - at[i - 1]);
                return values[i - 1] + (values[i] - values[i - 1]) * (u * u * (3 - 2 * u));
            }
        }
        return values[values.length - 1];
    }
}

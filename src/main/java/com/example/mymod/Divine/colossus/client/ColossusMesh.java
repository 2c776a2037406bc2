/*
 * Emits the colossus as quads into a ColossusPaint. draw walks a solved ColossusGait.Pose, turns
 * its torso stations, neck curve, head, antlers, legs and hooves into elliptical tubes, then adds
 * fading footfall rings. ripple, strike and rootPillar are separate entry points driven by their
 * own timers. Solid geometry goes through along, tube and corner, four corners per quad via
 * p.solid. Ground marks go through ring and groundGlow via p.glow. draw also adds timings and
 * vertex counts to the static PARTS and TIMES arrays, which this class only adds to. The paint's
 * antler frame and hoofBend must be set before the antler and hoof helpers run.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.ColossusHoofFrame;
import com.example.mymod.Divine.colossus.ColossusLegs;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The body painter: her torso, neck, head, legs, hooves and antlers as lit tubes, the footfall
 * rings, and the ground and body marks (ripples, strike creases, root pillars), all drawn through
 * {@link ColossusPaint}. Also the shared noise ({@link #hash}, {@link #sap}) the other colossus
 * effects seed themselves from.
 */
final class ColossusMesh {
    /** Vertices emitted per part since the last profile report: torso, neck, head, legs, shawl, chains, footfalls. */
    static final long[] PARTS = new long[7];
    /** Nanoseconds per part since the last report: torso, neck, head, legs, ribbons, shine, leylines, footfalls. */
    static final long[] TIMES = new long[8];

    /**
     * Colour multipliers in 0..1 for the solid parts and the glowing marks.
     */
    private static final float HIDE_R = 0.86f, HIDE_G = 0.83f, HIDE_B = 0.76f;
    private static final float HOOF_R = 0.42f, HOOF_G = 0.36f, HOOF_B = 0.30f;
    private static final float ANTLER_R = 0.93f, ANTLER_G = 0.86f, ANTLER_B = 0.62f;
    private static final float BARK_R = 0.36f, BARK_G = 0.27f, BARK_B = 0.18f;
    private static final float GOLD_R = 1.0f, GOLD_G = 0.82f, GOLD_B = 0.46f;

    /** Torso stations along the spine, one ring each. */
    private static final int TORSO_RINGS = 19;
    /**
     * Quads around each tube ring and each hoof band.
     */
    private static final int SIDES = 10;
    /** Footfall rings last this many ticks after a landing. */
    private static final double FOOTFALL_LIFE = 60.0;

    /**
     * The left antler in antler axes (x along left, y up, z forward) from its root on the crown:
     * the beam, then each tine as (index of the beam point it grows from, tip).
     */
    private static final double[][] BEAM = {
            {0, 0, 0}, {1.2, 2.5, -0.8}, {2.6, 5.2, -1.6}, {4.2, 8.0, -2.0}, {5.4, 10.8, -1.6}, {6.2, 13.0, -0.6}};
    /**
     * Each tine row holds the beam point it grows from (2, 3 or 4), then the x, y, z of its tip.
     * antlerTubes mirrors x by side.
     */
    private static final double[][] TINES = {
            {2, 3.6, 6.6, 1.2}, {3, 5.8, 10.2, 0.4}, {4, 7.4, 12.2, -3.0}};

    private ColossusMesh() {
    }

    // ---------------- shared noise ----------------

    /** A stable pseudo-random value in [0, 1) for the triple; equal inputs give equal values. */
    static double hash(int a, int b, int salt) {
        // The int inputs are widened to long before multiplying, then combined by xor and put
        // through three xor-shift and multiply rounds.
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /** The slow sap pulse 0..1 that runs through her at time {@code t}; channels are out of step. */
    static float sap(double t, int channel) {
        // The sine repeats every 2π / 0.045 ≈ 140 ticks. Each channel is 2.1 rad later, and the
        // result is smoothstepped.
        double s = 0.5 + 0.5 * Math.sin(t * 0.045 + channel * 2.1);
        return (float) (s * s * (3.0 - 2.0 * s));
    }

    /** Ground height at (x, z) averaged with four neighbours two blocks out, so marks do not step. */
    static double smoothGround(ColossusGait.Terrain terrain, double x, double z) {
        // The centre counts twice and each neighbour once, so the weights total 6.
        return (terrain.ground(x, z) * 2.0 + terrain.ground(x + 2, z) + terrain.ground(x - 2, z)
                + terrain.ground(x, z + 2) + terrain.ground(x, z - 2)) / 6.0;
    }

    /** The howdah's floor, where riders stand. */
    static Vec3 cradleFloor(ColossusGait.Pose pose) {
        return ColossusFrame.cradleFloor(pose);
    }

    /** Centre of the halo above her head. */
    static Vec3 haloCentre(ColossusGait.Pose pose) {
        return ColossusFrame.haloCentre(pose);
    }

    /** Places a bird can sit on the antler of one side (1 left, -1 right): the tine and beam tips. */
    static Vec3[] antlerPerches(int side) {
        // One perch per tine plus the beam tip, four in all. They are in antler axes relative to
        // the root, with x mirrored by side.
        Vec3[] out = new Vec3[TINES.length + 1];
        for (int i = 0; i < TINES.length; i++) out[i] = new Vec3(side * TINES[i][1], TINES[i][2], TINES[i][3]);
        double[] tip = BEAM[BEAM.length - 1];
        out[TINES.length] = new Vec3(side * tip[0], tip[1], tip[2]);
        return out;
    }

    // ---------------- the body ----------------

    /**
     * Paints the whole body in its pose, and the footfall rings of landings since
     * {@code footfallsFrom} that are younger than 60 ticks at time {@code t}.
     */
    static void draw(ColossusPaint p, ColossusGait gait, ColossusGait.Pose pose, ColossusGait.Terrain terrain,
                     double footfallsFrom, List<ColossusLegs.Landing> landings, double t) {
        // The heart point is 11 along the spine and 4 below the axis.
        p.heart(pose.body(11, 0, -4));

        // Each count call below closes one profiled part and returns the time the next part starts
        // from. verts is re-read after each part.
        long at = System.nanoTime(), verts = ColossusPaint.VERTS;
        Vec3[] centres = new Vec3[TORSO_RINGS], lefts = new Vec3[TORSO_RINGS], ups = new Vec3[TORSO_RINGS];
        double[] across = new double[TORSO_RINGS], up = new double[TORSO_RINGS];
        for (int k = 0; k < TORSO_RINGS; k++) {
            // Nineteen stations from -19 to 18, about 2.06 apart. The torso therefore spans the 37
            // blocks assumed by the spine bend.
            double along = -19 + 37.0 * k / (TORSO_RINGS - 1);
            centres[k] = pose.body(along, 0, 0);
            lefts[k] = pose.leftAt(along);
            // Cross-section left axes follow the bend, while up stays the spine's axisUp at every
            // station.
            ups[k] = pose.axisUp;
            up[k] = ColossusFrame.bodyRu(along);
            // The torso is 0.8 as wide as it is tall at each station.
            across[k] = up[k] * 0.8;
        }
        tube(p, centres, lefts, ups, across, up, HIDE_R, HIDE_G, HIDE_B);
        at = count(0, 0, at, verts);
        verts = ColossusPaint.VERTS;

        Vec3[] curve = ColossusSkin.neckCurve(pose);
        double[] neckR = new double[curve.length];
        // The radius runs from 4.2 at the root to 2.0 at the head. The power of 0.7 thins it
        // faster near the root; halfway along it is about 2.85.
        for (int k = 0; k < curve.length; k++) neckR[k] = 4.2 - 2.2 * Math.pow(k / (double) (curve.length - 1), 0.7);
        // Passing the same radii twice makes the neck round in section.
        along(p, curve, neckR, neckR, HIDE_R, HIDE_G, HIDE_B);
        at = count(1, 1, at, verts);
        verts = ColossusPaint.VERTS;

        int rings = 9;
        Vec3[] head = new Vec3[rings], headLeft = new Vec3[rings], headUp = new Vec3[rings];
        double[] headR = new double[rings];
        for (int k = 0; k < rings; k++) {
            double s = k / (double) (rings - 1);
            head[k] = ColossusFrame.headCentre(pose, s);
            headLeft[k] = pose.headLeft;
            headUp[k] = pose.headUp;
            headR[k] = ColossusFrame.headRu(s);
        }
        tube(p, head, headLeft, headUp, headR, headR, HIDE_R, HIDE_G, HIDE_B);
        // The antlers stand on the crown, in the head's axes; birds perch in the same frame.
        Vec3 crown = ColossusFrame.headCentre(pose, ColossusFrame.CROWN_S)
                .m_82549_(pose.headUp.m_82490_(ColossusFrame.headRu(ColossusFrame.CROWN_S) * 0.8));
        // Setting the antler frame on the paint makes antlerTubes place the antlers in world
        // space. Root 0 is 1.3 toward -headLeft, used for side -1; root 1 is toward +headLeft,
        // used for side 1.
        p.antlerLeft = pose.headLeft;
        p.antlerUp = pose.headUp;
        p.antlerForward = pose.headDir;
        p.antlerRoots[0] = crown.m_82549_(pose.headLeft.m_82490_(-1.3));
        p.antlerRoots[1] = crown.m_82549_(pose.headLeft.m_82490_(1.3));
        antlerTubes(p, -1);
        antlerTubes(p, 1);
        at = count(2, 2, at, verts);
        verts = ColossusPaint.VERTS;

        for (int leg = 0; leg < 4; leg++) {
            boolean fore = ColossusGait.fore(leg);
            // Each leg is three tapered tubes. The upper bone starts at 2.2 on a foreleg and 3.2
            // on a hind leg.
            along(p, new Vec3[] {pose.joins[leg], pose.knees[leg]},
                    new double[] {fore ? 2.2 : 3.2, fore ? 1.7 : 1.4}, null, HIDE_R, HIDE_G, HIDE_B);
            along(p, new Vec3[] {pose.knees[leg], pose.wrists[leg]},
                    new double[] {1.3, 1.0}, null, HIDE_R, HIDE_G, HIDE_B);
            along(p, new Vec3[] {pose.wrists[leg], pose.fetlocks[leg]},
                    new double[] {0.8, 0.7}, null, HIDE_R, HIDE_G, HIDE_B);
            // The bend is set only while this hoof is drawn, then cleared, so a later hoofShape
            // call without one draws in hoof-frame space.
            p.hoofBend = ColossusHoofFrame.bend(pose, leg);
            hoofShape(p);
            p.hoofBend = null;
        }
        at = count(3, 3, at, verts);
        verts = ColossusPaint.VERTS;

        for (ColossusLegs.Landing landing : landings) {
            double age = t - landing.t();
            // Landings before footfallsFrom, not yet reached (negative age), or older than
            // FOOTFALL_LIFE are skipped.
            if (landing.t() < footfallsFrom || age < 0 || age > FOOTFALL_LIFE) continue;
            double grow = age / FOOTFALL_LIFE;
            float fade = (float) (1.0 - grow);
            // The radius grows from 2 to 8 with the square root of age, so it spreads fast at
            // first. At age 15: grow is 0.25, radius 5, brightness 0.75 * 0.8 = 0.6.
            ring(p, landing.at(), 2.0 + 6.0 * Math.sqrt(grow), 0.6, fade * 0.8f, terrain);
        }
        // Footfalls go into PARTS[6] and TIMES[7]. PARTS indices 4 and 5 and TIMES 4 to 6 are not
        // written in this class.
        count(6, 7, at, verts);
    }

    /** Adds the vertices and time spent since {@code from} to a part's counters. */
    private static long count(int part, int time, long from, long verts) {
        long now = System.nanoTime();
        // ColossusPaint.VERTS is a running total, so the difference is what this part emitted.
        PARTS[part] += ColossusPaint.VERTS - verts;
        TIMES[time] += now - from;
        return now;
    }

    /** Both antler beams and tines of one side (1 left, -1 right), placed on the paint's antler frame
     *  when it has one, otherwise in antler space around the origin. */
    static void antlerTubes(ColossusPaint p, int side) {
        // With no antler frame, the antler is built around the origin. Otherwise side 1 uses root
        // 1 and side -1 uses root 0.
        Vec3 root = p.antlerLeft == null ? Vec3.f_82478_ : p.antlerRoots[side > 0 ? 1 : 0];
        Vec3[] beam = new Vec3[BEAM.length];
        double[] beamR = new double[BEAM.length];
        for (int k = 0; k < BEAM.length; k++) {
            beam[k] = antler(p, root, side * BEAM[k][0], BEAM[k][1], BEAM[k][2]);
            // The beam tapers from 0.7 at the crown to 0.25 at the tip.
            beamR[k] = 0.7 - 0.45 * k / (BEAM.length - 1);
        }
        along(p, beam, beamR, null, ANTLER_R, ANTLER_G, ANTLER_B);
        for (double[] tine : TINES) {
            // A tine starts at 60% of the beam radius at its base point and ends at 0.12.
            int from = (int) tine[0];
            along(p, new Vec3[] {beam[from], antler(p, root, side * tine[1], tine[2], tine[3])},
                    new double[] {beamR[from] * 0.6, 0.12}, null, ANTLER_R, ANTLER_G, ANTLER_B);
        }
    }

    private static Vec3 antler(ColossusPaint p, Vec3 root, double x, double y, double z) {
        // Without a frame, the coordinates are returned in antler space unchanged.
        if (p.antlerLeft == null) return new Vec3(x, y, z);
        return root.m_82549_(p.antlerLeft.m_82490_(x)).m_82549_(p.antlerUp.m_82490_(y))
                .m_82549_(p.antlerForward.m_82490_(z));
    }

    /** One hoof from the sole up to its collar, bent by the paint's hoof bend when it has one,
     *  otherwise in hoof-frame space around the origin. */
    static void hoofShape(ColossusPaint p) {
        // Four bands of SIDES quads, 160 corners per hoof.
        int rings = 5;
        Vec3 from = ColossusHoofFrame.AXIS_FROM, to = ColossusHoofFrame.AXIS_TO;
        for (int k = 0; k < rings - 1; k++) {
            double s0 = k / (double) (rings - 1), s1 = (k + 1) / (double) (rings - 1);
            for (int j = 0; j < SIDES; j++) {
                double a0 = Math.PI * 2 * j / SIDES, a1 = Math.PI * 2 * (j + 1) / SIDES;
                hoofCorner(p, from, to, s0, a0);
                hoofCorner(p, from, to, s0, a1);
                hoofCorner(p, from, to, s1, a1);
                hoofCorner(p, from, to, s1, a0);
            }
        }
    }

    private static void hoofCorner(ColossusPaint p, Vec3 from, Vec3 to, double s, double a) {
        // Wide at the sole (1.15 across, 1.3 fore-aft), narrowing to the collar.
        double width = 1.15 - 0.4 * s, depth = 1.3 - 0.5 * s;
        // s runs from AXIS_FROM to AXIS_TO. Only their y and z are used, so before bending the
        // hoof is centred on x = 0.
        double y = from.f_82480_ + (to.f_82480_ - from.f_82480_) * s;
        double z = from.f_82481_ + (to.f_82481_ - from.f_82481_) * s;
        double lx = Math.cos(a) * width, lz = z + Math.sin(a) * depth;
        // The normal is the radial direction of a circle, not the true normal of the ellipse, and
        // it has no vertical part.
        Vec3 normal = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        Vec3 point;
        if (p.hoofBend != null) {
            point = p.hoofBend.point(lx, y, lz);
            normal = p.hoofBend.normal(y, normal);
        } else {
            point = new Vec3(lx, y, lz);
        }
        p.solid(point.f_82479_, point.f_82480_, point.f_82481_, (float) normal.f_82479_, (float) normal.f_82480_,
                (float) normal.f_82481_, HOOF_R, HOOF_G, HOOF_B);
    }

    // ---------------- marks ----------------

    /** A ring spreading over the ground from {@code at}, {@code t} ticks after a touch; gone by 70. */
    static void ripple(ColossusPaint p, Vec3 at, double t, ColossusGait.Terrain terrain) {
        // Over 70 ticks the radius grows from 1.5 to 25.5 and the band narrows from 0.9 to 0.4,
        // while brightness falls as 1 - grow². At t = 35: radius 13.5, width 0.65, brightness
        // 0.75.
        if (t < 0 || t >= 70) return;
        double grow = t / 70.0;
        ring(p, at, 1.5 + 24.0 * grow, 0.9 - 0.5 * grow, (float) (1.0 - grow * grow), terrain);
    }

    /** A crease of light radiating from a hit on her body, {@code t} ticks after it; gone by 80. */
    static void strike(ColossusPaint p, Vec3 at, double t, float strength, int seed) {
        if (t < 0 || t > 80) return;
        float fade = strength * (float) (1.0 - t / 80.0);
        // hash is below 1, so the crack count is 5 to 8. Salts 91 to 94 keep the draws for count,
        // yaw, pitch and length independent for the same seed.
        int cracks = 5 + (int) (hash(seed, 0, 91) * 4);
        for (int k = 0; k < cracks; k++) {
            // Yaw covers a full turn and pitch runs from -90 to 90 degrees, so cracks point in any
            // direction.
            double yaw = hash(seed, k, 92) * Math.PI * 2, pitch = (hash(seed, k, 93) - 0.5) * Math.PI;
            // Lengths run from 1.5 to 4. They start at 20% of full length and reach full length
            // from t = 4.8.
            double length = (1.5 + 2.5 * hash(seed, k, 94)) * Math.min(1.0, t / 6.0 + 0.2);
            double dx = Math.cos(yaw) * Math.cos(pitch), dy = Math.sin(pitch), dz = Math.sin(yaw) * Math.cos(pitch);
            p.glowLine(at.f_82479_, at.f_82480_, at.f_82481_,
                    at.f_82479_ + dx * length, at.f_82480_ + dy * length, at.f_82481_ + dz * length,
                    0.08, GOLD_R, GOLD_G, GOLD_B, fade, 0f);
        }
    }

    /** A root pillar grown up from {@code ground} toward {@code top}; {@code grow} 0..1 is how far. */
    static void rootPillar(ColossusPaint p, Vec3 top, double ground, double grow, int seed) {
        // Nothing is drawn before growth starts, or when the top is not above the ground.
        if (grow <= 0.001) return;
        int rings = 6;
        double height = (top.f_82480_ - ground) * Math.min(1.0, grow);
        if (height <= 0.01) return;
        Vec3[] pts = new Vec3[rings];
        double[] radii = new double[rings];
        // The twist is seeded, so a pillar keeps the same shape on every frame.
        double twist = hash(seed, 1, 71) * Math.PI * 2;
        for (int k = 0; k < rings; k++) {
            double s = k / (double) (rings - 1);
            // The column wanders a little around its axis, more at the middle.
            double wander = 0.35 * Math.sin(Math.PI * s);
            // The wander is zero at both ends, so the pillar meets the ground and the top at their
            // exact x and z.
            pts[k] = new Vec3(top.f_82479_ + Math.cos(twist + s * 2.0) * wander, ground + height * s,
                    top.f_82481_ + Math.sin(twist + s * 2.0) * wander);
            // The column narrows from 1.25 at the ground to 0.9 at its top.
            radii[k] = 1.25 - 0.35 * s;
        }
        along(p, pts, radii, null, BARK_R, BARK_G, BARK_B);
    }

    /** A glowing band on the ground around {@code at}: radius, band width and brightness. */
    private static void ring(ColossusPaint p, Vec3 at, double radius, double width, float bright,
                             ColossusGait.Terrain terrain) {
        if (bright <= 0.002f) return;
        // Rings wider than 8 get 28 segments instead of 16 to stay round.
        int seg = radius > 8 ? 28 : 16;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // The inner edge is clamped at 0, so a narrow early ring becomes a filled disc.
            double r0 = Math.max(0, radius - width), r1 = radius + width;
            // Each segment makes two quads: an inner one from the dark inner edge up to the bright
            // centre line, and an outer one back down to the dark outer edge. The glow therefore
            // peaks on the circle.
            groundGlow(p, at, a0, r0, 0f, terrain);
            groundGlow(p, at, a0, radius, bright, terrain);
            groundGlow(p, at, a1, radius, bright, terrain);
            groundGlow(p, at, a1, r0, 0f, terrain);
            groundGlow(p, at, a0, radius, bright, terrain);
            groundGlow(p, at, a0, r1, 0f, terrain);
            groundGlow(p, at, a1, r1, 0f, terrain);
            groundGlow(p, at, a1, radius, bright, terrain);
        }
    }

    private static void groundGlow(ColossusPaint p, Vec3 at, double angle, double radius, float bright,
                                   ColossusGait.Terrain terrain) {
        double x = at.f_82479_ + Math.cos(angle) * radius, z = at.f_82481_ + Math.sin(angle) * radius;
        // Each vertex follows the terrain under it, lifted 0.1 so the band sits on the surface
        // rather than in it.
        p.glow(x, terrain.ground(x, z) + 0.1, z, GOLD_R * bright, GOLD_G * bright, GOLD_B * bright);
    }

    // ---------------- tubes ----------------

    /** A tube through the points, its cross-section axes taken square to each segment. */
    private static void along(ColossusPaint p, Vec3[] pts, double[] ra, double[] rb, float r, float g, float b) {
        int n = pts.length;
        Vec3[] lefts = new Vec3[n], ups = new Vec3[n];
        for (int k = 0; k < n; k++) {
            // Central difference inside the list, one-sided at the ends. Repeated points give zero
            // length and fall back to +y.
            Vec3 tangent = pts[Math.min(n - 1, k + 1)].m_82546_(pts[Math.max(0, k - 1)]);
            if (tangent.m_82556_() < 1e-12) tangent = new Vec3(0, 1, 0);
            tangent = tangent.m_82541_();
            // For nearly vertical segments the reference switches to +x, so the cross-section axes
            // stay well defined.
            Vec3 ref = Math.abs(tangent.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            lefts[k] = ref.m_82537_(tangent).m_82541_();
            ups[k] = tangent.m_82537_(lefts[k]).m_82541_();
        }
        // When rb is null, both half-widths are ra and the tube is round.
        tube(p, pts, lefts, ups, ra, rb == null ? ra : rb, r, g, b);
    }

    /** Quads between successive elliptical rings: half-widths {@code ra} along left, {@code rb} along up. */
    private static void tube(ColossusPaint p, Vec3[] centres, Vec3[] lefts, Vec3[] ups, double[] ra, double[] rb,
                             float r, float g, float b) {
        // n rings give n - 1 bands of SIDES quads. Ring k uses the frame and radii at index k, so
        // all arrays must have the same length.
        for (int k = 0; k + 1 < centres.length; k++) {
            for (int j = 0; j < SIDES; j++) {
                double a0 = Math.PI * 2 * j / SIDES, a1 = Math.PI * 2 * (j + 1) / SIDES;
                // The corners go a0 and a1 on ring k, then a1 and a0 on ring k + 1, so each quad
                // is wound around its edge in one direction.
                corner(p, centres[k], lefts[k], ups[k], ra[k], rb[k], a0, r, g, b);
                corner(p, centres[k], lefts[k], ups[k], ra[k], rb[k], a1, r, g, b);
                corner(p, centres[k + 1], lefts[k + 1], ups[k + 1], ra[k + 1], rb[k + 1], a1, r, g, b);
                corner(p, centres[k + 1], lefts[k + 1], ups[k + 1], ra[k + 1], rb[k + 1], a0, r, g, b);
            }
        }
    }

    private static void corner(ColossusPaint p, Vec3 c, Vec3 left, Vec3 up, double ra, double rb, double a,
                               float r, float g, float b) {
        double ca = Math.cos(a), sa = Math.sin(a);
        Vec3 at = c.m_82549_(left.m_82490_(ca * ra)).m_82549_(up.m_82490_(sa * rb));
        // The ellipse normal leans toward the narrower axis.
        Vec3 n = left.m_82490_(ca / Math.max(1e-6, ra)).m_82549_(up.m_82490_(sa / Math.max(1e-6, rb)));
        // A zero normal falls back to the ring's up.
        n = n.m_82556_() < 1e-12 ? up : n.m_82541_();
        p.solid(at.f_82479_, at.f_82480_, at.f_82481_, (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_,
                r, g, b);
    }
}

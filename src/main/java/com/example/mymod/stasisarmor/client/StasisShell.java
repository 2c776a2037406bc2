/*
 * Builds a faceted capsule mesh from PROFILE: a bottom apex vertex, six rings of ten vertices with
 * seeded jitter, and a top apex, then triangulates the two end fans and the five bands between
 * rings. For each face it derives the centroid, an outward normal, a quarter-turn sector, random
 * crack and breakaway draws, a height-based order, crack segments, and a random unit axis, spin
 * and kick. It then merges the triangles' shared edges into an edge table that records both
 * adjacent faces and whether the edge crosses a sector boundary. Vertex, face and edge arrays are
 * parallel and indexed by the same number. crackBelow, goneBelow and radiusAt compute thresholds
 * and radii at query time from the stored draws or the unjittered profile.
 */
package com.example.mymod.stasisarmor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Stasis Sphere's shell as geometry. A pointed capsule — bottom cone, waist,
 * top cone — spans the player's full height.
 *
 * Everything that decides how the shell fractures is recorded here per face:
 * crack thresholds, crack lines, breakaway order, burst axis, spin and kick.
 * The mesh is built once from a fixed seed and shared by every active Sphere.
 *
 * This class is pure data and pure maths (no rendering). The renderer only
 * reads it.
 */
final class StasisShell {

    /** Profile {height above feet, radius}. */
    private static final float[][] PROFILE = {
            {0.06F, 0.54F}, // low cone
            {0.45F, 0.80F}, // waist begins
            {0.94F, 0.88F}, // equator
            {1.42F, 0.84F}, // upper waist
            {1.85F, 0.69F}, // top cone begins
            {2.18F, 0.42F}, // low crown plane
    };

    /** Where the two caps start and end. */
    static final float BOTTOM = 0.02F;
    /**
     * Apex heights: the first and last vertex sit on the axis at BOTTOM and TOP. order and
     * radiusAt both measure against this span of 2.38.
     */
    static final float TOP = 2.40F;

    /** Height of the shell's centre; face normals are oriented away from it. */
    static final float CENTRE = 1.18F;

    /**
     * Ring resolution only; sector still splits faces into four quarters by centroid angle,
     * whatever this count is.
     */
    private static final int SECTORS = 10;

    /**
     * Built during class initialisation, so the constructor runs once.
     */
    static final StasisShell SHELL = new StasisShell();

    // ---- geometry -------------------------------------------------------

    final int vertices;
    /**
     * Index 0 is the bottom apex, 1..60 are ring vertices laid out by ring(), and 61 is the top
     * apex.
     */
    final float[] vx, vy, vz;

    final int faces;
    final int[] fa, fb, fc;
    /** Azimuth sector of each face, 0..3. */
    final int[] sector;
    /** Face centroid, outward normal, and stable fracture key. */
    final float[] cx, cy, cz, nx, ny, nz, crackU, goneU, order;
    /**
     * Per face, a flat list of six floats per segment (start xyz, end xyz) in the same model space
     * as the vertices.
     */
    final float[][] cracks;
    /** Decorative fracture identity: seeded burst axis, spin direction, and ejection timing. */
    final float[] ax, ay, az, spin, kick;
    /**
     * Parallel edge arrays: ea < eb are vertex indices, ef is the first face that used the edge,
     * and eg is the second face or -1.
     */
    final int edges;
    final int[] ea, eb, ef, eg;
    final boolean[] seam;

    private StasisShell() {
        // Every value below comes from this single stream in a fixed order, so adding, removing or
        // reordering a draw shifts all later faces' geometry and fracture values.
        Random random = new Random(0x57515A15L);

        // 2 apexes + 6 rings × 10 sectors = 62 vertices.
        int vCount = 2 + PROFILE.length * SECTORS;
        vx = new float[vCount];
        vy = new float[vCount];
        vz = new float[vCount];
        // The apexes keep x and z at the array default of 0, so only their heights are set.
        vy[0] = BOTTOM;

        for (int ring = 0; ring < PROFILE.length; ring++) {
            for (int s = 0; s < SECTORS; s++) {
                // Odd rings are rotated half a sector (18° here), so each vertex falls between two
                // vertices of the neighbouring rings; for example ring 1, s 0 sits at 18°.
                double theta = (s + (ring % 2) * 0.5D) * Math.PI * 2.0D / SECTORS;
                // A little organic drift keeps the silhouette alive
                // while preserving the hard sequence of triangular planes.
                float jitter = 1.0F + (random.nextFloat() - 0.5F) * 0.070F;
                // The radius varies by up to ±3.5%: the equator's 0.88 lands between 0.8492 and
                // 0.9108.
                float r = PROFILE[ring][1] * jitter;
                int vi = ring(ring, s);
                vx[vi] = (float) Math.cos(theta) * r;
                vz[vi] = (float) Math.sin(theta) * r;
                // A second draw shifts the height by up to ±0.035, independently of the radius
                // draw.
                vy[vi] = PROFILE[ring][0] + (random.nextFloat() - 0.5F) * 0.070F;
            }
        }
        vy[vCount - 1] = TOP;
        vertices = vCount;

        List<int[]> tris = new ArrayList<>();
        for (int s = 0; s < SECTORS; s++) {
            // Bottom fan of ten triangles from vertex 0 to ring 0; at s = 9, ring(0, 10) wraps
            // back to sector 0.
            tris.add(new int[]{0, ring(0, s + 1), ring(0, s)});
            // Top fan to the last ring, with the corner order reversed relative to the bottom fan.
            tris.add(new int[]{vCount - 1, ring(PROFILE.length - 1, s),
                    ring(PROFILE.length - 1, s + 1)});
        }
        // Five bands × ten sectors × two triangles = 100 faces, plus the 20 fan faces, for 120 in
        // total.
        for (int ring = 0; ring + 1 < PROFILE.length; ring++) {
            for (int s = 0; s < SECTORS; s++) {
                // The diagonal follows the stagger. When the lower ring is even, upper vertex s
                // lies between lower s and s+1, so it closes the first triangle. When the lower
                // ring is odd, upper vertex s+1 lies there instead.
                if (ring % 2 == 0) {
                    tris.add(new int[]{ring(ring, s), ring(ring, s + 1), ring(ring + 1, s)});
                    tris.add(new int[]{ring(ring + 1, s), ring(ring, s + 1), ring(ring + 1, s + 1)});
                } else {
                    tris.add(new int[]{ring(ring, s), ring(ring, s + 1), ring(ring + 1, s + 1)});
                    tris.add(new int[]{ring(ring + 1, s), ring(ring, s), ring(ring + 1, s + 1)});
                }
            }
        }

        faces = tris.size();
        fa = new int[faces];
        fb = new int[faces];
        fc = new int[faces];
        sector = new int[faces];
        cx = new float[faces];
        cy = new float[faces];
        cz = new float[faces];
        nx = new float[faces];
        ny = new float[faces];
        nz = new float[faces];
        crackU = new float[faces];
        goneU = new float[faces];
        order = new float[faces];
        cracks = new float[faces][];
        ax = new float[faces];
        ay = new float[faces];
        az = new float[faces];
        spin = new float[faces];
        kick = new float[faces];

        for (int f = 0; f < faces; f++) {
            int[] tri = tris.get(f);
            int a = tri[0], b = tri[1], c = tri[2];
            cx[f] = (vx[a] + vx[b] + vx[c]) / 3.0F;
            cy[f] = (vy[a] + vy[b] + vy[c]) / 3.0F;
            cz[f] = (vz[a] + vz[b] + vz[c]) / 3.0F;

            float ux = vx[b] - vx[a], uy = vy[b] - vy[a], uz = vz[b] - vz[a];
            float wx = vx[c] - vx[a], wy = vy[c] - vy[a], wz = vz[c] - vz[a];
            // Cross product of edges a→b and a→c; the triangle's winding decides its sign, so the
            // orientation is corrected below.
            float mx = uy * wz - uz * wy, my = uz * wx - ux * wz, mz = ux * wy - uy * wx;
            float length = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            mx /= length;
            my /= length;
            mz /= length;
            // Flips the normal when it points toward the axis point (0, CENTRE, 0) as seen from
            // the centroid.
            if ((mx * cx[f] + my * (cy[f] - CENTRE) + mz * cz[f]) < 0F) {
                mx = -mx;
                my = -my;
                mz = -mz;
            }
            fa[f] = a;
            fb[f] = b;
            fc[f] = c;
            nx[f] = mx;
            ny[f] = my;
            nz[f] = mz;

            // Adding π maps the angle to 0..2π, and the extra 0.35 rad rotates the quarter
            // boundaries. For example, a centroid on +x gives 3.49 rad, and 3.49 / 1.571 floors to
            // sector 2.
            double theta = Math.atan2(cz[f], cx[f]) + Math.PI + 0.35D;
            // theta can reach 2π + 0.35, which floors to 4; & 3 wraps that to 0.
            sector[f] = ((int) Math.floor(theta / (Math.PI * 0.5D))) & 3;

            // Per-face draw order: crackU, goneU, the crack-line draws, the three axis components,
            // spin magnitude, spin sign, kick.
            crackU[f] = random.nextFloat();
            goneU[f] = random.nextFloat();
            // 0 at the bottom apex height and 1 at the top; a centroid at 1.21 gives (1.21 − 0.02)
            // / 2.38 = 0.5.
            order[f] = (cy[f] - BOTTOM) / (TOP - BOTTOM);
            cracks[f] = crackLines(random, a, b, c);

            float rx = random.nextFloat() - 0.5F;
            float ry = random.nextFloat() - 0.5F;
            float rz = random.nextFloat() - 0.5F;
            // The 0.0001 keeps the division finite when all three draws are 0.5.
            float rlength = (float) Math.sqrt(rx * rx + ry * ry + rz * rz) + 0.0001F;
            ax[f] = rx / rlength;
            ay[f] = ry / rlength;
            az[f] = rz / rlength;
            // Magnitude 0.12..0.40 with a random sign.
            spin[f] = (0.12F + random.nextFloat() * 0.28F) * (random.nextBoolean() ? 1F : -1F);
            // Kick ranges 0.75..1.35.
            kick[f] = 0.75F + random.nextFloat() * 0.60F;
        }

        Map<Long, int[]> edgeMap = new HashMap<>();
        List<int[]> edgeList = new ArrayList<>();
        for (int f = 0; f < faces; f++) {
            int[] vv = new int[]{fa[f], fb[f], fc[f]};
            for (int i = 0; i < 3; i++) {
                int x = vv[i], y = vv[(i + 1) % 3];
                // Packs the smaller index into the high 32 bits and the larger into the low bits;
                // indices are non-negative, so both directions of an edge give the same key.
                long key = ((long) Math.min(x, y) << 32) | Math.max(x, y);
                int[] edge = edgeMap.get(key);
                if (edge == null) {
                    edgeMap.put(key, edge = new int[]{Math.min(x, y), Math.max(x, y), f, -1});
                    edgeList.add(edge);
                } else {
                    // The first face stays in slot 2 and a later face writes slot 3; a third face
                    // on the same edge would overwrite slot 3.
                    edge[3] = f;
                }
            }
        }
        edges = edgeList.size();
        ea = new int[edges];
        eb = new int[edges];
        ef = new int[edges];
        eg = new int[edges];
        seam = new boolean[edges];
        for (int e = 0; e < edges; e++) {
            int[] edge = edgeList.get(e);
            ea[e] = edge[0];
            eb[e] = edge[1];
            ef[e] = edge[2];
            eg[e] = edge[3];
            // An edge with only one face (eg = -1) is never a seam.
            seam[e] = edge[3] >= 0 && sector[edge[2]] != sector[edge[3]];
        }
    }

    private static int ring(int ring, int s) {
        // floorMod wraps s = 10 to 0 and s = -1 to 9; ring(2, 10) = 1 + 20 + 0 = 21.
        return 1 + ring * SECTORS + Math.floorMod(s, SECTORS);
    }

    private float[] crackLines(Random random, int a, int b, int c) {
        // Weights of 0.2..0.7, normalised below, place a hub point P strictly inside the triangle,
        // biased toward a random corner.
        float wa = 0.20F + random.nextFloat() * 0.50F;
        float wb = 0.20F + random.nextFloat() * 0.50F;
        float wc = 0.20F + random.nextFloat() * 0.50F;
        float sum = wa + wb + wc;
        float px = (vx[a] * wa + vx[b] * wb + vx[c] * wc) / sum;
        float py = (vy[a] * wa + vy[b] * wb + vy[c] * wc) / sum;
        float pz = (vz[a] * wa + vz[b] * wb + vz[c] * wc) / sum;

        List<Float> xs = new ArrayList<>();
        int[] vs = {a, b, c};
        // Values 0..2 drop that corner's spoke and 3 keeps all three, so a face gets two or three
        // spokes.
        int missing = random.nextInt(4);
        float[] anchor = null;
        for (int i = 0; i < 3; i++) {
            if (i == missing) {
                continue;
            }
            // Each spoke stops 55%..95% of the way from P to its corner and never reaches the
            // corner.
            float t = 0.55F + random.nextFloat() * 0.40F;
            float ex = px + (vx[vs[i]] - px) * t;
            float ey = py + (vy[vs[i]] - py) * t;
            float ez = pz + (vz[vs[i]] - pz) * t;
            add(xs, px, py, pz, ex, ey, ez);
            if (anchor == null) {
                // Only the first spoke is anchored; it stores its end point and the next corner in
                // cyclic order as the branch target.
                anchor = new float[]{ex, ey, ez, vs[(i + 1) % 3]};
            }
        }
        // With at least two spokes the anchor is always set, so a face ends up with three or four
        // segments (18 or 24 floats).
        if (anchor != null) {
            float jx = (px + anchor[0]) * 0.5F;
            float jy = (py + anchor[1]) * 0.5F;
            float jz = (pz + anchor[2]) * 0.5F;
            int across = (int) anchor[3];
            // The branch starts at the anchor spoke's midpoint and runs 35%..65% toward the target
            // corner.
            float t = 0.35F + random.nextFloat() * 0.30F;
            add(xs, jx, jy, jz, jx + (vx[across] - jx) * t, jy + (vy[across] - jy) * t,
                    jz + (vz[across] - jz) * t);
        }

        float[] out = new float[xs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = xs.get(i);
        }
        return out;
    }

    private static void add(List<Float> xs, float... values) {
        for (float value : values) {
            // Values are appended in argument order, so each call adds one six-float segment.
            xs.add(value);
        }
    }

    /** A crack's reach sets how far its face can heat before breaking. */
    float crackBelow(int face, float heat) {
        // Linear in heat with slope crackU, passing 0.22 at heat 0.25: heat 1.0 and crackU 0.5
        // give 0.22 + 0.75 × 0.5 = 0.595. crackU 0 gives 0.22 at any heat.
        return 0.22F + (heat - 0.25F) * crackU[face];
    }

    /** Per-face breakaway threshold, skewed toward low values. */
    float goneBelow(int face) {
        // Ranges 0.04..0.38; the 1.4 exponent lowers mid draws, so goneU 0.5 gives 0.04 + 0.34 ×
        // 0.379 ≈ 0.169.
        return 0.04F + 0.34F * (float) Math.pow(goneU[face], 1.4D);
    }

    /** Radius of the capsule profile at a local height. */
    static float radiusAt(float y) {
        // Uses the unjittered profile, so mesh vertices can deviate from this radius. Below the
        // first ring the radius tapers linearly to 0 at BOTTOM and is clamped to 0 beneath it.
        if (y <= PROFILE[0][0]) {
            return PROFILE[0][1] * Math.max(0F, (y - BOTTOM) / (PROFILE[0][0] - BOTTOM));
        }
        for (int i = 0; i + 1 < PROFILE.length; i++) {
            if (y <= PROFILE[i + 1][0]) {
                // Piecewise linear between rings: y = 0.70 gives t = 0.25 / 0.49 ≈ 0.51 and a
                // radius of 0.80 + 0.08 × 0.51 ≈ 0.841.
                float t = (y - PROFILE[i][0]) / (PROFILE[i + 1][0] - PROFILE[i][0]);
                return PROFILE[i][1] + (PROFILE[i + 1][1] - PROFILE[i][1]) * t;
            }
        }
        float last = PROFILE[PROFILE.length - 1][0];
        // Above the last ring the radius tapers to 0 at TOP and is clamped to 0 above it.
        return PROFILE[PROFILE.length - 1][1] * Math.max(0F, (TOP - y) / (TOP - last));
    }
}

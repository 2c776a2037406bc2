package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * The Colossus' hide: a mesh skinned to weighted bones, read from one baked binary and deformed
 * by the pose each frame, plus three ring shells (torso, neck, head) bent by the same bones.
 */
final class ColossusSkin {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation DATA =
            new ResourceLocation("fantasyweapons", "colossus/skin.bin");
    /* The hide's albedo texture and the gold overlay drawn in its own pass. */
    static final ResourceLocation ALBEDO =
            new ResourceLocation("fantasyweapons", "textures/entity/mother_colossus/skin.png");
    static final ResourceLocation GOLD =
            new ResourceLocation("fantasyweapons", "textures/entity/mother_colossus/skin_gold.png");
    private static ColossusSkin instance;
    private static boolean failed;

    /**
     * Loads the skin once, on first use. Any read or parse failure, including a short or malformed
     * file, sets failed, and from then on every call returns null without retrying, so callers
     * must handle null.
     */
    static ColossusSkin get() {
        if (instance == null && !failed) {
            try {
                Minecraft mc = Minecraft.m_91087_();
                try (InputStream in = mc.m_91098_().m_215595_(DATA)) {
                    instance = new ColossusSkin(
                            ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
                }
                /* Register both textures with generated mipmaps. */
                mc.m_91097_().m_118495_(ALBEDO, new Mipped(ALBEDO));
                mc.m_91097_().m_118495_(GOLD, new Mipped(GOLD));
            } catch (IOException | RuntimeException e) {
                // The latch keeps a missing or broken file from being reread and logged again on
                // every frame.
                failed = true;
                LOGGER.error("Colossus skin unavailable; she will not be drawn.", e);
            }
        }
        return instance;
    }

    /** A texture that builds its mipmap chain after loading, up to level 11. */
    private static final class Mipped extends SimpleTexture {
        Mipped(ResourceLocation id) { super(id); }
        @Override
        public void m_6704_(ResourceManager manager) throws IOException {
            // The image must be uploaded first; the mipmap levels are generated from the uploaded
            // level 0.
            super.m_6704_(manager);
            // glTexParameteri and glGenerateMipmap act on the bound texture, so this one is bound
            // first.
            GlStateManager._bindTexture(this.m_117963_());
            // Eleven as the top level covers a 2048-pixel base (2048 = 2^11, levels 0 to 11).
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 33085 /* GL_TEXTURE_MAX_LEVEL */, 11);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
    }

    final int bones;
    final int verts;
    final int quads;

    /** Each bone's rest frame (3x3, its transpose undoes the rest pose) and rest origin. */
    private final float[] restInv; // bones * 12

    /* The rest hide. */
    final float[] px;
    final float[] py;
    final float[] pz;
    final float[] nx;
    final float[] ny;
    final float[] nz;
    final float[] u;
    final float[] v;
    /** Per-vertex share of the hind / fore leg load, pushed out along the normal. */
    final float[] hindLoad, foreLoad;

    /**
     * Each entry is bone index times 12, so it is the direct offset of that bone's 3x4 block in m.
     * Byte indices limit this to bones 0 to 255.
     */
    final short[] b;       // bone indices, already stride 12
    final float[] w;
    final int[] quad;

    /** The vertices of the gold quads, the gold quads' vertex indices, and the per-vertex gold
     *  light computed each draw. */
    private final int[] goldVerts;
    final int[] goldQuad;
    private final float[] goldLevel;

    /** One poseable shell: rest vertices (rings x sides) with their skin weights. */
    static final class Grid {
        final int rings;
        final int sides;
        final int count;
        private final float[] rx, ry, rz, rnx, rny, rnz, gw;
        private final short[] gb;

        Grid(int rings, int sides, ByteBuffer in) {
            this.rings = rings;
            this.sides = sides;
            this.count = rings * sides;
            this.rx = new float[count];
            this.ry = new float[count];
            this.rz = new float[count];
            this.rnx = new float[count];
            this.rny = new float[count];
            this.rnz = new float[count];
            this.gw = new float[count * 4];
            this.gb = new short[count * 4];
            for (int i = 0; i < count; i++) {
                rx[i] = in.getFloat();
                ry[i] = in.getFloat();
                rz[i] = in.getFloat();
                rnx[i] = in.getFloat();
                rny[i] = in.getFloat();
                rnz[i] = in.getFloat();
                // Same encoding as the hide: the bone byte is stored premultiplied by 12, and the
                // weight byte maps 0..255 to 0..1.
                for (int j = 0; j < 4; j++) gb[i * 4 + j] = (short) ((in.get() & 255) * 12);
                for (int j = 0; j < 4; j++) gw[i * 4 + j] = (in.get() & 255) / 255f;
            }
        }

        /** Deforms each rest vertex by the bone matrices, writing its world position and unit
         *  normal. */
        void bend(float[] m, Vec3 centre, double[] px, double[] py, double[] pz,
                  float[] nxOut, float[] nyOut, float[] nzOut) {
            // Unlike bent(), this adds the centre and writes world positions into double arrays.
            for (int i = 0; i < count; i++) {
                float ox = 0f, oy = 0f, oz = 0f, nnx = 0f, nny = 0f, nnz = 0f;
                float rxi = rx[i], ryi = ry[i], rzi = rz[i];
                float rxn = rnx[i], ryn = rny[i], rzn = rnz[i];
                for (int j = 0; j < 4; j++) {
                    float wt = gw[i * 4 + j];
                    if (wt == 0f) continue;
                    short bo = gb[i * 4 + j];
                    ox += wt * (m[bo] * rxi + m[bo + 1] * ryi + m[bo + 2] * rzi + m[bo + 3]);
                    oy += wt * (m[bo + 4] * rxi + m[bo + 5] * ryi + m[bo + 6] * rzi + m[bo + 7]);
                    oz += wt * (m[bo + 8] * rxi + m[bo + 9] * ryi + m[bo + 10] * rzi + m[bo + 11]);
                    nnx += wt * (m[bo] * rxn + m[bo + 1] * ryn + m[bo + 2] * rzn);
                    nny += wt * (m[bo + 4] * rxn + m[bo + 5] * ryn + m[bo + 6] * rzn);
                    nnz += wt * (m[bo + 8] * rxn + m[bo + 9] * ryn + m[bo + 10] * rzn);
                }
                // A vertex whose weights are all zero gets a zero-length normal and a NaN result
                // here.
                float len = (float) Math.sqrt(nnx * nnx + nny * nny + nnz * nnz);
                px[i] = centre.f_82479_ + ox;
                py[i] = centre.f_82480_ + oy;
                pz[i] = centre.f_82481_ + oz;
                nxOut[i] = nnx / len;
                nyOut[i] = nny / len;
                nzOut[i] = nnz / len;
            }
        }
    }

    /**
     * Bone layout in m: 0 to 3 spine, 4 to 11 neck, 12 head, 13 to 15 tail, 16 to 31 legs at four
     * per leg. pose() writes all 32, so the file must declare at least 32 bones.
     */
    private static final int SPINE = 4, NECK = 8, HEAD = 12, TAIL = 13, LEGS = 16;
    /**
     * Five along-spine positions bound the four spine bones: bone i runs from SPINE_A[i] to
     * SPINE_A[i + 1].
     */
    private static final double[] SPINE_A = {-19, -9, 0, 9.5, 18};
    /**
     * Sample indices into neckCurve's output. Index 26 needs at least 27 samples, which means at
     * least six pose neck points (6 * 5 + 1 = 31).
     */
    private static final int[] NECK_AT = {0, 4, 8, 11, 15, 19, 22, 26};
    final Grid torso;
    final Grid neck;
    final Grid head;

    ColossusSkin(ByteBuffer in) {
        // The file is read strictly in order, little-endian: header, bones, vertices, quads, then
        // grids. Any size mismatch shifts every later field.
        if (in.getInt() != 0x314B5343) throw new IllegalArgumentException("not a colossus skin");
        this.bones = in.getInt();
        this.verts = in.getInt();
        this.quads = in.getInt();
        int grids = in.getInt();

        this.restInv = new float[bones * 12];
        this.m = new float[bones * 12];
        for (int i = 0; i < bones; i++) {
            float ax = in.getFloat(), ay = in.getFloat(), az = in.getFloat();
            // Each bone record is head then tail; the direction is tail minus head, with +X as the
            // side hint. A bone pointing along X has no usable side and gives NaN.
            restFrame(i, ax, ay, az, in.getFloat() - ax, in.getFloat() - ay, in.getFloat() - az, 1f, 0f, 0f);
        }

        this.px = new float[verts];
        this.py = new float[verts];
        this.pz = new float[verts];
        this.nx = new float[verts];
        this.ny = new float[verts];
        this.nz = new float[verts];
        this.u = new float[verts];
        this.v = new float[verts];
        this.b = new short[verts * 4];
        this.w = new float[verts * 4];
        // per-vertex gold flag
        boolean[] rivet = new boolean[verts];
        this.hindLoad = new float[verts];
        this.foreLoad = new float[verts];
        // Each vertex record is 44 bytes: eight floats, four bone bytes, four weight bytes, one
        // unused byte, hind load, fore load and the gold flag.
        for (int i = 0; i < verts; i++) {
            px[i] = in.getFloat();
            py[i] = in.getFloat();
            pz[i] = in.getFloat();
            nx[i] = in.getFloat();
            ny[i] = in.getFloat();
            nz[i] = in.getFloat();
            u[i] = in.getFloat();
            v[i] = in.getFloat();
            for (int j = 0; j < 4; j++) b[i * 4 + j] = (short) ((in.get() & 255) * 12);
            for (int j = 0; j < 4; j++) w[i * 4 + j] = (in.get() & 255) / 255f;
            in.get(); // unused byte
            hindLoad[i] = (in.get() & 255) / 255f;
            foreLoad[i] = (in.get() & 255) / 255f;
            rivet[i] = in.get() != 0;
        }

        this.quad = new int[quads * 4];
        for (int i = 0; i < quad.length; i++) quad[i] = in.getInt();
        /* Every quad touching a gold vertex is drawn again in the gold pass. */
        var studded = new ArrayList<Integer>();
        for (int q = 0; q < quads; q++) {
            // One gold corner is enough to put the whole quad in the gold pass.
            if (rivet[quad[q * 4]] || rivet[quad[q * 4 + 1]]
                    || rivet[quad[q * 4 + 2]] || rivet[quad[q * 4 + 3]]) studded.add(q);
        }
        this.goldQuad = new int[studded.size() * 4];
        boolean[] isGold = new boolean[verts];
        for (int q = 0; q < studded.size(); q++) {
            for (int j = 0; j < 4; j++) {
                goldQuad[q * 4 + j] = quad[studded.get(q) * 4 + j];
                isGold[goldQuad[q * 4 + j]] = true;
            }
        }
        int goldCount = 0;
        for (boolean gio : isGold) if (gio) goldCount++;
        this.goldVerts = new int[goldCount];
        // The gold vertices are counted first, then packed in ascending order, so goldVerts holds
        // each vertex once.
        for (int j = 0, anim = 0; j < verts; j++) if (isGold[j]) goldVerts[anim++] = j;
        this.goldLevel = new float[verts];

        // This uses only vertex data already read, not the stream, so it does not disturb the grid
        // records that follow.
        measureTrunk();

        var built = new Grid[grids];
        for (int i = 0; i < grids; i++) {
            int rings = in.getInt();
            int sides = in.getInt();
            built[i] = new Grid(rings, sides, in);
        }
        // Only the first three grids are used. A file with fewer than three throws here, which
        // get() treats as a failed load.
        this.torso = built[0];
        this.neck = built[1];
        this.head = built[2];

        this.ox = new float[verts];
        this.oy = new float[verts];
        this.oz = new float[verts];
        this.qx = new float[verts];
        this.qy = new float[verts];
        this.qz = new float[verts];
        this.lr = new float[verts];
        this.lg = new float[verts];
        this.lb = new float[verts];
        this.lx = new float[verts];
        this.ly = new float[verts];
        this.lz = new float[verts];
    }

    /** Stores a bone's rest frame, built from its direction and a side hint, and its rest origin. */
    private void restFrame(int i, float ox, float oy, float oz, float yx, float yy, float yz,
                           float sx0, float sy0, float sz0) {
        float[] f = new float[9];
        frame(yx, yy, yz, sx0, sy0, sz0, f);
        int r = i * 12;
        System.arraycopy(f, 0, restInv, r, 9);
        restInv[r + 9] = ox;
        restInv[r + 10] = oy;
        restInv[r + 11] = oz;
    }

    /**
     * Builds an orthonormal frame. Its columns are the unit bone direction, the side hint made
     * perpendicular to it, and their cross product (side x direction).
     */
    private static void frame(double yx, double yy, double yz, double sx0, double sy0, double sz0, float[] m) {
        double len = Math.sqrt(yx * yx + yy * yy + yz * yz);
        yx /= len;
        yy /= len;
        yz /= len;
        double dot = sx0 * yx + sy0 * yy + sz0 * yz;
        double sx = sx0 - yx * dot, sy = sy0 - yy * dot, sz = sz0 - yz * dot;
        len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= len;
        sy /= len;
        sz /= len;
        double ux = sy * yz - sz * yy;
        double uy = sz * yx - sx * yz;
        double uz = sx * yy - sy * yx;
        // Row-major 3x3: the first column is the direction, the middle the cross product, the last
        // the side.
        m[0] = (float) yx;
        m[1] = (float) ux;
        m[2] = (float) sx;
        m[3] = (float) yy;
        m[4] = (float) uy;
        m[5] = (float) sy;
        m[6] = (float) yz;
        m[7] = (float) uz;
        m[8] = (float) sz;
    }

    private final float[] pf = new float[9];

    /* A cylindrical radius map of the rest body along her tilted spine, measured once from the
     * mesh: TRUNK_STATIONS one-block stations from TRUNK_FROM, TRUNK_AROUND sectors around. */
    private static final int TRUNK_FROM = -23, TRUNK_STATIONS = 46, TRUNK_AROUND = 24;
    private final float[] trunk = new float[TRUNK_AROUND * TRUNK_STATIONS];

    private void measureTrunk() {
        // s and t below project rest (y, z) onto the tilted spine axis and across it; x stays the
        // sideways offset.
        double ct = Math.sin(ColossusGait.TILT), st = Math.cos(ColossusGait.TILT);
        double spineY = 46.8; // height of the measuring axis in rest space
        // -1 marks a cell no vertex reached; real radii are never negative.
        Arrays.fill(trunk, -1f);
        for (int i = 0; i < verts; i++) {
            float legs = 0f;
            float upperNeck = 0f;
            for (int j = 0; j < 4; j++) {
                int bone = b[i * 4 + j] / 12;
                // b holds offsets, so dividing by 12 recovers the bone index. Bones 6 to 12 are
                // the upper neck bones and the head.
                if (bone >= LEGS) legs += w[i * 4 + j];
                if (bone >= 6 && bone <= HEAD) upperNeck += w[i * 4 + j];
            }
            // skip vertices carried mostly by the legs or the upper neck and head
            if (legs > GAIT_LOAD || upperNeck > .5f) continue;
            double dy = py[i] - spineY;
            double dz = pz[i];
            double dx = px[i];
            double s = dy * ct + dz * st;          // station along the spine
            double t = dy * st - dz * ct;          // offset across it
            // Stations 0 to 45 cover spine positions -23 to 22; vertices beyond them are dropped.
            int station = (int) Math.round(s - TRUNK_FROM);
            if (station < 0 || station >= TRUNK_STATIONS) continue;
            double angle = Math.atan2(dx, t);
            double radius = Math.sqrt(dx * dx + t * t);
            // floorMod wraps negative angles. For example, -pi/2 gives round(-6) = -6, which lands
            // in sector 18.
            int sector = Math.floorMod((int) Math.round(angle / (2 * Math.PI) * TRUNK_AROUND), TRUNK_AROUND);
            int at = station * TRUNK_AROUND + sector;
            trunk[at] = Math.max(trunk[at], (float) radius);
        }
        /* Stations in front of -17 are capped at a radius of 5.2. */
        for (int s = 0; s < TRUNK_STATIONS; s++) if (s + TRUNK_FROM < -17)
            for (int sector = 0; sector < TRUNK_AROUND; sector++)
                trunk[s * TRUNK_AROUND + sector] = Math.min(trunk[s * TRUNK_AROUND + sector], 5.2f);
        /* Widen each cell to the maximum of its 3x3 neighbourhood (sectors wrap around). */
        float[] lift = new float[trunk.length];
        for (int station = 0; station < TRUNK_STATIONS; station++) {
            for (int sector = 0; sector < TRUNK_AROUND; sector++) {
                // best starts at -1, so a cell stays unmeasured only if its whole neighbourhood
                // was. The cap above keeps -1 cells at -1, since min(-1, 5.2) = -1.
                float best = -1f;
                for (int ds = -1; ds <= 1; ds++) {
                    int s = station + ds;
                    if (s < 0 || s >= TRUNK_STATIONS) continue;
                    for (int da = -1; da <= 1; da++)
                        best = Math.max(best, trunk[s * TRUNK_AROUND
                                + Math.floorMod(sector + da, TRUNK_AROUND)]);
                }
                lift[station * TRUNK_AROUND + sector] = best;
            }
        }
        for (int station = 0; station < TRUNK_STATIONS; station++) {
            for (int sector = 0; sector < TRUNK_AROUND; sector++) {
                float at = lift[station * TRUNK_AROUND + sector];
                if (at >= 0) {
                    trunk[station * TRUNK_AROUND + sector] = at;
                    continue;
                }

                /* Still unmeasured: take the nearest measured sector of the same station, or 0. */
                float hidden = 0f;
                // Unmeasured neighbours count as 0 here, so the search widens ring by ring until a
                // positive radius turns up, and ends at 0 if none does.
                for (int out = 1; out < TRUNK_AROUND && hidden == 0f; out++)
                    hidden = Math.max(0f, Math.max(lift[station * TRUNK_AROUND + Math.floorMod(sector + out, TRUNK_AROUND)],
                            lift[station * TRUNK_AROUND + Math.floorMod(sector - out, TRUNK_AROUND)]));
                trunk[station * TRUNK_AROUND + sector] = hidden;
            }
        }
    }

    /** The body's radius at a station along the spine and an angle around it, interpolated
     *  bilinearly; stations are clamped to the measured range. */
    double trunk(double s, double t) {
        // The upper bound 44.999 keeps s0 + 1 at most 45, inside the table. For example, s = 100
        // reads stations 44 and 45 at fs = 0.999.
        double station = Math.max(0, Math.min(TRUNK_STATIONS - 1.001, s - TRUNK_FROM));
        double angle = t / (2 * Math.PI) * TRUNK_AROUND;
        int s0 = (int) station, a0 = (int) Math.floor(angle);
        double fs = station - s0, fa = angle - a0;
        // Sector k sits at angle k * 2pi / 24, matching the rounding used when measuring, and both
        // sectors wrap.
        int a1 = Math.floorMod(a0 + 1, TRUNK_AROUND), an = Math.floorMod(a0, TRUNK_AROUND);
        double lo = trunk[s0 * TRUNK_AROUND + an] + (trunk[s0 * TRUNK_AROUND + a1] - trunk[s0 * TRUNK_AROUND + an]) * fa;
        double hi = trunk[(s0 + 1) * TRUNK_AROUND + an] + (trunk[(s0 + 1) * TRUNK_AROUND + a1] - trunk[(s0 + 1) * TRUNK_AROUND + an]) * fa;
        return lo + (hi - lo) * fs;
    }

    /** The posed bone matrices, 3x4 per bone, relative to the pose centre. */
    private final float[] m;

    /** Builds every bone's matrix in place from the pose. */
    void pose(ColossusGait.Pose pose) {
        Vec3 c = pose.centre;
        for (int i = 0; i < SPINE; i++) {
            double midAlong = (SPINE_A[i] + SPINE_A[i + 1]) * 0.5;
            place(i, c, pose.body(SPINE_A[i], 0, 0), pose.body(SPINE_A[i + 1], 0, 0), pose.leftAt(midAlong));
        }
        /* The neck bones follow samples of the smoothed neck curve. */
        Vec3[] curve = neckCurve(pose);
        for (int i = 0; i < NECK; i++) {
            Vec3 a = curve[NECK_AT[i]];
            // The last neck bone reaches to the end of the curve rather than to another NECK_AT
            // sample.
            Vec3 outward = i + 1 < NECK ? curve[NECK_AT[i + 1]] : curve[curve.length - 1];
            place(SPINE + i, c, a, outward, pose.left);
        }
        /* The head bone runs from the last neck point along pose.headDir. */
        place(HEAD, c, pose.neck[pose.neck.length - 1],
                pose.neck[pose.neck.length - 1].m_82549_(pose.headDir), pose.headLeft);
        // Tail bone i spans tail points i to i + 1.
        for (int i = 0; i < 3; i++)
            place(TAIL + i, c, ColossusFrame.tailPoint(pose, i), ColossusFrame.tailPoint(pose, i + 1), pose.left);
        /* Four bones per leg: hip to knee, knee to wrist, wrist to fetlock, fetlock to sole. */
        for (int lg = 0; lg < 4; lg++) {
            int base = LEGS + lg * 4;
            place(base, c, pose.joins[lg], pose.knees[lg], pose.left);
            place(base + 1, c, pose.knees[lg], pose.wrists[lg], pose.left);
            place(base + 2, c, pose.wrists[lg], pose.fetlocks[lg], pose.left);
            place(base + 3, c, pose.fetlocks[lg], pose.soles[lg], pose.left);
        }
    }

    /** A Catmull-Rom curve through the neck's root on the body and the pose's neck points, five
     *  samples per span. */
    static Vec3[] neckCurve(ColossusGait.Pose pose) {
        Vec3 start = pose.body(13.5, 0, 0.6);
        Vec3[] pts = new Vec3[pose.neck.length + 1];
        pts[0] = start;
        System.arraycopy(pose.neck, 0, pts, 1, pose.neck.length);
        int segs = 5;
        Vec3[] out = new Vec3[(pts.length - 1) * segs + 1];
        for (int o = 0; o < out.length; o++) {
            // Clamping k makes the last sample land at t = 1 on the final point. For 7 points: o =
            // 30 gives k = 5 and t = 1.
            int k = Math.min(o / segs, pts.length - 2);
            double t = (o - k * segs) / (double) segs;
            // At the ends the first and last points repeat, so the curve still passes through
            // both.
            Vec3 p0 = pts[Math.max(0, k - 1)];
            Vec3 p1 = pts[k];
            Vec3 p2 = pts[k + 1];
            Vec3 p3 = pts[Math.min(pts.length - 1, k + 2)];
            out[o] = new Vec3(
                    0.5 * (2 * p1.f_82479_ + (p2.f_82479_ - p0.f_82479_) * t
                            + (2 * p0.f_82479_ - 5 * p1.f_82479_ + 4 * p2.f_82479_ - p3.f_82479_) * t * t
                            + (-p0.f_82479_ + 3 * p1.f_82479_ - 3 * p2.f_82479_ + p3.f_82479_) * t * t * t),
                    0.5 * (2 * p1.f_82480_ + (p2.f_82480_ - p0.f_82480_) * t
                            + (2 * p0.f_82480_ - 5 * p1.f_82480_ + 4 * p2.f_82480_ - p3.f_82480_) * t * t
                            + (-p0.f_82480_ + 3 * p1.f_82480_ - 3 * p2.f_82480_ + p3.f_82480_) * t * t * t),
                    0.5 * (2 * p1.f_82481_ + (p2.f_82481_ - p0.f_82481_) * t
                            + (2 * p0.f_82481_ - 5 * p1.f_82481_ + 4 * p2.f_82481_ - p3.f_82481_) * t * t
                            + (-p0.f_82481_ + 3 * p1.f_82481_ - 3 * p2.f_82481_ + p3.f_82481_) * t * t * t));
        }
        return out;
    }

    /** The posed bone matrices, 12 floats per bone. */
    float[] matrices() {
        return m;
    }

    private void place(int lg, Vec3 c, Vec3 t0, Vec3 t1, Vec3 left) {
        place(lg, c, t0, t1.f_82479_ - t0.f_82479_, t1.f_82480_ - t0.f_82480_, t1.f_82481_ - t0.f_82481_,
                left.f_82479_, left.f_82480_, left.f_82481_);
    }

    /**
     * Writes bone lg's 3x4 block: rotation in offsets 0-2, 4-6 and 8-10, translation in 3, 7 and
     * 11.
     */
    private void place(int lg, Vec3 c, Vec3 at, double yx, double yy, double yz, double sx0, double sy0, double sz0) {
        frame(yx, yy, yz, sx0, sy0, sz0, pf);
        int a = lg * 12;
        float[] f = restInv;
        // posed frame times transpose(rest frame); the rest frame is orthonormal, so its transpose
        // undoes the rest orientation.
        for (int r = 0; r < 3; r++) {
            for (int j = 0; j < 3; j++)
                m[a + r * 4 + j] = pf[r * 3] * f[a + j * 3] + pf[r * 3 + 1] * f[a + j * 3 + 1]
                        + pf[r * 3 + 2] * f[a + j * 3 + 2];
        }
        float rx = f[a + 9], ry = f[a + 10], rz = f[a + 11];
        // The translation is chosen so the bone's rest origin lands on the posed joint, relative
        // to the pose centre.
        m[a + 3] = (float) (at.f_82479_ - c.f_82479_) - (m[a] * rx + m[a + 1] * ry + m[a + 2] * rz);
        m[a + 7] = (float) (at.f_82480_ - c.f_82480_) - (m[a + 4] * rx + m[a + 5] * ry + m[a + 6] * rz);
        m[a + 11] = (float) (at.f_82481_ - c.f_82481_) - (m[a + 8] * rx + m[a + 9] * ry + m[a + 10] * rz);
    }

    /* Per-vertex scratch: posed positions and normals, then light colour and lit position. */
    private final float[] ox, oy, oz, qx, qy, qz;
    private final float[] lr, lg, lb, lx, ly, lz;

    /* Scale of each leg's load push; also the leg-weight cutoff in measureTrunk. */
    private static final float GAIT_LOAD = 0.2f;

    private static float load(ColossusGait.Pose pose, int lg) {
        /* 1 while the foot is planted (negative swing), dipping toward 0 at mid-swing. */
        double a = pose.swing[lg];
        // For example, swing 0.5 gives 1 - sin(pi/2) = 0 and swing 0.25 gives about 0.29. Scaled
        // by GAIT_LOAD, the push never exceeds 0.2.
        return a < 0 ? 1f : (float) (1 - Math.sin(Math.PI * a));
    }

    /** The hide posed by the bones alone: positions relative to the centre, then unit normals. */
    float[][] bent(ColossusGait.Pose pose) {
        float[][] out = new float[6][verts];
        float[] m = this.m;
        for (int i = 0; i < verts; i++) {
            float ox = 0, oy = 0, oz = 0, cnx = 0, cny = 0, cnz = 0;
            for (int j = 0; j < 4; j++) {
                float wt = w[i * 4 + j];
                if (wt == 0) continue;
                short bo = b[i * 4 + j];
                ox += wt * (m[bo] * px[i] + m[bo + 1] * py[i] + m[bo + 2] * pz[i] + m[bo + 3]);
                oy += wt * (m[bo + 4] * px[i] + m[bo + 5] * py[i] + m[bo + 6] * pz[i] + m[bo + 7]);
                oz += wt * (m[bo + 8] * px[i] + m[bo + 9] * py[i] + m[bo + 10] * pz[i] + m[bo + 11]);
                cnx += wt * (m[bo] * nx[i] + m[bo + 1] * ny[i] + m[bo + 2] * nz[i]);
                cny += wt * (m[bo + 4] * nx[i] + m[bo + 5] * ny[i] + m[bo + 6] * nz[i]);
                cnz += wt * (m[bo + 8] * nx[i] + m[bo + 9] * ny[i] + m[bo + 10] * nz[i]);
            }
            float len = (float) Math.sqrt(cnx * cnx + cny * cny + cnz * cnz);
            out[0][i] = ox;
            out[1][i] = oy;
            out[2][i] = oz;
            out[3][i] = cnx / len;
            out[4][i] = cny / len;
            out[5][i] = cnz / len;
        }
        return out;
    }

    /** Deforms the hide by the posed bones and emits it with its gold pass, or hands the GPU
     *  skinning path a draw of it. */
    void draw(ColossusPaint paint, ColossusGait.Pose pose) {
        /* Per-leg load; the hind and fore shares push the hide out along the normal. */
        float lHind = load(pose, 0) * GAIT_LOAD;
        // Leg order is 0 left hind, 1 left fore, 2 right hind, 3 right fore, as the px sign test
        // below assumes.
        float lFore = load(pose, 1) * GAIT_LOAD;
        float rHind = load(pose, 2) * GAIT_LOAD;
        float rFore = load(pose, 3) * GAIT_LOAD;

        float[] m = this.m;
        if (paint.gpu && ColossusSkinGpu.ready(this)) {
            float night = paint.night();
            Vec3 c = pose.centre;
            // m is rewritten by the next pose(), so the deferred draw takes its own copy.
            paint.skinDraw = new ColossusSkinGpu.Draw(m.clone(),
                (float) (c.f_82479_ - paint.cx), (float) (c.f_82480_ - paint.cy),
                (float) (c.f_82481_ - paint.cz), lHind, lFore, rHind, rFore,
                paint.rim, paint.pulse, paint.haloStrength(),
                Double.isFinite(paint.front) ? 1f : 0f, paint.emissive,
                0.2f + 0.25f * night, 0.55f + 0.75f * night,
                (float) paint.shockAt, paint.shockLight, paint.surface);
            // This path leaves ox..qz and goldLevel untouched, so drawGold must not run after it.
            return;
        }
        for (int i = 0; i < verts; i++) {
            float nnx = nx[i], nny = ny[i], nnz = nz[i];
            float pushOut = 0f;
            // Vertices with px > 0 follow the left legs; px = 0 and below follow the right legs.
            if (hindLoad[i] > 0f) pushOut += hindLoad[i] * (px[i] > 0 ? lHind : rHind);
            if (foreLoad[i] > 0f) pushOut += foreLoad[i] * (px[i] > 0 ? lFore : rFore);
            // The push is applied in rest space before skinning, so it bends with the bones.
            float rx = px[i] + nnx * pushOut, ry = py[i] + nny * pushOut, rz = pz[i] + nnz * pushOut;
            float ox = 0, oy = 0, oz = 0, cnx = 0, cny = 0, cnz = 0;
            for (int j = 0; j < 4; j++) {
                float wt = w[i * 4 + j];
                if (wt == 0) continue;
                short bo = b[i * 4 + j];
                ox += wt * (m[bo] * rx + m[bo + 1] * ry + m[bo + 2] * rz + m[bo + 3]);
                oy += wt * (m[bo + 4] * rx + m[bo + 5] * ry + m[bo + 6] * rz + m[bo + 7]);
                oz += wt * (m[bo + 8] * rx + m[bo + 9] * ry + m[bo + 10] * rz + m[bo + 11]);
                cnx += wt * (m[bo] * nnx + m[bo + 1] * nny + m[bo + 2] * nnz);
                cny += wt * (m[bo + 4] * nnx + m[bo + 5] * nny + m[bo + 6] * nnz);
                cnz += wt * (m[bo + 8] * nnx + m[bo + 9] * nny + m[bo + 10] * nnz);
            }
            // A vertex needs at least one nonzero weight, or this becomes infinite and the normal
            // NaN.
            float lenN = 1f / (float) Math.sqrt(cnx * cnx + cny * cny + cnz * cnz);
            this.ox[i] = ox;
            this.oy[i] = oy;
            this.oz[i] = oz;
            this.qx[i] = cnx * lenN;
            this.qy[i] = cny * lenN;
            this.qz[i] = cnz * lenN;
        }

        /* With the GPU surface path the deformed vertices go out unlit; otherwise each vertex is
         * shaded here first. */
        VertexConsumer skin = paint.skin;
        Vec3 c = pose.centre;
        if (paint.gpu) {
            // The centre-to-camera difference is taken in double before narrowing, so large world
            // coordinates keep their precision.
            float dx = (float) (c.f_82479_ - paint.cx), dy = (float) (c.f_82480_ - paint.cy),
                    dz = (float) (c.f_82481_ - paint.cz);
            for (int i = 0; i < quad.length; i++) {
                int vi = quad[i];
                paint.surfaceAt(skin, this.ox[vi] + dx, this.oy[vi] + dy, this.oz[vi] + dz,
                        qx[vi], qy[vi], qz[vi], u[vi], v[vi]);
            }
            // drawGold reads the ox/oy/oz just written for this pose.
            drawGold(paint, pose);
            return;
        }
        for (int i = 0; i < verts; i++) {
            /* Colour lands in lr/lg/lb, the shaded position in lx/ly/lz. */
            paint.shade(c.f_82479_ + ox[i], c.f_82480_ + oy[i], c.f_82481_ + oz[i],
                qx[i], qy[i], qz[i], 1f, 1f, 1f, true, shaded);
            lr[i] = (float) shaded[0];
            lg[i] = (float) shaded[1];
            lb[i] = (float) shaded[2];
            // shade() returns colour in slots 0-2 and the shaded position as y, x, z in slots 3-5.
            ly[i] = (float) (shaded[3] - paint.cy);
            lx[i] = (float) (shaded[4] - paint.cx);
            lz[i] = (float) (shaded[5] - paint.cz);
        }
        for (int i = 0; i < quad.length; i++) {
            int vi = quad[i];
            paint.emitAt(skin, lx[vi], ly[vi], lz[vi], lr[vi], lg[vi], lb[vi], u[vi], v[vi]);
        }
        drawGold(paint, pose);
    }

    /** The gold pass: the gold quads again, tinted warm by each vertex's gold light. */
    void drawGold(ColossusPaint paint, ColossusGait.Pose pose) {
        // At night = 0 the gold light spans 0.2 to 0.55; at night = 1 it spans 0.45 to 1.3.
        float night = paint.night();
        float lo = 0.2f + 0.25f * night, hi = 0.55f + 0.75f * night;
        Vec3 c = pose.centre;
        /* Light each gold vertex once, then emit the quads. */
        for (int i : goldVerts)
            goldLevel[i] = paint.goldLight(c.f_82479_ + ox[i], c.f_82480_ + oy[i],
                    c.f_82481_ + oz[i], lo, hi);
        float dx = (float) (c.f_82479_ - paint.cx), dy = (float) (c.f_82480_ - paint.cy),
                dz = (float) (c.f_82481_ - paint.cz);
        VertexConsumer gold = paint.gold;
        for (int i = 0; i < goldQuad.length; i++) {
            int vi = goldQuad[i];
            // Each channel is clamped on its own. For example, reflect 1.5 gives (1, 1, 0.78).
            float reflect = goldLevel[vi];
            paint.emitAt(gold, ox[vi] + dx, oy[vi] + dy, oz[vi] + dz,
                Math.min(1f, reflect), Math.min(1f, reflect * .84f), Math.min(1f, reflect * .52f),
                u[vi], v[vi]);
        }
    }

    /**
     * A single shared output buffer, reused for every vertex; draws must not overlap.
     */
    private final double[] shaded = new double[6];

}

package com.example.mymod.siegebreaker.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Earth render kit: fields of ground plates, crusts and rocks skinned with the
 * textures of the blocks they sit on.
 *
 * <p>Plate placement per frame is given as data ({@link Pose}: {@code plate -> Stance});
 * the kit only draws what the caller prescribes.</p>
 */
public final class SiegebreakerEarth {
    private SiegebreakerEarth() {}

    /** A full turn, computed in float precision and widened. */
    private static final double TWO_PI = (float) (2.0 * Math.PI);

    /** One plate: four footprint corners, its field slot (ring index, ring
     * count, angle, radius) and its settled surface — {@code y} NaN means
     * "use the caller's base height", {@code ground} null means "use the
     * caller's fallback ground". */
    public record Plate(double[] xs, double[] zs, double cx, double cz,
                        int ring, int rings, double angle, double radius,
                        double y, Ground ground) {
        public Plate(double[] xs, double[] zs, double cx, double cz,
                     int ring, int rings, double angle, double radius) {
            this(xs, zs, cx, cz, ring, rings, angle, radius, Double.NaN, null);
        }
        /** Deterministic per-plate pseudo-random value in [0, 1). */
        public double rnd(int salt) {
            double v = Math.sin(angle * 12.9898 + ring * 78.233 + salt * 37.719) * 43758.5453;
            // Subtracting the floor maps any finite value into [0, 1). The same plate and salt
            // always give the same result.
            return v - Math.floor(v);
        }
    }

    /**
     * How a plate is skinned: top, side and rock sprites, the tint of the
     * block it was sampled from and the packed light above it.
     */
    public record Ground(TextureAtlasSprite top, TextureAtlasSprite side,
                         TextureAtlasSprite rock, float r, float g, float b,
                         int light) {}

    /**
     * Appearance of one plate this frame: lift and slope over its surface
     * (slope is per unit distance away from the anchor), a turn about the
     * anchor, an inward pull toward it, and a brightness multiplier.
     * {@link #FLAT} is the settled plate.
     */
    public record Stance(double lift, double slope, double turn, double inward, float shade) {
        static final Stance FLAT = new Stance(0.0, 0.0, 0.0, 0.0, 1.0f);
    }

    /** Data, not a time function: the caller decides where each plate belongs. */
    public interface Pose {
        /** This frame's stance for the plate; null = skip. */
        Stance of(Plate p);
    }

    /**
     * Ring field between {@code rMin} and {@code rMax}: rings about
     * {@code spacing} deep, each split into jittered quads. Each ring's start
     * angle is offset by {@code turnStep}, and outer corners are swept by
     * {@code turnStep * 0.4}.
     */
    static List<Plate> field(double cx, double cz, double rMin, double rMax,
                             double spacing, double turnStep, long seed) {
        // All randomness comes from this one seeded generator, so the same seed and arguments give
        // the same layout. The number and order of nextDouble calls are part of that layout;
        // adding or moving a draw reshuffles every later plate.
        Random rng = new Random(seed);
        List<Plate> out = new ArrayList<>();
        // A zero or negative span still yields one ring. rMin 2, rMax 10 and spacing 3 give
        // ceil(8/3) = 3 rings.
        int n = Math.max(1, (int) Math.ceil((rMax - rMin) / spacing));
        final double phase = 0.07;                // corner inset toward the plate center
        for (int k = 0; k < n; k++) {
            double r0 = rMin + (rMax - rMin) * k / n, r1 = rMin + (rMax - rMin) * (k + 1) / n;
            // At least 5 tiles per ring, sized from the outer circumference. r1 = 6 with spacing 2
            // gives ceil(18.85) = 19.
            int tiles = Math.max(5, (int) Math.ceil(TWO_PI * r1 / spacing));
            // Each ring starts at a random offset of up to one tile, plus k·turnStep, so
            // successive rings are staggered.
            double drift = rng.nextDouble() * TWO_PI / tiles + k * turnStep;
            double[] gang = new double[tiles + 1];     // shared radial boundaries
            // Neighbouring tiles share these boundary angles, so their edges meet. Inner
            // boundaries are jittered by up to ±0.175 of a tile width. The ternary draws no random
            // number for the last entry.
            for (int t = 0; t <= tiles; t++)
                gang[t] = drift + TWO_PI
                        * (t + (t == tiles ? 0.0 : (rng.nextDouble() - 0.5) * 0.35)) / tiles;
            // The closing boundary is overwritten with the first boundary plus TWO_PI, so the last
            // tile ends exactly where the jittered first one starts and the ring has no seam or
            // overlap.
            gang[tiles] = gang[0] + TWO_PI;
            for (int t = 0; t < tiles; t++) {
                double ga = gang[t], gb = gang[t + 1];
                // The same sweep is applied at both edges, so a shared boundary keeps matching
                // angles on both tiles. Corner radii are still drawn per corner, within
                // ±0.09·spacing.
                double gc = turnStep * 0.4;
                double ia = r0 + (rng.nextDouble() - 0.5) * spacing * 0.18;
                double oa = r1 + (rng.nextDouble() - 0.5) * spacing * 0.18;
                double ib = r0 + (rng.nextDouble() - 0.5) * spacing * 0.18;
                double ob = r1 + (rng.nextDouble() - 0.5) * spacing * 0.18;
                // Corner order is inner at ga, outer at ga, outer at gb, inner at gb; slab walks
                // its side edges in this order.
                double[] xs = {cx + Math.cos(ga) * ia, cx + Math.cos(ga + gc) * oa,
                        cx + Math.cos(gb + gc) * ob, cx + Math.cos(gb) * ib};
                double[] zs = {cz + Math.sin(ga) * ia, cz + Math.sin(ga + gc) * oa,
                        cz + Math.sin(gb + gc) * ob, cz + Math.sin(gb) * ib};
                double fx = (xs[0] + xs[1] + xs[2] + xs[3]) / 4.0;
                double fz = (zs[0] + zs[1] + zs[2] + zs[3]) / 4.0;
                for (int c = 0; c < 4; c++) {  // pull corners toward the center, leaving gaps
                    double ux = fx - xs[c], uz = fz - zs[c];
                    double ul = Math.sqrt(ux * ux + uz * uz);
                    // Only corners more than 0.14 from the center are moved, so the 0.07 inset can
                    // never push a corner past the center.
                    if (ul > phase * 2.0) {
                        xs[c] += ux / ul * phase;
                        zs[c] += uz / ul * phase;
                    }
                }
                out.add(new Plate(xs, zs, fx, fz, k, n, (ga + gb) / 2.0, (r0 + r1) / 2.0));
            }
        }
        return out;
    }

    /**
     * Drops every plate onto the surface below its center and gives it the
     * ground found there; plates without a surface or ground are left out.
     */
    public static List<Plate> settled(ClientLevel world, List<Plate> rings,
                                      double baseY, double depth) {
        List<Plate> out = new ArrayList<>(rings.size());
        for (Plate p : rings) {
            // Only the plate center is sampled, so a plate over uneven ground stays flat at that
            // height.
            double floor = surface(world, p.cx, p.cz, baseY, depth);
            if (Double.isNaN(floor))                 // fluid/no floor: do not place
                continue;
            Ground skin = ground(world, p.cx, floor, p.cz);
            if (skin == null)
                continue;
            // The settled plate shares its corner arrays with the input plate.
            out.add(new Plate(p.xs, p.zs, p.cx, p.cz, p.ring, p.rings, p.angle, p.radius,
                    floor, skin));
        }
        return out;
    }

    /** Top of the highest collision shape in the column, searched from
     * {@code baseY + min(depth, 5)} down to {@code baseY - depth}; air and
     * blocks in the skipped tag are passed over. NaN when a fluid is met
     * first or nothing is found. */
    public static double surface(ClientLevel world, double wx, double wz,
                                 double baseY, double depth) {
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        // Math.floor rather than a cast, so negative coordinates land in the right column: -0.5
        // maps to -1, not 0.
        int x = (int) Math.floor(wx), z = (int) Math.floor(wz);
        // The search starts at most 5 above baseY. With baseY 64.3 and depth 8, rows 69 down to 56
        // are tested.
        int top = (int) Math.floor(baseY + Math.min(depth, 5.0)), bottom = (int) Math.floor(baseY - depth);
        for (int iy = top; iy >= bottom; iy--) {
            c.m_122178_(x, iy, z);
            BlockState s = world.m_8055_(c);
            if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_))
                continue;
            if (!s.m_60819_().m_76178_())
                return Double.NaN;
            VoxelShape shape = s.m_60812_(world, c);
            if (shape.m_83281_())
                continue;                             // no collision: keep walking down
            // The result is the row plus an offset within the block; row 63 and 0.5 give 63.5.
            return iy + shape.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Debris around a circle of radius {@code arcR}: per slot one jittered,
     * randomly turned square about {@code band} wide.
     */
    public static List<Plate> ring(double cx, double cz, double arcR, double band, long seed) {
        Random rng = new Random(seed);
        List<Plate> out = new ArrayList<>();
        // At least 6 pieces. With arcR 8 and band 2, 2π·8/2.7 ≈ 18.6 rounds up to 19 slots.
        int n = Math.max(6, (int) Math.ceil(TWO_PI * arcR / (band * 1.35)));
        for (int i = 0; i < n; i++) {
            // Angle jitter only moves forward, by up to half a slot, so debris stays in slot order
            // around the circle.
            double ring = TWO_PI * (i + rng.nextDouble() * 0.5) / n;
            double r = arcR + (rng.nextDouble() - 0.5) * band * 0.8;
            double px = cx + Math.cos(ring) * r, pz = cz + Math.sin(ring) * r;
            double sz = band * (0.35 + rng.nextDouble() * 0.2);  // blob half-size
            double sp = rng.nextDouble() * Math.PI;              // blob spin
            double[] xs = new double[4], zs = new double[4];
            for (int c = 0; c < 4; c++) {
                double a = sp + c * Math.PI / 2.0 + (rng.nextDouble() - 0.5) * 0.4;
                xs[c] = px + Math.cos(a) * sz;
                zs[c] = pz + Math.sin(a) * sz;
            }
            out.add(new Plate(xs, zs, px, pz, 0, 1, ring, r));
        }
        return out;
    }

    /**
     * Ground at a point: the first non-air, fluid-free, solid block found up
     * to three blocks down from {@code ay - 0.5}, its looks and the light
     * above it. Null when nothing is found, the block lies too far below
     * {@code ay}, or the block has no usable texture.
     */
    public static Ground ground(ClientLevel world, double wx, double ay, double wz) {
        BlockPos c = BlockPos.m_274561_(wx, ay - 0.5, wz);
        BlockState cell = null;
        for (int d = 0; d < 3; d++) {
            BlockState s = world.m_8055_(c);
            if (!s.m_60795_() && s.m_60819_().m_76178_()
                    && s.m_60838_(world, c)) {
                cell = s;
                break;
            }
            c = c.m_7495_();
        }
        // This rejects blocks whose top lies more than 1.2 below ay. With ay = 64.0 the rows tried
        // are 63, 62 and 61; row 61 gives 62 < 62.8 and is refused.
        if (cell == null || c.m_123342_() + 1 < ay - 1.2) {
            return null;
        }
        // Looks depend only on the block state, so they are cached per state (misses too).
        Minecraft mc = Minecraft.m_91087_();
        // The containsKey check tells a cached null from an absent entry, so states without looks
        // are not rebuilt on every call. The tint is computed at the first position seen for a
        // state and reused everywhere after that.
        Looks l = LOOKS.get(cell);
        if (l == null && !LOOKS.containsKey(cell)) {
            l = looks(mc, world, cell, c);
            LOOKS.put(cell, l);
        }
        if (l == null) {
            return null;                               // untextured block: no ground
        }
        // Light is taken from the cell above the found block, not from the block itself.
        int light = LevelRenderer.m_109541_(world, c.m_7494_());
        return new Ground(l.top, l.side, l.rock, l.r, l.g, l.b, light);
    }

    /** What a block state looks like: top sprite, side sprite, rock sprite
     * and the top face's tint. */
    private record Looks(TextureAtlasSprite top, TextureAtlasSprite side,
                         TextureAtlasSprite rock, float r, float g, float b) {}
    private static final Map<BlockState, Looks> LOOKS = new HashMap<>();
    /** Drops the cached looks; cached sprites go stale when the atlas reloads. */
    static void forgetLooks() {
        LOOKS.clear();
    }
    private static Looks looks(Minecraft mc, ClientLevel world, BlockState cell,
                               BlockPos pos) {
        BakedModel m = mc.m_91289_().m_110910_(cell);
        // The fixed seed makes the chosen quads for a state the same on every call.
        RandomSource rnd = RandomSource.m_216335_(42L);
        List<BakedQuad> tops = m.getQuads(cell, Direction.UP, rnd, ModelData.EMPTY, null);
        List<BakedQuad> sides = m.getQuads(cell, Direction.NORTH, rnd, ModelData.EMPTY, null);
        if (tops.isEmpty())                        // no top face: nothing to skin
            return null;
        // Without a side quad the top sprite serves as the side too.
        TextureAtlasSprite top = tops.get(0).m_173410_();
        TextureAtlasSprite side = sides.isEmpty() ? top : sides.get(0).m_173410_();
        if (missing(top) || missing(side)) {
            return null;
        }
        // Without a tint the colour stays white, which unpacks to 1, 1, 1. For example, 0x80FF00
        // unpacks to about 0.502, 1, 0.
        int argb = 0xffffff;
        if (!tops.isEmpty() && tops.get(0).m_111304_()) {
            argb = mc.m_91298_().m_92577_(cell, world, pos, tops.get(0).m_111305_());
        }
        // Some blocks take their rock sprite from a fixed block instead of their own side.
        boolean byTag = cell.m_204336_(BlockTags.f_144274_)
                || cell.m_204336_(BlockTags.f_13029_);
        boolean byBlock = cell.m_60713_(Blocks.f_49994_)
                || cell.m_60713_(Blocks.f_50127_);
        TextureAtlasSprite rock = side;
        if (byTag || byBlock) {
            rock = mc.m_91289_().m_110910_(
                Blocks.f_50069_.m_49966_()).getParticleIcon(ModelData.EMPTY);
        }
        return new Looks(top, side, rock,
            ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
    }
    private static boolean missing(TextureAtlasSprite s) {
        return s.m_245424_().m_246162_().equals(
            MissingTextureAtlasSprite.m_118071_());
    }

    /** Draws each plate with the stance its pose gives; plates without their
     * own ground or height use the fallback ground and {@code baseY}. */
    public static void draw(VertexConsumer vc, Matrix4f m, Matrix3f n,
                            Ground fallback, List<Plate> prepared,
                            double camX, double baseY, double camZ, Pose pose) {
        for (Plate p : prepared) {
            // The pose is asked once per plate on every draw.
            Stance st = pose.of(p);
            if (st == null) {
                continue;
            }
            slab(vc, m, n, p.ground != null ? p.ground : fallback, p,
                camX, Double.isNaN(p.y) ? baseY : p.y, camZ, st);
        }
    }

    /** A tilted slab of crust: a top face leaning up by {@code lean} along the
     * forward direction ({@code fx}, {@code fz}), {@code width} wide and
     * {@code length} long (each side scaled by {@code quadBack} /
     * {@code quadFront}), with an underside {@code drop} below it, two end
     * cuts and a front rim. */
    public static void crust(VertexConsumer vc, Matrix4f m, Matrix3f n, Ground g,
                             double cx, double yTop, double cz,
                             double fx, double fz, double width, double length,
                             double drop, double lean,
                             double quadBack, double quadFront) {
        double cl = Math.cos(lean), sl = Math.sin(lean);
        // Local frame: forward (fx,fz), horizontal right (rx,rz).
        double rx = -fz, rz = fx;
        double half = width / 2.0;
        double tx = fx * cl, tty = sl, tz = fz * cl;       // top direction
        double nx = -fx * sl, nny = cl, nz = -fz * sl;     // top normal
        double[] b0 = {cx - rx * half, yTop - 0.25, cz - rz * half};
        double[] b1 = {cx + rx * half, yTop - 0.25, cz + rz * half};
        // Far corners are pulled in by 12% of the half width on each side, so the far edge is
        // narrower than the base.
        double[] t0 = {b1[0] + tx * length * quadFront - rx * half * 0.12,
                b1[1] + tty * length * quadFront,
                b1[2] + tz * length * quadFront - rz * half * 0.12};
        double[] t1 = {b0[0] + tx * length * quadBack + rx * half * 0.12,
                b0[1] + tty * length * quadBack,
                b0[2] + tz * length * quadBack + rz * half * 0.12};
        // Underside corners: pushed along the negative top normal.
        double[] b0n = hang(b0, nx, nny, nz, -drop);
        double[] b1n = hang(b1, nx, nny, nz, -drop);
        double[] t0n = hang(t0, nx, nny, nz, -drop * 0.7);
        double[] t1n = hang(t1, nx, nny, nz, -drop * 0.7);
        // One grid cell per started unit keeps the texture at one repeat per block unit. A width
        // of 2.3 gives 3 columns.
        int sx = Math.max(1, (int) Math.ceil(width));
        int sz = Math.max(1, (int) Math.ceil(length));
        sheet(vc, m, n, b0, b1, t0, t1, sx, sz, g.top, g.r, g.g, g.b, 0.72f, 1.00f, g.light,
                (float) nx, (float) nny, (float) nz);
        // The corners are given in swapped order so the underside faces the opposite way to the
        // top.
        sheet(vc, m, n, b1n, b0n, t1n, t0n, sx, sz, g.rock, 1f, 1f, 1f, 0.50f, 0.82f, g.light,
                (float) (-nx), (float) (-nny), (float) (-nz)); // underside
        sheet(vc, m, n, b0n, b0, t1, t1n, 1, sz, g.rock, 1f, 1f, 1f, 0.50f, 0.78f, g.light,
                (float) (-rx), 0f, (float) (-rz));   // left cut
        sheet(vc, m, n, b1, b1n, t0n, t0, 1, sz, g.rock, 1f, 1f, 1f, 0.50f, 0.78f, g.light,
                (float) (rx), 0f, (float) (rz));     // right cut
        sheet(vc, m, n, t1, t0, t0n, t1n, sx, 1, g.side, 1f, 1f, 1f, 0.74f, 0.90f, g.light,
                (float) (tx), (float) tty, (float) (tz)); // front rim
    }

    private static double[] hang(double[] p, double ax, double ay, double az, double d) {
        return new double[]{p[0] + ax * d, p[1] + ay * d, p[2] + az * d};
    }

    /** A rock from 12 corners (top 0-3, middle 4-7, bottom 8-11), rotated
     * about x, then z, then y, scaled by {@code s} and placed at the center. */
    static void rock(VertexConsumer vc, Matrix4f m, Matrix3f n, Ground g,
                     double cx, double cy, double cz, double s, double[][] c,
                     double ax, double ay, double az) {
        double[][] q = new double[12][];
        double ca = Math.cos(ax), sa2 = Math.sin(ax),
                cb = Math.cos(ay), sb = Math.sin(ay),
                cc = Math.cos(az), sc = Math.sin(az);
        for (int i = 0; i < 12; i++) {
            // The rotations are applied in the order x, then z, then y. c must hold 12 corners.
            double x = c[i][0], y = c[i][1] * ca - c[i][2] * sa2, z = c[i][1] * sa2 + c[i][2] * ca;
            double xr = x * cc - y * sc;
            double yr = x * sc + y * cc;
            q[i] = new double[]{cx + (xr * cb + z * sb) * s, cy + yr * s,
                cz + (-xr * sb + z * cb) * s};
        }
        rockFace(vc, m, n, q[0], q[1], q[2], q[3], g.top, g.r, g.g, g.b, 0.98f, 1.00f, g.light);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            rockFace(vc, m, n, q[4 + i], q[4 + j], q[j], q[i], g.side, 1f, 1f, 1f, 0.70f, 0.95f, g.light);
            rockFace(vc, m, n, q[8 + i], q[8 + j], q[4 + j], q[4 + i], g.rock, 1f, 1f, 1f, 0.40f, 0.72f, g.light);
        }
        // underside, darkest
        rockFace(vc, m, n, q[8], q[11], q[10], q[9], g.rock, 1f, 1f, 1f, 0.34f, 0.34f, g.light);
    }

    /** One flat quad with its normal taken from the edges a→b and a→d;
     * degenerate faces are skipped. */
    private static void rockFace(VertexConsumer vc, Matrix4f m, Matrix3f n,
                                 double[] a, double[] b, double[] c, double[] d,
                                 TextureAtlasSprite sp, float r, float g, float bb,
                                 float shadeA, float shadeB, int light) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
        float fx = (float) (uy * vz - uz * vy), fy = (float) (uz * vx - ux * vz),
                fz = (float) (ux * vy - uy * vx);
        // Faces whose edges collapse give a near-zero cross product and are dropped rather than
        // normalised. The winding of a, b, d decides which way the normal points.
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (fl < 1e-5f) {
            return;
        }
        sheet(vc, m, n, a, b, c, d, 1, 1, sp, r, g, bb, shadeA, shadeB, light,
                fx / fl, fy / fl, fz / fl);
    }

    /** One face as a su*sv grid of quads, each with the full 0..16 texture;
     * shade runs from {@code shadeA} at the a-b edge to {@code shadeB} at the
     * d-c edge. */
    public static void sheet(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             double[] a, double[] b, double[] c, double[] d,
                             int su, int sv, TextureAtlasSprite sp,
                             float r, float g, float bb, float shadeA, float shadeB,
                             int light, float fx, float fy, float fz) {
        for (int iv = 0; iv < sv; iv++) {
            float v0 = (float) iv / sv, v1 = (float) (iv + 1) / sv;
            // Shade is interpolated per row, so every cell in a row has the same shade along its
            // near and far edges.
            float sa = Mth.m_14179_(v0, shadeA, shadeB), sb = Mth.m_14179_(v1, shadeA, shadeB);
            for (int iu = 0; iu < su; iu++) {
                float u0 = (float) iu / su, u1 = (float) (iu + 1) / su;
                // Every cell maps the whole texture, so su and sv act as repeat counts. The v
                // range runs 16 to 0 from the a-b edge to the d-c edge.
                sheetVertex(vc, m, n, a, b, c, d, u0, v0, sp, 0, 16, r * sa, g * sa, bb * sa, light, fx, fy, fz);
                sheetVertex(vc, m, n, a, b, c, d, u1, v0, sp, 16, 16, r * sa, g * sa, bb * sa, light, fx, fy, fz);
                sheetVertex(vc, m, n, a, b, c, d, u1, v1, sp, 16, 0, r * sb, g * sb, bb * sb, light, fx, fy, fz);
                sheetVertex(vc, m, n, a, b, c, d, u0, v1, sp, 0, 0, r * sb, g * sb, bb * sb, light, fx, fy, fz);
            }
        }
    }

    /** Bilinear point of the a(0,0),b(1,0),c(1,1),d(0,1) sheet at (u,v). */
    private static void sheetVertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                                    double[] a, double[] b, double[] c, double[] d,
                                    float u, float v, TextureAtlasSprite sp,
                                    float p, float q, float r, float g, float bb,
                                    int light, float fx, float fy, float fz) {
        double[] pt = new double[3];
        for (int k = 0; k < 3; k++) {
            pt[k] = Mth.m_14139_(v, Mth.m_14139_(u, a[k], b[k]), Mth.m_14139_(u, d[k], c[k]));
        }
        vertex(vc, m, n, pt[0], pt[1], pt[2], r, g, bb, sp.m_118367_(p), sp.m_118393_(q), light, fx, fy, fz);
    }

    private static void slab(VertexConsumer vc, Matrix4f m, Matrix3f n, Ground g,
                             Plate p, double camX, double baseY, double camZ, Stance st) {
        // Corners turn about the anchor and are pulled inward by the stance,
        // with the distance floored at 0.3.
        double[] cx = new double[4], cz = new double[4], cy = new double[4];
        double cs = Math.cos(st.turn), sn = Math.sin(st.turn);
        double dl = Math.hypot(p.cx - camX, p.cz - camZ);
        // Slope runs along the direction from the anchor to the plate center.
        double dx = dl < 1e-4 ? 1.0 : (p.cx - camX) / dl;
        double dz = dl < 1e-4 ? 0.0 : (p.cz - camZ) / dl;
        for (int i = 0; i < 4; i++) {
            double ox = p.xs[i] - camX, oz = p.zs[i] - camZ;
            double rx = ox * cs - oz * sn, rz = ox * sn + oz * cs;    // turn
            // The divisor is floored at 0.30 so that corners near the anchor do not divide by a
            // tiny distance. For example, inward 0.5 at distance 5 gives keep 0.9, a 10% pull
            // toward the anchor.
            double keep = 1.0 - st.inward / Math.max(0.30, Math.hypot(rx, rz));
            cx[i] = camX + rx * keep;
            cz[i] = camZ + rz * keep;
            // Slope is measured on the unturned, unpulled corners, so turn and inward never change
            // the tilt. The extra 0.012 keeps the top off the exact base height.
            cy[i] = baseY + 0.012 + st.lift
                    + st.slope * ((p.xs[i] - p.cx) * dx + (p.zs[i] - p.cz) * dz);
        }
        double ccx = (cx[0] + cx[1] + cx[2] + cx[3]) / 4.0,
                ccz = (cz[0] + cz[1] + cz[2] + cz[3]) / 4.0;
        float shade = st.shade;
        for (int i = 3; i >= 0; i--) {         // top face
            // Corner offsets are clamped to ±0.5, so UVs stay between 0.5 and 15.5 around the
            // texture center. A corner 0.3 from the center samples 8 + 4.5 = 12.5.
            double du = Mth.m_14008_(cx[i] - ccx, -0.5, 0.5);
            double dv = Mth.m_14008_(cz[i] - ccz, -0.5, 0.5);
            vertex(vc, m, n, cx[i], cy[i], cz[i], g.r * shade, g.g * shade, g.b * shade,
                    g.top.m_118367_(8 + du * 15), g.top.m_118393_(8 + dv * 15), g.light, 0, 1, 0);
        }
        // Side faces reach down to just below the base height.
        double bottom = baseY - 0.06;
        float dim = shade * 0.7f;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double ex = cx[j] - cx[i], ez = cz[j] - cz[i];
            double el = Math.sqrt(ex * ex + ez * ez);
            if (el < 1e-4) continue;
            float nx = (float) (ez / el), nz = (float) (-ex / el);
            // UVs follow the actual edge length and drop height.
            double dropTop = Math.min(1.0, cy[i] - bottom);
            double dropBot = Math.min(1.0, cy[j] - bottom);
            // Side u follows the edge length at 16 per unit, capped at one texture width. A 0.6
            // edge ends at u 9.6.
            float uEnd = (float) Math.min(16, el * 16);
            float vTop = 5f, vBot = (float) Math.min(16, 5f + dropTop * 16),
                    vBot2 = (float) Math.min(16, 5f + dropBot * 16);
            vertex(vc, m, n, cx[i], cy[i], cz[i], dim, dim, dim,
                    g.side.m_118367_(0), g.side.m_118393_(vTop), g.light, nx, 0, nz);
            vertex(vc, m, n, cx[j], cy[j], cz[j], dim, dim, dim,
                    g.side.m_118367_(uEnd), g.side.m_118393_(vTop), g.light, nx, 0, nz);
            vertex(vc, m, n, cx[j], bottom, cz[j], dim * 0.6f, dim * 0.6f, dim * 0.6f,
                    g.side.m_118367_(uEnd), g.side.m_118393_(vBot2), g.light, nx, 0, nz);
            vertex(vc, m, n, cx[i], bottom, cz[i], dim * 0.6f, dim * 0.6f, dim * 0.6f,
                    g.side.m_118367_(0), g.side.m_118393_(vBot), g.light, nx, 0, nz);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               double x, double y, double z,
                               float r, float g, float b, float u, float v,
                               int light, float nx, float ny, float nz) {
        // Colours are clamped because a stance shade above 1 can push the products past 1.
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(Mth.m_14036_(r, 0, 1), Mth.m_14036_(g, 0, 1), Mth.m_14036_(b, 0, 1), 1.0f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }
}

/*
 * Animates and draws the ground effects of the colossus's earth strikes on the client. On each
 * entity-stage render, every active colossus has its own Lift caught up tick by tick through step.
 * Step wakes cells around the charge aim, eases their heights and spawns particles. Each form-0
 * strike then gets a Blow filled once by look, and lifted cells, the heave line, columns, rubble,
 * crown slabs and plate rings are drawn into a private earth buffer. A separate weather-stage or
 * late-world pass draws dark footprints and discs into a second buffer. When a great strike is
 * looked at, the charged Lift moves from ClientColossus.lift to Strike.earth, so the two share
 * state.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusAttackState;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.siegebreaker.client.SiegebreakerEarth;
import com.example.mymod.siegebreaker.client.SiegebreakerEarth.Ground;
import com.example.mymod.siegebreaker.client.SiegebreakerEarth.Plate;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side ground effects for the colossus's earth strikes: cells of
 * terrain lifted while a strike charges, the heave that runs out to where it
 * lands, the column and rubble of a plain slam, the crown and rings of a great
 * one, and the dark marks left under all of them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusEarth {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private ColossusEarth() {}

    /**
     * Render type for all textured earth geometry; every vertex written through face, chunk and
     * shard ends up in this buffer.
     */
    private static final RenderType EARTH = RenderType.m_110458_(InventoryMenu.f_39692_);

    /**
     * Exists only to reach RenderType's protected state constants from a subclass; its constructor
     * is only the super call and nothing here constructs it.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload,
                      Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        // Untextured coloured quads for the dark marks left on the ground.
        static RenderType soot() {
            // QUADS mode means every four vertices form one quad: darkOf writes exactly four per
            // cell and disc writes eight per sector, so both stay aligned.
            return RenderType.m_173215_("fantasyweapons_colossus_earth_dark",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110669_(f_110119_)
                            .m_110691_(false));
        }
    }

    /**
     * Must be initialised before BUFFERS, because static fields run in textual order and Map.of
     * rejects a null key.
     */
    private static final RenderType SOOT = Types.soot();
    // Own buffers, so the earth and its dark marks are flushed on their own.
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(
                    SOOT, new BufferBuilder(32768),
                    EARTH, new BufferBuilder(262144)),
                    new BufferBuilder(256));

    // Near-black tint of the marks left on the ground.
    private static final float[] DARK = {0.05F, 0.04F, 0.035F};

    // Timing of a plain slam's column, in ticks after landing: how long it
    // takes to come up, how long it holds, and how long it takes to sink.
    private static final double COLUMN_UP = 5.0;
    /**
     * Counted from landing, not from the end of COLUMN_UP: the column starts sinking 34 ticks
     * after landing (plus twice a shard's delay in shard), and crumble and the dark disc key off
     * the same value.
     */
    private static final double COLUMN_HOLD = 34.0;
    /**
     * Sinking is spread over 42 ticks, so a plain column is fully down 76 ticks after landing plus
     * its delay; crumble stops at the same 76.
     */
    private static final double COLUMN_DOWN = 42.0;

    /**
     * Deterministic value in [0, 1): the fractional part of a scaled sine of the inputs. The same
     * (a, b, m) always gives the same result, so a cell rebuilt later keeps its shape. m picks an
     * independent channel: 1–2 corner jitter, 3–6 piece traits, 7–8 corner depths, 9 wake order,
     * and row 11 is used by the dust puffs.
     */
    private static double hash(int a, int b, int m) {
        double v = Math.sin(a * 12.9898 + b * 78.233 + m * 37.719) * 43758.5453;
        return v - Math.floor(v);
    }

    // Lattice spacing. Each corner is jittered by its own hash, so
    // neighbouring cells share their corners.
    private static final double CELL = 3.4;

    /**
     * World x, z of lattice corner (u, v). Each coordinate moves up to a quarter cell either way
     * (±0.85). The point is then turned by TURN about the origin. Example: u = 1, v = 0 with both
     * hashes 0.5 gives (3.4, 0), which turns to about (3.12, 1.36). The jitter depends only on (u,
     * v), so adjacent cells compute the same shared corner.
     */
    private static double[] vertex(int u, int v) {
        double x = u * CELL + (hash(u, v, 1) - 0.5) * CELL * 0.5;
        double z = v * CELL + (hash(u, v, 2) - 0.5) * CELL * 0.5;
        // The jittered lattice is turned by TURN.
        double c = Math.cos(TURN);
        double s = Math.sin(TURN);
        return new double[] {x * c - z * s, x * s + z * c};
    }

    /**
     * Read inside vertex at call time, so its place after that method does not matter; wake undoes
     * the same rotation with -TURN to find the cell under a point.
     */
    private static final double TURN = 0.41;

    /**
     * One four-sided cell of lifted ground: a top, a band of sides and a
     * tapered underside, drawn from twelve corner offsets.
     */
    static final class Piece {
        /**
         * Cell centre (the corner average from piece) and the ground height there; corners are
         * offsets from this point, and y is replaced by the drawn height in chunk.
         */
        final double x, y, z;
        final double[][] corners;       // 12: 4 top, 4 middle, 4 bottom
        /**
         * World x, z of the top corners after pulling them slightly inward. darkOf draws the
         * footprint from these, and stirring starts its smoke at them.
         */
        final double[] footX = new double[4];
        final double[] footZ = new double[4];
        final Ground ground;
        final BlockState state;
        /**
         * Per-cell hashes in [0, 1), fixed by lattice position. They scale peak height and the
         * three tumble angles in drawLift, and stagger sets how early the cell drops in height.
         */
        final double weight, stagger, twist, tilt;
        /**
         * Tick the cell began rising; height eases in over 36 ticks from here.
         */
        double riseAt;
        /**
         * NaN while the cell is held up. Otherwise it is the tick the fall began: height fades
         * over 11 ticks from then, and step removes the cell 13 ticks later.
         */
        double fallAt = Double.NaN;
        /**
         * Current eased height, moved by step a tenth of the way toward the peak each tick.
         */
        double target;

        Piece(int u, int v, double x, double y, double z, Ground ground, BlockState state) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.ground = ground;
            this.state = state;
            this.weight = hash(u, v, 3);
            this.stagger = hash(u, v, 4);
            this.twist = hash(u, v, 5);
            this.tilt = hash(u, v, 6);

            corners = new double[12][];
            double[][] c = new double[][] {
                    vertex(u, v), vertex(u + 1, v), vertex(u + 1, v + 1), vertex(u, v + 1)
            };
            // The bottom is offset and sized by the cell's own hashes, so no
            // two cells hang the same way.
            double jx = (weight - 0.5) * 1.2;
            // Ranges: bottom offset jx, jz ±0.6, span 0.7 to 1.3, thick 2.4 to 5.0, lean 0.26 to
            // 0.56.
            double jz = (stagger - 0.5) * 1.2;
            double span = 0.7 + twist * 0.6;
            double thick = 2.4 + tilt * 2.6;
            double lean = 0.26 + weight * 0.3;
            for (int i = 0; i < 4; i++) {
                double ox = c[i][0] - x;
                double oz = c[i][1] - z;
                // Top corners move 0.07 closer to the centre along their own line. The distance is
                // floored at 0.3 so a corner almost on the centre cannot blow up the ratio.
                // Example d = 2: nx = 0.965.
                double d = Math.max(0.3, Math.sqrt(ox * ox + oz * oz));
                double nx = 1.0 - 0.07 / d;
                footX[i] = x + ox * nx;
                footZ[i] = z + oz * nx;
                corners[i] = new double[] {ox * nx, 0, oz * nx};
                // Middle ring keeps 97% of the corner offset and hangs span times 0.85 to 1.15
                // below the top.
                double pull = 0.85 + 0.3 * hash(u + i, v, 7);
                corners[4 + i] = new double[] {ox * 0.97, -span * pull, oz * 0.97};
                // Bottom ring shrinks toward the centre by lean, is shifted by jx, jz, and sits
                // span plus 0.8 to 1.2 of thick below the top, giving a tapered underside.
                corners[8 + i] = new double[] {ox * lean + jx, -span - thick * (0.8 + 0.4 * hash(u, v + i, 8)), oz * lean + jz};
            }
        }
    }

    /** Cells lifted by one colossus, keyed by lattice cell. */
    static final class Lift {
        /**
         * Keyed by key(u, v), so a cell is held at most once, and wake skips keys already present.
         */
        final Map<Long, Piece> pieces = new HashMap<>();
        // Cells already tried that had no ground to lift.
        final Set<Long> nothing = new HashSet<>();
        /**
         * NaN while the Lift still belongs to a charging colossus. look copies the strike's
         * release and land times when a great strike takes it over, and that switches height onto
         * its thrown path.
         */
        double release = Double.NaN;
        double land = Double.NaN;
        /**
         * Last tick stepped; Long.MIN_VALUE means never stepped, which onEntities resets to one
         * tick behind.
         */
        long stepped = Long.MIN_VALUE;
    }

    /** Everything about one strike's crater, worked out once. */
    static final class Blow {
        /**
         * Set by look on the first frame at or after release, when the other fields are filled;
         * step, dust and drawDark skip Blows not yet looked.
         */
        boolean looked;
        /**
         * Keeps burst from running more than once for a strike.
         */
        boolean landed;
        /**
         * Crater point on the ground; arrive can move it onto a struck entity before a plain
         * slam's column is built.
         */
        double x, y, z;
        Ground ground;
        BlockState state;
        /**
         * Set only for great strikes: the field taken over from the colossus.
         */
        Lift lift;
        /**
         * 3.0 for a plain slam, or the charged radius for a great one.
         */
        double radius;
        List<Plate> line = List.of();
        /**
         * Start of the heave line, 12 blocks out from the colossus centre toward the strike, and
         * its length from there to the crater.
         */
        double fromX, fromZ, length;
        /**
         * Filled by arrive for plain slams only: index 0 is the solid column, then six pointed
         * spikes.
         */
        final List<Shard> shards = new ArrayList<>();
        List<Plate> rubble = List.of();
        /**
         * Parallel lists: plate ring i and the radius it was laid at, which sets when it heaves.
         */
        final List<List<Plate>> wave = new ArrayList<>();
        final List<Double> waveAt = new ArrayList<>();
        final List<Slab> crown = new ArrayList<>();
    }

    private static final class Shard {
        // Six-sided rings from the base up, as offsets from the base point.
        final double[][][] ring;
        /**
         * Base point and full height; ring points are offsets from (ox, oy, oz).
         */
        final double ox, oy, oz, height;
        /**
         * Height fraction of each ring. The first sits 0.2 of the height below the base, so the
         * bottom is buried, and the last is at full height.
         */
        private static final double[] STAGE = {-0.2, 0.2, 0.52, 0.8, 1.0};
        /**
         * Ticks after landing before this shard starts to rise; shard doubles it for the start of
         * sinking.
         */
        final double radius, delay;
        /**
         * True only for the main column, which gets a cap and a side-textured top band.
         */
        final boolean solid;

        Shard(Random rnd, double x, double y, double z, double height, double radius, double lean,
              double spin, boolean solid, double delay) {
            this.ox = x;
            this.oy = y;
            this.oz = z;
            this.height = height;
            this.radius = radius;
            this.solid = solid;
            this.delay = delay;
            // A solid column keeps a wide top; the others taper to a point.
            double[] swell = solid
                    ? new double[] {1.25, 1.02, 0.86, 0.72, 0.62}
                    : new double[] {1.25, 1.0, 0.66, 0.34, 0.07};
            ring = new double[STAGE.length][6][];
            // Splits lean into x and z parts along the spin angle.
            double ll = Math.cos(spin) * lean;
            double lq = Math.sin(spin) * lean;
            for (int t = 0; t < STAGE.length; t++) {
                double a = t * 0.13;                // each ring turned a little further
                for (int k = 0; k < 6; k++) {
                    // Six corners a sixth of a turn apart, each jittered by up to a fifth of that
                    // step, plus the ring's own twist.
                    double yaw = (k + (rnd.nextDouble() - 0.5) * 0.4) * ((float) Math.PI * 2F) / 6.0 + a;
                    // Radius varies 16% either way around the ring's swell value.
                    double r = radius * swell[t] * (0.84 + rnd.nextDouble() * 0.32);
                    // Leans toward the spin direction, more the higher the ring.
                    double lag = Math.max(0.0, STAGE[t]);
                    // Lean grows with the square of the ring fraction: the top ring is offset by
                    // the full lean, the 0.52 ring by about 0.27 of it, and the buried ring not at
                    // all. The top ring's height jitters by ±0.35 radius for a ragged top; the
                    // others by ±0.15.
                    ring[t][k] = new double[] {
                            Math.cos(yaw) * r + ll * lag * lag,
                            STAGE[t] * height + (t == STAGE.length - 1
                                    ? (rnd.nextDouble() - 0.5) * 0.7 * radius
                                    : (rnd.nextDouble() - 0.5) * 0.3),
                            Math.sin(yaw) * r + lq * lag * lag};
                }
            }
        }
    }

    // Overshooting ease from 0 to 1.
    private static double burstUp(double t) {
        // Zero at or before 0, so callers treat a non-positive result as not started.
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        double c = 1.5, u = t - 1.0;
        // Back-style ease-out: it passes 1 before t ends and settles back. Example t = 0.8: u =
        // -0.2, so 1 + 2.5·(-0.008) + 1.5·0.04 = 1.04.
        return 1.0 + (c + 1.0) * u * u * u + c * u * u;
    }

    /**
     * Smoothstep over [0, 1] with flat ends: 0.5 maps to 0.5 and 0.25 to about 0.156. Callers pass
     * (t − start) / span to get an eased ramp.
     */
    private static double smooth(double t) {
        double c = Mth.m_14008_(t, 0.0, 1.0);
        return c * c * (3.0 - 2.0 * c);
    }

    /**
     * u goes in the high 32 bits and v in the low 32. Masking v keeps a negative v from
     * sign-extending over u, so (0, -1) and (-1, -1) get different keys.
     */
    private static long key(int u, int v) {
        return (long) u << 32 ^ (v & 0xffffffffL);
    }

    /** The cell at (u, v), or null where it has no ground to lift. */
    private static Piece piece(ClientLevel level, int u, int v, double near) {
        double[] c0 = vertex(u, v);
        double[] c1 = vertex(u + 1, v);
        double[] c2 = vertex(u + 1, v + 1);
        double[] c3 = vertex(u, v + 1);
        // Height sample, ground and block under it are all taken at the average of the four
        // jittered corners.
        double cx = (c0[0] + c1[0] + c2[0] + c3[0]) / 4.0;
        double cz = (c0[1] + c1[1] + c2[1] + c3[1]) / 4.0;
        // Searches within 14 blocks of near, the aim's height, and over water falls back to the
        // terrain floor.
        double top = groundOrSea(level, cx, cz, near, 14);
        if (Double.isNaN(top)) return null;
        Ground ground = rock(level, cx, top, cz);
        if (ground == null) return null;
        // Block half a unit under the top; stirring sheds its particles from the cell.
        return new Piece(u, v, cx, top, cz, ground, level.m_8055_(BlockPos.m_274561_(cx, top - 0.5, cz)));
    }

    /**
     * Adds up to {@code tries} new cells within reach of a point, nearest
     * first with some jitter, all rising from time {@code t}.
     */
    private static void wake(ClientLevel level, Lift lift, Vec3 at, double reach, double t, int tries) {
        // Undoes the lattice rotation to find the unjittered cell (u0, v0) the point falls in.
        double c = Math.cos(-TURN), s = Math.sin(-TURN);
        int u0 = Mth.m_14107_((at.f_82479_ * c - at.f_82481_ * s) / CELL);
        int v0 = Mth.m_14107_((at.f_82479_ * s + at.f_82481_ * c) / CELL);
        // Scans a square one cell wider than reach needs on each side. Example reach 10: near =
        // ceil(10 / 3.4) + 1 = 4, a 9 by 9 block of cells.
        int near = (int) Math.ceil(reach / CELL) + 1;
        List<double[]> found = new ArrayList<>();
        for (int u = u0 - near; u <= u0 + near; u++) {
            for (int v = v0 - near; v <= v0 + near; v++) {
                long k = key(u, v);
                // Cells already lifted or known to be empty are skipped, so repeat calls only add
                // new cells.
                if (lift.pieces.containsKey(k) || lift.nothing.contains(k)) continue;
                double[] c0 = vertex(u, v);
                double[] c1 = vertex(u + 1, v + 1);
                // Centre taken as the midpoint of two opposite corners, not the four-corner
                // average that piece uses.
                double dx = (c0[0] + c1[0]) / 2.0 - at.f_82479_;
                double dy = (c0[1] + c1[1]) / 2.0 - at.f_82481_;
                double d = Math.hypot(dx, dy);
                if (d > reach) continue;
                // Sort key adds up to 3.5 of per-cell jitter, so the lifted area grows raggedly
                // instead of as a clean circle.
                found.add(new double[] {d + hash(u, v, 9) * 3.5, u, v});
            }
        }
        found.sort((p, q) -> Double.compare(p[0], q[0]));
        // Only the first tries candidates are probed per call, and empty ones still use up a try,
        // which bounds the ground searches per tick.
        for (int i = 0; i < Math.min(tries, found.size()); i++) {
            int u = (int) found.get(i)[1];
            int v = (int) found.get(i)[2];
            Piece piece = piece(level, u, v, at.f_82480_);
            if (piece == null) {
                lift.nothing.add(key(u, v));
                continue;
            }
            piece.riseAt = t;
            lift.pieces.put(key(u, v), piece);
        }
    }

    /**
     * Advances one colossus by one whole tick t. It first grows and eases its own Lift from the
     * current charge, then runs the per-tick particle work for every looked-at form-0 strike.
     * onEntities calls it once per tick in order, so the 0.1 easing and particle counts are per
     * tick.
     */
    private static void step(ClientLevel level, ColossusRenderer.ClientColossus col, double t) {
        Lift lift = col.lift;
        // winding needs an active charge of form 0 with an aim; without it, every held cell starts
        // falling this tick.
        boolean winding = !Double.isNaN(col.chargeStart) && col.chargeForm == 0 && col.aim != null;
        double charged = winding ? t - col.chargeStart : 0.0;
        double size = winding ? ColossusAttackState.charge((long) charged) : 0.0;
        // Reach grows linearly from 4 at 10 ticks of charge to 10 at 20, then follows the charged
        // radius. Example 15 ticks: 4 + 6·5/10 = 7. Below 10 ticks wake is not called.
        double reach = charged < 20 ? 4.0 + 6.0 * (charged - 10) / 10.0 : ColossusAttackState.radius(size);
        // At most four new cells per tick.
        if (winding && charged >= 10) wake(level, lift, col.aim, reach, t, 4);

        // Iterator, so cells can be removed during the pass.
        Iterator<Piece> it = lift.pieces.values().iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            double d = winding ? Math.hypot(p.x - col.aim.f_82479_, p.z - col.aim.f_82481_) : 0.0;
            // Cells more than 2.5 beyond reach start falling, and so do all cells once charging
            // stops; the NaN check keeps the first fall time.
            if (!winding || d > reach + 2.5) {
                if (Double.isNaN(p.fallAt)) p.fallAt = t;
            } else if (!Double.isNaN(p.fallAt)) {
                // Back inside the field: rise again instead of falling.
                p.fallAt = Double.NaN;
                // riseAt 18 ticks back puts the 36-tick rise ease at its midpoint, 0.5, instead of
                // restarting it from zero.
                p.riseAt = t - 18;
            }
            // Dropped 13 ticks after the fall began, two ticks after the 11-tick fade reaches
            // zero.
            if (!Double.isNaN(p.fallAt) && t - p.fallAt > 13) {
                it.remove();
                continue;
            }
            // Eases toward a height set by the charge, the distance from the
            // aim and the cell's own weight.
            double peak = (1.6 + 9.0 * size) * (1.0 - 0.45 * Mth.m_14008_(d / Math.max(1.0, reach), 0.0, 1.0))
                    * (0.7 + 0.6 * p.weight);
            // Covers a tenth of the gap each tick, so about 65% of a change is made in ten ticks.
            p.target += (peak - p.target) * 0.1;
        }

        if (winding) stirring(level, lift, col.aim, charged, t);

        for (ColossusRenderer.Strike s : col.strikes) {
            if (s.form != 0 || s.earth == null || !s.earth.looked) continue;
            Blow b = s.earth;
            heaveDust(level, s, b, t);
            // burst shows only if landing is caught within 8 ticks. A landing skipped past, for
            // example after the 40-tick jump in onEntities, is marked landed without the dust.
            if (!b.landed && t >= s.land) {
                b.landed = true;
                if (t - s.land < 8) burst(level, s, b);
            }
            crumble(level, s, b, t);
        }
    }

    private static void stirring(ClientLevel level, Lift lift, Vec3 at, double charged, double t) {
        RandomSource rnd = level.f_46441_;
        // Nothing lifted yet: a little dust around the aim.
        if (lift.pieces.isEmpty()) {
            // Two particles per tick at random points within 2.5 of the aim, skipped where top
            // finds no ground.
            for (int i = 0; i < 2; i++) {
                double ang = rnd.m_188500_() * ((float) Math.PI * 2F);
                double d = rnd.m_188500_() * 2.5;
                double x = at.f_82479_ + Math.cos(ang) * d;
                double z = at.f_82481_ + Math.sin(ang) * d;
                double y = top(level, x, z, at.f_82480_);
                if (Double.isNaN(y)) continue;
                BlockState s = level.m_8055_(BlockPos.m_274561_(x, y - 0.5, z));
                if (s.m_60795_()) continue;
                level.m_7106_(flake(s), x, y + 0.05, z, 0, 0.14, 0);
            }
            return;
        }
        // A few rising cells shed grit from their undersides.
        int n = 0;
        for (Piece p : lift.pieces.values()) {
            // At most five cells per tick; falling cells are skipped, and each other cell has a
            // 12% chance, taken in map order.
            if (n >= 5 || !Double.isNaN(p.fallAt) || rnd.m_188500_() > 0.12) continue;
            double h = height(p, lift, t);
            // Cells still near the ground shed nothing.
            if (h < 0.15) continue;
            n++;
            // A random bottom corner sheds a slow falling flake. 35% of the time smoke also rises
            // from the matching top corner, drifting toward the centre.
            int i = rnd.m_188503_(4);
            double[] c = p.corners[8 + i];
            level.m_7106_(flake(p.state), p.x + c[0], p.y + h + c[1], p.z + c[2],
                    0, -0.05, 0);
            if (rnd.m_188500_() < 0.35) {
                level.m_7106_(ParticleTypes.f_123759_, p.footX[i], p.y + 0.1, p.footZ[i],
                        (p.x - p.footX[i]) * 0.01, 0.018, (p.z - p.footZ[i]) * 0.01);
            }
        }
    }

    // Dust thrown up just behind the head of the heave.
    private static void heaveDust(ClientLevel level, ColossusRenderer.Strike s, Blow b, double t) {
        // Only before landing, and only for strikes that have a heave line.
        if (b.line.isEmpty() || t > s.land) return;
        double head = headOf(s, b, t);
        // muster is the heave speed in blocks per tick; dust falls within one tick of travel
        // behind the head, at least 4 blocks.
        double muster = b.length / Math.max(1.0, s.land - s.release);
        double trail = Math.max(4.0, muster);
        double fx = b.x - b.fromX, fz = b.z - b.fromZ;
        double len = Math.max(0.01, b.length);
        // Unit vector along the line; (-uz, ux) is sideways, and each particle is pushed away from
        // the line in proportion to its ±1.5 offset.
        double ux = fx / len, uz = fz / len;
        for (int i = 0; i < 7; i++) {
            double d = head - level.f_46441_.m_188500_() * trail;
            double side = (level.f_46441_.m_188500_() - 0.5) * 3.0;
            double x = b.fromX + ux * d - uz * side;
            double z = b.fromZ + uz * d + ux * side;
            double y = top(level, x, z, b.y);
            if (Double.isNaN(y)) continue;
            BlockState g = level.m_8055_(BlockPos.m_274561_(x, y - 0.5, z));
            if (!g.m_60795_()) {
                level.m_7106_(flake(g), x, y + 0.1, z,
                        -uz * side * 0.04, 0.2, ux * side * 0.04);
            }
            // Smoke on every third sample, three per tick.
            if (i % 3 == 0) {
                level.m_7106_(ParticleTypes.f_123759_, x, y + 0.1, z, 0, 0.03, 0);
            }
        }
    }

    // The burst of dust when a strike lands; a great strike also shakes the view.
    private static void burst(ClientLevel level, ColossusRenderer.Strike s, Blow b) {
        if (b.state == null || b.state.m_60795_()) return;
        RandomSource rnd = level.f_46441_;
        ParticleOptions dust = flake(b.state);
        // Great strike: 160 samples across the crater. The square root of a uniform value spreads
        // them evenly over the disc's area. Then the view shakes at the crater centre.
        if (s.great) {
            for (int i = 0; i < 160; i++) {
                double ang = rnd.m_188500_() * ((float) Math.PI * 2F);
                double d = Math.sqrt(rnd.m_188500_()) * b.radius;
                double px = b.x + Math.cos(ang) * d;
                double pz = b.z + Math.sin(ang) * d;
                double ty = top(level, px, pz, b.y);
                if (Double.isNaN(ty)) continue;
                double speed = 0.25 + rnd.m_188500_() * 0.45;
                level.m_7106_(dust, px, ty + 0.1, pz, Math.cos(ang) * 0.2, speed, Math.sin(ang) * 0.2);
                if (i % 3 == 0) level.m_7106_(ParticleTypes.f_123759_, px, ty + 0.2, pz, Math.cos(ang) * 0.14, 0.03, Math.sin(ang) * 0.14);
            }
            ColossusReverence.shake(new Vec3(b.x, b.y, b.z));
        } else {
            // Plain slam: 60 particles in a ring 2.5 to 6 blocks out, all at the crater height
            // with no ground search.
            for (int i = 0; i < 60; i++) {
                double ang = rnd.m_188500_() * ((float) Math.PI * 2F);
                double d = 2.5 + rnd.m_188500_() * 3.5;
                level.m_7106_(dust, b.x + Math.cos(ang) * d, b.y + 0.2, b.z + Math.sin(ang) * d,
                        Math.cos(ang) * 0.22, 0.3 + rnd.m_188500_() * 0.5, Math.sin(ang) * 0.22);
                if (i % 3 == 0) level.m_7106_(ParticleTypes.f_123759_, b.x + Math.cos(ang) * d, b.y + 0.2, b.z + Math.sin(ang) * d,
                        Math.cos(ang) * 0.1, 0.05, Math.sin(ang) * 0.1);
            }
        }
    }

    // Grit falling off a plain slam's column while it sinks back.
    private static void crumble(ClientLevel level, ColossusRenderer.Strike s, Blow b, double t) {
        double lt = t - s.land;
        if (s.great || b.shards.isEmpty()) return;
        // Only while the column sinks, 34 to 76 ticks after landing.
        if (lt < COLUMN_HOLD || lt > COLUMN_HOLD + COLUMN_DOWN || b.state == null) return;
        // Index 0 is the solid column that arrive builds first.
        Shard column = b.shards.get(0);
        // Flakes come from the block 1.5 below the crater surface, not from the Blow's saved
        // state.
        ParticleOptions slag = flake(level.m_8055_(BlockPos.m_274561_(b.x, b.y - 1.5, b.z)));
        double settle = smooth((lt - COLUMN_HOLD) / COLUMN_DOWN);
        // Particles spawn on the column's base radius, at heights up to what still stands above
        // ground, never less than 0.5.
        double tall = column.height * (1.0 - settle);
        for (int j = 0; j < 4; j++) {
            double ang = level.f_46441_.m_188500_() * ((float) Math.PI * 2F);
            level.m_7106_(slag, b.x + Math.cos(ang) * column.radius,
                    b.y + level.f_46441_.m_188500_() * Math.max(0.5, tall),
                    b.z + Math.sin(ang) * column.radius, Math.cos(ang) * 0.05, -0.02, Math.sin(ang) * 0.05);
        }
        if (level.f_46441_.m_188500_() < 0.5) {
            level.m_7106_(ParticleTypes.f_123759_, b.x, b.y + 0.3, b.z, 0, 0.03, 0);
        }
    }

    // The ground surface near a point, or, over water, the floor under it.
    private static double groundOrSea(ClientLevel level, double x, double z, double foot, double drop) {
        // Takes the shared surface search within drop of foot first. Only if that fails and the
        // terrain reports water here is the terrain floor used, and only within drop of foot.
        // Example: foot 62, floor 50, drop 14 is accepted.
        double y = SiegebreakerEarth.surface(level, x, z, foot, drop);
        if (!Double.isNaN(y)) return y;
        if (!ColossusTerrain.INSTANCE.water(x, z)) return Double.NaN;
        double floor = ColossusTerrain.INSTANCE.ground(x, z);
        return Math.abs(floor - foot) <= drop ? floor : Double.NaN;
    }

    // Block dust for blocks without fluid, a plain particle for the rest.
    private static ParticleOptions flake(BlockState state) {
        return state.m_60819_().m_76178_()
                ? new BlockParticleOption(ParticleTypes.f_123794_, state)
                : ParticleTypes.f_123796_;
    }

    /**
     * Ground used to texture a cell, slab or plate at a point; null where none is found.
     */
    private static Ground rock(ClientLevel level, double x, double y, double z) {
        Ground g = SiegebreakerEarth.ground(level, x, y, z);
        if (g != null) return g;
        if (!ColossusTerrain.INSTANCE.water(x, z)) return null;
        // Over water, take the ground of the first solid dry block below.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        // Walks down one block at a time to the level's reported lower limit, testing each block.
        while (at.m_123342_() > level.m_141937_()) {
            BlockState state = level.m_8055_(at);
            if (state.m_60819_().m_76178_()
                    && state.m_60838_(level, at)) {
                // Ground is sampled at the top face of the block found.
                return SiegebreakerEarth.ground(level, x, at.m_123342_() + 1.0, z);
            }
            at.m_122184_(0, -1, 0);
        }
        return null;
    }

    /**
     * NaN where the level's chunk check at x, z fails. Otherwise it returns the ground within 12
     * of near, else the heightmap height if it is more than one above the level's lower limit.
     */
    private static double top(ClientLevel level, double x, double z, double near) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        if (!level.m_7232_(SectionPos.m_123171_(bx), SectionPos.m_123171_(bz))) {
            return Double.NaN;
        }
        double below = groundOrSea(level, x, z, near, 12);
        if (!Double.isNaN(below)) return below;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        return y > level.m_141937_() + 1 ? y : Double.NaN;
    }

    /**
     * Fills a Blow once, on the first frame at or after the strike's release: crater point, ground
     * and radius. A great strike also gets the inherited Lift, the wave rings, the crown and the
     * heave line.
     */
    private static void look(ClientLevel level, ColossusRenderer.ClientColossus col,
                             ColossusRenderer.Strike s, Blow b, ColossusGait.Pose pose) {
        b.looked = true;
        b.x = s.at.f_82479_;
        b.z = s.at.f_82481_;
        b.y = top(level, s.at.f_82479_, s.at.f_82481_, s.at.f_82480_);
        // Falls back to the strike's own y so later maths never sees NaN.
        if (Double.isNaN(b.y)) b.y = s.at.f_82480_;
        b.state = level.m_8055_(BlockPos.m_274561_(b.x, b.y - 0.5, b.z));
        b.ground = rock(level, b.x, b.y, b.z);
        b.radius = s.great ? ColossusAttackState.radius(s.charge) : 3.0;
        if (s.great) {
            b.lift = col.lift;
            // The charged field now belongs to this strike; the colossus starts a fresh one.
            col.lift = new Lift();
            // Copying stepped lets onEntities carry on from the same tick rather than treating the
            // new Lift as never stepped.
            col.lift.stepped = b.lift.stepped;
            b.lift.release = s.release;
            b.lift.land = s.land;
            // Falling cells are held again; only cells more than 3 beyond the crater radius fall,
            // timed from release.
            for (Piece p : b.lift.pieces.values()) {
                p.fallAt = Double.NaN;
                if (Math.hypot(p.x - b.x, p.z - b.z) > b.radius + 3.0) p.fallAt = s.release;
            }
            // Nothing was lifted while charging: build the field here at full height.
            if (b.lift.pieces.isEmpty()) {
                // Forty calls of up to eight cells each, all timed 40 ticks before release, which
                // is past the 36-tick rise, so they appear risen.
                for (int i = 0; i < 40; i++) wake(level, b.lift, new Vec3(b.x, b.y, b.z), b.radius, s.release - 40, 8);
                // Height is set straight to the full charged peak, because step only eases the
                // colossus's own Lift, never this one.
                for (Piece p : b.lift.pieces.values()) p.target = (1.6 + 9.0 * s.charge) * (0.7 + 0.6 * p.weight);
            }
            // Seeded from the strike point, so the same strike always builds the same rings and
            // crown.
            long seed = (long) (s.at.f_82479_ * 31 + s.at.f_82481_ * 17);
            for (int i = 0; i < 5; i++) {
                // Five rings from 1.28 to 2.48 radii, 0.3 radii apart, each 0.2 wider in plate
                // size.
                double r = b.radius * (1.28 + 0.3 * i);
                b.wave.add(SiegebreakerEarth.settled(level,
                        SiegebreakerEarth.ring(b.x, b.z, r, 1.9 + 0.2 * i, seed + i), b.y, 14));
                b.waveAt.add(r);
            }
            crown(level, b, new Random(seed));
            heaveLine(level, b, pose);
        } else {
            heaveLine(level, b, pose);
        }
    }

    // Slabs standing up around the rim of a great strike.
    private static void crown(ClientLevel level, Blow b, Random rnd) {
        // One slab slot per 4.4 blocks of circumference at one block past the rim. Example radius
        // 10: 2π·11 / 4.4 ≈ 15.7, so 15 slots.
        double r0 = b.radius + 1.0;
        int sections = (int) (((float) Math.PI * 2F) * r0 / 4.4);
        for (int k = 0; k < sections; k++) {
            // About 14% of slots stay empty, leaving gaps in the crown.
            if (rnd.nextDouble() < 0.14) continue;
            double ang = (k + (rnd.nextDouble() - 0.5) * 0.5) * ((float) Math.PI * 2F) / sections;
            double d = r0 + (rnd.nextDouble() - 0.5) * 1.6;
            double x = b.x + Math.cos(ang) * d;
            double z = b.z + Math.sin(ang) * d;
            double y = top(level, x, z, b.y);
            if (Double.isNaN(y)) continue;
            Ground g = rock(level, x, y, z);
            if (g == null) continue;
            // Outward unit direction from the crater centre, handed to crust.
            double ux = Math.cos(ang), uz = Math.sin(ang);
            b.crown.add(new Slab(x, y, z, ux, uz,
                    4 + rnd.nextDouble() * 1.4,
                    4 + rnd.nextDouble() * 3.6,
                    1.8 + rnd.nextDouble() * 1.2,
                    Math.toRadians(40 + rnd.nextDouble() * 32),
                    rnd.nextDouble() * 2.5,
                    0.7 + rnd.nextDouble() * 0.3,
                    0.7 + rnd.nextDouble() * 0.3,
                    g));
        }
    }

    /**
     * One crown slab: base point, outward direction, size, full tip angle theta (40 to 72
     * degrees), delay late in ticks after landing (0 to 2.5), edge factors and ground, all fixed
     * by crown.
     */
    private record Slab(double x, double y, double z, double ux, double uz,
                        double width, double length, double thick, double theta,
                        double late, double edge0, double edge1,
                        Ground ground) {}

    /**
     * Plates along the line from the colossus out to the strike, raised in
     * turn as the heave runs out.
     */
    private static void heaveLine(ClientLevel level, Blow b, ColossusGait.Pose pose) {
        // Direction from the pose centre to the strike; strikes closer than 18 blocks get no line.
        double ux = b.x - pose.centre.f_82479_, uz = b.z - pose.centre.f_82481_;
        double len = Math.hypot(ux, uz);
        if (len < 18) return;
        ux /= len;
        uz /= len;
        b.fromX = pose.centre.f_82479_ + ux * 12;
        b.fromZ = pose.centre.f_82481_ + uz * 12;
        b.length = len - 12;
        Random rnd = new Random((long) (b.x * 53 + b.z * 29));
        List<Plate> out = new ArrayList<>();
        // One row per 2.6 blocks of line. Example length 30: 11 rows.
        int plates = (int) (b.length / 2.6);
        for (int i = 0; i < plates; i++) {
            // Each row moves forward by up to 0.7 of a row gap, so rows keep their order.
            double d = b.length * (i + rnd.nextDouble() * 0.7) / plates;
            double f = d / b.length;
            // One to three plates abreast, more and wider toward the strike.
            int abreast = 1 + (int) (f * 2.4 + rnd.nextDouble());
            for (int k = 0; k < abreast; k++) {
                // Sideways spread widens from ±1.5 at the colossus end to ±4 at the strike.
                double off = (rnd.nextDouble() - 0.5) * (3.0 + f * 5.0);
                double x = b.fromX + ux * d - uz * off;
                double z = b.fromZ + uz * d + ux * off;
                // Search height is taken between the pose's ground and the crater height according
                // to f.
                double foot = Mth.m_14139_(f, pose.ground, b.y);
                double y = top(level, x, z, foot);
                if (Double.isNaN(y)) continue;
                Ground g = rock(level, x, y, z);
                if (g == null) continue;
                // Half-size 1.2 to 1.9; the four corners sit a quarter turn apart with up to ±0.2
                // radians of jitter.
                double half = 1.2 + rnd.nextDouble() * 0.7;
                double yaw = rnd.nextDouble() * Math.PI;
                double[] cx = new double[4], cz = new double[4];
                for (int n = 0; n < 4; n++) {
                    double a = yaw + n * Math.PI / 2 + (rnd.nextDouble() - 0.5) * 0.4;
                    cx[n] = x + Math.cos(a) * half;
                    cz[n] = z + Math.sin(a) * half;
                }
                out.add(new Plate(cx, cz, x, z, 0, 1, yaw, d, y, g));
            }
        }
        b.line = out;
    }

    // How far along the line the heave has run at time t.
    private static double headOf(ColossusRenderer.Strike s, Blow b, double t) {
        // Linear from 0 at release to length at land; the max keeps a zero or negative travel time
        // from dividing by zero. Example length 40, release 100, land 120: at t = 110 the head is
        // 20 out. It keeps growing past length after land.
        return b.length * (t - s.release) / Math.max(1.0, s.land - s.release);
    }

    /**
     * Builds a plain slam's column, spikes and rubble once, on the first frame after landing while
     * there are no shards yet.
     */
    private static void arrive(ClientLevel level, ColossusRenderer.Strike s, Blow b) {
        // Follow the struck entity if it is still near the strike point.
        if (s.hitId >= 0 && level.m_6815_(s.hitId) instanceof LivingEntity living
                && living.m_20182_().m_82557_(s.at) < 144) {
            b.x = living.m_20185_();
            b.z = living.m_20189_();
            double y = top(level, b.x, b.z, living.m_20186_());
            if (!Double.isNaN(y)) b.y = y;
            b.state = level.m_8055_(BlockPos.m_274561_(b.x, b.y - 0.5, b.z));
            Ground g = rock(level, b.x, b.y, b.z);
            if (g != null) b.ground = g;
        }
        // Without ground nothing is built; blow checks the ground before calling again, so this
        // stops further tries.
        if (b.ground == null) return;
        // Seeded from the final point, so the same spot repeats the same shapes.
        Random det = new Random((long) (b.x * 41 + b.z * 67));
        // The drop from the strike's height to the ground plus 4, held between 22 and 46, times
        // 0.92 to 1.12. Example: 10 above ground gives 14, raised to 22.
        double tall = Mth.m_14008_(s.at.f_82480_ - b.y + 4, 22.0, 46.0) * (0.92 + det.nextDouble() * 0.2);
        double gz = 3.3 + tall * 0.025;     // radius of the main column
        b.shards.add(new Shard(det, b.x, b.y, b.z, tall, gz, 1.4,
                det.nextDouble() * ((float) Math.PI * 2F), true, 0));
        // Six spikes ring the column, each a sixth of a turn apart plus up to 0.7 radians. They
        // stand 0.9 to 1.6 column radii out, lean 2.5 to 6.5 along their own angle and start 0.8
        // to 3 ticks late.
        int around = 6;
        for (int i = 0; i < around; i++) {
            double a = (float) i * ((float) Math.PI * 2F) / around + det.nextDouble() * 0.7;
            double d = gz * (0.9 + det.nextDouble() * 0.7);
            b.shards.add(new Shard(det, b.x + Math.cos(a) * d, b.y, b.z + Math.sin(a) * d,
                    tall * (0.28 + det.nextDouble() * 0.36),
                    1.2 + det.nextDouble() * 0.9,
                    2.5 + det.nextDouble() * 4.0, a, false,
                    0.8 + det.nextDouble() * 2.2));
        }
        // Two rings of rubble plates at 1.6 and 2.5 column radii, on consecutive seeds.
        long seed = (long) (b.x * 31 + b.z * 17);
        List<Plate> all = new ArrayList<>(SiegebreakerEarth.settled(level,
                SiegebreakerEarth.ring(b.x, b.z, gz * 1.6, 1.5, seed), b.y, 8));
        all.addAll(SiegebreakerEarth.settled(level,
                SiegebreakerEarth.ring(b.x, b.z, gz * 2.5, 1.3, seed + 1), b.y, 8));
        b.rubble = all;
    }

    /**
     * Draws one shard at t ticks after landing: six quads for each band between consecutive rings,
     * plus a cap on the solid column.
     */
    private static void shard(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                              Shard g, Ground ground, double t) {
        // Rises over COLUMN_UP ticks after its delay; burstUp overshoots, so it pops a little
        // above its final height.
        double u = (t - g.delay) / COLUMN_UP;
        double up = burstUp(u);
        if (up <= 0) return;
        // Sinks back into the ground after holding.
        double fade = smooth((t - COLUMN_HOLD - g.delay * 2) / COLUMN_DOWN);
        // Shudders sideways while it sinks.
        double settle = fade > 0 && fade < 1 ? 0.05 * Math.sin(t * 2.4 + g.ox) : 0;
        // fall lowers the whole shard: 1.25 of its height down before it rises, and again as fade
        // reaches 1. At that point the top ring, at full height, ends 0.25 of the height
        // underground.
        double fall = -g.height * 1.25 * (1 - up) - g.height * 1.25 * fade;
        double[][][] ring = g.ring;
        int rings = ring.length - 1;
        // Inside point used only to turn the cap normals outward; the side bands pass their own y
        // instead of cy.
        double cx = g.ox + settle, cy = g.oy + fall + g.height * 0.45, cz = g.oz;
        for (int r = 0; r < rings; r++) {
            for (int k = 0; k < 6; k++) {
                int j = (k + 1) % 6;
                double[] p00 = at(g, ring[r][k], fall, settle);
                double[] p01 = at(g, ring[r][j], fall, settle);
                double[] p10 = at(g, ring[r + 1][j], fall, settle);
                double[] p11 = at(g, ring[r + 1][k], fall, settle);
                // Texture repeats about once per block: su from the band's horizontal width, sv
                // from its height.
                int su = Math.max(1, (int) Math.ceil(Math.hypot(p01[0] - p00[0], p01[2] - p00[2])));
                int sv = Math.max(1, (int) Math.ceil(p10[1] - p01[1]));
                // The top band of a solid column shows the side texture.
                boolean broken = r == rings - 1 && g.solid;
                face(out, pose, normal, p00, p01, p10, p11, cx, p00[1], cz,
                        su, sv, broken ? ground.side() : ground.rock(),
                        1f, 1f, 1f,
                        0.5f + 0.1f * r, broken ? 0.92f : 0.62f + 0.1f * r, ground.light());
            }
        }
        // Cap on top of a solid column.
        if (g.solid) {
            double[] apex = at(g, ring[rings][0], fall, settle);
            // The top hexagon as two quads sharing corner 0: j = 1 gives corners 0, 1, 2, 3 and j
            // = 3 gives 0, 3, 4, 5.
            for (int j = 1; j < 5; j += 2) {
                face(out, pose, normal, apex, at(g, ring[rings][j], fall, settle),
                        at(g, ring[rings][j + 1], fall, settle), at(g, ring[rings][(j + 2) % 6], fall, settle),
                        cx, cy, cz, 3, 3, ground.top(), ground.r(), ground.g(), ground.b(), 1f, 1f, ground.light());
            }
        }
    }

    /**
     * World position of a ring point, with the shard's current sink and shudder added.
     */
    private static double[] at(Shard g, double[] r, double fall, double settle) {
        return new double[] {g.ox + r[0] + settle, g.oy + fall + r[1], g.oz + r[2]};
    }

    // Dust clouds over landed strikes. Land dust is lighter by day; strikes on
    // water throw a paler spray and ripple the surface.
    static void dust(ColossusPaint paint, ColossusRenderer.ClientColossus col, double t) {
        float day = paint.day;
        // day selects between a dark night value and a lighter day value for each channel.
        float landR = Mth.m_14179_(day, 0.13F, 0.56F);
        float landG = Mth.m_14179_(day, 0.12F, 0.5F);
        float landB = Mth.m_14179_(day, 0.11F, 0.4F);
        for (ColossusRenderer.Strike s : col.strikes) {
            if (s.form != 0 || s.earth == null || !s.earth.looked) continue;
            double lt = t - s.land;
            // Only for 130 ticks after landing.
            if (lt < 0 || lt > 130) continue;
            Blow b = s.earth;
            float r = landR, g = landG, bl = landB;
            if (ColossusTerrain.INSTANCE.water(b.x, b.z)) {
                Vec3 at = new Vec3(b.x, b.y, b.z);
                // One ripple for 70 ticks; a great strike adds a second ripple starting 14 ticks
                // later.
                if (lt < 70) ColossusMesh.ripple(paint, at, lt, ColossusTerrain.INSTANCE);
                if (s.great && lt >= 14 && lt < 84) ColossusMesh.ripple(paint, at, lt - 14, ColossusTerrain.INSTANCE);
                r = Mth.m_14179_(day, 0.3F, 0.93F);
                g = Mth.m_14179_(day, 0.36F, 0.96F);
                bl = Mth.m_14179_(day, 0.42F, 0.98F);
            }
            int puffs = s.great ? 46 : 16;
            double spread = s.great ? b.radius * 1.15 : 7.0;
            double life = s.great ? 120.0 : 70.0;
            // Each puff i has fixed hashes (row 11) for its delay, angle, distance, rise and size,
            // so the cloud looks the same every frame and only age moves it.
            for (int i = 0; i < puffs; i++) {
                // Puffs start up to 10 ticks late for a great strike, 5 for a plain one.
                double age = lt - hash(i, 11, 1) * (s.great ? 10.0 : 5.0);
                if (age <= 0 || age >= life) continue;
                double f = age / life;
                double ang = hash(i, 11, 2) * ((float) Math.PI * 2F);
                // Square root spreads puffs evenly over the disc area.
                double d = spread * Math.sqrt(hash(i, 11, 3));
                // Puffs drift up to 45% further out, 63% of that within the first 22 ticks.
                double drift = 1.0 + 0.45 * (1.0 - Math.exp(-age / 22.0));
                double x = b.x + Math.cos(ang) * d * drift;
                double z = b.z + Math.sin(ang) * d * drift;
                double rise = (s.great ? 4.0 + 16.0 * hash(i, 11, 4) : 2.0 + 9.0 * hash(i, 11, 4))
                        * (1.0 - Math.exp(-age / 28.0));
                double size = (s.great ? 3.5 : 2.5) + (s.great ? 8.0 : 4.5) * (0.5 + hash(i, 11, 5))
                        * (1.0 - Math.exp(-age / 20.0));
                // Alpha is 0.28·(1 − f)^1.6, faded in over the first 3 ticks. Example at half
                // life: about 0.28·0.33 = 0.09.
                paint.softDot(x, b.y + 0.6 + rise, z, size, r, g, bl,
                        (float) (0.28 * Math.pow(1.0 - f, 1.6) * Math.min(1.0, age / 3.0)));
            }
        }
    }

    private static boolean nothingToDraw() {
        return ColossusRenderer.ACTIVE.isEmpty();
    }

    // Catches each lift up to the current tick, one step per tick, and draws
    // it together with the strikes.
    @SubscribeEvent
    public static void onEntities(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || nothingToDraw()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float partial = e.getPartialTick();
        PoseStack stack = e.getPoseStack();
        Vec3 cam = e.getCamera().m_90583_();
        // Shifts by the camera, so world coordinates below draw relative to it.
        stack.m_85836_();
        stack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = LevelStageMatrix.forStage(stack);
        Matrix3f normal = new Matrix3f(m).normal();
        VertexConsumer out = BUFFERS.m_6299_(EARTH);
        for (ColossusRenderer.ClientColossus col : ColossusRenderer.ACTIVE) {
            if (col.away) continue;
            // Fractional colossus time; tick is its whole part, used for stepping.
            double t = col.time(partial);
            long tick = (long) Math.floor(t);
            // Too far behind: skip ahead instead of replaying every tick.
            if (col.lift.stepped == Long.MIN_VALUE || tick - col.lift.stepped > 40L) {
                // One tick behind, so the loop below runs exactly one step this frame.
                col.lift.stepped = tick - 1L;
            }
            ColossusGait.Pose gait = null;
            // Blows are looked at before stepping. step then sees them, and a great strike has
            // already taken the Lift before this tick's step.
            for (ColossusRenderer.Strike s : col.strikes) {
                if (s.form != 0 || t < s.release) continue;
                if (s.earth == null) s.earth = new Blow();
                if (!s.earth.looked) {
                    if (gait == null) gait = col.pose(t, partial);
                    look(level, col, s, s.earth, gait);
                }
            }
            // One step per whole tick; after the guard above, at most 40 steps run in a frame.
            while (col.lift.stepped < tick) {
                col.lift.stepped += 1L;
                step(level, col, col.lift.stepped);
            }
            drawLift(out, m, normal, col.lift, t);
            for (ColossusRenderer.Strike s : col.strikes) {
                if (s.form == 0 && s.earth != null && !(t < s.release)) {
                    blow(level, out, m, normal, s, s.earth, t);
                }
            }
        }
        // Flushes only the earth buffer; the dark marks are flushed in drawDark.
        BUFFERS.m_109912_(EARTH);
        stack.m_85849_();
    }

    // Each cell is tilted and turned by its own hashes, more as it rises;
    // after landing the cells lie low and fade away.
    private static void drawLift(VertexConsumer out, Matrix4f pose, Matrix3f normal, Lift lift, double t) {
        // Landed cells hold for 70 ticks, then fade over 60, the same timing height uses for their
        // ground value.
        final double LAND = 70;
        boolean landed = !Double.isNaN(lift.land) && t >= lift.land;
        double fade = landed ? 1 - smooth((t - lift.land - LAND) / 60.0) : 1.0;
        for (Piece p : lift.pieces.values()) {
            double h = height(p, lift, t);
            // Landed cells are drawn at any height until the fade reaches zero.
            if (h <= 0.002 && (!landed || !(fade > 0))) continue;
            // a scales the tumble: it grows with the rise while held and is a fixed 0.45 times
            // fade once landed.
            double a = landed ? 0.45 * fade
                    : smooth((t - p.riseAt) / 36.0);
            // The tumble eases back out over the same 11 ticks as the fall.
            if (!Double.isNaN(p.fallAt)) a *= 1 - smooth((t - p.fallAt) / 11.0);
            // Slow extra yaw while held: 0.0016 radians per tick times (twist − 0.5). Example: 100
            // ticks with twist 1 adds 0.08.
            double drop = landed ? 0
                    : (t - p.riseAt) * 0.0016 * (p.twist - 0.5);
            chunk(out, pose, normal, p, p.y + h + 0.012,
                    (p.twist - 0.5) * 0.6 * a,
                    ((p.weight - 0.5) * 0.55 + drop) * a,
                    (p.tilt - 0.5) * 0.6 * a);
        }
    }

    // How high a cell stands at time t: risen, falling, or thrown by a released strike.
    private static double height(Piece p, Lift lift, double t) {
        // Rise ease times target plus a slow ±0.1 bob whose phase comes from weight.
        double h = smooth((t - p.riseAt) / 36.0)
                * (p.target + 0.1 * Math.sin(t / 17.0 + p.weight * ((float) Math.PI * 2F)));
        if (!Double.isNaN(p.fallAt)) h *= 1.0 - smooth((t - p.fallAt) / 11.0);
        // The thrown path applies only once the Lift has a release time, and only to cells that
        // are not falling.
        if (!Double.isNaN(lift.release) && Double.isNaN(p.fallAt)) {
            // Each cell drops 4 to 5.6 ticks before landing, set by stagger.
            double drop = lift.land - 4.0 - p.stagger * 1.6;
            // Between release and its drop time the cell swells up to 22% higher.
            double held = h * (1.0 + 0.22 * smooth((Math.min(t, drop) - lift.release) / Math.max(1.0, drop - lift.release)));
            if (t <= drop) return held;
            if (t < lift.land) {
                // Falls as 1 − f² to zero exactly at land; a quarter of the way, 94% remains.
                double f = (t - drop) / (lift.land - drop);
                return held * (1.0 - f * f);
            }
            // After landing the cell lies at 0.1 to 0.7 high, fading from 70 to 130 ticks after
            // land.
            return (0.1 + 0.6 * p.stagger) * (1.0 - smooth((t - lift.land - 70.0) / 60.0));
        }
        return h;
    }

    /**
     * Draws one strike's earth at fractional time t; both kinds draw the heave line first.
     */
    private static void blow(ClientLevel level, VertexConsumer out, Matrix4f pose, Matrix3f normal,
                             ColossusRenderer.Strike s, Blow b, double t) {
        double lt = t - s.land;
        heave(out, pose, normal, s, b, t);
        if (s.great) {
            if (b.lift != null) drawLift(out, pose, normal, b.lift, t);
            // Crown slabs tip up, hold, and lie back down.
            for (Slab slab : b.crown) {
                // Each slab starts late ticks after landing.
                double age = lt - slab.late;
                final double HOLD = 38, OUT = 80;
                if (age <= 0 || age > 130) continue;
                // Tips up over five ticks with overshoot, holds, then lies back from 38 ticks over
                // 80 more.
                double rise = burstUp(age / 5.0)
                        * (1 - smooth((age - HOLD) / OUT));
                if (rise <= 0.01) continue;
                SiegebreakerEarth.crust(out, pose, normal, slab.ground,
                        slab.x, slab.y, slab.z, slab.ux, slab.uz,
                        slab.width, slab.length, slab.thick, slab.theta * rise, slab.edge0, slab.edge1);
            }
            // Rings of plates heave one after another, outward from the rim.
            for (int i = 0; i < b.wave.size(); i++) {
                // Ring i starts when a front moving 2.1 blocks per tick from the rim reaches it.
                // Example radius 10: ring 0 at 12.8 is 2.8 out and starts about 1.3 ticks after
                // landing.
                double from = b.waveAt.get(i) - b.radius;
                double gt = lt - from / 2.1;
                if (gt < 0 || gt > 17) continue;
                // One sine hump over 17 ticks, with each ring 13% lower than the last; ring 4
                // peaks at 2.3·0.48 ≈ 1.1.
                double u = Math.sin(Math.PI * gt / 17.0);
                double raise = 2.3 * (1 - i * 0.13) * u;
                SiegebreakerEarth.draw(out, pose, normal, b.ground, b.wave.get(i), b.x, b.y, b.z, p ->
                        new SiegebreakerEarth.Stance(raise * (0.5 + p.rnd(4)),
                                (0.25 + 0.5 * p.rnd(3)) * u, 0, 0, 0.84f + 0.14f * (float) p.rnd(6)));
            }
            return;
        }
        // Only plain slams reach here; nothing is drawn before landing.
        if (lt < 0) return;
        // The column is built on the first frame after landing, inside drawing.
        if (b.shards.isEmpty() && b.ground != null) arrive(level, s, b);
        if (b.ground == null) return;
        for (Shard g : b.shards) shard(out, pose, normal, g, b.ground, lt);

        // Rubble bumps up and back down in one sine hump over 16 ticks.
        if (lt < 16 && !b.rubble.isEmpty()) {
            double u = Math.sin(Math.PI * Mth.m_14008_(lt / 16.0, 0.0, 1.0));
            SiegebreakerEarth.draw(out, pose, normal, b.ground, b.rubble, b.x, b.y, b.z,
                    p -> new SiegebreakerEarth.Stance(1.7 * u * (0.45 + p.rnd(4)),
                            (0.3 + 0.6 * p.rnd(3)) * u, 0, 0, 0.84f + 0.14f * (float) p.rnd(6)));
        }
    }

    // Plates along the line rise and settle as the head passes them.
    private static void heave(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                              ColossusRenderer.Strike s, Blow b, double t) {
        if (b.line.isEmpty()) return;
        double head = headOf(s, b, t);
        // The raised stretch behind the head: five ticks of travel, at least 13 blocks.
        double muster = b.length / Math.max(1.0, s.land - s.release);
        // Example: length 40 over 20 ticks moves 2 per tick, so the tail is max(13, 10) = 13
        // blocks.
        double tail = Math.max(13.0, muster * 5);
        SiegebreakerEarth.draw(out, pose, normal, null, b.line, b.fromX, b.y, b.fromZ, p -> {
            // How far behind the head a plate is, from its radius(); plates ahead of the head or
            // more than tail behind get no stance.
            double along = head - p.radius();
            if (along < 0 || along > tail) return null;
            double f = along / tail;
            // Ramps up over the first fifth of the tail, then falls linearly over the rest: f =
            // 0.1 gives 0.5, and f = 0.6 also gives 0.5.
            double rise = f < 0.2 ? f / 0.2 : 1.0 - (f - 0.2) / 0.8;
            // Plates nearer the strike lift higher, up to twice as high at the far end; a great
            // strike starts at 1.6 instead of 1.1.
            double raise = (s.great ? 1.6 : 1.1) * (1 + p.radius() / Math.max(1, b.length));
            // The second stance value takes a random sign from p.rnd(5).
            return new SiegebreakerEarth.Stance(raise * rise * (0.65 + 0.7 * p.rnd(3)),
                    (0.2 + 0.4 * p.rnd(4)) * rise * (p.rnd(5) < 0.5 ? -1 : 1), 0, 0, 0.82f + 0.16f * (float) p.rnd(6));
        });
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // Skipped when ShaderCompat.deferWorldFx() is true; onLate draws the marks from the
        // LateWorld event.
        if (ShaderCompat.deferWorldFx()) return;
        drawDark(e.getPoseStack(), e.getCamera().m_90583_(), e.getPartialTick());
    }

    @SubscribeEvent
    public static void onLate(ShaderCompat.LateWorld e) {
        drawDark(e.levelPose(), e.camera().m_90583_(), e.partialTick());
    }

    private static void drawDark(PoseStack pose, Vec3 cam, float partial) {
        if (nothingToDraw()) return;
        // Nothing is drawn during a shadow pass.
        if (ShaderCompat.shadowPass()) return;
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = LevelStageMatrix.forStage(pose);
        VertexConsumer out = BUFFERS.m_6299_(SOOT);
        for (ColossusRenderer.ClientColossus col : ColossusRenderer.ACTIVE) {
            if (col.away) continue;
            double t = col.time(partial);
            darkOf(out, m, col.lift, t);
            for (ColossusRenderer.Strike s : col.strikes) {
                if (s.form != 0 || s.earth == null || !s.earth.looked) continue;
                Blow b = s.earth;
                // A great strike's inherited field leaves marks too.
                if (b.lift != null) darkOf(out, m, b.lift, t);
                // A plain slam leaves a dark disc around its column.
                double lt = t - s.land;
                if (!s.great && lt >= 0) {
                    // Fades in over 2 ticks after landing, then out from 42 ticks over 52 more.
                    // Example lt = 68: smooth(0.5) = 0.5, so alpha 0.4.
                    double a = (1 - smooth((lt - COLUMN_HOLD - 8) / 52.0)) * smooth(lt / 2.0);
                    // Radius is twice the column's, or 4 before a column exists. The seed comes
                    // from b.x, so the ragged edge keeps its shape.
                    disc(out, m, b.x, b.y + 0.015, b.z,
                            (b.shards.isEmpty() ? 2.0 : b.shards.get(0).radius) * 2.0,
                            (float) (0.80 * a), (long) b.x);
                }
            }
        }
        BUFFERS.m_109912_(SOOT);
        pose.m_85849_();
    }

    // A dark footprint under each lifted cell, slightly wider than its foot.
    private static void darkOf(VertexConsumer out, Matrix4f m, Lift lift, double t) {
        // Four vertices per cell, one quad, at the top corners pushed 6% further from the centre.
        final double LAND = 70;
        boolean landed = !Double.isNaN(lift.land) && t >= lift.land;
        for (Piece p : lift.pieces.values()) {
            double h = height(p, lift, t);
            float a = landed
                    ? 0.85F * (float) (1 - smooth((t - lift.land - LAND) / 60.0))
                    : (float) (0.92 * smooth(h / 0.7));
            if (a <= 0.003f) continue;
            // Sits 0.016 above the ground, just over the disc's 0.015.
            double y = p.y + 0.016;
            for (int i = 0; i < 4; i++) {
                out.m_252986_(m, (float) (p.x + (p.footX[i] - p.x) * 1.06), (float) y,
                                (float) (p.z + (p.footZ[i] - p.z) * 1.06))
                        .m_85950_(DARK[0], DARK[1], DARK[2], a).m_5752_();
            }
        }
    }

    // A ragged dark disc: solid out to 70% of the radius, fading to nothing at the edge.
    private static void disc(VertexConsumer out, Matrix4f m,
                             double x, double y, double z, double radius, float strength, long seed) {
        if (strength <= 0.003f) return;
        Random rnd = new Random(seed);
        final int sides = 24;
        double[] r = new double[sides];
        // Each of 24 spokes gets its own radius, 0.88 to 1.08 of radius, shared by the two sectors
        // that meet there.
        for (int i = 0; i < sides; i++) r[i] = radius * (0.88 + rnd.nextDouble() * 0.2);
        // Two quads per sector. The first is solid from the centre, listed twice to make four
        // vertices, out to 70%. The second is a band from 70% at full strength to the edge at
        // zero.
        for (int i = 0; i < sides; i++) {
            double a = (float) i * ((float) Math.PI * 2F) / sides;
            double b = (float) (i + 1) * ((float) Math.PI * 2F) / sides;
            double ra = r[i], rb = r[(i + 1) % sides];
            v(out, m, x, y, z, strength);
            v(out, m, x + Math.cos(a) * ra * 0.7, y, z + Math.sin(a) * ra * 0.7, strength);
            v(out, m, x + Math.cos(b) * rb * 0.7, y, z + Math.sin(b) * rb * 0.7, strength);
            v(out, m, x, y, z, strength);
            v(out, m, x + Math.cos(a) * ra * 0.7, y, z + Math.sin(a) * ra * 0.7, strength);
            v(out, m, x + Math.cos(a) * ra, y, z + Math.sin(a) * ra, 0);
            v(out, m, x + Math.cos(b) * rb, y, z + Math.sin(b) * rb, 0);
            v(out, m, x + Math.cos(b) * rb * 0.7, y, z + Math.sin(b) * rb * 0.7, strength);
        }
    }

    private static void v(VertexConsumer out, Matrix4f m, double x, double y, double z, float a) {
        out.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(DARK[0], DARK[1], DARK[2], Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
    }

    // Draws one cell at height y, rotated about its centre by the three angles.
    private static void chunk(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                              Piece p, double y, double xPitch, double yaw, double zPitch) {
        // Turns each corner about x by xPitch, then z by zPitch, then y by yaw, and places it at
        // (p.x, y, p.z).
        double[][] c = new double[12][];
        double cx = Math.cos(xPitch), sx = Math.sin(xPitch);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cz = Math.cos(zPitch), sz = Math.sin(zPitch);
        double ox = 0, oy = 0, oz = 0;
        for (int i = 0; i < 12; i++) {
            double[] s = p.corners[i];
            double x1 = s[0];
            double y1 = s[1] * cx - s[2] * sx;
            double z1 = s[1] * sx + s[2] * cx;
            double x2 = x1 * cz - y1 * sz;
            double y2 = x1 * sz + y1 * cz;
            c[i] = new double[] {p.x + (x2 * cy + z1 * sy), y + y2, p.z + (-x2 * sy + z1 * cy)};
            // Average of the twelve placed corners; face uses it to point every normal outward.
            ox += c[i][0] / 12;
            oy += c[i][1] / 12;
            oz += c[i][2] / 12;
        }
        Ground g = p.ground;
        // Top quad, tinted with the ground's colour.
        face(out, pose, normal, c[0], c[1], c[2], c[3], ox, oy, oz, 3, 3, g.top(), g.r(), g.g(), g.b(), 1, 1, g.light());
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Each side band joins the middle ring to the top; each lower band joins the bottom
            // ring to the middle and is darker.
            face(out, pose, normal, c[4 + i], c[4 + j], c[j], c[i], ox, oy, oz, 3, 1, g.side(), 1, 1, 1, 0.7f, 0.95f, g.light());
            face(out, pose, normal, c[8 + i], c[8 + j], c[4 + j], c[4 + i], ox, oy, oz, 2, 2, g.rock(), 1, 1, 1, 0.42f, 0.74f, g.light());
        }
        // Bottom quad, darkest of all.
        face(out, pose, normal, c[8], c[9], c[10], c[11], ox, oy, oz, 1, 1, g.rock(), 1, 1, 1, 0.34f, 0.34f, g.light());
    }

    // One quad, with its normal turned to face away from the given centre.
    private static void face(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                             double[] v0, double[] v1, double[] v2, double[] v3,
                             double cx, double cy, double cz, int su, int sv, TextureAtlasSprite sprite,
                             float r, float g, float b, float tint, float bottom, int light) {
        // Normal from the cross product of edges v0→v1 and v0→v3. Degenerate quads, with a length
        // under 1e-5, are dropped.
        double ux = v1[0] - v0[0], uy = v1[1] - v0[1], uz = v1[2] - v0[2];
        double vx = v3[0] - v0[0], vy = v3[1] - v0[1], vz = v3[2] - v0[2];
        float nx = (float) (uy * vz - uz * vy);
        float ny = (float) (uz * vx - ux * vz);
        float nz = (float) (ux * vy - uy * vx);
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-5f) return;
        nx /= nl;
        ny /= nl;
        nz /= nl;
        // Flipped if it points toward the centre, so the order the corners are given in does not
        // matter.
        if (nx * (v0[0] - cx) + ny * (v0[1] - cy) + nz * (v0[2] - cz) < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        SiegebreakerEarth.sheet(out, pose, normal, v0, v1, v2, v3, su, sv, sprite, r, g, b, tint, bottom, light, nx, ny, nz);
    }
}

package com.example.mymod.glaive.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.glaive.GlaiveRules;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Patches of real ground that are lifted out of the world, float for a while and are put
 * back when they come down. While a patch is up its blocks are removed from the level.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveSkyGround {

    private GlaiveSkyGround() {}

    private static final int MAX_BLOCKS = 1100;
    private static final int MAX_AGE = 800; // ticks a piece may hover before it drops
    private static final int UPDATE = 18;
    private static final List<RenderType> LAYERS = List.of(
            RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_());
    /** Raised blocks drop their shadow on the ground under them. */
    private static final RenderType SHADOW =
            RenderType.m_110485_(new ResourceLocation("textures/misc/shadow.png"));
    private static final MultiBufferSource.BufferSource SHADOWS =
            MultiBufferSource.m_109898_(new BufferBuilder(16384));

    private static final class Piece {
        final int owner;
        final ClientLevel level;
        final Map<BlockPos, BlockState> blocks;
        final BlockPos origin;
        final Vec3 pivot;
        double reach;
        /** The ground tops under the piece (x, top y, z), used to cast its shadow. */
        List<float[]> ground;
        /**
         * One buffer per render layer the piece uses; free() closes them.
         */
        final Map<RenderType, VertexBuffer> buffers = new HashMap<>();

        final double born, rise, hover, phase;
        final Vector3f axis;
        final float spin, sway;

        /**
         * The order matters. freeze(), slam() and letGo() select pieces by comparing with these
         * values, so RISING and HOVER must stay below FROZEN, and FROZEN below SLAMMED.
         */
        static final int RISING = 0, HOVER = 1, FROZEN = 2, SLAMMED = 3, DROPPING = 4;
        int state = RISING;
        double t0, fromY, vy;
        Quaternionf fromTurn = new Quaternionf();
        double y, py;
        Quaternionf turn = new Quaternionf(), prevTurn = new Quaternionf();
        float angle;

        Piece(int owner, ClientLevel level, Map<BlockPos, BlockState> blocks, BlockPos origin,
              Vec3 pivot, double born, double rise, double hover, float spin, float sway,
              Random r) {
            this.owner = owner;
            this.level = level;
            this.blocks = blocks;
            this.origin = origin;
            this.pivot = pivot;
            this.born = born;
            this.t0 = born;
            this.rise = rise;
            this.hover = hover;
            this.spin = spin;
            this.sway = sway;
            // phase and the random axis keep pieces from bobbing and tumbling in step. The axis's
            // y part is non-negative and scaled by 0.6, so the axis leans towards horizontal.
            this.phase = r.nextDouble() * 10;
            this.axis = new Vector3f((float) r.nextGaussian(), (float) Math.abs(r.nextGaussian()) * 0.6f,
                    (float) r.nextGaussian()).normalize();
        }
    }

    private static final List<Piece> PIECES = new ArrayList<>();
    /** Time of the last hit per owner, to skip hits that come in too close together. */
    private static final Map<Integer, Double> LAST_HIT = new HashMap<>();
    private static final int HIT_DEDUP_TICKS = 2;
    /** Every block currently lifted out of the level, with its original state. */
    private static final Map<BlockPos, BlockState> TAKEN = new HashMap<>();

    // ------------------------------------------------------------------
    // Entry points
    // ------------------------------------------------------------------

    /** Lifts a wide patch of ground around {@code c}. */
    static void flip(int owner, Vec3 c, double time) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Seeded from the owner and the passed value, so the same call lifts the same layout.
        Random r = new Random(owner * 131L + (long) time);
        shatter(owner, level, c, region(c, 4.3), 15, 2,
                time, 0.9800000000000001, 3.5, 1.6, r, false);
        sound(level, c, SoundEvents.f_144206_, 1f, 0.6f);
        sound(level, c, SoundEvents.f_11993_, 1f, 0.6f);
    }

    /** Lifts a small patch of ground beside the hit point. */
    static void hit(int owner, Vec3 p, float strength, double time) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // at most one patch per owner within a couple of ticks
        Double last = LAST_HIT.get(owner);
        // The time passed in is what gets stored and compared here, so a hit whose
        // time lies within 2 of this owner's last one is dropped. tick() forgets an entry once
        // the game time is 2 past it.
        if (last != null && Math.abs(time - last) < HIT_DEDUP_TICKS) return;
        LAST_HIT.put(owner, time);
        Random r = new Random(owner * 977L + (long) (time * 13));
        Entity who = level.m_6815_(owner);
        double ang = who == null ? r.nextDouble() * Math.PI * 2
                : Math.atan2(p.f_82481_ - who.m_20189_(), p.f_82479_ - who.m_20185_());
        ang += (r.nextDouble() - 0.5) * Math.PI * 1.1;
        // The patch lands 2.2 to 4.8 blocks from the hit point, at an angle within about ±99° of
        // the line from the owner through it.
        double dist = 2.2 + r.nextDouble() * 2.6;
        Vec3 c = p.m_82520_(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
        if (shatter(owner, level, c, region(c, 1.3 + 0.7 * strength + r.nextDouble() * 0.5),
                3 + r.nextInt(2), 2, time,
                1.6, 4.4, 1.0, r, false))
            sound(level, c, SoundEvents.f_144206_, 0.7f, 0.7f + r.nextFloat() * 0.2f);
    }

    /** Lifts a patch of ground around {@code c}, scaled by {@code height}. */
    static void soar(int owner, Vec3 c, double height, double time) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Random r = new Random(owner * 53L + (long) time);
        shatter(owner, level, c, region(c, 2.6), 6, 2,
                time, height * 0.22, height * 0.5, 0.8, r, true);
        sound(level, c, SoundEvents.f_144206_, 1f, 0.65f);
    }

    /** The cells inside a wobbly circle of radius {@code rad} around {@code c}. */
    private static List<int[]> region(Vec3 c, double rad) {
        List<int[]> out = new ArrayList<>();
        // The wobble changes the radius by at most 0.35 + 0.25 = 0.6, so scanning one block past
        // it covers every cell. rad 4.3 gives R = 6, a 13 by 13 square.
        int R = (int) Math.ceil(rad + 1);
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                int bx = Mth.m_14107_(c.f_82479_) + dx, bz = Mth.m_14107_(c.f_82481_) + dz;
                double ddx = bx + 0.5 - c.f_82479_, ddz = bz + 0.5 - c.f_82481_;
                double a = Math.atan2(ddz, ddx);
                double rr = rad + (0.35 * Math.sin(a * 3 + bx * 0.7) + 0.25 * Math.sin(a * 7 + bz * 1.3));
                if (Math.sqrt(ddx * ddx + ddz * ddz) <= rr) out.add(new int[] { bx, bz });
            }
        return out;
    }

    /**
     * Cuts the region into chunks around random seeds and lifts each as its own piece:
     * chunks further from the centre start later and hover closer to {@code hoverEdge}.
     */
    private static boolean shatter(int owner, ClientLevel level, Vec3 c, List<int[]> cells,
                                int chunks, int maxDepth, double base, double hoverEdge,
                                double hoverCentre, double spreadTime, Random r, boolean wait) {
        if (cells.isEmpty()) return false;
        // Seeds come from distinct shuffled cells, so there can be no more chunks than cells.
        int n = Math.min(chunks, cells.size());
        // seeds picked from random cells, jittered a little
        List<double[]> seeds = new ArrayList<>();
        List<int[]> shuffled = new ArrayList<>(cells);
        Collections.shuffle(shuffled, r);
        for (int i = 0; i < n; i++)
            seeds.add(new double[] { shuffled.get(i)[0] + 0.5 + r.nextGaussian() * 0.3,
                    shuffled.get(i)[1] + 0.5 + r.nextGaussian() * 0.3 });
        List<List<int[]>> groups = new ArrayList<>();
        for (int i = 0; i < n; i++) groups.add(new ArrayList<>());
        for (int[] cell : cells) {
            int best = 0;
            double bd = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                double dd = Math.hypot(cell[0] + 0.5 - seeds.get(i)[0],
                        cell[1] + 0.5 - seeds.get(i)[1]) + r.nextDouble() * 0.45;
                if (dd < bd) { bd = dd; best = i; }
            }
            groups.get(best).add(cell);
        }
        // the distance from the centre, relative to the farthest cell, sets each chunk's timing
        double outer = 0.5;
        for (int[] cell : cells) outer = Math.max(outer, Math.hypot(
                cell[0] + 0.5 - c.f_82479_, cell[1] + 0.5 - c.f_82481_));
        boolean any = false;
        for (int i = 0; i < n; i++) {
            List<int[]> group = groups.get(i);
            if (group.isEmpty()) continue;
            double frac = Math.hypot(seeds.get(i)[0] - c.f_82479_,
                    seeds.get(i)[1] - c.f_82481_) / outer;
            // frac is about 0 at the centre and about 1 at the rim, and jitter can push it a
            // little past 1. In flip, a rim chunk hovers near 0.98 and a centre chunk near 3.5.
            double hover = Mth.m_14139_(Math.min(1, frac * 0.8 + r.nextDouble() * 0.35), hoverCentre, hoverEdge);
            // In ticks. In flip (spreadTime 1.6), a rim chunk starts about 4.8 ticks after a
            // central one, plus up to 1.2 ticks of noise.
            double rise = frac * spreadTime * 3.0 + r.nextDouble() * 1.2;
            // small pieces spin faster
            float spin = (r.nextBoolean() ? 1 : -1) * (0.008f + 0.022f * r.nextFloat());
            // Chunks of three cells or fewer turn 1.6 times faster.
            if (group.size() <= 3) spin *= 1.6f;
            // base plus the rise delay becomes the piece's born time, which tick() compares with
            // the level's game time. In flip, hit and soar, base is the time passed in.
            // The last flag decides whether ground right beside the owner may be taken.
            any |= take(owner, level, group, c.f_82480_, 1 + r.nextInt(maxDepth), base + rise,
                    8 + r.nextInt(7), hover, spin, 0.25f + 0.3f * r.nextFloat(),
                    r, wait);
        }
        return any;
    }

    /**
     * Collects the surface blocks of the cells (plus the cover standing on them), bakes them
     * into a piece and removes them from the level.
     */
    private static boolean take(int owner, ClientLevel level, List<int[]> cells, double baseY,
                            int maxDepth, double t0, int riseTime, double hoverY, float spin,
                            float sway, Random r, boolean rise) {
        // Checked before this piece is added, so TAKEN may exceed MAX_BLOCKS by up to one piece's
        // blocks.
        if (TAKEN.size() > MAX_BLOCKS) return false; // the pool is full: the rest stays
        Player player = level.m_6815_(owner) instanceof Player pl ? pl : null;
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        double cx = 0, cz = 0, top = 0;
        int n = 0;
        for (int[] cell : cells) {
            BlockPos s = surface(level, cell[0], baseY + 2.5, cell[1]);
            // Skipped cells are those already taken, those with another player on them, and,
            // unless rise is set, those within 1.6 of the owner in both x and z. flip and hit
            // therefore never lift the ground from under the owner.
            if (s == null || TAKEN.containsKey(s) || underPlayer(level, s, player)
                    || player != null && !rise && Math.abs(player.m_20185_() - (cell[0] + 0.5)) < 1.6
                    && Math.abs(player.m_20189_() - (cell[1] + 0.5)) < 1.6) continue;
            // Called with maxDepth 2, a column is 2 deep 70% of the time and 1 deep otherwise.
            // With maxDepth 1 it is always 1 deep.
            int depth = Math.max(1, maxDepth - (r.nextFloat() < 0.3f ? 1 : 0));
            // the cover standing on top goes with the ground (snow, flowers, crops)
            BlockPos ab = s.m_7494_();
            BlockState above = level.m_8055_(ab);
            // Cover is taken only when its shape is empty, the same test surface() uses to step
            // past non-solid blocks.
            if (!above.m_60795_() && above.m_60812_(level, ab).m_83281_()
                    && takeable(level, ab, above, true) && !TAKEN.containsKey(ab))
                blocks.put(ab, above);
            for (int d = 0; d < depth; d++) {
                BlockPos p = s.m_6625_(d);
                BlockState st = level.m_8055_(p);
                // Stops at the first block that cannot be taken, so every column stays a
                // contiguous run down from the surface.
                if (!takeable(level, p, st, false) || TAKEN.containsKey(p)) break;
                blocks.put(p, st);
            }
            cx += cell[0] + 0.5;
            cz += cell[1] + 0.5;
            top += s.m_123342_() + 1;
            n++;
        }
        if (n == 0 || blocks.isEmpty()) return false;
        // The pivot is the mean cell centre, half a block below the mean ground top.
        Vec3 pivot = new Vec3(cx / n, top / n - 0.5, cz / n);
        BlockPos origin = BlockPos.m_274446_(pivot);
        Piece piece = new Piece(owner, level, blocks, origin, pivot, t0,
                riseTime, hoverY, spin, sway, r);
        for (BlockPos q : blocks.keySet())
            piece.reach = Math.max(piece.reach, Vec3.m_82512_(q).m_82554_(pivot) + 0.87);
        // Baking comes before any block is removed, so a failed bake leaves the level untouched.
        if (!bake(piece)) return false;
        // remove top-down and remember what was there
        List<BlockPos> order = new ArrayList<>(blocks.keySet());
        // Highest first, so cover comes out before the block it stands on. putBack() restores in
        // the opposite order, so each block has its support back first.
        order.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_()));
        for (BlockPos q : order) {
            level.m_7731_(q, Blocks.f_50016_.m_49966_(), 18);
            TAKEN.put(q, blocks.get(q));
        }
        int burst = 0;
        for (BlockPos q : order) {
            // Only the eleven highest blocks are considered, and each spawns dust half the time.
            if (burst++ > 10) break;
            BlockState st = blocks.get(q);
            if (r.nextFloat() < 0.5f)
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        q.m_123341_() + r.nextDouble(), q.m_123342_() + 1,
                        q.m_123343_() + r.nextDouble(), 0, 0.1, 0);
        }
        PIECES.add(piece);
        return true;
    }

    /** The original state of a block that is currently lifted, or null. */
    public static BlockState held(BlockPos p) {
        return TAKEN.isEmpty() ? null : TAKEN.get(p);
    }

    /**
     * The first solid block found going down from {@code seenTop} (at most nine blocks),
     * or null if it is not takeable or a fluid is in the way.
     */
    private static BlockPos surface(ClientLevel level, int x, double seenTop, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Starts from floor(baseY + 2.5), two blocks above a whole-number hit height, and gives up
        // after nine blocks.
        for (int d = 0; d < 9; d++) {
            p.m_122178_(x, Mth.m_14107_(seenTop) - d, z);
            BlockState st = level.m_8055_(p);
            // Air and blocks with an empty shape are stepped over, unless they hold a fluid.
            if (st.m_60795_() || st.m_60812_(level, p).m_83281_()) {
                if (!st.m_60819_().m_76178_()) return null; // fluid: nothing to take
                continue;
            }
            return takeable(level, p, st, false) ? p.m_7949_() : null;
        }
        return null;
    }

    /** Blocks that may be lifted: breakable, without block entity or fluid, in a baked layer. */
    private static boolean takeable(ClientLevel level, BlockPos p, BlockState st, boolean cover) {
        if (st.m_60795_() || st.m_155947_() || !st.m_60819_().m_76178_()
                || st.m_60800_(level, p) < 0) return false;
        RenderType rt = ItemBlockRenderTypes.m_109282_(st);
        // Only blocks in a layer that draw() renders are lifted; any other block would vanish
        // while up.
        if (!LAYERS.contains(rt)) return false;
        // ground blocks must be solid render; cover may be anything
        return cover || st.m_60838_(level, p);
    }

    /** Whether another, non-spectating player stands on or just above this block. */
    private static boolean underPlayer(ClientLevel level, BlockPos pos, Player player) {
        for (Player other : level.m_6907_()) {
            // The owner is left out here, since take() applies its own 1.6 test to the owner.
            // Another player counts when within 1.2 horizontally, with feet from 1 below to 2.5
            // above the block's top.
            if (other != player && !other.m_5833_()
                    && Math.abs(other.m_20185_() - (pos.m_123341_() + 0.5)) < 1.2
                    && Math.abs(other.m_20189_() - (pos.m_123343_() + 0.5)) < 1.2
                    && other.m_20186_() - (pos.m_123342_() + 1) < 2.5
                    && other.m_20186_() - (pos.m_123342_() + 1) > -1.0)
                return true;
        }
        return false;
    }

    /** Frees the piece's buffers and puts its blocks back, bottom-up. */
    private static void putBack(Piece piece) {
        free(piece);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        List<BlockPos> keys = new ArrayList<>(piece.blocks.keySet());
        keys.sort((a, b) -> Integer.compare(a.m_123342_(), b.m_123342_()));
        for (BlockPos q : keys) {
            // The position leaves TAKEN even when the block is not restored, so held() stops
            // reporting it.
            TAKEN.remove(q);
            // only restore where the spot is still empty
            if (level == piece.level && level.m_8055_(q).m_60795_())
                level.m_7731_(q, piece.blocks.get(q), 18);
        }
    }

    /** Stops the owner's rising or hovering pieces; they level out in place. */
    static void freeze(int owner) {
        for (Piece piece : PIECES)
            if (piece.owner == owner && piece.state < Piece.FROZEN) {
                piece.state = Piece.FROZEN;
            }
    }

    /** Brings the owner's pieces down in a dive starting at {@code now}. */
    static void slam(int owner, double now) {
        for (Piece piece : PIECES) {
            // Frozen pieces are included, and t0 is reused as the dive's start.
            if (piece.owner == owner && piece.state < Piece.SLAMMED) {
                piece.state = Piece.SLAMMED;
                piece.t0 = now;
                piece.fromY = piece.y;
                piece.fromTurn = new Quaternionf(piece.turn);
            }
        }
    }

    /** Lets the owner's pieces fall under gravity. */
    static void letGo(int owner) {
        for (Piece piece : PIECES) {
            if (piece.owner == owner && piece.state < Piece.SLAMMED) {
                // Frozen pieces can be let go too. Pieces already slamming or dropping keep going.
                piece.state = Piece.DROPPING;
                piece.vy = 0;
                piece.fromY = piece.y;
                piece.fromTurn = new Quaternionf(piece.turn);
            }
        }
    }

    static boolean anyUp() {
        return !PIECES.isEmpty();
    }

    static void clear() {
        for (Piece piece : PIECES) putBack(piece);
        PIECES.clear();
        TAKEN.clear();
        LAST_HIT.clear();
    }

    // ==================================================================
    //  simulation
    // ==================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        GlaiveClient.checkWorld();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        double now = level.m_46467_();
        LAST_HIT.values().removeIf(v -> now - v >= HIT_DEDUP_TICKS);
        for (Iterator<Piece> it = PIECES.iterator(); it.hasNext();) {
            Piece piece = it.next();
            // A piece from an earlier level only has its buffers freed. Its blocks are not put
            // back.
            if (piece.level != level) { free(piece); it.remove(); continue; }
            // Previous height and turn are saved before the update. draw(), shadows() and pivots()
            // interpolate between them with the partial tick.
            piece.py = piece.y;
            piece.prevTurn.set(piece.turn);
            // the ground beneath it, resampled every ten ticks
            if (piece.ground == null
                    || ((long) now + piece.origin.m_123341_()) % 10 == 0)
                piece.ground = groundUnder(level, piece);
            // A piece whose start time has not come yet stays at height 0 in place of the removed
            // blocks, so the ground looks unchanged until it lifts.
            if (now < piece.t0 && piece.state == Piece.RISING) continue;
            boolean gone = false;
            switch (piece.state) {
                case Piece.RISING, Piece.HOVER -> {
                    // Ease-out cubic over the rise time: halfway through (lift 0.5) the piece is
                    // already at 0.875 of its hover height. The 0.12 bob starts only once it is
                    // fully up.
                    double lift = Math.min(1, (now - piece.born) / piece.rise);
                    double e = 1 - Math.pow(1 - lift, 3);
                    piece.y = piece.hover * e
                            + (lift >= 1 ? 0.12 * Math.sin((now - piece.born) * 0.06 + piece.phase) : 0);
                    // The spin ramps in and reaches full speed at two thirds of the rise.
                    piece.angle += piece.spin * (float) Math.min(1, lift * 1.5);
                    // a slow wobble about the piece's axis, scaled by sway and the lift
                    float wob = piece.sway * (float) e;
                    // The turn is rebuilt from identity every tick from the accumulated angle, so
                    // it cannot drift.
                    piece.turn.identity().rotateY(piece.angle * 0.35f).rotateAxis(
                            wob * (0.6f + 0.4f * Mth.m_14031_((float) ((now - piece.born) * 0.045 + piece.phase))),
                            piece.axis).rotateAxis(piece.angle, piece.axis);
                    if (lift >= 1) piece.state = Piece.HOVER;
                    // A rising or hovering piece drops on its own 800 ticks after its start time.
                    if (now - piece.born > MAX_AGE) {
                        piece.state = Piece.DROPPING;
                        piece.fromY = piece.y;
                        piece.fromTurn = new Quaternionf(piece.turn);
                    }
                }
                case Piece.FROZEN -> {
                    // stays at its height and levels out
                    piece.turn.slerp(new Quaternionf(), 0.08f);
                }
                case Piece.SLAMMED -> {
                    // The dive always takes 4 ticks from t0. The turn is level once the dive
                    // fraction reaches 1/1.2.
                    double k = Math.min(1, (now - piece.t0) / 4.0);
                    double e = GlaiveRules.diveFraction(k);
                    piece.y = Mth.m_14139_(e, piece.fromY, 0);
                    piece.turn.set(piece.fromTurn).slerp(new Quaternionf(),
                            (float) Math.min(1, e * 1.2));
                    gone = k >= 1;
                }
                case Piece.DROPPING -> {
                    // falls under gravity and levels out on the way down
                    piece.vy -= 0.06;
                    piece.y = Math.max(0, piece.y + piece.vy);
                    // Guards the division for a piece let go at or below height 0; it levels out
                    // at once.
                    float t2 = piece.fromY <= 0 ? 1
                            : (float) (1 - piece.y / piece.fromY);
                    piece.turn.set(piece.fromTurn).slerp(new Quaternionf(), Math.min(1f, t2 * 1.1f));
                    gone = piece.y <= 0;
                }
            }
            if (gone) {
                land(level, piece, now);
                putBack(piece);
                it.remove();
            }
        }
    }

    // ------------------------------------------------------------------
    // shadows
    // ------------------------------------------------------------------

    /** The top of the first solid block in each column around the piece. */
    private static List<float[]> groundUnder(ClientLevel level, Piece piece) {
        List<float[]> out = new ArrayList<>();
        // Scans half a block beyond reach, from one block above the pivot down to eight below. A
        // column with nothing solid in that range adds no tile.
        int R = (int) Math.ceil(piece.reach + 1.5);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                int x = Mth.m_14107_(piece.pivot.f_82479_) + dx;
                int z = Mth.m_14107_(piece.pivot.f_82481_) + dz;
                for (int dy = -1; dy < 9; dy++) {
                    m.m_122178_(x, Mth.m_14107_(piece.pivot.f_82480_) - dy, z);
                    BlockState st = level.m_8055_(m);
                    if (!st.m_60795_() && !st.m_60812_(level, m).m_83281_()) {
                        out.add(new float[] { x, m.m_123342_() + 1f, z });
                        break;
                    }
                }
            }
        return out;
    }

    /** The piece touches down: dust from its blocks and a landing sound. */
    private static void land(ClientLevel level, Piece piece, double now) {
        Random r = new Random((long) now ^ piece.origin.m_121878_());
        int n = 0;
        for (Map.Entry<BlockPos, BlockState> e : piece.blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (!piece.blocks.containsKey(p.m_7495_()) && r.nextFloat() < 0.5f) continue; // bottom blocks puff half the time
            // At most 90 particles in all, three per block.
            if (n > 90) continue;
            BlockState st = e.getValue();
            if (st.m_60812_(level, p).m_83281_()) continue;
            for (int k = 0; k < 3 && n < 90; k++, n++)
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        p.m_123341_() + r.nextDouble(), p.m_123342_() + 1.05, p.m_123343_() + r.nextDouble(),
                        r.nextGaussian() * 0.2, 0.15 + r.nextDouble() * 0.3, r.nextGaussian() * 0.2);
        }
        // take() never creates a piece without blocks, so a first entry always exists. With
        // insertion order it belongs to the first column taken.
        BlockState probe = piece.blocks.values().iterator().next();
        level.m_7785_(piece.pivot.f_82479_, piece.pivot.f_82480_, piece.pivot.f_82481_,
                probe.m_60827_().m_56775_(), SoundSource.BLOCKS, 1f, 0.6f, false);
    }

    private static void sound(ClientLevel level, Vec3 p, SoundEvent se, float vol, float pitch) {
        // Pitch never goes below 0.6.
        level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, se, SoundSource.PLAYERS, vol, Math.max(0.6f, pitch), false);
    }

    // ==================================================================
    //  drawing
    // ==================================================================

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || PIECES.isEmpty()) return;
        // with shaders active the pieces are drawn from the late world event instead
        if (ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack().m_85850_().m_252922_(),
                event.getProjectionMatrix(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld late) {
        if (PIECES.isEmpty()) return;
        draw(late.levelPose().m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(),
                late.camera().m_90583_(), late.partialTick());
    }

    private static void draw(Matrix4f view, Matrix4f projection, Vec3 cam, float aa) {
        // Layers are the outer loop, so each render type is set up and cleared once per frame
        // rather than once per piece.
        for (RenderType rt : LAYERS) {
            boolean any = false;
            ShaderInstance sh = null;
            for (Piece piece : PIECES) {
                VertexBuffer vb = piece.buffers.get(rt);
                if (vb == null) continue;
                if (!any) {
                    rt.m_110185_();
                    sh = RenderSystem.getShader();
                    any = true;
                    // Without a shader nothing in this layer is drawn, but the state set up above
                    // is still cleared below.
                    if (sh == null) break;
                    if (sh.f_173320_ != null) sh.f_173320_.m_5889_(0, 0, 0);
                }
                double dy = Mth.m_14139_(aa, piece.py, piece.y);
                // a piece too close to the camera is not drawn
                if (cam.m_82554_(piece.pivot.m_82520_(0, dy, 0)) < piece.reach * 0.8 + 0.5) continue;
                Quaternionf q = new Quaternionf(piece.prevTurn).slerp(piece.turn, aa);
                // Vertices were baked relative to origin. They are first shifted by origin minus
                // pivot and then turned, so the piece spins about its pivot. The outer translation
                // is camera-relative and adds the interpolated height.
                Matrix4f m = new Matrix4f(view)
                        .translate((float) (piece.pivot.f_82479_ - cam.f_82479_),
                                (float) (piece.pivot.f_82480_ + dy - cam.f_82480_),
                                (float) (piece.pivot.f_82481_ - cam.f_82481_))
                        .rotate(q)
                        .translate((float) (piece.origin.m_123341_() - piece.pivot.f_82479_),
                                (float) (piece.origin.m_123342_() - piece.pivot.f_82480_),
                                (float) (piece.origin.m_123343_() - piece.pivot.f_82481_));
                vb.m_85921_();
                vb.m_253207_(m, projection, sh);
                VertexBuffer.m_85931_();
            }
            if (any) rt.m_110188_();
        }
        shadows(view, cam, aa);
    }

    /** Soft blobs on the ground under each piece, using the engine's shadow texture. */
    private static void shadows(Matrix4f view, Vec3 cam, float aa) {
        Matrix4f m = LevelStageMatrix.cameraRelative(
                RenderSystem.getModelViewMatrix(), view);
        VertexConsumer vc = SHADOWS.m_6299_(SHADOW);
        boolean any = false;
        for (Piece piece : PIECES) {
            if (piece.ground == null) continue;
            double h = Mth.m_14139_(aa, piece.py, piece.y);
            // fades in just above the ground and out with height
            float a = (float) (0.62 * Mth.m_14008_(h / 0.9, 0, 1)
                    * Mth.m_14008_(1 - h / 14.0, 0.3, 1));
            if (a < 0.02f) continue;
            // The blob widens by 0.07 per block of height.
            double reach = piece.reach * 0.8 + h * 0.07;
            double px = piece.pivot.f_82479_, pz = piece.pivot.f_82481_;
            for (float[] g : piece.ground) {
                double x0 = g[0], z0 = g[2], x1 = x0 + 1, z1 = z0 + 1;
                if (x1 < px - reach || x0 > px + reach || z1 < pz - reach || z0 > pz + reach) continue;
                // fainter on ground further below the piece
                float ag = a * (float) Mth.m_14008_(1 - (piece.pivot.f_82480_ + h - g[1]) / 16, 0.3, 1);
                // Raised 0.015 above the ground top so the blob does not flicker against the block
                // face.
                float y = (float) (g[1] + 0.015 - cam.f_82480_);
                vertex(vc, m, x0, y, z0, px, pz, reach, cam, ag);
                vertex(vc, m, x0, y, z1, px, pz, reach, cam, ag);
                vertex(vc, m, x1, y, z1, px, pz, reach, cam, ag);
                vertex(vc, m, x1, y, z0, px, pz, reach, cam, ag);
                any = true;
            }
        }
        if (any) SHADOWS.m_109912_(SHADOW);
        else SHADOWS.m_109911_();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, double x, float y, double z,
                            double px, double pz, double reach, Vec3 cam, float a) {
        vc.m_252986_(m, (float) (x - cam.f_82479_), y, (float) (z - cam.f_82481_))
                .m_85950_(1, 1, 1, a)
                .m_7421_((float) ((x - px) / (2 * reach) + 0.5), (float) ((z - pz) / (2 * reach) + 0.5))
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_5601_(0, 1, 0).m_5752_();
    }

    /** Current pivot of every piece, or only the owner's when {@code owner} is not negative. */
    static List<Vec3> pivots(int owner, float aa) {
        List<Vec3> out = new ArrayList<>();
        for (Piece piece : PIECES)
            if (owner < 0 || piece.owner == owner)
                out.add(piece.pivot.m_82520_(0, Mth.m_14139_(aa, piece.py, piece.y), 0));
        return out;
    }

    // ==================================================================
    //  baking
    // ==================================================================

    /** A view holding only the piece's own blocks, lit by full sky light. */
    private record Alone(Map<BlockPos, BlockState> blocks, ClientLevel real) implements BlockAndTintGetter {

        public float m_7717_(Direction direction, boolean pShaded) { return real.m_7717_(direction, pShaded); }
        public LevelLightEngine m_5518_() { return real.m_5518_(); }
        public int m_45517_(LightLayer lt, BlockPos pos) {
            // Sky light is forced to 15, so the piece stays bright while up. Block light still
            // comes from the real level at the block's original spot.
            return lt == LightLayer.SKY ? 15 : real.m_45517_(LightLayer.BLOCK, pos);
        }
        public int m_6171_(BlockPos pos, ColorResolver r) { return real.m_6171_(pos, r); }
        public BlockEntity m_7702_(BlockPos pos) { return null; }
        /**
         * Only the piece's blocks exist here, so faces between them are culled and every outer
         * face is drawn, whatever the real neighbours are.
         */
        public BlockState m_8055_(BlockPos pos) {
            BlockState st = blocks.get(pos);
            return st != null ? st : Blocks.f_50016_.m_49966_();
        }
        public FluidState m_6425_(BlockPos pos) { return Fluids.f_76191_.m_76145_(); }
        public int m_141928_() { return real.m_141928_(); }
        public int m_141937_() { return real.m_141937_(); }
    }

    /** Bakes the piece's blocks into one static vertex buffer per render layer. */
    private static boolean bake(Piece piece) {
        try {
            BlockRenderDispatcher renderer = Minecraft.m_91087_().m_91289_();
            Alone level = new Alone(piece.blocks, piece.level);
            Map<RenderType, BufferBuilder> builders = new HashMap<>();
            RandomSource rnd = RandomSource.m_216327_();
            PoseStack pose = new PoseStack();
            for (Map.Entry<BlockPos, BlockState> e : piece.blocks.entrySet()) {
                BlockState state = e.getValue();
                RenderType rt = ItemBlockRenderTypes.m_109282_(state);
                BufferBuilder bb = builders.computeIfAbsent(rt, t -> {
                    BufferBuilder b = new BufferBuilder(65536);
                    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
                    return b;
                });
                BlockPos p = e.getKey();
                pose.m_85836_();
                // Offsets are relative to origin, which draw() undoes with its last translation.
                pose.m_252880_(p.m_123341_() - piece.origin.m_123341_(),
                        p.m_123342_() - piece.origin.m_123342_(),
                        p.m_123343_() - piece.origin.m_123343_());
                // Reseeded per block, so the chosen model variant depends only on the state and
                // its position.
                rnd.m_188584_(state.m_60726_(p));
                renderer.renderBatched(state, p, level, pose, bb, true, rnd, ModelData.EMPTY, rt);
                pose.m_85849_();
            }
            for (Map.Entry<RenderType, BufferBuilder> e : builders.entrySet()) {
                BufferBuilder.RenderedBuffer rb = e.getValue().m_231175_();
                // Layers that produced no geometry are released and get no buffer.
                if (rb.m_231199_()) { rb.m_231200_(); continue; }
                VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vb.m_85921_();
                vb.m_231221_(rb);
                VertexBuffer.m_85931_();
                piece.buffers.put(e.getKey(), vb);
            }
            // False when nothing produced geometry, so take() removes nothing.
            return !piece.buffers.isEmpty();
        } catch (RuntimeException e) {
            // Buffers uploaded before the failure are closed. The caller then leaves the level
            // untouched.
            free(piece);
            return false;
        }
    }

    private static void free(Piece piece) {
        for (VertexBuffer vb : piece.buffers.values()) vb.close();
        piece.buffers.clear();
    }
}

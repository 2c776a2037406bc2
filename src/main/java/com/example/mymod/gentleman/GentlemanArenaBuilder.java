package com.example.mymod.gentleman;

import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the gentleman's arena around a centre point: a meadow in the middle
 * giving way to grass, trampled earth and scorched ground, a broken wall at
 * the rim, a waste beyond it and rings of banner poles further out.
 *
 * <p>Zone borders are warped by noise, and everything comes from
 * deterministic hashing, so the stage needs no save data and rebuilds
 * identically.
 */
final class GentlemanArenaBuilder {
    private GentlemanArenaBuilder() {
    }

    private static final int SURFACE = 3;
    /** Flags for placed terrain: clients are told, neighbours are not updated. */
    private static final int PLAIN = 18;
    /** Flags that also notify neighbours. */
    private static final int CONNECTED = 3;

    /** Edges of the zones, in blocks of warped distance. */
    private static final double MEADOW_EDGE = 14.399999999999999;
    /**
     * The edges are fractions of ARENA_RADIUS: 14.4 is 0.30·48, 26.4 is 0.55·48 and 37.44 is
     * 0.78·48.
     */
    private static final double GRASS_EDGE = 26.400000000000002;
    private static final double TRAMPLED_EDGE = 37.44;
    private static final double ARENA_RADIUS = 48.0;

    private enum Zone { MEADOW, GRASS, TRAMPLED, SCORCHED, WALL, WASTE }

    /** Replaces the stage around {@code center}. */
    static void build(ServerLevel level, Vec3 center) {
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        int reach = 80;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Only a disc of radius 80 is built; the corners of the square are skipped.
                if (d > reach) {
                    continue;
                }
                Zone zone = zone(dx, dz, d);

                // The ground: a single layer at SURFACE for every column.
                pos.m_122178_(cx + dx, SURFACE, cz + dz);
                level.m_7731_(pos, surface(zone, dx, dz, d), PLAIN);

                // A tall barrier ring just outside the wall.
                if (d >= ARENA_RADIUS + 2 && d < ARENA_RADIUS + 3.5) {
                    for (int h = 0; h < 48; h++) {
                        pos.m_122178_(cx + dx, SURFACE + 1 + h, cz + dz);
                        level.m_7731_(pos, Blocks.f_50375_.m_49966_(), PLAIN);
                    }
                    continue;
                }

                // pos is shared: every helper sets it before each write, so callers must not rely
                // on its value after a call.
                decorate(level, pos, cx + dx, cz + dz, zone, dx, dz, d);
                light(level, pos, cx + dx, cz + dz, dx, dz, d);
            }
        }

        standards(level, cx, cz);
    }

    /** Radii of the rings of banner poles outside the wall; poles stand about
     * {@link #RANK_SPACING} blocks apart along each ring, alternate rings are
     * offset by half a slot, and some slots stay empty. */
    private static final double[] RANKS = {55.0, 61.0, 67.5, 74.0};
    private static final double RANK_SPACING = 6.5;
    /** Radius at which the drowning starts. */
    static final double DROWN_START = 42.44;

    private static void standards(ServerLevel level, int cx, int cz) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int r = 0; r < RANKS.length; r++) {
            double radius = RANKS[r];
            // Rounded circumference over spacing gives 53, 59, 65 and 72 slots for the four rings.
            int count = (int) Math.round(2 * Math.PI * radius / RANK_SPACING);
            for (int i = 0; i < count; i++) {
                // Odd rings shift by half a slot. The roll moves each pole at most a quarter slot
                // either way, so neighbours never swap places.
                double angle = (i + (r % 2) * 0.5 + (rand(i, r, 81) - 0.5) * 0.5) * 2 * Math.PI / count;
                double jitter = (rand(i, r, 83) - 0.5) * 2;
                int ox = (int) Math.round(Math.cos(angle) * (radius + jitter));
                int oz = (int) Math.round(Math.sin(angle) * (radius + jitter));
                // Every roll is hashed from (i, r), so skipping a slot leaves every other pole
                // where it was.
                double slot = rand(i, r, 85);
                if (slot < 0.12) {
                    continue;
                }
                int x = cx + ox;
                int z = cz + oz;
                // Ring r gets poles of 2 + r or 3 + r blocks, so poles grow taller further out.
                int pole = 2 + r + (int) (rand(i, r, 87) * 2);
                for (int h = 0; h < pole; h++) {
                    place(level, pos, x, SURFACE + 1 + h, z, Blocks.f_50483_.m_49966_());
                }
                double roll = rand(i, r, 89);
                // About 62% are plain banners; the three legion kinds take about 13%, 13% and 12%.
                ItemStack banner = roll < 0.62
                        ? new ItemStack(Items.f_42728_)
                        : NewKingUnitFactory.createBanner(roll < 0.75 ? OldKingdomLegionKind.JINJUN
                        : roll < 0.88 ? OldKingdomLegionKind.YUESHEN : OldKingdomLegionKind.HUGUAN);
                // Banners face away from the centre.
                int rot = RotationSegment.m_246374_((float) Math.toDegrees(Math.atan2(-ox, oz)) + 180.0F);
                // createBanner must return a stack holding a BannerItem, or this cast throws.
                Block block = ((BannerItem) banner.m_41720_()).m_40614_();
                BlockState bannerState = block.m_49966_().m_61124_(BannerBlock.f_49007_, rot);
                pos.m_122178_(x, SURFACE + 1 + pole, z);
                level.m_7731_(pos, bannerState, PLAIN);
                // The pattern can only be written once the state is set and the block entity
                // exists. Passing the current state as both old and new resends the block
                // unchanged, so clients get the pattern.
                if (level.m_7702_(pos) instanceof BannerBlockEntity bbe) {
                    bbe.m_58489_(banner, ((BannerBlock) block).m_48674_());
                    bbe.m_6596_();
                    level.m_7260_(pos.m_7949_(), level.m_8055_(pos), level.m_8055_(pos), PLAIN);
                }
                // Only on rings 1 to 3: about 14% of standing poles get one block at ground
                // height, one step east or west.
                if (r >= 1 && rand(i, r, 91) < 0.14) {
                    place(level, pos, x + (rand(i, r, 93) < 0.5 ? 1 : -1), SURFACE + 1, z,
                            Blocks.f_50682_.m_49966_());
                }
            }
        }
    }

    /**
     * Replaces the grass-type ground between {@code inner} and {@code outer}
     * with blighted ground chosen by noise, leaving other blocks alone, and
     * now and then stands a banner on it.
     */
    static void drown(ServerLevel level, Vec3 center, double outer, double inner) {
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        int reach = (int) Math.ceil(outer);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The inner bound is exclusive and the outer inclusive, so calls whose rings share
                // a bound touch each column once.
                if (d > outer || d <= inner) {
                    continue;
                }
                pos.m_122178_(cx + dx, SURFACE, cz + dz);
                BlockState state = level.m_8055_(pos);
                // Only the living ground is touched.
                if (!(state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_152544_)
                        || state.m_60713_(Blocks.f_152549_))) {
                    continue;
                }
                double n = fbm(dx * 1.3, dz * 1.3, 97) + (rand(dx, dz, 91) - 0.5) * 0.25;
                level.m_7731_(pos,
                        n < -0.3 ? Blocks.f_50136_.m_49966_()
                        : n < 0.15 ? Blocks.f_50546_.m_49966_()
                        : n < 0.45 ? Blocks.f_50599_.m_49966_()
                        : Blocks.f_220864_.m_49966_(), PLAIN);
                // About 1.2% of drowned columns beyond 4 blocks get a banner, and only where the
                // space above is air.
                if (d > 4.0 && rand(dx, dz, 93) < 0.012) {
                    pos.m_122178_(cx + dx, SURFACE + 1, cz + dz);
                    if (level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, Blocks.f_50429_.m_49966_()
                                .m_61124_(BannerBlock.f_49007_, (int) (rand(dx, dz, 95) * 16)), PLAIN);
                    }
                }
            }
        }
    }

    /** Clears two layers above the centre (keeping light blocks) and lays a small dais there. */
    static int raiseDais(ServerLevel level, Vec3 center) {
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 3.8) {
                    continue;
                }
                for (int h = 0; h < 2; h++) {
                    pos.m_122178_(cx + dx, SURFACE + 1 + h, cz + dz);
                    // Skipping the block light() places keeps the arena lit over the dais.
                    if (!level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), PLAIN);
                    }
                }
                // The centre column alone gets the first block. The eight columns at d 1 and 1.41
                // get the second, and the twelve at d 2 and 2.24 get the third.
                if (d <= 2.6) {
                    pos.m_122178_(cx + dx, SURFACE + 1, cz + dz);
                    level.m_7731_(pos, d < 1.0 ? Blocks.f_50282_.m_49966_()
                            : d < 1.9 ? Blocks.f_50472_.m_49966_()
                            : Blocks.f_50714_.m_49966_(), PLAIN);
                }
            }
        }
        return 5;
    }

    private static Zone zone(int dx, int dz, double d) {
        // Past the arena: the wall ring, then the waste.
        if (d >= 48.2) {
            // Beyond 48.2 the zones are plain unwarped rings: wall up to 51.5, waste after.
            // Columns from 48 to 48.2 still take the warped path, but even the lowest warp leaves
            // b at 43.5, so they come out scorched.
            return d < ARENA_RADIUS + 3.5 ? Zone.WALL : Zone.WASTE;
        }
        // Noise warps the borders so the zones are not plain rings.
        double b = d + 1.5 * 3.0 * fbm(dx, dz, 1);
        // fbm lies in [-1, 1], so the warp moves a border by at most 4.5 blocks. The meadow can
        // reach d 18.9 or stop at 9.9, and every column past 41.94 is scorched.
        if (b < MEADOW_EDGE) {
            return Zone.MEADOW;
        }
        if (b < GRASS_EDGE) {
            return Zone.GRASS;
        }
        if (b < TRAMPLED_EDGE) {
            return Zone.TRAMPLED;
        }
        return Zone.SCORCHED;
    }

    /**
     * Picks the surface block of a column from its zone, a per-column roll
     * and two noise fields.
     */
    private static BlockState surface(Zone zone, int dx, int dz, double d) {
        double chip = rand(dx, dz, 11);
        double patch = fbm(dx * 1.2, dz * 1.2, 31);
        double fine = fbm(dx * 1.6, dz * 1.6, 37);
        return switch (zone) {
            case MEADOW -> patch < -0.5 || chip < 0.02
                    ? Blocks.f_152544_.m_49966_()
                    : Blocks.f_50440_.m_49966_();
            case GRASS -> patch > 0.45
                    ? (fine > 0.1 ? Blocks.f_50546_ : Blocks.f_152549_).m_49966_()
                    : patch < -0.48
                    ? Blocks.f_152544_.m_49966_()
                    : chip < 0.02 ? Blocks.f_50546_.m_49966_()
                    : Blocks.f_50440_.m_49966_();
            case TRAMPLED -> {
                if (Math.abs(fbm(dx * 1.7, dz * 1.7, 5)) < 0.06) {
                    yield Blocks.f_152481_.m_49966_();
                }
                // Grass holds out less the further out the column lies.
                double wear = patch + 0.55 - 1.3 * ((d - GRASS_EDGE) / (TRAMPLED_EDGE - GRASS_EDGE));
                yield wear > 0 ? Blocks.f_50440_.m_49966_()
                        : fine < -0.3 ? Blocks.f_49994_.m_49966_()
                        : fine < 0.25 ? Blocks.f_50546_.m_49966_()
                        : Blocks.f_50493_.m_49966_();
            }
            case SCORCHED -> {
                // Warping can put scorched columns inside TRAMPLED_EDGE, hence the clamp. At d 48
                // the ramp is 1 and 0.5·patch is at least -0.5, so the rim always chars; at 37.44
                // only patch > 0.7 does.
                double char_ = 0.5 * patch + Mth.m_14008_((d - TRAMPLED_EDGE) / (ARENA_RADIUS - TRAMPLED_EDGE), 0.0, 1.0);
                yield char_ > 0.35
                        ? (fine < -0.25 ? Blocks.f_50353_.m_49966_()
                        : fine < 0.2 ? Blocks.f_50730_.m_49966_()
                        : fine < 0.45 ? Blocks.f_50137_.m_49966_()
                        : Blocks.f_152550_.m_49966_())
                        : fine < -0.2 ? Blocks.f_50599_.m_49966_()
                        : fine < 0.3 ? Blocks.f_50546_.m_49966_()
                        : Blocks.f_50136_.m_49966_();
            }
            case WALL -> chip < 0.5 ? Blocks.f_50652_.m_49966_()
                    : Blocks.f_50730_.m_49966_();
            case WASTE -> chip < 0.02 ? Blocks.f_50450_.m_49966_()
                    : d > 70.0
                    ? (fine < 0 ? Blocks.f_50730_.m_49966_() : Blocks.f_50353_.m_49966_())
                    : fine < -0.35 ? Blocks.f_50353_.m_49966_()
                    : fine < 0.05 ? Blocks.f_50730_.m_49966_()
                    : fine < 0.3 ? Blocks.f_50137_.m_49966_()
                    : fine < 0.5 ? Blocks.f_152550_.m_49966_()
                    : Blocks.f_50136_.m_49966_();
        };
    }

    private static void decorate(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
                                 Zone zone, int dx, int dz, double d) {
        int top = SURFACE + 1;
        double chip = rand(dx, dz, 23);
        // The strip in front of the south gate stays free of banners and spears.
        boolean onStage = dz > ARENA_RADIUS - 12 && Math.abs(dx) < 10;
        switch (zone) {
            case TRAMPLED -> {
                if (chip < 0.004) {
                    skull(level, pos, x, top, z, dx, dz);
                } else if (chip < 0.007 && !onStage) {
                    banner(level, pos, x, top, z, dx, dz);
                }
            }
            case SCORCHED -> {
                // Spears come only from 44.5 out, on rolls from 0.020 to 0.05: about 3% of those
                // columns.
                boolean far = d > 44.5;
                if (chip < 0.012) {
                    skull(level, pos, x, top, z, dx, dz);
                } else if (chip < 0.020 && !onStage) {
                    banner(level, pos, x, top, z, dx, dz);
                } else if (chip < 0.05 && far && !onStage) {
                    spear(level, pos, x, top, z);
                }
            }
            case WASTE -> {
                if (chip < 0.012) {
                    int h = 2 + (int) (rand(dx, dz, 31) * 4);
                    for (int i = 0; i < h; i++) {
                        place(level, pos, x, top + i, z, Blocks.f_50137_.m_49966_());
                    }
                    // Half of the columns get a cap.
                    if (rand(dx, dz, 37) < 0.5) {
                        place(level, pos, x, top + h, z, Blocks.f_50483_.m_49966_());
                    }
                } else if (chip < 0.0128 && d > 59.5) {
                    place(level, pos, x, top, z, Blocks.f_50683_.m_49966_());
                } else if (chip < 0.016) {
                    place(level, pos, x, top, z, Blocks.f_50683_.m_49966_()
                            .m_61124_(CampfireBlock.f_51227_, false));
                } else if (chip < 0.03) {
                    place(level, pos, x, top, z, Blocks.f_50036_.m_49966_());
                } else if (chip < 0.036) {
                    skull(level, pos, x, top, z, dx, dz);
                } else if (chip < 0.04) {
                    banner(level, pos, x, top, z, dx, dz);
                }
            }
            case WALL -> wall(level, pos, x, z, dx, dz, d);
        }
    }

    /**
     * The wall: its height is set per 3-degree segment by noise, with breaches
     * where a second noise runs low, a low stretch at the south gate, banners
     * on some of the taller columns and a pier on every ninth segment.
     */
    private static void wall(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
                             int dx, int dz, double d) {
        int top = SURFACE + 1;
        // Columns from 50 to 51.5 belong to the barrier ring and never get here, so this method
        // only sees 48.2 ≤ d < 50.
        if (d > ARENA_RADIUS + 2) {
            return;
        }
        // atan2 returns values in (-180°, 180°], so segments run 0 to 119. The columns on the
        // negative x axis are the exception: there atan2 gives exactly 180°, so they form segment
        // 120 with their own height.
        int segment = (int) ((Math.toDegrees(Math.atan2(dz, dx)) + 180.0) / 3.0);
        // tall lies in [0.4, 4.8], so unbroken stretches round to 0 to 5 blocks.
        double tall = 2.6 + 2.2 * noise1(segment * 0.35, 41);
        int h;
        if (noise1(segment * 0.21, 43) < -0.38) {
            h = rand(dx, dz, 47) < 0.5 ? 1 : 0; // a breach
        } else {
            h = (int) Math.round(tall);
        }
        boolean gate = dz > ARENA_RADIUS - 8 && Math.abs(dx) < 7;
        if (gate) {
            h = Math.min(h, 1); // the gate stays low
        }

        for (int i = 0; i < h; i++) {
            // Offsetting dz by 97 per layer gives each course its own roll.
            double chip = rand(dx, dz + i * 97, 53);
            place(level, pos, x, top + i, z,
                    chip < 0.28 ? Blocks.f_50652_.m_49966_()
                    : chip < 0.48 ? Blocks.f_50079_.m_49966_()
                    : chip < 0.66 ? Blocks.f_50224_.m_49966_()
                    : chip < 0.80 ? Blocks.f_50222_.m_49966_()
                    : chip < 0.92 ? Blocks.f_50736_.m_49966_()
                    : Blocks.f_50730_.m_49966_());
        }
        // About 30% of columns at least 2 high get this block on top. It alone uses CONNECTED, so
        // its neighbours are updated.
        if (h >= 2 && rand(dx, dz, 59) < 0.30) {
            pos.m_122178_(x, top + h, z);
            level.m_7731_(pos, Blocks.f_50609_.m_49966_(), CONNECTED);
        }
        // Piers rising above the wall on its outer edge.
        if (segment % 9 == 0 && d > 49.1 && !gate) {
            int pier = h + 2 + (int) (rand(dx, dz, 61) * 3);
            for (int i = 0; i < pier; i++) {
                place(level, pos, x, top + i, z, Blocks.f_50004_.m_49966_());
            }
        }
    }

    /** Light blocks on a 3-block grid inside the wall, dimmer toward the rim. */
    private static void light(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
                              int dx, int dz, double d) {
        // Lights go on every third column in both directions, and only short of d 47.
        if (Math.floorMod(dx, 3) != 0 || Math.floorMod(dz, 3) != 0 || d >= ARENA_RADIUS - 1) {
            return;
        }
        double t = d / ARENA_RADIUS;
        // In blocks: 15 within 8.64, 13 to 15.36, 11 to 23.04, 9 to 30.72, 7 to 38.4, and 5 out to
        // 47.
        int lx = t < 0.18 ? 15 : t < 0.32 ? 13 : t < 0.48 ? 11 : t < 0.64 ? 9 : t < 0.8 ? 7 : 5;
        pos.m_122178_(x, SURFACE + 3, z);
        // Lights sit at SURFACE + 3 and only go into air, so a taller decoration keeps its block.
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, lx), PLAIN);
        }
    }

    /** Places without neighbour updates. */
    private static void place(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
                              BlockState state) {
        pos.m_122178_(x, y, z);
        level.m_7731_(pos, state, PLAIN);
    }

    /** A skull on the ground, randomly turned. */
    private static void skull(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int dx, int dz) {
        place(level, pos, x, y, z, Blocks.f_50310_.m_49966_()
                .m_61124_(SkullBlock.f_56314_, (int) (rand(dx, dz, 67) * 16)));
    }

    /** An upright rod standing in for a planted spear. */
    private static void spear(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        place(level, pos, x, y, z, Blocks.f_152587_.m_49966_()
                .m_61124_(LightningRodBlock.f_52588_, Direction.UP));
    }

    private static void banner(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int dx, int dz) {
        double r = rand(dx, dz, 71);
        place(level, pos, x, y, z, (r < 0.5 ? Blocks.f_50429_
                : r < 0.8 ? Blocks.f_50421_ : Blocks.f_50426_).m_49966_()
                .m_61124_(BannerBlock.f_49007_, (int) (rand(dx, dz, 73) * 16)));
    }

    // --- deterministic hash noise -------------------------------------------------

    private static double rand(double x, double z, int salt) {
        // Any call with the same x, z and salt returns the same value; different salts give
        // independent fields over one grid.
        long h = Double.doubleToLongBits(x * 73856093.0)
                ^ Double.doubleToLongBits(z * 19349663.0)
                ^ ((long) salt * 0x9E3779B97F4A7C15L);
        // Xor-shift and multiply rounds mix the bits so that neighbouring inputs give unrelated
        // outputs.
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h = h ^ (h >>> 33);
        // The top 53 bits over 2^53 give a value in [0, 1); 1.0 is never returned.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static double lattice(int x, int z, int salt) {
        return rand(x, z, salt) * 2 - 1;
    }

    /** One-dimensional noise: a line through the 2D noise at z = 0.5. */
    private static double noise1(double x, int salt) {
        // At z = 0.5 the two lattice rows weigh equally.
        return noise(x, 0.5, salt);
    }

    /** Smooth value noise in [-1, 1], for the terrain grain. */
    private static double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep 3f² − 2f³ has zero slope at cell edges, so the blend shows no creases along
        // lattice lines.
        double sx = fx * fx * (3 - 2 * fx);
        double sz = fz * fz * (3 - 2 * fz);
        double a = lattice(x0, z0, salt);
        double b = lattice(x0 + 1, z0, salt);
        double c = lattice(x0, z0 + 1, salt);
        double d = lattice(x0 + 1, z0 + 1, salt);
        double ab = a + (b - a) * sx;
        double cd = c + (d - c) * sx;
        return ab + (cd - ab) * sz;
    }

    static double fbm(double x, double z, int salt) {
        // Two octaves with periods 9 and 4. The weights sum to 1, keeping the result in [-1, 1].
        return 0.65 * noise(x / 9.0, z / 9.0, salt)
                + 0.35 * noise(x / 4.0, z / 4.0, salt + 1);
    }
}

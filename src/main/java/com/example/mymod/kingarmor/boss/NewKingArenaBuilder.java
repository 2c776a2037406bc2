/*
 * Builds the King's arena in three layouts, all starting from the same steps: load the chunks
 * around the center, empty the volume above the floor, then lay a circular floor one block below
 * the center. prepare then places the field structures lit and returns the positions at or above
 * floor level. prepareSandbox uses the alternative floor pattern and hangs light blocks instead of
 * building structures. prepareEpilogue lays everything unlit and then stacks court, scar, gate and
 * yard pieces, where later steps overwrite earlier ones. block() turns the EmberThroneField
 * materials into block states, and the alive flag decides whether fire-like materials are lit,
 * dimmed or removed.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Raises the King's arena: clears the volume above the floor, lays the floor
 * and places the field structures, returning the positions placed at or above
 * floor level.
 */
final class NewKingArenaBuilder {
    /**
     * Number of layers above the center's y that clearBattleVolume empties; the loop is inclusive,
     * so 33 layers go including the center's own. Plus two, it is also the vertical half-height of
     * the drop sweep.
     */
    private static final int CLEAR_HEIGHT = 32;
    /**
     * Radius of the circular floor; the clearing pass and the drop sweep use this plus two, so the
     * emptied column reaches two blocks past the floor edge.
     */
    private static final int BUILD_RADIUS = 96;

    private NewKingArenaBuilder() {
    }

    /**
     * Builds the throne and lights everything; the returned set holds every field position at or
     * above floor level, not only campfires.
     */
    static Set<BlockPos> prepare(ServerLevel level, BlockPos center) {
        loadArenaChunks(level, center);
        clearBattleVolume(level, center);
        layBattlefield(level, center, false, true);
        return buildField(level, center, true, true);
    }

    /**
     * Lays the alternative arenaFloor pattern, builds no field structures, hangs light blocks over
     * the floor and returns nothing.
     */
    static void prepareSandbox(ServerLevel level, BlockPos center) {
        loadArenaChunks(level, center);
        clearBattleVolume(level, center);
        layBattlefield(level, center, true, true);
        lightField(level, center);
    }

    /**
     * Places full-strength light blocks on a 5-block grid inside the field,
     * only where there is air.
     */
    private static void lightField(ServerLevel level, BlockPos center) {
        BlockState lamp = Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15);
        int radius = 57;
        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Offsets run -57, -52, ..., 53 and never hit 0. Example: x=-52, z=-22 gives
        // 2704+484=3188, within 57²=3249, so it is lit; every x=-57 point is skipped because z is
        // never 0.
        for (int x = -radius; x <= radius; x += 5) {
            for (int z = -radius; z <= radius; z += 5) {
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                // Lamps hang three blocks above the center's y; one counts only when the spot is
                // air and the placement call reports success.
                pos.m_122178_(center.m_123341_() + x, center.m_123342_() + 3, center.m_123343_() + z);
                if (level.m_8055_(pos).m_60795_() && level.m_7731_(pos, lamp, 2)) {
                    placed++;
                }
            }
        }
        LogUtils.getLogger().info("ARENA field lit: {} lights", placed);
    }

    /**
     * Rebuilds the arena as it stands after the battle: unlit floor and field,
     * extinguished gates, battle scars, the epilogue court and the training
     * ground.
     */
    static void prepareEpilogue(ServerLevel level, BlockPos center) {
        // Order matters: the court throne is built first, so the epilogue court floor later covers
        // its 5x5 base and the campfire circle empties the block two above center. The gates are
        // put out after the field, so their floors win. Drops are cleared last.
        loadArenaChunks(level, center);
        clearBattleVolume(level, center);
        layBattlefield(level, center, false, false);
        buildCourtThrone(level, center);
        buildField(level, center, false, false);
        extinguishGate(level, center.m_7918_(0, 0, -32));
        extinguishGate(level, center.m_7918_(-28, 0, 18));
        extinguishGate(level, center.m_7918_(28, 0, 18));
        leaveBattleScars(level, center);
        buildEpilogueCourt(level, center);
        buildTrainingGround(level, center);
        clearLegacyCourtDrops(level, center);
    }

    private static void loadArenaChunks(ServerLevel level, BlockPos center) {
        // Covers 126 blocks each way, wider than the 98-block clear radius. Shifting by 4 floors
        // negative values, so for center x=0 the range is chunk -8 to 7: sixteen chunks per axis,
        // 256 in total.
        int radius = 126;
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        int minChunkZ = (center.m_123343_() - radius) >> 4;
        int maxChunkZ = (center.m_123343_() + radius) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                level.m_6325_(cx, cz);
            }
        }
    }

    /**
     * Removes every non-air block from the floor level up to CLEAR_HEIGHT
     * within the arena circle, working top down.
     */
    private static void clearBattleVolume(ServerLevel level, BlockPos center) {
        int radiusSq = (BUILD_RADIUS + 2) * (BUILD_RADIUS + 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -BUILD_RADIUS - 2; x <= BUILD_RADIUS + 2; x++) {
            for (int z = -BUILD_RADIUS - 2; z <= BUILD_RADIUS + 2; z++) {
                if (x * x + z * z > radiusSq) {
                    continue;
                }
                // Stops at the center's own layer and leaves the floor layer at y-1 for
                // layBattlefield; positions already air are skipped.
                for (int y = center.m_123342_() + CLEAR_HEIGHT; y >= center.m_123342_(); y--) {
                    pos.m_122178_(center.m_123341_() + x, y, center.m_123343_() + z);
                    if (!level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 34);
                    }
                }
            }
        }
    }

    private static void layBattlefield(ServerLevel level, BlockPos center, boolean sandbox, boolean alive) {
        // Cells inside the circle are overwritten whatever they held, making the center's y the
        // first standing layer.
        int floorY = center.m_123342_() - 1;
        int radiusSq = BUILD_RADIUS * BUILD_RADIUS;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -BUILD_RADIUS; x <= BUILD_RADIUS; x++) {
            for (int z = -BUILD_RADIUS; z <= BUILD_RADIUS; z++) {
                if (x * x + z * z > radiusSq) {
                    continue;
                }
                // The floor uses rotation 0, so pillar materials stand on the Y axis. With alive
                // false, shroomlight cells become polished blackstone and blaze cells become air.
                EmberThroneField.Mat floor = sandbox ? EmberThroneField.arenaFloor(x, z, 54.0) : EmberThroneField.floor(x, z);
                pos.m_122178_(center.m_123341_() + x, floorY, center.m_123343_() + z);
                level.m_7731_(pos, block(floor, 0, alive), 2);
            }
        }
    }

    /**
     * Maps every throne block, offset from the given center, to its lit state.
     */
    static LinkedHashMap<BlockPos, BlockState> throne(BlockPos center) {
        // The map keeps the callback's order; if an offset is reported twice, the later state wins
        // but the position keeps its first place.
        LinkedHashMap<BlockPos, BlockState> throne = new LinkedHashMap<>();
        EmberThroneField.throne((dx, dy, dz, mat, rotation) ->
                throne.put(center.m_7918_(dx, dy, dz), block(mat, rotation, true)));
        return throne;
    }

    private static Set<BlockPos> buildField(ServerLevel level, BlockPos center, boolean withThrone, boolean alive) {
        // A HashSet, so positions reported more than once are returned once.
        Set<BlockPos> beacons = new HashSet<>();
        EmberThroneField.structures((dx, dy, dz, mat, rotation) -> {
            BlockPos pos = center.m_7918_(dx, dy, dz);
            set(level, pos, block(mat, rotation, alive));
            // Pieces below the floor (dy < 0) are placed but not returned.
            if (dy >= 0) {
                beacons.add(pos);
            }
        }, withThrone);
        return beacons;
    }

    static void lightGate(ServerLevel level, BlockPos center, OldKingdomLegionKind kind, boolean alive) {
        // Lights every gate of the given kind; a kind with no matching gate does nothing.
        for (EmberThroneField.Gate gate : EmberThroneField.GATES) {
            if (gate.kind() != kind) {
                continue;
            }
            for (int[] beacon : EmberThroneField.gateBeacons(gate)) {
                // Beacon offsets are relative to the arena center, not to the gate; alive false
                // puts them out instead.
                light(level, center.m_7918_(beacon[0], beacon[1], beacon[2]), alive);
            }
        }
    }

    static boolean light(ServerLevel level, BlockPos pos, boolean alive) {
        // Returns true only when pos holds the campfire block and its f_51227_ differs from alive,
        // then flips it; any other block, or one already in the wanted state, is left as it is and
        // reported false.
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50683_)
                || state.m_61143_(CampfireBlock.f_51227_) == alive) {
            return false;
        }
        set(level, pos, state.m_61124_(CampfireBlock.f_51227_, alive));
        return true;
    }

    static BlockState block(EmberThroneField.Mat mat, int rotation, boolean alive) {
        // A null material gives the same block as OBSIDIAN.
        if (mat == null) {
            return Blocks.f_50080_.m_49966_();
        }

        // Rotation is read two ways: 2 to 5 pick a facing through Direction.m_122376_, anything
        // else gives NORTH, while 1 and 2 pick the X and Z axes and all other values give Y. So
        // rotation 2 means the Z axis for pillars and m_122376_(2) for stairs and banners.
        Direction facing = rotation >= 2 && rotation <= 5 ? Direction.m_122376_(rotation) : Direction.NORTH;
        Direction.Axis axis = rotation == 1 ? Direction.Axis.X : rotation == 2 ? Direction.Axis.Z : Direction.Axis.Y;
        return switch (mat) {
            case TUFF -> Blocks.f_152496_.m_49966_();
            case ANDESITE -> Blocks.f_50334_.m_49966_();
            case POLISHED_ANDESITE -> Blocks.f_50387_.m_49966_();
            case COBBLESTONE -> Blocks.f_50652_.m_49966_();
            case STONE_BRICKS -> Blocks.f_50222_.m_49966_();
            case CRACKED_STONE_BRICKS -> Blocks.f_50224_.m_49966_();
            case BLACKSTONE -> Blocks.f_50730_.m_49966_();
            case BASALT -> Blocks.f_50137_.m_49966_();
            case SOUL_SOIL -> Blocks.f_50136_.m_49966_();
            case COBBLED_DEEPSLATE -> Blocks.f_152551_.m_49966_();
            case DEEPSLATE_TILES -> Blocks.f_152559_.m_49966_();
            case CRACKED_DEEPSLATE_TILES -> Blocks.f_152595_.m_49966_();
            case POLISHED_DEEPSLATE -> Blocks.f_152555_.m_49966_();
            case DEEPSLATE_BRICKS -> Blocks.f_152589_.m_49966_();
            case CRACKED_DEEPSLATE_BRICKS -> Blocks.f_152594_.m_49966_();
            case POLISHED_BLACKSTONE -> Blocks.f_50734_.m_49966_();
            case POLISHED_BLACKSTONE_BRICKS -> Blocks.f_50735_.m_49966_();
            case CRACKED_POLISHED_BLACKSTONE_BRICKS -> Blocks.f_50736_.m_49966_();
            case CHISELED_POLISHED_BLACKSTONE -> Blocks.f_50737_.m_49966_();
            case GILDED_BLACKSTONE -> Blocks.f_50706_.m_49966_();
            case RED_NETHER_BRICKS -> Blocks.f_50452_.m_49966_();
            case OBSIDIAN -> Blocks.f_50080_.m_49966_();
            case SHROOMLIGHT -> alive ? Blocks.f_50701_.m_49966_() : Blocks.f_50734_.m_49966_();
            case OCHRE_FROGLIGHT -> Blocks.f_220859_.m_49966_();
            case BONE_BLOCK -> Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
            case GOLD_BLOCK -> Blocks.f_50074_.m_49966_();
            case POLISHED_DIORITE -> Blocks.f_50281_.m_49966_();
            case AMETHYST_BLOCK -> Blocks.f_152490_.m_49966_();
            case CYAN_TERRACOTTA -> Blocks.f_50296_.m_49966_();
            case PURPUR_BLOCK -> Blocks.f_50492_.m_49966_();
            case BRICK_STAIRS -> Blocks.f_50739_.m_49966_().m_61124_(StairBlock.f_56841_, facing);
            case RED_STAIRS -> Blocks.f_50640_.m_49966_().m_61124_(StairBlock.f_56841_, facing);
            case COBBLED_DEEPSLATE_STAIRS -> Blocks.f_152552_.m_49966_().m_61124_(StairBlock.f_56841_, facing);
            case BRICK_WALL -> Blocks.f_50740_.m_49966_();
            case DEEPSLATE_WALL -> Blocks.f_152592_.m_49966_();
            case COBBLED_DEEPSLATE_WALL -> Blocks.f_152554_.m_49966_();
            case POLISHED_BASALT -> Blocks.f_50138_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
            case COBBLED_DEEPSLATE_SLAB -> Blocks.f_152553_.m_49966_();
            case BLACKSTONE_BRICK_SLAB -> Blocks.f_50738_.m_49966_();
            case HAY -> Blocks.f_50335_.m_49966_();
            // FIRE and BEACON both use the campfire block, lit per alive; only BEACON sets
            // f_51228_ to true.
            case FIRE -> Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, alive);
            case BEACON -> Blocks.f_50683_.m_49966_()
                    .m_61124_(CampfireBlock.f_51227_, alive)
                    .m_61124_(CampfireBlock.f_51228_, true);
            case BANNER_RED -> Blocks.f_50392_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
            case BANNER_ORANGE -> Blocks.f_50431_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
            case BANNER_LIGHT_BLUE -> Blocks.f_50433_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
            case BANNER_MAGENTA -> Blocks.f_50432_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
            // floorMod keeps skull rotation in 0..15 even for negative input: -1 becomes 15 and 17
            // becomes 1.
            case SKULL -> Blocks.f_50312_.m_49966_().m_61124_(SkullBlock.f_56314_, Math.floorMod(rotation, 16));
            case NETHERRACK -> Blocks.f_50134_.m_49966_();
            case MAGMA -> Blocks.f_50450_.m_49966_();
            case BLAZE -> alive ? Blocks.f_50083_.m_49966_() : Blocks.f_50016_.m_49966_();
        };
    }

    private static void buildCourtThrone(ServerLevel level, BlockPos center) {
        // Lays a 5x5 polished blackstone brick base at center level. A three-block back row goes
        // one higher at z=-1, with brick walls topped by gold blocks at x=±2. A chiseled block
        // with a wall above it sits at the center.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                set(level, center.m_7918_(x, 0, z), Blocks.f_50735_.m_49966_());
            }
        }
        for (int x = -1; x <= 1; x++) {
            set(level, center.m_7918_(x, 1, -1), Blocks.f_50735_.m_49966_());
        }
        set(level, center.m_7918_(-2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(-2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(0, 1, 0), Blocks.f_50737_.m_49966_());
        set(level, center.m_7918_(0, 2, 0), Blocks.f_50740_.m_49966_());
    }

    private static void extinguishGate(ServerLevel level, BlockPos gateCenter) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Chebyshev distance picks the outer ring: the 24 edge cells of the 7x7 become
                // cracked deepslate bricks and the inner 5x5 polished basalt, all one layer below
                // the gate center.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                set(level, gateCenter.m_7918_(dx, -1, dz),
                        ring == 3 ? Blocks.f_152594_.m_49966_() : Blocks.f_50138_.m_49966_());
            }
        }
    }

    private static void leaveBattleScars(ServerLevel level, BlockPos center) {
        int[][] cracks = {
                {-13, -9}, {-11, -8}, {-10, -7}, {-9, -6},
                {14, 7}, {15, 7}, {16, 8},
                {-18, 13}, {-17, 13}, {-16, 12},
                {5, -18}, {6, -19}, {7, -18},
                {2, 10}, {3, 11}, {4, 11}
        };
        for (int i = 0; i < cracks.length; i++) {
            int[] crack = cracks[i];
            // Index multiples of 4 (0, 4, 8, 12) take f_50723_. Other multiples of 3 (3, 6, 9, 15)
            // take soul soil, and the rest cracked deepslate bricks; 12 takes the first branch
            // even though it is divisible by 3.
            BlockState scar = i % 4 == 0 ? Blocks.f_50723_.m_49966_()
                    : i % 3 == 0 ? Blocks.f_50136_.m_49966_()
                    : Blocks.f_152594_.m_49966_();
            set(level, center.m_7918_(crack[0], -1, crack[1]), scar);
        }
        set(level, center.m_7918_(-7, 0, 7), Blocks.f_50429_.m_49966_());
        set(level, center.m_7918_(9, 0, -5), Blocks.f_50421_.m_49966_());
    }

    private static void buildEpilogueCourt(ServerLevel level, BlockPos center) {
        for (int x = -7; x <= 7; x++) {
            for (int y = 0; y <= 5; y++) {
                // Leaves a 7-wide, 4-high gap (|x| <= 3, y 0..3) in the 15x6 wall at z=-5.
                // Example: x=5, y=0 gives 5 % 5 == 0, a cracked brick; so does x=4, y=1.
                if (Math.abs(x) <= 3 && y <= 3) {
                    continue;
                }
                BlockState wall = (Math.abs(x) + y) % 5 == 0
                        ? Blocks.f_50736_.m_49966_()
                        : Blocks.f_50735_.m_49966_();
                set(level, center.m_7918_(x, y, -5), wall);
            }
        }
        // Overwrites the wall's top row from -4 to 4 with gilded blackstone, with a chiseled block
        // at x=0.
        for (int x = -4; x <= 4; x++) {
            set(level, center.m_7918_(x, 5, -5),
                    x == 0 ? Blocks.f_50737_.m_49966_() : Blocks.f_50706_.m_49966_());
        }

        // An 11x8 floor at center level, not below it. Cells with Chebyshev ring >= 4 (|x| >= 4 or
        // z=4) get bricks and the rest chiseled blackstone; z only reaches -3 on the near side, so
        // that edge has no brick ring except the corners.
        for (int x = -5; x <= 5; x++) {
            for (int z = -3; z <= 4; z++) {
                int ring = Math.max(Math.abs(x), Math.abs(z));
                set(level, center.m_7918_(x, 0, z),
                        ring >= 4 ? Blocks.f_50735_.m_49966_() : Blocks.f_50737_.m_49966_());
            }
        }

        // Pillars come in mirrored pairs, one intact and one broken in each pair.
        buildCourtPillar(level, center.m_7918_(-8, 0, -4), false);
        buildCourtPillar(level, center.m_7918_(8, 0, -4), true);
        buildCourtPillar(level, center.m_7918_(-18, 0, 11), true);
        buildCourtPillar(level, center.m_7918_(18, 0, 11), false);
        buildCourtPillar(level, center.m_7918_(-18, 0, -15), false);
        buildCourtPillar(level, center.m_7918_(18, 0, -15), true);
        buildQuietBrazier(level, center.m_7918_(-6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(-13, 0, 12));
        buildQuietBrazier(level, center.m_7918_(13, 0, 12));

        buildLegionAlcove(level, center.m_7918_(-10, 0, 6),
                Blocks.f_50452_.m_49966_(), Blocks.f_50706_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(-8, 0, -8),
                Blocks.f_50281_.m_49966_(), Blocks.f_152490_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(11, 0, 7),
                Blocks.f_50296_.m_49966_(), Blocks.f_50492_.m_49966_());
        buildCampfireCircle(level, center);
    }

    private static void buildCampfireCircle(ServerLevel level, BlockPos center) {
        set(level, center.m_7918_(0, 0, 11), Blocks.f_50683_.m_49966_());
        for (int[] log : new int[][]{{-3, 10}, {-3, 11}, {3, 11}, {3, 12}}) {
            set(level, center.m_7918_(log[0], 0, log[1]), Blocks.f_50403_.m_49966_());
        }
        set(level, center.m_7918_(0, 0, 14), Blocks.f_152553_.m_49966_());
        set(level, center.m_7918_(-2, 0, 13),
                Blocks.f_50009_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        set(level, center.m_7918_(1, 1, 1), Blocks.f_152482_.m_49966_());
        set(level, center.m_7918_(0, 2, 0), Blocks.f_50016_.m_49966_());
        set(level, center.m_7918_(0, 2, -1), Blocks.f_50740_.m_49966_());
    }

    private static void buildCourtPillar(ServerLevel level, BlockPos base, boolean broken) {
        // Broken pillars get three shafts, the top one cracked deepslate tiles, plus cracked
        // deepslate bricks beside the base. Intact pillars get five basalt shafts capped at y=6 by
        // chiseled blackstone.
        int height = broken ? 3 : 5;
        set(level, base, Blocks.f_152593_.m_49966_());
        for (int y = 1; y <= height; y++) {
            BlockState shaft = y == height && broken
                    ? Blocks.f_152595_.m_49966_()
                    : Blocks.f_50138_.m_49966_();
            set(level, base.m_6630_(y), shaft);
        }
        if (!broken) {
            set(level, base.m_6630_(height + 1), Blocks.f_50737_.m_49966_());
        } else {
            set(level, base.m_7918_(1, 0, 0), Blocks.f_152594_.m_49966_());
        }
    }

    private static void buildQuietBrazier(ServerLevel level, BlockPos base) {
        set(level, base, Blocks.f_50711_.m_49966_());
        set(level, base.m_7494_(), Blocks.f_50682_.m_49966_());
        set(level, base.m_7495_(), Blocks.f_220859_.m_49966_());
    }

    private static void buildLegionAlcove(ServerLevel level, BlockPos center, BlockState floor, BlockState trim) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The 16 edge cells of the 5x5 take trim and the inner 3x9 takes floor, one layer
                // below center; then two cobbled deepslate walls stand at the z=-2 corners.
                BlockState block = Math.abs(x) == 2 || Math.abs(z) == 2 ? trim : floor;
                set(level, center.m_7918_(x, -1, z), block);
            }
        }
        set(level, center.m_7918_(-2, 0, -2), Blocks.f_152554_.m_49966_());
        set(level, center.m_7918_(2, 0, -2), Blocks.f_152554_.m_49966_());
    }

    private static void buildTrainingGround(ServerLevel level, BlockPos center) {
        // The yard centers on the position TrainingGroundManager gives for this arena center, so
        // that position moves the whole yard.
        BlockPos yard = TrainingGroundManager.dummyPosition(center);
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                // Border wins over lane, so x=±4 at z=±7 is border brick. Lanes at x=0 and x=±4
                // run the inner length.
                boolean border = Math.abs(x) == 7 || Math.abs(z) == 7;
                boolean lane = x == 0 || Math.abs(x) == 4;
                BlockState floor = border ? Blocks.f_50735_.m_49966_()
                        : lane ? Blocks.f_50225_.m_49966_()
                        : Blocks.f_50470_.m_49966_();
                set(level, yard.m_7918_(x, -1, z), floor);
            }
        }

        // Four corner posts, each four blocks tall from floor level.
        for (int x : new int[]{-7, 7}) {
            for (int z : new int[]{-7, 7}) {
                set(level, yard.m_7918_(x, 0, z), Blocks.f_50711_.m_49966_());
                set(level, yard.m_7918_(x, 1, z), Blocks.f_50711_.m_49966_());
                set(level, yard.m_7918_(x, 2, z), Blocks.f_50184_.m_49966_());
                set(level, yard.m_7918_(x, 3, z), Blocks.f_50681_.m_49966_());
            }
        }

        // Runs after the floor loop, so it overrides the z=0 cells from x=-3 to 3, with gilded
        // blackstone at x=0.
        for (int x = -3; x <= 3; x++) {
            set(level, yard.m_7918_(x, -1, 0),
                    x == 0 ? Blocks.f_50706_.m_49966_() : Blocks.f_50745_.m_49966_());
        }

        set(level, yard.m_7918_(0, 0, -2), Blocks.f_50403_.m_49966_());
        set(level, yard.m_7918_(0, 0, 5), Blocks.f_50737_.m_49966_());
        set(level, yard.m_7918_(0, 1, 5), Blocks.f_50624_.m_49966_());
        set(level, yard.m_7918_(-1, 0, 5), Blocks.f_50740_.m_49966_());
        set(level, yard.m_7918_(1, 0, 5), Blocks.f_50740_.m_49966_());
        // x takes -6, -3, 0, 3, 6: five pairs standing on the z=-7 border row, clear of the corner
        // posts at x=±7.
        for (int x = -6; x <= 6; x += 3) {
            set(level, yard.m_7918_(x, 0, -7), Blocks.f_50483_.m_49966_());
            set(level, yard.m_7918_(x, 1, -7), Blocks.f_50183_.m_49966_());
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Structure pieces are placed through here with flag 34. lightField and layBattlefield
        // call m_7731_ directly with 2.
        level.m_7731_(pos, state, 34);
    }

    private static void clearLegacyCourtDrops(ServerLevel level, BlockPos center) {
        // Inflates the one-block box at center by 98 horizontally and 34 vertically, covering the
        // cleared column with margins, including below the center.
        AABB area = new AABB(center).m_82377_(BUILD_RADIUS + 2, CLEAR_HEIGHT + 2, BUILD_RADIUS + 2);
        for (ItemEntity drop : level.m_6443_(
                ItemEntity.class,
                area,
                item -> item.m_32055_().m_150930_(Items.f_42779_))) {
            drop.m_146870_();
        }
    }
}

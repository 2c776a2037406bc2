/*
 * Picks a reappearance point for a server player by sampling a golden-angle spiral of columns 10
 * to 64 blocks out, scanning heights around the player's feet in each, and scoring every standable
 * spot. find fetches nearby living monsters once, then passes each column height to candidateAt.
 * candidateAt rejects spots without a sturdy floor, with fluid or listed hazards, or where the
 * player's box would collide, and scores the rest. chooseBetter keeps the highest score, and an
 * empty Optional means nothing passed.
 */
package com.example.mymod.charm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds safe reappearance points with a fixed sampling budget. */
public final class GuardianCharmSafePositionFinder {
    /**
     * Each column is tried at baseY and at baseY ± 1..16, which is 33 heights, plus one surface
     * height in skylit dimensions. That caps the work at 56 × 34 = 1904 candidateAt calls per
     * search.
     */
    static final int CANDIDATE_COLUMNS = 56;
    static final int VERTICAL_SCAN = 16;
    /**
     * Candidate columns lie between these horizontal distances from the player; candidateOffsets
     * maps the first column to 10 and the last to 64.
     */
    static final double MIN_RADIUS = 10.0;
    static final double MAX_RADIUS = 64.0;
    /**
     * About 2.39996 radians (roughly 137.5°). Stepping by this angle keeps successive columns from
     * lining up along a few rays.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private GuardianCharmSafePositionFinder() {}

    public static Optional<Vec3> find(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        // A random starting rotation in [0, 2π) turns the whole spiral, so repeated searches from
        // the same spot test different columns.
        double angleOffset = player.m_217043_().m_188500_() * Math.PI * 2.0;
        // Monsters are gathered once per search from the player's box grown by 76 blocks. This
        // covers monsters slightly beyond the farthest column; only entities passing the
        // LivingEntity predicate are kept.
        List<Monster> monsters = level.m_6443_(
                Monster.class,
                player.m_20191_().m_82400_(MAX_RADIUS + 12.0),
                LivingEntity::m_6084_
        );

        Candidate best = null;
        for (HorizontalOffset offset : candidateOffsets(angleOffset)) {
            int x = (int) Math.floor(origin.f_82479_ + offset.x());
            int z = (int) Math.floor(origin.f_82481_ + offset.z());
            BlockPos columnPos = BlockPos.m_274561_(x, origin.f_82480_, z);
            // Columns outside the world border or near unloaded chunks are skipped entirely,
            // before any height is read.
            if (!level.m_6857_().m_61937_(columnPos) || !isAreaLoaded(level, columnPos)) {
                continue;
            }

            int baseY = (int) Math.floor(origin.f_82480_);
            // Heights alternate up then down (dy 0, +1, −1, +2, −2 …). Because chooseBetter only
            // replaces on a strictly higher score, a tie goes to the earlier column and, within a
            // column, to the spot above.
            for (int dy = 0; dy <= VERTICAL_SCAN; dy++) {
                best = chooseBetter(best, candidateAt(player, level, origin, monsters, x, baseY + dy, z));
                if (dy > 0) {
                    best = chooseBetter(best, candidateAt(player, level, origin, monsters, x, baseY - dy, z));
                }
            }

            // Dimensions with skylight also try the surface of the column.
            if (level.m_6042_().f_223549_()) {
                best = chooseBetter(best, candidateAt(
                        player,
                        level,
                        origin,
                        monsters,
                        x,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                        z
                ));
            }
        }
        // Only the position is exposed; the score stays internal.
        return best == null ? Optional.empty() : Optional.of(best.position);
    }

    /** Returns the same deterministic spiral for the same rotation. */
    static List<HorizontalOffset> candidateOffsets(double angleOffset) {
        List<HorizontalOffset> offsets = new ArrayList<>(CANDIDATE_COLUMNS);
        for (int column = 0; column < CANDIDATE_COLUMNS; column++) {
            // Progress runs 0.0 to 1.0 over the 56 columns. Taking its square root spreads columns
            // evenly by area rather than by radius. Column 14 gives progress 14/55 ≈ 0.2545, sqrt
            // ≈ 0.5045, radius ≈ 10 + 54 × 0.5045 ≈ 37.2.
            double progress = column / (double) (CANDIDATE_COLUMNS - 1);
            double radius = MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * Math.sqrt(progress);
            double angle = angleOffset + column * GOLDEN_ANGLE;
            offsets.add(new HorizontalOffset(Math.cos(angle) * radius, Math.sin(angle) * radius));
        }
        // Returned as an unmodifiable list. The only input is angleOffset, so equal rotations give
        // identical offsets.
        return List.copyOf(offsets);
    }

    private static Candidate candidateAt(
            ServerPlayer player,
            ServerLevel level,
            Vec3 origin,
            List<Monster> monsters,
            int x,
            int y,
            int z
    ) {
        // Feet must sit at least one above the minimum build height so the floor block exists. It
        // must also sit at least two below the maximum so the head block is inside the world.
        int minFloorY = level.m_141937_() + 1;
        int maxFloorY = level.m_151558_() - 2;
        if (y < minFloorY || y > maxFloorY) {
            return null;
        }

        BlockPos feet = new BlockPos(x, y, z);
        if (!level.m_6857_().m_61937_(feet) || !isAreaLoaded(level, feet)) {
            return null;
        }

        BlockPos floorPos = feet.m_7495_();
        BlockState floor = level.m_8055_(floorPos);
        BlockState feetState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(feet.m_7494_());
        // The floor's top face must be sturdy, and none of floor, feet or head may be a hazard or
        // hold fluid. hasAdjacentHazard also rejects spots beside or diagonally below lava-like
        // blocks.
        if (!floor.m_60783_(level, floorPos, Direction.UP)
                || isHazard(floor)
                || isHazard(feetState)
                || isHazard(headState)
                || !feetState.m_60819_().m_76178_()
                || !headState.m_60819_().m_76178_()
                || hasAdjacentHazard(level, feet)) {
            return null;
        }

        Vec3 standPosition = new Vec3(x + 0.5, y, z + 0.5);
        // The player's current box is shifted by the same offset that moves origin to
        // standPosition. This keeps its size and its placement relative to the feet, so the
        // collision test matches where the player would actually stand.
        AABB destinationBox = player.m_20191_().m_82386_(
                standPosition.f_82479_ - origin.f_82479_,
                standPosition.f_82480_ - origin.f_82480_,
                standPosition.f_82481_ - origin.f_82481_
        );
        if (!level.m_45756_(player, destinationBox)) {
            return null;
        }

        // Clearance is capped at 14, so monsters farther than 14 blocks, or none at all, score the
        // same. The distance is measured from each monster's position to the stand point.
        double monsterClearance = 14.0;
        for (Monster monster : monsters) {
            monsterClearance = Math.min(monsterClearance, Math.sqrt(monster.m_20238_(standPosition)));
        }

        double originDistance = Math.sqrt(
                square(standPosition.f_82479_ - origin.f_82479_) + square(standPosition.f_82481_ - origin.f_82481_)
        );
        double verticalDistance = Math.abs(standPosition.f_82480_ - origin.f_82480_);
        // Clearance dominates the score, horizontal distance (capped at 48) adds a little, and
        // height change costs a little. Example: nearest monster 6 away, 30 blocks out, 3 blocks
        // up gives 6 × 2.4 + 30 × 0.05 − 3 × 0.12 = 15.54. With no monsters at the same spot it
        // gives 33.6 + 1.5 − 0.36 = 34.74.
        double score = monsterClearance * 2.4
                + Math.min(MAX_RADIUS * 0.75, originDistance) * 0.05
                - verticalDistance * 0.12;
        return new Candidate(standPosition, score);
    }

    private static Candidate chooseBetter(Candidate current, Candidate candidate) {
        // A null candidate never replaces current. Equal scores keep current, so the first
        // candidate found wins ties.
        return candidate != null && (current == null || candidate.score > current.score) ? candidate : current;
    }

    private static boolean hasAdjacentHazard(ServerLevel level, BlockPos pos) {
        // Checks the four horizontal neighbours at feet level and one block below them. This
        // rejects standing next to a hazard or beside a drop into one.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (isHazard(level.m_8055_(side)) || isHazard(level.m_8055_(side.m_7495_()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAreaLoaded(ServerLevel level, BlockPos pos) {
        // Covers every chunk touched by x±1 and z±1, since hasAdjacentHazard reads those blocks.
        // The arithmetic shift floors negatives: x = 0 spans chunks −1 and 0, and x = 16 spans 0
        // and 1. A null chunk lookup counts as not loaded.
        int minChunkX = pos.m_123341_() - 1 >> 4;
        int maxChunkX = pos.m_123341_() + 1 >> 4;
        int minChunkZ = pos.m_123343_() - 1 >> 4;
        int maxChunkZ = pos.m_123343_() + 1 >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (level.m_7726_().m_7131_(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isHazard(BlockState state) {
        // Any non-empty fluid state counts as a hazard, as do the tagged blocks and the listed
        // block types.
        return !state.m_60819_().m_76178_()
                || state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152588_);
    }

    private static double square(double value) {
        return value * value;
    }

    record HorizontalOffset(double x, double z) {
        /**
         * Euclidean length of the offset, equal to the radius candidateOffsets used to build it.
         */
        double radius() {
            return Math.sqrt(x * x + z * z);
        }
    }

    private record Candidate(Vec3 position, double score) {
    }
}
